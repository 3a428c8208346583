/*
 * Turns data items into Google Maps markers, evaluating each item's title, subtitle, position and
 * icon from TagValue expressions against the map widget and a sandbox. Callers set the TagValues
 * first, then call addItem once per item; clearItems removes all markers from both collections and
 * the map. An icon comes from an embedded asset, the bitmap cache or a network request. A cached
 * or embedded icon is set on the MarkerOptions before the marker is added, while a downloaded one
 * arrives later in SetItemImageHandler, which updates both the options and the marker found
 * through mOptionsMarkers. getItemExtents reports the bounding box of the markers added so far.
 */
package com.dalrilio.viz.maps;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.dataproviders.RFDataProvider;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFImageWidget;
import com.dalrilio.viz.widgets.RFMapWidget;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class RFMapMarkerController
{
    protected static String TAG = "RFMapOverlay";

    private TagValue mKmlLocation;
    protected RFMapWidget mMapWidget = null;
    protected RFDataProvider mDataProvider = null;

    protected TagValue mItemTitle = null;
    protected TagValue mItemSubtitle = null;
    protected TagValue mItemLatitude = null;
    protected TagValue mItemLongitude = null;
    protected TagValue mItemIcon = null;
    /**
     * Markers in the order addItem added them; getMarkers returns this same Vector, not a copy.
     */
    protected Vector<Marker> mMarkers = null;
    /**
     * Maps the exact MarkerOptions handed to addMarker to its Marker, so a late icon download can
     * find the marker it belongs to.
     */
    private HashMap<MarkerOptions, Marker> mOptionsMarkers = new HashMap<MarkerOptions, Marker>();

    /**
     * All four bounds stay 0 when no marker has been added.
     */
    public class Extents
    {
        public double minLatitude = 0;
        public double minLongitude = 0;
        public double maxLatitude = 0;
        public double maxLongitude = 0;
    }

    public RFMapMarkerController(RFMapWidget mapWidget)
    {
        mMarkers = new Vector<Marker>();
        mMapWidget = mapWidget;
    }

    public void setDataProvider(RFDataProvider dataProvider)
    {
        mDataProvider = dataProvider;
    }

    public Vector<Marker> getMarkers()
    {
        return mMarkers;
    }

    public RFDataProvider getDataProvider()
    {
        return mDataProvider;
    }

    public void setItemTitle(TagValue title)
    {
        mItemTitle = title;
    }

    public void setItemSubtitle(TagValue subtitle)
    {
        mItemSubtitle = subtitle;
    }

    public void setItemLatitude(TagValue latitude)
    {
        mItemLatitude = latitude;
    }

    public void setItemLongitude(TagValue longitude)
    {
        mItemLongitude = longitude;
    }

    public void setItemIcon(TagValue tagValue)
    {
        mItemIcon = tagValue;
    }

    /**
     * Clears both collections as well as the map so that a late icon download cannot find a stale
     * marker.
     */
    public void clearItems()
    {
        mMarkers.clear();
        mOptionsMarkers.clear();
        GoogleMap googleMap = mMapWidget.getMap();
        if (googleMap != null)
        {
            googleMap.clear();
        }
    }

    /**
     * Latitude and longitude must be set, have expressions and evaluate to numeric text; otherwise
     * parsing throws and no marker is added. Title and subtitle fall back to the literal mValue
     * when they have no expression, and stay null when unset.
     */
    public void addItem(RFMapWidget mapWidget, RFSandbox sandbox) throws RFShortcodeException
    {
        String latValue = mItemLatitude.mValueExpr.eval(mapWidget, sandbox);
        double latitude = Double.parseDouble(latValue);

        String lonValue = mItemLongitude.mValueExpr.eval(mapWidget, sandbox);
        double longitude = Double.parseDouble(lonValue);

        String title = null;
        if (mItemTitle != null)
        {
            if (mItemTitle.mValueExpr != null)
            {
                title = mItemTitle.mValueExpr.eval(mapWidget, sandbox);
            }
            else
            {
                title = mItemTitle.mValue;
            }
        }

        String subtitle = null;
        if (mItemSubtitle != null)
        {
            if (mItemSubtitle.mValueExpr != null)
            {
                subtitle = mItemSubtitle.mValueExpr.eval(mapWidget, sandbox);
            }
            else
            {
                subtitle = mItemSubtitle.mValue;
            }
        }

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitude));
        markerOptions.title(title);
        markerOptions.snippet(subtitle);

        // The icon is resolved before addMarker so a cached or embedded bitmap is already on the
        // options when the marker is created.
        if (mItemIcon != null)
        {
            String iconName = mItemIcon.mValueExpr.eval(mapWidget, sandbox);
            Activity activity = mapWidget.getActivity();
            this.grabItemBitmap(activity, mapWidget, markerOptions, iconName);
        }

        // If the map is not ready, the item is neither drawn nor recorded, yet an icon request
        // started above still runs.
        GoogleMap googleMap = mMapWidget.getMap();
        if (googleMap != null)
        {
            Marker marker = googleMap.addMarker(markerOptions);
            mMarkers.add(marker);
            mOptionsMarkers.put(markerOptions, marker);
        }
    }

    protected void grabItemBitmap(Activity activity, RFMapWidget rfMapWidget, MarkerOptions markerOptions, String bitmapName)
    {
        if (Utility.isDeviceResource(bitmapName))
        {
            String imageFileName = Utility.getDeviceResourceName(bitmapName);
            if (!this.getItemImageFromEmbeddedAsset(activity, markerOptions, imageFileName))
            {
                Log.e(TAG, "failed to get image from embedded asset " + imageFileName);
            }
        }
        else if ((bitmapName != null) && !bitmapName.startsWith("http://") && !bitmapName.startsWith("https://"))
        {
            if (!this.getItemImageFromEmbeddedAsset(activity, markerOptions, bitmapName))
            {
                String imagePath = LoadView.getDownloadUrl(rfMapWidget, bitmapName);
                if (imagePath == null)
                {
                    Log.e(TAG, "grabImageBitmap bitmapName is null");
                    return;
                }

                // On a cache hit the icon is set at once and no request is made.
                Bitmap bm = Config.getBitmapCache().getBitmap(activity, rfMapWidget, imagePath, null);
                if (bm != null)
                {
                    RFImageWidget.addBitmapToCount(bm, imagePath);
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bm));
                }
                else
                {
                    SetItemImageHandler itemImageHandler = new SetItemImageHandler(activity, markerOptions, bitmapName);
                    WebService.makeRequest(imagePath, itemImageHandler);
                }
            }
        }
        else
        {
            Bitmap bm = Config.getBitmapCache().getBitmap(activity, rfMapWidget, bitmapName, null);
            if (bm != null)
            {
                RFImageWidget.addBitmapToCount(bm, bitmapName);
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bm));
            }
            else
            {
                SetItemImageHandler itemImageHandler = new SetItemImageHandler(activity, markerOptions, bitmapName);
                WebService.makeRequest(bitmapName, false, itemImageHandler);
            }
        }
    }

    /**
     * When run, puts the stored bitmap on the stored options as their icon.
     */
    public class SetItemImageRunnable implements Runnable
    {
        protected MarkerOptions mMarkerOptions;
        protected Bitmap mBitmap;

        public SetItemImageRunnable(MarkerOptions markerOptions, Bitmap bm)
        {
            mMarkerOptions = markerOptions;
            mBitmap = bm;
        }

        public void run()
        {
            mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(mBitmap));
        }
    }

    protected class SetItemImageHandler extends Handler
    {
        protected Activity mActivity;
        protected MarkerOptions mMarkerOptions;
        protected String mBitmapName;
        protected boolean mfCancel;

        public SetItemImageHandler(Activity activity, MarkerOptions markerOptions, String bitmapName)
        {
            Log.d(TAG, "initiating request for " + bitmapName);
            mActivity = activity;
            mMarkerOptions = markerOptions;
            mBitmapName = bitmapName;
        }

        public void setCancel(boolean val)
        {
            Log.d(TAG, "cancel request for " + mBitmapName);
            mfCancel = true;
        }

        /**
         * Only message code 0 is handled, and it must carry an HttpURLConnection in obj. The body
         * is decoded through a CacheInputStream built over the response stream and a cache stream
         * keyed by the connection URL; decode errors are logged and give a null bitmap.
         */
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                HttpURLConnection urlConnection = (HttpURLConnection) msg.obj;
                FileOutputStream fos = null;
                CacheInputStream cis = null;
                Bitmap imageBitmap = null;

                try
                {
                    InputStream is = new BufferedInputStream(urlConnection.getInputStream());

                    fos = Config.getBitmapCache().addStream(urlConnection.getURL().toString());
                    cis = new CacheInputStream(is, fos);
                    imageBitmap = BitmapFactory.decodeStream(cis);
                }
                catch (Exception ex)
                {
                    Utility.LogException(TAG, ex);
                }
                finally
                {
                    // fos is closed only inside this check, so it is closed only when the
                    // CacheInputStream was built.
                    if (cis != null)
                    {
                        try
                        {
                            cis.close();
                            fos.close();
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }

                if (imageBitmap != null)
                {
                    RFImageWidget.addBitmapToCount(imageBitmap, urlConnection.getURL().toString());
                    if (mMarkerOptions != null)
                    {
                        // Setting the icon on the options covers a marker not yet added, and
                        // setIcon below covers one already on the map.
                        mMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(imageBitmap));
                        Marker marker = mOptionsMarkers.get(mMarkerOptions);
                        if (marker != null)
                        {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(imageBitmap));
                        }
                    }
                }
                else
                {
                    Log.e(TAG, "null image for " + urlConnection.getURL().toString());
                }
            }
        }
    }

    /**
     * Returns true only when the asset opened and decoded; a null or empty name, a missing asset,
     * a decode failure or an out-of-memory error all return false without throwing.
     */
    public boolean getItemImageFromEmbeddedAsset(Activity activity, MarkerOptions markerOptions, String imageFileName)
    {
        boolean result = false;
        AssetManager assetManager = activity.getApplicationContext().getAssets();

        if ((imageFileName != null) && !imageFileName.equals(""))
        {
            // Asset paths are relative to the assets root, so a leading slash is stripped.
            if (imageFileName.charAt(0) == '/')
            {
                imageFileName = imageFileName.substring(1);
            }

            InputStream is = null;
            try
            {
                is = assetManager.open(imageFileName);
                Bitmap bitmap = null;

                try
                {
                    bitmap = BitmapFactory.decodeStream(is);
                }
                catch (OutOfMemoryError oomex)
                {
                    Utility.LogException(TAG, oomex);
                }

                if (bitmap != null)
                {
                    int screenDpi = activity.getResources().getDisplayMetrics().densityDpi;
                    int bitmapDpi = bitmap.getDensity();

                    // Scales by screenDpi/bitmapDpi and rounds to nearest: a 48px image at 160 dpi
                    // on a 480 dpi screen gives (48*480+80)/160 = 144.
                    if (bitmapDpi != screenDpi)
                    {
                        // Resize the bitmap to match the current screen density
                        int width  = (bitmap.getWidth() * screenDpi + bitmapDpi/2) / bitmapDpi;
                        int height = (bitmap.getHeight() * screenDpi + bitmapDpi/2) / bitmapDpi;
                        Bitmap adjustedImage = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        adjustedImage.setDensity(screenDpi);
                        bitmap = adjustedImage;
                    }

                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    RFImageWidget.addBitmapToCount(bitmap, imageFileName);

                    result = true;
                }
                else
                {
                    result = false;
                }

            }
            catch (Exception ex)
            {
                // do nothing
            }
            finally
            {
                try
                {
                    if (is != null)
                    {
                        is.close();
                    }
                }
                catch (Exception ex)
                {
                }
            }
        }
        return result;
    }

    /**
     * The first marker seeds all four bounds, and each later one widens them; markers at (10,20)
     * and (5,30) give latitude 5..10 and longitude 20..30. The bounds are plain minima and maxima
     * of the raw values.
     */
    public Extents getItemExtents()
    {
        Extents extents = new Extents();

        Iterator<Marker> iter = mMarkers.iterator();
        boolean first = true;

        // Calculate extents
        while (iter.hasNext())
        {
            Marker marker = iter.next();
            LatLng latLng = marker.getPosition();

            double latitude = latLng.latitude;
            double longitude = latLng.longitude;

            if (first)
            {
                extents.minLatitude = latitude;
                extents.minLongitude = longitude;
                extents.maxLatitude = latitude;
                extents.maxLongitude = longitude;
                first = false;
            }
            else
            {
                if (latitude < extents.minLatitude)
                {
                    extents.minLatitude = latitude;
                }

                if (longitude < extents.minLongitude)
                {
                    extents.minLongitude = longitude;
                }

                if (latitude > extents.maxLatitude)
                {
                    extents.maxLatitude = latitude;
                }

                if (longitude > extents.maxLongitude)
                {
                    extents.maxLongitude = longitude;
                }
            }
        }

        return extents;
    }
}
