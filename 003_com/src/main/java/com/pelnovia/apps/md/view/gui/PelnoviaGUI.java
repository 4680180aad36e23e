/*
 * Connects the application's controller (Main) to its Swing windows. It sets up look-and-feel
 * resources, opens and converts account book files, imports data files, and shows dialogs and
 * windows when asked by menus, URIs or sync records. Every window registered through
 * registerSecondaryWindow goes into one shared list, and that list drives the close-before-switch
 * checks, status updates, main-frame counts and the automatic shutdown when the last main or
 * account-list window closes. go() runs run() on the event thread once core setup is done, and
 * dataFileOpened closes the old windows, prepares the new book and opens a fresh main frame.
 * Shutdown goes through shutdownApp, which saves workspace flags, closes windows and hands
 * Main.shutdown to a progress indicator that shutdownCompleted later hides.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountBookListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.AppSource;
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
import com.pelnovia.apps.md.controller.sync.SyncManager;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.gui.addressbook.AddressBookWin;
import com.pelnovia.apps.md.view.gui.bot.PythonInterface;
import com.pelnovia.apps.md.view.gui.budgettool.BudgetListWindow;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListDialog;
import com.pelnovia.apps.md.view.gui.extensions.ExtensionsWindow;
import com.pelnovia.apps.md.view.gui.help.HelpFrame;
import com.pelnovia.apps.md.view.gui.ofxsetup.OFXSignupWizard;
import com.pelnovia.apps.md.view.gui.theme.Theme;
import com.pelnovia.apps.md.view.gui.vat.VATConfigWindow;
import com.pelnovia.apps.md.view.gui.vat.VATTxnsWindow;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.apps.qemconvert.Qem2MdConvert;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.awt.TIKScrollBarUI;
import com.pelnovia.security.SecretKeyCallback;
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
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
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
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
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
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import org.python.util.PythonInterpreter;

/** holds the main application interface between the pelnovia package and the main application  */
public class PelnoviaGUI extends PelnoviaUI
  implements PreferencesListener, Runnable, MDResourceProvider, SecretKeyCallback
{
  /** client resource files  */
  private Resources resources;

  /**
   * Look-and-feel helpers set once in the constructor: colors, strings, fonts and images come from
   * shared singletons, while sounds gets an instance of its own.
   */
  private MDColors    colors;
  private MDStrings   strings;
  private MDFonts     fonts;
  private MDImages    images;
  private MDSounds    sounds;

  /** main application help window  */
  private HelpFrame helpFrame = null;
  
  /** user preferences instance.  wraps the main Main preferencesinstance */
  private UserPreferences prefs;
  
  /**
   * Alias for this instance, used inside anonymous Runnables where "this" would mean the inner
   * object.
   */
  private PelnoviaGUI thisObj;
  
  /**
   * Built in the constructor with this UI; dataFileOpened tells it first that no file is loaded
   * (null) and later which file was loaded.
   */
  private SyncManager syncManager;
  
  /**
   * True only while shutdownApp is closing windows; exit() checks it so a second exit request
   * during that phase does nothing.
   */
  private boolean shuttingDown = false;

  /**
   * Callbacks told of each window registration and removal; every call is wrapped so one failing
   * listener does not stop the others.
   */
  private List<MDWindowListener>   windowListeners      = new ArrayList<>();
  /**
   * Open windows in registration order. getFirstMainFrame, getMainFrameCount, status updates,
   * close checks and window reuse lookups all scan this list, so the order decides which window
   * counts as first.
   */
  private List<SecondaryWindow>    secondaryWindows     = new ArrayList<>();
  
  // various other windows that usually only one of are allowed to be open at the same time
  private BudgetListWindow         budgetTool           = null;
  /**
   * This field and the others like it hold one open window each: a show method brings the held
   * window forward instead of building another, and secondaryWindowFinished sets the field back to
   * null when that window closes.
   */
  private GraphReportWindow        reportTool           = null;
  private COAWindow                coaWin               = null;
  private COAWindow                catWin               = null;
  private EditRemindersWindow      remindersWin         = null;
  private ShowUpcomingRemindersWindow upcomingRemindersWin     = null;
  private VATTxnsWindow            vatTxnsWindow        = null;
  private VATConfigWindow          vatConfigWindow      = null;
  private EditStringListDialog     txnTagsWindow         = null;
  
  /**
   * Built on demand by getOnlineManager and set back to null in dataFileOpened, so each newly
   * opened file gets a fresh manager.
   */
  private OnlineManager olMgr;
  
  /**
   * Static flags shared with other GUI classes; drawMacNative starts false here, and the fields
   * below get their values in the static block further down.
   */
  public static boolean drawMacNative = false;
  /**
   * Keyboard accelerator modifier and its display label; the static block sets the defaults first
   * and overwrites them on a Mac.
   */
  public static int ACCELERATOR_MASK;
  public static String ACCELERATOR_MASK_STR;
  public static boolean INTERNAL_BROWSER;
  public static boolean isLinux;
  public static boolean isWindows;
  public static boolean isMac;
  /**
   * Set to 0 in the static block; nothing in this class reads or changes it afterwards.
   */
  public static int javaVersion;

  /** constructor called from main app  */
  public PelnoviaGUI(Main main) {
    // Order matters here: prefs and the helper singletons must exist before updateLookAndFeel
    // reads settings and colors, and the preferences listener is added last. run() calls
    // preferencesUpdated directly at startup rather than waiting for a settings change.
    super(main);
    thisObj = this;
    prefs = main.getPreferences();
    colors = MDColors.getSingleton();
    strings = MDStrings.getSingleton();
    fonts = MDFonts.getSingleton();
    sounds = new MDSounds();
    images = MDImages.getSingletonImages();
    syncManager = new SyncManager(this);
    updateLookAndFeel(false);
    updateOpenFilesMenus();
    prefs.addListener(this);
  }
  
  /** @return the user preferneces instance */
  public UserPreferences getPreferences() {
    return prefs;
  }
  
  /** @return the MDUndoManager for the current account book */
  public MDUndoManager getUndoManager() {
    // Casts the book's undo manager to MDUndoManager, which is the type dataFileOpened installs on
    // every book it opens; an open book is needed, because getCurrentBook gives null when none is
    // loaded.
    return (MDUndoManager)getCurrentBook().getUndoManager();  
  }
  
  /** @return an instance of MDColors, which holds colors used in the player's user interface */
  public MDColors getColors() {
    return colors;
  }
  
  /** @return an instance of MDStrings, which provides a means of showing localized strings in other languages */
  public MDStrings getStrings() {
    return strings;
  }
  
  @Override
  public MDStrings strings() {
    return strings;  
  }
  
  /** @return an instance of MDFonts, for providing the fonts used in the player */
  public MDFonts getFonts() {
    return fonts;
  }
  
  /** @return an instance of MDImages, for providing the images used in the player */
  public MDImages getImages() {
    return images;
  }
  
  /** @return an instance of MDSounds, for providing the sounds used in the player */
  public MDSounds getSounds() {
    return sounds;
  }

  /** @return the look and feel class name for the given look and feel ID, or null if unknown */
  private final String getLAFClassFromID(String lafID) {
    if (lafID == null) return null;
    if (lafID.equals("metal"))
      return "javax.swing.plaf.metal.MetalLookAndFeel";
    if (lafID.equals("motif"))
      return "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
    if (lafID.equals("windows"))
      return "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
    return null;
  }
  
  
  /** @return the current account in the main application driver */
  public Account getCurrentAccount() {
    return getMain().getCurrentAccount();
  }
  
  /** @return the current account book.  Equivalent to getCurrentAccounts().getBook() */
  public AccountBook getCurrentBook() {
    // Delegates to Main, so it reflects whichever book Main holds right now; callers in this class
    // check it for null because no book may be open.
    return getMain().getCurrentAccountBook();
  }

  /** @return the currently opened account book's wrapper.  May be null.  */
  public AccountBookWrapper getCurrentAccounts() {
    return getMain().getCurrentAccounts();
  }

  /**
   * Writes a static field in DateUtil, so the fiscal-year setting applies to the whole process;
   * when the preference is unset the value 101 is stored.
   */
  @Override
  public void preferencesUpdated() {
    // update the fiscal year start
    DateUtil.fiscalYearStartMMDD = prefs.getIntSetting("gen.fiscal_year_start_mmdd", 101);
  }
  
  /** updates the shared swing components with the pelnovia look and feel */
  void updateLookAndFeel(boolean showErrors /** ignored */) {
    // Resources are read again from the preferences on every call, so a change of language or
    // resource set takes effect whenever this method runs again.
    resources = prefs.getResources();
    
    Theme.updateThemeNames(this);
    // Theme names are refreshed before the lookup so that themeForID matches against the current
    // list; an unset preference falls back to the default theme ID.
    Theme currentTheme = Theme.themeForID(this, prefs.getSetting("gui.current_theme", Theme.DEFAULT_THEME_ID));
    currentTheme.applyTheme(this);
    
    // The oval border gets a darker and a normal shade of one base color: the header border color
    // when drawing Mac-native, otherwise the header background color.
    if (drawMacNative) 
      PelnoviaLAF.ovalBorder.setOvalColor(colors.headerBorder.darker(), colors.headerBorder);
    else
      PelnoviaLAF.ovalBorder.setOvalColor(colors.headerBG.darker(), colors.headerBG);

    // The font increment defaults to 0 when unset, and the derived fonts are based on the font of
    // a fresh, empty JLabel.
    int fontIncrement = prefs.getIntSetting("gui.font_increment", 0);
    fonts.deriveFonts(new JLabel(""), fontIncrement);
    // The scroll bar UI is registered by class name in UIManager before the look-and-feel items
    // are updated, so components built after this point pick it up.
    UIManager.put("ScrollBarUI", TIKScrollBarUI.class.getName());
    
    PelnoviaLAF.updateLAFItems(this);
    
    // refresh the UI of all open windows
    for (SecondaryWindow window : getSecondaryWindows()) {
      // The loop runs over a copy taken by getSecondaryWindows, so a window that registers or
      // closes during the refresh does not disturb the iteration.
      SwingUtilities.updateComponentTreeUI(window.getWindow());
    }
  }
  
  /**
   * Refresh suspension flag; other code reads it through getSuspendRefreshes and changes it only
   * through setSuspendRefresh.
   */
  private boolean suspendRefreshes = false;
  
  public boolean getSuspendRefreshes() {
    return suspendRefreshes;
  }
  
  public void setSuspendRefresh(boolean suspend) {
    // Only an actual change of value does anything. Turning suspension off fires a modification
    // notice for the root account and a currency-table change on the open book, so listeners that
    // skipped updates can redraw once. With no open book nothing is fired.
    if (suspendRefreshes != suspend) {
      suspendRefreshes = suspend;
      if (!suspendRefreshes) {
        AccountBook book = getCurrentBook();
        if (book != null) {
          book.notifyAccountModified(book.getRootAccount());
          book.getCurrencies().fireCurrencyTableModified();
        }
      }
    }
  }

  /** @return the resources */
  @Override
  public Resources getResources() {
    return resources;
  }
  
  /** beep */
  public void beep() {
    // Any Throwable from the toolkit is swallowed, so a failed beep never interrupts the caller.
    try {
      Toolkit.getDefaultToolkit().beep();
    } catch (Throwable t) {}
  }
  
  /** go! */
  @Override
  public void go() {
    // Installs the application's URL stream handler factory. When initialize returns a factory,
    // downloads that no other handler claims are passed to the listener below.
    MoneybotURLStreamHandlerFactory urlHandler = MoneybotURLStreamHandlerFactory.initialize(getMain(), true);
    if (urlHandler != null) {
      urlHandler.setDefaultDownloadHandler(new HttpCollectionListener() {
        // One fixed spec list is built once and returned by every getCollectionSpecs call.
        private List<HttpCollectorSpec> specList = Collections.singletonList(new HttpCollectorSpec(null, null, null, true));

        @Override
        public void collectionFinished(HttpCollector collection) {
          // Only downloads whose extension FileImporter asks to intercept are imported; a file
          // name with no extension gives null and is ignored.
          String fileExt = StringUtils.getExtensionFromFilename(collection.getFilename());
          if (fileExt != null && FileImporter.shouldInterceptFoundFileWithExtension(fileExt)) {
            importFile(collection, null);
          }
        }

        @Override
        public List<HttpCollectorSpec> getCollectionSpecs() {
          return specList;
        }        
      });
    }
    try {
      // invokeAndWait runs run() on the event thread and blocks until it returns, so go() ends
      // only after the startup dialogs and the first window are done; any failure is only printed.
      SwingUtilities.invokeAndWait(this);
    }
    catch (Throwable t) {
      t.printStackTrace(System.err);
    }
  }
  
  @Override
  public AccountBookWrapper prepareToOpenData(AccountBookWrapper wrapper) {
    // A non-null wrapper goes through the pre-open file check, and the wrapper that check returns
    // replaces it; null passes straight through.
    if (wrapper != null) {
      return DropboxFileWarning.checkFileBeforeOpening(this, wrapper);
    }
    return wrapper;
  }
  
  /** runs in the swing event thread after core initialization has completed */
  @Override
  public void run() {
    
    // Applies the fiscal-year setting once at startup, since registering the preferences listener
    // did not do it.
    preferencesUpdated();

    // switchingFiles stays true while the license and registration dialogs are up, so a main
    // window closing in this phase does not trigger the automatic shutdown in
    // secondaryWindowFinished.
    switchingFiles = true;
    AppSource sourceInfo = getMain().getSourceInformation();
    // The license window appears only when the application source enables it and the user has not
    // yet accepted. Declining calls exit().
    if (sourceInfo.getLicenseWindowEnabled() && !prefs.getBoolSetting("gen.has_accpt_license", false)) {
      LicenseAgreementWindow law = new LicenseAgreementWindow(this, null);
      law.setVisible(true);
      if (law.didUserAgree()) {
        prefs.setSetting("gen.has_accpt_license", true);
      }
      else {
        System.err.println("User did not agree with license.");
        exit();
      }
    }
    
    // The registration window appears only when the source enables registration and neither the
    // "don't bother" flag nor the "registered" flag is set; its outcome is not read here.
    if (sourceInfo.getRegistrationEnabled() && !prefs.getBoolSetting("gen.dont_bother_register", false) && !prefs.getBoolSetting("gen.has_registered", false)) {
      RegistrationNotificationWindow rw = new RegistrationNotificationWindow(this, prefs);
      rw.setVisible(true);
    }
    
    switchingFiles = false;
    
    // If loading a book already opened a main frame, nothing new is shown here. Otherwise the root
    // account gets a window, or the welcome window appears when no book is loaded.
    final int numMainFrames = getMainFrameCount();
    if (numMainFrames <= 0) {
      Account root = getCurrentAccount();
      if (root != null) {
        selectAccount(root);
      } else {
        WelcomeWindow.showWelcomeWindow(thisObj);
      }
    }

    // open the left hand windows if they were opened before.  These windows must be opened
    // after the first account panel window is opened else they may not show on the Mac
    // window ssytem.
    if (prefs.getBoolSetting("gui.coa_window_isopen", false)) {
      showCOA();
    }
    if (prefs.getBoolSetting("gui.category_window_isopen", false)) {
      showCategories();
    }
    
    // on some platforms windows can get into an iconified state after the user quits and 
    // the restarts the program.  here we'll find all the main windows that are iconified
    // and auto de-iconify them...
    for(SecondaryWindow secWin : secondaryWindows){
      // Only registered windows that are JFrames are checked. The ICONIFIED bit is tested with a
      // mask because the extended state can combine several bits, such as iconified and maximized
      // together.
      if (secWin instanceof JFrame) {
        JFrame secFrame = (JFrame)secWin;
        if ((secFrame.getExtendedState() & JFrame.ICONIFIED) != 0) {
          System.err.println("un-minimizing iconified frame on startup");
          secFrame.setExtendedState(JFrame.NORMAL);
        }
      }
    }
      
  }
  
  /**
   * Only SecondaryFrame windows carry a main menu; dialogs and other window kinds in the list are
   * skipped.
   */
  public void updateUndoMenus() {
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof SecondaryFrame) {
        ((SecondaryFrame)secWin).mainMenu.updateUndoMenu();
      }
    }
  }
  
  /**
   * Called from the constructor, when no windows are registered yet, and again after each
   * successful openFile.
   */
  public void updateOpenFilesMenus() {
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof SecondaryFrame) {
        ((SecondaryFrame)secWin).mainMenu.updateOpenFilesMenu();
      }
    }
  }

  @Override
  public void showAbout() {
    new AboutWindow(this, null).setVisible(true);
  }

  /**
   * Called when the user is going to open another file. Since PelnoVia does
   * not open several data files simultaneously, we check every window that
   * has been created in the the application. If any of them has unsaved
   * modifications we ask the user what to do with it.
   *
   * @return <code>true</code> or <code>false,</code> depending on whether
   * the user canceled the operation or not.
   */
  private boolean isOKToCloseFile() {  
    // Asks each window in registration order whether it can go away; the first refusal ends the
    // check, and the windows after it are never asked.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (!secWin.goingAway()) {
        return false;
      }
    }
    
    return true;
  }


  /**
   * Converts an old-format file into a new book folder. The user's choice picks the target: the
   * file's own folder, or the documents directory. Cancelling, or an unexpected option, returns
   * null before anything is created.
   */
  private AccountBookWrapper maybeImportFileToInternalStorage(File fileToImport) {
    String docName = StringUtils.stripExtension(fileToImport.getName());
    File docsFolder = Common.getDocumentsDirectory();

    MigrateFileWindow.MigrationOption option = MigrateFileWindow.confirmMigrationOption(this);
    if (option == MigrateFileWindow.MigrationOption.CANCELED) {
      return null;
    } else if (option == MigrateFileWindow.MigrationOption.CONVERT_IN_PLACE) {
      // convert in place and then unload the old xml file
      docsFolder = fileToImport.getParentFile();
    } else if (option == MigrateFileWindow.MigrationOption.CONVERT_AND_MOVE) {
      // convert and move to our internal storage location
      docsFolder = Common.getDocumentsDirectory();
    } else {
      System.err.println("Invalid option returned from MigrateFileWindow: " + option);
      return null;
    }

    // An unused folder name built from the file's base name, so an existing book is never
    // overwritten.
    File docFolder = AccountBook.getUnusedFileNameWithBase(docsFolder, docName);
    // create the new file where we're going to save it
    try {
      AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(docFolder);
      // The legacy loader gets a passphrase callback for the new wrapper. A null result is turned
      // into an exception so that it shares the cleanup path with every other failure.
      if (FileUtils.loadFileIntoNewAccountBook(wrapper, fileToImport, docName, getSecretKeyCallback(wrapper)) == null) {
        throw new Exception("Unable to load legacy data");
      }

      // The original is copied into the archive directory first and deleted only when both files
      // exist with equal lengths. For example, a 52,000-byte source is kept if the copy came out
      // at 51,000 bytes.
      File archivedFile = new File(Common.getArchiveDirectory(), fileToImport.getName());
      IOUtils.copy(fileToImport, archivedFile);
      if (fileToImport.exists() && archivedFile.exists()
              && fileToImport.length() == archivedFile.length()) {
        // delete the original local storage file
        IOUtils.delete(fileToImport);
      }
      return wrapper;
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
      JOptionPane.showMessageDialog(getFirstMainFrame(),
              getStr("move_internal_storage_failed"),
              getStr("new_file_from_import"),
              JOptionPane.ERROR_MESSAGE);
      // On any failure the half-built book folder is removed; errors during that cleanup are
      // ignored and null is returned.
      try { IOUtils.delete(docFolder); } catch (Throwable t) {}
      return null;
    }
  }
  
  /**
   * Returns false for a null wrapper or when some open window refuses to close; otherwise Main's
   * own result decides.
   */
  public boolean openAccountBook(AccountBookWrapper book) {
    if (book == null) return false;
    // returns false if the user cancelled
    if (!isOKToCloseFile()) return false;
    return getMain().setCurrentBook(book);

  }
  
  public boolean openBackup(Frame parentWindow) {
    // choose our openBackup file
    ArrayList<String> backupKeys = new ArrayList<String>(Arrays.asList(new String[] {
            "backup.last_browsed",
            "backup.last_saved"}));
    // getFileChooser tries these preference keys in list order: last browsed folder, last saved
    // folder, then either the chosen backup location or a computed default stored under
    // _default_backup_dir. That default key is always the final fallback.
    if (prefs.getBoolSetting("backup.location_selected", true)) {
      backupKeys.add("backup.location");
    } else {
      File backupDir = FileUtils.getBackupDir(getPreferences());
      if (backupDir != null) {
        prefs.setSetting("_default_backup_dir", backupDir.getAbsolutePath());
      }
    }
    backupKeys.add("_default_backup_dir");

    FileDialog fwin = getFileChooser(parentWindow,
            getStr("select_backup_file"),
            FileDialog.LOAD,
            new FileExtensionFilter(Arrays.asList(new String[]{".moneydancearchive"})),
            backupKeys);

    // setVisible blocks until the file dialog closes; a cancel leaves both the file name and the
    // directory null.
    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if ((fileName != null) && (dirName != null)) {
      File fileToImport = new File(dirName + fileName);
      if (!fileToImport.exists() || !fileToImport.canRead()) {
        showErrorMessage(getStr("unable_to_read_file") +
                ": " + fileToImport.getAbsolutePath());
        return false;
      }
      // The folder is remembered only after the readability check passes. The import runs with
      // newAccountSet true, so the backup is not merged into the current book.
      prefs.setSetting("backup.last_browsed", fileToImport.getParentFile().getAbsolutePath());
      importFile(fileToImport, true, null);
      return true;
    }

    return false;
  }

  public boolean openExternalFile(Frame parentWindow) {
    // choose our openExternalFile file
    if (Platform.isOSX()) {
      // On macOS the file dialog is switched to folder selection, because a .pelnovia book is a
      // folder. The switch is undone as soon as the dialog closes.
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
      System.setProperty("com.apple.macos.use-file-dialog-packages", "true");
      // Starts in the import folder, falling back to the data folder when the import folder
      // preference is unset or unusable.
      FileDialog fwin = getFileChooser(parentWindow,
              getStr("choose_pelnovia_file"),
              FileDialog.LOAD,
              new FileExtensionFilter(Arrays.asList(new String[]{"md", "moneydancexml", ".pelnovia", ".mdinternal"})),
              Arrays.asList(new String[]{"gen.import_dir", "gen.data_dir"}));

      fwin.setVisible(true);
      System.setProperty("apple.awt.fileDialogForDirectories", "false");
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      // A cancelled dialog returns false; otherwise the chosen path goes through openFile like any
      // other book.
      if ((fileName != null) && (dirName != null))
        return openFile(new File(dirName + fileName));
      else
        return false;
    } else {
      // On other platforms the chooser starts in the import folder, then the data folder, then its
      // own default. Directories must be selectable because a book is stored as a folder.
      String defaultDir = prefs.getSetting("gen.import_dir", prefs.getSetting("gen.data_dir", null));
      JFileChooser fwin = defaultDir != null ? new JFileChooser(defaultDir) : new JFileChooser();
      fwin.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
      fwin.setFileFilter(new FileFilter() {
        @Override
        public boolean accept(File f) {
          // The check ignores case, and folders always pass so the user can navigate into them.
          final String name = f.getName().toLowerCase();
          return f.isDirectory() ||
                  name.endsWith(".md")
                  || name.endsWith(".pelnovia")
                  || name.endsWith(".xml")
                  || name.endsWith(".pelnovia")
                  || name.endsWith(".mdinternal");
        }
         
        @Override
        public String getDescription() {
          return getStr("md_files");
        }
      });
      if (fwin.showOpenDialog(parentWindow) == JFileChooser.APPROVE_OPTION) {
        File f = fwin.getSelectedFile();
        try {
          // A selection with no parent folder throws here; the folder is then simply not
          // remembered, and the open goes ahead.
          prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());
        }
        catch (Exception e) {
        }
        return openFile(f);
      }
      return false;
    }
  }

  public boolean openFile(File fileToOpen) {
    if (fileToOpen == null) return false;
    // Checked before any conversion or unzipping, so a refusal leaves the disk untouched.
    if (!isOKToCloseFile()) return false;

    // The extension is classified by Common.FileExtension. A book-extension name that is not a
    // directory matches none of the branches that open a book, reaches the last else, and returns
    // false.
    Common.FileExtension fileExtension = Common.FileExtension.fromFilename(fileToOpen.getName());
    String baseFilename = StringUtils.stripExtension(fileToOpen.getName());
    File parentFile = fileToOpen.getParentFile();
    AccountBookWrapper book = null;

    // A .pelnovia book is a folder, so it is opened directly only when the name is a directory.
    if (fileExtension == Common.FileExtension.MD_ACCOUNT_BOOK && fileToOpen.isDirectory()) {
      book = AccountBookWrapper.wrapperForFolder(fileToOpen);
    } else if (fileExtension == Common.FileExtension.MD_ARCHIVE) {
      // we can't open an archive directly, we must first unzip it and copy it into a unique,
      // non-existing folder name
      File tmpFolder = IOUtils.createTempFolder();
      // An archive is unzipped into a temporary folder, and only the first .pelnovia entry is
      // used. If there is none, the open fails.
      IOUtils.openZip(fileToOpen, tmpFolder.getAbsolutePath());
      String[] zipContents = tmpFolder.list(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.endsWith(".pelnovia");
        }
      });
      if (zipContents != null && zipContents.length > 0) {
        // try to move the expanded archive file to our internal storage folder;
        // fall back to a copy if we can't do a simple rename/move
        File tmpMDFile = new File(tmpFolder, zipContents[0]);
        // The target is an unused folder name built from the archive's base name inside the
        // default container.
        File newBookFile = AccountBook.getUnusedFileNameWithBase(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, baseFilename);
        // renameTo returns false across file systems, for example when the temp folder is on
        // another volume, so a recursive copy is the fallback. A copy error is reported and the
        // open is aborted.
        if (!tmpMDFile.renameTo(newBookFile)) {
          try {
            IOUtils.copyFolder(tmpMDFile, newBookFile);
          } catch (IOException ex) {
            reportError(getStr("move_internal_storage_failed"), ex);
            return false;
          }
        }
        book = AccountBookWrapper.wrapperForFolder(newBookFile);
        // signal to reset the root key so that it's not the same as the source archive
        if (book != null) {
          book.setUUIDResetFlag(true);
        }
      } else {
        return false;
      }
    } else if (fileExtension == Common.FileExtension.MD_ROOT_FILE) {
      // this file is an internal storage format, so we open its parent folder instead.
      // We will fail if there's no parent folder
      if (!parentFile.isDirectory() || !parentFile.getName().endsWith(".pelnovia")) {
        // A root file only opens as part of its enclosing .pelnovia folder.
        System.err.println("Error: unable to load an internal file format without the .pelnovia folder wrapper");
        return false;
      }
      book = AccountBookWrapper.wrapperForFolder(parentFile);
    } else if (fileExtension == Common.FileExtension.MD_OLD_FILE) {
      // Old-format files go through the migration prompt; null means the user cancelled or the
      // conversion failed.
      book = maybeImportFileToInternalStorage(fileToOpen);
    } else {
      boolean isSupportedExt = fileExtension == Common.FileExtension.MD_XML
              || fileExtension == Common.FileExtension.XML;
      if (isSupportedExt) {
        // support opening other formats directly; however, convert to our internal
        // storage and make up an appropriate base filename matching the given name
        File docFolder = AccountBook.getUnusedFileNameWithBase(Common.getDocumentsDirectory(), baseFilename);
        try {
          AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(docFolder);
          // A null result from the loader is turned into an exception, so both kinds of failure
          // share one error report and the open returns false.
          if (FileUtils.loadFileIntoNewAccountBook(wrapper, fileToOpen, baseFilename,
                  getSecretKeyCallback(wrapper)) == null) {
            throw new Exception("Unable to load legacy data");
          }
          book = wrapper;
        } catch (Exception ex) {
          reportError(getStr("move_internal_storage_failed"), ex);
          return false;
        }
      }
    }

    boolean didOpen = false;
    if (book != null) {
      didOpen = getMain().setCurrentBook(book);
      if (didOpen) {
        updateOpenFilesMenus();
      }
    }
    return didOpen;
  }
  
  /** creates a new account book */
  public void newFile(Frame parent) {
    // Unsaved register edits are saved first; if saving fails or is refused, the wizard never
    // opens.
    if (getMain().getCurrentAccountBook() != null) {
      // save any unsaved modifications to the current account/file
      if (!saveCurrentAccount()) return;
    }
    NewFileWizard createWin = new NewFileWizard(parent, this);
    createWin.doIt();
  }

  /**
   * Does nothing when no book is open.
   */
  public void archiveFile(Frame parent) {
    AccountBookWrapper wrapper = getCurrentAccounts();
    if (wrapper == null)
      return;
    ArchiveWindow aw = new ArchiveWindow(this, wrapper, parent);
    aw.setVisible(true);
  }
  
  /** turn on wait cursor, leaving the ability to send a parent frame so that when you are done you can turn it off */
  public void setWaitCursor(Frame parent) {
    // A null or unusable parent throws; the exception is caught and its trace is printed only in
    // debug mode.
    try {
      parent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    } catch (Exception e){    
      if (Main.DEBUG) {
        e.printStackTrace(System.err);
      }
    }
  }

  /** turn off wait cursor on the parent window  */
  public void setDefaultCursor(Frame parent) {
    try {
      parent.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    } catch (Exception e){    
      if (Main.DEBUG) {
        e.printStackTrace(System.err);
      }
    }
  }

  /** saves any unsaved changes to the register in the current account  */
  public boolean saveCurrentAccount() {
    // With no current account there is nothing to save, and that counts as success.
    if (getCurrentAccount() != null) {
      return getMain().saveCurrentAccount();
    }
    return true;
  }

  /** begins the process of shutting down the application  */
  public void exit() {
    // Ignored while shutdownApp is already closing windows.
    if (!shuttingDown) {
      shutdownApp(true);
    }
  }

  @Override
  public void showPreferences() {
    this.editPreferences();
  }
  
  
  private boolean editingPreferences = false;
  /** shows the preferences window  */
  public synchronized void editPreferences() {
    // The flag stops a second call from queueing another preferences window while one is pending
    // or open. The method is synchronized so the check and the set happen together, and the
    // finally clears the flag once setVisible returns, even if building the window throws.
    if (editingPreferences) {
      return;
    }
    editingPreferences = true;
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        try {
          PreferencesWindow prefWin = new PreferencesWindow(thisObj);
          prefWin.setVisible(true);
        }
        finally {
          editingPreferences = false;
        }
      }
    });
  }

  /** shows a web page   */
  @Override
  public void showInternetURL(String url) {
    // The internal browser is used only when INTERNAL_BROWSER is true; the static block sets it to
    // false.
    if (INTERNAL_BROWSER) {
      FXWebView wv = new FXWebView();
      wv.run();
      wv.loadURL(url);
      return;
    } 
    // When the platform helper reports it could not open the URL, a message shows the URL so the
    // user can open it by hand.
    if (getMain().getPlatformHelper().openURL(url))
        return;
    showInfoMessage("Please open the URL below in a browser:\n  "+url+"\n\n(Sorry, Pelnovia couldn't do it automatically)");
  }

  public void showTxnSearch() {
    new TxnSearchWindow(this).setVisible(true);
  }

  public synchronized void showAccountWebsite(AccountDetailPanel acctPanel) {
    String url = acctPanel.getAccount().getParameter("account_url", "https://");
    if( url == null || url.trim().length() <= 0 || url.equalsIgnoreCase("https://") ) {
      String result =
        JOptionPane.showInputDialog(
          acctPanel,
          getStr("new_account_url_text"),
          getStr("new_account_url_title"),
          JOptionPane.QUESTION_MESSAGE
        );
      if(result==null || result.trim().length()<=8) {
        // do nothing...
      } else {
        acctPanel.getAccount().setParameter("account_url", result);
        url = result;
        showInternetURL(url);
      }
    } else
      showInternetURL(url);
  }
  /** shows the online help  */
  public synchronized void showHelp() {
    getMain().showURL(getMain().getSourceInformation().getUserGuideURL());
  }
  
  /** opens the support URL in a web browser */
  public synchronized void showSupport() {
    getMain().showWebsite(getMain().getSourceInformation().getSupportURL());
  }

  /** shuts down the help window if it is open  */
  public synchronized void unshowHelp() {
    // Hides the frame and drops the reference; an error while hiding is logged only in debug mode,
    // and the field is cleared either way.
    if (helpFrame != null) {
      try {
        helpFrame.setVisible(false);
      }
      catch (Exception e) {
        if (Main.DEBUG) {
          System.err.println("Got exception: " + e);
          e.printStackTrace(System.err);
        }
      }
      helpFrame = null;
    }
  }
  
  /**
   * Returns the first MainFrame in registration order, or null when none is open. Many callers use
   * the result as a dialog parent, and JOptionPane falls back to a default frame when the parent
   * is null.
   */
  public MainFrame getFirstMainFrame() {
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        return (MainFrame)secWin;
      }
    }
    return null;
  }

  @Override
  public boolean selectAccount(Account account) {
    // True when showAccount found or opened a panel. It is false only when the account, after
    // climbing past any securities, turns out to be null.
    return showAccount(account)!=null;
  }

  @Override
  public void showObject(SyncRecord syncRecord) {
    // Looks the item up by the record's "id" in the open book. A missing book, a blank ID or an
    // unknown ID is only logged.
    AccountBook book = getCurrentBook();
    if (book == null) {
      System.err.println("asked to show object (params="+syncRecord+") with no open file");
      return;
    }
    String objID = syncRecord.get("id");
    if (StringUtils.isBlank(objID)) {
      System.err.println("asked to show object (params="+syncRecord+") with no ID provided");
      return;
    }
    PelnoviaSyncableItem itemToShow = book.getItemForID(objID);
    if (itemToShow == null) {
      System.err.println("asked to show object (params="+syncRecord+"), but none exists with that ID ("+objID+")");
    } else {
      showObject(itemToShow, syncRecord);
    }
  }

  public void showObject(final PelnoviaSyncableItem itemToShow) {
    showObject(itemToShow, null);
  }

  /**
   * Dispatches on the item's runtime type in a fixed order. Transactions are tested first; a type
   * that matches no branch is only logged.
   */
  public void showObject(final PelnoviaSyncableItem itemToShow, SyncRecord params) {
    AccountBook book = getCurrentBook();
    if (itemToShow == null) {
      System.err.println("asked to show null object");
    } else if (itemToShow instanceof AbstractTxn) {
      showTxn((AbstractTxn)itemToShow);
    } else if (itemToShow instanceof Reminder) {
      // When the params carry edit=true, the reminder opens in the editor; otherwise its
      // notification window is shown for the next occurrence.
      if (params != null && params.getBoolean("edit", false)) {
        EditRemindersWindow.editReminder(getFirstMainFrame(), this, (Reminder)itemToShow);
      } else {
        // show the reminder's dialog now
        Reminder r = (Reminder)itemToShow;
        // The next occurrence is searched up to a cutoff that DateUtil.incrementDate computes from
        // today's stripped date; a result of zero or less means no occurrence was found.
        int rdate = r.getNextOccurance(com.zaltaria.util.DateUtil.incrementDate(
                com.zaltaria.util.DateUtil.getStrippedDateInt(), 5, 0, 0));
        if (rdate <= 0) {
          // skip the reminder if the next occurrance is non-existent or too far in the future
          System.err.println("next occurrance of reminder "+r+" is non-existent or too far into the" +
                  " future (more than 5 years");
        } else {
          // Only transaction and note reminders have notification windows; other types are only
          // logged.
          switch (r.getReminderType()) {
            case TRANSACTION:
              new TxnReminderNotificationWindow(this, getFirstMainFrame(), book, r, rdate, true).setVisible(true);
              break;
            case NOTE:
              new BasicReminderNotificationWindow(this, book, r, rdate, true, getFirstMainFrame()).setVisible(true);
              break;
            default:
              System.err.println("was asked to display unknown reminder type "+r.getReminderType());
              break;
          }
        }
      }
    } else if (itemToShow instanceof Account) {
      showAccount((Account) itemToShow);
    } else if (itemToShow instanceof Budget) {
      showBudget((Budget)itemToShow);
    } else if (itemToShow instanceof ReportSpec) {
      showReport((ReportSpec)itemToShow);
    } else if (itemToShow instanceof CurrencyType) {
      editCurrency((CurrencyType)itemToShow);
    } else {
      System.err.println("Cannot currently show item of type "+itemToShow.getClass()+": "+itemToShow);
    }
  }
  
  @Override
  public void showTxnFromURI(String txnURI) {
    if (txnURI == null) return;
    // get the ID of this transaction
    AccountBook book = getCurrentBook();
    if (book == null) return;
    SyncRecord params = MDURLUtil.parseParams(txnURI);
    // "txnid" takes priority; "tid" is used only when "txnid" is absent.
    String txnIDStr = params.getString("txnid", params.getStr("tid", null));
    if (txnIDStr == null) return;
    try {
      AbstractTxn txn = null;
      // An all-digit ID such as "12345" is parsed as a legacy numeric ID; any other ID is looked
      // up as a string ID. A digit string too long for a long, such as twenty 9s, makes parseLong
      // throw, and the catch logs it.
      if (StringUtils.isAllNumber(txnIDStr)) {
        // numeric legacy transaction ID
        txn = book.getTransactionSet().getTxnByLegacyID(Long.parseLong(txnIDStr.trim()));
      } else {
        txn = book.getTransactionSet().getTxnByID(txnIDStr);
      }
      if (txn != null) {
        showTxn(txn);
      }
    } catch (Exception e) {
      System.err.println("Invalid transaction ID parameter in showTxnFromURI(): "+txnIDStr);
    }
  }

  public SyncManager getSyncManager() {
    return syncManager;
  }

  /** given an account, finds the window that is currently thinking this account is its selected one.  if it can find one, it brings it to the front  */
  public AccountDetailPanel showAccount(Account account) {
    // The original account is kept because frames are later asked to select it, while the climbed
    // account is the one frames are matched against.
    Account originalAccount = account;
    // backup to the parent if it is a security, since it isn't actually shown in the COA, only in
    // the "general" account view
    while (account != null && account.getAccountType() == Account.AccountType.SECURITY) {
      account = account.getParentAccount();
    }
    if (account == null) {
      return null;
    }
    // Pass one: a main frame already showing this account is brought to the front, and its panel
    // is focused and returned.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        MainFrame adw = (MainFrame)secWin;
        if (account.equals(adw.getSelectedAccount())) {
          adw.toFront();
          AccountDetailPanel accountPanel = adw.getAccountPanel();
          accountPanel.requestFocusInWindow();
          return accountPanel;
        }
      }
    }
    
    // is a main windows a root account?  If so pick it, using it in preference to opening a new window
    for (SecondaryWindow secWin : secondaryWindows) {
      // Pass two: a frame showing a root account is asked to select the original account. A frame
      // that refuses is passed over, and the search goes on.
      if (secWin instanceof MainFrame) {
        MainFrame adw = (MainFrame)secWin;
        Account selAcct = adw.getSelectedAccount();
        if (selAcct != null && selAcct.getAccountType() == Account.AccountType.ROOT) {
          if (adw.selectAccount(originalAccount)) {
            adw.toFront();
            AccountDetailPanel accountPanel = adw.getAccountPanel();
            accountPanel.requestFocusInWindow();
            return accountPanel;
          }
        }
      }
    }    
  
      // open the window for this account
    MainFrame newWin = new MainFrame(this, account.getRootAccount().getBook());
    // The new frame selects the original account rather than the climbed one, and its panel is
    // returned so callers such as showTxn can select a transaction in it.
    newWin.selectAccount(originalAccount);
    newWin.setVisible(true);
    
    return newWin.getAccountPanel();

  }

  public void selectAccountNewWindow(Account account) {
    // Always opens a new frame, even when another frame already shows this account.
    MainFrame newWin = new MainFrame(this, account.getRootAccount().getBook());
    newWin.selectAccount(account);
    newWin.setVisible(true);
  }
  
  /** opens the transaction's account in a new window and selects the transaction  */
  public void showTxnInNewWindow(AbstractTxn txn) {
    // open the window for this account
    Account acct = txn.getAccount();
    // The transaction is selected only after the new frame is visible.
    MainFrame newWin = new MainFrame(this, acct.getRootAccount().getBook());
    newWin.selectAccount(acct);
    newWin.setVisible(true);
    newWin.getAccountPanel().setCurrentTransaction(txn);
  }

  /** used to edit an account.  Normally used from the Chart of Accounts.  */
  public void editAccount(Account account) {
    editAccount(account, null);
  }
  /** used to edit an account  */
  public void editAccount(Account account, Component caller) {
    // A null account is ignored.
    if(account==null) return;
    new AccountInfoWindow(this, account, AwtUtil.getFrame(caller), false).setVisible(true);
  }


  /** @return a shallow-copy of the currently open windows */
  public synchronized SecondaryWindow[] getSecondaryWindows() {
    // Callers can iterate the returned array while windows register or close, because later
    // changes to the list do not reach it.
    return secondaryWindows.toArray(new SecondaryWindow[secondaryWindows.size()]);
  }
  
  /** prompts user to save any unsaved changes and closes the windows that show info in the current account set */
  synchronized boolean closeSecondaryWindows(boolean exit) {
    // winPrefIdx advances only past windows that do not use the data file. Closing a window
    // removes it from the list, so the same index is read again. Example: with [A, B, C] where
    // only B uses no data file, A closes, B is skipped (index 1), C closes, and the loop ends with
    // [B].
    int winPrefIdx = 0;
    new StreamVector();
    try {
      // With exit false, switchingFiles is true, so secondaryWindowFinished does not treat the
      // closing of the last main frame as a reason to quit. The finally restores false whether the
      // loop ends, returns early or throws.
      switchingFiles = !exit;
      // A window that uses no data file is passed over; the others are closed, each goAway()
      // removing it from secondaryWindows. The first window that refuses, such as a user
      // cancelling a save, ends the close and returns false.
      while (secondaryWindows.size() > winPrefIdx) {
        SecondaryWindow secWin = secondaryWindows.get(winPrefIdx);
        if (secWin.getUsesDataFile()) {
          if (!secWin.goAway()) {
            return false;
          }
        } else {
          winPrefIdx++;
        }
      }
    } finally {
      // no longer switching files
      switchingFiles = false;
    }
    return true;
  }

  /** closes the account details window after saving any unsaved changes  */
  boolean closeAccountDetails() {
    // Returns closeSecondaryWindows' result for a file switch rather than an exit.
    if (!closeSecondaryWindows(false)) {
      return false;
    }
    return true;
  }
  
  void deleteAccountBook() {
    // Deletion needs explicit confirmation. After success, the first main frame's title is
    // cleared, or the welcome window appears when no main frame remains.
    AccountBook book = getMain().getCurrentAccountBook();
    if (book != null) {
        ConfirmDeleteDialog cdaWin = new ConfirmDeleteDialog(this, getFirstMainFrame(), book.getName(), getStr("confirm_del_acct_book_q"));
        cdaWin.setVisible(true);
        if (cdaWin.didUserConfirm()) {
          if (getMain().deleteAccountBook()) {
            JOptionPane.showMessageDialog(getFirstMainFrame(),
                    getStr("acct_book_delete_confirmation"),
                    getStr("information"),
                    JOptionPane.INFORMATION_MESSAGE,
                    getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
            if (getFirstMainFrame() != null) {
              getFirstMainFrame().setTitle("");
            } else {
              WelcomeWindow.showWelcomeWindow(thisObj);
            }
          } else {
            // The failure dialog reads typed strings from resources instead of using getStr keys.
            JOptionPane.showMessageDialog(getFirstMainFrame(),
                    resources.strings().acct_book_delete_failed,
                    resources.strings().try_again,
                    JOptionPane.ERROR_MESSAGE,
                    getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
          }
        }
      }
  }

  /** deletes the account  */
  public boolean deleteAccount(Account account, Frame parent) {
    if(account==null) return false;
    // The root account can never be deleted.
    if(account.getAccountType() == Account.AccountType.ROOT) {
      showErrorMessage(getStr("cant_delete_root_acct"));
      return false;
    }

    // move any window showing this account to the root account
    int numMainFrames = 0;
    // Every frame showing this account is switched to the root first; if any frame refuses,
    // deletion stops before the user is asked anything. numMainFrames counts only the frames that
    // were not showing this account.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        final MainFrame win = (MainFrame) secWin;
        if (win.getSelectedAccount() == account) {
          if (!win.selectAccount(account.getRootAccount()))
            return false;
        } else {
          numMainFrames++;
        }
      }
    }

    // is the account empty?  If yes, craft a different warning
    boolean emptyAccount = true;
    account.getAccountNum();
    TransactionSet txns = account.getBook().getTransactionSet();
    // The scan holds the transaction set's lock and stops at the first transaction that belongs to
    // the account or to any of its descendants.
    synchronized(txns) {
      for (AbstractTxn txn : txns.iterableTxns()) {
        if(txn.getAccount() == account) {emptyAccount = false;break;}
        if(txn.getAccount().isDescendantOf(account)) {emptyAccount = false;break;}
      }
      for (AbstractTxn txn : txns.iterableTxns()) {
        if(txn.getAccount() == account) {emptyAccount = false;break;}
        if(txn.getAccount().isDescendantOf(account)) {emptyAccount = false;break;}
      }
    }
    if(emptyAccount) {
      // check reminders
      for (Reminder rmdr : account.getBook().getReminders().getAllReminders()) {
        // Only transaction reminders are checked. Both the parent's account and each split's
        // account are tested against the account's subtree.
        if (rmdr.getReminderType() != Reminder.Type.TRANSACTION) {
          continue;
        }
        ParentTxn txn = rmdr.getTransaction();
        if (txn.getAccount().isDescendantOf(account)) {
          emptyAccount = false;
          break;
        }
        for (int i = 0; i < txn.getSplitCount(); i++) {
          if (txn.getSplit(i).getAccount().isDescendantOf(account)) {
            emptyAccount = false;
            break;
          }
        }
      }
    }
    // An empty account gets a plain yes/no prompt; an account with data needs the stronger
    // ConfirmDeleteDialog.
    if(emptyAccount) {
      final String question = getStr("confirm_delete_acct")
              +"\n  "
              + account.getFullAccountName();
      int result = JOptionPane.showConfirmDialog(null, 
        question, getStr("delete") + ": " + account,
        JOptionPane.YES_NO_OPTION, 
        JOptionPane.QUESTION_MESSAGE,
        getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
      if (result != JOptionPane.YES_OPTION)
        return false;
    } else {
      ConfirmDeleteDialog cdaWin =
        new ConfirmDeleteDialog(
          this,
          parent,
          account.getFullAccountName(),
          getStr("confirm_del_acct_q")
        );
      cdaWin.setVisible(true);
      if (!cdaWin.didUserConfirm()) 
        return false;
    }
    
    // Every item to remove is collected first, so that all of them reach the undo manager in one
    // call.
    ArrayList<PelnoviaSyncableItem> itemsToDelete = new ArrayList<PelnoviaSyncableItem>();
    
    AccountBook book = account.getBook();
    // delete any budget items that reference this account
    for (Budget budget : book.getBudgets().getAllBudgets()) {
      for (BudgetItem item : budget.getAllItems()) {
        // A budget item is removed when the account is either its own account or its transfer
        // account.
        if (item.getAccount() != account && item.getTransferAccount() != account) continue;
        itemsToDelete.add(item);
      }
    }

    // If every main frame was one that had been showing the account, the root is shown so that a
    // main frame stays open before the items go away.
    if(numMainFrames<=0) showAccount(book.getRootAccount());
    // AccountUtil appends the remaining references to the same list, and the book's undo manager
    // deletes all of them as one batch.
    AccountUtil.findAllReferencesToAccount(itemsToDelete, account);
    account.getBook().getUndoManager().deleteItems(itemsToDelete);
    
    return true;
  }
  
  public void deleteAccountAndAllReferences(Account acct) {
    // deletes the account along with its sub-accounts, the transactions in it and the
    // transaction reminders that touch it
    AccountBook book = acct.getBook();
    // The previous recalculation setting is saved and restored in finally, so a failure midway
    // still returns balance recalculation to how it was.
    boolean recalcB = book.getRecalcBalances();
    try {
      book.setRecalcBalances(false); // for speed

      // delete all of its children
      while (acct.getSubAccountCount() > 0) {
        deleteAccountAndAllReferences(acct.getSubAccount(0));
      }

      // delete the txns
      com.zaltaria.pelnovia.model.TransactionSet transactionSet = book.getTransactionSet();
      com.zaltaria.pelnovia.model.TxnSet acctTxns = transactionSet.getTransactionsForAccount(acct);
      // Walks backwards so that removals at the end do not shift indexes still to be visited. For
      // a split, the whole parent transaction is removed.
      for (int i = acctTxns.getSize() - 1; i >= 0; i--) {
        com.zaltaria.pelnovia.model.AbstractTxn atxn = acctTxns.getTxnAt(i);
        transactionSet.removeTxn(atxn.getParentTxn());
      }

      // delete reminders
      ReminderSet reminderSet = book.getReminders();
      // Transaction reminders whose parent belongs to this account, or that transfer to it, are
      // removed.
      for (Reminder r : reminderSet.getAllReminders()) {
        if (r.getReminderType() != Reminder.Type.TRANSACTION) {
          continue;
        }
        ParentTxn ptxn = r.getTransaction();
        if (ptxn.getAccount() == acct || ptxn.isTransferTo(acct)) {
          reminderSet.removeReminder(r);
        }
      }

      // then delete the account
      acct.deleteItem();

    } finally {
      book.setRecalcBalances(recalcB);
      // System.gc() is only a request to the JVM after the bulk removal.
      System.gc();
    }
  }
  

  /** shows account creation wizard  */
  public void createAccount(Account defaultParent, Component caller) {
    createAccount(defaultParent, null, caller);
  }

  /** shows account creation wizard  */
  public void createAccount(Account defaultParent,
                            Account.AccountType[] newAccountTypes,
                            Component caller)
  {
    // newAccountTypes is null when called through the two-argument overload.
    CreateAccountWizard caw = new CreateAccountWizard(AwtUtil.getFrame(caller), defaultParent, this, newAccountTypes);
    caw.setVisible(true);
  }

  /** called when ready to display an aggregate window of some type  */
  public void registerSecondaryWindow(SecondaryWindow secondaryWin) {
    // A window registered twice is stored and announced only once.
    if (!secondaryWindows.contains(secondaryWin)) {
      secondaryWindows.add(secondaryWin);
      windowAdded(secondaryWin);
    }
  }
  
  /**
   * Set during file switches and startup dialogs; while it is true, closing the last main frame
   * does not shut the application down.
   */
  private boolean switchingFiles = false;
  
  /** called when an aggregate window is closed by the user  */
  public void secondaryWindowFinished(SecondaryWindow secondaryWin) {
    // Only the closing of a MainFrame or a COAWindow can trigger shutdown; closing any other
    // window never does.
    boolean possibleShutdown = 
      secondaryWin instanceof MainFrame 
      || secondaryWin instanceof COAWindow;
    if (secondaryWindows.contains(secondaryWin)) {
      secondaryWindows.remove(secondaryWin);
      windowRemoved(secondaryWin);
    }
    // Each single-window field is cleared when its own window closes, so the next show call builds
    // a new window.
    if (secondaryWin == budgetTool) budgetTool = null;
    if (secondaryWin == coaWin) coaWin = null;
    if (secondaryWin == catWin) catWin = null;
    if (secondaryWin == remindersWin) remindersWin = null;
    if (secondaryWin == upcomingRemindersWin) upcomingRemindersWin = null;
    if (secondaryWin == reportTool) reportTool = null;
    if (secondaryWin == vatConfigWindow) vatConfigWindow = null;
    if (secondaryWin == vatTxnsWindow) vatTxnsWindow = null;
    if (secondaryWin == txnTagsWindow) txnTagsWindow = null;
    int numMainFrames = getMainFrameCount();
    // Shuts down when no main frames remain, no file switch is under way, and the closed window is
    // a kind that may trigger it. Example: closing the last MainFrame quits even while the account
    // list is still open.
    if (numMainFrames <= 0 && !switchingFiles &&  possibleShutdown) {
        shutdownApp(true);
    }
  }
  
  /**
   * @return the number of main windows currently open that display the register for an account book
   */
  public int getMainFrameCount() {
    int numMainFrames = 0;
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        numMainFrames++;
      }
    }
    return numMainFrames;
  }
  
  /**
   * @return the first open main window, or null if none is being displayed
   */
  public JFrame getTopLevelFrame() {
    // Same search as getFirstMainFrame, returned as a JFrame.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        return (MainFrame)secWin;
      }
    }
    return null;
  }
  
  /** opens the budget tool  */
  @Override
  public void showBudgetTool(String restOfURI) {
    // The rest of the URI is not used.
    showBudgetTool();
  }
  
  /** shows the given budget in a new main window  */
  @Override
  public void showBudget(String budgetKey) {
    // Each call opens a new main frame showing the budget with the given key; nothing happens when
    // no book is open.
    Account root = getCurrentAccount();
    if (root == null) return;
    
    MainFrame newWin = new MainFrame(this, root.getBook());
    newWin.showEmbeddedBudget(budgetKey);
    newWin.setVisible(true);
  }
  
  /** shows the specified budget in the first main window */
  public void showBudget(Budget budget) {
    // Needs an open main frame: the first one is reused rather than a new frame being opened.
    getFirstMainFrame().showEmbeddedBudget(budget);
  }

  /** opens the budget tool  */
  public synchronized void showBudgetTool() {
    // Reuses the open budget tool when there is one; otherwise builds a new tool for the current
    // book.
    AccountBook book = getCurrentBook();
    if(book==null) {
      showErrorMessage(getStr("no_file_opened_error"));
      return;
    }
    if(budgetTool!=null) {
      budgetTool.toFront();
      budgetTool.requestFocus();
      return;
    }
    budgetTool = new BudgetListWindow(this, null, book);
    budgetTool.setVisible(true);
  }

  /** shows the main view.  Normally this shows the main account list  */
  @Override
  public void showMainView() {
    final Account root = getCurrentAccount();
    if (root != null) {
       selectAccount(root);
    }
  }
  
  /** shows the chart of accounts  */
  @Override
  public void showCOA(String coaURI) {
    showCOA();
  }
  
  /** shows the reports window  */
  @Override
  public synchronized void showReports() {
    showReports(null);
  }

  /** shows the reports window  */
  public synchronized void showReports(Frame parent) {
    AccountBook book = getCurrentBook();
    // A book with no top-level accounts has nothing to report, so it gets the same error as having
    // no book open.
    if (book == null || book.getRootAccount().getSubAccountCount() <= 0) {
      showErrorMessage(getStr("nothing_to_report"));
      return;
    }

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
    // Report generation is handed to a static helper; the reportTool window is not involved.
    com.pelnovia.apps.md.view.gui.GraphReportGenerator.showReport(info, this);
  }
  
  public void showOtherSideOfTxn(AbstractTxn txn) {
    if (txn == null) {
      return;
    }
    ParentTxn parent = txn.getParentTxn();
    // For a split, the search starts after the split's own position. Example: with splits [cash,
    // security, fee], starting from cash skips the security and shows fee, while starting from fee
    // finds nothing after it and shows the parent.
    if (txn instanceof SplitTxn) {
      // Stays -1 if the split is not found among the parent's splits, so the search then starts at
      // index 0.
      int thisTxnIdx = -1;
      for (int i = 0; i < parent.getSplitCount(); i++) {
        if (parent.getSplit(i) == txn) {
          thisTxnIdx = i;
          break;
        }
      }
      int idx = thisTxnIdx + 1;
      while (idx < parent.getSplitCount()) {
        AbstractTxn txnToShow = parent.getSplit(idx++);
        // skip if this is a security txn
        if (txnToShow.getAccount().getAccountType() != Account.AccountType.SECURITY) {
          // we found it, show this and then bail
          showTxn(txnToShow);
          return;
        }
      }
      // we didn't find a split after the current one, so let's just show the parent txn
      showTxn(parent);
    } else {
      // For a parent transaction, the first non-security split is shown; if every split is a
      // security, nothing is shown.
      int idx = 0;
      while (idx < parent.getSplitCount()) {
        AbstractTxn txnToShow = parent.getSplit(idx++);
        // skip if this is a security txn
        if (txnToShow.getAccount().getAccountType() != Account.AccountType.SECURITY) {
          // we found it, show this and then bail
          showTxn(txnToShow);
          return;
        }
      }
    }
  }

  public void displayReferenceObject(Object reference) {
    // Transactions show their parent in the register, accounts open in a new window, currencies
    // open the currency editor, and any other object is ignored.
    if (reference instanceof AbstractTxn) {
      showTxn(((AbstractTxn)reference).getParentTxn());
    } else if (reference instanceof Account) {
      selectAccountNewWindow((Account)reference);
    } else if (reference instanceof CurrencyType) {
      editCurrency((CurrencyType)reference);
    }
  }

  /** shows edit currency dialog  */
  public void editCurrency(CurrencyType curr) {
    editCurrency(curr, null);
  }
  public void editCurrency(CurrencyType curr, Component parent) {
    // Only the table's base type opens the edit panel; any other currency or security shows its
    // rate history window instead.
    if (curr.getTable().getBaseType() == curr) {
      // edit this security/currency's information
      CurrInfoPanel cip = new CurrInfoPanel(getMain(), curr);
      String winTitleKey = "edit_currency_win_title";
      if (curr.getCurrencyType() != CurrencyType.Type.CURRENCY) {
        winTitleKey = "sec_edit_security";
      }
      // The panel saves only when the dialog returns a code other than 2.
      int result = GenericDialog.showDialog(
              getStr(winTitleKey),
              cip, 3, AwtUtil.getFrame(parent), resources);
      // the user cancelled, don't save
      if (result == 2) {
        return;
      }
      cip.saveCurrency();
    } else {
      // show the list of rates and such
      new CurrHistoryWindow(curr.getTable(), curr, this, AwtUtil.getFrame(parent)).setVisible(true);
    }
  }

  /** opens up the register and selects this txn*/
  @Override
  public void showTxn(AbstractTxn txn) {
    if (txn == null) {
      return;
    }

    // Uses the panel without a null check, so the transaction's account must climb to a real
    // account for the selection to work.
    AccountDetailPanel acctPanel = showAccount(txn.getAccount());
    
    acctPanel.setCurrentTransaction(txn);
  }

  public void moveTransaction(AbstractTxn txn, Component callingUI) {}

  @Override
  public void showImportUI(String importURI, Account contextAccount) {
    // Reads the path from the URI's "file" parameter and imports it through importFile(File); a
    // missing parameter is only logged.
    SyncRecord params = MDURLUtil.parseParams(importURI);
    String file = params.getStr("file", null);
    if (file == null || file.trim().length() < 0) {
      System.err.println("no file specified in 'file' parameter of import file URI");
      return;
    }
    File f = new File(file);
    importFile(f);
  }
    
  @Override
  public void importFile(String fileURI) {
    // The URI string is used directly as a file path.
    importFile(new File(fileURI));
  }
  
  public void showPythonConsole() {
    // Runs the console script bundled on the class path in Main's Python interpreter.
    getMain().getPythonInterpreter().execfile(getClass().getResourceAsStream("/python/jythonconsole/console.py"), "python/jythonconsole/console.py");
  }

  /**
   * Built on first use by getBotInterface and kept after closeBotInterface runs.
   */
  private PythonInterface moneyBotInterface = null;

  static {
    // Defaults are set first and the Mac values overwrite them. The platform flags are read once,
    // when the class loads.
    ACCELERATOR_MASK = 2;
    ACCELERATOR_MASK_STR = "Ctrl";
    INTERNAL_BROWSER = false;
    isLinux = Platform.isUnix();
    isWindows = Platform.isWindows();
    isMac = Platform.isMac();
    javaVersion = 0;
    if (Platform.isMac()) {
      ACCELERATOR_MASK = 4;
      ACCELERATOR_MASK_STR = "\u2318";
    }
  }

  /** creates a bot window and returns the interface to it  */
  public synchronized PythonInterface getBotInterface() {
    // Built on demand and cached; the instance is bound to the book that was open when it was
    // created.
    if (moneyBotInterface != null) {
      return moneyBotInterface;
    }
    moneyBotInterface = new PythonInterface(this, getCurrentBook());
    return moneyBotInterface;
  }
  
  @Override
  public void initializePythonInterpreter(PythonInterpreter python) {
    // Makes the bot interface available to scripts under the name "moneybot".
    python.set("moneybot", getBotInterface());
  }
  
  public synchronized void closeBotInterface() {
    // Only the web bot is closed; the cached interface object remains in the field, so later
    // getBotInterface calls return the same object.
    if (moneyBotInterface != null) {
      moneyBotInterface.closeWebBot();
    }
  }
  
  /**
   * Carries a wrapper into the event thread, and carries dataFileOpened's boolean result back out
   * to the calling thread.
   */
  private class DataFileOpener implements Runnable {
    boolean result;
    AccountBookWrapper wrapper;
    
    DataFileOpener(AccountBookWrapper wrapper) {
      this.wrapper = wrapper;
    }

    @Override
    public void run() {
      result = dataFileOpened(wrapper);
    }
  }
  
  @Override
  public boolean dataFileOpened(AccountBookWrapper newFile) {
    // Off the event thread, the method re-runs itself on that thread through DataFileOpener and
    // invokeAndWait and returns that result; an interruption or an exception inside returns false.
    if (!SwingUtilities.isEventDispatchThread()) {
      DataFileOpener dfo = new DataFileOpener(newFile);
      try {SwingUtilities.invokeAndWait(dfo);} 
      catch (InterruptedException ie) {ie.printStackTrace();return false;}
      catch (InvocationTargetException e) {e.printStackTrace();return false;}
      return dfo.result;
    }

    // The scripting bot is closed before the old windows go, because it was bound to the previous
    // book.
    closeBotInterface();
    
    // a data file has been opened, we need to close all of our windows first...
    newFile.getBook().setUndoManager(new MDUndoManager(this));
    // The sync manager is first told that no file is loaded, the online manager is dropped, and
    // then the old windows close; a window that refuses to close makes the method return false.
    getSyncManager().dataFileWasLoaded(null);
    olMgr = null;
    if(!closeSecondaryWindows(false)) {
        return false;
    }
    if (newFile == null) {
      return false;
    }
    // The sync manager is given the new file only after the old windows are gone.
    getSyncManager().dataFileWasLoaded(newFile);
    final AccountBook newBook = newFile.getBook();
    // A non-master sync node waits for remote data before post-load verification runs.
    if(!newFile.isMasterSyncNode()) {
      newBook.getSyncer().waitForRemoteData();
    }
    newBook.performPostLoadVerification();    // perform post-load verification
    // Work done only on the master node: a background merge of earlier downloaded transactions
    // when the larger of the two stored build numbers is below 700, and a scheduled net sync when
    // automatic download is on.
    if (getCurrentAccounts().isMasterSyncNode()) {
      getMain().getBackgroundThread().runOnBackgroundThread(new Runnable() {
        @Override
        public void run() {
          int lastBuildNum = Math.max(
                  newBook.getLocalStorage().getInt("internal.last_build_num", 0),
                  newBook.getRootAccount().getIntParameter("internal.last_build_num", 0));
          if (lastBuildNum < 700) {
            getOnlineManager().mergeOldDownloadedTxns(newBook);
          }
        }
      });
      if (prefs.getBoolSetting("net.auto_download", false)) {
        getMain().getBackgroundThread().scheduleNetSync();
      }
    }
    if (newBook.getSyncer().isSyncing()) {
      // we're in the middle of syncing, so register a one time event for when it's finished to
      // process the reminders
      newBook.addListener(new AccountBookListener() {
        @Override
        public void accountBookDataUpdated(AccountBook book) {
        }

        @Override
        public void accountBookDataReplaced(AccountBook book) {
        }

        @Override
        public void syncingFinished(final AccountBook book, boolean success, String errorMessageIfAny) {
          // The listener removes itself on the event thread before committing reminders, so the
          // commit runs once, after the first sync finishes.
          final AccountBookListener myListener = this;
          SwingUtilities.invokeLater(() -> {
            book.removeListener(myListener);
            autocommitReminders();
          });
        }
      });
    } else {
      autocommitReminders();
    }
    // The new main frame is shown only if it accepts the root account; otherwise the method
    // reports failure.
    MainFrame mf = new MainFrame(this, newBook);
    if (mf.selectAccount(newBook.getRootAccount())) {
      mf.setVisible(true);
      return true;
    } else {
      return false;
    }
  }
  
  public void autocommitReminders() {
    AccountBookWrapper file = getCurrentAccounts();
    // Reminders are committed when syncing is off. With syncing on, the book's local
    // "do_autocommits" flag decides, and it defaults to true on the master node and false
    // elsewhere.
    boolean isMasterNode = file.isMasterSyncNode();
    if (!file.isSyncingEnabled() || file.getBook().getLocalStorage().getBoolean("do_autocommits", isMasterNode)) {
      getCurrentBook().getReminders().autoCommitReminders();
    }
  }

  @Override
  public boolean shutdownApp(boolean saveWorkspace) {
    // The open state of the account and category lists is saved so that run() reopens them at the
    // next start.
    if (saveWorkspace) {
      prefs.setSetting("gui.coa_window_isopen", coaWin != null);
      prefs.setSetting("gui.category_window_isopen", catWin != null);
    }
    
    // close the Jython bot
    closeBotInterface();
    // flag that we're shutting down while the windows are closed
    shuttingDown = true;
    // If any window refuses to close, shutdown is abandoned and false is returned; the finally
    // clears the flag either way.
    try {
      if (!closeSecondaryWindows(true)) {
        return false;
      }
    } finally {
      shuttingDown = false;
    }
    
    // The indicator runs Main.shutdown. setStatus feeds progress into it until shutdownCompleted
    // hides it and drops the reference.
    shutdownWindow = new TaskIndicator(this, null, true);
    shutdownWindow.invokeTask(new Runnable() {
      @Override
      public void run() {
        getMain().shutdown();
      }
    }, getStr("shutting_down"));
    return true;
  }

  /**
   * Set by shutdownApp and cleared by shutdownCompleted; setStatus reads it to show shutdown
   * progress.
   */
  private TaskIndicator shutdownWindow;
  @Override
  public void shutdownCompleted() {
    // Copies the field to a local, so the null check and the calls that follow see the same value.
    TaskIndicator si = shutdownWindow;
    if (si != null) {
      si.setVisible(false);
      shutdownWindow = null;
    }
  }
  
  /** shows edit currency list dialog  */
  public void editCurrencies(Frame parent) {
    AccountBook book = getCurrentBook();
    if (book != null) {
      EditCurrencyWindow editCWin = new EditCurrencyWindow(parent, book.getCurrencies(), resources, getMain(), this);
      editCWin.setVisible(true);
    } else {
      showErrorMessage(getStr("no_file_opened_error"));
    }
  }

  /** shows edit security list dialog  */
  public void editSecurities(Frame parent) {
    AccountBook book = getCurrentBook();
    if (book != null) {
      EditSecuritiesWindow editWin = new EditSecuritiesWindow(parent, book.getCurrencies(), resources, getMain(), this);
      editWin.setVisible(true);
    }
    else {
      showErrorMessage(resources.strings().no_file_opened_error);
    }
  }

  /** shows reminders window  */
  @Override
  public void showReminders() {
    showReminders(null);
  }
  
  public void showReminders(Frame parent) {
    AccountBook book = getCurrentBook();
    if (book == null) return;
    // Only one reminders editor at a time: the open one is brought forward when it exists.
    if (remindersWin != null) {
      remindersWin.toFront();
      remindersWin.requestFocus();
    } else {
      remindersWin = new com.pelnovia.apps.md.view.gui.EditRemindersWindow(parent, book, this);
      remindersWin.setVisible(true);
    }
  }

  public File showRestoreFromBackupOptions(AccountBook book) {
    RestoreBackupWindow rbw = new RestoreBackupWindow(this, book);
    if (!rbw.backupsExist()) return null;
    rbw.setVisible(true);
    return rbw.getSelectedFile();

  }

  @Override
  public void showUpcomingReminders() {
    showUpcomingReminders(null);
  }
  public void showUpcomingReminders(Frame parent) {
    AccountBook currentBook = getCurrentBook();
    if (currentBook == null) return;
    // Unlike the reminders editor, each call opens another upcoming-reminders window, and the
    // field keeps only the latest one.
    upcomingRemindersWin = new com.pelnovia.apps.md.view.gui.ShowUpcomingRemindersWindow(parent, currentBook, this);
    upcomingRemindersWin.setVisible(true);
  }
  
  /** shows the COA window  */
  public void showCOA() {
    if (coaWin != null) {
      coaWin.toFront();
      coaWin.requestFocus();
    } else {
      final Account currentAccount = getCurrentAccount();
      if (currentAccount == null)
        return;
      // The account list shows every account except the root, expense and income accounts, each
      // with its indented name.
      AcctFilter coaAcctSearch = new AcctFilter() {
        @Override
        public boolean matches(Account acct)  { 
          if (acct == null) return false;
          switch (acct.getAccountType()) {
            case ROOT:
            case EXPENSE:
            case INCOME:
              return false;
          }
          return true;
        }
        @Override
        public String format(Account acct) {
          return acct.getIndentedName();
        }
      };
      // New accounts created from this window are limited to these six types.
      Account.AccountType newAcctTypes[]={
        Account.AccountType.BANK,
        Account.AccountType.CREDIT_CARD,
        Account.AccountType.INVESTMENT,
        Account.AccountType.ASSET,
        Account.AccountType.LIABILITY,
        Account.AccountType.LOAN
      };
      coaWin = new COAWindow(this, currentAccount, coaAcctSearch, newAcctTypes, "gui.coa_window_", true);
      coaWin.setTitle(getStr("acct_list"));
      coaWin.setVisible(true);
    }
  }

  /** shows the Categories window */
  @Override
  public void showCategories(String categoriesURI) {
    showCategories();
  }
  
  /** shows the Categories window */
  public void showCategories() {
    if (catWin != null) {
      catWin.toFront();
      catWin.requestFocus();
    } else {
      final Account currentAccount = getCurrentAccount();
      if (currentAccount == null) return;
      // The reverse of the account list's filter: only expense and income accounts pass.
      AcctFilter catAcctSearch = new AcctFilter() {
        @Override
        public boolean matches(Account acct)  { 
          if (acct == null)
            return false;
          switch (acct.getAccountType())  {
            case EXPENSE:
            case INCOME:
              return true;
          }
          return false;
        }
        @Override
        public String format(Account acct) {
          return acct.getIndentedName();
        }
      };
      Account.AccountType newAcctTypes[]={
        Account.AccountType.EXPENSE,
        Account.AccountType.INCOME
      };
      catWin = new COAWindow(this, currentAccount, catAcctSearch, newAcctTypes, "gui.cat_window_", true);
      catWin.setTitle(getStr("category_list"));
      catWin.setVisible(true);
    }
  }

  /** shows convert currency list dialog  */
  public void translateCurrencies(Frame parent) {
    AccountBook book = getCurrentBook();
    if(book!=null) {
      new TranslateCurrencyWindow(parent, book.getCurrencies(), this).setVisible(true);
    } else {
      showErrorMessage(getStr("no_file_opened_error"));
    }
  }

  /** shows import dialog  */
  public void importFile(Frame parent) {
    // When no book is open, the import starts a new data set instead of adding to a current book.
    importFile(parent, getMain().getCurrentAccountBook() == null);
  }

  public void importFile(Frame parent, boolean newAccountSet) {
    // The starting folder comes from the import folder preference first, then the data folder.
    FileDialog fwin =
      getFileChooser(
        parent,
        getStr("choose_import_file")+" (OFX, QFX, QIF, moneydancearchive)",
        FileDialog.LOAD,
        new FileExtensionFilter(
          Arrays.asList(new String[] {"ofc","qmtf", "md", ".moneydancearchive", "ofx", "qfx", "tab", "csv", "tsv", "txt", "text", "qif", "quickendata"})
        ),
        Arrays.asList(new String[] { "gen.import_dir", "gen.data_dir" })
      );

    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if ((fileName != null) && (dirName != null)) {
      File fileToImport = new File(dirName + fileName);
      if (!fileToImport.exists() || !fileToImport.canRead()) {
        showErrorMessage(getStr("unable_to_read_file") +
                         ": " + fileToImport.getAbsolutePath());
        return;
      }
      Account contextAccount = null;
      // The selected account of a calling main frame becomes the import target; any other kind of
      // parent gives no target.
      if (parent instanceof MainFrame) {
        contextAccount = ((MainFrame)parent).getSelectedAccount();
      }
      importFile(fileToImport, newAccountSet, contextAccount);
    }
  }
  
  private class FileExtensionFilter extends FileFilter implements FilenameFilter {
    private List<String> extensions = new ArrayList<String>();
    
    FileExtensionFilter(List<String> extensions) {
      // Extensions are normalized: null and blank entries are dropped, leading dots are stripped
      // and the text is lower-cased, so ".QFX" and "qfx" both store "qfx".
      for(String s : extensions) {
        if (s == null)
          continue;
        while (s.startsWith("."))
          s = s.substring(1);
        if (StringUtils.isBlank(s))
          continue;
        this.extensions.add(s.toLowerCase());
      }
    }
    
    @Override
    public boolean accept(File dir, String name) {
      if (name == null)
        return false;
      // Only the text after the last dot counts, compared in lower case. "Data.OFX" gives "ofx";
      // "readme" has no dot and ".hidden" has its dot at index 0, so both are rejected.
      int dotIdx = name.lastIndexOf('.');
      String extension = (dotIdx <= 0 ? null : name.substring(dotIdx + 1).toLowerCase());
      return extension == null ? false : extensions.contains(extension);
    }
    
    @Override
    public boolean accept(File f) {
      if (f == null)
        return false;
      // The File form passes the parent folder and name to the name form, so a directory passes
      // only if its name ends in a listed extension.
      return accept(f.getParentFile(), f.getName());
    }

    @Override
    public String getDescription() {
      return "Pelnovia Files";
    }
  }
  
  public FileDialog getFileChooser(Frame parent, String winTitle, int chooserType, FilenameFilter filter, List<String> defaultDirPrefKeys) {
    // Returns the dialog without showing it; the caller sets any file name and then calls
    // setVisible.
    FileDialog fwin = new MDFileDialog(parent, winTitle, chooserType);
    fwin.setFilenameFilter(filter);
    UserPreferences prefs = getPreferences();
    if (defaultDirPrefKeys != null) {
      String defaultDir = System.getProperty("user.home", "/");
      // Keys are tried in order. A value naming a file uses its parent folder, and the first
      // folder that exists wins; e.g. a stored "/data/books/x.md" gives "/data/books". With no
      // usable key the home folder is used, or "/" if user.home is unset.
      for(String defaultDirPrefKey : defaultDirPrefKeys) {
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

  /** imports the given file into the book */
  @Override
  public void importFile(File fileToImport) {
    // Imports into the current book, since newAccountSet is false.
    importFile(fileToImport, false);
  }

  AccountBookWrapper createNewAccountBookBaseOnFilename(String filename) {
    // The new folder takes an unused name built from the file's base name, inside the default
    // container.
    String baseName = StringUtils.stripExtension(filename);
    File docFolder = AccountBook.getUnusedFileNameWithBase(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, baseName);

    // setup the local book in memory/in store
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(docFolder);
    if (wrapper == null) {
      JOptionPane.showMessageDialog(getFirstMainFrame(),
              getStr("move_internal_storage_failed"),
              getStr("new_file_from_import"),
              JOptionPane.ERROR_MESSAGE);
      try {
        IOUtils.delete(docFolder);
      } catch (Throwable t) {
      }
      return null;
    } else {
      try {
        // Local storage is loaded before the empty accounts are set up with the localized default
        // currency string. Any error deletes the new folder, shows a message and returns null.
        wrapper.loadLocalStorage(this);
        wrapper.getBook().initializeNewEmptyAccounts(getStr("default_currency"));
        return wrapper;
      } catch (Exception ex) {
        ex.printStackTrace(System.err);
        JOptionPane.showMessageDialog(getFirstMainFrame(),
                getStr("move_internal_storage_failed"),
                getStr("new_file_from_import"),
                JOptionPane.ERROR_MESSAGE);
        try {
          IOUtils.delete(docFolder);
        } catch (Throwable t) {
        }
        return null;
      }
    }
  }

  public void importFiles(List<File> filesToImport, Account contextAccount) {
    importFiles(filesToImport, false, contextAccount);
  }

  @Override
  public void importFiles(List<File> filesToImport) {
    importFiles(filesToImport, false, null);
  }


  public void importFiles(List<File> filesToImport, boolean newAccountSet, Account contextAccount) {

    // A missing or root context account is replaced by the selected register account of the first
    // main frame that has one, if any.
    if (contextAccount == null || contextAccount.getAccountType() == Account.AccountType.ROOT) {
      // no specific account was given, so see if there's an account that's appropriate to assign them to
      for (SecondaryWindow secWin : secondaryWindows) {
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

    // next, we want to import all the transactions of the same type; so we start with the first
    // one, then remove it from the list and import any other files of that type, then remove them
    // from the list, etc
    filesToImport = new ArrayList<File>(filesToImport);
    try {
      // Works on a copy, so the caller's list is left unchanged. Example: [a.qif, b.ofx, c.QIF]
      // imports a.qif and c.QIF in the first round, because extensions compare without case, and
      // then b.ofx. A file with no extension is dropped once it reaches the front.
      while (filesToImport.size() > 0) {
        ArrayList<File> filesOfSameType = new ArrayList<File>();
        File firstFile = filesToImport.get(0);
        String firstExt = StringUtils.getExtensionFromFilename(firstFile.getName().toLowerCase());
        if (firstExt == null) {
          // this isn't a recognized file type anyway
          filesToImport.remove(firstFile);
          continue;
        }
        ArrayList<String> allExtensions = new ArrayList<String>();
        for (File f : filesToImport) {
          String fileExt = StringUtils.getExtensionFromFilename(f.getName());
          if (fileExt == null) {
            // this isn't a recognized file type
            continue;
          }
          allExtensions.add(fileExt.toLowerCase());
          if (fileExt.equalsIgnoreCase(firstExt)) {
            // we can import this file with the first one, so we remove it
            filesOfSameType.add(f);
          }
        }
        for (File f : filesOfSameType) {
          filesToImport.remove(f);
        }

        // now filesOfSameType has a bunch of files to import
        for (File f : filesOfSameType) {
          importFile(f, false, contextAccount);
        }

      }
    } catch (Exception e) {
      // One exception stops all remaining files; files already imported stay imported.
      System.err.println("Import error: " + e);
      e.printStackTrace(System.err);
      showErrorMessage(getStr("file_read_error") + ": " + e);
    }

  }

  public void importFile(File fileToImport, boolean newAccountSet) {
    importFile(fileToImport, newAccountSet, null);
  }

  public boolean importFile(HttpCollector collection, Account contextAccount) {
    try {
      // The downloaded file's name alone picks the importer, and the page stream is then handed to
      // it.
      FileImportSpec spec = new FileImportSpec(collection.getFilename(), getOnlineManager().getUIProxy(null));
      FileImporter importer = FileImporter.getBestImporter(this, spec);
      if (importer == null) {
        // no matching importer found
        String importMsg = getStr("import_error_msg");
        // The {filename} and {error} placeholders in the error template are filled in.
        importMsg = StringUtils.replaceAll(importMsg, "{filename}", String.valueOf(collection.getFilename()));
        importMsg = StringUtils.replaceAll(importMsg, "{error}", getStr("unknown_file_type"));
        showErrorMessage(importMsg);
        return false;
      }
    
      doImport(importer, collection.getPageStream());
      return true;
    } catch (Exception e) {
      String importMsg = getStr("import_error_msg");
      importMsg = StringUtils.replaceAll(importMsg, "{filename}", String.valueOf(collection.getFilename()));
      importMsg = StringUtils.replaceAll(importMsg, "{error}", String.valueOf(e));
      showErrorMessage(importMsg);
      return false;
    }
  }
  
  public boolean doImport(FileImporter importer, InputStream inputStream) {
    // A null importer only beeps. Otherwise the import runs in a new ImportTask, and this method
    // returns true right after starting it, before the import ends.
    if (importer == null) {
      beep();
      return false;
    }
    new ImportTask(this, importer, inputStream).start();
    return true;
  }

  @Override
  public FileImporter getFileImporter(File fileToImport) throws Exception {
    FileImportSpec spec = new FileImportSpec(fileToImport.getName(), getOnlineManager().getUIProxy(null));
    // Transactions are not confirmed one by one, and merging follows the "gen.preprocess_dwnlds"
    // preference, off by default.
    spec.setShouldConfirmTransactions(false);
    spec.setShouldMergeTransactions(prefs.getBoolSetting("gen.preprocess_dwnlds", false));

    FileImporter importer = FileImporter.getBestImporter(this, spec);
    if (importer != null) {
      // The progress label replaces {{data_src}} with the original file name.
      String activityStr = getStr("importing_data").replace("{{data_src}}", spec.getOriginalFileName());
      importer.setStatusMonitor(getPopUpProgressMonitor(activityStr));
    }
    return importer;
  }

  public void importFile(File fileToImport, boolean newAccountSet, Account contextAccount) {
    // The extension is the text after the last dot, trimmed and upper-cased: "Backup.mdx" gives
    // "MDX", while a name with no dot, or with only a leading dot, gives "".
    String filename = fileToImport.getName();
    int lastDot = filename.lastIndexOf('.');
    String extension = (lastDot > 0 ? filename.substring(lastDot + 1) : "").trim().toUpperCase();
    boolean isExtension = false;
    // Files with a feature-module extension are installed as extensions and never imported.
    for(String knownExt : ModuleLoader.FEATURE_MODULE_EXTENSIONS) {
      if (knownExt.equalsIgnoreCase(extension)) {
        isExtension = true;
      }
    }
    if (isExtension) {
      ExtensionsWindow extWindow = new ExtensionsWindow(this);
      extWindow.installFromFile(fileToImport, ModuleLoader.guessModuleIDFromFile(fileToImport));
      return;
    }
    
    AccountBookWrapper wrapper = getCurrentAccounts();
    // With newAccountSet the current book is set aside, so the notice in finally is skipped.
    if (newAccountSet) {
      wrapper = null;
    }
    AccountBook book = wrapper == null ? null : wrapper.getBook();
    boolean importWasSuccesful = true;

    String dirName = fileToImport.getParent();
    try {
      String fPath = fileToImport.getAbsolutePath();
      fPath = fPath.toUpperCase().trim();
      // Pending register edits are saved first; if saving fails, nothing is imported.
      if (!saveCurrentAccount()) {
        return;
      }
      FileImporter importer = getFileImporter(fileToImport);
      
      // A matching importer takes priority over every name-based branch below. The input stream is
      // opened here and handed to the import task.
      if (importer != null) {
        importer.getSpec().setTargetAccount(contextAccount);
        doImport(importer, new FileInputStream(fileToImport));
      } else if (extension.equals("QUICKENDATA") && Platform.isMac()) {
        if (!saveCurrentAccount()) return;
        // Without an importer, this Mac-only branch creates a new book named after the file,
        // converts the data into it, makes it current and saves it.
        wrapper = createNewAccountBookBaseOnFilename(filename);
        if (wrapper != null) {
          prefs.setSetting("gen.data_dir", dirName);
          Qem2MdConvert.importQEMData(this, wrapper.getBook(), fileToImport);
          // load this into memory as the new account book
          getMain().setCurrentBook(wrapper);
          getMain().saveCurrentAccount();
        }
      } else if (fPath.endsWith(".moneydancearchive".toUpperCase())) {
        // open the archive
        book = null;
        // Book-type files are opened as the current file rather than imported. book is set to null
        // in these branches so the finally does not notify the old book.
        openFile(fileToImport);
      } else if (fPath.endsWith(".MD")) {
        // open additional .md files
        book = null;
        openFile(fileToImport);
      } else if (fPath.endsWith(".MONEYDANCEXML")) {
        book = null;
        openFile(fileToImport);
      } else if (fPath.endsWith(".PELNOVIA")) {
        book = null;
        openFile(fileToImport);
      } else if (fPath.endsWith(".mdinternal") && fileToImport.getParent().endsWith(".pelnovia")) {
        // open the enclosing account book folder
        book = null;
        openFile(fileToImport.getParentFile());
      } else {
        // An unknown type shows the import error template with the "unknown file type" text.
        book = null;
        showErrorMessage(getStr("import_error_msg").replace("{filename}", fileToImport.getName()).replace("{error}", getStr("unknown_file_type")));
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
      // unable to import
      String importMsg = getStr("file_read_error");
      importMsg += ": " + e;
      showErrorMessage(importMsg);
      if (Main.DEBUG) {
        System.err.println("Import error: " + e);
        e.printStackTrace(System.err);
      }
    } finally {
      if(importWasSuccesful && book!=null) {
        // notify the UI tht all the data has been replaced
        System.err.println("Imported book: "+book+" root: "+book.getRootAccount());
        // Reached only when book still holds the book that was current at the start, which happens
        // in the importer and conversion branches. In the importer branch this notice fires as
        // soon as the task has started.
        book.notifyAccountModified(book.getRootAccount());
      }
    }
  }
  
  /** shows export dialog  */
  public void exportFile(Frame parent) {
    AccountBookWrapper book = getCurrentAccounts();
    if (book == null) return;
    ExportWindow exportWindow = new ExportWindow(parent, book, this);
    exportWindow.setVisible(true);
  }

  /** creates a popup dialog that prompts for input in response to an import dialog  */
  @Override
  public String askForInput(String fieldLabel, String fieldDescription, String defaultValue, boolean isPassword) {
    JPanel p = new JPanel(new GridBagLayout());
    // A null default becomes an empty field; a password field hides the typed text.
    String defaultText = (defaultValue == null) ? "" : defaultValue;
    JTextField field = (isPassword) ? new JPasswordField(defaultText) : new JTextField(defaultText);
    int x = 0;
    // With a label the field sits in column 1, otherwise in column 0. The 244-pixel strut shares
    // the field's cell to keep it at least that wide, and the description spans every used column
    // on the next row (colspan x+1).
    if (fieldLabel != null)
      p.add(new JLabel(fieldLabel), GridC.getc(x++, 0).east());
    p.add(field, GridC.getc(x, 0).field());
    p.add(Box.createHorizontalStrut(244), GridC.getc(x, 0));
    if (fieldDescription != null)
      p.add(new JTextPanel(fieldDescription), GridC.getc(x, 1).field().colspan(x + 1));
    
    // Returns the text on OK, and null on Cancel or when the dialog is closed.
    int response = JOptionPane.showConfirmDialog(null, p, "", JOptionPane.OK_CANCEL_OPTION);
    // User clicked OK
    if (response == JOptionPane.OK_OPTION)
      return field.getText();
    // User clicked Cancel
    return null;
  }

  public boolean askQuestion(String title, String question) {
    return askQuestion((Component)null, title, question);
  }
  
  public boolean askQuestion(Component parent, String title, String question) {
    // Long questions are wrapped at spaces after about 40 characters per line. Only YES counts as
    // agreement, so closing the dialog means no.
    question = wrapLines(question);
    int result = JOptionPane.showConfirmDialog(parent,
                                               question, title,
                                               JOptionPane.YES_NO_OPTION,
                                               JOptionPane.QUESTION_MESSAGE,
                                               getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
    return result == JOptionPane.YES_OPTION;
  }

  @Override
  public boolean askQuestion(String question) {
    return askQuestion((JComponent)null, question);
  }

  public boolean askQuestion(JComponent parent, String question) {
    question = wrapLines(question);
    JOptionPane pane = new JOptionPane(question, JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_OPTION,
            getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
    // The dialog is built from the pane so the Mac adjustment can be applied before it is shown.
    JDialog dialog = PelnoviaLAF.fixForMac(pane.createDialog(parent, ""));
    dialog.setVisible(true);
    // the value is null if the dialog was closed without choosing an option
    return Integer.valueOf(JOptionPane.YES_OPTION).equals(pane.getValue());
  }

  /** updates the status line. */
  @Override
  public void setStatus(final String status, final double progress) {
    // Calls from other threads are re-posted to the event thread with the same values, and then
    // return at once.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          setStatus(status, progress);
        }
      });
      return;
    }
    // Every main frame gets the status, and so does the shutdown indicator while it exists.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        ((MainFrame)secWin).setStatus(status, progress);
      }
    }
    TaskIndicator si = shutdownWindow;
    if (si != null) {
      si.setValue(progress);
      si.setLabel(status);
    }
  }
  
  /** @return a pop-up status monitor showing the progress of the given activity  */
  public StatusMonitor getPopUpProgressMonitor(String activityLabel) {
    return getPopUpProgressMonitor(null, activityLabel);
  }
  
  public StatusMonitor getPopUpProgressMonitor(Component parentComponent, String activityLabel) {
    // Each call builds a new monitor; a null parent is passed through unchanged.
    return new PopUpStatusMonitor(parentComponent, activityLabel);
  }

  /** Displays error message dialog. */
  @Override
  public void showErrorMessage(String message)  {
    showErrorMessage(null, message);
  }

  public void showErrorMessage(Throwable error) {
    // Wraps the error's HTML text in an html block that starts with the localized word for
    // "error".
    showErrorMessage("<html>"+getStr("error")+": "+getErrorMessageHTML(error)+"\n</html>", error);
  }
  public void showErrorMessage(String errorMessage, Throwable error) {
    // The stack trace always goes to stderr; an empty message falls back to the localized "error"
    // text plus the throwable's string.
    if(error!=null) error.printStackTrace(System.err);
    if(StringUtils.isEmpty(errorMessage)) {
      showErrorMessage(null, getStr("error")+": "+error);
    } else {
      showErrorMessage(null, errorMessage);
    }
  }
  public void reportError(Throwable t) {
    reportError(getStr("general_error_msg"), t);
  }
  public void reportError(String message, Throwable error) {
    // The full trace is printed only in debug mode; a null message uses the general error text.
    if(Main.DEBUG) {
      System.err.println("Error: "+error);
      error.printStackTrace(System.err);
    }
    if(message==null) message = getStr("general_error_msg");
    showErrorMessage(null, message+": "+error);
  }

  // auto-wraps the line at spaces.  
  private String wrapLines(String message) { return wrapLines(message, 40); }
  /**
   * Counts characters since the last line break. Once more than numChars have passed, the next
   * whitespace gets a newline inserted after it. With numChars 40, a line breaks at the first
   * space after its 41st character, and a word longer than 40 characters is never split.
   */
  private String wrapLines(String message, int numChars) {
    StringBuffer msg = new StringBuffer(message);
    int charCount = 0;
    for(int idx=0; idx<msg.length(); idx++) {
      char ch = msg.charAt(idx);
      if(ch=='\n' || ch=='\r') {
        // reset, we are starting a new line
        charCount = 0;
      } else if(charCount>numChars && Character.isWhitespace(ch)) {
        // The inserted newline is the next character the loop reads, and it resets the count
        // again.
        msg.insert(idx+1, '\n');
        charCount = 0;
      } else {
        charCount++;
      }
    }
    return msg.toString();
  }

  /**
   * Displays error message dialog.
   *
   * @param    parent   the parent component for the message pane.
   * @param    message  the message to be displayed.
   */
  public void showErrorMessage(Component parent, String message) {
    // The message is placed in a JTextPanel rather than passed as a plain string.
    JOptionPane.showMessageDialog(parent, new JTextPanel(message),
           getStr("error"),
           JOptionPane.ERROR_MESSAGE);
  }

  @Override
  public void showInfoMessage(String message) {
    showInfoMessage(null, message);
  }

  /**
   * Displays info message dialog.
   *
   * @param    parent   the parent component for the message pane.
   * @param    message  the message.
   */
  public void showInfoMessage(final Component parent, final String message) {
    // Unlike showErrorMessage, this method re-posts itself to the event thread and returns at once
    // when called from another thread.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          showInfoMessage(parent, message);
        }
      });
      return;
    } else {
      JOptionPane.showMessageDialog(parent, new JTextPanel(message),
           getStr("info"),
           JOptionPane.INFORMATION_MESSAGE);
    }
  }
  
  /** displays calculator  */
  public void showCalculator(Frame parent) {
    // display the calculator
    FieldCalculator fc = new FieldCalculator(this, parent);
    // Each call builds a new calculator, then shows, raises and focuses it.
    fc.setVisible(true);
    fc.toFront();
    fc.requestFocus();
  }


  /** displays loan tool  */
  public void showLoanTools() {
    AccountBook book = getCurrentBook();
    if (book == null) {
      return;
    }
    LoanToolsWin loanWin = new LoanToolsWin(this, book);
    loanWin.setVisible(true);
  }


  public void showAddressBook(Frame parent) {
    AccountBook book = getCurrentBook();
    if (book == null) return;
    new AddressBookWin(this, book, parent).setVisible(true);
  }
  
  public void showVATConfig(Frame parent) {
    Account rootAccount = getCurrentAccount();
    if (rootAccount == null) return;
    // Only one VAT settings window at a time: it is reused while open.
    if (vatConfigWindow == null) {
      vatConfigWindow = new VATConfigWindow(this, parent, rootAccount);
      vatConfigWindow.setVisible(true);
    } else {
      vatConfigWindow.toFront();
      vatConfigWindow.requestFocus();
    }
  }
  
  public void showVATTxns(Frame parent) {
    AccountBook book = getCurrentBook();
    if (book == null) return;
    if (vatTxnsWindow == null) {
      vatTxnsWindow = new VATTxnsWindow(this, parent, book);
      vatTxnsWindow.setVisible(true);
    } else {
      vatTxnsWindow.toFront();
      vatTxnsWindow.requestFocus();
    }
  }


  /** prompts the user for a file to save to  */
  public File getFileToSave(Frame parent, String title, String defaultFile, boolean checkExists) {
    File f = null;
    // Off the Mac, a SaveFileChooser that asks about overwriting on its own is used; on the Mac, a
    // native FileDialog with no filter that starts in the home folder.
    if (!Platform.isMac()) {
      JFileChooser fwin;
      if (!StringUtils.isBlank(defaultFile)) {
        fwin = new SaveFileChooser(defaultFile);
      } else {
        fwin = new SaveFileChooser();
      }
      fwin.setFileFilter(new FileFilter() {
        @Override
        public boolean accept(File f) {
          final String name = f.getName().toLowerCase();
          return f.isDirectory() ||
                  name.endsWith(".md") || name.endsWith(".pelnovia");
        }

        @Override
        public String getDescription() {
          return getStr("md_files");
        }
      });
      if (fwin.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
        f = fwin.getSelectedFile();
        try {
          // The chosen folder becomes the new data-folder default; a file with no parent folder
          // leaves the setting unchanged.
          prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());
        }
        catch (Exception e) {
        }
      }
    } else {
      FileDialog fwin = getFileChooser(parent, title, FileDialog.SAVE, null, null);
      if (defaultFile != null && defaultFile.trim().length() > 0) {
        fwin.setFile(defaultFile);
      }
      fwin.setVisible(true);
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      if ((fileName == null) || (dirName == null))
        return null;
      f = new File(dirName, fileName);
    }
    // A cancelled Swing chooser leaves f null. With checkExists set, that null ends in the catch
    // and null is returned; without it, null is returned as is.
    try {
      if (checkExists && f.exists() && !askQuestion(getStr("file_exists_q"))) {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
    return f;
  }
  
  public void saveToBackup(SecondaryFrame attachedToFrame) {
    AccountBook currentBook = getMain().getCurrentAccountBook();
    // With no open book the method only beeps.
    if (currentBook == null) {
      beep();
      return;
    }
    // The starting folder comes from the last saved folder, then the last browsed folder, then the
    // backup location.
    final FileDialog fwin = getFileChooser(attachedToFrame,
            getStr("select_backup_file"), FileDialog.SAVE,
            new FileExtensionFilter(Arrays.asList(new String[]{".moneydancearchive"})),
            Arrays.asList(new String[]{
                    "backup.last_saved", "backup.last_browsed", "backup.location"}));
    Calendar cal = Calendar.getInstance();
    // Pads hour and minute to four digits: at 9:05 the sum is 10000 + 900 + 5 = 10905, and
    // dropping the first digit leaves "0905".
    String hhmm = String.valueOf(10000 + cal.get(Calendar.HOUR_OF_DAY)*100 + cal.get(Calendar.MINUTE)).substring(1);
    // The suggested name is the book name, the stripped date integer and the padded time, joined
    // by dashes, with the backup archive extension.
    fwin.setFile(currentBook.getName() + "-"+com.zaltaria.util.DateUtil.getStrippedDateInt()+"-" + hhmm + ".moneydancearchive");

    fwin.setVisible(true);
    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if (fileName == null || dirName == null) {
      return;
    }

    File f = new File(dirName, fileName);

    try {
      // The folder is remembered before the location check, so even a rejected location becomes
      // the next default.
      prefs.setSetting("backup.last_saved", f.getParentFile().getAbsolutePath());
      // refuse to save the backup inside the account book's own folder
      Path sf = f.getParentFile().toPath();
      // Walks every directory under the book's root folder, including the root itself. If the
      // backup's folder is one of them, the save is refused, because zipping that tree would take
      // in the file being written.
      int match = Files.walk(Paths.get(getCurrentBook().getRootFolder().getAbsolutePath())).
              filter(path -> Files.isDirectory(path)).filter(s -> sf.equals(s)).collect(Collectors.toList()).size();        
      if (match > 0) {
          showErrorMessage(getStr("backup_loc_in_root_err"));
          return;
      }
    } catch (Exception ex) {
        ex.printStackTrace(System.err);
      showErrorMessage(ex);
      return;
    }
    
    System.err.println("saving account book "+currentBook+" to backup file: "+f.getAbsolutePath());
    try {
      // The whole root folder is zipped through a stream with a 65,536-byte buffer, and close()
      // finishes the archive. Any error shows the exception and skips the completion message.
      ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(f), 65536));
      IOUtils.zipRecursively(zipOut, currentBook.getRootFolder(), null);
      zipOut.close();
    } catch (Exception e) {
      e.printStackTrace(System.err);
      showErrorMessage(e);
      return;
    }
    showInfoMessage(attachedToFrame, getStr("export_completed_message"));
  }

  // prompts ONCE for approval to overwrite the file
  private class SaveFileChooser extends JFileChooser {
    SaveFileChooser() {}
    SaveFileChooser(String defaultFolder) {
      super(defaultFolder);
    }

    @Override
    public void approveSelection() {
      // The overwrite check uses the name with ".md" added, so "book" is checked as "book.md";
      // declining keeps the chooser open.
      File file = getFileWithMDExtension(getSelectedFile());
      if (file != null && file.exists()) {
        if (!askQuestion(this, getStr("question"), getStr("file_exists_q"))) {
          return;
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
    // A new, unshown Frame serves as the parent when none is given.
    Frame dialogParent = (parent == null ? new Frame() : parent);
    AccountBookSaveDialog dialog = new AccountBookSaveDialog(dialogParent, resources,
            getIcon(getMain().getSourceInformation().getIconResource()));
    dialog.setVisible(true);
    File bookFile = dialog.getBookFile();
    // Overwriting is confirmed only when the chosen path already exists; declining returns null.
    if (bookFile != null && bookFile.exists()) {
      if (!askQuestion(dialogParent, getStr("question"), getStr("file_exists_q"))) {
        return null;
      }
    }
    return bookFile;
  }

  public File askForAccountFileToSave() {
    return askForAccountFileToSave(null);
  }

  public File askForAccountFileToSave(Frame parent) {
    String defaultDir = prefs.getSetting("gen.data_dir", null);
    Frame dialogParent = parent == null ? new Frame() : parent;
    File f = null;
    if (!Platform.isMac()) {
      JFileChooser fwin;
      if (defaultDir != null)
        fwin = new SaveFileChooser(defaultDir);
      else
        fwin = new SaveFileChooser();
      fwin.setFileFilter(new FileFilter() {
        @Override
        public boolean accept(File f) {
          final String name = f.getName().toLowerCase();
          return f.isDirectory() || name.endsWith(".md") || name.endsWith(".pelnovia") || name.endsWith(".xml");
        }
        
        @Override
        public String getDescription() {
          return getStr("md_files");
        }

      });
      // Cancel returns null before any preference is written.
      if (fwin.showSaveDialog(dialogParent) != JFileChooser.APPROVE_OPTION)
        return null;
      f = fwin.getSelectedFile();
    } else {
      FileDialog fwin = getFileChooser(dialogParent,
              getStr("choose_acct_file_title"),
              FileDialog.SAVE, 
              null, 
              Arrays.asList(new String[] {"gen.data_dir"}));
      fwin.setVisible(true);
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      if ((fileName == null) || (dirName == null))
        return null;
      f = new File(dirName, fileName);
      File modified = getFileWithMDExtension(f);
      // Compared without case, so a name typed as "Book.MD" is kept and skips the second check.
      if (!f.getAbsolutePath().equalsIgnoreCase(modified.getAbsolutePath())) {
        // need to repeat the overwrite check on our modified file name
        if (modified.exists() && !askQuestion(dialogParent,
                                              getStr("question"),
                                              getStr("file_exists_q"))) {
          return null;
        }
      }
    }
    // The chosen folder becomes the data-folder default, and then ".md" is added to the name if it
    // is missing.
    prefs.setSetting("gen.data_dir", f.getParent());
    f = getFileWithMDExtension(f);
    return f;
  }
  
  public static File getFileWithMDExtension(File file) {
    if (file == null) return null;
    // The check ignores case. "book.MD" is kept, "book" becomes "book.md", and "book.pelnovia"
    // becomes "book.pelnovia.md".
    if (!file.getAbsolutePath().toUpperCase().endsWith("." + "md".toUpperCase())) {
      file = new File(file.getParentFile(), file.getName() + ".md");
    }
    return file;
  }
  
  public void setupScreenshots() {
    // Drives four main frames through fixed views and writes a PNG of each into a fixed folder. It
    // needs an open book with at least one budget and accounts named "Checking" and "Cash on
    // Hand".
    AccountBook book = getCurrentBook();
    if(book==null) {
        System.err.println("no data set is open");
        return;
    }
    Account root = book.getRootAccount();
    Account acct = root.getAccountByName("Checking");
    
    // show the budget
    MainFrame newWin = new MainFrame(this, book);
    Budget b = (Budget) book.getBudgets().getAllBudgets().get(0);
    newWin.showEmbeddedBudget(b);
    newWin.setVisible(true);
    takeScreenshot(newWin, "/Users/exampleuser/tmp/screenshots/budget");

    
    // show the main view
    newWin = new MainFrame(this, book);
    newWin.selectAccount(root);
    newWin.setVisible(true);
    takeScreenshot(newWin, "/Users/exampleuser/tmp/screenshots/homepage");

    // show the online panel view
    newWin = new MainFrame(this, book);
    newWin.selectAccount(acct);
    newWin.setVisible(true);
    newWin.mainMenu.sendOnlineBPAction.actionPerformed(new ActionEvent(newWin, 1001, newWin.mainMenu.sendOnlineBPAction.getCommand()));
    takeScreenshot(newWin, "/Users/exampleuser/tmp/screenshots/online");

    // show the register view
    newWin = new MainFrame(this, book);
    newWin.selectAccount(root.getAccountByName("Cash on Hand"));
    newWin.setVisible(true);
    newWin.getMainPanel().getSearchField().requestFocus();
    newWin.getMainPanel().getSearchField().setText("4 st");
    newWin.getMainPanel().getSearchField().setText("4 sta");
    takeScreenshot(newWin, "/Users/exampleuser/tmp/screenshots/register");

  }
  
  private void takeScreenshot(Window windowToGrab, String filename) {
    try {
      // Captures the screen area under the window's bounds, so anything overlapping the window is
      // captured too; the name gets ".png" added, and errors are only logged.
      Rectangle screenRect = windowToGrab.getBounds();
      final BufferedImage capture = new Robot().createScreenCapture(screenRect);
      // Save as PNG
      ImageIO.write(capture, "png", new File(filename+".png"));
      System.err.println("captured screenshot: "+filename);
    } catch (Exception e) {
      System.err.println("Error capturing screenshot: "+e);
    }
  }

  /** opens account load dialog to get the file of the account to load  */
  public File askForAccountFileToLoad(Frame parent) {
    FileExtensionFilter filter = new FileExtensionFilter(Arrays.asList(new String[] {"md", "pelnovia", "xml", "moneydancexml"}));
    // One extension filter serves both the Mac dialog and the Swing chooser, and either path
    // stores the chosen folder as the data-folder default.
    if (Platform.isMac()) {
      FileDialog fwin = getFileChooser(parent,
              getStr("choose_acct_file_title"),
              FileDialog.LOAD, filter,
              Arrays.asList(new String[] {"gen.data_dir"}));
      fwin.setVisible(true);
      String fileName = fwin.getFile();
      String dirName = fwin.getDirectory();
      if ((fileName != null) && (dirName != null)) {
        prefs.setSetting("gen.data_dir", dirName);
        return new File(dirName, fileName);
      } else {
        return null;
      }
    } else {
      String defaultDir = prefs.getSetting("gen.data_dir", null);
      JFileChooser fwin;
      if (defaultDir != null)
        fwin = new JFileChooser(defaultDir);
      else
        fwin = new JFileChooser();
      fwin.setFileFilter(filter);
      if (fwin.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
        File f = fwin.getSelectedFile();
        try {
          prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());
        }catch (Exception e){}
        return f;
      } else {
        return null;
      }
    }
  }

  /** prompts the user for a passphrase to open another file  */
  @Override
  public String getPassphrase(String filename, String hint) {
    // Returns whatever passphrase the dialog holds after setVisible returns.
    PasswordDialog pd = new PasswordDialog(this, null, filename, hint);
    pd.setVisible(true);
    return pd.getPassphrase();
  }
  
  @Override
  public String getPassphrase(String hint) {
    return getPassphrase(null, hint);
  }
  
  @Override
  public SecretKeyCallback getSecretKeyCallback(AccountBookWrapper dataToOpen) {
    // Each call builds a new callback tied to the data being opened.
    return new PassphraseCallbackProxy(this, dataToOpen);
  }

  /** sets up online banking  */
  public void setupOnlineBanking(AccountDetailPanel acctPanel) {
    Account rootAccount = getCurrentAccount();
    if (rootAccount == null) return;
    Account account = acctPanel.getAccount();
    // Without a banking service the signup wizard runs; with one, the service info window opens.
    // Banking calls pass 0 here, while the bill-pay calls pass 1.
    OnlineService fi = account.getBankingFI();
    if (fi == null) {
      new OFXSignupWizard(AwtUtil.getFrame(acctPanel), this, getCurrentBook(), account, 0).doIt();
    } else {
      new OFXFIInfoWindow(this, AwtUtil.getFrame(acctPanel), getCurrentBook(), account, 0).setVisible(true);
    }
  }

  /** shows Bills Online UI  */
  public void showOnlineBills(AccountDetailPanel acctPanel) {
    Account rootAccount = getCurrentAccount();
    if (rootAccount == null) return;
    Account account = acctPanel.getAccount();
    getOnlineManager().showBillsOnline(account);
  }

  public void showOnlineMail(OnlineService svc, Account account) {
    if (account == null) return;
    getOnlineManager().showOnlineMail(svc, account);
  }

  /** shows the Online Payees window  */
  public void showOnlinePayees(AccountDetailPanel acctPanel) {
    Account rootAccount = getCurrentAccount();
    if (rootAccount == null)
      return;
    Account account = acctPanel.getAccount();
    getOnlineManager().showPayeesOnline(account);
  }

  public synchronized OnlineManager getOnlineManager() {
    // Built on demand; synchronized so that concurrent first calls share one manager.
    if (olMgr == null) {
      olMgr = new OnlineManager(this);
    }
    return olMgr;
  }

  /** sets up billpay  */
  public void setupOnlineBillpay(AccountDetailPanel acctPanel) {
    AccountBook book = getCurrentBook();
    if (book == null) return;
    Account account = acctPanel.getAccount();
    OnlineService fi = account.getBillPayFI();
    if (fi == null) {
      new OFXSignupWizard(AwtUtil.getFrame(acctPanel), this, book, account, 1).doIt();
    } else {
      new OFXFIInfoWindow(this, AwtUtil.getFrame(acctPanel), book, account, 1).setVisible(true);
    }
  }

  // to ensure we don't open two check printing windows for the same account we search the
  // open windows for one that is already printing checks for the account
  public void showPrintChecksWindow(Frame parent, Account account) {
    AccountBook book = getCurrentBook();
    if (book == null) return;
    if (account == null) {
      beep();
      return;
    }

    // search to see if the window already exists
    // it exists, just bring it to the front and return
    for (SecondaryWindow secWin : secondaryWindows) {
      // An open print window for the same account object is brought forward instead of opening
      // another.
      if ((secWin instanceof PrintChecksWindow) && ((PrintChecksWindow)secWin).getAccount() == account) {
        secWin.getWindow().toFront();
        return;
      }
    }

    // it's a new window, build the txn list first
    TxnSet toBePrinted = new TxnSet();
    TransactionSet txns = book.getTransactionSet();
    synchronized(txns) { 
      // Collects this account's transactions that still need printing, while holding the
      // transaction set's lock.
      for (AbstractTxn txn : txns.iterableTxns()) {
        if(txn.getAccount() != account) continue;
        if(!txn.needsToBePrinted())     continue; // transaction is already printed
        toBePrinted.addTxn(txn);
      }
    }

    // no checks to print?
    if (toBePrinted.getSize() <= 0) {
      showInfoMessage(getStr("no_checks_to_print"));
      return;
    }

    // An empty list was already turned away above, so the window always opens with at least one
    // check.
    AccountUtil.sortTransactions(toBePrinted, 0);
    PrintChecksWindow printChecksWin = new PrintChecksWindow(this, parent, account, toBePrinted);
    printChecksWin.setVisible(true);
  }

  /** pays bills though billpay service  */
  public void payBillsOnline(AccountDetailPanel acctPanel) {
    Account account = acctPanel.getAccount();
    // The panel's main frame is passed to the online manager as the owner window.
    getOnlineManager().payBillsOnline(account, acctPanel.getMainPanel().mainFrame);
  }
  

  /** updates the transactions in the given account if it has an online banking interface  */
  public void updateOnline(AccountDetailPanel acctPanel) {
    getOnlineManager().downloadTransactions(acctPanel.getAccount());
  }

  public void showDownloadedTxns(Account account) {
    getOnlineManager().processDownloadedTxns(account);
  }

  /** a net sync for the current data set */
  @Override
  public void doNetSync() {
    Account root = getCurrentAccount();
    if (root == null) {
      return;
    }
    // Downloads for every account under the root; does nothing when no book is open.
    getOnlineManager().downloadAllTxns(null, root);
  }
  
  /** opens the transaction search window  */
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

  /** notifies listeners that this window was added */
  private void windowAdded(SecondaryWindow win) {
    for (MDWindowListener listener : windowListeners) {
      // Each listener is called in its own try block, so one exception is logged and the rest
      // still run.
      try {
        listener.windowAdded(win);
      } catch (Exception e) {
        System.err.println("exception on window.added listener callback: ");
        e.printStackTrace(System.err);
      }
    }
  }

  /** notifies listeners that this window was removed */
  private void windowRemoved(SecondaryWindow win) {
    for (MDWindowListener listener : windowListeners) {
      try {
        listener.windowRemoved(win);
      } catch (Exception e) {
        System.err.println("exception on window.removed listener callback: ");
        e.printStackTrace(System.err);
      }
    }
  }

  /** @return a txn detail in HTML format  */
  public String getHTMLForTxn(AbstractTxn txn) {
    // A null transaction gives an empty string. The output always works from the parent
    // transaction, even when a split is passed in.
    if (txn == null) return "";
    ParentTxn ptxn = txn.getParentTxn();
    Account pacct = ptxn.getAccount();
    CurrencyType pcurr = pacct.getCurrencyType();
    // A transaction with exactly one split shows that split's account inline; with more splits,
    // each split gets its own row further down.
    SplitTxn singleSplit = (ptxn.getSplitCount() == 1) ? ptxn.getSplit(0) : null;
    // just the parent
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
    sb.append(ptxn.getStatusChar()).append("</td><td align=RIGHT>");
    long val = ptxn.getValue();
    String valStr = pcurr.formatFancy(Math.abs(val), prefs.getDecimalChar());
    // Zero or negative amounts go in the first amount column and positive ones in the second. The
    // absolute value is formatted in the parent account's currency, so -2500 appears in the first
    // column formatted as 2500.
    if (val <= 0L) {
      sb.append(valStr).append("</td><td>&nbsp;</td>");
    } else {
      sb.append("&nbsp;</td><td>").append(valStr).append("</td>");
    }
    sb.append("</tr><tr><td>");
    int taxdate = ptxn.getTaxDateInt();
    // The tax date appears only when it differs from the transaction date.
    if (taxdate != ptxn.getDateInt()) { // then show the tax date
      sb.append(dateFmt.format(taxdate)).append("</td><td>");
    } else {
      sb.append("&nbsp;").append("</td><td>");
    }
    sb.append("&nbsp;</td><td>");
    sb.append(ptxn.getMemo()).append("</td><td>");
    sb.append(ptxn.getKeywords()).append("</td><td>");
    sb.append("&nbsp;</td><td align=RIGHT>");
    // An exchange rate is shown for a single split only when it is not exactly 1.0.
    if (singleSplit != null && singleSplit.getRate() != 1.0) {
      sb.append(CurrencyUtil.getUserRate(pcurr, singleSplit.getAccount().getCurrencyType(),
              singleSplit.getRate()));
    }
    sb.append("</td></tr>");
    if (singleSplit == null) {
      for (int i = 0; i < ptxn.getSplitCount(); i++) {
        SplitTxn split = ptxn.getSplit(i);
        if (split != null) {
          Account sacct = split.getAccount();
          sb.append("<td><td></td><td>&nbsp;&nbsp;&nbsp;");
          sb.append(split.getDescription()).append("</td><td>");
          sb.append(sacct.getFullAccountName()).append("</td><td>");
          sb.append(split.getKeywords()).append("</td><td align=RIGHT>");
          // Split rows use the parent-side amount and the same column rule, and add the rate when
          // it is not 1.0.
          long sval = split.getParentAmount();
          String svalStr = pcurr.formatFancy(Math.abs(sval), prefs.getDecimalChar());
          if (sval <= 0L) { // debit
            sb.append(svalStr).append("</td><td>&nbsp;</td>");
          } else {
            sb.append("&nbsp;</td><td align=RIGHT>").append(svalStr).append("</td>");
          }
          if (split.getRate() != 1.0) {
            sb.append(CurrencyUtil.getUserRate(pcurr, sacct.getCurrencyType(),
                    split.getRate()));
          }
          sb.append("</tr>\n");
        }
      }
    }
    sb.append("</table>" + "</body></html>");
    return sb.toString();
  }

  public void showTxnXML(AbstractTxn txn, Component parent) {
    SyncRecord info = txn.getParentTxn().getSyncInfo();
    String strVal = info.toMultilineHumanReadableString();
    
    // The text area is left editable here, unlike in showRawItemDetails.
    final JTextArea xmlField = new JTextArea(10, 70);
    xmlField.setText(strVal+"\n");

    SecondaryDialog d = new SecondaryDialog(this, null, "") {
    };
    
    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JScrollPane(xmlField), GridC.getc(0,0).wxy(1.0f,1.0f).fillboth());

    d.getContentPane().add(p);
    // Both detail dialogs share the same stored size and location keys, so they open where the
    // last one was left.
    d.setRememberSizeLocationKeys("gui.txn_report_size", "gui.txn_report_location");
    d.setVisible(true);
  }

  public void showRawItemDetails(PelnoviaSyncableItem item, Component parent) {
    SyncRecord info = item.getSyncInfo();
    String strVal = info.toMultilineHumanReadableString();
    
    final JTextArea xmlField = new JTextArea(10, 70);
    xmlField.setText(strVal+"\n");
    // Read-only, unlike the transaction detail dialog above.
    xmlField.setEditable(false);

    SecondaryDialog d = new SecondaryDialog(this, null, "") {
    };
    
    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JScrollPane(xmlField), GridC.getc(0,0).wxy(1.0f,1.0f).fillboth());

    d.getContentPane().add(p);
    d.setRememberSizeLocationKeys("gui.txn_report_size", "gui.txn_report_location");
    d.setVisible(true);
  }

