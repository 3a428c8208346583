/*
 * Runs HTTP requests described by Intent extras on the IntentService worker thread and reports
 * every outcome through a ResultReceiver carried in the same intent. onHandleIntent checks
 * connectivity and credentials, builds the URL from endpoint and method, and then either reports a
 * cached hit or runs a GET or a POST. Both request methods open the connection through
 * buildUrlConnection and turn 404, 401 and I/O failures into NetworkServiceException. They then
 * pass the body to readResponse, which reads it as a string and may store it in the text cache.
 * The cache key is the GET-style URL from buildGetUrl for both methods, so lookup and storage
 * agree.
 */
package com.dalrilio.viz.network;

import static com.dalrilio.viz.network.NetworkServiceConstants.NetworkServiceAuthType.BASIC;
import static com.dalrilio.viz.network.NetworkServiceResponse.NetworkServiceErrorType.BAD_REQUEST_PARAMS;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.network.NetworkServiceConstants.NetworkServiceAuthType;
import com.dalrilio.viz.network.NetworkServiceConstants.NetworkServiceParam;
import com.dalrilio.viz.network.NetworkServiceConstants.NetworkServiceStatus;
import com.dalrilio.viz.network.NetworkServiceResponse.NetworkServiceErrorType;
import com.dalrilio.viz.network.NetworkUtil.RequestMethod;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.StringUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class NetworkService extends IntentService {
  
  static final String TAG = NetworkService.class.getSimpleName();
  
  ////////////////////// PRIVATE CONSTANTS //////////////////////
  
  // Constants used to piece together GET request strings
  static final String QUESTION_MARK = "?";
  /**
   * Separates the name=value pairs in buildParamString; with EQUALS it forms both the GET query
   * and the POST body.
   */
  static final String AMPERSAND = "&";
  static final String EQUALS = "=";
  
  /**
   * Sent as the user-agent header on each connection built by buildUrlConnection.
   */
  static final String USER_AGENT_ANDROID = "ANDROID";
  /**
   * Applied to both the connect and the read timeout, in milliseconds as HttpURLConnection
   * expects.
   */
  private static final int DEFAULT_TIMEOUT = 15*1000; // 15 seconds
  
  ////////////////////// PRIVATE VARIABLES //////////////////////
  
  private int attemptingNetworkConnectMessageId = -1; 
  
  ////////////////////// SERVICE LIFECYCLE METHODS //////////////////////
  
  public NetworkService() {
    // IntentService uses this name for its worker thread, on which each intent is handled in turn.
    super("RF_NetworkService");
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    Log.d(TAG, "** SERVICE CREATED **");
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "** SERVICE DESTROYED **");
  }
  
  ////////////////////// SERVICE METHODS //////////////////////
  
  @SuppressWarnings("unchecked")
  @Override
  protected void onHandleIntent(Intent intent) {
    // Pull messenger from incoming intent; this is how we send messages back to the ResultReceiver
    System.out.println("start NETWORK_SERVICE");
    // Every status, including NO_NETWORK and auth failures, goes out through this receiver, so the
    // intent must carry it.
    ResultReceiver outMessenger = intent.getParcelableExtra(NetworkServiceParam.RESULT_RECEIVER);
    Bundle returnBundle = new Bundle(); // hand this to the messenger; will include NetworkServiceResponse
    
    // get service method for pass back
    String serviceMethod = intent.getStringExtra(NetworkServiceParam.SERVICE_METHOD);
    // The method is echoed in every bundle so the receiver can tell which call a status belongs
    // to.
    returnBundle.putString(NetworkServiceParam.SERVICE_METHOD, serviceMethod);
    
    // connectivity check
    if (!checkNetworkAvailability(returnBundle)) {
      // No request is made and no RESPONSE is added; the receiver gets only the service method.
      outMessenger.send(NetworkServiceStatus.NO_NETWORK, returnBundle);
    } else {
      // check authentication params
      boolean mustBeAuthenticated = intent.getBooleanExtra(NetworkServiceParam.MUST_BE_AUTHENTICATED, true);
      NetworkServiceAuthType authType = null;
      String userName = null;
      String passwd = null;
      // Authentication counts as required when the extra is absent; when it is not required,
      // authType stays null and buildUrlConnection adds no Authorization header.
      if ( mustBeAuthenticated ) {
        // determine auth type
        authType = intent.hasExtra(NetworkServiceParam.AUTH_TYPE)
                      ? (NetworkServiceAuthType) intent.getSerializableExtra(NetworkServiceParam.AUTH_TYPE)
                      : BASIC;
        // add check for other auth types here if encountered
        if ( authType == BASIC ) {
          // Only the presence of the extras is checked, not their values; missing either one
          // yields a synthetic 401 response and USER_AUTH_REQUIRED before RUNNING is ever sent.
          boolean hasUsername = intent.hasExtra(NetworkServiceParam.AUTH_USER);
          boolean hasPasswd = intent.hasExtra(NetworkServiceParam.AUTH_PASS);
          if (!(hasUsername && hasPasswd)) {
            NetworkServiceResponse response = new NetworkServiceResponse(HttpURLConnection.HTTP_UNAUTHORIZED);
            returnBundle.putParcelable(NetworkServiceParam.RESPONSE, response);
            outMessenger.send(NetworkServiceStatus.USER_AUTH_REQUIRED, returnBundle);
            return;
          }
        }
        // TODO check for other auth types here, if encountered
        userName = intent.getStringExtra(NetworkServiceParam.AUTH_USER);
        passwd = intent.getStringExtra(NetworkServiceParam.AUTH_PASS);
      }
      
      // pull service endpoint from intent
      String serviceEndpoint = intent.getStringExtra(NetworkServiceParam.SERVICE_ENDPOINT);
      // Plain concatenation with no separator: endpoint ".../v1/" and method "items" give
      // ".../v1/items", while endpoint ".../v1" gives ".../v1items".
      String url = serviceEndpoint + serviceMethod; // TODO what about trailing slash?
      // Only POST takes the POST branch below; the GET default and any other value are sent as a
      // GET.
      RequestMethod requestMethod = intent.hasExtra(NetworkServiceParam.REQUEST_METHOD)
                                      ? (RequestMethod)intent.getSerializableExtra(NetworkServiceParam.REQUEST_METHOD)
                                      : RequestMethod.GET;
      // Defaults to 5 and is passed to both execute methods.
      int numRetries = intent.getIntExtra(NetworkServiceParam.NUM_RETRIES, 5);
      
      // send a message indicating that we are starting
      outMessenger.send(NetworkServiceStatus.RUNNING, returnBundle);
      
      // pack up params
      ArrayList<RequestParam> params = intent.getParcelableArrayListExtra(NetworkServiceParam.PARAMS);
      // Caching is off unless requested; when it is on, both the lookup here and the storage in
      // readResponse key on the GET-style URL.
      boolean doCache = intent.getBooleanExtra(NetworkServiceParam.DO_CACHE, false);
      String cacheKey = null;
      try {
        cacheKey = buildGetUrl(url, params);
      } catch ( NetworkServiceException e ) {
        // no cache lookup; the request below reports the params error
      }
      // On a hit no request is sent: FINISHED goes out with IS_CACHED set and no RESPONSE in the
      // bundle.
      if ( doCache && cacheKey != null && Config.getTextCache().getInputSource(cacheKey) != null ) {
        // if we have already cached results, indicate to client that they will be coming from cache
        returnBundle.putBoolean(NetworkServiceParam.IS_CACHED, true);
        outMessenger.send(NetworkServiceStatus.FINISHED, returnBundle);
      } else {
        // execute request
        try {
          NetworkServiceResponse response;
          if (RequestMethod.POST == requestMethod) {
            response = executePostRequest(url, params, numRetries, userName, passwd, authType, doCache);
          } else {
            response = executeGetRequest(url, params, numRetries, userName, passwd, authType, doCache);
          }
          returnBundle.putParcelable(NetworkServiceParam.RESPONSE, response);
          // FINISHED for a success status, USER_AUTH_REQUIRED for an authentication error and
          // ERROR otherwise; NetworkServiceResponse decides which codes fall in each group.
          int result = response.wasSuccessStatus() 
              ? NetworkServiceStatus.FINISHED // retrieved and success response 
              : response.wasAuthenticationError() 
                  ? NetworkServiceStatus.USER_AUTH_REQUIRED // failed b/c user has invalid credentials 
                  : NetworkServiceStatus.ERROR; // retrieved and error status code
          outMessenger.send(result, returnBundle);
        } catch ( Exception e ) {
          String errType;
          // A NetworkServiceException carries the HTTP code and a typed error, so a 404 arrives as
          // a response with code 404 and type URL_NOT_FOUND; any other exception gets its class
          // name as the type and no RESPONSE.
          if ( e instanceof NetworkServiceException ) {
            returnBundle.putParcelable(NetworkServiceParam.RESPONSE, new NetworkServiceResponse(((NetworkServiceException)e).responseCode));
            errType = ((NetworkServiceException)e).errorType.name();
          } else {
            errType = e.getClass().getSimpleName();
          }
          returnBundle.putString(NetworkServiceParam.ERROR_MESSAGE, e.getMessage());
          returnBundle.putString(NetworkServiceParam.ERROR_TYPE, errType);
          outMessenger.send(NetworkServiceStatus.ERROR, returnBundle);
        }
      }
    }

  }
  
  // TODO retry logic
  private NetworkServiceResponse executeGetRequest(final String fullUrl, 
                                                   final ArrayList<RequestParam> params,
                                                   final int numRetries,
                                                   final String userName,
                                                   final String passwd,
                                                   final NetworkServiceAuthType authType,
                                                   final boolean doCache) throws NetworkServiceException {
    
    // Stays -1 until a status has been read, so failures while connecting report -1 in the
    // exception.
    int responseCode = -1;
    // add params
    String requestUrl = buildGetUrl(fullUrl, params);
    HttpURLConnection urlConnection;
    InputStream inStream;
    try {
      urlConnection = buildUrlConnection(requestUrl, userName, passwd, authType);
      urlConnection.connect();
      responseCode = urlConnection.getResponseCode();
      // 404 and 401 become typed exceptions before any body is read.
      if ( HttpURLConnection.HTTP_NOT_FOUND == responseCode ) {
        throw new NetworkServiceException(new Exception(), responseCode, NetworkServiceErrorType.URL_NOT_FOUND);
      } else if ( HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
        throw new NetworkServiceException(new Exception(), responseCode, NetworkServiceErrorType.UNAUTHORIZED);
      }
      // For other codes of 400 or above, HttpURLConnection throws an IOException here, which the
      // catch below reports as INPUT_OUTPUT_ERROR along with the code already read, for example
      // 500.
      inStream = urlConnection.getInputStream();
    } catch ( MalformedURLException e ) {
      // These three exception types extend IOException, so their catches must come before the
      // IOException one; reversing the order would not compile.
      Log.e(TAG, "ERROR - Malformed URL encountered in NetworkServiceResponse.executeApiGet(). URL = " + requestUrl, e);
      throw new NetworkServiceException(e, responseCode, NetworkServiceErrorType.MALFORMED_URL);
    } catch ( UnknownHostException e ) {
      Log.e(TAG, "ERROR - UnknownHostException encountered while opening URLConnection in NetworkServiceResponse.executeApiGet(). URL = " + requestUrl, e);
      throw new NetworkServiceException(e, responseCode, NetworkServiceErrorType.UNKNOWN_HOST);
    } catch ( ProtocolException e ) {
      Log.e(TAG, "ERROR - ProtocolException encountered while opening URLConnection in NetworkServiceResponse.executeApiGet(). URL = " + requestUrl, e);
      throw new NetworkServiceException(e, responseCode, NetworkServiceErrorType.PROTOCOL_ERROR);
    } catch ( IOException e ) {
      Log.e(TAG, "ERROR - IOException encountered while opening URLConnection in NetworkServiceResponse.executeApiGet(). URL = " + requestUrl, e);
      throw new NetworkServiceException(e, responseCode, NetworkServiceErrorType.INPUT_OUTPUT_ERROR);
    }
    return readResponse(requestUrl, urlConnection, inStream, responseCode, doCache);                                                 
  }
  
  private NetworkServiceResponse executePostRequest(final String fullUrl, 
                                                    final ArrayList<RequestParam> params,
                                                    final int numRetries,
                                                    final String userName,
                                                    final String passwd,
                                                    final NetworkServiceAuthType authType,
                                                    final boolean doCache) throws NetworkServiceException {
    
    int responseCode = -1;
    // build URL
    HttpURLConnection urlConnection;
    InputStream inStream;
    try {
      urlConnection = buildUrlConnection(fullUrl, userName, passwd, authType);
      // Must be set before getOutputStream so the connection accepts a request body, which also
      // makes HttpURLConnection send the request as a POST.
      urlConnection.setDoOutput(true);
      
      // build params
      String serviceParams = buildParamString(params);
      
      // write out params
      urlConnection.setFixedLengthStreamingMode(serviceParams.length());
      // The body is the same name=value string a GET would place after the question mark, written
      // as UTF-8.
      OutputStream outStream = urlConnection.getOutputStream();
      
      // write request params
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
      // Flushing and closing complete the fixed-length body; the response code is read only after
      // the body is fully written.
      writer.write(serviceParams);
      writer.flush();
      writer.close();
      outStream.close();
      
      // get response code
      responseCode = urlConnection.getResponseCode();
      // Same 404 and 401 mapping as the GET path.
      if ( HttpURLConnection.HTTP_NOT_FOUND == responseCode ) {
        throw new NetworkServiceException(new Exception(), responseCode, NetworkServiceErrorType.URL_NOT_FOUND);
      } else if ( HttpURLConnection.HTTP_UNAUTHORIZED == responseCode) {
        throw new NetworkServiceException(new Exception(), responseCode, NetworkServiceErrorType.UNAUTHORIZED);
      }
      
      // retrieve results
      inStream = urlConnection.getInputStream();
    } catch ( MalformedURLException e ) {
      Log.e(TAG, "ERROR - Malformed URL encountered in NetworkServiceResponse.executeApiGet(). URL = " + fullUrl, e);
      throw new NetworkServiceException(e, responseCode, NetworkServiceErrorType.MALFORMED_URL);
    } catch ( UnknownHostException e ) {
      Log.e(TAG, "ERROR - UnknownHostException encountered while opening URLConnection in NetworkServiceResponse.executeApiGet(). URL = " + fullUrl, e);
      throw new NetworkServiceException(e, responseCode, NetworkServiceErrorType.UNKNOWN_HOST);
    } catch ( ProtocolException e ) {
      Log.e(TAG, "ERROR - ProtocolException encountered while opening URLConnection in NetworkServiceResponse.executeApiGet(). URL = " + fullUrl, e);
      throw new NetworkServiceException(e, responseCode, NetworkServiceErrorType.PROTOCOL_ERROR);
    } catch ( IOException e ) {
      Log.e(TAG, "ERROR - IOException encountered while opening URLConnection in NetworkServiceResponse.executeApiGet(). URL = " + fullUrl, e);
      throw new NetworkServiceException(e, responseCode, NetworkServiceErrorType.INPUT_OUTPUT_ERROR);
    }
    
    // return response
    return readResponse(buildGetUrl(fullUrl, params), urlConnection, inStream, responseCode, doCache);
  }
  
  /**
   * Reads the whole body into one string, closes the stream whatever happens, and returns the body
   * together with the status code given.
   */
  private NetworkServiceResponse readResponse(final String fullUrl, HttpURLConnection urlConnection, 
                                              InputStream inStream, int responseCode, boolean doCache) throws NetworkServiceException {
    String stringResponse = null;
    if ( urlConnection != null ) {
      try {
        stringResponse = FileUtility.readString(inStream);
        if ( doCache ) {
          // Stored under the GET-style URL, the same key onHandleIntent looks up, so a later
          // doCache request with the same URL and params is answered from the cache.
          Config.getTextCache().addText(fullUrl, stringResponse);
        }
      } catch ( IOException e ) {
        Log.e(TAG, "ERROR - IOException reading response in NetworkServiceResponse.executeApiGet(). URL = " + fullUrl, e);
        // A read failure after a good status still reports as INPUT_OUTPUT_ERROR and carries that
        // status code.
        throw new NetworkServiceException(e, responseCode, NetworkServiceErrorType.INPUT_OUTPUT_ERROR);
      } finally {
        if ( inStream != null ) {
          try {
            inStream.close();
          } catch ( IOException e ) {
            // do nothing
          }
        }
      }
    }
    // When there is no connection, the body stays null and only the code is returned.
    return new NetworkServiceResponse(responseCode, stringResponse);
  }
  
  /**
   * For BASIC, user "u" and password "p" become "u:p", which is Base64-encoded to the header
   * "Basic dTpw"; NO_WRAP keeps the header free of line breaks.
   */
  private HttpURLConnection buildUrlConnection(String serviceUrl, String username, String password,
                                               NetworkServiceAuthType authType) 
                                                   throws MalformedURLException, IOException {
    HttpURLConnection urlConnection = buildUrlConnection(serviceUrl);
    if ( authType == BASIC ) {
      String userpass = username + ":" + password;
      String auth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
      urlConnection.setRequestProperty("Authorization", auth);
    }
    return urlConnection;
  }
  
  /**
   * openConnection does not connect yet, so the timeouts and headers set here take effect when the
   * caller connects or writes.
   */
  private HttpURLConnection buildUrlConnection(String serviceUrl) throws MalformedURLException, IOException {
    URL url = new URL(serviceUrl);
    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
    urlConnection.setReadTimeout(DEFAULT_TIMEOUT);
    urlConnection.setConnectTimeout(DEFAULT_TIMEOUT);
    urlConnection.setRequestProperty("user-agent", USER_AGENT_ANDROID);
    // Sends the device name from Build.DEVICE as a custom header.
    urlConnection.setRequestProperty("device", Build.DEVICE);
    return urlConnection;
  }
  
  /**
   * Delegates to NetworkUtil with the service's base context and
   * attemptingNetworkConnectMessageId.
   */
  private boolean checkNetworkAvailability(Bundle bundle) {
    return NetworkUtil.isNetworkAvailable(getBaseContext(), attemptingNetworkConnectMessageId);// TODO move this out; done so can pass assisted dialog message ID
  }
  
  /**
   * Adds the encoded parameters after a question mark: "u" with a=1 and b=2 gives "u?a=1&b=2";
   * with no params, or only empty values, the URL comes back unchanged.
   */
  private String buildGetUrl(String url, List<RequestParam> params) throws NetworkServiceException {
    if ( params != null && params.size() != 0 ) {
      String paramString = buildParamString(params);
      url = "".equals(paramString) ? url : url + QUESTION_MARK + paramString;
    }
    return url;
  }
  
  /**
   * Joins name=value pairs with ampersands, skipping params whose value StringUtil.isEmpty rejects
   * and URL-encoding values whose encode flag is set, while names are never encoded; a="x y"
   * (encoded), b (empty) and c="1" give "a=x+y&c=1".
   */
  private String buildParamString(List<RequestParam> params) throws NetworkServiceException {
    // add params
    StringBuffer paramString = new StringBuffer();
    String result;
    if ( params != null && params.size() != 0 ) {
      for ( RequestParam p : params ) {
        String value = p.getValue();
        if (!StringUtil.isEmpty(value)) { // only add param if it has a value
          if ( p.encode ) {
            try {
              // encode if appropriate
              value = URLEncoder.encode(value, "UTF-8");
            } catch ( UnsupportedEncodingException e ) {
              Log.d(TAG, "ERROR - UnsupportedEncodingException parsing RequestParams in NetworkService.buildGetUrl().", e);
              // Reported with code -1 because no request has been made at this point.
              throw new NetworkServiceException(e, -1, BAD_REQUEST_PARAMS);
            }
          }
          // Every pair ends with an ampersand, and the final one is cut off once the loop ends.
          paramString.append(p.getName())
            .append(EQUALS)
            .append(value)
            .append(AMPERSAND); // NOTE: natural issue if param name begs w/ one of the params from the API...
        }
      }
      // trim trailing AMPERSAND
      result = paramString.length() > 0 ? paramString.substring(0, paramString.length() - 1) : "";
    } else {
      result = "";
    }
    return result;
  }
  
}
