/*
 * Drives the editor through the Program helpers as a user would, with clicks, keys, menus and
 * dialogs. It checks the edge cases of selection, moves of several controls, converting the last
 * control, cancelled dialogs, modification tracking, missing title strings, the close prompt and a
 * save-then-reopen round trip. Each test starts under its own process name, and every window is
 * disposed after each test.
 */
package org.elrobex.gui.xform;

import static java.awt.event.InputEvent.BUTTON3_MASK;
import static java.awt.event.InputEvent.CTRL_MASK;
import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.*;
import static org.elrobex.gui.xform.Program.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.swing.JDialog;

import org.elrobex.xml.XMLDocument;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLElement;
import org.junit.After;
import org.junit.Test;

/** The rules that the editing jobs rest on, through the program as XPad starts it. */
public class EditingRulesTest {

    @After
    public void closeWindows() throws Exception {
        disposeAll();
    }

    @Test
    public void selectionStopsAtBothEndsAndShiftGrowsItToTheFirstSelected() throws Exception {
        // The controls start as priority, description, attachment, customer, reviewer, remarks and
        // the submit, whose id is empty; moving past either end empties the selection rather than
        // wrapping.
        Program p = start("ends");
        p.key(VK_HOME, 0);
        assertEquals(Arrays.asList("priority"), p.selected());
        p.key(VK_UP, SHIFT_MASK);
        assertEquals(Arrays.asList(), p.selected());
        p.key(VK_END, 0);
        assertEquals(Arrays.asList(""), p.selected());
        p.key(VK_DOWN, 0);
        assertEquals(Arrays.asList(), p.selected());
        p.key(VK_UP, 0);
        assertEquals(Arrays.asList(""), p.selected());

        click(p.component("customer"), 1, 0).await();
        // Shift+Up from customer adds attachment above it, with the clicked control staying first;
        // Shift+Home then adds priority and description up to the top.
        p.key(VK_UP, SHIFT_MASK);
        assertEquals(Arrays.asList("customer", "attachment"), p.selected());
        p.key(VK_HOME, SHIFT_MASK);
        assertEquals(Arrays.asList("customer", "attachment", "priority", "description"),
            p.selected());
        click(p.component("reviewer"), 1, 0).await();
        p.key(VK_END, SHIFT_MASK);
        assertEquals(Arrays.asList("reviewer", "", "remarks"), p.selected());
        p.key(VK_DOWN, SHIFT_MASK);
        assertEquals(Arrays.asList(), p.selected());
    }

    @Test
    public void selectedControlsMoveAsABlock() throws Exception {
        Program p = start("block");
        // With description and customer selected, three Ctrl+Up presses bring both to the top in
        // their order, and one Ctrl+Down moves both down one place together.
        click(p.component("description"), 1, 0).await();
        click(p.component("customer"), 1, CTRL_MASK).await();
        p.key(VK_UP, CTRL_MASK);
        p.key(VK_UP, CTRL_MASK);
        p.key(VK_UP, CTRL_MASK);
        assertEquals(Arrays.asList("textarea:description", "input:customer", "select1:priority",
            "input:attachment"), p.controls().subList(0, 4));
        p.key(VK_DOWN, CTRL_MASK);
        assertEquals(Arrays.asList("select1:priority", "textarea:description", "input:customer",
            "input:attachment"), p.controls().subList(0, 4));
        // Ctrl+End puts the pair below the submit, at places five and six, and a further Ctrl+Down
        // leaves them there.
        p.key(VK_END, CTRL_MASK);
        p.key(VK_DOWN, CTRL_MASK);
        assertEquals(Arrays.asList("textarea:description", "input:customer"),
            p.controls().subList(5, 7));
    }

    @Test
    public void theLastControlIsConvertedToo() throws Exception {
        Program p = start("last");
        // remarks is moved below the submit to the last place, then converted from textarea to
        // input there.
        click(p.component("remarks"), 1, 0).await();
        p.key(VK_END, CTRL_MASK);
        p.tool("Change Input or TextArea");
        assertEquals("input:remarks", p.controls().get(6));
    }

