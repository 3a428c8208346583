/*
 * Runs the startup work in the background. It loads the params file from the cache directory when
 * caching is on and the copy is unexpired, and otherwise fetches it over HTTP and parses it. It
 * then hands the params file to the listener on the UI thread through the progress callback and
 * blocks until EnvironmentInfo has a device id. After that it sends the launch beacon, sends
 * conversions on a first launch, and writes the params file back to the cache. Any exception stops
 * the remaining steps and is logged and recorded as a debug event.
 */
package com.seldania.sdk;

import android.os.AsyncTask;
import android.util.Log;

import com.seldania.sdk.except.RetriesExhaustedException;
import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.params.ParamsFileParser;
import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.HttpHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Performs functions that are necessary for an application launch: Fetching the params file, etc.
 * 
 */
public class InitializeTask extends AsyncTask<String, ParamsFile, Void> {
	
	private final OpenXHttpClient httpClient;
	private final UrlBuilder urlBuilder;
	private final EnvironmentInfo envInfo;
	private final CompletionListener completionListener;
	private final HttpHelper httpHelper;
	
	/**
	 * The same name is used to read and to write the cache file in the context cache directory, so
	 * a change must keep both in step.
	 */
	private static final String CACHED_PARAMS_FILE_NAME = "cachedParamsFile";
	
	public interface CompletionListener {
		void initializationComplete(ParamsFile paramsFile);
	}

	public InitializeTask(UrlBuilder urlBuilder, EnvironmentInfo envInfo, CompletionListener listener) {
		
		this.httpClient = new OpenXHttpClient(envInfo);
		this.urlBuilder = urlBuilder;
		this.envInfo = envInfo;
		this.completionListener = listener;
		this.httpHelper = new InitializeTaskHttpHelper();
	}
	
	@Override
	protected Void doInBackground(String... params) {
		
		envInfo.debug.recordStartEvent("Initialization");

		// The end event is recorded only on success, so a failed run leaves the start event
		// unmatched. Either catch records "Error initializing".
		try {
			initializeSdk();
			envInfo.debug.recordEndEvent("Initialization");
		} catch (RetriesExhaustedException e) {
			
			BtLog.log(Log.ERROR, "Failed to initialize. No more retries");
			envInfo.debug.recordOneTimeEvent("Error initializing");
		}
		catch (Exception e) {
			
			BtLog.log(Log.ERROR, "An exception occurred while attempting to initialize");
			BtLog.log(Log.ERROR, Log.getStackTraceString(e));
			envInfo.debug.recordOneTimeEvent("Error initializing");
		}

		return null;
	}
	
	@Override
	protected void onProgressUpdate(ParamsFile... paramsFile) {
		
    	 // publishProgress is given exactly one params file, so only the first element is used.
    	 // Without a listener the params file is simply dropped.
    	 if (completionListener != null && paramsFile.length > 0) {
    		 completionListener.initializationComplete(paramsFile[0]);
    	 }
	}
	
	//--------------------------------------------------------------------------------------------------------------------------	

	private void initializeSdk() throws Exception {
		
		// First fetch the params file, as nearly everything will depend on its content.
		// The other tasks (except for sending the conversions) aren't dependent on each other 
		ParamsFile paramsFile = fetchParamsFile();
		// This is published before the device id wait, so the view delegates receive the params
		// even while the id is still pending, for example until Wi-Fi connects.
		publishProgress(paramsFile);
		
		// Ensure the device ID has been obtained, as the subsequent request URLs use it
		ensureDeviceIdPresent();

		sendLaunchBeacon(paramsFile);
		
		// setFirstLaunch runs only after every conversion was sent. If one throws, the stored flag
		// stays true and the conversions are tried again on the next launch. The params file is
		// also not cached in that case.
		if (envInfo.isFirstLaunch()) {
			sendConversions(paramsFile);
			envInfo.setFirstLaunch(false);
		}
		
		cacheParamsFile(paramsFile);
	}



	/**
	 * Fetches and parses the params file, or, if caching is enabled and the cached copy on local storage
	 * hasn't expired, uses the cached version
	 * 
	 * @return A ParamsFile object containing all the params file data
	 * @throws Exception
	 */
	protected ParamsFile fetchParamsFile() throws Exception, RetriesExhaustedException {

		// The cache is read only when debugging enables it, but cacheParamsFile writes it on every
		// successful run.
		ParamsFile paramsFile = (envInfo.debug.paramsCacheEnabled) ? getCachedParamsFile() : null;
		
		if (paramsFile == null || hasParamsFileExpired(paramsFile)) {
			
			envInfo.debug.recordStartEvent("Fetch params file");
			String url = urlBuilder.getParamsUrl();
			
			try {
				// Log the request
				BtLog.log(Log.DEBUG, String.format("Loading params file, url=\"%s\"", url));
			
				HttpGet fetchParams = new HttpGet(url);
				HttpResponse responseObj = httpHelper.executeHttpRequest(httpClient, fetchParams);
				
				paramsFile = parseParamsFromStream(responseObj.getEntity().getContent());
			}
			catch (Exception e) {
				
				BtLog.log(Log.ERROR, "Unable to fetch params file");
				throw e;
			}
			envInfo.debug.recordEndEvent("Fetch params file");
		
			BtLog.log(Log.INFO, "Params file fetched, url=\"" + url + "\"");
		}
		else {
			
			BtLog.log(Log.INFO, "Using cached params file");
		}
		
		return paramsFile;
	}

