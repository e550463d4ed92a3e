/*
 * Extends the Xerces DOM document with two services: it builds elements through a static registry
 * of tag-to-class mappings, and it keeps an undo/redo history of edits. createElement and
 * createElementNS go through newElement, which resolves a mapping and calls the mapped class's
 * (XMLDocument,String,String) constructor by reflection, falling back to newDefaultElement. Edits
 * reach addModification from node setters such as XMLAttributeNS.setValue. Each edit goes into the
 * innermost open compound modification or onto modStack, which is capped at maxMods, and listeners
 * are notified. undo and redo move entries between modStack and undoneStack, with tracking
 * switched off while they replay. The mapping registry is static, so every document shares it.
 */
package org.elrobex.xml;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/*********************************************************************
 *
 *  <B>Synopsis:</B>
 *
 *   Experimental modification tracking capabilities.
 * 
 *  <B>See Also:</B> <A HREF="ElementClassMap.html">ElementClassMap</A> <BR>
 *
 **********************************************************************/
public class XMLDocument extends DocumentImpl {

    /**
     * Captured from XMLDriver.getCurrentXMLDriver() when the document is constructed; being
     * transient, it is null after deserialization.
     */
    transient XMLDriver ourDriver=null;

    /* used by creation methods to get Constructors... */
    private static Vector classMaps=new Vector();
    /**
     * Keys are local tag names, each mapped to itself; newElement uses it as a quick filter before
     * scanning classMaps. removeMapping(ElementClassMap) does not touch it, so a removed tag still
     * passes the filter and simply finds no mapping.
     */
    private static Hashtable mappedTags=new Hashtable();

    /* if no mapping found for an element it will be created of this type */
    private Class defaultElementClass=null;


    /**
     * Each listener is keyed by itself, so adding the same one twice keeps a single entry;
     * notification order follows Hashtable enumeration, not the order of adding.
     */
    public void addModificationListener(ModificationListener ml)
    {
        modificationListeners.put(ml,ml);
    }


    public void removeModificationListener(ModificationListener ml)
    {
        modificationListeners.remove(ml);
    }

    /**
     * The flag starts true and is only read back through parserUtilitiesEnabled(); these three
     * methods are package-private.
     */
    void disableParserUtilities()
    {
        parserUtilitiesEnabled=false;
    }

    
    void enableParserUtilities()
    {
        parserUtilitiesEnabled=true;
    }

    
    boolean parserUtilitiesEnabled()
    {
        return parserUtilitiesEnabled;
    }

    
    /*************************************************************************
     * void clearModificationStacks()
     * 
     * Clears both modification stacks...
     *************************************************************************
     */
    void clearModificationStacks()
    {
        // Open compound modifications are left as they are, so edits made after this still collect
        // into them.
        modStack.removeAllElements();
        undoneStack.removeAllElements();
    }

    
    /**
     * False by default, so nothing is recorded until setTrackingModifications(true); undo and redo
     * save this flag, clear it and restore it.
     */
    private boolean isTrackingModifications=false;

    public boolean isTrackingModifications()
    {
        return isTrackingModifications;
    }
    
    
    /**
     * XMLAttributeNS.setValue also clears and restores this flag around its call to the base
     * setter, so that the base DOM change does not add a second entry.
     */
    public void setTrackingModifications(boolean yes)
    {
        this.isTrackingModifications=yes;
    }

    
    /*************************************************************************
     * public int getModificationStackSize()
     * 
     * Our original modification stack (not undone modifications)...
     *************************************************************************
     */
    public int getModificationStackSize()
    {
        // Never more than maxMods after any addModification or redo, because both trim the oldest
        // entry.
        return modStack.size();
    }

    
    /*************************************************************************
     * public int getUndoneStackSize()
     * 
     * Size of our Undone Stack
     *************************************************************************
     */
    public int getUndoneStackSize()
    {
        return undoneStack.size();
    }

    
    /*************************************************************************
     * 
     * Open compound modifications; while one is open, modifications added via
     * addModification(XMLModification) are collected into the innermost one...
     *************************************************************************
     */
    private Vector compoundModificationStack=new Vector();
    
