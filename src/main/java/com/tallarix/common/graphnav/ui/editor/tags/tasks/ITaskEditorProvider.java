package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.oglml.context.IStyledElementContext;

/**
 * The ITaskEditorProvider can provide a pre-defined set of options
 * for editing a task.  This interface will be implemented to fulfill
 * the ITaskEditor creation of specific types pre-defined in an application.
 *  
 */
public interface ITaskEditorProvider
{
	/**
	 * Identifies if this editor is available for use in this context
	 * 
	 * @param context
	 * @return true to use this editor for the given context
	 */
	boolean isAvailable(IStyledElementContext context);
	
	/**
	 * The ID of this task type.  This is used as the first segment of
	 * a task/script to determine which one to execute
	 * 
	 * @return typeID (i.e.: "ogscript")
	 */
	String getTypeID();
	
	/**
	 * The name of this task type, as shown when selecting
	 * the task type to edit (which is typically the selection that
	 * shows when editing a task, but might not always be displayed.)
	 * 
	 * @return type name (i.e.: "ogScript")
	 */
	String getTypeName();

	
	/**
	 * Retrieves the ITaskEditor for this provider, which has its UI initialized
	 * for a given context and script.  This is typically used for editing a
	 * task in a DOM element.
	 * 
	 * @param context
	 * @param script
	 * @return the ready-to-use task editor
	 */
	ITaskEditor getTaskEditor(IStyledElementContext context, String script,
			CommandComboOption [] eventProperties);

	
	/**
	 * Retrieves a descriptive version of the task (meaning it hides
	 * the actual implementation.)  
	 * 
	 * @param context
	 * @param script
	 * @return Returns the task's title or description.
	 */
	String getDescription(IStyledElementContext context, String script,
			CommandComboOption [] eventProperties);

}
