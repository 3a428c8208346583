/*
 * Looks up a data provider by the shortcode source id and returns, as a decimal string, the length
 * that provider reports for the reference expression.
 */
package com.dalrilio.viz.shortcode;

import android.util.Log;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;

public class RFDataRowCountShortcode extends RFShortcode {
	final protected static String TAG = "RFDataShortcode";
	
	@Override
	public String execute(String shortcodeSource, String reference, RFObject rfObject, RFSandbox sandbox)
			throws RFShortcodeException {
		RFDataProvider sourceProvider =  sandbox.getDataProviderById(shortcodeSource);
		if ( sourceProvider == null )
			throw new RFShortcodeException("failed to find source provider "+shortcodeSource+" from shortcode reference "+reference);
		
		String result;
		long xmlData = sourceProvider.getXMLData();
		// A zero XML handle means the provider has no data loaded yet. This is logged and the
		// count is reported as "0" instead of failing.
		if ( xmlData == 0L ) {
			Log.e(TAG, "source provider "+sourceProvider.getId()+" is not ready to populate expression "+reference);
			result = "0";
		}
		else {
			try {
				int length = sourceProvider.getLengthValue(reference);
				result = Integer.toString(length);
			} catch (Exception e) {
				throw new RFShortcodeException("failed to evaluate xpath expression "+reference);
			}
		}
		return result;
	}
}
