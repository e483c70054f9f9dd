/*
 * Builds a three-level chain, a plain HashMap under two HierarchyHashMaps. It checks that get
 * returns the nearest level's value, so mid's b hides root's, and returns null for a key found at
 * no level.
 */
package com.tallarix.common.connection.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HierarchyHashMapTest {

	@Test
	void childEntriesSitOverTheParentChain() {
		Map<String, String> root = new HashMap<>(Map.of("a", "root", "b", "root"));
		HierarchyHashMap<String, String> mid = new HierarchyHashMap<>(root);
		mid.put("b", "mid");
		HierarchyHashMap<String, String> child = new HierarchyHashMap<>(mid);
		child.put("c", "child");

		assertEquals("root", child.get("a"));
		assertEquals("mid", child.get("b"));
		assertEquals("child", child.get("c"));
		assertEquals(null, child.get("d"));
		assertEquals(Set.of("a", "b", "c"), child.getCombinedKeySet());

		Map<String, String> all = new HashMap<>();
		// With true the copy holds the merged view; with false it holds only the child's own
		// entries.
		child.copyToMap(all, true);
		assertEquals(Map.of("a", "root", "b", "mid", "c", "child"), all);
		Map<String, String> own = new HashMap<>();
		child.copyToMap(own, false);
		assertEquals(Map.of("c", "child"), own);
	}
}
