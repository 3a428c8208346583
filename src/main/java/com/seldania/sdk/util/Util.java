/*
 * Static helpers for building an ordered string map from alternating arguments, joining Long
 * values with a separator, and draining a stream into a byte array. The private constructor leaves
 * only the static methods for callers.
 */
package com.seldania.sdk.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public class Util {

	/**
	 * Builds a mutable map from alternating keys and values, keeping their order.
	 */
	public static Map<String, String> mapWithKeysValues(String... keysAndValues) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		// An odd-length list drops its last unpaired key, because i + 1 must stay in range; a
		// repeated key takes the later value but keeps its first position.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	public static String join(String separator, Long... items) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) sb.append(separator);
			// For example, join(",", 1L, 2L) gives "1,2", and a null item appends "null".
			sb.append(items[i]);
		}
		return sb.toString();
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
		finally {
			// The stream is closed even when a read throws, so a failed read leaks no stream.
			in.close();
		}
		return out.toByteArray();
	}

	private Util() {
	}
}
