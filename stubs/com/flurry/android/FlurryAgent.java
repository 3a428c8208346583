// Stand-in for Flurry Analytics' FlurryAgent: nothing is sent; logged events are kept in a package-visible list.
package com.flurry.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

	static final class Event {
		final String name;
		final Map<String, String> params;	// null for an event logged without parameters

		Event(String name, Map<String, String> params) {
			this.name = name;
			this.params = params;
		}
	}

	static final List<Event> events = new ArrayList<Event>();

	private FlurryAgent() {
	}

	public static void logEvent(String eventName) {
		events.add(new Event(eventName, null));
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		events.add(new Event(eventName, new HashMap<String, String>(parameters)));
	}
}
