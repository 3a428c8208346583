/*
 * Runs an OAuth 1.0a or OAuth 2.0 authorization inside a WebView dialog, using endpoints and
 * credentials read from a property map, then fetches data from a URL with the access token and
 * reports the body to the owning data provider. oAuthFromProperties chooses the flow. Each flow
 * builds a service into mOAuthService, opens the dialog through createWebViewDialog, and installs
 * a WebViewClient subclass that watches for the callback URL. On the callback the client takes the
 * code or verifier from its query, trades it for an access token on a background thread, sends the
 * data request and calls onSuccess or onError, which fire provider actions and the stored
 * callbacks. Callbacks must be set before a flow starts, because each flow hands them to its
 * client and then clears the fields.
 */
package com.dalrilio.viz.dataproviders;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.org.apache.http.entity.mime.content.StringBody;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFOAuthCallback;
import com.dalrilio.viz.network.NetworkOperation;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.builder.api.DefaultApi20;
import org.scribe.exceptions.OAuthException;
import org.scribe.model.OAuthConfig;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Parameter;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;
import org.scribe.utils.OAuthEncoder;
import org.scribe.utils.Preconditions;

public class RFOAuth 
{
    private final String OAUTH_RESPONSE_TYPE = "response_type";
    /**
     * Query parameter the 2.0 client reads from the callback URL to get the authorization code.
     */
    private final String OAUTH_RESPONSE_TYPE_CODE = "code";
    private final String OAUTH_REDIRECT_URI = "redirect_uri";
    private final String OAUTH_CLIENT_ID = "client_id";
    /**
     * Name under which the 2.0 data request sends the access token; the same token value is also
     * sent under OAUTH_ACCESS_TOKEN.
     */
    private final String OAUTH_OAUTH_TOKEN = "access_token";
    private final String OAUTH_ACCESS_TOKEN = "oauth_token";
    /**
     * The 1.0a client reads the verifier from the callback URL under this name and also sends it
     * back in the data request body.
     */
    private final String OAUTH_VERIFIER = "oauth_verifier";
    private final int OAUTH_OK = HttpURLConnection.HTTP_OK;
    
    protected final String TAG = "RFOAuth";
    /**
     * Passed where the 2.0 service calls take a token argument, since the 2.0 flow has no request
     * token.
     */
    private final Token EMPTY_TOKEN = null;
    
	protected Token mRequestToken = null;
    /**
     * Rebuilt by each flow; the inner clients read this field when they trade the code, so a
     * second flow on the same instance replaces the service an open dialog's client will use.
     */
    protected OAuthService mOAuthService = null;
	/**
	 * Replaced by each createWebViewDialog call; the clients dismiss whatever dialog this holds
	 * when the callback URL is reached.
	 */
	protected Dialog mDialog = null;
	protected WebView mWebView = null;
	protected Activity mActivity = null;
    protected RFDataProvider mDataProvider = null;
    /**
     * Held only until the next flow starts; oauth20 and oauth10a pass both callbacks to their
     * client and then set them back to null, so a set applies to one flow.
     */
    protected RFOAuthCallback mErrorCallback;
    protected RFOAuthCallback mSuccessCallback;
	
	public RFOAuth(RFDataProvider dataProvider)
	{
		// The activity owns the dialog and WebView, and oauth10a uses it to post UI work back to
		// the main thread.
		mActivity = dataProvider.getActivity();
        mDataProvider = dataProvider;
    }

    public void setErrorCallback(RFOAuthCallback errorCallback)
    {
        mErrorCallback = errorCallback;
    }

    public void setSuccessCallback(RFOAuthCallback successCallback)
    {
        mSuccessCallback = successCallback;
    }
	
