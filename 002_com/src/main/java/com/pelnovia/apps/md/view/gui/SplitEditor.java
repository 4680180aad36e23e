package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * <p>User interface for setting up the splits of a parent transaction.</p>
 *
 */

 public class SplitEditor extends SecondaryDialog implements ActionListener, TotalListener, Runnable {
  private JButton deleteButton, newButton, doneButton, cancelButton;

	private SplitPanel splitPanel;
	private JScrollPane splitScroll;
	private ParentTxn parentTxn;
	private Account rootAccount, account;
  private CurrencyTable currencyTable;
  private CurrencyType currency;
  private long initialAmount = 0;
  private String initialDesc = "";
  private JLabel totalLabel;
	private PelnoviaGUI mdGUI;
  private char dec, otherDecimalChar;
  private boolean showRates = true;
  private boolean askAboutPmtDep = true;

  /** Creates a new split editor window.
   *
   * @param parentComponent Used to determine which frame to use as the parent
   *                        for this window.
   * @param initialAmtLong Used to calculate the amount for the new split.
   * @param parentDesc The description of the parent object.
   */
  public SplitEditor(JComponent parentComponent, ParentTxn parentTxn,
      Account rootAcct, PelnoviaGUI mdGUI, Account account, boolean showRates,
      boolean askAboutPmtDep, long initialAmtLong, String parentDesc) {

    super(mdGUI, AwtUtil.getFrame(parentComponent), mdGUI.getStr("split_win_title"), true);

    this.initialAmount = initialAmtLong;
    this.initialDesc = parentDesc;
		this.parentTxn = parentTxn;
		this.rootAccount = rootAcct;
		this.mdGUI = mdGUI;
		this.account = account;
		this.currencyTable = rootAcct.getBook().getCurrencies();
		this.currency = account.getCurrencyType();
    this.showRates = showRates;
    this.askAboutPmtDep = askAboutPmtDep;

    // A null or blank description falls back to the parent's own description, or to "" when there
    // is no parent.
    if (parentDesc == null || parentDesc.trim().length() <= 0) {
      if (parentTxn != null) {
        initialDesc = parentTxn.getDescription();
      } else {
        initialDesc = "";
      }
    }

    dec = mdGUI.getMain().getPreferences().getDecimalChar();
    // The alternate separator is whichever of ',' and '.' the preference does not use: ',' gives
    // '.', and any other character gives ','.
    otherDecimalChar = dec == ',' ? '.' : ',';
    totalLabel = new JLabel(" ", JLabel.RIGHT);
    totalLabel.setBorder(new EtchedBorder());

    splitPanel = new SplitPanel(mdGUI, account, showRates);
    // When the parent has no splits yet, one split is seeded. It carries the whole initial amount,
    // a rate of 1.0 and the account's default category, so the editor never opens with no rows.
    if (parentTxn.getSplitCount() == 0) {
      splitPanel.addSplit(SplitTxn.makeSplitTxn(
          parentTxn, initialAmount, 1.0, account.getDefaultCategory(),
          initialDesc, -1, (byte)40));
    }
    splitScroll = new JScrollPane(splitPanel, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    splitPanel.setScroller(splitScroll);
    splitScroll.setColumnHeaderView(splitPanel.getHeader());
    // The scroll wheel and arrows then move exactly one split row per step.
    splitScroll.getVerticalScrollBar().setUnitIncrement(splitPanel.getRowHeight());

    // build the interface..
    doneButton = new JButton(mdGUI.getStr("done"));
    cancelButton = new JButton(mdGUI.getStr("cancel"));
    deleteButton = new JButton(mdGUI.getStr("delete_split"));
    newButton = new JButton(mdGUI.getStr("new_split"));

    GridBagLayout gridbag = new GridBagLayout();
    JPanel buttonPanel = new JPanel(gridbag);

    JPanel contentPanel = new JPanel(new BorderLayout());
    setContentPane(contentPanel);
    contentPanel.add(splitScroll, BorderLayout.CENTER);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    buttonPanel.add(totalLabel, AwtUtil.getConstraints(
        0, 0, 1, 0, 5, 1, true, true));
    buttonPanel.add(newButton, AwtUtil.getConstraints(
        0, 1, 0, 0, 1, 1, true, true));
    buttonPanel.add(deleteButton, AwtUtil.getConstraints(
        1, 1, 0, 0, 1, 1, true, true));
    buttonPanel.add(new JLabel(" "), AwtUtil.getConstraints(
        2, 1, 1, 0, 1, 1, true, true));
    buttonPanel.add(doneButton, AwtUtil.getConstraints(
        3, 1, 0, 0, 1, 1, true, true));
    buttonPanel.add(cancelButton, AwtUtil.getConstraints(
        4, 1, 0, 0, 1, 1, true, true));

    buttonPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

    // set up listeners..
    doneButton.addActionListener(this);
    cancelButton.addActionListener(this);
    newButton.addActionListener(this);
    newButton.setMnemonic('n');
    // Registered for the whole focused window, so the shortcut works wherever focus sits in the
    // dialog. The event source is this button, so actionPerformed treats it like a click.
    newButton.registerKeyboardAction(this, "new_split",
      KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK),
      JComponent.WHEN_IN_FOCUSED_WINDOW);

    deleteButton.addActionListener(this);
    deleteButton.setMnemonic('d');
    deleteButton.registerKeyboardAction(this, "del_split",
      KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK),
      JComponent.WHEN_IN_FOCUSED_WINDOW);

    AwtUtil.setupWindow(this, 630, 300, AwtUtil.getFrame(parentComponent));

    splitPanel.addTotalListener(this);
    // The total is set explicitly after loading, so the label shows the loaded splits even if no
    // update was fired while adding them.
    this.setSplits(parentTxn);
    setTotalLabel();
    mdGUI.adjustWindow(this, null, new Dimension(663, 257), "split_editor", null);
  }

  private void setSplits(ParentTxn parentTxn) {
    for (int i=0; i<parentTxn.getSplitCount(); i++) {
      splitPanel.addSplit(parentTxn.getSplit(i));
    }
  }

  /** Returns the total of all splits, in the parent's currency. */
  private long getTotalValue() {
    return splitPanel.getTotalParentAmt();
  }

  /** Shows the current debit and credit totals in the total label. */
  private void setTotalLabel() {
    long total = getTotalValue();
    long debitAmt = 0;
    long creditAmt = 0;
    // Negative totals are shown as debit and zero or positive as credit. For example, a total of
    // -2500 shows Debit 2500 and Credit 0.
    if (total < 0) {
      debitAmt = -total;
    } else {
      creditAmt = total;
    }

    String totString =
      (mdGUI.getStr("txn_debit") + ": " +
      (currency.getPrefix() + ' ' +
      currency.format(debitAmt, dec)).trim() + "   "

      + mdGUI.getStr("txn_credit") + ": " +
      (currency.getPrefix() + ' ' +
      currency.format(creditAmt, dec)).trim() + " ");
    totalLabel.setText(totString);
  }

	/**
   * <p>Updates the "Total" label at the bottom of the window.</p>
	 */
	public void totalUpdated() {
    setTotalLabel();
	}

  private void okButtonPressed() {
    // we may want to ask the user to approve some choices
    boolean negateAmounts = false;

    // Any cell still being edited is committed first, so the splits read next include it.
    splitPanel.stopEditing();
    Vector newSplits = splitPanel.getSplits();

    // The user is asked only when no split is negative. Choosing payment negates every split. If
    // any split is already negative, the signs are kept as entered.
    if (askAboutPmtDep) {
      boolean hasNegative = false;
      Enumeration en = newSplits.elements();
      while (en.hasMoreElements()) {
        SplitTxn split = (SplitTxn)en.nextElement();
        if (split.getParentAmount() < 0) {
          hasNegative = true;
          break;
        }
      }
      if (!hasNegative) {
        // ask the user whether this is a payment or deposit
        ChooseSplitType cstWin = new ChooseSplitType(mdGUI, this);
        cstWin.setVisible(true);
        negateAmounts = cstWin.getIsPayment();
      }
    }

    if (negateAmounts) {
      Enumeration en = newSplits.elements();
      while (en.hasMoreElements()) {
        SplitTxn split = (SplitTxn)en.nextElement();
        split.negateAmount();
      }
    }


    // splits without an old transaction ID are new and get added to the parent
    Enumeration en = newSplits.elements();
    while (en.hasMoreElements()) {
      SplitTxn split = (SplitTxn)en.nextElement();
      // A negative old transaction ID marks a split that is not yet part of the parent.
      if (split.getOldTxnID() < 0) {
        parentTxn.addSplit(split);
      }
    }
    // ok... now if the old transaction had splits that we need to
    // mark as deleted, we need to do that
    for(int i=0; i<parentTxn.getSplitCount(); i++) {
      SplitTxn split = parentTxn.getSplit(i);
      if (newSplits.indexOf(split)<0) {
        // this is one we couldn't find. Time to delete it.
        // (remember that the array is one shorter generally after the
        // remove)
        // Surprisingly, this can fail because some splits can't be
        // deleted
        if (parentTxn.removeSplit(split)) {
          // adjust the loop counter if we succeeded at  removing this
          i--;
        }
      }
    }

    // time to close ourselves
    goAwayNow();
  }

  /** Part of the Runnable interface. Invoked within the Swing
  * event queue using invokeLater so that the new split row has been
  * laid out before the last row is selected. */

  public void run() {
		// This runs after the new row is laid out, so selecting the last row scrolls it into view.
		int numSplits = splitPanel.getNumSplits();
		// scroll to the end
		if (numSplits > 0) {
      splitPanel.setSelectedRow(numSplits - 1);
		}
  }

  public boolean goingAway() {
    // The "split_editor" key must match the one given to adjustWindow, so the size and position
    // are restored next time.
    mdGUI.storeWindowSettings(this, "split_editor");
    return super.goingAway();
  }

  public void goneAway() {
    super.goneAway();
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == doneButton) {
      okButtonPressed();
    } else if (src == cancelButton) {
      goAwayNow();
    } else if (src == newButton) {
      long amount = 0;
      // The new split takes the amount still unassigned. For example, an initial 10000 with 7500
      // already split gives 2500. An initial amount of 0 always gives a 0 split.
      if (initialAmount != 0) {
        amount = initialAmount - getTotalValue();
      }
      splitPanel.addSplit(SplitTxn.makeSplitTxn(parentTxn,
          amount, 1.0, account.getDefaultCategory(), "",
          -1, (byte)40));
      SwingUtilities.invokeLater(this);
    } else if (evt.getSource() == deleteButton) {
      // At least one split must remain, so deleting the last one only beeps.
      if (splitPanel.getNumSplits() <= 1) {
        mdGUI.beep();
        return;
      }
			int row = splitPanel.getSelectedRow();
			// With no row selected, nothing is removed, but the label is still refreshed.
			if (row >= 0) {
	      splitPanel.removeSplitAt(row);
			}
      setTotalLabel();
    } // end of "delete" button pressed..
    validate();
  }

}
