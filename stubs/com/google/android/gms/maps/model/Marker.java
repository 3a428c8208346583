// Stand-in for Google Play services' Marker: a marker the GoogleMap stand-in added, with the values its
// MarkerOptions had then (later changes to the options do not reach it, as in the real SDK). Identity equality.
package com.google.android.gms.maps.model;

public final class Marker {

	final LatLng position;
	final String title;
	final String snippet;
	final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}
}
