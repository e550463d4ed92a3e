/*
 * Builds a modal dialog that shows the logo icon beside the program name, with an Okay button
 * below it that disposes the dialog.
 */
package org.elrobex.gui.app;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * The modal About box: the program's name and logo, and a button that closes it.
 */
public class AboutDialog extends JDialog {

	public AboutDialog() {
		setTitle("About");
		setModal(true);
		JLabel label =
			new JLabel("XForms Editor", Application.getIcon("logo"), JLabel.CENTER);
		label.setBorder(new EmptyBorder(20, 20, 20, 20));
		JButton okayButton = new JButton("Okay");
		okayButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		getContentPane().add("Center", label);
		getContentPane().add("South", okayButton);
		// pack sizes the window to the label and button first, so centring with a null argument
		// places the finished size in the middle of the screen.
		pack();
		setLocationRelativeTo(null);
	}
}
