/*
 * Converts between OFX date strings and java.util.Date values. parseDate reads digits at fixed
 * positions (year, month, day, hour, minute, second, then a fraction after a dot) in the default
 * time zone. When a bracketed offset such as [-5:EST] follows, it shifts the result from that
 * offset to the matching instant. formatDate works the other way from local calendar fields: it
 * cuts the text to the length of the chosen FORMAT_* layout and can append the local offset.
 * parseDateInt wraps parseDate for callers that want an int date with a fallback.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class is used to format and parse OFX date/time values:
 * 
 * <li>parseDate(String) will parse such a date and return it as a java Date
 * value.
 * 
 * <li>formatDate(Date, int) will write a date in one of the FORMAT_* layouts.
 */
public class OFXDateFormatter {

  /**
   * Layout codes for formatDate. getDateLen maps each one to the number of leading characters
   * kept; the _TZ layout keeps the same 18 as _MMM and adds an offset suffix.
   */
  public static final int FORMAT_YYYYMMDDHHMMSS_MMM = 0;
  public static final int FORMAT_YYYYMMDDHHMMSS = 1;
  public static final int FORMAT_YYYYMMDDHHMM = 2;
  public static final int FORMAT_YYYYMMDDHH = 3;
  public static final int FORMAT_YYYYMMDD = 4;
  public static final int FORMAT_YYYYMMDDHHMMSS_MMM_TZ = 5;

  private SimpleDateFormat fmt;

  public OFXDateFormatter() {
    fmt = new SimpleDateFormat("yyyyMMddHHmmss.SSS"); // always force to GMT
    fmt.setTimeZone(TimeZone.getTimeZone("GMT")); // UTC-standard
  }

  /**
   * The underscore in each pattern stands for the dot, so YYYYMMDDHHMMSS_MMM is 18 characters.
   * That matches the 14 digits, the dot and the three millisecond digits built by formatDate.
   * Unknown codes fall back to the full 18.
   */
  private int getDateLen(int format) {
    switch (format) {
      case FORMAT_YYYYMMDDHHMMSS:
        return "YYYYMMDDHHMMSS".length();

      case FORMAT_YYYYMMDDHHMM:
        return "YYYYMMDDHHMM".length();

      case FORMAT_YYYYMMDDHH:
        return "YYYYMMDDHH".length();

      case FORMAT_YYYYMMDD:
        return "YYYYMMDD".length();

      case FORMAT_YYYYMMDDHHMMSS_MMM:
      case FORMAT_YYYYMMDDHHMMSS_MMM_TZ:
        return "YYYYMMDDHHMMSS_MMM".length();

      default:
        return "YYYYMMDDHHMMSS_MMM".length();
    }
  }

