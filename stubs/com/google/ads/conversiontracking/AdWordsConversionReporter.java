// Stand-in for Google's AdWords conversion tracking SDK (GoogleConversionTrackingSdk): nothing is sent; the
// reported conversions are kept in a package-visible list (a registered referrer is not kept).
package com.google.ads.conversiontracking;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AdWordsConversionReporter {

	static final class Conversion {
		final String conversionId;
		final String label;
		final String value;

		Conversion(String conversionId, String label, String value) {
			this.conversionId = conversionId;
			this.label = label;
			this.value = value;
		}
	}

	static final List<Conversion> conversions = new ArrayList<Conversion>();

	public static void reportWithConversionId(Context context, String conversionId, String label, String value,
			boolean repeatable) {
		// Ignores repeatable; the SDK reports a non-repeatable conversion only once.
		conversions.add(new Conversion(conversionId, label, value));
	}

	public static void registerReferrer(Context context, Uri uri) {
	}
}
