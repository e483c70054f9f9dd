/*
 * Tests the StringFixerRegistry singleton, which replaces %const[...]% and %eval[...]% tokens in a
 * string using an element context. The context is a dynamic proxy that answers getAttribute from
 * an in-memory map and getContextScope with the given script scope; any other method returns null.
 */
package com.tallarix.common.util.stringfixers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

class StringFixerRegistryTest {

	private final StringFixerRegistry fixer = StringFixerRegistry.getSingleton();

	/** A context holding the lookup "hosts" and the given script scope. */
	private static IStyledElementContext<?> context(Scriptable scope) {
		// The assertions below require the table named hosts in a token to be read from the
		// attribute "idLookup-hosts".
		Map<String, Object> attrs = Map.of("idLookup-hosts", Map.of("k.host", "10.0.0.1", "k.port", "8000"));
		// The handler takes the last argument as the attribute name, so it answers any
		// getAttribute overload whose final parameter is that name.
		return (IStyledElementContext<?>) Proxy.newProxyInstance(StringFixerRegistryTest.class.getClassLoader(),
				new Class<?>[] { IStyledElementContext.class }, (p, m, a) -> m.getName().equals("getAttribute")
						? attrs.get(a[a.length - 1]) : m.getName().equals("getContextScope") ? scope : null);
	}

	@Test
	void resolvesEachTokenFormAndKeepsUnknownOnes() {
		IStyledElementContext<?> ctx = context(null);
		assertEquals("80", fixer.fixID("80", ctx));
		// With a null context nothing can be looked up, and the token is returned unchanged.
		assertEquals("%const['hosts']['k.host']%", fixer.fixID("%const['hosts']['k.host']%", null));
		assertEquals("http://10.0.0.1:8000/", fixer.fixID("http://%const['hosts']['k.host']%:%const['hosts']['k.port']%/", ctx));
		assertEquals("10.0.0.1", fixer.fixID("%const['hosts']['k.host']%", ctx, null));
		// An unknown key or an unknown table leaves that token verbatim, not blank.
		assertEquals("%const['hosts']['x']% %const['none']['k.host']%", fixer.fixID("%const['hosts']['x']% %const['none']['k.host']%", ctx));
		// The inner const token is resolved first; with a null scope the eval token yields the
		// resolved text itself.
		assertEquals("10.0.0.1", fixer.fixID("%eval[%const['hosts']['k.host']%]%", ctx));
		// If the inner token cannot be resolved, the whole eval token is kept as written.
		assertEquals("%eval[%const['hosts']['x']%]%", fixer.fixID("%eval[%const['hosts']['x']%]%", ctx));
	}

	@Test
	void evalRunsScriptInContextScope() {
		// A Rhino Context must be entered on this thread before initStandardObjects, and it is
		// exited in finally so a failed assertion does not leave it entered.
		Context cx = Context.enter();
		try {
			IStyledElementContext<?> ctx = context(cx.initStandardObjects());
			// The port is inserted as bare script text, so 8000 + 1 evaluates to 8001 rather than
			// the string concatenation "80001". The host text is not a numeric expression, yet the
			// expected result is the address itself.
			assertEquals("8001 and 10.0.0.1", fixer.fixID("%eval[%const['hosts']['k.port']% + 1]% and %eval[%const['hosts']['k.host']%]%", ctx));
		} finally {
			Context.exit();
		}
	}
}
