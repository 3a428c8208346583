/*
 * Ignores the source and the object and evaluates the reference as JavaScript through
 * RFJavascript, returning the resulting string. Any exception becomes a shortcode exception whose
 * message includes the expression.
 */
package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFShortcodeException;

public class RFEvalShortcode extends RFShortcode {

	@Override
	public String execute(String source, String reference, RFObject rfObject, RFSandbox sandbox) throws RFShortcodeException {
		String value;
		try {
			value = RFJavascript.evaluateJavascript(reference,"RFML",0);
		} catch (Exception ex) {
			throw new RFShortcodeException(ex.getMessage()+" while evaluating expression "+reference);
		}
		return value;
	}
}
