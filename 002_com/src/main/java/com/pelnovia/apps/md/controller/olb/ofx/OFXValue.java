/*
 * Static helpers that convert Java dates and booleans to and from their OFX text forms, delegating
 * dates to a single OFXDateFormatter shared by every caller.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import java.util.Date;

/**
 * Static helpers for parsing and formatting OFX date and boolean values.
 */
public abstract class OFXValue
{

  private static OFXDateFormatter staticFmt = null;

  /**
   * Creates the shared formatter on first use; synchronization covers only this lazy creation, not
   * the later parse and format calls.
   */
  private static synchronized OFXDateFormatter getFormatter() {
    if (staticFmt==null)
      staticFmt = new OFXDateFormatter();
    return staticFmt;
  }

  public static Date parseOFXDate(String str)
      throws Exception
  {
    return getFormatter().parseDate(str);
  }
  public static String formatDateYYYYMMDD(Date dt) {
    return getFormatter().formatDate(dt, OFXDateFormatter.FORMAT_YYYYMMDD);
  }
  public static String formatDateYYYYMMDDHH(Date dt) {
    return getFormatter().formatDate(dt, OFXDateFormatter.FORMAT_YYYYMMDDHH);
  }
  public static String formatDateYYYYMMDDHHMM(Date dt) {
    return getFormatter().formatDate(dt, OFXDateFormatter.FORMAT_YYYYMMDDHHMM);
  }
  public static String formatDateYYYYMMDDHHMMSS(Date dt) {
      return getFormatter().formatDate(dt, OFXDateFormatter.FORMAT_YYYYMMDDHHMMSS);
  }
  public static String formatDateYYYYMMDDHHMMSS_MMM(Date dt) {
      return getFormatter().formatDate(dt, OFXDateFormatter.FORMAT_YYYYMMDDHHMMSS_MMM);
  }
  public static String formatDateYYYYMMDDHHMMSS_MMM_TZ(Date dt) {
      return getFormatter().formatDate(dt, OFXDateFormatter.FORMAT_YYYYMMDDHHMMSS_MMM_TZ);
  }
  public static String formatBoolean(boolean val) { return val?"Y":"N"; }
  /**
   * Inverse of formatBoolean: null gives false, and otherwise any trimmed value starting with Y in
   * either case gives true, matching OFXTag.getBoolValue.
   */
  public static boolean parseBoolean(String str) {
    if (str==null)
      return false;
    return str.toUpperCase().trim().startsWith("Y");
  }
}
