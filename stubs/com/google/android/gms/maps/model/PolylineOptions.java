// Stand-in for Google Play services' PolylineOptions: the points, width, colour and geodesic flag of a polyline.
// The GoogleMap stand-in draws no polyline, so they are not kept.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		return this;
	}

	public PolylineOptions add(LatLng point) {
		return this;
	}
}
