// Stand-in for Google Analytics v3's MapBuilder: builds hit parameter maps with the v3 field names.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder()
				.set("&t", "event")
				.set("&ec", category)
				.set("&ea", action)
				.set("&el", label)
				.set("&ev", value == null ? null : Long.toString(value));
	}

	public MapBuilder set(String paramName, String paramValue) {
		mMap.put(paramName, paramValue);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
