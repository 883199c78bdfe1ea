/*
 * Stand-in for the server's failures (the maker's communication library, not available here).
 */
package com.vd.communication.exception;

/**
 * The asked data is not (or no longer) on the server.
 */
public class DataNotAvailableException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message what is missing
	 */
	public DataNotAvailableException(String message) {
		super(message);
	}
}
