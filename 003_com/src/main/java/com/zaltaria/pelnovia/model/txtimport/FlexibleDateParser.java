package com.zaltaria.pelnovia.model.txtimport;

import com.zaltaria.pelnovia.model.txtimport.TabularTextImportSpec.DateField;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A date parser for cases where the date format isn't known, or may vary from
 * record to record in an imported file.  It handles all of the usual delimiters
 * ("/", "-", "\", ".", etc) plus full and abbreviated month names.  It
 * disambiguates the year, month & day fields by trying to figure out from
 * context which of them is which, using:</br>
 * <ul>
 * <li> The expected date field format</li>
 * <li> The range of the value in each field</li>
 * <li> Which field has a month name in it</li>
 * </ul>
 * If the expected date field format doesn't yield a date, the other formats are tried.
 */
public class FlexibleDateParser {
    private final static HashMap<String, Integer> MONTH_NAME_MAP = new HashMap<>();
    /**
     * Apostrophe and tab count as delimiters, so "12 Mar '21" splits into three tokens.
     */
    private final static String DATE_FIELD_DELIMITERS = "./\\?-_ \t',";
    /**
     * Captured once when the class loads, so a long-running session keeps using the load-time date
     * when filling in a missing year.
     */
    private static int today = DateUtil.getStrippedDateInt();

    static {
        // month names to month numbers
        MONTH_NAME_MAP.put("january", 1);
        MONTH_NAME_MAP.put("february", 2);
        MONTH_NAME_MAP.put("march", 3);
        MONTH_NAME_MAP.put("april", 4);
        MONTH_NAME_MAP.put("may", 5);
        MONTH_NAME_MAP.put("june", 6);
        MONTH_NAME_MAP.put("july", 7);
        MONTH_NAME_MAP.put("august", 8);
        MONTH_NAME_MAP.put("september", 9);
        MONTH_NAME_MAP.put("october", 10);
        MONTH_NAME_MAP.put("november", 11);
        MONTH_NAME_MAP.put("december", 12);
        // now add the 3 letter shortcuts to the month map
        for (String fullName : new ArrayList<>(MONTH_NAME_MAP.keySet())) {
            if (fullName.length() > 3) {
                MONTH_NAME_MAP.put(fullName.substring(0, 3), MONTH_NAME_MAP.get(fullName));
            }
        }
    }

    private String originalString;
    private List<String> originalValues;
    private List<String> dataFieldValues;

    private int day = -1;
    private int month = -1;
    private int year = -1;

    // positions of the date fields in the string of values
    private int monthIndex = -1;
    private int yearIndex = -1;
    private int dayIndex = -1;

    private final ImportDateFieldOrder intendedDateFieldOrder;
    private ImportDateFieldOrder actualDateFieldOrder;
    private List<DateField> dateFieldIDs;
    private int parsedDate;


    /**
     * Parses a date string made up of day, month and year fields separated by some delimiter
     * (not necessarily the same delimiter).  The month may be given as a number or a name.
     */
    public FlexibleDateParser(ImportDateFieldOrder dateFieldOrder, String inputString) {
        // strip any enclosing quotes, which may be repeated
        originalString = inputString;
        // Strips every leading quote, so an input of only quotes becomes empty and then parses to
        // no fields at all.
        while (inputString.startsWith("\"")) {
            inputString = inputString.substring(1);
        }
        while (inputString.endsWith("\"")) {
            inputString = inputString.substring(0, inputString.length() - 1);
        }
        intendedDateFieldOrder = dateFieldOrder;
        dateFieldIDs = dateFieldOrder.getDateFieldList();
        dataFieldValues = parseDateFields(inputString);
        // Wraps the list from the first pass only; later passes assign new lists to
        // dataFieldValues, so these values stay those of the intended order, though the read
        // methods null out the entries they consume in this list.
        originalValues = Collections.unmodifiableList(dataFieldValues);

        parsedDate = readDate();
        // readDate returns 0 on failure, so this retries every other order in allFields() order
        // and stops at the first that yields a date.
        if (parsedDate <= 0) {
            // the date couldn't be read in the intended order, so try the other date orders too
            List<ImportDateFieldOrder> otherDateFields = new ArrayList<>(ImportDateFieldOrder.allFields());
            otherDateFields.remove(dateFieldOrder); // remove the one we just tried
            for (ImportDateFieldOrder nextDateFormat : otherDateFields) {
                // The read methods skip any field whose index is already set, so indexes and
                // values from the failed pass must be cleared before the next order is tried.
                resetFromInitial();
                dateFieldIDs = nextDateFormat.getDateFieldList();
                dataFieldValues = parseDateFields(inputString);
                parsedDate = readDate();
                if (parsedDate > 0) {
                    break;
                }
            }
        }
        // This recomputes the order from the final indexes and overrides whatever readDate stored;
        // a missing year keeps index -1, which counts as coming before both other fields here.
        if (parsedDate != 0) {
            boolean yearBeforeMonth = yearIndex < monthIndex;
            boolean monthBeforeDay = monthIndex < dayIndex;
            boolean dayBeforeYear = dayIndex < yearIndex;
            if (yearBeforeMonth) {
                if (monthBeforeDay) {
                    actualDateFieldOrder = ImportDateFieldOrder.YMD;
                } else {
                    if (dayBeforeYear) {
                        actualDateFieldOrder = ImportDateFieldOrder.DYM;
                    } else {
                        actualDateFieldOrder = ImportDateFieldOrder.YDM;
                    }
                }
            } else {
                if (dayBeforeYear) {
                    if (monthBeforeDay) {
                        actualDateFieldOrder = ImportDateFieldOrder.MDY;
                    } else {
                        actualDateFieldOrder = ImportDateFieldOrder.DMY;
                    }
                } else {
                    actualDateFieldOrder = ImportDateFieldOrder.MYD;
                }
            }
        }
    }

    private void resetFromInitial() {
        this.day = -1;
        this.month = -1;
        this.year = -1;

        this.monthIndex = -1;
        this.yearIndex = -1;
        this.dayIndex = -1;
    }

    public int getParsedDate() {
        return parsedDate;
    }

    ImportDateFieldOrder getIntendedDateFieldOrder() {
        return intendedDateFieldOrder;
    }

    public ImportDateFieldOrder getActualDateFieldOrder() {
        return actualDateFieldOrder;
    }

    public List<String> getOriginalValues() {
        return originalValues;
    }

    /**
     * Returns the tokens between delimiters, empty for blank input; runs of delimiters never
     * produce empty tokens, and whitespace is dropped only at the start of a token.
     */
    synchronized List<String> parseDateFields(final String inputString) {
        // first, read tokens between delimiters
        final String dateStr;
        if (StringUtils.isBlank(inputString)) {
            return new ArrayList<>();
        } else {
            dateStr = inputString.trim();
        }
        int len = dateStr.length();
        ArrayList<String> fieldValues = new ArrayList<>(3); // a date has like 3 numbers in it, right?
        StringBuilder currentField = new StringBuilder();
        for (int i = 0; i < len; i++) {
            char thisChar = dateStr.charAt(i);
            if (DATE_FIELD_DELIMITERS.indexOf(thisChar) >= 0) {
                if (currentField.length() > 0) {
                    fieldValues.add(currentField.toString());
                    currentField.setLength(0);
                }
            } else if (currentField.length() > 0 || !Character.isWhitespace(thisChar)) {
                currentField.append(thisChar);
            }
        }
        if (currentField.length() > 0) {
            fieldValues.add(currentField.toString().trim());
        }
        return fieldValues;
    }

    /**
     * Searches all values in the parsed date string for values that can plausibly be
     * considered to be the day.  These include any value that is between 1 and 31.
     *
     * @return true if it found a day value and set it, false if it couldn't
     * find one.
     */
    boolean readDayField() {
        if (dayIndex >= 0) {
            return true; // we already found it, return true that we have it
        }
        // Takes the first numeric token in 1..31, in list order, regardless of which position the
        // field order expects.
        for (int idx = 0; idx < dataFieldValues.size(); idx++) {
            String fieldValue = dataFieldValues.get(idx);
            if (fieldValue != null && StringUtils.isAllNumber(fieldValue)) {
                try {
                    int intVal = Integer.parseInt(fieldValue);
                    if (intVal <= 0 || intVal >= 32) {
                        // not a day value, keep looking
                        continue;
                    }
                    this.day = intVal;
                    this.dayIndex = idx;
                    // Nulling the consumed token stops the later field searches from taking the
                    // same value twice.
                    this.dataFieldValues.set(idx, null);
                    return true;
                } catch (NumberFormatException ignored) {
                }
                // keep looking
            }
        }
        System.err.println("Unable to find a day-of-month value in the list of date tokens: " + dataFieldValues);
        return false;
    }

    /**
     * Searches all values in the parsed date string for values that can plausibly be
     * considered to be a year.  These include any value that is less than 100,
     * or between 1900 and 2999.
     *
     * @return true if a year value was found, false if it couldn't be found
     */
    boolean readYearField() {
        if (yearIndex >= 0) {
            return true; // we already found it, return true that we have it
        }
        for (int idx = 0; idx < dataFieldValues.size(); idx++) {
            String fieldValue = dataFieldValues.get(idx);
            if (fieldValue != null && StringUtils.isAllNumber(fieldValue)) {
                try {
                    int intVal = Integer.parseInt(fieldValue);
                    // Accepts 0..99 as a two-digit year or 1900..2999 as a full year; a value such
                    // as 500 or 3000 is skipped.
                    if (intVal < 0 || intVal > 3000) {
                        // not a valid year field
                        continue;
                    }
                    if (intVal < 1900 || intVal >= 3000) {
                        // outside of 1900-2999 only a two digit year is accepted
                        if (intVal < 0 || intVal >= 100) {
                            // not a year field
                            continue;
                        }
                    }
                    year = intVal;
                    yearIndex = idx;
                    dataFieldValues.set(idx, null);
                    return true;
                } catch (NumberFormatException e) {
                    System.err.println("Error parsing numeric date(year) field: '" + fieldValue + "' as an integer: " + e);
                }
            }
        }
        System.err.println("Unable to find a year in the list of date tokens: " + dataFieldValues);
        return false;
    }

    /**
     * Matches the first non-numeric token whose first three letters name a month, so "Sept" and
     * "SEPTEMBER" both give 9; an unknown word is ignored and returns false.
     */
    boolean readMonthNameField() {
        if (monthIndex >= 0) {
            return true; // we already found it, return true that we have it
        }
        for (int idx = 0; idx < dataFieldValues.size(); idx++) {
            String fieldValue = dataFieldValues.get(idx);
            if (fieldValue != null && !StringUtils.isAllNumber(fieldValue)) {
                String monthField = fieldValue.trim().toLowerCase();
                // Only the first three letters are looked up, so any word beginning "mar", such as
                // "marzo", maps to March.
                if (monthField.length() > 3) {
                    monthField = monthField.substring(0, 3);
                }
                Integer monthNum = MONTH_NAME_MAP.get(monthField);
                if (monthNum != null) {
                    this.month = monthNum;
                    this.monthIndex = idx;
                    dataFieldValues.set(idx, null);
                    return true;
                }
            }
        }
        return false;
    }

    boolean readMonthField() {
        if (monthIndex >= 0) {
            return true; // we already found it, return true that we have it
        }
        for (int idx = 0; idx < dataFieldValues.size(); idx++) {
            String fieldValue = dataFieldValues.get(idx);
            if (fieldValue != null && StringUtils.isAllNumber(fieldValue)) {
                try {
                    int intVal = Integer.parseInt(fieldValue);
                    if (isValidMonth(intVal)) {
                        this.month = intVal;
                        this.monthIndex = idx;
                        dataFieldValues.set(idx, null);
                        return true;
                    }
                    // A value such as 25 can't be a month, but if the day already taken is 1..12
                    // the two are swapped: in "25 03" read as MDY, 03 becomes the month and 25 the
                    // day.
                    if (dayIndex < 0 || !isValidMonth(this.day) || !isValidDay(intVal)) {
                        continue;
                    }
                    // swap the month and the day, because this value can only be a day while the
                    // value already used for the day can also be a month
                    this.month = this.day;
                    this.monthIndex = this.dayIndex;
                    this.day = intVal;
                    this.dayIndex = idx;
                    dataFieldValues.set(idx, null);
                    return true;
                } catch (NumberFormatException ignored) {
                }
                // keep looking
            }
        }
        return false;
    }

    private boolean isValidMonth(int intVal) {
        return intVal >= 1 && intVal <= 12;
    }

    private boolean isValidDay(int intVal) {
        return intVal >= 1 && intVal <= 31;
    }

    /**
     * Tries to read a date from the token fields that were read in the constructor.
     *
     * @return The date as an int in yyyyMMdd format, or 0 if a date could not be
     * generated.
     */
    private int readDate() {
        // try to read the month name as this actually informs us of which date format we are using
        readMonthNameField();
        // try to read all three fields of the 3 fields; once we've read a particular field, the related call
        // will return true immediately
        for (DateField fieldType : dateFieldIDs) {
            switch (fieldType) {
                case MONTH:
                    readMonthField();
                    break;
                case DAY:
                    readDayField();
                    break;
                case YEAR:
                    readYearField();
                    break;
            }
        }

        // check that we have found a plausible month and day field - from this we can generate a reasonable date if it is old
        if (day <= 0) {
            return 0;
        }
        if (month <= 0) {
            return 0;
        }
        int mmdd = month * 100 + day;
        if (year < 0) {
            // we don't have a year, so use this year unless that puts the date more than
            // two months in the future, in which case use last year
            year = today / 10000;
            int slightlyFutureDate = DateUtil.incrementDate(today, 0, 2, 0);
            if (year * 10000 + mmdd > slightlyFutureDate) {
                year -= 1;
            }
        } else if (year < 100) {
            // two digit years above 50 are in the 1900s, the rest in the 2000s
            year = (year > 50) ? 1900 + year : 2000 + year;
        }

        ImportDateFieldOrder fieldOrder = ImportDateFieldOrder.valueForYMDIndexes(yearIndex, monthIndex, dayIndex);
        if (fieldOrder != this.intendedDateFieldOrder) {
            this.actualDateFieldOrder = fieldOrder;
        }
        // The result is yyyyMMdd, e.g. 2024*10000 + 3*100 + 5 = 20240305; day and month are not
        // checked against the month's length, so 02/31 passes.
        return year * 10000 + mmdd;
    }

}
