/*
 * An AnchorWidget has nine positions, 0 to 8; the constructor's type decides which of them get a
 * toggle button. value holds the selected position, or -1 for none, and a "value" property change
 * fires only when it actually changes.
 */
package com.tallarix.swingbean.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AnchorWidgetTest {

	@Test
	void eachTypeOffersItsPositions() {
		// Index is the type, and each string lists the positions that type offers. Type 3 is not
		// checked, so its entry is null.
		String[] offered = {"012345678", "01357", "2468", null, "037"};
		for (int type : new int[] {0, 1, 2, 4}) {
			AnchorWidget w = new AnchorWidget(type);
			for (int pos = 0; pos < 9; pos++) {
				// '0' + pos is the digit's char code, which indexOf(int) finds in the string.
				assertEquals(offered[type].indexOf('0' + pos) >= 0, w.getUIButton(pos) != null, "type " + type + " pos " + pos);
			}
		}
	}

	@Test
	void clicksAndSetValueFireValueOnChange() {
		AnchorWidget w = new AnchorWidget(0);
		List<PropertyChangeEvent> events = new ArrayList<>();
		w.addPropertyChangeListener("value", e -> {
			// The listener checks that the button's selected state already matches the new value
			// when the event fires.
			assertTrue(w.getUIButton(w.getValue()) == null || w.getUIButton(w.getValue()).isSelected());
			events.add(e);
		});
		w.setValue(-1);
		// The value starts at -1, so setting -1 fires nothing.
		assertTrue(events.isEmpty());
		w.getUIButton(3).doClick(0);
		assertEquals(3, w.getValue());
		assertEquals(List.of(-1, 3), List.of(events.get(0).getOldValue(), events.get(0).getNewValue()));
		// Clicking the selected button again keeps it selected and fires no second event.
		w.getUIButton(3).doClick(0);
		assertEquals(1, events.size());
		assertTrue(w.getUIButton(3).isSelected());
		w.setValue(8);
		// setValue moves the selection, deselecting the previous button.
		assertFalse(w.getUIButton(3).isSelected());
		w.setValue(-1);
		assertEquals(List.of(8, -1), List.of(events.get(2).getOldValue(), events.get(2).getNewValue()));
		// Setting -1 leaves no button selected.
		assertFalse(w.getUIButton(8).isSelected());
	}
}
