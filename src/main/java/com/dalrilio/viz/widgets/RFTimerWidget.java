/*
 * Runs "timer-fired" actions after a delay, once or repeatedly, on the shared timer from
 * Config.getTimer(). setPropertiesInternal reads interval, enabled and repeat tags. It cancels the
 * task when the timer is disabled, and reschedules it when the interval or repeat flag changed or
 * nothing is scheduled. The "start" and "stop" functions do the same on request. mTimerTask is the
 * single scheduled task shared by all these paths. A one-shot schedule raises the load view's
 * refresh count for "timer-fired", and the count is lowered again when that task runs, or in
 * setPropertiesInternal when it is cancelled before running.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

public class RFTimerWidget extends RFWidget {

	/**
	 * Milliseconds; 1000 is one second.
	 */
	protected int mTimerInterval = 1000;
	protected boolean mRepeat = false;
	protected boolean mEnabled = true;

	/**
	 * Null means no task is scheduled.
	 */
	protected TimerTask mTimerTask;

	public RFTimerWidget(Activity parentLoadView, boolean fAssignTagValues, String widgetName) {
    	super(parentLoadView, widgetName);
    	mView = null;
	}

	private class RFTimerTask extends TimerTask {
		/**
		 * Fixed at creation, so a later change to mRepeat cannot change how this task settles the
		 * refresh count.
		 */
		boolean mfRepeat;
		
		public RFTimerTask(boolean fRepeat) {
			super();
			mfRepeat = fRepeat;
		}
		
        @Override public void run() {
        	if (mTimerTask != null) { //If the timer task was terminated before execution, no actions could be run. We don't want updated actions to run. 
        		executeMatchingActions("timer-fired");
        	}
        	// A one-shot task runs once, so it gives back the count added when it was scheduled.
        	if (!mfRepeat) {
        		getLoadView().decrementActionRefreshCount(getId(), "timer-fired");
        	}        	          
        }
	}
	
	@Override public void createView(Context context) {	
    	//do nothing
    }
	
	@Override public List<TagValue> getPropertiesInternal(List<TagValue> tagValues) {

		tagValues = super.getPropertiesInternal(tagValues);
		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
	
		for (int iProp = 0; iProp < tagValues.size(); iProp++) {
			TagValue tagValue = tagValues.get(iProp);

			if (tagValue.mTag.equals("interval-in-seconds")) {
	    		// Converts milliseconds back to seconds, for example 1500 becomes "1.5".
	    		tagValue.mValue = Float.toString(mTimerInterval / 1000.0F);
			} else if (tagValue.mTag.equals("enabled")) {
	    		tagValue.mValue = Utility.toYesNo(mEnabled);
			} else if (tagValue.mTag.equals("repeat")) {
	    		tagValue.mValue = Utility.toYesNo(mRepeat);
			} else {
				unprocessedTagValues.add(tagValue);
			}
		}
    	return unprocessedTagValues;
	}
	
    @Override public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox parentSandbox) 
    		throws RFShortcodeException {
    	tagValues = super.setPropertiesInternal(tagValues, parentSandbox);
    	boolean consumed = false;
    	// Snapshots taken before parsing, so the code can tell whether a reschedule is needed.
    	int originalTimerInterval = mTimerInterval;
    	boolean originalRepeat = mRepeat;
    	
		for (Iterator<TagValue> tagValueIt = tagValues.iterator();
			 tagValueIt.hasNext(); 
			 ) {
			TagValue tagValue = tagValueIt.next();
			consumed = false;
			
			// A null value is skipped and left in the list as unconsumed.
			if (tagValue.mValue==null) {
				continue;
			}
			
			if (tagValue.mTag.equals("interval-in-seconds")) {
				consumed = true;
				// Seconds become whole milliseconds by truncation, for example "2.5" gives 2500. A
				// non-numeric value throws NumberFormatException out of this method.
				mTimerInterval = (int) (Float.parseFloat(tagValue.mValue) * 1000);
			} else if (tagValue.mTag.equals("enabled")) {
				consumed = true;
				mEnabled = Utility.getBoolean(tagValue.mValue);
			} else if (tagValue.mTag.equals("repeat")) {
				consumed = true;
				mRepeat = Utility.getBoolean(tagValue.mValue);
			} 
			
			if (consumed) {
				tagValueIt.remove();
			}
		}
		
		if (!mEnabled) {
			if (mTimerTask!=null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}
		} else if ((mEnabled) &&
				 ((mTimerInterval!=originalTimerInterval) ||
				  (mRepeat!=originalRepeat) ||
				  (mTimerTask==null))) {
			// a pending single run that is cancelled gives back its refresh count
			if (mTimerTask!=null && mTimerTask.cancel() && !((RFTimerTask)mTimerTask).mfRepeat)
				getLoadView().decrementActionRefreshCount(getId(), "timer-fired");
			// A repeating task waits one interval and then repeats every interval, for example
			// 2000 fires at 2 s, 4 s, 6 s.
			if (mRepeat) {
				mTimerTask = new RFTimerTask(true);
				Config.getTimer().schedule(mTimerTask, mTimerInterval, mTimerInterval);
			} else {
				mTimerTask = new RFTimerTask(false);
				// The count goes up before scheduling, so it is raised before the task can lower
				// it.
				getLoadView().incrementActionRefreshCount(getId(), "timer-fired");
				Config.getTimer().schedule(mTimerTask, mTimerInterval);
			}
		}		
    	return tagValues;
    }
	
	public boolean execute() {
		return true;
    }

	/**
	 * Returns true when a task was held, even if that task had already run.
	 */
	public boolean stop() {
		boolean fStopped = false;
		if (mTimerTask!=null) {
			mTimerTask.cancel();
			mTimerTask = null;
			fStopped = true;
		}
		return fStopped;
	}
    
	/**
	 * The base class gets the first chance at the function; only unhandled names reach "start" and
	 * "stop".
	 */
	@Override public boolean applyFunction(String functionName, RFPropertiesImpl parameters) 
			throws RFActionException, RFShortcodeException, Exception {
		boolean fFunctionHandled = false;
 		
		if (super.applyFunction(functionName, parameters)) {
			// It handled the property, so report it.
			fFunctionHandled = true;
		} else if (functionName.equals("start")) {
			fFunctionHandled = true;
			// Clears any earlier task first, so only one task is scheduled and each start waits a
			// full interval.
			stop();
			if (mRepeat) {
				mTimerTask = new RFTimerTask(true);
				Config.getTimer().schedule(mTimerTask, mTimerInterval, mTimerInterval);
			} else {
				mTimerTask = new RFTimerTask(false);
				getLoadView().incrementActionRefreshCount(getId(), "timer-fired");
				Config.getTimer().schedule(mTimerTask, mTimerInterval);
			}
		} else if (functionName.equals("stop")) {
			fFunctionHandled = true;
			//cancel the timer
			if (mTimerTask!=null) {
				mTimerTask.cancel();
				mTimerTask = null;
			}
		} else {
			// It's not anything we handle.
		}
		return fFunctionHandled;
	}
}
