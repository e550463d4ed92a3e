/*
 * Base Swing component for form fields that are configured from XML elements, with mouse-driven
 * help, listener notification and zoom-layer relabelling. A static block parses the component and
 * form resources once per class load, and it keeps the "xforms" cache entries from before the
 * forms parse. setComponentElement stores a field's config element and builds its HTML help text
 * from the "help" child. The mouse listener set up in the constructor reads that text.
 * fireEditedEvent notifies the registered listeners and then refreshes the labels of the enclosing
 * ZoomMaster's layers.
 */
package org.elrobex.gui.xform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.elrobex.gui.util.DialogPanel;
import org.elrobex.gui.zoom.ZoomLayerPanel;
import org.elrobex.gui.zoom.ZoomMaster;
import org.elrobex.util.Cache;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public abstract class XComponent extends JComponent {
    /**
     * Shared by every instance, so one call to setHelpEnabled turns help on or off for all fields
     * at once.
     */
    static boolean      helpEnabled     = true;

    /**
     * The XMLDriver used to parse the component and form resources.
     */
    private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver();

    private Node parentNode;

    private static Hashtable mappings = new Hashtable();

    static {
    	
    	// Load xcomponents.
    	
		try {
		    // Parse xcomponents.
			xmlDriver.parseResource("/resources/elrobex.xcomponents.xml");

			// Temporarily save the cached forms.
			Hashtable h = new Hashtable();
			// The cache entries are copied before the forms resource is parsed and put back
			// afterwards, so an entry that already existed overwrites any entry with the same key
			// from the forms parse. If there is no cache, the copy stays empty and the restore
			// loop does nothing.
			Cache cache = Cache.getCache("xforms");
			if (cache != null) {
				Enumeration keys = cache.getKeys();
				while (keys.hasMoreElements()) {
					Object key = keys.nextElement();
					h.put(key, cache.get(key));
				}
			}

			// Parse generic forms.
			xmlDriver.parseResource("/resources/elrobex.forms.xml");

			// Restore cache.
			Enumeration keys = h.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				cache.put(key, h.get(key));
			}

		} catch (Exception ex) { ex.printStackTrace(); }
    	
    }

    private Element     componentElement = null;

    /**
     * Each listener is its own key, so adding the same listener twice keeps one entry.
     * Notification follows Hashtable enumeration order, not the order of registration.
     */
    private Hashtable   listeners        = new Hashtable();

    String helpText = null;

    private Document langDocument1;
    private Document langDocument2;
    private Document langDocument3;
    private String langName1;
    private String langName2;
    private String langName3;

    public static void setHelpEnabled(boolean flag) {
	helpEnabled = flag;
    }

    public static boolean isHelpEnabled() {
	return helpEnabled;
    }

    public XComponent() {
	
	addMouseListener(new MouseAdapter() {
		
		// The hand cursor appears only when help is enabled and help text exists, but leaving the
		// field always resets the cursor.
		public void mouseEntered(MouseEvent evt) {
		    if (helpEnabled && helpText != null)
			setCursor(Cursor.getPredefinedCursor
				  (Cursor.HAND_CURSOR));
		}
		
		public void mouseExited(MouseEvent evt) {
			setCursor(Cursor.getPredefinedCursor
					  (Cursor.DEFAULT_CURSOR));
		}
			
		public void mouseReleased(MouseEvent evt) {
		    if (getParentXForm() == null)
					return;
			// Help is only shown inside a plain XForm, not a subclass.
			if (getParentXForm().getClass() != XForm.class)
				return;
			if (helpEnabled && helpText != null) {
				// The help text is HTML, so tags kept by getElementAsString are rendered as
				// markup.
				JEditorPane area = new JEditorPane("text/html", helpText);
				area.setEditable(false);
				JScrollPane scroller = new JScrollPane(area);
				scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				DialogPanel d = new DialogPanel(XComponent.this,
							"Field Description", 
							scroller);
				d.setBounds(50,50,250,250);
				// Puts the caret back at the start so the scroll pane opens at the top of the
				// text.
				area.setCaretPosition(0);
				d.run();
			}
		}
	});
	
    }
    
    public boolean hasFocusableComponent() { return true; }
    
    private static Class labelBorderClass = null;

    public static void setDefaultLabelBorderClass(Class cls) {
	labelBorderClass = cls;
    }

    /**
     * A class set through setDefaultLabelBorderClass takes precedence over LabelBorder.
     */
    public static Class getDefaultLabelBorderClass() {
	if (labelBorderClass != null)
	    return labelBorderClass;
        return LabelBorder.class;
    }
    
    /**
     * Only a missing border or a LabelBorder is updated; any other border is left unchanged and
     * the label is dropped.
     */
    public void setLabel(String labelString) {
		Border b = getBorder();
		if (b == null) {
			b = getNewLabelBorder(labelString);
			setBorder(b);
		} else if (b instanceof LabelBorder) {
			((LabelBorder) b).setLabelString(labelString);
		}
    }

    /**
     * Returns a new LabelBorder instance. This method prefers to
     * create and return instances of the specific LabelBorder
     * subclass that has been set via
     * setDefaultLabelBorderClass(). However, if the preferred instance
     * cannot be created, then this method falls back to creating and
     * returning a standard LabelBorder instance.
     */
    private LabelBorder getNewLabelBorder(String label) {
	LabelBorder lb = null;
	if (labelBorderClass != null) {
	    try {
		// The configured class needs a public no-argument constructor and must be a LabelBorder;
		// any failure falls through to a plain LabelBorder.
		lb = (LabelBorder) labelBorderClass.newInstance();
		lb.setLabelString(label);
		return lb;
	    } catch (Exception ex) {
	    }
	}
	return new LabelBorder(label);
    }

    public static void addMapping(String tagName, Class cls) {
		mappings.put(tagName, cls);
    }

    /**
     * Explicit mappings take precedence. Otherwise the class is named by the "class" attribute of
     * the cached xcomponents element for the tag. That result is not added to mappings, so later
     * calls repeat the lookup. When no element or class is found, it prints a warning and returns
     * null.
     */
    public static Class getMapping(String tagName) {
		Class cls = (Class) mappings.get(tagName);
		String className = null;
		if (cls == null) {
			try {
			    Element xcompElement = (Element) Cache.get("xcomponents", tagName);
			    className = xcompElement.getAttribute("class");
				cls = Class.forName(className);
			} catch (ClassNotFoundException ex) {
			    System.err.println("Warning: XComponent class not found: "+className);
			} catch (Exception ex) {
			    System.err.println("Warning: XComponent class not found: "+className);
			}
		}
		return cls;
    }

    public void addXComponentListener(XComponentListener listener) {
		listeners.put(listener, listener);
    }

    public void removeXComponentListener(XComponentListener listener) {
		listeners.remove(listener);
    }
    
    public boolean isZoomable() {
    	return false;
    }

    protected final void fireEditedEvent(Node node) {
		fireEditedEvent(this, node);
    }

    protected final void fireEditedEvent(XComponent srcComp, Node node) {
		Enumeration list = listeners.elements();
		while (list.hasMoreElements()) {
		    XComponentListener listener = (XComponentListener) list.nextElement();
		    // Listeners receive this component even when a different srcComp is passed.
		    listener.nodeEdited(this, node);
		}
		
		ZoomMaster zoomer = getZoomMaster();
		// Each layer's view is unwrapped from its scroll pane when it has one. Layers that hold an
		// XForm get the form's current caption, so layer labels follow edits.
		for (int i=0; zoomer!=null && i < zoomer.getLayerCount(); i++) {
			ZoomLayerPanel panel = zoomer.getLayerAt(i);
			Component c = panel.getView();
			if (c instanceof JScrollPane) {
				c = ((JScrollPane)c).getViewport().getView();
			}
			if (c instanceof XForm) {
				zoomer.getLayerAt(i).setLabel(((XForm)c).getCaption());
				zoomer.getLayerAt(i).repaint();
			}
		}
    }

    public abstract void configure(Element componentElement) throws Exception;
    public abstract void clear();
    public abstract void addDataNode(Node dataNode);
    public abstract void refreshFromDataNodes();
    public abstract void setEnabled(boolean bool);
    
    /**
     * Does this component handle its own associated data nodes?
     */
    public boolean createsOwnNodes() {
	// Returns false by default; subclasses that manage their own data nodes override it.
	return false;
    }

    public final Element getComponentElement() {
	return componentElement;
    }
    
    private String prepareHelpString(Element helpNode) {
	if (helpNode == null)
	    return null;
	String html = getElementAsString(helpNode);
	// Newlines and tabs become spaces so that source formatting in the XML does not reach the
	// HTML.
	html = html.trim().replace('\n', ' ').replace('\t', ' '); 
        return html;
    }
    
    /**
     * Rebuilds markup from text and element children only; attributes, comments and other node
     * types are dropped. For example, a help element with "Enter " followed by a b element
     * containing "name" gives "Enter <b>name</b>".
     */
    private String getElementAsString(Element element) {
		String html = "";
		NodeList nodes = element.getChildNodes();
		for (int i=0; i < nodes.getLength(); i++) {
			if (nodes.item(i) instanceof Text) {
				html += nodes.item(i).getNodeValue();
			} else if (nodes.item(i) instanceof Element) {
			    html += "<"+nodes.item(i).getNodeName() + ">" + getElementAsString((Element)nodes.item(i)) + 
		    		"</"+nodes.item(i).getNodeName()+">";
			} 
		}
		return html;
	}
    
    public String getCaption() {
    	String s =	XMLUtil.getStringValue(componentElement, PATH_CAPTION);
		// Returns an empty string rather than null when there is no label.
		if (s == null) s = "";
		return s;
    }
    
    public String getCaptionXForm() {
    	String s =	XMLUtil.getStringValue(componentElement, PATH_CAPTION + "/" + PATH_REF);
		if (s == null) 
			s = "";
		else
			s = s.substring(s.lastIndexOf('@') + 5, s.length() - 2);
		return s;
    }

    final void setComponentElement(Element element) {
	componentElement = element;
	// The help text is recomputed whenever the element changes; it is null when there is no "help"
	// child.
	helpText = prepareHelpString(XMLUtil.selectFirstElement(element, "help"));
    }

    public final static String PATH_CAPTION = "label";
    public final static String PATH_REF     = "@ref";

    public final String getRef() {
	return XMLUtil.getStringValue(componentElement,
				      PATH_REF);
    }

    final void setRef(String ref) {
	// Does nothing until a component element has been set.
	if (componentElement != null)
                XMLUtil.setStringValue(componentElement,
				       PATH_REF, ref);
    }

    public final XForm getParentXForm() {
	// Walks up the parent chain, starting with this component, and returns the first XForm, or
	// null if there is none.
	Component component = this;
	while((component != null) && !(component instanceof XForm)) {
	    component = component.getParent();
	}
	return (XForm) component;
    }
    
    public ZoomMaster getZoomMaster() {
    	Component component = this;
		while((component != null) && !(component instanceof ZoomMaster)) {
		    component = component.getParent();
		}
		return (ZoomMaster) component;
    }
    
    protected ZoomLayerPanel getZoomLayer() {
    	Component component = this;
		while((component != null) && !(component instanceof ZoomLayerPanel)) {
		    component = component.getParent();
		}
		return (ZoomLayerPanel) component;
    }
    
    public Frame getFrame() {
		try {
			// Returns null when the window is not a Frame, for example a dialog, because the
			// failed cast is caught.
			return (Frame)SwingUtilities.windowForComponent(this);
		} catch (Exception e) {
		}
		return null;
    }
    
    public Node getDataNodeParent() {
	return parentNode;
    }

    void setDataNodeParent(Node value) {
	this.parentNode = value;
    }
    
    public void addLangDocuments(Document doc1, Document doc2, Document doc3) {
    	langDocument1 = doc1;
    	langDocument2 = doc2;
    	langDocument3 = doc3;
    }
    
    public void addLangNames(String lang1, String lang2, String lang3) {
    	langName1 = lang1;
    	langName2 = lang2;
    	langName3 = lang3;
    }
    
    public Document getLangDocument1() {
    	return 	langDocument1;
    }
    
    public Document getLangDocument2() {
    	return 	langDocument2;
    }  
    
    public Document getLangDocument3() {
    	return 	langDocument3;
    }

    public String getLangName1() {
    	return 	langName1;
    }
    
    public String getLangName2() {
    	return 	langName2;
    }  
    
    public String getLangName3() {
    	return 	langName3;
    }
    
    private String processName;
    public void setProcessName(String processName) {
	this.processName = processName;
    }

    public String getProcessName() {
	return processName;
    }
    
    public void paint(Graphics g) {
	
		// Blue is set on the graphics only when the focus owner is a direct child of this
		// component, before normal painting runs.
		Window window = SwingUtilities.windowForComponent(this);
		Component focusOwner = window.getFocusOwner();
		if ((focusOwner != null) && (focusOwner.getParent() == this))
			g.setColor(Color.blue);
		super.paint(g);
    }
}
