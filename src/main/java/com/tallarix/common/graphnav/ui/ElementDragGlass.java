/*
 * A glass pane over a root pane that lets one component at a time be picked and dragged, with a
 * hand cursor and a translucent overlay. Components are selectable when the drop serializer
 * registry has a serializer for them and they do not sit inside a context marked as a widget root
 * container. A Shift+double-click instead opens a dialog showing the XML element tied to the
 * clicked component, and its "Go Up" button walks to parent elements. When a drag crosses into
 * another root pane, events are forwarded to that pane's GridGlass, which is installed on entry
 * and then removed or cleared when the drag leaves.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.serializer.dnd.DropSerializerRegistry;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.util.ParserWithInput;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

import org.fife.ui.rtextarea.RTextScrollPane;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSSerializer;

public class ElementDragGlass extends AbstractDragableSelectorGlass {

	private static final long serialVersionUID = 1279825006802989882L;

	public ElementDragGlass(JRootPane rootPane) {
		super(rootPane);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Only a press with a click count of two or more and Shift held opens the source
				// view; a plain double click does nothing here.
				if (e.getClickCount() >= 2) {
					if ((e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0) {
						findAndShowSource(e);
					}
				}
			}
		});

		setAllowMultipleSelection(false);
		// RGB 50,100,50 with alpha 100 out of 255 gives a see-through green tint.
		setOverlayColor(new Color(50, 100, 50, 100));

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		repaint();
	}

	/**
	 * Walks from comp up through its parents and returns the first "XMLElement" client property
	 * found, so a child without one gets its nearest ancestor's element; null when no ancestor has
	 * one.
	 */
	public Element getClosestElement(Component comp) {
		Element toShow = null;
		while (comp != null && toShow == null) {
			if (comp instanceof JComponent) {
				toShow = (Element) ((JComponent) comp).getClientProperty("XMLElement");
			}
			comp = comp.getParent();
		}
		return toShow;
	}

	public boolean isEditLocked(Component comp) {
		Element e = getClosestElement(comp);
		if (e == null) {
			return false;
		}
		// The lock is read from the root element of the owning document, so one attribute locks
		// every element of that document.
		Document document = e.getOwnerDocument();
		if (document.getDocumentElement().hasAttribute("editlock")) {
			// Any value other than "false", including an empty one, locks; no attribute at all
			// leaves the document editable.
			if (!"false".equals(document.getDocumentElement().getAttribute("editlock"))) {
				// not explicitly set to false, so the default is true
				return true;
			}
		}
		return false;
	}

	protected void findAndShowSource(MouseEvent e) {
		// The point is mapped into root pane coordinates and looked up in the content pane, so the
		// component under the glass is found rather than the glass itself.
		Point converted = SwingUtilities.convertPoint(this, e.getPoint(), getRoot());

		Component comp = SwingUtilities.getDeepestComponentAt(getRoot().getContentPane(), (int) converted.getX(),
				(int) converted.getY());

		if (isEditLocked(comp)) {
			return;
		}

		Element toShow = getClosestElement(comp);

		if (toShow != null) {
			JPanel panel = new JPanel(new BorderLayout());
			final PanelEditorSyntaxTextArea jep = new PanelEditorSyntaxTextArea();
			jep.setSyntaxEditingStyle("text/xml");
			jep.setCodeFoldingEnabled(true);
			jep.setAntiAliasingEnabled(true);
			jep.setLineWrap(false);
			jep.setCloseMarkupTags(true);
			jep.setCaretPosition(0);

			showSource(toShow, jep);

			RTextScrollPane jsp = new RTextScrollPane(jep);
			jsp.setFoldIndicatorEnabled(true);

			jsp.setPreferredSize(new Dimension(800, 600));
			
			panel.add(jsp, BorderLayout.CENTER);

			JButton b = new JButton("Go Up");
			// The editor's "XMLElement" property, set by showSource, tracks which element is
			// shown; at the document element the parent is the Document node, not an Element, so
			// the button stops there.
			b.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					Element current = (Element) jep.getClientProperty("XMLElement");
					if (current != null) {
						Node parent = current.getParentNode();
						if (parent instanceof Element) {
							showSource((Element) parent, jep);
						}
					}
				}
			});

			panel.add(b, BorderLayout.SOUTH);
			// The dialog is modal and returns only once the user closes it.
			JOptionPane.showMessageDialog(this, panel, "View Source", JOptionPane.PLAIN_MESSAGE);

		}
	}

	/**
	 * The CRLF to LF replacement keeps the text consistent, e.g. "<a>\r\n</a>" becomes
	 * "<a>\n</a>"; the element is stored on the editor before the text so "Go Up" can find it, and
	 * the caret is reset to the top.
	 */
	protected void showSource(Element toShow, PanelEditorSyntaxTextArea p) {
		ParserWithInput dom = ParserWithInput.getParserWithInput();
		LSSerializer ser = dom.createSerializer(false);
		String strValue = ser.writeToString(toShow).replace("\r\n", "\n");
		
		p.putClientProperty("XMLElement", toShow);
		
		p.setText(strValue);
		p.setCaretPosition(0);
	}

	@Override
	protected boolean isSelectable(Component comp) {
		// Components that are not JComponents are never selectable.
		if (!(comp instanceof JComponent)) {
			return false;
		}
		JComponent jComp = (JComponent) comp;
		ISimpleContext ctx = (ISimpleContext) jComp.getClientProperty("populatedContext");
		// Climbs to the nearest ancestor carrying a "populatedContext"; a context flagged
		// WidgetRootContainer blocks selection even when a serializer exists.
		while (ctx == null && jComp != null) {
			Container parent = jComp.getParent();
			if (parent instanceof JComponent) {
				jComp = (JComponent) parent;

				ctx = (ISimpleContext) jComp.getClientProperty("populatedContext");
			} else {
				jComp = null;
			}
		}
		if (ctx != null && Boolean.TRUE.equals(ctx.getAttribute("WidgetRootContainer"))) {
			return false;
		}

		// The serializer lookup uses comp itself, not the ancestor where the context was found.
		if (DropSerializerRegistry.getDefault().getSerializer(comp) != null) {
			return true;
		}
		return false;
	}

	@Override
	protected void mouseDragged(MouseEvent event, JRootPane originalSource, JRootPane finalTarget,
			Collection<ComponentImage> dragSelection) {
		// Over another root pane the drag goes to that pane's GridGlass and this glass is not
		// repainted; over its own root it only repaints.
		if (finalTarget != null && finalTarget != getRoot()) {
			GridGlass glass = GridGlass.getGridGlass(finalTarget);
			if (glass != null) {
				glass.mouseDragged(event, originalSource, finalTarget, dragSelection);
			}
			return;
		}
		repaint();
	}

	@Override
	protected void mouseReleased(MouseEvent event, JRootPane originalSource, JRootPane finalTarget,
			Collection<ComponentImage> dragSelection) {
		if (finalTarget != null && finalTarget != getRoot()) {
			GridGlass glass = GridGlass.getGridGlass(finalTarget);
			if (glass != null) {
				glass.mouseReleased(event, originalSource, finalTarget, dragSelection);
			}
			return;
		}
	}

	/**
	 * Holds the result of installGlass for the current foreign target, so leaving that pane
	 * uninstalls the glass only when this class installed it, and otherwise just clears the drag
	 * components.
	 */
	private boolean glassInstalled = false;

	@Override
	protected void switchTargetPane(JRootPane oldTarget, JRootPane newTarget) {
		super.switchTargetPane(oldTarget, newTarget);

		// Entering a different foreign pane: install or reuse its GridGlass in insert mode, then
		// release the pane being left.
		if (oldTarget != newTarget && newTarget != getRoot()) {
			boolean oldGlassInstalled = glassInstalled;
			glassInstalled = GridGlass.installGlass(newTarget);
			GridGlass newGlass = GridGlass.getGridGlass(newTarget);
			if (newGlass != null && newGlass != this) {
				newGlass.setMode(ISelectionAcceptor.MODE_INSERT);
			}

			if (oldTarget != null && oldTarget != getRoot()) {
				if (oldGlassInstalled) {
					GridGlass.uninstallGlass(oldTarget);
				} else {
					GridGlass oldGlass = GridGlass.getGridGlass(oldTarget);
					if (oldGlass != null) {
						oldGlass.clearDragComponents();
					}
				}
				oldTarget.repaint();
			}
			getRoot().repaint();

		} else if (oldTarget != newTarget && oldTarget != null) {
			if (glassInstalled) {
				GridGlass.uninstallGlass(oldTarget);
				glassInstalled = false;
			} else {
				GridGlass oldGlass = GridGlass.getGridGlass(oldTarget);
				if (oldGlass != null) {
					oldGlass.clearDragComponents();
				}
				oldTarget.repaint();
			}
			getRoot().repaint();
		}
	}

}
