/*
 * Builds animations for widgets whose layout or properties change. createAnimationSet saves each
 * widget's previous frame, lays the tree out again from the root, and then getAnimations walks the
 * target and its subwidgets, turning each difference between previous and current frame into
 * nineoldandroids animator sets through createTranslateScaleAnimation. Other helpers build an
 * alpha animation that starts from the widget's current alpha, and a TransitionDrawable that runs
 * from its current background color. An instance simply pairs a widget with a view Animation for
 * anyContainersBeingResized.
 */
package com.dalrilio.viz.actions;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.interfaces.RFWidgetContainer;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.CGPoint;
import com.dalrilio.viz.widgets.CGRect;
import com.dalrilio.viz.widgets.CGSize;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RFAnimation {

	protected static final String TAG = "RFAnimation";

	public RFWidget mRFWidget;
	public Animation mAnimation;

	public RFAnimation(RFWidget rfWidget, Animation animation) {
		mRFWidget = rfWidget;
		mAnimation = animation;
	}

	/**
	 * Returns null when the widget lacks direct alpha support or no end value is given. The start
	 * value is read by asking the widget for its alpha tag, and parseFloat throws on non-numeric
	 * text.
	 */
	public static Animation createAlphaAnimation(RFWidget rfWidget, TagValue alphaEnd) {
		AlphaAnimation animation = null;

		if (rfWidget.supportsDirectAlpha() && alphaEnd != null) {
			List<TagValue> tagValueList = new ArrayList<TagValue>(1);
			TagValue alphaStart = new TagValue("alpha", null);
			tagValueList.add(alphaStart);
			rfWidget.getProperties(tagValueList);
			float startAlpha = Float.parseFloat(alphaStart.mValue);
			float endAlpha = Float.parseFloat(alphaEnd.mValue);
			animation = new AlphaAnimation(startAlpha, endAlpha);
		}
		return animation;
	}

	public static List<AnimatorSet> createTranslateScaleAnimation(Context context, RFWidget rfWidget, CGRect startRect,
			CGRect endRect) {
		List<AnimatorSet> animationSets = new ArrayList<AnimatorSet>();

		AnimatorSet set = new AnimatorSet();

		if (endRect.size.equals(startRect.size) != true) {
			// Scale factors are ratios in device units; for example, a width going from 100 to 150
			// gives an xscale of 1.5. A start width of zero yields an infinite float rather than
			// an exception.
			float xscale = CGSize.widthToDevice(endRect.size.width) / CGSize.widthToDevice(startRect.size.width);
			float yscale = CGSize.heightToDevice(endRect.size.height) / CGSize.heightToDevice(startRect.size.height);
			set.playTogether(ObjectAnimator.ofFloat(rfWidget.getView(), "scaleX", xscale),
					ObjectAnimator.ofFloat(rfWidget.getView(), "scaleY", yscale));
			animationSets.add(set);
		}
		if (endRect.origin.equals(startRect.origin) != true) {
			// Position is animated on the absolute x and y properties, from the start origin to
			// the end origin, both converted to device coordinates.
			float xDelta = CGPoint.xToDevice(endRect.origin.x);
			float yDelta = CGPoint.yToDevice(endRect.origin.y);

			float xStartDelta = CGPoint.xToDevice(startRect.origin.x);
			float yStartDelta = CGPoint.yToDevice(startRect.origin.y);

			set.playTogether(ObjectAnimator.ofFloat(rfWidget.getView(), "x", xStartDelta, xDelta),
					ObjectAnimator.ofFloat(rfWidget.getView(), "y", yStartDelta, yDelta));
			animationSets.add(set);
		}

		// Returns null instead of an empty list when neither size nor origin changed;
		// getAnimations checks for that null.
		if (animationSets.size() == 0) {
			animationSets = null;
		} else if (animationSets.size() == 1) {
		}
		return (animationSets);
	}

	// recursively collects the animations that move each widget from its
	// previous frame to its current frame
	public static void getAnimations(RFWidget widget, List<AnimatorSet> animationSet) {
		List<AnimatorSet> animationSets = createTranslateScaleAnimation(widget.getActivity(), widget,
				widget.getPreviousFrame(), widget.getFrame());
		if (animationSets != null) {
			animationSet.addAll(animationSets);
		}
		// Children are visited after their parent, and all animations are appended to the single
		// list passed down the recursion.
		if (widget instanceof RFWidgetContainer) { // then it has children
			RFWidgetContainer container = (RFWidgetContainer) widget;
			RFWidget[] childList = container.getSubwidgets();
			for (RFWidget child : childList) {
				getAnimations(child, animationSet);
			}
		}
	}

	/**
	 * Scans the list and returns true as soon as it meets an animation whose widget is an
	 * RFWidgetContainer. It returns false for an empty list or for a list without containers.
	 */
	public static boolean anyContainersBeingResized(List<RFAnimation> layoutAnimationSet) {
		Iterator<RFAnimation> iter = layoutAnimationSet.iterator();
		while (iter.hasNext()) {
			RFAnimation rfAnimation = iter.next();
			if (rfAnimation.mRFWidget instanceof RFWidgetContainer) {
				// if a container is being scaled, then the layout may have
				// positioned child elements anywhere on the screen
				if (rfAnimation.mAnimation instanceof ScaleAnimation) {
					return true;
				} else if (rfAnimation.mAnimation instanceof AnimationSet) {
					AnimationSet setAnimation = (AnimationSet) rfAnimation.mAnimation;
					Iterator<Animation> iterSet = setAnimation.getAnimations().iterator();
					while (iterSet.hasNext()) {
						Animation animation = iterSet.next();
						if (animation instanceof ScaleAnimation) {
							return true;
						}
					}
				}
				return true;
				
			}
		}
		return false;
	}

	// get animations for the layout change as though view to move from old
	// position to new position
	public static List<AnimatorSet> createAnimationSet(RFWidget rootWidget, RFWidget targetWidget,
			List<TagValue> tagValueList, RFSandbox sandbox) {
		// The layout rect is taken from the root's frame before any re-layout and rounded to whole
		// values by CGRectIntegral.
		CGRect rect = CGRect.CGRectIntegral(RFLayoutWidget.getInternalLayoutRectForWidget(rootWidget, new CGRect(
				rootWidget.getFrame())));

		// the target widget gets a special layout flag for the unresized phase
		targetWidget.setLayoutFlagResize(true, tagValueList);
		// layout the current widget from the root node in order to determine
		// where all widget frames
		rootWidget.savePreviousFrame();
		// Order matters: the target's flag and the saved previous frames must be in place before
		// layoutWidgetContentsInRect moves the frames, or no difference between previous and
		// current frame would be found. The flag is reset only after the animations have been
		// collected.
		rootWidget.setChildLayoutFlag();
		rootWidget.layoutWidgetContentsInRect(rect);

		List<AnimatorSet> animationSet = new ArrayList<AnimatorSet>();
		getAnimations(targetWidget, animationSet);
		rootWidget.setLayoutFlag(false);

		return (animationSet);
	}

	/**
	 * The start layer uses the widget's current background color. When endValues has no
	 * background-color, an alpha tag must be present; its value is scaled to a pixel alpha, so 0.5
	 * gives 127 after truncating 127.5.
	 */
	public static TransitionDrawable backgroundColorTransitionDrawable(Context context, RFWidget rfWidget,
			List<TagValue> endValues) {
		TagValue colorEnd = TagValue.find("background-color", endValues);

		List<TagValue> tagValueList = new ArrayList<TagValue>(1);
		TagValue colorStart = new TagValue("background-color", null);
		tagValueList.add(colorStart);
		rfWidget.getProperties(tagValueList);
		int colorStartColor = Utility.getColorHexValue(colorStart.mValue);
		Drawable[] layers = new Drawable[2];
		layers[0] = new ColorDrawable(colorStartColor);

		if (colorEnd == null) {
			TagValue alphaEnd = TagValue.find("alpha", endValues);
			float alpha = Float.parseFloat(alphaEnd.mValue);
			int colorEndColor = Utility.getColorHexValue(colorStart.mValue);

			layers[1] = new ColorDrawable(colorEndColor);
			int pixelAlpha = (int) (alpha * 255.0f);
			layers[1].setAlpha(pixelAlpha);
		} else {
			int colorEndColor = Utility.getColorHexValue(colorEnd.mValue);
			layers[1] = new ColorDrawable(colorEndColor);
		}

		TransitionDrawable transitionDrawable = new TransitionDrawable(layers);

		return transitionDrawable;
	}

}
