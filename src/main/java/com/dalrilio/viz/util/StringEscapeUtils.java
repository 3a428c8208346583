package com.dalrilio.viz.util;

/**
 * Entity escaping for text placed in HTML or XML content and attribute values.
 */
public class StringEscapeUtils {

	/** Replaces &amp; &lt; &gt; &quot; and ' with their character entities. */
	public static String forHTML(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append("&#39;");
				break;
			default:
				result.append(ch);
			}
		}
		return result.toString();
	}
}