    /*************************************************************************
     * void beginCompoundModification()
     * 
     * Pushes a new compound modification...
     *************************************************************************
     */
    public void beginCompoundModification()
    {
        // Compounds nest; each begin needs a matching endCompoundModification, or every later edit
        // stays inside the open compound and never reaches modStack or the listeners.
        CompoundModification cmod=new CompoundModification();
        compoundModificationStack.addElement(cmod);
    }
    
    
    /*************************************************************************
     * int endCompoundModification()
     * 
     * Gets, pops and adds last pushed CompoundModification, returning its size
     *************************************************************************
     */
    public int endCompoundModification()
    {
        // With no compound open this does nothing and returns 0.
        if (compoundModificationStack.size()>0) {
            CompoundModification cmod=(CompoundModification)compoundModificationStack.lastElement();
            // CompoundModification does not override equals, so remove matches by identity and
            // takes out exactly the element just read.
            compoundModificationStack.remove(cmod);
            // It is popped first, so it lands in the enclosing compound, or on modStack when none
            // is left. If tracking is off, addModification drops it, yet its size is still
            // returned.
            addModification(cmod);
            // Counts direct entries only; a nested compound counts as one.
            return cmod.getSize();
        }

        return 0;
    }
    

    /*************************************************************************
     * private class CompoundModification
     * 
     * Groups several modifications so they are undone/redone together.
     *************************************************************************
     */
    private class CompoundModification extends XMLModification {
    
        /**
         * Uses the no-argument XMLModification constructor, so all five stored objects stay null;
         * the entries live in mods instead.
         */
        CompoundModification() 
        {
        }
        
        private Vector mods=new Vector();
        private void addModification(XMLModification mod)
        {
            mods.addElement(mod);
        }
        
        
        /**
         * Runs in reverse order: for entries A, B, C it undoes C, then B, then A, so each undo
         * sees the state its own change left behind.
         */
        public void undo()
        {
            int size=mods.size();
            for (int i=size-1;i>=0;i--) {
                XMLModification mod=(XMLModification)mods.elementAt(i);
                mod.undo();
            }
        }
        
        /**
         * Runs in recorded order, A, B, C, rebuilding the state each later entry was recorded
         * against.
         */
        public void redo()
        {
            int size=mods.size();
            for (int i=0;i<size;i++) {
                XMLModification mod=(XMLModification)mods.elementAt(i);
                mod.redo();
            }
        }
        
        public int getSize() 
        {
            return mods.size();
        }
        
        public String toString()
        {
            return "CompoundModification ("+mods.size()+" modifications)"; 
        }
    }

    
    /*************************************************************************
     * void addModification()
     * 
     * Adds new modification to the modification stack...
     *************************************************************************
     */
    /** Listeners keyed by themselves... */
    private Hashtable modificationListeners=new Hashtable();
    
