/*
 * Builds the edit form for an income or expense account and writes it back in saveEdits. The
 * constructor fills the fields from the account, and the multi-currency setting and the
 * gen.use_vat preference decide which rows appear. saveEdits checks the same preference before
 * storing VAT parameters. The useVAT checkbox enables or disables the VAT account selector through
 * stateChanged. goneAway releases the parent selector when the panel is discarded.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.util.UiUtil;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel for editing the properties of an income or expense Account
 */
public class ExpenseIncomeAccountInfoPanel 
  extends AccountInfoPanel
  implements ChangeListener {

    /**
     * The account edited in place by saveEdits.
     */
    private Account account;
    private JTextField accountNameField;
    private JTextArea commentsField;
    private JTextField accountVATPercentage;
    private JCheckBox useVAT;
    private AccountSelector parentAccountChoice;
    private AccountSelector expenseVATAccountChoice;
    private CurrencyModel currencyModel;
    private JComboBox currencyChoice;
    private CurrencyTable currencyTable;
    private JCheckBox taxRelated;
    private JCheckBox isInactiveCheckbox;

  /* ******************************************************************* */

  public ExpenseIncomeAccountInfoPanel( Account accountToEdit,
                                       PelnoviaGUI mdGUI,
                                       boolean isCreating ) {
    super( mdGUI, accountToEdit, isCreating );
    // Only INCOME and EXPENSE accounts are accepted; any other type throws before any field is
    // built.
    switch( accountToEdit.getAccountType() ) {
      case INCOME:
      case EXPENSE:
        break;
      default:
        throw new IllegalArgumentException( "Account must be an IncomeAccount or an ExpenseAccount" );
    }
    this.account = accountToEdit;
    final AccountBook book = accountToEdit.getBook();
    this.currencyTable = book.getCurrencies();

    setLayout( new GridBagLayout() );

    this.accountNameField = new JTextField( this.account.getAccountName(), 15 );
    this.commentsField = new JTextArea( 3, 20 );
    commentsField.setText( this.account.getComment() );
    commentsField.setWrapStyleWord( true );
    commentsField.setLineWrap( true );
    // Starts at 0 and is replaced by the stored vat_pct only when VAT is enabled in preferences.
    this.accountVATPercentage = new JTextField( "0", 15 );
    accountVATPercentage.setHorizontalAlignment( JTextField.RIGHT );

    this.parentAccountChoice = new AccountSelector(
            mdGUI,
            book.getRootAccount(),
            new AcctFilter() {
              @Override  public String	format(Account acct) {
                if ( acct.getAccountType() == Account.AccountType.ROOT ) {
                  return acct.getBook().getName();
                }
                return acct.getFullAccountName();
              }
              // Parent candidates are the root or accounts of the edited account's own type,
              // excluding its descendants.
              @Override  public boolean	matches(Account acct) {
                if( acct == null )	return( false );
                if( acct.isDescendantOf( account ) )  return( false ); // avoid cycles
                Account.AccountType acctType = acct.getAccountType();
                if( acctType != Account.AccountType.ROOT && acctType != account.getAccountType() ) return( false );
                return( true );
              }
            },
            book.getRootAccount());
      parentAccountChoice.setTypeable( false );
      
      this.expenseVATAccountChoice = new AccountSelector(
              mdGUI,
              book.getRootAccount(),
              new AcctFilter() {
                @Override  public String	format(Account acct) {
                  if ( acct.getAccountType() == Account.AccountType.ROOT ) {
                    return acct.getBook().getName();
                  }
                  return acct.getFullAccountName();
                }
                // VAT accounts may be the root or expense or liability accounts, excluding
                // descendants of the edited account.
                @Override  public boolean	matches(Account acct) {
                  if( acct == null )	return( false );
                  if( acct.isDescendantOf( account ) )  return( false ); // avoid cycles
                  switch (acct.getAccountType()) {
                  case ROOT:
                  case EXPENSE:
                  case LIABILITY:
                	  return( true );
                  default: return( false );  
                  }
                }
              },
              book.getRootAccount());
        expenseVATAccountChoice.setTypeable( false );
        
        this.useVAT = new JCheckBox(mdGUI.getStr("use_vat"), false);
        // Registered before setSelected below, so loading a stored VAT account reaches
        // stateChanged and enables the VAT selector.
        useVAT.addChangeListener( this );
      
      
    taxRelated = new JCheckBox( mdGUI.getStr("tax_related"), false );
    taxRelated.setSelected( this.account.isTaxRelated() );
    isInactiveCheckbox = new JCheckBox( mdGUI.getStr("category_is_inactive"), this.account.getAccountIsInactive() );
    this.currencyModel = new CurrencyModel( this.currencyTable, CurrencyType.Type.CURRENCY );
    this.currencyChoice = new JComboBox( currencyModel );
    currencyModel.setSelectedItem( this.account.getCurrencyType() );

    // An existing account with transactions keeps its currency; the combo box is editable when
    // creating the account or when no transactions use it.
    if( ! isCreatingAccount() && book.getTransactionSet().hasTxnsForAccount( this.account ) ) {
      this.currencyChoice.setEnabled( false );
    }
    else {
      this.currencyChoice.setEnabled( true );
    }

    this.parentAccountChoice.setSelectedAccount(accountToEdit.getParentAccount());

    // Create the fields
    fields.add(new LabeledField( UiUtil.getLabelText(mdGUI, "category_name"), this.accountNameField ));
    // The currency row appears only with multi-currency enabled, but saveEdits reads the combo box
    // either way, and it was preset to the account's currency.
    if(mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled())
    fields.add( new LabeledField( UiUtil.getLabelText(mdGUI, "currency_type"), this.currencyChoice ) );
    
    if( mdGUI.getPreferences().getBoolSetting("gen.use_vat",false) ) {
        // see if we are using VAT
        Account vatAccount=this.account.getAccountParameter( "vat_acct", "vat_acct_id", null );
        if( vatAccount!=null ) {
        	this.expenseVATAccountChoice.setSelectedAccount( vatAccount );
        	this.useVAT.setSelected( true );
        }
        else {
        	this.expenseVATAccountChoice.selectDefaultAccount();
        	this.useVAT.setSelected( false );
        }
        this.accountVATPercentage.setText( this.account .getParameter( "vat_pct", "0" ) );
        
        fields.add(new LabeledField( null, this.useVAT));
        fields.add(new LabeledField( UiUtil.getLabelText(mdGUI, "vat_acct"), this.expenseVATAccountChoice ) );
        fields.add(new LabeledField( UiUtil.getLabelText(mdGUI, "vat_pct"), this.accountVATPercentage ) );
    }
    
    fields.add(new LabeledField( UiUtil.getLabelText(mdGUI, "parent_cat"), this.parentAccountChoice) );
    fields.add(new LabeledField( null, taxRelated));
    fields.add(new LabeledField( null, isInactiveCheckbox));
    LabeledField comments = new LabeledField( UiUtil.getLabelText(mdGUI, "sec_comments") , new JScrollPane(this.commentsField) );
    comments.fillHeight = true;
    fields.add(comments );

    reloadFields();
    setSize( getPreferredSize() );
  }


  /* ******************************************************************* */

  public void	requestFocus() {
    this.accountNameField.requestFocus();
  }

  /**
   * Currency is set first: if setCurrencyType throws, an error is shown and false is returned
   * before any other field of the account changes.
   */
  public boolean saveEdits(  ) {

    try {
      this.account.setCurrencyType( (CurrencyType) this.currencyChoice.getSelectedItem() );
    }
    catch( Exception e ) {
      this.mdGUI.showErrorMessage( this.mdGUI.getResources().getString( "chg_curr_msg1" ) );
      return false;
    }
    this.account.setAccountName( this.accountNameField.getText() );
    this.account.setComment( this.commentsField.getText() );
    this.account.setParentAccount( this.parentAccountChoice.getSelectedAccount() );
    // Siblings under the chosen parent are re-sorted so the renamed or moved account takes its
    // place in order.
    this.account.getParentAccount().sortAccounts();

    // VAT details are kept only when the preference is on and the box is ticked. The VAT account's
    // UUID is stored under vat_acct_id and the vat_acct key is removed; otherwise all three VAT
    // parameters are cleared.
    if( mdGUI.getPreferences().getBoolSetting("gen.use_vat",false) && useVAT.isSelected() ) {
        // save the VAT details
    	this.account.setParameter( "vat_acct_id" , this.expenseVATAccountChoice.getSelectedAccount().getUUID() );
    	this.account.removeParameter( "vat_acct" );
        this.account.setParameter( "vat_pct" , this.accountVATPercentage.getText() );
    }
    else {
    	this.account.removeParameter( "vat_acct" );
    	this.account.removeParameter( "vat_acct_id" );
    	this.account.removeParameter( "vat_pct" );
    }
    this.account.setTaxRelated( taxRelated.isSelected()  );
    this.account.setAccountIsInactive( isInactiveCheckbox.isSelected() );
    return true;
  }


  /*  ********************************************************************* */




  public void stateChanged(ChangeEvent evt) {
     // Only the useVAT checkbox toggles the VAT selector; the percentage field stays editable.
     if (evt.getSource() == useVAT) {
        // enable/disable the VAT
        this.expenseVATAccountChoice.setEnabled(useVAT.isSelected());
     }
  }


  public void goneAway() {
    // stop listening to events...
    this.parentAccountChoice.goneAway();
  }



}
