/*
 * Reads an XML data file into the account book held by the given wrapper and returns the root of
 * the rebuilt account tree. readAccounts parses the whole stream into a tag tree with
 * MiniXMLParser, then reads it in a fixed order: currencies, the account tree, transactions,
 * reminders, then online info. Later stages resolve IDs through tables filled by earlier ones:
 * accounts look up currencies by CURRID, and transactions, splits and reminder transactions look
 * up accounts in acctIDTable. A negative or repeated ID, an unknown reference or an unknown code
 * throws, which ends the whole read.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Per-read state lives in instance fields that readAccounts overwrites at the start of each call,
 * so the ID tables and book always reflect the latest read only.
 */
public class MDXMLDataReader implements DataReader {

    public static final int VERSION = 6;
    
    private HashMap<Long,AbstractTxn> txnIDTable;  // Used to check for duplicate TXNIDs
    private Hashtable<Integer,Account> acctIDTable;  // Used to check for duplicate ACCTIDs
    private HashMap<Integer,CurrencyType> currIDTable;  // Used to check for duplicate CURRIDs
    /**
     * Reminders by RMDRID, used by readReminder to reject negative or repeated reminder IDs.
     */
    private Hashtable<Long,Reminder> rmdrIDTable;
    private String indent = "";
    /**
     * Captured once per read and used as the entered timestamp for any transaction without
     * DTENTERED.
     */
    private Date now;
    /**
     * Stripped date integer fixed at the start of a read; it is the default for missing currency
     * effective dates, snapshot and split dates, reminder start and acknowledged dates, and
     * transaction and tax dates.
     */
    private int today;     
    
    private Account rootAccount = null;
    private AccountBookWrapper wrapper = null;
    private AccountBook book = null;
    
    /**
     * Sniffs the format from the leading bytes: true only when at least two bytes were read and
     * they are '<' then '?'. For example the bytes of "<?xml" with numBytes 5 give true, while
     * numBytes 1 gives false even if the first byte is '<'.
     */
    public static boolean fileStartsWith(byte [] firstBytes, int numBytes) {
      return numBytes>=2 && firstBytes[0]=='<' && firstBytes[1]=='?';
    }
    
    /**
     * All reader state is set up in readAccounts, not here.
     */
    public MDXMLDataReader() throws Exception {
    }
            
    public Account readAccounts(AccountBookWrapper wrapper, InputStream in) throws Exception {
        this.wrapper = wrapper;
        book = wrapper.getBook();
        now = new Date();
        today = Util.getStrippedDateInt();
        
        // Fresh tables for every read, so ID uniqueness is checked only within this one stream.
        txnIDTable = new HashMap<Long,AbstractTxn>();
        acctIDTable = new Hashtable<Integer,Account>();
        currIDTable = new HashMap<Integer,CurrencyType>();
        rmdrIDTable = new Hashtable<Long,Reminder>();
        MiniXMLParser parser = new MiniXMLParser();
        // Decodes the stream as UTF-8 and builds the full tag tree in memory before any model
        // object is made.
        XMLTag tag = parser.parseXML(new InputStreamReader(in, "UTF8"));
        // Currencies must come first because readAccount resolves each account's CURRID against
        // this table.
        CurrencyTable ctable = readCurrencies(tag.getSubTag("CURRENCYLIST"));
        // The top-level ACCOUNT tag is read as the root with no parent; its SUBACCOUNTS are read
        // recursively, filling acctIDTable before any transaction needs it.
        rootAccount = readAccount(null, tag.getSubTag("ACCOUNT"), ctable);
        // Balance recalculation is off while transactions, reminders and online info load and is
        // turned back on afterwards; if any of these throws, the call that turns it back on is not
        // reached.
        book.setRecalcBalances(false);
            readTransactions(tag.getSubTag("TXNS"));
            readReminders(tag.getSubTag("REMINDERS"));
            readOnlineInfo(tag.getSubTag("ONLINEINFO"));
        book.setRecalcBalances(true);
        // Sorting happens once, after every account in the tree exists.
        rootAccount.sortAccounts();
        return rootAccount;
    }
    
