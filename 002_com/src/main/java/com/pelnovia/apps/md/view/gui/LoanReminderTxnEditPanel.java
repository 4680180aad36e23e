/*
 * Edits the reminder transaction of a loan account. The transaction is a payment drawn from a
 * chosen primary account and split into principal to the loan account, interest to an interest
 * account and, when the loan account has escrow, an escrow portion. populateFields works on a
 * duplicate of the given ParentTxn: it shapes that copy's splits to match the escrow setting and
 * loads the next amounts from the account's PaymentSchedule. saveTransaction later moves those
 * splits, the chosen accounts, check number, payee and memo into a caller's ParentTxn, so
 * populateFields must run first. Item events keep the primary, interest and escrow accounts apart
 * from each other and from the loan account, while focus-loss events keep the total and its parts
 * consistent; commit mode adds date fields and check-number shortcuts.
 */
package com.pelnovia.apps.md.view.gui;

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
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Date;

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
 * Implements Runnable so that updateUI can hand the panel itself to SwingUtilities.invokeLater and
 * reinstall the look and feel on its children afterwards.
 */
public class LoanReminderTxnEditPanel extends JPanel implements AutoCompletable, FocusListener, ItemListener, KeyListener, Runnable {

  /**
   * Created only when commitMode is true; in other modes both date fields stay null, so every use
   * of them is guarded by commitMode or a null check.
   */
  private JDateField dateField;
  private JDateField taxDateField;
  private AccountChoice primaryAcctChoice;
  /**
   * A read-only text field that shows the loan account's name rather than offering a choice,
   * because the principal split always goes to the container account.
   */
  private JTextField loanAcctChoice;
  private AccountChoice intAcctChoice;
  private AccountChoice escrowAcctChoice;
  /**
   * The four amount fields take the currency of the primary account; primaryAccountSelected and
   * the collision handlers reset that currency whenever the primary choice changes.
   */
  private JCurrencyField loanPmtField;
  private JCurrencyField intPmtField;
  private JCurrencyField escrowPmtField;
  private JCurrencyField totalPmtField;

  private JComboBox checkNumField;
  private JTextArea memoField;
  private JTextField payeeField;

  private boolean commitMode = false;
  /**
   * Copied from account.getEscrow() once in the constructor; it decides whether the escrow row is
   * laid out, whether a third split is created and whether escrow enters the totals.
   */
  private boolean escrow = false;
  /**
   * Working copy made by populateFields; saveTransaction reads splits 0, 1 and, with escrow, 2
   * from it, so it is null until populateFields has run.
   */
  private ParentTxn currentTxn;

  /**
   * Check-number tags read from the root account; they fill the combo box and are the only
   * candidates findAutoCompletions searches.
   */
  private String[] checkNumTags = new String[0];


  private EditTransactionListener listener;


  private AccountBook book;
  private Account account;    // The container account
  private PelnoviaGUI mdGUI;

  /**
   * Builds every control, lays out the top, description and memo panels, then registers the
   * listeners and runs primaryAccountSelected once so the dependent choices and currencies match
   * the initial primary selection.
   */
  public LoanReminderTxnEditPanel(PelnoviaGUI mdGUI, AccountBook book, Account account, boolean commitMode) {
    this.listener = listener;
    this.mdGUI = mdGUI;
    this.book = book;
    this.account = account;
    this.commitMode = commitMode;
    escrow = account.getEscrow();
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    char dec = prefs.getDecimalChar();
    // The grouping character is whichever of '.' and ',' is not the decimal character: a decimal
    // ',' gives '.', and any other decimal character gives ','.
    char com = (dec == ',') ? '.' : ',';

    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);

    JPanel acctPanel = new JPanel(gridbag);
    JPanel register2Panel = new JPanel(gridbag);
    JPanel topRtPanel = new JPanel(gridbag);
    JPanel topLtPanel = new JPanel(gridbag);
    JPanel descPanel = new JPanel(gridbag);

    primaryAcctChoice = new AccountChoice(book.getRootAccount(), mdGUI);
    primaryAcctChoice.setShowBankAccounts(true);
    primaryAcctChoice.setShowInvestAccounts(true);
    primaryAcctChoice.setShowCreditCardAccounts(true);
    primaryAcctChoice.setShowAssetAccounts(true);
    primaryAcctChoice.setShowLiabilityAccounts(true);
    primaryAcctChoice.setShowLoanAccounts(true);
    primaryAcctChoice.setShowIncomeAccounts(true);
    primaryAcctChoice.setShowExpenseAccounts(true);
    // When no account passes the filters, a bank account with an empty name is made under the root
    // account in the base currency and synced before the default account is selected.
    if (primaryAcctChoice.getItemCount() <= 0) {
      Legacy.makeBankAccount(account.getBook(), "", -1, book.getCurrencies().getBaseType(), null, null, book.getRootAccount(), 0).syncItem();
    }
    primaryAcctChoice.setEditable(true);
    primaryAcctChoice.selectDefaultAccount();

