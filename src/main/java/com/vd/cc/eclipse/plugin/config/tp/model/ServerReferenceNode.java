/*
 * Base for tree nodes that run as server jobs: it holds the last error and the cached info,
 * warning and error lists, which subclasses fill lazily. schedule() wraps the node in a workspace
 * job, and clear() resets all of this state so the lists are rebuilt next time.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import java.util.List;

import org.w3c.dom.Element;

public abstract class ServerReferenceNode<P extends IdNameNode<?, ?>, C extends IdNameNode<?, ?>> extends IdNameNode<P, C> implements JenerateITServerJobI<P, C> {
	private Throwable error = null;
	
	protected List<String> infos = null;
	protected List<String> warnings = null;
	protected List<String> errors = null;
	
	public ServerReferenceNode(P parent, Element node) {
		super(parent, node);
	}

	@Override
	public final void schedule() {
		JenerateITServerWorkspaceJob job = new JenerateITServerWorkspaceJob(this);
		job.schedule();
	}

	@Override
	public final void reset() {
		clear();
	}

	@Override
	public final void clear() {
		error = null;
		infos = null;
		warnings = null;
		errors = null;
	}

	@Override
	public final Throwable getError() {
		return error;
	}

	public final void setError(Throwable error) {
		this.error = error;
	}

}
