/*
 * Builds one HTTP request from settings stored on the instance and sends it to mUrl. Callers set
 * the verb flags, credentials, form values, headers, attachment paths and raw body first.
 * getResponseEntity then opens an HttpURLConnection, applies all of these and writes a multipart,
 * raw or form-encoded body. It returns either the connection or a two-element array holding the
 * connection's URL and the response text. getResponseEntityForPatchMethod sends
 * mUsePatchJSONString through an Apache HttpClient instead. The two static fields are shared by
 * every instance and are reset only by shutdown.
 */
package com.dalrilio.viz.network;

import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class WebServiceHelper
{
    private static final String TAG = "WebServiceHelper";
    /**
     * Sent as the user-agent header by both send methods; it is not final, so any change affects
     * every instance.
     */
    private static String USER_AGENT_ANDROID = "ANDROID";
    public static final String HTTP_LOCATION = "Location";
    public static final String HTTP_MOVED = "HTTP/1.1 301 Moved";
    public static final int HTTP_MOVED_CODE = 301;
    public static final int HTTP_TEMPORARY_REDIRECT_CODE = 302;
    
    /**
     * Static, so these are shared by every instance; shutdown sets both back to null.
     */
    static AndroidHttpClient httpClient=null;
    static HttpContext httpContext=null;

    private String mUrl = null;
    private String mUsername = null;
    private String mPassword = null;
    private boolean mUsePost = false;
    private boolean mUsePatch = false;
    /**
     * Sent as the PATCH body by getResponseEntityForPatchMethod; only usePatch(String) replaces
     * this initial text.
     */
    private String mUsePatchJSONString ="initialize me";
    private boolean mUsePut = false;
    private boolean mUseDelete = false;
    /**
     * Stays null until a use* method or addPostValue creates it. getResponseEntity sends these
     * pairs as multipart parts when there is an attachment; otherwise it sends them as the form
     * body and also as request headers.
     */
    private List<NameValuePair> mPostValues = null;
    private List<Header> mRequestHeaders = null;
    /**
     * Each value is a file path; any non-null list switches getResponseEntity to a multipart body.
     */
    private List<NameValuePair> mFileAttachements = null;
    
  //for file attachments
    final String end = "\r\n";
    /**
     * Multipart framing: each part starts with twoHyphens+boundary+end, and the body closes with
     * twoHyphens+boundary+twoHyphens.
     */
    final String twoHyphens = "--";
    final String boundary =  "*****++++++************++++++++++++";

    private String mRequestBody = null;
    private String mContentType = null;

    public WebServiceHelper(String url)
    {
        mUrl = url;
    }

    /**
     * Credentials are sent as a Basic Authorization header only when both of them are non-null.
     */
    public WebServiceHelper(String url, String username, String password)
    {
        mUrl = url;
        mUsername = username;
        mPassword = password;
    }

    /**
     * Cleans up resources.
     * Not to be used except at the end of session by consuming applications. 
     */
    public static void shutdown() {
        HttpClientFactory.shutdown();
        httpClient = null;
        httpContext = null;
    }

    /**
     * Names must be equal, and both values must be non-null and equal; two null values compare as
     * different. A null name on np1 throws.
     */
    public boolean sameNameValuePair(NameValuePair np1, NameValuePair np2)
    {
    	if(np1.getName().equals(np2.getName()))
    		if (null!=np1.getValue() && null!=np2.getValue())
    			return np1.getValue().equals(np2.getValue());
    	return false;
    }
       
    /**
     * Pairs are compared in order and only up to the shorter list, so [a=1] and [a=1, b=2] match.
     * If either list is null the values are skipped and only the POST flag is compared. PUT, PATCH
     * and DELETE flags are not compared.
     */
    public boolean samePostValues(WebServiceHelper test) 
    {
    	boolean result = false; 
        	  
    	if (mPostValues != null && test.mPostValues != null) {
    		Iterator<NameValuePair> iterOne = mPostValues.iterator();
    		Iterator<NameValuePair> iterTwo = test.mPostValues.iterator();
        	
    		while (iterOne.hasNext() && iterTwo.hasNext()) {
    			NameValuePair pair1 = iterOne.next();
    			NameValuePair pair2 = iterTwo.next();
	    		if (!sameNameValuePair(pair1, pair2))
	    			return result;
    		} 
    	}

    	if (mUsePost != test.mUsePost)
    		return result;
        
        result = true;
        return result;
    }
    
    /**
     * Takes a WebServiceHelper rather than Object, so it overloads Object.equals and is not used
     * by hash-based collections. Bodies are checked only when this instance has one, so if only
     * test has a body, the bodies do not decide the result.
     */
    public boolean equals(WebServiceHelper test)
    {
    	boolean result = false;
        // We should never have both being used for the same object?
        if(mRequestBody != null)
        {
            if(test.mRequestBody != null)
            {
                if(mRequestBody.equals(test.mRequestBody) == false)
                    return result;
            }
            else
            {
                return result;
            }
        }
        
        if(samePostValues(test) == false)
            return result;

        result = true;
        return result;
    }
    
    /**
     * Replaces mPostValues with an empty list, so call it before addPostValue or earlier values
     * are lost; usePut and the no-argument usePatch do the same.
     */
    public void usePost()
    {
        mUsePost = true;
        mPostValues = new ArrayList<NameValuePair>();
    }
    
    public void usePut()
    {
    	mUsePut = true;
    	mPostValues = new ArrayList<NameValuePair>();
    }
    
    public void usePatch()
    {
    	mUsePatch = true;
    	mPostValues = new ArrayList<NameValuePair>();
    }
    
    /**
     * Takes effect only when POST, PUT and PATCH are all unset, since getResponseEntity tests
     * those first.
     */
    public void useDelete(){
    	mUseDelete = true;	
    }
    
    /**
     * Leaves mPostValues untouched. In getResponseEntity this still selects PATCH, but the body
     * comes from mRequestBody or the post values, not from httpBody.
     */
    public void usePatch(String httpBody)
    {
        mUsePatch = true;
        mUsePatchJSONString = httpBody;
    }
    public boolean isUsePatch(){
        return mUsePatch;
    }
  
    /**
     * In the non-multipart branch a non-null body takes precedence over the post values as the
     * request entity.
     */
    public void setRequestBody(String requestBody)
    {
        mRequestBody = requestBody;
    }
    public String getRequestBody() {
        return mRequestBody;
    }
    
    public void setContentType(String contentType)
    {
    	mContentType = contentType;
    }
    
    public String getURL()
    {
        return mUrl;
    }

    public void setURL(String url)
    {
        mUrl = url;
    }
    
    /**
     * 
     * Create a conditional URL from the provided
     * URL where the request parameters are escaped
     * but the string seperating parameters are left intact.
     * 
     * For the purpose of this method, it is assumed that
     * the parameter names do not require escaping.
     * 
     * @throws UnsupportedEncodingException 
     */
    public String getConditionedURL() throws UnsupportedEncodingException {
        // The whole URL is decoded first, so values that were already escaped are not escaped
        // twice when they are re-encoded below.
        String unescapedURL = URLDecoder.decode(mUrl);
        StringBuffer escapedURL = new StringBuffer();
        
        int ichQueryStart = unescapedURL.indexOf('?');
        // Without a '?' the original, undecoded mUrl is returned.
        if (-1 == ichQueryStart)
            return mUrl;
        
        //copy the path... all good
        escapedURL.append(unescapedURL.substring(0, ichQueryStart+1));
        
        // A name is any run of these characters ending in '='; such a run inside a value also
        // starts a new parameter, and a bare '=' matches with an empty name.
        Pattern queryArgPattern = Pattern.compile("[A-Za-z0-9-_]*=");
        String query = unescapedURL.substring(ichQueryStart+1);
        Matcher m = queryArgPattern.matcher(query);
        int endName;
        boolean foundQuery = m.find();
        boolean firstQuery = true;
        // The loop ends only through the break on the last parameter. Example: query "q=a b&x=1"
        // matches "q=" ending at 2 and "x=" starting at 6, so the value is substring(2,5) "a b",
        // encoded "a+b". The last value "1" is then taken to the end, giving "?q=a+b&x=1".
        while(foundQuery) {
            endName = m.end();
            if (firstQuery)
                firstQuery = false;
            else {
                //force between param seperator
                escapedURL.append('&');
            }
            
            //copy the param name unescaped
            String paramName = m.group();
            escapedURL.append(paramName);
            
            //find the next param name... if this is the last param, kill the loop
            if(!m.find()) {
                String queryArg = query.substring(endName);
                    queryArg = URLEncoder.encode(queryArg, "utf-8");
                escapedURL.append(queryArg);
                break;
            }
            
            //process the range
            int paramValueEnd = m.start()-1;
            if (paramValueEnd > endName) {
                String queryArg = query.substring(endName, paramValueEnd);
                queryArg = URLEncoder.encode(queryArg, "utf-8");
                escapedURL.append(queryArg);
            }
            
        }
        
        
        return escapedURL.toString();
    }
    
    public void setRequestHeaders(List<Header> requestHeaders)
    {
        mRequestHeaders = requestHeaders;
    }
    
    public void addRequestHeader(String param, String value)
    {
        if(mRequestHeaders == null)
            mRequestHeaders = new ArrayList<Header>();
        
        mRequestHeaders.add(new BasicHeader(param,value));
    }

    public void addFileAttachment(String param, String value)
    {
        if(mFileAttachements == null)
            mFileAttachements = new ArrayList<NameValuePair>();
        
        mFileAttachements.add(new BasicNameValuePair(param,value));
    }

	
    public void addPostValue(String param, String value)
    {
        if(mPostValues == null)
            mPostValues = new ArrayList<NameValuePair>();
        
        mPostValues.add(new BasicNameValuePair(param,value));
    }
    
    /**
     * Copies the stored headers onto an Apache request object; getResponseEntity applies the same
     * headers to its connection directly instead.
     */
    public void addRequestHeaders(HttpRequestBase httpRequest)
    {
        if(mRequestHeaders != null)
        {
            Iterator<Header> iter = mRequestHeaders.iterator();
            while(iter.hasNext())
            {
                Header header = iter.next();
                httpRequest.addHeader(header);
            }
        }
    }
    
    /**
     * Without readBody the unread HttpURLConnection is returned; with it a String[] of {connection
     * URL, response text} is returned. The text is null when reading fails. Synchronized per
     * instance.
     */
    public synchronized Object getResponseEntity(boolean readBody, int timeout) throws Exception {
        Object result = null;
        
        HttpEntity entity = null;
        URL realUrl = new URL(mUrl);
        HttpURLConnection urlConnection = (HttpURLConnection) realUrl.openConnection();
        // without reading the body the connection itself is returned
        result = urlConnection;
        urlConnection.setDoInput(true);
        urlConnection.setReadTimeout(timeout);
        urlConnection.setConnectTimeout(timeout);
        urlConnection.setRequestProperty("user-agent", USER_AGENT_ANDROID);
        urlConnection.setRequestProperty("device", Build.DEVICE);
        if(mUsername != null && mPassword != null) {
        
            String userpass = mUsername+ ":" + mPassword;
            String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
            urlConnection.setRequestProperty("Authorization", basicAuth);
        
        
        }
        
        // Applied after the default headers, so a custom header with the same name replaces
        // user-agent or device, because setRequestProperty overwrites.
        if(mRequestHeaders != null)
        {
            Iterator<Header> iter = mRequestHeaders.iterator();
            while(iter.hasNext())
            {
                Header header = iter.next();
                urlConnection.setRequestProperty(header.getName(), header.getValue());
            }
        }
        
        // When several flags are set, POST wins over PUT, and PUT over PATCH.
        if (mUsePost || mUsePut || mUsePatch) {
            urlConnection.setDoOutput(true);
        	if (mUsePost) {
	           	urlConnection.setRequestMethod("POST");
	        } else if (mUsePut) {	
	           	urlConnection.setRequestMethod("PUT");
	        }else if (mUsePatch) {	
	           	urlConnection.setRequestMethod("PATCH");
	        }
        	if(Build.VERSION.SDK != null && Build.VERSION.SDK != ""){
        		urlConnection.setRequestProperty("firmwareVersion", Build.VERSION.SDK);
        	}
        	// In the multipart branch this value is overwritten by the multipart Content-Type
        	// below.
        	if (mContentType != null) {
        		urlConnection.setRequestProperty("Content-Type", mContentType);
        	}
            		
            entity = null;
            if (mFileAttachements != null) {
            	urlConnection.setRequestProperty("Connection", "Keep-Alive"); 
            	urlConnection.setRequestProperty("Charset", "UTF-8");
            	urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+this.boundary);
            	
            	// Each post value is written as a plain form-data part before the file part.
            	DataOutputStream data = new DataOutputStream( urlConnection.getOutputStream() );
            	
            	if (mPostValues != null) {
            		Iterator<NameValuePair> iter = mPostValues.iterator();
            		while (iter.hasNext()) {
            			NameValuePair pair = iter.next();
         
	                    data.writeBytes(twoHyphens + boundary + this.end);
	                    data.writeBytes("Content-Disposition: form-data; name=\"" + pair.getName() + "\"" + this.end + this.end + pair.getValue() + this.end);
	            	}
            		
            	}
            	// only the first attachment is sent
            	Iterator<NameValuePair> iter = mFileAttachements.iterator();
            	if (iter.hasNext()) {
                    NameValuePair pair = iter.next();
                    
                    // The file name in the part header is only the last path segment; the content
                    // is streamed in 1024-byte chunks.
                    File attachmentFile = new File(pair.getValue());
                    String contentDisposition = "Content-Disposition: form-data; name=\""+ pair.getName() + "\"; filename=\"" + attachmentFile.getName()+"\"";
                    String contentType = "Content-Type: " + "application/octet-stream";
                    
                    data.writeBytes(this.twoHyphens+this.boundary); data.writeBytes(this.end);
                    data.writeBytes(contentDisposition); data.writeBytes(this.end);
                    data.writeBytes(contentType);        data.writeBytes(this.end+this.end);
                    
                    FileInputStream fStream = new FileInputStream(attachmentFile);
                    int bufferSize = 1024;
                    byte[] buffer  = new byte[bufferSize];
                    int  length = -1;
                    while((length = fStream.read(buffer)) != -1)
                    {
                        data.write(buffer, 0, length);
                    }
                 
                    // The final boundary carries a trailing "--" to mark the end of the multipart
                    // body.
                    data.writeBytes(this.end); data.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.end);
                    urlConnection.connect();
                    fStream.close();
                    
                    data.flush();
                    data.close();
            	}
            } else {
            	if (mRequestBody != null) {
                	entity = new StringEntity(mRequestBody);
                } else {
                	entity = new UrlEncodedFormEntity(mPostValues);
                }
            
                // These setRequestProperty calls must come before connect(); HttpURLConnection
                // rejects request properties once it is connected.
                if(mPostValues != null) {
                    Iterator<NameValuePair> iter = mPostValues.iterator();
                    while(iter.hasNext()) {
                        NameValuePair pair = iter.next();
                        urlConnection.setRequestProperty(pair.getName(), pair.getValue());
                    }
                }
                
                urlConnection.connect();
                
                OutputStream out = null;
				// The entity serializes itself into the stream; a failure while closing is
				// ignored, but a failed write still propagates to the caller.
				try {
	                out = urlConnection.getOutputStream();
				    entity.writeTo(out);
		        } finally {
	                if (out != null) {
	                    try {
	                        out.close();
	                    } catch (IOException e) {}
	                }
		        }
            }
        }
        else
        {
            // No body is written; DELETE is used if requested, otherwise GET.
            if (mUseDelete) {
            	urlConnection.setRequestMethod("DELETE");
            } else {
            	urlConnection.setRequestMethod("GET");
            }
            
            urlConnection.connect();
        }
     
        if(readBody) {
            String responseBody = null;
            InputStream is = null;

            try {
                is = new BufferedInputStream(urlConnection.getInputStream());
                int bodyLength = 0;
                // A positive Content-Length selects a fixed-size read; 0 or -1 (unknown) reads the
                // stream to its end.
                bodyLength = urlConnection.getContentLength();
                if(bodyLength > 0) {
                    
                	responseBody = FileUtility.readToFixedSizeString(is, bodyLength);
                	
                } else {
                    responseBody = FileUtility.readToString(is);
                }
            } catch (Exception e) {
                Utility.LogException(TAG, e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {}
                }
            }
            
            String[] strs = new String[2];
            strs[0] = urlConnection.getURL().toString();
            strs[1] = responseBody;
            result = strs;
            
            }
    
    return result;        

    }
    
    /**
     * Uses a new DefaultHttpClient per call rather than the static client and always sends
     * mUsePatchJSONString as the body. The raw HttpResponse is returned, so the caller must read
     * and release its entity.
     */
    public synchronized HttpResponse getResponseEntityForPatchMethod() throws Exception {
    	URI uri=null;
        
            uri = new URI(mUrl); 
        
        HttpClient httpclient = new DefaultHttpClient();
        
        HttpPatch httpPatch = new HttpPatch(uri); 
        
         
             httpPatch.addHeader("Content-Type", "application/json");
             httpPatch.addHeader("User-Agent", USER_AGENT_ANDROID);
             httpPatch.addHeader("device", Build.DEVICE);
         
      
        
        // addHeader appends, so a custom Content-Type or User-Agent is sent alongside the defaults
        // rather than replacing them.
        if(mRequestHeaders != null) {
            Iterator<Header> iter = mRequestHeaders.iterator();
            while(iter.hasNext()) {
                Header header = iter.next();
                 httpPatch.addHeader(header.getName(), header.getValue());
            }
        }
        StringEntity sentity= new StringEntity(mUsePatchJSONString);
        httpPatch.setEntity(sentity);
        // Logs the method name and the entity's byte length before sending.
        Log.d(TAG, "httpPatch request = "+ httpPatch.getMethod());
        Log.d(TAG, "httpPatch request = "+ httpPatch.getEntity().getContentLength());
        HttpResponse httpResponse = httpclient.execute(httpPatch);
        
        return httpResponse;
    }
}