	/**
	 * Turns every property whose key starts with "submit_value" into a Parameter named by the text
	 * after the first dot, with the property's toString() as value. For example,
	 * "submit_value.name" holding "Ann" gives ("name", "Ann"). A key with no dot gives indexOf -1,
	 * so substring(0) keeps the whole key. The order follows the property map's iteration and an
	 * empty map gives an empty list.
	 */
	public List<Parameter> getSubmitParameters(RFPropertiesImpl properties)
	{
		List<Parameter> submitList = new ArrayList<Parameter>();
		
		Iterator<Map.Entry<String,RFPropertiesImpl.Property>> iter = properties.entrySet().iterator();
		
		while (iter.hasNext())
		{
			Map.Entry<String,RFPropertiesImpl.Property> entry = iter.next();
            String tag = entry.getKey();
            RFPropertiesImpl.Property value = entry.getValue();
			
			if (tag.startsWith("submit_value"))
			{
				int ichDot = tag.indexOf('.');
				String key = tag.substring(ichDot + 1);
				Parameter param = new Parameter(key, value.toString());
				submitList.add(param);
			}
		}
		
		return submitList;
	}
	
	/**
	 * Same key-splitting rule as getSubmitParameters, for keys starting with "file_attachments";
	 * the values are later read as file paths by createMultipartPayload.
	 */
	public List<Parameter> getFileAttachments(RFPropertiesImpl properties)
	{
		List<Parameter> attachmentList = new ArrayList<Parameter>();
		
		Iterator<Map.Entry<String,RFPropertiesImpl.Property>> iter = properties.entrySet().iterator();
		
		while (iter.hasNext())
		{
			Map.Entry<String,RFPropertiesImpl.Property> entry = iter.next();
            String tag = entry.getKey();
            RFPropertiesImpl.Property value = entry.getValue();
			
			if (tag.startsWith("file_attachments"))
			{
				int ichDot = tag.indexOf('.');
				String key = tag.substring(ichDot + 1);
				Parameter param = new Parameter(key, value.toString());
				attachmentList.add(param);
			}
		}
		
		return attachmentList;
	}
	
	public void oAuthFromProperties(RFPropertiesImpl properties,
							        String authType,
							        String dataLocation,
                                    String method,
                                    Handler handler)
	{
		// A property that is absent comes back as null, and that null is passed into the service
		// builder and the client.
		String accessTokenUrl = properties.getStringProperty("oauth-access-token-url", null);
		// This one value is used both as the base of the authorization page URL and, inside the
		// clients, as the protected-resource prefix checked in onPageFinished.
		String protectedResourceUrl = properties.getStringProperty("oauth-authorize-url", null);
		String consumerKey = properties.getStringProperty("oauth-consumer-key", null);
		String consumerSecret = properties.getStringProperty("oauth-consumer-secret", null);
		String callbackUrl = properties.getStringProperty("oauth-callback-url", null);
		List<Parameter> submitParameters = getSubmitParameters(properties);
		List<Parameter> fileAttachments = getFileAttachments(properties);
		// Fixed to "code"; the 2.0 authorization URL sends it as response_type.
		String responseType = "code";
		
		// Only the exact string "OAUTH" selects the 1.0a flow; any other value selects 2.0, and a
		// null authType throws NullPointerException here.
		if (authType.equals("OAUTH"))
		{
			String requestTokenUrl = properties.getStringProperty("oauth-request-token-url", null);
			// The 1.0a flow is given no file attachments, method or handler; its client always
			// sends the data request as a POST.
			oauth10a(requestTokenUrl,
				     accessTokenUrl,
				     protectedResourceUrl,
				     dataLocation,
				     responseType,
				     consumerKey,
				     consumerSecret,
				     callbackUrl,
				     submitParameters);
		}
		else
		{			
			oauth20(accessTokenUrl,
					protectedResourceUrl,
					dataLocation,
					responseType,
					consumerKey,
					consumerSecret,
					callbackUrl,
					submitParameters,
					fileAttachments,
                    method.equalsIgnoreCase("post"),
                    handler);
		}
	}
	