    loanAcctChoice = new JTextField(25);
    loanAcctChoice.setEditable(false);

    intAcctChoice = new AccountChoice(book.getRootAccount(), mdGUI);
    intAcctChoice.setShowExpenseAccounts(true);
    if (intAcctChoice.getItemCount() <= 0) {
      Legacy.makeBankAccount(book, "", -1, book.getCurrencies().getBaseType(), null, null, book.getRootAccount(), 0).syncItem();
    }
    intAcctChoice.selectDefaultAccount();

    escrowAcctChoice = new AccountChoice(book.getRootAccount(), mdGUI);
    escrowAcctChoice.setShowExpenseAccounts(true);
    escrowAcctChoice.setShowBankAccounts(true);
    escrowAcctChoice.setShowAssetAccounts(true);
    if (escrowAcctChoice.getItemCount() <= 0) {
      Legacy.makeBankAccount(book, "", -1, book.getCurrencies().getBaseType(), null, null, book.getRootAccount(), 0);
    }
    escrowAcctChoice.selectDefaultAccount();

    AccountTreeCellRenderer renderer = new AccountTreeCellRenderer(mdGUI);
    renderer.setOverrideBackground(getBackground());
    primaryAcctChoice.setRenderer(renderer);
    primaryAcctChoice.setKeySelectionManager(new AccountKeySelectionManager());

    // The primary account selected here supplies the starting currency for all four amount fields
    // built below.
    Account primaryAccount = (Account) primaryAcctChoice.getSelectedAccount();
    CurrencyTable currTable = book.getCurrencies();
    CurrencyType curr = primaryAccount.getCurrencyType();

    // build the component..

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

    checkNumTags = book.getRootAccount().getCheckNumTags(mdGUI.getStr("deflt_chknum_list"));
    checkNumField = new JComboBox<>(checkNumTags);
    checkNumField.setEditable(true);
    memoField = new JTextArea(1, 10);
    memoField.setLineWrap(true);
    boolean showTaxDate = false;

