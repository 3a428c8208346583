// Stand-in for Google Play services' Polyline: a polyline the GoogleMap stand-in added, with the values its
// PolylineOptions had then. Nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	final List<LatLng> points;
	final float width;
	final int color;
	final boolean geodesic;

	public Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		width = options.width;
		color = options.color;
		geodesic = options.geodesic;
	}
}
