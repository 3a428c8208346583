package com.dalrilio.viz;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalrilio.viz.widgets.RFWidget;
import com.sydanix.stlbaseball.EngineStLBaseball;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.robolectric.Robolectric;

/** Starts the app as a device does, and feeds it a test's own RFML through LoadView.parseRFMLFromString. */
public final class Engine {
	private Engine() {}

	/** Starts EngineStLBaseball (which loads RFAppConfig.xml), then builds the given RFML in it. */
	public static EngineStLBaseball start(String rfml) throws Exception {
		EngineStLBaseball activity = Robolectric.buildActivity(EngineStLBaseball.class).setup().get();
		activity.mLoadView.parseRFMLFromString(activity, rfml, LoadView.getCurrentView());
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
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Serves each path's body (text/xml) from a server on 127.0.0.1; returns the server's base URL. */
	public static String serve(String... pathsAndBodies) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		for (int i = 0; i < pathsAndBodies.length; i += 2) {
			byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
			server.createContext(pathsAndBodies[i], exchange -> {
				exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
		}
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static RFWidget widget(EngineStLBaseball activity, String id) {
		return activity.mLoadView.getSandbox().findWidgetById(id);
	}

	/** Runs what is due on the main looper, after waiting a little for background work to post to it. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
