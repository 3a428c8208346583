/*
 * Registers Android proximity alerts with the system LocationManager, using settings read from
 * this action's properties once the base class has evaluated its conditional. A "json-data"
 * property yields one alert per JSON array entry; otherwise the single latitude, longitude and
 * related properties yield one alert. Each alert gets a broadcast PendingIntent whose action ends
 * in the static requestCode counter, plus a ProximityIntentReceiver registered for that same
 * action. The counter is then advanced so later alerts never share an action or request code.
 */
package com.dalrilio.viz.actions;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.receivers.ProximityIntentReceiver;
import com.dalrilio.viz.util.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class RFCreateLocationReminderAction
 * 
 */
public class RFCreateLocationReminderAction extends RFAction
{
	// Constants
	private static final long POINT_RADIUS = 1000; // in Meters
	private static final long PROX_ALERT_EXPIRATION = -1; // Alert never expires
	private static final long MILLISECONDS_PER_SECOND = 1000;
	private static final long SECONDS_PER_HOUR = 3600;
	private static final long MINIMUM_TIME_BETWEEN_UPDATE = 1000; // in Milliseconds
	private static final long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 1; // in Meters

	// Properties
	private static final String PROX_ALERT_INTENT = "com.dalrilio.viz.vizlibrary.geofencing.ProximityIntentReceiver";
	/**
	 * Shared by every instance. It serves as both the PendingIntent request code and the action
	 * suffix, starting at 0.
	 */
	private static int requestCode;

	protected final String TAG = "RFCreateLocationReminderAction";

	/**
	 * Returns the action name
	 * @return String
	 */
	@Override
	public String getName() {
		return "remind_near_location";
	}

	public RFCreateLocationReminderAction(String onOperation, String conditional) throws RFActionException {
		super(onOperation, conditional);
		Log.d(TAG,"onOperation = " + onOperation);
		Log.d(TAG,"conditional = " + conditional);
	}

	@Override
	public boolean execute(RFObject rfObject,RFSandbox sandbox) throws RFActionException, RFShortcodeException, Exception {
		Log.d(TAG,"execute with rfObject.getName() = "+rfObject.getName());
		Log.d(TAG,"execute with sandbox.toString() = "+sandbox.toString());
		// The base class evaluates the conditional; a false result returns before any alert is
		// registered.
		if (!super.execute(rfObject,sandbox)) // evaluate conditional
			return false;

		// Settings: These all have defaults

		double latitude = Double.parseDouble(getProperties().getStringProperty("latitude","0"));
		double longitude = Double.parseDouble(getProperties().getStringProperty("longitude","0"));
		String message = getProperties().getStringProperty("message","A geofence was crossed");
		getProperties().getStringProperty("action","Go");
		// Defaults to 100 metres. The same radius is applied to every alert built from json-data.
		float radius = Float.valueOf(getProperties().getStringProperty("radius-in-meters","100")); 
		String activeTransitionType = getProperties().getStringProperty("active-transition-type", "enter");
		String location_id = getProperties().getStringProperty("location-id", null);
		String title = getProperties().getStringProperty("title", "Proximity Alert!");
		String jsonString = getProperties().getStringProperty("json-data", null);

		// Initiate creating geofence(s).  If none provided, then create just one.
		if (jsonString != null)
		{
			// On this path only title and radius come from properties; the location, message, id
			// and transition type come from each JSON entry.
			addProximityAlerts(rfObject.getActivity(),rfObject.getActivity().getApplicationContext(), jsonString, title, radius);
		} else
		{
			if (activeTransitionType.equals( "enter" ))
			{
			}

			String enabled = getProperties().getStringProperty("enabled", "YES");
			Log.d(TAG,"execute with enabled = "+ enabled);
			if (Utility.getBoolean(enabled)){
				Log.d(TAG,"Let's create a geofence then!");
			}

			addProximityAlert(rfObject.getActivity(), 
					rfObject.getActivity().getApplicationContext(), 
					latitude, 
					longitude, 
					radius,
					location_id,
					message,
					title,
					activeTransitionType);
		}

		return true;
	}

	private void addProximityAlerts(Activity activity, Context ctx, String jsonListOfAlerts, String title, float radius) throws JSONException
	{
		// Each entry must be an object with string fields name, id, longitude, latitude, message
		// and transitionType. A missing key makes getString throw JSONException, which stops the
		// loop while alerts already added stay registered.
		JSONArray jsonarr = new JSONArray(jsonListOfAlerts);
		int len = jsonarr.length();

		for (int i = 0; i < len; i++)
		{
			JSONObject obj;

			obj = jsonarr.getJSONObject(i);
			obj.getString("name");
			String id = obj.getString("id");
			double longitude = Double.parseDouble(obj.getString("longitude"));
			double latitude = Double.parseDouble(obj.getString("latitude"));
			String message = obj.getString("message");
			String transitionType = obj.getString("transitionType");

			RFCreateLocationReminderAction.this.addProximityAlert(activity, 
					ctx,
					latitude,
					longitude,
					radius,
					id,
					message,
					title,
					transitionType);
		}
	}

	private void addProximityAlert(Activity activity, Context ctx, double latitude, double longitude, float radius, String locationId, String message, String title, String forTransitionType) {
		Intent intent = null;
		PendingIntent proximityIntent = null;
		LocationManager mLocationManager   = null;

		// For example, requestCode 3 gives the action PROX_ALERT_INTENT + ".3", so each receiver's
		// filter matches only its own alert.
		intent = new Intent( PROX_ALERT_INTENT + "." + requestCode);
		Bundle b = new Bundle();
		b.putString("LocationId", locationId);
		// Both message and forTransitionType must be non-null here, because toString is called on
		// them.
		b.putString("Message", message.toString());
		b.putString("TransitionType", forTransitionType.toString());
		b.putString("Title", title);
		b.putInt("RequestCode", requestCode);
		intent.putExtras(b);

		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same code and intent.
		// FLAG_MUTABLE lets the system add its entering/exiting extra when it fires.
		proximityIntent = PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
		mLocationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// This needs location permission; without it, LocationManager throws SecurityException.
		mLocationManager.addProximityAlert(latitude, longitude, radius, PROX_ALERT_EXPIRATION, proximityIntent);
		IntentFilter filter = new IntentFilter(PROX_ALERT_INTENT + "." + requestCode);

		// A new receiver is registered for every alert and is handed the activity. It is
		// registered on the application context, as passed in by execute.
		ctx.registerReceiver(new ProximityIntentReceiver(activity), filter, Context.RECEIVER_NOT_EXPORTED);

		// Advanced only after both the PendingIntent and the filter have used the current value.
		requestCode++;
	}
}
