package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Budget;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Builds and takes apart the program's own "pelnovia:" URIs, which the Dispatcher runs
 * (e.g. "pelnovia:showobj?id=..." or "pelnovia:fmodule:myext:cmd").
 */
public final class URLUtil {
  private static final String PELNOVIA_PREFIX = "pelnovia";

  private URLUtil() {
  }

  /** The scheme of the program's own URIs, without the colon. */
  public static String getPelnoviaURLPrefix() {
    return PELNOVIA_PREFIX;
  }

  public static String getPelnoviaURL(String command) {
    return PELNOVIA_PREFIX + ":" + command;
  }

  /** The URI for a command with the given parameters as an URL-encoded query. */
  public static String getPelnoviaURL(String command, Map<?, ?> params) {
    StringBuilder sb = new StringBuilder(getPelnoviaURL(command));
    if (params != null && !params.isEmpty()) {
      char sep = '?';
      for (Map.Entry<?, ?> e : params.entrySet()) {
        // Keys and values are URL-encoded as UTF-8, and a null value gives "key=". Parameters
        // follow the map's iteration order.
        sb.append(sep).append(encode(String.valueOf(e.getKey())));
        sb.append('=').append(encode(e.getValue() == null ? "" : String.valueOf(e.getValue())));
        sep = '&';
      }
    }
    return sb.toString();
  }

  private static String encode(String s) {
    // URLEncoder writes a space as "+", not "%20".
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /** The URI that shows the given account (or the home page for none). */
  public static String getAccountURL(Account acct) {
    if (acct == null) {
      return getPelnoviaURL("gohome");
    }
    // For example "pelnovia:showobj?id=" followed by the account's UUID.
    return getPelnoviaURL("showobj", Map.of("id", acct.getUUID()));
  }

  /** The URI that shows the budget with the given key. */
  public static String getBudgetURL(String budgetKey) {
    // A null key opens the budget list instead.
    if (budgetKey == null) {
      return getPelnoviaURL("showbudgets");
    }
    return getPelnoviaURL("showobj", Map.of("id", budgetKey));
  }

  public static String getBudgetURL(Budget budget) {
    return getBudgetURL(budget == null ? null : budget.getKey());
  }

  /**
   * The text up to the first separator (':', '?', '&' or '/'): the scheme of "https://x" or the
   * command of "showtxn?txnid=1". Null gives an empty string.
   */
  public static String parseNextItem(String uri) {
    if (uri == null) {
      return "";
    }
    for (int i = 0; i < uri.length(); i++) {
      char ch = uri.charAt(i);
      // "showtxn?txnid=1" gives "showtxn". Text without any separator is returned whole.
      if (ch == ':' || ch == '?' || ch == '&' || ch == '/') {
        return uri.substring(0, i);
      }
    }
    return uri;
  }

  /** The given text as a web URL, or null when it is not one (a bare host gets "https://"). */
  public static URL checkURLIsValid(String urlStr) {
    if (urlStr == null || urlStr.trim().isEmpty()) {
      return null;
    }
    urlStr = urlStr.trim();
    // Text that already has a scheme keeps it, so only http and https pass the check below.
    if (!urlStr.contains("://")) {
      urlStr = "https://" + urlStr;
    }
    try {
      URL url = new java.net.URI(urlStr).toURL();
      String protocol = url.getProtocol();
      // A URL with no host, or with any other scheme such as ftp or file, gives null.
      if (url.getHost() == null || url.getHost().isEmpty()
          || !(protocol.equals("http") || protocol.equals("https"))) {
        return null;
      }
      return url;
    } catch (Exception e) {
      return null;
    }
  }
}
