/*
 * Extends a Xerces namespace-aware DOM element so that every attribute, child and value change is
 * recorded as an undoable XMLModification on the owning XMLDocument, and the document is flagged
 * as edited whenever the element is reachable from it. appendChild also keeps a per-document stack
 * of appended elements and uses it to decide when an element's parsing has finished. That triggers
 * _finishedParsing, which registers utility-config elements as ParserUtility instances in the
 * shared static utilitiesByTag table, applies utilities in scope to the finished element, expires
 * scoped ones and notifies listeners. Each mutator turns tracking off around its superclass call
 * and restores it afterwards.
 */
package org.elrobex.xml;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
* Extends ElementNSImpl and implements the constructors with a local
* owner document of type XMLDocument rather than DocumentImpl.
*<br/><br/>
*This class also tracks the changes made to the document.
**/
public class XMLElement extends ElementNSImpl
{
  /**
   * Modification types for AttributeModification: undo and redo switch on them to choose between
   * node removal, plain set and namespace-aware set.
   */
  private static final int REMOVE = 1;
  private static final int SET = 2;
  private static final int SET_NS = 3;

  private static final int MOD_SET_ATTR = 0;
  private static final int MOD_SET_ATTR_NODE = 1;
  private static final int MOD_SET_ATTR_NS = 2;
  private static final int MOD_SET_ATTR_NODE_NS = 3;
  private static final int MOD_REMOVE_ATTR = 4;
  private static final int MOD_REMOVE_ATTR_NODE = 5;
  private static final int MOD_APPEND_NODE = 6;
  private static final int MOD_REMOVE_NODE = 7;
  private static final int MOD_SET_NODE_VALUE = 8;
  private static final int MOD_INSERT_NODE = 9;
  private static final int MOD_REPLACE_NODE = 10;

  /**
   * Static switch for console tracing in getNamespacePrefix and in the mutators; mutator traces
   * are also skipped while XMLDriver reports that parsing is in progress.
   */
  private static boolean debug = false;
  private String tagName = null;
  private String className = null;
  /**
   * The owner as XMLDocument, used to read and toggle modification tracking and to add records;
   * each constructor fills it through a cast.
   */
  private XMLDocument ownerDoc;
  /**
   * Guards _finishedParsing so that its hook, utilities and listeners run at most once per
   * element.
   */
  private boolean hasFinishedParsing = false;
  /**
   * Kept here and returned by getNamespaceURI in place of the superclass value; setNamespaceURI
   * changes only this field.
   */
  private String namespaceURI = null;
  /**
   * Lazily filled by getNamespacePrefix; once non-null it is returned without scanning attributes
   * again.
   */
  private String namespacePrefix = null;

  boolean explicitPrefix = true;

  /**
   * Created on the first add; each listener is both key and value, so adding the same listener
   * twice keeps one entry. _finishedParsing notifies them all and then drops the table.
   */
  private Hashtable parsingFinishedListeners = null;

  void addParsingFinishedListener(ParsingFinishedListener parsingFinishedListener)
  {
    if( parsingFinishedListeners == null )
      parsingFinishedListeners = new Hashtable();

    parsingFinishedListeners.put(parsingFinishedListener,parsingFinishedListener);
  }

  /**
   * Subclass hook, called once per element from _finishedParsing before any parser utility runs.
   */
  protected void finishedParsing() { }

