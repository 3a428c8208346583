package com.dalrilio.viz;

import android.util.Log;

import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.ShortcodeExpr;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

/**
 * Class representing a hash table of properties and their values
 */
public class RFPropertiesImpl {
    
    private final String TAG  = "RFPropertiesImpl";
    
    protected HashMap<String, Property> mPropertyTable;
    
    protected Node mSourceNode;

	/**
	 * Default Constructor.
	 *
	 */
	public RFPropertiesImpl() {
	    mPropertyTable = new HashMap<String, Property>();
	}

	/**
	 * The copy constructor
	 * @param propertiesImpl
	 */
	public RFPropertiesImpl(RFPropertiesImpl propertiesImpl) {
	    // The copy gets its own map, but the Property objects are shared with the source, so
	    // changing a field of one changes it in both. mSourceNode is not copied and starts null.
	    mPropertyTable = new HashMap<String, Property>(propertiesImpl.mPropertyTable);
	}

	
    /**
     * A tagged value: itype says which of ival, stringval or boolval holds the value; the other
     * fields keep their defaults (0, null, false).
     */
    public class Property {
        public int itype = STRING;
        public static final int INTEGER = 1;
        public static final int STRING = 2;
        public static final int BOOLEAN = 4;
        public int ival = 0;
        public String stringval = null;
        public boolean boolval = false;
        public ShortcodeExpr mExpr = null;
        public Property(int ival) {
            this.ival = ival;
            itype = INTEGER;
        }
        public Property(String sval) {
            this.stringval = sval;
            itype = STRING;
        }
        /**
         * The only constructor that sets mExpr; the evaluating getStringProperty prefers mExpr
         * over stringval.
         */
        public Property(String sval, ShortcodeExpr expr) {
            this.stringval = sval;
            this.mExpr = expr;
            itype = STRING;
        }
        public Property(boolean boolval) {
            this.boolval= boolval;
            itype = BOOLEAN;
        }
        @Override
        public String toString() {
            // Returned for any itype other than the three constants; a STRING property with a null
            // value yields null.
            String s = "unknown";
            switch (itype) {
                
                case INTEGER: s = Integer.toString(ival); break;
                case STRING: s = stringval ; break;
                case BOOLEAN: s = Boolean.toString(boolval); break;
                    
            }
            return s;
        }
    }
	

	/**
	 * sets the property values in the current properties using an list of TagValue's
     * @param tagValues the list of tag - value pairs to set
	 */
	public void set(List<TagValue> tagValues) throws RFShortcodeException {
	    
	    
	    // Each entry replaces any earlier property of that name, whatever its type, and carries no
	    // expression. If a tag appears twice, the later value wins.
	    for (TagValue tagValue : tagValues) {
	            setStringProperty(tagValue.mTag, tagValue.mValue);
	    }
	}

    /**
     * gets the property values in the current properties using an array list of TagValue's
     * @param tagValues the list of tag - value pairs to get
     */
    public void get(List<TagValue> tagValues) {

        for (TagValue tagValue : tagValues) {
            // Tags not in the table get null, overwriting any value already in the TagValue.
            tagValue.mValue = getStringProperty(tagValue.mTag, null);
        }
    }
    
