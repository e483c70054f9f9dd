/*
 * Edits the attributes of a timer element through a small form. getComponent builds the form's
 * fields once and makes any edit mark the shared state bean dirty. init fills the fields from the
 * element and then marks the bean clean. getStateMessage validates the form, and fixReplacement
 * writes its fields back as attributes. The fields exist only after getComponent, which init
 * calls, so the other methods need one of these to run first. addAttributesToEditor gives each
 * element editor its own form, registered as a replacement fixer.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.AbstractValidatingReplacementFixer;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.XMLTreeNode;
import com.tallarix.common.graphnav.ui.editor.tags.tasks.CommandComboOption;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.timers.ContextTimerManager;
import com.tallarix.common.oglml.timers.ICountingTimer;
import com.tallarix.common.oglml.timers.TimerValueFormat;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.awt.Component;
import java.text.ParseException;
import java.util.Enumeration;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

import org.w3c.dom.Element;

/**
 * Editor of a {@code <timer>}'s attributes (id, pattern, start and stop, times in milliseconds):
 * the form of the timers dialog, and the tag editor that adds that form and the timer's task
 * list to an element editor.
 */
public class TimerTagEditor extends AbstractValidatingReplacementFixer implements ITagEditorProvider {
	/** Event expressions offered in a timer's task list; the timer runtime hands its tasks no event. */
	public static CommandComboOption[] TIMER_OPTIONS = new CommandComboOption[0];
	/**
	 * Start and stop are always parsed and shown with this pattern, whatever the Pattern field
	 * holds. It is also the pattern preselected for a new timer.
	 */
	private static final String DEFAULT_PATTERN = "HH:mm:ss";

	/**
	 * Converts between time text and the millisecond numbers that the start and stop attributes
	 * store.
	 */
	private final TimerValueFormat format = new TimerValueFormat(DEFAULT_PATTERN);
	private JPanel component;
	/**
	 * These four fields stay null until getComponent builds them.
	 */
	JTextField id;
	JComboBox<String> pattern;
	JTextField start;
	JTextField stop;
	/**
	 * When false, the id is not shown, not validated and not written. It must be set before the
	 * first getComponent, because the layout is built only once.
	 */
	private boolean editId = true;
	/**
	 * The tree searched for duplicate ids. A null tree skips that check.
	 */
	private SimpleTreeNode root;
	/**
	 * Cleared by every init and otherwise only set by the caller.
	 */
	private SimpleTreeNode source;
	/**
	 * The element being edited, or null for a new timer. It is left out of the duplicate check, so
	 * a timer keeping its own id does not clash with itself.
	 */
	private Element timer;

	public TimerTagEditor() {
		super(new SimpleDirtyStateBean());
	}

