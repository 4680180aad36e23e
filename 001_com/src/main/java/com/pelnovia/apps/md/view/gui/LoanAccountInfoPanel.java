/*
 * Builds the edit form for a loan account and writes it back to that account. The constructor
 * loads the account's stored values into currency, rate, combo and account-selector fields and
 * adds them to the inherited fields list. It then attaches listeners, so that changes to
 * principal, APR, points, escrow, payment count or frequency rerun calculatePayment. saveEdits
 * copies the form into the account, chooses the start balance by whether an initial transfer
 * exists or is created now, and records whether that transfer must be resized.
 * performPostSaveActions reads that record to rewrite the transfer and may then offer to create a
 * payment reminder.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Used to set information about Loan Accounts. */
public class LoanAccountInfoPanel extends AccountInfoPanel implements ChangeListener, ItemListener, FocusListener, ActionListener {
    
    /**
     * The account being edited: read by the constructor, written by saveEdits and
     * performPostSaveActions.
     */
    private Account account;
    
    private JTextField    accountNameField;
    private JTextArea     commentsField;
    private JCurrencyField  startBalanceField;
    private JCurrencyField  adjustmentField;
    private JRateField      aprField;
    private JRateField      pointsField;
    private JComboBox paymentsPerYearChoice;
    private JComboBox numPaymentsChoice;
    private JCurrencyField  escrowPaymentField;
    
    private JRadioButton specifyPmtButton;
    private JRadioButton calculatePmtButton;
    private JCurrencyField  specifyPmtField;
    private JCurrencyField  calculatePmtField;
    
    private AccountSelector parentAccountChoice;
    private AccountSelector interestAccountChoice;
    private AccountSelector escrowAccountChoice;
    private JCheckBox         isInactiveCheckbox;
    private JCheckBox         includeInNetWorthCheckbox;
    private UserPreferences   prefs;
    private CurrencyModel   currencyModel;
    private JComboBox      currencyChoice;
    private CurrencyTable  currencyTable;
    
    /**
     * Offered as combo items in string form, so the stored payments-per-year value is selected
     * with String.valueOf and read back with Integer.parseInt.
     */
    private static final int[] PMTS_PER_YEAR = { 1, 2, 3, 4, 6, 12, 24, 26, 52 };
    
    private CurrencyType currencyType;
    /**
     * Separator characters handed to every currency and rate field so that parsing follows the
     * user's preference.
     */
    private char decimalChar;
    private char groupingChar;

    private JDateField startDateField;
    
    /**
     * All fields are filled from the account before any listener is attached, and the payment is
     * calculated once at the end.
     */
    public LoanAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
        super(mdGUI, accountToEdit, isCreating);
        AccountBook book = accountToEdit.getBook();
        this.account = accountToEdit;
        this.currencyTable = book.getCurrencies();
        this.prefs         = mdGUI.getPreferences();
        this.decimalChar   = this.prefs.getDecimalChar();
        // Grouping is whichever of comma or period the decimal separator is not: a decimal ','
        // gives '.', and any other decimal character gives ','.
        this.groupingChar  = (this.decimalChar == ',' ? '.' : ',');
        accountNameField = new JTextField(this.account.getAccountName(), 15);
        
        // If date is 0, then use the first day of the current year
        int dtCreated = this.account.getCreationDateInt();
        // A creation date of 0 means none is stored, so the field shows the first day of the
        // current year, and saveEdits later stores whatever date the field holds.
        if(dtCreated == 0) {
            dtCreated = DateUtil.firstDayInYear(DateUtil.getStrippedDateInt());
        }
        
        startDateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
        startDateField.setDateInt(dtCreated);
        commentsField = new JTextArea(3, 20);
        commentsField.setText(this.account.getComment());
        commentsField.setWrapStyleWord(true);
        commentsField.setLineWrap(true);
        // Parent choices are limited to the root and loan accounts, skipping any account for which
        // isDescendantOf(account) is true, so the loan cannot be placed inside its own subtree;
        // the root is shown by the book's name.
        parentAccountChoice = new AccountSelector(mdGUI, book.getRootAccount(), new AcctFilter() {
            public String format(Account acct){
                if (acct.getAccountType()==Account.AccountType.ROOT) {
                    return acct.getBook().getName();
                } else {
                    return acct.getFullAccountName();
                }
            }
            
            // do not allow the selected child to have a parent that is itself or one of its children
	       public boolean matches(Account acct){
	           if (acct==null) return false;
	           if (acct.isDescendantOf(account)) return false;
	           switch(acct.getAccountType()){
	               case LOAN:
	               case ROOT:
	                   return true;
	               default:
	                   return false;
	           }
	       }
        }, book.getRootAccount());
        
