/*
 * Saves the selected tab of a component tree into a SimpleSelectionInfo and restores it onto a
 * freshly built tree of the same shape. tree builds a root panel holding a label and a Closable
 * panel that holds a tabbed pane with the given number of tabs.
 */
package com.tallarix.common.oglml.swing.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.util.IMustBeClosed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.Test;

class SelectionInfoFactoryTest {

	/**
	 * Its close does nothing; it gives the persist walk an IMustBeClosed to collect.
	 */
	static class Closable extends JPanel implements IMustBeClosed {
		@Override
		public void close() {
		}
	}

	/** A panel holding a label and, inside a closable panel, a tabbed pane with the given tab count. */
	private static JPanel tree(int tabCount) {
		JTabbedPane tabs = new JTabbedPane();
		for (int i = 0; i < tabCount; i++) {
			tabs.addTab("t" + i, new JLabel());
		}
		JPanel inner = new Closable();
		inner.add(tabs);
		JPanel root = new JPanel();
		root.add(new JLabel());
		root.add(inner);
		return root;
	}

	@Test
	void tabSelectionSurvivesRebuild() {
		SelectionInfoFactory f = SelectionInfoFactory.getDefault();
		JPanel old = tree(3);
		((JTabbedPane) ((JPanel) old.getComponent(1)).getComponent(0)).setSelectedIndex(2);
		SimpleSelectionInfo info = new SimpleSelectionInfo();
		List<IMustBeClosed> toClose = new ArrayList<>();
		// The walk records the tab selection and collects the Closable panel, the only closable in
		// the tree, into toClose.
		f.persistChildInfos(old.getComponents(), info, toClose);
		assertEquals(List.of(old.getComponent(1)), toClose);

		JPanel rebuilt = tree(3);
		// A tree with the same shape takes back tab 2; with only two tabs the stored selection
		// does not fit and restore reports false.
		assertTrue(f.restoreSelectionInfo(rebuilt, info));
		assertEquals(2, ((JTabbedPane) ((JPanel) rebuilt.getComponent(1)).getComponent(0)).getSelectedIndex());
		assertFalse(f.restoreSelectionInfo(tree(2), info));
	}
}
