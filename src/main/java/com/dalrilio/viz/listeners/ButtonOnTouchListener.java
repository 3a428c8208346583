/*
 * Gives button widgets press feedback and runs their actions. On finger down the button's
 * background is darkened; on finger up the normal color is applied again, a LoadView refresh is
 * started, and the "touch" actions and then the "touch-up" actions found in the widget hierarchy
 * run in that order. Both steps are skipped while RFNavigateAction reports navigation in progress
 * or while the button still has pending actions.
 */
package com.dalrilio.viz.listeners;

import android.view.MotionEvent;
import android.view.View;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFButtonWidget;

import java.util.List;

public class ButtonOnTouchListener implements View.OnTouchListener 
{
	protected final String TAG = "ButtonTouchListener";
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// The view must be an RFWidgetHolder wrapping an RFButtonWidget, otherwise these casts
		// throw ClassCastException.
		final RFButtonWidget rfButton = (RFButtonWidget)((RFWidgetHolder)v).getWidget();
		int backgroundColor = -1;
		if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			if (!RFNavigateAction.inNavigation() && (rfButton.getActionWaitCount() == 0)) //only darken when the button can do something
			{
				// change the color to be darkened...
				backgroundColor = rfButton.getBackgroundColor();
				backgroundColor = Utility.darken(backgroundColor);
				rfButton.applyBackgroundColor(backgroundColor);
				v.invalidate();
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_UP) 
		{
			if (!RFNavigateAction.inNavigation() && (rfButton.getActionWaitCount() == 0)) //only act when the button can do something
			{
				//The finger has been lifted (this is after a touch)
				rfButton.getLoadView().initRefresh("Button Touch");
				// Applying the widget's own background color again replaces the darkened shade
				// shown since ACTION_DOWN.
				backgroundColor = rfButton.getBackgroundColor();
				rfButton.applyBackgroundColor(backgroundColor);
				v.invalidate();
				List<RFAction> actionList = rfButton.getActionsInHierarchy("touch");
				// A null or empty list means no actions are bound to this event, so nothing runs.
				if ((actionList != null) && (!actionList.isEmpty()))
				{
					rfButton.executeActions(actionList);
				}
				List<RFAction> touchupActionList = rfButton.getActionsInHierarchy("touch-up");
				if((touchupActionList != null) && (!touchupActionList.isEmpty())) {
					rfButton.executeActions(touchupActionList);
				}
			}
		}
		// Returning true consumes every event, including moves and cancels, so the view's own
		// touch handling never runs.
		return true;
	}
}
