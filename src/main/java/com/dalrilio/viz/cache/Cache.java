/*
 * Base for the file caches: it holds the Context and the external-storage flag, turns cache
 * addresses into file names, and opens write streams in app-private storage. Every cache file is
 * named by happyfilename, so subclass readers and writers find the same file for the same address.
 * clearCacheDirectory first deletes files older than an age limit. If the remaining files still
 * exceed a byte limit, it deletes files in FileDateComparator order until enough space is free.
 */
package com.dalrilio.viz.cache;

import android.content.Context;

import com.dalrilio.viz.comparators.FileDateComparator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class Cache {
    
    protected Context mContext = null;
    /**
     * Only subclasses read this flag; the streams opened here always use app-private storage.
     */
    protected boolean mExternal=false;
    
    public Cache(Context context) {
        
        mContext = context;
        mExternal = false;
    }
    
    public void setExternal(boolean f) { mExternal=f; }
    public boolean getExternal() { return mExternal; }

    static public String happyfilename(String addr) {

        int length = addr.length();
        char ch;

        StringBuffer sb = new StringBuffer(length);

        for (int ich = 0; ich < length; ich++) {
            ch = addr.charAt(ich);
            if (!Character.isLetterOrDigit(ch)) {
                ch = '_';
            }
            sb.append(ch);
        }

        return sb.toString();
    }
    
    static public void clearCacheDirectory(File filesDir,
    										  long howLongAgoMsec, 
    									      long maxAllowedBytes, 
    									      long clearBytes)
    {
    	File [] fileList = filesDir.listFiles();
    	// listFiles returns null when the path is not a readable directory.
    	if (fileList == null) {
    		return;
    	}
    	long currTime = System.currentTimeMillis();
    	long totalSize = 0;
    	for (File file: fileList) {
    		long modifiedTime = file.lastModified();
    		// Files modified before currTime minus the age limit are deleted; only the survivors
    		// count toward totalSize.
    		if ((currTime - howLongAgoMsec) > modifiedTime) {
    			file.delete();
    		} else {
    			long fileSize = file.length();
    			totalSize += fileSize;
    		}
    	}
    	
    	if (totalSize > maxAllowedBytes) {

    		SortedMap<File,File> tMap = new TreeMap<File,File>(new FileDateComparator());
    		for (File file: fileList) {
    			tMap.put(file, file);
    		}
    		
    		Iterator<Map.Entry<File, File>> iter = tMap.entrySet().iterator();
    		while (iter.hasNext()) {
    			Map.Entry<File,File> entry = iter.next();
    			File file = (File)entry.getValue();
    			totalSize -= file.length();
    			file.delete();
    			// Deletion stops once the total drops below the limit minus clearBytes, which
    			// leaves headroom; with a limit of 1000 bytes and clearBytes of 300, files are
    			// deleted until under 700 bytes remain.
    			if (totalSize < maxAllowedBytes-clearBytes) {
    				// We've cleared enough space in the cache, so exit
    				break;
    			}
    		}
    	}
    }
    
    /**
     * Probes by opening the file in app-private storage; only FileNotFoundException counts as
     * absent.
     */
    public boolean fileExists(Context context, String filename) {
        
        boolean fFileExists = true;

        FileInputStream fis = null;
        try {
            fis = mContext.openFileInput(filename);
        } catch (FileNotFoundException ex) {
            fFileExists = false;
        } finally {
            try { if (fis != null) fis.close(); }
            catch (Exception ex) {}
        } 
    
        return fFileExists;
    }

    public FileOutputStream addStream(String addr) {
        
        FileOutputStream tempFos = null;
        String filename = happyfilename(addr);
        
        // Existing files are never overwritten. Null is returned when the file exists or cannot be
        // opened, and the caller must close any stream returned.
        if (!fileExists(mContext, filename)) {
            try {
                tempFos = mContext.openFileOutput(filename,Context.MODE_PRIVATE);
            } catch (Exception ex) {
                // if this fails, no cache stream is returned
            }
        }
        return tempFos;
    }

}
