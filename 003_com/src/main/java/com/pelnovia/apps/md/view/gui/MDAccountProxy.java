package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePaymentList;
import com.zaltaria.pelnovia.model.OnlineTxnList;

/**
 * Implements OnlineAccountProxy for a live Account object.
 */

public class MDAccountProxy implements OnlineAccountProxy
{
	private Account acct;
	private OnlineTxnList txnList;
	private boolean forBillPayment;
	/** The FI's own record of the account, when the download is for that record; else null. */
	private OnlineAccountInfo onlineInfo;

	public MDAccountProxy(Account acct) {
		this(acct, false);
	}

    public MDAccountProxy(Account acct, boolean forBillPayment) {
		this.acct = acct;
		txnList = acct.getDownloadedTxns();
		this.forBillPayment = forBillPayment;
	}

	public MDAccountProxy(Account acct, OnlineAccountInfo onlineInfo) {
		this(acct, false);
		this.onlineInfo = onlineInfo;
	}

	public String toString()
	{
		return "(" + acct + ":" + getAccountKey() + ")";
	}


	/** Return the associated account, for use elsewhere in Pelnovia.
	 */

	public Account getAccount() {
		return acct;
	}

	// ************************************************************************
	// ********** Implementation of OnlineAccountProxy below **********
	// ************************************************************************

	/** Unique institution identifier. */
	public String getOFXBrokerID() {
		return onlineInfo != null ? onlineInfo.getInvestmentBrokerID() : acct.getOFXBrokerID();
	}

	public String getOFXAccountNumber() {
		// With bill payment on, the account number, routing ID and account type come from the
		// bill-pay fields; the broker, branch and account key do not.
		if (onlineInfo != null) return onlineInfo.getAccountNumber();
		return forBillPayment ? acct.getOFXBillPayAccountNumber() : acct.getOFXAccountNumber();
	}

	public String getOFXRoutingNumber() {
		if (onlineInfo != null) return onlineInfo.getRoutingNumber();
		return forBillPayment ? acct.getOFXBillPayBankID() : acct.getOFXBankID();
	}

	public String getOFXBranchID() {
		return onlineInfo != null ? onlineInfo.getBranchID() : acct.getOFXBranchID();
	}

	/** Bill payment account type when used for bill payment, otherwise the
	 *  regular OFX account type.
	 */

	public String getOFXAccountType() {
		if (onlineInfo != null) return onlineInfo.getAccountType();
		return forBillPayment ? acct.getOFXBillPayAccountType() : acct.getOFXAccountType();
	}

	public String getOFXAccountKey() {
		return onlineInfo != null ? onlineInfo.getAccountKey() : acct.getOFXAccountKey();
	}

	/**
	 * A non-positive account number means none is assigned, so the UUID is used as the key
	 * instead.
	 */
	public String getAccountKey() {
		int num = acct.getAccountNum();
		if (num <= 0)
			return acct.getUUID();
		else
			return String.valueOf(num);
	}

	public long getOFXLastTxnUpdate() {
		return txnList.getOFXLastTxnUpdate();
	}

	/** Set the update-date of the most recently downloaded txn.
	 */
	public void setOFXLastTxnUpdate(long updateDate) {
		txnList.setOFXLastTxnUpdate(updateDate);
		// The new date is synced right away so it persists without any further save.
		txnList.syncItem();
	}

	/** Payees are kept with the account.
	 */
	public synchronized OnlinePayeeList getPayees() {
		return acct.getOnlinePayees();
	}

	/** Same with payments.
	 */
	public synchronized OnlinePaymentList getPayments() {
		return acct.getOnlinePayments();
	}

	/** Is this a credit card account?
	 */
	public boolean isCreditCard() {
		return acct.getAccountType() == Account.AccountType.CREDIT_CARD;
	}
	
	/** True if the account is an investment account */
	public boolean isInvestment() {
		return acct.getAccountType() == Account.AccountType.INVESTMENT;
	}

	public OnlineTxnList getDownloadedTxns() {
		return txnList;
	}

	/** Done with key transaction methods.  Support methods follow. */

	public CurrencyType getCurrency() {
		return acct.getCurrencyType();
	}

	public void setOnlineLedgerBalance(long balance, long asoff) {
		txnList.setOnlineLedgerBalance(balance, asoff);
	}

	public void setOnlineAvailBalance(long balance, long asoff) {
		txnList.setOnlineAvailBalance(balance, asoff);
	}
	
	public int getAccountMsgType() {
		return acct.getOFXAccountMsgType();
	}



}
