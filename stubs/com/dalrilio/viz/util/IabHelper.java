// Stand-in for IabHelper from Google's in-app billing v3 sample ("TrivialDrive" util package). It is a billing
// stand-in that reaches no Google Play billing service and answers unpaid: setup succeeds, the inventory holds
// only purchases that a test recorded with addOwnedPurchase, and a purchase flow buys nothing (it fails with
// ITEM_UNAVAILABLE, or ITEM_ALREADY_OWNED for a recorded purchase). Listeners are answered at once.
package com.dalrilio.viz.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static final Set<String> sOwnedSkus = new LinkedHashSet<String>();

	private boolean mDebugLog = false;

	// The key would verify purchase signatures; the stand-in receives no signed purchases
	public IabHelper(Context ctx, String base64PublicKey) {
	}

	// Records that the item is owned (for a test's own call only)
	public static synchronized void addOwnedPurchase(String sku) {
		sOwnedSkus.add(sku);
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup (stand-in).");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		Inventory inventory;
		synchronized (IabHelper.class) {
			inventory = new Inventory(sOwnedSkus);
			logDebug("Inventory: " + sOwnedSkus.size() + " owned item(s).");
		}
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
				inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		IabResult result;
		synchronized (IabHelper.class) {
			if (sOwnedSkus.contains(sku)) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned.");
			} else {
				result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Nothing can be bought here.");
			}
		}
		logDebug("Purchase of " + sku + ": " + result);
		listener.onIabPurchaseFinished(result, null);
	}

	// No purchase activity is ever started, so no activity result is the helper's
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d("IabHelper", msg);
		}
	}
}
