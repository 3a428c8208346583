/*
 * Ad banner view that stores its RFAdWidget in the view tag and routes ad events to an
 * RFAdListener built around the same widget. After the ad view finishes its own drawing, that
 * widget paints on top.
 */
package com.dalrilio.viz.views;

import android.app.Activity;
import android.graphics.Canvas;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.dalrilio.viz.interfaces.RFWidgetHolder;
import com.dalrilio.viz.listeners.RFAdListener;
import com.dalrilio.viz.widgets.RFAdWidget;
import com.dalrilio.viz.widgets.RFWidget;

public class RFAdView extends AdView implements RFWidgetHolder {
	/* tag */
	protected final String TAG = "RFAdView";

	public RFAdView(RFAdWidget rfAdWidget, Activity activity, AdSize adSize,
			String appCode) {
		super(activity, adSize, appCode);
		// The listener is given the widget directly, so ad callbacks reach it without reading the
		// tag.
		this.setAdListener(new RFAdListener(rfAdWidget));
		setTag(rfAdWidget);
	}

	@Override
	public RFWidget getWidget() {
		RFWidget rfWidget = (RFWidget) getTag();
		return rfWidget;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RFWidget rfWidget = getWidget();
		rfWidget.draw(canvas);
	}

}
