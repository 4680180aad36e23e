/*
 * Serializes an account book as indented XML to a UTF-8 stream. writeAccounts is the entry point:
 * it writes the declaration, then currencies, the account tree, transactions and reminders, and
 * reports progress to a StatusMonitor as it goes. The indent field is shared by every section and
 * tag writer, so each writeBeginSection must be matched by one writeEndSection in nested order.
 * Locks are taken outer to inner: the book, then each table or set, then each record.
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
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

/** Class for saving the account data as XML to an OutputStream. */

public class MDXMLDataWriter extends DataWriter {
    public static final int VERSION = 6;

    private Writer out;
    /**
     * One space per open section; it grows in writeBeginSection and shrinks in writeEndSection, so
     * it prefixes each line to show nesting depth.
     */
    private String indent = "";
    private DateFormat dtFormat;
    private DateFormat dttmFormat;
    private AccountBookWrapper wrapper;
    /**
     * Set at the start of writeAccounts; it is the book being dumped for the rest of that call.
     */
    private AccountBook       book;

    /**
     * Any failure, such as an unsupported charset name, propagates as the generic Exception
     * declared here.
     */
    public MDXMLDataWriter(OutputStream o) throws Exception {
        out = new OutputStreamWriter(o, "UTF8");
	dtFormat = new SimpleDateFormat("yyyy.MM.dd");
	dttmFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:SSS");
    }

    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void writeAccounts(AccountBookWrapper wrapper, StatusMonitor m) throws Exception {
    	this.wrapper = wrapper;
    	book = wrapper.getBook();

        /*  Start the file with the XML declaration and the document type. */

        try {
        // The declared UTF-8 encoding matches the "UTF8" writer built in the constructor, so
        // readers decode the bytes the same way they were written.
        out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        out.write("<!DOCTYPE mdxml1>\n");
        writeBeginSection("MONEYDANCEDATA");
        m.setPercentComplete(0.02F);

    	// The book's monitor is held for the whole dump; the writers below nest further locks on
    	// tables, sets and records inside it.
    	synchronized(book)
    	{
	        /*  Dump all the Currency data */

	        writeCurrencies(book);
	        m.setPercentComplete(0.05F);

	        /*  Dump all the Account data */

	        writeAccount(book.getRootAccount());
	        m.setPercentComplete(0.11F);

	        /*  Dump all the Transaction and Reminder data */

	        writeTransactions(book, m);
	        writeReminders(book);
	        m.setPercentComplete(0.99F);
    	}

        writeEndSection("MONEYDANCEDATA");
	    }
	    finally
	    {
	    	// The stream is closed even when a write throws, and progress still reaches 1.0. In
	    	// that case the closing MONEYDANCEDATA tag is not written.
	    	out.close();
	        m.setPercentComplete(1.0F);
	    }
	}

    /*  Replace every character outside a safe set with a numeric XML
        entity. */

    private static final String encodeString(String s) {
	// Escapes any char outside letters, digits and the listed punctuation as a decimal entity, so
	// "<", ">", "&", newline and non-ASCII never appear raw; e.g. "a&b" becomes "a&#38;b" and "é"
	// becomes "&#233;". Each UTF-16 unit is escaped separately, so a surrogate pair yields two
	// entities.
	StringBuffer theString = new StringBuffer();
	char userChar;
	int cChar, i;

	for (i=0; i < s.length(); i++) {
	    userChar = s.charAt(i);
            if ( (userChar >= 'a' && userChar <= 'z') ||
                 (userChar >= 'A' && userChar <= 'Z') ||
                 (userChar >= '0' && userChar <= '9') ||
                 (" \"\';:,?-_=+\\|./!@#$%^*()[]{}".indexOf(userChar) >= 0) ) {
	        theString.append(userChar);
	    } else {
	        cChar = userChar;
		theString.append("&#");
		theString.append(String.valueOf(cChar));
			theString.append(';');
	    }
	}
		return theString.toString();
    }

    /**
     * Writes the opening tag on its own line at the current depth, then deepens the indent for
     * everything nested inside.
     */
    private final void writeBeginSection(String s) throws IOException {
	out.write(indent);
	out.write("<");
	out.write(s);
		out.write(">\n");
	indent = indent + ' ';
    }

