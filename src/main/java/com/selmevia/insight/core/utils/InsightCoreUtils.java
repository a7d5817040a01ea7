/*
 * Extracts the numeric media id from a '~'-joined id.
 */
package com.selmevia.insight.core.utils;

public class InsightCoreUtils {

	/**
	 * A media id made of parts joined by "~", such as "12~345", ends in the numeric media id.
	 *
	 * @return the last part, 345 in the example
	 */
	public static long getMediaIdFromLunaMediaId(String lunaMediaId) {
		// Without a '~', lastIndexOf gives -1 and the whole string is parsed; a tail that is not a
		// whole number throws NumberFormatException, and a null id throws NullPointerException.
		return Long.parseLong(lunaMediaId.substring(lunaMediaId.lastIndexOf('~') + 1));
	}
}
