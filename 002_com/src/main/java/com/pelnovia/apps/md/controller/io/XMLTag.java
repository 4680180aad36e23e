/*
 * Holds one node of a tag tree: a name, an optional value and an ordered list of child tags.
 * Callers look children up by name and convert their text to ints, longs, doubles, booleans, dates
 * or currency amounts, getting the caller's default when the child is missing. Parse failures are
 * handled differently by getter: getDoubleSubTag returns the default, while the int, long, date
 * and amount getters let the exception reach the caller.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public final class XMLTag {

  private String name;
  private Object value;
  private Vector subTags = null;
  boolean isPossibleStartTag = true;
  boolean isEndTag = false;

  /**
   * These formats are shared by every instance; dates are read in year.month.day order, and the
   * date-time form adds hours through milliseconds.
   */
  private static final DateFormat dtFormat = new SimpleDateFormat("yyyy.MM.dd");
  private static final DateFormat dttmFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");

  XMLTag(String name, Object value) {
    // Names, and values whose class is exactly String, are interned, so equal strings share one
    // instance.
    this.name = name.intern();
    if (value != null && value.getClass() == String.class) {
      value = ((String)value).intern();
    }
    this.value = value;
  }
  
  XMLTag(String name) {
	this.name = name.intern();
    this.value = null;
  }
  
  void setSubTags(Vector subTags) { this.subTags = subTags; }
  Vector getSubTags() { return subTags; }

  public void addSubTag(XMLTag value) {
    // The child list is created on first insert; until then it is null, and every reader treats
    // null as no children.
    if (this.subTags == null) this.subTags = new Vector();
    subTags.addElement(value);
  }

  /** Inserts the given tag as the first sub-tag. */
  public void insertSubTag(XMLTag value) {
    if (this.subTags == null) this.subTags = new Vector();
    subTags.insertElementAt(value, 0);
  }
  
  public int getSubTagCount() {
    if(subTags == null) return 0;
    return subTags.size();
  }

  public XMLTag getSubTag(int i) {
    if (subTags == null) return null;
    if(i<0 || i>=subTags.size()) return null;
    return (XMLTag)subTags.elementAt(i);
  }

  /**
   * Returns the first child with the name; later children of the same name are reachable only by
   * index or through getStrListSubTag.
   */
  public XMLTag getSubTag(String tagName) {
    if(subTags == null) return null;
    for(int i=0; i<subTags.size(); i++) {
      XMLTag subtag = (XMLTag)subTags.elementAt(i);
      if(subtag.getName().equals(tagName))
        return subtag;
    }
    return null;
  }
  
  public boolean hasSubTag(String tagName) {
	if(subTags == null) return false;
	for(int i=0; i<subTags.size(); i++) {
	  XMLTag subtag = (XMLTag)subTags.elementAt(i);
	  if(subtag.getName().equals(tagName))
	    return true;
	}
	return false;
  }


  public String getName() { return this.name; }

  public void setValue(Object val) { this.value = val; }

  public Object getValue() { return this.value; }

  /**
   * A null value yields the text "null", which the numeric parsers then reject with an exception.
   */
  public String getStrValue() { return String.valueOf(getValue()); }

  public int getIntValue() throws Exception { return Integer.parseInt(getStrValue().trim()); }

  public long getLongValue() throws Exception { return Long.parseLong(getStrValue().trim()); }
  
  public double getDoubleValue() throws Exception { return StringUtils.parseDoubleWithException(getStrValue(), '.'); }

  public double getDoubleSubTag(String tagName, double defaultVal) {
    XMLTag subtag = getSubTag(tagName);
    if(subtag == null) return defaultVal;
    try {
      return subtag.getDoubleValue();
    } catch (Exception e) {
      return defaultVal;
    }
  }

  /**
   * The check is trimmed and case-insensitive, so "yes" and " y" are true; any other text,
   * including the "null" of a missing value, is false.
   */
  public boolean getBoolValue() { return (getStrValue().toUpperCase().trim().startsWith("Y"));  }

  public boolean getBoolSubTag(String tagName, boolean defaultVal) {
    XMLTag subtag = getSubTag(tagName);
    if(subtag == null) return defaultVal;
    return subtag.getBoolValue();
  }

  public String getStrSubTag(String tagName, String defaultVal) {
    XMLTag subtag = getSubTag(tagName);
    if(subtag == null) return defaultVal;
    return subtag.getStrValue();
  }

  public Date getDateValue() throws Exception{
    return dtFormat.parse(getStrValue());
  }

  public int getDateIntSubTag(String tagName, int defaultVal) throws Exception{
    XMLTag subtag = getSubTag(tagName);
    if(subtag == null) return defaultVal;
    return DateUtil.convertDateToInt(subtag.getDateValue());
  }

  public Date getDateSubTag(String tagName, Date defaultVal) throws Exception {
    XMLTag subtag = getSubTag(tagName);
    if(subtag == null) return defaultVal;
    return subtag.getDateValue();
  }

  public Date getDateTimeValue() throws Exception{
    return dttmFormat.parse(getStrValue());
  }

  public Date getDateTimeSubTag(String tagName, Date defaultVal) throws Exception {
    XMLTag subtag = getSubTag(tagName);
    if(subtag == null) return defaultVal;
    return subtag.getDateTimeValue();
  }

  public int getIntSubTag(String tagName, int defaultVal) throws Exception {
    XMLTag subtag = getSubTag(tagName);
    if(subtag == null) return defaultVal;
    return subtag.getIntValue();
  }

  /**
   * The decimal separator is chosen from the text: any comma makes ',' the separator, as in
   * "12,50", otherwise '.' is used. The currency then parses the text into a long amount.
   */
  public long getAmountSubTag(String tagName, long defaultVal, CurrencyType currency) throws Exception {
    XMLTag subtag = getSubTag(tagName);
    if (subtag == null) return defaultVal;
    String val = subtag.getStrValue().trim();
    char decChar = '.';
    if (val.indexOf(',') >= 0) {
      decChar = ',';
    }
    return currency.parse(val, decChar);
  }

  public long getLongSubTag(String tagName, long defaultVal) throws Exception {
    XMLTag subtag = getSubTag(tagName);
    if(subtag == null) return defaultVal;
    return subtag.getLongValue();
  }

  /**
   * Returns all sub-tags of given name as an array of Strings.
   * @param tagName name of sub-tag to search for
   */
  public String[] getStrListSubTag(String tagName) {
    // Values are collected in child order; a tag with no children gives an empty array rather than
    // null.
    if (this.subTags == null) return new String[0];
    Vector strVect = new Vector();
    for(int i=0; i<this.subTags.size(); i++) {
      XMLTag subtag = (XMLTag)subTags.elementAt(i);
      if(subtag.getName().equals(tagName)) {
        strVect.addElement(subtag.getStrValue());
      }
    }
    return StringUtils.vectorToStringArray(strVect);
  }

  @Override
  public String toString() {
    return this.getName()+": "+this.getValue();
  }

}
