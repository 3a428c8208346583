/*
 * Loads cached bitmaps from disk and tracks in-memory bitmaps by name with reference counts. Disk
 * reads use app-private storage by default, or a bitmaps folder on external storage when the
 * inherited external flag is set, and clearCache sweeps whichever of the two is in use. The live
 * table works separately: addBitmap registers a bitmap with one reference, getBitmap adds a
 * reference per lookup, and releaseBitmap drops one, recycling the bitmap and removing its entry
 * when the count reaches zero.
 */
package com.dalrilio.viz.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFWidget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;

public class BitmapCache extends Cache {
    
    static final String BITMAP_DIR = "bitmaps";
    protected File mExternalPath = null;
    protected final String TAG = "BitmapCache";

    public BitmapCache(Context context) {
        super(context);
        mExternalPath = Environment.getExternalStorageDirectory();
        // Field initializers run before this body, so the null initializer of mLiveTable further
        // down does not undo this assignment.
        mLiveTable = new Hashtable<String, BitmapReference>();
    }

    public class BitmapReference {
       
        public Bitmap mBitmap;
        public int mRefCnt; 
        
        public BitmapReference(Bitmap bitmap) {
            
            mBitmap = bitmap;
            mRefCnt = 1;
        }
        /**
         * Returns the count as it was before the increment.
         */
        public int addref() { return mRefCnt++;
        }
        /**
         * Returns the count after the decrement; at zero the bitmap is recycled and must not be
         * drawn again.
         */
        public int release() {
            int retval = mRefCnt-1;
            mRefCnt--;
            if (mRefCnt == 0) {
                mBitmap.recycle();
            }
            return retval;
        }
    }
    
    public Bitmap getBitmap(Activity activity, RFWidget rfWidget, String addr, CGSize size) 
    {
        Bitmap bmp = null;
        String filename = happyfilename(addr);
        FileInputStream fis = null;
        try {
            // Internal files are decoded by the widget at the requested size, while external files
            // are decoded at full size by BitmapFactory.
            if (!mExternal) {
                fis = mContext.openFileInput(filename);
                if (fis != null) {
                    bmp = rfWidget.decodeStream(fis, -1, size);                    
                }
            } else {
                File picturesPath = new File(mExternalPath, BITMAP_DIR);
                if (!picturesPath.exists()) {
                    picturesPath.mkdirs();
                }
                File file = new File(picturesPath, filename);
                // Touching the file marks it as recently used, so the age-based sweep in
                // clearCacheDirectory keeps it longer.
                file.setLastModified(System.currentTimeMillis());
                fis = new FileInputStream(file);
                bmp = BitmapFactory.decodeStream(fis);
            }
        } catch (FileNotFoundException fnfe) {                   
            bmp = null;
        } catch (IOException ioe) {
            bmp = null;
        } catch (java.lang.OutOfMemoryError oom) {
            bmp = null;
            LoadView.onLowMemory(activity);
        } finally {
            try { if (fis != null) fis.close(); }
            catch (Exception ex) {};
        } 
    
        return bmp;
    }
    
    public void clearCache(Activity activity, 
            			   long howLongAgoMsec,
            			   long maxAllowedBytes, 
            			   long clearAmount) {
    	File picturesPath=null;
    	if (mExternal) {
    		picturesPath=new File(mExternalPath, BITMAP_DIR);
    	} else {
    		// Internal bitmaps live in the app files directory, which TextCache also writes to, so
    		// this sweep covers those text files as well.
    		picturesPath=activity.getFilesDir();
    	}
    	Cache.clearCacheDirectory(picturesPath,howLongAgoMsec,maxAllowedBytes,clearAmount);
    }
    protected Hashtable<String, BitmapReference> mLiveTable = null;
    
    public Bitmap getBitmap(String name) {
        
        Bitmap bitmap = null;
        BitmapReference bitmapReference = mLiveTable.get(name);
        if (bitmapReference != null) {
            bitmapReference.addref();
            bitmap = bitmapReference.mBitmap;
        }
        return bitmap;
    }
    /**
     * Replaces any entry under the same name with a new reference whose count is 1.
     */
    public void addBitmap(String name, Bitmap bitmap) {

        BitmapReference bitmapReference = new BitmapReference(bitmap);
        mLiveTable.put(name, bitmapReference);
    }
    
    /**
     * Example: after addBitmap and one getBitmap the count is 2. The first release returns 1; the
     * second returns 0, recycles the bitmap and removes the entry; a third call throws.
     */
    public int releaseBitmap(String name) throws Exception
    {
        int retval = 0;
    	BitmapReference bitmapReference = mLiveTable.get(name);
        if (bitmapReference == null) {
            throw new Exception("removeBitmap "+name+" has already been removed from the live cache" );
        }
        retval = bitmapReference.release();
        if (retval == 0) {
            mLiveTable.remove(name);
        }
        return retval;
    }
   
}
