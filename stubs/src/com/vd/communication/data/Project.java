/*
 * Stand-in for the server's data classes (the maker's communication library, not available here).
 */
package com.vd.communication.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A project on the server, with its generators.
 */
public class Project extends VirtualProject {

	private final List<Generator> generators = new ArrayList<>();

	/**
	 * @param id the server's id
	 * @param name the name
	 */
	public Project(long id, String name) {
		super(id, name);
	}

	/**
	 * @return the live list of generators
	 */
	public List<Generator> getGenerators() {
		return generators;
	}
}
