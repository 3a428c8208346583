/*
 * Backs a text-entry widget with an RFEditText view. It turns keyboard editor actions, focus
 * changes and text edits into named actions, applies input tags such as keyboard type, max length
 * and auto-grow to the EditText, and reports the hint and max length back as tag values.
 * createView must run before the other methods, because each of them casts mView to an EditText.
 * The state they share is mfTextWatcherUserEntry, which lets setText change the text without
 * firing text-changed actions, and mfAddedTextChangedListener, which stops the tag path and the
 * action path from each adding their own watcher.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFEditText;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RFTextInputWidget extends RFTextWidget 
{
	/**
	 * Set once an RFTextWatcher is attached, whether by the auto-grow-size tag or by addActions;
	 * both check it first.
	 */
	protected boolean mfAddedTextChangedListener = false;
	/**
	 * When true, each text change asks the load view to lay this widget out again, so its height
	 * can follow the content.
	 */
	protected boolean mfAutoGrowSize = true;
	/**
	 * -1 means no length limit; any other value came from a max-length tag.
	 */
	protected int mMaxLength = -1;
	protected boolean mfSaveValue = false;
	/**
	 * Read by the inner watcher; setText clears it while it writes the text, so that change fires
	 * no text-changed action.
	 */
	protected boolean mfTextWatcherUserEntry = true;
	
	public RFTextInputWidget ( Activity activity, boolean fAssignTagValues, String widgetName )
	{
		super ( activity, widgetName );
		// Default text colour tag, added before the superclass applies any tags.
		mDefaultTagValues.add ( new TagValue ( "color", "#000000ff" ) );
		mName = widgetName;

		// When this flag is false, no view is created here and mView stays unset until createView
		// is called elsewhere.
		if ( fAssignTagValues == true )	createView ( activity );
		// Padding is kept in layout units; getPreferredSizeForLayoutSize converts it to device
		// pixels when it measures.
		layoutInfo.leftPadding = 10; // default padding from left
	}
	
	@Override
	public void createView ( Context context )
	{
		mView = new RFEditText ( this, context );
		
		EditText editText = (EditText) mView;
		editText.setOnEditorActionListener ( new TextView.OnEditorActionListener ( ) 
		{
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
		    {
		        // A hardware Enter key or the IME Done action drops focus and fires
		        // return-key-pressed. Returning false leaves the event unconsumed, so the default
		        // handling, such as moving focus on Next, still happens.
		        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) 
		        {
		            mView.clearFocus();
		            executeMatchingActions ( "return-key-pressed" );
		        }
		        
		        // the "next" button also triggers the return-key actions
		        if ( actionId == EditorInfo.IME_ACTION_NEXT )
		        	executeMatchingActions ( "return-key-pressed" );

		        return false;
		    }
		});

		editText.setInputType ( (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES ) );

		// Listeners are attached only for actions that exist when the view is created.
		addActions ( );
	}
	
	@Override
	public List<TagValue> setPropertiesInternal ( List<TagValue> tagValues, RFSandbox sandbox  ) throws RFShortcodeException
	{
		// The superclass consumes its own tags first. This loop handles the rest and removes each
		// tag it uses through the iterator, so the caller gets back only tags no class recognised.
		List<TagValue> unprocessedTags = super.setPropertiesInternal ( tagValues, sandbox );
		EditText editText = (EditText) mView;
		editText.setInputType ( InputType.TYPE_TEXT_FLAG_MULTI_LINE );
		
		String fKeyboardType = "default";
		// These flags are only collected in the loop and applied after it, so the final input type
		// does not depend on the order of the tags.
		Boolean fAutoCorrect= true, fMultiline = false, fProtected = false, fAutoCapitalize = false;
		Iterator<TagValue> tagIt = unprocessedTags.iterator();
		while ( tagIt.hasNext() )
		{
			TagValue tagValue = tagIt.next();
			boolean consumed = true;  // set to true if consumed
			if ( tagValue.mTag.equals("save-value") )
			{
				mfSaveValue = Utility.getBoolean ( tagValue.mValue );
			}
			else if ( tagValue.mTag.equals( "protected" ) ) 
			{
				fProtected = Utility.getBoolean ( tagValue.mValue );
				if ( fProtected )
				{
					editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					editText.setTransformationMethod(new PasswordTransformationMethod ( ) ); 
				}
				else // not protected
				{
					editText.setTransformationMethod ( null );
					editText.setInputType ( ( InputType.TYPE_CLASS_TEXT ) );

				}
			}
			else if ( tagValue.mTag.equals("style" ) )
			{
				if ( tagValue.mValue.equals ( "clear" ) )
					editText.setBackgroundColor ( Color.TRANSPARENT );
			}
			else if ( tagValue.mTag.equals("keyboard-type") )	fKeyboardType = tagValue.mValue;
			else if ( tagValue.mTag.equals ("max-length") )
			{
				try  { // get the max length
					// If parsing fails, mMaxLength keeps its previous value. For example, "abc"
					// with no earlier limit logs an error and leaves -1, which then clears the
					// length filters.
					mMaxLength = Integer.parseInt( tagValue.mValue );
				} catch ( Exception e )
				{
					Log.e("RFTextWidget", "Exception on max-length: " + e);
				}

				// A value such as "20" replaces every existing filter with a single 20-character
				// LengthFilter.
				if ( mMaxLength != -1 )  // set a max length
				{
					InputFilter[] FilterArray = new InputFilter[1];
					FilterArray[0] = new InputFilter.LengthFilter( mMaxLength );
					editText.setFilters( FilterArray );
				}
				else  // clear one or more filters if any
				{
					InputFilter[] inputFilters = editText.getFilters();
					if ( inputFilters != null && inputFilters.length != 0 )
					{
						int j =0; // new index
						// Compacts the array in place, keeping only filters that are not
						// LengthFilters. For example, [Length, A, Length, B] ends with j = 2 and
						// A, B in the first two slots, and those are copied into newFilters.
						for ( int i = 0; i < inputFilters.length; i++)
						{
							if ( inputFilters[i] instanceof InputFilter.LengthFilter == false )
							{
								inputFilters[j++] = inputFilters[i];
							}
						}
						InputFilter[] newFilters = new InputFilter[j]; // j would be new length
						for ( int i = 0; i < newFilters.length; i++ )
						{
							newFilters[i] = inputFilters[i];
						}
						editText.setFilters( newFilters );
					}
				}

			}
			else if ( tagValue.mTag.equals( "placeholder-text" ) )
			{
				// The hint is ellipsized at the end when it is wider than the field.
				editText.setEllipsize(TextUtils.TruncateAt.END); // end in ellipsis if text exceeds
				editText.setHint ( tagValue.mValue );
			}
			else if ( tagValue.mTag.equals( "auto-correct" ) )
			{			
				fAutoCorrect = Utility.getBoolean ( tagValue.mValue );
			}
			else if ( tagValue.mTag.equals( "multi-line" ) )
			{
				fMultiline = Utility.getBoolean ( tagValue.mValue );
			}
			else if ( tagValue.mTag.equals( "return-key-type" ) )
			{
				// setImeOptions replaces the previous options, so a later auto-grow-size tag that
				// sets IME_FLAG_NO_ENTER_ACTION overrides this choice. Unknown values leave the
				// options unchanged.
				if ( tagValue.mValue.equals ( "done" ) )
					editText.setImeOptions ( EditorInfo.IME_ACTION_DONE );
				else if ( tagValue.mValue.equals ( "next" ) )
					editText.setImeOptions ( EditorInfo.IME_ACTION_NEXT );
				else if ( tagValue.mValue.equals ( "go" ) )
					editText.setImeOptions ( EditorInfo.IME_ACTION_GO );
				else if ( tagValue.mValue.equals ( "search" ) )
					editText.setImeOptions ( EditorInfo.IME_ACTION_SEARCH );
				else if ( tagValue.mValue.equals ( "send" ) )
					editText.setImeOptions ( EditorInfo.IME_ACTION_SEND );
			}
			else if ( tagValue.mTag.equals ( "auto-grow-size" ) )
			{
				mfAutoGrowSize = Utility.getBoolean ( tagValue.mValue );
				
				if ( mfAutoGrowSize == true )
				{
					editText.setHorizontallyScrolling(false);
					editText.setSingleLine (false);
					// With no Enter action, the Enter key in a growing field is left to the editor
					// instead of triggering an IME action.
					editText.setImeOptions ( EditorInfo.IME_FLAG_NO_ENTER_ACTION );
				}
				else
				{
					editText.setHorizontallyScrolling(true);
					editText.setSingleLine (true);
				}

				// The watcher is what reports size changes for auto-grow, so it is attached here
				// even when no text-changed action exists.
				if ( mfAddedTextChangedListener == false )
				{
					RFTextInputWidget.RFTextWatcher textChangedListener = new RFTextInputWidget.RFTextWatcher ( this );
					((RFEditText) mView).addTextChangedListener ( textChangedListener );
					mfAddedTextChangedListener = true;
				}
			}
			else if (  tagValue.mTag.equals ("auto-capitalize") )
			{
				fAutoCapitalize = Utility.getBoolean ( tagValue.mValue );
			}
			else
				consumed = false;
			
			if ( consumed ) 
				tagIt.remove ( );
		}
		
		// A protected field takes precedence over every keyboard-type, and the auto-correct and
		// auto-capitalize settings are then ignored.
		if ( fProtected )
		{
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editText.setTransformationMethod(new PasswordTransformationMethod());
		}
		else if ( fKeyboardType.equals ( "number" ) )
		{
			editText.setInputType ( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
		}
		 else if ( fKeyboardType.equals( "email" ) )
		{
			editText.setInputType ( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS );
		}
		else if ( fKeyboardType.equals ( "url" ) )
		{
			editText.setInputType ( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI );
		}
		else if ( fKeyboardType.equals ( "default" ) )
		{
			// Only the default keyboard honours auto-capitalize and auto-correct. When
			// auto-correct stays true, the input type set earlier in this method is kept.
			if ( fAutoCapitalize )
			{
				editText.setKeyListener(new TextKeyListener( TextKeyListener.Capitalize.SENTENCES, false ) );
			}
			else
			{
				editText.setKeyListener(new TextKeyListener(TextKeyListener.Capitalize.NONE, false));
			}
			
			if ( fAutoCorrect == false )
			{
				if ( fAutoCapitalize )
					editText.setInputType( InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES );
				else
					editText.setInputType( InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_MULTI_LINE ); 
			}
		}
		
		// Both flags must be true to force multi-line wrapping after the keyboard type may have
		// reset the input type.
		if ( mfAutoGrowSize == true && fMultiline == true )
		{
			editText.setHorizontallyScrolling(false);
			editText.setSingleLine (false);
		}
		
		// Heights above 90 pin the text to the top instead of centering it vertically. A
		// non-numeric height makes parseFloat throw NumberFormatException out of this method.
		if ( Float.parseFloat( settings.mHeight) > 90 )
		{
			editText.setGravity(Gravity.TOP|Gravity.LEFT);  
			editText.setGravity( editText.getTop() );
		}
			
		return unprocessedTags;
	}

	@Override
	public List<TagValue> getPropertiesInternal ( List<TagValue> tags )
	{
		// Fills in the placeholder-text and max-length values in place from the live view and
		// returns every other tag for the caller to process. The max-length value is left as it is
		// when no limit is set.
		List<TagValue> tagValues = super.getPropertiesInternal ( tags );
		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue> ( );
		EditText editText = ( EditText ) mView;
		for ( int iProp = 0; iProp < tagValues.size(); iProp++ )
		{
			TagValue tagValue = tagValues.get ( iProp );
			
			if (tagValue.mTag.equals("placeholder-text") )
			{
				if ( editText.getHint ( ) != null )
					tagValue.mValue = editText.getHint ( ).toString ( );
			}
			else if (tagValue.mTag.equals("max-length") )
			{
				if ( mMaxLength != -1 )
					tagValue.mValue = Integer.toString( mMaxLength );
			}
			else
			{
				unprocessedTagValues.add ( tagValue );
			}
		}	
		
		return unprocessedTagValues;
	}
	
	/**
	 * Installs a focus listener only if a got-focus or lost-focus action exists; the one listener
	 * serves both directions.
	 */
	public void addActions ( )
	{
        if (  ( countMatchingActions ( "lost-focus") > 0 ) ||
        	  ( countMatchingActions ( "got-focus") > 0 ) )
		{
			mView.setOnFocusChangeListener ( new View.OnFocusChangeListener() 
			{
				@Override
				public void onFocusChange ( View v, boolean hasFocus ) 
				{
					if ( hasFocus )
					{
						executeMatchingActions ( "got-focus" );
					}
					else
					{
						executeMatchingActions ( "lost-focus" );
					}
				}
			});
		}

		if ( countMatchingActions ( "text-changed" ) > 0 && 
			 mfAddedTextChangedListener == false )
		{
			RFTextInputWidget.RFTextWatcher textChangedListener = new RFTextInputWidget.RFTextWatcher ( this );
			((RFEditText) mView).addTextChangedListener ( textChangedListener );
			mfAddedTextChangedListener = true;
		}
	}

	
	@Override
	public void setText ( String s )
	{
		EditText editText = (EditText) mView;
		// disable text watcher if on
		mfTextWatcherUserEntry = false;
		// setText fires the watcher synchronously, which is why the flag above is cleared around
		// this call.
		editText.setText ( s ); 
		int position = editText.length ( ); 
	
		// Moves the cursor to the end of the new text; this is skipped when the text is empty.
		if ( position != 0 )
		{
			Editable etext = editText.getText ( ); 
			Selection.setSelection ( etext, position );
		}
		
		mfTextWatcherUserEntry = true;		
		
		if ( layoutInfo.widthIsDefined() != true || layoutInfo.heightIsDefined() != true )
		{
		}
	}
	
	@Override
	public String getText()
	{
		EditText editText = (EditText) mView;
		return editText.getText().toString();
	}

	@Override
	public CGSize getPreferredSizeForLayoutSize ( CGSize requestedSize )
	{
		RFEditText editText = (RFEditText) mView;

		// Padding is converted to device units and set before measuring, so the measured size
		// includes it.
		CGSize ulPadding = new CGSize ( layoutInfo.leftPadding, layoutInfo.topPadding );
		CGSize ulPaddingDevice = ulPadding.sizeToDevice();
		CGSize lrPadding = new CGSize ( layoutInfo.rightPadding, layoutInfo.bottomPadding );
		CGSize lrPaddingDevice = lrPadding.sizeToDevice ( );
		// set padding
		mView.setPadding ( (int) ulPaddingDevice.width, 
						   (int) ulPaddingDevice.height,
						   (int) lrPaddingDevice.width,
						   (int) lrPaddingDevice.height );

		CGSize requestedScreenSize = requestedSize.sizeToDevice();

		Paint paint = editText.getPaint();
		float widthf 	= paint.measureText ( getText() );
		
		if ( widthf > requestedScreenSize.width  &&
			 layoutInfo.widthIsDefined() == true &&
			 layoutInfo.heightIsDefined() != true )
		{
		}
		
		
		// An unbounded requested width (FLT_MAX) lets the view choose up to that width; a concrete
		// width is imposed exactly. Height is always capped by the requested height.
		int widthSpecMode  = requestedSize.width 	== RFLayoutWidget.FLT_MAX ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY;
		int heightSpecMode = View.MeasureSpec.AT_MOST;

		// Mode and size are combined with OR, as MeasureSpec does when the size fits in its low
		// bits.
		int preferredWidthSpec = widthSpecMode | (int) requestedScreenSize.width;
		int preferredHeightSpec = heightSpecMode | (int) requestedScreenSize.height;
		
		mView.measure ( preferredWidthSpec, preferredHeightSpec );
		Log.d ( "RFTextWidget", "getPreferredSizeForLayoutSize id " + getId() + "(" + mView.getMeasuredWidth() + ", " + mView.getMeasuredHeight() +")" );
		// The measured pixels are converted back to layout units for the caller.
		CGSize measuredDevice = new CGSize( mView.getMeasuredWidth(), mView.getMeasuredHeight() ); 
		
		// return real size
		return measuredDevice.sizeFromDevice();
	}

	@Override
	// get value for server
	public String getFormValue ( )
	{
		return ((RFEditText) mView).getText().toString();
	}

	@Override
	// validate using isRequired if set
	public boolean isFormValueValid ( )
	{
		// A required field is invalid only when its text is empty; optional fields are always
		// valid.
		if ( mfIsRequired )
		{
			String text = getFormValue ( );
			if ( text == null ||
				 text.equalsIgnoreCase ( "" ) )
				return false;
		}

		return true;
	}	

	@Override
	public void setOnTouchListener ( )
	{
		// do nothing.  EditText handles its own touches
	}
	
	public boolean getSaveValue ( )
	{
		return mfSaveValue;
	}
	
	@Override
	public void retainValue ( )
	{
		// Stores the inherited mText field as a "text" tag, not the live EditText content that
		// getText returns.
		TagValue tagValue = new TagValue ( "text", mText );
		addTagValue ( tagValue );
	}

	@Override
	public boolean applyFunction ( String name, RFPropertiesImpl parameters ) throws  RFActionException, RFShortcodeException, Exception 
	{
		boolean fHaveFunction = true;

		// The superclass gets the first chance at the function. Only names it does not handle are
		// tried here, and false is returned if neither recognises the name.
		if ( super.applyFunction ( name,  parameters  ) == false )
		{
			Log.d ( "RFTextWidget", "applying function " + name + " to " + getId() );

			if ( name.equals ( "hide-keyboard" ) )
			{
				RFEditText rfEditText = (RFEditText) mView;
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService ( Activity.INPUT_METHOD_SERVICE );

				// Hiding goes through the window token of this field, so it closes the keyboard
				// attached to this window.
				imm.hideSoftInputFromWindow ( rfEditText.getWindowToken(), 0 );
			}
			else if ( name.equals ( "show-keyboard" ) )
			{
				RFEditText rfEditText = (RFEditText) mView;
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService ( Activity.INPUT_METHOD_SERVICE );

				imm.showSoftInput ( rfEditText, 0 );
			}
			else
				fHaveFunction = false;
		}
		
		return fHaveFunction;
	}
	
	/**
	 * Being an inner class, it reads mfTextWatcherUserEntry and mfAutoGrowSize from the enclosing
	 * widget, which is the same object passed in as mRFTextInputWidget in both places it is
	 * created.
	 */
	public class RFTextWatcher implements TextWatcher 
	{
		protected RFTextInputWidget mRFTextInputWidget;
		
		public RFTextWatcher ( RFTextInputWidget rfTextInputWidget )
		{
			mRFTextInputWidget = rfTextInputWidget;
		}
		
		public void afterTextChanged(Editable s) 
		{
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) 
		{
		}

		/**
		 * A user edit starts a refresh and then runs the text-changed actions. The auto-grow
		 * relayout request is sent even during setText, so text set in code still resizes the
		 * field.
		 */
		public void onTextChanged(CharSequence s, int start, int before, int count) 
		{
			if (mfTextWatcherUserEntry)
			{
				mRFTextInputWidget.getLoadView().initRefresh("Text Changed");
				mRFTextInputWidget.executeMatchingActions("text-changed");
			}

			// if auto-grow set... notify parent that we need to calc new height
			if ( mfAutoGrowSize == true )
			{
				getLoadView ( ).setTopLevelRefreshWidget ( mRFTextInputWidget, mRFTextInputWidget.getTagValues ( ) );
			}
		}
		
		/**
		 * Starts a refresh, then runs the touch and touch-up actions in that order. Any exception
		 * is logged rather than thrown.
		 */
		public void onClick( final View v) 
		{
			try 
			{
				mRFTextInputWidget.getLoadView().initRefresh( "Text Clicked" );
				mRFTextInputWidget.executeMatchingActions( "touch");  // match on widget name
				mRFTextInputWidget.executeMatchingActions( "touch-up");  // match on widget name
			} 
			catch ( Exception ex) 
			{
				Utility.LogException("RFTextWidget", ex);
			}
		}
	};
}
