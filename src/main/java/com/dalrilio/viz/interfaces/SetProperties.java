/*
 * Object that is configured from a list of TagValue properties and then executed against an
 * RFObject, reporting success as a boolean.
 */
package com.dalrilio.viz.interfaces;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;

import java.util.List;

public interface SetProperties
{
	public List<TagValue> getTagValues();
	/**
	 * The two boolean flags are passed through to the implementation, which returns a TagValue
	 * list and may reject the input with RFShortcodeException.
	 */
	public List<TagValue> setProperties(List<TagValue> property_list, boolean fRequireAllNeeded, boolean fRequireAll) throws RFShortcodeException;
	public boolean execute(RFObject obj) throws RFActionException, RFShortcodeException, Exception;
}
