package org.elrobex.gui.util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * This class displays a JComponent as the content of a modal JDialog,
 * with Okay and Cancel buttons below it.<P>
 *
 * To display the dialog, call run().  It returns true unless the
 * dialog was cancelled.
 */
public class DialogPanel extends JPanel {

	//==================================================================
	// Miscellaneous Stuff
	//==================================================================

	private static final String DEFAULT_TITLE = "Dialog Panel";

	/**
	 * The screen size is read once when the class loads, so later screen changes do not affect
	 * centring.
	 */
	private static Dimension screenSize =
		Toolkit.getDefaultToolkit().getScreenSize();

	//==================================================================
	// Instance Variables
	//==================================================================

	private JDialog dialog;
	private boolean dialogWasCancelled = false;

	private JPanel buttonPanel;
	private JPanel southPanel;
	protected AbstractButton okayButton;
	protected AbstractButton cancelButton;

	JComponent contentComponent;

	private String title;

	/**
	*  Component whose Frame parents the Dialog. This may be null, in which case
	*  the dialog has no owner Frame.
	*/
	public Component parentFrameComponent = null;

	public boolean run() {
		// Fixed default size of 300x210, leaving room for the button panel and border.

		Dimension prefSize = contentComponent.getPreferredSize();
		// The content's preferred size is fetched but then overwritten, so run() always opens a
		// 300x210 dialog whatever the content asks for.
		prefSize.width = 300;
		prefSize.height = 210;
		return run(prefSize.width, prefSize.height);
	}

	public boolean run(int w, int h) {
		// Center on the screen, or offset from the parent if it sits in a dialog.

		int x = (screenSize.width - w) / 2;
		int y = (screenSize.height - h) / 2;

		if (parentFrameComponent != null) {
			Window win = SwingUtilities.windowForComponent(parentFrameComponent);

			// A parent inside a JDialog gets this dialog stacked 50 pixels down and right of it.
			// Any other parent keeps the screen-centred position, e.g. 300 wide on a 1280 screen
			// gives x = 490.
			if (win instanceof JDialog) {
				x = win.getBounds().x + 50;
				y = win.getBounds().y + 50;
			}
		}

		return run(x, y, w, h);
	}

	public boolean run(Rectangle r) {
		return run(r.x, r.y, r.width, r.height);
	}