        // The parent cannot be typed in and no empty choice is offered.
        parentAccountChoice.setTypeable(false);
        parentAccountChoice.setNullSelectionAllowed(false);
        
        // Only expense accounts can receive interest; the loan's default category is the fallback
        // used when no interest account is stored.
        interestAccountChoice = new AccountSelector(mdGUI, book.getRootAccount(), new AcctFilter() {
            public String format(Account acct){
                return acct.getFullAccountName();
            }
            
            public boolean matches(Account acct){
                if (acct==null) return false;
                switch(acct.getAccountType()){
                    case EXPENSE:
                        return true;
                    default:
                        return false;
                }
            }
        }, AccountUtil.getDefaultCategoryForAcct(this.account));
        
        Account intAcct = this.account.getInterestAccount();
        if (intAcct == null){
            interestAccountChoice.selectDefaultAccount();
        } else {
            interestAccountChoice.setSelectedAccount(intAcct);
        }

        // Escrow can go to an expense, bank or asset account, again falling back to the default
        // category.
        escrowAccountChoice = new AccountSelector(mdGUI, book.getRootAccount(), new AcctFilter() {
            public String format(Account acct){
                return acct.getFullAccountName();
            }
            
            public boolean matches(Account acct){
                if (acct==null) return false;
                switch(acct.getAccountType()){
                    case EXPENSE:
                    case BANK:
                    case ASSET:
                        return true;
                    default:
                        return false;
                }
            }
        }, AccountUtil.getDefaultCategoryForAcct(this.account));
        
        Account escAcct = this.account.getEscrowAccount();
        if (escAcct == null){
            escrowAccountChoice.selectDefaultAccount();
        } else {
            escrowAccountChoice.setSelectedAccount(escAcct);
        }
        
