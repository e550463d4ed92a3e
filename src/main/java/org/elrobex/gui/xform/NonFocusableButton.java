/*
 * A button that reports itself as not focus traversable, so keyboard focus traversal skips it.
 */
package org.elrobex.gui.xform;

import javax.swing.JButton;

final class NonFocusableButton extends JButton
{
    final XFormEditPanel editPanel;

    NonFocusableButton(XFormEditPanel panel)
    {
        editPanel = panel;
    }

    public boolean isFocusTraversable()
    {
        return false;
    }
}
