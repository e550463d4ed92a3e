/*
 * Implements the XMLDriver operations with the Xerces DOM parser and serializer. Parsing goes
 * through XiphParser, which builds XMLDocument instances and records for each element whether its
 * tag carried a prefix. Once parsing ends, every element left on the per-document stack receives
 * _finishedParsing, and the root receives it last. Fragments are parsed as standalone documents
 * and their nodes imported into the target document.
 */
package org.elrobex.xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.framework.XMLAttrList;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.utils.QName;
import org.apache.xml.serialize.DOMSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

final class XercesXMLDriver extends XMLDriver {
    
  public static class XiphParser extends DOMParser {
    
    final XercesXMLDriver driver;
    
    public XiphParser(XercesXMLDriver driver) {
      this.driver = driver;
      try {
        // Makes the parser instantiate XMLDocument, which the casts in parseInput rely on; a
        // failure here is only printed.
        setDocumentClassName(XMLDocument.class.getName());
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    
    public void startElement(QName elementQName, XMLAttrList xmlAttrList, int attrListIndex) throws Exception {
      // Called for each start tag after the base class has created the node; a QName prefix of -1
      // means the tag was written without one.
      super.startElement(elementQName, xmlAttrList, attrListIndex);
      if (fCurrentElementNode instanceof XMLElement) {
        ((XMLElement) fCurrentElementNode).explicitPrefix = elementQName.prefix != -1;
      }
    }
    
  }
  
  protected Document parseInput(InputSource inputSource) throws IOException, SAXException {
    DOMParser parser = new XiphParser(this);
    // Every external entity, DTDs included, resolves to empty input, so nothing outside
    // inputSource is read.
    parser.setEntityResolver(new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }
    });
    parser.parse(inputSource);
    XMLDocument document = (XMLDocument) parser.getDocument();
    XMLElement element = (XMLElement) document.getDocumentElement();
    Vector stack = element.getStackForDocument(document);
    // finish every element still left on the stack, innermost first
    while (stack.size() > 0) {
      ((XMLElement) stack.lastElement())._finishedParsing();
      stack.removeElement(stack.lastElement());
    }
    // Re-read after the stack loop so the root is finished after all stacked elements.
    element = (XMLElement) document.getDocumentElement();
    element._finishedParsing();
    return document;
  }
  
  public String toXmlString(Document document) {
    try {
      // Writes ISO-8859-1 with one-space indentation; on any failure the stack trace is printed
      // and null is returned.
      OutputFormat outputFormat = new OutputFormat(document, "ISO-8859-1", true);
      outputFormat.setIndenting(true);
      outputFormat.setIndent(1);
      outputFormat.setPreserveSpace(true);
      StringWriter writer = new StringWriter();
      DOMSerializer serializer = new XMLSerializer(writer, outputFormat);
      serializer.serialize(document);
      writer.close();
      return writer.toString();
    } catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
  }

  public DocumentFragment parseFragment(Document parentDocument, String fragment) {
    try {
      // Input without an XML declaration is wrapped in a <fragment> root so that several top-level
      // nodes parse; "<a/>text" yields an a element and a text node. Input that has a declaration
      // must supply its own root, whose children are taken.
      if (!fragment.trim().startsWith("<?xml")) {
        fragment = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"yes\"?>" +
                   "<fragment>" + fragment + "</fragment>";
      }
      StringReader reader = new StringReader(fragment);
      Document document = parse(reader);
      DocumentFragment documentFragment = parentDocument.createDocumentFragment();
      Node node;
      NodeList nodeList = document.getDocumentElement().getChildNodes();
      int numNodes = nodeList.getLength();
      for (int i=0; i<numNodes; i++) {
        // Each child is deep-copied and imported into parentDocument, since nodes of the temporary
        // document cannot be appended there directly.
        node = nodeList.item(i).cloneNode(true);
        node = ((DocumentImpl) parentDocument).importNode(node, true);
        documentFragment.appendChild(node);
      }
      return documentFragment;
    } catch (Exception ex) {
      System.out.println(ex);
      return null;
    }
  }

  public Document getNewDocument() {
    return new XMLDocument();
  }

  public XercesXMLDriver() {}

}
