/*
 * Provides the inline register editor for investment-account transactions, covering both parent
 * transactions and their splits. The constructor builds one edit field per register cell, wires
 * auto-completion and a single document listener that keeps amount, shares, price and fee
 * consistent, then reads preferences. loadTxn copies a transaction into the fields through an
 * InvestFields snapshot and enables only the fields the selected action uses; isDifferent compares
 * the fields against a snapshot, and saveTxn writes them back. The settingFields flag, raised
 * during loading, keeps the price/amount recalculation from firing on half-loaded values.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AddressBook;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.AutoCompletable;
import com.pelnovia.apps.md.view.gui.AutoCompletion;
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Listens for the sync-tax-date action, answers auto-completion queries for the payee and
 * check-number fields, and reacts to focus loss on those fields.
 */
public class RegInvestTxnEditor extends RegTxnEditor implements ActionListener, AutoCompletable, FocusListener
{
    /**
     * Taken from the constructor's account and never reassigned; used only to reach the book's
     * transaction set for the payee popup.
     */
    private Account rootAcct = null;
    private AccountBook book = null;
    private AddressBook addressBook = null;
    /**
     * Replaced by the transaction's own account on every loadTxn; the listeners and completion
     * code return early while it is null.
     */
    private Account account = null;
    /**
     * For a ParentTxn this holds the result of duplicate() rather than the argument itself, so the
     * identity check at the top of loadTxn only short-circuits repeated loads of the same
     * non-parent transaction.
     */
    private AbstractTxn currentTxn = null;

    // initialized by preferencesUpdated()
    private boolean showTaxDate = false;
    private boolean onlineMode = false;
    /**
     * Filter for the transfer-account field; its container account is reset on each loadTxn.
     */
    private DefaultAcctSearch acctSearch;
    /**
     * Localized action labels, index-aligned with InvestTxnType.ALL_TXN_TYPES, so a popup index is
     * also a transaction-type index.
     */
    private String[] txnTypeIDs = new String[0];

    /**
     * Kept so actionPerformed can tell this action's events apart from the other registered
     * action.
     */
    private MDAction syncTaxDateAction = null;

    private AutoCompletion payeeCompleter;
    private AutoCompletion checkNumCompleter;
    
    /**
     * Applies only to payee completion through findAutoCompletions; the payee popup always matches
     * case-insensitively.
     */
    private boolean caseSensitiveAutoCompletion = false;
    /**
     * True only while loadTxn is populating fields; the amount/price document listener checks it
     * and does nothing, so loaded values are not overwritten by recalculation.
     */
    private boolean settingFields = false;

    private TxnDateField dateField  = null;
    private TxnDateField taxDateField  = null;
    private TxnPopupField txnActionField  = null;
    private TxnTextField checkNumField  = null;
    private TxnTextField payeeField  = null;
    private TxnTextField memoField  = null;
    private TxnStatusField statusField = null;
    private TxnAmtField amountField = null;
    private TxnAmtField sharesField = null;
    private TxnRateField priceField = null;
    private TxnAcctField categoryField = null;
    private TxnAcctField acctField = null;
    private TxnAcctField securityField = null;
    private TxnAcctField feeAcctField = null;
    private TxnAmtField feeField = null;
    /**
     * Shared by the check-number popup and check-number auto-completion; loadTxn points it at each
     * loaded transaction's account.
     */
    private CheckNumPopupSpec checkPopupSpec;

    /**
     * This editor never asks for transactions to be recorded automatically.
     */
    public boolean getAutoRecordTxns() {
        return false;
    }

