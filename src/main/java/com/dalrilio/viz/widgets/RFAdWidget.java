package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.views.RFAdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * AdMob banner widget. Its RFAdView (an AdMob AdView) reports back through
 * RFAdListener, which fires "ad-loaded", "ad-failed-load" and "user-touched-ad".
 * <br>Properties: ad-unit-id, ad-size (banner, smart-banner, iab-mrect, iab-banner,
 * iab-leaderboard; default banner).
 */
public class RFAdWidget extends RFWidget {

	protected final String TAG = "RFAdWidget";

	protected String mAdUnitId = null;
	protected String mAdSizeName = "banner";
	protected boolean mfAdRequested = false;

	public RFAdWidget(Activity activity, boolean fAssignTagValues, String widgetName) {
		super(activity, widgetName);
		if (fAssignTagValues) {
			createView(activity);
		}
	}

	/**
	 * The AdMob AdView takes its ad unit id and size in its constructor, so the view
	 * is built again whenever one of them changes.
	 */
	@Override
	public void createView(Context context) {
		mView = new RFAdView(this, mActivity, getAdSize(mAdSizeName), mAdUnitId);
		mfAdRequested = false;
	}

	protected static AdSize getAdSize(String name) {
		if (name.equals("smart-banner")) {
			return AdSize.SMART_BANNER;
		} else if (name.equals("iab-mrect")) {
			return AdSize.IAB_MRECT;
		} else if (name.equals("iab-banner")) {
			return AdSize.IAB_BANNER;
		} else if (name.equals("iab-leaderboard")) {
			return AdSize.IAB_LEADERBOARD;
		}
		return AdSize.BANNER;
	}

	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox)
			throws RFShortcodeException {

		List<TagValue> evalledTagValues = TagValue.evaluateList(this, tagValueList, sandbox);

		String adUnitId = mAdUnitId;
		String adSizeName = mAdSizeName;

		Iterator<TagValue> tagValueIt = evalledTagValues.iterator();
		while (tagValueIt.hasNext()) {
			TagValue tagValue = tagValueIt.next();
			boolean wasHandled = true;

			if (tagValue.mTag.equals("ad-unit-id")) {
				adUnitId = tagValue.mValue;
			} else if (tagValue.mTag.equals("ad-size")) {
				adSizeName = tagValue.mValue != null ? tagValue.mValue : "banner";
			} else {
				wasHandled = false;
			}
			if (wasHandled) {
				tagValueIt.remove();
			}
		}

		boolean fAdChanged = mView != null && (!Objects.equals(adUnitId, mAdUnitId) || !adSizeName.equals(mAdSizeName));
		mAdUnitId = adUnitId;
		mAdSizeName = adSizeName;
		if (fAdChanged) {
			replaceView();
		}

		// the common properties go to the (new) view
		List<TagValue> rem = super.setPropertiesInternal(evalledTagValues, sandbox);

		if (mView != null && !mfAdRequested && mAdUnitId != null) {
			((RFAdView) mView).loadAd(new AdRequest());
			mfAdRequested = true;
		}
		return rem;
	}

	/**
	 * Builds a new RFAdView for the current ad unit id and size and puts it where the
	 * old one was.
	 */
	protected void replaceView() {
		RFAdView oldView = (RFAdView) mView;
		createView(mActivity);
		mView.setOnTouchListener(getOnTouchListener());
		mView.setVisibility(oldView.getVisibility());
		Drawable background = oldView.getBackground();
		oldView.setBackground(null);
		mView.setBackground(background);
		ViewGroup parent = (ViewGroup) oldView.getParent();
		if (parent != null) {
			int index = parent.indexOfChild(oldView);
			parent.removeViewAt(index);
			parent.addView(mView, index, oldView.getLayoutParams());
		}
	}

	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList) {
		List<TagValue> rem = super.getPropertiesInternal(tagValueList);

		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
		for (int iProp = 0; iProp < rem.size(); iProp++) {
			TagValue tagValue = rem.get(iProp);

			if (tagValue.mTag.equals("ad-unit-id")) {
				tagValue.mValue = mAdUnitId;
			} else if (tagValue.mTag.equals("ad-size")) {
				tagValue.mValue = mAdSizeName;
			} else {
				unprocessedTagValues.add(tagValue);
			}
		}
		return unprocessedTagValues;
	}
}
