/*
 * Wraps a Xerces text node so that each DOM mutation on it first marks the owning document edited,
 * when the node is reachable from a Document. If the owner XMLDocument is tracking modifications,
 * it then registers an XMLModification whose undo and redo replay the inverse call and the same
 * call on this node. Only after both steps does each method hand over to the TextImpl behaviour,
 * so the edited flag and the undo history are updated before the change happens. Debug tracing is
 * printed only while no parse is in progress.
 */
package org.elrobex.xml;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.TextImpl;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLText extends TextImpl {
  
  /**
   * Held as XMLDocument rather than the base type so the tracking calls are reachable; assigned
   * once in the constructor.
   */
  private XMLDocument ownerDoc;
  /**
   * Static, so it switches tracing for every text node at once.
   */
  private static boolean debug = false;
  
  /**
   * The cast requires the owner to be an XMLDocument; any other DocumentImpl fails here with
   * ClassCastException.
   */
  public XMLText(DocumentImpl ownerDoc, String data) {
    super(ownerDoc, data);
    this.ownerDoc = (XMLDocument) ownerDoc;
  }
  
  public XMLText(XMLDocument ownerDoc, String data) {
    this((DocumentImpl) ownerDoc, data);
  }
  
  public Text splitText(int offset) throws DOMException {
  	if (debug && !XMLDriver.isParsing()) System.out.println("- [text].splitText: " + offset);
    if (XMLUtil.isAttached(this)) XMLDriver.setDocumentEdited(getOwnerDocument(), true);
    return super.splitText(offset);
  }
  
  public void setNodeValue(String nodeValue) throws DOMException {
  	if (debug && !XMLDriver.isParsing()) System.out.println("- [text].setNodeValue: " + getNodeValue() + " ---> " + nodeValue);
    if (XMLUtil.isAttached(this)) XMLDriver.setDocumentEdited(getOwnerDocument(), true);
    // Unlike the child-list methods, a value change is recorded only for attached nodes. objectOne
    // is the new value and objectTwo the old one, so changing "a" to "b" gives an undo that sets
    // "a" and a redo that sets "b", both through this same method.
    if (ownerDoc.isTrackingModifications() && XMLUtil.isAttached(this)) {
      XMLModification mod = new XMLModification(nodeValue, getNodeValue()) {
        public void undo() {
          setNodeValue((String) getObjectTwo());
        }
        public void redo() {
          setNodeValue((String) getObjectOne());
        }
        public String toString() {
          return "[text] set node value from: " + getObjectTwo() + " to " + getObjectOne();
        }
      };
      ownerDoc.addModification(mod);
    }
    // Delegated last so that getNodeValue above still returned the previous text.
    super.setNodeValue(nodeValue);
  }
  
  public Node insertBefore(Node newChild, Node refChild) throws DOMException {
    if (debug && !XMLDriver.isParsing()) {
    	String nc = newChild == null?"null":newChild.getNodeName();
    	String rc = refChild == null?"null":refChild.getNodeName();
    	System.out.println("- [text].insertBefore: " + nc + " (before " + rc + ")");
    }
    if (XMLUtil.isAttached(this)) XMLDriver.setDocumentEdited(getOwnerDocument(), true);
    // A null refChild is recorded as is; redo then passes null, which DOM treats as appending at
    // the end.
    if (ownerDoc.isTrackingModifications()) {
      XMLModification mod = new XMLModification(newChild, refChild) {
        public void undo() {
          removeChild((Node) getObjectOne());
        }
        public void redo() {
          insertBefore((Node) getObjectOne(), (Node) getObjectTwo());
        }
        public String toString() {
          return "[text] inserted " + ((Node) getObjectOne()).getNodeName() + " before " + (getObjectTwo() == null ? "null" : ((Node) getObjectTwo()).getNodeName());
        }
      };
      ownerDoc.addModification(mod);
    }
    return super.insertBefore(newChild, refChild);
  }
  
  public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
    if (debug && !XMLDriver.isParsing()) System.out.println("- [text].replaceChild: " + oldChild.getNodeName() + " ---> " + newChild.getNodeName());
    if (XMLUtil.isAttached(this)) XMLDriver.setDocumentEdited(getOwnerDocument(), true);
    if (ownerDoc.isTrackingModifications()) {
      XMLModification mod = new XMLModification(newChild, oldChild) {
        // Undo swaps the arguments back, putting oldChild where newChild now sits.
        public void undo() {
          replaceChild((Node) getObjectTwo(), (Node) getObjectOne());
        }
        public void redo() {
          replaceChild((Node) getObjectOne(), (Node) getObjectTwo());
        }
        public String toString() {
          return "[text] replaced " + ((Node) getObjectOne()).getNodeName() + " with " + ((Node) getObjectTwo()).getNodeName();
        }
      };
      ownerDoc.addModification(mod);
    }
    return super.replaceChild(newChild, oldChild);
  }
  
  public Node removeChild(Node oldChild) throws DOMException {
    if (debug && !XMLDriver.isParsing()) System.out.println("- [text].removeChild: " + oldChild.getNodeName());
    if (XMLUtil.isAttached(this)) XMLDriver.setDocumentEdited(getOwnerDocument(), true);
    if (ownerDoc.isTrackingModifications()) {
      XMLModification mod = new XMLModification(oldChild) {
        // Restores the child with appendChild, so it comes back as the last child.
        public void undo() {
          appendChild((Node) getObjectOne());
        }
        public void redo() {
          removeChild((Node) getObjectOne());
        }
        public String toString() {
          return "[text] removed " + ((Node) getObjectOne()).getNodeName();
        }
      };
      ownerDoc.addModification(mod);
    }
    return super.removeChild(oldChild);
  }
  
  public Node appendChild(Node newChild) throws DOMException {
  	if (debug && !XMLDriver.isParsing()) System.out.println("- [text].appendChild: " + newChild.getNodeName());
    if (XMLUtil.isAttached(this)) XMLDriver.setDocumentEdited(getOwnerDocument(), true);
    if (ownerDoc.isTrackingModifications()) {
      XMLModification mod = new XMLModification(newChild) {
        public void undo() {
          removeChild((Node) getObjectOne());
        }
        public void redo() {
          appendChild((Node) getObjectOne());
        }
        public String toString() {
          return "[text] appended " + ((Node) getObjectOne()).getNodeName();
        }
      };
      ownerDoc.addModification(mod);
    }
    return super.appendChild(newChild);
  }
}
