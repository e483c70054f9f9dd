/*
 * Builds and runs a modal dialog for adding or editing one task. init rebuilds the panels and adds
 * a column of toggle buttons, one per provider available for the context, then selects the button
 * whose type ID matches the given type, or else the registry's default. Each button's action calls
 * updateSelection, which closes the previous editor and puts the selected provider's editor into
 * the right-hand panel. showEditor attaches listeners that grow the window when editor content is
 * added, then shows the dialog with closeEditor as the close action. It returns the current
 * editor's result only after the panel's input verifier has accepted. The current editor, context,
 * script and buttons are shared by these methods and reset by each init call.
 */
package com.tallarix.common.graphnav.ui.editor.tags.tasks;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.swingbean.dialog.StateValidatingDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

public class SingleTaskEditorDialog
{
  /**
   * Editor shown in the right-hand panel. It is replaced on every selection and stays null until a
   * provider supplies one.
   */
  private ITaskEditor currentEditor = null;
  private IStyledElementContext currentContext;
  private String currentType;
  private String currentScript;
  
  private JPanel component = null;
  private JPanel taskTypePanel = null;
  private JPanel taskEditorPanel;
  private ButtonGroup typeButtons = null;
  /**
   * Button of the registry's default provider, or null if that provider is not available for the
   * context; selected when no type matches and used as a fallback when a provider yields no
   * editor.
   */
  private AbstractButton defaultButton = null;
  /**
   * Passed unchanged to each provider when an editor is created.
   */
  private CommandComboOption[] eventProperties;

  
  
  public SingleTaskEditorDialog()
  {
    
  }
  
  /**
   * Creates new panels on every call, so each init discards any earlier component tree; type
   * buttons go WEST, the editor goes CENTER.
   */
  protected void createUI()
  {
    component = new JPanel(new BorderLayout());
    taskEditorPanel = new JPanel(new BorderLayout());
    
    // Zero rows with one column lets the grid add one row per type button.
    taskTypePanel = new JPanel(new GridLayout(0, 1));
    JPanel taskTypeHolder = new JPanel(new BorderLayout());
    JLabel label = new JLabel("Task Type");
    UIUtils.formatHeader(label);
    taskTypeHolder.add(label, BorderLayout.NORTH);
    taskTypeHolder.add(taskTypePanel, BorderLayout.CENTER);
    UIUtils.formatInsetJPanel(taskTypeHolder);
    
    UIUtils.formatInsetJPanel(taskEditorPanel);
    
    component.add(taskTypeHolder, BorderLayout.WEST);
    component.add(taskEditorPanel, BorderLayout.CENTER);
  }
  

