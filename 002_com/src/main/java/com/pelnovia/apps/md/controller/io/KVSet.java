package com.pelnovia.apps.md.controller.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An implementation of a collection of Key/Value pairs with a label,
 * serializable to and from a single escaped line of text.
 */
public class KVSet {

    /** List backing this KVSet. */
    List<KVPair>                set;

    private String              label;


    /**
     * Construct an empty KVSet
     */
    public KVSet(String label) {
        set = new ArrayList<KVPair>();
        this.label = label;
    }

    public KVSet() {
        this("misc");
    }

    /**
     * Get the current label for this KVSet.
     *
     * @return  the label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set the label on this KVSet.
     *
     * @param newLabel  new label to use.  A <code>null</code> value is
     *                  equivalent to specifying the empty String ("").
     */
    public void setLabel(String newLabel) {
        if (newLabel == null) { newLabel = ""; }
        label = newLabel;
    }

    /**
     * Add a KVPair into this set.  Note that no duplication checking is
     * performed.
     *
     * @param key   The String key.
     * @param value The String value.
     */
    public void add(String key, String value) {
        set.add(new KVPair(key, value));
    }

    /**
     * Intended to provide some namespace-grouping capabilities.  This method
     * adds the contents of the passed in <CODE>miniset</CODE> to the current
     * set with a namespacing prefix of name.
     *
     * @param name      a namespace
     * @param miniset   a KVSet to add into current set
     */
    public void add(String name, KVSet miniset) {
        // Each key from miniset is stored as name + "." + key, the same form that getSubset strips
        // off again.
        if (miniset == null) { return; }
        name += ".";
        int sz = miniset.size();
        for (int i=0; i<sz; i++) {
            KVPair pair = miniset.set.get(i);
            add(name+pair.key, pair.value);
        }
    }

    public void add(String key, long value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, double value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, int value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, boolean value) {
        // Booleans are written as "1" or "0", which getBoolean reads back.
        add(key, value ? "1" : "0");
    }

    /**
     * Removes every occurrence of a key.
     *
     * @param key   key to search on
     */
    public void remove(String key) {
        // Walking backward lets set.remove(i) run without skipping the element that shifts into
        // slot i.
        for (int i=set.size()-1; i>=0; i--) {
            KVPair pair = set.get(i);
            if (pair.key.equals(key)) {
                set.remove(i);
            }
        }
    }

    /**
     * Zap the current set; quick and easy.
     */
    public synchronized void clear() {
        set.clear();
    }

    /**
     * Returns the size of the current set
     *
     * @return  the number of KVPair entries in this set.
     */
    public int size() {
        return set.size();
    }

    /**
     * Serializes the current <CODE>KVSet</CODE> to a <CODE>Writer</CODE>.
     * <P>
     * This method does so in a synchronized manner.
     *
     * @param out   The <CODE>Writer</CODE> to serialize data to.
     * @throws IOException
     */
    public synchronized void writeSet(Writer out)
        throws IOException
    {
        KVPair      pair;

        // The label goes first and is always followed by ':', even with no pairs, so readSet can
        // split the label off at the first ':' it meets.
        writeEscapedTxt(out, label);
        out.write(':');

        int i=0;
        int numHeaders = set.size();
        while (i<numHeaders) {
            pair = set.get(i);

            // Pairs are joined by '&' with none before the first; an empty set writes just the
            // escaped label, ':' and the newline.
            if (i!=0) { out.write('&'); }
            writeEscapedTxt(out, pair.key);
            // A null value writes the key alone with no '='; readSet then reads it back with value
            // "" rather than null.
            if (pair.value != null) {
                out.write('=');
                writeEscapedTxt(out, pair.value);
            }
            i++;
        }
        out.write('\n');
    }