/**This provides a default implementation of {@link #getStr(String)} for backward
 * compatibility.  New code, and code involving PelnoviaGUI, should use the new
 * {@link #strings()} method instead, which provides typed, localized properties.
 */
  @Override
  public String getStr(String resourceKey) {
    // Looks the key up in the resources set by the most recent updateLookAndFeel.
    return resources.getString(resourceKey);
  }


  @Override
  public Image getImage(String imagePath) {
    getImages(); // ensure we have images
    return MDImages.getImage(imagePath);
  }

  @Override
  public Icon getIcon(String iconPath) {
    return getImages().getIcon(iconPath);
  }

  public void storeWindowSettings(Window win, String prefKey) {
    // Stores nothing when the key or the window is null.
    if (prefKey == null) {
      return;
    }
    if (win == null) {
      return;
    }
    if (win instanceof Frame) {
      Frame f = (Frame) win;
      // Frames record whether they are maximized. A maximized or iconified frame stores nothing
      // else, so the last normal size and position survive for the next restore.
      boolean isIconified = (f.getExtendedState() & Frame.ICONIFIED) != 0;
      boolean isMax = (f.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0;
      if (isMax) {
        prefs.setSetting("gui.is_maximized-" + prefKey, "y");
      } else {
        prefs.setSetting("gui.is_maximized-" + prefKey, "n");
      }
      if (isMax | isIconified) {
        return;
      }
    }
    Dimension dim = win.getSize();
    // Sizes of 10 pixels or less in either direction are not stored.
    if ((dim.getWidth() > 10) && (dim.getHeight() > 10)) {
      prefs.setSizeSetting("gui.winsize-" + prefKey, dim);
    }
    try {
      // The position is stored only for visible windows; a failure to read it is logged.
      if(win.isVisible()) {
        prefs.setXYSetting("gui.winloc-" + prefKey, win.getLocationOnScreen());
      }
    }catch(Exception e) {
      // catch's a problem getting a location on a non-visible window
      System.err.println("warning: attempted to get window location for non-visible window");
    }
  }

  public void adjustWindow(Window win, 
                           Component parent, 
                           Dimension prefSize,
                           String prefKey, 
                           Dimension maxSize)
  {
    // Packs first so the preferred size reflects the content. Size precedence: preferred size,
    // capped by maxSize, replaced by prefSize, replaced by a size stored under prefKey, and
    // finally cut to the screen.
    win.pack();
    Dimension prefSz = win.getPreferredSize();
    win.getMinimumSize();
    win.getLocation();
    
    // if max size specified, take it
    if(maxSize!=null) {
      prefSz.width = Math.min(prefSz.width, maxSize.width);
      prefSz.height = Math.min(prefSz.height, maxSize.height);
    }
    
    // if pref size specified, take it
    if (prefSize != null) {
      prefSz.width = prefSize.width;
      prefSz.height = prefSize.height;
    }
    
    // look for size in preferences
    if (prefKey != null) {
      prefSz = prefs.getSizeSetting(
        "gui.winsize-" + prefKey, prefSz.width, prefSz.height
      );
    }
    
    // center on the screen
    Point p = new Point(10, 10);
    Toolkit tk = Toolkit.getDefaultToolkit();
    if(tk != null) {
      Dimension ssz = tk.getScreenSize();
      prefSz.width = Math.min(ssz.width, prefSz.width);
      prefSz.height = Math.min(ssz.height, prefSz.height);
      p.x = (ssz.width-prefSz.width)/2;
      p.y = (ssz.height-prefSz.height)/2;
      // With a parent, the window is centered on the parent instead; if reading the parent's
      // position throws, the screen-centered point stays.
      if(parent!=null) {
        try {
          Point parentLoc = parent.getLocationOnScreen();
          Dimension parentSz = parent.getSize();
          if (parentLoc!=null && parentSz!=null) {
            p.x = parentLoc.x + parentSz.width / 2 - prefSz.width / 2;
            p.y = parentLoc.y + parentSz.height / 2 - prefSz.height / 2;
          }
        }
        catch (Exception e){}
      }
      // if there is no parent, look for location in preferences
      if(prefKey!=null && parent==null) {
        // A stored position is used only when there is no parent.
        p = prefs.getXYSetting("gui.winloc-" + prefKey, p.x, p.y);
      }
      // ensure that the location is on screen
      p.x = Math.min(p.x, ssz.width-prefSz.width);
      p.y = Math.min(p.y, ssz.height-prefSz.height);
    } else {
      // no toolkit?  just use the preference
      p = prefs.getXYSetting("gui.winloc-" + prefKey, 10, 10);
    }
    
    // here's the size to use
    win.setSize(new Dimension(prefSz.width, prefSz.height));
    
    // and here's the location
    win.setLocation(p);
  }
  
  /** This works only for toolbar and button bar buttons - with a transparent content area. 
   * Macs expect non-rectangular shaped buttons on toolbars.
   */
  public JButton makeToolbarButton(MDAction action) {
    // Toolbar buttons get the same styling as button-bar buttons.
    final JButton button = new JButton(action);
    applyToolbarButtonProperties(button);
    return button;
  }

  /** This works only for toolbar and button bar buttons - with a transparent content area.
   * Macs expect non-rectangular shaped buttons on toolbars. *
   */
  public JButton makeButtonBarButton(AbstractAction action) {
    final JButton button = new JButton(action);
    applyButtonBarProperties(button);
    return button;
  }

  public void applyFilterBarProperties(AbstractButton button) {
    applyFilterBarProperties(button, FlatButtonUI.FlatButtonType.BOTH);
  }

  public void applyFilterBarProperties(AbstractButton button, FlatButtonUI.FlatButtonType buttonType) {
    // Icon-only buttons (blank text) get an empty border and no fill. Buttons with text get the
    // flat UI for their position, and BOTH is also the default.
    if (StringUtils.isBlank(button.getText())) {
      button.setBorder(PelnoviaLAF.emptyBorder);
      button.setContentAreaFilled(false);
    } else {
      switch (buttonType) {
        case LEFT:
          button.setUI(PelnoviaLAF.filterBarButtonUILeft);
          break;
        case RIGHT:
          button.setUI(PelnoviaLAF.filterBarButtonUIRight);
          break;
        case MIDDLE:
          button.setUI(PelnoviaLAF.filterBarButtonUIMiddle);
          break;
        case BOTH:
        default:
          button.setUI(PelnoviaLAF.filterBarButtonUIBoth);
          break;
      }
    }
  }

  public void applyButtonBarProperties(AbstractButton button) {
    // Same blank-text rule as the filter bar; buttons with text always get the BOTH flat UI.
    if (StringUtils.isBlank(button.getText())) {
      button.setBorder(PelnoviaLAF.emptyBorder);
      button.setContentAreaFilled(false);
    } else {
      button.setUI(PelnoviaLAF.filterBarButtonUIBoth);
    }
  }

  public void applyToolbarButtonProperties(AbstractButton button) {
    applyButtonBarProperties(button);
  }
  
  public double calculateFontScale(Graphics2D printGraphics) {
    // Needs an open main frame for the screen graphics. If that graphics is a Graphics2D, the
    // horizontal scale of its transform is returned directly. Otherwise the result is the
    // print-to-screen width ratio of one test string in the print font; e.g. 720 wide on paper
    // against 480 on screen gives 1.5.
    final String TEST_STRING = 
      "ABCDEFGHIJKLMNOPQRSTUVWXYZ abcdefghijklmnopqrstuvwxyz 1234567890 ,.[]$%";
    Graphics screenGraphics = getFirstMainFrame().getGraphics();
    if (screenGraphics instanceof Graphics2D) {
      return ((Graphics2D)screenGraphics).getTransform().getScaleX();
    }
    // The print font comes from "print.font_name" and "print.font_size", defaulting to the print
    // graphics' own font name and size 10.
    String fontName = prefs.getSetting("print.font_name", printGraphics.getFont().getName());
    int fontSize = prefs.getIntSetting("print.font_size", 10);
    Font pf = new Font(fontName, Font.PLAIN, fontSize);
    FontMetrics fmPrint = printGraphics.getFontMetrics(pf);
    FontMetrics fmScreen = screenGraphics.getFontMetrics(pf);
    Rectangle2D rp = fmPrint.getStringBounds(TEST_STRING, printGraphics);
    Rectangle2D rs = fmScreen.getStringBounds(TEST_STRING, screenGraphics);
    return rp.getWidth() / rs.getWidth();
  }
}
