package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A full ledger object currency.
 */

public final class CurrencyType extends PelnoviaSyncableItem {

  public static final String SYNCABLE_TYPE_VALUE = "curr";

  final static String CURR_KEY_ISBASE   = "isbase";
  
  /** 
   * Legacy integer codes for the currency types, see Type.code() and Type.typeForCode().
   */
  public static final int CURRTYPE_CURRENCY = 0;
  public static final int CURRTYPE_SECURITY = 1;
  
  public enum Type {
    CURRENCY(0, "c"), SECURITY(1, "s");
    
    private int oldCurrType;
    private String syncID;
    
    Type(int oldCode, String syncID) {
      this.oldCurrType = oldCode;
      this.syncID = syncID;
    }
    
    public String getSyncID() {
      return syncID;
    }
    
    public int code() {
      return oldCurrType;
    }
    
    /**
     * A null or unknown sync ID maps to CURRENCY, and the match ignores case.
     */
    public static Type typeForSyncID(String syncID) {
      if (syncID==null) {
        return Type.CURRENCY;
      }
      if (syncID.equalsIgnoreCase(Type.SECURITY.syncID)) {
        return Type.SECURITY;
      }
      return Type.CURRENCY;
    }
    
    /**
     * Any code other than 1 maps to CURRENCY.
     */
    public static Type typeForCode(int oldTypeCode) {
      switch (oldTypeCode) {
      case CURRTYPE_SECURITY:
        return Type.SECURITY;
      default:
        return Type.CURRENCY;
      }
    }
  }
  
  private static final String TAG_SECURITY_VAL_CHANGE = "sec_chg";
  private static final String TAG_SECURITY_VOLUME = "sec_vol";
  private static final String TAG_HIDE_IN_UI = "hide_in_ui";
  public static final String TAG_RELATIVE_TO_CURR = "relative_to_currid";

  private static final String CURR_KEY_OLD_ID = "old_id";
  private static final String CURR_KEY_ID = "uid";
  private static final String CURR_KEY_IDSTRING = "currid";
  private static final String CURR_KEY_DECPLACES = "dec";
  private static final String CURR_KEY_TYPE = "type";
  private static final String CURR_KEY_NAME = "name";
  private static final String CURR_KEY_SUFFIX = "suff";
  private static final String CURR_KEY_PREFIX = "pref";
  private static final String CURR_KEY_RATE = "rate";
  private static final String CURR_KEY_TICKERSYM = "ticker";

  /**
   * The UUID of the currency.
   */
  private String currencyID = null;

  /**
   * The legacy integer ID of the currency. This is a randomly-generated number that
   * must not be used by any other currency within this file.
   */
  private int oldCurrencyID = -1;
    
  /**
   * The user-facing ID string of the currency.
   */
  private String idString;
  /**
   * The rate relative to the base currency.
   */
  private double rawRate = 0.0;
  /**
    * The number of decimal places in the formatted string.
   */
  private int decimalPlaces = -1;
  /**
   * A cached copy of the multiplier that's required to convert from the decimal
   * amount into the integer e.g. 65.12 USD amount into 6512 pennies.
   */
  private int centMult;
  
  /**
   * The name of the currency e.g. "U.S. Dollar".
   */
  private String name = null;
  /**
   * Any prefix string
   */
  private String prefix = null;
  /**
   * Any suffix string
   */
  private String suffix = null;
  /**
   * The symbol of the currency. A CurrencyType needn't have one of these, but
   * securities will if you're doing online updates.
   */
  private String tickerSymbol = null;
  /**
   * The effective date of the currency as an integer with a value of the form YYYYMMDD.
   */
  private int effectiveDate = 0;
  
  /**
   * Whether this is a simple currency (like USD) or a security (GOOG).
   */
  private Type currencyType = null;
  
  private boolean dirty = false;

  // =================================================================
  // HISTORICAL INFORMATION
  // The following stuff was added to support both the Account and the
  // Security Price Allocator.
  // =================================================================

  // the list of currency rates at various times in history.
  private SortedSet<CurrencySnapshot> history = new TreeSet<CurrencySnapshot>(snapshotComparator);

  // any splits that affect this currency
  private SortedSet<CurrencySplit> splits     = new TreeSet<CurrencySplit>(splitComparator);

  /**
   * Create a currency type
   */
  public CurrencyType(CurrencyTable table) {
    super(table.getBook());
  }
  
