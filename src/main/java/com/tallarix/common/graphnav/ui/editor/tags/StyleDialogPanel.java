/*
 * Shows a style string in a one-line text field with an Edit button that opens a full StyleEditor
 * in a modal OK/Cancel dialog. Each time the dialog opens, its editor is reloaded from the field's
 * text, and on OK the editor's style string replaces that text. Any change to the text, typed or
 * set, is reported to the optional ChangeListener.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.oglml.context.IStyledElementContext;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class StyleDialogPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    private StyleEditor styleEditor;

    private JButton editButton = new JButton(" Edit... ");

    private JTextField text;

    private ChangeListener listener;

    public StyleDialogPanel(final IStyledElementContext context, String currentStyle, final boolean overwriteAll,
        final String prefix, ChangeListener listener) {
        styleEditor = new StyleEditor();
        final JScrollPane scrollPane = new JScrollPane(styleEditor, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        text = new JTextField();
        setLayout(new BorderLayout());
        styleEditor.init(context, currentStyle, overwriteAll, prefix);
        styleEditor.setOpaque(true);
        editButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent event) {
                // The preferred size is cleared first so the width is recomputed from the editor's
                // natural size, then widened by the vertical scroll bar plus 50 pixels, with the
                // root pane's height less 80 as the height.
                JRootPane root = SwingUtilities.getRootPane(StyleDialogPanel.this);
                scrollPane.setPreferredSize(null);
                scrollPane
                    .setPreferredSize(new Dimension(
                        scrollPane.getPreferredSize().width + scrollPane.getVerticalScrollBar().getWidth() + 50,
                        root.getSize().height - 80));
                // Reloading from the field means hand edits show up in the dialog, and a cancelled
                // dialog leaves the field as it was.
                styleEditor.init(context, text.getText(), overwriteAll, prefix);
                if (JOptionPane.showConfirmDialog(null, scrollPane, "Edit Style", JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
                    // getStyleValue passes no current style, so the new text holds exactly the
                    // panel's non-empty entries, each with the prefix.
                    setTextValue(getStyleValue());
                }
            }
        });

        // Set before setTextValue below, so a non-empty initial style already notifies the
        // listener.
        this.listener = listener;
        text.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void changedUpdate(DocumentEvent arg0) {
                update();
            }

            @Override
            public void insertUpdate(DocumentEvent arg0) {
                update();
            }

            @Override
            public void removeUpdate(DocumentEvent arg0) {
                update();
            }

            public void update() {
                if (StyleDialogPanel.this.listener != null) {
                    StyleDialogPanel.this.listener.stateChanged(new ChangeEvent(StyleDialogPanel.this));
                }
            }
        });
        text.setColumns(25);
        setTextValue(currentStyle);

        add(text, BorderLayout.CENTER);
        add(editButton, BorderLayout.EAST);
    }

    /**
     * Only the Edit button is toggled; the text field keeps its own editable state.
     */
    public void setEditable(boolean editable) {
        if (editButton != null) {
            editButton.setEnabled(editable);
        }
    }

    public String getTextValue() {
        if (text == null)
            return null;
        return text.getText();
    }

    public void setTextValue(String value) {
        // A null or unchanged value is ignored, so no change event fires for it.
        if ((value == null) || value.equals(text.getText())) {
            return;
        }
        text.setText(value != null ? value : "");
        if (listener != null) {
            listener.stateChanged(new ChangeEvent(this));
        }
    }

    public String getStyleValue() {
        if (styleEditor == null)
            return null;
        return styleEditor.getStyleString();
    }

    public JTextField getTextField() {
        return text;
    }
}
