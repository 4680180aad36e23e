/*
 * Builds and saves the edit form for a liability account. The start balance is shown with its sign
 * flipped and flipped back on save. A stored -1000, for example, appears as 1000. The parent can
 * be the root account or a liability outside this account's subtree. The currency can be changed
 * only on creation or while the account has no transactions. The constructor fills the inherited
 * `fields` list and calls `reloadFields`. A currency change updates the balance field's currency,
 * and `saveEdits` writes everything back and re-sorts the new parent's children.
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

public class LiabilityAccountInfoPanel extends AccountInfoPanel {
  private Account account;
  private AccountSelector parentAccountChoice;

  private JTextField accountNameField;
  private JTextArea commentsField;
  private JCurrencyField startBalanceField;
  private CurrencyModel currencyModel;
  private JComboBox currencyChoice;
  private JCheckBox isInactiveCheckbox;
  private JCheckBox hideIfZeroCheckbox;
  
  private CurrencyTable currencyTable;

  private JDateField startDateField;
  private final CheckNumSettingsField checkNumField;

  public LiabilityAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
    super(mdGUI, accountToEdit, isCreating);
    this.account = accountToEdit;
    this.currencyTable = account.getBook().getCurrencies();
    this.setLayout(new GridBagLayout());

    // `root` serves three purposes: it is the top of the parent selector, the selector's initial
    // choice, and the route to the book's transaction set.
    Account root = accountToEdit.getRootAccount();


    int dtCreated = account.getCreationDateInt();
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
    
    // Parent account choice - listing excludes this account and any children
    parentAccountChoice =
        new AccountSelector(
            mdGUI,
            accountToEdit.getRootAccount(),
            new AcctFilter() {
            public String format(Account acct) {
              return acct.getFullAccountName();
            }
            // Null and any account for which `isDescendantOf(account)` is true are rejected. Among
            // the rest, only liability accounts and the root are accepted.
            public boolean matches(Account acct) {
              if(acct==null) {
                return false;
              }               
              if(acct.isDescendantOf(account)) {
                return false;
              }
              switch(acct.getAccountType()) {
                case LIABILITY:
                case ROOT: // we can select the root account
                    return true;
                default:
                    return false;                
              }
            }
          },
          root);

    parentAccountChoice.setTypeable(false);
    // An existing parent is selected directly. Without one, the selector's `selectDefaultAccount`
    // decides.
    Account parent = accountToEdit.getParentAccount();
    if (parent != null) {
      parentAccountChoice.setSelectedAccount(parent);
    }
    else {
      parentAccountChoice.selectDefaultAccount();
    }
    
    isInactiveCheckbox = new JCheckBox(
        MDStrings.getSingleton().account_is_inactive, account.getAccountIsInactive());
    
    hideIfZeroCheckbox = new JCheckBox(
            mdGUI.getStr("hide_on_hp"), account.getHideOnHomePage());

    currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
    currencyChoice = new JComboBox(currencyModel);
    currencyModel.setSelectedItem(account.getCurrencyType());

    // A new account may always choose its currency. An existing one may choose only while the book
    // has no transactions for it.
    if (isCreatingAccount() || !root.getBook().getTransactionSet().hasTxnsForAccount(account)) {
      currencyChoice.setEnabled(true);
    } else {
      currencyChoice.setEnabled(false);
    }

    char dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // The grouping character is whichever of period and comma the decimal character is not.
    char groupChar = dec == ',' ? '.' : ',';
    startBalanceField = new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(),
                                           currencyTable, dec, groupChar);
    // The sign is flipped for display. A stored start balance of -2500 appears as 2500, which
    // shows the amount owed as a positive number.
    startBalanceField.setValue(-account.getUserStartBalance());
    startBalanceField.updatePreferences(mdGUI.getPreferences());
    
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"), accountNameField));
    // The negated balance is labelled as the initial liability.
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "initial_liability"), startBalanceField));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"), startDateField));
    // The currency row appears only with multi-currency enabled. The combo box is still read by
    // `saveEdits` either way.
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
    }
    checkNumField = createCheckNumberField();
    fields.add(checkNumField);
    fields.add(new LabeledField(null, isInactiveCheckbox));
    fields.add(new LabeledField(null, hideIfZeroCheckbox));
    fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct"), parentAccountChoice));
    LabeledField comments = new LabeledField(UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField));
    comments.fillHeight = true;
    fields.add(comments);
    reloadFields();
    
    // The listener is attached after setup, so the initial selection does not fire it. Every item
    // event re-reads the current selection.
    this.currencyChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent itemEvent) {
        updateCurrencySetting();        
      }
    });

    this.setSize(this.getPreferredSize());
  }

  public void requestFocus() {
    accountNameField.requestFocus();
  }

  public boolean saveEdits() {
    // The currency is written first. If `setCurrencyType` throws, an error message is shown, false
    // is returned, and nothing else is saved.
    try {
      account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
    }
    catch (Exception exc) {
      mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
      return false;
    }
    
    // The sign is flipped back, so entering 2500 stores -2500, matching the display rule in the
    // constructor.
    account.setStartBalance(-startBalanceField.getValue());
    
    account.setAccountIsInactive(isInactiveCheckbox.isSelected());
    account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());

    account.setAccountName(accountNameField.getText());
    account.setComment(commentsField.getText());
    account.setCreationDateInt(startDateField.getDateInt());
    // The parent is taken from the selector, so `sortAccounts` below runs on the newly chosen
    // parent.
    account.setParentAccount(parentAccountChoice.getSelectedAccount());
    checkNumField.saveSettings();
    account.getParentAccount().sortAccounts();
    return true;
  }

  private void updateCurrencySetting() {
    startBalanceField.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
  }

  public void goneAway() {
    parentAccountChoice.goneAway();
  }
  
  public void itemStateChanged(ItemEvent evt) {
    // Only events whose source is the currency combo box update the balance field's currency.
    if (evt.getSource() == currencyChoice) {
      updateCurrencySetting();
    }
  }

}
