/*
 * Shows an existing or new liability account in an editable form, loads its values into the
 * widgets in the constructor, and writes them back to the account in saveEdits. The constructor
 * fills each control from the account, adds them in display order to the inherited fields list,
 * then calls reloadFields. The start balance is shown with its sign flipped and flipped back on
 * save. The currency combo box feeds the currency field through an item listener, so changing
 * currency updates the balance field's currency.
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

public class LiabilityAccountInfoPanel extends AccountInfoPanel
{

  /**
   * The account whose values fill the controls and which saveEdits changes in place.
   */
  private Account account;
  private JTextField accountNameField;
  private JTextArea commentsField;
  private JCurrencyField startBalanceField;
  private AccountSelector parentAccountChoice;
  private CurrencyModel currencyModel;
  private JComboBox currencyChoice;
  private JCheckBox isInactiveCheckbox;
  private JCheckBox hideIfZeroCheckbox;
  private CurrencyTable currencyTable;
  private JDateField startDateField;

  public LiabilityAccountInfoPanel(
        final Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating )
  {
      super( mdGUI, accountToEdit, isCreating );
      this.account = accountToEdit;
      currencyTable = account.getBook().getCurrencies();
      setLayout( new GridBagLayout() );

      final Account root = accountToEdit.getRootAccount();

      // init creation date
      long cd = account.getCreationDate();
      // A creation date of zero is treated as unset, so the date field starts at today with the
      // time of day removed.
      if ( cd == 0 ) cd = Util.stripTimeFromDate( System.currentTimeMillis() );
      startDateField = new JDateField( mdGUI );
      startDateField.setDate( new Date( cd ) );

      accountNameField = new JTextField( account.getAccountName(), 15 );

      commentsField = new JTextArea( 3, 20 );
      commentsField.setText( account.getComment() );

      // create the chooser to collect the parent account
      parentAccountChoice =
          new AccountSelector( mdGUI, root, new AcctFilter() {
            public String format( Account acct ) {
              return acct.getFullAccountName();
            }
            public boolean matches( Account acct ) {
              // Decides which accounts may be offered as the parent.
              if ( acct == null ) { return false; }
              
              // this account cannot be created as a subaccount of a descendant
              if ( acct.isDescendantOf( LiabilityAccountInfoPanel.this.account )) {
                return false;
              }
              
              // Only liability accounts or the root may be the parent; every other account type is
              // rejected.
              switch ( acct.getAccountType() ) {
                case LIABILITY:
                case ROOT:
                  return true;
                default:
                  return false;
              }
            }
          },
          root );
      parentAccountChoice.setTypeable( false );

      // select the default account
      Account parent = accountToEdit.getParentAccount();
      // An account that already has a parent keeps it selected; otherwise the selector picks its
      // own default.
      if ( parent != null ) {
          parentAccountChoice.setSelectedAccount( parent );
      } else {
          parentAccountChoice.selectDefaultAccount();
      }

      // create checkboxes for inactive and hide-if-zero
      isInactiveCheckbox = new JCheckBox( mdGUI.getStr("account_is_inactive"), account.getAccountIsInactive() );
      hideIfZeroCheckbox = new JCheckBox( mdGUI.getStr("hide_on_hp"), account.getHideOnHomePage() );

      currencyModel = new CurrencyModel( currencyTable, CurrencyType.Type.CURRENCY );
      currencyChoice = new JComboBox( currencyModel );
      currencyModel.setSelectedItem( account.getCurrencyType() );
      // When an existing account already has transactions, its currency is locked. It can still be
      // changed while creating the account or when no transactions use it.
      if ( !isCreatingAccount() &&
            root.getBook().getTransactionSet().hasTxnsForAccount( account ) ) {
        currencyChoice.setEnabled( false );
      }
      else {
        currencyChoice.setEnabled( true );
      }

      char dec = mdGUI.getMain().getPreferences().getDecimalChar();
      // The grouping separator is whichever of '.' and ',' is not the decimal character. For
      // example, a ',' decimal gives a '.' grouping separator.
      char com = (dec == ',') ? '.' : ',';
      startBalanceField = new JCurrencyField( (CurrencyType) currencyModel.getSelectedItem(),
                                   currencyTable, dec, com );
      // The stored start balance is negated for display, so a stored -500 appears as 500 owed.
      startBalanceField.setValue( -account.getUserStartBalance() );

      startBalanceField.updatePreferences( mdGUI.getPreferences() );

      // add the components to the panel
      fields.add( new LabeledField( UiUtil.getLabelText( mdGUI, "account_name" ), accountNameField ));
      fields.add( new LabeledField( UiUtil.getLabelText( mdGUI, "initial_liability" ), startBalanceField ));
      fields.add( new LabeledField( UiUtil.getLabelText( mdGUI, "report_begindate" ), startDateField ));
      // The currency row is only added when multi-currency support is on, but the combo box is
      // still created and read in saveEdits.
      if ( mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled() ) {
        fields.add( new LabeledField( UiUtil.getLabelText( mdGUI, "currency_type" ), currencyChoice ));
      }
      fields.add( new LabeledField( null, isInactiveCheckbox ));
      fields.add( new LabeledField( null, hideIfZeroCheckbox ));
      fields.add( new LabeledField( UiUtil.getLabelText( mdGUI, "parent_acct" ), parentAccountChoice ));

      LabeledField comments = new LabeledField( UiUtil.getLabelText( mdGUI, "sec_comments" ), new JScrollPane( commentsField ));
      // Lets the comments area grow vertically instead of staying at its preferred height.
      comments.fillHeight = true;
      fields.add( comments );
      
      reloadFields();

      // update the currency precision and symbol when the user makes a change
      currencyChoice.addItemListener( new ItemListener() {
        public void itemStateChanged( ItemEvent e ) {
          updateCurrencySetting();
        }
      } );

      // set the window size to the preferred size
      setSize( getPreferredSize() );
  }

  public void requestFocus() {
    accountNameField.requestFocus();
  }
      
  public boolean saveEdits() {
      try {
          // The currency is set first. If the account rejects it, the method returns false before
          // any other field has been written, so the account is left unchanged.
          account.setCurrencyType( (CurrencyType) currencyChoice.getSelectedItem() );
      } 
      catch( Exception e )
      { 
          mdGUI.showErrorMessage( mdGUI.getStr("chg_curr_msg1") );
          return false;
      }
      // Negates the entered value again, so typing 500 stores -500, matching the display sign used
      // in the constructor.
      account.setStartBalance( -startBalanceField.getValue() );
      account.setAccountIsInactive( isInactiveCheckbox.isSelected() ); 
      account.setHideOnHomePage( hideIfZeroCheckbox.isSelected() ); 
      account.setAccountName( accountNameField.getText() );
      account.setComment( commentsField.getText() );
      account.setCreationDate( startDateField.getDate().getTime() );
      account.setParentAccount( parentAccountChoice.getSelectedAccount() );
      // Runs after the parent is assigned so the new parent's children are re-sorted, including a
      // renamed or moved account.
      account.getParentAccount().sortAccounts();  // do this to resort the Account Tree
      return true;
  }


  // Makes the start balance field use the selected currency.
  private void updateCurrencySetting() {
      // Keeps the balance field's currency in step with the combo box selection.
      startBalanceField.setCurrencyType( (CurrencyType) currencyChoice.getSelectedItem() );
  }

  public void goneAway() {
    parentAccountChoice.goneAway();
  }

  /**
   * Reacts only to events whose source is the currency combo box and ignores all others.
   */
  public void itemStateChanged( ItemEvent evt ) {
    if ( evt.getSource() == currencyChoice ) {
      updateCurrencySetting();
    }
  }
}
