/*
 * Converts between Date objects and OFX-style timestamp text laid out as yyyyMMddHHmmss.SSS,
 * optionally followed by a bracketed GMT offset and zone name. formatDate builds the full
 * 18-character string and cuts it to the prefix length that getDateLen picks for a FORMAT_ code.
 * parseDate reads the same layout back field by field, and parseDateInt wraps it to turn failures
 * into a caller-supplied default.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class OFXDateFormatter {
  /**
   * Codes 0 and 5 both keep all 18 characters; only 5 adds the zone suffix.
   */
  public static final int FORMAT_YYYYMMDDHHMMSS_MMM = 0;
  public static final int FORMAT_YYYYMMDDHHMMSS = 1;
  public static final int FORMAT_YYYYMMDDHHMM = 2;
  public static final int FORMAT_YYYYMMDDHH = 3;
  public static final int FORMAT_YYYYMMDD = 4;
  public static final int FORMAT_YYYYMMDDHHMMSS_MMM_TZ = 5;

  private SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss.SSS");

  public OFXDateFormatter() {
    fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Length of the prefix kept for a format. Example: FORMAT_YYYYMMDD keeps the first 8 of the 18
   * chars in "yyyyMMddHHmmss.SSS".
   */
  private int getDateLen(int format) {
    switch (format) {
      case FORMAT_YYYYMMDDHHMMSS: return "YYYYMMDDHHMMSS".length();
      case FORMAT_YYYYMMDDHHMM: return "YYYYMMDDHHMM".length();
      case FORMAT_YYYYMMDDHH: return "YYYYMMDDHH".length();
      case FORMAT_YYYYMMDD: return "YYYYMMDD".length();
    }
    return "YYYYMMDDHHMMSS_MMM".length();
  }

  /**
   * Digits come from a Calendar in the JVM default zone, so they show local time.
   */
  public String formatDate(Date date, int format) {
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);

    String formatted = StringUtils.fillLeft(String.valueOf(cal.get(Calendar.YEAR)), 4, '0')
            + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MONTH)+1), 2, '0')
            + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.DATE)), 2, '0')
            + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2, '0')
            + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MINUTE)), 2, '0')
            + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.SECOND)), 2, '0')
            + "."
            + StringUtils.fillLeft(String.valueOf(cal.get(Calendar.MILLISECOND)), 3, '0');

    formatted = formatted.substring(0, getDateLen(format));

    if (format == FORMAT_YYYYMMDDHHMMSS_MMM_TZ) {
      TimeZone tz = cal.getTimeZone();
      // Raw offset plus the current DST shift, in whole hours by integer division: -18000000 +
      // 3600000 ms gives -4, and non-negative values get an explicit plus sign.
      int offset = Math.round((tz.getRawOffset()+cal.get(Calendar.DST_OFFSET))/3600000);
      String offsetStr = (offset >= 0 ? "+" + offset : String.valueOf(offset));
      // The daylight form of the name is chosen when a DST shift applies, and the name is cut to 3
      // characters, giving a suffix such as [-4:EDT].
      String tzStr = tz.getDisplayName(cal.get(Calendar.DST_OFFSET) != 0, TimeZone.SHORT);
      if (tzStr.length() > 3) {
        tzStr = tzStr.substring(0, 3);
      }
      formatted += "[" + offsetStr + ":" + tzStr + "]";
    }

    return formatted;
  }

  /**
   * Any exception from parsing or converting is logged to stderr and also yields defaultDate.
   */
  public int parseDateInt(String dateText, int defaultDate) {
    if (dateText == null) {
      return defaultDate;
    }
    try {
      Date dt = parseDate(dateText);
      if (dt == null) {
        return defaultDate;
      }
      long dtLong = dt.getTime();
      if (Math.abs(dtLong) <= 86400000L) {
        // dates within one day of the epoch are treated as no date
        return 0;
      }
      return Util.convertLongDateToInt(dtLong);
    } catch (Exception e) {
      System.err.println("Invalid date string: "+dateText);
      return defaultDate;
    }
  }

  /**
   * Calling trim first means null input throws NullPointerException, which is why parseDateInt
   * checks for null beforehand.
   */
  public Date parseDate(String dateText) throws ParseException {
    dateText = dateText.trim();

    Calendar cal = Calendar.getInstance();
    int year = 0;
    int month = 1;
    int day = 0;
    int hour = 0;
    int minute = 0;
    int seconds = 0;
    int millisecs = 0;
    TimeZone timezone = null;

    int lbIdx = dateText.indexOf('[');
    int rbIdx = dateText.lastIndexOf(']');
    String basicStr = dateText;
    // A bracketed zone "[gmt offset:name]" (e.g. "[-5:EST]", "[5.5:IST]") sets the time zone.
    if ((lbIdx >= 0) & (rbIdx >= 0) && (rbIdx > lbIdx)) {
      basicStr = dateText.substring(0, lbIdx);
      String zoneStr = dateText.substring(lbIdx + 1, rbIdx);
      int colIdx = zoneStr.indexOf(':');
      String offsetStr = (colIdx >= 0 ? zoneStr.substring(0, colIdx) : zoneStr).trim();
      try {
        // The offset is in hours and may be fractional: 5.5 becomes 330 minutes and GMT+05:30, and
        // -5 becomes GMT-05:00. The name after the colon is ignored.
        int offsetMins = (int) Math.round(Double.parseDouble(offsetStr) * 60);
        timezone = TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offsetMins < 0 ? "-" : "+",
                                                      Math.abs(offsetMins) / 60, Math.abs(offsetMins) % 60));
      } catch (NumberFormatException e) {
        // no usable offset: the zone stays unset
      }
    }

    if (basicStr.length() > 0) {
      // Each later field is read only if the string is long enough to hold it. Shorter text keeps
      // the defaults above, and non-digit text makes parseInt throw.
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
                if ((basicStr.length() > 15) && (basicStr.charAt(14) == '.')) {
                  // Up to three fraction digits are right-padded to milliseconds, so .5 gives 500
                  // and .12 gives 120.
                  millisecs = Integer.parseInt((basicStr.substring(15, Math.min(basicStr.length(), 18)) + "00").substring(0, 3));
                  if (basicStr.length() > 19) {
                    // Text from index 18 on is read as a zone id. Because this runs after the
                    // bracket step, it replaces any bracketed zone.
                    timezone = TimeZone.getTimeZone(basicStr.substring(18).trim());
                  }
                }
              }
            }
          }
        }
      }
    }

    // Every field down to milliseconds is set, so none of the current time from getInstance
    // remains.
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, month - 1);
    cal.set(Calendar.DATE, day);
    cal.set(Calendar.HOUR_OF_DAY, hour);
    cal.set(Calendar.MINUTE, minute);
    cal.set(Calendar.SECOND, seconds);
    cal.set(Calendar.MILLISECOND, millisecs);
    // The zone is set before getTime, so the fields are read as wall-clock time in that zone.
    if (timezone != null) {
      cal.setTimeZone(timezone);
    }

    return cal.getTime();
  }

  /**
   * Each argument is printed with its parsed Date and its text in every format code from 0 to 5.
   */
  public static void main(String[] argv) throws Exception {
    OFXDateFormatter fmt = new OFXDateFormatter();
    for (String dateStr : argv) {
      Date d = fmt.parseDate(dateStr);
      for (int f=0; f<6; f++) {
        System.out.print(dateStr+" >> ");
        System.out.print(d + " >> ");
        System.out.println(fmt.formatDate(d, f));
      }
    }
  }
}
