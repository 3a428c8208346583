/*
 * Bundles an Android Handler and a Message into one object with public, mutable fields.
 */
package com.dalrilio.viz;

import android.os.Handler;
import android.os.Message;

public class HandlerAndMessage
{
    public HandlerAndMessage(Handler handler, Message msg)
    {
        mHandler = handler;
        mMsg = msg;
    }

    public Handler mHandler;
    public Message mMsg;
}