	public boolean run(int x, int y, int w, int h) {
		// The flag is reset on every run so that a cancel from an earlier run cannot leak into
		// this result.
		dialogWasCancelled = false;

		Frame frame = null;
		// A Frame passed directly is used as the owner. Otherwise the owner is the parent's
		// window, but only when that window is a Frame, and it stays null in every other case.
		if (parentFrameComponent instanceof Frame)
			frame = (Frame) parentFrameComponent;

		else if (parentFrameComponent != null) {
			Window win = SwingUtilities.windowForComponent(parentFrameComponent);

			if (win instanceof Frame)
				frame = (Frame) win;
		}

		dialog = new JDialog(frame);
		dialog.setDefaultCloseOperation(
			WindowConstants.DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE, closing the window only goes through this listener, so the
		// close box counts as a cancel.
		dialog.addWindowListener(new WindowTracker(this));

		dialog.getContentPane().add("Center", this);
		dialog.setBounds(x, y, w, h);
		dialog.setTitle(title);

		dialog.setModal(true);
		// show() blocks until okay() or cancel() hides the dialog, because the dialog is modal;
		// the lines below run only after that. The hidden dialog is disposed, so no window is left
		// to keep the program running after Exit. Clearing the field afterwards lets okay() and
		// cancel() tell that the panel is no longer being run.
		dialog.show();
		dialog.dispose();
		dialog = null;

		return (!dialogWasCancelled);
	}

	//==================================================================
	// Class Helper Methods
	//==================================================================

	public static void showError(String message) {
		// Blocks until the user dismisses the message; the result is ignored.
		new DialogPanel(new JLabel(message)).run();
	}

	//==================================================================
	// Constructors
	//==================================================================

	public DialogPanel() {
		this(null, null, null);
	}

	public DialogPanel(String title) {
		this(null, title, null);
	}

	public DialogPanel(JComponent contentComponent) {
		this(null, null, contentComponent);
	}

	public DialogPanel(String title, JComponent contentComponent) {
		this(null, title, contentComponent);
	}

	public DialogPanel(
		Component parentFrameComponent,
		String title,
		JComponent contentComponent) {
		// Initialize Instance Variables

		this.parentFrameComponent = parentFrameComponent;
		this.title = title;

		if (this.title == null)
			this.title = DEFAULT_TITLE;

		registerKeyboardAction(okayAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(cancelAction);

		okayButton = new JButton("Okay");
		okayButton.addActionListener(okayAction);

		buttonPanel = new JPanel();
		buttonPanel.setLayout(new FlowLayout());
		buttonPanel.add(okayButton);
		buttonPanel.add(cancelButton);

		// Assemble Dialog Panel

		setLayout(new BorderLayout());
		setContentComponent(contentComponent);

		southPanel = new JPanel();
		southPanel.setLayout(new BorderLayout());
		southPanel.add("Center", buttonPanel);

		add("South", southPanel);

		setBorder(
			new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(2, 2, 0, 2)));
	}

	public void setContentComponent(JComponent contentComponent) {
		// Remove the old contentPanel if there was one

		if (this.contentComponent != null)
			remove(this.contentComponent);

		// Set new contentPanel

		this.contentComponent = contentComponent;

		// A null content leaves the centre empty; the old content has already been removed above.
		if (contentComponent == null)
			return;

		// Add the contentPanel as the center of the Dialog

		add("Center", contentComponent);

		// Rebind Escape and Enter on the content component to the cancel and okay actions.

		contentComponent.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		// The old binding is removed first, so Escape and Enter inside the content always reach
		// this panel's actions instead of any binding the content already had.
		contentComponent.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		contentComponent.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
		contentComponent.registerKeyboardAction(okayAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	//==================================================================
	// WindowTracker: Implementation Helper Class
	//==================================================================

	private static class WindowTracker extends WindowAdapter {
		final DialogPanel dialogPanel;

		WindowTracker(DialogPanel panel) {
			this.dialogPanel = panel;
		}

		public void windowClosing(WindowEvent e) {
			dialogPanel.cancel();
		}
	}

	//==================================================================
	// FocusTracker: attaches the okay action to the focused text field
	// and detaches it again when that field loses focus
	//==================================================================

	private class FocusTracker implements Runnable, FocusListener {
		FocusTracker() {
		}

		public void run() {
			// This does nothing unless a dialog is currently showing.
			if (dialog == null || !dialog.isVisible()) {
				return;
			}

			// add an action listener to the current focused component

			Component comp = dialog.getFocusOwner();

			if (comp != null) {
				if (comp instanceof JTextField) {
					((JTextField) comp).addActionListener(okayAction);
				}

				// The listener is added again on every run, so repeated runs can stack duplicate
				// listeners on the same component.
				comp.addFocusListener(this);
			}
		}

		public void focusGained(FocusEvent event) {
		}

		/**
		 * Detaching on focus loss stops a text field from firing okay after the user has left it.
		 */
		public void focusLost(FocusEvent event) {
			Component comp = event.getComponent();

			if (comp instanceof JTextField) {
				((JTextField) comp).removeActionListener(okayAction);
			}
		}
	}

	//==================================================================
	// Stuff to handle the Okay and Cancel buttons
	//==================================================================

	private AbstractAction okayAction = new AbstractAction() {
		public void actionPerformed(ActionEvent event) {
			Window window = SwingUtilities.windowForComponent(contentComponent);

			// Enter only confirms when a text field or the Okay button has focus, so Enter on
			// other focused controls does nothing here. This assumes contentComponent sits in a
			// window, since window is dereferenced without a check.
			if ((window.getFocusOwner() instanceof JTextField) || (window.getFocusOwner() == okayButton))
				okay();
		}
	};

	private AbstractAction cancelAction = new AbstractAction() {
		public void actionPerformed(ActionEvent event) {
			cancel();
		}
	};

	public void okay() {
		dialogWasCancelled = false;

		// dialog is null when the panel is not being run

		if (dialog != null)
			dialog.setVisible(false);
	}

	public void cancel() {
		dialogWasCancelled = true;

		if (dialog != null)
			dialog.setVisible(false);
	}

	//==================================================================
	// Miscellaneous Button Panel Support
	//==================================================================

	public void setOkayEnabled(boolean flag) {
		if (okayButton != null)
			okayButton.setEnabled(flag);
	}

	public void setCancelEnabled(boolean flag) {
		if (cancelButton != null)
			cancelButton.setEnabled(flag);
	}

	public void addOptionButton(JButton optionButton) {
		// Cancel is taken out and added again so that option buttons always sit between Okay and
		// Cancel.
		buttonPanel.remove(cancelButton);
		buttonPanel.add(optionButton);
		buttonPanel.add(cancelButton);
	}

	public void setOkayButton(AbstractButton button) {
		if (okayButton != null)
			buttonPanel.remove(okayButton);

		okayButton = button;

		if (okayButton != null) {
			okayButton.addActionListener(okayAction);
			// Index 0 puts the new Okay button first in the row. A replacement Cancel goes at
			// index 1, which assumes Okay is still at index 0.
			buttonPanel.add(okayButton, 0);
		}
	}

	public void setCancelButton(AbstractButton button) {
		if (cancelButton != null)
			buttonPanel.remove(cancelButton);

		cancelButton = button;

		if (cancelButton != null) {
			cancelButton.addActionListener(cancelAction);
			buttonPanel.add(cancelButton, 1);
		}
	}

	public JPanel getButtonPanel() {
		return buttonPanel;
	}

	public JPanel getSouthPanel() {
		return southPanel;
	}
}
