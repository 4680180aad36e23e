/*
 * Serializes an account book as a text stream of labeled KVSet records, optionally encrypted.
 * writeAccounts is the public entry point. It picks the output chain, then writes the header,
 * currencies, accounts, transactions, reminders and online info in that order, reporting progress
 * to the status monitor. The record writers reuse one shared kvset: each clears it, fills it and
 * writes it straight away while holding its lock. Transactions carry their splits as nested KVSets
 * built in the shared splitKVs, and accounts precede the transaction and reminder records that
 * cite their account numbers.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencySplit;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.security.KeyUtil;
import com.pelnovia.util.StreamTable;

import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes Pelnovia account book data as a stream of KVSets.
 */
public class MDV8DataWriter extends DataWriter {
    public static final int VERSION = 8;
    public static final int UTF8_STRING_MAXLEN = 65530;
    private static final boolean DEBUG = false;

    /**
     * Byte forms of the two stream identifiers, filled in by the static block below.
     */
    static byte KVSTREAM_ID_SIG[];
    static byte ENC_KVSTREAM_ID_SIG[];
    /** Stream identifiers for clear and encrypted data */
    static final String KVSTREAM_ID = "mdkv1/clear";
    static final String ENC_KVSTREAM_ID = "mdkv1/enc";

    /** The output stream for writing data */
    private OutputStream _out;
    /**
     * Set by writeAccounts to a buffered UTF-8 writer over either the raw stream or the encrypting
     * stream that replaces _out.
     */
    private Writer writer;

    /**
     * Constructs a data writer that writes to the specified output stream
     */
    public MDV8DataWriter(OutputStream out) {
        // The stream is kept as given; writeAccounts may later replace this field with an
        // encrypting wrapper around it.
        _out = out;
    }

    /**
     * Write the currencies, accounts, transactions, reminders and online info of the
     * wrapped book to the output stream, each as a KVSet.
     *
     * If the wrapper has an encryption key, a clear KVSet holding the public meta info
     * is written first and everything after it is encrypted. Otherwise nothing is
     * encrypted.
     */
    @Override
    public void writeAccounts(AccountBookWrapper wrapper, StatusMonitor statusMon) throws Exception {
        AccountBook book = wrapper.getBook();
        String encryptionKeyString = wrapper.getEncryptionKey();
        // A null key selects the unencrypted branch, where the whole stream, header included, is
        // written in the clear.
        if(encryptionKeyString != null) {
            byte[] encryptionKey = KeyUtil.getPassphraseFromString(encryptionKeyString);
            // This record is the only one written outside the encryption, so it holds just the
            // public meta info string under "info".
            KVSet encInfo = new KVSet("mdkv1/enc");
            encInfo.add("info", wrapper.getPublicMetaInfo().writeToString());
            Writer outW = new OutputStreamWriter(_out, "UTF8");
            // The writer is flushed but not closed: closing an OutputStreamWriter closes the
            // underlying stream, which is still needed for the encrypted part. Flushing pushes
            // these bytes into _out before _out is replaced below.
            encInfo.writeSet(outW);
            outW.flush();
            // decide what kind of encryption to apply
            String cryptoLevel = wrapper.getEncryptionLevel();
            // Any level other than "3des" or "aes128", including an empty one, falls through to
            // the default encryption stream. A null level would throw here.
            if(cryptoLevel.equals("3des")) {
                _out = KeyUtil
                        .getHarderEncryptionStream(encryptionKey, new DataOutputStream(_out));
            } else if (cryptoLevel.equals("aes128")) {
                _out = KeyUtil.getAES128EncryptionStream(encryptionKey, new DataOutputStream(_out));
            } else {
                _out = KeyUtil.getEncryptionStream(encryptionKey, new DataOutputStream(_out));
            }

            // use a smaller buffer size if we're encrypting it
            writer = new BufferedWriter(new OutputStreamWriter(_out, "UTF8"), 256*1024);
            // TEST LINE
            KVSet testLine = new KVSet("testline");
            // A KVSet labelled "testline" becomes the first record inside the encrypted data,
            // ahead of the header.
            testLine.writeSet(writer);
        } else {
            writer = new BufferedWriter(new OutputStreamWriter(_out, "UTF8"),1024*1024);
        }
        try {
            // Progress checkpoints rise from 0.01 to 1.0. writeTransactions owns the range from
            // 0.11 to 0.91 between the account and reminder steps.
            statusMon.setPercentComplete(0.01f);
            // HEADER
            KVSet header = new KVSet("mdkv1/clear");
            header.add("v", "2009");
            header.writeSet(writer);
            statusMon.setPercentComplete(0.02f);

            // CURRENCIES
            writeCurrencies(book, writer);
            statusMon.setPercentComplete(0.05f);

            // ACCOUNTS
            writeAccount(book.getRootAccount(), writer);
            statusMon.setPercentComplete(0.11f);

            // TRANSACTIONS
            writeTransactions(book, writer, statusMon);
            writeReminders(book, writer);
            statusMon.setPercentComplete(0.97f);

            // ONLINE INFO
            writeOnlineInfo(book, writer);
            statusMon.setPercentComplete(0.99f);
        } finally {
            // Closing the buffered writer flushes any pending data and closes the whole chain down
            // to the caller's stream, even when a step throws. Completion is still reported as 1.0
            // after a failure.
            writer.close();
            statusMon.setPercentComplete(1.0f);
        }
    }

