package org.elrobex.xml;

import java.util.Vector;

import org.w3c.dom.Node;

public class ExpressionUtilities
  {
  private static XMLDriver xmlDriver;
  /**
   * Escaped characters are parked as these words while braces are processed. Any phrase that
   * already contains one of the words comes out with it turned into the character.
   */
  private static final String HOLDER_BACKSLASH = "HOLDER_BACKSLASH";
  private static final String HOLDER_OPEN_BRACKET = "HOLDER_OPEN_BRACKET";
  private static final String HOLDER_CLOSE_BRACKET = "HOLDER_CLOSE_BRACKET";
  static
    {
    xmlDriver = XMLDriver.getDefaultDriver();
    }

  /** This method substitutes values for references in phrases which are
   *  <<b>already dereferenced</b>>.  It's a sort of helper method...
   */  
  public static String substituteReference(String phrase, String varName, 
					   String value)
    {
    // Backslash pairs are parked first, so in "\\{a}" the backslash escapes the backslash and
    // "{a}" stays a reference.
    phrase = substitute(phrase, "\\\\", HOLDER_BACKSLASH);
    phrase = substitute(phrase, "\\{", HOLDER_OPEN_BRACKET);
    phrase = substitute(phrase, "\\}", HOLDER_CLOSE_BRACKET);

    // On the way out the escapes become plain characters, so "\{x\}" comes back as "{x}".
    phrase = substitute(normalizeReferences(phrase), "{"+varName+"}", value);

    phrase = substitute(phrase, HOLDER_BACKSLASH, "\\");
    phrase = substitute(phrase, HOLDER_OPEN_BRACKET, "{");
    phrase = substitute(phrase, HOLDER_CLOSE_BRACKET, "}");

    return phrase;
    } // /substituteReference



  /**
   * The search resumes after the inserted text, so a replacement that contains oldStr is not
   * rescanned. For example, replacing "a" with "aa" in "a" gives "aa".
   */
  public static String substitute(String phrase, String oldStr, String newStr)
    {
    int i = 0;
    String result = phrase;
    // loop through phrase & replace each occurrence
    while((i = result.indexOf(oldStr, i)) >-1)
      {
      result = result.substring(0,i) + newStr +
	result.substring(i+oldStr.length());
      i+=newStr.length();
      } // /while there are points to substitute
    return result;
    } // /substitute

    

  /** <B> normalizeReferences </b> returns the phrase minus any
   * whitespace between '{' and the token name.  Protects the escaped
   * string escaped strings ('\{'), which it returns still escaped.
   */

  public static String normalizeReferences(String thisPhrase)
    {
    // For example, "{ name }" becomes "{name}", while "\{ x \}" is returned unchanged.
    String phrase = thisPhrase;

    phrase = substitute(phrase, "\\\\", HOLDER_BACKSLASH);
    phrase = substitute(phrase, "\\{", HOLDER_OPEN_BRACKET);
    phrase = substitute(phrase, "\\}", HOLDER_CLOSE_BRACKET);
    int begin = -1, end = -1;

    // A '{' with no later '}' is skipped. The search moves one past the brace, and trimming leaves
    // the brace in place, so no brace is skipped.
    while((begin=phrase.indexOf('{', begin+1)) > -1)
      {
      end = phrase.indexOf('}', begin);
      if(begin < end)
	{
	String ref = phrase.substring(begin+1, end);
	ref = ref.trim();
	phrase = phrase.substring(0,begin)+"{"+ref+phrase.substring(end);
	}
      // no else: ignore it
      } // /while

    phrase = substitute(phrase, HOLDER_BACKSLASH, "\\\\");
    phrase = substitute(phrase, HOLDER_OPEN_BRACKET, "\\{");
    phrase = substitute(phrase, HOLDER_CLOSE_BRACKET, "\\}");


    return phrase;
    } // /normalizeReferences


  /** <B>dereferencePhrase</b> returns a String whose references have been
   *  replaced by their string values looked up from the given node.
   *  References without a value are left unchanged.
   */  
  public static String dereferencePhrase(String thisPhrase, Node baseNode)
    {
    // Normalizing first makes "{ id }" and "{id}" look up the same key.
    String phrase = normalizeReferences(thisPhrase);

    // First pull out esc. string esc('\'), '\{', '\}''
    phrase = substitute(phrase, "\\\\", HOLDER_BACKSLASH);
    phrase = substitute(phrase, "\\{", HOLDER_OPEN_BRACKET);
    phrase = substitute(phrase, "\\}", HOLDER_CLOSE_BRACKET);

    // STEP 2: get keys for references
    String[] keys = getVariableReferenceKeys(phrase);

    // STEP 3: get values for references and put them in
    for(int i = 0; i < keys.length; i++)
      {
	// A reference with no value keeps its braces in the result. For example, "{missing}" stays
	// "{missing}".
	String newValue = XMLUtil.getStringValue(baseNode, keys[i]);
	if(newValue != null)
	  {
	  phrase = substitute(phrase, "{" + keys[i] + "}", newValue);
	  } // else leave alone
      } // /dereference

    phrase = substitute(phrase, HOLDER_BACKSLASH, "\\");
    phrase = substitute(phrase, HOLDER_OPEN_BRACKET, "{");
    phrase = substitute(phrase, HOLDER_CLOSE_BRACKET, "}");

    return phrase;
    } // /dereferencePhrase


  /**
   * Returns reference names in order, duplicates included, skipping "{}" and escaped braces. For
   * example, "a{x}b{ y }{}" gives ["x", "y"]. Scanning stops at a '{' with no closing '}'.
   */
  public static String[] getVariableReferenceKeys(String thisPhrase)
    {
    Vector v = new Vector();
    String phrase = thisPhrase;

    // strip escape characters
    phrase = substitute(phrase, "\\\\", HOLDER_BACKSLASH);
    phrase = substitute(phrase, "\\{", HOLDER_OPEN_BRACKET);
    phrase = substitute(phrase, "\\}", HOLDER_CLOSE_BRACKET);

    // find remaining '{'/'}'
    while((phrase != null))
      {
      String token;
      if(phrase.indexOf('{') < 0) break;
      
      phrase = phrase.substring(phrase.indexOf('{'));

      // special case: phrase is just {}
      
      if(phrase.startsWith("{}"))
        {
	phrase = (phrase.length()>2) ? phrase.substring(2) : null;
	continue;
	}

      
      // an unclosed '{' is no reference
      if(phrase.indexOf('}') < 0) break;
      token = phrase.substring(1, phrase.indexOf('}'));
      token = token.trim();
      v.addElement(token);
      
      // For "{a}{b}", the phrase continues as "}{b}", then "{b}" after the skip.
      phrase = phrase.substring(phrase.indexOf('}'));
      // skip may or may not be another ref.
      if(phrase.length() < 2) phrase = null;
      else phrase = phrase.substring(1);
      } // /while phrase != null
    
    String[] array = new String[v.size()];
    for(int i = 0,l=array.length; i < l; i++)
      { array[i] = (String)v.elementAt(i); }
    return array;
    } // getVariableReferenceKeys
  } // /class