    /**
     * Order matters: the labels must exist before the action popup, the amount fields must exist
     * before the listeners that read them, and preferencesUpdated runs last because it touches
     * sharesField and the superclass state.
     */
    public RegInvestTxnEditor( PelnoviaGUI mdGUI, Account acct ) {
        super(mdGUI);
        account = acct;
        this.rootAcct = acct.getRootAccount();
        this.book = acct.getBook();
        txnTypeIDs = getTxnTypeLabels();

        // initialize all the fields
        this.dateField = new TxnDateField(mdGUI);
        this.taxDateField = new TxnDateField(mdGUI);
        // Assigning inside the argument keeps a reference to the spec, so loadTxn can change its
        // account and completion can read its check tags.
        this.checkNumField = new TxnTextField(mdGUI, 
            this.checkPopupSpec = new CheckNumPopupSpec(mdGUI, acct));
        this.payeeField = new TxnTextField(mdGUI, new PayeePopupSpec(mdGUI));
        this.memoField = new TxnTextField(mdGUI);
        this.statusField = new TxnStatusField(mdGUI);
        this.acctField = new TxnAcctField(mdGUI, book);
        this.txnActionField = new TxnPopupField(mdGUI, txnTypeIDs);
        this.priceField = new TxnRateField(mdGUI);
        // The security split stores shares per unit of cash, the inverse of the price shown.
        this.priceField.setInverseMode(true);
        this.categoryField = new TxnAcctField(mdGUI, book);
        this.securityField = new TxnAcctField(mdGUI, book);
        this.feeAcctField = new TxnAcctField(mdGUI, book);

        // check preferences for tax date and date syncing
        this.showTaxDate = mdGUI.getPreferences().getBoolSetting("gen.separate_tax_date", false);
        // Command/Ctrl+Y copies the transaction date into the tax date through actionPerformed.
        this.syncTaxDateAction = this.addAction("sync_tax_date", KeyStroke.getKeyStroke(KeyEvent.VK_Y, PelnoviaGUI.ACCELERATOR_MASK), 2, this);
        // This second shortcut has an empty command name, and actionPerformed only acts on the
        // sync-tax-date command.
        this.addAction("", KeyStroke.getKeyStroke(KeyEvent.VK_Z, PelnoviaGUI.ACCELERATOR_MASK), 1, this);

        // All three amount fields start in the account's currency; the shares field switches to
        // the security's currency once a security is chosen or loaded.
        CurrencyType curr = account.getCurrencyType();
        amountField = new TxnAmtField( mdGUI, curr );
        sharesField = new TxnAmtField( mdGUI, curr );
        feeField = new TxnAmtField( mdGUI, curr );

        // Each field gets a localized label from the matching column-header resource key.
        txnActionField.setNullEntryLabel( mdGUI.getStr("table_column_action") );
        checkNumField.setNullEntryLabel( mdGUI.getStr("table_column_checknum") );
        payeeField.setNullEntryLabel( mdGUI.getStr("table_column_description") );
        memoField.setNullEntryLabel( mdGUI.getStr("table_column_memo") );
        amountField.setNullEntryLabel( mdGUI.getStr("table_column_amount") );
        sharesField.setNullEntryLabel( mdGUI.getStr("table_column_shares") );
        priceField.setNullEntryLabel( mdGUI.getStr("table_column_price") );
        categoryField.setNullEntryLabel( mdGUI.getStr("category") );
        acctField.setNullEntryLabel( mdGUI.getStr("sec_xfr_acct") );
        securityField.setNullEntryLabel( mdGUI.getStr("sec") );
        feeAcctField.setNullEntryLabel( mdGUI.getStr("table_column_feecat") );
        feeField.setNullEntryLabel( mdGUI.getStr("table_column_fee") );
        
        // Expands each action label in the popup with its long description.
        txnActionField.setPopupEntryRenderer( new InvestActionRenderer() );

        // Shows securities by their own name, without the parent account path, both in the field
        // and in its popup.
        securityField.setShowFullAccountName( false );
        securityField.setSuppressFullNamesInPopup( true );

        // The transfer-account list covers bank, card, investment, income, expense, asset,
        // liability and loan accounts.
        acctSearch = new DefaultAcctSearch();
        acctSearch.setFormatMethod( 0 );
        acctSearch.setShowBankAccounts( true );
        acctSearch.setShowCreditCardAccounts( true );
        acctSearch.setShowInvestAccounts( true );
        acctSearch.setShowIncomeAccounts( true );
        acctSearch.setShowExpenseAccounts( true );
        acctSearch.setShowAssetAccounts( true );
        acctSearch.setShowLiabilityAccounts( true );
        acctSearch.setShowLoanAccounts( true );
        
        // Each completer watches one text field and calls back into findAutoCompletions and
        // getTextForObject.
        payeeCompleter = new AutoCompletion( this, payeeField.getTextField() );
        checkNumCompleter = new AutoCompletion( this, checkNumField.getTextField() );
        // Only the payee text field is registered here; focusLost uses it to apply a completed
        // payee.
        payeeField.getTextField().addFocusListener( this );
        
        // Any change of action re-evaluates which fields apply, and may force the action back to
        // BANK when the account has no securities.
        txnActionField.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                enableFieldsBasedOnTxnType( );
            }
        });
        
        // Transactions already in the book keep their stored currencies. For new ones, the shares
        // field takes the security's currency and the price is set up as account currency against
        // security currency.
        this.securityField.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                if(currentTxn != null && currentTxn.hasBeenSynced()) {
                    return;
                }

                CurrencyType curr = (account!=null) ? account.getCurrencyType() : null;
                if( curr == null ) {
                    return;
                }
                Account sec = securityField.getSelectedAccount();
                CurrencyType secCurr = (sec!=null) ? sec.getCurrencyType() : null;
                if( secCurr == null ) {
                    return;
                }
                sharesField.setCurrencyType( secCurr );
                priceField.setCurrencies( curr, secCurr );
            }
        });
        
        // in order to auto-fill the amount / shares / price we need to
        // create a document listener that can intelligently translate
        // between the two
        DocumentListener amtAdjuster = new DocumentListener() {
            // Re-entrancy guard: setAmount and setUserRate below change the other documents, which
            // would call this listener again and loop.
            private boolean updating = false;
            public void insertUpdate( DocumentEvent e ) {
                if( updating || settingFields ) {
                    return;
                }

                if( account == null ) {
                    return;
                }
                boolean isExistingTxn = (currentTxn != null && currentTxn.hasBeenSynced());
                // The recalculation runs only when shares, amount, price and fee are all enabled,
                // that is, only for actions that use every one of them.
                if( !sharesField.getComponent().isEnabled() ) {
                    return;
                }
                if( !amountField.getComponent().isEnabled() ) {
                    return;
                }                
                if( !priceField.getComponent().isEnabled() ) {
                    return;
                }
                if( !feeField.getComponent().isEnabled() ) {
                    return;
                }
                updating = true;

                long feeAmt = feeField.getAmountField().parseValue();
                InvestTxnType txnType = getTxnType();

                // Sells and shorts subtract the fee from proceeds, while buys, covers and
                // reinvested dividends add it to cost; other actions ignore it. Example: 1000
                // shares at a raw rate of 5.0 with fee 100 gives 5100 for a buy and 4900 for a
                // sell.
                switch( txnType ) {
                    case SELL:
                    case SELL_XFER:
                    case SHORT:
                        feeAmt = -feeAmt;
                        break;

                    case DIVIDEND_REINVEST:
                    case BUY:
                    case BUY_XFER:
                    case COVER:
                        break;

                    default:
                        feeAmt = 0;
                }

                if( Main.DEBUG ) {
                    System.err.println( "autoprice: fee=" + feeAmt + "; amt=" + amountField.getAmountField().parseValue() + "; share=" + sharesField.getAmountField().parseValue() );
                }
            
                // Parse or conversion errors are printed and swallowed, so a half-typed value
                // never escapes the document event.
                try {
                    Document doc = e.getDocument();
                    // The edited field's own value is parsed from the document text rather than
                    // read back through the field.
                    String docText = doc.getText(0, doc.getLength() );
                
                    // Shares edited: amount = round(shares × raw rate) + fee, where the raw rate
                    // converts the user's price between account and security currency. Zero shares
                    // leave the amount untouched.
                    if( doc == sharesField.getAmountField().getDocument() ) {
                        long numShares = sharesField.getAmountField().parseValue(docText);
                        if( numShares != 0 ) {
                            double adjPrice = CurrencyUtil.getRawRate(
                                account.getCurrencyType(),
                                sharesField.getAmountField().getCurrencyType(),
                                priceField.getUserRate() );
                            amountField.setAmount(
                                account.getCurrencyType(),
                                Math.round(numShares * adjPrice) + feeAmt ); 
                        }
                    }
                    else if( doc == priceField.getRateField().getDocument() ) {
                        long numShares = sharesField.getAmount();
                        double userPrice = priceField.parseUserRate();
                        if( numShares != 0 && userPrice != 0 ) {
                            double adjPrice = CurrencyUtil.getRawRate(
                                account.getCurrencyType(),
                                sharesField.getAmountField().getCurrencyType(),
                                userPrice);
                            amountField.setAmount(
                                account.getCurrencyType(),
                                Math.round(numShares * adjPrice) + feeAmt ); 
                        }
                    }
                    else if( doc == feeField.getAmountField().getDocument() ) {
                        long numShares = sharesField.getAmount();
                        double userPrice = priceField.getUserRate();
                        if( numShares != 0 && userPrice != 0 ) {
                            double adjPrice = CurrencyUtil.getRawRate(
                                account.getCurrencyType(),
                                sharesField.getAmountField().getCurrencyType(),
                                userPrice);
                            amountField.setAmount(
                                account.getCurrencyType(),
                                Math.round(numShares * adjPrice) + feeAmt ); 
                        }
                    }
                    else if( doc == amountField.getAmountField().getDocument() ) {
                        long numShares = sharesField.getAmount();
                        long shareValue = amountField.getAmountField().parseValue(docText) - feeAmt;
                        if( numShares != 0 && shareValue != 0 ) {
                            double adjPrice = CurrencyUtil.getRawRate(
                                account.getCurrencyType(),
                                sharesField.getAmountField().getCurrencyType(),
                                priceField.parseUserRate() );
                            long oldAmount = Math.round(numShares * adjPrice);
                            // The price is rewritten only when the current price does not already
                            // reproduce the share value, which avoids rounding churn in a price
                            // the user typed.
                            if( oldAmount != shareValue ) {
                                double userPrice = CurrencyUtil.getUserRate(
                                    sharesField.getAmountField().getCurrencyType(),
                                    account.getCurrencyType(),
                                    ((double)shareValue) / ((double)numShares) );
                                priceField.setUserRate( userPrice );
                            }
                        }
                    }
                }
                catch( Exception ex ) {
                    System.err.println( "Invalid value: " + ex );
                }
                finally {
                    // Cleared in finally, so an exception cannot leave the listener permanently
                    // disabled.
                    updating = false;
                }
            }
            // Attribute changes carry no text change, so there is nothing to recompute.
            public void changedUpdate( DocumentEvent e ) {}
            // Deleting characters triggers the same recalculation as typing them.
            public void removeUpdate( DocumentEvent e ) {
                insertUpdate( e );
            }
        };
        
        priceField.getRateField().getDocument().addDocumentListener( amtAdjuster );
        sharesField.getAmountField().getDocument().addDocumentListener( amtAdjuster );
        amountField.getAmountField().getDocument().addDocumentListener( amtAdjuster );
        feeField.getAmountField().getDocument().addDocumentListener( amtAdjuster );

        // grab the preferences and things for the dates
        this.preferencesUpdated();
    }

    public Action[] getExtraActions() {
        return null;
    }

    public void setCheckNumber(String checkNum) {
        this.checkNumField.setText(checkNum);
    }

    public void setPayee(String payee) {
        this.payeeField.setText(payee);
    }

    public void setMemo(String memo) {
        this.memoField.setText(memo);
    }

    /**
     * Builds one localized label per InvestTxnType.ALL_TXN_TYPES entry, in the same order;
     * getTxnType, getTxnTypeIndex and the renderer depend on that alignment.
     */
    private String[] getTxnTypeLabels() {
        String[] tmp = new String[InvestTxnType.ALL_TXN_TYPES.length];
        for( int i = 0; i < tmp.length; i++ ) {
            tmp[i] = mdGUI.getStr( InvestTxnType.ALL_TXN_TYPES[i].getResourceKey() );
        }
        return tmp;
    }

    /**
     * Copies the main date into the tax date when the sync shortcut fires; other commands are
     * ignored.
     */
    public void actionPerformed( ActionEvent evt ) {
        if( this.syncTaxDateAction.matchesCommand(evt) ) {
            taxDateField.setDate( (dateField.getDate()) );
        }
    }

    /**
     * The register is a grid of two rows by eight columns. When the date column is suppressed, the
     * column is shifted by one, so visible column 0 maps to the action field. Row 1, column 0 is
     * the tax date only when separate tax dates are shown; row 1, column 3 and out-of-range cells
     * return null.
     */
    public synchronized TxnEditField getEditorField( int row, int column ) {
        if( regInfo.getRegisterType().getSuppressDateColumn() ) {
            column++;
        }

        if( row == 0 ) {
            switch( column ) {
                case(0): return dateField;
                case(1): return txnActionField;
                case(2): return payeeField;
                case(3): return statusField;
                case(4): return securityField;
                case(5): return acctField;
                case(6): return sharesField;
                case(7): return amountField;
            }
        }
        else if( row == 1 ) {
            switch( column ) {
                case(0): return showTaxDate ? taxDateField : null;
                case(1): return checkNumField;
                case(2): return memoField;
                case(3): return null;
                case(4): return categoryField;
                case(5): return feeAcctField;
                case(6): return priceField;
                case(7): return feeField;
            }
        }
        return null;
    }

    public long getCurrentAmount() {
        return amountField.getAmount();
    }

    /**
     * Null until a transaction has been loaded.
     */
    public CurrencyType getCurrentCurrency() {
        if( currentTxn == null ) {
            return null;
        }
        return currentTxn.getAccount().getCurrencyType();
    }

    /**
     * Rereads the tax-date and case-sensitivity settings and turns off quick-decimal entry for
     * shares before letting the superclass refresh.
     */
    public void preferencesUpdated() {
        UserPreferences prefs = mdGUI.getPreferences();
        this.showTaxDate = prefs.getBoolSetting( "gen.separate_tax_date", false );
        this.caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac",false);
        this.sharesField.setAllowQuickDecimal(false);
        super.preferencesUpdated();
    }

    /**
     * Snapshots the stored transaction into InvestFields and reports whether any applicable field
     * on screen differs from it.
     */
    public boolean dataNeedsSaving( AbstractTxn txn ) {
        InvestFields fields = new InvestFields();
        fields.setFieldStatus(txn);
        return isDifferent( fields );
    }

    /**
     * Returns the first sub-account of type SECURITY in iteration order, or null if there is none;
     * loadTxn uses it as the security field's default.
     */
    public Account getSecurityForAccount( Account acct ) {
        for(Iterator i = acct.getSubAccounts().iterator(); i.hasNext(); ) {
            Account subAcct = (Account) i.next();
            if (subAcct.getAccountType() == Account.AccountType.SECURITY) {
                return subAcct;
            }
        }
        return null;
    }

    /**
     * Sets up the account-dependent filters first, then fills the fields, then enables them for
     * the action type; the finally block always lowers settingFields, even if loading throws.
     */
    public void loadTxn( AbstractTxn txn ) {
        // if the passed-in txn is the same as the current txn,
        // then do nothing and return
        if( currentTxn == txn ) {
            return;
        }

        if( Main.DEBUG ) {
            System.err.println( "editing investment txn: " + (txn==null ? "null" : (txn instanceof ParentTxn ? ((ParentTxn)txn).toMultilineString() : txn.toString())) );
        }

        try {
            settingFields = true;
            
            account = txn.getAccount();
            checkPopupSpec.setAccount(account);
            // This enablement is overridden below once the fields are loaded, where only a parent
            // transaction keeps the action field editable.
            txnActionField.setEnabled( account.getSubAccountCount() <= 0 );
    
            if(txn instanceof ParentTxn) {
                currentTxn = ((ParentTxn)txn).duplicate();
            } else {
                currentTxn = txn;
            }
            ParentTxn ptxn = txn.getParentTxn();
            CurrencyType curr = txn.getAccount().getCurrencyType();
    
            // this is used to exclude certain categories in the drop-down list
            if( txn != null ) {
                acctSearch.setContainerAccount( txn.getAccount() );
            }
            else {
                acctSearch.setContainerAccount( null );
            }
            
            // The transfer account defaults to the account's default category.
            acctField.setAccountFilter( acctSearch, AccountUtil.getDefaultCategoryForAcct(account) );
            
            // The security list is limited to accounts beneath this account, excluding the account
            // itself.
            AcctFilter securityFilter = new SecurityAcctSearch(account);
            securityField.setAccountFilter(securityFilter, getSecurityForAccount(account));

            // The category field lists only income and expense accounts.
            DefaultAcctSearch categoryFilter = new DefaultAcctSearch();
            categoryFilter.setShowIncomeAccounts( true );
            categoryFilter.setShowExpenseAccounts( true );

            categoryField.setAccountFilter( categoryFilter, AccountUtil.getDefaultCategoryForAcct(account) );

            InvestFields fields = new InvestFields();
            fields.setFieldStatus(txn);
            // populateFields sets the action index, which fires the action listener; settingFields
            // keeps the amount listener quiet meanwhile.
            populateFields(fields);
            enableFieldsBasedOnTxnType();
            
            // the individual txns can only be edited if this is a parent txn
            enableField( txnActionField, txn == ptxn );
        }
        finally {
            settingFields = false;
        }
    }

    /**
     * Without security sub-accounts, only BANK is allowed. Selecting it fires the item listener,
     * which re-enters this method on the same thread; Java monitors are reentrant, and the
     * re-entered call already sees BANK, so it does not recurse again.
     */
    private synchronized void enableFieldsBasedOnTxnType() {
        InvestTxnType txnType = getTxnType();
        boolean hasSecurity = account != null && account.getSubAccountCount() > 0;
        if(!hasSecurity && !InvestTxnType.BANK.equals(txnType)) {
            // if no security subaccounts are present, 
            // this can only be a bank txn type
            txnActionField.setSelectedIndex( getTxnTypeIndex(InvestTxnType.BANK) );
            txnType = InvestTxnType.BANK;
        }
        InvestFields fields = new InvestFields();
        // InvestFields decides from the action type which fields apply.
        fields.setFieldStatus(txnType, currentTxn);
        
        // Price and security also need at least one security sub-account to exist.
        enableField( priceField, hasSecurity && fields.hasPrice );
        enableField( securityField, hasSecurity && fields.hasSecurity );
        enableField( sharesField, fields.hasShares );
        enableField( feeField, fields.hasFee );
        // The fee account is enabled exactly when the fee is.
        enableField( feeAcctField, fields.hasFee );
        enableField( categoryField, fields.hasCategory );
        enableField( acctField, fields.hasXfrAcct );
        enableField( amountField, fields.hasAmount );
        enableField( memoField, fields.hasMemo );
    }

    private void enableField( TxnEditField field, boolean toggle ) {
        field.setEnabled( toggle );
    }

    /**
     * The loop bound is the label array, which was built with the same length as ALL_TXN_TYPES.
     * Returns -1 when the type is not in the list.
     */
    public int getTxnTypeIndex( InvestTxnType txnType ) {
        for( int i = 0; i < txnTypeIDs.length; i++ ) {
            if( InvestTxnType.ALL_TXN_TYPES[i].equals(txnType) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Precondition: the action popup has a selection, since its index is used directly as a
     * position in ALL_TXN_TYPES.
     */
    private InvestTxnType getTxnType() {
        return InvestTxnType.ALL_TXN_TYPES[txnActionField.getSelectedIndex()];
    }

    protected boolean saveTxn( AbstractTxn txn ) {

        // The count applies only to new transactions (not yet in the book) and only in limited
        // mode. Edits to existing transactions are never counted.
        boolean hasLimit = !txn.getParentTxn().hasBeenSynced() && mdGUI.getMain().isLimited();

        // Once the stored count reaches 100, the save is refused: an error is shown, the purchase
        // page is opened, and false is returned. Otherwise the counter is incremented and
        // persisted before anything is written to the transaction.
        if( hasLimit ) {
            int numTxns = book.getLocalStorage().getInt("newtxncount", 0);
            if( numTxns >= 100 ) {
                mdGUI.showErrorMessage(mdGUI.getStr("txn_limit_msg2"));
                mdGUI.getMain().showURL(mdGUI.getMain().getSourceInformation().getDirectPurchaseURL());
                return false;
            }
            else {
                book.getLocalStorage().put("newtxncount", numTxns + 1);
                book.getLocalStorage().save();
            }
        }

        AbstractTxn txnToSave = txn;

        InvestTxnType txnType = getTxnType();
        // A parent gets the selected action stamped on it; a split is always saved as BANK,
        // whatever the popup shows.
        if(txn instanceof ParentTxn) {
            txnToSave = (ParentTxn) txn;
            TxnUtil.setInvstTxnType((ParentTxn)txn, txnType);
        } else {
            txnType = InvestTxnType.BANK;
        }
        
        // grab the parent transaction
        ParentTxn ptxn = txn.getParentTxn();
        CurrencyType curr = txn.getAccount().getCurrencyType();

        // set the top-level fields
        ptxn.setDateInt( dateField.getDate() );
        // With separate tax dates hidden, the tax date always follows the main date.
        if( showTaxDate ) {
            ptxn.setTaxDateInt( taxDateField.getDate() );
        }
        else {
            ptxn.setTaxDateInt( ptxn.getDateInt() );
        }

        // The check number is written only when editing the parent itself.
        if( txn instanceof ParentTxn ) {
            ptxn.setCheckNumber( checkNumField.getText() );
        }

        ptxn.setMemo( memoField.getText() );

        // next, the status field and description field
        txn.setClearedStatus( statusField.getStatus() );
        txn.setDescription( payeeField.getText() );
        
        // next, update the split txn values
        long amount = amountField.getAmount();
        // For a split, the split keeps the field amount at rate 1.0, and the parent receives the
        // negated amount in the new transfer account's currency. Example: 500 in the same currency
        // gives -500; with an existing split rate of 2.0, the second case gives -250.
        if( txn instanceof SplitTxn ) {
            SplitTxn stxn = (SplitTxn) txn;
            Account newAcct = acctField.getSelectedAccount();
            CurrencyType oldCurr = ptxn.getAccount().getCurrencyType();
            CurrencyType newCurr = newAcct.getCurrencyType();
            if( newCurr == curr ) {
                // same currency: rate is 1.0
                stxn.setAmount( amount, 1.0, -amount );
            }
            else if( newCurr == oldCurr ) {
                // from cat | cash
                stxn.setAmount( amount, 1.0, -Math.round(((double)amount) / Util.safeRate(stxn.getRate())) );
            }
            else {
                // from cat | cross currency
                stxn.setAmount( amount, 1.0, -CurrencyUtil.convertValue( amount, curr, newCurr, ptxn.getDateInt() ) );
            }
            // Picking a transfer account on a split moves the parent to that account.
            ptxn.setAccount( newAcct );
        }
        else {
            // A fresh snapshot sets the applicability flags for the action; shares and fee are
            // saved as zero when the action does not use them, and storeFields writes everything
            // into the parent.
            InvestFields fields = new InvestFields();
            fields.setFieldStatus(txnType, txn);
            fields.date = dateField.getDate();
            fields.taxDate = showTaxDate ? taxDateField.getDate() : fields.date;
            fields.security = securityField.getSelectedAccount();
            fields.status = statusField.getStatus();
            fields.shares = fields.hasShares ? sharesField.getAmount() : 0;
            // The raw rate is stored, which is the inverse of the price shown to the user.
            fields.price = priceField.getRawRate();
            fields.fee = fields.hasFee ? feeField.getAmount() : 0;
            fields.amount = amountField.getAmount();
            fields.payee = payeeField.getText();
            fields.feeAcct = feeAcctField.getSelectedAccount();
            fields.category = categoryField.getSelectedAccount();
            fields.xfrAcct = acctField.getSelectedAccount();
            fields.storeFields(ptxn);
            if (Main.DEBUG) System.err.println("saving investment txn: "+ptxn.toMultilineString());
        }

        // Reached on every path except the refused limited-mode save.
        return true;
    }

    /*
    *   AutoCompletable interface
    */

    /**
    *   Used to find auto-completions.  This is called if an editor field has
    *   auto-completion enabled and has the cursor focus.  The field provides the object
    *   doing the completing, and the completion will be triggered based on the 
    *   field's text.  An optional array of results can be returned.
    **/
    public Object[] findAutoCompletions( javax.swing.text.JTextComponent field, String prefix ) {
        // Payee completion: an empty prefix returns null. The first matching transaction, with at
        // most one requested, takes precedence; otherwise the first address-book name that starts
        // with the prefix, compared case-sensitively, is used.
        if( field == payeeField.getTextField() ) {
            if( prefix.length() < 1 ) {
                return null;
            }
            if (account == null) return null;
            // search for relevant transactions 
            ParentTxn[] matches = account.getBook().getTransactionSet().matchPayee(account,prefix, caseSensitiveAutoCompletion,1);
            if( matches != null && matches.length > 0 ) {
                return matches;
            }
            Iterator iter = account.getBook().getAddresses().getAllEntries().iterator();
            while( iter.hasNext() ) {
                AddressBookEntry address = (AddressBookEntry) iter.next();
                if( address.getName().startsWith( prefix ) ) {
                    return new AddressBookEntry[] { address };
                }
            }
            return null;
        }
        else if( field == checkNumField.getTextField() ) {
            // Check-number completion is case-insensitive and returns the first tag that starts
            // with the prefix; an empty prefix therefore matches the first tag.
            prefix = prefix.toUpperCase();
            String[] checknums = checkPopupSpec.getCheckNumTags().toArray(new String[0]);
            for (int i = 0; i < checknums.length; i++) {
                if (checknums[i].toUpperCase().startsWith(prefix)) return new Object[] {checknums[i]};
            }
        }
        return null;
    }

    /**
    *   Used when an auto-completion is shown or selected.  The editor will show
    *   the text at the end of the field.
    **/
    public String getTextForObject( javax.swing.text.JTextComponent field, Object obj ) {
        // Transactions complete to their description, address entries to their name, and anything
        // else to its string form.
        if( obj instanceof AbstractTxn ) {
            return ((AbstractTxn)obj).getDescription();
        }
        else if( obj instanceof AddressBookEntry ) {
            return ((AddressBookEntry)obj).getName();
        }
        else if (obj instanceof String) return (String) obj;
        return String.valueOf(obj);
    }

    public void focusGained( FocusEvent evt ) {
    }

    /**
     * For the payee, an item picked in the popup takes priority; a ParentTxn is passed to
     * fillEditorFromAutoCompletion, and any other object, such as an address entry, is only
     * logged. Without a popup pick, the completer's current match is selected instead.
     */
    public void focusLost( FocusEvent evt ) {
        Object selObj;
        if( evt.getSource() == payeeField.getTextField() ) {
            selObj = payeeField.getSelectedItem();
            if( selObj != null ) {
                if( selObj instanceof ParentTxn ) {
                    fillEditorFromAutoCompletion( (ParentTxn) selObj );
                }
                else {
                    System.err.println( "Unidentified object selected in payee popup: " + selObj );
                }
                return;
            }
            selObj = payeeCompleter.getMatch();
            if (selObj == null) return;
            payeeField.setSelectedItem(selObj);
            if (selObj instanceof ParentTxn) fillEditorFromAutoCompletion((ParentTxn)selObj);
        }
        else if( evt.getSource() == dateField ) {
            // For a transaction whose old ID is negative, leaving the date field copies the date
            // into the tax date.
            if( currentTxn != null && currentTxn.getOldTxnID() < 0 ) {
                taxDateField.setDate( dateField.getDate() );
            }
            else {
                dateField.getDate();
            }
        }
        else if( evt.getSource() == taxDateField.getComponent() ) {
            taxDateField.getDate();
        }
        else if (evt.getSource() == checkNumField.getTextField())
        {
             // If the typed check number equals a completion match apart from letter case, the
             // text is replaced by the tag's exact spelling; the popup is hidden either way.
             Object match = checkNumCompleter.getMatch();
             if (match != null)
             {
                 String matchStr = String.valueOf(match);
                 if (matchStr.equalsIgnoreCase(checkNumField.getText())) checkNumField.setText(matchStr);
             }
            checkNumField.hidePopup(); 
        }
    }

    public void fillEditorFromAutoCompletion( ParentTxn fillTxn ) {
    }

    /**
     * The to-be-printed check tag is the localized label wrapped in braces.
     */
    String getToBePrintedTag() {
        return "{" + mdGUI.getStr("chknum_print") + "}";
    }


    /**
     * Supplies the payee drop-down with past transactions and address-book entries that match what
     * has been typed.
     */
    private class PayeePopupSpec extends PopupEntrySpec
    {
        PayeePopupSpec( PelnoviaGUI mgui ) {
            super( mgui );
        }

        /**
        *   Method used to obtain the elements to place in the field's popup.  The
        *   TxnTextField containing the popup is passed as an argument, and the caller
        *   may use information from it to determine what other information to use.  An
        *   iterator is returned over the specified popup elements; if no elements are
        *   to be shown, a null is returned.
        **/
        public Iterator getPopupElements( TxnTextField field ) {
            JTextField textField = field.getTextField();
            String text = textField.getText();
            // Only the text before the selection start is used as the query, e.g. "Groc|ery"
            // searches "Groc"; with the caret at position 0, the whole text is used.
            int caretPos = textField.getSelectionStart();
            if( caretPos > 0 ) {
                text = text.substring( 0, caretPos );
            }
            ArrayList elements = findRelevantPopupEntries( text );
            if( elements == null ) {
                return null;
            }
            return elements.iterator();
        }


        /**
         * Lists up to 10 case-insensitive transaction matches first, skipping null slots, then
         * every address entry whose name contains the text anywhere, ignoring case. Returns null
         * rather than an empty list when nothing matches.
         */
        public ArrayList findRelevantPopupEntries( String currentText )
        {
            if( account == null ) {
                return null;
            }
            ParentTxn[] matches;
            // search for relevant transactions 
            matches = rootAcct.getBook().getTransactionSet().matchPayee(account,currentText, false,10);            	
            ArrayList matchList = new ArrayList();
            for(int i=0; matches != null && i<matches.length; i++) if (matches[i] != null) matchList.add(matches[i]);
            String currentTextLower = currentText.toLowerCase();
            Iterator iter = account.getBook().getAddresses().getAllEntries().iterator();
            while( iter.hasNext() ) {
                AddressBookEntry address = (AddressBookEntry) iter.next();
                if( address.getName().toLowerCase().indexOf( currentTextLower ) >= 0 ) {
                    matchList.add( address );
                }
            }
        
            if( matchList.size() <= 0 ) {
                return null;
            }
            return matchList;
        }
    }    
    
    
    /**
     * Lets the security field offer only strict descendants of the given account.
     */
    public class SecurityAcctSearch implements AcctFilter
    {
        private Account parentAcct;
    
        public SecurityAcctSearch(Account acct) {
            this.parentAcct = acct;
        }

        /**
        *   This method is called to determine if the argument matches the current
        *   search criteria.  If true is returned, then the argument is returned
        *   from the getAllMatches() search.
        **/
        public boolean matches( Account acct ) {
            if (acct == null) return false;
            return (acct != parentAcct) && acct.isDescendantOf(parentAcct);
        }

        /**
        *   This method is called to translate an account instance into a String to
        *   be used in a dropdown list.
        **/
        public String format( Account acct ) {
            // Shows the bare account name with no parent path.
            return acct.getAccountName();
        }
    }

    // returns true if any of the fields are different from those specified
    // in the argument
    synchronized boolean isDifferent( InvestFields fields )
    {
        if( getTxnType() != fields.txnType ) {
            if( Main.DEBUG ) System.err.println( "txn type changed to " + getTxnType() );
            return true;
        }
        if( dateField.getDate() != fields.date ) {
            if( Main.DEBUG ) System.err.println( "txn date changed to " + dateField.getDate() );
            return true;
        }
        if( taxDateField.getDate() != fields.taxDate ) {
            if( Main.DEBUG ) System.err.println( "txn tax date changed to " + taxDateField.getDate() );
            return true;
        }
        if( !checkNumField.getText().equals(fields.checkNum) ) {
            if( Main.DEBUG ) System.err.println( "txn check# changed to " + checkNumField.getText() );
            return true;
        }
        if( !payeeField.getText().equals(fields.payee) ) {
            if( Main.DEBUG ) System.err.println( "txn payee changed to " + payeeField.getText() );
            return true;
        }
        if( !memoField.getText().equals(fields.memo) ) {
            if( Main.DEBUG ) System.err.println( "txn memo changed to " + memoField.getText() );
            return true;
        }
        if( statusField.getStatus() != fields.status ) {
            if( Main.DEBUG ) System.err.println( "txn status changed to " + statusField.getStatus() );
            return true;
        }
        if( amountField.getAmount() != fields.amount ) {
            if( Main.DEBUG ) System.err.println( "txn amt changed to " + amountField.getAmount() );
            return true;
        }
        if( fields.hasShares && sharesField.getAmount() != fields.shares ) {
            if( Main.DEBUG ) System.err.println( "txn shares changed to " + sharesField.getAmount() );
            return true;
        }
        if( fields.hasSecurity && securityField.getSelectedAccount() != fields.security ) {
            if( Main.DEBUG ) System.err.println( "txn security changed to " + securityField.getSelectedAccount() );
            return true;
        }
        // The field holds the inverted raw rate, so it is inverted back before comparing, and zero
        // stays zero.
        double fieldPrice = priceField.getRawRate();
        if (fieldPrice != 0D) fieldPrice = 1D / fieldPrice;
        if( fields.hasPrice && fieldPrice != fields.price ) {
            // Prices are compared at six decimal places to ignore floating-point noise: 0.1234564
            // and 0.1234561 both round to 123456 and count as unchanged.
            long priceLong = Math.round(fieldPrice * 1000000D);
            long oldPriceLong = Math.round(fields.price * 1000000D);
            if (priceLong != oldPriceLong) {
                if( Main.DEBUG ) System.err.println( "txn price changed to " + fieldPrice );
                return true;
            }
        }
        if( fields.hasCategory && fields.category != categoryField.getSelectedAccount() ) {
            if( Main.DEBUG ) System.err.println( "txn category changed to " + categoryField.getSelectedAccount() );
            return true;
        }
        if( fields.hasXfrAcct && fields.xfrAcct != acctField.getSelectedAccount() ) {
            if( Main.DEBUG ) System.err.println( "txn xfr changed to '" + acctField.getSelectedAccount() + "' from '" + fields.xfrAcct + "'" );
            return true;
        }
        if( fields.hasFee && fields.fee != feeField.getAmount() ) {
            if( Main.DEBUG ) System.err.println( "txn fee changed to " + feeField.getAmount() );
            return true;
        }
        // The fee account matters only when there is a non-zero fee.
        if( fields.hasFee && fields.fee != 0 && fields.feeAcct != feeAcctField.getSelectedAccount() ) {
            if( Main.DEBUG ) System.err.println( "txn fee acct changed to " + feeAcctField.getSelectedAccount() );
            return true;
        }
        return false;
    }

    /**
     * Sets the action first, which fires the action listener, then copies each snapshot value into
     * its field.
     */
    synchronized void populateFields(InvestFields fields) {
        txnActionField.setSelectedIndex( getTxnTypeIndex(fields.txnType) );
        dateField.setDate( fields.date );
        taxDateField.setDate( fields.taxDate );
        checkNumField.setText( fields.checkNum );
        payeeField.setText( fields.payee );
        memoField.setText( fields.memo );
        statusField.setStatus( fields.status );
        amountField.setAmount( fields.curr, fields.amount );
        // With a security, the price is set as a raw rate between account and security currency,
        // and shares are shown in the security's currency.
        if( fields.security != null ) {
            securityField.setSelectedAccount( fields.security );
            priceField.setRawRate( fields.price, fields.curr, fields.secCurr );
            sharesField.setAmount( fields.secCurr, fields.shares );
        }
        else {
            // set the currencies on the price control
            Account sec = securityField.getSelectedAccount();
            CurrencyType secCurr = (sec!=null) ? sec.getCurrencyType() : null;
            if( secCurr != null ) {
              priceField.setCurrencies(
                fields.curr,
                secCurr);
            }
            else {
              priceField.setUserRate(
                1.0,fields.curr,secCurr);
            }
        }
        // Without a fee account, the fee account defaults to the account's default category and
        // the fee is set to zero.
        if( fields.feeAcct != null ) {
            // specified
            feeField.setAmount( fields.curr, fields.fee );
            feeAcctField.setSelectedAccount( fields.feeAcct );
        }
        else {
            // default
            feeAcctField.setSelectedAccount( AccountUtil.getDefaultCategoryForAcct(this.account) );
            feeField.setAmount( fields.curr, 0 );
        }
        if( fields.category != null ) {
          categoryField.setSelectedAccount( fields.category );
        }
        else if( categoryField.getSelectedAccount() == null ) {
          categoryField.setSelectedAccount( AccountUtil.getDefaultCategoryForAcct(this.account) );
        }
        if( fields.xfrAcct != null ) {
            acctField.setSelectedAccount( fields.xfrAcct );
        }
        else if( acctField.getSelectedAccount() == null ) {
            acctField.setSelectedAccount( AccountUtil.getDefaultCategoryForAcct(this.account) );
        }
    }

    /**
    * Implementation of a cell entry for an investment action
    */
    public class InvestActionRenderer extends DefaultListCellRenderer {
        /**
         * Matches the value's text against the action labels ignoring case and appends " - " plus
         * the long description, e.g. "Buy" becomes "Buy - " followed by that text; unmatched
         * values render unchanged.
         */
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        String strVal = String.valueOf(value);
        Object newval = value;
        for(int i=0;i<txnTypeIDs.length;i++) {
            if (strVal.equalsIgnoreCase(txnTypeIDs[i])) {
            newval = strVal+" - "+mdGUI.getStr(InvestTxnType.ALL_TXN_TYPES[i].getLongResourceKey());
            break;
            }
        }
        return super.getListCellRendererComponent(list, newval, index, isSelected, cellHasFocus);
        }
    }
}
