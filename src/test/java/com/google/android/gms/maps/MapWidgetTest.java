/*
 * Tests that an app document with a Map widget moves the engine from its start activity into
 * MapStLBaseball, and that the map there shows the rows and lines the document names. The KML and
 * the document are served through Engine.serve, and the engine is started with the document's
 * address. The test then waits for the second activity's intent, builds that activity from it, and
 * polls until the widget has its markers. Finally it checks the markers, the camera, the polylines
 * and the session value that a marker's touch sets.
 */
package com.google.android.gms.maps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalrilio.viz.Engine;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.widgets.RFMapWidget;
import com.sydanix.stlbaseball.EngineStLBaseball;
import com.sydanix.stlbaseball.MapStLBaseball;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Map widget (in this package to read what the GoogleMap stand-in was given). */
@RunWith(RobolectricTestRunner.class)
public class MapWidgetTest {

	/**
	 * Two LineString placemarks and one Point placemark, with coordinates in KML's
	 * longitude,latitude,altitude order. The first LineString's coordinates start and end with a
	 * newline, and the lines are split by newlines.
	 */
	static final String KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
			+ "<Placemark><name>to first</name><LineString><coordinates>\n-90.19,38.62,0\n-90.20,38.60,0\n</coordinates></LineString></Placemark>"
			+ "<Placemark><name>to third</name><LineString><coordinates>-90.20,38.60,0\n-90.29,38.58,0\n-90.30,38.57,0</coordinates></LineString></Placemark>"
			+ "<Placemark><name>gate</name><Point><coordinates>-90.19,38.62,0</coordinates></Point></Placemark>"
			+ "</Document></kml>";

	/**
	 * The Map widget takes one item per /places/p row, which gives two here, read in document
	 * order. On touch, its action copies the touched row's name into the session property
	 * "marker".
	 */
	static String map(String kmlUrl) {
		return "<rfapp><view>"
				+ "<datasources><XMLDataProvider id=\"places\"><property name=\"hide-activity-indicator\">YES</property>"
				+ "<property name=\"data\"><![CDATA[<places>"
				+ "<p><lat>38.62</lat><lon>-90.19</lon><name>Ballpark</name></p>"
				+ "<p><lat>38.58</lat><lon>-90.29</lon><name>Forest Park</name></p></places>]]></property></XMLDataProvider></datasources>"
				+ "<widgets><Map id=\"map\"><property name=\"row-data-id\">places</property><property name=\"row-data-path\">/places/p</property>"
				+ "<property name=\"item-latitude\">[data:row('lat')]</property><property name=\"item-longitude\">[data:row('lon')]</property>"
				+ "<property name=\"item-title\">[data:row('name')]</property>"
				+ "<property name=\"kml-location\">" + kmlUrl + "</property>"
				+ "<actions><set on=\"touch\"><values><property name=\"marker\">[data:row('name')]</property></values></set></actions>"
				+ "</Map></widgets></view>"
				// longer than the parser reads before it meets the map, as the documents of an app are
				+ "<!-- " + "x".repeat(20000) + " --></rfapp>";
	}

	@Test
	public void aMapSwitchesToTheMapActivityAndShowsTheRowsTheirTouchAndTheKmlLines() throws Exception {
		// Engine.serve returns a base address, and the served path is appended to it to form the
		// full URL.
		String kml = Engine.serve("/route.kml", KML);
		String url = Engine.serve("/map.xml", map(kml + "/route.kml")) + "/map.xml";
		// The engine reads the document address from the "rfml-file" extra.
		EngineStLBaseball engine = Engine.start(new Intent().putExtra("rfml-file", url));
		// The engine activity does not show the map itself; the check passes once it has started
		// another activity.
		Engine.await(() -> shadowOf(engine).peekNextStartedActivity() != null);
		Intent started = shadowOf(engine).getNextStartedActivity();
		assertEquals(MapStLBaseball.class.getName(), started.getComponent().getClassName());
		assertEquals(url, started.getStringExtra("rfml-file"));

		MapStLBaseball activity = Robolectric.buildActivity(MapStLBaseball.class, started).setup().get();
		RFMapWidget widget = null;
		// Polls for up to 50 rounds of 100 ms, about five seconds. The widget is looked up again
		// each round because it may not exist yet. The loop stops once both rows have become
		// markers.
		for (int i = 0; i < 50 && (widget == null || widget.getMap().markers.size() < 2); i++) {
			Thread.sleep(100);
			Engine.idle();
			widget = (RFMapWidget) activity.mLoadView.getSandbox().findWidgetById("map");
		}
		GoogleMap map = widget.getMap();
		assertEquals(2, map.markers.size());
		// Index 1 is the second row, Forest Park, at 38.58 / -90.29.
		assertEquals(38.58, map.markers.get(1).getPosition().latitude, 1e-9);
		assertEquals(-90.29, map.markers.get(1).getPosition().longitude, 1e-9);
		assertEquals(38.60, map.cameraTarget.latitude, 1e-9);
		// The KML has two LineStrings and one Point, and only two polylines are expected, so the
		// Point adds none.
		assertEquals(2, map.polylines.size());

		// Calls the map's info-window listener directly with Forest Park's marker, which stands
		// for the user's touch that fires the set action.
		map.onInfoWindowClickListener.onInfoWindowClick(map.markers.get(1));
		Engine.idle();
		assertEquals("Forest Park", RFSessionShortcode.getSessionValue("marker"));
	}
}
