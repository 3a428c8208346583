/*
 * Groups two public lists of Google Maps marker and polyline options, both null until assigned.
 */
package com.dalrilio.viz.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.List;

public class KML {

    public List<MarkerOptions> markerOptions;
    public List<PolylineOptions> polylineOptions;

}
