/*
 * Shows one form in a frame whose menus fire the owning Application's shared actions, holds the
 * form and its three language documents, and can post all four to a server. configure must come
 * first: it finds the Application as the config element's parent and creates the frame and the
 * XFormEditPanel. setDocument then hands the documents and language names to that panel. isEdited
 * reads the edited flags that XMLDriver keeps for those documents, and writeToHost clears them
 * once a post has been answered.
 */
package org.elrobex.gui.app;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.elrobex.gui.xform.XFormEditPanel;
import org.elrobex.xml.XMLDriver;
import org.elrobex.xml.XMLElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * The editor window of a form: a menu bar with the application's actions and an XFormEditPanel.
 */
public class XFormEditor implements Editor {
	private JFrame frame = null;
	private XFormEditPanel panel = null;
	private Application application = null;
	private Document xformDocument = null;
	private Document lang1Document = null;
	private Document lang2Document = null;
	private Document lang3Document = null;

	public XFormEditor() {
	}

	public JFrame getFrame() {
		return frame;
	}

	public void configure(Element configElement) {
		// The config element's parent node must be the Application element, or this cast fails.
		application = (Application) configElement.getParentNode();
		frame = new JFrame();
		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		addItem(fileMenu, "Save", application.saveAction);
		addItem(fileMenu, "Look & Feel", application.viewXFormAction);
		fileMenu.addSeparator();
		addItem(fileMenu, "Close", application.closeAction);
		addItem(fileMenu, "Exit", application.exitAction);
		menuBar.add(fileMenu);
		JMenu helpMenu = new JMenu("Help");
		addItem(helpMenu, "Help", application.helpAction);
		addItem(helpMenu, "About", application.aboutAction);
		menuBar.add(helpMenu);
		frame.setJMenuBar(menuBar);
		panel = new XFormEditPanel();
		panel.configure(configElement);
		frame.getContentPane().add("Center", panel);
	}

	/**
	 * The actions are the application's, shared by all its editors, so the label is set on the
	 * menu item only.
	 */
	private static void addItem(JMenu menu, String label, Action action) {
		menu.add(action).setText(label);
	}

	public void setDocument(
			Document xformDocument,
			Document xmlInput,
			Document lang1Document,
			Document lang2Document,
			Document lang3Document,
			String langFileName1,
			String langFileName2,
			String langFileName3) {
		this.xformDocument = xformDocument;
		this.lang1Document = lang1Document;
		this.lang2Document = lang2Document;
		this.lang3Document = lang3Document;
		// Needs configure to have run, since it uses the panel and application set there; the
		// panel gets the process name, language documents and names before the form's root
		// element.
		panel.setProcessName(application.getProcessName());
		panel.addLangDocuments(lang1Document, lang2Document, lang3Document);
		panel.addLangNames(langFileName1, langFileName2, langFileName3);
		panel.addDataNode(xformDocument.getDocumentElement());
	}

	public boolean isEdited() {
		// XMLDriver treats a document with no flag entry as unedited, so this is true only when at
		// least one of the four has been flagged true.
		return XMLDriver.isDocumentEdited(xformDocument)
			|| XMLDriver.isDocumentEdited(lang1Document)
			|| XMLDriver.isDocumentEdited(lang2Document)
			|| XMLDriver.isDocumentEdited(lang3Document);
	}

	/**
	 * Posts the stored-document layout: a root holding the form, then the language files 1, 2
	 * and 3, with no white space between them. After a successful answer nothing is edited.
	 */
	public void writeToHost(
			String projectName,
			String activityName,
			String langFileName1,
			String langFileName2,
			String langFileName3,
			String url) {
		try {
			// Example layout:
			// <xform><html>…</html><strings>…</strings><strings></strings><strings></strings></xform>;
			// appendXml writes every element with a separate close tag, even an empty one.
			StringBuffer xml = new StringBuffer("<xform>");
			appendXml(xml, xformDocument.getDocumentElement());
			appendXml(xml, lang1Document.getDocumentElement());
			appendXml(xml, lang2Document.getDocumentElement());
			appendXml(xml, lang3Document.getDocumentElement());
			xml.append("</xform>");

			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("User-Agent", XPad.class.getName());
			connection.setRequestMethod("POST");
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes("projectname=" + Application.encodeParameter(projectName)
				+ "&activityname=" + Application.encodeParameter(activityName)
				+ "&lang1=" + Application.encodeParameter(langFileName1)
				+ "&lang2=" + Application.encodeParameter(langFileName2)
				+ "&lang3=" + Application.encodeParameter(langFileName3)
				+ "&xml=" + Application.encodeParameter(xml.toString()));
			out.flush();
			out.close();

			// Reading the reply to its end waits for the server to finish; getInputStream throws
			// on an HTTP error status, and the catch below then skips clearing the flags.
			BufferedReader br =
				new BufferedReader(new InputStreamReader(connection.getInputStream()));
			while (br.readLine() != null)
				;
			br.close();
			// Reached only when the reply was read without an exception; otherwise the catch
			// prints the error, every flag keeps its value, and isEdited still reports the
			// changes.
			XMLDriver.setDocumentEdited(xformDocument, false);
			XMLDriver.setDocumentEdited(lang1Document, false);
			XMLDriver.setDocumentEdited(lang2Document, false);
			XMLDriver.setDocumentEdited(lang3Document, false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Writes elements with their namespace prefix, which toXmlString leaves out.
	 */
	private static void appendXml(StringBuffer xml, Node node) {
		// Only elements and text are written, CDATA sections included since they are Text nodes;
		// comments and processing instructions are dropped.
		if (node instanceof Element) {
			String tag = node.getNodeName();
			// Example: an XMLElement input with prefix xf and attribute bind="b customer" becomes
			// <xf:input bind="b customer">, and its close tag reuses the prefixed name.
			if (node instanceof XMLElement && ((XMLElement) node).getNamespacePrefix() != null)
				tag = ((XMLElement) node).getNamespacePrefix() + ":" + tag;
			xml.append("<" + tag);
			NamedNodeMap atts = node.getAttributes();
			for (int i = 0; i < atts.getLength(); i++)
				xml.append(" " + atts.item(i).getNodeName() + "=\""
					+ escape(atts.item(i).getNodeValue()) + "\"");
			xml.append(">");
			NodeList nodes = node.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
				appendXml(xml, nodes.item(i));
			xml.append("</" + tag + ">");
		} else if (node instanceof Text) {
			xml.append(escape(node.getNodeValue()));
		}
	}

	private static String escape(String text) {
		// & is replaced first so the entities added after it are not escaped again: "a<b" gives
		// "a&lt;b", not "a&amp;lt;b".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;");
	}
}
