/*
 * Passes mouse releases on the edit panel itself to its select method, the same entry point used
 * for editable forms.
 */
package org.elrobex.gui.xform;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PanelMouseListener extends MouseAdapter
{
    final XFormEditPanel editPanel;

    PanelMouseListener(XFormEditPanel panel)
    {
        editPanel = panel;
    }

    public void mouseReleased(MouseEvent e)
    {
        editPanel.select(e);
    }
}