	private boolean hasParamsFileExpired(ParamsFile paramsFile) {
		// validUntil is compared with System.currentTimeMillis(), so it is epoch milliseconds. A
		// value equal to the current time already counts as expired and triggers a fetch.
		return paramsFile.validUntil <= System.currentTimeMillis();
	}
	
	/**
	 * Returns null when the file is absent or fails to deserialize, for example after a ParamsFile
	 * class change. fetchParamsFile then falls back to the network.
	 */
	private ParamsFile getCachedParamsFile() {

		ParamsFile paramsFile = null;

		File cacheDir = envInfo.context.getCacheDir();
		File cachedParamsFile = new File(cacheDir, CACHED_PARAMS_FILE_NAME);

		if (cachedParamsFile.exists()) {
			
			ObjectInputStream ois = null;
			
			try {
				ois = new ObjectInputStream(new FileInputStream(cachedParamsFile));
				paramsFile = (ParamsFile)ois.readObject();
			}
			catch (Exception e) {
				
				BtLog.log(Log.WARN, "An exception occurred while attempting to deserialize the cached params file");
				BtLog.log(Log.WARN, Log.getStackTraceString(e));
				BtLog.log(Log.WARN, "Falling back on fetching params file from web");
			}
			finally {
				
				if (ois != null)
					try { ois.close(); }
					catch (Exception e1) {
					}
			}
		}
		
		return paramsFile;
	}

	private void cacheParamsFile(ParamsFile paramsFile) {

		File cacheDir = envInfo.context.getCacheDir();
		File writeTo = new File(cacheDir, CACHED_PARAMS_FILE_NAME);
		ObjectOutputStream oos = null;
		
		try {
			oos = new ObjectOutputStream(new FileOutputStream(writeTo));
			oos.writeObject(paramsFile);
		}
		catch (Exception e) {

			BtLog.log(Log.WARN, "An exception occurred while attempting to serialize and cache the params file");
			BtLog.log(Log.WARN, Log.getStackTraceString(e));
			
			// The early return still runs the finally block, so the stream is closed on failure
			// too.
			return;
		}
		finally {

			if (oos != null)
				try { oos.close(); }
				catch (Exception e1) {
				}
		}
		
	}

	/**
	 * Waits on the future that EnvironmentInfo.setDeviceId fills. This can happen later, from the
	 * connectivity receiver. The wait loop swallows interrupts, so the task stays here until some
	 * id is set.
	 */
	private void ensureDeviceIdPresent() {
		
		// This will block until deviceId is set
		envInfo.__getInitializerRequirementFuture().getDeviceId();
	}

	/**
	 * Pings the beacon required for tracking application install and application launch.
	 *
	 */
	protected void sendLaunchBeacon(ParamsFile paramsFile) throws RetriesExhaustedException {
		
		BtLog.log(Log.INFO, "Sending launch beacon, launchBeaconAuid=" + paramsFile.launchBeaconAuid);
		envInfo.debug.recordStartEvent("Send launch beacon");
		
		HttpGet sendBeacon = new HttpGet(urlBuilder.getLaunchBeaconUrl(paramsFile));
		httpHelper.executeHttpRequest(httpClient, sendBeacon);

		envInfo.debug.recordEndEvent("Send launch beacon");
		
		BtLog.log(Log.INFO, "Launch beacon sent");
	}
			
	/**
	 * Sends all the conversion beacons listed in the params file.
	 * 
	 * @param paramsFile
	 * @throws RetriesExhaustedException 
	 */
	protected void sendConversions(ParamsFile paramsFile) throws RetriesExhaustedException {
		
		envInfo.debug.recordStartEvent("Send conversions");

		// Conversions are sent one after another. A RetriesExhaustedException from one skips the
		// rest and the end event.
		for (String conversionId : paramsFile.conversionIds) {
			sendConversion(paramsFile, conversionId);
		}
		
		envInfo.debug.recordEndEvent("Send conversions");
	}

	/**
	 * Sends a conversion beacon.
	 *
	 * @param paramsFile
	 * @param conversionId
	 * @throws RetriesExhaustedException 
	 */
	protected void sendConversion(ParamsFile paramsFile, String conversionId) throws RetriesExhaustedException {
		
		BtLog.log(Log.INFO, "Sending conversion, conversionId=" + conversionId);

		HttpGet sendConversion = new HttpGet(urlBuilder.getConversionUrl(paramsFile, conversionId));
		httpHelper.executeHttpRequest(httpClient, sendConversion);

		BtLog.log(Log.INFO, "Conversion sent");
	}

	/**
	 * Gets a params file from an input stream.
	 *  
	 */
	protected ParamsFile parseParamsFromStream(InputStream stream) throws Exception {
		ParamsFileParser parser = new ParamsFileParser();
		ParamsFile paramsFile = parser.parse(stream);
		return paramsFile;
	}
	
	//~ Helper methods
	//--------------------------------------------------------------------------------------------------------------------------
	

	public static void __beginTask() {
		
		// AsyncTask instances can execute only once, so this path builds a fresh task through
		// SeldaNia each time.
		SeldaNia.beginInitializeTask();
	}
	
	//--------------------------------------------------------------------------------------------------------------------------

	private class InitializeTaskHttpHelper extends HttpHelper {

		@Override
		protected HttpResponse _executeHttpRequest(HttpClient httpClient, HttpUriRequest request) throws Exception {
			// The cast holds because the only client passed in is the OpenXHttpClient built in the
			// constructor. A different client type would fail here with ClassCastException.
			return ((OpenXHttpClient)httpClient).executeOpenXRequest(request);
		}
	}

}
