package com.tallarix.common.graphnav.elementfactories;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.widgets.StyledTablePanel;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Acceptor for a table container whose element holds <tr> rows of cells. Each edit changes the
 * XML, marks the context dirty and rebuilds the view from the XML, so Swing components are never
 * edited directly.
 */
@SuppressWarnings("serial")
public class StyledTableSelectionAcceptor extends SimpleContainerSelectionAcceptor {

	/**
	 * Constructor that takes an Element, preferably of type <tt>&lt;abs&gt;</tt>
	 * in order to function properly.
	 * @param comp  the <tt>JComponent</tt> of this <tt>XMLComponent</tt>, should 
	 *              be of type <tt>StyledTablePanel</tt>.
	 * @param elem  the XML <tt>Element</tt> linked to this <tt>XMLComponent</tt>.
	 */
	public StyledTableSelectionAcceptor(JComponent comp, org.w3c.dom.Element elem) {
		super(comp, elem);
	}
	
	/**
	 * Method to add or remove <tt>insets</tt> attributes from the 
	 * <tt>dropspot</tt> elements in the collection <tt>Element</tt> - either 
	 * on just the linked <tt>dropspot</tt> supplied if <tt>JComponent</tt> 
	 * provided, or to all <tt>dropspot</tt> sub-<tt>Element</tt>s if the 
	 * <tt>comp</tt> parameter is <tt>null</tt>.
	 * @param comp    the <tt>JComponent</tt> to modify constraints for - if 
	 *                <tt>null</tt> then all <tt>dropspot</tt> constraints 
	 *                modified.
	 * @param remove  if <tt>true</tt> then removes <tt>insets</tt> attributes, 
	 *                otherwise adds them (i.e. <tt>2,2,2,2</tt> is set).
	 */
	protected void addInsets(java.awt.Component comp, boolean remove) {
		//find the Swing component linked to a direct child component
		while (comp != null && comp.getParent() != getComponent())
			comp = comp.getParent();
		
		// After the climb, comp is either null or a direct child of the table's component. A
		// component outside this table climbs to null and so edits every cell.
		if (comp == null) {
			//if no specific component given, edit all the children
			org.w3c.dom.NodeList nl = getElement().getChildNodes();
			// Only <tr> children count as rows. Every element child of a row is treated as a cell
			// whatever its tag, and text or comment nodes are skipped.
			for (int i = 0; i < nl.getLength(); i++) {
				org.w3c.dom.Node node = nl.item(i);
				//find the "<tr>" elements as row definitions
				if (node instanceof org.w3c.dom.Element && ((org.w3c.dom.Element)node).getTagName().equals("tr")) {
					org.w3c.dom.Element rowElement = (org.w3c.dom.Element)node;
					org.w3c.dom.NodeList cells = rowElement.getChildNodes();
					for (int c = 0; c < cells.getLength(); c++) {
						//find the "<dropspot>" elements as cell definitions
						org.w3c.dom.Node cell = cells.item(c);
						if (cell instanceof org.w3c.dom.Element) {
							//remove or set insets
							if (remove)
								((org.w3c.dom.Element)cell).removeAttribute("insets");
							else
								((org.w3c.dom.Element)cell).setAttribute("insets", "2,2,2,2");
						}
					}
				}
			}
		} else {
			//find the XML element linked to the JComponent
			org.w3c.dom.Element xml = null;
			// The "XMLElement" client property ties a Swing component to its DOM element. Without
			// it xml stays null and no attribute changes, though the rebuild below still runs.
			if (comp instanceof JComponent){
				Object xmlO = ((JComponent)comp).getClientProperty("XMLElement");
				if (xmlO instanceof org.w3c.dom.Element) {
					xml = (org.w3c.dom.Element)xmlO;
				}
			}
			
			if (xml != null) {
				//find the parent, if any
				while (xml != null && xml.getParentNode() != null && xml.getParentNode().getParentNode() != getElement()) {
					org.w3c.dom.Node tmpNode = xml.getParentNode();
					if (!(tmpNode instanceof org.w3c.dom.Element)) {
						xml = null;
						break;	//doesn't have a parent, we're done
					} else
						xml = (org.w3c.dom.Element)tmpNode;
				}
			}
		
			//just apply to a single XML element
			if (xml != null && xml.getParentNode().getParentNode() == getElement()) {
				//remove or set insets
				if (remove)
					xml.removeAttribute("insets");
				else
					xml.setAttribute("insets", "2,2,2,2");
			}
		}
		
		// Runs on both branches, even when no attribute was touched.
		markContextDirty();
		//rebuild the _object graph_ (simple even if painting not optimal)
		getContext().rebuild(getComponent(), new com.tallarix.common.oglml.RebuildEvent(getComponent()));
	}

