/*
 * Builds the edit form for an expense category account and writes the form back in saveEdits. The
 * constructor creates the controls, fills them from the account and adds them to the inherited
 * fields list; the currency choice appears only when multi-currency is enabled, and the VAT
 * controls only when gen.use_vat is on. saveEdits sets the currency first and stops if that
 * throws, then writes name, comment and parent, the VAT parameters, and the tax and inactive
 * flags. The useVAT checkbox turns the VAT account chooser on or off through stateChanged.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.RootAccount;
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

public class ExpenseAccountInfoPanel
    extends AccountInfoPanel
    implements ChangeListener
{

    private ExpenseAccount account;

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

    public ExpenseAccountInfoPanel(ExpenseAccount accountToEdit, PelnoviaGUI mdGUI)
    {
        super(mdGUI, accountToEdit);

        this.account = accountToEdit;
        RootAccount root = accountToEdit.getRootAccount();
        currencyTable = root.getCurrencyTable();

        setLayout(new GridBagLayout());


        accountNameField = new JTextField(account.getAccountName(), 15);
        commentsField = new JTextArea(3, 20);
        commentsField.setText(account.getComment());

        // Starts at "0" and is overwritten from the vat_pct parameter only when VAT is enabled.
        accountVATPercentage = new JTextField("0", 15);
        accountVATPercentage.setHorizontalAlignment( JTextField.RIGHT );
        // Parent choices exclude any account for which isDescendantOf(account) is true, keeping
        // the account out of its own subtree, and allow only type codes 0 and 6000; the root shows
        // its plain name, others their full name.
        parentAccountChoice = new AccountSelector(mdGUI, root, new AcctFilter() {
            public String format(Account acct) {
                return (acct instanceof RootAccount) ? acct.getAccountName() : acct.getFullAccountName();
            }

            public boolean matches(Account acct) {
                if (acct == null) return false;
                if (acct.isDescendantOf(account)) {
                    return false;
                }
                switch (acct.getAccountType()) {
                    case 0:
                    case 6000:
                        return true;
                    default:
                        return false;
                }
            }
        }, root);
        parentAccountChoice.setTypeable(false);

        // Same filter as the parent chooser, but it also admits type code 4600.
        expenseVATAccountChoice = new AccountSelector(mdGUI, root, new AcctFilter() {
            public String format(Account acct) {
                return (acct instanceof RootAccount) ? acct.getAccountName() : acct.getFullAccountName();
            }

            public boolean matches(Account acct) {
                if (acct == null) return false;
                if (acct.isDescendantOf(account)) {
                    return false;
                }
                switch (acct.getAccountType()) {
                    case 0:
                    case 4600:
                    case 6000:
                        return true;
                    default:
                        return false;
                }
            }
        }, root);
        expenseVATAccountChoice.setTypeable(false);


        useVAT = new JCheckBox(mdGUI.getStr("use_vat"), false);
        // Registered before the VAT state is loaded below, so ticking the box there already runs
        // stateChanged.
        useVAT.addChangeListener( this );

        taxRelated = new JCheckBox(mdGUI.getStr("tax_related"), false);
        taxRelated.setSelected(account.isTaxRelated());
        
        isInactiveCheckbox = new JCheckBox(mdGUI.getStr("category_is_inactive"), account.getAccountIsInactive());

        currencyModel = new CurrencyModel(currencyTable, 0);
        currencyChoice = new JComboBox(currencyModel);
        currencyModel.setSelectedItem(account.getCurrencyType());

        // If the account is saved and it has transactions, make the currency
        // choice read-only.
        if (accountToEdit.getAccountNum() >= 0 &&
                root.getTransactionSet().hasTxnsForAccount(account)) {
            // A negative account number means an unsaved account, whose currency always stays
            // editable; a saved one stays editable only while it has no transactions.
            this.currencyChoice.setEnabled(false);
        } else {
            // Otherwise the currency can still be changed.
            this.currencyChoice.setEnabled(true);
        }
        parentAccountChoice.setSelectedAccount(accountToEdit.getParentAccount());

        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "category_name"), accountNameField));
        if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
            fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "currency_type"), currencyChoice));
        }

        if (mdGUI.getPreferences().getBoolSetting("gen.use_vat", false))
        {
            // vat_acct holds an account number, with -1 when absent; a null lookup leaves useVAT
            // clear and selects the chooser's default account instead.
            Account vat_acct = root.getAccountById(
                    account.getIntParameter("vat_acct", -1));
            useVAT.setSelected( vat_acct != null );
            if (vat_acct != null)
                expenseVATAccountChoice.setSelectedAccount( vat_acct );
            else
                expenseVATAccountChoice.selectDefaultAccount();
            // The percentage is kept as text and shown as stored, defaulting to "0".
            accountVATPercentage.setText( account.getParameter("vat_pct", "0") );
            fields.add(new LabeledField(null, useVAT));
            fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "vat_acct"), expenseVATAccountChoice));
            fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "vat_pct"), accountVATPercentage));
        }
        fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "parent_cat"), parentAccountChoice));
        fields.add(new LabeledField(null, taxRelated));
        fields.add(new LabeledField(null, isInactiveCheckbox));
        LabeledField comments = new LabeledField(UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField));
        comments.fillHeight = true;
        fields.add(comments);

        reloadFields();
        setSize(getPreferredSize());
    }

    @Override
    public void requestFocus() {
        accountNameField.requestFocus();
    }

    /**
     * Save the results of the editor back into the account.
     */
    @Override
    public boolean saveEdits() {
        try {
            // Currency is set first, so a rejected change returns false before any other field of
            // the account is written.
            account.setCurrencyType((CurrencyType) currencyChoice.getSelectedItem());
        } catch (Exception e) {
            mdGUI.showErrorMessage(mdGUI.getResources().getString("chg_curr_msg1"));
            return false;
        }
        account.setAccountName(accountNameField.getText());
        account.setComment(commentsField.getText());
        account.setParentAccount(parentAccountChoice.getSelectedAccount());

        // Sorting runs on the parent just set, after the name change, so the account's place
        // reflects both.
        account.getParentAccount().sortAccounts();

        
        if (mdGUI.getPreferences().getBoolSetting("gen.use_vat", false) && useVAT.isSelected())
        {
            // Stores the chosen account's number, the form the constructor reads back with
            // getIntParameter; the percentage is saved as raw text, e.g. "7.5".
            account.setParameter("vat_acct",
                    expenseVATAccountChoice.getSelectedAccount().getAccountNum());
            account.setParameter("vat_pct", accountVATPercentage.getText());
        }
        else
        {
            // Either VAT being off globally or the box being clear writes null for both keys.
            account.setParameter("vat_acct", null);
            account.setParameter("vat_pct", null);
        }
        account.setTaxRelated(taxRelated.isSelected());
        account.setAccountIsInactive(isInactiveCheckbox.isSelected());
        return true;
    }

    @Override
    public void goneAway() {
    }

    /**
     * The chooser follows the box on every change event from useVAT; events from other sources are
     * ignored.
     */
    public void stateChanged(ChangeEvent evt)
    {
        if ( evt.getSource() == useVAT )
            expenseVATAccountChoice.setEnabled(useVAT.isSelected());
    }

}
