package com.tallarix.common.oglml.utils;

import com.tallarix.swingbean.tree.SimpleTreeNode;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Drags the payload text of the selected {@link SimpleTreeNode} of a JTree (copy only).
 */
public class SimpleTreeNodeTransfer extends ListObjectTransferHandler {

	private static final long serialVersionUID = 1L;

	@Override
	protected Object[] getSelection(JComponent c) {
		TreePath path = ((JTree) c).getSelectionPath();
		return path == null ? new Object[0] : new Object[] { path.getLastPathComponent() };
	}
}
