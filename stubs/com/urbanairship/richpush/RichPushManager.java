// Stand-in for Urban Airship's RichPushManager (3.x/4.x SDK). No Urban Airship server is reached: a refresh
// finds no new messages and reports a failed update to the listeners.
package com.urbanairship.richpush;

import java.util.ArrayList;
import java.util.List;

public class RichPushManager {

	public interface Listener {
		void onUpdateMessages(boolean success);

		void onUpdateUser(boolean success);
	}

	private static final RichPushManager sShared = new RichPushManager();

	private final RichPushUser mUser = new RichPushUser();
	private final List<Listener> mListeners = new ArrayList<Listener>();

	private RichPushManager() {
	}

	public static RichPushManager shared() {
		return sShared;
	}

	public void addListener(Listener listener) {
		mListeners.add(listener);
	}

	public RichPushUser getRichPushUser() {
		return mUser;
	}

	public void refreshMessages() {
		for (Listener listener : new ArrayList<Listener>(mListeners)) {
			listener.onUpdateMessages(false);
		}
	}
}
