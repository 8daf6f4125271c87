/*
 * Keeps only file names that start with "p-" followed by a given index.
 */
package com.privono.lib.util;

import java.io.File;
import java.io.FilenameFilter;

final class IndexPrefixFilter implements FilenameFilter {

	private final String prefix;

	public IndexPrefixFilter(int idx) {
		super();
		StringBuffer sb = new StringBuffer();
		sb.append("p-").append(idx);
		prefix = sb.toString();
	}

	/**
	 * A plain prefix test: with idx 1 the prefix "p-1" accepts both "p-1.dat" and "p-12.dat".
	 */
	public final boolean accept(File dir, String filename) {
		return filename.startsWith(prefix);
	}

}
