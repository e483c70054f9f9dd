package com.tallarix.common.oglml.widgets;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * A combo whose drop-down is a given tree; the combo shows the selected node as the tree renders
 * it, and nothing without a selection.
 */
public class ComboTree extends ComboBalloonTipControl {
	private final JTree tree;
	private final JScrollPane scroll;

	public ComboTree(JTree tree) {
		this(tree, new JLabel(" "));
	}

	private ComboTree(JTree tree, JLabel label) {
		super(label);
		this.tree = tree;
		this.scroll = new JScrollPane(tree);
		tree.addTreeSelectionListener(e -> {
			TreePath path = tree.getSelectionPath();
			String text = " ";
			if (path != null) {
				Object v = path.getLastPathComponent();
				Component r = tree.getCellRenderer().getTreeCellRendererComponent(tree, v, false, false,
					tree.getModel().isLeaf(v), tree.getRowForPath(path), false);
				text = r instanceof JLabel ? ((JLabel) r).getText() : String.valueOf(v);
			}
			label.setText(text);
			hide();
		});
	}

	public JTree getTree() {
		return tree;
	}

	/** false stops the drop-down from opening. */
	public void setEditable(boolean editable) {
		getComboControl().setEnabled(editable);
	}

	@Override
	protected Component createBalloonContents() {
		Dimension d = tree.getPreferredSize();
		scroll.setPreferredSize(new Dimension(Math.max(getComboControl().getWidth(), d.width + 20), Math.min(d.height + 4, 300)));
		return scroll;
	}
}
