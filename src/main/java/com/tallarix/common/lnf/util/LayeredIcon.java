package com.tallarix.common.lnf.util;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Icons painted over each other at the same origin, the base first.
 */
public class LayeredIcon implements Icon {
	private final List<Icon> layers = new ArrayList<>();

	public LayeredIcon(Icon base) {
		layers.add(base);
	}

	/** Adds a layer drawn over the ones already added. */
	public void addIcon(Icon layer) {
		layers.add(layer);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		for (Icon layer : layers) {
			layer.paintIcon(c, g, x, y);
		}
	}

	@Override
	public int getIconWidth() {
		return layers.stream().mapToInt(Icon::getIconWidth).max().getAsInt();
	}

	@Override
	public int getIconHeight() {
		return layers.stream().mapToInt(Icon::getIconHeight).max().getAsInt();
	}
}
