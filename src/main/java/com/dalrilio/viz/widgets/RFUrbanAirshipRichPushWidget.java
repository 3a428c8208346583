/*
 * Exposes a rich push message inbox to widget functions and properties. The "login" function
 * registers this widget as a listener on the push manager and the user's inbox, keeps the inbox,
 * and requests a refresh. The other functions and getPropertiesInternal read or change that kept
 * inbox, so they rely on "login" having run. When the inbox reports an update,
 * updateRichPushMessages publishes the messages as JSON together with read and unread counts. It
 * then fires "updated-messages", and also "unread-messages" when any are unread.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.urbanairship.richpush.RichPushMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFUrbanAirshipRichPushWidget extends RFWidget implements 
		RichPushManager.Listener,
		RichPushInbox.Listener {

	private List<RichPushMessage> messages;
	/**
	 * Assigned by the "login" function.
	 */
	private RichPushInbox richPushInbox;
	
	public RFUrbanAirshipRichPushWidget(Activity parentLoadView, String widgetName) {
		super(parentLoadView, widgetName);
    	mView = null;
	}
	
	@Override public boolean applyFunction(String functionName, RFPropertiesImpl parameters) 
			throws RFActionException, RFShortcodeException, Exception {
		boolean fFunctionHandled = false;
		
		if (super.applyFunction(functionName, parameters)) {
			// It handled the property, so report it.
			fFunctionHandled = true;
		} else if (functionName.equals("login")) {
			fFunctionHandled = true;
			RichPushManager.shared().addListener(this);
			richPushInbox = RichPushManager.shared().getRichPushUser().getInbox();
			richPushInbox.addListener(this);
			// The refresh result arrives later through the listener callbacks.
			RichPushManager.shared().refreshMessages();
		} else if (functionName.equals("get-messages")) {
			fFunctionHandled = true;
			
			// Publishes only the message ids, shaped as {"messages":["a","b"]}. A JSONException
			// from put propagates to the caller.
			List<RichPushMessage> messages = richPushInbox.getMessages();
			List<String> messageIds = new ArrayList<String>();
			JSONObject obj = new JSONObject();
			
			for (RichPushMessage message : messages) {
				String messageId = message.getMessageId();
				messageIds.add(messageId);
			}
	     
			JSONArray list = new JSONArray(messageIds);
			obj.put("messages", list);
			
			setProperty("message-ids", obj.toString());
		} else if (functionName.equals("refresh-messages")) {
			fFunctionHandled = true;
			RichPushManager.shared().refreshMessages();
		} else if (functionName.equals("get-message-by-id")) {
			fFunctionHandled = true;
			
			// A missing id defaults to an empty string, and the lookup is then skipped.
			String messageId = parameters.getStringProperty("id", "");
			
			if (messageId.length() > 0) {
				RichPushMessage message = richPushInbox.getMessage(messageId);
				if (message != null) {
					String url = message.getMessageUrl();
					// Sets "current-url" only when the id matches a message; otherwise the
					// previous value stays.
					setProperty("current-url", url);
				}
			}
		} else if (functionName.equals("delete-message-by-id")) {
			fFunctionHandled = true;
			// The inbox calls take a set, so the single id is wrapped in one; an empty id is never
			// sent.
			Set<String> messageIds = new HashSet<String>();
			String messageId = parameters.getStringProperty("id", "");
			messageIds.add(messageId);
			
			if (messageId.length() > 0) {
				richPushInbox.deleteMessages(messageIds);
			}
		} else if (functionName.equals("mark-message-read")) {
			fFunctionHandled = true;
			Set<String> messageIds = new HashSet<String>();
			String messageId = parameters.getStringProperty("id", "");
			messageIds.add(messageId);
			
			if (messageId.length() > 0) {
				richPushInbox.markMessagesRead(messageIds);
			}
		} else if (functionName.equals("mark-message-unread")) {
			fFunctionHandled = true;
			Set<String> messageIds = new HashSet<String>();
			String messageId = parameters.getStringProperty("id", "");
			messageIds.add(messageId);
			
			if (messageId.length() > 0) {
				richPushInbox.markMessagesUnread(messageIds);
			}
		} else {
			// It's not anything we handle.
		}
		return fFunctionHandled;
	}
	
	/**
	 * Counts are read from the inbox each time they are requested, not cached.
	 */
	@Override public List<TagValue> getPropertiesInternal(List<TagValue> properties) {
		
		properties = super.getPropertiesInternal(properties);
		ArrayList<TagValue> unprocessedProperties = new ArrayList<TagValue>();
		
		for (int iProp = 0; iProp < properties.size(); iProp++) {
			TagValue property = properties.get(iProp);
			
			if (property.mTag.equals("unread-message-count")) {
				property.mValue = Integer.toString(richPushInbox.getUnreadCount());
			} else if (property.mTag.equals("read-message-count")) {
				property.mValue = Integer.toString(richPushInbox.getReadCount());
			} else {
				unprocessedProperties.add(property);
			}
		}
		
		return unprocessedProperties;
	}
	
	private void updateRichPushMessages() {
		messages = richPushInbox.getMessages();
		
		List<RichPushMessage> messages = richPushInbox.getMessages();
		List<JSONObject> messageIds = new ArrayList<JSONObject>();
		JSONObject obj = new JSONObject();
		
		for (RichPushMessage message : messages) {
			// Here "message-ids" receives each message's full raw JSON, not just the id that
			// "get-messages" publishes.
			messageIds.add(message.getRawMessageJSON());
		}
     
		JSONArray list = new JSONArray(messageIds);
		try {
			// If put fails, the error is printed and the property becomes "{}".
			obj.put("messages", list);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		setProperty("message-ids", obj.toString());
		setProperty("unread-message-count", Integer.toString(richPushInbox.getUnreadCount()));
		setProperty("read-message-count", Integer.toString(richPushInbox.getReadCount()));
		
		// Properties are set first, so actions fired here see the updated list and counts.
		executeMatchingActions("updated-messages");
		
		if (richPushInbox.getUnreadCount() > 0) {
			executeMatchingActions("unread-messages");
		}
	}

	/**
	 * Every inbox update republishes all properties and refires the actions.
	 */
	@Override public void onUpdateInbox() {
		updateRichPushMessages();
	}

	/**
	 * Message and user update results are ignored; only inbox updates republish.
	 */
	@Override public void onUpdateMessages(boolean success) {
	}

	@Override public void onUpdateUser(boolean success) {
	}
}
