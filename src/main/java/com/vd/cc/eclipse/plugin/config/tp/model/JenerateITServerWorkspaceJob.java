/*
 * Runs a tree of configuration nodes against the server as one Eclipse workspace job. It opens a
 * server transaction for the tree's root project, then walks the tree depth first, running each
 * ServerReferenceNode and reporting progress in units counted beforehand by getWorkUnits.
 * Cancellation ends the job with CANCEL status. Any other failure opens an error dialog for the
 * job node, either at once when the job runs in a progress dialog, or later from an action kept in
 * the progress view.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import com.gs.vd.eclipse.core.job.IProgressMonitorSubTask;
import com.gs.vd.eclipse.core.job.JenerateITWorkspaceJob;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.dialog.CloudConnectorErrorDialog;
import com.vd.cc.eclipse.plugin.server.ConnectionFactory;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.progress.IProgressConstants2;

/**
 * The Class JenerateITServerWorkspaceJob.
 */
public class JenerateITServerWorkspaceJob extends JenerateITWorkspaceJob {

	/** The job node. */
	private final JenerateITServerJobI<?,?> jobNode;

	/**
	 * Instantiates a new jenerate itserver workspace job.
	 *
	 * @param jobNode the job node
	 */
	public JenerateITServerWorkspaceJob(final JenerateITServerJobI<?,?> jobNode) {
		super(Messages.JenerateITServerWorkspaceJob_0);
		this.jobNode = jobNode;
		// Taking the workspace root as scheduling rule keeps any other job holding a workspace
		// rule from running at the same time as this one.
		setRule(ResourcesPlugin.getWorkspace().getRoot());
	}

	/** (non-Javadoc)
	 * @see com.gs.vd.eclipse.core.job.JenerateITWorkspaceJob#runInWorkspace(org.eclipse.core.runtime.IProgressMonitor)
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// Clears the kept entry and error action from an earlier failed run, so a stale error is
		// not offered after this run.
		setProperty(IProgressConstants2.KEEP_PROPERTY, Boolean.FALSE);
		setProperty(IProgressConstants2.ACTION_PROPERTY, null);
		// Example: a job node with two childless job children counts 1 for itself, 1 for having
		// children and 1 for each child, giving 4.
		final int workUnits = getWorkUnits(jobNode);
		monitor.beginTask(getName(), workUnits);
		try {
			monitor.subTask(Messages.JenerateITServerWorkspaceJob_1);
			final ProjectNode pn = ProjectNode.getRootNode(jobNode);
			try {
				// A failure here is recorded on the root project node before it is rethrown to the
				// generic handler below.
				ConnectionFactory.getConnector().startTransaction(pn.getRemoteProject().getId());
			} catch (Throwable t) {
				pn.setError(t);
				throw t;
			}
			monitor.subTask(Messages.JenerateITServerWorkspaceJob_3);
			workNode(monitor, jobNode);
			monitor.done();
			return Status.OK_STATUS;
		} catch (StopOnErrorException e) {
			if (isModal()) {
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						CloudConnectorErrorDialog.openErrorDialog(Display.getDefault().getActiveShell(), ServerReferenceNode.class.cast(jobNode));
					}
				});
			} else {
				// Keeping the finished job in the progress view lets the user open the error
				// dialog later through this action.
				setProperty(IProgressConstants2.KEEP_PROPERTY, Boolean.TRUE);
				setProperty(IProgressConstants2.ACTION_PROPERTY, new Action(getName()) {

					@Override
					public void run() {
						CloudConnectorErrorDialog.openErrorDialog(Display.getDefault().getActiveShell(), ServerReferenceNode.class.cast(jobNode));
					}
				});
			}
		} catch (Throwable t) {
			// Cancellation thrown by workNode returns CANCEL with no dialog and no log entry.
			if (CoreException.class.isInstance(t) && CoreException.class.cast(t).getStatus().getSeverity()==IStatus.CANCEL) return Status.CANCEL_STATUS;
			if (isModal()) {
				Display.getDefault().syncExec(new Runnable() {

					@Override
					public void run() {
						CloudConnectorErrorDialog.openErrorDialog(Display.getDefault().getActiveShell(), ServerReferenceNode.class.cast(jobNode));
					}
				});
			} else {
				setProperty(IProgressConstants2.KEEP_PROPERTY, Boolean.TRUE);
				setProperty(IProgressConstants2.ACTION_PROPERTY, new Action(getName()) {

					@Override
					public void run() {
						CloudConnectorErrorDialog.openErrorDialog(Display.getDefault().getActiveShell(), ServerReferenceNode.class.cast(jobNode));
					}
				});
			}
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while run cloud connector job", t));
		}
		// Failures are already reported through the dialog or the kept action, so the job still
		// ends with OK.
		return Status.OK_STATUS;
	}

	/**
	 * Checks if is modal.
	 *
	 * @return true, if is modal
	 */
	private boolean isModal() {
		// The property is unset unless the job runs in a progress dialog, and null counts as not
		// modal.
		final Boolean b = Boolean.class.cast(getProperty(IProgressConstants2.PROPERTY_IN_DIALOG));
		return b!=null ? b.booleanValue() : false;
	}

	/**
	 * Gets the work units.
	 *
	 * @param node the node
	 * @return the work units
	 */
	@SuppressWarnings("rawtypes")
	private int getWorkUnits(final BaseConfigurationNodeI<?,?> node) {
		int workUnits = 0;
		if (JenerateITServerJobI.class.isInstance(node)) {
			workUnits++;
		}
		// Each node with children adds one more unit, matched by the worked(1) after its children
		// in workNode.
		if (!node.getChildren().isEmpty()) {
			workUnits++;
			for (final Object o : node.getChildren()) {
				if (BaseConfigurationNodeI.class.isInstance(o)) {
					workUnits += getWorkUnits(BaseConfigurationNodeI.class.cast(o));
				}
			}
		}
		return workUnits;
	}

	/**
	 * Work node.
	 *
	 * @param monitor the monitor
	 * @param node the node
	 * @throws Exception the exception
	 */
	@SuppressWarnings("rawtypes")
	private void workNode(final IProgressMonitor monitor, final BaseConfigurationNodeI<?,?> node) throws Exception {
		if (ServerReferenceNode.class.isInstance(node)) {
			final ServerReferenceNode<?, ?> serverJob = ServerReferenceNode.class.cast(node);
			final IProgressMonitorSubTask pmst = new IProgressMonitorSubTask() {
				public void subTask(String task) { monitor.subTask(task); }
				public boolean isCanceled() { return monitor.isCanceled(); }
			};
			// Clears the node's earlier state before it is run again.
			if (JenerateITServerJobI.class.isInstance(node)) {
				JenerateITServerJobI.class.cast(node).clear();
			}
			// Cancellation is checked before and after each node runs, so a cancel stops the walk
			// between nodes and not in the middle of one.
			if (monitor.isCanceled()) throw new CoreException(Status.CANCEL_STATUS);
			serverJob.runNode(pmst);
			monitor.worked(1);
			if (monitor.isCanceled()) throw new CoreException(Status.CANCEL_STATUS);
		}
		if (!node.getChildren().isEmpty()) {
			for (Object o : node.getChildren()) {
				if (BaseConfigurationNodeI.class.isInstance(o)) {
					workNode(monitor, BaseConfigurationNodeI.class.cast(o));
				}
			}
			monitor.worked(1);
		}
	}

	/**
	 * The Class StopOnErrorException.
	 */
	public static class StopOnErrorException extends Exception {

		/** The Constant serialVersionUID. */
		private static final long serialVersionUID = 3416493138347768270L;
	}

}
