/*
 * Runs one test per editing job through the Program helpers. The jobs run from opening the window
 * and generating or importing a form, through selecting, moving, deleting and converting controls
 * and editing labels, titles and error messages, to saving, browsing, help and closing. Checks
 * read the form's elements, the Swing components shown for them, the three language documents, the
 * edited flag and the form stored on the server. Language 1 is English, 2 Portuguese and 3 French,
 * as the dialogs' field labels show. The project name is demo, and each test's process name
 * doubles as activity name and title string id.
 */
package org.elrobex.gui.xform;

import static java.awt.event.InputEvent.CTRL_MASK;
import static java.awt.event.InputEvent.SHIFT_MASK;
import static java.awt.event.KeyEvent.*;
import static org.elrobex.gui.xform.Program.*;
import static org.junit.Assert.*;

import java.awt.Window;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Element;

/** One test for each of the jobs 1 to 16 of PROJECT.md, through the program as XPad starts it. */
public class EditorJobsTest {

    @After
    public void closeWindows() throws Exception {
        disposeAll();
    }

    @Test
    public void job01StartOpensTheEditorWindow() throws Exception {
        Program p = start("job1");
        assertEquals("XForms Editor - xform.xhtml", p.frame.getTitle());
        assertEquals(640, p.frame.getWidth());
        assertEquals(560, p.frame.getHeight());
        assertEquals(150, p.frame.getX());
        assertEquals(50, p.frame.getY());
    }

    @Test
    public void job02GeneratesAFormAndLanguageFilesWhenTheServerHasNone() throws Exception {
        // With nothing stored for job2, a form is generated with one control per field in this
        // order and the submit last with an empty id.
        Program p = start("job2");
        assertEquals(Arrays.asList("select1:priority", "textarea:description", "input:attachment",
            "input:customer", "input:reviewer", "textarea:remarks", "submit:"), p.controls());
        Element priority = p.control("priority");
        assertEquals("project", priority.getAttribute("extattr"));
        assertEquals("b priority", priority.getAttribute("bind"));
        // The three choices each get their own bind in the model as well, checked below.
        assertEquals(3, XMLUtil.select(child(priority, "choices"), "item").length);
        assertEquals("yes", p.control("attachment").getAttribute("content"));
        assertEquals("activity", p.control("remarks").getAttribute("extattr"));
        Element model = child(p.root(), "head/model");
        Element bind = XMLUtil.selectFirstElement(model, "*[@id='b priority']");
        // Each bind points at the value of the property with the control's id; priority is
        // required and remarks is not.
        assertEquals("properties/property[@id='priority']/value", bind.getAttribute("nodeset"));
        assertEquals("true()", bind.getAttribute("required"));
        assertEquals(3, XMLUtil.select(model, "*[starts-with(@id,'b priority choice')]").length);
        assertEquals("false()", XMLUtil.selectFirstElement(model, "*[@id='b remarks']")
            .getAttribute("required"));

        // Defaults: the process-name string holds the process name and demo holds the project's
        // name per language. alert is Error!, submit is Submit, and a control's label is its id
        // until edited.
        assertEquals("job2", string(p.panel.getLangDocument1(), "job2"));
        assertEquals("Demo project", string(p.panel.getLangDocument1(), "demo"));
        assertEquals("Projeto demo", string(p.panel.getLangDocument2(), "demo"));
        assertEquals("Error!", string(p.panel.getLangDocument3(), "alert"));
        assertEquals("Submit", string(p.panel.getLangDocument3(), "submit"));
        assertEquals("remarks", string(p.panel.getLangDocument2(), "remarks"));
        assertFalse(XMLDriver.isDocumentEdited(p.panel.document));
    }

    @Test
    public void job03ImportsTheStoredFormAndLanguageFiles() throws Exception {
        // A stored form is used as it is: only its one control appears, in the XForms namespace,
        // with its stored strings.
        post("job3", "<xform><html xmlns=\"http://www.w3.org/2002/06/xhtml2\""
            + " xmlns:xf=\"http://www.w3.org/2002/xforms\"><head><xf:model/></head><body>"
            + "<xf:group><xf:input id=\"stored\" bind=\"b stored\">"
            + "<xf:label ref=\"instance('lang')/string[@id='stored']\"/></xf:input></xf:group>"
            + "</body></html><strings><string id=\"stored\">Kept</string></strings>"
            + "<strings><string id=\"stored\">Mantido</string></strings><strings/></xform>");
        Program p = start("job3");
        assertEquals(Arrays.asList("input:stored"), p.controls());
        assertEquals("http://www.w3.org/2002/xforms", p.control("stored").getNamespaceURI());
        assertEquals("Kept", string(p.panel.getLangDocument1(), "stored"));
        assertEquals("Mantido", string(p.panel.getLangDocument2(), "stored"));
    }

