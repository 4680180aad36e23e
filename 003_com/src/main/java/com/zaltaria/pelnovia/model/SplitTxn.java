package com.zaltaria.pelnovia.model;

import java.util.List;
import java.util.Map;

/**
 A split within a ParentTxn.  A ParentTxn can have multiple SplitTxns.
 A SplitTxn maps to exactly one account, and has no child txns.  A SplitTxn has parameters
 "samt"/"pamt" which hold the split amount and the parent amount, respectively.
 */
public final class SplitTxn extends AbstractTxn {

	private ParentTxn parentTxn;
	long parentAmount;
	long splitAmount;
	double rate;

	// the result of a call to getFlipSide().
	private Txn cachedFlipSide = null;

	/**
	 * Creates a new SplitTxn, but does not register it with the AccountTransactions.
	 */
	public SplitTxn(ParentTxn parentTxn) {
		super(parentTxn.book);
		this.parentTxn = parentTxn;
	}

	@Override
	protected boolean isSyncable() {
		return false;
	}

	@Override
	protected void itemWasUpdated() {
		super.itemWasUpdated();
		// Cached amounts and the rate are reloaded from the stored record; a missing field gives 0
		// or a rate of 1.0.
		this.parentAmount = CurrencyType.parseRaw(info.getString("pamt", "0"));
		this.splitAmount = CurrencyType.parseRaw(info.getString("samt", "0"));
		this.rate = info.getDouble("rate", 1.0);
	}
	
	@Override
	protected void itemWillSync() {
		// make sure this item has an ID before it syncs
		this.getUUID();
		super.itemWillSync();
	}

	@Override
	public boolean deleteItem() {
		// Deletion goes through the parent, which owns the split list.
		return parentTxn.removeSplit(this);
	}
	
	public ParentTxn getParentTxn() {
		return parentTxn;
	}
	

	@Override
	public long getDateEntered() {
		return parentTxn.getDateEntered();
	}

	@Override
	public int getDateInt() {
		return parentTxn.getDateInt();
	}
	@Override
	public int getTaxDateInt() {
		return parentTxn.getTaxDateInt();
	}

	public long getParentAmount() {
		return this.parentAmount;
	}
	
	public long getParentValue() {
		return this.parentAmount;
	}
	
	public long getAmount() {
		// The amount is the parent amount negated. For example, a pamt of 500 gives an amount of
		// -500.
		return -this.parentAmount;
	}
	public long getValue() {
		return this.splitAmount;
	}
	

	/** Returns true if the parent transaction's account is the specified account, or false if it is not.*/
	public boolean isTransferTo(Account acct) {
		return parentTxn == null ? false : parentTxn.getAccount().equals(acct);
	}
	
	public double getRate() {
		// When either amount is zero, the stored rate is used; otherwise the rate is derived. For
		// example, samt -1000 and pamt 500 give a rate of 2.0.
		return (this.parentAmount==0 || this.splitAmount==0)? this.rate : -((double)this.splitAmount/(double)this.parentAmount);
	}
	
	public String getTransferType() {
		return this.parentTxn.getTransferType();
	}

	public void setParentAmount(double newRate, long newParentAmount) {
		// The split amount is derived from the parent amount and negated. For example, a rate of
		// 1.5 and a parent amount of 200 give a split amount of -300.
		setAmount(-Math.round(newRate * newParentAmount), newRate, newParentAmount);
	}
	
	public void negateAmount() {
		this.parentAmount = -parentAmount;
		this.splitAmount = -splitAmount;
		saveAmounts();
	}

	public void takeAmounts(SplitTxn split) {
		this.parentAmount = split.parentAmount;
		this.splitAmount = split.splitAmount;
		this.rate = split.rate;
		saveAmounts();
	}
	
	/** Copies the values from another split into this one, leaving out the parent
	 * transaction reference and keeping its current parent.
	 */
	public synchronized final void takeValuesFrom(SplitTxn otherTxn) {
		this.setClearedStatus(otherTxn.getClearedStatus());
		this.setCheckNumber(otherTxn.getCheckNumber());
		this.setAmount(otherTxn.splitAmount, otherTxn.rate, otherTxn.parentAmount);
		this.setAccount(otherTxn.getAccount());
		this.setDescription(otherTxn.getDescription());
		this.setStatus(otherTxn.getStatus());
	}
	
	/** Sets the amounts with a rate of 1, negating the given parent amount. */
	public void setAmount(long newSplitAmount, long newParentAmount) {
		// For example, setAmount(300, 300) stores samt 300, pamt -300 and a rate of 1.
		setAmount(newSplitAmount, 1, -newParentAmount);
	}