  @Override
  public synchronized void itemWasUpdated() {
    // Reloads every cached field from the stored parameters. The defaults are rate 1.0, 2 decimal
    // places, a name equal to the ID string, and a currency type when no type is stored.
    currencyID = getUUID();
    oldCurrencyID = getIntParameter(CURR_KEY_OLD_ID, -1);
    idString = getParameter(CURR_KEY_IDSTRING, "");
    rawRate = getDoubleParameter(CURR_KEY_RATE, 1.0);
    decimalPlaces = getIntParameter(CURR_KEY_DECPLACES, 2);
    name = getParameter(CURR_KEY_NAME, idString);
    prefix = getParameter(CURR_KEY_PREFIX, "");
    suffix = getParameter(CURR_KEY_SUFFIX, "");
    tickerSymbol = getParameter(CURR_KEY_TICKERSYM, "");
    currencyType = Type.typeForSyncID(getParameter(CURR_KEY_TYPE, null));
    // centMult is 10^decimalPlaces, so 2 places gives 100. It must be refreshed whenever
    // decimalPlaces changes.
    centMult = (int) Math.round(Math.pow(10.0, (double) decimalPlaces));
  }
  
  /**
   * Before syncing, the item gets a random legacy integer ID if it has none. The ID is below about
   * 10,000,000, and the draw repeats until no other currency in the table uses it.
   */
  @Override
  public synchronized void itemWillSync() {
    // make sure we've got an ID for backwards compatability
    if (oldCurrencyID < 0) {
      CurrencyTable currencies = book.getCurrencies();
      int newCurrNum;
      do {
        newCurrNum = Math.round((new Random()).nextFloat() * 10000000);
      } while (currencies.getCurrencyByID(newCurrNum)!=null);
      this.setOldID(newCurrNum);
    }
  }

  @Override
  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  /**
   * Get the legacy integer id. 
   *
   * @see getUUID
   */
  public int getID() {
    return oldCurrencyID;
  }

  /**
   * Set the ID of the currency. This is the internal ID and a unique number
   * must be used.
   */
  void setOldID(int newOldID) {
    oldCurrencyID = newOldID;
    setParameter(CURR_KEY_OLD_ID, newOldID);
  }
  
  @Override
  public boolean deleteItem() {
    // The snapshots and splits are logged for removal in the same batch as the currency, so none
    // are left without an owner. With no book, nothing is removed and false is returned.
    AccountBook book = this.getBook();
    if (book==null) return false;
    // remove the snapshots and splits along with the currency
    ArrayList<PelnoviaSyncableItem> itemsToDelete = new ArrayList<PelnoviaSyncableItem>();
    itemsToDelete.addAll(this.getSnapshots());
    itemsToDelete.addAll(this.getSplits());
    itemsToDelete.add(this);
    return book.logRemovedItems(itemsToDelete);
  }  

  /**
   * The effective date is read lazily and cached. If no value is stored, today's stripped date is
   * used and cached for this object, but it is not saved.
   */
  public final int getEffectiveDateInt() {
    // A value of 0 means not yet loaded, so a stored date of 0 is re-read on every call.
    if (this.effectiveDate != 0)
      return this.effectiveDate;
    this.effectiveDate = getIntParameter("asof_dt", 0);
    if (this.effectiveDate == 0) {
      this.effectiveDate = DateUtil.getStrippedDateInt();
    }
    return this.effectiveDate;
    
  }

  void setEffectiveDate(int newEffectiveDate) {
    this.effectiveDate = newEffectiveDate;
    setParameter("asof_dt", newEffectiveDate);
  }

  public final Type getCurrencyType() {
    return this.currencyType;
  }

  public void setCurrencyType(Type newType) {
    this.currencyType = newType;
    setParameter(CURR_KEY_TYPE, newType.getSyncID());
  }

  public final String getIDString() {
    return this.idString;
  }

  public final String getName() {
    return this.name;
  }

  public final String getPrefix() {
    return this.prefix;
  }

  public final String getSuffix() {
    return this.suffix;
  }

  public final int getDecimalPlaces() {
    return this.decimalPlaces;
  }
  
  public final String getTickerSymbol() {
    return this.tickerSymbol;
  }

