package com.tallarix.swingbean.ui;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * Panel laid out by an {@link AbsoluteLayoutManager}. Each child is added at index 0, so the child
 * added last is painted frontmost.
 */
public class AbsolutePanel extends JPanel {

	public AbsolutePanel() {
		super(new AbsoluteLayoutManager());
		getAbsoluteLayout().invalidateLayout(this);
	}

	public AbsoluteLayoutManager getAbsoluteLayout() {
		return (AbsoluteLayoutManager) getLayout();
	}

	@Override
	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index < 0 ? 0 : index);
	}
}
