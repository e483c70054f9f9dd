/*
 * Checks that SimpleStringTable normalizes rows by padding short rows and nulls with "" to the
 * column count, and keeps exactly one blank row at the end. Edits made through the JTable set a
 * dirty flag until markClean.
 */
package com.tallarix.swingbean.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SimpleStringTableTest {

	@Test
	void rowsArePaddedAndOneBlankRowStaysAtTheEnd() {
		SimpleStringTable t = new SimpleStringTable();
		String[] cols = {"Key", "Value"};
		// The empty array pads to a blank last row, so no further blank row is appended: two rows
		// in, two out.
		t.setValues(cols, new Object[][] {{"", ""}, new Object[0]});
		assertArrayEquals(new String[][] {{"", ""}, {"", ""}}, t.getValues());
		t.setValues(cols, new Object[][] {{"a"}, {"b", null}});
		assertArrayEquals(new String[][] {{"a", ""}, {"b", ""}, {"", ""}}, t.getValues());
		// Loading values with setValues does not count as an edit.
		assertFalse(t.isDirty());

		// Typing into the trailing blank row makes it a data row, so a new blank row appears after
		// it.
		t.getTable().setValueAt("v", 2, 1);
		assertTrue(t.isDirty());
		assertArrayEquals(new String[][] {{"a", ""}, {"b", ""}, {"", "v"}, {"", ""}}, t.getValues());
		t.markClean();
		assertFalse(t.isDirty());
	}
}
