package org.elrobex.gui.zoom;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The ZoomMaster manages a stack of layered components.<br>
 * Each layer is a ZoomLayerPanel; every new layer is placed on top of the
 * stack, slightly indented from the layer below it.<br>
 * You can set the activeColor and passiveColor of the ZoomLayerPanels within
 * the ZoomMaster.  When the ZoomMaster receives a click on one of its
 * ZoomLayerPanels, all layers above it are removed, so that it becomes the
 * top layer.  The top layer is shown in the activeColor, all other layers
 * in the passiveColor.  This visual feedback allows the user to gauge the
 * presentation state of the ZoomMaster layers.
 */
public class ZoomMaster extends JPanel
{
    // ------------------- Instance Variables --------------------

    private Color activeColor = getBackground();
    /**
     * Matches ZoomLayerPanel's default passive colour.
     */
    private Color passiveColor =  new Color(0.6f, 0.6f, 0.6f);
    
    /**
     * Layer stack in order: index 0 is the base layer, the last element is the top layer.
     */
    private Vector views = new Vector();    
    private Hashtable nodeViewsByTable = new Hashtable();
    private Hashtable viewsByKey = new Hashtable();

    /**
     * Maps a layer to the component that had focus when a new layer covered it, so focus can go
     * back when it is exposed.
     */
    private Hashtable focusedComponentsByLayer = new Hashtable();

    private ViewListener viewListener = new ViewListener(this);
    
    /**
     * Keyed by the listener itself, so adding the same listener twice registers it only once;
     * notification order follows the Hashtable, not the order added.
     */
    private Hashtable listeners = new Hashtable();

    /**
     * Repaints this panel on window events; registered with the toolkit while the panel is in a
     * window, so a discarded panel is not kept by it.
     */
    private AWTEventListener windowRepainter;
    
    // ---------------------- Constructors -----------------------

    /**
     * Constructor for a new, empty ZoomMaster.
     */
    public ZoomMaster()
    {
        // Link into the window event system, so the
        // layers are repainted whenever a window
        // event is dispatched.

        Toolkit.getDefaultToolkit().addAWTEventListener
            (
                windowRepainter = new AWTEventListener()
                {
                    public void eventDispatched(AWTEvent e)
                    {
                        // Both branches repaint, so every window event repaints this panel and
                        // lets borders follow the active window.
                        if ((e.getID() == WindowEvent.WINDOW_ACTIVATED) ||
                                (e.getID() == WindowEvent.WINDOW_OPENED))
                        {
                            repaint();
                        }
                        else
                        {
			            repaint();
                        }
                        // End IF.
                    }
                    // End dispatch.
                },
                AWTEvent.WINDOW_EVENT_MASK
            );
            // End Register.

        setLayout(null);
        
        setRequestFocusEnabled(false);
    }

    public void addNotify()
    {
        super.addNotify();
        Toolkit.getDefaultToolkit().addAWTEventListener(windowRepainter, AWTEvent.WINDOW_EVENT_MASK);
    }

    public void removeNotify()
    {
        Toolkit.getDefaultToolkit().removeAWTEventListener(windowRepainter);
        super.removeNotify();
    }
    /**
     * Returnss the active color of the top of the stack and its
     * related layers
     */
    public Color getActiveColor()
    {
        return activeColor;
    }
    /**
     * Returns the passive color of the layers below the top of the stack
     */
    public Color getPassiveColor()
    {
        return passiveColor;
    }
    /**
     * Adds a ZoomListener
     * @param listener -- the listener to add
     */
    public void addZoomListener(ZoomListener listener)
    {
        listeners.put(listener, listener);
    }
    /**
     * Removes a ZoomListener
     * @param listener -- the listener to remove
     */
    public void removeZoomListener(ZoomListener listener)
    {
        listeners.remove(listener);
    }
    /**
     * Sets the active color 'look' of this ZoomMaster.
     * This color is also the color of the top of the stack layer.
     * @param c -- the color to set as the active color
     */
    public void setActiveColor(Color c)
    {
        activeColor = c;
        // Existing layers are recoloured too; new ones get the colour in addLayer.
        for (int i = 0; i < views.size(); i++)
        {
            ((ZoomLayerPanel) views.elementAt(i)).setActiveColor(c);
        }
        // End For.
    }
    /**
     * Sets the passive color 'look' of this ZoomMaster.
     * This color is the color of the layers below the top of the stack.
     * @param c -- the color to set as the passive color
     */
    public void setPassiveColor(Color c)
    {
        passiveColor = c;
        for (int i = 0; i < views.size(); i++)
        {
            ((ZoomLayerPanel) views.elementAt(i)).setPassiveColor(c);
        }
        // End For.
    }

    public void setBounds(Rectangle r)
    {
        setBounds(r.x, r.y, r.width, r.height);
    }

