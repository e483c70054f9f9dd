package com.tallarix.common.graphnav.ui;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.graphnav.ui.editor.IChildWindowParent;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.ogscript.IOGScriptObjectFactory;
import com.tallarix.common.oglml.ogscript.SimpleTemplateReader;
import com.tallarix.common.oglml.ogscript.editing.ScriptInfo;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.oglml.utils.ListObjectTransferHandler;
import com.tallarix.common.oglml.utils.SimpleTreeNodeTransfer;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.ObjectChoice;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreePath;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;

/**
 * Default implementation of the OGScript editor interface for OGLML.
 */
public class DefaultOGScriptEditor extends AbstractOGScriptEditor
{
	private static final long serialVersionUID = 1L;

	/** Main editor text area */
	protected PanelEditorSyntaxTextArea textEntry;
	
	/** Checkbox for turning the integrated helper on and off */
	public JCheckBox showTemplates;
	
	/** Reference to the script helper window, if created. */
	protected ScriptHelper scriptHelper;
	
	/** Field for the search text */
	protected JTextField searchCriteria;
	
	/** Button for finding the next instance */
	protected JButton findNext;
	
	/** Flag to show that it is busy during setup and should ignore events */
	private boolean busy = false;
	
	/** Script type of the editor */
	protected ScriptType scriptType;
	
	/** Search context used when searching within the text area */
	protected SearchContext context = new SearchContext();
	
	/** List of objects to close */
	private List<IMustBeClosed> closables;

	/** Shared icon for use with find next */
	public static ImageIcon FIND_NEXT_IMG_ICON = UIUtils.getFindNextIcon();

