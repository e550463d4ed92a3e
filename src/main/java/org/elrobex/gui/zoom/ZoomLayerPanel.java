/*
 * A single layer in a ZoomMaster stack: a BorderLayout panel with the content view in the center
 * and an optional header in the north, framed by a border from ZoomMaster.getNewLayerBorder.
 * ZoomMaster's layout calls setActive on each layer, with true only for the top one. Activation
 * re-adds the view and applies the active colors, and deactivation removes the view so only the
 * header and frame remain. The text-label constructor uses a private LayerLabel that paints its
 * own text and reads the owner's font and active flag directly.
 */
package org.elrobex.gui.zoom;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.metal.MetalBorders;

/**
 * A new presentation layer to be added to a ZoomMaster component.
 * <p>
 * A new layer can be created by calling the
 * {@link org.elrobex.gui.zoom.ZoomMaster#addLayer ZoomMaster.addLayer}
 * method.
 */
public class ZoomLayerPanel extends JPanel
{
    // ------------------- Instance Variables --------------------

    private Object userObject = null;
    
    /**
     * Active and passive colors are normally overwritten by ZoomMaster right after construction
     * through the setters below.
     */
    private Color activeColor =  Color.lightGray;
    private Color activeLineColor =  Color.black;
    
    private Color passiveColor =  new Color(0.6f, 0.6f, 0.6f);
    private Color passiveLineColor =  Color.gray;

    private JComponent view, header;
    private boolean active = false;

    Font headerFont = new Font("SansSerif", Font.BOLD, 18);

    public void setActiveColor(Color c)
    {
        activeColor = c;
        // The line color is three steps darker; with Color.darker scaling by 0.7, a channel of 200
        // becomes 140, 98, then 68.
        activeLineColor = c.darker().darker().darker();
    }
    
    public void setPassiveColor(Color c)
    {
        passiveColor = c;
        // Brightening three times and then darkening once brings mid greys near the top; a channel
        // of 153 becomes 218, 255, 255, then 178.
        passiveLineColor = c.brighter().brighter().brighter();
        passiveLineColor = passiveLineColor.darker();
    }
    
    /**
     * Only a JLabel header takes the text, but every header is resized to 10 pixels high for a
     * null or empty label and 23 otherwise. The panel must already have a parent, because the
     * parent's width sizes the header.
     */
    public void setLabel(String label)
    {
        if (header == null) return;
        
        if (header instanceof JLabel) ((JLabel) header).setText(label);


        // The preferred height is taken before resizing so the layout is redone only if it
        // actually changed.
        int preHeight = getPreferredSize().height;
        
        if ((label == null) || (label.length() <= 0))
        {
            header.setSize(new Dimension(getParent().getSize().width, 10));
            header.setPreferredSize(new Dimension(100, 10));
            header.setMinimumSize(new Dimension(100, 10));
        }
        else
        {
            header.setSize(new Dimension(getParent().getSize().width, 23));
            header.setPreferredSize(new Dimension(100, 23));
            header.setMinimumSize(new Dimension(100, 23));
        }
        // End IF.
        
        if (preHeight != getPreferredSize().height) revalidate();

        // The repaint is needed because LayerLabel.setText only stores the text and does not
        // repaint by itself.
        if (header != null) header.repaint();
    }

    /**
     * Creates a new layer with a text label as its header.
     * <p>
     * The <code>view</code> will be used as the content of the layer.
     *
     * @param label -- the text shown in the layer header
     * @param view -- the view component that provides the content of the layer
     */
    public ZoomLayerPanel(String label, JComponent view)
    {
        this.view = view;
        
        // A scroll pane with the Metal look's default border gets a raised bevel instead.
        if ((view instanceof JScrollPane) &&
                (view.getBorder() instanceof MetalBorders.ScrollPaneBorder))
        {
            view.setBorder(new BevelBorder(BevelBorder.RAISED));
        }
        // End IF.
        setLayout(new BorderLayout());
        add("Center", view);

        // The label header is always created, even for a null label; the empty case only shrinks
        // it to 10 pixels.
        header = new LayerLabel(this, label);
        header.setForeground(new Color(0.2f, 0.4f, 0.4f));

        header.setRequestFocusEnabled(false);
        if ((label == null) || (label.length() <= 0))
        {
            header.setPreferredSize(new Dimension(100, 10));
            header.setMinimumSize(new Dimension(100, 10));
        }
        else
        {
            header.setPreferredSize(new Dimension(100, 23));
            header.setMinimumSize(new Dimension(100, 23));
        }
        // End IF.
        add("North", header);

        // A custom border class set on ZoomMaster is used here, and it must still be a
        // ZoomLayerBorder for the cast below.
        setBorder(ZoomMaster.getNewLayerBorder());
        
        ((ZoomLayerBorder) getBorder()).setColor(activeColor);
        
        // The panel takes the view's background until setActive replaces both with the active or
        // passive color.
        setBackground(view.getBackground());
        
        setRequestFocusEnabled(false);
    }