	/**
	 * Runs on the calling thread and builds views through createWebViewDialog, so it has to be
	 * called on the UI thread. The authorization page loads at once; the token trade and data
	 * request happen later in OAuthWebViewClient20 when the WebView reaches the callback URL.
	 */
	public void oauth20(String accessTokenEndpoint,
						String authorizationUrl,
						String finalDataUrl,
						String responseType,
						String consumerKey,
						String consumerSecret,
						String callbackUrl,
						List<Parameter> submitParameters,
						List<Parameter> fileAttachments,
                        boolean fUsePost,
                        Handler handler)
	{
		ServiceBuilder serviceBuilder = new ServiceBuilder();
		serviceBuilder.provider(new RFOAuthApi20(accessTokenEndpoint,
												 authorizationUrl,
												 responseType));
		serviceBuilder.apiKey(consumerKey);
		serviceBuilder.apiSecret(consumerSecret);
		serviceBuilder.callback(callbackUrl);
		
		mOAuthService = serviceBuilder.build(); 
        // With a null token the 2.0 service returns the URL built by
        // RFOAuthApi20.getAuthorizationUrl from the builder's key and callback.
        String authorizationUrl2 = mOAuthService.getAuthorizationUrl(EMPTY_TOKEN);
		// Must run before the next lines, because it assigns the mWebView they configure and load.
		createWebViewDialog(mActivity);
		OAuthWebViewClient20 webViewClient = new OAuthWebViewClient20(callbackUrl,
																		 authorizationUrl,
																		 finalDataUrl,
																		 responseType,																		
																		 consumerKey,
                                                                         fUsePost,
                                                                         handler);
		webViewClient.setSubmitParameters(submitParameters);
		webViewClient.setFileAttachements(fileAttachments);
        webViewClient.setErrorCallback(mErrorCallback);
        webViewClient.setSuccessCallback(mSuccessCallback);
		mWebView.setWebViewClient(webViewClient);
		mWebView.loadUrl(authorizationUrl2);		

        // Cleared only after the client holds its own references, so the running flow keeps its
        // callbacks and the next flow does not reuse them.
        mErrorCallback = null;
        mSuccessCallback = null;
	}

    /**
     * Getting the request token is a network call, so it runs on a new thread, and the dialog work
     * is posted back with runOnUiThread. The method returns before the token arrives.
     */
    public void oauth10a(String requestTokenEndpoint,
                      String accessTokenEndpoint,
                      String authorizationBaseUrl,
                      String finalDataUrl,
                      String responseType,
                      String consumerKey,
                      String consumerSecret,
                      String callbackUrl,
                      List<Parameter> submitParameters)
    {

        ServiceBuilder serviceBuilder = new ServiceBuilder();
        serviceBuilder.provider(new RFOAuthApi10(requestTokenEndpoint,
                accessTokenEndpoint,
                authorizationBaseUrl));
        serviceBuilder.apiKey(consumerKey);
        serviceBuilder.apiSecret(consumerSecret);
        serviceBuilder.callback(callbackUrl);

        mOAuthService = serviceBuilder.build();
        // Copied into locals before the thread starts, because the fields are set to null at the
        // end of this method and the thread may read them later.
        RFOAuthCallback errorCallback = mErrorCallback;
        RFOAuthCallback successCallback = mSuccessCallback;

        // fetch the request token off the UI thread, then open the dialog on it
        new Thread(new Runnable() { public void run() {
        try
        {
            // A failure here or in building the URL lands in the catch below.
            Token requestToken = mOAuthService.getRequestToken();
            // RFOAuthApi10 appends the request token's value as oauth_token to the authorization
            // base URL.
            String authorizationUrl = mOAuthService.getAuthorizationUrl(requestToken);
            mActivity.runOnUiThread(new Runnable() { public void run() {
            createWebViewDialog(mActivity);
			OAuthWebViewClient10a webViewClient;

            webViewClient = new OAuthWebViewClient10a(callbackUrl,
                    authorizationBaseUrl,
                    finalDataUrl,
                    requestToken);
            webViewClient.setSubmitParameters(submitParameters);
            webViewClient.setErrorCallback(errorCallback);
            webViewClient.setSuccessCallback(successCallback);

            mWebView.setWebViewClient(webViewClient);
            mWebView.loadUrl(authorizationUrl);

            Log.d(TAG, "Authorization URL = " + authorizationUrl);
            }});
        }

        catch (Exception e)
        {
            // A failure before the dialog opens fires the provider's "failed" and "load-finished"
            // actions; the error callback is not called on this path.
            mDataProvider.executeMatchingActionsWithReferenceProviders("failed");
            mDataProvider.executeMatchingActionsWithReferenceProviders("load-finished");
        }
        }}).start();

        mErrorCallback = null;
        mSuccessCallback = null;
    }

