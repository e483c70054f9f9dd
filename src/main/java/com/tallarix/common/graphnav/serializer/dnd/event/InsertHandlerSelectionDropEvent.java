/*
 * Builds the element for an insert that an insert handler drives, through a short-lived editor
 * whose commit asks the handler for a base tag and passes it through fixReplacement. The handler
 * and the target acceptor may each add attribute editors to it. If neither adds any, the element
 * is committed at once with no dialog. Otherwise the editors are laid out stacked or tabbed and
 * shown in a validating dialog, and the component's input verifier commits the element into a
 * shared reference that is returned when the dialog is confirmed. The editor is closed on every
 * path.
 */
package com.tallarix.common.graphnav.serializer.dnd.event;

import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.swingbean.dialog.StateValidatingDialog;
import com.tallarix.swingbean.dialog.ValidationException;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;

/**
 * An implementation of an ISelectionDropEvent interface that assumes that the event is generated from
 * an insert handler<br>
 */
public class InsertHandlerSelectionDropEvent implements ISelectionDropEvent {
/************************************************************************************************
 * INSTANCE VARIABLES
 ***********************************************************************************************/
	private Point startPoint, stopPoint;

	/**
	 * Created on the first putEventProp, so getEventProp returns null for every name until
	 * something is stored.
	 */
	private Map<String, Object> props = null;