    /**
     * Fills the book's own currency table. The first CURRENCY tag becomes the base type and each
     * later one is added, so document order decides the base currency; a null list leaves the
     * table as it was. Tags not named CURRENCY are skipped.
     */
    private CurrencyTable readCurrencies(XMLTag currencyList) throws Exception {
        CurrencyTable ctable = book.getCurrencies();
        boolean firstCurr = true;
        
        for(int i=0; currencyList!=null && i<currencyList.getSubTagCount(); i++) {
            XMLTag currTag = currencyList.getSubTag(i);
            if(currTag.getName().equals("CURRENCY")) {
                int currID = currTag.getIntSubTag("CURRID", -1);
                // A missing CURRID defaults to -1 and so fails here as well; the message reads
                // "Duplicate" in both cases.
                if(currID<0 || currIDTable.containsKey(currID)) {
                    throw new Exception("Duplicate currency ID: " + currID);
                }
                String currCode = currTag.getStrSubTag("CURRCODE", "");
                String currName = currTag.getStrSubTag("NAME", "");
                double rawRate = currTag.getDoubleSubTag("RAWRATE", 1.0);
                int decPlaces = currTag.getIntSubTag("DECPLACES", 2);
                String prefix = currTag.getStrSubTag("PREFIX", "");
                String suffix = currTag.getStrSubTag("SUFFIX", "");
                String ticker = currTag.getStrSubTag("TICKER","");
                int effectiveDate = currTag.getDateIntSubTag("EFFECTVDATE", today);
                XMLTag histTags = currTag.getSubTag("CURRHIST");
                XMLTag splitTags = currTag.getSubTag("CURRSPLITS");
                // A missing CURRTYPE defaults to the code of the plain currency type.
                int currType = currTag.getIntSubTag("CURRTYPE", CurrencyType.Type.CURRENCY.code());
                CurrencyType ct = CurrencyType.currencyFromFields(currID, currCode, currName, rawRate, decPlaces, prefix, suffix, ticker, effectiveDate, currType, ctable);
                // Registering the ID here is what makes a later CURRENCY with the same CURRID
                // throw.
                currIDTable.put(currID, ct);
                if(firstCurr) 
                  ctable.setBaseType(ct);
                else
                  ctable.addCurrencyType(ct);
                firstCurr = false;

                // Only CURRSNAP children are read. A missing HIGH falls back to LOW and a missing
                // LOW to 1, so a snapshot with neither has a low and high of 1.
                if(histTags != null) {
                    int histCount = histTags.getSubTagCount();
                    for(int j=0; j<histCount; j++) {
                        XMLTag snapTag = histTags.getSubTag(j);
                        if(snapTag.getName().equals("CURRSNAP")) {
                            int snapDate = snapTag.getDateIntSubTag("DATE", today);
                            double rate = snapTag.getDoubleSubTag("USERRATE", 1.0);
                            long volume = snapTag.getLongSubTag("VOLUME", 0);
                            double low = snapTag.getDoubleSubTag("LOW", 1);
                            double high = snapTag.getDoubleSubTag("HIGH", low);
                            CurrencySnapshot snap = ct.addSnapshotInt(snapDate,rate);
                            snap.setDailyVolume(volume);
                            snap.setUserDailyLow(low);
                            snap.setUserDailyHigh(high);
                        }
                    }
                }

                // Unlike history, split children are read without a tag name check; missing
                // OLDSHARES and NEWSHARES default to 0 and RATIO to 1.0.
                if(splitTags != null) {
                    int splitCount = splitTags.getSubTagCount();
                    for(int j=0; j<splitCount; j++) {
                        XMLTag splitTag = splitTags.getSubTag(j);
                        int splitDate = splitTag.getDateIntSubTag("DATE", today);
                        double ratio = splitTag.getDoubleSubTag("RATIO", 1.0);
                        int oldShares = splitTag.getIntSubTag("OLDSHARES", 0);
                        int newShares = splitTag.getIntSubTag("NEWSHARES", 0);
                        ct.addStockSplitInt(splitDate, ratio, oldShares, newShares);
                    }
                }
                
                // load parameters on currency
                ct.addParameters(readTags(currTag.getSubTag("TAGS")));
            }
        }
        return ctable;
    }
     
    /**
     * Returns null rather than an empty map when the TAGS element is absent. Each child gives one
     * KEY/VAL pair with missing parts as empty strings; a repeated key keeps the last value
     * because HashMap.put replaces it.
     */
    private Map<String,String> readTags(XMLTag tags) throws Exception {
      if(tags==null) return null;
      int tagCount = tags.getSubTagCount();
      Map<String,String> tagSet = new HashMap<String,String>();
      for(int i=0;i<tagCount;i++) {
        XMLTag tag = tags.getSubTag(i);
        tagSet.put(tag.getStrSubTag("KEY", ""), tag.getStrSubTag("VAL", ""));
      }
      return tagSet;
    }
      
