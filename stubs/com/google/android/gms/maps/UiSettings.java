// Stand-in for Google Play services' UiSettings: keeps the settings of its GoogleMap stand-in (defaults as in the
// real SDK); nothing is shown.
package com.google.android.gms.maps;

public final class UiSettings {

	boolean zoomControlsEnabled = true;
	boolean myLocationButtonEnabled = true;
	boolean zoomGesturesEnabled = true;
	boolean scrollGesturesEnabled = true;
	boolean tiltGesturesEnabled = true;
	boolean rotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	// Sets the scroll, zoom, tilt and rotate gestures at once
	public void setAllGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
		zoomGesturesEnabled = enabled;
		tiltGesturesEnabled = enabled;
		rotateGesturesEnabled = enabled;
	}
}
