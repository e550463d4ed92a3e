/*
 * Xerces attribute that reports value changes to its XMLDocument. A change to an attribute
 * reachable from the document element marks the document edited. While the document tracks
 * modifications, each change is also recorded as an undoable XMLModification.
 */
package org.elrobex.xml;

import org.apache.xerces.dom.AttrImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLAttribute extends AttrImpl
  {
  private static boolean debug = false;
  private XMLDocument ownerDoc;
  
  public XMLAttribute(DocumentImpl ownerDoc, 
		      String name)
    {
    super(ownerDoc, name);
    // The owner must be an XMLDocument, or this cast throws ClassCastException.
    this.ownerDoc = (XMLDocument)ownerDoc;
    }

  public XMLAttribute(XMLDocument ownerDoc, String name)
    {
    this((DocumentImpl)ownerDoc, name);
    this.ownerDoc = ownerDoc;
    }

  public void setValue(String value)
    {
    // Only attributes found in the live tree flag the document as edited. The search walks the
    // whole tree on every setValue.
    if(isAttached())
      {
      XMLDriver.setDocumentEdited(getOwnerDocument(), true);
      }
    if(debug)
      {
      if(!XMLDriver.isParsing())
	{
	System.out.println("- [attribute:'"+getName()+"'].setValue:  '"
			   + getValue() + "' ---> '" +	value + "'"		
			   );
	}
      } // /DEBUG
          
    if(ownerDoc.isTrackingModifications())
      {
      String oldValue = getValue();
      // objectOne holds the new value and objectTwo the old one. undo writes back the old value
      // and redo the new one.
      XMLModification modification = new XMLModification(value, oldValue)
	{
	public String toString() 
	  {
	  return "XMLAttribute.setValue():\t"+XMLAttribute.this.getNodeName()+
	    ": "+getObjectTwo()+" ---> "+getObjectOne();
	  } // /toString
	
	// Undo goes through this setValue, so with tracking on it records a further modification of
	// its own.
	public void undo()
	  {
	  XMLAttribute.this.setValue((String)getObjectTwo());
	  } // /undo
	
	public void redo()
	  {
	  XMLAttribute.this.setValue((String)getObjectOne());
	  } // /redo
	}; // /XMLModification
      ownerDoc.addModification(modification);
      } // /trackingModifications
    // Tracking is switched off around the base write so it is not recorded a second time, then the
    // caller's setting is restored.
    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    super.setValue(value);
    ownerDoc.setTrackingModifications(flag);    
    }

  
  /**
   * Depth-first search by identity: first this node's attributes, then each Element child in turn.
   */
  private boolean containsUs(Node node)
    {
    if(node == null) return false;
    NamedNodeMap atts = node.getAttributes();
    for(int i = 0; i < atts.getLength(); i++)
      { 
      if(atts.item(i) == this) { return true; }
      }      
    NodeList nodes = node.getChildNodes();
    for(int i = 0; i < nodes.getLength(); i++)
      { 
      if(nodes.item(i) instanceof Element)
	{ 
	if(containsUs(nodes.item(i))) return true; 
	}
      }
    return false;
    } // /containsUs

  private boolean isAttached()
    {
    // an item is attached iff a matching item exists in the 
    // document's DOM tree
    Document        document        = getOwnerDocument();
    // A document with no root element yields null, and containsUs then answers false.
    Element         element         = document.getDocumentElement();
    return containsUs(element);
    } // /isAttached


  } // /XMLAttribute
