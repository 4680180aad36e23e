/*
 * Acts as the desktop application's central controller: it loads theme, fonts and preferences,
 * starts the GUI on the Swing event thread, and sends requests to open files, import data, or show
 * accounts, transactions, budgets, reports and reminders to a suitable window. Every secondary
 * window registers in secondaryWindows, and several single-instance tool windows are also held in
 * fields that secondaryWindowFinished clears when they close. When the last main frame closes
 * outside a file switch, shutdownApp runs. dataFileOpened tears down the previous file's helpers
 * and windows before wiring up a new book. Many entry points re-post themselves to the event
 * thread when called from another thread.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountBookListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.OnlineAccountMapping;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.BackgroundOpsThread;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.StatusMonitor;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.fileimport.FileImportSpec;
import com.pelnovia.apps.md.controller.fileimport.FileImporter;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.controller.olb.HttpCollectionListener;
import com.pelnovia.apps.md.controller.olb.HttpCollector;
import com.pelnovia.apps.md.controller.olb.HttpCollectorSpec;
import com.pelnovia.apps.md.controller.olb.MoneybotURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.OnlineConnectionMode;
import com.pelnovia.apps.md.controller.sync.SyncManager;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.gui.acctpanels.BankAcctPanel;
import com.pelnovia.apps.md.view.gui.addressbook.AddressBookWin;
import com.pelnovia.apps.md.view.gui.bot.PythonInterface;
import com.pelnovia.apps.md.view.gui.budgettool.BudgetListWindow;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListDialog;
import com.pelnovia.apps.md.view.gui.extensions.ExtensionsWindow;
import com.pelnovia.apps.md.view.gui.help.HelpFrame;
import com.pelnovia.apps.md.view.gui.ofxsetup.OFXSignupWizard;
import com.pelnovia.apps.md.view.gui.theme.ThemeInfo;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.updater.Updater;
import com.pelnovia.apps.md.view.gui.vat.VATConfigWindow;
import com.pelnovia.apps.md.view.gui.vat.VATTxnsWindow;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.apps.qemconvert.Qem2MdConvert;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.pelnovia.util.Platform;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.Nullable;
import org.python.util.PythonInterpreter;

/**
 * The main GUI controller -
 * keeps track of window management and other
 * generic stuff.
 *
 */
public class PelnoviaGUI extends PelnoviaUI implements PreferencesListener, Runnable, MDResourceProvider, SecretKeyCallback {

  /**
   * Replaced from the preferences on every updateLookAndFeel call, so getStr and the dialogs built
   * here read from the resource set that was current when the look and feel was last applied.
   */
  private Resources resources;
  private final MDColors colors;
  private final MDStrings strings;
  private final MDFonts fonts;
  private final MDImages images;
  private final MDSounds sounds;
  private final MDActionManager actions;
  /**
   * Assigned at the end of updateLookAndFeel; windowAdded and windowRemoved register and
   * unregister each window with whatever theme is held here at that moment.
   */
  private ThemeInfo currentTheme;

  /**
   * Only unshowHelp reads or clears this; it hides the frame, logs any failure at debug level, and
   * drops the reference.
   */
  private HelpFrame helpFrame = null;
  private final UserPreferences prefs;
  /**
   * Alias of this, handed to windows that are created from lambdas and other nested code such as
   * the preferences window and the welcome window.
   */
  private final PelnoviaGUI thisObj;
  private final SyncManager syncManager;
  /**
   * True only while shutdownApp is closing windows; exit checks it so that a call to exit made
   * during that close does not start a second shutdown.
   */
  private boolean shuttingDown = false;
  /**
   * Callbacks told by windowAdded and windowRemoved whenever a secondary window is registered or
   * finished.
   */
  private final List<MDWindowListener> windowListeners = new ArrayList<>();

  /**
   * Every window registered through registerSecondaryWindow, kept in registration order;
   * getFirstMainFrame and getMostActiveAccountPanel depend on that order, and
   * secondaryWindowFinished removes entries as windows close.
   */
  private final List<SecondaryWindow> secondaryWindows = new ArrayList<>();

  /**
   * These window references let the matching show methods reuse an open window instead of creating
   * a second one; secondaryWindowFinished nulls whichever one has closed, so the next request
   * builds a fresh window.
   */
  private BudgetListWindow budgetTool = null;
  private GraphReportWindow reportTool = null;
  private COAWindow coaWin = null;
  private COAWindow catWin = null;
  private EditRemindersWindow remindersWin = null;
  private ShowUpcomingRemindersWindow upcomingRemindersWin = null;
  private VATTxnsWindow vatTxnsWindow = null;
  private VATConfigWindow vatConfigWindow = null;
  private EditStringListDialog txnTagsWindow = null;
  /**
   * Per-file helpers: dataFileOpened shuts down and drops the previous ones, then creates new ones
   * for the newly loaded book; both stay null until a file has been opened.
   */
  private MDPlusController plusPoller = null;
  private AlertController alertController = null;

  /** The constructor to fire it up. */
  public PelnoviaGUI(Main main) {
    // Order matters here: updateLookAndFeel reads prefs, colors and fonts, so those fields are set
    // first, and the theme is applied before SyncManager, Updater and MDActionManager are built
    // with this object.
    super(main);

    this.thisObj = this;
    this.prefs = main.getPreferences();
    this.colors = MDColors.getSingleton();
    this.strings = MDStrings.getSingleton();
    this.fonts = MDFonts.getSingleton();
    this.sounds = new MDSounds();
    this.images = MDImages.getSingletonImages();
    this.resources = this.prefs.getResources();
    this.currentTheme = this.updateLookAndFeel(false);
    this.syncManager = new SyncManager(this);
    this.updater = new Updater(this);
    this.actions = new MDActionManager(this);

    updateOpenFilesMenus();

    // listen for preference updates
    prefs.addListener(this);
    // Applies the date preferences once right away, so the fiscal year start and first day of week
    // are in effect before the first preference change arrives.
    this.preferencesUpdated();
  }

  public UserPreferences getPreferences() {
    return prefs;
  }

  public MDUndoManager getUndoManager() {
    return (MDUndoManager) getCurrentBook().getUndoManager();
  }

  public MDColors getColors() {
    return colors;
  }

  public ThemeInfo getCurrentTheme() {
    return currentTheme;
  }

  public MDStrings getStrings() {
    return strings;
  }

  public MDActionManager getActions() {
    return actions;
  }

  @Override
	public MDStrings strings() { return strings; }

  public MDFonts getFonts() {
    return fonts;
  }

  public MDImages getImages() {
    return images;
  }

  public MDSounds getSounds() {
    return sounds;
  }

  public Account getCurrentAccount() {
    return getMain().getCurrentAccount();
  }

  public @Nullable AccountBook getCurrentBook() {
    return getMain().getCurrentAccountBook();
  }

  public AccountBookWrapper getCurrentAccounts() {
    return getMain().getCurrentAccounts();
  }

  @Override
  public void preferencesUpdated() {
    // Pushes the date settings into static DateUtil state, so every date calculation in the
    // application sees them; this runs at construction, at the start of run, and on each
    // preference change.
    DateUtil.setFiscalYearStartMMDD(prefs.getIntSetting("gen.fiscal_year_start_mmdd", 101));
    DateUtil.DayOfWeek firstDOW = DateUtil.DayOfWeek.fromStringID(prefs.getSetting("gen.first_dow"));
    // An unset or unrecognized gen.first_dow makes fromStringID return null, and the system's
    // default first day of week is used in its place.
    DateUtil.setMinDayOfWeek(firstDOW != null ? firstDOW : DateUtil.getDefaultSystemDayOfWeek());
  }

  ThemeInfo updateLookAndFeel(final boolean showErrors) {
    // Resources are re-read first so that the theme names and the theme lookup below use the
    // current resource set.
    this.resources = prefs.getResources();
    // update theme info from resource strings
    ThemeInfo.updateThemeNames(this);
    // update current theme from preferences
    ThemeInfo currentTheme = ThemeInfo.themeForID(this, prefs.getSetting("gui.current_theme", ThemeInfo.DEFAULT_THEME_ID));
    // apply the newly selected theme
    currentTheme.applyTheme(this);
    // setup some look and feel pieces that depend on the current theme
    // set the oval border color according to the current theme
    if (drawMacNative) {
      // The oval border takes a darker and a normal shade of one theme color, read after
      // applyTheme has set the colors; with native Mac drawing the header border color is used,
      // otherwise the header background.
      PelnoviaLAF.ovalBorder.setOvalColor(this.colors.headerBorder.darker(), this.colors.headerBorder);
    } else {
      PelnoviaLAF.ovalBorder.setOvalColor(this.colors.headerBG.darker(), this.colors.headerBG);
    }
    // When unset, the font increment defaults to 0 and the print font size to 12; missing font
    // names are passed on as null for deriveFonts to handle.
    this.fonts.deriveFonts(new JLabel(""), prefs.getIntSetting("gui.font_increment", 0), prefs.getSetting("main_font", null), prefs.getSetting("mono_font", null), prefs.getSetting("print.font_name", null), prefs.getIntSetting("print.font_size", 12));  // update Fonts with current font sizes
    PelnoviaLAF.updateLAFItems(this);  // update various UI items
    // apply the current theme to all open windows
    for (SecondaryWindow window : getSecondaryWindows()) {
      // Windows already open are refreshed so a theme change made while the app runs shows at
      // once, not only in windows created later.
      SwingUtilities.updateComponentTreeUI(window.getWindow());
    }
    // The field is updated last, so during the steps above getCurrentTheme still returns the
    // previous theme.
    this.currentTheme = currentTheme;
    return currentTheme;
  }

  /**
   * While true, views consult getSuspendRefreshes to skip refreshing; switching it off sends one
   * catch-up notification.
   */
  private boolean suspendRefreshes = false;

  public boolean getSuspendRefreshes() {
     return suspendRefreshes;
  }

  public void setSuspendRefresh(boolean suspend) {
    // Acts only on an actual change, so repeated calls with the same value send no notifications.
    if(suspendRefreshes != suspend) {
      suspendRefreshes = suspend;
      if(!suspendRefreshes) {
        AccountBook book = getCurrentBook();
        if(book!=null) {
          // Reporting the root account as modified and firing a currency table change lets views
          // that skipped updates while refreshes were suspended redraw once.
          book.notifyAccountModified(book.getRootAccount());
          book.getCurrencies().fireCurrencyTableModified();
        }
      }
    }
  }
  
  @Override
  public Resources getResources() {
    return resources;
  }

  /** Make the system beep. */
  public void beep() {
    // Any failure from the toolkit is swallowed, because the beep is only feedback and must not
    // interrupt the caller.
    try {
      Toolkit.getDefaultToolkit().beep();
    } catch (Throwable t) {
      // don't care
    }
  }

  /** Do the initial setup then wait forever. */
  @Override
  public void go() {
    // Installs the application's URL stream handler; its default download handler passes finished
    // downloads whose extension FileImporter wants to intercept to importFile, with the account
    // selected in the most active account panel as context.
    MoneybotURLStreamHandlerFactory urlHandler = MoneybotURLStreamHandlerFactory.initialize(true);
    if (urlHandler != null) {
      urlHandler.setDefaultDownloadHandler(new HttpCollectionListener() {
        // The same one-element spec list is returned on every call to getCollectionSpecs.
        private List<HttpCollectorSpec> specList = Collections.singletonList(new HttpCollectorSpec(null, null, null, true));

        @Override
        public void collectionFinished(HttpCollector collection) {
          AccountPanel accountPanel = getMostActiveAccountPanel();
          // With no main frame holding an account panel, the import receives a null context
          // account.
          Account contextAccount = accountPanel == null ? null : accountPanel.getSelectedAccount();
          String fileExt = StringUtils.getExtensionFromFilename(collection.getFilename());
          // Downloads without an extension, or with one FileImporter does not intercept, are left
          // alone.
          if (fileExt != null && FileImporter.shouldInterceptFoundFileWithExtension(fileExt)) {
            importFile(collection, contextAccount);
          }
        }

        @Override
        public List<HttpCollectorSpec> getCollectionSpecs() {
          return specList;
        }
      });
    }
    // invokeAndWait blocks the calling thread until run has finished on the event thread; any
    // failure, including an exception thrown inside run, is only logged.
    try {
      // redirect the main GUI initialization to the Event Dispatch Thread
      SwingUtilities.invokeAndWait(this);
    } catch (Throwable t) {
      AppDebug.ALL.log(t);
    }
  }

  @Override
  public AccountBookWrapper prepareToOpenData(AccountBookWrapper wrapper) {
    // A null wrapper passes straight through; otherwise the file warning check decides which
    // wrapper is returned for opening.
    if (wrapper != null) {
      return DropboxFileWarning.checkFileBeforeOpening(this, wrapper);
    }
    return wrapper;
  }

  /**
   * Setup and open, but run this on the event dispatch thread
   */
  @Override
  public void run() {
    // Repeats the date preference setup on the event thread before any window is built.
    preferencesUpdated();
    // switchingFiles stays true while the license and registration dialogs run, so
    // secondaryWindowFinished does not treat a window closing during them as the last main frame
    // and shut down.
    switchingFiles = true;
    AppSource sourceInfo = getMain().getSourceInformation();
    // The license dialog appears only when the app source enables it and acceptance has never been
    // recorded; declining calls exit, which goes through shutdownApp.
    if (sourceInfo.getLicenseWindowEnabled() && !prefs.getBoolSetting("gen.has_accpt_license", false)) {
      LicenseAgreementWindow law = new LicenseAgreementWindow(this, null);
      law.setVisible(true);
      if (law.didUserAgree()) {
        prefs.setSetting("gen.has_accpt_license", true);
      } else {
        AppDebug.ALL.log("User did not agree with license.");
        exit();
      }
    }
    // The registration notice is skipped once the user has registered or asked not to be reminded.
    if (sourceInfo.getRegistrationEnabled() && !prefs.getBoolSetting("gen.dont_bother_register", false) &&
            !prefs.getBoolSetting("gen.has_registered", false)) {
      RegistrationNotificationWindow rw = new RegistrationNotificationWindow(this, prefs);
      rw.setVisible(true);
    }
    switchingFiles = false;
    // With no main frame yet, an open book shows its root account in a main frame; without a book
    // the welcome window appears instead.
    int numMainFrames = getMainFrameCount();
    if (numMainFrames <= 0) {
      Account root = getCurrentAccount();
      if (root != null) {
        this.selectAccount(root);
      } else {
        WelcomeWindow.showWelcomeWindow(this.thisObj);
      }
    }
    // These flags are written by shutdownApp, so the chart of accounts and category windows reopen
    // if they were open at the last exit.
    if (prefs.getBoolSetting("gui.coa_window_isopen", false)) {
      showCOA();
    }
    if (prefs.getBoolSetting("gui.category_window_isopen", false)) {
      showCategories();
    }
    // un-minimize any frames that are iconified on startup
    for (SecondaryWindow secWin : this.secondaryWindows) {
      if (secWin instanceof JFrame) {
        JFrame secFrame = (JFrame) secWin;
        // ICONIFIED is one bit of the extended state, so it is tested with a mask; a frame that is
        // both iconified and maximized is still caught.
        if ((secFrame.getExtendedState() & JFrame.ICONIFIED) != 0) {
          AppDebug.ALL.log("un-minimizing iconified frame on startup");
          secFrame.setExtendedState(JFrame.NORMAL);
        }
      }
    }    // kick off the updater startup check if updates are enabled for this app
    // The updater's startup check runs only when the app source enables updates; a null source
    // skips it.
    AppSource appSource = getMain().getSourceInformation();
    if (appSource != null && appSource.getUpdatesEnabled()) {
      updater.performStartupCheck();
    }
  }

  public void updateUndoMenus() {
    // Only SecondaryFrame windows carry a main menu; a frame whose menu is null is skipped.
    for (SecondaryWindow secWin : this.secondaryWindows) {
      if (secWin instanceof SecondaryFrame) {	// main frames, tax frame, etc.
        SecondaryFrame secondaryFrame = (SecondaryFrame) secWin;
        MainMenu menu = secondaryFrame.mainMenu;
        if (menu != null) {
          menu.updateUndoMenu();
        }
      }
    }
  }

  /**
   * Called after a book opens so the open-files menu of every SecondaryFrame lists the current
   * files.
   */
  public void updateOpenFilesMenus() {
    for (SecondaryWindow secWin : this.secondaryWindows) {
      if (secWin instanceof SecondaryFrame) {	// main frames, tax frame, etc.
        ((SecondaryFrame) secWin).mainMenu.updateOpenFilesMenu();
      }
    }

  }

  /**
   * Show the about window.
   */
  @Override
  public void showAbout() {
    new AboutWindow(this, null).setVisible(true);
  }

  /**
   * Asks every secondary window whether it may go away and stops at the first refusal; openFile
   * and openAccountBook abandon the open when any window refuses.
   */
  private boolean isOKToCloseFile() {
    for (SecondaryWindow secWin : this.secondaryWindows) {
      if (secWin.goingAway() == false) {
        return false;
      }
    }
    return true;
  }

