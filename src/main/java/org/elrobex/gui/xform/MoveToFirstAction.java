/*
 * Moves all selected components of the top form to the front by reinserting their XML elements
 * before the element of the first component, keeping their relative order. The edits run inside
 * one compound modification when the document is an XMLDocument. Only the XML is reordered here;
 * the form is reconfigured and repainted afterwards.
 */
package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.elrobex.xml.XMLDocument;
import org.w3c.dom.Node;

final class MoveToFirstAction extends AbstractAction
{
    final XFormEditPanel editPanel;

    MoveToFirstAction(XFormEditPanel panel)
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
            if (comps.length < 2)
            {
                // Nothing to move with fewer than two components.
                return;
            }
            // When the first component is already selected, nothing is moved, repainted or fired.
            XComponent xcSib = (XComponent) comps[0];
            if (!editPanel.selectedComponents.contains(xcSib.getComponentElement()))
            {
                Node sibling = xcSib.getComponentElement();
                // Each selected element is inserted before the same fixed first element, so
                // earlier ones stay ahead of later ones: selecting 2 and 4 in [0,1,2,3,4] yields
                // [2,4,0,1,3].
                for (int i = 1; i < comps.length; i++)
                {
                    if ((comps[i] instanceof XComponent) &&
                        (editPanel.selectedComponents.contains(((XComponent) comps[i]).getComponentElement())))
                    {
                        // Move the element in XML before the first one.
                        XComponent xc = (XComponent) comps[i];
                        Node node = xc.getComponentElement();
                        Node parent = node.getParentNode();
                        parent.removeChild(node);
                        parent.insertBefore(node, sibling);
                    }
                }
                form.reconfigure();
                form.repaint();
                editPanel.fireEditedEvent(editPanel.rootFormElement);
            }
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
