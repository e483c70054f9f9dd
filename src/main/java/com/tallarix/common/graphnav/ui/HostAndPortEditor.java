/*
 * Swing panel for choosing a host and port, either from the named presets in the "hosts" lookup
 * reachable from a context or as a custom value typed in. init fills the combo box with sorted
 * presets plus a trailing Custom entry. Every selection change, host-text change or enabled change
 * runs validateData, which enables or disables the fields, copies a preset's host and port into
 * them and records whether the data is valid. addHostAndPortToFile saves the custom values as a
 * new named preset in ConnectionLookupManager, the hosts lookup and the combo box; it and isScript
 * need init to have run first.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.connection.util.HierarchyHashMap;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.elementfactories.swing.LookupElementFactory;
import com.tallarix.common.oglml.swing.utils.ConnectionLookupManager;
import com.tallarix.common.util.ObjectChoice;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.NumberFormatter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HostAndPortEditor extends JPanel {
    /**
     * One preset read from the hosts lookup. The key is the prefix shared by its .host, .port and
     * .scripthost entries, and the port stays the raw string, so it may be non-numeric.
     */
    public static class PortSelectionObject {
        private String key;
        private String host;
        private String port;

        public PortSelectionObject(String key, String host, String port) {

            this.key = key;
            this.host = host;
            this.port = port;
        }

        /**
         * @return the key
         */
        public String getKey() {
            return key;
        }

        /**
         * @return the host
         */
        public String getHost() {
            return host;
        }

        /**
         * @return the port
         */
        public String getPort() {
            return port;
        }
    }

    private JComboBox hostList;
    private JTextField ipText;
    private JSpinner port;
    private JButton addButton;
    private static final long serialVersionUID = 4714035616974947272L;
    /**
     * Result of the last validateData run: false until then, always true for a preset, and true
     * for Custom only when the host text is not blank.
     */
    private boolean valid = false;
    /**
     * Context passed to the latest init; while it is null, addHostAndPortToFile returns at once.
     */
    private IStyledElementContext mostRecentContext;

    public HostAndPortEditor(String defaultHost, int defaultPort) {
        hostList = new JComboBox();
        hostList.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                validateData();
            }
        });
        ipText = new JTextField(defaultHost != null ? defaultHost : "");
        // The model starts at Integer.MAX_VALUE within 0 to Integer.MAX_VALUE; the real default is
        // set once the formatter has been adjusted.
        port = new JSpinner(new SpinnerNumberModel(Integer.MAX_VALUE, 0, Integer.MAX_VALUE, 1));
        JFormattedTextField jtf = ((JSpinner.DefaultEditor) port.getEditor()).getTextField();
        
        // Show the port without grouping separators
        JFormattedTextField.AbstractFormatter fmt = jtf.getFormatter();
        // With grouping off, port 8080 shows as 8080 rather than 8,080 in locales that group
        // thousands.
        if(fmt instanceof NumberFormatter) {
        	DecimalFormat df = new DecimalFormat();
        	df.setGroupingUsed(false);
        	((NumberFormatter)fmt).setFormat(df);
        }
        port.setValue(defaultPort);
        // Each callback validates only while the field is enabled. validateData disables the field
        // before writing a preset's host into it, so that write does not start validation again.
        ipText.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent arg0) {
                if (ipText.isEnabled()) {
                    validateData();
                }
            }

            @Override
            public void insertUpdate(DocumentEvent arg0) {
                if (ipText.isEnabled()) {
                    validateData();
                }
            }

            @Override
            public void changedUpdate(DocumentEvent arg0) {
            	if (ipText.isEnabled()) {
                    validateData();
                }
            }

        });
        addButton = new JButton("Add Host/Port To Global List");
        addButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                addHostAndPortToFile();
            }
        });
        // Two grid rows over columns 1 to 3: the combo box, Host label and host field, then the
        // add button, Port label and spinner.
        int y = 0;
        setLayout(new GridBagLayout());
        add(hostList, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        add(new JLabel("Host: "), new GridBagConstraints(2, y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        add(ipText, new GridBagConstraints(3, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        y++;
        
        // Add button goes here
        add(addButton, new GridBagConstraints(1, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        
        add(new JLabel("Port: "), new GridBagConstraints(2, y, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
        add(port, new GridBagConstraints(3, y, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 5), 0, 0));
        y++;
    }
    
    /**
     * Checks the direct children of toCheck. A lookup child with id hosts is returned at once, and
     * a hosts lookup found by searching a meta child is returned too. Otherwise it returns the
     * first meta child, or null when there is none or toCheck is null.
     */
    private Element findExistingLookup(Element toCheck) {
        if (toCheck == null) {
            return null;
        }
        Element firstMeta = null;
        Element elem;
        NodeList children = toCheck.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            elem = (Element) node;
            
            if (elem.getTagName().equals("meta")) {
                Element findIt = findExistingLookup(elem);
                if (findIt != null && findIt.getTagName().equals("lookup")) {
                    return findIt;
                }
                else if (firstMeta == null) {
                    firstMeta = elem;
                }
            }
            else if (elem.getTagName().equals("lookup")) {
                if ("hosts".equals(elem.getAttribute("id"))) {
                    return elem;
                }
            }
        }
        return firstMeta;
    }

    /**
     * Saves the custom host and port under a name the user enters. It returns without change when
     * init has not run, the context has no acceptor, its documentElement attribute is not a DOM
     * node, or the document root is a table element.
     */
    public void addHostAndPortToFile() {
        if(mostRecentContext == null) {
            return;
        }
        ISelectionAcceptor nearestAcceptor = (ISelectionAcceptor) mostRecentContext.getAttribute(ISelectionAcceptor.KEY_DROP_ACCEPTOR);
        if(nearestAcceptor == null) {
            return;
        }
        Object doc = mostRecentContext.getAttribute("documentElement");
        if(!(doc instanceof Node)) {
            return;
        }
        doc = ((Node) doc).getOwnerDocument();
        Element documentElement = ((Document) doc).getDocumentElement();
        if(documentElement.getTagName().equals("table")) {
            return;
        }
        String result =  null;
        // Cancel or a blank answer ends the method. Everything except letters, digits and dots is
        // stripped, so "studio host-1" becomes "studiohost1", and an answer like "--" that strips
        // to nothing prompts again.
        while(result == null || result.length() == 0) {
            result = JOptionPane.showInputDialog(this, "Please enter a global name for this Host/Port");
            if(result == null || result.trim().length() == 0) {
                return;
            }
            result = result.replaceAll("[^a-zA-Z0-9\\.]", "");
        }
        Map<String, String> argParameters = new HashMap<String, String>();
        String host = ipText.getText().trim();
        String port = String.valueOf(this.port.getValue());
        argParameters.put("host", host);
        argParameters.put("port", port);
        
        // Walks up to the root context, which receives the new lookup entry and any newly created
        // hosts lookup.
        IStyledElementContext top = mostRecentContext;
        while(top.getParentContext() != null) {
            top = top.getParentContext();
        }
        ConnectionLookupManager.getDefault().addHostToLookup(result, documentElement, argParameters, top);
        
        nearestAcceptor.makeNextRebuildComplete();
        nearestAcceptor.markContextDirty();
        ObjectChoice<PortSelectionObject> item;
        // Removes any entry with the same key, so saving a name twice replaces it instead of
        // listing it twice; the Custom entry has a null object and is skipped.
        for(int i = 0; i < hostList.getItemCount(); i++) {
            item = (ObjectChoice<PortSelectionObject>) hostList.getItemAt(i);
            if(item.getObject() != null && item.getObject().getKey().equals(result)) {
                ((DefaultComboBoxModel) hostList.getModel()).removeElement(item);
                break;
            }
        }
        ObjectChoice<PortSelectionObject> newObj = new ObjectChoice<PortSelectionObject>(result + " [" + host + ":" + port + "]", new PortSelectionObject(result, host, port));
        
        ((DefaultComboBoxModel) hostList.getModel()).insertElementAt(newObj, hostList.getItemCount() - 1);
        hostList.setSelectedItem(newObj);
        
        // Writes the .host and .port keys that init reads, creating the lookup at the root when
        // none is found, so isScript and a later init see the new entry.
        Map<String, String> hosts = LookupElementFactory.findLookup("hosts", mostRecentContext);
        if(hosts == null) {
            hosts = LookupElementFactory.createLookup("hosts", top);
        }
        hosts.put(result + ".host", host);
        hosts.put(result + ".port", port);
        
    }

    public boolean isDataValid() {
        return valid;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Re-runs validation so the child controls follow the panel's new enabled state.
        validateData();
    }
    
    /**
     * The last entry is Custom; an empty combo before init also counts, since -1 equals 0 - 1. For
     * Custom, the host field follows the panel's enabled state, and the port and add button need
     * non-blank host text. For a preset, all three are disabled and its host is copied in, along
     * with its port when that is all digits.
     */
    public void validateData() {
        boolean enabled = true;
        boolean isCustomHost = hostList.getSelectedIndex() == hostList.getItemCount() - 1;
        hostList.setEnabled(isEnabled());
        if (isCustomHost) {
            enabled = ipText.getText().trim().length() > 0;
            ipText.setEnabled(isEnabled());
            port.setEnabled(enabled && isEnabled());
            addButton.setEnabled(enabled && isEnabled());
        }
        else {
            ipText.setEnabled(false);
            port.setEnabled(false);
            addButton.setEnabled(false);
            ObjectChoice<PortSelectionObject> obj = (ObjectChoice<PortSelectionObject>) hostList.getSelectedItem();
            if (obj != null && obj.getObject() != null) {
                ipText.setText(obj.getObject().getHost());
                if(obj.getObject().getPort().matches("^\\d+$")) {
                    port.setValue(Integer.parseInt(obj.getObject().getPort()));
                }
            }
        }

        valid = enabled;
    }

    public boolean isCustom() {
        if (hostList.getSelectedIndex() == hostList.getItemCount() - 1) {
            return true;
        }
        return false;
    }

    public boolean isPreset() {
        return !isCustom();
    }

    /**
     * Reads key.scripthost from the hosts lookup of the latest context; only the exact string true
     * counts, and Custom or a missing lookup gives false.
     */
    public boolean isScript() {
        if(isCustom()) {
            return false;
        }
        Object item = hostList.getSelectedItem();
        if(item instanceof ObjectChoice && ((ObjectChoice) item).getObject() instanceof PortSelectionObject) {
            String key = ((PortSelectionObject) ((ObjectChoice) item).getObject()).getKey();
            Map<String, String> hostLookup = LookupElementFactory.findLookup("hosts", mostRecentContext);
            if(hostLookup != null) {
                return "true".equals(hostLookup.get(key +".scripthost"));
            }
            
        }
        return false;
    }
    public String getHost() {
        return ipText.getText();
    }

    public int getPort() {
        return ((Number) port.getValue()).intValue();
    }

    public String getPresetKey() {
        Object item = hostList.getSelectedItem();
        if(item instanceof ObjectChoice && ((ObjectChoice) item).getObject() instanceof PortSelectionObject) {
            return ((PortSelectionObject) ((ObjectChoice) item).getObject()).getKey();
        }
        return null;
    }

    /**
     * Rebuilds the combo model. Each key ending in .host yields an entry named by its prefix:
     * studio.a.host pairs with studio.a.port and is skipped when that port is missing. A
     * HierarchyHashMap supplies its getCombinedKeySet instead of keySet.
     */
    public void init(IStyledElementContext context) {
        mostRecentContext = context;
        List<ObjectChoice<PortSelectionObject>> hostConsts = new LinkedList<ObjectChoice<PortSelectionObject>>();
        Map<String, String> hostLookup = LookupElementFactory.findLookup("hosts", context);
        if (hostLookup != null) {
            Collection<String> keys = (hostLookup instanceof HierarchyHashMap) ? ((HierarchyHashMap<String, String>) hostLookup).getCombinedKeySet() : hostLookup.keySet();
            for (String key : keys) {
                if (key.endsWith(".host")) {
                    String keyPrefix = key.substring(0, key.lastIndexOf('.'));
                    String host = hostLookup.get(key);
                    String port = hostLookup.get(keyPrefix + ".port");
                    boolean isScript = "true".equals(hostLookup.get(keyPrefix + ".scripthost"));
                    if (port != null) {
                        String name = keyPrefix;
                        if(!isScript) {
                            name += " [" + host + ":" + port + "]"; 
                        }
                        hostConsts.add(new ObjectChoice<PortSelectionObject>(name, new PortSelectionObject(keyPrefix, host, port)));
                    }
                }
            }
        }
        
        // Sorting happens before Custom is appended, so Custom stays last; isCustom, validateData,
        // setCustom and the insert in addHostAndPortToFile all rely on this.
        Collections.sort(hostConsts, new Comparator<ObjectChoice<PortSelectionObject>>() {

            @Override
            public int compare(ObjectChoice<PortSelectionObject> o1, ObjectChoice<PortSelectionObject> o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        
        hostConsts.add(new ObjectChoice<PortSelectionObject>("Custom", null));
        hostList.setModel(new DefaultComboBoxModel(hostConsts.toArray()));
        hostList.setSelectedIndex(hostList.getItemCount() - 1);

        // Called explicitly so the fields are set up even when selecting Custom raises no item
        // event.
        validateData();
    }

    /**
     * @param preset
     */
    public void setPreset(String preset) {
        // Selects the first entry whose key equals preset, and the item listener then loads its
        // values. A null or unknown key leaves the selection unchanged.
        if(preset == null) {
            return;
        }
        for(int i = 0; i < hostList.getItemCount(); i++) {
            ObjectChoice<PortSelectionObject> obj = (ObjectChoice<PortSelectionObject>) hostList.getItemAt(i);
            if(obj.getObject() != null && preset.equals(obj.getObject().getKey())) {
                hostList.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Custom is selected first because, while a preset is selected, validateData copies that
     * preset's host and port back over the fields.
     */
    public void setCustom(String host, int port) {
        hostList.setSelectedIndex(hostList.getItemCount() - 1);
        ipText.setText(host);
        this.port.setValue(port);
    }

}