    void addModification(XMLModification mod)
    {
        // When tracking is off, edits are dropped, and so is a compound passed in by
        // endCompoundModification.
        if (!isTrackingModifications) {
            return;
        }
        
        //clear undone stack, unless an empty compound modification is all that came
        if (!(mod instanceof CompoundModification) || ((CompoundModification)mod).getSize()>0) {
            // Any non-empty edit discards the redo history, even one going into an open compound.
            // An empty compound from a begin/end pair with nothing between them leaves redo
            // intact.
            undoneStack.removeAllElements();
        }
        
        if (compoundModificationStack.size()>0) {
            CompoundModification cmod=(CompoundModification)compoundModificationStack.lastElement();
            // An edit inside a compound gets no cap check and no listener call here; both happen
            // once, when the outermost compound is ended.
            cmod.addModification(mod);
        }
        else {
            if (mod instanceof CompoundModification) {
                if (((CompoundModification)mod).getSize()<1) {
                    // An empty compound at top level is discarded instead of becoming a no-op undo
                    // step.
                    return;
                }
            }
            modStack.addElement(mod);
            
            //update undo stack size
            if (modStack.size()>maxMods) {
            	// With maxMods 50, the 51st entry pushes the size to 51, so index 0, the oldest,
            	// is dropped.
            	modStack.removeElementAt(0);
            }
            
            // Listeners hear only top-level entries; a compound reaches them once, as a single
            // modification.
            for (Enumeration e=modificationListeners.elements();e.hasMoreElements();) {
                ModificationListener ml=(ModificationListener)e.nextElement();
                ml.modificationAdded(mod);
            }
        }
    }

    
    public void undo(int number)
    {
        // Calls past an empty stack do nothing; zero or a negative number does nothing.
        for (int i=0;i<number;i++) {
            undo();
        }
    }
    
    
    /*************************************************************************
     * void undo()
     *    Undo last Document modification...
     * 
     *************************************************************************
     */
    public void undo()
    {
        boolean mods=isTrackingModifications;
        // Turned off so that setters called by mod.undo(), such as XMLAttributeNS.setValue,
        // neither record new entries nor clear undoneStack.
        isTrackingModifications=false;

        XMLModification mod=null;
        if (modStack.size()>0) {
            try {
                mod=(XMLModification)modStack.lastElement();
                if (mod!=null) {
                    // The entry is moved to undoneStack only if undo() returns normally. If it
                    // throws, the exception is printed and the entry stays on top of modStack.
                    mod.undo();
                    modStack.removeElementAt(modStack.size()-1);
                    undoneStack.addElement(mod);
                }
                else {
                    System.out.println("WARNING! null modification.");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Restored even after an exception, since the catch block is inside this method.
        isTrackingModifications=mods;
    }

    
    /*************************************************************************
     * void redo(int)
     * 
     * Redoes number times...
     *************************************************************************
     */
    public void redo(int number)
    {
        for (int i=0;i<number;i++) {
            redo();
        }
    }
    
    
    /*************************************************************************
     * public void redo()
     *    Redo last undone modification
     *
     *  If the redo stack is empty, this will have no effect...
     *************************************************************************
     */
    public void redo()
    {
        boolean mods=isTrackingModifications;
        // Turned off for the same reason as in undo: replayed setters must not record entries or
        // clear undoneStack.
        isTrackingModifications=false;
        
        XMLModification mod=null;
        if (undoneStack.size()>0) {
            try {
                mod=(XMLModification)undoneStack.lastElement();
                // As with undo, the entry moves back only if redo() returns normally; a thrown
                // exception is printed and the entry stays on undoneStack.
                mod.redo();
                undoneStack.removeElementAt(undoneStack.size()-1);
                modStack.addElement(mod);
                
                //update undo stack size
                if (modStack.size()>maxMods) {
                	// The cap is applied again here, because a redo grows modStack just as a new
                	// edit does.
                	modStack.removeElementAt(0);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        isTrackingModifications=mods;
    }


    
    /*************************************************************************
     * Maximum number of modifications kept on the undo stack...
     *************************************************************************
     */
    private int maxMods=50;
    /**
     * Undo history; the last element is the next to be undone.
     */
    private Vector modStack=new Vector();
    /**
     * Redo history; the last element is the next to be redone. Any new non-empty edit empties it.
     */
    private Vector undoneStack=new Vector();
    
    /**
     * Defaults to true.
     */
    private boolean parserUtilitiesEnabled=true;



    //
    // Vector is used in case element with that tag is added more than once with 
    // different names...
    //
    public static ElementClassMap addMapping(ElementClassMap mapping)
    {
        // The map's getTagName() is used as the filter key, and the map is stored as given, with
        // no "*:" prefix added.
        mappedTags.put(mapping.getTagName(),mapping.getTagName());
        classMaps.addElement(mapping);
        return mapping;
    }
    public static ElementClassMap addMapping(String tagName,String clsName)
    {
        mappedTags.put(tagName,tagName);

        if (tagName.indexOf(':')<0) {
            // A bare tag matches any namespace: "para" is stored as "*:para", while mappedTags
            // keeps "para".
            tagName="*:"+tagName;
        }
        else {
            // A tag given with a colon is stored unchanged, but newElement strips the prefix
            // before its filter check, so a key such as "ns:item" in mappedTags does not match
            // there.
            System.out.println(tagName);
            System.out.print("WARNING: mapping with namespace imbedded ");
            System.out.println("into tag string.");
            System.out.print("  Use addMapping(String nsURI,String tagName,");
            System.out.println("String className)");
        }
        
        ElementClassMap map=new ElementClassMap(tagName,clsName);
        classMaps.addElement(map);
        return map;
    }
    public static ElementClassMap addMapping(String nsURI,String tagName,String clsName)
    {
        mappedTags.put(tagName,tagName);

        // The key joins the URI and the tag with a colon: "urn:a" and "item" give "urn:a:item". A
        // null URI gives "null:item" by string concatenation, which is also the key newElement
        // builds for elements with no namespace.
        ElementClassMap map=new ElementClassMap(nsURI+":"+tagName,clsName);
        classMaps.addElement(map);
        return map;
    }

    /**
     * Same prefixing rules as the String variant, but the target is given as a Class.
     */
    public static ElementClassMap addMapping(String tagName,Class cls)
    {
        mappedTags.put(tagName,tagName);

        if (tagName.indexOf(':')<0) {
            tagName="*:"+tagName;
        }
        else {
            System.out.print("WARNING: mapping with namespace imbedded ");
            System.out.println("into tag string.");
            System.out.print("  Use addMapping(String nsURI,String tagName,");
            System.out.println("Class cls)");
        }
        
        ElementClassMap map=new ElementClassMap(tagName,cls);
        classMaps.addElement(map);
        return map;
    }
    public static ElementClassMap addMapping(String nsURI,String tagName,Class cls)
    {
        mappedTags.put(tagName,tagName);

        ElementClassMap map=new ElementClassMap(nsURI+":"+tagName,cls);
        classMaps.addElement(map);
        return map;
    }


    public static void removeMapping(ElementClassMap map)
    {
        // Vector.remove takes out only the first equal element, so the loop repeats until every
        // copy of this map is gone.
        while (classMaps.contains(map)) {
            classMaps.remove(map);
        }
    }
    public static void removeMapping(String nsURI,String tagName)
    {
        System.out.print("*****   WARNING!!! removeMapping");
        System.out.println("(String nsURI,String tagName) not done...");
        System.out.println("*****   "+tagName+" not removed...");
    }
    public static void removeMapping(String tagName)
    {
        System.out.print("*****   WARNING!!! removeMapping(String tagName) ");
        System.out.println("not done...");
        System.out.println("*****   "+tagName+" not removed...");
    }


    /**
     * Looks up the exact string given, so a bare tag registered through addMapping(tag, className)
     * is stored as "*:tag" and is found only when "*:tag" is passed.
     */
    public static boolean isMapped(String tagName)
    {
        if (getMappingClassName(tagName)!=null) {
            return true;
        }
        return false;
    }

    public static boolean isMapped(String nsUri,String tagName)
    {
        if (getMappingClassName(nsUri+":"+tagName)!=null) {
            return true;
        }
        return false;
    }


    public static String getMappingClassName(String nsuri,String tagName)
    {
        return getMappingClassName(nsuri+":"+tagName);
    }

    public static String getMappingClassName(String tname)
    {
        // Scans from the newest mapping down, so when a name is registered more than once the
        // latest registration wins.
        for (int i=classMaps.size()-1;i>=0;i--) {
            ElementClassMap map=(ElementClassMap)classMaps.elementAt(i);
            if (map.getMappingName().equals(tname)) {
                return map.getTargetClassName();
            }
        }

        return null;
    }



    /**************************************************************************
     *
     * Constructors...
     *
     **************************************************************************
     */
    public XMLDocument()
    {
        super();
        // All four constructors take the driver that is current at construction time; with no
        // driver, defaultElementClass stays null and plain XMLElement is used.
        ourDriver=XMLDriver.getCurrentXMLDriver();
        defaultElementClass=(ourDriver!=null?ourDriver.getDefaultElementClass():null);
    }


    public XMLDocument(boolean grammarAccess)
    {
        super(grammarAccess);
        ourDriver=XMLDriver.getCurrentXMLDriver();
        defaultElementClass=(ourDriver!=null?ourDriver.getDefaultElementClass():null);
    }


    public XMLDocument(DocumentType docType)
    {
        super(docType);
        ourDriver=XMLDriver.getCurrentXMLDriver();
        defaultElementClass=(ourDriver!=null?ourDriver.getDefaultElementClass():null);
    }


    public XMLDocument(DocumentType docType, boolean grammarAccess)
    {
        super(docType,grammarAccess);
        ourDriver=XMLDriver.getCurrentXMLDriver();
        defaultElementClass=(ourDriver!=null?ourDriver.getDefaultElementClass():null);
    }

    /*************************************************************************
     *
     ****
     * Creation methods...
     *
     *************************************************************************
     */
    @Override
	public Element createElementNS(String nsURI,String tagName)
    throws DOMException
    {
        return newElement(nsURI,tagName);
    }

    public Element createElement(String tagName) throws DOMException
    {
        // Passes a null namespace, which newElement turns into "null:tag" lookups and then a
        // bare-tag lookup.
        return newElement(null,tagName);
    }

    
    /*************************************************************************
     * private XMLElement newDefaultElement(String nsURI,String tagName)
     * 
     * Either default XMLElement or specified defaultElementClass.
     *************************************************************************
     */
    private XMLElement newDefaultElement(String nsURI,String tagName)
    throws DOMException
    {
        // With no default class configured, no reflection is needed.
        if (defaultElementClass==null) {
            return new XMLElement(this,nsURI,tagName);
        }

        try {
            Object[] val={this,nsURI,tagName};
            // getConstructor finds only public constructors, so the default class needs a public
            // (XMLDocument,String,String) constructor.
            Constructor cons=defaultElementClass.getConstructor(new Class[]{XMLDocument.class,String.class,String.class});

            Object obj=cons.newInstance(val);
            // An object that is not an XMLElement is discarded, and the method falls through to
            // the plain element.
            if (obj instanceof XMLElement) {
                return (XMLElement)obj;
            }
            System.out.println("Unable to create default element: "+defaultElementClass.getName());
            System.out.println("Must be subclass of XMLElement...");
        }
        catch (InstantiationException e) {
            System.out.println(e);
            System.out.println("Unable to create default element: "+defaultElementClass.getName());
        }
        catch (IllegalAccessException e) {
            System.out.println(e);
            System.out.println("Unable to create default element: "+defaultElementClass.getName());
            System.out.println("Make sure constructor is public...");
        }
        catch (InvocationTargetException e) {
            System.out.println(e);
            System.out.println("Unable to create default element: "+defaultElementClass.getName());
        }
        catch (NoSuchMethodException e) {
            System.out.println(e);
            System.out.println("Unable to create default element: "+defaultElementClass.getName());
            System.out.println("Must implement <constructor>");
            System.out.println("(XMLDocument,String,String)...");
        }

        // Every failure path ends here, so element creation never fails because of the default
        // class; problems are only printed.
        return new XMLElement(this,nsURI,tagName);
    }
    
    /*************************************************************************
     * XMLElement newElement(String nsURI,String tagName)
     * 
     * 1.  If mapping (ElementClassMap) has not been created, return
     *     the default element type
     * 2.  If mapping exists to specific class, create that.
     * 3.  If we cant find using nsURI and tagName, look for using
     *     * plus tagName
     * 4.  If we cant find using * and nsURI is null, look for using
     *     tagName alone
     *************************************************************************
     */
    private XMLElement newElement(String nsURI,String tagName)
    throws DOMException
    {
        //strips off name space if it exists in tag...
        if (tagName.indexOf(':')>-1) {
            // Keeps only the text after the first colon: "x:item" becomes "item". The namespace
            // URI is passed on unchanged.
            tagName=tagName.substring(tagName.indexOf(':')+1);
        }
        
        //our filter...
        //if tag does not exist in mappings anywhere we can
        //probably expect to get default...
        if (mappedTags.get(tagName)==null) {
            // A tag that appears in no mapping skips the classMaps scans entirely.
            return newDefaultElement(nsURI,tagName);
        }

        // Lookup order for "urn:a" and "item": "urn:a:item", then "*:item". With a null URI:
        // "null:item", then "*:item", then plain "item".
        Object mappingClassName=getMappingClassName(nsURI+":"+tagName);
        if (mappingClassName==null) {
            mappingClassName=getMappingClassName("*:"+tagName);
        }
        if (mappingClassName==null && nsURI==null) {
            mappingClassName=getMappingClassName(tagName);
        }
        
        Class cls=null;
        
        if (mappingClassName instanceof String) {
            try {
                // The class is loaded by name; a load failure is printed and leaves cls null, so
                // the element falls back to the default.
                cls=Class.forName(mappingClassName.toString());
            }
            catch (ClassNotFoundException e) {
                System.out.println(e);
                cls=null;
            }
            catch (Exception e) {
                System.out.println(e);
                cls=null;
            }
        }
        else if (mappingClassName instanceof Class) {
            cls=(Class)mappingClassName;
        }
        
        if (cls!=null) {

            // A mapped class that is not an XMLElement subclass is ignored in favour of the
            // default element.
            if (!XMLElement.class.isAssignableFrom(cls)) {
                return newDefaultElement(nsURI,tagName);
            }
            
            try {

                Object[] val={this,nsURI,tagName};

                Constructor cons=cls.getConstructor(new Class[]{XMLDocument.class,String.class,String.class});

                // A missing constructor or an exception thrown by the constructor is printed, and
                // control reaches the default fallback below.
                return (XMLElement)cons.newInstance(val);
            }
            catch (NoSuchMethodException e) {
                System.out.println(cls.getName()+" does not have proper constructor.");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return newDefaultElement(nsURI,tagName);
    }
    


    /*************************************************************************
     * createTextNode(String text)
     *
     * Returns XMLText type of w3c Text interface...
     *
     **************************************************************************
     */
    public Text createTextNode(String data)
    {
        // Returns an XMLText owned by this document instead of the base Xerces text node.
        return new XMLText(this,data);
    }


    /**************************************************************************
     * 
     * createAttribute(String nodeName) from w3c Document interface...
     *
     * Creates a new XMLAttribute with ownerDocument set to this document
     *
     **************************************************************************
     */
    public Attr createAttribute(String nodeName) throws DOMException
    {
        // Returns an XMLAttribute owned by this document instead of the base Xerces attribute.
        return new XMLAttribute(this,nodeName);
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName)
    throws DOMException
    {
        // The XMLAttributeNS it returns records an undo entry on each setValue while tracking is
        // on.
        return new XMLAttributeNS(this, namespaceURI, qualifiedName);
    }

    
    @Override
	public Node importNode(Node importedNode, boolean deep)
    throws DOMException
    {
        // The base importNode copies the node; the copy then gets the explicit prefixes the base
        // copy does not carry over.
        Node imported=super.importNode(importedNode,deep);
        updateImportedNode(importedNode,imported,deep);
        return imported;
    }
    

    /*************************************************************************
     * updateImportedNode(Node origNode,Node cloneNode)...
     * 
     * Transfers q:Prefix from origNode to clone node...
     * wnen returns explicitPrefix returns explicitly set
     * value - not what is derived from namespace..
     *************************************************************************
     */
    private void updateImportedNode(Node origNode,Node cloneNode,boolean deep)
    {
        //set explicit prefix from originalXmlElem...
        if (origNode instanceof XMLElement && cloneNode instanceof XMLElement) {
            ((XMLElement)cloneNode).explicitPrefix=((XMLElement)origNode).explicitPrefix;
        }
        
        // A deep import pairs original and copied children by index, and only when both lists are
        // the same length; when they differ, that subtree keeps no explicit prefixes.
        if (deep) {
            NodeList origKids=origNode.getChildNodes();
            NodeList cloneKids=cloneNode.getChildNodes();
            if (origKids.getLength()==cloneKids.getLength()) {
                for (int i=0;i<origKids.getLength();i++) {
                    updateImportedNode(origKids.item(i),cloneKids.item(i),deep);
                }
            }
        }
    }
}
