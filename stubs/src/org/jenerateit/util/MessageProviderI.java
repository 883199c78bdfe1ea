/*
 * Stand-in for the maker's utility library (not available here): a source of messages.
 */
package org.jenerateit.util;

import java.util.List;

/**
 * Provides info, warning and error messages.
 */
public interface MessageProviderI {

	/**
	 * @return the info messages
	 */
	List<String> getInfos();

	/**
	 * @return the warning messages
	 */
	List<String> getWarnings();

	/**
	 * @return the error messages
	 */
	List<String> getErrors();
}
