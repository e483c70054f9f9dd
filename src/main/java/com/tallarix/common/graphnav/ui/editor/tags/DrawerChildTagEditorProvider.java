/*
 * Adds a Drawer Tab Attributes section to an OGLML editor when the element being edited or dropped
 * sits directly under a drawer element. addAttributesToEditor first makes sure the general tag
 * attributes are present and picks a panel category. It then builds three attribute editors over
 * one shared value map and registers a replacement fixer that copies that map onto the replacement
 * element. A property listener on each editor feeds a dirty-state bean that the fixer exposes, so
 * the editor can tell whether anything changed, while canEdit decides whether the provider applies
 * at all.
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
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

public class DrawerChildTagEditorProvider implements ITagEditorProvider{

	/**
	 * The class name serves as the fixer ID, so isFixerRegistered(FIXER_ID) reports whether this
	 * provider has already run on a given editor.
	 */
	public static final String FIXER_ID=DrawerChildTagEditorProvider.class.getName();
	
	@Override
	public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor target, ISelectionDropEvent event) {		
		// A second call on the same editor returns false here, so the attribute rows and the fixer
		// are never added twice.
		if(editor.isFixerRegistered(FIXER_ID)) return false;
		//should call general tag provider
		if(!editor.isFixerRegistered(GeneralTagEditor.FIXER_ID)){
			// Created only when its fixer is not yet registered, so the general attributes appear
			// once even if several providers reach this point.
			GeneralTagEditor general = new GeneralTagEditor();
			general.addAttributesToEditor(editor, target, event);
		}
		
		Component editedcomponent=editor.getComponentBeingEdited();		
		// With neither a component on screen nor a drop event there is nothing to attach these
		// attributes to.
		if(editedcomponent==null && event==null) return false;

		//existing elements, or drops made with shift held, go into the container panel
		boolean addcomponents=(editor.getExistingElement()!=null);
		// For a new drop the decision comes from the value stored under "MouseEvent" in the drop
		// event; masking getModifiersEx with SHIFT_DOWN_MASK gives non-zero only while shift is
		// down, so a plain drop leaves addcomponents false.
		if(!addcomponents && event!=null){
			Object mousevent=event.getEventProp("MouseEvent");//$NON-NLS-1$
			// A missing property, or one that is not a MouseEvent, also leaves addcomponents
			// false.
			if(mousevent instanceof MouseEvent)
				addcomponents=(((MouseEvent) mousevent).getModifiersEx()&MouseEvent.SHIFT_DOWN_MASK)!=0;
		}
		
		//determine if it has been changed
		final SimpleDirtyStateBean dirtyState  = new SimpleDirtyStateBean();
		// Any "value" change from one of the editors below marks the shared bean dirty, and the
		// fixer reports that same bean.
		PropertyChangeListener valueChangeListener=new PropertyChangeListener() {			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				dirtyState.markDirty();
			}
		};
		
		JPanel p;
		// Both branches use the same sub-heading; only the top-level category differs.
		if(addcomponents){
			p=editor.getComponentForCategory("Container Attributes", "Drawer Tab Attributes");//$NON-NLS-1$
		}else{
			p=editor.getComponentForCategory("Tag Attributes", "Drawer Tab Attributes");//$NON-NLS-1$
		}
		
		//tab hidden
		//tab anchor
		//tab style
		
		ExistingElementOGLMLEditor.addText(p, "Drawer Tab Attributes", true);
		
		//now attribute editors so they can fix the editor...
		final Map<String,String> valueMap=new HashMap<String,String>();
		// The same map instance is passed to every editor and read again by the fixer;
		// attributeNameList fixes which attributes the fixer touches and in what order.
		final Collection<String> attributeNameList=new LinkedList<String>();

		IAttributeDescriptor ad;
		IAttributeEditor ae;
		StandardEditorFactory aef=new StandardEditorFactory();
		
		ad=new SimpleAttributeDescriptor("tabhidden", "Tab Hidden", null, IAttributeDescriptor.CLASS_BOOLEAN, null);//$NON-NLS-1$,  //$NON-NLS-2$
		attributeNameList.add("tabhidden");
		// Only attributes actually present on the existing element are seeded, so for a new drop
		// the map starts empty.
		if(editor.getExistingElement()!=null && editor.getExistingElement().hasAttribute("tabhidden")) {
			valueMap.put("tabhidden", editor.getExistingElement().getAttribute("tabhidden"));
		}
		ae=aef.getEditorFor(p, ad, valueMap, target.getContext());
		// The listener is attached after the editor is built, so building it with the seeded value
		// does not by itself mark the state dirty.
		ae.addPropertyChangeListener("value", valueChangeListener);
		ExistingElementOGLMLEditor.addParameter(p, ae);

		ad=new SimpleAttributeDescriptor("anchor", "Anchor", null, "com.tallarix.misc.direction:nesw", null);//$NON-NLS-1$,  //$NON-NLS-2$,  //$NON-NLS-3$
		attributeNameList.add("anchor");
		if(editor.getExistingElement()!=null && editor.getExistingElement().hasAttribute("anchor")) {
			valueMap.put("anchor", editor.getExistingElement().getAttribute("anchor"));
		}
		ae=aef.getEditorFor(p, ad, valueMap, target.getContext());
		ae.addPropertyChangeListener("value", valueChangeListener);
		ExistingElementOGLMLEditor.addParameter(p, ae);
		
		ad=new SimpleAttributeDescriptor("tabstyle", "Tab Style", null, "style", null);//$NON-NLS-1$, //$NON-NLS-2$,  //$NON-NLS-3$
		attributeNameList.add("tabstyle");
		if(editor.getExistingElement()!=null && editor.getExistingElement().hasAttribute("tabstyle")) {
			valueMap.put("tabstyle", editor.getExistingElement().getAttribute("tabstyle"));
		}
		ae=aef.getEditorFor(p, ad, valueMap, target.getContext());
		ae.addPropertyChangeListener("value", valueChangeListener);
		ExistingElementOGLMLEditor.addParameter(p, ae);
		
		editor.addReplacementFixer(new IValidatingReplacementFixer(){

			@Override
			public Element fixReplacement(IOGLMLEditor editor,Element replacement) throws OGLMLException {
								
				// Each listed attribute is written when the map holds a value and removed when it
				// holds none, e.g. an element that had anchor but whose map has no anchor entry
				// loses the attribute.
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

			// All dirty-state calls go to the bean shared with the value listener.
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
		Element e=editor.getExistingElement();
		// An existing element must be a direct child of the target element; when there is no
		// existing element this check is skipped.
		if(e!=null && e.getParentNode()!=target.getElement()) return false;
		e=target.getElement();
		// Applies only when the target is a drawer tag; a null target element gives false.
		if(e!=null) return "drawer".equals(e.getTagName());
		return false;
	}

}
