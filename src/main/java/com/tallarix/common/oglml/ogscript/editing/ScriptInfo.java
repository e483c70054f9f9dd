package com.tallarix.common.oglml.ogscript.editing;

import com.tallarix.common.util.ObjectChoice;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Lists the functions and objects panel scripts defined in a context scope, as script palette
 * templates.
 */
public class ScriptInfo {

	private static final Pattern PARAMS = Pattern.compile("\\(([^)]*)\\)");

	private final Scriptable scope;

	/** @param scope the context scope; may be null */
	public ScriptInfo(Scriptable scope) {
		this.scope = scope;
	}

	/**
	 * @param withPrototypes also list the functions on the scope's prototype chain
	 * @return one choice per function, inserting a call such as name(a, b), sorted
	 */
	public Object getFunctionTemplates(boolean withPrototypes) {
		List<ObjectChoice<String>> list = new ArrayList<>();
		Context cx = Context.enter();
		try {
			for (Scriptable s = scope; s != null; s = withPrototypes ? s.getPrototype() : null) {
				for (Object id : s.getIds()) {
					Object value = id instanceof String ? s.get((String) id, s) : null;
					if (value instanceof Function) {
						Matcher m = PARAMS.matcher(cx.decompileFunction((Function) value, 0));
						String call = id + "(" + (m.find() ? m.group(1).trim() : "") + ")";
						list.add(new ObjectChoice<>(call, call));
					}
				}
			}
		} finally {
			Context.exit();
		}
		list.sort(Comparator.comparing(ObjectChoice::getName));
		return list.toArray(new ObjectChoice<?>[0]);
	}

	/** @return a tree (root hidden) with a node per object and a child per member (obj.member) */
	public Object getObjectTemplates() {
		SimpleTreeNode root = new SimpleTreeNode("Objects", null);
		if (scope == null)
			return root;
		for (Object id : scope.getIds()) {
			Object value = id instanceof String ? scope.get((String) id, scope) : null;
			if (value == null || value instanceof Function)
				continue;
			SimpleTreeNode node = new SimpleTreeNode(id.toString(), id.toString());
			if (value instanceof Scriptable) {
				for (Object member : ((Scriptable) value).getIds())
					node.add(new SimpleTreeNode(member.toString(), id + "." + member));
			}
			root.add(node);
		}
		return root;
	}
}