  /**
   * Converts an old-format file into a new account book folder, placed next to the original or in
   * the documents folder as the user chooses, archives the original, and returns the new wrapper;
   * returns null when cancelled or on failure.
   */
  private AccountBookWrapper maybeImportFileToInternalStorage(File fileToImport) {
    String docName = StringUtils.stripExtension(fileToImport.getName());
    File docsFolder = Common.getDocumentsDirectory();
    MigrateFileWindow.MigrationOption option = MigrateFileWindow.confirmMigrationOption(this);
    // Cancel and any unexpected option both end with null before any folder is created.
    if (option == MigrateFileWindow.MigrationOption.CANCELED) {
      return null;
    } else if (option == MigrateFileWindow.MigrationOption.CONVERT_IN_PLACE) {
      docsFolder = fileToImport.getParentFile();
    } else if (option == MigrateFileWindow.MigrationOption.CONVERT_AND_MOVE) {
      docsFolder = Common.getDocumentsDirectory();
    } else {
      AppDebug.ALL.log("Invalid option returned from MigrateFileWindow: " + option);
      return null;
    }

    // getUnusedFileNameWithBase picks a folder name in the target directory, based on the document
    // name, that does not collide with an existing entry.
    File docFolder = AccountBook.getUnusedFileNameWithBase(docsFolder, docName);
    try {
      AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(docFolder);
      // A null result from the loader is turned into an exception so the catch block below removes
      // the half-built folder.
      if (FileUtils.loadFileIntoNewAccountBook(wrapper, fileToImport, docName, getSecretKeyCallback(wrapper)) == null) {
        throw new Exception("Unable to load legacy data");
      }
      // The original is copied into the archive directory under its own name before anything is
      // deleted.
      File archivedFile = new File(Common.getArchiveDirectory(), fileToImport.getName());
      IOUtils.copy(fileToImport, archivedFile);
      // only delete the original once the archived copy is complete
      if (fileToImport.exists() && archivedFile.exists() && fileToImport.length() == archivedFile.length()) {
        // If the copy is missing or its length differs, the original stays where it is and the
        // converted book is still returned.
        IOUtils.delete(fileToImport);
      }
      return wrapper;
    } catch (Exception ex) {
      AppDebug.ALL.log(ex);
      JOptionPane.showMessageDialog(this.getMostActiveAccountPanel(), getStr("move_internal_storage_failed"), getStr("new_file_from_import"), JOptionPane.ERROR_MESSAGE);
      try {
        // Removes the partly created book folder; a failure here is ignored so the error dialog
        // above stays the only report.
        IOUtils.delete(docFolder);
      } catch (Throwable t) { /* don't care */ }
      return null;
    }
  }

  /**
   * Refuses a null wrapper and any open vetoed by a secondary window; otherwise Main decides
   * whether the book becomes current.
   */
  public boolean openAccountBook(AccountBookWrapper wrapper) {
    if (wrapper == null) {
      return false;
    } else if (!isOKToCloseFile()) {
      return false;
    } else {
      return getMain().setCurrentBook(wrapper);
    }
  }

  /** Ask the user for a backup file to open. */
  public boolean openBackup(Frame parentWindow) {
    // getFileChooser tries these keys in order for the starting folder: the last browsed backup
    // folder, then the last saved one, then the configured or default backup folder.
    ArrayList<String> backupKeys = new ArrayList<>(Arrays.asList(new String[]{"backup.last_browsed", "backup.last_saved"}));
    // backup.location is only used when the user picked it; otherwise the computed default backup
    // folder is stored in _default_backup_dir so getFileChooser can fall back to it.
    if (prefs.getBoolSetting("backup.location_selected", true)) {
      backupKeys.add("backup.location");
    } else {
      File backupDir = FileUtils.getBackupDir(getPreferences());
      if (backupDir != null) {
        prefs.setSetting("_default_backup_dir", backupDir.getAbsolutePath());
      }
    }
    backupKeys.add("_default_backup_dir");
    FileDialog fwin = this.getFileChooser(parentWindow, getStr("select_backup_file"), FileDialog.LOAD,
            new FileExtensionFilter(Collections.singletonList(".moneydancearchive"), ".moneydancearchive"), backupKeys);

    fwin.setVisible(true);
    // FileDialog gives a null file or directory when the user cancels, and the method returns
    // false.
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if (fileName == null || dirName == null) {
      return false;
    }
    File fileToImport = new File(dirName + fileName);
    if (!fileToImport.exists() || !fileToImport.canRead()) {
      showErrorMessage(getStr("unable_to_read_file") + ": " + fileToImport.getAbsolutePath());
      return false;
    }
    // save this location
    prefs.setSetting("backup.last_browsed", fileToImport.getParentFile().getAbsolutePath());
    // newAccountSet true means the currently open book is not used as the import target.
    importFile(fileToImport, true, null);
    return true;
  }

  public boolean openExternalFile(Frame parentWindow) {
    // The first key receives the chosen folder afterwards; the second only serves as a fallback
    // starting folder.
    List<String> folderPrefKeys = Arrays.asList("gen.import_dir", "gen.data_dir");
    // Without native dialogs a Swing chooser is used, and it may return a directory, so a
    // .pelnovia folder can be chosen and opened directly.
    if (!Platform.getUseNativeFileDialog()) {
      // swing file chooser
      String defaultDir = prefs.getSetting("gen.import_dir", prefs.getSetting("gen.data_dir", null));
      JFileChooser fwin;
      if (defaultDir != null) {
        fwin = new JFileChooser(defaultDir);
      } else {
        fwin = new JFileChooser();
      }

      fwin.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      fwin.setFileFilter(new FileFilter() {
        @Override
        public boolean accept(File f) {
          String name = f.getName().toLowerCase();
          return (f.isDirectory()
                  || name.endsWith(".md")
                  || name.endsWith(".pelnovia")
                  || name.endsWith(".xml")
                  || name.endsWith(".pelnovia") // .pelnovia
                  || name.endsWith(".mdinternal"));
        }

        @Override
        public String getDescription() {
          return getStr("md_files");
        }
      });
      if (fwin.showOpenDialog(parentWindow) == JFileChooser.APPROVE_OPTION) {
        File f = fwin.getSelectedFile();
        try {
          String dirName = f.getParentFile().getAbsolutePath();
          // Failing to resolve the parent folder is ignored; the folder is then simply not
          // remembered.
          prefs.setSetting(folderPrefKeys.get(0), dirName);
        } catch (Exception ignore) {
        }
        return openFile(f);
      }
    } else {
      // native file dialog
      System.setProperty("apple.awt.fileDialogForDirectories", "false");
      System.setProperty("apple.awt.use-file-dialog-packages", "true");
      FileDialog fwin = getFileChooser(parentWindow, strings.choose_pelnovia_file, FileDialog.LOAD,
              new FileExtensionFilter(Arrays.asList("md", "moneydancexml", ".pelnovia", ".mdinternal")),
              folderPrefKeys
      );

      fwin.setVisible(true);
      // The folders-mode property is set again once the dialog has closed, leaving it off for
      // later dialogs.
      System.setProperty("apple.awt.fileDialogForDirectories", "false");
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      if (fileName == null || dirName == null) {
        return false;
      }
      prefs.setSetting(folderPrefKeys.get(0), dirName);
      return this.openFile(new File(dirName + fileName));
    }
    return false;
  }

  public boolean openFile(File fileToOpen) {
    if (fileToOpen == null) {
      return false;
    }
    if (!isOKToCloseFile()) {
      return false;
    }
    // The type is decided from the file name's extension alone, before anything on disk is
    // checked.
    Common.FileExtension fileExtension = Common.FileExtension.fromFilename(fileToOpen.getName());
    String baseFilename = StringUtils.stripExtension(fileToOpen.getName());
    File parentFile = fileToOpen.getParentFile();
    AccountBookWrapper book = null;
    // Supported inputs: a .pelnovia folder, an archive, the internal root file inside its
    // .pelnovia folder, the old format (migrated), and XML (loaded into a new folder). Any other
    // extension leaves book null and the method returns false.
    if (fileExtension == Common.FileExtension.MD_ACCOUNT_BOOK && fileToOpen.isDirectory()) {
      book = AccountBookWrapper.wrapperForFolder(fileToOpen);
    } else if (fileExtension == Common.FileExtension.MD_ARCHIVE) {
      // Archives are loaded through OpenArchiveWindow, whose returned wrapper is opened below when
      // not null.
      book = OpenArchiveWindow.loadArchiveFromFile(this, this.getFirstMainFrame(), fileToOpen);
    } else if (fileExtension == Common.FileExtension.MD_ROOT_FILE) {
      // The internal root file only works inside its .pelnovia folder wrapper, because that
      // folder is what gets opened.
      if (!parentFile.isDirectory() || !parentFile.getName().endsWith(".pelnovia")) {
        AppDebug.ALL.log("Error: unable to load an internal file format without the .pelnovia folder wrapper");
        return false;
      }
      book = AccountBookWrapper.wrapperForFolder(parentFile);
    } else if (fileExtension == Common.FileExtension.MD_OLD_FILE) {
      book = maybeImportFileToInternalStorage(fileToOpen);
    } else if (fileExtension == Common.FileExtension.MD_XML || fileExtension == Common.FileExtension.XML) {
      // XML is loaded into a new folder in the documents directory whose name is derived from the
      // file name; on failure the error is reported and nothing is opened.
      File docFolder = AccountBook.getUnusedFileNameWithBase(Common.getDocumentsDirectory(), baseFilename);
      try {
        AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(docFolder);
        if (FileUtils.loadFileIntoNewAccountBook(wrapper, fileToOpen, baseFilename, getSecretKeyCallback(wrapper)) == null) {
          throw new Exception("Unable to load legacy data");
        }
        book = wrapper;
      } catch (Exception e) {
        reportError(getStr("move_internal_storage_failed"), e);
        return false;
      }
    }
    // Open-files menus are refreshed only when Main accepted the book as current.
    boolean didOpen = false;
    if (book != null) {
      didOpen = getMain().setCurrentBook(book);
      if (didOpen) {
        updateOpenFilesMenus();
      }
    }
    return didOpen;
  }

  /** Create a new file. */
  public void newFile(Frame parent) {
    // An open book is saved first; if saving fails, the new-file wizard is not shown.
    if (getMain().getCurrentAccountBook() != null) {
      if (!saveCurrentAccount()) {
        return;
      }
    }
    NewFileWizard createWin = new NewFileWizard(parent, this);
    createWin.doIt();
  }

  /** Archive the current file. */
  @Deprecated
  public void archiveFile(Frame parent) {
    AccountBookWrapper wrapper = getCurrentAccounts();
    if (wrapper == null) {
      return;
    }
    ArchiveWindow aw = new ArchiveWindow(this, wrapper, parent);
    aw.setVisible(true);
  }

  /**
   * Cursor changes are best effort; a failure, such as a null parent, is only logged at debug
   * level.
   */
  public void setWaitCursor(Frame parent) {
    try {
      parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    } catch (Exception e) {
      AppDebug.DEBUG.log(e);
    }
  }

  public void setDefaultCursor(Frame parent) {
    try {
      parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } catch (Exception e) {
      AppDebug.DEBUG.log(e);
    }
  }

  /** save the contents of the current accout table. */
  public boolean saveCurrentAccount() {
    // With no current account there is nothing to save, which counts as success so callers go on.
    if (this.getCurrentAccount() != null) {
      return getMain().saveCurrentAccount();
    } else {
      return true;
    }
  }

  /** Nicely tear down the interface. */
  public void exit() {
    // Skips the call while shutdownApp is already closing windows.
    if (!shuttingDown) {
      shutdownApp(true);
    }
  }

  @Override
  public void showPreferences() {
    editPreferences();
  }

  /**
   * Set from the request until the preferences window's setVisible returns; see editPreferences.
   */
  private boolean editingPreferences = false;

  /** Edit some preferences. */
  public synchronized void editPreferences() {
    // The flag, checked under the method lock, keeps two quick requests from queuing two
    // preference windows; it is cleared in finally once setVisible returns, and also when building
    // the window throws.
    if (editingPreferences) {
      return;
    }
    editingPreferences = true; // prevent this from happening twice
    SwingUtilities.invokeLater(() -> {
      try {
        PreferencesWindow prefWin = new PreferencesWindow(thisObj);
        prefWin.setVisible(true);
      } finally {
        editingPreferences = false;
      }
    });
  }

  /**
   * Created lazily by showPelnoviaPlus and nulled by secondaryWindowFinished, so a single settings
   * window is reused while it stays open.
   */
  private MDPlusSettingsWindow plusSettingsWindow = null;

  public synchronized void showPelnoviaPlus(SecondaryFrame attachedToFrame, boolean showAccounts) {
    // The window is built and shown on the event thread; with showAccounts, showAccounts is called
    // on it before it becomes visible, and it is then raised and focused.
    SwingUtilities.invokeLater(() -> {
      if (plusSettingsWindow == null) {
        plusSettingsWindow = new MDPlusSettingsWindow(this, attachedToFrame, getCurrentBook());
      }
      if (showAccounts) {
        plusSettingsWindow.showAccounts();
      }
      plusSettingsWindow.setVisible(true);
      plusSettingsWindow.toFront();
      plusSettingsWindow.requestFocus();
    });
  }

