package com.pelnovia.apps.qemconvert;

import com.pelnovia.apps.md.controller.Util;

import java.util.Calendar;
import java.util.Date;

/**
 * A quick utility to help us parse times in QEM files
 */
public final class QEMDate {

    /**
     * Dates in the file count seconds from this day, written as yyyymmdd.
     */
    private static final int REFERENCE_DATE = 20010101;
    private static final double SECONDS_PER_DAY = 24 * 60 * 60;

    public static int convertDateInt(double qemDate) {
        // floor, not truncation, so negative times before the reference land on the earlier day;
        // -1 second gives day -1.
        int days = (int) Math.floor(qemDate / SECONDS_PER_DAY);
        return Util.incrementDate(REFERENCE_DATE, 0, 0, days);
    }

    public static Date convertDate(double qemDate) {
        int days = (int) Math.floor(qemDate / SECONDS_PER_DAY);
        // abs of the remainder means a negative time yields a positive fraction of its day.
        double dayFraction = Math.abs(qemDate % SECONDS_PER_DAY / SECONDS_PER_DAY);
        double hours = dayFraction * 24;
        double minutes = (hours - Math.floor(hours)) * 60.0;
        double seconds = (minutes - Math.floor(minutes)) * 60.0;
        // Rounded, so up to 1000 may result; Calendar carries that into the next second.
        int milliseconds = (int) Math.round((seconds - Math.floor(seconds)) * 1000.0);

        Date reference = Util.convertIntDateToLong(REFERENCE_DATE);
        Calendar cal = Calendar.getInstance();
        cal.setTime(reference);
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.set(Calendar.HOUR, (int) Math.floor(hours));
        cal.set(Calendar.MINUTE, (int) Math.floor(minutes));
        cal.set(Calendar.SECOND, (int) Math.floor(seconds));
        cal.set(Calendar.MILLISECOND, milliseconds);
        return cal.getTime();
    }

    /**
     * This is a static utility class, so declare the constructor to be "private"
     * to prevent instantiation.
     */
    private QEMDate() { /* This space intentionally left blank */ }

}
