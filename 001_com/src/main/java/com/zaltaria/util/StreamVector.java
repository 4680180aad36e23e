/*
 * The list the table reader builds for "[ ... ]" values, read and written through StreamTable's
 * static helpers so both share one parser and one layout. readFrom expects the opening bracket and
 * hands the rest to readTheRest, which turns each element into a string, table or vector through
 * StreamTable.readValue. Writing mirrors StreamTable.writeTo, passing the indent down to nested
 * values.
 */
package com.zaltaria.util;

import java.io.*;
import java.util.Vector;

/**
 * A list of strings, StreamTables and StreamVectors that writes itself as <code>[ value ... ]</code>
 * and reads itself back (text form described in {@link StreamTable}).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class StreamVector extends Vector implements StreamObject, DeepClone {

  public boolean isStreamTable() { return false; }

  public boolean isStreamVector() { return true; }

  // Nested tables and vectors are copied through copyValue; strings go into the copy as they are.
  public synchronized StreamVector deepClone() {
    StreamVector copy = new StreamVector();
    for (Object o : this) copy.add(StreamTable.copyValue(o));
    return copy;
  }

  // Unlike StreamTable.readFrom(String), this one lets an IOException pass through to the caller.
  public void readFrom(String in) throws StringEncodingException, IOException {
    if (in == null) throw new StringEncodingException("no text to read");
    readFrom(new StringReader(in));
  }

  public void readFrom(Reader in) throws StringEncodingException, IOException {
    // Nested values are read from this same PushbackReader, so a character read past a bare word
    // and unread is still there for the next element.
    PushbackReader pin = StreamTable.pushback(in);
    int ch = StreamTable.skipSpace(pin);
    if (ch != '[') throw new StringEncodingException("expected '[' but found " + StreamTable.describe(ch));
    readTheRest(pin);
  }

  /** Reads the elements and the closing bracket, the opening bracket having been read already. */
  public synchronized void readTheRest(Reader in) throws StringEncodingException, IOException {
    PushbackReader pin = StreamTable.pushback(in);
    // Earlier elements are dropped first, so a vector that is read again holds only the new ones.
    removeAllElements();
    while (true) {
      // Commas and semicolons are skipped like white space, so "[a, b; c]" gives three elements.
      int ch = StreamTable.skipSeparators(pin);
      if (ch == ']') return;
      if (ch < 0) throw new StringEncodingException("unexpected end of text in vector");
      addElement(StreamTable.readValue(pin, ch));
    }
  }

  public void writeTo(Writer out) throws IOException {
    writeTo(out, null);
  }

  // With a null indent elements are separated by one space, as ["a" "b"]; with an indent each
  // element goes on its own line three spaces deeper, and the closing bracket gets its own line
  // only when the vector is not empty.
  public synchronized void writeTo(Writer out, String indent) throws IOException {
    out.write('[');
    String inner = indent == null ? null : indent + "   ";
    for (int i = 0; i < size(); i++) {
      if (inner != null) { out.write('\n'); out.write(inner); }
      else if (i > 0) out.write(' ');
      StreamTable.writeValue(out, elementAt(i), inner);
    }
    if (indent != null && size() > 0) { out.write('\n'); out.write(indent); }
    out.write(']');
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
}
