package com.zaltaria.pelnovia.model;

public enum CompoundingType
{
  DAILY,
  WEEKLY,
  MONTHLY,
  ANNUALLY,
  QUARTERLY;
  
  /**
   * Key for persisting compounding type to the book.
   */
  public static final String CONFIG_KEY = "compounding";
  public static final CompoundingType DEFAULT = DAILY;
  
  /**
   * @return the resource key used for display of this compounding type
   */
  public String getResourceKey() {
    switch (this)
    {
      case DAILY:
        return "r_daily";
      case WEEKLY:
        return "r_weekly";
      case MONTHLY:
        return "r_monthly";
      case ANNUALLY:
        return "r_annually";
      case QUARTERLY:
        return "bdgt_int_q";
    }
    // Only reached if a constant is added without a case above.
    return "unrecognised_compounding_type";
  }
  
  /**
   * Matches by ordinal, so reordering the constants would change the meaning of stored values;
   * unknown numbers fall back to DAILY.
   */
  public static CompoundingType fromInt(int intVal) {
    for (CompoundingType ct : values()) {
      if (ct.ordinal() == intVal)
        return ct;
    }
    return DEFAULT;
  }
}
