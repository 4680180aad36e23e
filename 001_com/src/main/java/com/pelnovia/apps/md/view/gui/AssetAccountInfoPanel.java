/*
 * Builds the editing form for an asset account and writes the edited values back in saveEdits. The
 * constructor loads the account's name, comment, start date, start balance, adjustment, currency,
 * parent, check-number settings and flags into labeled fields in the inherited field list, then
 * calls reloadFields. A listener on the currency combo box keeps both amount fields in the
 * selected currency. Currency can't be changed once an existing account has transactions, and the
 * parent selector offers only the root and asset accounts that lie outside this account's subtree.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class AssetAccountInfoPanel
  extends AccountInfoPanel
{
  private Account account;
  private JTextField accountNameField;
  private JTextArea commentsField;
  private JCheckBox isChildOfCheckbox;
  private JCurrencyField startBalanceField;
  private JCurrencyField adjustmentField;
  private AccountSelector parentAccountChoice;
  private CurrencyModel currencyModel;
  private JComboBox currencyChoice;
  private JCheckBox isInactiveCheckbox;
  private JCheckBox hideIfZeroCheckbox;
  private JCheckBox includeInNetWorthCheckbox;
  private CurrencyTable currencyTable;
  /**
   * The user's preferred decimal separator; otherDecimalChar holds the other of comma and period,
   * and both are passed to the amount fields.
   */
  private char dec;
  private char otherDecimalChar;
  private JDateField startDateField;
  private final CheckNumSettingsField checkNumField;

  public AssetAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
    super(mdGUI, accountToEdit, isCreating);
    this.account = accountToEdit;
    this.currencyTable = this.account.getBook().getCurrencies();
    this.dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // A preference of ',' gives '.', and any other preference gives ','.
    this.otherDecimalChar = (dec == ',' ? '.' : ',');
    Account root = accountToEdit.getRootAccount();

    int dtCreated = this.account.getCreationDateInt();
    // A creation date of 0 means none is set, so the first day of the current year is used
    // instead.
    if (dtCreated==0)
      dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());

    startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    startDateField.setDateInt(dtCreated);

    setLayout(new GridBagLayout());

    accountNameField = new JTextField(this.account.getAccountName(), 15);

    commentsField = new JTextArea(3, 20);
    commentsField.setText(this.account.getComment());

    commentsField.setWrapStyleWord(true);
    commentsField.setLineWrap(true);

    // Lists only root and asset accounts, and skips any account for which isDescendantOf this
    // account is true, so the account can't be placed under its own subtree. The root is shown by
    // its short name and every other account by its full name.
    parentAccountChoice = new AccountSelector(mdGUI, accountToEdit.getRootAccount(), new AcctFilter() {
      public String format(Account acct) {
        if (acct.getAccountType()==Account.AccountType.ROOT) return acct.getAccountName();
        else return acct.getFullAccountName();
      }
      public boolean matches(Account acct) {
        if (acct == null) return false;
        if (acct.isDescendantOf(AssetAccountInfoPanel.this.account)) return false;
        switch (acct.getAccountType()) {
          case ASSET:
          case ROOT:
            return true;
        }
        return false;
      }
    }, root);
    parentAccountChoice.setTypeable(false);
    Account parent = accountToEdit.getParentAccount();
    // The account's current parent is preselected when it has one; otherwise the selector picks
    // its own default.
    if (parent != null) {
      parentAccountChoice.setSelectedAccount(parent);
    }
    else {
      parentAccountChoice.selectDefaultAccount();
    }

    isChildOfCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "is_child_of"), false);
    isInactiveCheckbox = new JCheckBox(mdGUI.getStr("account_is_inactive"), this.account.getAccountIsInactive());
    hideIfZeroCheckbox = new JCheckBox(mdGUI.getStr("hide_on_hp"), this.account.getHideOnHomePage());
    includeInNetWorthCheckbox = new JCheckBox(mdGUI.getStrings().include_acct_nw_calcs, this.account.getIncludeInNetWorth());
    currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox(currencyModel);
    currencyModel.setSelectedItem(this.account.getCurrencyType());
    // Currency is locked only when editing an existing account that already has transactions; when
    // creating an account, it can always be changed.
    if (!isCreatingAccount() && root.getBook().getTransactionSet().hasTxnsForAccount(this.account)) {
      currencyChoice.setEnabled(false);
    }
    else {
      currencyChoice.setEnabled(true);
    }

    // Both amount fields start in the currency that is selected at this point;
    // updateCurrencySetting switches them when the choice changes.
    startBalanceField = new JCurrencyField((CurrencyType) currencyModel.getSelectedItem(), currencyTable, this.dec, this.otherDecimalChar);
    // The start balance is shown without the adjustment, which gets its own field so the two are
    // edited and saved separately.
    startBalanceField.setValue(this.account.getUserUnadjustedStartBalance());
    startBalanceField.updatePreferences(mdGUI.getPreferences());
    adjustmentField = new JCurrencyField((CurrencyType) currencyModel.getSelectedItem(), currencyTable, this.dec, this.otherDecimalChar);
    adjustmentField.setValue(this.account.getBalanceAdjustment());
    adjustmentField.updatePreferences(mdGUI.getPreferences());
    
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"), accountNameField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"), startDateField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "initial_value"), startBalanceField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "balance_adjustment"), adjustmentField));
    // The currency row is added only when multi-currency is enabled, but the combo box exists in
    // both cases and saveEdits always reads it.
    if(mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled())
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
    // The field is also kept in checkNumField so saveEdits can call saveSettings on it.
    fields.add(checkNumField = createCheckNumberField());
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct"),  parentAccountChoice));
    LabeledField comments = new LabeledField(UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField));
    // Lets the comments area grow vertically when the panel has spare height.
    comments.fillHeight = true;
    fields.add(comments);
    fields.add(new LabeledField(null, hideIfZeroCheckbox));
    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(null, includeInNetWorthCheckbox));
    
    
    // The listener is attached after the initial currency was selected, so loading the account's
    // own currency doesn't trigger an update.
    currencyChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent itemEvent) {
        updateCurrencySetting();
      }
    });

    reloadFields();

    setSize(getPreferredSize());
  }

  public void requestFocus() {
    accountNameField.requestFocus();
  }

  /**
   * The currency is applied first. If that throws, an error is shown and false is returned before
   * any other account property changes.
   */
  public boolean saveEdits() {
    // get the current editor elements and save them all in the account
  
    try {
      account.setCurrencyType((CurrencyType) currencyChoice.getSelectedItem());
    }
    catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
      return false;
    }
    account.setStartBalance(this.startBalanceField.getValue());
    account.setBalanceAdjustment(this.adjustmentField.getValue());
    
    account.setAccountName(this.accountNameField.getText());
    account.setComment(this.commentsField.getText());
    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    // Stored as true only when the account is net-worth eligible and the box is checked; otherwise
    // it is stored as false.
    account.setIncludeInNetWorth(account.isAccountNetWorthEligible() && includeInNetWorthCheckbox.isSelected());
    account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
    account.setCreationDateInt(this.startDateField.getDateInt());
    // The parent is set before the next lines run, so getParentAccount returns the new parent,
    // whose children are then re-sorted with this account in place.
    account.setParentAccount(this.parentAccountChoice.getSelectedAccount());
    this.checkNumField.saveSettings();
    account.getParentAccount().sortAccounts();
    return true;
  }

  private void updateCurrencySetting() {
    CurrencyType curr = (CurrencyType) currencyChoice.getSelectedItem();
    // A null selection is ignored, and the amount fields keep their current currency.
    if (curr == null) {
      return;
    }
    startBalanceField.setCurrencyType(curr);
    adjustmentField.setCurrencyType(curr);
  }

  /**
   * Lets the parent account selector clean up, including any popup window it is showing.
   */
  public void goneAway () {
    parentAccountChoice.goneAway();
  }

}
