/*
 * Launches the editor through XPad.main against a form server process and exposes its frame and
 * XFormEditPanel so tests can read the form's DOM and drive the window. start copies
 * examples/process.xml with the activity substituted, starts the server once per JVM through
 * server(), then picks the frame that appeared. Input helpers route every Swing call through the
 * event dispatch thread. onEdt blocks until the work is done, while later only queues it and
 * returns a latch, so a test can go on to find and press a modal dialog that the queued call is
 * still blocked on. Uncaught throws land in edtErrors, and disposeAll must end each test to close
 * the windows and check and clear that list.
 */
package org.elrobex.gui.xform;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.elrobex.gui.app.XPad;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Starts the program as XPad does, on the README's example against the form-server stand-in, and
 * works its window as a user would: menus, toolbar, keys, mouse and dialogs.
 */
class Program {
    /**
     * Passed to XPad in this order as lang1 to lang3; each name is also the file name
     * stubs/data/<name>.xml that server() copies.
     */
    static final String[] LANGUAGES = { "English", "Portuguese", "French" };
    /**
     * Set once by server() and guarded by its class lock; post reuses it.
     */
    static String serverUrl;
    static final String LOOK_AND_FEEL_URL = "http://127.0.0.1:9/lookandfeel";
    static final File BROWSER_LOG = new File(System.getenv("BROWSER_LOG"));

    final JFrame frame;
    final XFormEditPanel panel;

    private Program(JFrame frame, XFormEditPanel panel) {
        this.frame = frame;
        this.panel = panel;
    }

