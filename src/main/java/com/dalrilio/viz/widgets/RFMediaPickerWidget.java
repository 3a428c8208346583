/*
 * Acts as a widget with no view that starts a camera capture, a gallery pick or an image-editor
 * activity, then reports the result through properties and actions. applyFunction launches each
 * intent through the load view, using request code 100 for the camera, 1 for the gallery and 200
 * for the editor. The result callbacks branch on that code. The imageURI field links a launch to
 * its result: camera and editor launches set it to the output file beforehand, while a gallery
 * result supplies it from the returned intent. On success the widget stores the path, type and
 * pixel size as properties.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.aviary.android.feather.FeatherActivity;
import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.interfaces.RFIntentResultRequestInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RFMediaPickerWidget extends RFWidget implements RFIntentResultRequestInterface{
	
	protected final String TAG = "RFMediaPickerWidget";
	/**
	 * Set before the camera and editor launches, or from the returned data after a gallery pick;
	 * intentRequestSucceeded reads it.
	 */
	protected Uri imageURI = null;
	
	public RFMediaPickerWidget (Activity activity, boolean fAssignTagValues, String widgetName) {
		super(activity, widgetName);
		
		mView = null;
	}
	
	@Override
	public void createView (Context context) {
		return;
	}
	
	@Override
	public boolean applyFunction(String function, RFPropertiesImpl params) throws RFActionException, RFShortcodeException, Exception {
		
		boolean result = true;
		
		if (function.equalsIgnoreCase("show-media-picker")) {
			
			// Any media-source other than "camera", including the default "library", opens the
			// gallery.
			String mediaSource = this.getStringProperty("media-source", "library");
			
			if (mediaSource.equalsIgnoreCase("camera")) {
				
				Intent newIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				
				// The capture is written to external storage as img_ followed by a timestamp to
				// the second.
				File photo = new File(Environment.getExternalStorageDirectory(), "img_"+timeStamp+".jpg");
				imageURI = Uri.fromFile(photo);
				newIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
				
				this.getLoadView().requestIntentResult(newIntent, this, 100);
			} else {
				Intent newIntent = new Intent(Intent.ACTION_PICK);
				newIntent.setType("image/*");
				
				this.getLoadView().requestIntentResult(newIntent, this, 1);
			}
		} else {
			// Only show-image-editor opens the editor; every function other than
			// show-media-picker, this one included, is then passed to the superclass, whose result
			// is returned.
			if (!function.equalsIgnoreCase("hide-media-picker") && function.equalsIgnoreCase("show-image-editor")) 
			{
			    String imageToEditPath = params.getStringProperty("image-to-edit", null);
			    
				this.startAviary(imageToEditPath);
			}
			result = super.applyFunction(function, params);
		}
		return result;
	}

	private void startAviary(String imagePath)
	{
	    // ensure image path is valid
	    if (imagePath == null)
		imagePath = this.getStringProperty("media-path", null);
	    
	    // If there is no path from the parameters or from media-path, image-editing-failed fires
	    // and no intent is sent.
	    if (imagePath == null || imagePath.equalsIgnoreCase(""))
	    {
		executeMatchingActions("image-editing-failed");
		return;
	    }
		
	    Intent newIntent = new Intent(getActivity(), FeatherActivity.class);

	    // set the source image uri
	    Uri url = Uri.parse(imagePath);

	    newIntent.setData(url);
	    newIntent.putExtra("API_KEY", "YOUR_AVIARY_API_KEY");
	    newIntent.putExtra("effect-enable-fast-preview", true);
	    
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    
	    File photo = new File(Environment.getExternalStorageDirectory(), "img_"+timeStamp+".jpg");
	    imageURI = Uri.fromFile(photo);
	    newIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageURI);
	    // The editor is asked for a JPEG at quality 85, written to the new timestamped file that
	    // imageURI now points at.
	    newIntent.putExtra("output-format", Bitmap.CompressFormat.JPEG.name());
	    
	    // or the output image can be compressed with certain quality
	    newIntent.putExtra("output-quality", 85);
	    
	    this.getLoadView().requestIntentResult(newIntent, this, 200);
	}

    public String getImagePathFromURI(Uri uri)
    {
	String[] projection = { MediaStore.Images.Media.DATA };
	
	// Reads the file path stored in the DATA column for a content URI.
	Cursor cursor = this.mActivity.managedQuery(uri, projection, null, null, null);
	
	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	
	// Only the first row is read.
	cursor.moveToFirst();
	
	return cursor.getString(column_index);
    }

	
	@Override
	public void intentRequestSucceeded(Intent data, int requestCode, int resultCode) {
		
		BitmapFactory.Options options;
		String            imgPath;
		String            imgHeight;
		String            imgWidth;
		
		// Only gallery results (codes other than 100 and 200) take the URI from the returned
		// intent; null data leaves it null.
		if(requestCode != 200 && requestCode != 100 ) {
		    imageURI = data != null ? data.getData() : null;	    	
		}
		
		options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without loading pixels; these give the
		// reported size.
		options.inJustDecodeBounds = true;
		
		try {
		    if (imageURI != null) {
			BitmapFactory.decodeStream(mActivity.getContentResolver().openInputStream(imageURI), null, options);
		    }
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "MediaPicker failed to decode stream from selected media");
		}
		
		
		// With no URI, this is handled as a cancellation.
		if (this.imageURI == null) {
			this.intentRequestCancelled(data, requestCode, resultCode);
			return;
		}
		
		// gallery picks return a content URI, resolve it to a file path
		if (requestCode == 1) {
			imgPath = String.format("%s%s", "file://", this.getImagePathFromURI(this.imageURI));

		} else {
			imgPath = this.imageURI.toString();
		}
		imgHeight = Integer.toString(options.outHeight);
		imgWidth = Integer.toString(options.outWidth);
		
		this.setProperty("media-path", imgPath);
		this.setProperty("returned-media-type", "photo");
		this.setProperty("returned-photo-height", imgHeight);
		this.setProperty("returned-photo-width", imgWidth);
		
		// An editor result fires only image-editing-success; camera and gallery results fire
		// media-ready and then media-picker-dismissed.
		if(requestCode == 200) {
			this.executeMatchingActions("image-editing-success");                      
		} else {
		        	this.executeMatchingActions("media-ready");
			this.executeMatchingActions("media-picker-dismissed");
		}
		
	}

	@Override
	public void intentRequestCancelled(Intent data, int requestCode, int resultCode) {
		
		// Only an editor cancellation also fires image-editing-failed; every cancellation fires
		// canceled and then dismissed.
		if (requestCode == 200) {
			this.executeMatchingActions("image-editing-failed");
		}
		this.executeMatchingActions("media-picker-canceled");
		this.executeMatchingActions("media-picker-dismissed");		
	}
	
	
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {
		
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(mActivity.getContentResolver().openInputStream(selectedImage), null, o);
		
		// Find the correct scale value. It should be the power of 2.
		final int REQUIRED_SIZE = 140;
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1; 
		
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE
					|| height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}
		
		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		return BitmapFactory.decodeStream(mActivity.getContentResolver().openInputStream(selectedImage), null, o2);
	}
	
	
}
