// Stand-in for Purchase from Google's in-app billing v3 sample: an owned item (only a test records one, see
// IabHelper.addOwnedPurchase).
package com.dalrilio.viz.util;

public class Purchase {

	private final String mSku;

	Purchase(String sku) {
		mSku = sku;
	}

	String getSku() {
		return mSku;
	}

	@Override
	public String toString() {
		return "Purchase(sku:" + mSku + ")";
	}
}