  public final void setDecimalPlaces(int decimalPlaces) {
    this.decimalPlaces = decimalPlaces;
    // This recomputes centMult, because getDoubleValue, getLongValue, format and parse all divide
    // or multiply by it.
    this.centMult = (int) Math.round(Math.pow(10.0, (double)(this.decimalPlaces)));
    setParameter(CURR_KEY_DECPLACES, decimalPlaces);
  }

  public CurrencyTable getTable() {
    return book.getCurrencies();
  }
  /**
   * This converts longs (representing the price of the item in pennies) to a double
   * representing the human readable value in dollars.
   */
  public final double getDoubleValue(long val) {
    return (double)val / (double)this.centMult;
  }
  /**
   * Perform the opposite of the above conversion: convert a human readable
   * value to the pennies. This is a multiplication by the cent multiplier.
   */
  public final long getLongValue(double val) {
    // Rounds to the nearest minor unit, so 65.125 with 2 places gives 6513.
    return Math.round(val * (double)this.centMult);
  }

  public final void setIDString(String idString) {
    this.idString = idString;
    setParameter(CURR_KEY_IDSTRING, idString);
  }

  public final void setDailyVolume(long sz) {
    setParameter(TAG_SECURITY_VOLUME, sz);
  }
  
  public final long getDailyVolume() {
    return getLongParameter(TAG_SECURITY_VOLUME, 0);
  }
  
  public final void setDailyChange(double chng) {
    setParameter(TAG_SECURITY_VAL_CHANGE, chng);
  }
  
  public final double getDailyChange() {
    return getDoubleParameter(TAG_SECURITY_VAL_CHANGE, 0.0);
  }
  
  /**
   * Set the ticker symbol of this currency.
   */
  public final void setTickerSymbol(String id) {
    this.tickerSymbol = id;
    setParameter(CURR_KEY_TICKERSYM, id);
  }

  public final void setName(String n1) {
    this.name = n1;
    setParameter(CURR_KEY_NAME, n1);
  }


  public final double getRawRate() {
    return this.rawRate;
  }
  
  /**
   * Stores a new raw rate. When this is a currency and adjustRelativeSecurities is set, every
   * security whose relative_to_currid matches this ID string is scaled by val / old rate. For
   * example, going from 2.0 to 3.0 multiplies those securities' rates by 1.5.
   */
  public void setRawRate(double val, boolean adjustRelativeSecurities) {
    // An unchanged rate returns here, before the division by this.rawRate below runs.
    if (val == this.rawRate) return; // don't save unchanged rate
    if (adjustRelativeSecurities && currencyType==Type.CURRENCY) {
      // securities that are priced relative to this currency have to be
      // adjusted along with it
      CurrencyTable currencies = book.getCurrencies();
      currencies.getBaseType();
      for (CurrencyType otherCurr : currencies) {
        if (otherCurr.currencyType != Type.SECURITY) continue;
        String relativeCurrID = otherCurr.getParameter(TAG_RELATIVE_TO_CURR);
        if (relativeCurrID == null) continue;
        // if the security is not dependent on this currency then
        // we should move along
        if (relativeCurrID.equals(this.idString)) {
          // The recursive call passes false, so adjusting a security never cascades to further
          // securities.
          otherCurr.setRawRate(otherCurr.getRawRate() * val / this.rawRate, false);
          // The security's snapshots are rescaled only when this currency has no history of its
          // own.
          if (history.size() <= 0) {
            for (CurrencySnapshot otherSnap : otherCurr.getSnapshots()) {
              otherSnap.setUserRate(otherSnap.getUserRate() * val / this.rawRate);
            }
          }
        }
      }
    }
    // The old rate must stay in place until the loop above has used it as the divisor, so this
    // assignment comes last.
    this.rawRate = val;
    setParameter(CURR_KEY_RATE, val);
  }

  /**
   * Converts the displayed rate to a raw rate by the decimal-place difference from the base. For
   * example, with base 2 places, this 4 places and a user rate 1.5, the raw rate is 1.5 * 10^2 =
   * 150.
   */
  public final void setUserRate(double newVal) {
    setRawRate(newVal * Math.pow(10,
       (double)(this.decimalPlaces - book.getCurrencies().getBaseType().getDecimalPlaces())), true);
  }
  
