/*
 * Turns free-form text typed into the helper window's search field into a preview of a new
 * transaction, which the user can record or open in its account. Each textWasUpdated call builds a
 * fresh FreeFormTransaction, sets its base account from the selected account for some account
 * types, parses the text and redraws the TxnView. A TxnParser worker then looks for similar
 * transactions in the background and redraws only if its transaction is still the current one.
 * TxnView.update publishes the drawn transaction as txnToRecord, which both button actions read;
 * each action beeps when it is null.
 */
package com.pelnovia.apps.md.view.gui.quickhelper;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.grammar.FreeFormTransaction;
import com.pelnovia.apps.md.view.HelperWindow;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

public class NewTxnQuickHelper implements QuickHelper {

  private PelnoviaGUI mdGUI;
  private UserPreferences prefs;
  private HelperWindow helperWindow;
  private Color labelBG = new Color(0xF0F0F0);
  private Color mainBG = Color.white;

  /**
   * Replaced by a new object on every parsed update; workers compare it by identity with their own
   * copy to tell whether their result is stale.
   */
  private FreeFormTransaction transaction;
  /**
   * Written only by TxnView.update, so it stays null, and both actions beep, until some text has
   * been parsed and drawn.
   */
  private ParentTxn txnToRecord = null;
  private String helperText;
  
  private JPanel                  headerPanel;
  private JPanel                  helperPanel;
  private TxnView                 txnPanel;
  private MDAction                recordAction;
  private MDAction                editAction;
  
  /**
   * Creates a new instance of NewTxnQuickHelper
   */
  public NewTxnQuickHelper( PelnoviaGUI mdGUI, HelperWindow helpWindow ) {
    this.mdGUI = mdGUI;
    this.prefs = mdGUI.getPreferences();
    this.helperWindow = helpWindow;
    
    this.txnPanel = new TxnView();

    // Records by handing the previewed transaction to the undo manager, then clears the search
    // field; the sound plays when the "beep_on_transaction_change" setting is "y", which is also
    // its default.
    recordAction = new MDAction(mdGUI, "record_txn") {
      @Override
      public void actionPerformed(ActionEvent evt) {
        ParentTxn txn = txnToRecord;
        if (txn == null) {
          mdGUI.beep();
          return;
        }
        mdGUI.getUndoManager().addItem(txn);
        helperWindow.getAccountPanel().getSearchField().setText("");
        if (mdGUI.getMain().getPreferences().getSetting("beep_on_transaction_change", "y").equals("y")) {
          mdGUI.getSounds().playSound("cash_register.au");
        }
      }
    };
    // Records nothing itself: it clears the search field, selects the transaction's account in the
    // main frame, then makes the transaction current in that account's panel.
    editAction = new MDAction(mdGUI, "rec_edit_txn") {
      @Override
      public void actionPerformed(ActionEvent evt) {
        ParentTxn txn = txnToRecord;
        if (txn == null) {
          mdGUI.beep();
          return;
        }
        helperWindow.getAccountPanel().getSearchField().setText("");
        // select the account
        helperWindow.getAccountPanel().mainFrame.selectAccount(txn.getAccount());
        // now view the current transaction (if any)
        helperWindow.getAccountPanel().mainFrame.getAccountPanel().setCurrentTransaction(txn);
      }
    };


    // add the panels
    JButton button = new JButton(recordAction);
    button.putClientProperty("JButton.buttonType", "roundRect");
    JButton editButton = new JButton(editAction);
    editButton.putClientProperty("JButton.buttonType", "roundRect");

    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.add(editButton, GridC.getc(0,0).insets(6,6,6,6));
    // The weighted strut takes up any extra width, keeping the edit button at the left and the
    // record button at the right.
    buttonPanel.add(Box.createHorizontalStrut(16), GridC.getc(1,0).wx(1.0f));
    buttonPanel.add(button, GridC.getc(2,0).insets(6,6,6,6));
    
    helperPanel = new JPanel(new GridBagLayout());
    helperPanel.add(helpWindow.getTitlePanel(mdGUI.getStr("new_transaction")), GridC.getc(0,0).fillboth() );
    helperPanel.add(txnPanel, GridC.getc(0,1).wx(1.0f).fillx() );
    helperPanel.add(buttonPanel, GridC.getc(0,2).wx(1.0f).fillx() );
  }

