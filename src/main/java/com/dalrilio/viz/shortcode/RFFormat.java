/*
 * Converts shortcode values using named formatting codes. formatString dispatches on the code
 * string and either transforms the value or throws for an unknown code. The image code hands HTML
 * to extractImage, which uses jsoup to pick the img source with the largest stated size. Every
 * date code first calls getDateFormat to choose an input pattern, parses the value with it and
 * reprints the date in that code's output pattern. The class keeps no state, and all of its
 * members are static.
 */
package com.dalrilio.viz.shortcode;

import android.text.Html;

import com.dalrilio.viz.exceptions.RFFormatException;
import com.dalrilio.viz.util.StringUtil;
import com.dalrilio.viz.util.Utility;
import com.dalrilio.viz.widgets.RFImageWidget;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xml.sax.SAXException;

public class RFFormat {
	public static final String TAG = "RFFormat";
	public static final String XPATH_IMG_REFERENCE = "/descendant::img";
	public static final String SRC = "src";
	public static final String WIDTH = "width";
	public static final String HEIGHT = "height";
	/**
	 * An image whose parsed width or height is below this is skipped outright, so a 20-pixel-wide
	 * image is never chosen, even when no other image qualifies.
	 */
	public static final int MIN_IMAGE_SIZE = 50;
	/**
	 * Used with find, so it can match anywhere in the value, and each field may have zero digits.
	 */
	protected static final String SHORT_DATETIME_REGEXP = "[0-9]*-[0-9]*-[0-9]*T[0-9]*:[0-9]*:[0-9]*";

	public static final String UTF8_ENCODING = "UTF-8";

	/**
	 * Extracts image
	 */
	public static String extractImage(String val) throws RFFormatException,
			ParserConfigurationException, XPathExpressionException, IOException,
			SAXException {
		// A value that passes the image extension check is returned unchanged; only other values
		// are parsed as HTML.
		if (!RFImageWidget.isValidImageExtension(val)) {
			try {
				Document doc = Jsoup.parse(val, "");
				Elements elts = doc.getElementsByTag("img");
				// Find the biggest size in the HTML
				String retVal = null;
				// Area of the best sized image so far. It stays 0 while only unsized images have
				// been taken, so the first sized image of at least 50x50 replaces them.
				int biggest = 0;
				for (Iterator<Element> iter = elts.iterator(); iter.hasNext();) {
					Element img = iter.next();
					int w = 0;
					int h = 0;
					String wstr = img.attr(WIDTH);
					String hstr = img.attr(HEIGHT);
					if (wstr != null && !wstr.equals("")) {
						try {
							w = Integer.parseInt(wstr);
							if (w < MIN_IMAGE_SIZE)
								continue;
						} catch (NumberFormatException nfe) {
							// A non-numeric width counts as unsized instead of failing the whole
							// extraction.
							w = 0;
						}
					}
					if (hstr != null && !hstr.equals("")) {
						try {
							h = Integer.parseInt(hstr);
							if (h < MIN_IMAGE_SIZE)
								continue;
						} catch (NumberFormatException nfe) {
							h = 0;
						}
					}
					// Take the first unsized image, or any image bigger than the best so far
					if ((w == 0 || h == 0) && retVal == null || w * h > biggest) {
						// Because && binds tighter than ||, a 100x80 image (area 8000) beats an
						// earlier unsized pick, and a later 200x50 image (10000) replaces it. An
						// image with only one size given counts as unsized.
						String srcStr = img.attr(SRC);
						if (srcStr != null) {
							retVal = srcStr;
							if (w != 0 && h != 0)
								biggest = w * h;
						}
					}
				}
				// When no usable img is found, the result is an empty string, not the original
				// HTML.
				if (retVal == null || retVal.equals(""))
					retVal = "";
				val = retVal;
			} catch (Exception e) {
				Utility.LogException(TAG, e);
				// Any parse failure is logged and rethrown as RFFormatException carrying the
				// input.
				throw new RFFormatException("extract image failed on " + val);
			}
		}
		return val;
	}