    /**
     * Creates a new layer with the specified header component and content view component.
     */
    public ZoomLayerPanel(JComponent header, JComponent view)
    {
        // Here the header may be null; then nothing is added to the north, and ZoomMaster spaces
        // the layers by the indent alone.
        this.view = view;
        this.header = header;
        
        setLayout(new BorderLayout());
        add("Center", view);
        
        if (this.header != null) this.header.setRequestFocusEnabled(false);
        
        if (this.header != null) add("North", header);
        
        setBorder(ZoomMaster.getNewLayerBorder());

        setBackground(view.getBackground());
    }
    /**
     * Gets the header component.
     */
    public JComponent getHeader()
    {
        return header;
    }

    /**
     * Gets the view component.
     */
    public JComponent getView()
    {
        return view;
    }

    /**
     * Set the active state.
     * <p>
     * An active layer shows its view; a passive layer removes it.
     */
    public void setActive(boolean active)
    {
        // The flag is read by LayerLabel.paint and by ZoomLayerBorder, so it must be set before
        // anything repaints.
        this.active = active;
        
        if (active)
        {
            // The parent check keeps an active layer from adding its view a second time.
            if (view.getParent() != this)
            {
                add("Center", view);
            }
            // End IF.

            if (header != null) header.setBackground(activeColor);
            if (header != null) header.setForeground(activeLineColor);
            if (getBorder() instanceof ZoomLayerBorder)
                ((ZoomLayerBorder) getBorder()).setColor(activeColor);
        }
        else
        {
            if (header != null) header.setBackground(passiveColor);
            if (header != null) header.setForeground(passiveLineColor);
            if (getBorder() instanceof ZoomLayerBorder)
                ((ZoomLayerBorder) getBorder()).setColor(passiveColor);
            if (view.getParent() == this)
            {
                // Removing the view leaves a passive layer showing only its header and frame
                // beneath the layers above it.
                remove(view);
            }
            // End IF.
        }
        // End IF.
        setBackground(active ? activeColor : passiveColor);
        view.setBackground(active ? activeColor : passiveColor);
    }

    /**
     * Returns true if the layer is active
     */
    public boolean isActive()
    {
        return active;
    }

    public void requestFocus()
    {
        // Focus requests are passed on to the next component, so the panel itself never keeps
        // focus.
        transferFocus();
    }

    public boolean isOpaque()
    {
        // The panel is not opaque, so the rounded border and the layers beneath show through its
        // corners.
        return false;
    }

    /**
     * Gets the user object associated with this layer.
     */
    public Object getUserObject()
    {
        return userObject;
    }

    /**
     * Sets the user object associated with this layer.
     */
    public void setUserObject(Object userObject)
    {
        this.userObject = userObject;
    }

    /**
     * Gets the ZoomMaster associated with this layer
     */
    public ZoomMaster getZoomMaster()
    {
        // Returns null when the panel is not a direct child of a ZoomMaster.
        return getParent() instanceof ZoomMaster ? (ZoomMaster) getParent() : null;
    }

    public static void setDefaultLabelBorder( Border b )
    {
        defaultLabelBorder = b;
    }
    public static Border getDefaultLabelBorder()
    {
        return defaultLabelBorder;
    }

    /**
     * LayerLabel copies this default only in its constructor, so changing it later does not affect
     * existing labels; null leaves the label's border unset.
     */
    static private Border defaultLabelBorder = new EmptyBorder( 0, 0, 0, 0 );

    static private class LayerLabel extends JLabel
    {
        /**
         * The text is kept in this field, and getText and setText are overridden, so changing it
         * fires no property change or repaint.
         */
        private String text = "";
        
        final private ZoomLayerPanel owner;
        
        LayerLabel( ZoomLayerPanel owner, String label )
        {
            this.owner = owner;
            
            this.text = label;
            if (defaultLabelBorder != null) setBorder(defaultLabelBorder);
        }

        /**
         * The label is never reached by focus traversal.
         */
        public boolean isFocusTraversable()
        {
            return false;
        }

        public void paint(Graphics g)
        {
            // The border's left inset shifts the text; with no border the text starts at x 0.
            Insets i = new Insets(0, 0, 0, 0);
            if (getBorder() != null) i = getBorder().getBorderInsets( this );

            String text = getText();
            if (text == null) text = "";

            // Paint in the text.

            RenderingHints old = ((Graphics2D) g).getRenderingHints();
            // Antialiasing and fractional metrics apply only while the text is drawn, and the old
            // hints are restored afterwards.
            RenderingHints hints = new RenderingHints(RenderingHints.KEY_ANTIALIASING,
                                                      RenderingHints.VALUE_ANTIALIAS_ON);
            hints.add(new RenderingHints(RenderingHints.KEY_FRACTIONALMETRICS,
                                         RenderingHints.VALUE_FRACTIONALMETRICS_ON));
            ((Graphics2D) g).setRenderingHints(hints);

            g.setFont(owner.headerFont);
            
            g.setColor(owner.active ? Color.white : Color.lightGray );
            // A light copy at baseline 13 and a dark copy one pixel right and down at baseline 14
            // give an embossed look; both colors follow the owner's active flag.
            g.drawString(text, i.left, 13);

            g.setColor(owner.active ? new Color(32, 32, 64) : Color.darkGray);
            g.drawString(text, i.left + 1, 14);

            ((Graphics2D) g).setRenderingHints(old);
        }

        public String getText() { return text; }
        public void   setText( String text ) { this.text = text; }
    }
}
