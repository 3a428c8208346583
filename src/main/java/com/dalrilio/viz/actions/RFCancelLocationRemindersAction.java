/*
 * Cancels proximity alerts by rebuilding each broadcast PendingIntent that may have been
 * registered with LocationManager, removing and cancelling it, then returning the base action's
 * result.
 */
package com.dalrilio.viz.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

public class RFCancelLocationRemindersAction extends RFAction {
	/**
	 * The action of each rebuilt Intent is this prefix plus "." and the request code, so it must
	 * match the action used when the alert was registered.
	 */
	private static final String PROX_ALERT_INTENT = "com.dalrilio.viz.vizlibrary.geofencing.ProximityIntentReceiver";
	protected final String TAG = "RFCancelALLGeofencesAction";

	public RFCancelLocationRemindersAction(String onOperation, String conditional) throws RFActionException {
		super(onOperation, conditional);
		Log.d(TAG, "onOperation = " + onOperation);
		Log.d(TAG, "conditional = " + conditional);
	}

	public String getName() {
		return ("cancel_all_location_reminders");
	}

	public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException,
			Exception {
		Context context = rfObject.getActivity().getApplicationContext();
		LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// removes the proximity alerts for request codes 0 to 49
		for (int i = 0; i < 50; i++) {
			Intent intent = new Intent(PROX_ALERT_INTENT + "." + i);
			// If no matching PendingIntent exists yet, one is created, and removing and cancelling
			// it has no further effect.
			PendingIntent proximityIntent = PendingIntent.getBroadcast(context, i, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
			mLocationManager.removeProximityAlert(proximityIntent);
			// Cancelling invalidates the PendingIntent itself, so it cannot be reused or fired
			// later.
			proximityIntent.cancel();
		}

		// The returned value comes entirely from the base class.
		return super.execute(rfObject, sandbox);
	}

}