	public static String formatString(String val, String code)
			throws Exception {
		// A null code leaves the value unchanged; a non-null code that matches no branch throws
		// RFFormatException.
		if (code != null) {
			if (code.equals("extract_image"))
				val = extractImage(val);
			else if (code.equals("clean_html")) {
				// Tags are stripped first and newlines, tabs and carriage returns removed, then
				// Html.fromHtml decodes entities such as &amp; into plain text.
				String ret = StringUtil.stripHTMLTags(val);
				ret = ret.replaceAll("[\n\t\r]", "");
				val = Html.fromHtml(ret).toString();
			} else if (code.equals("to_lower"))
				val = val.toLowerCase();
			else if (code.equals("to_upper"))
				val = val.toUpperCase();
			else if (code.equals("urlencode"))
				val = URLEncoder.encode(val, UTF8_ENCODING);
			else if (code.equals("javascript_escape"))
				val = val.replace("<", "&lt;")
						.replace("\"", "&quot;")
						.replace("'", "&apos;")
						.replace("\r", "\\r")
						.replace("\n", "\\n");
			else if (code.equals("javascript_unescape"))
				val = val.replace("&lt;", "<")
						.replace("&quot;", "\"")
						.replace("&apos;", "'")
						.replace("\\r", "\r")
						.replace("\\n", "\n");
			else if (code.equals("shortdate")) {
				// Find date format
				String format = getDateFormat(val);
				// Input is parsed with Locale.US so that English day and month names in the
				// fallback pattern parse on any device. A value that does not fit the pattern
				// throws ParseException out of this method.
				SimpleDateFormat inputFormat = new SimpleDateFormat(format, Locale.US);
				Date d = inputFormat.parse(val);
				// Output patterns use the device default locale, so the day and month names from
				// mediumdate and longdate follow that locale.
				SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yy");
				val = outputFormat.format(d);
			} else if (code.equals("mediumdate")) {
				// Find date format
				String format = getDateFormat(val);
				SimpleDateFormat inputFormat = new SimpleDateFormat(format, Locale.US);
				Date d = inputFormat.parse(val);
				SimpleDateFormat outputFormat = new SimpleDateFormat(
						"EEE MMM d");
				val = outputFormat.format(d);
			} else if (code.equals("longdate")) {
				// Find date format
				String format = getDateFormat(val);
				SimpleDateFormat inputFormat = new SimpleDateFormat(format, Locale.US);
				Date d = inputFormat.parse(val);
				SimpleDateFormat outputFormat = new SimpleDateFormat(
						"EEEE MMMM d, yyyy");
				val = outputFormat.format(d);
			} else if (code.equals("year")) {
				// Find date format
				String format = getDateFormat(val);
				SimpleDateFormat inputFormat = new SimpleDateFormat(format, Locale.US);
				Date d = inputFormat.parse(val);
				SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy");
				val = outputFormat.format(d);
			} else if (code.equals("milliseconds")) {
				// Find date format
				String format = getDateFormat(val);
				SimpleDateFormat inputFormat = new SimpleDateFormat(format, Locale.US);
				Date d = inputFormat.parse(val);
				SimpleDateFormat outputFormat = new SimpleDateFormat("SSSS");
				val = outputFormat.format(d);
			} else if (code.equals("mediumdatetime")) {
				// Find date format
				String format = getDateFormat(val);
				SimpleDateFormat inputFormat = new SimpleDateFormat(format, Locale.US);
				Date d = inputFormat.parse(val);
				SimpleDateFormat outputFormat = new SimpleDateFormat(
						"EEE MMM dd, hh:mm aa");
				val = outputFormat.format(d);
			}
			else if (code.equals("shorttime")) {
				// Find date format
				String format = getDateFormat(val);
				SimpleDateFormat inputFormat = new SimpleDateFormat(format, Locale.US);
				Date d = inputFormat.parse(val);
				SimpleDateFormat outputFormat = new SimpleDateFormat(
						"hh:mm aa");
				val = outputFormat.format(d);
			}
			else
				throw new RFFormatException("shortcode " + val
						+ " unsupported formatting code " + code);
		}
		return val;
	}

	public static String getDateFormat(String val) {
		// Check Short DateTime regular expression
		Pattern shortPattern = Pattern.compile(SHORT_DATETIME_REGEXP);
		// Because the choice rests on a substring match, an ISO-style value with trailing text
		// still gets the ISO pattern. Any other value is parsed as a date with a day name, month
		// name and time zone.
		Matcher matcher = shortPattern.matcher(val);
		String format;
		if (matcher.find())
			format = "yyyy-MM-dd'T'HH:mm:ss";
		else
			format = "EEE, dd MMM yyyy HH:mm:ss zzz";
		return format;
	}

}
