package com.tallarix.common.oglml.ogscript.task;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.oglml.ogscript.scripts.OGScript;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the actions that run an OGScript for an element: holds the element's context and
 * component, the script and the scope it runs in.
 *
 * @param <T> the context's component type
 */
public abstract class OGScriptAction<T> {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	protected IStyledElementContext<T> oglmlContext;
	protected T component;
	protected OGScript scriptObj;
	/** The scope the script runs in; null until setupScope. */
	protected Scriptable scope;

	public OGScriptAction(IStyledElementContext<T> context, T component, OGScript script) {
		this.oglmlContext = context;
		this.component = component;
		this.scriptObj = script;
	}

	/**
	 * Builds the script's scope on the current Rhino Context: its prototype is the context scope,
	 * so the runtime globals are visible while the script's own declarations stay in it, with
	 * `event` (null here) and an `ogscript` object bound to this element's context.
	 */
	protected void setupScope() {
		Context cx = Context.getCurrentContext();
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		scope = cx.newObject(oglmlContext.getContextScope());
		scope.setPrototype(oglmlContext.getContextScope());
		scope.setParentScope(null);
		scope.put("event", scope, null);
		scope.put("ogscript", scope, Context.javaToJS(new OGScriptStatics.ScriptObject(oglmlContext), scope));
	}

	/** Runs the script. */
	public abstract Object run();
}
