// Stand-in for Google Play services' Marker: a marker the GoogleMap stand-in added, at the position its
// MarkerOptions had then (later changes to the options do not reach it, as in the real SDK; its icon is set on the
// marker, and not kept, as the stand-in draws nothing). Identity equality.
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;

	public Marker(MarkerOptions options) {
		position = options.position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
	}
}
