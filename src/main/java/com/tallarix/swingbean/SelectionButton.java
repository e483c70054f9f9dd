package com.tallarix.swingbean;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JToggleButton;

import com.tallarix.common.lnf.util.LayeredIcon;

/**
 * Toggle button standing for a category of member buttons. It shows the chosen member's icon with
 * the category overlay on top, and a member that is clicked becomes the chosen one. Members carry
 * this button in their client property "CategoryButton".
 */
public class SelectionButton extends JToggleButton {

	private final Icon overlay;
	private final List<AbstractButton> members = new ArrayList<>();
	private final ActionListener follow = e -> selectButton((AbstractButton) e.getSource());
	private AbstractButton selection;

	public SelectionButton(Icon overlayIcon) {
		overlay = overlayIcon;
	}

	/** Adds a member; the first one becomes the selection. */
	public void addButton(AbstractButton member) {
		members.add(member);
		member.putClientProperty("CategoryButton", this);
		member.addActionListener(follow);
		if (selection == null) {
			selectButton(member);
		}
	}

	/** Removes a member; if it was the selection, the first remaining member (or none) takes over. */
	public void removeButton(AbstractButton member) {
		members.remove(member);
		member.putClientProperty("CategoryButton", null);
		member.removeActionListener(follow);
		if (selection == member) {
			selectButton(members.isEmpty() ? null : members.get(0));
		}
	}

	public boolean isEmpty() {
		return members.isEmpty();
	}

	/** Returns the members in the order added. */
	public List<AbstractButton> getButtons() {
		return new ArrayList<>(members);
	}

	public AbstractButton getSelection() {
		return selection;
	}

	/** Makes the member the selection and shows its icon and tooltip. */
	public void selectButton(AbstractButton member) {
		selection = member;
		Icon icon = member == null ? null : member.getIcon();
		if (icon != null && overlay != null) {
			LayeredIcon layered = new LayeredIcon(icon);
			layered.addIcon(overlay);
			icon = layered;
		}
		setIcon(icon != null ? icon : overlay);
		setToolTipText(member == null ? null : member.getToolTipText());
	}
}