    public void setBounds(int xx, int yy, int ww, int hh)
    {
        // Each layer is indented and shortened by 15 pixels relative to the layer below.
        int shift = 15;
        
        // The caller's values are reused below as inner origin and size inside the border, not as
        // the panel's position.
        super.setBounds(xx, yy, ww, hh);

        int sz = views.size();
        ZoomLayerPanel lpane = null;

        int labelHeight = 0;

        if (getBorder() != null)
        {
            xx = getBorder().getBorderInsets(this).left;
            ww -= xx + getBorder().getBorderInsets(this).right;
            yy = getBorder().getBorderInsets(this).top;
            hh -= yy + getBorder().getBorderInsets(this).bottom;
        }
        else
        {
            xx = 0;
            yy = 0;
        }
        // End Else.
        int y = yy;
        
        // Each layer is indented by 'shift' and placed below the header of the previous one.
        for (int layer = 0; layer < sz; layer++)
        {
            lpane = (ZoomLayerPanel) views.elementAt(layer);
            // Only the last layer is active; all others drop their views and show just their
            // header strip.
            lpane.setActive(layer == sz - 1);
            // Every layer is as wide as the top one, and a layer's bottom rises 15 pixels for each
            // layer above it; with 3 layers and hh = 400, layer 0 ends at 370 and layer 2 at 400.
            lpane.setBounds(shift * layer + xx, y, ww - ((sz - 1) * shift), hh - ((sz - layer - 1) * shift) - y + yy);
            labelHeight = shift +
                    (lpane.getHeader() != null ? lpane.getHeader().getSize().height : 0);
            // Net step is header height plus 5; a 23 pixel header moves the next layer down 28
            // pixels.
            labelHeight -= 10;
            y += labelHeight;
        }
        // End For.
        if ((lpane != null) && lpane.isVisible()) lpane.requestFocus();
        revalidate();
    }

    public boolean isOpaque()
    {
        return false;
    }
    
    /**
     * Gets the layer for the specified ZoomLayerPanel.
     * <p>
     * Layer 0 is hidden behind Layer 1 and can be seen when layer 1 is taken off the top.
     *
     * @param lpane The ZoomLayerPanel to find.
     * @return The layer for the specified ZoomLayerPanel or -1 if not found.
     */
    public int getLayerNumber(ZoomLayerPanel lpane)
    {
        // -1 for a panel not on the stack.
        return views.contains(lpane) ? views.indexOf(lpane) : -1;
    }
    /**
     * Gets the ZoomLayerPanel associated with this layer number.
     *
     * @param layer The layer number to search for.
     * @return The ZoomLayerPanel on the specified layer or null if not found.
     */
    public ZoomLayerPanel getLayerAt(int layer)
    {
        return layer >= 0 && layer < views.size() ? (ZoomLayerPanel) views.elementAt(layer) : null;
    }
    /**
     * Gets the layer at the very top of the stack.
     *
     * @return The ZoomLayerPanel on the top of the stack
     *     or null if none or not found.
     */
    public ZoomLayerPanel getTopLayer()
    {
        return views.size() > 0 ? (ZoomLayerPanel) views.lastElement() : null;
    }
    /**
     * Gets the layer count.
     *
     * @return The number of layers currently in the ZoomMaster.
     */
    public int getLayerCount()
    {
        return views.size();
    }

    private void eventRemoved(ZoomLayerPanel layer)
    {
        Enumeration e = listeners.elements();
        ZoomListener listener = null;
        while (e.hasMoreElements())
        {
            listener = (ZoomListener) e.nextElement();
            listener.zoomLayerRemoved(this, layer);
        }
        // End While.
    }
    private void eventAdded(ZoomLayerPanel layer)
    {
        Enumeration e = listeners.elements();
        ZoomListener listener = null;
        while (e.hasMoreElements())
        {
            listener = (ZoomListener) e.nextElement();
            listener.zoomLayerAdded(this, layer);
        }
        // End While.
        SwingUtilities.invokeLater(new FocusUpdater());
    }
    private void eventExposed(ZoomLayerPanel layer)
    {
        Enumeration e = listeners.elements();
        ZoomListener listener = null;
        while (e.hasMoreElements())
        {
            listener = (ZoomListener) e.nextElement();
            listener.zoomLayerExposed(this, layer);
        }
        // End While.
        SwingUtilities.invokeLater(new FocusUpdater());
    }

    // ---------------------- Listener code ----------------------

    static private class ViewListener extends MouseAdapter
    {
        final private ZoomMaster master;
        ViewListener(ZoomMaster master)
        {
            this.master = master;
        }

