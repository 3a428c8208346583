package com.dalrilio.viz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.widgets.RFTextWidget;
import com.dalrilio.viz.widgets.RFWidget;
import com.sydanix.stlbaseball.EngineStLBaseball;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Starts the app as a device does, and feeds it a test's own RFML through LoadView.parseRFMLFromString. */
public final class Engine {
	private Engine() {}

	/** Starts EngineStLBaseball (which loads RFAppConfig.xml), then builds the given RFML in it. */
	public static EngineStLBaseball start(String rfml) throws Exception {
		// setup() runs create, start and resume, so RFAppConfig.xml is loaded before the test's
		// RFML is parsed into the current view.
		EngineStLBaseball activity = Robolectric.buildActivity(EngineStLBaseball.class).setup().get();
		activity.mLoadView.parseRFMLFromString(activity, rfml, LoadView.getCurrentView());
		// Runs what building the document posted to the main looper, so the widgets exist when
		// start returns.
		idle();
		return activity;
	}

	/** Starts EngineStLBaseball with the given intent, as the engine starts its own next activity. */
	public static EngineStLBaseball start(Intent intent) {
		EngineStLBaseball activity = Robolectric.buildActivity(EngineStLBaseball.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Wraps widgets in one view of a document. */
	public static String view(String widgets) {
		return "<rfapp><view><widgets>" + widgets + "</widgets></view></rfapp>";
	}

	/** Reads src/test/resources/rfml/NAME. */
	public static String rfml(String name) throws Exception {
		try (InputStream in = Engine.class.getResourceAsStream("/rfml/" + name)) {
			// A missing resource gives a null stream, and readAllBytes then throws a
			// NullPointerException.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static final Map<String, HttpServer> servers = new HashMap<>();

	/** Serves each path's body (text/xml) from a server on 127.0.0.1; returns the server's base URL. */
	public static String serve(String... pathsAndBodies) throws Exception {
		// Port 0 lets the system pick a free port, so servers from several serve calls never
		// collide. A backlog of 0 takes the default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The arguments alternate path, body. An odd count throws ArrayIndexOutOfBoundsException
		// on the last path.
		for (int i = 0; i < pathsAndBodies.length; i += 2) {
			// Encoded once, so the length passed to sendResponseHeaders matches the bytes written.
			byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
			server.createContext(pathsAndBodies[i], exchange -> {
				exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Keyed by base URL for stopServing. Each call gets its own port, so keys never clash.
		servers.put(url, server);
		return url;
	}

	/** Stops the server that serve() started at that base URL. */
	public static void stopServing(String url) {
		// A URL that was never served, or is already stopped, throws a NullPointerException.
		servers.remove(url).stop(0);
	}

	/** Points WebService's remote log at a server on 127.0.0.1 that adds each request's URI=body to posts; close() undoes it. */
	public static AutoCloseable logServer(List<Map.Entry<String, String>> posts) throws Exception {
		// Kept so the closer can restore both fields after they are overwritten below.
		String https = WebService.HTTPS, authority = WebService.DALRILIO_LOG_AUTHORITY;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The handler runs on the server's thread, so callers pass a list that is safe to add
			// to from there.
			posts.add(Map.entry(exchange.getRequestURI().toString(),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			// -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		// Plain http, since the local server has no TLS.
		WebService.HTTPS = "http";
		WebService.DALRILIO_LOG_AUTHORITY = "127.0.0.1:" + server.getAddress().getPort();
		return () -> {
			WebService.HTTPS = https;
			WebService.DALRILIO_LOG_AUTHORITY = authority;
			server.stop(0);
		};
	}

	/** A property element of RFML. */
	public static String prop(String name, String value) {
		return "<property name=\"" + name + "\">" + value + "</property>";
	}

	/** A set action that stores value in session variable name when the trigger fires. */
	public static String set(String on, String name, String value) {
		return "<set on=\"" + on + "\"><values>" + prop(name, value) + "</values></set>";
	}

	/** The session value of that name. */
	public static String session(String name) {
		return RFSessionShortcode.getSessionValue(name);
	}

	public static RFWidget widget(EngineStLBaseball activity, String id) {
		return activity.mLoadView.getSandbox().findWidgetById(id);
	}

	/** The text of the Text widget, or null if there is no such widget. */
	public static String text(EngineStLBaseball activity, String id) {
		RFTextWidget widget = (RFTextWidget) widget(activity, id);
		return widget == null ? null : widget.getText();
	}

	/** A finger down and up on the view, as a tap on the screen delivers it. */
	public static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Both events share the same down time, and the up comes 50 ms later at the same point (5,
		// 5), so the view sees a tap, not a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
	}

	/** Taps the widget's view. */
	public static void tap(EngineStLBaseball activity, String id) {
		tap(widget(activity, id).getView());
	}

	/** Waits (at most ~5 s) for background work to post to the main looper until done holds. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// 50 rounds of 100 ms, about 5 s. It returns without failing when done never holds, so
		// callers assert afterwards.
		for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
	}

	/** Waits (at most ~5 s) for the activity's document to hold the widget, and returns it. */
	public static RFWidget waitFor(EngineStLBaseball activity, String id) throws InterruptedException {
		await(() -> widget(activity, id) != null);
		RFWidget widget = widget(activity, id);
		assertTrue("no widget " + id, widget != null);
		return widget;
	}

	/** Runs what is due on the main looper, after waiting a little for background work to post to it. */
	public static void idle() {
		// Runs only tasks already due on the main looper; it does not wait for background threads.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
