package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;

/**
 * <p>Enumerated type representing types of securities.  Encapsulates String 
 * displayname resource and integer type code.</p>
 */
public enum SecurityType
  implements DisplayableObject
{
  /**
   * Declaration order sets the integer codes that fromInt reads, from CD at 0 through OTHER at 5,
   * so reordering or inserting constants changes what stored codes mean.
   */
  CD("sec_cd"),
  BOND("sec_bond"),
  MUTUAL("sec_mutual"),
  STOCK("sec_stock"),
  OPTION("sec_option"),
  OTHER("sec_other") // indicates custom or unknown type
  ;
  
  public static final String CONFIG_KEY = "sec_type";
  
  public static final SecurityType DEFAULT = STOCK;
  
  private final String _resourceKey;
  private SecurityType(String resourceKey){
    _resourceKey = resourceKey;
  }
  public String getResourceKey(){ return _resourceKey; }
  
  
  /**
   * Returns the SecurityType with the given preference integer code.
   * @param value  The preference value for the desired SecurityType.
   * @return  The SecurityType with the given integer code, or SecurityType.DEFAULT
   * if the code is not recognized.
   */
  public static SecurityType fromInt(int value) {
    // Just use ordinal numbers
    for (SecurityType type : SecurityType.values()) {
      // The ordinal is the stored code.
      if (type.ordinal() == value) {
        return type;
      }
    }
    
    // Unknown codes, negative or above 5, fall back to STOCK, not OTHER.
    return DEFAULT;
  }
  
  public String toDisplayString(MDResourceProvider resources){
    return resources.getStr(_resourceKey);
  }
}
