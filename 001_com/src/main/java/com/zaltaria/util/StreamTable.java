package com.zaltaria.util;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * A table of string keys to values that can write itself as text and read itself back.
 * Values are strings (numbers and booleans are stored in their string form), nested
 * StreamTables and StreamVectors.
 * <p>
 * Text form: a table is <code>{ "key" = value ... }</code>, a vector is <code>[ value ... ]</code>,
 * a string is written in double quotes with <code>\" \\ \n \r \t \\uXXXX</code> escapes. When reading,
 * a key or string may also be a bare word (letters, digits and any character other than white space
 * and <code>{ } [ ] = , ; "</code>), and <code>,</code> or <code>;</code> between entries is skipped.
 */
public class StreamTable extends Hashtable<String, Object> implements StreamObject, DeepClone {

  public StreamTable() {
    super();
  }

  public boolean isStreamTable() { return true; }

  public boolean isStreamVector() { return false; }

  /** Stores the value; a null value removes the key. Numbers, booleans and characters are stored as strings. */
  @Override
  public synchronized Object put(String key, Object value) {
    // Hashtable does not accept null values, so a null value removes the key instead.
    if (value == null) return super.remove(key);
    // Storing these as strings means a table read back from text holds the same types as before it
    // was written.
    if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
      value = String.valueOf(value);
    }
    return super.put(key, value);
  }

  public Object put(String key, String value) { return put(key, (Object) value); }

  /**
   * The primitive overloads all store the string form through put(String, Object).
   */
  public Object put(String key, int value) { return put(key, (Object) String.valueOf(value)); }

  public Object put(String key, long value) { return put(key, (Object) String.valueOf(value)); }

  public Object put(String key, boolean value) { return put(key, (Object) String.valueOf(value)); }

  public Object put(String key, double value) { return put(key, (Object) String.valueOf(value)); }

  /** Stores a list of strings under the key, as a StreamVector. */
  public void setField(String key, String[] values) {
    if (values == null) { remove(key); return; }
    StreamVector v = new StreamVector();
    v.addAll(Arrays.asList(values));
    put(key, v);
  }

  public Object get(Object key, Object defaultValue) {
    // A null key returns the default instead of reaching Hashtable.get, which throws on null.
    Object val = key == null ? null : get(key);
    return val == null ? defaultValue : val;
  }

  public String getStr(String key, String defaultValue) {
    Object val = key == null ? null : get(key);
    if (val == null) return defaultValue;
    return val instanceof String ? (String) val : String.valueOf(val);
  }

  public String getString(String key, String defaultValue) { return getStr(key, defaultValue); }

  /** Returns the value for the current locale's language (key "name.fr", "name.fr_CA"), else for the plain key. */
  public String getLocalizedValue(String key, String defaultValue) {
    Locale loc = Locale.getDefault();
    // Locale.toString gives forms like "fr_CA"; the lookup goes from that to "fr" to the plain
    // key.
    String val = getStr(key + "." + loc.toString(), null);
    if (val == null) val = getStr(key + "." + loc.getLanguage(), null);
    return val != null ? val : getStr(key, defaultValue);
  }

  public int getInt(String key, int defaultValue) {
    String s = getStr(key, null);
    if (s == null) return defaultValue;
    // The value is trimmed first, so " 42 " gives 42, while "4.2" or "x" gives the default.
    try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return defaultValue; }
  }

  public long getLong(String key, long defaultValue) {
    String s = getStr(key, null);
    if (s == null) return defaultValue;
    try { return Long.parseLong(s.trim()); } catch (NumberFormatException e) { return defaultValue; }
  }

  public double getDouble(String key, double defaultValue) {
    String s = getStr(key, null);
    if (s == null) return defaultValue;
    try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return defaultValue; }
  }

  /** "true", "t", "yes", "y" and "1" (any case) are true; any other value is false. */
  public boolean getBoolean(String key, boolean defaultValue) {
    String s = getStr(key, null);
    if (s == null) return defaultValue;
    // Locale.ROOT keeps the lowercasing independent of the default locale; a value that is present
    // but unrecognized gives false, not the default.
    s = s.trim().toLowerCase(Locale.ROOT);
    return s.equals("true") || s.equals("t") || s.equals("yes") || s.equals("y") || s.equals("1");
  }

  /** The strings stored under the key as a vector (or a single string), or null if there is none. */
  public String[] getStrList(String key) {
    Object val = get(key);
    if (val == null) return null;
    // A StreamVector is a List; nested tables in it come out as their text form through toString.
    if (val instanceof List) {
      List<?> list = (List<?>) val;
      String[] result = new String[list.size()];
      for (int i = 0; i < result.length; i++) result[i] = String.valueOf(list.get(i));
      return result;
    }
    // Any other value, a nested table included, becomes a one-element array of its string form.
    return new String[] {String.valueOf(val)};
  }

  /** The keys, sorted. */
  public synchronized String[] getKeyArray() {
    // Keys are sorted so the written text has the same order on every run.
    String[] keys = keySet().toArray(new String[0]);
    Arrays.sort(keys);
    return keys;
  }

  /** Copies every entry of the other table into this one (deep copies of nested values). */
  public synchronized void merge(StreamTable other) {
    if (other == null) return;
    // Entries from the other table replace those with the same key; keys found only here are kept.
    for (Map.Entry<String, Object> e : other.entrySet()) put(e.getKey(), copyValue(e.getValue()));
  }

  public synchronized StreamTable deepClone() {
    StreamTable copy = new StreamTable();
    for (Map.Entry<String, Object> e : entrySet()) copy.put(e.getKey(), copyValue(e.getValue()));
    return copy;
  }

  static Object copyValue(Object v) {
    // Other values are strings, which are immutable, so sharing them has the same effect as
    // copying.
    return v instanceof DeepClone ? ((DeepClone) v).deepClone() : v;
  }

  // ---- reading ----

  public void readFrom(String in) throws StringEncodingException {
    if (in == null) throw new StringEncodingException("no text to read");
    try {
      readFrom(new StringReader(in));
    } catch (IOException e) { // a StringReader does not fail; its callers catch only the encoding error
      throw new StringEncodingException(String.valueOf(e));
    }
  }

  public void readFrom(InputStream in) throws StringEncodingException, IOException {
    // UTF-8 is used whatever the platform default, matching writeTo(OutputStream).
    readFrom(new InputStreamReader(in, StandardCharsets.UTF_8));
  }

  public void readFrom(okio.BufferedSource in) throws StringEncodingException, IOException {
    readFrom(in.inputStream());
  }

  public void readFrom(Reader in) throws StringEncodingException, IOException {
    // At most one character is ever pushed back, which the default PushbackReader buffer holds.
    PushbackReader pin = pushback(in);
    int ch = skipSpace(pin);
    // Leading white space is allowed; anything else before the brace fails.
    if (ch != '{') throw new StringEncodingException("expected '{' but found " + describe(ch));
    readTheRest(pin);
  }

  public void readFromFile(String path) throws StringEncodingException, IOException {
    readFromFile(new File(path));
  }

  public void readFromFile(File file) throws StringEncodingException, IOException {
    try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
      readFrom(in);
    }
  }

  /** Reads the entries and the closing brace, the opening brace having been read already. */
  public synchronized void readTheRest(Reader in) throws StringEncodingException, IOException {
    PushbackReader pin = pushback(in);
    // Earlier contents are cleared first, so after an error the table holds only the entries read
    // so far.
    clear();
    while (true) {
      int ch = skipSeparators(pin);
      if (ch == '}') return;
      // A negative value means the stream ended before the closing brace.
      if (ch < 0) throw new StringEncodingException("unexpected end of text in table");
      if (ch == '{' || ch == '[' || ch == '=' || ch == ']') {
        throw new StringEncodingException("expected a key but found " + describe(ch));
      }
      String key = readString(pin, ch);
      ch = skipSpace(pin);
      // ':' only works after white space or a quoted key; inside a bare word it becomes part of
      // the key, as in "key:".
      if (ch == '=' || ch == ':') ch = skipSpace(pin);
      // A repeated key keeps the last value read.
      put(key, readValue(pin, ch));
    }
  }

  static Object readValue(PushbackReader in, int ch) throws StringEncodingException, IOException {
    if (ch == '{') {
      StreamTable t = new StreamTable();
      t.readTheRest(in);
      return t;
    } else if (ch == '[') {
      StreamVector v = new StreamVector();
      v.readTheRest(in);
      return v;
    } else if (ch < 0 || ch == '}' || ch == ']' || ch == '=') {
      throw new StringEncodingException("expected a value but found " + describe(ch));
    }
    return readString(in, ch);
  }

  private static String readString(PushbackReader in, int first) throws StringEncodingException, IOException {
    StringBuilder sb = new StringBuilder();
    if (first != '"') {
      int ch = first;
      // A bare word ends at white space or at any structural character.
      while (ch >= 0 && !Character.isWhitespace(ch) && "{}[]=,;\"".indexOf(ch) < 0) {
        sb.append((char) ch);
        ch = in.read();
      }
      // The terminator is pushed back so the caller still sees a closing brace or bracket.
      if (ch >= 0) in.unread(ch);
      return sb.toString();
    }
    while (true) {
      int ch = in.read();
      if (ch < 0) throw new StringEncodingException("unterminated string: \"" + sb);
      if (ch == '"') return sb.toString();
      if (ch == '\\') {
        ch = in.read();
        switch (ch) {
          case 'n': sb.append('\n'); break;
          case 'r': sb.append('\r'); break;
          case 't': sb.append('\t'); break;
          case 'u':
            char[] hex = new char[4];
            for (int i = 0; i < 4; i++) {
              int h = in.read();
              if (h < 0 || Character.digit(h, 16) < 0) throw new StringEncodingException("bad \\u escape");
              hex[i] = (char) h;
            }
            // Each escape gives one UTF-16 unit, so a character outside the BMP needs two escapes.
            sb.append((char) Integer.parseInt(new String(hex), 16));
            break;
          case -1: throw new StringEncodingException("unterminated string: \"" + sb);
          // An unknown escape keeps the character itself, which is how \" and \\ are read back.
          default: sb.append((char) ch);
        }
      } else {
        sb.append((char) ch);
      }
    }
  }

  static PushbackReader pushback(Reader in) {
    // Reusing the same PushbackReader keeps a pushed-back character visible to the nested and
    // enclosing readers alike; a new wrapper would hold it in a buffer the others never read.
    return in instanceof PushbackReader ? (PushbackReader) in : new PushbackReader(in);
  }

  static int skipSpace(Reader in) throws IOException {
    int ch;
    do { ch = in.read(); } while (ch >= 0 && Character.isWhitespace(ch));
    return ch;
  }

  static int skipSeparators(Reader in) throws IOException {
    int ch;
    do { ch = in.read(); } while (ch >= 0 && (Character.isWhitespace(ch) || ch == ',' || ch == ';'));
    return ch;
  }

  static String describe(int ch) {
    return ch < 0 ? "end of text" : "'" + (char) ch + "'";
  }

  // ---- writing ----

  public void writeTo(Writer out) throws IOException {
    writeTo(out, null);
  }

  /** Writes the table; with an indent string (e.g. "") one entry per line, indented by nesting depth. */
  public synchronized void writeTo(Writer out, String indent) throws IOException {
    out.write('{');
    // Each nesting level adds three spaces.
    String inner = indent == null ? null : indent + "   ";
    boolean first = true;
    for (String key : getKeyArray()) {
      if (inner != null) { out.write('\n'); out.write(inner); }
      else if (!first) out.write(' ');
      first = false;
      writeString(out, key);
      out.write(" = ");
      writeValue(out, get(key), inner);
    }
    // An empty table writes "{}" on one line even when indenting.
    if (indent != null && !first) { out.write('\n'); out.write(indent); }
    out.write('}');
  }

  public void writeTo(OutputStream out) throws IOException {
    // The writer is flushed, not closed, so the caller's stream stays open.
    Writer w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    // An indent of "" selects the multi-line form; a final newline follows.
    writeTo(w, "");
    w.write('\n');
    w.flush();
  }

  public void writeToFile(String path) throws IOException {
    writeToFile(new File(path));
  }

  public void writeToFile(File file) throws IOException {
    try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
      writeTo(out);
    }
  }

  public String writeToString() {
    StringWriter sw = new StringWriter();
    try {
      writeTo(sw);
    } catch (IOException e) {
      throw new UncheckedIOException(e); // a StringWriter does not fail
    }
    return sw.toString();
  }

  @Override
  public synchronized String toString() {
    return writeToString();
  }

  static void writeValue(Writer out, Object val, String indent) throws IOException {
    // Nested tables and vectors write themselves; any other value is written as a quoted string of
    // its String.valueOf form.
    if (val instanceof StreamObject) ((StreamObject) val).writeTo(out, indent);
    else writeString(out, String.valueOf(val));
  }

  static void writeString(Writer out, String s) throws IOException {
    out.write('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': out.write("\\\""); break;
        case '\\': out.write("\\\\"); break;
        case '\n': out.write("\\n"); break;
        case '\r': out.write("\\r"); break;
        case '\t': out.write("\\t"); break;
        default:
          if (c < 0x20 || c == 0x7f) out.write(String.format("\\u%04x", (int) c));
          else out.write(c);
      }
    }
    out.write('"');
  }
}
