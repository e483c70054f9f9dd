/*
 * Converts XML strings that start with "<?xml version=" by parsing them and passing the document
 * element to a registry that this class itself is. Its single shared instance holds a
 * DBViewToOGLML, and that is the registry searched after parsing.
 */
package com.tallarix.common.graphnav.serializer.dnd;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.util.ParserWithInput;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Registered serializer for Strings starting with "<?xml version="
 * and ConnectionSettings
 */
public class XMLStringElementSerializer extends DropSerializerRegistry implements IDropObjectSerializer {

	/**
	 * Default serializer
	 */
	private static Object sync = new Object();
	/**
	 * The shared instance is created lazily under the lock, together with its DBViewToOGLML
	 * registration.
	 */
	private static XMLStringElementSerializer single = null;
	/**
	 * Get the default serializer
	 * @return default serializer
	 */
	public static XMLStringElementSerializer getDefaultSerializer() {
		synchronized (sync) {
			if (single == null) {
				single = new XMLStringElementSerializer();
				single.registerSerializer(new DBViewToOGLML());
			}
		}
		return single;
	}
	
	@Override
	public Element serializeDroppedObject(IOGLMLEditor editor,
			ISelectionAcceptor target, ISelectionDropEvent event,
			Object droppedObject) {
		// Only Strings are handled, and a target is required. Any other accepted object, such as
		// ConnectionSettings, yields null.
		if (target != null && droppedObject instanceof String) {
			ParserWithInput parser = ParserWithInput.getParserWithInput();
			Document parsed = parser.getParser().parse(parser.createInput((String)droppedObject));
			// Search this object's own registry, not the top-level default registry.
			IDropObjectSerializer obj = getSerializer(parsed.getDocumentElement());
			if (obj != null) {
				return obj.serializeDroppedObject(editor, target, event, parsed.getDocumentElement());
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public Class<?> getTargetClass() {
		// The registry checks this class before canSerialize, so only Strings get through that
		// lookup.
		return String.class;
	}

	@Override
	public boolean canSerialize(Object obj) {
		if (obj instanceof String) {
			return ((String)obj).startsWith("<?xml version=");
		} else if (obj instanceof ConnectionSettings) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This static method hides DropSerializerRegistry.getDefault. Called through this class, it
	 * returns the inner XML registry.
	 */
	public static DropSerializerRegistry getDefault() {
		return getDefaultSerializer();
	}
}
