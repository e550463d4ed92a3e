/*
 * Forwards mouse releases on an editable form to its edit panel's select method, so clicks on the
 * form drive selection.
 */
package org.elrobex.gui.xform;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class EditableFormMouseHandler extends MouseAdapter
{
    final XFormEditPanel.EditableForm editableForm;

    EditableFormMouseHandler(XFormEditPanel.EditableForm form)
    {
        editableForm = form;
    }

    public void mouseReleased(MouseEvent e)
    {
        editableForm.editPanel.select(e);
    }
}
