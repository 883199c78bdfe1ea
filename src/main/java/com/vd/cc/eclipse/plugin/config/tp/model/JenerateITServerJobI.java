package com.vd.cc.eclipse.plugin.config.tp.model;

import com.gs.vd.eclipse.core.job.IProgressMonitorSubTask;

import org.jenerateit.util.MessageProviderI;

/**
 * The Interface JenerateITServerJobI.
 *
 * @param <P> the generic type
 * @param <C> the generic type
 */
public interface JenerateITServerJobI<P extends BaseConfigurationNodeI<?, ?>, C extends BaseConfigurationNodeI<?,?>> extends BaseConfigurationNodeI<P,C>, MessageProviderI {

	/**
	 * Gets the error.
	 * 
	 * @return the error
	 */
	public Throwable getError();

	/**
	 * Schedule.
	 */
	public void schedule();

	/**
	 * Reset.
	 */
	public void reset();

	/**
	 * Clear.
	 */
	public void clear();

	/**
	 * Run node.
	 * 
	 * @param monitor the monitor
	 * @throws Exception the exception
	 */
	public void runNode(IProgressMonitorSubTask monitor) throws Exception;

	/**
	 * Checks for messages.
	 * 
	 * @return true, if successful
	 */
	public boolean hasMessages();
}
