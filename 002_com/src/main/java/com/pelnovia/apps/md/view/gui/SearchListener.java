/*
 * Callback that receives the freshly built TxnSearch whenever a SearchField changes.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.TxnSearch;

public interface SearchListener {
	public void searchUpdated(TxnSearch search);
}
