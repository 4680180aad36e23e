/*
 * Holds one transaction row of a report: the transaction, an amount already computed for the
 * report, its currency, and whether it counts toward totals. InvestFields status is set from the
 * transaction at construction. enableDrillDown then replaces these holders in a report's row
 * references with the bare transaction.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.Txn;

public class TxnReportRow {
  private final Txn _transaction;
  private final long _reportAmount;
  private final CurrencyType _currency;
  private final boolean _includeInTotal;
  protected final InvestFields investFields;

  TxnReportRow(Txn transaction, long amount, CurrencyType currency, boolean total) {
    _transaction = transaction;
    _reportAmount = amount;
    _currency = currency;
    _includeInTotal = total;
    investFields = new InvestFields();
    investFields.setFieldStatus(transaction);
  }

  public Txn getTxn() {
    return _transaction;
  }

  long getAmount() {
    return _reportAmount;
  }

  CurrencyType getCurrency() {
    return _currency;
  }

  boolean isIncluded() {
    return _includeInTotal;
  }

  /**
   * Rows whose reference is not a TxnReportRow are left alone. After the swap, the row no longer
   * reaches the holder's amount or total flag.
   */
  public static void enableDrillDown(Report rpt) {
    for (int index = 0; index < rpt.getRowCount(); index++) {
      RecordRow row = rpt.getRow(index);
      if (row.reference instanceof TxnReportRow) {
        TxnReportRow subtotalHelper = (TxnReportRow) row.reference;
        row.setReference(subtotalHelper.getTxn());
      }
    }
  }
}
