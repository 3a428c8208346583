// Stand-in for Google Play services' BitmapDescriptor: a marker icon. The stand-in draws no marker, so the
// bitmap is not kept.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
