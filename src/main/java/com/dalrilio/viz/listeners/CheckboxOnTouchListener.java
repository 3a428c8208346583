/*
 * Toggles a checkbox widget when the finger is lifted and runs its actions. Unless navigation is
 * in progress or the widget has pending actions, it starts a LoadView refresh, flips the checked
 * state, runs the "touch" actions and then the "touch-up" actions from the widget hierarchy, and
 * finally runs "did-select" or "did-unselect" to match the new state.
 */
package com.dalrilio.viz.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.views.RFCheckbox;
import com.dalrilio.viz.widgets.RFCheckboxWidget;

import java.util.List;

public class CheckboxOnTouchListener implements View.OnTouchListener 
{
	protected final String TAG = "CheckboxOnTouchListener";
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		final RFCheckboxWidget rfCheckboxWidget = (RFCheckboxWidget)((RFWidgetHolder)v).getWidget();
		// The widget's view must be an RFCheckbox, otherwise this cast throws ClassCastException.
		final RFCheckbox rfCheckbox = (RFCheckbox)rfCheckboxWidget.getView();
		
		if (event.getAction() == MotionEvent.ACTION_UP) 
		{	
			if (!RFNavigateAction.inNavigation() && (rfCheckboxWidget.getActionWaitCount() == 0)) //only act when the checkbox can do something
			{
				//The finger has been lifted (this is after a touch)
				rfCheckboxWidget.getLoadView().initRefresh("Button Touch");
				rfCheckbox.setChecked(!rfCheckbox.isChecked());
				
				List<RFAction> actionList = rfCheckboxWidget.getActionsInHierarchy("touch");
				if ((actionList != null) && (!actionList.isEmpty()))
				{
					rfCheckboxWidget.executeActions(actionList);
				}
				
				List<RFAction> touchupActionList = rfCheckboxWidget.getActionsInHierarchy("touch-up");
				if((touchupActionList != null) && (!touchupActionList.isEmpty())) {
					rfCheckboxWidget.executeActions(touchupActionList);
				}

				// The state is read after the toggle, so the event follows the new value; for
				// example, an unchecked box becomes checked and fires "did-select".
				if(rfCheckbox.isChecked()) {
					rfCheckboxWidget.executeMatchingActions("did-select");
				} else {
					rfCheckboxWidget.executeMatchingActions("did-unselect");
				}
			}
		}
		// Every event is consumed, so ACTION_DOWN and moves reach neither this widget's actions
		// nor the view's own handling.
		return true;
	}
}
