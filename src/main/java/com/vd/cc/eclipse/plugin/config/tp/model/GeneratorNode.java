package com.vd.cc.eclipse.plugin.config.tp.model;

import com.gs.vd.eclipse.core.dialog.ModelAccessResourceDialog;
import com.gs.vd.eclipse.core.job.IProgressMonitorSubTask;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.cc.eclipse.plugin.job.TargetListWorkerJob;
import com.vd.cc.eclipse.plugin.job.TargetListWorkerJob.SynchronizedTargetResult;
import com.vd.cc.eclipse.plugin.server.ConnectionFactory;
import com.vd.communication.data.Generator;
import com.vd.communication.data.LoadResultList;
import com.vd.communication.data.ResultMessageType;
import com.vd.communication.exception.CloudConnectorException;
import com.vd.communication.exception.DataNotAvailableException;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class GeneratorNode.
 */
public class GeneratorNode extends ServerReferenceNode<ProjectNode, VirtualProjectNode> {

	/** The remote generator. */
	private Generator remoteGenerator = null;

	/** The last results. */
	private final List<SynchronizedTargetResult> lastResults = new ArrayList<>();

	/** The time cpu. */
	private long timeCpu = 0;

	/** The time user. */
	private long timeUser = 0;

	/** The time. */
	private long time = 0;

	/** The memory in. */
	private long memoryIn = 0;

	/** The memory out. */
	private long memoryOut = 0;

	/** The info messages. */
	private int infoMessages = 0;

	/** The warning messages. */
	private int warningMessages = 0;

	/** The error messages. */
	private int errorMessages = 0;

	/** The Constant MESSAGE_ERROR_GONE. */
	public static final String MESSAGE_ERROR_GONE = Messages.GeneratorNode_0;

	/** The Constant MESSAGE_ERROR_SERVER. */
	public static final String MESSAGE_ERROR_SERVER = Messages.GeneratorNode_1;

	/** The model locations. */
	private final Map<IFile, Node> modelLocations = new LinkedHashMap<>();

	/**
	 * Instantiates a new generator node.
	 *
	 * @param parent the parent
	 * @param id the id
	 * @param name the name
	 */
	public GeneratorNode(final ProjectNode parent, final Long id, final String name) {
		// Creates a new element under the parent's DOM node before delegating, so the node is
		// persisted in the parent's document from the start.
		this(parent, (Element)parent.getNode().appendChild(parent.getNode().getOwnerDocument().createElement(GeneratorNode.class.getSimpleName())));
		setId(id);
		setName(name);
	}

	/**
	 * Instantiates a new generator node.
	 *
	 * @param parent the parent
	 * @param node the node
	 */
	public GeneratorNode(final ProjectNode parent, final Element node) {
		super(parent, node);
		// The node registers itself with its parent, so callers must not add it again.
		parent.addChild(this);
		final NodeList childs = node.getChildNodes();
		for (int i=0; i<childs.getLength(); i++) {
			final Node child = childs.item(i);
			if (child.getNodeType()==Node.ELEMENT_NODE) {
				// Only element children named exactly modellocation or VirtualProjectNode are
				// read; text, comments and other elements are ignored.
				if ("modellocation".compareTo(child.getNodeName())==0) {
					try {
						// The stored text is a workspace-relative path such as /proj/models/a.xml,
						// turned into a file URI and then into a workspace file handle.
						final URI uri = new URI("file", null, child.getTextContent(), null);
						final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(URIUtil.toPath(uri));
						modelLocations.put(file, child);
					} catch (Throwable t) {
						// A bad location is logged and skipped so the rest of the node still
						// loads.
						Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while read model locattion '" + child.toString() +"'", t));
					}
				}
				else if (VirtualProjectNode.class.getSimpleName().compareTo(child.getNodeName())==0) {
					final Element e = Element.class.cast(child);
					// The virtual project node attaches itself to this node in its own
					// constructor, so the result is not kept here.
					new VirtualProjectNode(this, e);
				}
			}
		}
	}

