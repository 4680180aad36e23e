package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reader/parser for MD v4 format.
 */
public class MDV4DataReader implements DataReader {

    /** version of the data file this reader handles */
    public static final int     VERSION = 4;

    /** bank transaction type */
    private static final int    BANK_TRANSACTION_TYPE = 0;

    /** root account cache */
    private Account             rootAccount = null;

    /** repository for any transactions with no account */
    private Account             orphanParentAccount = null;

    /** book cache */
    private AccountBook         book = null;

    /** a wrapper for the book */
    private AccountBookWrapper  wrapper = null;


    /**
     * Read accounts in from a stream -- specially formatted binary file.
     *
     * @param  wrapper    preconfigured wrapper to be used
     * @param  in         source from which to read the data
     * @return            the root account of the newly allocated subtree
     * @exception Exception
     */
    @Override
	public Account readAccounts(AccountBookWrapper wrapper, InputStream in)
        throws Exception
    {
        // The book is kept in a field because the helper methods below all read from it.
        book = wrapper.getBook();

        DataInputStream inputStream;

        if (in instanceof DataInputStream) {
            inputStream = (DataInputStream)in;
        } else {
            inputStream = new DataInputStream(in);
        }

        CurrencyTable currencyTable = readCurrencies(inputStream);
        // The file holds currencies, then the account tree, then transactions, then reminders; the
        // read calls must follow that order.
        rootAccount = readAccount(null, inputStream, currencyTable);

        // Balance recalculation stays off while transactions and reminders load and is turned back
        // on at the end. If reading throws, it is left off.
        book.setRecalcBalances(false);

        readTransactions(inputStream);
        readReminders(inputStream);

        book.setRecalcBalances(true);

        return rootAccount;
    }

    /**
     * Reads a list of currencies from the binary data stream
     *
     * @param fin   data input stream to read the currency list from
     * @return      the currency table to contain all the parsed currencies
     * @exception Exception
     */
    private CurrencyTable readCurrencies(DataInputStream fin)
        throws Exception
    {
        String id;
        String name;
        double rate;
        int dec;
        String prefix;
        String suffix;
        String ticker;
        CurrencyType ct;
        CurrencyType.Type type;

        long numCurrencies = fin.readLong();
        CurrencyTable currencyTable = book.getCurrencies();

        for (int i = 0; i < numCurrencies; i++) {
			id = fin.readUTF();
			name = fin.readUTF();
			rate = fin.readDouble();
			dec = fin.readInt();
			prefix = fin.readUTF();
			suffix = fin.readUTF();
			ticker = fin.readUTF();

			// A currency with a non-blank ticker is loaded as a security.
			if (ticker.trim().length() > 0) {
				type = CurrencyType.Type.SECURITY;
			} else {
				type = CurrencyType.Type.CURRENCY;
			}

			ct =
				Legacy.makeCurrencyType(
					-1,
					id,
					name,
					rate,
					dec,
					prefix,
					suffix,
					ticker,
					Util.getStrippedDateInt(),
					type,
					currencyTable);

			// The first currency in the file becomes the base currency and is not added as an
			// ordinary type.
			if (i == 0) {
				currencyTable.setBaseType(ct);
			} else {
				currencyTable.addCurrencyType(ct);
			}
		} /* for */
        return currencyTable;
    }

