package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class PelnoviaSyncableItem implements SyncableItem {


  private static final CopyOnWriteArrayList<String> EMPTY_STRING_LIST = new CopyOnWriteArrayList<String>();

  protected SyncRecord info = new SyncRecord();
  protected AccountBook book;
  private String syncID = null;
  private boolean editingMode = false;
  private boolean dirty = false;
  private List<String> keywords = null;
  private PelnoviaSyncableItem originalItem = null;

  public PelnoviaSyncableItem(AccountBook book) {
    this.book = book;
  }
  
  public PelnoviaSyncableItem() {
    
  }
  
  protected void initialize(AccountBook book) {
    this.book = book;
  }

  public final AccountBook getBook() {
    return book;
  }
  
  public void setEditingMode() {
    editingMode = true;
  }
  
  void clearEditingMode() {
    editingMode = false;
  }

  protected boolean isInEditingMode() {
    return editingMode;
  }


  public boolean syncItem() {
    // With no book this fails. A non-syncable item reports success without logging anything.
    if (book==null) return false;
    else if (!isSyncable()) return true;
    else {
      // Editing mode is left before logging, so later changes queue automatically again.
      editingMode = false;
      return book.logModifiedItem(this);
    }
  }
  
  public boolean deleteItem() {
    if (book==null) return false;
    else {
      // Deletion is refused while the item is being edited.
      if (editingMode)
        return false;
      else
        return book.logRemovedItem(this);
    }
  }

  protected boolean autoSyncsChanges() {
    return !editingMode;
  }
  
  protected void setDirty() {
    AccountBook bk = book;
    // Queues only on the first clean-to-dirty change, so many edits queue the item once. While in
    // editing mode nothing is queued, but dirty is still set; syncItem later logs the item and
    // leaves editing mode.
    if (!editingMode && !dirty && bk != null && isSyncable() && autoSyncsChanges())
      bk.queueModifiedItem(this);
    dirty = true;
  }
  
  boolean isDirty() {
    return dirty;
  }

  /**
   * Callback method that is called after the item's data has been replaced or extended.
   * Subclasses can use it to refresh their internal fields from the {@link SyncRecord}.
   */
  protected void itemWasUpdated() {
  }

  /**
   * Callback method that is called before the item's data is read for syncing.
   * Subclasses can use it to write internal fields into the info {@link SyncRecord}.
   */
  protected void itemWillSync() {
  }

  @Override
  public final void itemWasUpdated(SyncRecord syncInfo) {
    // The cached keywords are dropped so getKeywords decodes "tags" from the new record. dirty is
    // cleared after the subclass callback, so setParameter calls made while refreshing fields
    // don't leave the item flagged.
    this.info = syncInfo;
    this.keywords = null; //drop any cached keywords
    itemWasUpdated();
    this.dirty = false;
  }

  @Override
  public final void itemWillSync(SyncRecord syncInfo) {
    // Subclass fields are written into info first, then obj_type is forced and the id assigned, so
    // the target always receives both.
    itemWillSync();
    info.put("obj_type", getSyncItemType());
    getUUID(); //make sure the id is assigned
    syncInfo.putAll(info);
  }

  /**
   * Returns whether this item takes part in syncing. When this returns <code>false</code>,
   * syncItem() does nothing and changes are not queued for syncing.
   * Subclasses can override this if only some of their items should be synchronized.
   */
  protected boolean isSyncable() {
    return true;
  }

  /**
   * Returns true if the book has an item registered under this item's id.
   */
  public boolean hasBeenSynced() {
    // Requires a book, and may assign an id first.
    return book.getItemForID(getUUID()) != null;
  }

  private static Object UUID_LOCK = new Object();

  @Override
  public final String getUUID() {
    // Double-checked so concurrent callers settle on one id. The lock is static and shared by
    // every item. An id already present in info is reused; otherwise a random one is written back
    // into info, so later sync records and preference keys carry it.
    if (syncID != null) {
      return syncID;
    }
    synchronized (UUID_LOCK) {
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

  public final SyncRecord getSyncInfo() {
    SyncRecord syncInfo = new SyncRecord();
    itemWillSync(syncInfo);
    return syncInfo;
  }

  @Override
  public final long getSyncTimestamp() {
    return info.getLong("ts", 0L);
  }

  @Override
  public String getSyncItemType() {
    return info.getString("obj_type", "");
  }


  /**
   * The copy keeps this item's UUID, so equals() treats it as equal to the original. For "curr"
   * and "txn" records, makeSyncableItem also registers the copy with the currency table or
   * transaction set.
   */
  public PelnoviaSyncableItem duplicate() {
  	PelnoviaSyncableItem duplicate = makeSyncableItem(book, getSyncInfo());
    duplicate.originalItem = this;
  	return duplicate;
  }

  /**
   * Returns the original item that this object is a duplicate of.  If you did
   * not explicitly create a duplicate, then this will return this item.
   */
  public final PelnoviaSyncableItem getOriginalItem() {
    return (this.originalItem != null ? this.originalItem : this);
  }

  public final boolean doesParameterExist(String parameterName) {
    return info.containsKey(parameterName);
  }

  public final String getParameter(String parameterName) {
    return getParameter(parameterName, null);
  }

  public final String getParameter(String parameterName, String defaultStr) {
    return info.getString(parameterName, defaultStr);
  }

  public final int getIntParameter(String parameterName, int defaultVal) {
    return info.getInt(parameterName, defaultVal);
  }

  public final long getLongParameter(String parameterName, long defaultVal) {
    return info.getLong(parameterName, defaultVal);
  }

  public double getDoubleParameter(String parameterName, double defaultVal) {
    String result = getParameter(parameterName);
    if (result == null) {
      return defaultVal;
    }
    try {
      // Any value that cannot be parsed yields defaultValue.
      return Double.parseDouble(result);
    } catch (Throwable e) {
      return defaultVal;
    }
  }

  public final boolean getBooleanParameter(String parameterName, boolean defaultVal) {
    return info.getBoolean(parameterName, defaultVal);
  }

  public final void setParameter(String parameterName, boolean parameterValue) {
    // Booleans are stored as "y" or "n".
    setParameter(parameterName, parameterValue ? "y" : "n");
  }

  public final void setParameter(String parameterName, int parameterValue) {
    setParameter(parameterName, String.valueOf(parameterValue));
  }

  public final void setParameter(String parameterName, long parameterValue) {
    setParameter(parameterName, String.valueOf(parameterValue));
  }

  public final void setParameter(String parameterName, double parameterValue) {
    setParameter(parameterName, String.valueOf(parameterValue));
  }

  public final void setPreference(String parameterName, boolean parameterValue) {
    setPreference(parameterName, parameterValue ? "y" : "n");
  }

  public final void setPreference(String parameterName, int parameterValue) {
    setPreference(parameterName, String.valueOf(parameterValue));
  }

  /**
   * Stores the given preference in the book's local storage under a key specific
   * to this item.  Unlike {@link #setParameter(String, String)}, this does not
   * mark the item as dirty.
   */
  public final void setPreference(String parameterName, String parameterValue) {
    // Writes only to the book's local storage under the per-item key, and requires a book.
    book.getLocalStorage().put(getPrefKey(parameterName), parameterValue);
  }

  /**
   * A null value removes the key and dirties the item only if the key existed. An equal value is a
   * no-op, so no sync is queued.
   */
  public final void setParameter(String name, String val) {
    if (val == null) {
      if (info.remove(name) != null) {
        setDirty();
      }
    }
    else {
      String tmp = info.get(name);
      if (tmp != null && val.equals(tmp)) {
        return;
      }
      info.put(name, val);
      setDirty();
    }
  }

  public void addParameters(Map<String, String> additionalParams) {
    // Only keys not already present are added, and existing values are kept. A null value for a
    // missing key changes nothing.
    for (String key : additionalParams.keySet()) {
      if (!doesParameterExist(key)) {
        setParameter(key, additionalParams.get(key));
      }
    }
  }

  public final synchronized void addTags(Map<String, String> newTags) {
    // Flushes subclass fields into info before merging, then reloads them afterwards, so the
    // merged tags are not lost or overwritten. This renames a key in the caller's map and does not
    // mark the item dirty.
    itemWillSync();
    if (newTags.containsKey("day_of_month_mod")) {
      newTags.put("monthlymod", newTags.get("day_of_month_mod"));
      newTags.remove("day_of_month_mod");
    }
    info.putAll(newTags);
    itemWasUpdated();
  }

  public final void setParameter(String name, Map value) {
    // Unlike the string setters, this neither marks the item dirty nor queues it.
    if (value == null) {
      info.removeSubset(name);
    }
    else {
      info.add(name, value);
    }
  }

  /**
   * Returns the subset of this item's local preferences whose keys start with the given prefix.
   */
  public synchronized SyncRecord getPreferenceSubset(String prefix) {
    return book.getLocalStorage().getSubset(getPrefKey(prefix));
  }

  /**
   * Returns the list of strings stored in this item's local preferences under <code>key</code>.
   * 
   * @param key
   *          The key prefix used to identify this list.
   */
  public List<String> getPreferenceStringList(String key) {
    return book.getLocalStorage().getStringList(getPrefKey(key));
  }

  /**
   * Returns the list of records stored in this item's local preferences under
   * <code>prefix</code>.
   * 
   * @param prefix
   *          The key prefix used to identify this list.
   */
  public List<SyncRecord> getPreferenceSublist(String prefix) {
    return book.getLocalStorage().getSublist(getPrefKey(prefix));
  }

  /**
   * Returns the preference value for the specified <code>key</code> as an
   * integer, falling back to this item's own parameter and then to
   * <code>defaultValue</code>.
   */
  public int getPreferenceInt(String key, int defaultValue) {
    // The lookup order is local storage under the per-item key, then the item's own parameter,
    // then defaultValue.
    return book.getLocalStorage().getInt(
            getPrefKey(key),
            info.getInt(key, defaultValue));
  }

  /**
   * Returns the integer array stored in this item's local preferences under <code>key</code>.
   * 
   * @param key
   *          The key prefix used to identify this list.
   */
  public int[] getPreferenceIntArray(String key) {
    return book.getLocalStorage().getIntArray(getPrefKey(key));
  }

  /**
   * Returns the preference value for the specified <code>key</code> as a long,
   * falling back to this item's own parameter and then to
   * <code>defaultValue</code>.
   */
  public long getPreferenceLong(String key, long defaultValue) {
    return book.getLocalStorage().getLong(
            getPrefKey(key),
            info.getLong(key, defaultValue));
  }

  public double getPreferenceDouble(String key, double defaultValue) {
    return book.getLocalStorage().getDouble(
            getPrefKey(key),
            info.getDouble(key, defaultValue));
  }

  /**
   * Returns the preference value for the specified <code>key</code> as a
   * boolean, falling back to this item's own parameter and then to
   * <code>defaultValue</code>.
   */
  public boolean getPreferenceBoolean(String key, boolean defaultValue) {
    return book.getLocalStorage().getBoolean(
            getPrefKey(key),
            info.getBoolean(key, defaultValue));
  }

  /**
   * Returns the preference value for the specified <code>key</code> as a
   * String, falling back to this item's own parameter and then to
   * <code>defaultValue</code>.
   */
  public String getPreference(String key, String defaultValue) {
    return book.getLocalStorage().getString(
            getPrefKey(key),
            info.getString(key, defaultValue));
  }

  /**
   * Preference values currently start with the item UUID, then a ".", then the
   * key.
   * 
   * @return The key prefixed with this object's UUID, and a "."
   */
  private final String getPrefKey(String key) {
    // For an item with UUID "abc" and key "sort" this gives "abc.sort". This may assign the item's
    // id on first use.
    return getUUID() + "." + key;
  }

  /**
   * Sets the given parameter if its value differs from the current one and
   * marks the item as dirty.  Unlike {@link #setParameter(String, String)},
   * a null value is not accepted.
   *
   * @param parameterName
   * @param parameterValue
   */
  public final void setParameterNoNotify(String parameterName, String parameterValue) {
    if (!parameterValue.equals(info.get(parameterName))) {
      info.put(parameterName, parameterValue);
      setDirty();
    }
  }

  public final void removeParameter(String parameterName) {
    setParameter(parameterName, (String) null);
  }

  public final int getParameterCount() {
    // Returns 0 when info has been replaced with null.
    return info == null ? 0 : info.size();
  }

  /**
   * Retrieves an account, first by its UUID (as specified by the given <code>acctIDKey</code>),
   * then, if the retrieval of that item fails, by its legacy account-number (as specified by
   * the given <code>acctNumKey</code>).  If neither parameter is set, then the
   * <code>defaultValue</code> is returned.
   *
   * A null key skips the corresponding lookup.
   */
  public Account getAccountParameter(String acctNumKey, String acctIDKey, Account defaultValue) {
    if (acctIDKey != null) {
      String setting = getParameter(acctIDKey, null);
      if (setting != null) {
        Account acct = book.getAccountByUUID(setting);
        if (acct != null) {
          return acct;
        }
      }
    }
    if (acctNumKey != null) {
      int accountNum = getIntParameter(acctNumKey, -1);
      if (accountNum >=0) {
        // A negative number means the key is unset. The number lookup's result is returned as is,
        // without falling back to defaultValue.
        return book.getAccountByNum(accountNum);
      }
    }
    return defaultValue;
  }

  /**
   * Stores both the UUID and the account number of the given account, or removes both if it is null.
   */
  public void setAccountParameter(String acctNumKey, String acctIDKey, Account acct) {
    if (acct != null) {
      setParameter(acctIDKey, acct.getUUID());
      setParameter(acctNumKey, acct.getAccountNum());
    } else {
      removeParameter(acctIDKey);
      removeParameter(acctNumKey);
    }
  }

  /**
   * Retrieves a currency, first by its UUID, then by its legacy ID.  If neither
   * lookup finds a currency, <code>defaultValue</code> is returned.
   */
  public CurrencyType getCurrencyParameter(String currNumKey, String currIDKey, CurrencyType defaultValue) {

    CurrencyType curr = null;
    String currID = null;
    if (currIDKey != null) {
      currID = getParameter(currIDKey, null);
      if (currID != null) {
        curr = book.getCurrencies().getCurrencyByUUID(currID);
      }
    }
    if (curr != null) {
      return curr;
    }
    
    int currNum = -1;
    if (curr == null && currNumKey != null) {
      currNum = getIntParameter(currNumKey, -1);
      if (currNum >= 0) {
        curr = book.getCurrencies().getCurrencyByID(currNum);
      }
    }
    if (curr != null) {
      return curr;
    }
    // The message is printed only when some key was set and the book has finished its initial
    // load.
    if (((currID != null) || (currNum >= 0)) && book.isFinishedInitialLoad()) {
      System.err.println("Info: no currencies found for UUID: " + getParameter(currIDKey)
              + " or oldID: " + getParameter(currNumKey) + " from " + this + " (" + info.toString() + ")");
    }
    return defaultValue;
  }

  /**
   * Stores both the UUID and the legacy ID of the given currency, or removes both if it is null.
   */
  public void setCurrencyParameter(String currNumKey, String currIDKey, CurrencyType curr) {
    if (curr != null) {
      setParameter(currIDKey, curr.getUUID());
      setParameter(currNumKey, curr.getID());
    } else {
      removeParameter(currIDKey);
      removeParameter(currNumKey);
    }
  }

  public AddressBookEntry getAddressParameter(String addressNumKey, String addressIDKey, AddressBookEntry defaultValue) {
    String itemID = getParameter(addressIDKey, null);
    if (itemID != null) {
      PelnoviaSyncableItem item = book.getItemForID(itemID);
      // An item of another type under this id falls through to the numeric lookup.
      if (item!=null && item instanceof AddressBookEntry) {
        return (AddressBookEntry) item;
      }
    }
    long addressNum = getLongParameter(addressNumKey, -1);
    if (addressNum >= 0) {
      return book.getAddresses().getEntryWithID(addressNum);
    }
    return defaultValue;
  }

  public void setAddress(AddressBookEntry address) {
    // "addressID" holds the numeric id and "addr_id" holds the UUID, in the (numeric key, UUID
    // key) order setAddressParameter expects.
    setAddressParameter("addressID", "addr_id", address);
  }

  public AddressBookEntry getAddress() {
    return getAddressParameter("addressID", "addr_id", null);
  }

  public void setAddressParameter(String oldAddressIDKey, String addressIDKey, AddressBookEntry address) {
    if (address != null) {
      setParameter(addressIDKey, address.getUUID());
      setParameter(oldAddressIDKey, address.getID());
    } else {
      removeParameter(addressIDKey);
      removeParameter(oldAddressIDKey);
    }
  }

  /**
   * Updates the list of keywords.  If the given newKeywords
   * is <pre>null</pre>, and keywords were set originally, they will be removed.  If they are
   * <pre>null</pre> and keywords were not set originally, nothing happens.
   *
   * @param newKeywords A list of keywords
   */
  public synchronized void setKeywords(List<String> newKeywords) {
    if (newKeywords == null) {
      removeParameter("tags");
      // The cached list is cleared in place, so lists already returned by getKeywords become empty
      // too, and later calls return that empty list.
      if (keywords != null) {
        keywords.clear();
      }
    } else {
      // A copy is cached so later changes to the caller's list do not affect it.
      keywords = new ArrayList<String>(newKeywords);
      setParameter("tags", encodeKeywordList(newKeywords));
    }
  }

  /**
   * Returns a cached list of keywords associated with this item, or an empty list if
   * no keywords have been set.
   */
  public synchronized List<String> getKeywords() {
    // The cached list itself is returned. Changing it does not update the stored "tags".
    if (keywords != null) {
      return keywords;
    }
    keywords = decodeKeywordList(getParameter("tags", null));
    return keywords;
  }

  /**
   * Returns true if the stored keywords contain the given substring, ignoring case unless
   * <code>caseSensitive</code> is set.
   */
  public boolean hasKeywordSubstring(String matchString, boolean caseSensitive) {
    // The match runs on the raw tab-joined string, not per keyword. With "ab\tcd" stored, "b\tc"
    // matches.
    String keywordsStr = getParameter("tags");
    if (keywordsStr == null) {
      return false;
    }
    if (caseSensitive) {
      return keywordsStr.indexOf(matchString) >= 0;
    } else {
      return keywordsStr.toLowerCase().indexOf(matchString.toLowerCase()) >= 0;
    }
  }

  /**
   * Returns a stringified list of keywords, for storage.
   */
  public static final String encodeKeywordList(List<String> keywords) {
    // Tabs separate keywords, so they are stripped from each keyword. ["a b", "c\td"] encodes as
    // "a b\tcd". A leading empty keyword adds no separator, so ["", "x"] encodes as "x".
    StringBuilder sb = new StringBuilder();
    for (String keyword : keywords) {
      if (sb.length() > 0) {
        sb.append('\t');
      }
      
      // remove any tabs
      sb.append(StringUtils.replaceAll(keyword, "\t", ""));
    }
    return sb.toString();
  }

  /**
   * Decodes a tab-separated string of keywords into a List.
   */
  public static final List<String> decodeKeywordList(String keywordString) {
    // Null or empty input gives a new empty list, and every result is a fresh mutable list.
    if (StringUtils.isEmpty(keywordString)) {
      return new ArrayList<String>();
    }
    return new ArrayList<String>(StringUtils.splitIntoList(keywordString, '\t'));
  }

  public final Set<String> getParameterKeys() {
    return info.keySet();
  }

  public static PelnoviaSyncableItem makeSyncableItem(AccountBook accountBook, SyncRecord itemInfo) {
    // obj_type wins, and the record label is used only when it is absent.
    String itemType = itemInfo.getString("obj_type", null);
    if (itemType == null) {
      itemType = itemInfo.getLabel(); //fall back to the record label
    }

    if (itemType.equals("curr")) {
      CurrencyTable table = accountBook.getCurrencies();
      CurrencyType curr = new CurrencyType(table);
      // Fields are loaded before the currency is added to the table. Only currencies and
      // transactions are registered here.
      curr.itemWasUpdated(itemInfo);
      table.addCurrencyType(curr, true);
      return curr;
    } else if (itemType.equals("txn")) {
      TransactionSet txnSet = accountBook.getTransactionSet();
      ParentTxn ptxn = new ParentTxn(accountBook);
      ptxn.itemWasUpdated(itemInfo);
      txnSet.registerNewTxn(ptxn);
      return ptxn;
    } else if (itemType.equals("acct")) {
      Account acct = new Account(accountBook);
      acct.itemWasUpdated(itemInfo);
      return acct;
    } else if (itemType.equals("olsvc")) {
      OnlineService svc = new OnlineService(accountBook);
      svc.itemWasUpdated(itemInfo);
      return svc;
    } else if (itemType.equals("reminder")) {
      Reminder item = new Reminder(accountBook);
      item.itemWasUpdated(itemInfo);
      return item;
    } else if (itemType.equals("bdgt")) {
      Budget item = new Budget(accountBook);
      item.itemWasUpdated(itemInfo);
      return item;
    } else if (itemType.equals("bdgtitem")) {
      BudgetItem item = new BudgetItem(accountBook);
      item.itemWasUpdated(itemInfo);
      return item;
    } else if (itemType.equals("olpayees")) {
      OnlinePayeeList item = new OnlinePayeeList(accountBook);
      item.itemWasUpdated(itemInfo);
      return item;
    } else if (itemType.equals("olpmts")) {
      OnlinePaymentList item = new OnlinePaymentList(accountBook);
      item.itemWasUpdated(itemInfo);
      return item;
    } else if (itemType.equals("oltxns")) {
      OnlineTxnList item = new OnlineTxnList(accountBook);
      item.itemWasUpdated(itemInfo);
      return item;
    } else if (itemType.equals("csnap")) {
      CurrencySnapshot item = new CurrencySnapshot(accountBook);
      item.itemWasUpdated(itemInfo);
      return item;
    } else if (itemType.equals("csplit")) {
      CurrencySplit item = new CurrencySplit(accountBook);
      item.itemWasUpdated(itemInfo);
      return item;
    } else if (itemType.equals("mem_rpt")) {
      //Report properties
      ReportSpec item = new ReportSpec(accountBook);
      item.itemWasUpdated(itemInfo);
      return item;
    } else if (itemType.equals("contact")) {
      AddressBookEntry item = new AddressBookEntry(accountBook);
      item.itemWasUpdated(itemInfo);
      return item;
    } else {
      // Unknown types still become a base item holding the full record, so their data is kept.
      PelnoviaSyncableItem item = new PelnoviaSyncableItem(accountBook);
      System.err.println("unrecognised item type: " + itemInfo.getLabel() + "; item:" + item);
      item.itemWasUpdated(itemInfo);
      return item;
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof PelnoviaSyncableItem)) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    // Equality and hash depend only on the UUID. Calling either may assign an id to an item that
    // has none.
    return ((PelnoviaSyncableItem) obj).getUUID().equals(this.getUUID());
  }

  @Override
  public int hashCode() {
    return this.getUUID().hashCode();
  }
}
