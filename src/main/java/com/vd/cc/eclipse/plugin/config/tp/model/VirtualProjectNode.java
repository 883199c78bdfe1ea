package com.vd.cc.eclipse.plugin.config.tp.model;

import com.vd.communication.data.VirtualProject;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.w3c.dom.Element;

/**
 * A virtual project of a generator, mapped to the workspace project that its generated files go
 * to. The mapping is kept in the element, so it survives a restart.
 */
public class VirtualProjectNode extends IdNameNode<GeneratorNode, BaseConfigurationNodeI<?, ?>> {

	private static final String ATTRIBUTE_WORKSPACE_PROJECT = "workspaceproject"; //$NON-NLS-1$

	/** The remote virtual project. */
	private VirtualProject remoteVirtualProject = null;

	/**
	 * Instantiates a new virtual project node in a new element under the parent's.
	 *
	 * @param parent the parent
	 * @param id the id
	 * @param name the name
	 */
	public VirtualProjectNode(final GeneratorNode parent, final Long id, final String name) {
		// The new element is appended under the generator's element before id and name are set.
		// Its tag is this class's simple name, so renaming the class changes the tag that is
		// written.
		this(parent, (Element)parent.getNode().appendChild(parent.getNode().getOwnerDocument().createElement(VirtualProjectNode.class.getSimpleName())));
		setId(id);
		setName(name);
	}

	/**
	 * Instantiates a new virtual project node; it registers itself with its parent.
	 *
	 * @param parent the parent
	 * @param node the node
	 */
	public VirtualProjectNode(final GeneratorNode parent, final Element node) {
		super(parent, node);
		// The node adds itself to its parent here, so a caller that also calls addChild puts it in
		// the list twice.
		parent.addChild(this);
	}

	/**
	 * Valid with its remote virtual project and a mapped workspace project.
	 */
	@Override
	public boolean isValid() {
		// The remote project is held only in memory, so after a restart the node stays invalid
		// until it is set again, even with a stored mapping.
		return remoteVirtualProject != null && getWorkspaceProject() != null;
	}

	/**
	 * Gets the remote virtual project.
	 *
	 * @return the remote virtual project
	 */
	public VirtualProject getRemoteVirtualProject() {
		return remoteVirtualProject;
	}

	/**
	 * Sets the remote virtual project.
	 *
	 * @param remoteVirtualProject the new remote virtual project
	 */
	public void setRemoteVirtualProject(final VirtualProject remoteVirtualProject) {
		this.remoteVirtualProject = remoteVirtualProject;
	}

	/**
	 * Gets the mapped workspace project.
	 *
	 * @return the workspace project, null when none is mapped
	 */
	public IProject getWorkspaceProject() {
		final String name = node.getAttribute(ATTRIBUTE_WORKSPACE_PROJECT);
		// An empty attribute means no mapping. getProject gives a handle even for a project that
		// does not exist, so a non-null result does not prove the project exists.
		return name.isEmpty() ? null : ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/**
	 * Sets the mapped workspace project.
	 *
	 * @param project the workspace project, null removes the mapping
	 */
	public void setWorkspaceProject(final IProject project) {
		if (project == null) {
			node.removeAttribute(ATTRIBUTE_WORKSPACE_PROJECT);
		} else {
			node.setAttribute(ATTRIBUTE_WORKSPACE_PROJECT, project.getName());
		}
	}
}
