/*
 * Receives location fixes from LocationService and passes each one on to
 * RFAppShortcode.setLocation, logging instead of propagating any error that call raises.
 */
package com.dalrilio.viz.listeners;

import android.location.Location;

import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.services.LocationService;
import com.dalrilio.viz.shortcode.RFAppShortcode;
import com.dalrilio.viz.util.Utility;

public class AppUserLatLonLocationListener implements LocationService.CurrentLocationListener
{
	protected final String TAG = "AppUserLatLonLocationListener";
	
	@Override
	public void onLocationReceived(Location loc) {
		try{
			
			RFAppShortcode.setLocation(loc);
			
			
		}catch(RFShortcodeException rfsex){
			Utility.LogException(TAG, rfsex);
		}
		
	}

}
