/*
 * Reads a template palette shipped as a classpath resource into labelled choices whose object is
 * script text, and checks that a null URL yields null.
 */
package com.tallarix.common.oglml.ogscript;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.util.ObjectChoice;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SimpleTemplateReaderTest {

	@Test
	void readsShippedPalette() {
		ObjectChoice<String>[] choices = new SimpleTemplateReader()
				.readChoices(getClass().getResource("/com/tallarix/common/graphnav/ui/templates/SimpleJavaCommands.xml"));
		assertTrue(Arrays.stream(choices).anyMatch(c -> "Debug Message".equals(c.toString()) && c.getObject().startsWith("ogscript.debug(")));
		assertNull(new SimpleTemplateReader().readChoices(null));
	}
}
