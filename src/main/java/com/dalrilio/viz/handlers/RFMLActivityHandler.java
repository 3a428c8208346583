package com.dalrilio.viz.handlers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFMLView;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.util.Utility;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

// extends Handler used to handle downloaded RFML documents
public class RFMLActivityHandler extends Handler {
    public final String TAG = "DocumentHandler";

    protected Activity mActivity;
    protected LoadView mLoadView;
    protected RFMLView mRFMLView;

    public RFMLActivityHandler(Activity activity, LoadView loadView, Looper looper, RFMLView rfmlView)
    {
        super(looper);
        mRFMLView = rfmlView;
        mActivity = activity;
        mLoadView = loadView;
    }
    public RFMLActivityHandler(Activity activity, LoadView loadView, RFMLView rfmlView)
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
                // keep a copy of the bytes while the RFML is built from the stream
                CacheInputStream cis = new CacheInputStream(is, urlConnection.getContentLength());
                // the parser closes what it reads; the stream stays open to be read to its end and closed below
                mLoadView.buildRFML(mActivity, new FilterInputStream(cis) { public void close() {} }, mRFMLView);
                // a parse that stops early (a map widget restarts the view in the map activity) leaves the rest unread
                while (cis.read() != -1) {}
                // add to script cache by key being the url string
                Config.getTextCache().addBytes(urlConnection.getURL().toString(), cis.getCacheBuffer(), cis.getCacheBuffer().length);
            } catch (Exception parseException) {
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
        }
    }

}
