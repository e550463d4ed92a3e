/*
 * Moves each selected component of the top form one place up by swapping it with the unselected
 * component before it. The swap is made both in the XML and in the Swing container. When the
 * document is an XMLDocument, the edits run inside one compound modification.
 */
package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.elrobex.xml.XMLDocument;
import org.w3c.dom.Node;

final class MoveUpAction extends AbstractAction
{
    final XFormEditPanel editPanel;

    MoveUpAction(XFormEditPanel panel)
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
            // Walking forwards lets a selected run move up as a block: with 2 and 3 selected in
            // [0,1,2,3], i=2 gives [0,2,1,3], then i=3 gives [0,2,3,1]. A selected first component
            // has no predecessor and stays put.
            for (int i = 1; i < comps.length; i++)
            {
                if ((comps[i] instanceof XComponent) &&
                    (comps[i - 1] instanceof XComponent))
                {
                    XComponent xc = (XComponent) comps[i];
                    XComponent xcSib = (XComponent) comps[i - 1];
                    if (editPanel.selectedComponents.contains(xc.getComponentElement()) &&
                        !editPanel.selectedComponents.contains(xcSib.getComponentElement()))
                    {
                        // Move the element before its sibling in XML
                        // and the component one place up in the form.
                        Node node = xc.getComponentElement();
                        Node sibling = xcSib.getComponentElement();
                        Node parent = node.getParentNode();
                        parent.removeChild(node);
                        parent.insertBefore(node, sibling);
                        form.remove(comps[i]);
                        // After the removal the component is added at i-1, in front of its former
                        // predecessor: [A,B,C] with C at i=2 becomes [A,C,B]. The array is re-read
                        // so later indexes match the new order.
                        form.add(comps[i], i - 1);
                        comps = form.getComponents();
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
