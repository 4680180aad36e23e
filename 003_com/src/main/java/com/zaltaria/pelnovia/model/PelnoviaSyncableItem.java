package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Base for every record kept in an account book; its fields live in a SyncRecord, and the book is
 * told when they change so they can be queued or logged for sync.
 */
public class PelnoviaSyncableItem implements SyncableItem {
	
	/**
	 * Shared, unmodifiable empty result from decodeKeywordList, so callers must not try to add to
	 * the returned list.
	 */
	private final static List<String> EMPTY_STRING_LIST = Collections.unmodifiableList(new ArrayList<String>());
	
	/*
	 * SyncRecord components of the item represent its fields in general. 
	 */
	protected SyncRecord info;
	
	/**
	 * Null when built with the no-argument constructor until initialize is called; syncItem,
	 * deleteItem and setDirty then do nothing with the book, but the preference methods will fail.
	 */
	protected AccountBook book;
	
	/*
	 * Cached item ID, read from the record or generated on first use.
	 */
	private String syncID = null;
	
	/**
	 * While true, changes are not queued automatically; the caller is expected to call syncItem
	 * once all edits are done.
	 */
	private boolean editingMode;

	/**
	 * Set on the first change after an update and cleared only by itemWasUpdated(SyncRecord), so
	 * only the first change queues the item.
	 */
	private boolean dirty;
	/**
	 * Cached decoding of the "tags" parameter; reset to null whenever a new record arrives so it
	 * is re-read from the record.
	 */
	private List<String> keywords;
	
	/*
	 * Original item, if we are an in-memory copy.
	 */
	private PelnoviaSyncableItem originalItem;
	
	public PelnoviaSyncableItem(AccountBook bookref) {
		this.info = new SyncRecord();
		this.book = bookref;
		this.syncID = null;
		this.editingMode = false;
		this.dirty = false;
		this.keywords = null;
		
		this.originalItem = null;
	}
	
	public PelnoviaSyncableItem() {
		this.syncID = null;
		this.editingMode = false;
		this.info = new SyncRecord();
		this.dirty = false;
		this.keywords = null;
		this.originalItem = null;
	}
	
	/**
	 * Sets the book for items that were created without one.
	 */
	protected void initialize(AccountBook b) {
		this.book = b;
	}
	
	final public AccountBook getBook() {
		return this.book;
	}
	
	/**
	 * indicates that we shouldn't set the parameters immediately, but will be calling syncItem
	 * later..
	 */
	public void setEditingMode() {
		editingMode = true;
	}
	
	void clearEditingMode() {
		editingMode = false;
	}
	
	protected boolean isInEditingMode() {
		return editingMode;
	}
	
	/**
	 * Returns false when there is no book; an item that is not yet syncable reports true without
	 * logging anything. Editing mode is left only once the item is really logged.
	 */
	public boolean syncItem() {
		if (book == null) {
			return false;
		}
		if (!this.isSyncable()) {
			// haven't been fully built
			return true;
		}
		editingMode = false;
		return book.logModifiedItem(this);
	}

	public boolean deleteItem() {
		if (book == null) return false;
		// An item still being edited cannot be removed; the caller must finish or leave editing
		// mode first.
		if (editingMode) return false;
		return book.logRemovedItem(this);
	}
	
	/** subclasses can override this if they own automatic syncing */
	protected boolean autoSyncsChanges() {
		return !editingMode;
	}
	
	/**
	 * Only the clean-to-dirty transition queues the item, so a burst of setParameter calls queues
	 * it once. The flag is set even when nothing is queued, so a later change outside editing mode
	 * will not queue it either until the next update clears it.
	 */
	protected void setDirty() {
		if ((!editingMode) && (!dirty) && (book != null) && (isSyncable())) {
			if (autoSyncsChanges()) {
				book.queueModifiedItem(this);
			}
		}
		dirty = true;
	}
	
	boolean isDirty() { return dirty;	}

	/**
	 * Notification sent by base infrastructure code that a sync item was updated, and that
	 * all related parameters are now in place. The dirty bit is set to false
	 * after calling itemWasUpdated.
	 */
	protected void itemWasUpdated() {
		/* subclasses can use this as needed */
	}

