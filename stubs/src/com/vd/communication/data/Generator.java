/*
 * Stand-in for the server's data classes (the maker's communication library, not available here).
 */
package com.vd.communication.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A generator of a project, with its virtual projects.
 */
public class Generator extends VirtualProject {

	private final List<VirtualProject> virtualprojects = new ArrayList<>();

	/**
	 * @param id the server's id
	 * @param name the name
	 */
	public Generator(long id, String name) {
		super(id, name);
	}

	/**
	 * @return the live list of virtual projects
	 */
	public List<VirtualProject> getVirtualprojects() {
		return virtualprojects;
	}
}