  public final void setUserRate(double newVal, CurrencyType relativeCurr) {
    setUserRate(CurrencyUtil.convertToBasePrice(newVal, relativeCurr, 21080804));
  }

/**
 * This function will return the displayed price of this currency in terms of the
 * reference currency.
 */
public final double getUserRate() {
   // This is the inverse of setUserRate: raw * 10^(baseDP - decimalPlaces).
   double baseDP = (double) book.getCurrencies().getBaseType().getDecimalPlaces();
   return this.rawRate * Math.pow(10, baseDP - (double)this.decimalPlaces);
}


  public final void setPrefix(String prefix) {
    this.prefix = prefix;
    setParameter(CURR_KEY_PREFIX, prefix);
  }

  public final void setSuffix(String suffix) {
    this.suffix = suffix;
    setParameter(CURR_KEY_SUFFIX, suffix);
  }

  /**
   * Converts a value from the base currency into the equivalent value in this currency.
   */
  public final long convertValue(long baseVal) {
    return Math.round((double)baseVal * rawRate);
  }

  /**
   * Converts a value from this currency into the equivalent value in the base currency.
   */
  public final long invertValue(long foreignVal) {
    return Math.round((double)foreignVal / rawRate);
  }
  
  @Override
  public final boolean isDirty() {
    return this.dirty;
  }

  public final void resetDirtyFlags() {
    this.dirty = false;
  }

  /**
   * Convert this currency into the new base.  This means a new rate needs to be calculated
   * for the currency, and so do prices for all of the snapshots.
   */
  final synchronized void convertToNewBase(CurrencyType newBaseType) {
    CurrencyType oldBase = book.getCurrencies().getBaseType();
    if (newBaseType == this) {
      // A base currency always has rate 1 against itself.
      setRawRate(1.0, true);   // notice that we are turning into a base, so set to 1
      
      for (CurrencySnapshot snap : getSnapshots()) {
        // update the old base for any matching dates, save off the snapshot we used
        // to redetermine the old base exchange rate
        if (snap.getUserRate() != 0.0 && oldBase != null) {
          // The old base rate must be written before the snapshot is overwritten with 1.0, which
          // would lose the ratio.
          oldBase.setSnapshotInt(snap.getDateInt(), 1.0/snap.getUserRate());
        }
        
        snap.setUserRate(1.0);
        snap.setUserDailyLow(1.0);
        snap.setUserDailyHigh(1.0);
      }
      setParameter(CURR_KEY_ISBASE, true);
      
    } else {
      setRawRate(rawRate / newBaseType.getRawRate(), true);
      // now that the rate has changed for this item, we must back our way into the
      // numbers and redo the snapshots ...
      for (CurrencySnapshot snap : getSnapshots()) {
        // locate the price that the base currency had for any given date
        double snapRate = newBaseType.getUserRateByDateInt(snap.getDateInt());
        // A zero rate is replaced by a tiny value so the divisions below do not yield infinity or
        // NaN.
        if (snapRate == 0.0) snapRate = 0.00000001;
        snap.setUserRate(snap.getUserRate() / snapRate);
        snap.setUserDailyLow(snap.getUserDailyLow() / snapRate);
        snap.setUserDailyHigh(snap.getUserDailyHigh() / snapRate);
      }
      setParameter(CURR_KEY_ISBASE, false);
    }
    // The item is synced only when the base really changes and an old base existed.
    if (newBaseType != oldBase && oldBase != null) {
      syncItem();
    }
  }

  /** Add a stock split to the current list. */
  public final CurrencySplit addStockSplit(long dt, double ratio, int oldAmt, int newAmt) {
    return addStockSplitInt(DateUtil.convertLongDateToInt(dt), ratio, oldAmt, newAmt);
  }

  /** Add a stock split to the current list. */
  public final synchronized CurrencySplit addStockSplitInt(int dateInt, double ratio, int oldAmt, int newAmt) {
    return CurrencySplit.makeSplit(book, this, dateInt, ratio, oldAmt, newAmt);
  }
  
  void _removeSplit(CurrencySplit split) {
    boolean removed = false;
    synchronized (this) {
      removed = this.splits.remove(split);
    }
  }
  
  void _addSplit(CurrencySplit split) {
    synchronized (this) {
      if (!this.splits.contains(split)) {
        this.splits.add(split);
      }
    }
  }

  /**
   * Walk all the splits starting from the beginning of time and adjust
   * the given value accordingly.
   */
  public final synchronized long adjustValueForSplits(long dt, long val) {
    return adjustValueForSplitsInt(DateUtil.convertLongDateToInt(dt), val);
  }