	/**
	 * The record is adopted as-is, not copied, so later changes to syncInfo by the caller show
	 * through in this item.
	 */
	final public void itemWasUpdated(SyncRecord syncInfo) {
		info = syncInfo;
		keywords = null;
		itemWasUpdated();
	    // Cleared after the subclass hook, so changes the hook makes through setParameter do not
	    // leave the item marked dirty.
	    dirty = false;
	}	
	
	/**
	 * Notification sent by base infrastructure that this item is going to sync. It's basically your
	 * chance to do any synchronization etc that you might need to do.
	 */
	protected void itemWillSync() {
		/* subclasses can use this as needed */
	}
	
	/**
	 * The hook runs first so subclass fields are written into info before it is copied; the type
	 * and ID are then forced in so the outgoing record always carries both.
	 */
	final public void itemWillSync(SyncRecord syncInfo) {
    	itemWillSync();
    	info.put("obj_type", getSyncItemType());
    	// trigger the automatic generation of a new ID if we haven't set one already
    	getUUID();
    	syncInfo.putAll(info);
    }	
	
	/**
	 * We can't sync items that have not been fully created.
	 */
	protected boolean isSyncable() { 
		return true;
	}

	/**
	 * Allows quick check to see if this object has ever synced to the main set of
	 * objects.
	 */
	public boolean hasBeenSynced() {
		// Needs a book; this also assigns a UUID as a side effect if the item has none yet.
		return book.getItemForID(getUUID()) != null;
	}
	
	/*
	 * A shared lock for both retrieval and generation of syncItems
	 */
	private static final Object UUID_LOCK = new Object();

	/**
	 * The first call takes the "id" from the record or makes a random UUID and writes it back, so
	 * the ID stays stable for equals, hashCode and preference keys. The lock is shared by all
	 * items, not per item.
	 */
	final public String getUUID() {
		if (syncID != null) {
			return this.syncID;
		}
		synchronized (UUID_LOCK) {
			/*
			 * Recheck for race condition - another thread might have entered
			 * this code block before we did, so let's recheck, otherwise we
			 * might generate two IDs and return the wrong one
			 */
			if (syncID != null) {
				return syncID;
			}
			syncID = info.getString("id", null);
			if (syncID == null) {
			syncID = UUID.randomUUID().toString();
				info.put("id", syncID);
			}
		}
		return syncID;
	}

	/**
	 * Builds a fresh record each call, so changing the result does not change this item.
	 */
	final public SyncRecord getSyncInfo() {
		SyncRecord syncInfo = new SyncRecord();
		itemWillSync(syncInfo);
		return syncInfo;
	}

	@Override
	final public long getSyncTimestamp() {
		return info.getLong("ts", 0L);
	}

	@Override
	public String getSyncItemType() {
		return info.getString("obj_type", "");
	}
	
	/**
	 * Creates an in-memory copy of myself.
	 */
	public PelnoviaSyncableItem duplicate() {
        PelnoviaSyncableItem inMemItem = makeSyncableItem(book, getSyncInfo());
        inMemItem.originalItem = this;
		return inMemItem;
	}

	/**
	 * If I am a duplicate of a stored item, retrieve the original; otherwise
	 * retrieve myself.
	 */
	public final PelnoviaSyncableItem getOriginalItem() {
	    return (originalItem != null) ? originalItem : this;
	}
	
	/*
	 ******************* GETTERS / SETTERS OF PARAMETERS
	 */
	
	final public boolean doesParameterExist(String parameterName) {
		return info.containsKey(parameterName);
	}
	
	final public String getParameter(String parameterName) {
		return this.getParameter(parameterName, null);
	}

	final public String getParameter(String parameterName, String defaultStr) {
		return info.getString(parameterName, defaultStr);
	}

	public List<String> getStringListParameter(String key) {
		return info.getStringList(key);
	}
	
	final public int getIntParameter(String parameterName, int defaultVal) {
		return info.getInt(parameterName, defaultVal);
	}

