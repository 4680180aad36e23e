package com.zaltaria.pelnovia.model;

/**
 * Base matching class for currencies.
 *
 *
 */
public abstract class CurrencySearch
{
  private CurrencyType.Type currType = null;

  /**
   * Create a new currency matching object, currently matching against all currency types.
   * To limit searches to a particular type, call <code>setType()</code>.
   */
  public CurrencySearch() {
  }

  /**
   * Create a new currency matching object which will match
   * all currencies of the specified type.
   *
   * @param cType - a type code recognized by <code>CurrencyType.Type</code>
   */
  public CurrencySearch(int cType) {
    // The code is mapped to a type; the effect of an unknown code depends on typeForCode.
    setType(CurrencyType.Type.typeForCode(cType));
  }

  /**
   * Create a new currency matching object which will match
   * all currencies of the specified type.
   *
   * @param cType - a type or <code>null</code> to match all types
   */
  public CurrencySearch(CurrencyType.Type cType) {
    setType(cType);
  }

  /**
   * Sets or clears the <code>CurrencyType</code> to match; pass <code>null</code> to remove this
   * search criteria.
   *
   * @param cType  - a type recognized by <code>CurrencyType</code>, or <code>null</code> to remove this criteria
   */
  public void setType(CurrencyType.Type cType) {
    this.currType = cType;
  }

  /**
   * Assessed on a currency-by-currency basis: returns whether the currency type
   * matches the criteria, if set. A return of <code>false</code> means that this currency should be skipped.
   *
   * @param curr  - the currency to assess
   * @return <code>true</code> if it matches, <code>false</code> otherwise
   */
  public boolean matches(CurrencyType curr) {
    // A null currency never matches.
    if (curr == null)
      return false;

    // type matching (must match if not null)
    if ((currType != null) && (currType != curr.getCurrencyType()))
      return false;

    return true;
  }

  /**
   * Returns how this currency should be displayed in the user interface.
   *
   * @param curr  - the currency to assess
   * @return a string representation of the currency
   */
  public String format(CurrencyType curr) {
    // Gives a placeholder string rather than throwing for a null currency.
    if (curr == null)
      return "<null>";
    return curr.getName();
  }
}
