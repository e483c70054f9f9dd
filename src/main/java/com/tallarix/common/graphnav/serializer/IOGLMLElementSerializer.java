package com.tallarix.common.graphnav.serializer;

import com.tallarix.common.util.ISimpleContext;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Save an OGLML Element to XML, possibly converting from other XML formats
 */
public interface IOGLMLElementSerializer {
	/**
	 * Serialize a context into XML
	 * @param document document to use for creating XML nodes
	 * @param paramsToAdd parameters to save with this element
	 * @param ctx context to use for serializing object
	 * @param serializeMe object to serialize
	 * @return element representing serialized form of this object
	 */
	public Element serializeToOGLML(Document document,
			Map<String, String> paramsToAdd, ISimpleContext ctx, Element serializeMe);
}