  /** Shows an editor for tasks.
   * 
   * @param parentPanel the parent UI component.
   * @param type the type of script, or null for default type.
   * @param context the context to load any scripts from.
   * @param script the current script to display, or null if adding a script 
   * @param eventProperties the event properties.
   */
  public TaskResult showEditor(Component parentPanel, String type, IStyledElementContext context,  String script, CommandComboOption[] eventProperties)
  {
    // Must run first, because it creates component and taskEditorPanel, which the listeners and
    // getComponent below depend on.
    init(type, context, script, eventProperties);
    ContainerAdapter containerListener = new ContainerAdapter()
    {
      @Override
      public void componentAdded(ContainerEvent e)
      {
        // Before the dialog is shown the panel has no window ancestor, so resizing is attempted
        // only once it is displayable.
        if(component.isDisplayable())
        {
          Window window = SwingUtilities.getWindowAncestor(component);
          Dimension oldSize = window.getSize();
          Dimension newSize = component.getPreferredSize();
          
          Insets windowInsets = window.getInsets();
          // Needed size is the preferred size plus window insets plus whatever the root pane holds
          // beyond this panel. Example: preferred 400x300, insets 4/4 wide and 30/4 tall, root
          // 500x380 against panel 480x320 gives 428x394.
          newSize.width += windowInsets.left + windowInsets.right;
          newSize.height += windowInsets.top + windowInsets.bottom;
          
          Dimension rootBounds = SwingUtilities.getRootPane(component).getSize();
          Dimension componentBounds = component.getSize();
          newSize.width += rootBounds.width - componentBounds.width;
          newSize.height += rootBounds.height - componentBounds.height;
          
          // The window only grows: with an old size of 600x350 and a need of 428x394 it becomes
          // 600x394.
          Dimension sizeToUse = new Dimension(Math.max(oldSize.width, newSize.width), 
              Math.max(oldSize.height, newSize.height));
          if(!oldSize.equals(sizeToUse))
          {
            window.setSize(sizeToUse);
            Window ownerWindow = window.getOwner();
            // Re-centres the enlarged window over its owner when it has one.
            if(ownerWindow != null)
              window.setLocationRelativeTo(window.getOwner());
            component.revalidate();
            component.repaint();
          }
          else
          {
            component.revalidate();
            component.repaint();
          }
        }
      }
    };
    ComponentAdapter componentListener = new ComponentAdapter()
    {
      @Override
      public void componentResized(ComponentEvent e)
      {
        // On resize the panel is only revalidated and repainted; the window size is left unchanged
        // here.
        if(component.isDisplayable())
        { 
          component.revalidate();
          
          Window window = SwingUtilities.getWindowAncestor(component);
          
          Insets windowInsets = window.getInsets();
          
          Dimension oldSize = window.getSize();
          Dimension shouldntThisWork = SwingUtilities.getRootPane(component).getPreferredSize();
          shouldntThisWork.width += windowInsets.left + windowInsets.right;
          shouldntThisWork.height += windowInsets.top + windowInsets.bottom;
          
          Dimension sizeToUse2 = new Dimension(Math.max(oldSize.width, shouldntThisWork.width), 
              Math.max(oldSize.height, shouldntThisWork.height));
          if(!oldSize.equals(sizeToUse2))
          {
            component.revalidate();
            component.repaint();
          }
          else
          {
            component.revalidate();
            component.repaint();
          }
        }
      }
      
    };
    taskEditorPanel.addContainerListener(containerListener);
    taskEditorPanel.addComponentListener(componentListener);
    
    // A holder object lets the anonymous verifier set a flag that is read after the dialog call
    // returns.
    AtomicReference<Boolean> okPressed = new AtomicReference<>(false);
    JComponent comp = (JComponent) getComponent();
    comp.setInputVerifier(new InputVerifier()
    {
      @Override
      public boolean verify(JComponent input)
      {
        // Accepts unless the current editor's own component has an input verifier that rejects;
        // with no editor or no verifier it accepts.
        if(currentEditor != null)
        {
          Component c = currentEditor.getComponent();
          if(c instanceof JComponent)
          {
            InputVerifier iv = ((JComponent)c).getInputVerifier();
            if(iv != null)
            {
              if(!iv.verify((JComponent)c))
              {
                return false;
              }
            }
          }
        }
        // Reached only after a successful verification, and the only place the flag becomes true.
        okPressed.set(true);
        return true;
      }
    });
    
    Runnable closeAction = new Runnable()
    {
      
      @Override
      public void run()
      {
        closeEditor();
      }
    };
    
    // The title is "Add Task" when no script was given, otherwise "Edit Task"; the close action
    // releases the current editor's windows.
    StateValidatingDialog.showDialog(SwingUtilities.getWindowAncestor(parentPanel), comp,
        script == null ? "Add Task" : "Edit Task", "Cancel", "OK", closeAction);
    // Cancel, a rejected verification or a missing editor all lead to a null result.
    if(okPressed.get())
    {
      taskEditorPanel.removeContainerListener(containerListener);
      taskEditorPanel.removeComponentListener(componentListener);
      if(currentEditor != null)
      {
        TaskResult result = currentEditor.getScriptResult();
        return result;
      }
    }
    return null;
  }
  
  /**
   * Releases the editor's windows and closes it when it is IMustBeClosed; it leaves currentEditor
   * set, so callers clear it themselves.
   */
  private void closeEditor()
  {
    if(currentEditor != null)
    {
      currentEditor.closeAllWindows();
      currentEditor.removeAllChildWindows();
      if(currentEditor instanceof IMustBeClosed)
        ((IMustBeClosed)currentEditor).close();
    }
  }
  
