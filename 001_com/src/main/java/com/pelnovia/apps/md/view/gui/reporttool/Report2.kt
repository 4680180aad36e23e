/*
 * Holds a report as an ordered list of columns and rows, plus a title, a subtitle and attached
 * settings, reference and generator objects. Columns receive string IDs that addColumn keeps
 * unique, and getOrMakeColumn appends columns until a requested index exists. Rows are created
 * bound to this report and can be tidied with cleanupReport, which collapses runs of blank rows
 * and trims blank rows at both ends. Every setter-style method returns this, so calls can be
 * chained.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.tiksync.SyncRecord
import com.pelnovia.apps.md.view.gui.GraphReportGenerator

class Report2 {

    var title = ""
    var subTitle = ""

    var settings: SyncRecord? = null
    var reference: Any? = null
    var generator: GraphReportGenerator? = null

    /**
     * Each read builds a new list with toList, so callers cannot change the internal column list
     * through it.
     */
    val allColumns get() = _columns.toList()
    val visibleColumns get() = _columns.filter { !it.isHidden }
    val visibleColumnCount get() = _columns.count { !it.isHidden }
    val allRows get() = _rows.toList()
    val rowCount get() = _rows.size

    @JvmOverloads
    fun addColumn(columnID: String? = null): ReportColumn {
        var id = columnID ?: _columns.size.toString()
        while (_columns.firstOrNull { it.columnID == id } != null) {
            id = (fallbackColumnID--).toString()
        }
        val column = ReportColumn(columnID = id)
        _columns.add(column)
        return column

    }

    fun getColumn(id: String): ReportColumn? {
        return allColumns.firstOrNull { it.columnID == id }
    }

    // returns the column at colIndex; creates it, if necessary
    internal fun getOrMakeColumn(colIndex: Int): ReportColumn {
        return _columns.getOrNull(colIndex) ?: run {
            while (_columns.size <= colIndex) addColumn()
            _columns[colIndex]
        }
    }

    fun addRow(): ReportRow {
        val row = ReportRow(this)
        _rows.add(row)
        return row
    }

    fun addSeparatorRow(): ReportRow {
        // Produces exactly the same row as addRow; nothing marks it as a separator.
        return addRow()
    }

    fun removeRow(row: ReportRow) {
        // Removes the first equal row and does nothing if the row is absent.
        _rows.remove(row)
    }

    fun getRow(rowIndex: Int): ReportRow? {
        return _rows.getOrNull(rowIndex)
    }

    // removes leading and trailing blank rows
    // and removes any blank rows that follow each other
    fun cleanupReport(): Report2 {
        // remove follow on blank rows
        for (rowIdx in rowCount - 1 downTo 1) {
            // The loop walks upward so a removal does not shift rows still to be visited. For
            // blank rows at indexes 3, 4 and 5, it removes 5, then 4, and keeps 3.
            val row = _rows[rowIdx]
            val rowAbove = _rows[rowIdx - 1]
            if (row.isBlank() && rowAbove.isBlank()) {
                _rows.removeAt(rowIdx)
            }
        }
        // remove leading and trailing blank rows
        while (true) { val row = _rows.lastOrNull(); if (row?.isBlank() == true) _rows.removeLast() else break }
        while (true) { val row = _rows.firstOrNull(); if (row?.isBlank() == true) _rows.removeFirst() else break }

        return this
    }

    fun title(title: String): Report2 {
        this.title = title
        return this
    }

    fun subTitle(subTitle: String): Report2 {
        this.subTitle = subTitle
        return this
    }

    fun settings(settings: SyncRecord?): Report2 {
        this.settings = settings
        return this
    }

    fun reference(reference: Any?): Report2 {
        this.reference = reference
        return this
    }

    fun generator(generator: GraphReportGenerator?): Report2 {
        this.generator = generator
        return this
    }

    private val _rows = mutableListOf<ReportRow>()
    private val _columns = mutableListOf<ReportColumn>()
    /**
     * Shared countdown for clashing IDs; it decreases after each use, so no fallback ID repeats
     * within a report.
     */
    private var fallbackColumnID = 99999999
}
