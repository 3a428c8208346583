package com.dalrilio.viz;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RFMLView describes a view loaded from RFML: its path and root, the virtual display
 * dimensions, its properties, the active dialogs and the form values.
 */
public class RFMLView
{
    public static final int SCALE_NONE = 1;
    public static final int SCALE_STRETCH = 2;
    public static final int SCALE_PRESERVE_ASPECT = 3;

    public boolean mIsURL;
    public String mRFMLPath;
    public String mRFMLRoot;
    public Hashtable<String, TagValue> mProperties;
    public float mVirtualDisplayWidth = 320;
    public float mVirtualDisplayHeight = 480;
    public int mScaleType = SCALE_PRESERVE_ASPECT;
    public String mUsername;
    public String mPassword;
    public int mViewIndex;
    public List<DialogID> mDialogIDs; // list of active dialogs
	protected final String TAG = "RFMLView";
    protected Hashtable<String, String> sFormValues = new Hashtable<String, String>();

    /**
     * Constructor
     * 
     * @param rfmlDefaultURL String URL for the default RFML page
     * @param rfmlRootPath String URL root path for additional resources
     * @param username String for user name (set to null if no accounting)
     * @param password String for user's password (set to null if no accounting)
     * @param viewIndex index of the page to load
     */
    public RFMLView(String rfmlDefaultURL, String rfmlRootPath, String username, String password, int viewIndex)
    {
    	mUsername = username;
        mPassword = password;
        mViewIndex = viewIndex;
        setPathAndRoot(rfmlDefaultURL, rfmlRootPath);
        mDialogIDs = new ArrayList<DialogID>();
    }


    /**
     * Sets the RFML path and root variables
     * 
     * @param rfmlPath String URL (or local asset name)
     * @param rfmlRoot String URL (or "" for to use local assets)
     */
    public void setPathAndRoot(String rfmlPath, String rfmlRoot)
    {
        mRFMLPath = rfmlPath;
        mRFMLRoot = rfmlRoot;
        mIsURL = Uri.parse(mRFMLPath).isAbsolute();
    }
    
    /**
     * Sets the virtual display's dimensions
     * 
     * @param width float virtual display size's width
     * @param height float virtual display size's height
     * @param scaling int enumeration for scaling operation to use
     */
    public void setDimensions(float width, float height, int scaling)
    {
    	mVirtualDisplayWidth = width;
    	mVirtualDisplayHeight = height;
    	mScaleType = scaling;
    }
    
    /**
     * Sets the properties for this view
     * 
     * @param properties Hashtable of TagValue objects
     */
    public void setProperties(Hashtable<String, TagValue> properties)
    {
    	mProperties = properties;
    }
    
    /**
     * Returns the property named
     * 
     * @param name String property name
     * @return String value, or null if undefined
     */
    public String getProperty(String name)
    {
    	String value = null;
    	if (mProperties != null && name != null)
    	{
    		TagValue tv = mProperties.get(name);
    		if (tv != null)
    			value = tv.mValue;
    	}
    	return value;
    }

    /**
     * Adds properties, keyed by their tag
     * 
     * @param props List of TagValue objects
     */
    public void addProperties(List<TagValue> props)
    {
    	if (null == mProperties)
    		mProperties = new Hashtable<String, TagValue>();

    	Iterator<TagValue> iter = props.iterator();
    	while (iter.hasNext())
    	{
    		TagValue tv = iter.next();
    		mProperties.put(tv.mTag, tv);
    	}
    }

	
	/**
	 * Returns the asset name for the RFMLPath.
     * 
	 * @return String asset name
	 */
	public String getAssetName()
	{
        if (mRFMLPath == null || mRFMLPath.equals(""))
        	Log.e(TAG, "rfmlPath is empty!");

        String rfmlPath;
    	if (mIsURL) 
    	{
    		if (!mRFMLRoot.equals(""))
        		rfmlPath = mRFMLPath.substring(mRFMLRoot.length());
        	else
        	{
        		int ichLastSlash = mRFMLPath.lastIndexOf('/');
        		rfmlPath = mRFMLPath.substring(ichLastSlash+1);
        	}
    	}
    	else
    	{
    		if (mRFMLPath.charAt(0) == '/')
        		rfmlPath = mRFMLPath.substring(1);
        	else
                // combining mRFMLRoot with mRFMLPath to form the asset name
            	rfmlPath = Utility.combinePath(mRFMLRoot, mRFMLPath);
        }

        return rfmlPath;
	}

    /**
     * Returns the root for the assets
     * 
     * @return String root
     */
    public String getRootPath()
    {
        return mRFMLRoot;
    }

    /**
     * Returns the RFML file path
     * 
     * @return String path for the RFML
     */
    public String getViewPath()
    {
        return mRFMLPath;
    }

    /**
	 * sameRoot - compares the root path for this view with the root path of another view
	 * @param rfmlView RFMLView to compare with
	 * @return boolean true if they are the same root path
	 */
	public boolean sameRoot(RFMLView rfmlView)
	{
		String rootPathThis = getRootPath();
		String rootPathThat = rfmlView.getRootPath();
		boolean same = (rootPathThis != null && rootPathThat != null) ? rootPathThis.equals(rootPathThat) : rootPathThis == rootPathThat;

		return same;
	}