	/**
	 * Construct this editor and specify the parent component it works with.
	 * 
	 * @param owner Parent component that this is associated with.
	 */
	public DefaultOGScriptEditor(OGScriptTextAreaContainer owner)
	{
		// Associate the editor with its owner.
		super(owner);
		setLayout(new BorderLayout());
		
		// Collects template sources that implement IMustBeClosed, added by the helper's
		// addToTabPane. close() closes them all when the editor closes.
		closables = new ArrayList<IMustBeClosed>();
		
		// Create the text area to enter the OGScript code.
		textEntry = new PanelEditorSyntaxTextArea() {
			private static final long serialVersionUID = 1L;
	
			public IStyledElementContext getCurrentContext() {
				return DefaultOGScriptEditor.this.getCurrentContext();
			}
		};
		textEntry.addFocusListener(new FocusListener() {
			@Override
			public void focusGained(FocusEvent e) {
				textAreaFocus(textEntry, getCurrentContext(), true);
			}
					
			@Override
			public void focusLost(FocusEvent e) {
				textAreaFocus(textEntry, getCurrentContext(), false);
			}
		});
		textEntry.setSyntaxEditingStyle(RSyntaxTextArea.SYNTAX_STYLE_JAVASCRIPT);
		textEntry.setCodeFoldingEnabled(true);		
		textEntry.setAntiAliasingEnabled(true);
		textEntry.setCloseCurlyBraces(true);
		textEntry.setLineWrap(false);  	
		RTextScrollPane scrollPane = new RTextScrollPane(textEntry);
		UIUtils.formatInsetJPanel(scrollPane);
		scrollPane.setFoldIndicatorEnabled(true);
		add(scrollPane, BorderLayout.CENTER);
		
		// Create the checkbox for enabling and disabling the helper 
		showTemplates = new JCheckBox("Script Palette");
		// The palette is on unless the JVM-wide property is exactly "false", so an unset property
		// means shown. Every editor in the JVM reads and writes the same property, so toggling
		// here also sets the default for editors created later.
		showTemplates.setSelected(!"false".equals(System.getProperty("showScriptPalette")));
		showTemplates.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (showTemplates.isSelected()) {
					System.setProperty("showScriptPalette", "true");				
					textEntry.requestFocus();
					if (scriptHelper != null) {
						scriptHelper.setVisible(true);
					}
				} else {
					if (scriptHelper != null) {
						scriptHelper.setVisible(false);
					}
					System.setProperty("showScriptPalette", "false");
				}
			}
		});

		JPanel menuBarPanel = new JPanel(new GridBagLayout());

		searchCriteria = new JTextField();
		searchCriteria.setColumns(5);
		   
		// Search action when the user presses the search button or the enter key in the search box.
		Action searchAction = new AbstractAction()
		{
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e)
			{
				doSearch(searchCriteria.getText());
			}
		};
		
		// Add a map for when the ctrl (meta) key and F is pressed within the entry area.
		textEntry.getActionMap().put("search", new AbstractAction()
		{
			private static final long serialVersionUID = -5272551190528580997L;

			public void actionPerformed(ActionEvent e)
			{			
				// Pressing CTRL + F will select the search text field and select all.
				searchCriteria.selectAll();
				searchCriteria.requestFocus();
			}
		});
		
		// Both the platform menu shortcut key (Command on Mac) and Ctrl open the search field, so
		// Ctrl+F works on every platform.
		textEntry.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "search");
		textEntry.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "search");

		
		searchCriteria.getActionMap().put("search", searchAction);
		searchCriteria.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "search");
		
		findNext = new JButton(FIND_NEXT_IMG_ICON);
		findNext.setToolTipText("Find Next");
		findNext.addActionListener(searchAction);
		
		int index = 0;
		menuBarPanel.add(showTemplates, new GridBagConstraints(index++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		menuBarPanel.add(new JLabel("Search: "), new GridBagConstraints(index++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, 
				GridBagConstraints.NONE, new Insets(0, 20, 0, 0), 0, 0));
		// Only the search field has weightx 1, so it takes all extra width. The other columns (0
		// to 5, in the order added) keep their preferred size.
		menuBarPanel.add(searchCriteria, new GridBagConstraints(index++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, 
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		menuBarPanel.add(findNext, new GridBagConstraints(index++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		menuBarPanel.add(debugScript, new GridBagConstraints(index++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
				GridBagConstraints.BOTH, new Insets(0, 20, 0, 0), 0, 0));
		menuBarPanel.add(runScript, new GridBagConstraints(index++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, 
				GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));
			
		textEntry.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent e)
			{
				// busy is true only inside setScript, so loading a script does not mark the owner
				// dirty. Only user edits do.
				if (!busy)
					getOwner().markDirty();
			}

			public void removeUpdate(DocumentEvent e)
			{				
				if (!busy)
					getOwner().markDirty();
			}

			public void changedUpdate(DocumentEvent e)
			{
				if (!busy)
					getOwner().markDirty();
			}
		});
		
		add(menuBarPanel, BorderLayout.NORTH);
	}
	

	/** 
	 * Perform the search function.
	 */
	protected void doSearch(String text)
	{	
		// Case-insensitive, forward, wrapping search. Each call starts from the current caret or
		// selection, so repeating it steps through the matches and wraps back to the top after the
		// last one.
		context.setSearchFor(text);
		context.setMatchCase(false);
		context.setWholeWord(false);
		context.setSearchForward(true);
		context.setSearchWrap(true);
		
		SearchEngine.find(textEntry, context);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		textEntry.setEnabled(enabled);
		showTemplates.setEnabled(enabled);
		findNext.setEnabled(enabled);
		searchCriteria.setEnabled(enabled);
		
		if (!enabled)
	    	textEntry.setBackground(UIManager.getColor("TextField.inactiveBackground"));
	    else
	    	textEntry.setBackground(UIManager.getColor("TextField.background"));		
	}
	
	public JTextArea getTextArea()
	{
		return textEntry;
	}

	/**
	 * Handle when the user focuses on the text area or the focus is lost.
	 * 
	 * @param textArea Text area updated.
	 * @param context Style context for the window.
	 * @param focused Flag to show the gain of focus. If false then it lost focus.
	 */
	protected void textAreaFocus(RSyntaxTextArea textArea, IStyledElementContext context, boolean focused)
	{
		// With the palette unchecked, focus changes only hide an existing helper and never create
		// one.
		if (!showTemplates.isSelected())
		{
			if (scriptHelper != null)
				scriptHelper.setVisible(false);
			return;
		}
		
		// Dont do anything if it loses focus and there is no helper.
		if (!focused && scriptHelper == null)
			return;
		
		// The helper is created lazily on the first focus gain while the palette is enabled.
		if (focused && scriptHelper == null)
		{
			scriptHelper = new ScriptHelper(textArea, context);
			scriptHelper.setVisible(true);
		}
		else if (focused)
			scriptHelper.setVisible(true);
		else if (!focused)
			scriptHelper.windowLostFocus(null);
	}
	
	/**
	 * Helper window for this editor. It provides a way to insert code using templates and variable values.
	 * 
	 */
	public class ScriptHelper implements WindowFocusListener, HierarchyListener
	{
		/** Window frame for this helper. */
		private Window window;
		
		/** Reference to the main textarea on the editor */
		private RSyntaxTextArea textArea;
		
		/** Context for this window. */
		private IStyledElementContext context;
		
		/** List of all JLists that may be used within the panel. */
		private Collection<JList<?>> lists;
		
		/**
		 * Construct this window and associate it with the textArea provided.
		 * 
		 * @param textArea Main edit text area where content is added.
		 * @param context Context for the window.
		 */
		public ScriptHelper(RSyntaxTextArea textArea, IStyledElementContext context)
		{		
			this.textArea = textArea;
			this.context = context;
			textArea.addHierarchyListener(this);
		}
		
		public void hierarchyChanged(HierarchyEvent e)
		{
			// Fires when the text area leaves a displayable hierarchy, e.g. the editor is removed
			// from its window. The helper then closes so its dialog is disposed.
			if (!textArea.isDisplayable())
				close();
		}
		
		/**
		 * Close the helper window and clean up resources.
		 */
		public void close()
		{
			// Does nothing if the dialog was never created or close already ran.
			if (window == null)
				return;
			
			if (textArea != null)
			{
				textArea.removeHierarchyListener(this);
				textArea = null;
			}
			
			context = null;
			// window is cleared before dispose(), so any close() or setVisible() reached during
			// disposal sees no window.
			Window win = window;
			window = null;
			win.dispose();
			// Dropping the editor's reference means the next focus gain builds a new helper with
			// fresh template contents.
			DefaultOGScriptEditor.this.scriptHelper = null;
			
			if (lists != null)
			{
				for (JList<?> list : lists)
				{
					// Removes drag support and transfer handlers from every list this helper
					// created.
					list.setDragEnabled(false);
					list.setTransferHandler(null);
				}
				lists = null;
			}
		}
	
		/**
		 * Set the visibility of this window.
		 * 
		 * @param vis Visibility of the window.
		 */
		public void setVisible(boolean vis)
		{
			if (!vis)
			{
				if (window != null)		
					window.setVisible(false);
			}
			else
			{
				// Already showing: nothing to do. A hidden but existing dialog is reused below
				// rather than rebuilt.
				if (window != null && window.isShowing())
					return;
				
				if (window != null)
				{
					window.setVisible(true);
					window.toFront();
					focusTextArea();
				}
				else
				{
					window = new JDialog(SwingUtilities.getWindowAncestor(textArea), "Script Palette");
					((JDialog) window).setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					((JDialog) window).setUndecorated(false);
					window.setPreferredSize(new Dimension(300, 400));
					// Places the 300x400 dialog just left of the text area's grandparent,
					// top-aligned. For example, with that component at screen (500, 200) the
					// dialog spans x 200 to 500 from y 200. getLocationOnScreen requires the
					// component to be showing.
					Point loc = textArea.getParent().getParent().getLocationOnScreen();
					window.setBounds(loc.x-300, loc.y, 300, 400);
					window.addWindowFocusListener(this);
					window.addWindowListener(new WindowAdapter()
					{
						// Closing from the title bar counts as turning the palette off and records
						// that in the shared property.
						public void windowClosing(WindowEvent e)
						{
							showTemplates.setSelected(false);
							System.setProperty("showScriptPalette", "false");
						}
					});
					lists = new LinkedList<JList<?>>();
					
			 		JTabbedPane tabbedPane = new JTabbedPane();
			 		
			 		// Tab order: Basic Scripting, User Functions, User Objects, one tab per global
			 		// factory, then Global Scripts.
			 		addToTabPane(tabbedPane, "Basic Scripting", new SimpleTemplateReader().readChoices(DefaultOGScriptEditor.class.getResource("templates/SimpleJavaCommands.xml")));
			 		
			 		// Add user function scripts to a tab.
			 		addToTabPane(tabbedPane, "User Functions", new ScriptInfo(context.getContextScope()).getFunctionTemplates(true));
			 		
			 		// Add user objects to a tab.
			 		addToTabPane(tabbedPane, "User Objects", new ScriptInfo(context.getContextScope()).getObjectTemplates());
			 		
			 		// Add Global variables to a tab
			 		Object mapObj = context.getAttribute("ogscriptGlobals");
			 		Set<?> keySet = null;
			 		if (mapObj instanceof HierarchyHashMap)
			 			keySet = ((HierarchyHashMap) mapObj).getCombinedKeySet();
			 		else if (mapObj instanceof Map)
			 			keySet = ((Map<?,?>) mapObj).keySet();
			 		if (keySet != null)
			 		{
			 			for (Object key : keySet)
			 			{
			 				Object value = ((Map<?,?>) mapObj).get(key);
				 			// Only globals whose value is an IOGScriptObjectFactory get a tab,
				 			// titled with the global's key.
				 			if (value instanceof IOGScriptObjectFactory)
				 			{	 				
				 				Object templates = ((IOGScriptObjectFactory) value).getGlobalScriptTemplates(key.toString(), context);				 				
				 				addToTabPane(tabbedPane, key.toString(), templates);						
				 			}
			 			}
			 		}
			 		
			 		// Add Global scripts to a tab
			 		mapObj = context.getAttribute("idLookup-GlobalScripts");
			 		Set<String> strSet = null;
			 		if (mapObj instanceof HierarchyHashMap)
			 			strSet = ((HierarchyHashMap) mapObj).getCombinedKeySet();
			 		else if (mapObj instanceof Map)
			 			strSet = ((Map<String,?>) mapObj).keySet();
			 		// No Global Scripts tab is added when there are none.
			 		if (strSet != null && !strSet.isEmpty())
			 		{
			 			ObjectChoice[] choices = new ObjectChoice[strSet.size()];
			 			int counter = 0;
			 			for (String name : strSet)
			 			{
			 				// Each entry inserts a const reference to the named script. For
			 				// example, the name init inserts %const['GlobalScripts']['init']%.
			 				choices[counter] = new ObjectChoice(name, "%const['GlobalScripts']['" + name + "']%");
			 				++counter;
			 			}
				 		addToTabPane(tabbedPane, "Global Scripts", choices);
			 		}
			 			
			 		((JDialog) window).getContentPane().setLayout(new BorderLayout());
			 		((JDialog) window).getContentPane().add(tabbedPane, BorderLayout.CENTER);
			 		
			 		JButton closeButton = new JButton("Close");
			 		closeButton.addActionListener(new ActionListener()
			 		{
						public void actionPerformed(ActionEvent e) {
							// Unchecking here leaves the checkbox and the shared property in step
							// with the dialog being gone.
							window.dispose();
							showTemplates.setSelected(false);
							System.setProperty("showScriptPalette", "false");
						}
			 		});
			 		ControlFormatter.getDefault().formatControl("<bg#BB0000;fg#FFFFFF;bdr:etched>", closeButton);

			 		((JDialog) window).getContentPane().add(closeButton, BorderLayout.SOUTH);
			 		
			 		// Show the window
					window.setVisible(true);
					// Lays out and repaints after showing so the tabs render at the dialog's final
					// size.
					window.validate();
					window.repaint();
					// Showing the dialog takes focus from the editor; this hands it back to the
					// text area.
					focusTextArea();
				}
			}
		}
		
		/**
		 * Adds one or more tabs for templates and returns true if at least one was added.
		 * Unsupported types add nothing and return false. Closable templates are registered even
		 * when no tab results.
		 */
		protected boolean addToTabPane(JTabbedPane tabbedPane, String name, Object templates)
		{
			if (templates instanceof IMustBeClosed)
		 		closables.add((IMustBeClosed) templates);
		 		
	 		// Must come before the Object[] branch, because an ObjectChoice[] is also an Object[]
	 		// and would otherwise be split into single elements.
	 		if (templates instanceof ObjectChoice<?>[])
	 		{
	 			JList list = new JList((ObjectChoice<?>[]) templates){
					private static final long serialVersionUID = 3420573657750656374L;

					public String getToolTipText(MouseEvent event) {
	 					Point p = event.getPoint();
	 					// locationToIndex gives the nearest cell, or -1 only when the list is
	 					// empty.
	 					int index = locationToIndex(p);
	 					if (index >= 0) {
	 						Object element = getModel().getElementAt(index);
	 						if (element instanceof ObjectChoice<?>) {
	 							ObjectChoice<?> obj = (ObjectChoice<?>) element;
	 							if (obj.getObject() != null) {
	 								String tooltip = StringFixerRegistry.getSingleton().fixID(obj.getObject().toString(), context);
	 								// Multi-line tooltips become HTML so the line breaks and
	 								// indentation show. & is escaped before the &nbsp; entities
	 								// are added, and < before the <br/> tags, so neither gets
	 								// escaped twice. Example: "a\n\tb" becomes <html>a<br/>
	 								// followed by five &nbsp; then b</html>.
	 								if (tooltip != null && tooltip.indexOf("\n") >= 0)
	 								{
	 									tooltip = "<html>" + tooltip.replace("\t","     ").replace("&", "&amp;").replace(" ", "&nbsp;").replace("<", "&lt;").replace("\n", "<br/>") + "</html>";
	 								}
	 								return tooltip;
	 							}
	 								
	 						}
	 					}
	 					return super.getToolTipText(event);
	 				}
	 			};
	 			list.addMouseListener(new MouseAdapter() {
	 				
	 				public void mousePressed(MouseEvent e)
	 				{
	 					// The first press of the double-click has already selected the item, so
	 					// the selected value is the one clicked.
	 					if (e.getClickCount() == 2)
	 					{
	 						Object element = list.getSelectedValue();
	 						if (element instanceof ObjectChoice<?>) {
	 							ObjectChoice<?> obj = (ObjectChoice<?>) element;
	 							if (obj.getObject() != null)
	 								textArea.insert(obj.getObject().toString(), textArea.getCaretPosition());
	 						}
	 					}
	 					
	 				}
	 			});
	 			// Tracked so close() can detach drag support from each list.
	 			lists.add(list);
	 			list.setDragEnabled(true);
	 			list.setTransferHandler(new ListObjectTransferHandler());
	 			ControlFormatter.getDefault().formatControl("<size:small;>", list);
	 			tabbedPane.add(name, new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
	 			return true;
	 		}
	 		else if (templates instanceof JComponent)
	 		{
	 			JComponent comp = (JComponent) templates;
	 			// A component with its own non-empty name uses that as the tab title instead of
	 			// the supplied name.
	 			tabbedPane.add(comp.getName() == null || comp.getName().isEmpty() ? name : comp.getName(), comp);
	 			return true;
	 		}
	 		else if (templates instanceof SimpleTreeNode)
	 		{
	 			// It will store the node inside a tree and set the support for dragging. It will also add the element to scroll...
	 		 	final JTree tree = new JTree((SimpleTreeNode) templates);
	 		 	// The root is hidden so its children appear as the top-level entries.
	 		 	tree.setRootVisible(false);
	 		 	tree.setDragEnabled(true);
	 		 	tree.setTransferHandler(new SimpleTreeNodeTransfer());
	 		 	ControlFormatter.getDefault().formatControl("<size:small;>", tree);
	 		 	tabbedPane.add(name, new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
	 		 	tree.addMouseListener(new MouseAdapter() {
	 				
	 				public void mousePressed(MouseEvent e)
	 				{
	 					if (e.getClickCount() == 2)
	 					{
	 						Object element = tree.getSelectionPath();
	 						if (element != null)
	 							element = ((TreePath) element).getLastPathComponent();
	 						if (element instanceof SimpleTreeNode) {
	 							SimpleTreeNode obj = (SimpleTreeNode) element;
	 							if (obj.getObject() != null)
	 								textArea.insert(obj.getObject().toString(), textArea.getCaretPosition());
	 						}
	 					}
	 					
	 				}
	 			});
	 			return true;
	 		}
	 		else if (templates instanceof Object[])
	 		{
	 			boolean added = false;
	 			for (Object template : (Object[]) templates)
	 				added = addToTabPane(tabbedPane, name, template) || added;
	 			return added;
	 		}
	 		
	 		return false;
		}
		
		public void focusTextArea()
		{		
			// Deferred so focus is requested after pending window events, such as the dialog being
			// shown, have been processed.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// The helper may have been closed between when this was requested and run,
					// so check the text area again.
					if (textArea == null)
						return;
					// On Mac OS the editor's window is brought to front before the text area asks
					// for focus.
					String name = System.getProperty("os.name");
					if (name != null && name.startsWith("Mac"))
						SwingUtilities.getWindowAncestor(textArea).toFront();
					textArea.requestFocus();
				}
			});
		}
	
		/**
		 * Return true if this dialog is currently visible.
		 * 
		 * @return Visibility of the dialog
		 */
		public boolean isVisible()
		{
			if (window != null && window.isShowing())
				return true;
			return false;
		}
	
		public void windowGainedFocus(WindowEvent e) {}
	
		public void windowLostFocus(WindowEvent e)
		{			
			// Deferred until the focus change completes, so getFocusedWindow returns the window
			// that gained focus.
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
					
					// Nothing to do while the text area or the helper keeps the focus, or once the helper is closed.
					if (textArea == null || textArea.hasFocus() 
							|| focusedWindow == window)
					{
						// If the text area is null, then make sure it closes this helper.
						if (textArea == null)
							setVisible(false);
						return;
					}
	
					// If no window has focus, leave the helper as it is.
					if (focusedWindow == null)
						return;
					
					// If another window is focused, choose to hide the helper but if the helper lost focus to this editor, then focus back on the text box.
					if (focusedWindow != SwingUtilities.getWindowAncestor(textArea))
						setVisible(false);
					else if (e != null)
						textArea.requestFocus();				
				}
			});
		}
	}

	@Override
	public String getScript()
	{
		return textEntry.getText();
	}

	@Override
	public ScriptType getScriptType()
	{
		return scriptType;
	}

	@Override
	public void setScript(ScriptType t, String script, IChildWindowParent childWinParent)
	{
		// Put the script within the text area
		busy = true;
		textEntry.setText(script);
		// The caret goes to the start so a freshly loaded script shows from its first line.
		textEntry.setCaretPosition(0);
		scriptType = t;
		busy = false;
		this.childWindowParent = childWinParent;
	}

	@Override
	public void close()
	{
		// Closes the template sources gathered by addToTabPane; the helper dialog itself is not
		// closed here.
		for (IMustBeClosed toClose : closables)
		{
			toClose.close();
		}
	}
}
