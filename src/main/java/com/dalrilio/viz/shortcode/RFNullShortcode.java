/*
 * Returns an empty string for every shortcode it is asked to expand, whatever its prefix, value,
 * object or sandbox.
 */
package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFShortcodeException;

public class RFNullShortcode extends RFShortcode {
	@Override
	public String execute(String prefixcode, String value,
			RFObject rfobject, RFSandbox rfsandbox) throws RFShortcodeException 
	{
		// Return blank
		return "";
	}

}
