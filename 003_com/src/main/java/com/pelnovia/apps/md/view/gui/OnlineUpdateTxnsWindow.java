/*
 * Shows an account's downloaded online transactions in a modal dialog and lets the user record
 * each one into the account's book, either as a new transaction or merged onto an existing one.
 * Selecting a row runs onlineTxnSelected. It finds an existing transaction by FI transaction ID,
 * or scores candidates, and wraps the result in a TxnMatchSet. That set becomes the combo box
 * model, and choosing an entry loads it into the shared transaction editor. Accept or skip removes
 * the row and moves on to the first remaining one, while txnMatches holds the set for the current
 * row.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;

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
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as its own listener for the record, skip and done actions, the match combo box, the
 * accept-all button and list selection changes.
 */
public class OnlineUpdateTxnsWindow
      extends SecondaryDialog
      implements ActionListener, ListSelectionListener
{

  /**
   * When true, matching and selection steps print trace lines to standard error.
   */
  public static boolean DEBUG = false;

  private Account account;
  private PelnoviaGUI mdGUI;
  private int decPlaces;
  private OnlineManager olManager;

  private OnlineTxnListModel txnListModel;
  private TxnEditorWrapper txnEditor;

  private JComboBox matchBox;
  private JList txnList;

  private MDAction recordAction;
  private MDAction deleteAction;
  private MDAction doneAction;

  private JButton doneButton;
  private JButton acceptTxnButton;
  private JButton acceptAllTxnsButton;
  private JButton mergeButton;
  private JButton skipTxnButton;

  /**
   * Decimal separator used when formatting amounts; the constructor replaces this default with the
   * user's preference.
   */
  private char dec = '.';
  private CustomDateFormat dateFormat;

  private static final int MATCH_NONE     = 0;
  private static final int MATCH_EXACT    = 1;
  private static final int MATCH_INEXACT  = 2;
  
  /**
   * Match set for the selected downloaded row; null means nothing is selected or left, and the
   * controls are disabled.
   */
  private TxnMatchSet txnMatches = null;

  /**
   * Kinds of TxnMatchSet. DEFAULT_MATCH holds many scored candidates behind a new transaction; the
   * other three hold one existing transaction found by FI ID.
   */
  private static final int DEFAULT_MATCH    = 0;
  private static final int EXACT_MATCH      = 1;
  private static final int CORRECTION_MATCH = 2;
  private static final int DELETE_MATCH     = 3;

  OnlineUpdateTxnsWindow(PelnoviaGUI mdGUI,
			 Frame parent,
			 OnlineTxnList txns,
			 Account account,
                         OnlineManager olManager)
  {
    super(mdGUI, parent, makeTitle(mdGUI, account), true);
    this.dec = mdGUI.getMain().getPreferences().getDecimalChar();

    this.olManager = olManager;

    this.mdGUI = mdGUI;
    this.account = account;

    this.dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
    this.decPlaces  = account.getCurrencyType().getDecimalPlaces();

    // Sorted before the list model is built so rows appear in that order; accept and skip always
    // continue from index 0.
    txns.sortTransactions();

    JPanel p = new JPanel(new GridBagLayout());
    JPanel bp = new JPanel(new GridBagLayout());

    this.matchBox = new JComboBox();
    this.txnEditor = new TxnEditorWrapper(mdGUI,account.getBook());
    this.txnEditor.setOnlineMode(true);

    this.txnListModel = new OnlineTxnListModel(txns);
    this.txnList = new JList(txnListModel);
    this.txnList.setCellRenderer(new OnlineTxnRenderer());
    this.txnList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    this.recordAction = new MDAction(mdGUI, "record_txn", "record_txn", this);
    this.deleteAction = new MDAction(mdGUI, "delete_txn", "delete_txn", this);
    this.doneAction   = new MDAction(mdGUI, "done",       "done", this);

    this.doneButton = new JButton(doneAction);
    this.skipTxnButton = new JButton(deleteAction);
    this.acceptTxnButton = new JButton(recordAction);
    this.acceptAllTxnsButton = new JButton(mdGUI.getStr("accept_all_txns"));

    int y=0;
    p.add(txnEditor,  AwtUtil.getConstraints(0,y++,0,0,2,1,true,true));
    p.add(matchBox,  AwtUtil.getConstraints(0,y++,0,0,2,1,true,true, 4,8,4,8));
    p.add(new JScrollPane(txnList),  AwtUtil.getConstraints(0,y,1,1,1,1,true,true));
    p.add(bp, AwtUtil.getConstraints(1,y,0,0,1,1,true,true));

    y=0;
    bp.setBorder(new EmptyBorder(0,10,0,0));
    bp.add(acceptTxnButton, AwtUtil.getConstraints(0,y++,0,0,1,1,true,false));
    bp.add(new JLabel(" "), AwtUtil.getConstraints(0,y++,0,1,1,1,true,true));
    bp.add(skipTxnButton, AwtUtil.getConstraints(0,y++,0,0,1,1,true,true));
    bp.add(new JLabel(" "), AwtUtil.getConstraints(0,y++,0,1,1,1,true,true));
    bp.add(doneButton, AwtUtil.getConstraints(0,y++,0,0,1,1,true,false));

    p.setBorder(new EmptyBorder(10,10,10,10));

    // Binds R with the platform accelerator mask to record_txn whenever this window has focus.
    p.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK), "record_txn");
    p.getActionMap().put("record_txn", recordAction);
    p.getActionMap().put("delete_txn", deleteAction);

    matchBox.addActionListener(this);
    this.acceptAllTxnsButton.addActionListener(this);

    getContentPane().add(p);

    mdGUI.adjustWindow(this, parent, new Dimension(700, 350), "online_txns", null);

    this.txnList.addListSelectionListener(this);

    if ( txnListModel.hasMoreTxns() ) {
      this.txnList.setSelectedIndex(0);
    }
    // Called even when the list is empty, so setTxn(null) disables the match box and buttons; with
    // rows present, the selection above has already fired valueChanged as well.
    this.onlineTxnSelected();
    this.validate();
  }

  /**
   * Builds "title: account", then adds "; label: amount" for the available and ledger balances,
   * each only when the downloaded list reports it. It must be static because the constructor calls
   * it inside super(...) before any field is set.
   */
  public static String makeTitle(PelnoviaGUI mdGUI, Account acct)
  {
    OnlineTxnList txns = acct.getDownloadedTxns();
    StringBuffer sb = new StringBuffer();
    sb.append(mdGUI.getStr("online_update_txns_title"));
    sb.append(": " + acct);

    if ( txns.hasOnlineAvailBalance() ) {
      sb.append("; ");
      sb.append(mdGUI.getStr("ol_avail_bal"));
      sb.append(": ");
      sb.append(acct.getCurrencyType().formatFancy(txns.getOnlineAvailBalance(), mdGUI.getPreferences().getDecimalChar()));
    }

    if ( txns.hasOnlineLedgerBalance() ) {
      sb.append("; ");
      sb.append(mdGUI.getStr("ol_ledger_bal"));
      sb.append(": ");
      sb.append(acct.getCurrencyType().formatFancy(txns.getOnlineLedgerBalance(), mdGUI.getPreferences().getDecimalChar()));
    }

    return sb.toString();
  }

  public void valueChanged(ListSelectionEvent evt)
  {
    // Ignores intermediate events while a selection is still changing, so matching runs once per
    // final selection.
    if ( !evt.getValueIsAdjusting() ) {
      this.onlineTxnSelected();
    }
  }

  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();
    // Actions are recognised by their command first; the combo box and the accept-all button are
    // recognised by event source.
    if ( recordAction.matchesCommand(evt) ) {
      this.acceptCurrentTransaction();

    } else if ( deleteAction.matchesCommand(evt) ) {
      this.skipCurrentTransaction();

    } else if ( doneAction.matchesCommand(evt) ) {
      this.goAway();

    } else if ( src == matchBox ) {
      this.matchSelected();

    } else if ( src == acceptAllTxnsButton ) {
      this.acceptAllTransactions();
    }
  }

  /**
   * Saves the window's size and position under the same key that adjustWindow uses in the
   * constructor.
   */
  public boolean goingAway()
  {
    this.mdGUI.storeWindowSettings(this, "online_txns");
    return super.goingAway();
  }

  public void goneAway()
  {
    this.txnEditor.goneAway();
  }

  /**
   * Installs a match set as the combo box model and enables the controls, or with null clears the
   * model and disables the match box, editor and three action buttons. getDefaultSelection also
   * builds the item labels, and that must come before setSelectedItem because building labels
   * resets the selection. matchSelected then loads the chosen candidate into the editor.
   */
  private synchronized void setTxn(TxnMatchSet matches)
  {
    this.txnMatches = matches;

    if ( this.txnMatches == null ) {
      this.matchBox.setEnabled(false);
      this.txnEditor.setEnabled(false);
      this.matchBox.setModel(new DefaultComboBoxModel());
      this.skipTxnButton.setEnabled(false);
      this.acceptTxnButton.setEnabled(false);
      this.acceptAllTxnsButton.setEnabled(false);

    } else {
      this.matchBox.setEnabled(true);
      this.matchBox.setModel(txnMatches);
      this.matchBox.setSelectedItem(txnMatches.getDefaultSelection());
      this.matchSelected();

      this.skipTxnButton.setEnabled(true);
      this.acceptTxnButton.setEnabled(true);
      this.acceptAllTxnsButton.setEnabled(true);
    }

  }

  /**
   * Scores every transaction already in the account against the downloaded one and returns a
   * DEFAULT_MATCH set whose first entry is a fresh new transaction. Only equal amounts inside the
   * date window survive, and the base score drops one point per day apart. FI ID, check number,
   * payee and memo then adjust it. Example: a difference of +3 days gives 80-3=77, and a payee
   * substring hit makes 82, above the auto-select threshold of 50.
   */
  private TxnMatchSet findMatches(OnlineTxn txn)
  {
    TxnMatchSet matches = new TxnMatchSet(txn, null, DEFAULT_MATCH);
    Account acct = account;
    if ( acct == null ) {
      return matches;
    }

    String fiTxnID = txn.getFITxnId();
    if ( DEBUG ) {
      System.err.println(" finding matches for ID: " + fiTxnID);
    }

    // A blank FI ID counts as absent, so it neither excludes nor penalises candidates.
    if ( fiTxnID != null && fiTxnID.trim().length() <= 0 ) {
      fiTxnID = null;
    }

    int postDate = txn.getDatePostedInt();
    long amount = txn.getAmount(acct);
    String payee    = txn.getName().trim().toUpperCase();
    String memo     = txn.getMemo().trim().toUpperCase();
    // -1 means the download has no numeric check number; non-numeric text stays in checkNumStr for
    // the text comparison below.
    int checkNum = -1;
    String checkNumStr = txn.getCheckNum().trim();
    if ( StringUtils.isInteger(checkNumStr) ) {
      try {
        checkNum = Integer.parseInt(checkNumStr);
      } catch (Exception e) {
      }
    }

    this.account.getBook().getTransactionSet();
    Iterable<AbstractTxn> txnList = this.account.getBook().getTransactionSet().getTransactionsForAccount(acct);
    AbstractTxn tmpTxn;
    Iterator txns = txnList.iterator();
    while ( txns.hasNext() ) {
      tmpTxn = (AbstractTxn)txns.next();
      // Amounts must be exactly equal; any difference drops the candidate.
      if ( tmpTxn.getValue() != amount ) {
        continue;
      }
      int dateDiff = Util.calculateDaysBetween(tmpTxn.getDateInt(), postDate);
      // Keeps differences from -14 to 90 days, both ends inclusive.
      if ( dateDiff < -14 || dateDiff > 90 ) {
	if ( DEBUG ) {
	  System.err.println("  date range mismatch!");
	}
        continue;
      }

      long dayDiff = Math.abs(dateDiff);
      // Negative differences start at 55 and others at 80, so at equal distance the non-negative
      // side leads by 25; e.g. -5 days gives 50 and +5 gives 75.
      int matchLevel;
      if ( dateDiff < 0 ) {
        // negative dateDiff says we're earlier than posted date
        matchLevel = (int)(55-dayDiff);
      } else {
        matchLevel = (int)(80-dayDiff);
      }

      // a differing FI transaction ID rules out the match, except for
      // the QIF protocol type where it only lowers the match level
      if ( fiTxnID != null ) {
        String tmpFITxnID = tmpTxn.getFiTxnId(txn.getProtocolType());
        // An existing transaction with no stored ID for this protocol is not affected by this
        // test.
        if ( tmpFITxnID != null && !tmpFITxnID.equals(fiTxnID) ) {
	  if ( DEBUG ) {
	    System.err.println("  txnID mismatch! '"+tmpFITxnID+"'(existing) != '"+fiTxnID+"'(downloaded)");
	  }

	  if ( txn.getProtocolType() == OnlineTxn.PROTO_TYPE_QIF ) {
	    // A matching check number below resets the level to 100 and cancels this penalty.
	    // Otherwise the level stays negative, and addMatch clamps it to 0, so the candidate sorts
	    // last but can still be chosen.
	    matchLevel -= 150;

	  } else {
	    continue;
	  }
        }
      }

      // we'll accept a checknumber with lower priority.
      // if we have a checknum, we agree or we're lower priority
      if ( checkNum != -1 ) {
        // Equal check numbers replace the date score with 100; a different positive number costs
        // 100, and a non-numeric existing check number costs 20.
        if ( StringUtils.isInteger(tmpTxn.getCheckNumber()) ) {
          int tmpCheckNum = -1;
          try {
            tmpCheckNum = Integer.parseInt(tmpTxn.getCheckNumber());
          } catch (Exception e) {
          }
          if ( tmpCheckNum == checkNum ) {
            matchLevel = 100;
          } else if ( tmpCheckNum > 0 ) {
            matchLevel -= 100;
          }
        } else {
          matchLevel -= 20;
        }
      
      } else {
        // we don't have a checknum. if we prefer a checknum, so tmp
        // priority is lower. otherwise maybe it's just not a number and
        // we've got a good match
        if ( StringUtils.isInteger(tmpTxn.getCheckNumber()) ) {
          matchLevel -= 20;
        
        } else if ( checkNumStr.length() > 0 ) {
          // Equal non-numeric check text, compared ignoring case, adds 4.
          if ( checkNumStr.equalsIgnoreCase(tmpTxn.getCheckNumber()) ) {
            matchLevel += 4;
          }
        }
      }

      // The payee as first downloaded is preferred over the possibly edited description, because
      // record stores it under ol.orig-payee.
      String tmpPayee = tmpTxn.getParameter("ol.orig-payee",null);
      if ( tmpPayee == null ) {
        tmpPayee = tmpTxn.getDescription();
      }
      tmpPayee = tmpPayee.toUpperCase();

      // Only parent transactions supply a memo here; for other kinds the memo is empty and never
      // scores.
      String tmpMemo = tmpTxn instanceof ParentTxn ? ((ParentTxn)tmpTxn).getMemo().trim().toUpperCase() : "";

      // ok, so far so good, payee or memo match?
      if ( memo.length() > 2 && tmpMemo.length() > 2 ) {
        // Either string may contain the other, but both need more than two characters before any
        // bonus is given.
        if ( memo.indexOf(tmpMemo) >= 0 ||
             tmpMemo.indexOf(memo) >= 0 ) {
          matchLevel += 5;
        }
      }

      if ( payee.length() > 2 && tmpPayee.length() > 2 ) {
        if ( payee.indexOf(tmpPayee) >= 0 ||
             tmpPayee.indexOf(payee) >= 0 ) {
          matchLevel += 5;
        }
      }

      // addMatch clamps levels to 0..100, so a check match plus both bonuses (100+5+5) is stored
      // as 100.
      matches.addMatch(tmpTxn, matchLevel);
    }

    // Highest level first, so the new-transaction entry at 101 stays at index 0.
    matches.sortByMatchLevel();

    return matches;
  }

  /**
   * Builds the match set for the selected row from its correction action. None looks up the FI ID
   * and falls back to scoring, and replace does the same with the corrected ID. Delete needs the
   * corrected ID to exist. A row that cannot be handled is removed with a beep, and the method
   * runs again for whatever is now selected, until a usable row or an empty list is reached.
   */
  private void onlineTxnSelected()
  {
    OnlineTxn txn = (OnlineTxn)this.txnList.getSelectedValue();
    if ( txn == null ) {
      this.setTxn(null);
      return;
    }
    if ( DEBUG ) {
      System.err.println("selected " + txn);
    }

    if ( !this.txnListModel.hasMoreTxns() ) {
      // no more transactions!
      this.setTxn(null);
      return;
    }

    if ( txn.getCorrectionAction() == OnlineTxn.CORRECTION_NONE ) {
      // An existing transaction that already carries this FI ID gives a single EXACT_MATCH entry,
      // so recording saves onto it rather than adding another transaction.
      AbstractTxn txnMatch = OnlineTxnMerger.findTxnByFIID(txn.getFITxnId(),txn.getProtocolType(), this.account);
      if ( DEBUG ) {
        System.err.println("exact FI match: " + txnMatch);
      }
      if ( txnMatch != null ) {
        this.setTxn(new TxnMatchSet(txn, txnMatch, EXACT_MATCH));
      } else {
        // no match. make new list
        this.setTxn(this.findMatches(txn));
      }

    } else if ( txn.getCorrectionAction() == OnlineTxn.CORRECTION_REPLACE ) {
      AbstractTxn txnMatch = OnlineTxnMerger.findTxnByFIID(txn.getCorrectedFITxnID(),
                                                           txn.getProtocolType(),
                                                           this.account);
      if ( txnMatch != null ) {
        this.setTxn(new TxnMatchSet(txn, txnMatch, CORRECTION_MATCH));
      } else {
        this.setTxn(this.findMatches(txn));
      }

    } else if ( txn.getCorrectionAction() == OnlineTxn.CORRECTION_DELETE ) {
      AbstractTxn txnMatch = OnlineTxnMerger.findTxnByFIID(txn.getCorrectedFITxnID(),
                                                           txn.getProtocolType(),
                                                           this.account);
      if ( txnMatch == null ) {
        // no match, must have already deleted the transaction. skip this one.
        this.mdGUI.beep();
        this.txnListModel.removeTxn(txn);
        this.onlineTxnSelected();

      } else {
        this.setTxn(new TxnMatchSet(txn, txnMatch, DELETE_MATCH));
      }

    } else {
      // unknown
      System.err.println("Error: unknown correction type: " + txn.getCorrectionAction());
      this.mdGUI.beep();
      this.txnListModel.removeTxn(txn);
      this.onlineTxnSelected();
    }
  }

  /**
   * Records each remaining row with whatever match is selected for it; record removes the row it
   * handles, so each pass advances one row.
   */
  private synchronized void acceptAllTransactions()
  {
    while ( txnListModel.hasMoreTxns() ) {
      this.acceptCurrentTransaction();
    }
  }

  /**
   * Saves the selected match, then returns to the first remaining row; with none left,
   * onlineTxnSelected clears the window through setTxn(null).
   */
  private synchronized void acceptCurrentTransaction()
  {
    if ( this.txnMatches != null ) {
      this.txnMatches.record();
    }
    if ( this.txnListModel.hasMoreTxns() ) {
      this.txnList.setSelectedIndex(0);
    }
    this.onlineTxnSelected();
  }

  private synchronized void matchSelected()
  {
    if ( this.txnMatches != null ) {
      this.txnMatches.matchSelected();
    }
  }

  /**
   * Drops the current downloaded row without changing the book and moves on to the first remaining
   * row.
   */
  private synchronized void skipCurrentTransaction()
  {
    if ( this.txnMatches != null ) {
      this.txnMatches.skip();
    }
    if ( this.txnListModel.hasMoreTxns() ) {
      this.txnList.setSelectedIndex(0);
    }
    this.onlineTxnSelected();
  }



  /**
   * One combo box entry: the label shown through toString and the transaction loaded into the
   * editor when it is chosen.
   */
  private class TxnMatchItem
  {
    AbstractTxn txn;
    String label;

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
   * Combo box model of candidate transactions for one downloaded transaction. addMatch gathers
   * candidates in the two vectors, and sortByMatchLevel moves them into the parallel arrays; one
   * pair is null whenever the other is set. The getters sort lazily on first use. Labels in
   * listItems come from the sorted arrays and are discarded whenever a match is added.
   */
  private class TxnMatchSet
          extends AbstractListModel
          implements ComboBoxModel
  {
    /**
     * A candidate above this level becomes the default selection; in DEFAULT_MATCH labels, the
     * second entry at 50 or more is shown as the best match.
     */
    private static final int AUTO_MATCH_THRESHOLD = 50;

    private Vector matchVect = new Vector();
    private Vector matchLevelVect = new Vector();

    private AbstractTxn matches[] = null;
    private int matchLevels[] = null;

    private TxnMatchItem listItems[] = null;

    private int matchType;
    private OnlineTxn onlineTxn;

    private TxnMatchItem selectedItem = null;

    TxnMatchSet(OnlineTxn onlineTxn)
    {
      this(onlineTxn, null, DEFAULT_MATCH);
    }

    /**
     * The first entry goes in at 101 while the vector is empty, which bypasses the 0..100 clamp.
     * It therefore outranks every scored candidate and sorts to index 0.
     */
    TxnMatchSet(OnlineTxn onlineTxn, AbstractTxn matchedTxn, int matchType)
    {
      this.onlineTxn = onlineTxn;
      this.matchType = matchType;
      if ( matchedTxn != null ) {
        this.addMatch(matchedTxn, 101);
      } else {
        this.addMatch(createDefaultNewTxn(onlineTxn), 101);
      }
    }

    /**
     * Builds a new parent transaction on the posted date with the downloaded payee and memo. It
     * guesses a category from past account transactions whose stored ol.orig-payee and
     * ol.orig-memo resemble the download. Exact payee scores 100, payee containment 40, exact memo
     * 70 and memo containment 20. E.g. an exact payee plus a stored memo containing the download's
     * memo scores 120, which also copies that transaction's description.
     */
    private ParentTxn createDefaultNewTxn(OnlineTxn olTxn)
    {
      String olPayee = olTxn.getName();
      if ( olPayee == null ) {
        olPayee = "";
      } else {
        olPayee = olPayee.trim();
      }
      String olMemo = olTxn.getMemo();
      if ( olMemo == null ) {
        olMemo = "";
      } else {
        olMemo = olMemo.trim();
      }
      int date = olTxn.getDatePostedInt();
      ParentTxn ptxn = ParentTxn.makeParentTxn(OnlineUpdateTxnsWindow.this.account.getBook(), date, date,
                               System.currentTimeMillis(), "",
                               OnlineUpdateTxnsWindow.this.account, olPayee, olMemo, -1L, (byte) 40);
      AbstractTxn bestMatch = null;
      int bestScore = -1;

      Iterator txns = OnlineUpdateTxnsWindow.this.account.getBook().getTransactionSet().getTransactionsForAccount(
              OnlineUpdateTxnsWindow.this.account).iterator();
      while ( txns.hasNext() ) {
        AbstractTxn txn = (AbstractTxn)txns.next();
        // Once 120 is reached, transactions dated before the best match are skipped, so only
        // same-day or newer ones can still replace it.
        if ( bestMatch != null && bestScore >= 120 ) {
          // don't bother looking at things if we already have a decent hit
          // that happened more recently than this one
          if ( bestMatch.getDateInt() > txn.getDateInt() ) {
            continue;
          }
        }

        String txnOLPayee = txn.getParameter("ol.orig-payee", "").trim();
        String txnOLMemo  = txn.getParameter("ol.orig-memo", "").trim();

        int tmpScore = 0;
        // Unlike findMatches, these comparisons are case-sensitive and need more than three
        // characters.
        if ( olPayee.length() > 3 && txnOLPayee.equals(olPayee) ) {
          tmpScore += 100;
        } else if ( olPayee.length() > 3 && txnOLPayee.indexOf(olPayee) >= 0 ) {
          tmpScore += 40;
        } else if ( txnOLPayee.length() > 3 && olPayee.indexOf(txnOLPayee) >= 0 ) {
          tmpScore += 40;
        }

        if ( txnOLMemo.length() > 3 && txnOLMemo.equals(olMemo) ) {
          tmpScore += 70;
        } else if ( olMemo.length() > 3 && txnOLMemo.indexOf(olMemo) >= 0 ) {
          tmpScore += 20;
        } else if ( txnOLMemo.length() > 3 && olMemo.indexOf(txnOLMemo) >= 0 ) {
          tmpScore += 20;
        }

        // Only transactions with at least one other side can supply a category; on equal scores
        // the first one seen is kept.
        if ( tmpScore > 0 && tmpScore > bestScore && txn.getOtherTxnCount() > 0 ) {
          bestMatch = txn;
          bestScore = tmpScore;
        }
      }

      if ( bestMatch != null ) {
        // use the account of the best match's first other split as the
        // category of our new transaction
        Account toAcct = bestMatch.getOtherTxn(0).getAccount();
        // The single split carries the full downloaded amount to the best match's category
        // account.
        SplitTxn stxn = SplitTxn.makeSplitTxn(ptxn, olTxn.getAmount(OnlineUpdateTxnsWindow.this.account), 1.0, toAcct,
                                              olTxn.getName(), -1L, (byte) 40);
        ptxn.addSplit(stxn);

        if ( bestScore >= 120 ) {
          // it was a pretty good match, let's use the description...
          ptxn.setDescription(bestMatch.getParentTxn().getDescription());
        }
      }

      return ptxn;
    }

    /**
     * Sorts on first use; computeListItems clears selectedItem, so a selection is meaningful only
     * once it is set after the items are built.
     */
    public Object getSelectedItem()
    {
      if ( this.matches == null ) {
        this.sortByMatchLevel();
      }
      if ( this.selectedItem == null ) {
        computeListItems();
      }
      return this.selectedItem;
    }

    public void setSelectedItem(Object txnItem)
    {
      this.selectedItem = (TxnMatchItem)txnItem;
    }

    /**
     * The size comes from the sorted array, and the first call converts the vectors into it.
     */
    public synchronized int getSize()
    {
      if ( this.matches == null ) {
        this.sortByMatchLevel();
      }
      return this.matches.length;
    }

    public synchronized Object getElementAt(int index)
    {
      if ( this.matches == null ) {
        this.sortByMatchLevel();
      }

      if ( this.listItems == null ) {
        computeListItems();
      }

      return this.listItems[index];
    }

    /**
     * Labels each sorted candidate by match kind. For DEFAULT_MATCH, index 0 is the new
     * transaction, index 1 is the best match at level 50 or above, and the rest are possible
     * matches. Other kinds label their single entry, and any rebuild resets selectedItem to null.
     */
    private synchronized void computeListItems()
    {
      this.selectedItem = null;
      this.listItems = new TxnMatchItem[this.matches == null ? 0 : this.matches.length];
      for ( int i=0; i<listItems.length; i++ ) {
        String prefix = "";
        switch (matchType) {
          case DEFAULT_MATCH :
            if ( i == 0 ) {
              listItems[i] = new TxnMatchItem(mdGUI.getStr("olb_new_txn"), this.matches[i]);
            } else if ( i == 1 && this.matchLevels[i] >= AUTO_MATCH_THRESHOLD ) {
              listItems[i] = new TxnMatchItem(mdGUI.getStr("olb_best_match")+": "+getTxnString(this.matches[i]), this.matches[i]);
            } else {
              listItems[i] = new TxnMatchItem(mdGUI.getStr("olb_possible_match")+": "+getTxnString(this.matches[i]), this.matches[i]);
            }
            break;
          case OnlineUpdateTxnsWindow.EXACT_MATCH :
            listItems[i] = new TxnMatchItem(mdGUI.getStr("olb_exact_match")+": "+getTxnString(this.matches[i]), this.matches[i]);
            break;
          case OnlineUpdateTxnsWindow.CORRECTION_MATCH :
            listItems[i] = new TxnMatchItem(mdGUI.getStr("olb_correction_to")+": "+getTxnString(this.matches[i]), this.matches[i]);
            break;
          case OnlineUpdateTxnsWindow.DELETE_MATCH :
            listItems[i] = new TxnMatchItem(mdGUI.getStr("olb_delete_txn")+": "+getTxnString(this.matches[i]), this.matches[i]);
            break;
          default:
            listItems[i] = new TxnMatchItem("??? - "+getTxnString(this.matches[i]), this.matches[i]);
        }
      }

    }

    /**
     * Returns the first entry after the new-transaction slot whose level is strictly above 50,
     * else index 0. Because entries are sorted highest first, the result is index 1 or index 0;
     * e.g. levels 101, 77, 40 pick the 77 entry.
     */
    public TxnMatchItem getDefaultSelection()
    {
      if ( this.matches == null ) {
        this.sortByMatchLevel();
      }
      if ( this.listItems == null ) {
        this.computeListItems();
      }
      for ( int i=1; i<this.matches.length; i++ ) {
        if ( this.matchLevels[i] > AUTO_MATCH_THRESHOLD ) {
          return listItems[i];
        }
      }
      return listItems[0];
    }

    /**
     * Joins date, amount, check number, description and category with two spaces. The category is
     * the other side's full account name, empty with no other side, or the split label when there
     * are several.
     */
    private String getTxnString(AbstractTxn txn)
    {
      if ( txn == null ) {
        return "<null>";
      }
      StringBuffer sb = new StringBuffer(40);
      sb.append(dateFormat.format(txn.getDateInt()));
      sb.append("  ");
      sb.append(account.getCurrencyType().format(txn.getValue(), dec));
      sb.append("  ");
      sb.append(txn.getCheckNumber());
      sb.append("  ");
      sb.append(txn.getDescription());
      sb.append("  ");
      switch ( txn.getOtherTxnCount() ) {
        case 0 :
          sb.append("");
          break;
        case 1 :
          sb.append(txn.getOtherTxn(0).getAccount().getFullAccountName());
          break;
        default :
          sb.append(mdGUI.getStr("split_label"));
          break;
      }

      return sb.toString();
    }

    /**
     * Loads the chosen candidate into the shared editor only when it is not already loaded, so
     * edits survive reselecting the same entry. A blank check number, payee or memo on the
     * candidate is then filled from the download. A numeric check number has its leading zeros
     * dropped, e.g. "000123" becomes "123".
     */
    synchronized void matchSelected()
    {
      AbstractTxn currentTxn = this.selectedItem.txn;
      if ( txnEditor.getCurrentTransaction() != currentTxn ) {
        txnEditor.setCurrentTransaction(currentTxn);
        if ( currentTxn == null || currentTxn.getCheckNumber().trim().length() <= 0 ) {
          String chkNum = onlineTxn.getCheckNum().trim();
          if ( chkNum.startsWith("0") && StringUtils.isInteger(chkNum) ) {
            try {
              chkNum = String.valueOf(Integer.parseInt(chkNum));
            } catch (Exception e) {
              System.err.println("Warning: incorrectly formatted number: "+chkNum);
            }
          }
          // strip off any leading zeros...
          txnEditor.setCheckNumber(chkNum);
        }
        if ( currentTxn == null || currentTxn.getDescription().trim().length() <= 0 ) {
          txnEditor.setPayee(onlineTxn.getName());
        }
        if ( currentTxn == null || (currentTxn instanceof ParentTxn && ((ParentTxn)currentTxn).getMemo().trim().length() <= 0) ) {
          txnEditor.setMemo(onlineTxn.getMemo());
        }
      }
    }


    /**
     * Stores the downloaded payee and memo on the candidate, where findMatches and
     * createDefaultNewTxn look for them later, then saves the editor. New and exact matches take
     * the download's FI ID, and corrections take the corrected ID, so later lookups by ID find
     * them. A delete match removes the whole parent transaction after saving.
     */
    synchronized void record()
    {
      AbstractTxn currentTxn = this.selectedItem.txn;
      currentTxn.setParameter("ol.orig-payee", onlineTxn.getName());
      currentTxn.setParameter("ol.orig-memo", onlineTxn.getMemo());

      String fiTxnID = null;
      switch (matchType) {
        case DEFAULT_MATCH:
        case EXACT_MATCH:
          fiTxnID = onlineTxn.getFITxnId();
          if ( fiTxnID != null && fiTxnID.trim().length() > 0 ) {
            currentTxn.setFiTxnId(onlineTxn.getProtocolType(),fiTxnID);
          }
          txnEditor.saveTransaction();
          OnlineUpdateTxnsWindow.this.account.getBook().getTransactionSet().txnModified(currentTxn);
          break;
        case CORRECTION_MATCH:
          fiTxnID = onlineTxn.getCorrectedFITxnID();
          if ( fiTxnID != null && fiTxnID.trim().length() > 0 ) {
            currentTxn.setFiTxnId(onlineTxn.getProtocolType(),fiTxnID);
          }
          txnEditor.saveTransaction();
          OnlineUpdateTxnsWindow.this.account.getBook().getTransactionSet().txnModified(currentTxn);
          break;
        case DELETE_MATCH:
          txnEditor.saveTransaction();
          OnlineUpdateTxnsWindow.this.account.getBook().getTransactionSet().removeTxn(currentTxn.getParentTxn());
          break;
      }
      OnlineUpdateTxnsWindow.this.txnListModel.removeTxn(onlineTxn);
    }

    synchronized void skip()
    {
      OnlineUpdateTxnsWindow.this.txnListModel.removeTxn(onlineTxn);
    }

    /**
     * Adding after a sort moves the arrays back into vectors and drops the labels, so the next
     * access re-sorts and relabels. Levels are clamped to 0..100 only when something is already
     * present. Kinds other than DEFAULT_MATCH keep a single entry and warn about and ignore any
     * more.
     */
    synchronized void addMatch(AbstractTxn newMatch, int matchLevel)
    {
      this.listItems = null;
      if ( this.matchVect == null ) {
        matchVect = new Vector(this.matches == null ? 0 : this.matches.length);
        for ( int i = 0; i < matches.length; i++ ) {
          matchVect.addElement(this.matches[i]);
        }
        matchLevelVect = new Vector(matchLevels.length);
        for ( int i = 0; i < matchLevels.length; i++ ) {
          matchLevelVect.addElement(new Integer(matchLevels[i]));
        }
        this.matches = null;
        this.matchLevels = null;
      }
      
      if ( matchVect.size() > 0 ) {
        if ( matchLevel < 0 ) {
          matchLevel = 0;
        } else if ( matchLevel > 100 ) {
          matchLevel = 100;
        }
      }

      if ( matchType != DEFAULT_MATCH && matchVect.size() > 0 ) {
        System.err.println("Warning: tried to match multiple transactions when only one is possible");
      } else {
	matchVect.addElement(newMatch);
	matchLevelVect.addElement(new Integer(matchLevel));
      }
    }

    /**
     * Copies the vectors into arrays and sorts them; a second call only re-sorts the existing
     * arrays.
     */
    synchronized void sortByMatchLevel()
    {
      if ( this.matches != null ) {
        System.err.println("matches already exists");
      } else {
        this.matches = new AbstractTxn[matchVect.size()];
        this.matchLevels = new int[matchVect.size()];
        for ( int i = this.matches.length-1; i>=0; i-- ) {
          this.matches[i] = (AbstractTxn)this.matchVect.elementAt(i);
          this.matchLevels[i] = ((Integer)this.matchLevelVect.elementAt(i)).intValue();
        }
        this.matchVect = null;
        this.matchLevelVect = null;
      }

      this.quicksortAscending(0, this.matches.length - 1);
    }

    /**
     * Sorts in the order set by compare: higher levels first, and at equal levels the older date
     * first.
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
     * A positive result means the first pair belongs after the second: a lower level gives 2, a
     * higher level -2, and at equal levels the earlier date gives -1.
     */
    private final int compare(int level1, AbstractTxn txn1, int level2, AbstractTxn txn2)
    {
	    if ( level1 < level2 )     return 2;
	    else if ( level2 < level1 )     return -2;
	    else if ( txn1.getDateInt() < txn2.getDateInt() ) return -1;
	    else if ( txn2.getDateInt() < txn1.getDateInt() ) return 1;
	    return 0;
    }

    /**
     * Hoare-style partition around the middle element. It swaps both arrays together so each level
     * stays with its transaction, and it returns the start of the right part, which
     * quicksortAscending uses as the lower bound of its second call.
     */
    private final int partitionAscending(int first, int last)
    {
      int pivotIndex = (first + last) / 2;
      int pivotLevel = this.matchLevels[pivotIndex];
      AbstractTxn pivotTxn = this.matches[pivotIndex];
      while ( first <= last ) {
	while ( compare(this.matchLevels[first], this.matches[first], pivotLevel, pivotTxn) < 0 ) {
          first++;
        }

	while ( compare(this.matchLevels[last], this.matches[last], pivotLevel, pivotTxn) > 0 ) {
          last--;
        }

        if ( first <= last ) {
          // SWAP!
          int tempLevel = this.matchLevels[first];
          AbstractTxn tempTxn = this.matches[first];
          this.matches[first] = this.matches[last];
          this.matchLevels[first] = this.matchLevels[last];
          this.matches[last] = tempTxn;
          this.matchLevels[last] = tempLevel;
          first++;
          last--;
        }
      }

      return first;
    }

  }


  /**
   * Paints each downloaded row directly; one instance serves every cell, holding the values that
   * getListCellRendererComponent stores for the row being drawn.
   */
  private class OnlineTxnRenderer
          extends Component
          implements ListCellRenderer
  {
    private OnlineTxn txn = null;
    private boolean isSelected = false;
    private boolean isFocused = false;
    /**
     * Font metrics and the widths derived from them are measured on the first paint and reused for
     * every row.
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

    public Dimension getPreferredSize()
    {
      return new Dimension(50, 20);
    }

    /**
     * Keeps the cell size for paint, which draws within 0..w and 0..h.
     */
    public void setBounds(int x, int y, int w, int h)
    {
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }

    public void paint(Graphics g)
    {
      if ( fm == null ) {
        fm = g.getFontMetrics();
        maxDescent = fm.getMaxDescent();
        // The date column is as wide as today's date in the same short format plus 15 pixels,
        // which is taken as the width of any date.
        dateWidth = fm.stringWidth(dateFormat.format(new Date())) + 15;
      }

      Color bg = Color.white;
      if ( isSelected ) {
        bg = Color.lightGray;
      }
      Color fg = Color.black;
      g.setColor(bg);
      g.fillRect(0, 0, w, h);
      g.setColor(fg);
      // The text baseline sits maxDescent above the bottom so descenders stay inside the row.
      g.drawString(dateFormat.format(txn.getDatePostedInt()), x+3, h-maxDescent);
      g.drawString(txn.getName(), x+dateWidth, h-maxDescent);
      String amtStr = account.getCurrencyType().format(txn.getAmount(account), dec);
      int amtWidth = fm.stringWidth(amtStr);
      // Repaints the background behind the amount plus 10 pixels, so a long payee name is covered
      // and the right-aligned amount stays readable.
      g.setColor(bg);
      g.fillRect(w-(amtWidth+10),  0, amtWidth+10, h);
      g.setColor(fg);
      g.drawString(amtStr, x+(w-(amtWidth+3)), h-maxDescent);
      g.setColor(Color.lightGray);
      // A light gray line on the bottom pixel row separates rows.
      g.drawLine(0, h-1, w, h-1);
    }


    /**
     * Stores the row's value and state, then returns this same component for the list to paint.
     */
    public Component getListCellRendererComponent(JList list,
                                                  Object val,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean isFocused)
    {
      this.txn = (OnlineTxn)val;
      this.isSelected = isSelected;
      this.isFocused = isFocused;

      return this;
    }
  }


}
