/*
 * Tests the static SeldaNia entry points. Before each test, the private static isInitialized flag
 * is reset by reflection and an AdServerStandIn is started. Debug.DEBUGGING_OFF is then pointed at
 * the server's params URL with params caching off, and a bare Activity is built. Tests that
 * initialize call initWithAppId and then run the main looper through idleUntil until the banner
 * has loaded a URL. Expected URLs are built with a UrlBuilder from a params file fetched straight
 * from the same server, so they must equal what the SDK's WebViews loaded.
 */
package com.seldania.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.params.ParamsFileParser;
import com.seldania.sdk.stub.AdServerStandIn;
import com.seldania.sdk.util.Debug;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SeldaNiaTest {

	private static final String APP_ID = "stand-in-app";

	private AdServerStandIn adServer;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// SeldaNia keeps its state in statics, which outlive a test: start each test uninitialized
		Field initialized = SeldaNia.class.getDeclaredField("isInitialized");
		initialized.setAccessible(true);
		// The field is static, so setBoolean takes a null receiver.
		initialized.setBoolean(null, false);

		adServer = new AdServerStandIn(AdServerStandIn.DEFAULT_DIR);
		// Only the params URL is set; the other four debug URLs are passed as null.
		Debug.DEBUGGING_OFF.setDebugUrls(adServer.paramsUrl(APP_ID), null, null, null, null);
		Debug.DEBUGGING_OFF.paramsCacheEnabled = false;
		Debug.DEBUGGING_OFF.logLevel = Log.INFO;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		// Stops the server after every test, so each test starts a fresh one.
		adServer.stop();
	}

	@Test
	public void refusesBadArgumentsAndUseBeforeInit() {
		// Before initWithAppId both getters throw IllegalStateException. A null activity or a null
		// app id throws IllegalArgumentException and leaves the SDK uninitialized.
		assertThrows(IllegalStateException.class, () -> SeldaNia.getAppWall(true));
		assertThrows(IllegalStateException.class, () -> SeldaNia.getBanner());
		assertThrows(IllegalArgumentException.class, () -> SeldaNia.initWithAppId(APP_ID, null));
		assertThrows(IllegalArgumentException.class, () -> SeldaNia.initWithAppId(null, activity));
		assertFalse(SeldaNia.isInitialized());
	}

	@Test
	public void initWithAppIdFetchesParamsAndHandsThemToBothDelegates() throws Exception {
		SeldaNia.initWithAppId(APP_ID, activity);
		initialize();

		// The params file is requested exactly once.
		assertEquals(1, adServer.requests().stream().filter(r -> r.endsWith(".params.xml")).count());
		assertTrue(adServer.requests().stream().anyMatch(r -> r.startsWith("GET /w/1.0/arx?")));
		// getAppWall() with no argument loads the same URL as getAppWall(true).
		assertEquals(urlBuilder().getAppWallUrl(params(), true), lastUrl(SeldaNia.getAppWall()));
		assertEquals(urlBuilder().getBannerUrl(params()), lastUrl(SeldaNia.getBanner()));

		// A second call only logs a message; the message is checked in ShadowLog under the
		// SeldaNia tag.
		SeldaNia.initWithAppId(APP_ID, activity);
		assertTrue(ShadowLog.getLogsForTag("SeldaNia").stream()
				.anyMatch(l -> l.msg.equals("initWithAppId() called more than once")));
	}

	@Test
	public void theParamsFileComesOverHttpsAndNeedsNoConversionIds() throws Exception {
		assertTrue(new UrlBuilder(new EnvironmentInfo(activity.getApplication(), activity, APP_ID, Debug.DEBUGGING_OFF))
				.getParamsUrl().startsWith("https://"));
		// A params file holding only base-server-url parses to an empty conversionIds collection,
		// not null.
		ParamsFile params = new ParamsFileParser().parse(new ByteArrayInputStream(
				"<params><base-server-url>http://127.0.0.1</base-server-url></params>".getBytes(StandardCharsets.UTF_8)));
		assertTrue(params.conversionIds.isEmpty());
	}

	@Test
	public void getAppWallShowsTheAppWallUrlWithOrWithoutHeader() throws Exception {
		SeldaNia.initWithAppId(APP_ID, activity);
		initialize();

		WebView appWall = (WebView) SeldaNia.getAppWall(false);
		assertEquals(urlBuilder().getAppWallUrl(params(), false), lastUrl(appWall));
		// Without a header, the app wall URL ends in header=0.
		assertTrue(lastUrl(appWall).endsWith("header=0"));

		FrameLayout parent = new FrameLayout(activity);
		parent.addView(appWall);
		// The same WebView is returned, taken out of its earlier parent and reloaded with the
		// header URL.
		assertSame(appWall, SeldaNia.getAppWall(true));
		assertNull(appWall.getParent());
		assertEquals(urlBuilder().getAppWallUrl(params(), true), lastUrl(appWall));

		// a tapped ad whose address answers at once opens that address
		String ad = urlBuilder().getBannerUrl(params());
		// Simulates a tap on a link by calling the app wall's WebViewClient directly with the
		// banner URL.
		shadowOf(appWall).getWebViewClient().shouldOverrideUrlLoading(appWall, ad);
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(ad, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** Runs the main looper until InitializeTask has delivered the params file and sent its last conversion. */
	private void initialize() throws InterruptedException {
		// Waits for both the banner's loaded URL and the conversion request, since each arrives
		// separately.
		idleUntil(() -> lastUrl(SeldaNia.getBanner()) != null
				&& adServer.requests().stream().anyMatch(r -> r.startsWith("GET /w/1.0/rai?cvid=2002&")));
	}

	private UrlBuilder urlBuilder() {
		// Built from an EnvironmentInfo made with the same application, activity, app id and debug
		// settings the SDK uses, so its URLs match those of SeldaNia.
		return Debug.DEBUGGING_OFF.getDebugUrlBuilder(
				new EnvironmentInfo(activity.getApplication(), activity, APP_ID, Debug.DEBUGGING_OFF));
	}

	private ParamsFile params() throws Exception {
		// Fetches and parses the same params file the SDK receives, giving the test its own copy
		// for building expected URLs.
		try (InputStream in = new URL(adServer.paramsUrl(APP_ID)).openStream()) {
			return new ParamsFileParser().parse(in);
		}
	}

	private static String lastUrl(Object webView) {
		return shadowOf((WebView) webView).getLastLoadedUrl();
	}

	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and runs the main looper each round, failing with "timed out" after 15
		// seconds.
		long deadline = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
