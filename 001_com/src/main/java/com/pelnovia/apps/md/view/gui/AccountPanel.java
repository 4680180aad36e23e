/*
 * Builds the main window's content: a header holding the account selector, dashboard and search
 * field, and a split pane with the side-bar source list on the left and, on the right, the detail
 * area above a status bar. Every change of what is shown (account, report, budget or reminders)
 * goes through setMainPanel. It first asks the current detail panel whether it may leave via
 * goingAway, then swaps in the new panel and activates it. After a swap, run() is usually queued
 * on the event thread to refresh menu enable states, the balance label, the side bar and the
 * title. Status messages and a progress bar are cleared by a one-shot ten-second timer that every
 * setStatus call restarts. The inner BalancePane fills a popover with either balances of the
 * selected account or totals for the transactions selected in its register.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.OnlineServiceLink;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.BalanceType;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.HelperWindow;
import com.pelnovia.apps.md.view.gui.acctpanels.BankAcctPanel;
import com.pelnovia.apps.md.view.gui.budget.BudgetPane;
import com.pelnovia.apps.md.view.gui.budgettool.BudgetDetailPanel;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.apps.md.view.gui.graphtool.GraphReportDetailPanel;
import com.pelnovia.apps.md.view.gui.sidebar.SideBarController;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Main view panel of the Pelnovia application. Includes the source-list,
 * account summary pane, and main detail panel.
 */
