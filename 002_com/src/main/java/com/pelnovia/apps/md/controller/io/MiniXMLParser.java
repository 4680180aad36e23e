package com.pelnovia.apps.md.controller.io;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Stack;

/** A very simple parsing class that can handle (some of) the Pelnovia XML
    format. */
public class MiniXMLParser {
  private Stack tagStack;
  private StringBuffer currentValue = new StringBuffer();
  private PushbackReader in;

  public XMLTag parseXML(Reader reader)
    throws IOException
  {
    // The stack holds tags that are open or finished; tags closed at the same level wait here
    // until their parent's end tag gathers them.
    tagStack = new Stack();
    in = new PushbackReader(reader, 2);
    while(true) {
      int ich = in.read();
      if(ich >= 0 && Character.isWhitespace((char) ich))
        continue;
      // we should either be at a beginning tag or the end of the input
      switch(ich) {
        case '<':
          processTag();
          break;

        case -1:
          // A well-formed document leaves exactly one root tag on the stack.
          if(tagStack.size() != 1)
            throw new IOException("Unexpected end of input");
          return (XMLTag) tagStack.pop();

        default:
          // characters outside of a tag are ignored
          break;
      }
    }
  }

  private final void processTag()
    throws IOException
  {
    currentValue.setLength(0);
    int ich;
    while(true) {
      ich = in.read();
      if(ich < 0)
        throw new IOException("Unexpected end of input");
      if(ich == '>')
        break;
      currentValue.append((char) ich);
    }
    String val = currentValue.toString().trim();
    if(val.endsWith("/")) {
      val = val.substring(0, val.length() - 1);
      if(val.length() > 0) {
        XMLTag tag = new XMLTag(val, "");
        // A self-closing tag is complete and has an empty value.
        tag.isPossibleStartTag = false;
        tagStack.push(tag);
      }
    } else if(val.startsWith("/")) {
      // this is an end tag
      val = val.substring(1);
      XMLTag tag = new XMLTag(val);
      tag.isPossibleStartTag = false;
      // Pops tags until the matching start tag appears, moving them under it as children.
      // insertSubTag is called during the pop, so it is expected to put each one back in document
      // order.
      while(true) {
        if(tagStack.size() <= 0)
          throw new IOException("Got end tag " + val + " with no corresponding start tag");
        XMLTag subtag = (XMLTag) tagStack.pop();
        if(subtag.isPossibleStartTag && val.equals(subtag.getName())) {
          subtag.setSubTags(tag.getSubTags());
          subtag.isPossibleStartTag = false;
          tagStack.push(subtag);
          break;
        }
        tag.insertSubTag(subtag);
      }
    } else if(val.startsWith("?") || val.startsWith("!")) {
      // this is a DTD or XML decl
    } else {
      // this is a tag; read its value up to the next '<'
      currentValue.setLength(0);
      while(true) {
        ich = in.read();
        if(ich < 0)
          throw new IOException("Unexpected end of input");
        if(ich == '<')
          break;
        currentValue.append((char) ich);
      }
      // Unreading the '<' is possible because the pushback buffer is 2 characters.
      in.unread(ich); // put the '<' back so the next tag can be read
      // Any text after a start tag, up to the next '<', becomes its value; whitespace is kept.
      XMLTag tag = new XMLTag(val, decodeString(currentValue));
      tag.isPossibleStartTag = true;
      tagStack.push(tag);
    }
  }

  private static final String decodeString(StringBuffer str) {
    int len = str.length();
    StringBuffer sb = new StringBuffer(len);
    boolean hadToDecode = false;
    for(int i=0; i<len; i++) {
      char ch = str.charAt(i);
      if(ch == '&') {
        hadToDecode = true;
        // start of an entity -- find the end
        int charNum = 0;
        i++;
        StringBuffer entity = new StringBuffer();
        boolean gotEnd = false;
        while(i<len) {
          if(str.charAt(i) == ';') {
            gotEnd = true;
            break;
          }
          entity.append(str.charAt(i++));
        }
        if(gotEnd) {
          sb.append(decodeEntity(entity.toString()));
        } else {
          // invalid entity -- just output the input
          sb.append('&');
          sb.append(entity.toString());
        }
      } else
        sb.append(ch);
    }
    // Results are interned, so repeated values such as "Y" share one string instance.
    if(hadToDecode)
      return sb.toString().intern();
    else
      return str.toString().intern();
  }

  private static final String decodeEntity(String entity) {
    if(entity.length() <= 0)
      return "";
    if(entity.startsWith("#x")) {
      // hex Unicode digits
      try {
        int i = Integer.parseInt(entity.substring(2), 16);
        // The cast keeps only 16 bits, so code points above U+FFFF are not decoded correctly.
        return String.valueOf((char) i);
      } catch(Exception e) {
        return '&' + entity + ';';
      }
    } else if(entity.startsWith("#")) {
      // decimal Unicode digits
      try {
        int i = Integer.parseInt(entity.substring(1));
        return String.valueOf((char) i);
      } catch(Exception e) {
        return '&' + entity + ';';
      }
    } else if(entity.equals("lt"))
      return "<";
    else if(entity.equals("gt"))
      return ">";
    else if(entity.equals("amp"))
      return "&";
    else if(entity.equals("apos"))
      return "'";
    else if(entity.equals("quot"))
      return "\"";
    // Unknown named entities are passed through with '&' and ';' put back.
    return '&' + entity + ';';
  }
}
