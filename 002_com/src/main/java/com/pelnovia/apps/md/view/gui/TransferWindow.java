/*
 * Dialog that asks for a counterpart account and a date for a transfer of a fixed amount out of
 * the given account. buttonPressed records whether the user confirmed and closes the dialog. The
 * caller then reads wasCanceled and, on confirmation, calls getTransferTxn. That method reads the
 * chosen account and date and builds a parent transaction in the chosen account, with one split
 * against the given account. The amount is converted between the two accounts' currencies only
 * when the transaction is built, not when the dialog opens.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class TransferWindow extends SecondaryDialog implements OKButtonListener {
    private Account account;
    private PelnoviaGUI mdGUI;
    private Account toAccount;
    private AccountSelector accountChoice;
    private JDateField dateField;
    /**
     * In the given account's currency units, as passed in; getTransferTxn converts it to the
     * counterpart's currency.
     */
    private long amount;
    /**
     * Starts true and becomes false only when buttonPressed accepts OK with an account selected.
     */
    private boolean wasCanceled = true;
    
    /** Creates a new instance of TransferWindow */
    public TransferWindow(PelnoviaGUI mdGUI, Frame parent, Account loanAccount, long amount) {
        super(mdGUI, parent, mdGUI.getStr("tfr_from_loan"), true);
        account = loanAccount;
        this.mdGUI = mdGUI;
        this.amount = amount;
        
        JPanel panel = new JPanel(new GridBagLayout());
        
        long cd = account.getCreationDate();
        // When the account's creation date is 0, today's date with the time of day stripped is
        // shown instead.
        if (cd==0) {
            cd = Util.stripTimeFromDate(System.currentTimeMillis());
        }
        dateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
        dateField.setDate(new Date(cd));
        
        // The chooser lists accounts under the given account's root, narrowed by the filter below.
        Account root = account.getRootAccount();
        accountChoice = new AccountSelector(mdGUI, root, new AcctFilter() {
            public String format(Account acct) {
                // The root entry is shown by its book's name rather than by an account path.
                if (acct.getAccountType() == Account.AccountType.ROOT) {
                    return acct.getBook().getName();
                } else {
                    return acct.getFullAccountName();
                }
            }

            // we allow any account of the listed types except the one we're currently operating on
            public boolean matches(Account acct) {
                if (acct == null)
                    return false;

                // Excluded so the transfer cannot name the given account as its own counterpart.
                if (acct == TransferWindow.this.account)
                    return false;

                switch (acct.getAccountType()) {
                    case BANK:
                    case CREDIT_CARD:
                    case INVESTMENT:
                    case EXPENSE:
                    case ASSET:
                    case LIABILITY:
                    case LOAN:
                        return true;
                    default:
                        return false;
                }
            }
        }, null);
        accountChoice.setTypeable(false);
        // Preselecting the first matching account opens the dialog with a selection when any
        // account matches; the selection can still be null, which getTransferTxn and buttonPressed
        // both check.
        accountChoice.selectFirstAccount();
        
        panel.add(new JLabel(mdGUI.getStr("account")+": "), GridC.getc(0,0).label());
        panel.add(accountChoice, GridC.getc(1,0).field());        

        panel.add(new JLabel(mdGUI.getStr("table_column_date") + ": "), GridC.getc(0,1).label());
        panel.add(dateField, GridC.getc(1,1).field());        
        
        panel.add(Box.createVerticalStrut(12), GridC.getc(1,2).wxy(1.0f, 1.0f));
        panel.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL), GridC.getc(0,3).colspan(2).fillx());

        panel.setBorder(new EmptyBorder(10,10,10,10));
        getContentPane().add(panel);
        
        AwtUtil.setupWindow(this, 4);
    }
    
    public boolean wasCanceled() {
        return this.wasCanceled;
    }
    
    public AbstractTxn getTransferTxn() {
        Account xfrAccount = accountChoice.getSelectedAccount();
        // With no account chosen the method beeps and returns null instead of a transaction, so
        // callers must check the result.
        if(xfrAccount == null) {
            mdGUI.beep();
            return null;
        }
        
        AccountBook book = account.getBook();
        int date = dateField.getDateInt();

        // compute the value from the amount and the exchange rate
        book.getCurrencies();
        // The amount is translated from the given account's currency to the chosen account's, and
        // the rate is derived from the two amounts: for example, amount 10000 and otherAmount 5000
        // give a raw ratio of 2.0 before Util.getAdjustedRate adjusts it.
        long otherAmount = CurrencyTable.convertValue(amount, account.getCurrencyType(), xfrAccount.getCurrencyType());
        double rate = Util.getAdjustedRate(otherAmount, amount, (double)amount/(double)otherAmount);
        // The parent belongs to the chosen account and uses the dialog date as both entered and
        // posted date; the current system time fills the next argument.
        ParentTxn txn = ParentTxn.makeParentTxn(
                book, // AccountBook root
                date, // int dateEntered
                date,  //int datePosted
                System.currentTimeMillis(),
                "", // String checkno
                xfrAccount, // Account bankAcct
                mdGUI.getStr("tfr_from_loan"), // String description
                "", // String memo
                -1L,
                (byte) 40); // byte status

        // The split books otherAmount against the given account, so the transfer joins the chosen
        // account (the parent's) with the given one.
        SplitTxn split = SplitTxn.makeSplitTxn(
                txn, // ParentTxn parentTxn
                otherAmount, // long amount
                rate, // double exchange rate - how many of the first currency does it take to buy 1 of the second currency
                account, // Account acct
                mdGUI.getStr("tfr_from_loan"), // String description
                -1L,
                (byte) 40); // byte status

        txn.addSplit(split);
        // The split, not the parent, is returned, after addSplit has attached it to the parent.
        return split;
    }
    
    public void buttonPressed(int answerCode) {
        // ANSWER_OK is OK and ANSWER_CANCEL is cancel. Any other code leaves the dialog open.
        if(answerCode == OKButtonPanel.ANSWER_OK) {
            Account xfrAccount = accountChoice.getSelectedAccount();
            // OK with no account selected beeps and leaves the dialog open, with wasCanceled
            // unchanged.
            if(xfrAccount == null) {
                mdGUI.beep();
                return;
            }

            wasCanceled = false;
            goAway();
        } else if(answerCode == OKButtonPanel.ANSWER_CANCEL) {
            wasCanceled = true;
            goAway();
        }
    }
    
}