    @Test
    public void job04ShowsOneComponentPerControlWithTheProcessNameOnTheHeader() throws Exception {
        Program p = start("job4");
        // Components follow the controls in order, one class per control type; the customer
        // field's border shows its label, and the header shows the process name.
        XComponent[] c = p.components();
        assertEquals(Arrays.asList(XSelect1.class, XTextArea.class, XInput.class, XInput.class,
            XInput.class, XTextArea.class, XSubmit.class),
            Arrays.asList(Arrays.stream(c).map(Object::getClass).toArray()));
        assertEquals("customer", ((LabelBorder) c[3].getBorder()).getLabelString());
        assertEquals("submit", ((XSubmit) c[6]).getTextField().getText());
        assertEquals("job4", ((JLabel) p.panel.getEditingZoomMaster().getTopLayer().getHeader())
            .getText());
    }

    @Test
    public void job05SelectsByClickAndKeys() throws Exception {
        Program p = start("job5");
        // A click inside the description's text area still selects the control.
        click(find(p.component("description"), JTextArea.class), 1, 0).await();
        assertEquals(Arrays.asList("description"), p.selected());
        // Shift-click adds only customer, not attachment between them, and Ctrl-click toggles, so
        // Ctrl-clicking customer again drops it.
        click(p.component("customer"), 1, SHIFT_MASK).await();
        click(p.component("remarks"), 1, CTRL_MASK).await();
        assertEquals(Arrays.asList("description", "customer", "remarks"), p.selected());
        click(p.component("customer"), 1, CTRL_MASK).await();
        assertEquals(Arrays.asList("description", "remarks"), p.selected());
        // Down moves the selection below remarks, to the submit with its empty id.
        p.key(VK_DOWN, 0);
        assertEquals(Arrays.asList(""), p.selected());
        p.key(VK_HOME, 0);
        p.key(VK_DOWN, SHIFT_MASK);
        assertEquals(Arrays.asList("priority", "description"), p.selected());
        p.key(VK_END, 0);
        p.key(VK_UP, 0);
        assertEquals(Arrays.asList("remarks"), p.selected());
        click(p.panel.getTopForm(), 1, 0).await();
        assertEquals(Arrays.asList(), p.selected());
    }

    @Test
    public void job06MovesSelectedControls() throws Exception {
        Program p = start("job6");
        // customer starts at place 3. Ctrl+Up, Move to bottom, Ctrl+Home and Move down take it to
        // 2, 6, 0 and 1; Ctrl+Down, Move up, Move to top and Ctrl+End then leave it at 6.
        click(p.component("customer"), 1, 0).await();
        p.key(VK_UP, CTRL_MASK);
        assertEquals("input:customer", p.controls().get(2));
        p.tool("Move to bottom");
        assertEquals("input:customer", p.controls().get(6));
        p.key(VK_HOME, CTRL_MASK);
        assertEquals("input:customer", p.controls().get(0));
        p.tool("Move down");
        assertEquals(Arrays.asList("select1:priority", "input:customer", "textarea:description"),
            p.controls().subList(0, 3));
        p.key(VK_DOWN, CTRL_MASK);
        p.tool("Move up");
        p.tool("Move to top");
        p.key(VK_END, CTRL_MASK);
        assertEquals("input:customer", p.controls().get(6));
        // The component list follows the new order, so the last component is customer's.
        assertEquals("customer", p.components()[6].getComponentElement().getAttribute("id"));
        assertTrue(XMLDriver.isDocumentEdited(p.panel.document));
    }

