/*
 * Adds a Flow Container Layout section covering horizontal alignment and three fill flags of an
 * existing flow element. addAttributesToEditor seeds a map either from the element's attributes,
 * passed through the string fixer registry, or, when there is no element, with both fill flags set
 * to "true". It then builds an editor per attribute over that map and registers a replacement
 * fixer that writes the map back onto the replacement element. Each editor's value changes mark a
 * shared dirty-state bean that the fixer exposes, and canEdit admits only editors whose existing
 * element has the flow tag.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.attributes.AttributeEditorFactory;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.SimpleAttributeDescriptor;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JPanel;

import org.w3c.dom.Element;

public class FlowContainerEditor implements ITagEditorProvider{

	/**
	 * The class name serves as the fixer ID, letting isFixerRegistered detect that this provider
	 * already ran on the editor.
	 */
	public static final String FIXER_ID=FlowContainerEditor.class.getName();
	
	@Override
	public boolean addAttributesToEditor(final IOGLMLEditor editor, final ISelectionAcceptor target, ISelectionDropEvent event) {		
		// A null editor is tolerated and yields false; the later checks refuse a call with nothing
		// to edit and a repeat call on an editor that already has this fixer.
		if(editor==null) return false;
		if(editor.getComponentBeingEdited()==null && event==null) return false;
		if(editor.isFixerRegistered(FIXER_ID)) return false;
		
		//determine if it has been changed
		final SimpleDirtyStateBean dirtyState  = new SimpleDirtyStateBean();
		// Marks the shared bean dirty whenever an attribute editor reports a new "value".
		PropertyChangeListener valueChangeListener=new PropertyChangeListener() {			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				dirtyState.markDirty();
			}
		};
		
		final Map<String,String> currentTableAttribs=new HashMap<String,String>();
		// For a new element the map starts with both fill flags "true" and no align or linefill,
		// so if nothing changes it the fixer writes both fills as "true" and removes align and
		// linefill.
		if(editor.getExistingElement()==null){
			currentTableAttribs.put("horizontalfill","true");
			currentTableAttribs.put("verticalfill","true");
		}else{
			// Each present attribute is stored after StringFixerRegistry's fixID with the target's
			// context rather than as raw text; absent attributes get no key and are later removed
			// by the fixer.
			if(editor.getExistingElement().hasAttribute("align")) currentTableAttribs.put("align", StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute("align"), target.getContext()));
			if(editor.getExistingElement().hasAttribute("horizontalfill")) currentTableAttribs.put("horizontalfill", StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute("horizontalfill"), target.getContext()));			
			if(editor.getExistingElement().hasAttribute("verticalfill")) currentTableAttribs.put("verticalfill", StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute("verticalfill"), target.getContext()));
			if(editor.getExistingElement().hasAttribute("linefill")) currentTableAttribs.put("linefill", StringFixerRegistry.getSingleton().fixID(editor.getExistingElement().getAttribute("linefill"), target.getContext()));
		}
		
		JPanel p=editor.getComponentForCategory("Tag Attributes", "Flow Container Attributes");//$NON-NLS-1$
		AbstractOGLMLEditor.addText(p, "Flow Container Layout", true);

		IAttributeDescriptor rowDesc=new SimpleAttributeDescriptor("align", "Horizontal Alignment", null, "com.tallarix.misc.direction:ew", null); //$NON-NLS-1$, //$NON-NLS-2$, //$NON-NLS-3$, //$NON-NLS-4$, //$NON-NLS-5$
		IAttributeDescriptor colDesc=new SimpleAttributeDescriptor("horizontalfill", "Keep all widths the same", null, IAttributeDescriptor.CLASS_BOOLEAN, null); //$NON-NLS-1$, //$NON-NLS-2$, //$NON-NLS-3$, //$NON-NLS-4$
		IAttributeDescriptor vertDesc=new SimpleAttributeDescriptor("verticalfill", "Keep all heights the same", null, IAttributeDescriptor.CLASS_BOOLEAN, null); //$NON-NLS-1$, //$NON-NLS-2$, //$NON-NLS-3$, //$NON-NLS-4$
		IAttributeDescriptor lineDesc=new SimpleAttributeDescriptor("linefill", "Fill single line if possible", null, IAttributeDescriptor.CLASS_BOOLEAN, null); //$NON-NLS-1$, //$NON-NLS-2$, //$NON-NLS-3$, //$NON-NLS-4$
		
		// The factory may return null; that attribute then gets no row and no listener, but the
		// fixer still handles its key in the map.
		IAttributeEditor mprEditor = AttributeEditorFactory.getDefault().getEditorFor(p, rowDesc, currentTableAttribs, target.getContext());		
		if(mprEditor!=null){			
			AbstractOGLMLEditor.addParameter(p, mprEditor);
			// The listener is added after the editor is built and placed, so its initial value
			// does not mark the state dirty.
			mprEditor.addPropertyChangeListener("value", valueChangeListener);
		}
		
		mprEditor = AttributeEditorFactory.getDefault().getEditorFor(p, colDesc, currentTableAttribs, target.getContext());		
		if(mprEditor!=null){			
			AbstractOGLMLEditor.addParameter(p, mprEditor);
			mprEditor.addPropertyChangeListener("value", valueChangeListener);
		}
		
		mprEditor = AttributeEditorFactory.getDefault().getEditorFor(p, vertDesc, currentTableAttribs, target.getContext());		
		if(mprEditor!=null){			
			AbstractOGLMLEditor.addParameter(p, mprEditor);
			mprEditor.addPropertyChangeListener("value", valueChangeListener);
		}
		
		mprEditor = AttributeEditorFactory.getDefault().getEditorFor(p, lineDesc, currentTableAttribs, target.getContext());		
		if(mprEditor!=null){			
			AbstractOGLMLEditor.addParameter(p, mprEditor);
			mprEditor.addPropertyChangeListener("value", valueChangeListener);
		}
		
		editor.addReplacementFixer(new IValidatingReplacementFixer(){

			@Override
			public Element fixReplacement(IOGLMLEditor editor,Element replacement) throws OGLMLException {
								
				// A null replacement passes through unchanged as null.
				if(replacement==null) return null;
				
				// Each attribute has three outcomes: a key with a non-null value sets it, a key
				// mapped to null leaves the replacement's attribute untouched, and no key removes
				// it.
				if(currentTableAttribs.containsKey("align")){
					String rowsStr=currentTableAttribs.get("align");
					if(rowsStr!=null) {
						replacement.setAttribute("align", rowsStr);						
					}
				}else{
					replacement.removeAttribute("align");
				}
								
				// Same three outcomes for horizontalfill, e.g. the new-element default "true" is
				// written as horizontalfill="true".
				if(currentTableAttribs.containsKey("horizontalfill")){
					String colsStr=currentTableAttribs.get("horizontalfill");
					if(colsStr!=null) {
						replacement.setAttribute("horizontalfill", colsStr);
					}
				}else{
					replacement.removeAttribute("horizontalfill");
				}
				
				if(currentTableAttribs.containsKey("verticalfill")){
					String colsStr=currentTableAttribs.get("verticalfill");
					if(colsStr!=null) {
						replacement.setAttribute("verticalfill", colsStr);
					}
				}else{
					replacement.removeAttribute("verticalfill");
				}
				
				if(currentTableAttribs.containsKey("linefill")){
					String colsStr=currentTableAttribs.get("linefill");
					if(colsStr!=null) {
						replacement.setAttribute("linefill", colsStr);
					}
				}else{
					replacement.removeAttribute("linefill");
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
		// Only an existing flow element qualifies; a null editor or no existing element gives
		// false, and target and event are not used.
		if(editor!=null && editor.getExistingElement()!=null){
			if("flow".equals(editor.getExistingElement().getTagName())) return true;
		}
		return false;
	}

}
