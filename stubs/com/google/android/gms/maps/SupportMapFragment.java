// Stand-in for Google Play services' SupportMapFragment (the old API with getMap()): a support-v4 Fragment that
// owns one GoogleMap stand-in. No map tiles are loaded and no map view is shown.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {

	private final GoogleMap mMap = new GoogleMap();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
