/*
 * Resolves app, device, network, location and geofence shortcode names to string values for
 * RFObject rendering, and keeps location and geofence state in static fields shared across the
 * process. setLocation stores the latest coordinates and calls update() on each RFObject in the
 * shared target set, so objects whose tag values contain location shortcodes are re-evaluated.
 * addTargetToLocationUpdate and removeTargetFromLocationUpdate maintain that set. execute picks a
 * value by exact string match on the shortcode name, reads the static state for location and
 * geofence names, and falls back to LoadView.getProperty for names it does not recognize.
 */
package com.dalrilio.viz.shortcode;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.listeners.AppUserLatLonLocationListener;
import com.dalrilio.viz.util.Utility;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RFAppShortcode extends RFShortcode {
	/**
	 * sLatitude and sLongitude hold the last fix narrowed to float and read 0 until setLocation
	 * gets a non-null location, so sLocationAvailable is what tells execute whether they mean
	 * anything.
	 */
	protected static float sLatitude = 0;
	protected static float sLongitude = 0;
	protected static boolean sLocationAvailable = false;
	protected static AppUserLatLonLocationListener sListener = null;
	/**
	 * Because this is a HashSet, each RFObject is held at most once, so adding the same object
	 * repeatedly still yields one update per location change.
	 */
	protected static HashSet<RFObject> mTargets = new HashSet<RFObject>();
	protected static String sLastGeofenceTransitionType = "";
	protected static String sLastGeofenceTransitionId = "";
	
	/**
	 * Only the target set is emptied; coordinates, the availability flag and the geofence values
	 * keep their current values.
	 */
	public static void clear() {
		mTargets.clear();
	}
	
	/**
	 * Availability is set to true even when location is null, in which case the coordinates keep
	 * their previous values (0 if never set) and no target is updated. An exception from any
	 * target's update() propagates and skips the remaining targets.
	 */
	public static void setLocation(Location location) throws RFShortcodeException {
		sLocationAvailable = true;
		if (location != null) {
			sLatitude = (float)location.getLatitude();
			sLongitude = (float)location.getLongitude();

			Iterator<RFObject> iter = mTargets.iterator();
			while(iter.hasNext()) {
				RFObject rfObject = iter.next();
				rfObject.update();
			}
		}
	}

	/**
	 * transitionType must be non-null because toString is called on it, while a null location is
	 * stored as an empty string.
	 */
	public static void setLastGeofenceTransition(String transitionType, String location) {
		sLastGeofenceTransitionType = transitionType.toString();
		sLastGeofenceTransitionId = location != null ? location : "";
	}
	
	public static void addTarget(RFObject rfObject) {
		mTargets.add(rfObject);
	}
	
	public static void removeTarget(RFObject rfObject) {
		mTargets.remove(rfObject);
	}
	
	public static float getLatitude() {
		return sLatitude;
	}
	
	public static float getLongitude() {
		return sLongitude;
	}

	public static String getLastGeofenceTransition() {
		return sLastGeofenceTransitionType;
	}
	
	public static String getLastGeofenceLocation() {
		return sLastGeofenceTransitionId;
	}
	@Override
	public String execute(String shortcodeSource, String reference, RFObject rfObject, RFSandbox scope) throws RFShortcodeException {
		String result = "";
		if (shortcodeSource.equals("push-token")) {
			result = "";
		}
		else
		if (shortcodeSource.equals("service-carrier")) {
			// This and the other device branches take their context from rfObject's activity, so
			// rfObject must be non-null for them.
			TelephonyManager tpm = (TelephonyManager)rfObject.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			result = tpm.getNetworkOperatorName();
		}
		else
		if (shortcodeSource.equals("user-language")) {
			result = Locale.getDefault().getDisplayLanguage();
		}
		else
		if (shortcodeSource.equals("user-timezone-offset")) {
			Calendar calendar = Calendar.getInstance();
			TimeZone timeZone = calendar.getTimeZone();
			// getOffset gives milliseconds for the current instant, including daylight saving. For
			// example, 19800000 ms becomes 19800 s and then 330 minutes, with integer division
			// truncating toward zero.
			int offsetFromUtcSeconds = timeZone.getOffset(calendar.getTimeInMillis()) / 1000;
			result = Integer.toString(offsetFromUtcSeconds/60);
		}
		else
		if (shortcodeSource.equals("app-code")) {
			result = LoadView.getAppCode();
		} else if (shortcodeSource.equals("app-name")) {
			RFMLView currentView = LoadView.getCurrentView();
			TagValue appNameTagValue = currentView.mProperties.get("app-name");
			// The result is null when the current view has no app-name property.
			result = (appNameTagValue !=null) ? appNameTagValue.mValue : null;
		}
		else
		if (shortcodeSource.equals("app-key")) {
			result = LoadView.getAppKey();
		}
		else
		if (shortcodeSource.equals("app-version")) {
			Activity activity = rfObject.getActivity();
			try {
				result = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0 ).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				result = activity.getString(R.string.version_not_found);
			}
		}
		else
		if (shortcodeSource.equals("network-available")) {

			final Activity activity = rfObject.getActivity();
			ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();
			boolean haveConnectedWifi = false;
			boolean haveConnectedMobile = false;

	
			// Only networks whose type name is WIFI or MOBILE, compared case-insensitively, are
			// considered, and a network that is still connecting counts as available.
			for (NetworkInfo niTest : netInfo) {
					if (niTest.getTypeName().equalsIgnoreCase("WIFI"))
						if (niTest.isConnectedOrConnecting())
							haveConnectedWifi = true;
					if (niTest.getTypeName().equalsIgnoreCase("MOBILE"))
						if (niTest.isConnectedOrConnecting())
							haveConnectedMobile = true;
			}
				
			result = Utility.toYesNo(haveConnectedWifi||haveConnectedMobile);
		} else if (shortcodeSource.equals("screen-width")) {
			result = Float.toString(LoadView.getCurrentView().mVirtualDisplayWidth);
		} else if (shortcodeSource.equals("screen-height")) {
			result = Float.toString(LoadView.getCurrentView().mVirtualDisplayHeight);
		} 
		else if (shortcodeSource.equals("push-token")) {
			throw new RFShortcodeException("Unsupported App shortcode "+shortcodeSource); 
		}
		else
		if (shortcodeSource.equals("device-id")) {
			result = Settings.Secure.getString(rfObject.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
		}
		else
		if (shortcodeSource.equals("device-os")) {
			result = android.os.Build.VERSION.RELEASE;
		}
		else
		if (shortcodeSource.equals("device-format")) {
			result = (LoadView.isTablet())?"tablet":"handheld";
		}
		else
		if (shortcodeSource.equals("device-type")) {
			result = "android";
		}
		else
		if (shortcodeSource.equals("device-model")) {
			result = android.os.Build.MODEL;
		}
		else
		if (shortcodeSource.equals("device-screen-category")) {
			result = LoadView.getDeviceScreenCategory(rfObject.getActivity());
		}
		else
		if (shortcodeSource.equals(RFConstants.MAC_ADDRESS)) {
			Activity activity = rfObject.getActivity();
			WifiManager wifiMan = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			String MACAddress = wifiInfo.getMacAddress();
			result = MACAddress;
		}
		else
		if (shortcodeSource.equals("user-lat")) {
			// The result is null rather than a number until setLocation has been called at least
			// once.
			result = ( sLocationAvailable ) ? Float.toString(sLatitude) : null;
		}
		else
		if (shortcodeSource.equals("user-lon")) {
			result = ( sLocationAvailable ) ? Float.toString(sLongitude) : null;
		}
		else
		if (shortcodeSource.equals("last-geofence-transition-type")) {
			result = sLastGeofenceTransitionType;
		}
		else
		if (shortcodeSource.equals("last-geofence-transition-id")) {
			result = sLastGeofenceTransitionId;
		}
		else
		if ( shortcodeSource.equals("user-country-code") ) {
			String locale = rfObject.getActivity().getResources().getConfiguration().locale.getCountry();
			result = locale;
		}
		else {
			// Names not matched above are looked up as LoadView properties. If no property exists,
			// an error is logged and the empty string is returned.
			String value = LoadView.getProperty(shortcodeSource);
			if (value != null)
				result = value;
			else {
				Log.e("RFShortcode", "AppShortcode code "+shortcodeSource + " not supported");
			}
		}
		return result;
	}
	
	/**
	 * The object is added if any of its tag values reports a location shortcode, and repeated adds
	 * inside the loop are absorbed by the set.
	 */
	public static void addTargetToLocationUpdate(RFObject rfObject) {
		List<TagValue> tagValueList = rfObject.getTagValues();
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			if (tagValue.hasLocationShortcode()) {
				addTarget(rfObject);
			}
		}		
	}
	
	/**
	 * This mirrors addTargetToLocationUpdate, so the object is removed only if its tag values
	 * still contain a location shortcode at the time of the call.
	 */
	public static void removeTargetFromLocationUpdate(RFObject rfObject) {
		List<TagValue> tagValueList = rfObject.getTagValues();
		Iterator<TagValue> iter = tagValueList.iterator();
		while (iter.hasNext()) {
			TagValue tagValue = iter.next();
			if (tagValue.hasLocationShortcode()) {
				removeTarget(rfObject);
			}
		}		
	}
}
