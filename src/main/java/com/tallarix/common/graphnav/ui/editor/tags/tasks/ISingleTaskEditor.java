package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import org.w3c.dom.Element;

/**
 * Editor for one task, set up from a DOM element and an orientation string, that produces the task
 * text.
 */
public interface ISingleTaskEditor
{

	/**
	 * @param task
	 */
	public abstract void init(Element task, String orientation);

	/**
	 * @return type of editor attribute value for this editor
	 */
	public abstract String getTaskType();

	/**
	 * @return the generated task
	 */
	public abstract String generateTask();

}
