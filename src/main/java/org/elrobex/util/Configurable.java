package org.elrobex.util;

import org.w3c.dom.Element;

/** Any class which wishes to initialize its state based on parameters
 *  in an XML file, must implement this interface.
 *  
 *  <P>  The {@link org.elrobex.xml.ConstructionUtility} calls configure on
 *       each object it constructs that implements this interface.
 */  
public interface Configurable
  {
  /** Initializes this object from the attributes of the given element.
   */
  public void configure(Element configElement);
  }
