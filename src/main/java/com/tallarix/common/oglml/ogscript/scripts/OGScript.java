package com.tallarix.common.oglml.ogscript.scripts;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

/**
 * One script with its name and type, resolved against a context when it runs.
 */
public class OGScript {

	private final Object script;
	private final String name;
	private final ScriptType type;

	/**
	 * @param source where the script came from; not used when running
	 * @param type null means TASK
	 */
	public OGScript(Object script, Object source, String name, ScriptType type) {
		this.script = script;
		this.name = name;
		this.type = type == null ? ScriptType.TASK : type;
	}

	/**
	 * @return the text to evaluate: %const[...]% tokens resolved in context and, for a TASK, the
	 *         code wrapped in a function on its first line so that a top-level return is valid
	 */
	public Object getScript(IStyledElementContext context) {
		String text = StringFixerRegistry.getSingleton().fixID(script == null ? "" : script.toString(), context);
		return type == ScriptType.API ? text : "(function(){" + text + "\n})();";
	}

	public String getScriptName() {
		return name;
	}

	public ScriptType getScriptType() {
		return type;
	}
}
