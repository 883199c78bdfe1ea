/*
 * Stand-in for the server's data classes (the maker's communication library, not available here).
 */
package com.vd.communication.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The projects the server offers.
 */
public class ProjectList {

	private final List<Project> projects = new ArrayList<>();

	/**
	 * @return the live list of projects
	 */
	public List<Project> getProjects() {
		return projects;
	}
}
