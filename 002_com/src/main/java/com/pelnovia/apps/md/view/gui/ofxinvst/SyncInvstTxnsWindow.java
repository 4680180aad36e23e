/*
 * Presents a modal dialog that walks through a sorted list of downloaded investment transactions
 * one at a time and lets the user record, edit or skip each one against the investment account.
 * Selecting an online transaction builds a TxnMatchSet whose kind depends on the transaction's
 * correction action: an exact FI-ID match, a correction or deletion of an already recorded
 * transaction, or a newly built default transaction. The chosen candidate is loaded into a shared
 * InvestTransactionEditor. Recording or skipping removes the online transaction from the list
 * model, reselects the top row and runs the selection logic again. Default transactions are
 * assembled from the downloaded fields as commission, income and security splits, and security
 * subaccounts and currency entries are created when none match.
 */
package com.pelnovia.apps.md.view.gui.ofxinvst;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.OnlineTxn;
import com.pelnovia.apps.md.model.OnlineTxnList;
import com.pelnovia.apps.md.model.ParentTxn;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AccountListModel;
import com.pelnovia.apps.md.view.gui.InvestTransactionEditor;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.OnlineTxnListModel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The dialog is its own listener for button, action and list selection events, and every handler
 * ends in onlineTxnSelected, which reads the list selection and rebuilds txnMatches.
 */
