package com.tallarix.common.oglml.swing.selection;

import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;
import java.awt.Container;
import java.util.Collection;

import javax.swing.JTabbedPane;

/**
 * Captures and restores the UI state of a component tree (selected tabs, and the state of
 * {@link ISelectionPersists} children), keyed by each component's child-index path.
 */
public class SelectionInfoFactory {

	private static final String PREFIX = "sel:";
	private static final SelectionInfoFactory DEFAULT = new SelectionInfoFactory();

	public static SelectionInfoFactory getDefault() {
		return DEFAULT;
	}

	/** Records the state of the children and adds every IMustBeClosed component met to collectionToClose. */
	public void persistChildInfos(Component[] children, ISelectionInfo info, Collection<IMustBeClosed> collectionToClose) {
		walk(children, PREFIX, info, collectionToClose);
	}

	/** Applies a state recorded by persistChildInfos; entries that do not fit are skipped. */
	public boolean restoreChildInfos(Component[] children, ISelectionInfo info) {
		return walk(children, PREFIX, info, null);
	}

	public boolean restoreSelectionInfo(Component comp, ISelectionInfo info) {
		if (comp instanceof ISelectionPersists) {
			return ((ISelectionPersists) comp).restoreSelectionInfo(info);
		}
		return comp instanceof Container && restoreChildInfos(((Container) comp).getComponents(), info);
	}

	/** Persists when toClose is given, otherwise restores; one walk keeps both sides in step. */
	private boolean walk(Component[] children, String path, ISelectionInfo info, Collection<IMustBeClosed> toClose) {
		boolean applied = false;
		for (int i = 0; i < children.length; i++) {
			Component c = children[i];
			String key = path + i;
			Object value = toClose == null ? info.getValue(key) : null;
			if (toClose != null && c instanceof IMustBeClosed) {
				toClose.add((IMustBeClosed) c);
			}
			if (c instanceof ISelectionPersists) {
				if (toClose != null) {
					info.putValue(key, ((ISelectionPersists) c).persistSelectionInfo(toClose));
				} else if (value instanceof ISelectionInfo) {
					applied |= ((ISelectionPersists) c).restoreSelectionInfo((ISelectionInfo) value);
				}
				continue;
			}
			if (c instanceof JTabbedPane) {
				JTabbedPane tabs = (JTabbedPane) c;
				if (toClose != null) {
					info.putValue(key, tabs.getSelectedIndex());
				} else if (value instanceof Integer && (Integer) value >= 0 && (Integer) value < tabs.getTabCount()) {
					tabs.setSelectedIndex((Integer) value);
					applied = true;
				}
			}
			if (c instanceof Container) {
				applied |= walk(((Container) c).getComponents(), key + "/", info, toClose);
			}
		}
		return applied;
	}
}
