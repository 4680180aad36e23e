/*
 * Lays out and prints a Report2 as a paged table through the MDPrintable callbacks. On the first
 * printPage call, calculateInfo measures column titles and cell text and caches the results in
 * fields for every later page. Those results are the column widths, a scale that shrinks a
 * too-wide table to the page width, a possibly smaller header font, the row height and how many
 * rows fit on the first and on later pages. Each page then applies the scale or a centring shift
 * and draws the title block (first page only), the header band, striped rows and a footer. Finally
 * it restores the caller's transform and clip.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.util.StringUtils
import com.zaltaria.util.getBlankIfNull
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.print.MDPrintable
import java.awt.Color
import java.awt.Graphics2D
import java.awt.RenderingHints
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt

/**
 * Holds layout state that is computed once and then reused, so a single instance serves every page
 * of one print job.
 */
class ReportPrinter(private val mdGUI: PelnoviaGUI, private val report: Report2, private val _isLandscape: Boolean) : MDPrintable {
    private val prefs = mdGUI.main.preferences
    private val fonts = ReportFonts.getPrintingFonts(prefs)
    /**
     * Height of the column header band: headerRows times the header row height plus 2.
     */
    private var normalHeaderHeight = 0.0
    /**
     * The default of 5 is only a placeholder; calculateInfo replaces it with a value that is never
     * below 5.
     */
    private var numLinesTitlePage = 5
    private var numLinesNormalPage = 5
    /**
     * Starts at 1 and gains one for each further page that calculateInfo counts; it is read only
     * by the footer.
     */
    private var numPages = 1
    private var lineHeight = 10
    /**
     * Stays null until calculateInfo runs; the drawing helpers return early while it is null.
     */
    private var columnWidths: IntArray? = null
    /**
     * Pixels added to every measured width; half of it (11) is the left or right padding of cell
     * text.
     */
    private val totalTextMargin = 22
    /**
     * color1 and color2 are the alternating row stripe fills.
     */
    private val color1 = Color(255, 255, 255)
    private val color2 = Color(245, 245, 245)
    /**
     * Set once, so later calls with a different page size keep the first layout.
     */
    private var infoCalculated = false
    /**
     * The largest number of newline-separated lines in any column title, raised by
     * scaleHeaderFont.
     */
    private var headerRows = 1
    private var scale = 1.0
    private var totalColWidth = 0.0

    override fun getTitle(): String {
        return report.title
    }

    override fun usesWholePage(): Boolean {
        return false
    }

    override fun isLandscape(): Boolean {
        return _isLandscape
    }

    override fun getSettingsKey(): String {
        return "reports"
    }

    override fun printPage(g2d: Graphics2D, pageIndex: Int, width: Double, height: Double, resolution: Int): Boolean {
        // Returns false, the same answer as when no rows are left.
        if (width <= 0 || height <= 0) return false
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        val trans = g2d.transform
        val clip = g2d.clip
        calculateInfo(g2d, height, width)
        // Page height in table units; for example, height 700 with scale 0.5 gives 1400, so the
        // footer lands at the bottom of the scaled page.
        val imgHeight = Math.floor(height / scale).roundToInt()

        var yPos = 0
        val xPos = 0
        g2d.color = Color.black
        var currentLine = 0
        var numLines: Int
        val numRows = report.rowCount
        val numColumns = report.visibleColumnCount
        if (pageIndex <= 0) {
            // title page
            numLines = numLinesTitlePage
        } else {
            // Page n begins after the first page's rows plus n-1 normal pages; with 40 and 45
            // rows, page 2 starts at row 40+45=85.
            currentLine += numLinesTitlePage
            for (i in pageIndex downTo 2) {
                // skip full pages
                currentLine += numLinesNormalPage
            }
            // The index lies past the last row, so there is no such page.
            if (currentLine >= numRows) return false
            numLines = numLinesNormalPage
        }
        // calculateInfo restored the transform, so the scale or shift must be applied again for
        // this page.
        setOutputScale(g2d, ceil(width).roundToInt())
        if (pageIndex <= 0) yPos = drawTitleAndSubtitle(g2d, xPos, yPos, totalColWidth)
        yPos = drawReportColumnHeaders(g2d, xPos, yPos, totalColWidth)
        currentLine = drawReportRows(
            g2d, xPos, yPos, totalColWidth,
            currentLine, numLines, numRows, numColumns
        )
        drawPageFooterText(g2d, xPos, totalColWidth, imgHeight.toDouble(), pageIndex)

        // reset everything to how it was
        g2d.transform = trans
        g2d.clip = clip
        // True means rows remain after this page.
        return currentLine < report.rowCount
    }

