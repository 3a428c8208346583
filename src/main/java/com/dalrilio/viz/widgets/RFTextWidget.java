/*
 * A text widget that wraps an RFTextView, applies shortcode tags (text, max-lines, font, color,
 * justification) to it and reads them back, and computes padding and measured size from the text's
 * pixel widths. Font specs of the form "name:size" go through parseFont and getTypeface, which
 * look in a static typeface map shared by every instance, then in the RFObject's assets, then fall
 * back to the default typeface. When text or font changes, setPropertiesInternal caches
 * per-character widths and their total through getTextSizes. setSizeFromTextAndPadding later reads
 * those cached widths, and getPreferredSizeForLayoutSize calls it before reading the view's
 * measured size.
 */
package com.dalrilio.viz.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.dalrilio.viz.RFObject;
import com.dalrilio.viz.RFSandbox;
import com.dalrilio.viz.TagValue;
import com.dalrilio.viz.exceptions.RFShortcodeException;
import com.dalrilio.viz.util.PaintUtilities;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.views.RFTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class RFTextWidget extends RFWidget {
    /**
     * Size in dip used by parseFont when the spec has no ":size" part.
     */
    protected final static float DEFAULT_FONT_SIZE = 20;

    protected final String TAG = "RFTextWidget";
    /**
     * -1 means no line limit; the sizing methods only cap the line count when this is greater than
     * zero.
     */
    protected int mMaxLines = -1;
    /**
     * Spec in "name:size" form, parsed by createView and replaced by the "font" tag.
     */
    protected String mFont = "interval-light.otf:20.0";
    protected String mText;
    protected String mColor = "#FFFFFF";
    /**
     * Widths of each character of mText, measured with the view's current paint; null until
     * getTextSizes runs, and cleared by init so getCharWidths measures again on demand.
     */
    protected float[] mCharWidths;
    /**
     * Sum of mCharWidths in device pixels; only getTextSizes updates it, and init does not reset
     * it.
     */
    protected float mTextWidth;

    /**
     * Shared by all instances and built once by createTypefaceMap; getTypeface reads it without a
     * null check.
     */
    protected static HashMap<String, Typeface> sTypefaceMap = null;
    /**
     * Built once by createTypefaceDownloadMap and shared by all instances; maps font names to font
     * file locations.
     */
    protected static HashMap<String, String> sTypefaceDownloadMap = null;

    /**
     * Adds the default color to the default tag values and makes sure both static maps exist; this
     * constructor does not create the view.
     */
    public RFTextWidget(Activity activity, String widgetName) {
        super(activity, widgetName);
        mDefaultTagValues.add(new TagValue("color", mColor));

        createTypefaceMap();
        createTypefaceDownloadMap();
    }

    /**
     * The view is created only when tag values are to be assigned; createView also builds the
     * static maps.
     */
    public RFTextWidget(Activity activity, boolean fAssignTagValues, String widgetName) {
        super(activity, fAssignTagValues, widgetName);
        if (fAssignTagValues) {
            createView(activity);
        }
    }

    @Override
    public void init() {
        // Resets text, cached widths and color, but leaves mFont and mMaxLines as they were.
        mText = null;
        mCharWidths = null;
        mColor = "#FFFFFF";
    }

    @Override
    public void createView(Context context) {
        // The view must exist before setPropertiesInternal or the sizing methods run, since they
        // all cast mView to TextView.
        mView = new RFTextView(this, context);
        ((TextView) mView).setHorizontallyScrolling(false);
        ((TextView) mView).setTextColor(Utility.getColorHexValue(mColor));

        // getTypeface dereferences sTypefaceMap directly, so the maps must exist before parseFont
        // runs; otherwise the resulting exception is caught inside parseFont and only reported as
        // false.
        createTypefaceMap();
        createTypefaceDownloadMap();

        parseFont((RFTextView) mView, mFont, this);
    }

    /**
     * The null check makes this a one-time lazy build; later calls return at once.
     */
    protected static void createTypefaceDownloadMap() {
        if (sTypefaceDownloadMap == null) {
            sTypefaceDownloadMap = new HashMap<String, String>();
            sTypefaceDownloadMap.put("ArialMT", "http://fonts.example/arial.ttf");
            sTypefaceDownloadMap.put("Arial-BoldMT", "http://fonts.example/arialbd.ttf");
            sTypefaceDownloadMap.put("Arial-BoldItalicMT", "http://fonts.example/arialbi.ttf");
            sTypefaceDownloadMap.put("Arial-ItalicMT", "http://fonts.example/arialbi.ttf");
            sTypefaceDownloadMap.put("ArialRoundedMTBold", "http://fonts.example/arialbd.ttf");
            sTypefaceDownloadMap.put("ArialRoundedMTBold", "http://fonts.example/arialbd.ttf");
            sTypefaceDownloadMap.put("Courier", "http://fonts.example/cour.ttf");
            sTypefaceDownloadMap.put("Courier-BoldOblique", "http://fonts.example/courbd.ttf");
            sTypefaceDownloadMap.put("Courier-Oblique", "http://fonts.example/cour.ttf");
            sTypefaceDownloadMap.put("Courier-Bold", "http://fonts.example/courbi.ttf");
            sTypefaceDownloadMap.put("CourierNewPS-BoldMT", "http://fonts.example/courbd.ttf");
            sTypefaceDownloadMap.put("CourierNewPS-ItalicMT", "http://fonts.example/couri.ttf");
            sTypefaceDownloadMap.put("CourierNewPS-BoldItalicMT", "http://fonts.example/courbi.ttf");
            sTypefaceDownloadMap.put("CourierNewPSMT", "http://fonts.example/cour.ttf");
            sTypefaceDownloadMap.put("Georgia", "http://fonts.example/georgia.ttf");
            sTypefaceDownloadMap.put("Georgia-Bold", "http://fonts.example/georgiab.ttf");
            sTypefaceDownloadMap.put("Georgia-BoldItalic", "http://fonts.example/georgiaz.ttf");
            sTypefaceDownloadMap.put("Georgia-Italic", "http://fonts.example/georgiai.ttf");
        }
    }

    /**
     * Same lazy one-time build as the download map; names with no entry here fall through to the
     * asset lookup in getTypeface.
     */
    protected static void createTypefaceMap() {
        if (sTypefaceMap == null) {
            sTypefaceMap = new HashMap<String, Typeface>();

            // these are combos of iPad and Android fonts
            sTypefaceMap.put("AmericanTypewriter", Typeface.DEFAULT);
            sTypefaceMap.put("AmericanTypewriter-Bold", Typeface.DEFAULT_BOLD);
            sTypefaceMap.put("AppleGothic", Typeface.DEFAULT);
            sTypefaceMap.put("DBLCDTempBlack", Typeface.DEFAULT);
            sTypefaceMap.put("Droid-Monospace", Typeface.MONOSPACE);
            sTypefaceMap.put("Droid-Sans", Typeface.SANS_SERIF);
            sTypefaceMap.put("Droid-Serif", Typeface.SERIF);
            sTypefaceMap.put("Georgia", Typeface.SERIF);
            sTypefaceMap.put("Helvetica-BoldOblique", Typeface.DEFAULT_BOLD);
            sTypefaceMap.put("Helvetica", Typeface.DEFAULT);
            sTypefaceMap.put("Helvetica-Bold", Typeface.DEFAULT_BOLD);
            sTypefaceMap.put("HelveticaNeue", Typeface.DEFAULT);
            sTypefaceMap.put("HelveticaNeue-Bold", Typeface.DEFAULT_BOLD);
            sTypefaceMap.put("HiraKakuProN-W6", Typeface.DEFAULT);
            sTypefaceMap.put("interval-light.otf", Typeface.DEFAULT);
            sTypefaceMap.put("interval-ultra-light.otf", Typeface.DEFAULT);
            sTypefaceMap.put("interval.otf", Typeface.DEFAULT);
            sTypefaceMap.put("MarkerFelt-Thin", Typeface.DEFAULT);
            sTypefaceMap.put("STHeitiTC-Light", Typeface.DEFAULT);
            sTypefaceMap.put("STHeitiTC-Medium", Typeface.DEFAULT);
            sTypefaceMap.put("STHeitiSC-Medium", Typeface.DEFAULT);
            sTypefaceMap.put("STHeitiSC-Light", Typeface.DEFAULT);
            sTypefaceMap.put("STHeitiK-Medium", Typeface.DEFAULT);
            sTypefaceMap.put("STHeitiK-Light", Typeface.DEFAULT);
            sTypefaceMap.put("STHeitiJ-Medium", Typeface.DEFAULT);
            sTypefaceMap.put("STHeitiJ-Light", Typeface.DEFAULT);
            sTypefaceMap.put("TimesNewRomanPSMT", Typeface.DEFAULT);
            sTypefaceMap.put("TimesNewRomanPS-BoldMT", Typeface.DEFAULT_BOLD);
            sTypefaceMap.put("TimesNewRomanPS-BoldItalicMT", Typeface.DEFAULT_BOLD);
            sTypefaceMap.put("TimesNewRomanPS-ItalicMT", Typeface.DEFAULT);
            sTypefaceMap.put("TrebuchetMS-Italic", Typeface.DEFAULT);
            sTypefaceMap.put("TrebuchetMS", Typeface.DEFAULT);
            sTypefaceMap.put("Trebuchet-BoldItalic", Typeface.DEFAULT_BOLD);
            sTypefaceMap.put("TrebuchetMS-Bold", Typeface.DEFAULT_BOLD);
            sTypefaceMap.put("Verdana-Bold", Typeface.DEFAULT_BOLD);
            sTypefaceMap.put("Verdana-BoldItalic", Typeface.DEFAULT_BOLD);
            sTypefaceMap.put("Verdana", Typeface.DEFAULT);
            // Verdana-Italic is the one entry that derives an italic style from the default family
            // instead of using a built-in constant.
            Typeface tf = Typeface.create(Typeface.DEFAULT, Typeface.ITALIC);
            sTypefaceMap.put("Verdana-Italic", tf);

            sTypefaceMap.put("Zapfino", Typeface.DEFAULT);
        }
    }

    /**
     * Lookup order is the static map, then an asset at rfObject.getAssetPath(tfName), then
     * Typeface.DEFAULT. Any exception while loading the asset is swallowed, so a missing or bad
     * font file falls back silently and the method never returns null.
     */
    public static Typeface getTypeface(String tfName, RFObject rfObject) {
        Typeface tf = sTypefaceMap.get(tfName);

        if (tf == null) {
            String assetPath = rfObject.getAssetPath(tfName);
            try {
                tf = Typeface.createFromAsset(rfObject.getActivity().getAssets(), assetPath);
            }
            catch (Exception e) {
            }
        }

        if (tf == null)
            tf = Typeface.DEFAULT;
        return tf;
    }

    /**
     * Returns true only when a name token exists and any size token parses. For example,
     * "interval-light.otf:20.0" sets that typeface at 20 dip, "Georgia" uses DEFAULT_FONT_SIZE,
     * and "Georgia:big" throws NumberFormatException before the view is touched, so the result is
     * false. An empty spec has no tokens and also gives false; tokens after the second are
     * ignored.
     */
    public static boolean parseFont(TextView tv, String fontSpec, RFObject rfObject) {
        boolean result = true;
        try {
            // parse the fontSpec, with format "name:size"
            StringTokenizer tok = new StringTokenizer(fontSpec, ":");
            if (tok.hasMoreTokens()) {
                String fontName = tok.nextToken();
                float fontSize = DEFAULT_FONT_SIZE;

                if (tok.hasMoreTokens()) {
                    String fontSizeString = tok.nextToken();
                    fontSize = Float.parseFloat(fontSizeString);
                }

                Typeface tf = getTypeface(fontName, rfObject);
                tv.setTypeface(tf);
                // Size is given in dip, so the pixel size scales with screen density.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
            }
            else {
                // no font to parse
                result = false;
            }
        }
        catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * The superclass handles its tags first and returns the rest. Each tag handled here is removed
     * through the iterator, so the returned list holds only tags that neither level recognised,
     * for callers or subclasses to handle.
     */
    @Override
    public List<TagValue> setPropertiesInternal(List<TagValue> tagValueList, RFSandbox sandbox) throws RFShortcodeException {
        List<TagValue> list = super.setPropertiesInternal(tagValueList, sandbox);
        boolean fFontChanged = false;
        boolean fTextChanged = false;
        TextView textView = (TextView)mView;
        for (Iterator<TagValue> tagIt = list.iterator(); tagIt.hasNext(); ) {
            TagValue tagValue = tagIt.next();
            boolean consumed = true;

            if (tagValue.mTag.equals("text")) {
                setText(tagValue.mValue);
                fTextChanged = true;
            }
            else if (tagValue.mTag.equals("max-lines")) {
                try {
                    try {
                        // A bad number is logged by the inner catch and mMaxLines keeps its
                        // previous value, which the next lines apply again.
                        mMaxLines = Integer.parseInt(tagValue.mValue);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Exception on max-lines: " + e);
                    }
                    // setLines also fixes the view's height at that many lines, not just its
                    // maximum.
                    textView.setMaxLines(mMaxLines);
                    textView.setLines(mMaxLines);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "failed to parse max lines in " + getId() + " (" + tagValue.mValue + ")");
                }
            }
            else if (tagValue.mTag.equals("font")) {
                if (tagValue.mValue != null) {
                    // The view is only reparsed when the spec differs, but fFontChanged is still
                    // set, so the widths are measured again below.
                    if (mFont == null || !tagValue.mValue.equals(mFont)) {
                        mFont = tagValue.mValue;

                        if (!RFTextWidget.parseFont(textView, tagValue.mValue, this))
                            Log.e(TAG, "failed to parse font specification from " + tagValue.toString());
                    }
                    fFontChanged = true;
                }
            }
            else if (tagValue.mTag.equals("color")) {
                // The raw string is kept so getPropertiesInternal returns exactly what was given.
                mColor = tagValue.mValue;
                textView.setTextColor(Utility.getColorHexValue(tagValue.mValue));
            }
            else if (tagValue.mTag.equals("justification") || tagValue.mTag.equals("justify")) {
                // Left and right keep vertical centering; any other value leaves the current
                // gravity unchanged.
                if (tagValue.mValue.equals("left"))
                    textView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                else if (tagValue.mValue.equals("right"))
                    textView.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                else if (tagValue.mValue.equals("center"))
                    textView.setGravity(Gravity.CENTER);
            }
            else {
                consumed = false;
            }

            if (consumed) {
                // Removing handled tags is what limits the returned list to unhandled ones.
                tagIt.remove();
            }
        }

        // recalculate the text widths now if the font or text have changed
        if ((fTextChanged || fFontChanged) && mText != null)
            getTextSizes();

        return list;
    }

    @Override
    public int applyAlphaToView(float alpha) {
        // Alpha in 0..1 is scaled to 0..255 with truncation, e.g. 0.5 gives 127.
        int pixelAlpha = (int)(255 * alpha);
        if (mView != null) {
            TextView textView = (TextView)mView;
            super.applyAlphaToView(textView, alpha);

            // set the alpha component in the text's color
            int textColor = textView.getCurrentTextColor();

            // Keeps the RGB bytes and replaces the alpha byte; e.g. 0xFF336699 at alpha 0.5
            // becomes 0x7F336699.
            textColor &= 0x00FFFFFF;
            textColor |= (pixelAlpha << 24);

            textView.setTextColor(textColor);
        }

        return pixelAlpha;
    }

    @Override
    public List<TagValue> getPropertiesInternal(List<TagValue> tagValueList) {
        // Values for recognised tags are written into the superclass's TagValue objects in place;
        // only unrecognised tags go into the new list that is returned.
        List<TagValue> propertiesInternal = super.getPropertiesInternal(tagValueList);
        ArrayList<TagValue> unprocessedTagValues = new ArrayList<TagValue>();
        TextView textView = (TextView)mView;
        for (int iProp = 0; iProp < propertiesInternal.size(); ++iProp) {
            TagValue tagValue = propertiesInternal.get(iProp);

            if (tagValue.mTag.equals("text")) {
                tagValue.mValue = getText();
            }
            else if (tagValue.mTag.equals("max-lines")) {
                tagValue.mValue = Integer.toString(mMaxLines);
            }
            else if (tagValue.mTag.equals("font")) {
                tagValue.mValue = mFont;
            }
            else if (tagValue.mTag.equals("color")) {
                tagValue.mValue = mColor;
            }
            else if (tagValue.mTag.equals("justification") || tagValue.mTag.equals("justify")) {
                // Only the horizontal bits are compared; anything other than exactly LEFT or
                // RIGHT, including CENTER_HORIZONTAL, is reported as "center".
                int gravity = textView.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
                if (gravity == Gravity.LEFT)
                    tagValue.mValue = "left";
                else if (gravity == Gravity.RIGHT)
                    tagValue.mValue = "right";
                else
                    tagValue.mValue = "center";
            }
            else {
                unprocessedTagValues.add(tagValue);
            }
        }

        return unprocessedTagValues;
    }

    @Override
    public String getFormValue() {
        // Returns the raw text, which can be null.
        return mText;
    }

    public String getText() {
        return mText;
    }

    public float[] getCharWidths() {
        // Measures lazily, only when there is text and no cached widths.
        if (mCharWidths == null && mText != null) {
            getTextSizes();
        }
        return mCharWidths;
    }

    /**
     * Requires non-null mText and mView to be a TextView. It uses the view's paint, so the result
     * reflects the typeface and size set at call time. For example, widths 10 and 12 for "ab" give
     * mTextWidth 22.
     */
    public void getTextSizes() {
        mCharWidths = new float[mText.length()];
        Paint paint = ((TextView)mView).getPaint();
        paint.getTextWidths(mText, mCharWidths);

        mTextWidth = 0;
        for (int ich = 0; ich < mCharWidths.length; ++ich) {
            mTextWidth += mCharWidths[ich];
        }
    }

    /**
     * Returns the cached total, which is stale after setText until getTextSizes runs.
     */
    public float getTextWidth() {
        return mTextWidth;
    }

    /**
     * Changes only the field: the view and cached widths are not updated, so getCharWidths keeps
     * returning old widths until getTextSizes runs, as setPropertiesInternal does after a "text"
     * tag.
     */
    public void setText(String s) {
        mText = s;
    }

    public int getMaxLines() {
        return mMaxLines;
    }

    /**
     * Computes padding so the text sits where the gravity places it inside the given size,
     * starting from the layout's own padding converted to device pixels.
     */
    public void setPaddingFromText(CGSize size, String text) {
        TextView textView = (TextView) mView;
        size.sizeToDevice();
        Paint paint = textView.getPaint();
        Rect bounds = new Rect();
        // Bounds of the text's drawn pixels, used for both width and per-line height.
        paint.getTextBounds(text, 0, text.length(), bounds);

        int leftPadding = (int) CGSize.widthToDevice(layoutInfo.leftPadding);
        int rightPadding = (int) CGSize.widthToDevice(layoutInfo.rightPadding);
        int topPadding = (int) CGSize.heightToDevice(layoutInfo.topPadding);
        int bottomPadding = (int) CGSize.heightToDevice(layoutInfo.bottomPadding);

        int originalLeftPadding = leftPadding;
        int originalRightPadding = rightPadding;
        int originalTopPadding = topPadding;
        int originalBottomPadding = bottomPadding;

        int gravity = textView.getGravity();
        int textWidth = bounds.width();
        int viewWidth = (int) CGSize.widthToDevice(size.width);
        // Horizontal padding changes only when the text fits inside the padded width; otherwise
        // the layout padding stays. For example, viewWidth 300, text 100 and padding 10/10 give
        // 10/190 for LEFT, 190/10 for RIGHT, and a box of 280 with left 10 + 90 = 100 and right
        // 100 for center.
        if (textWidth < viewWidth - originalLeftPadding - originalRightPadding) {
            // Masking with 7 keeps the horizontal gravity bits, where LEFT, RIGHT and
            // CENTER_HORIZONTAL are defined.
            if ((gravity & 7) == Gravity.LEFT) {
                leftPadding = originalLeftPadding;
                rightPadding = viewWidth - textWidth - originalLeftPadding;
            } else if ((gravity & 7) == Gravity.RIGHT) {
                rightPadding = originalRightPadding;
                leftPadding = viewWidth - textWidth - originalRightPadding;
            } else if ((gravity & 7) == Gravity.CENTER_HORIZONTAL) {
                int boxWidth = viewWidth - originalLeftPadding - originalRightPadding;
                leftPadding = originalLeftPadding + (boxWidth - textWidth) / 2;
                rightPadding = viewWidth - leftPadding - textWidth;
            }
        }

        int textHeight;
        // Text that fits on one line gets the font spacing plus one pixel; wider text gets the
        // wrapped line count times the bounds height, capped at mMaxLines when that is set.
        if (textWidth <= viewWidth) {
            textHeight = (int) paint.getFontSpacing() + 1;
        } else {
            // getCharWidths returns widths for mText, not for the text argument, so the two are
            // expected to be the same string.
            int numLines = PaintUtilities.numLinesAndIndices(paint, text, viewWidth - leftPadding - rightPadding, " \t\n", getCharWidths(), null, null, 10000);
            textHeight = numLines * (bounds.bottom - bounds.top + 1);

            if (mMaxLines > 0 && numLines > mMaxLines) {
                textHeight = mMaxLines * (bounds.bottom - bounds.top + 1);
            }
        }

        // Vertical padding follows the same pattern. For example, CENTER_VERTICAL with viewHeight
        // 100, textHeight 30 and padding 5/5 gives a box of 90, top 5 + 30 = 35 and bottom 100 -
        // 35 - 30 = 35. A gravity with none of these vertical values keeps the layout padding.
        int viewHeight = (int) CGSize.heightToDevice(size.height);
        // now set vertical padding based on justify and textHeight
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            topPadding = originalTopPadding;
            bottomPadding = viewHeight - textHeight - originalTopPadding;
        } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            bottomPadding = originalBottomPadding;
            topPadding = viewHeight - textHeight - originalBottomPadding;
        } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
            int boxHeight = viewHeight - originalTopPadding - originalBottomPadding;
            topPadding = originalTopPadding + (boxHeight - textHeight) / 2;
            bottomPadding = viewHeight - topPadding - textHeight;
        }

        mView.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
    }

    /**
     * Measures the view from the cached mTextWidth. Width comes from the "width" setting when
     * defined, else padded text width plus one when it fits, else the full screen width so the
     * text wraps; e.g. mTextWidth 80.4 with padding 10/10 on a 300 px width gives (int)100.4 + 1 =
     * 101.
     */
    public void setSizeFromTextAndPadding(CGSize size, String text) {
        TextView textView = (TextView)mView;
        // convert to device coords
        CGSize screenSize = size.sizeToDevice();

        Paint paint = textView.getPaint();

        int leftPadding = (int)CGSize.widthToDevice(layoutInfo.leftPadding);
        int rightPadding = (int)CGSize.widthToDevice(layoutInfo.rightPadding);
        int topPadding = (int)CGSize.heightToDevice(layoutInfo.topPadding);
        int bottomPadding = (int)CGSize.heightToDevice(layoutInfo.bottomPadding);

        int viewWidth;
        int textHeight;

        if (layoutInfo.widthIsDefined())
            viewWidth = (int) CGSize.widthToDevice(settings.getSizeSetting("width", size.width, size.width));
        else if (mTextWidth < screenSize.width - leftPadding - rightPadding)
            viewWidth = (int)(leftPadding + mTextWidth + rightPadding) + 1;
        else
            viewWidth = (int)screenSize.width; // will require word wrap

        // A single line is assumed for null text, or for text that fits and has no newline.
        // Otherwise the wrapped line count is capped at mMaxLines and each line gets font spacing
        // plus one; e.g. spacing 23.5 and 3 lines give (int)(3 * 24.5) = 73.
        if (text == null ||
            (mTextWidth <= viewWidth - leftPadding - rightPadding && !text.contains("\n"))) {
            textHeight = (int)paint.getFontSpacing() + 1;
        }
        else {
            int numLines = PaintUtilities.numLinesAndIndices(paint, text, viewWidth - leftPadding - rightPadding, " \t\n", getCharWidths(), null, null, 10000);
            if (mMaxLines > 0 && numLines > mMaxLines) {
                numLines = mMaxLines;
            }
            textHeight = (int)(numLines * (paint.getFontSpacing() + 1));
        }

        int viewHeight;
        // A defined height wins; otherwise the height is the padding plus the text height, so it
        // grows with the line count.
        if (layoutInfo.heightIsDefined())
            viewHeight = (int) CGSize.heightToDevice(settings.getSizeSetting("height", size.height, size.height));
        else
            viewHeight = topPadding + textHeight + bottomPadding;

        // OR-ing EXACTLY with the pixel size packs the mode into the spec's high bits and the size
        // into its low bits, forcing the view to measure to exactly these values.
        int preferredWidthSpec = View.MeasureSpec.EXACTLY|viewWidth;
        int preferredHeightSpec = View.MeasureSpec.EXACTLY|viewHeight;

        // The measured size set here is what getPreferredSizeForLayoutSize reads back.
        mView.measure(preferredWidthSpec, preferredHeightSpec);
    }

    /**
     * Measures through setSizeFromTextAndPadding and converts the measured pixels back with
     * sizeFromDevice. Because that relies on mTextWidth, getTextSizes must have run after the last
     * text or font change for the result to match the current text.
     */
    @Override
    public CGSize getPreferredSizeForLayoutSize(CGSize requestedSize) {
        setSizeFromTextAndPadding(requestedSize, mText);
        return new CGSize(mView.getMeasuredWidth(), mView.getMeasuredHeight()).sizeFromDevice();
    }
}