	/**
	 * Used twice: once to add its attribute editors and again at commit time to create the base
	 * tag.
	 */
	private IInsertHandler handler;
/************************************************************************************************
 * CONSTRUCTORS
 ***********************************************************************************************/
	/**
	 * Construct an event for the specified insert handler
	 * @param handler	The handler that creates the inserted element
	 * @param S			The starting point of the selection
	 * @param E			The ending point of the selection
	 */
	public InsertHandlerSelectionDropEvent(IInsertHandler handler, Point S, Point E) {
		// The points are kept as given, not copied, so callers that change them later change what
		// the getters return.
		this.startPoint = S;
		this.stopPoint = E;
		this.handler = handler;
	}
/************************************************************************************************
 * INTERFACE METHODS
 ***********************************************************************************************/
	// #####################
	// # (Overrides) ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#getSerializedElement(ISelectionAcceptor)
	 */
	@Override
	public Element getSerializedElement(ISelectionAcceptor target) {
		IOGLMLEditor editor = new AbstractOGLMLEditor(target) {
			// Insertion order fixes the order of the editors on screen; putting a name again
			// replaces its component but keeps its first position.
			private Map<String, Component> componentMap = new LinkedHashMap<String, Component>();
			@Override
			public JComponent getComponent() {
				// The budget is the screen height less 150 pixels; a 1080-pixel screen gives 930.
				int maxHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
				maxHeight -= 150;
				JTabbedPane retPane = null;
				JPanel currentPanel = null;

				// Switch to tabs when the stacked editors would not fit on the screen
				int totalHeight = 0;
				for(Map.Entry<String, Component> e : componentMap.entrySet()) {
					int entryHeight = e.getValue().getPreferredSize().height;
					// The first entry never switches to tabs, even when it alone is taller than
					// the budget. With heights 400, 400 and 200 and a budget of 930, the running
					// total goes 400, 800, and then 800 + 200 = 1000 > 930 selects tabs.
					if(totalHeight > 0 && totalHeight + entryHeight > maxHeight) {
						retPane = new JTabbedPane();
						break;
					}
					totalHeight += entryHeight;
				}

				// Set when any stacked editor claims the extra vertical space, so no bottom filler
				// is needed.
				boolean vFill = false;

				for(Map.Entry<String, Component> e : componentMap.entrySet()) {
					if(retPane != null) {
						retPane.addTab(e.getKey(), e.getValue());
					}
					else {
						if(currentPanel == null) {
							currentPanel = new JPanel(new GridBagLayout());
						}
						UIUtils.formatInsetJPanel(e.getValue());
						currentPanel.add(new JLabel(e.getKey(), SwingConstants.CENTER), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						double weighty = 0.0;
						// Only a JComponent whose "HasVFill" client property is Boolean.TRUE gets
						// a vertical weight of 1.
						if(e.getValue() instanceof JComponent && Boolean.TRUE.equals(((JComponent)e.getValue()).getClientProperty("HasVFill"))) {
							weighty = 1.0;
							vFill = true;
						}
						currentPanel.add(e.getValue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, weighty, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					}
				}

				// In tab mode each editor becomes a tab titled with its name, and no labels or
				// filler are added.
				if(retPane != null) return retPane;
				if(!vFill) {
					// A filler with weight 1 takes the leftover height, which holds the stacked
					// editors at the top.
					currentPanel.add(new JPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
				}
				return currentPanel;
			}

			@Override
			public Element getExistingElement() {
				return null;
			}

			@Override
			public Element commitChanges() throws ParserConfigurationException, OGLMLException {
				// A null base tag from the handler means nothing is inserted.
				Element element = InsertHandlerSelectionDropEvent.this.handler.createBaseTag(target);
				if(element == null) return null;
				return fixReplacement(element);
			}

			@Override
			public Component getComponentBeingEdited() {
				return null;
			}

			@Override
			protected void insertComponent(String name, Component comp) {
				componentMap.put(name, comp);
			}
		};
		// Both calls are made as separate statements, so neither is skipped when the other adds
		// something.
		boolean somethingElseAdded = handler.addAttributesToEditor(editor, target, this);
		boolean somethingAdded = target.addAttributesToEditor(editor, this);

		try {
			// With no attribute editors there is nothing to ask the user, so the element is
			// committed directly.
			if(!somethingAdded && !somethingElseAdded) return editor.commitChanges();

			// A holder the anonymous verifier can write into, since it cannot assign a local
			// variable.
			final AtomicReference<Element> ref = new AtomicReference<Element>();
			JComponent comp = editor.getComponent();

			if(comp == null) return null;
			// A non-null state message is raised as an error and shown, and false keeps the input
			// from being accepted. Otherwise the element is committed and stored for return.
			comp.setInputVerifier(new InputVerifier() {
				@Override
				public boolean verify(JComponent input) {
					try {
						String state = editor.getStateMessage();
						if(state != null) {
							throw new ValidationException(state);
						}
						ref.set(editor.commitChanges());
						return true;
					} catch(Exception e) {
						JOptionPane.showMessageDialog(SwingUtilities.getRoot(comp), e.getMessage(), "Unable to Save Changes", JOptionPane.ERROR_MESSAGE);
						return false;
					}
				}
			});
			// A false result is treated as a cancel, and the verifier may already have committed
			// and attached an element by then.
			if(!StateValidatingDialog.showDialog(SwingUtilities.getRoot(target.getComponent()), comp, "Insert into " + target.getElement().getTagName().toUpperCase() + " Component", "Cancel", "Ok")) {
				// Cancelled: undo any element the verifier already committed
				Element element = ref.get();
				if(element != null && element.getParentNode() != null) {
					element.getParentNode().removeChild(element);
				}
				return null;
			}
			// This is the element the verifier stored, or null if it never committed one
			// successfully.
			return ref.get();
		} catch(Exception e) {
			// Any failure is printed, shown to the user and treated as no element.
			e.printStackTrace();
			JOptionPane.showMessageDialog(SwingUtilities.getRoot(target.getComponent()), e.getMessage(), "Unable to Save Changes", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		finally {
			// This runs on the early returns too, including the direct commit and the null
			// component.
			editor.close();
		}
	}

	// #####################
	// # (Overrides) ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#getSelectionStartPoint()
	 */
	@Override
	public Point getSelectionStartPoint() {
		return startPoint;
	}

	// #####################
	// # (Overrides) ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#getSelectionDropPoint()
	 */
	@Override
	public Point getSelectionDropPoint() {
		return stopPoint;
	}

	// #####################
	// # (Overrides) ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#getMode()
	 */
	@Override
	public int getMode() {
		return 1; // Inserting the handler is equivalent of a drop
	}

	// #####################
	// # (Overrides) ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#getComponent()
	 */
	@Override
	public Component getComponent() {
		return null; // The handler has no drag component
	}

	// #####################
	// # (Overrides) ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#getEventProp(String)
	 */
	@Override
	public Object getEventProp(String propName) {
		if(props == null) return null;
		return props.get(propName);
	}

	// #####################
	// # (Overrides) ISelectionDropEvent
	/**
	 * @see ISelectionDropEvent#putEventProp(String, Object)
	 */
	@Override
	public void putEventProp(String propName, Object propValue) {
		if(props == null) {
			props = new HashMap<String, Object>();
		}
		props.put(propName, propValue);
	}
}
