/*
 * Swing panel that edits one split of a parent transaction. It shows the date, tax date, check
 * number, payee, cleared status, payment and deposit amounts, the parent transaction's account and
 * an exchange rate. setCurrentTransaction takes a split and fixes the container account and its
 * currency, and populateFields then copies the split's values into the widgets. saveTransaction
 * writes the widget values back into the split and its parent and reports the change to the book's
 * transaction set. transactionModified compares the widgets with the loaded split. The fields
 * origTxn, account, currencyType and isNewTxn tie these steps together.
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
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JTextPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

/* Panel for editing a SplitTxn */
public class SplitTxnEditor 
  extends JPanel
  implements AutoCompletable, KeyListener, FocusListener, TxnEditorInterface, Runnable
{
  /**
   * Replaced from preferences in preferencesUpdated, so this default lasts only until the
   * constructor reaches that call; it is passed to the payee match in findAutoCompletions.
   */
  private boolean caseSensitiveAutoCompletion = true;
  private JDateField dateField;
  private JDateField taxDateField;
  private AccountChoice accountChoice;
  private JTextField payeeField;
  private JComboBox checkNumField;
  private JTextPanel memoField;
  /**
   * Rebuilt by setLabels for the current account, and scanned in list order by findAutoCompletions
   * when completing a check number.
   */
  private List<String> checkNumTags = new ArrayList<String>();
  private StatusButton statusSelector;
  private JCurrencyField paymentField;
  private JCurrencyField depositField;
  private ExchangeRateEditor rateEditor;

  private JLabel dateLabel;
  private JLabel chkNumLabel;
  private JLabel taxDateLabel;
  private JLabel statusLabel;
  private JLabel payeeLabel;
  private JLabel paymentLabel;
  private JLabel depositLabel;
  private JLabel accountLabel;

  private AccountBook book;
  /** the account that contains the transaction */
  private Account account;
  /**
   * Starts as the book's base currency and is replaced by setContainerAccount; it is the container
   * side of every exchange rate conversion below.
   */
  private CurrencyType currencyType;
  private CurrencyTable currencyTable;

  /**
   * The split being edited; null means the editor is cleared and disabled.
   */
  private SplitTxn origTxn = null;
  /**
   * True when the loaded split has a negative old transaction ID; only then does updateRateEditor
   * fill in a date-based rate. saveTransaction resets it to false.
   */
  private boolean isNewTxn = false;

  private PelnoviaGUI mdGUI;
  private UserPreferences prefs;

  public SplitTxnEditor(PelnoviaGUI main, AccountBook b) {
    this.book = b;
    this.mdGUI = main;
    currencyTable = book.getCurrencies();
    currencyType = book.getCurrencies().getBaseType();

    prefs = mdGUI.getMain().getPreferences();
    char dec = prefs.getDecimalChar();
    // The grouping separator is the opposite of the decimal character: a ',' decimal gives '.',
    // and any other decimal character gives ','.
    char groupChar = dec==',' ? '.' : ',';

    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);
    JPanel acctPanel = new JPanel(gridbag);
    JPanel datePanel = new JPanel(gridbag);
    JPanel descPanel = new JPanel(gridbag);
    acctPanel.setOpaque(true);

    dateField       = new JDateField(main);
    dateField.setEditable(false);
    taxDateField    = new JDateField(main);
    taxDateField.setEditable(false);
    // key handler for the date fields so that Ctrl-Y (or Command Y on Mac)
    // would synchronize the two dates
    new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent evt) {
        if(evt.getSource() == dateField || evt.getSource() == taxDateField) {
          if(evt.getKeyCode() == KeyEvent.VK_Y) {
            if(evt.isAltDown() || evt.isControlDown() || evt.isMetaDown()) {
              synchronizeDates();
            }
          }
        }
      }
    };

    accountChoice = new AccountChoice(b, mdGUI);
    accountChoice.setShowBankAccounts(true);
    accountChoice.setShowCreditCardAccounts(true);
    accountChoice.setShowInvestAccounts(true);
    accountChoice.setShowIncomeAccounts(true);
    accountChoice.setShowExpenseAccounts(true);
    accountChoice.setShowAssetAccounts(true);
    accountChoice.setShowLiabilityAccounts(true);
    accountChoice.setShowLoanAccounts(true);
    accountChoice.setEditable(true);
    // Starts disabled; setEnabled and populateFields turn it on later, and populateFields only
    // does so when the parent has at most one split.
    accountChoice.setEnabled(false);
    Dimension dim = accountChoice.getMinimumSize();
    // Halves only the minimum width, so a minimum of 300 by 24 becomes 150 by 24 and the combo can
    // shrink in a narrow layout.
    dim = new Dimension(dim.width/2, dim.height);
    accountChoice.setMinimumSize(dim);

    payeeField      = new JTextField(25);
    statusSelector  = new StatusButton(mdGUI);
    paymentField    = new JCurrencyField(currencyType, currencyTable, dec, groupChar);
    depositField    = new JCurrencyField(currencyType, currencyTable, dec, groupChar);
    checkNumField   = new JComboBox();
    checkNumField.setEditable(true);

    // Built with the book's base currency; setContainerAccount, populateFields and
    // updateRateEditor later retarget both of its currencies.
    rateEditor = new ExchangeRateEditor(main, currencyTable, currencyType, this);
    dateLabel       = new JLabel(" ", SwingConstants.RIGHT);
    taxDateLabel    = new JLabel(" ", SwingConstants.RIGHT);
    chkNumLabel     = new JLabel(" ", SwingConstants.RIGHT);
    statusLabel     = new JLabel(" ", SwingConstants.RIGHT);
    payeeLabel      = new JLabel(" ", SwingConstants.RIGHT);
    paymentLabel    = new JLabel(" ", SwingConstants.LEFT);
    depositLabel    = new JLabel(" ", SwingConstants.LEFT);
    accountLabel    = new JLabel(" ");

    add(datePanel, AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, true, true));

    datePanel.add(dateLabel,   AwtUtil.getConstraints(0, 0, 0, 0, 1, 1, true, true));
    datePanel.add(dateField,   AwtUtil.getConstraints(1, 0, 0, 0, 1, 1, false, false));
    datePanel.add(taxDateLabel, AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, true, true));
    datePanel.add(taxDateField, AwtUtil.getConstraints(1, 1, 1, 0, 1, 1, false, false));
    datePanel.add(new JLabel(" "),        AwtUtil.getConstraints(2, 0, 1.0f, 0, 1, 1, false, false));
    datePanel.add(chkNumLabel, AwtUtil.getConstraints(3, 0, 0, 0, 1, 1, true, true));
    datePanel.add(checkNumField, AwtUtil.getConstraints(4, 0, 0, 0, 1, 1, true, true));
    datePanel.add(new JLabel(" "), AwtUtil.getConstraints(5, 0, 0, 0, 1, 1, false, false));
    datePanel.add(statusSelector, AwtUtil.getConstraints(6, 0, 0, 0, 1, 1, false, false));

    add(descPanel, AwtUtil.getConstraints(0, 2, 1f, 1f, 3, 1, true, true));

    // amount header panel
    JPanel amtPanel = new JPanel(new GridLayout(1,2));
    amtPanel.setOpaque(false);
    amtPanel.add(paymentLabel);
    amtPanel.add(depositLabel);
    
    descPanel.add(amtPanel, AwtUtil.getConstraints(2, 0, 0, 0, 2, 1, true, true));
    descPanel.add(payeeLabel, AwtUtil.getConstraints(0, 1, 0, 0, 2, 1, true, true));
    descPanel.add(payeeField, AwtUtil.getConstraints(1, 1, 1, 0, 2, 1, true, true));
    descPanel.add(payeeField, AwtUtil.getConstraints(2, 1, 1, 0, 1, 1, true, true));
    descPanel.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(3, 1, 0, 0, 1, 1, true, true));
    descPanel.add(paymentLabel, AwtUtil.getConstraints(4, 0, 0, 0, 1, 1, true, true));
    descPanel.add(depositLabel, AwtUtil.getConstraints(6, 0, 0, 0, 1, 1, true, true));
    descPanel.add(paymentField, AwtUtil.getConstraints(4, 1, 1, 0, 1, 1, true, false));
    descPanel.add(Box.createHorizontalStrut(8), AwtUtil.getConstraints(5, 1, 0, 0, 1, 1, true, true));
    descPanel.add(depositField, AwtUtil.getConstraints(6, 1, 1, 0, 1, 1, true, false));
    descPanel.add(accountLabel, AwtUtil.getConstraints(1, 2, 0, 0, 1, 1, true, true));
    descPanel.add(accountChoice, AwtUtil.getConstraints(2, 2, 1, 0, 1, 1, true, true));
    descPanel.add(rateEditor, AwtUtil.getConstraints(4, 2, 1, 0, 3, 2, true, true));
    descPanel.add(Box.createVerticalStrut(6), AwtUtil.getConstraints(2, 3, 0, 0, 1, 1, true, true));

    JPanel bottomPanel = new JPanel(gridbag);
    add(bottomPanel, AwtUtil.getConstraints(0, 4, 1, 1, 3, 1, true, true));

    setOpaque(true);
    setBackground(Color.cyan);
    rateEditor.setOpaque(false);

    datePanel.setOpaque(false);
    acctPanel.setOpaque(false);
    descPanel.setOpaque(false);
    bottomPanel.setOpaque(false);

    // Each AutoCompletion gets this panel as its AutoCompletable source, so both the payee field
    // and the check number editor are served by findAutoCompletions and getTextForObject.
    new AutoCompletion(this, payeeField);
    new AutoCompletion(this, (JTextField)checkNumField.getEditor().getEditorComponent());
    checkNumField.addFocusListener(this);
    payeeField.addFocusListener(this);
    // Lets keyReleased refresh the rate editor after each edit to either amount.
    paymentField.addKeyListener(this);
    depositField.addKeyListener(this);

    // Any selection change in the account combo re-targets the amount currencies and the rate
    // editor through accountSelected.
    accountChoice.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        accountSelected();
      }
    });
    
    
    // On keyPressed, '-' or '_' decrements an all-digit check number and '+' or '=' increments it;
    // for example "104" becomes "105" with '+'. On an empty field, '+' or '=' inserts the
    // container account's next check number. keyTyped consumes the same characters when the value
    // is all digits, so the character is not typed into the number.
    KeyListener checkNumAdjuster = new KeyAdapter() {

      @Override
      public void keyTyped(KeyEvent evt) {
        char ch = evt.getKeyChar();
        if(ch=='-' || ch=='_' || ch=='=' || ch=='+') {
          JTextField chkField = (JTextField)checkNumField.getEditor().getEditorComponent();
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if(StringUtils.isAllNumber(chkNumVal)) {
            evt.consume();
          }
        }
      }

      @Override
      public void keyPressed(KeyEvent evt) {
        char ch = evt.getKeyChar();
        if(ch=='-' || ch=='_') {
          JTextField chkField = (JTextField)checkNumField.getEditor().getEditorComponent();
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if(StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              // Integer.parseInt throws for digit strings beyond the int range, such as
              // "99999999999"; the catch prints the trace and leaves the text as it was.
              chkField.setText(String.valueOf(Integer.parseInt(chkNumVal)-1));
            } catch(Throwable t) { t.printStackTrace(); }
          }
        } else if(ch=='+' || ch=='=') {
          JTextField chkField = (JTextField)checkNumField.getEditor().getEditorComponent();
          String chkNumVal = String.valueOf(checkNumField.getEditor().getItem());
          if(StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              chkField.setText(String.valueOf(Integer.parseInt(chkNumVal)+1));
            } catch(Throwable t) { t.printStackTrace(); }
          } else if(chkNumVal.length()==0) {
            evt.consume();
            chkField.setText(String.valueOf(account.getNextCheckNumber()));
          }
        }
      }
      
    };
    checkNumField.getEditor().getEditorComponent().addKeyListener(checkNumAdjuster);
    
    
    final SplitTxnEditor me = this;
    // Choosing an entry whose text starts with '<' and ends with '>' replaces it with the
    // container account's next check number. This only happens once a container account is set.
    checkNumField.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        String chk = String.valueOf(checkNumField.getSelectedItem());
        if(chk.startsWith("<") && chk.endsWith(">") && me.account!=null) {
          checkNumField.setSelectedItem(String.valueOf(account.getNextCheckNumber()));
        }
      }
    });

    // Must run after every widget exists, because preferencesUpdated and setLabels touch the
    // amount fields, date fields, labels and check number combo.
    preferencesUpdated();
    PelnoviaLAF.installUIRecursive(this);
    setBorder(new EmptyBorder(10, 10, 10, 10));
  }

  /**
   * JPanel's constructor calls updateUI before this subclass's fields are set. Queuing this panel
   * as a Runnable defers the recursive install until the event thread gets to it.
   */
  @Override
  public void updateUI() {
    // when this panel's look-and-feel is updated, ensure that all the child components
    // take on the new UI as well; run() does that later on the event thread
    super.updateUI();
    SwingUtilities.invokeLater(this);
  }
  
  @Override
  public void run() {
    // reinstall the look-and-feel on this panel and all of its children
    PelnoviaLAF.installUIRecursive(this);
  }

  /**
   * Returns early when the same account is passed again. Otherwise the account's currency drives
   * the amount formatting and the rate editor's other currency, so the argument must be non-null
   * or getCurrencyType throws a NullPointerException.
   */
  public void setContainerAccount(Account a) {
    if (account==a)
      return;
    
    // set the account
    account = a;
    
    // pass the container account on to the account dropdown
    accountChoice.setContainerAccount(a);

    // now set the currency type, since this changes too
    currencyType = account.getCurrencyType();

    // make sure the currency formatting is setup correctly
    paymentField.setCurrencyType(currencyType);
    depositField.setCurrencyType(currencyType);

    rateEditor.setOtherCurrencyType(currencyType);
  }
  
  public Account getContainerAccount() {
    return(account);
  }

  /**
   * A null selection disables both amount fields, and this method does not re-enable them;
   * populateFields does. A real selection gives the amount fields that account's currency. The
   * rate editor then follows, and a rate is auto-filled only for new transactions.
   */
  private void accountSelected() {
    Account acct = accountChoice.getSelectedAccount();
    if(acct==null) {
      paymentField.setEnabled(false);
      depositField.setEnabled(false);
    } else {
      CurrencyType ct = acct.getCurrencyType();
      paymentField.setCurrencyType(ct);
      depositField.setCurrencyType(ct);
    }
    updateRateEditor(isNewTxn);
  }

  /**
   * Reads the autocompletion case setting and the separate-tax-date setting, and shows or hides
   * both tax date widgets to match. The background colour falls back to a fixed default when no
   * setting is stored, and setLabels then refreshes the text and formats.
   */
  void preferencesUpdated() {
    caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac", false);
    boolean showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);
    taxDateField.setVisible(showTaxDate);
    taxDateLabel.setVisible(showTaxDate);
    setBackground(new Color(prefs.getIntSetting("gui.txn_edit_bg",  0xFFCCFFFF)));

    paymentField.updatePreferences(prefs);
    depositField.updatePreferences(prefs);
    setLabels();
  }
  
  /**
   * Rebuilds the check number choices for the current container account and re-selects the earlier
   * value. Because the combo is editable, a value that is not in the new list still shows. Label
   * text, the short date format and the decimal and grouping characters are then reapplied.
   */
  void setLabels() {
    Object selected = checkNumField.getSelectedItem();
    checkNumTags = mdGUI.getResources().getCheckNumberList(account);

    DefaultComboBoxModel checkNumModel = new DefaultComboBoxModel(
                                              checkNumTags.toArray(new String[checkNumTags.size()]));
    checkNumField.setModel(checkNumModel);
    checkNumField.setSelectedItem(selected);

    dateLabel.setText(mdGUI.getResources().getString("txn_date")+": ");
    taxDateLabel.setText(mdGUI.getResources().getString("txn_tax_date")+": ");
    chkNumLabel.setText(mdGUI.getStr("txn_checknum")+": ");
    statusLabel.setText(mdGUI.getResources().getString("txn_status")+": ");
    payeeLabel.setText(mdGUI.getResources().getString("txn_payee")+": ");
    paymentLabel.setText(mdGUI.getResources().getString("txn_debit")+": ");
    depositLabel.setText(mdGUI.getResources().getString("txn_credit")+": ");
    accountLabel.setText(mdGUI.getResources().getString("account")+": ");

    CustomDateFormat dateFmt = mdGUI.getMain().getPreferences().getShortDateFormatter();
    dateField.setDateFormat(dateFmt);
    taxDateField.setDateFormat(dateFmt);
    
    char dec = mdGUI.getMain().getPreferences().getDecimalChar();
    char groupChar = dec==',' ? '.' : ',';
    rateEditor.setDecimalCharacter(dec);
    paymentField.setDecimalCharacter(dec, groupChar);
    depositField.setDecimalCharacter(dec, groupChar);
  }
  

  /**
   * Sets the check number for this txn.
   */
  public void setCheckNumber(String newCheckNum) {
    checkNumField.setSelectedItem(newCheckNum);
  }

  /**
   * Does nothing; this panel does not show a memo field.
   */
  public void setMemo(String memo) {
    // ignore - we never show the memo in the GUI
  }

  /**
   * Copies the transaction date into the tax date.
   */
  private void synchronizeDates() {
    if(taxDateField != null) {
      taxDateField.setDate(dateField.getDate());
    }
  }


  public SplitTxn getCurrentTransaction() {
    return origTxn;
  }


  /**
   * Sign convention: a negative value shows as a payment and any other value as a deposit. For
   * example, -2500 gives payment 2500 and deposit 0, while 2500 gives deposit 2500.
   */
  public void setValue(final long txnValue) {
    if (txnValue<0) {
      paymentField.setValue(-txnValue);
      depositField.setValue(0);
    } else {
      paymentField.setValue(0);
      depositField.setValue(txnValue);
    }
  }

  /**
   * Uses the opposite convention from setValue because the amount is negated first. Parent amount
   * 2500 becomes -2500 and shows as payment 2500, so getTransactionAmount returns 2500 again.
   */
  private void setAmount(long amount) {
    amount = -amount;
    if (amount<0) {
      paymentField.setValue(-amount);
      depositField.setValue(0);
    } else {
      paymentField.setValue(0);
      depositField.setValue(amount);
    }
  }


  public void setDate(long dt) {
    dateField.setDate(dt);
  }

  public void setTaxDate(long dt) {
    taxDateField.setDate(dt);
  }

  /** sets  the value of the payee field according to the text value passed in */
  public void setPayee(String newPayee) {
    payeeField.setText(newPayee);
  }

  /**
   * Toggles only the child widgets; super.setEnabled is not called, so the panel's own enabled
   * flag does not change.
   */
  @Override
  public void setEnabled(boolean val) {
    dateField.setEnabled(val);
    taxDateField.setEnabled(val);
    checkNumField.setEnabled(val);
    accountChoice.setEnabled(val);
    payeeField.setEnabled(val);
    statusSelector.setEnabled(val);
    paymentField.setEnabled(val);
    depositField.setEnabled(val);
    rateEditor.setEnabled(val);
  }

  /** This method is called to read a new SplitTxn into the UI. */
  public synchronized void setCurrentTransaction(SplitTxn txn) {
    // a null clears and disables the editor
    origTxn = txn;

    // Enables or disables the widgets before the null check, so a null argument leaves the editor
    // both disabled and cleared.
    setEnabled(txn!=null);

    if (txn==null) {
      clearFields();
      return;
    }
    // The order matters: the container account sets currencyType before populateFields feeds it to
    // the rate editor, and isNewTxn must be known before populateFields passes it to
    // updateRateEditor.
    setContainerAccount(txn.getAccount());
    isNewTxn = txn.getOldTxnID()<0;
    populateFields();
  }

  /** called when we're no longer going to be displayed; drops the current transaction without saving */
  public boolean goingAway() {
    // Both branches return true, so leaving the editor is never refused.
    if(origTxn != null) {
      setCurrentTransaction(null);
      return true;
    } else {
      return true;
    }
  }

  /** called to indicate that the edit card will no longer be used */
  public void goneAway() {
    accountChoice.goneAway();
  }


  /**
   * A new split with a blank payee, a blank check number and a zero amount counts as unmodified.
   * Otherwise any of these counts as a change: a selected account other than the parent's, or no
   * selected account; a different trimmed payee; a different amount, status or trimmed check
   * number. For example, an existing split whose payee went from "Rent" to "Rent " is unchanged,
   * because the payee is trimmed before comparing.
   */
  public boolean transactionModified() {
    if(origTxn==null) {
      return false;
    }
    
    if(origTxn.getOldTxnID() < 0) {
      // a new transaction - see if the user has entered anything
      if(payeeField.getText().trim().length() <= 0 && String.valueOf(checkNumField.getSelectedItem()).trim().length() <= 0 &&
          getTransactionAmount() == 0L) {
        return false;
      }
    }
    
    Account tmpAcct = accountChoice.getSelectedAccount();
    if(tmpAcct!=null && tmpAcct.equals(origTxn.getParentTxn().getAccount())) {
      if(!payeeField.getText().trim().equals(origTxn.getDescription())) {
        if(Main.DEBUG) System.err.println("different description: " + payeeField.getText());
        return true;
      }
            
      long oldValue = origTxn.getParentAmount();
      long newValue = getTransactionAmount();

      if(newValue != oldValue) {
        if(Main.DEBUG) System.err.println("different amounts: " + oldValue + " != " + newValue);
        return true;
      } 
      
      if(statusSelector.getStatus() != origTxn.getClearedStatus()) {
        if(Main.DEBUG) System.err.println("different status");
        return true;
      }

      if(!String.valueOf(checkNumField.getSelectedItem()).trim().equals(origTxn.getCheckNumber().trim())) {
        if(Main.DEBUG) System.err.println("different status");
        return true;
      }

    } else {
      if(Main.DEBUG) System.err.println("different account was selected: " + accountChoice.getSelectedAccount());
      return true;
    }    

    return false;
  }


  /**
   * Returns payment minus deposit. Payment 2500 and deposit 0 gives -(0 - 2500 + 0) = 2500, which
   * matches the sign that setAmount expects.
   */
  public long getTransactionAmount() {
    long newAmount = 0L;
    newAmount -= paymentField.getValue();
    newAmount += depositField.getValue();
    newAmount = -newAmount;
    return newAmount;
  }

  /**
   * Resets the check number, rate, payee, amounts and status; the dates and the account selection
   * keep their previous values.
   */
  private void clearFields() {
    checkNumField.setSelectedItem("");
    rateEditor.setValue(1.0D);
    payeeField.setText("");
    setAmount(0);
    statusSelector.setStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
  }

  /** called at the start of editing, to move the shared split information from the origTxn to the edit panels */
  private void populateFields() {
    if(origTxn==null) {
      return;
    }
    // When the account combo has no entries, creates and syncs an expense account with an empty
    // name in the base currency, under the book's root account.
    if(accountChoice.getItemCount()<=0) {
      // edge case where they haven't created an account
      Account newAcct = Legacy.makeExpenseAccount(book, "", -1, currencyTable.getBaseType(), null, null, book.getRootAccount());
      newAcct.syncItem();
    }
    boolean multipleSplits = false;
    ParentTxn parentTxn = origTxn.getParentTxn();
   
    // The parent's account can only be changed when the parent has at most one split.
    accountChoice.setEnabled(parentTxn.getSplitCount()<=1);
    Account otherAccount = parentTxn.getAccount();
    if(otherAccount!=null) {
      accountChoice.setSelectedItem(otherAccount);
    } else {
      // When the parent has no account, the combo's default is chosen and used as the other side,
      // so otherAccount must be non-null after this point.
      accountChoice.selectDefaultAccount();
      otherAccount = accountChoice.getSelectedAccount();
    }

    // setup the exchange rate widget
    CurrencyType otherCurrency = otherAccount.getCurrencyType();
    rateEditor.setPrimaryCurrencyType(otherCurrency);
    rateEditor.setOtherCurrencyType(currencyType);

    // show the exchange rate stored in the transaction
    rateEditor.setValue(CurrencyTable.getUserRate(currencyType,otherCurrency,1.0/origTxn.getRate()));

    // re-enable the payment and deposit fields
    paymentField.setEnabled(true);
    depositField.setEnabled(true);
    
    dateField.setDateInt(origTxn.getDateInt());
    taxDateField.setDateInt(origTxn.getTaxDateInt());
    payeeField.setText(origTxn.getDescription());
    checkNumField.setSelectedItem(origTxn.getCheckNumber());
    setAmount(origTxn.getParentAmount());
    statusSelector.setStatus(origTxn.getClearedStatus());
    updateRateEditor(isNewTxn);
  }

  /** Returns true if save is successful, false if save is not successful, most likely due to user cancel */
  public boolean saveTransaction() {
    // Having no loaded split is treated as success after a beep, so callers do not stop.
    if (origTxn==null) {
      mdGUI.beep();
      return true;
    }
    checkNumField.hidePopup();
    // Commits text typed in the combo's editor as the selection, so a check number that was never
    // picked from the list is still the one saved.
    checkNumField.setSelectedItem(checkNumField.getEditor().getItem());
    // check whether we're altering a cleared transaction without asking
    if( ((origTxn.getClearedStatus() == AbstractTxn.ClearedStatus.CLEARED && (getTransactionAmount() != origTxn.getParentAmount()))
        || (origTxn.getParentTxn().getClearedStatus() == AbstractTxn.ClearedStatus.CLEARED && (getTransactionAmount() != origTxn.getParentAmount()))
        || (origTxn.getClearedStatus() != statusSelector.getStatus() && origTxn.getClearedStatus() == AbstractTxn.ClearedStatus.CLEARED))
        && !mdGUI.askQuestion(mdGUI.getStr("question"), mdGUI.getStr("ask_save_cleared_txn")) ) {
      return false;
    }
    
    origTxn.setCheckNumber(String.valueOf(checkNumField.getSelectedItem()));

    origTxn.setDescription(payeeField.getText());
    origTxn.setClearedStatus(statusSelector.getStatus());
    
    long amount = getTransactionAmount();

    ParentTxn otherTxn = origTxn.getParentTxn();
    // The parent's account is set before its currency is read below, so the rate uses the newly
    // selected account.
    otherTxn.setAccount(accountChoice.getSelectedAccount());

    // set the description
    origTxn.setDescription(payeeField.getText());
    
    
    // set the amount of the transaction (use the exchange rate if the currencies differ, otherwise 1)
    CurrencyType otherCurrency = otherTxn.getAccount().getCurrencyType();
    // When the currencies differ, the parent amount is set with the inverse of the raw rate; a raw
    // rate of 2.0 stores 0.5. Matching currencies always use 1.0, whatever the editor shows.
    double rate = CurrencyTable.getRawRate(otherCurrency, currencyType, rateEditor.getValue());
    if (currencyType==otherCurrency) {
      origTxn.setParentAmount(1.0, amount);
    } else {
      origTxn.setParentAmount(1.0/rate, amount);
    }

    // no longer a new transaction and transaction modified
    isNewTxn = false;
    // Reports the edited split to the book's transaction set after all fields are written.
    book.getTransactionSet().txnModified(origTxn);
    return true;
  }

  /** handles the setting of the editable state and defaults for the currency exchange rate editor */
  private void updateRateEditor(boolean autoSetRate) {
    Account acct = accountChoice.getSelectedAccount();
    if (acct!=null && account!=null && acct.getCurrencyType()!=account.getCurrencyType()) {
      CurrencyType otherCurr = acct.getCurrencyType();
      rateEditor.setPrimaryCurrencyType(otherCurr);
      if (autoSetRate) {
        rateEditor.setValue(CurrencyUtil.getUserRate(otherCurr, currencyType, dateField.getDateInt()));
      }
      rateEditor.setEnabled(true);
    } else {
      rateEditor.setValue(1.0d);
      if(acct==null)
        rateEditor.setPrimaryCurrencyType(null);
      else
        rateEditor.setPrimaryCurrencyType(acct.getCurrencyType());
      rateEditor.setEnabled(false);
    }
  }

  private boolean completing = false;
  private boolean descriptionWasCompleted = false;
  /**
   * The latest payee match from findAutoCompletions; getTextForObject turns it into the payee
   * text.
   */
  private AbstractTxn matchedTransaction = null;

  /**
   * For the payee, returns null without a container account; otherwise it asks the transaction set
   * for a split in that account whose payee matches the prefix and returns at most that one. For
   * the check number, returns the first tag that starts with the prefix: tags "100" and "1001"
   * with prefix "10" give "100". Any other field gets null.
   */
  public Object[] findAutoCompletions(JTextComponent field, String prefix) {
    if(field == payeeField) {
      descriptionWasCompleted = false;
      if(account==null) {
        return null;
      }
      SplitTxn[] matches = book.getTransactionSet().matchSplitPayee(account, prefix,
              caseSensitiveAutoCompletion, 1);

      if(matches!=null && matches.length>0) {
        matchedTransaction = matches[0];
      } else {
        matchedTransaction = null;
      }

      if(matchedTransaction == null) {
        return null;
      } else {
        descriptionWasCompleted = true;
        return new Object[]{matchedTransaction};
      }
    } else if(field == checkNumField.getEditor().getEditorComponent()) {
      for(String checknum : checkNumTags) {
        if(checknum.startsWith(prefix)) {
          return new Object[]{checknum};
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * Payee completions are transactions, so their description is used; check number completions are
   * shown through String.valueOf.
   */
  public String getTextForObject(JTextComponent field, Object obj) {
    if(field == payeeField) {
      return((AbstractTxn)obj).getDescription();
    } else {
      return(String.valueOf(obj));
    }
  }

  /**
   * While completing is set, pauses the calling thread for 100 ms; an interruption is swallowed.
   */
  public void keyPressed(KeyEvent evt) {
    try {
      if(completing) {
        Thread.currentThread().sleep(100);
      }
    } catch(Exception exc) {
      // ignore interruptions
    }
  }

  public void keyReleased(KeyEvent evt) {
    // Shift alone does not change an amount, so it skips the refresh.
    if (evt.getKeyCode()==KeyEvent.VK_SHIFT)
      return;

    Object src = evt.getSource();
    if(src == paymentField || src == depositField) {
      // Keeps the rate editor in step with the amount just typed.
      rateEditor.refresh();
    }
  }

  public void keyTyped(KeyEvent evt) {
    try {
      if(completing) {
        Thread.currentThread().sleep(100);
      }
    } catch(Exception exc) {
      // ignore interruptions
    }
  }

  // focus listeners

  public void focusGained(FocusEvent evt) {
    Object src = evt.getSource();
    if(src instanceof JTextComponent) {
      ((JTextComponent)src).selectAll();
    }
  }

  public void focusLost(FocusEvent evt) {
    // Closes the check number list when the combo loses focus.
    if(evt.getSource() == checkNumField) {
      checkNumField.hidePopup();
    }
  }
  
  /**
   * Transfers focus to the default control in this component
   */
  public void requestFocus() {
    // The date field is the default control for focus.
    dateField.requestFocus();
  }
}
