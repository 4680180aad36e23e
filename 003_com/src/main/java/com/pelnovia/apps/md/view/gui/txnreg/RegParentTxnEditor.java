/*
 * Edits one parent transaction as a two-row register entry: date, check number, payee, category,
 * status, payment and deposit on the first row, and tax date, VAT box, memo, tags, exchange rate
 * and foreign amount on the second. loadTxn keeps the given transaction in origTxn, works on a
 * duplicate in currentTxn, and fills the fields from it. Split edits change only the duplicate,
 * and saveTxn later writes the fields and the reconciled splits back into the transaction it is
 * passed. Document listeners keep payment, deposit, rate and foreign amount in step, with two
 * flags that stop each update from setting off the other. The payee and check-number fields offer
 * auto-completion, and choosing an earlier payee transaction can copy its category, tags, memo,
 * check number and splits.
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
import com.zaltaria.pelnovia.model.TxnUtil;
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
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * Serves as its own listener in three roles: it runs the split, delete-splits and sync-tax-date
 * shortcuts, it supplies auto-completion candidates, and it reacts to focus loss on the payee,
 * check-number and both date fields.
 */
public class RegParentTxnEditor extends RegTxnEditor implements ActionListener, AutoCompletable, FocusListener {
  private AccountBook book = null;
  private AddressBook addressBook = null;
  private Account acct = null;
  /**
   * Working copy made by loadTxn with duplicate(). The amount, rate and split handlers read it, so
   * loadTxn needs to run before the fields are edited.
   */
  private ParentTxn currentTxn = null;
  /**
   * The transaction as it was loaded. saveTxn checks it for cleared-status warnings and uses it to
   * find splits that were added while editing.
   */
  private ParentTxn origTxn = null;
  private boolean showTaxDate = false;
  private boolean showVATOption = false;
  private List<String> checkNumTags = null;
  private boolean onlineMode = false;
  private MDAction splitsAction = null;
  private MDAction deleteSplitsAction = null;
  private MDAction syncTaxDateAction = null;
  private AutoCompletion payeeCompleter;
  private AutoCompletion checkNumCompleter;
  /**
   * Refreshed in preferencesUpdated and used only by the payee auto-completer; the payee popup
   * always matches without regard to case.
   */
  private boolean caseSensitiveAutoCompletion = false;
  private TxnDateField dateField = null;
  private TxnDateField taxDateField = null;
  private TxnTextField checkNumField = null;
  private TxnTextField payeeField = null;
  private TxnTextField memoField = null;
  private TxnAcctField acctField = null;
  private TxnStatusField statusField = null;
  private TxnRateField rateField = null;
  private TxnTagsField tagsField = null;
  private TxnAmtField otherAmtField = null;
  private TxnCheckboxField applyVatCB = null;
  private TxnAmtField paymentField = null;
  private TxnAmtField depositField = null;
  private RegTxnEditor.CheckNumPopupSpec checkPopupSpec;

