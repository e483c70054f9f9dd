/*
 * Checks how a root context and one sub-context share attributes, ids, dirty state, property
 * events, clean-up and deferred on-load work. Ctx adds nothing but a log that records finished
 * after the superclass handles onLoadsFinished, so tests can see where that step falls relative to
 * on-load tasks.
 */
package com.tallarix.common.oglml.swing.context;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext.AttributeScope;
import com.tallarix.common.util.ISimpleContext.FetchScope;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class AbstractSwingStyledElementContextTest {

	static class Ctx extends AbstractSwingStyledElementContext {
		final List<String> log = new ArrayList<>();

		Ctx(Ctx parent) {
			super(parent);
		}

		@Override
		public IStyledElementContext<Component> createSubContext(Element element) {
			return new Ctx(this);
		}

		@Override
		public void onLoadsFinished(RebuildEvent evt) {
			super.onLoadsFinished(evt);
			log.add("finished");
		}

		@Override
		public GenericControlFormatter<Component> getControlFormatter() {
			return null;
		}

		@Override
		public IStyledElementFactory<Component> getOglmlElementFactory() {
			return null;
		}

		@Override
		public IRevealListener getRootRevealListener() {
			return null;
		}

		@Override
		public IReloadableContainer getRootContainer() {
			return null;
		}
	}

	/**
	 * JUnit Jupiter makes a new test instance per method by default, so each test starts with an
	 * empty root and a sub chained to it.
	 */
	private final Ctx root = new Ctx(null);
	private final Ctx sub = new Ctx(root);

	@Test
	void attributesFollowScopes() {
		root.putAttribute(AttributeScope.SCOPE_LOCAL, "a", "root");
		// A window-scope put made from the sub is stored on the root, as the next two lines show.
		sub.putAttribute(AttributeScope.SCOPE_WINDOW, "w", 1);
		sub.putAttribute(AttributeScope.SCOPE_LOCAL, "a", "sub");
		assertEquals(1, root.getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, "w"));
		assertNull(sub.getAttribute(FetchScope.FETCH_SCOPE_LOCAL_ONLY, "w"));
		// A plain get walks up from the sub, so w is found at the root while the sub's own a
		// shadows the root's.
		assertEquals(1, sub.getAttribute("w"));
		assertEquals("sub", sub.getAttribute("a"));
		assertEquals("root", sub.getAttribute(FetchScope.FETCH_SCOPE_PARENT_ONLY, "a"));
		// The root has no parent, so a parent-only fetch finds nothing.
		assertNull(root.getAttribute(FetchScope.FETCH_SCOPE_PARENT_ONLY, "a"));
		// Putting null removes the local entry, exposing the root's value again; removing it at
		// the root leaves nothing at either level.
		sub.putAttribute(AttributeScope.SCOPE_LOCAL, "a", null);
		assertEquals("root", sub.getAttribute("a"));
		root.putAttribute(AttributeScope.SCOPE_LOCAL, "a", null);
		assertNull(sub.getAttribute("a"));
	}

	@Test
	void idsAndDirtyStateLiveAtTheRoot() {
		// An id can map to several elements, and removing one leaves the rest; the sub reports the
		// root's ids and the root reads dirty state set through the sub.
		root.putElementById("x", "one");
		root.putElementById("x", "two");
		root.removeElementById("x", "one");
		assertEquals(List.of("two"), new ArrayList<>(root.getElementsById("x")));
		assertArrayEquals(new String[] { "x" }, sub.getAllIds());
		sub.setDirty(true);
		assertTrue(root.isDirty());
		sub.setDirty(false);
		assertFalse(root.isDirty());
	}

	@Test
	void eventsReachListenersOfSubContexts() {
		List<Object> seen = new ArrayList<>();
		sub.addPropertyChangeListener("editModeStates", e -> seen.add(e.getNewValue()));
		root.addPropertyChangeListener("dirty-data", e -> seen.add(e.getNewValue()));
		// A change fired on the root reaches a listener registered on the sub, and a window-scope
		// put with fire set fires dirty-data with the stored value.
		root.firePropertyChange("editModeStates", false, true);
		sub.putAttribute(AttributeScope.SCOPE_WINDOW, "dirty-data", Boolean.TRUE, true);
		assertEquals(List.of(true, Boolean.TRUE), seen);
	}

	@Test
	void closeRunsCleanUpOnceAndClosesSubContexts() {
		// closed[0] counts the root's clean-up element and closed[1] the sub's; the first removes
		// itself from the root while closing, and a second root close runs neither again.
		int[] closed = new int[2];
		IMustBeClosed self = new IMustBeClosed() {
			@Override
			public void close() {
				closed[0]++;
				root.removeElementToCleanUp(this);
			}
		};
		root.addElementToCleanUp(self);
		sub.addElementToCleanUp(() -> closed[1]++);
		assertFalse(sub.isClosed());
		root.close();
		root.close();
		assertArrayEquals(new int[] { 1, 1 }, closed);
		assertTrue(sub.isClosed());
	}

	@Test
	void onLoadsRunBeforeLoadsFinished() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The on-load waits as pending work until the root's rebuildComplete, runs before
			// finished is logged, and one added after completion runs at once, giving onload,
			// finished, late.
			sub.addOnLoad(() -> root.log.add("onload"));
			assertTrue(sub.hasPendingWork());
			assertEquals(List.of(), root.log);
			root.rebuildComplete(null, null);
			root.addOnLoad(() -> root.log.add("late"));
			assertEquals(List.of("onload", "finished", "late"), root.log);
			assertFalse(sub.hasPendingWork());
		});
	}
}