    /**
     * Parses the key-value string and adds it to the current <CODE>KVSet</CODE>.
     *
     * @param in    The serialized set of key/values.
     * @return      <CODE>true</CODE> if keys were successfully read,
     *              <CODE>false</CODE> if we reached <CODE>EOS</CODE> before
     *              finding any.
     * @throws IOException
     */
    public boolean readSet(Reader in)
        throws IOException
    {
        StringBuilder sb = new StringBuilder();
        String key = null;

        // skip leading whitespace
        set.clear();
        setLabel("");
        int inChar = -1;
        do {
            inChar = in.read();
            // End of stream before any non-whitespace character means there is no set to read.
            if (inChar < 0) { return false; }
        } while (Character.isWhitespace((char) inChar));

        while (true) {
            if (inChar < 0) {
                // End of stream before ':' keeps any text read so far as the label and leaves the
                // set with no pairs.
                if (sb.length() > 0) {
                    setLabel(sb.toString());
                    return true;
                } else {
                    return false;
                }
            }

            // a newline here ends a set that has only a label
            if (inChar == '\n') {
                setLabel(sb.toString());
                return true;
            }

            if (inChar == ':') {
                // save our label
                setLabel(sb.toString());
                sb.setLength(0);
                // Everything after the first ':' is pair data. Label text is not unescaped here,
                // so an escaped label comes back still in its escaped form.
                break;
            }

            sb.append((char) inChar);
            inChar = in.read();
        }


        while (true) {
            inChar = in.read();
            if (inChar == '\n' || inChar < 0) { break; }

            // Only the first raw '=' splits the key from the value; any later '=' stays part of
            // the value.
            if (key == null && inChar == '=') {
                key = unescapeAndReset(sb);
            } else if (inChar == '&') {
                if (key == null) {
                    // A key with no '=' is stored with value "", never null.
                    add(unescapeAndReset(sb), "");
                } else {
                    add(key, unescapeAndReset(sb));
                    key = null;
                }
            } else {
                sb.append((char) inChar);
            }
        }

        // The last pair has no trailing '&', so it is flushed here. An empty line after ':' still
        // adds one pair with an empty key and an empty value.
        if (key == null) {
            add(unescapeAndReset(sb), "");
        } else {
            add(key, unescapeAndReset(sb));
            key = null;
        }

        return true;
    }

    /**
     * Unescape a string, reset the
     * <CODE>StringBuilder</CODE> and return the resulting <CODE>String</CODE>.
     *
     * @param sb    <CODE>StringBuilder</CODE> to unescape
     * @return      unescape <CODE>String</CODE>
     */
    private static final String unescapeAndReset(StringBuilder sb) {
        char ch;
        int strLen = sb.length();
        int strLoc = 0;

        while (strLoc < strLen) {
            ch = sb.charAt(strLoc);

            // The strict '<' means a '%' needs two further characters after it before it is
            // decoded. At the very end of a value, as in "a%3D", the last escape is left as is,
            // because strLoc+2 equals strLen there.
            if (ch == '%' && strLoc+2 < strLen) {
                ch = decodeHexChar(sb.charAt(strLoc+1), sb.charAt(strLoc+2));
                sb.setCharAt(strLoc, ch);
                sb.delete(strLoc+1, strLoc+3); // drop the two hex digits
                // The buffer shrank by two, so the loop bound must shrink with it; strLoc then
                // moves past the decoded character.
                strLen -= 2;
            }
            strLoc++;
        }

        String val = sb.toString();
        sb.setLength(0);
        return val;
    }

