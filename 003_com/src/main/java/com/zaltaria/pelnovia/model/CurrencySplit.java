package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

/**
 * Represents a stock split of a currency.
 */
public final class CurrencySplit extends PelnoviaSyncableItem {

  CurrencyType currency;
  
  /** Date on which this split was to have taken place. */
  int date = 0;

  /** Contains the split ratio. Must always represent the ratio between
      {@link #newShares} and {@link #oldShares}, i.e. it
      must be {@code double(newShares) / oldShares}. */
  double splitRatio = 1.0;
  private int oldShares = 1;
  private int newShares = 1;

  public static final String SYNCABLE_TYPE_VALUE = "csplit";
  
  public CurrencySplit(AccountBook book) {
    super(book);
  }

  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }
  
  public synchronized void itemWasUpdated() {
    date = info.getInt("dt", 0);
    splitRatio = info.getDouble("ratio", 1.0);
    oldShares = info.getInt("oldshrs", 1);
    newShares = info.getInt("newshrs", 1);
    // Reloading always re-registers the split, so a changed "curr" key moves it to the right
    // currency.
    registerWithCurrency();
  }
  
  //-----------------------
  // Visible interface
  //-----------------------

  /**
   * Gets the split ratio. To get the amount of shares that this
   * currency had after the split from an amount of shares the payer
   * had before the split, multiply the number of shares with the
   * split factor.
   */
  public final double getSplitRatio() { return splitRatio; }

  /**
   * Gets the long numeric date for this split
   */
  public final long getDate() {
    return DateUtil.convertIntDateToLong(date).getTime();
  }

  /**
   * Gets the integer numeric date for this split
   */
  public final int getDateInt() { return date; }
  
  /** @return the old shares */
  public final int getOldShares() {
    return oldShares;
  }
  
  /** @return the new shares */
  public final int getNewShares() {
    return newShares;
  }
  
  public final void setDate(long date) {
    setDateInt(DateUtil.convertLongDateToInt(date));
  }
  
  void setCurrency(CurrencyType newCurrency) {
    // The "curr" key is written before registering, so a later registerWithCurrency lookup finds
    // the same currency.
    setParameter("curr", newCurrency==null ? null : newCurrency.getUUID());
    registerWithCurrency(newCurrency, true);
  }

  void registerWithCurrency() {
    registerWithCurrency(false);
  }

  void registerWithCurrency(boolean forceReadd) {
    CurrencyType newCurr = getCurrencyParameter(null, "curr", null);
    registerWithCurrency(newCurr, forceReadd);
  }
  
  private void registerWithCurrency(CurrencyType newCurrency, boolean forceReadd) {
    // CurrencyType currency may be null
    if (forceReadd || currency!=newCurrency) {
      if (currency!=null) {
        currency._removeSplit(this);
      }
      if (newCurrency!=null) {
        newCurrency._addSplit(this);
      }
      currency = newCurrency;
    }
  }

  /** Sets the date of this split and re-registers it with its currency. */
  public final void setDateInt(int date) {
    this.date = date;
    setParameter("dt", date);
    // The split is always re-added, so the currency's list sees the new date.
    registerWithCurrency(true);
  }

  /** Sets the new split ratio in terms of <strong>new shares ÷ old shares
      </strong>. */
  public final void setSplitRatio(double newRatio) {
    splitRatio = newRatio;
    setParameter("ratio", newRatio);
  }
  
  public final void setSplitRatio(int oldShares, int newShares) {
    // With zero old shares the ratio is newShares divided by 0.0001; for example, 3 new shares
    // gives 30000.0.
    if (oldShares == 0) {
      // avoid dividing by zero
      setSplitRatio(newShares / 0.0001);
    }
    else {
      // The cast keeps the division exact; 3 new and 2 old shares give 1.5, not 1.
      setSplitRatio((double) newShares / oldShares);
    }
    setOldShares(oldShares);
    setNewShares(newShares);
  }
  
  public final void setOldShares(final int oldShares) {
    this.oldShares = oldShares;
    setParameter("oldshrs", oldShares);
  }
  
  public final void setNewShares(final int newShares) {
    this.newShares = newShares;
    setParameter("newshrs", newShares);
  }


  public final String toString() {
    return "Stock split: date=" + date + "; ratio=" + splitRatio;
  }
  
  public static CurrencySplit makeSplit(AccountBook book, CurrencyType currency, int date, double splitRatio,
    int oldShares, int newShares)
  {
    CurrencySplit ss = new CurrencySplit(book);
    ss.setDateInt(date);
    // The ratio is set as given and is not checked against the share counts that follow.
    ss.setSplitRatio(splitRatio);
    ss.setOldShares(oldShares);
    ss.setNewShares(newShares);
    // The currency is set last, so the split joins the currency's list with its date and ratio
    // already in place.
    ss.setCurrency(currency);
    return ss;
  }
  
}
