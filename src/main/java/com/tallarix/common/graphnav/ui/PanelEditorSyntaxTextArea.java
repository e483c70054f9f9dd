/*
 * Syntax text area whose tooltips resolve the %...% token under the mouse through
 * StringFixerRegistry, using the context given at construction or through setCurrentContext. With
 * no context, it keeps the base tooltips.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.RossSyntaxTextArea;

import java.awt.event.MouseEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public class PanelEditorSyntaxTextArea extends RossSyntaxTextArea {

	private static final long serialVersionUID = 1580759301054569081L;

	private IStyledElementContext currentContext;

	public PanelEditorSyntaxTextArea() {
		this(null);
	}

	public PanelEditorSyntaxTextArea(IStyledElementContext context) {
		super();
		this.currentContext = context;
	}

	public IStyledElementContext getCurrentContext() {
		return currentContext;
	}

	public void setCurrentContext(IStyledElementContext currentContext) {
		this.currentContext = currentContext;
	}

	/**
	 * Shows the substituted value of a %...% token under the mouse.
	 */
	@Override
	public String getToolTipText(MouseEvent e) {
		IStyledElementContext currentContext = getCurrentContext();
		if (currentContext != null) {
			int docLocation = viewToModel(e.getPoint());
			if (docLocation >= 0) {
				Document doc = getDocument();
				try {
					int startLocation = -1;
					String text = doc.getText(docLocation, 1);
					// Scans left from the character under the mouse to a percent sign, whitespace
					// or the document start; only a stop on a percent sign marks the token start.
					while (docLocation > 0 && !text.equals("%") && !Character.isWhitespace(text.charAt(0))) {
						docLocation--;
						text = doc.getText(docLocation, 1);
					}
					if (text.equals("%")) {
						startLocation = docLocation;
					}
					if (startLocation >= 0) {
						int length = 1;
						docLocation = startLocation + 1;
						text = doc.getText(docLocation, 1);
						// Scans right from just after the opening percent sign, counting
						// characters. For %abc% at offset 0 the loop stops at offset 4 with length
						// 4, so getText(0, 5) returns the whole token.
						while (docLocation >= 0 && !text.equals("%") && !Character.isWhitespace(text.charAt(0))) {
							docLocation++;
							text = doc.getText(docLocation, 1);
							length++;
						}
						if (text.equals("%")) {
							String tt = doc.getText(startLocation, length + 1);
							tt = StringFixerRegistry.getSingleton().fixID(tt, currentContext);
							// A multi-line result becomes HTML with tabs as five spaces and line
							// breaks as br tags. A result still wrapped in percent signs, or an
							// empty one, gets a red not-found prefix. Any other result is returned
							// unchanged.
							if (tt != null && tt.indexOf("\n") >= 0) {
								// '&' is escaped before spaces become "&nbsp;" so that the
								// inserted entities are not escaped again.
								tt = "<html>" + tt.replace("\t", "     ").replace("&", "&amp;").replace(" ", "&nbsp;").replace("<", "&lt;").replace("\n", "<br/>") + "</html>";
							} else if (tt != null && tt.startsWith("%") && tt.endsWith("%")) {
								tt = "<html><strong><font color=\"#FF0000\">No subsititution found: </font></strong>"
										+ tt.replace("\t", "     ").replace("&", "&amp;").replace(" ", "&nbsp;").replace("<", "&lt;").replace("\n", "<br/>") + "</html>";
							} else if (tt != null && tt.isEmpty()) {
								tt = "<html><strong><font color=\"#FF0000\">No subsititution found: </font></strong>"
										+ doc.getText(startLocation, length + 1).replace("\t", "     ").replace("&", "&amp;").replace(" ", "&nbsp;").replace("<", "&lt;").replace("\n", "<br/>")
										+ "</html>";
							}
							return tt;
						}
					}
				} catch (BadLocationException e1) {
					// A read past either end of the document lands here, and the method falls
					// through to the default tooltip.
					e1.printStackTrace();
				}
			}
		}
		return super.getToolTipText(e);
	}

}
