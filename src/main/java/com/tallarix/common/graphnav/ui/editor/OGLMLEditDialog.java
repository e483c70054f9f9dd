/*
 * Runs a frame for editing the XML elements behind grid components. The left side holds a tree of
 * the element hierarchy, insert-tag buttons and a scaled preview; the right side holds the editor
 * for the selected element. showEditor finds the element's acceptor, builds or reuses the frame
 * through createDialog, asks the acceptor for an editor and mounts it. Tree selection changes go
 * through proceedWithChangeOrClose, which may commit a dirty editor first. Inserts and deletes
 * edit the DOM directly, push an undo point, mark the grid dirty and rebuild it, and a one-shot
 * rebuild listener reopens the editor afterwards. The rebuildHappening flag, set for the whole of
 * showEditor, makes the tree listener ignore selections the code itself makes and blocks nested
 * showEditor calls.
 */
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.GridGlass;
import com.tallarix.common.graphnav.ui.GridPanel;
import com.tallarix.common.graphnav.ui.IInsertHandler;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.swingbean.dialog.ValidationException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSException;

/**
 * Keeps one frame in editorDialog and reuses it across selections until closeEditor disposes it or
 * showEditor finds no editor.
 */
public class OGLMLEditDialog implements IMustBeClosed {
	/**
	 * Tree path of the node whose editor is showing; compared with the tree's selection to tell
	 * real selection changes from no-ops, and reselected when a change is cancelled.
	 */
	private TreePath currentSelection;
	private JFrame editorDialog;
	private JTree tree = null;
	private JSplitPane split = null;
	private IOGLMLEditor activeEditor;
	/**
	 * Maps each DOM element to its tree node in the current model; clearing it makes createDialog
	 * rebuild the tree instead of just reselecting.
	 */
	private Map<Element, XMLTreeNode> nodeMap;
	private GridGlass owner;
	/**
	 * Component the active editor edits; painted by ComponentPreview and added to the owner's
	 * selection.
	 */
	private Component editComponent;
	private JPanel componentPreviewPanel;
	private JPanel nonUIInsertHandlerPanel;
	/**
	 * True while showEditor runs; the tree listener then returns early and nested showEditor calls
	 * return true without acting.
	 */
	private boolean rebuildHappening = false;
	/**
	 * Selection state saved from the last closed editor that supports ISelectionPersists, restored
	 * into the next one once the frame is already visible.
	 */
	private ISelectionInfo previousSelection = null;
	private JButton showHidePanelsButton;
	private int leftPanelDividerLocation;
	
	public static final String I_CHILD_FRAME_PROP = "ichild.frame";

	private static ImageIcon SHOW_PANEL_IMAGE;
	private static ImageIcon HIDE_PANEL_IMAGE;
	
	public OGLMLEditDialog(GridGlass owner) {
		this.owner = owner;
	}