	final public long getLongParameter(String parameterName, long defaultVal) {
		return info.getLong(parameterName, defaultVal);
	}
	
	public double getDoubleParameter(String parameterName, double defaultVal) {
		String result = this.getParameter(parameterName);
		if (result == null)
			return defaultVal;
		try {
			return Double.parseDouble(result);
		} catch (Throwable t) {
			return defaultVal;
		}
	}

	final public boolean getBooleanParameter(String parameterName, boolean defaultVal) {
		return info.getBoolean(parameterName, defaultVal);
	}


	/**
	 * Convenience method for settings parameters programmatically.
	 */
	final public void setParameter(String parameterName, boolean parameterValue) {
		this.setParameter(parameterName, (parameterValue ? "y" : "n"));
	}

	/**
	 * Convenience method for settings parameters programmatically.
	 */
	final public void setParameter(String parameterName, int parameterValue) {
		this.setParameter(parameterName, String.valueOf(parameterValue));
	}
	/**
	 * Convenience method for settings parameters programmatically.
	 */
	final public void setParameter(String parameterName, long parameterValue) {
		this.setParameter(parameterName, String.valueOf(parameterValue));
	}

	/**
	 * Convenience method for settings parameters programmatically.
	 */
	final public void setParameter(String parameterName, double parameterValue) {
		this.setParameter(parameterName, String.valueOf(parameterValue));
	}

	final public void setPreference(String parameterName, boolean parameterValue) {
		this.setPreference(parameterName, (parameterValue ? "y" : "n"));
	}

	final public void setPreference(String parameterName, int parameterValue) {
		this.setPreference(parameterName, String.valueOf(parameterValue));
	}
	
	final public void setPreference(String parameterName, String parameterValue) {
		book.getLocalStorage().put(getPrefKey(parameterName), parameterValue);
	}
	
	/**
	 * A null value removes the key; setting a value equal to the stored one is a no-op and leaves
	 * the dirty state alone.
	 */
	final public void setParameter(String name, String val) {
		if (val == null) {
			if(info.remove(name) != null) {
				this.setDirty();
			}
		} else {
			String tmp = info.get(name);
			if (tmp != null && val.equals(tmp)) {
				return;
			}
			info.put(name, val);
			this.setDirty();
		}
	}

	public void addParameters(Map<String, String> additionalParams) {
		for (String key : additionalParams.keySet()) {
			if (this.doesParameterExist(key) == false) {
				setParameter(key, additionalParams.get(key));
			}
		}
	}

	/**
	 * Synchronized on this item, so it does not exclude setParameter, which is not. The caller's
	 * map is changed in place: "day_of_month_mod" is renamed to "monthlymod" before merging. No
	 * dirty flag is set and nothing is queued.
	 */
	final public synchronized void addTags(Map<String, String> newTags) {
		itemWillSync();
		if (newTags.containsKey("day_of_month_mod")) {
			newTags.put("monthlymod", newTags.get("day_of_month_mod"));
			newTags.remove("day_of_month_mod");
		}
		info.putAll(newTags);
		itemWasUpdated();
	}

	/**
	 * Unlike the List overload, this does not mark the item dirty.
	 */
	final public void setParameter(String name, Map value) {
		if (value == null) {
			info.removeSubset(name);
		} else {
			info.put(name, value);
		}
	}

	final public void setParameter(String name, List value) {
		if (value == null) {
			info.removeSubset(name);
		} else {
			info.put(name, value);
		}
		this.setDirty();
	}

	synchronized public SyncRecord getPreferenceSubset(String prefix) {
		return book.getLocalStorage().getSubset(getPrefKey(prefix));
	}
	
	public List<String> getPreferenceStringList(String key) {
		return book.getLocalStorage().getStringList(getPrefKey(key));
	}

	public List<SyncRecord> getPreferenceSublist(String prefix) {
		return book.getLocalStorage().getSublist(getPrefKey(prefix));
	}

