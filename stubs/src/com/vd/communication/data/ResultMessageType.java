/*
 * Stand-in for the server's data classes (the maker's communication library, not available here).
 */
package com.vd.communication.data;

/**
 * What a piece of work cost on the server and how many messages it gave.
 */
public class ResultMessageType {

	private final long in;

	private final long out;

	private final long time;

	private final long cpu;

	private final long user;

	private final int[] counts;

	/**
	 * @param in bytes received
	 * @param out bytes produced
	 * @param time elapsed nanoseconds
	 * @param cpu cpu nanoseconds
	 * @param user user nanoseconds
	 * @param counts the info, warning and error counts
	 */
	public ResultMessageType(long in, long out, long time, long cpu, long user, int... counts) {
		this.in = in;
		this.out = out;
		this.time = time;
		this.cpu = cpu;
		this.user = user;
		this.counts = counts;
	}

	/**
	 * @return bytes received
	 */
	public long getIn() {
		return in;
	}

	/**
	 * @return bytes produced
	 */
	public long getOut() {
		return out;
	}

	/**
	 * @return elapsed nanoseconds
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @return cpu nanoseconds
	 */
	public long getCpu() {
		return cpu;
	}

	/**
	 * @return user nanoseconds
	 */
	public long getUser() {
		return user;
	}

	/**
	 * @return the info count
	 */
	public int getInfo() {
		return counts[0];
	}

	/**
	 * @return the warning count
	 */
	public int getWarning() {
		return counts[1];
	}

	/**
	 * @return the error count
	 */
	public int getError() {
		return counts[2];
	}
}
