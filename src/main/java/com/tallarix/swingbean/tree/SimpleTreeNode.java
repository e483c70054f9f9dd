package com.tallarix.swingbean.tree;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node with a display label and a payload object (kept as the user object).
 */
public class SimpleTreeNode extends DefaultMutableTreeNode {

	private final String label;

	public SimpleTreeNode(String label, Object object) {
		super(object);
		this.label = label;
	}

	public Object getObject() {
		return getUserObject();
	}

	@Override
	public String toString() {
		return label;
	}
}
