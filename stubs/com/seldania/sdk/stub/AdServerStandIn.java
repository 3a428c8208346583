/*
 * Stand-in for the Seldania (Blu Trumpet / OpenX) ad server, which is not part of this project: a local HTTP
 * server on 127.0.0.1 that serves the files in a directory (by default stubs/com/seldania/sdk/stub/adserver):
 *   /<appId>.params.xml        -> params.xml, with "{server}" replaced by this server's base URL
 *   /appwall/<platform>        -> appwall.html
 *   /appwall/<platform>/banner -> banner.html
 *   /w/1.0/arx, /w/1.0/rai     -> 200 with an empty body (launch beacon and conversions)
 * Anything else is 404. Every request line is kept in order. Point the SDK at it with
 * Debug.DEBUGGING_OFF.setDebugUrls(standIn.paramsUrl(appId), null, null, null, null); no real ad service is reached.
 */
package com.seldania.sdk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class AdServerStandIn {

	public static final File DEFAULT_DIR = new File("stubs/com/seldania/sdk/stub/adserver");

	private final File dir;
	private final HttpServer server;
	private final List<String> requests = new ArrayList<String>();

	public AdServerStandIn(File dir) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	private String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String paramsUrl(String appId) {
		return baseUrl() + "/" + appId + ".params.xml";
	}

	/** The requests received so far, each as "METHOD /path?query". */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		synchronized (this) {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		}

		byte[] body = null;
		String type = "text/html; charset=utf-8";
		if (path.endsWith(".params.xml")) {
			String xml = new String(read("params.xml"), StandardCharsets.UTF_8);
			body = xml.replace("{server}", baseUrl()).getBytes(StandardCharsets.UTF_8);
			type = "text/xml; charset=utf-8";
		}
		else if (path.startsWith("/appwall/") && path.endsWith("/banner")) {
			body = read("banner.html");
		}
		else if (path.startsWith("/appwall/")) {
			body = read("appwall.html");
		}
		else if (path.equals("/w/1.0/arx") || path.equals("/w/1.0/rai")) {
			body = new byte[0];
		}

		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		}
		else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private byte[] read(String name) throws IOException {
		return Files.readAllBytes(new File(dir, name).toPath());
	}
}
