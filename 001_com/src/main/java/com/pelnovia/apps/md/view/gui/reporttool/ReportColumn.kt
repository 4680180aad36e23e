/*
 * Describes one report column: a fixed ID, a title, an optional maximum width, and a default
 * alignment and color that cells inherit. Setters return this for chaining.
 */
package com.pelnovia.apps.md.view.gui.reporttool

class ReportColumn(
    title: String = "",
    val columnID: String
) {

    var title = title
    var maxWidth: Int? = null
    var defaultAlignment = CellStyle.Alignment.LEFT
    var defaultColor = CellStyle.Color.PRIMARY
    /**
     * Hidden columns still appear in Report2.allColumns but are left out of visibleColumns and
     * visibleColumnCount.
     */
    var isHidden = false

    fun title(title: String): ReportColumn {
        this.title = title
        return this
    }

    fun maxWidth(maxWidth: Int?): ReportColumn {
        this.maxWidth = maxWidth
        return this
    }

    fun defaultAlignment(alignment: CellStyle.Alignment): ReportColumn {
        this.defaultAlignment = alignment
        return this
    }

    fun defaultColor(color: CellStyle.Color): ReportColumn {
        this.defaultColor = color
        return this
    }

    fun hidden(isHidden: Boolean): ReportColumn {
        this.isHidden = isHidden
        return this
    }
}
