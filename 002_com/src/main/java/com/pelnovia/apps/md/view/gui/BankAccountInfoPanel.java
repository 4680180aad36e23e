/*
 * Builds the edit form for a bank account. The constructor reads each value from the account into
 * a Swing control, adds the controls in display order to the inherited fields list as
 * LabeledFields, and calls reloadFields. saveEdits later copies every control back onto the
 * account. The currency combo box drives the start-balance field through itemStateChanged, so the
 * balance is entered in the chosen currency. goneAway passes clean-up on to the two account
 * selectors.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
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
 *  Panel that lets the user edit info about the currently-selected account
 *  -- name, currency, category, number, etc.
 */

public class BankAccountInfoPanel extends AccountInfoPanel
                implements ItemListener
{
   /**
    * The account being edited; every control is filled from it, and saveEdits writes straight back
    * into it.
    */
   private Account account;

   private JTextField accountNameField;
   private JTextField accountNumberField;
   private JTextField ofxBankIDField;
   private JTextField accountBankNameField;

   private JTextField websiteField;
   private JTextArea commentsField;

   private JCurrencyField startBalanceField;

   private AccountSelector parentAccountChoice;
   private AccountSelector defaultCategoryChoice;

   private JComboBox currencyChoice;
   
   private JCheckBox isInactiveCheckbox;
   private JCheckBox hideIfZeroCheckbox;
   private CurrencyModel currencyModel;

   private CurrencyTable currencyTable;
   private char dec, com_2;

   private JDateField startDateField;

   public BankAccountInfoPanel(
                        Account accountToEdit,
                        PelnoviaGUI mdGUI,
                        boolean isCreating)
   {
      super(mdGUI, accountToEdit, isCreating);

      account=accountToEdit;

      Account root=account.getRootAccount();

      currencyTable=accountToEdit.getBook().getCurrencies();
      dec = mdGUI.getMain().getPreferences().getDecimalChar();
      // com_2 is the separator opposite to the user's decimal character: ',' gives '.', and any
      // other decimal character gives ','. Both are handed to the currency field.
      com_2 = (dec == ',') ? '.' : ',';

      long creationDate=account.getCreationDate();
      // A creation date of 0 is treated as unset and replaced with today's date stripped of its
      // time; saveEdits then stores whatever the date field holds.
      if (creationDate==0) {
         creationDate=Util.stripTimeFromDate(System.currentTimeMillis());
      }

      startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
      startDateField.setDate(new Date(creationDate));

      accountNameField=new JTextField(account.getAccountName(),15);

      // account comments
      commentsField=new JTextArea(3,20);
      commentsField.setText(account.getComment());

      accountNumberField=new JTextField(account.getBankAccountNumber(),15);

      ofxBankIDField=new JTextField(account.getOFXBankID(),15);

      websiteField=new JTextField(
         account.getParameter("account_url","https://"),50
      );

      accountBankNameField=new JTextField(account.getBankName(), 15);

      isInactiveCheckbox
         =new JCheckBox(mdGUI.getStr("account_is_inactive"),
            account.getAccountIsInactive());

      hideIfZeroCheckbox
         =new JCheckBox(mdGUI.getStr("hide_on_hp"),
            account.getHideOnHomePage());

      // pop-up list of default category accounts
      AcctFilter categoryFilter=
         new AcctFilter()
         {
            // Rejects null and anything isDescendantOf reports for the edited account, then keeps
            // only EXPENSE and INCOME accounts.
            public boolean matches(Account acct)
            {
               if (acct==null) {
                  return false;
               }

               // filter out all sub-accounts of this account
               if (acct.isDescendantOf(account)) {
                  return false;
               }

               switch (acct.getAccountType()) {
                  case EXPENSE :
                  case INCOME  :
                     return true;
                  default:
                     return false;
               }
            }

            public String format(Account acct) {
               return acct.getFullAccountName();
            }
         };

      defaultCategoryChoice=new AccountSelector(
                           mdGUI, root,
                           categoryFilter,
                           AccountUtil.getDefaultCategoryForAcct(account));

      defaultCategoryChoice.setTypeable(false);

      // pop-up list of possible parent accounts
      AcctFilter acctFilter=
         new AcctFilter()
         {
            // Parent candidates are BANK accounts and the root, again skipping the account's own
            // descendants so it cannot be moved under its own subtree.
            public boolean matches(Account acct)
            {
               if (acct==null) {
                  return false;
               }

               // filter out all sub-accounts of this account
               if (acct.isDescendantOf(account)) {
                  return false;
               }

               switch (acct.getAccountType()) {
                  case BANK  :
                  case ROOT  :
                     return true;
                  default:
                     return false;
               }
            }

            public String format(Account acct) {
               // The root entry is labelled with the book's name rather than its full account
               // name.
               if (acct.getAccountType()==Account.AccountType.ROOT) {
                  return acct.getBook().getName();
               } else {
                  return acct.getFullAccountName();
               }
            }
         };

      // The root is only the initial selection; the real parent is selected further down.
      parentAccountChoice=new AccountSelector
         (mdGUI, root, acctFilter, root);
      parentAccountChoice.setTypeable(false);

      // make the account list for the currency pop-up
      currencyModel=new CurrencyModel(currencyTable,CurrencyType.Type.CURRENCY);
      currencyChoice=new JComboBox(currencyModel);
      // The currency is selected on the model before this panel is registered as the combo's item
      // listener at the end of the constructor, so the setup never triggers updateCurrencySetting.
      currencyModel.setSelectedItem(account.getCurrencyType());

      // allow the currency type to be changed unless there are transactions in the register
      if (!isCreatingAccount() && 
              (root.getBook().getTransactionSet().hasTxnsForAccount(account))) {
          // Locked only when editing an existing account that already has transactions in the
          // book's transaction set; a new account or an unused one can switch currency.
          currencyChoice.setEnabled(false);
      } else {
          currencyChoice.setEnabled(true);
      }

      // Created with the currency the model has just selected, so the balance is formatted in the
      // account's own currency from the start.
      startBalanceField=new JCurrencyField(
         (CurrencyType)currencyModel.getSelectedItem(),
         currencyTable, dec, com_2);
      startBalanceField.setValue(account.getUserStartBalance());
      startBalanceField.updatePreferences(mdGUI.getPreferences());
            
      Account pAccount=accountToEdit.getParentAccount();
      // Without a parent the selector falls back to its default; the default category below uses
      // the same fallback when none is set.
      if (pAccount!=null) {
         parentAccountChoice.setSelectedAccount(pAccount);
      } else {
         parentAccountChoice.selectDefaultAccount();
      }

      Account defaultCategoryAcct=accountToEdit.getDefaultCategory();
      if (defaultCategoryAcct==null) {
         defaultCategoryChoice.selectDefaultAccount();
      } else {
         defaultCategoryChoice.setSelectedAccount(defaultCategoryAcct);
      }

      // add the fields in the order they should appear
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_name"),accountNameField));
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "bank_name"), accountBankNameField));
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "report_begindate"),startDateField));
      
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "start_bal"),startBalanceField));
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_number"),accountNumberField));
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "ofx_bank_id"), ofxBankIDField));
      // When this row is left out, the combo box still holds the account's own currency, so
      // saveEdits sets that same currency again.
      if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) { // we'll only show currency choice if multicurrency is enabled
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"),currencyChoice));
      }
      fields.add(new LabeledField(null, hideIfZeroCheckbox));
      fields.add(new LabeledField(null, isInactiveCheckbox));
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "default_category"), defaultCategoryChoice));
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_acct") ,parentAccountChoice));
      LabeledField comments = new LabeledField(UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField));
      comments.fillHeight = true;
      fields.add(comments);
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "account_url"), websiteField));
      
      reloadFields();
      

      // set up our listeners
      currencyChoice.addItemListener(this);

      // Sizes the panel only after every row has been added, so the preferred size covers all of
      // them.
      setSize(getPreferredSize());
   }
   
   public void requestFocus() {
       this.accountNameField.requestFocus();
   }

   /** Save any edits.  Returns FALSE if the currency could not be changed, TRUE otherwise */
   public boolean saveEdits()
   {
      // Currency is set first: if the account rejects the change, an error is shown and false is
      // returned before any other field is written, so a failed save leaves the account as it was.
      try {
         account.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
      } catch (Exception e) {
         mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
         return false;
      }
         
      account.setAccountName(accountNameField.getText());
      account.setBankAccountNumber(accountNumberField.getText());
      account.setOFXBankID(ofxBankIDField.getText());

      account.setParameter("account_url", websiteField.getText());
      account.setBankName(accountBankNameField.getText());
      account.setStartBalance(startBalanceField.getValue());

      account.setAccountIsInactive(isInactiveCheckbox.isSelected());
      account.setHideOnHomePage(hideIfZeroCheckbox.isSelected());

      account.setCreationDate(startDateField.getDate().getTime());
      account.setComment(commentsField.getText());

      // The parent is changed before sorting so that the new parent's child list is re-sorted with
      // this account's possibly new name in place.
      account.setParentAccount(parentAccountChoice.getSelectedAccount());
      account.setDefaultCategory(defaultCategoryChoice.getSelectedAccount());
      account.getParentAccount().sortAccounts();
      
      return true;
   }

   private void updateCurrencySetting()
   {
      // Switches the start-balance field to the currently selected currency type.
      startBalanceField.setCurrencyType((CurrencyType)currencyChoice.getSelectedItem());
   }

   public void itemStateChanged(ItemEvent evt) {
      // Only events from the currency combo matter. A combo change fires both a deselect and a
      // select event, and each call reads the current selection, so the result is the same.
      if ((evt.getSource()==currencyChoice)) {
         updateCurrencySetting();
      }
   }
   
   public void goneAway() {
       // remove our listeners from the account selectors
       parentAccountChoice.goneAway();
       defaultCategoryChoice.goneAway();
   }

}
