package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.Iterator;
import java.util.List;

/**
 * Class RFFunctionAction
 */
public class RFFunctionAction extends RFAction
{
	
	protected RFObject mTarget;
	/**
	 * Returns the action name
	 * @return String
	 */
	@Override
	public String getName() {
		return "function";
	}

	public RFFunctionAction(String onOperation, String conditional) throws RFActionException {
		super(onOperation, conditional);
	}
	
	/**
	 * Applies the named function to each target, or executes the targets
	 * if no function-name is given
	 */
	@Override
	public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException, Exception
	{
		if (super.execute(rfObject,sandbox)) {
			boolean fSuccess = true;
			List<RFObject> targetList = RFAction.getTargetList(rfObject, rfObject, sandbox, getProperties());
			if (targetList != null)
			{
				Iterator<RFObject> targetIter = targetList.iterator();
				while(targetIter.hasNext()) {
					RFObject target = targetIter.next();
					String functionName = getProperties().getStringProperty("function-name", rfObject,null,sandbox);
					if (functionName != null) {
						fSuccess &= target.applyFunction(functionName, getValues());				
					}
					else
					{
						// This has the potential for infinite loops, since the action that executes the target might be looking at some variable that we set like $execution-count
						fSuccess &= target.execute(rfObject);
					}
				}
			} else
				return false;
		}

		return false;
	}

}
