/*
 * Turns the answer to an app request into a loaded app: the response text is parsed, the node at
 * APP_RESULT_XPATH_REF is itself parsed as a second document, and its rfapp values decide how RFML
 * reaches the shared RFMLView. handleConfig takes the response as a stream, while handleMessage
 * takes it from a message carrying the open connection; both then follow the same steps. With an
 * app URL, the view's path, root, app code and key are set and the RFML comes from the text cache
 * or a fresh download; with only inline RFML, it is cached under the view's current path and
 * parsed directly.
 */
package com.dalrilio.viz.handlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.xpath.XPath;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Handler for downloading an app.
 * Reads the app request result, extracts the app's URL, code, key and RFML,
 * and loads the app's RFML into the rfmlview, from the cache when available.
 *
 */
public class DownloadAppHandler extends Handler {
    public final String TAG = "DownloadAppHandler";

    /**
     * Applied to the outer response document; the text it selects is parsed again as its own
     * document, on which the four /rfapp paths below are evaluated.
     */
    public static final String APP_RESULT_XPATH_REF = "/api_result/value/result";
    public static final String APP_XML_XPATH_REF = "/rfapp";
    public static final String APP_APPKEY_XPATH_REF = "/rfapp/@appkey";
    public static final String APP_ID_XPATH_REF = "/rfapp/@id";
    public static final String APP_URL_XPATH_REF = "/rfapp/@appurl";

    protected Activity mActivity;
    protected LoadView mLoadView;
    protected RFMLView mRFMLView;
    protected int mViewIndex;
    /**
     * @param activity host of the app cycle
     * @param loadView helper which parses and presents the RFML
     * @param rfmlView the view the app is loaded into
     */
    public DownloadAppHandler(Activity activity, LoadView loadView, RFMLView rfmlView)
    {
        mActivity = activity;
        mLoadView = loadView;
        mRFMLView = rfmlView;
    }

