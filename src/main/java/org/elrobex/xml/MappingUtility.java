package org.elrobex.xml;

import org.w3c.dom.Node;

/** This utility allows transparent mappings from various tags (or tag-namespace
 *  pairs) to ElroBex versions of XML nodes.
 * 
 *  Parameters of this utility class the following form:
 *  <pre>
 *  <b>&lt;map</b> target="<i>[prefix]:tag</i>" class="<i>mypackage.MyClass</i>" echo="<i>on/off</i>" /&gt;
 *  </pre>
 *  With document scope the mapping is removed again once the document
 *  has been parsed.
 */
public class MappingUtility extends ParserUtility
  {
  int getScope() {  return ParserUtility.SCOPE_EMPTY; }

  boolean isMatch(XMLElement element) 
    { 
    System.err.println("don't see me!!!");
    return false; 
    }

  void apply(XMLElement element){}
  
  void configure(final XMLElement configElement)
    {
    // This class overrides getScope to return empty, so super.getScope is needed to read the scope
    // attribute. A map with scope "empty" registers nothing.
    if(super.getScope() ==  ParserUtility.SCOPE_EMPTY) { return; }
    String targetTag    = XMLUtil.getAttribute(configElement, "target");
    String cname     	= XMLUtil.getAttribute(configElement, "class");

    if(targetTag == null)
      {
      System.err.println("Warning: element info without target tag...");
      return;
      }
    String prefix = null;
    if(targetTag.indexOf(':') > -1)
      { 
	prefix = targetTag.substring(0,targetTag.indexOf(':'));
	// The prefix is replaced by its namespace URI, so the mapping key is "URI:tag", not
	// "prefix:tag".
	prefix = configElement.getNamespaceURIFor(prefix);
	targetTag = targetTag.substring(targetTag.indexOf(':') + 1);
      }
    XMLDocument doc = (XMLDocument)configElement.getOwnerDocument();

    if(cname == null)
	{
	System.out.println("No class specified for map: " + targetTag);
	return;
	}


    final ElementClassMap map;
    if(prefix != null) map = new ElementClassMap(prefix, targetTag, cname);
    else   map = new ElementClassMap(targetTag, cname);
    // The mapping is registered statically on XMLDocument. Only document scope removes it again
    // here; every other scope leaves it in place.
    XMLDocument.addMapping(map);

    // if required to, clean up...
    if(super.getScope() == ParserUtility.SCOPE_DOCUMENT)
      {
      // remove the mapping once the document element has been parsed
      XMLElement e = (XMLElement)doc.getDocumentElement();
      // The mapping is removed when parsing of the document element finishes.
      e.addParsingFinishedListener(new ParsingFinishedListener()
	{
	public void parsingFinished(Node node)
	  { 
	  XMLDocument.removeMapping(map); 
	  }
	} // /parsingFinishedListener
	); // /addParsingFinishedListener
      }


    String echoStr = XMLUtil.getAttribute(configElement, "echo");
    if(echoStr != null && echoStr.equalsIgnoreCase("on")) 
      {
      System.out.println("Mapped element type: " + targetTag + " ---> " +
			 cname + "   (Scope: " + 
			 SCOPE_NAMES[super.getScope()] +")");
      }
    } // /configure
  } // /MappingUtility
