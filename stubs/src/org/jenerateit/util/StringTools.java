/*
 * Stand-in for the maker's utility library (not available here): string helpers.
 */
package org.jenerateit.util;

/**
 * String helpers.
 */
public final class StringTools {

	/** The line separator. */
	public static final String NEWLINE = System.lineSeparator();

	private StringTools() {
	}

	/**
	 * @param text a text, may be null
	 * @return its lines without line ends, or null for null
	 */
	public static String[] getLines(String text) {
		return text == null ? null : text.split("\r\n|\r|\n"); //$NON-NLS-1$
	}
}
