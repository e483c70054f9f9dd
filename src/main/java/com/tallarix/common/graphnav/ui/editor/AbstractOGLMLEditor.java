/*
 * Base for Swing editors of XML elements. Its static helpers lay out labels, separators and
 * name/component rows in a three-column GridBagLayout: the name in column 0, a spacer or clear
 * button in column 1, and the component in column 2. Instance state tracks category panels,
 * registered replacement fixers, objects to close and a dirty flag. Subclasses supply
 * insertComponent, which receives each new category panel and each sub-editor component. Before an
 * element is used, fixReplacement passes it through the fixers in registration order. Fixers that
 * implement IStateValidator also feed isDirty, markClean and getStateMessage.
 */
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.attributes.IAttributeEditor;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.oglml.format.swing.ControlFormatter;
import com.tallarix.common.oglml.selection.ISelectionInfo;
import com.tallarix.common.oglml.selection.ISelectionPersists;
import com.tallarix.common.oglml.selection.SimpleSelectionInfo;
import com.tallarix.common.oglml.swing.selection.SelectionInfoFactory;
import com.tallarix.common.oglml.utils.NodeDataTracker;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.swingbean.dialog.IStateValidator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.plaf.basic.BasicSeparatorUI;

import org.w3c.dom.Element;

public abstract class AbstractOGLMLEditor extends AChildWindowParentHelper implements IOGLMLEditor, ISelectionPersists {
	
	private boolean dirtyState = false;
	/**
	 * Shared by all editors. It is read only when the first clear button is built, and it stays
	 * null if reading fails.
	 */
	private static ImageIcon deleteIcon = null; // lazy load and store
	