  /**
   * Runs when appendChild's stack accounting decides this element is complete. The order is: mark
   * as finished, call the subclass hook, and then, only if the document enables parser utilities,
   * register this element as a utility, apply the matching utilities in scope, expire utilities
   * whose scope closes here and notify the listeners.
   */
  void _finishedParsing()
  {
    if( hasFinishedParsing ) return;

    hasFinishedParsing = true;

    finishedParsing();

    // The cast requires the owner to be an XMLDocument. Returning here also skips the listener
    // notification further down, so listeners are told only when parser utilities are enabled.
    if( !( ((XMLDocument)getOwnerDocument()).parserUtilitiesEnabled() ) ) return;

    // Registration happens before the lookup below, so a new utility takes part in matching from
    // this element onward.
    if( isUtilityConfig(this) ) registerUtility(this);

    // Null when nothing is registered under this element's qualified name; otherwise only the
    // candidates whose scope covers this element, in registration order.
    Vector utilities = getUtilitiesInScope(this);

    for( int i = 0; utilities != null && i < utilities.size(); i++ )
    {
      ParserUtility utility = (ParserUtility)utilities.elementAt(i);
      // Scope decides whether a utility is a candidate; isMatch lets the utility narrow that
      // further before apply changes the element.
      if( utility.isMatch(this) )
      {
        utility.apply(this);
      }
    }

    // Parent and level scopes end when the utility element's parent finishes; document scope
    // ends when the document element finishes. Removals are collected first and dropped after
    // the scan so the vector is not modified while indexed.
    Enumeration enumeration = utilitiesByTag.keys();
    // One scratch vector is reused for each tag's list and cleared at the start of each pass.
    Vector removals = new Vector();

    while( enumeration.hasMoreElements() )
    {
      Object key = enumeration.nextElement();
      utilities = (Vector)utilitiesByTag.get(key);
      removals.clear();

      int i = 0;
      for( i = 0; i < utilities.size(); i++ )
      {
        ParserUtility utility = (ParserUtility)utilities.elementAt(i);

        // Example: utility element U with parent scope sits under P. When P itself finishes, U's
        // parent is this element, so U leaves the table. App-scope and other scopes are never
        // expired here.
        switch(utility.getScope())
        {
          case ParserUtility.SCOPE_PARENT:
          case ParserUtility.SCOPE_LEVEL:
            if( utility.getUtilityElement().getParentNode() == this )
              removals.addElement(utility);

            break;
          case ParserUtility.SCOPE_DOCUMENT:
            if( utility.getUtilityElement().getOwnerDocument().getDocumentElement() == this )
              removals.addElement(utility);

            break;
          default:
            break;
        }
      }

      // Utilities whose scope ends with this element are removed.
      for( i = 0; i < removals.size(); i++ )
        utilities.remove( removals.elementAt(i) );
    }

    // Listeners run after all utilities for this element have been applied; the table is then
    // cleared and released.
    if( parsingFinishedListeners != null )
    {
      enumeration = parsingFinishedListeners.elements();

      while( enumeration.hasMoreElements() )
      {
        ParsingFinishedListener listener = (ParsingFinishedListener)enumeration.nextElement();
        listener.parsingFinished(this);
      }

      parsingFinishedListeners.clear();
      parsingFinishedListeners = null;
    }
  }

  /**
   * True only for an element in the utility schema namespace whose tag equals one of the
   * first-column names in utilityClasses.
   */
  private static boolean isUtilityConfig(XMLElement element)
  {
    String ns = element.getNamespaceURI();

    if( ns != null &&
        ns.equals("http://www.elrobex.org/XMLUtilitySchema") )
    {
      String utag = element.getTagName();
      for( int i = 0; i < utilityClasses.length; i++ )
      {
        if( utag.equals( utilityClasses[i][0] ) )
          return true;
      }
      return false;
    }
    else
    {
      return false;
    }
  }

  /**
   * Maps the config element's tag to a class name through utilityClasses, creates the class with
   * its no-argument constructor, binds it to the element and lets it configure itself. It then
   * files it in utilitiesByTag under the resolved target attribute.
   */
  private void registerUtility(XMLElement configElement)
  {
    try
    {
      String utag = configElement.getTagName();

      String utilityClassName = null;

      for( int i = 0; (utilityClassName==null) && (i < utilityClasses.length); i++ )
      {
        if( utag.equals( utilityClasses[i][0]) )
          utilityClassName = utilityClasses[i][1];
      }
      // Prints a message and registers nothing.
      if( utilityClassName == null )
      {
        System.out.println("No such utility found: "+utag);
        return;
      }

      ParserUtility utility = null;

      try
      {
        Class utilityClass = Class.forName(utilityClassName);

        // The class must have an accessible no-argument constructor and implement ParserUtility,
        // or this line throws.
        utility = (ParserUtility)utilityClass.newInstance();
        utility.setUtilityElement(configElement);
        utility.configure(configElement);
      }
      catch( ClassNotFoundException ex )
      {
        System.out.println("Utility class not found: "+utilityClassName);
        return;
      }
      catch( NoClassDefFoundError ex )
      {
        System.out.println("Utility class not found: "+utilityClassName);
        return;
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }

      // The target attribute names the tag, optionally prefixed, that the utility applies to.
      String target = XMLUtil.getAttribute(configElement,"target");

      // Empty scope utilities, and those without a target, are built and configured but never
      // registered.
      if( target != null &&
          utility.getScope() != ParserUtility.SCOPE_EMPTY )
      {
        // Resolve namespace, if given.
        if( target.indexOf(':') > -1 )
        {
          String prefix = target.substring(0,target.indexOf(':'));
          String uri = getNamespaceURIFor(prefix);
          if( uri != null )
            target = uri + target.substring( target.indexOf(':') );
        }

        // Several utilities may share one target; they are kept and later applied in registration
        // order.
        Vector list = (Vector)utilitiesByTag.get(target);

        if( list == null )
        {
          list = new Vector();
          utilitiesByTag.put( target, list );
        }

        list.addElement(utility);
      }
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
    }
  }

