/*
 * Builds the main window's content: a header with an account selector, a dashboard and a quick
 * search field; a split pane with the sidebar on the left and the main container on the right; and
 * a status bar with status text, a progress bar and a balance link. Choosing an account, report,
 * budget or reminders view puts exactly one detail panel into mainPanel through setMainPanel. That
 * method lets the current panel refuse to leave, clears the menu callbacks and the register area,
 * then adds and activates the new panel. After each switch, run() is queued on the UI thread to
 * refresh the menus, the balance label, the sidebar and the title. A one-shot timer clears the
 * status text 10 seconds after the last setStatus, and goneAway removes the listeners and cleans
 * up every detail panel that was created.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.BalanceType;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.HelperWindow;
import com.pelnovia.apps.md.view.gui.acctpanels.BankAcctPanel;
import com.pelnovia.apps.md.view.gui.budget.BudgetPane;
import com.pelnovia.apps.md.view.gui.budgettool.BudgetDetailPanel;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.apps.md.view.gui.graphtool.GraphReportDetailPanel;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarComponent;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.QuickSearchField;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * As a Runnable, run() is the refresh queued with invokeLater after each view switch; as an
 * ActionListener it serves both the status timer and the view-home menu action, told apart in
 * actionPerformed.
 */
public class AccountPanel extends JPanel
        implements InterfacePanel, AccountListener, ActionListener, PreferencesListener, Runnable
{
  private AccountSelector        accountSelector;
  /**
   * Decides which accounts the selector popup lists; preferencesUpdated resets its flags each time
   * preferences change.
   */
  private DefaultAcctSearch      acctFilter;
  private Dashboard              dashboard;
  private QuickSearchField       searchField;

  /**
   * Lives inside this panel only while the sidebar is shown, so isSourceListVisible just tests
   * whether it is a descendant.
   */
  private JSplitPane             splitPane;

  private JPanel                 mainContainer; // contains main panel, status panel
  private JPanel                 mainPanel; // contains transactions, etc
  private JPanel                 statusPanel; // contains budget, online setup, etc.
  private JProgressBar           progressBar;
  private JLabel                 statusField;
  private BackgroundImagePanel   header;
  private JPanel                 registerPanel;

  /**
   * The single panel currently shown in mainPanel, assigned only in setMainPanel; it stays null
   * until the constructor's first selectAccount.
   */
  private DisposablePanel        detailPanel;

  private MDAction               showBalanceAction;
  private JLinkLabel             balanceButton;
  /**
   * Content of the balance popover anchored to balanceButton; it must exist before selectAccount
   * and updateBalanceLabel run, because both call it.
   */
  private BalancePane            balancePane = null;

  /**
   * Created eagerly in the constructor, because the ROOT case of selectAccount uses this field
   * directly rather than a lazy getter.
   */
  private RootAccountDetailPanel rootAcctPanel;
  private BankAcctPanel          bankAcctPanel     = null;
  private InvestAccountDetailPanel invstAcctPanel      = null;
  private LoanAccountDetailPanel loanAcctPanel;
  private GraphReportDetailPanel graphReportPanel;
  private BudgetPane             budgetPanel;
  private BudgetDetailPanel      oldBudgetPanel;
  private RemindersDetailPanel   remindersPanel;

  private SideBarComponent       sourceList;

  /**
   * One stored copy of the constraints lets showSourceList and hideSourceList put either splitPane
   * or mainContainer into the same cell (0,1) with the same fill and weights.
   */
  private GridBagConstraints     mainConstraints;

  private AccountBookWrapper     accounts;
  private AccountBook            book;
  private PelnoviaGUI          mdGUI;
  private UserPreferences        prefs;
  public MainFrame               mainFrame;

  /** clears the status text after a period of inactivity */
  private Timer                  eventTimer;

  /**
   * Set by every setStatus and cleared by resetStatus, so a timer firing with no status shown does
   * no work.
   */
  private boolean                statusSet         = false;

  private final HelperWindow     helperWindow;


  /**
   * Order matters here: the filter must exist before the selector, the header and status widgets
   * before they are laid out, and balancePane and rootAcctPanel before selectAccount(root) runs
   * near the end.
   */
  public AccountPanel(MainFrame frame) {
    super(new GridBagLayout());
    this.mainFrame = frame;

    this.mdGUI = frame.getGUI();
    mdGUI.getColors().decorateTopLevelPanel(this);

    this.accounts = mdGUI.getCurrentAccounts();
    this.book = accounts.getBook();

    this.dashboard = new Dashboard(mdGUI, book);

    prefs = mdGUI.getMain().getPreferences();

    // Shows the root account by the book's name and every other account by its full name in the
    // selector.
    acctFilter = new DefaultAcctSearch() {
      @Override
      public String format(Account acct) {
        if (acct.getAccountType() == Account.AccountType.ROOT) {
          return acct.getBook().getName();
        }
        return acct.getFullAccountName();
      }
    };
    accountSelector = new AccountSelector(mdGUI, book.getRootAccount(), acctFilter, book.getRootAccount());
    accountSelector.setTypeable(false);

    header = new BackgroundImagePanel(getLayout(), mdGUI.getColors().headerBG);
    header.setOpaque(true);
    header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, mdGUI.getColors().headerBorder));
    header.setBackground(null);

    registerPanel = new JPanel(new GridBagLayout());
    registerPanel.setOpaque(false);

    mainContainer = new JPanel(new BorderLayout());
    mainContainer.setOpaque(false);
    mainPanel = new JPanel(new BorderLayout());
    mainPanel.setOpaque(false);

    statusPanel = new StatusPanel(mdGUI, new GridBagLayout());

    mainContainer.add(mainPanel, BorderLayout.CENTER);
    mainContainer.add(statusPanel, BorderLayout.SOUTH);

    searchField = new QuickSearchField();
    helperWindow = new HelperWindow(frame, this, this.book);

    // Every edit, including removals, re-runs searchUpdated; insertions also go to textUpdated.
    final Document document = searchField.getDocument();
    document.addDocumentListener(new DocumentListener() {
      public void changedUpdate(DocumentEvent evt) {
        searchUpdated();
      }

      public void removeUpdate(DocumentEvent evt) {
        searchUpdated();
      }

      public void insertUpdate(final DocumentEvent evt) {
        searchUpdated();
        textUpdated(evt.getDocument());
      }
    });

    // Moves the caret to the end when the field gains focus, so typing continues the existing text
    // instead of landing at a click position.
    searchField.addFocusListener(new java.awt.event.FocusAdapter() {
      public void focusGained(FocusEvent e) {
        searchField.setCaretPosition(document.getLength());
      }
    });

    // The Down-arrow key is bound to an action keyed "up_arrow", which hands focus from the search
    // field to the helper window.
    searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "up_arrow");
    searchField.getActionMap().put("up_arrow", new MDAction(mdGUI, "up_arrow") {
      public void actionPerformed(ActionEvent evt) {
        helperWindow.grabFocus(searchField);
      }
    });

    this.balancePane = new BalancePane();
    this.showBalanceAction = new MDAction(mdGUI, null) {
      public void actionPerformed(ActionEvent evt) {
        balancePane.showYourself();
      }
    };
    // Placeholder text; updateBalanceLabel replaces it with the detail panel's balance string, and
    // the link stays hidden until such a string exists.
    this.showBalanceAction.setNonKeyLabel(" hello ");
    this.balanceButton = new JLinkLabel(showBalanceAction);

    int hx = 0;
    header.add(Box.createVerticalStrut(65), GridC.getc(hx++, 0));
    header.add(Box.createHorizontalStrut(245), GridC.getc(hx, 0));
    header.add(accountSelector, GridC.getc(hx++, 0).insets(0, 6, 0, 20).west());
    header.add(dashboard, GridC.getc(hx++, 0).wx(1.0f).fillboth().insets(4, 40, 4, 40));
    header.add(Box.createHorizontalStrut(200), GridC.getc(hx, 0));
    header.add(searchField, GridC.getc(hx++, 0).insets(0, 20, 0, 12).fillx());

    // The range 0..1000 matches setStatus, which scales a progress fraction by 1000.
    progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 1000);
    progressBar.setOpaque(false);
    progressBar.setBorder(new EmptyBorder(0, 0, 0, 0));
    progressBar.putClientProperty("JProgressBar.style", "circular");

    statusField = new ToolbarLabel(mdGUI, " ");
    // Status bar columns: 0 is a 12x23 spacer, 1 the status text (takes the spare width), 2 the
    // register area, 3 the progress bar sharing its cell with a 100px strut, 4 the balance link,
    // and 5 a 5px end strut.
    statusPanel.add(Box.createRigidArea(new Dimension(12, 23)), GridC.getc(0, 0));
    statusPanel.add(statusField, GridC.getc(1, 0).wx(1.0f).fillx().center());
    statusPanel.add(registerPanel, GridC.getc(2, 0).fillx().insets(0, 12, 0, 6));
    statusPanel.add(progressBar, GridC.getc(3, 0).fillx().east().insets(0, 6, 0, 6));
    statusPanel.add(Box.createHorizontalStrut(100), GridC.getc(3, 0));
    statusPanel.add(balanceButton, GridC.getc(4, 0).fillx().center().insets(0, 6, 0, 6));
    statusPanel.add(Box.createHorizontalStrut(5), GridC.getc(5, 0));

    sourceList = new SideBarComponent(this);
    sourceList.setGUI(mdGUI);
    sourceList.setData(book);
    sourceList.reload();

    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
    splitPane.setLeftComponent(sourceList.getView(splitPane));
    splitPane.setRightComponent(mainContainer);
    splitPane.setResizeWeight(0.0);
    // The initial sidebar width comes from the global "gui.source_list_width" setting, or 250 when
    // it is unset.
    splitPane.setDividerLocation(prefs.getIntSetting("gui.source_list_width", 250));
    splitPane.setBorder(BorderFactory.createEmptyBorder());

    // dynamically adjust the minimum width of the sourcelist to prevent
    // the bottoms buttons from getting clipped.
    Component leftComp = splitPane.getLeftComponent();

    // Raises the sidebar's minimum width to at least 230; for example, a reported minimum of 180
    // becomes 230, while 260 stays 260.
    Dimension leftMinSize = leftComp.getMinimumSize();
    leftMinSize.width = Math.max(leftMinSize.width, 230);
    leftComp.setMinimumSize(leftMinSize);

    // A zero divider size leaves no visible drag handle between the sidebar and the content.
    splitPane.setDividerSize(0);
    splitPane.setOpaque(false);

    progressBar.setVisible(false);

    add(header, GridC.getc(0, 0).colspan(1).fillx());
    add(splitPane, mainConstraints = ((GridBagConstraints) GridC.getc(0, 1).fillboth().wxy(1.0f, 1.0f).clone()));


    this.rootAcctPanel = new RootAccountDetailPanel(this);

    // One-shot 10-second timer whose tick reaches actionPerformed and calls resetStatus; setStatus
    // restarts it, so the text clears 10 s after the last update.
    eventTimer = new Timer(10000, this);
    eventTimer.setRepeats(false);

    // select the root and bring up account panel
    selectAccount(book.getRootAccount());
    // Registered after the first selection, so accountDeleted only reacts to deletions that happen
    // later.
    book.addAccountListener(this);

    this.mdGUI.getPreferences().addListener(this);
    // Applies the filter flags and colours now instead of waiting for the first preference change.
    this.preferencesUpdated();

    this.setTransferHandler(new ImportFileTransferHandler(mdGUI));

    balanceButton.setVisible(false);
    balanceButton.setFocusable(false);

    // add listeners needed for interactions between various UI components
    accountSelector.addItemListener(new ItemListener() {
      // If setting the selector from selectAccount's beforeShow fires this listener again, the
      // early return for the account already shown stops the loop.
      public void itemStateChanged(ItemEvent evt) {
        selectAccount(accountSelector.getSelectedAccount());
      }
    });

    // when the menuitem for showing/hiding the source list is selected,
    // toggle it
    mainFrame.mainMenu.toggleSourceListAction.setCallback(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // Disabled until updateSourceListMenu re-enables it two event-queue turns later, so a
        // second click cannot toggle again while the layout change is pending.
        mainFrame.mainMenu.toggleSourceListAction.setEnabled(false);
        toggleSourceList();
      }
    });

    // The view-home command comes back through actionPerformed and selects the root account.
    mainFrame.mainMenu.viewHomeAction.setCallback(this);

    eventTimer.start();
  }

  /**
   * Walks the accounts that AccountUtil's iterator yields from the current account. Only category
   * accounts are checked, asking the transaction set for at most one split whose payee matches
   * text, case-insensitively. The first hit's description is returned, or "" if no account
   * matches.
   */
  private String getAutocompletionIfAvailable(String text) {
    Account currentAccount = mdGUI.getCurrentAccount();

    boolean caseSensitiveAutoCompletion = false;

    TransactionSet txnSet = book.getTransactionSet();
    Iterator iter = AccountUtil.getAccountIterator(currentAccount);
    while (iter.hasNext()) {
      Account acct = (Account) iter.next();
      if (AcctFilter.CATEGORY_FILTER.matches(acct)) {
        SplitTxn matches[] = txnSet.matchSplitPayee(acct, text, caseSensitiveAutoCompletion, 1);
        if (matches != null && matches.length > 0) {
          SplitTxn match = matches[0];
          return match.getDescription();
        }
      }
    }

    return "";
  }

  /**
   * The lazy getters below create their panel on first use and then return the same instance; they
   * are synchronized so two callers cannot each build one.
   */
  private synchronized BankAcctPanel getBankPanel() {
    if (bankAcctPanel != null) {
      return bankAcctPanel;
    }
    this.bankAcctPanel = new BankAcctPanel(this);
    return bankAcctPanel;
  }

  private synchronized InvestAccountDetailPanel getInvestPanel() {
    if (invstAcctPanel != null) {
      return invstAcctPanel;
    }
    this.invstAcctPanel = new InvestAccountDetailPanel(this);
    return invstAcctPanel;
  }

  private synchronized LoanAccountDetailPanel getLoanPanel() {
    if (loanAcctPanel != null) {
      return loanAcctPanel;
    }
    loanAcctPanel = new LoanAccountDetailPanel(this);
    return loanAcctPanel;
  }

  private synchronized GraphReportDetailPanel getGraphReportPanel() {
    if (graphReportPanel != null) {
      return graphReportPanel;
    }
    graphReportPanel = new GraphReportDetailPanel(mdGUI, this);
    return graphReportPanel;
  }

  /**
   * Returns the cached budgetPanel only when its budget equals the requested one; in every other
   * case, including no cached panel, it returns a new BudgetPane.
   */
  private synchronized BudgetPane getBudgetPanel(Budget budget) {
    if (budgetPanel == null) {
      return new BudgetPane(mdGUI);
    }
    Budget panelBudget = budgetPanel.getBudget();
    if (panelBudget != null && panelBudget.equals(budget)) {
      return budgetPanel;
    }
    return new BudgetPane(mdGUI);
  }

  private synchronized RemindersDetailPanel getRemindersPanel() {
    if (remindersPanel != null) {
      return remindersPanel;
    }
    remindersPanel = new RemindersDetailPanel(mdGUI, this);
    return remindersPanel;
  }


  /**
   * The width is stored per window under "gui.source_list_width+" plus windowKey. A width below 10
   * forces the sidebar hidden; for example, 5 hides it and leaves the divider alone, while 300
   * with visibility off hides it but still sets the divider to 300. A width of exactly 10 keeps
   * the stored visibility.
   */
  public void restoreWorkspace(String windowKey) {
    boolean sourceListVisible = prefs.getBoolSetting("gui.source_list_visible", true);
    int sourceListWidth =
      prefs.getIntSetting("gui.source_list_width+" + windowKey, 250);
    if (sourceListWidth < 10) {
      sourceListVisible = false;
    }
    if (sourceListVisible) {
      showSourceList();
      splitPane.setDividerLocation(sourceListWidth);
    } else {
      hideSourceList();
      if (sourceListWidth > 10) {
        splitPane.setDividerLocation(sourceListWidth);
      }
    }
    updateSourceListMenu();
  }

  /**
   * The width is written only while the sidebar is visible, so hiding it keeps the last stored
   * width for this window.
   */
  public void saveWorkspace(String windowKey) {
    boolean sourceListVisible = isSourceListVisible();
    prefs.setSetting("gui.source_list_visible", sourceListVisible);
    if (sourceListVisible) {
      prefs.setSetting("gui.source_list_width+" + windowKey, splitPane.getDividerLocation());
    }
  }

  private void toggleSourceList() {
    if (isSourceListVisible()) {
      hideSourceList();
    } else {
      showSourceList();
    }
  }

  public boolean isSourceListVisible() {
    return isAncestorOf(splitPane);
  }

  /**
   * Swaps the content back into the split pane in the same grid cell. validate runs before the
   * divider is set so the pane has its size. The divider is restored only for stored widths above
   * 5.
   */
  public void showSourceList() {
    if (isSourceListVisible()) {
      return;
    }
    remove(mainContainer);
    add(splitPane, mainConstraints);
    splitPane.setRightComponent(mainContainer);
    validate();
    int sourceListWidth = prefs.getIntSetting("gui.source_list_width", 250);
    if (sourceListWidth > 5) {
      splitPane.setDividerLocation(sourceListWidth);
    }
    updateSourceListMenu();
  }

  public void hideSourceList() {
    if (!isSourceListVisible()) {
      return;
    }
    // The divider position is saved before the split pane is removed, so showSourceList can
    // restore it from the same global key.
    prefs.setSetting("gui.source_list_width", splitPane.getDividerLocation());
    remove(splitPane);
    splitPane.setRightComponent(null);
    add(mainContainer, mainConstraints);
    validate();
    updateSourceListMenu();
  }

  private void updateSourceListMenu() {
    if (!isSourceListVisible()) {
      mainFrame.mainMenu.toggleSourceListAction.setLabelString(mdGUI.strings().show_source_list);
    } else {
      mainFrame.mainMenu.toggleSourceListAction.setLabelString(mdGUI.strings().hide_source_list);
    }
    // The nested invokeLater re-enables the toggle only after two turns of the event queue, after
    // events already queued by the layout change have run.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            mainFrame.mainMenu.toggleSourceListAction.setEnabled(true);
          }
        });
      }
    });
  }

  public Dashboard getDashboard() {
    return dashboard;
  }

  // pref updates
  public void preferencesUpdated() {
    // With the default false, income, expense and security accounts are hidden, and so are
    // inactive ones; with true they are all listed. Root, asset, loan, liability, bank, investment
    // and credit card accounts are always shown.
    boolean showAllAccts = prefs.getBoolSetting("gui.show_all_accts_in_popup", false);
    acctFilter.setShowRootAccounts(true);
    acctFilter.setShowAssetAccounts(true);
    acctFilter.setShowLoanAccounts(true);
    acctFilter.setShowLiabilityAccounts(true);
    acctFilter.setDontShowInactiveAccounts(!showAllAccts);
    acctFilter.setShowIncomeAccounts(showAllAccts);
    acctFilter.setShowExpenseAccounts(showAllAccts);
    acctFilter.setShowBankAccounts(true);
    acctFilter.setShowInvestAccounts(true);
    acctFilter.setShowSecurityAccounts(showAllAccts);
    acctFilter.setShowCreditCardAccounts(true);

    searchField.setBackground(mdGUI.getColors().defaultBackground);
    searchField.setOuterBackground(mdGUI.getColors().headerBG);
    searchField.setForeground(mdGUI.getColors().defaultTextForeground);

    header.setBackgroundPaint(mdGUI.getColors().headerBG);
    header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, mdGUI.getColors().headerBorder));
  }

  /**
   * A progress of 0 hides the progress bar.
   */
  public void setStatus(String status) {
    setStatus(status, 0);
  }

  private void resetStatus() {
    if (statusSet) {
      statusField.setText(" ");
      statusSet = false;
      progressBar.setVisible(false);
      repaint();
    }

  }

  /**
   * A progress of 0 hides the bar, a negative value shows it indeterminate, and a positive value
   * shows round(|progress*1000|); for example, 0.4237 gives 424 of 1000. needsValidate is true
   * only when the bar's visibility flips, so the status bar is laid out again just then.
   */
  public void setStatus(String status, double progress) {
    boolean needsValidate;
    if (progress == 0.0) {
      needsValidate = progressBar.isVisible();
      progressBar.setVisible(false);
    } else {
      if (progress < 0.0) {
        needsValidate = !progressBar.isVisible();
        progressBar.setIndeterminate(true);
        progressBar.setVisible(true);
      } else {
        needsValidate = !progressBar.isVisible();
        // Leaving indeterminate mode resets the range to 0..1000 so the scaling below holds.
        if (progressBar.isIndeterminate()) {
          progressBar.setIndeterminate(false);
          progressBar.setMinimum(0);
          progressBar.setMaximum(1000);
        }
        progressBar.setVisible(true);
        progressBar.setValue((int) Math.round(Math.abs(progress * 1000.0)));
      }
    }

    eventTimer.restart();
    statusSet = true;
    // On the event thread, painting is forced at once so the text and bar update during long work
    // on that thread; off it, only repaints are requested, and the layout is handed to the UI
    // thread.
    boolean isUIThread = SwingUtilities.isEventDispatchThread();
    if (status != null && !status.equals(statusField.getText())) {
      statusField.setText(status);
      if (isUIThread) {
        statusField.paintImmediately(0, 0, statusField.getWidth(), statusField.getHeight());
      } else {
        statusField.repaint();
      }
    }
    if (needsValidate) {
      if (isUIThread) {
        statusPanel.validate();
      } else {
        UiUtil.runOnUIThread(new Runnable() {
          public void run() {
            statusPanel.validate();
          }
        });
      }
    }

    if (isUIThread) {
      progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar.getHeight());
    } else {
      progressBar.repaint();
    }


  }

  /**
   * Only account detail panels supply a balance string; a null or empty string hides the link. The
   * popover content is reloaded in both cases.
   */
  public void updateBalanceLabel() {
    String label = null;
    if (detailPanel instanceof AccountDetailPanel) {
      label = ((AccountDetailPanel) detailPanel).getBalanceString();
    }
    if (StringUtils.isEmpty(label)) {
      balanceButton.setVisible(false);
    } else {
      balanceButton.setVisible(true);
      showBalanceAction.setNonKeyLabel(label);
    }
    balancePane.reloadInfo();
  }

  public void accountModified(Account account) {
  }

  public void accountBalanceChanged(Account acct) {
  }

  /**
   * If the shown account was deleted, the selector picks its default account and that account is
   * shown instead.
   */
  public void accountDeleted(Account parentAccount, Account deletedAccount) {
    if (book == null) {
      return;
    }
    if (accountSelector.getSelectedAccount() == deletedAccount) {
      selectAccount(accountSelector.selectDefaultAccount());
    }
  }

  public void accountAdded(Account parentAccount, Account newAccount) {
  }

  /**
   * Returns true without changes for null or for the account already shown. Otherwise it picks a
   * panel by type: root uses rootAcctPanel, investment and security use the invest panel, loan
   * uses the loan panel, and every other type uses the bank panel. It returns false when the
   * current panel refuses to leave; on success it opens or closes the balance popover from the
   * account's "balances_expanded" flag, fires an app event and queues run().
   */
  public boolean selectAccount(Account account) {
    if (account == null) {
      return true;
    }
    if (detailPanel != null && detailPanel instanceof AccountDetailPanel &&
      ((AccountDetailPanel) detailPanel).getAccount().equals(account)) {
      return true;
    }

    final AccountDetailPanel newPanel;
    switch (account.getAccountType()) {
      case ROOT:
        newPanel = rootAcctPanel;
        break;
      case INVESTMENT:
      case SECURITY:
        newPanel = getInvestPanel();
        break;
      case LOAN:
        newPanel = getLoanPanel();
        break;
      default:
        newPanel = getBankPanel();
        break;
    }
    final Account fAccount = account;
    // setMainPanel runs this after adding the panel but before activate(), so the panel holds its
    // account and the selector shows it when activation starts.
    Runnable beforeShow = new Runnable() {
      public void run() {
        if (newPanel != null) {
          newPanel.setAccount(fAccount);
          accountSelector.setSelectedAccount(newPanel.getAccount(), true);
        } else {
          accountSelector.setSelectedAccount(fAccount);
        }
      }
    };
    // The online-banking menu items are disabled before the switch is attempted.
    mainFrame.mainMenu.confirmSelectedTxnsAction.setEnabled(false);
    mainFrame.mainMenu.openWebsiteAction.setEnabled(false);
    mainFrame.mainMenu.setupOnlineAction.setEnabled(false);
    mainFrame.mainMenu.setupOnlineBPAction.setEnabled(false);
    mainFrame.mainMenu.downloadTxnsAction.setEnabled(false);
    mainFrame.mainMenu.showOnlineBPAction.setEnabled(false);
    mainFrame.mainMenu.forgetPasswdsAction.setEnabled(false);
    mainFrame.mainMenu.sendOnlineBPAction.setEnabled(false);

    if (!setMainPanel(newPanel, beforeShow)) {
      return false;
    }

    if (account.getBooleanParameter("balances_expanded", false)) {
      balancePane.showYourself();
    } else {
      balancePane.hideYourself();
    }
    String eventID;
    if (account.getAccountType() == Account.AccountType.ROOT) {
      eventID = "md:account:root";
    } else {
      eventID = "md:account:select";
    }
    mdGUI.getMain().fireAppEvent(eventID);
    // Queues run() to refresh the menus, sidebar and title after the current event finishes.
    SwingUtilities.invokeLater(this);
    updateBalanceLabel();
    return true;
  }

  /**
   * The graph panel is installed only if another kind of panel is showing; an already-shown graph
   * panel just receives the new spec.
   */
  public void showEmbeddedReport(ReportSpec info) {
    if (detailPanel == null || !(detailPanel instanceof GraphReportDetailPanel)) {
      if (!setMainPanel(getGraphReportPanel(), null)) {
        return;
      }
    }
    getGraphReportPanel().showGraphOrReport(info);
    balancePane.hideYourself();
    updateBalanceLabel();
    mdGUI.getMain().fireAppEvent("md:graphreport");
    // update the stuff in the status area
    sourceList.selectedDetailChanged();
    SwingUtilities.invokeLater(this);
  }


  public void showEmbeddedBudget(String budgetKey) {
    // If the key lookup yields null, the overload below beeps, logs the problem and shows nothing.
    showEmbeddedBudget(book.getBudgets().getBudgetWithKey(budgetKey));
  }

  /**
   * New-style budgets always go through setMainPanel with the pane from getBudgetPanel. Old-style
   * budgets share one BudgetDetailPanel, which is installed only if it is not already showing.
   */
  public void showEmbeddedBudget(Budget budget) {
    if (budget == null) {
      getToolkit().beep();
      System.err.println("Invalid budget selected for display: " + budget);
      return;
    }
    if (budget.isNewStyle()) {
      BudgetPane panel = getBudgetPanel(budget);
      if (!setMainPanel(panel, null)) {
        return;
      }
      panel.setBudget(budget);
    } else {
      if (detailPanel == null || !(detailPanel instanceof BudgetDetailPanel)) {
        if (!setMainPanel(getOldBudgetPanel(), null)) {
          return;
        }
      }
      getOldBudgetPanel().showBudget(budget);
    }
    balancePane.hideYourself();
    updateBalanceLabel();
    mdGUI.getMain().fireAppEvent("md:viewbudget");
    // update the stuff in the status area
    sourceList.selectedDetailChanged();
    SwingUtilities.invokeLater(this);
  }


  private synchronized BudgetDetailPanel getOldBudgetPanel() {
    if (oldBudgetPanel != null) {
      return oldBudgetPanel;
    }
    oldBudgetPanel = new BudgetDetailPanel(mdGUI, this);
    return oldBudgetPanel;
  }

  /**
   * Installs the shared reminders panel only when another panel is showing; the rest of the
   * refresh runs even if the current panel refuses to leave.
   */
  public void showEmbeddedReminders() {
    if (detailPanel == null || !(detailPanel instanceof RemindersDetailPanel)) {
      setMainPanel(getRemindersPanel(), null);
    }
    balancePane.hideYourself();
    updateBalanceLabel();
    mdGUI.getMain().fireAppEvent("md:viewreminders");
    SwingUtilities.invokeLater(this);
  }

  /**
   * Returns false and changes nothing if the current panel vetoes in goingAway. Otherwise it calls
   * goneAway on the old panel and on any cached budget pane, empties and disables the search
   * field, and clears the menu callbacks and the register area so nothing the old panel set stays
   * behind. It then adds, prepares and activates the new panel.
   */
  private boolean setMainPanel(DisposablePanel newDetailPanel, Runnable beforeShow) {
    if (detailPanel != null) {
      if (!detailPanel.goingAway()) {
        return false;
      }
    }
    mainPanel.removeAll();
    if (detailPanel != null) {
      detailPanel.goneAway();
    }
    if (budgetPanel != null) {
      budgetPanel.goneAway();
    }
    resetSearchField("", false);
    updateBalanceLabel();
    // remove our listeners
    mainFrame.mainMenu.newTxnAction.setCallback(null);
    mainFrame.mainMenu.reconcileAction.setCallback(null);
    mainFrame.mainMenu.printChecksAction.setCallback(null);
    mainFrame.mainMenu.printTxnsAction.setCallback(null);
    mainFrame.mainMenu.setupOnlineAction.setCallback(null);
    mainFrame.mainMenu.setupOnlineBPAction.setCallback(null);
    mainFrame.mainMenu.showOnlineBPAction.setCallback(null);
    mainFrame.mainMenu.sendOnlineBPAction.setCallback(null);
    mainFrame.mainMenu.downloadTxnsAction.setCallback(null);
    mainFrame.mainMenu.forgetPasswdsAction.setCallback(null);

    registerPanel.removeAll();

    if (newDetailPanel != null) {
      // add our new panel
      detailPanel = newDetailPanel;
      detailPanel.setOpaque(false);
      mainPanel.add(detailPanel, BorderLayout.CENTER);
      if (beforeShow != null) {
        beforeShow.run();
      }
      detailPanel.activate();
      detailPanel.repaint();
    }
    return true;
  }

  public JPanel getRegisterPanel() {
    return registerPanel;
  }

  /**
   * Enables account edit and new whenever an account panel is shown, and delete only when that
   * account is not the root.
   */
  public void run() {
    mainPanel.validate();
    System.gc();
    preferencesUpdated();
    updateBalanceLabel();
    Account acct = getSelectedAccount();
    mainFrame.mainMenu.acctEditAction.setEnabled(acct != null);
    mainFrame.mainMenu.acctDeleteAction.setEnabled(acct != null && acct.getAccountType() != Account.AccountType.ROOT);
    mainFrame.mainMenu.acctNewAction.setEnabled(acct != null);
    sourceList.selectedDetailChanged();
    mainFrame.setTitleBar();
  }

  /**
   * Returns null whenever the shown panel is a report, budget or reminders view.
   */
  public Account getSelectedAccount() {
    DisposablePanel pnl = detailPanel;
    if (pnl instanceof AccountDetailPanel) {
      return ((AccountDetailPanel) pnl).getAccount();
    }
    return null;
  }

  private void textUpdated(Document document) {
    String text = searchField.getText();

    if (text.trim().length() < 3) {
      return;
    }
  }

  // SEARCH PROCESSING OF TEXT

  private void searchUpdated() {
    // The trimmed text filters the shown account panel, if any, and also updates the helper
    // window.
    String searchString = searchField.getText().trim();
    DisposablePanel currentPanel = getVisiblePanel();
    if (currentPanel instanceof AccountDetailPanel) {
      ((AccountDetailPanel) currentPanel).updateSearch(searchString);
    }
    helperWindow.updateText(searchField, searchString);

  }

  public String getSearchText() {
    return searchField.getText().trim();
  }

  public JTextField getSearchField() {
    return searchField;
  }

  /**
   * When disabled, the field is emptied whatever searchText holds.
   */
  public void resetSearchField(String searchText, boolean enabled) {
    searchField.setText(enabled ? searchText : "");
    searchField.setEnabled(enabled);
  }

  public DisposablePanel getVisiblePanel() {
    return detailPanel;
  }

  /**
   * Leaving this view is allowed unless the current detail panel refuses.
   */
  public boolean goingAway() {
    if (detailPanel != null) {
      if (!detailPanel.goingAway()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Stops the timer and removes both listeners first, so no callbacks arrive during cleanup. The
   * root panel is always cleaned up; the lazily created panels are cleaned up only if they were
   * built.
   */
  public void goneAway() {
    mdGUI.getPreferences().removeListener(this);
    eventTimer.stop();
    book.removeAccountListener(this);
    rootAcctPanel.cleanUp();

    if (bankAcctPanel != null) {
      bankAcctPanel.cleanUp();
    }
    if (invstAcctPanel != null) {
      invstAcctPanel.cleanUp();
    }
    if (loanAcctPanel != null) {
      loanAcctPanel.cleanUp();
    }
    if (graphReportPanel != null) {
      graphReportPanel.cleanUp();
    }
    sourceList.cleanUp();
    if (detailPanel != null) {
      detailPanel.goneAway();
    }
  }

  public void actionPerformed(java.awt.event.ActionEvent evt) {
    if (evt.getSource() == eventTimer) {
      resetStatus();
    } else if (mainFrame.mainMenu.viewHomeAction.matchesCommand(evt)) {
      selectAccount(book.getRootAccount());
    }
  }

  /**
   * The popover showing the balance breakdown is created on first use and reused after that.
   */
  private class BalancePane extends JPanel {

    private boolean isShowing = false;
    /**
     * Guards the rebuild of the rows in reallyReloadInfo.
     */
    private Object balanceLock = new Object();
    private Popover _popover;

    BalancePane() {
      super(new GridBagLayout());
      setOpaque(false);
      setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      reloadInfo();
      addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent evt) {
          hideYourself();
          evt.consume();
        }
      });
    }

    private synchronized Popover getPopover() {
      if (_popover != null)
        return _popover;
      return _popover = new Popover(mdGUI, mainFrame, this);
    }

    public void toggleVisibility() {
      if (isShowing) {
        hideYourself();
      } else {
        showYourself();
      }
    }

    /**
     * Safe to call before any popover exists; it then only clears the flag.
     */
    public void hideYourself() {
      if (_popover != null) {
        _popover.goAwayNow();
      }
      isShowing = false;
    }

    /**
     * Rows are reloaded before the popover opens under balanceButton.
     */
    public void showYourself() {
      reloadInfo();
      getPopover().showFromComponent(Popover.Type.WINDOW, balanceButton, null);
      isShowing = true;
    }

    /**
     * Places the pane above the balance link, with its right edge 10px left of the link's right
     * edge, in the frame's layered-pane coordinates. For example, a link at (600,500) that is 80
     * wide, with a 200x120 pane, gives bounds at (470,380).
     */
    public void updateLocation() {
      Dimension myDim = getPreferredSize();
      Point balP = balanceButton.getLocation();
      Point adjBalP = SwingUtilities.convertPoint(statusPanel, balP, ((JFrame) AwtUtil.getFrame(balanceButton)).getLayeredPane());
      Dimension balDim = balanceButton.getSize();
      setBounds(adjBalP.x + balDim.width - myDim.width - 10, adjBalP.y - myDim.height, myDim.width, myDim.height);
      validate();
    }

    /**
     * reloadInfo schedules reallyReloadInfo through this refresher by calling enqueueRefresh
     * rather than rebuilding the rows directly.
     */
    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
      public void run() {
        reallyReloadInfo();
      }
    });

    void reloadInfo() {
      // While the GUI suspends refreshes, no rebuild is scheduled.
      if (mdGUI.getSuspendRefreshes()) {
        return;
      }
      refresher.enqueueRefresh();

    }

    /**
     * Rebuilds the popover rows under balanceLock. Amounts, including the unconfirmed total, are
     * multiplied by -1 for accounts whose balance is shown negated.
     */
    void reallyReloadInfo() {
      // Rows are cleared before the lock is taken; with no account selected, the early return
      // leaves the pane empty and skips invalidate.
      removeAll();
      Resources res = mdGUI.getResources();
      MDStrings strings = res.strings();
      synchronized (balanceLock) {
        Account acct = getSelectedAccount();
        if (acct == null) {
          return;
        }
        CurrencyType curr = acct.getCurrencyType();
        char dec = prefs.getDecimalChar();
        // For example, a stored balance of -15000 on a negated account is shown as 15000.
        int mult = acct.balanceIsNegated() ? -1 : 1;
        OnlineTxnList txnList = acct.getDownloadedTxns();
        int y = 0;

        add(new JLabel(res.labelify(res.getBalanceType(BalanceType.BALANCE))), GridC.getc(0, y).label());
        add(new JLabel(curr.formatFancy(mult * acct.getBalance(), dec), JLabel.RIGHT), GridC.getc(1, y++).field());
        add(new JLabel(res.labelify(res.getBalanceType(BalanceType.CLEARED_BALANCE))), GridC.getc(0, y).label());
        add(new JLabel(curr.formatFancy(mult * acct.getClearedBalance(), dec), JLabel.RIGHT), GridC.getc(1, y++).field());
        add(new JLabel(res.labelify(res.getBalanceType(BalanceType.CURRENT_BALANCE))), GridC.getc(0, y).label());
        add(new JLabel(curr.formatFancy(mult * acct.getCurrentBalance(), dec), JLabel.RIGHT), GridC.getc(1, y++).field());
        // The confirmed and unconfirmed rows appear only when the balances differ; with balance
        // 1200 and confirmed 1000, the unconfirmed total is 200 times mult.
        if (acct.getBalance() != acct.getConfirmedBalance()) {
          add(new JLabel(res.labelify(res.getBalanceType(BalanceType.CONFIRMED_BALANCE))), GridC.getc(0, y).label());
          add(new JLabel(curr.formatFancy(mult * acct.getConfirmedBalance(), dec), JLabel.RIGHT), GridC.getc(1, y++).field());
          add(new JLabel(res.labelify(res.getBalanceType(BalanceType.UNCONFIRMED_TOTAL))), GridC.getc(0, y).label());
          add(new JLabel(curr.formatFancy(mult * (acct.getBalance() - acct.getConfirmedBalance()), dec), JLabel.RIGHT), GridC.getc(1, y++).field());
        }
        // Online balance rows add a third column with the date, formatted by the short-date
        // preference; y advances only on that third cell, so all three cells share one row.
        if (txnList != null && txnList.hasOnlineLedgerBalance()) {
          add(new JLabel(res.labelify(strings.ol_ledger_bal)), GridC.getc(0, y).label());
          add(new JLabel(curr.formatFancy(mult * txnList.getOnlineLedgerBalance(), dec), JLabel.RIGHT), GridC.getc(1, y).field());
          add(new JLabel(" " + prefs.getShortDateFormatter().format(new Date(txnList.getOnlineLedgerBalanceDate()))), GridC.getc(2, y++).field());
        }
        if (txnList != null && txnList.hasOnlineAvailBalance()) {
          add(new JLabel(res.labelify(strings.ol_avail_bal)), GridC.getc(0, y).label());
          add(new JLabel(curr.formatFancy(mult * txnList.getOnlineAvailBalance(), dec), JLabel.RIGHT), GridC.getc(1, y).field());
          add(new JLabel(" " + prefs.getShortDateFormatter().format(new Date(txnList.getOnlineAvailBalanceDate()))), GridC.getc(2, y++).field());
        }
      }

      invalidate();
    }
  }
}
