package com.vd.cc.eclipse.plugin.config.tp.model;

import java.util.List;

import org.w3c.dom.Element;

/**
 * A node of the configuration tree, kept in an element of the configuration file.
 *
 * @param <P> the parent's type
 * @param <C> the children's type
 */
public interface BaseConfigurationNodeI<P extends BaseConfigurationNodeI<?, ?>, C extends BaseConfigurationNodeI<?, ?>> {

	/**
	 * Gets the parent.
	 *
	 * @return the parent, null for a root
	 */
	public P getParent();

	/**
	 * Gets the children.
	 *
	 * @return the live list of children
	 */
	public List<C> getChildren();

	/**
	 * Adds a child.
	 *
	 * @param child the child
	 */
	public void addChild(C child);

	/**
	 * Removes a child, and its element from this node's element.
	 *
	 * @param child the child
	 */
	public void removeChild(C child);

	/**
	 * Checks whether the node is ready to run.
	 *
	 * @return true, if valid
	 */
	public boolean isValid();

	/**
	 * Gets the element the node is kept in.
	 *
	 * @return the element
	 */
	public Element getNode();
}
