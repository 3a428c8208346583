/*
 * When run, creates a LocationService for the given activity, stores it in the shared Config,
 * starts and resumes it, then registers the listener, reading the service back from Config at each
 * step.
 */
package com.dalrilio.viz.handlers;

import android.app.Activity;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.services.LocationService;

public class LocationServiceRunnable implements Runnable {

    protected Activity mActivity;
    protected LocationService.CurrentLocationListener mListener;


    public LocationServiceRunnable(Activity scriptEngineHost, LocationService.CurrentLocationListener listener)
    {
        mActivity = scriptEngineHost;
         mListener = listener;
    }

    @Override
    public void run()
    {
        // Each run builds a fresh service, and the later calls reach it only through
        // Config.getLocationService().
        Config.setLocationService( new LocationService(mActivity));
        Config.getLocationService().start();
        Config.getLocationService().resume();
        // the listener is added only after the location service is started
        Config.getLocationService().addCurrentLocationListener(mListener);
    }

}
