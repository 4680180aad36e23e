package com.pelnovia.apps.md.model;

/*************************************************************************
  ** The currency table is part of the model.  It holds the currency types
  * of a data file and provides support for currency conversion based on
  * both raw rates and user-defined rates, either current or by date.
  *
  * Additionally, the currency table holds COMMODITIES (such as stocks) as
  * well as CURRENCIES (such as U.S. Dollars and Pounds Sterling).  Both are
  * stored as Currency Types.
  *
  * Each currency type can have a string ID.  The string ID should be unique
  * or blank.  <code>getCurrencyByIDString()</code> will return the first
  * one it finds.
  */

public class CurrencyTable {

  private CurrencyType baseType;
  private CurrencyType[] currencies = new CurrencyType[10];
  private int numCurrencies = 0;
  private boolean dirty = false;
  private java.util.Vector<CurrencyListener> listeners;
  private RootAccount rootAccount = null;
  /**
   * Lock for table changes. setRootAccount replaces it with the root account, so later blocks
   * share that account's monitor.
   */
  private Object LOCK = "lock";
  
  /**
   * While false, fireCurrencyTableModified only sets pendingNotifications. Turning notifications
   * back on sends one held notification.
   */
  private boolean doNotifications = true;
  private boolean pendingNotifications = false;

  public CurrencyTable () {
    listeners = new java.util.Vector<CurrencyListener>();
  }

  /** add a listener that is notified whenever the currency table is modified. */

  public void addCurrencyListener( CurrencyListener listener ) {
    listeners.addElement( listener );
  }

  /** remove a listener that is notified when the currency table is modified. */

  public void removeCurrencyListener( CurrencyListener listener ) {
    listeners.removeElement( listener );
  }

  /** notify the listeners that the currency table has been modified. If
      notifications are turned off, the notification is held until they
      are turned back on. */

  public void fireCurrencyTableModified() {
    if (!doNotifications) {
      pendingNotifications = true;
      return;
    }
    // Listeners are called in order of registration.
    java.util.Enumeration en = listeners.elements();
    while( en.hasMoreElements() ) {
      // An exception from one listener is logged so the remaining listeners are still notified.
      try {
        ((CurrencyListener)en.nextElement()).currencyTableModified( this );
      } catch (Exception e) {
        System.err.println( "Exception during exception dispatching: "+e );
        e.printStackTrace( System.err );
      }
    }
    // Cleared only after every listener has been called.
    pendingNotifications = false;
  }

  public void setFireNotifications(boolean doNotifications) {
    // Only a switch from off to on flushes a held notification. Turning off, or repeating the
    // current value, just stores the flag.
    if (doNotifications && this.doNotifications != doNotifications) {
      this.doNotifications = doNotifications;
      if (pendingNotifications)
        fireCurrencyTableModified();
    } else {
      this.doNotifications = doNotifications;
    }
  }

  public CurrencyType getBaseType () {
    return baseType;
  }
  
  public final boolean contains(CurrencyType curr) { 
    if(curr == null)
    	return false;
    // Matches by equals, not identity. A null argument is never contained.
    for (int i = numCurrencies-1; i >= 0; --i) 
      if (curr.equals(currencies[i]))
        return true; 
    return false;
  }

  public synchronized void setBaseType (CurrencyType newBaseType) {
    synchronized(LOCK) {

      // convert every other currency type to the new base first, then
      // convert the new base type itself
      for (int i = numCurrencies-1; i >= 0; --i) {
        CurrencyType  type = currencies[i];
        // Skipped by ID, not by reference, so any entry with the new base's ID is not converted in
        // this loop.
        if (type.getID() == newBaseType.getID()) 
          continue;
        type.convertToNewBase(newBaseType);
      }
      newBaseType.convertToNewBase(newBaseType);

      // A base that is not yet in the table is added here. That add gets an ID if it has none and
      // fires a table notification.
      if(!contains(newBaseType))
      {
    	  addCurrencyType(newBaseType);
      }
      
      baseType = newBaseType;

      // The base is always held at a user rate of 1.0 relative to itself.
      baseType.setUserRate(1.0);

      // set the currency type of the root account also
      try {
        // A failure here is only logged. The conversions above stay in place and the table is
        // still marked dirty.
        if (rootAccount != null) rootAccount.setCurrencyType(newBaseType);
      } catch (Exception e) {
        System.err.println("error setting new base currency: "+e);
        e.printStackTrace( System.err );
      }
      dirty = true;
    }
  }

  /** return a sorted array of the currency types. The array contains a shallow
    * copy of the currency type array.
    */

  public CurrencyType[] getAllCurrencies () { 
    // Only the first numCurrencies slots are copied, so sorting the copy never reorders the table
    // itself.
    CurrencyType list[] = new CurrencyType[ numCurrencies ]; 
    System.arraycopy( currencies, 0, list, 0, list.length ); 
    sortCurrencyList( list ); 
    return list; 
  }

