/*
 * Resolves a form value by id in several stages. It checks the tag values of the enclosing user
 * widget, then the objects LoadView walks from this object, then the current view. If all of these
 * fail, it logs an error and returns an empty string. The shortcode source is used as the id, and
 * the reference is ignored.
 */
package com.dalrilio.viz.shortcode;

import android.util.Log;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFObjectMethod;

public class RFFormShortcode extends RFShortcode {

	public String getFormValue(RFObject rfObject, String id, RFSandbox sandbox) throws RFShortcodeException {
		// find form value in parent user widget
		RFObject parentUserWidget = rfObject.findParentUserWidget(sandbox.isCallerScope(rfObject));
		
		if (parentUserWidget != null) {
			TagValue tagValue = TagValue.find(id, parentUserWidget.getTagValues());
			if ( tagValue != null ) {
				return tagValue.mValue;
			}
		}

		// didn't find it in the parent user widget then look in the controls in the current view.
		FormValue formValue = new FormValue(id);
		// FormValue is run on the objects LoadView visits. If several of them match the id, each
		// later match overwrites the value stored by an earlier one.
		LoadView.applyMethodToObjects(rfObject, formValue);
		String value = formValue.getFormValue();
			if (value == null) {
				value = LoadView.getFormValueFromCurrentView(id);
				if (value == null) {
					Log.e("RFShortcode", "getFormValue id = "+id+" value is null");
					value = "";
				}
			}
			return value;
	}
	
	@Override
	public String execute(String source, String reference, RFObject rfObject, RFSandbox sandbox) throws RFShortcodeException {
		return getFormValue(rfObject,source, sandbox);
	}
	
	protected class FormValue implements RFObjectMethod {
		protected String mId;
		protected String mFormValue;
		
		public FormValue(String id) {
			mId = id;
		}
		
		public String getFormValue() {
			return mFormValue;
		}
		
		@Override
		public void run(RFObject rfObject) {
			// Objects without an id are skipped, so equals is never called on a null id.
			if (rfObject.getId() != null) {
				if (rfObject.getId().equals(mId)) {
					mFormValue = rfObject.getFormValue();
				}
			}
		}
		
	}
}