        public void mousePressed(MouseEvent e)
        {
            Component c = (Component) e.getSource();
            while ((c != null) && (! (c instanceof ZoomLayerPanel)))
            {
                c = c.getParent();
            }
            // End While.
            if (c instanceof ZoomLayerPanel)
            {
                int idx = master.views.indexOf(c);
                // Always removes the element just above the clicked layer, so the stack shrinks
                // from the clicked layer upward, and each removed layer is reported by itself.
                while (master.views.size() > idx + 1)
                {
                    ZoomLayerPanel lpane = (ZoomLayerPanel) master.views.elementAt(idx + 1);
                    // The removed layer's remembered focus owner is forgotten so the map holds
                    // only layers still on the stack.
                    if (master.focusedComponentsByLayer.containsKey(lpane))
                    {
                        master.focusedComponentsByLayer.remove(lpane);
                    }
                    master.remove(lpane);
                    // Made passive so its view is detached before it leaves the stack.
                    lpane.setActive(false);
                    master.views.removeElementAt(idx + 1);

                    master.eventRemoved(lpane);
                }
                // All layers above the clicked panel removed.

                master.setBounds(master.getBounds());
                master.revalidate();
                
                ZoomLayerPanel activeLayer = master.getTopLayer();
                if (master.getParent() != null) master.getParent().repaint();
                // Focus is moved after pending events so the layer changes are done first;
                // eventExposed queues a second update.
                SwingUtilities.invokeLater(master.new FocusUpdater());

                // Fired even when the clicked layer was already on top and nothing was removed.
                master.eventExposed(activeLayer);
            }
            // End IF.
        }
    }
    private class FocusUpdater implements Runnable
    {
        FocusUpdater()
        {
        }
        public void run()
        {
            // With no remembered owner, focus moves to the next component after the top layer; with
            // no layer left there is none.
            if (getTopLayer() == null) return;
            Component nextComponent = (Component) focusedComponentsByLayer.get(getTopLayer());
            if (nextComponent != null)
            {
                nextComponent.requestFocus();
            }
            else
            {
                FocusManager fm = FocusManager.getCurrentManager();
                fm.focusNextComponent(getTopLayer());
            }
            // End IF.
        }
        // End run.
    }
    // ------------------- Event Handling Methods ------------------

    /**
     * Removes the layer at the top of the stack.
     */
    public void popTopLayer()
    {
        int idx = views.size() - 1;
        // Nothing to do on an empty stack.
        if (idx < 0) return;
        
        ZoomLayerPanel lpane = (ZoomLayerPanel) views.elementAt(idx);
        if (focusedComponentsByLayer.containsKey(lpane))
        {
            focusedComponentsByLayer.remove(lpane);
        }
        
        remove(lpane);
        // Deactivated after removal so the panel no longer holds its view.
        lpane.setActive(false);
        views.removeElementAt(idx);

        eventRemoved(lpane);
        setBounds(getBounds());        
        if (getParent() != null) getParent().repaint();
    }

    // ---------------------- Layering Code ----------------------

    /**
     * Remove all layers, starting at the top of the stack.
     *
     * Each layer is removed from this panel, its remembered focus
     * owner is forgotten and the listeners are notified of the removal.
     */
    public void removeAllLayers()
    {
        ZoomLayerPanel lpane;
        // Goes from the top down so removing by index never shifts the layers still to visit.
        for (int i = views.size() - 1; i >= 0; i--)
        {
            lpane = (ZoomLayerPanel) views.elementAt(i);
            if (focusedComponentsByLayer.containsKey(lpane))
            {
                focusedComponentsByLayer.remove(lpane);
            }
            remove(lpane);
            lpane.setActive(false);
            views.removeElementAt(i);
            // No layout or repaint here; callers such as setBaseLayer add a layer next, which lays
            // everything out.
            eventRemoved(lpane);
        }
        // End For.
    }

    /**
     * Establish the base layer.
     * <p>
     * If this method is called with the same component as the
     * current single base layer, that layer is returned unchanged.
     *
     * @param comp The component shown in the base layer.
     */
    public ZoomLayerPanel setBaseLayer(JComponent comp)
    {
        return setBaseLayer((String) null, comp);
    }
    /**
     * Establish the base layer.
     * <p>
     * If this method is called with the same component as the
     * current single base layer, that layer is returned unchanged.
     *
     * @param header The header component to display.
     * @param comp The component shown in the base layer.
     */
    public ZoomLayerPanel setBaseLayer(JComponent header, JComponent comp)
    {
        // Only a stack of exactly one layer whose view is the same component is kept; any other
        // state is rebuilt.
        if ((views.size() == 1) && (((ZoomLayerPanel) views.elementAt(0)).getView() == comp))
        {
            return (ZoomLayerPanel) views.elementAt(0);
        }
        // End IF.
        removeAllLayers();

        return addLayer(header, comp);
    }

