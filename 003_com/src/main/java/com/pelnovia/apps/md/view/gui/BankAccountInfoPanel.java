/*
 * Edit form for a bank account. The constructor copies the account's current values into Swing
 * fields, adds them as labelled rows to the inherited fields list and calls reloadFields.
 * saveEdits writes the values back, setting the currency first. While the form is open, a listener
 * on the currency combo keeps the start-balance field in that currency, and goneAway forwards to
 * both account selectors.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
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

public class BankAccountInfoPanel extends AccountInfoPanel implements ItemListener {

  private JTextField name;
  private JTextField accountNumber;
  private JTextField ofxID;
  private JTextField bankName;
  private JTextField website;
  private JTextArea comment;
  private JCurrencyField startBalance;
  private AccountSelector parentAccountChoice;
  private AccountSelector defaultCategoryChoice;
  private JComboBox currencyChoice;
  private JCheckBox isInactive;
  private JCheckBox hideOnHP;

  private CurrencyModel currencies;
  private JDateField startDate;

  private Account account;
  private CurrencyTable currencyTable;
  private char decimalChar;
  private char groupingChar;

  /**
   * Built by the inherited createCheckNumberField and saved together with the account in
   * saveEdits.
   */
  private final CheckNumSettingsField checkNumField;
  
  public BankAccountInfoPanel(Account theAccount, 
                              PelnoviaGUI mdGUI,
                              boolean isCreating) 
  {
    super(mdGUI, theAccount, isCreating);

    // set local fields
    account = theAccount;
    Account rootAcct = account.getRootAccount();
    currencyTable = theAccount.getBook().getCurrencies();
    decimalChar = mdGUI.getMain().getPreferences().getDecimalChar();
    // The grouping character is '.' only when the decimal character is ','; any other decimal
    // character gets ','.
    groupingChar = (decimalChar == ',' ? '.' : ',');

    // get date of creation
    int dtCreated = account.getCreationDateInt();
    // A creation date of 0 means none is stored, so the field falls back to
    // DateUtil.firstDayInYear applied to today's stripped date.
    if (dtCreated == 0) {
      dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());
    }

    // create the components and set data
    startDate = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    startDate.setDateInt(dtCreated);

    name = new JTextField(theAccount.getAccountName(), 15);

    comment = new JTextArea(3, 20);  // rows, columns
    comment.setText(account.getComment());
    comment.setWrapStyleWord(true);
    comment.setLineWrap(true);

    accountNumber = new JTextField(theAccount.getBankAccountNumber(), 15);
    ofxID = new JTextField(theAccount.getOFXBankID(), 15);
    website = new JTextField(account.getParameter("account_url", "https://"), 50);

    bankName = new JTextField(theAccount.getBankName(), 15);

    isInactive = new JCheckBox(mdGUI.getStrings().account_is_inactive, 
                               account.getAccountIsInactive());
    hideOnHP = new JCheckBox(mdGUI.getStrings().hide_on_hp, 
                             account.getHideOnHomePage());

    // Offers only income or expense categories that are not descendants of this account and are
    // not inactive themselves or through a parent; entries cannot be typed.
    defaultCategoryChoice =
        new AccountSelector(
            mdGUI,
            rootAcct,
            new AcctFilter() {
              public String format(Account acct) {
                return acct.getFullAccountName();
              }

              public boolean matches(Account acct) {
                if (acct == null) return false;
                if (acct.isDescendantOf(account)) return false;
                if (acct.getAccountOrParentIsInactive()) return false;
                switch (acct.getAccountType()) {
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

    // Offers only bank accounts or the root, leaving out descendants of this account; the root is
    // listed under the book's name. The initial rootAcct selection is replaced further down.
    parentAccountChoice =
        new AccountSelector(
            mdGUI,
            rootAcct,
            new AcctFilter() {
              public String format(Account acct) {
                if (acct.getAccountType() == Account.AccountType.ROOT)
                  return acct.getBook().getName();
                return acct.getFullAccountName();
              }

              public boolean matches(Account acct) {
                if (acct == null) return false;
                if (acct.isDescendantOf(account)) return false;
                switch (acct.getAccountType()) {
                  case BANK:
                  case ROOT:
                    return true;
                  default:
                    return false;
                }
              }
            },
            rootAcct);
    parentAccountChoice.setTypeable(false);

    currencies = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox<>(currencies);
    
    currencies.setSelectedItem(account.getCurrencyType());

    // prevent currency-editing if the acct has txns and we're editing
    // an account
    if (!isCreatingAccount() && rootAcct.getBook().getTransactionSet().hasTxnsForAccount(account)) {
      // New accounts always keep the currency editable; an existing account is locked only once it
      // has transactions.
      currencyChoice.setEnabled(false);
    } else {
      currencyChoice.setEnabled(true);
    }

    // create the start balance field in the selected currency
    startBalance =
        new JCurrencyField(
            (CurrencyType) currencies.getSelectedItem(),
            currencyTable,
            decimalChar,
            groupingChar);
    // The field was created in the currency selected above; later selections reach it through
    // itemStateChanged.
    startBalance.setValue(account.getUserStartBalance());
    startBalance.updatePreferences(mdGUI.getPreferences());

    Account parent = theAccount.getParentAccount();
    if (parent != null) parentAccountChoice.setSelectedAccount(parent);
    else parentAccountChoice.selectDefaultAccount();

    Account defaultCategoryAccount = theAccount.getDefaultCategory();
    if (defaultCategoryAccount == null) defaultCategoryChoice.selectDefaultAccount();
    else defaultCategoryChoice.setSelectedAccount(defaultCategoryAccount);

    // add the components to the array along with a text string to display
    fields.add(
        new LabeledField(
            UiUtil.getLabelText(mdGUI, "account_name"),
            name));

    fields.add(
        new LabeledField(
            UiUtil.getLabelText(mdGUI, "bank_name"),
            bankName));

    fields.add(
        new LabeledField(
            UiUtil.getLabelText(mdGUI, "report_begindate"),
            startDate));
    
    fields.add(
        new LabeledField(
            UiUtil.getLabelText(mdGUI, "start_bal"),
            startBalance));

    fields.add(
        new LabeledField(
            UiUtil.getLabelText(mdGUI, "account_number"),
            accountNumber));

    fields.add(
        new LabeledField(
            UiUtil.getLabelText(mdGUI, "ofx_bank_id"),
            ofxID));

    // Without multi-currency the combo gets no row, but saveEdits still stores its selection,
    // which is the account's current currency.
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      fields.add(
          new LabeledField(
              UiUtil.getLabelText(mdGUI, "currency_type"),
              currencyChoice));
    }

    // A null label leaves the checkbox as the whole row.
    fields.add(new LabeledField(null, hideOnHP));
    fields.add(new LabeledField(null, isInactive));

    fields.add(
        new LabeledField(
            UiUtil.getLabelText(mdGUI, "default_category"),
            defaultCategoryChoice));
    
    fields.add(
        new LabeledField(
            UiUtil.getLabelText(mdGUI, "parent_acct"), 
            parentAccountChoice));
    
    fields.add(checkNumField = createCheckNumberField());

    LabeledField comments = new LabeledField(
        UiUtil.getLabelText(mdGUI, "sec_comments"),
        new JScrollPane(comment));
    comments.fillHeight = true;
    fields.add(comments);

    fields.add(
        new LabeledField(
            UiUtil.getLabelText(mdGUI, "account_url"),
            website));
    // Runs once, after every row is in the fields list.
    reloadFields();

    // Registered only after the initial selection, so construction does not trigger a currency
    // update.
    currencyChoice.addItemListener(this);

    setSize(getPreferredSize());
  }

  public void requestFocus() {
    name.requestFocus();
  }

  // save the account-specific settings
  // in the account object
  public boolean saveEdits() {

    // The currency is set first: if setCurrencyType throws, an error is shown, false is returned
    // and no other field is written.
    try {
      account.setCurrencyType((CurrencyType) currencyChoice.getSelectedItem());
    } catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStrings().chg_curr_msg1);
      return false;
    }

    account.setAccountName(name.getText());
    account.setBankAccountNumber(accountNumber.getText());
    account.setOFXBankID(ofxID.getText());
    account.setParameter("account_url", website.getText().trim());
    account.setBankName(bankName.getText());
    account.setStartBalance(startBalance.getValue());
    account.setAccountIsInactive(isInactive.isSelected());
    account.setHideOnHomePage(hideOnHP.isSelected());
    account.setCreationDateInt(startDate.getDateInt());
    account.setComment(comment.getText());
    account.setParentAccount(parentAccountChoice.getSelectedAccount());
    account.setDefaultCategory(defaultCategoryChoice.getSelectedAccount());
    checkNumField.saveSettings();

    // Name or parent may have changed, so the parent's child accounts are sorted again.
    account.getParentAccount().sortAccounts();
    return true;
  }

  private void updateCurrencySetting() {
    startBalance.setCurrencyType((CurrencyType) currencyChoice.getSelectedItem());
  }

  /**
   * Fires for both deselection and selection; updateCurrencySetting reads the current selection,
   * so both events give the same result.
   */
  public void itemStateChanged(ItemEvent evt) {
    if (evt.getSource() == currencyChoice) {
      updateCurrencySetting();
    }
  }

  public void goneAway() {
	    parentAccountChoice.goneAway();
	    defaultCategoryChoice.goneAway();
  }
  
}
