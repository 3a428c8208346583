/*
 * Static helpers for a view layer: they parse colour strings into packed ARGB ints and back to hex
 * text, turn size strings (plain or percentage) into pixels against the current view's virtual
 * display, classify and resolve resource URLs and paths, and parse loose boolean and number text.
 * Colour handling forms one pipeline: getColorHexValue uses getDigits to filter input,
 * interpolateColorValue uses interp per channel, and toColorHexValue uses twoCharHexString to
 * write the result back. The only shared state is the constant tables; the percentage helpers also
 * read display size from LoadView's current view.
 */
package com.dalrilio.viz.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalrilio.viz.LoadView;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class Utility {
	protected static final String TAG = "Utility";

	/*
	 * colors are in ARGB (MSB alpha, red, green, blue order)
	 */
	protected static int ALPHA_MASK = 0xFF000000;

	/**
	 * Lowercase hex digits indexed by nibble value 0..15, so output colour strings are always
	 * lowercase.
	 */
	static char[] HEXCHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
			'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Logs the throwable's text and then each stack frame on its own error line under the given
	 * tag.
	 */
	public static void LogException(String TAG, Throwable e) {
		Log.e(TAG, e.toString());
		StackTraceElement[] sts = e.getStackTrace();
		for (int i = 0; i < sts.length; i++) {
			Log.e(TAG, sts[i].toString());
		}
	}

	/**
	 * Drops the last path segment, so "a/b/c.xml" gives "a/b"; a URL with no slash is returned
	 * unchanged, whereas getRootPath returns "" in that case.
	 */
	public static String getDownloadRoot(String url) {
		int lastSlash = url.lastIndexOf('/');
		if (lastSlash != -1) {
			return url.substring(0, lastSlash);
		}
		return url;
	}

	public static boolean isDeviceResource(String url) {
		return url.startsWith("device://");
	}

	public static boolean isDocsResource(String url) {
		return url.startsWith("docs://");
	}

	public static boolean isFileResource(String resourcePath) {
		return resourcePath.startsWith("file://");
	}

	public static boolean isCacheResource(String resourcePath) {
		return resourcePath.startsWith("cache://");
	}
	
	/**
	 * Matches "/resources/" anywhere in the path, while getResourceName strips that prefix only
	 * from the start.
	 */
	public static boolean isRelativeResource(String resourcePath) {
		return resourcePath.contains("/resources/");
	}

	public static String getDeviceResourceName(String resourcePath) {
		return resourcePath.substring("device://".length());
	}

	public static String getResourceName(String resourcePath) {
		return resourcePath.substring("/resources/".length());
	}

	/**
	 * The whole string must be hex digits, one hyphen, then hex digits; either side may be empty,
	 * so "-" alone matches.
	 */
	public static boolean isAppCode(String resourcePath) {
		return resourcePath.matches("[0-9A-Fa-f]*-[0-9A-Fa-f]*");
	}

	/**
	 * Looks only at the last character and expects a non-empty string.
	 */
	public static boolean isPercentage(String patternString) {
		int len = patternString.length();
		return patternString.charAt(len - 1) == '%';
	}

	/**
	 * Fractions are truncated toward zero, so "12.7%" gives 12 and "50" gives 50; blank input
	 * gives 0.
	 */
	public static int getPercentageValue(String patternString) {
		patternString = patternString.trim();
		if (!patternString.equals("")) {
			if (isPercentage(patternString)) {
				return (int) Float.parseFloat(patternString.substring(0,
						patternString.length() - 1)); // strip off the '%'
			}
			return (int) Float.parseFloat(patternString);
		}
		return 0;
	}

	/**
	 * A percentage is taken of the current view's virtual display height, so "50%" with a height
	 * of 800 gives 400; otherwise the text is parsed as a number and truncated.
	 */
	public static int getVerticalValue(String patternString) {
		if (isPercentage(patternString)) {
			return (int) (getPercentageValue(patternString) * LoadView
					.getCurrentView().mVirtualDisplayHeight) / 100;
		}
		return (int) Float.parseFloat(patternString);
	}

	/**
	 * Same as getVerticalValue but against the virtual display width.
	 */
	public static int getHorizontalValue(String patternString) {
		if (isPercentage(patternString)) {
			return (int) (getPercentageValue(patternString) * LoadView
					.getCurrentView().mVirtualDisplayWidth) / 100;
		}
		return (int) Float.parseFloat(patternString);
	}

	public static String toYesNo(boolean b) {
		return b ? "YES" : "NO";
	}

	/**
	 * Compares the truth values, so "yes" and "T" match, and null matches any non-true text.
	 */
	public static boolean sameBoolean(String value1, String value2) {
		return (getBoolean(value1) == getBoolean(value2));
	}

	/**
	 * Opens the name as an app asset and always closes the stream, even when decoding fails; a
	 * failure on close is swallowed so it cannot hide the decode result.
	 */
	public static Bitmap getDeviceBitmap(Context context, String name)
			throws IOException {
		AssetManager assets = context.getAssets();
		InputStream is = null;
		try {
			is = assets.open(name);
			return BitmapFactory.decodeStream(is);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}
		}
	}

	/**
	 * Keeps only hex digits in either case, so "#1a-ZZ" becomes "1a"; letters G to Z and
	 * punctuation are dropped.
	 */
	public static String getDigits(String val) {
		StringBuffer digitsStr = new StringBuffer(val.length());
		for (int i = 0; i < val.length(); i++) {
			char ch = val.charAt(i);
			if (Character.isDigit(ch)
					|| ((Character.toUpperCase(ch) >= 'A') && (Character
							.toUpperCase(ch) <= 'F'))) {
				digitsStr.append(ch);
			}
		}
		return digitsStr.toString();
	}

	/**
	 * Each term is truncated separately, so interp(0, 255, 0.5f) gives 0 + 127 = 127.
	 */
	public static int interp(int firstValue, int secondValue, float t) {
		return (int) (firstValue * (1.0 - t)) + (int) (secondValue * t);
	}

	/**
	 * Blends the two colours channel by channel, alpha included; t = 0 gives the first colour and
	 * t = 1 the second, returned in the RRGGBBAA text form.
	 */
	public static String interpolateColorValue(String firstColor,
			String secondColor, float t) {
		int firstValue = Utility.getColorHexValue(firstColor);
		// The unsigned shift keeps alpha in 0..255 even when the top bit is set.
		int firstA = (firstValue & 0xff000000) >>> 24;
		int firstR = (firstValue & 0xff0000) >> 16;
		int firstG = (firstValue & 0xff00) >> 8;
		int firstB = (firstValue & 0xff);
		int secondValue = Utility.getColorHexValue(secondColor);
		int secondA = (secondValue & 0xff000000) >>> 24;
		int secondR = (secondValue & 0xff0000) >> 16;
		int secondG = (secondValue & 0xff00) >> 8;
		int secondB = (secondValue & 0xff);
		int value = interp(firstA, secondA, t) << 24
				| interp(firstR, secondR, t) << 16
				| interp(firstG, secondG, t) << 8
				| interp(firstB, secondB, t);
		return Utility.toColorHexValue(value);
	}

	/**
	 * Masking with 0xF0 and 0x0F keeps both table indices in 0..15 whatever the sign of the input.
	 */
	public static String twoCharHexString(int colorComponent) {
		char[] c = new char[2];
		c[0] = HEXCHARS[(colorComponent & 0xF0) >> 4];
		c[1] = HEXCHARS[colorComponent & 0x0F];
		return new String(c);
	}

	/**
	 * Writes alpha last, as RRGGBBAA, which is the layout getColorHexValue reads back for eight
	 * digits; 0x80ff0000 becomes "ff000080".
	 */
	public static String toColorHexValue(int colorValue) {

		int A = (colorValue & 0xff000000) >> 24;
		int R = (colorValue & 0xff0000) >> 16;
		int G = (colorValue & 0xff00) >> 8;
		int B = colorValue & 0xff;

		String rString = Utility.twoCharHexString(R);
		String gString = Utility.twoCharHexString(G);
		String bString = Utility.twoCharHexString(B);
		String aString = Utility.twoCharHexString(A);
		return rString + gString + bString + aString;
	}

	/**
	 * Returns a packed ARGB int; null or empty text gives 0, which is fully transparent black.
	 */
	public static int getColorHexValue(String str) {
		int color = 0;

		if (str == null)
			return color;
		if (str.equals(""))
			return color;

		if (str.charAt(0) == '#')
			// skip over pound (#)
			str = str.substring(1);
		str = Utility.getDigits(str);
		// Short forms repeat each nibble by multiplying by 0x11, so "8f0c" gives A=0x88, R=0xff,
		// G=0x00, B=0xcc.
		if (str.length() == 4) {
			// ARGB
			int A = Character.digit(str.charAt(0), 16) * 0x11;
			int R = Character.digit(str.charAt(1), 16) * 0x11;
			int G = Character.digit(str.charAt(2), 16) * 0x11;
			int B = Character.digit(str.charAt(3), 16) * 0x11;
			color = A << 24 | R << 16 | G << 8 | B;
		} else {
			if (str.length() == 3) {
				// no alpha treat as RGB
				int R = Character.digit(str.charAt(0), 16) * 0x11;
				int G = Character.digit(str.charAt(1), 16) * 0x11;
				int B = Character.digit(str.charAt(2), 16) * 0x11;
				// OR with full alpha = opaque
				color = ALPHA_MASK | R << 16 | G << 8 | B;
			} else {
				if (str.length() == 6) {
					// RRGGBB, opaque
					color = Integer.parseInt(str, 16) | ALPHA_MASK;
				} else {
					// pad with zeros
					for (int i = str.length(); i < 8; i++) {
						str = str + "0";
					}
					String colorStr = str.substring(0, 6); // strip off alpha
					int colorVal = Integer.parseInt(colorStr, 16);
					String alphaStr = str.substring(6, 8);
					int alphaVal = Integer.parseInt(alphaStr, 16);
					color = colorVal | (alphaVal << 24);
				}
			}
		}
		return color;

	}

	/**
	 * Paths are evaluated from the document node, so they find a META root element; CONTENT is
	 * returned only when HTTP-EQUIV is also present. Any XPath error yields null.
	 */
	public static String getRedirectHTML(Document doc) {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		String redirectHtml = null;
		try {
			XPathExpression xpathHttpEquiv = xpath.compile("META/@HTTP-EQUIV");
			Node n = (Node) xpathHttpEquiv.evaluate(doc, XPathConstants.NODE);
			if (n != null) {
				XPathExpression xpathContent = xpath.compile("META/@CONTENT");
				Node m = (Node) xpathContent.evaluate(doc, XPathConstants.NODE);
				if (m != null) {
					redirectHtml = m.getNodeValue();
				}
			}

		} catch (Exception ignore) {
		}
		return redirectHtml;
	}

	public static boolean getBoolean(String truthString) {
		return (truthString != null && (truthString.equalsIgnoreCase("YES")
				|| truthString.equalsIgnoreCase("Y")
				|| truthString.equalsIgnoreCase("TRUE") || truthString
					.equalsIgnoreCase("T")));
	}

	/**
	 * Halves each colour channel and keeps alpha, so 0xFF804020 becomes 0xFF402010.
	 */
	public static int darken(int color) {
		int alpha = color & 0xff000000;
		int red = ((color & 0xff0000) >> 16) >> 1;
		int green = ((color & 0x00ff00) >> 8) >> 1;
		int blue = (color & 0x0000ff) >> 1;

		return alpha | red << 16 | green << 8 | blue;
	}

	/**
	 * Each leading "../" pops one segment off path, so ("a/b/c", "../../d") gives "a/d". The loop
	 * requires more than three characters, so a bare "../" is appended as text rather than popped.
	 */
	public static String combinePath(String path, String uriPath) {

		while (uriPath.length() > 3 && uriPath.startsWith("../")) {
			uriPath = uriPath.substring(3);
			if (path.equals("")) {
				Log.e("Utility", "requesting parent path of empty path from "
						+ uriPath);
			}
			int lastSlash = path.lastIndexOf('/');
			if (lastSlash != -1) {
				path = path.substring(0, lastSlash);
			} else {
				path = "";
			}
		}
		if (!uriPath.equals("")) {
			if (path.equals("")) {
				path = uriPath;
			} else if (uriPath.charAt(0) == '/') {
				path = path + uriPath;
			} else {
				path = path + "/" + uriPath;
			}
		}
		return path;
	}

	public static String getRootPath(String path) {
		int lastSlash = path.lastIndexOf('/');
		if (lastSlash != -1) {
			return path.substring(0, lastSlash);
		} else {
			return "";
		}

	}

	/**
	 * Ignores surrounding whitespace; two nulls are equal, and a null is never equal to a string.
	 */
	public static boolean sameString(String a, String b) {
		if (a != null && b != null) {
			return a.trim().equals(b.trim());
		} else {
			return (a == null && b == null);
		}
	}

	/**
	 * Strips every character except digits, '.' and '-' before converting, so "-$1,234.5" parses
	 * as -1234.5. Only a leading minus sets the sign, and a second '.' is read as a digit.
	 */
	public static float parseFloat(String floatString) {
		int digitsBegin = 0;

		String noncondensedFloat = floatString.replaceAll("[^\\d.-]+", "");

		int decimalEnd = noncondensedFloat.length();
		int sign = 1;
		if (noncondensedFloat.charAt(0) == '-') {
			sign = -1;
			digitsBegin++;
		}

		boolean fDecimal = false;
		float decimalVal = 0.0f;

		for (; digitsBegin < decimalEnd; digitsBegin++) { /*
														 * Convert leading part
														 * of number
														 */
			char c = (char) noncondensedFloat.charAt(digitsBegin);
			if (c == '.') {
				fDecimal = true;
				break;
			}

			decimalVal *= 10.0;
			decimalVal += (c - '0');
		}

		if (fDecimal) {
			digitsBegin++;
			float scale = .1f;
			for (int i = digitsBegin; i < decimalEnd; i++) {
				char c = (char) noncondensedFloat.charAt(i);
				decimalVal += scale * (c - '0');
				scale *= 0.1f;
			}
		}
		return sign * decimalVal;
	}

	public static double distance(float firstX, float firstY, float secondX,
			float secondY) {
		return Math.sqrt((secondX - firstX) * (secondX - firstX)
				+ (secondY - firstY) * (secondY - firstY));

	}

	/**
	 * Maps x linearly from [xMin, xMax] onto [newMin, newMax], so 5 in [0, 10] maps to 150 in
	 * [100, 200].
	 */
	public static float scale(float x, float xMin, float xMax, float newMin,
			float newMax) {
		float proportion = (x - xMin) / (xMax - xMin);
		return (proportion * (newMax - newMin)) + newMin;
	}

	/**
	 * Same mapping, with each range given as a start and a size instead of two ends.
	 */
	public static float scaleSize(float x, float xMin, float xSize,
			float newMin, float newSize) {
		float proportion = (x - xMin) / xSize;
		return (proportion * newSize) + newMin;
	}
}
