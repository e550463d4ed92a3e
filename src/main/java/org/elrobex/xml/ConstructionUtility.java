/*
 * Builds an object for each element whose qualified tag matches the configured target. It
 * instantiates the class named by the element's own "class" attribute, falling back to the class
 * set in configure. If the object is Configurable, it is configured from the element. When a
 * "cache" phrase was configured, the object is then stored in Cache. Failures are printed rather
 * than thrown, so one bad element does not stop parsing.
 */
package org.elrobex.xml;

import java.util.StringTokenizer;

import org.elrobex.util.Cache;
import org.elrobex.util.Configurable;

public class ConstructionUtility extends ParserUtility
  {
  private String cacheKey;
  private String targetTag;
  private String constructClassName 	= null;
  private boolean echo				= false;
    
  boolean isMatch(XMLElement element)
    {
    String qual = element.getNamespacePrefix();
    qual = ((qual != null) ? qual + ":" : "") + element.getTagName();
    return targetTag.equals(qual);
    } // /isMatch
    
  void apply(XMLElement element)
    {
    String qual = element.getNamespacePrefix();
    qual = ((qual!=null) ? qual+":" : "") + element.getTagName();
    if(!(targetTag.equals(qual)))
    {
      	return; // sorry, in the wrong place.
    } // /if target matches element

    Class cls = null; 
    Object obj = null;
    String clsName = XMLUtil.getAttribute(element, "class");
    // The element's own class attribute overrides the configured default.
    if(clsName == null)
      { clsName = constructClassName; }

    if(clsName != null)
      {
      try
	{
	// NoClassDefFoundError is an Error, not an Exception, so it needs its own catch below. A class
	// that is not found raises ClassNotFoundException, which the generic catch handles.
	cls = Class.forName(clsName);
	} 
      catch (NoClassDefFoundError ex)
	{
	System.err.print("Can't find class to construct: '");
	System.err.println(clsName+"'");
	return;
	} 
      catch (Exception ex)
	{
	System.err.print("Can't find class to construct: '");
	System.err.println(clsName+"'");
	return;
	}
      }
    // Reached only when neither the element nor the configuration named a class.
    if(cls == null) 
      {
      System.err.print("Warning: no class to construct for tag:");
      System.err.println(targetTag);
      return;
      }
    
    try
      {
      // if its a Configurable, then we want to configure it, too
      obj = cls.newInstance();
      if(obj instanceof Configurable)
	{
	try
	  {
	  ((Configurable)obj).configure(element);
	  if(echo)
	    {
	    System.out.println("Constructed and configured " +
			       obj.getClass().getName());
	    }
	  }
	catch (Exception ex)
	  {
	  System.err.print("Error: could not configure '"+targetTag+"'");
	  String s = element.getAttribute("name");
	  if(s != null && s.length() > 0)
	    System.out.println(" (" + s + ")");
	  else System.out.println();
	  // A configure failure skips caching, so a half-configured object is never stored.
	  return;
	  }
	}
      else // not configurable
	{
	if(echo)
	  {
	  System.out.println("Constructed " + obj.getClass().getName());
	  }
	} // not configurable
      if(cacheKey != null)
	{
	// dereference key
	try {
	  // The whole phrase is dereferenced before splitting. With cache="widgets:{id}" and id="w1",
	  // this gives "widgets:w1", then cache "widgets" and key "w1". A value containing ':' moves
	  // the split point. Tokens after the second are ignored.
	  String ckey = ExpressionUtilities.dereferencePhrase(cacheKey, element);
	  StringTokenizer stok = new StringTokenizer(ckey, ":");
	  String cacheName = stok.nextToken();
	  // Without a ':' this nextToken throws NoSuchElementException, which the catch turns into the
	  // format message.
	  String keyPiece = stok.nextToken();
	  keyPiece = ExpressionUtilities.dereferencePhrase(keyPiece, element);
	  Cache.put(cacheName,keyPiece, obj);
	  if(echo) { System.out.println(
				"Cached: " + cacheName + ":" + keyPiece
				        + " ---> " + obj.getClass().getName());
		     }
	  } catch (Exception ex)
	    {
	    System.out.println("Invalid cache key: " + cacheKey);
	    System.out.println("Should be in the form: <cache>:<key>");
	    }
	} // /if cacheKey
      } 
    catch (InstantiationException ex)
      {
      // newInstance needs an accessible no-argument constructor; an abstract class or interface
      // also lands here.
      System.out.println("Unable to instantiate class "+clsName);
      }
    catch (IllegalAccessException ex)
      { 
      System.out.println("Unable to instantiate class "+clsName);
      }
    } // /apply

  /**
   * Only target is required; class may come from each element instead, and cache is optional.
   */
  void configure(XMLElement configElement)
    {
    targetTag = XMLUtil.getAttribute(configElement, 
				     "target");
    constructClassName = XMLUtil.getAttribute(configElement, 
					      "class");
    cacheKey = XMLUtil.getAttribute(configElement, 
				    "cache");
    if(targetTag == null)
      {
      System.err.println("Error: construction info without target tag.");
      return;
      }
    echo = false;
    String echoStr = XMLUtil.getAttribute(configElement, "echo");
    if(echoStr != null && echoStr.equalsIgnoreCase("on")) echo = true;
    } // /configure
  }
