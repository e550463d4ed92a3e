/*
 * Exercises the XML layer through XMLDriver and XMLUtil: parsing with utility-schema directives
 * that map elements to classes, fill the static Cache, construct configured objects and import
 * files, plus the edited flag and its reset by a fresh parse. XMLDocument undo and redo are
 * checked over single and compound changes. Further tests cover reference handling in
 * ExpressionUtilities phrases, that a parsed document can be collected, and fragment parsing into
 * an existing document. Cache entries are static and outlive a test.
 */
package org.elrobex.xml;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

import org.elrobex.util.Cache;
import org.elrobex.util.Configurable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/** Job 17: the XML layer as any caller uses it. */
public class XMLLayerTest {

    /**
     * A u:element directive maps the widget tag to this class, which needs this document,
     * namespace and tag constructor.
     */
    public static class Widget extends XMLElement {
        public Widget(XMLDocument doc, String ns, String tag) {
            super(doc, ns, tag);
        }
    }

    /**
     * Built for a u:construct directive from its class attribute and handed its own element
     * through configure.
     */
    public static class Tool implements Configurable {
        String size;
        public void configure(Element configElement) {
            size = configElement.getAttribute("size");
        }
    }

    /**
     * A fresh folder per test; part.xml sits next to main.xml so the relative import finds it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final XMLDriver driver = XMLDriver.getDefaultDriver();

    private File write(String name, String xml) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.writeString(file.toPath(), xml);
        return file;
    }

    @Test
    public void parserUtilitiesCacheConstructMapAndImport() throws Exception {
        write("part.xml", "<part><item/></part>");
        // widgets caches each widget under the key from {@name}, so w1 is stored as "w1";
        // tools:{@name} stores the constructed tool under "t1" in cache "tools".
        File main = write("main.xml",
            "<config xmlns:u='http://www.elrobex.org/XMLUtilitySchema'>"
            + "<u:element target='widget' class='" + Widget.class.getName() + "'/>"
            + "<u:cache target='widget' key='{@name}' name='widgets'/>"
            + "<u:construct target='tool' cache='tools:{@name}'/>"
            + "<widget name='w1'/>"
            + "<tool name='t1' class='" + Tool.class.getName() + "' size='3'/>"
            + "<u:import file='part.xml'/>"
            + "<u:import file='$RESOURCE/missing.xml'/>"
            + "</config>");

        Document doc = driver.parseFile(main.getPath());
        Element root = doc.getDocumentElement();

        assertTrue(Cache.get("widgets", "w1") instanceof Widget);
        assertSame(XMLUtil.selectFirstElement(root, "widget"), Cache.get("widgets", "w1"));
        // The tool's configure read size from its own element, giving "3".
        assertEquals("3", ((Tool) Cache.get("tools", "t1")).size);
        // the import is replaced by the imported file's root; a missing resource imports nothing
        assertNotNull(XMLUtil.selectFirstElement(root, "part/item"));
        assertNull(XMLUtil.selectFirstElement(root, "import"));
        // a malformed path selects nothing
        assertNull(XMLUtil.selectFirstElement(root, "part["));
        // the element mapping ends with the document that declared it
        Element later = driver.getNewDocument("widget").getDocumentElement();
        assertFalse(later instanceof Widget);
        // Neither a parse in progress nor edits by the parse itself remain once parseFile returns.
        assertFalse(XMLDriver.isParsing());
        assertFalse(XMLDriver.isDocumentEdited(doc));
    }

    @Test
    public void anEditMarksTheDocumentAndAFreshParseDoesNot() throws Exception {
        Document doc = driver.parseXML("<a><b>x</b></a>");
        assertFalse(XMLDriver.isDocumentEdited(doc));
        Element b = XMLUtil.selectFirstElement(doc.getDocumentElement(), "b");
        // Changing the text through XMLUtil is what marks the document edited.
        XMLUtil.setStringValue(b, "y");
        assertTrue(XMLDriver.isDocumentEdited(doc));

        // A round trip through toXmlString yields a fresh, unedited document that still holds the
        // change.
        Document again = driver.parseXML(driver.toXmlString(doc));
        assertFalse(XMLDriver.isDocumentEdited(again));
        assertEquals("y", XMLUtil.getStringValue(again.getDocumentElement(), "b"));
    }

    @Test
    public void undoAndRedoStepOverACompoundModification() throws Exception {
        XMLDocument doc = (XMLDocument) driver.parseXML("<a/>");
        Element a = doc.getDocumentElement();
        // Changes are recorded only once tracking is on; setting x then forms the first stack
        // entry.
        doc.setTrackingModifications(true);
        a.setAttribute("x", "1");
        doc.beginCompoundModification();
        a.appendChild(doc.createElement("b"));
        a.setAttribute("y", "2");
        // The compound groups two changes, the append and y, and the stack holds two entries: x
        // and the compound.
        assertEquals(2, doc.endCompoundModification());
        assertEquals(2, doc.getModificationStackSize());

        // One undo reverts the whole compound, both the child and y, leaving x.
        doc.undo();
        assertNull(a.getFirstChild());
        assertNull(XMLUtil.getAttribute(a, "y"));
        assertEquals("1", a.getAttribute("x"));
        doc.undo();
        assertNull(XMLUtil.getAttribute(a, "x"));

        // redo(2) reapplies both entries in order and leaves nothing undone.
        doc.redo(2);
        assertEquals("1", a.getAttribute("x"));
        assertEquals("2", a.getAttribute("y"));
        assertEquals("b", a.getFirstChild().getNodeName());
        assertEquals(0, doc.getUndoneStackSize());

        // an attribute that already has a value is changed in place; undo gives the old value back
        a.setAttribute("x", "3");
        doc.undo();
        assertEquals("1", a.getAttribute("x"));
        doc.redo();
        assertEquals("3", a.getAttribute("x"));
        // A namespaced attribute follows the same rule: its second value is undone to the first.
        a.setAttributeNS("urn:n", "z", "1");
        a.setAttributeNS("urn:n", "z", "2");
        doc.undo();
        assertEquals("1", a.getAttributeNS("urn:n", "z"));

        // removing an attribute that is not there records nothing to undo
        a.setAttribute("w", "1");
        // Since this records nothing, the single undo below reverts w.
        a.removeAttribute("none");
        doc.undo();
        assertNull(XMLUtil.getAttribute(a, "w"));
    }

    @Test
    public void phrasesDereferenceTheirReferencesButNotEscapedOrUnclosedBraces() throws Exception {
        Element a = driver.parseXML("<a><x>1</x></a>").getDocumentElement();
        // Spaces inside a complete reference are trimmed, { c } to {c}, while the escaped brace
        // and the lone closing brace stay as they are.
        assertEquals("a \\{ b } {c}", ExpressionUtilities.normalizeReferences("a \\{ b } { c }"));
        // Escaped braces lose their backslashes and stay literal; { x } resolves to the text of
        // child x, "1".
        assertEquals("{x} 1", ExpressionUtilities.dereferencePhrase("\\{x\\} { x }", a));
        // The unclosed {x at the end is left as written.
        assertEquals("1 {x", ExpressionUtilities.dereferencePhrase("{x} {x", a));
    }

    @Test
    public void aParsedDocumentIsNotKeptOnceItsCallerDropsIt() throws Exception {
        // Only a weak reference is held; the loop gives up to 50 collections with 20 ms pauses,
        // about one second, for the document to go.
        WeakReference<Document> ref = new WeakReference<>(driver.parseXML("<a><b/></a>"));
        for (int i = 0; i < 50 && ref.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(ref.get());
    }

    @Test
    public void aFragmentOfSeveralNodesBelongsToTheGivenDocument() throws Exception {
        Document doc = driver.parseXML("<a/>");
        DocumentFragment fragment = driver.parseFragment(doc, "<b/>text<c>d</c>");
        // Three nodes: element b, the text and element c.
        assertEquals(3, fragment.getChildNodes().getLength());
        // Nodes are owned by the given document, so the fragment can be appended without
        // importing.
        assertSame(doc, fragment.getFirstChild().getOwnerDocument());
        // Appending moves the fragment's children into the root, so c is then found there.
        doc.getDocumentElement().appendChild(fragment);
        assertEquals("d", XMLUtil.getStringValue(doc.getDocumentElement(), "c"));

        // Unclosed markup yields null instead of an exception.
        assertNull(driver.parseFragment(doc, "<b>"));
    }
}
