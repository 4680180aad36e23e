/*
 * Wraps one suggested Reminder as a row in the suggestions table. Most getters read through the
 * reminder's transaction each time they are called. The amount is the exception: it is converted
 * into the base currency once, in the constructor, and cached. The commit flag, which holds the
 * state of the apply tick box, is the only field that can change after construction.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;

public class SuggestedReminderTableRow
{
    private final Reminder reminder;
    private final String frequencyDescription;
    private final CurrencyType baseCurrency;
    private final Double amount;
    /**
     * Starts false, so a new row counts as unapplied until setCommit(true) is called.
     */
    private boolean commit;

    public SuggestedReminderTableRow(Reminder reminder,
                                     String frequencyDescription,
                                     CurrencyType baseCurrency)
    {
        this.reminder = reminder;
        this.frequencyDescription = frequencyDescription;
        this.baseCurrency = baseCurrency;
        // amount() reads both reminder and baseCurrency, so it has to run after those two fields
        // are assigned; a null reminder or base currency makes construction throw a
        // NullPointerException.
        this.amount = amount();
    }

    private Double amount()
    {
        ParentTxn parentTxn = reminder.getTransaction();
        // The value stays a long until the very end: it is converted from the account currency
        // into the base currency as a long, and only then turned into a double by the base
        // currency.
        long txnAmountInAccountCurrency = parentTxn.getValue();
        CurrencyType accountCurrencyType = parentTxn.getAccount().getCurrencyType();
        CurrencyType baseCurrencyType = baseCurrency;
        long txnAmountInBaseCurrencyAsLong =
                CurrencyUtil.convertValue(txnAmountInAccountCurrency, accountCurrencyType, baseCurrencyType);
        return baseCurrencyType.getDoubleValue(txnAmountInBaseCurrencyAsLong);
    }

    public Account getAccount()
    {
        return reminder.getTransaction().getAccount();
    }

    public String getReminderName()
    {
        return reminder.getDescription();
    }

    public String getAccountName()
    {
        return getAccount().getAccountName();
    }

    public Double getAmount()
    {
        return amount;
    }

    public int getInitialDate()
    {
        return reminder.getInitialDateInt();
    }

    public int getLastDate()
    {
        return reminder.getLastDateInt();
    }

    public String getCategoryId()
    {
        // The category id is the UUID of the account on split 0 only; other splits of the
        // transaction play no part.
        return reminder.getTransaction().getSplit(0).getAccount().getUUID();
    }

    public boolean getCommit()
    {
        return commit;
    }

    public void setCommit(boolean commit)
    {
        this.commit = commit;
    }

    public Reminder getReminder()
    {
        return reminder;
    }

    public String getFrequencyDescription()
    {
        return frequencyDescription;
    }
}
