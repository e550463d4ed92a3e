/*
 * Deletes every selected component of the top form by removing its element from the XML document.
 * It then clears the selection, reconfigures and repaints the form and zoomer, and fires an edited
 * event on the root form element. When the document is an XMLDocument, all the DOM changes happen
 * inside one compound modification.
 */
package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.elrobex.xml.XMLDocument;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class DeleteSelectedAction extends AbstractAction
{
    final XFormEditPanel editPanel;

    DeleteSelectedAction(XFormEditPanel panel)
    {
        editPanel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        // The begin call and the end call in finally bracket the whole edit, so the compound
        // modification is closed even when an exception is caught below.
        if (editPanel.document instanceof XMLDocument)
        {
            ((XMLDocument) editPanel.document).beginCompoundModification();
        }
        try
        {
            editPanel.requestFocus();

            // Get the current form.
            XForm form = editPanel.getTopForm();
            Element formElement = form.getComponentElement();

            // Get the children, but watch that they may change as we iterate!
            Component[] comps = form.getComponents();
            // Only the XML is changed in this loop; the array is a fixed snapshot, so removals do
            // not shift the indexes still to be visited.
            for (int i = 0; i < comps.length; i++)
            {
                if (comps[i] instanceof XComponent)
                {
                    XComponent xc = (XComponent) comps[i];
                    if (editPanel.selectedComponents.contains(xc.getComponentElement()))
                    {
                        // Delete component element
                        Node node = xc.getComponentElement();
                        node.getParentNode().removeChild(node);
                    }
                }
            }
            // Selection entries would otherwise still point at elements that are no longer in the
            // document.
            editPanel.selectedComponents.removeAllElements();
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
