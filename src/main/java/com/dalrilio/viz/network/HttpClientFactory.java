package com.dalrilio.viz.network;

/**
 * Factory of the shared Apache HttpClient. Requests now go through HttpURLConnection, and the
 * one Apache request left (WebServiceHelper's PATCH) makes its own client, so no shared client
 * is ever handed out and there are no pooled connections to release.
 */
public class HttpClientFactory {

	/** Releases the shared client's connections; called once at the end of the session. */
	public static void shutdown() {
	}
}
