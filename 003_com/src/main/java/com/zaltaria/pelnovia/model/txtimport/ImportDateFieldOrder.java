package com.zaltaria.pelnovia.model.txtimport;

import com.zaltaria.pelnovia.model.txtimport.TabularTextImportSpec.DateField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The six orders in which a date's day, month and year fields may appear.
 */
public enum ImportDateFieldOrder {
    MDY, // month, day, year
    DMY, // day, month, year
    YMD, // year, month, day
    YDM, // year, day, month
    DYM, // day, year, month
    MYD; // month, year, day

    /**
     * Built lazily on first use and shared by every caller; the list is unmodifiable, so sharing
     * it is harmless.
     */
    private List<DateField> fieldList = null;

    public static List<ImportDateFieldOrder> allFields() {
        // The order of this list is the order in which FlexibleDateParser tries the remaining
        // formats after the intended one fails.
        return Collections.unmodifiableList(Arrays.asList(MDY, DMY, YMD, YDM, DYM, MYD));
    }

    /**
     * @return the ImportDateFieldOrder that corresponds to the default locale.  In particular, the country
     * portion of the locale is used to determine the prevailing format.
     */
    public static ImportDateFieldOrder fromLocale() {
        Locale defaultLocale = Locale.getDefault();
        // Only the country code counts, and only GB and US are told apart; an empty country falls
        // to YMD.
        switch(defaultLocale.getCountry().toLowerCase()) {
            case "gb":
                // day/month/year
                return DMY;
            case "us":
                // month/day/year
                return MDY;
            default:
                // year/month/day for everywhere else
                return YMD;
        }
    }

    public String getID() {
        switch (this) {
            case MDY:
                return "mdy";
            case DMY:
                return "dmy";
            case YMD:
                return "ymd";
            case YDM:
                return "ydm";
            case DYM:
                return "dym";
            case MYD:
                return "myd";
            default:
                // weird if we get here, it means we have a field type
                // that we don't have a constant for
                return "ymd";
        }
    }

    /**
     * Case-insensitive, and any unknown ID falls back to YMD; a null id throws
     * NullPointerException.
     */
    public static ImportDateFieldOrder valueForID(String id) {
        if (id.equalsIgnoreCase("mdy")) {
            return MDY;
        } else if (id.equalsIgnoreCase("dmy")) {
            return DMY;
        } else if (id.equalsIgnoreCase("ymd")) {
            return YMD;
        } else if (id.equalsIgnoreCase("ydm")) {
            return YDM;
        } else if (id.equalsIgnoreCase("dym")) {
            return DYM;
        } else if (id.equalsIgnoreCase("myd")) {
            return MYD;
        } else {
            return YMD;
        }
    }

    public List<DateField> getDateFieldList() {
        if (fieldList == null) {
            switch (this) {
                case MDY:
                    fieldList = Collections.unmodifiableList(Arrays.asList(DateField.MONTH, DateField.DAY, DateField.YEAR));
                    break;
                case DMY:
                    fieldList = Collections.unmodifiableList(Arrays.asList(DateField.DAY, DateField.MONTH, DateField.YEAR));
                    break;
                case YMD:
                    fieldList = Collections.unmodifiableList(Arrays.asList(DateField.YEAR, DateField.MONTH, DateField.DAY));
                    break;
                case YDM:
                    fieldList = Collections.unmodifiableList(Arrays.asList(DateField.YEAR, DateField.DAY, DateField.MONTH));
                    break;
                case DYM:
                    fieldList = Collections.unmodifiableList(Arrays.asList(DateField.DAY, DateField.YEAR, DateField.MONTH));
                    break;
                case MYD:
                    fieldList = Collections.unmodifiableList(Arrays.asList(DateField.MONTH, DateField.YEAR, DateField.DAY));
                    break;

            }
        }
        return fieldList;
    }


    /**
     * Determines the appropriate date format given the positional index of the 3 different date fields
     * in a list.  For example, if the day-of-month was at index 0, the month at 1, and the year at
     * 2 then the date format would be guessed as DMY, or day-month-year
     *
     * @param yearIndex  the position of the year field in the list
     * @param monthIndex the position of the month field in the list
     * @param dayIndex   the position of the day field in the list
     * @return the ImportDateFieldOrder that corresponds to the above field arrangement
     */
    public static ImportDateFieldOrder valueForYMDIndexes(int yearIndex, int monthIndex, int dayIndex) {
        // A missing year is treated as the last field, so a month at 0 and a day at 1 give MDY.
        if (yearIndex < 0) {
            // the year index wasn't found, so treat the year as coming after
            // the highest index that was found
            yearIndex = Math.max(monthIndex, dayIndex) + 1;
        }
        if (yearIndex < monthIndex) {
            if (monthIndex < dayIndex) {
                return YMD;
            } else if (yearIndex < dayIndex) {
                return YDM;
            } else {
                // i.e., dayIndex < yearIndex
                return DYM;
            }
        } else {
            // i.e., monthIndex < yearIndex
            if (yearIndex < dayIndex) {
                return MYD;
            } else if (monthIndex < dayIndex) {
                return MDY;
            } else {
                // i.e., dayIndex < monthIndex
                // which implies that dayIndex < yearIndex as well
                return DMY;
            }
        }
    }


}
