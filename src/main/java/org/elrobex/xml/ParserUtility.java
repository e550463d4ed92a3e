/*
 * Base for the parser utilities. Subclasses implement configure, isMatch and apply. A utility is
 * tied to its defining element via setUtilityElement, and getScope reads that element's "scope"
 * attribute on first call and remembers the result.
 */
package org.elrobex.xml;

abstract class ParserUtility 
  {
  
  //	  ABSTRACT SIGNATURE METHODS:
////  *********************************************************************
////  *********************************************************************    
  abstract void configure(XMLElement configElement);
  
  abstract boolean isMatch(XMLElement element);

  abstract void apply(XMLElement element);
  
  
  //	  STATIC DATA:
////  *********************************************************************
////  *********************************************************************    
  final static String[] SCOPE_NAMES = { "empty", "this", "parent", "level", 
				 "document", "app" };
  /**
   * The scope values index SCOPE_NAMES, so the two must stay in the same order.
   */
  final static int SCOPE_EMPTY		= 0;
  final static int SCOPE_THIS 		= 1;
  final static int SCOPE_PARENT		= SCOPE_THIS + 1;
  final static int SCOPE_LEVEL		= SCOPE_PARENT + 1;
  final static int SCOPE_DOCUMENT 	= SCOPE_LEVEL + 1;
  final static int SCOPE_APP		= SCOPE_DOCUMENT + 1;
  
  final static int SCOPE_DEFAULT 	= SCOPE_DOCUMENT;

  //	  DATA FIELDS:
////  *********************************************************************
////  *********************************************************************    
  private int scope = -2;
  private XMLElement utilityElement = null;

  //	  CONSTRUCTORS:
////  *********************************************************************
////  *********************************************************************    
  public ParserUtility() { }
  
  //	  UTILITY METHODS:
////  *********************************************************************
////  *********************************************************************    
  int getScope()
    {
    // Without a utility element the default is returned but not stored, so an element set later is
    // still read.
    if(utilityElement == null) 
      { return SCOPE_DEFAULT; } 
    // -2 marks the scope as not yet resolved; any value from 0 to 5 is a cached result.
    if(scope < -1)
      {
      // A DOM Element returns an empty string for a missing attribute, which leads to the default.
      // Lower-casing lets "Parent" match "parent".
      String s = "" + utilityElement.getAttribute("scope");
      s = s.toLowerCase();
      if(s == null || s.trim().length() < 1)
	{ scope = SCOPE_DEFAULT; }
      else
	{
	if(s.equals(SCOPE_NAMES[SCOPE_APP])) scope = SCOPE_APP;
	else if(s.equals(SCOPE_NAMES[SCOPE_DOCUMENT]))
	  { scope = SCOPE_DOCUMENT; }
	else if(s.equals(SCOPE_NAMES[SCOPE_PARENT]))
	  { scope = SCOPE_PARENT; }
	else if(s.equals(SCOPE_NAMES[SCOPE_LEVEL])) scope = SCOPE_LEVEL;
	else if(s.equals(SCOPE_NAMES[SCOPE_THIS])) scope = SCOPE_THIS;
	else if(s.equals(SCOPE_NAMES[SCOPE_EMPTY])) scope = SCOPE_EMPTY;
	else 
	  {
	  System.err.println("Unknown scope '"+s+"', using '"
			     + SCOPE_NAMES[SCOPE_DEFAULT] + "'");
	  // An unknown name is not stored, so the warning repeats on each call.
	  return SCOPE_DEFAULT;
	  }
	}
      } // scope < -1 --- invalid
    return scope;
    } // /getScope
  
  /**
   * Replacing the element after the scope has been resolved does not reset the cached scope.
   */
  void setUtilityElement(XMLElement element)
    {
    utilityElement = element;
    }

  XMLElement getUtilityElement()
    {
    return utilityElement;
    }
  
  } // /ParserUtility
