/*
 * Stores a labeled map of string keys to string values and serializes it as one text line: the
 * escaped label, a colon, then key=value items joined by '&' and ended by a newline. The put
 * overloads flatten nested maps and lists into dotted keys, so a list under "items" becomes
 * "items.0", "items.1", and so on. getSubset, getSublist and getStringList rebuild those shapes by
 * prefix. Putting null removes a key instead of storing it. readSet parses the line back, with a
 * byte-based reader for streams and a char-based one for Readers, both undoing the %XX escapes
 * that writeEscapedTxt adds.
 */
package com.zaltaria.tiksync;

import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A labeled list of key-value pairs that can be read from and written to a stream.
 */
public class SyncRecord extends HashMap<String, String> {

    /**
     * Never null, because setLabel turns null into the empty string.
     */
    private String label = ""; //$NON-NLS-1$

    public String getLabel() {
        return label;
    }

    public void setLabel(String newLabel) {
        // don't allow null label
        if (newLabel == null)
            newLabel = ""; //$NON-NLS-1$
        // Interned, so records read with equal labels share one String instance.
        label = newLabel.intern();
    }

    /**
     * Turns a list into a record keyed by position: element i goes under key "i", and nested maps
     * or lists are converted recursively. Unlike put(String, List), a null element is kept here as
     * the text "null" and still takes an index.
     */
    public static SyncRecord createFrom(List list) {
        SyncRecord dict = new SyncRecord();
        int i = 0;
        for (Object val : list) {
            if (val instanceof Map) {
                // createFrom returns a SyncRecord, so this resolves to put(String, SyncRecord),
                // which stores the child as dotted keys such as "0.name".
                dict.put(String.valueOf(i), createFrom((Map)val));
            } else if (val instanceof List) {
                dict.put(String.valueOf(i), createFrom((List)val));
            } else {
                dict.put(String.valueOf(i), String.valueOf(val));
            }
            i++;
        }
        return dict;
    }

    /**
     * Copies a map into a new record. List and map values are flattened into dotted keys, other
     * values are stored as their text, and null values are dropped.
     */
    public static SyncRecord createFrom(Map map) {
        SyncRecord dict = new SyncRecord();
        for (Object key : map.keySet()) {
            Object val = map.get(key);
            if (val instanceof List) {
                // The casts matter because put overloads are chosen by static type; without them
                // these values would go to put(String, Object) and be stored as one String.valueOf
                // text.
                dict.put(String.valueOf(key), (List)val);
            } else if (val instanceof Map) {
                dict.put(String.valueOf(key), (Map)val);
            } else {
                dict.put(key.toString(), val);
            }
        }
        return dict;
    }

    /**
     * Stores a list as key.0, key.1, and so on, after removing everything previously stored under
     * "key.". Null elements are skipped without using an index, so [a, null, b] under "k" gives
     * k.0=a and k.1=b. This keeps indexes dense for getStringList and getSublist, which stop at
     * the first gap. A null list only clears the old entries.
     */
    public void put(String key, List list) {
        removeSubset(key);

        if (list == null)
            return;

        key += '.';
        int i = 0;
        for (Object val : list) {
            if (val == null) {
                continue;
            }
            if (val instanceof Map) {
                put(key + i, (Map)val);
            } else if (val instanceof List) {
                put(key + i, (List)val);
            } else {
                // Scalars go through put(String, Object), which stores String.valueOf of the
                // value.
                put(key + i, val);
            }
            i++;
        }
    }

