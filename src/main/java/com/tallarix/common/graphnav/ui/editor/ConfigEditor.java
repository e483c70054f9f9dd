/*
 * Shows a Key/Value table for editing the "config" child elements of an XML element, with an
 * optional help button. getComponent builds the UI lazily and must run before init or
 * fixReplacement, since both use the table directly. init loads rows from the element.
 * fixReplacement commits any cell still being edited and writes the rows back into the element.
 * Dirty state comes from the table.
 */
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.common.oglml.OGLMLException;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.swingbean.table.SimpleStringTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConfigEditor {

	private JPanel panel;
	private SimpleStringTable table;
	private JScrollPane jsp;

		private final String[] columnNames={"Key","Value"};
	private String helpDoc=null;
	private URL helpPath=null;
	
	public ConfigEditor()
	{
	}
	
	public ConfigEditor(String doc)
	{
		this.helpDoc=doc;
	}
	
	public ConfigEditor(URL path)
	{
		this.helpPath=path;
	}
	
	private void createUI()
	{
	
		if(panel!=null) return;
		
		panel=new JPanel(new BorderLayout());
		table = new SimpleStringTable();
		// These placeholder values are replaced when init receives an element.
		table.setValues(columnNames, new Object[][]
					{{"",""}, new Object[0]});
		
		table.getTable().getColumnModel().getColumn(0).setPreferredWidth(100);
		table.getTable().getColumnModel().getColumn(0).setMaxWidth(100);
		table.getTable().setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		
		jsp=new JScrollPane(table.getTable());
		jsp.setPreferredSize(new Dimension(300,150));
		UIUtils.formatInsetJPanel(jsp);
		panel.add(jsp, BorderLayout.CENTER);
		
		// Text passed to the constructor wins. Otherwise the text is read from the URL, and an
		// empty result (no URL or a read failure) means no help button.
		if(helpDoc==null)
			helpDoc=createHelpDoc();
		
		if(helpDoc!=null && !helpDoc.isEmpty())
		{
			JButton helpButton=UIUtils.createHelpButton(helpDoc, true, false);
			panel.add(helpButton, BorderLayout.EAST);
		}
		
	}
	
	public void markClean() {
		if(table!=null)
			table.markClean();
		
	}
	
	
	public boolean isDirty() 
	{
		if(table!=null)
			return table.isDirty();
		
		return false;
	}

	
	
	public JPanel getComponent()
	{
		createUI();
		return panel;
	}
	
	public Element init(Element element) 
	{
		if(element!=null)
		{
			Collection<Object[]> col=new LinkedList<Object[]>();
			
			NodeList nl=element.getChildNodes();
			for(int i=0;i<nl.getLength(); i++)
			{
				Node n=nl.item(i);
				if(n instanceof Element)
				{
					Element e=(Element)n;
					// Only config elements that have a key attribute become rows.
					if(e.getTagName().equals("config") && e.hasAttribute("key"))
					{
						String txt=XMLUtils.getSimpleTextContent(e);
						col.add(new Object[]{e.getAttribute("key"),txt});
					}
				}
			}
			table.setValues(columnNames, col.toArray(new Object[col.size()][]));
		}
		// The table is marked clean even when the element is null.
		markClean();
		return element;
	}

	
	public Element fixReplacement(IOGLMLEditor editor, Element element) throws OGLMLException 
	{
		// Stopping the active edit makes the value typed into that cell show up in getValues.
		TableCellEditor e=table.getTable().getCellEditor();
		
		if(e!=null)
			e.stopCellEditing();
		
		check(element);
		
		return element;
	}
	
	private void check(Element element)
	{
		if(element==null) 
			return;
		
		int row=0;
		Collection<Node> nodesToRemove=new LinkedList<Node>();
		
		NodeList nl=element.getChildNodes();
		String[][] keyValuePairs=table.getValues();
		for(int i=0;i<nl.getLength(); i++)
		{
			Node n=nl.item(i);
			if(n instanceof Element )
			{
				Element e=(Element)n;
				if(e.getTagName().equals("config"))
				{
					// Config elements are matched to rows by position, with or without a key
					// attribute. An element is dropped when the rows run out or the current row's
					// key is empty. That row is not skipped, so rows [a, "", b] over three config
					// elements keep "a" and drop the other two. The loop further down then appends
					// "b".
					if(row>=keyValuePairs.length || keyValuePairs[row][0]==null || keyValuePairs[row][0].isEmpty())
					{
						nodesToRemove.add(n);
					}
					else
					{
						e.setAttribute("key", keyValuePairs[row][0].trim());
						e.setTextContent(keyValuePairs[row][1].trim());
						
						++row;
					}
				}
			}
		}
		
		// Removal waits until after the loop because getChildNodes returns a live list, and
		// removing during iteration would shift the indices.
		for(Node n:nodesToRemove)
		{
			element.removeChild(n);
		}
		//add the remaining rows to the end - not caring about order
		for(;row<keyValuePairs.length;++row)
		{
			// Leftover rows with a key become new config elements at the end, with the key and
			// value trimmed.
			if(row<keyValuePairs.length && !(keyValuePairs[row][0]==null || keyValuePairs[row][0].isEmpty()))
			{
				Element child=element.getOwnerDocument().createElement("config");
				child.setAttribute("key", keyValuePairs[row][0].trim());
				child.setTextContent(keyValuePairs[row][1].trim());

				element.appendChild(child);
			}
		}
		
	}
	
	/**
	 * Joins the URL's lines without separators. On an IOException it prints the stack trace and
	 * keeps whatever was read so far. With no URL it returns an empty string.
	 */
	private String createHelpDoc()
	{
		StringBuilder s = new StringBuilder();
		if (helpPath != null) {
			try {
				InputStream is = helpPath.openStream();

				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				String str;

				while ((str = in.readLine()) != null) {
					s.append(str);
				}

				in.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		return s.toString();
	}
	
	
}
