package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;

/**
 * A global OGScript object (a value of the context's "ogscriptGlobals" map) that offers script
 * palette templates.
 */
public interface IOGScriptObjectFactory {

	/**
	 * @return palette templates for the global named globalName (ObjectChoice[], SimpleTreeNode,
	 *         JComponent or an Object[] of these), or null for none
	 */
	Object getGlobalScriptTemplates(String globalName, IStyledElementContext context);
}
