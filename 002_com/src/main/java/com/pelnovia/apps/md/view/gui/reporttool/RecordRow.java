/*
 * Holds one report line as parallel per-column arrays of label text, alignment, color, style and
 * total kind, plus an optional attached object. Rows are built either with the five-array
 * constructor or with newRow and the chaining setters. Renderers read each cell back through the
 * getters, which fall back to a default whenever an array is absent or too short.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

public class RecordRow {
    /** A convenience object for making blank lines in reports.  This way they
     all refer to the same object.   Make sure it stays empty! */
    public static final RecordRow BLANK_ROW = new RecordRow(null, null, null, null, null);

    public static final byte COLOR_BLACK = (byte) 1;
    public static final byte COLOR_RED   = (byte) 2;
    public static final byte COLOR_BLUE  = (byte) 4;
    public static final byte COLOR_GRAY  = (byte) 5;

    public static final byte ALIGN_LEFT   = (byte) 1;
    public static final byte ALIGN_RIGHT  = (byte) 2;
    public static final byte ALIGN_CENTER = (byte) 4;

    public static final byte STYLE_PLAIN  = (byte) 1;
    public static final byte STYLE_BOLD   = (byte) 2;
    public static final byte STYLE_ITALIC = (byte) 4;

    public static final byte TOTAL_NONE = (byte) 0;
    public static final byte TOTAL_SUBTOTAL = (byte) 1;
    public static final byte TOTAL_GRANDTOTAL = (byte) 2;

    /**
     * Index i of each array describes column i; the arrays may be null or differ in length, and
     * the getters cover the gaps.
     */
    String[] labels = null;
	byte[] align = null;
	byte[] color = null;
	byte[] style = null;
    byte[] total = null;

	Object reference = null;
    
    public RecordRow(String[] labels, byte[] align, byte[] color,
                     byte[] style, byte[] total) {
        this.labels = labels;
        this.align = align;
        this.color = color;
        this.style = style;
        this.total = total;
    }

    public RecordRow() {
        
    }

    /**
     * Stores the caller's array itself rather than a copy and returns this row, so calls can be
     * chained, as in newRow().setLabels(l).setStyles(s).
     */
    public RecordRow setLabels(String[] l) {
        this.labels = l;
        return this;
    }

    
    public RecordRow setAlignments(byte[] a) {
        this.align = a;
        return this;
    }
    
    public RecordRow setColors(byte[] c) {
        this.color = c;
        return this;
    }
    
    
    public RecordRow setStyles(byte[] s) {
        this.style = s;
        return this;
    }
    
    public RecordRow setTotals(byte[] t) {
        this.total = t;
        return this;
    }
    
    public String getLabel(int col) {
        // Never returns null: a negative index, a missing array, an index past the end or a null
        // entry all give an empty string.
        if(col < 0 || labels == null || col >= labels.length || labels[col] == null) {
            return "";
        }
        
        return labels[col];
    }
    
    public byte getAlignment(int col) {
        // Out-of-range columns read as left aligned; the color, total and style getters below
        // follow the same pattern, giving black, no total and plain.
        if(col < 0 || align == null || col >= align.length) {
            return ALIGN_LEFT;
        }
        
        return align[col];
    }
    
    public byte getColor(int col) {
        if(col < 0 || color == null || col >= color.length) {
            return COLOR_BLACK;
        }
        return color[col];
    }
    
    public byte getTotal(int col) {
        if(col < 0 || total == null || col >= total.length) {
            return TOTAL_NONE;
        }
        
        return total[col];
    }
    
    public byte getStyle(int col) {
        if(col < 0 || style == null || col >= style.length) {
            return STYLE_PLAIN;
        }
        
        return style[col];
    }
    
    public Object getReference() {
        return reference;
    }
    
    public void setReference(Object r) {
        this.reference = r;
    }
    
    private static RecordRow blank = null;
    /**
     * Creates one shared empty row on the first call and returns that same instance on every later
     * call.
     */
    public final static RecordRow blankRow() {
        if(blank == null) {
            blank = new RecordRow(null, null, null, null, null);
        }
        return blank;
    }
    
    public static RecordRow newRow() {
		return new RecordRow();
	}

    /** For debugging ... will print the row labels */
    public String toString() {
        if(labels == null) {
            return "RecordRow:<no fields>";
        }
        StringBuilder buf = new StringBuilder();
        buf.append("ReportRow:");
        // Each label is followed by a bar, so labels {"a","b"} print as ReportRow:a|b|, and a null
        // entry prints as null.
        for (int i = 0; i < labels.length; i++) {
            buf.append(labels[i]);
            buf.append('|');
        }
        return buf.toString();
    }
}
