package com.dalrilio.viz.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Serialises parsed JSON to an XML fragment for the XPath engine: an object's keys become
 * child elements, and each element of an array becomes an element named by itemTag.
 */
public class JSONConvert {

	public static String createXMLStringFromCollection(JSONObject obj, String itemTag) {
		StringBuilder xml = new StringBuilder();
		appendObject(xml, obj, itemTag);
		return xml.toString();
	}

	public static String createXMLStringFromCollection(JSONArray arr, String itemTag) {
		StringBuilder xml = new StringBuilder();
		appendArray(xml, arr, itemTag);
		return xml.toString();
	}

	private static void appendObject(StringBuilder xml, JSONObject obj, String itemTag) {
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			appendElement(xml, elementName(key), obj.opt(key), itemTag);
		}
	}

	private static void appendArray(StringBuilder xml, JSONArray arr, String itemTag) {
		for (int i = 0; i < arr.length(); i++) {
			appendElement(xml, itemTag, arr.opt(i), itemTag);
		}
	}

	// a JSON null becomes an empty element
	private static void appendElement(StringBuilder xml, String name, Object value, String itemTag) {
		xml.append('<').append(name).append('>');
		if (value instanceof JSONObject) {
			appendObject(xml, (JSONObject) value, itemTag);
		} else if (value instanceof JSONArray) {
			appendArray(xml, (JSONArray) value, itemTag);
		} else if (value != JSONObject.NULL) {
			xml.append(StringEscapeUtils.forHTML(value.toString()));
		}
		xml.append("</").append(name).append('>');
	}

	// makes a JSON key a valid XML element name: other characters become '_', and a name
	// that does not start with a letter or '_' gets a leading '_'
	private static String elementName(String key) {
		StringBuilder name = new StringBuilder(key.length() + 1);
		for (int i = 0; i < key.length(); i++) {
			char ch = key.charAt(i);
			name.append(Character.isLetterOrDigit(ch) || ch == '_' || ch == '-' || ch == '.' ? ch : '_');
		}
		if (name.length() == 0 || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '_')) {
			name.insert(0, '_');
		}
		return name.toString();
	}
}