    /**
     * Converts the current properties into a list of TagValue objects
     * @return List a list of TagValue objects, one for each tag name - value pair
     */
    public List<TagValue> toTagValues() {
        // The order follows HashMap iteration, which has no fixed order.
        List<TagValue> tagValues = new ArrayList<TagValue>(mPropertyTable.size());

        Set<Map.Entry<String, Property>> entrySet = mPropertyTable.entrySet();
        Iterator<Map.Entry<String, Property>> iter = entrySet.iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Property> entry = iter.next();
            String tag = entry.getKey();
            Property value =entry.getValue();
            // Integer and boolean properties have a null stringval, so they are left out, as are
            // strings set to null.
            if (value.stringval != null) {
                TagValue tagValue = new TagValue(tag, value.stringval);
                tagValues.add(tagValue);
            }
        }
        return tagValues;
    }
	
    /**
	 * Converts the current properties into a HashMap of strings
     * each entry in the table is a String to String pair where 
     * the name of the property is the key and the value is the value of the parameter
	 * @return the map of property names to string values
	 */
	public Map<String,String>toStringHashMap() {
	    Map<String,String> theMap = new HashMap<String,String>();
        Set<Map.Entry<String, Property>> entrySet = mPropertyTable.entrySet();
        Iterator<Map.Entry<String, Property>> iter = entrySet.iterator();
        
        while (iter.hasNext()) {
            Map.Entry<String, Property> entry = iter.next();
            String tag = entry.getKey();
            Property value =entry.getValue();
            // Same filter as toTagValues: only non-null string values appear.
            if (value.stringval != null) {
                theMap.put(tag,value.stringval);
            }
        }
        return theMap;
	}

    /**
     * Returns a string with the tag:value pairs for debugging output
     *
     * @return string with the tag:value pairs for debugging output
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
  
        Set<Map.Entry<String, Property>> entrySet = mPropertyTable.entrySet();
        Iterator<Map.Entry<String, Property>> iter = entrySet.iterator();
        
        while (iter.hasNext()) {
            Map.Entry<String, Property> entry = iter.next();
            String tag = entry.getKey();
            Property value =entry.getValue();
            // Gives "tag:value " for each entry, with a trailing space, e.g. "w:5 visible:true ".
            sb.append(tag + ":"+ value +" ");
        }
      return sb.toString();
     }

	/**
	 * returns the number of properties stored in mPropertyTable
	 * @return int the number of values in the table
	 */
	public int size() {
	    return mPropertyTable.size();
	}

	/**
	 * returns the node element that is the root of the properties tree
	 * @return Node the node representing the properties
	 */
	public Node getSourceNode() {
		return mSourceNode;
	}

    /**
     * returns the entry set of the hash table for iterating forward over all entries
     * @return the entry set of the hash map
     */
    public Set<Map.Entry<String, Property>> entrySet() {
        // This is the live view of the table, so removing through it removes properties.
        return mPropertyTable.entrySet();
    }
   
    /**
     *  gets the boolean value of a property 
     *  and the passed in default value if the property does not exist
     * @param propName name of the property
     * @param fDefault default value to return if cannot find the property
     * @return boolean the value of the property
     */
    public boolean getBooleanProperty(String propName, boolean fDefault) {
        
        boolean f = fDefault;
        Property prop = mPropertyTable.get(propName);
        if (prop != null) {
            // A string property is parsed through Utility.getBoolean. Any other type returns
            // boolval, so an integer property gives false rather than fDefault.
            if (prop.itype == Property.STRING) {
                f = Utility.getBoolean(prop.stringval);
            } else {
                f = prop.boolval; 
            }
        } 
        return f;
        
        
    }
    
    /**
     * sets the value of a boolean property 
     * @param propName name of the property
     * @param f the value to set it to
     */ 
    public void setBooleanProperty(String propName, boolean f) {
        
        Property prop = new Property(f);
        mPropertyTable.put(propName,prop);
        
    }

    /**
     *  gets the integer value of a property 
     *  and the passed in default value if the property does not exist
     * @param propName name of the property
     * @param iDefault default value to return if cannot find the property
     * @return int the value of the property
     */
    public int getIntegerProperty(String propName, int iDefault) {
        
        int i = iDefault;
        Property prop = mPropertyTable.get(propName);
        if (prop != null) {
            if (prop.itype == Property.STRING) {
                try {
                    i = Integer.parseInt(prop.stringval);
                } catch (NumberFormatException e) {
                    Log.e(TAG,"getIntegerProperty name = " + propName + " not a number = " + prop.stringval);
                }
            } else {
                // A boolean property logs an error and returns ival, which is 0 for it, not
                // iDefault.
                if (prop.itype != Property.INTEGER) {
                    Log.e(TAG,"getIntegerProperty name = " + propName + " wrong type = " + prop.itype);
                }
                i =prop.ival;
            }
        }
        return i;
        
        
    }
    
    /**
     * sets the value of a numeric property 
     * @param propName name of the property
     * @param i the value to set it to
     */ 
    public void setIntegerProperty(String propName, int i) {
        
        Property prop = new Property(i);
        mPropertyTable.put(propName, prop);
        
    }

    /**
     *  gets the string value of a property 
     *  and the passed in default value if the property does not exist
     * @param propName name of the property
     * @param sDefault default value to return if cannot find the property
     * @return String the value of the property
     */
    public String getStringProperty(String propName, String sDefault) {
    	String s = sDefault;
    	Property prop = mPropertyTable.get(propName);
        if (prop != null) {
            // The type mismatch is only logged. An integer or boolean property returns its null
            // stringval, not sDefault, e.g. after setIntegerProperty("w", 5) this returns null.
            if (prop.itype != Property.STRING) {
                Log.e(TAG,"getStringProperty name = " + propName + " wrong type = " + prop.itype);
            }
            s = prop.stringval;
        }
        return s;
      
    }

    /**
     * this method evaluates the property if it is a shortcode before returning the string
     * @param propName the name of the property to get
     * @param rfObjectTarget the RFObject represented by # 
     * @param sDefault the default string to return if the property is not found
     * @param sandbox the current sandbox texecuting the action
     * @return the string value of the property 
     * @throws RFShortcodeException
     */
    public String getStringProperty(String propName, RFObject rfObjectTarget, String sDefault, RFSandbox sandbox) throws RFShortcodeException {
        
        
        String s = sDefault;
        Property prop = mPropertyTable.get(propName);
        if (prop != null) {
            if (prop.itype != Property.STRING) {
                Log.e(TAG,"getStringProperty name = " + propName + " wrong type = " + prop.itype);
            }
            
            // An expression, when present, wins over the stored string. It is evaluated on every
            // call against the given target and sandbox, and any RFShortcodeException from eval is
            // passed on to the caller.
            if (prop.mExpr != null) {
                s = prop.mExpr.eval(rfObjectTarget, sandbox);
            }  else {
                s=prop.stringval;
            }
        }
        return s;
      
    }

    /**
     * sets the value of a string property 
     * @param propName name of the property
     * @param s the value to set it to
     * @param expr the shortcode expression for the value
     * @throws RFShortcodeException 
     */ 
    public void setStringProperty(String propName, String s, ShortcodeExpr expr) throws RFShortcodeException {
        
        // Replaces any existing property of that name; a null expr makes it a plain string.
        Property prop = new Property(s, expr);
        mPropertyTable.put(propName,prop);

    }
    /**
     * sets the value of a string property 
     * @param propName name of the property
     * @param s the value to set it to
     * @throws RFShortcodeException 
     */ 
    public void setStringProperty(String propName, String s) throws RFShortcodeException {
        
        Property prop = new Property(s);
        mPropertyTable.put(propName,prop);

    }

    public void clear() {
        mPropertyTable.clear();
        
    }

}
