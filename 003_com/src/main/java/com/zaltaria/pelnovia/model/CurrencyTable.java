package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A data structure that contains all the currencies defined for the program.</p>
 * 
 * @see com.zaltaria.pelnovia.model.CurrencyType CurrencyType
 * @see com.zaltaria.pelnovia.model.CurrencyListener CurrencyListener
 * @see com.zaltaria.pelnovia.model.AccountBook#getCurrencies()
 */

public class CurrencyTable implements Iterable<CurrencyType> {
  
  private ArrayList<CurrencyListener> listeners;
  // the array of currencies
  private ArrayList<CurrencyType> currencies;
  
  private CurrencyType baseType;
  private CurrencyType fallbackType;

  // flag specifying whether or not the currency list is "dirty" or has been changed since the last save
  private boolean dirty = false;
  private AccountBook book = null;
  private Object LOCK = "lock";
  private boolean doNotifications = true;
  private boolean pendingNotifications = false;
  
  /** 
   * Creates an empty currency table.
   */
  public CurrencyTable(AccountBook book) {
    listeners = new ArrayList<CurrencyListener>();
    currencies = new ArrayList<CurrencyType>();
    this.book = book;
  }
  
  /**
   * Registers a CurrencyListener with this instance.
   */
  public void addCurrencyListener(CurrencyListener listener) {
    listeners.add(listener);
  }
  
  /**
   * Removes the currency listener from this instance.
   */
  public void removeCurrencyListener(CurrencyListener listener) {
    listeners.remove(listener);
  }
  
  void clearListeners() {
    listeners.clear();
  }

  @Override
  public Iterator<CurrencyType> iterator() {
    return currencies.iterator();
  }

  /** 
   * Notify all registered listeners that one or more currencies in this table were 
   * modified.
   */
  public void fireCurrencyTableModified() {
    // While notifications are off, only the fact that a change happened is kept. Re-enabling then
    // fires once, however many changes were made in between.
    if (!doNotifications) {
      pendingNotifications = true;
      return;
    }
    // Listeners are called by index from the end, so a listener that removes itself during the
    // callback does not make the loop skip or overrun. A listener that throws is logged and the
    // rest are still notified.
    for (int i = listeners.size() - 1; i >= 0; i--) {
      try {
        (listeners.get(i)).currencyTableModified(this);
      }
      catch (Exception e) {
        System.err.println("Exception during exception dispatching: " + e);
        e.printStackTrace(System.err);
      }
    }
    pendingNotifications = false;
  }
  
  public void setFireNotifications(boolean doNotifications) {
    // Only a switch from off to on flushes a pending notification. Turning notifications off, or
    // setting the value already in place, just stores the flag.
    if (doNotifications && (this.doNotifications != doNotifications)) {
      this.doNotifications = doNotifications;
      if (pendingNotifications) {
        fireCurrencyTableModified();
      }
    } else {
      this.doNotifications = doNotifications;
    }
  }
  
  /**
   * Get the base security (currency) for this table
   */
  public synchronized CurrencyType getBaseType() {
    // Resolution order: the cached base, then the first entry with the "isbase" parameter, then
    // the first non-null entry, then the fallback. Only the first two cases are cached in
    // baseType; the fallback is never stored there.
    if (baseType!=null)
      return baseType;
    for (CurrencyType c : currencies) {
      if (c==null) {
        continue;
      }
      if (c.getBooleanParameter("isbase", false)) {
        baseType = c;
        return c;
      }
    }
    // if we didn't find a base type, we choose the first entry since every table must have a base
    for (CurrencyType c : currencies) {
      if (c==null) {
        continue;
      }
      baseType = c;
      return c;
    }
    return getFallbackCurrency();
  }
  
  public AccountBook getBook() {
    return book;
  }
  