    /**
     * Applies either a uniform scale or a horizontal centring shift, never both. When scaled, the
     * table already spans the full width.
     */
    private fun setOutputScale(g: Graphics2D, currentWidth: Int) {
        if (scale != 1.0) {
            g.scale(scale, scale)
        } else {
            // For example, a page width of 600 and a table width of 500 shift the table right by
            // 50.
            val diff = floor((currentWidth - totalColWidth) / 2.0).roundToInt()
            g.translate(diff, 0)
        }
    }

    /**
     * Centres the title, and the subtitle if any, across printW and returns the y position below
     * them. calculateInfo reserves the same 1.3-line title height.
     */
    private fun drawTitleAndSubtitle(g: Graphics2D, xPos: Int, initYPos: Int, printW: Double): Int {
        var yPos = initYPos
        val textFont = fonts.printTitleFont
        var fm = g.getFontMetrics(textFont)
        var lm = textFont.getLineMetrics(TEST_STRING, g.fontRenderContext)
        g.font = textFont
        // The baseline sits one descent plus 1 above the new yPos, so the text stays inside the
        // reserved band.
        yPos += (lm.height * 1.3).toInt()
        val title = report.title
        if (!title.isBlank()) {
            val startX = (xPos + printW / 2F - fm.stringWidth(title) / 2F).toFloat()
            g.drawString(title, startX, yPos - lm.descent - 1)
        }
        val subTitle = report.subTitle
        if (!subTitle.isBlank()) {
            val subFont = fonts.subtitleFont
            g.font = subFont
            lm = subFont.getLineMetrics(TEST_STRING, g.fontRenderContext)
            fm = g.fontMetrics
            yPos = (yPos + lm.height).toInt()
            g.drawString(subTitle, (xPos + (printW / 2 - fm.stringWidth(subTitle) / 2).toInt()).toFloat(), yPos - lm.descent - 1)
        }
        return yPos
    }

    /**
     * Draws the band from its bottom line upward and returns the band's bottom edge.
     */
    private fun drawReportColumnHeaders(g: Graphics2D, leftX: Int, initYPos: Int, printW: Double): Int {
        val columnWidths = columnWidths ?: return initYPos
        val f = fonts.headerFont
        g.font = f
        val fm = g.fontMetrics
        val lm = f.getLineMetrics(TEST_STRING, g.fontRenderContext)
        val fontHeight = lm.height
        var yPos = initYPos + normalHeaderHeight.toInt()
        var xPos = leftX
        val headerHeight = normalHeaderHeight.toInt()
        // The clip is reset per column below, so this first clip only bounds the whole band.
        g.setClip(xPos, yPos - headerHeight, printW.toInt(), headerHeight)
        g.color = Color.lightGray
        val columns = report.visibleColumns
        // header lines are drawn from the bottom row upwards
        for (i in headerRows - 1 downTo 0) {
            xPos = leftX
            for (c in columns.indices) {
                val str = columns[c].title
                // Trailing empty parts are dropped, so a title ending in a newline does not add a
                // line.
                val parts = str.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Clipping to the column keeps long header text from spilling into its neighbour.
                g.setClip(xPos, yPos - Math.round(fontHeight), columnWidths[c], Math.round(fontHeight))
                // Columns with fewer lines leave this row blank; xPos still advances past them
                // so later columns in this row stay aligned.
                if (i >= parts.size) {
                    xPos += columnWidths[c]
                    continue
                }
                if (!StringUtils.isBlank(parts[i])) {
                    g.color = Color.black
                    g.drawString(
                        parts[i], (xPos + columnWidths[c] / 2 - fm.stringWidth(parts[i]) / 2).toFloat(),
                        yPos - lm.descent - 1
                    )
                }
                xPos += columnWidths[c]
            }
            yPos -= Math.round(fontHeight)
        }
        // Computed again from the start, so the result is the band's bottom whatever the loop did
        // to yPos.
        yPos = initYPos + normalHeaderHeight.toInt()
        return yPos
    }

