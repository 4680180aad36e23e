/*
 * Applies a stream of incoming sync entries to an account book, meant to be run as a Runnable. run
 * reads one entry at a time with SyncTxn.readAttributes and splits the entry type into a log type
 * and an object type. It drops an entry when a recorded deletion or a newer local change has a
 * later timestamp. Transaction deletes go to deleteSyncedTxn, and adds and modifies go to
 * modifySyncedTxn, which falls back to addSyncedTxn when no existing parent transaction matches.
 * Both paths look transactions up through findTxnByID. Any exception ends the loop and is kept in
 * the error field for the caller to read after run returns.
 */
package com.pelnovia.apps.md.controller.sync;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountIterator;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class SyncTxnReaderX implements Runnable
{
  /**
   * Attribute keys for transaction fields. Split fields reuse these keys prefixed with the split
   * index and a dot, for example "0.acct" or "1.samt".
   */
  private static final String TXN_DATE_ATT = "dt";
  private static final String TXN_ACCT_ATT = "acct";
  private static final String TXN_DESC_ATT = "desc";
  private static final String TXN_MEMO_ATT = "memo";
  private static final String TXN_STAT_ATT = "stat";
  private static final String TXN_PAMT_ATT = "pamt";
  private static final String TXN_SAMT_ATT = "samt";
  private static final String TXN_ID_ATT = "id";
  private static final String TXN_CHECKNUM_ATT = "chk";

  /**
   * The log type is the first dot-separated field of an entry's type and the object type is the
   * second, so "mod.txn" gives log type "mod" and object type "txn".
   */
  private static final String LOG_TYPE_ADD = "add";
  private static final String LOG_TYPE_MODIFY = "mod";
  private static final String LOG_TYPE_DELETE = "del";
  private static final String LOG_TYPE_INFO = "info";
  private static final String ITEM_TIMESTAMP_KEY = "ts";
  private static final String ITEM_GUID_KEY = "uid";
  /**
   * Transactions carry their GUID under "id" while other objects use "uid"; run chooses between
   * the two keys by object type.
   */
  private static final String TXN_GUID_KEY = "id";
  private static final String DONT_SYNC_KEY = "_dontsync";
  private static final String INFO_NONCE_KEY = "nonce";
  private static final String OBJECT_TYPE_TXN = "txn";
  private static final String OBJECT_TYPE_ACCT = "acct";
  private static final String OBJECT_TYPE_CURR = "curr";
  private static final String OBJECT_TYPE_INFO = "info";

  private static final String GET_TXNS_PATH_URI = "/sync1/get_txns";
  private static final String GET_TEST_DATA = "/sync1/test";
  private static final String POST_NEW_DATA = "/sync1/update";

  /**
   * Amounts are always parsed with '.' as the decimal separator, whatever the currency's own
   * formatting.
   */
  private static final char DECIMAL_CHAR = '.';

  /**
   * Parameter names written onto book objects to link them to their sync identity and last sync
   * timestamp.
   */
  static final String NETSYNC_TXN_ID_TAG = "netsync.txnid";
  static final String NETSYNC_GUID_TAG = "netsync.guid";
  static final String NETSYNC_TIMESTAMP_TAG = "netsync.ts";

  InputStream bin;
  AccountBookWrapper wrapper;
  /**
   * Stays null unless run throws; entries applied before the failure remain applied.
   */
  Exception error = null;

  /**
   * Only stores its arguments; nothing is read from the stream until run is called.
   */
  SyncTxnReaderX(AccountBookWrapper wrapper, InputStream bin)
  {
    this.wrapper = wrapper;
    this.bin = bin;
  }

  /**
   * Searches syncable items, then currencies, then accounts, then transactions, and returns the
   * timestamp of the first object whose sync ID matches, or 0 if none does. Because run only skips
   * an entry when this value is strictly greater, 0 never blocks an incoming change.
   */
  public long getTimestampForObjectWithGUID(String guid) {
    // check for item
    PelnoviaSyncableItem item = wrapper.getBook().getItemForID(guid);
    if(item!=null) {
      return item.getSyncTimestamp();
    }
    // check for currency
    for(CurrencyType curr: wrapper.getBook().getCurrencies().getAllCurrencies()) {
      String currGUID = curr.getParameter(NETSYNC_GUID_TAG);
      if(currGUID!=null && currGUID.equals(guid)) {
        return curr.getLongParameter(NETSYNC_TIMESTAMP_TAG, 0);
      }
    }
    // check for account
    AccountIterator accts = new AccountIterator(wrapper.getBook());
    while(accts.hasNext()) {
      Account acct = accts.next();
      String acctID = acct.getParameter(NETSYNC_GUID_TAG,null);
      if(acctID!=null && acctID.equals(guid)) {
        return acct.getLongParameter(NETSYNC_TIMESTAMP_TAG,0);
      }
    }
    // check for transaction
    TransactionSet tset = wrapper.getBook().getTransactionSet();
    // The scan holds the transaction set's monitor, the same lock findTxnByID takes for its full
    // scan.
    synchronized(tset) {
      for(AbstractTxn txn : tset.iterableTxns()) {
        String txnID = txn.getParameter(NETSYNC_TXN_ID_TAG,null);
        if(txnID!=null && txnID.equals(guid)) {
          // Reads the timestamp from the tags under the key that addSyncedTxn and modifySyncedTxn
          // write with setParameter as a decimal string.
          return txn.getTags().getLong(NETSYNC_TIMESTAMP_TAG,0);
        }
      }
    }
    // unknown guid ID
    return 0;
  }

 @Override
 public void run() {
    try {
      SyncTxn syncTxn = new SyncTxn();
      // read the input one entry at a time, applying each change as we go
      String nonceString = null;
      // readAttributes refills the same SyncTxn for each entry and returns false at the end of
      // input.
      while (syncTxn.readAttributes(bin)) {
        // if this is a dontsync txn, skip it entirely
        if(syncTxn.getStr(DONT_SYNC_KEY,"false").equals("true")) {
          continue;
        }
        // get the important top-level tags
        String logType = StringUtils.fieldIndex(syncTxn.txnType,'.',0);
        String objectType = StringUtils.fieldIndex(syncTxn.txnType,'.',1);

        String guidKey = objectType.equals(OBJECT_TYPE_TXN) ? TXN_GUID_KEY : ITEM_GUID_KEY;
        if(Main.DEBUG) {
          System.err.println("Incoming netsync update:\n  "+syncTxn);
        }
        // if we have an ID and a timestamp, then check not already deleted or changed
        String itemID = syncTxn.getStr(guidKey,null);
        long itemTimestamp = 0;
        // The staleness checks run only when the entry has both an ID and a nonzero timestamp.
        // Example: a deletion recorded at 500 and an incoming modify stamped 400 gives 500 > 400,
        // so the modify is dropped; equal timestamps are applied.
        if(itemID != null) {
          itemTimestamp = syncTxn.getLong(ITEM_TIMESTAMP_KEY,0);
          if(itemTimestamp!=0) {
            long deletedTS = wrapper.getBook().getLocalStorage().getLong("netsync.del_item."+itemID, 0);
            if(deletedTS>itemTimestamp) {
              // item was first deleted, then changed, so ignore the change
              System.err.println("Ignoring change with timestamp prior to object deletion");
              continue;
            }
            long updatedTS = getTimestampForObjectWithGUID(itemID);
            if(updatedTS>itemTimestamp) {
              // item was changed more recently than this change, so ignore this older change
              System.err.println("Ignoring change with timestamp prior to another change to the same object");
              continue;
            }
            // The deletion time is recorded before the delete is applied, so later-arriving older
            // changes to this ID are dropped even if the transaction is never found locally.
            if(logType.equals(LOG_TYPE_DELETE)) {
              // if this is a deletion, then store the deletion timestamp for this item
              wrapper.getBook().getLocalStorage().put("netsync.del_item."+itemID, itemTimestamp);
            }
          }
        }

        // Only transaction deletes are applied; any account, currency or unknown delete throws and
        // stops the rest of the stream.
        if(logType.equals(LOG_TYPE_DELETE)) {
          if(objectType.equals(OBJECT_TYPE_TXN)) {
            deleteSyncedTxn(syncTxn);
          } else if(objectType.equals(OBJECT_TYPE_ACCT)) {
            throw new Exception("Unsupported delete action:" + syncTxn);
          } else if(objectType.equals(OBJECT_TYPE_CURR)) {
            throw new Exception("Unsupported delete action:" + syncTxn);
          } else {
            throw new Exception("Unsupported action:" + syncTxn);
          }
        } else if(logType.equals(LOG_TYPE_ADD) || logType.equals(LOG_TYPE_MODIFY)) {
          if(objectType.equals(OBJECT_TYPE_TXN)) {
            modifySyncedTxn(syncTxn);
          } else if(objectType.equals(OBJECT_TYPE_ACCT)) {
            throw new Exception("Unsupported update action:" + syncTxn);
          } else if(objectType.equals(OBJECT_TYPE_CURR)) {
            throw new Exception("Unsupported update action:" + syncTxn);
          } else {
            throw new Exception("Unsupported action:" + syncTxn);
          }
        } else if(logType.equals(LOG_TYPE_INFO)) {
          // Keeps the previous nonce when an info entry has no nonce key.
          nonceString = syncTxn.getStr(INFO_NONCE_KEY,nonceString);
        } else {
          throw new Exception("Unsupported action:" + syncTxn);
        }
      }
    // done reading
    } catch(Exception e) {
      // The exception ends processing; the thread does not rethrow it, so it is reported only
      // through this field.
      error = e;
    }
  }

  /**
   * Creates a new parent transaction from the entry. The entry's date is used both as the date and
   * as the tax date. The entry is silently dropped when its parent account number is unknown.
   * Splits are read from index 0 upward until "N.acct" is missing, so a gap in the numbering ends
   * the list.
   */
  private void addSyncedTxn(SyncTxn syncTxn) {
    // get the parent account
    Account pAcct = wrapper.getBook().getAccountByNum(syncTxn.getInt(TXN_ACCT_ATT,-1));
    if(pAcct==null) {
      return;
    }
    // build the list of splits for this transaction
    ParentTxn ptxn = ParentTxn.makeParentTxn(wrapper.getBook(),
            syncTxn.getInt(TXN_DATE_ATT, 0),
            syncTxn.getInt(TXN_DATE_ATT, 0),
            System.currentTimeMillis(),
            syncTxn.getStr(TXN_CHECKNUM_ATT, ""),                   //checknum
            pAcct,                                                  //account
            syncTxn.getStr(TXN_DESC_ATT, ""),                       //description
            syncTxn.getStr(TXN_MEMO_ATT, ""),                       //memo
            -1L,
            (byte)40);
    ptxn.setParameter(NETSYNC_TXN_ID_TAG,syncTxn.getStr(TXN_ID_ATT,""));
    ptxn.setParameter(NETSYNC_TIMESTAMP_TAG,String.valueOf(syncTxn.getLong(ITEM_TIMESTAMP_KEY,0)));
    int splitIdx = 0;
    while(syncTxn.attributes.containsKey(splitIdx+"."+TXN_ACCT_ATT)) {
      Account sAcct = wrapper.getBook().getAccountByNum(syncTxn.getInt(splitIdx+"."+TXN_ACCT_ATT,-1));
      if(sAcct==null) {
        // A split whose account number is unknown goes to the parent account's default category.
        sAcct = AccountUtil.getDefaultCategoryForAcct(pAcct);
      }
      // create the split txn
      SplitTxn split = SplitTxn.makeSplitTxn(ptxn,    //parent_txn
              0,
              0,
              1,
              sAcct,                                        //account
              syncTxn.getStr(splitIdx+"."+TXN_DESC_ATT, ptxn.getDescription()), //desc
              -1,
              (byte)40);
      // The split side is parsed in the split account's currency and the parent side in the parent
      // account's currency, then negated. For example, samt "12.50" and pamt "12.50" give the
      // split +12.50 and the parent -12.50 in their respective currencies.
      split.setAmount(sAcct.getCurrencyType().parse(syncTxn.getStr(splitIdx+"."+TXN_SAMT_ATT,""), DECIMAL_CHAR),
              -pAcct.getCurrencyType().parse(syncTxn.getStr(splitIdx+"."+TXN_PAMT_ATT,""), DECIMAL_CHAR));
      split.setParameter(NETSYNC_TXN_ID_TAG,syncTxn.getStr(splitIdx+"."+TXN_ID_ATT,""));
      ptxn.addSplit(split);
      splitIdx++;
    }
    // Keeps the raw entry text on the new transaction.
    ptxn.setParameter("netsync.newtxnentry",syncTxn.toString());
    wrapper.getBook().getTransactionSet().addNewTxn(ptxn);
  }

  /**
   * A delete without a transaction ID only logs a warning, and an ID that matches nothing is
   * ignored.
   */
  private void deleteSyncedTxn(SyncTxn syncTxn) {
    String txnID = syncTxn.getStr(TXN_GUID_KEY,null);
    if(txnID==null) {
      System.err.println("Warning: received delete transaction operation with no transaction ID: "+txnID);
      return;
    }
    TransactionSet txns = wrapper.getBook().getTransactionSet();
    AbstractTxn txnToDelete = findTxnByID(txnID);
    if(txnToDelete!=null) {
      txns.removeTxn(txnToDelete);
    }
  }

  /**
   * Updates the matching parent transaction in place from the entry, including its splits, or adds
   * the entry as a new transaction when no parent transaction matches.
   */
  private void modifySyncedTxn(SyncTxn syncTxn) {
    // find the original txn
    String txnID = syncTxn.getStr(TXN_GUID_KEY,null);
    if(txnID==null) {
      System.err.println("Warning: received modify transaction operation with no transaction ID: "+txnID);
      return;
    }
    // find the existing transaction
    AbstractTxn txnToModify = findTxnByID(txnID);
    if(txnToModify != null && txnToModify instanceof ParentTxn) {
      ParentTxn ptxn = (ParentTxn)txnToModify;
      // modify the description, checknumber and ID
      ptxn.setDescription(syncTxn.getStr(TXN_DESC_ATT, "?"));
      ptxn.setCheckNumber(syncTxn.getStr(TXN_CHECKNUM_ATT, ""));
      ptxn.setParameter(NETSYNC_TXN_ID_TAG,syncTxn.getStr(TXN_ID_ATT,null));
      ptxn.setParameter(NETSYNC_TIMESTAMP_TAG,String.valueOf(syncTxn.getLong(ITEM_TIMESTAMP_KEY,0)));
      // A missing date falls back to 20200101, which is used for both the date and the tax date.
      int date = syncTxn.getInt(TXN_DATE_ATT,20200101);
      ptxn.setDateInt(date);
      ptxn.setTaxDateInt(date);
      ptxn.setMemo(syncTxn.getStr(TXN_MEMO_ATT,""));
      // An unknown account number keeps the current account, and pAcct then holds whichever
      // account is used to parse the parent amounts below.
      Account pAcct = wrapper.getBook().getAccountByNum(syncTxn.getInt(TXN_ACCT_ATT,-1));
      if(pAcct != null) {
        ptxn.setAccount(pAcct);
      } else {
        pAcct = ptxn.getAccount();
      }
      // Copy of the current splits. Each split matched by the update is removed from this copy, so
      // whatever remains after the loop is absent from the update and gets deleted.
      ArrayList oldSplits = new ArrayList();
      for(int i=0; i<ptxn.getSplitCount(); i++) {
        oldSplits.add(ptxn.getSplit(i));
      }
      // Splits are read from index 0 upward and the loop stops at the first missing "N.id". This
      // differs from addSyncedTxn, which keys its loop on "N.acct".
      int syncSplitIdx = -1;
      while(true) {
        syncSplitIdx++;
        String splitTxnID = syncTxn.getStr(syncSplitIdx+"."+TXN_ID_ATT,null);
        if(splitTxnID==null) {
          // no more splits, so break out of this loop
          break;
        }
        // Only this transaction's own old splits are searched, so a split ID belonging to another
        // transaction is treated as new.
        SplitTxn oldSplit = (SplitTxn)findTxnByID(splitTxnID,oldSplits);
        // if the old split wasn't found, then create a new one
        if(oldSplit==null) {
          Account sAcct = wrapper.getBook().getAccountByNum(syncTxn.getInt(syncSplitIdx+"."+TXN_ACCT_ATT,-1));
          if(sAcct==null) {
            sAcct = AccountUtil.getDefaultCategoryForAcct(pAcct);
          }
          // create the split txn
          SplitTxn split = SplitTxn.makeSplitTxn(ptxn,    //parent_txn
                  0,
                  0,
                  1,
                  sAcct,                                        //account
                  "",                                           //desc
                  -1,
                  (byte)40);
          split.setAccount(sAcct);
          split.setDescription(syncTxn.getStr(syncSplitIdx+"."+TXN_DESC_ATT, ptxn.getDescription()));
          split.setAmount(sAcct.getCurrencyType().parse(syncTxn.getStr(syncSplitIdx+"."+TXN_SAMT_ATT,""), DECIMAL_CHAR),
                  -pAcct.getCurrencyType().parse(syncTxn.getStr(syncSplitIdx+"."+TXN_PAMT_ATT,""), DECIMAL_CHAR));
          split.setParameter(NETSYNC_TXN_ID_TAG,syncTxn.getStr(syncSplitIdx+"."+TXN_ID_ATT,""));
          ptxn.addSplit(split);
        } else {
          // update the existing split
          Account sAcct = wrapper.getBook().getAccountByNum(syncTxn.getInt(syncSplitIdx+"."+TXN_ACCT_ATT,-1));
          if(sAcct != null) {
            oldSplit.setAccount(sAcct);
          } else {
            sAcct = oldSplit.getAccount();
          }
          oldSplit.setDescription(syncTxn.getStr(syncSplitIdx+"."+TXN_DESC_ATT, ptxn.getDescription()));
          oldSplit.setAmount(sAcct.getCurrencyType().parse(syncTxn.getStr(syncSplitIdx+"."+TXN_SAMT_ATT,""), DECIMAL_CHAR),
                  -pAcct.getCurrencyType().parse(syncTxn.getStr(syncSplitIdx+"."+TXN_PAMT_ATT,""), DECIMAL_CHAR));
          oldSplit.setParameter(NETSYNC_TXN_ID_TAG,syncTxn.getStr(syncSplitIdx+"."+TXN_ID_ATT,""));
          // Marks this split as kept so the cleanup below does not remove it.
          oldSplits.remove(oldSplit);
        }
      }
      // remove any old splits that were not in the update
      Iterator it = oldSplits.iterator();
      while(it.hasNext()) {
        SplitTxn oldSplit = (SplitTxn)it.next();
        ptxn.removeSplit(oldSplit);
      }
      // Notifies the transaction set once, after all header and split changes are done.
      wrapper.getBook().getTransactionSet().txnModified(ptxn);
    } else {
      // Reached when nothing matches or when the match is a split rather than a parent
      // transaction; in both cases the entry is added as a new transaction.
      addSyncedTxn(syncTxn);
    }
  }

  /**
   * Tries three lookups in order: the legacy numeric ID, the transaction set's ID registry, and
   * finally a full scan comparing the netsync.txnid parameter. Digit-only IDs too long for a long
   * leave the value at -1 because the parse error is swallowed, and zero or negative values skip
   * the legacy lookup.
   */
  private AbstractTxn findTxnByID(String txnID) {
    // see if this is an all-number id, and if so if it parses to a long number
    long longTxnID = -1;
    if(StringUtils.isAllNumber(txnID)) {
      try {
        longTxnID = Long.parseLong(txnID);
      } catch(Throwable e) {};
    }
    // check by id
    if(longTxnID>0) {
      // if original txn id, then just look it up by its legacy ID
      AbstractTxn txn = wrapper.getBook().getTransactionSet().getTxnByLegacyID(longTxnID);
      if(txn!=null) {
        return txn;
      }
    }
    // since it's not a simple transaction ID, see if it's in our registry
    TransactionSet tset = wrapper.getBook().getTransactionSet();
    AbstractTxn foundTxn = tset.getTxnByID(txnID);
    if(foundTxn!=null) {
      return foundTxn;
    }
    // now we have to iterate over the entire list
    synchronized(tset) {
      for(AbstractTxn txn : tset.iterableTxns()) {
        String testTxnID = txn.getParameter(SyncTxnReaderX.NETSYNC_TXN_ID_TAG,null);
        if(testTxnID!=null && testTxnID.equals(txnID)) {
          return txn;
        }
      }
    }
    // not found
    return null;
  }

  /**
   * Searches only the given list. A positive numeric ID is matched only against getOldTxnID, with
   * no fallback to the parameter comparison if that fails. Any other ID is compared with the
   * netsync.txnid parameter, which defaults to "???" so splits lacking it compare unequal.
   */
  private AbstractTxn findTxnByID(String txnID, ArrayList txns) {
    // see if this is an all-number id, and if so if it parses to a long number
    long longTxnID = -1;
    if(StringUtils.isAllNumber(txnID)) {
      try {
        longTxnID = Long.parseLong(txnID);
      } catch(Throwable e) {};
    }
    // check by id
    if(longTxnID>0) {
      // if original txn id, then match against the old txn ID
      Iterator it = txns.iterator();
      while(it.hasNext()) {
        AbstractTxn txn = (AbstractTxn)it.next();
        if(txn.getOldTxnID()==longTxnID) {
          return txn;
        }
      }
    } else {
      // since it's not a simple transaction ID, match against the netsync txn ID
      Iterator it = txns.iterator();
      while(it.hasNext()) {
        AbstractTxn txn = (AbstractTxn)it.next();
        if(txn.getParameter(SyncTxnReaderX.NETSYNC_TXN_ID_TAG,"???").equals(txnID)) {
          return txn;
        }
      }
    }
    // not found
    return null;
  }
}
