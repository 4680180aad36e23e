/*
 * Draws a table cell as a panel with one ArrowButton pinned to its top edge. A left-pointing arrow
 * is pushed to the right side and any other direction to the left side. The same panel instance is
 * returned for every cell, so every cell it renders looks alike.
 */
package com.pelnovia.apps.md.view.gui.budget.view;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

@Deprecated
public class PeriodScroller extends JPanel implements TableCellRenderer {
	private final ArrowButton btn;

	public PeriodScroller(ArrowButton.ArrowDirection direction) {
		super(new BorderLayout());
		btn = new ArrowButton(direction);
		btn.setAlignmentY(Component.TOP_ALIGNMENT);
		JPanel container = new JPanel(new BorderLayout());
		container.setOpaque(false);
		// The left arrow sits on the east side and the other direction on the west side.
		if (direction==ArrowButton.ArrowDirection.LEFT) {
			btn.setAlignmentX(Component.RIGHT_ALIGNMENT);
			container.add(btn, BorderLayout.EAST);
		} else {
			btn.setAlignmentX(Component.LEFT_ALIGNMENT);
			container.add(btn, BorderLayout.WEST);
		}

		Color bg = new Color(0xF6F6F6);
		setBackground(bg);

		add(container, BorderLayout.NORTH);
	}

	// called to get actual value in case we ever use this as an editor,
	// but it's meaningless so we just return ourself
	public Object getCellEditorValue() {
		return this;
	}

	/**
	 * Ignores the value, selection, focus and position arguments.
	 */
	public Component getTableCellRendererComponent(JTable table, Object value,
												   boolean isSelected, boolean hasFocus, int row, int column) {
		return this;
	}
}
