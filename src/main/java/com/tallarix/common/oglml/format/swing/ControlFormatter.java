/*
 * Turns style strings into Swing property changes. formatControl expands style: references through
 * resolve, splits the commands into base, "t:" and "f:" lists and applies the base ones. For a
 * button with toggle commands, it installs an item listener that reapplies the base commands plus
 * the selected or deselected set on each state change. Two client properties on the button keep
 * that listener and the colours from before formatting, so a later call can drop the old listener
 * and start again from those colours. Every instance chains its palette to DEFAULT.
 */
package com.tallarix.common.oglml.format.swing;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.format.GenericControlFormatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * The Swing formatter: applies bg#, fg#, bdr#, bdr:, size:, txt-align: and style: commands to
 * components; "t:" and "f:" commands follow a button's selected state.
 */
public class ControlFormatter extends GenericControlFormatter<Component> {

	private static final String TOGGLE_KEY = "ControlFormatter.toggle";
	private static final String RESET_KEY = "ControlFormatter.reset";
	/**
	 * DEFAULT must be declared above the static block that defines its colours, since static
	 * initialisers run in textual order.
	 */
	private static final ControlFormatter DEFAULT = new ControlFormatter(null);

	static {
		DEFAULT.defineColor("panelbg", uiColor("Panel.background", new Color(0xEEEEEE)));
		DEFAULT.defineColor("panelfg", uiColor("Panel.foreground", Color.BLACK));
	}

	private static Color uiColor(String key, Color fallback) {
		Color c = UIManager.getColor(key);
		// Rebuilds the colour from its ARGB value, keeping alpha, so the palette holds a plain
		// Color.
		return c == null ? fallback : new Color(c.getRGB(), true);
	}

	protected ControlFormatter(GenericControlFormatter<Component> parent) {
		super(parent);
	}

	/** @return the shared formatter holding the built-in palette */
	public static ControlFormatter getDefault() {
		return DEFAULT;
	}

	/** @return a formatter for the context, inheriting from parent (the default one when null) */
	public static ControlFormatter createForContext(GenericControlFormatter<Component> parent, IStyledElementContext<Component> context) {
		return new ControlFormatter(parent == null ? DEFAULT : parent);
	}

	@Override
	public void formatControl(String format, Component control) {
		String[] cmds = resolve(format);
		if (cmds == null || control == null) {
			return;
		}
		List<String> base = new ArrayList<>(), on = new ArrayList<>(), off = new ArrayList<>();
		for (String cmd : cmds) {
			(cmd.startsWith("t:") ? on : cmd.startsWith("f:") ? off : base).add(cmd.replaceFirst("^[tf]:", ""));
		}
		// Only for buttons with toggle commands: restores the colours saved by a previous call, so
		// the last toggle colours are not taken as the new base.
		Color[] reset = control instanceof AbstractButton && !(on.isEmpty() && off.isEmpty())
				? (Color[]) ((AbstractButton) control).getClientProperty(RESET_KEY) : null;
		if (reset != null) {
			control.setBackground(reset[0]);
			control.setForeground(reset[1]);
		}
		// Captured after any reset but before the base commands, and stored as RESET_KEY for the
		// next call.
		Color[] orig = { control.getBackground(), control.getForeground() };
		base.forEach(cmd -> apply(cmd, control));
		if (control instanceof AbstractButton && !(on.isEmpty() && off.isEmpty())) {
			AbstractButton b = (AbstractButton) control;
			// The colours after the base commands; the listener restores them first, so an
			// on-state colour does not linger after deselecting.
			Color bg = b.getBackground(), fg = b.getForeground();
			// Removes the listener from a previous call, so formatting the same button twice
			// leaves one listener.
			b.removeItemListener((ItemListener) b.getClientProperty(TOGGLE_KEY));
			ItemListener l = e -> {
				b.setBackground(bg);
				b.setForeground(fg);
				base.forEach(cmd -> apply(cmd, b));
				(b.isSelected() ? on : off).forEach(cmd -> apply(cmd, b));
			};
			b.putClientProperty(TOGGLE_KEY, l);
			b.putClientProperty(RESET_KEY, orig);
			b.addItemListener(l);
			// Applies the current selected state right away; the listener never reads its event,
			// so null is passed.
			l.itemStateChanged(null);
		}
	}

