package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.CustomDateFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Reads a price history for a currency or security from a text file (one line per day, a date
 * and a price separated by tabs, commas or semicolons; other columns and heading lines are
 * skipped) and stores each price as a snapshot of the currency.
 * <p>
 * detectFormat() gives the number of records found, or an error code:
 * -1 the file holds no lines, -2 not found, -3 cannot be opened, -4 no date column,
 * -5 not readable, -6 no line holds both a date and a price, -7 no price column,
 * -8 fewer than two columns, -9 importData() called without a format.
 */
public class SnapshotImporter {
  /**
   * A date is three numeric parts joined by "-", "/" or ".", or eight digits in a row. Surrounding
   * spaces are allowed.
   */
  private static final Pattern DATE_PATTERN =
      Pattern.compile("\\s*(\\d{1,4}[-/.]\\d{1,2}[-/.]\\d{1,4}|\\d{8})\\s*");

  private final File file;
  private final CurrencyType currency;
  private final CustomDateFormat dateFormat;
  private final char decimalChar;
  private final List<Integer> dates = new ArrayList<>();
  private final List<Double> prices = new ArrayList<>();
  private boolean formatDetected = false;

  public SnapshotImporter(File file, CurrencyType currency, CustomDateFormat dateFormat, char decimalChar) {
    this.file = file;
    this.currency = currency;
    this.dateFormat = dateFormat;
    this.decimalChar = decimalChar;
  }

  /** Reads the file and finds its date and price columns; see the class comment for the result. */
  public int detectFormat() {
    formatDetected = false;
    dates.clear();
    prices.clear();
    if (file == null || !file.exists()) {
      return -2;
    }
    if (!file.canRead()) {
      return -5;
    }
    List<String[]> rows = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(
        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      String line;
      while ((line = in.readLine()) != null) {
        // Blank lines are skipped and never count as rows.
        if (!line.trim().isEmpty()) {
          rows.add(splitLine(line));
        }
      }
    } catch (java.io.FileNotFoundException e) {
      return -3;
    } catch (IOException e) {
      return -5;
    }
    if (rows.isEmpty()) {
      return -1;
    }
    int maxCols = 0;
    for (String[] row : rows) {
      maxCols = Math.max(maxCols, row.length);
    }
    if (maxCols < 2) {
      return -8;
    }
    // The date column is found first. The price column is then chosen among the other columns.
    int dateCol = bestColumn(rows, maxCols, -1, true);
    if (dateCol < 0) {
      return -4;
    }
    int priceCol = bestColumn(rows, maxCols, dateCol, false);
    if (priceCol < 0) {
      return -7;
    }
    for (String[] row : rows) {
      // Short rows and rows with no date in the date column, such as headings, are skipped.
      if (row.length <= Math.max(dateCol, priceCol) || !isDate(row[dateCol])) {
        continue;
      }
      Double price = parsePrice(row[priceCol]);
      // Zero and negative prices are dropped because importData() divides by the price.
      if (price == null || price <= 0) {
        continue;
      }
      dates.add(dateFormat.parseInt(row[dateCol].trim()));
      prices.add(price);
    }
    if (dates.isEmpty()) {
      return -6;
    }
    formatDetected = true;
    return dates.size();
  }

  /**
   * Stores the records found by detectFormat() as snapshots: 0 when every record was stored, the
   * number stored when only some were, or a negative error code.
   */
  public int importData() {
    if (!formatDetected) {
      return -9;
    }
    int stored = 0;
    for (int i = 0; i < dates.size(); i++) {
      try {
        // The snapshot gets 1/price: a price of 4.0 is stored as 0.25. One failed record does not
        // stop the others.
        currency.setSnapshotInt(dates.get(i), 1.0 / prices.get(i)).syncItem();
        stored++;
      } catch (Exception e) {
        System.err.println("Error storing price snapshot: " + e);
      }
    }
    if (stored == 0) {
      return -1;
    }
    return stored == dates.size() ? 0 : stored;
  }

  private static String[] splitLine(String line) {
    // The separator is chosen per line: a tab wins over ";", which wins over ",". In ";" files a
    // comma can then serve as the decimal mark.
    String sep = line.indexOf('\t') >= 0 ? "\t" : (line.indexOf(';') >= 0 ? ";" : ",");
    // The limit -1 keeps trailing empty fields, so column indexes stay the same on every row.
    String[] fields = line.split(Pattern.quote(sep), -1);
    for (int i = 0; i < fields.length; i++) {
      String f = fields[i].trim();
      // One pair of surrounding quotes is removed.
      if (f.length() >= 2 && f.startsWith("\"") && f.endsWith("\"")) {
        f = f.substring(1, f.length() - 1);
      }
      fields[i] = f;
    }
    return fields;
  }

  /** The column where most rows hold a date (or a price), or -1 if none does. */
  private int bestColumn(List<String[]> rows, int cols, int skipCol, boolean wantDate) {
    int best = -1;
    int bestCount = 0;
    for (int c = 0; c < cols; c++) {
      if (c == skipCol) {
        continue;
      }
      int count = 0;
      for (String[] row : rows) {
        // A field that also looks like a date never counts as a price.
        if (c < row.length && (wantDate ? isDate(row[c]) : parsePrice(row[c]) != null && !isDate(row[c]))) {
          count++;
        }
      }
      // Ties go to the leftmost column. A column must match at least once to be chosen.
      if (count > bestCount) {
        best = c;
        bestCount = count;
      }
    }
    return best;
  }

  private static boolean isDate(String field) {
    return DATE_PATTERN.matcher(field).matches();
  }

  private Double parsePrice(String field) {
    String s = field.trim();
    if (s.isEmpty()) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      // A "-" is kept wherever it appears. A misplaced one fails parseDouble and gives null.
      if (Character.isDigit(ch) || ch == '-') {
        sb.append(ch);
      } else if (ch == decimalChar) {
        sb.append('.');
      } else if (ch == '$' || Character.isWhitespace(ch) || (ch != decimalChar && (ch == ',' || ch == '.'))) {
        // currency sign or grouping separator
      } else {
        // Any other character, such as a letter, means the field is not a price. That keeps
        // heading text out of the column counts.
        return null;
      }
    }
    try {
      return sb.length() == 0 ? null : Double.parseDouble(sb.toString());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
