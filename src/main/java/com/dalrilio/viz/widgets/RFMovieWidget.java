/*
 * Plays a movie inside a widget by driving an Android MediaPlayer. The source, set by the
 * "movie-location" property, can be a packaged asset, a local file, a download URL, or a link with
 * a youtube host and a v parameter, which goes to the standalone YouTube player.
 * setPropertiesInternal records the source and options, and when the source changes it builds a
 * SurfaceView sized to the measured frame. surfaceCreated later binds the player to that surface
 * and runs any start that execute deferred because the surface did not exist yet. Player events
 * and control calls are reported through executeMatchingActions with names such as
 * "playback-started" and "error", and stopMediaPlayer tears down player, controller and surface
 * together so the next play rebuilds them.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.listeners.WidgetOnTouchListener;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFSimpleFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Also acts as the MediaPlayerControl handed to the MediaController, so the controller's buttons
 * reach mMediaPlayer through the methods at the end of the class.
 */
public class RFMovieWidget
extends RFWidget
implements SurfaceHolder.Callback, MediaController.MediaPlayerControl
{
	static final String TAG = "RFMovieWidget";

    /**
     * Created in setHolderAndController unless hide-controls is set, and dropped to null by
     * stopMediaPlayer.
     */
    protected MediaController mController = null;
	private SurfaceHolder mHolder = null;
	private SurfaceView mVideoView = null;
	/**
	 * Set true in surfaceCreated and false on teardown; execute uses it to choose between starting
	 * at once and deferring the start.
	 */
	private boolean mfSurfaceCreated = false;
	private ProgressBar mProgress = null;
	/**
	 * Static, so one key is shared by every instance; it is passed to the YouTube intent in
	 * execute.
	 */
	public static String DEVELOPER_KEY = null;
	
	protected boolean mOpenLinksExternally = false;
	protected boolean mfSized = false;
	protected int mVideoWidth = 0;
	protected int mVideoHeight = 0;
	/**
	 * Whether mMediaPlayer already has mHolder as its display; cleared whenever a new surface is
	 * made or the player is released, so the next surface gets bound.
	 */
	protected boolean mfHolderAssigned = false;
	protected boolean mfBringToFront = false;
    protected boolean mfHideControls = false;
    protected int mBufferPercentage = 0;
    protected boolean mAutoPlay = true;
    protected boolean mSourceSet = false;
    protected String mDataSource = null;
	protected boolean mfLoop = false;
	/**
	 * True after a URL source was prepared asynchronously; only then does onPrepared start
	 * playback, because local sources are prepared synchronously and started by the caller.
	 */
	protected boolean mfRemoteSource = false;
	protected boolean mfWasPlaying = false;
	/**
	 * Saved only by release, together with mfWasPlaying, for code that restores playback.
	 */
	protected int mCurrentPositionMsec = 0;
	
	protected boolean mfFrameChanged = false;
	
	/**
	 * Consumed by surfaceCreated; execute sets it when the surface is missing, and the remote
	 * branch of setSource also sets it.
	 */
	protected boolean mfDeferredStart = false;
	
	protected MediaPlayer mMediaPlayer;
	
	/**
	 * With isInternalCreate the view and player are built now; otherwise createView must run
	 * before any playback. mAutoPlay ends up false, so only an "auto-play" property of true turns
	 * auto-execution on.
	 */
	public RFMovieWidget(Activity activity, boolean isInternalCreate, String widgetName) {
		super(activity, isInternalCreate, widgetName);
		
		if (isInternalCreate) {
			createView(activity);
		}
		
		mAutoPlay = false;
	}
	
	public void createView(Context context) {
		mView = new RFSimpleFrame(this, context);
		initializeMediaPlayer(context);
	}
	
    public MediaPlayer getMediaPlayer() {
    	return mMediaPlayer;
    }
    
	/**
	 * Binds the display only once per surface. The controller is anchored to mVideoView, so it
	 * must be created after createSizedSurface has made that view.
	 */
	public void setHolderAndController() {
    	if (!mfHolderAssigned)
    	{
			mMediaPlayer.setDisplay(mHolder);
			mfHolderAssigned = true;
    	}
    	
		if (!mfHideControls && (mController == null)) {
	        mController = new MediaController(getActivity());
	        
	        mController.setMediaPlayer(this);
	        mController.setAnchorView(mVideoView);
	        mController.setEnabled(true);
		}
	}
	
	/**
	 * Builds the player with all four listeners, or resets an existing one to idle. If reset
	 * throws IllegalStateException, the player is discarded and the call recurses once into the
	 * null branch, which always builds a fresh player.
	 */
	public void initializeMediaPlayer(Context context)
	{
		if (mMediaPlayer == null)
		{
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setOnPreparedListener(new RFMovieWidgetOnPreparedListener());
			mMediaPlayer.setOnBufferingUpdateListener(new RFMovieWidgetBufferingUpdateListener());
			mMediaPlayer.setOnVideoSizeChangedListener(new RFMovieWidgetVideoSizeChangedListener());
			mMediaPlayer.setOnErrorListener(new RFMovieWidgetErrorListener());
		}
		else {
			try {
				mMediaPlayer.reset();
			} catch (IllegalStateException e) {
				Log.e(TAG, "ERROR resetting Media Player in initializeMediaPlayer()", e);
				// Try again
				mMediaPlayer = null;
				initializeMediaPlayer(context);
			}
		}
	}
	
	protected class RFMovieWidgetOnPreparedListener
	implements MediaPlayer.OnPreparedListener
	{
		/**
		 * Local sources are started by execute or surfaceCreated after a blocking prepare, so this
		 * only starts remote sources, which finish preparing asynchronously.
		 */
		public void onPrepared(MediaPlayer mp) 
    	{
			// Hide loading indicator
			removeLoadingIndicator();

			if (mfRemoteSource) {
				mMediaPlayer.setLooping(mfLoop);
				mMediaPlayer.start();
				executeMatchingActions("playback-started");
			}
    	}
	}
	
	protected class RFMovieWidgetVideoSizeChangedListener
	implements MediaPlayer.OnVideoSizeChangedListener
	{
		/**
		 * The stored size feeds getPreferredSizeForLayoutSize when width or height is not set by a
		 * property, and refreshAncestorList redoes the layout with it.
		 */
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
		{
			Log.d(TAG, "video size is " + width + ", " + height);

			mVideoWidth = width;
			mVideoHeight = height;
			
			// Re-do the size assignment
			refreshAncestorList(getTagValues());
		}
	}
	
	protected class RFMovieWidgetBufferingUpdateListener
	implements MediaPlayer.OnBufferingUpdateListener
	{
		/**
		 * Belongs to one listener instance, and each new player gets a new listener, so
		 * "started-buffering" fires at most once per player.
		 */
		protected boolean mStarted = false;
		
		public RFMovieWidgetBufferingUpdateListener() {
		}
		
		public void onBufferingUpdate(MediaPlayer mp, int percent)
		{
			Log.d(TAG, "buffering " + percent);
			mBufferPercentage = percent;
			// For updates 10, 40, 100: "started-buffering" fires at 10, nothing at 40, and at 100
			// "finished-buffering" then "load-playable" fire and the listener is detached.
			if (percent == 100) {
				// detach the handler to stop buffering updates from coming
		    	mMediaPlayer.setOnBufferingUpdateListener(null);
				executeMatchingActions("finished-buffering");
				executeMatchingActions("load-playable");
			}
			else if (!mStarted) {
				executeMatchingActions("started-buffering");
				mStarted = true;
			}
		}
	}
	
	protected class RFMovieWidgetErrorListener
	implements MediaPlayer.OnErrorListener
	{
		/**
		 * The action fires only when a non-empty source is set; both branches raise the same
		 * "error" action. Returning false marks the error as unhandled to MediaPlayer.
		 */
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			String error = "media player error what = " + what + " extra = " + extra;
			Log.e(TAG, error);
			
			if ((mDataSource != null) && !mDataSource.isEmpty()) {
				if (!Utility.isDeviceResource(mDataSource)) {
					executeMatchingActions("error");
				}
				else {
					executeMatchingActions("error");
				}
			}
			
			return false;			
		}
	}
    
    public void onControllerHide()
    {
    	if (mController != null) {
    		mController.hide();
    	}
    }
    
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
   	Log.d(TAG, "surfaceChanged called id = " + getId() + " width = " + width + " height = " + height);
    }
    
    /**
     * Saves position and playing state, then tears down, so the player never keeps a surface that
     * no longer exists.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
		release();
		Log.d(TAG, "surfaceDestroyed called id " + getId());   	

    }
    
    /**
     * initializeMediaPlayer resets the current player or builds one if release nulled it, so a
     * deferred start must set the source again before starting. Remote sources are left for
     * onPrepared to start.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
    	Log.d(TAG, "surfaceCreated id " + getId());
    	initializeMediaPlayer(mActivity);
    	
		setHolderAndController();
	
		mfSurfaceCreated = true;
		
		if (mfDeferredStart) {
			setSource(mDataSource);
			if (!mfRemoteSource) {
				mMediaPlayer.start();
			}
			mfDeferredStart = false;
		}
    }
    
    /**
     * Centers a fixed square in mView; for a 400 by 300 view with size 64 this gives left 168, top
     * 118, right 232, bottom 182.
     */
    public void layoutLoadingIndicator()
    {
    	if (mProgress != null)
		{
    		int widthSpec = MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY);
			mProgress.measure(widthSpec, heightSpec);
			
			int left = (mView.getMeasuredWidth() / 2) - (PROGRESS_BAR_SIZE / 2);
			int top = (mView.getMeasuredHeight() / 2) - (PROGRESS_BAR_SIZE / 2);
			int right = left + PROGRESS_BAR_SIZE;
			int bottom = top + PROGRESS_BAR_SIZE;
			mProgress.layout(left, top, right, bottom);
		}
    }
    
    /**
     * Casts mView to ViewGroup, so it relies on createView having built the frame view.
     */
    public void createLoadingIndicator()
    {
		mProgress = new ProgressBar(mView.getContext());
		mProgress.setIndeterminate(true);
		((ViewGroup)mView).addView(mProgress);
	
		layoutLoadingIndicator();
    }
    
    /**
     * Makes the surface only once per surface lifetime, and only after mView has a nonzero
     * measured size; returns true when a surface was made. The surface is filled to the frame,
     * measured and laid out at once because it is added outside a normal layout pass.
     */
    public boolean createSizedSurface(Context context)
    {
        boolean fChanged = false;

        if ((mVideoView == null) && mView.getMeasuredWidth() != 0 && mView.getMeasuredHeight() != 0) {
			mVideoView = new SurfaceView(context);
			if (mfBringToFront) {
				mVideoView.setZOrderOnTop(true);
			}
			mVideoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			((ViewGroup)mView).addView(mVideoView);
			
			int widthSpec = MeasureSpec.makeMeasureSpec(mView.getMeasuredWidth(), MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(mView.getMeasuredHeight(), MeasureSpec.EXACTLY);
			mVideoView.measure(widthSpec, heightSpec);
			mVideoView.layout(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight());
			
			mHolder = mVideoView.getHolder();
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			// surfaceCreated arrives later through this callback, which is why playback may have
			// to be deferred.
			mHolder.addCallback(this);
			mfHolderAssigned = false;
			
			fChanged = true;
		}
        
        return fChanged;
	}
    
    public void removeLoadingIndicator()
    {
    	if (mProgress != null) {
			((ViewGroup)mView).removeView(mProgress);
			mProgress = null;
    	}
    }
	
    /**
     * Position is captured before stopMediaPlayer, because that call may release the player and
     * null it.
     */
    public void release()
    {
		Log.d(TAG, "release id " + getId());
		
		if (mMediaPlayer != null && mMediaPlayer.isPlaying())
		{
			mfWasPlaying = true;
			mCurrentPositionMsec = mMediaPlayer.getCurrentPosition();
		}
	
		stopMediaPlayer();
    }
	
	/**
	 * Both hooks return mAutoPlay, which stays false unless auto-play was set to true.
	 */
	public boolean autoExecute(List<TagValue> tagList) {
		return mAutoPlay;
	}
	
    public boolean executeOnLoad() {
    	return mAutoPlay;
    }
    
	public boolean execute(RFObject callerObject)
	throws Exception
	{
		boolean fExecuted = false;

		if (mDataSource != null && mDataSource.length() != 0)
		{
			if (mDataSource.startsWith("http://") || mDataSource.contains("https://") || mOpenLinksExternally) {
				// YouTube links go to the standalone YouTube player
				Uri uri = Uri.parse(mDataSource);
				String videoId = uri.getQueryParameter("v");
				
				if (uri.getHost() != null && uri.getHost().indexOf("youtube") != -1 && videoId != null) {
					Intent intent =
					    YouTubeStandalonePlayer.createVideoIntent(mActivity,
					    		DEVELOPER_KEY, videoId,
					        // start offset in milliseconds
					        0,
					        // autoplay
					        mAutoPlay,
					        // lightbox mode
					        false);
					mActivity.startActivityForResult(intent, 0);
				}
				else {
					// This is not a YouTube link -- play it in the media player.
					setSource(mDataSource);
				}

                executeMatchingActions("playback-started");
                fExecuted = true;
			}
			else {
				// Local path: the reset player gets the source and a surface; the start happens
				// now if the surface exists, otherwise surfaceCreated performs it.
				initializeMediaPlayer(mActivity);
				setSource(mDataSource);
	        	createSizedSurface(mActivity);        	  

				if (mfSurfaceCreated) {
		        	setSource(mDataSource);
		    		mMediaPlayer.start();
				}
				else {
					mfDeferredStart = true;
				}
				
				fExecuted = true;
			}
		}
		
        return fExecuted;
	}

	protected synchronized void setSource(String dataSource)
	{
		// determine if data source is a downloaded file or asset
		String mediaFileName = null;
		if (Utility.isDeviceResource(dataSource) || dataSource.startsWith("file://")) {
			mediaFileName = Utility.getDeviceResourceName(dataSource);
		}
		else
		{
			InputStream is = openAsset(dataSource);
			if (is != null) {
				mediaFileName = dataSource;
				try {
					// The stream only tests that the asset exists; errors on close are ignored.
					is.close();
				} catch (IOException ex) {
				}
			}
		}
		
		// If it is a downloaded file or asset, try to open as an asset
		if (mediaFileName != null) {
			try {
				mfRemoteSource = false;

				AssetManager assets = mView.getContext().getAssets();
				String mediaFilePath = getAssetPath(mediaFileName);
				AssetFileDescriptor assetFD = assets.openFd(mediaFilePath);
				long offset = assetFD.getStartOffset();
				long length = assetFD.getLength();

				// Assume Media Player is not playing
				mMediaPlayer.reset();

				mMediaPlayer.setDataSource(assetFD.getFileDescriptor(), offset, length);
				
				// prepare blocks until the media is ready, so the caller can start playback right
				// after this method returns.
				mMediaPlayer.prepare();
				mMediaPlayer.setLooping(mfLoop);

				mSourceSet = true;
			} catch (Exception ex) {
				try {
					// Check if it's a local file
					mMediaPlayer.reset();

					String filePath = dataSource.substring("file://".length());

					File file = new File(filePath);
					// When the file is absent no data source is set; prepare then throws and the
					// outer catch raises "error".
					if (file.exists())
					{
						FileInputStream fin = new FileInputStream(file);
						mMediaPlayer.setDataSource(fin.getFD());
					}
					mMediaPlayer.prepare();
					mMediaPlayer.setLooping(mfLoop);

					mSourceSet = true;
				}
				catch (Exception errEx) {
					executeMatchingActions("error");
					Utility.LogException(TAG, errEx);
				}
			}
		}
		else
		{
			try {
				String downloadUrl = LoadView.getDownloadUrl(this, dataSource);

				if (mMediaPlayer == null) {
					initializeMediaPlayer(mActivity);
				}
				else {
					mMediaPlayer.reset();
				}

				mMediaPlayer.setDataSource(downloadUrl);

				mSourceSet = true;
				mfDeferredStart = true;
				
				// The display must be bound before prepareAsync, so a remote video can render onto
				// mHolder once it is prepared.
				if (!mfHolderAssigned) {
					getMediaPlayer().setDisplay(mHolder);
					mfHolderAssigned = true;
				}
			    
			    // Returns at once; onPrepared starts playback and removes the loading indicator
			    // once the stream is ready.
			    getMediaPlayer().prepareAsync();
		    	mMediaPlayer.setLooping(mfLoop);
		    	mfRemoteSource = true;
		    	mSourceSet = true;

			} catch (Exception ex) {
				executeMatchingActions("error");
				Utility.LogException(TAG, ex);
			}
		}
	}
	
	public boolean wasPlaying()
	{
		return mfWasPlaying;
	}
	
	/**
	 * A full teardown happens only when a surface holder exists: controller, player and surface
	 * view are released and flags cleared, so the next execute rebuilds them, and only then does
	 * "playback-stopped" fire. Without a holder the player is only stopped and kept.
	 */
	public void stopMediaPlayer()
	{
		removeLoadingIndicator();

		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying())	{
				mfWasPlaying = true;
			}
			mMediaPlayer.stop();
			if (mHolder != null)
			{
				if (mController != null)
				{
		            mController.setEnabled(false);
		            mController.hide();
					mController = null;
				}
				mMediaPlayer.setDisplay(null);
				mMediaPlayer.release();
				((ViewGroup)mView).removeView(mVideoView);
				mMediaPlayer = null;
				mVideoView = null;
				mHolder = null;
				mfSurfaceCreated = false;
				mfHolderAssigned = false;
								
		    	executeMatchingActions("playback-stopped");
			}
		}
	}
	
	/**
	 * Widget functions are tried only when super did not handle the call and links do not open
	 * externally; fApplied stays true in both of those cases and turns false only for an unknown
	 * function.
	 */
	public boolean applyFunction(String function, RFPropertiesImpl properties) throws RFActionException, RFShortcodeException, Exception
	{
		boolean fApplied = true;
		
		
	    if (!super.applyFunction(function, properties) && !mOpenLinksExternally) {
	    	if (function.equals("start") || function.equals("play")) {
	    		execute(null);
	    	}
	    	else if (function.equals("stop")) {
	    		stopMediaPlayer();
	    	}
	    	else if (function.equals("pause")) {
	    		if (mMediaPlayer != null) {
	    			mMediaPlayer.pause();
			    	executeMatchingActions("playback-paused");
	    		}
	    	}
	    	else if (function.equals("toggle-pause")) {
	    		if (mMediaPlayer != null) {
	    			// Pauses only when a source is set and playing; in every other case it calls
	    			// start.
	    			if (mSourceSet && mMediaPlayer.isPlaying()) {
	    				mMediaPlayer.pause();
				    	executeMatchingActions("playback-paused");
	    			}
	    			else {
	    				mMediaPlayer.start();
	    			}
	    		}
	    	}
	    	else if (function.equals("seek-to")) {
	    		if (mMediaPlayer != null) {
	    			try {
		    			String positionSeconds = properties.getStringProperty("seconds", "0");
		    			// Seconds must be a whole number: "12" seeks to 12000 ms, while "1.5"
		    			// throws NumberFormatException and is only logged.
		    			int positionMsec = Integer.parseInt(positionSeconds) * 1000;
			    		mMediaPlayer.seekTo(positionMsec);
	    			}
	    			catch (Exception ex) {
	    	            Log.e(TAG, "Exception on seek-to: " + ex);
	    			}
	    		}
	    	}
	    	else {
	    		fApplied = false;
	    	}
	    }

	    return fApplied;
	}
	
	public void setFrame(CGRect frame)
	{
		// Compared before super.setFrame runs, so the result reflects the frame held before this
		// call.
		mfFrameChanged = !mFrame.equals(frame);
		
		super.setFrame(frame);
		
		if (mfFrameChanged && fNeedsLayout)
		{
			// Measure the update to the video view
			int widthSpec = MeasureSpec.makeMeasureSpec(mView.getMeasuredWidth(), MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(mView.getMeasuredHeight(), MeasureSpec.EXACTLY);
			if (mVideoView != null) {
				mVideoView.measure(widthSpec, heightSpec);
			}
			
			if (mProgress != null) {
				mProgress.measure(widthSpec, heightSpec);
				
				// In a view smaller than 64 in either dimension the bar is measured at 64 by 64;
				// otherwise it gets a square of the smaller side, 300 by 300 for a 400 by 300
				// view.
				if (mView.getMeasuredWidth() < PROGRESS_BAR_SIZE || mView.getMeasuredHeight() < PROGRESS_BAR_SIZE)
				{
					// If the rectangle is too small for the progress bar, then reduce the measure size
					widthSpec = MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY);
					heightSpec = MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY);
					mProgress.measure(widthSpec, heightSpec);
				}
				else
				{
					// Fit the progress bar to a square of the smaller dimension
					int height = Math.min(mView.getMeasuredWidth(), mView.getMeasuredHeight());
					widthSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
					mProgress.measure(widthSpec, heightSpec);
				}
			}
		}
	}
	
	/**
	 * Runs only after setFrame saw a change, and clears the flag so each change is laid out once.
	 * The virtual frame is converted to device pixels and truncated to ints, so an origin of 10.5
	 * with width 100.4 gives left 10 and right 110.
	 */
	public void applyLayout()
	{
		if (mfFrameChanged && fNeedsLayout)
		{
			CGRect deviceFrame = mFrame.sizeToDevice();
			Log.d(TAG, "applyLayout virtual " + getId() + " " + mFrame.toString());
			Log.d(TAG, "applyLayout device " + getId() + " " + deviceFrame.toString());
			
			int right = (int)(deviceFrame.origin.x + deviceFrame.size.width);
			int bottom = (int)(deviceFrame.origin.y + deviceFrame.size.height);
			
			mView.layout((int)deviceFrame.origin.x, (int)deviceFrame.origin.y, right, bottom);
			layoutLoadingIndicator();
			mfFrameChanged = false;
		}
	}
	
	/**
	 * Width comes from the width setting, else the reported video width, else the available width.
	 * Height comes from the height setting, else the video height, else width times 0.5625, so 640
	 * gives 360. Measuring mView at the end gives createSizedSurface the nonzero size it waits
	 * for.
	 */
	public CGSize getPreferredSizeForLayoutSize(CGSize size)
	{
		float width = 0;
		if (layoutInfo.widthIsDefined()) {
			width = settings.getSizeSetting("width", size.width, 0.0f);
		}
		else {
			if (mVideoWidth != 0) {
				width = CGSize.widthFromDevice(mVideoWidth);
			}
			else {
				width = size.width;				
			}
		}
		
		float height = 0;
		if (layoutInfo.heightIsDefined()) {
			height = settings.getSizeSetting("height", size.height, 0.0f);
		}
		else {
			if (mVideoHeight != 0) {
				height = CGSize.heightFromDevice(mVideoHeight);
			}
			else {
				height = width * .5625f;
			}
		}
		
		CGSize preferredSize = new CGSize(width, height);
		
		// Keep the preferred size within the requested size, preserving the ratio of width to height
		preferredSize.constrainProportionally(size);

		// Pretend we were sized (approximately) by a layout call.  This doesn't really leave a pending
		// layout, just enough to allow the video height to be determined.
		int measuredWidth = (int)CGSize.widthToDevice(preferredSize.width);
		int measuredHeight = (int)CGSize.heightToDevice(preferredSize.height);
		int widthSpec = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
		mView.measure(widthSpec, heightSpec);

		return preferredSize;
	}
	
	/**
	 * GONE rather than INVISIBLE, so a hidden movie takes no layout space; the view argument is
	 * not used.
	 */
	public void applyVisibility(View view, boolean fVisible)
	{
		if (fVisible)
		{
			mView.setVisibility(View.VISIBLE);
			if (mVideoView != null) {
				mVideoView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			mView.setVisibility(View.GONE);
			if (mVideoView != null) {
				mVideoView.setVisibility(View.GONE);
			}
		}
	}
	
	public int applyAlphaToView(float alpha)
	{
		// Maps 0..1 to 0..255 by truncation, so 0.5 gives 127; no view is changed here.
		int integerAlpha = (int)(alpha * 255);
		
		return integerAlpha;
	}
	
	/**
	 * Tags this widget handles are removed from the list returned by super, so only unhandled tags
	 * go back to the caller. The source counts as changed when movie-location gets a different
	 * value or auto-play turns from false to true; a repeat of the same location does not count.
	 */
	public List<TagValue> setPropertiesInternal(List<TagValue> tagList, RFSandbox sandbox) throws RFShortcodeException
	{
		boolean fSourceChanged = false;

		List<TagValue> returnList = super.setPropertiesInternal(tagList, sandbox);

		Iterator<TagValue> iter = returnList.iterator();
		while (iter.hasNext()) {
			TagValue tag_value = iter.next();
			boolean fHandled = true;
		    		    
		    if (tag_value.mTag.equals("movie-location"))
		    {
				if (mDataSource != null) {
					// Any movie-location tag arriving while a source is already set removes the
					// loading indicator, even when the value is unchanged.
					removeLoadingIndicator();
				}
				if ((mDataSource == null) || !mDataSource.equals(tag_value.mValue)) {
					mDataSource = tag_value.mValue;
					fSourceChanged = true;
				}
		    }
		    else if (tag_value.mTag.equals("open-links-externally"))
		    {
		    	mOpenLinksExternally = Utility.getBoolean(tag_value.mValue);
		    }
		    else if (tag_value.mTag.equals("bring-to-front"))
		    {
		    	mfBringToFront = Utility.getBoolean(tag_value.mValue);
		    }
		    else if (tag_value.mTag.equals("hide-controls"))
		    {
		    	mfHideControls = Utility.getBoolean(tag_value.mValue);
		    }
		    else if (tag_value.mTag.equals("loop"))
		    {
		    	mfLoop = Utility.getBoolean(tag_value.mValue);
		    }
		    else if (tag_value.mTag.equals("auto-play"))
		    {
		    	boolean fAutoPlay = Utility.getBoolean(tag_value.mValue);
		    	if (fAutoPlay && !mAutoPlay) {
		    		fSourceChanged = true;
		    	}
		    	mAutoPlay = fAutoPlay;
		    }
		    else {
		    	fHandled = false;
		    }
		    
		    if (fHandled) {
		    	iter.remove();
		    }
		}
		
		// A playing player is stopped before a new surface is made, and the surface is built only
		// when a source exists.
		if (fSourceChanged) {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				stopMediaPlayer();
			}
			if (mDataSource != null) {
				createSizedSurface(mActivity);
			}
		}
		
		return returnList;
	}
	
	public void setOnTouchListener()
	{
		// This code sets the RFView's OnTouchListener to a VideoOnTouchListener,
		// which is an inner class that uses the standard listener as a contained
		// object. This way, we can still handle shortcode listeners that may be attached.
		setOnTouchListener(new VideoOnTouchListener());
	}
	
	/**
	 * Wraps the standard widget listener and always returns its result, so shortcode touch
	 * handlers still run after the video handling.
	 */
	public class VideoOnTouchListener
	implements View.OnTouchListener
	{
		private WidgetOnTouchListener mTouchListener = new WidgetOnTouchListener();
		
		public boolean onTouch(View view, MotionEvent event)
		{
			// Only when the player and view are there and the controller has been bound
			if (mMediaPlayer != null && mVideoView != null && mController != null) {
				try {
	       			Uri uri = Uri.parse(mDataSource);
					String videoId = uri.getQueryParameter("v");
					
					if (uri.getHost() != null && uri.getHost().indexOf("youtube") != -1 && videoId != null) {
						execute(null);
					}
					else {
						// Show the controller on any touch
						mController.show();
					}
				}
				catch (Exception ex) {
		            Log.e(TAG, "The media Controller threw an exception " + ex.getMessage());
				}
			}
			return mTouchListener.onTouch(view, event);
		}
	}
	
	/**
	 * The controller is told that pause and both seek directions are always allowed.
	 */
	public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    /**
     * These controller callbacks return 0 or false, or do nothing, while there is no player, since
     * stopMediaPlayer nulls it while the controller may still call in.
     */
    public int getBufferPercentage() {
    	if (mMediaPlayer != null) {
    		return mBufferPercentage;
    	}
    	else {
    		return 0;
    	}
    }

    public int getCurrentPosition() {
    	if (mMediaPlayer != null) {
        	return mMediaPlayer.getCurrentPosition();
    	}
    	else {
    		return 0;
    	}
    }

    public int getDuration() {
    	if (mMediaPlayer != null) {
            return mMediaPlayer.getDuration();
    	}
    	else {
    		return 0;
    	}
    }

    public boolean isPlaying() {
    	if (mMediaPlayer != null) {
    		return mMediaPlayer.isPlaying();
    	}
    	else {
    		return false;
    	}
    }

    public void pause() {
    	if (mMediaPlayer != null) {
    		mMediaPlayer.pause();
    	}
    }
    
    public void seekTo(int pos) {
    	if (mMediaPlayer != null) {
    		mMediaPlayer.seekTo(pos);
    	}
    }

    public void start() {
    	if (mMediaPlayer != null) {
    		mMediaPlayer.start();
    	}
    }

    public int getAudioSessionId() {
    	return mMediaPlayer != null ? mMediaPlayer.getAudioSessionId() : 0;
    }
    
    /**
     * Must run before execute launches a YouTube link, since the key is read at that moment.
     */
    public static void setDevKey(String key)
    {
    	DEVELOPER_KEY = key;
    }

	/**
	 * Used directly in exact MeasureSpecs and layout, so it is a size in device pixels.
	 */
	public static final int PROGRESS_BAR_SIZE = 64;
	
	private static final int YOU_TUBE_REQUEST_CODE = 0;
}
