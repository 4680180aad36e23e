package com.zaltaria.pelnovia.model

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
interface Txn {

	/**
	 * A timestamp in milliseconds; TransactionSet fills it with the current time when it is 0.
	 */
	val dateEntered: Long
	/**
	 * Compared as a plain int against DateUtil.getStrippedDateInt(), so a larger value means a
	 * later date.
	 */
	val dateInt: Int

	/**
	 * @return the tax date associated with this transaction
	 */
    fun getTaxDateInt(): Int
	val value: Long
	/**
	 * Declared non-null, so every Txn, whether split or top-level, must supply a ParentTxn.
	 */
	val parentTxn: ParentTxn
	val otherTxnCount: Int
	/**
	 * The result is nullable, so callers must handle null for any index they pass.
	 */
	fun getOtherTxn(i: Int): AbstractTxn?
	fun isTransferTo(acct: Account?): Boolean
	/** The account on the other side of this transaction, as registers and reports show it. */
	val otherSideAccount: Account
	fun getTransferType(): String
	val account: Account
	val keywords: List<String>
	val description: String
	val statusChar: Char
	var status: Byte
	var clearedStatus: AbstractTxn.ClearedStatus
	val checkNumber: String
	/**
	 * Returns a plain Int, so a check number that is not numeric must still map to some Int value.
	 */
	fun getCheckNumAsInt(): Int

	/**
	 * TransactionSet leaves new txns out of confirmedBalance and out of matchPayee results.
	 */
	val isNew: Boolean
	
	/**
	 * Gets the value of a parameter key
	 */
	fun getParameter( key: String ): String?
	
	/**
	 * Gets the value of a parameter key
	 * 
	 * @param defaultValue	returned in the case a parameter of key is not known
	 */
	fun getParameter( key: String, defaultValue: String? ): String?
}
