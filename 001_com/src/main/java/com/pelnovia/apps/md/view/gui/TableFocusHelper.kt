package com.pelnovia.apps.md.view.gui

import java.awt.event.InputEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

class TableFocusHelper(val table: JTable,
                       editorFields: List<JTextField>? = null) {


    init {
        // set up the tab, shift-tab and enter keys
        val inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        table.actionMap.put(inputMap[KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)],
            MDAction.make().callback { tabToNextField() })
        table.actionMap.put(inputMap[KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK)],
            MDAction.make().callback { tabToPreviousField() })
        table.actionMap.put(inputMap[KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)],
            MDAction.make().callback { recordAndFocusNextRow() })

        // if editor fields were provided, pressing enter in them moves to the next row
        if (editorFields != null) {
            for (editorField in editorFields) {
                editorField.addKeyListener(object : KeyAdapter() {
                    override fun keyPressed(e: KeyEvent) {
                        // Only a plain Enter moves rows; Enter with any modifier keeps its usual
                        // meaning in the field.
                        if (e.keyCode == KeyEvent.VK_ENTER && e.modifiersEx == 0) {
                            // Consumed so the field does not also act on this Enter.
                            e.consume()
                            recordAndFocusNextRow()
                        } else {
                            super.keyPressed(e)
                        }
                    }
                })
            }
        }
    }

    private fun tabToNextField() {
        var currentCol = table.selectedColumn
        var currentRow = table.selectedRow
        val numrows = table.rowCount
        val numcols = table.columnCount
        if (numrows <= 0 || numcols <= 0) {
            return
        }
        if (currentRow < 0 || currentRow >= numrows || currentCol < 0 || currentCol >= numcols) {
            // no valid cell is selected,
            // so select the first field
            table.changeSelection(0, 0, false, false)
            return
        }
        // otherwise advance to the next field, wrapping if necessary
        do {
            currentCol++
            if (currentCol >= numcols) {
                currentCol = 0
                currentRow++
            }
        } while (currentRow < numrows && !table.isCellEditable(currentRow, currentCol))

        // No editable cell remains after the selection, so wrap to the first cell even if that
        // cell is not editable.
        if (currentRow >= table.rowCount) {
            currentRow = 0
            currentCol = 0
        }
        table.changeSelection(currentRow, currentCol, false, false)
    }

    private fun tabToPreviousField() {
        var currentCol = table.selectedColumn
        var currentRow = table.selectedRow
        val numrows = table.rowCount
        val numcols = table.columnCount
        if (numrows <= 0 || numcols <= 0) {
            return
        }
        if (currentRow < 0 || currentRow >= numrows || currentCol < 0 || currentCol >= numcols) {
            // no valid cell is selected,
            // so select the last field
            table.changeSelection(numrows - 1, numcols - 1, false, false)
            return
        }
        // otherwise move back to the previous field, wrapping if necessary
        do {
            currentCol--
            if (currentCol < 0) {
                currentCol = numcols - 1
                currentRow--
            }
        } while (currentRow >= 0 && !table.isCellEditable(currentRow, currentCol))

        // Ran off the top without finding an editable cell, so wrap to the last cell.
        if (currentRow < 0) {
            currentRow = numrows - 1
            currentCol = numcols - 1
        }
        table.changeSelection(currentRow, currentCol, false, false)
    }

    private fun recordAndFocusNextRow() {
        // Does nothing unless a cell is being edited.
        val cedt = table.cellEditor ?: return
        val numrows = table.rowCount
        val numcols = table.columnCount
        if (numrows <= 0 || numcols <= 0) {
            return
        }
        var nextRow = table.selectedRow + 1
        // From the last row this wraps to the first, so the check below always passes once rows
        // exist.
        if (nextRow >= table.rowCount) nextRow = 0

        // Read before editing stops, so the same column is edited in the next row.
        val column = table.selectedColumn
        if (nextRow < table.rowCount) {
            cedt.stopCellEditing()
            // Deferred so the selection and new edit happen after the stopped edit has been
            // processed.
            SwingUtilities.invokeLater {
                // select the next row
                table.selectionModel.setSelectionInterval(nextRow, nextRow)
                // and start edit mode on the same column but the next row
                table.editCellAt(nextRow, column)
                // and force the table to scroll down a row
                table.scrollRectToVisible(table.getCellRect(nextRow, 0, true))
            }
        }
    }
}
