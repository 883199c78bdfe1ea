/*
 * Models one configured project as the root of a node tree whose children are GeneratorNode
 * entries read from the project's XML element. It adds a remote Project reference that has to be
 * set before the node counts as valid or can run. Validity and the message queries are aggregated
 * from the children. The info, warning and error lists are built once and cached in the inherited
 * fields until clear() resets them.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import com.gs.vd.eclipse.core.job.IProgressMonitorSubTask;
import com.vd.cc.eclipse.plugin.Activator;
import com.vd.communication.data.Project;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectNode extends ServerReferenceNode<IdNameNode<?, ?>, GeneratorNode> {

	private Project remoteProject = null;
	

	/**
	 * Passes a null parent because a project is always a tree root, then scans only the direct
	 * child elements named GeneratorNode.
	 */
	public ProjectNode(Element node) throws IllegalArgumentException {
		super(null, node);
		
		NodeList childs = node.getChildNodes();
		for (int i=0;i<childs.getLength();i++) {

			Node n = childs.item(i);

			if ((n.getNodeType() == Node.ELEMENT_NODE)
					&& (GeneratorNode.class.getSimpleName().compareTo(n.getNodeName()) == 0)) {

				Element e = Element.class.cast(n);
				// calling the constructor registers the new node in the super class
				new GeneratorNode(this, e);
			}
		}		
	}

	@Override
	public boolean isValid() {
		boolean valid = true;
		
		// we already have some successful data, so we have a baseline
		if (remoteProject != null) {
			for (GeneratorNode m : getChildren()) {
				if (!m.isValid()) {
					valid = false;
					break;
				}
			}
		} else {
			valid = false;
		}
		
		return valid;
	}
	

	/**
	 * Climbs parents recursively until a ProjectNode is met. It returns null if the chain ends
	 * without one; for example, generator → project returns that project.
	 */
	public static final ProjectNode getRootNode(BaseConfigurationNodeI<?,?> node) {
		ProjectNode rootNode = null;
		
		if (ProjectNode.class.isInstance(node)) {
			rootNode = ProjectNode.class.cast(node);
		} else if (node.getParent() != null) {
			rootNode = getRootNode(node.getParent());
		}
		
		return rootNode;
	}

	@Override
	public void runNode(IProgressMonitorSubTask monitor) throws Exception {
		if (remoteProject == null) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Start a job with not remote project set")); //$NON-NLS-1$
		}
	}


	public Project getRemoteProject() {
		return remoteProject;
	}


	public void setRemoteProject(Project remoteProject) {
		this.remoteProject = remoteProject;
	}


	@Override
	public boolean hasMessages() {
		boolean hasMsg = false;
		
		for (GeneratorNode gn : getChildren()) {
			if (gn.hasMessages()) {
				hasMsg = true;
				break;
			}
		}
		
		return hasMsg;
	}


	@Override
	public List<String> getInfos() {
		if (infos == null) {
			infos = new ArrayList<String>();
			for (GeneratorNode node : getChildren()) {
				infos.addAll(node.getInfos());
			}
		}
		return infos;
	}


	@Override
	public List<String> getWarnings() {
		if (warnings == null) {
			warnings = new ArrayList<String>();
			for (GeneratorNode node : getChildren()) {
				warnings.addAll(node.getWarnings());
			}
		}
		return warnings;
	}


	@Override
	public List<String> getErrors() {
		if (errors == null) {
			errors = new ArrayList<String>();
			for (GeneratorNode node : getChildren()) {
				errors.addAll(node.getErrors());
			}
		}
		return errors;
	}


}
