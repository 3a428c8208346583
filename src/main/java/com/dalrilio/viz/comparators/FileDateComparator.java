/*
 * Orders files by descending modification time, comparing the second argument's lastModified
 * against the first's.
 */
package com.dalrilio.viz.comparators;

import java.io.File;
import java.util.Comparator;

public class FileDateComparator implements Comparator<File> {
	@Override
	public int compare(File f1, File f2) {
		// newest first
		return Long.compare(f2.lastModified(), f1.lastModified());
	}
}