  @Override
  public void showInternetURL(final String url) {
    // From another thread the call waits for the event thread to run it; if that wait is
    // interrupted or fails, the request is queued with invokeLater so the URL is still handled.
    if (!SwingUtilities.isEventDispatchThread()) {
      try {
        SwingUtilities.invokeAndWait(() -> showInternetURL(url));
      } catch (InterruptedException | InvocationTargetException e) {
        AppDebug.ALL.log(e);
        SwingUtilities.invokeLater(() -> showInternetURL(url));
      }
      return;
    }
    // attempt to open the URL on this platform
    if (getMain().getPlatformHelper().openURL(url)) {
      return;
    }
    // if unable to open the URL, copy it to the clipboard
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null);
    // and show a little dialog directing the user to manually open the URL
    String msg = strings.manually_open_url_message;
    // The {url} placeholder in the message is replaced with the URL that was just copied to the
    // clipboard.
    msg = msg.replace("{url}", url);
    showInfoMessage(msg);
  }

  public void showTxnSearch() {
    new TxnSearchWindow(this).setVisible(true);
  }

  public synchronized void showAccountWebsite(AccountDetailPanel acctPanel) {
    String url = acctPanel.getAccount().getParameter("account_url", "https://");
    if ((url == null) || (url.trim().length() <= 0) || url.equalsIgnoreCase("https://")) {
      String result = JOptionPane.showInputDialog(acctPanel,
              getStr("new_account_url_text"),
              getStr("new_account_url_title"),
              JOptionPane.QUESTION_MESSAGE);
      if (result != null && result.trim().length()>8) {
        acctPanel.getAccount().setParameter("account_url", result);
        showInternetURL(result);
      }
    } else {
      showInternetURL(url);
    }
  }

  /** Show the help window. */
  public synchronized void showHelp() {
    this.getMain().showURL(getMain().getSourceInformation().getUserGuideURL());
  }

  /** Show support web site. */
  public synchronized void showSupport() {
    this.getMain().showWebsite(getMain().getSourceInformation().getSupportURL());
  }

  /** Kill the help window. */
  public synchronized void unshowHelp() {
    if (helpFrame != null) {
      try {
        helpFrame.setVisible(false);
      } catch (Exception e) {
        AppDebug.DEBUG.log("Got exception: " + e, e);
      }
      helpFrame = null;
    }
  }

  public MainFrame getFirstMainFrame() {
    // The active window wins if it is a main frame; otherwise the earliest registered main frame
    // is returned, or null when none exists.
    Window activeWindow = FocusManager.getCurrentManager().getActiveWindow();
    if (activeWindow instanceof MainFrame) {
      return (MainFrame)activeWindow;
    }
    List<MainFrame> mainFrames = this.secondaryWindows.stream().filter(win -> win instanceof MainFrame).map(win -> (MainFrame) win).toList();
    return !mainFrames.isEmpty() ? mainFrames.get(0) : null;
  }

  public List<AbstractTxn> getSelectedTxns() {
    return getSelectedTxns(true);
  }

  /**
   * Search windows and main frames showing the root account panel are checked first, in
   * registration order, and the first non-empty selection is returned; with onlyWhenFocused only
   * focused frames take part.
   */
  public List<AbstractTxn> getSelectedTxns(boolean onlyWhenFocused) {
    ArrayList<AbstractTxn> foundRegTxnList = new ArrayList<>();
    // first, check to see if we have any possible detached search windows with an open register with transactions
    List<SecondaryFrame> secondaryFrames = this.getSecondaryWindows().stream().filter(win -> win instanceof SecondaryFrame).map(win -> (SecondaryFrame) win)
            .filter(win -> onlyWhenFocused ? win.isFocused() : true)
            .filter(win -> win.isVisible()).toList();
    for (SecondaryFrame secondaryFrame : secondaryFrames) {
      if (secondaryFrame instanceof TxnSearchWindow searchWindow) {
        TxnRegister reg = searchWindow.getRegister();
        if (reg != null) {
          foundRegTxnList.addAll(reg.getSelectedTxnList());
          if (!foundRegTxnList.isEmpty()) {
            return foundRegTxnList;
          }
        }
      }
      if (secondaryFrame instanceof MainFrame mainFrame) {
        AccountDetailPanel adp = mainFrame.getAccountPanel();
        if (adp instanceof RootAccountDetailPanel) {
          TxnRegister reg = adp.getRegister();
          // The root panel's register is used only while it is actually showing on screen.
          if (reg != null && reg.isShowing() && reg.isVisible()) {
            foundRegTxnList.addAll(adp.getRegister().getSelectedTxnList());
            if (!foundRegTxnList.isEmpty()) {
              return foundRegTxnList;
            }
          }
        }
      }
    }
    // next, use the register of the most active account panel, if it has one
    AccountPanel maap = this.getMostActiveAccountPanel();
    // Falls back to the most active account panel; only investment, loan and bank panels are read
    // here, so a missing panel or any other panel type gives null rather than an empty list.
    if (maap == null) {
      return null;
    }
    AccountDetailPanel adp = maap.getAccountDetailPanel();
    if (adp instanceof InvestAccountDetailPanel) {
      return ((InvestAccountDetailPanel) adp).getRegister().getSelectedTxnList();
    }
    if (adp instanceof LoanAccountDetailPanel) {
      return ((LoanAccountDetailPanel) adp).getRegister().getSelectedTxnList();
    }
    if (adp instanceof BankAcctPanel) {
      return ((BankAcctPanel) adp).getRegister().getSelectedTxnList();
    }
    return null;
  }

  public AccountPanel getMostActiveAccountPanel() {
    // Three passes from most to least specific: a focused main frame, then an active one, then the
    // last registered frame with a main panel. With frames A then B, neither focused nor active,
    // B's panel is returned.
    List<MainFrame> mainFrames = this.secondaryWindows.stream().filter(win -> win instanceof MainFrame).map(win -> (MainFrame) win).toList();
    AccountPanel accountPanel = null;

    // first pass: prefer the currently focused window, if one
    for (MainFrame win : mainFrames) {
      if (!win.isFocused()) {
        continue;
      }
      accountPanel = win.getMainPanel();
      if (accountPanel != null) {
        break;
      }
    }
    if (accountPanel != null) {
      return accountPanel;
    }
    // second pass: find an active (but possibly not focused) window
    for (MainFrame win : mainFrames) {
      if (!win.isActive()) {
        continue;
      }
      accountPanel = win.getMainPanel();
      if (accountPanel != null) {
        break;
      }
    }
    if (accountPanel != null) {
      return accountPanel;
    }
    // final pass: if no active windows, find the most recent main frame in the window list with an account panel
    for (int i = mainFrames.size() - 1; i >= 0; i--) {
      accountPanel = mainFrames.get(i).getMainPanel();
      if (accountPanel != null) {
        break;
      }
    }
    return accountPanel;
  }

  /** select an account in the current data set */
  @Override
  public boolean selectAccount(Account account) {
    // Success means showAccount produced a detail panel.
    return showAccount(account) != null;
  }

  @Override
  public void showObject(SyncRecord syncRecord) {
    // Needs an open book and a non-blank id field in the record; each missing piece is logged and
    // the request dropped.
    AccountBook book = getCurrentBook();
    if (book == null) {
      AppDebug.ALL.log("asked to show object (params=" + syncRecord + ") with no open file");
      return;
    }
    String objID = syncRecord.get("id");
    if (StringUtils.isBlank(objID)) {
      AppDebug.ALL.log("asked to show object (params=" + syncRecord + ") with no ID provided");
      return;
    }
    PelnoviaSyncableItem itemToShow = book.getItemForID(objID);
    if (itemToShow == null) {
      AppDebug.ALL.log("asked to show object (params=" + syncRecord + "), but none exists with that ID (" + objID + ")");
    } else {
      this.showObject(itemToShow, syncRecord);
    }
  }

  public void showObject(PelnoviaSyncableItem itemToShow) {
    this.showObject(itemToShow, null);
  }

  public void showObject(PelnoviaSyncableItem itemToShow, SyncRecord params) {
    AccountBook book = getCurrentBook();
    // Dispatches on the item's runtime type; params matter only for reminders, where a true edit
    // flag opens the reminder editor instead of a notification window.
    if (itemToShow == null) {
      AppDebug.ALL.log("asked to show null object");
    } else if (itemToShow instanceof AbstractTxn) {
      showTxn((AbstractTxn) itemToShow);
    } else if (itemToShow instanceof Reminder) {
      if (params != null && params.getBoolean("edit", false)) {
        EditRemindersWindow.editReminder(getFirstMainFrame(), this, (Reminder) itemToShow);
      } else {
        // try to display the reminder
        // retrieve the reminder object
        Reminder r = (Reminder) itemToShow;
        // get the next occurrence date of the reminder
        int rdate = r.getNextOccurance(DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 5, 0, 0));
        // The search limit is today moved forward by incrementDate with 5 in its first field,
        // which the log message below calls five years; zero or less means no occurrence was found
        // within it.
        if (rdate <= 0) {
          AppDebug.ALL.log("next occurrence of reminder " + r + " is non-existent or too far into the future (more than 5 years");
        } else {
          switch (r.getReminderType()) {
            // show the appropriate panel for the reminder type
            case TRANSACTION:
              new TxnReminderNotificationWindow(this, getFirstMainFrame(), book, r, rdate, true).setVisible(true);
              break;
            case NOTE:
              new BasicReminderNotificationWindow(this, book, r, rdate, true, getFirstMainFrame()).setVisible(true);
              break;
            default:
              AppDebug.ALL.log("was asked to display unknown reminder type " + r.getReminderType());
              break;
          }
        }
      }
    } else if (itemToShow instanceof Account) {
      showAccount((Account) itemToShow);
    } else if (itemToShow instanceof Budget) {
      showBudget((Budget) itemToShow);
    } else if (itemToShow instanceof ReportSpec) {
      showReport((ReportSpec) itemToShow);
    } else if (itemToShow instanceof CurrencyType) {
      editCurrency((CurrencyType) itemToShow);
    } else {
      AppDebug.ALL.log("Cannot currently show item of type " + itemToShow.getClass() + ": " + itemToShow);
    }
  }

  @Override
  public void showTxnFromURI(String txnURI) {
    // txn:txnid=xxxxxx
    if (txnURI == null) {
      return; // no URI?
    }
    AccountBook book = this.getCurrentBook();
    if (book == null) {
      return; // if no file open, we can't show anything
    }
    SyncRecord params = MDURLUtil.parseParams(txnURI);
    // The ID is read from the txnid parameter, falling back to tid.
    String txnIDStr = params.getString("txnid", params.getStr("tid", null));
    if (txnIDStr == null) {
      return; // no transaction ID
    }
    try {
      // first, see if the transaction ID we got is a numeric legacy ID or a regular ID
      AbstractTxn txn = null;
      // An all-digit ID is looked up as a legacy numeric ID, anything else as a regular ID; e.g.
      // txnid=12345 looks up legacy ID 12345. A digit string too long for a long throws and is
      // logged below.
      if (StringUtils.isAllNumber(txnIDStr)) {
        txn = book.getTransactionSet().getTxnByLegacyID(Long.parseLong(txnIDStr.trim()));
      } else {
        txn = book.getTransactionSet().getTxnByID(txnIDStr);
      }
      if (txn != null) {
        this.showTxn(txn);
      }
    } catch (Exception e) {
      AppDebug.ALL.log("Invalid transaction ID parameter in showTxnFromURI(): " + txnIDStr);
    }
  }

  public SyncManager getSyncManager() {
    return this.syncManager;
  }

  public AccountDetailPanel showAccount(final Account account) {
    final Account originalAccount = account; // should we move all the mods in
    // this function and remove this var?
    if (!SwingUtilities.isEventDispatchThread()) {
      // Off the event thread the call is re-run there with invokeAndWait; the one-element array
      // carries the panel out of the lambda and stays null if that run fails.
      final AccountDetailPanel[] detailPanel = {null};
      try {
        SwingUtilities.invokeAndWait(() -> {
          detailPanel[0] = showAccount(originalAccount);
        });
      } catch (Exception e) {
        AppDebug.ALL.log(e);
      }
      return detailPanel[0];
    }
    // we don't show SECURITY accounts, so use their parent account
    Account accountToShow = account;
    // Security accounts are not shown themselves, so the nearest ancestor that is not a security
    // is used; if the chain ends without one, null is returned.
    while (accountToShow != null && accountToShow.getAccountType() == Account.AccountType.SECURITY) {
      accountToShow = accountToShow.getParentAccount();
    }
    if (accountToShow == null) {
      return null;
    }

    // if this acct is already visible, bring the frame to the front and use that
    for (SecondaryWindow secWin : this.secondaryWindows) {
      if (secWin instanceof MainFrame) {
        MainFrame adw = (MainFrame) secWin;
        if (accountToShow.equals(adw.getSelectedAccount())) {
          adw.toFront();
          AccountDetailPanel accountPanel = adw.getAccountPanel();
          accountPanel.requestFocusInWindow();
          return accountPanel;
        }
      }
    }

    // try to find a visible window with the root account
    for (SecondaryWindow secWin : this.secondaryWindows) {
      if (secWin instanceof MainFrame) {
        MainFrame adw = (MainFrame) secWin;
        Account selAcct = adw.getSelectedAccount();
        if (selAcct != null
                && selAcct.getAccountType() == Account.AccountType.ROOT) {
          // The original account, not its non-security ancestor, is passed to selectAccount; if
          // this frame declines, the next root frame is tried.
          if (adw.selectAccount(originalAccount)) {
            adw.toFront();
            AccountDetailPanel accountPanel = adw.getAccountPanel();
            accountPanel.requestFocusInWindow();
            return accountPanel;
          }
        }
      }
    }

    // either that didn't work or there was no root ad:
    // create a new window with the root account
    MainFrame newWin = new MainFrame(this, accountToShow.getRootAccount().getBook());
    // The new frame belongs to the book of the account's root and selects the original account.
    newWin.selectAccount(originalAccount);
    newWin.setVisible(true);
    return newWin.getAccountPanel();
  }

  public void selectAccountNewWindow(Account account) {
    this.selectAccountNewWindow(account, (Frame) null);
  }

  public void selectAccountNewWindow(final Account account, final Frame relativeToWindow) {
    if (!SwingUtilities.isEventDispatchThread()) {
      // Unlike showAccount, the off-thread case is queued and the method returns at once.
      SwingUtilities.invokeLater(() -> selectAccountNewWindow(account, relativeToWindow));
    } else {
      MainFrame newWin = new MainFrame(this, account.getRootAccount().getBook());
      newWin.selectAccount(account);
      // setInitialLocation places the new frame relative to the given window; the one-argument
      // overload passes null.
      newWin.setInitialLocation(relativeToWindow);
      newWin.setVisible(true);
    }
  }

  private MainFrame getMainFrame(AccountBook book, Account account, Component relativeToComponent, boolean inNewWindow) {
    // A new frame is always created when asked for one; it is not made visible here, the caller
    // does that.
    if (inNewWindow) {
      MainFrame mainFrame = new MainFrame(this, book);
      if (account != null) {
        mainFrame.selectAccount(account);
      }
      return mainFrame;
    } else {
      // try to re-use the existing window
      MainFrame mainFrame = null;
      // When the component sits inside a main frame, that frame is reused and only brought forward
      // and focused.
      JFrame frame = AwtUtil.getJFrame(relativeToComponent);
      if (frame instanceof MainFrame) {
        mainFrame = (MainFrame) frame;
        mainFrame.toFront();
        AccountDetailPanel detailPanel = mainFrame.getAccountPanel();
        if (detailPanel != null) {
          detailPanel.requestFocusInWindow();
        }
      } else {
        // find an existing window that's open
        if (account != null && account.getAccountType() == Account.AccountType.SECURITY) {
          account = account.getParentAccount();
        }
        for (SecondaryWindow secondaryWindow : this.getSecondaryWindows()) {
          if (account != null && secondaryWindow instanceof MainFrame) {
            MainFrame mf = (MainFrame) secondaryWindow;
            // Only a visible frame already showing exactly this account is reused; with a null
            // account nothing matches and a new frame is created below.
            if (mf.isVisible() && mf.getSelectedAccount().equals(account)) {
              mainFrame = mf;
              mf.toFront();
              AccountDetailPanel detailPanel = mf.getAccountPanel();
              if (detailPanel != null) {
                detailPanel.requestFocusInWindow();
              }
              break;
            }
          }
        }
        // otherwise create a new window for this
        if (mainFrame == null) {
          mainFrame = new MainFrame(this, book);
          if (account != null) {
            mainFrame.selectAccount(account);
          }
        }
      }
      return mainFrame;
    }
  }

  public void open(ReportSpec reportSpec, OpenInSetting openIn, @Nullable Boolean updatePreferences, @Nullable Component fromView) {
    // A null updatePreferences counts as false, so the chosen open mode is saved only when asked
    // for explicitly.
    if (updatePreferences == null) {
      updatePreferences = Boolean.FALSE;
    }
    if (updatePreferences) {
      openIn.savePreference(prefs);
    }
    switch (openIn) {
      // The mini window path hands the spec to GraphReportGenerator instead of a main frame.
      case miniWindow:
        GraphReportGenerator.showReport(reportSpec, this);
        break;
      case newWindow:
        showObject(reportSpec, true, fromView);
        break;
      case currentWindow:
        // re-use current window
        showObject(reportSpec, false, fromView);
        break;
    }
  }

  public void showObject(PelnoviaSyncableItem object, boolean inNewWindow, Component relativeToComponent) {
    // Re-posts itself to the event thread and returns at once when called from elsewhere.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> showObject(object, inNewWindow, relativeToComponent));
      return;
    }
    MainFrame mainFrame = null;
    // Accounts only need the right frame; budgets, transactions and reports are also loaded into
    // it. Any other type returns without opening anything.
    if (object instanceof Account) {
      mainFrame = getMainFrame(object.getBook(), ((Account) object), relativeToComponent, inNewWindow);
    } else if (object instanceof Budget) {
      mainFrame = getMainFrame(object.getBook(), null, relativeToComponent, inNewWindow);
      mainFrame.showEmbeddedBudget((Budget) object);
    } else if (object instanceof AbstractTxn) {
      AbstractTxn txn = (AbstractTxn) object;
      mainFrame = getMainFrame(object.getBook(), txn.getAccount(), relativeToComponent, inNewWindow);
      // The transaction is selected after the frame has been set up for the transaction's account.
      mainFrame.getAccountPanel().setCurrentTransaction(txn);
    } else if (object instanceof ReportSpec) {
      mainFrame = getMainFrame(object.getBook(), null, relativeToComponent, inNewWindow);
    mainFrame.showEmbeddedReport((ReportSpec) object);
  } else {
    return;
  }
  // offset the newly opened window so it's clear that a new window was opened
  Frame relativeFrame = AwtUtil.getFrame(relativeToComponent);
  // Only a different frame is repositioned, so a reused frame stays where it is.
  if (relativeFrame != null && relativeFrame != mainFrame) {
    mainFrame.setInitialLocation(relativeFrame);
  }
  mainFrame.setVisible(true);
}

  public void showTxnInNewWindow(AbstractTxn txn) {
    // The frame is shown with the transaction's account selected, then the transaction is made
    // current in its account panel.
    Account acct = txn.getAccount();
    MainFrame newWin = new MainFrame(this, acct.getRootAccount().getBook());
    newWin.selectAccount(acct);
    newWin.setVisible(true);
    newWin.getAccountPanel().setCurrentTransaction(txn);
  }

  /** Edit info for an account. */
  public void editAccount(Account account) {
    this.editAccount(account, null);
  }

  public void editAccount(Account account, Component caller) {
    if (account == null) {
      return;
    }
    // The caller component is only used to find a parent frame for the dialog.
    new AccountInfoWindow(this, account, AwtUtil.getFrame(caller), false).setVisible(true);
  }

  public void adjustAccountBalance(Account account, Component caller) {
    if (account == null) {
      return;
    }
    new AdjustBalancePanel(this, account).showInWindow(caller);
  }

  public synchronized List<SecondaryWindow> getSecondaryWindows() {
    // Returns a read-only view over the list itself, so later registrations and removals show
    // through it.
    return Collections.unmodifiableList(this.secondaryWindows);
  }

  synchronized boolean closeSecondaryWindows(boolean exit) {
    // During a file switch switchingFiles is true, which stops secondaryWindowFinished from
    // shutting the app down as the last main frame goes; on exit it stays false. finally resets it
    // either way.
    switchingFiles = !exit;
    try {
      // Windows are first gathered into a separate list because secondaryWindowFinished removes
      // windows from secondaryWindows as they close, which would disturb a loop over that list.
      List<SecondaryWindow> windowsToClose = new ArrayList<SecondaryWindow>();
      for (SecondaryWindow secWin : secondaryWindows) {
        // Windows that do not use the data file are left open.
        if (secWin.getUsesDataFile()) {
          windowsToClose.add(secWin);
        }
      }
      for (SecondaryWindow secWin : windowsToClose) {
        // Stops at the first window that refuses to close; windows already closed stay closed and
        // false is returned.
        if (!secWin.goAway()) {
          return false;
        }
      }
      return true;
    } finally {
      switchingFiles = false;
    }
  }

  boolean closeAccountDetails() {
    // go through all the account detail windows
    // and save changes, cancel editing in proc etc
    if (!closeSecondaryWindows(false)) {
      return false;
    }
    return true;
  }

  void deleteAccountBook() {
    AccountBook book = getMain().getCurrentAccountBook();
    if (book == null) {
      return;
    }
    ConfirmDeleteDialog cdaWin = new ConfirmDeleteDialog(this,
            getFirstMainFrame(),
            book.getName(),
            getStr("confirm_del_acct_book_q"));
    cdaWin.setVisible(true);
    // Nothing is deleted unless the user confirms in the dialog.
    if (!cdaWin.didUserConfirm()) {
      return;
    }
    if (getMain().deleteAccountBook() == true) {
      JOptionPane.showMessageDialog(getFirstMainFrame(),
              getStr("acct_book_delete_confirmation"),
              getStr("information"),
              JOptionPane.INFORMATION_MESSAGE,
              getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));

      // If a main frame is still registered its title is cleared; otherwise the welcome window is
      // shown.
      if (getFirstMainFrame() != null) {
        getFirstMainFrame().setTitle("");
      } else {
        WelcomeWindow.showWelcomeWindow(this.thisObj);
      }

    } else {
      JOptionPane.showMessageDialog(getFirstMainFrame(),
              resources.strings().acct_book_delete_failed,
              resources.strings().try_again,
              JOptionPane.ERROR_MESSAGE,
              getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
    }
  }

  /** Delete the given account.
   * @param account - the account
   * @param parent - the Frame to open the ConfirmDeleteDialog relative to.
	 * null parent denotes the dialog is application-modal.
   */
  public boolean deleteAccount(Account account, Frame parent) {
    return deleteAccount(account, parent, true, null);
  }

  /** Delete the given account.
   * @param account - the account
   * @param parent - the Frame to open the ConfirmDeleteDialog relative to.
	 * null parent denotes the dialog is application-modal.
   * @param showConfirmation if true, shows confirmation dialogs; if false, does not
   */
  public boolean deleteAccount(Account account, Frame parent, boolean showConfirmation, @Nullable UndoableChange change) {
    if (account == null) {
      return false;
    }
    // With no change passed in, this call owns a new UndoableChange and records it at the end; a
    // change supplied by the caller is filled but left for the caller to record.
    boolean recordChange = change == null;
    if (recordChange) {
      change = new UndoableChange();
    }
    // This method never deletes the root account.
    if (account.getAccountType() == Account.AccountType.ROOT) {
      showErrorMessage(getStr("cant_delete_root_acct"));
      return false;
    }
    int numMainFrames = 0;
    // Frames showing this account are switched to the root first, and any frame that refuses
    // aborts the delete; frames showing other accounts are counted to know whether a main window
    // will remain.
    for (SecondaryWindow secWin : this.secondaryWindows) {
      if (secWin instanceof MainFrame) {
        MainFrame win = (MainFrame) secWin;
        if (win.getSelectedAccount() == account) {
          if (!win.selectAccount(account.getRootAccount())) {
            return false;
          }
        } else {
          numMainFrames++;
        }
      }
    }

    boolean emptyAccount = true;
    // The synchronized block below holds this set's monitor while scanning, so other code locking
    // the same set waits until the scan is done.
    TransactionSet txns = account.getBook().getTransactionSet();
    // check whether any transactions are in this account or its sub-accounts
    synchronized (txns) {
      // transactions
      for (AbstractTxn txn : txns.iterableTxns()) {
        if (txn.getAccount() == account) {
          emptyAccount = false;
          break;
        }
        Account parentAcct = txn.getAccount();
        if (parentAcct.isDescendantOf(account)) {
          emptyAccount = false;
          break;
        }
      }

      for (AbstractTxn txn : txns.iterableTxns()) {
        if (txn.getAccount() == account) {
          emptyAccount = false;
          break;
        }
        Account parentAcct = txn.getAccount();
        if (parentAcct.isDescendantOf(account)) {
          emptyAccount = false;
          break;
        }
      }
    }
    // get all the reminders
    if (emptyAccount) {
      // Reminders are checked only if no transaction was found; for each transaction reminder the
      // parent's account and every split's account are tested against this account's subtree.
      for (Reminder rmdr : account.getBook().getReminders().getAllReminders()) {
        if (rmdr.getReminderType() == Reminder.Type.TRANSACTION) {
          ParentTxn txn = rmdr.getTransaction();
          // let's check if this transaction belongs to us
          Account acct = txn.getAccount();
          if (acct.isDescendantOf(account)) {
            emptyAccount = false;
            break;
          }
          for (int i = 0; i < txn.getSplitCount(); i++) {
            SplitTxn split = txn.getSplit(i);
            acct = split.getAccount();
            if (acct.isDescendantOf(account)) {
              emptyAccount = false;
              break;
            }
          }
        }
      }
    }
    if (emptyAccount) {
      // An empty account needs only a yes/no question, and none when showConfirmation is false.
      if (showConfirmation) {
        String question = strings.confirm_delete_acct + "\n  " + account.getFullAccountName();
        int result = JOptionPane.showConfirmDialog(null, question, strings.delete + ": " + account, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
        // only delete the empty account if the user confirmed
        if (JOptionPane.YES_OPTION != result) {
          return false;
        }
      }
    } else {
      // A non-empty security account cannot be deleted here; any other non-empty account needs the
      // confirm-delete dialog, which is shown even when showConfirmation is false.
      if (account.getAccountType() == Account.AccountType.SECURITY) {
        this.showInfoMessage(null, strings.cant_delete_nonempty_acct);
        return false;
      }
      // check if the user really wants to delete this account
      ConfirmDeleteDialog cdaWin = new ConfirmDeleteDialog(this,
              parent,
              account.getFullAccountName(),
              strings.confirm_del_acct_q);
      cdaWin.setVisible(true);
      if (!cdaWin.didUserConfirm()) {
        return false;
      } // do the delete
    }
    ArrayList<PelnoviaSyncableItem> itemsToDelete = new ArrayList<PelnoviaSyncableItem>();
    AccountBook book = account.getBook();
    // look for references in budget items
    for (Budget budget : book.getBudgets().getAllBudgets()) {
      // Budget items that name the account directly or as their transfer account are queued for
      // deletion with it.
      for (BudgetItem item : budget.getAllItems()) {
        if (item.getAccount() == account || item.getTransferAccount() == account) {
          itemsToDelete.add(item);
        }
      }
    } // if the only account windows we have open are for this account, make sure to open a window with the root.
    // When no frame was showing some other account, showAccount on the root either brings forward
    // a root frame or creates one, so a main window stays open.
    if (numMainFrames <= 0) {
      showAccount(book.getRootAccount());
    }
    // find other references to the account
    AccountUtil.findAllReferencesToAccount(itemsToDelete, account);
    // delete the account references, and then the account itself.

    for (PelnoviaSyncableItem item : itemsToDelete) {
      // Each queued item, including those added by findAllReferencesToAccount, is registered in
      // the change as a deletion.
      change.finishDeletion(item);
    }
    // store the change for undo/redo
    if (recordChange) {
      // Recording with the book's undo manager makes the whole delete undoable as a single step.
      account.getBook().getUndoManager().recordChange(change);
    }
    return true;
  }

  /**
   * Delete the account along with its sub-accounts, transactions and the reminders
   * that reference it.
   *
   * @param acct
   * @param change
   */
  public void deleteAccountAndAllReferences(Account acct, UndoableChange change) {

    AccountBook book = acct.getBook();
    // Balance recalculation is turned off during the many deletions and restored to its earlier
    // value in finally, even when something fails.
    boolean recalcB = book.getRecalcBalances();
    boolean commitChanges = false;

    if (change == null) {
      // if null, we will create it in this method, and commit the changes.
      change = new UndoableChange();
      // Only the outermost call owns the change; recursive calls share it, so sub-accounts,
      // transactions, reminders and the account end up in one change.
      commitChanges = true;
    }

    try {
      book.setRecalcBalances(false);
      // first, delete all the sub-accounts of this account
      while (acct.getSubAccountCount() > 0) {
        // Sub-accounts are handled first by recursion with the shared change, always taking index
        // 0, until the account reports none.
        deleteAccountAndAllReferences(acct.getSubAccount(0), change);
      }
      // delete all the transactions in this account
      TransactionSet transactionSet = book.getTransactionSet();
      TxnSet acctTxns = transactionSet.getTransactionsForAccount(acct);
      // loop through all transactions
      for (int i = acctTxns.getSize() - 1; i >= 0; i--) {
        AbstractTxn atxn = acctTxns.getTxnAt(i);
        change.finishDeletion(atxn);
      }
      // get all the scheduled reminders with a transaction set to the account being deleted
      ReminderSet reminderSet = book.getReminders();
      for (Reminder r : reminderSet.getAllReminders()) {
        if (r.getReminderType() == Reminder.Type.TRANSACTION) {
          ParentTxn ptxn = r.getTransaction();
          // A transaction reminder is deleted if its transaction is in this account or transfers
          // to it.
          if (ptxn.getAccount() == acct || ptxn.isTransferTo(acct)) {
            change.finishDeletion(r);
          }
        }
      }
      // finally delete the account itself
      change.finishDeletion(acct);
      // if the change was a null value, then commit it.
      if (commitChanges)
        change.redo();
    } finally {
      book.setRecalcBalances(recalcB); // restore
      // request a garbage collection after deleting
      System.gc();
    }
  }

  /** Create an account.*/
  public void createAccount(Account defaultParent, Component caller) {
    this.createAccount(defaultParent, null, caller);
  }

  public void createAccount(Account defaultParent,
          Account.AccountType[] newAccountTypes,
          Component caller) {
    CreateAccountWizard caw = new CreateAccountWizard(AwtUtil.getFrame(caller), defaultParent, this, newAccountTypes);
    caw.setVisible(true);
  }

  public void registerSecondaryWindow(SecondaryWindow secondaryWin) {
    // A window registered twice is ignored, so listeners and the theme see each window only once.
    if (!secondaryWindows.contains(secondaryWin)) {
      secondaryWindows.add(secondaryWin);
      windowAdded(secondaryWin);
    }
  }

  /**
   * True while files are being switched or the startup dialogs run; secondaryWindowFinished never
   * shuts down while it is set.
   */
  private boolean switchingFiles = false;

  /** A window has gone away. */
  public void secondaryWindowFinished(SecondaryWindow secondaryWin) {
    // figure out if this was the last main window
    boolean possibleShutdown = false;
    // Only a main frame or a COAWindow closing can lead to shutdown.
    if (secondaryWin instanceof MainFrame || secondaryWin instanceof COAWindow) {
      possibleShutdown = true;
    }
    if (secondaryWindows.contains(secondaryWin)) {
      secondaryWindows.remove(secondaryWin);
      windowRemoved(secondaryWin);
    } // Removing all references to prevent resource leaks
    if (secondaryWin == this.plusSettingsWindow) {
      this.plusSettingsWindow = null;
    }
    if (secondaryWin == this.budgetTool) {
      this.budgetTool = null;
    }
    if (secondaryWin == this.coaWin) {
      this.coaWin = null;
    }
    if (secondaryWin == this.catWin) {
      this.catWin = null;
    }
    if (secondaryWin == this.remindersWin) {
      this.remindersWin = null;
    }
    if (secondaryWin == this.upcomingRemindersWin) {
      this.upcomingRemindersWin = null;
    }
    if (secondaryWin == this.reportTool) {
      this.reportTool = null;
    }
    if (secondaryWin == this.vatConfigWindow) {
      this.vatConfigWindow = null;
    }
    if (secondaryWin == this.vatTxnsWindow) {
      this.vatTxnsWindow = null;
    }    if (secondaryWin == this.txnTagsWindow) {
      this.txnTagsWindow = null;
    }
    // now check what we've got

    int numMainFrames = getMainFrameCount();
    // E.g. closing the category window while no main frame is registered and no file switch runs
    // exits the app; closing the budget tool in the same state does not.
    if (numMainFrames <= 0 && switchingFiles == false && possibleShutdown) {
      shutdownApp(true);
    }
  }

  /**
   * Counts registered main frames, whether visible or not.
   */
  public int getMainFrameCount() {
    int numMainFrames = 0;
    for (SecondaryWindow secWin : this.secondaryWindows) {
      if (secWin instanceof MainFrame) {
        numMainFrames++;
      }
    }
    return numMainFrames;
  }

  @Deprecated
  public JFrame getTopLevelFrame() {
    for (SecondaryWindow secWin : this.secondaryWindows) {
      if (secWin instanceof MainFrame) {
        return (MainFrame) secWin;
      }
    }
    return null;
  }

  @Override
  public void showBudgetTool(String restOfURI) {
    this.showBudgetTool();
  }

  @Override
  public void showBudget(String budgetKey) {
    // Each call opens a new main frame showing the budget with this key.
    Account root = this.getCurrentAccount();
    if (root == null) {
      return; // no file to open
    }
    // TODO: consider keeping a reference to these windows so we can make
    // children of the others
    // or other related subwindows share them
    MainFrame newWin = new MainFrame(this, root.getBook());
    newWin.showEmbeddedBudget(budgetKey);
    newWin.setVisible(true);
  }

  public void showBudget(Budget budget) {
    // The budget is embedded in whichever window getFirstMainFrame returns.
    MainFrame mainFrame = this.getFirstMainFrame();
    mainFrame.showEmbeddedBudget(budget);
  }

  /** Show the budget tool window. */
  public synchronized void showBudgetTool() {
    // make sure there's an open file
    AccountBook book = this.getCurrentBook();
    if (book == null) {
      showErrorMessage(getStr("no_file_opened_error"));
      return;
    }
    // Only one budget tool exists at a time; a second request brings it forward.
    if (budgetTool != null) {
      budgetTool.toFront();
      budgetTool.requestFocus();
      return;
    }
    budgetTool = new BudgetListWindow(this, null, book);
    budgetTool.setVisible(true);
  }

  @Override
  public void showMainView() {
    Account root = this.getCurrentAccount();
    if (root != null) {
      this.selectAccount(root);
    }
  }

  @Override
  public void showCOA(String coaURI) {
    this.showCOA();
  }

  @Override
  public synchronized void showReports() {
    this.showReports(null);
  }
  
  /** Show the report plot window. */
  public synchronized void showReports(Frame parent) {
    AccountBook book = this.getCurrentBook();
    // Reports need an open book with at least one account under the root.
    if (book == null || book.getRootAccount().getSubAccountCount() <= 0) {
      this.showErrorMessage(getStr("nothing_to_report"));
      return;
    }
    // there is a file open and it has some accounts
    if (reportTool == null) {
      reportTool = new GraphReportWindow(book, this, parent);
      reportTool.setVisible(true);
    } else {
      reportTool.toFront();
      reportTool.requestFocus();
    }
  }

  @Override
	public void showReport(ReportSpec info) {
    this.showReport(info, null);
  }

  public void showReport(ReportSpec info, Frame relativeToWindow) {
		// Each call opens a new main frame; with a reference window it is placed relative to that
		// window.
		AccountBook book = this.getCurrentBook();
		if(book == null) return;

		MainFrame newWin = new MainFrame(this, book);
    if (relativeToWindow != null) {
      newWin.setInitialLocation(relativeToWindow);
    }
		newWin.showEmbeddedReport(info);
		newWin.setVisible(true);
  }

  public void showOtherSideOfTxn(AbstractTxn txn) {
    if (txn == null) {
      return;
    }
    ParentTxn parent = txn.getParentTxn();
    // A split leads to the next split of the same parent, and the last split leads to the parent;
    // e.g. with three splits, the split at index 2 shows the parent.
    if (txn instanceof SplitTxn) {
      int thisTxnIdx = -1;
      for (int i = 0; i < parent.getSplitCount(); i++) {
        if (parent.getSplit(i) == txn) {
          thisTxnIdx = i;
          break;
        }
      }
      // If the split is not found, the index stays -1 and split 0 is shown.
      int idx = thisTxnIdx + 1;
      if (idx < parent.getSplitCount()) {
        AbstractTxn txnToShow = parent.getSplit(idx++);
        showTxn(txnToShow);
      } else {
        showTxn(parent);
      }
    } else {
      // A parent leads to its first split whose account is not a security account; if there is
      // none, nothing is shown.
      int idx = 0;
      while (idx < parent.getSplitCount()) {
        AbstractTxn txnToShow = parent.getSplit(idx++);
        if (txnToShow.getAccount().getAccountType() != Account.AccountType.SECURITY) {
          showTxn(txnToShow);
          break;
        }
      }
    }
  }

  public void displayReferenceObject(Object reference) {
    // Transactions are shown through their parent; accounts open in a new window placed relative
    // to the first main frame.
    if (reference instanceof AbstractTxn) {
      showTxn(((AbstractTxn) reference).getParentTxn());
    } else if (reference instanceof Account) {
      selectAccountNewWindow((Account) reference, this.getFirstMainFrame());
    } else if (reference instanceof CurrencyType) {
      editCurrency((CurrencyType) reference);
    }
  }

  public void editCurrency(CurrencyType curr) {
    editCurrency(curr, null);
  }

  public void editCurrency(CurrencyType curr, Component parent) {

    // The base currency of its table gets the currency info dialog; every other currency or
    // security opens the rate history window.
    if (curr.getTable().getBaseType() == curr) {
      CurrInfoPanel cip = new CurrInfoPanel(this.getMain(), curr);
      String winTitleKey = "edit_currency_win_title";
      // securities get their own window title
      if (curr.getCurrencyType() != CurrencyType.Type.CURRENCY) {
        winTitleKey = "sec_edit_security";
      }
      // ANSWER_CANCEL means the edit is dropped without saving.
      if (GenericDialog.ANSWER_CANCEL == GenericDialog.showDialog(getStr(winTitleKey),
              cip, GenericDialog.QUESTION_OK_CANCEL, AwtUtil.getFrame(parent),
              getResources())) {
        return;
      }
      // Changes are saved only after the dialog returns something other than cancel.
      cip.saveCurrency();
    } // show a currency history editor
    else {
      CurrHistoryWindow currWin = new CurrHistoryWindow(curr.getTable(), curr, this, AwtUtil.getFrame(parent));
      currWin.setVisible(true);
    }
  }

  @Override
  public void showTxn(AbstractTxn txn) {
    if (txn == null) {
      return;
    }
    // Always opens a new window, offset from the first main frame.
    this.showObject(txn, true, this.getFirstMainFrame());
  }

  public void moveTransaction(AbstractTxn txn, Component callingUI) {
  }

  @Override
  public void showImportUI(String importURI, Account contextAccount) {
    // pelnovia:fmodule:olb:act=import&file=&date=&iacct=&acctid=&bankid=&ad=
    SyncRecord params = MDURLUtil.parseParams(importURI);
    String file = params.getStr("file", null);
    if (file == null || file.trim().length() < 0) {
      AppDebug.ALL.log("no file specified in 'file' parameter of import file URI");
    } else {
      this.importFile(new File(file));
    }
  }

  @Override
  public void importFile(String fileURI) {
    // The string is used directly as a file path.
    this.importFile(new File(fileURI));
  }

  /**
   * Created on first use for the book open at that time; closeBotInterface drops it when a file is
   * loaded or the app shuts down.
   */
  private PythonInterface moneyBotInterface = null;
  private Object moneyBotLock = new Object();

  public PythonInterface getBotInterface() {
    // Creation happens under moneyBotLock so concurrent callers share one instance.
    synchronized (moneyBotLock) {
      if (moneyBotInterface != null) {
        return moneyBotInterface;
      }
      moneyBotInterface = new PythonInterface(this, this.getCurrentBook());
    }
    return moneyBotInterface;
  }

  @Override
  public void initializePythonInterpreter(PythonInterpreter python) {
    // Exposes the bot interface to Python scripts under a fixed variable name;
    // resetPythonInterpreter sets that variable to null.
    python.set("moneybot", getBotInterface());
  }

  @Override
  public void resetPythonInterpreter(PythonInterpreter python) {
    python.set("moneybot", null);
  }

  public synchronized void closeBotInterface() {
    // closeWebBot is called before the reference is dropped, so the next getBotInterface builds a
    // new interface for the current book.
    if (moneyBotInterface != null) {
      moneyBotInterface.closeWebBot();
      moneyBotInterface = null;
    }
  }

  public MDPlusController getPlusController() {
    return plusPoller;
  }

  public AlertController getAlertController() {
    return alertController;
  }

  /**
   * Runs dataFileOpened on the event thread and holds its result for the thread waiting in
   * invokeAndWait.
   */
  private class DataFileOpener implements Runnable {

    boolean result;
    AccountBookWrapper wrapper;

    DataFileOpener(AccountBookWrapper wrapper) {
      this.wrapper = wrapper;
    }

    @Override
    public void run() {
      this.result = dataFileOpened(wrapper);
    }
  }

  @Override
  public boolean dataFileOpened(AccountBookWrapper newFile) {
    // Off the event thread the call is re-run there through DataFileOpener while this thread
    // waits; an interrupted or failed wait reports false.
    if (!SwingUtilities.isEventDispatchThread()) {
      // run this on the event dispatch thread and wait for the result
      DataFileOpener dfo = new DataFileOpener(newFile);
      try {
        SwingUtilities.invokeAndWait(dfo);
      } catch (InterruptedException | InvocationTargetException ie) {
        AppDebug.ALL.log(ie);
        return false;
      }
      return dfo.result;
    }
    // The previous book's helpers are shut down before anything else, so they never act on the new
    // book.
    if (this.plusPoller != null) {
      this.plusPoller.shutdown();
      this.plusPoller = null;
    }
    if (this.alertController != null) {
      this.alertController.shutdown();
      this.alertController = null;
    }
    closeBotInterface();
    // The sync manager is told no file is loaded while old windows close; it learns of the new
    // file only after closing has succeeded.
    getSyncManager().dataFileWasLoaded(null);
    // reset online manager
    this.olMgr = null;
    // If a window refuses to close, the method stops here, with the old helpers already shut down.
    if (!closeSecondaryWindows(false)) {
      return false;
    }
    // A null wrapper ends here, after the old file's helpers and windows are gone.
    if (newFile == null) {
      return false;
    }
    AccountBook newBook = newFile.getBook();
    getSyncManager().dataFileWasLoaded(newFile);
    // Each loaded book gets a new undo manager tied to this GUI before post-load verification
    // runs.
    newBook.setUndoManager(new MDUndoManager(this));
    newBook.setFinishedInitialLoad(true);  // finished loading accounts
    newBook.performPostLoadVerification();
    if (newFile.isMasterSyncNode()) {
      // if the file isn't sync'ing, or this node is the master node, then...

      // run the migrations of previously downloaded transactions, if needed
      BackgroundOpsThread bgThread = this.getMain().getBackgroundThread();
      if (bgThread != null) {
        // The migrations run on the background thread so opening is not held up; the larger of the
        // two stored build numbers, 0 when neither is set, decides which of them run.
        bgThread.runOnBackgroundThread(() -> {
                int lastBuildNum = Math.max(
                        newBook.getLocalStorage().getInt("internal.last_build_num", 0),
                        newBook.getRootAccount().getIntParameter("internal.last_build_num", 0)
                );

                if (lastBuildNum < 700) {
                  // built prior to 700, migrate from the old txn set to the new set
                  getOnlineManager().mergeOldDownloadedTxns(newBook);
                }

                if (lastBuildNum < 3095) {
                  // built prior to 3095, eliminate online txns in the internal storage for all non-bank accounts
                  getOnlineManager().completelyDestroyOldDownloadedTxns(newBook);
                }

              }
        );
      }
    }
    alertController = new AlertController(this);
    plusPoller = new MDPlusController(this, newBook);
    // Online account mappings are migrated from account data on every open.
    OnlineAccountMapping.migrateFromAccountData(newBook);
    // now, ensure that all our auto-downloads are kicked off.
    if (prefs.getBoolSetting("net.auto_download", false)) {
      // Automatic downloads are scheduled only on the master sync node.
      if (newFile.isMasterSyncNode()) {
        getMain().getBackgroundThread().scheduleNetSync();
      }
    }
    // Clears the reference to any listener from an earlier book; such a listener can still fire
    // later, and it clears this field only if it is still the one stored here.
    listenerWaitingForFirstSyncPass = null;
    if (newBook.getSyncer().isSyncing()) {
      // ok, we're syncing this data set, but first we need to let the initial sync finish before running
      // commitScheduledReminders, otherwise we could end up creating duplicate transactions for remdinders
      // that might exist in other, asynchronously-downloaded sync data files
      AccountBookListener bookListener = new AccountBookListener() {
        @Override
        public void accountBookDataReplaced(AccountBook book) {
        }
        @Override
        public void accountBookDataUpdated(AccountBook book) {
        }
        @Override
        public void syncingFinished(AccountBook book, boolean success, String errorMessageIfAny) {
          // The listener removes itself on the event thread after the first sync pass, so the
          // reminders commit is scheduled once, after that pass, and not after later syncs.
          AccountBookListener myListener = this;
          SwingUtilities.invokeLater(() -> {
            book.removeListener(myListener);
            if (listenerWaitingForFirstSyncPass == this) {
              listenerWaitingForFirstSyncPass = null;
            }
            getMain().getBackgroundThread().scheduleNextRemindersCommit(5L);
          });
        }
      };
      listenerWaitingForFirstSyncPass = bookListener;
      newBook.addListener(bookListener);
    } else {
      // we're not sync'ing, so just go ahead and kick off the first auto commit
      getMain().getBackgroundThread().scheduleNextRemindersCommit(5L);
    }

    // The new main frame is shown only if it can select the root account; otherwise false is
    // returned and no frame appears.
    MainFrame mf = new MainFrame(this, newBook);
    if (mf.selectAccount(newBook.getRootAccount())) {
      mf.setVisible(true);
      return true;
    }
    return false;

  }

  /**
   * The listener waiting for the current book's first sync pass, or null.
   */
  private AccountBookListener listenerWaitingForFirstSyncPass = null;

  public void autocommitReminders() {
    AccountBookWrapper file = getCurrentAccounts();
    // Reminders are committed when syncing is off, or when the book's local do_autocommits flag is
    // true; that flag defaults to true only on the master node.
    boolean isMasterNode = file.isMasterSyncNode();
    if (!file.isSyncingEnabled() || file.getBook().getLocalStorage().getBoolean("do_autocommits", isMasterNode)) {
      getCurrentBook().getReminders().autoCommitReminders();
    }
  }

  @Override
  public boolean shutdownApp(boolean saveWorkspace) {
    if (saveWorkspace) {
      // Records whether the chart of accounts and category windows were open, for run to reopen
      // them at the next start.
      this.prefs.setSetting("gui.coa_window_isopen", this.coaWin != null);
      this.prefs.setSetting("gui.category_window_isopen", this.catWin != null);
    }
    closeBotInterface();
    // shuttingDown makes exit do nothing while windows close, and finally resets it whether or not
    // closing succeeded.
    shuttingDown = true;
    try {
      if (!this.closeSecondaryWindows(true)) {
        return false; // they didn't exit: return
      }
    } finally {
      this.shuttingDown = false;
    }

    // close up the file and do the async save in the background.
    shutdownWindow = new TaskIndicator(this, null, true);
    // Main.shutdown runs as a task behind the indicator; setStatus feeds progress into this
    // indicator and shutdownCompleted hides it.
    this.shutdownWindow.invokeTask(() -> getMain().shutdown(), getStr("shutting_down"));
    return true;
  }

  @Override
  public void shutdownCompleted() {
    // Reads the field once into a local so the null check and the hiding act on the same object.
    TaskIndicator indicator = shutdownWindow;
    if (indicator != null) {
      indicator.setVisible(false);
      shutdownWindow = null;
    }
  }

  /** View the currency table. */
  public void editCurrencies(Frame parent) {
    AccountBook book = this.getCurrentBook();
    if (book == null) {
      return;
    }

    // A visible currency window is brought forward instead of opening a second one; a registered
    // but hidden one is passed over and a new window is created.
    Optional<SecondaryWindow> optWin = this.secondaryWindows.stream().filter(win -> win instanceof EditCurrencyWindow).findFirst();
    if (optWin.isPresent() && optWin.get() instanceof EditCurrencyWindow) {
      EditCurrencyWindow currWindow = (EditCurrencyWindow)optWin.get();
      if (currWindow.isVisible()) {
        currWindow.toFront();
        return;
      }
    }

    EditCurrencyWindow editCWin = new EditCurrencyWindow(parent,
            book.getCurrencies(),
            resources,
            getMain(),
            this);
    editCWin.setVisible(true);
  }

  public void editSecurities(Frame parent) {
    AccountBook book = this.getCurrentBook();
    if (book == null) {
      return;
    }

    // Same reuse rule as editCurrencies, applied to the securities window.
    Optional<SecondaryWindow> optWin = this.secondaryWindows.stream().filter(win -> win instanceof EditSecuritiesWindow).findFirst();
    if (optWin.isPresent() && optWin.get() instanceof EditSecuritiesWindow) {
      EditSecuritiesWindow secWindow = (EditSecuritiesWindow) optWin.get();
      if (secWindow.isVisible()) {
        secWindow.toFront();
        return;
      }
    }

    EditSecuritiesWindow editWin = new EditSecuritiesWindow(parent,
        book.getCurrencies(),
        resources,
        getMain(),
        this);
    editWin.setVisible(true);
  }

  /** Show the reminders window. */
  @Override
  public void showReminders() {
    showReminders(null);
  }

  /** Show the reminders window.
   */
  public void showReminders(final Frame parent) {
    this.showReminders(parent, false);
  }

  public void showReminders(final Frame parent, boolean inNewWindow) {
    AccountBook book = this.getCurrentBook();
    if (book == null) {
      return;
    }
    // With inNewWindow an open reminders window is reused; without it a main frame parent embeds
    // the reminders itself; every other case opens a new main frame with reminders embedded.
    if (this.remindersWin != null && inNewWindow) {
      this.remindersWin.toFront();
      this.remindersWin.requestFocus();
    } else if (!inNewWindow && parent instanceof MainFrame) {
      ((MainFrame) parent).showEmbeddedReminders();
    } else {
      MainFrame newWin = new MainFrame(this, book);
      newWin.showEmbeddedReminders();
      newWin.setVisible(true);
    }
  }

  public File showRestoreFromBackupOptions(AccountBook book) {
    RestoreBackupWindow rbw = new RestoreBackupWindow(this, book);
    // Returns null without showing anything when no backups exist; otherwise returns the file the
    // window reports after it closes.
    if (!rbw.backupsExist()) {
      return null;
    }
    rbw.setVisible(true);
    return rbw.getSelectedFile();
  }

  @Override
  public void showUpcomingReminders() {
    this.showUpcomingReminders(null);
  }

  public void showUpcomingReminders(Frame parent) {
    AccountBook currentBook = this.getCurrentBook();
    if (currentBook == null) {
      return;
    }
    // A new window is created on every call; the field only tracks the most recent one.
    this.upcomingRemindersWin = new ShowUpcomingRemindersWindow(parent, currentBook, this);
    this.upcomingRemindersWin.setVisible(true);
  }

  public void showCOA() {
    // One chart of accounts window at a time; showCategories follows the same rule, and the two
    // COAWindows differ only in preference key prefix and list type.
    if (this.coaWin != null) {
      coaWin.toFront();
      coaWin.requestFocus();
    } else {
      // otherwise show a new COA window
      AccountBook book = this.getCurrentBook();
      if (book == null) {
        return;
      }
      coaWin = new COAWindow(this, book, "gui.coa_window_", true, AccountListType.accounts);
      coaWin.setVisible(true);
    }
  }

  @Override
  public void showCategories(String categoriesURI) {
    showCategories();
  }

  public void showCategories() {
    if (this.catWin != null) {
      catWin.toFront();
      catWin.requestFocus();
    } else {
      // otherwise show a new COA window
      AccountBook book = this.getCurrentBook();
      if (book == null) {
        return;
      }
      catWin = new COAWindow(this, book, "gui.cat_window_", true, AccountListType.categories);
      catWin.setVisible(true);
    }
  }


  /**
   * Show a dialog for currency exchange rate translations
   */
  public void translateCurrencies(final Frame parent) {
    AccountBook book = this.getCurrentBook();
    if (book != null) {
      TranslateCurrencyWindow currrateWin = new TranslateCurrencyWindow(
              parent, book.getCurrencies(), this);
      currrateWin.setVisible(true);
    } else {
      showErrorMessage(getStr("no_file_opened_error"));
    }
  }

  /** Ask the user to import a file. */
  public void importFile(Frame parent) {
    // A new account set is created only when no book is open.
    importFile(parent, getMain().getCurrentAccountBook() == null);
  }

  public void importFile(Frame parent, boolean newAccountSet) {
    // note, this lacks many of the bells and whistles of
    // the equivalent file opening code file because the
    // various importers provide feedback on what's going on,
    // and the code is already pretty confusing.

    FileDialog fwin = getFileChooser(parent, getStr("choose_import_file") + " (OFX, QFX, QIF, moneydancearchive)", FileDialog.LOAD, new FileExtensionFilter(Arrays.asList(new String[]{"ofc", "qmtf",
      "md", ".moneydancearchive", "ofx", "qfx", "tab", "csv", "tsv", "txt", "text", "qif", "quickendata"})), Arrays.asList("gen.import_dir", "gen.data_dir"));

    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if (fileName == null || dirName == null) {
      return;
    }
    File fileToImport = new File(dirName + fileName);
    if (fileToImport.exists() && fileToImport.canRead()) {
      Account contextAccount = null;
      // A main frame parent supplies its selected account as the import's context account.
      if (parent instanceof MainFrame) {
        contextAccount = ((MainFrame) parent).getSelectedAccount();
      }
      importFile(fileToImport, newAccountSet, contextAccount);
      return;
    }
    showErrorMessage(getStr("unable_to_read_file") + ": " + fileToImport.getAbsolutePath());
  }

  public MDFileDialog getFileChooser(Frame parent, String winTitle, int chooserType, FilenameFilter filter, List<String> defaultDirPrefKeys) {
    MDFileDialog fwin = new MDFileDialog(parent, winTitle, chooserType);
    fwin.setFilenameFilter(filter);

    UserPreferences prefs = getPreferences();
    // Keys are tried in order; a setting that is not a directory falls back to its parent, and the
    // first existing path wins. E.g. /x/y/report.qif starts in /x/y, and a missing folder /x/old
    // starts in /x if /x exists. Otherwise the home folder, or / when that property is missing, is
    // used.
    if (defaultDirPrefKeys != null) {
      String defaultDir = System.getProperty("user.home", "/");
      for (String defaultDirPrefKey : defaultDirPrefKeys) {
        if (defaultDirPrefKey == null) {
          continue;
        }
        String dir = prefs.getSetting(defaultDirPrefKey, null);
        if (dir == null) {
          continue;
        }
        File dirF = new File(dir);
        if (!dirF.isDirectory()) {
          dirF = dirF.getParentFile();
        }
        if (dirF != null && dirF.exists()) {
          defaultDir = dirF.getAbsolutePath();
          break;
        }
      }
      fwin.setDirectory(defaultDir);
    } else {
      fwin.setDirectory(System.getProperty("user.home", "/"));
    }
    return fwin;
  }

  /**
   * Import the given file.
   */
  @Override
  public void importFile(File fileToImport) {
    importFile(fileToImport, false);
  }

  AccountBookWrapper createNewAccountBookBaseOnFilename(String filename) {
    String baseName = StringUtils.stripExtension(filename);
    File docFolder = AccountBook.getUnusedFileNameWithBase(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, baseName);
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(docFolder);
    // A null wrapper, or a failure while loading local storage or creating default accounts, shows
    // the same error, deletes the new folder and returns null.
    if (wrapper == null) {
      JOptionPane.showMessageDialog(this.getFirstMainFrame(), getStr("move_internal_storage_failed"), getStr("new_file_from_import"), JOptionPane.ERROR_MESSAGE);
      try {
        IOUtils.delete(docFolder);
      } catch (Throwable t) { /* don't care */ }
      return null;
    } else {
      try {
        wrapper.loadLocalStorage(thisObj);
        // The new book starts with a default set of accounts in the currency named by the
        // default_currency string.
        wrapper.getBook().initializeNewEmptyAccounts(getStr("default_currency"));
        return wrapper;
      } catch (Exception ex) {
        AppDebug.ALL.log(ex);
        JOptionPane.showMessageDialog(this.getFirstMainFrame(), getStr("move_internal_storage_failed"), getStr("new_file_from_import"), JOptionPane.ERROR_MESSAGE);
        try {
          IOUtils.delete(docFolder);
        } catch (Throwable t) { /* don't care */ }
        return null;
      }
    }
  }

  public void importFiles(List<File> filesToImport, Account contextAccount) {
    this.importFiles(filesToImport, false, contextAccount);
  }

  @Override
  public void importFiles(List<File> filesToImport) {
    this.importFiles(filesToImport, false, null);
  }

  public void importFiles(List<File> filesToImport, boolean newAccountSet, Account contextAccount) {
    // Re-posts itself to the event thread and returns when called from elsewhere.
    if (!SwingUtilities.isEventDispatchThread()) {
      final List<File> finalFilesToImport = filesToImport;
      final Account finalContextAccount = contextAccount;
      SwingUtilities.invokeLater(() -> importFiles(finalFilesToImport, newAccountSet, finalContextAccount));
      return;
    }
    // if we were passed a null context account, let's use a register account if one is selected in any open reg-like windows
    if (contextAccount == null || contextAccount.getAccountType() == Account.AccountType.ROOT) {
      for (SecondaryWindow secWin : this.secondaryWindows) {
        if (secWin instanceof MainFrame) {
          MainFrame adw = (MainFrame) secWin;
          Account acct = adw.getSelectedAccount();
          if (acct != null && acct.isRegisterAccount()) {
            contextAccount = acct;
            break;
          }
        }
      }
    }
    // group the files by extension and import each group in turn

    filesToImport = new ArrayList<File>(filesToImport);
    // Works on a copy, so removing processed files leaves the caller's list untouched. Files are
    // grouped by extension ignoring case: a.qif, b.ofx, c.QIF give a first group a.qif and c.QIF,
    // then b.ofx. A file without an extension at the head of the list is dropped.
    try {
      while (!filesToImport.isEmpty()) {
        ArrayList<File> filesOfSameType = new ArrayList<File>();
        File firstFile = filesToImport.get(0);
        String firstExt = StringUtils.getExtensionFromFilename(firstFile.getName().toLowerCase());
        if (firstExt == null) {
          filesToImport.remove(firstFile);
        } else {
          ArrayList<String> allExtensions = new ArrayList<String>();
          for (File f : filesToImport) {
            String fileExt = StringUtils.getExtensionFromFilename(f.getName());
            if (fileExt == null) {
              continue;	// can we ever get here?
            }

            allExtensions.add(fileExt.toLowerCase());
            if (fileExt.equalsIgnoreCase(firstExt)) {
              filesOfSameType.add(f);
            }
          }

          for (File f : filesOfSameType) {
            filesToImport.remove(f);
          }

          for (File f : filesOfSameType) {
            importFile(f, false, contextAccount);
          }
        }
      }
    } catch (Exception e) {
      // An exception stops the remaining groups and is shown to the user as a read error.
      AppDebug.ALL.log("Import error: " + e, e);
      this.showErrorMessage(getStr("file_read_error") + ": " + e);
    }
  }

  public void importFile(File fileToImport, boolean newAccountSet) {
    importFile(fileToImport, newAccountSet, null);
  }

  public boolean importFile(HttpCollector collection, Account contextAccount) {
    try {
      // The importer is chosen from the downloaded file's name and reads from the collected page
      // stream rather than from a file.
      FileImportSpec spec = new FileImportSpec(collection.getFilename(), this.getOnlineManager().getUIProxy(null));
      FileImporter importer = FileImporter.getBestImporter(this, spec);
      // An unrecognized type fills {filename} and {error} in the import error text and shows it.
      if (importer == null) {
        String importMsg = getStr("import_error_msg");
        importMsg = StringUtils.replaceAll(importMsg, "{filename}", String.valueOf(collection.getFilename()));
        importMsg = StringUtils.replaceAll(importMsg, "{error}", getStr("unknown_file_type"));
        showErrorMessage(importMsg);
        return false;
      }
      this.doImport(importer, collection.getPageStream());
      return true;
    } catch (Exception e) {
      String importMsg = getStr("import_error_msg");
      importMsg = StringUtils.replaceAll(importMsg, "{filename}", String.valueOf(collection.getFilename()));
      importMsg = StringUtils.replaceAll(importMsg, "{error}", String.valueOf(e));
      showErrorMessage(importMsg);
    }
    return false;
  }

  public boolean doImport(FileImporter importer, InputStream inputStream) {
    if (importer == null) {
      beep();
      return false;
    } else {
      new ImportTask(this, importer, inputStream).start();
      return true;
    }
  }

  @Override
  public FileImporter getFileImporter(File fileToImport) throws Exception {
    // Transactions are not confirmed one by one, merging follows the gen.preprocess_dwnlds
    // preference, and a pop-up progress monitor labelled with the file name is attached.
    FileImportSpec spec = new FileImportSpec(fileToImport.getName(), this.getOnlineManager().getUIProxy(this.getMostActiveAccountPanel()));
    spec.setShouldConfirmTransactions(false);
    spec.setShouldMergeTransactions(prefs.getBoolSetting("gen.preprocess_dwnlds", false));
    FileImporter importer = FileImporter.getBestImporter(this, spec);
    if (importer != null) {
      // The {{data_src}} placeholder receives the original file name.
      String activityStr = getStr("importing_data").replace("{{data_src}}", spec.getOriginalFileName());
      importer.setStatusMonitor(getPopUpProgressMonitor(activityStr));
    }
    return importer;
  }

  /** Import the given file.*/
  public void importFile(final File fileToImport, boolean newAccountSet, Account contextAccount) {
    // Re-posts itself to the event thread and returns when called from elsewhere.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> importFile(fileToImport, newAccountSet, contextAccount));
      return;
    }

    // check for Pelnovia extension files - if this is one of these, install it as an extension
    String filename = fileToImport.getName();
    int lastDot = filename.lastIndexOf('.');
    // The extension is the text after the last dot, upper-cased; a name whose only dot is its
    // first character gives an empty extension.
    String extension = (lastDot > 0 ? filename.substring(lastDot + 1) : "").trim().toUpperCase();
    boolean isExtension = false;
    // Extension module files are installed through the extensions window instead of imported; if
    // that window was hidden before, it is closed again afterwards.
    for (String knownExt : ModuleLoader.FEATURE_MODULE_EXTENSIONS) {
      if (knownExt.equalsIgnoreCase(extension)) {
        isExtension = true;
      }
    }
    if (isExtension) {
      // show the extensions window
      ExtensionsWindow extWindow = ExtensionsWindow.getExtensionsWindow(this);
      boolean wasVisible = extWindow.isVisible();
      extWindow.installFromFile(fileToImport, ModuleLoader.guessModuleIDFromFile(fileToImport));
      if (!wasVisible) {
        extWindow.goAwayNow();
      }
      return;
    }

    AccountBookWrapper wrapper = this.getCurrentAccounts();
    // newAccountSet drops the current book, so nothing serves as the import target and no refresh
    // notice is sent at the end.
    if (newAccountSet) {
      wrapper = null;
    }
    AccountBook book = wrapper == null ? null : wrapper.getBook();
    boolean importWasSuccessful = true;

    String dirName = fileToImport.getParent();
    try {
      String fPath = fileToImport.getAbsolutePath();
      fPath = fPath.toUpperCase().trim();

			// The current book is saved before importing; if that fails, the import is abandoned.
			if(!this.saveCurrentAccount()) return;
      FileImporter importer = getFileImporter(fileToImport);
      // A recognized importer runs through ImportTask on a stream over the file, with the context
      // account as target, and the file's folder is remembered as the import folder.
      if (importer != null) {
        prefs.setSetting("gen.import_dir", dirName);
        importer.getSpec().setTargetAccount(contextAccount);
        new ImportTask(this, importer, new FileInputStream(fileToImport), newAccountSet).start();
      } else // determine the extension of the file under question
      if (extension.equals("QUICKENDATA") && Platform.isMac()) {
				if(!this.saveCurrentAccount()) return;
        wrapper = createNewAccountBookBaseOnFilename(filename);
        if (wrapper==null) return;
        prefs.setSetting("gen.data_dir", dirName);
        Qem2MdConvert.importQEMData(this, wrapper.getBook(), fileToImport);
        getMain().setCurrentBook(wrapper);
				getMain().saveCurrentAccount();
			} else if (fPath.endsWith(".moneydancearchive".toUpperCase())) {
        // Book file types are opened instead of imported; book is cleared so no refresh notice
        // goes to the old book.
        book = null;
        this.openFile(fileToImport);
      } else if (fPath.endsWith(".md".toUpperCase())) {
        book = null;
        this.openFile(fileToImport);
      } else if (fPath.endsWith(".MONEYDANCEXML")) {
        book = null;
        this.openFile(fileToImport);
      } else if (fPath.endsWith(".pelnovia".toUpperCase())) {
        book = null;
        this.openFile(fileToImport);
      } else if (fPath.endsWith(".mdinternal".toUpperCase()) && fileToImport.getParent().toUpperCase().endsWith(".pelnovia".toUpperCase())) {
        book = null;
        this.openFile(fileToImport.getParentFile());
      } else {
        book = null;
        // Any other type reports an unknown file type error.
        this.showErrorMessage(getStr("import_error_msg").replace("{filename}", fileToImport.getName()).replace("{error}", getStr("unknown_file_type")));
      }
			// Paths that found no importer remember the folder as the data folder.
			if(importer==null) prefs.setSetting("gen.data_dir", dirName);
    } catch (Exception e) {
      AppDebug.ALL.log("Import error: " + e, e);
			this.showErrorMessage(getStr("file_read_error") + ": " + e);
		} finally {
			// After an importer was started against an existing book, its root is reported
			// modified so views refresh.
			if(importWasSuccessful && book!=null) {
        // notify that the book's accounts may have been modified by the import
        System.err.println("Imported book: " + book + " root: " + book.getRootAccount());
				book.notifyAccountModified(book.getRootAccount());
      }
    }
  }

  /** Export the current file to the given directory. */
  public void exportFile(Frame parent) {
    AccountBookWrapper book = this.getCurrentAccounts();
    if (book == null) {
      return;
    }
    ExportWindow exportWindow = new ExportWindow(parent, book, this);
    exportWindow.setVisible(true);
  }

  @Override
  public String askForInput(String fieldLabel, String fieldDescription, String defaultValue, boolean isPassword) {
    JPanel p = new JPanel(new GridBagLayout());

    String defaultText = defaultValue == null ? "" : defaultValue;
    JTextField field = isPassword ? new JPasswordField(defaultText) : new JTextField(defaultText);
    // The label goes in column 0 when given and the field next to it; the 244-pixel strut keeps
    // the field column at least that wide, and the description spans the row below.
    int x = 0;
    if (fieldLabel != null) {
      p.add(new JLabel(fieldLabel), GridC.getc(x++, 0).east());
    }
    p.add(field, GridC.getc(x, 0).field());
    p.add(Box.createHorizontalStrut(244), GridC.getc(x, 0));
    if (fieldDescription != null) {
      p.add(new JTextPanel(fieldDescription),
              GridC.getc(x, 1).field().colspan(x + 1));
    }

    // Returns the entered text on OK and null on cancel or close; a password field's text is read
    // the same way.
    if (JOptionPane.showConfirmDialog(null, p, "", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
      return field.getText();
    }
    return null;
  }

  public boolean askQuestion(String title, String question) {
    return askQuestion((Component) null, title, question);
  }

  /**
   * Carries the arguments to the event thread and the yes/no answer back to the askQuestion call
   * waiting on invokeAndWait.
   */
  private class QuestionAsker implements Runnable {

    private Component parent;
    private String title;
    private String question;
    boolean answer;

    public QuestionAsker(Component parent, String title, String question) {
      this.parent = parent;
      this.title = title;
      this.question = question;
    }

    @Override
    public void run() {
      answer = askQuestion(parent, title, question);
    }
  }

  public boolean askQuestion(Component parent, String title, String question) {
    // Off the event thread the question is asked there while this thread waits; an interrupted or
    // failed wait counts as no.
    if (!SwingUtilities.isEventDispatchThread()) {
      QuestionAsker asker = new QuestionAsker(parent, title, question);
      try {
        SwingUtilities.invokeAndWait(asker);
        return asker.answer;
      } catch (InterruptedException | InvocationTargetException e) {
        AppDebug.ALL.log(e);
        return false;
      }
    }
    // Long questions are wrapped at about 40 characters before display.
    question = wrapLines(question);
    int result = JOptionPane.showConfirmDialog(parent,
            question, title, JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
    return result == JOptionPane.YES_OPTION;
  }

  @Override
  public boolean askQuestion(String question) {
    return askQuestion((JComponent) null, question);
  }
  
  /**
   * Builds the dialog explicitly so PelnoviaLAF.fixForMac can adjust it before it is shown.
   */
  public boolean askQuestion(JComponent parent, String question) {
    question = wrapLines(question);
    JOptionPane pane = new JOptionPane(question, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION, getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
    JDialog dialog = pane.createDialog(parent, "");
    dialog = PelnoviaLAF.fixForMac(dialog);
    dialog.setVisible(true);
    // getValue() gives back the pressed option as an Integer, or null when the dialog is closed
    // without a choice.
    return Integer.valueOf(JOptionPane.YES_OPTION).equals(pane.getValue());
  }

  @Override
  public void setStatus(final String status, final double progress) {
    // Status updates from any thread are queued onto the event thread.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> {
        setStatus(status, progress);
      });
      return;
    }

    // Every main frame shows the status, and while the shutdown indicator exists it shows the
    // label and progress too.
    for (SecondaryWindow secWin : this.secondaryWindows) {
      if (secWin instanceof MainFrame) {
        ((MainFrame) secWin).setStatus(status, progress);
      }

    }
    TaskIndicator indicator = this.shutdownWindow;
    if (indicator != null) {
      indicator.setValue(progress);
      indicator.setLabel(status);
    }
  }

  public StatusMonitor getPopUpProgressMonitor(String activityLabel) {
    return getPopUpProgressMonitor(null, activityLabel);
  }

  public StatusMonitor getPopUpProgressMonitor(Component parentComponent, String activityLabel) {
    return new PopUpStatusMonitor(parentComponent, activityLabel);
  }

  @Override
  public void showErrorMessage(String message) {
    showErrorMessage(null, message, null);
  }

  public void showErrorMessage(Throwable error) {
    // The throwable becomes HTML through getErrorMessageHTML, prefixed with the error label and
    // wrapped in html tags.
    this.showErrorMessage(null, "<html>" + this.getStr("error") + ": " + getErrorMessageHTML(error) + "\n</html>", error);
  }

  public void showErrorMessage(String errorMessage, Throwable error) {
    // An empty message is replaced by the error label plus the throwable's string form.
    if (StringUtils.isEmpty(errorMessage)) {
      this.showErrorMessage(null, strings.error + ": " + error, error);
    } else {
      this.showErrorMessage(null, errorMessage, error);
    }
  }

  public void reportError(Throwable t) {
    this.reportError(this.getStr("general_error_msg"), t);
  }

  public void reportError(String message, Throwable error) {
    // A null message falls back to the general error text; the throwable is logged and its string
    // form appended to the message shown.
    if (message == null) {
      message = strings.general_error_msg;
    }

    AppDebug.ALL.log(message, error);
    String combinedMessage = error == null ? message : message + ": " + error;
    this.showErrorMessage(null, combinedMessage);
  }

