package com.sydanix.stlbaseball;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.interfaces.RFActivityInterface;

import dalvik.system.DexClassLoader;

public class EngineStLBaseball extends Activity implements RFActivityInterface {

	// ---Global Constants---
	public final String APP_XML_FILE = "RFAppConfig.xml";
	// ---Global Variables---
	public LoadView mLoadView; 
	String APP_XML_ROOT = "", APP_CODE =  "4648-1651E";
	public boolean fClearCache = false; //Change this to true to force clear the cache for debugging purposes
	public final String TAG = "EngineStLBaseball";
	
	/**
	 * RFActivityInterface implementation and callbacks forwarded to LoadView.
	 */
	public LoadView getLoadView() { return mLoadView; }

	public void onBackPressed() { mLoadView.onBackPressed(this); }

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mLoadView.onRestoreInstanceState(this, savedInstanceState);
	}

	public void onUserLeaveHint() { mLoadView.onUserLeaveHint(this); }
	
	// ---Start Activity Callbacks---
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StrictMode.ThreadPolicy old = StrictMode.getThreadPolicy();
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(old).permitAll().build());
		
		mLoadView = new LoadView();
		if(LoadView.isEmpty()){
			if (fClearCache){
				// clear Cache
				int CACHE_REMOVE = 5 * 1024 * 1024;
				TextCache textCache = new TextCache(this);
				textCache.clearCache(this, 0, 0, CACHE_REMOVE);
				LoadView.setAllowCaching(false);
			}
			LoadView.setAppCode(APP_CODE);
		}
		Class<MapStLBaseball> mapEngineStLBaseballClass = null;
		// Test for availability of Google Maps API since it cannot be assumed. Nulling out the 
		// specified mapEngineStLBaseballClass will prevent maps from loading within the app but not degrade the app.
		ClassLoader classLoader = getClassLoader();
		String writePath = getFilesDir().getAbsolutePath();

		ClassLoader urlClassLoader = new DexClassLoader(
				"/system/framework/com.google.android.maps.jar",	      //Source library 
				writePath,     			 							  //Destination
				null, 												  //Library path
				classLoader);    										  //Parent
	
		try {
			Class<?> myclass = urlClassLoader.loadClass("com.google.android.maps.MapActivity");
			if(myclass != null)
				mapEngineStLBaseballClass = MapStLBaseball.class;
		} catch (ClassNotFoundException cNFExc) {
		}
		
		mLoadView.onCreate(this, EngineStLBaseball.class, mapEngineStLBaseballClass, savedInstanceState,APP_XML_FILE, APP_XML_ROOT);
	}
	
	protected void onPause() {
		super.onPause();
		mLoadView.onPause(this);
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		mLoadView.onSaveInstanceState(this, outState);
	}

	protected void onResume() {
		super.onResume();
		if( LoadView.viewStackDepth() <= 1 && fClearCache){
			int CACHE_REMOVE = 5 * 1024 * 1024;
			TextCache textCache = new TextCache(this);
			textCache.clearCache(this, 0, 0, CACHE_REMOVE);
			LoadView.setAllowCaching(false);
		}
		mLoadView.onResume(this);
	}
	
	public void onRestart() {
		super.onRestart();
		mLoadView.onRestart(this);
	}
	
	public void onStart() {
		super.onStart();
		mLoadView.onStart(this);
	}
	
	public void onStop() {
		super.onStop();
		mLoadView.onStop(this);
	}
	
	public void onDestroy() {
		super.onDestroy();
		mLoadView.onDestroy(this);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	        super.onActivityResult(requestCode, resultCode, data);
	        mLoadView.onActivityResult( this, requestCode, resultCode, data );
	}

	// ---[END] Activity Callbacks---
	
	// ---Start Menu Renderers---
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return LoadView.createMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	return LoadView.onOptionsItemSelected(this, item);
    }
    // ---[END] Menu Renderers---

    public Dialog onCreateDialog(int id) 
    {
    	return LoadView.onCreateDialog(this, id);
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mLoadView.onConfigurationChanged(this, newConfig);
	}
}
// ---[END] Class Definition---
