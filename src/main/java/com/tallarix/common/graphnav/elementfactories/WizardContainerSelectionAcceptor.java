package com.tallarix.common.graphnav.elementfactories;

import com.tallarix.common.oglml.wizard.RossWizard;

/**
 * Selection acceptor for the <tt>RossWizard</tt> as a container.
 */
@SuppressWarnings("serial")
public class WizardContainerSelectionAcceptor extends SimpleContainerSelectionAcceptor {

	/**
	 * Constructor for the <tt>RossWizard</tt> container.
	 * @param comp           the <tt>RossWizard</tt>.
	 * @param elem           the <tt>Element</tt> linked to this <tt>RossWizard</tt>.
	 * @param insert         passed on to the superclass.
	 * @param instantInsert  passed on to the superclass.
	 */
	public WizardContainerSelectionAcceptor(javax.swing.JComponent comp, 
			                                org.w3c.dom.Element elem, 
			                                boolean insert, boolean instantInsert) {
		super(comp, elem, insert, instantInsert);
	}

	/* (non-Javadoc)
	 * @see com.tallarix.common.graphnav.elementfactories.SimpleContainerSelectionAcceptor#canSelectComponent(java.awt.Component)
	 */
	@Override
	public boolean canSelectComponent(java.awt.Component comp) {
		// Only the RossWizard itself can be selected. No other component can, whatever the
		// superclass would allow.
		if (!((Object)comp instanceof RossWizard))
			return false; //no selection outside the wizard
			
		return true;
	}
}
