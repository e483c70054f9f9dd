package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.swingbean.dialog.IStateValidator;

/**
 * <p>An {@link IReplacementFixer} that also validates its state.</p>
 */
public interface IValidatingReplacementFixer extends IStateValidator, IReplacementFixer {
}
