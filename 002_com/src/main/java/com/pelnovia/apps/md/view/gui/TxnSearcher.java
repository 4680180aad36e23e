/*
 * Passes search requests to the list model on the Swing event thread. setSearch stores only the
 * latest search, so calls made before run executes collapse into one. Any later runs find null and
 * do nothing.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.TxnSearch;

import javax.swing.SwingUtilities;

public class TxnSearcher
	implements Runnable {
	
	private AccountRegTxnListModel txnSet;
	private TxnSearch nextSearch = null;
	
	public TxnSearcher(AccountRegTxnListModel txnSet) {
		this.txnSet = txnSet;
	}
	
	public synchronized void setSearch(TxnSearch txnSearch) {
		nextSearch = txnSearch;
		SwingUtilities.invokeLater(this);
	}
	
	public void run() {
		TxnSearch currentSearch;
		synchronized (this) {
			currentSearch = nextSearch;
			nextSearch = null;
		}
		if (currentSearch != null) {
			txnSet.setSearch(currentSearch);
		}
	}

}
