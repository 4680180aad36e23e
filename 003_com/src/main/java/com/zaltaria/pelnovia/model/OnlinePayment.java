package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

import java.util.Date;

/**
 * Class responsible for keeping track of the data associated with an online
 * payment, such as a payment that was downloaded or one that was created
 * in Pelnovia to be sent to the online banking provider.
 * <p>
 * All of the payment data is kept in a SyncRecord.
 */
public class OnlinePayment implements OnlinePayeeInterface,
		OnlineBankAcctFromInterface, OnlineBankAcctToInterface, OnlineExtdPayeeInterface,
		Cloneable {

	/**
	 * Owning list; category lookup goes through its book, so a payment with no list throws there.
	 * addNewPayment moves this to the list that takes the payment.
	 */
	private OnlinePaymentList paymentList;
	/**
	 * Backing record holding every field of the payment. The list's itemWillSync writes this same
	 * object back under "payments", so setters need no extra save step.
	 */
	private SyncRecord info;

	/**
	 * Creates an OnlinePayment object with the specified OnlinePaymentList as
	 * the parent, and with the specified info SyncRecord.
	 * 
	 * @param p
	 *            The parent online payment list.
	 * @param info
	 *            The SyncRecord which contains the payment data.
	 */
	OnlinePayment(OnlinePaymentList p, SyncRecord info) {
		paymentList = p;
		this.info = info;
	}

	OnlinePaymentList getPaymentList() {
		return paymentList;
	}

	SyncRecord getInfo() {
		return info;
	}

	void setPaymentList(OnlinePaymentList p) {
		paymentList = p;
	}

	/**
	 * @inheritDoc
	 */
	@Override
	public Object clone() {
		// The copy gets its own record, so changing the clone's fields leaves this payment as it
		// was. The list is shared, so isSameAs can still match the two.
		return new OnlinePayment(paymentList, SyncRecord.createFrom(info));
	}

	/**
	 * Sets the associated payment ID for this payment
	 * 
	 * @param id
	 *            The online payment ID
	 */
	public void setPaymentID(String id) {
		// Null removes the key instead of storing null, so the getter falls back to its default of
		// null.
		if (id == null) {
			info.remove("pmtid");
		} else {
			info.put("pmtid", id);
		}
	}

	/**
	 * Retrieves the online payment ID
	 * 
	 * @return The online payment ID, or null if there is none.
	 */
	public String getPaymentID() {
		return info.getString("pmtid", null);
	}

	/**
	 * Sets the payee list ID for this payment
	 * 
	 * @param payeeListID
	 *            The payee list ID
	 */
	public void setPayeeListID(String payeeListID) {
		if (payeeListID == null) {
			info.remove("payeelstid");
		} else {
			info.put("payeelstid", payeeListID);
		}
	}

	/**
	 * Retrieves the payee list ID
	 * 
	 * @return The payee list ID, or null if there is none.
	 */
	public String getPayeeListID() {
		return info.getString("payeelstid", null);
	}

	/**
	 * Sets the ISO currency code of this payment.
	 * 
	 * @param curr
	 *            The currency code
	 */
	public void setCurrency(String curr) {
		if (curr == null) {
			info.remove("curr");
		} else {
			info.put("curr", curr);
		}
	}

	public String getCurrency() {
		return info.getString("curr", null);
	}

	/**
	 * Sets the recurring payment reference for this payment.
	 * 
	 * @param pmtRef
	 *            The unique reference number which identifies this recurring
	 *            payment.
	 */
	public void setRecurringPmtRef(String pmtRef) {
		if (pmtRef == null) {
			info.remove("recpmtref");
		} else {
			info.put("recpmtref", pmtRef);
		}
	}

	/**
	 * Retrieves the recurring payment reference for this payment
	 * 
	 * @return The unique reference number which identifies this recurring
	 *         payment.
	 */
	public String getRecurringPmtRef() {
		return info.getString("recpmtref", null);
	}

	/**
	 * Sets the customer's account ID
	 * 
	 * @param custAcct
	 *            The customer's account ID
	 */
	public void setCustomerAcct(String custAcct) {
		if (custAcct == null) {
			info.remove("custacct");
		} else {
			info.put("custacct", custAcct);
		}
	}

	/**
	 * Retrieves the customer's account ID
	 * 
	 * @return The customer's account ID
	 */
	public String getCustomerAcct() {
		return info.getString("custacct", null);
	}

	/**
	 * Sets the date that the payment is due.
	 * 
	 * @param dateDue
	 *            The date, scaled in milliseconds since January 1, 1970
	 */
	public void setDateDue(long dateDue) {
		// Stored as decimal text and read back with getLong. Nothing clears this key; an unset due
		// date reads as 0, the epoch.
		info.put("dtdue", String.valueOf(dateDue));
	}

	/**
	 * Retrieves the date that the payment is due.
	 * 
	 * @return The date, scaled in milliseconds since January 1, 1970
	 */
	public long getDateDue() {
		// A payment with no due date reads as 0, so clearOldPayments treats it as long overdue and
		// drops it.
		return info.getLong("dtdue", 0);
	}

	@Override
	public String toString() {
		// The amount shows as an empty string when unset, and the full record is dumped after a
		// line break.
		return "OnlinePayment: " + new Date(getDateDue()) + " "
				+ getAmount() + "\n  " + getInfo().writeToString();
	}

	/**
	 * Sets the current status of the payment.
	 * 
	 * @param statusStr
	 *            The status, or null to clear it
	 */
	public void setPaymentStatus(String statusStr) {
		if (statusStr == null) {
			info.remove("pmtstat");
		} else {
			info.put("pmtstat", statusStr);
		}
	}

	/**
	 * Retrieves the current status of the payment.
	 * 
	 * @return The status string, or null if there is none
	 */
	public String getPaymentStatus() {
		return info.getString("pmtstat", null);
	}

	/**
	 * Sets the payment type of the payment.
	 * 
	 * @param pmtType
	 *            The payment type string, or null to clear it
	 */
	public void setType(String pmtType) {
		if (pmtType == null) {
			info.remove("pmttype");
		} else {
			info.put("pmttype", pmtType);
		}
	}

	/**
	 * Retrieves the payment type of the payment.
	 * 
	 * @return The payment type string, or null if there is none
	 */
	public String getType() {
		return info.getString("pmttype", null);
	}

	/**
	 * Sets the check number related to this payment.
	 * 
	 * @param checkNum
	 *            The check number
	 */
	public void setCheckNum(String checkNum) {
		if (checkNum == null) {
			info.remove("checknum");
		} else {
			info.put("checknum", checkNum);
		}
	}

	/**
	 * Retrieves the check number related to this payment
	 * 
	 * @return The check number related to the payment
	 */
	public String getCheckNum() {
		return info.getString("checknum", null);
	}

	/**
	 * Sets the memo text of this payment.
	 * 
	 * @param memo
	 *            The memo text
	 */
	public void setMemo(String memo) {
		if (memo == null) {
			info.remove("memo");
		} else {
			info.put("memo", memo);
		}
	}

	/**
	 * Retrieves the memo text of this payment.
	 * 
	 * @return The memo text of the payment
	 */
	public String getMemo() {
		return info.getString("memo", null);
	}

	/**
	 * Sets the biller's reference string.
	 * 
	 * @param billerRef
	 *            The biller reference
	 */
	public void setBillerReference(String billerRef) {
		if (billerRef == null) {
			info.remove("billref");
		} else {
			info.put("billref", billerRef);
		}
	}

	public String getBillerReference() {
		return info.getString("billref", null);
	}

	/**
	 * Sets the date that the payment is available
	 * 
	 * @param date
	 *            The date, scaled in milliseconds since January 1, 1970, or a
	 *            negative value to clear it
	 */
	public void setDateAvailable(long date) {
		// Negative values are the only way to clear the key; zero is stored as a real date. Once
		// cleared, the getter returns 0.
		if (date < 0) {
			info.remove("dtavail");
		} else {
			info.put("dtavail",
					String.valueOf(date));
		}
	}

	/**
	 * Retrieves the date that the payment is available from.
	 * 
	 * @return The date, scaled in milliseconds since January 1, 1970
	 */
	public long getDateAvailable() {
		return info.getLong("dtavail", 0);
	}

	/**
	 * Sets the amount of the payment.
	 * 
	 * @param amtStr
	 *            The amount
	 */
	public void setAmount(String amtStr) {
		// A null amount is passed straight to put with no remove branch. The getter defaults to
		// "", not null.
		info.put("amt", amtStr);
	}

	/**
	 * Retrieves the amount of the payment.
	 * 
	 * @return A string representing the amount, or an empty string if none
	 *         is set
	 */
	public String getAmount() {
		return info.getString("amt", "");
	}

	/**
	 * Set to true if this payment references a To account, false otherwise
	 * 
	 * @param hasBankAcctTo
	 *            If The payment has an associated To bank account
	 */
	@Override
	public void setHasBankAcctTo(boolean hasBankAcctTo) {
		info.put("hastobnkacct", hasBankAcctTo);
	}

	/**
	 * Queries whether or not this payment references To account information
	 * 
	 * @return True if the payment references a To account
	 */
	@Override
	public boolean getHasBankAcctTo() {
		return info.getBoolean("hastobnkacct", false);
	}
	
	

	/**
	 * Sets the account ID that identifies the To account
	 * 
	 * @param toBankAccountID
	 *            The account ID
	 */
	@Override
	public void setAcctToAcctID(String toBankAccountID) {
		// Unlike the From-account setters, the To-account setters call put directly even when the
		// value is null.
		info.put("tobnkacctid", toBankAccountID);
	}

	/**
	 * Retrieves the account ID that identifies the To account
	 * 
	 * @return The account ID
	 */
	@Override
	public String getAcctToAcctID() {
		return info.getString("tobnkacctid", null);
	}

	/**
	 * Sets the bankID used to identify the To bank
	 * 
	 * @param toBankBankID
	 *            The bank identifier
	 */
	@Override
	public void setAcctToBankID(String toBankBankID) {
		info.put("tobnkbnkid", toBankBankID);
	}

	/**
	 * Retrieves the bankID used to identify the To bank
	 * 
	 * @return The bank identifier
	 */
	@Override
	public String getAcctToBankID() {
		return info.getString("tobnkbnkid", null);
	}

	/**
	 * Sets the branch ID of the To bank account
	 * 
	 * @param branchID
	 *            The branch identifier
	 */
	@Override
	public void setAcctToBranchID(String branchID) {
		info.put("tobnkbrnchid", branchID);
	}

	/**
	 * Retrieves the branch ID of the To bank account
	 * 
	 * @return The branch identifier
	 */
	@Override
	public String getAcctToBranchID() {
		return info.getString("tobnkbrnchid", null);
	}

	/**
	 * Sets the account type for the bank account that was specified in the To
	 * bank account field
	 * 
	 * @param acctType
	 *            The account type
	 */
	@Override
	public void setAcctToType(String acctType) {
		info.put("tobnkaccttype", acctType);
	}

	/**
	 * Retrieves the account type for the bank account that was specified in the
	 * To bank account field
	 * 
	 * @return The account type
	 */
	@Override
	public String getAcctToType() {
		return info.getString("tobnkaccttype", null);
	}

	/**
	 * Sets the account key of the To bank account.
	 * 
	 * @param acctKey
	 *            The account key
	 */
	@Override
	public void setAcctToKey(String acctKey) {
		info.put("tobnkacctkey", acctKey);
	}

	/**
	 * Retrieves the account key of the To bank account.
	 * 
	 * @return The account key
	 */
	@Override
	public String getAcctToKey() {
		return info.getString("tobnkacctkey", null);
	}

	/**
	 * Sets whether there is extended information about the To bank account
	 * 
	 * @param hasExtdInfo
	 *            True if there is extended information, false otherwise
	 */
	@Override
	public void setHasExtendedAcctToInfo(boolean hasExtdInfo) {
		info.put("tobnkhasextdinfo", hasExtdInfo);
	}

	/**
	 * Returns true if there is extended information about the To bank account
	 * 
	 * @return False if there is no extended information, true otherwise.
	 */
	@Override
	public boolean getHasExtendedAcctToInfo() {
		return info.getBoolean("tobnkhasextdinfo", false);
	}

	/**
	 * Sets the flag indicating whether or not extended payee information is
	 * enabled
	 * 
	 * @param hasExtendedInfo
	 *            True if extended payee info is enabled, false otherwise
	 */
	@Override
	public void setHasExtendedPayeeInfo(boolean hasExtendedInfo) {
		info.put("hasxtdpayee", hasExtendedInfo);
	}
	
	
	@Override
	public boolean getHasExtendedPayeeInfo() {
		return info.getBoolean("hasxtdpayee", false);
	}
	
	
	/**
	 * Sets the bank name of the To account
	 * 
	 * @param bankName
	 *            The bank name for the To account
	 */
	@Override
	public void setAcctToBankName(String bankName) {
		info.put("tobnkname", bankName);
	}

	/**
	 * Retrieves the bank name of the To account
	 * 
	 * @return The bank name for the To account
	 */
	@Override
	public String getAcctToBankName() {
		return info.getString("tobnkname", null);
	}

	/**
	 * Sets the branch name of the To account
	 * 
	 * @param bankBranch
	 *            The branch name
	 */
	@Override
	public void setAcctToBankBranch(String bankBranch) {
		info.put("tobnkbrnch", bankBranch);
	}

	/**
	 * Retrieves the branch name of the To account
	 * 
	 * @return The branch name
	 */
	@Override
	public String getAcctToBankBranch() {
		return info.getString("tobnkbrnch",
				null);
	}

	/**
	 * Sets the city of the To account's bank branch
	 * 
	 * @param bankCity
	 *            The city of the bank branch
	 */
	@Override
	public void setAcctToBankCity(String bankCity) {
		info.put("tobnkcity", bankCity);
	}

	/**
	 * Retrieves the city of the To account's bank branch
	 * 
	 * @return The city of the bank branch
	 */
	@Override
	public String getAcctToBankCity() {
		return info.getString("tobnkcity",
				null);
	}

	/**
	 * Sets the zipcode or postal code of the To account's bank
	 * 
	 * @param bankPostal
	 *            The zipcode or postal code of the bank
	 */
	@Override
	public void setAcctToBankPostal(String bankPostal) {
		info.put("tobnkzip", bankPostal);
	}

	/**
	 * Retrieves the zipcode or postal code of the To account's bank
	 * 
	 * @return The zipcode or postal code of the bank
	 */
	@Override
	public String getAcctToBankPostal() {
		return info.getString("tobnkzip",
				null);
	}

	/**
	 * Sets the PTTAcctID for the To account
	 * 
	 * @param pttAcctID
	 *            The PTTAcctID
	 */
	@Override
	public void setAcctToPTTAcctID(String pttAcctID) {
		info.put("tobnkpttacctid", pttAcctID);
	}

	@Override
	public String getAcctToPTTAcctID() {
		return info.getString("tobnkpttacctid", null);
	}

	/**
	 * Sets the name of this payee
	 * 
	 * @param name
	 *            The name of the payee
	 */
	@Override
	public void setPayeeName(String name) {
		// The payee-address setters all pass their value straight to put with no null branch,
		// unlike the ID setters above.
		info.put("name", name);	
	}
	
	
	@Override
	public String getPayeeName() {
		return info.getString("name", null);
	}
	
	
	/**
	 * Sets the first address line of this payee
	 * 
	 * @param addr1
	 *            The first address line
	 */
	@Override
	public void setAddr1(String addr1) {
		info.put("addr1", addr1);
	}
	

	/**
	 * Retrieves the first address line of this payee
	 * 
	 * @return The first address line
	 */
	@Override
	public String getAddr1() {
		return info.getString("addr1", null);
	}

	/**
	 * Sets the address of this payee
	 * 
	 * @param addr2
	 *            An optional second line of address
	 */
	@Override
	public void setAddr2(String addr2) {
		info.put("addr2", addr2);
	}

	/**
	 * Retrieves the address of this payee
	 * 
	 * @return An optional second line of address
	 */
	@Override
	public String getAddr2() {
		return info.getString("addr2", null);
	}

	/**
	 * Sets the address of this payee
	 * 
	 * @param addr3
	 *            An optional third line of address
	 */
	@Override
	public void setAddr3(String addr3) {
		info.put("addr3", addr3);
	}

	/**
	 * Retrieves the address of this payee
	 * 
	 * @return An optional third line of address
	 */
	@Override
	public String getAddr3() {
		return info.getString("addr3", null);
	}

	/**
	 * Sets the city of this payee's address
	 * 
	 * @param city
	 *            An optional city
	 */
	@Override
	public void setCity(String city) {
		info.put("city", city);
	}

	/**
	 * Retrieves the city of this payee's address
	 * 
	 * @return An optional city
	 */
	@Override
	public String getCity() {
		return info.getString("city", null);
	}

	/**
	 * Sets the state of this payee's address
	 * 
	 * @param state
	 *            An optional state
	 */
	@Override
	public void setState(String state) {
		info.put("state", state);
	}

	/**
	 * Retrieves the state of this payee's address
	 * 
	 * @return An optional state
	 */
	@Override
	public String getState() {
		return info.getString("state", null);
	}

	/**
	 * Sets the postal code of this payee's address
	 * 
	 * @param postalcode
	 *            An optional postal code
	 */
	@Override
	public void setPostalCode(String postalcode) {
		info.put("postalcode", postalcode);
	}

	/**
	 * Retrieves the postal code of this payee's address
	 * 
	 * @return An optional postal code
	 */
	@Override
	public String getPostalCode() {
		return info.getString("postalcode", null);
	}

	/**
	 * Sets the country of this payee's address
	 * 
	 * @param country
	 *            An optional country code
	 */
	@Override
	public void setCountry(String country) {
		info.put("country", country);
	}

	/**
	 * Retrieves the country of this payee's address
	 * 
	 * @return An optional country code
	 */
	@Override
	public String getCountry() {
		return info.getString("country", null);
	}

	/**
	 * Sets the phone of this payee's address
	 * 
	 * @param phone
	 *            An optional phone
	 */
	@Override
	public void setPhone(String phone) {
		info.put("phone", phone);
	}

	/**
	 * Retrieves the phone of this payee's address
	 * 
	 * @return An optional phone
	 */
	@Override
	public String getPhone() {
		return info.getString("phone", null);
	}

	/**
	 * Sets the days to pay field of this payment
	 * 
	 * @param daysToPay
	 *            The number of days to pay (-1 indicates it is not applicable).
	 */
	@Override
	public void setDaysToPay(int daysToPay) {
		info.put("daystopay", daysToPay);
	}

	/**
	 * Retrieves the days to pay field of this payment
	 * 
	 * @return The number of days to pay (-1 indicates it is not applicable).
	 */
	@Override
	public int getDaysToPay() {
		// -1 means not applicable, and is also what an unset record returns.
		return info.getInt("daystopay", -1);
	}
	
	
	/**
	 * Sets the Payee ID scope
	 * 
	 * @param idScope
	 *            The payee ID scope
	 */
	@Override
	public void setPayeeIDScope(String idScope) {
		if (idScope == null) {
			info.remove("payeeidscope");
		} else {
			info.put("payeeidscope", idScope);
		}
	}

	/**
	 * Retrieves the Payee ID scope
	 * 
	 * @return The payee ID scope, or null if there is none
	 */
	@Override
	public String getPayeeIDScope() {
		return info.getString("payeeidscope", null);
	}
	
	/**
	 * Sets the payee ID that identifies this payee
	 * 
	 * @param id
	 *            The payee ID
	 */
	@Override
	public void setPayeeID(String id) {
		if (id == null) {
			info.remove("payeeid");
		} else {
			info.put("payeeid", id);
		}
	}

	/**
	 * Retrieves the payee ID that identifies this payee
	 * 
	 * @return The payee ID
	 */
	@Override
	public String getPayeeID() {
		return info.getString("payeeid", null);
	}
	
	/**
	 * Sets the bank ID of the From bank account
	 * 
	 * @param bankID
	 *            The bank ID for the From account
	 */
	@Override
	public void setAcctFromBankID(String bankID) {
		if (bankID == null) {
			info.remove("acctfrombankid");
		} else {
			info.put("acctfrombankid", bankID);
		}
	}

	/**
	 * Retrieves the bank ID of the From bank account
	 * 
	 * @return The bank ID for the From account
	 */
	@Override
	public String getAcctFromBankID() {
		return info.getString("acctfrombankid", null);
	}

	/**
	 * Sets the branch ID of the From bank account
	 * 
	 * @param branchID
	 *            The branch ID
	 */
	@Override
	public void setAcctFromBranchID(String branchID) {
		if (branchID == null) {
			info.remove("acctfrombranchid");
		} else {
			info.put("acctfrombranchid", branchID);
		}
	}

	/**
	 * Retrieves the branch ID of the From bank account
	 * 
	 * @return The branch ID
	 */
	@Override
	public String getAcctFromBranchID() {
		return info.getString("acctfrombranchid", null);
	}

	/**
	 * Sets the bank account ID of the From bank account
	 * 
	 * @param acctID
	 *            The bank account ID
	 */
	@Override
	public void setAcctFromAcctID(String acctID) {
		if (acctID == null) {
			info.remove("acctfromacctid");
		} else {
			info.put("acctfromacctid", acctID);
		}
	}

	/**
	 * Retrieves the bank account ID of the From bank account
	 * 
	 * @return The bank account ID
	 */
	@Override
	public String getAcctFromAcctID() {
		return info.getString("acctfromacctid", null);
	}

	@Override
	public void setAcctFromType(String acctType) {
		if (acctType == null) {
			info.remove("acctfromtype");
		} else {
			info.put("acctfromtype", acctType);
		}

	}

	/**
	 * Retrieves the account type of the From bank account
	 * 
	 * @return The bank account type
	 */
	@Override
	public String getAcctFromType() {
		return info.getString("acctfromtype", null);
	}

	/**
	 * Sets the account key of the From bank account
	 * 
	 * @param acctKey
	 *            The account key
	 */
	@Override
	public void setAcctFromKey(String acctKey) {
		if (acctKey == null) {
			info.remove("acctfromkey");
		} else {
			info.put("acctfromkey", acctKey);
		}

	}

	/**
	 * Retrieves the account key of the From bank account
	 * 
	 * @return The account key
	 */
	@Override
	public String getAcctFromKey() {
		return info.getString("acctfromkey", null);
	}
		

	/**
	 * Sets the flag that indicates whether or not there is extended payment
	 * information about this payment
	 * 
	 * @param hasExtdInfo
	 *            True if there is extended payment information, false
	 *            otherwise
	 */
	public void setHasExtdPmtInfo(boolean hasExtdInfo) {
		info.put("hasextdpmt", hasExtdInfo);
	}

	/**
	 * Queries whether or not there is extended payment information enabled
	 * 
	 * @return True if there is extended payment information, false otherwise
	 */
	public boolean getHasExtdPmtInfo() {
		return info.getBoolean("hasextdpmt", false);
	}

	/**
	 * Sets the paymentFor field of the payment.
	 * 
	 * @param paymentFor
	 *            The payment-for field
	 */
	public void setPaymentFor(String paymentFor) {
		info.put("pmtfor", paymentFor);
	}

	/**
	 * Retrieves the paymentFor field of the payment.
	 * 
	 * @return The payment-for field, or null if it is not set.
	 */
	public String getPaymentFor() {
		return info.getString("pmtfor", null);
	}

	/**
	 * Sets the payment description field of the payment.
	 * 
	 * @param desc
	 *            The payment description field
	 */
	public void setPaymentExtdDesc(String desc) {
		info.put("extddesc", desc);
	}

	/**
	 * Retrieves the payment description field of the payment.
	 * 
	 * @return The payment description field, or null if it is not set
	 */
	public String getPaymentExtdDesc() {
		return info.getString("extddesc", null);
	}

	/**
	 * Sets the payment reason field of the payment.
	 * 
	 * @param reason
	 *            The payment reason field
	 */
	public void setPaymentReason(String reason) {
		info.put("extdreason", reason);
	}

	/**
	 * Retrieves the payment reason field of the payment.
	 * 
	 * @return The payment reason field, or null if it is not set
	 */
	public String getPaymentReason() {
		return info.getString("extdreason", null);
	}

	/**
	 * Sets the on-behalf-of field of the payment.
	 * 
	 * @param onBehalfOf
	 *            The payment on-behalf-of field
	 */
	public void setPaymentOnBehalfOf(String onBehalfOf) {
		info.put("extdonbehalf", onBehalfOf);
	}

	/**
	 * Retrieves the on-behalf-of field of the payment.
	 * 
	 * @return The on-behalf-of field, or null if it is not set
	 */
	public String getPaymentOnBehalfOf() {
		return info.getString("extdonbehalf", null);
	}

	/**
	 * Sets the booking text field associated with the payment.
	 * 
	 * @param bookingText
	 *            The booking text field
	 */
	public void setPaymentBookingTxt(String bookingText) {
		info.put("extdbkingtxt", bookingText);
	}

	/**
	 * Retrieves the booking text field associated with the payment.
	 * 
	 * @return The booking text field, or null if it is not set.
	 */
	public String getPaymentExtdBookingTxt() {
		return info.getString("extdbkingtxt", null);
	}

	/**
	 * Stored through the long overload of put. setDateDue stores its date as a string instead,
	 * though both are read back with getLong.
	 */
	public void setPaymentDate(long pmtDate) {
		info.put("pmtdate", pmtDate);
	}

	public long getPaymentDate() {
		return info.getLong("pmtdate", 0);
	}

	public int getCategoryID() {
		// -1 means no category number. getCategory skips the number lookup for any negative value.
		return info.getInt("categoryid", -1);
	}

	public void setCategoryID(int newCategoryID) {
		info.put("categoryid", newCategoryID);
	}

	public String getCategoryUUID() {
		return info.getString("categoryuuid", null);
	}

	public void setCategoryUUID(String newCategoryUUID) {
		info.put("categoryuuid", newCategoryUUID);
	}

	/**
	 * Integer.toString never yields null, so the number key is always considered. The UUID key is
	 * considered only when a UUID is stored.
	 */
	public Account getCategory() {
		return getCategory(Integer.toString(getCategoryID()),
				getCategoryUUID(), null);
	}

	// Looks the category up by UUID first, then by account number
	private Account getCategory(String acctNumKey, String acctIDKey,
			Account defaultValue) {
		// The arguments only decide which lookups run; the values used are always reread from the
		// record. The UUID wins when it resolves to an account. When it does not, the stored
		// number is tried. For example, uuid "x" that no longer resolves plus categoryid 5 returns
		// account number 5.
		if (acctIDKey != null) {
			String setting = info.getString("categoryuuid", null);
			if (setting != null) {
				Account acct = paymentList.getBook().getAccountByUUID(setting);
				if (acct != null) {
					return acct;
				}
			}
		}
		if (acctNumKey != null) {
			int accountNum = info.getInt("categoryid", -1);
			if (accountNum >= 0) {
				// This returns whatever the number lookup gives, possibly null, without falling
				// back to defaultValue.
				return paymentList.getBook().getAccountByNum(accountNum);
			}
		}
		return defaultValue;
	}

	/**
	 * Both keys are written together so the UUID and number lookups agree. Clearing stores -1
	 * rather than removing the key.
	 */
	public void setCategory(Account acct) {
		if (acct != null) {
			setCategoryUUID(acct.getUUID());
			setCategoryID(acct.getAccountNum());
		} else {
			setCategoryUUID(null);
			setCategoryID(-1);
		}
	}

	public boolean isSameAs(OnlinePayment payment) {
		if (payment == this) {
			return true;
		} else {
			// Two distinct payments match only when they share a payment ID and belong to the same
			// list instance. A payment with no ID matches only itself.
			return getPaymentID() != null && getPaymentID().equals(payment.getPaymentID())
					&& getPaymentList() == payment.getPaymentList();
		}
	}

}
