package com.pelnovia.apps.md.controller.olb.ofx;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the body of an OFX message (after its header) into a tree of OFXTags. Both forms are
 * read: OFX 1.x SGML, where a value tag has no close tag ("&lt;CODE&gt;0"), and OFX 2.x XML, where
 * every tag is closed or self-closed. A tag followed by a value is a value tag; a tag followed by
 * other tags is an aggregate that ends at its close tag. A tag left open when its parent closes
 * (an empty SGML value tag such as "&lt;MEMO&gt;") becomes an empty value tag.
 */
public class OFXParser {

  public OFXParser() {
  }

  /** A tag while it is being read; turned into an OFXTag once the whole message is read. */
  private static class Node {
    final String name;
    final Map<String, String> attributes;
    final StringBuilder text = new StringBuilder();
    final List<Node> children = new ArrayList<>();
    boolean closed = false;

    Node(String name, Map<String, String> attributes) {
      this.name = name;
      this.attributes = attributes;
    }

    boolean hasText() {
      return text.toString().trim().length() > 0;
    }
  }

  /**
   * Reads the message from the reader and returns its outermost tag (normally OFX), or null if
   * the message holds no tag.
   *
   * @param strict if true, a close tag that matches no open tag is an error; otherwise it is
   *               skipped
   */
  public OFXTag parse(Reader in, boolean strict) throws Exception {
    // A null reader is an error even when not strict.
    if (in == null) {
      throw new IOException("No OFX message to read");
    }
    StringBuilder sb = new StringBuilder();
    char[] buf = new char[8192];
    int n;
    // The whole message is read into memory first; the reader is not closed here.
    while ((n = in.read(buf)) >= 0) {
      sb.append(buf, 0, n);
    }
    String src = sb.toString();

    List<Node> roots = new ArrayList<>();
    List<Node> stack = new ArrayList<>();
    int pos = 0;
    int len = src.length();
    while (pos < len) {
      int lt = src.indexOf('<', pos);
      if (lt < 0) {
        lt = len;
      }
      // Text goes to the innermost open tag, whitespace between tags included; text outside every
      // tag is dropped.
      if (lt > pos && !stack.isEmpty()) {
        stack.get(stack.size() - 1).text.append(src, pos, lt);
      }
      if (lt >= len) {
        break;
      }
      // Comments are skipped; one without "-->" ends parsing.
      if (src.startsWith("<!--", lt)) {
        int end = src.indexOf("-->", lt + 4);
        pos = end < 0 ? len : end + 3;
        continue;
      }
      int gt = src.indexOf('>', lt);
      // Not strict: the rest of the input is dropped and the tags still open are closed below.
      if (gt < 0) {
        if (strict) {
          throw new ParseException("Unterminated tag", lt);
        }
        break;
      }
      String inner = src.substring(lt + 1, gt);
      pos = gt + 1;
      // Skips "<?xml ...?>" and "<!DOCTYPE ...>" forms.
      if (inner.startsWith("?") || inner.startsWith("!")) {
        continue; // processing instruction or declaration
      }
      if (inner.startsWith("/")) {
        String name = inner.substring(1).trim();
        int idx = stack.size() - 1;
        // Matching ignores case and searches outward, so "</STMTRS>" closes STMTRS even when value
        // tags inside it were never closed.
        while (idx >= 0 && !stack.get(idx).name.equalsIgnoreCase(name)) {
          idx--;
        }
        if (idx < 0) {
          if (strict) {
            throw new ParseException("Close tag </" + name + "> matches no open tag", lt);
          }
          continue;
        }
        // Tags above the match were never closed; popping them moves their children up to their
        // parent.
        while (stack.size() - 1 > idx) {
          popUnclosed(stack);
        }
        Node node = stack.remove(idx);
        node.closed = true;
        continue;
      }

      // e.g. "<MEMO/>" is closed at once and never pushed.
      boolean selfClosing = inner.endsWith("/");
      if (selfClosing) {
        inner = inner.substring(0, inner.length() - 1);
      }
      int nameEnd = 0;
      while (nameEnd < inner.length() && !Character.isWhitespace(inner.charAt(nameEnd))) {
        nameEnd++;
      }
      String name = inner.substring(0, nameEnd);
      if (name.length() == 0) {
        if (strict) {
          throw new ParseException("Empty tag name", lt);
        }
        continue;
      }
      Map<String, String> atts = null;
      // Attributes are read only when something follows the name; otherwise they stay null.
      if (nameEnd < inner.length()) {
        atts = parseRemainderOfAttributes(new PushbackReader(new StringReader(inner.substring(nameEnd))));
      }
      // a value tag without close tag ends where the next tag starts
      if (!stack.isEmpty()) {
        Node top = stack.get(stack.size() - 1);
        // SGML value tags: in "<CODE>0<SEVERITY>INFO", CODE has text and no children, so it ends
        // here and SEVERITY becomes its sibling; an aggregate holding only whitespace stays open.
        if (top.hasText() && top.children.isEmpty()) {
          stack.remove(stack.size() - 1);
        }
      }
      Node node = new Node(name, atts);
      // Several top-level tags are kept; the one named OFX is preferred below.
      if (stack.isEmpty()) {
        roots.add(node);
      } else {
        stack.get(stack.size() - 1).children.add(node);
      }
      if (selfClosing) {
        node.closed = true;
      } else {
        stack.add(node);
      }
    }
    // Tags still open at the end, e.g. in a cut-off message, are treated as unclosed value tags.
    while (!stack.isEmpty()) {
      popUnclosed(stack);
    }

    if (roots.isEmpty()) {
      return null;
    }
    // The first top-level tag unless one is named OFX (any case).
    Node root = roots.get(0);
    for (Node r : roots) {
      if (r.name.equalsIgnoreCase("OFX")) {
        root = r;
        break;
      }
    }
    return toTag(root);
  }

