package com.zaltaria.pelnovia.model;

import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * API for managing tags associated with transactions. Each tag has a name, which is a
 * user-specified string that can be freely changed, and an ID, which is a unique string
 * identifying the tag.
 */
public class LegacyTxnTags 
{
  /**
   * Transactions store their legacy tag IDs under this parameter as one bar-delimited string.
   * removeTag looks for the ID wrapped in bars, so the stored string must have a bar on both sides
   * of every ID.
   */
  public static final String TXN_TAG_KEY = "md.txntags";
  

  private AccountBook book;
  /**
   * Maps tag ID to tag. It is rebuilt from the root account's parameters by each call to
   * loadFromLegacyData.
   */
  private HashMap<String, TxnTag> tags = new HashMap<String, TxnTag>();

  /**
   * These shared empty lists are returned by the lookup methods, so callers must never add to a
   * returned list.
   */
  private static final List<TxnTag> EMPTY_TAG_ARRAY = new ArrayList<TxnTag>();
  private static final List<String> EMPTY_STRING_ARRAY = new ArrayList<String>();

  public LegacyTxnTags(AccountBook bk) 
  {
    if(bk==null) throw new NullPointerException();
    this.book = bk;
    this.loadFromLegacyData();
  }


  // ---------------------------------------------------------------------
  // Legacy Txn Tag Data
  // ---------------------------------------------------------------------
  // These methods and constants are used during the upgrade process, in
  // order to convert legacy transaction tags to new style keywords.
  // ---------------------------------------------------------------------
  public static final String TAG_PARAM_PREFIX = "md.txntag.";
  private static final String NEXT_TAG_ID_PARAM = "md.nexttxntagid";

  /**
   * Each root account parameter named "md.txntag.<id>" defines one tag, and its value is the tag
   * name. Parameters with a null value are skipped.
   */
  public synchronized void loadFromLegacyData() 
  {
	  this.tags.clear();

	  int pfxlen = TAG_PARAM_PREFIX.length();
	  Account rootacct = this.book.getRootAccount();
	  for(String key : rootacct.getParameterKeys()) {
		  // add any tag entries that we find
		  if(!key.startsWith(TAG_PARAM_PREFIX)) continue;
		  String val = rootacct.getParameter(key, null);
		  if(val == null) continue;
		  // For example, key "md.txntag.7" gives ID "7".
		  String id = key.substring(pfxlen); // get the ID, following the prefix
		  if(val == null) continue;
		  TxnTag tag = new TxnTag(this, id, val); // get the tag name from the value
		  this.tags.put(id, tag); // add to map
	  } // for all parameter names
    }

  	/**
  	 * With no tags defined this returns early, leaving every legacy tag parameter in place.
  	 * Otherwise each tagged transaction gets the tag names as keywords and loses its legacy
  	 * parameter.
  	 */
  	public void upgradeFromLegacyData() {
  		this.loadFromLegacyData();
  		if(this.tags.size() <= 0) {
  			return;
  		}
  		// The map is used as a set, so a parent converted through several splits is logged only
  		// once.
  		HashMap<ParentTxn, String> convertedTxns = new HashMap<ParentTxn, String>();

  		TransactionSet tset = this.book.getTransactionSet();

  		synchronized(this) { synchronized(tset) {
  			for(AbstractTxn txn : tset.iterableTxns()) {
  				if(this.convertTxn(txn)) {
  					convertedTxns.put(txn.getParentTxn(), "x");
  				}
  			}
  		} }

  		// Logging happens after the transaction set lock has been released.
  		this.book.logModifiedItems(new ArrayList<>(convertedTxns.keySet()));

  		// Transactions owned by reminders are converted here, the parent and each split. Each
  		// reminder is synced once if any of them changed.
  		for(Reminder r : this.book.getReminders().getAllReminders()) {
  			if(!(r.getReminderType() == Reminder.Type.TRANSACTION)) {
  				continue;
  			}
  			ParentTxn ptxn = r.getTransaction();
  			if(ptxn == null) {
  				continue;
  			}
  			boolean rTxnWasUpdated = this.convertTxn(ptxn);
  			for(int i=0; i<ptxn.getSplitCount(); i++) {
  				if(this.convertTxn(ptxn.getSplit(i))) {
  					rTxnWasUpdated = true;
  				}
  			}
  			if(rTxnWasUpdated) {
  				r.syncItem();
  			}
  		}
  	}

