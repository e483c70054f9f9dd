/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.tallarix.common.graphnav.ui.editor;

public class OGLMLEditorContext {

}
