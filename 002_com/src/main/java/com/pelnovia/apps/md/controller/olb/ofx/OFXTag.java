/*
 * Models one node of an OFX message tree: a named tag holding either a scalar value or an ordered
 * list of child tags, plus optional attributes. Callers build trees with addSubTag and read typed
 * values through the get*Value and get*SubTag helpers, most of which return a caller default when
 * a child is missing or cannot be parsed. Trees are serialized with one of three writers. A null
 * value marks an aggregate, whose children are written between opening and closing tags, and a
 * non-null value marks a leaf. The writers differ in line breaks and in whether leaves get closing
 * tags.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.util.StringUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;

public class OFXTag
{
  // OFX Tag data
  private String            name;
  /**
   * Null for aggregates; String values are stored trimmed, other objects as given.
   */
  private Object            value;
  /**
   * Created on the first addSubTag and left null for tags that never get children; the getters
   * treat null as empty.
   */
  private Vector subTags = null;
  private Hashtable attributes = null;

  /**
   * Read by write and writeWithNewLines to skip the trailing line break after a leaf;
   * writeXMLWithNewLines ignores it.
   */
  private boolean suppressNewLine = false;

  private final static String NEWLINE = "\r\n";

  OFXTag(String name, Object value)
  {
    // name must be non-null, since trim is called on it.
    this.name = name.trim();
    if (value != null)
    {
      if (value instanceof String)
        value = ((String)value).trim();
    }
    this.value = value;
  }

  OFXTag(String name, boolean value)
  { this(name,value ? "Y" : "N"); }

  OFXTag(String name)
  { this(name,null); }

  /**
   * Add an OFX sub-tag to this tag.
   */
  public OFXTag addSubTag(OFXTag subTag)
  {
    // A null child is ignored; the argument is returned either way so the caller can keep a
    // reference to the added tag.
    if (subTag != null)
    {
      if (subTags == null)
        subTags = new Vector();
      subTags.addElement(subTag);
    }
    return subTag;
  }

  public int getSubTagCount()
  {
    if (subTags == null)
      return 0;
    return subTags.size();
  }

  public OFXTag getSubTag(int ofx)
  {
    if (subTags == null)
      return null;
    // Out-of-range indexes give null rather than an exception.
    if (ofx<0 || ofx>=subTags.size())
      return null;
    return (OFXTag)subTags.elementAt(ofx);
  }

  public OFXTag getSubTag(String theName)
  {
    if (subTags == null)
      return null;
    for (int ofx=0; ofx<subTags.size(); ofx++)
    {
      OFXTag subtag = (OFXTag)subTags.elementAt(ofx);
      // Names compare case-sensitively and the first match wins, whereas hasName ignores case.
      if (subtag.getName().equals(theName))
        return subtag;
    }
    return null;
  }

  public boolean hasSubTag(String theName)
  {
      if (subTags == null)
          return false;
      for (int ofx=0; ofx<subTags.size(); ofx++)
      {
          OFXTag subtag = (OFXTag)subTags.elementAt(ofx);
          if (subtag.getName().equals(theName))
              return true;
      }
      return false;
  }

  /**
  * Set this to true if you don't want a new line printed out after this tag.
  */
  public void setSuppressNewLine(boolean value)
  { suppressNewLine = value; }

  public boolean hasName(String nm)
  { return name.equalsIgnoreCase(nm); }

  public String getName()
  { return name; }

  public void setValue(Object newVal)
  {
    if (newVal != null)
    {
      if (newVal instanceof String)
        newVal = ((String)newVal).trim();
    }
    value = newVal;
  }

  public Object getValue()
  { return value; }

  public String getStrValue()
  {
    // A null value (an aggregate) yields the string "null", so numeric parsing of an aggregate
    // fails.
    return String.valueOf(getValue());
  }

  public int getIntValue()
      throws Exception
  {
    return Integer.parseInt(getStrValue().trim());
  }
  public int getIntValue(int defaultValue)
  {
    try
    {
      return getIntValue();
    }
    catch (Exception e) {
      // Any parse failure, including an empty or non-numeric value, is logged with the tag's
      // formatted text and replaced by the default.
      System.err.println("Error parsing integer tag: "+this);
      return defaultValue;
    }
  }

  public long getLongValue()
      throws Exception
  { return Long.parseLong(getStrValue().trim());  }
  public long getLongValue(long defaultValue)
  {
    try
    {
      return getLongValue();
    }
    catch (Exception e) {
      System.err.println("Error parsing long tag: "+this);
      return defaultValue;
    }
  }

  public long getDateValue(OFXDateFormatter dateFormatter, long defaultValue)
  {
    try
    {
      // Only ParseException falls back to the default; other exceptions from the formatter
      // propagate to the caller.
      return dateFormatter.parseDate(getStrValue()).getTime();
    }
    catch (ParseException e)
    {
      System.err.println("Error parsing date: '"+getStrValue()+"': "+e);
      return defaultValue;
    }
  }

  public long getDateSubTag(String subTagName, OFXDateFormatter dateFormatter, long defaultVal)
  {
    OFXTag subtag = getSubTag(subTagName);
    if (subtag==null)
      return defaultVal;
    return subtag.getDateValue(dateFormatter, defaultVal);
  }
  public URL getUrlValue()
      throws Exception
  { return new URL(getStrValue());  }
  public URL getUrlValue(URL defaultValue)
  {
    try
    {
      return getUrlValue();
    }
    catch (Exception e) {
      System.err.println("Error parsing URL tag: "+this);
      return defaultValue;
    }
  }

  public boolean getBoolValue()
  {
    // True for any value starting with Y in either case, e.g. "Y" or "yes"; "N", an empty value or
    // anything else gives false.
    return getStrValue().toUpperCase().trim().startsWith("Y");
  }

  public boolean getBoolSubTag(String subTagName, boolean defaultVal)
  {
    OFXTag subtag = getSubTag(subTagName);
    if (subtag==null)
      return defaultVal;
    return (subtag.getBoolValue());
  }
  public String getStrSubTag(String subTagName, String defaultVal)
  {
    OFXTag subtag = getSubTag(subTagName);
    if (subtag==null)
      return defaultVal;
    return subtag.getStrValue();
  }

  public int getIntSubTag(String subTagName, int defaultVal)
  {
    OFXTag subtag = getSubTag(subTagName);
    if (subtag==null)
      return defaultVal;
    return subtag.getIntValue(defaultVal);
  }

  public long getAmountSubTag(String subTagName, long defaultVal, CurrencyType currency)
  {
    OFXTag subtag = getSubTag(subTagName);
    if (subtag==null)
      return defaultVal;
    String val = subtag.getStrValue().trim();
    // The decimal separator is guessed from the text: "12,50" contains a comma, so ',' is used,
    // while "12.50" keeps '.'.
    char decChar = '.';
    if (val.indexOf(',')>=0)
      decChar = ',';
    // The default applies only when the child is absent; otherwise the result comes straight from
    // currency.parse.
    return currency.parse(val, decChar);
  }
  public long getLongSubTag(String subTagName, long defaultVal)
  {
    OFXTag subtag = getSubTag(subTagName);
    if (subtag==null)
      return defaultVal;
    return subtag.getLongValue(defaultVal);
  }
  public URL getUrlSubTag(String subTagName, URL defaultVal)
  {
    OFXTag subtag = getSubTag(subTagName);
    if (subtag==null)
      return defaultVal;
    return subtag.getUrlValue(defaultVal);
  }

  public String[] getStrListSubTag(String subTagName)
  {
    // Collects the values of every direct child with this exact name, in order; no children or no
    // match gives an empty array.
    if (subTags == null)
      return new String[0];
    Vector strVect = new Vector();
    for (int ofx=0; ofx<subTags.size(); ofx++)
    {
      OFXTag subtag = (OFXTag)subTags.elementAt(ofx);
      if (subtag.getName().equals(subTagName))
        strVect.addElement(subtag.getStrValue());
    }
    return StringUtils.vectorToStringArray(strVect);
  }


  void setAttributes(Hashtable newAttributes)
  { this.attributes = newAttributes; }

  void setAttribute(String name, String val) {
    // The attribute map is created lazily; setAttributes can replace it wholesale, including with
    // null.
    if (attributes == null) { attributes = new Hashtable(); }
    attributes.put(name, val);
  }

  String getAttribute(String name, String defaultValue) {
    String val = getAttribute(name);
    // A missing key, or no attributes at all, yields the default.
    if (val == null) return defaultValue;
    return val;
  }

  String getAttribute(String name) {
    if (attributes == null) { return null; }
    return (String) attributes.get(name);
  }

  /**
   * Writes SGML-style OFX: a leaf becomes <NAME>value with no closing tag, and an aggregate
   * becomes <NAME>, its children, then </NAME>. With formatted set, a line break follows each
   * opening aggregate tag and each element unless suppressNewLine is set, and children receive the
   * prefix extended by two spaces. Example: a leaf CODE with value 0 gives "<CODE>0" plus CRLF.
   */
  public void write(Writer out, boolean formatted, String prefix)
      throws IOException
  {
    StringBuffer atts = new StringBuffer();
    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);
    if (value != null) {
      // An empty value is written as a self-closing tag and the method returns, so no children or
      // closing tag follow.
      boolean isZeroLenStringValue = String.valueOf(value).length() <= 0;
      if (isZeroLenStringValue) {
        // we got a zero-length string: write it as a self-closing tag
        out.write(" />");
        if (formatted && !suppressNewLine)
          out.write(NEWLINE);
        return;
      }
    }
    out.write(">");
    if (value != null)
      out.write(OFXUtil.encodeString(String.valueOf(value)));
    else {
      if (formatted)
        out.write(NEWLINE);
      // Recursion covers the whole subtree; a null subTags list just writes an empty aggregate.
      for (int subtag=0; subTags != null && subtag<subTags.size(); subtag++)
        ((OFXTag)subTags.elementAt(subtag)).write(out, formatted, (formatted?prefix+"  ":""));

      out.write("</");
      out.write(tagName);
      out.write(">");
    }

    if (formatted && !suppressNewLine)
    {
        out.write(NEWLINE);
    }
  }

  /**
   * Same SGML shape as write, but line breaks are always written: an empty leaf becomes "<NAME/>",
   * and an aggregate gets a line break after both its opening and closing tags regardless of
   * suppressNewLine.
   */
  public void writeWithNewLines(Writer out)
  throws IOException
  {
    StringBuffer atts = new StringBuffer();

    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);
    if (value != null) {
      boolean isZeroLenStringValue = String.valueOf(value).length() == 0;
      if (isZeroLenStringValue) {
        // we got a zero-length string: write it as a self-closing tag
        out.write("/");
      }
    }
    out.write(">");
    if (value != null) {
      if (String.valueOf(value).length() != 0) {
        out.write(OFXUtil.encodeString(String.valueOf(value)));
      }
      // suppressNewLine only affects leaves here.
      if (!suppressNewLine )
          out.write(NEWLINE);
    }
    else {
      out.write(NEWLINE);
      for (int subtag=0; subTags != null && subtag<subTags.size(); subtag++)
        ((OFXTag)subTags.elementAt(subtag)).writeWithNewLines(out);

      out.write("</");
      out.write(tagName);
      out.write(">");
      out.write(NEWLINE);
    }
  }

  /**
   * XML form: each leaf is closed, e.g. "<CODE>0</CODE>" plus CRLF, and an empty value becomes
   * "<NAME/>" with no line break; suppressNewLine is not consulted.
   */
  public void writeXMLWithNewLines(Writer out)
  throws IOException
  {
    StringBuffer atts = new StringBuffer();

    out.write("<");
    String tagName = OFXUtil.encodeString(name);
    out.write(tagName);
    boolean isZeroLenStringValue = false;
    if (value != null) {
      isZeroLenStringValue = String.valueOf(value).length() == 0;
      if (isZeroLenStringValue) {
        // we got a zero-length string: write it as a self-closing tag
        out.write("/");
      }
    }
    out.write(">");
    if (value != null) {
      if (!isZeroLenStringValue) {
        out.write(OFXUtil.encodeString(String.valueOf(value)));
      }
    }
    else {
      out.write(NEWLINE);
      for (int subtag=0; subTags != null && subtag<subTags.size(); subtag++)
          ((OFXTag)subTags.elementAt(subtag)).writeXMLWithNewLines(out);
    }

    // Skipped for empty values because the opening tag already closed itself; for aggregates this
    // closes the tag after the children.
    if (!isZeroLenStringValue) {
      out.write("</");
      out.write(tagName);
      out.write(">");
      out.write(NEWLINE);
    }
  }

  /**
   * Write errors are logged and whatever was written so far is returned, so the result may be
   * partial.
   */
  public String toNewLineString() {
    final StringWriter w = new StringWriter();
    try {
      writeWithNewLines(w);
    } catch (Exception e)
    {
      System.err.println("Error encoding tags: "+e);
      e.printStackTrace(System.err);
    }
    return w.toString();
  }

  @Override
  public String toString() {
    final StringWriter w = new StringWriter();
    try {
      write(w,true,"");
    } catch (Exception e)
    {
      System.err.println("Error encoding tags: "+e);
      e.printStackTrace(System.err);
    }
    return w.toString();
  }
}
