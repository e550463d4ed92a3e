/*
 * Checks for exactly six arguments and loads the Application from a class-path config. It then
 * gives the Application the two URLs and three language names from the arguments and opens the
 * parsed process description. A null result from open ends the program with status 1; otherwise
 * main returns, and the open windows keep the program running.
 */
package org.elrobex.gui.app;

import org.elrobex.xml.XMLDocument;
import org.elrobex.xml.XMLDriver;
import org.w3c.dom.Document;

/**
 * Starts the editor: loads the application config, reads the process description and opens the
 * form of that process.
 */
public class XPad {

	public static void main(String[] args) throws Exception {
		if (args.length != 6) {
			System.err.println("Usage: XPad <process description file> <form server URL> "
				+ "<look and feel URL> <lang1> <lang2> <lang3>");
			return;
		}
		XMLDriver xmlDriver = XMLDriver.getDefaultDriver();
		// Registered before the config is parsed, because the config's root element is then cast
		// to Application.
		XMLDocument.addMapping(
			"http://www.elrobex.org/ApplicationSchema", "application", Application.class);
		Application application = (Application) xmlDriver
			.parseResource("/resources/elrobex.application.xml").getDocumentElement();
		application.loadEditorTypes();
		application.loadTypes();
		application.setServletXformEditorURL(args[1]);
		application.setLookAndFeelURL(args[2]);
		application.setLangFileName1(args[3]);
		application.setLangFileName2(args[4]);
		application.setLangFileName3(args[5]);
		Document xmlInput = xmlDriver.parseFile(args[0]);
		if (application.open(xmlInput) == null) System.exit(1);
	}
}