  /**
   * Walk all the splits starting from the beginning of time and adjust
   * the given value accordingly.
   */
  public final synchronized long adjustValueForSplitsInt(int dt, long val) {
    // Multiplies the value by the ratio of every split dated after dt. Splits on dt itself are
    // skipped.
    long total = val;
    // walk all splits from beginning to now
    for (CurrencySplit currentSplit : this.splits) {
      if (currentSplit.getDateInt() > dt) {
        if (currentSplit.splitRatio != 1.0) {
          total = Math.round((double)total *  currentSplit.splitRatio);
        }
      }
    }
    return total;
  }

  /**
   * Walk all the splits starting from the beginning of time and adjust
   * the given value accordingly.
   */
  public final synchronized long adjustValueForSplitsInt(int dt, long val, int endDt) {
    if (endDt <= dt) return val;
    long total = val;
    // walk all splits from beginning to now
    for (CurrencySplit currentSplit : this.splits) {
      int sdt = currentSplit.getDateInt();
      if (sdt > endDt) {
        break;
      }
      if (sdt > dt) {
        if (currentSplit.splitRatio != 1.0) {
          total = Math.round((double)total *  currentSplit.splitRatio);
        }
      }
    }
    return total;
  }

  /**
   * Walk all the splits starting from dt and backwards, adjusting accordingly
   */
  public final synchronized long unadjustValueForSplitsInt(int dt, long val, int valDt) {
    long total = val;
    if (valDt <= dt) return total;
    // walk all splits from beginning to now
    for (CurrencySplit currentSplit : this.splits) {
      int sdt = currentSplit.getDateInt();
      if (sdt > valDt) {
        break;
      }
      if (sdt > dt) {
        if (currentSplit.splitRatio != 1.0) {
          total = Math.round((double)total /  currentSplit.splitRatio);
        }
      }
    }
    return total;
  }

  public final synchronized double adjustRateForSplitsInt(int dt, double rate) {
    double newRate = rate;
    // walk all splits from beginning to now
    for (CurrencySplit currentSplit : this.splits) {
      if (currentSplit.getDateInt() <= dt) {
        continue;
      }
      double ratio = currentSplit.splitRatio;
      if (ratio == 1.0) {
        continue;
      }
      // A zero split ratio is replaced by 0.0001 so the rate is not wiped out to 0.
      if (ratio == 0.0) ratio = 0.0001;
      newRate *= ratio;
    }
    return newRate;
  }

  /**
   * Unlike the overload above, a ratio of 0.0 is applied as is here.
   */
  public final synchronized double adjustRateForSplitsInt(int dt, double rate, int endDt) {
    if (endDt <= dt) return rate;
    double newRate = rate;
    // walk all splits from beginning to now
    for (CurrencySplit currentSplit : this.splits) {
      if (currentSplit.getDateInt() > endDt) {
        break;
      }
      if (currentSplit.getDateInt() > dt) {
        if (currentSplit.splitRatio == 1.0) continue;
        newRate *= currentSplit.splitRatio;
      }
    }
    return newRate;
  }

  /**
   * Returns a snapshot copy of the splits, so callers can iterate while splits are added or
   * removed.
   */
  public List<CurrencySplit> getSplits() {
    return new CopyOnWriteArrayList<CurrencySplit>(this.splits);
  }

  public final synchronized void sortStockSplits() {
    // no longer needed
  }

  public final synchronized void sortSnapshots() {
    // no longer needed
  }

  /**
   * Comparator to sort stock splits
   */
  private static Comparator<CurrencySplit> splitComparator = new Comparator<CurrencySplit>() {
    // this is used to sort stock splits by date
    @Override
    public int compare(CurrencySplit one, CurrencySplit two) {
      // Splits are ordered by date alone, so a second split on the same date compares equal and is
      // not added to the set.
      return one.date - two.date;
    }
  };

  /**
   * Comparator to sort snapshots
   */
  private static Comparator<CurrencySnapshot> snapshotComparator = new Comparator<CurrencySnapshot>() {
    // this is used to sort snapshots by date
    @Override
    public int compare(CurrencySnapshot s1, CurrencySnapshot s2) {
      // Snapshots are ordered by date alone, so the set holds at most one snapshot per date.
      return s1.date - s2.date;
    }
  };