	/**
	 * Sets the <tt>dropspot</tt> width and height attributes to 
	 * match the size of the <tt>Component</tt> supplied.
	 * @param comp  the <tt>Component</tt> representing the cell to apply as the 
	 *              fixed size.
	 */
	protected void lockSizeToCell(java.awt.Component comp) {
		//find the first child component
		while (comp.getParent() != null && comp.getParent() != getComponent())
			comp = comp.getParent();
		
		// Width and height come from the direct child of the table that holds comp. That is the
		// laid-out cell size, not the size of a widget nested inside it.
		if (comp != null && comp.getParent() == getComponent()) {
			//grab the size
			int compWidth = comp.getWidth();
			int compHeight = comp.getHeight();
			
			//apply to each subcomponent
			org.w3c.dom.NodeList nl = getElement().getChildNodes();
			// Every cell of every row gets the same fixed size. For example, selecting a 120x40
			// cell makes all cells 120x40.
			for (int i = 0; i < nl.getLength(); i++) {
				org.w3c.dom.Node node = nl.item(i);
				//find the "<tr>" elements as row definitions
				if (node instanceof org.w3c.dom.Element && ((org.w3c.dom.Element)node).getTagName().equals("tr")) {
					org.w3c.dom.Element rowElement = (org.w3c.dom.Element)node;
					org.w3c.dom.NodeList cells = rowElement.getChildNodes();
					for (int c = 0; c < cells.getLength(); c++) {
						//find the "<dropspot>" elements as cell definitions
						org.w3c.dom.Node cell = cells.item(c);
						if (cell instanceof org.w3c.dom.Element) {
							//adjust the size
							((org.w3c.dom.Element)cell).setAttribute("width", String.valueOf(compWidth));
							((org.w3c.dom.Element)cell).setAttribute("height", String.valueOf(compHeight));
						}
					}
				}
			}
			
			markContextDirty();
			//rebuild the _object graph_ (simple even if painting not optimal)
			getContext().rebuild(getComponent().getParent(), 
					             new com.tallarix.common.oglml.RebuildEvent(getComponent()));
		}
	}
	
	/**
	 * Removes the specified <tt>Element</tt> from the collection - this is to 
	 * be used for a row definition <tt>&lt;tr&gt;</tt> element, though can be 
	 * any element. If the <tt>Element</tt> is a <tt>dropspot</tt> 
	 * sub-<tt>Element</tt> then the parent row <tt>Element</tt> is removed. All 
	 * <tt>dropspot</tt>s making up the row are removed. 
	 * @param selectedElement  the <tt>Element</tt> to remove.
	 */
	protected void deleteRow(org.w3c.dom.Element selectedElement) {
		// A null selection returns before any rebuild.
		if (selectedElement == null)
			return;	//nothing to delete
		
		//find the table row, delete that
		org.w3c.dom.Element parent = null;
		// Any element other than a <tr> is taken as a cell, so its parent is the row. The row is
		// removed only if it is a direct child of this table.
		if (!selectedElement.getTagName().equals("tr"))
			parent = (org.w3c.dom.Element)selectedElement.getParentNode();
		else
			parent = selectedElement;
		
		if (parent != null && parent.getParentNode() == getElement()) {
			// Removing the <tr> drops all of its cells and whatever they hold.
			getElement().removeChild(parent);
			
			markContextDirty();
			//rebuild the _object graph_ (simple even if painting not optimal)
			getContext().rebuild(getComponent().getParent(), 
					             new com.tallarix.common.oglml.RebuildEvent(getComponent()));
		}
	}

