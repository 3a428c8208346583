package com.dalrilio.viz.actions;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

/**
 * Class RFDeleteWidgetAction
 */
public class RFDeleteWidgetAction extends RFAction
{
	/**
	 * Returns the action name
	 * @return String
	 */
	@Override
	public String getName() {
		return "delete_widget";
	}

	public RFDeleteWidgetAction(String onOperation, String conditional) throws RFActionException {
		super(onOperation, conditional);
	}
	
	/**
	 * Finds widget to be deleted and removes it from parent
	 */
	@Override
	public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException, Exception
	{
		boolean fSuccess = false;
		
		if (super.execute(rfObject,sandbox)) {
			// Find target widget to be removed
			RFObject target = RFAction.getTarget(rfObject, rfObject, sandbox, getProperties());
			if (target != null && target instanceof RFWidget) {
				RFWidget targetWidget = (RFWidget) target;
				RFWidget parentWidget = targetWidget.getParent();
				
				if (parentWidget != null && parentWidget instanceof RFLayoutWidget) {
					RFActivityInterface rfActivityInterface = (RFActivityInterface) parentWidget.getActivity();
					LoadView loadView = rfActivityInterface.getLoadView();
					// destroy and remove from parent
					((RFWidget) targetWidget).destroy();
					RFLayoutWidget rfLayoutParent = (RFLayoutWidget) parentWidget;
					rfLayoutParent.removeSubview(targetWidget);
					RFSandbox targetSandbox = rfObject.getSandbox(getCallerScope());
					targetSandbox.removeWidget(target.getId(), (RFWidget) target); // remove from sandbox
					// Let's update the LoadView dependencies, in case another Widget is dependent on this data
					rfObject.getLoadView().setTopLevelRefreshWidget(parentWidget, null /*already setup*/);
					
					parentWidget.setLayoutFlag(true);
					LoadView.layoutImmediate(loadView.getMainWidget());
					loadView.getMainWidget().getView().invalidate();
					
					LoadView.executeDeferredActions(loadView.getMainWidget());
					
					fSuccess = true;
				} else {
					throw new RFActionException("Parent of " + targetWidget.getId() + " is not a layout widget or null");
				}
				
			} // target is widget
		}
		
		return(fSuccess);
	}

}
