/*
 * Models one report cell tied to a row and a column, holding text, formatting, a reference and an
 * optional callback. Alignment and color fall back to the column's defaults when unset, while
 * style, total and reference fall back to the row's defaults. Fluent setters return this for
 * chaining, and passing null to one restores the inherited value.
 */
package com.pelnovia.apps.md.view.gui.reporttool

class ReportCell(
    row: ReportRow,
    text: String? = null,
    alignment: CellStyle.Alignment? = null,
    color: CellStyle.Color? = null,
    style: CellStyle.Style? = null,
    total: CellStyle.Total? = null,
    reference: Any? = null,
    callback: ((Any?, Any?) -> Unit)? = null,
    column: ReportColumn
) {
    var text = text

    var alignment = alignment
        get() = field ?: column.defaultAlignment
    var color = color
        get() = field ?: column.defaultColor
    var style = style
        get() = field ?: row?.defaultStyle
    var total = total
        get() = field ?: row?.defaultTotal
    var reference = reference
        get() = field ?: row?.defaultReference
    var callback = callback

    /**
     * Setting this to null cuts the cell off from the row defaults used by style, total and
     * reference.
     */
    var row: ReportRow? = row
    var column = column

    fun text(text: String?): ReportCell {
        this.text = text
        return this
    }

    fun alignment(alignment: CellStyle.Alignment?): ReportCell {
        this.alignment = alignment
        return this
    }

    fun alignLeft(): ReportCell {
        return alignment(CellStyle.Alignment.LEFT)
    }

    fun alignRight(): ReportCell {
        return alignment(CellStyle.Alignment.RIGHT)
    }

    fun alignCenter(): ReportCell {
        return alignment(CellStyle.Alignment.CENTER)
    }

    // resets to the column alignment
    fun alignDefault(): ReportCell {
        return alignment(null)
    }

    fun reference(reference: Any?): ReportCell {
        this.reference = reference
        return this
    }

    fun color(color: CellStyle.Color?): ReportCell {
        this.color = color
        return this
    }

    fun colorPrimary(): ReportCell {
        return color(CellStyle.Color.PRIMARY)
    }

    fun colorSecondary(): ReportCell {
        return color(CellStyle.Color.SECONDARY)
    }

    fun colorNegative(): ReportCell {
        return color(CellStyle.Color.NEGATIVE)
    }

    fun colorPositive(): ReportCell {
        return color(CellStyle.Color.POSITIVE)
    }

    // secondary color for inactive
    fun colorInactive(isInactive: Boolean): ReportCell {
        // Passing false leaves any color already set unchanged instead of resetting it.
        return if (isInactive) colorSecondary() else this
    }

    // negative color for amounts below zero
    fun colorForAmount(value: Number?): ReportCell {
        // Null counts as 0.0, so -0.01 turns the cell NEGATIVE, while 0 or null leaves it
        // untouched.
        return if ((value?.toDouble() ?: 0.0) < 0.0) colorNegative() else this
    }

    fun style(style: CellStyle.Style?): ReportCell {
        this.style = style
        return this
    }

    fun stylePlain(): ReportCell {
        return style(CellStyle.Style.PLAIN)
    }

    fun styleBold(): ReportCell {
        return style(CellStyle.Style.BOLD)
    }

    fun styleItalic(): ReportCell {
        return style(CellStyle.Style.ITALIC)
    }

    fun total(total: CellStyle.Total?): ReportCell {
        this.total = total
        return this
    }

    fun totalNone(): ReportCell {
        return total(CellStyle.Total.NONE)
    }

    fun totalSubtotal(): ReportCell {
        return total(CellStyle.Total.SUBTOTAL)
    }

    fun totalGrandtotal(): ReportCell {
        return total(CellStyle.Total.GRAND)
    }
}
