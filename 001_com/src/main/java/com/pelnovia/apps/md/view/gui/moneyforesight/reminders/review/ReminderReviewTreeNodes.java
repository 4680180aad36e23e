package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.AmountAndCountAccumulator;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumAccumulator;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;

/**
 * Instantiates a {@link ReminderReviewTreeNode} graph based on an account book.
 */
public final class ReminderReviewTreeNodes {

    // Accept only transactions from certain account types.
    private final Predicate<Txn> txnPredicate = txn -> {
        // Accepts only transactions in expense, income, loan or liability accounts; used only for
        // the reminder sums.
        Account.AccountType accountType = txn.getAccount().getAccountType();
        return accountType == Account.AccountType.EXPENSE ||
                accountType == Account.AccountType.INCOME ||
                accountType == Account.AccountType.LOAN ||
                accountType == Account.AccountType.LIABILITY;
    };

    private ReminderReviewTreeNode rootNode;

    /**
     * A null book clears the root node, after which getBaseCurrency throws NullPointerException.
     */
    void reset(AccountBook accountBook, int startDate, int endDate, Set<String> includedCategoryIds) {
        if (accountBook == null) {
            // There is no account book.
            rootNode = null;
        } else {
            // Get the root account.
            Account rootAccount = accountBook.getRootAccount();

            // Get the reminders from the account book.
            ReminderSet reminders = accountBook.getReminders();

            // Get the sum results for the given period of time.
            TransactionSumResult pastTxnSumSumResult =
                    sumPastTransactions(accountBook, startDate, endDate);

            // Get the reminder sum result for the given period of time.
            TransactionSumAccumulator reminderTransactionConsumer =
                    new TransactionSumAccumulator(txnPredicate);
            // Reminders are walked over the same start and end dates as the past transactions so
            // both sums cover one period.
            PastReminderProcessor.processPastReminders(reminders, startDate, endDate,
                    reminderTransactionConsumer);
            TransactionSumResult reminderTransactionSumResult =
                    reminderTransactionConsumer.getResult();

            // Create the root node.
            rootNode = new ReminderReviewTreeNode(rootAccount,
                    pastTxnSumSumResult,
                    reminderTransactionSumResult,
                    includedCategoryIds);
        }
    }

    /**
     * The per account map is filled but not returned; only the accumulator's result leaves this
     * method. This accumulator is built without the account type filter.
     */
    private TransactionSumResult sumPastTransactions(AccountBook accountBook, int startDate,
            int endDate) {
        // Create a consumer to handle the result of every transaction.
        TransactionSumAccumulator pastTransactionConsumer = new TransactionSumAccumulator();

        // Create a concurrent map of account UUID -> sum result.
        ConcurrentMap<String, AmountAndCountAccumulator> txnSumByAccountId =
                new ConcurrentHashMap<>();

        // Create a search for all past matching transactions.
        TransactionSet transactionSet = accountBook.getTransactionSet();
        // The search covers the same start and end dates passed to the reminder walk.
        DateRange dateRange = new DateRange(startDate, endDate);
        TxnSearch search = TxnUtil.getSearch(dateRange);
        List<Txn> matchingTransactions = transactionSet.getListOfTxnNodes(search);

        // Walk through the transactions and sum the value of the transactions for the account each
        // one is related to.
        matchingTransactions.forEach(txn -> {
            // Find the account.
            Account account = txn.getAccount();
            String uuid = account.getUUID();
            long value = txn.getValue();

            // Get or create a sum object for the given account.
            AmountAndCountAccumulator sum = getOrCreateSumFor(uuid, txnSumByAccountId);
            sum.add(value);

            // Tell the consumer that we processed the given transaction.
            pastTransactionConsumer.accept(txn);
        });

        return pastTransactionConsumer.getResult();
    }

    /**
     * Returns the one accumulator stored for the account, creating it once; putIfAbsent keeps a
     * single shared instance even if two threads race.
     */
    private AmountAndCountAccumulator getOrCreateSumFor(String accountId,
            ConcurrentMap<String, AmountAndCountAccumulator> sumByAccountId) {
        // Try to get a sum object for the given account.
        AmountAndCountAccumulator existingSum = sumByAccountId.get(accountId);
        if (existingSum != null) {
            // This value already exists. Return it.
            return existingSum;
        }

        // Create a new sum object.
        AmountAndCountAccumulator newSum = new AmountAndCountAccumulator();

        // Add it to the map via atomic operation. If this value is not present, we should return
        // it.
        AmountAndCountAccumulator sumCreatedByDifferentThread =
                sumByAccountId.putIfAbsent(accountId, newSum);
        if (sumCreatedByDifferentThread != null) {
            // Another thread created this object in the meantime. Return that one.
            return sumCreatedByDifferentThread;
        }

        // We were able to create the object placed into the map. Return it.
        return newSum;
    }

    public ReminderReviewTreeNode getRootNode() {
        return rootNode;
    }

    public CurrencyType getBaseCurrency() {
        return rootNode.getBaseCurrency();
    }

}