  /**
   * Finds the selected button in the group and reads its provider from the "EditorProvider" client
   * property stored by init.
   */
  protected void updateSelection()
  {
    Enumeration<AbstractButton> buttonEnum = typeButtons.getElements();
    while(buttonEnum.hasMoreElements())
    {
      AbstractButton button = buttonEnum.nextElement();
      if(button.isSelected())
      {
        Object selectedType =  button.getClientProperty("EditorProvider");
        if(selectedType instanceof ITaskEditorProvider)
        {
          // The old editor is closed before the new one is built, so its windows and resources do
          // not outlive the switch.
          closeEditor();
          currentEditor = null;
          ITaskEditorProvider provider = (ITaskEditorProvider)selectedType;
          
          // Every switch creates an editor from the original script and context, so edits made in
          // a previously selected type are not carried over.
          currentEditor = provider.getTaskEditor(currentContext, currentScript, eventProperties);
          if(currentEditor != null)
          {
            // Adding the new children fires the container listener, which may enlarge the window
            // to fit the editor.
            taskEditorPanel.removeAll();
            JLabel label = new JLabel(provider.getTypeName()+" Editor");
            UIUtils.formatHeader(label);
            taskEditorPanel.add(label, BorderLayout.NORTH);
            taskEditorPanel.add(currentEditor.getComponent(), BorderLayout.CENTER);
            
            component.revalidate();
          }
          else
          {
            taskEditorPanel.removeAll();
            component.revalidate();
            component.repaint();
            // Fall back to the default editor when the selected provider has none.
            if(defaultButton != null && defaultButton != button)
            {
              // Selecting the default and recursing shows its editor; the check against the
              // current button stops endless recursion when the default itself yields no editor,
              // and the return ends the scan.
              defaultButton.setSelected(true);
              updateSelection();
              return;
            }
          }
        }
      }
    }
  }
  

  /** Builds the UI and the task type buttons for the given task.
   * 
   * @param type the type of script, or null for default type.
   * @param context the context to load any scripts from.
   * @param script the current script to display, or null if adding a script
   * @param eventProperties the event properties.
   */
  protected void init(String type, IStyledElementContext context, String script, CommandComboOption[] eventProperties)
  {
    // Each call rebuilds the UI, so the dialog can be shown again with a new task.
    createUI();
    
    this.eventProperties = eventProperties;
    currentContext = context;
    currentType = type;
    currentScript = script;
    currentEditor = null;
    
    taskTypePanel.removeAll();
    typeButtons = new ButtonGroup();
    // The registry returns providers in registration order, already filtered by availability for
    // this context.
    ITaskEditorProvider[] providers = TaskEditorRegistry.getDefault().getTaskTypeEditors(context);
    defaultButton = null;
    boolean selected = false;
    for(int i=0; i<providers.length; i++)
    {
      if(providers[i].isAvailable(context))
      {
        AbstractButton radioButton = new JToggleButton(providers[i].getTypeName());
        // Stores the provider on the button so updateSelection can recover it without a separate
        // lookup table.
        radioButton.putClientProperty("EditorProvider", providers[i]);
        // Styles the toggle through the context's control formatter using the given style string.
        currentContext.getControlFormatter().formatControl("<t:bg#2676e4;t:fg#f4f4f4;f:bg#panelbg;f:fg#panelfg>", radioButton);
        taskTypePanel.add(radioButton);
        radioButton.addActionListener(new ActionListener()
        {
          @Override
          public void actionPerformed(ActionEvent e)
          {
            updateSelection();
          }
        });
        typeButtons.add(radioButton);
        // Type IDs are registry map keys, so at most one button matches; with no match the default
        // is chosen below.
        if(currentType != null && currentType.equals(providers[i].getTypeID()))
        {
          radioButton.setSelected(true);
          selected = true;
        }
        // Compared by identity with the registry's default provider instance.
        if(providers[i] == TaskEditorRegistry.getDefault().getDefaultEditor())
          defaultButton = radioButton;
      }
    }
    if(defaultButton != null && !selected)
    {
      defaultButton.setSelected(true);
    }
    // Builds the editor for the selected button; if nothing is selected, the editor panel stays
    // empty.
    updateSelection();
  }
  
  /**
   * Null until init has run createUI.
   */
  public Component getComponent()
  {
    return component;
  }


}
