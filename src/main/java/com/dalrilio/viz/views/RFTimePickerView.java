/*
 * A TimePicker that keeps its RFWidget in the view tag, so code holding only the view reaches the
 * widget through getWidget.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.widget.TimePicker;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFTimePickerView extends TimePicker implements RFWidgetHolder {
	/* tag */
	protected final String TAG = "RFTimePicker";

	public RFTimePickerView(RFWidget rfWidget, Context context, int defStyle) {
		super(context);
		setTag(rfWidget);
	}

	@Override
	public RFWidget getWidget() {
		// The tag holds the widget set in the constructor.
		RFWidget rfWidget = (RFWidget) getTag();
		return rfWidget;
	}

}
