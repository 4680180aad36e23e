/*
 * Edits one split from the parent transaction's side: decrease and increase amounts in the parent
 * account's currency and, when the chosen category uses another currency, a rate and a
 * category-side amount. Listeners keep these linked. A category change refreshes the rate editor
 * and the other amount. Edits to decrease, increase or the rate recompute the other amount, and
 * typing the other amount recomputes the rate. Two flags stop those two updates from setting off
 * each other. loadTxn fills the fields, dataNeedsSaving compares them, and saveTxn writes them
 * back; the listeners do nothing until loadTxn has set currentTxn.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Action;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The editor for one split in the splits window (SplitRegisterType), seen from the parent
 * transaction. Row 0: memo, category, decrease and increase in the parent account's currency;
 * row 1: tags, the rate from the parent's currency to the category's and the amount in the
 * category's currency (both only used when the two currencies differ).
 */
public class RegPSplitTxnEditor extends RegTxnEditor {

  /**
   * Fixes the currency of the decrease and increase fields and serves as the container account for
   * the category search.
   */
  private final Account parentAccount;
  /**
   * Null until loadTxn runs; the update methods return early while it is null.
   */
  private SplitTxn currentTxn = null;

  private final TxnTextField memoField;
  private final TxnAcctField acctField;
  private final TxnAmtField decreaseField;
  private final TxnAmtField increaseField;
  private final TxnTagsField tagsField;
  private final TxnRateField rateField;
  private final TxnAmtField otherAmtField;

  /**
   * Set while updateOtherAmount writes the other amount, so the resulting document event does not
   * recompute the rate.
   */
  private boolean updatingOtherAmount = false;
  /**
   * Set while updateRateFromAmounts writes the rate, so the rate field's document event does not
   * rewrite the other amount.
   */
  private boolean updatingRate = false;

