/*
 * Builds a vertically stacked Swing form from an XML form definition and binds its child widgets
 * to an XML data tree. configure reads the component elements under body/group, creates one
 * XComponent per tag through XComponent.getMapping, and keeps them in xkids. addDataNode then
 * resolves each child's ref against the data node. When a ref matches nothing, it builds detached
 * nodes for that path, which nodeEdited attaches to the data only once the child reports an edit.
 * Constructors must set language documents and the process name before configure, because
 * configure copies them into every child.
 */
package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.Scrollable;
import javax.swing.border.Border;

import org.elrobex.util.Cache;
import org.elrobex.xml.ExpressionUtilities;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class XForm extends XComponent implements Scrollable, XComponentListener
{
  /**
   * Cache region that holds form definition elements, looked up by form name or by data element
   * tag.
   */
  public static final String FORM_CACHE = "xforms";
	/**
	 * Path under the body element whose element children define the form's widgets.
	 */
	private static final String PATH_COMPONENTS = "group";

  private VerticalStackLayout layout;
  /**
   * Children built by the last configure, in document order; clear, setEnabled and addDataNode
   * walk this array rather than the Swing child list.
   */
  private XComponent[] xkids = new XComponent[0];
  /**
   * Maps each leaf node built in addDataNode to the topmost node built for its path, or to itself
   * when the path had a single step.
   */
  private Hashtable newNodeTreeRoots = new Hashtable();
  /**
   * Maps each built leaf to the data node its detached subtree must be joined to when edited.
   */
  private Hashtable newNodeTreeParents = new Hashtable();
  private Node dataNode = null;
  private Node givenDataNode = null;
  private Element bindElement = null;
  /**
   * Shared across all forms; only found definitions are stored, so a tag with no form is looked up
   * in the cache again on every call.
   */
  private static Hashtable formsByTag = new Hashtable();
  private static XMLDriver xmlDriver = XMLDriver.getDefaultDriver ();
  private static Border defaultBorder = null;

	/**
	 * Returns a new form on each call, built from the cached definition for the name, or null when
	 * none is cached.
	 */
	public static XForm getNamedForm (String name, Document lang1, Document lang2, Document lang3, String langName1, String langName2, String langName3, String processName)
  {
    Element formElement;
       formElement = (Element) Cache.get (FORM_CACHE, name);
    if (formElement != null) {
      return new XForm (formElement, lang1, lang2, lang3, langName1, langName2, langName3, processName);
    } else {
      return null;
    }
  }

	/**
	 * Chooses the form definition by the data element's tag name, checking the static tag table
	 * before the cache.
	 */
	public static XForm forElement (Element dataElement, Document lang1, Document lang2, Document lang3, String langName1, String langName2, String langName3, String processName)
  {
    String tag; Element formElement;

       tag = dataElement.getTagName ();
       formElement = (Element) formsByTag.get (tag);
       if (formElement == null) {
         formElement = (Element) Cache.get (FORM_CACHE, tag);
         if (formElement != null) {
           formsByTag.put (tag, formElement);
         }
       }

    if (formElement != null) {
      return new XForm (formElement, lang1, lang2, lang3, langName1, langName2, langName3, processName);
    } else {
      return null;
    }
  }

  /**
   * configure runs before the layout exists, so setSpacing must stay after setLayout. The
   * background is copied from a fresh JButton.
   */
  public XForm (Element element)
  {
    setComponentElement (element);
    configure (element);
    setBackground ((new JButton ()).getBackground ());
    layout = new VerticalStackLayout ();
    setLayout (layout);
    if (defaultBorder != null) {
      this.setBorder	(defaultBorder);
    }
    setSpacing (3);
  }

  /**
   * Language documents and the process name are set first, because configure passes them on to
   * each child it creates.
   */
  public XForm (Element element, Document lang1, Document lang2, Document lang3, String langName1, String langName2, String langName3, String processName)
	{
    this.addLangDocuments (lang1, lang2, lang3);
	  this.addLangNames (langName1, langName2, langName3);
    this.setProcessName (processName);
    setComponentElement (element);
    configure (element);
    setBackground ((new JButton ()).getBackground ());
    layout = new VerticalStackLayout ();
    setLayout (layout);
    if (defaultBorder != null) {
      this.setBorder	(defaultBorder);
    }
    setSpacing (3);
  }

  /**
   * Filters the current Swing children, so it can differ from xkids if components were added or
   * removed outside configure.
   */
  public XComponent[] getXComponents ()
  {
    XComponent[] xcomps; Component[] components;

         components = getComponents ();
        Vector v = new Vector ();
          for (int i=0; i<components.length; i++) {
             if (components[i]	instanceof XComponent) {
               v.addElement	(components[i]);
             }
          }
          int n = v.size ();
        xcomps = new XComponent[n];
          for (int i=0; i<n; i++) {
            xcomps[i] = (XComponent) v.elementAt (i);
          }

    return xcomps;
  }

  /**
   * True when at least one child is zoomable; an empty form gives false.
   */
  public boolean isZoomable ()
  {
	boolean result; XComponent[] comps;

	result = false;
	comps = getXComponents ();
	for (int i = 0; i < comps.length; i++) {
	  if (comps[i].isZoomable ()) {
	    result = true;
	  }
	}

	return result;
  }

  public void setSpacing (int value)
  {
    layout.setSpacing (value);
  }

  public int getSpacing ()
  {
    return layout.getSpacing ();
  }

  /**
   * The new document's root has no body element, so configure returns at once and the form has no
   * children.
   */
  public XForm ()
  {
    this ((xmlDriver.getNewDocument ("form")).getDocumentElement
			 ());
  }

  public XForm (String name, String ref)
  {
    this ((xmlDriver.getNewDocument ("form")).getDocumentElement
			 ());
    getComponentElement ().setAttribute ("name", name);
    getComponentElement ().setAttribute ("ref", ref);
  }

  public static Border getDefaultBorder ()
  {
    return defaultBorder;
  }

  public static void setDefaultBorder (Border	border)
  {
    defaultBorder = border;
  }

  /**
   * Delegates to the children only; the form holds no values of its own.
   */
  public void clear ()
  {
    for (int i=0; i<xkids.length; i++) {
      xkids[i].clear ();
    }
  }

  /**
   * Only the children are switched; the form's own enabled state is left unchanged.
   */
  public void setEnabled (boolean flag)
  {
    for (int i=0; i<xkids.length; i++) {
      xkids[i].setEnabled (flag);
    }
  }

  public void addDataNode (Node aNode)
  {
    Document doc; int i, j;
    Node[] nodes; Node newNode, lastNode, nroot;
    StringTokenizer stok; String token;
    Hashtable newNodeTable; String ref, refPath, key;

       // A ref of "." or blank keeps the given node. Any other ref is resolved first, and if
       // nothing matches, an element is created and appended for each missing step of the ref
       // path. This is a real change to the data.
       givenDataNode = aNode;
       key = this.getRef ();
       if (key != null) {
         if ((key.trim ().length () < 1) ||
           key.equals (".")) {
         } else {
           Node n = XMLUtil.selectFirstElement (aNode, key);
           if (n == null) {
             n = aNode;
             for (stok = new StringTokenizer (key, "/"); stok.hasMoreTokens (); ) {
               token = stok.nextToken ();
               newNode = XMLUtil.dereference (n, token);
               if (newNode == null) {
                 newNode = n.getOwnerDocument ().createElement (token);
                 n.appendChild (newNode);
               }
               n = newNode;
             }
            aNode = n;
           } else {
             aNode = n;
           }
         }
       }

    doc = aNode.getOwnerDocument ();
    nodes = null;
    dataNode = aNode;

      // Shared by all children in this call, so sibling refs such as address/city and address/zip
      // reuse one built address element.
      newNodeTable = new Hashtable();
    for (i=0; i<xkids.length; i++) {
    try {
     ref = xkids[i].getRef ();
     // A child without a ref cannot be bound and is disabled.
     if (ref == null) {
       xkids[i].setEnabled (false);
     } else {
       ref = ref.trim ();
     // For ".", the child's parent is aNode's parent. For an element, attribute or text node, the
     // child receives aNode itself as its only node.
     if (ref.equals (".")) {
       xkids[i].setDataNodeParent (aNode.getParentNode ());
       nodes = new Node[1];
       if (aNode instanceof Element) {
         nodes[0] = aNode;
       } else if (aNode instanceof Attr) {
         nodes[0] = aNode;
       } else if (aNode instanceof Text) {
         nodes[0] = aNode;
       }
     } else {
       // Any other ref is selected relative to aNode, which also becomes the child's parent.
       xkids[i].setDataNodeParent (aNode);
	     nodes = XMLUtil.select (aNode, ref);
     }
	   if (nodes.length > 0) {
       for (j=0; j<nodes.length; j++) {
         xkids[i].addDataNode (nodes[j]);
         xkids[i].addLangDocuments (this.getLangDocument1 (), this.getLangDocument2 (), this.	getLangDocument3 ());
         xkids[i].addLangNames (this.getLangName1 (), this.getLangName2 (), this.getLangName3 ());
       }
	   } else if (! xkids[i].createsOwnNodes ()) {
       stok = new StringTokenizer (ref, "/");

       newNode = aNode; lastNode = null; nroot = null;
       refPath = ".";
       while (stok.hasMoreTokens ()) {
         token = stok.nextToken ();
         refPath += "/"+token;
         if (stok.hasMoreTokens ()) {
           newNode = XMLUtil.dereference (newNode, token);
           if ((newNode == null) && (newNodeTable.get (refPath) != null)) {
             newNode = (Node) newNodeTable.get (refPath);
           }
           if (newNode == null) {
             newNode = doc.createElement (token);
             newNodeTable.put	(refPath, newNode);
           }
           if (lastNode != null) {
             lastNode.appendChild (newNode);
           } else {
             nroot = newNode;
           }
         } else {
           // A final @name step makes an attribute. With no earlier step it is attached to nothing
           // until nodeEdited sets it on the parent.
           if (token.startsWith ("@")) {
             newNode = doc.createAttribute (token.substring (1).trim ());
             if (lastNode != null) {
               ((Element) lastNode).setAttributeNode ((Attr) newNode);
             }
           } else {
             newNode = doc.createElement (token.trim	 ());
             if (lastNode != null) {
               lastNode.appendChild (newNode);
             }
           }
         }
         lastNode	= newNode;
       }
       newNodeTreeParents.put (newNode, aNode);
       newNodeTreeRoots.put (newNode, (nroot != null) ? nroot : newNode);

       xkids[i].addDataNode (newNode);

	   }
     }

	} catch (Exception ex) {
	  ex.printStackTrace ();
	}
    }

  }

  /**
   * Receives edits from every child, because configure registers the form as each child's
   * listener. It joins any detached subtree built by addDataNode to the data, then forwards the
   * event.
   */
  public void nodeEdited (XComponent xcomp, Node node)
  {
    Node nodeParent, kidNode;

    if (node == null) {
      return;
    }
	  // A node still holding the placeholder value counts as unedited, so its built nodes stay out
	  // of the data.
	  if (node.getNodeValue () != null) {
	    if (node.getNodeValue ().equals ("(Not Specified)")) {
	      return;
	    }
	  }

		nodeParent = (Node) newNodeTreeParents.get (node);
		kidNode = (Node) newNodeTreeRoots.get (node);
		if ((nodeParent == null) && (kidNode == null)) {
	      // A text node inside a built element is not itself a key, so its parent element's
	      // entries are used.
	      if (node instanceof Text) {
		    nodeParent = (Node) newNodeTreeParents.get (node.getParentNode ());
		    kidNode = (Node) newNodeTreeRoots.get (node.getParentNode ());
		  }
		}

	if (nodeParent != null) {

	//  for Text nodes, node is a Text node, whose Parent is equivalent to nodeParent and kidNode
		 if (kidNode instanceof Attr) {
       if ((nodeParent instanceof Element))  {
		     ((Element) nodeParent).setAttributeNode ((Attr) kidNode);
		   }
		 } else {
		   // The parent check keeps a repeated edit from appending the same subtree twice.
		   if (kidNode.getParentNode () != nodeParent) {
		     nodeParent.appendChild (kidNode);
		   }
		 }
    } else if (kidNode instanceof Text) {
      kidNode = kidNode.getParentNode ();
      nodeParent = (Node) newNodeTreeParents.get (kidNode);
      if (nodeParent != null) {
        nodeParent.appendChild (kidNode);
      }
    }
    // Dropping the parent entry keeps later edits of this node from attaching it again; the root
    // entry is kept.
    newNodeTreeParents.remove (node);

    fireEditedEvent (xcomp, node);
  }

  /**
   * Rebuilds the children from the current definition element, then has Swing relayout and
   * repaint.
   */
  public void reconfigure ()
  {
    configure (getComponentElement ());
    this.revalidate ();
    this.repaint ();
  }

  /**
   * Without a body nothing changes. Without a group xkids is emptied, but the existing Swing
   * children stay, since removeAll comes later.
   */
  public void configure (Element componentElement)
  {
    if (componentElement == null) {
      return;
    }

    Element body;
    body = XMLUtil.selectFirstElement (componentElement, "body");
    if (body == null) {
		return;
    }
    Element comps;
    comps = XMLUtil.selectFirstElement (body, PATH_COMPONENTS);
	if (comps == null) {
		xkids = new XComponent[0];
	  return;
    }

    NodeList nodes = comps.getChildNodes();
    int n = nodes.getLength(), i;
    Vector v = new Vector();
    Node node;
    String tag; Class cls;
    XComponent component;
    Component fcomp;

    removeAll();
    for (i=0; i<n; i++)	{
       node = nodes.item (i);
       if (node instanceof Element) {
         tag = node.getNodeName();
		 // Label elements are skipped and produce no widget.
		 if (! tag.equals ("label")) {
		   // An unmapped tag is logged and skipped; the class must have a public no-argument
		   // constructor for newInstance.
		   cls = XComponent.getMapping (tag);
		   if (cls == null) {
	             System.err.println	("No XComponent found for element tag: " + tag);
	           } else {
	        try {
	           component = (XComponent) cls.newInstance();
                   component.addLangDocuments (this.getLangDocument1 (), this.getLangDocument2 (), this.	getLangDocument3 ());
                   component.addLangNames (this.	getLangName1 (), this.getLangName2 (), this.getLangName3 ());
                   component.setProcessName (this.getProcessName ());
	           // Reads the child element's ref attribute.
	           component.setRef (((Element) node).getAttribute ("ref"));
           component.	setComponentElement ((Element) node);
           component.configure ((Element) node);
           component.addXComponentListener (this);
           add (component);
           v.addElement (component);
           // The child repaints whenever its first focusable part gains or loses focus.
           fcomp = getFocusableComponent (component);
           if (fcomp != null) {
           	final XComponent xcomp = component;
           	fcomp.addFocusListener (new FocusListener() {
           	    public void focusGained(FocusEvent event) {
           	      xcomp.repaint ();
           	    }
           	    public void focusLost(FocusEvent event) {
           	      xcomp.repaint ();
           	    }
           	});
           }
			 } catch (Exception ex) {
			   ex.printStackTrace ();
	     }
		 }
       }
       }
    }
    n = v.size();
    xkids = new XComponent[n];
      for (i=0; i<n	; i++) {
        xkids [i] = (XComponent) v.elementAt(i);
      }

  }

  /**
   * Searches depth first and returns the first focus-traversable component, or null.
   */
  private Component getFocusableComponent (Component c)
    {
    if (c.isFocusTraversable ()) return c;
    if (c instanceof Container) {
        Container container = (Container)c;
        Component comps[] = container.getComponents ();
        for (int i = 0; i < comps.length; i++) {
            c = getFocusableComponent (comps[i]);
            if (c != null && c.isFocusTraversable ()) return c;
    }
        return null;
    } else {
        return null;
    }
}

  /**
   * Width is the current width plus border insets. Height is the sum of child heights plus spacing
   * between them, e.g. three 20-pixel children with spacing 3 give 66 plus insets. An empty form
   * gets 25.
   */
  public Dimension	getPreferredSize()
  {
  Border b = getBorder ();
  Component[] components = getComponents ();
  Dimension dim = new Dimension (getSize ().width, 0);
  for (int i=0; i<components.length; i++) {
    dim.height += components[i].getPreferredSize ().height;
    if (i < components.length-1) {
      dim.height += getSpacing ();
    }
  }
  if (b != null) {
    Insets ins = b.getBorderInsets (this);
    dim.width += ins.left + ins.right;
    dim.height += ins.top + ins.bottom;
  }
  if (dim.height < 1) {
    dim.height = 25;
  }
	return dim;
  }

  public Dimension getPreferredScrollableViewportSize()
  {
    return getPreferredSize();
  }

  /**
   * Scrolls 15 pixels per unit and 100 per block in either direction.
   */
  public int getScrollableUnitIncrement (Rectangle r, int orntn, int drct)
  {
    return 15;
  }

  public int getScrollableBlockIncrement (Rectangle r, int orntn, int drct)
  {
    return 100;
  }

  /**
   * Tracks viewport width but not height, so the form stretches sideways and scrolls vertically.
   */
  public boolean getScrollableTracksViewportWidth ()
  {
    return true;
  }

  public boolean getScrollableTracksViewportHeight ()
  {
    return false;
  }

  /**
   * Example: caption "Order @{id}" is first resolved against the data node. If that yields blank,
   * the characters @, { and } are stripped, giving "Order id".
   */
  public String getCaption ()
  {
       // by default, return the super.getCaption ()
       // if there is a dataNode then dereference the variables in super.getCaption ()
    if (dataNode != null) {
        String caption = ExpressionUtilities.dereferencePhrase (super.getCaption (), dataNode);
        if ((caption == null) || (caption.trim ().length () < 1)) {
            String s = super.getCaption ();
            StringTokenizer stok = new StringTokenizer (s, "@{}");
            caption = "";
            while (stok.hasMoreTokens ()) {
                caption += stok.nextToken ();
            }
            return caption;
        } else {
            return caption;
        }
    } else {
        return super.getCaption ();
	}
  }

 /**
  * Fills the whole area with the background before the children paint over it.
  */
 public void paint(Graphics gfx) {
 Rectangle r;

   gfx.setColor (getBackground ());
   r = getBounds ();
   gfx.fillRect (0, 0, r.width, r.height);
   super.paint (gfx);
  }

  /**
   * Clears the children, then binds them again to the node the form was given, so its ref is
   * resolved from there as addDataNode did the first time.
   */
  public void refreshFromDataNodes ()
  {
  	clear ();
  	addDataNode (givenDataNode);
  	// After rebinding, each child reloads its own displayed values from its nodes.
  	for (int i = 0; i < xkids.length; i++) {
  	  xkids[i].refreshFromDataNodes ();
  	}
  }


}
