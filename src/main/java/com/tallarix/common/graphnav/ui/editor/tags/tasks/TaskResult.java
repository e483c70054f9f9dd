package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;

import java.util.Collection;

/**
 * The result of a task editor: the task text, its task type, the description the task list
 * shows, and whether a device was added plus extra fixers to run over the new task element.
 */
public class TaskResult {

	/** What the result object is (only OGScript text). */
	public enum ResultType {
		OGScript
	}

	private final String taskType;
	private final Object resultObject;
	private final String description;
	private final boolean deviceAdded;
	private final Collection<IReplacementFixer> additionalReplacementFixers;

	public TaskResult(ResultType type, String taskType, Object resultObject, String description) {
		this(type, taskType, resultObject, description, false, null);
	}

	public TaskResult(ResultType type, String taskType, Object resultObject, String description, boolean deviceAdded,
			Collection<IReplacementFixer> additionalReplacementFixers) {
		this.taskType = taskType;
		this.resultObject = resultObject;
		this.description = description;
		this.deviceAdded = deviceAdded;
		this.additionalReplacementFixers = additionalReplacementFixers;
	}

	public Object getResultObject() {
		return resultObject;
	}

	public String getTaskType() {
		return taskType;
	}

	public Collection<IReplacementFixer> getAdditionalReplacementFixers() {
		return additionalReplacementFixers;
	}

	public boolean isDeviceAdded() {
		return deviceAdded;
	}

	/** @return the description, or the task text when there is none */
	@Override
	public String toString() {
		return description != null ? description : String.valueOf(resultObject);
	}
}
