/*
 * Holds the editor's global state. It reads editor and document-type definitions from its own XML
 * children, opens a form editor by asking a servlet for stored form files, and tracks open editor
 * windows until the last one closes. loadEditorTypes must run before loadTypes, because each type
 * names an editor that must already be registered. open posts the project, activity and language
 * file names to the servlet, then either imports the returned form and string lists or builds a
 * new XForms page and three string lists from the input document, and hands them all to the
 * editor. Open editors live in parallel hash tables keyed by frame, editor and file name:
 * registerEditor fills them, close empties them, and the actions find their editor through the
 * frame last activated.
 */
package org.elrobex.gui.app;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.elrobex.xml.XMLDocument;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLElement;
import org.elrobex.xml.XMLUtil;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Main ElroBex class, maintains global environment state and all
* document and editor metadata.
* 
*/
public class Application extends XMLElement {
	//STATIC SUPPORT 

	public static final String MENU_KEY = "menu.key";
	/**
	 * Shared XML driver that open uses to serialize and re-parse the documents it has built.
	 */
	private static final XMLDriver xmlDriver = XMLDriver.getDefaultDriver();
	/**
	 * Starting screen position for new windows. Each new window is shifted by incX and incY, and
	 * the position wraps back here once either coordinate passes maxX or maxY.
	 */
	private static final int startX = 150;
	private static final int startY = 50;
	private static final int incX = 25;
	private static final int incY = 25;
	private static final int maxX = 250;
	private static final int maxY = 250;
	private static final String[] options = { "x", "l1", "l2", "l3" };

	/**
	 * Position the next frame gets if it is not yet visible; placeWindow advances this position
	 * and wraps it.
	 */
	private int nextX = startX;
	private int nextY = startY;
	/**
	 * Frame of the editor window activated most recently, set by the window listener added in
	 * registerEditor. The save, close and view actions find their editor through it.
	 */
	Frame activeFrame = null;
	Frame previousActiveFrame = null;
	/**
	 * Maps each placed window to an "x.y.width.height" string recorded when placeWindow positioned
	 * it; close removes the entry.
	 */
	private Hashtable placedBoundsByWindow = new Hashtable();
	/**
	 * Maps each editor's frame to its editor, so window events and actions can find the editor
	 * behind a frame.
	 */
	Hashtable editorsByFrame = new Hashtable();
	/**
	 * Maps an editor id to its loaded Class, filled by loadEditorType. loadType rejects any type
	 * whose editor id is missing here.
	 */
	private Hashtable editorClasses = new Hashtable();
	/**
	 * Maps an editor id to its configuration element, which open passes to Editor.configure when
	 * it creates an editor.
	 */
	private Hashtable editorConfigs = new Hashtable();
	/**
	 * Maps a type id to its type element. typeConfigsByExtension maps each listed extension to the
	 * element of the last type that claimed it.
	 */
	private Hashtable typeConfigs = new Hashtable();
	private Hashtable typeConfigsByExtension = new Hashtable();
	private Hashtable editorsByFileName = new Hashtable();
	private Hashtable fileNamesByEditor = new Hashtable();
	/**
	 * Maps an editor id to its window title pattern; registerEditor replaces "%f" in the pattern
	 * with the file name.
	 */
	private Hashtable titlesByEditorName = new Hashtable();
	private Hashtable windowListenersByEditor = new Hashtable();
	private Hashtable typeNamesByEditor = new Hashtable();
	private Hashtable fileFiltersByType = new Hashtable();
	/**
	 * Editors currently open, in registration order. exit asks and then closes the editors from
	 * this list.
	 */
	private Vector editors = new Vector();
	/**
	 * Ids of all loaded document types in load order. loadType grows the array by one slot per
	 * type, and getDefaultDocumentType returns the first entry.
	 */
	private String[] documentTypes = new String[0];
	//Application properties
	public String appName = null;
	
	ImageIcon splashIcon = null;
	/**
	 * Language file names that open sends to the servlet and gives to the editor, and that save
	 * passes to writeToHost. Only the setters below assign them.
	 */
	private String langFileName1 = null;
	private String langFileName2 = null;
	private String langFileName3 = null;
	/**
	 * open rebuilds the four form documents below on every call and then gives them to the editor.
	 */
	private Document xmlInput = null;
	private Document xformDocument = null;
	private Document lang1Document = null;
	private Document lang2Document = null;
	private Document lang3Document = null;
	/**
	 * Set by open from the input document. activityName is the empty string when the input has no
	 * activity element, and createDocuments and getProcessName read empty as no activity.
	 */
	private String projectName = null;
	private String activityName = null;
	/**
	 * Endpoint that open posts to and that save passes to the editor. lookAndFeelURL is the page
	 * the view action opens.
	 */
	private String servletXformEditorURL = null;
	private String lookAndFeelURL = null;
	
	//OS specific commands to show URL
	private static final String WIN_ID = "Windows";
	/**
	 * Windows launcher program and flag that showURL uses to hand a URL to the default handler.
	 */
	private static final String WIN_PATH = "rundll32";
	private static final String WIN_FLAG = "url.dll,FileProtocolHandler";
	/**
	 * Browser program and remote-control flag used on other platforms; remoteCommand splits the
	 * flag into separate arguments.
	 */
	private static final String UNIX_PATH = "mozilla";
	private static final String UNIX_FLAG = "-remote openURL";
	
	/**
	 * Only forwards to the XMLElement constructor. loadEditorTypes and loadTypes read the editor
	 * and type definitions from this element's children later.
	 */
	public Application(XMLDocument ownerDoc, String namespace, String tag) {
		super(ownerDoc, namespace, tag);
	}