    /**
     * Builds one account and, recursively, its subaccounts, with parentAccount null only for the
     * root. TYPE defaults to "B" and is lowercased, so "B" and "b" both give a bank account.
     * ACCTID must be non-negative and unseen and CURRID must name a currency in ctable, or it
     * throws.
     */
    private Account readAccount(final Account parentAccount, XMLTag acctTag, final CurrencyTable ctable) throws Exception {
        String acctType = acctTag.getStrSubTag("TYPE", "B").toLowerCase();
        String accountName = acctTag.getStrSubTag("NAME", "");
        int accountNum = acctTag.getIntSubTag("ACCTID", -1);
        int currID = acctTag.getIntSubTag("CURRID", -1);
        if(accountNum<0 || acctIDTable.containsKey(accountNum)) {
            throw new Exception("Invalid or duplicate currency ID: " + currID);
        }
        CurrencyType currency = ctable.getCurrencyByID(currID);
        if(currency == null) {
            throw new Exception("Invalid currency ID: " + acctTag.getStrSubTag("CURRID",""));
        }
        // STARTBAL is parsed with the account's own currency and '.' as the decimal separator;
        // only the factories that take a start balance receive it.
        long startBalance = currency.parse(acctTag.getStrSubTag("STARTBAL", ""),'.');
        // Stays null when there is no ACCTPARAMS tag or it has no PARAM child; a later PARAM with
        // the same KEY overwrites an earlier one.
        Hashtable params = null;
        
        XMLTag paramsTag = acctTag.getSubTag("ACCTPARAMS");
        for(int i=0; paramsTag!=null && i<paramsTag.getSubTagCount(); i++) {
            XMLTag paramTag = paramsTag.getSubTag(i);
            if(paramTag.getName().equals("PARAM")) {
                if(params == null) {
                    params = new Hashtable();
                }
                params.put(paramTag.getStrSubTag("KEY",""), 
                    paramTag.getStrSubTag("VAL", ""));
            }
        }
        
        Account account = null;
        // Each one-letter type selects a factory; the root type is built with no parent and a
        // start balance of 0.
        if(acctType.equals("r"))
            account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.ROOT, currency, params, null, null, 0L);
        else
        if(acctType.equals("b"))
            account = Legacy.makeBankAccount(book, accountName, accountNum, currency, params, null, parentAccount, startBalance);
        else
        if(acctType.equals("e"))
            account = Legacy.makeExpenseAccount(book, accountName, accountNum, currency, params, null, parentAccount);
        else
        if(acctType.equals("i"))
            account = Legacy.makeIncomeAccount(book, accountName, accountNum, currency, params, null, parentAccount);
        else
        if(acctType.equals("v"))
            account = Legacy.makeInvestmentAccount(book, accountName, accountNum, currency, params, null, parentAccount, startBalance);
        else
        if(acctType.equals("s"))
            account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.SECURITY, currency, params, null, parentAccount);
        else
        if(acctType.equals("c"))
            account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.CREDIT_CARD, currency, params, null, parentAccount, startBalance);
        else
        if(acctType.equals("l"))
            account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.LOAN, currency, params, null, parentAccount, startBalance);
        else
        if(acctType.equals("a"))
            account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.ASSET, currency, params, null, parentAccount, startBalance);
        else
        if(acctType.equals("y"))
            account = Legacy.makeAccount(book, accountName, accountNum, Account.AccountType.LIABILITY, currency, params, null, parentAccount, startBalance);
        else {
            // The record is logged and discarded here, together with its subaccounts.
            System.err.println("Error: discarding unknown account type: " + acctType + " in record: " + acctTag);
            return null;
        }
        
        // Registered only after a known type was built, so a transaction that points at a
        // discarded account's ID fails with an invalid account error.
        acctIDTable.put(accountNum, account);
        
        XMLTag subAcctsTag = acctTag.getSubTag("SUBACCOUNTS");
        for(int i=0; subAcctsTag!=null && i<subAcctsTag.getSubTagCount(); i++) {
            XMLTag subAcctTag = subAcctsTag.getSubTag(i);
            if(subAcctTag.getName().equals("ACCOUNT")) {
                // The account just built becomes the parent; a discarded child comes back null and
                // is skipped rather than synced. The root itself is not synced here.
                Account subAccount = readAccount(account, subAcctTag, ctable);
                if(subAccount != null) subAccount.syncItem();
            }
        }
        return account;
      }
    
    /**
     * The ONLINEINFO tag's text is parsed as a StreamTable and handed to Legacy to load; an absent
     * tag leaves online info untouched.
     */
    private void readOnlineInfo( XMLTag onlineInfoTag ) throws Exception {
        if(onlineInfoTag == null) return;
        String info = onlineInfoTag.getStrValue();
        StreamTable table = new StreamTable();
        table.readFrom(new StringReader(info));
        Legacy.loadLegacyOnlineInfo(book, table);
    }
    
    /**
     * Only REMINDER children are read, each added to the book's reminder set in document order; an
     * absent REMINDERS tag is allowed.
     */
    private void readReminders( XMLTag remindersTag ) throws Exception  {
        if(remindersTag == null) {
            return;
        }
        ReminderSet reminderSet = book.getReminders();
        int numReminders = remindersTag.getSubTagCount();
        for(int i=0; i<numReminders; i++) {
            XMLTag reminderTag = remindersTag.getSubTag(i);
            if(reminderTag.getName().equals("REMINDER")) {
                reminderSet.addReminder(readReminder(reminderTag));
            }
        }
    }

    private static final Date nullDate = new Date(0);
    
    /**
     * Builds a TXN or BASIC reminder from its schedule fields. TYPE is trimmed and defaults to
     * BASIC, and any other type throws; RMDRID must be non-negative and unique within this read.
     */
    private Reminder readReminder( XMLTag reminderTag ) throws Exception  {
        String rmdrType = reminderTag.getStrSubTag("TYPE", "BASIC").trim();
        long rmdrID = reminderTag.getLongSubTag("RMDRID", -1);
        
        if(rmdrID < 0 || rmdrIDTable.containsKey(rmdrID)) {
            throw new Exception("Invalid or duplicate RMDRID: " + 
                reminderTag.getStrSubTag("RMDRID", ""));
        }
        String desc = reminderTag.getStrSubTag("DESC", "");
        int startDate = reminderTag.getDateIntSubTag("STARTDT", today);
        int ackDate = reminderTag.getDateIntSubTag("ACKDT", today);
        // A missing LASTDT defaults to 0, while missing start and acknowledged dates default to
        // today.
        int  lastDate = reminderTag.getDateIntSubTag("LASTDT", 0);
        
        XMLTag weeklyTag = reminderTag.getSubTag("WEEKLY");
        int[] weeklyDays = null;
        int numWeeklyDays = 0;
        int dowModifier = 0;
        if(weeklyTag != null && weeklyTag.getSubTagCount()>0) {
            // Sized by every child of WEEKLY, including any WEEKLYMOD, and each DAYOFWEEK fills
            // the slot at its own child index.
            weeklyDays = new int[weeklyTag.getSubTagCount()];
            for(int i=0; i<weeklyDays.length; i++) {
               XMLTag dowTag = weeklyTag.getSubTag(i);
               if(dowTag.getName().equals("DAYOFWEEK")) {
                   String dayID = dowTag.getStrValue();
                   // Two-letter day codes map to Calendar constants; any other code throws.
                   if(dayID.equals("SU")) {
                      weeklyDays[i] = Calendar.SUNDAY;
                   }
                   else if(dayID.equals("MO")) {
                       weeklyDays[i] = Calendar.MONDAY;
                   }
                   else if(dayID.equals("TU")) {
                       weeklyDays[i] = Calendar.TUESDAY;
                   }
                   else if(dayID.equals("WE")) {
                       weeklyDays[i] = Calendar.WEDNESDAY;
                   }
                   else if(dayID.equals("TH")) {
                       weeklyDays[i] = Calendar.THURSDAY;
                   }
                   else if(dayID.equals("FR")) {
                       weeklyDays[i] = Calendar.FRIDAY;
                   }
                   else if(dayID.equals("SA")) {
                       weeklyDays[i] = Calendar.SATURDAY;
                   }
                   else {
                       throw new Exception("Unknown day identifier: " + dayID);
                   }
                   // Only counts day entries. With a mix like MO, WEEKLYMOD, FR, the filled slots
                   // are 0 and 2; the trim below keeps only the filled slots.
                   numWeeklyDays++;
                }
               else if(dowTag.getName().equals("WEEKLYMOD")) {
                   String dowModStr = dowTag.getStrValue();
                   // Modifier codes map to 1 through 5 for first to fifth, 6 for last and 0 for
                   // every; if several WEEKLYMOD tags appear, the last one wins.
                   if(dowModStr.equals("EVERY_FIRST")) {
                       dowModifier = 1;
                   }
                   else if(dowModStr.equals("EVERY_SECOND")) {
                       dowModifier = 2;
                   }
                   else if(dowModStr.equals("EVERY_THIRD")) {
                       dowModifier = 3;
                   }
                   else if(dowModStr.equals("EVERY_FOURTH")) {
                       dowModifier = 4;
                   }
                   else if(dowModStr.equals("EVERY_FIFTH")) {
                       dowModifier = 5;
                   }
                   else if(dowModStr.equals("EVERY_LAST")) {
                       dowModifier = 6;
                   }
                   else if(dowModStr.equals("EVERY")) {
                       dowModifier = 0;
                   }
                   else {
                       throw new Exception("Unknown weekly modifier: " + dowModStr);                       
                   }
               }
            }
        }

        // drop unused slots left by non-day entries such as WEEKLYMOD
        if(weeklyDays != null && numWeeklyDays < weeklyDays.length) {
            int[] newWeeklyDays = new int[numWeeklyDays];
            // Relies on every Calendar day constant being non-zero (SUNDAY is 1), so 0 marks an
            // unfilled slot. With MO, WEEKLYMOD, FR the array [2, 0, 6] becomes [2, 6].
            for(int j=0, k=0; j<weeklyDays.length; j++) if(weeklyDays[j]!=0) newWeeklyDays[k++] = weeklyDays[j];
            weeklyDays = newWeeklyDays;
        }
        
        XMLTag monthlyTag = reminderTag.getSubTag("MONTHLY");
        int[] monthlyDays = null;
        // MONTHLY children are read as plain integers in order, with no tag name check; an absent
        // or empty MONTHLY leaves monthlyDays null.
        if(monthlyTag != null && monthlyTag.getSubTagCount()>0) {
          monthlyDays = new int[monthlyTag.getSubTagCount()];
          for(int i=0;i<monthlyDays.length;i++) {
            XMLTag dayTag = monthlyTag.getSubTag(i);
            monthlyDays[i] = dayTag.getIntValue();
          }
        }
        
        // DAILY defaults to 0 and YEARLY to false.
        int daily = reminderTag.getIntSubTag("DAILY", 0);
        boolean yearly = reminderTag.getBoolSubTag("YEARLY", false);

        Reminder reminder = null;
        if(rmdrType.equals("TXN")) {
            // The stored transaction is read with ID checks off, so its TXNID and its splits' IDs
            // are neither checked against nor kept apart from those in the transaction list.
            Reminder r = Legacy.makeTransactionReminder(book, rmdrID, desc, startDate, ackDate, lastDate,
                                     weeklyDays, dowModifier, monthlyDays, daily, yearly, 
                                     readTransaction(reminderTag.getSubTag("PTXN"), false));
            reminder = r;
        }
        else if(rmdrType.equals("BASIC")) {
            String rmdrNotes = reminderTag.getStrSubTag("NOTE", "");
            Reminder r = Legacy.makeBasicReminder(
                                 book, rmdrID, desc, startDate, ackDate, lastDate, 
                                 weeklyDays, dowModifier, monthlyDays, daily, yearly, rmdrNotes);
            reminder = r;
        }
        else {
            throw new Exception("Invalid reminder type: " + rmdrType);
        }
        
        // Registered only once the reminder is built, so a reminder that throws leaves no entry
        // behind.
        reminder.addParameters(readTags(reminderTag.getSubTag("TAGS")));
        rmdrIDTable.put(rmdrID, reminder);
        return reminder;
    }
    
    /**
     * Reads every child of TXNS as a transaction with ID checks on and syncs each one after its
     * splits and tags are loaded; this runs while balance recalculation is off.
     */
    private void readTransactions( XMLTag txnsTag ) throws Exception  {
        int txnCount = txnsTag.getSubTagCount();
        book.getTransactionSet();
        
        for(int i=0; i<txnCount; i++) {
          readTransaction(txnsTag.getSubTag(i), true).syncItem();
        }
    }
    
    private ParentTxn readTransaction( XMLTag txnTag, boolean checkTxnID ) throws Exception  {
        // A missing TXNID becomes -1, which is rejected only when checkTxnID is set.
        long txnID = txnTag.getLongSubTag("TXNID", -1);
        if(checkTxnID && (txnID < 0 || txnIDTable.containsKey(txnID))) {
            throw new Exception("Invalid or duplicate TXNID: " + 
                    txnTag.getStrSubTag("TXNID", ""));
        }
        int acctID = txnTag.getIntSubTag("ACCTID", -1);
        // The account must already be in acctIDTable, which is why the account tree is read before
        // any transaction.
        Account acct = acctIDTable.get(acctID);
        if(acct == null) {
            throw new Exception("Transaction " + txnID + " references invalid account ID: " +
                    txnTag.getStrSubTag("ACCTID", ""));
        }
        
        String desc = txnTag.getStrSubTag("DESC", "");
        
        byte status = statusStrToByte(txnTag.getStrSubTag("STATUS", ""));

        int date = txnTag.getDateIntSubTag("DATE", today);
        // DTENTERED is a full timestamp, defaulting to the read's start time, passed on as epoch
        // milliseconds.
        long dtEntered = txnTag.getDateTimeSubTag("DTENTERED", now).getTime();
        int taxDate = txnTag.getDateIntSubTag("TAXDATE", today);
        String chkNum = txnTag.getStrSubTag("CHECKNUM", "");
        String memo = txnTag.getStrSubTag("MEMO","");

        ParentTxn txn = ParentTxn.makeParentTxn(book, 
                                 date, taxDate, dtEntered, chkNum, 
                                 acct, desc, memo, txnID, status);
        
        // Registered before its splits are read, so with checks on a split that reuses its
        // parent's TXNID is rejected as a duplicate.
        txnIDTable.put(txnID, txn);
        
        acct.getCurrencyType();
        
        XMLTag splitsTag = txnTag.getSubTag("SPLITS");
        for(int i=0; splitsTag!=null && i<splitsTag.getSubTagCount(); i++) {
            readSplit(splitsTag.getSubTag(i), txn, checkTxnID);
        }
        
        // Tags are loaded only after every split has been added.
        txn.loadFromStorage(readTags(txnTag.getSubTag("TAGS")));
        return txn;
    }
    
    /**
     * Reads one split and attaches it to txn. The parent side of an amount is parsed in the parent
     * account's currency, the split side in the split account's currency.
     */
    private void readSplit( XMLTag splitTag, ParentTxn txn, boolean checkTxnID ) throws Exception  {
        long txnID = splitTag.getLongSubTag("TXNID", -1);
        if(checkTxnID && (txnID < 0 || txnIDTable.containsKey(txnID))) {
          throw new Exception("Invalid or duplicate TXNID: " +
                  splitTag.getStrSubTag("TXNID", ""));
        }
        int acctID = splitTag.getIntSubTag("ACCTID", -1);
        Account acct = acctIDTable.get(acctID);
        if(acct == null) {
          throw new Exception("Transaction " + txnID + " references invalid account ID: " +
                  splitTag.getStrSubTag("ACCTID", ""));
        }
        
        String desc = splitTag.getStrSubTag("DESC", "");
        CurrencyType ct = txn.getAccount().getCurrencyType();
        
        byte status = statusStrToByte(splitTag.getStrSubTag("STATUS", ""));

        double rate = splitTag.getDoubleSubTag("RAWRATE", 1.0);

        SplitTxn split;
        // With PARENTAMT present both sides are given and the parent amount is negated before it
        // is passed, so a PARENTAMT parsed as 500 becomes -500. Without it, a single AMOUNT in the
        // parent's currency is used along with RAWRATE.
        if(splitTag.hasSubTag("PARENTAMT")) {
            long parentAmt = splitTag.getAmountSubTag("PARENTAMT", 0, ct);
            long splitAmt = splitTag.getAmountSubTag("SPLITAMT", 0, acct.getCurrencyType());
            split = SplitTxn.makeSplitTxn(txn, -parentAmt, splitAmt, rate, 
                            acct, desc, txnID, status);
        } else {
            long amount = splitTag.getAmountSubTag("AMOUNT", 0, ct);
            split = SplitTxn.makeSplitTxn(txn, amount, rate, 
                            acct, desc, txnID, status);
        }
        split.loadFromStorage(readTags(splitTag.getSubTag("TAGS")));

        // Added to the parent only after the split's own tags are loaded.
        txn.addSplit(split);
    }

    /**
     * Case-sensitive: "x" and "X" give different codes, while null, an empty string or any other
     * text falls back to 40. Both transactions and splits use this mapping.
     */
    public static final byte statusStrToByte(String status) {
      if(status==null) return 40;
      if(status.equals("x")) return 30;
      if(status.equals("X")) return 20;
      return 40;
    }

}
