/*
 * Date picker that stores its RFWidget in the view tag. It is built with the given style resource
 * applied through a theme wrapper around the context.
 */
package com.dalrilio.viz.views;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.widget.DatePicker;

import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.widgets.RFWidget;

public class RFDatePickerView extends DatePicker implements RFWidgetHolder {
	/* tag */
	protected final String TAG = "RFDatePicker";

	public RFDatePickerView(RFWidget rfWidget, Context context, int defStyle) {
		// The style id becomes the theme of a wrapping context rather than being passed as a
		// default style.
		super(new ContextThemeWrapper(context, defStyle));
		setTag(rfWidget);
	}

	@Override
	public RFWidget getWidget() {
		RFWidget rfWidget = (RFWidget) getTag();
		return rfWidget;
	}

}
