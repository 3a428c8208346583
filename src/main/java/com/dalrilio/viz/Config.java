package com.dalrilio.viz;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.dalrilio.viz.cache.BitmapCache;
import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.handlers.LocationServiceRunnable;
import com.dalrilio.viz.listeners.AppUserLatLonLocationListener;
import com.dalrilio.viz.services.LocationService;
import com.dalrilio.viz.shortcode.RFJavascript;
import com.dalrilio.viz.sql.RFSQLiteOpenHelper;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Timer;

public class Config {
	final protected static String TAG = "Config";
	
	public final static boolean LOG_ENABLED = true;
	public final static boolean LOG_ENABLED_BENCHMARK = true;
	
	/*
	 * Cache
	 */
	protected static TextCache mTextCache = null;
	protected static BitmapCache mBitmapCache = null;
	
	/*
	 * Shortcodes
	 */
	protected static RFJavascript mJavascript = null;
	
	/*
	 * Debug flags
	 */
	protected static boolean sEnableLayoutDebugging = false;
	protected static boolean sEnableTouchDebugging = false;
	
	/*
	 * Screen orientations
	 */
	protected static boolean sfAllowLandscape = true;
	protected static boolean sfAllowPortrait = true;
	
	/*
	 * Database
	 */
	protected static RFSQLiteOpenHelper mDB;
	
	/*
	 * Location services
	 */
	protected static LocationService sLocationService = null;
	
	/*
	 * Timer
	 */
	protected static Timer sTimer;
	
	/*
	 * Initial launch
	 */
	public static boolean sFirstRun = false;
	
	/*
	 * Record file
	 */
	protected static String sRecordFileName = null;
	protected static FileWriter sRecordFileWriter = null;
	
	/*
	 * Debugger
	 */
	protected static String sDebugAddress = null;
	
	/**
	 * Initialize objects used globally
	 * @param activity
	 */
	public static void init(Activity activity) {
		mTextCache = new TextCache(activity);
		mBitmapCache = new BitmapCache(activity);
		new Config();
		mJavascript = new RFJavascript();
		mDB = new RFSQLiteOpenHelper(activity, "RFDatabase", null, 1);
		sTimer = new Timer();
	}
	
	/**
	 * GetTimer
	 *
	 * Get the timer for alarms and timers
	 * @return the timer
	 */
	public static Timer getTimer() {	
		createTimer();	
		return sTimer;
	}
	/**
	 * Destroy timer, cancelling its scheduled tasks.
	 */
	public static void killTimer() {
		if (sTimer != null) {
			sTimer.cancel();
			sTimer.purge();
			sTimer = null;
		}
	}
	
	public static void createTimer() {
		if (sTimer == null) {
			sTimer = new Timer();
		}
	}	
	
