package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.graphnav.ui.editor.IChildWindowParent;

import java.awt.Component;

/**
 * Represents an editor for a type of starting task for the application.
 * This could be as simple as a text entry field where the user can enter a
 * possible (hard-coded or templated) script to run.  Or it could be a more
 * complicated editor that generates a script based on user decisions and/or
 * data.
 */
public interface ITaskEditor extends IChildWindowParent
{
	/**
	 * Retrieves the Component to display for this particular task type.
	 * This is responsible for display of the Component and it returns
	 * the Component itself.
	 * 
	 * @return Component to be displayed to the user for this task type
	 */
	public Component getComponent();
	
	/**
	 * Gets the script from the editor and the type ID.
	 * 
	 * @return the parsed script contained in this editor.
	 */
	public TaskResult getScriptResult();
}
