// Stand-in for Google Play services' LatLng: a latitude/longitude pair, normalised as the real one does (latitude
// clamped to [-90, 90], longitude wrapped into [-180, 180)).
package com.google.android.gms.maps.model;

/**
 * Without equals or hashCode, two LatLng objects with the same coordinates are not equal here,
 * unlike Play services' LatLng, which compares by value.
 */
public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		if (-180.0 <= longitude && longitude < 180.0) {
			this.longitude = longitude;
		} else {
			this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		}
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
	}
}
