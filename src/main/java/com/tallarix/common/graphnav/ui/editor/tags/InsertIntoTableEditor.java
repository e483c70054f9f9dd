/*
 * Adds an "Insert Position" anchor widget when a new element is dropped into a table, and keeps
 * the drop event's "InsertPosition" property in step with the widget. canEdit admits only new
 * elements whose target is a table element, and addAttributesToEditor also needs a drop event. No
 * fixer is registered, so the chosen position travels only through the event property.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.swingbean.ui.AnchorWidget;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

public class InsertIntoTableEditor implements ITagEditorProvider {

	public static final String FIXER_ID_TAG = InsertIntoTableEditor.class.getName()+".tag";
	/**
	 * @see com.tallarix.common.graphnav.ui.editor.IEditorExtender#addAttributesToEditor(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
	 */
	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor,
			ISelectionAcceptor target, final ISelectionDropEvent event) {
		// Both a new element and an event are needed, because the position is stored on the event;
		// otherwise nothing is added and false is returned.
		if (editor.getExistingElement() == null && event != null) {
			JPanel panel = editor.getComponentForCategory("Tag Attributes", "Alignment Attributes");
			final AnchorWidget anchor = new AnchorWidget(1);
			// The widget starts at 3, the same value seeded into the event below.
			anchor.setValue(3);
			anchor.addPropertyChangeListener("value", new PropertyChangeListener() {
				
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					event.putEventProp("InsertPosition", anchor.getValue());
				}
			});
			// Seeds the property directly, because the listener reacts only to later value
			// changes; the event holds a position even if the widget is never touched.
			event.putEventProp("InsertPosition", 3);
			
			AbstractOGLMLEditor.addParameter(panel, "Insert Position", anchor, false, false);
			
			return true;
		}
		return false;
	}

	/**
	 * @see com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider#canEdit(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
	 */
	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {
		//Only applies to new elements inserted into a table
		if (editor != null && editor.getExistingElement() == null && "table".equals(target.getElement().getTagName())) {
			return true;
		}
		
		return false;
	}

}
