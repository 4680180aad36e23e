/*
 * Edits an asset account. The constructor copies the account's name, comment, start date, starting
 * balance, currency, flags and parent into Swing controls, and adds them as LabeledFields to the
 * inherited fields list. saveEdits then writes them back to the same account. Changes in the
 * currency combo are pushed into the starting-balance field through an item listener. The parent
 * selector offers only ROOT or ASSET accounts that are not descendants of the account being
 * edited.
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

public class AssetAccountInfoPanel extends AccountInfoPanel {
  /**
   * The account being edited; saveEdits writes its changes into this same object.
   */
  private Account account;

  private JTextField accountNameField;
  private JTextArea commentsField;
  private JCheckBox isChildOfCheckbox;
  private JCurrencyField startBalanceField;
  private AccountSelector parentAccountChoice;
  private CurrencyModel currencyModel;
  private JComboBox<CurrencyType> currencyChoice;
  private JCheckBox isInactiveCheckbox;
  private JCheckBox hideIfZeroCheckbox;
  private CurrencyTable currencyTable;
  private char dec;
  private char com;
  private JDateField startDateField;
  private final CheckNumSettingsField checkNumField;

  public AssetAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
    super(mdGUI, accountToEdit, isCreating);
    this.account = accountToEdit;

    currencyTable = this.account.getBook().getCurrencies();
    this.dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // com is the opposite of dec, and both are passed to the starting-balance field.
    this.com = (dec == ',') ? '.' : ',';

    Account root = accountToEdit.getRootAccount();

    // if no creation date is set, default to the first day of the current year
    int dtCreated = this.account.getCreationDateInt();
    // A creation date of 0 is treated as unset and replaced by the first day of the current year.
    if (dtCreated == 0) {
      dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());
    }
    this.startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    startDateField.setDateInt(dtCreated);

    setLayout(new GridBagLayout());

    accountNameField = new JTextField(this.account.getAccountName(), 15);
    commentsField = new JTextArea(3, 20);
    commentsField.setText(this.account.getComment());
    commentsField.setWrapStyleWord(true);
    commentsField.setLineWrap(true);

    this.parentAccountChoice =
        new AccountSelector(
            mdGUI,
            accountToEdit.getRootAccount(),
            new AcctFilter() {
              @Override
			public String format(Account obj) {
                Account acct = (Account) obj;
                if (acct.getAccountType() == Account.AccountType.ROOT) return acct.getAccountName();
                return acct.getFullAccountName();
              }

              @Override
			public boolean matches(Account obj) {
                Account acct = (Account) obj;
                if (acct == null) return false;
                // Descendants of the edited account are rejected so the account cannot be moved
                // beneath its own subtree.
                if (acct.isDescendantOf(account)) {
                  return false;
                }
                switch (acct.getAccountType()) {
                  case ASSET:
                  case ROOT:
                    return true;
                  default:
                    return false;
                }
              }
            },
            root);
    parentAccountChoice.setTypeable(false);
    Account parent = accountToEdit.getParentAccount();
    // An account without a parent falls back to the selector's default choice.
    if (parent != null) {
      parentAccountChoice.setSelectedAccount(parent);
    } else {
      parentAccountChoice.selectDefaultAccount();
    }

    isChildOfCheckbox = new JCheckBox(UiUtil.getLabelText(mdGUI, "is_child_of"), false);
    isInactiveCheckbox =
        new JCheckBox(mdGUI.getStr("account_is_inactive"), this.account.getAccountIsInactive());
    hideIfZeroCheckbox =
        new JCheckBox(mdGUI.getStr("hide_on_hp"), this.account.getHideOnHomePage());

    currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox<>(currencyModel);
    currencyModel.setSelectedItem(this.account.getCurrencyType());
    // Currency is locked only for an existing account that already has transactions; new accounts,
    // and accounts without transactions, can change it.
    if (!this.isCreatingAccount()) {
      if (root.getBook().getTransactionSet().hasTxnsForAccount(account)) {
        currencyChoice.setEnabled(false);
      } else {
        currencyChoice.setEnabled(true);
      }
    } else {
      currencyChoice.setEnabled(true);
    }

    // The field starts with the currency selected in the model, which is the account's own
    // currency, and updateCurrencySetting changes it later.
    startBalanceField =
        new JCurrencyField(
            (CurrencyType) currencyModel.getSelectedItem(), currencyTable, this.dec, this.com);
    startBalanceField.setValue(this.account.getUserStartBalance());
    startBalanceField.updatePreferences(mdGUI.getPreferences());

    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"), accountNameField));
    fields.add(
        new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"), this.startDateField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "initial_value"), startBalanceField));
    // The currency row is added only when multi-currency is enabled. The combo is still created,
    // and saveEdits still reads it.
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      fields.add(
          new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
    }
    // The check-number field is kept in a final field so saveEdits can call saveSettings on it.
    fields.add(checkNumField = createCheckNumberField());
    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(null, hideIfZeroCheckbox));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct"), parentAccountChoice));

    LabeledField comments =
        new LabeledField(
                UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField));
    // The comments row is marked to fill the available height.
    comments.fillHeight = true;
    fields.add(comments);

    currencyChoice.addItemListener(
        new ItemListener() {
          @Override
		public void itemStateChanged(ItemEvent itemEvent) {
            updateCurrencySetting();
          }
        });

    reloadFields();

    setSize(getPreferredSize());
  }

  @Override
public void requestFocus() {
    accountNameField.requestFocus();
  }

  @Override
public boolean saveEdits() {
    // Currency is set first; if that throws, an error is shown and false is returned before any
    // other property of the account is changed.
    try {
      account.setCurrencyType((CurrencyType) currencyChoice.getSelectedItem());
    } catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
      return false;
    }
    account.setStartBalance(startBalanceField.getValue());
    account.setAccountName(accountNameField.getText());
    account.setComment(commentsField.getText());
    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
    account.setCreationDateInt(startDateField.getDateInt());
    // The new parent is set before sortAccounts runs on it, so the account is sorted among its new
    // siblings.
    account.setParentAccount(parentAccountChoice.getSelectedAccount());
    checkNumField.saveSettings();
    account.getParentAccount().sortAccounts();
    return true;
  }

  private void updateCurrencySetting() {
    startBalanceField.setCurrencyType((CurrencyType) currencyChoice.getSelectedItem());
  }

  @Override
public void goneAway() {
    parentAccountChoice.goneAway();
  }
}
