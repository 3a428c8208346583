/*
 * Action that shows a cancelable dialog with an optional title and message, and an OK button that
 * dismisses it, once the base execute has checked the condition and filled the properties.
 */
package com.dalrilio.viz.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;

public class RFAlertAction extends RFAction {

	public RFAlertAction(String onOperation, String conditional) throws RFActionException {
		super(onOperation, conditional);
	}

	public String getName() {
		return ("alert");
	}

	public boolean execute(RFObject rfObject, RFSandbox sandbox) throws RFActionException, RFShortcodeException, Exception {
		if (super.execute(rfObject, sandbox) == true) {
			// enabled defaults to YES, so the dialog appears unless the property reads false. A
			// disabled alert still returns true; only a false condition returns false.
			String enabled = getProperties().getStringProperty("enabled", "YES");
			if (Utility.getBoolean(enabled)) {
				// The dialog is built on the activity of the object that triggered the action.
				AlertDialog.Builder builder = new AlertDialog.Builder(rfObject.getActivity());
				builder.setCancelable(true);
				String title = getProperties().getStringProperty("title", null);
				if (title != null) {
					builder.setTitle(title);
				}
				String message = getProperties().getStringProperty("message", null);
				if (message != null) {
					builder.setMessage(message);
				}
				builder.setPositiveButton("OK", new CloseAlertListener());
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
			return true;
		}
		return false;
	}

	/**
	 * Dismisses the alert if the OK button is selected.
	 */
	public class CloseAlertListener implements
			android.content.DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
}