  public RegPSplitTxnEditor(PelnoviaGUI mdGUI, SplitsWindow splitWin, Account parentAccount) {
    super(mdGUI);
    this.parentAccount = parentAccount;
    AccountBook book = parentAccount.getBook();
    CurrencyType curr = parentAccount.getCurrencyType();

    memoField = new TxnTextField(mdGUI);
    acctField = new TxnAcctField(mdGUI, book);
    decreaseField = new TxnAmtField(mdGUI, curr);
    increaseField = new TxnAmtField(mdGUI, curr);
    tagsField = new TxnTagsField(mdGUI, book);
    rateField = new TxnRateField(mdGUI);
    // Built with the parent currency, but every setAmount call passes the split currency.
    otherAmtField = new TxnAmtField(mdGUI, curr);

    memoField.setNullEntryLabel(mdGUI.getStr("table_column_memo"));
    acctField.setNullEntryLabel(mdGUI.getStr("category"));
    tagsField.setNullEntryLabel(mdGUI.getStr("table_column_tags"));
    otherAmtField.setNullEntryLabel(mdGUI.getStr("foreign_amt"));
    acctField.setCanCreateCategories(true);
    decreaseField.setOppositeField(increaseField);
    increaseField.setOppositeField(decreaseField);

    acctField.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        updateRateEditor();
        updateOtherAmount();
      }
    });
    // changedUpdate is ignored because it reports attribute changes, not text edits.
    DocumentListener amtConverter = new DocumentListener() {
      public void insertUpdate(DocumentEvent evt) { updateOtherAmount(); }
      public void changedUpdate(DocumentEvent evt) { }
      public void removeUpdate(DocumentEvent evt) { updateOtherAmount(); }
    };
    DocumentListener rateAdjuster = new DocumentListener() {
      public void insertUpdate(DocumentEvent evt) { updateRateFromAmounts(); }
      public void changedUpdate(DocumentEvent evt) { }
      public void removeUpdate(DocumentEvent evt) { updateRateFromAmounts(); }
    };
    decreaseField.getAmountField().getDocument().addDocumentListener(amtConverter);
    increaseField.getAmountField().getDocument().addDocumentListener(amtConverter);
    // The rate drives the other amount, while edits to the other amount drive the rate.
    rateField.getRateField().getDocument().addDocumentListener(amtConverter);
    otherAmtField.getAmountField().getDocument().addDocumentListener(rateAdjuster);
  }

  @Override
  public synchronized TxnEditField getEditorField(int row, int column) {
    // Row 1 has no field in column 0, so that cell and any other unlisted cell return null.
    if (row == 0) {
      switch (column) {
        case 0: return memoField;
        case 1: return acctField;
        case 2: return decreaseField;
        case 3: return increaseField;
      }
    } else if (row == 1) {
      switch (column) {
        case 1: return tagsField;
        case 2: return rateField;
        case 3: return otherAmtField;
      }
    }
    return null;
  }

  /** The split's amount in the parent account's currency: increase minus decrease. */
  private long getParentAmount() {
    // Increase 0 and decrease 2500 give -2500.
    return increaseField.getAmount() - decreaseField.getAmount();
  }

  private CurrencyType getSplitCurrency() {
    Account category = acctField.getSelectedAccount();
    // With no category chosen yet the parent currency is used, so isForeign is false.
    return category == null ? parentAccount.getCurrencyType() : category.getCurrencyType();
  }

  /** Whether the category is in another currency than the parent account. */
  private boolean isForeign() {
    // Currencies are compared by identity.
    return getSplitCurrency() != parentAccount.getCurrencyType();
  }

  private void updateRateEditor() {
    CurrencyType curr1 = parentAccount.getCurrencyType();
    CurrencyType curr2 = getSplitCurrency();
    // With one currency the rate is fixed at 1 and has no currencies. For a foreign pair the rate
    // already in the field is kept if it has the same currencies. Otherwise it is fetched for the
    // split's date, or for today before a split is loaded.
    if (!isForeign()) {
      rateField.setUserRate(1.0, null, null);
    } else if (!rateField.hasCurrencies(curr1, curr2)) {
      int date = currentTxn == null ? Util.getStrippedDateInt() : currentTxn.getDateInt();
      rateField.setUserRate(CurrencyUtil.getUserRate(curr1, curr2, date), curr1, curr2);
    }
    rateField.getComponent().setVisible(isForeign());
    otherAmtField.getComponent().setVisible(isForeign());
  }

  /** The category-side amount: the parent amount times the rate. */
  private void updateOtherAmount() {
    if (updatingRate || currentTxn == null) return;
    try {
      updatingOtherAmount = true;
      // Only the magnitude is used here; getSplitAmount applies the sign. A parent amount of -2500
      // at raw rate 1.1 gives 2750.
      long amt = Math.abs(getParentAmount());
      if (isForeign()) {
        otherAmtField.setAmount(getSplitCurrency(), Math.round(amt * rateField.getRawRate()));
      } else {
        otherAmtField.setAmount(getSplitCurrency(), amt);
      }
    } finally {
      updatingOtherAmount = false;
    }
  }

  /** The rate from the two amounts when the category-side amount is typed. */
  private void updateRateFromAmounts() {
    if (updatingOtherAmount || currentTxn == null || !isForeign()) return;
    long parentAmt = Math.abs(getParentAmount());
    long otherAmt = otherAmtField.getAmount();
    // A zero amount on either side leaves the rate unchanged, which also avoids dividing by zero.
    if (parentAmt == 0 || otherAmt == 0) return;
    try {
      updatingRate = true;
      // Parent 2500 with other amount 2750 gives a rate of 1.1.
      rateField.setRawRate(otherAmt / (double) parentAmt, parentAccount.getCurrencyType(), getSplitCurrency());
    } finally {
      updatingRate = false;
    }
  }

  @Override
  public long getCurrentAmount() {
    return getParentAmount();
  }

  @Override
  public CurrencyType getCurrentCurrency() {
    return parentAccount.getCurrencyType();
  }

  /** The split's amount in its category's currency, with the sign opposite to the parent side. */
  private long getSplitAmount() {
    long parentAmt = getParentAmount();
    long magnitude = isForeign() ? otherAmtField.getAmount() : Math.abs(parentAmt);
    // Parent 2500 with the same currency gives a split of -2500; with a foreign category the
    // magnitude comes from the other amount field instead.
    return parentAmt > 0 ? -magnitude : magnitude;
  }

  @Override
  public boolean dataNeedsSaving(AbstractTxn txn) {
    if (!(txn instanceof SplitTxn)) return false;
    SplitTxn split = (SplitTxn) txn;
    if (!split.getDescription().equals(memoField.getText())) return true;
    // Accounts are compared by identity.
    if (split.getAccount() != acctField.getSelectedAccount()) return true;
    if (split.getParentAmount() != getParentAmount()) return true;
    if (split.getValue() != getSplitAmount()) return true;
    // Tags are stored on the parent transaction, not on the split.
    return tagsField.tagsAreDifferent(split.getParentTxn());
  }

  @Override
  protected boolean saveTxn(AbstractTxn txn) {
    if (!(txn instanceof SplitTxn)) return false;
    SplitTxn split = (SplitTxn) txn;
    Account category = acctField.getSelectedAccount();
    // A split must have a category; otherwise an error is shown and nothing is written.
    if (category == null) {
      mdGUI.showErrorMessage(mdGUI.getStr("r_txn_err2"));
      return false;
    }
    split.setDescription(memoField.getText());
    split.setAccount(category);
    long parentAmt = getParentAmount();
    long splitAmt = getSplitAmount();
    // Rate is split magnitude over parent magnitude, 1.0 when the parent is zero: split -2750
    // against parent 2500 gives 1.1.
    double rate = parentAmt == 0 ? 1.0 : Math.abs(splitAmt / (double) parentAmt);
    split.setAmount(splitAmt, rate, parentAmt);
    tagsField.getTags(split.getParentTxn());
    return true;
  }

  @Override
  public void loadTxn(AbstractTxn txn) {
    // currentTxn is set first so that the listeners fired by the following setters already act on
    // this split.
    currentTxn = (SplitTxn) txn;
    CurrencyType curr = parentAccount.getCurrencyType();
    DefaultAcctSearch acctSearch = new DefaultAcctSearch();
    acctSearch.setShowBankAccounts(true);
    acctSearch.setShowCreditCardAccounts(true);
    acctSearch.setShowInvestAccounts(true);
    acctSearch.setShowIncomeAccounts(true);
    acctSearch.setShowExpenseAccounts(true);
    acctSearch.setShowAssetAccounts(true);
    acctSearch.setShowLiabilityAccounts(true);
    acctSearch.setShowLoanAccounts(true);
    acctSearch.setContainerAccount(parentAccount);
    acctField.setAccountFilter(acctSearch, AccountUtil.getDefaultCategoryForAcct(parentAccount));
    memoField.setText(currentTxn.getDescription());
    // The category is set before the rate editor is updated, so updateRateEditor sees the split's
    // currency.
    acctField.setRegularMode(currentTxn.getAccount());
    long amt = currentTxn.getParentAmount();
    // A negative amount goes into decrease as its magnitude and increase gets 0: -2500 gives
    // decrease 2500 and increase 0.
    decreaseField.setAmount(curr, amt <= 0 ? -amt : 0);
    increaseField.setAmount(curr, amt > 0 ? amt : 0);
    updateRateEditor();
    if (isForeign()) {
      // The stored rate replaces whatever updateRateEditor put into the field.
      rateField.setRawRate(Util.safeRate(currentTxn.getRate()), curr, getSplitCurrency());
    }
    // The stored value is loaded last, so it wins over the amounts the listeners computed during
    // the steps above.
    otherAmtField.setAmount(getSplitCurrency(), Math.abs(currentTxn.getValue()));
    tagsField.setTags(currentTxn.getParentTxn());
  }

  /**
   * A split has no check number field, so this is ignored.
   */
  @Override
  public void setCheckNumber(String checkNumber) {}

  @Override
  public void setPayee(String payee) {
    // The memo is the only text field, so a payee is put into it.
    memoField.setText(payee);
  }

  @Override
  public void setMemo(String memo) {
    memoField.setText(memo);
  }

  @Override
  public Action[] getExtraActions() {
    // This editor offers no extra actions.
    return null;
  }

}
