package com.vd.cc.eclipse.plugin.job;

import com.gs.vd.eclipse.core.job.JenerateITWorkspaceJob;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.config.tp.model.GeneratorNode;
import com.vd.cc.eclipse.plugin.config.tp.model.VirtualProjectNode;
import com.vd.cc.eclipse.plugin.server.ConnectionFactory;
import com.vd.communication.data.LoadResult;
import com.vd.communication.data.LoadResultList;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes the targets of a generator's load into the workspace projects their virtual projects are
 * mapped to, and records each one at the generator.
 */
public class TargetListWorkerJob extends JenerateITWorkspaceJob {

	/** The load's result. */
	private final LoadResultList result;

	/** The generator that was loaded. */
	private final GeneratorNode generator;

	/**
	 * Instantiates a new target list worker job.
	 *
	 * @param result the load's result
	 * @param generator the generator that was loaded
	 */
	public TargetListWorkerJob(final LoadResultList result, final GeneratorNode generator) {
		super(Messages.TargetListWorkerJob_0);
		this.result = result;
		this.generator = generator;
		// The rule is the whole workspace root, because folders and files may be created in any
		// mapped project.
		setRule(ResourcesPlugin.getWorkspace().getRoot());
	}

	/**
	 * A failure is set as the generator's error and logged; the targets before it stay written.
	 */
	@Override
	public IStatus runInWorkspace(final IProgressMonitor monitor) throws CoreException {
		// There is one unit per target; each target written adds one unit.
		monitor.beginTask(getName(), result.getTargets().size());
		try {
			for (final LoadResult target : result.getTargets()) {
				monitor.subTask(target.getTarget());
				final VirtualProjectNode vpn = generator.getVirtualProject(target.getVirtualProjectId());
				// A target whose virtual project is not under the generator stops the loop, and
				// the later targets are not written.
				if (vpn == null) {
					throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "No mapped virtual project " + target.getVirtualProjectId() + " for " + target.getTarget())); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// The content is fetched by the project id and the generator id, so the connector
				// must still hold this load's records.
				final byte[] content = ConnectionFactory.getConnector().getContent(generator.getParent().getId(), generator.getId(), target.getTarget());
				// getWorkspaceProject gives null when no project is mapped. That throws here and
				// is caught below like any other failure.
				final IFile file = vpn.getWorkspaceProject().getFile(target.getTarget());
				// Parent folders are created first, because creating a file fails when its folder
				// does not exist.
				create(file.getParent());
				if (file.exists()) {
					file.setContents(new ByteArrayInputStream(content), true, true, monitor);
				} else {
					file.create(new ByteArrayInputStream(content), true, monitor);
				}
				// A target is recorded only after its file was written, so a failed target is not
				// listed.
				generator.addTarget(new SynchronizedTargetResult(target.getTarget(), target.getInfo(), target.getWarning(), target.getError()));
				monitor.worked(1);
			}
		} catch (final Exception e) {
			generator.setError(e);
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while write generated files", e)); //$NON-NLS-1$
		}
		monitor.done();
		// The job returns OK even after a failure, so the failure shows only as the generator's
		// error and in the log.
		return Status.OK_STATUS;
	}

	/**
	 * Creates a folder and the folders above it.
	 *
	 * @param container the container
	 * @throws CoreException when a folder cannot be created
	 */
	private void create(final IContainer container) throws CoreException {
		// Recursion stops at a project, the root or the first folder that exists, so the topmost
		// missing folder is created first. For a/b/x.txt with a missing, a is created, then a/b.
		if (IFolder.class.isInstance(container) && !container.exists()) {
			create(container.getParent());
			IFolder.class.cast(container).create(true, true, null);
		}
	}

	/**
	 * A target written into the workspace, with the server's message counts for it.
	 */
	public static class SynchronizedTargetResult {

		private final String target;

		private final Integer info;

		private final Integer warning;

		private final Integer error;

		/**
		 * Instantiates a new synchronized target result.
		 *
		 * @param target the target's path
		 * @param info the info count
		 * @param warning the warning count
		 * @param error the error count
		 */
		public SynchronizedTargetResult(final String target, final Integer info, final Integer warning, final Integer error) {
			this.target = target;
			this.info = info;
			this.warning = warning;
			this.error = error;
		}

		/**
		 * @return the target's path
		 */
		public String getTarget() {
			return target;
		}

		/**
		 * @return the info count
		 */
		public Integer getInfo() {
			return info;
		}

		/**
		 * @return the warning count
		 */
		public Integer getWarning() {
			return warning;
		}

		/**
		 * @return the error count
		 */
		public Integer getError() {
			return error;
		}
	}
}
