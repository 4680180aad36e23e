/*
 * Holds a report as fixed column names, one maximum width per column and an ordered list of
 * RecordRow objects, along with title, subtitle, settings, reference and generator values. Rows
 * are appended, inserted and removed by index. convertToNewReport copies all of this into a
 * Report2 and decodes each row's byte codes through the RecordRow enums.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.tiksync.SyncRecord
import com.pelnovia.apps.md.view.gui.GraphReportGenerator

import java.util.Vector

class Report(private val columnNames: Array<String>) {
	var title: String = ""
	var subTitle: String = ""
	var settings: SyncRecord? = null
	/**
	 * Sized to the column count; init sets every entry to -1.
	 */
	private val maxColumnWidths = IntArray(columnNames.size)
	private val rows = Vector<RecordRow>()
	var reference: Any? = null
	var generator: GraphReportGenerator? = null

	init {
		for (i in columnNames.indices) {
			maxColumnWidths[i] = -1
		}
	}

	val columnCount: Int
		get() = columnNames.size

	fun getColumnName(col: Int): String {
		return columnNames[col]
	}

	fun getMaxColumnWidth(col: Int): Int {
		return maxColumnWidths[col]
	}

	fun setMaxColumnWidth(col: Int, maxWidth: Int) {
		maxColumnWidths[col] = maxWidth
	}

	@Deprecated("")
	fun setColumnWeight(column: Int, weight: Int) {
	}
	val rowCount: Int
		get() = rows.size

	fun getRow(i: Int): RecordRow {
		// An index outside 0 until rowCount makes elementAt throw.
		return rows.elementAt(i)
	}

	fun addRow(row: RecordRow) {
		rows.addElement(row)
	}

	fun removeRow(rowIndex: Int) {
		rows.removeAt(rowIndex)
	}

	fun insertRow(row: RecordRow, where: Int) {
		rows.insertElementAt(row, where)
	}

	fun convertToNewReport(): Report2 {
		val r2 = Report2().title(title).subTitle(subTitle).settings(settings).reference(reference).generator(generator)

		val length = columnNames.size
		for (columnIdx in 0 until length) {
			r2.addColumn().also { col ->
				col.title = columnNames[columnIdx]
				col.maxWidth = maxColumnWidths.getOrNull(columnIdx)
			}
		}

		// Cells are created only for the labels present, so a row with null labels becomes an
		// empty row. Codes for columns without labels are dropped. Absent codes decode to LEFT,
		// BLACK, PLAIN and NONE.
		for (row in rows) {
			r2.addRow().also { row2 ->
				row.labels?.forEachIndexed { colIdx, label ->
					row2.addCell(
						label,
						RecordRow.Alignment.alignmentForCode(row.getAlignment(colIdx)).newEnumValue,
						RecordRow.ReportCellColor.colorForCode(row.getColor(colIdx)).newEnumValue,
						RecordRow.Style.styleForCode(row.getStyle(colIdx)).newEnumValue,
						RecordRow.Total.totalForCode(row.getTotal(colIdx)).newEnumValue,
						reference = row.reference)
				}
			}
		}
		return r2
	}
}
