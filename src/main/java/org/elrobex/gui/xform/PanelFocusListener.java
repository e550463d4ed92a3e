/*
 * Repaints the edit panel whenever it gains or loses focus, so anything drawn differently with
 * focus is redrawn.
 */
package org.elrobex.gui.xform;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class PanelFocusListener extends FocusAdapter
{
    final XFormEditPanel editPanel;

    PanelFocusListener(XFormEditPanel panel)
    {
        editPanel = panel;
    }

    public void focusGained(FocusEvent e)
    {
        editPanel.repaint();
    }

    public void focusLost(FocusEvent e)
    {
        editPanel.repaint();
    }
}