  /**
   * Add a record in time for this currency to accept a new exchange rate.
   * If one already exists for the exact date, then its value is overwritten.
   * @param dateInt The date stamp to record at
   * @param rate The exchange rate
   */
  public final synchronized CurrencySnapshot setSnapshotInt(int dateInt, double rate) {
    return setSnapshotInt(dateInt, rate, null);
  }

  /**
   * Add a record in time for this currency to accept a new exchange rate.  The rate
   * is relative to the currency passed.  If a null currency is passed, then the rate
   * is used as given.
   * If one already exists for the exact date, then its value is overwritten.
   * @param dateInt The date stamp to record at
   * @param rate The exchange rate
   */
  public final CurrencySnapshot setSnapshotInt(int dateInt, double rate, CurrencyType relativeCurr) {
    if (relativeCurr != null) {
      rate = CurrencyUtil.convertToBasePrice(rate, relativeCurr, dateInt);
    }
    
    for (CurrencySnapshot currentSnapshot : this.history) {
      if (dateInt == currentSnapshot.date) {
        // update values on the snapshot ...
        currentSnapshot.setUserRate(rate);
        return currentSnapshot;
      }
    }
    return addSnapshotInt(dateInt, rate);
  }

  /**
   * Add a snapshot at the given date int.  DOES NOT CHECK AT ALL FOR DUPLICATES
   */
  public final CurrencySnapshot addSnapshotInt(int dateInt, double rate) {
    // The rate passed in is a user rate, so it is converted to a raw rate before the snapshot is
    // made. For example, with base 2 places, this 4 places and rate 1.5, the stored value is 150.
    double baseDP = (double) book.getCurrencies().getBaseType().getDecimalPlaces();
    double rawRate = rate / Math.pow(10, baseDP - (double) decimalPlaces);
    return CurrencySnapshot.makeSnapshot(book, this, dateInt, rawRate);
  }

  void _removeSnapshot(CurrencySnapshot snapshot) {
    boolean removed = false;
    synchronized (this) {
      removed = this.history.remove(snapshot);
    }
  }
  
  void _addSnapshot(CurrencySnapshot snapshot) {
    synchronized (this) {
      if (!this.history.contains(snapshot)) {
        this.history.add(snapshot);
      }
    }
  }
  
  /**
   * Returns a snapshot copy of the history, ordered by date.
   */
  public List<CurrencySnapshot> getSnapshots() {
    return new CopyOnWriteArrayList<CurrencySnapshot>(this.history);
  }
  
  /**
   * Returns the rate of the last snapshot dated on or before dt. A dt before the first snapshot
   * falls through the loop without a match.
   */
  public final synchronized double getRawRateByDateInt(int dt) {
    CurrencySnapshot lastNode = null;
    CurrencySnapshot currentNode = null;
    
    int sz = this.history.size();
    
    // walk all snapshots from beginning to now
    for (CurrencySnapshot currentNodeTmp : this.history) {
      currentNode = currentNodeTmp;
      if ((lastNode != null) && (dt < currentNode.date)) {
        return lastNode.getRawRate();
      }
      lastNode = currentNode;
    }
    
    // if we have a history and this is later than the last entry that we found then 
    // we will pick that up here
    if (sz > 0 && dt < DateUtil.getStrippedDateInt()) {
      CurrencySnapshot snap = this.history.last();
      return snap.getRawRate();
    }
    
    // if we walked the entire list then we should return the rate as of today.
    return rawRate;
  }

  /**
   * Given a date int, find the nearest price snapshot.
   * If there is no history, then whatever the current rate is will be returned.
   * If there is a history, then the historical rate nearest this date is returned.
   */
  public final double getUserRateByDateInt(int dt) {
    // The raw rate is scaled into displayed units in the same way as getUserRate.
    double baseDP = (double)book.getCurrencies().getBaseType().getDecimalPlaces();
    return getRawRateByDateInt(dt) * Math.pow(10, baseDP - (double) decimalPlaces);
  }

  public final synchronized void setHideInUI(boolean onOff) {
    setParameter(TAG_HIDE_IN_UI, onOff);
  }
  
  public final synchronized boolean getHideInUI() {
    return getBooleanParameter(TAG_HIDE_IN_UI, false);
  }

  public String getIDForScheme(String scheme) {
    // The scheme is trimmed so that keys differing only by surrounding spaces map to the same
    // parameter.
    scheme = scheme.trim();
    return getParameter("curr_id."+scheme);
  }
  