	private void apply(String cmd, Component c) {
		// Splits at a '#' past position 0, else at the first ':'. For example, "bg#ff0000" gives
		// key "bg#" and value "ff0000", while "bdr:etched" gives "bdr:".
		int i = cmd.indexOf('#') > 0 ? cmd.indexOf('#') : cmd.indexOf(':');
		if (i <= 0) {
			return;
		}
		String key = cmd.substring(0, i + 1), v = cmd.substring(i + 1).trim();
		// parseColor strips a leading '#', so both hex values and palette names such as "panelfg"
		// resolve.
		Color color = key.endsWith("#") ? parseColor("#" + v) : null;
		JComponent jc = c instanceof JComponent ? (JComponent) c : null;
		if (key.equals("bg#") && color != null) {
			c.setBackground(color);
			if (jc != null) {
				// Without opacity, most JComponents would not paint the background.
				jc.setOpaque(true);
			}
		} else if (key.equals("fg#") && color != null) {
			c.setForeground(color);
		} else if (key.equals("bdr#") && color != null && jc != null) {
			jc.setBorder(BorderFactory.createLineBorder(color));
		} else if (key.equals("bdr:") && jc != null) {
			jc.setBorder(v.equalsIgnoreCase("etched") ? BorderFactory.createEtchedBorder() : BorderFactory.createEmptyBorder());
		} else if (key.equals("size:") && c.getFont() != null) {
			Font f = c.getFont();
			// With a 12pt font, "small" gives 10.2 and "large" gives 15; a number is an absolute
			// size, and unparseable text keeps 12.
			float size = v.equalsIgnoreCase("small") ? f.getSize2D() * 0.85f : v.equalsIgnoreCase("large") ? f.getSize2D() * 1.25f : parseSize(v, f.getSize2D());
			c.setFont(f.deriveFont(size));
		} else if (key.equals("txt-align:")) {
			String d = v.toLowerCase();
			// "northwest" gives LEFT and TOP; any text without these words centres both ways.
			// JTextField takes only the horizontal value.
			int h = d.contains("west") ? SwingConstants.LEFT : d.contains("east") ? SwingConstants.RIGHT : SwingConstants.CENTER;
			int vert = d.startsWith("north") ? SwingConstants.TOP : d.startsWith("south") ? SwingConstants.BOTTOM : SwingConstants.CENTER;
			if (c instanceof JLabel) {
				((JLabel) c).setHorizontalAlignment(h);
				((JLabel) c).setVerticalAlignment(vert);
			} else if (c instanceof AbstractButton) {
				((AbstractButton) c).setHorizontalAlignment(h);
				((AbstractButton) c).setVerticalAlignment(vert);
			} else if (c instanceof JTextField) {
				((JTextField) c).setHorizontalAlignment(h);
			}
		}
	}

	private static float parseSize(String v, float fallback) {
		try {
			return Float.parseFloat(v);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** @return text without any "&lt;...&gt;" runs */
	public String removeAllTags(String text) {
		// Removes the shortest runs, so an unclosed '<' stays in the text.
		return text == null ? null : text.replaceAll("<[^>]*>", "");
	}

	/** @return {hue, saturation, lightness}, each in 0..1 */
	public static float[] RGBtoHSL(int r, int g, int b) {
		float rf = r / 255f, gf = g / 255f, bf = b / 255f;
		float max = Math.max(rf, Math.max(gf, bf)), min = Math.min(rf, Math.min(gf, bf)), d = max - min;
		float l = (max + min) / 2, h = 0, s = 0;
		if (d != 0) {
			s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
			// For pure blue (0,0,255), max equals bf, so h = (0-0)/1+4 = 4, divided by 6 ≈ 0.667;
			// grey has d = 0, so hue and saturation stay 0.
			h = (max == rf ? (gf - bf) / d + (gf < bf ? 6 : 0) : max == gf ? (bf - rf) / d + 2 : (rf - gf) / d + 4) / 6;
		}
		return new float[] { h, s, l };
	}
}
