package com.dalrilio.viz.shortcode;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFActivityInterface;

import java.util.ArrayList;
import java.util.List;

public class RFGetShortcode extends RFShortcode {
	protected static final String TAG = "RFGetShortcode";

	/** 
	 * Execute the shortcode to return a value
	 * 
	 * @param id object id ("view", "user-widget" or the id of an object)
	 * @param value the name of the property to read
	 * @param rfobject the current object
	 * @param rfsandbox the sandbox (for finding the real id)
	 * 
	 * @return the shortcode value as a String
	 */
	@Override
	public String execute(String id, String value, RFObject rfobject, RFSandbox rfsandbox)
	throws RFShortcodeException {
		String returnval = null;
		if (id != null) {
			RFObject object = null;
			if (id.equals("view")) {
				if (value.equals("is-root")) {
					boolean fRoot = LoadView.isRootView();
					return fRoot ? "YES" : "NO";
				}
				RFActivityInterface activity = (RFActivityInterface) rfobject.getActivity();
				LoadView loadView = activity.getLoadView();
				object = loadView.getMainWidget();
			}
			else if (id.equals("user-widget") || id==null || id.equals("")) {
				object = rfobject.findParentUserWidget(rfsandbox.isCallerScope(rfobject));
			}
			else
				object = rfsandbox.findObjectById(id);
			if (object != null) {
					// Ask the object for the property first, then fall back to its tag values
				TagValue getTagValue = new TagValue(value, null);
				List<TagValue> tagValues = new ArrayList<TagValue>(1);
				tagValues.add(getTagValue);
				object.getProperties(tagValues);
				if (getTagValue.mValue != null)
					returnval = getTagValue.mValue;
				else {
					TagValue tagValue = TagValue.find(value, object.getTagValues());
					if (tagValue != null)
						returnval = tagValue.mValue;
					else
						returnval = object.getStringProperty(value, "");
				}
			}
			else
				returnval = "";
		}
		return returnval;
	}

}
