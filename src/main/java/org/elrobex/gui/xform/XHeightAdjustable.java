package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.border.Border;

/**
 * A component whose height stretches to share the vertical space left over in its form.
 */
public abstract class XHeightAdjustable extends XComponent
{
    /**
     * Gets the minimum height for use in layout.
     */
    public int getMinimumHeight()
    {
        return 50;
    }

    /**
     * Gets the minimum size for use in layout.
     */
    public Dimension getMinimumSize()
    {
        return new Dimension(25, getMinimumHeight());
    }

    /**
     * Gets the maximum height for use in layout.
     */
    public int getMaximumHeight()
    {
        // The upper height bound for layout is 20000.
        return 20000;
    }

    /**
     * Gets the preferred height.
     */
    public int getPreferredHeight()
    {
        return getMinimumHeight();
    }

    /**
     * Returns the preferred size for layout purposes.
     */
    public Dimension getPreferredSize()
    {
        // h stays 0 when the parent is not an XForm, so the minimum height is returned.
        double h = 0;
        if (getParent() instanceof XForm)
        {
            // My parent is a form, start with the height available to it
            // and then count up heights of me and my siblings.
            XForm form = (XForm) getParent();
            int spacing = form.getSpacing();

            // Use what is left after taking out the preferred heights
            // of all components and the spacing between them.
            Component[] cs = getParent().getComponents();

            // Determine margins on the form.
            h = getParent().getParent().getSize().height;
            // Available height is the height of the form's parent, minus the form's top and bottom
            // border insets.
            JComponent jc = (JComponent) getParent();
            Border b = jc.getBorder();
            if (b != null)
            {
                h = h - b.getBorderInsets(jc).top;
                h = h - b.getBorderInsets(jc).bottom;
            }

            // Subtract out the preferred height for each component
            // If it is heightAdjustable, add one to the count.
            if (cs.length > 1)
            {
                // If there is more than one sibling in the parent,
                // calculate the preferredHeight, otherwise just
                // use the available height.
                int numHA = 0;
                // Each child's preferred height is subtracted, plus one spacing after every child
                // except the last. A single child skips this and takes the whole available height.
                for (int i = 0; i < cs.length; i++)
                {
                    if (cs[i] instanceof XHeightAdjustable)
                    {
                        XHeightAdjustable ha = (XHeightAdjustable) cs[i];
                        numHA++;
                        h = h - ha.getPreferredHeight();
                        if (i < cs.length - 1)
                        {
                            h = h - spacing;
                        }
                    }
                    else
                    {
                        h = h - cs[i].getPreferredSize().height;
                        if (i < cs.length - 1)
                        {
                            h = h - spacing;
                        }
                    }
                }
                if (h > 0)
                {
                    // The leftover is shared equally among the height-adjustable children. numHA
                    // is at least 1, because this component is one of them. Example: 600
                    // available, spacing 5, one fixed child of 100 and two adjustable children of
                    // 50 leave 390, so each gets 195 + 50 = 245.
                    h = h / numHA + getPreferredHeight();
                }
                else
                {
                    // With no leftover, the component falls back to its own preferred height.
                    h = getPreferredHeight();
                }
            }
        }
        // Enforce minimum height.
        h = Math.max(h, getMinimumHeight());
        // The current width is kept, and the height is truncated to an int.
        return new Dimension(getSize().width, (int) h);
    }
}
