package com.seldania.sdk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.seldania.sdk.util.BtLog;
import com.seldania.sdk.util.HttpHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class LoadAdUriTask extends AsyncTask<Void, Void, String> {
    // contains capture group
    private static final Pattern MARKET_ID_CAPTURE_PATTERN = Pattern.compile("market\\.android\\.com.*\\bid=([^$&]+)");
    /**
     * A plain substring test in findAdUri: a redirect URL that contains this text anywhere ends
     * the chain.
     */
    private static final String MARKET_DOMAIN = "market.android.com";
    private static final String MARKET_URL_FORMAT = "market://details?id=%s";

    public final String advertisementUrl;
    private final String userAgentString;
    private final EnvironmentInfo envInfo;
    /**
     * Null until onPostExecute receives a non-null result; launchAd only logs a warning while it
     * is null.
     */
    private String finalAdUri;
    private final HttpHelper httpHelper;

    public LoadAdUriTask(String advertUri, String userAgentString, EnvironmentInfo envInfo) {
        this.advertisementUrl = advertUri;
        this.userAgentString = userAgentString;
        this.envInfo = envInfo;
        httpHelper = new LoadAdUrlHttpHelper();
    }

    @Override
    protected String doInBackground(Void ... doesNothing) {
        String result = null;
        try {
            result = findAdUri();
        } catch (Exception exception) {
            BtLog.log(Log.ERROR, "Unable to load advertisement URL", exception);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null) {
            finalAdUri = result;
            launchAd();
        }
    }

    public void launchAd() {
        if (finalAdUri == null) {
            BtLog.log(Log.WARN, "Cannot launch advertisement if the final URI has not been found");
        } else {
            String adUri = transformAdUri(finalAdUri);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUri));
            PackageManager packageManager = envInfo.context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentActivities(launchIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // If no activity accepts the rewritten intent, the untransformed URI is launched
            // instead.
            if (list.isEmpty()) {
                launchIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(finalAdUri));
            }
            envInfo.activity.startActivity(launchIntent);
        }
    }

    // will retry on any response outside 2xx/3xx as indicated by isSuccessfulResponse()
    private static class LoadAdUrlHttpHelper extends HttpHelper {
        private static final int NUM_ATTEMPTS = 20;
        private static final int SECONDS_BETWEEN_RETRIES = 2;

        public LoadAdUrlHttpHelper() {
            super(NUM_ATTEMPTS, SECONDS_BETWEEN_RETRIES);
        }

        @Override protected boolean isSuccessfulResponse(HttpResponse response) {
            final int statusCode = response.getStatusLine().getStatusCode();
            // Counting 3xx as success lets 301 and 302 responses reach findAdUri rather than being
            // retried; 4xx and 5xx count as failures.
            return (200 <= statusCode && statusCode < 400);
        }
    }

    //
    // Follows redirects from advertisementUrl until it reaches a URL with the Android market's
    // domain name.
    //
    protected String findAdUri() throws Exception {
        BtLog.log(Log.DEBUG, String.format("Finding advertisement URI, initialUri=\"%s\"",advertisementUrl));

        // use the SDK HttpHelper helper class here - do not follow redirects
        HttpParams httpParams = new BasicHttpParams();
        // Redirects have to come back as responses so that each Location can be checked for the
        // market domain before it is followed.
        httpParams.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpUriRequest request = new HttpGet(advertisementUrl);

        int statusCode;
        String redirectUrl = null;
        do {
            // Each redirect hop creates a new HttpGet, so the header has to be added on every
            // pass.
            request.addHeader("User-Agent", userAgentString);
            HttpResponse response = httpHelper.executeHttpRequest(httpClient, request);
            // must close this out before opening next request - will release resources so can be used again
            response.getEntity().getContent().close();
            statusCode = response.getStatusLine().getStatusCode();
            switch (statusCode) {
                case HttpStatus.SC_MOVED_PERMANENTLY:
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    // Only the first Location header is read.
                    redirectUrl = response.getHeaders("Location")[0].getValue();
                    if (!redirectUrl.contains(MARKET_DOMAIN)) {
                        // follow additional redirect
                        BtLog.log(Log.DEBUG, String.format("Following redirect, uri=\"%s\"", redirectUrl));
                        request = new HttpGet(redirectUrl);
                    } else {
                        // stop when we get to the market domain
                        BtLog.log(Log.DEBUG, String.format("Found redirect to Android market. Returning, uri=\"%s\"", redirectUrl));
                        // Forcing 200 ends the loop, and the market URL in redirectUrl is
                        // returned.
                        statusCode = HttpStatus.SC_OK;
                    }
                    break;
                default:
                    // any other response ends the redirect chain
                    return request.getURI().toString();
            }
        } while (statusCode != HttpStatus.SC_OK);
        return redirectUrl;
    }

    private String transformAdUri(String adUri) {
        Matcher urlMatcher = MARKET_ID_CAPTURE_PATTERN.matcher(adUri);
        if (urlMatcher.find()) {
            // pulls appId out of adUri
            return String.format(MARKET_URL_FORMAT, urlMatcher.group(1));
        }
        return adUri;
    }
}
