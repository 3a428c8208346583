/*
 * Wraps an in-app billing helper around a single product and reports its state to the widget's tag
 * values and named actions. setPropertiesInternal takes the key, sandbox flag and product id out
 * of the tag list and calls startSetup, which builds a fresh helper, sets it up asynchronously and
 * then queries the inventory for the product. The inventory callback publishes ownership and
 * product details and fires success or failure actions. applyFunction chooses which actions those
 * callbacks fire by setting one of three flags before rerunning startSetup, or launches the
 * purchase flow, whose result comes back through the intent callbacks to the helper and ends in
 * purchased.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dalrilio.viz.RFConstants;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFIntentResultRequestInterface;
import com.dalrilio.viz.util.IabHelper;
import com.dalrilio.viz.util.IabResult;
import com.dalrilio.viz.util.Inventory;
import com.dalrilio.viz.util.Purchase;
import com.dalrilio.viz.util.SkuDetails;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RFStoreItem extends RFWidget implements RFIntentResultRequestInterface {

    // The helper object
    IabHelper mHelper;

    /**
     * Given to every new helper in startSetup, so the "store-secret" tag must have been read
     * before setup runs.
     */
    String base64EncodedPublicKey;
    boolean mfSandbox;
    String productID;
    /**
     * Set true by a successful purchase or by an inventory query that finds the product owned.
     */
    boolean mfIsOwned;
    /**
     * These three flags are cleared on every applyFunction call; the asynchronous callbacks read
     * them when they run to decide which restore, verify or product-info actions to fire.
     */
    boolean isRestore = false;
    boolean isVerify = false;
    boolean isGetProductInfo = false;

    public RFStoreItem(Activity activity, boolean fAssignTagValues, String Name) {
        super(activity, Name);
    }

    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox rfSandbox) throws RFShortcodeException {

        // The base class handles its tags first; this loop filters only what it returns.
        tagValues = super.setPropertiesInternal(tagValues, rfSandbox);

        // base64EncodedPublicKey is the application's public key from the Google Play developer console.

        Iterator<TagValue> iterator = tagValues.iterator();
        // The explicit iterator lets consumed tags be removed during the walk, so only tags this
        // widget ignores are returned.
        while(iterator.hasNext())
        {
            TagValue tagValue = iterator.next();
            boolean consumedTagValue = true;
            if (tagValue.mTag.equals("store-secret")) {
                base64EncodedPublicKey = tagValue.mValue.trim();
            } else if (tagValue.mTag.equals("sandbox-mode")) {
                mfSandbox = Utility.getBoolean(tagValue.mValue);
            } else if (tagValue.mTag.equals(RFConstants.PRODUCT_ID)) {
                productID = tagValue.mValue;
            } else {
                consumedTagValue = false;
            }

            if (consumedTagValue) {
                iterator.remove();
            }
        }
        // Setup begins as soon as properties are applied, with all three flags still false unless
        // a function set them earlier.
        startSetup();

        return tagValues;

    }


    @Override
    public boolean applyFunction(String sandboxFunction, RFPropertiesImpl args) throws RFActionException, RFShortcodeException, Exception {
        boolean fHandledFunction = true;
        // Clearing the flags first means only the branch taken below marks the coming callbacks.
        isGetProductInfo = false;
        isRestore = false;
        isVerify = false;
        // When the base widget handles the name, no setup starts and every flag stays false.
        if (super.applyFunction(sandboxFunction, args))
        {
            // handled by the base widget
        }
        else if (sandboxFunction.equalsIgnoreCase("restore-purchases"))
        {
            isRestore = true;
            startSetup();
        }
        else if(sandboxFunction.equalsIgnoreCase("verify-purchase"))
        {
            isVerify = true;
            startSetup();
        }
        else if(sandboxFunction.equalsIgnoreCase("get-product-info"))
        {
            isGetProductInfo = true;
            startSetup();
        }
        else
        {
            if(sandboxFunction.equalsIgnoreCase("purchase"))
            {
                // Set response handler
                getLoadView().mRFObjectRequestingIntentResult = this;
                // Registering this widget first makes the load view route the activity result
                // here; the call needs mHelper from an earlier startSetup.
                mHelper.launchPurchaseFlow(getActivity(), productID, RC_REQUEST, mPurchaseFinishedListener);
            }
            // a started purchase is still reported as not handled
            fHandledFunction = false;
        }

        return fHandledFunction;

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d("RFWidget", "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Log.d("RFWidget", "Error purchasing: " + result);
            }
            else {
                Log.d("RFWidget", "Purchase successful!");
            }

            // Clearing the registration stops later activity results from reaching this widget.
            getLoadView().mRFObjectRequestingIntentResult = null;

            purchased(result);
        }
    };

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            Log.d("RFWidget", "In-app billing query inventory finished");

            // Is it a failure?
            if (result.isFailure()) {
                Log.d("RFWidget", "In-app billing query inventory failed: " + result);
                // Which failure action fires depends on the function that started this query.
                if (isRestore) {executeMatchingActions("restore-purchases-failure");}
                if (isVerify) {executeMatchingActions("verify-purchase-failure");}
                if (isGetProductInfo) {executeMatchingActions("get-product-info-failure");}
            }
            else {
                Log.d("RFWidget", "Query inventory was successful. " + result);

            }

            if (productID != null) {
                // The tag becomes YES or NO through Utility.toYesNo, matching the YES that
                // purchased sets.
                addTagValue(new TagValue("is-purchased", Utility.toYesNo(inventory.hasPurchase(productID))));
                mfIsOwned = inventory.hasPurchase(productID);

                // An owned product fires verify success when verifying, otherwise restore success
                // when restoring; an unowned one fires neither.
                if (mfIsOwned) {
                    if (isVerify) {
                        executeMatchingActions("verify-purchase-success");
                    }
                    else if (isRestore) {
                        executeMatchingActions("restore-purchases-success");
                    }

                }

                SkuDetails productDetails = inventory.getSkuDetails(productID);
                // This choice ignores the flags, so every query with a product id fires
                // get-product-info success or failure, whichever function started it.
                if (productDetails != null) {
                    addTagValue(new TagValue("product-title", productDetails.getTitle()));
                    addTagValue(new TagValue("product-description", productDetails.getDescription()));
                    addTagValue(new TagValue("product-price", productDetails.getPrice()));
                    executeMatchingActions("get-product-info-success");
                } else {
                    executeMatchingActions("get-product-info-failure");
                }
            }
        }
    };

    /**
     * Success, or response 7 for an item already owned, marks the product owned and fires
     * purchase-success; any other result fires purchase-failure and leaves mfIsOwned unchanged.
     */
    public void purchased(IabResult result) {
        // response 7: item already owned
        if(result.isSuccess() || result.getResponse()==7) {
            // Item was just purchased or Item was already owned
            mfIsOwned = true;
            setProperty("is-purchased", "YES");
            executeMatchingActions("purchase-success");
        } else {
            executeMatchingActions("purchase-failure");
        }

    }

    public void startSetup() {

        // Each call replaces the previous helper with a new one built from the current key.
        mHelper = new IabHelper(getActivity().getApplicationContext(), base64EncodedPublicKey);

        Log.d("RFWidget", "Setting up Google Play purchasing.");

        mHelper.enableDebugLogging(true);

        // Fired before the asynchronous setup, so it runs on every setup attempt, including the
        // one from setPropertiesInternal.
        executeMatchingActions("started-communication");
        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d("RFWidget", "In-app billing setup finished.");

                if (!result.isSuccess()) {
                    // There was a problem.
                    Log.d("RFWidget", "There was a problem setting up in-app building" + result);
                    // On setup failure no inventory query is made, so the failure actions for the
                    // active flag are the last actions of this attempt.
                    addTagValue(new TagValue("payments-enabled", "NO"));
                    if (isRestore) {executeMatchingActions("restore-purchases-failure");}
                    if (isVerify) {executeMatchingActions("verify-purchase-failure");}
                    if (isGetProductInfo) {executeMatchingActions("get-product-info-failure");}
                }
                else {
                    // IAB is set up; query the inventory for this product.
                    Log.d("RFWidget", "In-app billing setup was successful. Checking inventory.");
                    addTagValue(new TagValue("payments-enabled", "YES"));
                    // The query lists only this widget's product, so the inventory listener reads
                    // ownership and details for that one id.
                    List<String> list = new ArrayList<String>();
                    list.add(productID);
                    mHelper.queryInventoryAsync(true, list, mGotInventoryListener);
                }
            }
        });

    }

    // Pass the intent result to IabHelper
    @Override
    public void intentRequestSucceeded(Intent data, int requestCode, int resultCode) {
        // Success and cancellation are forwarded unchanged; the helper interprets the request and
        // result codes.
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void intentRequestCancelled(Intent data, int requestCode, int resultCode) {
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
