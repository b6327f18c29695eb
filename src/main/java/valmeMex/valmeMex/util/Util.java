/*
 * Static string, path and array helpers that keep no state.
 */
package valmeMex.valmeMex.util;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public class Util {

	// joins two path parts with exactly one '/' between them
	public static String combinePaths(String first, String second) {
		// Strips every trailing slash from first and every leading slash from second, so "a//" and
		// "/b" give "a/b"; an empty first gives "/b".
		while(first.endsWith("/"))
			first = first.substring(0, first.length() - 1);
		while(second.startsWith("/"))
			second = second.substring(1);

		return first + "/" + second;
	}

	public static boolean isAbsolutePath(String path) {
		return new File(path).isAbsolute();
	}

	// removes repeated values, keeping the order in which they are first seen
	public static String[] unique(String[] values) {
		// A LinkedHashSet drops later duplicates but keeps insertion order, so {"b","a","b"} gives
		// {"b","a"}.
		Set<String> uniqueValues = new LinkedHashSet<String>();
		for(String value : values) {
			uniqueValues.add(value);
		}

		return uniqueValues.toArray(new String[uniqueValues.size()]);
	}

	public static boolean isNullOrEmpty(String value) {
		// A string made only of spaces counts as not empty.
		return value == null || value.length() == 0;
	}
}
