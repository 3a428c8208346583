/*
 * Wraps a stream so that bulk reads keep only bytes 1 to 127, moved down in place to the start of
 * the requested range.
 */
package com.dalrilio.viz.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FilterASCIIInputStream extends FilterInputStream {	
	public FilterASCIIInputStream(InputStream inputStream) {
		super(inputStream);
	}	
	public int read(byte[] buffer, int offset, int length) throws IOException {
		int nbytes;
		int i;
		int nbytesFiltered= 0;
		nbytes= in.read(buffer, offset, length);
		if(nbytes > 0) {
			for(i=0; i < nbytes; i++) {
				if(buffer[offset + i] > 0 && buffer[offset + i] < 128) {
					buffer[offset + nbytesFiltered++]= buffer[offset + i];
				}
			}
			// A read that returned only dropped bytes now reports 0, while -1 at end of stream
			// passes through unchanged.
			nbytes= nbytesFiltered;
		}
		return nbytes;	
	}
}
