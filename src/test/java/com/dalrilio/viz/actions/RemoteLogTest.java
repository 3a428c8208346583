/*
 * Checks where log actions marked save-remotely end up. With a Flurry key set, the event reaches
 * the Flurry agent and the Google Analytics tracker, whose recorded calls are read back by
 * reflection. Building a view reports a conversion to AdWords from the app's conversion properties
 * alone. With no key, events are queued and posted together as one LogActions XML body to a local
 * log server when the app goes to the background. Log actions are fired by event name on the Text
 * t rather than by touch.
 */
package com.dalrilio.viz.actions;

import static com.dalrilio.viz.Engine.await;
import static com.dalrilio.viz.Engine.prop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrilio.viz.Engine;
import com.dalrilio.viz.LoadView;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.sydanix.stlbaseball.EngineStLBaseball;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {

	/**
	 * buy carries category, label and value; leave carries none and is the event that sends the
	 * queue in the no-key test.
	 */
	private static final String LOG = "<Text id=\"t\"><property name=\"id\">t</property><actions>"
			+ "<log on=\"buy\"><property name=\"event-name\">ticket.bought</property>"
			+ "<property name=\"save-remotely\">YES</property><values><property name=\"category\">tickets</property>"
			+ "<property name=\"label\">season</property><property name=\"value\">3</property></values></log>"
			+ "<log on=\"leave\"><property name=\"event-name\">app.background</property>"
			+ "<property name=\"save-remotely\">YES</property></log>"
			+ "</actions></Text>";

	/**
	 * Set only by the test that starts a log server, and closed in restore.
	 */
	private AutoCloseable mServer;

	@After
	public void restore() throws Exception {
		// The API keys are static fields of LoadView, so they are cleared to keep one test's keys
		// from reaching the next.
		LoadView.mFlurryAPIKey = null;
		LoadView.mGAAPIKey = null;
		if (mServer != null)
			mServer.close();
	}

	private static String app(String properties, String widgets) {
		return "<rfapp>" + properties + "<view><widgets>" + widgets + "</widgets></view></rfapp>";
	}

	// The stand-ins keep what they were given in package-visible fields
	@SuppressWarnings("unchecked")
	private static <T> T kept(Class<?> cls, Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared on cls itself; owner is null for static
		// fields such as the event and conversion lists.
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	private static <T> T last(List<T> list) {
		// Throws on an empty list, so the test fails at this point when nothing was recorded.
		return list.get(list.size() - 1);
	}

	@Test
	public void withAFlurryKeyTheEventGoesToFlurryAndGoogleAnalytics() throws Exception {
		EngineStLBaseball activity = Engine.start(app(prop("flurry-api-key", "FLURRYKEY")
				+ prop("google-analytics-id", "UA-1234-5"), LOG));
		Engine.widget(activity, "t").executeMatchingActions("buy");
		Engine.idle();

		// Events are kept in a static list on FlurryAgent, hence the null owner.
		Object event = last(kept(FlurryAgent.class, null, "events"));
		Class<?> eventClass = event.getClass();
		assertEquals("ticket.bought", kept(eventClass, event, "name"));
		Map<String, String> params = kept(eventClass, event, "params");
		assertEquals("tickets", params.get("category"));
		// The value 3 arrives as the string "3" in the params map.
		assertEquals("3", params.get("value"));

		Object tracker = GoogleAnalytics.getInstance(activity).getTracker("UA-1234-5");
		List<Map<String, String>> hits = kept(tracker.getClass(), tracker, "hits");
		// The first hit is the screen hit for Home Screen, recorded when the view was built and
		// before the event hit.
		assertEquals("Home Screen", hits.get(0).get("&cd"));
		Map<String, String> hit = last(hits);
		assertEquals("event", hit.get("&t"));
		assertEquals("tickets", hit.get("&ec"));
		assertEquals("ticket.bought", hit.get("&ea"));
		assertEquals("season", hit.get("&el"));
		assertEquals("3", hit.get("&ev"));
	}

	@Test
	public void aViewBuildReportsTheAdWordsConversion() throws Exception {
		Engine.start(app(prop("conversion-id", "987654321") + prop("conversion-label", "tickets")
				+ prop("conversion-value", "12"), "<Text id=\"t\"/>"));
		// No action is fired here; building the view from the three conversion properties is
		// enough to report the conversion.
		Object conversion = last(kept(AdWordsConversionReporter.class, null, "conversions"));
		Class<?> conversionClass = conversion.getClass();
		assertEquals("987654321", kept(conversionClass, conversion, "conversionId"));
		assertEquals("tickets", kept(conversionClass, conversion, "label"));
		assertEquals("12", kept(conversionClass, conversion, "value"));
	}

	@Test
	public void withoutAKeyTheQueueIsPostedAsXmlWhenTheAppGoesToTheBackground() throws Exception {
		// A thread-safe list, because await polls it while the log server adds posts to it.
		List<Map.Entry<String, String>> posts = new CopyOnWriteArrayList<>();
		mServer = Engine.logServer(posts);

		EngineStLBaseball activity = Engine.start(app("", LOG));
		Engine.widget(activity, "t").executeMatchingActions("buy");
		Engine.idle();
		// Firing leave is what sends everything queued so far.
		Engine.widget(activity, "t").executeMatchingActions("leave");
		Engine.idle();
		await(() -> !posts.isEmpty());
		assertFalse(posts.isEmpty());
		// The application code goes in the query string as well as in the body.
		assertEquals("/v2/Application/LogActions.api?applicationcode=4648-1651E", posts.get(0).getKey());
		String posted = posts.get(0).getValue();
		assertTrue(posted, posted.startsWith("<LogActions>"));
		assertTrue(posted, posted.contains("<applicationcode>4648-1651E</applicationcode>"));
		// one post: the queued event, then the one that flushed the queue
		int queued = posted.indexOf("<event>ticket.bought</event>");
		// Both events must be in the same body, with the queued buy event ahead of the background
		// event.
		assertTrue(posted, queued > 0 && queued < posted.indexOf("<event>app.background</event>"));
	}
}
