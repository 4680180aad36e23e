/*
 * Describes the schema of one OFX tag: its type code, maximum data length and allowed values for
 * leaves, plus, for aggregates, the child names it may contain with a required flag and maximum
 * count for each. isValidChild checks a name against the children registered through
 * addValidChild.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import java.util.Vector;

class OFXTagInfo {
  private String   name;
  private int      typeCode;
  private int      maxDataLength;
  private String[] validValues; //only non-null when "name" is a leaf
  private Vector   subTagInfo;

  OFXTagInfo(final String name, final int typeCode, final String[] validValues, final int maxDataLength) 
  {
    this.name           = name;
    this.validValues    = validValues;
    this.typeCode       = typeCode;
    this.maxDataLength  = maxDataLength;
    // Aggregates drop validValues, and every instance starts with no registered children.
    if (!isAggregate()) 
    {
      subTagInfo   = null;
    } 
    else 
    {
      this.validValues = null;
    }
    subTagInfo = null;
  }
  
  // type code 30000 marks an aggregate (non-leaf) tag
  boolean isAggregate() { return typeCode==30000; }
  
  /**
   * Exact, case-sensitive match; a null name or no registered children gives false.
   */
  boolean isValidChild(final String child) 
  { 
    if(child==null) return false;
    for(int i=0;subTagInfo!=null && i<subTagInfo.size();i++) 
    {
      if(((SubTagInfo)subTagInfo.elementAt(i)).name.equals(child)) 
        return true;
    }
    
    return false; 
  }
  
  protected void addValidChild(String childName, boolean isRequired, int maxNum) 
  {
    // Duplicates are not checked, so adding a name twice registers it twice.
    if(subTagInfo==null) { subTagInfo = new Vector(); }
    subTagInfo.addElement(new SubTagInfo(childName, isRequired, maxNum));
  }
  
  class SubTagInfo 
  {
    String  name; 
    boolean isRequired; 
    int     maxNum;
    
    SubTagInfo(String  name, boolean isRequired, int maxNum) 
    {
      this.name       = name;
      this.isRequired = isRequired;
      this.maxNum     = maxNum;
    }
  }
}