	/**
	 * Gets the model locations.
	 *
	 * @return the model locations
	 */
	public Set<IFile> getModelLocations() {
		// Read-only view in insertion order; changes must go through setModelLocations so the DOM
		// stays in step.
		return Collections.unmodifiableSet(modelLocations.keySet());
	}

	/**
	 * Sets the model locations.
	 *
	 * @param modelLocations the new model locations
	 */
	public void setModelLocations(final Set<IFile> modelLocations) {
		// Computes a diff against the current set: a null or empty argument removes every
		// location, and files already present keep their existing elements.
		final Set<IFile> filesToInsert = new LinkedHashSet<>();
		final Set<IFile> filesToRemove = new LinkedHashSet<>(this.modelLocations.keySet());
		if (modelLocations!=null && !modelLocations.isEmpty()) {
			filesToInsert.addAll(modelLocations);
			filesToRemove.removeAll(modelLocations);
		}
		filesToInsert.removeAll(this.modelLocations.keySet());
		for (IFile f : filesToInsert) {
			final Element e = node.getOwnerDocument().createElement("modellocation");
			// The device is dropped and segments are joined with slashes, e.g. project P, file
			// m/a.xml gives /P/m/a.xml, the form the constructor reads back.
			IPath path = f.getFullPath().setDevice(null);
			final StringBuffer sb = new StringBuffer();
			for (String seg : path.segments()) {
				sb.append("/").append(seg);
			}
			e.setTextContent(sb.toString());
			node.appendChild(e);
			this.modelLocations.put(f, e);
		}
		for (IFile f : filesToRemove) {
			final Node n = this.modelLocations.get(f);
			node.removeChild(n);
			this.modelLocations.remove(f);
		}
	}