  /**
   * Builds the same key format registerUtility uses and filters that tag's utilities by scope.
   * Returns null if the key is unknown and a possibly empty vector otherwise.
   */
  private static Vector getUtilitiesInScope( XMLElement element )
  {
    String qualifiedName = element.getNamespaceURI();

    // Example: namespace "urn:a" and tag "item" give "urn:a:item"; no namespace gives plain
    // "item".
    qualifiedName =
      ( qualifiedName != null ? qualifiedName+":" : "" ) +
      element.getTagName();

    Vector candidates = (Vector)utilitiesByTag.get(qualifiedName);

    if( candidates == null )
      return null;

    Vector inScope = new Vector();

    for( int i = 0; i < candidates.size(); i++ )
    {
      ParserUtility utility = (ParserUtility)candidates.elementAt(i);
      XMLElement utilityElement = utility.getUtilityElement();

      int scope = utility.getScope();

      // App scope applies across all documents; every other scope requires the same owner document.
      if( scope == ParserUtility.SCOPE_APP )
      {
        inScope.addElement(utility);
      }
      else if( element.getOwnerDocument() == utilityElement.getOwnerDocument() )
      {
        // Document scope covers every element of the utility element's document.
        if( scope == ParserUtility.SCOPE_DOCUMENT )
          inScope.addElement(utility);
        else if( scope == ParserUtility.SCOPE_PARENT )
        {
          // The walk starts at the element itself, so the utility element's parent matches, and so
          // does any element below it.
          Node n = element;
          // Parent scope matches any element under the utility element's parent, at any depth.
          while( n != null && n != utilityElement.getParentNode() )
            n = n.getParentNode();

          // n is either that parent or null after running past the root.
          if( n == utilityElement.getParentNode() )
            inScope.addElement(utility);
        }
        else if( scope == ParserUtility.SCOPE_LEVEL )
        {
          // Level scope matches only direct siblings of the utility element.
          if( element.getParentNode() == utilityElement.getParentNode() )
            inScope.addElement(utility);
        }
      }
    }

    return inScope;
  }
  /**
   * The owner must really be an XMLDocument, or the cast throws ClassCastException.
   */
  public XMLElement( DocumentImpl ownerDoc, String nsURI, String tag )
  {
    super(ownerDoc,nsURI,tag);
    this.ownerDoc = (XMLDocument)ownerDoc;
    this.namespaceURI = nsURI;
  }
  public XMLElement( XMLDocument ownerDoc, String nsURI, String tag )
  {
    this((DocumentImpl) ownerDoc,nsURI,tag);
    this.ownerDoc = ownerDoc;
    this.namespaceURI = nsURI;
  }

  public XMLElement( XMLDocument ownerDoc, String tag )
  {
    this((DocumentImpl) ownerDoc,tag);
    this.ownerDoc = ownerDoc;
    this.namespaceURI = null;
  }
  /**
   * Creates an element with no namespace; the owner must be an XMLDocument for the cast.
   */
  public XMLElement( DocumentImpl ownerDoc, String tag )
  {
    super(ownerDoc,tag);
    this.ownerDoc = (XMLDocument)ownerDoc;
    this.namespaceURI = null;
  }

  /**
   * Only replaces the value that getNamespaceURI reports and prefix lookups start from; the
   * superclass's own name data is not touched.
   */
  public void setNamespaceURI( String URI )
  {
    this.namespaceURI = URI;
  }

  public String getNamespaceURI()
  {
    return namespaceURI;
  }