// Breaks up the lines in String message into appropriately sized lines
  private String wrapLines(String message) {
    return wrapLines(message, 40);
  }

  private String wrapLines(String message, int numChars) {
    // Counts characters since the last line break; once more than numChars are counted, the next
    // whitespace gets a newline inserted after it, and that newline resets the count. With 40, the
    // first space after at least 41 characters breaks the line; words longer than the limit are
    // never split.
    StringBuffer msg = new StringBuffer(message);
    int charCount = 0;
    for (int idx = 0; idx < msg.length(); ++idx) {
      char ch = msg.charAt(idx);
      if (ch == '\n' || ch == '\r') {
        charCount = 0;
        continue;
      }

      if (charCount > numChars && Character.isWhitespace(ch)) {
        msg.insert(idx + 1, '\n');
        charCount = 0;
      } else {
        charCount++;
      }
    }

    return msg.toString();
  }

  public void showErrorMessage(Component parent, String message) {
    showErrorMessage(parent, message, null);
  }

  public void showErrorMessage(final Component parent, final String message, Throwable error) {
    // Re-posts itself to the event thread and returns when called from elsewhere.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> {
        showErrorMessage(parent, message, error);
      });
      return;
    }
    if (error != null) {
      AppDebug.ALL.log(error);
    }
    // The message is shown in a JTextPanel, and the throwable, if any, is logged but not shown.
    JOptionPane.showMessageDialog(parent, new JTextPanel(message), strings.error, JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void showInfoMessage(String message) {
    showInfoMessage(null, message);
  }

  public void showInfoMessage(final Component parent, final String message) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> {
        showInfoMessage(parent, message);
      });
      return;
    }
    JOptionPane.showMessageDialog(parent,
            new JTextPanel(message),
            getStr("info"),
            JOptionPane.INFORMATION_MESSAGE);
  }

  public void showCalculator(Frame parent) {
    FieldCalculator fc = new FieldCalculator(this, parent);
    fc.setVisible(true);
    fc.toFront();
    fc.requestFocus();
  }

  /** Show the loan tools window. */
  public void showLoanTools() {
    AccountBook book = this.getCurrentBook();
    if (book == null) {
      return;
    }

    LoanToolsWin loanWin = new LoanToolsWin(this, book);
    loanWin.setVisible(true);
  }

  public void showAddressBook(Frame parent) {
    AccountBook book = this.getCurrentBook();
    if (book == null) {
      return;
    }

    AddressBookWin addrWin = new AddressBookWin(this, book, parent);
    addrWin.setVisible(true);
  }

  public void showVATConfig(Frame parent) {
    Account rootAccount = this.getCurrentAccount();
    if (rootAccount == null) {
      return;
    }

    // One VAT configuration window at a time, reused while open; showVATTxns follows the same rule
    // for the VAT transactions window.
    if (this.vatConfigWindow == null) {
      this.vatConfigWindow = new VATConfigWindow(this, parent, rootAccount);
      this.vatConfigWindow.setVisible(true);
    } else {
      this.vatConfigWindow.toFront();
      this.vatConfigWindow.requestFocus();
    }
  }

  public void showVATTxns(Frame parent) {
    AccountBook book = this.getCurrentBook();
    if (book == null) {
      return;
    }
    if (this.vatTxnsWindow == null) {
      this.vatTxnsWindow = new VATTxnsWindow(this, parent, book);
      this.vatTxnsWindow.setVisible(true);
    } else {
      this.vatTxnsWindow.toFront();
      this.vatTxnsWindow.requestFocus();
    }
  }

  @Deprecated
  public File getFileToSave(Frame parent, String title, String defaultFile, boolean checkExists) {
    File f = null;
    // Off Mac a Swing save chooser is used, which asks before overwriting the .md-suffixed name;
    // on Mac the native dialog starts in the home folder.
    if (!Platform.isMac()) {
      // swing file chooser
      JFileChooser fwin;
      if (!StringUtils.isBlank(defaultFile)) {
        fwin = new SaveFileChooser(defaultFile);
      } else {
        fwin = new SaveFileChooser();
      }
      fwin.setFileFilter(new FileFilter() {
        @Override
        public boolean accept(File f) {
          String name = f.getName().toLowerCase();
          return (f.isDirectory() || name.endsWith(".md") || name.endsWith(".pelnovia"));
        }

        @Override
        public String getDescription() {
          return getStr("md_files");
        }
      });
      if (fwin.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
        f = fwin.getSelectedFile();
        try {
          prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());
        } catch (Exception ignore) {
        }
      }
    } else {
      // native file dialog on mac
      FileDialog fwin = this.getFileChooser(parent, title, FileDialog.SAVE, null, null);
      if (defaultFile != null && defaultFile.trim().length() > 0) {
        fwin.setFile(defaultFile);
      }
      fwin.setVisible(true);
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      if (fileName == null || dirName == null) {
        return null;
      }
      f = new File(dirName, fileName);
    }
    try {
      // With checkExists, an existing file needs a yes to the overwrite question, otherwise null;
      // a cancelled Swing dialog leaves f null, which comes back as null either way.
      if (!checkExists || !f.exists() || askQuestion(getStr("file_exists_q"))) {
        return f;
      }
      return null;
    } catch (Exception e) {
      return null;
    }
  }

  public void saveToBackup(SecondaryFrame attachedToFrame) {
    AccountBook currentBook = getMain().getCurrentAccountBook();
    if (currentBook == null) {
      beep();
      return;
    }
    FileDialog fwin = this.getFileChooser(attachedToFrame, strings.select_backup_file, FileDialog.SAVE,
            new FileExtensionFilter(List.of(".moneydancearchive"), ".moneydancearchive"),
            Arrays.asList("backup.last_saved", "backup.last_browsed", "backup.location"));
    // default file name: <book name>-<date>-<HHMM>.moneydancearchive
    Calendar cal = Calendar.getInstance();
    // Zero-pads the time: at 9:05, 10000 + 900 + 5 = 10905, and dropping the first digit gives
    // 0905.
    String hhmm = String.valueOf(10000 + cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE)).substring(1);
    // The default name joins the book name, the date from getStrippedDateInt and that time.
    fwin.setFile(currentBook.getName() + "-" + DateUtil.getStrippedDateInt() + "-" + hhmm + ".moneydancearchive");
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if (fileName == null || dirName == null) {
      return;
    }
    File f = new File(dirName, fileName);
    try {
      prefs.setSetting("backup.last_saved", f.getParentFile().getAbsolutePath());
      // refuse to save the backup inside the data folder itself
      Path sf = f.getParentFile().toPath();
      // Files.walk visits the book's root folder and every folder below it; choosing any of them
      // as the destination is refused.
      int match = Files.walk(Paths.get(getCurrentBook().getRootFolder().getAbsolutePath()))
              .filter(path -> Files.isDirectory(path)).filter(path -> sf.equals(path)).collect(Collectors.toList())
              .size();
      if (match > 0) {
        showErrorMessage(getStr("backup_loc_in_root_err"));
        return;
      }
    } catch (Exception e) {
      AppDebug.ALL.log(e);
      showErrorMessage(e);
      return;
    }
    try {
      // The archive is built from the book's root folder into the chosen file; any error is shown
      // and ends the method.
      FileUtils.archiveFile(currentBook.getRootFolder(), f, false, getMain());
    } catch (Exception e) {
      showErrorMessage(e);
      return;
    }
    showInfoMessage(attachedToFrame, getStr("export_completed_message"));
  }

  // a file chooser that asks before overwriting an existing file
  private class SaveFileChooser extends JFileChooser {

    SaveFileChooser() {
      super();
    }

    SaveFileChooser(String defaultFolder) {
      super(defaultFolder);
    }

    @Override
    public void approveSelection() {
      // short-circuit here if the file already exists and ask the user if it is okay to overwrite
      File file = getFileWithMDExtension(this.getSelectedFile());
      // The overwrite check uses the name with .md appended when missing, e.g. choosing budget
      // checks budget.md; answering no keeps the chooser open.
      if (file != null) {
        if (file.exists()) {
          if (!askQuestion(this, getStr("question"),
                  getStr("file_exists_q"))) {
            return;
          }
        }
      }
      super.approveSelection();
    }
  }

  @Override
  public File askForAccountBookNameToSave() {
    return askForAccountBookNameToSave(null);
  }

  public File askForAccountBookNameToSave(Frame parent) {
    // Without a parent, a new unowned Frame serves as the dialog owner.
    Frame dialogParent = parent == null ? new Frame() : parent;
    AccountBookSaveDialog dialog = new AccountBookSaveDialog(dialogParent, resources, this.getIcon(getMain().getSourceInformation().getIconResource()));
    dialog.setVisible(true);
    File bookFile = dialog.getBookFile();
    // An existing target needs a yes before it is returned.
    if (bookFile != null && bookFile.exists()) {
      if (!askQuestion(dialogParent, getStr("question"), getStr("file_exists_q"))) {
        return null;
      }
    }
    return bookFile;
  }

  @Deprecated
  public File askForAccountFileToSave() {
    return askForAccountFileToSave(null);
  }

  @Deprecated
  public File askForAccountFileToSave(Frame parent) {
    String defaultDir = prefs.getSetting("gen.data_dir", null);
    Frame dialogParent = parent == null ? new Frame() : parent;
    File f;
    if (!Platform.isMac()) {
      // swing file chooser
      JFileChooser fwin;
      if (defaultDir != null) {
        fwin = new SaveFileChooser(defaultDir);
      } else {
        fwin = new SaveFileChooser();
      }
      fwin.setFileFilter(new FileFilter() {
        @Override
        public boolean accept(File f) {
          String name = f.getName().toLowerCase();
          return (f.isDirectory() || name.endsWith(".md") || name.endsWith(".pelnovia") || name.endsWith(".xml"));
        }

        @Override
        public String getDescription() {
          return getStr("md_files");
        }
      });
      if (fwin.showSaveDialog(dialogParent) != JFileChooser.APPROVE_OPTION) {
        return null;
      }
      f = fwin.getSelectedFile(); // legacy file
    } else {
      // native file dialog on mac
      FileDialog fwin = this.getFileChooser(dialogParent, getStr("choose_acct_file_title"), FileDialog.SAVE, null, Arrays.asList("gen.data_dir"));
      fwin.setVisible(true);
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      if (fileName == null || dirName == null) {
        return null;
      }
      f = new File(dirName, fileName);
      // the .md extension is added below, so ask before overwriting if the
      // name with that extension belongs to an existing file
      File modified = PelnoviaGUI.getFileWithMDExtension(f);
      if (!f.getAbsolutePath().equalsIgnoreCase(modified.getAbsolutePath())) {
        if (modified.exists()) {
          if (!askQuestion(dialogParent, getStr("question"), getStr("file_exists_q"))) {
            return null;
          }
        }
      }
    }
    // The folder is remembered from the name as chosen, before the .md extension is added.
    prefs.setSetting("gen.data_dir", f.getParent());
    f = getFileWithMDExtension(f);
    return f;
  }

  public static File getFileWithMDExtension(File file) {
    if (file == null) {
      return null;
    }
    // The check ignores case, so report.MD is kept as is, while report becomes report.md in the
    // same folder.
    if (!file.getAbsolutePath().toUpperCase().endsWith(".md".toUpperCase())) {
      return new File(file.getParentFile(), file.getName() + ".md");
    }
    return file;
  }

  /**
   * triggering programmatic generation of screenshots.
   */
  public void setupScreenshots() {
    // Opens several main frames on the open book and captures each to a fixed path; it needs
    // accounts named Checking and Cash on Hand and at least one budget.
    AccountBook book = this.getCurrentBook();
    if (book == null) {
      AppDebug.ALL.log("no data set is open");
      return;
    }
    Account root = book.getRootAccount();
    Account acct = root.getAccountByName("Checking");
    MainFrame newWin;
    Budget b;
    newWin = new MainFrame(this, book);
    b = book.getBudgets().getAllBudgets().get(0);
    newWin.showEmbeddedBudget(b);
    newWin.setVisible(true);
    takeScreenshot(newWin, "/Users/exampleuser/tmp/screenshots/budget");


    newWin = new MainFrame(this, book);
    newWin.selectAccount(root);
    newWin.setVisible(true);
    takeScreenshot(newWin, "/Users/exampleuser/tmp/screenshots/homepage");

    newWin = new MainFrame(this, book);
    newWin.selectAccount(acct);
    newWin.setVisible(true);
    // Fires the main menu's online bill pay action directly, as if chosen from the menu, before
    // the capture.
    newWin.mainMenu.sendOnlineBPAction.actionPerformed(new ActionEvent(newWin, ActionEvent.ACTION_PERFORMED, newWin.mainMenu.sendOnlineBPAction.getCommand()));
    takeScreenshot(newWin, "/Users/exampleuser/tmp/screenshots/online");


    newWin = new MainFrame(this, book);
    newWin.selectAccount(root.getAccountByName("Cash on Hand"));
    newWin.setVisible(true);
    newWin.getMainPanel().getSearchField().requestFocus();
    // The search text is set in two steps, as if typed, before the capture.
    newWin.getMainPanel().getSearchField().setText("4 st");
    newWin.getMainPanel().getSearchField().setText("4 sta");
    takeScreenshot(newWin, "/Users/exampleuser/tmp/screenshots/register");

  }

  private void takeScreenshot(Window windowToGrab, String filename) {
    try {
      Rectangle screenRect = windowToGrab.getBounds();
      // Captures the screen area under the window's bounds, so anything overlapping the window
      // ends up in the image too.
      BufferedImage capture = new Robot().createScreenCapture(screenRect);
      ImageIO.write(capture, "png", new File(filename + ".png"));
      AppDebug.ALL.log("captured screenshot: " + filename);
    } catch (Exception e) {
      AppDebug.ALL.log("Error capturing screenshot: " + e, e);
    }
  }

  @Deprecated
  public File askForAccountFileToLoad(Frame parent) {
    // use the native file dialog on mac
    FileExtensionFilter filter = new FileExtensionFilter(Arrays.asList("md", "pelnovia", "xml", "moneydancexml"));
    // Mac uses the native dialog, other platforms a Swing chooser; both remember the chosen folder
    // in gen.data_dir.
    if (Platform.isMac()) {
      FileDialog fwin = getFileChooser(parent, getStr("choose_acct_file_title"), FileDialog.LOAD, filter, Arrays.asList("gen.data_dir"));
      fwin.setVisible(true);
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      if (fileName == null || dirName == null) {
        return null;
      }
      prefs.setSetting("gen.data_dir", dirName);
      return new File(dirName, fileName);
    }
    // otherwise we bring up the non-native Java dialog
    String defaultDir = prefs.getSetting("gen.data_dir", null);
    JFileChooser fwin;
    if (defaultDir != null) {
      fwin = new JFileChooser(defaultDir);
    } else {
      fwin = new JFileChooser();
    }
    fwin.setFileFilter(filter);
    if (fwin.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
      File f = fwin.getSelectedFile();
      try {
        prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());
      } catch (Exception ignore) {
      }
      return f;
    }
    return null;
  }

  @Override
  public String getPassphrase(String filename, String hint) {
    // Shows the passphrase dialog and returns whatever it reports once setVisible returns.
    PasswordDialog pd = new PasswordDialog(this, null, filename, hint);
    pd.setVisible(true);
    return pd.getPassphrase();
  }

  @Override
  public void setVerifier(SecretKeyVerifier verifier) {
  }

  @Override
  public String getPassphrase(String hint) {
    return getPassphrase(null, hint);
  }

  @Override
  public SecretKeyCallback getSecretKeyCallback(final AccountBookWrapper dataToOpen) {
    // Each data file gets its own callback proxy that wraps this GUI.
    return new PassphraseCallbackProxy(this, dataToOpen);
  }

  /** Set up online banking for an account.
   */
  public void setupOnlineBanking(AccountDetailPanel acctPanel) {
    Account rootAccount = this.getCurrentAccount();
    if (rootAccount == null) {
      return;
    }

    Account account = acctPanel.getAccount();
    // With no banking service the signup wizard starts; the service ID checked below opens the
    // settings window through showPelnoviaPlus with its accounts shown; any other service shows
    // its connection info window.
    OnlineService fi = account.getBankingFI();
    if (fi == null) {
      new OFXSignupWizard(AwtUtil.getFrame(acctPanel), this, this.getCurrentBook(), account, OnlineConnectionMode.BANKING).doIt();
    } else if ("md:plaid".equals(fi.getTIKServiceID())) {
      this.showPelnoviaPlus(null, true);
    } else {
      new OFXFIInfoWindow(this, AwtUtil.getFrame(acctPanel), this.getCurrentBook(), account, OnlineConnectionMode.BANKING)
              .setVisible(true);
    }
  }

  /** View online bills for an account. */
  public void showOnlineBills(AccountDetailPanel acctPanel) {
    Account rootAccount = this.getCurrentAccount();
    if (rootAccount == null) {
      return;
    }
    Account account = acctPanel.getAccount();
    this.getOnlineManager().showBillsOnline(account);
  }

  /** View online mail for an account. */
  public void showOnlineMail(OnlineService svc, Account account) {
    if (account == null) {
      return;
    }
    this.getOnlineManager().showOnlineMail(svc, account);
  }

  /** View online payees/vendors for an account. */
  public void showOnlinePayees(AccountDetailPanel acctPanel) {
    Account rootAccount = this.getCurrentAccount();
    if (rootAccount == null) {
      return;
    }
    Account account = acctPanel.getAccount();
    this.getOnlineManager().showPayeesOnline(account);
  }

  /** We use this internally in a couple of spots, and we need a single synchronized method for this */
  private OnlineManager olMgr;

  /**
   * Created on first use and discarded by dataFileOpened, so each opened file gets a fresh
   * manager; the method lock ensures only one is created.
   */
  public synchronized OnlineManager getOnlineManager() {
    if (olMgr == null) {
      olMgr = new OnlineManager(this);
    }
    return olMgr;
  }

  /** Set up online billpay for an account.
   */
  public void setupOnlineBillpay(AccountDetailPanel acctPanel) {
    AccountBook book = this.getCurrentBook();
    if (book == null) {
      return;
    }

    Account account = acctPanel.getAccount();
    // Same pattern as online banking, for bill pay, without a special service branch.
    OnlineService fi = account.getBillPayFI();
    if (fi == null) {
      new OFXSignupWizard(AwtUtil.getFrame(acctPanel), this, book, account, OnlineConnectionMode.BILLPAY).doIt();
    } else {
      new OFXFIInfoWindow(this,
              AwtUtil.getFrame(acctPanel),
              book,
              account,
              OnlineConnectionMode.BILLPAY).setVisible(true);
    }
  }

  public void showPrintChecksWindow(Frame parent, Account account) {
    AccountBook book = this.getCurrentBook();
    if (book == null) {
      return;
    }

    if (account == null) {
      this.beep();
      return;
    } // if the window isn't already opened, create a check list
    // of which checks need printing and open the print ui
    for (SecondaryWindow secWin : this.secondaryWindows) {
      // An existing print window for the same account is brought forward instead of opening
      // another.
      if (secWin instanceof PrintChecksWindow) {
        PrintChecksWindow win = (PrintChecksWindow) secWin;
        if (win.getAccount() == account) {
          secWin.getWindow().toFront();
          return;
        }
      }
    }
    // Gathers the account's transactions that still need printing while holding the transaction
    // set's monitor, then sorts them with sortTransactions before the window opens.
    TxnSet toBePrinted = new TxnSet();
    TransactionSet txns = book.getTransactionSet();
    synchronized (txns) {
      for (AbstractTxn txn : txns.iterableTxns()) {
        if (txn.getAccount() == account && txn.needsToBePrinted()) {
          toBePrinted.addTxn(txn);
        }
      }
    }
    if (toBePrinted.getSize() <= 0) {
      // only bring up the print checks window if there's
      // checks to print
      this.showInfoMessage(getStr("no_checks_to_print"));
      return;
    }

    AccountUtil.sortTransactions(toBePrinted, 0);
    PrintChecksWindow printChecksWin = new PrintChecksWindow(this, parent,
            account, toBePrinted);
    printChecksWin.setVisible(true);
  }

  /** Trigger billpay for an account.
   */
  public void payBillsOnline(AccountDetailPanel acctPanel) {
    Account account = acctPanel.getAccount();
    this.getOnlineManager().payBillsOnline(account, acctPanel.getMainPanel().mainFrame);
  }

  /** Collect downloaded transactions for this account.
   */
  public void updateOnline(AccountDetailPanel acctPanel) {
    this.getOnlineManager().downloadTransactions(acctPanel.getAccount());
  }

  public void showDownloadedTxns(Account account) {
    this.getOnlineManager().processDownloadedTxns(account);
  }

  @Override
  public void doNetSync() {
    Account root = this.getCurrentAccount();
    if (root == null) {
      return;
    }
    // try to determine whether we can do the download now
    int downloadsInProgress = getMain().getOnlineBankDownloadsInProgress();
    // While a download is running no other is started; the skip is only logged.
    if (downloadsInProgress > 0) {
      AppDebug.ALL.log(String.format("Error - Did not perform doNetSync() as already %s downloads in progress...", downloadsInProgress));
    } else {
      this.getOnlineManager().downloadAllTxns(null, root);
    }
  }


  @Override
  public void showSearch() {
    TxnSearchWindow findWin = new TxnSearchWindow(this);
    findWin.setVisible(true);
  }

  public void showDebugOFXWindow() {
    DebugWindow dw = new DebugWindow(null, this);
    AwtUtil.setupWindow(dw, 500, 500, 4);
    dw.setVisible(true);
  }

  public void addWindowListener(MDWindowListener l) {
    windowListeners.add(l);
  }

  public void removeWindowListener(MDWindowListener l) {
    windowListeners.remove(l);
  }

  private void windowAdded(SecondaryWindow win) {
    // notify our listeners that we just got a new window, then register it with the theme
    for (MDWindowListener listener : windowListeners) {
      // A failing listener is logged and skipped, so the remaining listeners and the theme
      // registration still run.
      try {
        listener.windowAdded(win);
      } catch (Exception e) {
        AppDebug.ALL.log("exception on window.added listener callback: " + e, e);
      }
    }
    this.getCurrentTheme().registerWindow(win.getWindow());
  }

  private void windowRemoved(SecondaryWindow win) {
    // notify our listeners that we're cleaning up a window, then unregister it from the theme
    for (MDWindowListener listener : windowListeners) {
      try {
        listener.windowRemoved(win);
      } catch (Exception e) {
        AppDebug.ALL.log("exception on window.removed listener callback: " + e, e);
      }
    }
    this.getCurrentTheme().unregisterWindow(win.getWindow());
  }

  public String getHTMLForTxn(AbstractTxn txn) {
    if (txn == null) {
      return "";
    }
    // Always renders the parent transaction, even when given a split, with amounts in the parent
    // account's currency.
    ParentTxn ptxn = txn.getParentTxn();
    Account pacct = ptxn.getAccount();
    CurrencyType pcurr = pacct.getCurrencyType();
    // With exactly one split its account fills the category column and its rate is shown;
    // otherwise each split gets its own row below.
    SplitTxn singleSplit = ptxn.getSplitCount() == 1 ? ptxn.getSplit(0) : null;

    StringBuffer sb = new StringBuffer();
    sb.append("<html><body>");
    sb.append("<b>").append(pacct.getFullAccountName()).append("</b><br>\n");
    CustomDateFormat dateFmt = prefs.getShortDateFormatter();
    sb.append("<table width=\"100%\" border=0><tr><td>");
    sb.append(dateFmt.format(ptxn.getDateInt())).append("</td><td>");
    sb.append(ptxn.getCheckNumber()).append("</td><td>");
    sb.append(ptxn.getDescription()).append("</td><td>");
    if (singleSplit != null) {
      sb.append(singleSplit.getAccount().getFullAccountName()).append("</td><td>");
    } else {
      sb.append("&nbsp;</td><td>");
    }
    sb.append(ptxn.getClearedStatus().getCharacter()).append("</td><td align=RIGHT>");
    long val = ptxn.getValue();
    String valStr = pcurr.formatFancy(Math.abs(val), prefs.getDecimalChar());
    // Values of zero or below go in the first amount column and positive values in the second,
    // both as absolute amounts; e.g. -2500 shows as 2500, formatted, in the first column.
    if (val <= 0) {
      sb.append(valStr).append("</td><td>&nbsp;</td>");
    } else {
      sb.append("&nbsp;</td><td>").append(valStr).append("</td>");
    }
    sb.append("</tr><tr><td>");
    int taxdate = ptxn.getTaxDateInt();
    // The tax date appears only when it differs from the transaction date.
    if (taxdate != ptxn.getDateInt()) {
      sb.append(dateFmt.format(taxdate)).append("</td><td>");
    } else {
      sb.append("&nbsp;").append("</td><td>");
    }
    sb.append("&nbsp;</td><td>");
    sb.append(ptxn.getMemo()).append("</td><td>");
    sb.append(ptxn.getKeywords()).append("</td><td>");
    sb.append("&nbsp;</td><td align=RIGHT>");
    // A rate of exactly 1.0 shows nothing.
    if (singleSplit != null && singleSplit.getRate() != 1.0) {
      sb.append(CurrencyUtil.getUserRate(pcurr, singleSplit.getAccount().getCurrencyType(), singleSplit.getRate()));
    }
    sb.append("</td></tr>");
    if (singleSplit == null) {
      for (int i = 0; i < ptxn.getSplitCount(); i++) {
        SplitTxn split = ptxn.getSplit(i);
        if (split == null) {
          continue;
        }
        Account sacct = split.getAccount();
        sb.append("<td><td></td><td>&nbsp;&nbsp;&nbsp;");
        sb.append(split.getDescription()).append("</td><td>");
        sb.append(sacct.getFullAccountName()).append("</td><td>");
        sb.append(split.getKeywords()).append("</td><td align=RIGHT>");
        long sval = split.getParentAmount();
        String svalStr = pcurr.formatFancy(Math.abs(sval), prefs.getDecimalChar());
        if (sval <= 0) {
          sb.append(svalStr).append("</td><td>&nbsp;</td>");
        } else {
          sb.append("&nbsp;</td><td align=RIGHT>").append(svalStr).append("</td>");
        }
        if (split.getRate() != 1.0) {
          sb.append(CurrencyUtil.getUserRate(pcurr, sacct.getCurrencyType(), split.getRate()));
        }
        sb.append("</tr>\n");
      }
    }
    sb.append("</table></body></html>");
    return sb.toString();
  }

  @Deprecated
  public void showTxnXML(AbstractTxn txn, Component parent) {
    // Shows the parent's sync record as readable text; showRawItemDetails does the same for any
    // item, read-only and with a padded border.
    SyncRecord info = txn.getParentTxn().getSyncInfo();
    String strVal = info.toMultilineHumanReadableString();
    JTextArea xmlField = new JTextArea(10, 70);
    xmlField.setText(strVal + "\n");
    SecondaryDialog d = SecondaryDialog.makeSecondaryDialog(this, parent, "", false);

    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JScrollPane(xmlField), GridC.getc(0, 0).wxy(1f, 1f).fillboth());
    d.getContentPane().add(p);
    d.setRememberSizeLocationKeys("gui.txn_report_size", "gui.txn_report_location");
    d.setEscapeKeyCancels(true);
    d.setVisible(true);
  }

  public void showRawItemDetails(PelnoviaSyncableItem item, Component parent) {
    SyncRecord info = item.getSyncInfo();
    String strVal = info.toMultilineHumanReadableString();
    JTextArea xmlField = new JTextArea(10, 70);
    xmlField.setText(strVal + "\n");
    xmlField.setEditable(false);
    xmlField.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    SecondaryDialog d = SecondaryDialog.makeSecondaryDialog(this, parent, "", false);

    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JScrollPane(xmlField), GridC.getc(0, 0).wxy(1f, 1f).fillboth());
    d.getContentPane().add(p);
    d.setRememberSizeLocationKeys("gui.txn_report_size", "gui.txn_report_location");
    d.setEscapeKeyCancels(true);
    d.setVisible(true);
  }

  @Override
  public String getStr(String resourceKey) {
    // Looks the key up in the resources loaded by the most recent updateLookAndFeel.
    return resources.getString(resourceKey);
  }

  @Override
  public Image getImage(String imagePath) {
    this.getImages();
    return MDImages.getImage(imagePath);
  }

  @Override
  public Icon getIcon(String iconPath) {
    return this.getImages().getIcon(iconPath);
  }

  public void storeWindowSettings(Window win, String prefKey) {
    if (prefKey == null) {
      return;
    }
    if (win == null) {
      return;
    }
    if (win instanceof Frame) {
      Frame f = (Frame) win;
      // Saves y or n for maximized, then stops for maximized or iconified frames so the normal
      // size and location stay as last saved.
      boolean isIconified = ((f.getExtendedState() & Frame.ICONIFIED) != 0);
      boolean isMax = ((f.getExtendedState() & (Frame.MAXIMIZED_BOTH|Frame.MAXIMIZED_VERT)) != 0);
      if (isMax) {
        prefs.setSetting("gui.is_maximized-" + prefKey, "y");
      } else {
        prefs.setSetting("gui.is_maximized-" + prefKey, "n");
      }
      if (isMax | isIconified) {
        return;
      }
    }
    java.awt.Dimension dim = win.getSize();
    // don't store a size that is too small to be useful
    if (dim.getWidth() > 100 && dim.getHeight() > 50) {
      // E.g. 80x400 is not saved, while 101x51 is.
      prefs.setSizeSetting("gui.winsize-" + prefKey, dim);
    }

    // only store the location of a visible window; getting the location
    // of a non-visible window throws an exception
    try {
      if (win.isVisible()) {
        prefs.setXYSetting("gui.winloc-" + prefKey,
        win.getLocationOnScreen());
      }
    } catch(Exception e) {
      AppDebug.ALL.log("warning: attempted to get window location for non-visible window");
    }
  }

  public void adjustWindow(Window win, Component parent, Dimension prefSize, String prefKey, Dimension maxSize) {
    // size the window according to the previous settings
    Dimension prefSz = prefSize != null ? prefSize : new Dimension(0, 0);
    Point loc = new Point(0, 0);
    if (prefKey != null) {
      prefSz = prefs.getSizeSetting("gui.winsize-" + prefKey, prefSz.width, prefSz.height);
      loc = prefs.getXYSetting("gui.winloc-" + prefKey, 0, 0);
      AppDebug.DEBUG.log("Loaded window size/loc preferences for '" + prefKey + "': size=" + prefSz + " loc=" + loc);
    }
    AwtUtil.setupWindow(win, prefSz.width, prefSz.height, loc.x, loc.y, parent);
  }

  /** Create a button suitable for displaying on a toolbar. */
  @Deprecated
  public JButton makeToolbarButton(MDAction action) {
    return PelnoviaLAF.makeToolbarButton(action);
  }

  @Deprecated
  public JButton makeButtonBarButton(AbstractAction action) {
    return PelnoviaLAF.makeButtonBarButton(action);
  }

  @Deprecated
  public void applyFilterBarProperties(AbstractButton button) {
    PelnoviaLAF.applyFilterBarProperties(button);
  }

  @Deprecated
  public void applyFilterBarProperties(AbstractButton button, FlatButtonUI.FlatButtonType buttonType) {
    PelnoviaLAF.applyFilterBarProperties(button, buttonType);
  }

  @Deprecated
  public void applyButtonBarProperties(AbstractButton button) {
    PelnoviaLAF.applyButtonBarProperties(button);
  }

  @Deprecated
  public void applyToolbarButtonProperties(AbstractButton button) {
    PelnoviaLAF.applyToolbarButtonProperties(button);
  }

  public double calculateFontScale(Graphics2D printGraphics) {
    final String TEST_STRING = "ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz 1234567890 ,.[]$%";
    // When the first main frame's graphics is a Graphics2D, its transform's X scale is returned at
    // once; otherwise a test string is measured with the print font on both devices.
    Graphics screenGraphics = this.getFirstMainFrame().getGraphics();
    if (screenGraphics instanceof Graphics2D) {
      return ((Graphics2D) screenGraphics).getTransform().getScaleX();
    }
    String fontName = prefs.getSetting("print.font_name", printGraphics.getFont().getName());
    int fontSize = prefs.getIntSetting("print.font_size", 10);
    Font pf = new Font(fontName, Font.PLAIN, fontSize);
    FontMetrics fmPrint = printGraphics.getFontMetrics(pf);
    FontMetrics fmScreen = screenGraphics.getFontMetrics(pf);

    Rectangle2D rp = fmPrint.getStringBounds(TEST_STRING, printGraphics);
    Rectangle2D rs = fmScreen.getStringBounds(TEST_STRING, screenGraphics);

    // Scale is print width over screen width: 600 units in print against 500 on screen gives 1.2.
    return rp.getWidth() / rs.getWidth();
  }

  /**
   * Non-null only while the shutdown task indicator is in use.
   */
  private TaskIndicator shutdownWindow;

  /**
   * When true, updateLookAndFeel colors the oval border from the header border color instead of
   * the header background.
   */
  public static boolean drawMacNative = false;

  /**
   * Menu shortcut masks default to Ctrl; the static block below switches them to the command key
   * on Mac.
   */
  public static int ACCELERATOR_MASK = InputEvent.CTRL_MASK;
  public static int ACCELERATOR_MASK_EX = InputEvent.CTRL_DOWN_MASK;
  public static String ACCELERATOR_MASK_STR = "Ctrl";

  public static boolean isLinux = Platform.isUnix();
  public static boolean isWindows = Platform.isWindows();
  public static boolean isMac = Platform.isMac();

  public static int javaVersion = 0;

	static {
		// use the command key for menu shortcuts on mac
		if (Platform.isMac()) {
			ACCELERATOR_MASK = InputEvent.META_MASK;
      ACCELERATOR_MASK_EX = InputEvent.META_DOWN_MASK;
      // Label shown for the shortcut key, the command-key symbol on Mac.
      ACCELERATOR_MASK_STR = "\u2318";
    }
  }

  /**
   * Created in the constructor; run starts its startup check when the app source allows updates.
   */
  private final Updater updater;

}
