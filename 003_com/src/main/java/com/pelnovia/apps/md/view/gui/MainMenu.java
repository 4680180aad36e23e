/*
 * Builds the Swing menu bar for one secondary frame and routes its commands to the main GUI
 * object. Most menu actions are MDActions that name this object as their listener, so their events
 * pass through actionPerformed, which runs an ActionEventHandler on the event dispatch thread;
 * that handler picks the branch whose action matches the command. A few actions carry their own
 * anonymous listeners and skip that dispatch. Labels are refreshed from localized strings when
 * preferences change, and enabled states follow whether an account is open. The Open, Window and
 * module submenus are rebuilt from scratch whenever their source lists change.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.FeatureInvoker;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.controller.platforms.PlatformHelper;
import com.pelnovia.apps.md.view.gui.bot.MoneyBotWindow;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.apps.md.view.gui.extensions.ExtensionsWindow;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

/**
 * The application's main menu bar.
 */

public class MainMenu implements ActionListener, PreferencesListener, ModuleListener {

  /**
   * The GUI object that every command delegates to; it is also the source of the localized strings
   * used for labels.
   */
  private PelnoviaGUI mdGUI;
  /**
   * The frame this menu belongs to. It parents the dialogs, is the target of minimize and close,
   * supplies the dashboard and search field, and receives the menu bar when it asks for one.
   */
  private SecondaryFrame attachedToFrame = null;
  /**
   * True when the execution mode is 1. It is read only in updateEnabledMenus, where it keeps
   * export disabled.
   */
  private boolean appletMode = false;

  private JMenuBar menuBar;

  /**
   * These menus are created with empty titles, and setLabels fills them in. The module menu's "
   * modules " title is replaced the same way.
   */
  private JMenu fileMenu, fileOpenMenu, editMenu, viewMenu, onlineMenu, acctMenu, toolsMenu, moduleMenu, helpMenu, debugMenu;
  /**
   * Holds the JMenuItem that viewMenu.add returned for the source-list toggle.
   */
  public JMenuItem viewSourceListItem;

  /**
   * The undo and redo names and enabled flags are rewritten by updateUndoMenu from the undo
   * manager's state.
   */
  public MDAction undoAction, redoAction;
  public MDAction fileNewAction, fileOpenOtherAction, fileEncryptionAction, fileSyncingAction, fileArchiveAction, fileSaveAction, fileSaveBackupAction;
  public MDAction filePreferencesAction, fileQuitAction, clearRecentFilesAction;
  public Action editCutAction, editCopyAction, editPasteAction, editSelectAllAction;
  public MDAction editFindAction, editAdvancedFindAction;
  public MDAction viewDBBudget, viewDBNetWorth, viewDBNothing;
  public MDAction viewHomeAction;
  public MDAction toggleSourceListAction;
  public MDAction acctNewAction, acctEditAction, acctDeleteAction;
  public MDAction newTxnAction, reconcileAction, printChecksAction, printTxnsAction, printSetupAction;
  public MDAction setupOnlineAction, setupOnlineBPAction, showOnlineBPAction, sendOnlineBPAction;
  public MDAction downloadTxnsAction, downloadAction, confirmSelectedTxnsAction;
  public MDAction downloadAllAction;
  public MDAction openWebsiteAction, forgetPasswdsAction;
  public MDAction fileImportMDAction, fileImportBackupAction, fileExportAction;
  public MDAction toolsCurrencyAction, toolsSecuritiesAction, toolsTranslateCurrencyAction;
  public MDAction toolsRemindersAction, toolsBudgetAction, toolsCOAAction, toolsCategoriesAction;
  public MDAction toolsNormalCalcAction, toolsLoanCalcAction;
  public MDAction toolsAddressBookAction;
  public MDAction toolsReportsAction;
  public MDAction toolsExpensesVATEditorAction, toolsVATTxnsAction;
  public MDAction manageExtsAction;
  private JMenu windowMenu;
  public MDAction closeWindowAction, minimizeWindowAction, showWelcomeScreenAction;
  public MDAction helpAboutAction, helpLicenseAction, helpRegisterAction, helpConsoleAction, moneybotAction, helpSupportAction, helpShowArchiveAction, helpShowDocsFolderAction;
  private JMenu debugOFXMenu;
  public MDAction debugResetMenu;

