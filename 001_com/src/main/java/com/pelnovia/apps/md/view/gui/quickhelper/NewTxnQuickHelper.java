/*
 * Turns free-form text from the helper window into a draft transaction and shows its date,
 * description, amount, account and category, with buttons to record it or open it for editing.
 * Each text update builds a new FreeFormTransaction, parses it, shows the result at once, then
 * starts a SwingWorker that looks for similar matches and refreshes the view. The transaction
 * field marks the current parse: a worker whose transaction has since been replaced skips both its
 * search and its refresh. TxnView.update sets txnToRecord, which both button actions read.
 */
package com.pelnovia.apps.md.view.gui.quickhelper;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.grammar.FreeFormTransaction;
import com.pelnovia.apps.md.view.HelperWindow;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;

public class NewTxnQuickHelper implements QuickHelper {

  private PelnoviaGUI mdGUI;
  private UserPreferences prefs;
  private HelperWindow helperWindow;

  private AccountBook book;

  private FreeFormTransaction transaction;
  /**
   * Set only by TxnView.update; both actions beep and stop while it is still null, as before any
   * text has been parsed.
   */
  private ParentTxn txnToRecord = null;

  private String helperText;

  private JPanel headerPanel;
  private JPanel helperPanel;
  private TxnView txnPanel;

  private MDAction recordAction;
  private MDAction editAction;

  public NewTxnQuickHelper(PelnoviaGUI mdGUI, HelperWindow _helperWindow, AccountBook _book) {
    this.mdGUI = mdGUI;
    this.prefs = mdGUI.getPreferences();
    helperWindow = _helperWindow;
    txnPanel = new TxnView();
    recordAction = new MDAction(mdGUI, "record_txn") {
      public void actionPerformed(ActionEvent evt) {
        ParentTxn txn = txnToRecord;
        if (txn == null) {
          this.mdGUI.beep();
          return;
        }
        // Wraps the parsed transaction in an undoable change and hands it to the book passed to
        // the constructor, then clears the search field.
        _book.getUndoManager().recordChange(new UndoableChange().finishModification(txn));
        helperWindow.getAccountPanel().getSearchField().setText("");
        // The sound plays when the setting is "y", which is also the default when the setting is
        // missing.
        if (this.mdGUI.getMain().getPreferences().getSetting("beep_on_transaction_change", "y").equals("y"))
          this.mdGUI.getSounds().playSound("cash_register.wav");
      }
    };
    editAction = new MDAction(mdGUI, "rec_edit_txn") {
      public void actionPerformed(ActionEvent evt) {
        ParentTxn txn = txnToRecord;
        if (txn == null) {
          this.mdGUI.beep();
          return;
        }
        helperWindow.getAccountPanel().getSearchField().setText("");
        // Selects the transaction's own account in the main frame first, so that setting the
        // current transaction acts on that account's panel.
        helperWindow.getAccountPanel().mainFrame.selectAccount(txn.getAccount());
        helperWindow.getAccountPanel().mainFrame.getAccountPanel().setCurrentTransaction(txn);
      }
    };
    JButton recordButton = new JButton(recordAction);
    recordButton.putClientProperty("JButton.buttonType", "roundRect");
    JButton editButton = new JButton(editAction);
    editButton.putClientProperty("JButton.buttonType", "roundRect");
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.add(editButton, GridC.getc(0, 0).insets(6, 6, 6, 6));
    buttonPanel.add(Box.createHorizontalStrut(16), GridC.getc(1, 0).wx(1));
    buttonPanel.add(recordButton, GridC.getc(2, 0).insets(6, 6, 6, 6));
    helperPanel = new JPanel(new GridBagLayout());
    helperPanel.add(helperWindow.getTitlePanel(mdGUI.getStr("new_transaction")), GridC.getc(0, 0).fillboth());
    helperPanel.add(txnPanel, GridC.getc(0, 1).wx(1).fillx());
    helperPanel.add(buttonPanel, GridC.getc(0, 2).wx(1).fillx());
  }

