// Stand-in for Google Play services' Polyline: a polyline the GoogleMap stand-in added. Nothing is drawn, so its
// points and looks are not kept.
package com.google.android.gms.maps.model;

public final class Polyline {
}
