/*
 * Adds a Drawer Attributes section for the tab fill, tab width and tab height of an existing
 * drawer element. addAttributesToEditor builds one attribute editor per attribute over a shared
 * value map seeded from the element, hooks each to a dirty-state bean, and registers a replacement
 * fixer that writes the map back onto the replacement element. canEdit restricts the provider to
 * editors whose existing element is a drawer tag.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.ExistingElementOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.graphnav.ui.editor.attributes.StandardEditorFactory;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.ListAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

public class DrawerTagEditorProvider implements ITagEditorProvider{

	/**
	 * The class name serves as the fixer ID, so a repeated call on the same editor can be detected
	 * and refused.
	 */
	public static final String FIXER_ID=DrawerTagEditorProvider.class.getName();
	
	@Override
	public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor target, ISelectionDropEvent event) {		
		// Returning false here keeps the rows and the fixer from being added twice to one editor.
		if(editor.isFixerRegistered(FIXER_ID)) return false;

		
		Component editedcomponent=editor.getComponentBeingEdited();		
		// Without a component being edited or a drop event there is nothing to attach the
		// attributes to.
		if(editedcomponent==null && event==null) return false;

		//determine if it has been changed
		final SimpleDirtyStateBean dirtyState  = new SimpleDirtyStateBean();
		// Marks the shared bean dirty on any editor "value" change; the fixer's isDirty reads that
		// bean.
		PropertyChangeListener valueChangeListener=new PropertyChangeListener() {			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				dirtyState.markDirty();
			}
		};
				
		JPanel p=editor.getComponentForCategory("Tag Attributes", "Drawer Attributes");//$NON-NLS-1$
						
		// This map instance is handed to each editor and read by the fixer; attributeNameList
		// holds the three attributes the fixer sets or removes, in that order.
		final Map<String,String> valueMap=new HashMap<String,String>();
		final Collection<String> attributeNameList=new LinkedList<String>();

		IAttributeDescriptor ad;
		IAttributeEditor ae;
		StandardEditorFactory aef=new StandardEditorFactory();
		
		// tabfill is offered as a choice among the four listed options.
		ad=new ListAttributeDescriptor("tabfill", "Tab Fill", null, "com.tallarix.misc.options", //$NON-NLS-1$, //$NON-NLS-2$,  //$NON-NLS-3$
				new String[]{"Both","None","Horizontal","Vertical"}, true, true, null); //$NON-NLS-1$, //$NON-NLS-2$, //$NON-NLS-3$, //$NON-NLS-4$ //$NON-NLS-5$
		attributeNameList.add("tabfill");
		if(editor.getExistingElement()!=null && editor.getExistingElement().hasAttribute("tabfill")) {
			valueMap.put("tabfill", editor.getExistingElement().getAttribute("tabfill"));
		}		
		ae=aef.getEditorFor(p, ad, valueMap, target.getContext());
		ae.addPropertyChangeListener("value", valueChangeListener);
		ExistingElementOGLMLEditor.addParameter(p, ae);

		// The type string joins CLASS_INT, 0 and 100000 with colons; tabheight below is built from
		// the same string.
		ad=new SimpleAttributeDescriptor("tabwidth", "Tab Width", null, //$NON-NLS-1$, //$NON-NLS-2$,  //$NON-NLS-3$
				IAttributeDescriptor.CLASS_INT + ":"+0+":"+100000, null); //$NON-NLS-1$, //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		attributeNameList.add("tabwidth");
		if(editor.getExistingElement()!=null && editor.getExistingElement().hasAttribute("tabwidth")) {
			valueMap.put("tabwidth", editor.getExistingElement().getAttribute("tabwidth"));
		}
		ae=aef.getEditorFor(p, ad, valueMap, target.getContext());
		// With no tabwidth on the element the editor is given 40 and then cleared, both before the
		// listener is attached, so this setup does not mark the state dirty.
		if(!valueMap.containsKey("tabwidth")) {
			ae.setValue(Integer.toString(40));
			ae.clear();
		}
		ae.addPropertyChangeListener("value", valueChangeListener);
		ExistingElementOGLMLEditor.addParameter(p, ae);


		ad=new SimpleAttributeDescriptor("tabheight", "Tab Height", null, //$NON-NLS-1$, //$NON-NLS-2$,  //$NON-NLS-3$
				IAttributeDescriptor.CLASS_INT + ":"+0+":"+100000, null); //$NON-NLS-1$, //$NON-NLS-2$,  //$NON-NLS-3$
		attributeNameList.add("tabheight");
		if(editor.getExistingElement()!=null && editor.getExistingElement().hasAttribute("tabheight")) {
			valueMap.put("tabheight", editor.getExistingElement().getAttribute("tabheight"));
		}
		ae=aef.getEditorFor(p, ad, valueMap, target.getContext());
		// Same setup for tabheight: 40 then clear, before the listener exists.
		if(!valueMap.containsKey("tabheight")) {
			ae.setValue(Integer.toString(40));
			ae.clear();
		}
		ae.addPropertyChangeListener("value", valueChangeListener);
		ExistingElementOGLMLEditor.addParameter(p, ae);

		editor.addReplacementFixer(new IValidatingReplacementFixer(){

			@Override
			public Element fixReplacement(IOGLMLEditor editor,Element replacement) throws OGLMLException {
								
				// Present map values are written and missing ones remove the attribute, so a width
				// absent from the map leaves the replacement without tabwidth.
				for(String s:attributeNameList){
					String val=valueMap.get(s);
					if(val!=null) {
						replacement.setAttribute(s, val);						
					}else{
						replacement.removeAttribute(s);
					}
						
				}
				
				return replacement;
			}

			@Override
			public String getFixerID() {
				return FIXER_ID;
			}

			// Dirty-state calls are delegated to the bean that the value listener marks.
			@Override
			public boolean isDirty() {
				return dirtyState.isDirty();
			}
			
			@Override
			public void markDirty() {
				dirtyState.markDirty();
			}

			@Override
			public void markClean() {
				dirtyState.markClean();
			}

			@Override
			public String getStateMessage() {
				return dirtyState.getStateMessage();
			}
		});

		
		return true;
	}

	@Override
	public boolean canEdit(IOGLMLEditor editor,ISelectionAcceptor target, ISelectionDropEvent event) {
		Element e= editor.getExistingElement();
		// Only an existing element qualifies, so a fresh drop returns false; target and event are
		// not consulted.
		if(e==null) return false;
		return "drawer".equals(e.getTagName()); //$NON-NLS-1$
	}

}