    /**
     * <p>Writes the base currency first, then all other currencies. The keys written
     * for each currency include:</p>
     * <blockquote><pre>
     *    id: Unique ID of the currency
     *   ids: Unique text-based ID of the currency
     *    nm: Name of the currency
     *   rrt: Raw rate
     *   dec: # of decimal places
     *  pref: Prefix
     *  suff: Suffix
     *  tick: Ticker
     * </pre></blockquote>
     */
    private void writeCurrencies(AccountBook book, Writer writer) throws Exception {
        CurrencyTable currencyTable = book.getCurrencies();
        CurrencyType baseType = currencyTable.getBaseType();
        // The base currency is always the first "curr" record.
        writeCurrency(baseType, writer);
        for(CurrencyType ct: currencyTable.getAllCurrencies()) {
            // The base type is skipped by ID in the loop so it is not written twice.
            if(ct.getID()==baseType.getID()) continue;
            writeCurrency(ct, writer);
        }
    }

    /**
     * Write a single currency, its snapshots and its splits to an output stream as KVSets.
     */
    private void writeCurrency(CurrencyType ct, Writer w) throws Exception {
        // The lock on the shared kvset covers the currency record and all its snapshot and split
        // records, because each one reuses the same instance.
        synchronized(kvset) {
            kvset.clear();
            kvset.setLabel("curr");
            kvset.add("id", ct.getID());
            kvset.add("ids", ct.getIDString());
            kvset.add("nm", ct.getName());
            kvset.add("rrt", ct.getRawRate());
            kvset.add("dec", ct.getDecimalPlaces());
            kvset.add("pref", ct.getPrefix());
            kvset.add("suff", ct.getSuffix());
            kvset.add("tick", ct.getTickerSymbol());
            kvset.add("dt", ct.getEffectiveDateInt());
            kvset.add("type", ct.getCurrencyType().code());
            addTags(ct.getSyncInfo(), kvset);
            kvset.writeSet(w);
            for(CurrencySnapshot snap: ct.getSnapshots()) {
                // Null entries and entries with a zero date int are skipped silently. This holds
                // for both snapshots and splits.
                if(snap==null) continue;
                int dt = snap.getDateInt();
                if(dt == 0) continue;
                kvset.clear();
                kvset.setLabel("csnap");
                // Each snapshot and split record carries the owning currency's ID under "curr",
                // which ties it back to the preceding "curr" record.
                kvset.add("curr", ct.getID());
                kvset.add("dt", dt);
                kvset.add("urt", snap.getRate(null));
                kvset.add("vol", snap.getDailyVolume());
                kvset.add("low", snap.getDailyLow(null));
                kvset.add("high", snap.getDailyHigh(null));
                kvset.writeSet(w);
            }
            int splitIdx = 0;
            for(CurrencySplit split: ct.getSplits()) {
                if(split==null) continue;
                int dt = split.getDateInt();
                if(dt == 0) continue;
                kvset.clear();
                kvset.setLabel("csplit");
                kvset.add("curr", ct.getID());
                kvset.add("dt", dt);
                kvset.add("ratio", split.getSplitRatio());
                kvset.add("oldshares", split.getOldShares());
                kvset.add("newshares", split.getNewShares());
                kvset.writeSet(w);
            }
        }
    }

