/*
 * Runs an HTTP request up to a fixed number of attempts and returns the first response with a 2xx
 * status. A thrown exception is logged, a non-2xx response is dropped, and each failed attempt is
 * followed by a sleep. Once every attempt fails, RetriesExhaustedException is thrown. Subclasses
 * can replace the transport call or the success test through the two protected hooks.
 */
package com.seldania.sdk.util;

import android.util.Log;

import com.seldania.sdk.except.RetriesExhaustedException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpHelper {

    /**
     * With the defaults, a request that fails every time returns after 3 attempts and 30 seconds
     * of sleeping.
     */
    private static final int DFLT_NUM_ATTEMPTS = 3;
    private static final int DFLT_SECONDS_BETWEEN_RETRIES = 10;

    private int numAttempts;
    private int secondsBetweenRetries;

    public HttpHelper() {
       this(DFLT_NUM_ATTEMPTS, DFLT_SECONDS_BETWEEN_RETRIES);
    }

    public HttpHelper(int numAttempts, int secondsBetweenRetries) {
        // Zero or negative attempts would skip the loop and fail at once, so they are rejected
        // here.
        if (numAttempts <=0 ) {
            throw new IllegalArgumentException("numAttempts must be positive");
        }
        this.numAttempts = numAttempts;
        this.secondsBetweenRetries = secondsBetweenRetries;
    }

	public HttpResponse executeHttpRequest(HttpClient httpClient, HttpUriRequest request)
                throws RetriesExhaustedException {
        for (int attempt = 0; attempt < numAttempts; attempt++) {
            try {
                HttpResponse response = _executeHttpRequest(httpClient, request);
                if (isSuccessfulResponse(response)) {
                    return response;
                }
            } catch (Exception e) {
                BtLog.log(Log.ERROR, Log.getStackTraceString(e));
            }

            // The sleep also runs after the last attempt. An interrupt is swallowed, so the loop
            // keeps going.
            try { Thread.sleep(secondsBetweenRetries * 1000); } catch (InterruptedException e) { }
        }
        throw new RetriesExhaustedException();
    }

    protected HttpResponse _executeHttpRequest(HttpClient httpClient, HttpUriRequest request)
                throws Exception {
        return httpClient.execute(request);
    }

    protected boolean isSuccessfulResponse(HttpResponse response) {
        int sc = response.getStatusLine().getStatusCode();
        // Only 200 to 299 count as success, so any 3xx response that the client does not follow
        // itself leads to a retry.
        return (200 <= sc && sc < 300);
    }
}
