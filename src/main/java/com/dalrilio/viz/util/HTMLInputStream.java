package com.dalrilio.viz.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HTMLInputStream extends FilterInputStream {	
	int mBytesReadSoFar=0;
	boolean fReachedEnd= false;
	/**
	 * Create a new HTMLInputStream from an input stream.  This class wraps the stream's
	 * content in a root element and drops bytes that are not ASCII.
	 * @param is   input stream
	 */
	public HTMLInputStream(InputStream is) {
		super(is);
	}
	protected final String XML_START_TAG= "<x>";
	protected final String XML_END_TAG= "</x>";
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int nbytes;
		int i;
		int additionalBytes=0;
		int result=-1;
	
		if(mBytesReadSoFar == 0) {
			// this is the first call - create a root environment
			for(int ich=0; ich < XML_START_TAG.length(); ich++) {
				buffer[offset+ich]= (byte)XML_START_TAG.charAt(ich);
			}
			offset += XML_START_TAG.length();
			length -= XML_START_TAG.length();
			additionalBytes= XML_START_TAG.length();
		}
		nbytes= in.read(buffer, offset, length);
		int nbytesFiltered= 0;
		for(i=0; i < nbytes; i++) {
			if(buffer[offset + i] > 0 && buffer[offset + i] < 128) {
				buffer[offset + nbytesFiltered++]= buffer[offset + i];
			}
		}
	
		if(nbytes == -1) {
			// we are reading beyond the end, so add a closing tag
			if(fReachedEnd) {
				result= -1;
				return result;
			}
			else {
				fReachedEnd= true;
				for(int ich=0; ich < XML_END_TAG.length(); ich++) {
					buffer[offset+ich]= (byte)XML_END_TAG.charAt(ich);
				}
				offset += XML_END_TAG.length();
				length -= XML_END_TAG.length();
				additionalBytes += XML_END_TAG.length();
			}
		}
		result= nbytesFiltered + additionalBytes;
		mBytesReadSoFar += result;
		return result;
	}
}