    @Test
    public void job07DeletesSelectedControls() throws Exception {
        Program p = start("job7");
        // Shift-click adds only reviewer, so Delete removes description and reviewer and keeps
        // attachment and customer.
        click(p.component("description"), 1, 0).await();
        click(p.component("reviewer"), 1, SHIFT_MASK).await();
        p.key(VK_DELETE, 0);
        assertEquals(Arrays.asList("select1:priority", "input:attachment", "input:customer",
            "textarea:remarks", "submit:"), p.controls());
        assertEquals(5, p.components().length);
        assertEquals(Arrays.asList(), p.selected());
        assertTrue(XMLDriver.isDocumentEdited(p.panel.document));
    }

    @Test
    public void job08ConvertsInputsAndTextAreas() throws Exception {
        Program p = start("job8");
        // One press converts both ways at once: description becomes an input, and customer a
        // textarea that keeps its namespace, bind, extattr and label reference.
        click(p.component("description"), 1, 0).await();
        click(p.component("customer"), 1, SHIFT_MASK).await();
        p.tool("Change Input or TextArea");
        Element customer = p.control("customer");
        assertEquals("textarea", customer.getTagName());
        assertEquals("http://www.w3.org/2002/xforms", customer.getNamespaceURI());
        assertEquals("b customer", customer.getAttribute("bind"));
        assertEquals("project", customer.getAttribute("extattr"));
        assertEquals("instance('lang')/string[@id='customer']",
            XMLUtil.selectFirstElement(customer, "label").getAttribute("ref"));
        assertEquals("input", p.control("description").getTagName());
        assertTrue(p.component("customer") instanceof XTextArea);
        assertTrue(p.component("description") instanceof XInput);
    }

    @Test
    public void job09ConvertsSingleAndMultipleSelections() throws Exception {
        Program p = start("job9");
        // Converting twice goes from select1 to select and back, keeping the three items and the
        // bind.
        click(p.component("priority"), 1, 0).await();
        p.tool("Change Select or Multiple Select");
        Element priority = p.control("priority");
        assertEquals("select", priority.getTagName());
        assertEquals("http://www.w3.org/2002/xforms", priority.getNamespaceURI());
        assertEquals(3, XMLUtil.select(child(priority, "choices"), "item").length);
        assertEquals("b priority", priority.getAttribute("bind"));
        assertTrue(p.component("priority") instanceof XSelect);
        click(p.component("priority"), 1, 0).await();
        p.tool("Change Select or Multiple Select");
        assertEquals("select1", p.control("priority").getTagName());
        assertEquals("http://www.w3.org/2002/xforms", p.control("priority").getNamespaceURI());
    }

    @Test
    public void job10EditsAControlsLabelInThreeLanguages() throws Exception {
        Program p = start("job10");
        // A double click opens the dialog titled with the control's id; its fields show the
        // current strings, and only the typed languages change.
        CountDownLatch done = click(p.component("customer"), 2, 0);
        JDialog dialog = dialog("customer");
        assertEquals("customer", field(dialog, "Label Portuguese:").getTextField().getText());
        type(dialog, "Label English:", "Customer name");
        type(dialog, "Label French:", "Nom du client");
        press(dialog, "Okay");
        closed(dialog, done);
        assertEquals("Customer name", string(p.panel.getLangDocument1(), "customer"));
        assertEquals("customer", string(p.panel.getLangDocument2(), "customer"));
        assertEquals("Nom du client", string(p.panel.getLangDocument3(), "customer"));
        // The form document's edited flag is expected to be set after a label edit as well.
        assertTrue(XMLDriver.isDocumentEdited(p.panel.document));
    }

    @Test
    public void job11EditsTheFormsTitleAndErrorMessage() throws Exception {
        Program p = start("job11");
        // With no control selected, Enter opens Form Properties: titles come from the process-name
        // string and error messages from alert, each per language.
        CountDownLatch done = p.keyLater(VK_ENTER, 0);
        JDialog dialog = dialog("Form Properties");
        assertEquals("job11", field(dialog, "Title English:").getTextField().getText());
        assertEquals("Error!", field(dialog, "Error message French:").getTextField().getText());
        type(dialog, "Title Portuguese:", "Revisao");
        type(dialog, "Error message English:", "Wrong value");
        press(dialog, "Okay");
        closed(dialog, done);
        assertEquals("Revisao", string(p.panel.getLangDocument2(), "job11"));
        assertEquals("Wrong value", string(p.panel.getLangDocument1(), "alert"));
        assertEquals("Error!", string(p.panel.getLangDocument2(), "alert"));
    }

