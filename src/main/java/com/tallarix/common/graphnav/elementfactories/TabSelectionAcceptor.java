package com.tallarix.common.graphnav.elementfactories;

import java.awt.event.ActionListener;

import javax.swing.JComponent;

/**
 * Acceptor that offers an "Add tab" item. A new tab is an <abs> element appended to this
 * container's element, followed by a rebuild.
 */
@SuppressWarnings("serial")
public class TabSelectionAcceptor extends SimpleContainerSelectionAcceptor {

	/**
	 * Constructor that takes the tab container and its Element.
	 * @param comp  the <tt>JComponent</tt> of this <tt>XMLComponent</tt>.
	 * @param elem  the XML <tt>Element</tt> linked to this <tt>XMLComponent</tt>.
	 * @param insert         passed on to the superclass.
	 * @param instantInsert  passed on to the superclass.
	 */
	public TabSelectionAcceptor(JComponent comp, org.w3c.dom.Element elem, boolean insert, boolean instantInsert) {
		super(comp, elem, insert, instantInsert);
	}
	
	/* (non-Javadoc)
	 * @see com.tallarix.common.graphnav.elementfactories.SimpleContainerSelectionAcceptor#addToContextMenu(javax.swing.JPopupMenu, java.awt.Component)
	 */
	@Override
	public boolean addToContextMenu(javax.swing.JPopupMenu popup, 
                                    final java.awt.Component selection) {
		// Any JComponent selection gets the menu. There is no check that it lies inside this
		// container.
		if (selection == null || !(selection instanceof javax.swing.JComponent))
			return false;
		
		//indicates the added addToContextMenu items are targeted at this 
		//sub-component
		popup.putClientProperty("SelectionComponent", selection);

		//menu to allow addition of a new tab item
		javax.swing.JMenuItem addTab;

		addTab = new javax.swing.JMenuItem("Add tab");
		addTab.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e) {
				//add a tab - create new <abs> element and rebuild
				org.w3c.dom.Element myElement = getElement();
				
				// Climbs from the selection to the nearest JTabbedPane. If none is found, the
				// click changes nothing.
				java.awt.Component tabPane = selection; //find the container that is a JTabbedPane
				while (!(tabPane instanceof javax.swing.JTabbedPane) && tabPane != null)
					tabPane = tabPane.getParent();
				
				if (tabPane instanceof javax.swing.JTabbedPane) {
					//sync the model
					int newTabIndex = ((javax.swing.JTabbedPane)tabPane).getTabCount() + 1;
					org.w3c.dom.Element newTab = getDocument().createElement("abs");
					newTab.setAttribute("name", "Tab " + newTabIndex);
					myElement.appendChild(newTab);
					
					markContextDirty();
					//rebuild the display
					getContext().rebuild(getComponent(), new com.tallarix.common.oglml.RebuildEvent(getComponent()));
				}
			}
		});
		
		// The match ignores case, so any existing "Add Tab" item already in the popup suppresses
		// this one. True is returned either way.
		boolean alreadyHasAdd = false;
		if (popup.getComponentCount() > 0) {
			for (java.awt.Component popupItem : popup.getComponents()) {
				if (popupItem instanceof javax.swing.JMenuItem && 
					((javax.swing.JMenuItem)popupItem).getText().equalsIgnoreCase("Add Tab")) {
					alreadyHasAdd = true;
					break;
				}
			}
		}
		
		if (!alreadyHasAdd)
			popup.add(addTab);
				
		return true;
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.graphnav.elementfactories.SimpleContainerSelectionAcceptor#supportsMode(int, java.awt.Component)
	 */
	@Override
	public boolean supportsMode(int mode,
			                    java.awt.Component image) {	
		// Modes 6, 1 and 8 are accepted for any image. Every other mode follows the superclass.
		switch (mode) {
		case MODE_CONTEXT_MENU:
		case MODE_INSERT:
		case SUB_MODE_INSTANT_INSERT:
			return true;
		
		default:
			return super.supportsMode(mode, image);
		}
	}
}
