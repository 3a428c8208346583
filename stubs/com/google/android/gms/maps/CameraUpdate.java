// Stand-in for Google Play services' CameraUpdate: a camera move that the GoogleMap stand-in applies in
// moveCamera (only a new target is kept; a zoom has nothing to show).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;	// null: the target stays

	CameraUpdate(LatLng target) {
		this.target = target;
	}
}
