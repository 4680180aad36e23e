package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StreamTable;

/**
 * Represents a single online transaction within an online transaction list.<P>
 * It may or may not be linked to a <code>Txn</code> in the <code>RootAccount</code>
 * @see OnlineTxnList
 */
public class OnlineTxn
implements
OnlinePayeeInterface,
OnlineBankAcctToInterface,
OnlineCCAcctToInterface
{
	/**
	 * The type is stored under "ptype", and a txn with no stored type reads as PROTO_TYPE_OFX.
	 */
	public static final int PROTO_TYPE_OFX = 1;
	public static final int PROTO_TYPE_QIF = 2;
	public static final String QIF_FI_ID = "qif";
	
    /**
     * The action is stored under "cxnaction", and absent means CORRECTION_NONE.
     */
    public static final int	  CORRECTION_NONE = 0;
	public static final int   CORRECTION_REPLACE = 1;
	public static final int   CORRECTION_DELETE = 2;
	
    /* 0 = new, 1 = accepted */
	public static final int STATUS_NEW = 0;
	/**
	 * An absent "lstat" reads as STATUS_NEW.
	 */
	public static final int STATUS_ACCEPTED = 1;
	
	/**
	 * These are string codes, so compare them with equals rather than ==.
	 */
	public static final String INVEST_TXN_BANK = "bank";
	public static final String INVEST_TXN_TRANSFER = "xfr";
	public static final String INVEST_TXN_SPLIT = "split";
	public static final String INVEST_TXN_SELL = "sell";
	public static final String INVEST_TXN_BUY = "buy";
	public static final String INVEST_TXN_DIVIDEND = "div";
	public static final String INVEST_TXN_NULL = "null";
	public static final String INVEST_TXN_MISCEXP = "miscexp";
	public static final String INVEST_TXN_MISCINC = "miscinc";
	
	/**
	 * This is the owning list, and isSameAs compares it by reference.
	 */
	private OnlineTxnList txnList;
	/**
	 * All transaction data lives in this table under short string keys. Renaming a key stops
	 * records stored under the old key from being read.
	 */
	private StreamTable info;
	
	/**
	 * This flag is held only on this object and never put into info. It is absent from
	 * toSerializedString and is false for a txn rebuilt from its table.
	 */
	private boolean			allowDuplicates = false;
		
	/* ================================================================================= */
	/**
	 * Basic proxy.  Allows you to set an <code>OnlineTxnList</code>
	 */
	public OnlineTxn(OnlineTxnList txnList, StreamTable info) {
		// The table is kept by reference, not copied. Every setter writes into the caller's
		// StreamTable, and changes made there are visible here.
		this.txnList = txnList;
		this.info = info;
	}

	OnlineTxnList getTxnList() {
		return txnList;
	}
	
	/**
	 * This flag is not persisted; see allowDuplicates.
	 */
	public void setAllowDuplicateIDs(boolean allowDuplicates) { this.allowDuplicates = allowDuplicates; }
	public boolean getAllowDuplicateIDs() { return this.allowDuplicates; }
	
	/* ================================================================================= */
	/* ACCESSOR/MUTATOR SECTION */
	/* ================================================================================= */
	StreamTable getTable() {
		// This returns the live table, not a copy, so edits through it change this txn.
		return info;
	}

	void setTxnList(OnlineTxnList txnList) {
		this.txnList = txnList;
	}
	
	/**
	 * Get protocol type.
	 * @see PROTO_TYPE_OFX
	 * @see PROTO_TYPE_QIF
	 * @return The protocol type an integer indicating the file type as above.
	 */
	public int getProtocolType() { return info.getInt("ptype", PROTO_TYPE_OFX); }
	
	/**
	 * Set the protocol type.
	 * @param An integer indicating the file type as above. 
	 * @see #PROTO_TYPE_OFX.
	 * @see #PROTO_TYPE_QIF
	 */
	public void setProtocolType(int protocolType) { info.put("ptype", protocolType); }
	
	/**
	 * Get the local status.  This is changed by local user actions to reflect the status
	 * of this <code>OnlineTxn</code>
	 * @see STATUS_NEW
	 * @see STATUS_ACCEPTED
	 * @return The local <code>OnlienTxn</code> status.
	 */
	public int getLocalStatus() { return info.getInt("lstat", STATUS_NEW); }
	
	/**
	 * Set the local status.
	 * @param localStatus indicates the new local status of the <code>OnlineTxn</code>
	 * @see STATUS_NEW
	 * @see STATUS_ACCEPTED
	 */
	public void setLocalStatus(int localStatus) { info.put("lstat", localStatus); }
	
	/**
	 * Set the name.
	 */
	public void setName(String name) { info.put("name", name); }
	
	/**
	 * Get the (payee) name.
	 * @return the <code>OnlineTxn</code> (payee) name.
	 */
	public String getName() {
		String nm = info.getStr("name", "");
		// A blank or whitespace-only name falls back to the memo, so the result can be "" when
		// both are empty. getPayeeName reads the same key without this fallback and yields null
		// when it is absent.
		if (nm.trim().length() <= 0) return getMemo();
		return nm;
	}
	
	/**
	 * Set the amount
	 */
	public void setAmount(long amount) { info.put("amt", amount); }
	
	/**
	 * Get the amount
	 * @return the amount
	 */
	public long getAmount() { 
		long amt = info.getLong("amt", 0);
		// A positive stored amount is negated when the txn type equals "DEBIT" in any case, so
		// 1500 stored with type "debit" reads back as -1500. Negative values and every other type
		// come back as stored. Since setAmount writes the raw value, writing back what was read
		// keeps a debit negative.
		if (amt > 0 && getTxnType().equalsIgnoreCase("DEBIT")) amt = -amt;
		return amt;
	}
	
	public void setMemo(String memo) { info.put("memo", memo); }
	public String getMemo() { return info.getStr("memo", ""); }
		
	/**
	 * Set the given date by converting to an integer representation.
	 * @param key identifies the key for the given date
	 * @param longVal indicates the long date value
	 * @see {@link Util#convertLongDateToInt(long)}
	 * @see {@link Util#convertIntDateToLong(int)}
	 */
	private void setDate(String key, long longVal) { info.put(key + "-int", Util.convertLongDateToInt(longVal)); }
	
	/**
	 * Set the given date by using an integer representation.
	 * @param key identifies the key for the given date
	 * @param date indicates the integer date value in the form YYYYMMDD
	 * @see {@link Util#convertLongDateToInt(long)}
	 * @see {@link Util#convertIntDateToLong(int)}
	 */
	private void setDateInt(String key, int date) { info.put(key + "-int", date); }
	
	
	/**
	 * Get the date existing in the mapping.  If not found it will return zero,
	 * but it will attempt to detect both old and new formats.  The old format used
	 * a long value rather than an integer value.  This is still legal.
	 * @see {@link Util#convertIntDateToLong(int)}.
	 * @param key identifies the key used to get the given long date value
	 * @return long value at the key provided.
	 */
	private long getDate(String key) {
		// Dates written through the setters always go under the key plus "-int" as a YYYYMMDD int.
		// The bare key holds only older long values, and the "-int" form wins when both are
		// present.
		if (info.containsKey(key + "-int")) {
			return Util.convertIntDateToLong(info.getInt(key + "-int", 19700101)).getTime();
		} else {
			// This is the legacy long value, and it is 0 when neither form is stored.
			return info.getLong(key, 0);
		}
	}
	
	private int getDateInt(String key) {
		// This follows the same precedence as getDate(String): first the "-int" YYYYMMDD form,
		// then the legacy long converted to that form.
		if (info.containsKey(key + "-int")) {
			return info.getInt(key + "-int", 19700101);
		} else {
			// When neither key is present this converts 0, so callers receive whatever Util makes
			// of a zero long date instead of an error.
			return Util.convertLongDateToInt(info.getLong(key, 0));
		}
	}
	
	/**
	 * Only the presence of either posted key decides, not its value, so a stored posted date is
	 * returned even if it is very early. getSortDateInt tests the value instead.
	 */
	public int getDate() {
        // Prefer the posted date when one is stored, otherwise use the date initiated
        if ((info.containsKey("dtpstd-int") || info.containsKey("dtpstd"))) {
            return getDatePostedInt();
        }
        else return getDateInitiatedInt();
	}	
	/**
	 *  Set the date initiated.
	 */
	public void setDateInitiatedInt(int dateInitiated) { setDateInt("dtinit", dateInitiated); }
	
	/**
	 *  Set the date initiated.
	 */
	public void setDateInitiated(long dateInitiated) { setDate("dtinit", dateInitiated); }
	
	/**
	 * Get the date initiated.
	 * @return a <code>long</code> representing the date initiated
	 */
	public long getDateInitiated() { return getDate("dtinit"); }
	
	/**
	 * getDate() falls back to this when no posted date key exists.
	 */
	public int getDateInitiatedInt() { return getDateInt("dtinit"); }
	
	/**
	 * Set the date posted.
	 */
	public void setDatePostedInt(int datePosted) { setDateInt("dtpstd", datePosted); }
	
	/**
	 * Set the date posted.
	 */
	public void setDatePosted(long datePosted) { setDate("dtpstd", datePosted); }
	
	/**
	 * Get the date posted.
	 * @return a <code>long</code> representing the date posted
	 */
	public long getDatePosted() { 
            // This returns a millisecond time built from the YYYYMMDD form via Util, the legacy
            // long as stored, or 0 when neither exists.
            return getDate("dtpstd");}
	
	public int getDatePostedInt() {
		return getDateInt("dtpstd"); 
	}
        
        public int getSortDateInt() {      
            // Use the posted date if it is after 1971-01-01, otherwise use the date initiated
            int dt = getDatePostedInt();
            // The test is strictly greater, so a posted value of 19710101 or earlier, including
            // the 19700101 default, counts as unset and the initiated date is used.
            if (dt > 19710101) return dt;
            return getDateInitiatedInt();
	}
        
        public int getTradeDateInt() {      
            // Use the date initiated if it is after 1971-01-01, otherwise use the posted date
            int dt = getDateInitiatedInt();
            // This mirrors getSortDateInt in reverse order. The initiated date wins when it is
            // past the 19710101 threshold; otherwise the posted date is returned whatever its
            // value.
            if (dt > 19710101) return dt;
            return getDatePostedInt();
	}       
	
	/**
	 * Set the date available.
	 */
	public void setDateAvailableInt(int dateAvail) { setDateInt("dtavail", dateAvail); }
	    
	/**
	 * Set the date available.
	 */
	public void setDateAvailable(long dateAvail) { setDate("dtavail", dateAvail); }
	
	/**
	 * Get the date available.
	 */
	public long getDateAvailable() { return getDate("dtavail"); }
	
	/**
	 * The int YYYYMMDD value is only widened to long; it is not a millisecond time like
	 * getDateAvailable.
	 */
	public long getDateAvailableInt() { return getDateInt("dtavail"); }
	
	/**
	 * Set the txn type.
	 */
	public void setTxnType(String txnType) { info.put("txntype", txnType); }
	
	/**
	 * Get the txn type.
	 */
	public String getTxnType() { return info.getStr("txntype", ""); }
	
	/**
	 * Set the FI T-Number.
	 */
	public void setFITxnId(String fiTxnId) { info.put("fitxnid", fiTxnId); }
	
	/**
	 * Get the FI T-Number.
	 */
	public String getFITxnId() { return info.getStr("fitxnid", ""); }
	
    /**
	 * Set the FI Txn ID for transaction being corrected.
	 */
	public void setCorrectedFITxnID(String correctsFITxnID) { info.put("cxnfitxnid", correctsFITxnID); }
	
	/**
	 * Get the FI Txn ID for transaction being corrected.
	 */
	public String getCorrectedFITxnID() { return info.getStr("cxnfitxnid", null); }
	
	/**
	 * Set what action should be taken relative to transaction being corrected.
	 */
	public void setCorrectionAction(int correctionAction) { info.put("cxnaction", correctionAction); }
	
	/**
	 * Get what action should be taken relative to transaction being corrected.
	 */
	public int getCorrectionAction() { return info.getInt("cxnaction", CORRECTION_NONE); }
	
	/**
	 * Set server txn ID...the universal unique txn ID from SSL FI...may be for certain security or inbound checking
	 * account detail.
	 */
	public void setServerTxnID(String serverTxnID) { info.put("svrtxnid", serverTxnID); }
	
	/**
	 * Get server txn ID.  
	 * @see OnlineTxn.setServerTxnID()
	 */
	public String getServerTxnID() { return info.getStr("svrtxnid", null); }
	
	/**
	 * Set the reference number.
	 */
	public void setRefNum(String refNum) { info.put("refnum", refNum); }
	
	/**
	 * Get the reference number.
	 */
	public String getRefNum() { return info.getStr("refnum", null); }
	
	/**
	 * Set the SIC code
	 */
	public void setSIC(String sic) { info.put("sic", sic); }
	
	/**
	 * Get the SIC code
	 */
	public String getSIC() { return info.getStr("sic", null); }

	/**
	 * Set the payee ID
	 */
	public void setPayeeID(String payeeID) { info.put("payeeid", payeeID); }
	
	/**
	 * Get the payee ID
	 */
	public String getPayeeID() { return info.getStr("payeeid", null); }
	
	/**
	 * Set the check number
	 */
	public void setCheckNum(String checkNum) { info.put("chknum", checkNum); }
	
	/**
	 * Get the check number
	 */
	public String getCheckNum() { return info.getStr("chknum", ""); }
	
	/**
	 * Get the financial institution ID.
	 * @return the FI ID.
	 */
	public String getFIID() { return info.getStr("fi_id", null); }
	
	/**
	 * Set the financial institution ID.
	 * @param FIID
	 */
	public void setFIID(String fiID) { info.put("fi_id", fiID); }
	
	/* ================================================================================= */
	/* INTERFACE METHODS SECTION */
	/* ================================================================================= */
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setHasBankAcctTo(boolean)
	 */
	@Override
	public void setHasBankAcctTo(boolean hasBankAcctTo)  { info.put("hastobnkacct", hasBankAcctTo); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getHasBankAcctTo()
	 */
	@Override
	public boolean getHasBankAcctTo()  { return info.getBoolean("hastobnkacct", false); }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setAcctToAcctID(java.lang.String)
	 */
	@Override
	public void setAcctToAcctID(String toBankAccountID)  { info.put("tobnkacctid", toBankAccountID); }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getAcctToAcctID()
	 */
	@Override
	public String getAcctToAcctID()  { return info.getStr("tobnkacctid", null); }
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setAcctToBankID(java.lang.String)
	 */
	@Override
	public void setAcctToBankID(String toBankBankID)  { info.put("tobnkbnkid", toBankBankID); }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getAcctToBankID()
	 */
	@Override
	public String getAcctToBankID()  { return info.getStr("tobnkbnkid", null); }

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setAcctToBranchID(java.lang.String)
	 */
	@Override
	public void setAcctToBranchID(String branchID)  { info.put("tobnkbrnchid", branchID); }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getAcctToBranchID()
	 */
	@Override
	public String getAcctToBranchID()  { return info.getStr("tobnkbrnchid", null); }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setAcctToType(java.lang.String)
	 */
	@Override
	public void setAcctToType(String acctType)  { info.put("tobnkaccttype", acctType); }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getAcctToType()
	 */
	@Override
	public String getAcctToType()  { return info.getStr("tobnkaccttype", null); }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setAcctToKey(java.lang.String)
	 */
	@Override
	public void setAcctToKey(String acctKey)  { info.put("tobnkacctkey", acctKey); }
		
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getAcctToKey()
	 */
	@Override
	public String getAcctToKey()  { return info.getStr("tobnkacctkey", null); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setHasExtendedAcctToInfo(boolean)
	 */
	@Override
	public void setHasExtendedAcctToInfo(boolean hasExtdInfo)  { info.put("tobnkhasextdinfo", hasExtdInfo); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getHasExtendedAcctToInfo()
	 */
	@Override
	public boolean getHasExtendedAcctToInfo()  { return info.getBoolean("tobnkhasextdinfo", false); }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setBankName(java.lang.String)
	 */
	@Override
	public void setAcctToBankName(String bankName)  { info.put("tobnkname", bankName); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getBankName()
	 */
	@Override
	public String getAcctToBankName()  { return info.getStr("tobnkname", null); }

	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setBankBranch(java.lang.String)
	 */
	@Override
	public void setAcctToBankBranch(String bankBranch)  { info.put("tobnkbrnch", bankBranch); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getBankBranch()
	 */
	@Override
	public String getAcctToBankBranch()  { return info.getStr("tobnkbrnch", null); }

	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setBankCity(java.lang.String)
	 */
	@Override
	public void setAcctToBankCity(String bankCity)  { info.put("tobnkcity", bankCity); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getBankCity()
	 */
	@Override
	public String getAcctToBankCity()  { return info.getStr("tobnkcity", null); }
	

		
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setBankPostal(java.lang.String)
	 */
	@Override
	public void setAcctToBankPostal(String bankPostalCode)  { info.put("tobnkzip", bankPostalCode); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getBankPostal()
	 */
	@Override
	public String getAcctToBankPostal()  { return info.getStr("tobnkzip", null); }

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#setPTTAcctID(java.lang.String)
	 */
	@Override
	public void setAcctToPTTAcctID(String pttAcctID)  { info.put("tobnkpttacctid", pttAcctID); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineBankAcctToInterface#getPTTAcctID()
	 */
	@Override
	public String getAcctToPTTAcctID()  { return info.getStr("tobnkpttacctid", null); }
	
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineCCAcctToInterface#setHasCCAcctTo()
	 */
	@Override
	public void setHasCCAcctTo(boolean hasCCAcctTo) { info.put("hastoccacct", hasCCAcctTo); }
	
		
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineCCAcctToInterface#getHasCCAcctTo()
	 */
	@Override
	public boolean getHasCCAcctTo() { return info.getBoolean("hastoccacct", false); }	

	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineCCAcctToInterface#setAccountNum(java.lang.String)
	 */
	@Override
	public void setToCCAccountNum(String toCCAccountNum) { info.put("toccacctnum", toCCAccountNum); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlineCCAcctToInterface#getAccountNum()
	 */
	@Override
	public String getTOCCAccountNum() { return info.getStr("toccacctnum", null); }
	
    
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setName(java.lang.String)
	 */
	@Override
	public void setPayeeName(String name) { info.put("name", name); }


	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getName()
	 */
	@Override
	public String getPayeeName() { return info.getStr("name", null); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setAddr1(java.lang.String)
	 */
	@Override
	public void setAddr1(String addr1) { info.put("addr1", addr1); }


	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getAddr1()
	 */
	@Override
	public String getAddr1() { return info.getStr("addr1", null); }
	


	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setAddr2(java.lang.String)
	 */
	@Override
	public void setAddr2(String addr2) { info.put("addr2", addr2); }


	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getAddr2()
	 */
	@Override
	public String getAddr2() { return info.getStr("addr2", null); }
	


	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setAddr3(java.lang.String)
	 */
	@Override
	public void setAddr3(String addr3) { info.put("addr3", addr3); }


	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getAddr3()
	 */
	@Override
	public String getAddr3() { return info.getStr("addr3", null); }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setCity(java.lang.String)
	 */
	@Override
	public void setCity(String city) { info.put("city", city); }


	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getCity()
	 */
	@Override
	public String getCity() { return info.getStr("city", null); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setState(java.lang.String)
	 */
	@Override
	public void setState(String state) { info.put("state", state); }


	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getState()
	 */
	@Override
	public String getState() { return info.getStr("state", null); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setPostalCode(java.lang.String)
	 */
	@Override
	public void setPostalCode(String postalcode) { info.put("postalcode", postalcode); }


	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getPostalCode()
	 */
	@Override
	public String getPostalCode() { return info.getStr("postalcode", null); }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setCountry(java.lang.String)
	 */
	@Override
	public void setCountry(String country) { info.put("country", country); }


	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getCountry()
	 */
	@Override
	public String getCountry() { return info.getStr("country", null); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setPhone(java.lang.String)
	 */
	@Override
	public void setPhone(String phone) { info.put("phone", phone); }


	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getPhone()
	 */
	@Override
	public String getPhone() { return info.getStr("phone", null); }
	
	 /*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setHasExtendedPayeeInfo(boolean)
	 */
	@Override
	public void setHasExtendedPayeeInfo(boolean hasExtendedInfo) { info.put("hasxtdinfo", hasExtendedInfo); }
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getHasExtendedPayeeInfo()
	 */
	@Override
	public boolean getHasExtendedPayeeInfo() { return info.getBoolean("hasxtdinfo", false); }	


	 /*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setDaysToPay(int)
	 */
	@Override
	public void setDaysToPay(int daysToPay) { 
		info.put("daystopay", daysToPay); 
	}
	

	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getDaysToPay()
	 */
	@Override
	public int getDaysToPay() { 
		// This is -1 when absent, which keeps "not set" distinct from a zero-day value.
		return info.getInt("daystopay", -1);
	}
	
	
	 /*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#setPayeeIDScope(java.lang.String)
	 */
	@Override
	public void setPayeeIDScope(String idScope)	{ info.put("payeeidscope", idScope); }
	
	
	/*
	 * (non-Javadoc)
	 * @see com.pelnovia.apps.md.model.OnlinePayeeInterface#getPayeeIDScope()
	 */
	@Override
	public String getPayeeIDScope() { return info.getStr("payeeidscope", null); }
	
/* ================================================================================= */
	/* METHODS FOR INVESTMENT ACCOUNTS SECTION */
	/* ================================================================================= */
	
	/**
	 *  Gets sub-account fund. This may return an empty string.
	 * @return A string value containing the sub-account fund
	 */
	public String getSubAccountFund() { return info.getStr("invst.subaccfund", ""); }
	
	/**
	 * Investment fields share the "invst." key prefix. When absent, their strings default to ""
	 * and their longs to 0, not null.
	 */
	public void setSubAccountFund( String newSubAcctFund ) { info.put("invst.subaccfund", newSubAcctFund); }
	
	
	/**
	 * This is kept under a separate key from getInvestTxnType and getTxnType, so setting one does
	 * not change the others.
	 */
	public String getOFXTxnType() { return info.getStr("invst.ofxtxntype", ""); }
	
	
	public void setOFXTxnType(String txnType) { info.put("invst.ofxtxntype", txnType); }
	
	
	public String getSecurityID() { return info.getStr("invst.securityid", ""); }
	
	
	public void setSecurityID(String securityID) { info.put("invst.securityid", securityID); }

	
	public String getSecurityIDType() { return info.getStr("invst.securityidtype", ""); }
	
	
	public void setSecurityIDType(String securityIDType) { info.put("invst.securityidtype", securityIDType); }

	
	
	/**
	 * This is false when absent.
	 */
	public boolean getReinvest() { return info.getBoolean("invst.reinvest", false); }
	
	public void setReinvest(boolean reinvest) { info.put("invst.reinvest", reinvest); }
	
	
	public String getInvestTxnType() { return info.getStr("invst.txntype", ""); }
	
	public void setInvestTxnType(String txnTypeID) { info.put("invst.txntype", txnTypeID); }

	public String getIncomeType() { return info.getStr("invst.inctype", ""); }
	
	public void setIncomeType(String incomeType) { info.put("invst.inctype", incomeType); }

	public String getSubAccountType() { return info.getStr("invst.subaccttype", ""); }
	
	public void setSubAccountType(String subAcctType) { info.put("invst.subaccttype", subAcctType); }
	
	/**
	 * Share counts and prices are kept as strings and default to "", so callers that parse them
	 * must handle the empty case.
	 */
	public String getNumShares() { return info.getStr("invst.numshares", ""); }
	
	public void setNumShares(String numShares) { info.put("invst.numshares", numShares); }
	
	public String getSharePrice() { return info.getStr("invst.shareprice", ""); }
	
	public void setSharePrice(String price) { info.put("invst.shareprice", price); }
	
	/**
	 * This is 0 both when unset and when stored as zero; the two cannot be told apart.
	 */
	public long getAvgCostBasis() { return info.getLong("invst.avgcostbasis", 0); }
	
	public void setAvgCostBasis(long costBasis) { info.put("invst.avgcostbasis", costBasis); }
	
	public String getTransferDirection() { return info.getStr("invst.xferdir", ""); }
	
	public void setTransferDirection(String dir) { info.put("invst.xferdir", dir); }
		
	public String getPositionType() { return info.getStr("invst.postype", ""); }
	
	public void setPositionType(String positionType) { info.put("invst.postype", positionType); }
	
	/**
	 * This uses the same dual-format lookup as the other dates, so the value is written under
	 * "invst.dtpurchase-int".
	 */
	public int getDatePurchasedInt() { return getDateInt("invst.dtpurchase"); }
	
	public void setDatePurchasedInt(int dt) { setDateInt("invst.dtpurchase", dt); }

		
	public String getStockSplitOldUnits() { return info.getStr("invst.splitoldunits", ""); }
	
	public void setStockSplitOldUnits(String oldUnits) { info.put("invst.splitoldunits", oldUnits); }
		
	public String getStockSplitNewUnits() { return info.getStr("invst.splitnewunits", ""); }
	
	public void setStockSplitNewUnits(String newUnits) { info.put("invst.splitnewunits", newUnits); }
			
	/**
	 * Split ratio parts are strings defaulting to "". Nothing here checks that they are numeric or
	 * that the denominator is non-zero.
	 */
	public String getStockSplitNumerator() { return info.getStr("invst.splitnumerator", ""); }
	
	public void setStockSplitNumerator(String numer) { info.put("invst.splitnumerator", numer); }
	
	public String getStockSplitDenominator() { return info.getStr("invst.splitdenominator", ""); }
	
	public void setStockSplitDenominator(String denom) { info.put("invst.splitdenominator", denom); }
	
	public String getStockSplitExtraCash() { return info.getStr("invst.splitextra", ""); }
	
	public void setStockSplitExtraCash(String extraCash) { info.put("invst.splitextra", extraCash); }
	
		
	public String getMarkDown() { return info.getStr("invst.markdown", ""); }
	
	public void setMarkDown(String priceMarkDown) { info.put("invst.markdown", priceMarkDown); }
	
	/**
	 * Commission, taxes, fees, load, withholding and the other long fields default to 0, so an
	 * absent field reads the same as a zero one.
	 */
	public long getCommission() { return info.getLong("invst.commission", 0); }

	public void setCommission(long commission) { info.put("invst.commission", commission); }

	public long getTaxes() { return info.getLong("invst.taxes", 0); }
	
	public void setTaxes(long taxes) { info.put("invst.taxes", taxes); }
	
	public long getFees() { return info.getLong("invst.fees", 0); }
	
	public void setFees(long fees) { info.put("invst.fees", fees); }
	
	public long getLoad() { return info.getLong("invst.load", 0); }
	
	public void setLoad(long load) { info.put("invst.load", load); }
		
	public long getWitholding() { return info.getLong("invst.withholding", 0); }
	
	public void setWitholding(long withholding) { info.put("invst.withholding", withholding); }

	public boolean getTaxExempt() { return info.getBoolean("invst.taxexempt", false); }
	
	public void setTaxExempt(boolean taxExempt) { info.put("invst.taxexempt", taxExempt); }

	/**
	 * The total is read as stored, without the DEBIT sign adjustment that getAmount applies.
	 */
	public long getTotalAmount() { return info.getLong("invst.totalamt", 0); }
	
	public void setTotalAmount(long amount) { info.put("invst.totalamt", amount); }
	
	public long getGain() { return info.getLong("invst.gain", 0); }
	
	public void setGain(long gain) { info.put("invst.gain", gain); }
	
	public String getSellType() { return info.getStr("invst.selltype", ""); }
	
	public void setSellType(String sellType) { info.put("invst.selltype", sellType); }
	
	public String getSharesPerContract() { return info.getStr("invst.sharespercontract", ""); }
	
	public void setSharesPerContract(String shares) { info.put("invst.sharespercontract", shares); }
	
	public String getRelatedTradeID() { return info.getStr("invst.reltradeid", ""); }
	
	public void setRelatedTradeID(String relatedID) { info.put("invst.reltradeid", relatedID); }
	
	public String getRelatedTradeType() { return info.getStr("invst.reltradetype", ""); }
	
	public void setRelatedTradeType( String tradeType ) { info.put("invst.reltradetype", tradeType); }
	
	public String getSecuredOption() { return info.getStr("invst.securedoption", ""); }
	
	public void setSecuredOption( String securedOption ) { info.put("invst.securedoption", securedOption); }
	
	public String getSellReason() { return info.getStr("invst.sellreason", ""); }
	
	public void setSellReason(String sellReason) { info.put("invst.sellreason", sellReason); }
	
	public long getAccruedInterest() { return info.getLong("invst.accruedinterest", 0); }
	
	public void setAccruedInterest( long interest ) { info.put("invst.accruedinterest", interest); }
	
	public String getSubAccountTo() { return info.getStr("invst.subacctto", ""); }
	
	public void setSubAccountTo(String subAcctTo) { info.put("invst.subacctto", subAcctTo); }
	
	public String getSubAccountFrom() { return info.getStr("invst.subacctfrom", ""); }
	
	public void setSubAccountFrom( String subAcctFrom ) { info.put("invst.subacctfrom", subAcctFrom); }
	
	public String getOptionAction() { return info.getStr("invst.optaction", ""); }
	
	public void setOptionAction( String optAction ) { info.put("invst.optaction", optAction); }
	
	public String getMarkUp() { return info.getStr("invst.markup", ""); }
	
	public void setMarkUp( String markup ) { info.put("invst.markup", markup); }

	public String getBuyType() { return info.getStr("invst.buytype", ""); }
	
	public void setBuyType( String buyType ) { info.put("invst.buytype", buyType); }
	
	/* ================================================================================= */
	/* FUNCTONAL METHODS SECTION */
	/* ================================================================================= */	
	@Override
	public String toString() {
		// This uses getName and getAmount, so the output shows the memo when the name is blank and
		// a negated amount for positive debits.
		return getFITxnId() + ' ' + getDatePostedInt() + ' ' + getName() + ' ' + getAmount();
	}
	
	/*
	 * Two records refer to the same transaction only if they share a non-blank
	 * FI txn ID and belong to the same transaction list.
	 */
	public boolean isSameAs(OnlineTxn txn) {
		// The same object always matches, even when its FI ID is blank.
		if (txn == this) return true;
		
		String fiTxnID = getFITxnId();
		
		// A null or blank ID never matches anything but this same object, not even another record
		// with an equally blank ID. Records lacking an FI ID are therefore never treated as the
		// same transaction here.
		if (fiTxnID == null || fiTxnID.trim().length() <= 0)
			return false;
			
		// The owning list is compared by reference, so equal IDs in two different lists never
		// match. txn must not be null once a non-blank ID is found, because its ID is read
		// directly.
		return fiTxnID.equals(txn.getFITxnId()) && this.getTxnList() == txn.getTxnList();
	}
	
	public String toSerializedString() {
		// Only the table is serialized, so txnList and the duplicate-ID flag are not included.
		return info.toString();
	}
}
