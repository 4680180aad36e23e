/*
 * Operations the wrapper calls on whichever editor is current: reading the amount and modified
 * state, setting fields, and the close check.
 */
package com.pelnovia.apps.md.view.gui;

public interface TxnEditorInterface {
	public long getTransactionAmount();
	public boolean transactionModified();
	public void setValue(long val);
	public void setDate(long val);
	public void setTaxDate(long val);
	public void setCheckNumber(String val);
	public void setPayee(String val);
	public void setMemo(String val);
	public boolean goingAway();
}