  /**
   * Resolution order: an xmlns:p attribute on this element whose value is the URI gives p; an
   * attribute literally named "xmlns:" plus the URI gives the URI itself; then
   * getNamespacePrefixFor searches this element and its ancestors; finally a URI without a colon
   * is its own prefix. Example: URI "urn:x" with xmlns:a="urn:x" on the parent gives "a"; URI
   * "local" with no declaration gives "local"; a null result is not cached.
   */
  public String getNamespacePrefix()
  {
    // No prefix if no URI is set;
    if( namespaceURI == null ) return null;

    if( debug ) System.out.println("Checking "+getTagName()+" for: "+namespaceURI);

    if( namespacePrefix == null )
    {
      NamedNodeMap atts = getAttributes();
      String name = null;
      String value = null;
      int count = atts.getLength();

      for( int i = 0; i < count; i++ )
      {
        Node att = atts.item(i);

        name = att.getNodeName();
        value = att.getNodeValue();

        if( debug ) System.out.println("    "+att.getNodeName()+"="+att.getNodeValue());

        if( namespaceURI.equals(value) && name.startsWith("xmlns:") )
        {
          namespacePrefix = name.substring(6);
          if( debug ) System.out.println("    found: "+namespacePrefix);
          break;
        }
        else if( ("xmlns:"+namespaceURI).equals( name ) )
        {
          if( debug ) System.out.println("    interesting: "+name);
        }
      }
      if( namespacePrefix == null )
      {
        for( int i = 0; i < count; i++ )
        {
          String name2 = atts.item(i).getNodeName();
          if( ("xmlns:"+namespaceURI).equals( name2 ) )
          {
            if( debug )
              System.out.println("    ...interesting: "+name2);
            namespacePrefix = namespaceURI;
            break;
          }
        }
      }

      if( namespacePrefix == null )
      {
        namespacePrefix = getNamespacePrefixFor( namespaceURI );
      }

      if( namespacePrefix == null )
      {
        // Fall back to the URI itself as prefix when it contains no colon.
        if( namespaceURI != null && namespaceURI.indexOf(':') < 0 )
        {
          namespacePrefix = namespaceURI;
        }
        if( debug ) System.out.println("Possibly found namespace: "+namespacePrefix);
      }
    }

    return namespacePrefix;
  }

  /**
   * Looks for an xmlns:p attribute whose value equals nsURI on this element, then recurses up
   * through parents that are XMLElements. Any exception, such as from a null nsURI, is swallowed,
   * and null is returned.
   */
  public String getNamespacePrefixFor(String nsURI)
  {
    try
    {
      NamedNodeMap atts = getAttributes();
      String name = null;
      String value = null;
      int n = atts.getLength();
      for( int i = 0; i < n; i++ )
      {
        Node att = atts.item(i);

        name = att.getNodeName();
        value = att.getNodeValue();

        if( nsURI.equals(value) && name.startsWith("xmlns:") )
        {
          return name.substring(6);
        }
      }

      if( getParentNode() instanceof XMLElement )
        return ((XMLElement)getParentNode()).getNamespacePrefixFor(nsURI);
      else
        return null;
    }
    catch( Exception ex )
    {
    }
    return null;
  }

