package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** 
 * The table of all currencies defined in the user's accounting system. There
 * is one instance of this class per AccountBook.
 */
public class CurrencyTable
implements Iterable<CurrencyType>
{
  /** The list of {@link CurrencyListener} objects listening for changes */
  private ArrayList<CurrencyListener> listeners = new ArrayList<CurrencyListener>();

  /** The currencies defined in the system */
  private ArrayList<CurrencyType> currencies = new ArrayList<CurrencyType>();

  /** The base currency type */
  private CurrencyType baseType;
  
  /** fallback currency, if no others are defined */
  private CurrencyType fallbackType;
  
  /** Has the currency table been modified since last retrieval from/save to disk?  */
  private boolean dirty = false;

  /** the book to which this currency table belongs */
  private AccountBook book = null;

  /** Synchronization object guarding changes to the currency list */
  private Object LOCK = "lock";
  
  /** When true, notifications are sent as usual. When false, notifications will be queued */
  private boolean doNotifications = true;
  
  /** If we attempt to send notifications, but they are not enabled, we set this to true */
  private boolean pendingNotifications = false;
  
  /** 
   * Create an empty currency table.
   */
  public CurrencyTable(AccountBook book)
  {
    this.book = book;
  }

  /** 
   * Adds a CurrencyListener to the list of objects observing changes
   * to the currency table
   */
  public void addCurrencyListener(CurrencyListener listener) 
  {
    listeners.add(listener);
  }

  /** 
   * Removes a CurrencyListener from the list of objects observing changes
   * to the currency table
   */
  public void removeCurrencyListener(CurrencyListener listener) 
  {
    listeners.remove(listener);
  }
  
  /** Removes all registered listeners */
  void clearListeners() {
	  listeners.clear();
  }
  
  @Override
  public Iterator<CurrencyType> iterator() {
    // This iterates the live list directly and takes no lock.
    return currencies.iterator();
  }
  
  
  /** 
   * Sends a CurrencyTableEvent to all registered listeners, to signal the table 
   * has been modified in some way.
   */
  public void fireCurrencyTableModified() 
  {    
    // While notifications are suspended, the event is only recorded, so one notification can be
    // sent when they are re-enabled.
    if (!doNotifications) {
      pendingNotifications = true;
      return;
    }
        
    // We deliver these in reverse order, so that if any listeners remove themselves
    // from the list as part of the notification we aren't throwing things off
    for (int i = listeners.size() - 1; i >= 0; i--) {
      try {
        listeners.get(i).currencyTableModified(this);
      }
      catch (Exception e) {
        System.err.println("Exception during exception dispatching: " + e);
        e.printStackTrace(System.err);
      }
    }
    // if we got this far, we've successfully processed pending modifications
    pendingNotifications = false;
  }
  
  /**
   * Temporarily suspends notifications to the listeners that the currency table has
   * changed. This should be used when importing complex data to avoid flickering
   * event notifications. If notifications are set to true, then any pending notifications
   * will be sent out.
   */
  public void setFireNotifications(boolean doNotifications) {
    // Pending events are flushed only on a change from disabled to enabled. Enabling when already
    // enabled, or disabling, only stores the flag.
    if (doNotifications && this.doNotifications!=doNotifications) {
      this.doNotifications = doNotifications;
      if (pendingNotifications) {
        fireCurrencyTableModified();
      }
    } else {
      this.doNotifications = doNotifications;
    }
  }

  /** Get the base currency type */
  public synchronized CurrencyType getBaseType() {
    if (baseType!=null) {
      return baseType;
    }
    // Lookup order: the cached base, then the first entry flagged "isbase", then the first
    // non-null entry. The result is cached, except for the fallback.
    for(CurrencyType c : currencies) {
      if (c==null) continue;
      if (c.getBooleanParameter("isbase", false)) {
        baseType = c;
        return c;
      }
    }
    for(CurrencyType c : currencies) {
      if (c!=null) {
        baseType = c;
        return c;
      }
    }
    // This is reached only when the list holds no non-null entries.
    return getFallbackCurrency();
  }

  /** Get a reference back to the book to which this currency table belongs */
  public AccountBook getBook() {
    return book;
  }

  /** Gets a currency type to be used if no other currency types are defined */
  public synchronized CurrencyType getFallbackCurrency() {
    // Once a base is set, it is returned here too. Otherwise a single fallback currency is created
    // lazily and reused; it is never added to the currencies list.
    CurrencyType c = baseType;
    if (c!=null) {
      return c;
    }
    c = fallbackType;
    if (c==null) {
      fallbackType = c = new CurrencyType(this);
      // The new fallback is given an empty SyncRecord so that it has a record before it is handed
      // out.
      c.itemWasUpdated(new SyncRecord());
    }
    return c;
  }
  
  /** Is the provided currency defined in this currency table */
  public final boolean contains(CurrencyType curr) {
    if (curr==null)
      return false;
    return currencies.contains(curr);
  }

  /** 
   * Sets the base currency type.
   */
  public synchronized void setBaseType(CurrencyType newBaseType) 
  {
    // Passing the current base instance or null leaves the table untouched, with no rate
    // conversion and no dirty flag.
    if (newBaseType==baseType || newBaseType==null)
      return;

    synchronized(LOCK) {
      // convert the rates of all other currencies relative to the new base
      for (CurrencyType type : currencies) {
        if (type==null) {
          continue;
        }
        // The reference comparison skips only the instance whose UUID object is the same one;
        // every other currency is rebased against newBaseType.
        if (type.getUUID()==newBaseType.getUUID())
          continue;
        type.convertToNewBase(newBaseType);
      }
      // The new base is rebased only after the loop, so every other currency is converted while
      // the new base still holds the rate it had before this call.
      newBaseType.convertToNewBase(newBaseType);

      // Adding with isLoading true skips syncing and listener notification; the table is still
      // marked dirty at the end of this block.
      if (!contains(newBaseType))
        addCurrencyType(newBaseType, true);

      baseType = newBaseType;
      // The base currency always carries a user rate of 1.0, since every other rate is expressed
      // relative to it.
      baseType.setUserRate(1.0);
      // make sure the base currency of the root account matches
      try {
        Account root = book.getRootAccount();
        if (root != null) {
          root.setCurrencyType(newBaseType);
        }
      } catch (Exception e) {
        System.err.println("error setting new base currency: " + e);
        e.printStackTrace(System.err);
      }
      
      dirty = true;
    }
  }
  
  void sortEntries() {
    synchronized (LOCK) {
      // The sort runs under LOCK so that it does not interleave with adds or rebasing, which use
      // the same lock.
      Collections.sort(currencies, CurrencyUtil.CURRENCY_NAME_COMPARATOR);
    }
  }

  /** @return the currency type with the given UUID */
  // this is not a list manipulation, so we leave LOCK out of it
  public CurrencyType getCurrencyByUUID(String uuid)
  {
    boolean concurrencyException = false;
    do {
      concurrencyException = false;
      // The scan runs from the end without LOCK. If an element is removed mid-scan, get() throws
      // IndexOutOfBoundsException and the whole scan restarts from the new size. A null entry
      // would throw NullPointerException, which is not caught here.
      for(int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getUUID().equals(uuid))
            return ct;
        } catch (IndexOutOfBoundsException e) {
          // handle concurrency issue (removed item during iteration)
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      }
    } while (concurrencyException);
    return null;
  }
  
  /** @return the currency type with the given integer ID */
  public CurrencyType getCurrencyByID(int id)
  {
    boolean concurrencyException = false;
    do {
      concurrencyException = false;
      for(int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getID()==id)
            return ct;
        } catch (IndexOutOfBoundsException e) {
          // handle concurrency issue (removed item during iteration)
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      }
    } while (concurrencyException);
    return null;
  }
  
  /** This is the internal currency ID string (not the ticker symbol) */
  public CurrencyType getCurrencyByIDString(String typeID) 
  {
    boolean concurrencyException = false;
    do {
      concurrencyException = false;
      for(int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getIDString().equals(typeID))
            return ct;
        } catch (IndexOutOfBoundsException e) {
          // handle concurrency issue (removed item during iteration)
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      }
    } while (concurrencyException);
    
    // if we didn't find it, try again ignoring the case
    concurrencyException = false;
    do {
      concurrencyException = false;
      for(int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getIDString().equalsIgnoreCase(typeID))
            return ct;
        } catch (IndexOutOfBoundsException e) {
          // handle concurrency issue (removed item during iteration)
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      }
    } while (concurrencyException);
    return null;
  }
  
  /** Retrieves a CurrencyType based on its ticker symbol.
   * @param ticker the ticker symbol to search for.
   * @return the full CurrencyType. */
  public CurrencyType getCurrencyByTickerSymbol(String ticker) 
  {
    boolean concurrencyException = false;
    do {
      concurrencyException = false;
      for(int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getTickerSymbol().equals(ticker))
            return ct;
        } catch (IndexOutOfBoundsException e) {
          // handle concurrency issue (removed item during iteration)
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      }
    } while (concurrencyException);
    
    // if we didn't find it, try again ignoring the case
    concurrencyException = false;
    do {
      concurrencyException = false;
      for(int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getTickerSymbol().equalsIgnoreCase(ticker))
            return ct;
        } catch (IndexOutOfBoundsException e) {
          // handle concurrency issue (removed item during iteration)
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      }
    } while (concurrencyException);
    return null;
  }
  
  /**
   * Retrieves a CurrencyType based on its name.
   * @param name the name of the Currencytype.
   * @return the full CurrencyType.
   */
  public CurrencyType getCurrencyByName(String name) 
  {
    boolean concurrencyException = false;
    do {
      concurrencyException = false;
      for(int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getName().equals(name))
            return ct;
        } catch (IndexOutOfBoundsException e) {
          // handle concurrency issue (removed item during iteration)
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      }
    } while (concurrencyException);
    
    // if we didn't find it, try again ignoring the case
    concurrencyException = false;
    do {
      concurrencyException = false;
      for(int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.getName().equalsIgnoreCase(name))
            return ct;
        } catch (IndexOutOfBoundsException e) {
          // handle concurrency issue (removed item during iteration)
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      }
    } while (concurrencyException);
    return null;
  }
  
  public synchronized void addCurrencyType(CurrencyType newType) {
    addCurrencyType(newType, false);
  }
  
  /**
   * Adds a currency type to the list and, unless it is being loaded, syncs it
   * and notifies listeners.
   */
  public synchronized void addCurrencyType(CurrencyType newType, boolean isLoading) {
    if (newType==null)
      return;

    // List membership is changed under LOCK. Syncing and notification happen outside it, so
    // listeners do not run while LOCK is held.
    synchronized(LOCK) {
      if (contains(newType))
        return;

      currencies.add(newType);
      // Items added while loading leave the dirty flag alone, because they match what was read
      // from storage.
      if (!isLoading)
        dirty = true;
    }
    if (!isLoading) {
      // The item is synced before listeners are told, so listeners see a currency that has already
      // been synced.
      newType.syncItem();
      fireCurrencyTableModified();
    }
  }
  
  /** This is called from within the CurrencyType when one that we own is deleted */
  void currencyWasDeleted(CurrencyType type) {
    // Listeners are notified only if the currency was actually in the table.
    boolean removed;
    synchronized(LOCK) {
      removed = currencies.remove(type);
    }
    if (removed) {
      fireCurrencyTableModified();
    }
  }
  
  /** Called when an item is added */
  void currencyWasAdded(CurrencyType item) {
    currencyWasUpdated(item);
  }
  
  /** Called when an item is changed */
  void currencyWasUpdated(CurrencyType item) {
    // An update for an unknown currency adds it to the table; listeners are notified either way.
    synchronized(LOCK) {
      if (!currencies.contains(item)) {
        currencies.add(item);
      }
    }
    fireCurrencyTableModified();
  }
  
  /** Returns the number of currency types in this table */
  public long getCurrencyCount() {
    return currencies.size();
  }
  
  /** Build a unique currency ID string based on a proposed ticker symbol */
  public String getUniqueCurrId(String ticker) {
    synchronized(LOCK) {
      ticker = ticker!=null?ticker.trim():"";
      // A null or blank ticker falls back to "STK", so the result is never empty.
      if (ticker.length()<=0) ticker = "STK";
      String testId = ticker;
      int id = 1;
      while (getCurrencyByIDString(testId)!=null) testId = ticker+id++;
      return testId;
    }
  }
  
  /** Resets the dirty flag on the currency table and on each CurrencyType */
  public void resetDirtyFlags() {
    synchronized(LOCK) {
      dirty = false;
      for (CurrencyType ct : currencies) {
        // Each currency's flag is cleared under LOCK, so the list cannot change while the flags
        // are reset.
        ct.resetDirtyFlags();
      }
    }
  }
  
  /**
   * Returns the price of curr2 relative to curr1 on the given date, determined
   * by comparing the user rates of the two currencies relative to the base currency.
   */
  public final double getRelativePriceInt(CurrencyType curr1, CurrencyType curr2,
                                          int date)
  {
    double priceFromBase = curr1.getUserRateByDateInt(date);
    // A zero rate for curr1 yields the fixed value 10000.0 instead of an infinite or NaN result.
    if (priceFromBase == 0.0) {
      // avoid dividing by zero
      return 10000.0;
    }
    // When curr2 is the base, its rate is taken as 1, so only curr1's rate is read.
    if (curr2 == baseType) {
      return 1.0/priceFromBase;
    }
    
    double priceFromBase2 = curr2.getUserRateByDateInt(date);
    // The result is rate2 / rate1. With curr1 at 2.0 and curr2 at 3.0, the result is 1.5.
    return priceFromBase2/priceFromBase;    
  }
  
  /**
   * Returns the raw rate (which is based on the internal integer
   * storage value of a currency).  You will need to use this
   * whenever a floating point (undecorated) value represents a
   * currency value directly.
   */
  public static final double getRawRate(CurrencyType fromCurrency, CurrencyType toCurrency, double userRate)
  {
    // The rate is scaled by the difference in decimal places. From a 2-place currency to a 0-place
    // one, a user rate of 1.5 becomes a raw rate of 150.0.
    return userRate * Math.pow(10, (fromCurrency.getDecimalPlaces()-toCurrency.getDecimalPlaces()));
  }

  /**
   * Converts a raw rate to a user rate.
   */
  public static final double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency, double rawRate)
  {
    return rawRate * Math.pow(10, (fromCurrency.getDecimalPlaces()-toCurrency.getDecimalPlaces()));
  }
  
  /**
   * Returns the user rate.  Computes it from the raw rate.
   *
   * @see #getUserRate(CurrencyType,CurrencyType,double)
   */
  public static final double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency)
  {
    return getUserRate(fromCurrency, toCurrency, CurrencyUtil.getRawRate(fromCurrency, toCurrency));
  }
  
  /**
   * Converts a value to a new currency type.
   */
  public static final long convertValue(long value, CurrencyType fromCurrency, CurrencyType toCurrency)
  {
    // The same instance returns the value unchanged, with no rounding applied.
    if (fromCurrency == toCurrency) {
      return value;
    }
    // Math.round rounds halves upward, so the result is the nearest whole unit of the target
    // currency.
    return Math.round(value * CurrencyUtil.getRawRate(fromCurrency, toCurrency));
  }
  
  /**
   * Converts a value to a new currency type.
   */
  public static final long convertValue(long value, CurrencyType fromCurrency, CurrencyType toCurrency, double userRate)
  {
    int fromDec = fromCurrency.getDecimalPlaces();
    int toDec   = toCurrency.getDecimalPlaces();
    // The value is in the from-currency's smallest units. For example, 12345 at 2 places, times a
    // rate of 1.5, scaled by 10^(0-2) for a 0-place target, gives 185.175, which rounds to 185.
    return Math.round(value * userRate * Math.pow(10, (toDec-fromDec)));
  }
  
  /**
   * Converts a value to a new currency type.
   */
  public static final long convertValue(long value, CurrencyType fromCurrency, CurrencyType toCurrency, int effectiveDate)
  {
    return Math.round(value * CurrencyUtil.getRawRate(fromCurrency, toCurrency, effectiveDate));
  }
  
  public void dumpCurrencies() {
    System.err.println("Currency Name\t\traw rate\t\tuser rate");
    for (CurrencyType ct : currencies) {
      System.err.println(ct.getName() + "\t\t" + ct.getRawRate() + "\t\t" + ct.getUserRate());
    }
    System.err.println("");
  }
  
  public long convertValueXXX(long value, CurrencyType currentType, CurrencyType newType) {
    if (currentType==newType)
      return value;
    long baseValue;
    // The conversion passes through the base currency: the value is first inverted into base
    // units, then converted into newType. Either step is skipped when that side is already the
    // base.
    if (currentType==baseType)
      baseValue = value;
    else
      baseValue = currentType.invertValue(value);
    if (newType==baseType)
      return baseValue;
    return newType.convertValue(baseValue);
  }
  
  public List<CurrencyType> getAllCurrencies() {
    // This is a read-only view rather than a copy, so later additions and removals show through
    // it.
    return Collections.unmodifiableList(currencies);
  }
  
  /* Removes all currencies except for the base */
  synchronized void removeAllExceptBase() {
    // The base is resolved before clearing, because getBaseType may need to search the list to
    // find it.
    CurrencyType base = getBaseType();
    currencies.clear();
    if (base!=null) {
      currencies.add(base);
    }
  }
  
  /**
   * Returns true if the table or any of the currency types have changed since the last time they were persisted
   */
  public boolean isDirty() {
    if (dirty)
      return true;
    // The table's own flag is checked first. Each currency is then checked with the same
    // restart-on-removal scan used by the lookups.
    boolean concurrencyException = false;
    do {
      concurrencyException = false;
      for(int i=currencies.size()-1; i>=0; i--) {
        try {
          CurrencyType ct = currencies.get(i);
          if (ct.isDirty())
            return true;
        } catch (IndexOutOfBoundsException e) {
          // handle concurrency issue (removed item during iteration)
          System.err.println("info: avoided concurrency issue iterating currencies");
          concurrencyException = true;
          break;
        }
      }
    } while (concurrencyException);
    return false;
  }

}
