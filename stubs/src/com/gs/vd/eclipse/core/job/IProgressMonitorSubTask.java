/*
 * Stand-in for the maker's Eclipse core library (not available here): the part of a progress
 * monitor that a node's run sees.
 */
package com.gs.vd.eclipse.core.job;

/**
 * Reports a sub task and tells whether the run was cancelled.
 */
public interface IProgressMonitorSubTask {

	/**
	 * @param task the name of the sub task now running
	 */
	void subTask(String task);

	/**
	 * @return true when the user cancelled the run
	 */
	boolean isCanceled();
}
