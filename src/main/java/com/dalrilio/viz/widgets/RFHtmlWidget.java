/*
 * Wraps an Android WebView as a widget. createView builds the view and a client that turns page
 * events and link taps into named actions, while setPropertiesInternal applies tag values such as
 * url, html-content and the link flags, and getPropertiesInternal reports link and history state
 * back. In both property methods the base class handles tags first, and the tags nobody handled
 * are returned. For layout, setPaddingFromFrame caches padding in device units, and both
 * getPreferredSizeForLayoutSize and applyLayout read that cache, so padding must be set before
 * sizing.
 */
package com.dalrilio.viz.widgets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrilio.viz.RFPropertiesImpl;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFActionException;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFHtmlView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class RFHtmlWidget extends RFWidget {
	protected final String TAG = "RFHtmlWidget";
	protected final String PDF_EXTENSION = ".pdf";
	protected final String PDF_VIEWER = "http://docs.google.com/gview?embedded=true&url=";
	protected String mBasePath = null;
	protected static final float DEFAULT_FONT_SIZE = 16.0f;

	protected boolean mfNavigateExternal = true; /*
												 * open tapped links in an external viewer; if false,
												 * handle them in this app's web view
												 */
	protected boolean mfAutoFollowUserLinks = true; /*
													 * When user taps a link and mfNavigateExternal is false,
													 * let the web view follow the link the user tapped on
													 */
	protected String mLastUserFollowedLink = null; /*
													 * URL that the user last tapped on in the web view
													 * (regardless of whether
													 * mfNavigateExternal was true or false)
													 */

	protected String mHTMLContent = null;
	/**
	 * Text color used only when plain content is auto-formatted; a missing leading '#' is added
	 * there, so "FF0000" becomes "#FF0000".
	 */
	protected String mColor = "#FFFFFF";
	/**
	 * Read only in createView, for the wide viewport and overview mode; the auto-format tag sets a
	 * local flag in setPropertiesInternal, not this field.
	 */
	protected boolean mfAutoFormat = false;
	protected boolean mfCanGoForward = true;
	protected boolean mfCanGoBackward = true;
	/**
	 * Once false, the view swallows every touch and willScroll answers false without asking the
	 * view.
	 */
	protected boolean fAllowScroll = true;

	protected int mPaddingLeft = 0;
	protected int mPaddingTop = 0;
	protected int mPaddingRight = 0;
	protected int mPaddingBottom = 0;

	/**
	 * When fAssignTagValues is false the view is not built here, and createView must run before
	 * any property, layout or function call, since they all cast mView.
	 */
	public RFHtmlWidget(Activity activity, boolean fAssignTagValues, String widgetName) {
		super(activity, widgetName);

		// set the default values for properties that have them
		mDefaultTagValues.add(new TagValue("color", "#FFFFFF"));

		if (fAssignTagValues) {
			createView(activity);
		}
	}

	@Override
	public void createView(Context context) {
		mView = new RFHtmlView(this, context);
		RFHtmlView htmlView = (RFHtmlView) mView;

		// A fully transparent background lets whatever is behind the widget show through pages
		// that set no background.
		htmlView.setBackgroundColor(0x00000000);
		htmlView.getSettings().setJavaScriptEnabled(true);
		htmlView.getSettings().setUseWideViewPort(mfAutoFormat);
		htmlView.getSettings().setLoadWithOverviewMode(mfAutoFormat);

		((RFHtmlView) mView).setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e(TAG, "WebView Error: " + description);
				executeMatchingActions("error");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// current-url is published before load-finished runs, so those actions can read
				// the new address.
				setProperty("current-url", url);
				executeMatchingActions("load-finished");
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				executeMatchingActions("load-started");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the URL. An about:blank request
				// only fires the action. Any other URL is recorded first. In external mode it goes
				// to whatever activity handles ACTION_VIEW and is consumed. In internal mode the
				// WebView loads it only when auto-follow is on: external false and auto-follow
				// true gives false, so the view navigates.
				boolean fHandled = true;

				if (url.equalsIgnoreCase("about:blank")) {
					executeMatchingActions("user-followed-link");
				} else {
					mLastUserFollowedLink = url;
					executeMatchingActions("user-followed-link");

					// if open-links-externally is true, open link request in
					// external web view. Otherwise, let webview handle it

					if (mfNavigateExternal) {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} else {
						// open-links-externally is false, so let webview
						// handle it as long as auto-follow-user-links is true
						fHandled = !mfAutoFollowUserLinks;
					}
				}

				// true = consume / do not process the event
				return fHandled;
			}
		});
	}

	@Override
	@SuppressLint("NewApi")
	public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox)
			throws RFShortcodeException {
		// The loop below sees only the tag values the base class passed back.
		tagValueList = super.setPropertiesInternal(tagValueList, sandbox);

		boolean fContentLoad = false;
		// Plain content is wrapped in styled HTML unless an auto-format tag in the same batch
		// turns this off.
		boolean fAutoFormat = true;
		WebView webView = (WebView) mView;
		String newHtmlContent = null;
		String styleString = null;
		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();

		for (int iProp = 0; iProp < tagValueList.size(); iProp++) {
			TagValue tagValue = tagValueList.get(iProp);

			if (tagValue.mTag.equals("allow-scroll")) {
				fAllowScroll = Utility.getBoolean(tagValue.mValue);
				if (!fAllowScroll) {
					// A listener returning true consumes every touch, so scrolling, taps and link
					// selection never reach the page.
					webView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return true;
						}
					});
					webView.setHorizontalScrollBarEnabled(false);
					webView.setVerticalScrollBarEnabled(false);
				}
			} else if (tagValue.mTag.equals("font")) {
				// Only the number after the colon is used, and it becomes the minimum font size,
				// not a fixed size.
				int fontSize = parseFontSize(tagValue.mValue);
				WebSettings webSettings = webView.getSettings();
				webSettings.setMinimumFontSize(fontSize);
			} else if (tagValue.mTag.equals("color")) {
				mColor = tagValue.mValue;
			} else if (tagValue.mTag.equals("html-content")) {
				// Content is only collected here and is wrapped, styled and loaded after the loop,
				// so color, stylesheet and base-path take effect wherever they appear in the
				// batch.
				newHtmlContent = tagValue.mValue;
				fContentLoad = true;			} else if (tagValue.mTag.equals("auto-format")) {
				fAutoFormat = Utility.getBoolean(tagValue.mValue);
			} else if (tagValue.mTag.equals("stylesheet")) {
				styleString = tagValue.mValue;
			} else if (tagValue.mTag.equals("base-path")) {
				mBasePath = tagValue.mValue;
			} else if (tagValue.mTag.equals("hardware-acceleration")) { // version
																		// 11
																		// and
																		// above
																		// only
				if (Build.VERSION.SDK_INT >= 11) {
					boolean fEnabled = Utility.getBoolean(tagValue.mValue);
					if (fEnabled)
						webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
					else
						webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			} else if (tagValue.mTag.equals("allow-user-zoom")) {
				boolean fEnabled = Utility.getBoolean(tagValue.mValue);
				webView.getSettings().setBuiltInZoomControls(fEnabled);
			} else if (tagValue.mTag.equals("url")) {
				String url = tagValue.mValue;
				String currentURL = webView.getUrl();

				// only process if currentURL and new URL are different
				if ((currentURL == null) || (!currentURL.equals(url))) {
					// A .pdf address is appended to the viewer address so it shows as a page; the
					// image-suffix test below then sees the wrapped address.
					if (url.endsWith(PDF_EXTENSION))
						url = PDF_VIEWER + url;
					// Image addresses get a wide viewport and anything else turns it off,
					// overriding what createView set from mfAutoFormat.
					if (url.endsWith("gif") || url.endsWith("jpeg") || url.endsWith("png"))
						webView.getSettings().setUseWideViewPort(true);
					else
						webView.getSettings().setUseWideViewPort(false);

					if (!url.startsWith("http")) { // assume it's a local file
													// if
													// it doesn't start with
													// http
						if (url.startsWith("/"))
							url = url.substring(1);

						url = "file:///android_asset/" + url;
					}
					webView.getSettings().setDomStorageEnabled(true);
					webView.loadUrl(url);
				}
			} else if (tagValue.mTag.equals("open-links-externally")) {
				mfNavigateExternal = Utility.getBoolean(tagValue.mValue);
			} else if (tagValue.mTag.equals("auto-follow-user-links")) {
				mfAutoFollowUserLinks = Utility.getBoolean(tagValue.mValue);
			} else
				unprocessedTagValues.add(tagValue); // add it to list of tags we
													// couldn't handle
		}

		// The check is for "<html" anywhere. For example, "Hi" with color "FF0000" becomes a
		// transparent body whose text color is #FF0000.
		if (fAutoFormat && newHtmlContent != null && !newHtmlContent.contains("<html")) {
			if (!mColor.toLowerCase().startsWith("#"))
				mColor = "#" + mColor;

			// if we've got non-html-tagged content and and auto-format then prettify it
			// based on the provided color
			newHtmlContent = "<html><head><style>body{background-color:transparent; font-family:'Droid'; margin: 0px; font-size: 15.0px; color: "
					+ this.mColor + ";} </style></head><body>" +
					newHtmlContent +
					"</body></html>";
		}

		// The stylesheet is spliced in before "</head>", so it applies only if the content has
		// one. Placed after the auto-format style, its rules can override that style.
		if (styleString != null && newHtmlContent != null)
			newHtmlContent = newHtmlContent.replace("</head>", "<style type=\"text/css\">" + styleString + "</style></head>");

		if (fContentLoad) {
			// Empty or missing content leaves the current page and mHTMLContent unchanged.
			if ((newHtmlContent != null) && (!newHtmlContent.equalsIgnoreCase(""))) {
				mHTMLContent = newHtmlContent;
				String escapedContent = null;

				if (StringUtil.hasSoftHeaderAndTrailer("<html><body>", "</html></body>", mHTMLContent)) {
					escapedContent = mHTMLContent;
				} else {
					escapedContent = "<html><body>" + mHTMLContent + "</html></body>";
				}

				// The base URL is what relative links and images in the loaded content resolve
				// against.
				if (mBasePath != null) {
					webView.loadDataWithBaseURL(mBasePath, escapedContent, "text/html", "utf-8", null);
				} else {
					webView.loadDataWithBaseURL(null, escapedContent, "text/html", "utf-8", null);
				}
			}
		}
		return unprocessedTagValues;
	}

	/**
	 * Query widget for properties not stored within RFWidget member
	 * variables (e.g. ones that are defined by the
	 * instantiation of an <code>android.view.View</code> object).
	 * 
	 * @param tagValueList the tag values of the properties to retrieve
	 * @return the tag values that could not be handled here
	 */
	@Override
	public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList) {
		TagValue tagValue;
		WebView webView = (WebView) mView;
		tagValueList = super.getPropertiesInternal(tagValueList);
		ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();

		for (int iProp = 0; iProp < tagValueList.size(); iProp++) {
			tagValue = tagValueList.get(iProp);

			// Holds the last non-blank URL the link handler recorded, or null if no link has been
			// tapped.
			if (tagValue.mTag.equals("last-user-followed-link")) {
				tagValue.mValue = mLastUserFollowedLink;
			} else if (tagValue.mTag.equals("can-go-forward")) {
				// Both history answers come live from the WebView, not from mfCanGoForward or
				// mfCanGoBackward.
				tagValue.mValue = Utility.toYesNo(webView.canGoForward());
			} else if (tagValue.mTag.equals("can-go-backward")) {
				tagValue.mValue = Utility.toYesNo(webView.canGoBack());
			} else
				unprocessedTagValues.add(tagValue); // add it to list of tags we
													// couldn't handle
		}

		return unprocessedTagValues;
	}

	/**
	 * Takes the second colon-separated token as the size, so "Arial:18" gives 18. A float such as
	 * 18.5 is truncated to 18. A spec with no colon gives 16, and so does ":18", because the
	 * tokenizer skips empty tokens and consumes "18" as the first one. A null spec or a parse that
	 * throws also gives 16.
	 */
	public static int parseFontSize(String fontSpec) {
		float fontSize = DEFAULT_FONT_SIZE;

		try {
			StringTokenizer tok = new StringTokenizer(fontSpec, ":");

			if (tok.hasMoreTokens()) {
				tok.nextToken();
				if (tok.hasMoreTokens()) {
					String fontSizeString = tok.nextToken();
					fontSize = Utility.parseFloat(fontSizeString);
				}
			}
		} catch (Exception e) {
			fontSize = DEFAULT_FONT_SIZE;
		}

		return (int) fontSize;
	}

	@Override
	public boolean willScroll(int nDeltaX, int nDeltaY) {
		RFHtmlView packagedView = (RFHtmlView) mView;

		if (!fAllowScroll) {
			return false;
		} else {
			return packagedView.willScroll(nDeltaX, nDeltaY);
		}
	}

	@Override
	protected void setPaddingFromFrame(CGRect frame, CGRect contentBounds) {
		// Both rectangle arguments are ignored; only layoutInfo's padding is converted and cached.
		int left = layoutInfo.leftPadding;
		int top = layoutInfo.topPadding;

		CGSize ulPadding = new CGSize(left, top);
		CGSize ulPaddingDevice = ulPadding.sizeToDevice();

		int right = layoutInfo.rightPadding;
		int bottom = layoutInfo.bottomPadding;
		CGSize lrPadding = new CGSize(right, bottom);
		CGSize lrPaddingDevice = lrPadding.sizeToDevice();

		mPaddingLeft = (int) ulPaddingDevice.width;
		mPaddingTop = (int) ulPaddingDevice.height;
		mPaddingRight = (int) lrPaddingDevice.width;
		mPaddingBottom = (int) lrPaddingDevice.height;
	}

	@Override
	public CGSize getPreferredSizeForLayoutSize(CGSize requestedSize) {

		CGSize vSize = null;
		RFHtmlView webView = (RFHtmlView) mView;


		CGSize requestedScreenSize = requestedSize.sizeToDevice();
		// Padding is removed from the request: a device width of 320 with 10 on each side gives an
		// exact width spec of 300.
		CGSize requestedScreenSizePadded = new CGSize(requestedScreenSize.width - (mPaddingLeft + mPaddingRight),
				requestedScreenSize.height - (mPaddingTop + mPaddingBottom));

		// The size is combined with the EXACTLY mode bits, which works because the size fits below
		// them.
		int mWidthSpec = View.MeasureSpec.EXACTLY | (int) requestedScreenSizePadded.width;

		int mHeightSpec = View.MeasureSpec.EXACTLY | (int) requestedScreenSizePadded.height;

		// once content has loaded, size the height to fit it
		int contentHeight = webView.getContentHeight();
		// Before content loads the height is 0, so the padded request is used. Afterwards the
		// height becomes content plus both paddings, for example 500 + 10 + 10 = 520, which may be
		// larger than requested.
		if (contentHeight != 0) {
			mHeightSpec = View.MeasureSpec.EXACTLY | (mPaddingTop + mPaddingBottom + contentHeight);
		}

		mView.measure(mWidthSpec, mHeightSpec);
		Log.d(TAG, "getPreferredSizeForLayoutSize id " + getId() + "(" + mView.getMeasuredWidth() + ", " + mView.getMeasuredHeight() + ")");
		CGSize deviceSize = new CGSize(mView.getMeasuredWidth(), mView.getMeasuredHeight());
		// The measured device size is converted back to layout units for the caller.
		vSize = deviceSize.sizeFromDevice();

		return vSize;
	}

	@Override
	public void setFrame(CGRect rFrame) {
		super.setFrame(rFrame);

		return;
	}

	@Override
	public void applyLayout() {
		// Runs only when a view exists, a layout is pending and the widget is visible.
		if (getView() != null && fNeedsLayout && mVisible) {
			Log.d(TAG, "layout " + getId() + " x = " + mFrame.origin.x + " y = " + mFrame.origin.y + " width = " + mFrame.size.width
					+ " height = " + mFrame.size.height);
			CGRect deviceFrame = mFrame.sizeToDevice();

			// The frame is shifted by left and top padding but keeps its full size, so padding
			// moves the page instead of shrinking it.
			deviceFrame.offset(mPaddingLeft, mPaddingTop);

			int right = (int) (deviceFrame.origin.x + deviceFrame.size.width);
			int bottom = (int) (deviceFrame.origin.y + deviceFrame.size.height);

			getView().layout((int) deviceFrame.origin.x, (int) deviceFrame.origin.y, right, bottom);
		}
	}

	@Override
	public boolean handlesEvents() {
		return true;
	}

	// returns true if was handled locally else false
	@Override
	public boolean applyFunction(String funcOriginal, RFPropertiesImpl funcProperties) throws RFActionException, RFShortcodeException,
			Exception {
		// The base class gets the first chance. go-forward and go-back run only if it declined,
		// and any other name returns false.
		boolean fRetVal = super.applyFunction(funcOriginal, funcProperties);

		if (!fRetVal) {
			WebView webView = (WebView) mView;
			if (funcOriginal.equals("go-forward")) {
				webView.goForward();
				fRetVal = true;
			} else if (funcOriginal.equals("go-back")) {
				webView.goBack();
				fRetVal = true;
			}
		}

		return fRetVal;
	}
}
