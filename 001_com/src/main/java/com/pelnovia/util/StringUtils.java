/*
 * Static helpers for text, numbers, hex and file names. Each passes its arguments unchanged to the
 * method with the same name and parameters in com.zaltaria.util.StringUtils and returns its
 * result. Null handling, edge cases and exceptions all come from that class.
 */
package com.pelnovia.util;

import java.util.List;

/**
 *	The older name of {@link com.zaltaria.util.StringUtils}: the same helpers, handed on to it.
 *
 * @see com.zaltaria.util.StringUtils
 */
@Deprecated
public final class StringUtils {
  /**
   * The private constructor and the final class mean the helpers are only reached statically,
   * never through an instance or subclass.
   */
  private StringUtils() {}


  public static boolean isBlank(String s) { return com.zaltaria.util.StringUtils.isBlank(s); }
  public static boolean isEmpty(String s) { return com.zaltaria.util.StringUtils.isEmpty(s); }
  public static String fieldIndex(String s, char delim, int index) { return com.zaltaria.util.StringUtils.fieldIndex(s, delim, index); }
  public static int countFields(String s, char delim) { return com.zaltaria.util.StringUtils.countFields(s, delim); }
  public static String[] split(String s, char delim) { return com.zaltaria.util.StringUtils.split(s, delim); }
  /**
   * Accepts any List, not only a Vector, since the parameter is List<?>.
   */
  public static String[] vectorToStringArray(List<?> v) { return com.zaltaria.util.StringUtils.vectorToStringArray(v); }
  /**
   * Returns nothing, so the caller sees only what the target does to the array it is given.
   */
  public static void sortStringArray(String[] array) { com.zaltaria.util.StringUtils.sortStringArray(array); }
  public static String replaceAll(String s, String find, String replacement) { return com.zaltaria.util.StringUtils.replaceAll(s, find, replacement); }
  public static String fillLeft(String s, int length, char fill) { return com.zaltaria.util.StringUtils.fillLeft(s, length, fill); }
  public static String fillRight(String s, int length, char fill) { return com.zaltaria.util.StringUtils.fillRight(s, length, fill); }
  public static String truncateHead(String s, int maxLength, String prefix) { return com.zaltaria.util.StringUtils.truncateHead(s, maxLength, prefix); }
  public static String encode(String s) { return com.zaltaria.util.StringUtils.encode(s); }
  public static String decodeURL(String s) { return com.zaltaria.util.StringUtils.decodeURL(s); }
  /**
   * KeyUtil calls this hex pair on the zaltaria class directly to store key bytes, salts and IVs
   * as text.
   */
  public static String encodeHex(byte[] bytes, boolean upperCase) { return com.zaltaria.util.StringUtils.encodeHex(bytes, upperCase); }
  public static byte[] decodeHex(String s) { return com.zaltaria.util.StringUtils.decodeHex(s); }
  public static int computeLevenshteinDistance(String a, String b) { return com.zaltaria.util.StringUtils.computeLevenshteinDistance(a, b); }
  public static String stripPath(String path) { return com.zaltaria.util.StringUtils.stripPath(path); }
  public static String stripExtension(String name) { return com.zaltaria.util.StringUtils.stripExtension(name); }
  public static String getExtensionFromFilename(String name) { return com.zaltaria.util.StringUtils.getExtensionFromFilename(name); }
  public static String convertToFileName(String s) { return com.zaltaria.util.StringUtils.convertToFileName(s); }
  public static boolean isAllNumber(String s) { return com.zaltaria.util.StringUtils.isAllNumber(s); }
  /**
   * The one-argument isAllNumber forwards on its own instead of calling this overload, so any
   * default for allowNegative is settled in the target class.
   */
  public static boolean isAllNumber(String s, boolean allowNegative) { return com.zaltaria.util.StringUtils.isAllNumber(s, allowNegative); }
  public static boolean isInteger(String s) { return com.zaltaria.util.StringUtils.isInteger(s); }
  public static boolean isNumeric(String s) { return com.zaltaria.util.StringUtils.isNumeric(s); }
  public static String stripNonNumbers(String s, char decimalChar) { return com.zaltaria.util.StringUtils.stripNonNumbers(s, decimalChar); }
  public static double parseDoubleWithException(String s, char decimalChar) { return com.zaltaria.util.StringUtils.parseDoubleWithException(s, decimalChar); }
  public static double parseDouble(String s, double defaultValue, char decimalChar) { return com.zaltaria.util.StringUtils.parseDouble(s, defaultValue, decimalChar); }
  /**
   * Like the other short overloads here, this forwards straight to the target's two-argument form
   * rather than to the three-argument wrapper, leaving any default value to the target.
   */
  public static double parseDouble(String s, char decimalChar) { return com.zaltaria.util.StringUtils.parseDouble(s, decimalChar); }
  public static double parseRate(String s, double defaultValue, char decimalChar) { return com.zaltaria.util.StringUtils.parseRate(s, defaultValue, decimalChar); }
  public static double parseRate(String s, char decimalChar) { return com.zaltaria.util.StringUtils.parseRate(s, decimalChar); }
  public static String formatRate(double rate, char decimalChar) { return com.zaltaria.util.StringUtils.formatRate(rate, decimalChar); }
  /**
   * The maximum decimals are passed as an Integer and may be null; what null means is decided by
   * the target.
   */
  public static String formatRate(double rate, char decimalChar, Integer maxDecimals, boolean fillZeroes) { return com.zaltaria.util.StringUtils.formatRate(rate, decimalChar, maxDecimals, fillZeroes); }
  public static String formatShortRate(double rate, char decimalChar) { return com.zaltaria.util.StringUtils.formatShortRate(rate, decimalChar); }
  public static String formatPercentage(double fraction, char decimalChar) { return com.zaltaria.util.StringUtils.formatPercentage(fraction, decimalChar); }
  public static String formatFixedDecimals(String number, char decimalChar, int decimals) { return com.zaltaria.util.StringUtils.formatFixedDecimals(number, decimalChar, decimals); }
  public static boolean looksLikeFormula(String s) { return com.zaltaria.util.StringUtils.looksLikeFormula(s); }
  /**
   * The only wrapper that declares a checked exception; whatever the target throws reaches the
   * caller unchanged.
   */
  public static double parseFormula(String s, char decimalChar) throws Exception { return com.zaltaria.util.StringUtils.parseFormula(s, decimalChar); }
}
