/*
 * Builds and saves the edit form for an investment account. The constructor copies the account's
 * values into Swing fields and adds each field as a row to the inherited `fields` list. It then
 * calls `reloadFields` and starts listening to the currency combo box. When the currency selection
 * changes, `itemStateChanged` passes the new currency to the start-balance field. `saveEdits`
 * writes every field back to the account and re-sorts the parent's children. `goneAway` forwards
 * to the default-category selector.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Screen to edit an account's information and settings */

public class InvestmentAccountInfoPanel extends AccountInfoPanel implements ItemListener {
  private Account account;
  private AccountSelector defaultCategoryChoice;
  private JTextField accountNameField;
  private JTextField accountNumberField;
  private JTextField accountBankNameField;
  private JTextField websiteField;
  private JTextArea commentsField;
  private JCurrencyField startBalanceField;
  private JComboBox currencyChoice;
  private CurrencyModel currencyModel;
  private JCheckBox isInactiveCheckbox;
  private JDateField startDateField;
  private JCheckBox hideIfZeroCheckbox;
  private final CheckNumSettingsField checkNumField;
  
  private CurrencyTable currencyTable;
  /**
   * `dec` is the decimal separator taken from preferences. `groupChar` is set to the other of
   * comma and period: `dec` ',' gives '.', and any other `dec` gives ','.
   */
  private char dec, groupChar;

  public InvestmentAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
    super(mdGUI, accountToEdit, isCreating);
    account = accountToEdit;
    AccountBook book = account.getBook();
    currencyTable = book.getCurrencies();
    dec = mdGUI.getMain().getPreferences().getDecimalChar();
    groupChar = dec == ',' ? '.' : ',';

    int dtCreated = account.getCreationDateInt();
    // A creation date of 0 is treated as unset, and the field then shows the first day of the
    // current year as computed by `DateUtil`.
    if(dtCreated==0) {
    	dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());
    }
    startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    startDateField.setDateInt(dtCreated);    
    
    accountNameField = new JTextField(account.getAccountName(), 15);
    
    commentsField = new JTextArea(3, 20);
    commentsField.setText(account.getComment());
    commentsField.setWrapStyleWord(true);
    commentsField.setLineWrap(true);
    
    accountNumberField = new JTextField(account.getInvestAccountNumber(), 15);
    accountBankNameField = new JTextField(account.getInstitutionName(), 15);
    
    websiteField = new JTextField(account.getParameter("account_url", "https://"), 50);
    
    isInactiveCheckbox =
      new JCheckBox(mdGUI.getStr("account_is_inactive"), account.getAccountIsInactive());
    
    hideIfZeroCheckbox =
        new JCheckBox(mdGUI.getStr("hide_on_hp"), account.getHideOnHomePage());
    
    // The selector lists only income and expense accounts. It rejects null and any account for
    // which `isDescendantOf(account)` is true.
    defaultCategoryChoice =
      new AccountSelector(
          mdGUI,
          book.getRootAccount(),
          new AcctFilter() {
            public String format(Account acct) {
              return acct.getFullAccountName();
            }
            public boolean matches(Account acct) {
              if(acct==null) {
                return false;
              }               
              if(acct.isDescendantOf(account)) {
                return false;
              }
              switch(acct.getAccountType()) {
                case EXPENSE:
                case INCOME:
                    return true;
                default:
                    return false;                
              }
            }
          },
          AccountUtil.getDefaultCategoryForAcct(account));
    defaultCategoryChoice.setTypeable(false);
    
    currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox(currencyModel);
    currencyModel.setSelectedItem(account.getCurrencyType());
    // the currency can only be changed while the account has no transactions
    if (isCreatingAccount() || !book.getTransactionSet().hasTxnsForAccount(account)) {
      currencyChoice.setEnabled(true);
    } else {
      currencyChoice.setEnabled(false);
    }

    // This must come after `setSelectedItem` on the model, because the balance field takes its
    // currency from the current selection.
    startBalanceField = new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(),
                                           currencyTable, dec, groupChar);
    startBalanceField.setValue(account.getUserStartBalance());
    startBalanceField.updatePreferences(mdGUI.getPreferences());

    
    Account defaultCategory = accountToEdit.getDefaultCategory();
    // With no stored default category, the selector's `selectDefaultAccount` decides the
    // selection. Otherwise the stored category is selected.
    if(defaultCategory==null) {
      defaultCategoryChoice.selectDefaultAccount();
    } else {
      defaultCategoryChoice.setSelectedAccount(defaultCategory);
    }
    
    int currentY = 0;
    // Each row goes into the inherited `fields` list, and `reloadFields` runs only after all rows
    // are added.
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"), accountNameField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "bank_name"), accountBankNameField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_number"), accountNumberField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"), startDateField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "start_bal"), startBalanceField));
    // The currency row is shown only when multi-currency is enabled. The combo box still exists
    // either way and is always read by `saveEdits`.
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
    }
    checkNumField = createCheckNumberField();
    fields.add(checkNumField);
    fields.add(new LabeledField(null, hideIfZeroCheckbox));

    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "default_category"), defaultCategoryChoice));
    LabeledField comments = new LabeledField(UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField));
    // The comments row is the only row here marked to fill height.
    comments.fillHeight = true;
    fields.add(comments);
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_url"), websiteField));
    reloadFields();
    // The listener is registered after the initial currency has been selected, so building the
    // form does not trigger `updateCurrencySetting`.
    currencyChoice.addItemListener(this);
    setSize(getPreferredSize());
  }
  
  public void requestFocus() {
    accountNameField.requestFocus();
  }
  
  /**
   * The currency is written first. If `setCurrencyType` throws, an error message is shown, false
   * is returned, and none of the other fields are written.
   */
  public boolean saveEdits() {
    try {
      account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
    }
    catch (Exception exc) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
      return false;
    }
    
    account.setAccountName(accountNameField.getText());

    account.setInvestAccountNumber(accountNumberField.getText());
    account.setInstitutionName(accountBankNameField.getText());
    // The start balance is stored as entered, with no sign change.
    account.setStartBalance(startBalanceField.getValue());
    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
    
    account.setCreationDateInt(startDateField.getDateInt());

    account.setComment(commentsField.getText());
    account.setParameter("account_url", websiteField.getText());
    // An investment account is always placed directly under the root account. No parent is chosen
    // in this form.
    account.setParentAccount(account.getRootAccount());
    account.setDefaultCategory(defaultCategoryChoice.getSelectedAccount());
    checkNumField.saveSettings();
    // Re-sorting runs after the rename and reparenting, so the root's children reflect the new
    // name.
    account.getParentAccount().sortAccounts();
    return true;
  }

  private void updateCurrencySetting() {
    // This keeps the start-balance field formatting in the currency currently selected in the
    // combo box.
    startBalanceField.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
  }

  public void itemStateChanged(ItemEvent evt) {
    // Only events from the currency combo box are handled. Events from other sources are ignored.
    if (evt.getSource() == currencyChoice) {
      updateCurrencySetting();
    }
  }

  public void goneAway() {
    defaultCategoryChoice.goneAway();        
  }
}
