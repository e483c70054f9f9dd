/*
 * Builds the Swing form that edits a "listener" element's attributes and registers a replacement
 * fixer that writes the form back onto the element. addAttributesToEditor creates the widgets,
 * loads them from the existing element, lays them out and then resets one shared dirty flag, which
 * every widget listener and the fixer's dirty methods read or set. The three connection radio
 * buttons drive one enablement listener that decides which port, host and delimiter inputs are
 * live. canEdit accepts only an existing element whose tag is "listener". HexStringEditor is a
 * text field that strips every character except 0-9 and A-F.
 */
package com.tallarix.common.graphnav.ui.editor.tags;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent;
import com.tallarix.common.graphnav.ui.HostAndPortEditor;
import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.editor.AbstractOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IValidatingReplacementFixer;
import com.tallarix.common.oglml.NamedAttributeChoice;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.swingbean.dialog.IStateValidator;
import com.tallarix.swingbean.dialog.SimpleDirtyStateBean;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Element;

/**
 * {@link ITagEditorProvider} that allows editing of "listener" tags.
 */
public class ListenerTagEditor implements ITagEditorProvider {
	
	/**
	 * Wraps a hosts preset key for the plain lookup form: connect attributes are written as this
	 * prefix, the key plus ".host" or ".port", then LOOKUP_SUFIX, and are parsed back the same way
	 * when loaded.
	 */
	protected static final String LOOKUP_PREFIX = "%const['hosts']['";
	protected static final String LOOKUP_SUFIX = "']%";
	/**
	 * Same wrapping as LOOKUP_PREFIX but inside an eval expression; it does not start with
	 * LOOKUP_PREFIX, so the two forms cannot be mistaken for each other when parsing.
	 */
	protected static final String SCRIPT_PREFIX = "%eval[%const['hosts']['";
	protected static final String SCRIPT_SUFIX = "']%]%";
	
	/**
	 * Unique fixer ID associated with this object.
	 */
	public static final String FIXER_ID = ListenerTagEditor.class.getName();

	/* (non-Javadoc)
	 * @see com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider#addAttributesToEditor(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
	 */
	public boolean addAttributesToEditor(final IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {
		// Returns false without adding widgets when a fixer with this ID is already on the editor,
		// so a second call cannot add a duplicate set of fields or a second fixer.
		if (editor.isFixerRegistered(FIXER_ID)) return false;
		
		// Single dirty flag shared by every listener below, both hex editors and the fixer's
		// isDirty, markDirty and markClean.
		final SimpleDirtyStateBean dirtyState = new SimpleDirtyStateBean();
		
		JPanel ownerPanel = editor.getComponentForCategory("Tag Attributes", "Network Listener Configuration");
		
		// Each choice's value is written verbatim to "delimitertype", and for four of them it is
		// also the name of a delimiterPanel card.
		final JComboBox toggle = new JComboBox(new NamedAttributeChoice[] {new NamedAttributeChoice("None", "none"), 
							new NamedAttributeChoice("New Line", "newline"), 
							new NamedAttributeChoice("Byte(s)", "bytes"), 
							new NamedAttributeChoice("String", "string"),
							new NamedAttributeChoice("Fixed Length", "fixedlen"),
							new NamedAttributeChoice("Variable Length", "varlen"),
							new NamedAttributeChoice("Variable Length (LSBF)", "varlen-lsbf"),
							new NamedAttributeChoice("Variable Length (String)", "varlen-string"),
							new NamedAttributeChoice("Variable Length (Hex)", "varlen-hex"),
				});
		
		// One card per delimiter kind; "varlen", "varlen-lsbf", "varlen-string" and "varlen-hex"
		// all show the single "varlen" card, so they share varlenSpinner.
		CardLayout dPanelLayout = new CardLayout();
		final JPanel delimiterPanel = new JPanel(dPanelLayout);
		delimiterPanel.add(new JLabel("N/A"), "none");
		JLabel nLinePanel = new JLabel("New Line (0x0A)");
		delimiterPanel.add(nLinePanel, "newline");
		final HexStringEditor byteEditor = new HexStringEditor(dirtyState);
		JPanel tmpPanel = new JPanel(new BorderLayout());
		tmpPanel.add(new JLabel("0x "), BorderLayout.WEST);
		tmpPanel.add(byteEditor, BorderLayout.CENTER);
		delimiterPanel.add(tmpPanel, "bytes");
		final JTextField stringEditor = new JTextField();
		delimiterPanel.add(stringEditor, "string");
		
		final JSpinner varlenSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100000, 1));
		tmpPanel = new JPanel(new BorderLayout());
		tmpPanel.add(varlenSpinner,BorderLayout.CENTER);
		tmpPanel.add(new JLabel(" length bytes"), BorderLayout.EAST);
		delimiterPanel.add(tmpPanel, "varlen");
		
