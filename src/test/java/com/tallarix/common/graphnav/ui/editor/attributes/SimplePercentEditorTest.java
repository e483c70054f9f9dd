/*
 * Checks that SimplePercentEditor keeps the decimal form of an opacity value, both in the map it
 * is given and in the old and new values of its value change events.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SimplePercentEditorTest {
	/** A stored decimal reads back unchanged, and listeners see decimals on both sides of a change. */
	@Test
	void storedDecimalReadsBackAndChangesAreDecimals() {
		Map<String, String> values = new HashMap<>(Map.of("opacity", "0.29"));
		SimplePercentEditor ed = new SimplePercentEditor("opacity", "Opacity", null, false, values);
		assertEquals("0.29", ed.getValue());
		List<String> changes = new ArrayList<>();
		ed.addPropertyChangeListener("value", e -> changes.add(e.getOldValue() + ">" + e.getNewValue()));
		ed.setValue("0.57");
		ed.setValue("0.6");
		// Each event's old value is the value set before it, starting from the stored 0.29.
		assertEquals(List.of("0.29>0.57", "0.57>0.6"), changes);
		assertEquals("0.6", values.get("opacity"));
	}
}
