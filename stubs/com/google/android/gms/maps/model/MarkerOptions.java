// Stand-in for Google Play services' MarkerOptions: collects a marker's position. Title, snippet and icon are
// only shown in an info window or on the map, which the stand-in has not, so they are not kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

	LatLng position;

	/**
	 * Null is accepted here, unlike Play services, which throws IllegalArgumentException for a
	 * null position.
	 */
	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		return this;
	}
}
