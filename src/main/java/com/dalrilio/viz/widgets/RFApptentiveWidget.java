package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

/**
 * Non-visual wrapper for the Apptentive feedback SDK. The SDK's calls are not
 * available, so the widget takes just the common functions.
 */
public class RFApptentiveWidget extends RFWidget {

	public RFApptentiveWidget(Activity activity, String widgetName) {
		super(activity, widgetName);
		mView = null;
	}

	@Override
	public void createView(Context context) {
		// no view: the widget is not visual
	}
}
