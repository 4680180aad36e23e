/*
 * Builds the edit form for a bank account. The constructor copies the account's properties into
 * Swing fields and appends them as labeled rows to the inherited fields list. saveEdits later
 * writes the field values back to the same Account object. Two AccountSelectors limit the choices
 * for the default category and the parent account, and itemStateChanged keeps both currency amount
 * fields in the selected currency. goneAway releases the selectors when the panel is discarded.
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

public class BankAccountInfoPanel
extends AccountInfoPanel
implements ItemListener
{
  /**
   * The account being edited, also passed to super. saveEdits mutates it in place.
   */
  private Account account;

  private JTextField accountNameField;
  private JTextField accountNumberField;
  private JTextField ofxBankIDField;
  private JTextField accountBankNameField;
  private JTextField websiteField;

  private JTextArea commentsField;

  private JCurrencyField startBalanceField;
  private JCurrencyField adjustmentField;
  private AccountSelector parentAccountChoice;
  private AccountSelector defaultCategoryChoice;
  private JComboBox currencyChoice;

  private JCheckBox isInactiveCheckbox;
  private JCheckBox hideIfZeroCheckbox;
  private JCheckBox includeInNetWorthCheckbox;

  private CurrencyModel currencyModel;
  private CurrencyTable currencyTable;

  /**
   * Decimal separator from preferences. groupingChar below is derived from it, and both are handed
   * to each JCurrencyField.
   */
  private char dec;
  private char groupingChar;

  private JDateField startDateField;

  /**
   * Final, but assigned inside the fields.add call near the end of the constructor rather than at
   * its declaration.
   */
  private final CheckNumSettingsField checkNumField;

  public BankAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI,
                                      boolean isCreating)
  {
    super(mdGUI, accountToEdit, isCreating);

    account = accountToEdit;
    // Root of this account's tree. It scopes both selectors and supplies the book whose
    // transaction set decides whether the currency may change.
    Account root = account.getRootAccount();

    currencyTable = accountToEdit.getBook().getCurrencies();

    dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // The grouping character is whichever of '.' and ',' is not the decimal. For example, dec ','
    // gives '.', and dec '.' (or any other character) gives ','.
    groupingChar = (dec==',' ? '.' : ',');

    int dtCreated = account.getCreationDateInt();
    // A creation date of 0 means none is recorded, so the start date falls back to the first day
    // of the year containing DateUtil.getStrippedDateInt().
    if( dtCreated == 0 ) {
      dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());
    }
    startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    startDateField.setDateInt( dtCreated );

    accountNameField = new JTextField(account.getAccountName(), 15);

    commentsField = new JTextArea( 3, 20 );
    commentsField.setText(account.getComment());
    commentsField.setWrapStyleWord(true);
    commentsField.setLineWrap(true);

    accountNumberField = new JTextField(account.getBankAccountNumber(), 15);
    ofxBankIDField = new JTextField(account.getOFXBankID(), 15);
    websiteField = new JTextField(account.getParameter("account_url", "https://"), 50);
    accountBankNameField = new JTextField(account.getBankName(), 15);

    isInactiveCheckbox = new JCheckBox(mdGUI.getStrings().account_is_inactive, account.getAccountIsInactive());
    hideIfZeroCheckbox = new JCheckBox(mdGUI.getStrings().hide_on_hp, account.getHideOnHomePage());
    includeInNetWorthCheckbox = new JCheckBox(mdGUI.getStrings().include_acct_nw_calcs, account.getIncludeInNetWorth());

    // The default-category list accepts only EXPENSE or INCOME accounts. It rejects null, any
    // account for which isDescendantOf(account) is true, and any account that is inactive or has
    // an inactive parent. The last argument is the initial choice from AccountUtil.
    defaultCategoryChoice = new AccountSelector( mdGUI, root, new AcctFilter() {
      public String format(Account acct) {
        return acct.getFullAccountName();
      }

      public boolean matches(Account acct) {
        if( acct == null ) {
          return false;
        }
        if( acct.isDescendantOf( account ) ) {
          return false;
        }
        if( acct.getAccountOrParentIsInactive() ) {
          return false;
        }
        switch( acct.getAccountType() ) {
          case EXPENSE:
          case INCOME:
            return true;
          default:
            return false;
        }
      }
    }, AccountUtil.getDefaultCategoryForAcct( account ) );
    defaultCategoryChoice.setTypeable( false );

    // Parent candidates are BANK or ROOT accounts outside this account's subtree. Excluding
    // descendants keeps the account from being placed under its own child, which would form a
    // loop.
    parentAccountChoice = new AccountSelector(mdGUI, root, new AcctFilter() {
      public String format( Account acct ) {
        // The root account is listed under the book's name.
        return (acct.getAccountType() == Account.AccountType.ROOT ? acct.getBook().getName() : acct.getFullAccountName());
      }

      public boolean matches(Account acct) {
        if( acct == null ) {
          return false;
        }
        if( acct.isDescendantOf( account ) ) {
          return false;
        }
        switch( acct.getAccountType() ) {
          case BANK:
          case ROOT:
            return true;
          default:
            return false;
        }
      }
    }, root );
    parentAccountChoice.setTypeable( false );

    currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox(currencyModel);
    // The model's selection must hold the account's currency before the two amount fields below
    // are built, because each one takes its currency from getSelectedItem().
    currencyModel.setSelectedItem(account.getCurrencyType());

    // if we have transactions already, we can't let the user change it
    if( isCreatingAccount() || !root.getBook().getTransactionSet().hasTxnsForAccount(account) ) {
      currencyChoice.setEnabled(true);
    } else {
      currencyChoice.setEnabled(false);
    }

    // set up the start balance fields
    startBalanceField=new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(),currencyTable,dec,groupingChar);
    // The start balance is shown without the adjustment, which has its own field. saveEdits writes
    // the two back separately.
    startBalanceField.setValue(account.getUserUnadjustedStartBalance());
    startBalanceField.updatePreferences(mdGUI.getPreferences());

    adjustmentField = new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(),currencyTable,dec,groupingChar);
    adjustmentField.setValue(account.getBalanceAdjustment());
    adjustmentField.updatePreferences(mdGUI.getPreferences());

    // set the combo boxes
    Account parent = accountToEdit.getParentAccount();
    // An account with no parent falls back to the selector's default choice.
    if( parent != null ) {
      parentAccountChoice.setSelectedAccount(parent);
    } else {
      parentAccountChoice.selectDefaultAccount();
    }

    Account defaultCategory = accountToEdit.getDefaultCategory();
    if( defaultCategory == null ) {
      defaultCategoryChoice.selectDefaultAccount();
    } else {
      defaultCategoryChoice.setSelectedAccount(defaultCategory);
    }

    fields.add(new LabeledField(UiUtil.getLabelText( mdGUI, "account_name"), accountNameField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "bank_name"), accountBankNameField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"), startDateField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "start_bal"),  startBalanceField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "balance_adjustment"), adjustmentField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_number"), accountNumberField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "ofx_bank_id"), ofxBankIDField));

    // The currency row appears only when multi-currency is enabled. The combo box still exists,
    // and saveEdits still applies its selection, which is the account's own currency unless
    // changed.
    if( mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled() ) {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
    }

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "default_category"), defaultCategoryChoice ));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct"), parentAccountChoice));
    fields.add( checkNumField = createCheckNumberField() );

    LabeledField comments = new LabeledField( UiUtil.getLabelText( mdGUI, "sec_comments" ), new JScrollPane( commentsField ) );
    comments.fillHeight = true;
    fields.add( comments );

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_url"), websiteField));
    fields.add(new LabeledField(null, hideIfZeroCheckbox));
    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(null, includeInNetWorthCheckbox));

    // Runs only after every row has been appended, so it sees the complete list.
    reloadFields();

    // The listener is registered only after setup, so the initial setSelectedItem call does not
    // trigger updateCurrencySetting.
    currencyChoice.addItemListener(this);

    setSize( getPreferredSize() );
  }

  public void requestFocus() {
    accountNameField.requestFocus();
  }

  /**
   * The currency is set first. If setCurrencyType throws, an error message is shown and false is
   * returned before any other property is written. On success every field is copied to the
   * account, the check-number settings are saved, and the parent's children are re-sorted.
   */
  public boolean saveEdits()
  {
    try {
      account.setCurrencyType((CurrencyType) currencyChoice.getSelectedItem());
    }
    catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStrings().chg_curr_msg1);
      return false;
    }

    account.setAccountName(accountNameField.getText());
    account.setBankAccountNumber(accountNumberField.getText());
    account.setOFXBankID(ofxBankIDField.getText());
    account.setParameter("account_url", websiteField.getText().trim());
    account.setBankName(accountBankNameField.getText());

    account.setStartBalance(startBalanceField.getValue());
    account.setBalanceAdjustment(adjustmentField.getValue());

    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    // Stored as true only when the account is net-worth eligible and the box is ticked. A ticked
    // box on an ineligible account stores false.
    account.setIncludeInNetWorth(account.isAccountNetWorthEligible() && includeInNetWorthCheckbox.isSelected());
    account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
    account.setCreationDateInt(startDateField.getDateInt());

    account.setComment(commentsField.getText());

    account.setParentAccount(parentAccountChoice.getSelectedAccount());
    account.setDefaultCategory(defaultCategoryChoice.getSelectedAccount());

    checkNumField.saveSettings();

    // Runs after name and parent are written, so the new parent's children are sorted with the
    // edited account in place.
    account.getParentAccount().sortAccounts();

    return true;
  }

  /**
   * A null selection is ignored. Otherwise both amount fields are switched to the chosen currency.
   */
  private void updateCurrencySetting() {
    CurrencyType curr = (CurrencyType)currencyChoice.getSelectedItem();
    if( curr == null ) {
      return;
    }
    startBalanceField.setCurrencyType(curr);
    adjustmentField.setCurrencyType(curr);
  }

  /**
   * Only events from the currency combo box are acted on.
   */
  public void itemStateChanged(ItemEvent evt) {
    if( evt.getSource() == currencyChoice ) {
      updateCurrencySetting();
    }
  }

  public void goneAway()
  {
    parentAccountChoice.goneAway();
    defaultCategoryChoice.goneAway();
  }
}