    private final void writeEndSection(String s) throws IOException {
	// Drops one space before writing, so the close tag lines up with its open tag; with no
	// matching begin, the empty indent makes substring throw.
	indent = indent.substring(0, indent.length()-1);
		out.write(indent);
	out.write("</");
	out.write(s);
		out.write(">\n");
    }

    private final void writeAmtTag(String tag, CurrencyType ct, long val)
			throws IOException {
	// The amount text comes from the given currency's format call, so the same raw value can
	// render differently per currency.
	writeTag(tag, ct.format(val, '.'));
    }

	private final void writeDateTag(String tag, int val)
			throws IOException {
	// An int-encoded date is converted through DateUtil to a long, then printed as four-digit
	// year, month and day joined by dots.
	writeTag(tag, dtFormat.format(DateUtil.convertIntDateToLong(val)));
	}

	private final void writeDateTimeTag(String tag, long dt)
			throws IOException {
		// dt is treated as epoch milliseconds; the output includes time down to milliseconds.
		writeTag(tag, dttmFormat.format(new Date(dt)));
	}

    private final void writeTag(String tag, boolean val) throws IOException {
        // Booleans become the single letters Y or N.
        writeTag(tag, val ? "Y" : "N");
    }

    private final void writeTag(String tag, String val) throws IOException {
	out.write(indent);
	out.write("<");
	out.write(tag);
	out.write(">");
	out.write(encodeString(val));
	out.write("</");
	out.write(tag);
		out.write(">\n");
    }

    private final void writeTag(String tag, int val) throws IOException {
	writeTag(tag, String.valueOf(val));
    }

	private final void writeTag(String tag, double val) throws IOException {
    	// Doubles such as rates go through StringUtils.formatRate with '.' as the separator
    	// argument, not through String.valueOf.
    	writeTag(tag, StringUtils.formatRate(val, '.'));
    }

    /*  Write out all the currencies. */

    private void writeCurrencies(AccountBook book) throws Exception {
		CurrencyTable currencyTable = book.getCurrencies();
		synchronized(currencyTable)
		{
			writeBeginSection("CURRENCYLIST");
			// The base currency is written first, and the loop skips it by reference, so it
			// appears exactly once.
			CurrencyType baseType = currencyTable.getBaseType();
			writeCurrency(baseType);
			for (CurrencyType ct : currencyTable.getAllCurrencies()) {
				if (ct != baseType) {
					writeCurrency(ct);
				}
			}
			writeEndSection("CURRENCYLIST");
		}
    }

	private void writeCurrency(CurrencyType ct) throws Exception
	{
    	// Locked per currency so its fields, history and splits are read together.
    	synchronized (ct)
    	{
			writeBeginSection("CURRENCY");

			writeTag("CURRID", ct.getID());
			writeTag("CURRCODE", ct.getIDString());
			writeTag("NAME", ct.getName());
			writeTag("RAWRATE", ct.getRawRate());
			writeTag("DECPLACES", ct.getDecimalPlaces());
			writeTag("PREFIX", ct.getPrefix());
			writeTag("SUFFIX", ct.getSuffix());
			writeTag("TICKER", ct.getTickerSymbol());
			writeDateTag("EFFECTVDATE", ct.getEffectiveDateInt());
			writeTag("CURRTYPE", ct.getCurrencyType().code());

			/*  Write out the currency exchange rate history, skipping
				undated entries. */

			writeBeginSection("CURRHIST");
			int histIdx = 0;
			int splitIdx = 0;
			for (CurrencySnapshot snap : ct.getSnapshots())
			{
				// A null snapshot ends the history at once; later entries are not written.
				if (snap == null) {
					break;
				}
				long dt = snap.getDate();
				// Snapshots with a zero date are skipped but the loop continues.
				if (dt == 0)
				{
					continue;
				}
				writeBeginSection("CURRSNAP");
				writeDateTag("DATE", snap.getDateInt());
				writeTag("USERRATE", snap.getRate(null));
				writeTag("VOLUME", snap.getDailyVolume());
				writeTag("LOW", snap.getDailyLow(null));
				writeTag("HIGH", snap.getDailyHigh(null));
				writeEndSection("CURRSNAP");
			}
			writeEndSection("CURRHIST");

			/* Same thing with the security splits */

			writeBeginSection("CURRSPLITS");
			for (CurrencySplit split : ct.getSplits())
			{
				// Unlike the history, a null split is only skipped, not a stop.
				if (split == null) continue;
				long dt = split.getDate();
				if (dt == 0) {
					continue;
				}
				writeBeginSection("CURRSPLIT");
				writeDateTag("DATE", split.getDateInt());
				writeTag("RATIO", split.getSplitRatio());
				writeTag("OLDSHARES", split.getOldShares());
				writeTag("NEWSHARES", split.getNewShares());
				writeEndSection("CURRSPLIT");
			}
			writeEndSection("CURRSPLITS");

			// Sync info goes into the same TAGS/TAG/KEY/VAL structure used for transactions and
			// reminders.
			writeTags(ct.getSyncInfo());
			writeEndSection("CURRENCY");
    	}
	}

