/*
 * Shows a loan account as a transaction register beside a white side panel of loan figures: APR,
 * monthly payment, remaining principal, remaining interest, payment count, and the upcoming
 * payment's principal, interest and escrow. setAccount points the register at the account and
 * registers this panel as an account listener on the book. activate and every account-listener
 * callback recompute the figures through updateBalanceLabels. A popup behind the action button
 * offers to create a reminder, reusing the account's existing loan reminder when one is found, or
 * to print the register. goingAway saves the register's column widths, and goneAway unregisters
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

import java.awt.Color;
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
import javax.swing.border.EmptyBorder;

public class LoanAccountDetailPanel
  extends AccountDetailPanel
  implements AccountListener, PreferencesListener, ActionListener
{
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
  
  public LoanAccountDetailPanel(AccountPanel panel)
  {
    super(panel);
    // Fills the inherited prefs field, which updateBalanceLabels and goingAway read later.
    this.prefs = this.mdGUI.getMain().getPreferences();
    this.actionAction = new MDAction(this.mdGUI, "action_menu", "action_menu", this);
    
    setLayout(new GridBagLayout());
    
    this.detailPanel = new JPanel(new GridBagLayout());
    this.detailPanel.setBorder(new EmptyBorder(8, 8, 8, 8));
    // Values and labels start as a single space so each label keeps one text line of height until
    // setLabels or updateBalanceLabels gives it real text.
    this.interestRate = new JLabel(" ");
    this.monthlyPmt = new JLabel(" ");
    this.balanceRemaining = new JLabel(" ");
    this.interestRemaining = new JLabel(" ");
    this.pmtsRemaining = new JLabel(" ");
    this.nxtPrincipal = new JLabel(" ");
    this.nxtInterest = new JLabel(" ");
    this.nxtEscrow = new JLabel(" ");
    this.registerType = new LoanRegisterType(this.mdGUI);
    this.reg = new TxnRegister(this.mdGUI, this.book, this.registerType);
    
    // The register's only detail panel is a TxnDetailsPanel bound to this same register.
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
    
    this.actionButton = this.mdGUI.makeToolbarButton(this.actionAction);
    this.actionButton.setHorizontalTextPosition(2);
    this.actionButton.setIcon(this.mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png"));
    this.actionButton.setBorder(PelnoviaLAF.ovalBorder);
    this.actionMenu = new JPopupMenu();
    // Menu items start blank and get their localized text from setLabels.
    this.actionMenu.add(this.createReminderMenu = new JMenuItem(" "));
    this.actionMenu.add(this.printTxnsMenu = new JMenuItem(" "));
    
    this.bp = new JPanel(new GridBagLayout());
    
    this.bp.add(this.actionButton, GridC.getc(0, 0).insets(4, 6, 4, 6));
    this.bp.add(Box.createHorizontalStrut(1), GridC.getc(1, 0).wx(1.0F));
    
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
    
    // A 12-pixel gap separates the loan totals from the upcoming-payment group, whose heading sits
    // alone in column 0 of its own row.
    this.detailPanel.add(Box.createVerticalStrut(12), GridC.getc(1, y++).wx(1.0F));
    this.detailPanel.add(this.nxtPmtLabel, GridC.getc(0, y++).label().center());
    this.detailPanel.add(this.nxtPrincipalLabel, GridC.getc(0, y).label());
    this.detailPanel.add(this.nxtPrincipal, GridC.getc(1, y++).label());
    this.detailPanel.add(this.nxtInterestLabel, GridC.getc(0, y).label());
    this.detailPanel.add(this.nxtInterest, GridC.getc(1, y++).label());
    this.detailPanel.add(this.nxtEscrowLabel, GridC.getc(0, y).label());
    this.detailPanel.add(this.nxtEscrow, GridC.getc(1, y++).label());
    
    // This final strut takes all the extra vertical weight, keeping the rows above packed at the
    // top of the detail panel.
    this.detailPanel.add(Box.createVerticalStrut(16), GridC.getc(1, y++).wy(1.0F));
    
    // The first row spans both columns; below it the register takes all extra width and height,
    // while the detail panel fills only its own cell.
    add(this.bp, GridC.getc(0, 0).fillx().colspan(2));
    add(this.reg, GridC.getc(0, 1).wxy(1.0F, 1.0F).fillboth());
    add(this.detailPanel, GridC.getc(1, 1).fillboth());
    
    this.detailPanel.setBackground(Color.white);
    
    this.createReminderMenu.addActionListener(this);
    this.printTxnsMenu.addActionListener(this);
    
    // Called last so every label and menu item already exists when setLabels fills in their text.
    preferencesUpdated();
  }
  
  /**
   * Reapplies the localized text and passes the change on to the register; it runs once from the
   * constructor and again whenever it is called as a PreferencesListener.
   */
  public void preferencesUpdated()
  {
    super.preferencesUpdated();
    this.bp.setOpaque(false);
    setLabels();
    this.reg.preferencesUpdated();
  }
  
  public boolean showOnlineTxns()
  {
    return false;
  }
  
  /**
   * Each label gets a localized string plus a colon, except the upcoming-payment heading;
   * validate() then lays the panel out again for the new text widths.
   */
  private void setLabels()
  {
    this.actionAction.preferencesUpdated();
    this.uBalLabel.setText(this.mdGUI.getStr("balance") + ":   ");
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
  
  public Account getAccount()
  {
    return this.account;
  }
  
  /**
   * Clears the current transaction, then has the register search only this account, starting from
   * the account's start balance with its negation flag, under the loan preferences key. The
   * figures are not refreshed here; activate does that.
   */
  public synchronized void setAccount(Account newAccount)
  {
    setCurrentTransaction(null);
    
    this.account = newAccount;
    
    this.book.addAccountListener(this);
    
    this.reg.setTxnSearch(new TxnAccountSearch(this.account));
    this.reg.setStartBalance(this.account.getStartBalance(), this.account.balanceIsNegated());
    this.reg.setPreferencesKey("loan");
  }
  
  public void updateSearch(String searchText) {}
  
  public void activate()
  {
    updateBalanceLabels();
  }
  
  /**
   * With an account set, the register's column widths are stored both in the global settings under
   * col_widths.loan and on the account itself; closing is never vetoed, since every path returns
   * true.
   */
  public boolean goingAway()
  {
    if (this.account != null)
    {
      String colWidthStr = this.reg.getColumnPreferences();
      this.prefs.setSetting("col_widths.loan", colWidthStr);
      this.account.setPreference("gui.col_widths", colWidthStr);
    }
    return true;
  }
  
  /**
   * Pairs with the listener registration made in setAccount.
   */
  public void goneAway()
  {
    this.reg.goneAway();
    this.book.removeAccountListener(this);
  }
  
  /**
   * Does nothing until an account is set. Amounts come from the account's payment schedule and are
   * formatted by the account's currency with the preferred decimal character; the payment count is
   * shown as plain digits.
   */
  public void updateBalanceLabels()
  {
    if (this.account == null) {
      return;
    }
    char dec = this.prefs.getDecimalChar();
    char com = dec == ',' ? '.' : ',';
    
    CurrencyType curr = this.account.getCurrencyType();
    
    PaymentSchedule payments = this.account.getPaymentSchedule();
    
    this.interestRate.setText(StringUtils.formatRate(this.account.getInterestRate(), dec));
    this.monthlyPmt.setText(curr.formatFancy(payments.getMonthlyPayment(), dec));
    // The balance is shown with its sign flipped, so a balance of -150000 becomes 150000 before
    // currency formatting.
    this.balanceRemaining.setText(curr.formatFancy(-this.account.getBalance(), dec));
    this.interestRemaining.setText(curr.formatFancy(payments.getInterestRemaining(), dec));
    this.pmtsRemaining.setText(String.valueOf(payments.getNumPmtsRemaining()));
    this.nxtPrincipal.setText(curr.formatFancy(payments.getNxtPrincipal(), dec));
    this.nxtInterest.setText(curr.formatFancy(payments.getNxtInterest(), dec));
    this.nxtEscrow.setText(curr.formatFancy(this.account.getEscrowPayment(), dec));
    validate();
  }
  
  /**
   * Every account event refreshes the figures, whichever account it names.
   */
  public void accountModified(Account acct)
  {
    updateBalanceLabels();
  }
  
  public void accountBalanceChanged(Account acct)
  {
    updateBalanceLabels();
  }
  
  public void accountDeleted(Account parentAccount, Account deletedAccount)
  {
    updateBalanceLabels();
  }
  
  public void accountAdded(Account parentAccount, Account newAccount)
  {
    updateBalanceLabels();
  }
  
  /**
   * Accepts any transaction, including the null passed by setAccount, without changing anything.
   */
  public boolean setCurrentTransaction(AbstractTxn txn)
  {
    return true;
  }
  
  private void showActionMenu()
  {
    Point p = this.actionButton.getLocation();
    this.actionMenu.show(this.actionButton, p.x, p.y + this.actionButton.getHeight());
    this.actionMenu.requestFocus();
  }
  
  /**
   * The action command is matched first, then the two menu items by identity of the event source.
   */
  public void actionPerformed(ActionEvent evt)
  {
    Object obj = evt.getSource();
    if (this.actionAction.matchesCommand(evt)) {
      showActionMenu();
    } else if (obj == this.createReminderMenu) {
      createReminder();
    } else if (obj == this.printTxnsMenu) {
      this.reg.printRegister(this.account.getFullAccountName());
    }
  }
  
  public void createNewTransaction() {}
  
  public void requestFocus()
  {
    if (this.reg != null) {
      this.reg.requestFocus();
    }
  }
  
  /**
   * Builds a fresh transaction reminder dated with Util.getStrippedDate(), around a new parent
   * transaction whose transfer account is the loan account's default. It then opens the loan
   * reminder window on either that reminder or an existing one.
   */
  private void createReminder()
  {
    ParentTxn txn = ParentTxn.makeParentTxn(this.book, 0, 0, 0L, "", AccountUtil.getDefaultTransferAcct(getAccount()), "", "", -1L, (byte)40);
    
    Reminder newReminder = Legacy.makeTransactionReminder(this.book, -1L, "", Util.getStrippedDate(), 0L, -1L, null, 0, null, 0, false, txn);
    
    // reuse the existing loan reminder for this account, if there is one
    if (this.account.getReminder()) {
      // Only transaction reminders flagged as loan reminders are compared, by the account number
      // of the first split's account; the first match replaces the freshly built reminder.
      for (Reminder r : this.book.getReminders().getAllReminders()) {
        if (r.getReminderType() == Reminder.Type.TRANSACTION)
        {
          if (r.isLoanReminder())
          {
            Account lac = r.getTransaction().getSplit(0).getAccount();
            if (lac.getAccountNum() == getAccount().getAccountNum())
            {
              newReminder = r;
              break;
            }
          }
        }
      }
    }
    
    // The chosen reminder, new or existing, is shown in a LoanTxnReminderInfoWindow owned by the
    // main frame.
    LoanTxnReminderInfoWindow riw = new LoanTxnReminderInfoWindow(this.mdGUI, this.mainPanel.mainFrame, newReminder, this.book, getAccount());
    
    riw.setVisible(true);
  }
}
