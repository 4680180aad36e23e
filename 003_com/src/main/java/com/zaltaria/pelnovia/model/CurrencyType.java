package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A class corresponding to a currency or security (mutual funds, stocks, etc.) in a
 * single account book.  To insure accuracy, there should be one and only instance
 * of a currency in an account book with a given ID string.  Other instances should
 * be instantiated to compare with only.
 */
public final class CurrencyType
  extends PelnoviaSyncableItem
{
  public static final String SYNCABLE_TYPE_VALUE = "curr";

  static final String CURR_KEY_ISBASE = "isbase";
  
  /**
   * A standard type code corresponding to a currency
   */
  final static public int CURRTYPE_CURRENCY = 0;
  
  /**
   * A standard type code corresponding to a security
   */
  final static public int CURRTYPE_SECURITY = 1;

  private static final String TAG_SECURITY_VAL_CHANGE = "sec_chg";

  private static final String TAG_SECURITY_VOLUME = "sec_vol";
  private static final String TAG_HIDE_IN_UI = "hide_in_ui";
  public static final String TAG_RELATIVE_TO_CURR = "relative_to_currid";
  public static final String TAG_RELATIVE_CURR_UUID = "rel_curr_id";

  private static final String CURR_KEY_OLD_ID = "old_id";
  private static final String CURR_KEY_IDSTRING = "currid";
  private static final String CURR_KEY_DECPLACES = "dec";
  private static final String CURR_KEY_TYPE = "type";
  private static final String CURR_KEY_NAME = "name";
  private static final String CURR_KEY_SUFFIX = "suff";
  private static final String CURR_KEY_PREFIX = "pref";
  private static final String CURR_KEY_RATE = "rate";
  private static final String CURR_KEY_RELATIVE_RATE = "rrate";
  private static final String CURR_KEY_TICKERSYM = "ticker";

  public enum Type {
    CURRENCY(CURRTYPE_CURRENCY, "c"),
    SECURITY(CURRTYPE_SECURITY, "s");

    private int oldCurrType;
    private String syncID;

    Type(int oldCode, String syncID) {
      this.oldCurrType = oldCode;
      this.syncID = syncID;
    }

    public String getSyncID() { return syncID; }

    public int code() { return oldCurrType; }

    /**
     * A null or unknown sync ID, or anything other than "s" ignoring case, means a currency.
     */
    static public Type typeForSyncID(String syncID) {
      if (syncID == null) return Type.CURRENCY;
      if (syncID.equalsIgnoreCase(Type.SECURITY.syncID)) {
        return Type.SECURITY;
      }
      return CURRENCY;
    }

    /**
     * Only code 1 maps to a security; every other code maps to a currency.
     */
    static public Type typeForCode(int oldTypeCode) {
      switch (oldTypeCode) {
        case 1:
          return SECURITY;
        default:
          return CURRENCY;
      }
    }
  }

  /**
   * Stays -1 until a number is loaded or assigned at first sync.
   */
  private int oldCurrencyID = -1;
  private String idString;
  private int decimalPlaces = -1;
  private long centMult;
  private String name = null;
  private String prefix = null;
  private String suffix = null;
  private String tickerSymbol = null;
  private int effectiveDate = 0;
  private Type currencyType = null;

  // we store both the legacy rate that older programs might read
  // and the new base-relative user-rate value that we've moved
  // to for easier use
  private double legacyRawRate = 0;
  /**
   * Zero means not yet derived from the legacy rate; see performPostLoadVerification.
   */
  private double userRate = 0;



  /**
   * The relative CurrencyType that the current value is relative to
   * This shouldn't really be allowed for currencies that aren't securities
   * Should always point to the base currency if it is a non-security currency
   */
  private CurrencyType relativeCurrency = null;
  
  /**
   * Whether changes have been made since the last syncItem() call.
   */
  private boolean dirty = false;

  private TreeSet<CurrencySnapshot> history = new TreeSet<>(snapshotComparator);

  private SortedSet<CurrencySplit> splits = new TreeSet<>(splitComparator);

  public CurrencyType(CurrencyTable table) {
    super(table.getBook());
  }

  /**
   * Called whenever the item is updated from a sync
   */
  @Override
  public synchronized void itemWasUpdated() {
    // copy parameters into the instance
    oldCurrencyID = getIntParameter(CURR_KEY_OLD_ID, -1);
    // The name falls back to the ID string, and decimal places to 2.
    idString = getParameter(CURR_KEY_IDSTRING, "");
    decimalPlaces = getIntParameter(CURR_KEY_DECPLACES, 2);
    name = getParameter(CURR_KEY_NAME, idString);
    prefix = getParameter(CURR_KEY_PREFIX, "");
    suffix = getParameter(CURR_KEY_SUFFIX, "");
    tickerSymbol = getParameter(CURR_KEY_TICKERSYM, "");
    currencyType = Type.typeForSyncID(getParameter(CURR_KEY_TYPE, null));
    legacyRawRate = getDoubleParameter(CURR_KEY_RATE, 0.0);
    userRate = getDoubleParameter(CURR_KEY_RELATIVE_RATE, 0.0);
    relativeCurrency = getCurrencyParameter(null, TAG_RELATIVE_CURR_UUID, TAG_RELATIVE_TO_CURR, null);

    // A long amount is in units of 1/centMult. With 2 decimals, centMult is 100, so 12345 means
    // 123.45. Decimal places must be read before this line.
    centMult = Math.round(Math.pow(10.0, decimalPlaces));
    // repair an invalid user rate from the legacy raw rate, or fall back to 1.0
    if (Double.isNaN(userRate)) {
      // The base type may not exist yet while loading, so 0 base decimals are assumed. For
      // example, legacy 150 with 4 decimals against a base of 2 gives a user rate of 150 / 10^2 =
      // 1.5. Both repaired values are written back so the stored parameters match the fields.
      CurrencyType baseType = book.getCurrencies().getBaseType();
      int baseDec = baseType == null ? 0 : baseType.decimalPlaces;
      if (legacyRawRate <= 0 || Double.isNaN(legacyRawRate)) {
        System.err.println("warning: both user raw rates are NaN. Falling back to 1.0. Info:"+info.writeToString());
        userRate = 1.0;
        legacyRawRate = userRate * Math.pow(10, decimalPlaces - baseDec);
      } else {
        userRate = legacyRawRate / Math.pow(10, getDecimalPlaces() - baseDec);
      }
      info.put(CURR_KEY_RATE, legacyRawRate);
      info.put(CURR_KEY_RELATIVE_RATE, userRate);
    }
  }

  /**
   * Runs after load. It breaks any relative-currency cycle and fills in a user rate that was never
   * stored. The stack starts with this currency, so index 0 is always this one, and a cycle break
   * clears this currency's own link.
   */
  synchronized void performPostLoadVerification() {
    relativeCurrency = getCurrencyParameter(null, TAG_RELATIVE_CURR_UUID, TAG_RELATIVE_TO_CURR, null);
    if (relativeCurrency != null) {
      // if this is a security, make sure that the relative currency can make it to the base
      CurrencyType relCurr = relativeCurrency;
      CurrencyType baseCurr = getTable().getBaseType();
      Stack<CurrencyType> relCurrs = new Stack<>();
      relCurrs.push(this);
      boolean needCycleBreak = false;
      // The walk ends at the base, at a null link, or back at this currency. More than 10 entries
      // on the stack is also treated as a cycle.
      while (baseCurr != relCurr) {
        if (relCurr == this) {
          System.err.println("error: relative currency cycle detected, "+getIDString()+" is relative to itself");
          needCycleBreak = true;
          break;
        }
        if (relCurrs.size() > 10) {
          System.err.println("warning: relative currency indirection limit ("+relCurrs.size()+") reached:"+relCurrs);
          needCycleBreak = true;
          break;
        }
        relCurrs.push(relCurr);
        relCurr = relCurr.getRelativeCurrency();
        if (relCurr == null || relCurr == getTable().getBaseType()) break;
      }

      if (needCycleBreak) {
        // a cycle or indirection limit was found. Eliminate the oldest item in the tree
        CurrencyType oldest = relCurrs.get(0);
        // Clears the stored parameter as well, so the broken link is not loaded again.
        oldest.clearRelativeCurrency();
      }
    }

    // if the rate was unset then run the conversion algorithm to fill it in
     if (this.userRate == 0) {
       // A zero user rate means only the legacy rate was stored, so it is derived from that. If a
       // relative currency is set, that currency is verified first, so its rate exists before the
       // division re-expresses this one against it.
       this.userRate = CurrencyUtil.getUserRate(this.book.getCurrencies().getBaseType(), this, this.legacyRawRate);
       if (this.relativeCurrency != null) {
         // make sure the relative currency's rate is filled in first
         this.relativeCurrency.performPostLoadVerification();
         // convert the "rate" to the base relative rate
         this.userRate /= this.relativeCurrency.getRate(null);
       }
     }
  }

  private void clearRelativeCurrency() {
    this.relativeCurrency = null;
    this.setCurrencyParameter(null, TAG_RELATIVE_CURR_UUID, TAG_RELATIVE_TO_CURR, null);
  }

  @Override
  public synchronized void itemWillSync() {
    // A negative old ID marks an item that has never synced. Random IDs from 0 to 10,000,000 are
    // drawn until one is not used by another currency in the table.
    if (oldCurrencyID < 0) {
      // new item syncing to master
      // uniquify the id
      CurrencyTable currencies = book.getCurrencies();
      int newCurrNum;
      do {
        newCurrNum = Math.round((new Random()).nextFloat() * 10000000);
      } while (currencies.getCurrencyByID(newCurrNum) != null);
      setOldID(newCurrNum);
    }
  }

  @Override
  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  /**
   * Get the old ID's int value
   */
  public int getID() {
    return oldCurrencyID;
  }

  void setOldID(int newOldID) {
    oldCurrencyID = newOldID;
    setParameter(CURR_KEY_OLD_ID, newOldID);
  }

  /**
   * Snapshots, splits and the currency are logged as one removal. Without a book nothing is
   * removed and false is returned.
   */
  @Override
  public boolean deleteItem() {
    AccountBook book = getBook();
    if (book == null) return false;
    ArrayList<PelnoviaSyncableItem> itemsToDelete = new ArrayList<>();
    itemsToDelete.addAll(getSnapshots());
    itemsToDelete.addAll(getSplits());
    itemsToDelete.add(this);
    return book.logRemovedItems(itemsToDelete);
  }

  /**
   * Returns the effective date of this object. Effective
   * date is the date to which the current price is "as of."
   */
  public final int getEffectiveDateInt() {
    // Zero means not read yet. A missing parameter falls back to today, and that value is cached
    // for the life of the object.
    if (effectiveDate != 0) return effectiveDate;
    effectiveDate = getIntParameter("asof_dt", 0);
    if (effectiveDate == 0) effectiveDate = DateUtil.getStrippedDateInt();
    return effectiveDate;
  }

  void setEffectiveDate(int newEffectiveDate) {
    this.effectiveDate = newEffectiveDate;
    setParameter("asof_dt", newEffectiveDate);
  }

  /**
   * Returns the currency type
   */
  public final Type getCurrencyType() {
    return currencyType;
  }

  /**
   * Set the currency type for this currency
   */
  public void setCurrencyType(Type newType) {
    currencyType = newType;
    setParameter(CURR_KEY_TYPE, newType.getSyncID());
  }

  /**
   * Get the short ID string
   */
  public final String getIDString() {
    return idString;
  }

  /**
   * Get the name of the currency
   */
  public final String getName() {
    return name;
  }

  /**
   * Get the prefix
   */
  public final String getPrefix() {
    return prefix;
  }

  /**
   * Get the suffix
   */
  public final String getSuffix() {
    return suffix;
  }

  /**
   * Get the number of decimal places to show
   */
  public final int getDecimalPlaces() {
    return decimalPlaces;
  }

  /**
   * Get the ticker symbol
   */
  public final String getTickerSymbol() {
    return tickerSymbol;
  }

  /**
   * Set the number of decimal places to show
   */
  public final void setDecimalPlaces(int newDecimalPlaces) {
    this.decimalPlaces = newDecimalPlaces;
    centMult = Math.round(Math.pow(10.0, decimalPlaces));
    setParameter(CURR_KEY_DECPLACES, newDecimalPlaces);
  }

  public CurrencyTable getTable() { return book.getCurrencies(); }

  /**
   * Get a double value from a long amount of this currency.
   */
  public final double getDoubleValue(long longVal) {
    return longVal / (double) centMult;
  }

  /**
   * Get a long amount from a double value for this currency.
   */
  public final long getLongValue(double doubleVal) {
    return Math.round(doubleVal * centMult);
  }

  /**
   * Set the ID string
   */
  public final void setIDString(String newIDString) {
    this.idString = newIDString;
    setParameter(CURR_KEY_IDSTRING, newIDString);
  }

  /**
   * If this type is a security, it will return the currency that this security is priced in.  This currency should
   * ultimately lead back to the base currency.  If no relative currency is set, the base currency is returned.
   */
  public final CurrencyType getRelativeCurrency() {
    CurrencyType relCurr = relativeCurrency;
    // Never null while the table has a base type.
    return (relCurr != null) ? relCurr : book.getCurrencies().getBaseType();
  }
  
  /**
   * If this type is a security, you can set the relative currency of this security in the other direction.
   * This will in effect reset the base rate for this currency but leave the user visible exchange rate unchanged.  If the rate
   * fixed currency has any snapshots, they will be converted appropriately to the new relative currency.
   */
  public final void setRelativeCurrency(CurrencyType newRelativeCurrency) {
    // A null link means the base. A plain currency may only be relative to the base; anything else
    // throws. Setting the link it already has does nothing. The base rate is read before the link
    // changes and set again afterwards, so the visible base rate stays the same while the stored
    // relative rate changes.
    CurrencyType oldCurrency = relativeCurrency;
    CurrencyTable currencies = book.getCurrencies();
    CurrencyType base = currencies.getBaseType();
    this.equals(base);
    if (oldCurrency == null) oldCurrency = base;
    if (newRelativeCurrency == null) newRelativeCurrency = currencies.getBaseType();
    if (getCurrencyType() == Type.CURRENCY) {
      // we ensure that non-securities are always relative to the base currency
      if (!newRelativeCurrency.equals(base)) {
        throw new RuntimeException("Cannot set relative base for non-securities to anything but the base currency");
      }
    }

    if (newRelativeCurrency.equals(oldCurrency)) {
      return;
    } 

    /* Keep the user rate the same.  To do this, we need to calculate the new exchange rate
     * 
     * Exchange Rate = X, Relative Currency = Base
     * Original UserRate = Y, Relative Currency = Base
     * X = Y
     * 
     * Exchange Rate = X, Relative Currency = A (currently relative to the base)
     * Original UserRate = Y, Relative Currency = Base
     * Y = (X * (1/A))
     * Y * A = X
     * 
     * Exchange Rate = X, Relative Currency = B (currently relative to A, which is relative to a base):
     * Original UserRate = Y, Relative Currency = Base
     * I = originalBaseRate
     * Y = ((X * (1.0/I)) * 1.0/A)
     * Y = (X * (1.0/I)) * A)
     * Y * I * A = X
     */

    double userBaseRate = this.getRate(null);

    // The base is stored as a null link, which getRelativeCurrency reads back as whatever the
    // current base is.
    boolean isNewCurrencyBase = newRelativeCurrency.equals(book.getCurrencies().getBaseType());
    CurrencyType newRelCurrOrNull = isNewCurrencyBase? null : newRelativeCurrency;
    relativeCurrency = newRelCurrOrNull;
    setCurrencyParameter(null, TAG_RELATIVE_CURR_UUID, TAG_RELATIVE_TO_CURR, newRelCurrOrNull); // we don't need a cycle check/break here, just clear and set

    // convert to the new base rate using the new relativeCurrency
    this.setRate(userBaseRate, null);

    // convert all of the snapshots as well
    for (CurrencySnapshot snap : this.getSnapshots()) {
      // Snapshots are converted from the old link to the new one so that historical rates keep
      // their meaning.
      snap.convertToNewRelativeCurrency(oldCurrency, newRelativeCurrency);
    }

  }

  /**
   * Set the daily volume for this currency
   */
  public final void setDailyVolume(long vol) {
    setParameter(TAG_SECURITY_VOLUME, vol);
  }

  /**
   * Return the daily volume
   */
  public final long getDailyVolume() {
    return getLongParameter(TAG_SECURITY_VOLUME, 0);
  }

  /**
   * Set the daily change for this security
   */
  public final void setDailyChange(double change) {
    setParameter(TAG_SECURITY_VAL_CHANGE, change);
  }

  /**
   * Get the daily change for this security
   */
  public final double getDailyChange() {
    return getDoubleParameter(TAG_SECURITY_VAL_CHANGE, 0.0);
  }

  /**
   * Set the ticker symbol
   */
  public final void setTickerSymbol(String newTickerSymbol) {
    this.tickerSymbol = newTickerSymbol;
    setParameter(CURR_KEY_TICKERSYM, newTickerSymbol);
  }

  /**
   * Set the name
   */
  public final void setName(String newName) {
    this.name = newName;
    setParameter(CURR_KEY_NAME, newName);
  }


  /**
   * Returns the current rate relative to the base currency, scaled by the difference
   * between this currency's decimal places and those of the base currency.
   */
  public final double getRawRate() {
    CurrencyType baseCurr = book.getCurrencies().getBaseType();
    double baseRate = this.getRate(baseCurr, 0);
    // For example, a base rate of 0.5 with 4 decimals against a base with 2 gives 0.5 × 10^2 = 50.
    return baseRate * Math.pow(10.0, this.decimalPlaces - baseCurr.decimalPlaces);
  }

  /**
   * This should be done with extreme caution.  Note that this does not remove the
   * history entries, just changes this one's values;
   */
  public void setRawRate(double newRawRate, boolean adjustRelativeSecurities) {
    // Removes the decimal-place scaling, then multiplies by the relative currency's rate when that
    // rate is nonzero. For example, raw 150 with 4 decimals against a base of 2 gives 1.5.
    double newUserRate = newRawRate / Math.pow(10, this.getDecimalPlaces() - this.book.getCurrencies().getBaseType().decimalPlaces);
    CurrencyType relCurr = getRelativeCurrency();
    if (relCurr != null) {
      double relRate = relCurr.getRate(null);
      if (relRate != 0) newUserRate *= relRate;
    }
    if (this.userRate == newUserRate) return;

    this.userRate = newUserRate;
    this.legacyRawRate = newRawRate;
    setParameter(CURR_KEY_RATE, newRawRate);
    setParameter(CURR_KEY_RELATIVE_RATE, newUserRate);
  }

  /**
   * User rate is the rate visible to users.
   * If the currency being modified is a security then the rate is relative to the base currency.
   * If the currency being modified is a regular currency, then the rate is relative to the
   * primary currency selected by the user (for example, a US user would see 1 US Dollar = X of other currencies).
   */
  public final void setUserRate(double newRate) {
    setRate(newRate, null);
  }

  public final void setUserRate(double newRate, CurrencyType relativeCurr) {
    setRate(newRate, relativeCurr);
  }

  /**
   * Rejects zero, negative and NaN rates. The rate is first turned into a base rate by multiplying
   * with the given currency's base rate. If this currency is priced against a different currency,
   * the stored user rate is re-expressed against that one. For example, 3 against the base, with
   * this currency priced relative to a currency at 2, stores a user rate of 1.5 and a legacy rate
   * of 3.
   */
  public final void setRate(double newRate, CurrencyType relativeCurr) {
    if (newRate <= 0 || Double.isNaN(newRate))
      throw new IllegalArgumentException("Cannot set rate for " + this.getName() + " to non-positive or NaN value: " + newRate);

    CurrencyType relCurr = relativeCurr;
    if (relCurr == null) {
      relCurr = book.getCurrencies().getBaseType();
    }
    double baseRate = relCurr.getRate(null) * newRate;

    double relRate = baseRate;
    CurrencyType myRelCurr = this.getRelativeCurrency();
    if (myRelCurr != relCurr) {
      if (myRelCurr != null && myRelCurr != relCurr) {
        relRate /= myRelCurr.getRate(null);
      }
      newRate = relRate;
    }

    // When nothing changed, no parameters are written, so the item is not modified.
    if (this.userRate == newRate && this.legacyRawRate == baseRate) return;

    this.userRate = newRate;
    this.legacyRawRate = baseRate;
    setParameter(CURR_KEY_RELATIVE_RATE, newRate);
    setParameter(CURR_KEY_RATE, baseRate);
  }

  /** DO NOT USE - set the rate relative to the relative currency */
  public final void setRelativeRate(double newRate) {
    setRate(newRate, getRelativeCurrency());
  }

  /** DO NOT USE - set the rate with the base currency as the relative currency */
  public final void setBaseRate(double newRate) {
    setRate(newRate, null);
  }

  public final double getRelativeRate() {
    return getRelativeRate(0);
  }

  /**
   * A positive date uses the closest snapshot on or before it, else the earliest one after it.
   * Zero, a negative date or an empty history returns the current user rate.
   */
  public final double getRelativeRate(int asOfDate) {
    if (asOfDate > 0) {
      CurrencySnapshot snap = snapshotOnOrBefore(asOfDate);
      if (snap == null) snap = snapshotOnOrAfter(asOfDate);
      if (snap != null) return snap.getRate();
    }
    return userRate;
  }

  public final double getBaseRate() {
    return getRate(null);
  }

  public final double getUserRate() {
    return getRate(null);
  }

  public final double getRate(CurrencyType relativeToCurrency) {
    return getRate(relativeToCurrency, 0);
  }

  /**
   * Walks the chain of relative currencies, multiplying in each link's relative rate, until the
   * base is reached; the result is then divided by the target currency's base rate. For example, a
   * security at 20 relative to A, with A at 1.25 relative to the base, is 25 in base terms, and 50
   * relative to a currency whose base rate is 0.5.
   */
  public final double getRate(CurrencyType relativeTo, int asOfDate) {
    if (relativeTo == this) return 1.0;
    CurrencyType baseType = book.getCurrencies().getBaseType();
    if (relativeTo == null) relativeTo = baseType;
    double rate = getRelativeRate(asOfDate);
    CurrencyType relCurr = getRelativeCurrency();
    // if the relative currency is not the base (or the relativeTo currency), then traverse until we get to base
    int count = 0;
    // The walk gives up after five hops and returns the partial rate. It also stops early when a
    // link points back to this currency, to itself, or to the requested currency; in that last
    // case the rate is already expressed in that currency.
    while (relCurr != baseType) {
      if (count++ >= 5) {
        System.err.println("Rate/price consistency error: Too many indirections (5) in relative currencies for "+this+", possibly a loop.");
        return rate;
      }
      if (relCurr == this) {
        return rate;
      }
      rate = rate * relCurr.getRelativeRate(asOfDate);
      CurrencyType newRelCurr = relCurr.getRelativeCurrency();
      if (newRelCurr == relCurr) return rate;
      else if (newRelCurr == relativeTo) return rate;
      else relCurr = newRelCurr;
    }
    // relative rate is tied into the base rate.  Now factor it out to the relative-to currency
    return rate / relativeTo.getRate(baseType, asOfDate);
  }

  public final void setPrefix(String newPrefix) {
    this.prefix = newPrefix;
    setParameter(CURR_KEY_PREFIX, newPrefix);
  }

  public final void setSuffix(String newSuffix) {
    this.suffix = newSuffix;
    setParameter(CURR_KEY_SUFFIX, newSuffix);
  }

  /**
   * Converts a memory/underlying value in the base currency to an "on-screen" view in this currency.
   */
  public final long convertValue(long baseCurrencyAmount) {
    // Shifts by the difference in decimals. For example, with the base at 2 decimals, this
    // currency at 3 and a user rate of 0.8, 10000 becomes 10000 × 0.8 × 10^-1 = 800.
    return Math.round(baseCurrencyAmount * userRate * Math.pow(10.0, book.getCurrencies().getBaseType().decimalPlaces - this.decimalPlaces));
  }

  /**
   * Converts a value in this currency to a value in the base currency.
   */
  public final long invertValue(long currencyAmount) {
    return Math.round(currencyAmount / (userRate * Math.pow(10.0, book.getCurrencies().getBaseType().decimalPlaces - this.decimalPlaces)));
  }

  /**
   * Return true if this currency's basic definition has changed.
   */
  @Override
  public final boolean isDirty() {
    return dirty;
  }

  /**
   * Turn off the dirty flag.
   */
  public final void resetDirtyFlags() {
    dirty = false;
  }

  /**
   * Switches this currency over to a new base currency.  Currencies that are priced
   * relative to a non-base currency are left alone.
   */
  final synchronized void convertToNewBase(CurrencyType newBase) {
    // Only currencies linked implicitly to the base are switched; securities priced against
    // another currency keep their link.
    if (relativeCurrency != null) return;

    CurrencyType oldRelative = getRelativeCurrency();
    if (oldRelative == null) oldRelative = book.getCurrencies().getBaseType();

    if (this.equals(newBase)) {
      // this becomes the base: drop its price history and pin the rate at 1
      book.logRemovedItems(new ArrayList<>(getSnapshots()));
      // The new base gets a rate of exactly 1 and is flagged as base. Its own price history is
      // removed first.
      userRate = 1.0;
      legacyRawRate = 1.0;
      setParameter(CURR_KEY_RELATIVE_RATE, userRate);
      setParameter(CURR_KEY_RATE, legacyRawRate);
      setParameter(CURR_KEY_ISBASE, true);
      syncItem();
    } else {
      boolean needsSync = false;
      CurrencyType oldBase = book.getCurrencies().getBaseType();
      // The old base becomes an ordinary currency. Each snapshot of the new base is inverted onto
      // it, so a rate of 0.8 becomes 1.25; the inverted high gives the low and the inverted low
      // the high. The loop runs over a copy, so adding snapshots does not disturb it.
      if (oldBase == this) {
        // add inverted snapshots corresponding to the new base's history
        for (CurrencySnapshot snap : newBase.getSnapshots()) {
          CurrencySnapshot mySnap = addSnapshotInt(snap.date, 1.0 / snap.getRate(null), null);
          mySnap.setRate(1.0 / snap.getRate());
          mySnap.setDailyLow(1.0 / snap.getDailyHigh());
          mySnap.setDailyHigh(1.0 / snap.getDailyLow());
          mySnap.syncItem();
        }
      } else if (!oldRelative.equals(newBase)) {
        // Re-prices through the old base. For example, a rate of 2.0, an old base at 1.0 and a new
        // base at 0.5 give 2.0 × 1.0 / 0.5 = 4.0.
        this.setRate(getBaseRate() * oldRelative.getBaseRate() / newBase.getBaseRate(), null);
        for (CurrencySnapshot snap : getSnapshots()) {
          snap.convertToNewRelativeCurrency(oldRelative, newBase);
        }
        needsSync = true;
      }
      // Any stale base flag is cleared, and syncItem runs only when something was changed.
      if (getBooleanParameter(CURR_KEY_ISBASE, false)) {
        setParameter(CURR_KEY_ISBASE, false);
        needsSync = true;
      }
      if (needsSync) syncItem();
    }
  }

  /**
   * Add a split price entry.  Date should be in YYYYMMDD format.
   * Note that this method automatically calculates the adjusted rate
   * and the new number of shares held.
   */
  public final CurrencySplit addStockSplit(long date, double splitRatio, int oldShares, int newShares) {
    return addStockSplitInt(DateUtil.convertLongDateToInt(date), splitRatio, oldShares, newShares);
  }

  /**
   * Add a split price entry.  Date should be in YYYYMMDD format.
   * Note that this method automatically calculates the adjusted rate
   * and the new number of shares held.
   */
  public final synchronized CurrencySplit addStockSplitInt(int date, double splitRatio, int oldShares, int newShares) {
    return CurrencySplit.makeSplit(book, this, date, splitRatio, oldShares, newShares);
  }

  /**
   * Remove a split schtappy.
   */
  void _removeSplit(CurrencySplit split) {
    boolean removed = false;
    synchronized (this) {
      removed = splits.remove(split);
    }
  }

  /**
   * Add a split.  This method will NOT fire an event.
   */
  void _addSplit(CurrencySplit split) {
    synchronized (this) {
      if (!splits.contains(split)) splits.add(split);
    }
  }

  public final synchronized long adjustValueForSplits(long txnDate, final long val) {
    return adjustValueForSplitsInt(DateUtil.convertLongDateToInt(txnDate), val);
  }

  /**
   * Return a value that has been properly split adjusted (e.g. increase the stock count if there has been a split).
   * This assumes that the number passed on had not been adjusted for splits
   */
  public final synchronized long adjustValueForSplitsInt(int txnDate, final long val) {
    long ret = val;
    Iterator iter = splits.iterator();
    while (iter.hasNext()) {
      final CurrencySplit split = (CurrencySplit) iter.next();
      if (split.getDateInt() > txnDate) {
        if (split.splitRatio != 1) ret = Math.round((double) ret * split.splitRatio);
      }
    }
    return ret;
  }

  /**
   * Only splits in the range after txnDate up to endDate apply. The loop can stop at the first
   * later split because splits are sorted by date.
   */
  public final synchronized long adjustValueForSplitsInt(int txnDate, final long val, int endDate) {
    long ret = val;
    // txn date should be less than the endDate to work at all
    if (endDate <= txnDate) return ret;

    Iterator iter = splits.iterator();
    while (iter.hasNext()) {
      final CurrencySplit split = (CurrencySplit) iter.next();
      int dt = split.getDateInt();
      if (dt > endDate) break;
      if (dt > txnDate) {
        if (split.splitRatio != 1) ret = Math.round((double) ret * split.splitRatio);
      }
    }
    return ret;
  }

  /**
   * Return a value that has been properly unadjusted for splits (e.g. decrease the stock count if there has been a split).
   * This assumes that the number passed on had not been adjusted for splits
   * This not a perfect inverse of the adjustValueForSplitsInt method E.g., this assumes that "today" is equivalent
   * to the values held in the currency.
   */
  public final synchronized long unadjustValueForSplitsInt(int asofDate, final long todayVal, final int today) {
    // Divides instead of multiplies. For example, 200 shares today, with a ratio-2 split after
    // asofDate, give 100. Nothing changes when today is not after asofDate.
    long ret = todayVal;

    if (today <= asofDate) return ret;

    Iterator iter = splits.iterator();
    while (iter.hasNext()) {
      final CurrencySplit split = (CurrencySplit) iter.next();
      int dt = split.getDateInt();
      if (dt > today) break;
      if (dt > asofDate) {
        if (split.splitRatio != 1) ret = Math.round((double) ret / split.splitRatio);
      }
    }
    return ret;
  }

  /**
   * Return a rate that has been properly split adjusted
   */
  public final synchronized double adjustRateForSplitsInt(int date, double rate) {
    double ret = rate;
    Iterator iter = splits.iterator();
    while (iter.hasNext()) {
      final CurrencySplit split = (CurrencySplit) iter.next();
      if (split.getDateInt() <= date) continue;
      double ratio = split.splitRatio;
      if (ratio == 1.0) continue;
      // A zero ratio is replaced by 0.0001 so that the rate never collapses to zero.
      if (ratio == 0.0) ratio = 0.0001;
      ret = ret * ratio;
    }
    return ret;
  }

  public final synchronized double adjustRateForSplitsInt(int date, double rate, int endDate) {
    double ret = rate;
    // txn date should be less than the endDate to work at all
    if (endDate <= date) return ret;

    Iterator iter = splits.iterator();
    while (iter.hasNext()) {
      final CurrencySplit split = (CurrencySplit) iter.next();
      // if the split is set after the endDate then we don't
      // care if anything else adjusts thereafter.
      if (split.getDateInt() > endDate) break;
      // only adjust if the split is between them date and the endDate
      if (split.getDateInt() > date) {
        if (split.splitRatio != 1) ret = ret * split.splitRatio;
      }
    }
    return ret;
  }

  /**
   * Get the stock split list
   */
  public List<CurrencySplit> getSplits() { return new CopyOnWriteArrayList<>(splits); }

  /**
   * No-op; the splits are kept sorted by date.
   */
  public final synchronized void sortStockSplits() {
  }

  /**
   * No-op; the snapshots are kept sorted by date.
   */
  public final synchronized void sortSnapshots() {
  }

  /** Splits and snapshots are ordered by date */
  private static Comparator<CurrencySplit> splitComparator = new Comparator<CurrencySplit>() {
    // Ordering is by date alone, so the TreeSet treats two entries with the same date as equal:
    // only one split or snapshot per date is kept, and adding a second one leaves the first in
    // place.
    @Override
    public int compare(CurrencySplit o1, CurrencySplit o2) {
      return o1.date - o2.date;
    }
  };

  private static Comparator<CurrencySnapshot> snapshotComparator = new Comparator<CurrencySnapshot>() {
    @Override
    public int compare(CurrencySnapshot o1, CurrencySnapshot o2) { return o1.date - o2.date; }
  };

  /**
   * Set the user rate for this CurrencyType, assuming the rate changed as of the date.
   */
  public final synchronized CurrencySnapshot setSnapshotInt(int date, double userRate) {
    return setSnapshotInt(date, userRate, null);
  }

  /**
   * Set the user rate for this CurrencyType, assuming the rate changed as of the date.
   */
  public final CurrencySnapshot setSnapshotInt(int date, double userRate, CurrencyType relativeCurr) {
    // An existing snapshot on exactly this date is updated; otherwise a new one is created.
    CurrencySnapshot snap = snapshotOnOrAfter(date);
    if (snap != null && date == snap.date) {
      snap.setRate(userRate, relativeCurr);
    } else {
      return addSnapshotInt(date, userRate, relativeCurr);
    }
    return snap;
  }

  /**
   * Add a rate for this CurrencyType as of the provided date.
   */
  @Deprecated
  public final CurrencySnapshot addSnapshotInt(int date, double userRate) {
    return addSnapshotInt(date, userRate, null);
  }

  /**
   * Add a rate for this CurrencyType as of the provided date.
   */
  public final CurrencySnapshot addSnapshotInt(int date, double userRate, CurrencyType relativeCurrency) {
    CurrencySnapshot snap = CurrencySnapshot.makeSnapshot(book, this, date, userRate, relativeCurrency);
    return snap;
  }

  /**
   * Remove a snapshot.
   */
  void _removeSnapshot(CurrencySnapshot snapshot) {
    boolean removed = false;
    synchronized (this) {
      removed = history.remove(snapshot);
    }
  }

  /**
   * Add a snapshot.
   */
  void _addSnapshot(CurrencySnapshot snapshot) {
    synchronized (this) {
      history.add(snapshot);
    }
  }


  /**
   * Your use is discouraged
   */
  public List<CurrencySnapshot> getSnapshots() {
    // Returns a copy, so callers can iterate while snapshots are added or removed.
    return new CopyOnWriteArrayList<>(history);
  }

  /**
   * Return the closest effective snapshot for a given date.
   */
  public CurrencySnapshot getSnapshotForDate(int date) {
    CurrencySnapshot snap = snapshotOnOrBefore(date);
    if (snap != null) return snap;
    snap = snapshotOnOrAfter(date);
    if (snap != null) return snap;
    boolean isEmpty = history.isEmpty();
    if (isEmpty || date >= DateUtil.getStrippedDateInt()) return null;
    return history.last();
  }

  /**
   * One probe object is shared by every instance, so setting its date and running the lookup must
   * happen under this one lock.
   */
  private static Object SNAPSHOT_SEARCH_LOCK = new Object();
  private static CurrencySnapshot SNAPSHOT_SEARCH_OBJ = new CurrencySnapshot();

  private CurrencySnapshot snapshotOnOrAfter(int date) {
    if (history == null || history.size() <= 0) return null;
    CurrencySnapshot snapshot = null;
    synchronized (SNAPSHOT_SEARCH_LOCK) {
      SNAPSHOT_SEARCH_OBJ.setDateInt(date);
      snapshot = history.ceiling(SNAPSHOT_SEARCH_OBJ);
    }
    return snapshot;
  }
  private CurrencySnapshot snapshotOnOrBefore(int date) {
    if (history == null || history.size() <= 0) return null;
    CurrencySnapshot snapshot = null;
    synchronized (SNAPSHOT_SEARCH_LOCK) {
      SNAPSHOT_SEARCH_OBJ.setDateInt(date);
      snapshot = history.floor(SNAPSHOT_SEARCH_OBJ);
    }
    return snapshot;
  }

  @Deprecated
  public final synchronized double getRawRateByDateInt(int dt) {
    CurrencySnapshot snap = getSnapshotForDate(dt);
    if (snap != null) return snap.getRawRateByDate(dt);
    return getRawRate();
  }

  @Deprecated
  public final double getRateByDate(int dt, CurrencyType relativeCurrency) {
    return getRate(relativeCurrency, dt);
  }

  @Deprecated
  public final double getUserRateByDateInt(int dt) {
    return getRate(null, dt);
  }
  
  /**
   * Set whether to hide this currency in the UI. This applies only to UI's that allow for
   * currency selection.
   */
  public final synchronized void setHideInUI(boolean hideInUI) {
    setParameter(TAG_HIDE_IN_UI, hideInUI);
  }

  /**
   * Returns whether to hide this currency in the UI. This applies only to UI's that allow for
   * currency selection.
   */
  public final synchronized boolean getHideInUI() {
    return getBooleanParameter(TAG_HIDE_IN_UI, false);
  }

  /**
   * Get an ID of a particular scheme
   */
  public String getIDForScheme(String idScheme) {
    idScheme = idScheme.trim();
    return this.getParameter("curr_id." + idScheme);
  }

  public void setIDForScheme(String idScheme, String newID) {
    idScheme = idScheme.trim();
    setParameter("curr_id." + idScheme, newID);
  }

  /**
   * The name of this currency, or the id-string (as "id:id") if no name is present
   */
  @Override
  public final String toString() {
    // A null or blank name shows as "id:id".
    if ((name == null) || (name.trim().length() <= 0)) {
      return idString + ":" + idString;
    } else {
      return name;
    }
  }

  /**
   * Format a value to standard Pelnovia money format. ",. separator, 
   * ie 2000000.00 is converted to 2,000,000.00.  A - is printed at 
   * the beginning of negative values, surrounded by the prefix and suffix.
   */
  public final String formatFancy(long amt, char decimalChar, boolean includeDecimals) {
    // The grouping separator is ',' when the decimal char is '.', and '.' otherwise. minPlace
    // keeps a separator from following the '-'. For example, -1234567 at 2 decimals gives
    // "-12,345.67".
    char comma = decimalChar == '.' ? ',' : '.';
    String decStr = decimalChar == '.' ? "." : ",";
    StringBuilder sb = formatBasic(amt, decimalChar, includeDecimals);
    // insert the fancy comma seps
    int decPlace = sb.lastIndexOf(decStr);
    if (decPlace < 0) decPlace = sb.length();
    int minPlace = (amt < 0) ? 1 : 0;
    while (decPlace - 3 > minPlace) {
      decPlace -= 3;
      sb.insert(decPlace, comma);
    }
    // The spaces around the prefix and suffix are trimmed away when either one is empty.
    sb.insert(0, ' ');
    sb.insert(0, this.getPrefix());
    sb.append(' ');
    sb.append(this.getSuffix());
    return sb.toString().trim();
  }

  /**
   * Format a value to standard Pelnovia money format. ",. separator,
   * ie 2000000.00 is converted to 2,000,000.00.  A - is printed at
   * the beginning of negative values, surrounded by the prefix and suffix.
   */
  public final String formatFancy(long amt, char decimalChar) {
    return formatFancy(amt, decimalChar, true);
  }

  /**
   * Format a value to standard Pelnovia money format.  ",. separator,
   * ie 2000000.00 is converted to 2,000,000.00
   */
  public final String formatSemiFancy(long amt, char decimalChar) {
    StringBuilder sb = formatBasic(amt, decimalChar, true);
    // insert the fancy comma seps
    String decStr = decimalChar == '.' ? "." : ",";
    int decPlace = sb.lastIndexOf(decStr);
    if (decPlace < 0) decPlace = sb.length();
    char comma = decimalChar == '.' ? ',' : '.';
    int minPlace = (amt < 0) ? 1 : 0;
    while (decPlace - 3 > minPlace) {
      decPlace -= 3;
      sb.insert(decPlace, comma);
    }
    return sb.toString();
  }

  public final String formatNoDecimals(long amt) {
    return formatBasic(amt, ' ', false).toString();
  }

  public final String format(long amt, char decimalChar) {
    return formatBasic(amt, decimalChar, true).toString();
  }

  /**
   * The sign is split off so that division and modulus work on a positive value. The fraction is
   * left-padded, so 105 at 2 decimals gives "1.05".
   */
  private final StringBuilder formatBasic(long amt, char decimalChar, boolean showDecimals) {
    StringBuilder sb = new StringBuilder(12);
    // hand negatives
    if (amt < 0) {
      amt *= -1;
      sb.append('-');
    }
    sb.append(amt / centMult);
    // shove in a decimal and a push
    if (showDecimals && decimalPlaces > 0) {
      String centStr = String.valueOf(amt % centMult);
      int centStrLen = centStr.length();
      sb.append(decimalChar);
      for (int i = decimalPlaces - centStrLen; i > 0; i--) {
        sb.append('0');
      }
      sb.append(centStr);

      // remove trailing zeros for securities
      if (currencyType == Type.SECURITY) {
        // Securities drop trailing zeros and a bare decimal char: 1.5000 becomes "1.5" and 0.0000
        // becomes "0". The first character is never removed.
        int idx = sb.length();
        while (idx - 1 > 0 && sb.charAt(idx - 1) == '0') idx--;
        if (sb.charAt(idx - 1) == decimalChar) idx--;
        sb.setLength(idx);
      }
    }
    return sb;
  }

  public final long parse(String str, char decimalChar) {
    return parse(str, decimalChar, false);
  }

  /**
   * Read a String back as an amount.
   * @param quickDecimal if true (and the currency has two decimal places), a value without a
   * decimal point is taken as already being in cents
   */
  public final long parse(String str, char decimalChar, boolean quickDecimal) {
    // An empty result or a lone "-" gives 0. A fraction shorter than the decimal places is
    // right-padded ("1.5" gives 150). A longer one is truncated, not rounded ("1.239" gives 123).
    // A leading decimal char is handled, so ".5" gives 50.
    long cents = 0;
    str = StringUtils.stripNonNumbers(str, decimalChar);
    // Quick decimal applies only at 2 places: "12" parses as 12 (0.12) instead of 1200.
    quickDecimal = quickDecimal && decimalPlaces == 2;
    boolean negative = false;
    if (str.length() <= 0) return 0;
    // do negativeness, yo
    if (str.charAt(0) == '-') {
      negative = true;
      str = str.substring(1);
    }
    if (str.length() <= 0) return 0;
    int dec = str.indexOf(decimalChar);
    if (dec < 0) {
      if (quickDecimal) {
        // if we are doing quick decimal parsing then don't multiply by 100
        // because the string will provide that decimal resolution.
        cents = Long.parseLong(str);
      } else {
        cents = Long.parseLong(str) * centMult;
      }
    } else if (dec > 0) {
      cents = Long.parseLong(str.substring(0, dec)) * centMult;
      if (decimalPlaces > 0 && str.length() - dec > decimalPlaces + 1) {
        cents += Long.parseLong(str.substring(dec + 1, dec + decimalPlaces + 1));
      } else if (decimalPlaces > 0) {
        String centString = str.substring(dec + 1);
        if (centString.length() > 0) {
          cents += Long.parseLong(StringUtils.fillRight(centString, decimalPlaces, '0'));
        }
      }
    } else {
      // now the only problem is when the string starts with a decimal point
      // shave off a zero
      if (decimalPlaces > 0) {
        str = str.substring(1, Math.min(decimalPlaces + 1, str.length()));
        if (str.length() > 0) cents = Long.parseLong(StringUtils.fillRight(str, decimalPlaces, '0'));
      }
    }
    return negative ? cents * -1 : cents;
  }

  /**
   * Only digits and '-' count. Each '-' flips the sign, so "--5" gives 5, and the decimal point is
   * dropped, so "1.50" gives 150.
   */
  public static final long parseRaw(String str) {
    long result = 0;
    int multiplier = 1;

    int len = str.length();
    for (int i = 0; i < len; i++) {
      char ch = str.charAt(i);
      switch (ch) {
        case '-': {
          multiplier *= -1;
          break;
        }
        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9': {
          result = (result * 10) + (ch - '0');
          break;
        }
        default: {
          break;
        }
      }
    }
    return result * multiplier;
  }


  public int compareToCurrency(CurrencyType curr) {
    if (curr == null) return -1;
    if (curr == this) return 0;
    // Currencies sort before securities, then by name, then by ID string, with the hash code as
    // the last tiebreak. A null argument sorts after this one.
    int cmp = this.getCurrencyType().oldCurrType - curr.getCurrencyType().oldCurrType;
    if (cmp != 0) return cmp;
    cmp = this.getName().compareTo(curr.getName());
    if (cmp != 0) return cmp;
    cmp = this.getIDString().compareTo(curr.getIDString());
    if (cmp != 0) return cmp;
    return this.hashCode() - curr.hashCode();
  }

  /**
   * Builds a currency from its individual field values.
   */
  public static final CurrencyType currencyFromFields(int id, String idString, String name,
                                                      double rate, int decimalPlaces, String prefix, String suffix, String tickerSymbol,
                                                      int effectiveDate, int currencyType, CurrencyTable table)
  {
    CurrencyType curr = new CurrencyType(table);
    curr.setOldID(id);
    curr.setIDString(idString);
    curr.setName(name);
    // Decimal places must be set before setRawRate, which scales the raw rate by them.
    curr.setDecimalPlaces(decimalPlaces);
    curr.setPrefix(prefix);
    curr.setSuffix(suffix);
    curr.setTickerSymbol(tickerSymbol);
    curr.setEffectiveDate(effectiveDate);
    curr.setCurrencyType(Type.typeForCode(currencyType));
    curr.setRawRate(rate, false);
    return curr;
  }

}
