package com.pelnovia.apps.md.controller.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

/**
 * One entry of a synced transaction log (a ".txn" file in the sync folder), read by SyncTxnReaderX.
 * Each entry is one line in the form the SyncStateWriter uses: the entry type ("add.txn",
 * "mod.txn", "del.txn", "info", ...), a colon, then URL-encoded key=value pairs joined by '&'.
 * Blank lines and the trailing whitespace padding are skipped.
 */
public class SyncTxn {
    String txnType = null;
    final LinkedHashMap<String, String> attributes = new LinkedHashMap<>();

    /**
     * Reads the next entry from the stream, replacing this entry's type and attributes.
     * Returns false when the stream holds no more entries.
     */
    public boolean readAttributes(InputStream in) throws IOException {
        String line;
        // Lines that hold only whitespace are skipped as well. Reaching the end of the stream here
        // returns false.
        do {
            line = readLine(in);
            if (line == null) return false;
            line = line.trim();
        } while (line.isEmpty());

        // Cleared only once a line is found, so at the end of the stream the previous entry's type
        // and attributes stay.
        attributes.clear();
        int colon = line.indexOf(':');
        txnType = colon < 0 ? line : line.substring(0, colon);
        // A line with no colon is a bare type, e.g. "info" gives type "info" and no attributes.
        if (colon < 0) return true;
        // A key without '=' maps to "". A repeated key keeps its first position but takes the last
        // value, so "a=1&b&a=2" gives a=2, b="".
        for (String pair : line.substring(colon + 1).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // '+' becomes a space and %XX sequences are decoded as UTF-8. A malformed % sequence
            // throws IllegalArgumentException.
            attributes.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return true;
    }

    /** Reads up to the next newline (not included); null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // Bytes are collected first so that multi-byte UTF-8 characters are decoded whole. A '\r'
        // before '\n' stays in the line and is removed by trim.
        while ((b = in.read()) >= 0 && b != '\n') {
            bytes.write(b);
        }
        // A last line with no newline is still returned; null comes only from an empty read at the
        // end.
        if (b < 0 && bytes.size() == 0) return null;
        return bytes.toString(StandardCharsets.UTF_8);
    }

    public String getStr(String key, String defaultValue) {
        String value = attributes.get(key);
        return value == null ? defaultValue : value;
    }

    public long getLong(String key, long defaultValue) {
        try {
            // A missing key parses "" and falls back to defaultValue, as does a value out of
            // range.
            return Long.parseLong(getStr(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getStr(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public String toString() {
        // Before any entry has been read, the type prints as "null".
        StringBuilder sb = new StringBuilder(String.valueOf(txnType)).append(':');
        String sep = "";
        for (java.util.Map.Entry<String, String> entry : attributes.entrySet()) {
            sb.append(sep).append(entry.getKey()).append('=').append(entry.getValue());
            sep = "&";
        }
        return sb.toString();
    }
}
