package com.seldania.sdk.phonegap.api;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.seldania.sdk.EnvironmentInfo;
import com.seldania.sdk.LoadAdUriTask;
import com.seldania.sdk.UrlBuilder;
import com.seldania.sdk.params.ParamsFile;
import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.Debug;

/**
 * Owns the WebView that shows the app wall or the banner. It shows a loading page until the params file
 * arrives, then loads the page URL that the UrlBuilder makes from it. A tap on an ad (a link to any other URL)
 * is followed by a LoadAdUriTask, which opens the ad's store page.
 */
public class BTWebViewDelegate {

	public enum Template { APP_WALL, BANNER }

	private static final String LOADING_PAGE = "<html><body><p>Loading&hellip;</p></body></html>";
	private static final String ERROR_PAGE = "<html><body><p>Unable to load. Please try again later.</p></body></html>";

	private final UrlBuilder urlBuilder;
	private final EnvironmentInfo envInfo;
	private final Template template;
	private final WebView appView;
	private ParamsFile paramsFile;
	private boolean headerShown = true;
	private String pageUrl;

	public BTWebViewDelegate(Activity host, UrlBuilder urlBuilder, EnvironmentInfo envInfo, Template template) {

		this.urlBuilder = urlBuilder;
		this.envInfo = envInfo;
		this.template = template;

		appView = new WebView(host);
		WebSettings settings = appView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setCacheMode(envInfo.debug.enableWebViewCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_NO_CACHE);
		appView.setWebViewClient(new DelegateWebViewClient());

		envInfo.debug.recordOneTimeEvent(Debug.EventNames.EVENT_SHOW_LOADING_PAGE);
		appView.loadDataWithBaseURL(null, LOADING_PAGE, "text/html", "utf-8", null);
	}

	public WebView getAppView() {
		return appView;
	}

	/**
	 * Shows or hides the app wall's own header; an app wall that is already loaded is reloaded with the new URL.
	 */
	public void setHeaderShown(boolean headerShown) {
		if (this.headerShown == headerShown) return;
		this.headerShown = headerShown;
		if (paramsFile != null) {
			loadAds();
		}
	}

	public void initializationComplete(ParamsFile paramsFile) {
		this.paramsFile = paramsFile;
		loadAds();
	}

	private void loadAds() {
		pageUrl = (template == Template.APP_WALL) ? urlBuilder.getAppWallUrl(paramsFile, headerShown)
				: urlBuilder.getBannerUrl(paramsFile);
		BtLog.log(Log.INFO, String.format("Loading %s, url=\"%s\"", template, pageUrl));
		envInfo.debug.recordStartEvent(String.format(Debug.EventNames.EVENT_LOAD_ADS_FORMAT, template));
		appView.loadUrl(pageUrl);
	}

	private class DelegateWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.equals(pageUrl)) return false;
			BtLog.log(Log.INFO, String.format("Ad tapped, url=\"%s\"", url));
			new LoadAdUriTask(url, view.getSettings().getUserAgentString(), envInfo).execute();
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (url.equals(pageUrl)) {
				envInfo.debug.recordEndEvent(String.format(Debug.EventNames.EVENT_LOAD_ADS_FORMAT, template));
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			BtLog.log(Log.ERROR, String.format("Error loading %s, url=\"%s\": %s", template, failingUrl, description));
			envInfo.debug.recordOneTimeEvent(Debug.EventNames.EVENT_LOAD_ERROR);
			view.loadDataWithBaseURL(null, ERROR_PAGE, "text/html", "utf-8", null);
		}
	}
}
