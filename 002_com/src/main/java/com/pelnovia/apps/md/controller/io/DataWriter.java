package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.TxnFilter;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.StatusMonitor;

/**
 * this class is used to write accounts
 */
public abstract class DataWriter {
  
  /**
   * A null filter is the default. Subclasses decide what a null filter means when writing.
   */
  protected TxnFilter filter = null;

  /**
   * write the accounts of the AccountBook
   */
  public abstract void writeAccounts(AccountBookWrapper book, StatusMonitor monitor)
    throws Exception;

  /** set the filter */
  public void setTxnFilter(TxnFilter newFilter) { this.filter = newFilter; }
}