  /**
   * Every field that setLabels, updateEnabledMenus and the dispatch handler dereference is
   * assigned before those are called at the end. That ordering is why actions that are hidden,
   * such as the license and quit actions, are still created. The window argument must not be null,
   * because it is dereferenced for the menu bar and the key bindings.
   */
  public MainMenu(PelnoviaGUI mdGUI, SecondaryFrame window) {
    this.mdGUI = mdGUI;
    this.attachedToFrame = window;

    appletMode = mdGUI.getMain().getExecutionMode()==1;

    // Undo and redo use the same key code, Z. They differ only in the boolean argument, as the
    // find and print pairs below also do.
    undoAction = MDAction.create(null, "undo", "undo", false, KeyEvent.VK_Z, this);
    redoAction = MDAction.create(null, "redo", "redo", true, KeyEvent.VK_Z, this);

    menuBar = new JMenuBar();

    menuBar.add(fileMenu = new JMenu(""));
    fileMenu.add(fileNewAction = MDAction.create(mdGUI, "new...", this));
    fileMenu.add(newTxnAction = MDAction.create(mdGUI, "new_transaction", false, KeyEvent.VK_N, this));
    fileMenu.add(fileOpenMenu = new JMenu(""));
    // This action is not added here. updateOpenFilesMenu appends it as the last entry of the Open
    // submenu on every rebuild.
    fileOpenOtherAction = MDAction.create(mdGUI, "open_other", this);

    fileMenu.addSeparator();
    // The save action goes into no menu. The key binding installed at the end of the constructor
    // is its route.
    fileSaveAction = MDAction.create(mdGUI, "save", false, KeyEvent.VK_S, this);
    fileMenu.add(fileImportMDAction = MDAction.create(mdGUI, "import", "import_data", this));
    fileMenu.add(fileExportAction = MDAction.create(mdGUI, "export_data...", this));
    // This has its own listener instead of this object, so the backup save runs directly in the
    // listener and not through ActionEventHandler.
    fileMenu.add(fileSaveBackupAction = MDAction.create(mdGUI, "save_backup",
        new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
            mdGUI.saveToBackup(attachedToFrame);
          }
        }
    ));
    fileMenu.add(fileImportBackupAction = MDAction.create(mdGUI, "import_backup", this));

    fileMenu.addSeparator();
    fileMenu.add(fileEncryptionAction = MDAction.create(mdGUI, "encryption...", this));
    // Like the backup action, the sync settings dialog bypasses the central dispatch through its
    // own listener.
    fileMenu.add(fileSyncingAction = MDAction.create(mdGUI, "syncing...",
      new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            mdGUI.getSyncManager().showSyncSettings(mdGUI, attachedToFrame);
        }
      }
    ));

    fileMenu.addSeparator();
    fileMenu.add(printChecksAction = MDAction.create(mdGUI, "print_checks", this));
    fileMenu.add(printTxnsAction = MDAction.create(mdGUI, "print_transactions", false, KeyEvent.VK_P, this));
    // Page setup shares key P with print transactions and is told apart only by the boolean flag.
    fileMenu.add(printSetupAction = MDAction.create(mdGUI, "print_page_setup", true, KeyEvent.VK_P,
      new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          MDPrinter.createPrinter(mdGUI).showPageSetup();
        }
      }
    ));

    menuBar.add(editMenu = new JMenu(""));
    editMenu.add(undoAction);
    editMenu.add(redoAction);
    editMenu.addSeparator();
    // Cut, copy and paste reuse Swing's built-in text actions, which act on the focused text
    // component, instead of MDActions. They are null if the text field's action map lacks the
    // name.
    editCutAction = addMenuItemForAction(editMenu, "cut-to-clipboard", "edit_cut");
    editCopyAction = addMenuItemForAction(editMenu, "copy-to-clipboard", "edit_copy");
    editPasteAction = addMenuItemForAction(editMenu, "paste-from-clipboard", "edit_paste");
    editMenu.addSeparator();
    editSelectAllAction = addMenuItemForAction(editMenu, "select-all", "edit_select_all");
    editMenu.addSeparator();
    editMenu.add(editFindAction = MDAction.create(mdGUI, "find...", false, KeyEvent.VK_F, this));
    editMenu.add(editAdvancedFindAction = MDAction.create(mdGUI, "advanced_search", true, KeyEvent.VK_F, this));

    menuBar.add(viewMenu = new JMenu(""));
    ButtonGroup dashboards = new ButtonGroup();

    // The setting defaults to "budget". A null result is treated as "none", and any other unknown
    // value leaves no radio item selected.
    String dashItem = mdGUI.getPreferences().getSetting("gui.dashboard.item", "budget");
    if( dashItem == null ) dashItem = "none";

    // The ButtonGroup keeps at most one dashboard choice selected; each item's action is
    // dispatched to a Dashboard method.
    JRadioButtonMenuItem rbMenuItem = new JRadioButtonMenuItem(
        viewDBBudget = MDAction.create(mdGUI, "db_budget_status", this));
    dashboards.add( rbMenuItem );
    viewMenu.add( rbMenuItem );
    if( dashItem.equalsIgnoreCase( "budget" ))
      rbMenuItem.setSelected( true );

    rbMenuItem = new JRadioButtonMenuItem(
        viewDBNetWorth = MDAction.create(mdGUI, "db_networth", this));
    dashboards.add( rbMenuItem );
    viewMenu.add( rbMenuItem );
    if( dashItem.equalsIgnoreCase( "networth" ))
      rbMenuItem.setSelected( true );

    rbMenuItem = new JRadioButtonMenuItem(
        viewDBNothing = MDAction.create(mdGUI, "db_blank", this));
    dashboards.add( rbMenuItem );
    viewMenu.add( rbMenuItem );
    if( dashItem.equalsIgnoreCase( "none" ))
      rbMenuItem.setSelected( true );

    viewMenu.addSeparator();
    // The same key code, S, is used by save, and the two are told apart only by the boolean
    // argument.
    viewSourceListItem = viewMenu.add(toggleSourceListAction = MDAction.create(mdGUI, "show_source_list", true, KeyEvent.VK_S, this));

    viewMenu.addSeparator();
    viewMenu.add(viewHomeAction = MDAction.create(mdGUI, "summary_page", true, KeyEvent.VK_H, this));

    menuBar.add(acctMenu = new JMenu(""));
    acctMenu.add(acctNewAction = MDAction.create(mdGUI, "new_acct...", this));
    acctMenu.add(acctEditAction = MDAction.create(mdGUI, "edit_acct...", this));
    acctMenu.add(acctDeleteAction = MDAction.create(mdGUI, "delete_acct...", this));
    acctMenu.addSeparator();
    acctMenu.add(reconcileAction = MDAction.create(mdGUI, "reconcile", false, KeyEvent.VK_B, this));

    menuBar.add(onlineMenu = new JMenu(""));
    onlineMenu.add(downloadAllAction = MDAction.create(mdGUI, "online_update_all", true, KeyEvent.VK_D, this));
    onlineMenu.addSeparator();
    
    onlineMenu.add(openWebsiteAction = MDAction.create(mdGUI, "open_website", true, KeyEvent.VK_O, this));
    onlineMenu.add(setupOnlineAction = MDAction.create(mdGUI, "olb_setup", this));
    onlineMenu.add(setupOnlineBPAction = MDAction.create(mdGUI, "olbp_setup", this));
    onlineMenu.addSeparator();

    onlineMenu.add(showOnlineBPAction = MDAction.create(mdGUI, "show_onlbs", this));
    onlineMenu.add(sendOnlineBPAction = MDAction.create(mdGUI, "send_online_pmt", this));
    onlineMenu.addSeparator();

    onlineMenu.add(downloadTxnsAction = MDAction.create(mdGUI, "online_update", false, KeyEvent.VK_D, this));
    onlineMenu.add(confirmSelectedTxnsAction = MDAction.create(mdGUI, "online_confirm_sel_txns", false, KeyEvent.VK_ENTER, this));
    onlineMenu.addSeparator();
    onlineMenu.add(forgetPasswdsAction = MDAction.create(mdGUI, "clear_all_auth", this));

    menuBar.add(toolsMenu = new JMenu(""));
    toolsMenu.add(toolsCOAAction = MDAction.create(mdGUI, "accounts", true, KeyEvent.VK_A, this));
    toolsMenu.add(toolsCategoriesAction = MDAction.create(mdGUI, "categories", true, KeyEvent.VK_C, this));

    // The currency action exists only when multi-currency is enabled, so toolsCurrencyAction can
    // stay null. Every later use checks for that.
    if(mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled())
      toolsMenu.add(toolsCurrencyAction = MDAction.create(mdGUI, "currencies", this));

    toolsMenu.add(toolsSecuritiesAction = MDAction.create(mdGUI, "securities", this));
    toolsMenu.addSeparator();
    toolsMenu.add(toolsRemindersAction = MDAction.create(mdGUI, "reminders...", true, KeyEvent.VK_R, this));
    toolsMenu.add(toolsBudgetAction = MDAction.create(mdGUI, "budgets...", true, KeyEvent.VK_B, this));
    toolsMenu.add(toolsAddressBookAction = MDAction.create(mdGUI, "tools_address_book", this));
    toolsMenu.add(toolsReportsAction = MDAction.create(mdGUI, "graphs_and_reports", true, KeyEvent.VK_G, this));
    toolsMenu.addSeparator();
    toolsMenu.add(toolsTranslateCurrencyAction = MDAction.create(mdGUI, "translate_currencies...", false, KeyEvent.VK_U, this));
    toolsMenu.add(toolsNormalCalcAction = MDAction.create(mdGUI, "tools_normal_calc", true, KeyEvent.VK_L, this));
    toolsMenu.add(toolsLoanCalcAction = MDAction.create(mdGUI, "tools_loan_calc", this));
    toolsMenu.add(toolsExpensesVATEditorAction = MDAction.create(mdGUI, "tools_exp_vat_editor", this));
    toolsMenu.add(toolsVATTxnsAction = MDAction.create(mdGUI, "vat_txns_editor", this));

    menuBar.add(moduleMenu = new JMenu(" modules "));
    // updateModuleMenus, called later in this constructor, clears this menu and decides whether
    // this item comes back.
    moduleMenu.add(manageExtsAction = MDAction.create(mdGUI, "manage_extensions", "manage_extensions", this));

    menuBar.add(windowMenu = new JMenu(""));
    windowMenu.add(closeWindowAction = MDAction.create(mdGUI, "close_window", false, KeyEvent.VK_W, this));
    windowMenu.add(minimizeWindowAction = MDAction.create(mdGUI, "minimize_window", false, KeyEvent.VK_M, this));
    windowMenu.add(showWelcomeScreenAction = MDAction.create(mdGUI, "show_welcome_screen", true, KeyEvent.VK_1, this));
    windowMenu.add(moneybotAction = MDAction.create(mdGUI, "show_moneybot_console", true, KeyEvent.VK_2,
      new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          MoneyBotWindow.showBotView( mdGUI );
        }
      }));

    menuBar.add(helpMenu = new JMenu(""));

    // The license action is always created because setLabels and the dispatch handler call it
    // unconditionally. It is only placed in the Help menu when the license window is enabled.
    helpLicenseAction = MDAction.create(mdGUI, "license", this);
    if(mdGUI.getMain().getSourceInformation().getLicenseWindowEnabled())
      helpMenu.add(helpLicenseAction);

    helpMenu.add(helpSupportAction=MDAction.create(mdGUI, "help_support_site", this));
    helpRegisterAction = MDAction.create(mdGUI, "help_reg", this);
    helpMenu.add(helpRegisterAction);

    helpMenu.addSeparator();
    helpMenu.add(helpConsoleAction = MDAction.create(mdGUI, "console_window", this));
    helpMenu.add(helpShowArchiveAction = MDAction.create(mdGUI, "show_archive", this));
    helpMenu.add(helpShowDocsFolderAction = MDAction.create(mdGUI, "show_docs_folder", this));

    helpAboutAction = MDAction.create(mdGUI, "about_pelnovia", this);

    // The quit menu is hidden only when the system property is exactly "true". Any Throwable while
    // reading it, such as a security exception, leaves the flag false.
    boolean hideQuitMenu = false;
    try {
      hideQuitMenu = System.getProperty("pelnovia.hide_quit_menu", "false").equals("true");
    } catch (Throwable t) {}

    // Preferences, quit and about are always created, but when hideQuitMenu is true none of them
    // is added to a menu.
    filePreferencesAction = MDAction.create(mdGUI, "preferences...", false, KeyEvent.VK_COMMA, this);
    fileQuitAction = MDAction.create(mdGUI, "quit", false, KeyEvent.VK_Q, this);
    if(! hideQuitMenu) {
      fileMenu.add(filePreferencesAction);
      fileMenu.add(fileQuitAction);
      helpMenu.addSeparator();
      helpMenu.add(helpAboutAction);
    }

    downloadAction = MDAction.create(mdGUI, "show_moneybot_console", true, KeyEvent.VK_2,
      new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          MoneyBotWindow.showBotView( mdGUI );
        }
      });

    fileMenu.setMnemonic(KeyEvent.VK_F);
    editMenu.setMnemonic(KeyEvent.VK_E);

    viewMenu.setMnemonic(KeyEvent.VK_V);
    viewMenu.setMnemonic(KeyEvent.VK_O);

    acctMenu.setMnemonic(KeyEvent.VK_A);
    toolsMenu.setMnemonic(KeyEvent.VK_T);

    moduleMenu.setMnemonic(KeyEvent.VK_X);
    helpMenu.setMnemonic(KeyEvent.VK_H);

    // This must follow the creation of all actions, since it dereferences nearly every one.
    setLabels();

    // Registering here makes moduleListUpdated rebuild the module menu when the installed modules
    // change.
    mdGUI.getMain().addModuleListener(this);

    // The tools menu is only appended to, never cleared, so this runs once here. Non-bundled
    // modules go through updateModuleMenus, which can be repeated.
    loadBundledExtensions();    
    updateModuleMenus();

    updateEnabledMenus();
    updateWindows();    
    updateOpenFilesMenu();

    // The menu bar is installed only if the window asks for it. The key bindings below are
    // installed either way, so the shortcuts still work without a visible menu bar.
    if (window.shouldSetMenuBar()) {
      attachedToFrame.setJMenuBar(menuBar);
    }

    // A WHEN_IN_FOCUSED_WINDOW binding fires wherever focus is inside the frame. The input map
    // maps the keystroke to the "minimize_window" name, and the action map below maps that name to
    // the action.
    attachedToFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_M, PelnoviaGUI.ACCELERATOR_MASK), "minimize_window");
    attachedToFrame.getRootPane().getActionMap().put("minimize_window", minimizeWindowAction);

    // This binding is the route by which save is triggered, since fileSaveAction sits in no menu.
    attachedToFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_S, PelnoviaGUI.ACCELERATOR_MASK), "save_file");
    attachedToFrame.getRootPane().getActionMap().put("save_file", fileSaveAction);
  }

  // get the keyboard accelerator for a standard cut, copy or paste operation
  private JTextField textField = new JTextField(" "); // we create a textfield so that we can grab the key bindings for copy & paste

  /**
   * Finds the text field's built-in action named actionKey, then scans its input map for the first
   * keystroke bound to that name and sets it as the menu accelerator. For "copy-to-clipboard" this
   * picks up the look-and-feel's copy keystroke. The item is labeled from the string key. If the
   * action is missing, it returns null and adds nothing. The text field is a field initializer, so
   * it exists before the constructor body calls this.
   */
  private Action addMenuItemForAction(JMenu menu, String actionKey, String key) {
    Action action = textField.getActionMap().get(actionKey);
    if (action == null)
      return null;
    InputMap inMap = textField.getInputMap();
    KeyStroke[] keys = inMap.allKeys();
    for (int i = 0; keys != null && i < keys.length; i++) {
      Object binding = inMap.get(keys[i]);
      if (binding != null && binding.equals(actionKey)) {
        action.putValue(Action.ACCELERATOR_KEY, keys[i]);
        break;
      }
    }
    menu.add(action).setText(mdGUI.getStr(key));
    return action;
  }

  /**
   * Runs when preferences change. It relabels everything, recomputes enabled states (the VAT tools
   * depend on a preference), refreshes the undo names and rebuilds the Open submenu.
   */
  public void preferencesUpdated() {
    setLabels();
    updateEnabledMenus();
    updateUndoMenu();
    updateOpenFilesMenu();
  }

  /**
   * Picks the label setter by type. JMenuItem covers JMenu too, and a Swing Action gets its "Name"
   * value, which is the Action.NAME key. Anything else is cast to an AWT MenuItem, so another type
   * would throw ClassCastException. A null target is ignored.
   */
  private void setLabel(Object menu, String key) {
    if (menu == null) return;
    if (menu instanceof JMenuItem) {
      ( (JMenuItem) menu).setLabel(mdGUI.getStr(key));
    }
    else if (menu instanceof Action) {
      ( (Action) menu).putValue("Name", mdGUI.getStr(key));
    } else {
      ( (MenuItem) menu).setLabel(mdGUI.getStr(key));
    }
  }

  /**
   * Refreshes every menu title and action label. Each MDAction is dereferenced without a check
   * except the currency action, so those fields must all be set.
   */
  private void setLabels() {
    setLabel(fileMenu, "file");
    setLabel(editMenu, "edit");
    setLabel(viewMenu, "view");
    setLabel(onlineMenu, "online_menu");
    setLabel(acctMenu, "account");
    setLabel(toolsMenu, "tools");
    setLabel(helpMenu, "help");
    setLabel(windowMenu, "window_menu");
    fileNewAction.preferencesUpdated();
    setLabel(fileOpenMenu, "open");
    fileEncryptionAction.preferencesUpdated();
    fileSyncingAction.preferencesUpdated();
    fileSaveAction.preferencesUpdated();
    filePreferencesAction.preferencesUpdated();
    fileQuitAction.preferencesUpdated();

    viewDBBudget.getTargetObject();
    viewDBBudget.preferencesUpdated();
    viewDBNetWorth.preferencesUpdated();
    viewDBNothing.preferencesUpdated();
    viewHomeAction.preferencesUpdated();
    toggleSourceListAction.preferencesUpdated();

    acctNewAction.preferencesUpdated();
    acctEditAction.preferencesUpdated();
    acctDeleteAction.preferencesUpdated();

    // The import action's label is set from a different key than the one passed to its create
    // call.
    setLabel(fileImportMDAction, "import_data...");

    fileExportAction.preferencesUpdated();

    // the currency action only exists when multi-currency is enabled
    if (toolsCurrencyAction != null)
      toolsCurrencyAction.preferencesUpdated();
    toolsSecuritiesAction.preferencesUpdated();
    toolsTranslateCurrencyAction.preferencesUpdated();
    toolsRemindersAction.preferencesUpdated();
    toolsBudgetAction.preferencesUpdated();
    toolsCOAAction.preferencesUpdated();
    toolsCategoriesAction.preferencesUpdated();
    toolsNormalCalcAction.preferencesUpdated();
    toolsLoanCalcAction.preferencesUpdated();
    toolsAddressBookAction.preferencesUpdated();

    toolsExpensesVATEditorAction.preferencesUpdated();
    toolsVATTxnsAction.preferencesUpdated();

    helpAboutAction.preferencesUpdated();
    helpLicenseAction.preferencesUpdated();
    helpSupportAction.preferencesUpdated();
    helpRegisterAction.preferencesUpdated();
    helpConsoleAction.preferencesUpdated();
    helpShowArchiveAction.preferencesUpdated();
    helpShowDocsFolderAction.preferencesUpdated();

    setLabel(moduleMenu, "xtnsns");
    manageExtsAction.preferencesUpdated();

    newTxnAction.preferencesUpdated();
    reconcileAction.preferencesUpdated();
    printChecksAction.preferencesUpdated();
    printTxnsAction.preferencesUpdated();
    printSetupAction.preferencesUpdated();

    openWebsiteAction.preferencesUpdated();
    setupOnlineAction.preferencesUpdated();
    setupOnlineBPAction.preferencesUpdated();
    showOnlineBPAction.preferencesUpdated();
    sendOnlineBPAction.preferencesUpdated();
    downloadTxnsAction.preferencesUpdated();
    downloadAction.preferencesUpdated();
    confirmSelectedTxnsAction.preferencesUpdated();
    forgetPasswdsAction.preferencesUpdated();
    closeWindowAction.preferencesUpdated();
    minimizeWindowAction.preferencesUpdated();
    showWelcomeScreenAction.preferencesUpdated();
    moneybotAction.preferencesUpdated();
  }

  /**
   * The names come from the UndoManager's presentation names, so they include the description of
   * the pending edit. This runs after each undo or redo and on preference changes.
   */
  void updateUndoMenu() {
    UndoManager um = mdGUI.getUndoManager();
    undoAction.setEnabled(um.canUndo());
    redoAction.setEnabled(um.canRedo());
    undoAction.putValue("Name", um.getUndoPresentationName());
    redoAction.putValue("Name", um.getRedoPresentationName());
  }

  /**
   * Dispatches one event from an action that named this menu as its listener. The branches are
   * tested in order and only the first match runs. Events whose source is null are dropped. Events
   * from actions with anonymous listeners never reach this class.
   */
  class ActionEventHandler implements Runnable {
    ActionEvent evt;
    ActionEventHandler(ActionEvent evt) {
      this.evt = evt;
    }
    public void run() {
      Object src = evt.getSource();
      if (src == null) return;

      // Minimizing is tried first. A failure is only logged to standard error and does not affect
      // any other command.
      if (minimizeWindowAction.matchesCommand(evt)) {
        try {
          if (attachedToFrame != null) {
            attachedToFrame.setState(Frame.ICONIFIED);
          }
        } catch (Exception e) {
          System.err.println("warning: minising window failed: " + e);
        }
      } else if (fileNewAction.matchesCommand(evt)) {
        mdGUI.newFile(attachedToFrame);
      } else if (fileEncryptionAction.matchesCommand(evt)) {
        new EncryptInfoWin(mdGUI, attachedToFrame).setVisible(true);
      } else if (fileOpenOtherAction.matchesCommand(evt)) {
        mdGUI.openExternalFile(attachedToFrame);
      } else if (fileSaveAction.matchesCommand(evt)) {
        System.err.println("Command-S received, saving file");
        mdGUI.saveCurrentAccount();
      } else if (filePreferencesAction != null && filePreferencesAction.matchesCommand(evt)) {
        mdGUI.editPreferences();
      } else if (editFindAction.matchesCommand(evt)) {
        // Focuses and selects the search field when it can be typed into. Otherwise it beeps. This
        // is the same condition updateEnabledMenus uses for the find action.
        JTextField searchField = attachedToFrame.getSearchField();
        if (searchField != null && searchField.isEnabled() && searchField.isEditable()) {
          searchField.requestFocus();
          searchField.selectAll();
        } else {
          mdGUI.beep();
        }
      } else if (editAdvancedFindAction.matchesCommand(evt)) {
        mdGUI.showSearch();
      } else if (acctNewAction.matchesCommand(evt)) {
        createAccount();
      } else if (acctEditAction.matchesCommand(evt)) {
        editAccount();
      } else if (acctDeleteAction.matchesCommand(evt)) {
        deleteAccount();
      } else if (fileImportMDAction.matchesCommand(evt)) {
        mdGUI.importFile(attachedToFrame);
        // The Open submenu is rebuilt so that a newly imported book is listed.
        updateOpenFilesMenu();
      } else if (fileImportBackupAction.matchesCommand(evt)) {
        mdGUI.openBackup(attachedToFrame);
      } else if (fileExportAction.matchesCommand(evt)) {
        mdGUI.exportFile(attachedToFrame);
      } else if (toolsCurrencyAction != null && toolsCurrencyAction.matchesCommand(evt)) {
        mdGUI.editCurrencies(attachedToFrame);
      } else if (toolsSecuritiesAction.matchesCommand(evt)) {
        mdGUI.editSecurities(attachedToFrame);
      } else if (toolsTranslateCurrencyAction.matchesCommand(evt)) {
        mdGUI.translateCurrencies(attachedToFrame);
      } else if (toolsRemindersAction.matchesCommand(evt)) {
        mdGUI.showReminders(attachedToFrame);
      } else if (toolsBudgetAction.matchesCommand(evt)) {
        mdGUI.showBudgetTool();
      } else if (toolsCOAAction.matchesCommand(evt)) {
        mdGUI.showCOA();
      } else if (toolsCategoriesAction.matchesCommand(evt)) {
        mdGUI.showCategories();
      } else if (toolsLoanCalcAction.matchesCommand(evt)) {
        mdGUI.showLoanTools();
      } else if (toolsAddressBookAction.matchesCommand(evt)) {
        mdGUI.showAddressBook(attachedToFrame);
      } else if (toolsReportsAction.matchesCommand(evt)) {
        mdGUI.showReports(attachedToFrame);
      } else if (toolsExpensesVATEditorAction.matchesCommand(evt)) {
        mdGUI.showVATConfig(attachedToFrame);
      } else if (toolsVATTxnsAction.matchesCommand(evt)) {
        mdGUI.showVATTxns(attachedToFrame);
      } else if (toolsNormalCalcAction.matchesCommand(evt)) {
        mdGUI.showCalculator(attachedToFrame);
      } else if (fileQuitAction.matchesCommand(evt)) {
        mdGUI.exit();
      } else if (helpAboutAction.matchesCommand(evt)) {
        new AboutWindow(mdGUI, attachedToFrame).setVisible(true);
      } else if (helpLicenseAction.matchesCommand(evt)) {
        new LicenseWindow(mdGUI, attachedToFrame).setVisible(true);
      } else if (helpSupportAction.matchesCommand(evt)) {
        mdGUI.showSupport();
      } else if (helpRegisterAction.matchesCommand(evt)) {
        new LicenseKeyWindow(mdGUI, attachedToFrame).setVisible(true);
      } else if (helpConsoleAction.matchesCommand(evt)) {
        ConsoleWindow.showConsoleWindow(mdGUI);
      } else if (helpShowArchiveAction.matchesCommand(evt)) {
        // The folder opened is the backup directory taken from the preferences.
        PlatformHelper helper = mdGUI.getMain().getPlatformHelper();
        helper.openDirectory(FileUtils.getBackupDir(mdGUI.getPreferences()));
      } else if (helpShowDocsFolderAction.matchesCommand(evt)) {
        PlatformHelper helper = mdGUI.getMain().getPlatformHelper();
        helper.openDirectory(Common.getDocumentsDirectory());
      } else if (manageExtsAction.matchesCommand(evt)) {
        ExtensionsWindow.showYourself(mdGUI, attachedToFrame);
      } else if (downloadAllAction.matchesCommand(evt)) {
        // This only schedules a sync on the background thread; it does not wait for it to finish.
        mdGUI.getMain().getBackgroundThread().scheduleNetSync();
      } else if (viewDBNothing.matchesCommand(evt)) {
        // The dashboard may be absent, in which case the view choice does nothing.
        Dashboard d = attachedToFrame.getDashboard();
        if( d != null ) d.showNothing();
      } else if (viewDBNetWorth.matchesCommand(evt)) {
        Dashboard d = attachedToFrame.getDashboard();
        if( d != null ) d.showNetWorth();
      } else if (viewDBBudget.matchesCommand(evt)) {
        Dashboard d = attachedToFrame.getDashboard();
        if( d != null ) d.showBudget();
      } else if (undoAction.matchesCommand(evt)) {
        // The undo manager is consulted again so that the menu names and enabled flags match the
        // new state.
        mdGUI.getUndoManager().undo();
        updateUndoMenu();
      } else if (redoAction.matchesCommand(evt)) {
        mdGUI.getUndoManager().redo();
        updateUndoMenu();
      } else if( closeWindowAction.matchesCommand(evt) ) {
        attachedToFrame.goAway();
      } else if( viewHomeAction.matchesCommand(evt) ) {
        // Reselects the current account in the GUI.
        mdGUI.selectAccount(mdGUI.getCurrentAccount());
      } else if (minimizeWindowAction.matchesCommand(evt)) {
        attachedToFrame.setState(Frame.ICONIFIED);
      } else if( showWelcomeScreenAction.matchesCommand(evt) ) {
        WelcomeWindow.showWelcomeWindow(mdGUI);
      }
    }
  }

  /**
   * Runs the handler immediately on the event dispatch thread and queues it there otherwise, so
   * all Swing work happens on that thread. The handler keeps the event for the queued case.
   */
  public void actionPerformed(final ActionEvent evt) {
    if (SwingUtilities.isEventDispatchThread())
      (new ActionEventHandler(evt)).run();
    else {
      SwingUtilities.invokeLater(new ActionEventHandler(evt));
    }
  }

  public void goneAway() {
  }

  /**
   * Called through the ModuleListener registration made in the constructor.
   */
  public void moduleListUpdated() {
    updateModuleMenus();  
  }

  /**
   * Rebuilds the Open submenu: internal books, then external books, then "open other". A separator
   * goes between the two lists only when both are non-empty, and another goes before "open other"
   * when either is. For example, 2 internal and 0 external books give two items, a separator and
   * "open other". Empty lists give "open other" alone. The currently open book's entry is
   * disabled, matched by comparing the underlying books with equals.
   */
  public void updateOpenFilesMenu() {
    fileOpenMenu.removeAll();
    List<AccountBookWrapper> internalFiles = AccountBookUtil.getInternalAccountBooks(); 
    List<AccountBookWrapper> externalFiles = AccountBookUtil.getExternalAccountBooks();
    AccountBookWrapper currentBook = mdGUI.getMain().getCurrentAccounts();
  
    for (AccountBookWrapper wrapper : internalFiles) {
      OpenFileAction openFileAction = new OpenFileAction(mdGUI, wrapper);
      if(currentBook != null && currentBook.getBook().equals(wrapper.getBook())) {
        openFileAction.setEnabled(false);
      }
      fileOpenMenu.add(new JMenuItem(openFileAction));
    }
    
    if(internalFiles.size() > 0 && externalFiles.size() > 0) {
      fileOpenMenu.addSeparator();
    }
    
    for (AccountBookWrapper wrapper : externalFiles) {
      OpenFileAction openFileAction = new OpenFileAction(mdGUI, wrapper);
      if(currentBook != null && currentBook.getBook().equals(wrapper.getBook())) {
        openFileAction.setEnabled(false);
      }
      fileOpenMenu.add(new JMenuItem(openFileAction));
    }
    
    if(internalFiles.size() > 0 || externalFiles.size() > 0) {
      fileOpenMenu.addSeparator();
    }
    fileOpenMenu.add(fileOpenOtherAction);
    
  }

  // -------------------------------------------------------
  // EXTENSION ACTION

  private class ExtInfoAction extends MDAction {

    /**
     * The module whose information window this action opens.
     */
    private FeatureModule ext;

    /**
     * The module name is used both as the constructor's name argument and as the label string.
     */
    ExtInfoAction(FeatureModule ext) {
      super(null, ext.getName());
      setLabelString(ext.getName());
      this.ext = ext;
    }

    public void actionPerformed(ActionEvent evt) {
      new ModuleInfoWindow(mdGUI, attachedToFrame, ext).setVisible(true);
    }

  }

  /**
   * An action that uninstalls one module. On failure the stack trace is printed only in debug
   * mode, and an error message naming the exception is always shown over the frame.
   */
  private class DelExtAction extends MDAction {

    private FeatureModule ext;

    DelExtAction(FeatureModule ext) {
      super(null, ext.getName());
      this.ext = ext;
    }

    public void actionPerformed(ActionEvent evt) {
      try {
        mdGUI.getMain().uninstallModule(ext);
      } catch (Exception e) {
        if (Main.DEBUG) {
          e.printStackTrace(System.err);
        }
        mdGUI.showErrorMessage(attachedToFrame, mdGUI.getStr("error") + ": " + e);
      }
    }

  }


  /**
   * Appends one item to the Tools menu for each feature whose module is bundled, with a separator
   * before the first. For example, two bundled features add a separator and two items, and none
   * leaves Tools unchanged. Because it never clears, calling it again would duplicate items.
   */
  private void loadBundledExtensions() {
    // add bundled extensions to the tools menu
    boolean hasFeatures = false;
    Iterator it = mdGUI.getMain().getFeatureInvokers();
    while (it.hasNext()) {
      FeatureInvoker feature = (FeatureInvoker) it.next();
      if (!feature.getModule().isBundled())
        continue; // skip non-bundled tools
      URIAction action = new URIAction(feature.getURI(), feature.getText(), null);
      if (!hasFeatures)
        toolsMenu.addSeparator();
      toolsMenu.add(action);
      hasFeatures = true;
    }
  }

  /**
   * Clears and refills the module menu with features from non-bundled modules. The
   * manage-extensions item and a separator go before the first one. With no such features, the
   * manage item appears alone only if extensions are enabled. Otherwise the menu is hidden. It
   * returns early when the menu has not been built.
   */
  private void updateModuleMenus() {
    if (moduleMenu == null)
      return;
    moduleMenu.removeAll();

    boolean hasFeatures = false;
    Iterator it = mdGUI.getMain().getFeatureInvokers();
    while (it.hasNext()) {
      FeatureInvoker feature = (FeatureInvoker) it.next();
      if (feature.getModule().isBundled())
        continue; // skip bundled tools
      URIAction action = new URIAction(feature.getURI(), feature.getText(), null);
      if (!hasFeatures) {
        moduleMenu.add(manageExtsAction);
        moduleMenu.addSeparator();
      }
      moduleMenu.add(action);
      hasFeatures = true;
    }
    if(!hasFeatures) {
      if(mdGUI.getMain().getSourceInformation().getExtensionsEnabled()) {
        moduleMenu.add(manageExtsAction);
        hasFeatures = true;
      }
    }
    moduleMenu.setVisible(hasFeatures);
  }

  // -------------------------------------------------------
  // URI ACTION

  private class URIAction extends AbstractAction {

    /**
     * The address passed to the main object's showURL when the item is chosen.
     */
    String uri;

    /**
     * The label is used both as the item's name and as its tooltip.
     */
    URIAction(String uri, String label, Icon icon) {
      super(label, icon);
      this.uri = uri;
      this.putValue(Action.SHORT_DESCRIPTION, label);
    }

    public void actionPerformed(ActionEvent evt) {
      mdGUI.getMain().showURL(this.uri);
    }
  }

  /**
   * An account counts as open when the main object reports a current account. Save and both
   * calculators are always enabled. Export also needs non-applet mode. The two VAT tools also need
   * the frame's "gen.use_vat" preference, which defaults to false. Find tracks whether the search
   * field can be typed into.
   */
  void updateEnabledMenus() {
    boolean fileIsOpen = mdGUI.getMain().getCurrentAccount() != null;
    JTextField searchField = attachedToFrame.getSearchField();

    fileEncryptionAction.setEnabled(fileIsOpen);
    fileSyncingAction.setEnabled(fileIsOpen);
    fileSaveAction.setEnabled(true);
    editFindAction.setEnabled(searchField != null && searchField.isEnabled() && searchField.isEditable());
    viewDBBudget.setEnabled(fileIsOpen);
    viewDBNothing.setEnabled(fileIsOpen);
    viewDBNetWorth.setEnabled(fileIsOpen);
    viewHomeAction.setEnabled(fileIsOpen);
    toggleSourceListAction.setEnabled(fileIsOpen);

    acctNewAction.setEnabled(fileIsOpen);
    acctEditAction.setEnabled(fileIsOpen);
    acctDeleteAction.setEnabled(fileIsOpen);

    downloadAllAction.setEnabled(fileIsOpen);
    fileExportAction.setEnabled(!appletMode && fileIsOpen);
    toolsLoanCalcAction.setEnabled(true);
    toolsNormalCalcAction.setEnabled(true);
    toolsRemindersAction.setEnabled(fileIsOpen);
    toolsBudgetAction.setEnabled(fileIsOpen);
    toolsTranslateCurrencyAction.setEnabled(fileIsOpen);
    if (toolsCurrencyAction != null)
      toolsCurrencyAction.setEnabled(fileIsOpen);
    toolsSecuritiesAction.setEnabled(fileIsOpen);
    toolsCOAAction.setEnabled(fileIsOpen);
    toolsCategoriesAction.setEnabled(fileIsOpen);
    toolsAddressBookAction.setEnabled(fileIsOpen);
    toolsReportsAction.setEnabled(fileIsOpen);
    toolsExpensesVATEditorAction.setEnabled(fileIsOpen && ((SecondaryFrame)attachedToFrame).prefs.getBoolSetting("gen.use_vat", false));
    toolsVATTxnsAction.setEnabled(fileIsOpen && ((SecondaryFrame)attachedToFrame).prefs.getBoolSetting("gen.use_vat", false));
  }

  /**
   * Does nothing when the frame has no selected account.
   */
  public void editAccount() {
    Account acct = attachedToFrame.getSelectedAccount();
    if (acct == null)
      return;
    mdGUI.editAccount(acct, attachedToFrame);
  }

  public void createAccount() {
    // Unlike edit and delete, this passes the selection on even when it is null.
    mdGUI.createAccount(attachedToFrame.getSelectedAccount(), attachedToFrame);
  }

  public void deleteAccount() {
    // Does nothing when no account is selected.
    Account acct = attachedToFrame.getSelectedAccount();
    if (acct == null)
      return;
    mdGUI.deleteAccount(acct, attachedToFrame);
  }

  // -------------------------------------------------------
  // window list
  public synchronized void updateWindows() {
    // Rebuilds the Window menu with the minimize, welcome and bot items, then a separator and one
    // item for each secondary window that is a Frame. Null and non-Frame entries are skipped, and
    // there is no separator if there are none. The method is synchronized on this menu, so two
    // rebuilds cannot interleave their removeAll and add calls.
    SecondaryWindow wins[] = mdGUI.getSecondaryWindows();
    windowMenu.removeAll();
    windowMenu.add(minimizeWindowAction);
    windowMenu.add(showWelcomeScreenAction);
    windowMenu.add(moneybotAction);
    boolean foundWindow = false;
    for (int i = 0; i < wins.length; i++) {
      if (wins[i] != null && wins[i] instanceof Frame) {
        if (foundWindow == false)
          windowMenu.addSeparator();
        foundWindow = true;
        windowMenu.add(new WindowHighlighter( (Frame) wins[i]));
      }
    }
  }
  /**
   * Both window notifications trigger a full rebuild instead of an incremental change.
   */
  public void windowAdded(SecondaryWindow win) {
    updateWindows();
  }
  public void windowRemoved(SecondaryWindow win) {
    updateWindows();
  }

  /**
   * A Window-menu item that brings one frame forward. Its label is the frame's title at the moment
   * the menu was rebuilt.
   */
  private class WindowHighlighter extends MDAction {

    private Frame win;

    WindowHighlighter(Frame win) {
      super(null, win.getTitle(), null);
      this.win = win;
    }

    public void actionPerformed(ActionEvent evt) {
      // A hidden frame is shown first, then raised and asked to take focus.
      if (win.isVisible() == false)
        win.setVisible(true);
      win.toFront();
      win.requestFocusInWindow();
    }

  }

}
