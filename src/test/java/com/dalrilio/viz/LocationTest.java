/*
 * Tests location features by starting an EngineStLBaseball activity from markup, firing actions on
 * its Text widget and checking what arrives afterwards. The first two tests add proximity
 * reminders, find them again by scanning the registered ProximityIntentReceivers, and fake a
 * boundary crossing by sending each receiver's PendingIntent. They then read the last transition
 * back through the session. The third test feeds GPS fixes through ShadowLocationManager and
 * checks that pausing the activity stops updates and resuming restarts them. The After hook clears
 * the location service held in Config.
 */
package com.dalrilio.viz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dalrilio.viz.receivers.ProximityIntentReceiver;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.sydanix.stlbaseball.EngineStLBaseball;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	/**
	 * A set action bound to the "check" event that copies the last geofence transition type and id
	 * into the session property "geofence", giving values like "enter stadium".
	 */
	private static final String CHECK = "<set on=\"check\"><values><property name=\"geofence\">"
			+ "[app:last-geofence-transition-type] [app:last-geofence-transition-id]</property></values></set>";

	@After
	public void stopLocationService() {
		// Runs after every test, so a location service set on Config by one test is not still
		// there when the next test starts.
		Config.setLocationService(null);
	}

	/**
	 * Wraps the caller's actions and CHECK into a single Text with id "t", so every test fires its
	 * actions by event name on that widget.
	 */
	private static EngineStLBaseball start(String actions) throws Exception {
		return Engine.start(Engine.view("<Text id=\"t\"><property name=\"id\">t</property><actions>" + actions
				+ CHECK + "</actions></Text>"));
	}

	// The pending intents of the reminders' receivers, as the LocationManager was given them
	private static List<PendingIntent> reminders() {
		Context app = RuntimeEnvironment.getApplication();
		List<PendingIntent> reminders = new ArrayList<PendingIntent>();
		// Each ProximityIntentReceiver was registered with an intent filter whose first action
		// ends in ".<request code>".
		for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (wrapper.broadcastReceiver instanceof ProximityIntentReceiver) {
				String action = wrapper.intentFilter.getAction(0);
				// Takes the text after the last dot as the request code; an action such as "a.b.7"
				// gives 7.
				int requestCode = Integer.parseInt(action.substring(action.lastIndexOf('.') + 1));
				// FLAG_NO_CREATE returns the PendingIntent already registered for this request
				// code and action rather than making a new one. FLAG_MUTABLE lets cross() fill in
				// its extra when it sends the intent.
				reminders.add(PendingIntent.getBroadcast(app, requestCode, new Intent(action),
						PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));
			}
		return reminders;
	}

	// What the system adds when it sends a proximity alert
	private static void cross(PendingIntent reminder, boolean entering) throws Exception {
		// The fill-in Intent adds KEY_PROXIMITY_ENTERING, the extra a real proximity alert
		// carries. A PendingIntent that has been cancelled throws CanceledException here, which
		// the first test relies on.
		reminder.send(RuntimeEnvironment.getApplication(), 0,
				new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering));
		Engine.idle();
	}

	private static String geofence(EngineStLBaseball activity) {
		// Fires the CHECK action so the latest transition is copied into the session before it is
		// read.
		Engine.widget(activity, "t").executeMatchingActions("check");
		Engine.idle();
		return RFSessionShortcode.getSessionValue("geofence");
	}

	@Test
	public void aReminderNotifiesOnEnteringUntilAllAreCancelled() throws Exception {
		EngineStLBaseball activity = start("<remind_near_location on=\"remind\">"
				+ "<property name=\"latitude\">38.6226</property><property name=\"longitude\">-90.1928</property>"
				+ "<property name=\"location-id\">stadium</property><property name=\"title\">Busch Stadium</property>"
				+ "<property name=\"message\">Game day!</property></remind_near_location>"
				+ "<cancel_all_location_reminders on=\"cancel\"/>");
		Engine.widget(activity, "t").executeMatchingActions("remind");
		Engine.idle();
		List<PendingIntent> reminders = reminders();
		// One reminder added, so exactly one receiver is registered.
		assertEquals(1, reminders.size());

		cross(reminders.get(0), true);
		assertEquals("enter stadium", geofence(activity));
		// The notification takes its title and text from the reminder's title and message
		// properties.
		Notification notification = shadowOf((NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Busch Stadium", shadowOf(notification).getContentTitle());
		assertEquals("Game day!", shadowOf(notification).getContentText());

		Engine.widget(activity, "t").executeMatchingActions("cancel");
		Engine.idle();
		// After cancel_all_location_reminders the PendingIntent is cancelled, so sending it
		// throws. The geofence value staying "enter stadium" shows that no exit was recorded.
		assertThrows(PendingIntent.CanceledException.class, () -> cross(reminders.get(0), false));
		assertEquals("enter stadium", geofence(activity));
	}

	@Test
	public void aJsonListAddsOneReminderPerPlaceNotifyingOnlyItsTransition() throws Exception {
		EngineStLBaseball activity = start("<remind_near_location on=\"remind\"><property name=\"json-data\">"
				+ "[{\"name\":\"Stadium\",\"id\":\"stadium\",\"latitude\":\"38.6226\",\"longitude\":\"-90.1928\","
				+ "\"message\":\"Welcome\",\"transitionType\":\"enter\"},"
				+ "{\"name\":\"Garage\",\"id\":\"garage\",\"latitude\":\"38.6201\",\"longitude\":\"-90.1940\","
				+ "\"message\":\"Drive safely\",\"transitionType\":\"exit\"}]</property></remind_near_location>");
		Engine.widget(activity, "t").executeMatchingActions("remind");
		Engine.idle();
		List<PendingIntent> reminders = reminders();
		// The JSON array holds two places, so there are two receivers; index 1 is taken to be the
		// garage.
		assertEquals(2, reminders.size());

		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		cross(reminders.get(1), true);
		assertEquals("enter garage", geofence(activity));
		// The garage's transitionType is exit, so entering records the transition but posts no
		// notification.
		assertEquals(0, shadowOf(notifications).size());
		cross(reminders.get(1), false);
		assertEquals("exit garage", geofence(activity));
		assertEquals("Drive safely", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
	}

	@Test
	public void aLocationFixSetsTheUsersLatitudeAndLongitude() throws Exception {
		ActivityController<EngineStLBaseball> controller = Robolectric.buildActivity(EngineStLBaseball.class).setup();
		EngineStLBaseball activity = controller.get();
		// The location-service property switches on the app's location service, and the Text binds
		// to the user's latitude and longitude.
		activity.mLoadView.parseRFMLFromString(activity, "<rfapp><property name=\"location-service\">YES</property><view><widgets>"
				+ "<Text id=\"where\"><property name=\"id\">where</property>"
				+ "<property name=\"text\">[app:user-lat],[app:user-lon]</property></Text></widgets></view></rfapp>",
				LoadView.getCurrentView());
		Engine.idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(38.6226);
		fix.setLongitude(-90.1928);
		fix.setTime(System.currentTimeMillis());
		ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		locations.simulateLocation(fix);
		Engine.idle();
		assertEquals("38.6226,-90.1928", ((RFTextWidget) Engine.widget(activity, "where")).getText());

		// paused, the app asks for no fixes; resumed, it asks again
		controller.pause();
		// A copy of the first fix, moved about 830 m north and stamped 120 s later in both wall
		// time and elapsed-realtime nanoseconds. Both differences are beyond the 60 s and 10 m
		// minimums that LocationService requests.
		Location later = new Location(fix);
		later.setLatitude(38.6301);
		later.setTime(fix.getTime() + 120000);
		later.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 120000000000L);
		locations.simulateLocation(later);
		Engine.idle();
		// While the activity is paused, the later fix does not reach the widget.
		assertEquals("38.6226,-90.1928", ((RFTextWidget) Engine.widget(activity, "where")).getText());
		controller.resume();
		// The same fix is sent again after resume, and this time the app receives it.
		locations.simulateLocation(later);
		Engine.idle();
		assertEquals("38.6301,-90.1928", ((RFTextWidget) Engine.widget(activity, "where")).getText());
	}
}