	public void setAmount(long newSplitAmount, double newRate, long newParentAmount) {
		// to avoid rounding errors, best to use either the split or the parent
		// and calculate the other value from that value and the rate if you can.
		if(newSplitAmount!=0 && newParentAmount!=0) {
			// If either stored amount reproduces the other through the given rate, the rate is
			// kept. Otherwise the rate is recomputed from the two amounts. For example, 300 and
			// 200 give 1.5.
			if(Math.round(newParentAmount * newRate)==newSplitAmount) {
				//parent amt is OK use it to calc split amount
				//well, just use it
			} else if(Math.round(newSplitAmount / newRate)==newParentAmount) {
				//split amt is OK use it to calc parent amount
				//again, just use it
			} else {
				//well, neither calculate provided the same result, or rate is 1 or -1
				newRate = (newSplitAmount==newParentAmount)? 1.0 : (((double)newSplitAmount) / ((double)newParentAmount));
			}
		}
		
		// The item is marked dirty only if something changed; the values are stored either way.
		if (this.splitAmount != newSplitAmount) {
			setDirty();
		} else if (this.parentAmount != newParentAmount) {
			setDirty();
		} else if (this.rate != newRate) {
			setDirty();
		}
		this.parentAmount = newParentAmount;
		this.splitAmount = newSplitAmount;
		this.rate = newRate;
		
		saveAmounts();
	}
	/**
	 * Only the amounts are written to the record, not the rate. itemWasUpdated would therefore
	 * reload a rate of 1.0 unless "rate" was stored elsewhere.
	 */
	private void saveAmounts() {
		this.info.put("pamt", this.parentAmount);
		this.info.put("samt", this.splitAmount);
	}
	

	public void setAmount(long splitAmount) {
		// Only the parent amount is updated here; the split amount and rate are left as they were.
		// The value is written as a raw amount, as in saveAmounts.
		if (this.parentAmount != -splitAmount) {
			setDirty();
		}
		this.parentAmount = -splitAmount;
		this.info.put("pamt", this.parentAmount);
	}

	@Override
	public final String getCheckNumber() {
		return getParameter("chknum", "");
	}

	public final void setCheckNumber(String newCheckNumber) {
		// A null or empty check number removes the key, so the getter returns "".
		if (newCheckNumber == null || newCheckNumber.equals("")) {
			removeParameter("chknum");
		} else {
			setParameter("chknum", newCheckNumber);
		}
	}

	@Override
	public ClearedStatus getClearedStatus() {
		Account acct = getAccount();
		// Security splits report the parent's cleared status rather than their own.
		if (acct != null && acct.getAccountType()==Account.AccountType.SECURITY) {
			return this.parentTxn.getClearedStatus();
		} else {
			return super.getClearedStatus();
		}
	}
	
	@Override
	public int getOtherTxnCount() {
		return 1;
	}
	
	@Override
	public AbstractTxn getOtherTxn(int i) {
		return parentTxn;
	}
	
	/**
	 * @return a non-null Txn that is the inverse of this split; the value of this split
	 *         expressed from the other account's viewpoint
	 */
	public Txn getFlipSide() {
		// With a single split, the parent itself serves as the flip side. Otherwise one
		// FlippedSplitTxn is built lazily and cached, and access to the cache is synchronized.
		if (this.parentTxn.getSplitCount() == 1) {
		    return this.parentTxn;
		} else {
		    synchronized(this) {
			if (cachedFlipSide != null) {
			    return cachedFlipSide;
			} else {
			    return cachedFlipSide = new FlippedSplitTxn(getParentTxn(), this);
			}
		    }
		}
	}
	
	
	public String toString() {
		StringBuffer sb = new StringBuffer("SplitTxn: ");
		sb.append("val=");
		sb.append(getValue());
		sb.append("; ");
		sb.append("amt=");
		sb.append(getParentAmount());
		sb.append("; ");
		sb.append("desc=");
		sb.append(getDescription());
		sb.append("; ");
		sb.append("stat=");
		sb.append(getStatusChar());
		sb.append("; ");
		sb.append("cat=");
		sb.append(getAccount());
		sb.append("; ");
		
		if (getTags() != null) {
			Map<String, String> ts = getTags();
			sb.append("tags=[");
			for (String key : ts.keySet())
				sb.append("(" + key + ":" + ts.get(key) + ")");
			sb.append("];");
		}
		
		if (isDirty()) {
			sb.append("dirty; ");
		}
		sb.append(" ]");
		return sb.toString();
	}

