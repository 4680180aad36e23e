package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.DateRangePeriodParameters

fun DateRangePeriodParameters?.toLabelString() : String {
    // Five spaces rather than an empty string, so the label keeps some width when there is nothing
    // to show.
    val blankString = "     "
    if (this == null) return blankString
    // Negative offsets already carry a minus sign; positive ones get a "+" so, for example, 2 and
    // multiplier 3 give "+2 x 3", and offset 0 with multiplier 1 gives the blank string.
    val offset = if (this.periodOffset < 0) {
        this.periodOffset.toString()
    } else if (this.periodOffset > 0) {
        "+${this.periodOffset}"
    } else {
        ""
    }
    val multiple = if (this.periodMultiplier == 1) "" else "x ${this.periodMultiplier}"
    val s = "$offset $multiple".trim()
    return if (s.isNotBlank()) s else blankString
}
