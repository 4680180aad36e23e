/*
 * Holds one node of a parsed OFX document: a name with either a trimmed value or child tags, plus
 * optional string attributes. The typed getters parse the value on demand. The *SubTag variants
 * look up the first child whose name matches exactly, returning the caller's default when it is
 * missing or, for most types, when it cannot be parsed. Three writers serialize the tree: write
 * emits SGML-style text where valued tags are left unclosed, writeWithNewLines does the same with
 * line breaks throughout, and writeXMLWithNewLines closes every valued tag. toString and
 * toNewLineString wrap the first two.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class OFXTag {

  // the name of this tag
  private String name;

  // the value of this tag, typed as Object
  private Object value;

  /**
   * Stays null until the first addSubTag, and the getters treat null like an empty list. Insertion
   * order is kept for writing and for first-match lookups.
   */
  private List<OFXTag> subTags = null;
  
  private HashMap<String, String> attributes = null;

  private boolean suppressNewLine = false;

  private static final String NEWLINE = "\r\n";

  /**
   * Trims the name and any value. A null value marks a container tag, which the writers emit with
   * its children and a close tag.
   */
  OFXTag(String name, String value) {
    this.name = name.trim();
    if (value!=null) {
      value = value.trim();
    }
    this.value = value;
  }

  /**
   * Booleans are stored as Y or N, which getBoolValue reads back by the first letter.
   */
  OFXTag(String name, boolean value) {
    this(name, value ? "Y" : "N");
  }

  OFXTag(String name) {
    this(name, (String) null);
  }

  /**
   * A null argument is ignored and does not create the list. The argument is returned, which lets
   * a caller keep building the child.
   */
  public OFXTag addSubTag(OFXTag value) {
    if (value != null) {
      if (subTags == null) {
        subTags = new ArrayList<OFXTag>();
      }
      subTags.add(value);
    }
    return value;
  }

  public int getSubTagCount() {
    if (subTags == null)
      return 0;
    else
      return subTags.size();
  }

  /**
   * Out-of-range indexes return null rather than throwing.
   */
  public OFXTag getSubTag(int i) {
    if (subTags == null)
      return null;
    else if (i < 0 || i >= subTags.size())
      return null;
    else
      return subTags.get(i);
  }

  /**
   * The name match here is exact and case-sensitive, unlike hasName. When names repeat, the first
   * child wins.
   */
  public OFXTag getSubTag(String tagName) {
    if (subTags == null) {
      return null;
    }
    for (Iterator it = subTags.iterator(); it.hasNext();) {
      OFXTag subtag = (OFXTag) it.next();
      if (subtag.getName().equals(tagName)) {
        return subtag;
      }
    }
    return null;
  }

  public boolean hasSubTag(String tagName) {
    if (subTags == null) {
      return false;
    }
    for (Iterator it = subTags.iterator(); it.hasNext();) {
      OFXTag subtag = (OFXTag) it.next();
      if (subtag.getName().equals(tagName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * When set to true, tells the tag writing functions to not write 
   * a new line at the end of the value or empty tag.
   */
  public void setSuppressNewLine(boolean suppressNewLine) {
    this.suppressNewLine = suppressNewLine;
  }

  public boolean hasName(String nm) {
    return name.equalsIgnoreCase(nm);
  }

  public String getName() {
    return name;
  }

  /**
   * Only String values are trimmed. Other objects are stored as given and written through
   * String.valueOf.
   */
  public void setValue(Object value) {
    if (value != null && value instanceof String) {
      value = ((String) value).trim();
    }
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  /**
   * A null value, as on a container tag, yields the text "null" through String.valueOf. So
   * getStrSubTag on a container returns that text, not the default.
   */
  public String getStrValue() {
    return String.valueOf(getValue());
  }

  public int getIntValue() throws Exception {
    return Integer.parseInt(getStrValue().trim());
  }

  public int getIntValue(int defaultValue) {
    try {
      return getIntValue();
    } catch (Exception e) {
      System.err.println("Error parsing integer tag: " + this);
      return defaultValue;
    }
  }

  public long getLongValue() throws Exception {
    return Long.parseLong(getStrValue().trim());
  }

  public long getLongValue(long defaultValue) {
    try {
      return getLongValue();
    } catch (Exception e) {
      System.err.println("Error parsing long tag: " + this);
      return defaultValue;
    }
  }

  /**
   * Only ParseException falls back to the default. A NumberFormatException from parseDate on
   * non-digit text reaches the caller.
   */
  public long getDateValue(OFXDateFormatter dateFormatter, long defaultValue) {
    try {
      return dateFormatter.parseDate(getStrValue()).getTime();
    } catch (ParseException e) {
      System.err.println("Error parsing date: '" + getStrValue() + "': " + e);
      return defaultValue;
    }
  }

  public long getDateSubTag(String tagName, OFXDateFormatter dateFormatter, long defaultVal) {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null) {
      return defaultVal;
    } else {
      return subtag.getDateValue(dateFormatter, defaultVal);
    }
  }

  public java.net.URL getUrlValue() throws Exception {
    return new java.net.URL(getStrValue());
  }

  public java.net.URL getUrlValue(java.net.URL defaultValue) {
    try {
      return getUrlValue();
    } catch (Exception e) {
      System.err.println("Error parsing URL tag: " + this);
      return defaultValue;
    }
  }

  /**
   * Any value starting with Y or y after trimming counts as true, for example YES. Anything else,
   * including a null value, is false.
   */
  public boolean getBoolValue() {
    return getStrValue().toUpperCase().trim().startsWith("Y");
  }

  public boolean getBoolSubTag(String tagName, boolean defaultVal) {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null) {
      return defaultVal;
    } else {
      return subtag.getBoolValue();
    }
  }

  public String getStrSubTag(String tagName, String defaultVal) {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null) {
      return defaultVal;
    } else {
      return subtag.getStrValue();
    }
  }

  public int getIntSubTag(String tagName, int defaultVal) {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null) {
      return defaultVal;
    } else {
      return subtag.getIntValue(defaultVal);
    }
  }

  /**
   * If the text contains a comma, the comma is taken as the decimal separator; for example, 12,50
   * is parsed with ','. Otherwise '.' is used. The currency does the actual parsing.
   */
  public long getAmountSubTag(String tagName, long defaultVal, CurrencyType currency) {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null) {
      return defaultVal;
    } else {
      String val = subtag.getStrValue().trim();
      int decChar = '.';
      if (val.indexOf(',') >= 0) {
        decChar = ',';
      }
      return currency.parse(val, (char) decChar);
    }
  }

  public long getLongSubTag(String tagName, long defaultVal) {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null) {
      return defaultVal;
    } else {
      return subtag.getLongValue(defaultVal);
    }
  }

  public java.net.URL getUrlSubTag(String tagName, java.net.URL defaultVal) {
    OFXTag subtag = getSubTag(tagName);
    if (subtag == null) {
      return defaultVal;
    } else {
      return subtag.getUrlValue(defaultVal);
    }
  }

  /**
   * @return a String array containing the string values of all sub tags with the given name.
   */
  public String[] getStrListSubTag(String tagName) {
    // Unlike getSubTag, every exact-name match is collected, in child order. With no children the
    // array is empty.
    if (subTags == null) {
      return new String[0];
    }
    ArrayList<String> strVect = new ArrayList<String>();
    for (Iterator it = subTags.iterator(); it.hasNext();) {
      OFXTag subtag = (OFXTag) it.next();
      if (subtag.getName().equals(tagName)) {
        strVect.add(subtag.getStrValue());
      }
    }
    return strVect.toArray(new String[0]);
  }
  
  /**
   * Replaces any existing attributes with a copy whose keys and values are converted with
   * String.valueOf.
   */
  void setAttributes(Hashtable newAttributes) {
    HashMap<String, String> atts = new HashMap<String, String>();
    for (Iterator it = newAttributes.keySet().iterator(); it.hasNext(); ) {
      Object attKey = it.next();
      atts.put(String.valueOf(attKey), String.valueOf(newAttributes.get(attKey)));
    }
    this.attributes = atts;
  }
  
  /**
   * Creates the map lazily, and an existing entry with the same name is overwritten.
   */
  void setAttribute(String name, String val) {
    if (this.attributes==null) {
      this.attributes = new HashMap<String, String>();
    }
    this.attributes.put(name, val);
  }
  
  String getAttribute(String name, String defaultVal) {
    String val = getAttribute(name);
    if (val==null) {
      return defaultVal;
    }
    else {
      return val;
    }
  }
  
  String getAttribute(String name) {
    if (this.attributes==null) {
      return null;
    }
    return this.attributes.get(name);
  }
  
  /**
   * Returns a new list on each call, so changing it does not touch the attributes. The order
   * follows HashMap iteration and is not fixed.
   */
  List<String> getAttributeNames() {
    if (this.attributes==null) {
      return new ArrayList<String>();
    }
    return new ArrayList<String>(this.attributes.keySet());
  }
  
  
  /**
   * Output depends on the value. An empty string writes a self-closed <NAME />, a non-empty value
   * writes <NAME>value with no close tag, and a null value writes the children recursively, then
   * </NAME>. With pretty set, a line break follows a container's opening tag and, unless
   * suppressNewLine is set, each tag's end. The prefix grows by two spaces per child level.
   */
  public void write(Writer out, boolean pretty, String prefix) throws IOException {
    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);
    if (value!=null && (String.valueOf(value).length()<=0)) {
      // an empty tag value so write an empty tag
      out.write(" />");
      if (pretty && !suppressNewLine) {
        out.write(NEWLINE);
      }
    }
    else {
      // write the value, or the subtags followed by the close tag
      out.write(">");
      if (value != null)
        out.write(OFXUtil.encodeString(String.valueOf(value)));
      else {
        if (pretty) {
          out.write(NEWLINE);
        }
        if (subTags != null) {
          for (Iterator it = subTags.iterator(); it.hasNext();) {
            OFXTag subtag = (OFXTag) it.next();
            subtag.write(out, pretty, (pretty ? (prefix + "  ") : ""));
          }
        }
        out.write("</"); // the close tag
        out.write(tagName);
        out.write(">");
      }
      if (pretty && !suppressNewLine) {
        out.write(NEWLINE);
      }
    }
  }
  
  /**
   * Line breaks here do not depend on a pretty flag: one always follows a container's opening and
   * its close tag, and one follows a valued or empty tag unless suppressNewLine is set. An empty
   * value writes <NAME/>.
   */
  public void writeWithNewLines(Writer out) throws IOException {   
    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);
    if (value!=null && (String.valueOf(value).length()==0)) {
        out.write("/");
    }
    out.write(">");
    if (value!=null) {
      if (String.valueOf(value).length()!=0) {
        out.write(OFXUtil.encodeString(String.valueOf(value)));
      }
      if (!suppressNewLine) {
        out.write(NEWLINE);
      }
    }
    else { // only write this out when there is no value
      out.write(NEWLINE);
      if (subTags != null) {
          for (Iterator it = subTags.iterator(); it.hasNext();) {
              OFXTag subtag = (OFXTag) it.next();
              subtag.writeWithNewLines(out);
          }
      }
      out.write("</"); // the close tag
      out.write(tagName);
      out.write(">");
      out.write(NEWLINE);
    }
  }
  
  public void writeXMLWithNewLines(Writer out) throws IOException {   
    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);
    // An empty-string value is written as <NAME/>, with no close tag and no line break. Any other
    // value is closed as <NAME>value</NAME>. A container gets a line break after its opening tag,
    // and its children are written before the close tag.
    boolean blankValue = value!=null && (String.valueOf(value).length()==0);
    if (blankValue) {
        out.write("/");
    }
    out.write(">");
    if (value!=null) {
      if (!blankValue) {
        out.write(OFXUtil.encodeString(String.valueOf(value)));
      }
    }
    else { // only write this out when there is no value
      out.write(NEWLINE);
      if (subTags != null) {
          for (Iterator it = subTags.iterator(); it.hasNext();) {
              OFXTag subtag = (OFXTag) it.next();
              subtag.writeXMLWithNewLines(out);
          }
      }
    }
    if (!blankValue) {
      out.write("</"); // the close tag
      out.write(tagName);
      out.write(">");
      out.write(NEWLINE);
    }
  }
  
  /**
   * Writer errors are logged, and whatever text was written so far is returned.
   */
  public String toNewLineString() {
    StringWriter w = new StringWriter();
    try {
      writeWithNewLines(w);
    } catch (Exception e) {
      System.err.println("Error encoding tags: " + e);
      e.printStackTrace(System.err);
    }
    return w.toString();
  }

  @Override
  public String toString() {
    // Uses the pretty SGML form; OFCConnection stores this text as a transaction's original form.
    StringWriter w = new StringWriter();
    try {
      write(w, true, "");
    } catch (Exception e) {
      System.err.println("Error encoding tags: " + e);
      e.printStackTrace(System.err);
    }
    return w.toString();
  }
}
