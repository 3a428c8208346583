package com.dalrilio.viz.network;

import com.dalrilio.viz.util.FileUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;

public class WebRequest {
	
	private static final int BUFFER_INCREMENT = 4096;
	
	private HttpEntity mEntity;
	private String mURL;
	private NetworkOperation mNetworkOperation;
	private boolean mfMultipleHandlers;
	private byte[] mBuffer = null;
	
	WebRequest(String strUrl, HttpEntity entity, NetworkOperation networkOperation, boolean fMultipleHandlers)
	{
		mURL = strUrl;
		mEntity  = entity;
		mNetworkOperation = networkOperation;
		mfMultipleHandlers = fMultipleHandlers;
	}
	
	public String getURL()
	{
		return mURL;
	}
	
	public HttpEntity getHttpEntity()
	{
		return mEntity;
	}
	
    public long getContentLength()
    {
    	return mEntity.getContentLength();
    }
    
    public String getContentTypeName()
    {
    	return mEntity.getContentType().getName();
    }

    public String getContentTypeValue()
    {
    	return mEntity.getContentType().getValue();
    }
    
    /** The method getContent() can be called at most once in an HttpEntity so when 
     * there are multiple handlers, to avoid duplicating work, we want to read the 
     * content into a ByteArrray and return that on subsequent calls instead of calling
     * getContent().
     */
    public InputStream getInputStream() throws IOException
    {
    	InputStream is = null;
    	
		if (mfMultipleHandlers)
		{
			if (mBuffer == null)
				mBuffer = FileUtility.readToByteArray(mEntity.getContent(), BUFFER_INCREMENT);
			
			is = new ByteArrayInputStream(mBuffer);
		}
		else
			is = mEntity.getContent();
		
		return is;
    }
    
    public boolean isCancelled()
    {
    	return mNetworkOperation.isCancelled();
    }
}
