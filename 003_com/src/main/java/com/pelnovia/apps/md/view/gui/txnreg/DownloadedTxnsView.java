/*
 * Shows one account's downloaded online transactions beside its register and lets the user accept,
 * match or discard each one. Selecting a download runs onlineTxnSelected, which gathers TxnMatch
 * candidates (FI-ID matches, corrections, deletions, scored possible matches, similar past
 * transactions and a new-transaction entry) and passes them to setTxnMatches, which sorts them by
 * score into the combo box. Choosing a match loads a register editor through editMatch, and
 * recording writes the transaction with online IDs stamped by modifyTxn. The register stays
 * read-only from construction until goingAway is called.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.OnlineTxnListModel;
import com.pelnovia.apps.md.view.gui.TxnModifier;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/****************************************************************************
* Handles online banking online transaction matching
****************************************************************************/

public class DownloadedTxnsView implements ActionListener, ListSelectionListener
{
  private static final int AUTO_MATCH_THRESHOLD = 50;
  /**
   * Score for exact, correction and delete matches; it is above the highest possible-match score
   * findMatches can reach (594) and the similar-match ceiling of 170, so such a match sorts first.
   */
  private static final float PERFECT_MATCH_SCORE = 1000.0F;
  /**
   * Number of similar-transaction candidates findSimilarTxns adds before it starts comparing new
   * ones against a held score.
   */
  private static final int MAX_SIMILAR_TXNS = 10;
  /**
   * Enables console tracing in findMatches and onlineTxnSelected; the other traces in this class
   * use Main.DEBUG instead.
   */
  public static boolean DEBUG = false;

  private int decPlaces;
  private PelnoviaGUI mdGUI;
  private AccountBook book;
  private Account account;
  private OnlineManager olManager;
  private OnlineTxnListModel txnListModel;
  private OnlineTxnList olTxns;
  private AccountDetailPanel acctPanel;
  private TxnRegister register;
  private JComboBox matchBox;
  private DefaultComboBoxModel matchModel;
  private JList txnList;
  private RegTxnEditor txnEditor = null;
  private JPanel txnListPanel;
  private JPanel txnEditPanel;
  private MDAction recordAction;
  private MDAction deleteAction;
  private MDAction doneAction;
  private MDAction acceptAllAction;
  private JButton doneButton;
  private JButton acceptTxnButton;
  private JButton acceptAllTxnsButton;
  private JButton deleteTxnButton;
  /**
   * Decimal separator from user preferences, used when formatting amounts for display; downloaded
   * investment values are parsed with '.' instead.
   */
  private char dec = '.';
  private CustomDateFormat dateFormat;

  /**
   * Kinds of TxnMatch; they choose the combo label in toString and what record and modifyTxn do
   * (DELETE removes the matched transaction, CORRECTED stores the corrected FI ID).
   */
  private static final int NO_TXN_MATCH       = 0;
  private static final int SIMILAR_TXN_MATCH  = 1;
  private static final int POSSIBLE_TXN_MATCH = 2;
  private static final int EXACT_TXN_MATCH    = 3;
  private static final int CORRECTED_TXN_MATCH = 4;
  private static final int DELETE_TXN_MATCH = 5;

