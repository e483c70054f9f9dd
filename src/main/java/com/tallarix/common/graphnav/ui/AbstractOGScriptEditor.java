/*
 * Base panel for script editors attached to an OGScriptTextAreaContainer. The constructor creates
 * Run and Debug buttons that share one RunDebugScriptAction bound to this editor. Subclasses
 * provide the script text and type through the abstract getters and setScript, and
 * getCurrentContext is delegated to the owner.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.ui.editor.IChildWindowParent;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ISimpleContext;

import java.util.Collection;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

public abstract class AbstractOGScriptEditor extends JPanel implements IMustBeClosed
{

	private static final long serialVersionUID = 3300856328755459202L;

	public static final String RUN_STRING = "Run";
	public static final String DEBUG_STRING = "Debug";

	/**
	 * Static and non-final, so these icons are shared by every editor instance.
	 */
	public static ImageIcon RUN_IMAGE = UIUtils.getRunPlayIcon();
	public static ImageIcon DEBUG_IMAGE = UIUtils.getBugIcon();

	protected OGScriptTextAreaContainer container;

	protected JButton runScript;
	protected JButton debugScript;

	/**
	 * This class only returns this field and never assigns it, so it stays null unless a subclass
	 * sets it.
	 */
	protected IChildWindowParent childWindowParent;
	
	protected AbstractOGScriptEditor(OGScriptTextAreaContainer owner)
	{
		container = owner;

		runScript = new JButton(RUN_IMAGE);
		debugScript = new JButton(DEBUG_IMAGE);

		// A single action instance serves both buttons.
		Action action = new RunDebugScriptAction(this);
		runScript.addActionListener(action);
		debugScript.addActionListener(action);
		runScript.setToolTipText(RUN_STRING);
		debugScript.setToolTipText(DEBUG_STRING);
	}

	public OGScriptTextAreaContainer getOwner()
	{
		return container;
	}

	public IStyledElementContext getCurrentContext()
	{
		return getOwner().getCurrentContext();
	}

	@Override
	public String toString()
	{
		return this.getClass().getSimpleName();
	}

	public abstract String getScript();

	public abstract ScriptType getScriptType();

	public abstract void setScript(ScriptType type, String script, IChildWindowParent childWindowParent);

	public IChildWindowParent getChildWindowParent()
	{
		return childWindowParent;
	}

	/**
	 * Returns null by default, meaning no extra fixers, so callers must handle a null result.
	 */
	protected Collection<IReplacementFixer> getAdditionalReplacementFixers(ISimpleContext simpleContext, ISelectionAcceptor currentElement)
	{
		return null;
	}
}
