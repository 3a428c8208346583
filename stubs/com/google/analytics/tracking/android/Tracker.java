// Stand-in for Google Analytics v3's Tracker: nothing is sent; each hit, with the tracking id ("&tid") added as
// the real one adds it, is kept in a package-visible list.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	final String trackingId;
	final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&tid", trackingId);
		hit.putAll(params);
		hits.add(hit);
	}
}
