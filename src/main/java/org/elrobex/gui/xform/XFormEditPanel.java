/*
 * Provides a visual editor for an XForms form element: a zoomable view shows an EditableForm built
 * from the root form element, and mouse clicks and key bindings select, reorder or convert its
 * components or open a property dialog. The selection is held as a Vector of DOM Elements, not
 * Swing components, and the actions, the click handler and the handle painting all read it through
 * shared package-level fields. Edits change the DOM directly, inside a compound modification when
 * the owner document is an XMLDocument. After an edit the top form is reconfigured and repainted
 * and an edited event is fired for the root element. Key bindings are registered in the
 * constructor, but toolbar buttons are added only by configure.
 */
package org.elrobex.gui.xform;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.elrobex.gui.app.Application;
import org.elrobex.gui.util.DialogPanel;
import org.elrobex.gui.zoom.ZoomAdapter;
import org.elrobex.gui.zoom.ZoomLayerPanel;
import org.elrobex.gui.zoom.ZoomMaster;
import org.elrobex.xml.XMLDocument;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLElement;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XFormEditPanel extends XHeightAdjustable {

    /**
     * One XMLDriver, obtained when the class loads and shared by every panel.
     */
    private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();
    private XForm baseForm;
    /**
     * Layered view of the form; getTopForm unwraps the view of its top layer.
     */
    ZoomMaster zoomer;
    private JToolBar toolbar;
    /**
     * Root form element being edited; null after the no-argument constructor until addDataNode
     * supplies one.
     */
    Element rootFormElement;
    /**
     * Selected elements in the order they were picked; contains and removeElement compare entries
     * with equals.
     */
    Vector selectedComponents = new Vector();
    private MouseListener clickHandler = null;
    /**
     * Every action registered by either addAction overload, so setEnabled can switch them all at
     * once; an action bound to several keys is stored once per binding.
     */
    private Vector actions = new Vector();
    /**
     * Read by select and EditableForm.paint: when false, clicks are ignored and no handles are
     * drawn.
     */
    boolean enabled = true;
    /**
     * Owner document of rootFormElement; stays null for a panel built without an element, and then
     * the actions skip compound modifications.
     */
    Document document;
    private JSplitPane splitter;
    private JTree sampleDocTree;
    private JScrollPane sampleDocTreeScroller;
    private String processName;
    /**
     * Opens the property dialog for the single selected element, or for the form element itself
     * when nothing is selected; with two or more selected it does nothing.
     */
    private AbstractAction enterAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            requestFocus();
            try {
                XForm form = getTopForm();
                if (selectedComponents.size() == 1) {
                    editComponent((Element) selectedComponents.elementAt(0));
                } else if (selectedComponents.size() == 0) {
                    // The one-argument overload labels this dialog "Form Properties".
                    editComponent(form.getComponentElement());
                }
            } catch (Exception ex) {
            }
        }
    };
    /**
     * Each of these actions receives the panel so it can read selectedComponents and getTopForm.
     */
    private AbstractAction deleteAction = new DeleteSelectedAction(this);
    private AbstractAction homeAction = new SelectFirstAction(this);
    private AbstractAction endAction = new SelectLastAction(this);
    private AbstractAction previousAction = new SelectPreviousAction(this);
    private AbstractAction nextAction = new SelectNextAction(this);
    private AbstractAction moveUpAction = new MoveUpAction(this);
    private AbstractAction moveDownAction = new MoveDownAction(this);
    public AbstractAction moveToTopAction = new MoveToFirstAction(this);
    /**
     * Moves every selected element to the end of its parent, keeping their relative order; for
     * children A,B,C,D with B and C selected, B is appended and then C, giving A,D,B,C.
     */
    public AbstractAction moveToBottomAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            // Groups the DOM changes into one compound modification; the finally block ends it
            // even after the early return below or an exception.
            if (document instanceof XMLDocument) {
                ((XMLDocument) document).beginCompoundModification();
            }
            try {
                requestFocus();
                XForm form = getTopForm();
                Component[] comps = form.getComponents();
                // With fewer than two components nothing can move, so the action returns at once.
                if (comps.length < 2) {
                    return;
                }
                // The components array is taken before any node moves, so each selected element is
                // handled exactly once, in its original visual order.
                for (int i = 0; i < comps.length; i++) {
                    if (comps[i] instanceof XComponent) {
                        XComponent xc = (XComponent) comps[i];
                        if (selectedComponents.contains(xc.getComponentElement())) {
                            Node node = xc.getComponentElement();
                            Node parent = node.getParentNode();
                            parent.removeChild(node);
                            parent.appendChild(node);
                        }
                    }
                }
                // The form is rebuilt from the reordered DOM so the new order shows on screen.
                form.reconfigure();
                form.repaint();
                zoomer.repaint();
                fireEditedEvent(rootFormElement);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (document instanceof XMLDocument) {
                    ((XMLDocument) document).endCompoundModification();
                }
            }
        }
    };
    /**
     * Converts each selected input element to a textarea and each selected textarea to an input,
     * keeping its attributes, children and position; other selected elements are left unchanged.
     */
    private AbstractAction changeITTAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if (document instanceof XMLDocument) {
                ((XMLDocument) document).beginCompoundModification();
            }
            try {
                requestFocus();
                XForm form = getTopForm();
                Component[] comps = form.getComponents();
                // The scan runs backwards from the last component.
                for (int i = comps.length - 1; i >= 0; i--) {
                    if (comps[i] instanceof XComponent) {
                        XComponent xc = (XComponent) comps[i];
                        if (selectedComponents.contains(xc.getComponentElement())) {
                            Node node = xc.getComponentElement();
                            Node parent = node.getParentNode();
                            // Tag names are compared case-insensitively.
                            String nodeName = node.getNodeName();
                            // The new element gets the old element's namespace URI, so it stays
                            // in the XForms namespace and is saved with the same prefix.
                            String nodeNamespaceURI = ((XMLElement) node).getNamespaceURI();
                            NamedNodeMap nodeAttributes = node.getAttributes();
                            NodeList nodeChilds = node.getChildNodes();
                            if (nodeName.equalsIgnoreCase("input")) {
                                // The element is created without a namespace, which the next line
                                // then sets.
                                Node newNode = document.createElement("textarea");
                                ((XMLElement) newNode).setNamespaceURI(nodeNamespaceURI);
                                int m = nodeAttributes.getLength();
                                int j;
                                for (j = 0; j < m; j++) {
                                    Attr nodeAttribute = (Attr) nodeAttributes.item(j);
                                    // Each attribute is cloned because a DOM Attr that already
                                    // belongs to one element cannot be added to another.
                                    Attr newAttribute = (Attr) nodeAttribute.cloneNode(true);
                                    ((XMLElement) newNode).setAttributeNodeNS(newAttribute);
                                }
                                m = nodeChilds.getLength();
                                for (j = 0; j < m; j++) {
                                    Node nodeChild = nodeChilds.item(j);
                                    // Children are deep-cloned, so the original element stays
                                    // whole until replaceChild swaps it out.
                                    Node newChild = nodeChild.cloneNode(true);
                                    newNode.appendChild(newChild);
                                }
                                // replaceChild puts the new element at the old one's position
                                // among its siblings.
                                parent.replaceChild(newNode, node);
                                // The component array is read again after each replacement, and
                                // the loop goes on with the same index i.
                                comps = form.getComponents();
                            } else if (nodeName.equalsIgnoreCase("textarea")) {
                                // Mirror of the branch above, turning a textarea into an input.
                                Node newNode = document.createElement("input");
                                ((XMLElement) newNode).setNamespaceURI(nodeNamespaceURI);
                                int m = nodeAttributes.getLength();
                                int j;
                                for (j = 0; j < m; j++) {
                                    Attr nodeAttribute = (Attr) nodeAttributes.item(j);
                                    Attr newAttribute = (Attr) nodeAttribute.cloneNode(true);
                                    ((XMLElement) newNode).setAttributeNodeNS(newAttribute);
                                }
                                m = nodeChilds.getLength();
                                for (j = 0; j < m; j++) {
                                    Node nodeChild = nodeChilds.item(j);
                                    Node newChild = nodeChild.cloneNode(true);
                                    newNode.appendChild(newChild);
                                }
                                parent.replaceChild(newNode, node);
                                comps = form.getComponents();
                            }
                        }
                    }
                }
                // Rebuilds the form so the swapped elements show as their new component types.
                form.reconfigure();
                form.repaint();
                zoomer.repaint();
                fireEditedEvent(rootFormElement);
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (document instanceof XMLDocument) {
                    ((XMLDocument) document).endCompoundModification();
                }
            }
        }
    };

    /**
     * Builds a panel with no form element; only this constructor also enables focus requests and
     * adds the PanelFocusListener.
     */
    public XFormEditPanel() {
        this(null);
        setRequestFocusEnabled(true);
        addFocusListener(new PanelFocusListener(this));
    }

    public ZoomMaster getEditingZoomMaster() {
        return zoomer;
    }

    /**
     * Stores the flag that select and the handle painting check, and passes it to every registered
     * action, which also enables or disables the toolbar buttons bound to them.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // buttons
        for (int i = 0; i < actions.size(); i++) {
            ((AbstractAction) actions.elementAt(i)).setEnabled(enabled);
        }
    }

    /**
     * Empties the selection and repaints, so the handles drawn by EditableForm.paint disappear.
     */
    public void clearSelection() {
        selectedComponents.removeAllElements();
        if (getTopForm() != null) {
            getTopForm().repaint();
        }
        repaint();
    }

    /**
     * Builds the toolbar and the zoom view, loads the base form from formElmt (or an empty form
     * when it is null), and binds the editing keys.
     */
    public XFormEditPanel(Element formElmt) {
        clickHandler = new PanelMouseListener(this);
        rootFormElement = formElmt;
        // This sets a static default on XForm, so it also applies to every form created after this
        // point.
        XForm.setDefaultBorder(new EmptyBorder(4, 4, 4, 3));
        toolbar = new JToolBar();
        toolbar.setFloatable(false);
        // The zoom view paints selection handles and passes clicks to the same handler as the form
        // and header.
        zoomer = new SelectionHandlePainter(this);
        zoomer.addMouseListener(clickHandler);
        // When another layer becomes the top, the old selection no longer belongs to the shown
        // form, so it is cleared and the new top form is rebuilt.
        zoomer.addZoomListener(new ZoomAdapter() {

            public void zoomLayerExposed(ZoomMaster zoomer, ZoomLayerPanel layer) {
                selectedComponents.removeAllElements();
                getTopForm().reconfigure();
                getTopForm().repaint();
            }

            public void zoomLayerAdded(ZoomMaster zoomer, ZoomLayerPanel layer) {
                selectedComponents.removeAllElements();
                getTopForm().reconfigure();
                getTopForm().repaint();
                zoomer.repaint();
            }
        });
        zoomer.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(4, 4, 4, 4)));
        // A null element leaves document null and gives an empty EditableForm.
        if (rootFormElement != null) {
            document = rootFormElement.getOwnerDocument();
            baseForm = new EditableForm(this, rootFormElement);
        } else {
            baseForm = new EditableForm(this);
        }
        baseForm.addMouseListener(clickHandler);
        // The base form sits in a JScrollPane, which is why getTopForm looks inside scroll pane
        // viewports.
        zoomer.setBaseLayer(getProcessName(), new JScrollPane(baseForm));
        JComponent header = zoomer.getTopLayer().getHeader();
        if (header != null) {
            header.addMouseListener(clickHandler);
        }
        selectedComponents.removeAllElements();
        setLayout(new BorderLayout());
        add("Center", zoomer);
        setBackground(Color.lightGray);

        // keyboard actions
        addAction(KeyEvent.VK_DELETE, 0, deleteAction);
        addAction(KeyEvent.VK_UP, 0, previousAction);
        addAction(KeyEvent.VK_UP, InputEvent.SHIFT_MASK, previousAction);
        addAction(KeyEvent.VK_UP, InputEvent.CTRL_MASK, moveUpAction);
        addAction(KeyEvent.VK_DOWN, 0, nextAction);
        addAction(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK, nextAction);
        addAction(KeyEvent.VK_DOWN, InputEvent.CTRL_MASK, moveDownAction);
        addAction(KeyEvent.VK_HOME, 0, homeAction);
        addAction(KeyEvent.VK_HOME, InputEvent.SHIFT_MASK, homeAction);
        addAction(KeyEvent.VK_HOME, InputEvent.CTRL_MASK, moveToTopAction);
        addAction(KeyEvent.VK_END, 0, endAction);
        addAction(KeyEvent.VK_END, InputEvent.SHIFT_MASK, endAction);
        addAction(KeyEvent.VK_END, InputEvent.CTRL_MASK, moveToBottomAction);
        addAction(KeyEvent.VK_ENTER, 0, enterAction);
        // build tool bar
        add("North", toolbar);
    }

    public JToolBar getToolBar() {
        return toolbar;
    }

    public void clear() {
    }

    /**
     * Rebuilds the view from the current root element by passing it through addDataNode again.
     */
    public void refreshFromDataNodes() {
        if (rootFormElement != null) {
            addDataNode(rootFormElement);
        }
    }

    /**
     * Makes node the new root form element and rebuilds the base form and base layer; node must be
     * an Element or the cast throws a ClassCastException.
     */
    public void addDataNode(Node node) {

        // resolve to form
        rootFormElement = (Element) node;

        document = rootFormElement.getOwnerDocument();

        // build base form
        baseForm = new EditableForm(this, rootFormElement);
        baseForm.addMouseListener(clickHandler);
        zoomer.setBaseLayer(getProcessName(), new JScrollPane(baseForm));
        // The listener is removed before it is added, so a header reused across rebuilds does not
        // get the handler twice.
        if (zoomer.getTopLayer().getHeader() != null) {
            zoomer.getTopLayer().getHeader().removeMouseListener(clickHandler);
            zoomer.getTopLayer().getHeader().addMouseListener(clickHandler);
        }
        // The selected elements belong to the old form, so the selection is reset.
        selectedComponents.removeAllElements();
        // The edited event fires only when XMLUtil.isAttached reports false for the node.
        if (!XMLUtil.isAttached(node)) {
            fireEditedEvent(this, node);
        }
    }

    /**
     * Adds the action to the actions list and binds the key stroke to it while this panel has
     * focus.
     */
    private void addAction(int key, int mods, Action action) {
        actions.addElement(action);
        registerKeyboardAction(action,
                KeyStroke.getKeyStroke(key, mods), WHEN_FOCUSED);
    }

    /**
     * Returns the XForm shown in the top layer, whether it is placed directly or inside a
     * JScrollPane, or null for any other view.
     */
    final XForm getTopForm() {
        Component c = zoomer.getTopLayer().getView();
        if (c instanceof XForm) {
            return (XForm) c;
        } else if (c instanceof JScrollPane) {
            c = ((JScrollPane) c).getViewport().getView();
            if (c instanceof XForm) {
                return (XForm) c;
            }
        }
        return null;
    }

    private void editComponent(XComponent component) {
        editComponent(component.getComponentElement(), component.getCaptionXForm());
    }

    /**
     * Opens a modal dialog for one element and supports cancel by snapshots: before showing it,
     * deep clones are taken of the element's bind entry in head/model and of the root element of
     * each of the three language documents; on cancel, the clones replace the live nodes.
     */
    private void editComponent(Element componentElement, String windowLabel) {
        String componentType = componentElement.getTagName();
        XForm topForm = getTopForm();
        XForm editForm = XForm.forElement(
                componentElement, getLangDocument1(), getLangDocument2(), getLangDocument3(), getLangName1(), getLangName2(), getLangName3(), getProcessName());
        if (editForm != null) {
            Document doc = componentElement.getOwnerDocument();

            Node componentBind = null;
            Node oldBind = null;
            // The bind attribute names the id of the matching bind element in the model.
            String bindName = componentElement.getAttribute("bind");
            Element docElement = doc.getDocumentElement();
            Element head = XMLUtil.selectFirstElement(docElement, "head");
            Element model = XMLUtil.selectFirstElement(head, "model");
            NodeList nodeList = model.getChildNodes();
            boolean found;
            int j = 0;
            int m = nodeList.getLength();
            Node modelNode = nodeList.item(j);
            found = false;
            // Linear scan of the model's children for the first bind element whose id equals
            // bindName, ignoring case.
            while ((j < m) && !found) {
                if (modelNode.getNodeName().equalsIgnoreCase("bind")) {
                    Element bindElement = (Element) modelNode;
                    if (bindElement.getAttribute("id").equalsIgnoreCase(bindName)) {
                        componentBind = bindElement;
                        found = true;
                    } else {
                        modelNode = nodeList.item(++j);
                    }
                } else {
                    modelNode = nodeList.item(++j);
                }
            }
            if (componentBind != null) {
                // Deep clone taken so a cancelled dialog can restore the bind exactly.
                oldBind = componentBind.cloneNode(true);
            }
            Document docLang1 = getLangDocument1();
            Node strings1 = docLang1.getDocumentElement();
            Node oldStrings1 = strings1.cloneNode(true);
            Document docLang2 = getLangDocument2();
            Node strings2 = docLang2.getDocumentElement();
            Node oldStrings2 = strings2.cloneNode(true);
            Document docLang3 = getLangDocument3();
            Node strings3 = docLang3.getDocumentElement();
            Node oldStrings3 = strings3.cloneNode(true);
            // The whole edit, including any rollback, runs inside one compound modification.
            if (doc instanceof XMLDocument) {
                ((XMLDocument) doc).beginCompoundModification();
            }
            // A zoomable edit form gets its own ZoomMaster around the scroll pane.
            JComponent comp = new JScrollPane(editForm);
            if (editForm.isZoomable()) {
                ZoomMaster zoom = new ZoomMaster();
                zoom.setBaseLayer(getProcessName(), comp);
                comp = zoom;
            }
            // The edit form is cleared and then bound to the element, so it edits that element's
            // live DOM nodes.
            editForm.clear();
            editForm.addDataNode(componentElement);
            // run returns the boolean that chooses between keeping the edits and rolling them
            // back.
            boolean ok = new DialogPanel(windowLabel,
                    comp).run();
            if (ok) {
                // On confirm the top form is rebuilt and the top layer's label is reset from
                // getProcessName.
                getTopForm().reconfigure();
                zoomer.getTopLayer().setLabel(getProcessName());
                zoomer.repaint();
                fireEditedEvent(rootFormElement);
            } else {
                if (oldBind != null) {
                    // replaceChild(new, old) puts the saved clone where the edited node was.
                    model.replaceChild(oldBind, componentBind);
                }
                docLang1.replaceChild(oldStrings1, strings1);
                docLang2.replaceChild(oldStrings2, strings2);
                docLang3.replaceChild(oldStrings3, strings3);
            }
            if (doc instanceof XMLDocument) {
                ((XMLDocument) doc).endCompoundModification();
            }
        }
    }

    private void editComponent(Element componentElement) {
        editComponent(componentElement, "Form Properties");
    }

    /**
     * True only when this panel itself is its window's focus owner; EditableForm.paint uses it to
     * pick the handle colour.
     */
    final boolean haveFocus() {
        Window w = SwingUtilities.windowForComponent(this);
        if (w != null) {
            if (w.getFocusOwner() == this) {
                return true;
            }
        }
        return false;
    }

    public void configure(Element configElement) {
        try {
            // Toolbar buttons for reordering, then after two separators the buttons that convert
            // between element types.
            addAction(moveToTopAction, toolbar, "top", "Move to top");
            addAction(moveUpAction, toolbar, "up", "Move up");
            addAction(moveDownAction, toolbar, "down", "Move down");
            addAction(moveToBottomAction, toolbar, "bottom", "Move to bottom");
            toolbar.addSeparator();
            toolbar.addSeparator();
            addAction(changeITTAction, toolbar, "changeitt", "Change Input or TextArea");
            addAction(changeS1TSAction, toolbar, "changes1ts", "Change Select or Multiple Select");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the icon and tooltip on the action and, when toolbar is not null, adds a button for it
     * and registers it in actions.
     */
    private void addAction(Action action, JToolBar toolbar, String iconName, String tip) {
        if ((iconName != null) && (iconName.trim().length() > 0)) {
            ImageIcon icon = Application.getIcon(iconName);
            action.putValue(Action.SMALL_ICON, icon);
        }
        if (toolbar != null) {
            // The button does not request focus when clicked, so focus, and with it the
            // WHEN_FOCUSED key bindings, stays on the panel.
            JButton button = new NonFocusableButton(this);
            button.setAction(action);
            button.setRequestFocusEnabled(false);
            toolbar.add(button);
            actions.addElement(action);
        }
        if (tip != null) {
            action.putValue(Action.SHORT_DESCRIPTION, tip);
        }
    }

    /**
     * Handles a click on the form: finds the XComponent under the mouse, updates the selection,
     * and on a double or right click opens the matching dialog.
     */
    final void select(MouseEvent e) {
        // ignore if disabled
        if (!enabled) {
            return;
        }

        // check focus
        requestFocus();

        // get top form
        XForm form = getTopForm();

        // get target (must be in my container)
        Container container = (Container) e.getComponent();
        Point p = e.getPoint();
        // The point is in the coordinates of the event's source, which is why the source is used
        // as the container.
        Component c = SwingUtilities.getDeepestComponentAt(container, p.x, p.y);
        if (c == null) {
            return;
        }

        // info
        boolean right = (e.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
        boolean shift = e.isShiftDown();
        boolean control = e.isControlDown();

        // locate component
        while (!(c instanceof XComponent) && (c != form)) {
            c = c.getParent();
        }

        if ((c instanceof XComponent) && (c != form) && (c != this)) {
            // extract component
            XComponent comp = (XComponent) c;
            // select form element
            if (!shift && !control) {
                selectedComponents.removeAllElements();
                selectedComponents.addElement(comp.getComponentElement());
            } else if (selectedComponents.contains(comp.getComponentElement())) {
                selectedComponents.removeElement(comp.getComponentElement());
            } else {
                selectedComponents.addElement(comp.getComponentElement());
            }
            //  double- or right-clicked: edit component
            if ((e.getClickCount() == 2) || right) {
                form.repaint();
                zoomer.repaint();
                Toolkit.getDefaultToolkit().sync();
                editComponent(comp);
            }
        } else {
            // unselect if selected
            if (selectedComponents.size() > 0) {
                selectedComponents.removeAllElements();
                form.repaint();
                zoomer.repaint();
                Toolkit.getDefaultToolkit().sync();
            }
            //  double- or right-clicked: edit form
            if ((e.getClickCount() == 2) || right) {
                editComponent(form.getComponentElement());
            }
        }
        form.repaint();
        zoomer.repaint();
    }

    public boolean isFocusTraversable() {
        return true;
    }

    /**
     * XForm used on the editing surface: its components are disabled and carry a mouse handler, so
     * clicks select them instead of operating them.
     */
    static class EditableForm extends XForm {

        private MouseAdapter formClickHandler;
        final XFormEditPanel editPanel;

        public EditableForm(XFormEditPanel panel) {
            super();
            this.editPanel = panel;
            formClickHandler = null;
        }

        public EditableForm(XFormEditPanel panel, Element element) {
            super(element);
            this.editPanel = panel;
            formClickHandler = null;
        }

        /**
         * After the normal configure, disables each XComponent and attaches the shared handler to
         * it, to each of its children, to the view inside any child scroll pane and to the
         * children of other child containers, one level deep.
         */
        public void configure(Element componentElement) {
            if (componentElement == null) {
                return;
            }
            super.configure(componentElement);
            // One handler is created on the first configure and reused on later calls.
            if (formClickHandler == null) {
                formClickHandler = new EditableFormMouseHandler(this);
            }
            Component[] components = getComponents();
            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof XComponent) {
                    ((XComponent) components[i]).setEnabled(false);
                    components[i].addMouseListener(formClickHandler);
                    Component[] c2 = ((XComponent) components[i]).getComponents();
                    for (int j = 0; j < c2.length; j++) {
                        Component c = c2[j];
                        // For a scroll pane the handler goes on its viewport view, so clicks on
                        // the visible content reach it.
                        if (c instanceof JScrollPane) {
                            JScrollPane sp = (JScrollPane) c2[j];
                            c = sp.getViewport().getView();
                        } else if (c instanceof Container) {
                            Component[] c3 = ((Container) c).getComponents();
                            for (int h = 0; h < c3.length; h++) {
                                c3[h].addMouseListener(formClickHandler);
                            }
                        }
                        c.addMouseListener(formClickHandler);
                    }
                }
            }
        }

        /**
         * Draws eight 4x4 squares around each selected component, at its corners and edge
         * midpoints; for bounds (10,20,100,30) hd is 2, so the top-left square starts at (8,18),
         * the top-middle one at (58,18) and the bottom-right one at (107,47). They are blue-grey
         * when the panel has focus and grey otherwise.
         */
        public void paint(Graphics g) {
            super.paint(g);
            Component[] components = getComponents();
            for (int i = 0; i < components.length; i++) {
                if (components[i] instanceof XComponent) {
                    XComponent comp = (XComponent) components[i];
                    if (editPanel.selectedComponents.contains(comp.getComponentElement()) && editPanel.enabled) {
                        int d = 4;
                        int hd = d / 2;
                        Rectangle r = components[i].getBounds();
                        g.setColor(editPanel.haveFocus() ? new Color(110, 110, 185) : Color.gray);
                        g.fillRect(r.x - hd, r.y - hd, d, d);
                        g.fillRect(r.x - hd, r.y + r.height - hd - 1, d, d);
                        g.fillRect(r.x + r.width - hd - 1, r.y - hd, d, d);
                        g.fillRect(r.x + r.width - hd - 1, r.y + r.height - hd - 1, d, d);
                        g.fillRect(r.x + r.width / 2 - hd, r.y - hd, d, d);
                        g.fillRect(r.x + r.width / 2 - hd, r.y + r.height - hd - 1, d, d);
                        g.fillRect(r.x - hd, r.y + r.height / 2 - hd, d, d);
                        g.fillRect(r.x + r.width - hd - 1, r.y + r.height / 2 - hd, d, d);
                    }
                }
            }
        }
    }
    /**
     * Field initializers run before any constructor body, wherever they appear, so this action
     * already exists when configure adds it to the toolbar.
     */
    private AbstractAction changeS1TSAction = new ToggleSelectTypeAction(this);
}