  /** 
   * Fallback currency type in case we really can't find one
   */
  public synchronized CurrencyType getFallbackCurrency() {
    // The fallback is created once, reused on later calls and never added to the currencies list.
    // Once a base exists, the base is returned instead.
    CurrencyType c = baseType;
    if (c!=null)
      return c;
    c = fallbackType;
    if (c==null) {
      c = fallbackType = new CurrencyType(this);
      c.itemWasUpdated(new SyncRecord());
    }
    return c;
  }
  
  public final boolean contains(CurrencyType curr) {
    if (curr == null) {
      return false;
    }
    return currencies.contains(curr);
  }
  
  public synchronized void setBaseType(CurrencyType newBaseType) {
    // A null base, or the same instance as the current base, is a no-op with no conversion and no
    // dirty flag.
    if (newBaseType == null || newBaseType==baseType) return;
    synchronized(LOCK) {
      // first, we must update all the currency account balances
      for (Iterator<CurrencyType> iter = currencies.iterator(); iter.hasNext();) {
        CurrencyType type = iter.next();
        if (type == null) continue;
        if (type.getUUID().equals(newBaseType.getUUID())) continue;
        type.convertToNewBase(newBaseType);
      }
      // The new base is added as loading, so this add sets no dirty flag, does no sync and sends
      // no notification.
      if (!contains(newBaseType)) {
        addCurrencyType(newBaseType, true);
      }
      newBaseType.convertToNewBase(newBaseType); // make sure that the new base type gets a nice balance
      baseType = newBaseType;
      // The base rate is 1 by definition; every other rate is relative to it.
      baseType.setRate(1.0, null);
      
      // A failure to update the root account is only logged. The table keeps the new base either
      // way.
      try {
        Account root = book.getRootAccount();
        if (root != null) {
          root.setCurrencyType(newBaseType);
        }
      }
      catch (Exception e) {
        System.err.println("error setting new base currency: " + e);
        e.printStackTrace(System.err);
      }
      dirty = true;
    }
  }
  
  /**
   * Sort the entries of this currency table
   */
  void sortEntries() {
    synchronized(LOCK) {
      Collections.sort(currencies, CurrencyUtil.CURRENCY_NAME_COMPARATOR);
    }
  }
  
  public CurrencyType getCurrencyByUUID(String uuid) {
    PelnoviaSyncableItem item = book.getItemForID(uuid);
    return (item instanceof CurrencyType) ? (CurrencyType) item : null;
  }
  