	/**
	 * Inserts the supplied number of rows into the table. If a row 
	 * <tt>&lt;tr&gt;</tt> element of this table is provided it is copied right 
	 * after itself; otherwise new rows are appended with <tt>dropspot</tt>s 
	 * whose layout attributes come from the last row defined in this table, 
	 * or, if there is none, a single <tt>dropspot</tt> with 
	 * <tt>fill = both</tt>, <tt>weightx = 1.0</tt> and <tt>weighty = 1.0</tt>.
	 * @param numRows        the number of rows to add.
	 * @param countTemplate  the row <tt>Element</tt> to duplicate, or 
	 *                       <tt>null</tt>.
	 * @param growHeight     if <tt>true</tt> the table's <tt>height</tt> 
	 *                       attribute, if present, is scaled up in proportion 
	 *                       to the added rows.
	 */
	protected void insertRows(int numRows, org.w3c.dom.Element countTemplate, boolean growHeight) {
		//find the element that will hold the table
		org.w3c.dom.Element myElement = getElement();
		// In the duplicate branch this is the insertion anchor. In the append branch it becomes
		// the last <tr> found.
		org.w3c.dom.Node nextNode = null;

		// Duplication applies only when the template is a direct child of this table. Anything
		// else appends rows built from the last row.
		if (countTemplate != null && countTemplate.getParentNode() == myElement) {
			//a row exists (it is a "<tr>" element): add the correct number of copies
			nextNode = countTemplate.getNextSibling();
			// The anchor is read once before the loop, so every deep clone lands between the
			// template and its old next sibling. A null sibling makes insertBefore append.
			for (int i = 0; i < numRows; i++)
				myElement.insertBefore(countTemplate.cloneNode(true), nextNode);
		} else {
			// Walk backwards past text and other nodes to the last <tr>. The result is null when
			// the table has no rows.
			nextNode = myElement.getLastChild();
			while (nextNode != null && (!(nextNode instanceof org.w3c.dom.Element) ||
					                  !((org.w3c.dom.Element)nextNode).getTagName().equals("tr")))
				nextNode = nextNode.getPreviousSibling();
			
			//no row given: copy the last row's attributes as default: if no
			//last row then just define a default row
			org.w3c.dom.Element newRow = getDocument().createElement("tr");
			if (nextNode != null && nextNode instanceof org.w3c.dom.Element && ((org.w3c.dom.Element)nextNode).getTagName().equals("tr")) {
				//grab the "<dropspot>" elements as cell definitions to copy
				//template attributes
				org.w3c.dom.NodeList nl = ((org.w3c.dom.Element)nextNode).getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					//find the "<dropspot>" elements as cell definitions
					org.w3c.dom.Node child = nl.item(i);
					// Each element child of the last row yields one empty dropspot with layout
					// attributes only. The column structure is kept, but content and sizes are not
					// copied.
					if (child instanceof org.w3c.dom.Element) {
						//copy the attributes before insertion
						org.w3c.dom.Element newDropSpot = getDocument().createElement("dropspot");
						newRow.appendChild(newDropSpot);
						XMLUtils.copyAttributes((org.w3c.dom.Element)child,
											     newDropSpot, 
											     new String[]{"weightx","weighty","colspan","fill","anchor","placeholders","insets"}); 
					}
				}
			} else {
				//set default values - just one column
				org.w3c.dom.Element newDropSpot = getDocument().createElement("dropspot");
				newDropSpot.setAttribute("fill", "both");
				newDropSpot.setAttribute("weighty", "1.0");
				newDropSpot.setAttribute("weightx", "1.0");
				newRow.appendChild(newDropSpot);
			}
			
			//add
			myElement.appendChild(newRow);
			// Starts at 1 because newRow is already the first of numRows rows. A numRows below 1
			// still appends that one row.
			for (int i = 1; i < numRows; i++)
				myElement.appendChild(newRow.cloneNode(true));
		}
		
		//attempt to grow the table if possible and dictated
		if (growHeight && myElement.hasAttribute("height")) {
			//add to the height in proportion to the added rows
			int height = StringParseUtils.parseIntSafe(com.tallarix.common.util.stringfixers.StringFixerRegistry.
					                                   getSingleton().fixID(myElement.getAttribute("height"), 
					                                		                getContext()));
			
			//count the rows as "<tr>" elements (not dropspots)
			int rowCount = 0;
			// Rows are counted after the insertion, so subtracting numRows gives the count from
			// before.
			org.w3c.dom.NodeList nl = myElement.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				org.w3c.dom.Node node = nl.item(i);
				if (node instanceof org.w3c.dom.Element && ((org.w3c.dom.Element)node).getTagName().equals("tr"))
					rowCount++;
			}
			int oldNumRows = rowCount - numRows;	//original before the add
			