  @Override
  public boolean textWasUpdated(String text) {
    
    // don't even try to parse the text for less than 3 characters
    this.helperText = text;
    // The text is stored before this check, but text under three non-blank characters is not
    // parsed, so the previous transaction and preview remain; for example "  ab " trims to two
    // characters and returns false.
    if (text == null || StringUtils.isEmpty(text) || (text.trim().length() < 3)) {
      return false;
    }

    // A new object on each call, so a worker started for earlier text no longer matches
    // transaction and neither searches nor redraws.
    transaction = new FreeFormTransaction(mdGUI);
    
    Account acct = helperWindow.getAccountPanel().getSelectedAccount();
    // only default the account for bank, credit card, asset and investment accounts
    if (acct != null) {
      // Other account types, and no selected account, set no base account.
      switch (acct.getAccountType()) {
        case BANK :
        case CREDIT_CARD :
        case ASSET :
        case INVESTMENT :
          transaction.setBaseAccount(acct);
          break;
        default :
          break;
      }
    }
    
    // The preview is redrawn and the worker started whether or not the text looked like a
    // transaction; only the return value reflects the parse result.
    boolean mayBeATxn = transaction.parse(text);
    txnPanel.update();

    // in the background find similar transactions
    new TxnParser(transaction).execute();
    
    return mayBeATxn;
  }
  
  /**
   * A background worker to find similar transactions
   */
  class TxnParser extends SwingWorker<FreeFormTransaction, FreeFormTransaction> {
    private FreeFormTransaction workingTxn;
    
    TxnParser(FreeFormTransaction txn) {
      workingTxn = txn;
    }
    
    @Override
    protected FreeFormTransaction doInBackground() throws Exception {
      // only search for matches if the transaction we've been given is
      // still the current member transaction
      if (workingTxn == transaction) {
        // The search is skipped when newer text has already replaced the transaction, so stale
        // input does not cost a lookup.
        workingTxn.findSimilarMatches();
      }
      return workingTxn;
    }
  
    @Override
    protected void done() {
      // if this transaction is currently the main transaction, then re-draw the panel
      if (transaction == workingTxn) {
        // done runs on the Swing event thread, and the identity check stops an older worker from
        // overwriting the preview of newer text.
        txnPanel.update();
      }
    }
  }
  
  @Override
  public JComponent getHelperUI() {
    return helperPanel;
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

      setOpaque(true);
      setBackground(mainBG);
      
      int y = 0;
      // The 12-pixel strut in column 1 of the first row sets the gap between the right-aligned
      // labels in column 0 and the fields in column 2 for every row.
      add(Box.createHorizontalStrut(12), GridC.getc(1,y));
      addRow("date", dateField, y++);
      addRow("description", descriptionField, y++);
      addRow("amount", amountField, y++);
      addRow("account", accountField, y++);
      addRow("category", categoryField, y++);

      setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    }
    
    private void addRow(String labelString, JComponent field, int y) {
      JLabel label = new JLabel(labelString, JLabel.RIGHT);
      add(label, GridC.getc(0,y).label().fillboth());
      add(field, GridC.getc(2,y).field().fillboth());
    }
    
    public void update() {
      // The drawn transaction becomes txnToRecord, so the buttons always act on whatever was shown
      // last.
      ParentTxn txn = NewTxnQuickHelper.this.transaction.getTxn();
      NewTxnQuickHelper.this.txnToRecord = txn;
      descriptionField.setText(txn.getDescription());
      dateField.setText(mdGUI.getPreferences().getShortDateFormatter().format(txn.getDateInt()));
      amountField.setText(txn.getAccount().getCurrencyType().formatFancy(txn.getValue(), prefs.getDecimalChar()));
      setAccountLabel(accountField, txn.getAccount());
      
      // for category, we need to check whether there's only one split, and then
      // use that split's account. if more than one split, show "split"
      if (txn.getSplitCount() == 1) {
        setAccountLabel(categoryField, txn.getSplit(0).getAccount());
      } else {
        // A transaction with zero splits also lands here and is labelled "split".
        setAccountLabel(categoryField, null);
      }
    }
    
    /**
     * Sets the icon & account name of the label to be the
     * appropriate values for the specified account.  if the specified
     * account is null, then defaults to setting the label to "split"
     */
    private final void setAccountLabel(JLabel label, Account account) {
      if (account != null) {
        label.setText(account.getFullAccountName());
        label.setIcon(mdGUI.getImages().getIconForAccount(account));
      } else {
        label.setText(mdGUI.getStr("split"));
        label.setIcon(null);
      }
    }
  }

  @Override
  public void goneAway() {
    
  }  
}
