package com.pelnovia.apps.md.view.gui.reporttool

class ReportRow(
    val report: Report2,
    //default style and total for the cells in this row.
    defaultStyle: CellStyle.Style? = null,
    defaultTotal: CellStyle.Total? = null,
    reference: Any? = null,
    callback: ((Any?, Any?) -> Unit)? = null,
) {

    private var cells: MutableList<ReportCell> = mutableListOf()

    var defaultStyle: CellStyle.Style? = defaultStyle
    var defaultTotal: CellStyle.Total? = defaultTotal
    var defaultReference: Any? = reference
    var defaultCallback: ((Any?, Any?) -> Unit)? = callback

    val visibleCells : List<ReportCell>
        get() = cells.filter { !it.column.isHidden }

    /**
     * A row with only skipped, empty cells still counts as not blank.
     */
    fun isBlank() : Boolean = cells.isEmpty()

    /**
     * Returns null when no cell has been added for that column yet, for instance when the row
     * ended before it.
     */
    fun cell(forColumn: ReportColumn) : ReportCell? {
        return this.cells.firstOrNull { it.column == forColumn }
    }

    /**
     * Index counts visible columns only, so hidden columns are passed over; an out-of-range index
     * gives null rather than throwing.
     */
    fun cell(forVisibleIndex: Int) : ReportCell? {
        val column = report.visibleColumns.getOrNull(forVisibleIndex) ?: return null
        return cell(column)
    }

    @JvmOverloads
    fun addCell(
        text: String? = null,
        alignment: CellStyle.Alignment? = null,
        color: CellStyle.Color? = null,
        style: CellStyle.Style? = null,
        total: CellStyle.Total? = null,
        //increments the current column view index by this many. The skipped cells are left empty.
        skipCells: Int = 0,
        reference: Any? = null, //internal, passed to callback. The UI does nothing with this.
        callback: ((Any?, Any?) -> Unit)? = null, //invoked when the cell is clicked.
    ) : ReportCell {
        if (skipCells > 0) skipCells(skipCells)
        // Column is chosen by the cell's position in this row, so the skipped cells above must be
        // added first; a cell added after two skips lands in column index 2.
        val column = report.getOrMakeColumn(cells.size)
        val cell = ReportCell(
            row = this,
            text = text,
            alignment = alignment,
            color = color,
            style = style,
            total = total,
            reference = reference,
            callback = callback,
            column = column,
        )
        cells.add(cell)
        return cell
    }

    fun skipCells(cellsToSkip: Int = 1) {
        // Each skip adds an empty cell through addCell, which also creates the report column for
        // that position if it is missing.
        repeat(cellsToSkip) {
            addCell()
        }
    }

    // convenience API to add a list of Strings as labels to the row, starting with the first leftmost visible column
    fun labels(texts: List<String>) : ReportRow {
        // Existing cells keep their style and only have their text replaced; indexes past the end
        // append new cells, so a longer list grows the row.
        texts.forEachIndexed { index, text ->
            if (index >= this.cells.size)
                addCell(text)
            else
                this.cells[index].text = text
        }
        return this
    }

}
