// Stand-in for Google Analytics v3's Tracker: nothing is sent; each hit is kept in a package-visible list.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {

	final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker() {
	}

	public void send(Map<String, String> params) {
		hits.add(params);
	}
}