		final JSpinner fixlenSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100000, 1));
		tmpPanel = new JPanel(new BorderLayout());
		tmpPanel.add(fixlenSpinner,BorderLayout.CENTER);
		tmpPanel.add(new JLabel(" bytes per message"), BorderLayout.EAST);
		delimiterPanel.add(tmpPanel, "fixedlen");
		
		toggle.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				dirtyState.markDirty();
				NamedAttributeChoice selItem = (NamedAttributeChoice)toggle.getSelectedItem();
				if (null != selItem) {
					String value = selItem.getValue();
					// all "varlen-*" variants share the "varlen" card
					if (value.indexOf('-') > 0) value = value.substring(0, value.indexOf('-'));
					// Values with no card of their own would leave the current card showing; each
					// value in the combo box maps to an existing card.
					dPanelLayout.show(delimiterPanel, value);
				}
			}
		});		
		
		final HexStringEditor syncWordEditor = new HexStringEditor(dirtyState);
		final JPanel syncWordPanel = new JPanel(new BorderLayout());
		syncWordPanel.add(new JLabel("0x "), BorderLayout.WEST);
		syncWordPanel.add(syncWordEditor, BorderLayout.CENTER);
		syncWordPanel.add(new JLabel(" (optional)"), BorderLayout.EAST);
		
		// Client-mode host and port; the same widget is read back in fixReplacement for script,
		// preset or custom output.
		final HostAndPortEditor hpEdit = new HostAndPortEditor(null, 1);
		hpEdit.init(target.getContext());
		final JSpinner udpMaxLengthSpinner = new JSpinner(new SpinnerNumberModel(1024, 1, 100000, 1));
		final JTextField udpPortSpinner = new JTextField();
		final JTextField serverPortSpinner = new JTextField();
		// Port text fields take the UDP spinner's preferred size so the port rows match its width.
		udpPortSpinner.setPreferredSize(udpMaxLengthSpinner.getPreferredSize());
		serverPortSpinner.setPreferredSize(udpMaxLengthSpinner.getPreferredSize());
		final JRadioButton cTypeServer = new JRadioButton("Listen as server");
		final JRadioButton cTypeClient = new JRadioButton("Connect as client");
		final JRadioButton cTypeUDP = new JRadioButton("UDP Listener");
		// Runs on every radio click and once after loading: it enables only the inputs of the
		// selected connection type, and in UDP mode it forces delimiter type "None", shows the
		// "none" card and empties and disables the sync word, because UDP output drops delimiters.
		ActionListener enablement = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dirtyState.markDirty();
				hpEdit.setEnabled(cTypeClient.isSelected());
				serverPortSpinner.setEnabled(cTypeServer.isSelected());
				udpPortSpinner.setEnabled(cTypeUDP.isSelected());
				udpMaxLengthSpinner.setEnabled(cTypeUDP.isSelected());
				if (cTypeUDP.isSelected()) {
					// Changing the combo selection also fires the toggle's item listener, which
					// marks the state dirty.
					toggle.setSelectedIndex(0);
					toggle.setEnabled(false);
					dPanelLayout.show(delimiterPanel, "none");
					syncWordEditor.setText("");
					syncWordEditor.setEnabled(false);
				} else {
					toggle.setEnabled(true);
					syncWordEditor.setEnabled(true);
				}
			}			
		};
		cTypeUDP.addActionListener(enablement);
		cTypeServer.addActionListener(enablement);
		cTypeClient.addActionListener(enablement);
		// The group keeps the three modes mutually exclusive; none is selected until loading or
		// the user picks one.
		ButtonGroup connectionTypeGroup = new ButtonGroup();
		connectionTypeGroup.add(cTypeServer);
		connectionTypeGroup.add(cTypeClient);
		connectionTypeGroup.add(cTypeUDP);
		
		ItemListener il = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				dirtyState.markDirty();
			}
		};
		
		final JCheckBox hardPause = new JCheckBox("Stop all receive/task execution on pause");
		hardPause.addItemListener(il);
		
		final JCheckBox showButton = new JCheckBox("Show start/stop toggle button");
		showButton.addItemListener(il);
		
		final JCheckBox autoStart = new JCheckBox("Start automatically");
		autoStart.addItemListener(il);
		
		ChangeListener spinnerListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				dirtyState.markDirty();
			}};
		varlenSpinner.getModel().addChangeListener(spinnerListener);
		fixlenSpinner.getModel().addChangeListener(spinnerListener);
		udpMaxLengthSpinner.getModel().addChangeListener(spinnerListener);
		DocumentListener dl = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				dirtyState.markDirty();
			}
			public void removeUpdate(DocumentEvent e) {
				dirtyState.markDirty();
			}
			public void changedUpdate(DocumentEvent e) {
				dirtyState.markDirty();
			}
		};
				
		udpPortSpinner.getDocument().addDocumentListener(dl);
		serverPortSpinner.getDocument().addDocumentListener(dl);
		stringEditor.getDocument().addDocumentListener(dl);
		

		// Loads the form only when editing an existing element; with none, every widget keeps its
		// default and no radio is selected.
		Element element = editor.getExistingElement();
		if (null != element) {
			if (element.hasAttribute("syncword")) {
				syncWordEditor.setText(element.getAttribute("syncword"));
			} else {
				syncWordEditor.setText("");
			}
			if (element.hasAttribute("delimitertype")) {
				// Selects the combo entry whose value equals the stored delimitertype; an unknown
				// value leaves the first entry ("None") selected.
				for (int i = 0; i < toggle.getItemCount(); i ++) {
					if (((NamedAttributeChoice)toggle.getItemAt(i)).getValue().equals(element.getAttribute("delimitertype"))) {
						toggle.setSelectedIndex(i);
						break;
					}
				}
				// The stored delimiter is read back into the input matching the type: hex text,
				// plain text, the fixed-length spinner, or the shared varlen spinner for all four
				// variable-length types.
				if ("bytes".equals(element.getAttribute("delimitertype"))) {
					byteEditor.setText(element.getAttribute("delimiter"));
				} else if ("string".equals(element.getAttribute("delimitertype"))) {
					stringEditor.setText(element.getAttribute("delimiter"));
				} else if ("fixedlen".equals(element.getAttribute("delimitertype"))) {
					
						fixlenSpinner.setValue(StringParseUtils.parseInt(element.getAttribute("delimiter")));
				} else if ("varlen".equals(element.getAttribute("delimitertype"))) {
					
					varlenSpinner.setValue(StringParseUtils.parseInt(element.getAttribute("delimiter")));
				} else if ("varlen-lsbf".equals(element.getAttribute("delimitertype"))) {
					
					varlenSpinner.setValue(StringParseUtils.parseInt(element.getAttribute("delimiter")));
				} else if ("varlen-string".equals(element.getAttribute("delimitertype"))) {
					
					varlenSpinner.setValue(StringParseUtils.parseInt(element.getAttribute("delimiter")));
				} else if ("varlen-hex".equals(element.getAttribute("delimitertype"))) {
					
					varlenSpinner.setValue(StringParseUtils.parseInt(element.getAttribute("delimiter")));
				}
				
					
			} 
			// DOM getAttribute returns an empty string for a missing attribute, so only an
			// explicit "true" selects UDP mode; UDP is tested before server because both modes
			// store "listenport".
			if ("true".equals(element.getAttribute("udp"))) {
				udpPortSpinner.setText(element.getAttribute("listenport"));
				cTypeUDP.setSelected(true);
				if (element.hasAttribute("maxlength")) {
					udpMaxLengthSpinner.setValue(StringParseUtils.parseInt(element.getAttribute("maxlength")));
				}
			} else if (element.hasAttribute("listenport")) {
				serverPortSpinner.setText(element.getAttribute("listenport"));
				cTypeServer.setSelected(true);
			} else if (element.hasAttribute("connectport") && element.hasAttribute("connecthost")) {
				cTypeClient.setSelected(true);
				String portStr = element.getAttribute("connectport");
				String hostStr = element.getAttribute("connecthost");
				if (portStr.startsWith(LOOKUP_PREFIX) && hostStr.startsWith(LOOKUP_PREFIX)
						&& portStr.endsWith(LOOKUP_SUFIX) && hostStr.endsWith(LOOKUP_SUFIX)) {
					// Recovers the preset key by stripping the wrapper and the last dotted suffix.
					// Example: "%const['hosts']['lab.a.port']%" gives "lab.a.port", then "lab.a".
					String key = portStr.substring(LOOKUP_PREFIX.length(), portStr.length() - LOOKUP_SUFIX.length());
					key = key.substring(0, key.lastIndexOf('.'));
					hpEdit.setPreset(key);
				} else if (portStr.startsWith(SCRIPT_PREFIX) && hostStr.startsWith(SCRIPT_PREFIX)
						&& portStr.endsWith(SCRIPT_SUFIX) && hostStr.endsWith(SCRIPT_SUFIX)) {
					String key = portStr.substring(SCRIPT_PREFIX.length(), portStr.length() - SCRIPT_SUFIX.length());
					key = key.substring(0, key.lastIndexOf('.'));
					hpEdit.setPreset(key);
				} else {
					// Neither wrapper matched on both attributes, so the values are passed through
					// the registry's fixID with the target's context and treated as a custom host
					// and port.
					portStr = StringFixerRegistry.getSingleton().fixID(portStr, target.getContext());
					hostStr = StringFixerRegistry.getSingleton().fixID(hostStr, target.getContext());
					int port = 1;
					// Only an all-digit port string is parsed; anything else, including an empty
					// string, leaves the port at 1.
					if (portStr.matches("^\\d+$")) port = Integer.parseInt(portStr);
					hpEdit.setCustom(hostStr, port);
				}
			}
			hardPause.setSelected("true".equals(element.getAttribute("blockingpause")));
			showButton.setSelected("toggle".equals(element.getAttribute("buttontype")));
			autoStart.setSelected("true".equals(element.getAttribute("autostart")));
		}
		// Applies enablement for whatever mode was loaded; with no radio selected, the port, host
		// and UDP length inputs are all disabled while the delimiter controls stay enabled.
		enablement.actionPerformed(null);
	
		// Layout order only; these calls do not affect what the fixer writes.
		AbstractOGLMLEditor.addParameter(ownerPanel, "", showButton, false, false);
		AbstractOGLMLEditor.addParameter(ownerPanel, "", autoStart, false, false);
		
		AbstractOGLMLEditor.addText(ownerPanel, "Connection Type/Settings", true);
		AbstractOGLMLEditor.addParameterCName(ownerPanel, cTypeUDP, new JPanel(), false, false);
		AbstractOGLMLEditor.addParameter(ownerPanel, "Port", udpPortSpinner, false, false);
		AbstractOGLMLEditor.addParameter(ownerPanel, "Max Length (UDP bytes)", udpMaxLengthSpinner, false, false);
		AbstractOGLMLEditor.addParameterCName(ownerPanel, cTypeServer, new JPanel(), false, false);
		AbstractOGLMLEditor.addParameter(ownerPanel, "Port", serverPortSpinner, false, false);
		AbstractOGLMLEditor.addParameterCName(ownerPanel, cTypeClient, new JPanel(), false, false);
		AbstractOGLMLEditor.addParameter(ownerPanel, "Connection", hpEdit, false, false);
		AbstractOGLMLEditor.addParameter(ownerPanel, "Delimiter Type (TCP)", toggle, false, false);
		AbstractOGLMLEditor.addParameter(ownerPanel, "Delimiter Value (TCP)", delimiterPanel, false, false);
		AbstractOGLMLEditor.addParameter(ownerPanel, "Sync Word (TCP)", syncWordPanel, false, false);
		
		AbstractOGLMLEditor.addText(ownerPanel, "Command Parsing", true);
		AbstractOGLMLEditor.addParameter(ownerPanel, "", hardPause, false, false);
		
		// Loading and the enablement call above marked the state dirty; clearing it here means
		// only later user edits count as changes.
		dirtyState.markClean();
		
		// The fixer holds references to every widget and, on each fixReplacement call, rewrites
		// the element from their current values.
		IValidatingReplacementFixer subEditor = new IValidatingReplacementFixer() {

			@Override
			public Element fixReplacement(IOGLMLEditor editor, Element myElement)
					throws OGLMLException {
				// autostart is always written as "true" or "false", while buttontype and
				// blockingpause are removed when unchecked rather than written as false.
				if (autoStart.isSelected()) myElement.setAttribute("autostart", "true");
				else myElement.setAttribute("autostart", "false");
				if (showButton.isSelected()) myElement.setAttribute("buttontype", "toggle");
				else myElement.removeAttribute("buttontype");
				if (hardPause.isSelected()) myElement.setAttribute("blockingpause", "true");
				else myElement.removeAttribute("blockingpause");
				
				myElement.setAttribute("delimitertype", 
						((NamedAttributeChoice)toggle.getSelectedItem()).getValue());
				// An empty bytes or string editor falls through to the final else, so the
				// delimiter attribute is removed while delimitertype is still written.
				if ("bytes".equals(myElement.getAttribute("delimitertype"))
						&& !byteEditor.getText().isEmpty()) {
					myElement.setAttribute("delimiter", byteEditor.getText());
				} else if ("string".equals(myElement.getAttribute("delimitertype"))
						&& !stringEditor.getText().isEmpty()) {
					myElement.setAttribute("delimiter", stringEditor.getText());
				} else if ("fixedlen".equals(myElement.getAttribute("delimitertype"))) {
					myElement.setAttribute("delimiter", String.valueOf(fixlenSpinner.getValue().toString()));
				} else if ("varlen".equals(myElement.getAttribute("delimitertype")) || "varlen-lsbf".equals(myElement.getAttribute("delimitertype"))
						|| "varlen-string".equals(myElement.getAttribute("delimitertype"))|| "varlen-hex".equals(myElement.getAttribute("delimitertype"))) {
					myElement.setAttribute("delimiter", String.valueOf(varlenSpinner.getValue().toString()));
				} else {
					myElement.removeAttribute("delimiter");
				}

				if (!syncWordEditor.getText().isEmpty()) {
					myElement.setAttribute("syncword", syncWordEditor.getText());
				} else {
					myElement.removeAttribute("syncword");
				}
				
				// The mode branches run after the delimiter code on purpose: the UDP branch must
				// remove delimiter and delimitertype written just above, and each branch removes
				// the other modes' attributes so stale values from an earlier mode do not remain.
				if (cTypeServer.isSelected()) {
					myElement.removeAttribute("maxlength");
					myElement.removeAttribute("udp");
					myElement.removeAttribute("connecthost");
					myElement.removeAttribute("connectport");
					myElement.setAttribute("listenport", serverPortSpinner.getText());
				} else if (cTypeUDP.isSelected()) {
					myElement.removeAttribute("connecthost");
					myElement.removeAttribute("connectport");
					myElement.removeAttribute("delimiter");
					myElement.removeAttribute("delimitertype");
					myElement.setAttribute("listenport", udpPortSpinner.getText());
					myElement.setAttribute("maxlength", udpMaxLengthSpinner.getValue().toString());
					myElement.setAttribute("udp", "true");
				} else {
					myElement.removeAttribute("maxlength");
					myElement.removeAttribute("udp");
					myElement.removeAttribute("listenport");
					// Script is checked before preset. Example: preset key "lab" in lookup form
					// gives connecthost "%const['hosts']['lab.host']%" and connectport
					// "%const['hosts']['lab.port']%", which the loading code parses back to "lab".
					if (hpEdit.isScript()) {
						myElement.setAttribute("connecthost", SCRIPT_PREFIX + hpEdit.getPresetKey() + ".host" + SCRIPT_SUFIX);
						myElement.setAttribute("connectport", SCRIPT_PREFIX + hpEdit.getPresetKey() + ".port" + SCRIPT_SUFIX);
					} else if (hpEdit.isPreset()) {
						myElement.setAttribute("connecthost", LOOKUP_PREFIX + hpEdit.getPresetKey() + ".host" + LOOKUP_SUFIX);
						myElement.setAttribute("connectport", LOOKUP_PREFIX + hpEdit.getPresetKey() + ".port" + LOOKUP_SUFIX);
					} else {
						myElement.setAttribute("connecthost", hpEdit.getHost());
						myElement.setAttribute("connectport", String.valueOf(hpEdit.getPort()));
					}
				}

				return myElement;
			}

			@Override
			public String getFixerID() {
				return FIXER_ID;
			}

			@Override
			public boolean isDirty() {
				return dirtyState.isDirty();
			}

			@Override
			public void markDirty() {
				dirtyState.markDirty();
			}

			@Override
			public void markClean() {
				dirtyState.markClean();
			}

			@Override
			public String getStateMessage() {
				// Returns null from the state message.
				return null;
			}
			
		};
		
		editor.addReplacementFixer(subEditor);
		
		return true;
	}


	/* (non-Javadoc)
	 * @see com.tallarix.common.graphnav.ui.editor.tags.ITagEditorProvider#canEdit(com.tallarix.common.graphnav.ui.editor.IOGLMLEditor, com.tallarix.common.graphnav.ui.ISelectionAcceptor, com.tallarix.common.graphnav.serializer.dnd.event.ISelectionDropEvent)
	 */
	public boolean canEdit(IOGLMLEditor editor, ISelectionAcceptor target,
			ISelectionDropEvent event) {
		// Returns false when there is no existing element, so this provider never handles a new
		// element with no tag yet.
		Element existing = editor.getExistingElement();
		if (null != existing) {
			return "listener".equals(existing.getTagName());
		}
		return false;
	}
	
	/**
	 * Text field for hex byte strings; each edit marks the given validator dirty and then reduces
	 * the text to uppercase hex digits.
	 */
	protected static class HexStringEditor extends JTextField {
		private static final long serialVersionUID = -2369604553177133651L;
		
		IStateValidator stateValidator;

		@SuppressWarnings("serial")
		public HexStringEditor(IStateValidator stateValidator) {
			// Builds with a thirteen-character placeholder so the preferred size computed next is
			// fixed at that width, then clears the text; setText("") also fires the listener
			// before the constructor returns.
			super("0000000000000");
			this.stateValidator = stateValidator;
			setPreferredSize(getPreferredSize());
			setText("");
			
			getDocument().addDocumentListener(new DocumentListener() {

				public void insertUpdate(DocumentEvent e) {
					runValidate();
				}

				public void removeUpdate(DocumentEvent e) {
					runValidate();
				}

				public void changedUpdate(DocumentEvent e) {
					runValidate();
				}

				protected void runValidate() {					
					// The validator may be null, in which case edits are only filtered and nothing
					// is marked dirty.
					if (null != HexStringEditor.this.stateValidator) 
						HexStringEditor.this.stateValidator.markDirty();
					// A Swing document cannot be modified from inside its own listener, so
					// filtering is deferred to the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							validateText();
						}
					});
				}
				
				protected void validateText() {
					String text = getText();
					text = text.toUpperCase();
					// Example: "0a-1f zz" becomes "0A-1F ZZ", then "0A1F". The setText below fires
					// the listener again, but that pass finds the text unchanged and stops.
					text = text.replaceAll("[^A-F0-9]", "");
					if (!text.equals(getText())) {
						setText(text);
					}
				}
			
			});
		}
	}
	
}
