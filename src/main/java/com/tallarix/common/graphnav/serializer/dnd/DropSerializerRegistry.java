package com.tallarix.common.graphnav.serializer.dnd;

import com.tallarix.common.graphnav.serializer.GenericOGLMLElementSerializer;

import java.util.LinkedList;

/**
 * Call when an object is dropped on a tree and it converts that dropped object into an OGLML
 * object (or another OGLML/XML object, which then will turn into an OGLML object)
 */
public class DropSerializerRegistry {
	
	/**
	 * Default registry
	 */
	private static Object sync = new Object();
	private static DropSerializerRegistry single = null;
	/**
	 * Get the default Registry
	 * @return default registry
	 */
	public static DropSerializerRegistry getDefault() {
		synchronized (sync) {
			if (single == null) {
				single = new DropSerializerRegistry();
				// Order matters. GenericOGLMLElementSerializer, registered last, is asked first
				// and takes any Element. ComponentOGLMLSerializer handles JComponents, and Strings
				// reach XMLStringElementSerializer.
				single.registerSerializer(XMLStringElementSerializer.getDefaultSerializer());
				single.registerSerializer(new ComponentOGLMLSerializer());
				single.registerSerializer(new GenericOGLMLElementSerializer());
			}
		}
		return single;
	}

	/**
	 * Stack of drop handlers
	 */
	private LinkedList<IDropObjectSerializer> registryMap = new LinkedList<IDropObjectSerializer>();
	
	/**
	 * Add a handler for an object being dropped and serialized
	 * @param serializer handler
	 */
	public void registerSerializer(IDropObjectSerializer serializer) {
		// Newest first: getSerializer walks the list from the front, so the last registered
		// serializer that matches wins.
		registryMap.addFirst(serializer);
	}
	
	/**
	 * Remove the handler for a dropped object
     * @param serializer desired serializer to remove.
	 */
	public void unregisterSerializer(IDropObjectSerializer serializer) {
		// Removes the first equal entry only.
		registryMap.remove(serializer);
	}
	
	/**
	 * Get a serializer, if appropriate
	 * @param obj Object to serialize
	 * @return the serializer for this object or null if we couldn't find a serializer 
	 */
	public IDropObjectSerializer getSerializer(Object obj) {
		if (obj == null) {
			return null;
		}
		for (IDropObjectSerializer match : registryMap) {
			// getTargetClass filters before canSerialize is called, so canSerialize only sees
			// instances of the target class.
			if (match.getTargetClass().isInstance(obj)) {
				if (match.canSerialize(obj)) {
					return match;
				}
			}
		}
		return null;
	}
}
