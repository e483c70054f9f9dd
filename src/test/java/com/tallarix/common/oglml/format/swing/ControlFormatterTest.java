/*
 * Checks that a formatter created with a parent inherits its named colours and styles, parses
 * colour strings, and switches toggle colours with selection.
 */
package com.tallarix.common.oglml.format.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

class ControlFormatterTest {

	@Test
	void stylesAndPaletteAreInheritedAndTogglesFollowSelection() {
		Color accent = new Color(0x2676e4), green = new Color(0x00ff00);
		ControlFormatter parent = ControlFormatter.createForContext(null, null);
		parent.defineColor("accent", accent);
		parent.defineStyle("on", "t:bg#accent");
		ControlFormatter f = ControlFormatter.createForContext(parent, null);
		assertNotNull(f.parseColor("#panelbg"));
		// Eight hex digits are read as red, green, blue and alpha.
		assertEquals(new Color(0x11, 0x22, 0x33, 0x44), f.parseColor("#11223344"));

		JToggleButton b = new JToggleButton();
		// style:on expands to the parent's t: entry using accent; t: applies when selected, f:
		// when not.
		f.formatControl("<fg#ff0000;style:on;f:bg#00ff00>", b);
		assertEquals(Color.RED, b.getForeground());
		assertEquals(green, b.getBackground());
		b.setSelected(true);
		assertEquals(accent, b.getBackground());
		b.setSelected(false);
		assertEquals(green, b.getBackground());
	}
}
