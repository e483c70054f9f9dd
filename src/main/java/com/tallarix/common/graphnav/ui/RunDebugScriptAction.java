/*
 * Runs or debugs the script held by an AbstractOGScriptEditor, choosing the mode by which editor
 * button fired the event. Script, script type and context are read from the editor at click time,
 * wrapped in an OGScript, and handed to RunOGScriptTask or DebugOGScript, whose run method is
 * called directly.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.debugger.DebugOGScript;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.OGScript;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.oglml.ogscript.task.RunOGScriptTask;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class RunDebugScriptAction extends AbstractAction
{
	private static final long serialVersionUID = 8104038086404227973L;

	private AbstractOGScriptEditor editor;
	public RunDebugScriptAction(AbstractOGScriptEditor glassPane)
	{
		super();
		this.editor =glassPane;
	}

	public void actionPerformed(ActionEvent action)
	{
		Object src = action.getSource();
		Object script = editor.getScript();
		ScriptType type = editor.getScriptType();
		IStyledElementContext context = editor.getCurrentContext();
		// Buttons are matched by identity against the editor's runScript and debugScript fields;
		// events from any other source do nothing.
		if(src == editor.runScript)
		{
			OGScript ogscript = new OGScript(script, null, "Running ogScript in task editor",type);
			RunOGScriptTask runOgScript = new RunOGScriptTask(context, editor, ogscript);
			runOgScript.run();
		}
		else if(src == editor.debugScript)
		{
			OGScript ogscript = new OGScript(script, null, "Debugging ogScript in task editor",type);
			DebugOGScript debugOgScript = new DebugOGScript(context, editor, ogscript);
			debugOgScript.run();
		}
	}
}
