/*
 * Stand-in for the server's data classes (the maker's communication library, not available here).
 */
package com.vd.communication.data;

import java.util.List;

/**
 * The result of a generator's load: its totals and its targets.
 */
public class LoadResultList extends ResultMessageType {

	private final List<LoadResult> targets;

	/**
	 * @param targets the targets
	 * @param in bytes received
	 * @param out bytes produced
	 * @param time elapsed nanoseconds
	 * @param cpu cpu nanoseconds
	 * @param user user nanoseconds
	 * @param counts the info, warning and error counts
	 */
	public LoadResultList(List<LoadResult> targets, long in, long out, long time, long cpu, long user, int... counts) {
		super(in, out, time, cpu, user, counts);
		this.targets = targets;
	}

	/**
	 * @return the targets
	 */
	public List<LoadResult> getTargets() {
		return targets;
	}
}