    /**
     * Copies each map entry with a "tag." prefix on its key, so a tag "color" becomes key
     * "tag.color". An empty map adds nothing.
     */
    private void addTags(Map<String, String> tags, KVSet kv) {
        for(String key: tags.keySet()) {
            kv.add("tag."+key, tags.get(key));
        }
    }

    /**
     * <p>Writes an account to an output stream as a KVSet with these keys:</p>
     *
     * <pre>	<blockquote>   t: Account type
     *   nm: Name of the account
     *   id: Account number
     * curr: ID of currency this account uses
     * sbal: Starting balance
     *  pid: Account number of the parent account
     *    p: Account parameters</blockquote>
     * </pre>
     *
     * <p>Sub-accounts are written by calling this method recursively.</p>
     */
    private void writeAccount(Account account, Writer w) throws Exception {
        synchronized(kvset) {
            kvset.clear();
            kvset.setLabel("acct");
            // Each account type maps to a one-letter code, for example LIABILITY to "y" and LOAN
            // to "l". Any unlisted type is written as "?".
            switch(account.getAccountType()) {
                case ROOT:
                    kvset.add("t", "r");
                    break;
                case BANK:
                    kvset.add("t", "b");
                    break;
                case CREDIT_CARD:
                    kvset.add("t", "c");
                    break;
                case INVESTMENT:
                    kvset.add("t", "v");
                    break;
                case SECURITY:
                    kvset.add("t", "s");
                    break;
                case ASSET:
                    kvset.add("t", "a");
                    break;
                case LIABILITY:
                    kvset.add("t", "y");
                    break;
                case LOAN:
                    kvset.add("t", "l");
                    break;
                case EXPENSE:
                    kvset.add("t", "e");
                    break;
                case INCOME:
                    kvset.add("t", "i");
                    break;
                default:
                    kvset.add("t", "?");
                    break;
            }
            kvset.add("nm", account.getAccountName());
            kvset.add("id", account.getAccountNum());
            kvset.add("curr", account.getCurrencyType().getID());
            kvset.add("sbal", account.getStartBalance());
            Account parent = account.getParentAccount();
            // Only an account with no parent, such as the root, omits "pid".
            if(parent != null) {
                kvset.add("pid", parent.getAccountNum());
            }

            // Parameters go into a separate KVSet nested under "p". A key whose value is missing
            // is written as an empty string.
            KVSet params = new KVSet();
            for (String key : account.getParameterKeys()) {
                params.add(key, account.getParameter(key, ""));
            }
            kvset.add("p", params);
            // The record must be written before recursing, because each child call clears and
            // refills the same kvset. This also makes the order depth-first, with every parent
            // before its children.
            kvset.writeSet(w);
        }
        int subAccountCount = account.getSubAccountCount();
        for (int i = 0; i < subAccountCount; i++) {
            writeAccount(account.getSubAccount(i), w);
        }
    }

