/*
 * Stores matching parsed elements in a named Cache as they are applied. An element matches when
 * its qualified tag equals the configured target. The element itself becomes the value, and its
 * key comes from dereferencing the configured key phrase against that element. configure must run
 * before isMatch or apply, since both read the fields it sets.
 */
package org.elrobex.xml;

import org.elrobex.util.Cache;

public class CacheUtility extends ParserUtility
  {
  private String cacheName;
  private String targetTag;
  private String key;
  private boolean echo;

  boolean isMatch(XMLElement element)
    {
    String qual = element.getNamespacePrefix();
    // Builds the qualified name, e.g. prefix "svg" and tag "rect" give "svg:rect", and no prefix
    // gives plain "rect".
    qual = ((qual!=null) ? qual+":" : "") + element.getTagName();
    return targetTag.equals(qual);
    } // /isMatch
    
  void apply(XMLElement element)
    {
    String qual = element.getNamespacePrefix();
    qual = ((qual!=null) ? qual+":" : "") + element.getTagName();
    // Repeats the match test so that calling apply on a non-matching element stores nothing.
    if(!targetTag.equals(qual))
      { return; }
    // A key phrase such as "{id}" becomes the value looked up from this element. References with
    // no value stay as written, so distinct elements can share one key and overwrite each other.
    String s = ExpressionUtilities.dereferencePhrase(key, element);
    Cache.put(cacheName,s,element);
    if(echo) { System.out.println("Cached: " + cacheName + ":" + s +
				  " = " + element.getClass().getName()); }
    } // /apply

  void configure(XMLElement configElement)
    {
    targetTag = XMLUtil.getAttribute(configElement, "target");
    key    = XMLUtil.getAttribute(configElement, "key");
    cacheName  = XMLUtil.getAttribute(configElement, "name");
    // All three attributes are required. On the first missing one the method returns early, and
    // echo keeps its previous value.
    if(targetTag == null)
      {
      System.err.println("Error: cache info without tag (name="+cacheName+")");
      return;
      }
    if(key == null)
      {
      System.err.println("Error: cache info without key (name="+
			 cacheName+")");
      return;
      }
    if(cacheName == null)
      {
      System.err.println("Error: cache info without name (tag="+
			 targetTag+")");
      return;
      }
    echo = false;
    String echoStr = XMLUtil.getAttribute(configElement, "echo");
    if(echoStr != null && echoStr.equalsIgnoreCase("on")) echo = true;
    } // /configure
  }
