package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

/**
 * Represents a snapshot in time for a currency. Each snapshot has a date, a rate
 * (in relation to the base currency) and it keeps track of the currency 
 * to which it belongs.
 * <p>
 * A snapshot that's new does not belong to a currency yet.
 */
public final class CurrencySnapshot extends PelnoviaSyncableItem {
  
  CurrencyType currency = null;     /* To which currency does this belong to? */
  int date = 0;                     /* Date of this snapshot */
  private double baseRate = 1.0;    /* Base rate relative to the currency base */
  private double relativeRate = 0.0;/* Base rate in the relative currency */
  private double relativeLow = 0.0; /* Low price relative to rel. currency */
  private double relativeHigh = 0.0;/* High price relative to rel. currency */
  private long dvolume = 0;         /* Daily volume */
  private double baseHigh = 0.0;    /* High price */
  private double baseLow = 0.0;     /* Low price */
  
  /** Used for the dummy currency snapshot created by CurrencyType when none exists. */
  boolean isDummy = false;

  /** The type value used for sync. */
  public static final String SYNCABLE_TYPE_VALUE = "csnap";
  
  /**
   * Creates a new currency snapshot. A currency snapshot doesn't belong to a
   * currency unless added (by the currency).
   *
   * @param  book  AccountBook which will contain the currency.
   */
  public CurrencySnapshot (AccountBook book) {
    super(book);
  }
  
