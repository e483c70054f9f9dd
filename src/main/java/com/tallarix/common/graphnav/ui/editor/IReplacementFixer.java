package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.oglml.OGLMLException;

import org.w3c.dom.Element;

/**
 * <p>Alters the replacement element of an editor before it is passed
 * to {@link com.tallarix.common.graphnav.ui.ISelectionAcceptor#replaceXML(Element, Element)}.</p>
 */
public interface IReplacementFixer {

    /**
     * @return A string identifying this fixer.
     */
    public String getFixerID();

    /**
     * <p>Fix up the replacement element.</p>
     *
     * @param editor   editor performing the commit
     * @param incoming the replacement {@link Element}
     * @return the resulting {@link Element}
     * @throws OGLMLException if there are any problems applying fixes
     */
    public Element fixReplacement(IOGLMLEditor editor, Element incoming) throws OGLMLException;
}
