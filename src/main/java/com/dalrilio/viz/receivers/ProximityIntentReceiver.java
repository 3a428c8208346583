/*
 * Receives proximity alerts and records each crossing's direction and location id through
 * RFAppShortcode. When the direction matches the TransitionType extra, it posts a notification
 * that reopens the activity given to the constructor. The RequestCode extra serves as both the
 * PendingIntent request code and the notification id, so a repeat of the same code replaces the
 * earlier notification.
 */
package com.dalrilio.viz.receivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.dalrilio.viz.shortcode.RFAppShortcode;

/**
 * Receives the proximity alerts that remind_near_location (RFCreateLocationReminderAction)
 * adds to the LocationManager. Each crossing is recorded for the
 * [app:last-geofence-transition-type] and [app:last-geofence-transition-id] shortcodes;
 * a crossing of the reminder's transition type ("enter" or "exit") shows a
 * notification with its title and message, which opens the app's activity.
 */
public class ProximityIntentReceiver extends BroadcastReceiver {
	protected static final String TAG = "ProximityIntentReceiver";
	protected static final String CHANNEL_ID = "location-reminders";

	protected Activity mActivity;

	public ProximityIntentReceiver(Activity activity) {
		mActivity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra counts as an exit.
		boolean fEntering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		String transitionType = fEntering ? "enter" : "exit";
		String locationId = intent.getStringExtra("LocationId");
		// Defaults to 0, so alerts sent without a code share one pending intent and one
		// notification slot.
		int requestCode = intent.getIntExtra("RequestCode", 0);
		Log.d(TAG, transitionType + " location " + locationId);

		RFAppShortcode.setLastGeofenceTransition(transitionType, locationId);

		// With no TransitionType extra, getStringExtra gives null, the comparison fails and no
		// notification is shown.
		if (transitionType.equals(intent.getStringExtra("TransitionType"))) {
			Intent activityIntent = new Intent(context, mActivity.getClass());
			// CLEAR_TOP with SINGLE_TOP brings a running instance forward instead of stacking a
			// new copy.
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// FLAG_UPDATE_CURRENT keeps a pending intent that already exists for this code but
			// replaces its extras.
			PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, activityIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel that already exists does not duplicate it, so repeating this on
			// each alert is harmless.
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Location reminders",
					NotificationManager.IMPORTANCE_DEFAULT));
			Notification notification = new Notification.Builder(context, CHANNEL_ID)
					.setSmallIcon(context.getApplicationInfo().icon)
					.setContentTitle(intent.getStringExtra("Title"))
					.setContentText(intent.getStringExtra("Message"))
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.build();
			notificationManager.notify(requestCode, notification);
		}
	}
}