public class AccountPanel
  extends JPanel
  implements InterfacePanel, AccountListener, ActionListener, PreferencesListener, Runnable
{
  private AccountSelector accountSelector;
  /**
   * Decides which accounts the header selector lists; preferencesUpdated sets its flags, and the
   * override below shows the root account by the book's name instead of an account path.
   */
  private DefaultAcctSearch acctFilter;
  private Dashboard dashboard;
  private JTextField searchField;
  private JSplitPane splitPane;
  private JPanel mainContainer;
  private JPanel mainPanel;
  private JPanel statusPanel;
  private JProgressBar progressBar;
  private JLabel statusField;
  private JPanel registerPanel;

  /**
   * The panel currently placed in mainPanel; it is only reassigned inside setMainPanel, and every
   * other method reads it to learn what is on screen.
   */
  private DisposablePanel detailPanel;
  private MDAction showBalanceAction;
  private JLinkLabel balanceButton;

  /**
   * Content of the balance popover; it is built before showBalanceAction because that action's
   * handler calls it.
   */
  private BalancePane balancePane = null;

  private RootAccountDetailPanel rootAcctPanel;
  /**
   * Detail panels from here to remindersPanel are created on first use by the synchronized getters
   * below and then reused; only rootAcctPanel is built eagerly in the constructor.
   */
  private BankAcctPanel bankAcctPanel = null;
  private InvestAccountDetailPanel invstAcctPanel = null;
  private LoanAccountDetailPanel loanAcctPanel;
  private GraphReportDetailPanel graphReportPanel;
  private BudgetPane budgetPanel;
  private BudgetDetailPanel oldBudgetPanel;
  private RemindersDetailPanel remindersPanel;
  private SideBarController sourceList;

  /**
   * Kept so showSourceList and hideSourceList can place either splitPane or mainContainer in the
   * same grid cell when they swap one for the other.
   */
  private GridBagConstraints mainConstraints;

  private AccountBook book;
  private PelnoviaGUI mdGUI;
  private UserPreferences prefs;
  public MainFrame mainFrame;
  /**
   * One-shot ten-second timer whose only listener is this panel; each setStatus restarts it, and
   * when it fires actionPerformed clears the status line.
   */
  private Timer eventTimer;
  /**
   * Set by setStatus so resetStatus only clears and repaints when a message or progress bar was
   * actually shown.
   */
  private boolean statusSet = false;
  private final HelperWindow helperWindow;

  /**
   * Builds all components, lays them out and selects the root account. It registers as an account
   * and preferences listener, hooks menu actions, and starts the status timer. The frame must
   * already provide its GUI object and main menu, since both are used here.
   */
  public AccountPanel(MainFrame frame) {
    super(new GridBagLayout());
    mainFrame = frame;
    mdGUI = frame.getGUI();
    mdGUI.getColors().decorateTopLevelPanel(this);
    
    book = mdGUI.getCurrentAccounts().getBook();
    dashboard=new Dashboard(mdGUI, book);
    prefs = mdGUI.getMain().getPreferences();
    acctFilter = new DefaultAcctSearch() {
      @Override
      public String format(Account acct) {
        // The root account has no useful full name, so the selector shows the book name for it.
        if (acct.getAccountType() == Account.AccountType.ROOT) {
          return acct.getBook().getName();
        }
        return acct.getFullAccountName();
      }
    };
    // The selector is rooted at the root account and uses it as its default, so the whole account
    // tree is offered.
    accountSelector = new AccountSelector(mdGUI,
        book.getRootAccount(), acctFilter, book.getRootAccount());
    accountSelector.setTypeable(false);

    // Add top panel with search field and account popup
    JPanel header = new JPanel(new GridBagLayout()) {
      // Border and background are reapplied inside updateUI so a look-and-feel refresh, such as
      // updateComponentTreeUI, does not wipe them out.
      @Override
      public void updateUI() {
        super.updateUI();
        setOpaque(true);
        setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, MDColors.getSingleton().headerBorder));
        setBackground(MDColors.getSingleton().headerBG);
      }
    };

    registerPanel = new JPanel(new GridBagLayout());
    registerPanel.setOpaque(false);
    mainContainer = new JPanel(new BorderLayout());
    mainContainer.setOpaque(false);

    mainPanel = new JPanel(new BorderLayout());
    mainPanel.setOpaque(false);
    // The status bar sits in mainContainer's south edge, so it is hidden or shown together with
    // the detail area and not with the source list.
    statusPanel = new StatusPanel(new GridBagLayout());

    mainContainer.add(mainPanel, BorderLayout.CENTER);
    mainContainer.add(statusPanel,BorderLayout.SOUTH);

    searchField = PelnoviaLAF.makeSearchField(mdGUI, null);
    // Created before the listeners below, because the document listener and the down-arrow binding
    // both refer to it.
    helperWindow = new HelperWindow(frame, this, book);
    final Document document = searchField.getDocument();
    // Every text change is forwarded through searchUpdated to the visible detail panel and the
    // helper window; inserts also run textUpdated.
    document.addDocumentListener(new DocumentListener() {
      @Override
      public void changedUpdate(DocumentEvent evt) {
        searchUpdated();
      }

      @Override
      public void removeUpdate(DocumentEvent evt) {
        searchUpdated();
      }

      @Override
      public void insertUpdate(DocumentEvent evt) {
        searchUpdated();
        textUpdated(evt.getDocument());
      }
    });
    // On focus the caret moves to the end of the current text so typing extends the query.
    searchField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusGained(FocusEvent e) {
        searchField.setCaretPosition(document.getLength());
      }
    });
    // The down arrow in the search field moves keyboard focus into the helper window instead of
    // moving the caret.
    searchField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "down_arrow");
    searchField.getActionMap()
        .put("down_arrow", MDAction.make().command("down_arrow").callback(evt -> helperWindow.grabFocus(searchField)));
    balancePane = new BalancePane();
    showBalanceAction = new MDAction(mdGUI, null) {
      @Override
      public void actionPerformed(ActionEvent evt) {
        balancePane.showYourself();
      }
    };
    // This placeholder label is replaced by updateBalanceLabel whenever the current detail panel
    // reports a balance string.
    showBalanceAction.setNonKeyLabel(" hello ");
    balanceButton = new JLinkLabel(showBalanceAction);

    // header
    int hx = 0;
    // hx is only advanced after each real component; the struts at columns 1 and 4 share a column
    // with the selector and the search field. That gives those columns minimum widths of 245 and
    // 200 pixels, and the header a height of 65.
    header.add(Box.createVerticalStrut(65), GridC.getc(hx++, 0));
    header.add(Box.createHorizontalStrut(245), GridC.getc(hx, 0));
    header.add(accountSelector, GridC.getc(hx++, 0).insets(0, 6, 0, 20).west());
    header
        .add(dashboard, GridC.getc(hx++, 0).wx(1.0f).fillboth()
            .insets(4, 40, 4, 40));
    header.add(Box.createHorizontalStrut(200), GridC.getc(hx, 0));
    header.add(searchField, GridC.getc(hx++, 0).insets(0, 20, 0, 12)
        .fillx());

    // The range 0..1000 matches setStatus, which scales a 0..1.0 fraction by 1000, so 0.25 becomes
    // 250.
    progressBar = new JProgressBar(SwingConstants.HORIZONTAL, 0, 1000);
    progressBar.setOpaque(false);
    progressBar.setBorder(new EmptyBorder(0, 0, 0, 0));
    // Client properties are look-and-feel hints asking for a small circular indicator; they have
    // no effect on looks that ignore them.
    progressBar.putClientProperty("JProgressBar.style", "circular");
    progressBar.putClientProperty("JComponent.sizeVariant", "small");
    statusField = new ToolbarLabel(" ");

    // status panel
    statusPanel.add(Box.createRigidArea(new Dimension(12,23)), GridC.getc(0, 0));
    statusPanel.add(statusField, GridC.getc(1, 0).wx(1f).fillx().center());
    statusPanel.add(registerPanel, GridC.getc(2, 0).fillx().insets(0, 12, 0, 6));
    statusPanel.add(progressBar, GridC.getc(3, 0).fillx().east().insets(0, 6, 0, 6));
    // This strut shares column 3 with the progress bar, so the column keeps at least 100 pixels
    // whether or not the bar is visible.
    statusPanel.add(Box.createHorizontalStrut(100), GridC.getc(3, 0));
    statusPanel.add(balanceButton, GridC.getc(4, 0).fillx().center().insets(0, 6, 0, 6));
    statusPanel.add(Box.createHorizontalStrut(5), GridC.getc(5, 0));

    // split pane
    sourceList = new SideBarController(mdGUI, this);
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
    splitPane.setLeftComponent(sourceList.getView(splitPane));
    splitPane.setRightComponent(mainContainer);
    splitPane.setResizeWeight(0);
    // Initial divider position comes from the global width preference, defaulting to 250 pixels.
    splitPane.setDividerLocation(prefs.getIntSetting("gui.source_list_width", 250));
    splitPane.setBorder(BorderFactory.createEmptyBorder());

    // The source list is given a minimum width of at least 230 pixels so the split pane cannot
    // shrink it below that.
    Component leftComp = splitPane.getLeftComponent();
    Dimension leftDim = leftComp.getMinimumSize();
    leftDim.width = Math.max(leftDim.width, 230);
    leftComp.setMinimumSize(leftDim);

    // A zero divider size means no divider bar is drawn between the two sides.
    splitPane.setDividerSize(0);
    progressBar.setVisible(false);

    // main panel
    add(header, GridC.getc(0, 0).colspan(1).fillx());
    // The constraints are cloned and stored so later swaps reuse exactly this cell, fill and
    // weight.
    add(splitPane, mainConstraints = (GridBagConstraints) GridC.getc(0, 1)
        .fillboth().wxy(1, 1).clone());

    rootAcctPanel = new RootAccountDetailPanel(this);

    // 10000 milliseconds with repeats off gives a single delayed reset per restart.
    eventTimer = new Timer(10000, this);
    eventTimer.setRepeats(false);

    // default to the root account
    selectAccount(book.getRootAccount());
    
    // listen for relevant events
    book.addAccountListener(this);
    // Registering first and then calling preferencesUpdated once applies the current
    // account-filter setting immediately.
    mdGUI.getPreferences().addListener(this);
    preferencesUpdated();

    // Handler that accepts files dropped on the panel for import.
    setTransferHandler(new ImportFileTransferHandler(mdGUI));

    // Hidden here even though selectAccount above already ran updateBalanceLabel; the run() it
    // queued calls updateBalanceLabel again and restores visibility when a balance string exists.
    balanceButton.setVisible(false);
    balanceButton.setFocusable(false);

    // listeners

    // account selector
    accountSelector.addItemListener(evt -> selectAccount(accountSelector
        .getSelectedAccount()));

    // source list toggle action
    mainFrame.mainMenu.toggleSourceListAction.setCallback(evt -> {
      // disabled until updateSourceListMenu() re-enables it
      mainFrame.mainMenu.toggleSourceListAction.setEnabled(false);
      // The action was disabled just above; updateSourceListMenu, reached through show or hide,
      // re-enables it two event-queue turns later.
      toggleSourceList();
    });

    // home action
    mainFrame.mainMenu.viewHomeAction.setCallback(this);
    
    // Starting the timer now clears any status set during construction ten seconds later unless
    // setStatus restarts it.
    eventTimer.start();
  }
  
  public AccountBook getBook() { return book; }
  
  
  /**
   * Walks the accounts from AccountUtil's iterator over the current account. For each one that
   * passes the category filter, it asks the book's transaction set for at most one split whose
   * payee matches the text, ignoring case. It returns the first match's description, or an empty
   * string when no account yields a match.
   */
  private String getAutocompletionIfAvailable(String text) {
    Account currentAccount=this.mdGUI.getCurrentAccount();
    boolean caseSensitiveAutoCompletion=false;
    TransactionSet txnSet=book.getTransactionSet();
    for (Iterator<Account>iter=AccountUtil.getAccountIterator(currentAccount); iter.hasNext(); ) {
      Account acct=iter.next();
      if (AcctFilter.CATEGORY_FILTER.matches(acct)) {
        SplitTxn[] matches=txnSet.matchSplitPayee(acct,text,caseSensitiveAutoCompletion, 1);
        if (matches!=null && matches.length>0) {
          SplitTxn match=matches[0];
          return match.getDescription();
        }
      }
    }
    return "";
  }
  
  /**
   * Synchronized lazy getter; one bank panel is shared by every non-root, non-investment, non-loan
   * type, and acctType is only used when the panel is first created.
   */
  private synchronized BankAcctPanel getBankPanel(Account.AccountType acctType) {
    if (bankAcctPanel != null) {
      return bankAcctPanel;
    }
    else {
      bankAcctPanel = new BankAcctPanel(this, acctType);
      return bankAcctPanel;
    }
  }

  private synchronized InvestAccountDetailPanel getInvestPanel() {
    if (invstAcctPanel != null) {
      return invstAcctPanel;
    }
    else {
      invstAcctPanel = new InvestAccountDetailPanel(this);
      return invstAcctPanel;
    }
  }

  private synchronized LoanAccountDetailPanel getLoanPanel() {
    if (loanAcctPanel != null) {
      return loanAcctPanel;
    }
    else {
      loanAcctPanel = new LoanAccountDetailPanel(this);
      return loanAcctPanel;
    }
  }

  private synchronized GraphReportDetailPanel getGraphReportPanel() {
    if (graphReportPanel != null) {
      return graphReportPanel;
    }
    else {
      graphReportPanel = new GraphReportDetailPanel(mdGUI, this);
      return graphReportPanel;
    }
  }
  
  /**
   * Reuses budgetPanel only when it exists and already holds a budget equal to the requested one;
   * when it is null, or holds a null or different budget, a fresh BudgetPane is returned instead.
   */
  private synchronized BudgetPane getBudgetPanel(Budget budget) {
    if (budgetPanel==null) {
      return new BudgetPane(mdGUI);
    } else {
      Budget panelBudget=budgetPanel.getBudget();
      if (panelBudget==null || !panelBudget.equals(budget)) {
        return new BudgetPane(mdGUI);
      } else {
        return budgetPanel;
      }
    }
  }

  private synchronized RemindersDetailPanel getRemindersPanel() {
    if (remindersPanel != null) {
      return remindersPanel;
    }
    else {
      remindersPanel = new RemindersDetailPanel(mdGUI, this);
      return remindersPanel;
    }
  }

  /**
   * Called to restore the last workspace settings when a new window is
   * created.
   */
  public void restoreWorkspace(String windowKey) {
    // Visibility is one global setting, while the width is stored per window under the key prefix
    // plus windowKey.
    boolean showList = prefs.getBoolSetting("gui.source_list_visible", true);
    int dividerLocation = prefs.getIntSetting("gui.source_list_width+"
        + windowKey, 250);
    // A stored width under 10 is treated as a collapsed list, so a saved width of 5 restores the
    // list hidden even if the visibility flag says shown.
    if (dividerLocation < 10) {
      showList = false;
    }

    if (showList) {
      showSourceList();
      splitPane.setDividerLocation(dividerLocation);
    }
    else {
      hideSourceList();
      // While hidden, the divider is still set on the detached split pane when the saved width is
      // meaningful, above 10.
      if (dividerLocation > 10) {
        splitPane.setDividerLocation(dividerLocation);
      }
    }

    updateSourceListMenu();
  }

  /**
   * Called when a window is closing to save the necessary workspace settings.
   */
  public void saveWorkspace(String windowKey) {
    // Width is saved only while the list is visible; when hidden, the split pane is detached and
    // its divider position is not stored.
    boolean isVisible = isSourceListVisible();
    prefs.setSetting("gui.source_list_visible", isVisible);
    if (isVisible) {
      prefs.setSetting("gui.source_list_width+" + windowKey, splitPane
          .getDividerLocation());
    }
  }

  /**
   * Called to toggle the visibility of the source list.
   */
  private void toggleSourceList() {
    if (isSourceListVisible()) {
      hideSourceList();
    }
    else {
      showSourceList();
    }
  }

  /**
   * Returns true if the source list is visible, false if it is hidden.
   */
  public boolean isSourceListVisible() {
    // Visibility is defined structurally: the list is visible exactly when splitPane is a child
    // somewhere under this panel.
    return isAncestorOf(splitPane);
  }

  /**
   * Called to make the source list visible.
   */
  public void showSourceList() {
    // The early return makes repeated calls harmless; the method re-parents mainContainer into the
    // split pane's right side and re-adds the split pane in the stored grid cell.
    if (isSourceListVisible())
      return;

    remove(mainContainer);
    add(splitPane, mainConstraints);
    splitPane.setRightComponent(mainContainer);
    validate();

    // restore the saved divider location, if any
    int width = prefs.getIntSetting("gui.source_list_width", 250);
    if (width > 5) {
      splitPane.setDividerLocation(width);
    }

    updateSourceListMenu();
  }

  /**
   * Called to hide the source list.
   */
  public void hideSourceList() {
    if (!isSourceListVisible())
      return;

    // The width must be read before the split pane is removed, so showSourceList can put the
    // divider back in the same place.
    prefs.setSetting("gui.source_list_width", splitPane.getDividerLocation());

    remove(splitPane);
    // Clearing the right side releases mainContainer from the split pane before it is added
    // directly to this panel.
    splitPane.setRightComponent(null);
    add(mainContainer, mainConstraints);
    validate();

    updateSourceListMenu();
  }

  /**
   * Updates the label of the source list menu item and re-enables it.
   */
  private void updateSourceListMenu() {
    if (!isSourceListVisible()) {
      mainFrame.mainMenu.toggleSourceListAction
          .setLabelString(mdGUI.strings().show_source_list);
    }
    else {
      mainFrame.mainMenu.toggleSourceListAction
          .setLabelString(mdGUI.strings().hide_source_list);
    }

    // The nested invokeLater waits two event-queue turns before re-enabling the toggle action,
    // which the existing note ties to keyboard events reaching another window.
    SwingUtilities.invokeLater(() -> {
      // queue enabling the action for later so that our keyboard event doesn't
      // flow through to another window
      SwingUtilities.invokeLater(() -> mainFrame.mainMenu.toggleSourceListAction.setEnabled(true));
    });
  }

  /**
   * Returns the Dashboard panel.
   */
  public Dashboard getDashboard() {
    return dashboard;
  }

  /**
   * Called when the preferences change from our parent window.
   */
  @Override
  public void preferencesUpdated() {
    // With the setting off, the selector lists root, asset, loan, liability, bank, investment and
    // credit-card accounts and hides inactive ones. With it on, income, expense, security and
    // inactive accounts are listed as well.
    boolean showAllAccts = prefs.getBoolSetting("gui.show_all_accts_in_popup",
        false);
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

    // updateUI refreshes this panel's look after the filter change.
    updateUI();
  }

  /**
   * Reports a new status message for the main program window and hides any
   * progress indicator.
   */
  public void setStatus(String status) {
    // A progress of 0 means the message is shown with the progress bar hidden.
    setStatus(status, 0);
  }

  /** Resets the status message. */
  private void resetStatus() {
    // Only clears when statusSet is true, so timer firings after a reset do no repainting.
    if (statusSet) {
      statusField.setText(" ");
      statusSet = false;
      progressBar.setVisible(false);
      repaint();
    }
  }

  /**
   * Reports new status information for the main program window. If you just
   * want to update a status message, set the progress value to 0. If you would
   * like to let user know that some definite activity is progressing, set
   * progress to report the ratio of completion (a value ranging from 0 to 1.0).
   * If the activity is happening asyncronously, just set the progress value to
   * any negative number.
   */
  public void setStatus(String status, double progress) {
    // needsValidate records whether the bar's visibility flips. Showing or hiding it changes the
    // status bar layout, while a value change on an already visible bar does not.
    boolean needsValidate;
    if (progress == 0) {
      needsValidate = progressBar.isVisible();
      progressBar.setVisible(false);
    }
    else if (progress < 0) {
      needsValidate = !progressBar.isVisible();
      progressBar.setIndeterminate(true);
      progressBar.setVisible(true);
    }
    else {
      needsValidate = !progressBar.isVisible();

      // Leaving indeterminate mode restores the 0..1000 range before the scaled value is applied.
      if (progressBar.isIndeterminate()) {
        progressBar.setIndeterminate(false);
        progressBar.setMinimum(0);
        progressBar.setMaximum(1000);
      }

      progressBar.setVisible(true);
      // The fraction is scaled to the bar's range; for example 0.4 gives a value of 400.
      progressBar.setValue((int) Math.round(Math.abs(progress * 1000)));
    }

    // reset our restart timer
    eventTimer.restart();
    statusSet = true;

    // On the event thread the label and bar are painted at once so progress shows even while the
    // caller blocks the thread; from other threads only a repaint request is queued.
    boolean isUIThread = SwingUtilities.isEventDispatchThread();

    // A null status leaves the current text alone, so callers can update only the progress.
    if (status != null && !status.equals(statusField.getText())) {
      statusField.setText(status);
      if (isUIThread) {
        statusField.paintImmediately(0, 0, statusField.getWidth(),
            statusField.getHeight());
      }
      else {
        statusField.repaint();
      }
    }

    if (needsValidate) {
      if (isUIThread) {
        statusPanel.validate();
      }
      else {
        // Layout must run on the UI thread, so from a worker thread validate is handed to UiUtil.
        UiUtil.runOnUIThread(() -> statusPanel.validate());
      }
    }

    if (isUIThread) {
      progressBar.paintImmediately(0, 0, progressBar.getWidth(), progressBar
          .getHeight());
    }
    else {
      progressBar.repaint();
    }
  }

  /**
   * Returns the current account detail panel, or possibly null if there is no
   * current account.
   */
  public AccountDetailPanel getAccountDetailPanel() {
    // Null whenever the visible panel is a report, budget or reminders panel rather than an
    // account panel.
    return (detailPanel instanceof AccountDetailPanel ? (AccountDetailPanel)detailPanel : null);
  }

  /**
   * Called to update the balance label based on the currently selected account.
   */
  public void updateBalanceLabel() {
    // The balance link is shown only when the current account panel returns a non-empty balance
    // string, which then becomes its label.
    String label = null;
    if (detailPanel instanceof AccountDetailPanel) {
      label = ((AccountDetailPanel)detailPanel).getBalanceString();
    }
    if (StringUtils.isEmpty(label)) {
      balanceButton.setVisible(false);
    }
    else {
      balanceButton.setVisible(true);
      showBalanceAction.setNonKeyLabel(label);
    }
    // The popover content is reloaded even when it is closed, so it is current the next time it
    // opens.
    balancePane.reloadInfo();
  }

  /**
   * Called when the titles within the account change. This code ignores this
   * event.
   */
  @Override
  public void accountModified(final Account account) {

  }

  @Override
  public void accountBalanceChanged(Account acct) {
  }

  /**
   * Called when an account is deleted (release the account panel if necessary).
   */
  @Override
  public void accountDeleted(final Account parentAccount,
      final Account deletedAccount)
  {
    // If the deleted account is the one shown, the selector picks its default account and that
    // account is displayed.
    if (book == null) return;
    // if the account the we are watching is the account that will be removed,
    // then select the default account instead.
    if (accountSelector.getSelectedAccount() == deletedAccount) {
      selectAccount(accountSelector.selectDefaultAccount());
    }
  }

  /**
   * Called when an account is added.
   */
  @Override
  public void accountAdded(final Account parentAccount,
      final Account newAccount)
  {

  }

  /**
   * Changes the selected account.
   */
  @Override
  public boolean selectAccount(Account account) {

    // Returns true if the account is shown or nothing needed doing, and false only when the
    // current detail panel refuses to go away.
    if (account == null) {
      // we allow selecting of an empty account, but we don't do anything with it
      return true;
    }
    // check to see if we are already selected there
    if (detailPanel != null 
        && detailPanel instanceof AccountDetailPanel
        && ((AccountDetailPanel)detailPanel).getAccount().equals(account)) {
      // The requested account is already displayed in an account panel, so nothing is rebuilt.
      return true;
    }
    
    // Root uses the prebuilt root panel, investment and security accounts share the investment
    // panel, loans get the loan panel, and every other type shares the bank panel.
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
        newPanel = getBankPanel(account.getAccountType());
        break;
    }

    // runnable into which we fold all the actions that are done in the middle
    // of setting the main panel.
    Runnable beforeShow = () -> {
      // Runs inside setMainPanel after the panel is added but before it is activated, so the panel
      // already holds its account. The selector then shows the panel's account.
      if (newPanel != null) {
        newPanel.setAccount(account);
        accountSelector.setSelectedAccount(newPanel.getAccount(), true);
      }
      else {
        accountSelector.setSelectedAccount(account);
      }
    };

    // Online-banking menu actions are switched off on every account change.
    mainFrame.mainMenu.confirmSelectedTxnsAction.setEnabled(false);
    mainFrame.mainMenu.openWebsiteAction.setEnabled(false);
    mainFrame.mainMenu.setupOnlineAction.setEnabled(false);
    mainFrame.mainMenu.setupOnlineBPAction.setEnabled(false);
    mainFrame.mainMenu.downloadTxnsAction.setEnabled(false);
    mainFrame.mainMenu.showOnlineBPAction.setEnabled(false);
    mainFrame.mainMenu.forgetPasswdsAction.setEnabled(false);
    mainFrame.mainMenu.sendOnlineBPAction.setEnabled(false);
    // The callback reads the selected account when the menu item is used, not the account passed
    // here. It uses the account's first banking service link, sends one specific service ID to a
    // separate window, and otherwise opens the account-mapping window for that link's service or
    // for none.
    mainFrame.mainMenu.setupOnlineAccountMapAction.setCallback(e -> {
      Account acct = this.getSelectedAccount();
      Optional<OnlineServiceLink> svcLink = acct == null
        ? Optional.empty() : acct.getBankingServices().stream().findFirst();
      if (svcLink.isPresent() && "md:plaid".equals(svcLink.get().onlineServiceID)) {
        mdGUI.showPelnoviaPlus(mainFrame, true);
      } else {
        OnlineAccountMapPanel.showInWindow(mdGUI, mainFrame, svcLink.map(OnlineServiceLink::getService).orElse(null));
      }
    });  // Setup Online Account Mapping... menu item
    
    // select or set the main panel
    if (!setMainPanel(newPanel, beforeShow)) {
      // The old panel vetoed the change, so the popover, events and menus keep their previous
      // state.
      return false;
    }

    // Each account remembers whether its balance popover was open, through its balances_expanded
    // parameter.
    if (account.getBooleanParameter("balances_expanded", false)) {
      balancePane.showYourself();
    }
    else {
      balancePane.hideYourself();
    }

    // announce the account selection
    String eventID;
    // Selecting the root account fires a distinct event from selecting an ordinary account.
    if (account.getAccountType() == Account.AccountType.ROOT)
      eventID = "md:account:root";
    else
      eventID = "md:account:select";

    mdGUI.getMain().fireAppEvent(eventID);

    // do some things later, like set enable states for menus
    SwingUtilities.invokeLater(this);
    // Updated now for the new panel; the queued run() updates it again along with menu states.
    updateBalanceLabel();
    return true;
  }

  @Override
  public void showEmbeddedReport(ReportSpec info) {
    // The report panel is installed only when some other panel is showing; if a report is already
    // on screen it is reused and just given the new spec.
    if (detailPanel==null || !(detailPanel instanceof GraphReportDetailPanel)) {
      if (!setMainPanel(this.getGraphReportPanel(), null)) {
        return;
      }
    }
    this.getGraphReportPanel().showGraphOrReport(info);
    balancePane.hideYourself();
    updateBalanceLabel();
    mdGUI.getMain().fireAppEvent("md:graphreport");
    // The side bar is told the detail changed right away here as well as in the queued run().
    sourceList.selectedDetailChanged();
    SwingUtilities.invokeLater(this);
  }
  
  /**
   * Show the budget defined by the specified key
   */
  @Override
  public void showEmbeddedBudget(String budgetKey) {
    // An unknown key gives a null budget, which the overload below rejects with a beep.
    Budget budget=book.getBudgets().getBudgetWithKey(budgetKey);
    showEmbeddedBudget(budget);
  }

  public void showEmbeddedBudget(Budget budget) {
    if (budget==null) {
      getToolkit().beep();
      System.err.println("Invalid budget selected for display: "+budget);
      return;
    }
    // New-style budgets use BudgetPane and old-style budgets use the cached BudgetDetailPanel.
    if (budget.isNewStyle()) {
      // setBudget is applied only after the pane is installed, so a refused swap leaves the pane
      // untouched.
      BudgetPane panel = this.getBudgetPanel(budget);
      if (!setMainPanel(panel, null)) {
        return;
      }
      panel.setBudget(budget);
    } else {
      // The old-style panel is installed only if it is not already showing; either way it then
      // shows the requested budget.
      if (detailPanel==null || !(detailPanel instanceof BudgetDetailPanel)) {
        if (!setMainPanel(this.getOldBudgetPanel(), null)) {
          return;
        }
      }
      this.getOldBudgetPanel().showBudget(budget);
    }
    balancePane.hideYourself();
    updateBalanceLabel();
    mdGUI.getMain().fireAppEvent("md:viewbudget");
    sourceList.selectedDetailChanged();
    SwingUtilities.invokeLater(this);
    
  }
  
  /**
   * Synchronized lazy getter for the old-style budget panel, created once and then reused.
   */
  private synchronized BudgetDetailPanel getOldBudgetPanel() {
    if (oldBudgetPanel != null) {
      return oldBudgetPanel;
    }
    else {
      oldBudgetPanel = new BudgetDetailPanel(mdGUI, this);
      return oldBudgetPanel;
    }
  }


  /**
   * Show the reminders panel.
   */
  @Override
  public void showEmbeddedReminders() {
    // The reminders panel is installed only if not already visible; the following steps run
    // whether or not the swap took place.
    if (detailPanel==null || !(detailPanel instanceof RemindersDetailPanel)) {
      setMainPanel(this.getRemindersPanel(), null);
    }
    balancePane.hideYourself();
    updateBalanceLabel();
    mdGUI.getMain().fireAppEvent("md:viewreminders");
    SwingUtilities.invokeLater(this);
  }
  
  /**
   * Replaces the detail panel. It returns false, changing nothing, when the current panel's
   * goingAway refuses. Otherwise the old panel is told goneAway then wasDeactivated, and the menus
   * and register area are reset. The new panel is then added, prepared by beforeShow, themed,
   * activated and marked activated, in that order.
   */
  private boolean setMainPanel(DisposablePanel newDetailPanel, Runnable beforeShow) {
    DisposablePanel oldDetailPanel = this.detailPanel;
    // This check runs before anything is removed, so a veto leaves the screen exactly as it was.
    if( ( detailPanel != null ) && !detailPanel.goingAway() )
      return false;

    mainPanel.removeAll();

    if( oldDetailPanel != null ) {
      // tell the old detail panel that it is going away
      oldDetailPanel.goneAway();

      // let it know that is is not selected
      oldDetailPanel.wasDeactivated();
    }

    // budgetPanel is sent goneAway on every swap, in addition to whatever panel was being shown.
    if( budgetPanel != null ) {
      budgetPanel.goneAway();
    }

    // Clearing the text fires the document listener, so the old search is also pushed as empty to
    // the visible panel; the field then stays disabled until resetSearchField is called with
    // isSearchable true.
    resetSearchField("", false);

    // At this point detailPanel still refers to the outgoing panel, so the label reflects it;
    // callers refresh again afterwards.
    updateBalanceLabel();

    mainFrame.mainMenu.reconcileAction.setEnabled( false ); 
    mainFrame.mainMenu.printChecksAction.setEnabled( false ); 
    mainFrame.mainMenu.printTxnsAction.setEnabled( false );
    mainFrame.mainMenu.setupOnlineAction.setEnabled(false);
    mainFrame.mainMenu.setupOnlineBPAction.setEnabled(false);
    mainFrame.mainMenu.showOnlineBPAction.setEnabled( false );
    mainFrame.mainMenu.sendOnlineBPAction.setEnabled(false);
    mainFrame.mainMenu.downloadTxnsAction.setEnabled(false);

    // The status-bar register area is emptied so only the incoming panel's controls appear there.
    registerPanel.removeAll();

    // With a null panel the main area is left empty and detailPanel keeps its previous reference.
    if( newDetailPanel != null ) {
      detailPanel = newDetailPanel;
      detailPanel.setOpaque(false);

      // add it to the main panel
      mainPanel.add(detailPanel, java.awt.BorderLayout.CENTER);

      // pre-show steps, like set-up commands
      if (beforeShow != null)
        beforeShow.run();
      
      // tell Swing about this new component
      SwingUtilities.updateComponentTreeUI( detailPanel );

      // tell the panel that it is active
      detailPanel.activate();

      // let it know that is is selected
      detailPanel.wasActivated();
      // Repainted after activation so the panel draws with its new state.
      detailPanel.repaint();
    }

    return true;
  }



  /**
   * Status-bar slot that detail panels may fill; it is emptied on every panel swap.
   */
  public JPanel getRegisterPanel() {
    return registerPanel;
  }
  
  /**
   * Queued with invokeLater after selections and embedded views so menu states, the balance label
   * and the title are updated once the new panel is in place.
   */
  @Override
  public void run() {
    // do any menu cmd enable/disable things in this method
    mainPanel.validate();
    // Requests a garbage collection after a panel change.
    System.gc();
    preferencesUpdated();
    updateBalanceLabel();

    // edit account menu items
    Account acct = getSelectedAccount();
    // The root account may be edited and used as a parent for new accounts but never deleted.
    mainFrame.mainMenu.acctEditAction.setEnabled(acct != null);
    mainFrame.mainMenu.acctDeleteAction.setEnabled(acct != null
        && acct.getAccountType() != Account.AccountType.ROOT);
    mainFrame.mainMenu.acctNewAction.setEnabled(acct != null);
    // The adjust-balance callback captures the account selected now and is cleared when the
    // selection is not a viewable account.
    if (acct != null && AcctFilter.VIEWABLE_ACCOUNTS_FILTER.matches(acct)) {
      mainFrame.mainMenu.acctAdjustBalanceAction.setCallback(e -> (new AdjustBalancePanel(mdGUI, acct, null))
        .showInWindow(AccountPanel.this));
      mainFrame.mainMenu.acctAdjustBalanceAction.setEnabled(true);
    } else {
      mainFrame.mainMenu.acctAdjustBalanceAction.setCallback(null);
      mainFrame.mainMenu.acctAdjustBalanceAction.setEnabled(false);
    }

    // change the source list
    sourceList.selectedDetailChanged();

    // update the title of the main frame
    mainFrame.setTitleBar();
  }

  /** Returns the currently selected account */
  @Override
  public Account getSelectedAccount() {
    // Reads the field once so the type check and the cast use the same panel.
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

  /**
   * Sends the trimmed text to an account panel or the reminders panel, and always to the helper
   * window. Any other panel type ignores the search.
   */
  private void searchUpdated() {
    try {
      String searchString = searchField.getText().trim();
      // update our detail views for the appropriate search term

      DisposablePanel currentPanel = this.getVisiblePanel();

      if (currentPanel instanceof AccountDetailPanel) {
        AccountDetailPanel accountPanel = (AccountDetailPanel)currentPanel;
        accountPanel.updateSearch(searchString);
      } else if (currentPanel instanceof RemindersDetailPanel) {
        RemindersDetailPanel remindersPanel = (RemindersDetailPanel)currentPanel;
        remindersPanel.searchUpdated(searchString);
      }
      
      helperWindow.updateText(searchField, searchString);
    }
    catch (Throwable t) {
      System.err
          .println("Error occurred while handling search field update: " + t);
      t.printStackTrace(System.err);
    }
  }

  /**
   * Trimmed, matching what searchUpdated sends to panels.
   */
  public String getSearchText() {
    return searchField.getText().trim();
  }

  @Override
  public JTextField getSearchField() {
    return searchField;
  }

  /**
   * Setting the text fires the document listener, so panels receive the new search immediately;
   * when isSearchable is false the text is forced to an empty string.
   */
  public void resetSearchField(String searchText, boolean isSearchable) {
    searchField.setText(isSearchable ? searchText : "");
    searchField.setEnabled(isSearchable);
  }


  /**
   * Content of the balance popover anchored on the status bar's balance link; it is rebuilt from
   * the current selection each time it reloads.
   */
  private class BalancePane extends JPanel {
    /**
     * Tracks only what showYourself and hideYourself set, and drives toggleVisibility.
     */
    private boolean isShowing = false;
    /**
     * Guards the rebuild in reallyReloadInfo so two rebuilds do not interleave their rows.
     */
    private final Object balanceLock = new Object();

    BalancePane() {
      super(new GridBagLayout());
      setOpaque(false);
      setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      reloadInfo();

      // close on click
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent evt) {
          hideYourself();
          evt.consume();
        }
      });
    }

    private Popover _popover;
    /**
     * The popover is created once and kept, with this pane as its content.
     */
    private synchronized Popover getPopover() {
      if( _popover != null )
        return _popover;
      return _popover = new Popover(mdGUI, mainFrame, this);
    }

    public void toggleVisibility() {
      if (isShowing) {
        hideYourself();
      }
      else {
        showYourself();
      }
    }

    public void hideYourself() {
      // Does nothing more than clear the flag if the popover was never created.
      if( _popover != null )
        _popover.goAwayNow();
      isShowing = false;
    }

    public void showYourself() {
      reloadInfo();
      // Content is reloaded first so the popover opens with current figures.
      getPopover().showFromComponent(Popover.Type.WINDOW, balanceButton, null);
      isShowing = true;
    }

    /** updates my location to be directly above the status panel's balance label */
    public void updateLocation() {
      // Places the pane so its right edge is 10 pixels left of the balance link's right edge and
      // its bottom touches the link's top. For example, a link at (800, 600) with width 120 and a
      // 200 by 150 pane gives bounds x = 800 + 120 - 200 - 10 = 710 and y = 450.
      Dimension myDim = this.getPreferredSize();

      java.awt.Point balP = balanceButton.getLocation();
      java.awt.Point adjBalP = SwingUtilities.convertPoint(statusPanel, balP, ((JFrame)com.pelnovia.awt.AwtUtil.getFrame(balanceButton)).getLayeredPane());
      java.awt.Dimension balDim = balanceButton.getSize();
      setBounds(adjBalP.x + balDim.width - myDim.width - 10, adjBalP.y - myDim.height, myDim.width, myDim.height);

      validate();
    }

    /**
     * Several reload requests in quick succession collapse into one call of reallyReloadInfo.
     */
    private final CollapsibleRefresher refresher = new CollapsibleRefresher(this::reallyReloadInfo);

    void reloadInfo() {
      // While refreshes are suspended, reload requests are dropped instead of queued.
      if (mdGUI.getSuspendRefreshes()) return;
      refresher.enqueueRefresh();
    }

    /**
     * Clears all rows and then adds label/value pairs, with y counting grid rows. With no selected
     * account it returns early and the pane stays empty.
     */
    void reallyReloadInfo() {
      this.removeAll();

      Resources res = mdGUI.getResources();
      MDStrings str = res.strings();
      synchronized (balanceLock) {
        Account acct = AccountPanel.this.getSelectedAccount();
        if (acct == null) {
          return;
        }
        // A non-null selected account means the detail panel is an account panel, so adp is not
        // null here.
        AccountDetailPanel adp = AccountPanel.this.getAccountDetailPanel();

        // Is a transaction selected? Get a description of the selection's value
        TxnRegister reg = adp.getRegister();
        
        int y = 0;
        // Exactly one of these flags is true: balances when nothing is selected in the register,
        // selection totals when something is.
        boolean showBalanceInfo = reg == null || reg.getSelectionValue() == null;
        boolean showSelectionInfo = reg != null && reg.getSelectionValue() != null;
        
        if (showBalanceInfo) {
        
          CurrencyType curr = acct.getCurrencyType();
          char dec = prefs.getDecimalChar();
          // For accounts whose balance is stored negated, the sign is flipped for display so it
          // reads the way the user expects; the unconfirmed total below is flipped too.
          int mult = acct.balanceIsNegated() ? -1 : 1;
          OnlineTxnList txnList = acct.getDownloadedTxns();
  
          // Labels go in column 0 and right-aligned amounts in column 1; y++ advances to the next
          // row only after the value is placed.
          this.add(new JLabel(res.labelify(res.getBalanceType(BalanceType.BALANCE))), GridC.getc(0, y).label());
          this.add(new JLabel(curr.formatFancy(mult * acct.getBalance(), dec), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());

          this.add(new JLabel(res.labelify(res.getBalanceType(BalanceType.CLEARED_BALANCE))), GridC.getc(0, y).label());
          this.add(new JLabel(curr.formatFancy(mult * acct.getClearedBalance(), dec), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());

          this.add(new JLabel(res.labelify(res.getBalanceType(BalanceType.CURRENT_BALANCE))), GridC.getc(0, y).label());
          this.add(new JLabel(curr.formatFancy(mult * acct.getCurrentBalance(), dec), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
          
          // Confirmed and unconfirmed rows appear only when they differ; for example a balance of
          // 10000 with 7500 confirmed shows an unconfirmed total of 2500, times mult.
          if (acct.getBalance() != acct.getConfirmedBalance()) {
            this.add(new JLabel(res.labelify(res.getBalanceType(BalanceType.CONFIRMED_BALANCE))), GridC.getc(0, y).label());
            this.add(new JLabel(curr.formatFancy(mult * acct.getConfirmedBalance(), dec), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
            
            this.add(new JLabel(res.labelify(res.getBalanceType(BalanceType.UNCONFIRMED_TOTAL))), GridC.getc(0, y).label());
            this.add(new JLabel(curr.formatFancy(mult * (acct.getBalance()-acct.getConfirmedBalance()), dec), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
          }
          
          // display online info if we have it
          if( txnList != null && txnList.hasOnlineLedgerBalance()) {
            // Online balances add their date in a third column and advance the row only after it.
            this.add(new JLabel(res.labelify(str.ol_ledger_bal)), GridC.getc(0, y).label());
            this.add(new JLabel(curr.formatFancy(mult * txnList.getOnlineLedgerBalance(), dec), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y).field());
            this.add(new JLabel(" " + prefs.getShortDateFormatter().format(new java.util.Date(txnList.getOnlineLedgerBalanceDate()))), GridC.getc(2, y++).field());
          }
          // display online info if we have it
          if ( txnList != null && txnList.hasOnlineAvailBalance() ) {
            this.add(new JLabel(res.labelify(str.ol_avail_bal)), GridC.getc(0, y).label());
            this.add(new JLabel(curr.formatFancy(mult * txnList.getOnlineAvailBalance(), dec), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y).field());
            this.add(new JLabel(" " + prefs.getShortDateFormatter().format(new java.util.Date(txnList.getOnlineAvailBalanceDate()))), GridC.getc(2, y++).field());
          }
        }
        
        if (showSelectionInfo) {
          // create the container for selected transaction details
          StoreSelectedTxnsBalances sstb = calculateSelectedBalances(reg.getSelectedTxnList());
          // A null result means the register selection contained no transactions, so the section
          // is skipped.
          if (sstb != null) {
            
            // Add a separator line to setoff selection values
            if( showBalanceInfo ) {
              this.add(new JSeparator(), GridC.getc(0,y++).colspan(2).fillx());
            }
            
            // Add header
            this.add(new JLabel("---- " + mdGUI.strings().selection + " ----", SwingConstants.CENTER), GridC.getc(0,y++).colspan(2).fillx());
            
            this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_cash_value)), GridC.getc(0, y).label());
            this.add(new JLabel(sstb.getCashValueStr(), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
            
            this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_count)), GridC.getc(0, y).label());
            this.add(new JLabel(String.valueOf(sstb.selectedTxns.size()), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
            
            this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_average)), GridC.getc(0, y).label());
            this.add(new JLabel(sstb.getAverageValueStr(), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
            
            this.add(new JLabel(res.labelify(sstb.getAccountOrCategoryStr())), GridC.getc(0, y).label());
            this.add(new JLabel(sstb.getAccountNameStr(), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
            
            // An empty string means the totals need no conversion, so the base-value row is left
            // out.
            String cvcbs = sstb.getCashValueConvertedBaseStr();
            if (!cvcbs.isEmpty()) {
              this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_base_value)), GridC.getc(0, y).label());
              this.add(new JLabel(sstb.getCashValueConvertedBaseStr(), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
            }
            
            if (sstb.hasInvestments) {
              
              // Share count and buy/sell counts are listed only when the selection holds at least
              // one buy and at least one sell.
              if (sstb.buys != 0 && sstb.sells != 0) {
                this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_shares)), GridC.getc(0, y).label());
                this.add(new JLabel(String.format("%.4f", sstb.numShares), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
                
                this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_buys)), GridC.getc(0, y).label());
                this.add(new JLabel(String.valueOf(sstb.buys), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
                
                this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_sells)), GridC.getc(0, y).label());
                this.add(new JLabel(String.valueOf(sstb.sells), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
              }
  
              // Mixed currencies show investment amounts and fees converted to the base currency;
              // otherwise they show the sums in the transactions' own currency.
              if (sstb.hasMultiCurrency) {
                this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_amounts_base)), GridC.getc(0, y).label());
                this.add(new JLabel(String.format("%.2f", sstb.amountsInBaseCurr), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
                
                if (sstb.feesInBaseCurr != 0) {
                  this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_fees_base)), GridC.getc(0, y).label());
                  this.add(new JLabel(String.format("%.2f", sstb.feesInBaseCurr), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
                }
              } else {
                this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_amounts_local)), GridC.getc(0, y).label());
                this.add(new JLabel(String.format("%.2f", sstb.amountsInLocalCurr), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
                
                if (sstb.feesInLocalCurr != 0) {
                  this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_fees_local)), GridC.getc(0, y).label());
                  this.add(new JLabel(String.format("%.2f", sstb.feesInLocalCurr), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
                }
              }
            }
            
            this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_account_type)), GridC.getc(0, y).label());
            this.add(new JLabel(sstb.getAccountTypeStr(), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
            
            this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_currency)), GridC.getc(0, y).label());
            this.add(new JLabel(sstb.getCurrencyName(), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
      
            // A row naming the book's base currency appears only when a preferred currency
            // replaced it as the display base.
            if (!sstb.getOriginalBaseStr().isEmpty()) {
              this.add(new JLabel(res.labelify(mdGUI.strings().bal_popup_selection_original_base)), GridC.getc(0, y).label());
              this.add(new JLabel(sstb.getOriginalBaseStr(), javax.swing.SwingConstants.RIGHT), GridC.getc(1, y++).field());
            }
            
            // The one-line summary goes to the debug log only; it is not shown in the pane.
            AppDebug.DEBUG.log(sstb.getResultStr());
            
            sstb = null;
          }
        }
      }
      invalidate();
      repaint();
    }
    
    
    /**
     * Utility class for storing selected txns balance details
     */
    private static class StoreSelectedTxnsBalances {

      /**
       * Holds the totals and flags that calculateSelectedBalances fills in; the getters only
       * format those fields for display.
       */
      PelnoviaGUI mdGUI;

      /**
       * Text shown wherever a value differs across the selected transactions.
       */
      String MULTI;

      // Store each selected txn
      List<AbstractTxn> selectedTxns;

      // Store combined values
      java.util.HashMap<CurrencyType, Long> totalsByTxnCurrency = new java.util.HashMap<CurrencyType, Long>();

      /**
       * Sum of raw amounts across all currencies without conversion; it is displayed only when
       * hasMultiCurrency is false.
       */
      long sumTotalTxnsValueInLocalCurrency = 0;
      long totalInBaseCurrency = 0;

      char dec; 

      /**
       * originalBase is the book's base currency, while base may be replaced by the user's
       * preferred currency; both feed getOriginalBaseStr.
       */
      CurrencyType originalBase;
      CurrencyType base;
      String userPreferenceCurrID;
      
      // The primary account is the account of the first selected transaction
      boolean isAccount = true; // false = category (if and only if all selected transaction accounts are the same type and it's an Income or Expense account)
      /**
       * The account of the first transaction; all multi-account flags compare against it.
       */
      Account primaryAccount = null;
      CurrencyType primaryAcctCurr = null;

      boolean hasMultiAccounts = false;
      boolean hasMultiAccountTypes = false;
      boolean hasMultiCurrency = false;
      boolean hasInvestments = false;
      
      // Store Investment Account specific items
      double numShares = 0.0;
      /**
       * Investment fee and amount sums in local currency are added as plain doubles from each
       * transaction's currency.
       */
      double feesInLocalCurr = 0.0;
      double amountsInLocalCurr = 0.0;
      double feesInBaseCurr = 0.0;
      double amountsInBaseCurr = 0.0;
      int buys = 0;
      int sells = 0;

      /**
       * One instance is reused, reloaded by setFieldStatus for each investment transaction.
       */
      InvestFields investFields = new InvestFields();


      StoreSelectedTxnsBalances(PelnoviaGUI mdGUI) {
        this.mdGUI = mdGUI;
        this.MULTI = mdGUI.strings().bal_popup_selection_multi;
      }
      
      /**
       * Chooses the Category label when calculateSelectedBalances cleared isAccount.
       */
      String getAccountOrCategoryStr() {
        return (isAccount 
            ? mdGUI.strings().bal_popup_selection_account
            : mdGUI.strings().bal_popup_selection_category);
      }
      
      /**
       * Relies on primaryAccount being set, which holds for any result of a non-empty selection.
       */
      String getAccountTypeStr() {
        return (hasMultiAccountTypes 
            ? getMultiStr() 
            : primaryAccount.getAccountType().toString());
      }

      String getMultiStr() {
        return MULTI;
      }
      
      String getCurrencyName() {
        return (hasMultiCurrency
            ? getMultiStr()
            : primaryAcctCurr.getIDString());
      }



      /**
       * Empty when the primary account already uses the display base and only one currency is
       * present; otherwise the converted total is formatted in base.
       */
      String getCashValueConvertedBaseStr() {
        if (primaryAcctCurr == base && !hasMultiCurrency) {
          return "";
        }
        return base.formatFancy(totalInBaseCurrency, dec);
      }



      String getAccountNameStr() {
        return (hasMultiAccounts
            ? getMultiStr()
            : primaryAccount.getAccountName());
      }



      /**
       * With mixed currencies only the converted base total makes sense; with one currency the
       * unconverted sum is shown in it.
       */
      String getCashValueStr() {
        if (hasMultiCurrency) {
          return base.formatFancy(totalInBaseCurrency, dec);
        }
        else {
          return primaryAcctCurr.formatFancy(sumTotalTxnsValueInLocalCurrency, dec);
        }
      }



      /**
       * Compares identities, so it is non-empty exactly when a preferred currency replaced the
       * book's base.
       */
      String getOriginalBaseStr() {
        if (base != originalBase) {
          return originalBase.getIDString();
        }
        return "";
      }

      
      /**
       * The average divides as float and rounds; for example a total of 1001 over 2 transactions
       * gives 500.5, rounded to 501.
       */
      String getAverageValueStr() {
        if (selectedTxns.isEmpty() || totalsByTxnCurrency.isEmpty()) {
          return "";
        }
        if (hasMultiCurrency) {
          return base.formatFancy(Math.round((float) totalInBaseCurrency / selectedTxns.size()), dec);
        }
        return primaryAcctCurr.formatFancy(Math.round((float) sumTotalTxnsValueInLocalCurrency / selectedTxns.size()), dec);
      }
      

      
      /**
       * Builds the debug summary; the single-currency form also appends the converted base total
       * in parentheses.
       */
      String getResultStr() {
        Resources res = mdGUI.getResources();
        if (hasMultiCurrency) {

          return (getAccountOrCategoryStr() + ": '" + (hasMultiAccounts ? getMultiStr() : primaryAccount) + "' "
              + res.labelify(mdGUI.strings().bal_popup_selection_total_of_selected_txns) + " " 
              + base.formatFancy(totalInBaseCurrency,dec)
              + " (" + mdGUI.strings().bal_popup_selection_multi_currency_converted_to_base + ")");

        }

        return (getAccountOrCategoryStr() + ": '" + (hasMultiAccounts ?getMultiStr() : primaryAccount) + "' "
            + res.labelify(mdGUI.strings().bal_popup_selection_total_of_selected_txns) + " " 
            + primaryAcctCurr.formatFancy(sumTotalTxnsValueInLocalCurrency,dec) 
            + " (" + base.formatFancy(totalInBaseCurrency, dec) + ")");
      }
    }
    

    
    /**
     * Returns null for a null or empty list. Otherwise it walks every transaction once, setting
     * the primary account and the multi flags, gathering investment figures, and totalling values
     * per account currency. It then converts each currency total into the display base.
     */
    private StoreSelectedTxnsBalances calculateSelectedBalances(List<AbstractTxn> listTxns) {

      if (listTxns==null || listTxns.isEmpty()) {
        return null;
      }

      StoreSelectedTxnsBalances sstb = new StoreSelectedTxnsBalances(AccountPanel.this.mdGUI);
      
      sstb.selectedTxns = listTxns;
      sstb.dec = mdGUI.getPreferences().getDecimalChar();
      sstb.originalBase = AccountPanel.this.book.getCurrencies().getBaseType();
      sstb.base = AccountPanel.this.book.getCurrencies().getBaseType();
      // An optional preference naming the currency in which selection totals are shown.
      sstb.userPreferenceCurrID = mdGUI.getMain().getPreferences().getSetting("gui.selected_transactions_currencyid", null);

      // Use the preferred currency from "gui.selected_transactions_currencyid" as the base, if set
      if (sstb.userPreferenceCurrID != null) {
        CurrencyType newBase = AccountPanel.this.book.getCurrencies().getCurrencyByIDString(sstb.userPreferenceCurrID);
        // The preference is used only when it names a known currency type that is not already the
        // base and is a true currency, not a security.
        if (newBase != null && newBase != sstb.base && newBase.getCurrencyType() == CurrencyType.Type.CURRENCY) {
          sstb.base = newBase;
        }
      }

      InvestFields investFields = sstb.investFields;

      for (AbstractTxn txn : listTxns) {

        Account txnAcct = txn.getAccount();
        CurrencyType txnAcctCurr = txnAcct.getCurrencyType();

        // Check if first selected txn primary acct details have been set
        if (sstb.primaryAccount == null) {
          // The first transaction fixes the primary account and currency.
          sstb.primaryAccount = txnAcct; // we set to the first txn account as the primary account
          sstb.primaryAcctCurr = sstb.primaryAccount.getCurrencyType(); // set the currency
        }
        else if (sstb.primaryAccount != txnAcct) {
          // We know that at least one selected account is not the same
          sstb.hasMultiAccounts = true; 
          // Each transaction is compared only with the primary one, so each flag means some
          // transaction differs from the first.
          if (sstb.primaryAccount.getAccountType() != txnAcct.getAccountType()) {
            // We know that at least one selected account is not the same account type
            sstb.hasMultiAccountTypes = true;
          }
          
          if (sstb.primaryAcctCurr != txnAcct.getCurrencyType()) {
            // We know that at least one selected account is not the same currency
            sstb.hasMultiCurrency = true;
          }
        }
      
        // Only transactions in investment accounts contribute shares, fees and amounts; all
        // transactions still add to the value totals below.
        if (txnAcct.getAccountType() == Account.AccountType.INVESTMENT) {

          sstb.hasInvestments = true;

          // use invest fields to return details
          investFields.setFieldStatus(txn);

          double mult = 1;
          // A negated security leg counts as a sell and subtracts shares and amounts; anything
          // else counts as a buy.
          if (investFields.negateSecurity) {
            mult = -1;
          }

          if (investFields.hasShares) {

            if (!investFields.negateSecurity) {
              sstb.buys++;
            } 
            else {
              sstb.sells++;
            }

            assert (investFields.secCurr != null);

            sstb.numShares += investFields.secCurr.getDoubleValue(investFields.shares) * mult;
          }

          if (investFields.hasFee) {
            assert (investFields.curr != null);
            sstb.feesInLocalCurr += investFields.curr.getDoubleValue(investFields.fee);
            // Fees are converted from the account currency into the display base and, unlike
            // amounts, are never sign-flipped.
            sstb.feesInBaseCurr += sstb.base.getDoubleValue(CurrencyUtil.convertValue(investFields.fee, txnAcctCurr, sstb.base));
          }

          if (investFields.hasAmount) {
            assert (investFields.curr != null);
            sstb.amountsInLocalCurr += investFields.curr.getDoubleValue(investFields.amount) * mult;
            sstb.amountsInBaseCurr += sstb.base.getDoubleValue(CurrencyUtil.convertValue(investFields.amount, txnAcctCurr, sstb.base)) * mult;
          }
        }

        // accumulate the txn value per account currency
        Long val = sstb.totalsByTxnCurrency.get(txnAcctCurr);
        // The first transaction in a given currency starts its running total at zero.
        if (val == null) {
          val = 0L;
        }

        // Adds the transaction's raw value to the total for its account currency.
        sstb.totalsByTxnCurrency.put(txnAcctCurr,val + txn.getValue());
      }


      // Sum the local totals
      sstb.sumTotalTxnsValueInLocalCurrency = sstb.totalsByTxnCurrency.values().stream().mapToLong(Long::longValue).sum();
      
      // Convert the values from the various txn currencies into the base currency
      if (!listTxns.isEmpty()) {

        // Each currency total is converted once; for example totals in two currencies are
        // converted separately and then added.
        sstb.totalInBaseCurrency = 0L;
        for (CurrencyType txnCurr: sstb.totalsByTxnCurrency.keySet()) {
          // Converting the per-currency sums, not each transaction, means one conversion per
          // currency.
          sstb.totalInBaseCurrency += CurrencyUtil.convertValue(sstb.totalsByTxnCurrency.get(txnCurr), txnCurr, sstb.base);
        }

        // A selection within a single income or expense account type is shown as a category
        if (!sstb.hasMultiAccountTypes && 
            (sstb.primaryAccount.getAccountType() == Account.AccountType.INCOME || 
            sstb.primaryAccount.getAccountType() == Account.AccountType.EXPENSE)) {
          // make flag so that account will read Category instead of Account on the UI
          sstb.isAccount = false;
        }

        // A selection inside one income or expense account type has just cleared isAccount above,
        // so the popover labels it as a category.
        return sstb;
      }

      return null;
    }
    
  }



  @Override
  public DisposablePanel getVisiblePanel() {
    // Returns whatever panel setMainPanel last installed, whatever its type.
    return detailPanel;
  }

  @Override
  public boolean goingAway() {
    // Closing is allowed when no panel is shown; otherwise the detail panel decides.
    if (detailPanel != null) {
      return detailPanel.goingAway();
    }
    return true;
  }

  @Override
  public void goneAway() {
    // Tear-down for the whole view: listeners and the timer are detached first so no late event
    // updates components that are being cleaned up.
    mdGUI.getPreferences().removeListener(this);

    eventTimer.stop();

    progressBar.setValue(progressBar.getMinimum());
    progressBar.setIndeterminate(false);
    progressBar.setVisible(false);

    // The progress bar is taken out of its container after being reset.
    Container progressContainer = progressBar.getParent();
    if (progressContainer != null) {
      progressContainer.remove(progressBar);
    }

    book.removeAccountListener(this);
    // The root panel is always cleaned; the lazily created panels only if they were ever built.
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
      // The visible detail panel is told it has gone away after the cached panels are cleaned.
      detailPanel.goneAway();
    }

    setTransferHandler(null);
  }

  @Override
  public void actionPerformed(ActionEvent evt) {
    // The status timer clears the status line, and the view-home command returns to the root
    // account.
    if (evt.getSource() == eventTimer) {
      resetStatus();
    }
    else
    if (this.mainFrame.mainMenu.viewHomeAction.matchesCommand(evt)) {
      selectAccount(book.getRootAccount());
    }
  }


}
