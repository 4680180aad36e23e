/*
 * Shows a loan account as a transaction register on the left and a summary column on the right,
 * with an action button above them that opens a drop-down menu. The summary column holds the rate,
 * monthly payment, principal and interest remaining, payments left, and the next payment's split.
 * The constructor builds every label with placeholder text, then preferencesUpdated fills in
 * localized captions. setAccount binds the account and configures the register. Values come from
 * the account and its PaymentSchedule, and are refreshed on activate and on each account event the
 * book reports. goingAway saves register settings; goneAway releases the register and unregisters
 * the listener.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.PaymentSchedule;
import com.zaltaria.pelnovia.model.Reminder;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.LoanRegisterType;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class LoanAccountDetailPanel
extends AccountDetailPanel
implements AccountListener, PreferencesListener, ActionListener
{
  /**
   * Null until setAccount runs; updateBalanceLabels does nothing while it is null.
   */
  private Account account;

  private JLabel uBalLabel;
  
  private JLabel interestRateLabel;
  private JLabel interestRate;
  
  private JLabel monthlyPmtLabel;
  private JLabel monthlyPmt;
  
  private JLabel balRemLabel;
  private JLabel balanceRemaining;
  
  private JLabel intRemLabel;
  private JLabel interestRemaining;
  
  private JLabel pmtsRemLabel;
  private JLabel pmtsRemaining;
  
  private JLabel nxtPmtLabel;
  private JLabel nxtPrincipalLabel;
  private JLabel nxtPrincipal;
  private JLabel nxtInterestLabel;
  private JLabel nxtInterest;
  private JLabel nxtEscrowLabel;
  private JLabel nxtEscrow;
  
  private JButton actionButton;
  private JPopupMenu actionMenu;
  private JMenuItem createReminderMenu;
  private JMenuItem printTxnsMenu;

  private JPanel bp;
  private LoanRegisterType registerType;
  private TxnRegister reg;

  private JPanel detailPanel;
  private MDAction actionAction;

  public LoanAccountDetailPanel(AccountPanel panel) {
    super(panel);
    // prefs supplies the decimal character that updateBalanceLabels uses for every formatted
    // value.
    this.prefs = this.mdGUI.getMain().getPreferences();
    this.actionAction = new MDAction(mdGUI, "action_menu", "action_menu", this);
    setLayout(new GridBagLayout());
    this.detailPanel = new JPanel(new GridBagLayout());
    this.detailPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
    // A single space, rather than empty text, gives each value label a text line's height before
    // real values arrive.
    this.interestRate = new JLabel(" ");
    this.monthlyPmt = new JLabel(" ");
    this.balanceRemaining = new JLabel(" ");
    this.interestRemaining = new JLabel(" ");
    this.pmtsRemaining = new JLabel(" ");
    this.nxtPrincipal = new JLabel(" ");
    this.nxtInterest = new JLabel(" ");
    this.nxtEscrow = new JLabel(" ");
    this.registerType = new LoanRegisterType(this.mdGUI);
    // The register is built before the detail-panel list, because TxnDetailsPanel takes the
    // register as an argument.
    this.reg = new TxnRegister(this.mdGUI, this.book, this.registerType);
    this.reg.setDetailPanels(Arrays.asList(new TxnInfoPanel[] { new TxnDetailsPanel(this.mdGUI, this.reg) }));

    this.uBalLabel = new JLabel(" ");
    
    this.interestRateLabel = new JLabel(" ");
    this.monthlyPmtLabel = new JLabel(" ");
    this.balRemLabel = new JLabel(" ");
    this.intRemLabel = new JLabel(" ");
    this.pmtsRemLabel = new JLabel(" ");
    this.nxtPmtLabel = new JLabel(" ");
    this.nxtPrincipalLabel = new JLabel(" ");
    this.nxtInterestLabel = new JLabel(" ");
    this.nxtEscrowLabel = new JLabel(" ");

    // Clicks on this button reach actionPerformed through actionAction, which then opens
    // actionMenu.
    this.actionButton = this.mdGUI.makeToolbarButton(this.actionAction);
    // SwingConstants.LEFT puts the text left of the drop-down triangle icon.
    this.actionButton.setHorizontalTextPosition(SwingConstants.LEFT);
    this.actionButton.setIcon(this.mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", this.mdGUI.getColors().defaultTextForeground));
    this.actionButton.setBorder(PelnoviaLAF.ovalBorder);
    this.actionMenu = new JPopupMenu();
    // Menu items start with placeholder text; setLabels later gives them localized captions.
    this.actionMenu.add(this.createReminderMenu = new JMenuItem(" "));
    this.actionMenu.add(this.printTxnsMenu = new JMenuItem(" "));
    this.bp = new JPanel(new GridBagLayout());
    this.bp.add(this.actionButton, GridC.getc(0, 0).insets(4, 6, 4, 6));
    // This strut takes all extra width in column 1, which keeps the action button pinned to the
    // left.
    this.bp.add(Box.createHorizontalStrut(1), GridC.getc(1, 0).wx(1.0F));
    // Each caption shares a row with its value in columns 0 and 1, and y advances after the value.
    int y = 0;
    this.detailPanel.add(this.interestRateLabel, GridC.getc(0, y).label());
    this.detailPanel.add(this.interestRate, GridC.getc(1, y++).label());
    this.detailPanel.add(this.monthlyPmtLabel, GridC.getc(0, y).label());
    this.detailPanel.add(this.monthlyPmt, GridC.getc(1, y++).label());
    this.detailPanel.add(this.balRemLabel, GridC.getc(0, y).label());
    this.detailPanel.add(this.balanceRemaining, GridC.getc(1, y++).label());
    this.detailPanel.add(this.intRemLabel, GridC.getc(0, y).label());
    this.detailPanel.add(this.interestRemaining, GridC.getc(1, y++).label());
    this.detailPanel.add(this.pmtsRemLabel, GridC.getc(0, y).label());
    this.detailPanel.add(this.pmtsRemaining, GridC.getc(1, y++).label());

    // This gap separates the totals from the upcoming-payment block below it.
    this.detailPanel.add(Box.createVerticalStrut(12), GridC.getc(1, y++).wx(1.0F));
    this.detailPanel.add(this.nxtPmtLabel, GridC.getc(0, y++).label().center());
    this.detailPanel.add(this.nxtPrincipalLabel, GridC.getc(0, y).label());
    this.detailPanel.add(this.nxtPrincipal, GridC.getc(1, y++).label());
    this.detailPanel.add(this.nxtInterestLabel, GridC.getc(0, y).label());
    this.detailPanel.add(this.nxtInterest, GridC.getc(1, y++).label());
    this.detailPanel.add(this.nxtEscrowLabel, GridC.getc(0, y).label());
    this.detailPanel.add(this.nxtEscrow, GridC.getc(1, y++).label());

    // The zero-content strut with vertical weight 1 soaks up spare height, so the rows above stay
    // at the top.
    this.detailPanel.add(Box.createVerticalStrut(16), GridC.getc(1, y++).wy(1.0F));
    // Only the register has weight, so it takes all the extra space while the detail column keeps
    // its preferred width.
    add(this.bp, GridC.getc(0, 0).fillx().colspan(2));
    add(this.reg, GridC.getc(0, 1).wxy(1.0F, 1.0F).fillboth());
    add(this.detailPanel, GridC.getc(1, 1).fillboth());
    this.detailPanel.setBackground(this.mdGUI.getColors().defaultBackground);
    this.createReminderMenu.addActionListener(this);
    this.printTxnsMenu.addActionListener(this);
    // Called last, so every label and menu item exists before its text is set.
    preferencesUpdated();
  }

  /**
   * Re-applies localized captions and register settings; run at construction and again whenever
   * preferences change.
   */
  public void preferencesUpdated() {
    super.preferencesUpdated();
    this.bp.setOpaque(false);
    setLabels();
    this.reg.preferencesUpdated();
  }

  /**
   * Loan accounts never show online transactions in this panel.
   */
  public boolean showOnlineTxns() {
    return false;
  }

  private void setLabels() {
    this.actionAction.preferencesUpdated();
    
    this.uBalLabel.setText(mdGUI.getStr("balance") + ":   ");
    
    this.interestRateLabel.setText(this.mdGUI.getStr("apr_rate") + ": ");
    this.monthlyPmtLabel.setText(this.mdGUI.getStr("monthly_pmt") + ": ");
    this.balRemLabel.setText(this.mdGUI.getStr("principal_rem") + ": ");
    this.intRemLabel.setText(this.mdGUI.getStr("int_rem") + ": ");
    this.pmtsRemLabel.setText(this.mdGUI.getStr("#_pmts_rem") + ": ");
    this.nxtPmtLabel.setText(this.mdGUI.getStr("upcoming_pmt"));
    this.nxtPrincipalLabel.setText(this.mdGUI.getStr("pmt_principal") + ": ");
    this.nxtInterestLabel.setText(this.mdGUI.getStr("pmt_interest") + ": ");
    this.nxtEscrowLabel.setText(this.mdGUI.getStr("escrow") + ": ");
    this.createReminderMenu.setText(this.mdGUI.getStr("create_reminder"));
    this.printTxnsMenu.setText(this.mdGUI.getStr("print_transactions"));
    validate();
  }

  public Account getAccount() {
    return this.account;
  }

  /**
   * The account must be non-null, because it is dereferenced straight away. It is assigned before
   * the search, start balance and register preferences are set, since each of these reads it.
   */
  public synchronized void setAccount(Account newAccount)
  {
    setCurrentTransaction(null);

    this.account = newAccount;
    // Adds this panel as a listener on the book, so later account events refresh the summary.
    this.book.addAccountListener(this);
    
    this.reg.setTxnSearch(new TxnAccountSearch(this.account));

    this.reg.setStartBalance(this.account.getStartBalance(), this.account.balanceIsNegated());
    // Register column settings are loaded under the "loan" key, and goingAway saves them back.
    this.reg.loadPreferences(this.account, "loan");
  }

  public void updateSearch(String searchText) {
  }

  public void activate() {
    updateBalanceLabels();
  }

  /**
   * Settings are saved only if an account was ever bound. The method always returns true, so it
   * never stops the panel from closing.
   */
  public boolean goingAway()
  {
    if (this.account != null) {
      this.reg.savePreferences();
    }

    return true;
  }

  public void goneAway()
  {
    // Releases the register first, then stops listening to the book, which ends the refreshes from
    // account events.
    this.reg.goneAway();

    this.book.removeAccountListener(this);
  }

  public void updateBalanceLabels()
  {
    if (this.account == null) return;
    
    // Every amount below uses the account's currency and the user's decimal character, so a change
    // to either shows up on the next refresh.
    char dec = this.prefs.getDecimalChar();
    CurrencyType curr = this.account.getCurrencyType();

    PaymentSchedule payments = this.account.getPaymentSchedule();
    this.interestRate.setText(StringUtils.formatRate(this.account.getInterestRate(), dec));
    this.monthlyPmt.setText(curr.formatFancy(payments.getMonthlyPayment(), dec));
    // The stored balance is negated for display, so a balance of -1500.00 shows as 1500.00
    // principal remaining.
    this.balanceRemaining.setText(curr.formatFancy(-this.account.getBalance(), dec));

    this.interestRemaining.setText(curr.formatFancy(payments.getInterestRemaining(), dec));
    // The payment count is a plain integer rather than a currency amount.
    this.pmtsRemaining.setText(String.valueOf(payments.getNumPmtsRemaining()));
    this.nxtPrincipal.setText(curr.formatFancy(payments.getNxtPrincipal(), dec));
    this.nxtInterest.setText(curr.formatFancy(payments.getNxtInterest(), dec));
    // Escrow comes from the account, not from the payment schedule.
    this.nxtEscrow.setText(curr.formatFancy(this.account.getEscrowPayment(), dec));
    validate();
  }

  /**
   * Each account event triggers a full refresh of the bound account, whichever account the event
   * names.
   */
  public void accountModified(Account acct) {
    updateBalanceLabels();
  }
  
  public void accountBalanceChanged(Account acct) {
    updateBalanceLabels();
  }

  public void accountDeleted(Account parentAccount, Account deletedAccount) {
    updateBalanceLabels();
  }

  public void accountAdded(Account parentAccount, Account newAccount) {
    updateBalanceLabels();
  }

  /**
   * Does not track any transaction and always reports success.
   */
  public boolean setCurrentTransaction(AbstractTxn txn) {
    return true;
  }

  private void showActionMenu() {
    Point p = this.actionButton.getLocation();
    // Opens the menu below the button by adding the button's height to its y position.
    this.actionMenu.show(this.actionButton, p.x, p.y + this.actionButton.getHeight());
    this.actionMenu.requestFocus();
  }

  public void actionPerformed(ActionEvent evt) {
    Object obj = evt.getSource();
    // The action button is checked by command first; any other source is matched against the two
    // menu items by identity.
    if (this.actionAction.matchesCommand(evt)) {
      showActionMenu();
    } else {
      if (obj == this.createReminderMenu)
      {
        createReminder();
      } else if (obj == this.printTxnsMenu)
      {
        this.reg.printRegister(this.account.getFullAccountName());
      }
    }
  }

  public TxnRegister getRegister() {
    return this.reg;
  }

  public void reconcileAccount() {
    // The end balance, recursive flag and date are read right after setVisible, so they reflect
    // the user's choice only if the pre-reconciler window blocks until it closes.
    PreReconcilerWindow pre = new PreReconcilerWindow(this.mdGUI, this.mainPanel.mainFrame, getAccount(), true);
    pre.setVisible(true);
    if (!pre.wasCancelled()) {
      new ReconcilerWindow(this.mdGUI, getAccount(), pre.getEndBalance(), pre.getRecursive(), pre.getAsOfDate(), this).setVisible(true);
    }
  }

  public void printRegister() {
    this.reg.printRegister(this.account.getFullAccountName());
  }

  public void createNewTransaction() {
  }

  /**
   * The null check covers calls that arrive before the register is assigned.
   */
  public void requestFocus() {
    if (this.reg != null)
      this.reg.requestFocus();
  }

  private void createReminder()
  {
    // Creates a blank split transaction whose other side is the account's default transfer
    // account.
    ParentTxn txn = ParentTxn.makeParentTxn(this.book, 0, 0, 0L, "", AccountUtil.getDefaultTransferAcct(getAccount()), "", "", -1L, (byte)40);

    // The new reminder is dated today and wraps the blank transaction; it is shown only if no
    // existing loan reminder is found below.
    Reminder newReminder = Legacy.makeTransactionReminder(this.book, -1L, "", Util.getStrippedDate(), 0L, -1L, null, 0, null, 0, false, txn);
    // reuse the existing loan reminder for this account, if there is one
    if (this.account.getReminder())
    {
      for (Reminder r : book.getReminders().getAllReminders())
      {
        // Only transaction reminders marked as loan reminders can match.
        if ((r.getReminderType() == Reminder.Type.TRANSACTION) && (r.isLoanReminder()))
        {
          // A reminder belongs to this loan when the account on the first split of its transaction
          // has the same UUID.
          Account lac = r.getTransaction().getSplit(0).getAccount();
          if (lac.getUUID().equals(getAccount().getUUID()))
          {
            newReminder = r;
            break;
          }
        }
      }
    }

    // The window receives either the existing loan reminder or the new one, together with the book
    // and the loan account.
    LoanTxnReminderInfoWindow riw = new LoanTxnReminderInfoWindow(this.mdGUI, this.mainPanel.mainFrame, newReminder, this.book, getAccount());
    riw.setVisible(true);
  }
}
