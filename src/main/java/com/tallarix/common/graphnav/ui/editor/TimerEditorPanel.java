/*
 * Runs a dialog for adding, editing and deleting the timer elements of an XML document. The left
 * side holds a tree of timers; the right side holds a TimerTagEditor with commit and delete
 * buttons. showUI calls init, which builds the widgets once and reloads the tree from the
 * acceptor's document on every call. It then shows the dialog and, after the dialog call returns,
 * asks the context to rebuild if any change was written. Tree selection and the commit and delete
 * buttons go through verify, saveTimer and deleteTimer, which write into the DOM and reload the
 * tree. currentAcceptor is set by init and cleared at the end of showUI, so the handlers depend on
 * a dialog being shown.
 */
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.tags.TimerTagEditor;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.RebuildEvent;
import com.tallarix.common.oglml.timers.ContextTimerManager;
import com.tallarix.swingbean.dialog.StateValidatingDialog;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.w3c.dom.Element;

/**
 * Implements a timer editor wrapper.
 */
public class TimerEditorPanel extends InputVerifier
   {
   private JTree timerTree;
   private JButton addButton;
   private JButton commitButton;
   private JButton deleteButton;
   /**
    * Set when a save or delete changed the document during the current dialog. showUI reads it
    * after the dialog to decide on a single rebuild.
    */
   private boolean modified = false;
   /**
    * The acceptor of the running dialog. New top-level timers go into its element, and its context
    * is marked dirty and rebuilt. It is null again once showUI finishes.
    */
   private ISelectionAcceptor currentAcceptor = null;
   /**
    * Created once and reused across dialogs; init re-initialises it each time the tree is
    * reloaded.
    */
   private TimerTagEditor timerEditor = new TimerTagEditor();
   
   public TimerEditorPanel()
      {
      }
   
   public void showUI(Component parentComponent, ISelectionAcceptor acceptor)
      {
      // A closed context gets neither a dialog nor a rebuild.
      if (acceptor.getContext().isClosed())
         return;
      // init must run first because it creates the tree and buttons that are laid out below.
      init (acceptor);
      JSplitPane panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      JScrollPane jsp = new JScrollPane(timerTree, 
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      jsp.setPreferredSize(new Dimension(150, 500));
      UIUtils.formatInsetJPanel(panel);
      
      JPanel treeSide = new JPanel(new BorderLayout());
      treeSide.add(jsp, BorderLayout.CENTER);
      treeSide.add(addButton, BorderLayout.SOUTH);
      
      panel.setLeftComponent(treeSide);
      
      JPanel rightComponent = new JPanel(new BorderLayout());
      rightComponent.add(timerEditor.getComponent(), BorderLayout.CENTER);
      
      JPanel buttons = new JPanel(new GridLayout(1, 0));
      buttons.add(commitButton);
      buttons.add(deleteButton);
      rightComponent.add(buttons, BorderLayout.SOUTH);
      
      panel.setRightComponent(rightComponent);
      panel.setDividerLocation(.3);
      
      // Cleared before showing, so a change left over from an earlier dialog cannot trigger a
      // rebuild now.
      modified = false;
      // With this object as the panel's InputVerifier, Swing consults verify before focus leaves
      // the panel, and verify prompts about unsaved editor changes.
      panel.setInputVerifier(this);
      StateValidatingDialog.showDialog(parentComponent, panel, "Add/Edit Timers", "Done");
      
      // Any number of commits and deletes in one dialog lead to a single rebuild here, after the
      // dialog call has returned.
      if (modified)
         {
         modified = false;
         currentAcceptor.getContext().rebuild(currentAcceptor.getContext(), new RebuildEvent(this));
         }
      currentAcceptor = null;
      }
   
   public void init(ISelectionAcceptor context)
      {
      currentAcceptor = context;
      
      // The tree, buttons and listeners are built only on the first call, so a panel reused for
      // several dialogs keeps one set of listeners.
      if (timerTree == null)
         {
         timerTree = new JTree();
         timerTree.setRootVisible(false);
         timerTree.getSelectionModel().setSelectionMode(
               TreeSelectionModel.SINGLE_TREE_SELECTION);
         
         TimerTagEditor.initTreeRenderer(timerTree);
         
         addButton = new JButton("Add New");
         
         addButton.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
               {
               addTimer();
               }
            });
         
         commitButton = new JButton("Commit Changes");
         commitButton.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
               {
               saveTimer();
               }
            });
         
         deleteButton = new JButton("Delete Timer");
         deleteButton.addActionListener(new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
               {
               deleteTimer();
               }
            });
         deleteButton.setEnabled(false);
         
         timerTree.getSelectionModel().addTreeSelectionListener(
               new TreeSelectionListener()
               {
               // Set while the listener restores the old selection itself, so the event that this
               // restore fires is ignored instead of prompting again.
               private boolean selectionChange = false;
               
               public void valueChanged(TreeSelectionEvent e)
                  {
                  if (selectionChange)
                     {
                     selectionChange = false;
                     return;
                     }
                  // If the user cancels the prompt, or the save fails, the previously selected
                  // timer stays selected.
                  if (verify(timerTree) == false)
                     {
                     selectionChange = true;
                     timerTree.setSelectionPath(e.getOldLeadSelectionPath());
                     return;
                     }
                  TreePath path = timerTree.getSelectionPath();
                  if (path != null)
                     {
                     Object element = path.getLastPathComponent();
                     // A selected node that does not hold an Element leaves both the editor and
                     // the delete button as they are.
                     if (element instanceof SimpleTreeNode)
                        {
                        Object timerElem = ((SimpleTreeNode) element).getObject();
                        if (timerElem instanceof Element)
                           {
                           Object root = timerTree.getModel().getRoot();
                           // Falls back to a freshly built tree when the model root is not a
                           // SimpleTreeNode, such as the sample model a new JTree starts with.
                           if (root instanceof SimpleTreeNode == false)
                              root = ContextTimerManager.initTree(currentAcceptor.getElement().getOwnerDocument().getDocumentElement());
                           timerEditor.init(
                                 (SimpleTreeNode)root, 
                                 currentAcceptor.getContext(),
                                 (Element)timerElem);
                           deleteButton.setEnabled(true);
                           }
                        }
                     }
                  else
                     {
                     // With no selection the editor is set up for a new timer, and there is
                     // nothing to delete.
                     Object root = timerTree.getModel().getRoot();
                     if (root instanceof SimpleTreeNode == false)
                        root = ContextTimerManager.initTree(currentAcceptor.getElement().getOwnerDocument().getDocumentElement());
                     timerEditor.init(
                           (SimpleTreeNode)root, 
                           currentAcceptor.getContext());
                     deleteButton.setEnabled(false);
                     }
                  }
               });
         }
      // Runs on every call, including after each save and delete, so the tree and editor are
      // rebuilt from the current DOM.
      SimpleTreeNode rootNode = ContextTimerManager.initTree(currentAcceptor.getElement().getOwnerDocument().getDocumentElement());
      timerEditor.init(rootNode, context.getContext());
      timerTree.setModel(new DefaultTreeModel(rootNode));
      // getRowCount grows as rows expand, so the loop also reaches rows revealed by earlier
      // iterations and ends with the whole tree open.
      for (int i = 0; i < timerTree.getRowCount(); ++i)
         timerTree.expandRow(i);
      }
   
   /**
    * Puts the editor into new-timer mode and records the selected timer as the element to insert
    * after.
    */
   protected void addTimer()
      {
      Object selected = null;
      if (timerTree.getSelectionPath() != null)
         selected = timerTree.getSelectionPath().getLastPathComponent();
      
      // Clearing the selection first lets the selection listener run its verify prompt and
      // re-initialise the editor for a new timer before the source is set below.
      timerTree.setSelectionPath(null);
      
      // Only a node holding a timer element becomes the source; otherwise the editor keeps no
      // source from this call.
      if (selected instanceof SimpleTreeNode)
         {
         if (((SimpleTreeNode)selected).getObject() instanceof Element)
            timerEditor.setTimerSource((SimpleTreeNode)selected);
         }
      }
   
   /**
    * Does input verification and returns whether it was done (false if not). 
    */
   protected boolean saveTimer()
      {
      // A non-null state message describes invalid input; it is shown to the user and nothing is
      // written.
      if (timerEditor != null)
         {
         String stateMessage = timerEditor.getStateMessage();
         if (stateMessage != null)
            {
            JOptionPane.showMessageDialog(
                  timerEditor.getComponent(), 
                  stateMessage);
            return false;
            }
         }
      
      Object selected = null;
      if (timerTree.getSelectionPath() != null)
         selected = timerTree.getSelectionPath().getLastPathComponent();
      Object parentNode = timerEditor.getTimerSource();
      // Three cases follow. With no selection and a timer source, a new timer is inserted right
      // after the source element. A selected timer is replaced by the editor's result. In any
      // other case, a new timer becomes the first child of the acceptor's element.
      try
         {
         // This local flag shadows the field; the field is set only once a change has actually
         // reached the DOM.
         boolean modified = false;
         if (selected == null && parentNode instanceof SimpleTreeNode)
            {
            Object selObj = ((SimpleTreeNode)parentNode).getObject();
            if (selObj instanceof Element)
               {
               Element parentTimerElement = (Element)selObj;
               Element newElement = parentTimerElement.getOwnerDocument().createElement("timer");
               // A null result from fixReplacement means nothing is written for this case.
               newElement = timerEditor.fixReplacement(null, newElement);
               if (newElement != null)
                  {
                  modified = true;
                  // Inserting before the next sibling places the new element directly after the
                  // source; a source that is the last child needs appendChild instead.
                  if (parentTimerElement.getNextSibling() == null)
                     parentTimerElement.getParentNode().appendChild(newElement);
                  else
                     parentTimerElement.getParentNode().insertBefore(newElement, parentTimerElement.getNextSibling());
                  }
               }
            }
         else if (selected instanceof SimpleTreeNode)
            {
            Object selObj = ((SimpleTreeNode)selected).getObject();
            if (selObj instanceof Element)
               {
               Element result = timerEditor.fixReplacement(null, (Element)selObj);
               if (result != null)
                  {
                  modified = true;
                  // If the result is the same element, no swap is needed; a different element
                  // takes its place in the parent.
                  if (result != (Element)selObj)
                     ((Element)selObj).getParentNode().replaceChild(result, (Element)selObj);
                  }
               }
            }
         else
            {
            // For example, with no selection and no source, the new timer lands before any
            // existing child nodes of the acceptor's element.
            Element newElement = currentAcceptor.getElement().getOwnerDocument().createElement("timer");
            newElement = timerEditor.fixReplacement(null, newElement);
            if (newElement != null)
               {
               modified = true;
               if (currentAcceptor.getElement().getFirstChild() == null)
                  currentAcceptor.getElement().appendChild(newElement);
               else
                  currentAcceptor.getElement().insertBefore(newElement, currentAcceptor.getElement().getFirstChild());
               }
            }
         if (modified)
            {
            this.modified = true;
            currentAcceptor.markContextDirty();
            // Reloading rebuilds the tree from the changed DOM and resets the editor.
            init(currentAcceptor);
            }
         // Returns true only when the DOM changed; verify passes this on to decide whether the
         // selection may move.
         return modified;
         }
      catch (OGLMLException e)
         {
         JOptionPane.showMessageDialog(
               SwingUtilities.getWindowAncestor(commitButton),
               e.getMessage(),
               "Unable To Save",
               JOptionPane.ERROR_MESSAGE);
         }
      return false;
      }
   
   protected void deleteTimer()
      {
      Object selected = null;
      if (timerTree.getSelectionPath() != null)
         {
         selected = timerTree.getSelectionPath().getLastPathComponent();
         if (selected instanceof SimpleTreeNode)
            selected = ((SimpleTreeNode)selected).getObject();
         }
      // Without a selected timer element the button does nothing, and no confirmation is shown.
      if (selected instanceof Element == false)
         return;
      if (JOptionPane.showConfirmDialog(
            SwingUtilities.getRootPane(deleteButton), 
            "Are you sure you want to delete this timer?", 
            "Delete Timer", 
            JOptionPane.YES_NO_OPTION, 
            JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
         return;
      
      Element element = (Element)selected;
      // A detached element has no parent to remove it from, so nothing is marked as changed.
      if (element.getParentNode() != null)
         {
         element.getParentNode().removeChild(element);
         modified = true;
         currentAcceptor.markContextDirty();
         init(currentAcceptor);
         }
      }

   /**
    * Decides whether a selection change or focus change may go ahead while the editor has unsaved
    * changes. No changes, or the answer No, allow it; Cancel refuses it; Yes allows it only if
    * saveTimer writes the change. For example, a user edits a timer, clicks another one and
    * answers Yes, but the input has a state message. saveTimer then returns false, and the old
    * selection is restored.
    */
   public boolean verify(JComponent input)
      {
      if (timerEditor.isDirty() == false)
         return true;
      int result = JOptionPane.showConfirmDialog(
            SwingUtilities.getRoot(input), 
            "Would you like to save your changes?", 
            "Save Changes", 
            JOptionPane.YES_NO_CANCEL_OPTION, 
            JOptionPane.QUESTION_MESSAGE);
      switch (result)
         {
         case JOptionPane.NO_OPTION:
            return true;
         case JOptionPane.CANCEL_OPTION:
            return false;
         }
      return saveTimer();
      }
   }
