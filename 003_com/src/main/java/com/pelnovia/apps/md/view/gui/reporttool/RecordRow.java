package com.pelnovia.apps.md.view.gui.reporttool;

import java.util.List;

/**
 * A single row of data to report on. A row is a collection of columns, each one of which have
 * strings associated with them. Each column can have a different style, alignment, color or total
 * type, but these all have defaults if not specified.
 */
public class RecordRow {
  /**
   * Every column getter falls back to its default when an array is null, so this row renders as
   * empty labels that are left-aligned, black, plain and untotalled.
   */
  public static final RecordRow BLANK_ROW =
      new RecordRow(null, null, null, null, null);
  public static final byte COLOR_BLACK = 1;
  public static final byte COLOR_RED = 2;
  public static final byte COLOR_BLUE = 4;
  public static final byte COLOR_GRAY = 5;
  public static final byte ALIGN_LEFT = 1;
  public static final byte ALIGN_RIGHT = 2;
  public static final byte ALIGN_CENTER = 4;
  public static final byte STYLE_PLAIN = 1;
  public static final byte STYLE_BOLD = 2;
  public static final byte STYLE_ITALIC = 4;
  /**
   * Zero is the default total type, which is also what a newly allocated byte array holds.
   */
  public static final byte TOTAL_NONE = 0;
  public static final byte TOTAL_SUBTOTAL = 1;
  public static final byte TOTAL_GRANDTOTAL = 2;

  /** The text labels associated with this row */
  String[] labels = null;
  /** The alignments for each column in this row, where the order of the array is the column order */
  byte[] align = null;
  /** The color for each column in this row */
  byte[] color = null;
  /** The style for each column in this row */
  byte[] style = null;
  /** The total type for each column in this row */
  byte[] total = null;
  /** The object associated with this row (often the account, or similar) */
  Object reference = null;

  /**
   * The arrays are stored, not copied, so later changes to them by the caller show up in this row.
   * Any array may be null or shorter than the column count.
   */
  public RecordRow(String[] labels, byte[] align, byte[] color, byte[] style, byte[] total) {
    this.labels = labels;
    this.align = align;
    this.color = color;
    this.style = style;
    this.total = total;
  }

  public RecordRow() {
  }

  public RecordRow setLabels(String[] labels) {
    this.labels = labels;
    return this;
  }

  public RecordRow setLabels(List<String> labels) {
    // A null list throws here rather than clearing the labels. Null elements are kept and read
    // back as empty strings.
    return setLabels(labels.toArray(String[]::new));
  }

  public RecordRow setAlignments(byte[] align) {
    this.align = align;
    return this;
  }

  /**
   * The codes are copied into a new array in list order, so index i sets column i. An empty list
   * gives an empty array, which yields defaults for every column.
   */
  public RecordRow setAlignments(List<Alignment> alignments) {
    byte[] newStyles = new byte[alignments.size()];
    for (int i = 0; i < alignments.size(); i++) {
      newStyles[i] = alignments.get(i).code;
    }
    return setAlignments(newStyles);
  }

  public RecordRow setColors(byte[] color) {
    this.color = color;
    return this;
  }

  public RecordRow setStyles(byte[] style) {
    this.style = style;
    return this;
  }

  public RecordRow setStyles(List<Style> styles) {
    byte[] newStyles = new byte[styles.size()];
    for (int i = 0; i < styles.size(); i++) {
      newStyles[i] = styles.get(i).code;
    }
    return setStyles(newStyles);
  }

  public RecordRow setTotals(byte[] total) {
    this.total = total;
    return this;
  }

  public RecordRow setTotals(List<Total> totals) {
    byte[] newTotals = new byte[totals.size()];
    for (int i = 0; i < totals.size(); i++) {
      newTotals[i] = totals.get(i).code;
    }
    return setTotals(newTotals);
  }