  public String formatDate(java.util.Date dt, int format) {

    // segment this date into pieces
    Calendar cal = Calendar.getInstance();
    // Fields are read in the JVM default time zone, so the text shows local wall-clock time.
    cal.setTime(dt);

    String formatted = StringUtils.fillLeft(String.valueOf(cal.get(Calendar.YEAR)), 4, '0') + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MONTH) + 1), 2, '0')
        + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.DATE)), 2, '0') + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2, '0')
        + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MINUTE)), 2, '0') + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.SECOND)), 2, '0') + "."
        + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MILLISECOND)), 3, '0');

    // Truncation drops the finer fields; for example, FORMAT_YYYYMMDDHH keeps the first 10
    // characters and ends at the hour.
    formatted = formatted.substring(0, getDateLen(format));

    // append the time offset
    if (format == FORMAT_YYYYMMDDHHMMSS_MMM_TZ) {
      TimeZone tz = cal.getTimeZone();
      // The int division gives whole hours; for example, a raw offset of -18000000 ms with no DST
      // gives -5, written as "-5", while zero and positive offsets get a leading '+'.
      int offset = Math.round((tz.getRawOffset() + cal.get(Calendar.DST_OFFSET)) / (60 * 60 * 1000));
      String offsetStr = (offset >= 0 ? "+" + offset : String.valueOf(offset));
      // The short zone name, in its DST form when DST applies, is cut to three characters, giving
      // a suffix like [-5:EST].
      String tzStr = tz.getDisplayName(cal.get(Calendar.DST_OFFSET) != 0, TimeZone.SHORT);
      if (tzStr.length() > 3) {
        tzStr = tzStr.substring(0, 3);
      }
      formatted += "[" + offsetStr + ":" + tzStr + "]";
    }

    return formatted;
  }

  public int parseDateInt(String dateStr, int defaultDate) {
    if (dateStr == null) {
      return defaultDate;
    }
    // Any exception from parseDate, including non-digit text, is logged and returns defaultDate; a
    // null string returns defaultDate without logging.
    try {
      Date dt = parseDate(dateStr);
      if (dt == null) {
        return defaultDate;
      }
      long dtLong = dt.getTime();
      // dates within a day of the epoch are treated as unset
      if (Math.abs(dtLong) <= 86400000L) {
        return 0;
      }
      return Util.convertLongDateToInt(dtLong);
    } catch (Exception e) {
      System.err.println("Invalid date string: " + dateStr);
      return defaultDate;
    }
  }

  public Date parseDate(String dateStr) throws ParseException {
    long dt;
    // A null dateStr throws here. parseDateInt guards against that, but direct callers must not
    // pass null.
    dateStr = dateStr.trim();

    // The calendar starts at the current time in the default zone. Every field is overwritten
    // below, and only the current era is reused later.
    Calendar cal = Calendar.getInstance();
    int now_era = cal.get(Calendar.ERA);
    int now_year = cal.get(Calendar.YEAR);
    int now_month = cal.get(Calendar.MONTH);
    int now_date = cal.get(Calendar.DATE);
    int now_dow = cal.get(Calendar.DAY_OF_WEEK);
    int now_ms = cal.get(Calendar.MILLISECOND);

    int year = 0;
    // Fields the string is too short to hold keep these defaults; for example, a four-character
    // string sets only the year.
    int month = 1;
    int day = 0;
    int hour = 0;
    int minute = 0;
    int seconds = 0;
    int millisecs = 0;

    int lbIdx = dateStr.indexOf('[');
    int rbIdx = dateStr.lastIndexOf(']');

    String basicStr = dateStr;

    // The bracketed suffix is cut off only when ']' comes after '['. Otherwise the whole string is
    // read as digits.
    if ((lbIdx >= 0) & (rbIdx >= 0)) {
      if (rbIdx > lbIdx) {
        basicStr = dateStr.substring(0, lbIdx);
      }
    }

    if (basicStr.length() > 0) {
      // Each field is read from a fixed position, and only when the string is long enough, so an
      // 8-character string yields year, month and day at midnight. Non-digit text throws
      // NumberFormatException, not ParseException.
      year = Integer.parseInt(basicStr.substring(0, Math.min(basicStr.length(), 4)));

      if (basicStr.length() >= 6) {
        month = Integer.parseInt(basicStr.substring(4, 6));

        if (basicStr.length() >= 8) {
          day = Integer.parseInt(basicStr.substring(6, 8));

          if (basicStr.length() >= 10) {
            hour = Integer.parseInt(basicStr.substring(8, 10));

            if (basicStr.length() >= 12) {
              minute = Integer.parseInt(basicStr.substring(10, 12));

              if (basicStr.length() >= 14) {
                seconds = Integer.parseInt(basicStr.substring(12, 14));

                if (basicStr.length() > 15 && basicStr.charAt(14) == '.') {
                  // Digits after the dot are taken as a whole number of milliseconds; for example,
                  // .250 gives 250 ms.
                  millisecs = Integer.parseInt(basicStr.substring(15));
                }
              }
            }
          }
        }
      }
    }

    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month - 1); // adjust range from 1-12 to 0-11
    cal.set(Calendar.DATE, day);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, seconds);
    cal.set(Calendar.MILLISECOND, millisecs);
    // Up to here the fields are read as local time in the default zone.
    dt = cal.getTime().getTime();

    // check if there is an offset
    if ((lbIdx >= 0 && rbIdx >= 0)) {
      if (rbIdx > lbIdx) {
        String tzStr = dateStr.substring(lbIdx + 1, rbIdx);

        try {
          int colIdx = tzStr.indexOf(':');

          TimeZone myTZ = cal.getTimeZone();
          String tzOffsetStr = (colIdx < 0 ? tzStr : tzStr.substring(0, colIdx));

          if (tzOffsetStr.startsWith("+"))
            tzOffsetStr = tzOffsetStr.substring(1);

          // The text before ':', or the whole bracket when there is none, is a signed and possibly
          // fractional number of hours. For -5, tzOffset is -18000000 ms, so five hours are added.
          // Adding the local zone's offset for that date then turns the local reading into the
          // instant the string names; for example, 12:00 at -5 becomes 17:00 UTC.
          long tzOffset = Math.round(Double.parseDouble(tzOffsetStr) * 1000.0 * 60.0 * 60.0);
          dt -= tzOffset;
          dt += myTZ.getOffset(now_era, year, month - 1, day, cal.get(Calendar.DAY_OF_WEEK), 1);
        } catch (Exception e) {
          e.printStackTrace(System.err);
          // Any failure in the offset, such as a non-numeric hour, is reported as a ParseException
          // at the position of '['.
          throw new ParseException("Invalid timezone specification: " + tzStr, lbIdx);
        }
      }
    }

    return new Date(dt);
  }

  /**
   * Prints each argument once it is parsed and formatted in all six layouts, codes 0 through 5.
   */
  public static void main(String argv[]) throws Exception {
    OFXDateFormatter fmt = new OFXDateFormatter();
    for (int i = 0; i < argv.length; i++) {
      Date d = fmt.parseDate(argv[i]);
      for (int f = 0; f < 6; f++) {
        System.out.print(argv[i] + " >> ");
        System.out.print(d + " >> ");
        System.out.println(fmt.formatDate(d, f));
      }
    }
  }
}
