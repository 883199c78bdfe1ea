package com.vd.cc.eclipse.plugin.config.tp.model;

import com.vd.cc.eclipse.plugin.Activator;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Element;

/**
 * A node with the server's id and name, kept as attributes of its element.
 *
 * @param <P> the parent's type
 * @param <C> the children's type
 */
public abstract class IdNameNode<P extends BaseConfigurationNodeI<?, ?>, C extends BaseConfigurationNodeI<?, ?>> extends BaseConfigurationNode<P, C> {

	private static final String ATTRIBUTE_ID = "id"; //$NON-NLS-1$

	private static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$

	/**
	 * Instantiates a new node.
	 *
	 * @param parent the parent, null for a root
	 * @param node the element
	 */
	public IdNameNode(P parent, Element node) {
		super(parent, node);
	}

	/**
	 * Gets the id.
	 *
	 * @return the id, null when the attribute is missing or not a number
	 */
	public Long getId() {
		try {
			// A missing attribute reads as an empty string, which Long.valueOf rejects, so a
			// missing id and a non-numeric one both give null. For example, "12" gives 12 and
			// "12a" gives null.
			return Long.valueOf(node.getAttribute(ATTRIBUTE_ID));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Sets the id.
	 *
	 * @param id the id, null removes it
	 */
	public void setId(Long id) {
		if (id == null) {
			node.removeAttribute(ATTRIBUTE_ID);
		} else {
			node.setAttribute(ATTRIBUTE_ID, id.toString());
		}
	}

	/**
	 * Gets the name.
	 *
	 * @return the name, null when the attribute is missing
	 */
	public String getName() {
		// This check is needed because a missing attribute reads as an empty string. Without it, a
		// missing name would not give null, and checkIdAndName would pass.
		return node.hasAttribute(ATTRIBUTE_NAME) ? node.getAttribute(ATTRIBUTE_NAME) : null;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the name, null removes it
	 */
	public void setName(String name) {
		if (name == null) {
			node.removeAttribute(ATTRIBUTE_NAME);
		} else {
			node.setAttribute(ATTRIBUTE_NAME, name);
		}
	}

	/**
	 * Checks that id and name are set.
	 *
	 * @throws CoreException when either is missing
	 */
	public void checkIdAndName() throws CoreException {
		// An id attribute that is not a number counts as missing here, because getId gives null
		// for it.
		if (getId() == null || getName() == null) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Node without id or name: " + node.getNodeName())); //$NON-NLS-1$
		}
	}
}