    /** hex characters */
    private static final char[] HEX = { '0', '1', '2', '3', '4', '5', '6', '7',
                                        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Based on the two passed in hex characters, decode them to obtain the
     * original character.
     *
     * @param ch1   high four-bits
     * @param ch2   low four-bits
     * @return      the character decoded
     */
    private static final char decodeHexChar(char ch1, char ch2) {
        // Digits map to 0-9, lower-case letters to 10 and up, and anything else is treated as
        // upper-case. For example 'd' and 'D' both give 13, so "3D" decodes to 0x3D.
        ch1 = (char) ((ch1 >= '0' && ch1 <= '9')
                ? (ch1 - '0') : (ch1 >= 'a' && ch1 <= 'z')
                        ? (ch1 - 'a' + 10) : (ch1 - 'A' + 10));
        ch2 = (char) ((ch2 >= '0' && ch2 <= '9')
                ? (ch2 - '0') : (ch2 >= 'a' && ch2 <= 'z')
                        ? (ch2 - 'a' + 10) : (ch2 - 'A' + 10));

        return (char) ((ch1 << 4) | ch2);
    }

    /**
     * Serializes the current <CODE>String</CODE> to a <CODE>Writer</CODE>.
     *
     * @param out   The <CODE>Writer</CODE> to serialize data to.
     * @param str   The String to be serialized.
     * @throws IOException
     */
    private static final void writeEscapedTxt(Writer out, String str)
        throws IOException
    {
        int strlen;
        char ch;
        int i=0;

        strlen = str.length();
        while (i<strlen) {
            ch = str.charAt(i);

            // Each listed character becomes '%' and two upper-case hex digits, so none of '&', '='
            // or a newline can appear raw inside a key or value. For example '=' (0x3D) becomes
            // "%3D".
            switch (ch) {
                case '%':           // escape char
                case '?':
                case ';':
                case '&':           // pair separator
                case '=':           // key/value separator
                case '\n':          // set terminator
                case '\r':
                    out.write('%');
                    // Only the low eight bits are encoded, which covers every character in this
                    // list.
                    out.write(HEX[(ch & 0xF0)>>>4]);
                    out.write(HEX[ch & 0x0F]);
                    break;
                default:
                    out.write(ch);
                    break;
            }
            i++;
        }
    }

    /**
     * Find a subset of an existing KVSet.  Refer to notes on calling this
     * method on add(KVSet).
     *
     * @param prefix    keyspace to create a projection of
     * @return          a new KVSet with the keys prefixed with the
     *                  passed in keyspace removed and only those entries
     *                  from the existing set.
     */
    public synchronized KVSet getSubset(String prefix) {
        KVPair  pair;
        KVSet   subset = new KVSet(prefix);
        prefix += ".";

        // The loop runs backward, so the subset holds matching pairs in reverse order. The last
        // duplicate ends up first, and getters on the subset then find the first-added one.
        for (int i=set.size()-1; i>=0; i--) {
            pair = set.get(i);

            if (pair.key.startsWith(prefix)) {
                // The prefix and its dot are removed, so "a.b" taken with prefix "a" becomes "b".
                subset.add(pair.key.substring(prefix.length()), pair.value);
            }
        }

        return subset;
    }

    /**
     * Searches for the last occurrence of a key, converts the String value
     * to an <I>int</I> and returns it.
     *
     * @param key           key to search on
     * @param defaultValue  default value if key nor found nor properly
     *                      converted
     * @return              integer value of key if found, default value
     *                      otherwise
     */
    public int getInt(String key, int defaultValue) {

        KVPair pair;

        // Lookups scan from the end, so when a key was added more than once the value added last
        // wins.
        for (int i=set.size()-1; i>=0; i--) {
            pair= set.get(i);
            if (pair.key.equals(key)) {
                try {
                    return Integer.parseInt(pair.value);
                } catch (Exception e) {
                    System.err.println(
                        "encountered bad integer: "+pair.value );                }
                // A value that will not parse returns the default at once; earlier duplicates of
                // the same key are not tried.
                return defaultValue;
            }
        }

        return defaultValue;
    }

    /**
     * Searches for the last occurrence of a key, converts the String value
     * to an <I>long</I> and returns it.<BR>
     *
     * @param key           key to search on
     * @param defaultValue  default value if key nor found nor properly converted
     * @return              long value of key if found, default value otherwise
     */
    public long getLong(String key, long defaultValue) {
        KVPair pair;

        for (int i=set.size()-1; i>=0; i--) {
            pair= set.get(i);
            if (pair.key.equals(key)) {
                try {
                    return Long.parseLong(pair.value);
                } catch (Exception e) {
                    System.err.println("encountered bad integer: "+pair.value);
                }
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Searches for the last occurrence of a key, converts the String value
     * to a <I>double</I> and returns it.
     *
     * @param key           key to search on
     * @param defaultValue  default value if key not found nor properly converted
     * @return              double value of key if found, default value
     *                      otherwise.
     */
    public double getDouble(String key, double defaultValue) {

        KVPair pair;

        for (int i=set.size()-1; i>=0; i--) {
            pair= set.get(i);
            if (pair.key.equals(key)) {
                try {
                    return Double.valueOf(pair.value).doubleValue();
                } catch (Exception e) {
                    System.err.println("encountered bad integer: "+pair.value);
                }
                return defaultValue;
            }
        }

        return defaultValue;
    }

    public boolean hasKey(String key) {
        KVPair pair;

        for(int i = set.size()-1; i >= 0; i--) {
            pair = set.get(i);
            if(pair.key.equals(key)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Searches for the last occurrence of a key, converts the String value
     * to a <I>boolean</I> and returns it.
     *
     * @param key               key to search on
     * @param defaultValue      default value if key not found nor properly
     *                          converted.
     * @return                  boolean value of key if found, default value
     *                          otherwise.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        KVPair pair;

        for (int i=set.size()-1; i>=0; i--) {
            pair= set.get(i);
            if (pair.key.equals(key)) {
                // Matching of "y", "t", "n" and "f" ignores case; any other value returns the
                // default.
                if (pair.value == null) { return defaultValue; }

                // accepts 1,y,t,0,n,f
                if (pair.value.equals("1")) {
                    return true;
                } else if (pair.value.equalsIgnoreCase("y")) {
                    return true;
                } else if (pair.value.equalsIgnoreCase("t")) {
                    return true;
                }
                if (pair.value.equals("0")) {
                    return false;
                } else if (pair.value.equalsIgnoreCase("n")) {
                    return false;
                } else if (pair.value.equalsIgnoreCase("f")) {
                    return false;
                } else {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Retrieves a String value from a key in the current Set.
     *
     * @param key           the key to search for
     * @param defaultValue  the default value to return if key not found
     * @return              value of key in the set if found, default value
     *                      otherwise.
     */
    public String getString(String key, String defaultValue) {
        KVPair pair;

        for (int i=set.size()-1; i>=0; i--) {
            pair= set.get(i);
            if (pair.key.equals(key)) {
                // A matching key returns its value even when that value is null; the default is
                // used only when the key is absent.
                return pair.value;
            }
        }
        return defaultValue;
    }

    /**
     * Get the key at a given index
     *
     * @param index index desired
     * @return      key at given index, <code>null</code> if none exists.
     */
    public String getKeyAtIndex(int index) {
        // A negative index is not checked here and is passed straight to List.get.
        if (index < set.size()) {
            return set.get(index).key;
        }
        return null;
    }

    /**
     * Add the contents of the current KVSet into a passed in KVSet.
     *
     * @param destination where to place contents of current KVSet
     */
    public void copyInto(KVSet destination) {
        KVPair pair;

        // Pairs are copied in reverse order, so the order of duplicate keys is reversed in the
        // destination.
        for (int i=set.size()-1; i>=0; i--) {
            pair= set.get(i);
            if (pair != null) {
                destination.add(pair.key, pair.value);
            }
        }
    }

    @Override
    public String toString() {
        StringWriter sw = new StringWriter();

        try {
            writeSet(sw);
        } catch (Exception e) {
            System.err.println("really bad: " +
                               "unable to format a KVPair: "+e);
        }

        String str = sw.toString();

        // drop trailing newline
        return str.substring(0, str.length()-1);
    }

    public Iterator<KVPair> iterator() {
        return set.iterator();
    }
}