  /**
   * Removes the innermost open tag, which was never closed: it is a value tag, and any tags read
   * after it belong to its parent.
   */
  private static void popUnclosed(List<Node> stack) {
    Node node = stack.remove(stack.size() - 1);
    if (!node.children.isEmpty() && !stack.isEmpty()) {
      List<Node> siblings = stack.get(stack.size() - 1).children;
      // The children go right after the node in its parent, in order: "<A><B><C>x</A>" gives A
      // with children B (empty) and C ("x"); a top-level node keeps its children.
      int at = siblings.indexOf(node) + 1;
      siblings.addAll(at, node.children);
      node.children.clear();
    }
  }

  private static OFXTag toTag(Node node) {
    OFXTag tag;
    // A tag without children is a value tag, even an empty aggregate such as
    // "<BANKTRANLIST></BANKTRANLIST>"; the text is passed untrimmed, e.g. "0\n", and text of tags
    // with children is dropped.
    if (node.children.isEmpty()) {
      tag = new OFXTag(node.name, decodeEntities(node.text.toString()));
    } else {
      tag = new OFXTag(node.name);
      for (Node child : node.children) {
        tag.addSubTag(toTag(child));
      }
    }
    if (node.attributes != null && !node.attributes.isEmpty()) {
      tag.setAttributes(new Hashtable<>(node.attributes));
    }
    return tag;
  }

  /** Turns the character references of OFX text back into characters. */
  static String decodeEntities(String str) {
    if (str.indexOf('&') < 0) {
      return str;
    }
    StringBuilder sb = new StringBuilder(str.length());
    int i = 0;
    while (i < str.length()) {
      char ch = str.charAt(i);
      int semi = ch == '&' ? str.indexOf(';', i) : -1;
      // Only 1 to 9 characters between '&' and ';' count: "&amp;" is decoded, an '&' without such
      // a ';' is copied as is.
      if (semi > i + 1 && semi - i <= 10) {
        String ent = str.substring(i + 1, semi);
        String rep = null;
        switch (ent) {
          case "amp": rep = "&"; break;
          case "lt": rep = "<"; break;
          case "gt": rep = ">"; break;
          case "quot": rep = "\""; break;
          case "apos": rep = "'"; break;
          case "nbsp": rep = " "; break;
          default:
            // Unknown names such as "&foo;" and unparsable numbers leave rep null and are copied
            // as written.
            try {
              if (ent.startsWith("#x") || ent.startsWith("#X")) {
                rep = String.valueOf((char) Integer.parseInt(ent.substring(2), 16));
              } else if (ent.startsWith("#")) {
                rep = String.valueOf((char) Integer.parseInt(ent.substring(1)));
              }
            } catch (NumberFormatException e) {
              rep = null;
            }
        }
        if (rep != null) {
          sb.append(rep);
          i = semi + 1;
          continue;
        }
      }
      sb.append(ch);
      i++;
    }
    return sb.toString();
  }

  /**
   * Reads name="value" pairs (quoted with " or ', or unquoted) up to the end of the tag
   * ('&gt;', '/&gt;' or '?&gt;') or of the input. A name without a value maps to "".
   */
  public Map<String, String> parseRemainderOfAttributes(PushbackReader in) throws IOException {
    Map<String, String> atts = new LinkedHashMap<>();
    while (true) {
      // The reader starts just after the tag name.
      int ch = skipWhitespace(in);
      if (ch < 0 || ch == '>') {
        break;
      }
      // '?' or '/' followed by '>' or the end of input ends the tag; elsewhere it is skipped as a
      // stray character.
      if (ch == '?' || ch == '/') {
        int next = in.read();
        if (next < 0 || next == '>') {
          break;
        }
        in.unread(next);
        continue;
      }
      StringBuilder name = new StringBuilder();
      while (ch >= 0 && ch != '=' && ch != '>' && !Character.isWhitespace(ch)) {
        name.append((char) ch);
        ch = in.read();
      }
      if (ch >= 0 && Character.isWhitespace(ch)) {
        ch = skipWhitespace(in);
      }
      // A name without '=', e.g. "checked" in "<X checked>", maps to "".
      if (ch != '=') {
        atts.put(name.toString(), "");
        if (ch >= 0) {
          // Pushed back so the next round sees the '>' or the next name's first character.
          in.unread(ch);
        }
        continue;
      }
      ch = skipWhitespace(in);
      StringBuilder value = new StringBuilder();
      if (ch == '"' || ch == '\'') {
        int quote = ch;
        // A quoted value may hold '>' and whitespace; a missing close quote runs to the end of the
        // input.
        while ((ch = in.read()) >= 0 && ch != quote) {
          value.append((char) ch);
        }
      } else {
        // An unquoted value ends at whitespace, '>' or the end of input.
        while (ch >= 0 && ch != '>' && !Character.isWhitespace(ch)) {
          value.append((char) ch);
          ch = in.read();
        }
        if (ch == '>') {
          in.unread(ch);
          // "name=value?>" or "name=value/>": the '?' or '/' ends the tag, not the value
          char last = value.length() > 0 ? value.charAt(value.length() - 1) : ' ';
          if (last == '?' || last == '/') {
            value.setLength(value.length() - 1);
          }
        }
      }
      atts.put(name.toString(), decodeEntities(value.toString()));
    }
    return atts;
  }

  /**
   * Returns the first non-whitespace character, or -1 at the end of input.
   */
  private static int skipWhitespace(PushbackReader in) throws IOException {
    int ch;
    do {
      ch = in.read();
    } while (ch >= 0 && Character.isWhitespace(ch));
    return ch;
  }
}
