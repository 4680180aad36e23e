package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JTextPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A window used to prompt for information before reconciling an account.
 */
public class PreReconcilerWindow extends SecondaryDialog implements OKButtonListener, ActionListener {

  public static final String ASOF_PREF = "gen.rec_asof_enabled";

  private GridBagLayout gridbag = new GridBagLayout();
  /**
   * Starts true so that closing the window without pressing OK or Cancel still reports a cancel.
   */
  private boolean canceled = true;
  private long beginStatementBalance = 0;
  private Account account = null;
  private JCheckBox recurseCheckbox = null;

  // items that require access from outside the constructor
  private JLabel               beginBalanceField;
  private JCurrencyField        endBalanceField;
  private JDateField              asOfDateField;
  private JCheckBox                asOfDateBox;
  private JTextPanel             asOfDescPanel;

  private long endBalance   = 0;
  private boolean asOfDateEnabled   = false;
  private int asOfDate = 0;

  // Preferences dealings
  private final char dec;
  private final char altDecimalChar;
  private final CurrencyType currency;

  /**
   * Creates a new PreReconcilerWindow.
   *
   * @param mdGUI         The PelnoviaGUI object
   * @param parent        The parent Frame or Window
   * @param accountToReconcile   The account that we're reconciling
   * @param allowRecursiveOption  Should we allow reconciling of subaccounts?
   */
  public PreReconcilerWindow(PelnoviaGUI mdGUI, Component parent, Account accountToReconcile, boolean allowRecursiveOption) {
    super(mdGUI, AwtUtil.getFrame(parent), mdGUI.getStr("reconcile_win_title")+": "+accountToReconcile.getAccountName(), true);
    account = accountToReconcile;

    dec = prefs.getDecimalChar();
    // The alternate decimal character is ',' unless the preferred one already is ','. In that case
    // it is '.'.
    altDecimalChar = (dec == ',')? '.' : ',';
    CurrencyTable ctbl = accountToReconcile.getBook().getCurrencies();
    currency = accountToReconcile.getCurrencyType();

/*
+ Reconcile <account_name>
+ Beginning Balance: <beginning_bal>
+ Statement End: ___________
+ [x] Recursive
+ [x] As Of: <calcdate>
+   Up to the selected date was as of the last successful download of these transactions. 
+   default from OFX, then last downloaded txn.
*/

    //Set up the panel for user input
    JPanel p = new JPanel(gridbag);
    getContentPane().add(p);

    endBalanceField  = new JCurrencyField(currency, ctbl, dec, altDecimalChar);

    //set up the bottom rows of the main panel
    endBalanceField.setValue(0);
    endBalanceField.setAllowQuickDecimal(true);
    endBalanceField.updatePreferences(prefs);

    beginBalanceField = new JLabel();
    beginBalanceField.setHorizontalAlignment(JLabel.RIGHT);
    beginBalanceField.setBorder(new EmptyBorder(0, 0, 0, 5));
    // This shows the account's own cleared balance. The recurse checkbox switches it to the
    // recursive cleared balance.
    beginBalanceField.setText(currency.formatFancy(account.getClearedBalance(), dec));

    // as-of-date prefill calculations

    OnlineTxnList txns = account.getDownloadedTxns();
    // This is a per-account preference and defaults to true when unset. OK writes it back for this
    // account.
    boolean asOfPref = account.getPreferenceBoolean(ASOF_PREF, true);
    long lastUpdate = txns.getOnlineLedgerBalanceDate();

    asOfDateField = new JDateField(prefs.getShortDateFormatter());
    asOfDateBox  = new JCheckBox(mdGUI.getStr("as_of") +": ", asOfPref);
    asOfDescPanel  = new JTextPanel(mdGUI.getStr("rec_as_of_desc"));

    // default to the ONLINE date from the download
    if(lastUpdate == 0) {
      lastUpdate = txns.getOFXLastTxnUpdate();
    }
    // default to the last online txn in the file
    if(lastUpdate == 0) {
      int txnDate = 0;
      AbstractTxn lastTxn = null;
      TransactionSet tset = account.getBook().getTransactionSet();
      // The transaction set is locked while iterating so its contents stay stable during the scan.
      synchronized(tset) {
        for (AbstractTxn txn : tset.iterableTxns()) {
          // Skips transactions whose account is not under this account according to isAncestorOf.
          if(!account.isAncestorOf(txn.getAccount())) continue;
          // The strict comparison keeps the first transaction found on a given date. It also skips
          // non-positive dates, since txnDate starts at 0.
          if(txn.getDateInt() <= txnDate) continue;
          if(!TxnUtil.wasTxnDownloaded(txn)) continue;
          txnDate = txn.getDateInt();
          lastTxn = txn;
        }
      }
      // A txnDate still at 0 means no downloaded transaction qualified, so lastUpdate stays 0.
      if(txnDate != 0) {
        lastUpdate = Util.convertIntDateToLong(txnDate).getTime();
      }
    }

    boolean hasAsOfOption = lastUpdate != 0;

    // Without a date the as-of box is forced off, so getAsOfDate returns 0. The as-of rows are
    // also left out of the panel below.
    if(!hasAsOfOption) {
      asOfDateBox.setSelected(false);
      asOfDateBox.setEnabled(false);
      asOfDescPanel.setEnabled(false);
    } else {
      asOfDateField.setDate(lastUpdate);
      // The end balance is prefilled with the downloaded ledger balance whenever any as-of date
      // was found, whichever fallback supplied that date.
      endBalanceField.setValue(txns.getOnlineLedgerBalance());
    }
    // The date field is editable only while the box is checked. The listener keeps the two in
    // step.
    asOfDateField.setEnabled(asOfDateBox.isSelected());
    asOfDateBox.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent evt) {
      asOfDateField.setEnabled(asOfDateBox.isSelected()); } });

    // VERTICAL GAP OF 12
    JLabel tmpLabel= new JLabel (mdGUI.getStr("reconcile_header")+": "+accountToReconcile.getAccountName(), JLabel.CENTER);
    // y is the grid row. A label and its field share a row, and y advances only after the field is
    // added.
    int y=0;
    try {
      // If the font cannot be set, the label keeps its default font.
      tmpLabel.setFont(new Font("SansSerif", Font.BOLD, 18));
    }catch (Exception e) {}
    p.add(tmpLabel, AwtUtil.getConstraints(0, y++, 1, 0, 5, 1, true, true));
    p.add(Box.createVerticalStrut(12), AwtUtil.getConstraints(0, y++, 0, 1, 1, 1, false, false));

    p.add(new JLabel(mdGUI.getStr("rec_begin_balance") + ": ", JLabel.RIGHT),
            AwtUtil.getConstraints(0,   y,   0, 0, 1, 1, true, true));
    p.add(beginBalanceField,
            AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
    p.add(Box.createVerticalStrut(10), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
    p.add(new JLabel(mdGUI.getStr("rec_end_balance") + ": ", JLabel.RIGHT),
              AwtUtil.getConstraints(0,   y,   0, 0, 1, 1, true, true));
    p.add(endBalanceField,
            AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

    p.add(Box.createVerticalStrut(10), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
    // The recurse option appears only when it is allowed and the account has subaccounts.
    // Otherwise recurseCheckbox stays null and getRecursive returns false.
    if (allowRecursiveOption && accountToReconcile.getSubAccountCount() > 0) {
      boolean recurse = prefs.getBoolSetting("gui.recursive_reconcile", false);

      recurseCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), recurse);
      p.add(recurseCheckbox, AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, true));
      p.add(Box.createVerticalStrut(10), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));

      recurseCheckbox.addActionListener( this );
    }

    // as of logic
    if(hasAsOfOption) {
      p.add(asOfDateBox,
              AwtUtil.getConstraints(0,   y,   0, 0, 1, 1, false, true, GridBagConstraints.EAST));
      p.add(asOfDateField,
              AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
      p.add(Box.createVerticalStrut(10), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, true));
      p.add(asOfDescPanel,
            AwtUtil.getConstraints(0,   y++,   1, 0, 2, 1, true, true, GridBagConstraints.EAST));
      p.add(Box.createVerticalStrut(12), AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, false, false));
    }

    p.add(new OKButtonPanel(mdGUI, this), AwtUtil.getConstraints(0, y, 1, 0, 2, 1, true, false));
    p.setBorder(new EmptyBorder(15, 15, 15, 15));

    try { this.pack(); } catch(Exception e) {}

    // The packed size becomes the minimum and is the default for the remembered size.
    Dimension prefsz = this.getPreferredSize();
    this.setMinimumSize(prefsz);
    this.setRememberSizeLocationKeys("gui.prereconcile_size", "gui.prereconcile_location", prefsz);
  }

  // guards against re-entrant focus requests
  private boolean requestingFocus = false;

	/** Focus this window */
  public void requestFocus() {
    // Guards against recursion if the focus calls below lead back into this method. The finally
    // block clears the flag even when one of them throws.
    if(requestingFocus) return;
    try {
      requestingFocus = true;
      super.requestFocus();
      endBalanceField.requestFocus();
    }
    finally {
      requestingFocus = false;
    }
  }

  public void isNowVisible() {
    super.isNowVisible();
    requestFocus();
  }

	/**
	 * Was this wizard canceled by the user?
	 *
	 * @return true if cancelled, false otherwise
	 */
	public boolean wasCancelled() {
		return canceled;
	}

	/**
	 * Get the ending balance for this transaction
	 */
	public long getEndBalance() {
		return endBalance;
	}

	/**
	  * Get the begin as-of date based on this transaction
	  */
	public int getAsOfDate() {
    return asOfDateEnabled ? asOfDate : 0;
	}

  public boolean getRecursive() {
    if (recurseCheckbox != null) {
      return recurseCheckbox.isSelected();
    } else {
      return false;
    }
  }

  private void recursiveSelected() {
    if (recurseCheckbox != null && recurseCheckbox.isSelected()) {
      beginBalanceField.setText(currency.formatFancy(account.getRecursiveClearedBalance(), dec));
    } else {
      beginBalanceField.setText(currency.formatFancy(account.getClearedBalance(), dec));
    }
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();

    if (src == recurseCheckbox) {
      recursiveSelected();
    }
  }

  /**
	 * Respond to the user pressing OK.  This records the end balance date if one was requested.
	 *
	 */
	private void okButtonPressed() {
		// The values are recorded and canceled is cleared before the confirmation. Declining that
		// confirmation keeps the dialog open, and the next OK reads the fields again.
		endBalance = endBalanceField.getValue();
    asOfDateEnabled = asOfDateBox.isSelected();
    asOfDate = asOfDateField.getDateInt();
		canceled = false;
    account.setPreference(ASOF_PREF, asOfDateEnabled);

    // Pop up a confirm dialog if a positive balance is being entered for a credit account
    if (endBalance > 0
            && (account.getAccountType() == Account.AccountType.CREDIT_CARD || account.getAccountType() == Account.AccountType.LIABILITY)) {
        int result = javax.swing.JOptionPane.showConfirmDialog(this,
                mdGUI.getStr("confirm_pos_rec_cc_bal"),
                mdGUI.getStr("question"),
                javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.QUESTION_MESSAGE,
                mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
        if (result == javax.swing.JOptionPane.NO_OPTION) {
            return;
        }
    }
		setVisible(false);
	}

	/**
	 * Respond to the user canceling the operation.
	 */
	private void cancelButtonPressed() {
		canceled = true;
		setVisible(false);
	}

	/**
	 * Notification that a button in the UI was pressed.
	 *
	 * @param buttonNum  Which button was pressed
	 */
	public void buttonPressed(int buttonNum) {
		// ANSWER_OK is OK and ANSWER_CANCEL is Cancel. Any other number is ignored.
		if (buttonNum == OKButtonPanel.ANSWER_OK) {
			okButtonPressed();
		} else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
			cancelButtonPressed();
		}
	}
}
