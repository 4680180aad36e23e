/*
 * Lists the compounding periods, each tied to the resource key used to show its name.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;

public enum CompoundingType implements DisplayableObject {
  DAILY   ("r_daily"),
  WEEKLY  ("r_weekly"),
  MONTHLY ("r_monthly"),
  ANNUALLY("r_annually"),
  QUARTERLY("bdgt_int_q");
  
  public static final String CONFIG_KEY = "compounding";
  public static final CompoundingType DEFAULT = DAILY;
  
  private final String _resourceKey;
  
  /**
   * Each constant's resource key is looked up in toDisplayString.
   */
  private CompoundingType(String resourceKey) {
    _resourceKey = resourceKey;
  }
  
  public String getResourceKey() {
    return _resourceKey;
  }
  
  /**
   * Matches by declaration position, so reordering the constants changes how stored numbers are
   * read. A value with no match, such as -1 or 5, falls back to DAILY.
   */
  public static CompoundingType fromInt(int val) {
    for(CompoundingType i: CompoundingType.values()) {
      if(i.ordinal()==val) return i;
    }
    return DEFAULT;
  }

  public String toDisplayString(MDResourceProvider res) {
    return res.getStr(_resourceKey);
  }
}
