/*
 * Stores text and raw bytes as files in app-private storage, named by happyfilename, and reads
 * them back as streams, SAX input sources or trimmed XML strings. A write happens only when no
 * file exists yet for the address, so the first stored content stays until clearCache removes it.
 * Reads return null when the file is missing, and the caller must close any stream handed out.
 */
package com.dalrilio.viz.cache;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.xml.sax.InputSource;

public class TextCache extends Cache  {
    
    protected final String TAG = "TextCache";
    protected final int BUFFER_INCREMENT = 8192;

    public TextCache(Context context) { super(context); }
	
	/**
	 * Writes the first length bytes of data; the result is true whether or not the write succeeded
	 * or the file already existed.
	 */
	public boolean addBytes(String addr, byte[] data, int length)
	{
		String filename = happyfilename(addr);
		FileOutputStream tempFos = null;
		if (!fileExists(mContext, filename)) {
			try {
				tempFos = mContext.openFileOutput(filename,Context.MODE_PRIVATE);
				tempFos.write(data, 0, length);
			} catch (Exception ex) {
			} finally {
				try { if (tempFos != null) tempFos.close(); }
				catch (Exception ex) {};
			}
		}
		return true;
	}
	
    public boolean addText(String addr, String text)
    {
		String filename = happyfilename(addr);	    
		FileOutputStream tempFos = null;
    	if (!fileExists(mContext, filename)) {
    	    BufferedWriter writer = null;
    	    try {
        		tempFos = mContext.openFileOutput(filename,Context.MODE_PRIVATE);
        		// Text is encoded as UTF-8, matching the readers below. Closing the writer flushes
        		// its buffer and also closes tempFos.
        		writer = new BufferedWriter(new OutputStreamWriter(tempFos, "utf-8"));
        		writer.write(text, 0, text.length());	
    	    } catch (Exception ex) {
    	    } finally {
    	        try { if (writer != null) writer.close(); }
    	        catch (Exception ex) {};
    	    }
    	}
    	return true;
    }

    public InputStream getInputStream(String addr) {

        InputStream is = null;
        try {
            String filename = happyfilename(addr);
            is = mContext.openFileInput(filename);
        } catch(FileNotFoundException fnfe) {
        }
        return is;
    }
    
    public InputSource getInputSource(String addr) {

        InputSource inputSource = null;
        try {
            String filename = happyfilename(addr);
            InputStream is = mContext.openFileInput(filename);

            if (is != null) {
                inputSource = new InputSource(is);
                // Declaring UTF-8 tells the parser how to decode the bytes instead of leaving it
                // to detect the encoding.
                inputSource.setEncoding("utf-8");
            }
        } catch(FileNotFoundException fnfe) {
        }
        return inputSource;
    }
        

    public String getXmlText(String addr)
    {
		String text = null;
		String filename = happyfilename(addr);
	    FileInputStream fis = null;
	    try {
	    	File file = mContext.getFileStreamPath(filename);
	    	// The file size in bytes serves only as the buffer's starting capacity.
	    	int length = (int)file.length();
    		fis = mContext.openFileInput(filename);
    		BufferedReader br = new BufferedReader(new InputStreamReader(fis,"utf-8"));
	    	String line;
	    	StringBuffer sb = new StringBuffer(length);
	    	// readLine drops line terminators, so each line is rejoined with '\n', which also
	    	// turns Windows line endings into plain newlines.
	    	while ((line = br.readLine()) != null) {
	    		sb.append(line).append('\n');
	    	}
	    	// Trims text before the first '<' and after the last '>', so "junk<a/>\n" becomes
	    	// "<a/>".
	    	int ichStart=0;
	    	while (ichStart < sb.length() && sb.charAt(ichStart) != '<') {
	    		ichStart++;
	    	}
	    	int ichEnd=sb.length()-1;
	    	while (ichEnd >= 0 && sb.charAt(ichEnd) != '>') {
	    		ichEnd--;
	    	}
	    	// Text with neither '<' nor '>' leaves ichStart past ichEnd, so substring throws and
	    	// the catch leaves the result null; an empty file gives an empty string.
	    	text = sb.substring(ichStart, ichEnd+1);
	    } catch (Exception ex) {
	    } finally {
	    	try { if (fis != null) fis.close(); }
	    	catch(Exception ex) {};
	    }

	    return text;
    }
    
    public void clearCache(Activity activity,
					       long howLongAgo,
					       long maxAllowed,
					       long clearAmount)
    {
    	// This is the same directory BitmapCache sweeps for its internal store.
    	File filesDir = activity.getFilesDir();
    	Cache.clearCacheDirectory(filesDir,howLongAgo,maxAllowed,clearAmount);
    }

}
