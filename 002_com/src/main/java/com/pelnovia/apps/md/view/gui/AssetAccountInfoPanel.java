/*
 * Builds a form for editing an asset account and writes the edited values back onto that account.
 * The constructor loads the account's current values into the widgets and adds labeled rows to the
 * inherited fields list in display order, then calls reloadFields. Nothing reaches the account
 * until saveEdits is called. The currency combo box drives the currency of the starting-balance
 * field through an item listener.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** Panel for editing the information of an asset account. */

public class AssetAccountInfoPanel extends AccountInfoPanel
{
   private JTextField accountNameField;     // Name of account
   private JTextArea  commentsField;        // Account comments

   private JCheckBox isChildOfCheckbox;     // "Is child of" checkbox
   private JCheckBox isInactiveCheckbox;    // Whether the account is inactive
   private JCheckBox hideIfZeroCheckbox;    // Whether the account is hidden on the home page

   private AccountSelector parentAccountChoice;  // Parent Account Choice
   private CurrencyModel currencyModel;     // Model for Currency Combo-Box
   private JComboBox currencyChoice;        // Currency Combo-Box
   private JCurrencyField startBalanceField; // Starting Balance field

   private CurrencyTable currencyTable;     // Local cache of the Currency Table
   private Account      account;            // Account we're editing
   /**
    * Decimal separator taken from the user's preferences and passed to the balance field.
    */
   private char         dec;
   private char		    groupChar;
   private JDateField   startDateField;     // Field for the account creation date

   // ------------------------------------------------------------------------

   /** Creates an account panel containing account informaion for the indicated account */
   public AssetAccountInfoPanel( Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating ) {
      super(mdGUI, accountToEdit, isCreating);

      account = accountToEdit;
      currencyTable = this.account.getBook().getCurrencies();
      dec = mdGUI.getMain().getPreferences().getDecimalChar();
      // The grouping separator is the opposite of the decimal one: a decimal ',' gives '.', and
      // any other decimal char, such as '.', gives ','.
      groupChar = ( dec == ',' )? '.' : ',';
      
      Account root = accountToEdit.getRootAccount();
      long cd = account.getCreationDate();
      // A creation date of 0 is treated as unset, so the start date defaults to today's date with
      // the time of day stripped.
      if (cd == 0) {
          cd = Util.stripTimeFromDate(System.currentTimeMillis());
      }

      startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
	  startDateField.setDate(new Date(cd));

      setLayout(new GridBagLayout());

      accountNameField = new JTextField(account.getAccountName(), 15);
      commentsField        = new JTextArea(3,20);
      commentsField.setText(account.getComment());

      // set up the parent account pop-up

      parentAccountChoice = new AccountSelector(mdGUI, accountToEdit.getRootAccount(), new AcctFilter() {
            // The root account is shown by its plain name and every other account by its full
            // name.
            public String format(Account acct) {
              if (acct.getAccountType()==Account.AccountType.ROOT) {
                return acct.getAccountName();
              }
              return acct.getFullAccountName();
            }

            public boolean matches(Account acct) {
              if (acct==null) return false;
              // the account can't be placed under itself or one of its subaccounts
              if (acct.isDescendantOf(account)) {
                return false;
              }

              // Any account type other than ASSET or ROOT falls through to false, so only asset
              // accounts or the root can be chosen as the parent.
              switch (acct.getAccountType()) {
                case ASSET : 
                case ROOT : return true;
              }

              return false;
            }

         }, root);

      parentAccountChoice.setTypeable(false);
      // An account with no parent, such as a new one, gets the selector's default choice instead.
      Account parent = accountToEdit.getParentAccount();
	   if (parent != null) {
		   parentAccountChoice.setSelectedAccount(parent);
	   }
	   else
        parentAccountChoice.selectDefaultAccount();

	   isChildOfCheckbox    = new JCheckBox(
          UiUtil.getLabelText(mdGUI, "is_child_of"), false);

	   isInactiveCheckbox   = new JCheckBox(mdGUI.getStr("account_is_inactive"), account.getAccountIsInactive());
	   hideIfZeroCheckbox   = new JCheckBox(mdGUI.getStr("hide_on_hp"), account.getHideOnHomePage());

      currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
      currencyChoice = new JComboBox(currencyModel);
      // The selection is set before the balance field is built, so that field starts in the
      // account's own currency.
      currencyModel.setSelectedItem(account.getCurrencyType());

		// if we're editing an account with transactions, disable changing the currency
		if (isCreatingAccount() || !root.getBook().getTransactionSet().hasTxnsForAccount(account)) {
			currencyChoice.setEnabled(true);
		} else {
			currencyChoice.setEnabled(false);
		}

      // The field is created with the currency currently selected in the model, so a later
      // currency change must go through updateCurrencySetting.
      startBalanceField = new JCurrencyField((CurrencyType)currencyModel.getSelectedItem(),
          currencyTable, dec, groupChar);

	   // The user start balance is loaded here, and saveEdits writes it back through
	   // setStartBalance.
	   startBalanceField.setValue(account.getUserStartBalance());
	   startBalanceField.updatePreferences( mdGUI.getPreferences() );
   
      // Attach our fields to the panel

      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"),   accountNameField));

      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"),  startDateField));

      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "initial_value"),  startBalanceField));

		// The currency row is shown only with multi-currency enabled. The combo box exists either
		// way, and saveEdits still reads its selection, which then stays the account's current
		// currency.
		if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
            LabeledField labeledField = new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice);
            fields.add(labeledField);
        }

      fields.add(new LabeledField(null,    isInactiveCheckbox));
      fields.add(new LabeledField(null,    hideIfZeroCheckbox));
	   
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct"),    parentAccountChoice));
      LabeledField commentsLabel = new LabeledField(
          UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField));
      commentsLabel.fillHeight = true;
      fields.add(commentsLabel);

      // The listener is attached after the initial selection is made, so loading the account's
      // currency does not fire it. Deselect and select events both just re-read the current
      // selection.
      currencyChoice.addItemListener(new ItemListener() {
          public void itemStateChanged(ItemEvent itemEvent) {
              updateCurrencySetting();
          }
      });

      reloadFields();
      setSize(getPreferredSize());

   }

   /**
    * Focus goes to the name field rather than to the panel itself.
    */
   public void requestFocus() {
	   accountNameField.requestFocus();
   }
   /** called externally to save the data input into the dialog */
   public boolean saveEdits()
   {
      // The currency is applied first, inside the try. If the account rejects it, an error is
      // shown and false is returned before any other field is written.
      try {
          account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
      }
      catch (Exception exc) {
        mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
        return false;
      }
      account.setStartBalance(startBalanceField.getValue());
      account.setAccountName(accountNameField.getText());
      account.setComment(commentsField.getText());
      account.setAccountIsInactive(isInactiveCheckbox.isSelected());
      account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());
      account.setCreationDate(startDateField.getDate().getTime());

      // The parent account is assigned after the name is set, then the parent's sub-accounts are
      // sorted so the edited account takes its place among its siblings.
      account.setParentAccount(parentAccountChoice.getSelectedAccount());
      account.getParentAccount().sortAccounts();

      return true;
   }

   /**
    * This keeps the balance field's currency in step with the combo box, so the amount is entered
    * in the chosen currency.
    */
   private void updateCurrencySetting() {
       startBalanceField.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
   }


  /**
   * Passes the panel's teardown on to the parent-account selector.
   */
  public void goneAway() {
    parentAccountChoice.goneAway();
  }


}
