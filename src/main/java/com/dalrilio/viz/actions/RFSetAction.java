/*
 * Implements the "set" action: once the base action's execute returns true, each named value that
 * has string content is written as a session value through RFSessionShortcode. The "save-locally"
 * property, read through Utility.getBoolean, gives the flag passed with each write, and values
 * without string content are skipped.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.shortcode.RFSessionShortcode;
import com.dalrilio.viz.util.Utility;

import java.util.Iterator;
import java.util.Map;

/**
 * Stores each of this action's values as a session value, optionally
 * saved locally ("save-locally").
 */
public class RFSetAction extends RFAction {

    public RFSetAction(final String elementName,
		       final String condition)
        throws RFActionException {

	super(elementName, condition);
    }

    /** {@inheritDoc} */
    public String getName() {

	return "set";
    }

    /**
     * Sets a session value for every value with a string content.
     */
    public boolean execute(final RFObject target, final RFSandbox sandbox)
        throws RFActionException, RFShortcodeException, Exception {


	boolean fRc = false;
	
	// Nothing is set unless the base action's check passes; otherwise the result stays false.
	if (super.execute(target, sandbox) == true) {

	    // The result is true once the base check passes, even if no value is written, for example
	    // when the value map is empty.
	    fRc = true;
	    final RFPropertiesImpl values = getValues();
	   Iterator<Map.Entry<String, RFPropertiesImpl.Property> > iterValue =
		values.entrySet().iterator();

	    while (iterValue.hasNext()) {

		final Map.Entry<String, RFPropertiesImpl.Property> entry =
		    iterValue.next();
		final String target_name = entry.getKey();
		final RFPropertiesImpl.Property value = entry.getValue();

		if (value.stringval != null)
		{
		    // "NO" is used when the property is not set.
		    final String disable_synch = mProperties.getStringProperty("save-locally", "NO");
		    boolean fSaveLocally = Utility.getBoolean(disable_synch);
		    
		    RFSessionShortcode.setSessionValue(target, target_name, value.stringval, fSaveLocally);
		}
	    }
	}

	return fRc;
    }
    
}
