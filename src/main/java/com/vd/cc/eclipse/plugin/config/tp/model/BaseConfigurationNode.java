package com.vd.cc.eclipse.plugin.config.tp.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Keeps a node's element, its parent and its children.
 *
 * @param <P> the parent's type
 * @param <C> the children's type
 */
public abstract class BaseConfigurationNode<P extends BaseConfigurationNodeI<?, ?>, C extends BaseConfigurationNodeI<?, ?>> implements BaseConfigurationNodeI<P, C> {

	/** The element the node is kept in. */
	protected final Element node;

	private final P parent;

	/**
	 * This list is handed out live by getChildren, so changes made there show here; addChild does
	 * not reject duplicates.
	 */
	private final List<C> children = new ArrayList<C>();

	/**
	 * Instantiates a new node.
	 *
	 * @param parent the parent, null for a root
	 * @param node the element
	 */
	public BaseConfigurationNode(P parent, Element node) {
		this.parent = parent;
		this.node = node;
	}

	@Override
	public P getParent() {
		return parent;
	}

	@Override
	public List<C> getChildren() {
		return children;
	}

	@Override
	public void addChild(C child) {
		children.add(child);
	}

	/**
	 * The child's element goes too, so the configuration file is saved without it.
	 */
	@Override
	public void removeChild(C child) {
		// The element is detached only when the child was in the list and its element still sits
		// directly under this node's element; otherwise the DOM removeChild would throw a
		// DOMException.
		if (children.remove(child) && child.getNode().getParentNode() == node) {
			node.removeChild(child.getNode());
		}
	}

	@Override
	public Element getNode() {
		return node;
	}
}
