// Stand-in for Google's AdWords conversion tracking SDK's automated usage reporter: nothing is sent; the
// conversion ids it was enabled for are kept in a package-visible list.
package com.google.ads.conversiontracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdWordsAutomatedUsageReporter {

	static final List<String> enabledConversionIds = new ArrayList<String>();

	public static void enableAutomatedUsageReporting(Context context, String conversionId) {
		enabledConversionIds.add(conversionId);
	}
}