			// With no rows beforehand there is no ratio, so the height is kept. Example: height
			// 100 with 3 old rows plus 1 new gives ceil(100 * 4 / 3) = 134.
			if (oldNumRows > 0) {
				//scale up by the ratio of new to old row count
				height = (int)Math.ceil(height * ((double)rowCount / (double)oldNumRows));
				myElement.setAttribute("height", String.valueOf(height));
			}
		}
		
		markContextDirty();
		//rebuild the display
		getContext().rebuild(getComponent().getParent(), 
					         new com.tallarix.common.oglml.RebuildEvent(this));
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.common.graphnav.elementfactories.SimpleContainerSelectionAcceptor#addToContextMenu(javax.swing.JPopupMenu, java.awt.Component)
	 */
	@Override
	public boolean addToContextMenu(final javax.swing.JPopupMenu popup, 
			                        final java.awt.Component selection) {
		if (selection == null || !(selection instanceof JComponent) ||
			findParent(selection, true) != getComponent())
			return false;
		
		//find the "<dropspot>" or "<tr>" element for the selection
		final org.w3c.dom.Element theElement = findXMLRootFor((JComponent)selection);
		// theElement is therefore a row of this table. It is reused below as the duplicate
		// template and the delete target.
		if (theElement == null || theElement.getParentNode() != getElement())
			return false;	//only for rows of this table
		
		javax.swing.JMenu insetsMenu;
		javax.swing.JMenuItem addRows, duplicateRow, deleteRow, insetsToCell, 
		                      insetsToAll, lockWidthsToCell, rInsetsFromCell, 
		                      rInsetsFromAll;
		
		//save the selected component on the popup
		popup.putClientProperty("SelectionComponent", selection);

		//row options
		addRows = new javax.swing.JMenuItem("Add Row(s)");
		duplicateRow = new javax.swing.JMenuItem("Duplicate Row");
		deleteRow = new javax.swing.JMenuItem("Remove Row(s)");
		
		lockWidthsToCell = new javax.swing.JMenuItem("Set all cell sizes to selection");
		
		insetsMenu = new javax.swing.JMenu("Insets");
		insetsToCell = new javax.swing.JMenuItem("Add padding to cell");
		insetsToAll = new javax.swing.JMenuItem("Add padding to all elements");
		rInsetsFromCell = new javax.swing.JMenuItem("Remove padding from cell");
		rInsetsFromAll = new javax.swing.JMenuItem("Remove padding from all elements");
		
		insetsMenu.add(insetsToCell);
		insetsMenu.add(insetsToAll);
		insetsMenu.add(insetsToCell);
		insetsMenu.addSeparator();
		insetsMenu.add(rInsetsFromCell);
		insetsMenu.add(rInsetsFromAll);
	
		// One listener serves every item and dispatches on the event source. The items are
		// assigned once, so the anonymous class can capture them.
		ActionListener menuAction = new ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				if (addRows == e.getSource() ||
					duplicateRow.equals(e.getSource())) {
					
					//show a dialog to specify the number of rows
	
					//option to grow the height of the table element
					javax.swing.JCheckBox growHeight = null;
					// The grow option appears only when the table has a height attribute to scale.
					if (getElement().hasAttribute("height")) {
						growHeight = new javax.swing.JCheckBox("Grow table for new rows");
						growHeight.setSelected(true);
					}
	
					// Allows 1 to 1000 rows, starting at 1.
					javax.swing.JSpinner rows = new javax.swing.JSpinner
								(new javax.swing.SpinnerNumberModel(1, 1, 1000, 1));
	
					javax.swing.JPanel optionPanel = new javax.swing.JPanel
								(new java.awt.GridBagLayout());
	
					optionPanel.add(new javax.swing.JLabel("Rows: "),
									new java.awt.GridBagConstraints(0, 0, 1, 1, 
											                        0.0, 0.0,
											                        java.awt.GridBagConstraints.EAST, 
											                        java.awt.GridBagConstraints.NONE, 
											                        new java.awt.Insets(5, 0, 0, 0), 
											                        0, 0));
					optionPanel.add(rows,
									new java.awt.GridBagConstraints(1, 0, 1, 1, 
											                        1.0, 0.0,
											                        java.awt.GridBagConstraints.WEST, 
											                        java.awt.GridBagConstraints.HORIZONTAL, 
											                        new java.awt.Insets(5, 0, 0, 5), 
											                        0, 0));
					if (growHeight != null)
						optionPanel.add(growHeight,
										new java.awt.GridBagConstraints(1, 1, 1, 1, 
												                        1.0, 0.0,
												                        java.awt.GridBagConstraints.WEST, 
												                        java.awt.GridBagConstraints.HORIZONTAL, 
												                        new java.awt.Insets(5, 0, 0, 5), 
												                        0, 0));
	
					if (JOptionPane.showConfirmDialog(SwingUtilities.getRootPane(getComponent()),
							               optionPanel,
							               (addRows == e.getSource()) 
							                   ? "Add Rows to Table" : "Duplicate Row",
										   JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
						int numRows = ((Number)rows.getValue()).intValue();
						// Add Rows passes no template, so new rows copy the last row's layout.
						// Duplicate passes the selected row to be deep-copied.
						if (numRows > 0)
							insertRows(numRows, 
									   (addRows == e.getSource()) ? null
			                                          : theElement, 
									   growHeight != null && growHeight.isSelected());
					}
				} else if (deleteRow == e.getSource()) {
					// Asks first, since the whole row and every cell in it is removed.
					if (javax.swing.JOptionPane.showConfirmDialog(SwingUtilities.
							                                      getRootPane(getComponent()), 
					              "Are you sure you want to remove an entire row?",
					              "Remove Row", 
					              JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
						deleteRow(theElement);
				} else if (lockWidthsToCell == e.getSource()) {
					lockSizeToCell(selection);
				} else if (insetsToCell == e.getSource()) {
					addInsets(selection, false);
				} else if (insetsToAll == e.getSource()) {
					addInsets(null, false);
				} else if (rInsetsFromCell == e.getSource()) {
					addInsets(selection, true);
				} else if (rInsetsFromAll == e.getSource()) {
					addInsets(null, true);
				}
			}
		};
		
		lockWidthsToCell.addActionListener(menuAction);
		addRows.addActionListener(menuAction);
		duplicateRow.addActionListener(menuAction);
		deleteRow.addActionListener(menuAction);
		insetsToCell.addActionListener(menuAction);
		insetsToAll.addActionListener(menuAction);
		rInsetsFromCell.addActionListener(menuAction);
		rInsetsFromAll.addActionListener(menuAction);
				
		// Size and padding items come first, then the row additions, then removal after its own
		// separator.
		popup.add(lockWidthsToCell);
		popup.add(insetsMenu);
		popup.addSeparator();
		popup.add(addRows);
		popup.add(duplicateRow);
		popup.addSeparator();
		popup.add(deleteRow);
		return true;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.graphnav.elementfactories.SimpleContainerSelectionAcceptor#supportsMode(int, java.awt.Component)
	 */
	@Override
	public boolean supportsMode(int mode, java.awt.Component image) {
		// Inside a widget root container every mode except 5 is refused before any of the rules
		// below are checked.
		com.tallarix.common.util.ISimpleContext ctx = getContext();
			
		//inside a widget root container only mode 5 is supported
		if (mode != MODE_EDIT && ctx != null)
			if (java.lang.Boolean.TRUE.equals(ctx.getAttribute("WidgetRootContainer")))
				return false;

		// Mode 6 is accepted only when findParent of the image is this table's own component.
		java.awt.Component uiSubComp = findParent(image, true);
		if (mode == MODE_CONTEXT_MENU &&
		    uiSubComp == getComponent())
			return true;
		
		// Modes 1 and 2 are supported whenever the widget root check above has passed.
		switch (mode) {
		case MODE_INSERT:
		case MODE_DRAG:
			return true;
		}
		
		return super.supportsMode(mode, image);
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.common.graphnav.elementfactories.SimpleContainerSelectionAcceptor#nodeInserted(com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent, org.w3c.dom.Element)
	 */
	@Override
	protected void nodeInserted(com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent event, 
			                    org.w3c.dom.Element elementToInsert) {
		//grab the component to add this to - the component at
		//the selection start point, if any
		Component comp = null;
		// The component under the selection start point wins. The drop point is used only when
		// there is no start point or nothing lies under it.
		if (event.getSelectionStartPoint() != null)
			comp = getComponent().getComponentAt(event.getSelectionStartPoint());
		if (comp == null && event.getSelectionDropPoint() != null) {
			//otherwise use the drop point, corrected by the mouse offset
			java.awt.Point newDropPoint = new java.awt.Point(event.getSelectionDropPoint());
			
			// Shifting by the MouseOffset property moves the test point. For example, a drop at
			// (100,50) with offset (10,5) tests (90,45).
			java.awt.Point mouseOffset = (java.awt.Point)event.getEventProp("MouseOffset");
			if (mouseOffset != null) {
				newDropPoint.x -= mouseOffset.x;
				newDropPoint.y -= mouseOffset.y;
			}
			comp = getComponent().getComponentAt(newDropPoint);
		}
			
		if (comp == null)
			return;	//no selected component being dropped on
				
		if (!(comp instanceof JComponent))
			return;	//can't handle this
					
		Object xmlObj = (((JComponent)comp).getClientProperty("XMLElement"));
		if (!(xmlObj instanceof org.w3c.dom.Element))
			return;	//some other component
					
		// Without an InsertPosition property, the element goes after the neighbouring cell in the
		// same row.
		int insertPosition = 3;
		Object insertPositionObj = event.getEventProp("InsertPosition");
		if (insertPositionObj instanceof java.lang.Integer)
			insertPosition = ((java.lang.Integer)insertPositionObj).intValue();

		//copy across the required attributes
		org.w3c.dom.Element neighbour = (org.w3c.dom.Element)xmlObj;
		// Layout attributes always come from the neighbour so the new cell lines up with it. Width
		// and height are copied only when replacing.
		XMLUtils.copyAttributes(neighbour, elementToInsert, 
							    new String[]{"weightx","weighty","colspan","fill","anchor","placeholders","insets"});		
		
		if (insertPosition == 0) {
			//simply replace the element - copy the size too
			XMLUtils.copyAttributes(neighbour, elementToInsert, 
						    new String[]{"width","height"});
					        
			// The neighbour and its content leave the document.
			neighbour.getParentNode().replaceChild(elementToInsert, neighbour);
		} else if (insertPosition == 3 ||
                   insertPosition == 7) {
			//add to the same row
			if (getElement().hasAttribute("width")) {
				//grow the table width by the new element's width
				int width = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().
											  fixID(getElement().getAttribute("width"), 
					                            	    getContext()));
				
				// The table widens by the new cell's width. That width comes from the selection
				// rectangle when nothing was dragged, otherwise from the dragged component. For
				// example, 300 plus an 80-wide drop gives 380.
				if (event.getComponent() == null) {
					//use the size of the selection area
					java.awt.Rectangle newBounds = UIUtils.getRectangle
							(event.getSelectionStartPoint(),
			                 event.getSelectionDropPoint());
			
					// A null rectangle leaves both the table width and the cell width unchanged.
					if (newBounds != null) {
						width += newBounds.width;
						
						elementToInsert.setAttribute("width", 
								String.valueOf(newBounds.width));
					}
				} else if (event.getComponent() != null) {
					//use the size of the dropped element
					int addWidth = event.getComponent().getWidth();
					width += addWidth;
					elementToInsert.setAttribute("width", 
							String.valueOf(addWidth));
				}
				
				getElement().setAttribute("width", String.valueOf(width));
			}
			
			if (insertPosition == 3) {
				//insert after the neighbouring cell
				if (neighbour.getNextSibling() == null) {
					neighbour.getParentNode().appendChild(elementToInsert);
				} else {
					neighbour.getParentNode().insertBefore
						(elementToInsert, neighbour.getNextSibling());
				}
			} else {
				//insert before the neighbouring cell
				neighbour.getParentNode().insertBefore
							(elementToInsert, neighbour);
			}
		} else {
			// Adding a row needs the panel's row count, so only a StyledTablePanel is handled
			// here.
			if (!((Object)getComponent() instanceof StyledTablePanel))
				return; //cannot manage this type of container
					
			//a new drop-spot will be required - construct and add
			StyledTablePanel panel = (StyledTablePanel)(Object)getComponent();
					
			//add to a new row - get the location of the dropped element from
			//the "GridBagConstraints" of the component
			Object constraintsObj = ((JComponent)comp).
					             getClientProperty("GridBagConstraints");
			// The neighbour's grid cell comes from its GridBagConstraints client property. Without
			// it, no row is added and no rebuild runs.
			if (!(constraintsObj instanceof java.awt.GridBagConstraints))
				return; 	//no constraints
					
			java.awt.GridBagConstraints gridConstraints = 
					(java.awt.GridBagConstraints)constraintsObj;
		
			//the element's required position - add new element to correct XML 
			int desiredCol = gridConstraints.gridx;;
			// Position 1 targets the row above and 5 the row below. Other values keep the
			// neighbour's row index.
			int desiredRow = gridConstraints.gridy;
			if (insertPosition == 1)
				desiredRow--;
			else if (insertPosition == 5)
				desiredRow++;
					
			//build a table row element - pad the start of the row with
			//dropspots and put the new element after them
			org.w3c.dom.Element tr = neighbour.getOwnerDocument().createElement("tr");
			// Leading dropspots pad the new row out to the neighbour's column. For example, gridx
			// 2 gives two empty cells before the new element, each with the neighbour's layout
			// attributes.
			for (int i = 0; i < desiredCol; i++) {
				org.w3c.dom.Element dropSpot = tr.getOwnerDocument().createElement("dropspot");
				XMLUtils.copyAttributes(neighbour, dropSpot, 
										new String[]{"weightx","weighty","colspan",
		                                             "fill","anchor","placeholders",
		                                             "insets"});
				tr.appendChild(dropSpot);
			}
					
			//the dropped component moves to the correct position
			tr.appendChild(elementToInsert);
					
			//add to the OM: new row added below or above the neighbouring row
			if (desiredRow >= 0 && insertPosition != 1) {
				// Past the panel's row count, or when the neighbour's row is last, the row is
				// appended. Otherwise it goes straight after the neighbour's row.
				if (desiredRow > panel.getNumRows() || 
					neighbour.getParentNode().getNextSibling() == null)
					neighbour.getParentNode().getParentNode().appendChild(tr);
				else
					neighbour.getParentNode().getParentNode().insertBefore
							(tr, neighbour.getParentNode().getNextSibling());
			} else {
				// Position 1, or a target row before the first one, puts the new row just above
				// the neighbour's row.
				neighbour.getParentNode().getParentNode().insertBefore
							  (tr, neighbour.getParentNode());
			}
			
			//increase the table height when adding an element in a new row
			if (getElement().hasAttribute("height")) {
				// As with width, the table height grows by the added element's height. For
				// example, 200 plus a 40-high drop gives 240.
				int height = StringParseUtils.parseIntSafe(StringFixerRegistry.getSingleton().
						                                   fixID(getElement().
												                         getAttribute("height"), 
												                     getContext())); 
					
				if (event.getComponent() == null) {
					//use the size of the selection area
					java.awt.Rectangle newBounds = UIUtils.getRectangle
						(event.getSelectionStartPoint(),
			             event.getSelectionDropPoint());
			
					if (newBounds != null) {
						height += newBounds.height;
					
						elementToInsert.setAttribute("height", 
								                     String.valueOf(newBounds.height));
					}
				} else if (event.getComponent() != null) {
					//use the size of the dropped element
					int addHeight = event.getComponent().getHeight();
					height += addHeight;
					elementToInsert.setAttribute("height", 
							                     String.valueOf(addHeight));
				}
					
				getElement().setAttribute("height", String.valueOf(height));
			}
		}
				
		// The early returns above skip this, so a rebuild only follows a change to the XML.
		markContextDirty();
		//update for the view change
		getContext().rebuild(getComponent().getParent(), 
				             new com.tallarix.common.oglml.RebuildEvent(this));
	}
}