	public static void addText(JPanel panel, String text, boolean header)
	{
		addText(panel, text, header, null);
	}
	
	
	/**
	 * Adds a full-width row spanning all three columns. The format is wrapped in angle brackets
	 * for ControlFormatter, so "bold" becomes "<bold>".
	 */
	public static void addText(JPanel panel, String text, boolean header, String format)
	{
		// Any other layout is replaced so the GridBagConstraints below take effect. This also
		// applies to the other row builders.
		if(!(panel.getLayout() instanceof GridBagLayout))
			panel.setLayout(new GridBagLayout());
		JLabel label=new JLabel(text, JLabel.CENTER);
		if(header)
			UIUtils.formatHeader(label);
		
		if(format!=null)
			ControlFormatter.getDefault().formatControl(
							new StringBuilder().append("<")
							                   .append(format)
							                   .append(">")
							                   .toString(), 
							label);
	
		// A top gap of 5 is used only when the panel already has components, so the first row sits
		// flush.
		Insets insets = (panel.getComponentCount()>0) ? 
				new Insets(5, 0, 0, 0) : new Insets(0, 0, 0, 0);
		
		panel.add(label, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 3, 1, 1.0, 0.0, 
											   GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
											   insets, 0, 0));
	}
	
	public static void addSeparator(JPanel panel)
	{
		if(!(panel.getLayout() instanceof GridBagLayout))
			panel.setLayout(new GridBagLayout());
		JSeparator sep=new JSeparator();
		sep.setUI(new BasicSeparatorUI()); // always draw a simple line		
		panel.add(sep, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 3, 1, 1.0, 0.0, 
				 				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
				 				new Insets(0, 0, 0, 0), 0, 0));
	}
	
	public static void addParameter(JPanel panel, String name, Component comp, boolean fillHorizontal, boolean fillVertical)
	{
		addParameter(panel, name, comp, fillHorizontal, fillVertical, new Insets(0, 0, 0, 0));
	}
	
	/**
	 * 
	 * extra insets are ADDED to the (usual) insets of 5 on top, left, right
	 * 
	 */
	public static void addParameter(JPanel panel, String name, Component comp, boolean fillHorizontal, boolean fillVertical, Insets insets)
	{
		// A null comp turns the name into a centred label that spans the row. For example, name
		// "Options" with a null comp gives one full-width label and no name cell.
		Component nameC=null;
		
		if(comp==null)
		{
			comp=new JLabel(name, JLabel.CENTER);
			name=null;
		}
	
		// A colon is appended unless the name already ends with one or is empty. "Width" becomes
		// "Width:", while "" stays "".
		if(name!=null)
			nameC=new JLabel(
					   		new StringBuilder().append(name)
					   		                   .append((name.endsWith(":") || name.isEmpty()) ? "" : ":")
					   		                   .toString(), 
					   		JLabel.RIGHT);
		
		addParameterCName(panel, nameC, comp, fillHorizontal, fillVertical, insets);
	}
	
	public static void addParameterCName(JPanel panel, Component name, Component comp, boolean fillHorizontal, boolean fillVertical)
	{
		addParameterCName(panel, name, comp, fillHorizontal, fillVertical, new Insets(0, 0, 0, 0));
	}
	
	/**
	 * 
	 * extra insets are ADDED to the (usual) insets of 5 on top, left, right
	 * 
	 */
	public static void addParameterCName(JPanel panel, Component name, Component comp, boolean fillHorizontal, boolean fillVertical, Insets insets)
	{
		if(!(panel.getLayout() instanceof GridBagLayout))
			panel.setLayout(new GridBagLayout());

		// If both are null, no row is added.
		if(comp==null && name==null)
			return;

		// A lone name is placed as a full-width component.
		if(comp==null)
		{
			comp=name;
			name=null;
		}
	
		// Fill is picked from the two flags: both set gives BOTH, one set gives HORIZONTAL or
		// VERTICAL, and neither gives NONE.
		int fill=GridBagConstraints.NONE;
		if(fillHorizontal && fillVertical)
			fill=GridBagConstraints.BOTH;
		else 
		if(fillHorizontal)
			fill=GridBagConstraints.HORIZONTAL;
		else 
		if(fillVertical)
			fill=GridBagConstraints.VERTICAL;

		// The "HasVFill" client property is set once any row fills vertically. Nothing here ever
		// resets it.
		if(fill==GridBagConstraints.BOTH || fill==GridBagConstraints.VERTICAL)
			panel.putClientProperty("HasVFill", Boolean.TRUE);
		
		// For vertically filling rows the label is anchored NORTHEAST, so it lines up with the top
		// of a tall component.
		if(name!=null)
			panel.add(name, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, 
                     fillVertical ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, 
                     new Insets(5, 5, 0, 0), 0, 0));
		
		// Without a name, the component spans columns 0 to 2. With a name, it sits in column 2.
		// The extra insets are added to the base values: insets (2,0,0,0) give top 7, left 5,
		// bottom 0, right 5.
		panel.add(comp, new GridBagConstraints(name==null ? 0 : 2, GridBagConstraints.RELATIVE, name==null ? 3 : 1, 1, 
							 fillHorizontal ? 1.0 : 0.0, fillVertical ? 1.0 : 0.0, GridBagConstraints.WEST, fill, 
							 new Insets(5+insets.top, 5+insets.left, 0+insets.bottom, 5+insets.right), 0, 0));
		// An empty panel fills column 1. This keeps the grid consistent with rows from the
		// attribute-editor overload, which put a clear button there.
		if(name!=null)
			panel.add(new JPanel(),  new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, 
				 GridBagConstraints.WEST, fill, new Insets(0, 0, 0, 0), 0, 0));
		
	}
	
	
	
	/**
	 * Builds a row from an attribute editor on the same three-column grid. It can add a help
	 * button next to the component and a clear button in column 1.
	 */
	public static void addParameter(JPanel panel, final IAttributeEditor attributeEditor)
	{
		if(attributeEditor==null)
			return;
		
		if(!(panel.getLayout() instanceof GridBagLayout))
			panel.setLayout(new GridBagLayout());
		JComponent comp=attributeEditor.getComponent();
		String name=attributeEditor.getName();

		if(comp==null && name==null)
			return;

		if(comp==null)
		{
			comp=new JLabel(name, JLabel.CENTER);
			name=null;
		}
	
		int fill=GridBagConstraints.NONE;
		if(attributeEditor.fillHorizontal() && attributeEditor.fillVertical())
			fill=GridBagConstraints.BOTH;
		else 
		if(attributeEditor.fillHorizontal())
			fill=GridBagConstraints.HORIZONTAL;
		else 
		if(attributeEditor.fillVertical())
			fill=GridBagConstraints.VERTICAL;

		JButton helpButton=null;
		if(name!=null)
		{
			JLabel label=new JLabel(
					new StringBuilder().append(name).append(name.endsWith(":")?"":":")
					.toString());
			// A non-blank description becomes both the label tooltip and a help button. The help
			// text is treated as HTML when it contains "<html>".
			if(attributeEditor.getDescription()!=null && attributeEditor.getDescription().trim().length()>0)
			{
				label.setToolTipText(attributeEditor.getDescription());
				helpButton=UIUtils.createHelpButton(attributeEditor.getDescription(), attributeEditor.getDescription().indexOf("<html>")>=0, true);
			}
			panel.add(label, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, 
                     attributeEditor.fillVertical() ? GridBagConstraints.NORTHEAST : GridBagConstraints.EAST, GridBagConstraints.NONE, 
                     new Insets(0, 5, 2, 0), 0, 0));
		}
		
		if(helpButton!=null)
		{
			// The component and the help button are wrapped in one BorderLayout panel so that both
			// share column 2.
			JPanel newPanel=new JPanel(new BorderLayout());
			newPanel.add(comp, BorderLayout.CENTER);
			newPanel.add(helpButton, BorderLayout.EAST);
			comp=newPanel;
		}
		
		if(name!=null)
			panel.add(comp, new GridBagConstraints(2, GridBagConstraints.RELATIVE, name==null ? 3 : 1, 1, 
								 attributeEditor.fillHorizontal() ? 1.0 : 0.0, 
								 attributeEditor.fillVertical() ? 1.0 : 0.0, GridBagConstraints.WEST, fill, 
								 new Insets(0, 5, 2, 5), 0, 0));
		else
		{
			// An unnamed row that fills horizontally spans all three columns. Otherwise a
			// two-column spacer pushes the component into column 2, so it lines up with the named
			// rows.
			if(attributeEditor.fillHorizontal())
			{
				panel.add(comp, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 3, 1, 1.0,
									 attributeEditor.fillVertical() ? 1.0 : 0.0, GridBagConstraints.WEST, fill,
									 new Insets(0, 5, 2, 5), 0, 0));
			}
			else
			{
				panel.add(new JPanel(),  new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 0.0, 0.0, 
		    		 GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				panel.add(comp, new GridBagConstraints(2, GridBagConstraints.RELATIVE, 1, 1, 0.0, 
									 attributeEditor.fillVertical() ? 1.0 : 0.0, GridBagConstraints.WEST, fill,
									 new Insets(0, 5, 2, 5), 0, 0));
			}
		}
		// The clear button appears only on named rows whose editor allows clearing. Clicking it
		// calls attributeEditor.clear(). Unnamed rows get nothing in column 1.
		if(name!=null && attributeEditor.isClearEnabled())
		{
			if(deleteIcon==null)
			{
				try{
					// The image is resolved relative to the ExistingElementOGLMLEditor class. An
					// IOException leaves deleteIcon null, so the next clear button tries to load
					// it again.
					deleteIcon=new ImageIcon(ImageIO.read(ExistingElementOGLMLEditor.class.getResource("images/delete-node.png")));
				}
				catch(IOException e1)
				{
				}
			}
					
			JButton button = new JButton(deleteIcon);
			button.setFocusable(false);
			button.setMargin(new Insets(0,0,0,0));
			// Here name is non-null, so the tooltip is "Remove " plus the lowercased name, for
			// example "Remove width".
			button.setToolTipText("Remove "+(name==null ? "property" : name.toLowerCase()));
			button.setBorderPainted(false);
			button.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					attributeEditor.clear();
					
				}
			});
			panel.add(button,  new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, 
	    					 GridBagConstraints.WEST, fill, new Insets(0, 0, 0, 0), 0, 0));
		}
		else if(name!=null)
			panel.add(new JPanel(),  new GridBagConstraints(1, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, 
 					 GridBagConstraints.WEST, fill, new Insets(0, 0, 0, 0), 0, 0));
	}
	
	/**
	 * Called once for each newly created category panel and for each added sub-editor, with the
	 * component's name.
	 */
	protected abstract void insertComponent(String name, Component comp);
	
	
	private ISelectionAcceptor acceptor=null;
	/**
	 * Each category gets its panel created at most once, in getComponentForCategory.
	 */
	private Map<String, JPanel> componentMap=new HashMap<String, JPanel>();
	private Collection<IReplacementFixer> fixers=new LinkedList<IReplacementFixer>();
	/**
	 * Stays null until the first call to addElementToCleanUp.
	 */
	private Collection<IMustBeClosed> toCloseCol;
	/**
	 * IDs of registered fixers. removeReplacementFixer does not remove an ID, so a fixer with the
	 * same ID added later is skipped.
	 */
	private Collection<String> fixerIDs=new HashSet<String>();
	private boolean closed=false;
	
	public AbstractOGLMLEditor(ISelectionAcceptor acceptor)
	{
		this.acceptor=acceptor;
	}

	@Override
	public boolean isClosed()
	{
		return this.closed;
	}
	
	@Override
	public void addElementToCleanUp(IMustBeClosed toClose)
	{
		if(toClose==null) return;
		
		if(toCloseCol==null)
		{
			toCloseCol=new LinkedList<IMustBeClosed>();
		}
		
		toCloseCol.add(toClose);
	}
	
	@Override
	public ISelectionAcceptor getAcceptor()
	{
		// When an element exists and the stored acceptor is missing or its context is closed, the
		// code walks from the element up through its parent elements. It looks for "dropHelper"
		// user data, and the first one found replaces the stored acceptor. If none is found, the
		// old value is returned unchanged.
		Element ele=getExistingElement();
		
		if(ele!=null)
		{
			 if(acceptor==null || acceptor.getContext().isClosed() || acceptor.getContext().isClosed())
			 {
				 // use the drop helper in place
				 Element chkElement=ele;
				 			
				 ISelectionAcceptor checkAcceptor=(ISelectionAcceptor)NodeDataTracker.getNodeDataTracker(chkElement).getUserData(chkElement, "dropHelper");
				 while(checkAcceptor==null && chkElement.getParentNode() instanceof Element)
				 {
					 chkElement=(Element)chkElement.getParentNode();
					 checkAcceptor=(ISelectionAcceptor)NodeDataTracker.getNodeDataTracker(chkElement).getUserData(chkElement, "dropHelper");
				 }
				 if(checkAcceptor!=null)
					 acceptor=checkAcceptor;
			 }
		}
		
		return acceptor;
	}
	
	@Override
	public void addSubEditor(ISubOGLMLEditor subEditor)
	{
		// A sub-editor whose fixer ID is already registered is ignored, so adding it twice inserts
		// one component.
		if(isFixerRegistered(subEditor))
			return;

		Component comp=subEditor.getComponent();
		// The component is named after the sub-editor before it is handed to insertComponent.
		comp.setName(subEditor.getName());
		
		addReplacementFixer(subEditor);
		insertComponent(subEditor.getName(), subEditor.getComponent());
		
	}
	
	@Override
	public JPanel getComponentForCategory(String category, String preferredName)
	{
		JPanel ret=componentMap.get(category);
		if(ret==null)
		{
			ret=new JPanel(new GridBagLayout());
			// preferredName matters only when the panel is created. Later calls return the
			// existing panel even if they pass a different name.
			ret.setName(preferredName!=null ? preferredName : category);
			componentMap.put(category, ret);
			insertComponent(ret.getName(), ret);
		}
		return ret;
	}
	
	
	@Override
	public void addReplacementFixer(IReplacementFixer fixer)
	{
		if(isFixerRegistered(fixer))
			return;
		// isFixerRegistered reports false for a null ID, so fixers without an ID are added on
		// every call.
		setAsRegisteredFixer(fixer.getFixerID());
		fixers.add(fixer);
	}
	
	@Override
	public void removeReplacementFixer(IReplacementFixer fixer)
	{
		fixers.remove(fixer);
	}
	
	@Override
	public void close() 
	{
		// toCloseCol is not cleared, so a second close() closes the same objects again.
		closed=true;
		
		if(toCloseCol!=null)
		{
			for(IMustBeClosed toClose : toCloseCol)
			{
				toClose.close();		
			}
		}
	}
	
	protected Element fixReplacement(Element replacement) throws OGLMLException
	{
		// Each fixer receives the previous fixer's output. The first null result stops the chain:
		// with fixers A, B and C, if B returns null then C never runs and null is returned.
		Iterator<IReplacementFixer> toFixC=fixers.iterator();
		while(toFixC.hasNext())
		{
			IReplacementFixer fixer=toFixC.next();
			if((replacement=fixer.fixReplacement(this, replacement))==null)
				return null;
		}
		
		return replacement;
	}
	
	
	public String getID() 
	{ 
		return null; 
	}
	
	//for ISelectionPersists, using the current components
	@Override
	public ISelectionInfo persistSelectionInfo(Collection<IMustBeClosed> collectionToClose)
	{
		JComponent mine=getComponent();
		SimpleSelectionInfo info=new SimpleSelectionInfo();
		// Persists the selection state of the direct children of getComponent() into a new
		// SimpleSelectionInfo. Objects that need closing later go into collectionToClose.
		SelectionInfoFactory.getDefault().persistChildInfos(mine.getComponents(), info, collectionToClose);
		return info;
	}
	
	@Override
	public boolean restoreSelectionInfo(ISelectionInfo info)
	{
		JComponent mine=getComponent();
		return SelectionInfoFactory.getDefault().restoreChildInfos(mine.getComponents(), info);
	}

	@Override
	public boolean isDirty() 
	{
		// The editor's own flag wins. Otherwise the editor is dirty if any fixer that is an
		// IStateValidator reports dirty.
		if(dirtyState) return true;
		
		if(fixers==null)
			return false;
		Iterator<IReplacementFixer> iter = fixers.iterator();
		while(iter.hasNext())
		{
			IReplacementFixer fixer = iter.next();
			if(fixer instanceof IStateValidator)
			{
				if (((IStateValidator)fixer).isDirty())
					return true;
			}
		}
		
		return false;
	}


	@Override
	public void markDirty() 
	{
		this.dirtyState = true;
	}


	@Override
	public void markClean() 
	{
		// Resets the editor's own flag and every fixer that is an IStateValidator.
		this.dirtyState = false;
	
		if(fixers==null)
			return;
		
		Iterator<IReplacementFixer> iter = fixers.iterator();
		while(iter.hasNext())
		{
			IReplacementFixer fixer = iter.next();
			if(fixer instanceof IStateValidator)
			{
				((IStateValidator)fixer).markClean();
			}
		}
	}


	@Override
	public String getStateMessage() 
	{ 
		// The first non-null message, taken in fixer registration order, is returned.
		if(fixers==null)
			return null;
		
		Iterator<IReplacementFixer> iter = fixers.iterator();
		while(iter.hasNext())
		{
			IReplacementFixer fixer = iter.next();
			if(fixer instanceof IStateValidator)
			{
				String msg = ((IStateValidator)fixer).getStateMessage();
				if (msg != null)
					return msg;
			}
		}
		
		return null; 
	}

	@Override
	public boolean isFixerRegistered(String replacementFixerID) 
	{
		if (replacementFixerID == null) return false;
		
		return fixerIDs.contains(replacementFixerID);
	}
	
	@Override
	public boolean isFixerRegistered(IReplacementFixer fixer) {
		if(fixer==null) return false;
		return isFixerRegistered(fixer.getFixerID());
	}


	@Override
	public void setAsRegisteredFixer(String fixerID) {
		// Can register an ID without any fixer. That ID then blocks addReplacementFixer for any
		// fixer that carries it.
		fixerIDs.add(fixerID);
	}
	
	
	
}