  	/**
  	 * Returns true only if at least one stored ID matches a loaded tag. In that case the legacy
  	 * parameter is removed, so any IDs in it that matched no tag are dropped.
  	 */
  	private boolean convertTxn(AbstractTxn txn) {
  		List<TxnTag> txnTags = getTagsForTxn(txn);
  		if(txnTags.size() <= 0) {
  			return false;
  		}
  		ArrayList<String> sTags = new ArrayList<String>(txnTags.size());
  		for(TxnTag tag : txnTags) {
  			sTags.add(tag.getName());
  		}
  		if(sTags.size() > 0) {
  			txn.setKeywords(sTags);
  			txn.removeParameter(LegacyTxnTags.TXN_TAG_KEY);
  		}
  		return true;
  	}

  	/**
  	 * Removes a tag form the book. For safety, it will refuse to remove a tag if
  	 * the tag is being used by any transactions and will instead return false. The
  	 * caller should remove the tag from the transactions prior to deleting it.
  	 */
  	public synchronized boolean removeTag(TxnTag tag)
  	{
  		String key = tag.getID();
  		// The bars keep ID "1" from matching inside "|12|".
  		String searchStr = '|'+key+'|';

  		//check transactions
  		TransactionSet tset = this.book.getTransactionSet();
  		synchronized(tset) {
  			for(AbstractTxn txn : tset.iterableTxns()) {
  				String txnTags = txn.getParameter(LegacyTxnTags.TXN_TAG_KEY, "");
  				if(txnTags.indexOf(searchStr) >= 0) {
  					return false; // can't remove if used by txn, and stop here
  				}				
  			}
  		}

  		// check reminders
  		for(Reminder r : this.book.getReminders().getAllReminders()) {
  			if(!(r.getReminderType() == Reminder.Type.TRANSACTION)) {
  				continue;
  			}
  			ParentTxn txn = r.getTransaction();
  			if(txn == null) {
  				continue;
  			}
  			String txnTags = txn.getParameter(LegacyTxnTags.TXN_TAG_KEY, "");
  			if(txnTags.indexOf(searchStr) >= 0) {
  				return false; // can't remove if used by txn, and stop here
  			}	
  			for(int i=txn.getSplitCount()-1; i>=0; i--) {
  				txnTags = txn.getSplit(i).getParameter(LegacyTxnTags.TXN_TAG_KEY, "");
  				if(txnTags.indexOf(searchStr) >= 0) {
  					return false; // can't remove if used by txn, and stop here
  				}
  			}
  		}

  		// remove from storage and map
  		this.book.getRootAccount().removeParameter(TAG_PARAM_PREFIX + key);
  		this.tags.remove(key);

  		return true;
  	}


  	// ---------------------------------------------------------------------
  	// public query methods
  	// ---------------------------------------------------------------------

  	public final synchronized List<LegacyTxnTags.TxnTag> getTagsForTxn(AbstractTxn txn)
  	{
  		// A null txn passes through the cast and reaches the null check in the Txn overload.
  		return this.getTagsForTxn((Txn) txn);
  	}

  	/**
  	 * Returns the tags for a transaction. Returns null if the transaction is null,
  	 * and a shared empty list if the transaction has no tags.
  	 */
  	public final synchronized List<LegacyTxnTags.TxnTag> getTagsForTxn(Txn txn)
  	{
  		if(txn==null) return(null);

  		// get the tag string and check for valid
  		String tagstr = txn.getParameter(LegacyTxnTags.TXN_TAG_KEY, null);
  		return getTagsForIDString(tagstr);
  	}

