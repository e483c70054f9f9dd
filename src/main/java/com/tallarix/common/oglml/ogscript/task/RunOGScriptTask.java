package com.tallarix.common.oglml.ogscript.task;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptUtils;
import com.tallarix.common.oglml.ogscript.scripts.OGScript;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;

import org.mozilla.javascript.Context;

/**
 * Runs an OGScript at once on the calling thread: a TASK in its own scope chained to the context
 * scope, an API script straight into the context scope. Errors go to the context's
 * IOGScriptUtils.
 *
 * @param <T> the context's component type
 */
public class RunOGScriptTask<T> extends OGScriptAction<T> {

	public RunOGScriptTask(IStyledElementContext<T> context, T component, OGScript script) {
		super(context, component, script);
	}

	/** @return the script's result (for a TASK, the value it returns), or null on error */
	@Override
	public Object run() {
		if (oglmlContext == null) {
			log.warn("No context to run the script named {} in", scriptObj.getScriptName());
			return null;
		}
		String text = null;
		Context cx = Context.enter();
		try {
			text = scriptObj.getScript(oglmlContext).toString();
			if (scriptObj.getScriptType() == ScriptType.API) {
				cx.getWrapFactory().setJavaPrimitiveWrap(false);
				return cx.evaluateString(oglmlContext.getContextScope(), text, scriptObj.getScriptName(), 1, null);
			}
			if (scope == null)
				setupScope();
			return cx.evaluateString(scope, text, scriptObj.getScriptName(), 1, null);
		} catch (Exception ex) {
			log.debug("OGScript exception in " + text, ex);
			IOGScriptUtils utils = (IOGScriptUtils) oglmlContext.getAttribute("OGScriptUtils");
			if (utils != null) {
				StringBuilder sb = new StringBuilder();
				sb.append(String.format("OGScript exception in script named >>>%s<<< with content\n", scriptObj.getScriptName())).append(text);
				sb.append("\n\nEXCEPTION MESSAGE:\n").append(ex.getClass().getName()).append(": ").append(ex.getMessage());
				for (StackTraceElement st : ex.getStackTrace())
					sb.append(String.format("\n    at %s", st));
				sb.append("\n--------------------------------------------------------------------------------");
				utils.debug(sb.toString());
			}
			return null;
		} finally {
			Context.exit();
		}
	}
}
