/*
 * Applies this action's tag values to each target it resolves, either at once, after a delay, or
 * as an animation. execute passes data providers straight through setProperties, mergeTagValues
 * and execute, and sends widgets down one of three paths chosen from the delay and duration
 * properties. On the animated path, executeAnimation splits the values, runAnimation builds and
 * starts animator sets, and AnimationCompleteListener applies the final values when each set ends.
 * ModifyActionTimerTask and DelayColorChangeTask do the delayed work from the shared Config timer
 * and switch to the UI thread to touch widgets. Each timer task and animator set raises the
 * LoadView action refresh count when it is set up and lowers it with the same key when it
 * finishes.
 */
package com.dalrilio.viz.actions;

import android.app.Activity;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.animation.Animation;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFLayoutWidget;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

/**
 * RFAction used to interpolate and set property values for a set of widgets based on a filter.
 */
public class RFModifyAction extends RFAction {
	
	protected TimerTask mTimerTask;
	protected long ANIMATION_INTERVAL_MSEC = 30;
	
	public RFModifyAction(String onOperation,
			String conditional) throws RFActionException {
		super(onOperation, conditional);
	}

	@Override
	public String getName() {
		return "modify";
	}

	/**
	 * Executes the action, which includes getting the list of widgets for this object, interpolating appropriate
	 * values.
	 * @param callerObject Object initiating the action, used by components to determine items such as row id
	 * @param sandbox Sandbox used when applying the property values
	 * @throws RFActionException if a target is neither a data provider nor a widget
	 */
	@Override
	public boolean execute(RFObject callerObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException, Exception {
		// Only data provider results are ANDed into res, so widget targets never turn the result
		// false.
		boolean res = true;
		
		// If the base check fails or no target list comes back, control falls through to return
		// false.
		if (super.execute(callerObject, sandbox)) {
			List<RFObject> targetList = getTargetList(callerObject, callerObject, sandbox, getProperties());
			
			if (targetList != null) {
				Iterator<RFObject> it = targetList.iterator();
				
				while (it.hasNext()) {
					RFObject target = it.next();
					
					// A fresh list is built for each target, so no two targets share or merge the
					// same list object.
					List<TagValue> tagValues = mValues.toTagValues();
					
					if (target instanceof RFDataProvider) {
						// just apply data tag values
						target.setProperties(tagValues, sandbox);
		            	target.mergeTagValues(tagValues);
		            		            	
		            	res &= target.execute(callerObject);
					}
					else if (target instanceof RFWidget) {
						RFWidget targetWidget = (RFWidget)target;
						
						// Both values are seconds held as strings, and the test is an exact match
						// on "0": "0.25" becomes 250 ms, while "0.0" counts as non-zero and takes
						// the animated path with a 0 ms duration.
						String delayString = getProperties().getStringProperty("delay", "0");
						String durationString = getProperties().getStringProperty("duration", "0");
						
						if (!durationString.equals("0")) {
							long duration = (long)(1000.0f * Float.parseFloat(durationString));
							long delay = (long)(1000.0f * Float.parseFloat(delayString));
							
							Activity activity = targetWidget.getActivity();
							// The cast throws ClassCastException if the widget's activity does not
							// implement RFActivityInterface.
							RFActivityInterface activityInterface = (RFActivityInterface)activity;
							LoadView loadView = activityInterface.getLoadView();
							
							// The load view's main widget becomes the root that the completion
							// listener keeps.
							executeAnimation(loadView.getMainWidget(), targetWidget, tagValues, callerObject, sandbox, delay, duration);
						}
						else if (!delayString.equals("0")) {
							long delay = (long)(1000.0f * Float.parseFloat(delayString));
							
							// The task's constructor raises the refresh count now, before the
							// timer runs it.
							ModifyActionTimerTask timerTask = new ModifyActionTimerTask(targetWidget, tagValues, sandbox);
			                Config.getTimer().schedule(timerTask, delay);
						}
						else {
							// The immediate path merges the values and calls update, without
							// calling setProperties.
							targetWidget.mergeTagValues(tagValues);
							targetWidget.update();
							
			            	// autoExecute decides from the new values whether the widget runs its
			            	// own execute.
			            	if (targetWidget.autoExecute(tagValues)) {
			            		targetWidget.execute(callerObject);
							}
			            	
			            	targetWidget.updateDependentTargets();
		            	
		            		// A top-level refresh is requested only outside parse view; the
		            		// increment and decrement with the same key bracket that call and
		            		// leave the count as it was.
		            		if (!LoadView.inParseView()) {
			            		targetWidget.getLoadView().incrementActionRefreshCount(targetWidget.getId(), "modify-action");
			            		targetWidget.getLoadView().setTopLevelRefreshWidget(targetWidget, null);
			            		targetWidget.getLoadView().decrementActionRefreshCount(targetWidget.getId(), "modify-action");
		            		}
						}
					}
					else {
						// Throwing here abandons the remaining targets, while earlier targets keep
						// the values already applied.
						throw new RFActionException("RFModifyAction cannot be applied to class " + String.valueOf(target.getClass()));
					}
					
				}
				return res;
			}
		}
		
		return false;
	}
	
	/**
	 * Splits tagValues three ways: values applied at once, interpolatable values to animate, and
	 * values that cannot be interpolated and are applied at the end.
	 */
	public void executeAnimation(RFWidget rootWidget, RFWidget targetWidget, List<TagValue> tagValues, RFObject callerObject, RFSandbox sandbox, long delayMsec, long durationMsec) throws Exception {
		List<TagValue> noAlphaValues = new ArrayList<TagValue>();
		List<TagValue> interpolatedValues = new ArrayList<TagValue>();
		List<TagValue> fixedValues = new ArrayList<TagValue>();
		
		Iterator<TagValue> it = tagValues.iterator();
		while (it.hasNext()) {
			TagValue tagValue = it.next();
			
			// Alpha and background-color are held back from the upfront apply because runAnimation
			// handles them with its own animator and colour transition.
			if (!tagValue.isTag("alpha") && !tagValue.isTag("background-color")) {
				noAlphaValues.add(tagValue);
			}
		
			if (tagValue.isInterpolatableTag()) {
				interpolatedValues.add(new TagValue(tagValue));
			}
			else {
				fixedValues.add(tagValue);
			}
		}
		
		// Every value except alpha and background-color, including interpolatable ones, is set and
		// merged before any animation starts.
		targetWidget.setProperties(noAlphaValues, sandbox);
		targetWidget.mergeTagValues(noAlphaValues);
		
		// with nothing to interpolate, apply the fixed values after the delay
		if (!fixedValues.isEmpty() && interpolatedValues.isEmpty()) {
			ModifyActionTimerTask timerTask = new ModifyActionTimerTask(targetWidget, fixedValues, sandbox);
            Config.getTimer().schedule(timerTask, delayMsec);
			
			targetWidget.getLoadView().setTopLevelRefreshWidget(targetWidget, null);
		}
			
		if (!interpolatedValues.isEmpty()) {
			if (targetWidget.getLoadView().getActionRefreshCount() == 0) {
				// if no outstanding actions, start immediately
				runAnimation(rootWidget, targetWidget, interpolatedValues, fixedValues, sandbox, durationMsec, delayMsec);
			}
			else {
				runAnimation(rootWidget, targetWidget, interpolatedValues, fixedValues, sandbox, durationMsec, delayMsec);
			}
		}
		else {
			// This is reached whenever nothing is interpolatable, including the fixed-only case
			// above after its timer task was scheduled.
			Log.e("RFAction", "cannot execute animation on " + targetWidget.getId() + " with " + tagValues.toString());
		}
	}
	
	/**
	 * Blocks its own thread while the action refresh count is above zero, then posts runAnimation
	 * to the UI thread, where exceptions are only logged.
	 */
	class AnimationRunnable implements Runnable {
		RFWidget mRootWidget;
		RFWidget mTarget;
		List<TagValue> mFinalValues;
		List<TagValue> mNonInterpolatedValues;
		RFSandbox mSandbox;
		long mDurationMsec;
		long mDelayMsec;
		
		public AnimationRunnable(RFWidget rootWidget, RFWidget target, List<TagValue> finalValues, List<TagValue> nonInterpolatedValues, RFSandbox sandbox, long durationMsec, long delayMsec) {
			mRootWidget = rootWidget;
			mTarget = target;
			mFinalValues = finalValues;
			mNonInterpolatedValues = nonInterpolatedValues;
			mSandbox = sandbox;
			mDurationMsec = durationMsec;
			mDelayMsec = delayMsec;
		}
		
		@Override
		public void run() {
			if (mRootWidget.getLoadView().getActionRefreshCount() > 0) {
				synchronized (LoadView.getActionWaitObject()) {						
					try {
						// The wait happens once; a notify or an interrupt both let the runnable
						// carry on without checking the count again.
						LoadView.getActionWaitObject().wait();
					} catch (InterruptedException e) {
						// No need to do anything, just continue
					}
				}
			}
			
			mTarget.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					try {
						runAnimation(mRootWidget, mTarget, mFinalValues, mNonInterpolatedValues, mSandbox, mDurationMsec, mDelayMsec);
					} catch (Exception e) {
						Utility.LogException("RFAction", e);
					}
				}				
			});			 
		}
		
	};

	public void runAnimation(RFWidget rootWidget, RFWidget target, List<TagValue> finalValues, List<TagValue> nonInterpolatedValues, RFSandbox sandbox, long durationMsec, long delayMsec) throws Exception {
		
		// The cast throws ClassCastException if the sized ancestor is not an RFLayoutWidget.
		RFLayoutWidget updateParent = (RFLayoutWidget)target.getSizedAncestor();
		
		TagValue backgroundColorTagValue = null;
		TagValue backgroundAlphaTagValue = null;
		
		List<AnimatorSet> layoutAnimationSet = RFAnimation.createAnimationSet(updateParent, target, finalValues, sandbox);
		
		// If several alpha or background-color values are present, the last one of each wins.
		Iterator<TagValue> it = finalValues.iterator();
		while (it.hasNext()) {
			TagValue tagValue = it.next();
			
			if (tagValue.isTag("background-color")) {
				backgroundColorTagValue = tagValue;
			}
			else if (tagValue.isTag("alpha")) {
				backgroundAlphaTagValue = tagValue;
			}
		}
		
		if (backgroundColorTagValue != null) {
			// color change runs from a timer task after the delay
			List<TagValue> colorTagValues = new ArrayList<TagValue>();
			TagValue colorTagValue = backgroundColorTagValue;
			if (backgroundColorTagValue != null) {
				colorTagValues.add(colorTagValue);
				
				// The colour change is not an animator set, so it adds no listener and raises no
				// count here; its follow-up ModifyActionTimerTask raises the count once the delay
				// has passed.
				DelayColorChangeTask colorChangeTask = new DelayColorChangeTask(target, colorTagValues, sandbox, durationMsec);
                Config.getTimer().schedule(colorChangeTask, delayMsec);
			}
		}
		
		if (backgroundAlphaTagValue != null) {
			AnimatorSet alphaSet = new AnimatorSet();
			
			// The animation starts from the widget's current alpha property, defaulting to "1.0";
			// a target of "0.3" animates 1.0 to 0.3.
			Float alpha1 = Utility.parseFloat(target.getStringProperty("alpha", "1.0"));
			Float alpha2 = Utility.parseFloat(backgroundAlphaTagValue.mValue);
			alphaSet.playTogether(ObjectAnimator.ofFloat(target, "alpha", alpha1.floatValue(), alpha2.floatValue()));
			layoutAnimationSet.add(alphaSet);
		}
		
		if (layoutAnimationSet != null) {
			Iterator<AnimatorSet> itAnimationSet = layoutAnimationSet.iterator();
			
			while (itAnimationSet.hasNext()) {
				AnimatorSet set = itAnimationSet.next();
				// Every set gets the same duration and start delay, so they run together.
				set.setDuration(durationMsec);
				set.setStartDelay(delayMsec);
				set.addListener(new AnimationCompleteListener(rootWidget, target, finalValues, nonInterpolatedValues, sandbox));
				// Each set raises the count once under the key "animation" plus this action's
				// hash; its listener's end handler lowers it once with the same key.
				target.getLoadView().incrementActionRefreshCount(target.getId(), "animation" + RFModifyAction.this.hashCode());
				set.start();
			}
		}
	}
		
	protected class AnimationCompleteListener implements Animator.AnimatorListener {
		protected RFWidget mRootWidget;
		protected RFWidget mTargetWidget;
		protected List<TagValue> mInterpolatedValues;
		protected List<TagValue> mNonInterpolatedValues;
		protected RFSandbox mRFSandbox;
		
		/**
		 * runAnimation passes finalValues third and nonInterpolatedValues fourth, so
		 * mNonInterpolatedValues holds the animated targets and mInterpolatedValues holds the
		 * fixed values; both are applied at the end.
		 */
		public AnimationCompleteListener(RFWidget rootWidget, RFWidget targetWidget, List<TagValue> nonInterpolatedValues, List<TagValue> interpolatedValues, RFSandbox sandbox) {
			mRootWidget = rootWidget;
			mTargetWidget = targetWidget;
			mNonInterpolatedValues = nonInterpolatedValues;
			mInterpolatedValues = interpolatedValues;
			mRFSandbox = sandbox;
		}

		public void onAnimationEnd(Animation animation) {							
			mTargetWidget.setProperties(mNonInterpolatedValues, mRFSandbox);
			mTargetWidget.mergeTagValues(mNonInterpolatedValues);
			
			mTargetWidget.setProperties(mInterpolatedValues, mRFSandbox);
			mTargetWidget.mergeTagValues(mInterpolatedValues);
			
			try {
				mTargetWidget.updateDependentTargets();
			} catch (Exception e) {
				Utility.LogException("RFAction", e);
			}
			
			mTargetWidget.getLoadView().setTopLevelRefreshWidget(mTargetWidget, null);
			mTargetWidget.getLoadView().decrementActionRefreshCount(mTargetWidget.getId(), "animation" + RFModifyAction.this.hashCode());
		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {
			
		}

		@Override
		public void onAnimationCancel(Animator animator) {
			
		}

		@Override
		public void onAnimationEnd(Animator animator) {
			// A zero-length set puts translation back to 0 and scale back to 1 on the view, so the
			// final state comes from the properties applied next rather than from leftover view
			// transforms.
			AnimatorSet set = new AnimatorSet();
			
			set.playTogether(ObjectAnimator.ofFloat(mTargetWidget.getView(), "translationX", 0.0f, 0.0f),
					ObjectAnimator.ofFloat(mTargetWidget.getView(), "translationY", 0.0f, 0.0f),
					ObjectAnimator.ofFloat(mTargetWidget.getView(), "scaleX", 1.0f, 1.0f),
					ObjectAnimator.ofFloat(mTargetWidget.getView(), "scaleY", 1.0f, 1.0f));
			 set.setDuration(0);
			 set.setStartDelay(0);
			 set.start();
			
			mTargetWidget.setProperties(mNonInterpolatedValues, mRFSandbox);
			mTargetWidget.mergeTagValues(mNonInterpolatedValues);
			
			mTargetWidget.setProperties(mInterpolatedValues, mRFSandbox);
			mTargetWidget.mergeTagValues(mInterpolatedValues);
			
			try {
				mTargetWidget.updateDependentTargets();
			} catch (Exception e) {
				Utility.LogException("RFAction", e);
			}
			
			// The refresh is requested before the count is lowered, so it happens while this
			// animation still counts as outstanding.
			mTargetWidget.getLoadView().setTopLevelRefreshWidget(mTargetWidget, null);
			mTargetWidget.getLoadView().decrementActionRefreshCount(mTargetWidget.getId(), "animation" + RFModifyAction.this.hashCode());
		}

		@Override
		public void onAnimationRepeat(Animator animator) {
			
		}

		@Override
		public void onAnimationStart(Animator animator) {
			
		}
	}
	
    /**
     * Applies a list of values on the UI thread after a timer delay, holding a refresh count from
     * construction until the values are applied.
     */
    private class ModifyActionTimerTask extends TimerTask {
    	protected RFWidget mTarget;
		protected List<TagValue> mTagValues;
		protected RFSandbox mRFSandbox;
		
    	public ModifyActionTimerTask(RFWidget target, List<TagValue> tagValues, RFSandbox sandbox) {
    		// The key uses the target's hash, so tasks for the same target share one key.
    		target.getLoadView().incrementActionRefreshCount(target.getId(), "ModifyActionTimerTask" + target.hashCode());
    		
    		mTarget = target;
    		mTagValues = tagValues;
    		mRFSandbox = sandbox;
    	}

		@Override
		public void run() {
			// Timer tasks run on the timer thread, so widget and view changes are posted to the UI
			// thread.
			mTarget.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mTarget.setProperties(mTagValues, mRFSandbox);
					mTarget.mergeTagValues(mTagValues);
					
					try {
						mTarget.updateDependentTargets();
					} catch (Exception e) {
						Utility.LogException("RFAction", e);
					}
	        		
	        		mTarget.getLoadView().setTopLevelRefreshWidget(mTarget, null);
	        		mTarget.getLoadView().decrementActionRefreshCount(mTarget.getId(), "ModifyActionTimerTask" + mTarget.hashCode());
				}
	        	
			});
		}

    }
    
    /**
     * After its delay, fades the view background to the new colour over the duration, then applies
     * the colour values as properties.
     */
    private class DelayColorChangeTask extends TimerTask {
    	protected RFWidget mTarget;
		protected List<TagValue> mTagValues;
		protected RFSandbox mSandbox;
		protected long mDurationMsec;
		
    	public DelayColorChangeTask(RFWidget target, List<TagValue> tagValues, RFSandbox sandbox, long duractionMsec) {
    		mTarget = target;
    		mTagValues = tagValues;
    		mSandbox = sandbox;
    		mDurationMsec = duractionMsec;
    	}

		@Override
		public void run() {
			mTarget.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
			   		// The transition drawable from RFAnimation replaces the view's current
			   		// background.
			   		TransitionDrawable transitionDrawable = RFAnimation.backgroundColorTransitionDrawable(mTarget.getActivity(), mTarget, mTagValues);
			   		mTarget.getView().setBackgroundDrawable(transitionDrawable);
			   		
			   		// The duration is narrowed to int milliseconds, as startTransition requires.
			   		transitionDrawable.startTransition((int)mDurationMsec);
			   		
			   		// apply the color values once the transition has finished
					ModifyActionTimerTask timerTask = new ModifyActionTimerTask(mTarget, mTagValues, mSandbox);
					Config.getTimer().schedule(timerTask, mDurationMsec);
				}
			}); 
		}
	}
    
}