	public int getPreferenceInt(String key, int defaultValue) {
		// The local-storage value wins; the item's own parameter of the same key is only the
		// fallback, then the given default.
		return book.getLocalStorage().getInt(getPrefKey(key), info.getInt(key,defaultValue));
	}

	public int[] getPreferenceIntArray(String key) {
		return book.getLocalStorage().getIntArray(getPrefKey(key));
	}

	public long getPreferenceLong(String key, long defaultValue) {
		return book.getLocalStorage().getLong(getPrefKey(key), info.getLong(key,defaultValue));
	}

	public double getPreferenceDouble(String key, double defaultValue) {
		return book.getLocalStorage().getDouble(getPrefKey(key), info.getDouble(key,defaultValue));
	}

	public boolean getPreferenceBoolean(String key, boolean defaultValue) {
		return book.getLocalStorage().getBoolean(getPrefKey(key), info.getBoolean(key,defaultValue));
	}

	public String getPreference(String key, String defaultValue) {
		return book.getLocalStorage().getString(getPrefKey(key), info.getString(key,defaultValue));
	}
	
	/**
	 * Keys are prefixed with this item's UUID, e.g. "1a2b-...".+"sort" gives "1a2b-....sort", so
	 * preferences of different items cannot clash.
	 */
	final private String getPrefKey(String key) {
		return getUUID() + "." + key;
	}
	
	final public void setParameterNoNotify(String parameterName, String parameterValue) {
		// Fails with a NullPointerException on a null value, unlike setParameter, which treats
		// null as removal.
		if (!parameterValue.equals(info.get(parameterName))) {
			info.put(parameterName, parameterValue);
			this.setDirty();
		}
	}

	final public void removeParameter(String parameterName) {
		this.setParameter(parameterName, (String)null);
	}

	final public int getParameterCount() {
		return info == null ? 0 : info.size();
	}
	
	/**
	 * Retrieves an instance of an Account object based on either a key value,
	 * i.e. the account ID, or and account number, or returns the default Value
	 *
	 * @param acctNumKey the key value for the old "Account Number" field
	 * @param acctIDKey the key value for the new UUID field
	 * @param defaultValue the default Account object if none of the above is available
	 */
	public Account getAccountParameter(String acctNumKey, String  acctIDKey, Account defaultValue) {
		// The UUID key is tried first; the number key is only a fallback, and its lookup result is
		// returned even if null rather than the default.
		if(acctIDKey != null) {
			String setting = getParameter(acctIDKey, null);
			if(setting != null) {
				Account acct = book.getAccountByUUID(setting);
				if(acct != null) {
					return acct;
				}
			}
		}

		if(acctNumKey != null) {
			int accountNum = getIntParameter(acctNumKey, -1);
			if (accountNum >=0)
				return book.getAccountByNum(accountNum);
		}

		return defaultValue;
	}

	/**
	 * Sets the account parameter by way of an instance of an Account object to either the
	 * old acctNumKey or the new acctIDKey (UUID)
	 *
	 * @param acctNumKey the key value for the old "Account Number" field
	 * @param acctIDKey the key value for the new UUID field
	 * @param acct the Account object to be set
	 */
	public void setAccountParameter(String acctNumKey, String acctIDKey, Account acct) {
		if(acct != null) {
			if(acctIDKey != null) {
				setParameter(acctIDKey, acct.getUUID());
			}

			if(acctNumKey != null) {
				setParameter(acctNumKey, acct.getAccountNum());
			}
		} else {
			if(acctIDKey != null) {
				removeParameter(acctIDKey);
			}
			if(acctNumKey != null) {
				removeParameter(acctNumKey);
			}
		}
	}

	/**
	 * Retrieves an instance of a CurrencyType object based on a key value,
	 * i.e. the currency ID, or returns the default Value
	 *
	 * @param parameterName the key value for the currency UUID field
	 * @param defaultValue the default CurrencyType object if none of the above is available
	 */
	public CurrencyType getCurrencyParameter(String parameterName, CurrencyType defaultValue) {
		CurrencyType curr = this.book.getCurrencyByUUID(this.getParameter(parameterName));
		return (curr == null) ? defaultValue : curr;
	}	
	