	/**
	 * isFirstRun
	 * 
	 * Check if this is the initial launch of the application
	 * @return true if first run, false if not
	 */
	public static boolean isFirstRun() {
		return sFirstRun;
	}
	/**
	 * setFirstRun
	 * 
	 * Set if the initial launch of the application
	 * @param firstRun set for first run, false if not
	 */
	public static void setFirstRun(boolean firstRun) {
		sFirstRun = firstRun;
	}
	/**
	 * getRecordFile
	 * 
	 * retrieve name of record file
	 */
	public static String getRecordFile() {
		return sRecordFileName;
	}
	/**
	 * setRecordFile
	 * 
	 * set the name of the record file
	 */
	public static void setRecordFile(String recordFile) {
		sRecordFileName = recordFile;
		if (sRecordFileName != null) {
			try {
				sRecordFileWriter = new FileWriter(sRecordFileName);
			} catch (IOException exc) {
				Log.d(TAG, "failed to open record file " + sRecordFileName);
			}
		}		
	}
	/**
	 * setDebuggerAddress
	 * 
	 * set and start the debugger service
	 */
	public static void setDebuggerAddress(Activity activity, String debugAddress) {
		sDebugAddress = debugAddress;
		DebuggerThread drblock = new DebuggerThread(activity);
		Thread dbgThread = new Thread(drblock);
		dbgThread.start();
	}
	/**
	 * getDebuggerAddress
	 * 
	 * retrieve address to listen for debugger connection
	 */
	public static String getDebuggerAddress() {
		return sDebugAddress;
	}
	/**
	 * RecordMotionEvent
	 * 
	 * Record the touchscreen motion event
	 */
	public static void RecordMotionEvent(RFWidget w, MotionEvent ev) {
		if (sRecordFileName != null && sRecordFileWriter != null) {
			try {
				StringBuffer buf = new StringBuffer();
				buf.append("SendMotionEvent");
				buf.append(w.getUniqueName());	
				buf.append(',');
				buf.append(ev.getAction());
				buf.append(',');
				/*
				 * message timing derive from view time and time diff
				 */
				long eventTimeDelta = ev.getEventTime() - SystemClock.uptimeMillis();						
				buf.append(ev.getEventTime());
				buf.append(',');
				buf.append(ev.getX());
				buf.append(',');
				buf.append(ev.getY());
				buf.append(',');
				/*
				 * record the "global" widget coordinates
				 */
				buf.append(Float.toString(w.getFrame().origin.x));
				buf.append(',');
				buf.append(Float.toString(w.getFrame().origin.y));
				buf.append(',');		
				buf.append(Float.toString(w.getFrame().size.width));
				buf.append(',');
				buf.append(Float.toString(w.getFrame().size.height));
				
				buf.append('\n');
				sRecordFileWriter.write(buf.toString());
				sRecordFileWriter.flush();
			} catch (IOException exc) {
				Log.d(TAG, "failed to write to record file " + sRecordFileWriter);
			}
		}
	}
	
	public static RFSQLiteOpenHelper getDatabase(){
		return mDB;
	}
	
	public static RFJavascript getJavascriptProcessor() {
		return mJavascript;
	}

	public static TextCache getTextCache() {
		return mTextCache;
	}
	
	public static BitmapCache getBitmapCache() {
		return mBitmapCache;
	}
	
	/**
	 * enhanced checking for web pages. 
	 */
	public static boolean isWebPage(String mainUrl)
	{
		return mainUrl.startsWith("http") && !mainUrl.endsWith("xml");
	}
		
	public static void setLayoutDebugging(boolean enableDebugging) {
		sEnableLayoutDebugging = enableDebugging;
	}

	public static boolean getLayoutDebugging() {
		return sEnableLayoutDebugging;
	}
	
	public static void setTouchDebugging(boolean enableDebugging) {
		sEnableTouchDebugging = enableDebugging;
	}
	
	public static boolean getTouchDebugging() {
		return sEnableTouchDebugging;
	}
	
	public static boolean getAllowLandscape() {
		return sfAllowLandscape;
	}
	
	public static boolean getAllowPortrait() {
		return sfAllowPortrait;
	}
	
	public static void setAllowLandscape(boolean allowLandscape) {
		sfAllowLandscape = allowLandscape;
	}
	
	public static void setAllowPortrait(boolean allowPortrait) {
		sfAllowPortrait = allowPortrait;
	}
	/**
	 * Start up the app's location service on the UI thread if it
	 * has not yet been created.
	 */
	public static void enableLocationService(Activity activity) {
		if (sLocationService == null) {
			LocationServiceRunnable locServiceRB = new LocationServiceRunnable(activity, new AppUserLatLonLocationListener());
			activity.runOnUiThread(locServiceRB);
		}
	}
	/**
	 * return LocationService. If null, then we need to call
	 * enableLocationService before we can return the service
	 */
	public static LocationService getLocationService() {
		return sLocationService;
	}
	/**
	 * Set reference to LocationService. Indicates that there is an
	 * available LocationService to abstract the details from other
	 * client code.
	 * @param locationService
	 */
	public static void setLocationService(LocationService locationService) {
		sLocationService = locationService;
	}
}
