package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.apptentive.android.sdk.Log;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

/**
 * Non-visual wrapper for the Apptentive feedback SDK. Only Apptentive's Log is
 * available, so functions beyond the common ones are logged as not handled.
 */
public class RFApptentiveWidget extends RFWidget {

	protected static final String TAG = "RFApptentiveWidget";

	public RFApptentiveWidget(Activity activity, String widgetName) {
		super(activity, widgetName);
		mView = null;
	}

	@Override
	public void createView(Context context) {
		// no view: the widget is not visual
	}

	@Override
	public boolean applyFunction(String functionName, RFPropertiesImpl parameters)
			throws RFActionException, RFShortcodeException, Exception {
		if (super.applyFunction(functionName, parameters)) {
			return true;
		}
		Log.d(TAG, "function " + functionName + " not handled");
		return false;
	}
}