	/**
	 * Sets the currency parameter by way of an instance of a CurrencyType object to
	 * the currency UUID
	 *
	 * @param parameterName the key value for the currency UUID field
	 * @param currency the CurrencyType object to be set
	 */
	public void setCurrencyParameter(String parameterName, CurrencyType currency) {
		if(currency != null) {
			setParameter(parameterName, currency.getUUID());
		} else {
			removeParameter(parameterName);
		}
	}

	/**
	 * Retrieves an instance of a CurrencyType object based on either a key value,
	 * i.e. the currency ID, or and currency number, or returns the default Value
	 *
	 * @param currNumKey the key value for the old "Currency Number" field
	 * @param currIDKey the key value for the new UUID field
	 * @param defaultValue the default CurrencyType object if none of the above is available
	 */
	public CurrencyType getCurrencyParameter(String currNumKey, String  currIDKey, CurrencyType defaultValue) {
		return getCurrencyParameter(currNumKey, currIDKey, null, defaultValue);
	}
	
	/**
	 * Lookup order is UUID, then the currency ID string, then the number; the default is used only
	 * if all three fail.
	 */
	public CurrencyType getCurrencyParameter(String currNumKey, String  currIDKey, String currencyIDKey, CurrencyType defaultValue) {
		CurrencyType curr = null;
		String currID = null;
		if(currIDKey != null) {
			curr = this.book.getCurrencyByUUID(this.getParameter(currIDKey, null));
			if(curr != null) {
				return curr;
			}
		}

		if (currencyIDKey != null) {
			String oldCurrencyID = this.getParameter(currencyIDKey);
			curr = this.book.getCurrencies().getCurrencyByIDString(oldCurrencyID);
			if (curr != null) {
				return curr;
			}
		}

		int currNum = -1;
		if(currNumKey != null) {
			currNum = this.getIntParameter(currNumKey, -1);
			if(currNum >= 0) {
				curr = this.book.getCurrencies().getCurrencyByID(currNum);
				if(curr != null) {
					return curr;
				}
			}
		}

		// Logged only for a usable stored number after the first load, to avoid noise while the
		// book is still loading.
		if (currNum >= 0 && this.book.isFinishedInitialLoad()) {
			System.err.println("Info: no currencies found for UUID: "+this.getParameter(currIDKey)+" or oldID: "+this.getParameter(currNumKey)+ " from "+this.info);
		}
		return defaultValue;
	}

	/**
	 * Sets the currency parameter by way of an instance of a CurrencyType object to
	 * either the old currNumKey or the new currIDKey (UUID)
	 *
	 * @param currNumKey the key value for the old "Currency ID" field
	 * @param currIDKey the key value for the new UUID field
	 * @param curr the CurrencyType object to be set
	 */
	public void setCurrencyParameter(String currNumKey, String currIDKey, CurrencyType curr) {
		setCurrencyParameter(currNumKey, currIDKey, null, curr);
	}
	
	public void setCurrencyParameter(String currNumKey, String currIDKey, String currencyIDStringKey, CurrencyType curr) {
		if(curr != null) {
			if(currIDKey != null) {
				setParameter(currIDKey, curr.getUUID());
			}

			if(currNumKey != null) {
				setParameter(currNumKey, curr.getID());
			}
			
			if(currencyIDStringKey != null) {
				setParameter(currencyIDStringKey, curr.getIDString());
			}
		} else {
			if(currIDKey != null) {
				removeParameter(currIDKey);
			}
			if(currNumKey != null) {
				removeParameter(currNumKey);
			}
			if(currencyIDStringKey != null) {
				removeParameter(currencyIDStringKey);
			}
		}
	}

