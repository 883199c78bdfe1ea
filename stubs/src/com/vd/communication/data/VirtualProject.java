/*
 * Stand-in for the server's data classes (the maker's communication library, not available here).
 */
package com.vd.communication.data;

/**
 * A virtual project of a generator: a place the generated files go to.
 */
public class VirtualProject {

	private final long id;

	private final String name;

	/**
	 * @param id the server's id
	 * @param name the name
	 */
	public VirtualProject(long id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * @return the server's id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
}