    /**
     * Returns a Dialog Identity object if there is one for the ID specified.  Must be called from the UI thread
     * 
     * @param dialogID
     * @return DialogID object or null if there is none for the value passed in
     */
    public DialogID findDialogID(int dialogID)
    {
        Iterator<DialogID> iter = mDialogIDs.iterator();
        while (iter.hasNext())
        {
            DialogID dID = iter.next();
            if (dID.mID == dialogID)
                return dID;
        }

        return null;
    }
    
    /**
     * Returns a Dialog Identity object if there is one for dialog object passed in.  Must be called from the UI thread
     * 
     * @param dialog Dialog object to look for
     * @return DialogID object or null if not found
     */
    public DialogID findDialog(Object dialog)
    {
        Iterator<DialogID> iter = mDialogIDs.iterator();
        while (iter.hasNext())
        {
            DialogID dID = iter.next();
            if (dID.mDialog == dialog)
                return dID;
        }

        return null;
    }
    
    
    /**
     * Adds a dialog ID if it doesn't already exist.  Must be called from the UI thread.
     * 
     * @param id of the dialog to add to the dialog list
     * @return boolean true if the new dialog ID was added, false if it already exists
     */
    public boolean addDialogId(int id)
    {
        DialogID dID = findDialogID(id);
        if (dID == null) // not present yet, add it
        {
            dID = new DialogID(id, null);
            mDialogIDs.add(dID);
            return true;
        }
        return false;
    }
    
    /**
     * Sets the dialog object for an ID if it exists.  Must be called from the UI thread.
     *
     * @param id of the dialog to find
     * @param dialog object associated with the ID to fill in
     * @return boolean true if found, otherwise false
     */
    public boolean setDialogID(int id, Object dialog)
    {
        DialogID dID = findDialogID(id);
        if (dID != null) 
        {
            dID.mDialog = dialog;
            return true;
        }
        return false;
    }
    
    /**
     * Removes a dialog ID if it exists.  Must be called from the UI thread.
     * 
     * @param id of the dialog to remove
     * @return boolean true if found and removed, otherwise false
     */
    public boolean removeDialogId(int id)
    {
        DialogID dID = findDialogID(id);
        if (dID != null) 
        {
            return mDialogIDs.remove(dID);
        }
        return false;
    }
    
    /**
     * Removes the dialog and its ID from the list if it exists.  Must be called from the UI thread.
     * 
     * @param dialog Dialog object associated with the ID to remove (and its respective ID)
     * @return boolean true if found and removed, otherwise false
     */
    public boolean removeDialog(Object dialog)
    {
        DialogID dID = findDialog(dialog);
        if (dID != null) 
            return mDialogIDs.remove(dID);

        return false;
    }
    
    /**
     * Set the form values hashtable that maps field names to values
     * @param ids array of IDs, in order of values
     * @param values array of values 
     */
    public void setFormValues(ArrayList<String> ids, ArrayList<String> values)
    {
        if (ids == null || values == null) return;

        for (int i = 0; i < ids.size(); i++)
        {
            String key = ids.get(i);
            String value = values.get(i);
            if (value != null) sFormValues.put(key, value);
        }
    }
    
    /** Set form values
     * 
     * @param id ID for this value
     * @param value String for the ID value
     */
    public void addFormValue(String id, String value)
    {
        if (value != null) sFormValues.put(id, value);
    }
    
    /**
     * return the value for the requested id, or null if not found.
     * @param id String to lookup
     * @return String assigned value or null
     */
    public String getFormValue(String id)
    {
    	return sFormValues.get(id);
    }

    /**
     * save the instance state for later restoration.
     * @param bundle
     */
    public void saveInstanceState(Bundle bundle)
    {
        Iterator<Map.Entry<String, String>> iter = sFormValues.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry<String, String> entry = iter.next();
            String value = (String)entry.getValue();
            String id = (String)entry.getKey();
            bundle.putString("form." + id, value);
        }
    }

    /**
     * Restores the instance state
     * @param bundle Bundle to restore from
     */
    public void restoreInstanceState(Bundle bundle)
    {
        Set<String> keys = bundle.keySet();
        String prefix = "form.";
        int prefixLen = prefix.length();
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext())
        {
            String key = iter.next();
            if (key.startsWith(prefix))
            {
                String id = key.substring(prefixLen);
                String value = bundle.getString(key);
                addFormValue(id, value);
            }
        }
    }
    
    /**
     * DialogID maps id to object.  Must only be used on UI thread.
     *
     */
    public class DialogID
    {
        public Object mDialog;
        public int mID;
        
        /**
         * Constructor
         * 
         * @param id ID for this identity
         * @param dialog Dialog object for this identity
         */
        public DialogID(int id, Object dialog)
        {
            mDialog = dialog;
            mID = id;
        }
    }

}
