package org.elrobex.gui.xform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * This class arranges components in a container top to bottom.
 * Components are resized so their width is the width of the
 * container minus any border, and their height is their preferred
 * height.<P>
 *
 * The children are placed 0 pixels apart by default.  Setting the
 * spacing on the VerticalStackLayout instance will change that.
 */
public class VerticalStackLayout implements LayoutManager {
	private int spacing = 0;

	public void setSpacing(int value) {
		spacing = value;
	}

	public int getSpacing() {
		return spacing;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public void layoutContainer(final Container parent) {
		Component[] components = parent.getComponents();
		int top = 0, bottom = 0, left = 0, right = 0;
		int surplusHeight = 0;

		// (this code is copied from preferredLayoutSize, should be put into a function)

		// Find the border and insets of the frame

		if (parent instanceof JComponent) {
			Border border = ((JComponent) parent).getBorder();
			if (border != null) {
				left = border.getBorderInsets(parent).left;
				right = border.getBorderInsets(parent).right;
				top = border.getBorderInsets(parent).top;
				bottom = border.getBorderInsets(parent).bottom;
			}
		}

		// Position the components

		int ypos = top;
		int width = parent.getSize().width - left - right;

		for (int i = 0; i < components.length; i++) {
			// Giving a child the target width before asking for its preferred height lets
			// width-dependent components, such as wrapping text, report the height they need at
			// that width. The height of 5 is only temporary.
			if (components[i].getSize().width != width)
				components[i].setSize(new Dimension(width, 5));

			int height = components[i].getPreferredSize().height;
			components[i].setBounds(left, ypos, width, height);
			// Spacing is also added after the last child, which is harmless here but differs from
			// the size methods, where spacing goes only between children.
			ypos += height + spacing;
		}

		// invokeLater the revalidate method.  You cannot call revalidate now because during a
		// validate operation, it turns into a no-op.  In certain circumstances, that leaves the
		// layout in a state of unresolved confusion.

		SwingUtilities.invokeLater(new Runnable() {
				// This assumes the parent's parent is a JComponent; otherwise the deferred call
				// throws a ClassCastException.
				public void run() {
					((JComponent) parent.getParent()).revalidate();
				}
			});
	}

	public Dimension minimumLayoutSize(Container parent) {
		Component[] components = parent.getComponents();
		// The reported width is the parent's current width, not anything derived from the
		// children.
		Dimension dimension = new Dimension(parent.getSize().width, 0);
		int left = 0, right = 0;

		// Find the border and insets of the frame

		if (parent instanceof JComponent) {
			Border border = ((JComponent) parent).getBorder();
			if (border != null) {
				left = border.getBorderInsets(parent).left;
				right = border.getBorderInsets(parent).right;
				dimension.height = border.getBorderInsets(parent).top + border.getBorderInsets(parent).bottom;
			}
		}

		// Find the dimension of the container

		int width = parent.getSize().width - left - right;

		for (int i = 0; i < components.length; i++) {
			if (components[i].getSize().width != width)
				components[i].setSize(new Dimension(width, 5));

			dimension.height += components[i].getPreferredSize().height;

			// Spacing goes only between children, so 3 children of height 20 with spacing 4 give
			// 20*3 + 4*2 = 68 inside the top and bottom insets. No children give just the insets.
			if (i < components.length - 1)
				dimension.height += spacing;
		}

		return dimension;
	}

	public Dimension preferredLayoutSize(Container parent) {
		Component[] components = parent.getComponents();
		Dimension dimension = new Dimension(parent.getSize().width, 0);
		int left = 0, right = 0;

		// Find the border and insets of the frame

		if (parent instanceof JComponent) {
			Border border = ((JComponent) parent).getBorder();
			if (border != null) {
				left = border.getBorderInsets(parent).left;
				right = border.getBorderInsets(parent).right;
				dimension.height = border.getBorderInsets(parent).top + border.getBorderInsets(parent).bottom;
			}
		}

		// Find the dimension of the container

		int width = parent.getSize().width - left - right;

		for (int i = 0; i < components.length; i++) {
			if (components[i].getSize().width != width)
				components[i].setSize(new Dimension(width, 5));

			dimension.height += components[i].getPreferredSize().height;

			if (i < components.length - 1)
				dimension.height += spacing;
		}

		return dimension;
	}
}
