/*
 * Builds and drives a Swing toolbar for a GridGlass, made of mode toggle buttons, insert buttons
 * grouped by category into SelectionButtons, and action buttons. init stores the glass, builds the
 * panel through initUI and createButtons, and queues a glass toolbar refresh on the event thread.
 * Every button reports to actionPerformed, which updates the toggle states and then calls setMode
 * or sets the glass's insert handler. setActiveTarget swaps in the buttons that editable context
 * factories supply for the target's product types. It also registers a close listener on each
 * product root, so a closing root marks the toolbar dirty and the next setActiveTarget rebuilds
 * it. close detaches listeners and drops both the glass and the target.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.ui.editor.StandardInsertHandlerRegistry;
import com.tallarix.common.graphnav.ui.editor.TimerEditorPanel;
import com.tallarix.common.oglml.context.ContextFactoryRegistry;
import com.tallarix.common.oglml.context.IContextFactory;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.swingbean.SelectionButton;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public abstract class AbstractGlassToolbar implements ActionListener, IGlassToolbar
{

	/**
	 * Set by init and cleared by close; setMode and actionPerformed dereference it without a
	 * check, so they need init to have run first.
	 */
	private GridGlass glass = null;
	private JPanel buttonPanel;
	private JPanel modeButtonsPanel;
	private JPanel insertButtonsPanel;
	private JPanel actionButtonsPanel;
	private JPanel categorySelectionPanel;

	private Collection<JComponent> modeButtons = new LinkedList<JComponent>();
	private Collection<JComponent> insertButtons = new LinkedList<JComponent>();
	private Collection<JComponent> actionButtons = new LinkedList<JComponent>();
	private ISelectionAcceptor activeAcceptor = null;
	/**
	 * Components added for the current target, including SelectionButtons created for their
	 * categories; each setActiveTarget removes them from every panel and collection before adding
	 * the new target's set.
	 */
	private Collection<JComponent> contextSpecificButtons = new LinkedList<JComponent>();
	private JToggleButton modePassThrough;
	private JToggleButton modeSelect;
	private JToggleButton modeMove;
	private JToggleButton modeResize;
	/**
	 * Keyed by category name; initUI creates an entry only when a category reaches two buttons,
	 * while setActiveTarget creates one on the first button of a category.
	 */
	private Map<String, SelectionButton> categoryButtons = new HashMap<String, SelectionButton>();
	/**
	 * Set when root listeners are cleared, so setActiveTarget rebuilds even when asked for the
	 * same target again.
	 */
	private boolean toolbarDirty = false;
	/**
	 * Product roots that rootCloseListener is currently registered with, so clearListeners can
	 * unregister it from each one.
	 */
	private Collection<IProductRootContext> roots = new LinkedList<IProductRootContext>();
	private JButton insertTimer;
	private TimerEditorPanel editor = new TimerEditorPanel();

	/**
	 * Preferred size given to every toolbar button, 50 wide by 60 high.
	 */
	private static final Dimension PREF_BUTTON_SIZE = new Dimension(50, 60);

	/**
	 * A single shared instance, so removeElementToCleanUp receives the same object that
	 * addElementToCleanUp registered.
	 */
	private IMustBeClosed rootCloseListener = new IMustBeClosed()
	{
		@Override
		public void close()
		{
			clearListeners();
		}
	};

	/**
	 * The runnable reads the field when it runs rather than using the parameter, so a close that
	 * happens before it runs makes it skip the refresh.
	 */
	public void init(final GridGlass glass)
	{
		this.glass = glass;
		initUI();
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				GridGlass g = AbstractGlassToolbar.this.glass;
				if(g != null)
				{
					g.updateToolbar();
				}
			}
		});
	}

	/**
	 * Closeable context components are closed and unhooked from this listener; their panels and
	 * the contextSpecificButtons collection are left as they are.
	 */
	public void close()
	{
		clearListeners();
		for (JComponent jComponent : contextSpecificButtons)
		{
			if(jComponent instanceof AbstractButton)
			{
				((AbstractButton)jComponent).removeActionListener(this);
			}
			if(jComponent instanceof IMustBeClosed)
			{
				((IMustBeClosed)jComponent).close();
			}
		}
		activeAcceptor = null;
		glass = null;
	}
	
	/**
	 * Does nothing when no roots are registered, so the dirty flag is only raised when listeners
	 * were actually removed.
	 */
	protected void clearListeners()
	{
		if(!roots.isEmpty())
		{
			for(IProductRootContext productContext : roots)
			{
				productContext.removeElementToCleanUp(rootCloseListener);
			}
			roots.clear();
			toolbarDirty = true;
		}
	}

	public GridGlass getGlass()
	{
		return glass;
	}

	/**
	 * The panel is built on the first call; later calls return the same panel because initUI runs
	 * only once.
	 */
	public JPanel getButtonPanel()
	{
		initUI();
		return buttonPanel;
	}

	/**
	 * The GridBag rows are 0 for modes, 1 for inserts, 2 for the category panel (added on demand
	 * by actionPerformed) and 3 for actions.
	 */
	protected void initUI()
	{
		if (buttonPanel == null)
		{
			buttonPanel = new JPanel(new GridBagLayout());
			createButtons();

			// Add panel with view mode buttons
			modeButtonsPanel = new JPanel(new GridLayout(0, 2));
			for (JComponent jComponent : modeButtons)
			{
				modeButtonsPanel.add(jComponent);
				jComponent.putClientProperty("look","toolbar");
				jComponent.setPreferredSize(PREF_BUTTON_SIZE);
			}
			buttonPanel.add(modeButtonsPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
			                                                         new Insets(0, 0, 0, 0), 0, 0));

			// Organize all insert buttons/insets by category
			Map<String, LinkedList<AbstractButton>> categories = new HashMap<String, LinkedList<AbstractButton>>();
			// Iterates over an array snapshot because the loop appends new SelectionButtons to
			// insertButtons while it runs.
			for (JComponent jComponent : insertButtons.toArray(new JComponent[insertButtons.size()]))
			{
				if(jComponent instanceof AbstractButton)
				{
					Object category = jComponent.getClientProperty("ButtonCategory");
					if(category != null)
					{
						// The ButtonCategory property must hold a ToolbarCategories.Category,
						// otherwise this cast fails.
						String categoryName = ((ToolbarCategories.Category)category).getName();
						LinkedList<AbstractButton> collection = categories.get(categoryName);
						if(collection == null)
						{
							collection = new LinkedList<AbstractButton>();
							categories.put(categoryName, collection);
						}
						collection.add((AbstractButton) jComponent);
						// For a category with buttons A, B and C: A is only stored; B creates the
						// SelectionButton holding A and B; C is appended to it. A category with
						// just one button gets no SelectionButton.
						if(collection.size() == 2)
						{
							// It's time to create a new selection button
							SelectionButton selButton = new SelectionButton(((ToolbarCategories.Category)category).getOverlayIcon());
							selButton.addButton(collection.getFirst());
							selButton.addButton(collection.getLast());
							categoryButtons.put(categoryName, selButton);
							selButton.addActionListener(this);
							// Add the selection button to the insertButtons
							insertButtons.add(selButton);
						}
						else if(collection.size() > 2)
						{
							categoryButtons.get(categoryName).addButton(collection.getLast());
						}
						jComponent.putClientProperty("look","toolbar");
						jComponent.setPreferredSize(PREF_BUTTON_SIZE);
					}
				}
			}

			// Add panel with insert buttons
			insertButtonsPanel = new JPanel(new GridLayout(0, 3));
			// A fixed size of 170 by 250 for the three-column insert grid.
			insertButtonsPanel.setPreferredSize(new Dimension(
					170,
					250
			));
			// Second pass: SelectionButtons are skipped here. A button whose category has a
			// SelectionButton is replaced by that SelectionButton, which the getParent check adds
			// only once. Any other component is added as it stands.
			for (JComponent jComponent : insertButtons)
			{
				if(jComponent instanceof SelectionButton)
				{
					continue;
				}
				if(jComponent instanceof AbstractButton)
				{
					((AbstractButton)jComponent).setMargin(new Insets(0, 0, 0, 0));
					Object category = jComponent.getClientProperty("ButtonCategory");
					if(category != null)
					{
						String categoryName = ((ToolbarCategories.Category)category).getName();
						SelectionButton button = categoryButtons.get(categoryName);
						if(button != null)
						{
							if(button.getParent() != insertButtonsPanel)
							{
								button.putClientProperty("look","toolbar");
								button.setPreferredSize(PREF_BUTTON_SIZE);
								insertButtonsPanel.add(button);
							}
							continue;
						}
					}
				}
				insertButtonsPanel.add(jComponent);
				jComponent.putClientProperty("look","toolbar");
				jComponent.setPreferredSize(PREF_BUTTON_SIZE);
			}
			buttonPanel.add(insertButtonsPanel, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
			                                                           new Insets(10, 0, 0, 0), 0, 0));

			// Created empty; actionPerformed fills it and adds it at row 2 when a category button
			// is clicked.
			categorySelectionPanel = new JPanel(new GridLayout(0, 3));
			
			actionButtonsPanel = new JPanel(new GridBagLayout());
			for (JComponent jComponent : actionButtons)
			{
				jComponent.setPreferredSize(PREF_BUTTON_SIZE);
				// gridy -1 is GridBagConstraints.RELATIVE, so each action button is stacked below
				// the one added before it.
				actionButtonsPanel.add(jComponent, new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
				                                                          new Insets(0, 0, 0, 0), 0, 0));
			}
			buttonPanel.add(actionButtonsPanel, new GridBagConstraints(0, 3, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
			                                                           new Insets(10, 0, 0, 0), 0, 0));
		}
	}

	/**
	 * Icons are read from classpath resources next to this class. An IOException is printed and
	 * skips every button not yet created, while the buttons made before it are kept.
	 */
	protected void createButtons()
	{
		try
		{
			modePassThrough = new JToggleButton(new ImageIcon(ImageIO.read(AbstractGlassToolbar.class.getResource("toolbar/action-pointer.png"))));
			modePassThrough.addActionListener(this);
			modePassThrough.setToolTipText("Click on components");
			modeButtons.add(modePassThrough);

			modeSelect = new JToggleButton(new ImageIcon(ImageIO.read(AbstractGlassToolbar.class.getResource("toolbar/action-select.png"))));
			modeSelect.addActionListener(this);
			modeSelect.setToolTipText("Select/Drag Components");
			modeButtons.add(modeSelect);

			modeMove = new JToggleButton(new ImageIcon(ImageIO.read(AbstractGlassToolbar.class.getResource("toolbar/action-move.png"))));
			modeMove.addActionListener(this);
			modeMove.setToolTipText("Move Components");
			modeButtons.add(modeMove);

			modeResize = new JToggleButton(new ImageIcon(ImageIO.read(AbstractGlassToolbar.class.getResource("toolbar/action-resize.png"))));
			modeResize.addActionListener(this);
			modeResize.setToolTipText("Resize Components");
			modeButtons.add(modeResize);

			// Each standard handler becomes a toggle button that carries the handler and its
			// category as client properties, which initUI and actionPerformed read back later.
			IInsertHandler[] standardInserts = StandardInsertHandlerRegistry.getDefault().getStandardHandlers();
			for (IInsertHandler handler : standardInserts)
			{
				JToggleButton button = new JToggleButton(handler.getIcon());
				button.setToolTipText(handler.getTypeDescription());
				button.putClientProperty("InsertHandler", handler);
				if(handler.getCategory() != null)
				{
					button.putClientProperty("ButtonCategory", handler.getCategory());
				}
				button.addActionListener(this);
				insertButtons.add(button);
			}

			insertTimer = new JButton(new ImageIcon(ImageIO.read(AbstractGlassToolbar.class.getResource("toolbar/edit-timers.png"))));
			insertTimer.addActionListener(this);
			insertTimer.setToolTipText("Create a new timer to link with data fields");
			// The timer button is listed as both an insert and an action button. A Swing component
			// has only one parent, so the action panel, filled last in initUI, is where it ends
			// up.
			insertButtons.add(insertTimer);
			// Also listed among the action buttons
			actionButtons.add(insertTimer);

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A mode with no matching toggle, such as MODE_INSERT, leaves selectedComponent null, so every
	 * mode toggle is cleared.
	 */
	public void setMode(int mode)
	{
		JToggleButton selectedComponent = null;
		switch (mode)
		{
		case ISelectionAcceptor.MODE_REPOSITION:
			selectedComponent = modeMove;
			break;
		case ISelectionAcceptor.MODE_RESIZE:
			selectedComponent = modeResize;
			break;
		case ISelectionAcceptor.MODE_DRAG:
			selectedComponent = modeSelect;
			break;
		case ISelectionAcceptor.MODE_NONE:
			selectedComponent = modePassThrough;
			break;
		}

		// Update the state of the buttons so that the white box moves...
		for (JComponent jComponent : modeButtons)
		{
			if (jComponent instanceof JToggleButton)
			{
				if (jComponent != selectedComponent)
				{
					((JToggleButton) jComponent).setSelected(false);
				}
			}
		}
		// setSelected() requires the component to be a JToggleButton
		if (selectedComponent != null && !selectedComponent.isSelected())
		{
			selectedComponent.setSelected(true);
		}

		// The mode is forwarded only when it differs from the glass's requested mode, which avoids
		// repeating a mode change.
		if (glass.getRequestedMode() != mode)
		{
			glass.setMode(mode);
		}
	}

	/**
	 * Also receives synthetic events from setActiveTarget when it restores a selection after
	 * rebuilding the buttons.
	 */
	public void actionPerformed(ActionEvent e)
	{
		// Return focus to the glass whenever a button pressed.
		// This allows keystrokes (such as ctrl-click to add to selection) to work after
		// one of these buttons is clicked. 
		glass.requestFocus();

		// Handle the 'edit timers' button first.
		if(e.getSource() == insertTimer)
		{
			// Needs an active target; with none the click does nothing.
			if(activeAcceptor != null)
			{
				editor.showUI(activeAcceptor.getComponent(), activeAcceptor);
			}
			return;
		}
		
		Object selectedButton = null;

		// Toggle states are updated only for the toolbar's own mode and insert buttons; clicks
		// from action buttons skip this block.
		if (modeButtons.contains(e.getSource()) || insertButtons.contains(e.getSource()))
		{
			// Update the state of the mode buttons so that the white box moves...
			for (JComponent jComponent : modeButtons)
			{
				if (jComponent instanceof JToggleButton)
				{
					if (jComponent != e.getSource())
					{
						((JToggleButton) jComponent).setSelected(false);
					}
				}
			}

			Object selectedCategory = null;
			
			if(e.getSource() instanceof AbstractButton)
			{
				// A source carrying a CategoryButton property keeps the category panel open,
				// because the removal branch below needs this to be null.
				selectedCategory = ((AbstractButton)e.getSource()).getClientProperty("CategoryButton");
			}
			selectedButton = e.getSource();
			
			if(selectedButton instanceof SelectionButton)
			{
				categorySelectionPanel.removeAll();
				for (AbstractButton button : ((SelectionButton)selectedButton).getButtons())
				{
					button.setPreferredSize(PREF_BUTTON_SIZE);
					categorySelectionPanel.add(button);
				}
				buttonPanel.add(categorySelectionPanel, new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
			                                                           new Insets(10, 0, 0, 0), 0, 0));
				// The target is unchanged here, so this returns at once unless toolbarDirty was
				// set.
				setActiveTarget(getActiveTarget());

				selectedCategory = selectedButton;
				// The SelectionButton's current choice becomes the button whose InsertHandler is
				// applied further down.
				selectedButton = ((SelectionButton)selectedButton).getSelection();
				
				categorySelectionPanel.repaint();
			}
			else if(selectedCategory == null)
			{
				categorySelectionPanel.removeAll();
				buttonPanel.remove(categorySelectionPanel);
				setActiveTarget(getActiveTarget());
			}
			
			// Update the state of the insert buttons so that the white box moves...
			for (JComponent jComponent : insertButtons)
			{
				// Highlights both the category button and the button chosen inside it, and clears
				// every other insert toggle.
				if (jComponent instanceof JToggleButton)
				{
					((JToggleButton) jComponent).setSelected(jComponent == selectedCategory || jComponent == selectedButton);
				}
			}
		}

		if (e.getSource() == modeMove)
		{
			setMode(ISelectionAcceptor.MODE_REPOSITION);
		}
		else if (e.getSource() == modeResize)
		{
			setMode(ISelectionAcceptor.MODE_RESIZE);
		}
		else if (e.getSource() == modeSelect)
		{
			setMode(ISelectionAcceptor.MODE_DRAG);
		}
		else if (e.getSource() == modePassThrough)
		{
			setMode(ISelectionAcceptor.MODE_NONE);
		}
		else if (selectedButton != null && insertButtons.contains(selectedButton))
		{
			setMode(ISelectionAcceptor.MODE_INSERT);
			if (selectedButton instanceof JComponent)
			{
				Object o = ((JComponent) selectedButton).getClientProperty("InsertHandler");
				if (o instanceof IInsertHandler)
				{
					glass.setInsertHandler((IInsertHandler) o);
					return;
				}
			}
			glass.setInsertHandler(null);
		}
	}

	public ISelectionAcceptor getActiveTarget()
	{
		return activeAcceptor;
	}

	/**
	 * Returns early for the same target when the toolbar is not dirty. Otherwise it tears down the
	 * old context buttons while remembering the glass's current insert handler, adds the new
	 * target's buttons, and replays clicks so the same handler stays selected.
	 */
	public void setActiveTarget(ISelectionAcceptor ctx)
	{
		String selectedCategory = null;
		IInsertHandler selectedHandler = null;
		SelectionButton selectedCategoryButton = null;
		AbstractButton selectedButton = null;
		if(activeAcceptor == ctx && !toolbarDirty)
		{
			// No need to do any work
			return;
		}
		
		clearListeners();
		toolbarDirty = false;
		
		// Remove all of the old buttons from the insert/action buttons collections
		for (JComponent jComponent : contextSpecificButtons)
		{
			Object categoryObj = jComponent.getClientProperty("ButtonCategory");
			if(categoryObj == null)
			{
				Object insertHandler = jComponent.getClientProperty("InsertHandler");
				if(insertHandler instanceof IInsertHandler)
				{
					categoryObj = ((IInsertHandler)insertHandler).getCategory();
				}
			}
			// Compared by identity: when the glass's handler came from an old context button, that
			// handler and its category name are kept for reselection.
			if(glass.getInsertHandler() == jComponent.getClientProperty("InsertHandler"))
			{
				selectedHandler = (IInsertHandler)jComponent.getClientProperty("InsertHandler");
				selectedCategory = categoryObj != null ? categoryObj.toString() : null;
				glass.setInsertHandler((IInsertHandler) jComponent.getClientProperty("InsertHandler"));
			}
			if(categoryObj != null && jComponent instanceof AbstractButton)
			{
				// Remove the button from its category selection button
				SelectionButton sel = categoryButtons.get(categoryObj.toString());
				if(sel != null)
				{
					sel.removeButton((AbstractButton) jComponent);
					if(sel.isEmpty())
					{
						categoryButtons.remove(categoryObj.toString());
					}
				}
			}
			insertButtons.remove(jComponent);
			if(jComponent instanceof AbstractButton)
			{
				((AbstractButton)jComponent).removeActionListener(this);
				if(jComponent instanceof SelectionButton)
				{
					categoryButtons.remove(jComponent);
				}
				// Check that toggle button state
				if(((AbstractButton)jComponent).isSelected())
				{
					// Removing a selected button would leave no active tool, so the toolbar falls
					// back to drag mode.
					setMode(ISelectionAcceptor.MODE_DRAG);
				}
			}
			insertButtonsPanel.remove(jComponent);
			if(jComponent instanceof IMustBeClosed)
			{
				((IMustBeClosed)jComponent).close();
			}
			
			// A component may sit in both the insert and the action collections, so it is removed
			// from each.
			actionButtons.remove(jComponent);
			if(jComponent instanceof AbstractButton)
			{
				((AbstractButton)jComponent).removeActionListener(this);
			}
			actionButtonsPanel.remove(jComponent);
			if(jComponent instanceof IMustBeClosed)
			{
				((IMustBeClosed)jComponent).close();
			}
			
			// Remove it from the category selection panel if it is in use
			categorySelectionPanel.remove(jComponent);
			
		}
		contextSpecificButtons.clear();

		activeAcceptor = ctx;

		if (activeAcceptor != null)
		{
			// Each active product type whose factory is an IEditableContextFactory supplies
			// component groups: group 0 holds insert components and group 1 holds action
			// components.
			String[] productTypes = activeAcceptor.getContext().getActiveProductTypes();
			if (productTypes != null)
			{
				for (String productType : productTypes)
				{
					IContextFactory factory = ContextFactoryRegistry.getDefault().getFactory(productType);
					if (factory instanceof IEditableContextFactory)
					{
						JComponent[][] componentGroups = ((IEditableContextFactory) factory).getToolbarComponents(activeAcceptor);
						if (componentGroups != null)
						{
							IProductRootContext[] productContexts = activeAcceptor.getContext().getProductRoots(productType);
							for (IProductRootContext productContext : productContexts)
							{
								// Registering with each root lets a closing root call
								// clearListeners, which marks the toolbar dirty for the next
								// setActiveTarget.
								productContext.addElementToCleanUp(rootCloseListener);
								roots.add(productContext);
							}
							
							// First pass: groups category buttons into SelectionButtons and finds,
							// using equals, the new button whose handler matches the remembered
							// one.
							for (JComponent jComponent : componentGroups[0])
							{
								Object categoryObj = jComponent.getClientProperty("ButtonCategory");
								Object insertHandler = jComponent.getClientProperty("InsertHandler");
								if(categoryObj == null && insertHandler instanceof IInsertHandler)
								{
									categoryObj = ((IInsertHandler)insertHandler).getCategory();
								}
								if(selectedHandler != null && selectedHandler.equals(insertHandler) && jComponent instanceof AbstractButton)
								{
									selectedButton = (AbstractButton)jComponent;
								}
								if(categoryObj != null && jComponent instanceof AbstractButton)
								{
									SelectionButton sel = categoryButtons.get(categoryObj.toString());
									if(sel != null)
									{
										sel.addButton((AbstractButton)jComponent);
									}
									else
									{
										sel = new SelectionButton(((ToolbarCategories.Category)categoryObj).getOverlayIcon());
										sel.addActionListener(this);
										sel.addButton((AbstractButton)jComponent);
										sel.putClientProperty("look","toolbar");
										contextSpecificButtons.add(sel);
										categoryButtons.put(categoryObj.toString(), sel);
										insertButtons.add(sel);
									}
									if(selectedCategory != null && selectedCategory.equals(categoryObj.toString()))
									{
										selectedCategoryButton = sel;
									}
								}
							}

							// Second pass: adds every group 0 component; a component whose
							// CategoryButton property is a SelectionButton is shown through that
							// SelectionButton instead of itself.
							if (componentGroups.length >= 1 && componentGroups[0] != null)
							{
								for (JComponent jComponent : componentGroups[0])
								{
									insertButtons.add(jComponent);
									contextSpecificButtons.add(jComponent);
									if(jComponent instanceof AbstractButton)
									{
										((AbstractButton)jComponent).addActionListener(this);
										((AbstractButton)jComponent).setMargin(new Insets(0, 0, 0, 0));
										jComponent.putClientProperty("look","toolbar");
									}
									if(jComponent.getClientProperty("CategoryButton") instanceof SelectionButton)
									{
										SelectionButton sel = (SelectionButton)jComponent.getClientProperty("CategoryButton");
										if (sel.getParent() != insertButtonsPanel)
										{
											insertButtonsPanel.add(sel);
										}
									}
									else
									{
										insertButtonsPanel.add(jComponent);
									}
								}
							}
							if (componentGroups.length >= 2 && componentGroups[1] != null)
							{

								for (JComponent jComponent : componentGroups[1])
								{
									actionButtons.add(jComponent);
									if(jComponent instanceof AbstractButton)
									{
										((AbstractButton)jComponent).addActionListener(this);
									}
									jComponent.setPreferredSize(PREF_BUTTON_SIZE);
									actionButtonsPanel.add(jComponent, new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.BOTH,
					                                                          new Insets(0, 0, 0, 0), 0, 0));

									contextSpecificButtons.add(jComponent);
								}
							}
						}
					}
				}
			}
			// Replays a click on the category button to reopen its panel, then selects the
			// remembered button inside it; the click replayed below on that button restores insert
			// mode and its handler.
			if(selectedCategoryButton != null)
			{
				// Fake the event being passed...
				actionPerformed(new ActionEvent(selectedCategoryButton, ActionEvent.ACTION_PERFORMED, selectedCategoryButton.getText()));
				if(selectedButton != null)
				{
					selectedCategoryButton.selectButton(selectedButton);
				}
			}
			if(selectedButton != null)
			{
				// Fake the event being passed...
				actionPerformed(new ActionEvent(selectedButton, ActionEvent.ACTION_PERFORMED, selectedButton.getText()));
			}
		}
		else
		{
				// Force the toolbar tools back to select mode
				setMode(ISelectionAcceptor.MODE_DRAG);
		}

	}

}
