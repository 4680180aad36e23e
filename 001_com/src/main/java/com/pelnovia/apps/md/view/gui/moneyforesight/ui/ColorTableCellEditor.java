package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a Color cell: a click on the cell opens a colour chooser starting at the cell's colour;
 * the chosen colour becomes the cell value, and cancelling the chooser keeps the old one.
 */
public class ColorTableCellEditor extends AbstractCellEditor implements TableCellEditor {
    private final JButton button = new JButton();
    private Color currentColor;

    public ColorTableCellEditor() {
        button.setBorderPainted(false);
        button.addActionListener(e -> {
            // Blocks until the dialog closes and returns null when it is cancelled.
            Color chosen = JColorChooser.showDialog(button, "Pick a Colour", currentColor);
            if (chosen != null) {
                currentColor = chosen;
                // Stopping makes the table read getCellEditorValue, so currentColor has to be set
                // first.
                fireEditingStopped();
            } else {
                fireEditingCanceled();
            }
        });
    }

    @Override
    public Object getCellEditorValue() {
        return currentColor;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Any value that is not a Color starts editing with a null colour.
        currentColor = value instanceof Color ? (Color) value : null;
        button.setBackground(currentColor);
        return button;
    }
}