  /** sort the internal entry list. */

  void sortEntries () {
    synchronized(LOCK) {
      // On an empty table last is -1, so the sort does nothing.
      CurrencyUtil.quicksortAscending( currencies, 0, numCurrencies-1 );
    }
  }

  /**
   * Returns one more than the largest ID, and never less than 2. Example: IDs 3 and 7 give 8; an
   * empty table gives 2.
   */
  public int getNextID() {
    int max = 1;
    for (int i = numCurrencies-1; i >= 0; --i) {
      CurrencyType  ct = currencies[i];
      if (ct.getID() > max)
        max = ct.getID();
    }
    return max+1;
  }

  public CurrencyType getCurrencyByID( int id ) {
    synchronized (LOCK) {
      for (int i = numCurrencies-1; i >= 0; --i) {
        CurrencyType  ct = currencies[i];
        if (ct.getID() == id)
          return ct;
      }
      return null;
    }
  }

  /** get a currency type by its ID string. An exact match is tried first,
      then a case-insensitive one.
    */
  public CurrencyType getCurrencyByIDString( String typeID ) {
    synchronized (LOCK) {
      // Searches from the newest entry, so with duplicate ID strings the most recently added one
      // wins. typeID must not be null.
      for (int i = numCurrencies-1; i >= 0; --i) {
        CurrencyType  ct = currencies[i];
        if (ct.getIDString().compareTo(typeID)==0)
          return ct;
      }
      // Falls back to a case-insensitive match only when no exact match exists.
      typeID = typeID.toUpperCase();
      for (int i = numCurrencies-1; i >= 0; --i) {
        CurrencyType  ct = currencies[i];
        if (ct.getIDString().toUpperCase().compareTo(typeID)==0)
          return ct;
      }
      return null;
    }
  }
  
  /** get a currency type by its ticker symbol. Use
  *   getCurrencyByIDString() instead of this where possible
  */
  public CurrencyType getCurrencyByTickerSymbol( String ticker ) {
   synchronized (LOCK) {
     for (int i = numCurrencies-1; i >= 0; --i) {
       CurrencyType  ct = currencies[i];
       // ticker must not be null, and every entry must have a non-null ticker symbol.
       if (ct.getTickerSymbol().compareTo(ticker)==0)
         return ct;
     }
     ticker = ticker.toUpperCase();
     for (int i = numCurrencies-1; i >= 0; --i) {
       CurrencyType  ct = currencies[i];
       if (ct.getTickerSymbol().toUpperCase().compareTo(ticker)==0)
         return ct;
     }
     return null;
   }
 }

  /** get a currency type by its name. An exact match is tried first,
      then a case-insensitive one.
    */
  public CurrencyType getCurrencyByName( String name ) {
    synchronized (LOCK) {
      for (int i = numCurrencies-1; i >= 0; --i) {
        CurrencyType  ct = currencies[i];
        // name must not be null.
        if (ct.getName().compareTo(name)==0)
          return ct;
      }
      name = name.toUpperCase();
      for (int i = numCurrencies-1; i >= 0; --i) {
        CurrencyType  ct = currencies[i];
        if (ct.getName().toUpperCase().compareTo(name)==0)
          return ct;
      }
      return null;
    }
  }

  /** add a new currency type to the table. A type without an ID
      gets the next free ID. */

  public synchronized void addCurrencyType( CurrencyType newType ) {
    synchronized (LOCK) {
      // The ID is assigned before the duplicate check, so a rejected duplicate may still have had
      // its ID changed.
      if (newType.getID() < 0)
        newType.setID( getNextID() );

      // do not add a currency type more than once
      if (contains(newType))
        return;

      if (currencies.length <= numCurrencies) {
        // Grows by 10 slots at a time, for example from 10 to 20.
        CurrencyType[] newCurrencies = new CurrencyType[currencies.length+10];
        System.arraycopy( currencies, 0, newCurrencies, 0, numCurrencies );
        currencies = newCurrencies;
      }
      currencies[numCurrencies++] = newType;

      dirty = true;
    }
    
    // Fired outside LOCK so listeners run without holding the table lock.
    fireCurrencyTableModified();
  }

  /** remove a currency type from the table. This is used to delete a currency type. It
    * should be used with care:  all transactions and other operations which refer to this
    * type may not function correctly.
    */
  public void removeCurrencyType(CurrencyType type) {
    if (type == null) return;   
    boolean modified = false;
    synchronized (LOCK) {
      // Walking downward means the shift after a removal never skips an unchecked entry, so every
      // equal entry is removed.
      for (int i = numCurrencies-1; i >= 0; --i) {
        if (currencies[i].equals(type)) {
          currencies[i] = null;
          if (i < numCurrencies-1)
            System.arraycopy( currencies, i+1, currencies, i, numCurrencies-i-1 );
          numCurrencies--;
          modified = true;
          dirty = true;
        }
      }
    }
    if (modified)
      fireCurrencyTableModified();
  }
  
  
  public void setRootAccount(RootAccount rootAccount) {
    this.rootAccount = rootAccount;
    // rootAccount must not be null, because every later synchronized block locks on LOCK.
    LOCK = rootAccount;
  }

