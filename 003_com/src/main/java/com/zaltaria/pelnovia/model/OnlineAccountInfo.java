package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;

/**
 * Online banking settings for one account, read from and written to a SyncRecord with fixed keys.
 */
public class OnlineAccountInfo {

	SyncRecord info;
	
	/**
	 * A null record is replaced with an empty one, so the getters never see a null record.
	 */
	OnlineAccountInfo(SyncRecord baseInfo) {
		info = baseInfo;
		if(info == null) {
			info = new SyncRecord();
		}
	}
	
	public OnlineAccountInfo() {
		info = new SyncRecord();
	}
	
	public void setDescription(String desc) {
		// A null value passed to any setter here goes straight to the record's put, unlike
		// setParameter in the syncable item, which removes the key.
		info.put("desc", desc);
	}
	
	public String getDescription() {
		return info.getString("desc", "");
	}

	public void setPhone(String phone) {
		info.put("phone", phone);
	}
	
	public String getPhone() {
		return info.getString("phone", "");
	}
	
	public boolean isBankAccount() {
		return info.getBoolean("is_bank_acct", false);
	}
	
	public void setIsBankAccount(boolean isBankAcct) {
		info.put("is_bank_acct", isBankAcct);
	}
	
	public boolean isCCAccount() {
		return info.getBoolean("is_cc_acct", false); 
	}

	public void setIsCCAccount(boolean isCCAcct) {
		info.put("is_cc_acct", isCCAcct);
	}
	
	public boolean isBillpayAccount() {
		return info.getBoolean("is_bp_acct", false);
	}
	
	public void setIsBillpayAccount(boolean isBPAcct) {
		info.put("is_bp_acct", isBPAcct);
	}
	
	public boolean isInvestmentAccount() {
		return info.getBoolean("is_inv_acct", false);
	}
	
	public void setIsInvestmentAccount(boolean isInvAcct) {
		info.put("is_inv_acct", isInvAcct);
	}
	
	public void setRoutingNumber(String bankID) {
		info.put("routing_num", bankID);
	}
	
	public String getRoutingNumber() {
		return info.getString("routing_num", null);
	}
	
	public void setBranchID(String branchID) {
		info.put("branch_id", branchID);
	}
	
	public String getBranchID() {
		return info.getString("branch_id", null);
	}
	
	public void setAccountNumber(String acctNum) {
		info.put("account_num", acctNum);
	}
	
	public String getAccountNumber() {
		return info.getString("account_num", null);
	}
	
	public void setAccountType(String newType) {
		info.put("account_type", newType);
	}
	
	public String getAccountType() {
		return info.getString("account_type", null);
	}
	
	public void setAccountMessageType(int msgType) {
		info.put("msg_type", msgType);
	}
	
	public int getAccountMessageType() {
		// -1 means no message type has been set.
		return info.getInt("msg_type", -1);
	}
	
	public void setAccountKey(String acctKey) {
		info.put("account_key", acctKey);
	}
	
	public String getAccountKey() {
		return info.getString("account_key", null);
	}
	
	/** The linked Plus (Plaid) item this account belongs to ("" when none). */
	public String getPlaidItemID() {
		return info.getString("plaid_item_id", "");
	}

	/** ID of the account's currency as the institution reports it (null: not given). */
	public String getCurrency() {
		return info.getString("currency", null);
	}

	public boolean getHasTxnDownload() {
		return info.getBoolean("has_txn_dl", false);
	}
	
	public void setHasTxnDownload(boolean newVal) {
		info.put("has_txn_dl", newVal);
	}
	
	public boolean getCanXfrFrom() {
		return info.getBoolean("has_xfr_from", false);
	}
	
	public void setCanXfrFrom(boolean newVal) {
		info.put("has_xfr_from", newVal);
	}
	
	public boolean getCanXfrTo() {
		return info.getBoolean("has_xfr_to", false);
	}
	
	public void setCanXfrTo(boolean newVal) {
		info.put("has_xfr_to", newVal);
	}
	
	public boolean isActive() {
		return info.getBoolean("is_active", false);
	}
	
	public void setIsActive(boolean newVal) {
		info.put("is_active", newVal);
	}
	
	public boolean isPending() {
		return info.getBoolean("is_pending", false);
	}
	
	public void setIsPending(boolean newVal) {
		info.put("is_pending", newVal);
	}
	
	public boolean isAvailable() {
		return info.getBoolean("is_avail", false);
	}
	
	public void setIsAvailable(boolean newVal) {
		info.put("is_avail", newVal);
	}
	
	public void setInvestmentProductType(String prodType) {
		info.put("invst_type", prodType);
	}
	
	public String getInvestmentProductType() {
		return info.getString("invst_type", null);
	}
	
	public void setInvestmentWithChecking(boolean newVal) {
		info.put("invst_chkng", newVal);
	}
	
	public boolean getInvestmentWithChecking() {
		return info.getBoolean("invst_chkng", false);
	}
	
	public void setInvestmentAccountType(String acctType) {
		info.put("invst_atype", acctType);
	}
	
	public String getInvestmentAccountType() {
		return info.getString("invst_atype", null);
	}
	
	public void setInvestmentOptionLevel(String optLvl) {
		info.put("invst_optlvl", optLvl);
	}
	
	public String getInvestmentOptionLevel() {
		return info.getString("invst_optlvl", null);
	}
	
	public void setInvestmentBrokerID(String bkrID) {
		info.put("invst_bkrid", bkrID);
	}
	
	public String getInvestmentBrokerID() {
		return info.getString("invst_bkrid", null);
	}
	
	/**
	 * The new record is a copy, so changes to it do not change this one. "id" and "ts" are removed
	 * so the copy is not taken for the same record, and it is marked bill-pay while keeping all
	 * other settings.
	 */
	public OnlineAccountInfo createBillPaymentAccount() {
		SyncRecord bpInfo = new SyncRecord();
		bpInfo.putAll(info);
		bpInfo.remove("id");
		bpInfo.remove("ts");
		OnlineAccountInfo newAcctInfo = new OnlineAccountInfo(bpInfo);
		newAcctInfo.setIsBillpayAccount(true);
		return newAcctInfo;
	}
	
	/** The account's description, or its number when it has no description. */
	public String getDisplayName() {
		String desc = getDescription();
		return desc == null || desc.trim().length() == 0 ? getAccountNumber() : desc;
	}

	public String toString() {
		// Trimmed so a missing part does not leave a stray space; a missing account number still
		// shows as "null".
		return (getDescription() + " " + getAccountNumber()).trim();
	}
}
