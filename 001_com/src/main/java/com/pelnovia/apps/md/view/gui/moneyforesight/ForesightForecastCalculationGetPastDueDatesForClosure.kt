package com.pelnovia.apps.md.view.gui.moneyforesight

import com.zaltaria.util.DateUtil
import java.util.Date

/**
 * Maps a Date to its Pelnovia int date form.
 */
internal object ForesightForecastCalculationGetPastDueDatesForClosure : (Date) -> Int {
    override fun invoke(date: Date): Int {
        return DateUtil.convertDateToInt(date)
    }

}