    /**
     * Draws up to numLines rows starting at initCurrentLine and returns the index of the first row
     * not drawn, which printPage uses to decide whether more pages exist.
     */
    private fun drawReportRows(g: Graphics2D, leftX: Int, initYPos: Int, printW: Double, initCurrentLine: Int, numLines: Int, numRows: Int, numColumns: Int): Int {
        val columnWidths = columnWidths ?: return initCurrentLine
        var currentLine = initCurrentLine
        var xPos = leftX
        var yPos = initYPos
        var lineNum = 0
        g.font = fonts.normalFont
        val lm = fonts.normalFont.getLineMetrics(TEST_STRING, g.fontRenderContext)
        val fontDescent = Math.round(lm.descent + 1)

        while (lineNum < numLines && currentLine < numRows) {
            yPos += lineHeight
            xPos = leftX
            val row = report.getRow(currentLine) ?: continue

            g.setClip(xPos, yPos - lineHeight, printW.toInt(), lineHeight)
            // The stripe depends on the position within the page, so every page begins with
            // color1.
            g.color = if (lineNum % 2 == 0) color1 else color2
            g.fillRect(xPos, yPos - lineHeight, totalColWidth.toInt(), lineHeight)

            for ((c, cell) in row.visibleCells.withIndex()) {
                // Cells are matched to widths by visible index, so a row needs no more visible
                // cells than there are visible columns.
                val colWidth = columnWidths[c]
                val value = cell.text.getBlankIfNull()
                g.setClip(xPos, yPos - lineHeight, colWidth, lineHeight)
                if (!value.isBlank()) {
                    // A subtotal gets a gray rule along the cell's top edge and a grand total a
                    // black one; blank cells get neither.
                    if (cell.total == CellStyle.Total.SUBTOTAL) {
                        g.color = Color.gray
                        g.drawLine(xPos, yPos - lineHeight + 1, xPos + colWidth, yPos - lineHeight + 1)
                    } else if (cell.total == CellStyle.Total.GRAND) {
                        g.color = Color.black
                        g.drawLine(xPos, yPos - lineHeight + 1, xPos + colWidth, yPos - lineHeight + 1)
                    }
                    g.color = cell.color.printingColor
                    when (cell.style) {
                        CellStyle.Style.BOLD -> g.font = fonts.boldFont
                        CellStyle.Style.ITALIC -> g.font = fonts.italicFont
                        CellStyle.Style.PLAIN -> g.font = fonts.normalFont
                        else -> g.font = fonts.normalFont
                    }
                    val fm = g.fontMetrics
                    when (cell.alignment) {
                        CellStyle.Alignment.RIGHT -> {
                            // With xPos 0, width 100 and text 40 wide, the text starts at
                            // 100-40-11=49.
                            val posX = xPos + columnWidths[c] - fm.stringWidth(value) - totalTextMargin / 2
                            g.drawString(value, posX, yPos - fontDescent)
                        }
                        CellStyle.Alignment.CENTER -> {
                            val posX = xPos + (columnWidths[c] - fm.stringWidth(value)) / 2
                            g.drawString(value, posX, yPos - fontDescent)
                        }
                        CellStyle.Alignment.LEFT -> g.drawString(value, xPos + totalTextMargin / 2, yPos - fontDescent)
                        else -> g.drawString(value, xPos + totalTextMargin / 2, yPos - fontDescent)
                    }
                }
                // Resets the colour so the next cell's rule and fill code starts from black.
                g.color = Color.black
                xPos += columnWidths[c]
            }
            currentLine++
            lineNum++
        }
        return currentLine
    }

    /**
     * Fills the localized footer pattern with a 1-based page number, so pageIndex 0 prints 1, and
     * with the total counted by calculateInfo.
     */
    private fun drawPageFooterText(g: Graphics2D, xPos: Int, printW: Double, printYPos: Double, page: Int) {
        val footerFont = fonts.normalFont
        val lm = footerFont.getLineMetrics(TEST_STRING, g.fontRenderContext)
        var printStr = mdGUI.getStr("report_page_footer")
        printStr = StringUtils.replaceAll(printStr, "{pagenum}", (page + 1).toString())
        printStr = StringUtils.replaceAll(printStr, "{numpages}", numPages.toString())
        g.font = fonts.normalFont
        g.color = Color.black
        g.setClip(xPos, (printYPos - lm.height).toInt(), printW.toInt(), Math.round(lm.height))
        // Drawing at the bottom minus the descent puts the footer's baseline inside the last line
        // of the page.
        g.drawString(printStr, xPos, (printYPos - lm.descent).toInt())
    }

