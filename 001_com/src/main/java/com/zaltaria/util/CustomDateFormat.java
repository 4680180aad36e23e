package com.zaltaria.util;

import java.util.Calendar;
import java.util.Date;

/**
 * A date format made of year, month and day fields and the separators between them, for example
 * "MM/dd/yyyy", "m/d/y", "Y/M/D" or "yyyy-mm-dd". The letters y, m and d stand for year, month and
 * day in either case. A single m or d gives the number without padding, two or more give two digits;
 * "yy" gives a two-digit year, any other run of y the full year. Dates are also handled as ints of
 * the form yyyymmdd.
 * <p>
 * Parsing takes the numbers of the text in the order of the pattern's fields, whatever separates them;
 * a missing year is the current year, a two-digit year is put within 80 years before and 20 after today.
 */
public class CustomDateFormat {
  private static final char YEAR = 'y', MONTH = 'm', DAY = 'd';

  private final String pattern;
  private final char[] fields;     // the field letters in pattern order
  private final int[] widths;      // run length of each field
  private final String[] separators; // text before each field, and after the last (length fields+1)

  public CustomDateFormat(String pattern) {
    // A null pattern falls back to "MM/dd/yyyy".
    this.pattern = pattern == null ? "MM/dd/yyyy" : pattern;
    java.util.List<Character> f = new java.util.ArrayList<>();
    java.util.List<Integer> w = new java.util.ArrayList<>();
    java.util.List<String> seps = new java.util.ArrayList<>();
    StringBuilder sep = new StringBuilder();
    String p = this.pattern;
    for (int i = 0; i < p.length(); ) {
      // Letters are lowercased so "Y/M/D" and "y/m/d" give the same fields; the constants are
      // lowercase.
      char c = Character.toLowerCase(p.charAt(i));
      if (c == YEAR || c == MONTH || c == DAY) {
        int run = 1;
        while (i + run < p.length() && Character.toLowerCase(p.charAt(i + run)) == c) run++;
        // The text gathered since the last field becomes that field's leading separator:
        // "MM/dd/yyyy" gives "", "/", "/" and a trailing "".
        seps.add(sep.toString());
        sep.setLength(0);
        f.add(c);
        w.add(run);
        i += run;
      } else {
        sep.append(p.charAt(i));
        i++;
      }
    }
    // The trailing separator makes the array one longer than fields; format reads it at index
    // fields.length.
    seps.add(sep.toString());
    fields = new char[f.size()];
    widths = new int[f.size()];
    for (int i = 0; i < fields.length; i++) {
      fields[i] = f.get(i);
      widths[i] = w.get(i);
    }
    separators = seps.toArray(new String[0]);
  }

  public String getPattern() {
    return pattern;
  }

  /** The order of the fields as "mdy", "dmy", "ymd" and so on. */
  public String getFieldOrderString() {
    return new String(fields);
  }

  public String format(Date date) {
    // Calendar months are zero-based, hence the +1; the default time zone decides the day.
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return format(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
  }

  /** Formats a date int of the form yyyymmdd. */
  public String format(int dateInt) {
    // Division splits the int: /10000 is the year, /100 %100 the month, %100 the day.
    return format(dateInt / 10000, (dateInt / 100) % 100, dateInt % 100);
  }

  private String format(int year, int month, int day) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fields.length; i++) {
      sb.append(separators[i]);
      int val = fields[i] == YEAR ? year : fields[i] == MONTH ? month : day;
      if (fields[i] == YEAR && widths[i] == 2) {
        // Only the last two digits are kept: 1987 prints "87", and 5 prints "05".
        appendPadded(sb, Math.abs(val) % 100, 2);
      } else if (fields[i] == YEAR) {
        // Any other run of y pads to four digits, so even a single y prints 987 as "0987".
        appendPadded(sb, val, 4);
      } else {
        // One letter prints unpadded, two or more pad to two digits: 7 prints "7" or "07".
        appendPadded(sb, val, widths[i] >= 2 ? 2 : 1);
      }
    }
    sb.append(separators[fields.length]);
    return sb.toString();
  }

  private static void appendPadded(StringBuilder sb, int val, int width) {
    String s = String.valueOf(val);
    for (int i = s.length(); i < width; i++) sb.append('0');
    sb.append(s);
  }

  /** Reads the text as a date int (yyyymmdd); text holding no number gives today. */
  public int parseInt(String text) {
    Calendar today = Calendar.getInstance();
    int year = today.get(Calendar.YEAR), month = today.get(Calendar.MONTH) + 1, day = today.get(Calendar.DAY_OF_MONTH);
    int[] nums = new int[fields.length];
    int count = 0;
    String s = text == null ? "" : text;
    // Reading stops once every field has a number; further numbers are ignored.
    for (int i = 0; i < s.length() && count < nums.length; ) {
      if (!Character.isDigit(s.charAt(i))) { i++; continue; }
      int start = i;
      while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
      // At most 9 digits are parsed, so Integer.parseInt cannot overflow; longer digit runs are
      // cut short.
      nums[count++] = Integer.parseInt(s.substring(start, Math.min(i, start + 9)));
    }
    if (count == 0) return year * 10000 + month * 100 + day;
    // with fewer numbers than fields the year is the one left out
    int fi = 0;
    for (int i = 0; i < count; i++, fi++) {
      // With fewer numbers than fields, the year field is passed over: "3/15" against "mdy" sets
      // month 3 and day 15 and keeps this year.
      if (count < fields.length && fields[fi] == YEAR) fi++;
      // Skipping the year can move past the last field, so any extra number is dropped.
      if (fi >= fields.length) break;
      if (fields[fi] == YEAR) year = fullYear(nums[i], today.get(Calendar.YEAR));
      else if (fields[fi] == MONTH) month = nums[i];
      else day = nums[i];
    }
    // An out-of-range month is clamped, so 0 becomes 1 and 13 becomes 12.
    month = Math.max(1, Math.min(12, month));
    Calendar cal = Calendar.getInstance();
    // clear drops the current time fields, so getActualMaximum depends only on the year and month
    // set here.
    cal.clear();
    cal.set(year, month - 1, 1);
    // The day is clamped to the month's length: 31 in a 30-day month becomes 30, and 29 in
    // February depends on the year.
    day = Math.max(1, Math.min(cal.getActualMaximum(Calendar.DAY_OF_MONTH), day));
    return year * 10000 + month * 100 + day;
  }

  private static int fullYear(int year, int thisYear) {
    // Three or more digits are taken as the full year, so "100" stays year 100.
    if (year >= 100) return year;
    int century = thisYear - thisYear % 100;
    int full = century + year;
    // The window is 80 years back and 20 ahead: in 2030, "55" gives 2055, which is past 2050, so
    // it becomes 1955.
    if (full > thisYear + 20) full -= 100;
    else if (full < thisYear - 80) full += 100;
    return full;
  }

  /** Reads the text as a date at the start of its day. */
  public Date parse(String text) {
    int dateInt = parseInt(text);
    Calendar cal = Calendar.getInstance();
    cal.clear();
    // The month is zero-based for Calendar; clear leaves the time at midnight.
    cal.set(dateInt / 10000, (dateInt / 100) % 100 - 1, dateInt % 100);
    return cal.getTime();
  }

  @Override
  public String toString() {
    return pattern;
  }
}
