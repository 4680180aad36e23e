/*
 * Callback that receives a transaction sort order and whether it runs ascending.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.TxnSortOrder;

public interface TransactionSortListener {
  
  void setSortKey(TxnSortOrder sortKey, boolean ascending);

}
