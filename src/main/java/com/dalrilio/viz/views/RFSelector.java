/*
 * A Spinner holding an RFSelectorWidget in its view tag, which draws over the spinner after the
 * standard drawing. Both setSelection overloads follow the same order. They raise the load view's
 * action refresh count, mark the widget as the top-level refresh widget, fire the item-selected
 * notice and lower the count with the identical label.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.Spinner;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFSelectorWidget;
import com.dalrilio.viz.widgets.RFWidget;

// Spinner that notifies its widget whenever the selection is set
public class RFSelector extends Spinner implements RFWidgetHolder {
	
	protected final String TAG = "RFSelector";
	
	public RFSelector(RFWidget widget, Context context) {
		super(context);
		setTag(widget);
	}
	
	public RFWidget getWidget() {
		RFWidget widget = (RFWidget)getTag();
		return widget;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	    // The tagged widget must be an RFSelectorWidget or this cast throws.
	    RFSelectorWidget widget = (RFSelectorWidget)getWidget();
	    widget.draw(canvas);
	}

	public void setSelection(int position, boolean animate) {
		super.setSelection(position, animate);
		RFSelectorWidget widget = (RFSelectorWidget)getWidget();
        // Increment and decrement use the same id and label, so they pair up as one bracket around
        // the notice.
        widget.getLoadView().incrementActionRefreshCount(
    			widget.getId(), "Selector Set Selection " + widget.hashCode());
	    widget.getLoadView().setTopLevelRefreshWidget(widget, null);
		widget.fireItemSelected();
        widget.getLoadView().decrementActionRefreshCount(
    			widget.getId(), "Selector Set Selection " + widget.hashCode());
	}
	
	public void setSelection(int position) {
		// This overload always passes animate=true to the Spinner.
		super.setSelection(position, true);
		RFSelectorWidget widget = (RFSelectorWidget)getWidget();
        widget.getLoadView().incrementActionRefreshCount(
    			widget.getId(), "Selector Set Selection " + widget.hashCode());
	    widget.getLoadView().setTopLevelRefreshWidget(widget, null);
		widget.fireItemSelected();
        widget.getLoadView().decrementActionRefreshCount(
    			widget.getId(), "Selector Set Selection " + widget.hashCode());
	}
}
