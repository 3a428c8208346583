// Stand-in for Google's AdWords conversion tracking SDK (GoogleConversionTrackingSdk): nothing is sent; the
// reported conversions and registered referrer URIs are kept in package-visible lists.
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
		final boolean repeatable;

		Conversion(String conversionId, String label, String value, boolean repeatable) {
			this.conversionId = conversionId;
			this.label = label;
			this.value = value;
			this.repeatable = repeatable;
		}
	}

	static final List<Conversion> conversions = new ArrayList<Conversion>();
	static final List<Uri> referrers = new ArrayList<Uri>();

	public static void reportWithConversionId(Context context, String conversionId, String label, String value,
			boolean repeatable) {
		conversions.add(new Conversion(conversionId, label, value, repeatable));
	}

	public static void registerReferrer(Context context, Uri uri) {
		referrers.add(uri);
	}
}
