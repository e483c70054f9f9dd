/*
 * Checks how a SelectionButton groups toggle buttons. Each member gets a "CategoryButton" client
 * property pointing back to the group, and the first added member becomes the selection. Clicking
 * a member or calling selectButton moves the selection, and removing the selected member passes it
 * on.
 */
package com.tallarix.swingbean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.swing.JToggleButton;

import org.junit.jupiter.api.Test;

class SelectionButtonTest {

	@Test
	void membersCarryTheButtonAndClicksChooseTheSelection() {
		SelectionButton sel = new SelectionButton(null);
		JToggleButton a = new JToggleButton("a"), b = new JToggleButton("b"), c = new JToggleButton("c");
		sel.addButton(a);
		sel.addButton(b);
		sel.addButton(c);
		assertSame(sel, a.getClientProperty("CategoryButton"));
		assertSame(sel, c.getClientProperty("CategoryButton"));
		assertSame(a, sel.getSelection());
		// getButtons keeps insertion order.
		assertEquals(List.of(a, b, c), List.copyOf(sel.getButtons()));
		// doClick(0) presses and releases with no delay, so the selection changes before the next
		// line runs.
		b.doClick(0);
		assertSame(b, sel.getSelection());
		sel.selectButton(c);
		assertSame(c, sel.getSelection());

		// Removing the selected member hands the selection to a remaining one.
		sel.removeButton(c);
		assertNull(c.getClientProperty("CategoryButton"));
		// The selection falls back to a, the first remaining member.
		assertSame(a, sel.getSelection());
		// A removed button no longer drives the group's selection.
		c.doClick(0);
		assertSame(a, sel.getSelection());
		sel.removeButton(a);
		sel.removeButton(b);
		assertTrue(sel.isEmpty());
		// An empty group has no selection.
		assertNull(sel.getSelection());
		assertNull(b.getClientProperty("CategoryButton"));
	}
}
