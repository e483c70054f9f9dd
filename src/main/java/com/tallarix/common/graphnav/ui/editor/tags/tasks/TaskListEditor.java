/*
 * Shows and edits the child elements of an OGLML element whose tag equals taskTagName, as a Swing
 * list of TaskResult entries. init builds the panel if needed, turns each matching child into a
 * list entry and clears the dirty flag. The add, edit, delete and move buttons change the list
 * model and mark it dirty. fixReplacement removes every matching child from the replacement
 * element and appends one new child per list entry. The optional trigger field is copied from the
 * "gpi" attribute on load and written back to it. Both getComponent and init call createUI, which
 * builds the panel only once, and fixReplacement relies on that panel existing.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.ISubOGLMLEditor;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.swingbean.dialog.IStateValidator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TaskListEditor implements ISubOGLMLEditor, IStateValidator
{
	/**
	 * The fully qualified class name, returned by getFixerID.
	 */
	public static final String	FIXER_ID	= TaskListEditor.class.getName();

	private static enum MoveType
	{
		First, Up, Down, Last
	};

	/**
	 * Created on the first add or edit and reused after that.
	 */
	private SingleTaskEditorDialog	dlg	= null;

	/**
	 * Passed unchanged to the dialog and to the registry's description lookup.
	 */
	private CommandComboOption[]	eventProperties;

	/**
	 * Tag of the children treated as tasks, used both when loading in init and when rewriting in
	 * fixReplacement.
	 */
	private String					taskTagName;
	private JPanel					taskEditor;

	private JList					taskList;

	private JTextField				gpiTrigger;
	private JButton			buttonAdd, buttonEdit, buttonDelete,
							buttonMoveFirst, buttonMoveUp, buttonMoveDown, buttonMoveLast;
	/**
	 * Set by init; addTask and editTask read the drop acceptor from it, so they need init to have
	 * run first.
	 */
	private IStyledElementContext	ctx;

	/**
	 * Decides whether the trigger field is built and whether a gpi attribute is kept.
	 */
	private boolean					allowGPI;

	/**
	 * Set by every list change that actually moves or alters an entry, and cleared at the end of
	 * init.
	 */
	private boolean dirty = false;

	public TaskListEditor(String taskTagName, CommandComboOption[] eventProperties, boolean allowGPI)
	{
		this.allowGPI = allowGPI;
		this.taskTagName = taskTagName;
		this.eventProperties = eventProperties;
	}

	@Override
	public Element fixReplacement(IOGLMLEditor editor, Element replacement)
				throws OGLMLException
	{
		// A null replacement is passed straight through.
		if (replacement == null)
			return null;

		// A blank or whitespace-only trigger removes the attribute, so "  " leaves no gpi. When
		// allowGPI is false, any existing gpi is removed as well.
		if (allowGPI && gpiTrigger != null && !gpiTrigger.getText().trim().isEmpty())
			replacement.setAttribute("gpi", gpiTrigger.getText().trim());
		else
			replacement.removeAttribute("gpi");

		NodeList nl = replacement.getChildNodes();

		// first remove ALL of our old task items
		Collection<Element> toRemove = new LinkedList<Element>();
		for (int i = 0; i < nl.getLength(); i++)
		{
			Node node = nl.item(i);
			if (!(node instanceof Element))
				continue;

			if (((Element) node).getTagName().equals(taskTagName))
				toRemove.add((Element) node);
		}
		// Removal waits until the scan is done because getChildNodes returns a live NodeList.
		// Removing inside the indexed loop would shift the later nodes and skip the node after
		// each removed one.
		for (Element elem: toRemove)
			replacement.removeChild(elem);

		// now, add a new task entry for each item in the listbox

		for (int i = 0; i < taskList.getModel().getSize(); i++)
		{
			// Entries that are not TaskResult are skipped. New elements are appended at the end,
			// so the task children follow any other children wherever the old ones sat.
			Object task = taskList.getModel().getElementAt(i);
			if (!(task instanceof TaskResult))
				continue;

			Element newElem = replacement.getOwnerDocument().createElement(taskTagName);

			// init reads back this text content and the tasktype attribute, so a save and reload
			// round-trips each entry.
			newElem.setTextContent(((TaskResult) task).getResultObject().toString());
			newElem.setAttribute("tasktype", ((TaskResult) task).getTaskType());

			// allows the task to alter the element before committing it to the replacement
			Collection<IReplacementFixer> additionalReplacementFixers = ((TaskResult) task)
						.getAdditionalReplacementFixers();
			// The fixers are chained in collection order, each receiving the element returned by
			// the previous one. The last result is what gets appended.
			if (additionalReplacementFixers != null)
			{
				for (IReplacementFixer replacementFixer: additionalReplacementFixers)
				{
					newElem = replacementFixer.fixReplacement(editor, newElem);
				}
			}

			replacement.appendChild(newElem);
		}

		return replacement;

	}

	@Override
	public Component getComponent()
	{
		// Repeated calls return the same panel because createUI returns early once it is built.
		createUI();
		return taskEditor;
	}

	@Override
	public String getName()
	{
		return "Tasks";
	}

	@Override
	public String getFixerID()
	{
		return FIXER_ID;
	}

	public void createUI()
	{
		if (taskEditor != null)
			return;
		taskEditor = new JPanel(new BorderLayout());
		JLabel header = new JLabel("Tasks");
		UIUtils.formatHeader(header);

		if (allowGPI)
		{
			JPanel headerPanel = new JPanel(new GridBagLayout());

			// Row 0 holds the label, the field and the help button. Row 1 holds the header,
			// spanning all three columns with full weight.
			headerPanel.add(new JLabel("Trigger ID: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.EAST,
						GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
			gpiTrigger = new JTextField();
			gpiTrigger.setColumns(40);
			headerPanel.add(gpiTrigger, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
			headerPanel.add(UIUtils.createHelpButton(
						"Trigger ID is the name or number to use for remotely triggering this task via RossTalk, VDCP, or HTTP.\nYou can enable remote trigger capabilities by configuring them in the top-level container of your panel.\nA task can check whether or not it was called via Trigger ID with the following code: if (event != null && event.getTrigger && event.getTrigger() != null)\nState information may also be passed to the event: if (event != null && event.getState && event.getState() != null)",
						false, true), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
			headerPanel.add(header, new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
			taskEditor.add(headerPanel, BorderLayout.NORTH);
		}
		else
			taskEditor.add(header, BorderLayout.NORTH);

		taskList = new JList();
		taskList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// A left-button double-click on a selected entry opens it for editing.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 && TaskListEditor.this.taskList
							.getSelectedValue() != null)
					editTask();
			}

		});
		taskList.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				updateEnablement();
			}
		});
		// The starting width 290 fits inside the 300-wide scroll pane. The resize listener then
		// matches the cell width to the visible viewport, and because the horizontal bar is never
		// shown, entries follow the pane's width.
		taskList.setFixedCellWidth(290);
		JScrollPane jsp = new JScrollPane(taskList, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		jsp.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				taskList.setFixedCellWidth((int) jsp.getViewport().getVisibleRect().getWidth());
			}
		});
		jsp.setPreferredSize(new Dimension(300, 150));

		UIUtils.formatInsetJPanel(taskEditor);

		JPanel bottomButtons = new JPanel(new GridLayout(1, 0));

		// One listener serves all seven buttons, telling them apart by the identity of the event
		// source.
		ActionListener al = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (e.getSource() == buttonAdd)
					addTask();
				else if (e.getSource() == buttonEdit)
					editTask();
				else if (e.getSource() == buttonDelete)
					deleteTask();

				else if (e.getSource() == buttonMoveFirst)
					moveTask(MoveType.First);
				else if (e.getSource() == buttonMoveUp)
					moveTask(MoveType.Up);
				else if (e.getSource() == buttonMoveDown)
					moveTask(MoveType.Down);
				else if (e.getSource() == buttonMoveLast)
					moveTask(MoveType.Last);
			}
		};

		buttonAdd = new JButton("Add");
		buttonAdd.addActionListener(al);
		bottomButtons.add(buttonAdd);
		buttonEdit = new JButton("Edit");
		buttonEdit.addActionListener(al);
		bottomButtons.add(buttonEdit);
		buttonDelete = new JButton("Delete");
		buttonDelete.addActionListener(al);
		bottomButtons.add(buttonDelete);
		JPanel movebuttons = new JPanel(new GridLayout(0, 1));

		buttonMoveFirst = new JButton("First");
		buttonMoveFirst.addActionListener(al);
		movebuttons.add(buttonMoveFirst);

		buttonMoveUp = new JButton("Move Up");
		buttonMoveUp.addActionListener(al);
		movebuttons.add(buttonMoveUp);
		buttonMoveDown = new JButton("Move Down");
		buttonMoveDown.addActionListener(al);
		movebuttons.add(buttonMoveDown);
		buttonMoveLast = new JButton("Last");
		buttonMoveLast.addActionListener(al);
		movebuttons.add(buttonMoveLast);

		taskEditor.add(bottomButtons, BorderLayout.SOUTH);
		taskEditor.add(movebuttons, BorderLayout.EAST);
		taskEditor.add(jsp, BorderLayout.CENTER);
		// Nothing is selected yet, so every button except Add starts disabled.
		updateEnablement();
	}

	public void init(IStyledElementContext context, Element element)
	{
		createUI();
		ctx = context;

		if (allowGPI && gpiTrigger != null && element != null)
			gpiTrigger.setText(element.getAttribute("gpi"));

		// A fresh model replaces the old one on each init, discarding any earlier entries.
		DefaultListModel model = new DefaultListModel();
		if (element != null)
		{
			NodeList nl = element.getChildNodes();

			for (int i = 0; i < nl.getLength(); i++)
			{
				Node node = nl.item(i);
				if (!(node instanceof Element))
					continue;

				if (taskTagName.equals(((Element) node).getTagName()))
				{
					// A child without tasktype falls back to the type id of the registry's default
					// editor.
					String taskType = ((Element) node).hasAttribute("tasktype")
								? ((Element) node).getAttribute("tasktype")
								: TaskEditorRegistry.getDefault().getDefaultEditor().getTypeID();

					// The text is trimmed, and every loaded entry gets the OGScript result type.
					TaskResult result = new TaskResult(TaskResult.ResultType.OGScript, taskType, ((Element) node).getTextContent().trim(),
								TaskEditorRegistry.getDefault().getDescription(taskType, context,
											((Element) node).getTextContent().trim(), eventProperties));

					model.addElement(result);
				}
			}
		}

		taskList.setModel(model);

		updateEnablement();

		// Loading is not a user change, so the freshly filled list starts clean.
		markClean();
	}

	protected void updateEnablement()
	{
		// The six selection-dependent buttons are enabled exactly when something is selected; Add
		// is never disabled here.
		Object listValue = taskList.getSelectedValue();

		buttonEdit.setEnabled(listValue != null);
		buttonDelete.setEnabled(listValue != null);

		buttonMoveUp.setEnabled(listValue != null);
		buttonMoveDown.setEnabled(listValue != null);
		buttonMoveFirst.setEnabled(listValue != null);
		buttonMoveLast.setEnabled(listValue != null);
	}

	protected void addTask()
	{
		if (dlg == null)
			dlg = new SingleTaskEditorDialog();
		// Without a drop acceptor in the context, nothing happens and the dialog is not shown.
		Object acceptor = ctx.getAttribute(ISelectionAcceptor.KEY_DROP_ACCEPTOR);
		if (acceptor == null)
			return;
		TaskResult result = dlg.showEditor(taskEditor, null, ctx, null, eventProperties);
		if (result != null)
		{
			// The new entry goes right after the selection, or at the end when nothing is
			// selected. For example, with index 1 of 3 selected, it lands at index 2.
			if (taskList.getSelectedIndex() < 0)
				((DefaultListModel) taskList.getModel()).addElement(result);
			else
				((DefaultListModel) taskList.getModel()).add(taskList.getSelectedIndex() + 1, result);
			taskList.setSelectedValue(result, true);
			
			if (result.isDeviceAdded() && acceptor instanceof ISelectionAcceptor)
				((ISelectionAcceptor) acceptor).makeNextRebuildComplete();
			
			markDirty();
		}
	}

	protected void editTask()
	{
		Object listElement = taskList.getSelectedValue();
		if (!(listElement instanceof TaskResult))
			return;
		if (dlg == null)
			dlg = new SingleTaskEditorDialog();
		Object acceptor = ctx.getAttribute(ISelectionAcceptor.KEY_DROP_ACCEPTOR);
		if (acceptor == null)
			return;

		TaskResult task = (TaskResult) listElement;
		TaskResult result = dlg.showEditor(taskEditor, task.getTaskType(), ctx, task.getResultObject().toString(),
					eventProperties);
		if (result != null)
		{
			((DefaultListModel) taskList.getModel()).add(((DefaultListModel) taskList.getModel()).indexOf(task), result);
			((DefaultListModel) taskList.getModel()).removeElement(task);
			taskList.setSelectedValue(result, true);
			
			// When the dialog reports an added device, the acceptor's makeNextRebuildComplete is
			// called, the same as in addTask.
			if (result.isDeviceAdded() && acceptor instanceof ISelectionAcceptor)
				((ISelectionAcceptor) acceptor).makeNextRebuildComplete();
			
			markDirty();
		}
	}

	protected void deleteTask()
	{
		Object listElement = taskList.getSelectedValue();
		if (!(listElement instanceof TaskResult))
			return;

		// The task is removed only when the user picks Yes; No or closing the dialog keeps it.
		if (JOptionPane.showConfirmDialog(SwingUtilities.getRootPane(buttonDelete),
					"Are you sure you want to delete this task?", "Delete Task",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
			return;

		TaskResult task = (TaskResult) listElement;
		((DefaultListModel) taskList.getModel()).removeElement(task);
		markDirty();
	}

	protected void moveTask(MoveType moveType)
	{
		Object listElement = taskList.getSelectedValue();
		if (!(listElement instanceof TaskResult))
			return;

		DefaultListModel model = (DefaultListModel) taskList.getModel();

		switch (moveType)
		{
			case First:
				// Every case first checks the current position, so a move that would change
				// nothing does not mark the editor dirty.
				if (model.indexOf(listElement) != 0)
				{
					model.removeElement(listElement);
					model.add(0, listElement);
					markDirty();
				}
				break;
			case Up:
				// Up: an entry at index 2 is removed and put back at index 1. At index 0 nothing
				// happens.
				int oldIndex = model.indexOf(listElement);
				if (oldIndex != 0)
				{
					oldIndex--;
					model.removeElement(listElement);
					model.add(oldIndex, listElement);
					markDirty();
				}
				break;

			case Down:
				oldIndex = model.indexOf(listElement);
				// Down: in [A,B,C,D] with B at index 1, removal gives [A,C,D] and adding at 2
				// gives [A,C,B,D].
				if (oldIndex != model.getSize() - 1)
				{
					oldIndex++;
					model.removeElement(listElement);
					model.add(oldIndex, listElement);
					markDirty();
				}
				break;
			case Last:
				if (model.indexOf(listElement) != model.getSize() - 1)
				{
					model.removeElement(listElement);
					// getSize is read after the removal, so it equals the last position of the
					// full list.
					model.add(model.getSize(), listElement);
					markDirty();
				}
				break;
		}
		// The moved entry is selected again, so repeated clicks keep moving the same task.
		taskList.setSelectedValue(listElement, true);
	}

	@Override
	public boolean isDirty()
	{
		return dirty;
	}

	@Override
	public void markDirty()
	{
		dirty = true;
	}

	@Override
	public void markClean()
	{
		dirty = false;
	}

	@Override
	public String getStateMessage()
	{
		// No state message is ever reported.
		return null;
	}
}
