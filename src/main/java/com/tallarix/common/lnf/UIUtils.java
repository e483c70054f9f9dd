package com.tallarix.common.lnf;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

/**
 * Shared styling, icons and geometry helpers for the Swing UI.
 */
public final class UIUtils {

	private UIUtils() {
	}

	/** Gives a JComponent the inset-panel border; other components are left alone. */
	public static void formatInsetJPanel(Component c) {
		if (c instanceof JComponent) {
			((JComponent) c).setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
					BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		}
	}

	public static void formatBottomJPanel(JComponent c) {
		c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
				BorderFactory.createEmptyBorder(4, 4, 4, 4)));
	}

	/** Makes the label a section header. @return the same label */
	public static JLabel formatHeader(JLabel label) {
		label.setFont(label.getFont().deriveFont(Font.BOLD, label.getFont().getSize2D() + 2f));
		label.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		return label;
	}

	/**
	 * @param html whether text is HTML; plain text keeps its line breaks
	 * @param small true for short field help, shown in a smaller window than a help document
	 * @return a small button that shows text when clicked
	 */
	public static JButton createHelpButton(String text, boolean html, boolean small) {
		JButton button = new JButton("?");
		button.setMargin(new Insets(0, 4, 0, 4));
		button.setToolTipText("Help");
		button.addActionListener(e -> {
			JTextComponent view = html ? new JEditorPane("text/html", text) : new JTextArea(text);
			if (view instanceof JTextArea) {
				((JTextArea) view).setLineWrap(true);
				((JTextArea) view).setWrapStyleWord(true);
			}
			view.setEditable(false);
			view.setCaretPosition(0);
			JScrollPane scroll = new JScrollPane(view);
			scroll.setPreferredSize(small ? new Dimension(420, 160) : new Dimension(560, 400));
			JOptionPane.showMessageDialog(button, scroll, "Help", JOptionPane.PLAIN_MESSAGE);
		});
		return button;
	}

	/** @return the rectangle spanning both points, or null if either is null */
	public static Rectangle getRectangle(Point a, Point b) {
		if (a == null || b == null) {
			return null;
		}
		return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
	}

	public static boolean isTouchUI() {
		return false;
	}

	public static boolean isClassicUI() {
		return false;
	}

	/** @return a plain Color with the same RGBA (not a UIResource), or null for null */
	public static Color convertToStandardColor(Color c) {
		return c == null ? null : new Color(c.getRGB(), true);
	}

	/** @return the default size of dialogs, such as a wizard shown as a dialog */
	public static Dimension getDefaultDialogDim() {
		return new Dimension(640, 480);
	}

	/** @return the application icon */
	public static ImageIcon getDefautlIcon() {
		return icon("app.png");
	}

	public static ImageIcon getRunPlayIcon() {
		return icon("run.png");
	}

	public static ImageIcon getBugIcon() {
		return icon("bug.png");
	}

	public static ImageIcon getFindNextIcon() {
		return icon("findnext.png");
	}

	private static ImageIcon icon(String name) {
		URL url = UIUtils.class.getResource("images/" + name);
		return url == null ? null : new ImageIcon(url);
	}
}