  /**
   * Takes a string of text and will show the transaction view if the string could possibly be parsed
   * as a transaction and the string is at least 3 characters long, excluding surrounding spaces.
   * A selected bank, credit card, asset or investment account is used as the transaction's account.
   */
  public boolean textWasUpdated(String text) {
    // Stored before the length test, so it holds even text too short to parse.
    this.helperText = text;
    // Returns before parsing: for "  ab " the trimmed length is 2, and the view and txnToRecord
    // keep what the previous call set.
    if (text == null || StringUtils.isEmpty(text) || text.trim().length() < 3)
      return false;

    // A fresh object on every call; TxnParser compares against this reference to tell whether its
    // own parse is still current.
    transaction = new FreeFormTransaction(mdGUI);
    // if a suitable account is selected, use it as the base account of the transaction
    Account acct = helperWindow.getAccountPanel().getSelectedAccount();
    if (acct != null) {
      // Only these four account types become the base account; any other selection leaves the
      // parser to choose one.
      switch (acct.getAccountType()) {
        case BANK:
        case CREDIT_CARD:
        case ASSET:
        case INVESTMENT:
          transaction.setBaseAccount(acct);
          break;
      }
    }
    // The parse result decides whether the helper is shown, even though the view is filled in
    // either case.
    boolean mayBeATxn = transaction.parse(text);
    txnPanel.update();
    // Shows the plain parse now and the refined one when the background search finishes.
    new TxnParser(transaction).execute();
    return mayBeATxn;
  }

  class TxnView extends JPanel {
    private JLabel dateField;
    private JLabel descriptionField = new JLabel("");
    private JLabel categoryField;
    private JLabel amountField = new JLabel("");
    private JLabel accountField;

    TxnView() {
      super(new GridBagLayout());
      dateField = new JLabel("");
      categoryField = new JLabel("");
      accountField = new JLabel("");
      int y = 0;
      // Column 1 holds only this strut, leaving 12 pixels between the label column 0 and the field
      // column 2.
      add(Box.createHorizontalStrut(12), GridC.getc(1, 0));
      addRow("date", dateField, y++);
      addRow("description", descriptionField, y++);
      addRow("amount", amountField, y++);
      addRow("account", accountField, y++);
      addRow("category", categoryField, y++);
      setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }

    private void addRow(String labelString, JComponent field, int y) {
      JLabel label = new JLabel(labelString, SwingConstants.RIGHT);
      add(label, GridC.getc(0, y).label().fillboth());
      add(field, GridC.getc(2, y).field().fillboth());
    }

    public void update() {
      // Reads the current transaction; its account must be non-null, since the amount is formatted
      // in that account's currency.
      ParentTxn txn = transaction.getTxn();
      txnToRecord = txn;
      descriptionField.setText(txn.getDescription());
      dateField.setText(mdGUI.getPreferences().getShortDateFormatter().format(txn.getDateInt()));
      amountField.setText(txn.getAccount().getCurrencyType().formatFancy(txn.getValue(), prefs.getDecimalChar()));
      setAccountLabel(accountField, txn.getAccount());
      // Only a single split names its category account; zero or several splits show the "split"
      // text without an icon.
      if (txn.getSplitCount() == 1)
        setAccountLabel(categoryField, txn.getSplit(0).getAccount());
      else
        setAccountLabel(categoryField, null);
    }

    private final void setAccountLabel(JLabel label, Account acct) {
      if (acct != null) {
        label.setText(acct.getFullAccountName());
        label.setIcon(mdGUI.getImages().getIconForAccount(acct));
      } else {
        label.setText(mdGUI.getStr("split"));
        label.setIcon(null);
      }
    }
  }

  /**
   * Looks for similar transactions in the background, updating the display when done.
   */
  class TxnParser extends SwingWorker<FreeFormTransaction, FreeFormTransaction> {

    private FreeFormTransaction workingTxn;

    TxnParser(FreeFormTransaction txn) {
      this.workingTxn = txn;
    }

    @Override
    protected FreeFormTransaction doInBackground() throws Exception {
      // A parser overtaken by newer text skips the search: typing "abc" then "abcd" replaces
      // transaction, so the first worker only returns its object.
      if (workingTxn == transaction)
        workingTxn.findSimilarMatches();
      return workingTxn;
    }

    @Override
    protected void done() {
      // done runs on the event dispatch thread, and the identity test keeps a stale worker from
      // overwriting the view of newer text.
      if (transaction == workingTxn)
        txnPanel.update();
    }
  }

  /**
   * Gets the UI component for this helper.
   */
  public JComponent getHelperUI() {
    return helperPanel;
  }

  /**
   * Notifies this object that it will no longer be used: time to clean
   * up any listeners that you might have open.
   */
  public void goneAway() {

  }
}