	/**
	 * Retrieves an instance of a AddressBookEntry object based on either a key value,
	 * i.e. the addresbook ID, or and addresbook number, or returns null
	 *
	 * @param addressNumKey the key value for the old "Address ID" field
	 * @param addressIDKey the key value for the new UUID field
	 * @param defaultValue not used
	 */
	public AddressBookEntry getAddressParameter(String addressNumKey, String addressIDKey, AddressBookEntry defaultValue) {
		// The UUID must resolve to an AddressBookEntry; any other item type falls through to the
		// number lookup.
		String itemID = this.getParameter(addressIDKey, null);
		if (itemID != null) {
			PelnoviaSyncableItem item = this.book.getItemForID(itemID);
			if (item != null && item instanceof AddressBookEntry) {
				return (AddressBookEntry) item;
			}
		}
		long addressNum = this.getLongParameter(addressNumKey, -1);
		if (addressNum >= 0) {
			return this.book.getAddresses().getEntryWithID(addressNum);
		} else {
			return null;
		}
	}
	
	public void setAddress(AddressBookEntry address) {
		this.setAddressParameter("addressID", "addr_id", address);
	}
	
	public AddressBookEntry getAddress() {
		return this.getAddressParameter("addressID", "addr_id", null);
	}
	
	/**
	 * Sets the address parameter by way of an instance of a AddressBookEntry object to
	 * both the old oldAddressIDKey and the new addressIDKey (UUID)
	 *
	 * @param oldAddressIDKey the key value for the old "Address ID" field
	 * @param addressIDKey the key value for the new UUID field
	 * @param address the AddressBookEntry object to be set
	 */
	public void setAddressParameter(String oldAddressIDKey, String addressIDKey, AddressBookEntry address) {
		if (address != null) {
			setParameter(addressIDKey, address.getUUID());
			setParameter(oldAddressIDKey, address.getID());
		} else {
			removeParameter(addressIDKey);
			removeParameter(oldAddressIDKey);
		}
	}

	public synchronized void setKeywords(List<String> newKeywords) {
		if (newKeywords == null) {
			removeParameter("tags");
			// the cached list is unmodifiable, so drop it instead of clearing it
			keywords = null;
		} else {
			// Nulls are dropped from the cache, but the full list is encoded into "tags".
			keywords = Collections.unmodifiableList(newKeywords.stream().filter(Objects::nonNull).collect(Collectors.toList()));
			setParameter("tags", encodeKeywordList(newKeywords));
		}
	}

	public synchronized List<String> getKeywords() {
		if (keywords == null) {
			keywords = decodeKeywordList(getParameter("tags", null));
		}
		return keywords;
	}

	/**
	 * Checks whether the encoded tag string contains the given substring.
	 */
	public boolean hasKeywordSubstring(String matchString, boolean caseSensitive) {
		// The match runs on the raw tab-joined string, so a substring spanning two tags, like
		// "a\tb", can match.
		String keywordsStr = getParameter("tags");
		if (keywordsStr == null) {
			return false;
		}
		if (caseSensitive) {
			return keywordsStr.contains(matchString);
		}
		return keywordsStr.toLowerCase().contains(matchString.toLowerCase());
	}

	/**
	 * Tags are joined by tabs, and tabs inside a tag are stripped so the split on decode gives the
	 * same tags back; e.g. ["a\tb","c"] becomes "ab\tc".
	 */
	public static String encodeKeywordList(List<String> keywords) {
		StringBuilder sb = new StringBuilder();
		for (String keyword : keywords) {
			if (sb.length() > 0) {
				sb.append('\t');
			}
			sb.append(StringUtils.replaceAll(keyword, "\t", ""));
		}
		return sb.toString();
	}

	public static List<String> decodeKeywordList(String keywordString) {
		// A null or empty string gives the shared empty list, not a list with one empty tag.
		if (StringUtils.isEmpty(keywordString)) {
			return EMPTY_STRING_LIST;
		}
		return Collections.unmodifiableList(StringUtils.splitIntoList(keywordString, '\t'));
	}

	final public Set<String> getParameterKeys() {
		return info.keySet();
	}

    public static final String SECURITY_SUBTYPES_ITEM_TYPE = "secsubtypes";
	