    /**
     * Reconstruct an account tree subtree from an input stream
     * @param parentAccount parent account (null if root)
     * @param fin input stream to read from
     * @param currencyTable handle to currency table
     * @return root of subtree reconstructed
     */
    private Account
    readAccount(Account         parentAccount,
                DataInputStream fin,
                CurrencyTable   currencyTable)
        throws Exception
    {
        char type = fin.readChar();
        String name = fin.readUTF();
        int acctNum = fin.readInt();
        String parameterCurrencyID = fin.readUTF();
        int parameterCount = fin.readInt();
        Hashtable parameters = new Hashtable();

        for(int i=0; i<parameterCount; i++) {
            String key=fin.readUTF();
            String value=fin.readUTF();
            parameters.put(key, value);
        }

        Account account = null;
        CurrencyType currency
            = currencyTable.getCurrencyByIDString(parameterCurrencyID);
        if(type=='r') {
            account = Legacy.makeAccount(book,
				 name,
				 -1,
				 Account.AccountType.ROOT,
				 currency,
				 parameters,
				 null,
				 null,
				 0L);
        } else if(type=='b') {
            account = Legacy.makeBankAccount(book,
					     name,
					     acctNum,
					     currency,
					     parameters,
					     null,
					     parentAccount,
					     0L);
        } else if(type=='e') {
            account = Legacy.makeExpenseAccount(book,
						name,
						acctNum,
						currency,
						parameters,
						null,
						parentAccount);
        } else if(type=='i') {
            account = Legacy.makeIncomeAccount(book,
					       name,
					       acctNum,
					       currency,
					       parameters,
					       null,
					       parentAccount);
        } else if(type=='v') {
            account = Legacy.makeInvestmentAccount(book,
						   name,
						   acctNum,
						   currency,
						   parameters,
						   null,
						   parentAccount,
						   0L);
        } else {
            throw new Exception("Invalid account type: "+type);
        }
        if((rootAccount == null) &&
           (account.getAccountType()
            == Account.AccountType.ROOT))
        {
            // the first root account read becomes the master root account;
            // every account gets its account structure set up before it is
            // synced and before any sub-accounts are read
            rootAccount = account;
            // Only the first root account is stored as rootAccount; findAccount uses it as the
            // parent of the orphan container.
            rootAccount.ensureAccountStructure();
            book.setRecalcBalances(false);
        } else {
            account.ensureAccountStructure();
        }
        // Each account is synced before its sub-accounts are read, because they are read
        // recursively right after and link to it as parent.
        account.syncItem();

        int subAccountCount = fin.readInt();
        for(int i = 0; i < subAccountCount; i++) {
            readAccount(account, fin, currencyTable);
        }
        return account;
    }

    private void readReminders( DataInputStream fin) throws Exception {
        long numReminders = 0;
        try {
            // A stream that ends before the reminder count is taken to mean there are zero
            // reminders. An end of stream later, inside a reminder, still throws.
            numReminders = fin.readLong();
        } catch (EOFException e) {
            // no reminders
        }
        ReminderSet rset = book.getReminders();
        for (long i=0; i<numReminders; i++) {
            Reminder r = readReminder(fin);
            rset.addReminder(r);
        }
    }
    
    private Reminder readReminder( DataInputStream fin ) throws Exception {
        int type = fin.readInt();
        long id = fin.readLong();
        String description = fin.readUTF();
        long initialDate = fin.readLong();
        long ackDate = fin.readLong();
        long lastDate = fin.readLong();
        int dowCount = fin.readInt();
        int[] daysOfWeek = new int[dowCount];
        for(int i = 0; i < daysOfWeek.length; i++) {
            daysOfWeek[i] = fin.readInt();
        }
        int daysOfWeekModifier = fin.readInt();
        int domCount = fin.readInt();
        int[] daysOfMonth = new int[domCount];
        for(int i = 0; i < daysOfMonth.length; i++) {
            daysOfMonth[i] = fin.readInt();
        }
        int everyNDays = fin.readInt();
        boolean everyYear = fin.readBoolean();
        // The fields read above are shared by both reminder types. Type 0 is followed by a full
        // transaction record and type 1 by one more string, so the whole record has to be read
        // before type is checked.
        if (type == 0) {
            ParentTxn ptxn = readTransaction( fin );
            return Legacy.makeTransactionReminder( book, id, description, initialDate, ackDate, lastDate, daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, ptxn );
        } else if (type == 1) {
            // A basic reminder takes int dates, so the long dates are converted; a transaction
            // reminder takes them as longs.
            return Legacy.makeBasicReminder( book, id, description, DateUtil.convertLongDateToInt(initialDate), DateUtil.convertLongDateToInt(ackDate), DateUtil.convertLongDateToInt(lastDate), daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays, everyYear, fin.readUTF() );
        }
        throw new Exception("Invalid reminder type: "+type);
    }

