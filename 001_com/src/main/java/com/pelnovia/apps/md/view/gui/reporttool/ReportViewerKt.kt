/*
 * Maps report cell colours and alignments to theme-based screen colours, fixed print colours and
 * HTML attribute strings. A null colour is treated like PRIMARY, and a null alignment like LEFT.
 */
@file:JvmName("ReportViewerKt")

package com.pelnovia.apps.md.view.gui.reporttool

import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.awt.AwtUtil

import java.awt.Color

/**
 * The screen colours are read from the MDColors singleton each time the getter runs, so they
 * follow the current colour scheme.
 */
val CellStyle.Color?.appColor : Color
    get() {
        // the colours returned here are NOT guaranteed to be complementary, in the sense that they may not do well for printing in a different colour scheme.
        val colors = MDColors.getSingleton()
        return when (this) {
            CellStyle.Color.NEGATIVE -> colors.reportRedFG
            CellStyle.Color.POSITIVE -> colors.reportBlueFG
            CellStyle.Color.SECONDARY -> colors.secondaryTextFG
            CellStyle.Color.PRIMARY, null -> colors.defaultTextForeground
        }
    }

/**
 * These are fixed AWT colours that do not depend on the colour scheme.
 */
val CellStyle.Color?.printingColor : Color
    get() {
        return when (this) {
            CellStyle.Color.NEGATIVE -> Color.red
            CellStyle.Color.POSITIVE -> Color.blue
            CellStyle.Color.SECONDARY -> Color.gray
            CellStyle.Color.PRIMARY, null -> Color.black
        }
    }

/**
 * Returns the alignment name in upper case, so RIGHT gives "RIGHT" and null falls back to "LEFT".
 */
val CellStyle.Alignment?.htmlValue : String
    get() {
        return when(this) {
            CellStyle.Alignment.LEFT, null -> "LEFT"
            CellStyle.Alignment.CENTER -> "CENTER"
            CellStyle.Alignment.RIGHT -> "RIGHT"
        }
    }

/**
 * Builds a '#'-prefixed hex string from the printable colour set; PRIMARY and null give null
 * rather than a colour string.
 */
val CellStyle.Color?.htmlValue : String?
    get() {
        val printColors = MDColors.getPrintableColors()
        return when (this) {
            CellStyle.Color.NEGATIVE -> "#" + AwtUtil.hexStringForColor(printColors.negativeBalFG)
            CellStyle.Color.POSITIVE -> "#" + AwtUtil.hexStringForColor(printColors.reportBlueFG)
            CellStyle.Color.SECONDARY -> "#" + AwtUtil.hexStringForColor(printColors.secondaryTextFG)
            CellStyle.Color.PRIMARY, null -> null
        }
    }
