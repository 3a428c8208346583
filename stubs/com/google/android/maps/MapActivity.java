package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in for the device's Google Maps add-on (/system/framework/com.google.android.maps.jar). EngineStLBaseball
 * offers MapStLBaseball as its map activity only when this class loads, so on the classpath it makes the app
 * run as on a device that has the add-on; the check itself is unchanged.
 */
public abstract class MapActivity extends Activity {
}
