/*
 * Moves each selected component of the top form one place down by swapping it with the unselected
 * component that follows it. The swap is made both in the XML and in the Swing container. When the
 * document is an XMLDocument, the edits run inside one compound modification.
 */
package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.elrobex.xml.XMLDocument;
import org.w3c.dom.Node;

final class MoveDownAction extends AbstractAction
{
    final XFormEditPanel editPanel;

    MoveDownAction(XFormEditPanel panel)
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
            // Walking backwards from the second-to-last slot lets a run of selected components
            // move down as a block: with 1 and 2 selected in [0,1,2,3], i=2 gives [0,1,3,2], then
            // i=1 gives [0,3,1,2]. A selected last component has no follower and stays put.
            for (int i = comps.length - 2; i >= 0; i--)
            {
                if ((comps[i] instanceof XComponent) &&
                    (comps[i + 1] instanceof XComponent))
                {
                    XComponent xc = (XComponent) comps[i];
                    XComponent xcSib = (XComponent) comps[i + 1];
                    if (editPanel.selectedComponents.contains(xc.getComponentElement()) &&
                        !editPanel.selectedComponents.contains(xcSib.getComponentElement()))
                    {
                        // Move the following sibling before the element in XML
                        // and the component one place down in the form.
                        Node node = xc.getComponentElement();
                        Node sibling = xcSib.getComponentElement();
                        Node parent = node.getParentNode();
                        // Putting the following sibling before the node has the same effect as
                        // moving the node one place later.
                        parent.removeChild(sibling);
                        parent.insertBefore(sibling, node);
                        form.remove(comps[i]);
                        // After the removal the container is one shorter, so adding at i+1 lands
                        // after the old follower: [A,B,C] becomes [B,A,C]. The array is then
                        // re-read to match.
                        form.add(comps[i], i + 1);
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