  public void setIDForScheme(String scheme, String newID) {
    scheme = scheme.trim();
    setParameter("curr_id."+scheme, newID);
  }

  @Override
  public final String toString() {
    // A blank name falls back to the ID string, which is written twice with ':' between.
    if (name!=null && name.trim().length()>0) {
      return this.name;
    }
    return this.idString + ':' + this.idString;
  }

  

  /** 
   * Format the number and return it in the format $xxx,yyy.zz 
   */
  public final String formatFancy(long val, char decimal) {
    final char comma = decimal=='.' ? ',' : '.';
    final String decSt = decimal=='.' ? "." : ",";
    // get back the formatted number
    StringBuilder sb = formatBasic(val, decimal, true);
    // add commas until we get to the decimal point
    int decPlace = sb.lastIndexOf(decSt);
    if (decPlace<0) decPlace = sb.length();
    // when to stop depends on whether this is a negative number
    final int minPlace = val < 0 ? 1 : 0;
    while (decPlace-3>minPlace) {
      decPlace-=3;
      sb.insert(decPlace, comma);
    }
    // append the prefix and suffix
    sb.insert(0, ' ');
    sb.insert(0, getPrefix());
    sb.append(' ');
    sb.append(getSuffix());
    
    return sb.toString().trim();
  }

  /** 
   * Format the number and return it in the format -xxx,yyy.zz 
   */
  public final String formatSemiFancy(long val, char decimal) {
    // get back the formatted number
    StringBuilder sb = formatBasic(val, decimal, true);
    final String decSt = decimal=='.' ? "." : ",";

    // add commas until we get to the decimal point
    int decPlace = sb.lastIndexOf(decSt);
    if (decPlace<0) decPlace = sb.length();

    // add the ones marks
    final char comma = decimal=='.' ? ',' : '.';
    // when to stop depends on whether this is a negative number
    final int minPlace = val < 0 ? 1 : 0;
    while (decPlace-3>minPlace) {
      decPlace-=3;
      sb.insert(decPlace, comma);
    }

    return sb.toString();
  }

  public final String formatNoDecimals(long val) {
    return formatBasic(val, ' ', false).toString();
  }

  public final String format(long val, char decimal) {
    return formatBasic(val, decimal, true).toString();
  }
  /**
   * Build a simple string representing the number in the form x.yy using the
   * given character for the decimal point.
   */
  private final StringBuilder formatBasic(long val, char decimal, boolean addDecimal) {
    StringBuilder sb = new StringBuilder(12);
    // require a sign
    if (val < 0) {
      val = -val;
      sb.append('-');
    }
    // split into two parts
    sb.append(val/centMult);
    // add the 0.00 hence the trailing zeros
    if (addDecimal && decimalPlaces>0) {
      String decimalString = String.valueOf(val%centMult);
      final int decimalLen = decimalString.length();
      sb.append(decimal);
      // now add any missing zeros so that all numbers line up in terms of digits
      for (int i=decimalPlaces-decimalLen; i>0; i--) {
        sb.append('0');
      }
      sb.append(decimalString);
      // if this is a security, take off the trailing zeros
      if (currencyType==Type.SECURITY) {
        int idx = sb.length();
        // Securities drop trailing zeros and then a bare decimal point, so "12.500" becomes "12.5"
        // and "3.00" becomes "3".
        while (idx-1>0 && sb.charAt(idx-1)=='0') {
          idx--;
        }
        // if we ended on a decimal point, take it back
        if (sb.charAt(idx-1)==decimal) {
          idx--;
        }
        sb.setLength(idx);
      }
    }
    return sb;
  }

  /**
   * Parse the string using the given decimal character and return a long
   */
  public final long parse(String in, char decimal) {
    return parse(in, decimal, false);
  }
  