	private void writeTags(SyncRecord tags) throws Exception
	{
    	writeBeginSection("TAGS");
    	// Keys are cast to String, so every key in the record must be a String or this throws
    	// ClassCastException.
    	Iterator i = tags.keySet().iterator();
    	while (i.hasNext())
    	{
    		String key = (String)i.next();
    		String val = tags.getString(key, null);
    		// Keys with no string value are dropped rather than written with an empty VAL.
    		if (val == null) continue;

    		writeBeginSection("TAG");
    		writeTag("KEY", key);
    		writeTag("VAL", val);
    		writeEndSection("TAG");
    	}
    	writeEndSection("TAGS");
	}

    private void writeAccount(Account account) throws Exception {
    	writeBeginSection("ACCOUNT");
    	synchronized (account)
    	{
			// Each account type maps to one letter; for example, CREDIT_CARD becomes C and
			// INVESTMENT becomes V.
			switch (account.getAccountType()) {
				case ROOT: writeTag("TYPE", "R");
					break;
				case BANK: writeTag("TYPE", "B");
					break;
				case CREDIT_CARD:
					writeTag("TYPE", "C");
					break;
				case INVESTMENT:
					writeTag("TYPE", "V");
					break;
				case SECURITY:
					writeTag("TYPE", "S");
					break;
				case ASSET: writeTag("TYPE", "A");
					break;
				case LIABILITY:
					writeTag("TYPE", "Y");
					break;
				case LOAN: writeTag("TYPE", "L");
					break;
				case EXPENSE:
					writeTag("TYPE", "E");
					break;
				case INCOME: writeTag("TYPE", "I");
					break;
				// An unrecognized type is logged to stderr and written as "?" rather than aborting
				// the save.
				default:
					System.err.println("Got unidentified account: " + account + " acct type=" + account.getAccountType());
					writeTag("TYPE", "?");
					break;
			}
			CurrencyType ct = account.getCurrencyType();

			writeTag("NAME", account.getAccountName());
	    	writeTag("ACCTID", account.getAccountNum());
	    	writeTag("CURRID", ct.getID());
			// The starting balance is formatted with the account's own currency, the one named by
			// CURRID above.
			writeAmtTag("STARTBAL", ct, account.getStartBalance());

			// store any extra parameters of the account
			writeBeginSection("ACCTPARAMS");
			for (String key: account.getParameterKeys()) {
				writeBeginSection("PARAM");
				writeTag("KEY", key);
				// A key with no value is written with an empty VAL.
				writeTag("VAL", account.getParameter(key, ""));
				writeEndSection("PARAM");
			}
			writeEndSection("ACCTPARAMS");

			/*  Now write all the sub-account data out in their own sections. */

			writeBeginSection("SUBACCOUNTS");
			// Recurses depth-first, so sub-accounts are nested inside their parent's SUBACCOUNTS
			// and the parent's lock stays held while children are written.
			for (int i = 0; i < account.getSubAccountCount(); ++i) {
				writeAccount(account.getSubAccount(i));
			}
			writeEndSection("SUBACCOUNTS");
		}
        writeEndSection("ACCOUNT");
    }

    private void writeReminders(AccountBook book) throws Exception
    {
    	writeBeginSection("REMINDERS");

    	ReminderSet reminderSet = book.getReminders();
    	synchronized(reminderSet)
    	{
	        for (Reminder r : reminderSet.getAllReminders()) {
	        	writeReminder(r);
	        }
    	}

    	writeEndSection("REMINDERS");
    }

