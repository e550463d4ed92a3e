package org.elrobex.xml;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** This utility allows for inclusion of files (or access to resources).
 *
 *  Parameters of this utility class the following tag:
 *  <pre>
 *  <b>&lt;import</b> file="<i>resourcename/filename</i>" echo="<i>on/off</i>" /&gt;
 *  </pre>
 *  A file name starting with "$RESOURCE/" is loaded from the resources;
 *  any other name is read as a file, relative to the file being parsed
 *  if it isn't found as given.
 *  
 */
public class ImportUtility extends ParserUtility
  {
  /**
   * Import does all its work in configure. The import element is then replaced by the imported
   * content.
   */
  int getScope() { return ParserUtility.SCOPE_EMPTY; }

  boolean isMatch(XMLElement element) 
    { 
    System.err.println("don't see me!!!");
    return false; 
    }

  void apply(XMLElement element){}
  
  void configure(XMLElement configElement)
    {
    String fname = XMLUtil.getAttribute(configElement, "file");
    if(fname == null)
      {
      System.err.println("Warning: import element without file name...");
      return;
      }
    fname = fname.trim();

    Document doc = null;
    if(fname.startsWith("$RESOURCE/"))
      {
      // it's a "$RESOURCE" file, so special resolution:
      // first dump the directory
      String s = fname.substring(fname.lastIndexOf('/')+1);
      try
	{
	doc = XMLDriver.getDefaultDriver().parseResource("/resources/"+s);
	}
      catch (Exception ex)
	{
	ex.printStackTrace();
	}
      // Now that it's been retrieved, we insert it into the tree around
      // our spot... A resource that failed to load is skipped, as a
      // missing file is.
      if(doc != null)
	{
	XMLDocument configDoc = (XMLDocument)configElement.getOwnerDocument();
	// The copy-in sits between disable and enable on the owner document. Keep the two calls paired
	// around it.
	configDoc.disableParserUtilities();
	Node node = configDoc.importNode(doc.getDocumentElement(), true);
	// The imported root is appended as the last child of the parent, not at the import element's
	// position.
	configElement.getParentNode().appendChild(node);
	configDoc.enableParserUtilities();
	}
      }
    else // "normal" file import
      {
      // STEP 1: if the file doesn't exist then check to see if there's
      // a local file with that name...
      if(new File(fname).isFile() == false)
	{
	// Falls back to the directory of the file being parsed. For example, parsing "conf/main.xml",
	// the name "parts.xml" becomes "conf/parts.xml".
	String s = ((XMLDocument)configElement.getOwnerDocument()).
	  ourDriver.parsingFile;
	if(s.indexOf(File.separator) > -1)
	  { s = s.substring(0, s.lastIndexOf(File.separator)); }
	fname = s + File.separator + fname;
	}
      // STEP 2: now that's been resolved, re-check to see if it exists.
      if(new File(fname).isFile() == false)
	{
	System.out.println("File not found: "+
			   new File(fname).getAbsolutePath());
	}
      else
	{
	// STEP 3: if we got here, then we actually want to do the import
	try
	  {
	  doc = XMLDriver.getDefaultDriver().parseFile(fname);
	  // Now that it's been retrieved, we insert it into the tree around
	  // our spot...
	  XMLDocument configDoc = (XMLDocument)configElement.getOwnerDocument();
	  configDoc.disableParserUtilities();
	  Node node = configDoc.importNode(doc.getDocumentElement(), true);
	  configElement.getParentNode().appendChild(node);
	  configDoc.enableParserUtilities();
	  }
	catch (Exception ex)
	  {
	  ex.printStackTrace();
	  }
	}
      }
    // The import element is removed in every case, even when nothing was imported.
    configElement.getParentNode().removeChild(configElement);

    // The detached element still holds its attributes, and the echo prints the resolved file name.
    String echoStr = XMLUtil.getAttribute(configElement, "echo");
    if(echoStr != null && echoStr.equalsIgnoreCase("on")) 
      { System.out.println("Imported: " + fname); }
    
    } // /configure
  } // /ImportUtility
