package com.dalrilio.viz.services;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's location source: takes fixes from the GPS and network providers of the
 * LocationManager and hands each one to the CurrentLocationListeners.
 * It runs on the UI thread (see Config.enableLocationService).
 */
public class LocationService implements LocationListener {
	protected static final String TAG = "LocationService";

	protected static final long MIN_TIME_BETWEEN_UPDATES = 60000; // in milliseconds
	protected static final float MIN_DISTANCE_FOR_UPDATE = 10; // in meters
	protected static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	public interface CurrentLocationListener {
		public void onLocationReceived(Location loc);
	}

	protected Activity mActivity;
	protected LocationManager mLocationManager;
	protected Location mCurrentLocation = null;
	protected List<CurrentLocationListener> mListeners = new ArrayList<CurrentLocationListener>();

	public LocationService(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Gets the location manager and the newest last known fix.
	 */
	public void start() {
		mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : PROVIDERS) {
			if (mLocationManager.isProviderEnabled(provider)) {
				Location location = mLocationManager.getLastKnownLocation(provider);
				if (location != null && (mCurrentLocation == null || location.getTime() > mCurrentLocation.getTime())) {
					mCurrentLocation = location;
				}
			}
		}
	}

	/**
	 * Asks the enabled providers for location updates.
	 */
	public void resume() {
		for (String provider : PROVIDERS) {
			if (mLocationManager.isProviderEnabled(provider)) {
				mLocationManager.requestLocationUpdates(provider, MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_FOR_UPDATE, this);
			}
		}
	}

	/**
	 * Stops the location updates until the next resume.
	 */
	public void pause() {
		mLocationManager.removeUpdates(this);
	}

	/**
	 * Adds a listener; it gets the current fix at once if there is one.
	 */
	public void addCurrentLocationListener(CurrentLocationListener listener) {
		mListeners.add(listener);
		if (mCurrentLocation != null) {
			listener.onLocationReceived(mCurrentLocation);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d(TAG, "location from " + location.getProvider() + ": " + location.getLatitude() + ", " + location.getLongitude());
		mCurrentLocation = location;
		for (CurrentLocationListener listener : new ArrayList<CurrentLocationListener>(mListeners)) {
			listener.onLocationReceived(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
