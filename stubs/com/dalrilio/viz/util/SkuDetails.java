// Stand-in for SkuDetails from Google's in-app billing v3 sample: a product's title, description and price. The
// IabHelper stand-in has no product catalogue, so none is ever made (Inventory.getSkuDetails finds none).
package com.dalrilio.viz.util;

public class SkuDetails {

	private String mTitle;
	private String mDescription;
	private String mPrice;

	private SkuDetails() {
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}
}
