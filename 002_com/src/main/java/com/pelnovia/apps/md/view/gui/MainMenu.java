/*
 * Builds the menu bar for one SecondaryFrame and turns menu choices and keyboard shortcuts into
 * calls on PelnoviaGUI, Main and the frame. The constructor creates every action, fills the menus,
 * applies localized labels through setLabels, and then runs the update methods, which rebuild the
 * dynamic parts: the open-files submenu, the extension entries and the window list. The update
 * methods also set which actions are enabled. Most actions report back to this object, and
 * actionPerformed sends them through ActionEventHandler on the Swing event thread. There the event
 * is matched against each action in turn. Preference changes, module-list changes and window
 * add/remove notifications re-run the matching update methods.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.FeatureInvoker;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.controller.platforms.PlatformHelper;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.apps.md.view.gui.extensions.ExtensionListView;
import com.pelnovia.apps.md.view.gui.python.PythonRunner;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.undo.UndoManager;

/**
 * Defines the menus
 *
 */
public class MainMenu implements ActionListener, PreferencesListener, ModuleListener {

  private PelnoviaGUI mdGUI;
  /**
   * The frame that owns this menu bar. Dialogs opened from the menus are parented to it, and the
   * dashboard, search field and selected account are read from it.
   */
  private SecondaryFrame attachedToFrame = null;
  /**
   * Set once in the constructor. When true, export stays disabled regardless of whether a file is
   * open.
   */
  private boolean appletMode = false;
  private JMenuBar menuBar;
  private JMenu
      fileMenu, fileOpenMenu, editMenu, viewMenu, onlineMenu, acctMenu, toolsMenu,
      moduleMenu, helpMenu, debugMenu;

  /**
   * Holds the JMenuItem that JMenu.add returned for toggleSourceListAction, so callers can reach
   * the menu item itself rather than only the action.
   */
  public JMenuItem viewSourceListItem;
  public MDAction undoAction, redoAction, fileNewAction, fileOpenOtherAction,
      fileEncryptionAction, fileSyncingAction, fileArchiveAction, fileSaveAction,
      fileSaveBackupAction, filePreferencesAction, fileQuitAction, clearRecentFilesAction;
  public Action editCutAction, editCopyAction, editPasteAction, editSelectAllAction;
  public MDAction editFindAction, editAdvancedFindAction;
  public MDAction viewDBBudget, viewDBNetWorth, viewDBNothing;
  public MDAction viewHomeAction, toggleSourceListAction;
  public MDAction
      acctNewAction, acctEditAction, acctDeleteAction,
      newTxnAction, reconcileAction, printChecksAction, printTxnsAction;
  public MDAction
      setupOnlineAction,
      setupOnlineBPAction, showOnlineBPAction, sendOnlineBPAction,
      downloadTxnsAction, confirmSelectedTxnsAction, downloadAllAction,
      openWebsiteAction, forgetPasswdsAction;
  public MDAction fileImportMDAction, fileImportBackupAction, fileExportAction;
  public MDAction
      toolsCurrencyAction, toolsSecuritiesAction, toolsTranslateCurrencyAction, toolsRemindersAction, toolsBudgetAction,
      toolsCOAAction, toolsCategoriesAction, toolsNormalCalcAction, toolsLoanCalcAction,
      toolsAddressBookAction, toolsReportsAction, toolsExpensesVATEditorAction, toolsVATTxnsAction;
  public MDAction manageExtsAction;
  private JMenu windowMenu;
  public MDAction closeWindowAction, minimizeWindowAction, showWelcomeScreenAction;
  public MDAction
      helpAboutAction,
      helpLicenseAction,
      helpRegisterAction,
      helpConsoleAction,
      pythonConsoleAction, helpSupportAction, helpShowArchiveAction, helpShowDocsFolderAction;
  private JMenu debugOFXMenu;
  public MDAction debugResetMenu;

  private Hashtable windowTable = new Hashtable();

