/*
 * One instance serves every cell: each call resets background, border and tool tip from that
 * cell's value before returning itself for painting.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Color cell value as a swatch filling the cell, with its RGB values as the tool tip.
 */
public class ColorTableCellRenderer extends JLabel implements TableCellRenderer {
    /**
     * When true, a matte border frames the swatch so selection shows without covering the colour.
     */
    private final boolean bordered;
    private Border selectedBorder;
    private Border unselectedBorder;

    public ColorTableCellRenderer(boolean bordered) {
        this.bordered = bordered;
        // A JLabel is not opaque by default, and without this the background colour would never be
        // painted.
        setOpaque(true);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        Color color = value instanceof Color ? (Color) value : null;
        // Cells holding null or a non-Color value show the table's own background, so they look
        // empty.
        setBackground(color != null ? color : table.getBackground());
        if (bordered) {
            if (isSelected) {
                if (selectedBorder == null) {
                    // The border is 2 pixels top and bottom and 5 left and right; both borders are
                    // built on first use and reused afterwards.
                    selectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getSelectionBackground());
                }
                setBorder(selectedBorder);
            } else {
                if (unselectedBorder == null) {
                    unselectedBorder = BorderFactory.createMatteBorder(2, 5, 2, 5, table.getBackground());
                }
                setBorder(unselectedBorder);
            }
        }
        // A null tool tip removes it; Color(255, 128, 0) shows "RGB value: 255, 128, 0".
        setToolTipText(color == null ? null
                : "RGB value: " + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue());
        return this;
    }
}