    /**
     * Reads the whole stream into memory before parsing; any exception along the way is only
     * logged, with no toast, unlike the message path.
     */
    public void handleConfig(InputStream inputStream) {
        try
        {
            String data = FileUtility.readToString(inputStream);
            long doc = XPath.parseDocument(data);
            String result = XPath.xpathScalar(doc, APP_RESULT_XPATH_REF);
            // A zero handle means the result text did not parse, so all four app values stay null,
            // which leads to the error toast further down.
            long iterator = XPath.parseDocument(result);
            String appURL = null;
            String appCode = null;
            String appKey = null;
            // the app's RFML itself, used when no app URL is given
            String appXML = null;
            if ( iterator != 0 )
            {
                appURL = XPath.xpathScalar(iterator, APP_URL_XPATH_REF);
                appCode = XPath.xpathScalar(iterator, APP_ID_XPATH_REF);
                appKey = XPath.xpathScalar(iterator, APP_APPKEY_XPATH_REF);
                appXML = XPath.xpathScalar(iterator, APP_XML_XPATH_REF);
                // Release the parsed result document
                XPath.disposeDocument(iterator);
            }
            // The outer document is released once the strings are pulled out and before any
            // loading starts; everything used afterward is a plain Java string.
            XPath.disposeDocument(doc);
            // if valid app path
            if ( appURL != null && !appURL.equals("") || appXML == null )
            {
                // Reached when the URL is non-empty or there is no inline RFML; with appXML null,
                // as when the result failed to parse, only the error toast is shown.
                if ( appXML != null )
                {
                    // The view is tied to the app URL and its root before any of the app's RFML is
                    // loaded.
                    mRFMLView.setPathAndRoot(appURL, StringUtil.getRootPath(appURL));
                    // App code and key are set statically on LoadView, so they are shared through
                    // that class rather than held by this handler.
                    LoadView.setAppCode(appCode);
                    LoadView.setAppKey(appKey);

                    // look up in TextCache
                    if ( appURL != null && appURL.length() == 0 ) {
                        Log.e("DownloadAppHandler", "failed to parse appcode request from " + appXML);
                    } else {
                        // The cache is keyed by app URL; a hit skips the network, and the cached
                        // RFML is first checked for whether the map activity should take over.
                        String cacheReadData = Config.getTextCache().getXmlText(appURL);
                        if ( cacheReadData != null ) {
                            // switch to the map activity if the cached RFML calls for it
                            if ( LoadView.shouldRestartMapActivity(mActivity,cacheReadData))
                                 LoadView.startMapActivity(mActivity);
                            else // otherwise build it just like a new rfml file
                                mLoadView.parseRFMLFromString(mActivity, cacheReadData, mRFMLView);
                        } else {
                                // On a cache miss the RFML is fetched synchronously on the thread
                                // this handler runs on, then parsed into the view.
                                URL url = new URL(appURL);
                                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                try {
                                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                    String RFML = FileUtility.readToString(in);
                                    mLoadView.parseRFMLFromString(mActivity, RFML, mRFMLView);
                                } catch (Exception e) {
                                    Utility.LogException(TAG, e);
                                    Toast.makeText(mActivity, "there was an error processing the request ", Toast.LENGTH_SHORT).show();
                                }
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(mActivity,"there was an error processing the request ", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                // Inline-only case, e.g. a result whose rfapp has no appurl attribute but has
                // content: setPathAndRoot was not called on this path, so the RFML is cached under
                // whatever path the view already had.
                Config.getTextCache().addText(mRFMLView.mRFMLPath, appXML);
                mLoadView.parseRFMLFromString(mActivity, appXML, mRFMLView);
            }
        } catch (Exception e) {
            // Catches parse, XPath and URL errors outside the inner download try, including a
            // malformed appURL given to new URL.
            Utility.LogException(TAG, e);
        }
    }

    /**
     * Message protocol from the sender: what 0 carries the HttpURLConnection in obj, any other
     * value carries the request's Exception.
     */
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            HttpURLConnection urlConnection = (HttpURLConnection)msg.obj;
            try {
                // the http connection object is passed in the message
                InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                // The full response body is read into one string before any parsing.
                String data = FileUtility.readToString(is);
                long doc = XPath.parseDocument(data);
                String result = XPath.xpathScalar(doc, APP_RESULT_XPATH_REF);
                // As in handleConfig, zero here leaves every app value null and ends in the toast
                // that names the request URL.
                long iterator = XPath.parseDocument(result);
                String appURL =  null;
                String appCode = null;
                String appKey = null;
                // the app's RFML itself, used when no app URL is given
                String appXML = null;
                if ( iterator != 0 )
                {
                    appURL = XPath.xpathScalar(iterator, APP_URL_XPATH_REF);
                    appCode = XPath.xpathScalar(iterator, APP_ID_XPATH_REF);
                    appKey = XPath.xpathScalar(iterator, APP_APPKEY_XPATH_REF);
                    appXML = XPath.xpathScalar(iterator, APP_XML_XPATH_REF);
                    // Release the parsed result document
                    XPath.disposeDocument(iterator);
                }
                XPath.disposeDocument(doc);
                // if valid app path
                if ( appURL != null && !appURL.equals("") || appXML == null )
                {
                    // Inline RFML is present here, so the URL is known to be non-empty.
                    if ( appXML != null )
                    {
                        mRFMLView.setPathAndRoot(appURL, StringUtil.getRootPath(appURL));
                        LoadView.setAppCode(appCode);
                        LoadView.setAppKey(appKey);

                        // look up in TextCache
                        if ( appURL != null && appURL.length() == 0 ) {
                            Log.e(TAG, "failed to parse appcode request from " + appXML);
                        } else {
                            String cacheReadData = Config.getTextCache().getXmlText(appURL);
                            if ( cacheReadData != null ) {
                                // switch to the map activity if the cached RFML calls for it
                                if ( LoadView.shouldRestartMapActivity(mActivity,cacheReadData))
                                     LoadView.startMapActivity(mActivity);
                                else // otherwise build it just like a new rfml file
                                    mLoadView.parseRFMLFromString(mActivity, cacheReadData, mRFMLView);
                            } else {
                                // A separate connection is used so urlConnection keeps naming the
                                // original request.
                                URL url = new URL(appURL);
                                HttpURLConnection newConnection = (HttpURLConnection)url.openConnection();
                                try {
                                    InputStream in = new BufferedInputStream(newConnection.getInputStream());
                                    String RFML = FileUtility.readToString(in);
                                    mLoadView.parseRFMLFromString(mActivity, RFML, mRFMLView);
                                } catch (Exception e) {
                                    Utility.LogException(TAG, e);
                                    // Unlike handleConfig, error toasts on this path name the URL
                                    // involved.
                                    Toast.makeText(mActivity, "there was an error processing the request " + appURL, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    } else {
                        // Reached when the result had an app URL but no inline RFML, or did not
                        // parse at all.
                        Toast toast = Toast.makeText(mActivity,"there was an error processing the request " + urlConnection.getURL().toString(), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    // Same inline handling as handleConfig: cached under mRFMLPath, then parsed.
                    Config.getTextCache().addText(mRFMLView.mRFMLPath, appXML);
                    mLoadView.parseRFMLFromString(mActivity, appXML, mRFMLView);
                }
            } catch (Exception parseException) {
                // Failures outside the inner download are only logged; the user sees no toast for
                // them.
                Utility.LogException(TAG, parseException);
            }
        } else {
            Exception exRequest = (Exception)msg.obj;
            // Request failures reach the user as a short toast with the exception's message and
            // are also logged.
            Toast toast = Toast.makeText(mActivity, exRequest.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
            Utility.LogException(TAG, exRequest);
        }
    }

}