  public MainMenu(final PelnoviaGUI mdGUI,
                  SecondaryFrame window) {
    this.mdGUI = mdGUI;
    attachedToFrame = window;
    // execution mode 1 is the applet mode
    appletMode = mdGUI.getMain().getExecutionMode() == 1;

    // Undo and redo are created with no GUI reference, before any menu exists. Both use VK_Z and
    // differ only in the boolean passed to create. Their names and enabled state come from the
    // UndoManager in updateUndoMenu.
    undoAction = MDAction.create(null, "undo", "undo", false,
       KeyEvent.VK_Z, this);
    redoAction = MDAction.create(null,"redo", "redo", true,
        KeyEvent.VK_Z, this);

    menuBar = new JMenuBar();
    // Every top-level menu starts with an empty or placeholder title. setLabels later replaces it
    // with the localized string, so a language change can relabel menus in place.
    menuBar.add(fileMenu = new JMenu(""));
    fileMenu.add(fileNewAction = MDAction.create(mdGUI, "new...", this));
    fileMenu.add(newTxnAction = MDAction.create(mdGUI, "new_transaction", false, KeyEvent.VK_N, this));
    fileMenu.add(fileOpenMenu = new JMenu(""));
    // Not added to fileMenu. updateOpenFilesMenu appends it as the last entry of the open submenu
    // each time it rebuilds that submenu.
    fileOpenOtherAction = MDAction.create(mdGUI, "open_other", this);
    fileMenu.addSeparator();
    // The save action is never added to a menu. It only fires through the Cmd/Ctrl-S binding that
    // the constructor installs on the root pane.
    fileSaveAction = MDAction.create(mdGUI, "save", false, KeyEvent.VK_S, this);
    fileMenu.add(fileImportMDAction = MDAction.create(mdGUI, "import", "import_data", this));
    fileMenu.add(fileExportAction = MDAction.create(mdGUI, "export_data...", this));
    // Anonymous actions like this one override actionPerformed directly, so they never pass
    // through ActionEventHandler or its matchesCommand chain.
    fileMenu.add(fileSaveBackupAction = new MDAction(mdGUI, "save_backup") {
      public void actionPerformed(ActionEvent evt) {
        mdGUI.saveToBackup(attachedToFrame);
      }
    });

    fileMenu.add(fileImportBackupAction = MDAction.create(mdGUI, "import_backup", this));
    fileMenu.addSeparator();
    fileMenu.add(fileEncryptionAction = MDAction.create(mdGUI, "encryption...", this));

    fileMenu.add(fileSyncingAction = new MDAction(mdGUI, "syncing...") {
      public void actionPerformed(ActionEvent evt) {
        mdGUI.getSyncManager().showSyncSettings(mdGUI, attachedToFrame);
      }
    });

    fileMenu.addSeparator();
    fileMenu.add(printChecksAction = MDAction.create(mdGUI, "print_checks", true, KeyEvent.VK_P, this));
    fileMenu.add(printTxnsAction = MDAction.create(mdGUI, "print_transactions", false, KeyEvent.VK_P, this));

    menuBar.add(editMenu = new JMenu(""));
    editMenu.add(undoAction);
    editMenu.add(redoAction);
    editMenu.addSeparator();

    // These edit actions are taken from a hidden text field's action map. If the look and feel
    // provides no action under a key, the helper returns null, no menu item is added, and the
    // field stays null.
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
    // The dashboard radio group is seeded from the stored preference, with budget as the default.
    // A null result is treated as none. A stored value matching none of the three keys leaves no
    // radio item selected.
    String dashItem = mdGUI.getPreferences().getSetting("gui.dashboard.item", "budget");
    if(dashItem == null) dashItem = "none";
    JRadioButtonMenuItem rbMenuItem = new JRadioButtonMenuItem(viewDBBudget = MDAction.create(mdGUI, "db_budget_status", this));
    dashboards.add(rbMenuItem);
    viewMenu.add(rbMenuItem);
    if(dashItem.equalsIgnoreCase("budget")) {
      rbMenuItem.setSelected(true);
    }
    rbMenuItem = new JRadioButtonMenuItem(viewDBNetWorth = MDAction.create(mdGUI, "db_networth", this));
    dashboards.add(rbMenuItem);
    viewMenu.add(rbMenuItem);
    if(dashItem.equalsIgnoreCase("networth")) {
      rbMenuItem.setSelected(true);
    }
    rbMenuItem = new JRadioButtonMenuItem(viewDBNothing = MDAction.create(mdGUI, "db_blank", this));
    dashboards.add(rbMenuItem);
    viewMenu.add(rbMenuItem);
    if(dashItem.equalsIgnoreCase("none")) {
      rbMenuItem.setSelected(true);
    }
    viewMenu.addSeparator();
    // toggleSourceListAction is added here like the others, but the returned item is also kept in
    // the public field viewSourceListItem.
    viewSourceListItem = viewMenu.add(toggleSourceListAction = MDAction.create(mdGUI, "show_source_list", true, KeyEvent.VK_S, this));
    viewMenu.addSeparator();
    viewMenu.add(viewHomeAction = MDAction.create(mdGUI,"summary_page", true, KeyEvent.VK_H, this));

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
    onlineMenu.add(downloadTxnsAction =
                   MDAction.create(mdGUI, "online_update", false, KeyEvent.VK_D, this));
    onlineMenu.add(confirmSelectedTxnsAction =
                   MDAction.create(mdGUI, "online_confirm_sel_txns", false, KeyEvent.VK_ENTER, this));
    onlineMenu.addSeparator();
    onlineMenu.add(forgetPasswdsAction = MDAction.create(mdGUI, "clear_all_auth", this));

    menuBar.add(toolsMenu = new JMenu(""));
    toolsMenu.add(toolsCOAAction = MDAction.create(mdGUI, "accounts", true, KeyEvent.VK_A, this));
    toolsMenu.add(toolsCategoriesAction = MDAction.create(mdGUI, "categories", true, KeyEvent.VK_C, this));
    // The currency editor exists only when multi-currency is enabled. Otherwise
    // toolsCurrencyAction stays null, which is why setLabels, the event handler and
    // updateEnabledMenus all null-check it.
    if(mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      toolsMenu.add(toolsCurrencyAction = MDAction.create(mdGUI, "currencies", this));
    }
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
    toolsMenu.add(toolsExpensesVATEditorAction =
        MDAction.create(mdGUI, "tools_exp_vat_editor", this));
    toolsMenu.add(toolsVATTxnsAction =
        MDAction.create(mdGUI, "vat_txns_editor", this));

    // The literal title is temporary. setLabels overwrites it with the xtnsns string, and
    // updateModuleMenus decides whether the menu is visible at all.
    menuBar.add(moduleMenu = new JMenu(" modules "));
    moduleMenu.add(manageExtsAction = MDAction.create(mdGUI, "manage_extensions", "manage_extensions", this));

      menuBar.add(windowMenu = new JMenu(""));
      windowMenu.add(closeWindowAction = MDAction.create(mdGUI, "close_window", false, KeyEvent.VK_W, this));
      windowMenu.add(minimizeWindowAction = MDAction.create(mdGUI, "minimize_window", false, KeyEvent.VK_M, this));
      windowMenu.add(showWelcomeScreenAction = MDAction.create(mdGUI, "show_welcome_screen", true, KeyEvent.VK_1, this));

    menuBar.add(helpMenu = new JMenu(""));
    // The license and register actions are always created, even when they are left out of the
    // menu. setLabels and the event handler dereference them without null checks.
    helpLicenseAction = MDAction.create(mdGUI, "license", this);
    if(getMDGUI().getMain().getSourceInformation().getLicenseWindowEnabled()) {
      helpMenu.add(helpLicenseAction);
    }
    helpMenu.add(helpSupportAction = MDAction.create(mdGUI, "help_support_site", this));
    helpRegisterAction = MDAction.create(mdGUI, "help_reg", this);
    if(!getMDGUI().getMain().getLicenseInfo().isRegistered()) {
      helpMenu.add(helpRegisterAction);
    }
    helpMenu.addSeparator();
    helpMenu.add(helpConsoleAction = MDAction.create(mdGUI, "console_window", this));
    helpMenu.add(helpShowArchiveAction = MDAction.create(mdGUI, "show_archive", this));
    helpMenu.add(helpShowDocsFolderAction = MDAction.create(mdGUI, "show_docs_folder", this));
    // The Python console action gets its own listener instead of this object, so it is handled
    // outside ActionEventHandler and is not relabeled by setLabels.
    helpMenu.add(pythonConsoleAction = MDAction.create(mdGUI, "show_python_console",
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          PythonRunner.showPythonRunner(mdGUI);
        }
      }));
    helpAboutAction = MDAction.create(mdGUI, "about_pelnovia", this);

    // The property has to equal exactly "true" to hide the items. Any Throwable from reading it,
    // such as a SecurityException, leaves the items shown.
    boolean hideQuitMenu = false;
    try {
      hideQuitMenu = System.getProperty("pelnovia.hide_quit_menu", "false").equals("true");
    } catch (Throwable t) {
    }

    // Preferences, quit and about are always created because setLabels and the event handler use
    // them unconditionally. The hide flag only decides whether they are placed in the File and
    // Help menus.
    filePreferencesAction = MDAction.create(mdGUI,"preferences...",false,KeyEvent.VK_COMMA, this);
    fileQuitAction = MDAction.create(mdGUI, "quit", false, KeyEvent.VK_Q, this);

    if (!hideQuitMenu) {
      fileMenu.add(filePreferencesAction);
      fileMenu.add(fileQuitAction);
      helpMenu.addSeparator();
      helpMenu.add(helpAboutAction);
    }

    fileMenu.setMnemonic('F');
    editMenu.setMnemonic('E');
    viewMenu.setMnemonic('V');
    viewMenu.setMnemonic('O');
    acctMenu.setMnemonic('A');
    toolsMenu.setMnemonic('T');
    moduleMenu.setMnemonic('X');
    helpMenu.setMnemonic('H');

    // Must come after every action above has been created, because setLabels calls
    // preferencesUpdated on them without null checks, except for the currency action.
    setLabels();

    // Registering here lets moduleListUpdated rebuild the extension menu whenever Main's module
    // list changes.
    mdGUI.getMain().addModuleListener(this);
    // Bundled extensions are added to the Tools menu only this once. Non-bundled ones go to the
    // module menu, which updateModuleMenus can rebuild again later.
    loadBundledExtensions();
    updateModuleMenus();
    updateEnabledMenus();
    updateWindows();
    updateOpenFilesMenu();

    if (window.shouldSetMenuBar()) {
      attachedToFrame.setJMenuBar(menuBar);
    }

    // Binding Cmd/Ctrl-M and Cmd/Ctrl-S on the root pane with WHEN_IN_FOCUSED_WINDOW makes both
    // shortcuts work anywhere in the frame. This holds even when shouldSetMenuBar is false and no
    // menu bar is installed, and even though save has no menu item.
    attachedToFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_M, PelnoviaGUI.ACCELERATOR_MASK),
           "minimize_window");

    attachedToFrame.getRootPane().getActionMap().put("minimize_window", minimizeWindowAction);

    attachedToFrame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_S, PelnoviaGUI.ACCELERATOR_MASK),
           "save_file");

    attachedToFrame.getRootPane().getActionMap().put("save_file", fileSaveAction);

  }

  /**
   * Never shown. It only serves as the source of the look and feel's standard text-editing actions
   * and their key bindings for addMenuItemForAction.
   */
  private JTextField textField = new JTextField(" ");

  /**
   * Looks up the named editing action on the hidden text field. It scans that field's input map
   * for the first keystroke bound to the same action key and sets it as the action's accelerator.
   * For example, if Ctrl-C maps to copy-to-clipboard, the Copy item shows Ctrl-C. The item's text
   * comes from the string table under key. The method returns null, and adds nothing, when the
   * action is absent.
   */
  private Action addMenuItemForAction(JMenu menu, String actionKey, String key) {
    Action action = textField.getActionMap().get(actionKey);
    if(action == null) return null;
    InputMap inMap = textField.getInputMap();
    KeyStroke[] keys = inMap.allKeys();
    for (int i = 0; keys != null && i < keys.length; i++) {
      Object binding = inMap.get(keys[i]);
      if (binding != null && binding.equals(actionKey))  {
        action.putValue(Action.ACCELERATOR_KEY, keys[i]);
        break;
      }
    }
    menu.add(action).setText(mdGUI.getStr(key));
    return action;
  }

  /**
   * Runs when preferences change, for example the language. It relabels everything, recomputes
   * enabled states, refreshes the undo/redo names and rebuilds the open-files list.
   */
  public void preferencesUpdated() {
    setLabels();
    updateEnabledMenus();
    updateUndoMenu();
    updateOpenFilesMenu();
	}

	/**
	 * Picks the label API by runtime type: Swing menu items (JMenu included) get their label set,
	 * actions get their NAME value, and anything else is cast to an AWT MenuItem. A null target is
	 * ignored, which covers menus or actions that were never created.
	 */
	private void setLabel(Object menu, String key) {
		if(menu == null) return;
	  if(menu instanceof JMenuItem) {
      ((JMenuItem)menu).setLabel(mdGUI.getStr(key));
    } else if(menu instanceof Action) {
      ((Action)menu).putValue(Action.NAME, mdGUI.getStr(key));
    } else {
      ((MenuItem)menu).setLabel(mdGUI.getStr(key));
    }
  }

	/**
	 * Actions not handled here keep the name they were given when created, apart from undo and
	 * redo, whose names come from updateUndoMenu.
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
    // The import action goes through setLabel with a different key from the one it was created
    // with, so its displayed name comes from import_data... after the first relabel.
    setLabel(fileImportMDAction, "import_data...");
    fileExportAction.preferencesUpdated();
    if (toolsCurrencyAction != null) {
      toolsCurrencyAction.preferencesUpdated();
    }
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
		openWebsiteAction.preferencesUpdated();
		setupOnlineAction.preferencesUpdated();
		setupOnlineBPAction.preferencesUpdated();
		showOnlineBPAction.preferencesUpdated();
		sendOnlineBPAction.preferencesUpdated();
		downloadTxnsAction.preferencesUpdated();
		confirmSelectedTxnsAction.preferencesUpdated();
		forgetPasswdsAction.preferencesUpdated();
		closeWindowAction.preferencesUpdated();
		minimizeWindowAction.preferencesUpdated();
    showWelcomeScreenAction.preferencesUpdated();
	}

	/**
	 * Mirrors the shared UndoManager's state: each action is enabled only when the manager can
	 * undo or redo, and its name is the manager's presentation name. This keeps the actions
	 * disabled when UndoManager.undo or redo would throw.
	 */
	void updateUndoMenu() {
    UndoManager um = mdGUI.getUndoManager();
    undoAction.setEnabled(um.canUndo());
    redoAction.setEnabled(um.canRedo());
    undoAction.putValue(Action.NAME, um.getUndoPresentationName());
    redoAction.putValue(Action.NAME, um.getRedoPresentationName());
  }

  /**
   * Wraps one menu event as a Runnable so actionPerformed can run it directly or queue it on the
   * Swing event thread. run tests the event against the actions one after another, and only the
   * first action whose matchesCommand accepts the event is handled.
   */
  class ActionEventHandler
      implements Runnable {

    ActionEvent evt;

    ActionEventHandler(final ActionEvent evt) {
      this.evt = evt;
    }

    public void run() {
      Object src = evt.getSource();
      // Events with no source are dropped before any matching is tried.
      if (src == null) {
        return;
      }
      if (minimizeWindowAction.matchesCommand(evt)) {
        // Failures while iconifying are only logged to stderr, so a refused minimize does not
        // reach the event thread as an exception.
        try {
          if(attachedToFrame != null) {
            attachedToFrame.setState(JFrame.ICONIFIED);
          }
        } catch (Exception e) {
          System.err.println("warning: minising window failed: "+e);
        }
      } else if (fileNewAction.matchesCommand(evt)) {
        mdGUI.newFile(attachedToFrame);
      } else if (fileEncryptionAction.matchesCommand(evt)) {
        new EncryptInfoWin(mdGUI, attachedToFrame).setVisible(true);
      } else if (fileOpenOtherAction.matchesCommand(evt)) {
        mdGUI.openExternalFile(attachedToFrame);
      } else if(fileSaveAction.matchesCommand(evt)) {
        System.err.println("Command-S received, saving file");
        mdGUI.saveCurrentAccount();
      } else if (filePreferencesAction != null && filePreferencesAction.matchesCommand(evt)) {
        mdGUI.editPreferences();
      } else if (editFindAction.matchesCommand(evt)) {
        // Find moves focus into the frame's search field and selects its text. When there is no
        // usable field (null, disabled or read-only), it beeps instead. This is the same condition
        // updateEnabledMenus uses to enable the action.
        JTextField searchField = attachedToFrame.getSearchField();
        if (searchField == null || !searchField.isEnabled() || !searchField.isEditable()) {
          mdGUI.beep();
        } else {
          searchField.requestFocus();
          searchField.selectAll();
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
        // After either import path, the open-files submenu is rebuilt so it lists the account
        // books as they are after the import.
        mdGUI.importFile(attachedToFrame);
        updateOpenFilesMenu();
      } else if (fileImportBackupAction.matchesCommand(evt)) {
        mdGUI.importFile(attachedToFrame);
        updateOpenFilesMenu();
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
      }  else if (toolsExpensesVATEditorAction.matchesCommand(evt)) {
        mdGUI.showVATConfig(attachedToFrame);
      } else if (toolsVATTxnsAction.matchesCommand(evt)) {
        mdGUI.showVATTxns(attachedToFrame);
      } else if (toolsNormalCalcAction.matchesCommand(evt)) {
        mdGUI.showCalculator(attachedToFrame);
      } else if (fileQuitAction.matchesCommand(evt)) {
        mdGUI.exit();
      } else if (helpAboutAction.matchesCommand(evt)) {
        (new AboutWindow(mdGUI, attachedToFrame)).setVisible(true);
      } else if (helpLicenseAction.matchesCommand(evt)) {
        (new LicenseWindow(mdGUI, attachedToFrame)).setVisible(true);
      } else if (helpSupportAction.matchesCommand(evt)) {
        mdGUI.showSupport();
      } else if (helpRegisterAction.matchesCommand(evt)) {
        (new LicenseKeyWindow(mdGUI, attachedToFrame)).setVisible(true);
      } else if (helpConsoleAction.matchesCommand(evt)) {
        ConsoleWindow.showConsoleWindow(mdGUI);
      } else if (helpShowArchiveAction.matchesCommand(evt)) {
        PlatformHelper helper = mdGUI.getMain().getPlatformHelper();
        helper.openDirectory(Common.getArchiveDirectory());
      } else if (helpShowDocsFolderAction.matchesCommand(evt)) {
        PlatformHelper helper = mdGUI.getMain().getPlatformHelper();
        helper.openDirectory(Common.getDocumentsDirectory());
      } else if (manageExtsAction.matchesCommand(evt)) {
        // The dialog is created through an empty anonymous subclass, sized to its preferred size,
        // centered on screen and then shown.
        SecondaryDialog secDialog = new SecondaryDialog(
            mdGUI, attachedToFrame, mdGUI.getStr("manage_extensions")) {};
        secDialog.setContentPane(new ExtensionListView(mdGUI));
        secDialog.setSize(secDialog.getPreferredSize());
        AwtUtil.centerWindow(secDialog);
        secDialog.setVisible(true);
      } else if(downloadAllAction.matchesCommand(evt)) {
        // The download-all request is only scheduled on Main's background thread, so the menu
        // handler returns without waiting for the network sync.
        mdGUI.getMain().getBackgroundThread().scheduleNetSync();
      } else if(viewDBNothing.matchesCommand(evt)) {
        // Each dashboard choice does nothing when the frame has no dashboard.
        Dashboard d = attachedToFrame.getDashboard();
        if(d != null)
          d.showNothing();
      } else if(viewDBNetWorth.matchesCommand(evt)) {
        Dashboard d = attachedToFrame.getDashboard();
        if(d != null)
          d.showNetWorth();
      } else if(viewDBBudget.matchesCommand(evt)) {
        Dashboard d = attachedToFrame.getDashboard();
        if(d != null)
          d.showBudget();
      } else if (undoAction.matchesCommand(evt)) {
        // After an undo or redo, updateUndoMenu runs again so the enabled states and names match
        // the manager's new position.
        mdGUI.getUndoManager().undo();
        updateUndoMenu();
      } else if (redoAction.matchesCommand(evt)) {
        mdGUI.getUndoManager().redo();
        updateUndoMenu();
      } else if (closeWindowAction.matchesCommand(evt)) {
        attachedToFrame.goAway();
      } else if (viewHomeAction.matchesCommand(evt)) {
        mdGUI.selectAccount(mdGUI.getCurrentAccount());
      } else if (minimizeWindowAction.matchesCommand(evt)) {
        attachedToFrame.setState(JFrame.ICONIFIED);
      } else if (showWelcomeScreenAction.matchesCommand(evt)) {
        WelcomeWindow.showWelcomeWindow(mdGUI);
      }
    }
  }

  /**
   * Handle an ActionEvent for the menus.
   */
  public void actionPerformed(final ActionEvent evt) {
    // Menu handling always runs on the Swing event thread: it runs immediately when already there,
    // and otherwise it is queued with invokeLater.
    if (SwingUtilities.isEventDispatchThread()) {
      new ActionEventHandler(evt).run();
    }
    else {
      SwingUtilities.invokeLater(new ActionEventHandler(evt));
    }
  }

  public void goneAway() {
  }

  /**
   * Called when something has changed in the module list
   */
  public void moduleListUpdated() {
    updateModuleMenus();
  }

  /**
   * Rebuilds the open submenu from scratch. Each known account book gets an OpenFileAction, and an
   * entry is disabled when the current book reports itself equal to that entry's wrapper. A
   * separator follows only when at least one book exists, and "open other" is always last. For
   * example, with two books, one of them current, the menu is: enabled entry, disabled entry,
   * separator, open other.
   */
  public void updateOpenFilesMenu() {
    fileOpenMenu.removeAll();

    List<AccountBookWrapper> wrappers = AccountBookUtil.getAccountBooks();
    if (wrappers.size() > 0) {
      AccountBook currentBook = mdGUI.getMain().getCurrentAccountBook();
      for (AccountBookWrapper wrapper : wrappers) {
        OpenFileAction openFileAction = new OpenFileAction(mdGUI, wrapper);
        if(currentBook != null && currentBook.equals(wrapper)) {
          openFileAction.setEnabled(false);
        }
        fileOpenMenu.add(new JMenuItem(openFileAction));
      }
      fileOpenMenu.addSeparator();
    }
    fileOpenMenu.add(fileOpenOtherAction);
  }

  private PelnoviaGUI getMDGUI() {
    return mdGUI;
  }

  /**
   * Opens the module information window for one extension, parented to this frame. The action's
   * label is the module name.
   */
  private class ExtInfoAction
      extends MDAction {
    private FeatureModule ext;

    ExtInfoAction(FeatureModule ext) {
      super(null, ext.getName());
      setLabelString(ext.getName());
      this.ext = ext;
    }

    public void actionPerformed(ActionEvent evt) {
      new ModuleInfoWindow(getMDGUI(), attachedToFrame, ext).setVisible(true);
    }
  }

  /**
   * Uninstalls one module through Main. Any exception is printed with its stack trace only when
   * Main.DEBUG is set, and is always reported in an error dialog prefixed with the localized error
   * string.
   */
  private class DelExtAction
      extends MDAction {
    private FeatureModule ext;

    DelExtAction(FeatureModule ext) {
      super(null, ext.getName());
      this.ext = ext;
    }

    public void actionPerformed(ActionEvent evt) {
      try {
        getMDGUI().getMain().uninstallModule(ext);
      } catch (Exception e) {
        if (Main.DEBUG) {
          e.printStackTrace(System.err);
        }
        mdGUI.showErrorMessage(attachedToFrame, getMDGUI().getStr("error") + ": " + e);
      }
    }
  }

  /**
   * Adds one URIAction per bundled feature to the end of the Tools menu, with a separator placed
   * before the first one only. For example, two bundled features yield a separator, A, B. With
   * none, Tools is left unchanged.
   */
  private void loadBundledExtensions() {
    boolean hasFeatures = false;
    Iterator it = mdGUI.getMain().getFeatureInvokers();
    while (it.hasNext()) {
      FeatureInvoker feature  = (FeatureInvoker) it.next();
      if (!feature.getModule().isBundled())
        continue;
      URIAction action = new URIAction(feature.getURI(),
          feature.getText(), null);
      if (!hasFeatures) {
        toolsMenu.addSeparator();
      }
      toolsMenu.add(action);
      hasFeatures = true;
    }
  }

  /**
   * Rebuilds the module menu from the non-bundled features. The first such feature adds the
   * manage-extensions item and a separator above itself. With no features, the manage item is
   * still shown if extensions are enabled. If neither applies, the menu is hidden, since
   * hasFeatures stays false.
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
        continue;
      URIAction action = new URIAction(feature.getURI(), feature.getText(), null);
      if (!hasFeatures) {
        moduleMenu.add(manageExtsAction);
        moduleMenu.addSeparator();
      }
      moduleMenu.add(action);
      hasFeatures = true;
    }
    if(!hasFeatures && mdGUI.getMain().getSourceInformation().getExtensionsEnabled()) {
      moduleMenu.add(manageExtsAction);
      hasFeatures = true;
    }
    moduleMenu.setVisible(hasFeatures);
  }

  /**
   * Menu action that asks Main to show a fixed URI. The label doubles as the tooltip.
   */
  private class URIAction extends AbstractAction {
    String uri;

    URIAction(String uri, String label, Icon icon) {
      super(label, icon);
      this.uri = uri;
      putValue(Action.SHORT_DESCRIPTION, label);
    }

    public void actionPerformed(ActionEvent e) {
      getMDGUI().getMain().showURL(uri);
    }
  }

  /**
   * Recomputes enabled states from whether Main has a current account. Save and the two
   * calculators are always enabled. Export also requires non-applet mode. Find depends on the
   * search field's state. The two VAT tools additionally need the frame's gen.use_vat preference,
   * which defaults to false. Actions not named here are not changed by this method.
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
    if (toolsCurrencyAction != null) {
      toolsCurrencyAction.setEnabled(fileIsOpen);
    }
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
    if (acct == null) {
      return;
    }
    mdGUI.editAccount(acct, attachedToFrame);
  }

  /**
   * Unlike edit and delete, this passes the frame's selection through even when it is null.
   */
  public void createAccount() {
    mdGUI.createAccount(attachedToFrame.getSelectedAccount(), attachedToFrame);
  }

  public void deleteAccount() {
    Account acct = attachedToFrame.getSelectedAccount();
    if (acct == null) {
      return;
    }
    mdGUI.deleteAccount(acct, attachedToFrame);
  }

  /**
   * Rebuilds the window menu. After clearing, the fixed entries re-added are minimize and
   * show-welcome, followed by a separator and one entry per non-null secondary window that is an
   * AWT Frame. For example, [null, frameA, a non-Frame window, frameC] gives: minimize, welcome,
   * separator, frameA, frameC. It is synchronized because window add/remove notifications and the
   * constructor all call it.
   */
  public synchronized void updateWindows() {
    SecondaryWindow[] wins = mdGUI.getSecondaryWindows();
    windowMenu.removeAll();
    windowTable.clear();
    windowMenu.add(minimizeWindowAction);
    windowMenu.add(showWelcomeScreenAction);
    boolean foundWindow = false;
    for (int i = 0; i < wins.length; i++) {
      if (wins[i] == null || !(wins[i] instanceof Frame)) {
        continue;
      }
      if (!foundWindow) {
        windowMenu.addSeparator();
      }
      foundWindow = true;
      windowMenu.add(new WindowHighlighter((Frame) wins[i]));
    }
  }

  /**
   * Both window notifications ignore which window changed and rebuild the whole list.
   */
  public void windowAdded(final SecondaryWindow win) {
    updateWindows();
  }

  public void windowRemoved(final SecondaryWindow win) {
    updateWindows();
  }

  /**
   * Window-menu entry for one Frame, labeled with the frame's title at the time the entry was
   * built. Choosing it makes the frame visible if it is hidden, brings it to the front and
   * requests focus for it.
   */
  private class WindowHighlighter extends MDAction {

    private Frame win;

    WindowHighlighter(Frame win) {
      super(null, win.getTitle(), null);
      this.win = win;
    }

    public void actionPerformed(ActionEvent evt) {
      if (!win.isVisible()) {
        win.setVisible(true);
      }
      win.toFront();
      win.requestFocusInWindow();
    }
  }

}
