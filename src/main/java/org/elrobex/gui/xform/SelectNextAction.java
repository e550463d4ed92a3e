/*
 * Moves the selection to the component after the last selected one in the top form. With Shift
 * held, that component is added to the selection instead of replacing it. Exceptions are
 * swallowed.
 */
package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.w3c.dom.Element;

final class SelectNextAction extends AbstractAction
{
    final XFormEditPanel editPanel;

    SelectNextAction(XFormEditPanel panel)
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
            // index ends up as the highest position of any selected element. It stays -1 when
            // nothing is selected, so the increment below picks component 0.
            int index = -1;
            for (int i = 0; i < editPanel.selectedComponents.size(); i++)
            {
                Element ce = (Element) editPanel.selectedComponents.elementAt(i);
                for (int j = 0; j < comps.length; j++)
                {
                    if (comps[j] instanceof XComponent)
                    {
                        XComponent xc = (XComponent) comps[j];
                        if (xc.getComponentElement() == ce)
                        {
                            index = Math.max(index, j);
                        }
                    }
                }
            }
            index++;
            // Example: with five components and 1 and 3 selected, index becomes 4. When the last
            // component was selected, index equals the length and the selection is cleared
            // instead, whether or not Shift is held.
            if (index < comps.length)
            {
                XComponent xc = (XComponent) comps[index];
                if ((e.getModifiers() & ActionEvent.SHIFT_MASK) == 0)
                {
                    editPanel.selectedComponents.removeAllElements();
                }
                editPanel.selectedComponents.addElement(xc.getComponentElement());
            }
            else
            {
                editPanel.selectedComponents.removeAllElements();
            }
            form.repaint();
            editPanel.zoomer.repaint();
        } catch (Exception ex)
        {
        }
    }
}