    /** The form-server stand-in on a copy of stubs/data, once for all tests. */
    static synchronized String server() throws Exception {
        // Later calls return the cached URL, so every test shares one server process and its data
        // folder.
        if (serverUrl != null) return serverUrl;
        Path data = Files.createTempDirectory("xform-data");
        for (String lang : LANGUAGES)
            Files.copy(Path.of("stubs/data", lang + ".xml"), data.resolve(lang + ".xml"));
        int port;
        // Binding to port 0 lets the OS pick a free port; the socket is closed so the child
        // process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the server's single source file with this JVM's own java launcher; inheritIO puts
        // its output in the test log.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/XFormServlet.java", "" + port, data.toString()).inheritIO().start();
        // Ends the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Retries a connection every 100 ms until the server listens; the last IOException is
        // rethrown once i passes 300, after about 30 seconds.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                if (i > 300) throw e;
                Thread.sleep(100);
            }
        }
        // The trailing slash makes this the root path that post opens directly.
        return serverUrl = "http://127.0.0.1:" + port + "/";
    }

    /** Starts the program on the example with the given activity, so each test has its own form. */
    static Program start(String activity) throws Exception {
        // String.replace changes every occurrence; if the example lacks this exact element, the
        // file is written unchanged.
        String process = Files.readString(Path.of("examples/process.xml"))
            .replace("<activity>review</activity>", "<activity>" + activity + "</activity>");
        // Writing the edited copy to a temp file leaves the example itself untouched.
        File file = File.createTempFile("process", ".xml");
        Files.writeString(file.toPath(), process);
        // Snapshot of the frames already open, so a window left by an earlier test is not taken
        // for the new editor.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        // Arguments in order: the process file, the server URL, the look-and-feel URL and the
        // three language names.
        XPad.main(new String[] { file.getPath(), server(), LOOK_AND_FEEL_URL,
            LANGUAGES[0], LANGUAGES[1], LANGUAGES[2] });
        // Takes the first new visible frame; its panel is the first XFormEditPanel found
        // depth-first, and find throws IndexOutOfBoundsException when there is none.
        for (Frame f : Frame.getFrames()) {
            if (!before.contains(f) && f.isVisible()) {
                Program program = new Program((JFrame) f, find(f, XFormEditPanel.class));
                // Waits for the frame to become active, so key and focus actions reach it.
                until(f::isActive);
                return program;
            }
        }
        throw new AssertionError("no editor window");
    }

    /** Posts to the form server as the editor does. */
    static String post(String activity, String xml) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server()).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        try (OutputStream out = c.getOutputStream()) {
            // Only xml is URL-encoded; the other values are plain ASCII. With an empty xml the
            // server returns the stored form for demo@activity, or the three language files
            // wrapped in languages when none is stored.
            out.write(("projectname=demo&activityname=" + activity
                + "&lang1=English&lang2=Portuguese&lang3=French&xml="
                + URLEncoder.encode(xml, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response sends the request; HttpURLConnection throws IOException here on an
        // error status.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** What the event dispatch thread threw; Swing would only print it. */
    static final List<Throwable> edtErrors = new Vector<>();

    static {
        // Replaces the JVM-wide default handler when the class loads, so throws on the event
        // dispatch thread are both printed and recorded.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            edtErrors.add(e);
        });
    }

    /** Closes every window; a test fails when the event dispatch thread threw meanwhile. */
    static void disposeAll() throws Exception {
        // invokeAndWait runs after the events already queued, so errors from them are recorded
        // before the list is read.
        onEdt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
        // Copying and then clearing leaves the list empty for the next test even when the
        // assertion below fails.
        List<Throwable> errors = new ArrayList<>(edtErrors);
        edtErrors.clear();
        assertEquals("thrown on the event dispatch thread", List.of(), errors);
    }

    // ---- the form ----

    Element root() {
        return panel.rootFormElement;
    }

    /** The ids of the form's controls in document order. */
    List<String> controls() {
        // Each id is prefixed with its element name, e.g. input:name; text nodes and label
        // children are skipped, and an element without id gives "input:" since getAttribute
        // returns an empty string.
        List<String> ids = new ArrayList<>();
        for (Node n = group().getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && !n.getNodeName().equals("label"))
                ids.add(n.getNodeName() + ":" + ((Element) n).getAttribute("id"));
        return ids;
    }

    Element group() {
        // The first group under the first body of the root form element.
        return child(root(), "body/group");
    }

    /** The first element at a path of element names, whatever their namespace. */
    static Element child(Node node, String path) {
        for (String name : path.split("/")) node = XMLUtil.selectFirstElement(node, name);
        return (Element) node;
    }

    Element control(String id) {
        // The predicate is built by concatenation, so id is placed between single quotes as given.
        return XMLUtil.selectFirstElement(group(), "*[@id='" + id + "']");
    }

    XComponent[] components() throws Exception {
        // A one-element array lets the lambda hand its result out; invokeAndWait returns only
        // after the lambda has run.
        XComponent[][] result = new XComponent[1][];
        onEdt(() -> result[0] = panel.getTopForm().getXComponents());
        return result[0];
    }

    XComponent component(String id) throws Exception {
        // The first component whose element carries that id wins.
        for (XComponent c : components())
            if (id.equals(c.getComponentElement().getAttribute("id"))) return c;
        throw new AssertionError("no component " + id);
    }

    List<String> selected() {
        List<String> ids = new ArrayList<>();
        // selectedComponents holds DOM elements, so each is cast and its id read.
        for (Object e : panel.selectedComponents) ids.add(((Element) e).getAttribute("id"));
        return ids;
    }

    static String string(Document lang, String id) {
        // The text of the string element with the given id in a language document such as the
        // server's strings files.
        return XMLUtil.getStringValue(
            XMLUtil.selectFirstElement(lang.getDocumentElement(), "string[@id='" + id + "']"));
    }

    // ---- input ----

    /** Presses a key on the editing panel through its key bindings. */
    void key(int keyCode, int modifiers) throws Exception {
        // invokeAndWait blocks until the action returns, which for a modal dialog is only after it
        // closes; keyLater avoids that.
        onEdt(() -> keyAction(keyCode, modifiers).run());
    }

    /** The same for a key that opens a modal dialog. */
    CountDownLatch keyLater(int keyCode, int modifiers) {
        return later(keyAction(keyCode, modifiers));
    }

    private Runnable keyAction(int keyCode, int modifiers) {
        // getActionForKeyStroke yields null when the panel has no binding for the stroke, and the
        // call then throws NullPointerException; the event carries the modifiers and no command
        // string.
        return () -> panel.getActionForKeyStroke(KeyStroke.getKeyStroke(keyCode, modifiers))
            .actionPerformed(new ActionEvent(panel, ActionEvent.ACTION_PERFORMED, null, modifiers));
    }

    void tool(String tip) throws Exception {
        // Only direct toolbar children are searched, matched on their Action's tooltip text.
        for (Component c : panel.getToolBar().getComponents())
            if (c instanceof AbstractButton
                && tip.equals(((AbstractButton) c).getAction().getValue(Action.SHORT_DESCRIPTION))) {
                // Blocks until the click's action returns, so it suits tools that open no modal
                // dialog.
                onEdt(((AbstractButton) c)::doClick);
                return;
            }
        fail("no tool " + tip);
    }

    CountDownLatch menu(String menu, String item) {
        for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
            JMenu m = frame.getJMenuBar().getMenu(i);
            // The condition skips every menu whose text differs; getItem gives null for a
            // separator, hence the null check below.
            for (int j = 0; menu.equals(m.getText()) && j < m.getItemCount(); j++) {
                JMenuItem it = m.getItem(j);
                if (it != null && item.equals(it.getText())) return later(it::doClick);
            }
        }
        throw new AssertionError("no menu item " + item);
    }

    /**
     * A mouse release near a component's top right corner, as the editor's selection handles it;
     * on a form that is its border, clear of the controls.
     */
    static CountDownLatch click(Component target, int clicks, int modifiers) {
        // The release lands 2 pixels from the right edge and 4 from the top, e.g. at (398, 4) on a
        // 400-pixel-wide target; it is a popup trigger only when button 3 is in the modifiers.
        return later(() -> target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED,
            System.currentTimeMillis(), modifiers, target.getWidth() - 2, 4, clicks,
            (modifiers & InputEvent.BUTTON3_MASK) != 0)));
    }

    // ---- dialogs ----

    static JDialog dialog(String title) throws Exception {
        JDialog[] found = new JDialog[1];
        // Polls for up to about 10 seconds; when several showing dialogs share the title, the last
        // one in window order is kept.
        until(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                    found[0] = (JDialog) w;
            return found[0] != null;
        });
        return found[0];
    }

    /** Clicks a button: the press takes the focus, as a mouse click does. */
    static void press(Container c, String text) throws Exception {
        AbstractButton button = find(c, AbstractButton.class, text);
        // The focus request is repeated each poll because it can be refused until the dialog's
        // window holds the focus.
        until(() -> {
            onEdt(button::requestFocusInWindow);
            return button.isFocusOwner();
        });
        onEdt(button::doClick);
    }

    /** Types into the field of a property dialog; it keeps the text when it loses the focus. */
    static void type(JDialog dialog, String label, String text) throws Exception {
        // The XTextField found by its border label wraps the JTextField that takes focus and text.
        JTextField field = field(dialog, label).getTextField();
        onEdt(field::requestFocusInWindow);
        // Waiting for the focus before setting the text means a later focus change commits it.
        until(field::isFocusOwner);
        onEdt(() -> field.setText(text));
    }

    static XTextField field(Container c, String label) {
        for (XTextField f : findAll(c, XTextField.class))
            if (label.equals(((LabelBorder) f.getBorder()).getLabelString())) return f;
        throw new AssertionError("no field " + label);
    }

    static void closed(JDialog dialog, CountDownLatch done) throws Exception {
        // The latch counts down only when the queued click returns, which for a modal dialog
        // happens after it closes; up to 10 seconds are allowed.
        assertTrue("dialog still open", done.await(10, TimeUnit.SECONDS));
        assertFalse(dialog.isShowing());
    }

    // ---- Swing plumbing ----

    static void onEdt(Runnable r) throws Exception {
        // A throw inside r comes back wrapped in InvocationTargetException.
        SwingUtilities.invokeAndWait(r);
    }

    static CountDownLatch later(Runnable r) {
        // The finally releases waiting tests even when r throws; the throw itself then reaches the
        // default handler and edtErrors.
        CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            try {
                r.run();
            } finally {
                done.countDown();
            }
        });
        return done;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void until(Condition condition) throws Exception {
        // Polls every 100 ms and fails after 101 failed polls, about 10 seconds; a throw from the
        // condition passes straight out.
        for (int i = 0; !condition.holds(); i++) {
            if (i > 100) fail("timed out");
            Thread.sleep(100);
        }
    }

    static <T> T find(Container c, Class<T> type) {
        // The first match in depth-first order; IndexOutOfBoundsException when none exists.
        return findAll(c, type).get(0);
    }

    static <T extends AbstractButton> T find(Container c, Class<T> type, String text) {
        for (T b : findAll(c, type))
            if (text.equals(b.getText())) return b;
        throw new AssertionError("no button " + text);
    }

    static <T> List<T> findAll(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        // The container itself is not tested; each child is added before its own descendants.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(findAll((Container) child, type));
        }
        return found;
    }
}
