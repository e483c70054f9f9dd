/*
 * Checks that DefaultAttributeEditor keeps its text field and the shared value map in step: clear
 * removes the key instead of storing an empty string, typing writes to the map, and setValue
 * updates both.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.oglml.IAttributeDescriptor;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class DefaultAttributeEditorTest {
	@Test
	void clearedValueStaysAbsentAndEditsFlowBothWays() {
		// The attribute id x is the key the editor reads and writes in the map.
		IAttributeDescriptor desc = new IAttributeDescriptor() {
			public String getAttributeID() {
				return "x";
			}

			public String getName() {
				return "X";
			}

			public String getDescription() {
				return null;
			}

			public String getStyleClass() {
				return CLASS_STRING;
			}

			public String getSharedProperty() {
				return null;
			}
		};
		// A mutable HashMap copy is needed, because Map.of is immutable and the editor writes into
		// the map.
		Map<String, String> values = new HashMap<>(Map.of("x", "abc"));
		DefaultAttributeEditor ed = new DefaultAttributeEditor(null, desc, values, null);
		JTextField field = (JTextField) ed.getComponent();
		assertEquals("abc", field.getText());

		ed.clear();
		assertFalse(values.containsKey("x"));
		assertEquals("", field.getText());

		field.setText("q");
		assertEquals("q", values.get("x"));
		ed.setValue("z");
		assertEquals("z", field.getText());
		assertEquals("z", values.get("x"));
	}
}