    if (commitMode) {
      dateField = new JDateField(prefs.getShortDateFormatter());
      dateField.setDate(new java.util.Date());
      taxDateField = new JDateField(prefs.getShortDateFormatter());
      taxDateField.setDate(new java.util.Date());
      // The tax date row is laid out only when the separate-tax-date preference is on, which
      // defaults to false.
      showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);
      KeyAdapter dateSynchronizer = new KeyAdapter() {
        public void keyPressed(KeyEvent evt) {
          // If the source of this key event comes from the date or tax date field we want to
          // check for special key sequences that will set both dates to the same value
          if (evt.getSource() == dateField || evt.getSource() == taxDateField) {
            // Ctrl, Alt or Meta with Y copies the main date into the tax date; the same modifiers
            // with T set whichever date field received the key to today.
            if (evt.getKeyCode() == KeyEvent.VK_Y && (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown())) {
              synchronizeDates();
            } else if (evt.getKeyCode() == KeyEvent.VK_T && (evt.isAltDown() || evt.isControlDown() || evt.isMetaDown())) {
              setDateToToday((JDateField) evt.getSource());
            }
          }
        }
      };
      dateField.addKeyListener(dateSynchronizer);
      taxDateField.addKeyListener(dateSynchronizer);
      KeyListener checkNumAdjuster = new KeyAdapter() {

        // For the keyTyped events we consume the '-', '_', '=' and '+' keys
        // when the check number is numeric, so the combo box doesn't act on them
        public void keyTyped(KeyEvent evt) {
          char ch = evt.getKeyChar();
          // -,_,=,+
          if ((ch == '-' || ch == '_' || ch == '=' || ch == '+')) {
            JTextField chkField = (JTextField) checkNumField.getEditor().getEditorComponent();
            String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
            if (StringUtils.isAllNumber(chkNumVal)) {
              evt.consume();
            }
          }
        }

        // For the keyPressed events, we alter the value of the check number
        public void keyPressed(KeyEvent evt) {
          char ch = evt.getKeyChar();
          // - and _
          if (ch == '-' || ch == '_') {
            JTextField chkField = (JTextField) checkNumField.getEditor().getEditorComponent();
            String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
            if (StringUtils.isAllNumber(chkNumVal)) {
              try {
                evt.consume();
                // A numeric check number such as "41" becomes "40" on '-' or '_'; if parsing
                // fails, the stack trace is printed and the text stays unchanged, although the key
                // has already been consumed.
                chkField.setText(String.valueOf(Integer.parseInt(chkNumVal) - 1));
              } catch (Throwable t) {
                t.printStackTrace();
              }
            }
          }

            // + and =
          else if (ch == '+' || ch == '=') {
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
              evt.consume();
              Account acct = (Account) primaryAcctChoice.getSelectedAccount();
              if (acct != null) {
                chkField.setText(String.valueOf(acct.getNextCheckNumber()));
              }
            }
          }
        }
      };
      checkNumField.getEditor().getEditorComponent().addKeyListener(checkNumAdjuster);
      // itemStateChanged performs the same tag replacement through the listener registered later,
      // so either listener may swap the tag first.
      checkNumField.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent evt) {
          String chk = String.valueOf(checkNumField.getSelectedItem());
          if (chk.startsWith("<") && chk.endsWith(">")) {
            Account acct = (Account) primaryAcctChoice.getSelectedAccount();
            if (acct != null) {
              checkNumField.setSelectedItem(String.valueOf(acct.getNextCheckNumber()));
            }
          }
        }
      });
    }

    // Layout the component
    add(topLtPanel, AwtUtil.getConstraints(0, 1, 0f, 0f, 1, 1, true, true));
    // This blank label takes all horizontal weight, pushing the account panel to the left edge and
    // the check number and dates to the right.
    add(new JLabel("  "), AwtUtil.getConstraints(1, 1, 1f, 0f, 1, 1, true, true));
    add(topRtPanel, AwtUtil.getConstraints(2, 1, 0f, 0f, 1, 1, true, true));

    if (commitMode) {
      topLtPanel.add(new JLabel(mdGUI.getStr("from_txn_primacct")+": ",SwingConstants.RIGHT), AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, false, 11, 4));
      topLtPanel.add(primaryAcctChoice, AwtUtil.getConstraints(1, 0, 1f, 0f, 1, 1, true, false, 11, 4));

      topRtPanel.add(new JLabel(mdGUI.getStr("txn_checknum")+": ",SwingConstants.RIGHT), AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, true));
      topRtPanel.add(checkNumField, AwtUtil.getConstraints(1, 0, 1f, 0f, 1, 1, true, true, 10, 4));
      topRtPanel.add(new JLabel(mdGUI.getStr("txn_date")+": ",SwingConstants.RIGHT), AwtUtil.getConstraints(0, 1, 0f, 0f, 1, 1, true, true, 10, 4));
      topRtPanel.add(dateField, AwtUtil.getConstraints(1, 1, 1f, 0f, 1, 1, true, true, 10, 4));

      if (showTaxDate) {
        topRtPanel.add(new JLabel(mdGUI.getStr("txn_tax_date")+": ",SwingConstants.RIGHT), AwtUtil.getConstraints(0, 2, 0f, 0f, 1, 1, true, true, 10, 4));
        topRtPanel.add(taxDateField, AwtUtil.getConstraints(1, 2, 1f, 0f, 1, 1, true, true, 10, 4));
      } else {
        // The hidden tax date field is still read on save; saveTransaction first copies the main
        // date into it when it is not visible.
        taxDateField.setVisible(false);
      }
    } else {
      topLtPanel.add(new JLabel(mdGUI.getStr("from_txn_primacct")+": ",SwingConstants.RIGHT), AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, true, 10, 4));
      topLtPanel.add(primaryAcctChoice, AwtUtil.getConstraints(1, 0, 1f, 0f, 1, 1, true, true, 10, 4));

      topRtPanel.add(new JLabel(mdGUI.getStr("txn_checknum")+": ",SwingConstants.RIGHT), AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, true, 10, 4));
      topRtPanel.add(checkNumField, AwtUtil.getConstraints(1, 0, 1f, 0f, 1, 1, true, true, 10, 4));
    }

    // Fills the entire page with the descriptive panel the other components.
    add(descPanel, AwtUtil.getConstraints(0, 2, 1f, 1f, 3, 1, true, true));

    JLabel payeeLabel = new JLabel(mdGUI.getStr("to_payee")+": ", SwingConstants.RIGHT);
    JLabel paymentLabel = new JLabel(mdGUI.getStr("nxt_pmt")+": ", SwingConstants.LEFT);
    JLabel principalLabel = new JLabel(mdGUI.getStr("loan_principal")+": ", SwingConstants.RIGHT);
    JLabel interestLabel = new JLabel(mdGUI.getStr("interest")+": ", SwingConstants.RIGHT);
    JLabel escLabel = new JLabel(mdGUI.getStr("escrow")+": ", SwingConstants.RIGHT);
    JLabel totalPmtLabel = new JLabel(mdGUI.getStr("tot_pmt")+": ", SwingConstants.LEFT);
    JLabel loanLabel = new JLabel(mdGUI.getStr("acct_type5000")+": ", SwingConstants.RIGHT);
    JLabel intLabel = new JLabel(mdGUI.getStr("int_acct")+": ", SwingConstants.RIGHT);
    JLabel escrowLabel = new JLabel(mdGUI.getStr("escrow_acct")+": ", SwingConstants.RIGHT);

    // y is the current grid row in the description panel; each y++ advances it after the last cell
    // of a row, so rows stay contiguous whether or not the escrow row is added.
    int y = 0;
    descPanel.add(Box.createVerticalStrut(6), AwtUtil.getConstraints(0, y++, 0f, 0f, 1, 1, false, false));
    descPanel.add(payeeLabel, AwtUtil.getConstraints(0, y, 0f, 0f, 1, 1, true, true));
    descPanel.add(payeeField, AwtUtil.getConstraints(1, y, 1f, 0f, 1, 1, true, false));
    descPanel.add(paymentLabel, AwtUtil.getConstraints(4, y++, 0f, 0f, 1, 1, true, true));

    descPanel.add(Box.createVerticalStrut(4), AwtUtil.getConstraints(0, y++, 0f, 0f, 1, 1, false, false));
    descPanel.add(loanLabel, AwtUtil.getConstraints(0, y, 0f, 0f, 1, 1, true, true));
    descPanel.add(loanAcctChoice, AwtUtil.getConstraints(1, y, 2f, 0f, 1, 1, true, true));
    descPanel.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(2, y, 0f, 0f, 1, 1, false, false));
    descPanel.add(principalLabel, AwtUtil.getConstraints(3, y, 0f, 0f, 1, 1, true, true));
    descPanel.add(loanPmtField, AwtUtil.getConstraints(4, y++, 1f, 0f, 1, 1, true, false));

    descPanel.add(Box.createVerticalStrut(4), AwtUtil.getConstraints(0, y++, 0f, 0f, 1, 1, false, false));
    descPanel.add(intLabel, AwtUtil.getConstraints(0, y, 0f, 0f, 1, 1, true, false));
    descPanel.add(intAcctChoice, AwtUtil.getConstraints(1, y, 2f, 0f, 1, 1, true, false));
    descPanel.add(interestLabel, AwtUtil.getConstraints(3, y, 0f, 0f, 1, 1, true, true));
    descPanel.add(intPmtField, AwtUtil.getConstraints(4, y++, 1f, 0f, 1, 1, true, false));

    descPanel.add(Box.createVerticalStrut(4), AwtUtil.getConstraints(0, y++, 0f, 0f, 1, 1, false, false));
    // Without escrow the escrow row and its spacer are skipped, so the total row moves up by two
    // grid rows.
    if (escrow) {
      descPanel.add(escrowLabel, AwtUtil.getConstraints(0, y, 0f, 0f, 1, 1, true, false));
      descPanel.add(escrowAcctChoice, AwtUtil.getConstraints(1, y, 2f, 0f, 1, 1, true, false));
      descPanel.add(escLabel, AwtUtil.getConstraints(3, y, 0f, 0f, 1, 1, true, true));
      descPanel.add(escrowPmtField, AwtUtil.getConstraints(4, y++, 1f, 0f, 1, 1, true, false));
      descPanel.add(Box.createVerticalStrut(4), AwtUtil.getConstraints(0, y++, 0f, 0f, 1, 1, false, false));
    }
    descPanel.add(totalPmtLabel, AwtUtil.getConstraints(3, y, 0f, 0f, 1, 1, true, true));
    descPanel.add(totalPmtField, AwtUtil.getConstraints(4, y++, 1f, 0f, 1, 1, true, false));

    JPanel bottomPanel = new JPanel(new GridBagLayout());
    add(bottomPanel, AwtUtil.getConstraints(0, 4, 1f, 1f, 3, 1, true, true));

    JLabel memoLabel = new JLabel(mdGUI.getStr("txn_memo")+": ", SwingConstants.RIGHT);

    bottomPanel.add(Box.createVerticalStrut(8), AwtUtil.getConstraints(1, 0, 0f, 1f, 1, 1, true, true));
    bottomPanel.add(memoLabel, AwtUtil.getConstraints(0, 1, 0f, 0f, 1, 1, true, false, 15));
    bottomPanel.add(memoField, AwtUtil.getConstraints(1, 1, 1f, 1f, 1, 1, true, false, 15));

    setBorder(new EmptyBorder(10, 10, 10, 10));

    // Auto-completion on the check-number editor calls back into findAutoCompletions and
    // getTextForObject on this panel.
    new AutoCompletion(this, (JTextField) checkNumField.getEditor().getEditorComponent());
    checkNumField.addItemListener(this);
    checkNumField.addFocusListener(this);
    // Primary account changes reach itemStateChanged, which recognises them by comparing the event
    // source with primaryAcctChoice.getModel().
    primaryAcctChoice.addAccountSelectionListener(this);
    totalPmtField.addFocusListener(this);
    loanPmtField.addFocusListener(this);
    intPmtField.addFocusListener(this);
    escrowPmtField.addFocusListener(this);

    // Runs the primary-account logic once so the interest and escrow choices get their container
    // account and the amount fields get the right currency before any user action.
    primaryAccountSelected();
    PelnoviaLAF.installUIRecursive(this);
  }


  /**
   * The child components are re-themed on a later event-queue pass, after this component's own UI
   * update has finished.
   */
  public void updateUI() {
    super.updateUI();
    // reinstall the look and feel on the child components later
    SwingUtilities.invokeLater(this);
  }


  public void run() {
    PelnoviaLAF.installUIRecursive(this);
  }


  /**
   * Has no effect outside commit mode, where both date fields are null.
   */
  private void synchronizeDates() {
    if (dateField != null && taxDateField != null) taxDateField.setDateInt(dateField.getDateInt());
  }


  private void setDateToToday(JDateField dateField) {
    dateField.setDate(new java.util.Date());
  }


  /**
   * Returns the value of the total field alone; the part fields do not enter this amount.
   */
  private long getTransactionAmount() {
    long newAmount = 0L;
    newAmount += totalPmtField.getValue();
    return newAmount;
  }


  /**
   * Only negative values are stored, as their magnitude: -1500 puts 1500 into the total field,
   * while zero or a positive value leaves the field unchanged.
   */
  private void setTransactionAmount(long value) {
    if (value < 0L) {
      totalPmtField.setValue(-value);
    }
  }


  /**
   * Loads the panel from txn and the loan account's payment schedule; txnDate fills the date
   * fields only in commit mode.
   */
  public void populateFields(ParentTxn txn, int txnDate) {
    // Edits go into a duplicate, so the passed transaction is not changed by the panel;
    // saveTransaction writes into whichever ParentTxn it is handed.
    currentTxn = (ParentTxn) txn.duplicate();

    // setup account fields
    loanAcctChoice.setEnabled(false);
    intAcctChoice.setEnabled(true);
    if (escrow) {
      escrowAcctChoice.setEnabled(true);
    }
    Account primaryAccount = currentTxn.getAccount();
    if (primaryAccount == null) {
      // A transaction without an account falls back to the first entry in the primary choice.
      primaryAcctChoice.setSelectedAccountIndex(0);
    } else {
      primaryAcctChoice.setSelectedAccount(primaryAccount);
    }
    primaryAcctChoice.repaint();


    // setup description field
    String payee = currentTxn.getDescription();
    if (payee != null) {
      payeeField.setText(payee);
    }

    // The interest and escrow choices prefer the accounts remembered on the loan account, which
    // saveTransaction stores, and otherwise fall back to the default selection.
    loanAcctChoice.setText(account.getAccountName());
    Account intAccount = account.getInterestAccount();
    if (intAccount == null) {
      intAcctChoice.selectDefaultAccount();
    } else {
      intAcctChoice.setSelectedAccount(intAccount);
    }

    if (escrow) {
      Account escAccount = account.getEscrowAccount();
      if (escAccount == null) {
        escrowAcctChoice.selectDefaultAccount();
      } else {
        escrowAcctChoice.setSelectedAccount(escAccount);
      }
    }

    // The split order is fixed: 0 is principal to the loan account, 1 is interest and 2 is escrow.
    // With 0 splits all of them are created; with 1 it is removed and rebuilt; with 2 the interest
    // account is taken from split 1 and an escrow split is appended if needed; with 3 both
    // accounts are read back. With more than 3 the method returns here, leaving dates, check
    // number, memo and amounts unfilled.
    int splitNum = currentTxn.getSplitCount();
    PaymentSchedule payments = account.getPaymentSchedule();
    switch (splitNum) {
      case 0: {
        // create the sub-transactions
        currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getLoanPmtRate(), account, "", -1, (byte) 40));
        currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getIntPmtRate(), intAcctChoice.getSelectedAccount(), "", -1, (byte) 40));
        if (escrow) {
          currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getEscrowPmtRate(), escrowAcctChoice.getSelectedAccount(), "", -1, (byte) 40));
        }
      }
      break;
      case 1: {
        currentTxn.removeSplit(0);
        currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getLoanPmtRate(), account, "", -1, (byte) 40));
        currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getIntPmtRate(), intAcctChoice.getSelectedAccount(), "", -1, (byte) 40));
        if (escrow) {
          currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getEscrowPmtRate(), escrowAcctChoice.getSelectedAccount(), "", -1, (byte) 40));
        }
      }
      break;
      case 2: {
        intAcctChoice.setSelectedAccount(currentTxn.getSplit(1).getAccount());
        if (escrow) {
          currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, payments.getEscrowPmtRate(), escrowAcctChoice.getSelectedAccount(), "", -1, (byte) 40));
        }
      }
      break;
      case 3: {
        intAcctChoice.setSelectedAccount(currentTxn.getSplit(1).getAccount());
        escrowAcctChoice.setSelectedAccount(currentTxn.getSplit(2).getAccount());
      }
      break;
      default: {
        return;
      }
    }
    loanAcctChoice.repaint();
    intAcctChoice.repaint();
    if (escrow) {
      escrowAcctChoice.repaint();
    }


    // Both the date and the tax date start at the same txnDate; the date fields exist only in
    // commit mode.
    if (commitMode) {
      dateField.setDateInt(txnDate);
      taxDateField.setDateInt(txnDate);
    }

    checkNumField.setSelectedItem(currentTxn.getCheckNumber());
    if (commitMode) {
      String chk = String.valueOf(checkNumField.getSelectedItem());
      if (chk.startsWith("<") && chk.endsWith(">")) {
        // Check numbers shown as "<...>" are placeholder tags rather than numbers; in commit mode
        // they are replaced by the next check number of the account selected in the primary choice.
        Account selAcct = (Account) primaryAcctChoice.getSelectedAccount();
        if (selAcct != null) {
          checkNumField.setSelectedItem(String.valueOf(selAcct.getNextCheckNumber()));
        }
      }
    }
    memoField.setText(currentTxn.getMemo());

    // Amounts can be edited only in commit mode; otherwise they are shown for reference.
    totalPmtField.setEnabled(commitMode);
    loanPmtField.setEnabled(commitMode);
    intPmtField.setEnabled(commitMode);
    escrowPmtField.setEnabled(commitMode);
    // The total adds account.getEscrowPayment() whether or not escrow is set. For example,
    // principal 800 plus interest 200 plus escrow 150 shows 1150, while the principal and interest
    // fields show 800 and 200.
    totalPmtField.setValue(payments.getNxtPrincipal() + payments.getNxtInterest() + account.getEscrowPayment());
    loanPmtField.setValue(payments.getNxtPrincipal());
    intPmtField.setValue(payments.getNxtInterest());
    if (escrow) {
      escrowPmtField.setValue(account.getEscrowPayment());
    }
  }


  /**
   * Writes the edited state into txn and returns true, or beeps and returns false when no primary
   * account can be chosen; it reads splits from currentTxn, so populateFields must have run.
   */
  public synchronized boolean saveTransaction(ParentTxn txn) {
    checkNumField.hidePopup();

    // An empty primary selection is retried once with the default account before giving up.
    Account primaryAccount = (Account) primaryAcctChoice.getSelectedItem();
    if (primaryAccount == null) {
      primaryAcctChoice.selectDefaultAccount();
      primaryAccount = (Account) primaryAcctChoice.getSelectedItem();
    }
    if (primaryAccount == null) {
      mdGUI.beep();
      return false;
    }

    Account interestAccount = (Account) intAcctChoice.getSelectedItem();

    // Commit mode uses the entered date; otherwise the date comes from Util.getStrippedDateInt().
    // The chosen date is also the date used for currency conversion.
    int dateInt = commitMode ? dateField.getDateInt() : Util.getStrippedDateInt();
    totalPmtField.getValue();
    long loan = loanPmtField.getValue();
    long interest = intPmtField.getValue();

    // Each split receives two values: the amount converted from the primary account's currency
    // into the split account's currency at dateInt, and the unconverted amount as typed.
    currentTxn.getSplit(0).setAccount(account);
    currentTxn.getSplit(0).setAmount(
        CurrencyUtil.convertValue(loan, primaryAccount.getCurrencyType(), account.getCurrencyType(), dateInt),
        loan);
    currentTxn.getSplit(1).setAccount(interestAccount);
    currentTxn.getSplit(1).setAmount(
        CurrencyUtil.convertValue(interest, primaryAccount.getCurrencyType(), interestAccount.getCurrencyType(), dateInt),
        interest);
    // Storing the interest account on the loan account lets the next populateFields preselect it.
    account.setInterestAccount(interestAccount);

    if (escrow) {
      long escr = escrowPmtField.getValue();
      Account escrowAccount = (Account) escrowAcctChoice.getSelectedItem();
      currentTxn.getSplit(2).setAccount(escrowAccount);
      currentTxn.getSplit(2).setAmount(
          CurrencyUtil.convertValue(escr, primaryAccount.getCurrencyType(), escrowAccount.getCurrencyType(), dateInt),
          escr);
      account.setEscrowAccount(escrowAccount);
    }

    // When the tax date field is hidden, it is first set from the main date so that both dates
    // match on save.
    if (commitMode) {
      txn.setDateInt(dateInt);
      if (!taxDateField.isVisible()) {
        synchronizeDates();
      }
      txn.setTaxDateInt(taxDateField.getDateInt());
    }
    // Existing splits of txn are removed first, so txn ends up with exactly the splits of
    // currentTxn in the same order.
    while (txn.getSplitCount() > 0) {
      txn.removeSplit(0);
    }
    for (int i = 0; i < currentTxn.getSplitCount(); i++) {
      txn.addSplit(currentTxn.getSplit(i));
    }

    txn.setAccount(primaryAccount);
    txn.setCheckNumber(String.valueOf(checkNumField.getSelectedItem()));
    txn.setDescription(payeeField.getText());
    txn.setMemo(memoField.getText());
    // The loan account is flagged as having a reminder whenever a save succeeds.
    account.setReminder(true);
    return true;
  }


  /**
   * Empty KeyListener methods; the date and check-number shortcuts are handled by the adapters
   * attached in the constructor.
   */
  public void keyPressed(KeyEvent evt) {
  }


  public void keyReleased(KeyEvent evt) {
  }


  public void keyTyped(KeyEvent evt) {
  }

  /**
   * Resolves clashes after an escrow account is picked. If it matches the primary account, the
   * primary choice falls back to its default and the amount fields take that account's currency.
   * If it is the loan account or the interest account, the conflicting choice falls back to its
   * default.
   */
  private void escrowAccountSelected() {
    Account acct = (Account) (escrowAcctChoice.getSelectedAccount());
    if (acct == (Account) primaryAcctChoice.getSelectedAccount()) {
      primaryAcctChoice.selectDefaultAccount();
      primaryAcctChoice.repaint();
      Account pAcct = (Account) primaryAcctChoice.getSelectedAccount();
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

  /**
   * Same clash rules from the interest side: a match with the primary account resets the primary
   * choice and the currencies, a match with escrow resets the escrow choice, and picking the loan
   * account itself resets the interest choice.
   */
  private void intAccountSelected() {
    Account acct = (Account) (intAcctChoice.getSelectedAccount());
    if (acct == (Account) primaryAcctChoice.getSelectedAccount()) {
      primaryAcctChoice.selectDefaultAccount();
      primaryAcctChoice.repaint();
      Account pAcct = (Account) primaryAcctChoice.getSelectedAccount();
      CurrencyType curr = pAcct.getCurrencyType();
      totalPmtField.setCurrencyType(curr);
      intPmtField.setCurrencyType(curr);
      loanPmtField.setCurrencyType(curr);
      escrowPmtField.setCurrencyType(curr);
    }
    if (acct == (Account) escrowAcctChoice.getSelectedAccount()) {
      escrowAcctChoice.selectDefaultAccount();
      escrowAcctChoice.repaint();
    }
    if (acct == account) {
      intAcctChoice.selectDefaultAccount();
      intAcctChoice.repaint();
    }
  }


  private void primaryAccountSelected() {
    Account acct = (Account) primaryAcctChoice.getSelectedItem();
    // The interest and escrow choices are told which account is primary before any clash is
    // checked.
    intAcctChoice.setContainerAccount(acct);
    if (escrow) {
      escrowAcctChoice.setContainerAccount(acct);
    }
    if (acct == account) {
      primaryAcctChoice.selectDefaultAccount();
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
    // The currency comes from acct as read at entry, before any fallback selection made above.
    CurrencyType curr = acct.getCurrencyType();
    totalPmtField.setCurrencyType(curr);
    loanPmtField.setCurrencyType(curr);
    intPmtField.setCurrencyType(curr);
    escrowPmtField.setCurrencyType(curr);
  }


  // ==============================================================
  // AutoCompletable

  public Object[] findAutoCompletions(JTextComponent field, String prefix) {
    // Matching ignores case and returns only the first tag that starts with the prefix; a null
    // prefix or any field other than the check-number editor yields null.
    if (prefix == null) return null;
    prefix = prefix.toUpperCase();

    if (field == checkNumField.getEditor().getEditorComponent()) {
      for (int i = 0; i < checkNumTags.length; i++) {
        if ((checkNumTags[i]).toUpperCase().startsWith(prefix)) {
          return new Object[]{checkNumTags[i]};
        }
      }
    }
    return null;
  }


  public String getTextForObject(JTextComponent field, Object obj) {
    return String.valueOf(obj);
  }

  /**
   * Guards against re-entry: the handlers call setSelectedItem and selectDefaultAccount, which
   * fire further item events, and those are dropped until the finally block clears the flag.
   */
  private boolean ignoreItemEvents = false;

  public void itemStateChanged(ItemEvent evt) {
    if (ignoreItemEvents) { // check this first so we can return immediately if flagged
      return;
    }
    Object src = evt.getSource();
    try {
      ignoreItemEvents = true;
      if (evt.getSource() == checkNumField) {
        if (commitMode) {
          String chk = String.valueOf(checkNumField.getSelectedItem());
          // In commit mode, picking a "<...>" tag is turned into the primary account's next check
          // number.
          if (chk.startsWith("<") && chk.endsWith(">")) {
            Account primaryAccount = (Account) primaryAcctChoice.getSelectedAccount();
            checkNumField.setSelectedItem(String.valueOf(primaryAccount.getNextCheckNumber()));
          }
        }
      } else if (src == primaryAcctChoice.getModel()) {
        primaryAccountSelected();
      } else if (src == intAcctChoice.getModel()) {
        intAccountSelected();
      } else if (src == escrowAcctChoice.getModel()) {
        escrowAccountSelected();
      }
    } finally {
      ignoreItemEvents = false;
    }
  }


  public void focusGained(FocusEvent evt) {
    // Selecting all text on focus means typing replaces the whole amount instead of appending to
    // it.
    if ((evt.getSource() instanceof JTextComponent)) {
      ((JTextComponent) evt.getSource()).selectAll();
    }
  }


  public void focusLost(FocusEvent evt) {
    if (evt.getSource() == checkNumField) {
      checkNumField.hidePopup();
    } else if (evt.getSource() == totalPmtField) {
      // Editing the total keeps interest and escrow fixed and lets the principal absorb the
      // difference: total 1200, interest 300 and escrow 150 leave principal 750.
      updateTotal();
    } else if (evt.getSource() == loanPmtField) {
      if (escrow) {
        // Editing a part recomputes the total from the parts: principal 700, interest 300 and
        // escrow 150 give 1150, or 1000 without escrow.
        totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue() + escrowPmtField.getValue());
      } else {
        totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue());
      }
    } else if (evt.getSource() == intPmtField) {
      if (escrow) {
        totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue() + escrowPmtField.getValue());
      } else {
        totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue());
      }
    } else if (evt.getSource() == escrowPmtField) {
      // The escrow field can change only when escrow is on, so the three-part sum is used here
      // without a check.
      totalPmtField.setValue(loanPmtField.getValue() + intPmtField.getValue() + escrowPmtField.getValue());
    }
  }

  private void updateTotal() {
    if (!escrow) {
      loanPmtField.setValue(totalPmtField.getValue() - intPmtField.getValue());
    } else {
      loanPmtField.setValue(totalPmtField.getValue() - intPmtField.getValue() - escrowPmtField.getValue());
    }
  }


  /**
   * Passes the disposal notice on to all three account choices; it should be called when the panel
   * is discarded.
   */
  public void goneAway() {
    primaryAcctChoice.goneAway();
    intAcctChoice.goneAway();
    escrowAcctChoice.goneAway();
  }
}
