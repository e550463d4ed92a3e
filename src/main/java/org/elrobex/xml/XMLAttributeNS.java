package org.elrobex.xml;

import org.apache.xerces.dom.AttrNSImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/****************************************************************

  <B>Synopsis:</B>
  
  Extends AttrNSImpl and overrides some of the methods to undo/redo
  attribute changes and keep the xmlDriver updated...
  
  This should NOT be instantiated directly...  Use driver and/or
  document classes to create new XMLAttributes.

 *****************************************************************
 */
public class XMLAttributeNS extends AttrNSImpl 
{
	private static boolean debug = false;
    
    //so we can call XMLDocument methods...
    private XMLDocument ownerDoc;

	/**
	 * The cast to XMLDocument assumes the owner is always an XMLDocument; any other DocumentImpl
	 * throws ClassCastException here, so create these through XMLDocument.createAttributeNS.
	 */
	protected XMLAttributeNS(DocumentImpl ownerDoc, String namespaceURI, String qualifiedName) 
	{
		super(ownerDoc,namespaceURI,qualifiedName);
        this.ownerDoc=(XMLDocument)ownerDoc;
	}

	protected XMLAttributeNS(DocumentImpl ownerDoc, String value)
	{
		super(ownerDoc,value);
        this.ownerDoc=(XMLDocument)ownerDoc;
	}

	/** Convenience constructor - see constructor with DocumentImpl parameters. */
	protected XMLAttributeNS(XMLDocument ownerDoc, String namespaceURI, String qualifiedName)
	{
		this((DocumentImpl)ownerDoc,namespaceURI,qualifiedName);
	}

	/** Convenience constructor - see constructor with DocumentImpl parameters. */
	protected XMLAttributeNS(XMLDocument ownerDoc, String value) 
	{
		this((DocumentImpl)ownerDoc,value);
	}

    /*******
     *******
     * Override to set document edited...
     *******
     *******/
    public void setNodeValue(String nodeValue)
    {
        // Routes DOM nodeValue writes through setValue so they are marked as edits and recorded
        // for undo too.
        setValue(nodeValue);
    }

    public void setValue(String newValue)
    {
		// Only an attribute reachable from the document element marks the document edited; a
		// detached attribute changes nothing at document level.
		if (isAttached()) {
			XMLDriver.setDocumentEdited(getOwnerDocument(),true);
        }

		if (debug && !XMLDriver.isParsing()) {
			System.out.println("- [attribute:'"+getName()+"'].setValue:  '"+getValue()+"' "+
                               "---> '"+newValue+"'");
		}

        // The old value is read before super.setValue replaces it; object one holds the new value
        // and object two the old one, so undo restores two and redo reapplies one.
        if (ownerDoc.isTrackingModifications()) {
            
            final String oldValue=getValue();
            ownerDoc.addModification(new XMLModification(newValue,oldValue) {
                public String toString() {
                    return "XMLAttribute.setValue():\t" + 
                        getNodeName() + ": " + 
                        getObjectTwo() +" ---> " + getObjectOne();
                }
                public void undo() {
                    setValue((String)getObjectTwo());
                }
                public void redo() {
                    setValue((String)getObjectOne());
                }
            });
        }


        // Tracking is switched off around super.setValue so any modification the superclass might
        // report is not recorded a second time; the previous flag is restored afterwards, which
        // keeps undo and redo, which already disable tracking, consistent.
        boolean isTrackingModifications=ownerDoc.isTrackingModifications();
        ownerDoc.setTrackingModifications(false);
		super.setValue(newValue);
        ownerDoc.setTrackingModifications(isTrackingModifications);
    }

    //returns true if node[or child] contains attribute...
    private boolean containsUs(Node node)
    {
        // Also covers a document with no document element, which makes the attribute count as
        // detached.
        if (node==null) {
            return false;
        }

        NamedNodeMap attrs=node.getAttributes();
        for (int i=0;i<attrs.getLength();i++) {
            if (attrs.item(i)==this) {
                return true;
            }
        }

        //recursive!
        NodeList nodes=node.getChildNodes();
        for (int i=0;i<nodes.getLength();i++) {
            // Only Element children carry attributes; text and other nodes are skipped.
            if (nodes.item(i) instanceof Element && containsUs(nodes.item(i))) {
                return true;
            }
        }

        return false;
    }
    
    
    /*************************************************************************
     * trusty method that recursively searches a node...  returns true if we are an
     * attribute of a child node.
     * 
     * Performance when called upon root node probably not so hot.
     *************************************************************************
     */
    private boolean isAttached()
    {
        // Walks the whole tree on every setValue while attached checks run, so cost grows with
        // document size.
        Document doc=getOwnerDocument();
        Element root=doc.getDocumentElement();
        return containsUs(root);
    }
}
