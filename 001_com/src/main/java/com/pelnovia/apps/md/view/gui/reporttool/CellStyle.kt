/*
 * Enumerations of alignment, font style, colour role and total level that report cells and rows
 * use for formatting.
 */
package com.pelnovia.apps.md.view.gui.reporttool

class CellStyle {
    enum class Alignment {
        LEFT,
        RIGHT,
        CENTER,
    }

    enum class Style {
        PLAIN,
        BOLD,
        ITALIC,
    }

    enum class Color {
        PRIMARY,
        SECONDARY,
        NEGATIVE,
        POSITIVE,
    }

    enum class Total {
        NONE,
        SUBTOTAL,
        GRAND,
    }
}
