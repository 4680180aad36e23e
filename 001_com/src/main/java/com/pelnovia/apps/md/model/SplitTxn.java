package com.pelnovia.apps.md.model;

/**
 * The base idea behind a SplitTxn (transaction split) is that one account
 * posted txn, that has a single amount, can be split between multiple
 * transfers. For example: Let's say I manually enter a single txn for
 * $100, and want to have a portion (i.e. 
 * $25) labeled "food", a portion ($25) labeled "taxi", and the rest 
 * ($50) labeled "travel". Each portion of the $100 is considered to be
 * a Split, and each split would have it's own SplitTxn object. Furthermore,
 * they would all be children or "members" of the ParentTxn. 
 * So, the current implementation would look like this:
 * <p><pre>
 * ParentTxn with Account = MyBank, Amount = $100);
 *   SplitTxn with Account = Food, Amount = $25
 *   SplitTxn with Account = Taxi, Amount = $25
 *   SplitTxn with Account = Travel, Amount = $50
 *</pre></p>
 */
                                                    
public final class SplitTxn
	extends AbstractTxn
	{

	private ParentTxn parentTxn;
	long parentAmount;
	long splitAmount;
	double rate;

	// lazily created flipped view of this split
	private Txn cachedFlipSide = null;
	
	
	/** This constructor receives a rate instead of a split amount. Both stored
	 * amounts are negated, and the split amount is derived from the parent amount and the rate.
	 */
  public SplitTxn( 
  	ParentTxn parentTxn, long parentAmount, double rate, Account account,
  	String description, long txnId, byte status )
		{
		// Both stored amounts are negated and the split amount comes from the parent amount. For
		// example, parentAmount 10000 at rate 1.5 stores parentAmount -10000 and splitAmount
		// -15000.
		this(parentTxn,-parentAmount,-Math.round(parentAmount*rate), rate, account, description, txnId, status );
		}
                              
  public SplitTxn( ParentTxn parentTxn, long parentAmount, long splitAmount,
  	double rate, Account account, String description, long txnId, byte status )
		{

		super( account, description, txnId, status );

		this.parentTxn = parentTxn;
		
		this.parentAmount = parentAmount;
		this.splitAmount = splitAmount;
		this.rate = rate;
		}

	void setParentTxn( ParentTxn newParentTxn )
		{
		if( newParentTxn != parentTxn ) {
			setDirty();
		}
		this.parentTxn = newParentTxn;
		}
	
	public ParentTxn getParentTxn()
		{
		return parentTxn;
		}

	public long getDate()
		{
		// The date methods require a non-null parentTxn, unlike isTransferTo.
		return parentTxn.getDate(); // date on root level
		}

	public long getDateEntered()
		{
		return parentTxn.getDateEntered(); // date on root level
		}

	public long getTaxDate()
		{
		return parentTxn.getTaxDate(); // date on root level
		}
		
  public int getDateInt()
  	{
  	return parentTxn.getDateInt();
  	}

  public int getTaxDateInt()
  	{
  	return parentTxn.getTaxDateInt();
  	}

  /** Returns the amount on the parent level, which is the negated
   * stored parent amount of this split.
   **/
  public long getParentAmount()
  	{
  	return -this.parentAmount; 
  	}
  	
  public long getAmount()
  	{
  	return -this.parentAmount;
  	}
  	
	public long getValue()
		{
		return splitAmount; 
		}

	public boolean isTransferTo( Account acct )
		{
		return parentTxn == null? false : parentTxn.getAccount().equals( acct );
		}

	/**
	 * When both amounts are nonzero, the rate comes from the amounts (split 150, parent 100 gives
	 * 1.5). The stored rate is returned only when one of them is zero.
	 */
	public double getRate()
		{
		if(splitAmount!=0 && parentAmount!=0)
			return ((double)this.splitAmount) / (double)this.parentAmount;
		return rate;
		}
  public String getTransferType()
  	{
  	return parentTxn.getTransferType();
  	}
	/**
	 * This takes a parent-level amount and stores it negated, with the split amount as
	 * -round(rate*amount).
	 */
	public void setParentAmount( double newRate, long newParentAmount )
		{
		setAmount(-Math.round(newRate*newParentAmount), newRate, -newParentAmount);
		}

  /**
   * Both fields are flipped directly, and the dirty flag is left unchanged.
   */
  public void negateAmount()
  	{
  	this.parentAmount = -this.parentAmount;
  	this.splitAmount = -this.splitAmount;
  	}
	/**
	 * The raw fields are copied without the rate check or dirty marking.
	 */
	public void takeAmounts(SplitTxn aSplit)
		{
		this.parentAmount = aSplit.parentAmount;
		this.splitAmount = aSplit.splitAmount;
		this.rate = aSplit.rate;
		}
  
	public synchronized final void takeValuesFrom( SplitTxn otherTxn )
  	{
  	// The tags are duplicated so that the two splits never share one TagSet.
  	TagSet tags = otherTxn.getTags();
		if( tags!=null )
			tags = tags.duplicate();
		this.setTags( tags );		
		// These are the raw stored values, so no sign change is applied here.
		setAmount( otherTxn.splitAmount, otherTxn.rate, otherTxn.parentAmount );
		setAccount( otherTxn.getAccount() );
  	setDescription( otherTxn.getDescription() );
  	setTxnId( otherTxn.getTxnId() );
		setStatus( otherTxn.getStatus() );
  	}
  	
	/**
	 * With rate 1, any split amount that differs from the parent amount beyond rounding is
	 * reported and gets the rate split/parent.
	 */
	public void setAmount( long newSplitAmount, long newParentAmount )
		{
		setAmount( newSplitAmount, 1, newParentAmount );
		}

	/**
	 * The rate is kept if either direction rounds to the other amount. Otherwise it is replaced by
	 * split/parent: split 300, parent 200 and rate 2 give round(400)!=300 and round(150)!=200, so
	 * the rate becomes 1.5. If either amount is zero, the given rate is kept unchecked.
	 */
	public void setAmount( long newSplitAmount, double newRate, long newParentAmount )
		{
		// check if rate is possible for given amounts
		if(newSplitAmount!=0 && newParentAmount!=0 &&
			 Math.round(newParentAmount*newRate)!=newSplitAmount &&
			 Math.round(newSplitAmount/newRate)!=newParentAmount) {
			System.err.println("Error: attempt to set invalid rate: "+newSplitAmount+" / "+newRate+" != "+newParentAmount);
			if(newSplitAmount==newParentAmount)
				newRate = 1.0D;
			else
				newRate = ((double)newSplitAmount) / newParentAmount;
			System.err.println("  overriding rate: "+newRate);
			}
		// The split is marked dirty once if any of the three values changes.
		if( splitAmount!=newSplitAmount ) {
			setDirty();
			} else if( parentAmount!=newParentAmount ) {
			setDirty();
			} else if( rate!=newRate ) {
			setDirty();
			}
		this.parentAmount = newParentAmount;
		this.splitAmount = newSplitAmount;
		this.rate = newRate;
		}
	public void setAmount( long newAmount )
		{
		if( parentAmount!=-newAmount ) {
			setDirty();
			}
		// The stored parent amount is kept with the opposite sign to the parent-level amount that
		// getAmount returns.
		this.parentAmount = -newAmount; // amount is on parent level
		}

	public void setRate( double newRate )
		{
		if(newRate!=this.rate) {
			setDirty();
			}
		this.rate = newRate;
		}

	public final String getCheckNumber()
		{
		return getTag("chknum","");
		}

	public final void setCheckNumber( String newCheckNumber )
		{
		// A null or empty value removes the tag, and getCheckNumber then returns "".
		if(newCheckNumber==null || newCheckNumber.equals(""))
			removeTag("chknum");
		else
			setTag("chknum", newCheckNumber);
		}

	public int getOtherTxnCount()
		{
		return 1;
		}

	/**
	 * The index is ignored, because the parent is the only other side.
	 */
	public AbstractTxn getOtherTxn( int i )
		{
		return parentTxn;
		}
		
	public Txn getFlipSide()
		{
		// A parent with a single split is itself the other side. Otherwise one flipped view is
		// created lazily and reused.
		if(parentTxn.getSplitCount()==1)
			return parentTxn;
		synchronized( this ) {
			if(cachedFlipSide!=null)
				return cachedFlipSide;

			return cachedFlipSide = new FlippedSplitTxn( getParentTxn(), this );
			}
		}
		
	public String toString()
		{
		StringBuffer sb = new StringBuffer( "SplitTxn("+getTxnId()+"): " );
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
		if(getTags() != null) {
			TagSet ts = getTags();
			sb.append("tags=[");
			for (int i=0; i<ts.getTagCount(); i++) {
				Tag tg = ts.getTagAt(i);
				sb.append("("+tg.getKey()+","+tg.getValue()+")");
				}
			sb.append("];");
			}
		if(isDirty())
			sb.append( "dirty; " );
		sb.append(" ]");

		return sb.toString();
		}
		
	SplitTxn duplicate( ParentTxn parent )
		{
		// The raw stored amounts go through the long constructor, so the signs stay as they are.
		SplitTxn dup = new SplitTxn( parent, this.parentAmount, this.splitAmount,
			this.rate, getAccount(), getDescription(), getTxnId(), getStatus());
		// make sure we copy all tags as well
		TagSet tags = getTags();
		if( tags != null ) {
			dup.setTags(tags.duplicate());
			}
		// The copy's dirty state is forced to match this split, whatever the constructor or
		// setTags set.
		if( isDirty() ) 
			dup.setDirty();
		else
			dup.resetDirty();
		return dup;
		}

	private class FlippedSplitTxn
	  implements Txn
	  {

	  private SplitTxn splitTxn;	  
	  private ParentTxn parentTxn;
	  
	  private FlippedSplitTxn(ParentTxn parentTxn, SplitTxn splitTxn)
	  	{
	  	this.parentTxn = parentTxn;
	  	this.splitTxn = splitTxn;
	  	}

		// - called on the flipped side, these methods reverse most of the calls
		//   flipping them around on the parentTxn
		public AbstractTxn getOtherTxn( int i )
			{
			return this.splitTxn;
			}

		public int getOtherTxnCount()
			{
			return 1;
			}

		public long getValue()
			{
			// The flipped view reports the parent-level amount and the parent's account, and it
			// treats the split's account as the transfer target.
			return this.splitTxn.getParentAmount();
			}

		public boolean isTransferTo( Account txnAccount )
			{
			return this.splitTxn.getAccount().equals(txnAccount);
			}

		public Account getAccount() // account
			{
			return this.parentTxn.getAccount();
			}
			
		public int getCheckNumAsInt()
			{
			return this.parentTxn.getCheckNumAsInt();
			}
		public String getCheckNumber()
			{
			return this.parentTxn.getCheckNumber();
			}
			
		public long getDateEntered()
			{
			return this.parentTxn.getDateEntered();
			}
			
	  public int getDateInt()
	  	{
	  	return this.parentTxn.getDateInt();
	  	}
			
		public String getDescription()
			{
			return this.parentTxn.getDescription();
			}
			
		public ParentTxn getParentTxn()
			{
			return this.parentTxn;
			}
			
		public byte getStatus()
			{
			return this.parentTxn.getStatus();
			}

		public char getStatusChar()
			{
			return this.parentTxn.getStatusChar();
			}

		public String getTag( String key )
			{
			return this.parentTxn.getTag( key );
			}
		public String getTag( String key, String defValue )
			{
			return this.parentTxn.getTag( key, defValue );
			}
			
		public int getTaxDateInt()
	  	{
	  	return this.parentTxn.getTaxDateInt();
	  	}
			
		public String getTransferType()
			{
			return this.parentTxn.getTransferType();
			}

		public long getTxnId()
			{
			return this.parentTxn.getTxnId();
			}

		public boolean isNew()
			{
			return this.parentTxn.isNew();
			}

		public void setStatus( byte newStatus )
			{
			this.parentTxn.setStatus(newStatus);
			}
			
		public boolean wasDownloaded()
			{
			return this.parentTxn.wasDownloaded();
			}
		
		}


	}
