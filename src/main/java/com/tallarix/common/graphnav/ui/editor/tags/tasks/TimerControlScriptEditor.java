/*
 * Edits a single timer-control task: a script line of the form
 * ogscript.getTimerManager().getTimer('id').command(args); that drives a timer declared in the
 * document. init parses an existing script with TIMER_PREFIX_OBJ, selects the matching timer node
 * in the tree and the matching command, and loads the argument into that command's editor.
 * getScriptResult reverses this, building the script from the current controls. Tree selection
 * runs updateEnablement, which picks the command list and resets the action; action changes run
 * updateSelection, which swaps the editor shown beneath it. createUI must run before any control
 * is touched; each entry point calls it, and it builds the UI only once.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.graphnav.ui.editor.AChildWindowParentHelper;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.tags.TimerTagEditor;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.timers.ContextTimerManager;
import com.tallarix.common.oglml.timers.TimerValueFormat;
import com.tallarix.common.oglml.widgets.ComboTree;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.NamedChoice;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Element;

public class TimerControlScriptEditor extends AChildWindowParentHelper implements ITaskEditor,ITaskEditorProvider
{
	/**
	 * Group 1 is the timer id (letters, digits, dots, whitespace); group 2 is everything after the
	 * dot up to but not including the first semicolon, e.g. for getTimer('T1').setTime(5000);
	 * group 1 is T1 and group 2 is setTime(5000).
	 */
	private static String TIMER_PREFIX_PAT = "\\Qogscript.getTimerManager().getTimer('\\E([A-Za-z0-9\\.\\s]+)\\Q').\\E([^\\Q;\\E]+)";
	private static Pattern TIMER_PREFIX_OBJ = Pattern.compile(TIMER_PREFIX_PAT);

	/**
	 * Multipliers to milliseconds, in ascending order; init relies on this order when it picks the
	 * largest unit that divides an added amount evenly.
	 */
	private static final NamedChoice[]	UNIT_CHOICES	=
	{
		new NamedChoice(1,"Milliseconds"),
		new NamedChoice(1000,"Seconds"),
		new NamedChoice(60*1000,"Minutes"),
		new NamedChoice(60*60*1000,"Hours"),
		new NamedChoice(24*60*60*1000,"Days")
	};

	/**
	 * Commands are matched against script text by prefix of their real command name, in array
	 * order; no real name here is a prefix of another, which keeps that matching unambiguous. The
	 * third argument lists the parameter labels getDescription uses, and null marks a command
	 * without arguments.
	 */
	private static CommandComboOption	START_CMD		= new CommandComboOption("Start Timer","startTimer",new String[] {"Reset"},null,null);
	private static CommandComboOption	STOP_CMD		= new CommandComboOption("Stop Timer","stopTimer",new String[] {"Reset"},null,null);
	private static CommandComboOption	RESET_CMD		= new CommandComboOption("Reset Timer","resetTimer",null,null,null);
	private static CommandComboOption	ADD_CMD			= new CommandComboOption("Add/Remove Time","incrementTime",new String[] {"Value"},null,null);
	private static CommandComboOption	SET_TIME_CMD	= new CommandComboOption("Set Time","setTime",new String[] {"Value"},null,null);
	private static CommandComboOption	SET_START_CMD	= new CommandComboOption("Set Start Time","setStart",new String[] {"Value"},null,null);
	private static CommandComboOption	SET_STOP_CMD	= new CommandComboOption("Set Stop Time","setStop",new String[] {"Value"},null,null);
	private static CommandComboOption	SET_PAT_CMD		= new CommandComboOption("Set Pattern","setPattern",new String[] {"Value"},null,null);

	private static CommandComboOption[] TIMER_COMMANDS = {START_CMD,STOP_CMD,RESET_CMD,SET_TIME_CMD,ADD_CMD,SET_START_CMD,SET_STOP_CMD,SET_PAT_CMD};

	/**
	 * Offered instead of TIMER_COMMANDS when the selected timer element has no start attribute.
	 */
	private static CommandComboOption[] CLOCK_COMMANDS = {START_CMD,STOP_CMD,SET_PAT_CMD,SET_STOP_CMD};

	/**
	 * Set only by updateEnablement; getScriptResult returns null while it is null.
	 */
	private Element selectedTimer = null;

	private JPanel component;
	private JPanel editorArea;
	private ComboTree timerSelection;
	private JComboBox timerActions;
	private JCheckBox startStopBox;
	private JComboBox timerPatterns;
	private JComboBox addTimeUnits;
	private JFormattedTextField addTimeValue;
	private JPanel addTimeControl;
	private JFormattedTextField timerValueSpinner;

	/**
	 * Set only by getDescription and passed back to it from getScriptResult.
	 */
	private CommandComboOption[] eventProperties;


	protected void createUI()
	{
		// The guard makes createUI idempotent, since getComponent, init and getTaskEditor each
		// call it.
		if (this.component != null) { return; }

		JTree tree = new JTree();
		tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
		{
			@Override
			public void valueChanged(TreeSelectionEvent e)
			{
				updateEnablement();
			}

		});
		tree.setRootVisible(false);
		TimerTagEditor.initTreeRenderer(tree);

		timerSelection = new ComboTree(tree);

		timerActions = new JComboBox(TIMER_COMMANDS);
		timerActions.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
			{
				// Every selection change of the action combo, including the ones updateEnablement
				// forces, rebuilds the editor area.
				updateSelection();
			}

		});

		// Shared by Set Time, Set Start Time and Set Stop Time; its pattern is replaced per timer
		// in updateEnablement.
		timerValueSpinner = new JFormattedTextField(new TimerValueFormat("HH:mm:ss"));

		// Editable so a pattern outside the presets can be typed; getScriptResult reads the
		// selected item's text.
		timerPatterns = new JComboBox(new String[] {"HH:mm:ss","mm:ss","ss","h:mm:ss a","h:mm","MMMM dd, yyyy h:mm:ss a"});
		timerPatterns.setEditable(true);

		addTimeControl = new JPanel(new BorderLayout());
		addTimeValue = new JFormattedTextField(new TimerValueFormat("HH:mm:ss"));
		addTimeUnits = new JComboBox(UNIT_CHOICES);
		addTimeControl.add(addTimeValue,BorderLayout.CENTER);
		addTimeControl.add(addTimeUnits,BorderLayout.EAST);

		startStopBox = new JCheckBox("Reset Timer");

		component = new JPanel(new GridBagLayout());
		editorArea = new JPanel(new BorderLayout());

		AbstractOGLMLEditor.addParameter(this.component,"Timer:",timerSelection.getComboControl(),true,false);
		AbstractOGLMLEditor.addParameter(this.component,"Action:",timerActions,true,false);
		AbstractOGLMLEditor.addParameter(this.component,"",editorArea,true,true);
	}


	@Override
	public String getTypeID()
	{
		return "timercontrol";
	}


	@Override
	public String getTypeName()
	{
		return "Timer Control";
	}


	public void init(ISimpleContext context,String script,CommandComboOption[] eventProperties)
	{
		this.createUI();

		// Defaults before parsing: time zero and an added amount of zero, kept when the script
		// carries no value for them.
		Date dateValue = new Date(); dateValue.setTime(0);
		this.timerValueSpinner.setValue(dateValue);
		this.addTimeValue.setValue(0);

		// Without a timer tree the combo is made non-editable and the tree keeps its previous
		// model.
		SimpleTreeNode tn = ContextTimerManager.initTree((Element)context.getAttribute("documentElement"));
		if (tn != null)
			this.timerSelection.getTree().setModel(new DefaultTreeModel(tn));
		else
			this.timerSelection.setEditable(false);

		String timerID = null, scriptPart = null;
		if (script != null)
		{
			Matcher match = TIMER_PREFIX_OBJ.matcher(script);
			if (match.find())
			{
				timerID = match.group(1);
				scriptPart = match.group(2);
			}
		}

		// Clearing the selection and calling updateEnablement directly resets selectedTimer and
		// the action list even if clearing fires no selection event.
		this.timerSelection.getTree().setSelectionPath(null);
		this.updateEnablement();
		// getRowCount is re-read on each pass, so rows revealed by expanding row i are visited
		// later in the same loop and the whole tree ends up expanded. Selecting the matching row
		// fires updateEnablement, which resets the action to its first entry; that is why the
		// action is restored only after this loop. If several elements share the id, the last one
		// wins.
		for (int i=0;i<this.timerSelection.getTree().getRowCount();i++)
		{
			TreePath path = this.timerSelection.getTree().getPathForRow(i);
			this.timerSelection.getTree().expandPath(path);
			if (timerID != null)
			{
				Object lastElement = path.getLastPathComponent();
				if (lastElement instanceof SimpleTreeNode)
				{
					SimpleTreeNode last = (SimpleTreeNode)lastElement;
					if (last.getObject() instanceof Element)
					{
						Element element = (Element)last.getObject();
						if (element.hasAttribute("id") && element.getAttribute("id").equals(timerID))
						{
							this.timerSelection.getTree().setSelectionPath(path);
						}
					}
				}
			}
		}

		if (scriptPart != null)
		{
			CommandComboOption selectionOption = null;
			// Searches the current model, TIMER_COMMANDS or CLOCK_COMMANDS depending on the
			// selected timer; a command not in it leaves selectionOption null, so no value is
			// loaded.
			for (int i=0;i<this.timerActions.getItemCount();i++)
			{
				Object item = this.timerActions.getItemAt(i);
				if (item instanceof CommandComboOption && scriptPart.startsWith(((CommandComboOption)item).getRealCmd()))
				{
					selectionOption = (CommandComboOption)item;
					this.timerActions.setSelectedItem(item);
					break;
				}
			}

			// Quoted arguments are taken between the first and last quote, others between the
			// first '(' and the last ')': setPattern('mm:ss') gives mm:ss and incrementTime(60000)
			// gives 60000.
			String valueStr = scriptPart;
			if (valueStr.indexOf("'") >= 0)
				valueStr = scriptPart.substring(scriptPart.indexOf("'")+1,scriptPart.lastIndexOf("'"));
			else
				valueStr = scriptPart.substring(scriptPart.indexOf("(")+1,scriptPart.lastIndexOf(")"));
			if (selectionOption == START_CMD || selectionOption == STOP_CMD)
			{
				this.startStopBox.setSelected("true".equals(valueStr));
			}
			else if (selectionOption == ADD_CMD)
			{
				// Use the largest unit that divides the amount evenly
				NamedChoice lastOne = null;
				// Every amount divides by 1, so lastOne is at least Milliseconds. For 7200000 the
				// loop passes Seconds, Minutes and Hours and stops at Days, giving 2 Hours; 90000
				// stops at Minutes, giving 90 Seconds; 0 divides by every unit and gives 0 Days.
				long addAmt = Long.parseLong(valueStr);
				for (NamedChoice choice: UNIT_CHOICES)
				{
					if (addAmt % choice.getValue() != 0)
					{
						break;
					}
					lastOne = choice;
				}
				this.addTimeValue.setValue((int)(addAmt / lastOne.getValue()));
				this.addTimeUnits.setSelectedItem(lastOne);
			}
			else if (selectionOption == SET_PAT_CMD)
			{
				// Reverses the escaping of quotes that getScriptResult applies to the pattern.
				this.timerPatterns.setSelectedItem(valueStr.replace("\\'","'"));
			}
			else if (selectionOption == SET_START_CMD || selectionOption == SET_STOP_CMD || selectionOption == SET_TIME_CMD)
			{
				this.timerValueSpinner.setValue(Long.parseLong(valueStr));
			}


		}
	}


	@Override
	public ITaskEditor getTaskEditor(IStyledElementContext context,String script,CommandComboOption[] eventProperties)
	{
		// Returns null when the context has no accessible timers, so no editor is offered.
		if (!this.isAvailable(context)) { return null; }
		this.createUI();
		this.init(context,script,eventProperties);
		return this;
	}


	@Override
	public String getDescription(IStyledElementContext context,String script,CommandComboOption[] eventProperties)
	{
		// Stored even when script is null, because getScriptResult later passes this field back
		// in.
		this.eventProperties = eventProperties;
		if (script == null) { return null; }

		Matcher match = TIMER_PREFIX_OBJ.matcher(script);
		if (match.find())
		{
			String timerID = match.group(1);
			String timerAction = match.group(2);

			CommandComboOption optionUsed = null;
			for (CommandComboOption option : TIMER_COMMANDS)
			{
				if (timerAction.startsWith(option.getRealCmd()))
				{
					optionUsed = option;
					break;
				}
			}

			if (optionUsed != null)
			{
				// Strips the command name, its '(' and the trailing ')': setTime(5000) leaves
				// 5000, while resetTimer() leaves an empty string, which adds nothing to the
				// description.
				String timerActionDescription = timerAction.substring(optionUsed.getRealCmd().length()+1,timerAction.length()-1);
				String[] params = optionUsed.getParams();
				if (timerActionDescription.length() > 0)
				{
					String[] strs = timerActionDescription.split("\\s*\\Q,\\E\\s*");
					// Arguments are labelled only when their count equals the parameter list, so
					// startTimer(true) becomes " (Reset=true)" and setTime(5000) gives
					// "TimerAction: T1 : Set Time (Value=5000)"; a pattern containing a comma
					// splits into too many parts and is shown raw in parentheses.
					if (params == null || params.length != strs.length)
						timerActionDescription = new StringBuilder(" (").append(timerActionDescription).append(")").toString();
					else
					{
						StringBuffer buff = new StringBuffer(" (");
						for (int i=0;i<params.length;i++)
						{
							if (i>0) { buff.append(", "); }
							buff.append(params[i]).append("=").append(strs[i]);
						}
						buff.append(")");
						timerActionDescription = buff.toString();
					}
				}

				return new StringBuilder("TimerAction: ").append(timerID).append(" : ").append(optionUsed.getCmdName()).append(timerActionDescription).toString();
			}
		}

		// Scripts that do not match, or whose command is unknown, are described by their trimmed
		// text.
		return script.trim();
	}


	@Override
	public Component getComponent()
	{
		this.createUI();
		return this.component;
	}


	@Override
	public TaskResult getScriptResult()
	{
		// Null means no result: no timer or action selected, a unit that is not a unit choice, or
		// a time field that fails to parse.
		if (this.selectedTimer == null) { return null; }
		Object selectionOption = timerActions.getSelectedItem();
		if (!(selectionOption instanceof CommandComboOption)) { return null; }
		CommandComboOption cmd = (CommandComboOption)selectionOption;

		String scriptStr = null;
		// Start and Stop are checked first because they have a parameter but take the checkbox as
		// a boolean, e.g. startTimer(true);.
		if (cmd == START_CMD || cmd == STOP_CMD)
		{
			scriptStr = new StringBuilder(cmd.getRealCmd()).append("(").append(startStopBox.isSelected()).append(");").toString();
		}
		else if (cmd.getParams() == null)
			scriptStr = new StringBuilder(cmd.getRealCmd()).append("();").toString();
		else if (cmd == ADD_CMD)
		{
			long value = ((Number)this.addTimeValue.getValue()).longValue();
			Object unitChoice = this.addTimeUnits.getSelectedItem();
			if (!(unitChoice instanceof NamedChoice)) { return null; }
			// Converts to milliseconds: 2 with Hours gives incrementTime(7200000);, which init
			// maps back to 2 Hours.
			value *= ((NamedChoice)unitChoice).getValue();
			scriptStr = new StringBuilder(cmd.getRealCmd()).append("(").append(value).append(");").toString();
		}
		else if (cmd == SET_PAT_CMD)
			scriptStr = new StringBuilder(cmd.getRealCmd()).append("('").append(this.timerPatterns.getSelectedItem().toString().replace("'","\\'")).append("');").toString();
		else if (cmd == SET_START_CMD || cmd == SET_STOP_CMD || cmd == SET_TIME_CMD)
		{
			try
			{
				// commitEdit pushes typed text into the value first; text the format rejects ends
				// the method with null instead of using the previous value.
				this.timerValueSpinner.commitEdit();
				scriptStr = new StringBuilder(cmd.getRealCmd()).append("(").append(((Number)this.timerValueSpinner.getValue()).longValue()).append(");").toString();
			}
			catch (ParseException e) { return null; }
		}

		if (scriptStr != null)
		{
			// The prefix fits TIMER_PREFIX_PAT, so init and getDescription can parse the result
			// back; the description is built from this full script with a null context.
			scriptStr = new StringBuilder("ogscript.getTimerManager().getTimer('").append(this.selectedTimer.getAttribute("id")).append("').").append(scriptStr).toString();
			return new TaskResult(TaskResult.ResultType.OGScript,this.getTypeID(),scriptStr,this.getDescription(null,scriptStr,this.eventProperties));
		}
		return null;
	}


	@Override
	public String toString()
	{
		return getTypeName();
	}


	@Override
	public boolean isAvailable(IStyledElementContext context)
	{
		return ContextTimerManager.hasAccessibleTimers(context);
	}


	private void updateEnablement()
	{
		// Recomputed from the tree on every call; only a node whose object is a DOM Element counts
		// as a timer.
		this.selectedTimer = null;
		TreePath path = this.timerSelection.getTree().getSelectionPath();
		if (path != null)
		{
			Object obj = path.getLastPathComponent();
			if (obj instanceof SimpleTreeNode)
			{
				obj = ((SimpleTreeNode)obj).getObject();
				if (obj instanceof Element)
					selectedTimer = (Element)obj;
			}
		}


		if (this.selectedTimer == null)
		{
			this.timerActions.setEnabled(false);
			this.editorArea.removeAll();
		}
		else
		{
			((TimerValueFormat)this.timerValueSpinner.getFormatter()).setPattern(this.selectedTimer.getAttribute("pattern"));
			// Setting the same value again redraws the field text under the pattern set just
			// above.
			this.timerValueSpinner.setValue(this.timerValueSpinner.getValue());
			if (!this.selectedTimer.hasAttribute("start"))
				this.timerActions.setModel(new DefaultComboBoxModel(CLOCK_COMMANDS));
			else
				this.timerActions.setModel(new DefaultComboBoxModel(TIMER_COMMANDS));

			this.timerActions.setEnabled(true);

			// Setting -1 then 0 guarantees a selection event, so updateSelection rebuilds the
			// editor area for the first command even when that item was already selected.
			this.timerActions.setSelectedIndex(-1);
			this.timerActions.setSelectedIndex(0);
		}
	}

	private void updateSelection()
	{
		this.editorArea.removeAll();
		Object selectionOption = timerActions.getSelectedItem();
		// Null occurs at the -1 step in updateEnablement; the area is then left empty.
		if (selectionOption == null) { return; }
		if (selectionOption == START_CMD || selectionOption == STOP_CMD)
		{
			this.editorArea.add(this.startStopBox,BorderLayout.NORTH);
		}
		else if (selectionOption == RESET_CMD)
		{
			// No editor required!
		}
		else if (selectionOption == ADD_CMD)
		{
			this.editorArea.add(this.addTimeControl,BorderLayout.NORTH);
		}
		else if (selectionOption == SET_PAT_CMD)
		{
			this.editorArea.add(this.timerPatterns,BorderLayout.NORTH);
		}
		else if (selectionOption == SET_START_CMD || selectionOption == SET_STOP_CMD || selectionOption == SET_TIME_CMD)
		{
			this.editorArea.add(this.timerValueSpinner,BorderLayout.NORTH);
		}

		// Once shown, the parent is resized to its preferred size so it fits the newly added
		// editor.
		if (this.editorArea.isDisplayable())
			this.component.getParent().setSize(this.component.getParent().getPreferredSize());
	}

}
