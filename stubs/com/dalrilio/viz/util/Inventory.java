// Stand-in for Inventory from Google's in-app billing v3 sample: the owned purchases the IabHelper stand-in
// found. The stand-in has no product catalogue, so it holds no SkuDetails.
package com.dalrilio.viz.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return null;
	}
}
