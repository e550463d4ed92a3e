package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.AbstractBorder;

/**
 * This border displays a label to the left of a component and provides
 * a common width for the label area, shared with sibling components
 * that also use a LabelBorder.
 */
public class LabelBorder extends AbstractBorder	{
	private static Font defaultLabelFont = new Font("Helvetica", Font.PLAIN, 12);

	private static int BUFFER_WIDTH = 5;
	private static JLabel label = new JLabel();

	/**
	 * A null string draws nothing, while an empty string draws an empty label; both give a width
	 * of 0.
	 */
	private String labelString = null;	// remember, null is NOT the same as ""
	private int labelWidth = 0;
	private int minimumLabelWidth = 0;
	private Font labelFont = defaultLabelFont;

	public void paintBorder(Component c, Graphics gfx, int x, int y, int width, int height )	{
		// The baseline is fixed at y = 15 and x = 0, ignoring the x and y passed in. The label is
		// drawn in the font it was measured with.
		gfx.setFont(labelFont);
		if (labelString != null)
			gfx.drawString(labelString, 0, 15);
	}

	/**
	 * Return the spaces occupied by this border.  We look for
	 * other LabelBorders installed by siblings, and line up
	 * with their maximum width.  We assume the component has a parent.
	 */
	public Insets getBorderInsets(Component c) {
		// Throws if c has no parent. Every sibling with a LabelBorder is scanned, so all labels in
		// one container share the widest label width.
		Component[] components = c.getParent().getComponents();
		int mw = getLabelWidth();

		for (int i = 0; i < components.length; i++)	{
			if (components[i] instanceof JComponent && ((JComponent)components[i]).getBorder() instanceof LabelBorder) {
				LabelBorder lb = (LabelBorder)((JComponent)components[i]).getBorder();
				mw = Math.max(mw, lb.getLabelWidth());
			}
		}

		return new Insets(0, mw, 0, 0);
	}

	public int getLabelWidth()	{
		// trying to create a more normalized appearance....
		return Math.max(labelWidth, minimumLabelWidth);
	}

	/**
	 * This allows for a minimum width of the label.
	 */
	public void setMinimumLabelWidth(int lw) {
		minimumLabelWidth = lw;
	}

	public boolean isBorderOpaque()	{
		return false;
	}

	public String getLabelString() {
		return labelString;
	}

	public void setLabelString(String value) {
		labelString = value;

		if (labelString == null || labelString.length() < 1) {
			labelWidth = 0;
		} else	{
			FontMetrics fm = label.getFontMetrics(labelFont);
			// Width is measured with labelFont on a shared static JLabel, plus a 5-pixel gap. For
			// example, a 40-pixel string gives an inset of 45.
			labelWidth = fm.stringWidth(labelString) + BUFFER_WIDTH;
		}
	}

	public LabelBorder()	{
	}

	public LabelBorder(String labelString)	{
		this();
		setLabelString(labelString);
	}
}
