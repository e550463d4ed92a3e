/*
 * Selects the first component of the top form. With Shift held, it instead extends the selection
 * from the start of the form up to the first already selected component. Exceptions are swallowed
 * and nothing is reported.
 */
package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.w3c.dom.Element;

final class SelectFirstAction extends AbstractAction
{
    final XFormEditPanel editPanel;

    SelectFirstAction(XFormEditPanel panel)
    {
        editPanel = panel;
    }

    public void actionPerformed(ActionEvent e)
    {
        editPanel.requestFocus();
        try
        {
            // Get the current form.
            XForm form = editPanel.getTopForm();

            Component[] comps = form.getComponents();
            if (comps.length > 0)
            {
                // Example: with [0,1,2,3] and 2 selected, Shift adds 0 and 1 and stops at 2; with
                // nothing selected, every component is added.
                if ((e.getModifiers() & ActionEvent.SHIFT_MASK) != 0)
                {
                    for (int i = 0; i < comps.length; i++)
                    {
                        XComponent xc = (XComponent) comps[i];
                        Element ce = xc.getComponentElement();
                        if (editPanel.selectedComponents.contains(ce))
                        {
                            break;
                        }
                        else
                        {
                            editPanel.selectedComponents.addElement(ce);
                        }
                    }
                }
                else
                {
                    XComponent xc = (XComponent) comps[0];
                    // Without Shift, the selection is replaced by the single first element.
                    editPanel.selectedComponents.removeAllElements();
                    editPanel.selectedComponents.addElement(xc.getComponentElement());
                }
            }
            form.repaint();
            editPanel.zoomer.repaint();
        } catch (Exception ex)
        {
        }
    }
}
