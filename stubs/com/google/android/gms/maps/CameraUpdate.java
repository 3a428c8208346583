// Stand-in for Google Play services' CameraUpdate: a camera move (new target and/or new zoom) that the GoogleMap
// stand-in applies in moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;	// null: the target stays
	final Float zoom;	// null: the zoom stays

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
