/*
 * Plays a sound, named by tag values, through an Android MediaPlayer as a widget with no visible
 * view. setPropertiesInternal consumes the sound tags and sets flags. execute, which runs when
 * auto-play is on, calls setDataSourceAndPlay. That method creates the player on demand and plays
 * a relative name from the app's bundled assets; otherwise it streams from
 * LoadView.getDownloadUrl. The inner listeners turn player callbacks into named actions through
 * executeMatchingActions. applyFunction sends start/play, stop and toggle-pause to startStopPause
 * once the base widget declines them.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.dalrilio.viz.LoadView;
import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class RFSoundWidget extends RFWidget {
	           
    protected final String TAG = "RFSoundWidget";
    
	protected boolean mAutoPlay = true;
	/**
	 * True once the current player has a data source loaded, so a later play only needs start();
	 * cleared whenever a new player, a new location or a stop means the source must be loaded
	 * again.
	 */
	protected boolean mSourceSet = false;
	protected String mDataSource = null;
	protected MediaPlayer mMediaPlayer;
	protected boolean mPaused = false;
	protected boolean mfLoop = false;	
	protected boolean mIsReallyPlaying = false;	
	protected boolean mfSourceChanged = false;	
	protected int mNumberOfLoops = -1;
	/**
	 * Set by release when the player was playing, so that execute starts the sound again even
	 * without a source change.
	 */
	protected boolean mfWasPlaying = false;
	protected int mCurrentPositionMsec = 0;
    	

	// **************************************************************************
	
	public RFSoundWidget(Activity activity, boolean fAssignTagValues, String type) {
		super(activity, type);				
		
    	// A sound widget keeps no view; createView is empty, so calling it from the constructor
    	// adds nothing.
    	mView = null;
    	if (fAssignTagValues) {
    		createView(activity);
    	}
	}
		
	// reinitialize - called from loadView
	@Override
	public void init() {
		// Only the source and auto-play are reset here; the other state flags keep their values.
		mDataSource = null;
		mAutoPlay = true;
	}
	
	
	@Override
	public void createView(Context context) {
		
	}
	
	/**
	 * A fresh player has no source, so mSourceSet is cleared and the next setDataSourceAndPlay
	 * loads the source again.
	 */
	public void initializeMediaPlayer(Context context) {
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnErrorListener(new RFSoundWidgetErrorListener());
		mMediaPlayer.setOnBufferingUpdateListener(new RFSoundWidgetBufferingUpdateListener());
		mMediaPlayer.setOnPreparedListener(new RFSoundWidgetOnPreparedListener());
		mMediaPlayer.setOnCompletionListener(new RFSoundWidgetOnCompletionListener());
		mMediaPlayer.setOnInfoListener(new RFSoundWidgetOnInfoListener());		    	
		mSourceSet = false;
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}			
	
    protected class RFSoundWidgetBufferingUpdateListener implements MediaPlayer.OnBufferingUpdateListener {
    	
    	/**
    	 * Lets started-buffering fire only once per listener, and so once per player.
    	 */
    	protected boolean mStarted = false;
    	
    	public RFSoundWidgetBufferingUpdateListener() {
    	}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			Log.d(TAG, "buffering " + percent);	
			// Every update that reports 100 fires finished-buffering; among lower values only the
			// first fires started-buffering.
			if (percent == 100) {
				executeMatchingActions("finished-buffering");	
			} else if (!mStarted) {
				executeMatchingActions("started-buffering");	
				mStarted = true;
			}
		}    	
    }
    
    protected class RFSoundWidgetOnPreparedListener implements MediaPlayer.OnPreparedListener {
    	@Override
    	public void onPrepared(MediaPlayer mp) {
			// Looping is applied when preparation completes, so a loop tag changed during playback
			// takes effect only at the next prepare.
			mMediaPlayer.setLooping(mfLoop);
    		mMediaPlayer.start();
    	}
    }

    protected class RFSoundWidgetOnCompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
            executeMatchingActions("playback-stopped");
        }
    }
    
    protected class RFSoundWidgetErrorListener implements MediaPlayer.OnErrorListener {
    	
    	@Override
    	public boolean onError(MediaPlayer mp, int what, int extra) {
    		String error = "media player error what = " + what + " extra = " + extra;
    		Log.e(TAG, error);
    		executeMatchingActions("error");
    		// Returning false makes MediaPlayer also call the completion listener, so an error is
    		// followed by playback-stopped.
    		return false;
    	}
    }

    protected class RFSoundWidgetOnInfoListener implements MediaPlayer.OnInfoListener {
    	
    	@Override
    	public boolean onInfo(MediaPlayer mp, int what, int extra) {
    		Log.d(TAG, "info what = " + what + " extra = " + extra);
    		return true;
    	}
    } 
        
	public boolean wasPlaying() {
		return mfWasPlaying;
	}

	
	/**
	 * Stops the player only if it is playing, noting that it was playing and where it stood, then
	 * frees it; the field is nulled so the next play builds a new player.
	 */
	public void release() {
		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mfWasPlaying = true;
				mCurrentPositionMsec = mMediaPlayer.getCurrentPosition();
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();			
		}
		mMediaPlayer = null;
	}	
	
	
	@Override
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValues, RFSandbox sandbox) throws RFShortcodeException {
		
		// The base widget consumes its own tags first; this loop sees only what is left.
		tagValues = super.setPropertiesInternal(tagValues, sandbox);
		
		Iterator<TagValue> iterator = tagValues.iterator();
		while (iterator.hasNext()) {
			TagValue tagValue = iterator.next();
			boolean consumedTagValue = true;
			// A new location forces a reload, because mSourceSet is false, and lets execute play
			// it.
			if (tagValue.mTag.equals("sound-location")) {
				mDataSource = tagValue.mValue;
				mSourceSet = false;
				mPaused = false;
				mfSourceChanged = true;
			} else if (tagValue.mTag.equals("loop")) {
				mfLoop = Utility.getBoolean(tagValue.mValue);
			} else if (tagValue.mTag.equals("number-of-loops")) {
				// A value that doesn't parse is logged and the previous count is kept.
				try {
					mNumberOfLoops = Integer.parseInt(tagValue.mValue);
				} catch (Exception e) {
					Log.e(TAG, "Exception on number-of-loops: " + e);
				}
			} else if (tagValue.mTag.equals("auto-play")) {
				boolean autoPlay = Utility.getBoolean(tagValue.mValue);
				// Turning auto-play from off to on counts as a change, so the next execute plays
				// even if the location stayed the same: false then true sets mfSourceChanged.
				if (autoPlay && !mAutoPlay) {
					mfSourceChanged = true;
				}
				mAutoPlay = autoPlay;
				
			} else {
				consumedTagValue = false;
			}
			
			// Consumed tags are removed, so the caller gets back only the tags no layer
			// recognised.
			if (consumedTagValue) {
				iterator.remove();
			}

		}

		return tagValues;
		
	}	
	
	
	@Override
	public boolean autoExecute(List<TagValue> tagValues) {		
		return mAutoPlay;
	}
	

	@Override
	public boolean executeOnLoad() {		
		return mAutoPlay;
	}
	
	
	@Override
	public void applyVisibility(View view, boolean fVisible) {
		// a sound widget has nothing to show or hide
	}
	
	@Override
	public boolean execute(RFObject callerObject) throws Exception {		
		// Playback starts only when auto-play is on and the source changed, or when release had
		// caught the player playing.
		boolean dataSourceChanged = mAutoPlay && mfSourceChanged;
		if (dataSourceChanged || mfWasPlaying) {
			setDataSourceAndPlay();
		}
		return true;		
	}
	
	
	// **************************************************************************
	
	
	protected synchronized void setDataSourceAndPlay() {
		// An empty or null location means no sound, so any current playback stops and nothing is
		// loaded.
		if (mDataSource == null || mDataSource.length() == 0) {
			// we just got reset to no sound, stop what's playing
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			return;
		}
		if (mMediaPlayer == null) {
			initializeMediaPlayer(mActivity);
		}
		try {
			
			// The source is already loaded on this player, so starting again is enough.
			if (mSourceSet == true) {
				mMediaPlayer.start();
				return;			
			}
				
			// reset returns the player to its idle state, in which setDataSource is allowed.
			mMediaPlayer.reset();
			
			String mediaFileName = null;
			AssetFileDescriptor assetFileDescriptor = null;
	    	AssetManager assetManager = mActivity.getApplicationContext().getAssets();
	    	
	    	// relative sources are looked up among the embedded assets first
	    	Uri uri = Uri.parse(mDataSource);
	    	// A value with a scheme is treated as remote and skips the asset lookup; a plain path
	    	// such as sounds/a.mp3 is tried as an asset first.
	    	boolean absolute = uri.isAbsolute();  
	    	
	    	if (absolute == false) {
		    	if (Utility.isDeviceResource(mDataSource)) {
					mediaFileName = Utility.getDeviceResourceName(mDataSource);
					assetFileDescriptor = assetManager.openFd(mediaFileName);
		    	} else {
		    		
		    		try {
		    			mediaFileName = mDataSource;
		    			// Asset paths are relative, so /sounds/a.mp3 becomes sounds/a.mp3; the
		    			// length check above means charAt(0) always exists here.
		    			if (mediaFileName.charAt(0) == '/') {
		    				mediaFileName = mediaFileName.substring(1);
		    			}
		    			assetFileDescriptor = assetManager.openFd(mediaFileName); 
		    		} catch (Exception ex1) {
		    			// not an embedded asset, fall through to download
		    		}
		
		    	}
	    	}
	    	
	    	// The probe descriptor is closed and opened again. Offset and length are passed
	    	// because the asset lies inside a larger file; prepare is synchronous, so start can
	    	// follow at once.
	    	if (assetFileDescriptor != null) {
	
	    		// fill in the filename & do what we did in getSoundFromEmbeddedAsset
	    		assetFileDescriptor.close();
	    		assetFileDescriptor = assetManager.openFd(mediaFileName);
				FileDescriptor fd = assetFileDescriptor.getFileDescriptor();
				long len = assetFileDescriptor.getLength();
				long off = assetFileDescriptor.getStartOffset();
				mMediaPlayer.setDataSource(fd, off, len);
				assetFileDescriptor.close();
				
				mSourceSet = true;
				mMediaPlayer.prepare();
				mMediaPlayer.start();
	    		
	    	} else {
	    		// Remote sources are prepared asynchronously; playback begins in the prepared
	    		// listener, not here.
	    		mSourceSet = true;
	    		
				getMediaPlayer().reset();
				String downloadUrl = LoadView.getDownloadUrl(this, mDataSource);
				
				getMediaPlayer().setDataSource(downloadUrl);
				getMediaPlayer().prepareAsync();
				
			}				
				
		} catch (IOException ex) {
			Utility.LogException(TAG, ex);			
		}			
	}
	
	
	/**
	 * Loads and plays an asset synchronously and returns false on any failure, including when no
	 * player exists yet. It neither resets the player nor sets mSourceSet.
	 */
	public boolean getSoundFromEmbeddedAsset(Context context, String assetPathAndFileName) {
		boolean fSuccess = true;
    	AssetManager assetManager = context.getAssets(); 
    	String mediaFileName = assetPathAndFileName;			    	
    	// toss the leading slash here, since the df doesn't know what to do with it
		if (mediaFileName.charAt(0) == '/') {
			mediaFileName = mediaFileName.substring(1);
		}		
		try {
			AssetFileDescriptor afd = assetManager.openFd(mediaFileName);
			long len = afd.getLength();
			long off = afd.getStartOffset();
	    	getMediaPlayer().setDataSource(afd.getFileDescriptor(), off, len);
			mMediaPlayer.prepare();
			mMediaPlayer.start();						
		} catch (Exception ex) {
			Utility.LogException(TAG, ex);
			fSuccess = false;
		}

		return fSuccess;
	}
	

	/**
	 * Returns true only for the function names it recognises, so applyFunction can report
	 * unhandled names.
	 */
	public boolean startStopPause(String sandboxFunction, RFPropertiesImpl args) throws RFActionException, RFShortcodeException, Exception {
		boolean handledFunction = false;
		if (sandboxFunction.equals("start") || sandboxFunction.equals("play")) {
			setDataSourceAndPlay();
			handledFunction = true;
		} else if (sandboxFunction.equals("stop")) {
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
			}
			// A stopped player must be prepared again, so the source is marked unloaded and the
			// next play reloads it.
			mSourceSet = false;
			mPaused = false;
			handledFunction = true;
		} else if (sandboxFunction.equals("toggle-pause")) {
			handledFunction = true;
			if (mMediaPlayer == null) {
				initializeMediaPlayer(mActivity);
			}						
			// Pauses only when a loaded source is actually playing.
			if (mSourceSet && mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				mPaused = true;				
			} else if (mSourceSet == false)  {
				setDataSourceAndPlay();
			} else {
				// A paused player resumes with start; otherwise the loaded source is prepared
				// again asynchronously and the prepared listener starts it.
				if (mPaused) {
					mMediaPlayer.start();
				} else {
	        		mMediaPlayer.prepareAsync();
				}			
			}		
		}	
		return handledFunction;		
	}
		
	
	@Override
	public boolean applyFunction(String sandboxFunction, RFPropertiesImpl args) throws RFActionException, RFShortcodeException, Exception {
		boolean fHandledFunction = true;
		// The base widget gets the first chance; the result is true if either layer handled the
		// function.
		if (super.applyFunction(sandboxFunction, args)) {			
			// handled by the base widget
		} else if (startStopPause(sandboxFunction, args)) {
			// done - handled in startStopPause
		} else {
			fHandledFunction = false;
		}
		return fHandledFunction;		
	}
	
}
