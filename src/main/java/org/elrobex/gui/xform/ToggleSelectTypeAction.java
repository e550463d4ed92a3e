/*
 * Switches each selected select1 element of the top form to a select element, and each selected
 * select element to select1; other selected elements are left untouched. A replacement is built
 * with the old namespace URI and deep copies of all attributes and children, then swapped in place
 * of the old element so its position among the siblings is kept. The pass runs inside one compound
 * modification when the document is an XMLDocument. Afterwards the form is reconfigured and
 * repainted and an edited event is fired on the root form element.
 */
package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.elrobex.xml.XMLDocument;
import org.elrobex.xml.XMLElement;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ToggleSelectTypeAction extends AbstractAction
{
    final XFormEditPanel editPanel;

    ToggleSelectTypeAction(XFormEditPanel panel)
    {
        editPanel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (editPanel.document instanceof XMLDocument)
        {
            ((XMLDocument) editPanel.document).beginCompoundModification();
        }
        try
        {
            editPanel.requestFocus();

            // Get the current form.
            XForm form = editPanel.getTopForm();

            // Get the children, but watch that they may change as we iterate!
            Component[] comps = form.getComponents();
            // Walks the components from last to first; the array is re-read after each
            // replacement.
            for (int i = comps.length - 1; i >= 0; i--)
            {
                if (comps[i] instanceof XComponent)
                {
                    XComponent xc = (XComponent) comps[i];
                    if (editPanel.selectedComponents.contains(xc.getComponentElement()))
                    {
                        // Replace the element by a copy with the other select type
                        Node node = xc.getComponentElement();
                        Node parent = node.getParentNode();
                        // The name test below ignores case, so names such as SELECT1 or Select are
                        // toggled as well.
                        String nodeName = node.getNodeName();
                        String nodeNamespaceURI = ((XMLElement) node).getNamespaceURI();
                        NamedNodeMap nodeAttributes = node.getAttributes();
                        NodeList nodeChilds = node.getChildNodes();
                        if (nodeName.equalsIgnoreCase("select1"))
                        {
                            // The old element's namespace URI is set on the new one, so the
                            // replacement stays in the same namespace as the element it replaces.
                            Node newNode = editPanel.document.createElement("select");
                            ((XMLElement) newNode).setNamespaceURI(nodeNamespaceURI);
                            // Get Attributes
                            int m = nodeAttributes.getLength();
                            // Attributes are cloned rather than moved, because DOM does not allow
                            // an attribute owned by one element to be set on another. Each clone
                            // is set through the namespace-aware setter, so namespaced attributes
                            // keep their URI.
                            for (int j = 0; j < m; j++)
                            {
                                Attr nodeAttribute = (Attr) nodeAttributes.item(j);
                                Attr newAttribute = (Attr) nodeAttribute.cloneNode(true);
                                ((XMLElement) newNode).setAttributeNodeNS(newAttribute);
                            }
                            // Get Children
                            m = nodeChilds.getLength();
                            // Children are deep-cloned and appended in order, so text, nested
                            // items and their attributes are copied while the old subtree stays
                            // intact until it is replaced.
                            for (int j = 0; j < m; j++)
                            {
                                Node nodeChild = nodeChilds.item(j);
                                Node newChild = nodeChild.cloneNode(true);
                                newNode.appendChild(newChild);
                            }
                            // replaceChild puts the new element at the old element's exact
                            // position, so the order of components in the form is unchanged.
                            parent.replaceChild(newNode, node);
                            comps = form.getComponents();
                        }
                        else if (nodeName.equalsIgnoreCase("select"))
                        {
                            // This branch mirrors the one above with the two names swapped,
                            // turning select into select1.
                            Node newNode = editPanel.document.createElement("select1");
                            ((XMLElement) newNode).setNamespaceURI(nodeNamespaceURI);
                            // Get Attributes
                            int m = nodeAttributes.getLength();
                            for (int j = 0; j < m; j++)
                            {
                                Attr nodeAttribute = (Attr) nodeAttributes.item(j);
                                Attr newAttribute = (Attr) nodeAttribute.cloneNode(true);
                                ((XMLElement) newNode).setAttributeNodeNS(newAttribute);
                            }
                            // Get Children
                            m = nodeChilds.getLength();
                            for (int j = 0; j < m; j++)
                            {
                                Node nodeChild = nodeChilds.item(j);
                                Node newChild = nodeChild.cloneNode(true);
                                newNode.appendChild(newChild);
                            }
                            parent.replaceChild(newNode, node);
                            comps = form.getComponents();
                        }
                    }
                }
            }
            form.reconfigure();
            form.repaint();
            editPanel.zoomer.repaint();
            editPanel.fireEditedEvent(editPanel.rootFormElement);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            if (editPanel.document instanceof XMLDocument)
            {
                ((XMLDocument) editPanel.document).endCompoundModification();
            }
        }
    }
}
