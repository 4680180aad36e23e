package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;

/**
 * Enumerated type and utilities for names used for security types.
 */
public enum SecurityType
  implements DisplayableObject
{
  /**
   * The declaration order is stored as an int through fromInt, so new values must be added at the
   * end and existing ones never reordered.
   */
  CD("sec_cd"),
  BOND("sec_bond"),
  MUTUAL("sec_mutual"),
  STOCK("sec_stock"),
  OPTION("sec_option"),
  OTHER("sec_other");

  /**
   * One of the following values:
   * {@link #CD}, {@link #BOND}, {@link #MUTUAL},
   * {@link #STOCK}, {@link #OPTION}, {@link #OTHER}
   */
  public static final String   CONFIG_KEY = "sec_type";
  
  /** The default security type.  Currently {@link #STOCK}. */
  public static final SecurityType  DEFAULT = STOCK;
  
  private final String  _resourceKey;
  
  SecurityType(final String   resourceKey)
    {
    _resourceKey = resourceKey;
    }
  
  /**
   * Get the key for looking up a resource for this security type.
   * 
   * @return  The resource key.
   */
  public String
    getResourceKey()
    {
    return _resourceKey;
    }
  
  /**
   * Converts an int value (the ordinal) to the matching security type.
   * 
   * @param   value       The int value to convert.
   * 
   * @return  The matching enumeration value, or {@link #DEFAULT} if none matches
   */
  public static SecurityType
    fromInt(final int   value)
    {
    // Any ordinal out of range, including a negative one, maps to DEFAULT instead of throwing.
    for( final SecurityType  type : SecurityType.values() ) {
      if( type.ordinal() == value ) {
        return type;
      }
    }
    return DEFAULT;
    }

  public String toDisplayString(final MDResourceProvider r)
    {
    // Display text comes from the provider's resources under this type's key, so each key must
    // exist in the resource bundle.
    return ( r.getStr(_resourceKey) );
    }

} // enum SecurityType