    /**
     * Removes every key starting with subset + ".", so removeSubset("a") drops "a.x" and "a.0.y"
     * but keeps "a" and "ab.x". Removing through the iterator lets the key set change while it is
     * being walked.
     */
    public void removeSubset(String subset) {
        if (subset == null) {
            return;
        }
        subset += ".";
        Iterator<String> keys = this.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.startsWith(subset))
                keys.remove();
        }
    }

    /**
     * Routes the record through the Map overload; the record's label is not stored.
     */
    public void put(String key, SyncRecord dict) {
        put(key, (Map)dict);
    }

    /**
     * Flattens a map under key: for key "r" and {"x": {"y": 1}}, old "r." entries are removed and
     * "r.x.y"="1" is stored. Each value is dispatched by type, as in put(String, List).
     */
    public void put(String key, Map dict) {
        removeSubset(key);

        // check for null arguments
        if (dict == null)
            return;

        key += '.';
        for (Object skey : dict.keySet()) {
            Object sval = dict.get(skey);
            if (sval instanceof Map) {
                put(key + skey, (Map)sval);
            } else if (sval instanceof List) {
                put(key + skey, (List)sval);
            } else {
                put(key + skey, sval);
            }
        }
    }

    /**
     * Returns the previous value. A null value removes the key instead of being stored.
     */
    public String put(String key, String value) {
        // don't allow null values
        if (value == null)
            return remove(key);
        else
            return super.put(key, value);
    }

    public void put(String key, StreamVector value) {
        put(key, (List)value);
    }

    /**
     * Catch-all for values with no more specific overload; stores String.valueOf(value), so an
     * enum is saved as its toString text.
     */
    public void put(String key, Object value) {
        if (value == null)
            remove(key);
        else
            put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, double value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    /**
     * Stores the array as comma-joined text, which getIntArray splits again; for example, {3, 10,
     * 7} becomes "3,10,7". A null array removes the key.
     */
    public void put(String key, int[] value) {
        if (value == null) {
            remove(key);
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i : value) {
                if (sb.length() != 0)
                    sb.append(',');
                sb.append(i);
            }
            put(key, sb.toString());
        }
    }

    /**
     * Allows us to set a true/false flag in this SyncRecord
     */
    public void put(String key, boolean value) {
        // getBoolean reads "1" and "0" back, along with t/f and y/n forms.
        put(key, value ? "1" : "0");
    }

    /** The stored text of a boolean, as put(String, boolean) writes it. */
    public static String stringValueFor(boolean value) {
        return value ? "1" : "0";
    }

    /** Writes the record as UTF-8 text, in the same form as writeSet(Writer). */
    public void writeSet(okio.BufferedSink sink) throws IOException {
        // The whole line is built in memory, then written as UTF-8.
        StringWriter sw = new StringWriter();
        writeSet(sw);
        sink.writeUtf8(sw.toString());
    }

    /** The record as UTF-8 text in a buffer, ready to be written to a sync file. */
    public okio.Buffer getBuffer() throws IOException {
        okio.Buffer buffer = new okio.Buffer();
        writeSet(buffer);
        return buffer;
    }

    /** Reads the next record from the source, as readSet(InputStream) does. */
    public boolean readSet(okio.BufferedSource in) throws IOException {
        // Uses the byte-based reader, so escaped bytes are decoded as UTF-8.
        return readSet(in.inputStream());
    }

    /** @return the value, or null when the key is missing or not a number */
    public Integer getInt(String key) {
        // Parses twice with different defaults to tell a real value from a failed parse. "abc"
        // gives 0 and 1, so null is returned; "0" gives 0 both times, so 0 is returned.
        return get(key) == null ? null : getInt(key, 0) == 0 && getInt(key, 1) == 1 ? null : getInt(key, 0);
    }

    /** @return the value, or null when the key is missing or not a number */
    public Long getLong(String key) {
        // Uses the same two-default check as getInt(String), with long parsing.
        return get(key) == null ? null : getLong(key, 0) == 0 && getLong(key, 1) == 1 ? null : getLong(key, 0);
    }

    /** @return the value, or null when the key is missing or not a boolean */
    public Boolean getBoolean(String key) {
        // Treats the value as a boolean only when both defaults give the same answer. "yes" gives
        // true twice and returns true; "maybe" or a blank string give false and true, so null is
        // returned.
        return get(key) == null ? null : getBoolean(key, false) == getBoolean(key, true) ? getBoolean(key, false) : null;
    }

    /** @return the value, or null when the key is missing */
    public String getString(String key) {
        return get(key);
    }

    /**
     * Serializes the label and key-value pairs to a writer as a single line.
     */
    public synchronized void writeSet(Writer pw) throws IOException {
        // Escaping keeps '&', '=' and newlines out of the text. Colons are not escaped, because
        // the reader only treats the first colon as the end of the label.
        writeEscapedTxt(pw, label);
        pw.write(':');

        boolean firstItem = true;
        // Keys follow the HashMap's iteration order, which is neither sorted nor insertion order.
        for (String key : this.keySet()) {
            if (!firstItem)
                pw.write('&');
            firstItem = false;

            writeEscapedTxt(pw, key);
            String val = get(key);
            // A key without a value is written bare, and the readers store such a key with an
            // empty value.
            if (val != null) {
                pw.write('=');
                writeEscapedTxt(pw, val);
            }
        }
        pw.write('\n');
    }

    /**
     * Reads one line into this record, clearing it first. It returns true when the line ended with
     * a newline and false at end of stream, so callers can loop until false. A last line without a
     * newline is still parsed but reports false.
     */
    public boolean readSet(InputStream ins) throws IOException {
        this.clear();
        setLabel("");
        int inChar;
        // Skips leading whitespace, including blank lines between records; end of stream here
        // means there is no record at all.
        do {
            inChar = ins.read();
            if (inChar < 0)
                return false;
        } while (Character.isWhitespace((char)inChar));

        ByteArrayOutputStream bout = new ByteArrayOutputStream(256);
        while (true) {
            if (inChar < 0) {
                if (bout.size() > 0)
                    setLabel(unescapeAndDecodeUTF8(bout.toByteArray()));
                bout.reset();
                return false;
            }

            // A line with no colon is a label-only record: "Header\n" gives label "Header" and no
            // entries.
            if (inChar == '\n') {
                setLabel(unescapeAndDecodeUTF8(bout.toByteArray()));
                bout.reset();
                return true;
            }

            if (inChar == ':') {
                setLabel(unescapeAndDecodeUTF8(bout.toByteArray()));
                bout.reset();
                break;
            }

            bout.write((byte)inChar);
            inChar = ins.read();
        }

        String key = null;
        bout.reset();
        // Splits the rest of the line: the first '=' of each item ends its key, later '=' bytes
        // stay in the value, and '&' ends the item. An item with no '=' gets an empty value, so
        // "a=1&flag" gives a="1" and flag="".
        while (true) {
            inChar = ins.read();
            if (inChar == '\n' || inChar < 0)
                break;

            if (key == null && inChar == '=') {
                key = unescapeAndDecodeUTF8(bout.toByteArray());
                bout.reset();
            } else if (inChar == '&') {
                if (key == null) {
                    put(unescapeAndDecodeUTF8(bout.toByteArray()).intern(), "");
                    bout.reset();
                } else {
                    put(key.intern(), unescapeAndDecodeUTF8(bout.toByteArray()));
                    bout.reset();
                    key = null;
                }
            } else {
                bout.write((byte)inChar);
            }
        }

        // Stores the item still open at end of line; a line ending right after the colon yields an
        // empty key with an empty value.
        if (key == null) {
            put(unescapeAndDecodeUTF8(bout.toByteArray()).intern(), "");
            bout.reset();
        } else {
            put(key, unescapeAndDecodeUTF8(bout.toByteArray()));
            bout.reset();
            key = null;
        }

        return inChar == '\n';
    }

    /**
     * Uses the same line format as readSet(InputStream), but over characters, with escapes undone
     * by unescapeAndReset instead of UTF-8 byte decoding.
     */
    public boolean readSet(Reader in) throws IOException {
        this.clear();
        setLabel("");
        // skip leading whitespace
        int inChar;
        do {
            inChar = in.read();
            if (inChar < 0)
                return false;
        } while (Character.isWhitespace((char)inChar));

        StringBuilder sb = new StringBuilder();

        while (true) {
            if (inChar < 0) {
                if (sb.length() > 0)
                    setLabel(sb.toString());
                return false;
            }

            if (inChar == '\n') {
                setLabel(sb.toString());
                return true;
            }

            if (inChar == ':') {
                setLabel(sb.toString());
                sb.setLength(0);
                break;
            }

            sb.append((char)inChar);
            inChar = in.read();
        }

        String key = null;
        sb.setLength(0);
        while (true) {
            inChar = in.read();
            if (inChar == '\n' || inChar < 0)
                break;

            if (key == null && inChar == '=') {
                // unescapeAndReset also empties the builder, ready for the value.
                key = unescapeAndReset(sb);
            } else if (inChar == '&') {
                if (key == null) {
                    put(unescapeAndReset(sb).intern(), "");
                } else {
                    put(key, unescapeAndReset(sb));
                    key = null;
                }
            } else {
                sb.append((char)inChar);
            }
        }

        if (key == null)
            put(unescapeAndReset(sb).intern(), "");
        else {
            put(key.intern(), unescapeAndReset(sb));
            key = null;
        }

        return inChar == '\n';
    }

    public void printHumanReadableContents(PrintStream out) {
        out.println("label: " + label); //$NON-NLS-1$
        for (String key : this.keySet()) {
            out.println("  " + key + ": " + get(key)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    //
    // HELPER METHODS
    //

    private static final String decodeUTF8(byte[] buf) {
        try {
            return new String(buf, "UTF8");
        } catch (UnsupportedEncodingException uee) {
            return new String(buf);
        }
    }

    private static final String unescapeAndDecodeUTF8(byte[] buf) {
        return unescapeAndDecodeUTF8(buf, 0, buf.length);
    }

    /**
     * Undoes %XX escapes in place, packing the decoded bytes at the front of the range so buf is
     * changed, then decodes them as UTF-8. For the bytes "a%26b", "%26" becomes the byte 0x26 and
     * the result is "a&b". A '%' without two more bytes after it in buf is copied as is.
     */
    public static final String unescapeAndDecodeUTF8(byte[] buf, int origStart, int explicitLength) {
        int blen = explicitLength;
        int strLoc = origStart;
        int strLen = blen;

        // copy the underlying array, but with escaped characters removed
        for (int i = origStart; i < origStart + blen; i++) {
            byte b = buf[i];
            if (b == '%' && i + 2 < buf.length) {
                buf[strLoc++] = decodeHexBytes(buf[i + 1], buf[i + 2]);
                i += 2;
                // Each escape shrinks the output by two bytes, and strLen tracks this for the
                // final String length.
                strLen -= 2;
            } else {
                buf[strLoc++] = b;
            }
        }

        try {
            return new String(buf, origStart, strLen, "UTF8");
        } catch (UnsupportedEncodingException uee) {
            return new String(buf, origStart, strLen);
        }
    }

    /**
     * Replaces each %XX with its character in the builder, narrows every character to one byte,
     * and builds a String with the platform charset. The builder is left empty for the next token.
     */
    private static final String unescapeAndReset(StringBuilder sb) {
        int strLen = sb.length();
        byte[] buf = new byte[strLen];
        int bufLoc = 0;
        for (int strLoc = 0; strLoc < strLen; strLoc++) {
            char ch = sb.charAt(strLoc);
            if (ch == '%' && strLoc + 2 < strLen) {
                ch = decodeHexChar(sb.charAt(strLoc + 1), sb.charAt(strLoc + 2));
                sb.setCharAt(strLoc, ch);
                // Deleting the two hex digits leaves strLoc on the decoded character, and strLen
                // shrinks to match the builder.
                sb.delete(strLoc + 1, strLoc + 3);
                strLen -= 2;
            }
            buf[bufLoc++] = (byte)ch;
        }
        sb.setLength(0);

        return new String(buf, 0, bufLoc);
    }

    private static final char[] HEX = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Maps each hex digit to 0-15 and joins them; for example, '2' and '6' give 2 << 4 | 6 = 0x26,
     * the '&' character. Letters are accepted in either case, and other characters are not
     * checked.
     */
    private static final char decodeHexChar(char ch1, char ch2) {
        ch1 = (char)(ch1 >= '0' && ch1 <= '9' ? ch1 - '0' : ch1 >= 'a' && ch1 <= 'z' ? ch1 - 'a' + 10
            : ch1 - 'A' + 10);
        ch2 = (char)(ch2 >= '0' && ch2 <= '9' ? ch2 - '0' : ch2 >= 'a' && ch2 <= 'z' ? ch2 - 'a' + 10
            : ch2 - 'A' + 10);
        return (char)(ch1 << 4 | ch2);
    }
    
    /**
     * Byte version of decodeHexChar, used on raw stream bytes.
     */
    private static final byte decodeHexBytes(byte ch1, byte ch2) {
        int i1 = ch1 >= '0' && ch1 <= '9' ? ch1 - '0' : ch1 >= 'a' && ch1 <= 'z' ? ch1 - 'a' + 10 : ch1 - 'A'
            + 10;
        int i2 = ch2 >= '0' && ch2 <= '9' ? ch2 - '0' : ch2 >= 'a' && ch2 <= 'z' ? ch2 - 'a' + 10 : ch2 - 'A'
            + 10;
        return (byte)(i1 << 4 | i2);
    }

    /**
     * Escapes the separators and '%' itself, so escapes stay unambiguous; '&' becomes "%26" from
     * its nibbles 2 and 6. All other characters, including non-ASCII ones, are written unchanged.
     */
    private static final void writeEscapedTxt(Writer out, String str) throws IOException {
        int strlen = str.length();

        for (int i = 0; i < strlen; i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case '\n':
                case '\r':
                case '&':
                case '=':
                case ';':
                case '?':
                case '%':
                    out.write('%');
                    out.write(HEX[(ch & 0xf0) >>> 4]);
                    out.write(HEX[ch & 0x0f]);
                    break;
                default:
                    out.write(ch);
            }
        }
    }

    /**
     * Rebuilds a nested record. If a value is stored directly under label, it is parsed as one
     * encoded line. Otherwise, or if parsing throws, each key starting with label + "." is copied
     * without that prefix, so "r.x.y" under "r" becomes "x.y".
     */
    public synchronized SyncRecord getSubset(String label) {
        SyncRecord kvp = new SyncRecord();

        // a value stored directly under the prefix is parsed as an encoded record
        String sublistString = getStr(label, null);
        if (sublistString != null) {
            try {
                kvp.readSet(new StringReader(sublistString));
                return kvp;
            } catch (Exception e) {
                System.err.println("unable to parse subset: " + e); // Don't
                // internationalize
            }
        }

        label += '.';
        for (String key : this.keySet()) {
            if (key.startsWith(label)) {
                String val = get(key);
                key = key.substring(label.length());
                kvp.put(key, val);
            }
        }
        return kvp;
    }

    /**
     * Reads label.0, label.1, and so on until the first missing index, so the list is empty when
     * label.0 is absent.
     */
    public List<String> getStringList(String label) {
        int i = 0;
        ArrayList<String> list = new ArrayList<String>();
        label += '.';
        while (true) {
            String val = getString(label + i, null);
            if (val == null)
                break;
            list.add(val);
            i++;
        }
        return list;
    }

    /**
     * Stops at the first empty subset, matching the dense indexes that put(String, List) writes.
     */
    public List<SyncRecord> getSublist(String label) {
        int i = 0;

        ArrayList<SyncRecord> list = new ArrayList<>();
        while (true) {
            SyncRecord val = getSubset(label + '.' + i);
            i++;
            if (val.size() <= 0)
                break;
            list.add(val);
        }

        return list;
    }

    public int getInt(String key, int dval) {
        String val = get(key);
        if (val == null)
            return dval;
        try {
            return Integer.parseInt(val);
        } catch (Throwable t) {
            return dval;
        }
    }

    /**
     * A missing key gives an empty array, and a field that does not parse becomes 0.
     */
    public int[] getIntArray(String key) {
        String val = get(key);
        if (val == null) {
            return new int[0];
        }
        int[] fields = new int[StringUtils.countFields(val, ',')];
        for (int i = 0; i < fields.length; i++) {
            try {
                fields[i] = Integer.parseInt(StringUtils.fieldIndex(val, ',', i));
            } catch (Throwable t) {
                fields[i] = 0;
            }
        }
        return fields;
    }

    public long getLong(String key, long dval) {
        String val = get(key);
        if (val == null)
            return dval;
        try {
            return Long.parseLong(val);
        } catch (Throwable t) {
            return dval;
        }
    }

    public double getDouble(String key, double dval) {
        String val = get(key);
        if (val == null)
            return dval;
        try {
            return Double.parseDouble(val);
        } catch (Throwable t) {
            return dval;
        }
    }

    /**
     * Looks only at the first non-blank character: t, y or 1 mean true and f, n or 0 mean false,
     * in either case. Anything else returns dval.
     */
    public boolean getBoolean(String key, boolean dval) {
        String val = get(key);

        if (val == null)
            return dval;
        val = val.trim();

        if (val.length() <= 0)
            return dval;
        switch (val.charAt(0)) {
            case 't': // true
            case 'T':
            case 'y': // yes
            case 'Y':
            case '1':
                return true;
            case 'f': // false
            case 'F':
            case 'n': // no
            case 'N':
            case '0':
                return false;
        }
        return dval;
    }

    /**
     * Copies the label and entries into a new record; the values are Strings, so later puts on
     * either record leave the other unchanged.
     */
    public SyncRecord clone() {
        SyncRecord copy = new SyncRecord();
        copy.setLabel(getLabel());
        copy.putAll(this);
        return copy;
    }

    public String getString(String key, String dval) {
        String val = get(key);
        return (val == null ? dval : val);
    }

    public String getStr(String key, String dval) {
        return getString(key, dval);
    }

    /**
     * Errors are printed to standard error, and whatever text was written so far is returned.
     */
    public String writeToString() {
        StringWriter sw = new StringWriter();
        try {
            writeSet(sw);
        } catch (Exception e) {
            System.err.println("really bad: unable to format a KVPair: " + e); // Don't
            // internationalize
        }
        return sw.toString();
    }

    /**
     * Flushing before reading the array pushes out characters the writer still buffers.
     */
    public byte[] writeToBytes() throws IOException {
        ByteArrayOutputStream infoByteOut = new ByteArrayOutputStream();
        OutputStreamWriter infoWriter = new OutputStreamWriter(infoByteOut, "UTF8");
        writeSet(infoWriter);
        infoWriter.flush();
        infoWriter.close();
        return infoByteOut.toByteArray();
    }

    @Override
    public String toString() {
        // Drops the final newline that writeSet always writes.
        String str = writeToString();
        return str.substring(0, str.length() - 1);
    }

    public String toMultilineHumanReadableString() {
        StringBuilder sb = new StringBuilder();
        // Appending a newline and then trimming removes surrounding whitespace, so an empty or
        // blank label adds no header line.
        String label = getLabel() + "\n"; // TODO: internationalize
        label = label.trim();
        sb.append(label);
        if (label.length() > 0)
            sb.append('\n');

        // Sorted, unlike writeSet, so the display order is stable.
        ArrayList<String> keys = new ArrayList<String>(keySet());
        Collections.sort(keys);
        for (String key : keys) {
            sb.append(key).append(": ").append(getString(key, null)).append('\n'); // TODO:
            // internationalize
        }

        return sb.toString();
    }

}
