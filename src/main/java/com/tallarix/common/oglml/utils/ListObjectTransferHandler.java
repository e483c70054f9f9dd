/*
 * Builds a copy-only drag payload from a component's selection. createTransferable asks
 * getSelection for the items, takes the object held by each one, and joins those objects with
 * newlines into a StringSelection. Subclasses replace only getSelection.
 */
package com.tallarix.common.oglml.utils;

import com.tallarix.common.util.ObjectChoice;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.TransferHandler;

/**
 * Drags the payload text of the selected {@link ObjectChoice} items of a JList (copy only).
 */
public class ListObjectTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 1L;

	@Override
	public int getSourceActions(JComponent c) {
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		StringBuilder sb = new StringBuilder();
		for (Object item : getSelection(c)) {
			// Items of other types, and items holding null, add nothing.
			Object payload = item instanceof ObjectChoice ? ((ObjectChoice<?>) item).getObject()
					: item instanceof SimpleTreeNode ? ((SimpleTreeNode) item).getObject() : null;
			if (payload != null) {
				// The separator goes only between payloads, so the payloads a and b give a, a
				// newline, then b.
				sb.append(sb.length() > 0 ? "\n" : "").append(payload);
			}
		}
		// A null result means no drag starts when nothing was collected.
		return sb.length() == 0 ? null : new StringSelection(sb.toString());
	}

	/** @return the selected items of the component */
	protected Object[] getSelection(JComponent c) {
		// The cast means any component other than a JList needs an overriding subclass.
		return ((JList<?>) c).getSelectedValuesList().toArray();
	}
}
