package com.dalrilio.viz.listeners;

import android.view.View;

import com.dalrilio.viz.actions.RFAction;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFListDataWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

/**
*
*
*Click listener for widgets. On a click it runs the widget's touch and touch-up actions.
*
*/

public class WidgetOnClickListener implements View.OnClickListener{
    protected final String TAG = "WidgetOnTouchListener";
    protected int MOVE_THRESHOLD_PIXELS = 20; 
    protected float mDownX;
    protected float mDownY;
    

	@Override
	public void onClick(View v) {
				
		RFWidget widget = ((RFWidgetHolder)v).getWidget();
		
		if(widget.handlesEvents() == false)
		{
			
			if(!v.isEnabled()) {
				return;
			}
			
			if(v.getVisibility() != View.VISIBLE) {
				return;
			}
			
			if(RFNavigateAction.inNavigation()) {
				// don't respond to input while we are processing a navigation
				return;
			}
			
			if(widget.getActionWaitCount() > 0)
			{
				return;
			}
			
			widget.getLoadView().initRefresh("Widget Touch " + widget.getId());
			
			RFListDataWidget listDataWidget = RFListDataWidget.getParentListData(widget);
			if(listDataWidget != null) {
				int index = RFListDataWidget.getListDataIndex(widget);
				listDataWidget.setSelectedItem(index);
			}

			//
			// handle touch event (with action list)
			//
			List<RFAction> actionList = widget.getActions("touch");
			if(actionList != null && !actionList.isEmpty() ) {
				widget.executeActions(actionList);
			}
			//
			// handle touch-up event (with action list)
			//
			List<RFAction> actionListUp = widget.getActions("touch-up");
			if(actionListUp != null && !actionListUp.isEmpty() ) {
				widget.executeActions(actionListUp);
			}
		
		}
	
	
		
	}

}
