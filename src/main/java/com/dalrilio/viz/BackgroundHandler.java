package com.dalrilio.viz;

import android.os.Handler;
import android.os.Message;

public class BackgroundHandler extends Handler {
	
	
	Handler mActualHandler;
	public BackgroundHandler(Handler actualHandler)
	{
		mActualHandler = actualHandler;
	}
	/**
	 * Forward the message to LoadView, which runs it against the actual handler.
	 */
	public void handleMessage(Message msg)
	{
		LoadView.runHandler(mActualHandler, msg);
	}
}