  /**
   * Parses text into minor units; with quickDecimal set and exactly 2 decimal places, a number
   * without a decimal point is taken as already in minor units ("1234" gives 1234, not 123400).
   * Digits past decimalPlaces are dropped, not rounded: "1.239" with 2 places gives 123. Empty
   * input, or a lone "-", gives 0.
   */
  public final long parse(String in, char decimal, boolean quickDecimal) {
    in = StringUtils.stripNonNumbers(in, decimal);
    quickDecimal = (quickDecimal && decimalPlaces == 2);

    boolean negative = false;
    if (in.length() <= 0) {
      return 0;
    }
    if (in.charAt(0) == '-') {
      negative = true;
      in = in.substring(1);
    }
    if (in.length() <= 0) {
      return 0;
    }
    long total = 0;
    // see if there is a decimal point
    int decPoint = in.indexOf(decimal);
    if (decPoint < 0) {
      if (quickDecimal) {
        total = Long.parseLong(in);
      } else {
      // no decimal, so just parse the entire thing as dollars and then convert to pennies
        total = Long.parseLong(in) * this.centMult;
      }
    } else {
      // parse to the left of the decimal point
      if (decPoint > 0) {
        total = Long.parseLong(in.substring(0, decPoint)) * this.centMult;
        // parse to the right of the decimal point
        if ((decimalPlaces > 0) && (((in.length() - decPoint) - 1) > decimalPlaces)) {
          // Only the first decimalPlaces digits after the point are read, which truncates the
          // fraction.
          total += Integer.parseInt(in.substring(decPoint + 1, decPoint + 1 + decimalPlaces));
        } else if (decimalPlaces > 0) {
          String cents = in.substring(decPoint + 1);
          if (cents.length() > 0) {
            // Short fractions are padded on the right so "1.5" with 2 places reads as 50 cents,
            // making 150 in all.
            total += Integer.parseInt(StringUtils.fillRight(cents, decimalPlaces, '0'));
          }
        }
      } else if (decimalPlaces > 0) {
        // decimal is at position 0, parse the cents
        in = in.substring(1, Math.min(1 + decimalPlaces, in.length()));
        if (in.length() > 0) {
          total = (long) Integer.parseInt(StringUtils.fillRight(in, decimalPlaces, '0'));
        }
      }
    }
    // watch for a negative sign appearing at the beginning
    if (negative) {
      // The sign was taken off before parsing, so it is applied once here to the whole total.
      total *= -1;
    }
    return total;
  }

  /**
   * Parse the number without regard to decimal points.  The number 1.23
   * would parse to the number 123 and 4.5678 would parse to 45678.
   */
  public final static long parseRaw(final String in) {
    long total = 0;
    int multiplier = 1;
    int len = in.length();
    for (int i=0; i<len; i++) {
      char ch = in.charAt(i);
      switch (ch) {
        case '0' :
        case '1' :
        case '2' :
        case '3' :
        case '4' :
        case '5' :
        case '6' :
        case '7' :
        case '8' :
        case '9' :
          total = total*10 + (int) (ch - '0');
          break;
        case '-' :
          multiplier *= -1;
          break;
        default  :
          // do nothing
      }
    }
    return (total * multiplier);
  }

  public int compareToCurrency(CurrencyType curr) {
    if (curr == null) return -1;
    if (curr == this) return 0;
    
    // Currencies sort before securities, then by name, then by ID string. A null argument sorts
    // after this one.
    int cmp = this.getCurrencyType().oldCurrType - curr.getCurrencyType().oldCurrType;
    if (cmp != 0) return cmp;
    
    cmp = this.getName().compareTo(curr.getName());
    if (cmp != 0) return cmp;
    
    cmp = this.getIDString().compareTo(curr.getIDString());
    if (cmp != 0) return cmp;
    
    // Hash codes are only a last tie-break, and their difference can overflow.
    return this.hashCode() - curr.hashCode();
  }

  /**
   * Builds a currency from legacy fields. setRawRate runs before setDecimalPlaces and without
   * adjusting relative securities.
   */
  public final static CurrencyType currencyFromFields(int id, 
                                                      String idString, 
                                                      String name, 
                                                      double rate, 
                                                      int decimalPlaces, 
                                                      String prefix, 
                                                      String suffix,
                                                      String tickerSymbol,
                                                      int effectiveDate,
                                                      int currencyType,
                                                      CurrencyTable table) {
    CurrencyType curr = new CurrencyType(table);
    curr.setOldID(id);
    curr.setIDString(idString);
    curr.setName(name);
    curr.setRawRate(rate, false);
    curr.setDecimalPlaces(decimalPlaces);
    curr.setPrefix(prefix);
    curr.setSuffix(suffix);
    curr.setTickerSymbol(tickerSymbol);
    curr.setEffectiveDate(effectiveDate);
    curr.setCurrencyType(Type.typeForCode(currencyType));
    return curr;
  }
}
