package com.dalrilio.viz.handlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.Utility;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Handler which reads in the connection's inputstream and passes it to the LoadView
 * to be parsed as RFML
 *
 */
// extends Handler used to handle downloaded RFML documents
public class DocumentHandler extends Handler {
    public final String TAG = "DocumentHandler";

    protected Activity mActivity;
    protected LoadView mLoadView;
    protected RFMLView mRFMLView;

    public DocumentHandler(Activity activity, LoadView loadView, Looper looper, RFMLView rfmlView)
    {
        super(looper);
        mRFMLView = rfmlView;
        mActivity = activity;
        mLoadView = loadView;
    }
    public DocumentHandler(Activity activity, LoadView loadView, RFMLView rfmlView)
    {
        mRFMLView = rfmlView;
        mActivity = activity;
        mLoadView = loadView;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0) {
            HttpURLConnection urlConnection = (HttpURLConnection)msg.obj;

            InputStream is = null;

            try {
                // the http connection object is passed in the message
                mLoadView.oldScreenStuff(mActivity);
                is = new BufferedInputStream(urlConnection.getInputStream());
                String data = null;
                // with this, we write it all to memory rather than parsing an stream
                int contentLength = urlConnection.getContentLength();
                if ( contentLength > 0 )
                    data = FileUtility.readToFixedSizeString(is,contentLength);
                else
                    data = FileUtility.readToString(is);
                mLoadView.parseRFMLFromString(mActivity, data, mRFMLView);
                // add to script cache by key being the url string
                Config.getTextCache().addText(urlConnection.getURL().toString(), data);
            } catch (Exception parseException) {
                Log.e(TAG, "while parsing " + urlConnection.getURL().toString());
                Utility.LogException(TAG, parseException);
                Toast toast = Toast.makeText(mActivity, mActivity.getString(R.string.parse_failed) + " " + parseException.getMessage(), Toast.LENGTH_SHORT);
                toast.show();
            } finally {
                try {
                    if (is != null)
                        is.close();
                } catch (Exception e) {

                }
            }
        } else {
            Exception exRequest = (Exception)msg.obj;
            Utility.LogException(TAG, exRequest);
        }
    }

}
