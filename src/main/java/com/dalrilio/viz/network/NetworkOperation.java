/*
 * Wraps one HTTP request as a Runnable: the constructors normalize the URL and build a
 * WebServiceHelper that holds the method, body, headers and attachments, and the setup methods
 * forward to that helper before the operation runs. When run, the request executes on the calling
 * thread. Its result is posted to each non-null registered Handler as a Message whose what code
 * tells the outcome: 10 for a patch response, 0 for a connection or string array, and 1 for an
 * exception. A synchronized cancel flag is checked before and after the request, and
 * WebService.completeRequest is called only when the request finishes uncancelled.
 */
package com.dalrilio.viz.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.util.Utility;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class NetworkOperation implements Runnable {
	
	private static final String TAG = NetworkOperation.class.getSimpleName();	
	private final int MAX_RETRIES = 3;

	private String mURL;
	private final WebServiceHelper mWSHelper;
	private List<Handler> mHandlerList;
	private boolean mCancel;
	private int mNumRetriesLeft;
	/**
	 * Chooses whether the helper's result is cast to String[] or to HttpURLConnection, so it must
	 * be set before run.
	 */
	public boolean doReadString = false;
	/**
	 * Timeout in milliseconds, passed only to the non-patch request.
	 */
	public int timeOutInterval = 15000;

	public NetworkOperation(Uri uri, Handler handler) {

		mURL = (uri.getScheme() == null ? "" : (uri.getScheme() + "://"))
				+ (uri.getAuthority() == null ? "" : uri.getAuthority())
				+ uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery());			
		mURL = mURL.trim();
		mHandlerList = new ArrayList<Handler>();
		mHandlerList.add(handler);
		mWSHelper = new WebServiceHelper(mURL);
		mCancel = false;

	}

	public NetworkOperation(Uri uri, String authUsername, String authPassword,
			Handler handler) {
		mURL = (uri.getScheme() == null ? "" : uri.getScheme() + "://")
				+ (uri.getAuthority() == null ? "" : uri.getAuthority())
				+ uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
		mURL = mURL.trim();
		mHandlerList = new ArrayList<Handler>();
		mHandlerList.add(handler);
		mWSHelper = new WebServiceHelper(mURL, authUsername, authPassword);
		mCancel = false;
	}

	public NetworkOperation(String url, Handler handler) {

		mURL = url;
		mURL = mURL.trim();
		mHandlerList = new ArrayList<Handler>();
		mHandlerList.add(handler);
		mWSHelper = new WebServiceHelper(mURL);
		mCancel = false;

	}

	public NetworkOperation(String url, String authUsername,
			String authPassword, Handler handler) {

		mURL = url;
		mURL = mURL.trim();
		mHandlerList = new ArrayList<Handler>();
		mHandlerList.add(handler);
		mWSHelper = new WebServiceHelper(mURL, authUsername, authPassword);
		mCancel = false;

	}

	public NetworkOperation(String url, String authUsername,
			String authPassword, int timeout, Handler handler) {

		// Reuses the authenticated constructor, then overrides the default 15000 ms timeout.
		this(url, authUsername, authPassword, handler);
		timeOutInterval = timeout;

	}

	public String getURL() {
		return mURL;
	}

	public boolean equals(NetworkOperation that) {
		// Two operations match when their URLs are equal and their helpers compare equal by
		// WebServiceHelper.equals.
		return (mURL.equals(that.mURL) && mWSHelper.equals(that.mWSHelper));
	}

	public void addHandlers(List<Handler> handlerList) {
		// Duplicates are kept, so a handler added twice receives every message twice.
		mHandlerList.addAll(handlerList);
	}

	public List<Handler> getHandlers() {
		// Returns the internal list itself, so changes made through it affect who is notified.
		return mHandlerList;
	}

	public void usePatch(String httpBody) {
		mWSHelper.usePatch(httpBody);
	}

	public void usePost() {

		mWSHelper.usePost();

	}

	public void usePut() {
		mWSHelper.usePut();
	}

	public void usePatch() {
		mWSHelper.usePatch();
	}

	public void useDelete() {
		mWSHelper.useDelete();
	}

	public void setBody(String body) {
		mWSHelper.setRequestBody(body);
	}

	public void addFileAttachment(String name, String fileLocation) {
		mWSHelper.addFileAttachment(name, fileLocation);
	}

	public void setContentType(String contentType) {
		mWSHelper.setContentType(contentType);
	}

	public void addPostValue(String param, String value) {
		mWSHelper.addPostValue(param, value);
	}

	public void addRequestHeader(String param, String value) {
		mWSHelper.addRequestHeader(param, value);
		Log.d(TAG, "addRequestHeader: "+param);
	}

	public void addQueryParameter(String key, String value) {
		if (this.mURL.contains("?")) {
			this.mURL = this.mURL + "&" + key + "=" + Uri.encode(value);
		} else {
			this.mURL = this.mURL + "?" + key + "=" + Uri.encode(value);
		}
		// Keeps the helper's URL in step with mURL, since the helper performs the request.
		mWSHelper.setURL(mURL);
	}

	/**
	 * Synchronized so that a cancel from another thread is seen by the running request.
	 */
	synchronized public void cancel() {
		mCancel = true;
	}

	synchronized public boolean isCancelled() {
		return mCancel;
	}

	public void run() {
		// Logs anything escaping runInternal, and its boolean result is discarded.
		try {
			runInternal();
		} catch (Exception e) {
			Log.e(TAG, "Exception executing operation: " + e.toString());
		}
	}
	
	public boolean runInternal() {
		try {

			if (isCancelled()) {
				return false;
			}
			// With no one to notify, the request is skipped and counted as a success.
			if (mHandlerList.isEmpty()) {
				return true;
			}

			long beforeTime = System.currentTimeMillis();
			HttpURLConnection urlConnection = null;
			Iterator<Handler> iter;
			String[] stringResponse = null;

			if (mWSHelper.isUsePatch()) {

				HttpResponse response = mWSHelper.getResponseEntityForPatchMethod();
				Log.d(TAG, "Patch request response status line = " + response.getStatusLine());
				
				Header[] headers = response.getAllHeaders();
				Log.d(TAG, "Patch request response headers length" + headers.length);
				for (int i = 0; i < headers.length; i++) {
					Log.d(TAG, "Patch request response header " + i + "      "
							+ headers[i]);
				}
				// Handlers receive the raw HttpResponse before the cancel check below, so a patch
				// cancelled mid-request still reaches them.
				iter = mHandlerList.iterator();
				while (iter.hasNext()) {

					Handler handler = iter.next();

					if (handler != null) {

						Message msg = Message.obtain();
						msg.setTarget(handler);
						msg.obj = response;
						msg.what = 10;
						msg.sendToTarget();

					}

				}						
				long afterTime = System.currentTimeMillis();
				if (isCancelled()) {
					Log.d(TAG,
							"(patch) network request URL = " + mURL
									+ " was cancelled");
					return false;
				}
				WebService.completeRequest(this);
				Log.d(LoadView.TAG_TIME, "(patch) network request URL = "
						+ mURL + " time " + (afterTime - beforeTime) + " msec");
				return true;

				//not patch method-----> 
			} else {
				
				Object obj = mWSHelper.getResponseEntity(doReadString,
						timeOutInterval);
				if (doReadString) {
					stringResponse = (String[]) obj;
				} else {
					urlConnection = (HttpURLConnection) obj;
				}
				long afterTime = System.currentTimeMillis();
				// Cancelled after the response arrived: no handler is notified and completeRequest
				// is not called.
				if (isCancelled()) {
					Log.d(TAG, "network request URL = " + mURL
							+ " was cancelled");
					return false;
				}
				WebService.completeRequest(this);
				Log.d(LoadView.TAG_TIME, "network request URL = " + mURL
						+ " time " + (afterTime - beforeTime) + " msec");
				// In string mode the array is delivered even when null. A null connection skips
				// delivery and ends with a false return.
				if ((urlConnection != null) || doReadString) {
					iter = mHandlerList.iterator();
					while (iter.hasNext()) {

						Handler handler = iter.next();

						if (handler != null) {

							Message msg = Message.obtain();
							msg.setTarget(handler);
							if (doReadString) {
								msg.obj = stringResponse;
							} else {
								msg.obj = urlConnection;
							}
							msg.what = 0;
							msg.sendToTarget();

						}

					}
					return true;
				} else {
					Log.e(TAG, "http entity was null");
				}

			}

		} catch (Exception ex) {
			// Post-decrement: with 1 retry left, the test sees 1, the counter drops to 0, and the
			// operation is resubmitted. Handlers are still sent this failure below.
			if (mNumRetriesLeft-- > 0) {
				WebService.makeRequest(this);
			}

			Utility.LogException(TAG, ex);
			Log.e(TAG,
					"network exception " + ex.toString() + " on URL " + mURL);

			Iterator<Handler> iter = mHandlerList.iterator();
			while (iter.hasNext()) {

				Handler handler = iter.next();

				if (handler != null) {

					// Each handler gets what 1 with the exception as obj.
					Message msg = Message.obtain();
					msg.setTarget(handler);
					msg.what = 1;
					msg.obj = ex;
					msg.sendToTarget();

				}

			}

		}
		// Reached after a null connection or a caught exception.
		return false;
	}
}