	/**
	 * Makes the frame show a tree with editElement selected, with the old editor closed and its
	 * component removed so showEditor can mount a new one. A live frame whose tree already holds
	 * the element only reselects it; a live frame without it rebuilds the tree model; no frame
	 * builds everything. Returns at once if the owner is closed.
	 */
	protected void createDialog(Element editElement) throws IOException {
		if (owner != null && owner.isClosed()) {
			return;
		}
		
		// The element is already in the tree, so the model and its expansion state are kept and
		// only the selection moves.
		if (editorDialog != null && activeEditor != null && nodeMap != null && nodeMap.containsKey(editElement) && tree != null) {
			closeActiveEditor();
			split.remove(activeEditor.getComponent());
			XMLTreeNode treeNode = nodeMap.get(editElement);
			// setSelectionPath fires the tree listener, but when reached through showEditor
			// rebuildHappening is set, so the listener ignores it.
			if (tree.getSelectionCount() == 0 || tree.getSelectionPath().getLastPathComponent() != treeNode) {
				TreePath currentSelection = new TreePath(((DefaultTreeModel)tree.getModel()).getPathToRoot(treeNode));
				tree.setSelectionPath(currentSelection);
			}
			return;
		}
		if (editorDialog != null) {
			if (this.activeEditor != null) {
				this.closeActiveEditor();
				split.remove(activeEditor.getComponent());
			}
			if (this.nodeMap == null) {
				this.nodeMap = new HashMap<Element, XMLTreeNode>();
			}
			else {
				this.nodeMap.clear();
			}
			// The node is climbed through getParent to the topmost node, which becomes the model
			// root; the path lookup below needs nodeMap to hold an entry for editElement.
			XMLTreeNode myNode = new XMLTreeNode(null, editElement, nodeMap);
			XMLTreeNode rootNode = myNode;
			while (rootNode.getParent() != null) {
				rootNode = (XMLTreeNode)rootNode.getParent();
			}
			tree.setModel(new DefaultTreeModel(rootNode));
			tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			// getRowCount grows as rows expand, so the loop keeps going until every nested row is
			// expanded.
			for (int i = 0; i < this.tree.getRowCount(); ++i) {
				this.tree.expandRow(i);
			}
			TreePath path = new TreePath(((DefaultTreeModel)tree.getModel()).getPathToRoot(this.nodeMap.get(editElement)));
			this.tree.setSelectionPath(path);
			return;
		}
		try {
			// With no frame, closeEditor(false) only acts if an editor is still set; any failure
			// is ignored so creation goes on.
			closeEditor(false);
		}
		catch (Exception e2) {
		}

        this.editorDialog = new JFrame() {

			private static final long serialVersionUID = 3300460356804324108L;
			
			// Falls back to the normal frame behaviour when the active editor is not an
			// IChildWindowParent or has no child windows; other action values do nothing while
			// child windows exist.
			private void takeAction(IChildWindow.ACTIONS childWindowAction) {
				boolean callSuper = true;
				IChildWindowParent p = null;

				// If the user clicks on the main dialog where it goes behind a child floating dialog,
				// apply the action (e.g. focus or to front) to the child dialog
				if (activeEditor != null && activeEditor instanceof IChildWindowParent) {
					p = (IChildWindowParent) activeEditor;
					if (p.hasChildWindows()) {
						callSuper = false;
					}
				}
				
				if (!callSuper && p != null) {
					switch (childWindowAction) {
						case REQUEST_FOCUS: p.requestFocusAllWindows(); break;
						case TO_FRONT: p.toFrontAllWindows(); break;
						default: break;
					}
				}
				else if (childWindowAction == IChildWindow.ACTIONS.TO_FRONT) {
					super.toFront();
				}
				else {
					super.requestFocus();
				}
			}
			
			@Override
			public void requestFocus() {
				takeAction(IChildWindow.ACTIONS.REQUEST_FOCUS);
			}
			
			@Override
			public void toFront() {
				takeAction(IChildWindow.ACTIONS.TO_FRONT);
			}
		};
		// Closing by the window button goes through close(), so a dirty editor gets the apply
		// prompt and Cancel keeps the frame open.
		this.editorDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		this.editorDialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e){
				close();
			}
		});
		this.editorDialog.getRootPane().putClientProperty("ModalMe", true);
		if (this.editorDialog.getContentPane() instanceof JComponent) {
			((JComponent)this.editorDialog.getContentPane()).putClientProperty("Popups.Resize", true);
		}
		ImageIcon image = UIUtils.getDefautlIcon();
		if (image != null) {
			this.editorDialog.setIconImage(image.getImage());
		}
		
		this.split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		this.editorDialog.getContentPane().setLayout(new BorderLayout());
		this.editorDialog.getContentPane().add(split, BorderLayout.CENTER);
		
		if (this.nodeMap == null) {
			this.nodeMap = new HashMap<Element, XMLTreeNode>();
		}
		XMLTreeNode myNode = new XMLTreeNode(null, editElement, nodeMap);
		XMLTreeNode rootNode = myNode;
		while (rootNode.getParent() != null) {
			rootNode = (XMLTreeNode)rootNode.getParent();
		}
		this.tree = new JTree(new DefaultTreeModel(rootNode));
		this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		for (int i = 0; i < this.tree.getRowCount(); ++i) {
			this.tree.expandRow(i);
		}
		// Delete and Backspace on the tree both run deleteSelection, which asks for confirmation
		// first.
		this.tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
		this.tree.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), "delete");
		this.tree.getActionMap().put("delete", new AbstractAction() {
			private static final long serialVersionUID = -2251971109235426217L;

			@Override
			public void actionPerformed(ActionEvent e) {
				deleteSelection();
			}
		});
		TreePath path = new TreePath(((DefaultTreeModel)tree.getModel()).getPathToRoot(this.nodeMap.get(editElement)));
		// Baseline for the listener's comparisons, set before any user selection can happen.
		this.currentSelection = path;
		this.tree.setSelectionPath(path);
		this.tree.addTreeSelectionListener(new TreeSelectionListener()  {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				// Ignores empty selections and the ones made while showEditor runs.
				if (((JTree)e.getSource()).getSelectionCount() == 0 || rebuildHappening) {
					return;
				}
				// Reselecting the path already being edited, as a cancelled change does, has no
				// effect.
				if (currentSelection != null && (currentSelection.equals(((JTree)e.getSource()).getSelectionPath()))) {
					return;
				}
				
				final XMLTreeNode treeNode = (XMLTreeNode)e.getPath().getLastPathComponent();
				// prompt user if we should apply changes
				if (!proceedWithChangeOrClose(false)) {
					return;
				}
				// Reached for a clean editor or discarded changes; after Yes, applyChanges already
				// schedules the editor for this element, so proceedWithChangeOrClose returned
				// false.
				showEditor(treeNode.getElement());
			}
		});

		// Top-left pane: insert buttons above the scrolling tree; bottom-left: the preview; the
		// right pane of split later takes the active editor's component.
		JScrollPane jsp = new JScrollPane(this.tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		UIUtils.formatInsetJPanel(jsp);
		nonUIInsertHandlerPanel = new JPanel();
		JPanel treeAndButtons = new JPanel(new BorderLayout());
		treeAndButtons.add(nonUIInsertHandlerPanel, BorderLayout.NORTH);
		treeAndButtons.add(jsp, BorderLayout.CENTER);
		initNonUIInserts();
		this.componentPreviewPanel = new ComponentPreview();
		JSplitPane leftSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		leftSplit.add(treeAndButtons, "top");
		JPanel preview = new JPanel(new BorderLayout());
		preview.add(this.componentPreviewPanel, BorderLayout.CENTER);
		UIUtils.formatInsetJPanel(preview);
		leftSplit.add(preview, "bottom");
		// The top pane starts at 80% of the height and receives 60% of any resize.
		leftSplit.setDividerLocation(.8);
		leftSplit.setResizeWeight(0.6);
		split.add(leftSplit, "left");
		
		JPanel okCancel = new JPanel(new GridLayout(1, 0, 5, 0));
		
		JButton ok = new JButton("Apply and Close");
		JButton cancel = new JButton("Close");
		
		JButton apply = new JButton("Apply Changes");
		apply.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				// Commits on a later event-queue turn; a ValidationException from the editor's
				// state message or a commit failure is shown in a message box.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							applyChanges(null);
						} catch (Exception e) {
							e.printStackTrace();
							JOptionPane.showMessageDialog(editorDialog, e.getMessage(), "Exception Replacing OGLML", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
			}
		});
		okCancel.add(apply);
		// Commits through closeEditor(true); if the commit throws, the frame stays open and the
		// message is shown.
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							closeEditor(true);
						} catch (Exception e1) {
							JOptionPane.showMessageDialog(editorDialog, e1.getMessage(), "Exception Replacing OGLML", JOptionPane.ERROR_MESSAGE);
						}
					}
				});
			}
		});
		okCancel.add(ok);
		// Goes through close(), which prompts for unapplied changes; errors are ignored.
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					close();
				}
				catch (Exception e1) {
				}
			}
		});
		okCancel.add(cancel);
		
		JPanel buttons = new JPanel(new GridBagLayout());
		// Weight 1.0 with fill NONE centres the button row horizontally without stretching it.
		buttons.add(okCancel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.editorDialog.getContentPane().add(buttons, BorderLayout.SOUTH);
	}
	/**
	 * Rebuilds the Insert Tag panel with one button per standard handler of the registry, four per
	 * row, each running runInsertHandler; removeAll first means a repeat call replaces the buttons
	 * rather than adding more.
	 */
	protected void initNonUIInserts() {
		nonUIInsertHandlerPanel.removeAll();
		nonUIInsertHandlerPanel.setLayout(new BorderLayout());
		JPanel innerPanel = new JPanel();
		innerPanel.setLayout(new GridLayout(0, 4));
		IInsertHandler[] handlers = NonUITagInsertHandlerRegistry.getDefault().getStandardHandlers();
		if (handlers != null) {
			for (final IInsertHandler handler : handlers) {
				JButton button = new JButton(handler.getName(), handler.getIcon());
				button.setToolTipText(handler.getTypeDescription());
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						runInsertHandler(handler);
					}
				});
				button.setName("Button.Arrow.Flat");
				innerPanel.add(button);
			}
		}
		nonUIInsertHandlerPanel.setBackground(UIManager.getColor("JPanel.darkBackground"));
		nonUIInsertHandlerPanel.add(UIUtils.formatHeader(new JLabel("Insert Tag")), BorderLayout.NORTH);
		nonUIInsertHandlerPanel.add(innerPanel, BorderLayout.CENTER);
		UIUtils.formatInsetJPanel(nonUIInsertHandlerPanel);
	}
	/**
	 * Inserts the handler's new tag into a meta element of the nearest container around the
	 * selection, then rebuilds the grid and reopens the editor on the new tag. Does nothing
	 * without an active editor, a selection, or a tag from the handler.
	 */
	protected void runInsertHandler(IInsertHandler handler) {
		if (activeEditor == null || currentSelection == null) {
			return;
		}
		Object lastPath = currentSelection.getLastPathComponent();
		if (!(lastPath instanceof XMLTreeNode)) {
			return;
		}
		// This local holds the selected element, shadowing the field that holds its tree path.
		Element currentSelection = ((XMLTreeNode)lastPath).getElement();
		Element theElement = currentSelection;
		// Climbs from the selection, itself included, to the nearest element whose tag is in the
		// list; the surrounding commas stop partial matches, so a tag "t" does not match "tab". If
		// none matches, the climb stops at the topmost element, whose parent is the document.
		while (!",tr,tab,float,split,abs,context,simplegrid,meta,".contains("," + theElement.getTagName() + ",") && (theElement.getParentNode() instanceof Element)) {
			theElement = (Element)theElement.getParentNode();
		}
		boolean createParent = true;
		if (theElement != null) {
			Element newTag = handler.createBaseTag(activeEditor.getAcceptor());
			// A null tag means the handler made nothing, so nothing is inserted or rebuilt.
			if (newTag == null) {
				return;
			}
			// Reuses the container's first direct meta child if it has one; a meta container is
			// used as is.
			if (!theElement.getTagName().equals("meta")) {
				NodeList children = theElement.getChildNodes();
				for (int i = 0; i < children.getLength(); ++i) {
					Node n = children.item(i);
					if (n instanceof Element && ((Element)n).getTagName().equals("meta")) {
						theElement = (Element)n;
						createParent = false;
						break;
					}
				}
			}
			else {
				createParent = false;
			}

			// Otherwise a new meta becomes the container's first child. Example: selecting a tr
			// without a meta child adds a meta as the tr's first child, and since the tr is
			// neither inside that meta nor the meta itself, the new tag is appended to it.
			if (createParent) {
				final Element newParent = newTag.getOwnerDocument().createElement("meta");
				theElement.insertBefore(newParent, theElement.getFirstChild());
				theElement = newParent;
			}
			// Selection directly inside the meta: the tag goes right after it, and a null next
			// sibling appends at the end. Selection is the meta itself: the tag goes first.
			// Otherwise it goes last.
			if (currentSelection.getParentNode() == theElement) {
				theElement.insertBefore(newTag, currentSelection.getNextSibling());
			}
			else if (theElement == currentSelection) {
				theElement.insertBefore(newTag, currentSelection.getFirstChild());
			}
			else {
				theElement.appendChild(newTag);
			}
			// The undo point is pushed after both the new meta and the new tag are in, so one
			// undo removes both.
			owner.getGridPanel().pushUndo();
			owner.getGridPanel().markDirty();
			final Element nextSel = newTag; 
			// Removes itself on the first rebuild and reopens the editor on the new tag through
			// restoreEditor, which retries until the show succeeds.
			final ChangeListener rebuildListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					owner.getGridPanel().removeRebuildListener(this);
					restoreEditor(null, nextSel);
				}
			};
			owner.getGridPanel().addRebuildListener(rebuildListener);
			try {
				owner.getGridPanel().rebuild(new RebuildEvent(null));
			} catch (OGLMLException e) {
				// On failure the listener is removed so a later, unrelated rebuild does not jump
				// the editor to the new tag.
				owner.getGridPanel().removeRebuildListener(rebuildListener);
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * @throws LSException
	 */
	public void applyChanges(final Element nextElement) throws Exception  {
		// Commits the active editor and closes it; on a later turn the editor reopens on the
		// replacement element the commit returned, then on nextElement if given. A non-null state
		// message throws ValidationException before any commit and the editor stays open; an
		// LSException also leaves it open; any other failure still closes it through finally.
		if (activeEditor == null) {
			return;
		}
		String stateMessage = activeEditor.getStateMessage();
		if (stateMessage != null) {
			throw new ValidationException(stateMessage);
		}
		
		boolean doClose = true;
		try {
			Element replacement = activeEditor.commitChanges();
			// With no replacement, the editor moves straight to nextElement; with neither, it is
			// only closed.
			if (replacement != null) {
				restoreEditor(nextElement, replacement);
			}
			else if (nextElement != null) {
				restoreEditor(null, nextElement);
			}
		}
		catch (LSException ex) {
			doClose = false;
			throw ex;	// let handled upstream
		}
		finally {
			if (doClose) {
				closeActiveEditor();
			}
		}
	}

	/**
	 * Runs on a later event-queue turn. closeActiveEditor leaves activeEditor set, so this bails
	 * only once closeEditor or a failed showEditor has cleared the field. A false from showEditor,
	 * for example while the acceptor's context has pending work, requeues the same runnable until
	 * it succeeds.
	 */
	public void restoreEditor(final Element nextElement, final Element replacement) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (activeEditor == null) {
					return;
				}

				if (!showEditor(replacement)) {
					// failed to show the editor, try again later
					SwingUtilities.invokeLater(this);
				}
				else if (nextElement != null) {
					showEditor(nextElement);
				}
			}
		});						
	}


	/**
	 * After confirmation, removes the selected element from the DOM, records undo, marks the grid
	 * dirty and rebuilds it; a one-shot rebuild listener then opens the editor on a neighbour. The
	 * topmost element, whose parent is not an Element, is never removed.
	 */
	protected void deleteSelection() {
		
		if (this.currentSelection == null) {
			return;
		}
		XMLTreeNode treeNode = (XMLTreeNode)this.currentSelection.getLastPathComponent();
		if (treeNode == null) {
			return;
		}
		// The prompt shows the node's text with formatting tags stripped.
		if (JOptionPane.showConfirmDialog(this.editorDialog,
				"Are you sure you want to delete \"" + ControlFormatter.getDefault().removeAllTags(treeNode.toString()) + "\"?", 
				"Delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
			return;
		}
		Element myElement = treeNode.getElement();
		if (!(myElement.getParentNode() instanceof Element)) {
			return;
		}
		this.currentSelection = null;
		// Next selection: the nearest following sibling element with a tree node, else the nearest
		// preceding one, else the parent. Example: deleting the last of three children selects the
		// second; deleting an only child selects the parent.
		Node newSelection = myElement.getNextSibling();
		while (newSelection != null) {
			if (newSelection instanceof Element) {
				XMLTreeNode selTreeNode = nodeMap.get(newSelection);
				if (selTreeNode != null) {
					break;
				}
			}
			newSelection = newSelection.getNextSibling();
		}
		if (newSelection == null) {
			newSelection = myElement.getPreviousSibling();
			while (newSelection != null) {
				if (newSelection instanceof Element) {
					XMLTreeNode selTreeNode = nodeMap.get(newSelection);
					if (selTreeNode != null) {
						break;
					}
				}
				newSelection = newSelection.getPreviousSibling();
			}
		}
		if (newSelection == null) {
			newSelection = myElement.getParentNode();
		}
		myElement.getParentNode().removeChild(myElement);
		owner.getGridPanel().pushUndo();
		owner.getGridPanel().markDirty();
		// An empty nodeMap makes the next createDialog rebuild the tree model, since the new
		// selection is not found in it.
		nodeMap.clear();
		final Element nextSel = (Element)newSelection; 
		owner.getGridPanel().addRebuildListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				owner.getGridPanel().removeRebuildListener(this);
				showEditor(nextSel);
			}
		});
		try {
			owner.getGridPanel().rebuild(new RebuildEvent(null));
		} catch (OGLMLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Closes the active editor if it is not already closed; activeEditor must be non-null. An
	 * ISelectionPersists editor first saves its selection into previousSelection and may add
	 * objects to toClose, which are closed only after the editor itself. The field keeps pointing
	 * at the closed editor.
	 */
	protected void closeActiveEditor() {
		LinkedList<IMustBeClosed> toClose = null;
		if (!this.activeEditor.isClosed()) {
			if (this.activeEditor instanceof ISelectionPersists) {
				toClose = new LinkedList<IMustBeClosed>();
				this.previousSelection = ((ISelectionPersists)this.activeEditor).persistSelectionInfo(toClose);
			}
			
			this.activeEditor.close();
			
			if (toClose != null) {
				for (IMustBeClosed must : toClose) {
					must.close();
				}
			}
		}		
	}

	/**
	 * 
	 * @throws LSException
	 */
	protected void closeEditor(boolean commit) throws Exception {
		if (activeEditor == null) {
			return;
		}
		if (commit) {
			activeEditor.commitChanges();
		}
		
		this.editorDialog.setVisible(false);
		closeActiveEditor();
		this.editorDialog.dispose();
		this.editorDialog = null;
		this.activeEditor = null;
		this.nodeMap.clear();
	}
	/**
	 * Walks up from the component to the first JComponent whose "XMLElement" client property is an
	 * Element of the grid's current document still attached under its document element; returns
	 * null if none is found. Without a grid document any Element is accepted. Example: a label
	 * inside a panel that carries the element yields the panel's element.
	 */
	protected Element getElement(Component selection) {
		GridPanel grid = owner.getGridPanel();
		Document ownerDocument = grid != null ? grid.getDocument() : null;
		Object element = null;
		// Select the element associated with the component
		// If we don't have an element, go to the parent
		while (element == null && selection != null) {
			if (!(selection instanceof JComponent)) {
				selection = selection.getParent();
				continue;
			}
			element = ((JComponent)selection).getClientProperty("XMLElement");
			// Skips values that are not Elements or that belong to another document.
			if (!(element instanceof Element && (ownerDocument == null || ownerDocument ==((Element)element).getOwnerDocument()))) {
				element = null;
				selection = selection.getParent();
			}
			else if (ownerDocument != null) {
                // make sure the element is still within the document hierarchy
                Node n = (Node) element;
                // An element detached from the document reaches null before the document element
                // and is rejected.
                while (n != null) {
                    if (n == ownerDocument.getDocumentElement()) {
                        break;
                    }
                    n = n.getParentNode();
                }
                if (n != ownerDocument.getDocumentElement()) {
                    element = null;
                    selection = selection.getParent();
                    continue;
                }
			}
		}
		if (element instanceof Element) {
			return (Element)element;
		}
		return null;		
	}

	public Window getDialog() {
		return this.editorDialog;
	}
	/**
	 * Returns false when no component up the chain carries a live element.
	 */
	public boolean showEditor(Component selectedComponent) {
		Element element = getElement(selectedComponent);
		if (element == null) {
			return false;
		}
		return showEditor(element);
	}
	/**
	 * Reads the "dropHelper" user data starting at the element's parent and climbing through
	 * Element ancestors, so a container's acceptor wins over the element's own. Only if no
	 * ancestor has one is the element's own entry read, through the tracker of the topmost element
	 * reached. An element without an Element parent is checked directly in the loop.
	 */
	protected ISelectionAcceptor getAcceptor(Element element) {
		Element original = element;
		Element checkElement = element;
		if (checkElement.getParentNode() instanceof Element) {
			checkElement = (Element)checkElement.getParentNode();
		}
		ISelectionAcceptor acceptor = null;
		while (acceptor == null && checkElement != null) {
			acceptor = (ISelectionAcceptor)NodeDataTracker.getNodeDataTracker(checkElement).getUserData(checkElement, "dropHelper");
			if (!(checkElement.getParentNode() instanceof Element)) {
				break;
			}
			checkElement = (Element)checkElement.getParentNode();
		}
		if (acceptor == null) {
			acceptor = (ISelectionAcceptor)NodeDataTracker.getNodeDataTracker(checkElement).getUserData(original, "dropHelper");
		}
		return acceptor;
	}
	
	/**
	 * Finds the acceptor, prepares the frame and tree via createDialog, mounts the acceptor's
	 * editor on the right, and places or refreshes the frame. Returns false when there is no
	 * acceptor, its context has pending work, createDialog fails, or no editor is given;
	 * restoreEditor retries on false. A call made while another runs returns true at once.
	 */
	public boolean showEditor(Element selectedComponent) {
		
		if (rebuildHappening) {
			return true;
		}

		try {
			rebuildHappening = true;
			
			ISelectionAcceptor acceptor = getAcceptor(selectedComponent);
			if (acceptor == null) {
				return false;
			}
			if (acceptor.getContext().hasPendingWork()) {
				return false;
			}
			// Captured before createDialog removes the old editor component; restored only when
			// the frame is already visible.
			int divider = this.split != null ? this.split.getDividerLocation() : -1;
			
			try {
				createDialog(selectedComponent);
			}
			catch (IOException e1) {
				JOptionPane.showMessageDialog(this.editorDialog, e1.getMessage(), "Exception Replacing OGLML", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			this.activeEditor = acceptor.getEditor(selectedComponent);
			// No editor for this element: the whole frame is disposed and its fields cleared, so
			// the next call starts from scratch.
			if (this.activeEditor == null) {
				this.nodeMap.clear();
				editorDialog.dispose();
				split = null;
				tree = null;
				editorDialog = null;
				editComponent = null;
				return false;
			}
			// createDialog has selected the element's node, so this path becomes the baseline for
			// later selection changes.
			this.currentSelection = this.tree.getSelectionPath();
	
			if (this.activeEditor instanceof ExistingElementOGLMLEditor) {
				((ExistingElementOGLMLEditor) activeEditor).setDialog(this);
			}
			
			this.editComponent = activeEditor.getComponentBeingEdited();
			// The owner highlights the edited component, or clears its selection when the editor
			// edits none.
			if (componentPreviewPanel != null) {
				this.componentPreviewPanel.repaint();
				if (editComponent != null) {
					// find the selected component
					owner.addToSelection(editComponent);
				}
				else {
					owner.clearSelection();
				}
				owner.repaint();
			}
			this.split.add(activeEditor.getComponent(), "right");
			editorDialog.setTitle("Edit Component: <" + selectedComponent.getTagName() + ">");
			// Deferred so the tree has laid out the new selection. After scrolling the row into
			// view, if its top lies below the current scroll offset (the absolute tree y inside
			// the viewport), the rectangle is pushed down by that gap and scrolled again. Example:
			// offset 100 and row at y 300 move the target to y 500.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (tree == null) {
						return;
					}
					
					Rectangle bounds = tree.getPathBounds(tree.getSelectionPath());
					tree.scrollPathToVisible(tree.getSelectionPath());
					if (Math.abs(tree.getY()) < bounds.getY()) {
						bounds.y += bounds.y - Math.abs(tree.getY());
						tree.scrollRectToVisible(bounds);
					}
				}
			});
			// A visible frame keeps its size and place; only selection state and the divider are
			// restored.
			if (this.editorDialog.isVisible()) {
				if (previousSelection != null && activeEditor instanceof ISelectionPersists) {
					((ISelectionPersists)this.activeEditor).restoreSelectionInfo(previousSelection);
				}
				split.setDividerLocation(divider);
				editorDialog.validate();
				editorDialog.repaint();
			}
			else {
				// First showing: pack, then centre over the acceptor component's window, clamped
				// so the top is not above the screen and the bottom not below it. Example: window
				// at (100, 50), 1000 by 800, dialog 600 by 900, screen 1080 high: x = 100 + 400 /
				// 2 = 300, y = max(0, 50 - 50) = 0, and 0 + 900 fits.
				editorDialog.pack();
				Window myWindow = SwingUtilities.windowForComponent(acceptor.getComponent());
				if (myWindow != null) {
					int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
					
					Point pt = new Point(0, 0);
					SwingUtilities.convertPointToScreen(pt, myWindow);
					Rectangle windowBounds = myWindow.getBounds();
					int dialogx = (int) (pt.getX() + (windowBounds.width                 - editorDialog.getWidth()) / 2D);
					int dialogy = Math.max(0, (int) (pt.getY() + (windowBounds.height - editorDialog.getHeight()) / 2D));
					int dialogHeight = editorDialog.getHeight();
					
					if (dialogy + dialogHeight > screenHeight) {
						dialogy = screenHeight - dialogHeight;
					}
					
					editorDialog.setLocation(dialogx, dialogy);
				}  
				editorDialog.setVisible(true);
				// Maximized both ways, except where os.name starts with "Mac", where only vertical
				// maximizing is requested.
				if (!System.getProperty("os.name").startsWith("Mac")) {
					editorDialog.setExtendedState(editorDialog.getState() | JFrame.MAXIMIZED_BOTH);
				}
				else {
					editorDialog.setExtendedState(editorDialog.getState() | JFrame.MAXIMIZED_VERT);
				}
			}
		}
		finally {
			// Cleared on every exit, including the early returns above.
			rebuildHappening = false;
		}
		return true;
	}
	@Override
	public void close() {
		try {
			if (proceedWithChangeOrClose(true)) {
				closeEditor(false);
			}
		}
		catch (Exception e) {
		}
	}


	/**
	 * Paints a shrunk copy of the edited component, centred and outlined in green, or a grey cross
	 * when it is not a JComponent.
	 */
	protected class ComponentPreview extends JPanel {
		private static final long serialVersionUID = -8543967453599420877L;
		
		/**
		 * Default constructor.
		 */
		public ComponentPreview() {
			setOpaque(true);
		}
		
		@Override
		public void paint(Graphics g) {
			super.paint(g);
			if (editComponent instanceof JComponent) {
				// A zero size on either side would give a zero or infinite scale, so nothing is
				// drawn.
				if (getWidth() == 0 || getHeight() == 0 || editComponent.getWidth() == 0 || editComponent.getHeight() == 0) {
					return;
				}
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				RepaintManager rm = RepaintManager.currentManager(editComponent);
				boolean db = rm.isDoubleBufferingEnabled();
				// Double buffering is off while the component paints into this graphics, then set
				// back to its prior value.
				rm.setDoubleBufferingEnabled(false);
				double scaleFactor  = 1.0D;
				int offsetX = 0, offsetY = 0;
				
				double xFactor = (double)getWidth() / (double)editComponent.getWidth();;
				double yFactor = (double)getHeight() / (double)editComponent.getHeight();
				// The smaller ratio fits both sides, and the cap at 1 never enlarges. Example:
				// panel 200 by 100, component 800 by 200: factors 0.25 and 0.5, scale 0.25, drawn
				// 200 by 50 at offset (0, 25).
				scaleFactor = Math.min(xFactor, yFactor);
				if (scaleFactor > 1) {
					scaleFactor = 1;
				}
				int newWidth = (int)(editComponent.getWidth() * scaleFactor);
				int newHeight = (int)(editComponent.getHeight() * scaleFactor);
				offsetX = (getWidth() - newWidth) / 2;
				offsetY = (getHeight() - newHeight) / 2;
				g.translate(offsetX, offsetY);
				((Graphics2D)g).scale(scaleFactor, scaleFactor);
				// Clips to the component's own bounds in its scaled coordinates.
				g.clipRect(0,0, editComponent.getWidth(), editComponent.getHeight());
				// An IllegalArgumentException while painting only drops the image; the border is
				// still drawn.
				try {
					editComponent.paint(g);
				}
				catch (IllegalArgumentException e) {
				}
				((Graphics2D)g).scale(1D/scaleFactor, 1D/scaleFactor);
				// With scale and translation undone, the border is drawn in panel coordinates.
				g.translate(-offsetX, -offsetY);
				rm.setDoubleBufferingEnabled(db);
				g.setColor(Color.GREEN);
				g.drawRect(offsetX, offsetY, newWidth-1, newHeight-1);
			}
			else {
				((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(Color.GRAY);
				g.drawLine(0,0, getWidth(), getHeight());
				g.drawLine(getWidth(), 0, 0,getHeight());
			}
		}		
	}
	
	/**
	 * Closes the floating windows of the active editor when it is an IChildWindowParent.
	 */
	private void closeChildWindows() {
		if (activeEditor != null && activeEditor instanceof IChildWindowParent) {
			((IChildWindowParent)activeEditor).closeAllWindows();
		}
	}
	
	/**
	 * Decides whether a selection change (close false) or a frame close (close true) may go ahead.
	 * A dirty editor prompts: Cancel or closing the prompt reselects the old path and returns
	 * false; No discards and returns true; Yes commits and returns false, since the commit path
	 * itself closes the frame or reopens the editor on the new selection. A clean editor returns
	 * true after closing its child windows.
	 */
	protected boolean proceedWithChangeOrClose(boolean close) {
		// For a selection change, nothing has moved when there is no prior path or the tree still
		// shows it.
		if (!close && (this.currentSelection == null || this.currentSelection.equals(this.tree.getSelectionPath()))) {
			return true;
		}
		if (activeEditor != null) {
			if (activeEditor.isDirty()) {
				int result;
				result = JOptionPane.showConfirmDialog(this.editorDialog, "Would you like to apply your changes?", 
						"Apply Changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION) {
					// Reselecting the old path fires the tree listener, which finds it equal to
					// currentSelection and ignores it.
					tree.setSelectionPath(this.currentSelection);
					return false;
				}
				
				closeChildWindows();
				
				if (result == JOptionPane.NO_OPTION) {
					return true;
				}
				try {
					if (close) {
						closeEditor(true);
					}
					else {
						applyChanges(((XMLTreeNode)tree.getSelectionPath().getLastPathComponent()).getElement());
					}
					return false;
				}
				catch (Exception e1) {
					JOptionPane.showMessageDialog(this.editorDialog, 
							"Exception: " + e1.getMessage(), "Unable to Apply Changes", JOptionPane.ERROR_MESSAGE);
					// A failed commit also restores the old selection and keeps the editor open.
					tree.setSelectionPath(this.currentSelection);
					return false;
				}
			}
			else {
				closeChildWindows();
			}
		}
		return true;
	}
}