    @Synchronized
    private fun calculateInfo(g: Graphics2D, printHeight: Double, printW: Double) {
        if (infoCalculated) return
        val fm = g.getFontMetrics(fonts.normalFont)
        val out = IntArray(report.visibleColumnCount)
        var totalWidth = 0.0
        val maxWidth = IntArray(report.visibleColumnCount)
        val columns = report.visibleColumns
        for (c in columns.indices) {
            // Each column starts from its title width with the normal font plus the margin. This
            // title width is not capped.
            maxWidth[c] = fm.stringWidth(columns[c].title) + totalTextMargin
        }

        val rows: List<ReportRow> = report.allRows
        for (row in rows) {
            for ((c, cell) in row.visibleCells.withIndex()) {
                // Cell widths are capped at 300; text 400 px wide counts as 300, not 422.
                val w = min(MAX_COLUMN_TEXT_WIDTH.toDouble(), (fm.stringWidth(cell.text.getBlankIfNull()) + totalTextMargin).toDouble()).toInt()
                if (w > maxWidth[c]) {
                    maxWidth[c] = w
                }
            }
        }
        for (c in columns.indices) {
            // A column's maxWidth is used only when it is positive and narrower than the measured
            // width. With 180 measured, 120 gives 120, while 0 or 250 keep 180.
            out[c] = columns[c].maxWidth.let { if (it != null && it in 1 until maxWidth[c]) it else maxWidth[c] }
            totalWidth += out[c]
        }
        this.columnWidths = out
        totalColWidth = totalWidth

        // calculate the scale
        scale = 1.0
        if (totalColWidth > printW) {
            // For example, a printW of 500 and a total of 800 give a scale of 0.625.
            scale = printW / totalColWidth
        }
        mdGUI.calculateFontScale(g)
        // Fonts are measured under the same scale the pages use, and the caller's transform is
        // restored at the end.
        val trans = g.transform
        setOutputScale(g, ceil(printW).toInt())
        val imgHeight = Math.floor(printHeight / scale).toInt()
        // This step needs columnWidths, which are set above. It must run before the header heights
        // below, because it can shrink the header font and raise headerRows.
        scaleHeaderFont(g)
        val frc = g.fontRenderContext
        val lm = fonts.normalFont.getLineMetrics(TEST_STRING, frc)
        val fontHeight = lm.height
        // For example, a font height of 12.0 gives round(15.6) = 16.
        lineHeight = round(fontHeight * 1.3).toInt()
        var titleHeight = fonts.printTitleFont.getLineMetrics(TEST_STRING, frc).height * 1.3
        val subTitle = report.subTitle
        if (!StringUtils.isBlank(subTitle)) {
            titleHeight += fonts.subtitleFont.getLineMetrics(TEST_STRING, frc).height * 1.3
        }
        val headerRowHeight = round(fonts.headerFont.getLineMetrics(TEST_STRING, frc).height * 1.3).toInt()
        // The first page reserves one and a half header rows under the title.
        titleHeight += headerRowHeight * 1.5
        val footerHeight = lineHeight.toDouble()
        normalHeaderHeight = (headerRows * headerRowHeight + 2).toDouble()
        // For example, with imgHeight 1000, titleHeight 100, a footer of 16 and a line height of
        // 16, floor(884/16) gives 55 rows, never fewer than 5.
        numLinesTitlePage = max(5.0, floor((imgHeight - titleHeight - footerHeight) / lineHeight).toInt().toDouble()).toInt()
        numLinesNormalPage = max(5.0, floor((imgHeight - normalHeaderHeight - footerHeight) / lineHeight).toInt().toDouble()).toInt()
        // With 200 rows, 55 on the first page and 58 on others, remaining goes 145, 87, 29, -29,
        // so numPages becomes 4.
        var remaining = report.rowCount - numLinesTitlePage
        while (remaining > 0) {
            numPages++
            remaining -= numLinesNormalPage
        }
        g.transform = trans
        infoCalculated = true
    }

    /**
     * Shrinks the header font in steps of 0.5, down to a floor of 5, until each header line fits
     * its column. The size carries over between columns, so the result suits the tightest one.
     */
    private fun scaleHeaderFont(g: Graphics2D) {
        val columnWidths = columnWidths ?: return
        var headerFont = fonts.headerFont
        var size = headerFont.size.toFloat()
        var updateFont = false
        var fm = g.getFontMetrics(headerFont)

        val columns: List<ReportColumn> = report.visibleColumns
        for (col in columns.indices) {
            val columnName = columns[col].title
            if (!columnName.isBlank()) {
                val parts = columnName.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // A title with more lines raises the number of header rows that every column gets.
                headerRows = max(headerRows.toDouble(), parts.size.toDouble()).toInt()
                for (part in parts) {
                    if (!StringUtils.isBlank(part)) {
                        // shrink the header font until the line fits its column
                        while (fm.stringWidth(part) > columnWidths[col] && size > 5) {
                            size -= .5f
                            headerFont = headerFont.deriveFont(size)
                            fm = g.getFontMetrics(headerFont)
                            updateFont = true
                        }
                    }
                }
            }
        }
        if (updateFont) {
            // The shrunken size is written back to the shared fonts, and later header drawing uses
            // it.
            fonts.updateHeaderFontSize(size)
        }
    }

    companion object {
        /**
         * Line metrics are taken from this fixed mixed-case sample, so row and header heights do
         * not depend on the report's own text.
         */
        const val TEST_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz"
        private const val MAX_COLUMN_TEXT_WIDTH = 300 // no need for column text to be wider than this (in pixels) when printing
    }
}