  public long getCurrencyCount() {
    return numCurrencies;
  }

  /** get an ID string, based on the specified ID string, which is unique
      within the scope of the currency table. This can be used to generate
      IDs for new currency types, some of which require valid ID strings. 
      
      If the ticker is blank a generic ID is generated*/

  public String getUniqueCurrId( String ticker ) {
    synchronized (LOCK) {
      // A null or blank ticker becomes "STK".
      ticker = ticker != null ? ticker.trim() : "";
      if (ticker.length() <= 0)
        ticker = "STK";
     
      String testId = ticker;
      int id = 1;
      // The check ignores case, since getCurrencyByIDString falls back to a case-insensitive
      // match. Example: if "ABC" and "ABC1" exist, the result is "ABC2".
      while(getCurrencyByIDString(testId) != null)
      {
    	testId = ticker + (id++);  
      }
     
      return testId;
    }
  }

  public void resetDirtyFlags() { 
    synchronized (LOCK) {
      dirty = false; 
      for (int i = numCurrencies-1; i >= 0; --i) 
        currencies[i].resetDirtyFlags(); 
    }
  }

  public final static double getRawRate(CurrencyType fromCurrency, CurrencyType toCurrency, long effectiveDate) {
    if (fromCurrency == toCurrency) return 1.0;
    // Ratio of the target's rate to the source's rate on that date. A zero source rate gives an
    // infinite or NaN result rather than an exception.
    return toCurrency.getRawRateByDate(effectiveDate) /
              fromCurrency.getRawRateByDate(effectiveDate);
  }

