package com.seldania.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Debug;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps ambient application, device, and session information.
 * 
 */
public class EnvironmentInfo {
	
	public final String seldaNiaAppId;
	public final String platform;
	public final String deviceName;
	public final String osVersion;
	public final String appPackage;
	public String deviceId;
	public int deviceWidthInDp;
	public int deviceHeightInDp;
	public final Debug debug;
	public static String hostingPlatform;
	
	protected final Context context;
	protected final Activity activity; // CAUTION: Do not store state in this. Serialize where necessary
	protected final SharedPreferences preferences;

	private final InitializeTaskRequirementFuture initializeTaskFuture;
	
	// Device id providers
	//---------------------------------------------------------------------------------------------------
	
	public interface DeviceIdProvider {
		String getDeviceId();
	}
	
	public class AndroidIdProvider implements DeviceIdProvider {
		
		@Override
		public String getDeviceId() {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
	}
	
	public class TelephonyIdProvider implements DeviceIdProvider {
		
		@Override
		public String getDeviceId() {
			TelephonyManager telephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyMgr.getDeviceId();
		}
	}

	public class WifiMacIdProvider implements DeviceIdProvider {
		
		@Override
		public String getDeviceId() {
			WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = wifiMgr.getConnectionInfo();
			return connectionInfo != null ? connectionInfo.getMacAddress() : null;
		}
	}
	
	// InitializeTask
	//---------------------------------------------------------------------------------------------------

	public class InitializeTaskRequirementFuture {
		
		private String deviceId;
		private Object lock = new Object(); 
		
		public String getDeviceId() {
			synchronized (lock) {
				while (deviceId == null) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}			
				return deviceId;
			}
		}
		
		public void setDeviceId(String deviceId) {
			synchronized (lock) {
				this.deviceId = deviceId;
				lock.notifyAll();
			}
		}
	}
	
	
	// Screen Size
	//---------------------------------------------------------------------------------------------------
	
	public enum ScreenSize { SMALL, NORMAL, LARGE, XLARGE };
	
	//---------------------------------------------------------------------------------------------------
	
	private static final String PLATFORM = "Android";

	private static final String SDK_SHARED_PREFS_NAME = "com.seldania.sdk";
	private static final String FIRST_LAUNCH_PREFS_KEY = "firstLaunch";
	private static final String TAG = "EnvironmentInfo";

