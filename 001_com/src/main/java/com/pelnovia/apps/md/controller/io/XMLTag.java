package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 *  class represents an XML tag
 */
public final class XMLTag
{
    private String name;
    private Object value;
    private Vector subTags = null;
    boolean isPossibleStartTag = true;
    boolean isEndTag = false;
    
    private static final DateFormat dtFormat = new SimpleDateFormat("yyyy.MM.dd");
    private static final DateFormat dttmFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");
    
    XMLTag(String name, Object value)
    {
        // Interning lets the many tags that share a name share one String instance. The lookups
        // below still compare names with equals.
        this.name = name.intern();
        // Only exact String values are interned. Other value types, including String subclasses,
        // are stored as given.
        if (value != null && value.getClass() == String.class) {
        	value = ((String)value).intern();
        }
        this.value = value;
    }

    XMLTag(String name)
    {
        this.name = name.intern();
        this.value = null;
    }
    
    void setSubTags(Vector subTags) {
      this.subTags = subTags;
    }
    
    Vector getSubTags() {
      return subTags;
    }
    
    public void addSubTag(XMLTag value) {
    	if (subTags == null) {
    	    subTags = new Vector();
    	}
    	subTags.addElement(value);
    }
    
    /**
     * Inserts the given sub tag at the front of the sub tag list.
     */
    public void insertSubTag(XMLTag value) {
        if (subTags == null) {
            subTags = new Vector();
        }
        // Every existing sub tag shifts up one index.
        subTags.insertElementAt(value, 0);
    }

    public int getSubTagCount() {
        if (subTags == null)
            return 0;
        return subTags.size();
    }

    /**
     * Returns the sub tag at the given index, or null if out of range.
     */
    public XMLTag getSubTag(int i) {
        if (subTags == null)
            return null;
        // An index out of range returns null instead of throwing.
        if (i < 0 || i >= subTags.size())
            return null;
        return (XMLTag)subTags.elementAt(i);
    }
    
    /**
     * Returns the first sub tag with the specified name
     */
    public XMLTag getSubTag(String tagName) {
    	if (subTags == null) {
    	    return null;
    	}
    	for (int i=0; i<subTags.size(); i++) {
	   	XMLTag subtag = (XMLTag)subTags.elementAt(i);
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
    	for (int i=0; i<subTags.size(); i++) {
	   	XMLTag subtag = (XMLTag)subTags.elementAt(i);
    	    if (subtag.getName().equals(tagName)) {
    	    	return true;
    	    }
    	}
    	return false;
    }
    
    /**
     * Returns the name of this tag.
     */
    public String getName() {
    	return name;
    }
    
    public void setValue(Object value) {
       this.value = value;
    }
    
    /**
     * Returns the object value for this tag.
     * @see #getStrValue
     */
    public Object getValue() {
      return value;
    }
    
    /**
     * Returns the string value for this tag.
     * @see #getValue
     */
    public String getStrValue() {
      // A null value becomes the text "null". getStrSubTag then returns "null", and the int and
      // long parsers throw on it.
      return String.valueOf(getValue());
    }
    
    /**
     * Returns the int value for this tag.
     */
    public int getIntValue() throws Exception {
      // The value is trimmed before parsing, so surrounding whitespace is allowed. getDoubleValue
      // passes the text untrimmed.
      return Integer.parseInt(getStrValue().trim());
    }
    
    /**
     * Returns the long value for this tag
     */
    public long getLongValue() throws Exception {
      return Long.parseLong(getStrValue().trim());
    }
    
    /**
     * Returns the double value for this tag.
     */
    public double getDoubleValue() throws Exception {
      return StringUtils.parseDoubleWithException(getStrValue(), '.');
    }
    
    public double getDoubleSubTag(String tagName, double defaultVal) {
      XMLTag subtag = getSubTag(tagName);
      if (subtag==null) return defaultVal;
      // Unlike the int, long and date sub tag readers, a parse failure here falls back to the
      // default instead of throwing.
      try { return subtag.getDoubleValue(); }
      catch (Exception e) { return defaultVal; }
    }
    
    /**
     * Returns the boolean value of this tag
     */
    public boolean getBoolValue() {
    	// Any value starting with Y or y after trimming counts as true, for example "yes".
    	// Anything else, including a null value, is false.
    	return getStrValue().toUpperCase().trim().startsWith("Y");
    }
    
    public boolean getBoolSubTag(String tagName, boolean defaultVal) {
      XMLTag subtag = getSubTag(tagName);
      if (subtag==null) return defaultVal;
      return subtag.getBoolValue();
    }    
    
    public String getStrSubTag(String tagName, String defaultVal) {
      XMLTag subtag = getSubTag(tagName);
      if (subtag==null) return defaultVal;
      return subtag.getStrValue();
    }    
    
    public Date getDateValue() throws Exception {
    	// The pattern matches the short date form that TabDelDataWriter writes.
    	return dtFormat.parse(getStrValue());
    }   
    
    public int getDateIntSubTag(String tagName, int defaultVal) throws Exception {
    	XMLTag subtag = getSubTag(tagName);
      if (subtag==null) return defaultVal;
      // A missing sub tag returns the default, but a sub tag that is present and cannot be parsed
      // throws.
      return DateUtil.convertDateToInt(subtag.getDateValue());
    }
    
    public Date getDateSubTag(String tagName, Date defaultVal) throws Exception {
    	XMLTag subtag = getSubTag(tagName);
      if (subtag==null) return defaultVal;
      return subtag.getDateValue();
    }
    
    public Date getDateTimeValue() throws Exception {
    	return dttmFormat.parse(getStrValue());
    }
    
    public Date getDateTimeSubTag(String tagName, Date defaultVal) throws Exception {
      XMLTag subtag = getSubTag(tagName);
      if (subtag==null) return defaultVal;
      return subtag.getDateTimeValue();
    }    
      
    public int getIntSubTag(String tagName, int defaultVal) throws Exception {
      XMLTag subtag = getSubTag(tagName);
      if (subtag==null) return defaultVal;
      return subtag.getIntValue();
    }
    
    /**
     * Parses the named sub tag as an amount in the given currency, treating
     * a comma as the decimal character if one is present.
     */
    public long getAmountSubTag(String tagName, long defaultVal, CurrencyType currency)
	throws Exception
    {
      XMLTag subtag = getSubTag(tagName);
      if (subtag==null) return defaultVal;
      String val = subtag.getStrValue().trim();
      char decChar = '.';
      // A comma anywhere in the text switches the decimal character to ',', so "12,50" is read as
      // twelve and a half units.
      if (val.indexOf(',')>=0) decChar=',';
      return currency.parse(val, decChar);
    }
    
    public long getLongSubTag(String tagName, long defaultVal) throws Exception {
      XMLTag subtag = getSubTag(tagName);
      if (subtag==null) return defaultVal;
      return subtag.getLongValue();
    }

    /** Returns a String array containing string values for all the
     * specified sub-tags.
     */
    public String[] getStrListSubTag(String tagName) {
      if (subTags == null) {
      	// With no sub tags the result is an empty array, never null.
      	return new String[0];
      }
      Vector strVect = new Vector();
      for (int i=0; i<subTags.size(); i++) {
      	XMLTag subtag = (XMLTag)subTags.elementAt(i);
	  	if (subtag.getName().equals(tagName)) {
	  	  // All sub tags with a matching name are collected in document order, duplicates
	  	  // included.
	  	  strVect.addElement(subtag.getStrValue());
	  	}
      }
      return StringUtils.vectorToStringArray(strVect);
    }

    @Override
    public String toString() {
    	return getName() + ": " + getValue();
    }
}
