/*
 * Runs one check-printing pass for an account: every given check starts selected, the user may
 * narrow the set, pick a style and the first check number, and CheckPrinter prints the set. After
 * a completed print, LastPrintedCheckWindow reports which checks came out right, and only those
 * are numbered, in order from the first number, before the dialog closes. The style is written to
 * the preferences whenever it changes, and the renderer built afterwards sets how many checks the
 * first page can hold.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.pelnovia.apps.md.view.gui.checks.CheckPrinter;
import com.pelnovia.apps.md.view.gui.checks.CheckRenderer;
import com.pelnovia.awt.GridC;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * File > Print Checks: prints the account's transactions whose check number says "to print".
 * The user picks the checks, the check style and the number of the first check; after printing
 * the printed checks get consecutive check numbers, up to the first one the user reports as
 * misprinted (LastPrintedCheckWindow). Checks that did not print keep their "to print" mark.
 */
public class PrintChecksWindow extends SecondaryDialog implements ActionListener {

  /**
   * Preference values for the styles, in the same order as the combo box entries, so a combo index
   * maps straight to one of these.
   */
  private static final String[] CHECK_STYLES = {"standard", "voucher_checks", "checks_with_stubs"};
  private static final int CHECK_TYPE = 0;

  private final Account account;
  private final TxnSet allChecks;
  private TxnSet selectedChecks;

  private final JLabel countLabel = new JLabel();
  private final JTextField firstCheckField = new JTextField(8);
  private final JComboBox styleChoice = new JComboBox();
  private final JComboBox firstPageChoice = new JComboBox();
  private final JButton selectButton, testButton, printButton, cancelButton;
  private CheckRenderer renderer;

  public PrintChecksWindow(PelnoviaGUI mdGUI, Frame parent, Account account, TxnSet checks) {
    super(mdGUI, parent, mdGUI.getStr("print_checks"), false);
    this.account = account;
    this.allChecks = checks;
    this.selectedChecks = new TxnSet();
    // selectedChecks is a separate set that holds all the checks at first, so narrowing the
    // selection later never removes anything from allChecks.
    for (int i = 0; i < checks.getSize(); i++) selectedChecks.addTxn(checks.getTxnAt(i));

    String style = prefs.getCheckSetting(CHECK_TYPE, "print.check_type", "standard");
    for (String s : CHECK_STYLES) {
      // The preference value "standard" is shown under the string key standard_checks; the other
      // values double as their string keys.
      styleChoice.addItem(mdGUI.getStr(s.equals("standard") ? "standard_checks" : s));
    }
    for (int i = 0; i < CHECK_STYLES.length; i++) {
      if (CHECK_STYLES[i].equals(style)) styleChoice.setSelectedIndex(i);
    }
    firstCheckField.setText(String.valueOf(account.getNextCheckNumberLong()));
    updateRenderer();

    selectButton = new JButton(mdGUI.getStr("printchk_select_checks"));
    testButton = new JButton(mdGUI.getStr("print_test_check"));
    printButton = new JButton(mdGUI.getStr("print_all_checks"));
    cancelButton = new JButton(mdGUI.getStr("cancel"));

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
    int y = 0;
    p.add(countLabel, GridC.getc(0, y).colspan(2).west());
    p.add(selectButton, GridC.getc(2, y++).fillx());
    p.add(new JLabel(mdGUI.getStr("check_type") + ": "), GridC.getc(0, y).east());
    p.add(styleChoice, GridC.getc(1, y++).colspan(2).fillx());
    p.add(new JLabel(mdGUI.getStr("next_check_num") + ": "), GridC.getc(0, y).east());
    p.add(firstCheckField, GridC.getc(1, y++).colspan(2).fillx());
    p.add(new JLabel(mdGUI.getStr("checks_on_1st_page") + ": "), GridC.getc(0, y).east());
    p.add(firstPageChoice, GridC.getc(1, y++).colspan(2).fillx());
    JPanel buttons = new JPanel(new GridBagLayout());
    buttons.add(testButton, GridC.getc(0, 0));
    buttons.add(new JLabel(" "), GridC.getc(1, 0).wx(1));
    buttons.add(cancelButton, GridC.getc(2, 0));
    buttons.add(printButton, GridC.getc(3, 0));
    p.add(buttons, GridC.getc(0, y).colspan(3).fillx().insets(12, 0, 0, 0));
    setContentPane(p);

    // Listeners are attached only after the initial style selection, so selecting the saved style
    // above does not run actionPerformed.
    selectButton.addActionListener(this);
    testButton.addActionListener(this);
    printButton.addActionListener(this);
    cancelButton.addActionListener(this);
    styleChoice.addActionListener(this);
    updateCount();
    pack();
    setLocationRelativeTo(parent);
  }