  /** Used when creating a dummy snapshot. */
  CurrencySnapshot () {
    super(AccountBook.nullAccountBook());
    isDummy = true;
  }

  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }
  
  public synchronized void itemWasUpdated () {
    date = info.getInt("dt", 0);
    baseRate = info.getDouble("urt", 1.0);
    dvolume = info.getLong("vol", 0L);
    baseHigh = info.getDouble("hi", 0.0);
    baseLow = info.getDouble("lo", 0.0);
    relativeRate = info.getDouble("relrt", 0.0);
    relativeLow = info.getDouble("rlo", 0.0);
    relativeHigh = info.getDouble("rhi", 0.0);
    // A NaN relative rate read from the stored info is rebuilt from the base rate here when the
    // currency is known, before the keys are stripped, so the repair sees the values just loaded;
    // otherwise it is cleared to 0.0 so that post-load verification rebuilds it.
    if (Double.isNaN(relativeRate)) {
      if (currency != null) {
        resetRelativeRateFromBaseRate();
      } else {
        relativeRate = 0.0;
      }
    }
    // don't save info we already store in other variables
    info.remove("dt");
    info.remove("urt");
    info.remove("relrt");
    info.remove("vol");
    info.remove("hi");
    info.remove("lo");
    info.remove("rhi");
    info.remove("rlo");
  }
  
  private void resetRelativeRateFromBaseRate() {
    CurrencyType baseType = book.getCurrencies().getBaseType();
    CurrencyType relCurr = currency.getRelativeCurrency();
    // A negative rate other than the -1.0 marker is taken as a sign slip and flipped; -1.0 is left
    // as is, so it falls into the invalid branch below.
    if (baseRate < 0 && baseRate != -1.0) {
      baseRate *= -1.0;
    }
    // Zero, negative or NaN rates cannot be divided through, so both rates fall back to 1.0.
    if (baseRate <= 0 || Double.isNaN(baseRate)) {
      System.err.println("warning: snapshot ("+ this +") rates are invalid; info:"+ info.toMultilineHumanReadableString());
      relativeRate = 1.0;
      baseRate = 1.0;
    } else if (relCurr == currency) {
      relativeRate = 1.0;
      baseRate = 1.0;
    } else if (baseType == relCurr) {
      relativeRate = baseRate;
    } else {
      // derive the relative rate from the base rate via the relative currency's rate on this date
      relativeRate = baseRate / currency.getRelativeCurrency().getRelativeRate(date);
    }
  }
  
  /** Simple verification post file load */
  void performPostLoadVerification() {
    // A zero or negative relative rate means the stored value is unusable, so the rate and the
    // daily low and high are rebuilt together.
    if (relativeRate <= 0) {
      resetRelativeRateFromBaseRate();
      CurrencyType relativeCurrency = currency.getRelativeCurrency();
      this.relativeLow = getDailyLow(relativeCurrency);
      this.relativeHigh = getDailyHigh(relativeCurrency);
    }
  }
  
  /** Called when this item is about to be stored when syncing. */
  protected void itemWillSync() {
    info.put("dt", date);
    info.put("urt", baseRate);
    info.put("vol", dvolume);
    info.put("hi", baseHigh);
    info.put("lo", baseLow);
    info.put("relrt", relativeRate);
    info.put("rlo", relativeLow);
    info.put("rhi", relativeHigh);
    // A snapshot with no currency is stored without a "curr" key, and registerWithCurrency will
    // later reject it as unknown.
    if (currency!=null) {
      info.put("curr", currency.getUUID());
    }
  }

  boolean registerWithCurrency() {
    return registerWithCurrency(false);
  }

  boolean registerWithCurrency(boolean forceReadd) {
    // Dummy snapshots and snapshots still being edited are never added to a currency's list.
    if (isDummy || isInEditingMode()) {
      return false;
    }
    CurrencyType newCurr = getCurrencyParameter(null, "curr", null);
    if (newCurr!=null) {
      return registerWithCurrency(newCurr, forceReadd);
    }
    System.err.println("encountered snapshot ("+date+") for unknown currency ("+getParameter("curr")+")");
    return false;
  }
  
  private boolean registerWithCurrency(CurrencyType newCurrency, boolean forceReadd) {
    // CurrencyType currency may be null
    if (forceReadd || currency!=newCurrency) {
      try {
        if (currency!=null) {
          currency._removeSnapshot(this);
        }
        if (newCurrency!=null) {
          newCurrency._addSnapshot(this);
        }
      } catch (Throwable t) {
        System.err.println("throwable received when trying to register currency");
        t.printStackTrace(System.err);
      }
      currency = newCurrency;
    }
    return currency != null;
  }
    
  //------------------------------
  // Visible interface
  //------------------------------

  /**
   * Gets the long date of this snapshot
   *
   * @return The date represented as a long
   */
  public final long getDate() {
    return DateUtil.convertIntDateToLong(date).getTime();
  }

  /**
   * Gets the integer date of this snapshot
   *
   * @return The date represented as an integer
   */
  public final int getDateInt () {
    return date;
  }

  /**
   * Gets the snapshot's rate relative to the base currency
   */
  public final double getUserRate () {
    return getBaseRate();
  }

  /**
   * Returns the current rate for the snapshot; the value of this currency
   * in relation to the specified currency
   * 
   * @param   relativeToCurrency Compute the rate in relation to this currency
   * @return  The user rate relative to the specified parameter
   */
  public final double getRate(CurrencyType relativeToCurrency) {
    // Only a snapshot with no currency reaches this branch; the rate 1.0 keeps callers going, and
    // the stack dump shows who asked.
    if (currency == null) {
      // dummy currency snapshot
      System.err.println("warning: getting rate for snapshot "+ this +" with no associated currency; returning 1.0");
      Thread.dumpStack();
      return 1.0;       
    }
    return currency.getRate(relativeToCurrency, date);
  }
  
  public final double getRate() {
    // A relative rate of exactly 0.0 is the field's initial value, so it is treated as not yet
    // derived and rebuilt on first read.
    if (relativeRate == 0.0) {
      performPostLoadVerification();
    }
    return relativeRate;
  }
  
  /** in relation to the base currency */
  public final double getBaseRate() {
    return currency.getRate(book.getCurrencies().getBaseType(), date);
  }

  /**
   * Gets the raw rate of the currency
   *
   * @return The raw rate relative to the base currency
   */
  public final double getRawRate () {
    return getRawRateByDate(date);
  }

  /**
   * @param effectiveDate  The date to get the rate for.
   * @return  The raw conversion rate for the specified date.
   */
  final double getRawRateByDate(int effectiveDate) {
    // The rate is scaled by the difference in decimal places; for example, with 2 base places and
    // 4 currency places it is multiplied by 100.
    return currency.getRate(book.getCurrencies().getBaseType(), effectiveDate)
            / Math.pow(10, book.getCurrencies().getBaseType().getDecimalPlaces() - currency.getDecimalPlaces());
  }

  /**
   * Gets the common daily volume amount (a long representing the nr. of shares)
   *
   * @return The volume used in trading that day
   */
  public final long getDailyVolume () {
    return dvolume;
  }

  /**
   * Gets the snapshot's high price relative to the base currency
   *
   * @return The max. price of the currency on this date
   */
  public final double getUserDailyHigh () {
    return getDailyHigh(null);
  }

  /**
   * Gets the snapshot's high price relative to the specified currency
   * @param relativeCurrency The currency we want this snapshot's high price in
   * @return The high price for this currency that day in the specified currency
   */
  public final double getDailyHigh(CurrencyType relativeCurrency) {
    // When neither a relative nor a base high is set, the day's rate stands in for the high.
    if (relativeHigh <= 0 && baseHigh <= 0) {
      return getRate(relativeCurrency);
    } else {
      CurrencyType fromCurrency = currency.getRelativeCurrency();
      double fromRate = relativeHigh;
      // When no relative high is stored, the base high is used, and a null currency here means the
      // base currency for convertRate.
      if (fromRate <= 0) {
        fromRate = baseHigh;
        fromCurrency = null;
      }
      return convertRate(fromRate, fromCurrency, relativeCurrency);
    }
  }

  /**
   * Gets the snapshot's high price relative to the currency's relative currency
   * @return The highest price this currency reached relative to its relative currency
   */
  public final double getDailyHigh () {
    return getDailyHigh(currency.getRelativeCurrency());
  }

  /**
   * Gets the snapshot's low price relative to the base currency.
   *
   * @return The minimum price of the currency on this date
   */
  public final double getUserDailyLow () {
    return getDailyLow(null);
  }
  
  /**
   * Gets the snapshot's low price relative to the specified currency
   * @param relativeCurrency The currency we want this snapshot's low price in
   * @return The low price for this currency that day
   */
  public final double getDailyLow(CurrencyType relativeCurrency) {
    // When neither a relative nor a base low is set, the day's rate stands in for the low.
    if (relativeLow <= 0 && baseLow <= 0) {
      return getRate(relativeCurrency);
    } else {
      CurrencyType fromCurrency = currency.getRelativeCurrency();
      double fromRate = relativeLow;
      if (fromRate <= 0) {
        fromRate = baseLow;
        fromCurrency = null;
      }
      return convertRate(fromRate, fromCurrency, relativeCurrency);
    }
  }

  /**
   * Gets the snapshot's low price relative to the currency's relative currency
   * @return The lowest price this currency reached relative to its relative currency
   */
  public final double getDailyLow () {
    return getDailyLow(currency.getRelativeCurrency());
  }

  /**
   * Sets the long numeric date of this snapshot
   *
   * @param newDate The new date for this snapshot
   */
  public final void setDate (long newDate) {
    setDateInt(DateUtil.convertLongDateToInt(newDate));
  }

  public String toString() {
    // For debugging purposes, shows this currency in a more conventional form,
    // by showing the inverse value and the non-relative code
    
    double rateToShow = relativeRate;
    // The inverse is shown only when it is nonzero, which avoids an infinite value in the debug
    // text.
    if (rateToShow != 0) rateToShow = 1.0/rateToShow;
    return "snapshot for "+currency+" "+date+" "+rateToShow+" "+
      (currency==null ? "" : currency.getIDString());
  }

  static CurrencySnapshot makeSnapshot(AccountBook book, CurrencyType currency, int date, double userRate, CurrencyType relativeCurrency) {
    CurrencySnapshot s = new CurrencySnapshot(book);
    // Editing mode is set first, so setCurrency's registration is rejected by
    // registerWithCurrency's editing check.
    s.setEditingMode();
    s.setDateInt(date);
    s.setCurrency(currency);
    s.setRate(userRate, relativeCurrency);
    return s;
  }
  
  void setCurrency(CurrencyType newCurrency) {
    registerWithCurrency(newCurrency, true);
  }

  /**
   * Sets the snapshot to a new date, re-registering it with its currency.
   * This will properly handle a null currency.
   */
  public final void setDateInt(int date) {
    if (date != this.date) {
      CurrencyType curr = this.currency;
      // The snapshot is removed before the date changes and added again afterwards, so the
      // currency can keep its list ordered by date.
      if (!isDummy && curr != null) {
        curr._removeSnapshot(this);
      }
      this.date = date;
      if (!isDummy) {
        setDirty();
        if (curr != null) {
          curr._addSnapshot(this);
        }   
      }
    }
  }

  private double convertRate(double rate, CurrencyType fromRelativeCurrency, CurrencyType toRelativeCurrency) {
    CurrencyType base = book.getCurrencies().getBaseType();
    // A null currency on either side stands for the base currency.
    if (fromRelativeCurrency == null) {
      fromRelativeCurrency = base;
    }
    if (toRelativeCurrency == null) {
      toRelativeCurrency = base;
    }
    if (fromRelativeCurrency == toRelativeCurrency) {
      return rate;
    }
    // For example, a rate of 10.0 where the from-to user rate is 2.0 gives 5.0.
    return rate / CurrencyUtil.getUserRate(fromRelativeCurrency, toRelativeCurrency, date);
  }
  
  /**
   * Call when converting relative currencies. All rates will be set relative to
   * this new currency.
   *
   * @param oldRelativeCurrency The previous relative currency
   * @param newRelativeCurrency The new relative currency
   */
  void convertToNewRelativeCurrency(CurrencyType oldRelativeCurrency, CurrencyType newRelativeCurrency) {
    // When the currency becomes relative to itself, every rate collapses to 1.0.
    if (currency == newRelativeCurrency) {
      // if we're converting the currency's rate relative to itself, the exchange rate is 1.0 for all snapshots
      setEditingMode();
      setRate(1.0, null);
      setDailyLow(1.0);
      setDailyHigh(1.0);
    } else {
      // ratio between old relative rate, to new relative rate
      double ratio = oldRelativeCurrency.getUserRateByDateInt(date) / newRelativeCurrency.getUserRateByDateInt(date);
      setEditingMode();
      double newRelRate = this.relativeRate * ratio;
      setRate(newRelRate, null);
      // The high and low are read through getDailyHigh and getDailyLow after setRate, so they come
      // back in the relative currency before the ratio scales them.
      setDailyHigh(getDailyHigh() * ratio);
      setDailyLow(getDailyLow() * ratio);
    }
    syncItem();
  }
  
  /** Sets the rate, given relative to the specified currency (null for the base currency). */
  public void setRate(double rate, CurrencyType relativeCurrency) {
    // convert rate to its relative rate code
    rate = convertRate(rate, relativeCurrency, currency.getRelativeCurrency());
    // The base rate is recomputed only when the relative rate actually changes.
    if (relativeRate != rate) {
      relativeRate = rate;
      baseRate = convertRate(rate, currency.getRelativeCurrency(), null);
    }
  }
  
  public void setRate(double rate) {
    setRate(rate, currency.getRelativeCurrency());
  }
  
  public void setBaseRate(double rate) {
    setRate(rate, null);
  }

  /** Sets the rate relative to the base currency. */
  public void setUserRate (double rate) {
    setRate(rate, null);
  }
  
  public final void setRawRate(double rt) {
    // This only supports setting rates relative to the base currency!
    setRate(rt * Math.pow(10, book.getCurrencies().getBaseType().getDecimalPlaces() - currency.getDecimalPlaces()), null);
  }

  /**
   * Sets the daily volume ammount to be a certain long number
   * @param newVolume The number representing the nr. of shares traded
   */
  public final void setDailyVolume (long newVolume) {
    if (newVolume!=dvolume) {
      dvolume = newVolume;
      if (!isDummy) {
        setDirty();
      }
    }
  }

  /**
   * Sets the daily low price relative to the base currency
   * @param newUserLow The new low price that this currency dropped to that day
   */
  public final void setUserDailyLow (double newUserLow) {
    setDailyLow(newUserLow, null);
  }

  /**
   * Sets the daily low price relative to the currency's relative currency
   * @param newUserLow The new low price that this currency dropped to that day
   */
  public final void setDailyLow(double newUserLow) {
    setDailyLow(newUserLow, currency.getRelativeCurrency());
  }

  /**
   * Sets the daily low price relative to the specified currency
   * @param newUserLow The new low price that this currency dropped to that day
   * @param relativeToCurrency The currency this low price is relative to
   */
  public final void setDailyLow(double newUserLow, CurrencyType relativeToCurrency) {
    double newRelativeLow = convertRate(newUserLow, relativeToCurrency, currency.getRelativeCurrency());
    double newBaseLow = convertRate(newUserLow, relativeToCurrency, null);
    this.relativeLow = newRelativeLow;
    this.baseLow = newBaseLow;
    // The relative low is stored under "relo", while itemWasUpdated reads "rlo".
    setParameter("relo", newRelativeLow);
    setParameter("lo", newBaseLow);
  }

  /**
   * Sets the snapshot's high price relative to the base currency
   * @param newUserHigh The new high price that this currency rised to that day
   */
  public final void setUserDailyHigh (double newUserHigh) {
    setDailyHigh(newUserHigh, null);
  }

  /**
   * Sets the snapshot's high price relative to the currency's relative currency
   * @param newUserHigh The new high price that this currency rised to that day
   */
  public final void setDailyHigh(double newUserHigh) {
    setDailyHigh(newUserHigh, currency.getRelativeCurrency());
  }

  /**
   * Sets the snapshot's high price relative to the specified currency
   * @param newUserHigh The new high price that this currency rised to that day
   * @param relativeToCurrency The currency this high price is relative to
   */
  public final void setDailyHigh(double newUserHigh, CurrencyType relativeToCurrency) {
    double newRelativeHigh = convertRate(newUserHigh, relativeToCurrency, currency.getRelativeCurrency());
    double newBaseHigh = convertRate(newUserHigh, relativeToCurrency, null);
    this.relativeHigh = newRelativeHigh;
    this.baseHigh = newBaseHigh;
    // The relative high is stored under "rehi", while itemWasUpdated reads "rhi".
    setParameter("rehi", newRelativeHigh);
    setParameter("hi", newBaseHigh);
  }
}
