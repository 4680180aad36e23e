/*
 * Stores one dated exchange rate for a currency or security as a syncable item. Each field mirrors
 * a key in the inherited info map: itemWasUpdated reloads the fields from "dt", "urt", "vol", "hi"
 * and "lo", and the setters write them back through setParameter. Each snapshot adds itself to the
 * snapshot list of the CurrencyType named by its "curr" parameter, and moves to another list when
 * that parameter changes. Rates are kept in user form, scaled by the decimal places of the base
 * currency and of this currency, and getRawRate and setRawRate convert between the two forms.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

import java.util.List;

/**
 * Represents a snapshot of exchange history for a given currency.
 */
public final class CurrencySnapshot
        extends PelnoviaSyncableItem
{
  public static final String SYNCABLE_TYPE_VALUE = "csnap";

  CurrencyType            currency   = null;     // this object's currency
  int                     date       = 0;        // this object's yyyymmdd snapshot date
  double                  userRate   = 1.0;      // rate for this date (relative to base) *formatted for human viewing*
  long                    dvolume = 0L;       // daily volume transacted on this date
  double                  dhighUser  = 0.0;      // highest rate for this curr, *formatted for human viewing*
  double                  dlowUser   = 0.0;      // lowest rate for this curr, *formatted for human viewing*

  public CurrencySnapshot(AccountBook book) {
    super(book);
  }

  @Override
  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  @Override
  public synchronized void itemWasUpdated() {
    date       = info.getInt("dt", 0);
    userRate   = info.getDouble("urt", 1.0);
    dvolume = info.getLong("vol", 0L);
    dhighUser  = info.getDouble("hi", 0.0);
    dlowUser   = info.getDouble("lo", 0.0);
    // This call runs after the fields are reloaded, so list membership follows the stored "curr"
    // value, and it only re-registers when that currency has changed.
    registerWithCurrency();
  }

  void registerWithCurrency() {
    registerWithCurrency(false);
  }

  void registerWithCurrency(boolean forceReadd) {
    CurrencyType newCurr = getCurrencyParameter(null, "curr", null);
    if( newCurr != null ) registerWithCurrency(newCurr, forceReadd);
  }
  private void registerWithCurrency(CurrencyType newCurrency, boolean forceReadd) {
    // With forceReadd the snapshot is removed and added again even when the currency is the same,
    // which setDateInt and setCurrency rely on after they change the snapshot.
    if( currency != newCurrency || forceReadd ) {
      if( currency != null ) currency._removeSnapshot( this );
      if( newCurrency != null ) newCurrency._addSnapshot( this );
      currency = newCurrency;
    }
  }

  public final long   getDate()            { return DateUtil.convertIntDateToLong(date).getTime(); }
  public final int    getDateInt()         { return date;           }

  // base-relative currency user rate (formatted for user viewing)
  public final double getUserRate()        { return userRate;       }

  // base-relative currency raw rate (raw rate is equivalent to user rate when both base and currency have same dec places)
  public final double getRawRate()         {
    // Example: the base has 2 decimal places and this currency has 0, so a user rate of 150 gives
    // a raw rate of 150 / 100 = 1.5.
    return userRate / Math.pow(10, book.getCurrencies().getBaseType().getDecimalPlaces() - currency.getDecimalPlaces() );
  }
  public final long getDailyVolume()    { return dvolume;     }

  public final double getUserDailyHigh()   {
    // A high or low of 0.0 counts as unset, so the getter falls back to the day's rate.
    return dhighUser == 0.0? userRate: dhighUser;
  }

  public final double getUserDailyLow()    {
    return dlowUser == 0.0? userRate: dlowUser;
  }

  public final void setDate(long newDate)     { setDateInt(DateUtil.convertLongDateToInt(newDate)); }

  @Override
  public String toString() {
    return currency + " " + date + " " + getUserRate();
  }

  static CurrencySnapshot makeSnapshot(AccountBook book, CurrencyType currency, int date, double rawRate) {
    // The currency must be set before setRawRate, which reads currency.getDecimalPlaces();
    // setDateInt finds no "curr" yet, so nothing is registered until setCurrency runs.
    CurrencySnapshot s = new CurrencySnapshot(book);
    s.setDateInt( date );
    s.setCurrency( currency );
    s.setRawRate( rawRate );
    return s;
  }

  void setCurrency(CurrencyType newCurrency) {
    setParameter("curr", newCurrency == null? null: newCurrency.getUUID());
    registerWithCurrency(newCurrency, true);
  }

  public final void setDateInt(int date) {
    this.date = date;
    setParameter("dt", date);
    registerWithCurrency(true);
  }
  public final void setUserRate(double rate) {
    setUserRate(rate, true);
  }
  /**
   * Set the User Rate and propagate it to any security relative if this is a currency
   */
  void setUserRate(double rate, boolean propagateChange) {
    if (userRate != rate) {
      if (propagateChange) {
        CurrencyTable currencies = book.getCurrencies();
        // Rates of securities quoted relative to this currency are scaled by the same factor over
        // the span this snapshot covers: from its date up to the next snapshot's date. The first
        // snapshot starts at 0, and the last runs through today.
        if( currencies != null && currency.getCurrencyType() == CurrencyType.Type.CURRENCY ) {
          for( CurrencyType otherCurr : currencies ) {
            if( otherCurr.getCurrencyType() == CurrencyType.Type.SECURITY ) {
              String relativeCurrID = otherCurr.getParameter("relative_to_currid");
              if( relativeCurrID == null || !relativeCurrID.equals(currency.getIDString()) ) continue;
              List<CurrencySnapshot> snapshots = currency.getSnapshots();
              int nextStepIdx = snapshots.indexOf(this);
              CurrencySnapshot nextSnapshot = nextStepIdx >= 0 && nextStepIdx+1 < snapshots.size()
                  ? snapshots.get(nextStepIdx+1)
                  : null;
              int firstDate = nextStepIdx == 0? 0 : date;
              int lastDate = nextSnapshot == null? DateUtil.getStrippedDateInt()+1 : nextSnapshot.getDateInt();
              // Example: the rate changes from 1.0 to 1.25, so a security snapshot at 40 becomes
              // 50. This works only because userRate still holds the old rate at this point.
              double ratio = rate/userRate;
              for (CurrencySnapshot otherSnap : otherCurr.getSnapshots()) {
                if( otherSnap.date >= firstDate && otherSnap.date < lastDate)  {
                  otherSnap.setEditingMode();
                  // Passing false stops the security snapshot from propagating again, and
                  // setEditingMode and syncItem bracket each change.
                  otherSnap.setUserRate( otherSnap.getUserRate()*ratio, false);
                  otherSnap.setUserDailyHigh( otherSnap.dhighUser*ratio);
                  otherSnap.setUserDailyLow( otherSnap.dlowUser*ratio);
                  otherSnap.syncItem();
                }
              }
            }
          }
        }
      }
      // The new rate is stored only after the loop, so the ratio above is taken against the old
      // rate.
      userRate = rate;
      setParameter("urt", rate);
    }
  }

  public final void setRawRate(double rt) {
    // This is the inverse of getRawRate: with the same decimal places, a raw rate of 1.5 becomes
    // 1.5 * 100 = 150, and it is propagated like any other rate change.
    setUserRate( rt * Math.pow(10, book.getCurrencies().getBaseType().getDecimalPlaces() - currency.getDecimalPlaces() ));
  }

  public final void setDailyVolume(long newVolume) {
    dvolume = newVolume;
    setParameter("vol", newVolume);
  }
  public final void setUserDailyLow(double newUserLow) {
    dlowUser = newUserLow;
    setParameter("lo", newUserLow);
  }
  public final void setUserDailyHigh(double newUserHigh) {
    dhighUser = newUserHigh;
    setParameter("hi", newUserHigh);
  }
  
}
