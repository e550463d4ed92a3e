/*
 * Static helpers over the W3C DOM: XPath selection through Jaxen, slash-separated path lookup by
 * exact node name, reads and writes of the first text child, and removal and inspection of
 * children. dereference walks a path one segment at a time with dereferenceSegment. setStringValue
 * reuses it to create any missing elements or attribute along the path before writing the value.
 * isAttached is the reachability test XMLText applies before marking a document edited.
 */
package org.elrobex.xml;

import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.jaxen.dom.XPath;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public final class XMLUtil {

  private static String findNamespace(Node baseNode, String prefix) {
    return "http://www.elrobex.org/ApplicationSchema";
  }
  
  /**
   * A bare name with no ':', '/' or '@' becomes a local-name() test, so "item" matches children
   * named item in any namespace. On any failure the stack trace is printed and nothing is selected.
   */
  public static Node[] select(Node baseNode, String xpathSpec) {
    try {
      // '.' and '..' skip XPath evaluation; '..' on a parentless node yields a one-element array
      // holding null.
      if (xpathSpec.equals(".")) return new Node[] {baseNode};
      else if (xpathSpec.equals("..")) return new Node[] {baseNode.getParentNode()};
      else if (xpathSpec.indexOf(':') < 0 && xpathSpec.indexOf('/') < 0 && xpathSpec.indexOf('@') < 0)
        xpathSpec = "node()[local-name()=\"" + xpathSpec + "\"]";
      XPath xpath = new XPath(xpathSpec);
      List list = xpath.selectNodes(baseNode);
      int n = list.size();
      Node[] nodes = new Node[n];
      for (int i=0; i<n; i++) {
        nodes[i] = (Node) list.get(i);
      }
      return nodes;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return new Node[0];
  }
  
  public static Element selectFirstElement(Node baseNode, String xpathSpec) {
    // Selected nodes that are not elements, such as text or attributes, are skipped; null is
    // returned when none of them is an Element.
    Node[] selNodes = select(baseNode, xpathSpec);
    for (int i=0; i<selNodes.length; i++) {
      if (selNodes[i] instanceof Element)
        return (Element) selNodes[i];
    }
    return null;
  }
  
  public static Element selectFirstElement(Node baseNode) {
    return selectFirstElement(baseNode, "./*");
  }
  
  public static Element addElement(Node base, String nsURI, String tag, String value) {
    Element newChild;
    // A null nsURI gives an element with no namespace via createElement; a null value leaves the
    // new element without a text child.
    if (nsURI != null)
      newChild = base.getOwnerDocument().createElementNS(nsURI, tag);
    else
      newChild = base.getOwnerDocument().createElement(tag);
    base.appendChild(newChild);
    if (value != null)
      newChild.appendChild(base.getOwnerDocument().createTextNode(value));
    return newChild;
  }
  
  public static Element addElement(Node base, String tag) {
    Element newChild = base.getOwnerDocument().createElement(tag);
    base.appendChild(newChild);
    return newChild;
  }
  
  public static String getStringValue(Node node, String key) {
    return getStringValue(dereference(node, key));
  }
  
  public static String getStringValue(Node node) {
    if (node == null) {
      return null;
    } else if (node instanceof Attr) {
      return node.getNodeValue();
    } else {
      NodeList nodes = node.getChildNodes();
      for (int i=0; i < nodes.getLength(); i++) {
        Node n = nodes.item(i);
        if (n instanceof Text) {
          return n.getNodeValue();
        }
      }
      return null;
    }
  }
  
  public static void setStringValue(Node parentNode, String key, String value) {
    Document document = parentNode.getOwnerDocument();
    // Each '/' segment is resolved from the node reached so far, and a missing one is created.
    // "a/b/@id" on an empty element builds a, then b inside it, then an id attribute on b, and
    // writes the value to that attribute.
    StringTokenizer stok = new StringTokenizer(key, "/");
    Node lastNode = parentNode;
    Node node = parentNode;
    while (stok.hasMoreTokens()) {
      String token = stok.nextToken().trim();
      node = dereference(node, token);
      if (node == null) {
        // An '@' segment creates an attribute on the previous node, which must be an Element or
        // the cast throws ClassCastException.
        if (token.startsWith("@")) {
          node = document.createAttribute(token.substring(1));
          ((Element) lastNode).setAttributeNode((Attr) node);
        } else {
          node = document.createElement(token);
          lastNode.appendChild(node);
        }
      }
      lastNode = node;
    }
    setStringValue(node, value);
  }
  
  public static void setStringValue(Node node, String value) {
    if (node == null) {
      System.out.println("Warning!  No node...");
      return;
    } else if (node instanceof Attr) {
      node.setNodeValue(value);
    } else {
      NodeList nodes = node.getChildNodes();
      for (int i=0; i < nodes.getLength(); i++) {
        Node n = nodes.item(i);
        if (n instanceof Text) {
          n.setNodeValue(value);
          return;
        }
      }
      // No text child exists yet, so one is appended after any existing children.
      Document document = node.getOwnerDocument();
      Text text = document.createTextNode(value);
      node.appendChild(text);        
    }
  }
  
  public static void removeChildren(Node node, String tagName) {
    // Matches are gathered first because the NodeList is live: removing inside the first loop
    // would shift indexes and skip the node after each removed one.
    Vector v = new Vector();
    NodeList nodes = node.getChildNodes();
    for (int i=0; i<nodes.getLength(); i++) {
      Node n = nodes.item(i);
      if (n.getNodeName().equals(tagName)) {
        v.addElement(n);
      }
    }
    for (int i=0; i<v.size(); i++) {
      node.removeChild((Node) v.elementAt(i));
    }
  }
  
  public static void removeAllChildren(Node node) {
    Vector v = new Vector();
    NodeList nodes = node.getChildNodes();
    for (int i=0; i<nodes.getLength(); i++) {
      v.addElement(nodes.item(i));
    }
    for (int i=0; i<v.size(); i++) {
      node.removeChild((Node) v.elementAt(i));
    }
  }
  
  public static Node dereference(Node node, String key) {
    key = key.trim();
    // A leading '/' restarts from the owner document, and empty segments, as in "a//b", are
    // dropped by StringTokenizer. Once a segment yields null, the result stays null to the end.
    if (key.startsWith("/")) {
    	node = node.getOwnerDocument();
    }
    StringTokenizer stok = new StringTokenizer(key.trim(), "/");
    while (stok.hasMoreTokens()) {
      String token = stok.nextToken();
      node = dereferenceSegment(node, token);
    }
    return node;
  }
  
  private static Node dereferenceSegment(Node node, String key) {
    if (key == null || node == null)
      return null;
    else if (key.equals(".")) 
      return node;
    else if (key.equals("..")) 
      return node.getParentNode();
    else if (!key.startsWith("@")) {
      // Child lookup compares the full node name, prefix included, and returns only the first
      // match.
      NodeList nodes = node.getChildNodes();
      int numNodes = nodes.getLength();
      for (int i=0; i<numNodes; i++)
        if (key.equals(nodes.item(i).getNodeName())) {
          return nodes.item(i);
        }
      return null;
    } else {
      if (key.length() < 2)
        return null;
      key = key.substring(1).trim();
      NamedNodeMap atts = node.getAttributes();
      Node att = atts.getNamedItem(key);
      if (att != null && key.equals(att.getNodeName()))
        return att;
      return null;
    }
  }
  
  public static String getAttribute(Node node, String attrName) {
    if (node instanceof Element) {
      // Element.getAttribute returns "" for an absent attribute, so the attribute node is checked
      // first to keep absence as null.
      if (((Element) node).getAttributeNode(attrName) == null) {
        return null;
      } else {
        return ((Element) node).getAttribute(attrName);
      }
    } else {
      NamedNodeMap map = node.getAttributes();
      if (map == null)
        return null;
      Node value = map.getNamedItem(attrName);
      return value != null?value.getNodeValue():null;
    }
  }
  
  public static Vector getChildNodesOfClass(Node node, Class cls) {
    Vector v = new Vector();
    getChildNodesOfClass(node, cls, v);
    return v;
  }
  
  /**
   * Only direct children are tested, by runtime class, so an interface such as Text matches any
   * class implementing it.
   */
  private static void getChildNodesOfClass(Node node, Class cls, Vector v) {
    NodeList kids = node.getChildNodes();
    int n = kids.getLength();
    for (int i=0; i<n; i++)
      if (cls.isAssignableFrom(kids.item(i).getClass()))
        v.addElement(kids.item(i));
  }
  
  public static boolean isNodeDescendentOf(Node nodeInQuestion, Node possibleAncestor) {
    Node node = nodeInQuestion;
    while ((node = node.getParentNode()) != null) {
      if (node == possibleAncestor) return true;
    }
    return false;
  }
  
  public static boolean isAttached(Node node) {
    // A Document counts as attached to itself. Attr nodes have no DOM parent, so an attribute is
    // reported as detached even when its element is in the tree.
    while (node != null) {
      if (node instanceof Document) return true;
      node = node.getParentNode();
    }
    return false;
  }
  
  public static String getAbsoluteXPathTo(Node node) {
    String path = "";
    // Builds the path leaf first by prepending, and attributes climb through their owner element.
    // An id attribute on item under root doc gives "/doc/item/@id"; no position predicates are
    // added.
    while (node != null && !(node instanceof Document)) {
      if (node instanceof Attr) {
        path = "/@" + node.getNodeName() + path;
        node = ((Attr) node).getOwnerElement();
      } else {
        path = "/" + node.getNodeName() + path;
        node = node.getParentNode();
      }
    }
    return path;
  }
  
}
