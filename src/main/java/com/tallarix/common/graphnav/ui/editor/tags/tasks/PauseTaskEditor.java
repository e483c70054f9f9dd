/*
 * Edits a pause task, which is either a fixed delay or a script whose return value is the delay in
 * milliseconds. getTaskEditor builds the Swing form on first use through createUI, then loads a
 * stored script. An all-digit string is shown as a number in the largest unit that divides it
 * exactly, and anything else goes into the script area. getScriptResult reverses this, turning the
 * spinner value and unit into a millisecond string or returning the typed script, and
 * getDescription turns either form into a one-line summary. The script area reads its context from
 * mostRecentContext, which getTaskEditor sets and getDescription clears.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.graphnav.ui.OGScriptTextAreaContainer;
import com.tallarix.common.graphnav.ui.editor.AChildWindowParentHelper;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class PauseTaskEditor extends AChildWindowParentHelper implements ITaskEditor, ITaskEditorProvider {
	private JComponent			component;
	private JSpinner			pauseTime;
	private JComboBox			timeUnits;
	private OGScriptTextAreaContainer		conditionField;
	/**
	 * Remembered from the last getDescription call and passed back unchanged when getScriptResult
	 * builds its own description.
	 */
	private CommandComboOption[]		eventProperties;
	private JRadioButton		specificTime;
	private JRadioButton		function;
	private IStyledElementContext	mostRecentContext;

	/**
	 * Builds the form only once, with pauseTime serving as the built flag, so every entry point
	 * can call this first. Both radio buttons share one ButtonGroup and one listener, so picking
	 * either re-runs updateEnablement.
	 */
	protected void createUI() {
		if (pauseTime != null) {
			//already done
			return;
		}
		specificTime = new JRadioButton("Pause for a specific time");
		function = new JRadioButton("Pause for time (in milliseconds) returned by this code");
		ActionListener	listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnablement();
			}
		};
		specificTime.addActionListener(listener);
		function.addActionListener(listener);
		
		ButtonGroup	bg = new ButtonGroup();
		bg.add(specificTime);
		bg.add(function);
		
		specificTime.setSelected(true);
		// Defaults to 500 with a minimum of 1. The unit labels below are matched by exact text in
		// getScriptResult and getTaskEditor, so renaming one changes which branch runs.
		pauseTime = new JSpinner(new SpinnerNumberModel(500, 1, Integer.MAX_VALUE, 1));
		timeUnits = new JComboBox(new String[]{"Milliseconds", "Frames (60fps)", "Frames (30fps)", "Frames (50fps)", "Frames (25fps)", "Frames (24fps)", "Seconds", "Minutes"});
		
		// This anonymous subclass takes its editing context from mostRecentContext rather than a
		// fixed one, so it follows whatever getTaskEditor last received.
		conditionField = new OGScriptTextAreaContainer(null) {
			private static final long serialVersionUID = 2135878607089942490L;
			public IStyledElementContext getCurrentContext() {
				return mostRecentContext;
			}
		};

		JPanel	uiPanel = new JPanel(new GridBagLayout());
		uiPanel.add(specificTime, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
				new Insets(5, 5, 5, 5), 0, 0));
		uiPanel.add(pauseTime, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
				new Insets(5, 5, 5, 5), 0, 0));
		uiPanel.add(timeUnits, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
				new Insets(5, 5, 5, 5), 0, 0));
		uiPanel.add(function, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, 
				new Insets(5, 5, 5, 5), 0, 0));
		uiPanel.add(conditionField, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, 
				new Insets(5, 5, 5, 5), 0, 0));
		
		component = uiPanel;
	}

	@Override
	public String getTypeID() {
		return "pause";
	}

	@Override
	public String getTypeName() {
		return "Pause";
	}

	@Override
	public boolean isAvailable(IStyledElementContext context) {
		return true;
	}

	/**
	 * Only the inputs for the selected mode stay enabled. The other mode's inputs keep their
	 * values but are greyed out.
	 */
	protected void updateEnablement() {
		if (specificTime.isSelected()) {
			conditionField.setEnabled(false);
			pauseTime.setEnabled(true);
			timeUnits.setEnabled(true);
		} else {
			conditionField.setEnabled(true);
			pauseTime.setEnabled(false);
			timeUnits.setEnabled(false);
		}
	}
	
	@Override
	public ITaskEditor getTaskEditor(IStyledElementContext context, String script, CommandComboOption[] eventProperties) {
		createUI();

		// The template palette is shown unless the showScriptPalette system property is exactly
		// "false", so a missing property leaves it shown.
		conditionField.editor.showTemplates.setSelected(!"false".equals(System.getProperty("showScriptPalette")));
		// The script area is reset to the default script on every call so that text from an
		// earlier task does not linger. A non-numeric script below overwrites it.
		conditionField.setScript(ScriptType.TASK, "return 500; //wait 0.5 seconds", this);
		this.mostRecentContext = context;

		// Only a plain run of digits counts as a fixed delay. Anything else, even " 500" with a
		// leading space, is treated as code.
		if (script != null && script.matches("^\\d+$")) {
			specificTime.setSelected(true);

			int	rateVal = StringParseUtils.parseInt(script);
			// Picks the largest exact unit: 1500 stays 1500 Milliseconds, 3000 becomes 3 Seconds
			// and 120000 becomes 2 Minutes. Frame units are never restored, so 2 frames at 60fps,
			// saved as 34, reopens as 34 Milliseconds.
			if (rateVal % 1000 != 0) {
				pauseTime.setValue(rateVal);
				timeUnits.setSelectedItem("Milliseconds");
			} else if (rateVal % 60000 != 0) {
				pauseTime.setValue(rateVal / 1000);
				timeUnits.setSelectedItem("Seconds");
			} else {
				pauseTime.setValue(rateVal / 60000);
				timeUnits.setSelectedItem("Minutes");
			}
		} else if (script != null) {
			function.setSelected(true);
			conditionField.setScript(ScriptType.TASK, script, this);
		} else {
			specificTime.setSelected(true);
		}
		updateEnablement();
		return this;
	}

	@Override
	public String getDescription(IStyledElementContext context, String script, CommandComboOption[] eventProperties) {
		// The context is also cleared when getScriptResult calls this method to build its
		// description.
		this.mostRecentContext = null;
		this.eventProperties = eventProperties;
		if (script == null) {
			return null;
		}
		
		// Uses the same unit choice as getTaskEditor, so the summary shows the unit the editor
		// will reopen with.
		if (script != null && script.matches("^\\d+$")) {
			int	rateVal = StringParseUtils.parseInt(script);
			if (rateVal % 1000 != 0) {
				return "Pause for " + rateVal + "ms";
			} else if (rateVal % 60000 != 0) {
				return "Pause for " + (rateVal/1000) + " seconds";
			} else {
				return "Pause for " + (rateVal / 60000) + " minutes";
			}
		} else {
			return "Pause for function result: " + script.trim();
		}
	}

	@Override
	public Component getComponent() {
		createUI();
		return component;
	}

	@Override
	public TaskResult getScriptResult() {
		if (function.isSelected()) {
			return new TaskResult(TaskResult.ResultType.OGScript,
					getTypeID(), 
					conditionField.getScript(), 
					getDescription(null, conditionField.getScript(), eventProperties));
		} else {
			int	rateV = ((Number) pauseTime.getValue()).intValue();
			// Clamped to at least 1 in case the spinner holds a smaller value.
			rateV = Math.max(1, rateV);
			
			Object	selection = timeUnits.getSelectedItem();
			// With no unit selected, the value is read as seconds.
			if (selection == null) {
				selection = "Seconds";
			}
			
			if (selection.toString().equals("Milliseconds")) {
				//do nothing
			} else if (selection.toString().equals("Seconds")) {
				// Multiplied as a long and capped at Integer.MAX_VALUE so that large spinner
				// values do not wrap to negative.
				rateV = (int)Math.min(Integer.MAX_VALUE, rateV * 1000L);
			} else if (selection.toString().equals("Frames (60fps)")) {
				// Frame counts round up to whole milliseconds: 5 frames at 24fps is 5 × 41.67 =
				// 208.33, which gives 209. A double too large for an int becomes Integer.MAX_VALUE
				// on the cast.
				rateV = (int)Math.ceil(rateV * (1000.0/60));
			} else if (selection.toString().equals("Frames (50fps)")) {
				rateV = (int)Math.ceil(rateV * (1000.0/50));
			} else if (selection.toString().equals("Frames (30fps)")) {
				rateV = (int)Math.ceil(rateV * (1000.0/30));
			} else if (selection.toString().equals("Frames (25fps)")) {
				rateV = (int)Math.ceil(rateV * (1000.0/25));
			} else if (selection.toString().equals("Frames (24fps)")) {
				rateV = (int)Math.ceil(rateV * (1000.0/24));
			} else { //minutes
				rateV = (int)Math.min(Integer.MAX_VALUE, rateV * 1000L * 60);
			}
			return new TaskResult(TaskResult.ResultType.OGScript,
					getTypeID(), 
					String.valueOf(rateV), 
					getDescription(null, String.valueOf(rateV), eventProperties));
		}
	}

	@Override
	public String toString() {
		return getTypeName();
	}
}