    /**
     * Write the online info record, containing an empty table
     */
    private void writeOnlineInfo(AccountBook book, Writer w) throws Exception {
        // The table is freshly created and filled with nothing from the book, so "info" always
        // holds the serialized form of an empty table.
        StreamTable table = new StreamTable();
        StringWriter writer = new StringWriter();
        table.writeTo(writer);
        synchronized(kvset) {
            kvset.clear();
            kvset.setLabel("olinfo");
            kvset.add("info", writer.toString());
            kvset.writeSet(w);
        }
    }

    private void writeReminders(AccountBook book, Writer w) throws Exception {
        ReminderSet rSet = book.getReminders();
        // One "reminder" record is written for each reminder in the set.
        for(Reminder r: rSet.getAllReminders()) {
            writeReminder(r, w);
        }
    }

    private void writeReminder(Reminder reminder, Writer w) throws Exception {
        synchronized(kvset) {
            kvset.clear();
            kvset.setLabel("reminder");
            // Only type codes 0 and 1 are accepted further down. Code 0 embeds a full transaction
            // and code 1 a memo.
            int reminderType = reminder.getReminderType().code();
            kvset.add("type", reminderType);
            kvset.add("id", reminder.getId());
            kvset.add("desc", reminder.getDescription());
            kvset.add("sdt", reminder.getInitialDateInt());
            kvset.add("ackdt", reminder.getDateAcknowledgedInt());
            kvset.add("ldt", reminder.getLastDateInt());
            // Repeat-day arrays are stored as comma-joined strings via arrayToString.
            kvset.add("weeklydays", arrayToString(reminder.getRepeatWeeklyDays()));
            kvset.add("weeklymod", reminder.getRepeatWeeklyModifier());
            kvset.add("monthlydays", arrayToString(reminder.getRepeatMonthly()));
            kvset.add("daily", reminder.getRepeatDaily());
            kvset.add("yearly", reminder.getRepeatYearly());
            if(reminderType == 0) {
                KVSet txnSet = new KVSet("txn");
                // The reminder's transaction is built in its own KVSet, not the shared kvset,
                // because kvset is already holding this reminder record.
                writeParentTxn(reminder.getTransaction(), txnSet);
                kvset.add("txn", txnSet);
            } else if(reminderType == 1) {
                kvset.add("memo", reminder.getMemo());
            } else {
                // An unknown type aborts writeAccounts; its finally block still closes the writer.
                throw new Exception("Invalid reminder type: "+reminderType);
            }
            addTags(reminder.getTags(), kvset);
            kvset.writeSet(w);
        }
    }
    private StringBuffer atosBuf = new StringBuffer();
    /**
     * Joins the values with commas, so {1, 3, 5} gives "1,3,5". A null or empty array gives "".
     * The shared buffer is reset under its lock.
     */
    private final String arrayToString(int[] values) {
        String result;
        synchronized (atosBuf) {
            atosBuf.setLength(0);
            for(int i=0; values!=null && i<values.length; i++) {
                if (i != 0) {
                    atosBuf.append(",");
                }
                atosBuf.append(values[i]);
            }
            result = atosBuf.toString();
        }
        return result;
    }
    
