/*
 * Provides the plain ogScript task editor, a single text area in which the task script is typed
 * directly. One instance serves as both provider and editor: getTaskEditor stores the context,
 * builds a fresh text area, loads the script into it and returns itself. getScriptResult then
 * reads the script back from that text area and pairs it with a trimmed copy as its description.
 * close releases the text area if one was built.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.graphnav.ui.OGScriptTextAreaContainer;
import com.tallarix.common.graphnav.ui.editor.AChildWindowParentHelper;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.util.IMustBeClosed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Window;

import javax.swing.SwingUtilities;

public class DefaultOGScriptEditor extends AChildWindowParentHelper implements ITaskEditor, ITaskEditorProvider, IMustBeClosed
{
	/**
	 * Created by createUI and null until getTaskEditor has run with a non-null context, which is
	 * why close checks it before closing.
	 */
	private OGScriptTextAreaContainer textEntry;
	/**
	 * Context handed out by the text area's getCurrentContext; getTaskEditor sets it and
	 * getDescription resets it to null.
	 */
	private IStyledElementContext mostRecentContext;
	/**
	 * Event properties kept from the last getDescription call and passed back into it by
	 * getScriptResult.
	 */
	private CommandComboOption [] eventProperties;

	/**
	 * Instantiates the script text area for the given context. Does nothing
	 * when no context is given.
	 * 
	 * @param context the context to create the text area for
	 */
	protected void createUI(IStyledElementContext context)
	{
		if (context == null)
		{
			return;
		}
		this.textEntry = new OGScriptTextAreaContainer(context)
		{
			private static final long serialVersionUID = 4759683696396346893L;
			@Override
			public IStyledElementContext getCurrentContext()
			{
				// Reads the field at call time, so the text area sees whatever context the editor
				// holds now rather than the one it was built with.
				return mostRecentContext;
			}
			
			@Override
			public Dimension getPreferredSize()
			{
				/**Use 80% of the screen size while the editor window is open and visible*/
				if (this.isDisplayable() && this.isVisible())
				{
					// Screen size comes from the display mode of the device showing the editor
					// window; for a 1366x768 display the ceilings give 1093x615.
					Window window = SwingUtilities.getWindowAncestor(this);
					DisplayMode dm = window.getGraphicsConfiguration().getDevice().getDisplayMode();
					int width = dm.getWidth();
					int height = dm.getHeight();
					return new Dimension((int)Math.ceil(width * 0.8), (int)Math.ceil(height * 0.8));
				}				
				// Before the area is shown, this falls back to the standard preferred size, which
				// is the 600x300 set in createUI.
				return super.getPreferredSize();
			}
		};
			
		// This size applies only while the area is not yet displayable or visible; once the window
		// is up, the override above replaces it.
		this.textEntry.setPreferredSize(new Dimension(600, 300));
	}

	/**
	 * {@inheritDoc}
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditorProvider#getTypeID()
	 */
	@Override
	public String getTypeID()
	{
		return "ogscript";
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditorProvider#getTypeName()
	 */
	@Override
	public String getTypeName()
	{
		return "ogScript";
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditorProvider#getTaskEditor(com.tallarix.common.oglml.context.IStyledElementContext, java.lang.String, com.tallarix.common.graphnav.ui.editor.tags.tasks.CommandComboOption[])
	 */
	@Override
	public ITaskEditor getTaskEditor(IStyledElementContext context, String script,
			CommandComboOption [] eventProperties)
	{
		// Each call builds a new text area, so text from an earlier session is not carried over.
		this.mostRecentContext = context;
		this.createUI(this.mostRecentContext);
		// Each editing session starts with the device-added flag cleared, and a null script loads
		// as an empty one.
		this.textEntry.setDeviceAdded(false);
		this.textEntry.setScript(ScriptType.TASK, (script != null) ? script : "", this);
		return this;
	}

	/**
	 * {@inheritDoc}
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditorProvider#getDescription(com.tallarix.common.oglml.context.IStyledElementContext, java.lang.String, com.tallarix.common.graphnav.ui.editor.tags.tasks.CommandComboOption[])
	 */
	@Override
	public String getDescription(IStyledElementContext context, String script,
			CommandComboOption [] eventProperties)
	{
		// Clearing the context means the text area's getCurrentContext returns null after any
		// description is built, including the one made inside getScriptResult.
		this.eventProperties = eventProperties;
		this.mostRecentContext = null;
		if (script == null)
		{
			return null;
		}
		else
		{
			return script.trim();
		}
	}


	/**
	 * {@inheritDoc}
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditor#getComponent()
	 */
	@Override
	public Component getComponent()
	{
		// With a null context createUI returns at once, so this hands back the text area built by
		// the last getTaskEditor call.
		this.createUI(null);		 
		return this.textEntry;
	}
	
	/**
	 * {@inheritDoc}
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditor#getScriptResult()
	 */
	@Override
	public TaskResult getScriptResult()
	{
		// Reads the script from the text area twice: once unchanged for the result, and once
		// through getDescription, which gives the trimmed text.
		return new TaskResult(TaskResult.ResultType.OGScript, getTypeID(),
				this.textEntry.getScript(), 
				getDescription(null, this.textEntry.getScript(), this.eventProperties),
				this.textEntry.isDeviceAdded(), this.textEntry.getAdditionalReplacementFixers());
	}

	/**
	 * Returns the type name of this editor.
	 */
	@Override
	public String toString()
	{
		return getTypeName();
	}

	/**
	 * {@inheritDoc}
	 * @see com.tallarix.common.graphnav.ui.editor.tags.tasks.ITaskEditorProvider#isAvailable(com.tallarix.common.oglml.context.IStyledElementContext)
	 */
	@Override
	public boolean isAvailable(IStyledElementContext context)
	{
		// Offered for every context, including null.
		return true;
	}

	/**
	 * {@inheritDoc}
	 * @see com.tallarix.common.util.IMustBeClosed#close()
	 */
	@Override
	public void close()
	{
		if (this.textEntry != null)
		{
			this.textEntry.close();
		}
	}
}