  public final static double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency, long effectiveDate) {
    if (fromCurrency == toCurrency) return 1.0;
    return toCurrency.getUserRateByDate(effectiveDate) /
              fromCurrency.getUserRateByDate(effectiveDate);
  }

  public final static double getRawRate(CurrencyType fromCurrency, CurrencyType toCurrency) {
    if (fromCurrency == toCurrency) return 1.0;
    return toCurrency.getRawRate() /
              fromCurrency.getRawRate();
  }

  
  public final double getRelativePrice( CurrencyType curr1, CurrencyType curr2, long date ) {
	double priceFromBase = curr1.getUserRateByDate(date);
    // A zero rate for curr1 returns the fixed value 10000 instead of dividing by zero.
    if( priceFromBase == 0.0 ) return 10000;
    // curr2 is compared to the base by reference. Example: a curr1 rate of 0.5 against the base
    // gives 2.0.
    if( curr2 == baseType )
      return 1/priceFromBase;    
    return curr2.getUserRateByDate(date) / priceFromBase;
  }
  
  public final double getRelativePriceInt( CurrencyType curr1, CurrencyType curr2, int date ) {
	  double priceFromBase = curr1.getUserRateByDateInt(date);
	  if( priceFromBase == 0.0 ) return 10000;
	  if( curr2 == baseType )
	    return 1/priceFromBase;    
	  return curr2.getUserRateByDateInt(date) / priceFromBase;
  }
  
  public final double getSplitAdjustedRelativePrice( CurrencyType curr1, CurrencyType curr2, long date ) {
	  // Both rates are split-adjusted for the date before the ratio is taken.
	  double priceFromBase = curr1.adjustRateForSplits(date, curr1.getUserRateByDate(date));
	   if( priceFromBase == 0.0 ) return 10000;
	   if( curr2 == baseType )
	      return 1/priceFromBase;    
	   return curr2.adjustRateForSplits(date, curr2.getUserRateByDate(date)) / priceFromBase;
}
  
  public final static double convertToBasePrice(double priceFromCurr, CurrencyType curr, long date) {
	return curr.getUserRateByDate(date)*priceFromCurr;
  }


  /** Get the raw rate, based on the provided user rate.  This raw rate conversion factor
      converts from the fromCurrency to the to toCurrency. */

  public final static double getRawRate(CurrencyType fromCurrency, CurrencyType toCurrency, double userRate) {
    // Scales by the difference in decimal places. Example: from 2 decimals to 0, a user rate of
    // 1.5 gives 150.
    return userRate * Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
  }

  public final static double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency, double rawRate) {
    // Uses the same formula and direction as getRawRate(from, to, userRate).
    return rawRate * Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
  }

  public final static double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency) {
    return getUserRate(fromCurrency, toCurrency, getRawRate( fromCurrency, toCurrency ));
  }


  public final static long convertValue (long value, CurrencyType fromCurrency, CurrencyType toCurrency) {
    // The result is rounded to the nearest whole unit of the target currency's smallest
    // denomination.
    return fromCurrency == toCurrency ? value : Math.round(value * getRawRate( fromCurrency, toCurrency ));
  }

  public final static long convertValue (long value, CurrencyType fromCurrency, CurrencyType toCurrency, double userRate) {
    int fromDec = fromCurrency.getDecimalPlaces();
    int toDec = toCurrency.getDecimalPlaces();
    // Example: 1000 at 2 decimals, a user rate of 2, and 0 target decimals gives 1000 * 2 * 0.01 =
    // 20.
    return Math.round(value * userRate * Math.pow( 10.0D, toDec-fromDec ));
  }

  public final static long convertValue (long value, CurrencyType fromCurrency, CurrencyType toCurrency, long effectiveDate) {
    // There is no identity shortcut here; getRawRate returns 1.0 for the same type, so the value
    // still passes through rounding.
    return Math.round(value * getRawRate( fromCurrency, toCurrency, effectiveDate ));
  }

  public void dumpCurrencies () {
    System.err.println( "Currency Name\t\traw rate\t\tuser rate" );
    for (int i = numCurrencies-1; i >= 0; --i) {
      CurrencyType  ct = currencies[i];
      System.err.println( ct.getName()+"\t\t"+ct.getRawRate()+"\t\t"+ct.getUserRate() );
    }
    System.err.println( "" );
  }

  /** convert the value from the currentType to the newType by way of
    * the base currency type.
    */
  public long convertValueXXX( long value, CurrencyType currentType, CurrencyType newType ) {
    if (currentType == newType) return value;
    long baseValue;
    // Values already in the base are not inverted. Conversion always goes through the base
    // currency.
    if (currentType == baseType)
      baseValue = value;
    else {
      baseValue = currentType.invertValue( value );
    }
    if (newType == baseType)
      return baseValue;
    return newType.convertValue( baseValue );
  }

  /** used to get the security or currency types */

  public java.util.Enumeration getAllValues () {
    // Enumerates the live array from the newest entry down, not a copy.
    return new ArrayEnumeration( currencies, numCurrencies );
  }

  /** used to enumerate the contents of an array. */

  private class ArrayEnumeration
    implements java.util.Enumeration
  {
          Object[]  array;
          int     index;

    ArrayEnumeration (Object[] array, int numItems) {
      this.array = array;
      // Walks backward from the last item and skips null slots.
      index = numItems-1;
    }

    public Object nextElement () {
      Object obj = null;
      do {
        // Call only after hasMoreElements returned true. Otherwise the index runs below zero.
        obj = array[index--];
      } while (obj == null && index >= 0);
      return obj;
    }

    public boolean hasMoreElements () {
      while (index >= 0 && array[index] == null) index--;
      return (index >= 0);
    }

  }  // end of class ArrayEnumeration

  /** removes all currencies except the base currency
   */
  synchronized void removeAllExceptBase() {
    // Replaces the array with exactly one slot. The next add grows it to 11. Listeners are not
    // notified and dirty is not set.
    currencies = new CurrencyType[] { getBaseType() };
    numCurrencies = 1;
  }

  /** returns true if the table or any of its currency types has been
      modified since the dirty flags were last reset. */

  public boolean isDirty() {
    // The table's own flag is read without the lock. Only the per-type scan is synchronized.
    if (dirty) return true;
    synchronized (LOCK) {
      for (int i = numCurrencies-1; i >= 0; --i) {
        if (currencies[i].isDirty()) {
          return true;
        }
      }
      return false;
    }
  }

  /** create a default currency table to use with this file. The user
      will still need to set the base, get the current rates, and edit
      it as necessary. 
      
      If the primary currency is specified we'll make it the base currency for
      the new table*/

  public static CurrencyTable createDefaultTable(String primaryCurrency) { 
    return CurrencyUtil.createDefaultTable(primaryCurrency); 
  }
  
  public static CurrencyTable createDefaultTable(String primaryCurrency, boolean singleCurrency) { 
	CurrencyTable ctable = CurrencyUtil.createDefaultTable(primaryCurrency);    
	// Only the base chosen by createDefaultTable is kept.
	if(singleCurrency) {
      //we need to remove all the other currencies
      ctable.removeAllExceptBase();
    }
	return ctable; 
  }

  /** sort a currency array using quick sort. This can be used for reports,
      setup panes, etc. Leaves the array in place, so call getAllCurrencies()
      first to make a shallow copy. */

  public final static void sortCurrencyList( CurrencyType[] list ) { 
    CurrencyUtil.sortCurrencyList(list);
  }

}
