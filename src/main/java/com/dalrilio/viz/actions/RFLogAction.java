/*
 * Records named events either through FlurryAgent or in a local batch sent to the app's web
 * service as XML, with Google Analytics tracking in addition. execute writes event-name to logcat
 * when write-to-console is on. When save-remotely is on, it passes the action's values to
 * logRemote as event parameters. Without a Flurry key, each event becomes a LogInfo in a static
 * queue shared by all instances. The queue is flushed when it reaches LOG_QUEUE_LENGTH or on
 * app.ended or app.background, then cleared.
 */
package com.dalrilio.viz.actions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.track.TrackerUtil;
import com.dalrilio.viz.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Class RFLogAction
 */
public class RFLogAction extends RFAction
{
    
    /**
     * Used by LogInfo.toXML through the enclosing instance; gives local time with milliseconds and
     * a numeric zone offset.
     */
    protected SimpleDateFormat mSDF;
    
    /**
     * With 25, the 25th queued event sends all 25 in one document.
     */
    protected static int LOG_QUEUE_LENGTH = 25;
    /**
     * Created by the first constructor call; static methods such as createLogXMLString read it, so
     * an instance must have been constructed first.
     */
    protected static List<LogInfo> sLogQueue = null;
    /**
     * True only until the first flush, when it is passed as firstTime.
     */
    protected static boolean sFirst = true;
	
    /**
     * Non-static so toXML can reach mSDF; it captures the event name, creation time and current
     * coordinates at construction.
     */
    protected class LogInfo
    {
    	public String mEventName;
    	public Date mDate;
    	public float mLatitude;
    	public float mLongitude;
    	
    	public LogInfo(String eventName)
    	{
    		mEventName = eventName;
    		mDate = new Date();
    		mLatitude = RFAppShortcode.getLatitude();
    		mLongitude = RFAppShortcode.getLongitude();
    	}
    	
    	public String toXML()
    	{
    		StringBuffer sb = new StringBuffer();
    		sb.append("\t\t<action>\n");
    		sb.append("\t\t\t<datetime>");
    		sb.append(mSDF.format(mDate).trim());
    		sb.append("</datetime>\n");
    		sb.append("\t\t\t<event>");
    		sb.append(mEventName.trim());
    		sb.append("</event>\n");
    		sb.append("\t\t\t<latitude>");
    		sb.append(Float.toString(mLatitude));
    		sb.append("</latitude>\n");
    		sb.append("\t\t\t<longitude>");
    		sb.append(Float.toString(mLongitude));
    		sb.append("</longitude>\n");
    		sb.append("\t\t</action>\n");
    		return(sb.toString());
    	}
    }
	
	public RFLogAction(String onOperation, String conditional) throws RFActionException {
		super(onOperation, conditional);
		if (sLogQueue == null)
			sLogQueue = new ArrayList<RFLogAction.LogInfo>(LOG_QUEUE_LENGTH);
        mSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ",Locale.US);
	}
	
	/**
	 * Builds a throwaway instance so the LogInfo has an enclosing object and the queue exists;
	 * exceptions are logged, not propagated.
	 */
	public static void logRemote(Activity activity, String eventName) {
		try {
			logRemote(new RFLogAction(null, null), activity, eventName, null);
		} catch (Exception ex) {
			Utility.LogException("RFAction", ex);
		}
	}
	
 	/**
 	 * Example without a Flurry key: with 24 queued, a 25th event flushes all 25; app.background
 	 * with 3 queued flushes those 3.
 	 */
 	public static void logRemote(RFLogAction logAction, Activity activity, String eventName, Map<String,String> eventParams) throws PackageManager.NameNotFoundException {
		if (LoadView.mFlurryAPIKey != null) {
			if (eventParams != null) {
				FlurryAgent.logEvent(eventName, eventParams);
			} else {
				FlurryAgent.logEvent(eventName);
			}
		}
		else {
			RFLogAction.LogInfo logInfo = logAction.new LogInfo(eventName);
			sLogQueue.add(logInfo);
			if (sLogQueue.size() == LOG_QUEUE_LENGTH || eventName.equals("app.ended") || eventName.equals("app.background")) {
				sendLogToServer(activity, sFirst); 
				sFirst = false;
				// Reached only after sendLogToServer returns; if it throws, the events stay queued
				// and sFirst stays true.
				sLogQueue.clear();
			}			
		}
		
		// Google Analytics tracking
		if (LoadView.mGAAPIKey != null) {
			TrackerUtil.trackEvent(eventName, eventParams);
		}
		
	}
	