        isInactiveCheckbox = new JCheckBox(mdGUI.getStrings().account_is_inactive,
                this.account.getAccountIsInactive());
        includeInNetWorthCheckbox = new JCheckBox(mdGUI.getStrings().include_acct_nw_calcs,
                this.account.getIncludeInNetWorth());
        currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.CURRENCY);
        currencyChoice = new JComboBox(currencyModel);
        currencyChoice.setSelectedItem(this.account.getCurrencyType());
        // The currency can change only for a new account or one with no transactions; saveEdits
        // applies the currency only while this combo is enabled.
        if(isCreatingAccount() || !(book.getTransactionSet().hasTxnsForAccount(this.account))){
            currencyChoice.setEnabled(true);
        } else {
            currencyChoice.setEnabled(false);
        }
        
        // Principal and adjustment use the account's own currency, while the three later money
        // fields take the combo's selection, which was just set to that same currency.
        startBalanceField = new JCurrencyField(this.account.getCurrencyType(), currencyTable, this.decimalChar, this.groupingChar);
        startBalanceField.setValue(this.account.getInitialPrincipal());
        startBalanceField.setAllowQuickDecimal(true);
        startBalanceField.updatePreferences(this.prefs);
        
        adjustmentField = new JCurrencyField(this.account.getCurrencyType(), currencyTable, this.decimalChar, this.groupingChar);
        adjustmentField.setValue(this.account.getBalanceAdjustment());
        adjustmentField.updatePreferences(this.prefs);
        
        aprField = new JRateField(12, this.decimalChar);
        aprField.setValue(this.account.getInterestRate());
        
        pointsField = new JRateField(7, this.decimalChar);
        pointsField.setValue(this.account.getPoints());
        
        escrowPaymentField = new JCurrencyField((CurrencyType) currencyModel.getSelectedItem(), currencyTable, this.decimalChar, this.groupingChar);
        escrowPaymentField.setValue(this.account.getEscrowPayment());
        // With the escrow flag off, the field shows zero even if an amount is stored; saveEdits
        // derives the flag from the field being nonzero.
        if(!this.account.getEscrow()) { escrowPaymentField.setValue(0L); }
        escrowPaymentField.setAllowQuickDecimal(true);
        escrowPaymentField.updatePreferences(this.prefs);
        
        // The stored calc flag picks the selected radio button and which payment field is enabled;
        // each field loads a stored amount only in its own mode.
        boolean calcPmt = this.account.getCalcPmt();
        specifyPmtButton = new JRadioButton(
                UiUtil.getLabelText(mdGUI, "specify_pmt"), !calcPmt);
        calculatePmtButton = new JRadioButton(
                UiUtil.getLabelText(mdGUI, "calculate_pmt"), calcPmt);
        ButtonGroup bg = new ButtonGroup();
        bg.add(specifyPmtButton);
        bg.add(calculatePmtButton);
        
        specifyPmtField = new JCurrencyField((CurrencyType) currencyModel.getSelectedItem(), currencyTable, this.decimalChar, this.groupingChar);
        specifyPmtField.setEnabled(!calcPmt);
        if (!calcPmt) {
            specifyPmtField.setValue(this.account.getFixedMonthlyPaymentAmount());
        }
        specifyPmtField.setAllowQuickDecimal(true);
        specifyPmtField.updatePreferences(this.prefs);
        
        calculatePmtField = new JCurrencyField((CurrencyType) currencyModel.getSelectedItem(), currencyTable, this.decimalChar, this.groupingChar);
        calculatePmtField.setEnabled(calcPmt);
        if (calcPmt) {
            calculatePmtField.setValue(this.account.getPaymentSchedule()
                .getMonthlyPayment());
        }
        // Read-only display; only calculatePayment writes to it.
        calculatePmtField.setEditable(false);
        calculatePmtField.setAllowQuickDecimal(true);
        calculatePmtField.updatePreferences(this.prefs);
        
        paymentsPerYearChoice = new JComboBox();
        // create and add payment per year values to the combo box
        for (int i = 0; i < LoanAccountInfoPanel.PMTS_PER_YEAR.length; ++i) {
            paymentsPerYearChoice.addItem(String.valueOf(LoanAccountInfoPanel.PMTS_PER_YEAR[i]));
        }
        paymentsPerYearChoice.setSelectedItem(String.valueOf(this.account.getPaymentsPerYear()));
        
        // Offers 1 to 480 payments, but the combo is editable, so other text can be typed;
        // getNumPmts parses it.
        final int MAX_NUM_PAYMENTS = 480;
        String[] numPaymentsVals = new String[MAX_NUM_PAYMENTS];
        for (int i = 0; i < MAX_NUM_PAYMENTS; ++i) {
            numPaymentsVals[i] = String.valueOf(i + 1);
        }
        numPaymentsChoice = new JComboBox(numPaymentsVals);
        numPaymentsChoice.setEditable(true);
        numPaymentsChoice.setSelectedItem(String.valueOf(this.account.getNumPayments()));
        
        parentAccountChoice.setSelectedAccount(accountToEdit.getParentAccount());
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "account_name"), this.accountNameField));
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "loan_principal"), this.startBalanceField));
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "balance_adjustment"), this.adjustmentField));
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "apr"), this.aprField));
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "loan_pts"), this.pointsField));
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "pmts_per_year"), this.paymentsPerYearChoice));
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "num_payments"), this.numPaymentsChoice));
        // The currency row is shown only with multi-currency enabled, but the combo exists either
        // way and its enabled state still governs saveEdits.
        if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
            fields.add(new AccountInfoPanel.LabeledField(
                UiUtil.getLabelText(mdGUI, "currency_type"), this.currencyChoice));
        }
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "int_acct"), this.interestAccountChoice));
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "escrow_pmt"), this.escrowPaymentField));
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "escrow_acct"), this.escrowAccountChoice));
        fields.add(new AccountInfoPanel.LabeledField(this.specifyPmtButton, this.specifyPmtField));
        fields.add(new AccountInfoPanel.LabeledField(this.calculatePmtButton, this.calculatePmtField));
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "is_child_of"),this.parentAccountChoice));
        fields.add(new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "report_begindate"), this.startDateField));
        AccountInfoPanel.LabeledField comments;
        fields.add(comments = new AccountInfoPanel.LabeledField(
            UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(this.commentsField)));
        // Lets the comments area take the extra vertical space.
        comments.fillHeight = true;
        fields.add(new AccountInfoPanel.LabeledField(null, this.isInactiveCheckbox));
        fields.add(new AccountInfoPanel.LabeledField(null, this.includeInNetWorthCheckbox));
        
        this.reloadFields();
        
        // Listeners are added only here, after every field is filled, so the setValue and
        // setSelectedItem calls above fire no recalculation or currency update.
        this.specifyPmtButton.addChangeListener(this);
        this.calculatePmtButton.addChangeListener(this);
        // The currency combo gets both item and action listeners, so one change can run
        // updateCurrencySetting more than once; repeating it only re-applies the same currency.
        this.currencyChoice.addItemListener(this);
        
        this.startBalanceField.addFocusListener(this);
        this.aprField.addFocusListener(this);
        this.pointsField.addFocusListener(this);
        this.escrowPaymentField.addFocusListener(this);
        this.currencyChoice.addActionListener(this);
        this.paymentsPerYearChoice.addActionListener(this);
        this.numPaymentsChoice.addActionListener(this);
        
        // Runs once at startup so the calculated field shows a value even when the specify mode is
        // selected.
        this.calculatePayment();
    }
    
    /**
     * Sends focus to the name field instead of the panel.
     */
    public void requestFocus() {
        this.accountNameField.requestFocus();
    }
    
    /**
     * Called on any change event from either radio button, including press and hover states, so it
     * can run several times per click; each run only re-syncs the enabled states and recomputes.
     */
    private void pmtButtonChanged() {
        boolean specifyPmt = this.specifyPmtButton.isSelected();
        this.specifyPmtField.setEnabled(specifyPmt);
        this.calculatePmtField.setEnabled(!specifyPmt);
        this.calculatePayment();
    }
    
    /**
     * Runs after saving, driven by the two fields set in saveEdits. When the transfer must change,
     * its amount is set to the negated principal. If the stored transaction is a split, the
     * principal is the split amount and the parent amount is the principal divided by the rate;
     * otherwise the principal is the parent amount and split 0 gets principal times rate. For
     * example, principal 100000 with a rate of 2.0 gives split -100000 and parent -50000 in the
     * first case.
     */
    @Override protected void performPostSaveActions() {
        long principalAmt = this.account.getInitialPrincipal();
        double pointsPercent = this.account.getPoints();
        double pointsRate = pointsPercent / 100.0;
        long initialPoints = Math.round(principalAmt * pointsRate);
        if(updateInitialTransfer && (initialXfr!=null)) {
            long amount = principalAmt;
            if(initialXfr instanceof SplitTxn) {
                SplitTxn split = (SplitTxn)initialXfr;
                long parentAmount = Math.round(amount / Util.safeRate(split.getRate()));
                split.setAmount(-amount, -parentAmount);
            } else {
                SplitTxn split = initialXfr.getParentTxn().getSplit(0);
                long splitAmount = Math.round(amount*Util.safeRate(split.getRate()));
                split.setAmount(-splitAmount, -amount);
            }
            // The parent transaction is synced before the account stores its reference to the
            // transfer.
            initialXfr.getParentTxn().syncItem();
            
            account.setInitialTransfer(initialXfr);
            account.syncItem();
        }
        // Only offered when the account has no reminder flag set: an empty parent transaction on
        // the default transfer account is wrapped in a reminder dated today and opened in a loan
        // reminder window for the user to complete.
        if(!account.getReminder()) {
            boolean createReminder = mdGUI.askQuestion(mdGUI.getStr("create_loan_rem"));
            if(createReminder) {
                ParentTxn txn = ParentTxn.makeParentTxn(account.getBook(), 0, 0, 0, "", AccountUtil.getDefaultTransferAcct(account), "", "", -1, (byte)40);
                Reminder newReminder = Legacy.makeTransactionReminder(account.getBook(), -1, "", DateUtil.getStrippedDate(), 0, -1, null, 0, null, 0, false, txn);
                LoanTxnReminderInfoWindow riw = new LoanTxnReminderInfoWindow(mdGUI, null, newReminder, account.getBook(), account);
                riw.setVisible(true);
            }
        }
        
    }
    
    /**
     * Passed from saveEdits to performPostSaveActions; saveEdits resets the flag on every call.
     */
    private boolean updateInitialTransfer = false;
    private AbstractTxn initialXfr = null;
    
    /**
     * Returns false only when the user cancels the transfer window or it yields no transaction,
     * and in that case the account is left unchanged. Points are a percentage of the principal,
     * rounded: principal 200000 with 1.5 points gives 3000.
     */
    public boolean saveEdits() {
        long principalAmt = startBalanceField.parseValue();
        double adjustedPoints = pointsField.getValue()/100.0;
        long pointsAmt = Math.round(principalAmt * adjustedPoints);
        long loanAmt = principalAmt + pointsAmt;
        updateInitialTransfer = false;
        initialXfr = account.getInitialTransfer();
        // With no transfer, the user may create one for the principal; the principal then arrives
        // through the transfer and the start balance holds only the negated points. Otherwise the
        // start balance carries both, for example -(200000 + 3000) = -203000.
        if(initialXfr==null) {
            if(principalAmt!=0 && mdGUI.askQuestion(mdGUI.strings().create_init_tfr)) {
                TransferWindow tw = new TransferWindow(mdGUI, null, account, principalAmt);
                tw.setVisible(true);
                if(tw.wasCanceled()) return false;
                initialXfr = tw.getTransferTxn();
                if(initialXfr==null) return false;
                account.setStartBalance(-(pointsAmt));
                updateInitialTransfer = true;
            } else {
                account.setStartBalance(-(principalAmt+pointsAmt));
            }
        } else {
            // An existing transfer is marked for rewriting only when its negated value differs
            // from the principal: a value of -200000 against a principal of 200000 needs no
            // change.
            updateInitialTransfer = (-initialXfr.getValue()!=principalAmt);
            account.setStartBalance(-(pointsAmt));
        }
        account.setInitialPrincipal(principalAmt);
        // A failure while setting the currency is reported with a message, and the rest of the
        // save still proceeds.
        try {
            if (this.currencyChoice.isEnabled()) {
                this.account.setCurrencyType((CurrencyType) this.currencyChoice.getSelectedItem());
            }
        } catch (Exception e) {
            mdGUI.showErrorMessage(mdGUI.getStr("chg_curr_msg1"));
        }

        this.account.setAccountName(this.accountNameField.getText());
        this.account.setComment(this.commentsField.getText());
        this.account.setInterestRate(this.aprField.getValue());
        this.account.setPoints(this.pointsField.getValue());
        this.account.setPaymentsPerYear(this.getPmtsPerYear());
        this.account.setNumPayments(this.getNumPmts());
        this.account.setInterestAccount(this.interestAccountChoice.getSelectedAccount());
        this.account.setCreationDateInt(this.startDateField.getDateInt());
        // The escrow flag is derived from a nonzero amount, which matches how the constructor
        // shows a disabled escrow as zero.
        long escrowAmt = this.escrowPaymentField.getValue();
        this.account.setEscrow(escrowAmt!=0);
        this.account.setEscrowPayment(escrowAmt);
        this.account.setEscrowAccount(this.escrowAccountChoice.getSelectedAccount());
        this.account.setBalanceAdjustment(this.adjustmentField.getValue());
        
        // In calculate mode the fixed amount is stored as 0; the calculated figure on screen is
        // never saved, only the flag that asks for calculation.
        if (this.specifyPmtButton.isSelected()) {
            this.account.setFixedMonthlyPaymentAmount(this.specifyPmtField.getValue());
            this.account.setCalcPmt(false);
        } else {
            this.account.setFixedMonthlyPaymentAmount(0);
            this.account.setCalcPmt(true);
        }
        
        this.account.setParentAccount(this.parentAccountChoice.getSelectedAccount());
        
        this.account.setAccountIsInactive(this.isInactiveCheckbox.isSelected());
        // Net worth inclusion is kept only if the account type is eligible, whatever the checkbox
        // says.
        this.account.setIncludeInNetWorth(this.account.isAccountNetWorthEligible() && this.includeInNetWorthCheckbox.isSelected());
        
        return true;
    }
    
    /**
     * Shows the localized input-error text in a dialog with no parent component.
     */
    private void inputError() {
        JOptionPane.showMessageDialog(null,
                                      mdGUI.getStr("input_error"));
    }
    
    /**
     * A null selection is ignored. Only these four fields follow the chosen currency;
     * adjustmentField keeps the currency it was built with.
     */
    private void updateCurrencySetting() {
        CurrencyType curr = (CurrencyType) currencyChoice.getSelectedItem();
        if (curr == null) {
            return;
        }
        this.startBalanceField.setCurrencyType(curr);
        this.specifyPmtField.setCurrencyType(curr);
        this.calculatePmtField.setCurrencyType(curr);
        this.escrowPaymentField.setCurrencyType(curr);
    }
    
    /* -------- FocusListener Methods -------- */
    
    public void focusGained(FocusEvent evt) {
        // do nothing
    }
    
    /**
     * Any of the four amount or rate fields losing focus recomputes the payment, so edits are
     * reflected once the user tabs away.
     */
    public void focusLost(FocusEvent evt) {
        Object src = evt.getSource();
        if (src == aprField) calculatePayment();
        else if (src == startBalanceField) {
            calculatePayment();
        } else if (src == pointsField) calculatePayment();
        else if (src == escrowPaymentField) calculatePayment();
    }
    
    /* -------- ActionListener Methods -------- */
    
    public void actionPerformed(ActionEvent evt) {
        // Frequency and count changes recompute the payment at once, and a currency change
        // retargets the money fields.
        Object src = evt.getSource();
        if (src == currencyChoice) {
            updateCurrencySetting();
        } else if (src == paymentsPerYearChoice) {
            calculatePayment();
        } else if (src == numPaymentsChoice) {
            calculatePayment();
        }
    }
    
    /* ---------- ItemListener methods --------- */
    
    public void itemStateChanged(ItemEvent evt) {
        // Item events arrive for both deselecting the old item and selecting the new one.
        if (evt.getSource() == currencyChoice) {
            updateCurrencySetting();
        }
    }
    
    /* ---------- ChangeListener Methods ---------- */
    
    public void stateChanged(ChangeEvent evt) {
        // Every radio button state change is funneled here.
        pmtButtonChanged();
    }
    
    
    /**
     * Falls back to 1 payment a year when parsing fails; for example, a null selection becomes the
     * text "null" and throws, leaving 1.
     */
    private int getPmtsPerYear() {
        int paymentsPerYear = 1;
        try {
            paymentsPerYear = Integer.parseInt(String.valueOf(this.paymentsPerYearChoice.getSelectedItem()));
        } catch (Exception e) {
            System.err.println(
                    "Invalid number of payments per year: "
                    + this.paymentsPerYearChoice.getSelectedItem());
        }
        
        return paymentsPerYear;
    }
    
    /**
     * Typed text goes through stripNonNumbers before parsing. A failed parse or any value of 0 or
     * below becomes 1, so calculatePayment never divides by zero payments.
     */
    private int getNumPmts() {
        int numPayments = 1;
        try {
            String numPmtsStr = String.valueOf(this.numPaymentsChoice.getSelectedItem());
            numPayments = Integer.parseInt(StringUtils.stripNonNumbers(numPmtsStr, this.decimalChar));
        } catch (Exception e) {
            System.err.println("Invalid number of payments: "
                    + this.numPaymentsChoice.getSelectedItem() + "; reason: " + e);
        }
        
        if (numPayments <= 0) {
            numPayments = 1;
        }
        return numPayments;
    }
    
    /**
     * Computes the amortized payment per period, P·r·(1+r)^n / ((1+r)^n − 1), where r is the APR
     * divided by 100 and then by payments per year, and adds escrow.
     */
    public void calculatePayment() {
        int pmtsPerYear = this.getPmtsPerYear();
        int numPmts = this.getNumPmts();
        double apr = this.aprField.getValue();
        double points = this.pointsField.getValue();
        long escrow = this.escrowPaymentField.parseValue();
        
        long amtBorrowed = this.startBalanceField.parseValue();
        
        // A zero rate would make the formula divide zero by zero, so the principal is just split
        // evenly and rounded up: 120000 over 12 gives 10000. This branch returns before points and
        // escrow are used.
        if (apr == 0.0) {
            this.calculatePmtField.setValue((long) Math.ceil((double) amtBorrowed / numPmts));
            return;
        }
        
        double adjustedRate = apr/100.0;
        double adjustedPoints = points/100.0;
        double monthlyRate = adjustedRate / pmtsPerYear;
        
        // Points are added to the amount borrowed: 100000 at 2 points gives 102000.
        long totalAmtBorrowed = amtBorrowed + Math.round(amtBorrowed * adjustedPoints);
        
        // Rounded up to a whole minor unit. For example, 100000 at 12% with 12 payments a year
        // over 12 payments gives r = 0.01 and 8884.88, which becomes 8885.
        long monthlyPandI = Math.round(Math.ceil(totalAmtBorrowed *
                                                 (monthlyRate * Math.pow(1 + monthlyRate, numPmts) / (Math.pow(1 + monthlyRate, numPmts) - 1))));
        
        this.calculatePmtField.setValue(monthlyPandI + escrow);
    }
    
    /**
     * The panel keeps no listeners on outside objects, so there is nothing to release.
     */
    @Override public void goneAway() {
        //nothing to cleanup here
    }
}
