package com.pelnovia.apps.md.model;

/**
 * This is notified after an OnlineTxnList changes, and the argument names that list.
 */
public interface OnlineTxnListener {
	/* ================================================================================= */
	/**
	 * Informs the listener that an <code>OnlineTxnList</code> has been modified for a
	 * given <code>Account</code>
	 * @param  originator <code>OnlineTxnList</code> that this applies to
	 */
	public void onlineTxnsModified(OnlineTxnList originator);
}