  /** 
   * Return the currency with the specified currency id (ordinal).  Returns null
   * if a currency with the specified id does not exist in the table 
   */
  public CurrencyType getCurrencyByID(int id) {
    boolean concurrencyException; 
    do {
      concurrencyException = false;
      // The list is read by index from the end without a lock. If it shrinks during the scan, get
      // throws IndexOutOfBoundsException and the whole scan restarts. Among duplicate ids, the
      // entry added last wins.
      for (int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getID()==id) return ct;
        } catch (IndexOutOfBoundsException ignore) {
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      } 
    } while (concurrencyException);
    return null;
  }
  
  /** returns the currency type with the specified ID string, if found.  An exact,
      case sensitive match is tried first, then a case insensitive one.
      
      if no match is found, null is returned
  */
  public CurrencyType getCurrencyByIDString(String typeID) {
    boolean concurrencyException; 
    do {
      concurrencyException = false;
      // The exact pass runs over the whole list before the case-insensitive pass, so an exact
      // match always beats a case-only match anywhere in the list.
      for (int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getIDString().equals(typeID)) return ct;
        } catch (IndexOutOfBoundsException ignore) {
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      } 
    } while (concurrencyException);
    do {
      concurrencyException = false;
      for (int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getIDString().equalsIgnoreCase(typeID)) return ct;
        } catch (IndexOutOfBoundsException ignore) {
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      } 
    } while (concurrencyException);
    return null;
  }

  /**
   * Return the currency with the specified ticker symbol.  If the currency is not found
   * then null is returned.  If more than one currency matches the ticker, then 
   * an arbitrary currency is returned
   *
   * @param ticker The currency ticker symbol
   * @return The first currency with the specified ticker
   */
  public CurrencyType getCurrencyByTickerSymbol(String ticker) {
    boolean concurrencyException; 
    do {
      concurrencyException = false;
      // Same two-pass scheme as the id-string lookup: exact match first, then case-insensitive,
      // restarting if the list shrinks.
      for (int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getTickerSymbol().equals(ticker)) 
            return ct;
        } catch (IndexOutOfBoundsException ignore) {
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      } 
    } while (concurrencyException);
    do {
      concurrencyException = false;
      for (int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getTickerSymbol().equalsIgnoreCase(ticker)) return ct;
        } catch (IndexOutOfBoundsException ignore) {
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      } 
    } while (concurrencyException);
    return null;
  }
  
  public CurrencyType getCurrencyByName(String name) {
    boolean concurrencyException; 
    do {
      concurrencyException = false;
      // Same two-pass scheme, applied to names.
      for (int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getName().equals(name)) return ct;
        } catch (IndexOutOfBoundsException ignore) {
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      } 
    } while (concurrencyException);
    do {
      concurrencyException = false;
      for (int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getName().equalsIgnoreCase(name)) return ct;
        } catch (IndexOutOfBoundsException ignore) {
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      } 
    } while (concurrencyException);
    return null;
  }
  
  public synchronized void addCurrencyType(CurrencyType newType) {
    this.addCurrencyType(newType, false);
  }
  
  
  /**
   * The method holds both this monitor and LOCK. Duplicates (by contains) are ignored. A loading
   * add skips the dirty flag, syncItem and the notification.
   */
  public synchronized void addCurrencyType(CurrencyType newType, boolean isLoading) {
    if (newType == null) {
      return;
    }
    synchronized(LOCK) {
      if (contains(newType))
        return;
      currencies.add(newType);
      if (!isLoading)
        dirty = true;
    }
    if (!isLoading) {
      newType.syncItem();
      // fire listeners notification
      fireCurrencyTableModified();
    }
  }
  
  void currencyWasDeleted(CurrencyType type) {
    boolean removed;
    synchronized(LOCK) {
      removed = currencies.remove(type);
    }
    if (removed) {
      fireCurrencyTableModified();
    }
  }
  
  void currencyWasAdded(CurrencyType item) {
    currencyWasUpdated(item);
  }
  
  /**
   * The item is added only if absent, but listeners are notified in both cases.
   */
  void currencyWasUpdated(CurrencyType item) {
    synchronized(LOCK) {
      if (currencies.contains(item)) {
        // nothing to do
      } else {
        currencies.add(item);
      }
    }
    fireCurrencyTableModified();
  }
  
  public long getCurrencyCount() { 
    return currencies.size(); 
  }
  
  /**
   * Generates an unique currency ID from a preferred ID string.
   * <p>
   * ID strings are short strings associated with a currency to provide a
   * user-friendly name that is unique.
   * 
   * @param ticker The preferred ID string.
   * @return The unique ID string.
   */
  public String getUniqueCurrId(String ticker) {
    synchronized(LOCK) {
      ticker = ticker != null ? ticker.trim() : ""; //$NON-NLS-1$
      if (ticker.length() <= 0) {
        ticker = "STK"; //$NON-NLS-1$
      }
      
      String testId = ticker;
      // With "ABC" taken, the candidates are ABC1, ABC2 and so on until one is free. A null or
      // blank ticker becomes "STK" first.
      for (int id = 1; getCurrencyByIDString(testId) != null;) {
        testId = ticker + (id++);
      }
      return testId;
    }
  }
  
  public void resetDirtyFlags() {
    synchronized(LOCK) {
      this.dirty = false;
      for (Iterator<CurrencyType> iter = currencies.iterator(); iter.hasNext();) {
        CurrencyType ct = iter.next();
        ct.resetDirtyFlags();
      }
    }
  }

  /**
   * Convert the price of curr1 relative to the base currency into one relative
   * to curr2, using the rates of both currencies on the given date.
   * Returns 10000 if curr1 has no rate on that date.
   */
  public final double getRelativePriceInt(CurrencyType curr1, CurrencyType curr2,
    int date) {
    // compute exchange rate from "other" time to "this" time
    // dividing by priceFromBase gives the value relative to target base rate
    double priceFromBase = curr1.getUserRateByDateInt(date);
    // A zero rate returns 10000 instead of dividing by zero. Example: curr1 rate 0.5 and curr2
    // rate 2 gives 2 / 0.5 = 4.
    if (priceFromBase == 0)
      return 10000;
    if (curr2 == baseType) {
      return 1 / priceFromBase;
    }
    return curr2.getUserRateByDateInt(date) / priceFromBase;
  }

  public static final double getRawRate(CurrencyType fromCurrency,
      CurrencyType toCurrency, double userRate) {
    // Rescales by the difference in decimal places. Example: 2 decimals to 0 decimals multiplies
    // userRate by 100.
    return userRate * Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
  }

  public static final double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency, 
      double rawRate) {
    return rawRate * Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
  }
  
  public static final double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency) {
    return getUserRate(fromCurrency, toCurrency, CurrencyUtil.getRawRate(fromCurrency, toCurrency));
  }
  
  
  public static final long convertValue(long value, CurrencyType fromCurrency,
                                               CurrencyType toCurrency) {
    if(fromCurrency == toCurrency) {
      return value;
    }
    else {
      return Math.round(value * CurrencyUtil.getRawRate(fromCurrency, toCurrency));
    }
  }

  public static final long convertValue(long value, CurrencyType fromCurrency,
                                               CurrencyType toCurrency, double userRate) {

    int fromDec = fromCurrency.getDecimalPlaces();
    int toDec = toCurrency.getDecimalPlaces();
    // Example: 1234 (12.34 at 2 decimals) at rate 1.5 into a 0-decimal currency gives 1234 × 1.5 ×
    // 10^-2 = 18.51, which rounds to 19.
    return Math.round(value * userRate * Math.pow( 10.0, (double)(toDec - fromDec) ) );
  }


  public static final long convertValue(long value, CurrencyType fromCurrency,
                                               CurrencyType toCurrency, int effectiveDate) {
    return Math.round(value * CurrencyUtil.getRawRate(fromCurrency, toCurrency, effectiveDate));
  }


  public void dumpCurrencies() {
    System.err.println("Currency Name\t\traw rate\t\tuser rate");
    for (Iterator<CurrencyType> iter = currencies.iterator(); iter.hasNext();) {
      CurrencyType ct = iter.next();
      System.err.println(ct.getName()+"\t\t"+ct.getRawRate()+"\t\t"+ct.getRelativeRate());
    }
    System.err.println("");
  }


  public long convertValueXXX(long value, CurrencyType currentType,
                                    CurrencyType newType) {
    
    if(currentType == newType) {
      return value;
    }

    long baseValue;

    // Conversion goes through the base currency: first into base units, then out to the target.
    if(currentType == baseType) {
      baseValue = value;
    }
    else {
      baseValue = currentType.invertValue(value);
    }

    if(newType == baseType) {
      return baseValue;
    }
    else {
      return newType.convertValue(baseValue);
    }


  }

  
  public List<CurrencyType> getAllCurrencies() {
    return Collections.unmodifiableList(currencies);
  }
  
  synchronized void removeAllExceptBase() {
    // If the list holds no non-null entry, this is the fallback currency, which then becomes the
    // only entry.
    CurrencyType base = getBaseType();
    currencies.clear();
    if (base!=null) {
      currencies.add(base);
    }
  }
  
  
  public boolean isDirty() {
    // The table's own flag is checked first, then each currency's flag.
    if (dirty)
      return true;
    // see if any of the currency types are dirty
    boolean concurrencyException; 
    do {
      concurrencyException = false;
      for (int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ctype = currencies.get(i);
          if (ctype.isDirty()) return true;
        } catch (IndexOutOfBoundsException ignore) {
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      } 
    } while (concurrencyException);
    return false;
  }
}
