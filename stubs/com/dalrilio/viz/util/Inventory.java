// Stand-in for Inventory from Google's in-app billing v3 sample: the owned items the IabHelper stand-in found
// (the SKUs a test recorded). The stand-in has no product catalogue, so it holds no SkuDetails.
package com.dalrilio.viz.util;

import java.util.HashSet;
import java.util.Set;

public class Inventory {

	private final Set<String> mOwnedSkus;

	Inventory(Set<String> ownedSkus) {
		mOwnedSkus = new HashSet<String>(ownedSkus);
	}

	public boolean hasPurchase(String sku) {
		return mOwnedSkus.contains(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