	/** Shows a timer element node by its id, any other node by its own text. */
	public static void initTreeRenderer(JTree tree) {
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTreeCellRendererComponent(JTree t, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean focus) {
				Object o = value instanceof SimpleTreeNode ? ((SimpleTreeNode) value).getObject() : null;
				if (o instanceof Element) {
					// DOM getAttribute returns "" for an absent id, so such an element falls back
					// to its XMLTreeNode text.
					value = ((Element) o).getAttribute("id").isEmpty() ? XMLTreeNode.toString((Element) o) : ((Element) o).getAttribute("id");
				} else if (o instanceof ICountingTimer) {
					value = o.toString();
				}
				return super.getTreeCellRendererComponent(t, value, sel, expanded, leaf, row, focus);
			}
		});
	}

	public Component getComponent() {
		if (component == null) {
			component = new JPanel();
			id = new JTextField(20);
			// The combo is editable, so any pattern can be typed. The text is read through
			// patternField, not through the selected item.
			pattern = new JComboBox<>(new String[] {"HH:mm:ss", "mm:ss", "ss", "h:mm:ss a", "h:mm", "MMMM dd, yyyy h:mm:ss a"});
			pattern.setEditable(true);
			start = new JTextField(10);
			stop = new JTextField(10);
			if (editId) {
				AbstractOGLMLEditor.addParameter(component, "ID", id, true, false);
			}
			AbstractOGLMLEditor.addParameter(component, "Pattern", pattern, true, false);
			AbstractOGLMLEditor.addParameter(component, "Start (HH:mm:ss, empty for a clock)", start, true, false);
			AbstractOGLMLEditor.addParameter(component, "Stop (HH:mm:ss, optional)", stop, true, false);
			DocumentListener l = new DocumentListener() {
				public void insertUpdate(DocumentEvent e) {
					markDirty();
				}

				public void removeUpdate(DocumentEvent e) {
					markDirty();
				}

				public void changedUpdate(DocumentEvent e) {
					markDirty();
				}
			};
			// The combo's editor field is included so that typing a pattern also marks the form
			// dirty.
			for (JTextComponent f : new JTextComponent[] {id, start, stop, patternField()}) {
				f.getDocument().addDocumentListener(l);
			}
		}
		return component;
	}

	/** Resets the form for a new timer; root is the timer tree checked for duplicate ids. */
	public void init(SimpleTreeNode root, IStyledElementContext ctx) {
		init(root, ctx, null);
	}

	/** Loads the form from the timer element (null for a new timer) and marks it clean. */
	public void init(SimpleTreeNode root, IStyledElementContext ctx, Element timer) {
		// Builds the fields if needed before they are filled.
		getComponent();
		this.root = root;
		this.timer = timer;
		this.source = null;
		id.setText(timer == null ? "" : timer.getAttribute("id"));
		// A timer without a pattern attribute shows an empty pattern. fixReplacement then removes
		// the attribute rather than writing "".
		pattern.setSelectedItem(timer == null ? DEFAULT_PATTERN : timer.getAttribute("pattern"));
		start.setText(timer == null ? format.valueToString(0L) : show(timer.getAttribute("start")));
		stop.setText(timer == null ? "" : show(timer.getAttribute("stop")));
		// setText fires the document listeners, which mark the form dirty. Marking it clean last
		// leaves a freshly loaded form clean.
		markClean();
	}

	private String show(String ms) {
		try {
			// For example, "5000" is shown as format's text for 5000 ms. Text that is not a number
			// is shown unchanged for the user to correct.
			return ms.isEmpty() ? "" : format.valueToString(Long.valueOf(ms.trim()));
		} catch (NumberFormatException e) {
			return ms;
		}
	}

	private JTextComponent patternField() {
		return (JTextComponent) pattern.getEditor().getEditorComponent();
	}

	public void setTimerSource(SimpleTreeNode node) {
		source = node;
	}

	public SimpleTreeNode getTimerSource() {
		return source;
	}

	@Override
	public String getStateMessage() {
		String i = id.getText().trim();
		if (editId) {
			if (i.isEmpty()) {
				return "Please enter an ID for the timer.";
			}
			// For example, "Lap 1.b" passes, while "lap-1" fails on the hyphen.
			if (!i.matches("[A-Za-z0-9.\\s]+")) {
				return "A timer ID may only contain letters, digits, periods and spaces.";
			}
			// The walk covers the whole tree, root included. With no root, the enumeration is null
			// and the loop ends at once.
			for (Enumeration<TreeNode> en = root == null ? null : root.depthFirstEnumeration(); en != null && en.hasMoreElements();) {
				TreeNode n = en.nextElement();
				if (n instanceof SimpleTreeNode s && s.getObject() instanceof Element e && e != timer && i.equals(e.getAttribute("id"))) {
					return "Another timer already has the ID '" + i + "'.";
				}
			}
		}
		// Both times are parsed only to validate them. An empty field passes, because time returns
		// null for it.
		try {
			time(start);
			time(stop);
		} catch (ParseException e) {
			return "Start and stop times must be entered as HH:mm:ss.";
		}
		return null;
	}

	private String time(JTextField f) throws ParseException {
		String t = f.getText().trim();
		// Empty text gives null, so set removes the attribute. Other text becomes the parsed
		// millisecond value as a string.
		return t.isEmpty() ? null : String.valueOf(format.stringToValue(t));
	}

	/** Writes the form's attributes onto the timer element given and returns it. */
	@Override
	public Element fixReplacement(IOGLMLEditor editor, Element t) throws OGLMLException {
		// Writes onto the element passed in, which need not be the one given to init.
		try {
			if (editId) {
				t.setAttribute("id", id.getText().trim());
			}
			set(t, "pattern", patternField().getText().trim());
			set(t, "start", time(start));
			set(t, "stop", time(stop));
		} catch (ParseException e) {
			throw new OGLMLException("Start and stop times must be entered as HH:mm:ss.", e);
		}
		return t;
	}

	private static void set(Element t, String name, String value) {
		// An empty or null value removes the attribute instead of leaving an empty one.
		if (value == null || value.isEmpty()) {
			t.removeAttribute(name);
		} else {
			t.setAttribute(name, value);
		}
	}

	@Override
	public String getFixerID() {
		// Every instance reports the same id: the class name.
		return TimerTagEditor.class.getName();
	}

	@Override
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		Element e = editor.getExistingElement();
		// Only an existing element can be edited, so a new element being created is never matched.
		return e != null && "timer".equals(e.getTagName());
	}

	/** Adds a fresh timer form (leaving the id to the general editor when it has one) and the timer's task list. */
	@Override
	public boolean addAttributesToEditor(IOGLMLEditor editor, ISelectionAcceptor target, ISelectionDropEvent event) {
		// A fresh form for each editor, so two editors never share fields or dirty state.
		TimerTagEditor form = new TimerTagEditor();
		// Set before init, because init calls getComponent, which reads this flag.
		form.editId = !editor.isFixerRegistered(GeneralTagEditor.FIXER_ID);
		Element existing = editor.getExistingElement();
		// canEdit has already ensured an existing element. The id tree is built from the
		// document's root element, so duplicates are checked across the whole document.
		form.init(ContextTimerManager.initTree(existing.getOwnerDocument().getDocumentElement()), target.getContext(), existing);
		AbstractOGLMLEditor.addParameter(editor.getComponentForCategory(IOGLMLEditor.CATEGORY_TAG, "Timer Attributes"), null, form.getComponent(), true, false);
		editor.addReplacementFixer(form);
		// The timer's task list is added below the timer form.
		new TaskContainingTagEditor().addAttributesToEditor(editor, target, event);
		return true;
	}
}
