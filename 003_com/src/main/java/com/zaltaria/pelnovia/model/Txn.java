package com.zaltaria.pelnovia.model;

import java.util.List;

/**
 * Represents either a toplevel transaction in an account, or a one side of a
 * transaction in an account.
 * <ul>
 * <li>A Txn instance will be a {@link ParentTxn} instance if it represents a top level 
 * transaction in an account, with {@link #getOtherTxnCount() additional splits} 
 * associated with it.</li>
 * <li>A Txn instance will be a {@link SplitTxn} instance if represents a split of 
 * the transaction in an account.</li> 
 * </ul>
 */
public interface Txn {

	/**
	 * A timestamp in milliseconds; TransactionSet fills it with the current time when it is 0.
	 */
	public long getDateEntered();
	/**
	 * Compared as a plain int against DateUtil.getStrippedDateInt(), so a larger value means a
	 * later date.
	 */
	public int getDateInt();

	/**
	 * @return the tax date associated with this transaction
	 */
    public int getTaxDateInt();
	public long getValue();
	public ParentTxn getParentTxn();
	public int getOtherTxnCount();
	public AbstractTxn getOtherTxn(int i);
	public boolean isTransferTo(Account acct);
	String getTransferType();
	public Account getAccount();
	public List<String> getKeywords();
	public String getDescription();
	public char getStatusChar();
	public byte getStatus();
	public AbstractTxn.ClearedStatus getClearedStatus();
	public void setClearedStatus(AbstractTxn.ClearedStatus status);
	public void setStatus(byte status);
	public String getCheckNumber();
	public int getCheckNumAsInt();

	/**
	 * TransactionSet leaves new txns out of confirmedBalance and out of matchPayee results.
	 */
	public boolean isNew();
	
	/**
	 * Gets the value of a parameter key
	 */
	public String getParameter( String key );
	
	/**
	 * Gets the value of a parameter key
	 * 
	 * @param defaultValue	returned in the case a parameter of key is not known
	 */
	public String getParameter( String key, String defaultValue );
}
