/*
 * Stand-in for the maker's Eclipse core library (not available here): the base of the plug-in's
 * workspace jobs, all of one job family.
 */
package com.gs.vd.eclipse.core.job;

import org.eclipse.core.resources.WorkspaceJob;

/**
 * A workspace job of the JenerateIT job family.
 */
public abstract class JenerateITWorkspaceJob extends WorkspaceJob {

	/** The family every such job belongs to. */
	public static final String JOB_FAMILY = JenerateITWorkspaceJob.class.getName();

	/**
	 * @param name the job's name
	 */
	public JenerateITWorkspaceJob(String name) {
		super(name);
	}

	@Override
	public boolean belongsTo(Object family) {
		return JOB_FAMILY.equals(family);
	}
}
