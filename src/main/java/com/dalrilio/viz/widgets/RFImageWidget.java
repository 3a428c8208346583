/*
 * Loads the bitmap named by the widget's "image" property and shows it in an RFImageView, wrapping
 * that view in an RFSimpleFrame with a spinning ProgressBar while a web download runs. Property
 * updates record the name and, when it changed or the last load failed, recycle the old bitmap and
 * call grabImageBitmap. grabImageBitmap cancels any pending handler and task and starts an
 * ImageLoadOperation, which tries device assets, local files, the bitmap cache and embedded assets
 * off the UI thread. When that yields nothing for a web source, onPostExecute shows the indicator
 * and passes the URL to WebService with a SetImageHandler, which decodes the response and posts
 * the bitmap back to the UI thread. mView switches between the bare image view and the frame
 * (image at child 0, loader at child 1), and mImageSize is shared by the decoders and the sizing
 * code.
 */
package com.dalrilio.viz.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.Config;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.R;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.cache.CacheInputStream;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.network.WebService;
import com.dalrilio.viz.util.FileUtility;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFImageView;
import com.dalrilio.viz.views.RFSimpleFrame;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class RFImageWidget extends RFWidget
{
	protected static final String TAG = "RFImageWidget";

	public static int sLiveImageCount = 0;
	public static int sLiveImagePixels = 0;

	protected String mImageName = null;
	protected String mMaxWidth = null;
	protected String mMaxHeight = null;
	protected boolean mfAllowStretch = false;
	/**
	 * Starts true, so a loading indicator appears only after "hide-loading-indicator" is set to
	 * false.
	 */
	protected boolean mfHideLoadingIndicator = true;
	/**
	 * True exactly while mView is the RFSimpleFrame wrapper rather than the bare image view.
	 */
	protected boolean mfIsShowingLoadingIndicator = false;
	protected boolean mfUsesMissingImagePlaceholder = false;
	/**
	 * Tells setPropertiesInternal to clear the placeholder from the view instead of recycling its
	 * bitmap.
	 */
	protected boolean mfIsUsingMissingImagePlaceholder = false;
	/**
	 * Forces a reload on the next property update even when the image name has not changed.
	 */
	protected boolean mfWasLastLoadFailure = false;

	/**
	 * Both are replaced on every new load and cancelled first, so results from an older request
	 * are dropped.
	 */
	protected SetImageHandler mCurrentHandler;
	protected ImageLoadOperation mCurrentLoader;
	/**
	 * Side of the square progress bar, used directly as an exact measure size in setFrame.
	 */
	protected final int PROGRESS_BAR_SIZE = 72;

    /**
     * Natural size of the last decoded bitmap; the decoders fill it and
     * getPreferredSizeForLayoutSize reads it.
     */
    protected CGSize mImageSize = new CGSize(0, 0);


    /**
     * With fAssignTagValues false no view is created here, so createView must run before any
     * method that touches mView.
     */
    public RFImageWidget (Activity activity, boolean fAssignTagValues, String id)
	{
		super(activity, id);
		if (fAssignTagValues) {
			createView(activity);
		}
	}

	@Override
	public void createView(Context activityContext) {
		// CENTER_CROP matches what setDeviceImageScaling picks while allow-stretch is false.
		mView = new RFImageView(this, activityContext);
		((RFImageView)mView).setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	/**
	 * While the loading indicator is shown the image view is the frame's first child, not mView
	 * itself.
	 */
	public RFImageView getImageView()
	{
		if (mView instanceof RFSimpleFrame) {
			return (RFImageView)((ViewGroup)mView).getChildAt(0);
		} else {
			return (RFImageView)mView;
		}
	}

	/**
	 * The bitmap is recycled only when a name is set, because recycleBitmap needs the name to
	 * update the counts.
	 */
	public void init()
	{
		if (mImageName != null) {
			recycleBitmap();
			mImageName = null;
		}

		mMaxWidth = null;
		mMaxHeight = null;
		mfAllowStretch = false;
		mfHideLoadingIndicator = true;
	}

	public void setOnTouchListener(View.OnTouchListener listener)
	{
		mOnTouchListener = listener;
		getImageView().setOnTouchListener(mOnTouchListener);
	}


    /**
     * The superclass gets the first chance; only "save-image" is handled here, and any other
     * unknown function returns false.
     */
    public boolean applyFunction(String function, RFPropertiesImpl params) throws RFActionException, RFShortcodeException, Exception
    {
		boolean fResult = false;
        if (super.applyFunction(function, params)) {
			fResult = true;
        } else {
        	Log.d("RFImageWidget", "applying function " + function + " to " + getId());
            if (function.equals("save-image")) {
                fResult = saveImage();
            }
        }
        return fResult;
    }


    /**
     * Compresses the shown bitmap to JPEG at quality 100 in memory first, then writes it to the
     * public DCIM folder as "RFImage_" plus the date and time to the second. Either stage fires
     * "save-image-failed" and returns false; success fires "save-image-finished".
     */
    public boolean saveImage()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			Drawable drw = getImageView().getDrawable();
			if (drw == null) {
				return false;
			}
			// A drawable that is not a BitmapDrawable throws ClassCastException here, which the
			// catch reports as a failed save.
			Bitmap bm = ((BitmapDrawable)drw).getBitmap();
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		} catch (Exception ex) {
			executeMatchingActions("save-image-failed");
			return false;
		}

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "RFImage_" + timeStamp;

		try {
			File rootsd = Environment.getExternalStorageDirectory();
			File dcim = new File(rootsd.getAbsolutePath() + "/DCIM");
			File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + imageFileName + ".jpg");
			FileOutputStream fo = new FileOutputStream(f);
			try {
				fo.write(bytes.toByteArray());
			} finally {
				fo.close();
			}
			// Asks the media scanner to index the new file so gallery apps can see it.
			mActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
			executeMatchingActions("save-image-finished");
		} catch (Exception ex) {
			ex.printStackTrace();
			executeMatchingActions("save-image-failed");
			return false;
		}
		return true;
	}


	/**
	 * Setting mfWasLastLoadFailure makes the next setPropertiesInternal call retry the load even
	 * without a new "image" value.
	 */
	public void imageLoadFailed()
	{
		executeMatchingActions("image-not-found");
		mfWasLastLoadFailure = true;
		removeLoadingIndicator();
		if (mfUsesMissingImagePlaceholder) {
			ImageView image = getImageView();
			BitmapDrawable drawable = (BitmapDrawable)mActivity.getResources().getDrawable(R.drawable.not_found);
			if (drawable != null) {
				image.setImageBitmap(drawable.getBitmap());
				mfIsUsingMissingImagePlaceholder = true;
			}
		}
	}


	/**
	 * Null and empty count as the same. For example, null against "" gives false, "a.png" against
	 * "a.png" gives false, and "a.png" against null gives true.
	 */
	boolean hasImageChanged(String oldImage, String newImage)
	{
		boolean hasChanged = true;
		if (StringUtil.isEmpty(oldImage) == StringUtil.isEmpty(newImage)) {
			if ((StringUtil.isEmpty(oldImage) == true) && (StringUtil.isEmpty(newImage) == true)) {
				hasChanged = false;
			} else {
				if (oldImage.equals(newImage) == true) {
					hasChanged = false;
				}
			}
		}
		return hasChanged;
	}

	/**
	 * Consumes the image tags and removes them from the list it returns. The load is started after
	 * the loop, so the last "image" value wins and at most one load starts per call.
	 */
	public List<TagValue> setPropertiesInternal(List<TagValue> inPairToSet, RFSandbox sandbox) throws RFShortcodeException
	{
		List<TagValue> pairsLeftToSet = super.setPropertiesInternal(inPairToSet, sandbox);

		RFImageView image = getImageView();

		String pendingImageName = null;
		boolean needsToGrabimageBitmap = false;

		Iterator<TagValue> it;
		it = pairsLeftToSet.iterator();
		while (it.hasNext()) {
			TagValue pair = it.next();
			boolean fConsumed = true;

			if (pair.mTag.equals("image")) {
				pendingImageName = pair.mValue.trim();
				needsToGrabimageBitmap = true;
			} else if (pair.mTag.equals("allow-stretch")) {
				mfAllowStretch = Utility.getBoolean(pair.mValue);
				// Reapplies the scale type at once, so the change shows without a new frame.
				setDeviceImageScaling(getFrame().size, image);
			} else if (pair.mTag.equals("max-width")) {
				mMaxWidth = pair.mValue;
			} else if (pair.mTag.equals("max-height")) {
				mMaxHeight = pair.mValue;
			} else if (pair.mTag.equals("hide-loading-indicator")) {
				boolean fHide = Utility.getBoolean(pair.mValue);
				// Removes the indicator only when hiding switches from off to on; switching it off
				// shows nothing until the next web load.
				if (fHide == true && fHide != mfHideLoadingIndicator) {
					removeLoadingIndicator();
				}
				mfHideLoadingIndicator = fHide;
			} else if (pair.mTag.equals("show-missing-image-placeholder")) {
				mfUsesMissingImagePlaceholder = Utility.getBoolean(pair.mValue);
			} else {
				fConsumed = false;
			}
			
			if (fConsumed) {
				it.remove();
			}
		}

		// Reloads when the name really changed, or to retry after a failure, which can happen even
		// when no "image" tag was passed.
		if ((needsToGrabimageBitmap && hasImageChanged(mImageName, pendingImageName)) || mfWasLastLoadFailure) {
			mfWasLastLoadFailure = false;
			// The placeholder is only detached from the view, not recycled like a loaded bitmap.
			if (mfIsUsingMissingImagePlaceholder == false) {
				recycleBitmap();
			} else {
				getImageView().setImageBitmap(null);
				mfIsUsingMissingImagePlaceholder = false;
			}
			if (needsToGrabimageBitmap) {
				mImageName = pendingImageName;
			}
			// mImageName can still be null here when a failure retry happens before any name was
			// set.
			if (mImageName != null) {
				grabImageBitmap(mImageName);
			}
		}

		return pairsLeftToSet;
	}

	
	public int applyAlphaToView(float alpha)
	{
		// Maps 0..1 to 0..255 by truncation; for example, 0.5 gives 127.
		int newAlpha = (int)(255 * alpha);
		if (mView != null) {
			if (mView instanceof RFImageView) {
				((RFImageView)mView).setAlpha(newAlpha);
			} else {
				RFSimpleFrame frame = (RFSimpleFrame)mView;
				ImageView image = (ImageView)frame.getChildAt(0);
				image.setAlpha(newAlpha);
				ProgressBar loader = (ProgressBar)frame.getChildAt(1);
			}
		}
		return newAlpha;
	}



	private boolean shouldCreateLoadingIndicator()
	{
		return ((!mfHideLoadingIndicator) && (!mfIsShowingLoadingIndicator));
	}

	private boolean shouldRemoveLoadingIndicator()
	{
		return (mfIsShowingLoadingIndicator);
	}


	/**
	 * Wraps the image view in a frame at the same child index, so the parent's order is kept.
	 * Nothing happens without a parent, or inside an AdapterView, whose children cannot be swapped
	 * this way.
	 */
	protected void createLoadingIndicator()
	{
		if (shouldCreateLoadingIndicator()) {
			ViewGroup parent = (ViewGroup)mView.getParent();
			if (parent == null || (parent instanceof AdapterView)) {
				return;
			}

			if (mView instanceof RFImageView) {
				RFSimpleFrame frame = new RFSimpleFrame(this, mView.getContext());

				if (parent != null) {
					int nChildIndex = parent.indexOfChild(mView);
					parent.removeView(mView);
					parent.addView(frame, nChildIndex);
				}

				// Child order matters: the image must be index 0 and the loader index 1, because
				// setFrame, applyLayout and getImageView read them by index.
				frame.addView(mView);
				frame.setWidget(this);

				ProgressBar loader = new ProgressBar(mView.getContext());
				loader.setIndeterminate(true);
				frame.addView(loader);
				loader.invalidate();
				mView = (View)frame;
				mfIsShowingLoadingIndicator = true;
			}
		}
	}

	/**
	 * Reverses createLoadingIndicator. It returns early, leaving the flag set, when the view is
	 * already bare or sits in an AdapterView.
	 */
	protected void removeLoadingIndicator()
	{
		if (shouldRemoveLoadingIndicator()) {
			ViewGroup parent = (ViewGroup)mView.getParent();
			if (mView instanceof RFImageView || (parent instanceof AdapterView)) {
				return;
			}
			mfIsShowingLoadingIndicator = false;
			RFSimpleFrame frame = (RFSimpleFrame)mView;
			ImageView image = (ImageView)frame.getChildAt(0);
			if (parent != null) {
				int nChildIndex = parent.indexOfChild(frame);
				// The frame is taken out of the parent before the image leaves the frame, so the
				// image has no parent when added back; Android rejects adding a view that still
				// has one.
				parent.removeView(frame);
				frame.removeView(image);
				parent.addView(image, nChildIndex);

				int nImageIndex = parent.indexOfChild(image);
				Log.d("RFImageWidget", "removeLoadingIndicator frame index = " + nChildIndex + 
						" image index = " + nImageIndex);
			}
			mView = image;
		}
	}


	/**
	 * When both dimensions are fixed the widget refreshes directly. Otherwise the refresh is
	 * wrapped in an increment and decrement of the load view's "image-loaded" action count.
	 */
	protected void refreshOnNewImage()
	{
		// no refresh while the view is being parsed
		if (!LoadView.inParseView()) {
			if (layoutInfo.widthIsDefined() && layoutInfo.heightIsDefined()) {
				getLoadView().setTopLevelRefreshWidget(this, null);
			} else {
				getLoadView().incrementActionRefreshCount(getId(), "image-loaded");
				getLoadView().setTopLevelRefreshWidget(this, null);
				getLoadView().decrementActionRefreshCount(getId(), "image-loaded");
			}
		}
	}


	public static boolean isValidImageExtension(String image)
	{
		boolean isValid = false;
		String lower = image.toLowerCase();
		if (lower.endsWith("jpeg") || lower.endsWith("jpg") || lower.endsWith("png") || lower.endsWith("gif") ||
			lower.startsWith("http") || lower.startsWith("https")) {
			isValid = true;
		}
		return isValid;
	}


	/**
	 * Order matters: the old handler is cancelled before "image-began-loading" fires, and the old
	 * task is cancelled without interrupt. AsyncTask then skips onPostExecute for that task, even
	 * if its background work finishes.
	 */
	@SuppressLint("NewApi")
	protected void grabImageBitmap(String image)
	{
		if (!isValidImageExtension(image)) {
			Log.e("RFImageWidget", "bad image extension " + image);
			imageLoadFailed();
			return;
		}
		
		if (mCurrentHandler != null) {
			mCurrentHandler.setCancel(true);
			mCurrentHandler = null;
		}

		executeMatchingActions("image-began-loading");
		
		if (mCurrentLoader != null) {
			mCurrentLoader.cancel(false);
		}

		// From API 11 the thread pool lets several widgets load at the same time, instead of
		// queuing on the serial default executor.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			ImageLoadOperation loader = new ImageLoadOperation(image, getImageView());
			mCurrentLoader = loader;
			loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			ImageLoadOperation loader = new ImageLoadOperation(image, getImageView());
			mCurrentLoader = loader;
			loader.execute();
		}
	}

	
	private class ImageLoadOperation extends AsyncTask<Void, Void, Bitmap> 
	{
		protected String mImagePath = null;
		private boolean mfIsItWeb = false;
		/**
		 * Held weakly so a pending task does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> mImageViewReference;

		public ImageLoadOperation(String imagePath, ImageView imageView) 
		{
			mImagePath = imagePath;
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(Void... params) 
		{
			Bitmap bitmap = null;
			
			 //e.g. device://tasknav.jpg
			if (Utility.isDeviceResource(mImagePath)) {
				String deviceImageName = mImagePath.substring("device://".length());
				bitmap = getImageFromEmbeddedAsset(deviceImageName, mImageSize);
			} else if (Utility.isDocsResource(mImagePath) || Utility.isCacheResource(mImagePath) || Utility.isFileResource(mImagePath)) {
				FileInputStream in = null;
				String path = mImagePath;
				if (Utility.isFileResource(path)) {
					path = mImagePath.substring("file://".length());
				} else {					
					path = FileUtility.getFilePath(mImagePath, getActivity()) + FileUtility.getFileName(mImagePath);
				}
				try {
					in = new FileInputStream(path);
					bitmap = BitmapFactory.decodeStream(in);
					// If decoding returns null, getWidth throws and the empty catch leaves bitmap
					// null. onPostExecute then reports a failure, because mfIsItWeb stays false.
					mImageSize = new CGSize(bitmap.getWidth(), bitmap.getHeight());
				} catch (Exception ex) {
				}
			} else {
				// An absolute URI, one with a scheme, is looked up in the bitmap cache; a miss
				// marks it for download.
				if (mImagePath != null && Uri.parse(mImagePath).isAbsolute()) {
					 //e.g. an absolute http URL
					bitmap = Config.getBitmapCache().getBitmap(mActivity, RFImageWidget.this, mImagePath, mImageSize);
					if (bitmap == null) {
						mfIsItWeb = true;
					}
				} else {
					 //e.g. taskion.jpg
					bitmap = getImageFromEmbeddedAsset(mImagePath, mImageSize);
					if (bitmap == null) {
						// A relative name that is not an embedded asset becomes a download URL,
						// and mImagePath is replaced so onPostExecute requests that URL.
						mImagePath = LoadView.getDownloadUrl(RFImageWidget.this, mImagePath);
						if (mImagePath != null) {
							bitmap = Config.getBitmapCache().getBitmap(mActivity, RFImageWidget.this, mImagePath, mImageSize);
							if (bitmap == null) {
								mfIsItWeb = true;
							}
						}
					}
				}
			}

			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) 
		{
			if (mImageViewReference != null) {
				if (bitmap == null) {
					// A miss on a web source turns into an asynchronous request; any other null
					// bitmap is a failure.
					if (mfIsItWeb) {
		        		createLoadingIndicator();

		        		mCurrentHandler = new SetImageHandler(RFImageWidget.this, mImagePath);
		        		// Balanced by a decrement in SetImageRunnable,
		        		// RemoveLoadingIndicatorRunnable or the handler's error paths.
		        		getLoadView().incrementActionRefreshCount(getId(), "loadImage");
		        		BackgroundHandler imageHandler = new BackgroundHandler(mCurrentHandler);
		        		WebService.makeRequest(mImagePath, false, imageHandler);
					} else {
						imageLoadFailed();
					}					
				} else {
					// The view may already have been collected, in which case the bitmap is
					// dropped silently.
					ImageView imageView = mImageViewReference.get();
					if (imageView != null) {
						addBitmapToCount(bitmap, mImagePath);					
						imageView.setImageBitmap(bitmap);
						refreshOnNewImage();
						executeMatchingActions("image-loaded");
					}
				}
			}
		}
	}	
	


    /**
     * Decodes synchronously on the calling thread. An OutOfMemoryError is logged and triggers the
     * low-memory hook, and an IOException just returns false.
     */
    public boolean getImageFromEmbeddedAsset(ImageView imageView, String imageName)
    {
        boolean imageSet = false;
        try {
            Bitmap bitmap = null;
            
            try {
             	bitmap = this.decodeAsset(imageName, mImageSize);
            }
            
            catch (OutOfMemoryError oomex) {
        		  Utility.LogException(TAG, oomex);
        		  LoadView.onLowMemory(mActivity);
            }
            
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
                addBitmapToCount(bitmap, imageName);
				refreshOnNewImage();
				executeMatchingActions("image-loaded");
                imageSet = true;

            }
        } catch (IOException ex) {

        }
        return imageSet;
    }


	public void setDeviceImageScaling(CGSize size, RFImageView image)
	{
		// FIT_XY stretches the bitmap to the view's bounds; CENTER_CROP keeps the aspect ratio and
		// crops the overflow.
		if (this.mfAllowStretch == true) {
			image.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	}



	public void setFrame(CGRect r)
	{
		super.setFrame(r);
		if (mView instanceof RFSimpleFrame) {
			int width = mView.getMeasuredWidth();
			int height = mView.getMeasuredHeight();
			// OR-ing EXACTLY, which sits in the top two bits, with a pixel size builds an exact
			// MeasureSpec.
			width = View.MeasureSpec.EXACTLY | width; 
			height = View.MeasureSpec.EXACTLY | height; 			
			RFImageView image = (RFImageView)((RFSimpleFrame)mView).getChildAt(0);
			image.measure(width, height);
			ProgressBar loader = (ProgressBar)((RFSimpleFrame)mView).getChildAt(1);
			// The loader shrinks only when both sides fit within 72. For example, a 200x50 frame
			// still gives a 72x72 loader, while a 60x40 frame gives 40x40.
			if (mView.getMeasuredWidth() > PROGRESS_BAR_SIZE || mView.getMeasuredHeight() > PROGRESS_BAR_SIZE) {
				width = PROGRESS_BAR_SIZE | View.MeasureSpec.EXACTLY; 
				height = PROGRESS_BAR_SIZE | View.MeasureSpec.EXACTLY; 
			} else {
				int size = Math.min(mView.getMeasuredWidth(), mView.getMeasuredHeight());
				width = size | View.MeasureSpec.EXACTLY; 
				height = size | View.MeasureSpec.EXACTLY;
			}			
			loader.measure(width, height);			
			setDeviceImageScaling(r.size, image);
		} else {
			RFImageView image = (RFImageView)mView;
			setDeviceImageScaling(r.size, image);
		}
	}


	/**
	 * In the wrapped case the image and loader are centred on the frame using their measured
	 * sizes. For example, a frame 200 wide with a 120-wide image gives left 40 and right 160.
	 */
	public void applyLayout()
	{
		if (getView() != null) {
			CGRect frame = mFrame.sizeToDevice();
			int right = (int)(frame.origin.x + frame.size.width);
			int bottom = (int)(frame.origin.y + frame.size.height);
			if (mView instanceof RFSimpleFrame) {
				mView.layout((int)frame.origin.x, (int)frame.origin.y, right, bottom);
				int centerX = (int)(frame.size.width / 2);
				int centerY = (int)(frame.size.height / 2);
				RFImageView image = getImageView();
				image.layout(centerX - (image.getMeasuredWidth() / 2),  centerY - (image.getMeasuredHeight() / 2), centerX + (image.getMeasuredWidth() / 2),  centerY + (image.getMeasuredHeight() / 2));
				ProgressBar loader = (ProgressBar)((RFSimpleFrame)mView).getChildAt(1);
				loader.layout(centerX - (loader.getMeasuredWidth() / 2),  centerY - (loader.getMeasuredHeight() / 2), centerX + (loader.getMeasuredWidth() / 2),  centerY + (loader.getMeasuredHeight() / 2));
			} else {
				mView.layout((int)frame.origin.x, (int)frame.origin.y, right, bottom);
			}
		}
	}

	
	public float getMaxSizeSetting(String maxSizeProperty, float farDimension, float defaultSize)
	{
		float size;
		String maxSize = null;
		// Compared by reference, so callers must pass these exact string literals, as
		// getPreferredSizeForLayoutSize does.
		if (maxSizeProperty == "max-width") {
			maxSize = mMaxWidth;
		} else if (maxSizeProperty == "max-height") {
			maxSize = mMaxHeight;
		}

		size = defaultSize;
		if (maxSize != null) {
			boolean isPercentage = StringUtil.isPercentage(maxSize);
			// For example, "50%" with farDimension 300 gives 150, an unparsable value gives 0, and
			// no setting returns defaultSize.
			if (isPercentage) {
				int percentage = Utility.getPercentageValue(maxSize);
				size = (float)(farDimension * percentage) / 100;
			} else {
				try {
					size = Utility.parseFloat(maxSize);
				} catch (NumberFormatException nfex) {
					size = 0;
					Log.e("RFImageWidget", "exception attempting to parse " + maxSize);
					Utility.LogException(TAG, nfex);
				}
			}
		}

		return size;
	}

	
	/**
	 * Returns 0x0 when no drawable is set. Otherwise the natural size is scaled down in proportion
	 * to fit max-width and max-height, and the image view is measured at the result.
	 */
	public CGSize getPreferredSizeForLayoutSize(CGSize layoutSize)
	{
		RFImageView image = getImageView();

		CGSize preferredSize = null;
		BitmapDrawable drawable = (BitmapDrawable)image.getDrawable();
		if (drawable == null) {
			preferredSize = new CGSize(0, 0);
		} else {
			int width = (int)mImageSize.width;
			int height = (int)mImageSize.height;

			// Corrects for unequal device scaling on the two axes; the compound division
			// truncates. For example, a ratio of 1.25 turns height 200 into 160.
			float ratio = CGSize.heightToDevice(100) / CGSize.widthToDevice(100);
			if (ratio > 1) {
				height /= ratio;
			} else {
				width /= ratio;
			}

			float maxWidth = getMaxSizeSetting("max-width", layoutSize.width, width);
			float maxHeight = getMaxSizeSetting("max-height", layoutSize.height, height);
			
			if (maxHeight < height || maxWidth < width) {
				// When both limits are exceeded, the tighter one wins. For example, a 400x400
				// image with max 100x200 gives a max ratio of 2, which is not below 1, so it
				// scales by width to 100x100.
				if (maxHeight < height && maxWidth < width) {
					float maxRatio = maxHeight / maxWidth;
					ratio = (float)height / width;
					if (maxRatio < ratio) {
						float maxHeightRatio = maxHeight / height;
						preferredSize = new CGSize((width * maxHeightRatio), maxHeight);
					} else {
						float maxWidthRatio = maxWidth / width;
						preferredSize = new CGSize(maxWidth, (height * maxWidthRatio));
					}
				} else {
					// For example, a 400x200 image with max-width 100 and no max-height scales by
					// width by 0.25, giving 100x50.
					if (maxHeight < height) {
						float maxHeightRatio = maxHeight / height;
						preferredSize = new CGSize((width * maxHeightRatio), maxHeight);
					} else {
						float maxWidthRatio = maxWidth / width;
						preferredSize = new CGSize(maxWidth, (height * maxWidthRatio));
					}
				}
			} else {
				preferredSize = new CGSize(width, height);
			}

			int measureWidth = (int)CGSize.widthToDevice(preferredSize.width);
			int measureHeight = (int)CGSize.heightToDevice(preferredSize.height);
			
			int widthSpec = View.MeasureSpec.EXACTLY | measureWidth; 
			int heightSpec = View.MeasureSpec.EXACTLY | measureHeight; 
        	image.measure(widthSpec, heightSpec);

		}

		return preferredSize;
	}


	
	/**
	 * Synchronized so concurrent callers do not recycle the same bitmap twice. The bitmap is
	 * detached from the view before recycling, so the view never draws a recycled bitmap.
	 */
	public synchronized void recycleBitmap()
	{
		if (mView != null) {
			if (mCurrentHandler != null) {
				mCurrentHandler.setCancel(true);
				mCurrentHandler = null;
			}
			
			removeLoadingIndicator();
			BitmapDrawable drawable = (BitmapDrawable)getImageView().getDrawable();
			if (drawable != null && drawable.getBitmap() != null) {
				removeBitmapFromCount(drawable.getBitmap(), mImageName);
				getImageView().setImageBitmap(null);
				drawable.getBitmap().recycle();
			}
		}
	}


	public static void addBitmapToCount(Bitmap bitmap, String image)
	{
	}

	public static void removeBitmapFromCount(Bitmap bitmap, String image)
	{
	}



	/**
	 * Reloads only when a name is known but the view currently holds no bitmap, as after
	 * recycleBitmap.
	 */
	public void restoreBitmap()
	{
		if (mView != null) {
			BitmapDrawable drawable = (BitmapDrawable)getImageView().getDrawable();
			if ((drawable == null || drawable.getBitmap() == null) && mImageName != null) {
				grabImageBitmap(mImageName);
			}
		}
	}


	public boolean supportsDirectAlpha()
	{
		return true;
	}

	
	public class SetImageRunnable implements Runnable
	{
		protected Bitmap mBitmap;
		
		public SetImageRunnable(Bitmap bitmap)
		{
			mBitmap = bitmap;
		}

		public void run()
		{
			// Removing the indicator first turns mView back into the image view, so the cast below
			// holds.
			removeLoadingIndicator();
			ImageView imageView = (ImageView)getView();
			imageView.setImageBitmap(mBitmap);
			refreshOnNewImage();
			getLoadView().decrementActionRefreshCount(getId(), "loadImage");
		}
	}


	public class RemoveLoadingIndicatorRunnable implements Runnable
	{
		public RemoveLoadingIndicatorRunnable()
		{
		}

		public void run()
		{
			removeLoadingIndicator();
			getLoadView().decrementActionRefreshCount(getId(), "loadImage removeLoadingIndicator");
		}
	}




	/**
	 * Receives the WebService result: what 0 carries the open connection and what 1 the exception.
	 * mfCancel, set by grabImageBitmap or recycleBitmap, stops a stale result from touching the
	 * view.
	 */
	protected class SetImageHandler extends Handler
	{
	    protected RFImageWidget mRFImageWidget;
	    protected String mBitmapName;
		protected boolean mfCancel;

	    public SetImageHandler(RFImageWidget webView, String bitmapName) 
	    {
	    	Log.d(TAG, "initiating request for " + bitmapName);
	    	mRFImageWidget = webView;
	        mBitmapName = bitmapName;
			mfCancel = false;
	    }

	    
	    public SetImageHandler(Looper looper, RFImageWidget webView, String bitmapName) 
	    {
	    	super(looper);
	    	Log.d(TAG, "initiating request for " + bitmapName);
	    	mRFImageWidget = webView;
	        mBitmapName = bitmapName;
			mfCancel = false;
	    }

	    
	    public void setCancel(boolean fCancel)
	    {
	    	Log.d(TAG, "cancel request for " + mBitmapName);
	    	mfCancel = fCancel;
	    }
	    
	    
	    @Override
	    public void handleMessage(Message message) 
	    {
	    	CacheInputStream in = null;
	    	
	        // 0: request succeeded, message.obj holds the connection
	        if (message.what == 0) {
	        	try {
					HttpURLConnection conn = (HttpURLConnection)message.obj;
					// The cache is checked first. On a miss the response stream is wrapped with a
					// file stream from the cache, so decoding also feeds the cache file. The
					// content length is -1 when the server does not send it.
					Bitmap bitmap = Config.getBitmapCache().getBitmap(mActivity, RFImageWidget.this, conn.getURL().toString(), mImageSize);
					if (bitmap == null) {
		        		InputStream stream = new BufferedInputStream(conn.getInputStream());
		        		FileOutputStream fileStream = Config.getBitmapCache().addStream(conn.getURL().toString());
		        		in = new CacheInputStream(stream, fileStream);
		        		long nSize = conn.getContentLength();

		        		bitmap = decodeStream(in, (int)nSize, mImageSize);
						
						if (bitmap == null) {
			    	        Log.e("RFImageWidget", "null image for " + conn.getURL().toString());
						}
					}
		        	addBitmapToCount(bitmap, conn.getURL().toString());

					// A cancelled request still decodes, but leaves the view and the actions
					// alone.
					if (mfCancel == false) {
			        	Log.d(TAG, "completing request for " + mBitmapName);
			        	if (bitmap != null) {
			        		mActivity.runOnUiThread(new SetImageRunnable(bitmap));
			        	} else {
			        		mActivity.runOnUiThread(new RemoveLoadingIndicatorRunnable());
			        	}
			        	executeMatchingActions("image-loaded");
					}
				} catch (OutOfMemoryError oomex) {
        			// View changes must run on the UI thread, so the indicator is removed there
        			// before the count is balanced.
        			mActivity.runOnUiThread(new Runnable() {
		                public void run() {
		                	removeLoadingIndicator();
		                }
		            });
        			LoadView.onLowMemory(mActivity);
    				mRFImageWidget.getLoadView().decrementActionRefreshCount(mRFImageWidget.getId(), "loadImage");
    	    	    Log.e("RFImageWidget", "Memory ERROR accessing image");
				} catch (Exception eFile) {
					Utility.LogException(TAG, eFile);
    				mRFImageWidget.getLoadView().decrementActionRefreshCount(mRFImageWidget.getId(), "loadImage");
	        	    Log.e("RFImageWidget", "ERROR accessing image");
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception ex) {
						}
					}
				}
	        // 1: request failed, message.obj holds the exception
	        } else if (message.what == 1) {
	        	// imageLoadFailed touches views, so it runs on the UI thread; the count is
	        	// decremented here directly.
	        	mActivity.runOnUiThread(new Runnable() {
	                public void run() {
	                	imageLoadFailed();
	                }
	            });
				mRFImageWidget.getLoadView().decrementActionRefreshCount(mRFImageWidget.getId(), "loadImage");
				Exception ex = (Exception)message.obj;
				Log.e("RFImageWidget", "exception thrown trying to load image " + ex.getMessage());	        	
	        }
	    }
	}


}
