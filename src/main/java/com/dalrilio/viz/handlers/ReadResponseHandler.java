/*
 * Logs the outcome of HTTP requests posted as messages. A what of 0 carries an HttpURLConnection
 * whose response body is read into a string and logged at debug level. A what of 1 carries an
 * Exception, which is logged, and any other what value is ignored.
 */
package com.dalrilio.viz.handlers;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ReadResponseHandler extends Handler {
    protected final String TAG = "ReadResponseHandler";

    public ReadResponseHandler( )
    {
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            // Senders must put an HttpURLConnection in obj for what 0, because this cast sits
            // outside the try block.
            HttpURLConnection urlConnection = (HttpURLConnection)msg.obj;
            try {
                    // the http connection object is passed in the message
                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());
                    String responseText = FileUtility.readToString(is);
                    Log.d(TAG, responseText);
            } catch (Exception parseException) {
                Utility.LogException(TAG, parseException);
            }
        } else if( msg.what == 1) {
            Exception ex = (Exception)msg.obj;
            Utility.LogException(TAG, ex);
        }
    }

}
