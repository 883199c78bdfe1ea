/*
 * Stand-in for the server's data classes (the maker's communication library, not available here).
 */
package com.vd.communication.data;

import java.util.List;

/**
 * Message texts the server recorded.
 */
public class MessageList {

	private final List<String> messages;

	/**
	 * @param messages the texts
	 */
	public MessageList(List<String> messages) {
		this.messages = messages;
	}

	/**
	 * @return the texts
	 */
	public List<String> getMessages() {
		return messages;
	}
}