  /**
   * Returns the label for the specified column
   * @param col specified column
   * @return the string label for this column. Guaranteed to return a non-null string.
   */
  public String getLabel(int col) {
    // An index that is negative or out of range, a null array and a null entry all give "", so
    // callers never have to check for null.
    return (col < 0 || labels == null || col >= labels.length || labels[col] == null) ?
        "" : labels[col];
  }

  /**
   * @return the alignment for the specified column
   */
  public byte getAlignment(int col) {
    return (col < 0 || align == null || col >= align.length) ? ALIGN_LEFT : align[col];
  }

  /**
   * @return the color for the specified column
   */
  public byte getColor(int col) {
    return (col < 0 || color == null || col >= color.length) ? COLOR_BLACK : color[col];
  }

  /**
   * @return the total type to associate with the specified column
   */
  public byte getTotal(int col) {
    return (col < 0 || total == null || col >= total.length) ? TOTAL_NONE : total[col];
  }

  /**
   * @return the style for the specified column
   */
  public byte getStyle(int col) {
    return (col < 0 || style == null || col >= style.length) ? STYLE_PLAIN : style[col];
  }

  /**
   * @return an object associated with the row, such as a transaction, account, category, etc
   */
  public Object getReference() {
    return reference;
  }

  /**
   * @param newReference a reference object to associate with this row
   */
  public void setReference(Object newReference) {
    this.reference = newReference;
  }

  public RecordRow setReferenceObject(Object newReference) {
    this.setReference(newReference);
    return this;
  }

  /**
   * This is a separate instance from BLANK_ROW and is created lazily without synchronization. Two
   * threads calling at the same time could each build their own instance.
   */
  private static RecordRow blank;

  /**
   * @return the blank row
   */
  public static RecordRow blankRow() {
    if (blank == null) {
      blank = new RecordRow(null, null, null, null, null);
    }
    return blank;
  }

  public static RecordRow newRow() {
    return new RecordRow();
  }

  /**
   * An empty labels array yields just the prefix. A null label prints as "null".
   */
  public String toString() {
    if (this.labels == null)
      return "RecordRow:<no fields>";
    StringBuilder sb = new StringBuilder("ReportRow:");
    for (String label : labels) {
      sb.append(label).append('|');
    }
    return sb.toString();
  }

  public enum Style {
    PLAIN(RecordRow.STYLE_PLAIN),
    BOLD(RecordRow.STYLE_BOLD),
    ITALIC(RecordRow.STYLE_ITALIC);
    private byte code;

    Style(byte code) {
      this.code = code;
    }

    /**
     * Any code that is not recognised maps to PLAIN, the same default getStyle uses.
     */
    public static Style styleForCode(byte code) {
      return switch (code) {
        case RecordRow.STYLE_BOLD -> BOLD;
        case RecordRow.STYLE_ITALIC -> ITALIC;
        default -> PLAIN;
      };

    }
  }

  public enum Alignment {
    LEFT(RecordRow.ALIGN_LEFT),
    RIGHT(RecordRow.ALIGN_RIGHT),
    CENTER(RecordRow.ALIGN_CENTER);
    private byte code;

    Alignment(byte code) {
      this.code = code;
    }

    /**
     * Any code that is not recognised maps to LEFT, the same default getAlignment uses.
     */
    public static Alignment alignmentForCode(byte code) {
      return switch (code) {
        case RecordRow.ALIGN_RIGHT -> RIGHT;
        case RecordRow.ALIGN_CENTER -> CENTER;
        default -> LEFT;
      };
    }
  }

  public enum Total {
    NONE(RecordRow.TOTAL_NONE),
    SUBTOTAL(RecordRow.TOTAL_SUBTOTAL),
    GRAND(RecordRow.TOTAL_GRANDTOTAL);

    private byte code;

    Total(byte code) {
      this.code = code;
    }

    /**
     * Any code that is not recognised maps to NONE, the same default getTotal uses.
     */
    public static Total totalForCode(byte code) {
      return switch (code) {
        case RecordRow.TOTAL_SUBTOTAL -> SUBTOTAL;
        case RecordRow.TOTAL_GRANDTOTAL -> GRAND;
        default -> NONE;
      };
    }
  }
}