    /**
     * Reads transactions
     *
     * @param  fin                          data input stream to read from
     * @exception  java.lang.Exception      ... on premature end of file or i/o error
     */
    private void readTransactions(DataInputStream fin) throws Exception {
        long numTransactions = fin.readLong();
        book.getTransactionSet();

        for (long i=0; i<numTransactions; i++) {
            ParentTxn txn = readTransaction(fin);
            if (txn != null) {
                txn.syncItem();
            }
        }
    }


    /**
     * Reconstruct a transaction from an input stream
     *
     * @param fin       input stream to read from
     * @return ParentTxn transaction parent or <code>null</code> for type 1 entries
     */
    private ParentTxn readTransaction(DataInputStream fin) throws Exception
    {
        int tType = fin.readInt();
        // Type 1 entries still use up their type word, but nothing more is read for them and they
        // produce no transaction.
        if (tType == 0) {
            return readParentTxn(fin);
        } else if (tType == 1) {
            // type 1 entries produce no transaction
            return null;
        }

        throw new Exception("Invalid transaction type: " + tType);
    }

    /**
     * Finds the account for a given account number, placing orphan
     * transactions into a single container account.
     *
     * @param acctID    account number to look for
     * @return          a valid account to load the transction into when
     *                  reading from MDV4
     */
    private final Account findAccount(int acctID) {
        Account acct = book.getAccountByNum(acctID);

        // no account with that number: use a single shared container
        // account for all such transactions rather than failing
        if (acct == null) {
            // The container is created only once and is shared by every transaction whose account
            // number is not found.
            if (orphanParentAccount == null) {
                System.err.println("Found orphan transaction, creating " +
                                   "container account");

                // any account type will do
                orphanParentAccount
                    = Legacy.makeBankAccount(
                        book, "???", -1, rootAccount.getCurrencyType(), null,
                        null, rootAccount, 0L);
                orphanParentAccount.syncItem();
            }
            acct = orphanParentAccount;
        }
        return acct;
    }

    /**
     * Reconstruct a parent from an input stream
     *
     * @param fin       input stream to read from
     * @return ParentTxn reconstructed parent transaction
     */
    private ParentTxn readParentTxn(DataInputStream fin) throws Exception {
        // This field must still be read so that the following fields line up with the stream.
        fin.readLong(); // unused
        int srcAcct = fin.readInt();
        int dstAcct = fin.readInt();
        String desc = fin.readUTF();
        char dstat = fin.readChar();
        char sstat = fin.readChar();
        long amount = fin.readLong();
        long date = fin.readLong();
        long dateEntered = fin.readLong();
        long taxableDate = fin.readLong();
        String checkNum = fin.readUTF();
        String memo = fin.readUTF();
        double rate = fin.readDouble();

        ParentTxn txn = ParentTxn.makeParentTxn(
            book,
            DateUtil.convertLongDateToInt(date),
            DateUtil.convertLongDateToInt(taxableDate),
            dateEntered, // saved time stamp
            checkNum,
            findAccount(dstAcct),
            desc,
            memo,
            -1L,
            MDV6DataReader.statusCharToByte(dstat)); //status

        int numSplits = fin.readInt();

        // A count of zero or less marks an old-style record whose single split comes from the
        // parent's own amount, rate and source account, so no split records follow.
        if (numSplits <= 0) { // old-style transaction
            txn.addSplit(SplitTxn.makeSplitTxn(txn,
                                     amount,
                                     rate,
                                     findAccount(srcAcct),
                                     desc,
                                     -1L,
                                     MDV6DataReader.statusCharToByte(sstat)));
        } else {
            for (int i=0; i<numSplits; i++) {
                readSplit(fin, txn);
            }
        }
        return txn;
    }

    private void readSplit( DataInputStream fin, ParentTxn txn )
        throws Exception
    {
        fin.readLong(); // unused
        int srcAcct = fin.readInt();
        double rate = fin.readDouble();
        String desc = fin.readUTF();
        long amount = fin.readLong();
        char cleared= fin.readChar();

        txn.addSplit(SplitTxn.makeSplitTxn(txn,
                                 amount,
                                 rate,
                                 findAccount(srcAcct),
                                 desc,
                                 -1L,
                                 MDV6DataReader.statusCharToByte(cleared)));
    }
}
