package com.zaltaria.pelnovia.model;

/**
 * Listener class for OnlinePaymentList-related notifications.
 * 
 */
public interface OnlinePaymentListener {

	/**
	 * This method is called when the online payment list is modified.
	 * 
	 * @param pList
	 *            The modified list of online payments
	 */
	public void onlinePaymentsModified(OnlinePaymentList pList);
}
