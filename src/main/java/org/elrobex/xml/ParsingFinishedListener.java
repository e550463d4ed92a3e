package org.elrobex.xml;

import org.w3c.dom.Node;

/**
 * Receives the node whose parsing finished. MappingUtility uses it to drop document-scoped
 * mappings.
 */
interface ParsingFinishedListener
  {
  /** <B>parsingFinished</b> is called on completion of the parsing
   *  of the given node.
   */  
  void parsingFinished(Node node);
  }
