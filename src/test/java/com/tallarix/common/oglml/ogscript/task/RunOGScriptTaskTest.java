/*
 * Runs script snippets through RunOGScriptTask against a root context whose script utilities
 * record debug messages, checking scope, return values, constant substitution and error reporting.
 * The run helper wraps the source in an OGScript named test with the given type and runs it at
 * once, passing null as the second task argument. TestContext stores its utilities under
 * OGScriptUtils before calling initOGScript, and the remaining context methods return null.
 */
package com.tallarix.common.oglml.ogscript.task;

import static org.junit.jupiter.api.Assertions.*;

import com.tallarix.common.oglml.IReloadableContainer;
import com.tallarix.common.oglml.IRevealListener;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.IStyledElementFactory;
import com.tallarix.common.oglml.format.GenericControlFormatter;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.editing.ScriptInfo;
import com.tallarix.common.oglml.ogscript.scripts.OGScript;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.oglml.swing.context.AbstractSwingStyledElementContext;
import com.tallarix.common.util.ISimpleContext.AttributeScope;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Element;

class RunOGScriptTaskTest {

	/** A root context whose IOGScriptUtils collects the debug text. */
	static class TestContext extends AbstractSwingStyledElementContext {
		/**
		 * Debug messages in call order; tests compare it with exact lists.
		 */
		final List<String> out = new ArrayList<>();

		TestContext() {
			super(null);
			// Every ogscript.debug call and every reported script error lands in out through this
			// object.
			putAttribute(AttributeScope.SCOPE_LOCAL, "OGScriptUtils", new IOGScriptUtils() {
				public void debug(String message) {
					out.add(message);
				}

				public String getCurrentUser() {
					return null;
				}
			});
			initOGScript();
		}

		public IStyledElementContext<Component> createSubContext(Element element) {
			return null;
		}

		public GenericControlFormatter<Component> getControlFormatter() {
			return null;
		}

		public IStyledElementFactory<Component> getOglmlElementFactory() {
			return null;
		}

		public IRevealListener getRootRevealListener() {
			return null;
		}

		public IReloadableContainer getRootContainer() {
			return null;
		}
	}

	private static Object run(TestContext ctx, String script, ScriptType type) {
		return new RunOGScriptTask<>(ctx, null, new OGScript(script, null, "test", type)).run();
	}

	@Test
	void taskRunsAsFunctionInElementScope() {
		TestContext ctx = new TestContext();
		// A map stored under idLookup-hosts is what ogscript.getPrivateString('hosts', ...) reads
		// inside the script.
		ctx.putAttribute(AttributeScope.SCOPE_LOCAL, "idLookup-hosts", Map.of("k.host", "10.1.2.3"));
		List<Object> list = new ArrayList<>();
		ScriptableObject.putProperty(ctx.getContextScope(), "list", new NativeJavaObject(ctx.getContextScope(), list, null));
		// The body uses a top-level return and event; with a null type it still runs as a
		// function, so return is allowed, event is null, and 500 comes back as a Number.
		Object r = run(ctx, "var mine = 1;\nlist.add(ogscript.getPrivateString('hosts', 'k.host'));\n"
				+ "ogscript.debug('no event: ' + (event == null));\nreturn 500; //wait", null);
		assertEquals(List.of("10.1.2.3"), list);
		assertEquals(List.of("no event: true"), ctx.out);
		assertEquals(500, ((Number) r).intValue());
		// var mine stays local to that function and does not leak into the context scope.
		assertFalse(ScriptableObject.hasProperty(ctx.getContextScope(), "mine"));
	}

	@Test
	void constTokenIsReplacedBeforeRunning() {
		TestContext ctx = new TestContext();
		ctx.putAttribute(AttributeScope.SCOPE_LOCAL, "idLookup-k", Map.of("v", "41"));
		// The token is replaced by the text 41 before parsing, so the script computes 41 + 1 as
		// numbers and returns 42.
		assertEquals(42, ((Number) run(ctx, "return %const['k']['v']% + 1;", ScriptType.TASK)).intValue());
	}

	@Test
	void scriptErrorIsReportedToDebug() {
		TestContext ctx = new TestContext();
		// A syntax error gives a null result and exactly one debug message naming the script and
		// containing the exception class.
		assertNull(run(ctx, "return (;", ScriptType.TASK));
		assertEquals(1, ctx.out.size());
		assertTrue(ctx.out.get(0).startsWith("OGScript exception in script named >>>test<<< with content"));
		assertTrue(ctx.out.get(0).contains("EvaluatorException"));
	}

	@Test
	void apiScriptDefinesIntoContextScope() {
		TestContext ctx = new TestContext();
		// An API script runs at context-scope level, so twice becomes a scope property that a
		// later TASK script can call: twice(4) gives 8, and ScriptInfo lists it as twice(x).
		run(ctx, "function twice(x) { return 2 * x; }", ScriptType.API);
		assertTrue(ScriptableObject.getProperty(ctx.getContextScope(), "twice") instanceof Function);
		assertEquals(8, ((Number) run(ctx, "return twice(4);", ScriptType.TASK)).intValue());
		assertEquals("twice(x)", ((Object[]) new ScriptInfo(ctx.getContextScope()).getFunctionTemplates(true))[0].toString());
	}
}
