/*
 * Applies tag values to a target object, runs it when autoExecute says so, and reports widgets to
 * the load view as top-level refresh widgets. The constructor increments the load view's action
 * refresh count under the target id and a key built from TAG and this object's hash code. run
 * decrements it with the same key in its finally block, so each instance must run once to keep the
 * count balanced. Exceptions are logged, not thrown.
 */
package com.dalrilio.viz.actions;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFWidget;

import java.util.List;

/**
 * Applies tag values to a target object, executes it when required and
 * keeps the load view's action refresh count in step.
 */
public class SetPropertyRunnable implements Runnable {

    protected final String TAG = "SetPropertyRunnable";

    protected RFObject mTarget;

    protected List<TagValue> mTagValues;

    protected RFObject mCallerObject;

    protected RFSandbox mRFSandbox;

    public SetPropertyRunnable(final RFObject callerObject,
			       final RFObject target,
			       final List<TagValue> tagValues,
			       final RFSandbox sandbox) {

	mTarget = target;
	mTagValues = tagValues;
	mCallerObject = callerObject;
	mRFSandbox = sandbox;

        // The hash code in the key keeps runnables for the same target apart.
        mTarget.getLoadView().incrementActionRefreshCount(target.getId(), TAG+this.hashCode());

    }
    
    public void run() {

	try {

	    mTarget.setProperties(mTagValues,
				  mRFSandbox);

	    if (mTarget.autoExecute(mTagValues)) {

		mTarget.execute(mCallerObject);
	    }
	    
	    if (mTarget instanceof RFWidget) {
		mTarget.getLoadView().setTopLevelRefreshWidget((RFWidget)mTarget, mTagValues);
	    }
	    
	} catch (final Exception e) {

	    Utility.LogException(TAG, e);
	    
	} finally {

            mTarget.getLoadView().decrementActionRefreshCount(mTarget.getId(), TAG+this.hashCode());
	}
	
    }
}
