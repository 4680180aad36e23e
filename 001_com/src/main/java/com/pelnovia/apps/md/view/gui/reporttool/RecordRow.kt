/*
 * Holds one report row as parallel per-column arrays: labels, plus byte codes for alignment,
 * color, style and total marker, and an opaque reference object. The setters return the row so
 * calls can be chained. Each enum-list overload packs its enums into their byte codes and stores
 * the result through the ByteArray overload. The getters accept a negative or out-of-range column
 * or a null array and then return a default code. The nested enums turn byte codes back into enum
 * values and then into CellStyle values, which is the path Report.convertToNewReport takes.
 */
package com.pelnovia.apps.md.view.gui.reporttool

class RecordRow() {
	@JvmField
	var labels: Array<String?>? = null
	@JvmField
	var align: ByteArray? = null // use RecordRow.ALIGN_CENTER, RecordRow.ALIGN_LEFT, or RecordRow.ALIGN_RIGHT
	@JvmField
	var color: ByteArray? = null // use RecordRow.COLOR_BLACK, or RecordRow.COLOR_RED
	@JvmField
	var style: ByteArray? = null // use RecordRow.STYLE_PLAIN, RecordRow.STYLE_BOLD, RecordRow.STYLE_ITALIC
	@JvmField
	var total: ByteArray? = null // use RecordRow.TOTAL_NONE, RecordRow.TOTAL_SUBTOTAL, RecordRow.TOTAL_GRANDTOTAL
	@JvmField
	var reference: Any? = null

	/**
	 * Codes are 1, 2 and 4; newEnumValue maps each constant to the CellStyle.Style constant of the
	 * same name.
	 */
	enum class Style(val code: Byte) {
		PLAIN(1),
		BOLD(2),
		ITALIC(4);

		val newEnumValue: CellStyle.Style
			get() =
			when (this) {
				BOLD -> CellStyle.Style.BOLD
				ITALIC -> CellStyle.Style.ITALIC
				PLAIN -> CellStyle.Style.PLAIN
			}

		companion object {
			/**
			 * Any code other than 2 or 4, such as 0 or 3, decodes to PLAIN, so decoding never
			 * throws.
			 */
			fun styleForCode(code: Byte) = when (code.toInt()) {
				1 -> PLAIN  // warning: gotcha here! EVERYTHING defaults to PLAIN
				2 -> BOLD
				4 -> ITALIC
				else -> PLAIN
			}
		}
	}

	enum class Alignment(internal val code: Byte) {
		LEFT(1),
		RIGHT(2),
		CENTER(4);

		val newEnumValue: CellStyle.Alignment
			get() =
			when (this) {
				LEFT -> CellStyle.Alignment.LEFT
				RIGHT -> CellStyle.Alignment.RIGHT
				CENTER -> CellStyle.Alignment.CENTER
			}

		companion object {
			fun alignmentForCode(code: Byte) = when (code.toInt()) {
				1 -> LEFT // warning: gotcha here! EVERYTHING defaults to LEFT
				2 -> RIGHT
				4 -> CENTER
				else -> LEFT
			}
		}
	}

	/**
	 * BLACK maps to PRIMARY, RED to NEGATIVE, BLUE to POSITIVE and GREY to SECONDARY; GREY's code
	 * 5 matches COLOR_GRAY.
	 */
	enum class ReportCellColor(val code: Byte) {
		BLACK(1),
		RED(2),
		BLUE(4),
		GREY(5);

		val newEnumValue: CellStyle.Color
			get() =
			when (this) {
				BLACK -> CellStyle.Color.PRIMARY
				RED -> CellStyle.Color.NEGATIVE
				BLUE -> CellStyle.Color.POSITIVE
				GREY -> CellStyle.Color.SECONDARY
			}

		companion object {
			fun colorForCode(code: Byte) = when (code.toInt()) {
				1 -> BLACK // warning: gotcha here! EVERYTHING defaults to BLACK
				2 -> RED
				4 -> BLUE
				5 -> GREY
				else -> BLACK
			}
		}
	}

	/**
	 * NONE uses 0, which is the same value getTotal returns for a column with no stored code.
	 */
	enum class Total(val code: Byte) {
		NONE(0),
		SUBTOTAL(1),
		GRAND(2);

		val newEnumValue: CellStyle.Total
			get() =
			when (this) {
				NONE -> CellStyle.Total.NONE
				SUBTOTAL -> CellStyle.Total.SUBTOTAL
				GRAND -> CellStyle.Total.GRAND
			}

		companion object {
			fun totalForCode(code: Byte) = when (code.toInt()) {
				0 -> NONE // warning: gotcha here! EVERYTHING defaults to NONE
				1 -> SUBTOTAL
				2 -> GRAND
				else -> NONE
			}
		}
	}

