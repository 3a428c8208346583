package com.dalrilio.viz.listeners;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.actions.RFNavigateAction;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFListDataWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class WidgetOnTouchListener implements View.OnTouchListener{
    protected final String TAG = "WidgetOnTouchListener";
    protected int MOVE_THRESHOLD_PIXELS = 50; 
    protected float mDownX;
    protected float mDownY;
    

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		RFWidget widget = ((RFWidgetHolder)v).getWidget(); 
		Config.RecordMotionEvent(widget, event);
		// keep track of the down
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
		}

		//
		// handle gesture events
		//
		if(widget.isListeningForSwipeGestures()) {
			boolean result = widget.mGestureListener.onTouchEvent(event);
			if(result) {
				// gesture is handling event
				return true;
			}
		}

		//
		// ignore up events that are too far from the point where the initial press was made
		//
		if(event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - mDownX) > MOVE_THRESHOLD_PIXELS  && Math.abs(event.getY() - mDownY) > MOVE_THRESHOLD_PIXELS){
			// ignore this one, we've moved too much
			return false;
		}

		
		if(event.getAction() == MotionEvent.ACTION_DOWN && Config.getTouchDebugging())
		{
			Toast t = Toast.makeText(widget.getActivity(), widget.toString(), Toast.LENGTH_LONG);
			t.show();
		}
		
		//
		// widgets that handle their own events are left alone
		//
		if(widget.handlesEvents())
		{
			return false;
		}
		
		if(v.isEnabled() == false) {
			return false;
		}
		
		if(v.getVisibility() != View.VISIBLE) {
			return false;
		}
		
		if(widget.hasActionsInHierarchy("touch") || widget.hasActionsInHierarchy("touch-up")) {
			
			if(event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - mDownX) < 40 && Math.abs(event.getY() - mDownY) < 40)
			{
				// only respond to ACTION_UP if we haven't scrolled so far.
			if(RFNavigateAction.inNavigation())
			{
				// don't respond to input while we are processing a navigation
			} else
			{
				if(widget.getActionWaitCount() > 0)
				{
					// don't respond while actions are still pending
				} else {
				//
				// This should be fired BEFORE the navigate action is set to run, because the navigate action will delay to run later
				//
				widget.getLoadView().initRefresh("Widget Touch " + widget.getId());
				
					RFListDataWidget listDataWidget = RFListDataWidget.getParentListData(widget);
					if(listDataWidget != null) {
						int index = RFListDataWidget.getListDataIndex(widget);
						listDataWidget.setSelectedItem(index);
					}
		
					widget.fireActionsInHierarchy("touch", true);
					widget.fireActionsInHierarchy("touch-up", true);
				}
			}
			}

			// we want to consume the up and down events.
			return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN;
		} else if(widget instanceof RFWidgetContainer) {
			RFWidget[] widgetList = ((RFWidgetContainer) widget).getSubwidgets();
			Rect outRect = new Rect();

		
			
			for(RFWidget child : widgetList) {
				// we can't just test with parent.inrect, because the x,y inside our view is relative to our HIT RECT, not the actual view bounds 
				View cv = child.getView();
				if(cv == null)
				{
					// no view to hit-test yet
				}
				else{
					cv.getHitRect(outRect);
					boolean insideChild = outRect.contains((int)event.getX(),(int)event.getY());
					if(insideChild) {
						// let the touched child handle the event
						// this prevents us from swallowing gestures from a child
						
						return false;
						
					}
				}
				
			}
			return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN;
		} else {
			// this is the lowest level widget that is NOT a container and it doesn't have any remaining action events, so send the events up the chain
			return event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN;
		}
	}

}