    @Test
    public void job12ClickingAFieldsLabelShowsItsDescription() throws Exception {
        Program p = start("job12");
        click(p.component("remarks"), 1, 0).await();
        // With remarks selected, the same dialog also shows its labels, and clicking one field's
        // label opens that field's description.
        CountDownLatch done = p.keyLater(VK_ENTER, 0);
        JDialog dialog = dialog("Form Properties");
        CountDownLatch help = click(field(dialog, "Label French:"), 1, 0);
        JDialog description = dialog("Field Description");
        assertTrue(find(description, JEditorPane.class).getText()
            .contains("The label of this text area in the third language."));
        press(description, "Okay");
        closed(description, help);
        // Without a window manager the focus does not come back to the dialog; Cancel needs none.
        onEdt(find(dialog, AbstractButton.class, "Cancel")::doClick);
        closed(dialog, done);
    }

    @Test
    public void job13SavesToTheServer() throws Exception {
        // Save must clear the edited flag. The stored text starts with the xform root, keeps the
        // xf prefix, and its first strings root begins with the process-name string.
        Program p = start("job13");
        click(p.component("reviewer"), 1, 0).await();
        p.key(VK_DELETE, 0);
        p.menu("File", "Save").await();
        assertFalse(XMLDriver.isDocumentEdited(p.panel.document));
        String stored = post("job13", "");
        assertTrue(stored.startsWith("<xform><html "));
        assertTrue(stored.contains("<xf:input bind=\"b customer\""));
        assertFalse(stored.contains("bind=\"b reviewer\""));
        assertTrue(stored.contains("<strings><string id=\"job13\">job13</string>"));
    }

    @Test
    public void job14LookAndFeelSavesFirstThenOpensTheBrowser() throws Exception {
        Program p = start("job14");
        click(p.component("customer"), 1, 0).await();
        p.key(VK_DELETE, 0);
        // Look & Feel on an edited form asks first; Yes saves, and then the browser gets the
        // look-and-feel URL with the project and activity names.
        CountDownLatch done = p.menu("File", "Look & Feel");
        JDialog confirm = dialog("information");
        press(confirm, "Yes");
        closed(confirm, done);
        assertFalse(post("job14", "").contains("bind=\"b customer\""));
        assertEquals(LOOK_AND_FEEL_URL + "?projectName=demo&activityName=job14", lastUrl());
    }

    @Test
    public void job15HelpOpensTheBrowserAndAboutShowsADialog() throws Exception {
        Program p = start("job15");
        // Help sends the browser to the help page with the same project and activity query; About
        // is a modal dialog with the logo icon.
        p.menu("Help", "Help").await();
        assertEquals("http://brix.sourceforge.net/Interface.html?projectName=demo&activityName=job15",
            lastUrl());
        CountDownLatch done = p.menu("Help", "About");
        JDialog about = dialog("About");
        assertTrue(about.isModal());
        assertNotNull(find(about, JLabel.class).getIcon());
        press(about, "Okay");
        closed(about, done);
    }

    @Test
    public void job16ClosesTheWindowAndExits() throws Exception {
        Program p = start("job16");
        // An unedited form closes without a question, so the menu's latch can be awaited.
        p.menu("File", "Close").await();
        assertFalse(p.frame.isDisplayable());

        Program q = start("job16");
        CountDownLatch done = click(q.component("customer"), 2, 0);
        JDialog dialog = dialog("customer");
        type(dialog, "Label English:", "Client");
        press(dialog, "Okay");
        closed(dialog, done);
        // Exit on an edited form asks first; No discards the label change, closes every window and
        // stores nothing.
        done = q.menu("File", "Exit");
        JDialog confirm = dialog("information");
        press(confirm, "No");
        closed(confirm, done);
        // no window is left to keep the program running
        until(() -> Arrays.stream(Window.getWindows()).noneMatch(Window::isDisplayable));
        assertTrue(post("job16", "").startsWith("<languages>"));
    }

    /**
     * The most recent URL is taken as the last line of BROWSER_LOG; an empty log makes get(-1)
     * throw.
     */
    private static String lastUrl() throws Exception {
        List<String> lines = Files.readAllLines(BROWSER_LOG.toPath());
        return lines.get(lines.size() - 1);
    }
}
