package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.util.ObjectChoice;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads script palette templates from XML: {@code <templates>} with one
 * {@code <template name="label">script text</template>} per entry.
 */
public class SimpleTemplateReader {

	private static final Logger log = LoggerFactory.getLogger(SimpleTemplateReader.class);

	/** @return one choice per template (name, script text), or null for a null or unreadable url */
	public ObjectChoice<String>[] readChoices(URL url) {
		if (url == null)
			return null;
		try (InputStream in = url.openStream()) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setXIncludeAware(false);
			NodeList nodes = dbf.newDocumentBuilder().parse(in).getElementsByTagName("template");
			@SuppressWarnings("unchecked")
			ObjectChoice<String>[] choices = new ObjectChoice[nodes.getLength()];
			for (int i = 0; i < choices.length; i++) {
				Element e = (Element) nodes.item(i);
				choices[i] = new ObjectChoice<>(e.getAttribute("name"), e.getTextContent());
			}
			return choices;
		} catch (Exception ex) {
			log.warn("Cannot read script templates from " + url, ex);
			return null;
		}
	}
}
