// Stand-in for Google Analytics v3's EasyTracker (libGoogleAnalyticsServices): nothing is sent; it keeps the
// activities that were started and not yet stopped.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class EasyTracker {

	private static EasyTracker sInstance;

	final List<Activity> activeActivities = new ArrayList<Activity>();

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		activeActivities.add(activity);
	}

	public void activityStop(Activity activity) {
		activeActivities.remove(activity);
	}
}