	SplitTxn duplicate(ParentTxn parent) {
		SplitTxn dup = new SplitTxn(parent);
		// The copy is rebuilt from this split's record, then given the same dirty state as this
		// split.
		dup.itemWasUpdated(this.info);
		if(this.isDirty())
			dup.setDirty();
		else
			dup.resetDirty();
		return dup;
	}
	
	/** Sets the parent transaction for this split. */
	void setParentTxn(ParentTxn parentTxn) {
		this.parentTxn = parentTxn;
	}

	// ================================================================================
	// ================================================================================

	/**
	 * The other-txn link, value and transfer check are delegated to the
	 * SplitTxn.  Everything else is delegated to the ParentTxn.
	 */
	private class FlippedSplitTxn implements Txn {
		
		private SplitTxn splitTxn;
		private ParentTxn parentTxn;
		private FlippedSplitTxn(ParentTxn parentTxn, SplitTxn splitTxn) {
			this.parentTxn = parentTxn;
			this.splitTxn = splitTxn;
		}
		
		@Override
		public AbstractTxn getOtherTxn(int i) {
		    return this.splitTxn;
		}
		
		@Override
		public int getOtherTxnCount() {
		    return 1;
		}
		
		@Override
		public long getValue() {
			return splitTxn.getParentValue();
		}
		
		public boolean isTransferTo(Account acct) {
		    return this.splitTxn.getAccount().equals(acct);
		}
		@Override
		public Account getAccount() {
			return this.parentTxn.getAccount();
		}
		@Override
		public List<String> getKeywords() {
			return this.parentTxn.getKeywords();
		}
		@Override
		public int getCheckNumAsInt() {
			return this.parentTxn.getCheckNumAsInt();
		}
		@Override
		public String getCheckNumber() {
			return this.parentTxn.getCheckNumber();
		}
		
		@Override
		public long getDateEntered() {
			return this.parentTxn.getDateEntered();
		}
		
		@Override
		public int getDateInt() {
			return this.parentTxn.getDateInt();
		}
		
		@Override
		public String getDescription() {
			return this.parentTxn.getDescription();
		}
		
		@Override
		public ParentTxn getParentTxn() {
			return parentTxn;
		}
		
		@Override
		public byte getStatus() {
			return this.parentTxn.getStatus();
		}

		@Override
		public ClearedStatus getClearedStatus() {
			return this.parentTxn.getClearedStatus();
		}
		@Override
		public void setClearedStatus(ClearedStatus newStatus) {
			this.parentTxn.setClearedStatus(newStatus);
		}

		@Override
		public char getStatusChar() {
			return this.parentTxn.getStatusChar();
		}

		@Override
		public String getParameter(String key) {
			return this.parentTxn.getParameter(key);
		}

		@Override
		public String getParameter(String key, String defaultVal) {
			return this.parentTxn.getParameter(key, defaultVal);
		}

		@Override
		public int getTaxDateInt() {
			return this.parentTxn.getTaxDateInt();
		}

		@Override
		public String getTransferType() {
			return this.parentTxn.getTransferType();
		}

		@Override
		public boolean isNew() {
			return this.parentTxn.isNew();
		}

		@Override
		public void setStatus(byte newStatus) {
			this.parentTxn.setStatus(newStatus);
		}

		
		
	}
	
	/**
	 * Creates a new split transaction for the given parent.
	 */
	public static SplitTxn makeSplitTxn(ParentTxn parentTxn, long parentAmount, long splitAmount, double rate, Account account, String description, long txnId, byte status) {
		SplitTxn txn = new SplitTxn(parentTxn);
		txn.setAccount(account);
		// The parent amount passed in is negated before it is stored.
		txn.setAmount(splitAmount, rate, -parentAmount);
		txn.setDescription(description);
		txn.setOldTxnID(txnId);
		txn.setStatus(status);
		return txn;
	}

	/**
	 * Creates a new split transaction for the given parent, computing the
	 * split amount from the parent amount and the rate.
	 */
	public static SplitTxn makeSplitTxn(ParentTxn parentTxn, long parentAmount, double rate, Account account, String description, long txnId, byte status) {
		SplitTxn txn = new SplitTxn(parentTxn);
		txn.setAccount(account);
		// Here the parent amount is stored as passed, and the split amount is derived from it. For
		// example, a parent amount of 200 at a rate of 1.5 gives a split amount of -300.
		txn.setAmount(-Math.round(parentAmount * rate), rate, parentAmount);
		txn.setDescription(description);
		txn.setOldTxnID(txnId);
		txn.setStatus(status);
		return txn;
	}

	
}
