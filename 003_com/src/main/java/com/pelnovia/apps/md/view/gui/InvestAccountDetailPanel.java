/*
 * An investment-account detail view that switches among four cards (portfolio, investment
 * register, bank register and security detail) through toggle buttons in a filter bar, and saves
 * the chosen card as the account preference "sel_inv_view". setAccount must run before the views
 * are used: it swaps a security for its parent account, gives that account to each sub-panel, and
 * points the shared main-menu actions at this panel so their events reach actionPerformed.
 * activate, goingAway and goneAway each pass the lifecycle call to all four sub-panels. The book's
 * account-listener registration made in setAccount is removed in goneAway.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class InvestAccountDetailPanel
  extends AccountDetailPanel
  implements PreferencesListener, ActionListener, AccountListener
{
  private TxnFilterPanel filterPanel;
  private Account account;
  /**
   * Held so a second reconcile request raises the open window instead of starting another;
   * goneAway cancels it.
   */
  private ReconcilerWindow reconcilerWindow = null;
  private MDColors colors;
  private JButton actionButton;
  private JPopupMenu actionMenu;
  /**
   * The four view actions, in the order their toggle buttons are created in the filter bar.
   */
  private ArrayList<Action> buttonActions = new ArrayList<>();
  private MDAction actionAction;
  private MDAction portfolioAction;
  private MDAction registerAction;
  private MDAction securitiesAction;
  private MDAction bankRegisterAction;
  private MDAction newSecurityAction;
  private MDAction delSecurityAction;
  private PortfolioPanel portfolio;
  private InvestRegister register;
  private SecurityDetailPanel secDetail;
  private BankInvestPanel bankPanel;
  private JPanel onlineTxnNotice;
  private JPanel contentPanel;
  private CardLayout contentCards;
  /**
   * The register card shown last, either register or bankPanel; createNewTxn and printing use it
   * to pick a target. It is null until a register card has been shown.
   */
  private AccountDetailPanel currentRegister;
  
  public InvestAccountDetailPanel(AccountPanel mainPanel)
  {
    super(mainPanel);
    colors = mdGUI.getColors();
    
    secDetail = new SecurityDetailPanel(mainPanel, this);
    secDetail.setOpaque(true); secDetail.setBackground(Color.white);
    portfolio = new PortfolioPanel(mainPanel, this);
    register = new InvestRegister(mainPanel, this);
    bankPanel = new BankInvestPanel(mainPanel, this);
    
    // Reports to this panel, where actionPerformed answers it by opening the popup below the
    // action button.
    actionAction = new MDAction(mdGUI, "action_menu", "action_menu", this);
    actionAction.addIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", mdGUI
      .getColors().defaultTextForeground));
    actionMenu = new JPopupMenu();
    actionMenu.add(newSecurityAction = new MDAction(mdGUI, "sec_new_security", "sec_new_security", this));
    actionMenu.add(delSecurityAction = new MDAction(mdGUI, "sec_del_security", "sec_del_security", this));
    actionMenu.addSeparator();
    // The shared main-menu new-transaction action also appears here, so securityModified enables
    // and disables both at once.
    actionMenu.add(mainPanel.mainFrame.mainMenu.newTxnAction);
    
    // Each view action shows its card and stores its own command under "sel_inv_view", which
    // setAccount later hands to selectFilter to restore the view. The actions write to account, so
    // they expect setAccount to have run first.
    portfolioAction = new MDAction(mdGUI, "sec_portfolio_view")
    {
      public void actionPerformed(ActionEvent e)
      {
        contentCards.show(contentPanel, "portfolio");
        account.setPreference("sel_inv_view", e.getActionCommand());
      }
    };
    registerAction = new MDAction(mdGUI, "sec_register_view")
    {
      public void actionPerformed(ActionEvent e)
      {
        contentCards.show(contentPanel, "register");
        register.repaint();
        account.setPreference("sel_inv_view", e.getActionCommand());
        // Only the two register actions update currentRegister; portfolio and securities leave it
        // alone, so the last register shown stays the target for new transactions.
        currentRegister = register;
      }
    };
    securitiesAction = new MDAction(mdGUI, "sec_secdetail_view")
    {
      public void actionPerformed(ActionEvent e)
      {
        contentCards.show(contentPanel, "securities");
        account.setPreference("sel_inv_view", e.getActionCommand());
      }
    };
    bankRegisterAction = new MDAction(mdGUI, "sec_bankregister_view")
    {
      public void actionPerformed(ActionEvent e)
      {
        contentCards.show(contentPanel, "bank_register");
        bankPanel.repaint();
        currentRegister = bankPanel;
        account.setPreference("sel_inv_view", e.getActionCommand());
      }
    };
    
    filterPanel = new TxnFilterPanel(mdGUI);
    buttonActions.add(portfolioAction);
    buttonActions.add(registerAction);
    buttonActions.add(bankRegisterAction);
    buttonActions.add(securitiesAction);
    filterPanel.addLeftSideButton(downloadAction);
    // Grouping the returned toggle buttons keeps exactly one view selected at a time.
    ButtonGroup tabButtonGroup = new ButtonGroup();
    for (JToggleButton button : filterPanel.setFilterActions(buttonActions)) {
      tabButtonGroup.add(button);
    }
    int x = 0;
    actionButton = filterPanel.addRightSideButton(actionAction);
    
    // The card names added here must match the names passed to contentCards.show in the view
    // actions.
    contentCards = new CardLayout();
    contentPanel = new JPanel(contentCards);
    contentPanel.add(portfolio, "portfolio");
    contentPanel.add(register, "register");
    contentPanel.add(bankPanel, "bank_register");
    contentPanel.add(secDetail, "securities");
    
    JPanel detailPanel = new JPanel(new GridBagLayout());
    detailPanel.add(filterPanel, GridC.getc().xy(0, 0).fillx());
    detailPanel.add(contentPanel, GridC.getc().xy(0, 2).wxy(1.0F, 1.0F).fillboth());
    onlineTxnNotice = new JPanel(new GridBagLayout());
    // Clicking the link runs showOnlineTxns, which switches to the investment register.
    JLinkLabel noticeLabel = new JLinkLabel(mdGUI.getStr("pending_txns_msg"), "pending_txns_msg", 4);
    onlineTxnNotice.add(noticeLabel, GridC.getc().xy(0, 0).wx(1.0F).east().insets(4, 4, 4, 8));
    noticeLabel.addLinkListener(new JLinkListener() {
      public void linkActivated(Object source, InputEvent evt) {
        showOnlineTxns();
      }
    });
    detailPanel.add(onlineTxnNotice, GridC.getc().xy(0, 3).wx(1.0F).fillx());
    setDetailPanel(detailPanel);
    
    // Called once here so labels and the balance reflect current preferences; the actions it
    // refreshes must already exist.
    preferencesUpdated();
  }
  
  /**
   * Creates an action reporting to this panel and files it in the action map under its label key.
   * A non-null keystroke is also bound under that key in the input map for the given focus
   * condition and shown as the accelerator, so pressing it fires the action.
   */
  private MDAction addAction(String labelKey, KeyStroke ks, int context)
  {
    MDAction action = new MDAction(mdGUI, labelKey, labelKey, this);
    if (ks != null) {
      getInputMap(context).put(ks, labelKey);
      action.putValue("AcceleratorKey", ks);
    }
    getActionMap().put(labelKey, action);
    return action;
  }
  
  public void preferencesUpdated()
  {
    super.preferencesUpdated();
    portfolioAction.preferencesUpdated();
    registerAction.preferencesUpdated();
    bankRegisterAction.preferencesUpdated();
    securitiesAction.preferencesUpdated();
    newSecurityAction.preferencesUpdated();
    delSecurityAction.preferencesUpdated();
    
    mainPanel.updateBalanceLabel();
  }
  
  public Account getAccount() { return account; }
  
  /**
   * Example: passing a security makes its parent the shown account and opens the securities card
   * with that security selected; passing an investment account restores the saved view, defaulting
   * to the portfolio command.
   */
  public synchronized void setAccount(Account acct)
  {
    // a security is shown within its parent investment account
    Account security = null;
    if (acct.getAccountType() == Account.AccountType.SECURITY) {
      security = acct;
      acct = security.getParentAccount();
    }
    account = acct;
    // Registered on the whole book, not on the account; goneAway removes it.
    book.addAccountListener(this);
    secDetail.setAccount(acct);
    portfolio.setAccount(acct);
    register.setAccount(acct);
    bankPanel.setAccount(acct);
    mainPanel.resetSearchField("", true);
    
    // Redirects the shared menu actions to this panel, so their commands arrive in actionPerformed
    // while it is shown.
    mainPanel.mainFrame.mainMenu.newTxnAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.reconcileAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.openWebsiteAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.setupOnlineAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.setupOnlineBPAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.showOnlineBPAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.downloadTxnsAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.forgetPasswdsAction.setCallback(this);
    if (security != null)
    {
      showSecurities();
      secDetail.setSelectedSecurity(security);
    }
    else
    {
      filterPanel.selectFilter(acct.getPreference("sel_inv_view", portfolioAction.getCommand()));
    }
    updateOnlineStatus();
  }
  
  public void activate()
  {
    register.activate();
    portfolio.activate();
    secDetail.activate();
    bankPanel.activate();
    updateOnlineStatus();
    deactivateBrowserPanel();
    mainPanel.updateBalanceLabel();
    
    // The prompt appears only while the account has no securities and the flag is unset. Declining
    // sets the flag for good; accepting leaves it unset, so if the new-security window is canceled
    // the question comes back on the next activate.
    if ((account != null) && (account.getSubAccountCount() <= 0) && 
      (!account.getBooleanParameter("gen.asked_to_add_security", false)))
    {
      if (mdGUI.askQuestion(mdGUI.getStr("no_security_q"))) {
        createNewSecurity();
      } else
        account.setParameter("gen.asked_to_add_security", true);
    }
  }
  
  public void createNewTransaction() { createNewTxn(); }
  
  public boolean showOnlineTxns()
  {
    showRegister();
    return true; }
  
  /**
   * The switch to a register happens in every non-null case; the result only says whether the
   * transaction's account is this account or one beneath it.
   */
  public boolean setCurrentTransaction(AbstractTxn txn) {
    if (txn == null) return false;
    editTxn(txn);
    showRegister();
    return txn.getAccount().isDescendantOf(account);
  }
  
  /**
   * Stops at the first sub-panel that refuses, so later panels are not asked and the view
   * preference is not saved; only when all four agree is the selected filter stored.
   */
  public boolean goingAway() { if (!register.goingAway()) return false;
    if (!secDetail.goingAway()) return false;
    if (!portfolio.goingAway()) return false;
    if (!bankPanel.goingAway()) return false;
    if (account != null)
      account.setPreference("sel_inv_view", filterPanel.getSelectedFilter());
    return true; }
  
  /**
   * Cancels any reconcile in progress before the sub-panels are closed.
   */
  public void goneAway() { if (reconcilerWindow != null) {
      reconcilerWindow.cancelReconciling();
    }
    secDetail.goneAway();
    portfolio.goneAway();
    register.goneAway();
    bankPanel.goneAway();
    book.removeAccountListener(this);
  }
  
  /**
   * A non-blank search forces the investment register card; a blank one is still passed on to the
   * register, but the current card stays.
   */
  public void updateSearch(String search) {
    search = search.trim();
    if (search.length() > 0)
      showRegister();
    register.updateSearch(search);
    mainPanel.updateBalanceLabel();
  }
  
  public void accountInfoUpdated() {}
  
  Account createNewSecurity()
  {
    // Creates an unnamed security under this account in the book's base currency, then opens its
    // info window for editing.
    Account newSecurity = Legacy.makeAccount(book, "", 
      -1, Account.AccountType.SECURITY, 
      book.getCurrencies().getBaseType(), null, null, 
      
      account, 
      0L);
    AccountInfoWindow aiw = new AccountInfoWindow(mdGUI, newSecurity, AwtUtil.getFrame(this), true);
    aiw.setVisible(true);
    // On cancel the method returns null and skips the new-transaction refresh.
    if (aiw.wasCanceled()) return null;
    securityModified(account);
    return newSecurity;
  }
  
  void deleteSecurity() {
    // With no securities there is nothing to delete, so it only beeps.
    if (account.getSubAccountCount() < 1) { mdGUI.beep();return;
    }
    DeleteSecurityWindow dsw = new DeleteSecurityWindow(AwtUtil.getFrame(this), account, mdGUI);
    dsw.setVisible(true);
    securityModified(account);
  }
  
  /**
   * Goes to the bank register only when it was the register shown last; a null or investment
   * currentRegister leads to the investment register. Either show call sets currentRegister, so it
   * is non-null when used below.
   */
  void createNewTxn() {
    if ((currentRegister != null) && (!currentRegister.equals(register))) {
      showBankRegister();
    } else {
      showRegister();
    }
    currentRegister.createNewTransaction();
  }
  
  void editTxn(AbstractTxn txn) { if (txn == null) return;
    // The type of the parent transaction decides the card: bank-type entries open in the bank
    // register, all others in the investment register.
    if (txn.getParentTxn().getInvestTxnType() == InvestTxnType.BANK) {
      showBankRegister();
      bankPanel.setCurrentTransaction(txn);
    } else {
      showRegister();
      register.setCurrentTransaction(txn);
    }
  }
  
  void gotoSecurity(Account acct)
  {
    secDetail.setSelectedSecurity(acct);
    filterPanel.selectFilter(securitiesAction.getCommand());
  }
  
  public void transactionRemoved(AbstractTxn txn) {}
  
  public void transactionAdded(AbstractTxn txn) {}
  
  public void transactionModified(AbstractTxn txn) {}
  
  void updateNotifications() {
    // Hidden when there is no account or the register already lists downloaded transactions;
    // otherwise shown only for a non-null list with at least one entry.
    if ((account == null) || (register.showingDownloadedTxns())) {
      onlineTxnNotice.setVisible(false);
    } else {
      OnlineTxnList txns = account.getDownloadedTxns();
      onlineTxnNotice.setVisible((txns != null) && (txns.getTxnCount() > 0));
    }
  }
  
  public void accountModified(Account acct) {
    // Events are ignored while refreshes are suspended, when either account is null, and for any
    // account other than this one, including its securities.
    if (mdGUI.getSuspendRefreshes()) { return;
    }
    if (Main.DEBUG) System.err.println("account modified: " + acct);
    if ((acct == null) || (account == null)) return;
    if (acct.equals(account)) {
      securityModified(acct);
      updateOnlineStatus();
      return;
    }
  }
  
  public void accountDeleted(Account parentAccount, Account deletedAccount) {}
  
  public void accountAdded(Account parentAccount, Account newAccount) {}
  
  public void securityModified(Account acct)
  {
    // New transactions need a security: with zero sub-accounts the menu action is disabled, with
    // one or more it is enabled.
    if (acct != null) {
      mainPanel.mainFrame.mainMenu.newTxnAction.setEnabled(acct.getSubAccountCount() > 0);
    }
  }
  
  public void accountBalanceChanged(Account acct) { mainPanel.updateBalanceLabel();
    register.accountBalanceChanged(acct);
    bankPanel.accountBalanceChanged(acct);
  }
  
  public void showPortfolio()
  {
    // Runs the view action directly with a synthetic event carrying its own command, which
    // switches the card and saves the preference, then selects the matching toggle button so the
    // filter bar agrees.
    portfolioAction.actionPerformed(new ActionEvent(this, 0, portfolioAction.getCommand()));
    filterPanel.selectFilter(portfolioAction.getCommand());
  }
  
  public void showRegister() {
    registerAction.actionPerformed(new ActionEvent(this, 0, registerAction.getCommand()));
    filterPanel.selectFilter(registerAction.getCommand());
  }
  
  public void showBankRegister() {
    bankRegisterAction.actionPerformed(new ActionEvent(this, 0, bankRegisterAction.getCommand()));
    filterPanel.selectFilter(bankRegisterAction.getCommand());
  }
  
  public void showSecurities() {
    securitiesAction.actionPerformed(new ActionEvent(this, 0, securitiesAction.getCommand()));
    filterPanel.selectFilter(securitiesAction.getCommand());
  }
  
  private void showActionMenu() {
    actionButton.getLocation();
    actionMenu.show(actionButton, 0, actionButton.getHeight());
    actionMenu.requestFocus();
  }
  
  private void reconcileAccount() {
    // An active reconcile window is only raised; otherwise the pre-reconcile dialog gathers ending
    // balance, recursion and as-of date before a new reconcile window opens.
    if ((reconcilerWindow != null) && (reconcilerWindow.isActive())) {
      reconcilerWindow.toFront();
      reconcilerWindow.requestFocus();
    } else {
      reconcilerWindow = null;
      PreReconcilerWindow preRecWin = new PreReconcilerWindow(mdGUI, this, account, false);
      preRecWin.setVisible(true);
      if (!preRecWin.wasCancelled()) {
        reconcilerWindow = new ReconcilerWindow(mdGUI, account, preRecWin.getEndBalance(), 
          preRecWin.getRecursive(), preRecWin.getAsOfDate(), this);
        reconcilerWindow.setVisible(true);
        
        // Raising the window again after pending events have been handled keeps it in front once
        // it has appeared.
        SwingUtilities.invokeLater(() -> {
          reconcilerWindow.toFront();
          reconcilerWindow.requestFocus(); });
      }
    }
  }
  
  public void actionPerformed(ActionEvent evt) {
    if (portfolioAction.matchesCommand(evt)) {
      showPortfolio();
    } else if (bankRegisterAction.matchesCommand(evt)) {
      showBankRegister();
    } else if (securitiesAction.matchesCommand(evt)) {
      showSecurities();
    } else if (mainPanel.mainFrame.mainMenu.newTxnAction.matchesCommand(evt)) {
      // Deferred until the current event has been handled, so the card switch and new entry follow
      // the menu action.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() { createNewTransaction(); }
        
      });
    } else if (actionAction.matchesCommand(evt)) {
      showActionMenu();
    } else if (newSecurityAction.matchesCommand(evt)) {
      createNewSecurity();
    } else if (delSecurityAction.matchesCommand(evt)) {
      deleteSecurity();
    } else if (mainPanel.mainFrame.mainMenu.reconcileAction.matchesCommand(evt)) {
      reconcileAccount();
    } else if (mainPanel.mainFrame.mainMenu.openWebsiteAction.matchesCommand(evt)) {
      mdGUI.showAccountWebsite(this);
    } else if (mainPanel.mainFrame.mainMenu.setupOnlineAction.matchesCommand(evt)) {
      mdGUI.setupOnlineBanking(this);
    } else if (mainPanel.mainFrame.mainMenu.downloadTxnsAction.matchesCommand(evt)) {
      downloadTransactions(null);
    } else if (mainPanel.mainFrame.mainMenu.forgetPasswdsAction.matchesCommand(evt)) {
      mdGUI.getOnlineManager().clearAuthenticationCache();
    } else if (mainPanel.mainFrame.mainMenu.printTxnsAction.matchesCommand(evt))
      if (bankPanel.equals(currentRegister)) {
        bankPanel.printRegister();
      } else {
        showRegister();
        register.printRegister();
      }
  }
}
