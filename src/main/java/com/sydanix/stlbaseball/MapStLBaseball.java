/*
 * Runs a map-capable screen as a support-library FragmentActivity that hands each lifecycle, menu,
 * dialog and configuration callback to a LoadView. onCreate first does static setup on LoadView,
 * then builds this activity's own LoadView and passes it the config file name, its root, and both
 * activity classes. Every later callback uses that instance, so each relies on onCreate having run
 * first. The static first flag is shared by all instances in the process and gates the app-code
 * and optional cache-clearing setup.
 */
package com.sydanix.stlbaseball;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.cache.TextCache;
import com.dalrilio.viz.interfaces.RFActivityInterface;

public class MapStLBaseball extends FragmentActivity implements RFActivityInterface {

	// ---Global Constants---
	public final String APP_XML_FILE = "RFAppConfig.xml";
	// ---Global Variables---
	public LoadView mLoadView; 
	String APP_XML_ROOT = "", APP_CODE =  "4648-1651E";
	public boolean fClearCache = false; //Change this to true to force clear the cache for debugging purposes
	public final String TAG = "MapStLBaseball";
	/**
	 * Static, so it outlives recreated instances; it turns false only after a cache clear has run.
	 */
	static boolean first = true;
	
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
		
		// With fClearCache false, first stays true, so the app code is set again on every
		// creation.
		if (first){
			if (fClearCache){
				// clear Cache
				int CACHE_REMOVE = 5 * 1024 * 1024;
				TextCache textCache = new TextCache(this);
				textCache.clearCache(this, 0, 0, CACHE_REMOVE);
				first = false;
				LoadView.setAllowCaching(false);
			}
			// Runs before the LoadView is built, so the code is already set when
			// mLoadView.onCreate reads the configuration.
			LoadView.setAppCode(APP_CODE);
		}
		// ---Start activity bootstrap---		
		mLoadView = new LoadView();		
		// Unlike EngineStLBaseball, this passes the map class unconditionally.
		mLoadView.onCreate(this, EngineStLBaseball.class, MapStLBaseball.class, savedInstanceState,APP_XML_FILE, APP_XML_ROOT);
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
		mLoadView.onResume(this);
	}
	
	public void onRestart() {
		super.onRestart();
		mLoadView.onRestart(this);
	}
	
	public void onStop() {
		super.onStop();
		mLoadView.onStop(this);
	}
	
	// ---[END] Activity Callbacks---
	
	// ---Start Menu Renderers---
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return LoadView.createMenu(menu);
	}
	
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	return LoadView.onOptionsItemSelected(this, item);
    }
    
    public Dialog onCreateDialog(int id) 
    {
    	return LoadView.onCreateDialog(this, id);
    }
	// ---[END] Menu Renderers---
	
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mLoadView.onConfigurationChanged(this, newConfig);
	}
}
// ---[END] Class Definition---
