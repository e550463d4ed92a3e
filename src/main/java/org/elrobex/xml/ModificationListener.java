package org.elrobex.xml;

/**
 * Implementations receive each added XMLModification and can undo or redo it through that object.
 */
public interface ModificationListener
   {
   /** The ModificationListener interface allows XMLDocument listeners
    *  to passively update based on changes to the underlying DOM.
    *
    *  <P> Each XMLModification is a single change which can be undone and redone.
    */                            
   public void modificationAdded(XMLModification modification); 
   }
