/*
 * Stand-in for the server's failures (the maker's communication library, not available here).
 */
package com.vd.communication.exception;

/**
 * The server refused a request; carries its error id and the message counts.
 */
public class CloudConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorId;

	private final int[] counts;

	/**
	 * @param message the reason
	 * @param errorId the server's error id
	 * @param counts the info, warning and error counts
	 */
	public CloudConnectorException(String message, String errorId, int... counts) {
		super(message);
		this.errorId = errorId;
		this.counts = counts;
	}

	/**
	 * @return the server's error id
	 */
	public String getErrorId() {
		return errorId;
	}

	/**
	 * @return the info count
	 */
	public int getInfos() {
		return counts[0];
	}

	/**
	 * @return the warning count
	 */
	public int getWarnings() {
		return counts[1];
	}

	/**
	 * @return the error count
	 */
	public int getErrors() {
		return counts[2];
	}
}