  public DownloadedTxnsView(PelnoviaGUI mdGUI,
                            AccountDetailPanel acctPanel,
                            TxnRegister register,
                            OnlineTxnList txns,
			    Account account,
			    OnlineManager olManager)
  {
    this.book       = account.getBook();
    this.acctPanel  = acctPanel;
    this.register   = register;
    this.olManager  = olManager;
    this.mdGUI      = mdGUI;
    this.account    = account;
    this.olTxns     = txns;

    dec = mdGUI.getMain().getPreferences().getDecimalChar();
    this.dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();

    this.decPlaces = account.getCurrencyType().getDecimalPlaces();

    // The downloaded list is sorted in place before the list model wraps it, so rows appear in
    // that order.
    txns.sortTransactions();

    txnListPanel = new JPanel(new GridBagLayout());
    txnEditPanel = new JPanel(new BorderLayout());
    matchModel = new DefaultComboBoxModel();
    matchBox = new JComboBox(matchModel);

    // The model wraps the same list object that skipCurrentTransaction also edits directly through
    // olTxns.
    txnListModel = new OnlineTxnListModel(txns);
    txnList      = new JList(txnListModel);
    txnList.setCellRenderer(new OnlineTxnRenderer());
    txnList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // Each action uses its command string both as key and as the action-map name bound below, and
    // reports to actionPerformed, which tells them apart with matchesCommand.
    recordAction   = new MDAction(mdGUI, "record_txn", "record_txn", this);
    deleteAction   = new MDAction(mdGUI, "delete_txn", "delete_txn", this);
    doneAction     = new MDAction(mdGUI, "done", "done", this);
    acceptAllAction = new MDAction(mdGUI, "accept_all_txns", "accept_all_txns", this);

    doneButton            = new JButton(doneAction);
    deleteTxnButton       = new JButton(deleteAction);
    acceptTxnButton       = new JButton(recordAction);
    acceptAllTxnsButton   = new JButton(acceptAllAction);

    int y = 0;
    JPanel bp = new JPanel(new GridBagLayout());
    // Only the list row grows vertically; the match box, editor panel and button row stretch
    // horizontally beneath it.
    txnListPanel.add(new JScrollPane(txnList), GridC.getc(0,0).wxy(1.0F, 1.0F).fillboth().insets(6, 12, 0, 12));
    txnListPanel.add(matchBox,     GridC.getc(0,1).wx(1.0F).fillx().insets(6, 12, 6, 12));
    txnListPanel.add(txnEditPanel, GridC.getc(0,2).wx(1.0F).fillx().insets(6, 12, 6, 12));
    txnListPanel.add(bp,           GridC.getc(0,3).wx(1.0F).fillx());

    y = 0;
    bp.add(doneButton,        GridC.getc(0,0).insets(6, 12, 6, 6));
    // The flexible strut pushes delete and record to the right edge, leaving done on the left.
    bp.add(Box.createHorizontalStrut(0),
                              GridC.getc(1,0).wx(1.0F));
    bp.add(deleteTxnButton,   GridC.getc(2,0).insets(6, 6, 6, 6));
    bp.add(acceptTxnButton,   GridC.getc(3,0).insets(6, 6, 6, 12));

    // The register is locked while downloads are reviewed; goingAway unlocks it.
    register.setEditable(false);

    // Accelerator-R records and accelerator-D skips the current download whenever the window has
    // focus, through the action-map entries that follow.
    txnListPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK), "record_txn");
    txnListPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), "delete_txn");
    txnListPanel.getActionMap().put("record_txn", recordAction);
    txnListPanel.getActionMap().put("delete_txn", deleteAction);

    matchBox.addActionListener(this);
    txnList.addListSelectionListener(this);
    
    // Selecting the first row may already trigger valueChanged; the direct call below still runs
    // so an empty list, where no selection event fires, gets its matches cleared and buttons
    // disabled.
    if(txnListModel.hasMoreTxns()) {
	txnList.setSelectedIndex(0);
    }
    onlineTxnSelected();
  }

  public synchronized boolean goingAway() {
    // Tells the account its downloaded list changed and reopens the register for editing; the
    // result is always true.
    account.downloadedTxnsUpdated();
    register.setEditable(true);
    return true;
  }

  /****************************************************************************
    Retrieves the GUI component
  ****************************************************************************/

  public JPanel getComponent() {
    return txnListPanel;
  }

  /****************************************************************************
  ****************************************************************************/

  public JButton getDefaultButton() {
    return acceptTxnButton;
  }

  /****************************************************************************
    Make the title for the specified account.
  ****************************************************************************/

  public static String makeTitle(PelnoviaGUI mdGUI,
                                 Account acct)
  {
    // Balances are appended only when the download reported them, each formatted in the account's
    // currency with the user's decimal char.
    OnlineTxnList txns = acct.getDownloadedTxns();
    StringBuffer sb = new StringBuffer();
    sb.append(mdGUI.getStr("online_update_txns_title"));
    sb.append(": " + acct);

    if(txns.hasOnlineAvailBalance()) {
      sb.append("; ");
      sb.append(mdGUI.getStr("ol_avail_bal"));
      sb.append(": ");
      sb.append(acct.getCurrencyType().formatFancy(txns.getOnlineAvailBalance(), mdGUI.getPreferences().getDecimalChar()));
    }

    if(txns.hasOnlineLedgerBalance()) {
      sb.append("; ");
      sb.append(mdGUI.getStr("ol_ledger_bal"));
      sb.append(": ");
      sb.append(acct.getCurrencyType().formatFancy(txns.getOnlineLedgerBalance(), mdGUI.getPreferences().getDecimalChar()));
    }

    return sb.toString();
  }

  public void valueChanged(ListSelectionEvent evt) {
    // Intermediate events while the selection is still moving are ignored, so matching runs once
    // per settled selection.
    if(!evt.getValueIsAdjusting()) onlineTxnSelected();
  }

  /****************************************************************************
    ActionListener. Handles actions on the buttons.
  ****************************************************************************/

  public void actionPerformed(ActionEvent evt)
  {
    // Button actions are identified by command string; the combo box and the accept-all button by
    // event source.
    Object src = evt.getSource();
    if(recordAction.matchesCommand(evt)) {
      acceptCurrentTransaction();
    } else if(deleteAction.matchesCommand(evt)) {
      skipCurrentTransaction();
    } else if(doneAction.matchesCommand(evt)) {
      acctPanel.hideOnlineTxns();
    } else if(src == matchBox) {
      matchSelected();
    } else if(src == acceptAllTxnsButton) {
      acceptAllTransactions();
    }
  }

  /****************************************************************************
    Take a check num string like 000000000123 and change it to just 123.
  ****************************************************************************/

  private String getNiceCheckNum(String chkNum) {
    // Null becomes empty and the text is trimmed; only strings StringUtils.isInteger accepts and
    // that start with '0' are reparsed, so "0" stays "0" and "A012" is unchanged. Digits too long
    // for int make parseInt throw, and the trimmed text is kept after a warning.
    if(chkNum == null) return "";
    chkNum = chkNum.trim();
    if(chkNum.startsWith("0") && StringUtils.isInteger(chkNum)) {
      try                     { chkNum = String.valueOf(Integer.parseInt(chkNum)); }
      catch (Exception e)     { System.err.println("Warning: incorrectly formatted number: "+chkNum); }
    }
    return chkNum;
  }

  /****************************************************************************
  ****************************************************************************/

  private synchronized void setTxnMatches(ArrayList matches) {
    // A null list counts as no matches, which empties the combo box and disables the accept
    // buttons and the delete action.
    if(matches == null) matches = new ArrayList();
    // TxnMatch.compareTo orders by descending score, so the best candidate comes first and the
    // new-transaction entry at -100 sits below every candidate scored above it.
    Collections.sort(matches);

    TxnMatch defaultMatch = null;

    // The default is the last entry flagged isDefault, or else the first, highest-scoring one;
    // e.g. scores 1000 (exact, default), 478 and -100 preselect the exact match.
    for(int i=0; matches != null && i<matches.size(); i++) {
      TxnMatch match = ((TxnMatch)matches.get(i));
      if(Main.DEBUG) System.err.println(match.toDetailedString());
      if(match.isDefault) defaultMatch = match;
      if(defaultMatch == null) defaultMatch = match;
    }

    // The model is refilled after the default is chosen; selecting it and calling matchSelected
    // loads that match into the editor.
    matchModel.removeAllElements();
    for(int i=0; matches != null && i<matches.size(); i++) {
      matchModel.addElement(matches.get(i));
    }

    if(defaultMatch != null) {
      matchBox.setSelectedItem(defaultMatch);
    } else {
      matchBox.setSelectedItem(null);
    }
    matchSelected();

    // With candidates the combo and buttons are enabled; with none, the editor panel is emptied
    // and txnEditor cleared so no editor from the previous download remains.
    if(matches != null && matches.size() > 0) {
      matchBox.setEnabled(true);
      matchBox.setSelectedItem(defaultMatch);
      deleteTxnButton.setEnabled(true);
      acceptTxnButton.setEnabled(true);
      acceptAllTxnsButton.setEnabled(true);
    } else {
      matchBox.setEnabled(false);
      if(txnEditor != null) {
        txnEditPanel.removeAll();
        txnEditor = null;
      }
      deleteAction.setEnabled(false);
      acceptTxnButton.setEnabled(false);
      acceptAllTxnsButton.setEnabled(false);
    }
  }

  /****************************************************************************
  ****************************************************************************/

  private void findMatches(OnlineTxn txn, ArrayList matches) {
    Account acct = account;
    if(acct == null) return;
    // The new-transaction entry is added first at -100; for investment accounts it is the only
    // candidate this method adds.
    matches.add(new TxnMatch(txn, NO_TXN_MATCH, createDefaultNewTxn(txn), -100.0F));
    if(acct.getAccountType() == Account.AccountType.INVESTMENT) return;
    String fiTxnID = txn.getFITxnId();

    if(DEBUG) System.err.println(" finding matches for ID: "+fiTxnID);

    // A blank FI ID is treated as absent, which skips the FI ID scoring below.
    if(fiTxnID != null && fiTxnID.trim().length() <= 0) fiTxnID = null;
    int postDate = txn.getDatePostedInt();
    // The amount is taken as seen from this account; only register entries with exactly that value
    // are considered.
    long amount = txn.getAmount(acct);
    String fiID = txn.getFIID();
    String payee = txn.getName().trim().toUpperCase();
    String memo = txn.getMemo().trim().toUpperCase();
    // checkNum stays -1 when the download's check number is not an integer, which selects the
    // non-numeric branches of the check comparison.
    int checkNum = -1;
    String checkNumStr = txn.getCheckNum().trim();
    if(StringUtils.isInteger(checkNumStr)) {
      try {
        checkNum = Integer.parseInt(checkNumStr);
      } catch (Exception e) {
      }
    }
    UserPreferences prefs = mdGUI.getPreferences();
    // Days either side of the posted date a register entry may lie and still count; 30 when the
    // setting is absent.
    int onlineDateThreshold = prefs.getIntSetting("net.downloaded_txn_date_window", 30);

    for(AbstractTxn tmpTxn : book.getTransactionSet().getTransactionsForAccount(acct))
    {
      if(tmpTxn.getValue() != amount) continue;

      int dateDiff = Util.calculateDaysBetween(tmpTxn.getDateInt(), postDate);
      if(Math.abs(dateDiff) > onlineDateThreshold) {
        if(DEBUG) System.err.println("  date range mismatch!");
        continue;
      }

      long dayDiff = Math.abs(dateDiff);
      int matchLevel;

      // The base level drops one point per day apart, starting at 55 when dateDiff is negative and
      // at 80 otherwise; e.g. dateDiff 3 gives 77 and -3 gives 52.
      if(dateDiff < 0) {
        matchLevel = (int) (55L-dayDiff);
      } else {
        matchLevel = (int) (80L-dayDiff);
      }

      // FI transaction IDs move the score further than anything else. A differing ID costs 600, or
      // 150 from the same institution, and that is skipped outright unless the protocol type is QIF.
      // A matching ID from the same institution adds 100.
      if(fiTxnID != null) {
	String tmpTxnFI = tmpTxn.getFIID();
	String tmpFITxnID = tmpTxn.getFiTxnId(txn.getProtocolType());
	// Each flag needs both values non-null, so a missing FI ID or stored transaction ID on either
	// side leaves all four false and no adjustment applies.
	boolean sameFI   = tmpTxnFI!=null&&fiID!=null&&(tmpTxnFI.equals(fiID));
	boolean diffFI   = tmpTxnFI!=null&&fiID!=null&&(!tmpTxnFI.equals(fiID));
	boolean sameTxnID = tmpFITxnID!=null&&fiTxnID!=null&&(tmpFITxnID.equals(fiTxnID));
	boolean diffTxnID = tmpFITxnID!=null&&fiTxnID!=null&&(!tmpFITxnID.equals(fiTxnID));
	if(sameFI && diffTxnID) {
	  if(txn.getProtocolType() != OnlineTxn.PROTO_TYPE_QIF) continue;
	  matchLevel -= 150;
	} else if(diffTxnID) {
	  matchLevel -= 600;
        } else if(sameFI&&sameTxnID) {
	  matchLevel += 100;
	}
      }

      // A matching numeric check number replaces the level with a flat 100, discarding the date
      // and FI ID adjustments; a different positive number costs 100, a non-numeric number on
      // either side costs 20, and equal non-numeric text adds 4.
      if(checkNum != -1) {
        if(StringUtils.isInteger(tmpTxn.getCheckNumber())) {
          int tmpCheckNum = -1;
          try {
            tmpCheckNum = Integer.parseInt(tmpTxn.getCheckNumber());
          } catch (Exception e) {
          }
          if(tmpCheckNum == checkNum) {
            matchLevel = 100;
          } else if(tmpCheckNum > 0) {
            matchLevel -= 100;
          }
        } else {
          matchLevel -= 20;
        }
      } else if(StringUtils.isInteger(tmpTxn.getCheckNumber())) {
        matchLevel -= 20;
      } else if(checkNumStr.length() > 0 && checkNumStr.equalsIgnoreCase(tmpTxn.getCheckNumber())) {
        matchLevel += 4;
      }

      // The payee stored at download time by modifyTxn is preferred over the edited description,
      // so later downloads are compared against the institution's wording even after the user
      // renamed the payee.
      String tmpPayee = tmpTxn.getParameter("ol.orig-payee", null);
      if(tmpPayee == null) tmpPayee = tmpTxn.getDescription();
      tmpPayee = tmpPayee.toUpperCase();
      // Only ParentTxn entries supply a memo; others compare as empty, which never earns the memo
      // bonus.
      String tmpMemo = tmpTxn instanceof ParentTxn?((ParentTxn)tmpTxn).getMemo().trim().toUpperCase():"";

      // Memo and payee each add 5 when both sides are longer than 2 characters and one contains
      // the other, both already uppercased.
      if(memo.length() > 2 && tmpMemo.length() > 2 && (memo.indexOf(tmpMemo) >= 0 || tmpMemo.indexOf(memo) >= 0)) matchLevel += 5;
      if(payee.length() > 2 && tmpPayee.length() > 2 && (payee.indexOf(tmpPayee) >= 0 || tmpPayee.indexOf(payee) >= 0)) matchLevel += 5;

      // Adding 400 lifts ordinary levels above the similar-match range and keeps them below 1000;
      // e.g. a level of 78 becomes 478.
      TxnMatch match = new TxnMatch(txn, POSSIBLE_TXN_MATCH, tmpTxn, (float)matchLevel+400.0F);
      matches.add(match);
    }
  }

  /****************************************************************************
  ****************************************************************************/

  private void onlineTxnSelected()
  {
    OnlineTxn txn = (OnlineTxn)txnList.getSelectedValue();
    // No selection, or a model reporting no more transactions, clears the match list.
    if(txn == null) {
      setTxnMatches(null);
      matchSelected();
      return;
    }
    if(DEBUG) System.err.println("selected "+txn);
    if(!txnListModel.hasMoreTxns()) {
      setTxnMatches(null);
      return;
    }
    ArrayList newMatches = new ArrayList();
    // CORRECTION_NONE is an ordinary download. CORRECTION_REPLACE corrects an earlier transaction
    // and CORRECTION_DELETE deletes one; both look it up first by the corrected ID, then by the transaction's
    // own ID.
    if(txn.getCorrectionAction() == OnlineTxn.CORRECTION_NONE) {
      // Look for exact match first
      AbstractTxn txnMatch = OnlineTxnMerger.findMatchedTxn(txn, account);
      if(DEBUG) System.err.println("exact FI match: "+txnMatch);
      // A transaction already linked to this download is flagged default and scored 1000, so it is
      // preselected ahead of every scored candidate.
      if(txnMatch != null) {
        newMatches.add(new TxnMatch(txn, EXACT_TXN_MATCH, txnMatch, PERFECT_MATCH_SCORE).setDefault(true));
      }

      // Add the other matches to the list
      findMatches(txn, newMatches);

      // Similar past transactions are searched only outside investment accounts.
      if(account.getAccountType() != Account.AccountType.INVESTMENT) {
        findSimilarTxns(txn, newMatches);
      }
      setTxnMatches(newMatches);
    } else if(txn.getCorrectionAction() == OnlineTxn.CORRECTION_REPLACE) {
      // find the txn to be removed and added, if we can.
      AbstractTxn txnMatch = OnlineTxnMerger.findTxnByFIID(txn.getCorrectedFITxnID(),
                                                           txn.getProtocolType(),
						           account);
      if(txnMatch == null) txnMatch = OnlineTxnMerger.findTxnByFIID(txn.getFITxnId(), txn.getProtocolType(), account);

      // When the corrected transaction is found it is the only candidate; otherwise the download
      // is scored like an ordinary one.
      if(txnMatch != null) {
        newMatches.add(new TxnMatch(txn, CORRECTED_TXN_MATCH, txnMatch, PERFECT_MATCH_SCORE).setDefault(true));
      } else {
        // Add the other matches to the list
        findMatches(txn, newMatches);
      }
      setTxnMatches(newMatches);
    } else if(txn.getCorrectionAction() == OnlineTxn.CORRECTION_DELETE) {
      AbstractTxn txnMatch = OnlineTxnMerger.findTxnByFIID(txn.getCorrectedFITxnID(),
                                                           txn.getProtocolType(),
							   account);
      if(txnMatch == null) txnMatch = OnlineTxnMerger.findTxnByFIID(txn.getFITxnId(), txn.getProtocolType(), account);

      // A deletion whose target is not in the register cannot be applied: it is dropped from the
      // list with a beep and the next selection is processed.
      if(txnMatch == null) {
        mdGUI.beep();
        txnListModel.removeTxn(txn);
	onlineTxnSelected();
      } else {
        newMatches.add(new TxnMatch(txn, DELETE_TXN_MATCH, txnMatch, PERFECT_MATCH_SCORE).setDefault(true));
      }
      setTxnMatches(newMatches);
    } else {
      // Unknown correction codes are reported, and the download is dropped the same way.
      System.err.println("Error: unknown correction type: "+txn.getCorrectionAction());
      mdGUI.beep();
      txnListModel.removeTxn(txn);
      onlineTxnSelected();
    }
  }

  /****************************************************************************
  ****************************************************************************/

  private synchronized void acceptAllTransactions() {
    // Records whatever match is preselected for each download in turn; each accept moves the
    // selection to the next one, and the loop ends when the model reports no more transactions.
    while(txnListModel.hasMoreTxns()) {
      acceptCurrentTransaction();
    }
  }

  /****************************************************************************
    Save the current transaction and move onto the next one.
  ****************************************************************************/

  private synchronized void acceptCurrentTransaction()
  {
    // The index is kept because a successful record removes the download from the model, shifting
    // the next one into the same slot; e.g. accepting row 2 of 5 leaves the former row 3 selected
    // at index 2.
    int curIdx = txnList.getSelectedIndex();
    Object selMatch = matchBox.getSelectedItem();
    if(selMatch != null) ((TxnMatch)selMatch).record();

    if(txnListModel.hasMoreTxns()) {
      // If the removed row was the last, the new last row is selected; when nothing remains the
      // panel is hidden.
      if(curIdx < txnListModel.getSize()) {
        txnList.setSelectedIndex(curIdx);
      } else {
        txnList.setSelectedIndex(txnListModel.getSize()-1);
      }
    } else {
      acctPanel.hideOnlineTxns();
    }
    // Called directly because selecting an index that is already selected fires no selection
    // event.
    onlineTxnSelected();
  }

  /****************************************************************************
  ****************************************************************************/

  synchronized void matchSelected() {
    // A null selection is ignored and leaves the editor as it was.
    TxnMatch match = (TxnMatch)matchBox.getSelectedItem();
    if(match == null) return;
    recordAction.setEnabled(match != null);
    deleteAction.setEnabled(match != null);
    match.editMatch();
  }

  /****************************************************************************
  ****************************************************************************/

  private synchronized void skipCurrentTransaction() {
    // Discards the selected download without recording it: it leaves both the list model and the
    // underlying downloaded list, then the selection advances as in acceptCurrentTransaction.
    OnlineTxn olTxn = (OnlineTxn)txnList.getSelectedValue();
    if(olTxn == null) return;
    int curIdx = txnList.getSelectedIndex();
    txnListModel.removeTxn(olTxn);
    olTxns.removeTxn(olTxn);
    if(txnListModel.hasMoreTxns()) {
      if(curIdx < txnListModel.getSize()) {
        txnList.setSelectedIndex(curIdx);
      } else {
        txnList.setSelectedIndex(txnListModel.getSize()-1);
      }
    }
    onlineTxnSelected();
  }

  /****************************************************************************
  ****************************************************************************/

  class TxnMatch implements Comparable, TxnModifier
  {
    /**
     * Each TxnMatch pairs one download with a candidate transaction (from the register or built
     * here), a match kind and a sort score, and acts as the TxnModifier that stamps online
     * identifiers on whatever the editor records.
     */
    boolean isDefault = false;
    OnlineTxn onlineTxn;
    AbstractTxn txn;
    int matchType = NO_TXN_MATCH;
    float score = 0.0F;

    TxnMatch(OnlineTxn olTxn, int matchType, AbstractTxn matchTxn, float matchScore) {
      this.onlineTxn = olTxn;
      this.matchType = matchType;
      this.txn = matchTxn;
      this.score = matchScore;
    }

    /**
     * Returns this so a match can be flagged while it is being added to a list.
     */
    public TxnMatch setDefault(boolean isDefaultSelection) {
      this.isDefault = isDefaultSelection;
      return this;
    }

    /**
     * Higher score sorts first, so Collections.sort and TreeSet both put the best candidate at the
     * front; equal scores, and any non-TxnMatch argument, compare as 0.
     */
    public int compareTo(Object o) {
      if(o instanceof TxnMatch) {
        float diff = score - ((TxnMatch)o).score;
        if(diff < 0) return 1;
        if(diff > 0) return -1;
        return 0;
      }
      return 0;
    }

    public void editMatch() {
      // The register supplies an editor for the candidate; the panel is rebuilt only when the
      // editor instance changes, and a null editor empties it and disables recording.
      RegTxnEditor newEditor = register.getExtraTxnEditor(txn);
      if(newEditor == null) {
        txnEditPanel.removeAll();
        txnEditor = null;
        recordAction.setEnabled(false);
      } else if(newEditor != txnEditor) {
        txnEditPanel.removeAll();
        txnEditPanel.add(newEditor, BorderLayout.CENTER);
        txnEditPanel.validate();
        txnEditor = newEditor;
      }

      // Fields the candidate leaves blank are filled from the download; e.g. a candidate with no
      // check number gets the download's "000123" as "123".
      if(txnEditor != null && (txn == null || txn.getCheckNumber().trim().length() <= 0)) {
        txnEditor.setCheckNumber(getNiceCheckNum(onlineTxn.getCheckNum()));
      }
      if(txnEditor != null && (txn == null || txn.getDescription().trim().length() <= 0)) {
	txnEditor.setPayee(onlineTxn.getName());
      }
      // The memo is filled for a null candidate or a ParentTxn with an empty memo; any other
      // candidate keeps its own.
      if(txnEditor != null && (txn == null || (txn instanceof ParentTxn
		                        && txn.getParentTxn().getMemo().trim().length() <= 0))) {
        txnEditor.setMemo(onlineTxn.getMemo());
      }
      // A candidate with a positive getOldTxnID is selected and scrolled into view in the
      // register; otherwise the register selection is cleared.
      if(txn != null && txn.getOldTxnID() > 0) {
        register.setSelectedTransaction(txn);
        register.ensureTxnIsVisible(txn);
      } else {
        register.setSelectedTransactions(null);
      }
    }

    public void modifyTxn(AbstractTxn txn) {
      // Invoked by the editor during recordTxnWithModifier; the ol.orig-payee and ol.orig-memo
      // values written here are what findSimilarTxns, and for the payee also findMatches, compare
      // later downloads against.
      String fiTxnID = onlineTxn.getFITxnId();

      // For a correction, the corrected FI ID is stored in place of the download's own ID.
      if (matchType == CORRECTED_TXN_MATCH)
	  fiTxnID = onlineTxn.getCorrectedFITxnID();

      txn.setParameter("ol.orig-payee", onlineTxn.getName());
      txn.setParameter("ol.orig-memo",  onlineTxn.getMemo());

      txn.setFIID(onlineTxn.getFIID());
      // A blank FI ID is not written, leaving any ID already on the transaction.
      if(fiTxnID != null && fiTxnID.trim().length() > 0)
        txn.setFiTxnId(onlineTxn.getProtocolType(), fiTxnID);
    }

    public void record() {
      // A delete match removes the matched transaction's parent through the undo manager and
      // returns without touching the list model; other kinds record through the editor with this
      // object as modifier, and the download leaves the model only if recording succeeds.
      synchronized(txnList) {
        if (matchType == DELETE_TXN_MATCH){
          book.getUndoManager().deleteItems(Collections.singletonList(txn.getParentTxn()));
          return;
        }
        if(!txnEditor.recordTxnWithModifier(txn, this))
	    return;
        txnListModel.removeTxn(onlineTxn);
      }
    }

    public String toDetailedString() {
      // Debug line with score, kind tag, default flag and both transactions, printed by
      // setTxnMatches under Main.DEBUG.
      StringBuffer sb = new StringBuffer();
      sb.append("[ ");
      sb.append(score);
      sb.append(" ] ");
      switch(matchType) {
        case NO_TXN_MATCH       : sb.append("no_match");       break;
        case SIMILAR_TXN_MATCH  : sb.append("similar_to");     break;
        case EXACT_TXN_MATCH    : sb.append("exact_match");    break;
        case CORRECTED_TXN_MATCH: sb.append("correction");     break;
        case POSSIBLE_TXN_MATCH : sb.append("match");          break;
        case DELETE_TXN_MATCH   : sb.append("delete_txn");     break;
        default                 : sb.append("???");
      }
      sb.append("  ");

      if(isDefault)          sb.append("[default]  ");
      sb.append(onlineTxn);
      sb.append(" ");
      sb.append(txn);
      return sb.toString();
    }

    public String toString() {
      // Label shown in the match combo box; a POSSIBLE match flagged default is shown as the best
      // match.
      switch(matchType) {
        case NO_TXN_MATCH       : return mdGUI.getStr("olb_new_txn");
        case SIMILAR_TXN_MATCH  : return mdGUI.getStr("olb_similar_prev_txn") + ": "+getTxnString(txn);
        case EXACT_TXN_MATCH    : return mdGUI.getStr("olb_exact_match") + ": "+getTxnString(txn);
        case CORRECTED_TXN_MATCH: return mdGUI.getStr("olb_correction_to") + ": "+getTxnString(txn);
        case DELETE_TXN_MATCH   : return mdGUI.getStr("online_txn_delete") + ": "+getTxnString(txn);
        case POSSIBLE_TXN_MATCH : return isDefault ?
          mdGUI.getStr("olb_best_match")+": "+getTxnString(txn) :
          mdGUI.getStr("olb_possible_match")+": "+getTxnString(txn);
        default                 : return "?";
      }
    }
  }

  /****************************************************************************
  ****************************************************************************/

  private String getTxnString(AbstractTxn txn) {
    // Builds date, amount, trimmed check number, description and then the counterpart: the full
    // account name for a single other side, the split label for several, nothing for none.
    if(txn == null) return "<null>";
    StringBuffer sb = new StringBuffer(40);
    sb.append(dateFormat.format(txn.getDateInt()));
    sb.append("  ");
    sb.append(account.getCurrencyType().format(txn.getValue(), dec));
    sb.append("  ");
    sb.append(getNiceCheckNum(txn.getCheckNumber()));
    sb.append("  ");
    sb.append(txn.getDescription());
    sb.append("  ");
    switch(txn.getOtherTxnCount()) {
      case 0: sb.append(""); break;
      case 1: sb.append(txn.getOtherTxn(0).getAccount().getFullAccountName()); break;
      default: sb.append(mdGUI.getStr("split_label")); break;
    }
    return sb.toString();
  }

  /****************************************************************************
  ****************************************************************************/

  private Account findSecurityByID(String securityID, String securityIDType) {
    // Both IDs are trimmed; an empty security ID returns null, which leaves shares and price unset
    // in createInvestTxn.
    securityID = securityID.trim();
    securityIDType = securityIDType.trim();
    if(securityID.length() <= 0) return null;
    // When the UI proxy cannot resolve the security, a security currency is created with ID "^"
    // plus the security ID and that ID as its name, added to the book's currency table, and the ID
    // registered under the given scheme.
    CurrencyType secCurr = olManager.getUIProxy(acctPanel.getMainPanel()).matchSecurity(null, securityID, securityIDType, securityID);
    if(secCurr == null) {
      // use the securityID, or "Unknown" if there is none, as the default name.
      String secID        = securityID;
      String securityName = secID;
      if(secID == null || secID.trim().length() <= 0) { securityName = "Unknown"; secID = securityName; }
      secID = "^"+secID;
      CurrencyTable ctable = book.getCurrencies();
      secCurr = Legacy.makeCurrencyType(-1, secID,
                                        securityName, 1, 4, "",
                                        mdGUI.getStr("sec_shares"), "",
                                        Util.getStrippedDateInt(),
                                        CurrencyType.Type.SECURITY, ctable);
      ctable.addCurrencyType(secCurr);
      secCurr.setIDForScheme(securityIDType, securityID);
    }
    // first check the subaccounts and see if there is a Account for this
    // security.
    for(Account subacct : account.getSubAccounts()) {
      if(secCurr == subacct.getCurrencyType()) {
        return subacct;
      }
    }

    // make a new account
    Account secAcct = Legacy.makeAccount(book, securityIDType+"-"+securityID,
                                  -1, Account.AccountType.SECURITY, secCurr, null,
				  null, account);
    secAcct.syncItem();
    account.sortAccounts();
    return secAcct;
  }

  /****************************************************************************
  ****************************************************************************/

  private InvestTxnType getTransactionType(OnlineTxn olTxn) {
    // Maps the OFX type to an investment type: sells and buys become SHORT and COVER for a short
    // position, INCOME is a dividend only for income type DIV, and SPLIT, JRNLSEC and CLOSUREOPT
    // return null, which makes createInvestTxn return a bare transaction.
    String type     = olTxn.getOFXTxnType().toUpperCase();
    boolean shortPos = olTxn.getPositionType().equalsIgnoreCase("SHORT");

    if(type.equals("SPLIT")) {
      return null;
    } else if(type.equals("SELLSTOCK")
		|| type.equals("SELLOTHER")
		|| type.equals("SELLOPT")
		|| type.equals("SELLMF")
		|| type.equals("SELLDEBT")) {
      return shortPos?InvestTxnType.SHORT:InvestTxnType.SELL;
    } else if(type.equals("RETOFCAP")) {
      return InvestTxnType.DIVIDEND;
    } else if(type.equals("REINVEST")) {
      return InvestTxnType.DIVIDEND_REINVEST;
    } else if(type.equals("MARGININTEREST")) {
      return InvestTxnType.MISCEXP;
    } else if(type.equals("JRNLSEC")) {
      return null;
    } else if(type.equals("JRNLFUND")) {
      return InvestTxnType.BANK;
    } else if(type.equals("INVEXPENSE")) {
      return InvestTxnType.MISCEXP;
    } else if(type.equals("INCOME")) {
      if(olTxn.getIncomeType().equalsIgnoreCase("DIV")) {
        return InvestTxnType.DIVIDEND;
      } else {
        return InvestTxnType.MISCINC;
      }
    } else if(type.equals("CLOSUREOPT")) {
      return null;
    } else if(type.equals("BUYSTOCK")
		|| type.equals("BUYOTHER")
		|| type.equals("BUYOPT")
		|| type.equals("BUYMF")
		|| type.equals("BUYDEBT")) {
      return shortPos?InvestTxnType.COVER:InvestTxnType.BUY;
    } else {
      // Types not listed are judged by the share count's sign: "-10" gives SELL_XFER, "10"
      // BUY_XFER, and a blank count BANK.
      String numShares = olTxn.getNumShares();
      if(numShares.trim().length() > 0) {
        if(numShares.startsWith("-")) {
          return InvestTxnType.SELL_XFER;
	} else {
          return InvestTxnType.BUY_XFER;
	}
      } else {
        return InvestTxnType.BANK;
      }
    }
  }

  /****************************************************************************
  ****************************************************************************/

  private ParentTxn createDefaultNewTxn(OnlineTxn olTxn)
  {
    // The new-transaction entry is an investment transaction in investment accounts and a
    // one-split transaction elsewhere.
    if(account.getAccountType() == Account.AccountType.INVESTMENT) {
      return createInvestTxn(olTxn);
    } else {
      return createNormalTxn(olTxn, null);
    }
  }

  /****************************************************************************
  ****************************************************************************/

  private ParentTxn createInvestTxn(OnlineTxn olTxn) {
    if(Main.DEBUG) { System.err.println("online invest txn: "+olTxn); }
    // The sort date serves as both date and tax date; the parent is created before the type check
    // so a null type still yields a transaction carrying payee, memo and check number.
    int date = olTxn.getSortDateInt();
    String niceCheckNum = getNiceCheckNum(olTxn.getCheckNum());

    ParentTxn ptxn = ParentTxn.makeParentTxn(book, date, date, System.currentTimeMillis(), niceCheckNum,
                                             account, olTxn.getName(), olTxn.getMemo(),
					     -1L, (byte) 40);
    InvestFields fields = new InvestFields();
    fields.txnType = getTransactionType(olTxn);
    if(Main.DEBUG) System.err.println("txntype: "+fields.txnType);
    if(fields.txnType == null) return ptxn;
    fields.setFieldStatus(fields.txnType, ptxn);

    fields.date     = date;
    fields.taxDate  = date;
    fields.checkNum = niceCheckNum;
    fields.payee    = olTxn.getName();
    fields.memo     = olTxn.getMemo();
    // The total amount is preferred; zero falls back to the amount as seen from this account.
    fields.amount   = olTxn.getTotalAmount();
    if(fields.amount == 0)
      fields.amount = olTxn.getAmount(account);

    fields.xfrAcct= AccountUtil.getDefaultTransferAcct(account);

    // figure out the total adjustments
    fields.fee = Math.abs(olTxn.getCommission()
	                       + olTxn.getTaxes()
			       + olTxn.getFees()
			       + olTxn.getLoad());
    // Fees and category both go to the account's default category; the fee is the absolute sum,
    // e.g. commission 5 and fees -1 give 4.
    fields.feeAcct  = AccountUtil.getDefaultCategoryForAcct(account);
    fields.category = AccountUtil.getDefaultCategoryForAcct(account);

    // get the account corresponding to the security.
    fields.security = findSecurityByID(olTxn.getSecurityID(), olTxn.getSecurityIDType());
    if (fields.security != null) {
      // Shares and price are parsed with '.' whatever the user's decimal char; price adds mark-up
      // and subtracts mark-down, e.g. 10.00 + 0.25 - 0.05 = 10.20, then getRawRate converts it
      // between the security's and the account's currencies.
      fields.shares = Math.abs(fields.security.getCurrencyType().parse(olTxn.getNumShares(), '.'));
      double price = StringUtils.parseRate(olTxn.getSharePrice(), '.');
      String markupStr = olTxn.getMarkUp();
      if (markupStr.trim().length() > 0)
        price += StringUtils.parseRate(markupStr, '.');
      String markdownStr = olTxn.getMarkDown();
      if (markdownStr.trim().length() > 0)
        price -= StringUtils.parseRate(markdownStr, '.');
      fields.price = CurrencyUtil.getRawRate(fields.security.getCurrencyType(), account.getCurrencyType(), price);
    }
    fields.storeFields(ptxn);
    if(Main.DEBUG) System.err.println("stored fields "+fields+" as txn "+ptxn);

    String fiTxnID = olTxn.getFITxnId();
    // The FI ID is stored trimmed, and only when not blank.
    if(fiTxnID != null && fiTxnID.trim().length() > 0)
	ptxn.setFiTxnId(olTxn.getProtocolType(), olTxn.getFITxnId().trim());
    return ptxn;
  }

  /****************************************************************************
  ****************************************************************************/

  private void findSimilarTxns(OnlineTxn olTxn, ArrayList matches) {
    // Each qualifying past transaction yields a new transaction copying its payee and category.
    // The score is 100 times payee similarity plus 70 times memo similarity, and only 85 or more
    // qualifies; e.g. payees "ACME STORE 123" and "ACME STORE 456" with empty memos score 79 and
    // are skipped.
    TreeSet newMatches = new TreeSet();

    float lowScore  = 0;
    float highScore = 0;
    String payee = olTxn.getName();
    payee = payee == null ? "" : payee.trim();
    String[] payeeTokens = StringUtils.split(payee, ' ');

    String memo = olTxn.getMemo();
    memo = memo == null ? "" : memo.trim();
    String[] memoTokens = StringUtils.split(memo, ' ');

    AbstractTxn bestMatch = null;
    for(AbstractTxn txn : book.getTransactionSet().getTransactionsForAccount(account)) {
      // Transactions never recorded from a download lack the ol.orig parameters, compare against
      // empty strings and score 0.
      String txnOLPayee = txn.getParameter("ol.orig-payee", "").trim();
      String txnOLMemo = txn.getParameter("ol.orig-memo", "").trim();
      int score = Math.round(100 * getMatchScore(payee, payeeTokens, txnOLPayee))
                + Math.round(70*getMatchScore(memo, memoTokens, txnOLMemo));

      if(score > 0 && Main.DEBUG) System.err.println("Total score: "+score+"   '"+payee+"/"+memo+" --> "+txnOLPayee+"/"+txnOLMemo);
      if(score < 85) continue;
      // Because compareTo returns 0 for equal scores, the TreeSet does not add a candidate whose
      // score equals one it already holds.
      if(newMatches.size() < MAX_SIMILAR_TXNS) {
        newMatches.add(new TxnMatch(olTxn, SIMILAR_TXN_MATCH, createNormalTxn(olTxn, txn), score));
        lowScore  = ((TxnMatch)newMatches.first()).score;
        highScore = ((TxnMatch)newMatches.last()).score;
        bestMatch = ((TxnMatch)newMatches.last()).txn;
      } else {
        if(score > lowScore) {
          newMatches.add(new TxnMatch(olTxn, SIMILAR_TXN_MATCH, createNormalTxn(olTxn, txn), score));
          lowScore  = ((TxnMatch)newMatches.first()).score;
          highScore = ((TxnMatch)newMatches.last()).score;
          bestMatch = ((TxnMatch)newMatches.last()).txn;
        }
      }
    }
    matches.addAll(newMatches);
  }

  /****************************************************************************
  ****************************************************************************/

  private ParentTxn createNormalTxn(OnlineTxn olTxn, AbstractTxn similarTxn) {
    // With a similar transaction, its description becomes the payee and the account of its first
    // other side the category, so it needs at least one other side; otherwise the download's name
    // and the account's default category are used. The memo always comes from the download.
    int date = olTxn.getDatePostedInt();
    String memo = olTxn.getMemo();
    String payee = similarTxn != null ? similarTxn.getDescription() : olTxn.getName();
    Account similarCat = similarTxn != null ? similarTxn.getOtherTxn(0).getAccount() :
                         AccountUtil.getDefaultCategoryForAcct(account);

    ParentTxn ptxn = ParentTxn.makeParentTxn(book, date, date, System.currentTimeMillis(), "",
                                             account, payee, memo, -1L, (byte) 40);

    // The split holds the download's amount, with a rate from the account's currency to the
    // category's at the posted date.
    ptxn.addSplit(SplitTxn.makeSplitTxn(ptxn, olTxn.getAmount(account),
                                        CurrencyUtil.getRawRate(account.getCurrencyType(), similarCat.getCurrencyType(), date),
                                        similarCat, payee, -1L, (byte) 40));
    return ptxn;
  }

  private float getMatchScore(String olStr, String[] olTokens, String matchStr) {
    // Logs only nonzero scores against non-empty strings when Main.DEBUG is set.
    float score = _getMatchScore(olStr, olTokens, matchStr);
    if(Main.DEBUG && score > 0 && matchStr.length() > 0) {
      System.err.println("   score: "+score+" '"+olStr+"' >>>> '"+matchStr+"'");
    }
    return score;
  }

  private float _getMatchScore(String olStr, String[] olTokens, String matchStr) {
    // Returns 0 to 1; identical strings longer than 3 characters score 1.
    if(olStr.length() > 3 && matchStr.equals(olStr)) return 1.0F;

    float maxScore = 0;
    // Containment gives 0.4 when the match string contains the download string and 0.3 for the
    // reverse, each needing the contained string longer than 3; the result is the larger of this
    // and the edge score.
    if(olStr.length() > 3 && matchStr.indexOf(olStr) >= 0) maxScore += 0.4F;
    if(matchStr.length() > 3 && olStr.indexOf(matchStr) >= 0) maxScore += 0.3F;

    // Example: "ACME STORE 123" against "ACME STORE 456" agree in 11 leading characters out of 14,
    // giving 0.786, and their last characters differ, adding nothing.
    int totLen = Math.min(olStr.length(), matchStr.length());
    float score = 0.0F;
    // If either string has 3 characters or fewer the result is 0, since each containment bonus
    // also needs the shorter string longer than 3.
    if(totLen <= 3) {
      score = 0;
    } else {
      int matchingChars = 0;
      for(int i=0; i<totLen; i++) {
        if(Character.toUpperCase(olStr.charAt(i)) != Character.toUpperCase(matchStr.charAt(i))) break;
        matchingChars++;
      }

      score += (((float)matchingChars) / (float)totLen); // 0-1.0 score
      int olStrIdx = olStr.length()-1;
      int matchStrIdx = matchStr.length()-1;
      matchingChars = 0;
      // Each string is indexed from its own end, so strings of different lengths compare tails;
      // e.g. "PAYMENT" against "CARD PAYMENT" shares all 7 final characters, giving 0.7.
      for(int i=0; i<totLen; i++) {
        if(Character.toUpperCase(olStr.charAt(olStrIdx-i)) != Character.toUpperCase(matchStr.charAt(matchStrIdx-i))) break;
        matchingChars++;
      }
      score += 0.7*(((float)matchingChars) / (float)totLen); // 0-0.7 score
      score = Math.min(1.0F, score);
    }

    return Math.max(score, maxScore);
  }

  /****************************************************************************
  ****************************************************************************/

  private class OnlineTxnRenderer extends Component implements ListCellRenderer
  {
    /**
     * One lightweight component is reused for every row: getListCellRendererComponent stores the
     * row's transaction and selection state, and the list then sets its bounds and paints it.
     */
    private OnlineTxn txn    = null;
    private boolean isSelected = false;
    private boolean isFocused  = false;
    private FontMetrics fm = null;
    private int dateWidth;
    private int maxDescent;
    private int x = 0;
    private int y = 0;
    private int w = 0;
    private int h = 0;

    OnlineTxnRenderer() {
    }

    // Component methods /////////////////////////////////////////////////////

    public Dimension getPreferredSize() { return new Dimension(50, 20); }
    /**
     * Bounds are kept in fields instead of being passed to Component; paint fills 0..w by 0..h and
     * starts text at x.
     */
    public void setBounds(int x, int y, int w, int h) {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }

    // Rendering methods //////////////////////////////////////////////////////

    public void paint(Graphics g) {
      // Font metrics and the date column width are measured once, on the first paint; the width is
      // today's date in the short format plus 15 pixels.
      if(fm == null) {
	fm = g.getFontMetrics();
	maxDescent = fm.getMaxDescent();
	dateWidth = fm.stringWidth(dateFormat.format(new Date())) + 15;
      }
      Color bg = mdGUI.getColors().defaultBackground;
      if(isSelected) bg = mdGUI.getColors().registerSelectedBG;
      Color fg = mdGUI.getColors().defaultTextForeground;

      g.setColor(bg);
      g.fillRect(0,0,w,h);

      int x = this.x;
      x += 3;
      g.setColor(fg);

      // draw the date
      int datePosted = txn.getDatePostedInt();
      // A posted date at or before 19710101 is replaced by the initiated date.
      if(datePosted <= 19710101) datePosted = txn.getDateInitiatedInt();
      g.drawString(dateFormat.format(datePosted), x, h-maxDescent);
      x += dateWidth;

      x += 8; // space after the date

      // draw check number or investment transaction type
      String type = txn.getOFXTxnType();
      // The middle column is always as wide as thirteen X characters; investment rows show the OFX
      // type cut to 13 characters there, others the raw check number.
      int checkNumWidth = g.getFontMetrics().stringWidth("XXXXXXXXXXXXX");
      if(account != null && account.getAccountType() == Account.AccountType.INVESTMENT) {
	if(type.length() > 13) {
	  g.drawString(type.substring(0,13), x, h-maxDescent);
	} else {
	  g.drawString(type, x, h-maxDescent);
	}
      } else {
	String checkNum = txn.getCheckNum();
	if(checkNum == null) checkNum = "";
	g.drawString(checkNum, x, h-maxDescent);
      }
      x += checkNumWidth;

      x += 4; // space after the check number

      // draw the payee
      g.drawString(txn.getName(), x, h-maxDescent);

      // Draw amount
      long amt = txn.getAmount(account);
      // Income rows whose account amount is zero show the total amount instead.
      if(amt == 0 && type.equalsIgnoreCase("INCOME")) {
        amt = txn.getTotalAmount();
      }

      String amtStr = account.getCurrencyType().format(amt, dec);
      int amtWidth = fm.stringWidth(amtStr);
      // The amount's area is refilled with the background first, covering any payee text that ran
      // under it, and the amount is right-aligned 3 pixels from the edge.
      g.setColor(bg);
      g.fillRect(w - (amtWidth+10), 0, amtWidth+10, h);

      g.setColor(fg);
      g.drawString(amtStr, w - (amtWidth+3), h-maxDescent);
      g.setColor(mdGUI.getColors().headerBorder);
      g.drawLine(0, h-1, w, h-1);
    }

    public Component getListCellRendererComponent(JList list,
                                                  Object val,
	                                          int index,
                                                  boolean isSelected,
                                                  boolean isFocused) {

      // Returns the same instance for every cell, so the stored state is valid only for the paint
      // that follows.
      this.txn        = (OnlineTxn)val;
      this.isSelected = isSelected;
      this.isFocused  = isFocused;
      return this;
    }
  }
}
