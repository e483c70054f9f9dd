/*
 * Binds a one-line text field to the editor's "value" property in both directions. Typing calls
 * setValue with the field's text. A change to the property from elsewhere is copied into the
 * field. Both listeners are set up each time createComponent runs.
 */
package com.tallarix.common.graphnav.ui.editor.attributes;

import com.tallarix.common.oglml.IAttributeDescriptor;
import com.tallarix.common.oglml.context.IStyledElementContext;

import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The plain string editor: a one-line text field.
 */
public class DefaultAttributeEditor extends AbstractAttributeEditor {

	public DefaultAttributeEditor(JComponent parent, IAttributeDescriptor desc, Map<String, String> values, IStyledElementContext context) {
		super(parent, desc, values, context);
	}

	@Override
	public JComponent createComponent(JComponent parent) {
		// A null value gives an empty field; 25 is the column count that sets the preferred width.
		final JTextField field = new JTextField(getValue(), 25);
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			public void removeUpdate(DocumentEvent e) {
				update();
			}

			public void changedUpdate(DocumentEvent e) {
				update();
			}

			private void update() {
				// an absent value stays absent while the field is empty (after clear())
				if (getValue() == null && field.getText().isEmpty()) {
					return;
				}
				setValue(field.getText());
			}
		});
		addPropertyChangeListener("value", evt -> {
			String v = evt.getNewValue() == null ? "" : evt.getNewValue().toString();
			// The guard stops a change that came from the field being written back into it, since
			// setText would fire the document listener again.
			if (!v.equals(field.getText())) {
				field.setText(v);
			}
		});
		return field;
	}

	@Override
	public boolean fillHorizontal() {
		return true;
	}
}
