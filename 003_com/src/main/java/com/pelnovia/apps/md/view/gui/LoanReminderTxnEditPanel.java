/*
 * A Swing panel for editing a loan payment reminder: a parent transaction paid from a primary
 * account, whose splits send principal to the loan account, interest to an interest account and,
 * when the loan has escrow, a share to an escrow account. populateFields copies the given
 * transaction into a working copy, puts its splits in loan, interest, escrow order and fills the
 * widgets from the loan's payment schedule. saveTransaction writes the widgets back into that copy
 * and then moves its splits into the caller's transaction, so populateFields must run first. Item
 * and focus listeners keep the chosen accounts apart and the principal, interest, escrow and total
 * amounts in step. Commit mode adds date fields and check-number keyboard shortcuts.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.PaymentSchedule;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/**
 * The panel is itself the item, focus and auto-completion listener for its own widgets, and the
 * Runnable that reapplies the look and feel after a UI change.
 */
@SuppressWarnings({"MagicConstant", "unused"})
public class LoanReminderTxnEditPanel
        extends JPanel
        implements AutoCompletable, FocusListener, ItemListener, KeyListener, Runnable {
    // Created only in commit mode and null otherwise; every use is guarded by commitMode or a null
    // check.
    private JDateField dateField;
    // Hidden unless the separate tax date preference is on; saveTransaction then copies the main
    // date into it before reading it.
    private JDateField taxDateField;
    private AccountSelector primaryAcctChoice;
    private JTextField loanAcctChoice;      //used to show the loan account, which can't be changed
    private AccountChoice intAcctChoice;        //the interest account
    private AccountChoice escrowAcctChoice;     //the escrow account
    private JCurrencyField loanPmtField;
    private JCurrencyField intPmtField;
    private JCurrencyField escrowPmtField;
    private JCurrencyField totalPmtField;
    private JComboBox checkNumField;
    private JTextArea memoField;
    private JTextField payeeField;

    // When true, the panel posts a real payment: it shows dates, enables the amount fields and
    // adds the check-number shortcuts.
    private boolean commitMode = false;
    // Copied once from the loan account in the constructor; it decides whether the escrow row, the
    // escrow split and the escrow term in each total exist.
    private boolean escrow = false;
    // The check-number suggestions for the primary account chosen at construction; the combo box
    // and findAutoCompletions both read from this list.
    private List<String> checkNumTags = new ArrayList<>();

    private EditTransactionListener listener;
    // The working copy made by populateFields; saveTransaction expects its splits at index 0 for
    // the loan, 1 for interest and 2 for escrow.
    private ParentTxn currentTxn;
    private AccountBook book;
    private Account account; //the loan account
    private PelnoviaGUI mdGUI;

    public LoanReminderTxnEditPanel(PelnoviaGUI mdGUI,
                                    AccountBook book,
                                    Account account,
                                    boolean commitMode) {
        listener = listener;
        this.mdGUI = mdGUI;
        this.book = book;
        this.account = account;
        this.commitMode = commitMode;
        this.escrow = account.getEscrow();
        // The decimal character comes from the preferences and the grouping character is the other
        // of comma and period; for example, a decimal ',' gives a grouping '.'.
        UserPreferences prefs = mdGUI.getMain().getPreferences();

        char dec = prefs.getDecimalChar();
        char com = (dec == ',' ? '.' : ',');

        GridBagLayout gridbag = new GridBagLayout();
        setLayout(gridbag);

        JPanel topPanel = new JPanel(gridbag);
        JPanel ratioPanel = new JPanel(gridbag);
        JPanel topRtPanel = new JPanel(gridbag);
        JPanel topLtPanel = new JPanel(gridbag);
        JPanel descPanel = new JPanel(gridbag);

        // The primary account may be of any of the eight listed kinds, so the payment can come
        // from any account except the loan itself, which primaryAccountSelected refuses.
        DefaultAcctSearch primaryAcctFilter = new DefaultAcctSearch();
        primaryAcctFilter.setShowBankAccounts(true);
        primaryAcctFilter.setShowInvestAccounts(true);
        primaryAcctFilter.setShowCreditCardAccounts(true);
        primaryAcctFilter.setShowAssetAccounts(true);
        primaryAcctFilter.setShowLiabilityAccounts(true);
        primaryAcctFilter.setShowLoanAccounts(true);
        primaryAcctFilter.setShowIncomeAccounts(true);
        primaryAcctFilter.setShowExpenseAccounts(true);

        primaryAcctChoice = new AccountSelector(mdGUI, book, primaryAcctFilter);
        primaryAcctChoice.setTypeable(false);

        primaryAcctChoice.selectFirstAccount();

        loanAcctChoice = new JTextField(25);
        loanAcctChoice.setEditable(false);

        // The interest chooser lists expense accounts; if it has none, a bank account with an
        // empty name is made in the book's base currency so the chooser has something to select.
        intAcctChoice = new AccountChoice(book.getRootAccount(), mdGUI);
        intAcctChoice.setShowExpenseAccounts(true);
        //create an empty bank account when there is nothing to choose from
        if (intAcctChoice.getItemCount() <= 0) {
            Legacy.makeBankAccount(book, "", -1, book.getCurrencies().getBaseType(), null, null, book.getRootAccount(), 0).syncItem();
        }
        intAcctChoice.selectDefaultAccount();

        // The escrow chooser lists expense, bank and asset accounts and gets the same
        // empty-account fallback as the interest chooser.
        escrowAcctChoice = new AccountChoice(book.getRootAccount(), mdGUI);
        escrowAcctChoice.setShowExpenseAccounts(true);
        escrowAcctChoice.setShowBankAccounts(true);
        escrowAcctChoice.setShowAssetAccounts(true);

        //create an empty bank account when there is nothing to choose from
        if (escrowAcctChoice.getItemCount() <= 0) {
            Legacy.makeBankAccount(book, "", -1, book.getCurrencies().getBaseType(), null, null, book.getRootAccount(), 0);
        }
        escrowAcctChoice.selectDefaultAccount();

        // The amount fields start in the currency of the first primary account;
        // primaryAccountSelected resets them whenever the primary account changes.
        Account primaryAccount = primaryAcctChoice.getSelectedAccount();

        CurrencyTable currTable = book.getCurrencies();
        CurrencyType curr = primaryAccount.getCurrencyType();

        payeeField = new JTextField(25);

        loanPmtField = new JCurrencyField(curr, currTable, dec, com);
        loanPmtField.setAllowQuickDecimal(true);
        loanPmtField.updatePreferences(prefs);

        intPmtField = new JCurrencyField(curr, currTable, dec, com);
        intPmtField.setAllowQuickDecimal(true);
        intPmtField.updatePreferences(prefs);

        escrowPmtField = new JCurrencyField(curr, currTable, dec, com);
        escrowPmtField.setAllowQuickDecimal(true);
        escrowPmtField.updatePreferences(prefs);

        totalPmtField = new JCurrencyField(curr, currTable, dec, com);
        totalPmtField.setAllowQuickDecimal(true);
        totalPmtField.updatePreferences(prefs);

        checkNumTags = mdGUI.getResources().getCheckNumberList(primaryAccount);
        checkNumField = new JComboBox(checkNumTags.toArray(new String[checkNumTags.size()]));
        checkNumField.setEditable(true);

        memoField = new JTextArea(1, 10);
        memoField.setWrapStyleWord(true);
        memoField.setLineWrap(true);

        // The tax date row is shown only in commit mode with the separate tax date preference set;
        // otherwise the field exists but stays hidden.
        boolean showTaxDate = false;
        if (commitMode) {
            dateField = new JDateField(prefs.getShortDateFormatter());
            dateField.setDate(new Date());
            taxDateField = new JDateField(prefs.getShortDateFormatter());
            taxDateField.setDate(new Date());
            showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);

            // With Alt, Ctrl or Meta held, Y copies the date into the tax date and T sets
            // whichever date field has focus to today.
            KeyAdapter dateSynchronizer = new KeyAdapter() {
                public void keyPressed(KeyEvent evt) {
                    if ((evt.getSource() == dateField) || (evt.getSource() == taxDateField)) {
                        if ((evt.getKeyCode() == KeyEvent.VK_Y) && (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown())) {
                            synchronizeDates();

                        } else if ((evt.getKeyCode() == KeyEvent.VK_T) && (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown())) {
                            setDateToToday((JDateField) evt.getSource());
                        }
                    }
                }
            };
            dateField.addKeyListener(dateSynchronizer);
            taxDateField.addKeyListener(dateSynchronizer);

            // In the check number editor, '-' or '_' lowers an all-digit number by one and '+' or
            // '=' raises it by one, so "1042" with '+' becomes "1043".
            KeyAdapter checkNumAdjuster = new KeyAdapter() {
                public void keyTyped(KeyEvent evt) {
                    char ch = evt.getKeyChar();
                    if ((ch == '-') || (ch == '_') || (ch == '=') || (ch == '+')) {
                        JTextField chkField = (JTextField) checkNumField.getEditor().getEditorComponent();
                        String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
                        if (StringUtils.isAllNumber(chkNumVal)) {
                            // Consuming the typed character stops it from also being inserted into
                            // the number that keyPressed has just changed.
                            evt.consume();
                        }
                    }
                }

                public void keyPressed(KeyEvent evt) {
                    char ch = evt.getKeyChar();
                    if ((ch == '-') || (ch == '_')) {
                        JTextField chkField = (JTextField) checkNumField.getEditor().getEditorComponent();
                        String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
                        if (StringUtils.isAllNumber(chkNumVal)) {
                            try {
                                evt.consume();
                                // A digit string longer than an int allows, such as "99999999999",
                                // makes parseInt throw; the catch prints it and leaves the text
                                // unchanged.
                                chkField.setText(String.valueOf(Integer.parseInt(chkNumVal) - 1));
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        }
                    } else if ((ch == '+') || (ch == '=')) {
                        JTextField chkField = (JTextField) checkNumField.getEditor().getEditorComponent();
                        String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
                        if (StringUtils.isAllNumber(chkNumVal)) {
                            try {
                                evt.consume();
                                chkField.setText(String.valueOf(Integer.parseInt(chkNumVal) + 1));
                            } catch (Throwable t) {
                                t.printStackTrace();
                            }
                        } else if (chkNumVal.length() == 0) {
                            // pressing + with no check number edits
                            // should select the next free check number
                            evt.consume();
                            Account acct = primaryAcctChoice.getSelectedAccount();
                            if (acct != null)
                                chkField.setText(String.valueOf(acct.getNextCheckNumber()));
                        }
                    }
                }
            };
            checkNumField.getEditor().getEditorComponent().addKeyListener(checkNumAdjuster);

            // A chosen entry written as "<...>" is a placeholder, not a number, so it is replaced
            // with the primary account's next check number.
            checkNumField.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent evt) {
                    String chk = String.valueOf(checkNumField.getSelectedItem());
                    if (chk.startsWith("<") && chk.endsWith(">")) {
                        Account acct = primaryAcctChoice.getSelectedAccount();
                        if (acct != null)
                            checkNumField.setSelectedItem(String.valueOf(acct.getNextCheckNumber()));
                    }
                }
            });
        }
        // The top row has three cells: the primary account on the left, a stretching blank label
        // in the middle that takes all spare width, and the check number and dates on the right.
        add(topLtPanel, AwtUtil.getConstraints(0, 1, 0.0f, 0.0f, 1, 1, true, true));
        add(new JLabel("  "), AwtUtil.getConstraints(1, 1, 1.0f, 0.f, 1, 1, true, true));
        add(topRtPanel, AwtUtil.getConstraints(2, 1, 0.0f, 0.0f, 1, 1, true, true));
        int y = 0;

        // Only commit mode adds the date rows; otherwise the right side shows just the check
        // number.
        if (commitMode) {
            topLtPanel.add(new JLabel(mdGUI.getStr("from_txn_primacct") + ": ", SwingConstants.RIGHT), AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true, false, GridBagConstraints.NORTH, 4));
            topLtPanel.add(primaryAcctChoice, AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, true, false, GridBagConstraints.NORTH, 4));
            topRtPanel.add(new JLabel(mdGUI.getStr("txn_checknum") + ": ", SwingConstants.RIGHT), AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true, true));
            topRtPanel.add(checkNumField, AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, true, true, GridBagConstraints.CENTER, 4));
            topRtPanel.add(new JLabel(mdGUI.getStr("txn_date") + ": ", SwingConstants.RIGHT), AwtUtil.getConstraints(0, 1, 0.0f, 0.0f, 1, 1, true, true, GridBagConstraints.CENTER, 4));
            topRtPanel.add(dateField, AwtUtil.getConstraints(1, 1, 1.0f, 0.0f, 1, 1, true, true, GridBagConstraints.CENTER, 4));
            if (showTaxDate) {
                topRtPanel.add(new JLabel(mdGUI.getStr("txn_tax_date") + ": ", SwingConstants.RIGHT), AwtUtil.getConstraints(0, 2, 0.0f, 0.0f, 1, 1, true, true, GridBagConstraints.CENTER, 4));
                topRtPanel.add(taxDateField, AwtUtil.getConstraints(1, 2, 1.0f, 0.0f, 1, 1, true, true, GridBagConstraints.CENTER, 4));
            } else {
                taxDateField.setVisible(false);
            }
        } else {
            topLtPanel.add(new JLabel(mdGUI.getStr("from_txn_primacct") + ": ", SwingConstants.RIGHT), AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true, true, GridBagConstraints.CENTER, 4));
            topLtPanel.add(primaryAcctChoice, AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, true, true, GridBagConstraints.CENTER, 4));
            topRtPanel.add(new JLabel(mdGUI.getStr("txn_checknum") + ": ", SwingConstants.RIGHT), AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true, true, GridBagConstraints.CENTER, 4));
            topRtPanel.add(checkNumField, AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, true, true, GridBagConstraints.CENTER, 4));
        }

        // descPanel is a five-column grid: labels in column 0, account choosers in column 1, a
        // spacer in column 2, amount labels in column 3 and amount fields in column 4; y advances
        // one row per line or strut.
        add(descPanel, AwtUtil.getConstraints(0, 2, 1.0f, 1.0f, 3, 1, true, true));
        y = 0;
        JLabel payeeLabel = new JLabel(mdGUI.getStr("to_payee") + ": ", SwingConstants.RIGHT);
        JLabel paymentLabel = new JLabel(mdGUI.getStr("nxt_pmt") + ": ", SwingConstants.LEFT);
        JLabel principalLabel = new JLabel(mdGUI.getStr("loan_principal") + ": ", SwingConstants.RIGHT);
        JLabel interestLabel = new JLabel(mdGUI.getStr("interest") + ": ", SwingConstants.RIGHT);
        JLabel escLabel = new JLabel(mdGUI.getStr("escrow") + ": ", SwingConstants.RIGHT);
        JLabel totalPmtLabel = new JLabel(mdGUI.getStr("tot_pmt") + ": ", SwingConstants.LEFT);

        JLabel loanLabel = new JLabel(mdGUI.getStr("acct_type5000") + ": ", SwingConstants.RIGHT);
        JLabel intLabel = new JLabel(mdGUI.getStr("int_acct") + ": ", SwingConstants.RIGHT);
        JLabel escrowLabel = new JLabel(mdGUI.getStr("escrow_acct") + ": ", SwingConstants.RIGHT);

        descPanel.add(Box.createVerticalStrut(6), AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, false, false));
        descPanel.add(payeeLabel, AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
        descPanel.add(payeeField, AwtUtil.getConstraints(1, y, 1, 0, 1, 1, true, false));
        descPanel.add(paymentLabel, AwtUtil.getConstraints(4, y++, 0, 0, 1, 1, true, true));
        descPanel.add(Box.createVerticalStrut(4), AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, false, false));

        descPanel.add(loanLabel, AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true));
        descPanel.add(loanAcctChoice, AwtUtil.getConstraints(1, y, 2, 0, 1, 1, true, true));
        descPanel.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(2, y, 0, 0, 1, 1, false, false));
        descPanel.add(principalLabel, AwtUtil.getConstraints(3, y, 0, 0, 1, 1, true, true));
        descPanel.add(loanPmtField, AwtUtil.getConstraints(4, y++, 1, 0, 1, 1, true, false));

        descPanel.add(Box.createVerticalStrut(4), AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, false, false));
        descPanel.add(intLabel, AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false));
        descPanel.add(intAcctChoice, AwtUtil.getConstraints(1, y, 2, 0, 1, 1, true, false));
        descPanel.add(interestLabel, AwtUtil.getConstraints(3, y, 0, 0, 1, 1, true, true));
        descPanel.add(intPmtField, AwtUtil.getConstraints(4, y++, 1, 0, 1, 1, true, false));

        descPanel.add(Box.createVerticalStrut(4), AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, false, false));
        // The escrow row appears only for loans with escrow; without it the total row moves up to
        // take its place.
        if (escrow) {
            descPanel.add(escrowLabel, AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, false));
            descPanel.add(escrowAcctChoice, AwtUtil.getConstraints(1, y, 2, 0, 1, 1, true, false));
            descPanel.add(escLabel, AwtUtil.getConstraints(3, y, 0, 0, 1, 1, true, true));
            descPanel.add(escrowPmtField, AwtUtil.getConstraints(4, y++, 1, 0, 1, 1, true, false));

            descPanel.add(Box.createVerticalStrut(4), AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, false, false));
        }
        descPanel.add(totalPmtLabel, AwtUtil.getConstraints(3, y, 0, 0, 1, 1, true, true));
        descPanel.add(totalPmtField, AwtUtil.getConstraints(4, y++, 1, 0, 1, 1, true, false));

        JPanel bottomPanel = new JPanel(new GridBagLayout());
        add(bottomPanel, AwtUtil.getConstraints(0, 4, 1.0f, 1.0f, 3, 1, true, true));

        JLabel memoLabel = new JLabel(mdGUI.getStr("txn_memo") + ": ", SwingConstants.RIGHT);
        bottomPanel.add(Box.createVerticalStrut(8), AwtUtil.getConstraints(1, 0, 0.0f, 1.0f, 1, 1, true, true));
        bottomPanel.add(memoLabel, AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, true, false, GridBagConstraints.SOUTH));
        bottomPanel.add(memoField, AwtUtil.getConstraints(1, 1, 1, 1, 1, 1, true, false, GridBagConstraints.SOUTH));

        setBorder(new EmptyBorder(10, 10, 10, 10));

        // Auto-completion on the check number editor is served by findAutoCompletions and
        // getTextForObject.
        new AutoCompletion(this, (JTextField) checkNumField.getEditor().getEditorComponent());

        checkNumField.addItemListener(this);
        checkNumField.addFocusListener(this);

        // Registered after all widgets exist, so the listener can read every field it touches.
        primaryAcctChoice.addItemListener(this);

        totalPmtField.addFocusListener(this);
        loanPmtField.addFocusListener(this);
        intPmtField.addFocusListener(this);
        escrowPmtField.addFocusListener(this);

        // Run once here so the chooser containers, the account exclusivity rules and the field
        // currencies match the account selected at start.
        primaryAccountSelected();
        PelnoviaLAF.installUIRecursive(this);
    }

    @Override
    public void updateUI() {
        super.updateUI();
        SwingUtilities.invokeLater(this);
    }

    @Override
    public void run() {
        PelnoviaLAF.installUIRecursive(this);
    }

    // Copies the main date into the tax date; both are null outside commit mode, so the check
    // turns the call into a no-op there.
    private void synchronizeDates() {
        if (dateField != null && taxDateField != null) {
            taxDateField.setDateInt(dateField.getDateInt());
        }
    }

    private void setDateToToday(JDateField dateField) {
        dateField.setDate(new Date());
    }

    // The transaction amount is the total payment field's value.
    private long getTransactionAmount() {
        long newAmount = 0;
        newAmount += totalPmtField.getValue();
        return newAmount;
    }

    // Only a negative value changes the field, which then gets its magnitude, so -150000 shows as
    // 150000; zero and positive values leave it as it is.
    private void setTransactionAmount(long value) {
        if (value < 0) {
            totalPmtField.setValue(-value);
        }
    }

    // Works on a duplicate of txn, so the caller's transaction is unchanged until saveTransaction
    // copies the splits back into it.
    public void populateFields(ParentTxn txn, int txnDate) {
        currentTxn = txn.duplicate();

        loanAcctChoice.setEnabled(false);
        intAcctChoice.setEnabled(true);
        if (escrow)
            escrowAcctChoice.setEnabled(true);

        // A transaction with no account gets the first selectable account as its primary account.
        Account primaryAccount = currentTxn.getAccount();
        if (primaryAccount == null) {
            primaryAcctChoice.selectFirstAccount();
            primaryAccount = primaryAcctChoice.getSelectedAccount();
        } else
            primaryAcctChoice.setSelectedAccount(primaryAccount);
        primaryAcctChoice.repaint();


        String payee = currentTxn.getDescription();
        if (payee != null) {
            payeeField.setText(payee);

        }
        loanAcctChoice.setText(account.getAccountName());

        // The interest and escrow choosers start from the accounts stored on the loan, or from
        // their defaults if none is stored.
        Account intAccount = account.getInterestAccount();
        if (intAccount == null) {
            intAcctChoice.selectDefaultAccount();
        } else
            intAcctChoice.setSelectedAccount(intAccount);

        if (escrow) {
            Account escAccount = account.getEscrowAccount();
            if (escAccount == null) {
                escrowAcctChoice.selectDefaultAccount();
            } else
                escrowAcctChoice.setSelectedAccount(escAccount);
        }
        // The split count picks how the working copy is brought to loan, interest and escrow
        // order: 3 keeps all three, 2 keeps loan and interest and adds escrow if needed, 1 is
        // replaced by a fresh set, 0 gets a fresh set.
        int splitNum = currentTxn.getSplitCount();
        PaymentSchedule payments = account.getPaymentSchedule();

        // With three splits, the interest and escrow choosers follow the accounts already on
        // splits 1 and 2.
        if (splitNum == 3) {                                                              //splits: loan, interest, escrow
            intAcctChoice.setSelectedAccount(currentTxn.getSplit(1).getAccount());
            escrowAcctChoice.setSelectedAccount(currentTxn.getSplit(2).getAccount());

        } else if ((splitNum == 2) && (escrow)) {                                         //splits: loan, interest
            intAcctChoice.setSelectedAccount(currentTxn.getSplit(1).getAccount());

            // An escrow loan needs a third split, so one is added for the chosen escrow account
            // using the schedule's escrow rate.
            currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getEscrowPmtRate(), escrowAcctChoice.getSelectedAccount(), "", -1, (byte) 0x28));

        } else if ((splitNum == 2) && !escrow) {
            intAcctChoice.setSelectedAccount(currentTxn.getSplit(1).getAccount());

        } else if (splitNum == 1) {
            // A single split is removed so index 0 can be rebuilt as the loan split, followed by
            // interest and, if the loan has escrow, escrow.
            currentTxn.removeSplit(0);
            currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getLoanPmtRate(), account, "", -1, (byte) 0x28));
            currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getIntPmtRate(), intAcctChoice.getSelectedAccount(), "", -1, (byte) 0x28));
            if (escrow) {
                currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getEscrowPmtRate(), escrowAcctChoice.getSelectedAccount(), "", -1, (byte) 0x28));
            }
        } else if (splitNum == 0) {
            currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getLoanPmtRate(), account, "", -1, (byte) 0x28));
            currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getIntPmtRate(), intAcctChoice.getSelectedAccount(), "", -1, (byte) 0x28));
            if (escrow) {
                currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getEscrowPmtRate(), escrowAcctChoice.getSelectedAccount(), "", -1, (byte) 0x28));

            }
        } else {
            // More than three splits leaves the working copy as it is and skips filling the dates,
            // check number, memo and amounts.
            return;
        }
        loanAcctChoice.repaint();
        intAcctChoice.repaint();
        if (escrow)
            escrowAcctChoice.repaint();

        // Both dates take txnDate, so the tax date starts equal to the payment date.
        if (commitMode) {
            dateField.setDateInt(txnDate);
            taxDateField.setDateInt(txnDate);
        }
        checkNumField.setSelectedItem(currentTxn.getCheckNumber());
        // A check number stored as a "<...>" placeholder is replaced with the primary account's
        // next check number.
        if (commitMode) {
            String chk = String.valueOf(checkNumField.getSelectedItem());
            if (chk.startsWith("<") && chk.endsWith(">"))
                checkNumField.setSelectedItem(String.valueOf(primaryAccount.getNextCheckNumber()));
        }

        memoField.setText(currentTxn.getMemo());

        // The amount fields are only editable in commit mode
        totalPmtField.setEnabled(commitMode);
        loanPmtField.setEnabled(commitMode);
        intPmtField.setEnabled(commitMode);
        escrowPmtField.setEnabled(commitMode);

        // The total is the schedule's next principal plus next interest plus the loan's escrow
        // payment, for example 90000 + 40000 + 20000 = 150000; the escrow term is added even when
        // the escrow row is hidden.
        totalPmtField.setValue(payments.getNxtPrincipal() + payments.getNxtInterest() + account.getEscrowPayment());
        loanPmtField.setValue(payments.getNxtPrincipal());
        intPmtField.setValue(payments.getNxtInterest());
        if (escrow)
            escrowPmtField.setValue(account.getEscrowPayment());
    }

    /**
     * This will scan all the fields in the panel and construct a
     * transaction that represents the current entry, stored in the given
     * transaction object.
     *
     * @return false if no primary account could be selected, true otherwise.
     */
    public synchronized boolean saveTransaction(ParentTxn txn) {
        // Closes the check number popup so a half-finished selection does not stay on screen while
        // the fields are read.
        checkNumField.hidePopup();

        Account primaryAccount = primaryAcctChoice.getSelectedAccount();
        if (primaryAccount == null) {
            primaryAcctChoice.selectFirstAccount();
            primaryAccount = primaryAcctChoice.getSelectedAccount();
        }

        if (primaryAccount == null) {
            //the user hasn't chosen anything, abort
            mdGUI.beep();
            return false; //nothing to do here
        }

        Account interestAccount = (Account) intAcctChoice.getSelectedItem();
        // Outside commit mode there is no date field, so the stripped current date is used both to
        // convert currency and as the reference date.
        int dateInt = commitMode ? dateField.getDateInt() : Util.getStrippedDateInt();
        long totalPayment;
        totalPayment = totalPmtField.getValue();
        long loan = loanPmtField.getValue();
        long interest = intPmtField.getValue();

        // Split 0 always goes to the loan account; its amount is converted from the primary
        // account's currency to the loan's, with the unconverted amount passed as well.
        currentTxn.getSplit(0).setAccount(account);
        currentTxn.getSplit(0).setAmount(
                CurrencyUtil.convertValue(
                        loan, primaryAccount.getCurrencyType(), account.getCurrencyType(), dateInt),
                loan
        );
        currentTxn.getSplit(1).setAccount(interestAccount);
        currentTxn.getSplit(1).setAmount(
                CurrencyUtil.convertValue(
                        interest, primaryAccount.getCurrencyType(), interestAccount.getCurrencyType(), dateInt),
                interest
        );
        // The chosen interest and escrow accounts are saved on the loan account so the next
        // populateFields selects them again.
        account.setInterestAccount(interestAccount);
        // A zero escrow amount, or a loan without escrow, drops any escrow split instead of
        // keeping a zero split.
        long escrowAmount = (escrow) ? escrowPmtField.getValue() : 0;
        SplitTxn escrowSplit = currentTxn.getSplit(2);
        if (escrowAmount != 0) {
            Account escrowAccount = (Account) escrowAcctChoice.getSelectedItem();
            // The null check covers a working copy that came back from getSplit(2) without a third
            // split; a new unreconciled split is then added for the escrow account.
            if (escrowSplit == null) {
                escrowSplit = SplitTxn.makeSplitTxn(
                        currentTxn, 0, 0, 1.00, escrowAccount, "",
                        -1L, AbstractTxn.ClearedStatus.UNRECONCILED.legacyValue());
                currentTxn.addSplit(escrowSplit);
            }
            escrowSplit.setAccount(escrowAccount);
            escrowSplit.setAmount(
                    CurrencyUtil.convertValue(
                            escrowAmount, primaryAccount.getCurrencyType(), escrowAccount.getCurrencyType(), dateInt),
                    escrowAmount
            );
            account.setEscrowAccount(escrowAccount);

        } else {
            if (escrowSplit != null) {
                currentTxn.removeSplit(escrowSplit);
            }
        }

        // Dates are written only in commit mode; otherwise the caller's transaction keeps its own
        // dates.
        if (commitMode) {
            txn.setDateInt(dateInt);
            //set the tax date, but ONLY if the GUI is showing it, otherwise set to the date
            //chosen for the date
            if (!taxDateField.isVisible()) {
                synchronizeDates();
            }
            txn.setTaxDateInt(taxDateField.getDateInt());

        }

        // clear existing splits
        while (txn.getSplitCount() > 0)
            txn.removeSplit(0);

        // now copy them back from our currentTxn
        for (int i = 0; i < currentTxn.getSplitCount(); i++) {
            txn.addSplit(currentTxn.getSplit(i));
        }

        txn.setAccount(primaryAccount);
        txn.setCheckNumber(String.valueOf(checkNumField.getSelectedItem()));
        txn.setDescription(payeeField.getText());
        txn.setMemo(memoField.getText());

        // Flags the loan account as having a reminder once the payment is saved.
        account.setReminder(true);

        return true;
    }

    public void keyPressed(KeyEvent evt) {
    }

    public void keyReleased(KeyEvent evt) {
    }

    public void keyTyped(KeyEvent evt) {
    }

    // Keeps the escrow account apart from the primary, loan and interest accounts by resetting the
    // other chooser to its default when they clash.
    private void escrowAccountSelected() {
        Account acct = escrowAcctChoice.getSelectedAccount();
        if (acct == primaryAcctChoice.getSelectedAccount()) {
            primaryAcctChoice.selectDefaultAccount();
            primaryAcctChoice.repaint();

            // A new primary account can have a different currency, so all four amount fields
            // switch to it.
            Account pAcct = primaryAcctChoice.getSelectedAccount();
            CurrencyType curr = pAcct.getCurrencyType();

            totalPmtField.setCurrencyType(curr);
            intPmtField.setCurrencyType(curr);
            loanPmtField.setCurrencyType(curr);
            escrowPmtField.setCurrencyType(curr);
        }
        if (acct == account) {
            escrowAcctChoice.selectDefaultAccount();
            escrowAcctChoice.repaint();
        }
        if (acct == intAcctChoice.getSelectedAccount()) {
            intAcctChoice.selectDefaultAccount();
            intAcctChoice.repaint();
        }
    }

    // Applies the same exclusivity rules as escrowAccountSelected, seen from the interest chooser.
    private void intAccountSelected() {
        Account acct = intAcctChoice.getSelectedAccount();
        if (acct == primaryAcctChoice.getSelectedAccount()) {
            primaryAcctChoice.selectDefaultAccount();
            primaryAcctChoice.repaint();

            Account pAcct = primaryAcctChoice.getSelectedAccount();
            CurrencyType curr = pAcct.getCurrencyType();

            totalPmtField.setCurrencyType(curr);
            intPmtField.setCurrencyType(curr);
            loanPmtField.setCurrencyType(curr);
            escrowPmtField.setCurrencyType(curr);
        }
        if (acct == escrowAcctChoice.getSelectedAccount()) {
            escrowAcctChoice.selectDefaultAccount();
            escrowAcctChoice.repaint();
        }
        if (acct == account) {
            intAcctChoice.selectDefaultAccount();
            intAcctChoice.repaint();
        }
    }

    // Runs for every primary account change, including the first, and sets the interest and escrow
    // choosers' container account to the new primary account.
    private void primaryAccountSelected() {
        Account acct = primaryAcctChoice.getSelectedAccount();

        intAcctChoice.setContainerAccount(acct);

        if (escrow)
            escrowAcctChoice.setContainerAccount(acct);
        // The loan cannot pay itself, so choosing the loan account as primary falls back to the
        // first account.
        if (acct == this.account) {
            primaryAcctChoice.selectFirstAccount();
            primaryAcctChoice.repaint();
        }
        if (acct == intAcctChoice.getSelectedAccount()) {
            intAcctChoice.selectDefaultAccount();
            intAcctChoice.repaint();
        }
        if (acct == escrowAcctChoice.getSelectedAccount()) {
            escrowAcctChoice.selectDefaultAccount();
            escrowAcctChoice.repaint();
        }
        // The amount fields always show values in the primary account's currency; saveTransaction
        // converts them into each split account's currency.
        CurrencyType curr = acct.getCurrencyType();


        totalPmtField.setCurrencyType(curr);
        loanPmtField.setCurrencyType(curr);
        intPmtField.setCurrencyType(curr);
        escrowPmtField.setCurrencyType(curr);
    }

    // Only the check number editor gets suggestions: the first tag in list order that starts with
    // the prefix, ignoring case, as a one-element array; for example, "10" with tags "1001" and
    // "1042" gives "1001". No match, another field or a null prefix gives null.
    public Object[] findAutoCompletions(JTextComponent field, String prefix) {
        // bail and return null if there's no text
        if (prefix == null) {
            return null;
        }

        // convert the prefix to uppercase
        prefix = prefix.toUpperCase();

        // if we're currently searching the checknum field
        if (field == checkNumField.getEditor().getEditorComponent()) {

            // scan through check nums and return the first match
            for (String checkNum : checkNumTags) {
                if (checkNum.toUpperCase().startsWith(prefix)) {
                    Object[] oa = new Object[1];
                    oa[0] = checkNum;
                    return oa;
                }
            }
        }
        return null;
    }

    public String getTextForObject(JTextComponent field, Object obj) {
        return String.valueOf(obj);
    }

    // Guards against re-entry: the handlers below change selections, which fires more item events,
    // and those are ignored until the first handler ends.
    private boolean ignoreItemEvents = false;

    public void itemStateChanged(ItemEvent evt) {
        if (ignoreItemEvents)
            return;
        Object src = evt.getSource();
        try {
            ignoreItemEvents = true;

            if (evt.getSource() == checkNumField) {
                if (commitMode) {
                    String chk = String.valueOf(checkNumField.getSelectedItem());
                    if (chk.startsWith("<") && chk.endsWith(">")) {
                        Account primaryAccount = primaryAcctChoice.getSelectedAccount();
                        checkNumField.setSelectedItem(String.valueOf(primaryAccount.getNextCheckNumber()));
                    }
                }
            } else if (src == primaryAcctChoice) {
                primaryAccountSelected();
            } else if (src == intAcctChoice.getModel()) {
                intAccountSelected();
            } else if (src == escrowAcctChoice.getModel()) {
                escrowAccountSelected();

            }
            return;
        } finally {
            ignoreItemEvents = false;
        }
    }

    public void focusGained(FocusEvent evt) {
        // Selecting all text on focus lets a typed value replace the old one rather than being
        // added to it.
        if (evt.getSource() instanceof JTextComponent) {
            ((JTextComponent) evt.getSource()).selectAll();
        }
    }

    // Losing focus keeps the amounts consistent: editing principal, interest or escrow recomputes
    // the total, and editing the total recomputes the principal.
    public void focusLost(FocusEvent evt) {
        if (evt.getSource() == checkNumField) {
            checkNumField.hidePopup();
        } else if (evt.getSource() == totalPmtField) {
            updateTotal();
        } else if (evt.getSource() == loanPmtField) {
            if (escrow)
                totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue() + escrowPmtField.getValue());
            else
                totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue());
        } else if (evt.getSource() == intPmtField) {
            if (escrow)
                totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue() + escrowPmtField.getValue());
            else
                totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue());
        } else if (evt.getSource() == escrowPmtField) {
            totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue() + escrowPmtField.getValue());
        }
    }

    // The principal takes what is left of the total, so total 150000 with interest 40000 and
    // escrow 20000 gives 90000; a total smaller than the other parts gives a negative principal.
    private void updateTotal() {
        if (!escrow)
            loanPmtField.setValue(totalPmtField.getValue() - intPmtField.getValue());
        else
            loanPmtField.setValue(totalPmtField.getValue() - intPmtField.getValue() - escrowPmtField.getValue());
    }

    // Forwards goneAway to each of the three account choosers.
    public void goneAway() {
        primaryAcctChoice.goneAway();
        intAcctChoice.goneAway();
        escrowAcctChoice.goneAway();
    }
}
