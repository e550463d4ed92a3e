/*
 * Paints the rounded frame around each layer panel, with a light fill when the panel is active and
 * its window is the tracked active window, and a dark fill otherwise. A static AWT listener,
 * installed once when the class loads, records the last activated or opened window in a field
 * shared by all borders. For active panels the border also draws a sunken line frame around the
 * view area, placed with the fixed insets.
 */
package org.elrobex.gui.zoom;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;

/**
 * An border renderer for ZoomLayers
 */
public class ZoomLayerBorder extends AbstractBorder
{
    /**
     * Both ends of each gradient use the same color, so these give a uniform fill rather than a
     * gradient.
     */
    private final Color dark = new Color(160, 160, 180);
    private final Color light = new Color(200, 200, 224);

    private Color color = Color.gray;
    
    /**
     * Shared by every border instance and written only by the listener below, on the event
     * dispatch thread.
     */
    protected static Window activeWindow = null;

    static
    {
        // Track the currently active window from window events.
        Toolkit.getDefaultToolkit().addAWTEventListener
        (
                new AWTEventListener()
                {
                    public void eventDispatched(AWTEvent e)
                    {
                        if ((e.getID() == WindowEvent.WINDOW_ACTIVATED) ||
                                (e.getID() == WindowEvent.WINDOW_OPENED))
                        {
                            activeWindow = (Window) e.getSource();
                        }
                        else if (e.getSource() == activeWindow)
                        {
                            // Any other window event from the tracked window, such as deactivation
                            // or closing, clears it, so no border treats its window as active
                            // until another window is activated or opened.
                            activeWindow = null;
                        }
                    }
                }, AWTEvent.WINDOW_EVENT_MASK
        );
    }

    /**
     * Create a new ZoomLayerBorder
     */
    public ZoomLayerBorder() {}

    public void setColor(Color aColor)
    {
        color = aColor;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
    {
        Color darker = Color.white;
        Graphics2D g2 = (Graphics2D) g;
        GradientPaint gp = new GradientPaint(0, 0, light, 100, 100, light);
        if (c instanceof ZoomLayerPanel)
        {
            ZoomLayerPanel zlp = (ZoomLayerPanel) c;
            // A panel is drawn dark if it is inactive or if its window is not the one last
            // activated.
            if ((! zlp.isActive()) || (activeWindow != SwingUtilities.windowForComponent(c)))
            {
            	gp = new GradientPaint(0, 0, dark, 100, 100, dark);
                // Layers above the base, at index 1 or higher, get a light grey outline, while the
                // base layer keeps the white one.
                if (zlp.getZoomMaster().getLayerNumber(zlp) > 0) darker = new Color(0.85f, 0.85f, 0.85f);
            }
        }
        g2.setPaint(gp);
        // The label tab is a rounded box 40 pixels high spanning half the width at the top left;
        // the outline and an inset fill are then painted over it.
        g2.fillRoundRect(0, 0, w / 2, 40, 15, 15);
        g2.setColor(darker);
        g2.drawRoundRect(0, 0, w / 2, 40, 15, 15);
        
        // Draw Outline
        g2.setPaint(gp);
        g2.fillRoundRect(5, 5, w - 6, h - 6, 15, 15);
        g2.setColor(Color.black);
        g2.drawRoundRect(5, 5, w - 6, h - 6, 15, 15);
        g2.setPaint(gp);

        // Fill in label
        g2.fillRoundRect(3, 3, w / 2 - 2, 40 - 2, 15, 15);
        g2.setColor(darker);

        g2.drawLine(w / 2 - 1, 5, w - 10, 5);
        g2.drawLine(5, 40, 5, h - 11);
        
        if (c instanceof ZoomLayerPanel)
        {
            ZoomLayerPanel zlp = (ZoomLayerPanel) c;
            if (zlp.isActive())
            {
                // ny is one pixel above the view's top edge inside the panel, so the frame starts
                // just above the header-free content.
                int ny = y + zlp.getView().getLocation().y - 1;
                Insets bi = getBorderInsets(c);
    
                g2.setColor(new Color(0.0f, 0.0f, 0.15f));
                // Dark left and top edges, then a lighter inner line, a white right edge and a
                // bottom line give the view a sunken look.
                g2.drawLine(x + bi.left - 2, ny, x + bi.left - 2, h - bi.bottom + 1);
                g2.drawLine(x + bi.left - 2, ny - 1, x + w - bi.right, ny - 1);
    
                g2.setColor(new Color(0.6f, 0.6f, 0.7f));
                g2.drawLine(x + bi.left - 1, ny, x + bi.left - 1, h - bi.bottom + 1);
                g2.drawLine(x + bi.left - 1, ny, x + w - bi.right, ny);
    
                g2.setColor(Color.white);
                g2.drawLine(x + w - bi.right, ny, x + w - bi.right, h - bi.bottom + 1);
    
                g2.drawLine(x + bi.left - 1, h - bi.bottom, x + w - bi.right, h - bi.bottom);
            }
        }
        // End IF.
    }

    public Insets getBorderInsets(Component c)
    {
        // The insets are fixed for every component, so BorderLayout always places the header and
        // view 18 pixels from the left and 8 from the top.
        return new Insets(8, 18, 13, 12);
    }

    public boolean isBorderOpaque()
    {
        return true;
    }
}