    /**
     * Write the transactions set
     */
    private void writeTransactions(AccountBook book, Writer w, StatusMonitor statusMon) throws Exception {
        TransactionSet transactionSet = book.getTransactionSet();
        // The percent complete starts at 11% and finishes at 91%
        float percentComplete = 0.11F;
        // Progress spans 80 one-percent steps. With 8000 transactions, txnsPerPercent is 100, so
        // 80 bumps take progress from 0.11 to 0.91. With fewer than 80 transactions it is 0, and
        // every transaction adds one percent.
        long count = transactionSet.getTransactionCount();
        // the number of txns to process before updating the progress
        long txnsPerPercent = count / 80;
        long txnNum = 0;
        // Locks are taken in the order kvset, then transactionSet, and held for the whole
        // iteration.
        synchronized(kvset) {
        synchronized (transactionSet) {
            Iterable<AbstractTxn> iterable = transactionSet.iterableTxns();
            for (AbstractTxn o : iterable) {
                txnNum++;
                // The counter advances for every transaction, filtered or not, so progress tracks
                // the whole set.
                if (txnNum >= txnsPerPercent) {
                    // bump 1%
                    percentComplete += 0.01F;
                    statusMon.setPercentComplete(percentComplete);
                    txnNum = 0;
                }
                // With no inherited filter every transaction qualifies; otherwise only those the
                // filter contains are written.
                if (filter == null || filter.containsTxn(o)) {
                    // Only parent transactions become top-level "txn" records. Split transactions
                    // are written inside their parent by writeParentTxn.
                    if(o instanceof ParentTxn) {
                        kvset.clear();
                        kvset.setLabel("txn");
                        writeParentTxn((ParentTxn) o, kvset);
                        kvset.writeSet(w);
                    }
                }
            }
        }
        }

        // Progress is set to 0.91 whatever the per-step bumps reached.
        statusMon.setPercentComplete(0.91f);
    }

    /**
     * Maps a transaction status byte to its one-character code.
     */
    private static final String statusByteToChar(byte status) {
        // Status 20 maps to "X", 40 to a single space, and every other value to "x".
        switch(status) {
            case 20:
                return "X";
            case 40:
                return " ";
            default:
                return "x";
        }
    }


    private KVSet kvset = new KVSet();
    private KVSet splitKVs = new KVSet("stxn");

    /**
     * Byte signatures of the stream identifiers.
     */
    static {
        // If the UTF8 charset name is rejected, the bytes fall back to the platform default
        // encoding.
        try {
            KVSTREAM_ID_SIG = KVSTREAM_ID.getBytes("UTF8");
        } catch(Exception e) {
            KVSTREAM_ID_SIG = KVSTREAM_ID.getBytes();
        }
        try {
            ENC_KVSTREAM_ID_SIG = ENC_KVSTREAM_ID.getBytes("UTF8");
        } catch(Exception e) {
            ENC_KVSTREAM_ID_SIG = ENC_KVSTREAM_ID.getBytes();
        }
    }

    /**
     * Fills the caller's KVSet, which can be the shared kvset or a reminder's own set, with the
     * parent fields. The caller is responsible for clearing and writing it.
     */
    private void writeParentTxn(ParentTxn txn, KVSet kv) throws IOException {
        // PARENT SPLIT
        kv.add("id", txn.getOldTxnID());
        kv.add("pacct", txn.getAccount().getAccountNum());
        kv.add("desc", txn.getDescription());
        kv.add("stat", statusByteToChar(txn.getStatus()));
        kv.add("dt", txn.getDateInt());
        kv.add("de", txn.getDateEntered());
        kv.add("td", txn.getTaxDateInt());
        kv.add("chk", txn.getCheckNumber());
        kv.add("memo", txn.getMemo());
        addTags(txn.getTags(), kv);

        // Each split is built in the shared splitKVs and added under an indexed key, so three
        // splits give "split0", "split1" and "split2".
        synchronized(splitKVs) {
            int splitCount = txn.getSplitCount();
            for(int i=0; i<splitCount; i++) {
                writeSplit(txn.getSplit(i), splitKVs);
                kv.add("split"+i, splitKVs);
            }
        }
    }

    /**
     * The set is cleared first because the same splitKVs instance is refilled for every split.
     */
    private void writeSplit(SplitTxn txn, KVSet kv) {
        kv.clear();
        kv.add("id", txn.getOldTxnID());
        kv.add("acct", txn.getAccount().getAccountNum());
        kv.add("desc", txn.getDescription());
        // The parent amount is stored negated, so a parent amount of 500 is written as "pamt"
        // -500.
        kv.add("pamt", -txn.getParentAmount());
        kv.add("rrt", txn.getRate());
        kv.add("samt", txn.getValue());
        kv.add("stat", statusByteToChar(txn.getStatus()));
        addTags(txn.getTags(), kv);
    }

}