  public RegParentTxnEditor(PelnoviaGUI mdGUI, Account acct) {
    super(mdGUI);
    this.acct = acct;
    this.book = acct.getBook();
    this.addressBook = book.getAddresses();

    CurrencyType curr = acct.getCurrencyType();

    dateField = new TxnDateField(mdGUI);
    taxDateField = new TxnDateField(mdGUI);

    // The spec is kept in a field because loadTxn passes it the account of each loaded transaction
    // and findAutoCompletions reads its check-number tags.
    checkNumField = new TxnTextField(mdGUI, checkPopupSpec = new CheckNumPopupSpec(mdGUI, acct));
    payeeField = new TxnTextField(mdGUI, new PayeePopupSpec(mdGUI));
    memoField = new TxnTextField(mdGUI);
    acctField = new TxnAcctField(mdGUI, book);
    statusField = new TxnStatusField(mdGUI);
    tagsField = new TxnTagsField(mdGUI, book);
    otherAmtField = new TxnAmtField(mdGUI, curr);
    rateField = new TxnRateField(mdGUI);
    rateField.setInverseMode(true);
    applyVatCB = new TxnCheckboxField(mdGUI);

    // Read here for the first layout and read again in preferencesUpdated, so a change in
    // preferences takes effect without building a new editor.
    showTaxDate = mdGUI.getPreferences().getBoolSetting("gen.separate_tax_date", false);
    showVATOption = mdGUI.getPreferences().getBoolSetting("gen.use_vat", false);

    checkNumField.setNullEntryLabel(mdGUI.getStr("table_column_checknum"));
    payeeField.setNullEntryLabel(mdGUI.getStr("table_column_description"));
    memoField.setNullEntryLabel(mdGUI.getStr("table_column_memo"));
    acctField.setNullEntryLabel(mdGUI.getStr("category"));
    tagsField.setNullEntryLabel(mdGUI.getStr("table_column_tags"));
    otherAmtField.setNullEntryLabel(mdGUI.getStr("foreign_amt"));

    acctField.setCanCreateCategories(true);

    // The actions are registered with this editor as their listener, and actionPerformed
    // dispatches on the split, delete-splits and sync commands.
    splitsAction = addAction("split_txn", KeyStroke.getKeyStroke(KeyEvent.VK_L, PelnoviaGUI.ACCELERATOR_MASK), 2, this);
    deleteSplitsAction = addAction("del_splits", KeyStroke.getKeyStroke(KeyEvent.VK_K, PelnoviaGUI.ACCELERATOR_MASK), 2, this);
    syncTaxDateAction = addAction("sync_tax_date", KeyStroke.getKeyStroke(KeyEvent.VK_Y, PelnoviaGUI.ACCELERATOR_MASK), 2, this);
    addAction("", KeyStroke.getKeyStroke(KeyEvent.VK_Z, PelnoviaGUI.ACCELERATOR_MASK), 1, this);

    // Lets the user open the splits window from the category field's own popup as well as from the
    // keyboard shortcut.
    acctField.setExtraActions(new MDAction[]{splitsAction});

    paymentField = new TxnAmtField(mdGUI, curr);
    depositField = new TxnAmtField(mdGUI, curr);
    // Each amount field is told about its counterpart so that a transaction holds either a payment
    // or a deposit, which getAmount then merges into one signed value.
    paymentField.setOppositeField(depositField);
    depositField.setOppositeField(paymentField);

    // setup auto-completer
    payeeCompleter = new AutoCompletion(this, payeeField.getTextField());
    // focusLost uses this listener to take a payee completion or popup choice once the user leaves
    // the field.
    payeeField.getTextField().addFocusListener(this);

    checkNumCompleter = new AutoCompletion(this, checkNumField.getTextField());
    checkNumField.getTextField().addFocusListener(this);

    dateField.getComponent().addFocusListener(this);
    taxDateField.getComponent().addFocusListener(this);

    // add listener on payment, deposit and rate fields to update the other amount on changes
    DocumentListener amtConverter = new DocumentListener() {
      public void insertUpdate(DocumentEvent evt) {
        updateOtherAmount();
      }

      public void changedUpdate(DocumentEvent evt) {
      }

      public void removeUpdate(DocumentEvent evt) {
        updateOtherAmount();
      }
    };

    // Typing a foreign amount works in the other direction and recomputes the exchange rate from
    // the two amounts.
    DocumentListener rateAdjuster = new DocumentListener() {
      public void insertUpdate(DocumentEvent evt) {
        updateRateFromAmounts();
      }

      public void changedUpdate(DocumentEvent evt) {
      }

      public void removeUpdate(DocumentEvent evt) {
        updateRateFromAmounts();
      }
    };

    paymentField.getAmountField().getDocument().addDocumentListener(amtConverter);
    depositField.getAmountField().getDocument().addDocumentListener(amtConverter);
    rateField.getRateField().getDocument().addDocumentListener(amtConverter);
    otherAmtField.getAmountField().getDocument().addDocumentListener(rateAdjuster);

    // Changing the category can switch between same-currency and cross-currency entry, so the rate
    // and foreign-amount fields are re-evaluated.
    acctField.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        updateRateEditor();
      }
    });

    // Lets '-' or '_' step a numeric check number down and '+' or '=' step it up. It does nothing
    // until a transaction with an account is loaded.
    KeyAdapter checkNumAdjuster = new KeyAdapter() {
      // keyPressed has already changed the number, so the matching key-typed event is consumed to
      // keep the character from being inserted into the numeric text.
      public void keyTyped(KeyEvent evt) {
        if (currentTxn == null)
          return;

        Account account = currentTxn.getAccount();
        if (account == null)
          return;

        char ch = evt.getKeyChar();
        if (ch == '-' || ch == '_' || ch == '=' || ch == '+') {
          String chkNumVal = checkNumField.getText();
          if (StringUtils.isAllNumber(chkNumVal))
            evt.consume();
        }
      }

      public void keyPressed(KeyEvent evt) {
        if (currentTxn == null)
          return;

        Account account = currentTxn.getAccount();
        if (account == null)
          return;

        char ch = evt.getKeyChar();
        if (ch == '-' || ch == '_') {
          String chkNumVal = checkNumField.getText();
          if (StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              // For example, "101" becomes "100" with '-' and "102" with '+'. A value too large
              // for int makes parseInt throw, and the trace is printed with the text left
              // unchanged.
              checkNumField.setText(String.valueOf(Integer.parseInt(chkNumVal) - 1));
            } catch (Throwable t) {
              t.printStackTrace();
            }
          }
        } else if (ch == '+' || ch == '=') {
          String chkNumVal = checkNumField.getText();
          if (StringUtils.isAllNumber(chkNumVal)) {
            try {
              evt.consume();
              checkNumField.setText(String.valueOf(Integer.parseInt(chkNumVal) + 1));
            } catch (Throwable t) {
              t.printStackTrace();
            }
          } else if (chkNumVal.length() == 0 && account != null) {
            evt.consume();
            checkNumField.setText(String.valueOf(account.getNextCheckNumber()));
          }
        }
      }
    };
    checkNumField.getTextField().addKeyListener(checkNumAdjuster);
  }

  /**
   * This editor always asks to be saved explicitly, never automatically.
   */
  public boolean getAutoRecordTxns() {
    return false;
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

  public Action[] getExtraActions() {
    return new Action[]{splitsAction, deleteSplitsAction};
  }

  /**
   * Guards editSplits and deleteSplits against re-entry while the split list is being changed.
   */
  private boolean editingSplits = false;

  /**
   * Opens the splits window on currentTxn. It first makes sure there is at least one split and,
   * for a single split, copies the category, payee and amount from the row into it so those edits
   * are not lost.
   */
  public void editSplits() {
    // don't allow this if there is no txn loaded
    if (currentTxn == null)
      return;

    // don't allow editingSplits splits twice
    if (editingSplits) return;

    CurrencyType currencyType = currentTxn.getAccount().getCurrencyType();

    try {
      editingSplits = true;
      // ensure that there is at least one split
      if (currentTxn.getSplitCount() < 1) {
        currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0L, 0L, 1.0,
          acctField.getSelectedAccount(), "--------", -1L, (byte) 40));
      }
      // if there is exactly one split, then use values from the top of window to
      // initialize it, otherwise we'll have lost all changes to those fields
      if (currentTxn.getSplitCount() == 1) {
        SplitTxn otherTxn = currentTxn.getSplit(0);
        otherTxn.setAccount(acctField.getSelectedAccount());
        otherTxn.setDescription(payeeField.getText());
        CurrencyType otherCurrency = (otherTxn.getAccount().getCurrencyType());
        // Converts the user rate shown in the rate field into a raw rate between the split's
        // currency and the account's currency before the parent amount is set on the split.
        double rate = CurrencyUtil.getRawRate(otherCurrency, currencyType, 1.0 / rateField.getUserRate());
        otherTxn.setParentAmount(rate, getAmount());
      }
      // edit splits
      SplitsWindow splitWin = new SplitsWindow(this, currentTxn, book, mdGUI, currentTxn.getAccount(), true, (currentTxn.getOldTxnID() < 0), getAmount(), payeeField.getText());
      splitWin.setVisible(true);
    } finally {
      editingSplits = false;
      updateSplitFields();
    }
    acctField.requestFocus();
  }

  /**
   * Collapses a split transaction back to its first split. It keeps the amount the row showed
   * before the collapse, so the total does not shrink to the first split's value.
   */
  private void deleteSplits() {
    // don't allow this if there is no txn loaded
    if (currentTxn != null) {
      int splitCount = currentTxn.getSplitCount();
      if (splitCount <= 1)
        return;
      editingSplits = true;
      long oldAmount = getAmount();
      try {
        // remove all but the first split
        while (currentTxn.getOtherTxnCount() > 1)
          currentTxn.removeSplit(1);
      } finally {
        editingSplits = false;
        updateSplitFields();
      }
      // updateSplitFields has just written currentTxn's value into the amount fields, so the
      // earlier total is put back over it.
      setAmount(currentTxn.getAccount().getCurrencyType(), oldAmount);
    }
  }

  /**
   * Shows the rate field only when the selected category's currency differs from the account's
   * currency. Otherwise the rate is reset to 1 and hidden.
   */
  private void updateRateEditor() {
    Account thisAcct = currentTxn.getAccount();
    if (thisAcct == null)
      return;

    Account category = acctField.getSelectedAccount();

    // and set the new rate and extra amount
    if (category != null && category.getCurrencyType() != thisAcct.getCurrencyType()) {
      CurrencyType curr1 = thisAcct.getCurrencyType();
      CurrencyType curr2 = category.getCurrencyType();
      // update the rate template if the currency changed
      if (!rateField.hasCurrencies(curr1, curr2)) {
        rateField.setUserRate(CurrencyUtil.getUserRate(curr2, curr1, dateField.getDate()), curr1, curr2);
        updateOtherAmount();
      }
      rateField.getComponent().setVisible(true);
    } else {
      rateField.setUserRate(1.0, null, null);
      rateField.getComponent().setVisible(false);
    }
  }

  /**
   * Derives the rate from the ratio of the account amount to the foreign amount when the user
   * edits the foreign amount.
   */
  private void updateRateFromAmounts() {
    // ignore changes we make when changing the other field
    try {
      // if we're being updated elsewhere, then don't recalculate again now
      if (updatingOtherAmount)
        return;

      updatingRate = true;
      // adjust the rate
      Account thisAcct = currentTxn.getAccount();
      if (thisAcct == null)
        return;

      Account acct = acctField.getSelectedAccount();
      if (acct != null && acct.getCurrencyType() != thisAcct.getCurrencyType()) {
        CurrencyType curr1 = thisAcct.getCurrencyType();
        CurrencyType curr2 = acct.getCurrencyType();
        // For example, an account amount of -10000 and a foreign amount of 12500 give 10000/12500
        // = 0.8, and the raw rate becomes 1/0.8 = 1.25 if safeRate leaves 0.8 unchanged.
        double rate = Math.abs(getAmount()) / ((double) Math.abs(otherAmtField.getAmount()));
        rateField.setRawRate(1.0 / Util.safeRate(rate), curr1, curr2);
      } else {
        rateField.setUserRate(1.0, null, null);
      }
    } finally {
      updatingRate = false;
    }
  }

  /**
   * Re-entry flags shared by the two amount listeners. Each method sets its own flag and returns
   * early while the other's is set, which breaks the document-event cycle between them.
   */
  private boolean updatingOtherAmount = false;
  private boolean updatingRate = false;

  /**
   * Recomputes the foreign amount from the absolute account amount and the raw rate, and hides the
   * foreign field for same-currency categories.
   */
  private void updateOtherAmount() {
    // ignore changes we make when setting the exchange rate
    try {
      // if we're being updated elsewhere, then don't recalculate again now
      if (updatingRate)
        return;

      updatingOtherAmount = true;

      Account acct = currentTxn.getAccount();
      if (acct == null)
        return;

      Account category = acctField.getSelectedAccount();
      if (category == null)
        return;

      CurrencyType curr1 = acct.getCurrencyType();
      CurrencyType curr2 = category.getCurrencyType();

      // The foreign field always holds a magnitude. saveTxn puts the sign back from the payment or
      // deposit direction.
      long amt = Math.abs(getCurrentAmount());

      // to figure out the amount in the other currency type
      // take the account amount and divide it out by the exchange rate
      if (curr1 != null && curr1 != curr2) {
        long otherAmt = Math.round(amt / Util.safeRate(rateField.getRawRate()));
        otherAmtField.setAmount(curr2, otherAmt);
        otherAmtField.setVisible(true);
      } else {
        // With the same currency the foreign amount simply mirrors the account amount, so the
        // value stays consistent while it is hidden.
        otherAmtField.setAmount(curr2, amt);
        otherAmtField.setVisible(false);
      }
    } finally {
      updatingOtherAmount = false;
    }
  }

  /**
   * Dispatches the registered shortcuts. Syncing the tax date copies the transaction date as it is
   * now.
   */
  public void actionPerformed(ActionEvent evt) {
    if (splitsAction.matchesCommand(evt)) {
      editSplits();
    } else if (deleteSplitsAction.matchesCommand(evt)) {
      deleteSplits();
    } else if (syncTaxDateAction.matchesCommand(evt)) {
      taxDateField.setDate(dateField.getDate());
    }
  }

  /**
   * Builds a category filter that lists accounts of every type, with the loaded transaction's
   * account as the container account.
   */
  private AcctFilter getAcctSearch(AbstractTxn txn) {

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
    if (txn != null)
      acctSearch.setContainerAccount(txn.getAccount());
    return acctSearch;
  }

  /**
   * Maps a grid cell to its field. Row 0 holds the main columns 0 to 6, and row 1 holds the
   * secondary fields under them, with column 4 empty.
   */
  public synchronized TxnEditField getEditorField(int row, int column) {
    // when the date column is hidden, shift the column index to the original layout
    if (regInfo.getRegisterType().getSuppressDateColumn()) {
      column++;
    }

    // Clearing the flag here lasts until preferencesUpdated reads the setting again, so a
    // scheduling register also keeps the VAT box unchecked on load and skips VAT on save.
    if (showVATOption && regInfo.getRegisterType().isInSchedulingMode()) {
      // never show the VAT option when scheduling txns
      showVATOption = false;
    }

    if (row == 0) {
      switch (column) {
        case 0:
          return dateField;
        case 1:
          return checkNumField;
        case 2:
          return payeeField;
        case 3:
          return acctField;
        case 4:
          return statusField;
        case 5:
          return paymentField;
        case 6:
          return depositField;
      }
    } else if (row == 1) {
      switch (column) {
        case 0:
          // With the option off the cell has no editor, and getEditorField returns null as it does
          // for any unmapped cell.
          return showTaxDate ? taxDateField : null;
        case 1:
          return showVATOption ? applyVatCB : null;
        case 2:
          return memoField;
        case 3:
          return tagsField;
        case 5:
          return rateField;
        case 6:
          return otherAmtField;
      }
    }
    return null;
  }

  /**
   * Reports the amount typed in the row rather than the stored transaction value.
   */
  public long getCurrentAmount() {
    return getAmount();
  }

  public CurrencyType getCurrentCurrency() {
    return currentTxn == null ? null : currentTxn.getAccount().getCurrencyType();
  }

  /**
   * Reloads the display settings, sets the amount field labels from the register type's increase
   * and decrease labels, and then lets the base class apply its own updates.
   */
  public void preferencesUpdated() {
    UserPreferences prefs = mdGUI.getPreferences();
    checkNumTags = null;
    showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);
    showVATOption = mdGUI.getPreferences().getBoolSetting("gen.use_vat", false);

    caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac", false);
    paymentField.setNullEntryLabel(mdGUI.getStr(regInfo.getRegisterType().getDecreaseColumnLabel()));
    depositField.setNullEntryLabel(mdGUI.getStr(regInfo.getRegisterType().getIncreaseColumnLabel()));
    checkNumField.preferencesUpdated(mdGUI);

    super.preferencesUpdated();
  }

  /**
   * Compares every editable field with the given transaction and returns true at the first
   * difference. Split changes are caught through split counts, dirty flags and, for a single
   * split, its category and tags.
   */
  public boolean dataNeedsSaving(AbstractTxn txn) {
    ParentTxn ptxn = txn.getParentTxn();
    if (dateField.getDate() != txn.getDateInt())
      return true;
    if (taxDateField.getDate() != txn.getTaxDateInt())
      return true;
    if (!ptxn.getCheckNumber().trim().equals(checkNumField.getText().trim()))
      return true;
    if (!txn.getDescription().trim().equals(payeeField.getText().trim()))
      return true;
    // Stored memos may contain newlines, while the one-line memo field does not, so newlines
    // become spaces before comparing.
    if (!ptxn.getMemo().trim().replace('\n', ' ').equals(memoField.getText().trim()))
      return true;
    if (ptxn.getSplitCount() != currentTxn.getOtherTxnCount())
      return true;
    if (ptxn.getValue() != getAmount())
      return true;
    // A transaction that has been synced and is marked dirty counts as changed even if every field
    // matches.
    if (ptxn.hasBeenSynced() && ptxn.isDirty())
      return true;
    for (int i = 0; i < currentTxn.getSplitCount(); i++)
      if (currentTxn.getSplit(i).isDirty())
        return true;
    // Category and tags are edited directly in the row only for a single split, so only then are
    // they compared.
    if (ptxn.getSplitCount() == 1) {
      if (txn.getOtherTxn(0).getAccount() != acctField.getSelectedAccount())
        return true;
      if (tagsField.tagsAreDifferent(ptxn.getSplit(0)))
        return true;
    }
    if (statusField.getStatus() != txn.getClearedStatus())
      return true;
    return false;
  }

  /**
   * Prepares the editor for a transaction. The category filter, default category and check-number
   * popup follow the transaction's own account, which may differ from the account given to the
   * constructor.
   */
  public void loadTxn(AbstractTxn txn) {
    acct = txn.getAccount();
    checkPopupSpec.setAccount(acct);
    CurrencyType curr = acct.getCurrencyType();

    ParentTxn ptxn = txn.getParentTxn();

    // Editing a duplicate means a cancelled edit leaves the real transaction and its splits
    // untouched until saveTxn copies the changes over.
    currentTxn = ptxn.duplicate();
    origTxn = ptxn;

    acctField.setAccountFilter(getAcctSearch(txn), AccountUtil.getDefaultCategoryForAcct(acct));

    // setup the VAT option
    applyVatCB.setSelected(showVATOption && ptxn.getOldTxnID() < 0);

    dateField.setDate(ptxn.getDateInt());
    taxDateField.setDate(ptxn.getTaxDateInt());

    String checkNum = ptxn.getCheckNumber();
    // A check number in angle brackets is replaced with the account's next check number, except in
    // scheduling mode where the stored tag is kept.
    if (!regInfo.getRegisterType().isInSchedulingMode() && checkNum.startsWith("<") && checkNum.endsWith(">")) {
      // if we have an automatically assigned number, then fill in the next check number
      // whenever we load a previous unused transaction
      checkNumField.setText(String.valueOf(acct.getNextCheckNumber()));
    } else {
      checkNumField.setText(checkNum);
    }
    payeeField.setText(txn.getDescription());
    AddressBookEntry addr = ptxn.getAddress();
    if (addr != null)
      payeeField.setSelectedItem(addr);
    memoField.setText(ptxn.getMemo());
    statusField.setStatus(ptxn.getClearedStatus());
    // Runs last so the category, rate, tags and amounts come from the duplicate's splits.
    updateSplitFields();
  }

  /**
   * Switches the row between single-category mode and split mode. With more than one split, the
   * amounts, rate, foreign amount and tags are read-only, and the category field becomes a button
   * that opens the splits window.
   */
  private void updateSplitFields() {
    // update status of editor fields
    boolean isSplit = currentTxn.getOtherTxnCount() > 1;
    deleteSplitsAction.setEnabled(isSplit);
    rateField.setEnabled(!isSplit);
    if (!isSplit) {
      if (currentTxn.getOtherTxnCount() > 0) {
        SplitTxn split = currentTxn.getParentTxn().getSplit(0);
        acctField.setRegularMode(split.getAccount());
        // The rate shown comes from the single split's stored rate, as a raw rate from the account
        // currency to the split account's currency.
        rateField.setRawRate(Util.safeRate(split.getRate()), currentTxn.getAccount().getCurrencyType(), split.getAccount().getCurrencyType());
        tagsField.setTags(currentTxn.getOtherTxn(0));
      } else {
        tagsField.setTags(null);
        // With no splits yet, the row starts on the account's default category and works out its
        // rate from that category.
        acctField.setRegularMode(AccountUtil.getDefaultCategoryForAcct(currentTxn.getAccount()));
        updateRateEditor();
      }
    } else {
      acctField.setButtonMode(splitsAction);
      tagsField.setTags(null);
    }

    setAmount(currentTxn.getAccount().getCurrencyType(), currentTxn.getValue());
    paymentField.setEnabled(!isSplit);
    depositField.setEnabled(!isSplit);
    otherAmtField.setEnabled(!isSplit);
    tagsField.setEnabled(!isSplit);
    // The action label shows the split count in split mode, for example the split label followed
    // by "(3)".
    splitsAction.putValue("Name", isSplit ?
      mdGUI.getStr("split_txn") + " (" + currentTxn.getOtherTxnCount() + ")" :
      mdGUI.getStr("split_txn"));
  }

  /**
   * Splits a signed amount across the two fields: -2500 gives payment 2500 and deposit 0, and 2500
   * gives payment 0 and deposit 2500.
   */
  private void setAmount(CurrencyType curr, long amt) {
    paymentField.setAmount(curr, (amt < 0) ? -amt : 0L);
    depositField.setAmount(curr, (amt > 0) ? amt : 0L);
  }

  /**
   * The inverse of setAmount: deposit minus payment, so a payment of 2500 gives -2500.
   */
  private long getAmount() {
    long newAmount = 0L;
    newAmount -= paymentField.getAmount();
    newAmount += depositField.getAmount();
    return newAmount;
  }

  /**
   * Decides whether saving would silently change a cleared transaction: a changed amount on a
   * cleared transaction, or a changed cleared status on a transaction that was cleared.
   */
  private Boolean needsClearedWarning(AbstractTxn txn) {
    long amt;
    // A split's value has the opposite sign to its parent's, so the row amount is negated before
    // comparing it with a split.
    if (txn instanceof SplitTxn) {
      amt = -getAmount();
    } else {
      amt = getAmount();
    }
    // If the amount hasn't changed, no warning needs to be issued
    if (amt == txn.getValue())
      return false;
    // always warn for cleared txns if the amt has changed
    if ((txn.getStatus() == AbstractTxn.STATUS_CLEARED) && 	// txn is cleared
      (amt != txn.getValue()))							// amounts differ
    {
      return true;
    }
    // warn if the old txn is cleared and the status changed
    if ((txn.getClearedStatus() != statusField.getStatus()) &&
      (txn.getStatus() == AbstractTxn.STATUS_CLEARED)) {
      return true;
    }
    return false;
  }

  /**
   * Writes the row into the given transaction. It returns false without changes if the transaction
   * limit is reached or the user declines a cleared warning, and true after copying fields,
   * splits, tags and any VAT.
   */
  protected boolean saveTxn(AbstractTxn txn) {
    ParentTxn ptxn = txn.getParentTxn();
    // Check to see if we've reached our new transaction count
    boolean hasLimit = !ptxn.hasBeenSynced() && mdGUI.getMain().isLimited() && !regInfo.getRegisterType().getSingleTxnMode() && !regInfo.getRegisterType().isInSchedulingMode();
    if (hasLimit) {
      int numTxns = book.getLocalStorage().getInt("newtxncount", 0);
      // Once the stored count reaches 100, the save is refused with an error message and the
      // purchase URL is shown.
      if (numTxns >= 100) {
        mdGUI.showErrorMessage(mdGUI.getStr("txn_limit_msg2"));
        mdGUI.getMain().showURL(mdGUI.getMain().getSourceInformation().getDirectPurchaseURL());
        return false;
      }

      // Increment our transaction count
      book.getLocalStorage().put("newtxncount", numTxns + 1);
      book.getLocalStorage().save();
    }

    // check the VAT box
    boolean applyVAT = showVATOption && applyVatCB.isSelected();

    // The parent and each of its original splits are checked in turn, and declining any question
    // stops the save before anything is written.
    if (needsClearedWarning(origTxn)) {
      if (!mdGUI.askQuestion(mdGUI.getStr("question"), mdGUI.getStr("ask_save_cleared_txn"))) {
        return false;
      }
    }
    for (int i = 0; i < origTxn.getSplitCount(); i++) {
      if (needsClearedWarning(origTxn.getSplit(i))) {
        if (!mdGUI.askQuestion(mdGUI.getStr("question"), mdGUI.getStr("ask_save_cleared_other"))) {
          return false;
        }
      }
    }

    ptxn.setDateInt(dateField.getDate());
    // Without a separate tax date, the tax date is kept equal to the transaction date.
    if (showTaxDate)
      ptxn.setTaxDateInt(taxDateField.getDate());
    else
      ptxn.setTaxDateInt(ptxn.getDateInt());

    ptxn.setCheckNumber(checkNumField.getText());
    ptxn.setMemo(memoField.getText());
    txn.setClearedStatus(statusField.getStatus());
    txn.setDescription(payeeField.getText());
    // The address is linked only when the payee came from an address-book entry. Free text leaves
    // any existing address in place.
    Object payeeObj = payeeField.getSelectedItem();
    if (payeeObj != null && payeeObj instanceof AddressBookEntry) {
      ptxn.setAddress((AddressBookEntry) payeeObj);
    }

    // For a single category, the split is rebuilt from the row: the selected account, the payee,
    // and the foreign amount at the inverse of the raw rate.
    if (currentTxn.getSplitCount() <= 1) {
      if (currentTxn.getSplitCount() < 1) {
        currentTxn.addSplit(SplitTxn.makeSplitTxn(currentTxn, 0, 0, 1.0,
          acctField.getSelectedAccount(), "--------",
          -1, (byte) 40));
      }
      // set the values on the sole split
      SplitTxn otherTxn = currentTxn.getSplit(0);
      otherTxn.setAccount(acctField.getSelectedAccount());
      otherTxn.setDescription(payeeField.getText());
      CurrencyType otherCurr = otherTxn.getAccount().getCurrencyType();
      long amount = getAmount();
      // The foreign field holds a magnitude, so it takes the sign of the row amount: -10000 with a
      // foreign amount of 12500 gives -12500, which is passed to the split negated as 12500.
      long otherAmount = otherAmtField.getAmount() * (amount < 0 ? -1 : 1);

      otherTxn.setAmount(-otherAmount, 1 / Util.safeRate(rateField.getRawRate()), amount);
    }

    boolean splitAcctChanged = ptxn.getSplitCount() != currentTxn.getSplitCount();

    for (int i = 0; (ptxn.getOldTxnID() != -1) && (i < ptxn.getSplitCount()); i++) {
      if (i < currentTxn.getSplitCount() && !ptxn.getSplit(i).getAccount().equals(currentTxn.getSplit(i).getAccount())) {
        splitAcctChanged = true;
        break;
      }
    }

    // copy changed fields back to parent txn
    for (int i = 0; i < ptxn.getSplitCount(); i++) {
      SplitTxn split = ptxn.getSplit(i);
      int indexOfSplit = currentTxn.indexOfSplit(split);

      if (indexOfSplit < 0) {
        ptxn.removeSplit(split);
        // Removing a split shifts the later ones down, so the index steps back to visit the split
        // that moved into this slot.
        i--;
        continue;
      }

      SplitTxn editedSplit = currentTxn.getSplit(indexOfSplit);
      split.takeAmounts(editedSplit);
      split.setDescription(editedSplit.getDescription());

      split.setAccount(editedSplit.getAccount());
      split.setStatus(editedSplit.getStatus());
      split.setKeywords(editedSplit.getKeywords());
    }
    // check for added splits
    for (int i = 0; i < currentTxn.getSplitCount(); i++) {
      SplitTxn split = currentTxn.getSplit(i);
      if (origTxn.indexOfSplit(split) < 0)
        ptxn.addSplit(split);
    }

    // apply tags to the only split
    if (ptxn.getSplitCount() == 1) {
      tagsField.getTags(ptxn.getSplit(0));
    }

    // VAT is applied last, once the splits are final.
    if (applyVAT) {
      TxnUtil.applyVAT(ptxn);
    }

    return true;
  }

  /**
   * Supplies one inline completion for the payee or check-number field, or null. A matching
   * earlier transaction is preferred over an address entry.
   */
  public Object[] findAutoCompletions(JTextComponent field, String prefix) {
    if (field == payeeField.getTextField()) {
      // don't perform any searches unless we have at least 1 char
      if (prefix.length() < 1) {
        return null;
      }
      // make sure the account is set
      if (acct == null) {
        return null;
      }
      // look for matching transactions
      ParentTxn[] matches = book.getTransactionSet().
        matchPayee(acct, prefix, caseSensitiveAutoCompletion, 1);
      if (matches != null && matches.length > 0) {
        return matches;
      }
      // look for matching addresses
      for (Iterator i = book.getAddresses().getAllEntries().iterator(); i.hasNext(); ) {
        AddressBookEntry entry = (AddressBookEntry) i.next();
        if (entry.getName().startsWith(prefix)) {
          return new AddressBookEntry[]{entry};
        }
      }
      return null;
    } else if (field == checkNumField.getTextField()) {
      // Check-number tags are matched case-insensitively, so "pr" finds a tag starting with "PR".
      prefix = prefix.toUpperCase();
      Iterator iter = checkPopupSpec.getCheckNumTags().iterator();
      while (iter.hasNext()) {
        String checknum = (String) iter.next();
        if (checknum.toUpperCase().startsWith(prefix)) {
          return new Object[] { checknum };
        }
      }
      return null;
    } else {
      return null;
    }
  }

  /**
   * Gives the text shown for a completion candidate: a transaction's description, an address's
   * name, an action's name, or the value of a string.
   */
  public String getTextForObject(JTextComponent field, Object obj) {
    if (obj instanceof AbstractTxn)
      return ((AbstractTxn) obj).getDescription();
    else if (obj instanceof AddressBookEntry)
      return ((AddressBookEntry) obj).getName();
    else if (obj instanceof MDAction)
      return ((MDAction) obj).getName();
    else if (obj instanceof String)
      return (String) obj;
    else
      return String.valueOf(obj);
  }

  public void focusGained(FocusEvent evt) {
  }

  /**
   * Applies completions when focus really leaves a field, and keeps the dates and check number
   * consistent.
   */
  public void focusLost(FocusEvent evt) {
    if (evt.getSource() == payeeField.getTextField()) {
      boolean isTemporary = evt.isTemporary();
      // A temporary focus loss, such as to a popup, would otherwise apply a completion while the
      // user is still choosing.
      if (isTemporary)
        return;
      // An entry picked from the popup takes priority. Only a transaction fills the row, and any
      // other object is reported and ignored.
      Object selObj = payeeField.getSelectedItem();
      if (selObj != null) {
        if (selObj instanceof ParentTxn)
          fillEditorFromAutoCompletion((ParentTxn) selObj, true);
        else
          System.err.println("Unidentified object selected in payee popup: " + selObj);
        return;
      }
      // Without a popup choice, the inline completion match is selected and, if it is a
      // transaction, used to fill the row.
      selObj = payeeCompleter.getMatch();
      if (selObj == null)
        return;
      payeeField.setSelectedItem(selObj);
      if (selObj instanceof ParentTxn) {
        fillEditorFromAutoCompletion((ParentTxn) selObj, true);
      }
    } else if (evt.getSource() == dateField.getComponent()) {
      // For new transactions the tax date follows the transaction date each time the date field
      // loses focus. Existing transactions keep their own tax date.
      if (currentTxn != null && currentTxn.getOldTxnID() < 0L) {
        // only sync the dates on new txns
        taxDateField.setDate(dateField.getDate());
      } else {
        dateField.getDate();
      }
    } else if (evt.getSource() == taxDateField.getComponent()) {
      taxDateField.getDate();
    } else if (evt.getSource() == checkNumField.getTextField()) {
      if (evt.isTemporary())
        return;
      Object match = checkNumCompleter.getMatch();
      if (match != null) {
        String matchStr = String.valueOf(match);
        // A typed value equal to the match except in case is replaced by the tag's own spelling.
        if (matchStr.equalsIgnoreCase(checkNumField.getText())) {
          checkNumField.setText(matchStr);
        }
      }
      checkNumField.hidePopup();

      String strVal = checkNumField.getText().trim();

      // A tag in angle brackets is turned into the next check number when leaving the field, as in
      // loadTxn.
      if (!regInfo.getRegisterType().isInSchedulingMode() && strVal.startsWith("<") && strVal.endsWith(">")) {
        checkNumField.setText(String.valueOf(acct.getNextCheckNumber()));
      }
    }
  }

  /**
   * Copies an earlier transaction into the row, overwriting only what the user has not filled:
   * blank check number and memo, empty tags, and the category or splits when the row's state
   * allows it.
   */
  public void fillEditorFromAutoCompletion(ParentTxn fillTxn, boolean fixFocus) {
    payeeField.setText(fillTxn.getDescription());
    long txnValue = depositField.getAmount() - paymentField.getAmount();

    boolean isNewTxn = currentTxn == null || currentTxn.getOldTxnID() < 0L;
    // With zero in both amount fields and at most one split, nothing the user entered can be lost,
    // so the earlier transaction's splits and amounts are taken wholesale.
    boolean zeroCurrency = paymentField.getAmount() == 0L && depositField.getAmount() == 0L && currentTxn.getSplitCount() <= 1;

    boolean replaceCheckNum = checkNumField.getText().trim().length() <= 0;
    boolean replaceMemo = memoField.getText().trim().length() <= 0;
    // The second test also replaces splits when the typed total matches the earlier transaction on
    // a new single-split row, but only when onlineMode is set.
    boolean replaceSplits = zeroCurrency || (currentTxn.getSplitCount() <= 1 &&
      txnValue == fillTxn.getValue() && onlineMode && isNewTxn);
    // A new transaction with at most one split takes the earlier category even when its amount is
    // kept.
    boolean replaceCategory = replaceSplits || (isNewTxn && currentTxn.getSplitCount() <= 1);
    List<String> currentTags = tagsField.getSelectedTags();
    boolean replaceTags = currentTags == null || currentTags.size() <= 0;

    int splitCount = fillTxn.getSplitCount();
    // For an earlier split transaction the row enters split mode only if its splits will be
    // copied, and otherwise stays on its current category.
    if (splitCount > 1) {
      rateField.setEnabled(false);
      if (replaceSplits) {
        acctField.setButtonMode(splitsAction);
        paymentField.setEnabled(false);
        depositField.setEnabled(false);
        otherAmtField.setEnabled(false);
        updateRateEditor();
      }
    } else {
      rateField.setEnabled(true);
      if (replaceCategory) {
        Account acct = fillTxn.getOtherTxn(0).getAccount();
        acctField.setRegularMode(acct);
        updateRateEditor();
      }
      if (replaceTags) {
        tagsField.setTags(fillTxn);
      }
    }

    if (replaceCheckNum && String.valueOf(checkNumField.getText()).trim().length() <= 0) {
      String mChkNum = fillTxn.getCheckNumber();
      // Ignore sequential numbers like "1" we already have those before
      if (!StringUtils.isInteger(mChkNum)) {
        if (mChkNum.startsWith("{") && mChkNum.endsWith("}"))
          mChkNum = getToBePrintedTag();
        checkNumField.setText(mChkNum);
      }
    }
    if (replaceMemo) {
      memoField.setText(fillTxn.getMemo());
    }

    // AMOUNT STUFF
    if (replaceSplits) {
      // remove all of the splits from the current parent
      while (currentTxn.getSplitCount() > 0) {
        currentTxn.removeSplit(0);
      }

      // populate the splits from the previous one
      for (int i = 0; i < fillTxn.getSplitCount(); i++) {
        SplitTxn split = fillTxn.getSplit(i);
        SplitTxn newSplit = SplitTxn.makeSplitTxn(currentTxn, 0, 0, 1, split.getAccount(), split.getDescription(), -1L, (byte) 40);
        newSplit.takeAmounts(split);
        newSplit.setKeywords(split.getKeywords());
        TxnUtil.copyVATInfo(split, newSplit);
        currentTxn.addSplit(newSplit);
      }

      // Update the amount fields and the split state
      setAmount();
      if (currentTxn.getSplitCount() > 1) {
        paymentField.setEnabled(false);
        depositField.setEnabled(false);
        otherAmtField.setEnabled(false);
        // With several copied splits and fixFocus set, the splits window opens for review, and the
        // category field does not take focus.
        if (fixFocus) {
          editSplits();
          return;
        }
      } else {
        paymentField.setEnabled(true);
        depositField.setEnabled(true);
        otherAmtField.setEnabled(true);
      }
    }
    if (fixFocus)
      acctField.requestFocus();
  }

  /**
   * The curly-brace tag shown for a check waiting to be printed, the same form
   * fillEditorFromAutoCompletion swaps in for a copied brace tag.
   */
  String getToBePrintedTag() {
    return "{" + mdGUI.getStr("chknum_print") + "}";
  }

  /**
   * Fills payment or deposit from currentTxn's value in this editor's account currency, with zero
   * when no transaction is loaded.
   */
  private void setAmount() {
    long amount = currentTxn == null ? 0L : currentTxn.getValue();
    CurrencyType curr = acct.getCurrencyType();
    if (amount < 0L) {
      paymentField.setAmount(curr, -amount);
      depositField.setAmount(curr, 0L);
    } else {
      paymentField.setAmount(curr, 0L);
      depositField.setAmount(curr, amount);
    }
  }

  /**
   * Provides the payee popup list from earlier transactions and address entries, and fills the row
   * when a transaction is chosen.
   */
  private class PayeePopupSpec extends PopupEntrySpec {
    PayeePopupSpec(PelnoviaGUI gui) {
      super(gui);
    }

    public Iterator getPopupElements(TxnTextField field) {
      JTextField textField = field.getTextField();
      String text = textField.getText();
      // the selection start is the pos
      // of the first character to be replaced
      int caretPos = textField.getSelectionStart();
      // Only the text before the selection is matched, so the selected suggested tail does not
      // narrow the search.
      if (caretPos > 0)
        text = text.substring(0, caretPos);
      ArrayList elements = findRelevantPopupEntries(text);
      return (elements == null) ? null : elements.iterator();
    }

    public ArrayList findRelevantPopupEntries(String currentText) {
      // make sure the account is set
      if (acct == null) {
        return null;
      }
      // look for matching transactions
      ParentTxn[] matches = book.getTransactionSet().matchPayee(acct, currentText, false, 10);
      ArrayList matchList = new ArrayList();
      for (int i = 0; matches != null && i < matches.length; i++) {
        if (matches[i] != null)
          matchList.add(matches[i]);
      }
      // look for matching addresses
      currentText = currentText.toLowerCase();
      for (Iterator i = book.getAddresses().getAllEntries().iterator(); i.hasNext(); ) {
        AddressBookEntry entry = (AddressBookEntry) i.next();
        if (entry.getName().toLowerCase().indexOf(currentText) >= 0) {
          matchList.add(entry);
        }
      }
      if (matchList.size() <= 0)
        return null;
      // Transactions and addresses are sorted together by their string form. An empty combined
      // list gives null, which getPopupElements passes on as null.
      matchList.sort(Comparator.comparing(Object::toString));
      return matchList;
    }

    /**
     * Choosing a transaction from the popup fills the row at once, just as leaving the payee field
     * does.
     */
    public void entryWasSelected(TxnTextField field, Object entry) {
      super.entryWasSelected(field, entry);
      if (entry != null && entry instanceof ParentTxn) {
        fillEditorFromAutoCompletion((ParentTxn) entry, true);
      }
    }
  }
}
