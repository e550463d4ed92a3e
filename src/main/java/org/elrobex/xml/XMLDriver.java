package org.elrobex.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Entry point of the XML layer: parses documents into XMLDocument trees and keeps the edited flag
 * of every document. XercesXMLDriver is the implementation.
 */
public abstract class XMLDriver
  {
  /** The driver parsing on each thread, null while none is. */
  private static final ThreadLocal currentDriver = new ThreadLocal();
  /** Edited flags by document; a document without an entry is not edited. */
  private static final Map editedDocuments = Collections.synchronizedMap(new WeakHashMap());
  /**
   * One instance for the whole program, so every parseFile through it shares the same parsingFile
   * field.
   */
  private static final XMLDriver defaultDriver = new XercesXMLDriver();

  /** Path of the file being parsed by parseFile, so imports resolve beside it. */
  String parsingFile = null;

  protected abstract Document parseInput(InputSource inputSource) throws IOException, SAXException;

  public abstract String toXmlString(Document document);

  public abstract DocumentFragment parseFragment(Document parentDocument, String fragment);

  public abstract Document getNewDocument();

  public static XMLDriver getDefaultDriver()
    {
    return defaultDriver;
    }

  public static XMLDriver getCurrentXMLDriver()
    {
    return (XMLDriver)currentDriver.get();
    }

  public static boolean isParsing()
    {
    return getCurrentXMLDriver() != null;
    }

  public Class getDefaultElementClass()
    {
    return XMLElement.class;
    }

  public static void setDocumentEdited(Document document, boolean edited)
    {
    // Putting false still keeps an entry. The weak keys let a document's flag go once the document
    // itself is no longer reachable.
    editedDocuments.put(document, Boolean.valueOf(edited));
    }

  public static boolean isDocumentEdited(Document document)
    {
    // A document with no entry gives null, which is not TRUE, so it reads as not edited.
    return Boolean.TRUE.equals(editedDocuments.get(document));
    }

  /** A new document whose root element has the given tag. */
  public Document getNewDocument(String tag)
    {
    Document document = getNewDocument();
    document.appendChild(document.createElement(tag));
    return document;
    }

  public Document parse(Reader reader) throws IOException, SAXException
    {
    return parse(new InputSource(reader));
    }

  public Document parseXML(String xml) throws IOException, SAXException
    {
    return parse(new StringReader(xml));
    }

  /** Parses a class-path resource, e.g. "/resources/elrobex.forms.xml". */
  public Document parseResource(String name) throws IOException, SAXException
    {
    // A name starting with / is looked up from the class-path root. Without the slash, it is
    // looked up relative to this class's package.
    InputStream in = XMLDriver.class.getResourceAsStream(name);
    // getResourceAsStream gives null for a missing resource. Here that case becomes the same
    // exception a missing file gives.
    if(in == null) throw new FileNotFoundException(name);
    try
      {
      return parse(new InputSource(in));
      }
    finally
      {
      in.close();
      }
    }

  public Document parseFile(String fileName) throws IOException, SAXException
    {
    // The outer path is saved and restored in finally. A file parsed during another parse resolves
    // its imports beside itself, and the outer file gets its own path back afterwards.
    String outerFile = parsingFile;
    parsingFile = new File(fileName).getPath();
    InputStream in = new FileInputStream(fileName);
    try
      {
      return parse(new InputSource(in));
      }
    finally
      {
      in.close();
      parsingFile = outerFile;
      }
    }

  private Document parse(InputSource inputSource) throws IOException, SAXException
    {
    // a parse inside a parse (an import) hands the thread back to the outer one
    Object outerDriver = currentDriver.get();
    currentDriver.set(this);
    try
      {
      Document document = parseInput(inputSource);
      // Every freshly parsed document starts with an explicit not-edited entry.
      setDocumentEdited(document, false);
      return document;
      }
    finally
      {
      // Restoring the outer driver, instead of clearing it, keeps isParsing true for the enclosing
      // parse.
      currentDriver.set(outerDriver);
      }
    }
  }