	/**
	 * Registers one editor definition and returns true only when its class loads and is an Editor.
	 * The id falls back to the "name" attribute with a warning; with neither attribute the element
	 * is skipped. A missing window.title becomes "%f", so the title is just the file name. The
	 * title is stored before the class check, so it stays in the table even when the method
	 * returns false. Class load errors and any other exception are printed and give false.
	 */
	private boolean loadEditorType(Element editorElement) {
		String className = null;
		try {
			String id = XMLUtil.getAttribute(editorElement, "id");
			//Support for configs that specify document types with "name" instead
			//of "id" - this is a mistake. Handle it, but indicate that "id"
			//is the correct one to use to be consitent with other parts of the
			//system.
			if (id == null) {
				id = XMLUtil.getAttribute(editorElement, "name");
				if (id == null) {
					return false;
				} else {
					System.out.print("*** Warning: use 'id' attribute ");
					System.out.println("instead of 'name' in editor config ");
					System.out.println("*** (id/name = " + id + ")");
					//Let it continue processing...
				}
			}
			String title = XMLUtil.getAttribute(editorElement, "window.title");
			if (title == null) title = "%f";
			titlesByEditorName.put(id, title);
			className = XMLUtil.getAttribute(editorElement, "class");
			// A missing class attribute passes null here, and the resulting exception is caught by
			// the generic catch below.
			Class c = Class.forName(className);
			// isAssignableFrom is used because only the Class is at hand; no instance is created
			// until open.
			if (!Editor.class.isAssignableFrom(c)) {
				System.err.println("Not instance of Editor: " + className);
				return false;
			}
			editorClasses.put(id, c);
			editorConfigs.put(id, editorElement);
			return true;
		} catch (ClassNotFoundException ex) {
			System.err.println("Editor class not found: " + className);
			System.out.println("    in type: " + name);
		} catch (NoClassDefFoundError ex) {
			System.err.println("Editor class not found: " + className);
			System.out.println("    in type: " + name);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Loads each child element in the application schema namespace whose local name is editor.
	 * Returns true if at least one was accepted; a rejected element does not stop the others.
	 */
	public boolean loadEditorTypes() {
		boolean anyFound = false;
		Node[] nodes = XMLUtil
			.select(
				this,
				"node()[local-name()=\"editor\" and namespace-uri()=\"http://www.elrobex.org/ApplicationSchema\"]");
		for (int i = 0; i < nodes.length; i++) {
			if (loadEditorType((Element) nodes[i])) {
				anyFound = true;
			}
		}
		if (!anyFound) System.out.println("No editor types found!");
		return anyFound;
	}

	/**
	 * File-chooser filter for one document type. It accepts directories, so the user can browse
	 * into them, and files whose text after the last dot matches one of the type's extensions
	 * exactly, case included.
	 */
	private static class TypeFileFilter extends FileFilter {
		private String name;
		private Hashtable exts;
		final Application owner;

		TypeFileFilter(Application application, String name) {
			owner = application;
			exts = new Hashtable();
			this.name = name;
		}

		private void addExtension(String ext) {
			exts.put(ext, ext);
		}
		/**
		 * Example: "/docs/form.xhtml" gives "xhtml" and is accepted if that extension was added.
		 * "/docs/README" has no dot and "/docs/form." ends in one, so both are rejected. The dot
		 * search runs over the whole absolute path, so a dot only in a directory name gives an
		 * extension that contains a separator and matches no entry.
		 */
		public boolean accept(File f) {
			if (f.isDirectory()) {
				return true;
			} else {
				String s = f.getAbsolutePath();
				if (s.indexOf('.') >= 0
					&& s.lastIndexOf('.') != s.length() - 1) {
					String ext = s.substring(s.lastIndexOf('.') + 1);
					if (exts.get(ext) != null) return true;
					return false;
				} else {
					return false;
				}
			}
		}
		public String getDescription() {
			return name;
		}
	}

	/**
	 * Registers one document type and returns true on success; the type's editor attribute must
	 * name an editor already loaded by loadEditorType. Each extension in the list, separated by
	 * commas, spaces or tabs, is mapped to this type and added to a new file filter. An extension
	 * already mapped to an earlier type is remapped here with a warning, so the last type loaded
	 * wins. A type without extensions still loads, but it has no filter and cannot be found by
	 * extension. Any exception is printed and gives false.
	 */
	private boolean loadType(Element typeElement) {
		try {
			String id = XMLUtil.getAttribute(typeElement, "id");
			//Support for configs that specify document types with "name" instead
			//of "id" - this is a mistake. Handle it, but indicate that "id"
			//is the correct one to use to be consitent with other parts of the
			//system.
			if (id == null) {
				id = XMLUtil.getAttribute(typeElement, "name");
				if (id == null) {
					return false;
				} else {
					System.out.print("*** Warning: use 'id' attribute ");
					System.out.println("instead of 'name' in type config ");
					System.out.println("*** (id/name = " + id + ")");
					//Let it continue processing...
				}
			}
			String editorName = XMLUtil.getAttribute(typeElement, "editor");
			if (editorClasses.get(editorName) == null) {
				System.err.println("Editor not found: " + editorName);
				return false;
			}
			typeConfigs.put(id, typeElement);
			String tag = XMLUtil.getAttribute(typeElement, "tag");
			String extensions = XMLUtil.getAttribute(typeElement, "extensions");
			if (extensions != null) {
				TypeFileFilter filter =
					new TypeFileFilter(this, id + " files...");
				// Example: "xhtml, xml" gives the tokens "xhtml" and "xml"; delimiters in a row
				// produce no empty tokens.
				StringTokenizer stok =
					new StringTokenizer(extensions, ", \t");
				while (stok.hasMoreTokens()) {
					String ext = stok.nextToken();
					if (typeConfigsByExtension.get(ext) != null) {
						System.out.print(
							"*** Warning: extension '" + ext + "'");
						System.out.print(" already mapped to type: ");
						System.out.println(typeConfigsByExtension.get(ext));
						System.out.println(
							"*** Remapping to type: " + id);
					}
					typeConfigsByExtension.put(ext, typeElement);
					filter.addExtension(ext);
				}
				fileFiltersByType.put(id, filter);
			} else {
				System.out.print(
					"*** Warning: No extensions mapped for ");
				System.out.println("type: " + id);
			}
			// Grows the array by one slot and appends the id, which keeps load order; the first
			// type loaded becomes the default type.
			int n = documentTypes.length;
			String[] array = new String[n + 1];
			for (int i = 0; i < n; i++) array[i] = documentTypes[i];
			array[n] = id;
			documentTypes = array;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Loads each child "type" element. An exception from the selection itself is printed and
	 * leaves anyFound false.
	 */
	public boolean loadTypes() {
		boolean anyFound = false;
		try {
			Node[] nodes = XMLUtil.select(this, "type");
			for (int i = 0; i < nodes.length; i++) {
				if (loadType((Element) nodes[i])) anyFound = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (!anyFound) System.out.println("No document types found!");
		return anyFound;
	}

	/**
	 * Starts tracking an editor window. It sets the logo icon, sends the close button through
	 * close so unsaved changes are asked about, records which frame is active, sizes the frame
	 * from the type's frame element, stores the editor under its frame, type and file name, places
	 * a frame that is not yet visible, and sets the title from the editor's pattern. The editor is
	 * added to the list only once, but the map entries are overwritten on each call.
	 */
	public void registerEditor(
			String editorName,
			Editor editor,
			String fname,
			String type) {
		if (!editors.contains(editor)) editors.addElement(editor);
		JFrame frame = editor.getFrame();
		try {
			// getIcon returns null when no logo is found; the method call on null then throws
			// inside this try, and the frame keeps its default icon.
			Image icon = getIcon("logo").getImage();
			frame.setIconImage(icon);
		} catch (Exception e) {
		}
		// The frame must not close itself. The windowClosing handler decides through close and
		// canClose, so a cancelled save prompt leaves the window open.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		WindowListener wl = new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				close((Editor) editorsByFrame.get(evt.getWindow()));
			}
			public void windowActivated(WindowEvent evt) {
				// Keeps activeFrame pointing at the frame brought to the front last, which the
				// actions use to find their editor.
				activeFrame = (Frame) evt.getWindow();
			}
		};
		// Stored so unregisterEditor can detach this exact listener later.
		windowListenersByEditor.put(editor, wl);
		frame.addWindowListener(wl);
		try {
			// The size comes from the width and height attributes of the type's "frame" element.
			// If the type or the element is missing, or either value is not an integer, the
			// exception is ignored and the frame keeps its current size.
			Element typeConf = (Element) typeConfigs.get(type);
			Element frameElement =
				XMLUtil.selectFirstElement(typeConf, "frame");
			if (frame != null) {
				int w =
					Integer.parseInt(frameElement.getAttribute("width"));
				int h =
					Integer.parseInt(frameElement.getAttribute("height"));
				frame.setSize(w, h);
			}
		} catch (Exception e) {
		}
		editorsByFrame.put(frame, editor);
		if (type != null) typeNamesByEditor.put(editor, type);
		if (fname != null) editorsByFileName.put(fname, editor);
		if (fname != null) fileNamesByEditor.put(editor, fname);
		// Only frames not yet shown are moved, so registering a frame that is already visible
		// leaves it where the user put it.
		if (!frame.isVisible()) placeWindow(frame, fname);
		String title = (String) titlesByEditorName.get(editorName);
		if (title == null) title = "%f";
		// Replaces the first "%f" with the file name. Example: the pattern "Form - %f" with fname
		// "xform.xhtml" has i = 7 and length 9, which is not more than i + 2, so the result is
		// "Form - " + "xform.xhtml" + "". A null fname is inserted as the text "null".
		int i = title.indexOf("%f");
		if (i > -1) {
			title =
				title.substring(0, i)
					+ fname
					+ (title.length() > i + 2 ? title.substring(i + 2) : "");
		}
		editor.getFrame().setTitle(title);
	}

	/**
	 * Removes an editor from the list and from every lookup table and detaches its window
	 * listener. Unlike close, it neither hides nor disposes the frame, and it does not ask about
	 * unsaved changes.
	 */
	public void unregisterEditor(Editor editor) {
		editors.removeElement(editor);
		JFrame frame = editor.getFrame();
		WindowListener wl =
			(WindowListener) windowListenersByEditor.get(editor);
		if (wl != null) frame.removeWindowListener(wl);
		editorsByFrame.remove(frame);
		typeNamesByEditor.remove(editor);
		String fname = (String) fileNamesByEditor.get(editor);
		if (fname != null) editorsByFileName.remove(fname);
		fileNamesByEditor.remove(editor);
	}

	/**
	 * Moves the window to the next cascade position, records its bounds, then steps the position
	 * by 25 in both directions. From 150,50 the windows land at (150,50), (175,75), (200,100),
	 * (225,125) and (250,150). The next step gives x = 275, which passes maxX = 250, so the sixth
	 * window starts again at (150,50). fileName plays no part in placement.
	 */
	private void placeWindow(Window window, String fileName) {
		window.setLocation(nextX, nextY);
		String s =
			"" + nextX + "." + nextY
				+ "."
				+ window.getSize().width
				+ "."
				+ window.getSize().height;
		placedBoundsByWindow.put(window, s);
		nextX += incX;
		nextY += incY;
		if (nextX > maxX || nextY > maxY) {
			nextX = startX;
			nextY = startY;
		}
	}

	public String[] getDocumentTypes() {
		return documentTypes;
	}
	/**
	 * Returns the type loaded first. With no types loaded the array is empty, and this throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getDefaultDocumentType() {
		return documentTypes[0];
	}

	/**
	 * Creates an editor for the input document and returns it shown, or returns null on any
	 * failure after printing it. The type is always the one mapped to the "xhtml" extension; its
	 * editor class is created through its no-argument constructor and then configured. The project
	 * and activity names are read from the input and posted with the language file names to the
	 * servlet, and the reply decides whether the form is imported or built new. The editor is then
	 * registered under a fixed file name.
	 */
	public Editor open(Document xmlInput) {
		try {
			Element typeConfig = (Element) typeConfigsByExtension.get("xhtml");
			if (typeConfig == null) {
				System.out.print(
					"*** Warning: Can't determine type for ");
				System.out.println("*** Not opening...");
				return null;
			}
			// Type ids may come from "name", as in loadType, so the same fallback finds the key
			// under which registerEditor stores the type.
			String type = XMLUtil.getAttribute(typeConfig, "id");
			if (type == null) {
				//Support for configs that specify document types with "name" instead
				//of "id".
				type = XMLUtil.getAttribute(typeConfig, "name");
			}
			String editorName =
				XMLUtil.getAttribute(typeConfig, "editor");
			Class cls = (Class) editorClasses.get(editorName);
			Editor editor = (Editor) cls.newInstance();
			Element configElement =
				(Element) editorConfigs.get(editorName);
			editor.configure(configElement);
			
			Element xmlInputRoot = xmlInput.getDocumentElement();
			// The project name is the text of the input root's first child. That child must be an
			// element whose first child is a text node; a leading whitespace node would fail the
			// cast and end in the catch.
			Element projectNameElement = (Element) xmlInputRoot.getFirstChild();
			Text projectNameText = (Text) projectNameElement.getFirstChild();
			projectName = projectNameText.getNodeValue();
			
			// Reset on every call, so an activity from an earlier call does not carry over when
			// this input has none.
			activityName = "";
			NodeList xmlInputRootChilds = xmlInputRoot.getChildNodes();
			// The activity name comes from the root's third child node. item returns null when the
			// root has fewer than three children, and the name then stays empty.
			Element activityNameElement = (Element) xmlInputRootChilds.item(2);
			if (activityNameElement != null) {
				Text activityNameText = (Text) activityNameElement.getFirstChild();
				activityName = activityNameText.getNodeValue();
			}
			
			//
			//Communicating with the servlet to get the precompiled
			//xforms xml textfiles
			//
			String xmlServletResponse = "";
			URL servletXformEditor = new URL(servletXformEditorURL);
			// The connection carries one POST: setDoOutput allows a request body, caches are off,
			// and the HttpURLConnection casts require an HTTP or HTTPS URL. All of these settings
			// must be made before getOutputStream connects.
			URLConnection servletConnection = servletXformEditor.openConnection();
			servletConnection.setDoInput(true);
			servletConnection.setDoOutput (true);//Let us send an URL connection
			servletConnection.setUseCaches (false);//post has no cache in mem.
			servletConnection.setRequestProperty ("Content-Type","application/x-www-form-urlencoded");
			servletConnection.setRequestProperty ("User-Agent", XPad.class.getName());
			((HttpURLConnection) servletConnection).setRequestMethod("POST");
			((HttpURLConnection) servletConnection).setInstanceFollowRedirects(true);
			DataOutputStream out = new DataOutputStream(servletConnection.getOutputStream());
			StringBuffer postData = new StringBuffer();
			// Builds a form-encoded body such as
			// "projectname=P1&activityname=&lang1=a&lang2=b&lang3=c&xml=". Each value is
			// URL-encoded, a null language file name is sent as the text "null", and the xml field
			// is always empty.
			postData.append("projectname=" + encodeParameter(projectName));
			postData.append("&");
			postData.append("activityname=" + encodeParameter(activityName));
			postData.append("&");
			postData.append("lang1=" + encodeParameter(langFileName1));
			postData.append("&");
			postData.append("lang2=" + encodeParameter(langFileName2));
			postData.append("&");
			postData.append("lang3=" + encodeParameter(langFileName3));
			postData.append("&");
			postData.append("xml=");
			// writeBytes keeps only the low byte of each char. That is enough here because URL
			// encoding leaves only ASCII characters in the body.
			out.writeBytes(postData.toString());
			postData.setLength(0);
			out.flush();
			out.close();
			
			BufferedReader br =
				new BufferedReader(new InputStreamReader(servletConnection.getInputStream()));
			String inputLine;
			// Lines are joined without separators, so the reply's line breaks are dropped before
			// parsing.
			while ((inputLine = br.readLine()) != null)
				xmlServletResponse += inputLine;
			br.close();
			
			//
			//Trabalhando com o xml recebido da servlet
			//
			DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
			//Do not resolve external entities from the servlet response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder documentBuilder = factory.newDocumentBuilder();
			// The reply is parsed from the in-memory string; a reply that is not well-formed XML
			// throws, and open returns null.
			Document xmlServletDocument = documentBuilder.parse(new InputSource(new StringReader(xmlServletResponse)));
			// An element named html anywhere in the reply means a saved form exists, and
			// buildDocuments imports it; otherwise createDocuments builds a new form from the
			// input document.
			NodeList xformList = xmlServletDocument.getElementsByTagName("html");

			if (xformList.getLength() == 0) {
				System.out.println("XForm file does not exist in server...");
				System.out.println("Creating xform documents...");
				createDocuments(xmlInput, xmlServletDocument);
				System.out.println("Documents created!");
				
				// Each built document is serialized and re-parsed through the shared driver, so
				// the editor receives documents made by that driver's parser rather than the
				// Xerces DOM built by createDocuments.
				String tmp = xmlDriver.toXmlString(xformDocument);
				xformDocument = xmlDriver.parseXML(tmp);
				
				tmp = xmlDriver.toXmlString(lang1Document);
				lang1Document = xmlDriver.parseXML(tmp);
				
				tmp = xmlDriver.toXmlString(lang2Document);
				lang2Document = xmlDriver.parseXML(tmp);
				
				tmp = xmlDriver.toXmlString(lang3Document);
				lang3Document = xmlDriver.parseXML(tmp);
				
				editor.setDocument(xformDocument, xmlInput, lang1Document, lang2Document,
													 lang3Document, langFileName1, langFileName2, langFileName3);
			} else {
				System.out.println("XForm files found in server...");
				System.out.println("Import documents...");
				buildDocuments(xmlInput, xmlServletDocument);
				System.out.println("Documents imported!");
				
				// The same round trip through the driver as in the branch that creates new
				// documents.
				String tmp = xmlDriver.toXmlString(xformDocument);
				xformDocument = xmlDriver.parseXML(tmp);
				
				tmp = xmlDriver.toXmlString(lang1Document);
				lang1Document = xmlDriver.parseXML(tmp);
				
				tmp = xmlDriver.toXmlString(lang2Document);
				lang2Document = xmlDriver.parseXML(tmp);
				
				tmp = xmlDriver.toXmlString(lang3Document);
				lang3Document = xmlDriver.parseXML(tmp);
				
				//Passing the documents to the editor
				editor.setDocument(xformDocument, xmlInput, lang1Document, lang2Document,
													 lang3Document, langFileName1, langFileName2, langFileName3);
			}

			// Every editor opened here is registered under this one file name, so
			// editorsByFileName holds at most one editor for it, and a later open replaces that
			// entry.
			String fname = "xform.xhtml";
			
			// Registering before showing lets registerEditor place and size the frame while it is
			// still invisible.
			registerEditor(editorName, editor, fname, type);
			editor.getFrame().setVisible(true);
			editor.getFrame().toFront();
			return editor;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Rebuilds the four documents from a reply that holds a saved form. The reply root's first
	 * child is the stored page: its attributes are copied onto a new html root, and its children
	 * are deep-imported. The next three children hold the three string lists, whose children go in
	 * order under new "strings" roots. The reply root must have at least four children, each an
	 * element, with no text nodes between them; otherwise a cast or null access throws and open
	 * returns null.
	 */
	private void buildDocuments(Document xmlInput, Document xmlServletDocument) throws IOException, SAXException {		
		Element root = xmlServletDocument.getDocumentElement();
		NodeList rootChilds = root.getChildNodes();
		
		DOMImplementation domImpl = new DOMImplementationImpl();
		
		Element tmpRoot = null;
		NodeList tmpRootChilds = null;
		
		// importNode copies each node into the new document, because nodes owned by the parsed
		// reply cannot be appended to a different document.
		xformDocument = domImpl.createDocument(null, "html", null);
		Element xformRoot = xformDocument.getDocumentElement();
		int i;
		tmpRoot = (Element) rootChilds.item(0);
		NamedNodeMap map = tmpRoot.getAttributes();
		for (i = 0; i < map.getLength(); i++)
			xformRoot.setAttribute(map.item(i).getNodeName(), map.item(i).getNodeValue());
		tmpRootChilds = tmpRoot.getChildNodes();
		for (i = 0; i < tmpRootChilds.getLength(); i++)
			xformRoot.appendChild(xformDocument.importNode(tmpRootChilds.item(i), true));
		
		lang1Document = domImpl.createDocument(null, "strings", null);
		Element lang1Root = lang1Document.getDocumentElement();
		tmpRoot = (Element) rootChilds.item(1);
		tmpRootChilds = tmpRoot.getChildNodes();
		for (i = 0; i < tmpRootChilds.getLength(); i++)
			lang1Root.appendChild(lang1Document.importNode(tmpRootChilds.item(i), true));
		
		lang2Document = domImpl.createDocument(null, "strings", null);
		Element lang2Root = lang2Document.getDocumentElement();
		tmpRoot = (Element) rootChilds.item(2);
		tmpRootChilds = tmpRoot.getChildNodes();
		for (i = 0; i < tmpRootChilds.getLength(); i++)
			lang2Root.appendChild(lang2Document.importNode(tmpRootChilds.item(i), true));
		
		lang3Document = domImpl.createDocument(null, "strings", null);
		Element lang3Root = lang3Document.getDocumentElement();
		tmpRoot = (Element) rootChilds.item(3);
		tmpRootChilds = tmpRoot.getChildNodes();
		for (i = 0; i < tmpRootChilds.getLength(); i++)
			lang3Root.appendChild(lang3Document.importNode(tmpRootChilds.item(i), true));
	}
	
	/**
	 * Builds a new XForms page and three language string lists. The reply root's first three
	 * children give the initial contents of the three lists. The input root's second child holds
	 * the project properties, and when an activity name was read, its fourth child holds the
	 * activity properties. Each property becomes a form control with a bind and a label string,
	 * and shared alert and submit strings are added to every list. Children read by index must be
	 * elements with no whitespace nodes in between.
	 */
	private void createDocuments(Document xmlInput, Document xmlServletDocument) throws IOException, SAXException {		
		Element root = null;
		NodeList rootChilds = null;
		
		Element xmlServletRoot = xmlServletDocument.getDocumentElement();
		NodeList xmlServletrootChilds = xmlServletRoot.getChildNodes();
		
		root = xmlInput.getDocumentElement();
		rootChilds = root.getChildNodes();
		
		DOMImplementation domImpl = new DOMImplementationImpl();
		
		Element tmpRoot = null;
		NodeList tmpRootChilds = null;
		
		lang1Document = domImpl.createDocument(null, "strings", null);
		Element lang1Root = lang1Document.getDocumentElement();
		// Here the string lists come from reply children 0 to 2, while buildDocuments reads them
		// from children 1 to 3, after the stored page.
		tmpRoot = (Element) xmlServletrootChilds.item(0);
		tmpRootChilds = tmpRoot.getChildNodes();
		int n;
		for (n = 0; n < tmpRootChilds.getLength(); n++)
			lang1Root.appendChild(lang1Document.importNode(tmpRootChilds.item(n), true));
		
		lang2Document = domImpl.createDocument(null, "strings", null);
		Element lang2Root = lang2Document.getDocumentElement();
		tmpRoot = (Element) xmlServletrootChilds.item(1);
		tmpRootChilds = tmpRoot.getChildNodes();
		for (n = 0; n < tmpRootChilds.getLength(); n++)
			lang2Root.appendChild(lang2Document.importNode(tmpRootChilds.item(n), true));
		
		lang3Document = domImpl.createDocument(null, "strings", null);
		Element lang3Root = lang3Document.getDocumentElement();
		tmpRoot = (Element) xmlServletrootChilds.item(2);
		tmpRootChilds = tmpRoot.getChildNodes();
		for (n = 0; n < tmpRootChilds.getLength(); n++)
			lang3Root.appendChild(lang3Document.importNode(tmpRootChilds.item(n), true));
		
		// The root declares the XHTML 2 default namespace and the xf, xsd and xsi prefixes as
		// plain attributes. Later elements are created with prefixed names such as "xf:model"
		// rather than through namespace-aware calls.
		xformDocument = domImpl.createDocument(null, "html", null);
		int i;
		Element xformRoot = xformDocument.getDocumentElement();
		xformRoot.setAttribute("xmlns", "http://www.w3.org/2002/06/xhtml2");
		xformRoot.setAttribute("xmlns:xf", "http://www.w3.org/2002/xforms");
		xformRoot.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
		xformRoot.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
	 
		Element head = xformDocument.createElement("head");
		xformRoot.appendChild(head);
		
		Element title = xformDocument.createElement("title");
		Text titleText = xformDocument.createTextNode("XForm");
		title.appendChild(titleText);
		head.appendChild(title);
		
		// The model holds two instances, the form data and the language strings, plus one
		// submission. Each bind created below is appended to it as well.
		Element model = xformDocument.createElement("xf:model");
		model.setAttribute("id", "model");
		head.appendChild(model);
		
		Element instance = xformDocument.createElement("xf:instance");
		instance.setAttribute("id", "instance");
		instance.setAttribute("src", "contextobject:$instance");
		model.appendChild(instance);
		
		Element langInstance = xformDocument.createElement("xf:instance");
		langInstance.setAttribute("id", "lang");
		langInstance.setAttribute("src", "contextobject:$lang");
		model.appendChild(langInstance);
		
		// The submit control built at the end refers to this submission through its id "bValider".
		Element submission = xformDocument.createElement("xf:submission");
		submission.setAttribute("id", "bValider");
		submission.setAttribute("action", "");
		submission.setAttribute("method", "post");
		submission.setAttribute("replace", "all");
		model.appendChild(submission);
		
		// Template for the bind of each property; every attribute is overwritten on each clone in
		// the loops below.
		Element nameBind = xformDocument.createElement("xf:bind");
		nameBind.setAttribute("id", "");
		nameBind.setAttribute("nodeset", "");
		nameBind.setAttribute("readonly", "");
		nameBind.setAttribute("required", "");
		nameBind.setAttribute("type", "");
		nameBind.setAttribute("relevant", "");
		
		Element selectChoiceBind = xformDocument.createElement("xf:bind");
		nameBind.setAttribute("id", "");
		nameBind.setAttribute("nodeset", "");
		
		// The input root's second child is the list of project properties; each of its children is
		// a property element read in the first loop.
		Node properties = rootChilds.item(1);
		NodeList propertiesChilds = properties.getChildNodes();
		Element property = null;
		NodeList propertyChilds = null;
		
		Node activityProperties = null;
		NodeList activityPropertiesChilds = null;
		// activityName was set in open. An empty value means the input has no activity, so the
		// activity section and its label are left out.
		if (!activityName.equals("")) {
			activityProperties = rootChilds.item(3);
			activityPropertiesChilds = activityProperties.getChildNodes();
		}
		
		Element body = xformDocument.createElement("body");
		xformRoot.appendChild(body);
		
		// All controls go into one group with maximal appearance, in the order the properties are
		// read, followed by the submit control.
		Element group = xformDocument.createElement("xf:group");
		group.setAttribute("appearance", "maximal");
		body.appendChild(group);
		
		// The default elements are templates and are never added to the page; each control is a
		// deep clone whose attributes are then overwritten.
		Element defaultLabel = xformDocument.createElement("xf:label");
		defaultLabel.setAttribute("ref", "");
		
		// The input, textarea and select1 templates each have their label as first child, which
		// the loops rely on when they take getFirstChild as the label. Each alert refers to the
		// shared "alert" string.
		Element defaultInput = xformDocument.createElement("xf:input");
		defaultInput.setAttribute("bind", "");
		defaultInput.setAttribute("extattr", "");
		defaultInput.setAttribute("content", "no");
		Element defaultInputLabel = xformDocument.createElement("xf:label");
		defaultInputLabel.setAttribute("ref", "");
		defaultInput.appendChild(defaultInputLabel);
		Element defaultInputAlert = xformDocument.createElement("xf:alert");
		defaultInputAlert.setAttribute("ref", "instance('lang')/string[@id='alert']");
		defaultInput.appendChild(defaultInputAlert);
		
		Element defaultTextArea = xformDocument.createElement("xf:textarea");
		defaultTextArea.setAttribute("bind", "");
		defaultTextArea.setAttribute("extattr", "");
		defaultTextArea.setAttribute("content", "no");
		Element defaultTextAreaLabel = xformDocument.createElement("xf:label");
		defaultTextAreaLabel.setAttribute("ref", "");
		defaultTextArea.appendChild(defaultTextAreaLabel);
		Element defaultTextAreaAlert = xformDocument.createElement("xf:alert");
		defaultTextAreaAlert.setAttribute("ref", "instance('lang')/string[@id='alert']");
		defaultTextArea.appendChild(defaultTextAreaAlert);
		
		Element defaultSelect = xformDocument.createElement("xf:select1");
		defaultSelect.setAttribute("bind", "");
		defaultSelect.setAttribute("extattr", "");
		defaultSelect.setAttribute("content", "no");
		Element defaultSelectLabel = xformDocument.createElement("xf:label");
		defaultSelectLabel.setAttribute("ref", "");
		defaultSelect.appendChild(defaultSelectLabel);
		Element defaultSelectAlert = xformDocument.createElement("xf:alert");
		defaultSelectAlert.setAttribute("ref", "instance('lang')/string[@id='alert']");
		defaultSelect.appendChild(defaultSelectAlert);
		// The choices element is the select1 template's last child; the loops take it with
		// getLastChild and add one item per possible value.
		Element defaultSelectChoices = xformDocument.createElement("xf:choices");
		defaultSelect.appendChild(defaultSelectChoices);
		
		// Item template with the label first and the value last; each clone gets the same choice
		// bind on both.
		Element defaultSelectItem = xformDocument.createElement("xf:item");
		Element defaultSelectItemLabel = xformDocument.createElement("xf:label");
		defaultSelectItem.appendChild(defaultSelectItemLabel);
		Element defaultSelectItemValue = xformDocument.createElement("xf:value");
		defaultSelectItem.appendChild(defaultSelectItemValue);
		
		Text defaultSelectItemLabelText = xformDocument.createTextNode("");
		defaultSelectItemLabel.appendChild(defaultSelectItemLabelText);
		Text defaultSelectItemLabelValue = xformDocument.createTextNode("");
		defaultSelectItemValue.appendChild(defaultSelectItemLabelValue);
		
		Element defaultSubmit = xformDocument.createElement("xf:submit");
		defaultSubmit.setAttribute("submission", "");
		Element defaultSubmitLabel = xformDocument.createElement("xf:label");
		defaultSubmitLabel.setAttribute("ref", "");
		defaultSubmit.appendChild(defaultSubmitLabel);
		
		Element submit = null;
		Element tmpSelect = null, tmpSelectLabel = null, tmpSelectChoices = null, tmpItem = null;
		Element tmpSelectItemLabel = null, tmpSelectItemValue = null;
		Element tmpInput = null, tmpInputLabel = null;
		Element tmpTextarea = null, tmpTextareaLabel = null;
		Element tmpBind = null;
		Element submitLabel = null;
		String propertyName = null;
		Node propertyPossibleValues = null;
		Element projectNameLabel = (Element) defaultLabel.cloneNode(true);
		// Removes the first "_instance" that has at least one character after it, together with
		// everything after it. "Sales_instance_2" becomes "Sales", while "Sales" and
		// "Sales_instance" stay unchanged.
		String realProjectName = projectName.replaceFirst("_instance.+", "");
		projectNameLabel.setAttribute("id", "projectname");
		projectNameLabel.setAttribute("ref",
				"instance('lang')/string[@id='" + realProjectName + "']");
		group.appendChild(projectNameLabel);
		Element propertyLangNameElement = null;
		
		if (!activityName.equals("")) {
			Element activityNameLabel = (Element) defaultLabel.cloneNode(true);
			activityNameLabel.setAttribute("id", "activityname");
			activityNameLabel.setAttribute("ref",
				"instance('lang')/string[@id='" + activityName + "']");
			group.appendChild(activityNameLabel);
			
			// The activity name string goes first in each language list; when a list is empty,
			// insertBefore with a null first child appends it.
			Element activityNameElement = lang1Document.createElement("string");
			activityNameElement.setAttribute("id", activityName);
			XMLUtil.setStringValue(activityNameElement, activityName);
			lang1Root.insertBefore(activityNameElement, lang1Root.getFirstChild());
			
			activityNameElement = lang2Document.createElement("string");
			activityNameElement.setAttribute("id", activityName);
			XMLUtil.setStringValue(activityNameElement, activityName);
			lang2Root.insertBefore(activityNameElement, lang2Root.getFirstChild());
			
			activityNameElement = lang3Document.createElement("string");
			activityNameElement.setAttribute("id", activityName);
			XMLUtil.setStringValue(activityNameElement, activityName);
			lang3Root.insertBefore(activityNameElement, lang3Root.getFirstChild());
		}
		
		//Shared "alert" message string
		Element alertLangNameElement = lang1Document.createElement("string");
		alertLangNameElement.setAttribute("id", "alert");
		XMLUtil.setStringValue(alertLangNameElement, "Error!");
		lang1Root.appendChild(alertLangNameElement);
		lang2Root.appendChild(lang2Document.importNode(alertLangNameElement, true));
		lang3Root.appendChild(lang3Document.importNode(alertLangNameElement, true));
		
		// For each project property, child 0 is the value node the bind points at, child 1 holds
		// the type text, and for select properties child 2 holds the possible values. The type,
		// compared without case, picks the control: "select" gives a select1, "textarea" a
		// textarea, "content" an input marked content="yes", and any other value a plain input.
		// Each property also adds a label string to all three lists, with the property id as both
		// its id and its text.
		for (i = 0; i < propertiesChilds.getLength(); i++) {
			property = (Element)propertiesChilds.item(i);
			propertyChilds = property.getChildNodes();
			propertyName = property.getAttribute("id");
			Element propertyTypeElement = (Element)propertyChilds.item(1);
			Text propertyTypeText = (Text)propertyTypeElement.getFirstChild();
			String propertyType = propertyTypeText.getNodeValue();
			
			if (propertyType.equalsIgnoreCase("select")) {
				tmpSelect = (Element) defaultSelect.cloneNode (true);
				tmpSelect.setAttribute("extattr", "project");
				// The control's bind is "b " plus the property id, which matches the id of the
				// value bind appended after the branch.
				tmpSelect.setAttribute("bind", "b " + propertyName);
				tmpSelect.setAttribute("id", propertyName);
				tmpSelectLabel = (Element) tmpSelect.getFirstChild();
				tmpSelectLabel.setAttribute("ref",
						"instance('lang')/string[@id='" + propertyName + "']");
				tmpSelectChoices = (Element) tmpSelect.getLastChild();
				propertyPossibleValues = propertyChilds.item(2);
				NodeList possibleValues = propertyPossibleValues.getChildNodes();
				
				//Criando over um item (1 a N) para cada possivel valor
				for (int l = 1; l <= possibleValues.getLength(); l++) {
					tmpItem = (Element)defaultSelectItem.cloneNode (true);
					tmpSelectItemLabel = (Element)tmpItem.getFirstChild();
					tmpSelectItemLabel.setAttribute("bind",	"b " + propertyName+ " choice" + l);
					tmpSelectItemValue = (Element)tmpItem.getLastChild();
					tmpSelectItemValue.setAttribute("bind",	"b " + propertyName + " choice" + l);
					tmpSelectChoices.appendChild(tmpItem);
					
			//Criando um bind e configurando o internamente
					tmpBind = (Element)selectChoiceBind.cloneNode (true);
					tmpBind.setAttribute("id", "b " + propertyName + " choice" + l);
					// Example: a properties element "props", a property element "prop" with id
					// "color", a values element "vals" and value elements "v" give
					// "props/prop[@id='color']/vals/v[2]" for l = 2.
					tmpBind.setAttribute("nodeset", properties.getNodeName() + "/" +
										property.getNodeName() + "[@id='" + propertyName + "']" + "/" +
										propertyPossibleValues.getNodeName() + "/" +
										possibleValues.item(l - 1).getNodeName() + "[" + l + "]");
					model.appendChild(tmpBind);
				}
						
				//Aqui o elemento eh montado gerando um select1 de forma dinamica no XForms
				group.appendChild(tmpSelect);
				
				propertyLangNameElement = lang1Document.createElement("string");
				propertyLangNameElement.setAttribute("id", propertyName);
				XMLUtil.setStringValue(propertyLangNameElement, propertyName);
				lang1Root.appendChild(propertyLangNameElement);
				lang2Root.appendChild(lang2Document.importNode(propertyLangNameElement, true));
				lang3Root.appendChild(lang3Document.importNode(propertyLangNameElement, true));
				
			} else if (propertyType.equalsIgnoreCase("textarea")) {
				tmpTextarea = (Element) defaultTextArea.cloneNode (true);
				tmpTextarea.setAttribute("extattr", "project");
				tmpTextarea.setAttribute("bind", "b " + propertyName);
				tmpTextarea.setAttribute("id", propertyName);
				tmpTextareaLabel = (Element) tmpTextarea.getFirstChild();
				tmpTextareaLabel.setAttribute("ref",
						"instance('lang')/string[@id='" + propertyName + "']");
				
				group.appendChild(tmpTextarea);
				
				propertyLangNameElement = lang1Document.createElement("string");
				propertyLangNameElement.setAttribute("id", propertyName);
				XMLUtil.setStringValue(propertyLangNameElement, propertyName);
				lang1Root.appendChild(propertyLangNameElement);
				lang2Root.appendChild(lang2Document.importNode(propertyLangNameElement, true));
				lang3Root.appendChild(lang3Document.importNode(propertyLangNameElement, true));
				
			} else if (propertyType.equalsIgnoreCase("content")) {
				tmpInput = (Element) defaultInput.cloneNode (true);
				tmpInput.setAttribute("extattr", "project");
				tmpInput.setAttribute("content", "yes");
				tmpInput.setAttribute("bind", "b " + propertyName);
				tmpInput.setAttribute("id", propertyName);
				tmpInputLabel = (Element) tmpInput.getFirstChild();
				tmpInputLabel.setAttribute("ref",
						"instance('lang')/string[@id='" + propertyName + "']");
				
				group.appendChild(tmpInput);
				
				propertyLangNameElement = lang1Document.createElement("string");
				propertyLangNameElement.setAttribute("id", propertyName);
				XMLUtil.setStringValue(propertyLangNameElement, propertyName);
				lang1Root.appendChild(propertyLangNameElement);
				lang2Root.appendChild(lang2Document.importNode(propertyLangNameElement, true));
				lang3Root.appendChild(lang3Document.importNode(propertyLangNameElement, true));
				
			} else {
				tmpInput = (Element) defaultInput.cloneNode (true);
				tmpInput.setAttribute("extattr", "project");
				tmpInput.setAttribute("bind", "b " + propertyName);
				tmpInput.setAttribute("id", propertyName);
				tmpInputLabel = (Element) tmpInput.getFirstChild();
				tmpInputLabel.setAttribute("ref",
						"instance('lang')/string[@id='" + propertyName + "']");
				
				group.appendChild(tmpInput);
				
				propertyLangNameElement = lang1Document.createElement("string");
				propertyLangNameElement.setAttribute("id", propertyName);
				XMLUtil.setStringValue(propertyLangNameElement, propertyName);
				lang1Root.appendChild(propertyLangNameElement);
				lang2Root.appendChild(lang2Document.importNode(propertyLangNameElement, true));
				lang3Root.appendChild(lang3Document.importNode(propertyLangNameElement, true));
			}
			
			// Value bind added for every control type. Its nodeset ends at the property's first
			// child, and only select properties are marked required. Example: with the names
			// above, the nodeset is "props/prop[@id='color']/" followed by the name of that first
			// child.
			tmpBind = (Element)nameBind.cloneNode (true);
			tmpBind.setAttribute("id", "b " + propertyName);
			tmpBind.setAttribute("nodeset", properties.getNodeName() + "/" +
										property.getNodeName() + "[@id='" + propertyName + "']" +
										"/" + propertyChilds.item(0).getNodeName());
			tmpBind.setAttribute("readonly", "false()");
			if (propertyType.equalsIgnoreCase("select"))
				tmpBind.setAttribute("required", "true()");
			else
				tmpBind.setAttribute("required", "false()");
			tmpBind.setAttribute("type", "string");
			tmpBind.setAttribute("relevant", "true()");
			model.appendChild(tmpBind);
		}
		
		
		//Segunda parte do formulario
		if (!activityName.equals("")) {
			// Same steps as the project loop, applied to the activity properties: controls get
			// extattr "activity", and nodesets start at the activity properties element.
			for (int k = 0; k < activityPropertiesChilds.getLength(); k++) {
				property = (Element)activityPropertiesChilds.item(k);
				propertyChilds = property.getChildNodes();
				propertyName = property.getAttribute("id");
				Element propertyTypeElement = (Element)propertyChilds.item(1);
				Text propertyTypeText = (Text)propertyTypeElement.getFirstChild();
				String propertyType = propertyTypeText.getNodeValue();
				
				if (propertyType.equalsIgnoreCase("select")) {
					tmpSelect = (Element) defaultSelect.cloneNode (true);
					tmpSelect.setAttribute("extattr", "activity");
					tmpSelect.setAttribute("bind", "b " + propertyName);
					tmpSelect.setAttribute("id", propertyName);
					tmpSelectLabel = (Element) tmpSelect.getFirstChild();
					tmpSelectLabel.setAttribute("ref",
						"instance('lang')/string[@id='" + propertyName + "']");
					tmpSelectChoices = (Element) tmpSelect.getLastChild();
					propertyPossibleValues = propertyChilds.item(2);
					NodeList possibleValues = propertyPossibleValues.getChildNodes();
					
					//Criando over um item (1 a N) para cada possivel valor
					for (int l = 1; l <= possibleValues.getLength(); l++) {
						tmpItem = (Element)defaultSelectItem.cloneNode (true);
						tmpSelectItemLabel = (Element)tmpItem.getFirstChild();
						tmpSelectItemLabel.setAttribute("bind",	"b " + propertyName + " choice" + l);
						tmpSelectItemValue = (Element)tmpItem.getLastChild();
						tmpSelectItemValue.setAttribute("bind",	"b " + propertyName + " choice" + l);
						tmpSelectChoices.appendChild(tmpItem);
				
			//Criando um bind e configurando o internamente
						tmpBind = (Element)selectChoiceBind.cloneNode (true);
						tmpBind.setAttribute("id", "b " + propertyName + " choice" + l);
						tmpBind.setAttribute("nodeset", activityProperties.getNodeName() + "/" +
										property.getNodeName() + "[@id='" + propertyName + "']" + "/" +
										propertyPossibleValues.getNodeName() + "/" +
										possibleValues.item(l - 1).getNodeName() + "[" + l + "]");
						model.appendChild(tmpBind);
					}
						
				//Aqui o elemento eh montado gerando um select1 de forma dinamica no XForms
					group.appendChild(tmpSelect);
					
					propertyLangNameElement = lang1Document.createElement("string");
					propertyLangNameElement.setAttribute("id", propertyName);
					XMLUtil.setStringValue(propertyLangNameElement, propertyName);
					lang1Root.appendChild(propertyLangNameElement);
					lang2Root.appendChild(lang2Document.importNode(propertyLangNameElement, true));
					lang3Root.appendChild(lang3Document.importNode(propertyLangNameElement, true));
				
				} else if (propertyType.equalsIgnoreCase("textarea")) {
					tmpTextarea = (Element) defaultTextArea.cloneNode (true);
					tmpTextarea.setAttribute("extattr", "activity");
					tmpTextarea.setAttribute("bind", "b " + propertyName);
					tmpTextarea.setAttribute("id", propertyName);
					tmpTextareaLabel = (Element) tmpTextarea.getFirstChild();
					tmpTextareaLabel.setAttribute("ref",
						"instance('lang')/string[@id='" + propertyName + "']");
					
					group.appendChild(tmpTextarea);
					
					propertyLangNameElement = lang1Document.createElement("string");
					propertyLangNameElement.setAttribute("id", propertyName);
					XMLUtil.setStringValue(propertyLangNameElement, propertyName);
					lang1Root.appendChild(propertyLangNameElement);
					lang2Root.appendChild(lang2Document.importNode(propertyLangNameElement, true));
					lang3Root.appendChild(lang3Document.importNode(propertyLangNameElement, true));
					
				} else if (propertyType.equalsIgnoreCase("content")) {
					tmpInput = (Element) defaultInput.cloneNode (true);
					tmpInput.setAttribute("extattr", "activity");
					tmpInput.setAttribute("content", "yes");
					tmpInput.setAttribute("bind", "b " + propertyName);
					tmpInput.setAttribute("id", propertyName);
					tmpInputLabel = (Element) tmpInput.getFirstChild();
					tmpInputLabel.setAttribute("ref",
						"instance('lang')/string[@id='" + propertyName + "']");
					
					group.appendChild(tmpInput);
					
					propertyLangNameElement = lang1Document.createElement("string");
					propertyLangNameElement.setAttribute("id", propertyName);
					XMLUtil.setStringValue(propertyLangNameElement, propertyName);
					lang1Root.appendChild(propertyLangNameElement);
					lang2Root.appendChild(lang2Document.importNode(propertyLangNameElement, true));
					lang3Root.appendChild(lang3Document.importNode(propertyLangNameElement, true));
				
				} else {
					tmpInput = (Element) defaultInput.cloneNode (true);
					tmpInput.setAttribute("extattr", "activity");
					tmpInput.setAttribute("bind", "b " + propertyName);
					tmpInput.setAttribute("id", propertyName);
					tmpInputLabel = (Element) tmpInput.getFirstChild();
					tmpInputLabel.setAttribute("ref",
						"instance('lang')/string[@id='" + propertyName + "']");
					
					group.appendChild(tmpInput);
					
					propertyLangNameElement = lang1Document.createElement("string");
					propertyLangNameElement.setAttribute("id", propertyName);
					XMLUtil.setStringValue(propertyLangNameElement, propertyName);
					lang1Root.appendChild(propertyLangNameElement);
					lang2Root.appendChild(lang2Document.importNode(propertyLangNameElement, true));
					lang3Root.appendChild(lang3Document.importNode(propertyLangNameElement, true));
				}
				
				tmpBind = (Element)nameBind.cloneNode (true);
				tmpBind.setAttribute("id", "b " + propertyName);
				tmpBind.setAttribute("nodeset", activityProperties.getNodeName() + "/" +
										property.getNodeName() + "[@id='" + propertyName + "']" +
									  "/" + propertyChilds.item(0).getNodeName());
				tmpBind.setAttribute("readonly", "false()");
				if (propertyType.equalsIgnoreCase("select"))
					tmpBind.setAttribute("required", "true()");
				else
					tmpBind.setAttribute("required", "false()");
				tmpBind.setAttribute("type", "string");
				tmpBind.setAttribute("relevant", "true()");
				model.appendChild(tmpBind);
			}
		}
		
		// The submit control ends the group. Its label string "submit" is added to all three lists
		// with the text "Submit".
		submit = (Element) defaultSubmit.cloneNode (true);
		submit.setAttribute("submission", "bValider");
		submitLabel = (Element) submit.getFirstChild();
		submitLabel.setAttribute("ref",
					"instance('lang')/string[@id='submit']");
		
		group.appendChild(submit);
		
		Element submitLangNameElement = lang1Document.createElement("string");
		submitLangNameElement.setAttribute("id", "submit");
		XMLUtil.setStringValue(submitLangNameElement, "Submit");
		lang1Root.appendChild(submitLangNameElement);
		lang2Root.appendChild(lang2Document.importNode(submitLangNameElement, true));
		lang3Root.appendChild(lang3Document.importNode(submitLangNameElement, true));
	}

	/**
	 * Saves through the editor, passing the project, activity and language names and the servlet
	 * URL so the editor can write its documents back. Focus is moved first, so the focused field
	 * receives its focus-lost events before the write. Always returns true, so a Yes in canClose
	 * lets the window close.
	 */
	public boolean save(Editor editor) {
		tickleFocus(editor.getFrame());
		editor.writeToHost(projectName, activityName, langFileName1, langFileName2,
									 langFileName3, servletXformEditorURL);
		return true;
	}

	/**
	 * Looks up an icon by file path first, then as a class resource. A name without a dot gets
	 * ".gif" appended, and the resource is tried relative to this class's package, then under
	 * "/resources/images/". Example: "logo" becomes "logo.gif", then "/resources/images/logo.gif".
	 * Returns null when nothing is found or any exception occurs.
	 */
	public static ImageIcon getIcon(String iconName) {
		try {
			if (new File(iconName).isFile()) {
				return new ImageIcon(iconName);
			} else {
				String s = iconName;
				if (s.indexOf('.') < 0) s += ".gif";
				URL url =
					Application.class.getResource(s);
				if (url == null) {
					s = "/resources/images/" + s;
					url =
						Application.class.getResource(s);
				}
				if (url != null) {
					return new ImageIcon(url);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Searches depth-first for the first focus-traversable component; that component takes focus
	 * and passes it on to the next one, and the search stops there. Returns false when the tree
	 * holds no such component.
	 */
	private static boolean tickleFocus(Component component) {
		if (component.isFocusTraversable()) {
			component.requestFocus();
			component.transferFocus();
			return true;
		} else if (component instanceof Container) {
			Container container = (Container) component;
			Component[] components = container.getComponents();
			for (int i = 0; i < components.length; i++) {
				if (tickleFocus(components[i])) return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Closes all editors only if every one agrees. The first loop asks each editor, and a single
	 * refusal ends exit with nothing closed. The second loop closes them without asking again,
	 * always taking element 0 because close removes it from the list.
	 */
	final void exit() {
		for (int i = 0; i < editors.size(); i++) {
			Editor editor = (Editor) editors.elementAt(i);
			if (!canClose(editor)) return;
		}
		while (editors.size() > 0) {
			Editor editor = (Editor) editors.elementAt(0);
			close(editor, false);
		}
	}

	protected void close(Editor editor) {
		close(editor, true);
	}

	/**
	 * Hides and disposes the editor's frame, then drops the editor from the list and from every
	 * lookup table. With callCanClose false the save prompt is skipped, because exit has already
	 * asked. A null editor, as from a frame with no registered editor, is ignored. When the last
	 * editor is gone, exit is called, and with an empty list it finds nothing to close.
	 */
	protected void close(Editor editor, boolean callCanClose) {
		try {
			if (editor == null) return;
			if (callCanClose && !canClose(editor)) return;
			editor.getFrame().setVisible(false);
			editor.getFrame().dispose();
			editors.removeElement(editor);
			String name = (String) fileNamesByEditor.get(editor);
			if (name != null) {
				editorsByFileName.remove(name);
			}
			fileNamesByEditor.remove(editor);
			editorsByFrame.remove(editor.getFrame());
			windowListenersByEditor.remove(editor);
			typeNamesByEditor.remove(editor);
			placedBoundsByWindow.remove(editor.getFrame());
			if (editors.size() < 1) exit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns whether the editor may close; an unedited editor may close at once. Otherwise the
	 * user is asked: Yes saves and allows closing, No discards the changes and allows it, and
	 * Cancel or closing the dialog keeps the editor open. Any exception is printed and also keeps
	 * it open.
	 */
	protected boolean canClose(Editor editor) {
		try {
			tickleFocus(editor.getFrame());
			if (editor.isEdited()) {
				JFrame frame = editor.getFrame();
				frame.toFront();
				String name = (String) fileNamesByEditor.get(editor);
				switch (showConfirmDialog(
						frame,
						"Save changes to "
							+ (name != null ? name : "this file")
							+ "?",
						"information",
						JOptionPane.YES_NO_CANCEL_OPTION,
						JOptionPane.WARNING_MESSAGE)) {
				case JOptionPane.YES_OPTION:
					{
						// Makes this frame the active one before saving, the same state the save
						// action relies on.
						this.activeFrame = frame;
						return save(editor);
					}
				case JOptionPane.NO_OPTION:
					return true;
				// Cancel falls through to the default case and returns false.
				case JOptionPane.CANCEL_OPTION:
					;
				default:
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Shows a modal option dialog over the frame and returns the chosen option as a JOptionPane
	 * constant, or CLOSED_OPTION when the dialog was closed without a choice. The N and Y keys
	 * choose No and Yes while focus is inside the pane.
	 */
	private int showConfirmDialog(
			JFrame frame,
			String message,
			String title,
			int optionsType,
			int type) {
		JOptionPane pane = new JOptionPane(message, type, optionsType);
		// map the 'N' key to the "No" button
		pane.registerKeyboardAction(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Setting the pane's value ends the modal dialog with this choice, as clicking
					// the button would.
					pane.setValue(Integer.valueOf(JOptionPane.NO_OPTION));
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_N, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// map the 'Y' key to the "Yes" button
		pane.registerKeyboardAction(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					pane.setValue(Integer.valueOf(JOptionPane.YES_OPTION));
				}
			},
			KeyStroke.getKeyStroke(KeyEvent.VK_Y, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		JDialog dialog = pane.createDialog(frame, title);
		// show blocks until the user chooses or closes the dialog, because the dialog made by
		// createDialog is modal.
		dialog.show();
		dialog.dispose();
		Object selectedValue = pane.getValue();
		// With the standard buttons no custom options are set, so the Integer value is returned as
		// it is. The index loop runs only for custom option arrays, where it returns the position
		// of the chosen option.
		Object optns[] = pane.getOptions();
		if (selectedValue == null)
			return JOptionPane.CLOSED_OPTION;
		if (optns == null) {
			if (selectedValue instanceof Integer)
				return(Integer) selectedValue;
			return JOptionPane.CLOSED_OPTION;
		}
		for (int i = 0; i < optns.length; i++) {
			if (optns[i].equals(selectedValue))
				return i;
		}
		return JOptionPane.CLOSED_OPTION;
	}

	/**
	 * Starts at the class load time in milliseconds and is incremented before each use, so ids
	 * from one run differ in their last part.
	 */
	private static long timebase = System.currentTimeMillis();
	private static final String systemFingerprint;

	/** Provides a unique identifier string
	 */
	public synchronized String getNewID() {
		// Example: with the fingerprint "id.42" and timebase 1000, two calls return "id.42.1001"
		// and then "id.42.1002".
		return systemFingerprint + "." + (++timebase);
	}

	/**
	 * This action and the ones below find their editor through activeFrame, so they act on the
	 * window activated last.
	 */
	public Action saveAction = new AbstractAction() {
		public void actionPerformed(ActionEvent evt) {
			save((Editor) editorsByFrame.get(activeFrame));
		}
	};

	public Action closeAction = new AbstractAction() {
		public void actionPerformed(ActionEvent evt) {
			// Prints a warning instead of closing when no frame is active or no editor is
			// registered for it.
			Editor editor =
				activeFrame != null ? (Editor) editorsByFrame.get(activeFrame) : null;
			if (editor != null)
				close(editor);
			else
				System.out.println("Warning: can't close");
		}
	};

	public Action exitAction = new AbstractAction() {
		public void actionPerformed(ActionEvent evt) {
			exit();
		}
	};

	public AbstractAction aboutAction = new AbstractAction() {
		public void actionPerformed(ActionEvent evt) {
			AboutDialog dlg = new AboutDialog();
			dlg.show();
		}
	};

	public AbstractAction helpAction = new AbstractAction() {
		public void actionPerformed(ActionEvent evt) {
			// Opens the help page through showURL, which appends the project and activity names as
			// query parameters.
			showURL("http://brix.sourceforge.net/Interface.html");
	}
	};

	public AbstractAction viewXFormAction = new AbstractAction() {
		public void actionPerformed(ActionEvent evt) {
			//Save changes if necessary, then show the look&feel page
			Editor currentEditor =
				activeFrame != null ? (Editor) editorsByFrame.get(activeFrame) : null;
			if (currentEditor != null)
				if (!saveForLookAndFeel(currentEditor)) return;
			showURL(lookAndFeelURL);
	}
	};
	
	static {
		// Builds the fingerprint from the summed lengths of the file names in the root of the C
		// drive when the separator is a backslash, or in /tmp otherwise. Example: names "a.txt"
		// and "log" give 5 + 3 = 8 and the fingerprint "id.8". If the directory cannot be listed,
		// list returns null, the loop throws, the error is printed and the sum stays 0.
		int sum = 0;
		String[] files;
		try {
			if (File.separator.charAt(0) == '\\')
				files = new File("c:\\").list();
			else
				files = new File("/tmp").list();
			for (int i = 0; i < files.length; i++)
				sum += files[i].length();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		systemFingerprint = "id." + sum;
	}
	
	/**
	 * Works like canClose, but the prompt offers only Yes and No: Yes saves and returns true, and
	 * any other answer returns false. An unedited editor returns true without a prompt.
	 */
	protected boolean saveForLookAndFeel(Editor editor) {
		try {
			tickleFocus(editor.getFrame());
			if (editor.isEdited()) {
				JFrame frame = editor.getFrame();
				frame.toFront();
				String name = (String) fileNamesByEditor.get(editor);
				switch (showConfirmDialog(
						frame,
						"You must save changes to show look&feel. Save changes to "
							+ (name != null ? name : "this file")
							+ "?",
						"information",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE)) {
				case JOptionPane.YES_OPTION:
					{
						this.activeFrame = frame;
						return save(editor);
					}
				default:
					return false;
				}
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Opens the page in the system browser with the project and activity names appended as a
	 * URL-encoded query. On Windows the launcher hands the URL to the default handler. Elsewhere
	 * the browser is first asked to open the URL in a running instance; if that command exits
	 * non-zero, the browser is started with the URL. cmd is used only in the error messages.
	 */
	final void showURL(String url) {
		boolean windows = inWindows();
		String cmd = null;
		try {
			// Example: the project "P 1" with an empty activity appends
			// "?projectName=P+1&activityName=".
			url += "?projectName=" + encodeParameter(projectName)
				+ "&activityName=" + encodeParameter(activityName);
			if (windows) {
				cmd = WIN_PATH + " " + WIN_FLAG + " " + url;
				Runtime.getRuntime().exec(new String[] { WIN_PATH, WIN_FLAG, url });
			}
			else {
				cmd = UNIX_PATH + " " + UNIX_FLAG + "(" + url + ")";
				Process p = Runtime.getRuntime().exec(remoteCommand(url));
				try {
					// waitFor blocks the calling thread until the remote command ends, which is
					// needed to read its exit code.
					int exitCode = p.waitFor();
					if (exitCode != 0) {
						cmd = UNIX_PATH + " " + url;
						p = Runtime.getRuntime().exec(new String[] { UNIX_PATH, url });
					}
				}
				catch(InterruptedException e) {
					System.err.println(
						"Error launching navigator, command='" +
						cmd + "'");
					e.printStackTrace();
				}
			}
		}
		catch(IOException e) {
			System.err.println(
				"Error launching navigator, command=" + cmd);
			e.printStackTrace();
		}
	}

	/**
	 * Encodes a value as application/x-www-form-urlencoded in UTF-8; String.valueOf turns null
	 * into the text "null" first. Example: "P 1&2" becomes "P+1%262".
	 */
	static String encodeParameter(String value) throws IOException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	/**
	 * Builds the argument array for the remote-open call: the program, then the flag's
	 * whitespace-separated tokens, with "(url)" appended to the last token. Example: for the url
	 * "u" the array is the program, "-remote" and "openURL(u)".
	 */
	private static String[] remoteCommand(String url) {
		StringTokenizer stok = new StringTokenizer(UNIX_FLAG);
		String[] cmdArray = new String[stok.countTokens() + 1];
		cmdArray[0] = UNIX_PATH;
		for (int i = 1; i < cmdArray.length; i++) cmdArray[i] = stok.nextToken();
		cmdArray[cmdArray.length - 1] += "(" + url + ")";
		return cmdArray;
	}

	/*
	* Try to determine whether this application is running under Windows
	* or some other platform by examing the "os.name" property.
	* @return true if this application is running under Windows
	*     
	*/
	private boolean inWindows() {
		// On Windows, os.name values start with "Windows"; a missing property counts as not
		// Windows.
		String os = System.getProperty("os.name");
		if (os != null && os.startsWith(WIN_ID))
			return true;
		else
			return false;
	}
	
	/**
	 * The language file names must be set before open, which sends them to the servlet and gives
	 * them to the editor.
	 */
	public void setLangFileName1(String langFileName1) {
		this.langFileName1 = langFileName1;
	}
	
	public String getLangFileName1() {
		return langFileName1;
	}
	
	public void setLangFileName2(String langFileName2) {
		this.langFileName2 = langFileName2;
	}
	
	public String getLangFileName2() {
		return langFileName2;
	}
	
	public void setLangFileName3(String langFileName3) {
		this.langFileName3 = langFileName3;
	}
	
	public String getLangFileName3() {
		return langFileName3;
	}
	
	/**
	 * Must be set before open, which builds a URL from this value.
	 */
	public void setServletXformEditorURL(String URL) {
		servletXformEditorURL = URL;
	}
	
	public String getServletXformEditorURL() {
		return servletXformEditorURL;
	}
	
	public void setLookAndFeelURL(String URL) {
		lookAndFeelURL = URL;
	}
	
	public String getLookAndFeelURL() {
		return lookAndFeelURL;
	}
	
	public void setSplashIcon(ImageIcon splashIcon) {
		this.splashIcon = splashIcon;
	}
	
	public ImageIcon getSplashIcon() {
		return splashIcon;
	}
	
	/**
	 * Returns the activity name when one was read, otherwise the project name. open sets both;
	 * before that activityName is null, and the equals call throws.
	 */
	public String getProcessName() {
		if (activityName.equals(""))
			return projectName;
		else
			return activityName;
	}
	
}
