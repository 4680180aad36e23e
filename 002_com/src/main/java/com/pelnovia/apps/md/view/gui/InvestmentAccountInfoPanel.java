/*
 * Builds the property editor for an investment account and writes the edited values back to that
 * account. The constructor reads each value from the account and creates a widget for it. It then
 * appends labeled rows to the inherited fields list and calls reloadFields. saveEdits copies the
 * widget values back, starting with the currency, so a rejected currency change stops before
 * anything else is written. While the panel is open, a change in the currency combo retypes the
 * start balance field through itemStateChanged, and goneAway passes the shutdown on to the
 * category selector.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Panel that allows editing of the properties of an investment account.
 */
public class InvestmentAccountInfoPanel extends AccountInfoPanel implements ItemListener {
  private Account account;
  
  private JTextField accountNameField;
  private JTextField accountNumberField;
  private JTextField accountBankNameField;
  private JTextField websiteField;
  private JTextArea commentsField;
  private JCurrencyField startBalanceField;
  private JComboBox currencyChoice;
  private CurrencyModel currencyModel;
  private AccountSelector defaultCategoryChoice;
  
  private JCheckBox isInactiveCheckbox;
  private CurrencyTable currencyTable;
  private char dec;
  private char groupChar;
  private JDateField startDateField;
  private JCheckBox hideIfZeroCheckbox;

  public InvestmentAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
    super(mdGUI, accountToEdit, isCreating);
    this.account = accountToEdit;

    AccountBook book = this.account.getBook();
    currencyTable = book.getCurrencies();
    dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // The grouping separator is always the opposite of the decimal character: '.' when the decimal
    // is ',', and ',' for anything else.
    groupChar = dec == ',' ? '.' : ',';
    long cd = this.account.getCreationDate();
    // A zero creation date counts as unset and is replaced by today's date with the time of day
    // stripped.
    if (cd == 0) {
      cd = Util.stripTimeFromDate(System.currentTimeMillis());
    }
    startDateField = new JDateField(mdGUI);
    startDateField.setDate(new Date(cd));
    accountNameField = new JTextField(this.account.getAccountName(), 15);
    commentsField = new JTextArea(3, 20);
    commentsField.setText(this.account.getComment());
    accountNumberField = new JTextField(this.account.getInvestAccountNumber(), 15);
    accountBankNameField = new JTextField(this.account.getInstitutionName(), 15);
    websiteField = new JTextField(this.account.getParameter("account_url", "https://"), 50 );
    isInactiveCheckbox = new JCheckBox( mdGUI.getStr( "account_is_inactive" ), this.account.getAccountIsInactive() );
    hideIfZeroCheckbox = new JCheckBox(mdGUI.getStr("hide_on_hp"), this.account.getHideOnHomePage());
    // The selector offers only income and expense accounts, shown by full name, and rejects null
    // and any descendant of this account, so the default category can never be one of its own
    // sub-accounts.
    defaultCategoryChoice = new AccountSelector(mdGUI, book.getRootAccount(),
        new AcctFilter() {
          @Override
          public String format(Account acct) {
            return acct.getFullAccountName();
          }
  
          @Override
          public boolean matches(Account acct) {
            if (acct == null) return false;
            if (acct.isDescendantOf(account)) return false;  // exclude sub-accounts of this account
            switch (acct.getAccountType()) {
              case EXPENSE:
              case INCOME:
                return true;
              default:
                return false;
            }
          }
        }, AccountUtil.getDefaultCategoryForAcct(this.account));
    defaultCategoryChoice.setTypeable(false);
    currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox<>(currencyModel);
    currencyModel.setSelectedItem(this.account.getCurrencyType());
    // The currency is locked only when editing an existing account that already has transactions;
    // new accounts and accounts without transactions can still change it.
    if (!isCreatingAccount() && book.getTransactionSet().hasTxnsForAccount(this.account) ) {
      // disable changing the currency if there are already txns for this account
      currencyChoice.setEnabled(false);
    }
    else {
      // allow currency type to be changed
      currencyChoice.setEnabled(true);
    }
    // The balance field takes the combo's initial selection, which is the account's current
    // currency, so the starting amount is parsed and shown in that currency.
    startBalanceField = new JCurrencyField((CurrencyType) currencyModel.getSelectedItem(), currencyTable,
                                            dec, groupChar);
    startBalanceField.setValue(this.account.getUserStartBalance());
    startBalanceField.updatePreferences(mdGUI.getPreferences());
    // A stored default category wins; without one, the selector falls back to its own default
    // choice.
    Account defaultCategory = accountToEdit.getDefaultCategory();
    if (defaultCategory == null) {
        defaultCategoryChoice.selectDefaultAccount();
    } else {
        defaultCategoryChoice.setSelectedAccount(defaultCategory);
    }
    int currentY = 0;
    // Rows are added in display order. The currency row is shown only when multi-currency is
    // enabled, but the combo is still read by saveEdits either way.
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"), accountNameField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "bank_name"), accountBankNameField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"account_number"), accountNumberField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"report_begindate"), startDateField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"start_bal"), startBalanceField));
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"currency_type"), currencyChoice));
    }
    fields.add(new LabeledField(null, hideIfZeroCheckbox));
    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"default_category"), defaultCategoryChoice));
    LabeledField comments;
    fields.add(comments = new LabeledField(UiUtil.getLabelText(mdGUI,"sec_comments"), new JScrollPane(commentsField)));
    // Only the comments row is marked to fill height.
    comments.fillHeight = true;
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI,"account_url"), websiteField));
    reloadFields();
    // The listener is attached only after the initial currency is set at construction, so that
    // setup does not trigger updateCurrencySetting.
    currencyChoice.addItemListener(this);
    setSize(getPreferredSize());
  }

  /**
   * Start at the account name field when displayed.
   */
  public void requestFocus() {
    accountNameField.requestFocus();
  }

  /**
   * Save the edited values back to the underlying Account object in the book.
   */
  public boolean saveEdits() {
    try {
      // The currency is set first; if the account rejects it, an error is shown and false is
      // returned, leaving every other property unchanged.
      account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
    } catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
      return false;
    }
    account.setAccountName(accountNameField.getText());
    account.setInvestAccountNumber(accountNumberField.getText());
    account.setInstitutionName(accountBankNameField.getText());
    account.setStartBalance(startBalanceField.getValue());

    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
    account.setCreationDate(startDateField.getDate().getTime());
    account.setComment(commentsField.getText());
    account.setParameter("account_url", websiteField.getText());
    // The account is always reparented to the root, and after the rename the parent's children are
    // re-sorted.
    account.setParentAccount(account.getRootAccount());
    account.setDefaultCategory(defaultCategoryChoice.getSelectedAccount());
    account.getParentAccount().sortAccounts();
    return true;
  }
  /**
   * Keeps the start balance field's currency in step with the combo selection.
   */
  private void updateCurrencySetting() {
    startBalanceField.setCurrencyType( (CurrencyType)currencyChoice.getSelectedItem() );
  }

  public void itemStateChanged(ItemEvent evt) {
    // Only events from the currency combo are acted on.
    if ( evt.getSource() == currencyChoice ) {
      updateCurrencySetting();
    }
  }
  public void goneAway() {
    defaultCategoryChoice.goneAway();
  }
}
