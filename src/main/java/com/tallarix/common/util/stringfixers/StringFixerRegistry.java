package com.tallarix.common.util.stringfixers;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Resolves the substitution tokens of OGLML values against a context:
 * <code>%const['lookup']['key']%</code> gives the entry of a lookup table (the context attribute
 * "idLookup-" + lookup), and <code>%eval[...]%</code> resolves the tokens inside it and evaluates
 * the result as OGScript in the context's scope (without a scope, or when evaluation fails, the
 * resolved text is used). Tokens that cannot be resolved stay as written.
 */
public class StringFixerRegistry {

	private static final String CONST = "%const\\['([^']*)'\\]\\['([^']*)'\\]%";
	private static final Pattern TOKEN = Pattern.compile(CONST + "|%eval\\[((?:" + CONST.replace("(", "(?:") + "|[^%])*?)\\]%");
	private static final StringFixerRegistry SINGLETON = new StringFixerRegistry();

	public static StringFixerRegistry getSingleton() {
		return SINGLETON;
	}

	/** @return value with its tokens resolved against context; value itself when context is null */
	public String fixID(String value, IStyledElementContext<?> context) {
		return value == null || context == null ? value : fix(value, context, false);
	}

	/** Resolves against source, so that a copy made for target no longer needs source's definitions. */
	public String fixID(String value, IStyledElementContext<?> source, IStyledElementContext<?> target) {
		return fixID(value, source);
	}

	/** @return the resolved text; null when strict and a token cannot be resolved */
	private String fix(String value, IStyledElementContext<?> ctx, boolean strict) {
		Matcher m = TOKEN.matcher(value);
		StringBuilder sb = new StringBuilder();
		int last = 0;
		while (m.find()) {
			String r = m.group(3) != null ? eval(m.group(3), ctx) : lookup(ctx, m.group(1), m.group(2));
			if (r == null && strict) {
				return null;
			}
			sb.append(value, last, m.start()).append(r == null ? m.group() : r);
			last = m.end();
		}
		return sb.append(value, last, value.length()).toString();
	}

	private static String lookup(IStyledElementContext<?> ctx, String id, String key) {
		Object table = ctx.getAttribute("idLookup-" + id);
		Object v = table instanceof Map ? ((Map<?, ?>) table).get(key) : null;
		return v == null ? null : v.toString();
	}

	private String eval(String script, IStyledElementContext<?> ctx) {
		String text = fix(script, ctx, true);
		Scriptable scope = ctx.getContextScope();
		if (text == null || scope == null) {
			return text;
		}
		Context cx = Context.enter();
		try {
			return Context.toString(cx.evaluateString(scope, text, "eval", 1, null));
		} catch (RhinoException e) {
			return text;
		} finally {
			Context.exit();
		}
	}
}
