/*
 * Wraps an input stream and passes every byte it reads back to the caller, while also copying
 * those bytes into a growable in-memory array, an output stream, or both. Buffering is on whenever
 * mBufferIncrement is nonzero; the file-stream constructor sets it to zero, so bytes go only to
 * the cache stream. getCacheBuffer and getLength expose the collected bytes, and the array may be
 * longer than getLength.
 */
package com.dalrilio.viz.cache;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CacheInputStream extends InputStream {
   
    protected final String TAG = "CacheInputStream";
    protected final int DEFAULT_BUFFER_INCREMENT = 4096;
    protected InputStream mInputStream = null;

    protected byte[] mBuffer =null;
    protected OutputStream mCacheStream=null;
    /**
     * mOffset counts the valid bytes in mBuffer and is also the next write index; mBufferIncrement
     * is the growth step.
     */
    protected int mBufferIncrement, mOffset;
    
    
    public CacheInputStream(InputStream is) {
    	mInputStream = is;
    	mBufferIncrement = DEFAULT_BUFFER_INCREMENT;
    	mOffset = 0;
    }
    public CacheInputStream(InputStream is, int bufferIncrement) {
    	mInputStream= is;
    	mBufferIncrement = DEFAULT_BUFFER_INCREMENT;
    	mOffset = 0;
    }
    public CacheInputStream(InputStream is, FileOutputStream fos) {
    	mInputStream= is;
    	mCacheStream = fos;
    	mBufferIncrement = 0;
    	mOffset =0;
    }
    void setCacheStream(OutputStream os) { mCacheStream=os; }
    
    public int available() throws IOException { return mInputStream.available(); }
    public void close() throws IOException { mInputStream.close(); }
    public void mark(int readlimit) { mInputStream.mark(readlimit); }
    public boolean markSupported() { return mInputStream.markSupported(); }
    /**
     * Reallocates to mOffset plus increment and copies only the first mOffset bytes, so spare room
     * is sized from the fill point, not from the old array length.
     */
    public void growBuffer(int increment) {
    	Log.d(TAG, "growBuffer from "+mOffset+" to "+(mOffset+increment));
    	byte [] newBuffer = new byte[mOffset+increment];
    	if (mBuffer != null) {
    		System.arraycopy(mBuffer, 0, newBuffer, 0, mOffset);
    	}
    	mBuffer=newBuffer;
    }
    public int read(byte[] buffer) throws IOException {
    	return read(buffer, 0, buffer.length);    	
    }
    
    public int read()  throws IOException 
    {
    	int c = mInputStream.read();

    	// end of stream: nothing to buffer or cache
    	if (c == -1) {
    		return c;
    	}
 
    	if (mBufferIncrement != 0) {
    	    
    	    if (mBuffer == null) {
    	        
    	        growBuffer(mBufferIncrement);
    	        mBuffer[0] = (byte)c;
    	        mOffset=1;
    	        
    	    } else if (mOffset >= mBuffer.length) {
    	        
    	        // A full buffer gains one more increment before the byte is stored at mOffset.
    	        growBuffer(mBufferIncrement);
    	        mBuffer[mOffset++] = (byte)c;
    	        
    	    } else {
    	        mBuffer[mOffset++]=(byte)c;
    	    }
    	}

    	if (mCacheStream != null) {
    		mCacheStream.write(c);
    	}
    	return c;
    }
    public int read(byte[] buffer, int offset, int length)  throws IOException 
    {
    	int NumCharsRead = mInputStream.read(buffer, offset, length);

    	if (NumCharsRead <= 0 ) {
    		return NumCharsRead;
    	}
    	
    	if (NumCharsRead > 0) {

    		if (mBufferIncrement != 0) {

    			// Growth is at least the number of bytes just read. With mOffset 4000 in a 4096
    			// array and 200 bytes read, 4200 exceeds 4096, so the array becomes 8096; a
    			// 5000-byte read would instead make it exactly 9000.
    			if (mBuffer==null || mOffset + NumCharsRead > mBuffer.length) {
    			    if (NumCharsRead > mBufferIncrement) {
    			        growBuffer(NumCharsRead);
    			    } else {
    			        growBuffer(mBufferIncrement);    				
    			    }
    			}   
    			System.arraycopy(buffer,offset,mBuffer,mOffset,NumCharsRead);
    			mOffset += NumCharsRead;
    		}
    		if (mCacheStream != null) {
    			// Only the NumCharsRead bytes actually filled are written, starting at the
    			// caller's offset.
    			mCacheStream.write(buffer, offset, NumCharsRead);
    		}
    	}
    	return NumCharsRead;
    }
    
    public synchronized void reset() throws IOException { mInputStream.reset(); }
    /**
     * Skipped bytes bypass both the buffer and the cache stream.
     */
    public long skip(long byteCount) throws IOException { return mInputStream.skip(byteCount); }
    
    public byte [] getCacheBuffer() { return mBuffer; }
    public int getLength() { return mOffset; }
}