	/**
	 * Uses endpoints supplied at run time, plus a fixed response type, in place of a provider's
	 * fixed URLs.
	 */
	public class RFOAuthApi20 extends DefaultApi20
	{
		protected String mAccessTokenEndpoint;
        protected String mAuthorizationUrl;
        protected String mResponseType;

		
		public RFOAuthApi20(String accessTokenEndpoint, String authorizationUrl, String responseType)
		{
			mAccessTokenEndpoint = accessTokenEndpoint;
            mAuthorizationUrl = authorizationUrl;
            mResponseType = responseType;
			// Registers grant_type=authorization_code through addQueryParameter when the API
			// object is built.
			addQueryParameter("grant_type", "authorization_code");
		}
		
		@Override
		public String getAccessTokenEndpoint()
		{
			return mAccessTokenEndpoint;
		}

		@Override
		public String getAuthorizationUrl(OAuthConfig config)
		{	
			// A callback that is not a valid URL makes this check throw with the given message.
			Preconditions.checkValidUrl(config.getCallback(), "Must provide a valid url as callback. OOB not supported");
			
			// Joins with "&", so the authorize URL must already hold a query. For example, base
			// "B?p=1", key "K" and response type "code" give
			// "B?p=1&client_id=K&redirect_uri=<encoded callback>&response_type=code". Only the
			// callback is URL-encoded; the key and any scope are appended as they are.
			String authorizationUrl = mAuthorizationUrl + 
									  "&client_id=" + config.getApiKey() + 
									  "&redirect_uri=" + OAuthEncoder.encode(config.getCallback()) + 
									  "&response_type=" + mResponseType;

			if(config.hasScope()) 
			{
				authorizationUrl = authorizationUrl + "&scope=" + config.getScope();
			}
			
			return authorizationUrl;			  
		}
	
		@Override
		public Verb getAccessTokenVerb()
		{
		    // The code is traded for an access token with a POST to the access token endpoint.
		    return Verb.POST;
		}
	}
	
	/**
	 * OAuth 1.0a endpoints supplied at run time.
	 */
	public class RFOAuthApi10 extends DefaultApi10a
	{
		protected String mRequestTokenEndpoint;
		protected String mAccessTokenEndpoint;
		protected String mAuthorizationUrl;

		public RFOAuthApi10(String requestTokenEndpoint,
							String accessTokenEndpoint,
							String authorizationUrl)
		{
			mRequestTokenEndpoint = requestTokenEndpoint;
			mAccessTokenEndpoint = accessTokenEndpoint;
			mAuthorizationUrl = authorizationUrl;
		}

		@Override
		public String getAccessTokenEndpoint()
		{
			return mAccessTokenEndpoint;
		}

		@Override
		public String getRequestTokenEndpoint()
		{
			return mRequestTokenEndpoint;
		}

		@Override
		public String getAuthorizationUrl(Token arg0)
		{
			// Appends with "?", so the base URL must have no query of its own. A null token throws
			// NullPointerException.
			return mAuthorizationUrl + "?oauth_token=" + arg0.getToken();
		}

	}

    /**
     * Handles result messages for a client. A message with what 0 carries an HttpURLConnection
     * whose body is read and passed to the client's onSuccess. Any other value carries an
     * Exception, which is only logged. Read failures are logged and onSuccess is not called.
     */
    protected class TestHandler extends Handler
    {
        protected final String TAG =  "TestHandler";
        protected OAuthWebViewClient mWebViewClient;

