package com.seldania.sdk;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.phonegap.api.BTWebViewDelegate;
import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Debug;

/**
 * Interface for the Blu Trumpet SDK consumer.
 *
 */
public class SeldaNia {
	
	public static final String VERSION = "1.0.4";
	
	private static boolean isInitialized = false;
	private static Activity hostActivity;
	private static String hostAppId;
	private static Application hostApplication;
	private static EnvironmentInfo envInfo;
	private static UrlBuilder urlBuilder;
	private static BTWebViewDelegate appWallDelegate;
	private static BTWebViewDelegate bannerDelegate;
	private static Debug debug = Debug.DEBUGGING_OFF;
	
	
	/**
	 * Determines if the SDK is initialized and ready for use. This is good to check in Activity lifecycle callbacks
	 * (onResume, etc.) to determine if it's necessary to re-initialize
	 * 
	 * @return true if initWithAppId() has completed
	 */
	public static boolean isInitialized() {
		
		return isInitialized;
	}

	
	//~ Getting Blu Trumpet's views
	//--------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Gets a view containing the App Wall, with the application header provided by the App Wall.
	 * <br>
	 * To control whether the header is shown, use {@link SeldaNia#getAppWall(boolean)} instead. 
	 * <br>
	 * The returned view can be cached and reused for subsequent App Wall views (it is removed from its
	 * current parent upon each reuse.)
	 *   
	 * @return A WebView displaying the App Wall
	 */
	public static View getAppWall() {
		
		return getAppWall(true);
	}
	
	
	/**
	 * Gets a view containing the App Wall.
	 * <br>
	 * The returned view can be cached and reused for subsequent App Wall views (it is removed from its
	 * current parent upon each reuse.)
	 *
	 * @param showHeader Indicates whether you'd like the application header to be provided by the App Wall 
	 * 			view.
	 * @return A WebView displaying the App Wall
	 */
	public static View getAppWall(boolean showHeader) {
		
		if (!isInitialized) throw new IllegalStateException(ERROR_MESSAGE_INITIALIZED_TRUE);
		
		onRestoreInstanceState(appWallDelegate);
		appWallDelegate.setHeaderShown(showHeader);
		
		return appWallDelegate.getAppView();
	}
	

	
	/**
	 * Gets a view containing the sticky banner.
	 * <br>
	 * This view can be cached and reused for subsequent banner views (it is removed from its current
	 * parent upon each reuse.)
	 * 
	 * @return A WebView displaying the sticky banner
	 */
	public static View getBanner() {
		
		if (!isInitialized) throw new IllegalStateException(ERROR_MESSAGE_INITIALIZED_TRUE);
		
		onRestoreInstanceState(bannerDelegate);
		
		return bannerDelegate.getAppView();
	}

	
	//~ Initialization
	//--------------------------------------------------------------------------------------------------------------------------
	

	/**
	 * Initializes Blu Trumpet. You must initialize before calling {@link SeldaNia#getAppWall()}
	 * or {@link SeldaNia#getBanner()}.
	 * @param appId The app ID as given to you by Blu Trumpet
	 * @param activity The current Activity
	 */
	public static synchronized void initWithAppId(String appId, Activity activity) {
		
		if (activity == null) throw new IllegalArgumentException("You must provide a valid activity");
		if (appId == null) throw new IllegalArgumentException("You must provide a valid appId");
		if (isInitialized) {
			BtLog.log(Log.INFO, "initWithAppId() called more than once");
			return;
		}

		debug.markInitializationTime();
		BtLog.setLogLevel(debug.logLevel);

		hostActivity = activity;
		hostAppId = appId;
		hostApplication = hostActivity.getApplication();
		envInfo = new EnvironmentInfo(hostApplication, hostActivity, hostAppId, debug);
		urlBuilder = debug.hasDebugUrls() ? debug.getDebugUrlBuilder(envInfo) : new UrlBuilder(envInfo);
		appWallDelegate = new BTWebViewDelegate(hostActivity, urlBuilder, envInfo, BTWebViewDelegate.Template.APP_WALL);
		bannerDelegate = new BTWebViewDelegate(hostActivity, urlBuilder, envInfo, BTWebViewDelegate.Template.BANNER);
		
		BtLog.log(Log.INFO, "Initializing Blu Trumpet SDK " + VERSION + ", appId=\"" + hostAppId + "\"");
		
		beginInitializeTask();
				
		isInitialized = true;
	}
	
	static void beginInitializeTask() {

		InitializeTask task = new InitializeTask(urlBuilder, envInfo, new InitializeTask.CompletionListener() {

			@Override
			public void initializationComplete(ParamsFile paramsFile) {
				
				appWallDelegate.initializationComplete(paramsFile);
				bannerDelegate.initializationComplete(paramsFile);
			}	
		});

		task.execute();
	}

	
	//~ Helpers
	//--------------------------------------------------------------------------------------------------------------------------
	
	
	/**
	 * Reusing a view: onRestoreInstanceState()
	 * 
	 * - Remove the view from its existing parent ViewGroup (if any)
	 */
	private static void onRestoreInstanceState(BTWebViewDelegate view) {
		
		WebView appView = view.getAppView();
		if (appView.getParent() != null) {
			ViewGroup parent = (ViewGroup)appView.getParent();
			parent.removeView(appView);
		}				
	}

	
	
	private static final String ERROR_MESSAGE_INITIALIZED_TRUE = "Blu Trumpet SDK is not initialized. "
		+ "Please call initWithAppId()";
	
	
	private SeldaNia() {
	}
}