    @Test
    public void cancelRestoresTheLanguageStrings() throws Exception {
        Program p = start("cancel");
        // A right click opens the control's dialog. Its latch is passed to closed rather than
        // awaited, and language 1 is English and 2 Portuguese, as the field labels show.
        CountDownLatch done = click(p.component("customer"), 1, BUTTON3_MASK);
        JDialog dialog = dialog("customer");
        type(dialog, "Label English:", "Client");
        type(dialog, "Label Portuguese:", "Cliente");
        press(dialog, "Cancel");
        closed(dialog, done);
        assertEquals("customer", string(p.panel.getLangDocument1(), "customer"));
        assertEquals("customer", string(p.panel.getLangDocument2(), "customer"));

        // A double click on the form itself opens Form Properties, whose title lives in the string
        // named after the process, here cancel.
        done = click(p.panel.getTopForm(), 2, 0);
        dialog = dialog("Form Properties");
        type(dialog, "Title French:", "Revue");
        press(dialog, "Cancel");
        closed(dialog, done);
        assertEquals("cancel", string(p.panel.getLangDocument3(), "cancel"));
    }

    @Test
    public void aPropertyDialogEndsItsCompoundModification() throws Exception {
        Program p = start("compound");
        XMLDocument doc = (XMLDocument) p.panel.document;
        // Tracking is switched on only after the start, so loading adds nothing; after Okay and
        // one Delete, exactly one modification is expected on the stack.
        doc.setTrackingModifications(true);
        CountDownLatch done = click(p.component("customer"), 2, 0);
        JDialog dialog = dialog("customer");
        press(dialog, "Okay");
        closed(dialog, done);
        p.key(VK_DELETE, 0);
        assertEquals(1, doc.getModificationStackSize());
    }

    @Test
    public void theTitleFieldWorksWhenTheLanguageFilesLackTheProcessName() throws Exception {
        // The stored form has empty strings elements, so no string carries the process name and
        // the title field must start empty.
        post("untitled", "<xform><html xmlns:xf=\"http://www.w3.org/2002/xforms\"><head><xf:model/>"
            + "</head><body><xf:group/></body></html><strings/><strings/><strings/></xform>");
        Program p = start("untitled");
        CountDownLatch done = p.keyLater(VK_ENTER, 0);
        JDialog dialog = dialog("Form Properties");
        assertEquals("", field(dialog, "Title English:").getTextField().getText());
        type(dialog, "Title English:", "Untitled");
        press(dialog, "Okay");
        closed(dialog, done);
    }

    @Test
    public void closingAnEditedFormAsksYesNoOrCancel() throws Exception {
        Program p = start("ask");
        click(p.component("customer"), 1, 0).await();
        p.key(VK_DELETE, 0);
        // Deleting customer made the form edited, so Close asks. Cancel keeps the window and
        // stores nothing, and the server's answer still begins with <languages>.
        CountDownLatch done = p.menu("File", "Close");
        JDialog confirm = dialog("information");
        press(confirm, "Cancel");
        closed(confirm, done);
        assertTrue(p.frame.isDisplayable());
        assertTrue(post("ask", "").startsWith("<languages>"));

        done = p.menu("File", "Close");
        confirm = dialog("information");
        // Yes saves before closing, so the stored form no longer binds customer.
        press(confirm, "Yes");
        closed(confirm, done);
        assertFalse(p.frame.isDisplayable());
        assertFalse(post("ask", "").contains("bind=\"b customer\""));
    }

    @Test
    public void aSecondOpenImportsWhatTheFirstSavedWithPrefixesKept() throws Exception {
        Program p = start("again");
        click(p.component("customer"), 1, 0).await();
        p.tool("Change Input or TextArea");
        click(p.component("reviewer"), 1, 0).await();
        p.key(VK_DELETE, 0);
        p.menu("File", "Save").await();
        p.menu("File", "Close").await();

        Program q = start("again");
        assertEquals(Arrays.asList("select1:priority", "textarea:description",
            "input:attachment", "textarea:customer", "textarea:remarks", "submit:"),
            q.controls());
        // The xf prefix survives because saving writes each element's namespace prefix, and the
        // second save writes it again.
        assertEquals("xf", ((XMLElement) q.control("customer")).getNamespacePrefix());
        assertEquals("Error!", string(q.panel.getLangDocument1(), "alert"));
        assertFalse(XMLDriver.isDocumentEdited(q.panel.document));
        q.menu("File", "Save").await();
        String stored = post("again", "");
        assertTrue(stored.contains("<xf:textarea bind=\"b customer\""));
        assertTrue(stored.contains("<xf:bind id=\"b priority\""));
    }
}