    private void writeReminder(Reminder reminder) throws Exception
    {
    	synchronized(reminder)
    	{
	    	writeBeginSection("REMINDER");

	    	String typeStr;
	    	Reminder.Type reminderType = reminder.getReminderType();
	    	// Every type other than TRANSACTION, including NOTE, is labeled BASIC here.
	    	if (reminderType == Reminder.Type.TRANSACTION)
	    	{
                typeStr = "TXN";
	    	}
	    	else
	    	{
                typeStr = "BASIC";
	    	}
	    	writeTag("TYPE", typeStr);

	    	writeTag("RMDRID", reminder.getId());
			writeTag("DESC", reminder.getDescription());
			writeDateTag("STARTDT", reminder.getInitialDateInt());
			writeDateTag("ACKDT", reminder.getDateAcknowledgedInt());
			writeDateTag("LASTDT", reminder.getLastDateInt());

			writeBeginSection("WEEKLY");
			int tmp[] = reminder.getRepeatWeeklyDays();
	    	// A null weekly-days array just leaves WEEKLY empty.
	    	for (int i=0; tmp != null && i<tmp.length; i++)
	    	{
	    		switch(tmp[i])
	    		{
	    			case Calendar.SUNDAY:
	    				writeTag("DAYOFWEEK", "SU");
	    				break;
	    			case Calendar.MONDAY:
	    				writeTag("DAYOFWEEK", "MO");
	    				break;
	    			case Calendar.TUESDAY:
	    				writeTag("DAYOFWEEK", "TU");
	    				break;
	    			case Calendar.WEDNESDAY:
	    				writeTag("DAYOFWEEK", "WE");
	    				break;
	    			case Calendar.THURSDAY:
	    				writeTag("DAYOFWEEK", "TH");
	    				break;
	    			case Calendar.FRIDAY:
	    				writeTag("DAYOFWEEK", "FR");
	    				break;
	    			case Calendar.SATURDAY:
	    			// Values outside Calendar's SUNDAY..SATURDAY fall through to SA as well.
	    			default:
	    				writeTag("DAYOFWEEK", "SA");
	    				break;
	    		}
	    	}

	    	String weeklyMod;
	    	// Modifiers 1 to 6 map to named occurrences, for example 6 gives EVERY_LAST; any other
	    	// value, such as 0, gives plain EVERY.
	    	switch (reminder.getRepeatWeeklyModifier())
	    	{
	    		case 1:
	    			weeklyMod = "EVERY_FIRST";
	    			break;
	    		case 2:
	    			weeklyMod = "EVERY_SECOND";
	    			break;
	    		case 3:
	    			weeklyMod = "EVERY_THIRD";
	    			break;
	    		case 4:
	    			weeklyMod = "EVERY_FOURTH";
	    			break;
	    		case 5:
	    			weeklyMod = "EVERY_FIFTH";
	    			break;
	    		case 6:
	    			weeklyMod = "EVERY_LAST";
	    			break;
	    		default:
	    			weeklyMod = "EVERY";
	    			break;
	    	}
	    	writeTag("WEEKLYMOD", weeklyMod);

			writeEndSection("WEEKLY");

			writeBeginSection("MONTHLY");
			// The same array variable is reused for the monthly day numbers, each written as a DAY
			// tag.
			tmp = reminder.getRepeatMonthly();
	    	for (int i=0; tmp != null && i<tmp.length; i++)
	    	{
				writeTag("DAY", tmp[i]);
			}
			writeEndSection("MONTHLY");

			writeTag("DAILY", reminder.getRepeatDaily());
			writeTag("YEARLY", reminder.getRepeatYearly());

	    	// Transaction reminders embed a full PTXN section, and note reminders write their
	    	// memo.
	    	if (reminderType == Reminder.Type.TRANSACTION)
	    	{
				writeParentTxn(reminder.getTransaction());
	    	}
	    	else if (reminderType == Reminder.Type.NOTE)
	    	{
				writeTag("NOTE", reminder.getMemo());
			}
			else
			{
				// Any other type aborts the whole save here. The REMINDER section is left open,
				// and writeAccounts still closes the stream.
				throw new Exception("Invalid reminder type: " + reminderType);
			}

			writeTags(reminder.getTags());
			writeEndSection("REMINDER");
    	}
    }

