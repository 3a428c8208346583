/*
 * Resolves a target from the action's properties and, when the base check passes, reloads it and
 * runs it against the triggering object if it is a data provider; any other target type raises an
 * exception.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/**
 * Class RFLoadDatasourceAction
 */
public class RFLoadDatasourceAction extends RFAction
{
	/**
	 * Returns the action name
	 * @return String
	 */
	@Override
	public String getName() {
		return "load_datasource";
	}

	public RFLoadDatasourceAction(String onOperation, String conditional) throws RFActionException {
		super(onOperation, conditional);
	}
	
	@Override
	public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException, Exception
	{
		// The base execute decides whether this action proceeds at all; when it returns false, no
		// target is resolved.
		if (super.execute(rfObject,sandbox)) {
			RFObject target = RFAction.getTarget(rfObject, rfObject, sandbox, getProperties());
			// A null target is skipped silently rather than treated as an error.
			if (target != null) {
				if (target instanceof RFDataProvider) {
					RFDataProvider dataProvider = (RFDataProvider) target;
					dataProvider.update();  // Force a reload of the data
					// Runs after update, so execution follows the forced reload.
					target.execute(rfObject);
				} else {
					throw new RFActionException("RFLoadDatasourceAction cannot be applied to class " + target.getClass());
				}
			}
		}
        
		// Returns false whether or not the provider ran.
		return false;
	}
}
