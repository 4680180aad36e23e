package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.TxnModifier;

/** Default post-edit-txn modifier */
public class DefaultPostEditTxnModifier implements TxnModifier {

  /** Constructor */
  public DefaultPostEditTxnModifier() {
  }

  /**
   * Looks at the splits of the transaction and, for each split between different currencies
   * with non-zero amounts, updates the prices from the rate found in that split.
   * @param txn the transaction
   */
  public void modifyTxn(AbstractTxn txn) {
    // Each split is looked at against its parent, and the rate is recorded only for pairs of
    // different currencies.
    for(int i=txn.getOtherTxnCount()-1;i>=0;i--) {
      AbstractTxn otherTxn = txn.getOtherTxn(i);
      // When the other side is not a SplitTxn, txn itself must be the split; this cast fails
      // otherwise.
      SplitTxn split = (otherTxn instanceof SplitTxn) ? (SplitTxn)otherTxn : (SplitTxn)txn; // might be parent txn
      CurrencyType security = split.getAccount().getCurrencyType();
      CurrencyType investCurrency = split.getParentTxn().getAccount().getCurrencyType();
      if(security.equals(investCurrency)) {
        continue;
      }
      // A zero on either side gives no usable rate, so the split is skipped.
      if(split.getValue()==0L || split.getParentValue()==0L) {
        continue;
      }
      // this split references a different currency: record its rate
      updateDataWithRate(security, investCurrency, split.getRate(), txn.getDateInt());
    }
  }


  /**
   * Updates the current rate and the historical price table with the given rate.
   * @param curr1 first currency
   * @param curr2 second currency
   * @param rawRate the rate
   * @param date the date
   */
  public void updateDataWithRate(CurrencyType curr1, CurrencyType curr2, double rawRate, int date) {
    // Does nothing for missing currencies or a currency paired with itself.
    if(curr1==null||curr2==null||curr1.equals(curr2)) {
      return;
    }

    // Swaps the pair so a security or non-base currency is always the one priced, and inverts the
    // rate to match. For example, 0.8 becomes 1.25. safeRate is applied before dividing.
    if(curr2.getCurrencyType()==CurrencyType.Type.SECURITY
            || curr1.getBook().getCurrencies().getBaseType().equals(curr1)) {
      // invert rate from the pair ordering.
      CurrencyType tmp = curr1;
      curr1 = curr2;
      curr2 = tmp;
      rawRate = 1.0 / Util.safeRate(rawRate);
    }

    double userRate = CurrencyUtil.getUserRate(curr2, curr1, rawRate); // convert to user-visible rate

    long txnLongDate = DateUtil.convertIntDateToLong(date).getTime();
    // The current price is changed only when the transaction is no older than the last recorded
    // price date, so older edits never overwrite newer prices.
    boolean updateCurrentPrice = curr1.getLongParameter("price_date", 0L) <= txnLongDate; // if the date is past
    if(updateCurrentPrice) {
      // adjust the new rate to the current UI rate
      curr1.setRate(Util.safeRate(userRate), curr2);
      // A future-dated transaction records today as the price date.
      curr1.setParameter("price_date", Math.min(System.currentTimeMillis(), txnLongDate));
      curr1.syncItem();
    }

    // make sure we have a historical snapshot for the day that we found
    CurrencySnapshot currentSnapshot = curr1.getSnapshotForDate(date);
    // getSnapshotForDate may return an earlier day; a new snapshot is written only when none sits
    // exactly on this date, so an existing same-day price is kept.
    boolean updateSnapshot = currentSnapshot == null || (currentSnapshot.getDateInt() != date); // if we didn't find one exactly on our date
    if(updateSnapshot) {
      curr1.setSnapshotInt(date, userRate, curr2).syncItem();
    }
  }
}
