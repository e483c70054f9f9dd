/*
 * Delegates drag-and-drop serialization of a Swing component to whatever serializer is registered
 * for it. The component's context comes from its client property "populatedContext", falling back
 * to "ViewContext", and the context attribute "SerializationHelper" may hold a registry of its
 * own. The component is looked up in that registry first; failing that, its "XMLElement" client
 * property is looked up in the context registry and then in the default registry. canSerialize and
 * serializeDroppedObject repeat this same search, so changes to one must be mirrored in the other.
 */
package com.tallarix.common.graphnav.serializer.dnd;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IEditorExtender;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.ApplyContextToContainerEditor;
import com.tallarix.common.oglml.utils.IEditableStateProvider;
import com.tallarix.common.util.ISimpleContext;

import java.awt.Component;
import java.net.URL;

import javax.swing.JComponent;

import org.w3c.dom.Element;

/**
 * Calls the last registered serializer for an object
 */
public class ComponentOGLMLSerializer implements IDropObjectSerializer, IEditorExtender {
	
	/**
	 * DropSerializerRegistry.getSerializer checks this class before calling canSerialize, so only
	 * JComponents ever reach canSerialize through a registry.
	 */
	@Override
	public Class<?> getTargetClass() {
		return JComponent.class;
	}
	
	/**
	 * Walks up the parent chain to the nearest IEditableStateProvider and reports its lock state
	 * only if that provider is embedded.
	 */
	public boolean isEditLocked(Component c) {
		final Component originalC = c;
		while (c != null && !(c instanceof IEditableStateProvider)) {
			c = c.getParent();
		}
		if (c instanceof IEditableStateProvider) {
			IEditableStateProvider esp = (IEditableStateProvider)c;
			// A component that is itself the provider is never locked here. Only an embedded
			// ancestor's lock counts.
			if (esp.isEmbedded() && c != originalC) {
				return esp.isEditLocked();
			} else {
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean canSerialize(Object obj) {
		if (obj instanceof JComponent && !isEditLocked((JComponent)obj)) {
			JComponent comp = (JComponent)obj;
			Object ctx = comp.getClientProperty("populatedContext");
			if (ctx == null) {
				ctx = comp.getClientProperty("ViewContext");
			}
			if (ctx == null) {
				return false;
			}
			DropSerializerRegistry contextRegistry = null;
			Object serializerObj =
				((ISimpleContext)ctx).getAttribute("SerializationHelper");
			if (serializerObj instanceof DropSerializerRegistry) {
				contextRegistry = (DropSerializerRegistry)serializerObj;
			}
			IDropObjectSerializer realSerializer = null;
			if (contextRegistry != null) {
				realSerializer = contextRegistry.getSerializer(comp);
			}
			if (realSerializer == null) {
				// Fallback: serialize the component's XML element instead. The context registry is
				// searched first, then the default registry.
				Object elementObj = comp.getClientProperty("XMLElement");
				if (elementObj instanceof Element) {
					realSerializer = contextRegistry != null ? contextRegistry.getSerializer(elementObj) : null;
					if (realSerializer == null) {
						realSerializer = DropSerializerRegistry.getDefault().getSerializer(elementObj);
					}
				}
			}
			if (realSerializer != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public Element serializeDroppedObject(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event,
			Object droppedObject) {
		// The cast assumes canSerialize already accepted this object as a JComponent.
		JComponent comp = (JComponent)droppedObject;
		Object ctx = comp.getClientProperty("populatedContext");
		if (ctx == null) {
			ctx = comp.getClientProperty("ViewContext");
		}
		if (ctx == null) {
			return null;
		}

		IDropObjectSerializer realSerializer = null;
		DropSerializerRegistry contextRegistry = null;
		Object serializerObj =
			((ISimpleContext)ctx).getAttribute("SerializationHelper");
		if (serializerObj instanceof DropSerializerRegistry) {
			contextRegistry = (DropSerializerRegistry)serializerObj;
		}
		if (contextRegistry != null) {
			realSerializer = contextRegistry.getSerializer(comp);
		}
		if (realSerializer == null) {
			Object elementObj = comp.getClientProperty("XMLElement");
			if (elementObj instanceof Element) {
				realSerializer = contextRegistry != null ? contextRegistry.getSerializer(elementObj) : null;
				if (realSerializer == null) {
					realSerializer = DropSerializerRegistry.getDefault().getSerializer(elementObj);
				}
				if (realSerializer != null) {
					// The element replaces the component as the object handed on. The context is
					// stored on the event because a detached element cannot supply it itself, and
					// GenericOGLMLElementSerializer reads "populatedContext" from the event as its
					// fallback.
					droppedObject = elementObj;
					event.putEventProp("populatedContext", ctx);
				}
			}
		}
		if (realSerializer != null) {
			Element returned = realSerializer.serializeDroppedObject(editor, target, event, droppedObject);
			// The context's "srcurl" becomes "baseurl" only when the delegate did not set one and
			// the value really is a URL.
			if (returned != null && !returned.hasAttribute("baseurl")) {
				Object baseURL = ((ISimpleContext)ctx).getAttribute("srcurl");
				if (baseURL instanceof URL) {
					returned.setAttribute("baseurl", baseURL.toString());
				}
			}
			return returned;
		} else {
			return null;
		}
	}
	

	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event) {
		if (!(event.getComponent() instanceof JComponent)) {
			return false;
		}
		JComponent comp = (JComponent)event.getComponent();
		Object ctx = comp.getClientProperty("populatedContext");
		if (ctx == null) {
			ctx = comp.getClientProperty("ViewContext");
		}
		if (ctx == null) {
			return false;
		}
		DropSerializerRegistry contextRegistry = null;
		Object serializerObj =
			((ISimpleContext)ctx).getAttribute("SerializationHelper");
		if (serializerObj instanceof DropSerializerRegistry) {
			contextRegistry = (DropSerializerRegistry)serializerObj;
		}
		IDropObjectSerializer realSerializer = null;
		if (contextRegistry != null) {
			realSerializer = contextRegistry.getSerializer(comp);
		}
		boolean result = false;
		// The container-context extender always runs, even when no context serializer is found.
		ApplyContextToContainerEditor applyCtx = new ApplyContextToContainerEditor();
		result = applyCtx.addAttributesToEditor(editor, target, event);
		if (realSerializer instanceof IEditorExtender) {
			// The call is made before the OR, so both extenders run. The result is true if either
			// added anything.
			boolean ecorResult = ((IEditorExtender)realSerializer).addAttributesToEditor(editor, target, event);
			result = ecorResult || result;
		}
		return result;
	}
}