        public TestHandler(OAuthWebViewClient webViewClient)
        {
            mWebViewClient = webViewClient;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0) // Success
            {
                HttpURLConnection urlConnection = (HttpURLConnection) msg.obj;
                try
                {
                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                    String result = FileUtility.readToString(is);
                    mWebViewClient.onSuccess(result);
                    Log.d(TAG, "result = " + result);
                }
                catch (Exception e)
                {
                    Utility.LogException(TAG, e);
                }
            }
            else
            {
                Exception ex = (Exception) msg.obj;
                Utility.LogException(TAG, ex);
            }
        }
    }

	/**
	 * Base client holding the URLs, parameter lists and callbacks that both flows use. As an inner
	 * class it reaches the outer instance's mDataProvider, mDialog and mOAuthService. The
	 * subclasses override a navigation hook to catch the callback URL.
	 */
	public class OAuthWebViewClient extends WebViewClient
	{
		protected final String TAG = "OAuthWebViewClient";
		
		/**
		 * Set true by the subclasses when they see a navigation; only read by the onPageFinished
		 * check.
		 */
		protected boolean mfRedirected;
		protected String mCallbackUrl;
		protected String mProtectedResourceUrl;
		protected String mDataLocationUrl;
		/**
		 * Starts as an empty list, but setSubmitParameters stores the caller's list reference, so
		 * addSubmitParameter then appends to that caller's list, and a null list makes it throw.
		 */
		protected List<Parameter> mSubmitParameterList = new ArrayList<Parameter>();
		protected List<Parameter> mFileAttachments;
		protected RFOAuthCallback mSuccessCallback = null;
		protected RFOAuthCallback mErrorCallback = null;
		
		public OAuthWebViewClient(String callbackUrl,
								  String protectedResourceUrl,
								  String dataLocationUrl)
		{
			mCallbackUrl = callbackUrl;
			mProtectedResourceUrl = protectedResourceUrl;
			mDataLocationUrl = dataLocationUrl;
			mfRedirected = false;
			mFileAttachments = new ArrayList<Parameter>();
		}

		public void setSuccessCallback(RFOAuthCallback callback)
		{
			mSuccessCallback = callback;
		}

        /**
         * When called from the subclasses this runs on their background thread, so the error
         * callback runs off the UI thread.
         */
        public void onError(String message)
        {
            mDataProvider.executeMatchingActionsWithReferenceProviders("failed");
            mDataProvider.executeMatchingActionsWithReferenceProviders("load-finished");

            // send errors if any callback
            if (mErrorCallback != null)
            {
                mErrorCallback.run(message);
            }
        }

		/**
		 * Stores the body as "raw-data-response" before running the success callback, so the
		 * callback can read that property. A failure to store it is only logged and the callback
		 * still runs. Like onError, it runs on the background thread.
		 */
		public void onSuccess(String message)
		{
            mDataProvider.executeMatchingActionsWithReferenceProviders("success");
			mDataProvider.executeMatchingActions("load-finished");

            // Set raw data response property
            try
            {
                mDataProvider.setStringProperty("raw-data-response", message);
            }
            catch(RFShortcodeException e)
            {
                Log.e(TAG, "Error setting raw data response on oauth success: " + e.getMessage());
            }

			// send results if any callback
			if (mSuccessCallback != null)
			{
				mSuccessCallback.run(message);
			}
		}

        public void setErrorCallback(RFOAuthCallback callback)
        {
            mErrorCallback = callback;
        }
		
		public void setSubmitParameters(List<Parameter> parameterList)
		{
			mSubmitParameterList = parameterList;
		}
		
		public void setFileAttachements(List<Parameter> parameterList)
		{
			mFileAttachments = parameterList;
		}
		
		public void addSubmitParameter(String name, String value)
		{
			Parameter parameter = new Parameter(name, value);
			mSubmitParameterList.add(parameter);
		}
		
		public void addFileAttachment(String name, String value)
		{
			Parameter parameter = new Parameter(name, value);
			mFileAttachments.add(parameter);
		}
		
		public List<Parameter> getSubmitParameters()
		{
			return mSubmitParameterList;
		}
		
		public List<Parameter> getFileAttachments()
		{
			return mFileAttachments;
		}
		
		/**
		 * Copies each submit parameter into the operation's query string; a null list adds
		 * nothing.
		 */
		public void addSubmitParametersURL(NetworkOperation networkOperation)
		{
			if (mSubmitParameterList != null)
			{
				Iterator<Parameter> iterParam = mSubmitParameterList.iterator();
				while (iterParam.hasNext())
				{
					Parameter param = iterParam.next();
					networkOperation.addQueryParameter(param.getKey(), param.getValue());
				}
			}
		}
		
		/**
		 * Same as addSubmitParametersURL, but each parameter is added as a post value.
		 */
		public void addSubmitParametersPost(NetworkOperation networkOperation)
		{
			if (mSubmitParameterList != null)
			{
				Iterator<Parameter> iterParam = mSubmitParameterList.iterator();
				while (iterParam.hasNext())
				{					
					Parameter param = iterParam.next();
					networkOperation.addPostValue(param.getKey(), param.getValue());
				}
			}
		}
	
		/**
		 * Adds the submit parameters as form body parameters of the request; the 1.0a client calls
		 * this before signing.
		 */
		public void addSubmitParametersBody(OAuthRequest request)
		{
			if (mSubmitParameterList != null)
			{
				Iterator<Parameter> iterParam = mSubmitParameterList.iterator();
				while (iterParam.hasNext())
				{
					Parameter param = iterParam.next();
					request.addBodyParameter(param.getKey(), param.getValue());
				}
			}
		}
	
		public void addSubmitParametersURL(OAuthRequest request)
		{
			if (mSubmitParameterList != null)
			{
				Iterator<Parameter> iterParam = mSubmitParameterList.iterator();
				while (iterParam.hasNext())
				{
					Parameter param = iterParam.next();
					request.addQuerystringParameter(param.getKey(), param.getValue());
				}
			}
		}
		
		/**
		 * Builds a multipart body in memory, with string parts for the submit parameters first and
		 * then one file part per attachment. It sets the serialized bytes as the payload and
		 * copies the entity's Content-Type header onto the request. An encoding or I/O error is
		 * only logged and leaves the request without that payload.
		 */
		public void createMultipartPayload(OAuthRequest request)
		{
			try
			{
		        MultipartEntity entity = new MultipartEntity();
		        
		        // add submit parameters
		        if (mSubmitParameterList != null)
		        {
			        Iterator<Parameter> iterParam = mSubmitParameterList.iterator();
			        while (iterParam.hasNext())
			        {
			        	Parameter param = iterParam.next();
			        	ContentBody cBody = (ContentBody) new StringBody(param.getValue());                             
			        	entity.addPart(param.getKey(), cBody);     
			        }
		        }
		        
		        // add file attachments
		        if (mFileAttachments != null)
		        {
		        	Iterator<Parameter> iterParam = mFileAttachments.iterator();
			        while (iterParam.hasNext())
			        {
			        	Parameter param = iterParam.next();
			        	// Removes every "file:" in the value, so "file:/sdcard/a.jpg" becomes
			        	// "/sdcard/a.jpg".
			        	String path = param.getValue().replace("file:", "");  
			        	File file = new File(path);
			        	// A missing or empty file reads as length 0 and is only logged; its part
			        	// is still added.
			        	if (file.length() == 0)
			        	{
			        		Log.e(TAG, "Could not load FileAttachment");
			        	}
			        	ContentBody cBody = new FileBody(file);                             
			        	entity.addPart(param.getKey(), cBody);     
			        }
		        }
		        
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        entity.writeTo(out);
		        request.addPayload(out.toByteArray());
		        // The multipart Content-Type header carries the part boundary, so the header must
		        // come from the same entity that wrote the payload.
		        request.addHeader(entity.getContentType().getName(), entity.getContentType().getValue());
			}
			catch (UnsupportedEncodingException e) 
			{
				Log.e(TAG, "Creating Multipart OAuth Body: " + e.getMessage());
			}
			catch (IOException e)
			{
				Log.e(TAG, "Creating Multipart OAuth Body: " + e.getMessage());
			}
		}		
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			Log.e(TAG, "WebView Error: " + description);
		}
		
		@Override
        public void onPageFinished(WebView view, String url)
		{
			// Only logs when the protected resource page finishes before any navigation was
			// intercepted; it does not stop the flow.
			if (!mfRedirected && url.startsWith(mProtectedResourceUrl))
			{
				String message = "how did we navigate to the protected resource URL without a redirection? URL = " + mProtectedResourceUrl;
				Log.e(TAG, message);
			}
			Log.d(TAG, "WebView PageFinished: " + url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			Log.d(TAG, "WebView PageStarted: " + url);		
		}
	}
	
	/**
	 * OAuth 2.0 client that catches the redirect to the callback URL in shouldOverrideUrlLoading
	 * and does the token trade and the data request there.
	 */
	public class OAuthWebViewClient20 extends OAuthWebViewClient
	{
		protected final String TAG = "OAuthWebViewClient20";
		
		protected String mResponseType;
		protected String mConsumerKey;
		protected boolean mfUsePost;
        protected Handler mHandler;

		public OAuthWebViewClient20(String callbackUrl,
									String protectedResourceUrl,
									String dataLocationUrl,
									String responseType,									
									String consumerKey,
                                    boolean fUsePost,
                                    Handler handler)
		{
			super(callbackUrl, protectedResourceUrl, dataLocationUrl);
			mResponseType = responseType;
			mConsumerKey = consumerKey;
			mfUsePost = fUsePost;
            mHandler = handler;
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView webview, String url)
		{
			// Returning true keeps the WebView from loading the callback URL itself.
			boolean fOverride = true;
			// Set for every intercepted URL, not only for the callback.
			mfRedirected = true;
			
			if (url.startsWith(mCallbackUrl))
			{
				// trade the code and request the data off the UI thread
				new Thread(new Runnable() { public void run() {
				// The access-token trade and the data request are network calls, so they run on
				// this thread.
				try 
				{
					mDialog.dismiss();
					Uri uri = Uri.parse(url);
					// If the callback carries no code, nothing below runs: the dialog closes and
					// neither onSuccess nor onError is called.
					String verifierString = uri.getQueryParameter(OAUTH_RESPONSE_TYPE_CODE); 
					
		            if (verifierString != null)
		            {
		                Verifier verifier = new Verifier(verifierString);
		                Log.d(TAG, "Trading the Request Token for an Access Token...");
		                // The service posts the code to the access token endpoint, as
		                // RFOAuthApi20.getAccessTokenVerb sets.
		                Token accessToken = mOAuthService.getAccessToken(EMPTY_TOKEN, verifier);
                        try{
                            // Stored for later use by the provider; a failure to store it is
                            // ignored and the request still goes out.
                            mDataProvider.setStringProperty("access-token", accessToken.getToken());
                        }catch(RFShortcodeException e){}
		                
		                Log.d(TAG, "Got the Access Token!");

                        OAuthRequest request;

		                if (mfUsePost)
		                {
			                request = new OAuthRequest(Verb.POST, mDataLocationUrl);
			                
			                // If there are some file attachments, then send them as Multipart/mixed body
			                if (mFileAttachments.size() > 0)
			                {
			                	// can't have extra param so just sign the request
			                	mOAuthService.signRequest(accessToken, request);	
			                	createMultipartPayload(request);
			                }
			                else // if there aren't file attachments, add values as body params
			                {
				                request.addBodyParameter(OAUTH_OAUTH_TOKEN, accessToken.getToken());
				                request.addBodyParameter(OAUTH_ACCESS_TOKEN, accessToken.getToken());
				                addSubmitParametersURL(request);
			                }
		                }
		                else
		                {
			                // For GET, the token under both names and all submit parameters go in
			                // the query string.
			                request = new OAuthRequest(Verb.GET, mDataLocationUrl);
			                request.addQuerystringParameter(OAUTH_OAUTH_TOKEN, accessToken.getToken());
			                request.addQuerystringParameter(OAUTH_ACCESS_TOKEN, accessToken.getToken());
			                addSubmitParametersURL(request);
		                }

                        Response response = request.send();
		                
		                Log.d(TAG, "code = " + response.getCode());
		                Log.d(TAG, "body = " + response.getBody());

                        // The body goes to onSuccess whatever the HTTP status; a 401 body is
                        // reported the same way as a 200 one.
                        onSuccess(response.getBody());
		            }
				} 
				catch (OAuthException oaex)
				{
                    onError(oaex.getMessage());
					Utility.LogException(TAG, oaex);
				}
				}}).start();
			}
			else
			{
				// The base WebViewClient returns false, so the WebView loads every other URL
				// itself.
				fOverride = super.shouldOverrideUrlLoading(webview, url);
			}
			
			return fOverride;
        }
	}
	
	/**
	 * OAuth 1.0a client that watches page starts rather than overriding URL loading, so the
	 * WebView still begins loading the callback page while the trade runs.
	 */
	public class OAuthWebViewClient10a extends OAuthWebViewClient
	{
		protected final String TAG = "OAuthWebViewClient10a";

        protected Token mRequestToken;

        public OAuthWebViewClient10a(String callbackUrl,
                String protectedResourceUrl,
                String dataLocationUrl,
                Token requestToken)
        {
            super(callbackUrl, protectedResourceUrl, dataLocationUrl);
            mRequestToken = requestToken;
        }

		@Override
		public void onPageStarted(WebView webview, String url, Bitmap favicon)
		{
            // Set on every page start, including the authorization page itself.
            mfRedirected = true;

            if (url.startsWith(mCallbackUrl))
            {
                // trade the verifier and request the data off the UI thread
                new Thread(new Runnable() { public void run() {
                try
                {
					mDialog.dismiss();

                    Uri uri = Uri.parse(url);
                    // If the verifier is absent, nothing below runs and neither onSuccess nor
                    // onError is called.
                    String verifierString = uri.getQueryParameter(OAUTH_VERIFIER);

                    if (verifierString != null)
                    {
                        Verifier verifier = new Verifier(verifierString);
                        Log.d(TAG, "Trading the Request Token for an Access Token...");
                        // Trades the request token from oauth10a together with the verifier for an
                        // access token.
                        Token accessToken = mOAuthService.getAccessToken(mRequestToken, verifier);

                        Log.d(TAG, "Got the Access Token!");

                        try{
                            mDataProvider.setStringProperty("access-token", accessToken.getToken());
                        }catch(RFShortcodeException e){}

                        // The verifier and submit parameters are added as form parameters before
                        // signRequest, so they are part of what the OAuth 1.0a signature covers;
                        // adding them after signing would leave them out of it.
                        OAuthRequest request = new OAuthRequest(Verb.POST, mDataLocationUrl);
                        request.addBodyParameter(OAUTH_VERIFIER, verifierString);
						addSubmitParametersBody(request);
                        mOAuthService.signRequest(accessToken, request);
                        Response response = request.send();

                        Log.d(TAG, "Got it! Lets see what we found...");
                        Log.d(TAG, "code = " + response.getCode());
                        String body = response.getBody();
                        Log.d(TAG, "body = " + body);

                        // The body goes to onSuccess whatever the HTTP status.
                        onSuccess(body);
                    }
                }
                catch (OAuthException oaex)
                {
                    onError(oaex.getMessage());
                    Utility.LogException(TAG, oaex);
                }
                }}).start();
            }
        }
	}

	/**
	 * Each call builds a new dialog and WebView and replaces the outer fields, then shows the
	 * dialog; it must run on the UI thread. The dialog can be cancelled, and since no cancel
	 * listener is set, cancelling fires no action or callback.
	 */
	public void createWebViewDialog(Activity activity)
	{	
		mDialog = new Dialog(activity);    
		mDialog.setCancelable(true);  
		mDialog.setTitle("Authorize");
		mWebView = new WebView(activity);     
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Gives the WebView focus on touch down or up when it lacks it, so fields in the page can
		// take keyboard input. Returning false lets the WebView still handle the touch.
		mWebView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) 
					{
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mDialog.addContentView(mWebView, webViewLayoutParams);	
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Starts from the dialog window's current attributes so only the fields set below change.
		lp.copyFrom(mDialog.getWindow().getAttributes());
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.FILL_PARENT;
		lp.verticalMargin = 50;
		lp.horizontalMargin = 40;
		// Resizes the window when the soft keyboard opens, so the page's input fields stay
		// visible.
		lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		mDialog.getWindow().setAttributes(lp);
		mDialog.show();
	}
	
	/**
	 * Click listener that only dismisses the dialog it is attached to.
	 */
	public class DismissDialog implements DialogInterface.OnClickListener 
	{
		@Override
		public void onClick(DialogInterface dialog, int which) 
		{
			dialog.dismiss();
		}
		
	}
}