  /**
   * Matches only attributes named exactly "xmlns:" plus the prefix, first on this element and then
   * up through XMLElement parents. Exceptions are printed and give null.
   */
  public String getNamespaceURIFor( String prefix )
  {
    try
    {
      String p2 = "xmlns:"+prefix;

      NamedNodeMap atts = getAttributes();
      String name = null;
      String value = null;
      int n = atts.getLength();
      for( int i = 0; i < n; i++ )
      {
        Node att = atts.item(i);

        name = att.getNodeName();
        value = att.getNodeValue();

        if( p2.equals(name) )
        {
          return value;
        }
      }

      if( getParentNode() instanceof XMLElement )
        return ((XMLElement)getParentNode()).getNamespaceURIFor(prefix);
      else
        return null;
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Only elements reachable from a Document mark the document as edited. A record is added only if
   * tracking is on after the call.
   */
  public void setAttribute( String name, String value ) throws DOMException
  {
    if( debug && !XMLDriver.isParsing() )
    {
      System.out.println("- [element:'"+getNodeName()+"'].setAttribute: "+
      name+"="+value);
    }
    if( isAttached() ) XMLDriver.setDocumentEdited(getOwnerDocument(),true);

    // The super call changes an existing attribute node's value in place, so a copy of the old
    // node is taken before it; the modification swaps the copy and the new node on undo and redo.
    Attr oldValue = getAttributeNode(name);
    if( oldValue != null ) oldValue = (Attr)oldValue.cloneNode(true);
    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    super.setAttribute(name,value);
    // Tracking is off during the super call so that any overridden method it reaches does not add
    // a second record.
    ownerDoc.setTrackingModifications(flag);
    // The live node now holding the value; it becomes the record's new node.
    Attr newValue = getAttributeNode(name);

    if( ownerDoc.isTrackingModifications() )
    {
      // Example: a="1" and then setAttribute("a","2"): oldAttr is a clone holding "1" and newAttr
      // is the live node holding "2". Undo removes the live node and sets the clone; redo does the
      // reverse.
      XMLModification modification = new AttributeModification(SET,name,null,newValue,oldValue);
      ownerDoc.addModification( modification );
    }
  }
  /**
   * One undoable attribute change. The node-based constructor stores new and old Attr nodes; the
   * string-based one stores values; the REMOVE one keeps only the removed node. In undo and redo
   * the stored nodes take precedence over the string values.
   */
  private class AttributeModification extends XMLModification
  {
    Attr removedNode = null;

    String name = null;
    String ns = null;
    String value = null;
    String oldValue = null;

    int modificationType;

    Attr newAttr = null;
    Attr oldAttr = null;

    AttributeModification( int modType, String name, String ns, Attr newAttr, Attr oldAttr )
    {
      this.modificationType = modType;
      this.name = name;
      this.ns = ns;
      this.newAttr = newAttr;
      this.oldAttr = oldAttr;
    }
    AttributeModification( int modType, String name, String ns, String value, String oldValue )
    {
      this.modificationType = modType;
      this.name = name;
      this.ns = ns;
      this.value = value;
      this.oldValue = oldValue;
    }
    /**
     * For any type other than REMOVE the given node is not stored.
     */
    AttributeModification( int modType, Attr attrNode )
    {
      this.modificationType = modType;
      if( modType == REMOVE )
      {
        this.removedNode = attrNode;
      }
    }
    public String toString()
    {
      return XMLElement.this.getTagName()+" set attribute "+name+" = "+value;
    }
    /**
     * REMOVE puts the removed node back. SET and SET_NS take off the new node, then restore the
     * old node, else the old value, else remove whatever attribute now has that name.
     */
    public void undo()
    {
      switch( modificationType )
      {
        case REMOVE:
          XMLElement.this.setAttributeNode( removedNode );
          break;
        case SET:
          if( newAttr != null )
            XMLElement.this.removeAttributeNode( newAttr );

          if( oldAttr != null )
          {
            XMLElement.this.setAttributeNode( oldAttr );
          }
          else if( oldValue != null )
          {
            XMLElement.this.setAttribute(name,oldValue);
          }
          else if( XMLUtil.getAttribute(XMLElement.this,name) != null )
          {
            XMLElement.this.removeAttribute(name);
          }
          break;
        case SET_NS:
          if( newAttr != null )
            XMLElement.this.removeAttributeNode( newAttr );

          if( oldAttr != null )
          {
            XMLElement.this.setAttributeNodeNS( oldAttr );
          }
          else if( oldValue != null )
          {
            XMLElement.this.setAttributeNS(name,ns,oldValue);
          }
          else if( XMLUtil.getAttribute(XMLElement.this,name) != null )
          {
            XMLElement.this.removeAttribute(name);
          }
          break;
      }
    }
    /**
     * Mirrors undo: REMOVE takes the node off again, and the set types swap the old node out for
     * the new node or value.
     */
    public void redo()
    {
      switch( modificationType )
      {
        case REMOVE:
          XMLElement.this.removeAttributeNode( removedNode );
          break;
        case SET:
          if( oldAttr != null )
            XMLElement.this.removeAttributeNode( oldAttr );

          if( newAttr != null )
          {
            XMLElement.this.setAttributeNode( newAttr );
          }
          else if( value != null )
          {
            XMLElement.this.setAttribute(name,value);
          }
          break;
        case SET_NS:
          if( oldAttr != null )
            XMLElement.this.removeAttributeNode( oldAttr );

          if( newAttr != null )
          {
            XMLElement.this.setAttributeNodeNS( newAttr );
          }
          else if( value != null )
          {
            XMLElement.this.setAttributeNS(name,ns,value);
          }
          break;
      }
    }
  }

  /**
   * Namespace-aware counterpart of setAttribute: the old node is looked up and cloned by namespace
   * and local name, and the record is of type SET_NS.
   */
  public void setAttributeNS( String namespaceURI, String name, String value ) throws DOMException
  {
    if( debug && !XMLDriver.isParsing() )
    {
      System.out.println("- [element:'"+getNodeName()+"'].setAttribute: "+
      name+"="+value);
    }
    if( isAttached() ) XMLDriver.setDocumentEdited(getOwnerDocument(),true);

    Attr oldValue = getAttributeNodeNS(namespaceURI,name);
    if( oldValue != null ) oldValue = (Attr)oldValue.cloneNode(true);

    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    super.setAttributeNS( namespaceURI, name, value );
    ownerDoc.setTrackingModifications(flag);

    Attr newValue = getAttributeNodeNS(namespaceURI,name);

    if( ownerDoc.isTrackingModifications() )
    {
      XMLModification modification = new AttributeModification(SET_NS,name,namespaceURI,newValue,oldValue);
      ownerDoc.addModification( modification );
    }
  }

  public void removeAttribute( String name ) throws DOMException
  {
    if( debug && !XMLDriver.isParsing() )
    {
      System.out.println("- [element:'"+getNodeName()+"'].removeAttribute: "+
      name);
    }
    if( isAttached() ) XMLDriver.setDocumentEdited(getOwnerDocument(),true);

    // The REMOVE record is added before the removal so it can capture the node that is about to
    // go; if no such attribute exists, nothing is recorded.
    if( ownerDoc.isTrackingModifications() )
    {
      // A missing attribute gives a null node, and the record is then discarded.
      Attr node = getAttributeNode(name);
      XMLModification modification = new AttributeModification(REMOVE,node);
      if( node != null ) ownerDoc.addModification( modification );
    }
    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    super.removeAttribute( name );
    ownerDoc.setTrackingModifications(flag);
  }

  /**
   * No clone is needed here: the superclass replaces the whole node, so the live old node returned
   * by the lookup stays intact for undo. The record is added before the call.
   */
  public Attr setAttributeNode(Attr newAttr)
    throws DOMException
  {
    if( debug && !XMLDriver.isParsing() )
    {
      System.out.println("- [element:'"+getNodeName()+"'].setAttributeNode: "+
      newAttr.getName()+"="+newAttr.getValue());
    }
    if( isAttached() ) XMLDriver.setDocumentEdited(getOwnerDocument(),true);

    if( ownerDoc.isTrackingModifications() )
    {
      Attr oldAttr = getAttributeNode(newAttr.getName());
      String name = newAttr.getName();
      XMLModification modification = new AttributeModification(SET,name,null,newAttr,oldAttr);
      ownerDoc.addModification( modification );
    }
    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    Attr attr = super.setAttributeNode( newAttr );
    ownerDoc.setTrackingModifications(flag);
    return attr;
  }

  /**
   * The old node is found by qualified name, and the record uses the plain SET type, so undo and
   * redo use the node-based paths.
   */
  public Attr setAttributeNodeNS(Attr newAttr)
    throws DOMException
  {
    if( debug && !XMLDriver.isParsing() )
    {
      System.out.println("- [element:'"+getNodeName()+"'].setAttributeNode: "+
      newAttr.getName()+"="+newAttr.getValue());
    }
    if( isAttached() ) XMLDriver.setDocumentEdited(getOwnerDocument(),true);

    if( ownerDoc.isTrackingModifications() )
    {
      Attr oldAttr = getAttributeNode(newAttr.getName());
      String name = newAttr.getName();
      XMLModification modification = new AttributeModification(
                                              SET,name,null,
                                              newAttr,
                                              oldAttr);
      ownerDoc.addModification( modification );
    }
    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    Attr attr = super.setAttributeNodeNS( newAttr );
    ownerDoc.setTrackingModifications(flag);
    return attr;
  }

  /**
   * The given node is stored as a REMOVE record, so undo sets that same node back on the element.
   */
  public Attr removeAttributeNode(Attr oldAttr)
    throws DOMException
  {
    System.out.println("- [element:'"+getNodeName()+"'].removeAttributeNode: "+
      oldAttr.getName());
    if( isAttached() ) XMLDriver.setDocumentEdited(getOwnerDocument(),true);

    if( ownerDoc.isTrackingModifications() )
    {
      XMLModification modification = new AttributeModification(REMOVE,oldAttr);
      ownerDoc.addModification( modification );
    }
    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    Attr attr = super.removeAttributeNode( oldAttr );
    ownerDoc.setTrackingModifications(flag);
    return attr;
  }

  public void setNodeValue(String nodeValue)
    throws DOMException
  {
    if( debug && !XMLDriver.isParsing() )
    {
      System.out.println("- [element:'"+getNodeName()+"'].setNodeValue: "+
      nodeValue);
    }
    if( isAttached() ) XMLDriver.setDocumentEdited(getOwnerDocument(),true);

    if( ownerDoc.isTrackingModifications() )
    {
      String oldValue = getNodeValue();
      // Object one is the new value and object two the old one; undo and redo set each back
      // through this same method.
      XMLModification modification = new XMLModification(nodeValue,oldValue)
      {
        public void undo()
        {
          XMLElement.this.setNodeValue((String)getObjectTwo());
        }
        public void redo()
        {
          XMLElement.this.setNodeValue((String)getObjectOne());
        }
      };
      ownerDoc.addModification( modification );
    }
    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    super.setNodeValue( nodeValue );
    ownerDoc.setTrackingModifications(flag);
  }

  /**
   * Undo removes the inserted child; redo inserts it again before the same reference node. A null
   * reference means append in DOM, and toString shows it as "null".
   */
  public Node insertBefore(Node newChild, Node refChild)
    throws DOMException
  {
    if( debug && !XMLDriver.isParsing() )
    {
      String nc = newChild==null?"null":newChild.getNodeName();
      String rc = refChild==null?"null":refChild.getNodeName();

      System.out.println("- [element:'"+getNodeName()+"'].insertBefore: "+
      nc+" (before "+rc+")");
    }
    if( isAttached() ) XMLDriver.setDocumentEdited(getOwnerDocument(),true);

    if( ownerDoc.isTrackingModifications() )
    {
      XMLModification modification = new XMLModification(newChild,refChild)
      {
        public void undo()
        {
          XMLElement.this.removeChild((Node)getObjectOne());
        }
        public void redo()
        {
          XMLElement.this.insertBefore(
            (Node)getObjectOne(),
            (Node)getObjectTwo() );
        }
        public String toString()
        {
          return XMLElement.this.getTagName()+" insertBefore "+
            ((Node)getObjectOne()).getNodeName()+" "+
            (getObjectTwo()==null?"null":((Node)getObjectTwo()).getNodeName());
        }
      };
      ownerDoc.addModification( modification );
    }
    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    Node node = super.insertBefore( newChild, refChild );
    ownerDoc.setTrackingModifications(flag);
    return node;
  }
  public Node replaceChild(Node newChild, Node oldChild)
    throws DOMException
  {
    if( debug && !XMLDriver.isParsing() )
    {
      System.out.println("- [element:'"+getNodeName()+"'].replaceChild: "+
      oldChild.getNodeName()+" ---> "+newChild.getNodeName());
    }
    if( isAttached() ) XMLDriver.setDocumentEdited(getOwnerDocument(),true);

    if( ownerDoc.isTrackingModifications() )
    {
      // Object one is the new child and object two the replaced one; undo swaps them back by
      // replacing the new child with the old.
      XMLModification modification = new XMLModification(newChild,oldChild)
      {
        public void undo()
        {
          XMLElement.this.replaceChild((Node)getObjectTwo(),(Node)getObjectOne());
        }
        public void redo()
        {
          XMLElement.this.replaceChild(
            (Node)getObjectOne(),
            (Node)getObjectTwo() );
        }
      };
      ownerDoc.addModification( modification );
    }
    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    Node node = super.replaceChild( newChild, oldChild );
    ownerDoc.setTrackingModifications(flag);
    return node;
  }
  public Node removeChild(Node oldChild)
    throws DOMException
  {
    if( debug && !XMLDriver.isParsing() )
    {
      System.out.println("- [element:'"+getNodeName()+"'].removeChild: "+
      oldChild.getNodeName());
    }
    if( isAttached() ) XMLDriver.setDocumentEdited(getOwnerDocument(),true);

    if( ownerDoc.isTrackingModifications() )
    {
      // The next sibling is captured before removal so that undo can restore the position.
      // Example: children A, B, C: removing B stores C, and undo inserts B before C; removing C
      // stores null, and undo appends C.
      XMLModification modification = new XMLModification(
        oldChild,
        oldChild.getNextSibling() )
      {
        public void undo()
        {
          if( getObjectTwo() != null )
            XMLElement.this.insertBefore(
              (Node)getObjectOne(),
              (Node)getObjectTwo() );
          else
            XMLElement.this.appendChild(
              (Node)getObjectOne() );
        }
        public void redo()
        {
          XMLElement.this.removeChild((Node)getObjectOne());
        }
        public String toString()
        {
          return XMLElement.this.getTagName()+" removed "+
            ((Node)getObjectOne()).getNodeName();
        }
      };
      ownerDoc.addModification( modification );
    }
    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    Node node = super.removeChild( oldChild );
    ownerDoc.setTrackingModifications(flag);
    return node;
  }

  /**
  * Whether this element is connected to a document through its
  * chain of parent nodes.
  **/
  private boolean isAttached()
  {
    Node node = this;
    while( node != null )
    {
      if( node instanceof Document ) return true;
      node = node.getParentNode();
    }
    return false;
  }

  /**
  * Simple stack-based accounting of parsing completion for
  * XMLElements. We can't finish stuff till all associated
  * data is gathered.
  *<br/><br/>
  * We don't know what order endElement events will be fired...
  **/
  Vector getStackForDocument( Document document )
  {
    // One stack per document, created on first use.
    Vector stack = (Vector)stacks.get( document );
    if( stack == null )
    {
      stack = new Vector();
      stacks.put(document,stack);
    }
    return stack;
  }

  /**
   * Only this method feeds the completion stack. The last element pushed is finished when the
   * receiver is not that element and XMLUtil.isNodeDescendentOf(this, last) is false; each call
   * finishes at most one element. Example: stack [A]; B is appended to A, and nothing finishes
   * because A is the receiver, giving [A,B]; then C is appended to root R, and if R is not
   * reported under B, B finishes and is popped, giving [A,C].
   */
  public Node appendChild(Node newChild)
    throws DOMException
  {
    // Attempt to know when we are done parsing.
    Vector stack = getStackForDocument(ownerDoc);

    if( stack.size() > 0 &&
        (stack.lastElement() instanceof XMLElement) &&
        this != (Node)stack.lastElement() &&
        !XMLUtil.isNodeDescendentOf( this, (Node)stack.lastElement() ) )
    {
      ((XMLElement)stack.lastElement())._finishedParsing();
      stack.removeElement(stack.lastElement());
    }

    // Every appended XMLElement is pushed, whether or not a parser is running.
    if( newChild instanceof XMLElement )
    {
      stack.addElement( newChild );
    }

    if( debug && !XMLDriver.isParsing() )
    {
      System.out.println("- [element:'"+getNodeName()+"'].appendChild: "+
      newChild.getNodeName());
    }
    if( isAttached() ) XMLDriver.setDocumentEdited(getOwnerDocument(),true);

    // Unlike the other mutators, this one records only when XMLUtil.isAttached also holds for the
    // receiver.
    if( ownerDoc.isTrackingModifications() && XMLUtil.isAttached(this))
    {
      XMLModification modification = new XMLModification(newChild)
      {
        public void undo()
        {
          XMLElement.this.removeChild((Node)getObjectOne());
        }
        public void redo()
        {
          XMLElement.this.appendChild((Node)getObjectOne());
        }
        public String toString()
        {
          return XMLElement.this.getTagName()+" appended "+
            ((Node)getObjectOne()).getNodeName();
        }
      };
      ownerDoc.addModification( modification );
    }
    boolean flag = ownerDoc.isTrackingModifications();
    ownerDoc.setTrackingModifications(false);
    Node node = super.appendChild(newChild);
    ownerDoc.setTrackingModifications(flag);
    return node;
  }

  /**
   * Static table shared by every document, keyed by target string ("uri:tag" or a plain tag), each
   * value a Vector of utilities in registration order. _finishedParsing removes expired utilities
   * from the vectors but leaves the keys.
   */
  private static Hashtable utilitiesByTag = new Hashtable();
  /**
   * Pairs of config tag name and utility class name. isUtilityConfig and registerUtility both scan
   * it, and the class is loaded by name through Class.forName.
   */
  private static final String[][] utilityClasses =
    new String[][]{
      { "cache", CacheUtility.class.getName() },
      { "construct", ConstructionUtility.class.getName() },
      { "element", MappingUtility.class.getName() },
      { "import", ImportUtility.class.getName() }
    };
  // Weak keys, so a document that no one else holds is not kept by its (emptied) stack.
  private static Map stacks = Collections.synchronizedMap(new WeakHashMap());
}