  public Account getAccount() {
    return account;
  }

  private void updateCount() {
    countLabel.setText(mdGUI.getStr("printchk_select_checks") + ": " + selectedChecks.getSize() + " / " + allChecks.getSize());
    printButton.setEnabled(selectedChecks.getSize() > 0);
  }

  /** The renderer for the chosen style; the first page can hold one to its maximum of checks. */
  private void updateRenderer() {
    // getSelectedIndex is -1 when nothing is selected; clamping it to 0 falls back to the standard
    // style.
    int idx = Math.max(0, styleChoice.getSelectedIndex());
    prefs.setCheckSetting(CHECK_TYPE, "print.check_type", CHECK_STYLES[idx]);
    renderer = CheckRenderer.getRenderer(mdGUI, account.getCurrencyType(), CHECK_TYPE);
    firstPageChoice.removeAllItems();
    // Lists the choices from the maximum down to 1, so the first entry, which becomes selected, is
    // a full page; for a maximum of 3 the entries are 3, 2, 1.
    for (int i = renderer.getMaxChecksPerPage(); i >= 1; i--) firstPageChoice.addItem(i);
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == styleChoice) {
      updateRenderer();
    } else if (src == selectButton) {
      SelectChecksWindow win = new SelectChecksWindow(mdGUI, (Frame) getOwner(), account, allChecks, selectedChecks);
      win.setVisible(true);
      TxnSet chosen = win.getSelectedChecks();
      // A null result leaves the previous selection as it was.
      if (chosen != null) selectedChecks = chosen;
      updateCount();
    } else if (src == testButton) {
      new CheckPrinter(mdGUI, renderer, renderer.getMaxChecksPerPage()).printTestPage();
    } else if (src == printButton) {
      printChecks();
    } else if (src == cancelButton) {
      goAway();
    }
  }

  private void printChecks() {
    long firstNum;
    try {
      // An unparsable first number beeps and returns focus to the field without printing anything.
      firstNum = Long.parseLong(firstCheckField.getText().trim());
    } catch (NumberFormatException e) {
      mdGUI.beep();
      firstCheckField.requestFocus();
      return;
    }
    Object onFirst = firstPageChoice.getSelectedItem();
    // Falls back to a full first page when the combo holds no Integer selection.
    int checksOnFirstPage = onFirst instanceof Integer ? (Integer) onFirst : renderer.getMaxChecksPerPage();
    // If printing does not complete, no number is assigned and the dialog stays open.
    if (!new CheckPrinter(mdGUI, renderer, checksOnFirstPage).printChecks(selectedChecks, false)) {
      return;
    }
    long lastNum = firstNum + selectedChecks.getSize() - 1;
    LastPrintedCheckWindow verify = new LastPrintedCheckWindow(mdGUI, (Frame) getOwner(), firstNum, lastNum);
    verify.setVisible(true);
    // Traced: first number 1001 and three checks give lastNum 1003; if the user reports 1002 as
    // the first bad one, printedUpTo is 1001 and only the first check is numbered.
    long printedUpTo = verify.allChecksPrinted() ? lastNum : verify.getFirstErrorCheck() - 1;
    assignCheckNumbers(selectedChecks, firstNum, printedUpTo);
    goAway();
  }

  /**
   * Gives the checks printed correctly (numbers firstNum..lastGoodNum, in order) their check
   * numbers; the others keep their "to print" mark.
   */
  static void assignCheckNumbers(TxnSet checks, long firstNum, long lastGoodNum) {
    // The loop ends at the set's end or once the next number passes lastGoodNum, so a lastGoodNum
    // below firstNum numbers nothing; the i-th check gets firstNum + i.
    for (int i = 0; i < checks.getSize() && firstNum + i <= lastGoodNum; i++) {
      AbstractTxn txn = checks.getTxnAt(i);
      String num = String.valueOf(firstNum + i);
      if (txn instanceof ParentTxn) {
        ((ParentTxn) txn).setCheckNumber(num);
      } else if (txn instanceof SplitTxn) {
        ((SplitTxn) txn).setCheckNumber(num);
      }
      // Saved after numbering; a transaction that is neither ParentTxn nor SplitTxn is synced
      // without a new number.
      txn.syncItem();
    }
  }

}