    private void writeTransactions(AccountBook book, StatusMonitor m)
                throws Exception {
	float currPos = 0.11F;
    long count = 0;

    	writeBeginSection("TXNS");

		TransactionSet transactionSet = book.getTransactionSet();
		// advance the progress by one percent for every 1/80 of the transactions
		long interval = transactionSet.getTransactionCount() / 80;

		synchronized(transactionSet)
		{

			int i = 0;
			for (AbstractTxn txn : transactionSet.iterableTxns()) {
				// The count includes transactions the filter later skips, so progress tracks the
				// whole set.
				if (++count >= interval) {
					currPos += 0.01F;
					m.setPercentComplete(currPos);
					count = 0;
				}
				// When the inherited filter is set, only transactions it contains are written.
				if (filter != null && !filter.containsTxn(txn)) {
					continue;
				}

				// Only ParentTxn entries are written at the top level; splits appear inside their
				// parent's SPLITS section.
				if (txn instanceof ParentTxn) {
					writeParentTxn((ParentTxn) txn);
				}
			}
		}

		writeEndSection("TXNS");
		// Progress jumps to 0.91 regardless of how far the per-interval steps reached.
		m.setPercentComplete(0.91F);
	}

    /**
     * Status 20 gives "X", 40 gives a space, and any other byte gives lowercase "x".
     */
    public static final String statusByteToStr(byte status) {
	switch (status) {
	case 20:
	    return "X";
	case 40:
	    return " ";
	default:
	    return "x";
	}
    }

    public void writeParentTxn(ParentTxn txn) throws Exception {
	int count;
	CurrencyType curr;

    	synchronized (txn)
    	{
			// The parent account's currency is passed to every split so each PARENTAMT is
			// formatted in it.
			curr = txn.getAccount().getCurrencyType();
			writeBeginSection("PTXN");

			writeTag("TXNID", txn.getOldTxnID());
			writeTag("ACCTID", txn.getAccount().getAccountNum());
			writeTag("DESC", txn.getDescription());
			writeTag("STATUS", statusByteToStr(txn.getStatus()));
			writeDateTag("DATE", txn.getDateInt());

			// The entry time is written with millisecond precision, while DATE and TAXDATE are
			// day-only.
			writeDateTimeTag("DTENTERED", txn.getDateEntered());

			writeDateTag("TAXDATE", txn.getTaxDateInt());
			writeTag("CHECKNUM", txn.getCheckNumber());
			writeTag("MEMO", txn.getMemo());

			writeTags(txn.getTags());
			writeBeginSection("SPLITS");
			count = txn.getSplitCount();

			// Splits are written in index order, 0 up to getSplitCount().
			for (int i = 0; i < count; ++i) {
			    writeSplit(txn.getSplit(i), curr);
			}

			writeEndSection("SPLITS");
			writeEndSection("PTXN");
		}
    }

    private void writeSplit(SplitTxn txn, CurrencyType parentCurr)
							throws Exception {
    	synchronized (txn)
    	{
			writeBeginSection("STXN");

			writeTag("TXNID", txn.getOldTxnID());

			Account acct = txn.getAccount();
			if (acct != null) {
			    writeTag("ACCTID", acct.getAccountNum());
			} else {
			    // A split without an account is logged, and its ACCTID tag is left out rather than
			    // failing the save.
			    System.err.println("Error: null account for split: " + txn);
			}
			writeTag("DESC", txn.getDescription());
			// The parent amount uses the parent's currency, while SPLITAMT below uses the split
			// account's own currency.
			writeAmtTag("PARENTAMT", parentCurr, txn.getParentAmount());

			// Like ACCTID, SPLITAMT is left out when the split has no account.
			if (acct != null)
			    writeAmtTag("SPLITAMT", acct.getCurrencyType(), txn.getValue());
			// The raw rate is written through the double overload, so it goes through formatRate.
			writeTag("RAWRATE", txn.getRate());
			writeTag("STATUS", statusByteToStr(txn.getStatus()));

			writeTags(txn.getTags());
			writeEndSection("STXN");
		}
    }
}
