/*
 * Builds and maintains the Swing menu bar for one application window, creating each command as an
 * MDAction and wiring it either to its own callback or to this object's actionPerformed. Commands
 * routed through this object are run on the event dispatch thread by ActionEventHandler, which
 * tests them one by one and calls into the shared PelnoviaGUI with the attached window. The window
 * is held through a weak reference, so it is looked up again on every use and several methods
 * return early once it is gone. After construction, preferencesUpdated, moduleListUpdated and the
 * window callbacks refresh labels, enabled states, the Open submenu, the extensions menu and the
 * window list in place.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.AppDebug;
import com.pelnovia.apps.md.controller.AppSource;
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
import com.pelnovia.apps.md.view.gui.updater.Updater;

import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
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
 * One instance serves one window and reacts to menu commands, preference changes and module list
 * changes; the constructor registers it as a module listener with Main.
 */
public class MainMenu
  implements ActionListener, PreferencesListener, ModuleListener
{
  /**
   * Shared GUI object used for localized strings, preferences, the undo manager and nearly every
   * command's real work.
   */
  private PelnoviaGUI mdGUI;
  /**
   * Weak so the menu alone does not keep the window reachable; every get() may return null, and
   * callers must handle that.
   */
  private final WeakReference<SecondaryFrame> attachedToFrameRef;
  /**
   * Fixed in the constructor from Main's execution mode; only updateEnabledMenus reads it, to keep
   * export disabled in applet mode.
   */
  private boolean appletMode = false;
  private JMenuBar menuBar;
  private JMenu fileMenu;
  private JMenu fileOpenMenu;
  private JMenu editMenu;
  private JMenu viewMenu;
  private JMenu onlineMenu;
  private JMenu acctMenu;
  private JMenu toolsMenu;
  private JMenu moduleMenu;
  private JMenu helpMenu;
  private JMenu debugMenu;
  /**
   * The JMenuItem returned when the source-list toggle was added to the View menu, kept so other
   * code can reach the item itself.
   */
  public JMenuItem viewSourceListItem;
  public MDAction undoAction;
  public MDAction redoAction;
  public MDAction fileNewAction;
  public MDAction fileNewWindowAction;
  public MDAction fileOpenOtherAction;
  public MDAction fileEncryptionAction;
  public MDAction fileSyncingAction;
  public MDAction fileArchiveAction;
  public MDAction fileSaveAction;
  public MDAction fileSaveBackupAction;
  public MDAction filePreferencesAction;
  public MDAction fileQuitAction;
  public MDAction clearRecentFilesAction;
  /**
   * Plain Action rather than MDAction because these are the hidden text field's own editing
   * actions; each is null if that field's action map lacks the key.
   */
  public Action editCutAction;
  public Action editCopyAction;
  public Action editPasteAction;
  public Action editSelectAllAction;
  public MDAction editFindAction;
  public MDAction editAdvancedFindAction;
  public MDAction viewDBBudget;
  public MDAction viewDBNetWorth;
  public MDAction viewDBNothing;
  public MDAction viewHomeAction;
  public MDAction toggleSourceListAction;
  public MDAction acctNewAction;
  public MDAction acctEditAction;
  public MDAction acctAdjustBalanceAction;
  public MDAction acctDeleteAction;
  public MDAction newTxnAction;
  public MDAction reconcileAction;
  public MDAction printChecksAction;
  public MDAction printTxnsAction;
  public MDAction printSetupAction;
  public MDAction setupOnlineAction;
  public MDAction setupOnlineAccountMapAction;
  public MDAction setupOnlineBPAction;
  public MDAction onlineMDPlusAction;
  public MDAction showOnlineBPAction;
  public MDAction sendOnlineBPAction;
  public MDAction downloadTxnsAction;
  public MDAction moneybotKeystrokeAction;
  public MDAction confirmSelectedTxnsAction;
  public MDAction downloadAllAction;
  public MDAction openWebsiteAction;
  public MDAction forgetPasswdsAction;
  public MDAction fileImportMDAction;
  public MDAction fileImportBackupAction;
  public MDAction fileExportAction;
  public MDAction toolsCurrencyAction;
  public MDAction toolsSecuritiesAction;
  public MDAction toolsTranslateCurrencyAction;
  public MDAction toolsRemindersAction;
  public MDAction toolsBudgetAction;
  public MDAction toolsCOAAction;
  public MDAction toolsCategoriesAction;
  public MDAction toolsNormalCalcAction;
  public MDAction toolsLoanCalcAction;
  public MDAction toolsAddressBookAction;
  public MDAction toolsReportsAction;
  public MDAction toolsExpensesVATEditorAction;
  public MDAction toolsVATTxnsAction;
  public MDAction manageExtsAction;
  private JMenu windowMenu;
  public MDAction minimizeWindowAction;
  public MDAction showWelcomeScreenAction;
  public MDAction helpAboutAction;
  public MDAction helpLicenseAction;
  public MDAction helpRegisterAction;
  public MDAction helpCheckForUpdatesAction;
  public MDAction helpConsoleAction;
  public MDAction moneybotAction;
  public MDAction helpSupportAction;
  public MDAction helpShowArchiveAction;
  public MDAction helpShowDocsFolderAction;
  private JMenu debugOFXMenu;
  public MDAction debugResetMenu;
  
  /**
   * Requires a non-null GUI and window. Steps run in a fixed order: create actions and menus with
   * empty titles, set labels, register for module changes, fill the dynamic menus, set enabled
   * states, then install the bar and key bindings on the window.
   */
  public MainMenu(PelnoviaGUI mdGUI, SecondaryFrame window)
  {
    this.mdGUI = mdGUI;
    this.attachedToFrameRef = new WeakReference<>(window);
    this.appletMode = (mdGUI.getMain().getExecutionMode() == Main.EXEC_MODE_APPLET);
    MDStrings strings = MDStrings.getSingleton();
    
    // Undo and redo are created before any menu and added to Edit later; updateUndoMenu replaces
    // their names with the undo manager's presentation names.
    this.undoAction = MDAction.create(null, "undo", "undo", false, 90, this);
    this.redoAction = MDAction.create(null, "redo", "redo", true, 90, this);
    
    this.menuBar = new JMenuBar();
    // Menus start with empty titles; setLabels fills them in once every action exists.
    this.menuBar.add(this.fileMenu = new JMenu(""));
    this.fileMenu.add(this.fileNewAction = MDAction.create(mdGUI, "new...", this));
    this.fileMenu.add(this.newTxnAction = MDAction.create(mdGUI, "new_transaction", false, 78, this));
    // The callback reads the current book at click time and opens its root account in a new window
    // tied to this frame, so it needs a book to be open.
    this.fileMenu.add(this.fileNewWindowAction = MDAction.create(mdGUI, "open_new_window", true, 78, this).callback((evt) ->  mdGUI.selectAccountNewWindow(mdGUI.getCurrentBook().getRootAccount(), attachedToFrame())));
    this.fileMenu.add(this.fileOpenMenu = new JMenu(""));
    // Not added here; updateOpenFilesMenu appends this item to the Open submenu every time it
    // rebuilds that submenu.
    this.fileOpenOtherAction = MDAction.create(mdGUI, "open_other", this);
    this.fileMenu.addSeparator();
    // Not put on the File menu; it is reached through the save_file key binding installed on the
    // window's root pane at the end of the constructor.
    this.fileSaveAction = MDAction.create(mdGUI, "save", false, 83, this);
    this.fileMenu.add(this.fileImportMDAction = MDAction.create(mdGUI, "import", "import_data", this));
    this.fileMenu.add(this.fileExportAction = MDAction.create(mdGUI, "export_data...", this));
    // Actions given their own callback bypass ActionEventHandler and run on whatever thread fires
    // them.
    this.fileMenu.add(this.fileSaveBackupAction = MDAction.create(mdGUI, "save_backup", (evt) ->  mdGUI.saveToBackup(attachedToFrame())));
    this.fileMenu.add(this.fileImportBackupAction = MDAction.create(mdGUI, "import_backup", this));
    this.fileMenu.addSeparator();
    this.fileMenu.add(this.fileEncryptionAction = MDAction.create(mdGUI, "encryption...", this));
    this.fileMenu.add(this.fileSyncingAction = MDAction.create(mdGUI, "syncing...", (evt) ->  mdGUI.getSyncManager().showSyncSettings(mdGUI, attachedToFrame())));
    this.fileMenu.addSeparator();
    this.fileMenu.add(this.printChecksAction = MDAction.create(mdGUI, "print_checks", this));
    this.fileMenu.add(this.printTxnsAction = MDAction.create(mdGUI, "print_transactions", false, 80, this));
    this.fileMenu.add(this.printSetupAction = MDAction.create(mdGUI, "print_page_setup", true, 80, (evt) ->  MDPrinter.createPrinter(mdGUI).showPageSetup()));
    this.menuBar.add(this.editMenu = new JMenu(""));
    this.editMenu.add(this.undoAction);
    this.editMenu.add(this.redoAction);
    this.editMenu.addSeparator();
    // Swing text actions work on the text component that has focus, so borrowing them from a
    // hidden field gives menu items that act on whichever text field is active; a missing action
    // yields null and no item.
    this.editCutAction = addMenuItemForAction(this.editMenu, "cut-to-clipboard", "edit_cut");
    this.editCopyAction = addMenuItemForAction(this.editMenu, "copy-to-clipboard", "edit_copy");
    this.editPasteAction = addMenuItemForAction(this.editMenu, "paste-from-clipboard", "edit_paste");
    this.editMenu.addSeparator();
    this.editSelectAllAction = addMenuItemForAction(this.editMenu, "select-all", "edit_select_all");
    this.editMenu.addSeparator();
    this.editMenu.add(this.editFindAction = MDAction.create(mdGUI, "find...", false, 70, this));
    this.editMenu.add(this.editAdvancedFindAction = MDAction.create(mdGUI, "advanced_search", true, 70, this));
    this.menuBar.add(this.viewMenu = new JMenu(""));
    // The group keeps at most one of the three dashboard radio items selected.
    ButtonGroup dashboards = new ButtonGroup();
    
    // With no stored setting the default "budget" selects the first item; a stored "NetWorth"
    // selects the second because matching ignores case; a value matching none of the three leaves
    // all unselected.
    String dashItem = mdGUI.getPreferences().getSetting("gui.dashboard.item", "budget");
    if (dashItem == null) {
      dashItem = "none";
    }
    // The radio item is built from the action, so clicking it both selects it in the group and
    // fires the action through actionPerformed.
    JRadioButtonMenuItem rbMenuItem = new JRadioButtonMenuItem(this.viewDBBudget = MDAction.create(mdGUI, "db_budget_status", this));
    dashboards.add(rbMenuItem);
    this.viewMenu.add(rbMenuItem);
    if (dashItem.equalsIgnoreCase("budget")) {
      rbMenuItem.setSelected(true);
    }
    dashboards.add(rbMenuItem = new JRadioButtonMenuItem(this.viewDBNetWorth = MDAction.create(mdGUI, "db_networth", this)));
    this.viewMenu.add(rbMenuItem);
    if (dashItem.equalsIgnoreCase("networth")) {
      rbMenuItem.setSelected(true);
    }
    dashboards.add(rbMenuItem = new JRadioButtonMenuItem(this.viewDBNothing = MDAction.create(mdGUI, "db_blank", this)));
    this.viewMenu.add(rbMenuItem);
    if (dashItem.equalsIgnoreCase("none")) {
      rbMenuItem.setSelected(true);
    }
    this.viewMenu.addSeparator();
    // add returns the JMenuItem created for the action, which is kept in viewSourceListItem.
    this.viewSourceListItem = this.viewMenu.add(this.toggleSourceListAction = MDAction.create(mdGUI, "show_source_list", true, 83, this));
    this.viewMenu.addSeparator();
    this.viewMenu.add(this.viewHomeAction = MDAction.create(mdGUI, "summary_page", true, 72, this));
    this.menuBar.add(this.acctMenu = new JMenu(""));
    this.acctMenu.add(this.acctNewAction = MDAction.create(mdGUI, "new_acct...", this));
    this.acctMenu.add(this.acctEditAction = MDAction.create(mdGUI, "edit_acct...", this));
    this.acctMenu.add(this.acctDeleteAction = MDAction.create(mdGUI, "delete_acct...", this));
    this.acctMenu.addSeparator();
    this.acctMenu.add(this.reconcileAction = MDAction.create(mdGUI, "reconcile", false, 66, this));
    // The shortcut is set with the fluent shortcut call instead of the create overload that takes
    // modifier flag and key.
    this.acctMenu.add(this.acctAdjustBalanceAction = MDAction.create(mdGUI, "adjust_acct_balance", null).shortcut(true, false, true, 66));
    this.menuBar.add(this.onlineMenu = new JMenu(""));
    this.onlineMenu.add(this.downloadAllAction = MDAction.create(mdGUI, "online_update_all", true, 68, this));
    this.onlineMenu.addSeparator();
    this.onlineMenu.add(this.openWebsiteAction = MDAction.create(mdGUI, "open_website", true, 79, this));
    this.onlineMenu.add(this.setupOnlineAction = MDAction.create(mdGUI, "olb_setup", this));
    this.onlineMenu.add(this.setupOnlineBPAction = MDAction.create(mdGUI, "olbp_setup", this));
    // Built from a localized string rather than a string key, with its own callback instead of
    // this listener.
    this.onlineMenu.add(this.onlineMDPlusAction = MDAction.make(strings.mdplus_setup).callback((evt) ->  mdGUI.showPelnoviaPlus(attachedToFrame(), false)));
    this.onlineMenu.addSeparator();
    this.onlineMenu.add(this.showOnlineBPAction = MDAction.create(mdGUI, "show_onlbs", this));
    this.onlineMenu.add(this.sendOnlineBPAction = MDAction.create(mdGUI, "send_online_pmt", this));
    this.onlineMenu.addSeparator();
    this.onlineMenu.add(this.downloadTxnsAction = MDAction.create(mdGUI, "online_update", false, 68, this));
    // Starts disabled, and updateEnabledMenus never changes it.
    this.onlineMenu.add(this.setupOnlineAccountMapAction = MDAction.make(strings.match_online_accounts).enabled(false));
    this.onlineMenu.add(this.confirmSelectedTxnsAction = MDAction.create(mdGUI, "online_confirm_sel_txns", false, 10, this));
    this.onlineMenu.addSeparator();
    // Asks first; only a yes answer clears the online manager's authentication cache.
    this.onlineMenu.add(this.forgetPasswdsAction = MDAction.create(mdGUI, "clear_all_auth", (evt) -> 
    {
      if (mdGUI.askQuestion(strings.confirm_clear_all_auth)) {
        mdGUI.getOnlineManager().clearAuthenticationCache();
      }
    }));
    this.menuBar.add(this.toolsMenu = new JMenu(""));
    this.toolsMenu.add(this.toolsCOAAction = MDAction.create(mdGUI, "accounts", true, 65, (evt) ->  mdGUI.showCOA()));
    this.toolsMenu.add(this.toolsCategoriesAction = MDAction.create(mdGUI, "categories", true, 67, (evt) ->  mdGUI.showCategories()));
    // The currency action exists only when multi-currency is enabled; every later use checks it
    // for null.
    if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
      this.toolsMenu.add(this.toolsCurrencyAction = MDAction.create(mdGUI, "currencies", this));
    }
    this.toolsMenu.add(this.toolsSecuritiesAction = MDAction.create(mdGUI, "securities", this));
    this.toolsMenu.addSeparator();
    this.toolsMenu.add(this.toolsRemindersAction = MDAction.create(mdGUI, "reminders...", true, 82, this));
    this.toolsMenu.add(this.toolsBudgetAction = MDAction.create(mdGUI, "budgets...", true, 66, this));
    this.toolsMenu.add(this.toolsAddressBookAction = MDAction.create(mdGUI, "tools_address_book", this));
    this.toolsMenu.add(this.toolsReportsAction = MDAction.create(mdGUI, "graphs_and_reports", true, 71, this));
    this.toolsMenu.addSeparator();
    this.toolsMenu.add(this.toolsTranslateCurrencyAction = MDAction.create(mdGUI, "translate_currencies...", false, 85, this));
    this.toolsMenu.add(this.toolsNormalCalcAction = MDAction.create(mdGUI, "tools_normal_calc", true, 76, this));
    this.toolsMenu.add(this.toolsLoanCalcAction = MDAction.create(mdGUI, "tools_loan_calc", this));
    this.toolsMenu.add(this.toolsExpensesVATEditorAction = MDAction.create(mdGUI, "tools_exp_vat_editor", this));
    this.toolsMenu.add(this.toolsVATTxnsAction = MDAction.create(mdGUI, "vat_txns_editor", this));
    // The placeholder title is replaced by setLabels with the "xtnsns" string.
    this.menuBar.add(this.moduleMenu = new JMenu(" modules "));
    this.moduleMenu.add(this.manageExtsAction = MDAction.create(mdGUI, "manage_extensions", "manage_extensions", this));
    this.menuBar.add(this.windowMenu = new JMenu(""));
    this.windowMenu.add(this.minimizeWindowAction = MDAction.create(mdGUI, "minimize_window", false, 77, this));
    this.windowMenu.add(this.showWelcomeScreenAction = MDAction.create(mdGUI, "show_welcome_screen", true, 49, this));
    // Calls the bot window directly instead of going through ActionEventHandler.
    this.windowMenu.add(this.moneybotAction = MDAction.create(mdGUI, "show_developer_console", true, 50, new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        MoneyBotWindow.showBotView(mdGUI);
      }
    }));
    this.windowMenu.addSeparator();
    this.menuBar.add(this.helpMenu = new JMenu(""));
    // Created even when hidden so setLabels and ActionEventHandler can use it; it is added only
    // when the source information allows a license window.
    this.helpLicenseAction = MDAction.create(mdGUI, "license", this);
    if (this.mdGUI.getMain().getSourceInformation().getLicenseWindowEnabled()) {
      this.helpMenu.add(this.helpLicenseAction);
    }
    this.helpMenu.add(this.helpSupportAction = MDAction.create(mdGUI, "help_support_site", this));
    this.helpRegisterAction = MDAction.create(mdGUI, "help_reg", this);
    this.helpCheckForUpdatesAction = MDAction.make(strings.check_for_updates).callback((evt) ->  new Updater(mdGUI).checkForUpdatesNow());
    // A null AppSource counts as allowing both the register item and the update-check item.
    AppSource appSource = mdGUI.getMain().getSourceInformation();
    if ((appSource == null) || (appSource.getActivateLicenseActionAvailable())) {
      this.helpMenu.add(this.helpRegisterAction);
    }
    if ((appSource == null) || (appSource.getUpdatesEnabled())) {
      this.helpMenu.add(this.helpCheckForUpdatesAction);
    }
    this.helpMenu.addSeparator();
    this.helpMenu.add(this.helpConsoleAction = MDAction.create(mdGUI, "console_window", this));
    this.helpMenu.add(this.helpShowArchiveAction = MDAction.create(mdGUI, "show_archive", this));
    this.helpMenu.add(this.helpShowDocsFolderAction = MDAction.create(mdGUI, "show_docs_folder", this));
    this.helpAboutAction = MDAction.create(mdGUI, "about_pelnovia", this);
    // Hiding is off unless the property is set; reading it can throw under a restrictive security
    // manager, so any failure keeps the default.
    boolean hideQuitMenu = false;
    try
    {
      // Only the exact string "true" hides the items; "TRUE" or "yes" leave them shown.
      hideQuitMenu = System.getProperty("pelnovia.hide_quit_menu", "false").equals("true");
    } catch (Throwable ignored) {}
    // Created whether or not they are shown, because setLabels and ActionEventHandler dereference
    // them.
    this.filePreferencesAction = MDAction.create(mdGUI, "preferences...", false, 44, this);
    this.fileQuitAction = MDAction.create(mdGUI, "quit", false, 81, this);
    
    // When hidden, Preferences, Quit and About are all left off the menus.
    if (!hideQuitMenu)
    {
      this.fileMenu.add(this.filePreferencesAction);
      this.fileMenu.add(this.fileQuitAction);
      this.helpMenu.addSeparator();
      this.helpMenu.add(this.helpAboutAction);
    }
    this.moneybotKeystrokeAction = MDAction.create(mdGUI, "show_developer_console", true, 50, evt -> MoneyBotWindow.showBotView(mdGUI));
    
    this.fileMenu.setMnemonic(KeyEvent.VK_F);
    this.editMenu.setMnemonic(KeyEvent.VK_E);
    this.viewMenu.setMnemonic(KeyEvent.VK_V);
    this.viewMenu.setMnemonic(KeyEvent.VK_O);
    this.acctMenu.setMnemonic(KeyEvent.VK_A);
    this.toolsMenu.setMnemonic(KeyEvent.VK_T);
    this.moduleMenu.setMnemonic(KeyEvent.VK_X);
    
    this.helpMenu.setMnemonic(KeyEvent.VK_H);
    
    // Must run after every action field used in setLabels has been created, since most are
    // dereferenced without a null check.
    setLabels();
    
    // Registering before updateModuleMenus means later module changes rebuild the extensions menu
    // through moduleListUpdated.
    mdGUI.getMain().addModuleListener(this);
    // Bundled features go into Tools once, here; non-bundled ones go into the extensions menu,
    // which is rebuilt on each module change.
    loadBundledExtensions();
    updateModuleMenus();
    
    updateEnabledMenus();
    updateWindows();
    updateOpenFilesMenu();
    
    // The window decides whether the bar is installed; the key bindings below are added either
    // way.
    if (window.shouldSetMenuBar()) {
      window.setJMenuBar(this.menuBar);
    }
    // WHEN_IN_FOCUSED_WINDOW lets the shortcut fire from any component in the window, even if the
    // menu bar was not installed; the action map entry must use the same string as the input map
    // entry.
    window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_M, PelnoviaGUI.ACCELERATOR_MASK), "minimize_window");
    
    window.getRootPane().getActionMap().put("minimize_window", this.minimizeWindowAction);
    
    // This binding is the only way save is reached, since the save action is on no menu.
    window.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_S, PelnoviaGUI.ACCELERATOR_MASK), "save_file");
    window.getRootPane().getActionMap().put("save_file", this.fileSaveAction);
  }
  
  /**
   * Hidden field whose action and input maps supply the edit actions; instance field initializers
   * run before the constructor body, so it exists when addMenuItemForAction is first called.
   */
  private JTextField textField = new JTextField(" ");
  
  /**
   * Returns null once the window has been collected.
   */
  private SecondaryFrame attachedToFrame() { return this.attachedToFrameRef.get(); }
  
  /**
   * Looks up the field's action by name, uses the first keystroke the field's input map binds to
   * that name as the action's accelerator, adds the item to the menu with a localized label and
   * returns the action; returns null and adds nothing when the field has no such action.
   */
  private Action addMenuItemForAction(JMenu menu, String actionKey, String key) {
    Action action = this.textField.getActionMap().get(actionKey);
    if (action == null) {
      return null;
    }
    InputMap inMap = this.textField.getInputMap();
    // allKeys also returns bindings from parent input maps, which is where a text field's default
    // editing keys come from.
    KeyStroke[] keys = inMap.allKeys();
    // Stops at the first match, so an action bound to several keystrokes shows only one as its
    // accelerator.
    for (int i = 0; (keys != null) && (i < keys.length); i++) {
      Object binding = inMap.get(keys[i]);
      if ((binding != null) && (binding.equals(actionKey))) {
        action.putValue("AcceleratorKey", keys[i]);
        break;
      }
    }
    // The item text is overwritten with the localized string instead of the action's own name.
    menu.add(action).setText(this.mdGUI.getStr(key));
    return action;
  }
  
  /**
   * Refreshes every preference-dependent part: labels, enabled states, undo and redo names, and
   * the Open submenu.
   */
  public void preferencesUpdated() {
    setLabels();
    updateEnabledMenus();
    updateUndoMenu();
    updateOpenFilesMenu();
  }
  
  /**
   * Sets a localized label on a Swing menu item, an Action or an AWT MenuItem; null is ignored so
   * optional items pass through, while any other type fails at the final cast.
   */
  private void setLabel(Object menu, String key) {
    if (menu == null) {
      return;
    }
    // JMenu extends JMenuItem, so menus take this branch; for an Action, setting "Name" changes
    // the text of every item built from it.
    if ((menu instanceof JMenuItem)) {
      ((JMenuItem)menu).setLabel(this.mdGUI.getStr(key));
    } else if ((menu instanceof Action)) {
      ((Action)menu).putValue("Name", this.mdGUI.getStr(key));
    } else {
      ((MenuItem)menu).setLabel(this.mdGUI.getStr(key));
    }
  }
  
  /**
   * Top-level menus, the Open submenu, the import action and the extensions menu get explicit
   * string keys; the other actions relabel themselves through their own preferencesUpdated.
   */
  private void setLabels()
  {
    setLabel(this.fileMenu, "file");
    setLabel(this.editMenu, "edit");
    setLabel(this.viewMenu, "view");
    setLabel(this.onlineMenu, "online_menu");
    setLabel(this.acctMenu, "account");
    setLabel(this.toolsMenu, "tools");
    setLabel(this.helpMenu, "help");
    setLabel(this.windowMenu, "window_menu");
    
    this.fileNewAction.preferencesUpdated();
    setLabel(this.fileOpenMenu, "open");
    this.fileEncryptionAction.preferencesUpdated();
    this.fileSyncingAction.preferencesUpdated();
    this.fileSaveAction.preferencesUpdated();
    
    this.filePreferencesAction.preferencesUpdated();
    this.fileQuitAction.preferencesUpdated();
    
    this.viewDBBudget.getTargetObject();
    this.viewDBBudget.preferencesUpdated();
    this.viewDBNetWorth.preferencesUpdated();
    this.viewDBNothing.preferencesUpdated();
    this.viewHomeAction.preferencesUpdated();
    this.toggleSourceListAction.preferencesUpdated();
    this.acctNewAction.preferencesUpdated();
    this.acctEditAction.preferencesUpdated();
    this.acctDeleteAction.preferencesUpdated();
    
    setLabel(this.fileImportMDAction, "import_data...");
    this.fileExportAction.preferencesUpdated();
    // only created when multi-currency support is enabled
    if (this.toolsCurrencyAction != null) {
      this.toolsCurrencyAction.preferencesUpdated();
    }
    this.toolsSecuritiesAction.preferencesUpdated();
    this.toolsTranslateCurrencyAction.preferencesUpdated();
    this.toolsRemindersAction.preferencesUpdated();
    this.toolsBudgetAction.preferencesUpdated();
    this.toolsCOAAction.preferencesUpdated();
    this.toolsCategoriesAction.preferencesUpdated();
    this.toolsNormalCalcAction.preferencesUpdated();
    this.toolsLoanCalcAction.preferencesUpdated();
    this.toolsAddressBookAction.preferencesUpdated();
    this.toolsExpensesVATEditorAction.preferencesUpdated();
    this.toolsVATTxnsAction.preferencesUpdated();
    
    this.helpAboutAction.preferencesUpdated();
    this.helpLicenseAction.preferencesUpdated();
    this.helpSupportAction.preferencesUpdated();
    this.helpRegisterAction.preferencesUpdated();
    this.helpConsoleAction.preferencesUpdated();
    this.helpShowArchiveAction.preferencesUpdated();
    this.helpShowDocsFolderAction.preferencesUpdated();
    
    setLabel(this.moduleMenu, "xtnsns");
    this.manageExtsAction.preferencesUpdated();
    this.newTxnAction.preferencesUpdated();
    this.reconcileAction.preferencesUpdated();
    this.printChecksAction.preferencesUpdated();
    this.printTxnsAction.preferencesUpdated();
    this.printSetupAction.preferencesUpdated();
    this.openWebsiteAction.preferencesUpdated();
    this.setupOnlineAction.preferencesUpdated();
    this.setupOnlineBPAction.preferencesUpdated();
    this.showOnlineBPAction.preferencesUpdated();
    this.sendOnlineBPAction.preferencesUpdated();
    this.downloadTxnsAction.preferencesUpdated();
    this.moneybotKeystrokeAction.preferencesUpdated();
    this.confirmSelectedTxnsAction.preferencesUpdated();
    this.forgetPasswdsAction.preferencesUpdated();
    this.minimizeWindowAction.preferencesUpdated();
    this.showWelcomeScreenAction.preferencesUpdated();
    this.moneybotAction.preferencesUpdated();
  }
  
  /**
   * Takes enabled state and display names from the GUI's undo manager, so the menu shows what the
   * next undo or redo would do; it runs after each undo or redo and on preference changes.
   */
  void updateUndoMenu()
  {
    UndoManager undoManager = this.mdGUI.getUndoManager();
    this.undoAction.setEnabled(undoManager.canUndo());
    this.redoAction.setEnabled(undoManager.canRedo());
    this.undoAction.putValue("Name", undoManager.getUndoPresentationName());
    this.redoAction.putValue("Name", undoManager.getRedoPresentationName());
  }
  
  /**
   * Carries one event to the event dispatch thread; run tests the actions in a fixed order and
   * only the first one whose command matches the event is handled.
   */
  class ActionEventHandler
    implements Runnable
  {
    ActionEvent evt;
    
    ActionEventHandler(ActionEvent evt)
    {
      this.evt = evt;
    }
    
    public void run()
    {
      Object src = this.evt.getSource();
      // Read once per event and possibly null; a few branches check it, most pass it straight to
      // the GUI.
      SecondaryFrame attachedToFrame = MainMenu.this.attachedToFrameRef.get();
      // Events with no source are dropped before any matching.
      if (src == null) {
        return;
      }
      
      // Failures while minimizing are caught and logged to standard error instead of propagating.
      if (MainMenu.this.minimizeWindowAction.matchesCommand(this.evt))
      {
        try
        {
          if (attachedToFrame != null) {
            attachedToFrame.setState(1);
          }
        } catch (Exception e) {
          System.err.println("warning: minimising window failed: " + e);
        }
      }
      else if (MainMenu.this.fileNewAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.newFile(attachedToFrame);
      }
      else if (MainMenu.this.fileEncryptionAction.matchesCommand(this.evt))
      {
        new EncryptInfoWin(MainMenu.this.mdGUI, attachedToFrame).setVisible(true);
      }
      else if (MainMenu.this.fileOpenOtherAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.openExternalFile(attachedToFrame);
      }
      else if (MainMenu.this.fileSaveAction.matchesCommand(this.evt))
      {
        AppDebug.ALL.log("Command - S received, saving changes");
        MainMenu.this.mdGUI.saveCurrentAccount();
      }
      else if ((MainMenu.this.filePreferencesAction != null) && (MainMenu.this.filePreferencesAction.matchesCommand(this.evt)))
      {
        MainMenu.this.mdGUI.editPreferences();
      }
      else if (MainMenu.this.editFindAction.matchesCommand(this.evt))
      {
        // Focuses and selects the search field only when it exists, is enabled and is editable,
        // the same test updateEnabledMenus uses; otherwise the GUI beeps.
        JTextField searchField = attachedToFrame.getSearchField();
        if ((searchField != null) && (searchField.isEnabled()) && (searchField.isEditable()))
        {
          searchField.requestFocus();
          searchField.selectAll();
        }
        else
        {
          MainMenu.this.mdGUI.beep();
        }
      }
      else if (MainMenu.this.editAdvancedFindAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.showSearch();
      }
      else if (MainMenu.this.acctNewAction.matchesCommand(this.evt))
      {
        MainMenu.this.createAccount();
      }
      else if (MainMenu.this.acctEditAction.matchesCommand(this.evt))
      {
        MainMenu.this.editAccount();
      }
      else if (MainMenu.this.acctDeleteAction.matchesCommand(this.evt))
      {
        MainMenu.this.deleteAccount();
      }
      else if (MainMenu.this.fileImportMDAction.matchesCommand(this.evt))
      {
        // Importing can change the set of known books, so the Open submenu is rebuilt right after.
        MainMenu.this.mdGUI.importFile(attachedToFrame);
        MainMenu.this.updateOpenFilesMenu();
      }
      else if (MainMenu.this.fileImportBackupAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.openBackup(attachedToFrame);
      }
      else if (MainMenu.this.fileExportAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.exportFile(attachedToFrame);
      }
      else if ((MainMenu.this.toolsCurrencyAction != null) && (MainMenu.this.toolsCurrencyAction.matchesCommand(this.evt)))
      {
        MainMenu.this.mdGUI.editCurrencies(attachedToFrame);
      }
      else if (MainMenu.this.toolsSecuritiesAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.editSecurities(attachedToFrame);
      }
      else if (MainMenu.this.toolsTranslateCurrencyAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.translateCurrencies(attachedToFrame);
      }
      else if (MainMenu.this.toolsRemindersAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.showReminders(attachedToFrame);
      }
      else if (MainMenu.this.toolsBudgetAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.showBudgetTool();
      }
      else if (MainMenu.this.toolsLoanCalcAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.showLoanTools();
      }
      else if (MainMenu.this.toolsAddressBookAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.showAddressBook(attachedToFrame);
      }
      else if (MainMenu.this.toolsReportsAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.showReports(attachedToFrame);
      }
      else if (MainMenu.this.toolsExpensesVATEditorAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.showVATConfig(attachedToFrame);
      }
      else if (MainMenu.this.toolsVATTxnsAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.showVATTxns(attachedToFrame);
      }
      else if (MainMenu.this.toolsNormalCalcAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.showCalculator(attachedToFrame);
      }
      else if (MainMenu.this.fileQuitAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.exit();
      }
      else if (MainMenu.this.helpAboutAction.matchesCommand(this.evt))
      {
        new AboutWindow(MainMenu.this.mdGUI, attachedToFrame).setVisible(true);
      }
      else if (MainMenu.this.helpLicenseAction.matchesCommand(this.evt))
      {
        new LicenseWindow(MainMenu.this.mdGUI, attachedToFrame).setVisible(true);
      }
      else if (MainMenu.this.helpSupportAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.showSupport();
      }
      else if (MainMenu.this.helpRegisterAction.matchesCommand(this.evt))
      {
        new LicenseKeyWindow(MainMenu.this.mdGUI, attachedToFrame).setVisible(true);
      }
      else if (MainMenu.this.helpConsoleAction.matchesCommand(this.evt))
      {
        ConsoleWindow.showConsoleWindow(MainMenu.this.mdGUI);
      }
      else if (MainMenu.this.helpShowArchiveAction.matchesCommand(this.evt))
      {
        // Opens the backup directory that FileUtils derives from the current preferences, using
        // the platform helper.
        PlatformHelper helper = MainMenu.this.mdGUI.getMain().getPlatformHelper();
        helper.openDirectory(FileUtils.getBackupDir(MainMenu.this.mdGUI.getPreferences()));
      }
      else if (MainMenu.this.helpShowDocsFolderAction.matchesCommand(this.evt))
      {
        PlatformHelper helper = MainMenu.this.mdGUI.getMain().getPlatformHelper();
        helper.openDirectory(Common.getDocumentsDirectory());
      }
      else if (MainMenu.this.manageExtsAction.matchesCommand(this.evt))
      {
        ExtensionsWindow.showYourself(MainMenu.this.mdGUI);
      }
      else if (MainMenu.this.downloadAllAction.matchesCommand(this.evt))
      {
        // Only schedules a network sync on Main's background thread; the download itself happens
        // there.
        MainMenu.this.mdGUI.getMain().getBackgroundThread().scheduleNetSync();
      }
      else if (MainMenu.this.viewDBNothing.matchesCommand(this.evt))
      {
        // A window without a dashboard returns null here, and the selection is then ignored.
        Dashboard dashboard = attachedToFrame.getDashboard();
        if (dashboard != null) dashboard.showNothing();
      }
      else if (MainMenu.this.viewDBNetWorth.matchesCommand(this.evt))
      {
        Dashboard dashboard = attachedToFrame.getDashboard();
        if (dashboard != null) dashboard.showNetWorth();
      }
      else if (MainMenu.this.viewDBBudget.matchesCommand(this.evt))
      {
        Dashboard dashboard = attachedToFrame.getDashboard();
        if (dashboard != null) dashboard.showBudget();
      }
      else if (MainMenu.this.undoAction.matchesCommand(this.evt))
      {
        // The names and enabled state are refreshed after each undo because both depend on what is
        // left on the undo manager.
        MainMenu.this.mdGUI.getUndoManager().undo();
        MainMenu.this.updateUndoMenu();
      }
      else if (MainMenu.this.redoAction.matchesCommand(this.evt))
      {
        MainMenu.this.mdGUI.getUndoManager().redo();
        MainMenu.this.updateUndoMenu();
      }
      else if (MainMenu.this.viewHomeAction.matchesCommand(this.evt))
      {
        // Selecting the current account again brings the view back to it.
        MainMenu.this.mdGUI.selectAccount(MainMenu.this.mdGUI.getCurrentAccount());
      }
      else if (MainMenu.this.minimizeWindowAction.matchesCommand(this.evt))
      {
        attachedToFrame.setState(1);
      }
      else if (MainMenu.this.showWelcomeScreenAction.matchesCommand(this.evt))
      {
        WelcomeWindow.showWelcomeWindow(MainMenu.this.mdGUI);
      }
    }
  }
  
  /**
   * Menu work touches Swing, so it runs at once when already on the event dispatch thread and
   * otherwise is posted there with invokeLater; each event gets its own handler.
   */
  public void actionPerformed(ActionEvent evt)
  {
    if (SwingUtilities.isEventDispatchThread()) {
      new ActionEventHandler(evt).run();
    }
    else {
      SwingUtilities.invokeLater(new ActionEventHandler(evt));
    }
  }
  
  /**
   * Takes no action for this listener callback.
   */
  public void goneAway() {}
  
  /**
   * Rebuilds the extensions menu whenever Main reports a change to the module list.
   */
  public void moduleListUpdated()
  {
    updateModuleMenus();
  }
  
  /**
   * Rebuilds the Open submenu from scratch: internal books, a separator only when both lists are
   * non-empty, external books, a trailing separator when either is non-empty, then Open Other.
   * With two internal and no external books that gives two items, one separator and Open Other;
   * with none, only Open Other. The book already open is listed but disabled.
   */
  public void updateOpenFilesMenu() {
    this.fileOpenMenu.removeAll();
    List<AccountBook> internalFiles = AccountBookUtil.getInternalAccountBooks();
    List<AccountBook> externalFiles = AccountBookUtil.getExternalAccountBooks();
    AccountBook currentBook = this.mdGUI.getMain().getCurrentAccountBook();
    
    for (AccountBook book : internalFiles) {
      OpenFileAction openFileAction = new OpenFileAction(this.mdGUI, book);
      if ((currentBook != null) && (currentBook.equals(book))) {
        openFileAction.setEnabled(false);
      }
      this.fileOpenMenu.add(new JMenuItem(openFileAction));
    }
    
    if ((!internalFiles.isEmpty()) && (!externalFiles.isEmpty())) {
      this.fileOpenMenu.addSeparator();
    }
    
    for (AccountBook book : externalFiles) {
      OpenFileAction openFileAction = new OpenFileAction(this.mdGUI, book);
      if ((currentBook != null) && (currentBook.equals(book))) {
        openFileAction.setEnabled(false);
      }
      this.fileOpenMenu.add(new JMenuItem(openFileAction));
    }
    
    if ((!internalFiles.isEmpty()) || (!externalFiles.isEmpty()))
    {
      this.fileOpenMenu.addSeparator();
    }
    
    this.fileOpenMenu.add(this.fileOpenOtherAction);
  }
  
  /**
   * Opens an info window for one module, labelled with the module's name; it does nothing once the
   * window is gone.
   */
  private class ExtInfoAction
    extends MDAction
  {
    private FeatureModule ext;
    
    ExtInfoAction(FeatureModule ext)
    {
      super(null, ext.getName());
      setLabelString(ext.getName());
      this.ext = ext;
    }
    
    public void actionPerformed(ActionEvent evt)
    {
      SecondaryFrame attachedToFrame;
      if ((attachedToFrame = MainMenu.this.attachedToFrameRef.get()) != null) {
        new ModuleInfoWindow(MainMenu.this.mdGUI, attachedToFrame, this.ext).setVisible(true);
      }
    }
  }
  
  /**
   * Uninstalls one module through Main; any failure is shown as a localized error message on the
   * attached window, with the stack trace printed only when Main.DEBUG is set.
   */
  private class DelExtAction
    extends MDAction
  {
    private FeatureModule ext;
    
    DelExtAction(FeatureModule ext)
    {
      super(null, ext.getName());
      this.ext = ext;
    }
    
    public void actionPerformed(ActionEvent evt)
    {
      try
      {
        MainMenu.this.mdGUI.getMain().uninstallModule(this.ext);
      }
      catch (Exception e)
      {
        if (Main.DEBUG) e.printStackTrace(System.err);
        MainMenu.this.mdGUI.showErrorMessage(MainMenu.this.attachedToFrameRef.get(), MainMenu.this.mdGUI.getStr("error") + ": " + e);
      }
    }
  }
  
  /**
   * Adds one Tools item for each bundled feature invoker, with a separator before the first one
   * only; it runs once, from the constructor.
   */
  private void loadBundledExtensions() {
    boolean hasFeatures = false;
    
    for (Iterator it = this.mdGUI.getMain().getFeatureInvokers(); it.hasNext();) {
      FeatureInvoker feature = (FeatureInvoker)it.next();
      
      if (feature.getModule().isBundled())
      {
        URIAction action = new URIAction(feature.getURI(), feature.getText(), null);
        
        if (!hasFeatures) this.toolsMenu.addSeparator();
        this.toolsMenu.add(action);
        hasFeatures = true;
      }
    }
  }
  
  /**
   * Rebuilds the extensions menu from non-bundled feature invokers, putting Manage Extensions and
   * a separator before the first. With no such features, Manage Extensions alone is shown if the
   * source allows extensions; otherwise the menu is hidden. For example, no extension modules and
   * extensions disabled leave the menu empty and invisible.
   */
  private void updateModuleMenus()
  {
    // Guards against a call before the menu is created.
    if (this.moduleMenu == null) return;
    this.moduleMenu.removeAll();
    boolean hasFeatures = false;
    
    for (Iterator it = this.mdGUI.getMain().getFeatureInvokers(); it.hasNext();) {
      FeatureInvoker feature = (FeatureInvoker)it.next();
      
      if (!feature.getModule().isBundled())
      {
        URIAction action = new URIAction(feature.getURI(), feature.getText(), null);
        
        if (!hasFeatures) {
          this.moduleMenu.add(this.manageExtsAction);
          this.moduleMenu.addSeparator();
        }
        this.moduleMenu.add(action);
        hasFeatures = true;
      }
    }
    
    if ((!hasFeatures) && (this.mdGUI.getMain().getSourceInformation().getExtensionsEnabled()))
    {
      this.moduleMenu.add(this.manageExtsAction);
      hasFeatures = true;
    }
    
    this.moduleMenu.setVisible(hasFeatures);
  }
  
  /**
   * Menu action that hands its URI to Main.showURL; the label is also used as the tooltip.
   */
  private class URIAction extends AbstractAction
  {
    String uri;
    
    URIAction(String uri, String label, Icon icon) {
      super(label, icon);
      this.uri = uri;
      putValue("ShortDescription", label);
    }
    
    public void actionPerformed(ActionEvent evt)
    {
      MainMenu.this.mdGUI.getMain().showURL(this.uri);
    }
  }
  
  /**
   * Returns early once the window is gone. Most commands are enabled only while Main has a current
   * account; save and both calculators are always enabled, find depends on the search field,
   * export also needs non-applet mode, and both VAT tools also need the gen.use_vat preference.
   */
  void updateEnabledMenus()
  {
    SecondaryFrame attachedToFrame;
    if ((attachedToFrame = this.attachedToFrameRef.get()) == null) return;
    boolean fileIsOpen = this.mdGUI.getMain().getCurrentAccount() != null;
    
    JTextField searchField = attachedToFrame.getSearchField();
    this.fileEncryptionAction.setEnabled(fileIsOpen);
    this.fileSyncingAction.setEnabled(fileIsOpen);
    this.fileSaveAction.setEnabled(true);
    this.editFindAction.setEnabled((searchField != null) && (searchField.isEnabled()) && (searchField.isEditable()));
    
    this.viewDBBudget.setEnabled(fileIsOpen);
    this.viewDBNothing.setEnabled(fileIsOpen);
    this.viewDBNetWorth.setEnabled(fileIsOpen);
    this.viewHomeAction.setEnabled(fileIsOpen);
    this.toggleSourceListAction.setEnabled(fileIsOpen);
    this.acctNewAction.setEnabled(fileIsOpen);
    this.acctEditAction.setEnabled(fileIsOpen);
    this.acctDeleteAction.setEnabled(fileIsOpen);
    this.downloadAllAction.setEnabled(fileIsOpen);
    this.fileExportAction.setEnabled((this.appletMode == false) && (fileIsOpen));
    this.toolsLoanCalcAction.setEnabled(true);
    this.toolsNormalCalcAction.setEnabled(true);
    this.toolsRemindersAction.setEnabled(fileIsOpen);
    this.toolsBudgetAction.setEnabled(fileIsOpen);
    this.toolsTranslateCurrencyAction.setEnabled(fileIsOpen);
    if (this.toolsCurrencyAction != null) {
      this.toolsCurrencyAction.setEnabled(fileIsOpen);
    }
    this.toolsSecuritiesAction.setEnabled(fileIsOpen);
    this.toolsCOAAction.setEnabled(fileIsOpen);
    this.toolsCategoriesAction.setEnabled(fileIsOpen);
    this.toolsAddressBookAction.setEnabled(fileIsOpen);
    this.toolsReportsAction.setEnabled(fileIsOpen);
    this.toolsExpensesVATEditorAction.setEnabled((fileIsOpen) && (attachedToFrame.prefs.getBoolSetting("gen.use_vat", false)));
    this.toolsVATTxnsAction.setEnabled((fileIsOpen) && (attachedToFrame.prefs.getBoolSetting("gen.use_vat", false)));
  }
  
  /**
   * Does nothing unless the window is still alive and has a selected account; the actual editing
   * is done by the GUI.
   */
  public void editAccount()
  {
    SecondaryFrame attachedToFrame;
    
    if ((attachedToFrame = this.attachedToFrameRef.get()) == null) {
      return;
    }
    
    Account acct = attachedToFrame.getSelectedAccount();
    if (acct == null) {
      return;
    }
    
    this.mdGUI.editAccount(acct, attachedToFrame);
  }
  
  /**
   * Unlike edit and delete, the selected account may be null here and is passed through to the GUI
   * as is.
   */
  public void createAccount()
  {
    SecondaryFrame attachedToFrame;
    
    if ((attachedToFrame = this.attachedToFrameRef.get()) == null) {
      return;
    }
    
    this.mdGUI.createAccount(attachedToFrame.getSelectedAccount(), attachedToFrame);
  }
  
  /**
   * Same guards as editAccount: no live window or no selected account means a silent return.
   */
  public void deleteAccount()
  {
    SecondaryFrame attachedToFrame;
    
    if ((attachedToFrame = this.attachedToFrameRef.get()) == null) {
      return;
    }
    
    Account acct = attachedToFrame.getSelectedAccount();
    if (acct == null) {
      return;
    }
    
    this.mdGUI.deleteAccount(acct, attachedToFrame);
  }
  
  /**
   * Brings the window-list items in line with the GUI's current secondary windows. For example,
   * with items for A and B and live windows B and C, A's item is removed, B's is kept and an item
   * for C is appended. Synchronized so overlapping calls do not interleave their menu edits.
   */
  public synchronized void updateWindows()
  {
    List<SecondaryWindow> wins = this.mdGUI.getSecondaryWindows();
    List<Frame> menuWins = new ArrayList<>();
    
    // Walks backwards so removing an item does not shift the items still to be visited.
    for (int i = this.windowMenu.getItemCount() - 1; i >= 0; i--) { JMenuItem menuItem;
      if ((menuItem = this.windowMenu.getItem(i)) != null) {
        Action windowMenuAction;
        // Only window-list items are considered; fixed items such as Minimize and the separator
        // stay untouched.
        if (((windowMenuAction = menuItem.getAction()) instanceof WindowHighlighter)) {
          Frame win;
          // An item whose frame was collected or is no longer among the GUI's windows is removed;
          // the others are recorded as already present.
          if (((win = ((WindowHighlighter)windowMenuAction).winRef.get()) != null) && (wins.contains(win))) {
            menuWins.add(win);
          } else
            this.windowMenu.remove(menuItem);
        }
      }
    }
    // Only windows that are AWT Frames get an item; other secondary windows are skipped.
    for (SecondaryWindow win : wins) {
      if ((win != null) && (
        ((win instanceof Frame)) && (!menuWins.contains(win)))) {
        this.windowMenu.add(new WindowHighlighter((Frame)win));
      }
    }
  }
  
  /**
   * Both window callbacks simply redo the full reconciliation.
   */
  public void windowAdded(SecondaryWindow win) { updateWindows(); }
  
  public void windowRemoved(SecondaryWindow win) { updateWindows(); }
  
  /**
   * Window-list action holding its frame weakly, so a closed window can be collected even while
   * its item is still on the menu; the label is the frame's title when the item was created.
   */
  private static class WindowHighlighter extends MDAction {
    private final WeakReference<Frame> winRef;
    
    WindowHighlighter(Frame win) {
      super(null, win.getTitle(), null);
      this.winRef = new WeakReference<>(win);
    }
    
    /**
     * Shows the frame if hidden, brings it forward and asks for focus; once the frame has been
     * collected it does nothing.
     */
    public void actionPerformed(ActionEvent evt)
    {
      Frame win;
      if ((win = this.winRef.get()) != null) {
        if (!win.isVisible()) {
          win.setVisible(true);
        }
        win.toFront();
        win.requestFocusInWindow();
      }
    }
  }
}
