package com.tallarix.common.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSParser;
import org.w3c.dom.ls.LSSerializer;

/**
 * The shared DOM Load and Save helper: hands out a new parser or serializer on each call, as
 * these are not thread-safe.
 */
public class ParserWithInput {
	private static final ParserWithInput SHARED = new ParserWithInput();
	private final DOMImplementationLS impl;

	private ParserWithInput() {
		try {
			impl = (DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static ParserWithInput getParserWithInput() {
		return SHARED;
	}

	/** @return a new parser; malformed input raises LSException and CDATA sections are kept */
	public LSParser getParser() {
		LSParser parser = impl.createLSParser(DOMImplementationLS.MODE_SYNCHRONOUS, null);
		// the JDK parser turns CDATA into text by default
		parser.getDomConfig().setParameter("cdata-sections", true);
		// external entities and DTDs are not fetched
		parser.getDomConfig().setParameter("http://xml.org/sax/features/external-general-entities", false);
		parser.getDomConfig().setParameter("http://xml.org/sax/features/external-parameter-entities", false);
		parser.getDomConfig().setParameter("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return parser;
	}

	public LSInput createInput(String xml) {
		LSInput in = impl.createLSInput();
		in.setStringData(xml);
		return in;
	}

	public LSInput createInput(InputStream stream) {
		LSInput in = impl.createLSInput();
		in.setByteStream(stream);
		return in;
	}

	/** @param xmlDeclaration whether the output starts with an xml declaration */
	public LSSerializer createSerializer(boolean xmlDeclaration) {
		LSSerializer ser = impl.createLSSerializer();
		ser.getDomConfig().setParameter("xml-declaration", xmlDeclaration);
		return ser;
	}

	/** @return an output that encodes as UTF-8 */
	public LSOutput createOutput() {
		LSOutput out = impl.createLSOutput();
		out.setEncoding("UTF-8");
		return out;
	}
}
