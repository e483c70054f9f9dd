package com.tallarix.common.oglml.selection;

import com.tallarix.common.util.IMustBeClosed;

import java.util.Collection;

/**
 * Something that can capture its UI state and apply a captured state again.
 */
public interface ISelectionPersists {

	/**
	 * @param collectionToClose receives the objects to close once the owner has been closed
	 */
	ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose);

	boolean restoreSelectionInfo(ISelectionInfo info);
}
