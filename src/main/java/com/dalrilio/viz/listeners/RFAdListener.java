/*
 * Connects ad SDK callbacks to an RFAdWidget. A failed load, a touch that opens the ad screen and
 * a successful load each run the widget's matching named actions, while dismissing the screen and
 * leaving the application only log.
 */
package com.dalrilio.viz.listeners;

import android.util.Log;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.dalrilio.viz.widgets.RFAdWidget;

public class RFAdListener implements AdListener 
{
	/**
	 * Widget whose actions these callbacks run; it is set once in the constructor.
	 */
	protected RFAdWidget mRFAdWidget;
	
	protected final String TAG = "RFAdListener";
	
	public RFAdListener(RFAdWidget rfAdWidget) {
		mRFAdWidget = rfAdWidget;
	}

	@Override
	public void onDismissScreen(Ad arg0) 
	{
		Log.d(TAG, "onDismissScreen");
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) 
	{
		mRFAdWidget.executeMatchingActions("ad-failed-load");
		Log.d(TAG, "onFailedToReceiveAd");
	}

	@Override
	public void onLeaveApplication(Ad arg0) 
	{
		Log.d(TAG, "onLeaveApplication");
	}

	@Override
	public void onPresentScreen(Ad arg0) 
	{
		mRFAdWidget.executeMatchingActions("user-touched-ad");
		Log.d(TAG, "onPresentScreen");
	}

	
	@Override
	public void onReceiveAd(Ad ad) 
	{	
		mRFAdWidget.executeMatchingActions("ad-loaded");
		mRFAdWidget.getView().invalidate();
		// OR-ing MeasureSpec.EXACTLY into the current measured size builds an exact measure spec,
		// so the view is measured and laid out again at its existing size and position once the ad
		// content arrives.
		int measuredWidth = View.MeasureSpec.EXACTLY | mRFAdWidget.getView().getMeasuredWidth();
		int measuredHeight = View.MeasureSpec.EXACTLY | mRFAdWidget.getView().getMeasuredHeight();
		mRFAdWidget.getView().measure(measuredWidth,  measuredHeight);
		mRFAdWidget.getView().layout(mRFAdWidget.getView().getLeft(),mRFAdWidget.getView().getTop(),mRFAdWidget.getView().getRight(),mRFAdWidget.getView().getBottom());   
	}

}
