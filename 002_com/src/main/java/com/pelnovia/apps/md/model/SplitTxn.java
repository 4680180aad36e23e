package com.pelnovia.apps.md.model;

/**
 * Amounts are kept negated relative to the parent's view, so the getters flip the sign back. The
 * split amount is tied to the parent amount by split ≈ parent × rate.
 */
public final class SplitTxn
  extends AbstractTxn
{

  private ParentTxn parentTxn;
  long parentAmount;
  long splitAmount;
  double rate;
  
  private Txn cachedFlipSide = null;
    

  /**
   * Constructs a reconstructed SplitTxn.
   */
  public SplitTxn(ParentTxn parentTxn, long parentAmount, double rate, Account account, 
                  String description, long txnId, byte status) {
    // Example: parentAmount 1000 at rate 1.5 stores parentAmount -1000 and splitAmount -1500.
    this(parentTxn, -parentAmount, 
        -Math.round(parentAmount*rate), rate, account, 
        description, txnId, status);
  }

  /**
   * Constructs a reconstructed SplitTxn with explicit parent and split amounts.
   */
  public SplitTxn(ParentTxn parentTxn, long parentAmount, long splitAmount, double rate, Account account, 
                  String description, long txnId, byte status) {
    super(account, description, txnId, status);
    this.parentTxn = parentTxn;
    this.parentAmount = parentAmount;
    this.splitAmount = splitAmount;
    this.rate = rate;
  }

  /**
   * Sets the parent of this SplitTxn.
   * <i>NOTE: This method should be used with extreme caution, since it
   * violates the normal relationship between split and parent.  Care
   * should be taken in overwriting the parent of this SplitTxn so that
   * it is consistant with its hook in the parent's split list.</i>
   */
  void setParentTxn(ParentTxn newParentTxn) {
    // Only a different parent reference marks the split dirty.
    if (newParentTxn!=parentTxn) {
      setDirty();
    }
    this.parentTxn = newParentTxn;
  }

  public ParentTxn getParentTxn() {
    return parentTxn;
  }

  /**
   * These date getters need a non-null parent, unlike isTransferTo, which checks for null.
   */
  public long getDate() {
    return parentTxn.getDate();
  }

  public long getDateEntered() {
    return parentTxn.getDateEntered();
  }

  public long getTaxDate() {
    return parentTxn.getTaxDate();
  }

  public int getDateInt() {
    return parentTxn.getDateInt();
  }

  public int getTaxDateInt() {
    return parentTxn.getTaxDateInt();
  }
  
  /**
   * @return the total parent amount, according to this split's accounting
   */
  public long getParentAmount() {
    // Both this and getAmount return the stored parent amount negated back, so they always agree.
    return -parentAmount;
  }

  /**
   * @return the amount, according to this split's accounting
   */
  public long getAmount() {
    return -parentAmount;
  }

  /**
   * @return the value, according to this split's accounting
   */
  public long getValue() {
    return splitAmount;
  }

  public boolean isTransferTo(Account acct) {
    return parentTxn==null ? false : parentTxn.getAccount().equals(acct);
  }

  public double getRate() {
    return rate;
  }

  public String getTransferType() {
    return parentTxn.getTransferType();
  }

  /**
   * Helper method for setting amounts given by money values.
   * @param newRate  rate between txn currency and parent txn currency
   * @param newParentAmount  parent amount positive meaning transfer
   */
  public void setParentAmount(double newRate, long newParentAmount) {
    // Example: newParentAmount 200 at rate 0.5 stores splitAmount -100 and parentAmount -200.
    // getParentAmount then returns 200.
    setAmount(
      -Math.round(newRate*newParentAmount), 
      newRate, 
      -newParentAmount
    );
  }

  /**
   * Negates the amount for this split.  (Parent keeps the original amount.)  This is
   * useful for making zero-sum split adjustments.
   */
  public void negateAmount() {
    // The rate stays consistent because both amounts flip sign together.
    parentAmount = -parentAmount;
    splitAmount = -splitAmount;
  }
  
  /**
   * Takes only the amount fields from another split.  This is useful for making a split
   * take the exact same proportion as another split.
   */
  public void takeAmounts(SplitTxn split) {
    // The fields are copied directly, with no rate check.
    parentAmount = split.parentAmount;
    splitAmount = split.splitAmount;
    rate = split.rate;
  }
  
  /**
   * Takes all of the values for this split from another split.
   */
  public final synchronized void takeValuesFrom(SplitTxn otherTxn) {
    // The tags are duplicated so the two splits never share one TagSet.
    TagSet tags = otherTxn.getTags();
    if (tags!=null)
      tags = tags.duplicate();
    this.setTags(tags);
    // The argument order is split amount, rate, parent amount, and the values go through the rate
    // check below.
    this.setAmount(
      otherTxn.splitAmount,
      otherTxn.rate,
      otherTxn.parentAmount
    );
    this.setAccount(otherTxn.getAccount());
    this.setDescription(otherTxn.getDescription());
    this.setTxnId(otherTxn.getTxnId());
    this.setStatus(otherTxn.getStatus());
  }


  /**
   * Sets the amount for this split, with an implied exchange rate of 1.0.
   */
  public void setAmount(long newSplitAmount, long newParentAmount) {
    setAmount(newSplitAmount, 1.0, newParentAmount);
  }

  /**
   * Sets the local amount for this split, and sets implied
   * amount in the parent's currency using the given
   * exchange rate.  Note that the exchange rate you pass in must go
   * from the split currency to the parent currency.
   */
  public void setAmount(long newSplitAmount, double newRate, long newParentAmount) {
    // XXX- Should this now be setParentAmount()?

    // when doing a non-null setAmount, make sure the rate is appropriate
    if (newSplitAmount!=0 && newParentAmount!=0) {
      // A rate is accepted if rounding in either direction reproduces the other amount. With
      // parent 100 and rate 1.5, split 150 passes. Split 151 fails both ways (150 and 101), so the
      // rate becomes 151/100 = 1.51.
      long calculatedAmt = Math.round(newParentAmount*newRate);
      long calculatedXtn = Math.round(newSplitAmount/newRate);
      if (calculatedAmt!=newSplitAmount && calculatedXtn!=newParentAmount) {
        // No message is printed when the given rate is 1.0, the rate the two-argument setAmount
        // passes, so overriding that default is silent.
        if (newRate!=1.0)
          System.err.println("Error: attempt to set invalid rate: "+
            newSplitAmount+" / "+newRate+" != "+
            newParentAmount+"; overriding"
            );
        // Equal amounts yield exactly 1 instead of a division result.
        newRate = newSplitAmount == newParentAmount ? 1 :
          (double)newSplitAmount/newParentAmount;
      } else {
        this.rate = newRate;
      }
    }

    // check for changed amounts
    if (this.splitAmount!=newSplitAmount) {
      setDirty();
    } else if (this.parentAmount!=newParentAmount) {
      setDirty();
    } else if (this.rate!=newRate) {
      setDirty();
    }
    
    this.parentAmount = newParentAmount;
    this.splitAmount = newSplitAmount;
    this.rate = newRate;
  }

  /**
   * Sets the parent amount of this split to the negation of the given amount.
   */
  public void setAmount(long newAmount) {
    // Only the parent amount changes here. splitAmount and rate are left as they are.
    if (this.parentAmount!=-newAmount) {
      setDirty();
    }
    this.parentAmount = -newAmount;
  }

  /**
   * Sets the exchange rate between split currency and parent currency.
   */
  public void setRate(double newRate) {
    if (newRate!=this.rate) {
      setDirty();
    }
    this.rate = newRate;
  }

  /**
   * The value the user sees as the check number.  This is just a convenience method for
   * checking our key-value pairs.
   * @return The check number of this transaction, or an empty String if no check
   * number is known.
   */
  public final String getCheckNumber() {
    return getTag("chknum", "");
  }

  public final void setCheckNumber(String newCheckNumber) {
    // A null or empty value removes the tag rather than storing a blank one.
    if (newCheckNumber==null || newCheckNumber.equals(""))
      removeTag("chknum");
    else
      setTag("chknum", newCheckNumber);
  }



  /**
   * Gets the number of other txns linked to this asset.
   * @return The single Txn to which this split is connected.
   */
  public int getOtherTxnCount() {
    return 1;
  }

  /**
   * Gets another asset txn linked to this one.
   *
   * @param index the index of an associated asset txn
   *
   * @return The single Txn to which this split is connected.
   */
  public AbstractTxn getOtherTxn(int index) {
    // The index is ignored, because a split's only other txn is its parent.
    return parentTxn;
  }
  
  /**
   * Returns the transaction that "flips" this split.  For example,
   * if this split shows a deposit into bank checking of $50, then
   * the returned flip side txn will be as if viewed from bank
   * savings and will show a withdrawal of $50 from checking.
   * If the parent has only this one split, then
   * the returned flip side txn will be the parent txn.
   */
  public Txn getFlipSide() {
    // A single-split parent is its own flip side and is never cached.
    if (parentTxn.getSplitCount()==1)
      return parentTxn;
    // The wrapper is built lazily under the lock, so concurrent callers get the same instance.
    synchronized(this) {
      if (cachedFlipSide!=null)
        return cachedFlipSide;
      cachedFlipSide = new FlippedSplitTxn(getParentTxn(), this);
      return cachedFlipSide;
    }
  }

  public String toString() {
    // Here amt is the parent-side amount with its sign restored, while val is the raw stored split
    // amount.
    StringBuffer sb = new StringBuffer("SplitTxn("+getTxnId()+"): ");
    sb.append("val=");
    sb.append(getValue());
    sb.append("; ");
    sb.append("rate=");
    sb.append(getRate());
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
    if (getTags()!=null) {
      TagSet ts = getTags();
      sb.append("tags=[");
      for (int i=0;i<ts.getTagCount();i++) {
        Tag tg = ts.getTagAt(i);
        sb.append("("+tg.getKey()+","+tg.getValue()+")");
      }
      sb.append("];");
    }
    if (isDirty())
      sb.append("dirty; ");
    sb.append(" ]");
    return sb.toString();
  }

  /**
   * Creates a duplicate of this SplitTxn with the same field values
   * and dirty status, belonging to the given parent.
   */
  SplitTxn duplicate(ParentTxn parent) {
    // The stored, already-negated values go to the explicit-amount constructor, which keeps them
    // as-is. The rate-based constructor would negate them again.
    SplitTxn dup = new SplitTxn(
      parent, 
      this.parentAmount, 
      this.splitAmount, 
      this.rate, 
      this.getAccount(), 
      this.getDescription(), 
      this.getTxnId(), 
      this.getStatus()
    );
    TagSet tags = this.getTags();
    if (tags!=null)
      dup.setTags(tags.duplicate());
    // The dirty state is set explicitly so that the copy matches the original whatever the
    // constructor and setTags left.
    if (this.isDirty())
      dup.setDirty();
    else
      dup.resetDirty();
    return dup;
  }
  
  /**
   * This wrapper views the split from the parent's side: the account comes from the parent, the
   * value is the split's parent amount, and a transfer is checked against the split's account.
   * Identity, dates, status and tags all come from the parent.
   */
  private class FlippedSplitTxn
    implements Txn
  {
    
    private SplitTxn splitTxn;
    private ParentTxn parentTxn;
    
    private FlippedSplitTxn(ParentTxn parentTxn, SplitTxn splitTxn) {
      this.parentTxn = parentTxn;
      this.splitTxn = splitTxn;
    }

    public AbstractTxn getOtherTxn(int i) {
      return splitTxn;
    }

    public int getOtherTxnCount() {
      return 1;
    }

    public long getValue() {
      return splitTxn.getParentAmount();
    }

    public boolean isTransferTo(Account acct) {
      return splitTxn.getAccount().equals(acct);
    }

    public Account getAccount() {
      return parentTxn.getAccount();
    }

    public int getCheckNumAsInt() {
      return parentTxn.getCheckNumAsInt();
    }

    public String getCheckNumber() {
      return parentTxn.getCheckNumber();
    }

    public long getDateEntered() {
      return parentTxn.getDateEntered();
    }

    public int getDateInt() {
      return parentTxn.getDateInt();
    }

    public String getDescription() {
      return parentTxn.getDescription();
    }

    public ParentTxn getParentTxn() {
      return parentTxn;
    }

    public byte getStatus() {
      return parentTxn.getStatus();
    }

    public char getStatusChar() {
      return parentTxn.getStatusChar();
    }

    public String getTag(String key) {
      return parentTxn.getTag(key);
    }

    public String getTag(String key, String defaultVal) {
      return parentTxn.getTag(key, defaultVal);
    }

    public int getTaxDateInt() {
      return parentTxn.getTaxDateInt();
    }

    public String getTransferType() {
      return parentTxn.getTransferType();
    }

    public long getTxnId() {
      return parentTxn.getTxnId();
    }

    public boolean isNew() {
      return parentTxn.isNew();
    }

    public void setStatus(byte newStatus) {
      // This writes through and changes the parent's status.
      parentTxn.setStatus(newStatus);
    }

    public boolean wasDownloaded() {
      return parentTxn.wasDownloaded();
    }
    
  }
  
}
