/*
 * Edits one split of a transaction inside an account register, using a grid of fields. Row 0 holds
 * date, check number, payee, category, status, payment and deposit; row 1 holds the tax date,
 * memo, tags, rate and converted amount. loadTxn copies a SplitTxn and its parent into the fields,
 * and dataNeedsSaving compares them back. saveTxn writes them into the split and its parent after
 * any cleared-transaction prompts. Document listeners keep the converted amount and the exchange
 * rate in step, with two flags stopping them from re-triggering each other. Completion and popups
 * draw on the book's transaction set, the address book and the check number popup spec.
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
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.AutoCompletable;
import com.pelnovia.apps.md.view.gui.AutoCompletion;
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/** The component which is displayed below the register which allows the
    user to edit the currently selected transaction */
public class RegSplitTxnEditor
             extends RegTxnEditor
             implements ActionListener, AutoCompletable, FocusListener
{
  // we keep a pointer to the AccountBook (for auto-completion)
  private AccountBook book = null;
  
  // we keep a pointer to the AddressBook (for auto-completion)
  private AddressBook addressBook = null;

  // we keep a pointer to the account being edited (for auto-completion)
  private Account acct = null;

  // we keep a reference to the currently loaded split
  private SplitTxn currentTxn = null;
  
  /**
   * Read from "gen.separate_tax_date" in the constructor and in preferencesUpdated; decides
   * whether row 1 column 0 shows the tax date and whether saveTxn reads the tax date from that
   * field.
   */
  private boolean showTaxDate = false;
  
  private boolean onlineMode = false;
  
  // The "splits" action
  private MDAction splitsAction = null;
  
  // the "new category" action
  private MDAction newCategoryAction = null;

  // the auto-completers
  private AutoCompletion payeeCompleter, checkNumCompleter;

  // case-sensitive auto-completion?
  private boolean caseSensitiveAutoCompletion = false;
  
  // the fields we want references to
  private TxnDateField dateField = null;
  private TxnDateField taxDateField = null;
  private TxnTextField checkNumField = null;
  private TxnTextField payeeField = null;
  private TxnTextField memoField = null;
  
  private TxnAcctField acctField = null;
  private TxnStatusField statusField = null;
  private TxnRateField rateField = null;
  /**
   * Payment and deposit together hold one signed amount: payment is the negative part and deposit
   * the positive part (see setAmount and getAmount).
   */
  private TxnAmtField paymentField = null;
  private TxnAmtField depositField = null;
  /**
   * Amount in the category account's currency; updateOtherAmount hides it when both accounts share
   * a currency.
   */
  private TxnAmtField otherAmtField = null;
  private TxnTagsField tagsField = null;
  
  /**
   * Kept so loadTxn can point it at the loaded account and findAutoCompletions can read its check
   * number tags.
   */
  private CheckNumPopupSpec checkPopupSpec;
  
  /**
   * The book and address book are taken from the account given here and are not replaced by
   * loadTxn, which only updates acct.
   */
  public RegSplitTxnEditor(PelnoviaGUI mdGUI, Account acct)
  {
    super(mdGUI);
    
    this.acct = acct;
    book = acct.getBook();
    addressBook = book.getAddresses();
    CurrencyType curr = acct.getCurrencyType();
    
    // create the field components
    dateField = new TxnDateField(mdGUI);
    taxDateField = new TxnDateField(mdGUI);
    checkNumField = new TxnTextField(mdGUI,
                           checkPopupSpec = new CheckNumPopupSpec(mdGUI, acct));
    payeeField = new TxnTextField(mdGUI, new PayeePopupSpec(mdGUI));

    memoField = new TxnTextField(mdGUI);
    acctField = new TxnAcctField(mdGUI, book);
    statusField = new TxnStatusField(mdGUI);
    tagsField = new TxnTagsField(mdGUI, book);
    rateField = new TxnRateField(mdGUI);
    otherAmtField = new TxnAmtField(mdGUI, curr);
    showTaxDate = mdGUI.getPreferences()
                       .getBoolSetting("gen.separate_tax_date", false);
    
    // Registers the accelerator-Z keystroke with this editor as listener, so it reaches
    // actionPerformed below.
    addAction("", KeyStroke.getKeyStroke(KeyEvent.VK_Z,
                                         PelnoviaGUI.ACCELERATOR_MASK), 1, this);
    acctField.setExtraActions(new MDAction[] {});
    acctField.setCanCreateCategories(true);
    
    paymentField = new TxnAmtField(mdGUI, curr);
    depositField = new TxnAmtField(mdGUI, curr);
    // The payee completer works on the memo text field; findAutoCompletions tells the two
    // completers apart by comparing the field passed to it.
    payeeCompleter = new AutoCompletion(this, memoField.getTextField());
    checkNumCompleter = new AutoCompletion(this, checkNumField.getTextField());

    // watch focus so that we can auto-complete the memo field
    memoField.getTextField().addFocusListener(this);

    // if one of the accounts is changed, update the "rate" field
    acctField.addItemListener(new ItemListener() {
      // Choosing another category can change the currency pair, so the rate field is refreshed.
      public void itemStateChanged(ItemEvent evt)
      {
        updateRateEditor();
      }
    });
    
    // Any edit to payment, deposit or rate text recomputes the converted amount; changedUpdate is
    // left empty because it reports attribute changes, not text edits.
    DocumentListener amtConverter = new DocumentListener() {
      public void insertUpdate(DocumentEvent evt) { updateOtherAmount(); }
      public void changedUpdate(DocumentEvent evt) { }
      public void removeUpdate(DocumentEvent evt) { updateOtherAmount(); }
    };
    // Typing a converted amount works backwards to a new rate from the two amounts.
    DocumentListener rateAdjuster = new DocumentListener() {
      public void insertUpdate(DocumentEvent evt) { updateRateFromAmounts(); }
      public void changedUpdate(DocumentEvent evt) { }
      public void removeUpdate(DocumentEvent evt) { updateRateFromAmounts(); }
    };
    paymentField.getAmountField().getDocument().addDocumentListener(amtConverter);
    depositField.getAmountField().getDocument().addDocumentListener(amtConverter);
    rateField.getRateField().getDocument().addDocumentListener(amtConverter);
    // The rate field feeds the converted amount and the converted amount feeds the rate, so each
    // update method checks the other's flag to stop an endless loop.
    otherAmtField.getAmountField().getDocument().addDocumentListener(rateAdjuster);
    
    KeyAdapter checkNumAdjuster = new KeyAdapter() {
      public void keyTyped(KeyEvent evt)
      {
        // With no split loaded there is no account to adjust a check number for, so keys pass
        // through untouched.
        if (currentTxn == null)
          return;
        Account account = currentTxn.getAccount();
        if (account == null) return;
        
        char ch = evt.getKeyChar();
        // keyTyped only swallows these characters so they are not inserted as text; keyPressed
        // below does the actual adjustment.
        if (ch == '-' || ch == '_' || ch == '=' || ch == '+') {
          // if the field already contains a number, then we'll consume
          // the entire keypress rather than moving it out of the field
          String chkNumVal = checkNumField.getText();
          if (StringUtils.isAllNumber(chkNumVal)) {
            evt.consume();            
          }
        }
      }
      public void keyPressed(KeyEvent evt)
      {
        if (currentTxn == null)
          return;
        Account account = currentTxn.getAccount();
        if (account == null) return;

        char ch = evt.getKeyChar();
        // Example: "105" with '-' becomes "104", and with '+' or '=' becomes "106". A digit string
        // too long for int makes parseInt throw; the trace is printed and the text stays as it
        // was.
        if (ch == '-' || ch == '_') {
          // we're adjusting down
          String chkNumVal = checkNumField.getText();
          if (StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              checkNumField.setText(String.valueOf(Integer.parseInt(chkNumVal)-1));
            }
            catch (Throwable t) { t.printStackTrace(); }
          }
        } else if (ch == '+' || ch == '=') {
          // we're adjusting up, but if there's no number there, fill in the blank
          String chkNumVal = checkNumField.getText();
          if (StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              checkNumField.setText(String.valueOf(Integer.parseInt(chkNumVal)+1));
            }
            catch (Throwable t) { t.printStackTrace(); }
          } else if (chkNumVal.length() == 0 && account != null) {
            // let's fill in the next number for them
            evt.consume();
            checkNumField.setText(String.valueOf(account.getNextCheckNumber()));
          }
        }
      }
    };
    checkNumField.getTextField().addKeyListener(checkNumAdjuster);
  }
  
  public void actionPerformed(ActionEvent evt)
  {
  }

  public boolean getAutoRecordTxns()
  {
    return false;
  }

  public void setCheckNumber(String checkNum)
  {
    checkNumField.setText(checkNum);
  }
  
  /**
   * The payee text goes into the memo field, the field the payee completer is attached to.
   */
  public void setPayee(String payee)
  {
    memoField.setText(payee);
  }
  
  public void setMemo(String memo)
  {
  }
  
  public Action[] getExtraActions()
  {
    return null;
  }
  
  /**
   * Set while updateOtherAmount runs, so the rate adjuster fired by otherAmtField's document
   * returns at once.
   */
  private boolean updatingOtherAmount = false;
  /**
   * Needs a loaded split, because currentTxn is read without a null check. When the currencies
   * match, or the split account has none, the converted amount mirrors the absolute amount and is
   * hidden. Otherwise the absolute amount is divided by the safe rate and rounded; for example,
   * 10000 with a rate of 1.25 gives 8000.
   */
  private void updateOtherAmount()
  {
    try {
      if (updatingRate)
        return;
      updatingOtherAmount = true;
      
      Account acct = currentTxn.getAccount();
      if (acct == null) {
        return;
      }
      Account category = acctField.getSelectedAccount();
      if (category == null) {
        return;
      }
      CurrencyType curr1 = acct.getCurrencyType();
      CurrencyType curr2 = category.getCurrencyType();
      long amt = Math.abs(getCurrentAmount());
      
      if (curr1 == null || curr1 == curr2) {
        otherAmtField.setAmount(curr2, amt);
        otherAmtField.setVisible(false);
      } else {
        long otherAmt = Math.round(amt / Util.safeRate(rateField.getRawRate()));
        otherAmtField.setAmount(curr2, otherAmt);
        otherAmtField.setVisible(true);
      }
    }
    finally {
      updatingOtherAmount = false;
    }
  }
  
  /**
   * Equal currencies, or no category selected, reset the rate to 1 with no currencies. Otherwise a
   * user rate from curr2 to curr1 at the entered date is loaded, but only when hasCurrencies
   * reports false for that pair, so a rate already set for the same pair survives a change of
   * category.
   */
  private void updateRateEditor()
  {
    Account thisAcct = currentTxn.getAccount();
    if (thisAcct == null) {
      return;
    }
    Account acct = acctField.getSelectedAccount();
    if (acct == null || acct.getCurrencyType() == thisAcct.getCurrencyType()) {
      rateField.setUserRate(1.0, null, null);
    } else {
      CurrencyType curr1 = thisAcct.getCurrencyType();
      CurrencyType curr2 = acct.getCurrencyType();
      if (!rateField.hasCurrencies(curr1, curr2)) {
        rateField.setUserRate(
            CurrencyUtil.getUserRate(curr2, curr1, dateField.getDate()),
            curr1,
            curr2);
      }      
    }
  }
  
  /**
   * Set while updateRateFromAmounts runs, so changes it causes in the rate field do not recompute
   * the converted amount.
   */
  private boolean updatingRate = false;
  /**
   * The rate is the ratio of the absolute amounts; for example, an amount of 10000 against a
   * converted amount of 8000 gives 1.25, stored with the split's currency first and the category's
   * second.
   */
  private void updateRateFromAmounts()
  {
    try {
      if (updatingOtherAmount)
        return;
      updatingRate = true;
      Account thisAcct = currentTxn.getAccount();
      if (thisAcct == null) {
        return;
      }
      Account acct = acctField.getSelectedAccount();
      if (acct == null || acct.getCurrencyType() == thisAcct.getCurrencyType()) {
        rateField.setUserRate(1.0, null, null);
      } else {
        CurrencyType curr1 = thisAcct.getCurrencyType();
        CurrencyType curr2 = acct.getCurrencyType();
        rateField.setUserRate((double) Math.abs(getAmount()) / Math.abs(otherAmtField.getAmount()), curr1, curr2);
      }
    }
    finally {
      updatingRate = false;
    }
  }

  /**
   * Builds a category filter that lists bank, credit card, investment, income, expense, asset,
   * liability and loan accounts, scoped to the split's own account when a transaction is given.
   */
  private AcctFilter getAcctSearch(AbstractTxn txn)
  {
    DefaultAcctSearch acctSearch = new DefaultAcctSearch();
    acctSearch.setFormatMethod(0);
    acctSearch.setShowBankAccounts(true);
    acctSearch.setShowCreditCardAccounts(true);
    acctSearch.setShowInvestAccounts(true);
    acctSearch.setShowIncomeAccounts(true);
    acctSearch.setShowExpenseAccounts(true);
    acctSearch.setShowAssetAccounts(true);
    acctSearch.setShowLiabilityAccounts(true);
    acctSearch.setShowLoanAccounts(true);
    if (txn != null) {
      acctSearch.setContainerAccount(txn.getAccount());
    }
    return acctSearch;
  }

  /**
   * Maps grid cells to fields. Empty cells return null: row 1 columns 1 and 4, row 1 column 0 when
   * the tax date is hidden, and any row other than 0 or 1.
   */
  public synchronized TxnEditField getEditorField(int row, int column)
  {
    if (row == 0) {
      switch (column) {
        case 0: {
          return dateField;
        }
        case 1: {
          return checkNumField;
        }
        case 2: {
          return payeeField;
        }
        case 3: {
          return acctField;
        }
        case 4: {
          return statusField;
        }
        case 5: {
          return paymentField;
        }
        case 6: {
          return depositField;
        }
      }
    }
    else if (row == 1) {
      switch (column) {
        case 0: {
          return showTaxDate ? taxDateField : null;
        }
        case 1:
          break;
        case 2: {
          return memoField;
        }
        case 3: {
          return tagsField;
        }
        case 4:
          break;
        case 5: {
          return rateField;
        }
        case 6: {
          return otherAmtField;
        }
      }
    }
    return null;
  }

  /**
   * Signed amount: deposits count positive and payments negative.
   */
  public long getCurrentAmount()
  {
    return getAmount();
  }
  public CurrencyType getCurrentCurrency()
  {
    if (currentTxn == null) {
      return null;
    }
    return currentTxn.getAccount().getCurrencyType();
  }
  
  /**
   * Both settings are re-read before the superclass handles its own preference changes.
   */
  public void preferencesUpdated()
  {
    UserPreferences prefs = mdGUI.getPreferences();
    showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);
    caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac", false);
    super.preferencesUpdated();
  }
  
  /**
   * Returns true at the first field that differs from the split or its parent; text fields are
   * trimmed, so whitespace-only edits do not count. A non-split transaction is reported and
   * treated as needing saving.
   */
  public boolean dataNeedsSaving(AbstractTxn txn)
  {
    if (!(txn instanceof SplitTxn)) {
      System.err.println("Error:  trying to save non-split transaction in a split editor");
      return true;
    }
    SplitTxn stxn = (SplitTxn)txn;

    if (dateField.getDate() != txn.getDateInt()) return true;
    if (taxDateField.getDate() != txn.getTaxDateInt()) return true;
    if (!txn.getCheckNumber().trim().equals(checkNumField.getText().trim())) return true;
    if (!stxn.getParentTxn().getDescription().trim().equals(payeeField.getText().trim())) return true;
    if (!getTxnMemo(stxn).trim().equals(memoField.getText().trim())) return true;
    if (txn.getValue() != getAmount()) return true;
    if (stxn.getParentTxn().getAccount() != acctField.getSelectedAccount()) return true;
    if (tagsField.tagsAreDifferent(stxn.getParentTxn())) return true;
    if (statusField.getStatus() != txn.getClearedStatus()) return true;
    
    return false;
  }

  /**
   * Example: parent "Grocer" with split description "Grocer" gives "", while split description
   * "milk" gives "milk".
   */
  private String getTxnMemo(SplitTxn txn)
  {
    // the memo associated with a split is stored in the description of
    // the split; if the split's description is the same as the parent's,
    // then it has no memo
    String memo = "";
    String splitMemo = txn.getDescription();
    if (!splitMemo.equals(txn.getParentTxn().getDescription())) {
      memo = splitMemo;
    }
    return memo;
  }
  
  /**
   * currentTxn is assigned first because the field setters below fire document listeners that read
   * it; a transaction that is not a SplitTxn makes the cast throw ClassCastException.
   * updateRateEditor runs before setRawRate so the split's stored rate replaces any default user
   * rate.
   */
  public void loadTxn(AbstractTxn txn)
  {
    currentTxn = (SplitTxn)txn;
    acct = txn.getAccount();
    checkPopupSpec.setAccount(acct);
    acctField.setAccountFilter(getAcctSearch(txn),
                               AccountUtil.getDefaultCategoryForAcct(acct));    
    dateField.setDate(txn.getDateInt());
    taxDateField.setDate(txn.getTaxDateInt());
    checkNumField.setText(txn.getCheckNumber());
    payeeField.setText(txn.getParentTxn().getDescription());
    memoField.setText(getTxnMemo(currentTxn));
    statusField.setStatus(txn.getClearedStatus());
    acctField.setRegularMode(txn.getParentTxn().getAccount());
    setAmount(currentTxn.getAccount().getCurrencyType(), currentTxn.getValue());
    updateRateEditor();
    rateField.setRawRate(currentTxn.getRate(),
                         currentTxn.getParentTxn().getAccount().getCurrencyType(),
                         currentTxn.getAccount().getCurrencyType());
    otherAmtField.setAmount(currentTxn.getAccount().getCurrencyType(), Math.abs(currentTxn.getParentAmount()));
    tagsField.setTags(currentTxn.getParentTxn());
  }
  
  /**
   * Example: -2500 puts 2500 in payment and 0 in deposit; 4000 puts 0 in payment and 4000 in
   * deposit; 0 clears both.
   */
  private void setAmount(CurrencyType curr, long amt)
  {
    paymentField.setAmount(curr, amt < 0 ? -amt : 0);
    depositField.setAmount(curr, amt > 0 ? amt : 0);
  }
  /**
   * Deposit minus payment; with both filled, for example payment 500 and deposit 2000, the result
   * is 1500.
   */
  private long getAmount()
  {
    long newAmount = 0;
    newAmount -= paymentField.getAmount();
    newAmount += depositField.getAmount();
    return newAmount;
  }

  /**
   * The parent is compared against the negated editor amount and the split against the amount as
   * entered. An unchanged amount returns false at once, and a changed amount on a cleared
   * transaction returns true.
   */
  private Boolean needsClearedWarning(AbstractTxn txn)
  {
    long amt;
    if (txn instanceof SplitTxn) {
      amt = getAmount();
    } else {
      amt = -getAmount();
    }
    
    // no need to ask if nothing is changing
    if (amt == txn.getValue())
      return false;

    // if the txn is cleared and it's amount is changing...
    // or if the status is being changed away from "cleared"...
    // then we need to ask before saving
    if ((txn.getClearedStatus() == AbstractTxn.ClearedStatus.CLEARED) &&
         amt != txn.getValue()) {
      return true;
    }
    if (txn.getClearedStatus() != statusField.getStatus()) {
      if (txn.getClearedStatus() == AbstractTxn.ClearedStatus.CLEARED) {
        return true;
      }      
    }
    return false;
  }
  
  /**
   * Both confirmation prompts come before any setter, so declining either returns false and leaves
   * the split and its parent unchanged. A non-split transaction is reported and reported back as
   * saved.
   */
  protected boolean saveTxn(AbstractTxn atxn)
  {
    if (!(atxn instanceof SplitTxn)) {
      System.err.println("Error:  trying to save non-split transaction in a split editor");
      return true;
    }
    SplitTxn txn = (SplitTxn)atxn;
    ParentTxn parentTxn = txn.getParentTxn();

    if (needsClearedWarning(txn)) {
      if (!mdGUI.askQuestion(mdGUI.getStr("question"), mdGUI.getStr("ask_save_cleared_txn"))) {
        return false;
      }
    }
    if (needsClearedWarning(parentTxn)) {
      if (!mdGUI.askQuestion(mdGUI.getStr("question"), mdGUI.getStr("ask_save_cleared_other"))) {
        return false;
      }
    }
    
    parentTxn.setDateInt(dateField.getDate());
    if (showTaxDate) {
      parentTxn.setTaxDateInt(taxDateField.getDate());
    } else {
      // when the tax date field isn't displayed, the tax date follows the txn date
      parentTxn.setTaxDateInt(txn.getDateInt());
    }
    txn.setCheckNumber(checkNumField.getText());
    txn.setClearedStatus(statusField.getStatus());
    parentTxn.setDescription(payeeField.getText());
    // A split with an empty memo gets the payee as its description, which
    // getTxnMemo then reads back as "no memo".
    if (memoField.getText().length() > 0) {
      txn.setDescription(memoField.getText());
    } else {
      txn.setDescription(payeeField.getText());
    }
    // The chosen category becomes the parent transaction's account.
    parentTxn.setAccount(acctField.getSelectedAccount());
    long amount = getAmount();
    double rate = rateField.getRawRate();
    // The converted amount takes the sign of the amount and is then negated for setAmount; for
    // example, amount -10000 with converted 8000 passes 8000.
    long otherAmount = (otherAmtField.getAmount() * (amount < 0 ? -1 : 1));
    txn.setAmount(amount, rate, -otherAmount);
    tagsField.getTags(parentTxn);
    return true;
  }

  /**
   * For the memo field, an empty prefix or no account gives null. Otherwise the first split payee
   * match (case-sensitive only when that preference is on) wins, then the first address book name
   * starting with the prefix. For the check number field, the first popup tag starting with the
   * prefix, ignoring case, is returned.
   */
  public Object[] findAutoCompletions(JTextComponent field, String prefix)
  {
    if (field == memoField.getTextField()) {
      // if we're finding completions for the payee field, we're matching
      // transaction descriptions
      if (prefix.length() < 1)
        return null;

      if (acct == null)
        return null;
      
      // first, try to find a matching transaction
      SplitTxn[] matches = book.getTransactionSet().matchSplitPayee(acct, prefix,
          this.caseSensitiveAutoCompletion, 1);
      if (matches != null && matches.length > 0) {
        return matches;
      }
      
      // then, try addresses
      for (AddressBookEntry entry : addressBook.getAllEntries()) {
        if (entry.getName().startsWith(prefix)) {
          return new AddressBookEntry[] { entry };
        }
      }
    } else if (field == checkNumField.getTextField()) {
      prefix = prefix.toUpperCase();
      for (String checknum : checkPopupSpec.getCheckNumTags()) {
        if (checknum.toUpperCase().startsWith(prefix)) {
          return new Object[] { checknum };
        }
      }
    }
    return null;
  }

  /**
   * Gives the text a completion inserts: a transaction's description, an address entry's name, or
   * the string form of anything else.
   */
  public String getTextForObject(JTextComponent field, Object obj)
  {
    if (obj instanceof AbstractTxn) {
      return ((AbstractTxn)obj).getDescription();
    }
    else if (obj instanceof AddressBookEntry) {
      return ((AddressBookEntry)obj).getName();
    } else if (obj instanceof String) {
      return (String)obj;
    } else {
      return String.valueOf(obj);
    }
  }

  public void focusGained(FocusEvent evt)
  {
  }
  
  /**
   * When the memo field loses focus with nothing picked from its popup, the completer's current
   * match is selected so the completed text is not lost. Leaving the check number field rewrites
   * the text in the matching tag's case when they differ only by case, then hides the popup.
   */
  public void focusLost(FocusEvent evt)
  {
    if (evt.getSource() == memoField.getTextField()) {
      Object selObj = memoField.getSelectedItem();
      if (selObj != null) {
        if (!(selObj instanceof SplitTxn)) {
          System.err.println("Unidentified object selected in payee popup: " + selObj);
        }
        return;
      }

      // we got here because the focus was lost
      // thus, the popup might still be visible;
      // in that case, we want to see if the auto-completer's chosen value
      // matches anything in the popup spec.  if so, we want to auto-load:
      // if we don't, the user may not know what the auto-completion
      // is doing and start over (losing what had been typed into the field)
      selObj = payeeCompleter.getMatch();
      if (selObj == null)
        return;
      
      memoField.setSelectedItem(selObj);
    }
    else if (evt.getSource() == dateField) {
      // Only for splits whose getOldTxnID() is below zero is the tax date reset to the entered
      // date.
      if (currentTxn != null && currentTxn.getOldTxnID() < 0) {
        taxDateField.setDate(dateField.getDate());
      } else {
        dateField.getDate();
      }
    }
    else if (evt.getSource() == taxDateField.getComponent()) {
      taxDateField.getDate();
    }
    else if (evt.getSource() == checkNumField.getTextField()) {
      Object match = checkNumCompleter.getMatch();
      if (match != null) {
        String matchStr = String.valueOf(match);
        if (matchStr.equalsIgnoreCase(checkNumField.getText())) {
          // make the field refresh the popup display
          checkNumField.setText(matchStr);
        }
      }
      checkNumField.hidePopup();
    }
  }

  /**
   * Wraps the localized "chknum_print" string in braces.
   */
  String getToBePrintedTag()
  {
    return "{" + mdGUI.getStr("chknum_print") + "}";
  }

  /**
   * Uses 0 when no split is loaded; for example, a value of -300 puts 300 in payment and 0 in
   * deposit, in the editor account's currency.
   */
  private void setAmount()
  {
    long amount = currentTxn == null ? 0 : currentTxn.getValue();
    CurrencyType curr = acct.getCurrencyType();
    if (amount < 0) {
      paymentField.setAmount(curr, -amount);
      depositField.setAmount(curr, 0);
    } else {
      paymentField.setAmount(curr, 0);
      depositField.setAmount(curr, amount);
    }
  }
  
  /**
   * Supplies the payee field's dropdown with matching splits and address book entries.
   */
  private class PayeePopupSpec extends PopupEntrySpec
  {
    PayeePopupSpec(PelnoviaGUI mdGUI)
    {
      super(mdGUI);
    }
    
    /**
     * Only text before the selection start is matched; for example, "Grocery" with "ery"
     * highlighted from position 4 searches for "Groc". A selection start of 0 uses the whole text.
     */
    public Iterator getPopupElements(TxnTextField field)
    {
      JTextField textField = field.getTextField();
      String text = textField.getText();
      int caretPos = textField.getSelectionStart();
      if (caretPos > 0) {
        text = text.substring(0, caretPos);
      }
      
      ArrayList elements = findRelevantPopupEntries(text);
      if (elements == null)
        return null;
      
      return elements.iterator();
    }

    /**
     * Up to 10 split payee matches (case-insensitive, nulls skipped) come first, followed by every
     * address whose name contains the text anywhere, ignoring case; an empty result becomes null.
     */
    public ArrayList findRelevantPopupEntries(String currentText)
    {
      if (acct == null)
        return null;

      // first, check if there's any transaction whose description starts with
      // the current text
      SplitTxn[] matches = book.getTransactionSet().matchSplitPayee(acct, currentText, false, 10);
      ArrayList matchList = new ArrayList();
      for (int i = 0; matches != null && i < matches.length; i++) {
        if (matches[i] != null)
          matchList.add(matches[i]);
      }

      // now, check if there's any addresses whose name contains the current text
      String currentTextLower = currentText.toLowerCase();
      for (AddressBookEntry entry : addressBook.getAllEntries()) {
        if (entry.getName().toLowerCase().indexOf(currentTextLower) >= 0) {
          matchList.add(entry);
        }
      }
      
      if (matchList.size() <= 0)
        return null;
      
      // return the set of matching transactions
      return matchList;
    }
  }
}
