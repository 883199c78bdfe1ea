/*
 * Stand-in for the server's data classes (the maker's communication library, not available here).
 */
package com.vd.communication.data;

/**
 * One target of a load: a generated file in a virtual project.
 */
public class LoadResult extends ResultMessageType {

	private final long virtualProjectId;

	private final String target;

	/**
	 * @param virtualProjectId the virtual project the file belongs to
	 * @param target the file's path in the virtual project
	 * @param out the file's size
	 * @param counts the info, warning and error counts
	 */
	public LoadResult(long virtualProjectId, String target, long out, int... counts) {
		super(0, out, 0, 0, 0, counts);
		this.virtualProjectId = virtualProjectId;
		this.target = target;
	}

	/**
	 * @return the virtual project's id
	 */
	public long getVirtualProjectId() {
		return virtualProjectId;
	}

	/**
	 * @return the file's path in the virtual project
	 */
	public String getTarget() {
		return target;
	}
}
