package com.seldania.sdk;

import android.util.Log;

import com.seldania.sdk.util.BtLog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * HTTP client for the requests to the OpenX ad server (params file, launch beacon, conversions). It sends the
 * SDK's User-Agent, keeps the server's cookies between requests, and logs each exchange when
 * debug.enableHttpLogging is set.
 */
public class OpenXHttpClient extends DefaultHttpClient {

	private final EnvironmentInfo envInfo;

	public OpenXHttpClient(EnvironmentInfo envInfo) {
		this.envInfo = envInfo;
		HttpProtocolParams.setUserAgent(getParams(), String.format("SeldaNia/%s (%s %s; %s; %s)",
				SeldaNia.VERSION, envInfo.platform, envInfo.osVersion, envInfo.deviceName, envInfo.appPackage));
	}

	/**
	 * Executes the request and reads the response body into memory, so the connection is free for the next request
	 * whether or not the caller reads the body.
	 */
	public HttpResponse executeOpenXRequest(HttpUriRequest request) throws IOException {
		if (envInfo.debug.enableHttpLogging) {
			BtLog.log(Log.INFO, "HTTP request: " + request.getRequestLine());
		}
		HttpResponse response = execute(request);
		if (response.getEntity() != null) {
			response.setEntity(new BufferedHttpEntity(response.getEntity()));
		}
		if (envInfo.debug.enableHttpLogging) {
			BtLog.log(Log.INFO, "HTTP response: " + response.getStatusLine() + " for " + request.getURI());
		}
		return response;
	}
}
