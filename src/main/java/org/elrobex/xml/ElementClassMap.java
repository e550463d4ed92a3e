package org.elrobex.xml;

/**  An ElementClassMap manages the relationship between a particular
 *   XML tag and a class.  An ElementClassMap is a nice handle for
 *   an association like the one between my tag (say "crayon"), my namespace
 *   (say "my_namespace") and my class ("mypackage.Crayon").
 *   
 *   <P> The basic operation of an ElementClassMap is that you are after
 *       the <b>class name</b> (to perhaps create a new instance of that
 *       class).  So, the "key" method is getTargetClassName(), although
 *       there is a convenient getTargetClass() method too.
 *      
 *   <P> This class also provides a nice handle for dealing with how different
 *       namespaces and tags are used to construct <i>unique</i> keys.  If
 *       no attribute is found to represent a nsURI, it may be null.
 */
public class ElementClassMap  
  {
  /**
   * A null nsURI means the mapping has no namespace.
   */
  private String nsURI = null;
  private String tag = null;
  private String className = null;
  private Class targetClass = null;
  
  // constructors
  public ElementClassMap(String tag, String className)
	{
	this.tag = tag;
	this.className = className;
	}
  
  public ElementClassMap(String nsURI, String tag, String className)
	{
	this.nsURI = nsURI;
	this.tag = tag;
	this.className = className;
	}
  /**
   * With a Class given, the name is taken from it, so getTargetClass never has to load it.
   */
  public ElementClassMap(String nsURI, String tag, Class cls)
	{
	this.nsURI = nsURI;
	this.tag = tag;
	targetClass = cls;
	className = cls.getName();
	}
  
  public ElementClassMap(String tag, Class cls)
	{
	this.tag = tag;
	targetClass = cls;
	className = cls.getName();
	}
  
  // data getters
  public String getTagName() { return tag; }
  public String getNamespaceURIName() { return nsURI; }
  /**
   * For example, nsURI "my_namespace" and tag "crayon" give "my_namespace:crayon"; without nsURI
   * the result is just "crayon".
   */
  public String getMappingName()
	{
	return ((nsURI!=null) ? nsURI+":" : "") + tag;	
	}
  public String getTargetClassName() { return className; }
  /**
   * Loads the class on first use and keeps it. If loading fails, the exception propagates, nothing
   * is kept, and the next call tries again.
   */
  public Class getTargetClass() throws ClassNotFoundException 
	{
	if(targetClass == null)
	  { targetClass = Class.forName(className); }
	  
	return targetClass;
	}
  }
