/*
 * Holds one transaction for display, together with its running balance, decorator, row index,
 * focus and selection flags, and an attachment. Both constructors create a fresh decorator.
 * hasAttachments delegates to the transaction, so txn must be set before calling it.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDecorator;

public class TxnWrapper {
	
	public AbstractTxn txn;
	public TxnDecorator decorator;
	public long balance;
	public int row = 0;
	public boolean isFocused = false;
	public boolean isSelected = false;
	public Object attachment;
	
	public TxnWrapper(AbstractTxn txn, long balance) {
		this();
		this.txn = txn;
		this.balance = balance;
	}
	public TxnWrapper() {
		this.decorator = new TxnDecorator();
	}
	
	public boolean hasAttachments() {
		return txn.hasAttachments();
	}
}
