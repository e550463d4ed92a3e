package org.elrobex.gui.app;

import javax.swing.JFrame;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An editor window that Application opens on a form and its three language files.
 */
public interface Editor {

	public JFrame getFrame();

	/**
	 * Builds the window from the editor's config element, a child of the Application.
	 */
	public void configure(Element configElement);

	/**
	 * Call only after configure. XFormEditor puts these documents into the panel that configure
	 * builds. The three language documents and file names pair up in the order 1, 2, 3.
	 */
	public void setDocument(
		Document xformDocument,
		Document xmlInput,
		Document lang1Document,
		Document lang2Document,
		Document lang3Document,
		String langFileName1,
		String langFileName2,
		String langFileName3);

	/**
	 * True when the form or any of its language files has unsaved changes.
	 */
	public boolean isEdited();

	/**
	 * Posts the form and its language files to the form server at the given URL.
	 */
	public void writeToHost(
		String projectName,
		String activityName,
		String langFileName1,
		String langFileName2,
		String langFileName3,
		String url);
}
