/*
 * Callback interface whose one method is given a transaction to modify.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;

public interface TxnModifier {
	 void modifyTxn(AbstractTxn txn);
}
