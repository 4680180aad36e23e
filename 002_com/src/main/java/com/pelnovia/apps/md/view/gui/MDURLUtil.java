package com.pelnovia.apps.md.view.gui;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;

import java.awt.font.TextAttribute;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JLabel;

/**
 * Utility methods for dealing with URLs.
 */
public abstract class MDURLUtil {

  private static final CustomDateFormat dateFmt = new CustomDateFormat("m/d/y");

  /**
   * Font attributes for an underline, applied by makeLink.
   */
  private static final Map linkAttributes = new HashMap();
  static {
    linkAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
  }

  private MDURLUtil() {
    // prevent instantiation
  }

  // parse out the arguments of a URL
  public static final SyncRecord parseParams(String urlStr) {
    SyncRecord table = new SyncRecord();
    if(StringUtils.isBlank(urlStr)) return table;

    int keyIdx;
    int valIdx;
    String key = null, value = null;

    // Only take the query component of any URL (if found).
    keyIdx = urlStr.lastIndexOf('?');
    if(keyIdx>=0) urlStr = urlStr.substring(keyIdx+1);

    // Now parse the URL.
    keyIdx = urlStr.startsWith("&") ? 0 : -1; // points to the key of the *current* parameter + 1
    do {
      // Each pair must contain '='; without one, indexOf returns -1 and substring throws.
      key = urlStr.substring(keyIdx+1, valIdx=urlStr.indexOf("="));
      urlStr = urlStr.substring(valIdx+1);
      if((keyIdx=urlStr.indexOf("&"))>=0)
        value = urlStr.substring(0, keyIdx);
      else
        value = new String(urlStr);

      // decode the URL (lots of things got encoded)
      value = StringUtils.decodeURL(value);
      table.put(key, value);
    } while(keyIdx>=0);
    return table;
  }

  public static final int getInt(Hashtable settings, String param, int defaultVal) {
    if(!settings.containsKey(param)) return defaultVal;
    try {
      return Integer.parseInt(String.valueOf(settings.get(param)));
    } catch (Exception e) {
      return defaultVal;
    }
  }

  public static final boolean getBoolean(Hashtable settings, String param, boolean defaultVal) {
    if(!settings.containsKey(param)) return defaultVal;
    // Case-insensitive, so "true", "yes" and "Y" are all true and anything else is false.
    String val = String.valueOf(settings.get(param)).toUpperCase();
    // anything beginning with "T" or "Y" will be True.
    return val.startsWith("T") || val.startsWith("Y");
  }

  /**
   * Returns a date from a map
   * @return The date
   */
  public static final Date getDate(Map settings, String param, Date defaultVal) {
    // Converts through the int form, so any time of day is dropped.
    return Util.convertIntDateToLong(getDate(settings, param, Util.convertDateToInt(defaultVal)));
  }

  /**
   * Returns a date from a map
   * @return An int representation of the date
   */
  public static final int getDate(Map settings, String param, int defaultVal) {
    Object dt = settings.get(param);
    if(dt==null) return defaultVal;
    if(dt instanceof java.util.Date) return Util.convertDateToInt((Date)dt);
    try {
      // Strings are parsed as m/d/y, the same format putDate writes; unparseable values give the
      // default.
      return dateFmt.parseInt(String.valueOf(dt));
    } catch (Throwable t) {
      return defaultVal;
    }
  }

  public static final void putDate(Map settings, String param, int val) {
    settings.put(param, dateFmt.format(val));
  }

  // ============================================================================

  /**
   * Take a JLabel and a particular action and make it somewhat link-like
   * in a cross-platform manner.
   */
  public static JLabel makeLink(JLabel linkLabel, Action linkAction) {
    linkLabel.setFont(linkLabel.getFont().deriveFont(linkAttributes));
    linkLabel.addMouseListener(new LinkMouseListener(linkLabel, linkAction));
    return linkLabel;
  }
}