  	/**
  	 * Splits on '|' and keeps only fields that match a loaded ID, in the order they appear. For
  	 * example, if only ID 3 is loaded, a string listing IDs 3 and 9 yields just tag 3. A null,
  	 * blank or fully unmatched string returns the shared empty list.
  	 */
  	public final synchronized List<LegacyTxnTags.TxnTag> getTagsForIDString(String tagstr)
  	{
  		if(tagstr==null) return(EMPTY_TAG_ARRAY);
  		tagstr = tagstr.trim();
  		if(tagstr.length() <= 0) return(EMPTY_TAG_ARRAY);

  		int numfields = StringUtils.countFields(tagstr, '|');
  		ArrayList<TxnTag> tagList = new ArrayList<TxnTag>();
  		for(int j=0; j<numfields; j++) {
  			String fieldstr = StringUtils.fieldIndex(tagstr, '|', j);
  			TxnTag tag = this.tags.get(fieldstr);
  			if(tag!=null) tagList.add(tag);
  		}
  		if(tagList.size() <= 0) return(EMPTY_TAG_ARRAY);

  		return(tagList);
  	}

  	/**
  	 * Same parsing as getTagsForIDString, but returns tag names.
  	 */
  	public final synchronized List<String> getTagStringsForIDString(String tagstr)
  	{
  		if(tagstr==null) return(EMPTY_STRING_ARRAY);
  		tagstr = tagstr.trim();
  		if(tagstr.length() <= 0) return(EMPTY_STRING_ARRAY);

  		int numfields = StringUtils.countFields(tagstr, '|');
  		ArrayList<String> tagList = new ArrayList<String>();
  		for(int j=0; j<numfields; j++) {
  			String fieldstr = StringUtils.fieldIndex(tagstr, '|', j);
  			TxnTag tag = this.tags.get(fieldstr);
  			if(tag!=null) tagList.add(tag.getName());
  		}
  		if(tagList.size() <= 0) return(EMPTY_STRING_ARRAY);

  		return(tagList);
  	}

  	// ---------------------------------------------------------------------
  	// Helper Classes
  	// ---------------------------------------------------------------------

  	/**
  	 * A tag which can be assigned to transactions
  	 */
  	public static class TxnTag implements Comparable
  	{
  		/**
  		 * Identity, hash and ordering all use the ID alone, so renaming a tag never changes which
  		 * tag it is.
  		 */
  		public static final String TAG_PARAM_PREFIX = "md.txntag.";

  		private LegacyTxnTags tagSet;
  		private String name = "";
  		private final String id;
  		final String searchStr;

  		TxnTag(LegacyTxnTags tagSet, String id, String name)
  		{
  			if(tagSet==null||name==null||id==null) throw new NullPointerException();
  			this.tagSet = tagSet;
  			this.name = name;
  			this.id = id;
  			// Same bar-wrapped form that removeTag searches for.
  			this.searchStr = '|'+id+'|';
  		}

  		public String getName() { return(this.name); }
  		public String getID() { return(this.id); }
  		public String toString() { return(this.getName()); }

  		public void setName(String n) 
  		{
  			// A null name becomes the empty string. The change is made in memory only and is not
  			// written to the root account parameter.
  			if(n==null) n = "";
  			if(n.equals(this.name)) return;
  			this.name = n;
  		}

  		public int hashCode() { return(this.id.hashCode()); }
  		public boolean equals(Object obj) 
  		{
  			if((obj!=null)&&(obj instanceof TxnTag)) {
  				TxnTag t2 = (TxnTag) obj;
  				return(t2.getID().equals(this.id));
  			}
  			return(false);
  		}
  		public int compareTo(Object obj) 
  		{
  			if((obj!=null)&&(obj instanceof TxnTag)) {
  				TxnTag t2 = (TxnTag) obj;
  				// The argument is compared against this, so sorting orders tags by descending ID.
  				// A non-tag argument always gives -1.
  				return(t2.getID().compareTo(this.id));
  			}
  			return(-1);
  		}

  	}



}
