package com.dalrilio.viz.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalrilio.viz.Engine;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.network.WebService;
import com.flurry.android.FlurryAgent;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.sun.net.httpserver.HttpServer;
import com.sydanix.stlbaseball.EngineStLBaseball;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {

	private static final String LOG = "<Text id=\"t\"><property name=\"id\">t</property><actions>"
			+ "<log on=\"buy\"><property name=\"event-name\">ticket.bought</property>"
			+ "<property name=\"save-remotely\">YES</property><values><property name=\"category\">tickets</property>"
			+ "<property name=\"label\">season</property><property name=\"value\">3</property></values></log>"
			+ "<log on=\"leave\"><property name=\"event-name\">app.background</property>"
			+ "<property name=\"save-remotely\">YES</property></log>"
			+ "</actions></Text>";

	private final String mHttps = WebService.HTTPS;
	private final String mLogAuthority = WebService.DALRILIO_LOG_AUTHORITY;
	private HttpServer mServer;

	@After
	public void restore() {
		LoadView.mFlurryAPIKey = null;
		LoadView.mGAAPIKey = null;
		WebService.HTTPS = mHttps;
		WebService.DALRILIO_LOG_AUTHORITY = mLogAuthority;
		if (mServer != null)
			mServer.stop(0);
	}

	private static String app(String properties, String widgets) {
		return "<rfapp>" + properties + "<view><widgets>" + widgets + "</widgets></view></rfapp>";
	}

	private static String property(String name, String value) {
		return "<property name=\"" + name + "\">" + value + "</property>";
	}

	// The stand-ins keep what they were given in package-visible fields
	@SuppressWarnings("unchecked")
	private static <T> T kept(Class<?> cls, Object owner, String name) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	private static <T> T last(List<T> list) {
		return list.get(list.size() - 1);
	}

	@Test
	public void withAFlurryKeyTheEventGoesToFlurryAndGoogleAnalytics() throws Exception {
		EngineStLBaseball activity = Engine.start(app(property("flurry-api-key", "FLURRYKEY")
				+ property("google-analytics-id", "UA-1234-5"), LOG));
		Engine.widget(activity, "t").executeMatchingActions("buy");
		Engine.idle();

		Object event = last(kept(FlurryAgent.class, null, "events"));
		Class<?> eventClass = event.getClass();
		assertEquals("ticket.bought", kept(eventClass, event, "name"));
		Map<String, String> params = kept(eventClass, event, "params");
		assertEquals("tickets", params.get("category"));
		assertEquals("3", params.get("value"));

		Object tracker = GoogleAnalytics.getInstance(activity).getTracker("UA-1234-5");
		List<Map<String, String>> hits = kept(tracker.getClass(), tracker, "hits");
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
		Engine.start(app(property("conversion-id", "987654321") + property("conversion-label", "tickets")
				+ property("conversion-value", "12"), "<Text id=\"t\"/>"));
		Object conversion = last(kept(AdWordsConversionReporter.class, null, "conversions"));
		Class<?> conversionClass = conversion.getClass();
		assertEquals("987654321", kept(conversionClass, conversion, "conversionId"));
		assertEquals("tickets", kept(conversionClass, conversion, "label"));
		assertEquals("12", kept(conversionClass, conversion, "value"));
	}

	@Test
	public void withoutAKeyTheQueueIsPostedAsXmlWhenTheAppGoesToTheBackground() throws Exception {
		final String[] posted = new String[2];
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			posted[1] = exchange.getRequestURI().toString();
			posted[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		mServer.start();
		WebService.HTTPS = "http";
		WebService.DALRILIO_LOG_AUTHORITY = "127.0.0.1:" + mServer.getAddress().getPort();

		EngineStLBaseball activity = Engine.start(app("", LOG));
		Engine.widget(activity, "t").executeMatchingActions("buy");
		Engine.idle();
		Engine.widget(activity, "t").executeMatchingActions("leave");
		Engine.idle();
		for (int i = 0; i < 50 && posted[0] == null; i++) {
			Thread.sleep(100);
			Engine.idle();
		}
		assertNotNull(posted[0]);
		assertEquals("/v2/Application/LogActions.api?applicationcode=4648-1651E", posted[1]);
		assertTrue(posted[0], posted[0].startsWith("<LogActions>"));
		assertTrue(posted[0], posted[0].contains("<applicationcode>4648-1651E</applicationcode>"));
		// one post: the queued event, then the one that flushed the queue
		int queued = posted[0].indexOf("<event>ticket.bought</event>");
		assertTrue(posted[0], queued > 0 && queued < posted[0].indexOf("<event>app.background</event>"));
	}
}
