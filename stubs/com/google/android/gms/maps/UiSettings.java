// Stand-in for Google Play services' UiSettings: the settings of the GoogleMap stand-in's controls and gestures.
// The stand-in shows no map, so the settings have nothing to act on and are not kept.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}
}
