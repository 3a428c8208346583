package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.views.RFActivityIndicatorView;

/**
 * Spinner widget: an indeterminate RFActivityIndicatorView that spins while it is
 * visible; the common "visible" property shows and hides it.
 */
public class RFActivityIndicatorWidget extends RFWidget {

	protected final String TAG = "RFActivityIndicatorWidget";

	public RFActivityIndicatorWidget(Activity activity, boolean fAssignTagValues, String widgetName) {
		super(activity, widgetName);
		if (fAssignTagValues) {
			createView(activity);
		}
	}

	@Override
	public void createView(Context context) {
		mView = new RFActivityIndicatorView(this, context);
	}
}