	/**
	 * Writes the event name to the console and optionally logs it remotely
	 */
	@Override
	public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException, Exception
	{
		// Evaluate conditional
		if (!super.execute(rfObject,sandbox))
			return(false);

		// Save remotely
		boolean fLogRemotely = Utility.getBoolean(getProperties().getStringProperty("save-remotely", "NO"));
		
		// Message
		String eventName = getProperties().getStringProperty("event-name", ""); 
		
		// Write to console
		String writeToConsole = getProperties().getStringProperty("write-to-console", "YES");
				
		if (Utility.getBoolean(writeToConsole)) {
			Log.i("RFAction",eventName);
		}
		
		if (fLogRemotely) {
			try {
				Map<String,String> eventParams = getValues().toStringHashMap();				
				logRemote(this, rfObject.getActivity(), eventName, eventParams);
			} catch (Exception ex) {
				// If the values cannot be turned into a string map, the event is still logged
				// without parameters; an exception here propagates.
				logRemote(this, rfObject.getActivity(), eventName, null);
			}
		}

		return(true);
	}
	
	public static void sendLogToServer(Activity activity, boolean firstTime) throws PackageManager.NameNotFoundException {
		String logString = createLogXMLString(activity, firstTime);
		WebService.logXML(LoadView.getAppCode(), LoadView.getUsername(), LoadView.getPassword(), logString);
	}
	
	public static String createLogXMLString(Activity activity, boolean firstTime) throws PackageManager.NameNotFoundException {
		StringBuffer sb = new StringBuffer();
		sb.append("<LogActions>\n");
		
		PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
		String version = pInfo.versionName;
		
		TelephonyManager telephonyManager =(TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE); 
	    ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    String wifiConnected = "NO";
	    if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
	    	wifiConnected = "YES";
	   
		sb.append("\t<applicationcode>" + LoadView.getAppCode() + "</applicationcode>\n");
		sb.append("\t<appkey>" + LoadView.getAppKey() + "</appkey>\n");
		sb.append("\t<applicationversion>" + version + "</applicationversion>\n");
		sb.append("\t<deviceid>" + Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID) + "</deviceid>\n");
	    sb.append("\t<model>" + Build.MODEL + "</model>\n");
	    sb.append("\t<osversion>" + Build.VERSION.RELEASE + "</osversion>\n");
	    sb.append("\t<networktype>" + getNetworkType(telephonyManager.getNetworkType()) + "</networktype>\n");
	    sb.append("\t<wificonnected>" + wifiConnected + "</wificonnected>\n");
	    sb.append("\t<language>" + Locale.getDefault().getDisplayLanguage() + "</language>\n");
	    
	    sb.append("\t<tablet>" + (LoadView.isTablet() ? "YES" : "NO") + "</tablet>\n");
	    sb.append("\t<actions>\n");
	    // The document holds every event queued since the last flush.
	    Iterator<LogInfo> iter = sLogQueue.iterator();
	    while (iter.hasNext()) {
	    	RFLogAction.LogInfo logInfo = iter.next();
	    	sb.append(logInfo.toXML());
	    }
	    sb.append("\t</actions>\n");
	    sb.append("</LogActions>\n");
	    return(sb.toString());
	}
	
	/**
	 * Values not listed, such as NETWORK_TYPE_LTE, give unknown.
	 */
	public static String getNetworkType(int networkType) {
		String s = "unknown";
		switch(networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
			s = "gprs";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			s = "edge";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			s = "utms";
			break;
		case TelephonyManager.NETWORK_TYPE_CDMA:
			s = "cdma";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			s = "evdo0";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			s = "evdoA";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			s = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			s = "hsdpa";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			s = "hsupa";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			s = "hspa";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			s = "iden";
			break;
		}	
		return(s);
	}
	
	/**
	 * Returns the action name
	 * @return String
	 */
	@Override
	public String getName() {
		return "log";
	}
}