	/* (non-Javadoc)
	 * @see com.vd.cc.eclipse.plugin.config.tp.model.ServerReferenceNode#runNode(com.gs.vd.eclipse.core.job.IProgressMonitorSubTask)
	 */
	@Override
	public void runNode(final IProgressMonitorSubTask monitor) throws Exception {
		// Preconditions are checked before any counter is reset, so a failed start keeps the
		// previous run's statistics.
		checkIdAndName();

		if (getParent().getRemoteProject()==null) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Start a job with not remote project set")); //$NON-NLS-1$
		}
		if (remoteGenerator==null) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Start a job with not remote generator set")); //$NON-NLS-1$
		}

		// Counters and results are cleared so that totals reflect only this run, since addResult
		// accumulates.
		lastResults.clear();
		timeCpu = 0;
		timeUser = 0;
		time = 0;
		memoryIn = 0;
		memoryOut = 0;
		infoMessages = 0;
		warningMessages = 0;
		errorMessages = 0;
		try {
			final LoadResultList result = ConnectionFactory.getConnector().load(getParent().getRemoteProject().getId(), getRemoteGenerator().getId(), ModelAccessResourceDialog.getModelContent(getModelLocations()));
			if (result!=null) {
				addResult(result);
				// Server-reported errors stop the run before target jobs are scheduled; the counts
				// are already recorded for display.
				if (getErrorMessages()!=0) throw new JenerateITServerWorkspaceJob.StopOnErrorException();
				final TargetListWorkerJob job = new TargetListWorkerJob(result, this);
				job.schedule();
			}
		} catch (JenerateITServerWorkspaceJob.StopOnErrorException e) {
			// Rethrown unchanged so the error state below is not set for an intentional stop.
			throw e;
		} catch (Exception e) {
			if (CloudConnectorException.class.isInstance(e)) {
				final CloudConnectorException cce = CloudConnectorException.class.cast(e);
				// Message counts carried by the connector exception are added so the node shows
				// them even though the load failed.
				addInfoMessages(cce.getInfos());
				addWarningMessages(cce.getWarnings());
				addErrorMessages(cce.getErrors());
			}
			setError(e);
			throw e;
		}
    }

	/**
	 * Adds the result.
	 *
	 * @param result the local result
	 */
	public void addResult(final ResultMessageType result) {
		// Every value is added, never assigned, so several results can be summed into one node.
		addMemoryIn(result.getIn());
		addMemoryOut(result.getOut());
		addTimeCpu(result.getCpu());
		addTime(result.getTime());
		addTimeUser(result.getUser());
		addInfoMessages(result.getInfo());
		addWarningMessages(result.getWarning());
		addErrorMessages(result.getError());
	}

	/**
	 * Gets the virtual project.
	 *
	 * @param targetId the remote virtual project id
	 * @return the virtual project
	 */
	public VirtualProjectNode getVirtualProject(final long targetId) {
		for (VirtualProjectNode vpn : getChildren()) {
			// Invalid children are skipped, which avoids reading a remote virtual project that may
			// not be set.
			if (vpn.isValid()) {
				if (vpn.getRemoteVirtualProject().getId()==targetId) {
					return vpn;
				}
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.vd.cc.eclipse.plugin.config.tp.model.ServerReferenceNode#isValid()
	 */
	@Override
	public boolean isValid() {
		// A generator is runnable only with a remote generator, at least one model location and
		// all children valid.
		if (remoteGenerator==null || modelLocations.isEmpty()) return false;
		for (VirtualProjectNode vp : getChildren()) {
			if (!vp.isValid()) return false;
		}
		return true;
	}

	/**
	 * Gets the remote generator.
	 *
	 * @return the remote generator
	 */
	public Generator getRemoteGenerator() {
		return remoteGenerator;
	}

	/**
	 * Sets the remote generator.
	 *
	 * @param remoteGenerator the new remote generator
	 */
	public void setRemoteGenerator(final Generator remoteGenerator) {
		this.remoteGenerator = remoteGenerator;
	}

	/**
	 * Adds the target.
	 *
	 * @param target the target
	 * @return true, if successful
	 */
	public boolean addTarget(SynchronizedTargetResult target) {
		return lastResults.add(target);
	}

	/**
	 * Gets the target count.
	 *
	 * @return the target count
	 */
	public int getTargetCount() {
		return lastResults.size();
	}

	/**
	 * Gets the time cpu.
	 *
	 * @return the time cpu
	 */
	public long getTimeCpu() {
		return timeCpu;
	}

	/**
	 * Adds the time cpu.
	 *
	 * @param timeCpu the time cpu
	 */
	public void addTimeCpu(long timeCpu) {
		this.timeCpu += timeCpu;
	}


	/**
	 * Gets the time user.
	 *
	 * @return the time user
	 */
	public long getTimeUser() {
		return timeUser;
	}

	/**
	 * Adds the time user.
	 *
	 * @param timeUser the time user
	 */
	public void addTimeUser(long timeUser) {
		this.timeUser += timeUser;
	}

	/**
	 * Gets the time.
	 *
	 * @return the time
	 */
	public long getTime() {
		return this.time;
	}

	/**
	 * Adds the time.
	 *
	 * @param timeSystem the time system
	 */
	public void addTime(long timeSystem) {
		this.time += timeSystem;
	}

	/**
	 * Gets the memory in.
	 *
	 * @return the memory in
	 */
	public long getMemoryIn() {
		return memoryIn;
	}

	/**
	 * Adds the memory in.
	 *
	 * @param memoryIn the memory in
	 */
	public void addMemoryIn(long memoryIn) {
		this.memoryIn += memoryIn;
	}

	/**
	 * Gets the memory out.
	 *
	 * @return the memory out
	 */
	public long getMemoryOut() {
		return memoryOut;
	}

	/**
	 * Adds the memory out.
	 *
	 * @param memoryOut the memory out
	 */
	public void addMemoryOut(long memoryOut) {
		this.memoryOut += memoryOut;
	}

	/**
	 * Gets the info messages.
	 *
	 * @return the info messages
	 */
	public int getInfoMessages() {
		return infoMessages;
	}

	/**
	 * Adds the info messages.
	 *
	 * @param ims the ims
	 */
	public void addInfoMessages(int ims) {
		this.infoMessages += ims;
	}

	/**
	 * Gets the warning messages.
	 *
	 * @return the warning messages
	 */
	public int getWarningMessages() {
		return warningMessages;
	}

	/**
	 * Adds the warning messages.
	 *
	 * @param wms the wms
	 */
	public void addWarningMessages(int wms) {
		this.warningMessages += wms;
	}

	/**
	 * Gets the error messages.
	 *
	 * @return the error messages
	 */
	public int getErrorMessages() {
		return errorMessages;
	}

	/**
	 * Adds the error messages.
	 *
	 * @param ems the ems
	 */
	public void addErrorMessages(int ems) {
		this.errorMessages += ems;
	}

	/* (non-Javadoc)
	 * @see com.vd.cc.eclipse.plugin.config.tp.model.ServerReferenceNode#hasMessages()
	 */
	@Override
	public boolean hasMessages() {
		// Counts on the node itself are checked first; target results are only scanned when all of
		// them are zero, and null counts there are treated as zero.
		if (errorMessages > 0 || warningMessages > 0 || infoMessages > 0) return true;
		else {
			for (SynchronizedTargetResult lastResult : lastResults) {
				if ((lastResult.getError()!=null && lastResult.getError().intValue() > 0) || (lastResult.getWarning()!=null && lastResult.getWarning().intValue() > 0) || (lastResult.getInfo()!=null && lastResult.getInfo().intValue() > 0)) return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.vd.cc.eclipse.plugin.config.tp.model.ServerReferenceNode#getInfos()
	 */
	@Override
	public List<String> getInfos() {
		// Fetched once and cached; a failure caches a single placeholder message, so it is not
		// retried while the field stays set.
		if (infos==null) {
			try {
				// Generator-level messages are fetched first, then those of each target from the
				// last run are appended to the same list.
				infos = ConnectionFactory.getConnector().getInfos(getId()).getMessages();
				for (SynchronizedTargetResult lastResult : lastResults) {
					infos.addAll(ConnectionFactory.getConnector().getInfos(getParent().getId(), getId(), lastResult.getTarget()).getMessages());
				}
			} catch (final DataNotAvailableException e) {
				infos = Arrays.asList(new String[]{MESSAGE_ERROR_GONE});
			} catch (final Exception e) {
				infos = Arrays.asList(new String[]{MESSAGE_ERROR_SERVER});
			}
		}
		return infos;
	}

	/* (non-Javadoc)
	 * @see com.vd.cc.eclipse.plugin.config.tp.model.ServerReferenceNode#getWarnings()
	 */
	@Override
	public List<String> getWarnings() {
		if (warnings==null) {
			try {
				warnings = ConnectionFactory.getConnector().getWarnings(getId()).getMessages();
				for (SynchronizedTargetResult lastResult : this.lastResults) {
					warnings.addAll(ConnectionFactory.getConnector().getWarnings(getParent().getId(), getId(), lastResult.getTarget()).getMessages());
				}
			} catch (final DataNotAvailableException e) {
				warnings = Arrays.asList(new String[]{MESSAGE_ERROR_GONE});
			} catch (final Exception e) {
				warnings = Arrays.asList(new String[]{MESSAGE_ERROR_SERVER});
			}
		}
		return warnings;
	}

	/* (non-Javadoc)
	 * @see com.vd.cc.eclipse.plugin.config.tp.model.ServerReferenceNode#getErrors()
	 */
	@Override
	public List<String> getErrors() {
		if (errors==null) {
			try {
				errors = ConnectionFactory.getConnector().getErrors(getId()).getMessages();
				for (final SynchronizedTargetResult lastResult : lastResults) {
					errors.addAll(ConnectionFactory.getConnector().getErrors(getParent().getId(), getId(), lastResult.getTarget()).getMessages());
				}
			} catch (final DataNotAvailableException e) {
				errors = Arrays.asList(new String[]{MESSAGE_ERROR_GONE});
			} catch (final Exception e) {
				errors = Arrays.asList(new String[]{MESSAGE_ERROR_SERVER});
			}
		}
		return errors;
	}

}
