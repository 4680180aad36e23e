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
	private OnlineAccountInfo acctInfo;

	public MDAccountProxy(Account acct) {
		this(acct, false);
	}

    public MDAccountProxy(Account acct, boolean forBillPayment) {
		this.acct = acct;
		txnList = acct.getDownloadedTxns();
		this.forBillPayment = forBillPayment;
	}

	/** Uses the given online account settings (when not null) in place of the account's own. */
	public MDAccountProxy(Account acct, OnlineAccountInfo acctInfo) {
		this(acct, acctInfo != null && acctInfo.isBillpayAccount());
		this.acctInfo = acctInfo;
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
		if (acctInfo != null && acctInfo.getInvestmentBrokerID() != null) return acctInfo.getInvestmentBrokerID();
		return acct.getOFXBrokerID();
	}

	public String getOFXAccountNumber() {
		if (acctInfo != null) return acctInfo.getAccountNumber();
		// With bill payment on, the account number, routing ID and account type come from the
		// bill-pay fields; the broker, branch and account key do not.
		return forBillPayment ? acct.getOFXBillPayAccountNumber() : acct.getOFXAccountNumber();
	}

	public String getOFXRoutingNumber() {
		if (acctInfo != null) return acctInfo.getRoutingNumber();
		return forBillPayment ? acct.getOFXBillPayBankID() : acct.getOFXBankID();
	}

	public String getOFXBranchID() {
		if (acctInfo != null) return acctInfo.getBranchID();
		return acct.getOFXBranchID();
	}

	/** Bill payment account type when used for bill payment, otherwise the
	 *  regular OFX account type.
	 */

	public String getOFXAccountType() {
		if (acctInfo != null) return acctInfo.getAccountType();
		return forBillPayment ? acct.getOFXBillPayAccountType() : acct.getOFXAccountType();
	}

	public String getOFXAccountKey() {
		if (acctInfo != null) return acctInfo.getAccountKey();
		return acct.getOFXAccountKey();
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
		if (acctInfo != null) return acctInfo.getAccountMessageType();
		return acct.getOFXAccountMsgType();
	}



}