	/**
	 * Stores the given arrays as they are, so later changes to a caller's array show up in this
	 * row; the arrays need not share a length.
	 */
	constructor(
		labels: Array<String?>?,
		align: ByteArray?,
		color: ByteArray?,
		style: ByteArray?,
		total: ByteArray?
	) : this() {
		this.labels = labels
		this.align = align
		this.color = color
		this.style = style
		this.total = total
	}

	fun setLabels(labels: Array<String?>?): RecordRow {
		this.labels = labels
		return this
	}

	fun setLabels(labels: List<String>): RecordRow {
		return setLabels(labels.toTypedArray())
	}

	fun setAlignments(align: ByteArray?): RecordRow {
		this.align = align
		return this
	}

	fun setAlignments(alignments: List<Alignment>): RecordRow {
		// Each enum contributes its code in order, so [RIGHT, CENTER] becomes [2, 4].
		val newStyles = ByteArray(alignments.size) { alignments[it].code }
		return setAlignments(newStyles)
	}

	fun setColors(reportCellColors: List<ReportCellColor>): RecordRow {
		val newColors = ByteArray(reportCellColors.size) { reportCellColors[it].code }
		return setColors(newColors)
	}

	fun setColors(color: ByteArray?): RecordRow {
		this.color = color
		return this
	}

	fun setStyles(style: ByteArray?): RecordRow {
		this.style = style
		return this
	}

	fun setStyles(styles: List<Style>): RecordRow {
		val newStyles = ByteArray(styles.size) { styles[it].code }
		return setStyles(newStyles)
	}

	fun setTotals(total: ByteArray?): RecordRow {
		this.total = total
		return this
	}

	fun setTotals(totals: List<Total>): RecordRow {
		val newTotals = ByteArray(totals.size) { totals[it].code }
		return setTotals(newTotals)
	}

	fun getLabel(col: Int): String? {
		// Returns an empty string rather than null for a bad index, a null array or a null entry.
		return if (col < 0 || labels == null || col >= labels!!.size || labels!![col] == null) {
			""
		} else labels!![col]
	}

	fun getAlignment(col: Int): Byte {
		return if (col < 0 || align == null || col >= align!!.size) {
			// 1 equals ALIGN_LEFT, so a missing column decodes to LEFT.
			1
		} else align!![col]
	}

	fun getColor(col: Int): Byte {
		return if (col < 0 || color == null || col >= color!!.size) {
			// 1 equals COLOR_BLACK.
			1
		} else color!![col]
	}

	fun getTotal(col: Int): Byte {
		return if (col < 0 || total == null || col >= total!!.size) {
			// 0 equals TOTAL_NONE.
			0
		} else total!![col]
	}

	fun getStyle(col: Int): Byte {
		return if (col < 0 || style == null || col >= style!!.size) {
			// 1 equals STYLE_PLAIN.
			1
		} else style!![col]
	}

	/**
	 * Chaining form of setReference, which returns nothing.
	 */
	fun setReferenceObject(newReference: Any?): RecordRow {
		reference = newReference
		return this
	}

	fun setReference(newReference: Any?) { reference = newReference }

	fun getReference(): Any? {
		return reference
	}

	override fun toString(): String {
		if (labels == null) {
			return "RecordRow:<no fields>"
		}
		// Appends each label followed by '|', so ["a", null] gives "ReportRow:a|null|".
		val sb = StringBuilder("ReportRow:")
		for (s in labels!!) {
			sb.append(s)
			sb.append('|')
		}
		return sb.toString()
	}

	companion object {
		@JvmField
		val BLANK_ROW = RecordRow(null, null, null, null, null)
		const val COLOR_BLACK: Byte = 1
		const val COLOR_RED: Byte = 2
		const val COLOR_BLUE: Byte = 4
		const val COLOR_GRAY: Byte = 5
		const val ALIGN_LEFT: Byte = 1
		const val ALIGN_RIGHT: Byte = 2
		const val ALIGN_CENTER: Byte = 4
		const val STYLE_PLAIN: Byte = 1
		const val STYLE_BOLD: Byte = 2
		const val STYLE_ITALIC: Byte = 4
		const val TOTAL_NONE: Byte = 0
		const val TOTAL_SUBTOTAL: Byte = 1
		const val TOTAL_GRANDTOTAL: Byte = 2
		// created lazily on first access
		private var blank: RecordRow? = null
			get() {
				if (field == null) {
					field = RecordRow(null, null, null, null, null)
				}
				return field
			}

		@JvmStatic
		fun blankRow(): RecordRow {
			return blank!!
		}

		@JvmStatic
		fun newRow(): RecordRow {
			// Returns a fresh row whose arrays are all null until set.
			return RecordRow()
		}
	}
}