	public EnvironmentInfo(Context context, Activity activity, String seldaNiaAppId, Debug debug) {
		
		this.platform = PLATFORM;
		this.context = context;
		this.activity = activity;
		this.preferences = context.getSharedPreferences(SDK_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		this.debug = debug; 
		this.seldaNiaAppId = seldaNiaAppId;
		this.initializeTaskFuture = new InitializeTaskRequirementFuture();

		deviceName = Build.MODEL;
		osVersion = getOsVersion(Build.VERSION.RELEASE); // Extract {major}.{minor}
		appPackage = context.getApplicationInfo().packageName;

		measureScreen();
		identifyDevice();
	}
	
	/**
	 * Constructs an EnvironmentInfo instance with the supplied args.
	 */
	protected EnvironmentInfo(
		String deviceId,
		String deviceName,
		String osCodeName,
		String osVersion,
		String appPackage,
		String seldaNiaAppId,
		Debug debug,
		Context context,
		Activity activity,
		SharedPreferences preferences,
		InitializeTaskRequirementFuture initializeTaskFuture)
	{
		this.platform = PLATFORM;
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.osVersion = osVersion;
		this.appPackage = appPackage;
		this.seldaNiaAppId = seldaNiaAppId; 
		this.deviceWidthInDp = 304;
		this.deviceHeightInDp = 507;
		this.debug = debug;
		this.context = context;
		this.activity = activity;
		this.preferences = preferences;
		this.initializeTaskFuture = initializeTaskFuture;
	}

	
	// "First Launch"
	//--------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Indicates whether this is the first launch of the hosting application
	 */
	public boolean isFirstLaunch() {
		
		return debug.actLikeFirstRun || this.preferences.getBoolean(FIRST_LAUNCH_PREFS_KEY, true);
	}
	
	/**
	 * Records that the first launch of the host application has happened. The argument is ignored; the stored
	 * flag is always cleared, retrying until the commit succeeds.
	 * @param val
	 */
	public void setFirstLaunch(boolean val) {

		boolean isSaved;
		do {
			isSaved = preferences.edit().putBoolean(FIRST_LAUNCH_PREFS_KEY, false).commit();
		}
		while (!isSaved);		
	}
	
	// Initialize task
	//--------------------------------------------------------------------------------------------------------------------------

	public InitializeTaskRequirementFuture __getInitializerRequirementFuture() {
		return initializeTaskFuture;
	}
	
	
	// OS version
	//--------------------------------------------------------------------------------------------------------------------------

	protected String getOsVersion(String rawVersion) {

		Pattern p = Pattern.compile("\\d+(\\.\\d+)?");
		Matcher m = p.matcher(rawVersion);
		String result;

		if (!m.find()) {
			BtLog.w(TAG, "Unable to extract {major}.{minor} from rawVersion. Using 2.1, rawVersion=\"%s\"", rawVersion);
			result = "2.1";
		}
		else {

			BtLog.d(TAG, "Extracted version, version=\"%s\"", m.group(0));
			result = m.group(0) + (m.group(1) == null ? ".0" : "");
		}

		return result;
	}

	// Device id
	//--------------------------------------------------------------------------------------------------------------------------

	protected void setDeviceId(String d) {
		
		BtLog.d(TAG, String.format("Device identified, id=\"%s\"", d));
		deviceId = d;
		initializeTaskFuture.setDeviceId(deviceId);
	}

	
	// Screen
	//--------------------------------------------------------------------------------------------------------------------------

	/**
	 * Measures the device screen width and height (in DP) and stores it in deviceWidthInDp and deviceHeightInDp.
	 * 
	 */
	protected void measureScreen() {
		
		DisplayMetrics metrics = getDisplayMetrics();
		
		// Set the width and height values
		deviceWidthInDp = (int)(metrics.widthPixels / metrics.density);
		deviceHeightInDp = (int)(metrics.heightPixels / metrics.density);
		
		// The deviceWidthInDp should be the smaller number
		if (deviceWidthInDp > deviceHeightInDp) {
			int temp = deviceHeightInDp;
			deviceHeightInDp = deviceWidthInDp;
			deviceWidthInDp = temp;
		}
	}
	
	public ScreenSize getScreenSize() {
		
		ScreenSize result;
		// Classified by the screen height in DP
		if (deviceHeightInDp <= 426)
			result = ScreenSize.SMALL;
		else if (deviceHeightInDp <= 470)
			result = ScreenSize.NORMAL;
		else if (deviceHeightInDp <= 640)
			result = ScreenSize.LARGE;
		else
			result = ScreenSize.XLARGE;
		
		return result;
	}
	
	protected DisplayMetrics getDisplayMetrics() {
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		
		return displayMetrics;
	}
	
	// Device ID
	//--------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Identify the device by the first successful method among:
	 * 
	 * - Android Id
	 * - Telephony manager
	 * - Wi-Fi MAC address
	 * 
	 * If none of the above IDs can be obtained, waits for a Wi-Fi connection to read the MAC address
	 */
	protected void identifyDevice() {

		// Optimistically try a device ID fetching method. If it's not successful, move to the next
		// Try Android Id
		if (!setDeviceIdToAndroidId()) {
			
			// Try phone EMEI
			if (!setDeviceIdToPhoneEmei()) {
				
				// Try to Wi-Fi MAC address (if wi-fi is connected)
				if (!setDeviceIdToMacAddress()) {

					// No device ID set successfully. Register a listener to be notified when Wi-Fi connectivity
					// happens
					waitForWiFiConnection();
				}
			}	
		}
	}

	/**
	 * Attempts to set the unique ID to the Secure.ANDROID_ID value. A null value is replaced by "emulator".
	 * 
	 * @return Returns true if the value was set. Returns false for the known shared value "9774d56d682e549c"
	 */
	protected boolean setDeviceIdToAndroidId() {

		boolean result = false;
		String id = getAndroidIdProvider().getDeviceId();

		// Reject a known non-unique Android ID value
		if (!"9774d56d682e549c".equalsIgnoreCase(id))
		{
			if (id == null) {
				id = "emulator";
			}
			setDeviceId(id);
			result = true;
		}
		
		return result;
	}

	/**
	 * Attempts to set the unique ID to the phone's EMEI.
	 * 
	 * @return Returns true if the value was discovered and set. Otherwise, returns false
	 */
	protected boolean setDeviceIdToPhoneEmei() {

		boolean result = false;
		String id = getTelephonyIdProvider().getDeviceId();
		
		if (id != null)
		{
			setDeviceId(id);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Attempts to set the unique ID to the Wi-Fi MAC address.
	 * 
	 * @return Returns true if the value was discovered and set. Otherwise, returns false
	 */
	protected boolean setDeviceIdToMacAddress() {

		boolean result = false;
		String id = getWifiMacIdProvider().getDeviceId();
		
		if (id != null)
		{
			setDeviceId(id);
			result = true;
		}
		
		return result;
	}

	/**
	 * Listen for changes in the ConnectionChanged events, then attempt to discover the MAC address of Wi-Fi if it's
	 * connected.
	 *  
	 */
	protected void waitForWiFiConnection() {
		
		BroadcastReceiver receiver = new ConnectivityBroadcastReceiver(this);
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	/**
	 * Returns a device id provider for Android Id
	 *
	 */
	protected DeviceIdProvider getAndroidIdProvider() {
		
		return new AndroidIdProvider();
	}
	
	/**
	 * Returns a device id provider for telephony 
	 * 
	 */
	protected DeviceIdProvider getTelephonyIdProvider() {
		
		return new TelephonyIdProvider();
	}
	
	/**
	 * Returns a device id provider for the Wi-Fi MAC address
	 */
	protected DeviceIdProvider getWifiMacIdProvider() {
		
		return new WifiMacIdProvider();
	}
	
	// Object
	//--------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public String toString() {
		
		return String.format(
				"EnvironmentInfo(deviceId=\"%s\" deviceName=\"%s\" osVersion=\"%s\" appPackage=\"%s\" platform=\"%s\" debug=%b)",
				deviceId, deviceName, osVersion, appPackage, PLATFORM, debug);
		
	}
	
	// ConnectivityBroadcastReceiver
	//--------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Used to detect possible Wi-Fi connectivity. If it is indeed Wi-Fi, set the device id. Otherwise, keep 
	 * listening for changes 
	 *
	 */
	protected static class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		
		private final EnvironmentInfo envInfo;
		
		public ConnectivityBroadcastReceiver(EnvironmentInfo envInfo) {
			this.envInfo = envInfo;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			BtLog.log(Log.DEBUG, "Connectivity has changed. Checking status");
			
			NetworkInfo netInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

			if (netInfo == null) {
				BtLog.log(Log.DEBUG, "No NetInfo supplied. Continuing to wait");
			}
			else if (ConnectivityManager.TYPE_WIFI != netInfo.getType()) {
				// Not Wi-Fi. Not interested
				BtLog.log(Log.DEBUG, "Not Wi-Fi. Continuing to wait");
			}
			else if (!netInfo.isConnected()) {
				// Ignore all states except CONNECTED
				BtLog.log(Log.DEBUG, "NetInfo disconnected. Continuing to wait");
			}
			else if (envInfo.setDeviceIdToMacAddress()) {
				// Connected. Set ID to the MAC address. Unregister self
				// If device id could not be obtained, keep listening
				envInfo.context.unregisterReceiver(this);
			}
			else {
				BtLog.log(Log.DEBUG, "MAC address not obtained. Continuing to wait");
			}
		}		
	}
}
