package com.tallarix.common.oglml.ogscript;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.smartgpi.GPIService;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Scriptable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static entry points of the OGScript runtime: context scopes, onLoad runners and the panel's
 * GPI service.
 */
public class OGScriptStatics {

	/** Context attribute holding a panel's own GPIService. */
	public static final String GPI_SERVICE_KEY = "GPIService";

	private static final Logger log = LoggerFactory.getLogger(OGScriptStatics.class);

	/**
	 * Creates the OGScript scope of a root context: the standard objects plus an `ogscript`
	 * object bound to the context.
	 */
	public static Scriptable createContextScope(IStyledElementContext<?> context) {
		Context cx = Context.enter();
		try {
			ScriptableObject scope = cx.initStandardObjects();
			scope.defineProperty("ogscript", Context.javaToJS(new ScriptObject(context), scope), ScriptableObject.DONTENUM);
			return scope;
		} finally {
			Context.exit();
		}
	}

	public static void addOnLoad(IStyledElementContext context, Runnable r) {
		context.addOnLoad(r);
	}

	/** @return the GPIService kept in the context, or null (also for a null context) */
	public static GPIService getLocalGPIService(IStyledElementContext context, boolean create) {
		return context == null ? null : (GPIService) context.getAttribute(GPI_SERVICE_KEY);
	}

	/**
	 * The `ogscript` object scripts see, bound to the context they run in.
	 */
	public static class ScriptObject {
		private final IStyledElementContext<?> context;

		public ScriptObject(IStyledElementContext<?> context) {
			this.context = context;
		}

		/** Passes text to the context's IOGScriptUtils (context attribute "OGScriptUtils"). */
		public void debug(String text) {
			IOGScriptUtils utils = (IOGScriptUtils) context.getAttribute("OGScriptUtils");
			if (utils != null)
				utils.debug(text);
			else
				log.info(text);
		}

		/** @return the value of key in the lookup with the id, or null */
		public String getPrivateString(String lookupId, String key) {
			Map<?, ?> lookup = (Map<?, ?>) context.getAttribute("idLookup-" + lookupId);
			Object value = lookup == null ? null : lookup.get(key);
			return value == null ? null : value.toString();
		}
	}
}