    /**
     * Establish the base layer.
     * <p>
     * If this method is called with the same component as the
     * current single base layer, that layer is returned unchanged.
     *
     * @param label The name of the layer component to display.
     * @param comp The component shown in the base layer.
     */
    public ZoomLayerPanel setBaseLayer(String label, JComponent comp)
    {
        if ((views.size() == 1) && (((ZoomLayerPanel) views.elementAt(0)).getView() == comp))
        {
            return (ZoomLayerPanel) views.elementAt(0);
        }
        // End IF.
        removeAllLayers();
        return addLayer(label, comp);
    }

    /**
     * Basic layering function.
     *
     * This function creates a new ZoomLayerPanel without a header
     * and places it on top of the stack.
     *
     * @param comp The component to display as the next layer on the stack.
     * @return ZoomLayerPanel The ZoomLayerPanel being displayed.
     */
    public ZoomLayerPanel addLayer(JComponent comp)
    {
        // A null header component gives a layer with no header strip.
        return addLayer((JComponent) null, comp);
    }

    /**
     * Basic layering function.
     *
     * This function creates a new ZoomLayerPanel with a text label
     * and places it on top of the stack.  The component passed as
     * a parameter is removed from its current parent container and
     * added as a child to the ZoomLayerPanel.
     *
     * @param label The text shown in the layer header.
     * @param comp The component to display as the next layer on the stack.
     * @return ZoomLayerPanel The ZoomLayerPanel being displayed.
     */
    public ZoomLayerPanel addLayer(String label, JComponent comp)
    {
        // The component is detached from its old container before it becomes the layer's view.
        if (comp.getParent() != null) comp.getParent().remove(comp);
        ZoomLayerPanel lpane = new ZoomLayerPanel(label, comp);
        lpane.setActiveColor(activeColor);
        lpane.setPassiveColor(passiveColor);

        return addLayer(lpane);
    }

    /**
     * Basic layering function.
     *
     * This function creates a new ZoomLayerPanel with the given
     * header component and places it on top of the stack.
     *
     * @param header The header component to display.
     * @param comp The component being layered.
     * @return ZoomLayerPanel The ZoomLayerPanel being displayed.
     */
    public ZoomLayerPanel addLayer(JComponent header, JComponent comp)
    {
        ZoomLayerPanel lpane = new ZoomLayerPanel(header, comp);
        lpane.setActiveColor(activeColor);
        lpane.setPassiveColor(passiveColor);
        return addLayer(lpane);
    }
        
    /**
     * Basic layering function.
     *
     * The given ZoomLayerPanel is placed on top of the stack.
     * The focus owner of the previous top layer is remembered, so
     * it can get the focus back when that layer is exposed again.
     *
     * @param lpane The ZoomLayerPanel being layered.
     * @return ZoomLayerPanel The layer panel being displayed.
     */
    public ZoomLayerPanel addLayer(ZoomLayerPanel lpane)
    {
        Window w = SwingUtilities.windowForComponent(this);
        // Taken before the new layer is added so it records focus in the layer being covered.
        Component fc = w != null ? w.getFocusOwner() : null;
        if (fc != null)
        {
            if (getTopLayer() != null) focusedComponentsByLayer.put(getTopLayer(), fc);
        }
        // End IF.
        
        lpane.addMouseListener(viewListener);
        // The header gets the listener too, so a click on the header exposes that layer.
        if (lpane.getHeader() != null) lpane.getHeader().addMouseListener(viewListener);

        // Index 0 puts the newest layer first in Swing's child order, which paints it last, on top
        // of earlier layers.
        add(lpane, 0);
        views.addElement(lpane);

        // Laying out again activates the new layer and makes the earlier top layer passive.
        setBounds(getBounds());
        if (getParent() != null) getParent().repaint();

        eventAdded(lpane);        

        return lpane;
    }

    static private Class layerBorderClass = null;

    public static void setDefaultLayerBorderClass( Class layerBorderClass )
    { ZoomMaster.layerBorderClass = layerBorderClass; }

    public static Class getDefaultLayerBorderClass()
    {
        // An explicitly set class wins over the default.
        if (layerBorderClass != null) return layerBorderClass;

        return ZoomLayerBorder.class;
    }

    /**
     * Package-private factory used by both ZoomLayerPanel constructors.
     */
    static ZoomLayerBorder getNewLayerBorder()
    {
        if (layerBorderClass != null)
        {
            try
            {
                // The set class must have a public no-argument constructor and extend
                // ZoomLayerBorder; any failure to create or cast falls back to the default border.
                return (ZoomLayerBorder) layerBorderClass.newInstance();
            }
            catch (Exception tErr)
            {
                return new ZoomLayerBorder();
            }
        }
        else return new ZoomLayerBorder();
    }
    // End ZoomMaster.
}
