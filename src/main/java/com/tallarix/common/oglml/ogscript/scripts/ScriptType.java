package com.tallarix.common.oglml.ogscript.scripts;

/**
 * The kind of an OGScript: a task (handler code, run as a function body) or an API script
 * (evaluated into the context scope to define functions and objects).
 */
public enum ScriptType {
	TASK, API
}
