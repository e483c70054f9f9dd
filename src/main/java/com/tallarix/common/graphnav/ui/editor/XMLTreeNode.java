/*
 * Adapts a DOM element to Swing's TreeNode, exposing its child elements, except those tagged
 * value, as child nodes in document order. Children are built lazily on first query, unless a
 * shared nodeMap is passed. With a nodeMap, each construction builds its whole subtree at once and
 * registers every node under its element. A node created without a parent also wraps its ancestors
 * and reuses itself as the child, so its element is not wrapped twice. toString yields an HTML
 * label, and close removes a subtree from the shared map.
 */
package com.tallarix.common.graphnav.ui.editor;

import com.tallarix.common.util.IMustBeClosed;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements a simple tree node wrapper around an existing XML element.
 */
public class XMLTreeNode implements TreeNode, IMustBeClosed
   {
   private XMLTreeNode parent;
   private Element xmlElement;
   private List<XMLTreeNode> children = null;
   /**
    * Shared by every node of one tree; null turns off eager building and registration.
    */
   private Map<Element, XMLTreeNode> nodeMap = null;
   
   public XMLTreeNode(XMLTreeNode parent, Element element, Map<Element, XMLTreeNode> nodeMap)
      {
      this.nodeMap = nodeMap;
      this.parent = parent;
      xmlElement = element;
      // Children are built before this node is registered. When the parent is created below, its
      // child scan finds this node in the map with no parent yet and reuses it.
      if (nodeMap != null)
         {
         checkChildren();
         nodeMap.put(element, this);
         }
      // A node without a parent climbs toward the document element: each new parent also gets a
      // null parent, so every ancestor element is wrapped in turn.
      if (parent == null)
         {
         if (element.getParentNode() instanceof Element)
            {
            this.parent = new XMLTreeNode(null, (Element)element.getParentNode(), nodeMap);
            // With a nodeMap, the parent's children already exist and this call returns at once.
            // Without one, passing this node makes the parent reuse it rather than wrap the
            // element again.
            this.parent.checkChildren(this);
            }
         }
      }
   
   protected void checkChildren() { checkChildren(null); }
   
   protected void checkChildren(XMLTreeNode creator)
      {
      // The list is built once, so DOM changes made after the first scan are not reflected by this
      // node.
      if (children != null) return;
      children = new LinkedList<XMLTreeNode>();
      if (xmlElement.hasChildNodes() == false)
         return;
      NodeList nl = xmlElement.getChildNodes();
      for (int i=0; i<nl.getLength(); ++i)
         {
         Node node = nl.item(i);
         if (node instanceof Element == false)
            continue;
         if (((Element)node).getTagName().equals("value"))
            continue;
         // A registered node without a parent is still being constructed and is reused here.
         XMLTreeNode pending = nodeMap != null ? nodeMap.get(node) : null;
         if (creator != null && creator.getElement() == node)
            children.add(creator);
         else if (pending != null && pending.parent == null)
            children.add(pending);
         else
            children.add(new XMLTreeNode(this, (Element)node, nodeMap));
         }
      }

   public Element getElement()
      {
      return xmlElement;
      }
   
   public TreeNode getChildAt(int childIndex)
      {
      checkChildren();
      return children.get(childIndex);
      }

   public int getChildCount()
      {
      checkChildren();
      return children.size();
      }

   public TreeNode getParent()
      {
      return parent;
      }

   public int getIndex(TreeNode node)
      {
      checkChildren();
      // indexOf compares by identity here, since this class does not override equals.
      return children.indexOf(node);
      }

   public boolean getAllowsChildren()
      {
      return true;
      }

   public boolean isLeaf()
      {
      checkChildren();
      return children.isEmpty();
      }

   public Enumeration children()
      {
      checkChildren();
      final Iterator<XMLTreeNode> it = children.iterator();
      Enumeration<XMLTreeNode> childEnum = new Enumeration<XMLTreeNode>()
         {
         public boolean hasMoreElements()
            {
            return it.hasNext();
            }

         public XMLTreeNode nextElement()
            {
            return it.next();
            }
         };
      return childEnum;
      }
   
   public static String toString(Element xmlElement)
      {
      return toString(xmlElement, new String [] { "id", "key", "name", "contexttype", "objectid", "handles", "targetid", "oid" });
      }

   /**
    * For example, <timer id="t1" name="a" comment="x&y"> gives <html>timer [<font
    * color="#2222FF">x&amp;y</font> id=t1, name=a]</html>. An element with none of the listed
    * attributes and no comment gives just <html>timer</html>.
    */
   public static String toString(Element xmlElement, String [] attributesToCheck)
      {
      StringBuffer sb = new StringBuffer();
      for (String id : attributesToCheck)
         {
         if (xmlElement.hasAttribute(id) == false)
            continue;
         if (sb.length() > 0)
            sb.append(", ");
         sb.append(id);
         sb.append("=");
         sb.append(xmlElement.getAttribute(id));
         }
      
      String sbText = sb.toString().replaceAll("<", "&lt;");
      
      // & is escaped before < so that the &lt; produced next is not turned into &amp;lt;.
      String commentText = xmlElement.hasAttribute("comment") ? 
            "<font color=\"#2222FF\">" + xmlElement.getAttribute("comment").replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</font>" + (sbText.length() > 0 ? " " : "") 
            : "";
      sbText = commentText + sbText;
      return "<html>" + 
        xmlElement.getTagName() + 
        ((sbText.length() > 0) ? (" [" + sbText + "]") : "") + 
        "</html>";
      }

   @Override
   public String toString()
      {
      return toString(xmlElement);
      }

   /**
    * Only this node and its descendants leave the map; the parent keeps this node in its child
    * list.
    */
   public void close()
      {
      if (nodeMap == null) return;
      if (nodeMap != null) nodeMap.remove(getElement());
      if (children == null) return;
      for (XMLTreeNode node : children)
         node.close();
      }
   }