public class SyncInvstTxnsWindow
  extends JDialog
  implements ActionListener, ListSelectionListener
{

  /** The account for which transactions are being downloaded */
  private InvestmentAccount account;

  /** The main GUI instance */
  private PelnoviaGUI mdGUI;

  /** The number of decimals places currently being displayed */
  private int decPlaces;

  /** The OnlineManager used to look up already downloaded transactions */
  private OnlineManager olManager;

  /** A list model containing the transactions */
  private OnlineTxnListModel txnListModel;

  /** The account model for the transaction editor */
  private AccountListModel acctListModel;

  /** The income account model for the transaction editor */
  private AccountListModel incAcctListModel;

  /** The transfer account model for the transaction editor */
  private AccountListModel xfrAcctListModel;

  /** The list showing the downloaded transactions */
  private JList txnList;

  /**
   * The set of existing transactions which have been matched with the currently
   * selected online transaction.
   */
  private TxnMatchSet txnMatches = null;

  /** The transaction editor component */
  private InvestTransactionEditor txnEditor;

  /** The panel holding the transaction editor */
  private JPanel txnPanel;

  /** The action to invoke to record the current transaction */
  private MDAction recordAction;

  /** The action to invoke to delete the current transaction */
  private MDAction deleteAction;

  /**
   * The done button closes the dialog; the accept, accept-all and skip buttons are disabled
   * whenever no online transaction is being handled.
   */
  private JButton doneButton;

  private JButton acceptTxnButton;

  private JButton acceptAllTxnsButton;

  private JButton skipTxnButton;

  /** The decimal separator currently in use */
  private char dec = '.';

  /** The short date format currently in use */
  private CustomDateFormat dateFormat;

  /**
   * Match kinds chosen in onlineTxnSelected; only DEFAULT_MATCH accepts more than one candidate,
   * and each kind sets the label prefix used in computeListItems.
   */
  private static final int DEFAULT_MATCH = 0;
  private static final int EXACT_MATCH = 1;
  private static final int CORRECTION_MATCH = 2;
  private static final int DELETE_MATCH = 3;

  /**
   * Constructs a new transaction sync window for the specified transactions
   * and account
   */
  public SyncInvstTxnsWindow(
    PelnoviaGUI mdGUI,
    Frame parent,
    OnlineTxnList txns,
    InvestmentAccount account,
    OnlineManager olManager)
  {

    // The title is computed before any field is set, which is why makeTitle is static and takes
    // the GUI and account as arguments; the third argument makes the dialog modal.
    super(parent, makeTitle(mdGUI, account), true);

    // The decimal character and short date format are read once here and used by the row renderer
    // and the match labels, so preference changes made while the dialog is open are not picked up.
    this.dec = mdGUI.getMain().getPreferences().getDecimalChar();
    this.olManager = olManager;
    this.mdGUI = mdGUI;
    this.account = account;
    this.dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
    this.decPlaces = account.getCurrencyType().getDecimalPlaces();

    // make sure the transactions are sorted
    txns.sortTransactions();

    // setup the account list models
    this.acctListModel = new AccountListModel(account.getRootAccount());
    // Candidate accounts for the commission and fee split: expense and income accounts.
    acctListModel.setShowExpenseAccounts(true);
    acctListModel.setShowIncomeAccounts(true);
    // Candidate accounts for the income split of dividend and miscellaneous income transactions.
    this.incAcctListModel = new AccountListModel(account.getRootAccount());
    incAcctListModel.setShowIncomeAccounts(true);
    // Candidate accounts for the offsetting split of bank-style transfers.
    this.xfrAcctListModel = new AccountListModel(account.getRootAccount());
    xfrAcctListModel.setShowBankAccounts(true);
    xfrAcctListModel.setShowInvestAccounts(true);
    xfrAcctListModel.setShowIncomeAccounts(true);
    xfrAcctListModel.setShowExpenseAccounts(true);

    // p holds the editor panel above the transaction list, with the button column bp to the list's
    // right.
    JPanel p = new JPanel(new GridBagLayout());
    JPanel bp = new JPanel(new GridBagLayout());
    this.txnPanel = new JPanel(new BorderLayout());

    // create the online transactions list
    this.txnListModel = new OnlineTxnListModel(txns);
    // Processed transactions are removed from this model, and the handlers reselect index 0 to
    // reach the next pending one.
    this.txnList = new JList(txnListModel);
    // The custom renderer paints the date, name and amount of each row.
    txnList.setCellRenderer(new OnlineTxnRenderer());

    // create the actions
    recordAction = new MDAction(mdGUI, "record_txn", "record_txn", this);
    // Both actions send their commands back to this dialog's actionPerformed, where matchesCommand
    // tells them apart.
    deleteAction = new MDAction(mdGUI, "delete_txn", "delete_txn", this);

    // create the transaction panel
    this.txnEditor = new InvestTransactionEditor(mdGUI, account, this, null, true);

    // The skip and accept buttons are driven by the actions, so their labels and commands come
    // from the actions rather than from getStr.
    skipTxnButton = new JButton(deleteAction);
    acceptTxnButton = new JButton(recordAction);
    doneButton = new JButton(mdGUI.getStr("done"));
    acceptAllTxnsButton = new JButton(mdGUI.getStr("accept_all_txns"));

    // The editor panel spans both columns of the first row with no weight, so the list below takes
    // all extra space when the window grows.
    int y = 0;
    p.add(
      txnPanel,
      AwtUtil.getConstraints(0, y++, 0.0f, 0.0f, 2, 1, true, true));

    p.add(
      new JScrollPane(txnList),
      AwtUtil.getConstraints(0, y, 1.0f, 1.0f, 1, 1, true, true));
    p.add(bp, AwtUtil.getConstraints(1, y, 0.0f, 0.0f, 1, 1, true, true));
    y = 0;
    bp.setBorder(new EmptyBorder(0, 10, 0, 0));
    bp.add(
      acceptTxnButton,
      AwtUtil.getConstraints(0, y++, 0.0f, 0.0f, 1, 1, true, false));
    // Blank labels with vertical weight push the skip button toward the middle of the column and
    // the done button to the bottom.
    bp.add(
      new JLabel(" "),
      AwtUtil.getConstraints(0, y++, 0.0f, 1.0f, 1, 1, true, true));
    bp.add(
      skipTxnButton,
      AwtUtil.getConstraints(0, y++, 0.0f, 0.0f, 1, 1, true, true));
    bp.add(
      new JLabel(" "),
      AwtUtil.getConstraints(0, y++, 0.0f, 1.0f, 1, 1, true, true));
    bp.add(
      doneButton,
      AwtUtil.getConstraints(0, y++, 0.0f, 0.0f, 1, 1, true, false));
    p.setBorder(new EmptyBorder(10, 10, 10, 10));

    // set up a key binding for the "R" key
    p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
      KeyStroke.getKeyStroke(
        KeyEvent.VK_R,
        PelnoviaGUI.ACCELERATOR_MASK),
      "record_txn");
    // The accelerator plus R anywhere in the window fires the same record action as the accept
    // button.
    p.getActionMap().put("record_txn", recordAction);
    p.getActionMap().put("delete_txn", deleteAction);

    // The done and accept-all buttons have plain labels, so actionPerformed recognises them by
    // event source.
    doneButton.addActionListener(this);
    acceptAllTxnsButton.addActionListener(this);

    // add the panel and size the window
    getContentPane().add(p);
    // Initial size is 700 by 350, placed relative to the parent frame.
    AwtUtil.setupWindow(this, 700, 350, parent);

    // The listener is registered before the first selection, so selecting row 0 runs the selection
    // logic through valueChanged.
    txnList.addListSelectionListener(this);
    if (txnListModel.hasMoreTxns()) {
      txnList.setSelectedIndex(0);
    }
    // Also run directly so that an empty list, where no selection event fires, still leaves the
    // editor and buttons disabled.
    onlineTxnSelected();

    validate();
  }

  /**
   * Builds the title as the heading and account name, followed by the online available and ledger
   * balances when the account has them, each formatted with the user's decimal character and
   * separated by semicolons.
   */
  public static String makeTitle(PelnoviaGUI mdGUI, Account acct)
  {
    StringBuffer sb = new StringBuffer();
    sb.append(mdGUI.getStr("online_update_txns_title"));
    sb.append(": " + acct);
    if (acct.hasOnlineAvailBalance()) {
      sb.append("; ");
      sb.append(mdGUI.getStr("ol_avail_bal"));
      sb.append(": ");
      sb.append(
        acct.getCurrencyType().formatFancy(
          acct.getOnlineAvailBalance(),
          mdGUI.getPreferences().getDecimalChar()));
    }
    if (acct.hasOnlineLedgerBalance()) {
      sb.append("; ");
      sb.append(mdGUI.getStr("ol_ledger_bal"));
      sb.append(": ");
      sb.append(
        acct.getCurrencyType().formatFancy(
          acct.getOnlineLedgerBalance(),
          mdGUI.getPreferences().getDecimalChar()));
    }
    return sb.toString();
  }

  /**
   * Ignores intermediate events while the selection is still adjusting, so dragging across rows
   * rebuilds the match set only once the selection settles.
   */
  public void valueChanged(ListSelectionEvent evt)
  {
    if (!evt.getValueIsAdjusting()) {
      onlineTxnSelected();
    }
  }

  /**
   * Record and delete commands are matched by command string through the actions; done and
   * accept-all are matched by event source.
   */
  public void actionPerformed(ActionEvent evt)
  {

    Object src = evt.getSource();
    if (recordAction.matchesCommand(evt)) {
      acceptCurrentTransaction();
    } else if (deleteAction.matchesCommand(evt)) {
      skipCurrentTransaction();
    } else if (src == doneButton) {
      finishUp();
    } else if (src == acceptAllTxnsButton) {
      acceptAllTransactions();
    }
  }

  /**
   * Performs final cleanup and hides the window
   */
  private void finishUp()
  {
    // Releases the three account list models and the editor before hiding; the dialog is only
    // hidden here, not disposed.
    acctListModel.goneAway();
    incAcctListModel.goneAway();
    xfrAcctListModel.goneAway();
    txnEditor.goneAway();
    setVisible(false);
  }

  /**
   * Sets the TxnMatchSet to be used in dealing with the new selected
   * transaction.
   */
  private synchronized void setTxn(TxnMatchSet matches)
  {
    // A null set disables editing and the three action buttons; a non-null set builds its list
    // items, shows the selected candidate and enables the buttons.
    this.txnMatches = matches;
    if (txnMatches == null) {
      txnEditor.setEnabled(false);
      skipTxnButton.setEnabled(false);
      acceptTxnButton.setEnabled(false);
      acceptAllTxnsButton.setEnabled(false);
    } else {
      // Must run before matchSelected: it builds the list items, which sets selectedItem to the
      // first sorted entry, and matchSelected reads that entry.
      txnMatches.getDefaultSelection();
      matchSelected();
      skipTxnButton.setEnabled(true);
      acceptTxnButton.setEnabled(true);
      acceptAllTxnsButton.setEnabled(true);
    }
  }

  /**
   * finds all matches for this transaction
   */
  private TxnMatchSet findMatches(OnlineTxn txn)
  {
    return new TxnMatchSet(txn, null, DEFAULT_MATCH);
  }

  /**
   * Handles the selected online transaction according to its correction action: 0 is a new
   * transaction, 1 a correction and 2 a deletion of a transaction identified by its corrected FI
   * ID. Corrections and deletions whose target is not found in this account, and any unknown
   * action, are discarded with a beep and the next transaction is handled instead.
   */
  private void onlineTxnSelected()
  {
    OnlineTxn txn = (OnlineTxn) txnList.getSelectedValue();
    if (txn == null) {
      setTxn(null);
      return;
    }

    // if no more transactions, just deal with that...
    if (!txnListModel.hasMoreTxns()) {
      setTxn(null);
      return;
    }

    // if it is new, use an already recorded transaction with the same ID or create a new one
    else if (txn.getCorrectionAction() == 0) {
      // A new download whose FI transaction ID is already recorded in this account is offered as
      // an exact match instead of creating a duplicate.
      AbstractTxn txnMatch =
        olManager.findTxnByFIID(
          txn.getFITxnId(),
          txn.getProtocolType(),
          account);
      if (txnMatch != null) {
        setTxn(new TxnMatchSet(txn, txnMatch, EXACT_MATCH));
      } else {
        setTxn(findMatches(txn));
      }
    }

    // if it is a correction, make sure the corrected transaction is available
    else if (txn.getCorrectionAction() == 1) {
      // A correction looks up the transaction it replaces by the corrected FI ID, not by its own
      // ID.
      AbstractTxn txnMatch =
        olManager.findTxnByFIID(
          txn.getCorrectedFITxnID(),
          txn.getProtocolType(),
          account);
      if (txnMatch == null) {
        // remove it from the list and move on
        mdGUI.beep();
        // Discards the unusable correction and moves on to whatever is now first.
        txnListModel.removeTxn(txn);
        // Selecting a different row fires valueChanged, which re-enters this method; when row 0 is
        // already selected or the list is empty, the method calls itself directly, ending at
        // setTxn(null) once nothing remains.
        if (txnListModel.hasMoreTxns() && txnList.getSelectedIndex() != 0) {
          txnList.setSelectedIndex(0);
        } else {
          onlineTxnSelected();
        }
      } else {
        // allow the user to correct the transaction
        setTxn(new TxnMatchSet(txn, txnMatch, CORRECTION_MATCH));
      }
    }

    // if it is a delete, make sure the transaction to delete is available
    else if (txn.getCorrectionAction() == 2) {
      AbstractTxn txnMatch =
        olManager.findTxnByFIID(
          txn.getCorrectedFITxnID(),
          txn.getProtocolType(),
          account);
      // Same handling as an unmatched correction: the delete request is dropped when its target is
      // not in this account.
      if (txnMatch == null) {
        // just remove this from the txn list
        mdGUI.beep();
        txnListModel.removeTxn(txn);
        if (txnListModel.hasMoreTxns() && txnList.getSelectedIndex() != 0) {
          txnList.setSelectedIndex(0);
        } else {
          onlineTxnSelected();
        }
      } else {
        setTxn(new TxnMatchSet(txn, txnMatch, DELETE_MATCH));
      }
    } else {
      // transaction type not supported yet, but just mark it as completed
      System.err.println(
        "Error: unknown correction type: " + txn.getCorrectionAction());
      mdGUI.beep();
      // Removing before recursing shrinks the list by one on each pass, so the recursion ends.
      txnListModel.removeTxn(txn);
      onlineTxnSelected();
    }
  }

  /**
   * Repeats the accept step until the list model reports no pending transactions, each pass
   * recording the current candidate and loading the next.
   */
  private synchronized void acceptAllTransactions()
  {
    while (txnListModel.hasMoreTxns()) {
      acceptCurrentTransaction();
    }
  }

  /**
   * Records the current candidate through its match set, then moves to the top row, where the next
   * pending entry sits after removal.
   */
  private synchronized void acceptCurrentTransaction()
  {
    if (txnMatches != null) {
      txnMatches.record();
    }
    if (txnListModel.hasMoreTxns()) {
      txnList.setSelectedIndex(0);
    }
    // Called directly because reselecting an index that is already selected fires no selection
    // event.
    onlineTxnSelected();
  }

  /**
   * Called to refresh the current list of matches for display
   */
  private synchronized void matchSelected()
  {
    // if it is not null, show the selected match in the editor
    if (txnMatches != null) {
      txnMatches.matchSelected();
    }
  }

  /**
   * Drops the current online transaction without recording anything and advances the same way as
   * acceptCurrentTransaction.
   */
  private synchronized void skipCurrentTransaction()
  {
    if (txnMatches != null) {
      txnMatches.skip();
    }
    if (txnListModel.hasMoreTxns()) {
      txnList.setSelectedIndex(0);
    }
    onlineTxnSelected();
  }

  /**
   * One entry of the match list: the label the combo box shows through toString, and the existing
   * or newly built transaction it stands for.
   */
  private class TxnMatchItem
  {

    String label;
    AbstractTxn txn;

    TxnMatchItem(String label, AbstractTxn txn)
    {
      this.label = label;
      this.txn = txn;
    }

    public String toString()
    {
      return label;
    }

  }

  /**
   * Lightweight AWT component reused for every row: getListCellRendererComponent stores the row's
   * transaction and selection flag, setBounds stores the cell size, and paint draws from those
   * fields.
   */
  private class OnlineTxnRenderer extends Component implements ListCellRenderer
  {

    private OnlineTxn txn = null;

    private boolean isSelected = false;

    private boolean isFocused = false;

    /**
     * Font metrics and the date column width are computed on the first paint and reused for all
     * later rows.
     */
    private FontMetrics fm = null;
    private int dateWidth;
    private int maxDescent;
    private int x = 0;
    private int y = 0;
    private int w = 0;
    private int h = 0;

    OnlineTxnRenderer()
    {
    }

    /**
     * A fixed preferred size makes every row 20 pixels high.
     */
    public Dimension getPreferredSize()
    {
      return new Dimension(50, 20);
    }

    public void setBounds(int x, int y, int w, int h)
    {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }

    public void paint(Graphics g)
    {

      if (fm == null) {
        fm = g.getFontMetrics();
        maxDescent = fm.getMaxDescent();
        // The date column width is the width of today's date in the short format plus a 15-pixel
        // gap before the name.
        dateWidth =
          fm.stringWidth(dateFormat.format(new Date()))
            + 15;
      }

      // Selected rows get a light gray background, others white.
      Color bg = isSelected ? Color.lightGray : Color.white;
      Color fg = Color.black;

      // fill background
      g.setColor(bg);
      g.fillRect(0, 0, w, h);

      // draw content
      g.setColor(fg);

      int datePosted = txn.getDatePostedInt();
      // A posted date at or below this threshold is treated as missing, and the initiated date is
      // shown instead.
      if (datePosted <= 19710101) {
        datePosted = txn.getDateInitiatedInt();
      }
      g.drawString(
        dateFormat.format(datePosted),
        x + 3,
        h - maxDescent);
      // Text baselines sit maxDescent above the bottom edge so descenders stay inside the row.
      g.drawString(txn.getName(), x + dateWidth, h - maxDescent);

      String amtStr = account.getCurrencyType().format(txn.getTotalAmount(), dec);
      int amtWidth = fm.stringWidth(amtStr);
      g.setColor(bg);
      // Repaints the background under the right-aligned amount so a long name running into that
      // area does not show through the figures.
      g.fillRect(w - (amtWidth + 10), 0, amtWidth + 10, h);
      g.setColor(fg);
      // The amount is right-aligned with a 3-pixel margin and formatted in the investment
      // account's currency with the user's decimal character.
      g.drawString(amtStr, x + w - (amtWidth + 3), h - maxDescent);
      g.setColor(Color.lightGray);
      // A one-pixel separator line is drawn along the bottom of each row.
      g.drawLine(0, h - 1, w, h - 1);
    }

    /**
     * Returns this same instance for every row after storing that row's data, which paint then
     * reads.
     */
    public Component getListCellRendererComponent(
      JList list,
      Object val,
      int index,
      boolean isSelected,
      boolean isFocused)
    {
      txn = (OnlineTxn) val;
      this.isSelected = isSelected;
      this.isFocused = isFocused;
      return this;
    }

  }

  /**
   * This class maintains the TxnMatchSet for a selected online transaction...
   * It is responsible for creating transaction matches and other default
   * choices as well as for seeing if a transaction matches the existing
   * transactions.
   */
  private class TxnMatchSet extends AbstractListModel implements ComboBoxModel
  {

    /**
     * Candidates above this level count as a likely match in getDefaultSelection and in the
     * best-match label.
     */
    private static final int AUTO_MATCH_THRESHOLD = 50;

    /**
     * Matches and levels are held in these vectors while being added and in the arrays below once
     * sorted; addMatch and sortByMatchLevel convert between the two, so exactly one pair is
     * non-null at any time.
     */
    private Vector matchVect = new Vector();
    private Vector matchLevelVect = new Vector();

    /**
     * Sorted by descending match level with ties broken by earlier date, and kept parallel to
     * matchLevels.
     */
    private AbstractTxn[] matches = null;

    private int[] matchLevels = null;

    /**
     * Labelled entries parallel to matches, rebuilt on demand after addMatch clears them.
     */
    private TxnMatchItem[] listItems = null;
    /**
     * One of the four match kinds; it fixes how labels are built and whether more than one
     * candidate may be added.
     */
    private int matchType;

    /**
     * The downloaded transaction this set resolves; record and skip remove it from the list model.
     */
    private OnlineTxn onlineTxn;
    /**
     * Set by computeListItems to the first item and changed by the combo box; matchSelected and
     * record read its transaction.
     */
    private TxnMatchItem selectedItem = null;

    /**
     * Shorthand for a set that has no existing transaction to match.
     */
    TxnMatchSet(OnlineTxn onlineTxn)
    {
      this(onlineTxn, null, DEFAULT_MATCH);
    }

    /**
     * Every set starts with one candidate at level 101, above the 0 to 100 range that addMatch
     * enforces for later candidates, so it sorts first: the matched existing transaction when one
     * is given, otherwise a newly built default transaction.
     */
    TxnMatchSet(
      OnlineTxn onlineTxn,
      AbstractTxn matchedTxn,
      int matchType)
    {

      this.onlineTxn = onlineTxn;
      this.matchType = matchType;
      if (matchedTxn != null) {
        // if we have matched an existing transaction, create the list of matches now
        addMatch(matchedTxn, 101);
      } else {
        // create the default transaction by guessing the transfer type
        addMatch(createDefaultNewTxn(onlineTxn), 101);
      }
    }

    /**
     * Builds an unsaved ParentTxn for the investment account, using the initiated date for both
     * date arguments and carrying the online name and investment transaction type, then fills in
     * its splits through setupTxn.
     */
    private ParentTxn createDefaultNewTxn(OnlineTxn olTxn)
    {
      olTxn.getMemo();
      int date = olTxn.getDateInitiatedInt();
      ParentTxn ptxn =
        new ParentTxn(
          date,
          date,
          System.currentTimeMillis(),
          "",
          account,
          olTxn.getName(),
          olTxn.getInvestTxnType(),
          -1,
          (byte) 40);

      // set the type, and set the correct num shares, etc.
      setupTxn(ptxn, olTxn);

      return ptxn;
    }

    /**
     * Resolves an OFX security ID to a subaccount of this investment account in three steps: a
     * subaccount whose security has the same ID under the same scheme; a security in the root
     * currency table with that ID, which gets a new subaccount; otherwise a new security and
     * subaccount. The last two steps change the account and currency table as soon as a default
     * transaction is built, before anything is recorded.
     */
    private Account findSecurityByID(String securityID, String securityIDType)
    {
      securityID = securityID.trim();
      securityIDType = securityIDType.trim();
      // A blank ID after trimming returns null, so no security part is added.
      if (securityID.length() <= 0) {
        return null;
      }

      // start by looking for the security in this investment account's subaccounts
      Enumeration subAccounts = account.getSubAccounts();
      while (subAccounts.hasMoreElements()) {

        Account subacct = (Account) subAccounts.nextElement();
        CurrencyType curr = subacct.getCurrencyType();
        String secID = curr.getIDForScheme(securityIDType);
        if (secID != null && secID.equals(securityID)) {
          return subacct;
        }
      }

      CurrencyTable ctable = account.getRootAccount().getCurrencyTable();

      // look through the securities in the global currency table
      Enumeration currencies = ctable.getAllValues();
      while (currencies.hasMoreElements()) {

        CurrencyType curr = (CurrencyType) currencies.nextElement();
        // Only currency table entries whose type code is 1 are considered.
        if (curr.getCurrencyType() != 1) {
          continue;
        }

        String existingID = curr.getIDForScheme(securityIDType);
        if (existingID != null && existingID.equals(securityID)) {
          // found a match!
          SecurityAccount secAcct =
            new SecurityAccount(curr.getName(), -1, curr, null, null, account);
          account.addSubAccount(secAcct);
          return secAcct;
        }
      }

      // Naming example: scheme "CUSIP" with ID "123456" gives the currency name "^123456", the
      // symbol "CUSIP:123456" and the subaccount name "CUSIP-123456".
      String secID = securityID;
      if (secID == null || secID.trim().length() <= 0) {
        secID = securityIDType + "-" + securityID;
      }
      secID = "^" + secID;

      // add a new security
      CurrencyType curr =
        new CurrencyType(
          -1,
          secID,
          securityIDType + ":" + securityID, //symbol
          1.0, //ref rate
          4, //decimal places
          "",
          mdGUI.getStr("shares"),
          "",
          Util.getStrippedDateInt(),
          1,
          ctable);
      // Registering the ID under its scheme lets the currency-table search above find this
      // security on later downloads.
      curr.setIDForScheme(securityIDType, securityID);
      ctable.addCurrencyType(curr);

      // create a new subaccount for the new security
      SecurityAccount secAcct =
        new SecurityAccount(
          securityIDType + "-" + securityID,
          -1,
          curr,
          null,
          null,
          account);

      account.addSubAccount(secAcct);
      return secAcct;
    }

    /**
     * Fills in a default ParentTxn from the online transaction. Types mapped to null are left with
     * no splits, and bank-style transfers get a single offsetting split and stop there. For the
     * rest, the fee, income and security parts are added in that order, with totalAmount adjusted
     * along the way.
     */
    private void setupTxn(ParentTxn txn, OnlineTxn olTxn)
    {
      String txnType = getTransactionType(olTxn);
      if (txnType == null) {
        return;
      }

      String fiTxnID = olTxn.getFITxnId();

      txn.setDescription(olTxn.getMemo());
      txn.setTransferType(txnType);
      if (fiTxnID != null && fiTxnID.trim().length() > 0) {
        txn.setFiTxnId(olTxn.getProtocolType(), olTxn.getFITxnId().trim());
      }

      long totalAmount = olTxn.getTotalAmount();
      // Bank-style transfers use the posted date and check number and post the negated online
      // amount to the default transfer account.
      if (txnType.equals("xfrtp_bank")) {
        txn.setDate(olTxn.getDatePosted());
        txn.setCheckNumber(olTxn.getCheckNum());
        SplitTxn bankSplit =
          new SplitTxn(
            txn,
            -olTxn.getAmount(),
            -olTxn.getAmount(),
            1.0,
            xfrAcctListModel.getDefaultAccount(),
            olTxn.getName(),
            -1,
            (byte) 40);
        txn.addSplit(bankSplit);
        return;
      }

      // add the commission part
      long commissionAmount =
        olTxn.getCommission()
          + olTxn.getTaxes()
          + olTxn.getFees()
          + olTxn.getLoad();
      // Commission, taxes, fees and load are combined into one split to the default expense or
      // income account, flagged as the commission part.
      if (commissionAmount != 0) {
        SplitTxn feeSplit =
          new SplitTxn(
            txn,
            0,
            0,
            1.0,
            null,
            olTxn.getMemo(),
            -1,
            (byte) 40);
        feeSplit.setAccount(acctListModel.getDefaultAccount());
        feeSplit.setAmount(commissionAmount, commissionAmount);
        txn.addSplit(feeSplit);
        TxnUtil.setCommissionPart(feeSplit);
      }

      // adjust the total amount by the commission
      if (olTxn.getOFXTxnType().startsWith("SELL")
        || olTxn.getOFXTxnType().equals("INVEXPENSE")
        || (olTxn.getOFXTxnType().equals("TRANSFER")
          && olTxn.getTransferDirection().equals("IN"))) {
        // Sells, investment expenses and inbound transfers have the commission taken out of the
        // total, and all others have it added. For example, a total of 100000 with 995 in fees
        // becomes 99005 for a sale and 100995 for a purchase.
        totalAmount -= commissionAmount;
      } else {
        totalAmount += commissionAmount;
      }

      // Income-type transfers post the absolute total as a negative amount to the default income
      // account, flagged as the income part.
      if (txnType.equals("xfrtp_dividend")
        || txnType.equals("xfrtp_dividendxfr")
        || txnType.equals("xfrtp_miscincexp")) {
        // add the income part
        SplitTxn incSplit =
          new SplitTxn(
            txn,
            0,
            0,
            1.0,
            null,
            olTxn.getMemo(),
            -1,
            (byte) 40);
        incSplit.setAccount(incAcctListModel.getDefaultAccount());
        incSplit.setAmount(-Math.abs(totalAmount), -Math.abs(totalAmount));
        txn.addSplit(incSplit);
        TxnUtil.setIncomePart(incSplit);
        // A reinvested dividend keeps its total as the cost of the shares bought below; other
        // income leaves no amount for the security part.
        if (!olTxn.getOFXTxnType().equals("REINVEST")) {
          totalAmount = 0; // else we should keep the amount
        }
      }

      // A null result from a blank security ID means no security part is added.
      Account secAcct =
        findSecurityByID(olTxn.getSecurityID(), olTxn.getSecurityIDType());
      if (secAcct != null) {
        if (Main.DEBUG) {
          System.err.println("security: " + secAcct);
        }
        // add the security part
        long units = secAcct.getCurrencyType().parse(olTxn.getNumShares(), '.');
        // The share count is parsed with '.' as the decimal separator, whatever the user's
        // preference, at the security's decimal places. Sells force negative units and amount,
        // buys and reinvestments force positive ones, and other types keep their signs.
        if (olTxn.getOFXTxnType().startsWith("SELL")) {
          units = -Math.abs(units);
          totalAmount = -Math.abs(totalAmount);
        } else if (olTxn.getOFXTxnType().startsWith("BUY")) {
          units = Math.abs(units);
          totalAmount = Math.abs(totalAmount);
        } else if (olTxn.getOFXTxnType().equals("REINVEST")) {
          units = Math.abs(units);
          totalAmount = Math.abs(totalAmount);
        }

        // The price is the share price plus markup minus markdown, so "10.50" with a markup of
        // "0.05" gives 10.55. It is then converted with getRawRate between the security currency
        // and the account currency.
        double price = StringUtils.parseRate(olTxn.getSharePrice(), '.');
        String markupStr = olTxn.getMarkUp();
        if (markupStr.trim().length() > 0) {
          price += StringUtils.parseRate(markupStr, '.');
        }
        String markdownStr = olTxn.getMarkDown();
        if (markdownStr.trim().length() > 0) {
          price -= StringUtils.parseRate(markdownStr, '.');
        }
        price =
          CurrencyUtil.getRawRate(
            secAcct.getCurrencyType(),
            txn.getAccount().getCurrencyType(),
            price);

        SplitTxn secSplit =
          new SplitTxn(
            txn,
            0,
            0,
            1.0,
            secAcct,
            olTxn.getMemo(),
            -1,
            (byte) 40);
        secSplit.setAccount(secAcct);
        // Units, price and total are set together on the security split.
        secSplit.setAmount(units, price, totalAmount);
        txn.addSplit(secSplit);
        TxnUtil.setSecurityPart(secSplit);
        if (Main.DEBUG) {
          System.err.println("security split: " + secSplit);
        }
      }

    }

    /**
     * Maps the OFX transaction type to a transfer type; returns null for
     * unsupported types and "xfrtp_bank" for unknown ones.
     */
    private String getTransactionType(OnlineTxn olTxn)
    {
      // Upper-casing makes the type comparisons below case-insensitive; a SHORT position turns
      // every buy, sell and option closure into a short cover.
      String type = olTxn.getOFXTxnType().toUpperCase();
      boolean shortPos = olTxn.getPositionType().equalsIgnoreCase("SHORT");
      if (type.equals("SPLIT")) { // stock split
        return null;
      } else if (type.equals("SELLSTOCK")) { // sell stock
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      } else if (type.equals("SELLOTHER")) { // sell other
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      } else if (type.equals("SELLOPT")) { // sell options
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      } else if (type.equals("SELLMF")) { // sell mutual funds
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      } else if (type.equals("SELLDEBT")) { // sell debt
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      } else if (type.equals("RETOFCAP")) { // return of capital
        return "xfrtp_dividend";
      } else if (type.equals("REINVEST")) { // reinvest dividends
        return "xfrtp_dividend";
      } else if (type.equals("MARGININTEREST")) { // margin interest
        return "xfrtp_dividend";
      } else if (type.equals("JRNLSEC")) { // journal security
        // journal security transaction -- transfer between sub accounts
        return null;
      } else if (type.equals("JRNLFUND")) { // journal fund
        return "xfrtp_bank";
      } else if (type.equals("INVEXPENSE")) {
        return "xfrtp_miscincexp";
      } else if (type.equals("INCOME")) {
        return "xfrtp_miscincexp";
      } else if (type.equals("CLOSUREOPT")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      } else if (type.equals("BUYSTOCK")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      } else if (type.equals("BUYOTHER")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      } else if (type.equals("BUYOPT")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      } else if (type.equals("BUYMF")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      } else if (type.equals("BUYDEBT")) {
        return shortPos ? "xfrtp_shortcover" : "xfrtp_buysell";
      }
      return "xfrtp_bank";
    }

    // COMBO BOX MODEL REQUIREMENTS
    public Object getSelectedItem()
    {
      // Builds the list items on first use, which also picks the initial selection.
      if (selectedItem == null) {
        computeListItems();
      }
      return selectedItem;
    }

    /**
     * The combo box passes back one of the TxnMatchItem entries.
     */
    public void setSelectedItem(Object item)
    {
      this.selectedItem = (TxnMatchItem) item;
    }

    // LIST MODEL REQUIREMENTS
    public synchronized int getSize()
    {
      // Sorting on first use turns the collected vectors into the match arrays.
      if (matches == null) {
        sortByMatchLevel();
      }
      return matches.length;
    }

    /**
     * The sorted arrays and labels are both built on demand, so candidates added through addMatch
     * appear on the next read.
     */
    public synchronized Object getElementAt(int index)
    {
      if (matches == null) {
        sortByMatchLevel();
      }
      if (listItems == null) {
        computeListItems();
      }
      return listItems[index];
    }

    /**
     * Rebuilds a label for every candidate after resorting. In DEFAULT_MATCH, index 0 is labelled
     * as a new transaction, index 1 as the best match when its level reaches the threshold, and
     * the rest as possible matches; the other kinds prefix every entry with their own label.
     */
    private synchronized void computeListItems()
    {
      // set the selected item to null... it will be set below appropriately
      selectedItem = null;
      sortByMatchLevel();
      listItems = new TxnMatchItem[matches.length];
      for (int i = 0; i < listItems.length; i++) {
        String prefix = "";
        switch (matchType) {
          case DEFAULT_MATCH :
            if (i == 0) {
              listItems[i] =
                new TxnMatchItem(
                  mdGUI.getStr("olb_new_txn"),
                  matches[i]);
            } else if (i == 1 && matchLevels[i] >= AUTO_MATCH_THRESHOLD) {
              listItems[i] =
                new TxnMatchItem(
                  mdGUI.getStr("olb_best_match") + ": " + getTxnString(matches[i]),
                  matches[i]);
            } else {
              listItems[i] =
                new TxnMatchItem(
                  mdGUI.getStr("olb_possible_match")
                    + ": "
                    + getTxnString(matches[i]),
                  matches[i]);
            }
            break;

          case EXACT_MATCH :
            // exactly matching transaction was found
            listItems[i] =
              new TxnMatchItem(
                mdGUI.getStr("olb_exact_match") + ": " + getTxnString(matches[i]),
                matches[i]);
            break;

          case CORRECTION_MATCH :
            // if it needs to be corrected, don't offer anything else
            listItems[i] =
              new TxnMatchItem(
                mdGUI.getStr("olb_correction_to") + ": " + getTxnString(matches[i]),
                matches[i]);
            break;

          case DELETE_MATCH :
            // if it needs to be deleted, don't offer anything else
            listItems[i] =
              new TxnMatchItem(
                mdGUI.getStr("olb_delete_txn") + ": " + getTxnString(matches[i]),
                matches[i]);
            break;

          default :
            // something wrong here
            listItems[i] =
              new TxnMatchItem("??? - " + getTxnString(matches[i]), matches[i]);
            break;

        }

        // After the loop the selection is the first item, or null when there are no candidates.
        if (selectedItem == null) {
          selectedItem = listItems[i];
        }

      }
    }

    /**
     * Scans the candidates after the first in sorted order and returns the first whose level
     * exceeds the threshold, falling back to the first item; with only the constructor's
     * candidate, the result is item 0.
     */
    public TxnMatchItem getDefaultSelection()
    {
      if (listItems == null) {
        computeListItems();
      }
      for (int i = 1; i < matches.length; i++) {
        if (matchLevels[i] > AUTO_MATCH_THRESHOLD) {
          return listItems[i];
        }
      }
      return listItems[0];
    }

    /**
     * Label text: the short date, the value in the account currency, the description and, when the
     * parent has a security part, the security subaccount name, separated by two spaces.
     */
    private String getTxnString(AbstractTxn txn)
    {
      if (txn == null) {
        return "<null>";
      }
      StringBuffer sb = new StringBuffer(40);
      sb.append(dateFormat.format(txn.getDateInt()));
      sb.append("  ");
      sb.append(account.getCurrencyType().format(txn.getValue(), dec));
      sb.append("  ");
      sb.append(txn.getDescription());

      SplitTxn secSplit = TxnUtil.getSecurityPart(txn.getParentTxn());
      if (secSplit != null) {
        sb.append("  ");
        sb.append(secSplit.getAccount().getAccountName());
      }

      return sb.toString();
    }

    /**
     * Replaces the editor panel's contents with the editor loaded with the selected candidate's
     * parent transaction, or with a centred unsupported-transaction notice when there is none;
     * validate and repaint here act on the enclosing dialog.
     */
    synchronized void matchSelected()
    {
      ParentTxn currentTxn = null;
      if (selectedItem.txn != null) {
        currentTxn = (ParentTxn) selectedItem.txn.getParentTxn();
      }

      // show the editor panel and set the currently selected transaction
      txnPanel.removeAll();
      if (currentTxn == null) {
        txnPanel.add(
          new JLabel(mdGUI.getStr("invst_unsprtd_txn"), SwingConstants.CENTER),
          BorderLayout.CENTER);
      } else {
        if (currentTxn != null) {
          txnEditor.editTxn(currentTxn);
          repaint();
        }
        txnPanel.add(txnEditor, BorderLayout.CENTER);
      }
      validate();
    }

    /**
     * When the editor declines to record, returns early and leaves the online transaction in the
     * list; otherwise, or when there is nothing to record, removes it from the list model.
     */
    synchronized void record()
    {
      ParentTxn currentTxn = null;
      if (selectedItem.txn != null) {
        currentTxn = (ParentTxn) selectedItem.txn.getParentTxn();
      }
      if (currentTxn != null) {
        if (!txnEditor.recordTxn()) {
          return; // didn't work
        }
      }
      txnListModel.removeTxn(onlineTxn);
    }

    /**
     * Removes the online transaction without touching the editor or the account.
     */
    synchronized void skip()
    {
      txnListModel.removeTxn(onlineTxn);
    }

    /**
     * Adds a candidate with its level, first converting the sorted arrays back into vectors if the
     * set was already sorted. Levels of candidates after the first are clamped to 0..100, so a
     * candidate added at 150 is stored at 100 and the initial 101 candidate keeps the top place.
     * Sets of any other kind keep only their first candidate and log a warning instead.
     */
    synchronized void addMatch(AbstractTxn newMatch, int matchLevel)
    {
      // Clearing the labels makes getElementAt and getDefaultSelection rebuild them from the
      // resorted arrays.
      listItems = null; // forces rebuild of the list items array

      if (matchVect == null) {
        matchVect = new Vector(matches.length);
        for (int i = 0; i < matches.length; i++) {
          matchVect.addElement(matches[i]);
        }

        matchLevelVect = new Vector(matchLevels.length);
        for (int i = 0; i < matchLevels.length; i++) {
          matchLevelVect.addElement(new Integer(matchLevels[i]));
        }

        matches = null;
        matchLevels = null;
      }

      if (matchVect.size() > 0) {
        if (matchLevel < 0) {
          matchLevel = 0;
        } else if (matchLevel > 100) {
          matchLevel = 100;
        }
      }

      // do not allow matching multiple items unless we are in an undefined match mode
      if (matchType != DEFAULT_MATCH && matchVect.size() > 0) {
        System.err.println("Warning: tried to match multiple transactions when only one is possible");
        return;
      }
      matchVect.addElement(newMatch);
      matchLevelVect.addElement(new Integer(matchLevel));
    }

    /**
     * Moves pending vector entries into the arrays once, then sorts the arrays in place on every
     * call.
     */
    synchronized void sortByMatchLevel()
    {
      if (matches == null) {
        matches = new AbstractTxn[matchVect.size()];
        matchLevels = new int[matchVect.size()];
        for (int i = matches.length - 1; i >= 0; i--) {
          matches[i] = (AbstractTxn) matchVect.elementAt(i);
          matchLevels[i] = ((Integer) matchLevelVect.elementAt(i)).intValue();
        }
        matchVect = null;
        matchLevelVect = null;
      }
      // now sort the matches...
      quicksortAscending(0, matches.length - 1);
    }

    /**
     * Recursive quicksort over matches and matchLevels; partitionAscending returns the start of
     * the upper part, which is why the right-hand call starts at piv_index and not piv_index + 1.
     */
    private final void quicksortAscending(int first, int last)
    {

      if (first < last) {
        int piv_index = partitionAscending(first, last);
        quicksortAscending(first, piv_index - 1);
        quicksortAscending(piv_index, last);
      }
    }

    /**
     * Puts higher match levels first: a negative result places txn1 before txn2. For example,
     * levels 100 and 60 give -2, so the 100 candidate sorts ahead; equal levels fall back to date,
     * earlier first.
     */
    private final int compare(
      int level1,
      AbstractTxn txn1,
      int level2,
      AbstractTxn txn2)
    {

      if (level1 < level2) {
        return 2;
      } else if (level2 < level1) {
        return -2;
      } else if (txn1.getDateInt() < txn2.getDateInt()) {
        return -1;
      } else if (txn2.getDateInt() < txn1.getDateInt()) {
        return 1;
      }
      return 0;
    }

    /**
     * Hoare-style partition around the middle element's level and transaction, swapping matches
     * and matchLevels together so the two arrays stay parallel.
     */
    private final int partitionAscending(int first, int last)
    {

      int pivotIndex = ((first + last) / 2);
      int pivotLevel = matchLevels[pivotIndex];
      AbstractTxn pivotTxn = matches[pivotIndex];

      while (first <= last) {
        while (compare(
          matchLevels[first],
          matches[first],
          pivotLevel,
          pivotTxn)
          < 0) {
          first++;
        }

        while (compare(
          matchLevels[last],
          matches[last],
          pivotLevel,
          pivotTxn)
          > 0) {

          last--;
        }

        if (first <= last) {
          // swap elements
          int tempLevel = matchLevels[first];
          AbstractTxn tempTxn = matches[first];
          matches[first] = matches[last];
          matchLevels[first] = matchLevels[last];
          matches[last] = tempTxn;
          matchLevels[last] = tempLevel;
          first++;
          last--;
        }
      }
      // Entries from this index to the original last are at or after the pivot in sort order.
      return first;
    }

  }

}
