/*
 * Paints the zoom view and, when no components are selected and the panel is enabled, eight square
 * handles around the top layer's bounds, marking the form itself as the selection. The handles are
 * bluish while the panel has focus and gray otherwise.
 */
package org.elrobex.gui.xform;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import org.elrobex.gui.zoom.ZoomMaster;

final class SelectionHandlePainter extends ZoomMaster
{
    final XFormEditPanel editPanel;

    SelectionHandlePainter(XFormEditPanel panel)
    {
        editPanel = panel;
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        if (editPanel.selectedComponents.size() < 1
            && editPanel.enabled)
        {
            try
            {
                // Draw selection handles around associated form element.
                int d = 6;
                int hd = d / 2;
                Rectangle r = editPanel.zoomer.getTopLayer().getBounds();
                g.setColor(editPanel.haveFocus()
                           ? new Color(110, 110, 185)
                           : Color.gray);
                g.fillRect(r.x - hd, r.y - hd, d, d);
                g.fillRect(r.x - hd, r.y + r.height - hd - 1, d, d);
                g.fillRect(r.x + r.width - hd - 1, r.y - hd, d, d);
                g.fillRect(r.x + r.width - hd - 1, r.y + r.height - hd - 1, d, d);
                g.fillRect(r.x + r.width / 2 - hd, r.y - hd, d, d);
                g.fillRect(r.x + r.width / 2 - hd, r.y + r.height - hd - 1, d, d);
                g.fillRect(r.x - hd, r.y + r.height / 2 - hd, d, d);
                g.fillRect(r.x + r.width - hd - 1, r.y + r.height / 2 - hd, d, d);
            }
            catch (Exception ex)
            {
            }
        }
    }
}