	/**
	 * Creates an item of the matching class for the given record's item type.
	 */
	static public PelnoviaSyncableItem makeSyncableItem(AccountBook accountBook, SyncRecord itemInfo) {
		// Records with no "obj_type" fall back to their label. Currencies and transactions are
		// also registered with their table or set here, so calling this has side effects on the
		// book.
		String itemType = itemInfo.getString("obj_type", null);
		if (itemType == null) {
			itemType = itemInfo.getLabel();
		}
		if (itemType.equals("curr")) {
			CurrencyTable table = accountBook.getCurrencies();
			CurrencyType curr = new CurrencyType(table);
			curr.itemWasUpdated(itemInfo);
			table.addCurrencyType(curr, true);
			return curr;
		} else if (itemType.equals("txn")) {
			TransactionSet txnSet = accountBook.getTransactionSet();
			ParentTxn ptxn = new ParentTxn(accountBook);
			ptxn.itemWasUpdated(itemInfo);
			txnSet.registerNewTxn(ptxn);
			return ptxn;
		} else if (itemType.equals("acct")){
			Account acct = new Account(accountBook);
			acct.itemWasUpdated(itemInfo);
			return acct;
		} else if (itemType.equals("olsvc")) {
			OnlineService svc = new OnlineService(accountBook);
			svc.itemWasUpdated(itemInfo);
			return svc;
		} else if (itemType.equals("reminder")) {
			Reminder item2 = new Reminder(accountBook);
			item2.itemWasUpdated(itemInfo);
			return item2;
		} else if (itemType.equals("bdgt")) {
			Budget item2 = new Budget(accountBook);
			item2.itemWasUpdated(itemInfo);
			return item2;
		} else if (itemType.equals("bdgtitem")) {
			BudgetItem item2 = new BudgetItem(accountBook);
			item2.itemWasUpdated(itemInfo);
			return item2;
		} else if (itemType.equals("olpayees")) {
			OnlinePayeeList item2 = new OnlinePayeeList(accountBook);
			item2.itemWasUpdated(itemInfo);
			return item2;
		} else if (itemType.equals("olpmts")) {
			OnlinePaymentList item2 = new OnlinePaymentList(accountBook);
			item2.itemWasUpdated(itemInfo);
			return item2;
		} else if (itemType.equals("oltxns")) {
			OnlineTxnList item2 = new OnlineTxnList(accountBook);
			item2.itemWasUpdated(itemInfo);
			return item2;
		} else if (itemType.equals("csnap")) {
			CurrencySnapshot item2 = new CurrencySnapshot(accountBook);
			item2.itemWasUpdated(itemInfo);
			return item2;
		} else if (itemType.equals("csplit")) {
			CurrencySplit item2 = new CurrencySplit(accountBook);
			item2.itemWasUpdated(itemInfo);
			return item2;
		} else if (itemType.equals("mem_rpt")) {
			ReportSpec item2 = new ReportSpec(accountBook);
			item2.itemWasUpdated(itemInfo);
			return item2;
		} else if (itemType.equals("contact")) {
			AddressBookEntry item2 = new AddressBookEntry(accountBook);
			item2.itemWasUpdated(itemInfo);
			return item2;
        } else if (itemType.equals(PelnoviaSyncableItem.SECURITY_SUBTYPES_ITEM_TYPE)) {
            PelnoviaSyncableItem item2 = new PelnoviaSyncableItem(accountBook);
            item2.itemWasUpdated(itemInfo);
            return item2;
		} else {
    		// Unknown types still become a plain item so their data is kept, not dropped.
    		PelnoviaSyncableItem item2 = new PelnoviaSyncableItem(accountBook);
    		System.err.println("unrecognised item type: "+itemInfo.getLabel()+"; item:"+item2);
    		item2.itemWasUpdated(itemInfo);
            return item2;
		}
	}

	public boolean equals(Object obj) {
		if(!(obj instanceof PelnoviaSyncableItem)) {
            return false;
        }
		if(this == obj) {
            return true;
        }
		// Equality is by UUID only, so calling either method may generate and store an ID on an
		// item that had none.
		return ((PelnoviaSyncableItem)obj).getUUID().equals(getUUID());
	}
	
	public int hashCode() {
		return getUUID().hashCode();
	}

}
