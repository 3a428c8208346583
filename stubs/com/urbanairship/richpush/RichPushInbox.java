// Stand-in for Urban Airship's RichPushInbox. No messages arrive from a server: the inbox holds the messages
// given to addMessage (a test's own call), keeps their read state, and tells its listeners of every change.
package com.urbanairship.richpush;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RichPushInbox {

	public interface Listener {
		void onUpdateInbox();
	}

	private final Map<String, RichPushMessage> mMessages = new LinkedHashMap<String, RichPushMessage>();
	private final List<Listener> mListeners = new ArrayList<Listener>();

	RichPushInbox() {
	}

	// Adds a message given as Urban Airship's message JSON (message_id, message_url, unread, ...)
	public void addMessage(JSONObject messageJSON) {
		RichPushMessage message = new RichPushMessage(messageJSON);
		mMessages.put(message.getMessageId(), message);
		notifyListeners();
	}

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	public List<RichPushMessage> getMessages() {
		return new ArrayList<RichPushMessage>(mMessages.values());
	}

	public RichPushMessage getMessage(String messageId) {
		return mMessages.get(messageId);
	}

	public void deleteMessages(Set<String> messageIds) {
		mMessages.keySet().removeAll(messageIds);
		notifyListeners();
	}

	public void markMessagesRead(Set<String> messageIds) {
		setUnread(messageIds, false);
	}

	public void markMessagesUnread(Set<String> messageIds) {
		setUnread(messageIds, true);
	}

	public int getUnreadCount() {
		int count = 0;
		for (RichPushMessage message : mMessages.values()) {
			if (message.unread) {
				count++;
			}
		}
		return count;
	}

	public int getReadCount() {
		return mMessages.size() - getUnreadCount();
	}

	private void setUnread(Set<String> messageIds, boolean unread) {
		for (String messageId : messageIds) {
			RichPushMessage message = mMessages.get(messageId);
			if (message != null) {
				message.unread = unread;
			}
		}
		notifyListeners();
	}

	private void notifyListeners() {
		for (Listener listener : new ArrayList<Listener>(mListeners)) {
			listener.onUpdateInbox();
		}
	}
}
