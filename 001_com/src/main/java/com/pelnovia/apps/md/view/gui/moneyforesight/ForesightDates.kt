package com.pelnovia.apps.md.view.gui.moneyforesight

import com.zaltaria.util.DateUtil
import java.time.LocalDate
import java.util.Calendar
import java.util.Date
import java.util.Optional
import kotlin.jvm.JvmStatic
import org.jfree.data.time.Day

/**
 * Utility class to convert between java.time LocalDate, int dates (Pelnovia), Date
 * (Java dates pre-java.time), Calendar (java.util.Calendar`s) and JFreeChart Day
 * elements.
 */
object ForesightDates {
    /**
     * Converts a java.time LocalDate to Pelnovia int date representation
     *
     * @param startDate a LocalDate
     * @return an int representing the given LocalDate date
     */
    @JvmStatic
    fun getDateInt(startDate: LocalDate): Int {
        val year = startDate.year
        val month = startDate.month.value
        val day = startDate.dayOfMonth
        // For example, 2024-03-07 becomes 20240307.
        return year * 10000 + month * 100 + day
    }

    /**
     * Converts a Pelnovia int represented date to a Calendar instance.
     */
    fun getCalendarFor(localDate: Int): Calendar {
        val cal = Calendar.getInstance()
        DateUtil.setCalendarDate(cal, localDate)
        return cal
    }

    /**
     * Returns a JFreeChart Day representation of the given local date
     */
    fun getDayFor(localDate: Int): Day {
        // Splits a yyyymmdd int into day, month and year. For example, 20240307 gives day 7, month
        // 3, year 2024.
        return Day(localDate % 100, localDate / 100 % 100, localDate / 10000)
    }

    /**
     * Returns a Date representation of the given LocalDate
     */
    fun getDateFor(localDate: LocalDate): Date {
        return getDateFor(localDate.year * 10000 + localDate.monthValue * 100 + localDate.dayOfMonth)
    }

    /**
     * Returns a Date representation of the given local date
     */
    @JvmStatic
    fun getDateFor(localDate: Int): Date {
        return DateUtil.convertIntDateToLong(localDate)
    }

    @JvmStatic
    fun getLocalDateFor(dateInt: Int): Optional<LocalDate> {
        // Zero means no date and yields an empty Optional. Other invalid values make LocalDate.of
        // throw.
        if (dateInt == 0) {
            return Optional.empty<LocalDate>()
        }
        val year = dateInt / 10000
        val month = dateInt / 100 % 100
        val day = dateInt % 100
        val ld = LocalDate.of(year, month, day)
        return Optional.of(ld)
    }
}
