package com.pelnovia.apps.md.view.gui.moneyforesight.prefs

import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.controller.Main

import java.util.Date

/**
 * This is a dependency-injectible wrapper around Pelnovia's setting
 * which dictates how the user wants dates to display, so that dates
 * formatted here match the user's Pelnovia preferences.
 */
class PelnoviaDateFormatter(
    private val featureModuleContext: FeatureModuleContext
) {
    fun format(date: Date): String {
        return shortDateFormatter.format(date)
    }

    fun format(intDate: Int): String {
        // The int date goes through DateUtil.convertIntDateToLong first, so both overloads share
        // one formatter.
        return format(DateUtil.convertIntDateToLong(intDate))
    }

    /**
     * The short date formatter from Pelnovia's preferences; the context
     * is expected to be Pelnovia's [Main].
     */
    val shortDateFormatter: CustomDateFormat
        get() = (featureModuleContext as Main).preferences.shortDateFormatter
}
