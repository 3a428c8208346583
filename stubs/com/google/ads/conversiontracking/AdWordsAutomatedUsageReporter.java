// Stand-in for Google's AdWords conversion tracking SDK's automated usage reporter: nothing is sent or kept.
package com.google.ads.conversiontracking;

import android.content.Context;

public class AdWordsAutomatedUsageReporter {

	public static void enableAutomatedUsageReporting(Context context, String conversionId) {
	}
}
