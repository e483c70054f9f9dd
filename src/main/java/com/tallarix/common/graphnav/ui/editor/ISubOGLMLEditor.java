package com.tallarix.common.graphnav.ui.editor;

import java.awt.Component;

/**
 * <p>An editor displayed within another <code>IOGLMLEditor</code>'s container.</p>
 */
public interface ISubOGLMLEditor extends IReplacementFixer {

    /**
     * @return the {@link Component} of this sub-editor
     */
    public Component getComponent();

    /**
     * @return the name of this sub-editor
     */
    public String getName();

}
