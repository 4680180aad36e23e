package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountBook;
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
import com.zaltaria.tiksync.SyncListener;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.MDException;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.controller.io.FileOpeningContext;
import com.pelnovia.apps.md.controller.olb.ofc.OFCConnection;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.controller.sync.SyncManager;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.gui.addressbook.AddressBookWin;
import com.pelnovia.apps.md.view.gui.budgettool.BudgetListWindow;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListDialog;
import com.pelnovia.apps.md.view.gui.extensions.ExtensionListView;
import com.pelnovia.apps.md.view.gui.help.HelpFrame;
import com.pelnovia.apps.md.view.gui.ofxsetup.OFXSignupWizard;
import com.pelnovia.apps.md.view.gui.vat.VATConfigWindow;
import com.pelnovia.apps.md.view.gui.vat.VATTxnsWindow;
import com.pelnovia.apps.md.view.gui.web.FXWebView;
import com.pelnovia.apps.md.view.gui.web.WebView;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.apps.qemconvert.Qem2MdConvert;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.awt.TIKScrollBarUI;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.util.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * The "controller" class for the Pelnovia user interface package. This is the
 * main point of entry into the user interface from the "main" Controller class.
 */

public class PelnoviaGUI extends PelnoviaUI implements PreferencesListener,
  Runnable, MDResourceProvider, SecretKeyCallback
{
  private Resources                    resources;
  private MDColors                     colors;
  private MDFonts                      fonts;
  private MDImages                     images;
  
  private MDSounds               sounds;

  private HelpFrame                    helpFrame    = null;
  private UserPreferences                    prefs;
  private PelnoviaGUI                thisObj;
  private SyncManager					syncManager;

  private Vector                       windowListeners  = new Vector();
  private Vector<SecondaryWindow>           secondaryWindows = new Vector();

  
  // Various tool windows that may be active
  private BudgetListWindow   budgetTool          = null;
  private GraphReportWindow       reportTool          = null;
  private COAWindow                       coaWin              = null;
  private COAWindow                       catWin              = null;
  private EditRemindersWindow             remindersWin        = null;
  private ShowUpcomingRemindersWindow     upcomingRemindersWin = null;
  private VATTxnsWindow                   vatTxnsWindow       = null;
  private VATConfigWindow                 vatConfigWindow     = null;
  private EditStringListDialog            txnTagsWindow       = null;
  
  private MDUndoManager                    undoManager;

  
  private OnlineManager                    olMgr;

  public static boolean             isLinux      = false;
  public static boolean             isWindows    = false;
  public static boolean             isMac        = false;
  public static boolean             isMacOSX     = false;
  public static boolean             isOS2        = false;
  public static boolean             drawMacNative= false;
  public static int                 javaVersion  = 0;
  // value to use EG as an accelerator mask for menus works on all platforms
  public static int                 ACCELERATOR_MASK = java.awt.event.ActionEvent.CTRL_MASK;
  public static String              ACCELERATOR_MASK_STR = "Ctrl";
  
  /** whether URLs are shown in the internal browser */
  public static boolean             INTERNAL_BROWSER = false;

  private boolean                   shuttingDown = false;
  
  static {
    String osName = System.getProperty( "os.name", "" );
    // The OS flags are set from the os.name substrings and do not exclude each other. A Mac OS X
    // name sets both isMac and isMacOSX.
    isWindows    = osName.indexOf("XP") >= 0 || osName.toUpperCase().indexOf("WINDOWS")>= 0;
    isMac        = osName.toUpperCase().indexOf("MAC") >= 0;
    isLinux      = osName.toUpperCase().indexOf("LINUX") >= 0;
    isMacOSX     = osName.toUpperCase().indexOf("MAC OS X") >= 0;
    isOS2        = osName.toUpperCase().indexOf("OS/2")     >= 0;
    
    // On Mac, menu accelerators use the Command key instead of Control, and the label shown to
    // users changes to match.
    if (isMac) {
        ACCELERATOR_MASK = java.awt.event.ActionEvent.META_MASK;
        ACCELERATOR_MASK_STR = "\u2318";
    }

    try {
      String thisVersion = System.getProperty( "java.version", "1.1.1" );
      String majorVer = StringUtils.stripNonNumbers( StringUtils.fieldIndex( thisVersion, '.', 0 ), '$' );
      String minorVer = StringUtils.stripNonNumbers( StringUtils.fieldIndex( thisVersion, '.', 1 ), '$' );
      String microVer = StringUtils.stripNonNumbers( StringUtils.fieldIndex( thisVersion, '.', 2 ), '$' );
      // Each version field is padded on the right with zeros to three digits and cut to three, so
      // "1.6.0" becomes "100" + "600" + "000" = 100600000. Fields are left-aligned, not
      // right-aligned.
      String versionStr = StringUtils.fillRight( majorVer, 3, '0' ).substring( 0, 3 ) +
        StringUtils.fillRight( minorVer, 3, '0' ).substring( 0, 3 ) +
        StringUtils.fillRight( microVer, 3, '0' ).substring( 0, 3 );
      // If parsing fails, javaVersion stays 0, so every later "javaVersion >=" check fails and the
      // older code paths are used.
      javaVersion = Integer.parseInt( versionStr );
    } catch (Exception e) {
      System.err.println( "Unable to parse java version string: "+ e );
    }
    
    /* register the Steel look and feel on platforms other than OS/X */
    if (!Platform.isOSX()) {
        try {
            // Registration is skipped when the class cannot be loaded. Any Throwable here is
            // ignored so that startup continues.
            if (Class.forName("javax.swing.plaf.metal.DefaultMetalTheme") != null) {
                UIManager.installLookAndFeel("Steel", "javax.swing.plaf.metal.DefaultMetalTheme");
            }
        } catch (Throwable t) {}
    }
  }

  public PelnoviaGUI( Main main ) {
    super( main );

    // Anonymous inner classes use this field to reach the GUI object.
    this.thisObj   = this;
    this.prefs     = main.getPreferences();

    colors         = MDColors.getSingleton();
    fonts          = new MDFonts( new JLabel() );
    sounds         = new MDSounds();
    images         = MDImages.getSingletonImages();
    undoManager    = new MDUndoManager( this );
    syncManager    = new SyncManager( this );
    
    // Resources and colors have to be loaded before the look and feel is applied, because
    // updateLookAndFeel reads colors and may show a localized error.
    updateResources();
    updateLookAndFeel( false );
    updateOpenFilesMenus();
    
    // when the preferences change, reapply the properties
    prefs.addListener( this );
  }
  
  public UserPreferences getPreferences() {
    return prefs;
  }


  public MDUndoManager getUndoManager() {
    return undoManager;
  }

  
  /**
   * @return an object that tracks and notifies all the colors
   * that are used throughout the Pelnovia UI
   */
  public MDColors getColors() {
    return colors;
  }
  
  
  
  /**
   * @return an object that tracks and notifies all the fonts
   * that are used throughout the Pelnovia UI
   */
  public MDFonts getFonts() {
    return fonts;
  }

  /**
   * @return an object that tracks and notifies all the images
   * that are used throughout the Pelnovia UI
   */
  public MDImages getImages() {
    return images;
  }
  
  public MDSounds getSounds() {
    return sounds;
  }

  /** 
   * turn the 3 commonly-supported LAFs into class names for the class loader
   * @param lafID input laf ID
   * @return the class name of the laf
   */
  private final String getLAFClassFromID(String lafID) {
    // A null ID or any ID other than these three gives null.
    if (lafID == null) return null;
    if (lafID.equals("metal")) {
      return "javax.swing.plaf.metal.MetalLookAndFeel";
    } else if (lafID.equals("motif")) {
      return "com.sun.java.swing.plaf.motif.MotifLookAndFeel";
    } else if (lafID.equals("windows")) {
      return "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
    }
    return null;
  }

  
  public Account getCurrentAccount() {
      return getMain().getCurrentAccount();
  }

  public AccountBook getCurrentBook() {
      return getMain().getCurrentAccountBook();
  }

  public AccountBookWrapper getCurrentAccounts() {
      return getMain().getCurrentAccounts();
  }

  
  public void preferencesUpdated() {
      
    // a preference has changed; update
    updateResources();
    updateLookAndFeel( true );
  }

  /** 
   * update LAF after colors, fonts, etc change.  Show errors to user only if requested
   * @param showErrors whether to show errors to the user 
   */
  void updateLookAndFeel( boolean showErrors ) {
      
      // update the fonts
      {
        // update the scroll bar thumb color
        TIKScrollBarUI.THUMB_COLOR = getColors().scrollThumb;
    
        // update the look-and-feel items using the active colors and fonts
        PelnoviaLAF.updateLAFItems(this);
        
        // The font size offset comes from preferences. The default 0 keeps the base sizes.
        int fontIncrement = prefs.getIntSetting("gui.font_increment", 0);
        fonts.deriveFonts(new JLabel(""), fontIncrement);
      }

      // verify that the colors are correct
      for (String propName : FOREGROUND_PROPERTIES) {
        // The current value is read and then overwritten with the preferred text color.
        UIManager.getColor(propName);
        UIManager.put( propName, getColors().defaultTextForeground );
      }
     
      // and some other weird things
      UIManager.put( "Panel.background", getColors().defaultBackground );
      UIManager.put( "OptionPane.background", getColors().defaultBackground );
      UIManager.put( "Label.foreground", getColors().defaultTextForeground );
      
      // On OS X only the color and font overrides above are applied. The look-and-feel class is
      // never changed there.
      if( Platform.isOSX() ) {
          // not available on mac; get out
          return;
      }
      
      try {
        String lfClass = UIManager.getSystemLookAndFeelClassName();
        // Non-Mac Unix systems are forced to GTK whatever the reported system look and feel is.
        if (Platform.isUnix() &&
        		!Platform.isOSX()) {
          lfClass = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
        }
        String oldLAF = UIManager.getLookAndFeel().getClass().getName();
        // The look and feel is switched only when it actually differs, which avoids a full UI
        // reset on every preference change.
        if (!lfClass.equals(oldLAF)) {
        	UIManager.setLookAndFeel(lfClass);
        }
      } catch (Exception e) {
        // Failures are silent during construction (showErrors false) and reported only when
        // preferences change.
        if( showErrors ) {
          e.printStackTrace( System.err );
          showErrorMessage( resources.getString("unable_to_set_laf") );
        }
      }
  }

  /** a list of the properties that are color-coded foreground colors */
  private static final String[] FOREGROUND_PROPERTIES = {
      "Panel.foreground",
      "Button.foreground",
      "ToggleButton.foreground",   
      "RadioButton.foreground",
      "PopupMenu.foreground",
      "Label.foreground",
      "List.foreground",
      "ComboBox.foreground",
      "CheckBox.foreground",
      "TextField.foreground",
      "PasswordField.foreground",
      "TextArea.foreground",
      "TextPane.foreground",
      "EditorPane.foreground",
      "ScrollPane.foreground",
      "TabbedPane.foreground",
      "Table.foreground",
      "TableHeader.foreground",
      "TitledBorder.foreground",
      "ToolBar.foreground",   
      "ToolTip.foreground",
      "Tree.foreground",
      "ProgressBar.foreground",
      "OptionPane.foreground",  
      "ColorChooser.foreground",
  };

  /**
   * update the locally cached copies of all the required resources
   * This should be called when the preferences are updated, since the preferences
   * let users override the current locale
   */
  private void updateResources() {
    getColors().preferencesUpdated(getPreferences());
    resources = prefs.getResources();
    // Native Mac drawing uses fixed grays. Otherwise the oval border follows the header background
    // color.
    if( drawMacNative ) {
        PelnoviaLAF.ovalBorder.setOvalColor( Color.gray, Color.lightGray  );
    }
    else {
        PelnoviaLAF.ovalBorder.setOvalColor( colors.headerBG.darker(), colors.headerBG  );
    }
  }

  private boolean suspendRefreshes = false;
  
  public boolean getSuspendRefreshes() {
    return suspendRefreshes;    
  }
  
  public void setSuspendRefresh(boolean suspend) {
    // Setting the same value again does nothing. This means the refresh notification below fires
    // only on a real transition from suspended to resumed.
    if (suspendRefreshes == suspend) return;
    suspendRefreshes = suspend;
    if (!suspendRefreshes) {
      // On resume, one modification notice is sent for the root account and one for the currency
      // table, so views catch up on everything that changed while suspended.
      AccountBook book = getCurrentBook();
      if (book != null) {
        book.notifyAccountModified(book.getRootAccount());
        book.getCurrencies().fireCurrencyTableModified();
      }      
    }
  }

  public Resources getResources() {
    return resources;
  }
  

  
  public void beep() {
      try {
          java.awt.Toolkit.getDefaultToolkit().beep();
      } catch (Throwable t) {}
  }


  /**
   * This method gets run when we are ready to go
   */

  public void go() {
    try {
        // The UI startup in run() runs on the event dispatch thread, and this call blocks until it
        // finishes.
        SwingUtilities.invokeAndWait(this);
    } catch (Throwable t) {
        t.printStackTrace(System.err);
    }
  }


  public void run() {

    // when opening/closing files, a number of window & icon events get fired.  We set this
    // global flag to prevent those events from reacting incorrectly
    this.switchingFiles = true;

    AppSource sourceInfo = getMain().getSourceInformation();
    if( sourceInfo.getLicenseWindowEnabled() &&
        !prefs.getBoolSetting( "gen.has_accpt_license", false ) ) {
      LicenseAgreementWindow law = new LicenseAgreementWindow( this, null );
      law.setVisible( true );
      // Declining the license shuts the application down. Acceptance is remembered so the prompt
      // does not appear again.
      if( law.didUserAgree() ) {
        prefs.setSetting( "gen.has_accpt_license", true );
      }
      else {
        System.err.println( "User did not agree with license." );
        exit(); 
      }
    }
    
    // show the registration window
    if( sourceInfo.getRegistrationEnabled() && 
		!prefs.getBoolSetting("gen.dont_bother_register", false) &&
		!prefs.getBoolSetting("gen.has_registered", false) ) {
      RegistrationNotificationWindow rw = new RegistrationNotificationWindow(this, prefs);
      rw.setVisible(true);
    }
    
    this.switchingFiles = false;
    
    int numMainFrames = getMainFrameCount();
    // If no main window was opened during startup, the current book's root is shown. With no book
    // open, the welcome window is shown instead.
    if (numMainFrames <=0 ) {
        Account root = getCurrentAccount();
        if (root != null) {
            selectAccount(root);
        } else {
            WelcomeWindow.showWelcomeWindow(thisObj);            
        }
    }

    // reopen the account and category lists if they were open at the last shutdown
    if( getPreferences().getBoolSetting( "gui.coa_window_isopen", false ) ) {
      showCOA();
    }
    if( getPreferences().getBoolSetting( "gui.category_window_isopen", false ) ) {
      showCategories();
    }

    // now that things have started up we may have missed some window
    // state events that we need to detect, so set window state to normal
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof JFrame) {
        final JFrame secFrame = (JFrame) secWin;
        // A frame that was iconified before startup finished is restored to normal, because its
        // state events may have been missed.
        if ((secFrame.getExtendedState() & JFrame.ICONIFIED) != 0) {
          System.err.println("un-minimizing iconified frame on startup");
          secFrame.setExtendedState(JFrame.NORMAL);
        }
      }
    }
  }

  /**
   * Update the Undo Menu in all secondary frames
   */
  public void updateUndoMenus() {
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof SecondaryFrame) {
        SecondaryFrame secFrame = (SecondaryFrame) secWin;
        secFrame.mainMenu.updateUndoMenu();
      }
    }
  }

  /**
   * Update the Open File Menu in all secondary frames
   */
  public void updateOpenFilesMenus() {
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof SecondaryFrame) {
        SecondaryFrame secFrame = (SecondaryFrame) secWin;
        secFrame.mainMenu.updateOpenFilesMenu();
      }
    }
  }
  
  
  /**
   * Open an about box to show information about this application.
   */
  
  public void showAbout() {
    new AboutWindow( this, null ).setVisible( true );
  }


  /**
   *  Check to see if it is OK to close this file
   */
  private boolean isOKToCloseFile() {
    // The first window that refuses to go away blocks the close. Windows after it are not asked.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (!secWin.goingAway()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Convert a legacy .md data file into the folder-based storage format, either
   * next to the original file or in the documents folder, as chosen by the user.
   * @param fileToImport the legacy file to convert
   * @return the wrapper for the converted data, or null if it was canceled or failed
   */
  private AccountBookWrapper maybeImportFileToInternalStorage(File fileToImport) {
      // if we have a .md file, then prompt to move it either in place (NEW) or via internal storage (LEGACY)
      final String docName = StringUtils.stripExtension(fileToImport.getName());
      {
          File docFolder = Common.getDocumentsDirectory();
          // prompt the user for what they want to do
          MigrateFileWindow.MigrationOption option = MigrateFileWindow.confirmMigrationOption(this);
          // Cancel and any unexpected option both return null without touching the file.
          if( option == MigrateFileWindow.MigrationOption.CANCELED ) {
              return null;
          }
          if( option == MigrateFileWindow.MigrationOption.REFERENCE_FILE ) {
              // for linked files, we'll use the file's directory as the parent of the .pelnovia folder.
              docFolder = fileToImport.getParentFile();
          }
          else if( option == MigrateFileWindow.MigrationOption.INGEST_DATA ) {
              // for loaded values, we'll put them in Documents
              docFolder = Common.getDocumentsDirectory();
          }
          else {
              System.err.println("Invalid option returned from MigrateFileWindow: "+ option);
              return null;
          }

          // move the files to internal storage
          docFolder = AccountBook.getUnusedFileNameWithBase(docFolder, docName);
          AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(docFolder);
          try {
            if( wrapper == null ||
                !wrapper.loadLocalStorage(getMain()) ) {
                return null;
            }
            // A book created by import starts as the master sync node.
            wrapper.setIsMasterSyncNode(true); // for new files we make this node the master seed value
            // load the data from the older file
            boolean loadedData = wrapper.loadLegacyFile(fileToImport, new FileOpeningContext(wrapper, getMain()));
            if( !loadedData ) {
                return null;
            }
            
            // archive the original file and remove it once the copy is complete
            File archivedFile = new File(Common.getArchiveDirectory(), fileToImport.getName());
            // The original is deleted only if the archive copy exists and has the same byte
            // length. Otherwise both files remain.
            IOUtils.copy(fileToImport, archivedFile);
            if( fileToImport.exists() &&
                archivedFile.exists() &&
                (fileToImport.length() == archivedFile.length()) ) {
              IOUtils.delete(fileToImport);
            }
            return wrapper;
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            JOptionPane.showMessageDialog(getFirstMainFrame(),
                                          getStr("move_internal_storage_failed"),
                                          getStr("new_file_from_import"),
                                          JOptionPane.ERROR_MESSAGE);
            // clean up if something goes wrong
            try {
              // On failure, the partly created folder is removed. Errors during this cleanup are
              // ignored.
              IOUtils.delete(docFolder);
            }
            catch (Throwable ignored) {}
            return null;
        }
      }
    }

  /**
    * Open the specified AccountBook as the current file for this window.
    */
   
   public boolean openAccountBook(AccountBookWrapper book) {
       if (book == null ) {
           return false;
       }
       // check to make sure it is ok to close this file
       if( !isOKToCloseFile() ) {
           return false;
       }

       // and open the new file
       return getMain().setCurrentBook( book );
   }

  public boolean openExternalFile( Frame parentWindow ) {
    String fileName, dirName;
    // use the standard java Pelnovia data file browser for non OS/X platforms
    String defaultDir = this.prefs.getSetting( "gen.import_dir", prefs.getSetting( "gen.data_dir", null ) );
    if (Platform.isOSX()) {
      
      // These Apple properties let the native dialog select .pelnovia folders and packages. The
      // folder property is reset to false after the dialog closes.
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
      System.setProperty("com.apple.macos.use-file-dialog-packages", "true");
      
    	FileDialog fwin = new FileDialog( (Frame) parentWindow, 
                                          getStr("choose_pelnovia_file"),
                                          FileDialog.LOAD );
        fwin.setFilenameFilter(new FilenameFilter() {
        	public boolean accept(File dir, String name) {
        		if (name == null) return false;
        		name = name.toLowerCase().trim();
        		if (name.endsWith(".md")) return true;
        		if (name.endsWith(".moneydancexml")) return true;
        		// A .pelnovia entry is accepted only if it is a folder, and a .mdinternal file
        		// only if it sits inside such a folder.
        		if (name.endsWith(".pelnovia") && new File(dir, name).isDirectory()) return true;
        		if (name.endsWith(".mdinternal") && dir.getName().endsWith(".pelnovia")) return true;
        		return false;
        	}
        });

        if( defaultDir != null ) {
          fwin.setDirectory( defaultDir );
        }
        fwin.setVisible( true );
        System.setProperty("apple.awt.fileDialogForDirectories", "false");

        fileName = fwin.getFile();
        dirName  = fwin.getDirectory();
        
        // dialog may have canceled - return false
        if ( fileName == null ||  dirName == null ) 
        	return false;
        
        return openFile(new File(dirName + fileName));
    }

    JFileChooser fwin = 
      defaultDir != null ? 
          new JFileChooser( defaultDir ) : 
            new JFileChooser();
    fwin.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    fwin.setFileFilter( new FileFilter() {
      public boolean accept(File f) {
          String name = f.getName().toLowerCase();
          return f.isDirectory() || name.endsWith(".md") ||
                 name.endsWith(".pelnovia") || name.endsWith(".xml") ||
                 name.endsWith(".pelnovia") || name.endsWith(".mdinternal");
      }
      public String getDescription() {
        return getStr("md_files");
      }
    } );
    if( fwin.showOpenDialog( parentWindow ) == JFileChooser.APPROVE_OPTION ) {
      File f = fwin.getSelectedFile();
      try {
        // A file with no parent folder would throw here, and the failure is ignored so that the
        // selected file still opens.
        prefs.setSetting( "gen.data_dir", 
                          f.getParentFile().getAbsolutePath() );
      } catch( Exception e ) {}
      return openFile(f);
    }


    
    return false;
  }

  public boolean openFile(File fileToOpen) {
    if (fileToOpen == null)
      return false;

    if( !isOKToCloseFile() ) {
      return false;
    }

    File parentFile = fileToOpen.getParentFile();
    AccountBookWrapper book = null;
    // The book type is decided by the name suffix. An unrecognized suffix leaves book null, and
    // false is returned.
    if (fileToOpen.getName().endsWith(".pelnovia") && fileToOpen.isDirectory()) {
      book = AccountBookWrapper.wrapperForFolder(fileToOpen);
    }
    else if (fileToOpen.getName().endsWith(".moneydancearchive")) {
      // The archive is unzipped next to itself and opened as a folder. The UUID reset flag marks
      // every record for new UUIDs when loaded.
      String newFile = IOUtils.openZip(fileToOpen, fileToOpen.getParent());
      book = AccountBookWrapper.wrapperForFolder(new File(newFile));
      book.setUUIDResetFlag(true);   // all UUIDs need to be reset
    }
    else if (fileToOpen.getName().endsWith(".mdinternal")) {
      // An .mdinternal file opens only through its enclosing .pelnovia folder.
      if (!(parentFile.isDirectory() && parentFile.getName().endsWith(".pelnovia"))) {
        System.err.println("Error: unable to load an internal file format without the .pelnovia folder wrapper");
        return false;
      }
      book = AccountBookWrapper.wrapperForFolder(parentFile);
    }
    else if (fileToOpen.getName().endsWith(".md")) {
      // import the file
      book = maybeImportFileToInternalStorage(fileToOpen);
    }
    else if (fileToOpen.getName().endsWith(".moneydancexml") || fileToOpen.getName().endsWith(".xml")) {
      // XML is loaded into a new folder in the documents folder; the source file stays where it is.
      File docFolder = AccountBook.getUnusedFileNameWithBase(Common.getDocumentsDirectory(),
                                                             StringUtils.stripExtension(fileToOpen.getName()));
      AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(docFolder);
      try {
        if (wrapper == null || !wrapper.loadLocalStorage(getMain())) {
          throw new Exception("Unable to load legacy data");
        }
        wrapper.setIsMasterSyncNode(true);
        if (!wrapper.loadLegacyFile(fileToOpen, new FileOpeningContext(wrapper, getMain()))) {
          throw new Exception("Unable to load legacy data");
        }
        book = wrapper;
      } catch (Exception e) {
        reportError(getStr("move_internal_storage_failed"), e);
        return false;
      }
    }
    
    boolean didOpen = false;
    if (book != null) {
      didOpen = getMain().setCurrentBook(book);
      if (didOpen) {
        // The recent-files menus are refreshed only after a successful open.
        updateOpenFilesMenus();
      }
    }
    return didOpen;
  }

  /**
   * Create a new file and open a window for the new file.
   */

  public void newFile( Frame parent ) {
      
      // If a book is open and saving it fails, no new file is created.
      if (getMain().getCurrentAccountBook() != null) {
          if( !saveCurrentAccount() ) {
              return;
          }
      }
      NewFileWizard createWin;

      createWin = new NewFileWizard( parent, this );
      createWin.doIt();
   }

  /**
   * Archive the file & create a backup in the Archive folder
   * @param parent parent frame
   */
  public void archiveFile(Frame parent) {
    AccountBookWrapper wrapper = getCurrentAccounts();
    if( wrapper == null ) {
      // nothing to archive
      return;
    }
    ArchiveWindow aw = new ArchiveWindow(this, wrapper, parent);
    aw.setVisible(true);
  }


  /**
   * Set the cursor to the wait (typically an hourglass) cursor.
   */

  public void setWaitCursor( Frame parent ) {
    try {
      parent.setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
    } catch( Exception e ) {
      if( Main.DEBUG ) {
        e.printStackTrace( System.err );
      }
    }
  }

  /**
   * Set the cursor back to the default pointer cursor.
   */

  public void setDefaultCursor( Frame parent ) {
    try {
      parent.setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
    } catch( Exception e ) {
      if( Main.DEBUG ) {
        e.printStackTrace( System.err );
      }
    }
  }

  /** 
   * save the current register
   * @return whether the current register was saved
   */
  public boolean saveCurrentAccount() {
      if( getCurrentAccount() != null ) {
          return getMain().saveCurrentAccount();
      }
      return true;
   }

  /**
   * Save the current file under a new name
   */
  
  public boolean saveCurrentAccountAs() {
    return getMain().saveCurrentAccountAs();
  }


    /**
   * Handle a request to exit.
   */
   
   public void exit() {
      getMain().shutdown();
   }
   

   /**
    * Show the dialog to edit preferences
    */
   public void showPreferences() {
     editPreferences();
   }
   
   /** flag to indicate that a dialog is active */
   private boolean editingPreferences = false;

   /**
    * Show the dialog to edit preferences
    */
   public synchronized void editPreferences() {
     // A second request while the preferences dialog is pending or open is ignored. The flag is
     // cleared in finally, so a failure in the dialog does not lock out later requests.
     if (editingPreferences) return;
     editingPreferences = true;
     SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          PreferencesWindow prefWin = new PreferencesWindow(thisObj);
          prefWin.setVisible(true);
        } finally {
          editingPreferences = false;
        }
      }
     });
   }
   
   /**
    * Display the given URL, using the internal browser, the desktop browser,
    * the platform helper or a built-in web view, whichever works first.
    */
    
    public void showInternetURL(String url) {
        if (INTERNAL_BROWSER) {
            FXWebView wv = new FXWebView();
            wv.run();
            wv.loadURL(url);
        } else {
            // The Desktop API is tried only when the packed Java version is at least 100600000,
            // that is 1.6.0. After that the platform helper is tried, then an internal web view.
            if (javaVersion >= 100600000) {
                try {
                    java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
                    return;
                } catch( Exception e ) {
                    System.err.println( "unable to open URL using java 6 API: " + e );
                }
            }
            if (getMain().getPlatformHelper().openURL(url)) return;
            
            WebView wv = new WebView(this);
            wv.openURL(url);
            wv.setVisible( true );
        }
    }
    
    public void showTxnSearch() {
      new TxnSearchWindow( this ).setVisible( true );
    }
    
    public synchronized void showAccountWebsite( AccountDetailPanel acctPanel ) {
      String url = acctPanel.getAccount().getParameter("account_url", "https://");
      if( url == null ||
          url.trim().length() <= 0 ||
          url.equalsIgnoreCase( "https://" ) ) {
            String result = (String) JOptionPane.showInputDialog(
              acctPanel, 
              getStr("new_account_url_text"), 
              getStr("new_account_url_title"), 
              JOptionPane.QUESTION_MESSAGE );
            if( result == null ||
                result.trim().length() <= 0 ) {
              // we got no new URL; return
              return;
            }
            // The entered URL is stored on the account for next time.
            acctPanel.getAccount().setParameter("account_url", result);
            url = result;
        }
        if (url != null) {
            this.showInternetURL(url);
        }        
    }


  

  /**
   * Show a window with the Pelnovia help.
   */

  public synchronized void showHelp() {
      // open the web-based user guide
      getMain().showURL(getMain().getSourceInformation().getUserGuideURL());
   }


   /**
    * browses to the support web page
    */
   public synchronized void showSupport() {
       getMain().showWebsite(getMain().getSourceInformation().getSupportURL());
   }

  /**
   * Unshow the help window.
   */

  public synchronized void unshowHelp() {
    if( helpFrame != null ) {
      try {
        helpFrame.setVisible( false );
      } catch( Exception e ) {
        if( Main.DEBUG ) {
          System.err.println( "Got exception: " + e );
          e.printStackTrace( System.err );
        }
      }
      helpFrame = null;
    }
  }
  
  
  /**
   * returns the first Pelnovia main (account-detail) window that is open
   */
  public MainFrame getFirstMainFrame() {
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        return (MainFrame) secWin;        
      }
    }
    return null;
    
  }
    

  /**
   * Select the specified account in this window. 
   */
  public boolean selectAccount(Account account) {
      return showAccount(account) != null;
  }
    
  /**
   * Show the transaction identified by the "txnid" or "tid" parameter of the given URI.
   * 
   * @param txnURI an opaque URI which can be interpreted by Pelnovia
   */
  public void showTxnFromURI(String txnURI) {
      if (txnURI == null) return; // should be a URI string pointing at the transaction
      AccountBook book = getCurrentBook();
      if (book == null) return;
      SyncRecord params = MDURLUtil.parseParams(txnURI);
      // The "txnid" parameter wins over "tid". If neither is present, nothing happens.
      String txnIDStr = params.getString("txnid", params.getStr("tid", null));
      if (txnIDStr == null) {
        return;
      }
      try {
          AbstractTxn txn = null;
          // An all-digit ID is treated as a legacy numeric ID, and anything else as a transaction
          // ID string. A parse failure is only logged.
          if (StringUtils.isAllNumber(txnIDStr)) {
            txn = book.getTransactionSet().getTxnByLegacyID(Long.parseLong(txnIDStr.trim()));
          }
          else {
            txn = book.getTransactionSet().getTxnByID(txnIDStr);            
          }
          if (txn != null) {
            showTxn(txn);
          }
      } catch (Exception e) {
          // bad parameter value
          System.err.println("Invalid transaction ID parameter in showTxnFromURI(): "+txnIDStr);
      }
  }
  
  
  /**
   * Return the SyncManager for this Pelnovia session
   */
  public SyncManager getSyncManager() {
  	return syncManager;
  }
  
  public AccountDetailPanel showAccount(Account account) {
    Account originalAccount = account;
    // Security accounts cannot be selected, so the search moves up to the first non-security
    // ancestor. A chain with no such ancestor gives null.
    while (account != null && account.getAccountType() == AccountType.SECURITY) {
      // jump up levels until we find an account that can be selected
      account = account.getParentAccount();
    }
    if (account == null) {
        return null;
    }
    
    // check for an already open window
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        MainFrame adw = (MainFrame) secWin;
        if (account.equals(adw.getSelectedAccount())) {
          adw.toFront();
          AccountDetailPanel accountPanel = adw.getAccountPanel();
          accountPanel.requestFocusInWindow();
          return accountPanel;
        }
      }
    }
    // Second pass: a frame showing a root account is reused if it can select the originally
    // requested account, which may be a security.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        MainFrame adw = (MainFrame) secWin;
        Account selAcct = adw.getSelectedAccount();
        if (selAcct != null && selAcct.getAccountType() == AccountType.ROOT) {
            // check if the originally specified account appears beneath the root account
        		if (adw.selectAccount(originalAccount)) {
              // found one that will work; reuse that frame
              adw.toFront();
              AccountDetailPanel accountPanel = adw.getAccountPanel();
              accountPanel.requestFocusInWindow();
              return accountPanel;            		  
        		}
        }
      }
    }
    
    // A new frame is opened only when no existing frame could take the account.
    MainFrame newWin = new MainFrame( this, account.getRootAccount().getBook() );
    newWin.selectAccount(originalAccount);
    newWin.setVisible( true );
    return newWin.getAccountPanel();
  }
  
  /**
   * Select the specified account in a new window. 
   */
  public void selectAccountNewWindow(Account account) {
    MainFrame newWin = new MainFrame( this, account.getRootAccount().getBook() );
    newWin.selectAccount(account);
    newWin.setVisible( true );
  }
  
  public void showTxnInNewWindow(AbstractTxn txn) {
    Account acct = txn.getAccount();
    MainFrame newWin = new MainFrame( this, acct.getRootAccount().getBook() );
    newWin.selectAccount(acct);
    newWin.setVisible( true );
    newWin.getAccountPanel().setCurrentTransaction(txn);    
  }
  

  /**
   * Open a dialog to edit the fields of the specified account.
   */
  public void editAccount(Account account) {
    editAccount(account, null);
  }
  
  public void editAccount(Account account, Component caller) {
    if (account == null) return;
    new AccountInfoWindow(this, account, AwtUtil.getFrame(caller), false).setVisible(true);
  }


  public synchronized SecondaryWindow[] getSecondaryWindows() {
    // This returns a snapshot array, so callers can iterate while windows register or unregister.
    return (SecondaryWindow[]) secondaryWindows.toArray(new SecondaryWindow[secondaryWindows.size()]);
  }

  /**
   * Close all of the secondary windows for this window. This is more
   * complicated than expected. For each of the secondary windows we
   * need to get permission for that window to be closed.
   */

  synchronized boolean closeSecondaryWindows(boolean exit) {
	int winPrefIdx = 0;
    StreamVector windowPrefs = new StreamVector();
    try {
      // While windows close for a file switch (exit false), their removal must not trigger
      // application shutdown in secondaryWindowFinished.
      switchingFiles = !exit;
      while (true) {
        if (secondaryWindows.size() <= winPrefIdx) 
        	return true;
        SecondaryWindow secWin = (SecondaryWindow) secondaryWindows.get(winPrefIdx);
        if (!secWin.getUsesDataFile()) {
          winPrefIdx++;
          continue;
        }
        if (!secWin.goAway()) {
            // we've been asked not to go yet
            break;
        }
      }
    } finally {
      // The flag is always reset, even if a window throws while closing.
      switchingFiles = false;
    }
    
    return false;
  }
  
  
  boolean closeAccountDetails() {
    if (!closeSecondaryWindows(false)) {
      return false;
    }
    
    return true;
  }

  
  /**
   * Delete the current account book completely
   */
  
  void deleteAccountBook() {
    AccountBook book = getMain().getCurrentAccountBook();
    if (book != null) {
      ConfirmDeleteDialog cdaWin = new ConfirmDeleteDialog( this, getFirstMainFrame(), book.getName(), getStr("confirm_del_acct_book_q") );
      cdaWin.setVisible( true );
      if( cdaWin.didUserConfirm()) {
        // do the delete
        if( getMain().deleteAccountBook()) {
          JOptionPane.showMessageDialog( getFirstMainFrame(),
                                         getStr("acct_book_delete_confirmation" ),
                                         getStr("information"), 
                                         JOptionPane.INFORMATION_MESSAGE,
                                         getIcon( "/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png" ) );
          if( getFirstMainFrame() != null ) {
              // reset the title of the main frame
              getFirstMainFrame().setTitle("");
              //the account tree should already be showing
          } else {
              WelcomeWindow.showWelcomeWindow(thisObj);
          }
        } else {
          JOptionPane.showMessageDialog( getFirstMainFrame(),
                                         resources.getString("acct_book_delete_failed" ),
                                         resources.getString("try_again"), 
                                         JOptionPane.ERROR_MESSAGE,
                                         getIcon( "/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png" ) );
        }
      }
    }
  }

  /**
   * Delete the specified account. If the account has any transactions, we will
   * complain to the user.
   */
  
  public boolean deleteAccount( Account account, Frame parent ) {
    if( account == null ) {
      return( false );
    }
    // The root account can never be deleted.
    if (account.getAccountType() == AccountType.ROOT) {
      showErrorMessage(getStr("cant_delete_root_acct"));
      return false;
    }
    int numMainFrames = 0;
    // Frames showing this account jump back to the root. Cancelling that jump aborts the delete.
    // numMainFrames counts only the frames not showing the account.
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        MainFrame	win = (MainFrame) secWin;
        // if any main frames have this selected, jump them back to the top level
        if (win.getSelectedAccount() == account) {
          if (!win.selectAccount(account.getRootAccount())) {
            // could not deselect this account - means someone hit "CANCEL"
            return false;
          }
        }
        else {
          numMainFrames++;
        }
      }
    }
    
    // see if it has any transactions
    boolean emptyAccount = true;
    int     accountNum = account.getAccountNum();
    TransactionSet	txns = account.getBook().getTransactionSet();
    // The transaction set is locked while it is scanned, so other threads cannot change it
    // mid-scan. A transaction in the account or any sub-account marks it as in use.
    synchronized (txns) {
    	for (AbstractTxn txn : txns.iterableTxns()) {
    		if (txn.getAccount() == account) {
    			emptyAccount = false;
    			break;
    		}
    		if (txn.getAccount().isDescendantOf(account)) {
    			emptyAccount = false;
    			break;
    		}
    	}
      for (AbstractTxn txn : txns.iterableTxns()) {
        if (txn.getAccount() == account) {
          emptyAccount = false;
          break;
        }
        if (txn.getAccount().isDescendantOf(account)) {
          emptyAccount = false;
          break;
        }
      }      
    }

    if (emptyAccount) {
      // ensure that there aren't any associated reminders for this account
      for (Reminder rmdr : account.getBook().getReminders().getAllReminders()) {
        // Transaction reminders whose main account or any split touches the account or a
        // sub-account also mark it as in use.
        if (rmdr.getReminderType() == Reminder.Type.TRANSACTION) {
          ParentTxn txn = rmdr.getTransaction();
          if (txn.getAccount().isDescendantOf(account)) {
            emptyAccount = false;
            break;            
          }
          for (int i=0;i<txn.getSplitCount();i++) {
            if (txn.getSplit(i).getAccount().isDescendantOf(account)) {
              emptyAccount = false;
              break;            
            }
          }
        }          
      }
    }    
    
    // An unused account gets a simple yes/no prompt. An account in use needs the stronger
    // confirm-delete dialog.
    if (emptyAccount) {
      String question = getStr("confirm_delete_acct") + "\n  " + account.getFullAccountName();
      int result = JOptionPane.showConfirmDialog(
        null, 
        question, 
        getStr("delete")+ ": " + account, 
        JOptionPane.YES_NO_OPTION, 
        JOptionPane.QUESTION_MESSAGE,
        getIcon( "/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png" ) );
      // In Swing, YES_OPTION and OK_OPTION have the same value, so "Yes" passes this check.
      if (result != JOptionPane.OK_OPTION) {
        return false;
      }      	
    } else {
      ConfirmDeleteDialog cdaWin = new ConfirmDeleteDialog( this, parent, account.getFullAccountName(), getStr("confirm_del_acct_q") );
      cdaWin.setVisible( true );
      if( !cdaWin.didUserConfirm()) {
        // did not confirm the delete
        return( false );
      }
    }

    ArrayList<PelnoviaSyncableItem> itemsToDelete = new ArrayList<PelnoviaSyncableItem>();

    // remove references to budget items
    AccountBook book = account.getBook();
    // Budget items that point at the account, either directly or as the transfer account, are
    // queued for deletion with it.
    for (Budget budget : book.getBudgets().getAllBudgets()) {
      for (BudgetItem item : budget.getAllItems()) {
        if (item.getAccount() == account || item.getTransferAccount() == account) {
          itemsToDelete.add(item);      
        }
      }
    }
    
    // When no other main frame is left, the root is shown before the delete so that no window
    // remains on the removed account.
    if (numMainFrames <= 0) {
      // switch away from the main panel and show the root account
      // since this account will be gone
      showAccount(book.getRootAccount());
    }

    // Every other reference is collected into the same list, and the whole list is deleted through
    // the undo manager as one undoable step.
    AccountUtil.findAllReferencesToAccount(itemsToDelete, account);
    getUndoManager().deleteItems(itemsToDelete.toArray(new PelnoviaSyncableItem[itemsToDelete.size()]));
    
    return( true );
  }

  /**
   * deletes account regardless of use
   * @param acct account to delete
   */
  public void deleteAccountAndAllReferences(Account acct) {
    AccountBook book = acct.getBook();
    // Balance recalculation is turned off during the bulk removal, and the previous setting is
    // restored in finally even on error.
    boolean recalcB = book.getRecalcBalances();
    try {
        book.setRecalcBalances(false);
        // first, delete any sub-accounts
        while (acct.getSubAccountCount() > 0) {
          deleteAccountAndAllReferences(acct.getSubAccount(0));
        }
        // remove all the transactions which reference this account
        TransactionSet transactionSet = book.getTransactionSet();

        TxnSet acctTxns = transactionSet.getTransactionsForAccount(acct);
        // The loop runs backwards, because removing parent transactions shrinks the account's
        // transaction list.
        for (int i=acctTxns.getSize()-1;i>=0;i--) {
          AbstractTxn atxn = acctTxns.getTxnAt(i);
          transactionSet.removeTxn(atxn.getParentTxn());
        }
        // remove any reminders that reference this account
        ReminderSet reminderSet = book.getReminders();
        for (Reminder r : reminderSet.getAllReminders()) {
          if (r.getReminderType() == Reminder.Type.TRANSACTION) {
            ParentTxn ptxn = r.getTransaction();
            // Transaction reminders are removed if the account is their main account or a transfer
            // target.
            if (ptxn.getAccount() == acct || ptxn.isTransferTo(acct)) {
              reminderSet.removeReminder(r);
            }
          }    
        }
        // delete the account itself
        acct.deleteItem();
    } finally {
        book.setRecalcBalances(recalcB);
        System.gc();        
    }
  }

  public void createAccount( Account defaultParent, Component caller ) {
    createAccount(defaultParent, null, caller);
  }

  public void createAccount(Account defaultParent, Account.AccountType[] newAccountTypes, Component caller) {
    CreateAccountWizard caw = new CreateAccountWizard(AwtUtil.getFrame(caller), defaultParent, this, newAccountTypes);
    caw.setVisible(true);
  }

  public void registerSecondaryWindow( SecondaryWindow secondaryWin ) {
    // Registering the same window twice is ignored, so listeners are notified once.
    if( !secondaryWindows.contains( secondaryWin ) ) {
      secondaryWindows.addElement( secondaryWin );
      windowAdded( secondaryWin );
    }
  }
  
  public void secondaryWindowFinished( SecondaryWindow secondaryWin ) {

    // This is computed before removal. Only closing a main frame or chart-of-accounts window can
    // end the application.
    boolean possibleShutdown = secondaryWin instanceof MainFrame || secondaryWin instanceof COAWindow;

    if( secondaryWindows.contains( secondaryWin ) ) {
      secondaryWindows.removeElement( secondaryWin );
      windowRemoved( secondaryWin );
    }
    // Closed tool windows clear their cached reference, so the next "show" call creates a new one
    // instead of raising a disposed window.
    if( secondaryWin == budgetTool ) {
      budgetTool = null;
    }
    if( secondaryWin == coaWin ) {
      coaWin = null;
    }
    if( secondaryWin == catWin ) {
      catWin = null;
    }
    if( secondaryWin == remindersWin ) {
      remindersWin = null;
    }
    if( secondaryWin == upcomingRemindersWin ) {
      upcomingRemindersWin = null;
    }
    if( secondaryWin == reportTool ) {
      reportTool = null;
    }
    if( secondaryWin == vatConfigWindow ) {
      vatConfigWindow = null;
    }
    if( secondaryWin == vatTxnsWindow ) {
      vatTxnsWindow = null;
    }
    if( secondaryWin == txnTagsWindow ) {
      txnTagsWindow = null;
    }

    int numMainFrames = getMainFrameCount();
    
    // The application exits only when the last main frame is gone, no file switch is in progress,
    // and the closed window was one that can end a session.
    if (numMainFrames <= 0 && !this.switchingFiles && possibleShutdown ) {
        // main frames is 0, which means we've been closed
        
        // if we got here, it means a main window was closed & not replaced...
        // in other words, a normal shutdown
        
        // save any unsaved work
        this.saveCurrentAccount(); // handles saving dirty accounts, or not

        // close the current file
        getMain().setCurrentBook( null );

        System.err.println( "Exiting Pelnovia normally" );
        exit();
    }

  }
  
  public int getMainFrameCount() {
    int numMainFrames = 0;
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        numMainFrames++;
      }            
    }
    return numMainFrames;
  }

  public JFrame getTopLevelFrame() {
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        return (MainFrame) secWin;
      }      
    }
    return null;
  }

  public void showBudgetTool(String restOfURI) {
    showBudgetTool();
  }

  public void showBudget(String budgetKey) {
    Account root = getCurrentAccount();
    if (root == null) return;
    MainFrame newWin = new MainFrame( this, root.getBook() );
    newWin.showEmbeddedBudget(budgetKey);
    newWin.setVisible( true );
  }

  public void showBudget(Budget budget) {
    // This assumes a main frame is open. getFirstMainFrame() returns null otherwise.
    getFirstMainFrame().showEmbeddedBudget(budget);
  }

  /**
   * Show the list of budgets, or bring it to the front if it is already open.
   */
  
  public synchronized void showBudgetTool() {
      AccountBook book = getCurrentBook();
      if( book == null ) {
          showErrorMessage( getStr("no_file_opened_error" ) );
          return;
      }
      if( budgetTool != null ) {
          budgetTool.toFront();
          budgetTool.requestFocus();
      }
      else {
        budgetTool = new BudgetListWindow(this, null, book);
        budgetTool.setVisible( true );
      }
    }
  
  
  public void showMainView() {
    Account root = getCurrentAccount();
    if (root != null) {
        this.selectAccount(root);
    }
  }

  
  public void showCOA(String coaURI) {
    showCOA();
  }

  /**
   * Show the current available reports.
   */
  
  public synchronized void showReports() {
    showReports( null );
  }
  
  public synchronized void showReports(Frame parent) {
    AccountBook book = getCurrentBook();
    // Reports need a book whose root has at least one sub-account.
    if( book == null ||
        book.getRootAccount().getSubAccountCount() <= 0 ) {
      // nothing to report on. Yell @ the user
      showErrorMessage( getStr("nothing_to_report" ) );
      return;
    }
    if (reportTool == null) {
      reportTool = new GraphReportWindow(book, this, parent);
      reportTool.setVisible( true );
    }
    else {
      reportTool.toFront();
      reportTool.requestFocus();
    }
    return;

  }

  
  public void showReport(ReportSpec info) {
    GraphReportGenerator.showReport(info, this);
  }

  public void showOtherSideOfTxn(AbstractTxn txn) {
    if (txn == null) return;
    ParentTxn parent = txn.getParentTxn();
    
    if (txn instanceof SplitTxn) {
      // find the split that comes after the specified txn
      int thisTxnIdx = -1;
      // The next split after the given one that is not in a security account is shown. If none
      // follows, the parent transaction is shown.
      for (int i=0;i<parent.getSplitCount();i++) {
        if (parent.getSplit(i) == txn) {
          thisTxnIdx = i;
          break;
        }
      }
      int idx = thisTxnIdx + 1;
      while (idx < parent.getSplitCount()) {
        AbstractTxn txnToShow = parent.getSplit(idx++);
        if (txnToShow.getAccount().getAccountType() == AccountType.SECURITY) continue;
        // if here, we have a match
        showTxn(txnToShow);
        return;
      }
      // if here, we reached the end. switch to the parent transaction.
      showTxn(parent);  
    }
    else {
      // parent split.  Jump to something other than a SECURITY account
      int idx = 0;
      while (idx < parent.getSplitCount()) {
        AbstractTxn txnToShow = parent.getSplit(idx++);
        if (txnToShow.getAccount().getAccountType() == AccountType.SECURITY) continue;
        // if here, we have the first match
        showTxn(txnToShow);
        return;
      }
    }
  }

  public void displayReferenceObject(Object reference) {
    if (reference instanceof AbstractTxn) {    	
      showTxn(((AbstractTxn) reference).getParentTxn());
    } else if (reference instanceof Account) {
      selectAccountNewWindow((Account) reference);
    } else if (reference instanceof CurrencyType) {
      editCurrency((CurrencyType) reference);
    }
  }
  
  /**
   * Open an edit currency dialog to edit the currency or security, whichever applies.
   * 
   * @param curr the currency to edit
   */
  public void editCurrency(CurrencyType curr) {
    editCurrency(curr, null);
  }
  
  public void editCurrency(CurrencyType curr, Component ownerComponent) {
    // The base currency is edited in a dialog. Any other currency or security opens its price
    // history instead.
    if (curr.getTable().getBaseType() == curr) {
      CurrInfoPanel cip = new CurrInfoPanel( getMain(), curr );
      String winTitleKey = "edit_currency_win_title";
      if (curr.getCurrencyType() != CurrencyType.Type.CURRENCY) {
        winTitleKey = "sec_edit_security";
      }
      // 3 = OK and Cancel buttons
      if( 2 == GenericDialog.showDialog( getStr(winTitleKey), cip, 
                  3, AwtUtil.getFrame(ownerComponent), resources ) ) {
        // the user canceled
        return;
      }
      cip.saveCurrency();
    } else {
      // edit the security history instead
      new CurrHistoryWindow(curr.getTable(), curr, this, AwtUtil.getFrame(ownerComponent)).setVisible(true);
    }
  }


  /**
   * Show a specified transaction.
   * 1. First open the account details to the account.
   * 2. Then position to the transaction.
   */
  public void showTxn(AbstractTxn txn) {

    if( txn == null ) {
      // don't do null transactions
      return;
    }
    
    // This relies on showAccount() finding a non-security ancestor. A null panel here would throw.
    AccountDetailPanel acctPanel = showAccount(txn.getAccount());
    acctPanel.setCurrentTransaction(txn);
  }
  
  /**
   * Move the specified transaction to another account
   */
  public void moveTransaction(AbstractTxn txn, Component callingUI) {
  }

  public void showImportUI(String importURI, Account contextAccount) {
    SyncRecord params = MDURLUtil.parseParams(importURI);
    String file = params.getStr("file", null);
    if (file == null || file.trim().length() < 0) {
      System.err.println("no file specified in 'file' parameter of import file URI");
      return;
    }
    importFile(new File(file));
  }

  public void importFile(String fileURI) {
    importFile(new File(fileURI));
  }
  
  /**
   * Runs the bundled Jython console script through the application's Python interpreter.
   */
  public void showPythonConsole() {
    getMain().getPythonInterpreter().execfile(getClass().getResourceAsStream("/python/jythonconsole/console.py"), "python/jythonconsole/console.py");
  }
  
  /**
   * Runs dataFileOpened() on the event dispatch thread and keeps its result.
   */
 
  private class DataFileOpener implements Runnable {
    boolean       result;
    Account     account;

    DataFileOpener( Account acct ) {
      account  = acct;
    }
    
    public void run() {
      result = dataFileOpened( account );      
    }

  }
  
  /**
   * Tell us the data file has been updated and thus all the UI components
   * based on this data file should be closed and a new window opened 
   * and selected on the specified account.
   */
  public boolean dataFileOpened(Account account) {
    // Called off the event dispatch thread, this re-runs itself there, blocks until done, and
    // returns false if interrupted or if the call failed.
    if( !SwingUtilities.isEventDispatchThread() ) {
      DataFileOpener dfo = new DataFileOpener( account );
      try {
        SwingUtilities.invokeAndWait(dfo);
      }
      catch (InterruptedException ie) {
        ie.printStackTrace();
        return false;
      }
      catch (InvocationTargetException e) {
        e.printStackTrace();
        return false;
      }
      return dfo.result;
    }
    // Undo history from the previous book is discarded, and online state is rebuilt lazily by
    // getOnlineManager().
    undoManager.discardAllEdits();
    // clear any online utilities
    olMgr = null;

    // Windows from the old file must all agree to close before the new one is shown. A refusal
    // keeps the old windows.
    if (!closeSecondaryWindows(false)) {
      // we were asked to stay!
      return false;
    }

    if (account == null) {
      return false;
    }

    // merge downloaded transactions stored by older builds
    if (account.getIntParameter("internal.last_build_num", 0) < 700) {
      getOnlineManager().mergeOldDownloadedTxns(account);
      account.setParameter("internal.last_build_num", 1530);
    }

    // create a new main window
    MainFrame mf = new MainFrame( this, account.getRootAccount().getBook() );
    // Refreshes are suspended while incoming sync updates apply and resumed afterwards, which
    // triggers a single refresh. The status bar reports each phase.
    account.getBook().getSyncer().addSyncListener(new SyncListener() {
		public void willProcessIncomingUpdates() {
			setSuspendRefresh(true);
            PelnoviaGUI.this.setStatus(getStr("receiving_sync_data"), -1);
		}
		public void didProcessIncomingUpdates() {
			setSuspendRefresh(false);
            PelnoviaGUI.this.setStatus(getStr("received_sync_data"), -1);
		} 	
    });
    if (mf.selectAccount(account)) {
      mf.setVisible( true );
      return true;
    }
    return false;
  }

  public boolean doShutdown(boolean saveWorkspace) {
    // The open or closed state of the account and category lists is recorded before closing, so
    // run() can reopen them next launch.
    if (saveWorkspace) {
      prefs.setSetting("gui.coa_window_isopen", coaWin != null);
      prefs.setSetting("gui.category_window_isopen", catWin != null);
    }
    boolean allWindowsClosed = false;
    // shuttingDown is true only during the close, and reset in finally.
    shuttingDown = true;
    try {
      allWindowsClosed = closeSecondaryWindows(true);
    } finally {
      shuttingDown = false;
    }
    return allWindowsClosed;
  }
  
  //=========================================================================
  // Edit Currencies Here.
  //=========================================================================   
  
  /**
   * Edit the current list of currencies for this file.
   */
  
  public void editCurrencies( Frame parent ) {
    AccountBook book = getCurrentBook();
    if( book != null ) {
      EditCurrencyWindow editCWin = new EditCurrencyWindow( parent, book.getCurrencies(), resources, this.getMain(), this );
      editCWin.setVisible( true );
    } 
    else {
      showErrorMessage( getStr("no_file_opened_error" ) );
    }
  }
  
  
  //=========================================================================
  // Edit Securities Here.
  //=========================================================================   
  
  /**
   * Edit the current list of securities for this file.
   */
  
  public void editSecurities( Frame parent ) {
    AccountBook book = getCurrentBook();
    if( book != null ) {
      EditSecuritiesWindow editWin = new EditSecuritiesWindow( parent, book.getCurrencies(), resources, this.getMain(), this );
      editWin.setVisible( true );
    } else {
    showErrorMessage( resources.getString("no_file_opened_error" ) );
    }
  }
  
  /**
   * Show the reminders window.
   */
  public void showReminders() {
    showReminders(null);
  }
  
  public void showReminders(Frame parent) {  
    AccountBook book = getCurrentBook();
    if (book == null) return;
    if( remindersWin != null ) {
      remindersWin.toFront();
      remindersWin.requestFocus();
    } else {
      remindersWin = new EditRemindersWindow( parent, book, this );
      remindersWin.setVisible( true );
    }
  }
  

  public File showRestoreFromBackupOptions(AccountBook book) {
    RestoreBackupWindow rbw = new RestoreBackupWindow(this, book);
    if( !rbw.backupsExist() ) {
      // we don't have anything to display
      return null;
    }
    rbw.setVisible( true );
    return rbw.getSelectedFile();
  }
  

  /**
   * Show the upcoming reminders window.
   */
  
  public void showUpcomingReminders() {
    showUpcomingReminders(null);
  }

  public void showUpcomingReminders(Frame parent) {
    AccountBook currentBook = getCurrentBook();
    if (currentBook == null) return;
    // A new upcoming-reminders window is created on every call, and any earlier one is not reused.
    upcomingRemindersWin = new ShowUpcomingRemindersWindow( parent, currentBook, this );
    upcomingRemindersWin.setVisible( true );
  }
  

  public void showCOA() {
    if( coaWin != null ) {
      coaWin.toFront();
      coaWin.requestFocus();
    } else {
      Account currentAccount = getCurrentAccount();
      if (currentAccount == null) return;
      AcctFilter coaAcctSearch = new AcctFilter() {
        public boolean matches(Account acct) {
          if (acct == null) return false;
          // The account list shows everything except the root, expense and income accounts. Those
          // go to the category list.
          switch (acct.getAccountType()) {
          case ROOT:
          case EXPENSE:
          case INCOME:
            return false;
          }
          return true;
        }
        public String format(Account acct) {
          return acct.getIndentedName();
        }
      };
      AccountType[] newAcctTypes = new AccountType[] {AccountType.BANK, AccountType.CREDIT_CARD, AccountType.INVESTMENT, AccountType.ASSET, AccountType.LIABILITY, AccountType.LOAN};
      // The "gui.coa_window_" prefix keeps this window's saved geometry apart from the category
      // list's.
      coaWin = new COAWindow(this, currentAccount, coaAcctSearch, newAcctTypes, "gui.coa_window_", true);
      coaWin.setTitle(getStr("acct_list"));
      coaWin.setVisible( true );
    }
  }
  
  public void showCategories( String categoriesURI )
  {
	// TODO: Implement params
	showCategories();
  }
  
  public void showCategories() {
    if( catWin != null ) {
      catWin.toFront();
      catWin.requestFocus();
    } else {
      Account currentAccount = getCurrentAccount();
      if (currentAccount == null) return;
      AcctFilter catAcctSearch = new AcctFilter() {
        public boolean matches(Account acct) {
          if (acct == null) return false;
          switch (acct.getAccountType()) {
          case EXPENSE:
          case INCOME:
            return true;
          }
          return false;
        }
        public String format(Account acct) {
          return acct.getIndentedName();
        }
      };
      AccountType[] newAcctTypes = new AccountType[] {AccountType.EXPENSE, AccountType.INCOME};
      catWin = new COAWindow(this, currentAccount, catAcctSearch, newAcctTypes, "gui.cat_window_", true);
      catWin.setTitle(getStr("category_list"));
      catWin.setVisible( true );
    }
  }
  

  /**
   * Open a window to translate currencies.
   */
  
  public void translateCurrencies( Frame parent ) {
    AccountBook book = getCurrentBook();
    if (book != null ) {
      new TranslateCurrencyWindow(parent, book.getCurrencies(), this).setVisible( true );
    } else {
      showErrorMessage(getStr("no_file_opened_error" ) );
    }
  }

  
  //==========================================================================
  // I/O stuff here.
  //==========================================================================
   
  /**
    * Select a file and then import it.
    */
   
  public void importFile( Frame parent ) {
    // With no book open, the import creates a new book.
    importFile(parent, getMain().getCurrentAccountBook() == null);
  }
  
  public void importFile( Frame parent, boolean newAccountSet ) {
    FileDialog fwin;
    String winTitle = getStr("choose_import_file")+" (OFX, QFX, QIF, moneydancearchive)";
    fwin = new FileDialog( parent, winTitle, FileDialog.LOAD );
    fwin.setFilenameFilter(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          if (name == null) return false;
          name = name.toUpperCase().trim();
          return name.endsWith(".OFC") ||
          name.endsWith(".QMTF") ||
          name.endsWith(".MD") ||
          name.endsWith(".moneydancearchive".toUpperCase()) ||
          name.endsWith(".OFX") ||
          name.endsWith(".QFX") ||
          name.endsWith(".QIF") ||
          (name.endsWith(".QUICKENDATA") && isMac);
        }
      });
    String defaultDir = prefs.getSetting( "gen.import_dir", prefs.getSetting( "gen.data_dir", null ) );
    if( defaultDir != null ) {
      fwin.setDirectory( defaultDir );
    }
    fwin.setVisible( true );

    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if (fileName != null && dirName != null) {
      File f = new File( dirName + fileName );
        // A missing or unreadable file is reported, and no import is attempted.
        if(!f.exists() || !f.canRead()) {
          showErrorMessage( getStr("unable_to_read_file") + ": " + f.getAbsolutePath() );
        } else {
          importFile(f, newAccountSet);
        }
    }
  }
  
  public void importFile(File fileToImport) {
    importFile(fileToImport, false);
  }
  
  /**
   * Creates a new, empty book named after the given file and makes it the
   * current book, so that the file can be imported into it.
   *
   * @param file the file whose name is used for the new book
   * @return the new book, or null if it could not be created
   */

  private AccountBook createAndLoadNewAccountBookBaseOnFile(File file) throws IOException {
    final String baseName = StringUtils.stripExtension(file.getName());

    // The new book folder uses the file's base name made unique in the default container, for
    // example "bank.qif" becomes "bank" or an unused variant of it.
    File docFolder = AccountBook.getUnusedFileNameWithBase(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, baseName);
    
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(docFolder);

    // A failed folder creation or load removes the folder and returns null. Callers then import
    // with a null book.
    if( wrapper == null ) {
      // we hit a problem
        JOptionPane.showMessageDialog(getFirstMainFrame(),
                                      getStr("move_internal_storage_failed"),
                                      getStr("new_file_from_import"),
                                      JOptionPane.ERROR_MESSAGE);
        // clean up if something goes wrong
        try {
          IOUtils.delete(docFolder);
        }
                            catch (Throwable ignored) {}
      return null;
    }

    try {
      wrapper.loadLocalStorage(this);
    } catch (Exception ex) {
      ex.printStackTrace(System.err);
      JOptionPane.showMessageDialog(getFirstMainFrame(),
                                    getStr("move_internal_storage_failed"),
                                    getStr("new_file_from_import"),
                                    JOptionPane.ERROR_MESSAGE);
      // clean up if something goes wrong
      try {
        IOUtils.delete(docFolder);
                  }
                  catch (Throwable ignored) {}
      return null;
    }
    // The empty book is given default accounts in the localized default currency, made current,
    // and saved before import.
    wrapper.getBook().initializeNewEmptyAccounts(getStr("default_currency"));
    getMain().setCurrentBook(wrapper);
    getMain().saveCurrentAccount();
    return wrapper.getBook();
  }

  public void importFiles(List<File> filesToImport) {
    importFiles(filesToImport, false);
  }

  /**
   * Import all the passed list of files. this one preferred to importFile(...) so namely it allows import of multiple
   * qifs into one file!
   *
   * @param filesToImport a list of files to import
   * @param newAccountSet if false, the book used will be based on the file to import. Not all kinds of files
   *                      require this.
   */
  public void importFiles(List<File> filesToImport, boolean newAccountSet) {
    AccountBook book = getMain().getCurrentAccountBook();

    try {
      while(filesToImport.size() > 0) {
        ArrayList<File> filesOfSameType = new ArrayList<File>();
        File firstFile = filesToImport.get(0);

        // A file without an extension is dropped from the list and skipped.
        String firstExt = StringUtils.getExtensionFromFilename(firstFile.getName().toLowerCase());
        if(firstExt == null) {
          filesToImport.remove(firstFile);
          continue;
        }

        // now that we have the first, get all others that are of the same extension
        for (File f : filesToImport) {
          String fileExt = StringUtils.getExtensionFromFilename(f.getName());
          if (fileExt == null) {
            continue;
          }
          if (fileExt.equalsIgnoreCase(firstExt)) {
            filesOfSameType.add(f);
          }
        }
        // remove each one from the filesToImport so they don't come up again
        for (File f : filesOfSameType) {
          filesToImport.remove(f);
        }
        // All QIF files of a group go into one import window and one book. Other types are
        // imported one at a time.
        if (firstExt.equalsIgnoreCase("QIF")) {
          if (book == null) {
            // A new book is created only once, for the first QIF group, and reused afterwards.
            book = createAndLoadNewAccountBookBaseOnFile(firstFile);
          }

          // the import will take files list now and only have this update in one place
          ImportWindow importWindow = new ImportWindow(getFirstMainFrame(), book, this);
          importWindow.setFiles(filesOfSameType);
          importWindow.setVisible(true);
        } else {
          for (File f : filesOfSameType) {
            importFile(f, false);
          }
        }
      } // while
    } catch (Exception e) {
      System.err.println("Import error: "+e);
      e.printStackTrace(System.err);
      showErrorMessage(getStr("file_read_error")+": "+e);
    }
  }

  /**
   * Import a single file. If there is no account book currently open, a new
   * one is created for the imported data where needed.
   */
  public void importFile(File fileToImport, boolean newAccountSet) {

    String filename = fileToImport.getName();
    int lastDot = filename.lastIndexOf('.');
    // The extension is the text after the last dot, in upper case. A leading dot only, as in
    // ".qif", gives "". For example "Data.qif" gives "QIF".
    String extension = (lastDot > 0 ? 
        filename.substring(lastDot+1) : 
          "").trim().toUpperCase();

    boolean isExtension = false;
    for (String knownExt : ModuleLoader.FEATURE_MODULE_EXTENSIONS) {
      if (knownExt.equalsIgnoreCase(extension)) isExtension=true;
    } 


    // Extension module files are installed as extensions rather than imported as data.
    if (isExtension) {
      ExtensionListView extList = new ExtensionListView(this);
      String fileNameNoExt = ModuleLoader.guessModuleIDFromFile(fileToImport);
      extList.installFromFile(fileToImport, ModuleLoader.guessModuleIDFromFile(fileToImport));
      return;
    }

    AccountBook book = getMain().getCurrentAccountBook();
    // newAccountSet forces a fresh book, even when one is open.
    if (newAccountSet) {
      book = null;
    }
    boolean importWasSuccesful = true;

    String dirName = fileToImport.getParent();

    try {
      // do the import
      String fPath = fileToImport.getAbsolutePath();
      fPath = fPath.toUpperCase().trim();

      if( extension.equals("QIF") || extension.equals("QMTF")) {
        if (book == null) {
          book = createAndLoadNewAccountBookBaseOnFile(fileToImport);
        }
        ImportWindow importWindow = new ImportWindow(getFirstMainFrame(), book, this);
        importWindow.setFile(fileToImport.getAbsolutePath());
        importWindow.setVisible(true);
        importWasSuccesful = importWindow.importSuccesful();

      } else if (extension.equals("OFX") || extension.equals("QFX")) {

        if (book == null) {
          book = createAndLoadNewAccountBookBaseOnFile(fileToImport);
        }

        // import OFX data
        prefs.setSetting("gen.data_dir", dirName);
        // The OFX branch returns here, so the final root-modified notice is sent only through
        // finally.
        new OFXConnection(null, getOnlineManager().getDefaultUIProxy()).processDownloadedOFX(new FileInputStream(fileToImport));
        return;

      } else if (extension.equals("OFC")) {

        if (book == null) {
          book = createAndLoadNewAccountBookBaseOnFile(fileToImport);
        }

        prefs.setSetting("gen.data_dir", dirName);
        new OFCConnection(getOnlineManager().getDefaultUIProxy()).processDownloadedOFC(new FileInputStream(fileToImport));

      } else if (extension.equals("QUICKENDATA") && isMac) {
        // A Quicken data import first saves the current book and always creates a new one.
        if( !saveCurrentAccount() ) {
          return;
        }
        book = createAndLoadNewAccountBookBaseOnFile(fileToImport);
        prefs.setSetting("gen.data_dir", dirName);
        Qem2MdConvert.importQEMData(this, book, fileToImport);

      } else if (fPath.endsWith(".moneydancearchive".toUpperCase())) {
        // Book files are opened rather than imported. book is set to null so finally sends no
        // notice.
        book = null; // don't need to call setCurrentBook() - that happens in openFile(..)
        openFile(fileToImport);

      } else if (fPath.endsWith(".MD")) {
        book = null; // don't need to call setCurrentBook() - that happens in openFile(..)

        // special case.. just open this file instead with the normal logic
        openFile(fileToImport);
      } else if (fPath.endsWith(".MONEYDANCEXML")) {
        book = null; // don't need to call setCurrentBook() - that happens in openFile(..)
        openFile(fileToImport);
      } else if (fPath.endsWith(".PELNOVIA")) {
        book = null;
        openFile(fileToImport);
      } else if (fPath.endsWith(".MDINTERNAL") && fileToImport.getParent().endsWith(".pelnovia")) {
        book = null;
        openFile(fileToImport.getParentFile());
      }
    } catch (Exception e) {
      e.printStackTrace(System.err);
      // show the user a readable message while still printing the error to the console
      String errorStr = getStr("file_read_error") +": "+ e;
      showErrorMessage(errorStr);
      if (Main.DEBUG) {
        System.err.println("Import error: "+ e);
        e.printStackTrace(System.err);
      }
    } finally {
      // The root is notified only when a book exists and the import window did not report failure.
      if (importWasSuccesful && book != null) {
        System.err.println("Imported book: "+book+" root: "+book.getRootAccount());
        book.notifyAccountModified(book.getRootAccount());
      }
    }
  }
  

  /**
   * Open up a file dialog and read Open Financial Exchange (OFX) data from
   * it.
   */
  
  public void importOFXFile( Frame parent ) {	  
    AccountBook book = getCurrentBook();
    if( book == null ){
      beep();
      return;
    }
    FileDialog fwin = new FileDialog( parent, getStr("choose_ofx_file_title" ), FileDialog.LOAD );
    fwin.setFilenameFilter(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          if (name == null) return false;
          name = name.toUpperCase().trim();
          return name.endsWith(".OFX") ||
          name.endsWith(".QFX");
        }
      });
    String defaultDir = prefs.getSetting( "gen.data_dir", null );
    if( defaultDir != null ) {
      fwin.setDirectory( defaultDir );
    }
    fwin.setVisible( true );

    String fileName = fwin.getFile();
    String dirName  = fwin.getDirectory();
    if (fileName != null && dirName != null) {
      prefs.setSetting( "gen.data_dir", dirName );
      try {
        File f = new File( dirName + fileName );
        if(!f.exists() || !f.canRead()) {
          showErrorMessage( getStr("unable_to_read_file") + ": " + f.getAbsolutePath() );
        } else {
          new OFXConnection(null, getOnlineManager().getDefaultUIProxy()).processDownloadedOFX(new FileInputStream(f));
        }
      } catch( Exception e ) {
        showErrorMessage( getStr("file_read_error") + ": " + e );
        if( Main.DEBUG ) {
          System.err.println( "OFX Import error: " + e );
          e.printStackTrace( System.err );
        }
      } finally {
        // The root is notified even when the read failed, so views redraw.
        book.notifyAccountModified(book.getRootAccount());
      }
    }
  }

  public void importOFCFile( Frame parent ) {	  
    AccountBook book = getCurrentBook();
    if( book == null ){
      beep();
      return;
    }
    FileDialog fwin = new FileDialog( parent, getStr("choose_file" ), FileDialog.LOAD );
    fwin.setFilenameFilter(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          if (name == null) return false;
          name = name.toUpperCase().trim();
          return name.endsWith(".OFC");
        }
      });
    String defaultDir = prefs.getSetting( "gen.data_dir", null );
    if( defaultDir != null ) {
      fwin.setDirectory( defaultDir );
    }
    fwin.setVisible( true );

    String fileName = fwin.getFile();
    String dirName  = fwin.getDirectory();
    if (fileName != null && dirName != null) {
      prefs.setSetting( "gen.data_dir", dirName );
      try {
        File f = new File( dirName + fileName );
        if(!f.exists() || !f.canRead()) {
          showErrorMessage( getStr("unable_to_read_file") + ": " + f.getAbsolutePath() );
        } else {
          new OFCConnection(getOnlineManager().getDefaultUIProxy()).processDownloadedOFC(new FileInputStream(f));
        }
      } catch( Exception e ) {
        showErrorMessage( getStr("file_read_error") + ": " + e );
        if( Main.DEBUG ) {
          System.err.println( "OFC Import error: " + e );
          e.printStackTrace( System.err );
        }
      } finally {
        book.notifyAccountModified(book.getRootAccount());
      }
    }
  }

  
  /**
   * Export the current data set.
   */
  
  public void exportFile( Frame parent ) {
    AccountBookWrapper book = getCurrentAccounts();
    if( book == null ) {
        return;
    }
    ExportWindow exportWindow = new ExportWindow( parent, book, this );
    exportWindow.setVisible( true );
  }

  
  //=========================================================
  // Textual alerts go here.
  //=========================================================
  
  /**
   * Ask a question with a simple yes/no result. This shows a yes/no dialog with
   * the specified title and question.
   *
   * @param  title      Title of the window.
   * @param  question   Text of the question.
   * @return            If the person pressed the "Yes" button true is returned.
   */
    
   public boolean askQuestion( String title, String question ) {
      return askQuestion(null, title, question);
   }
   
   /**
    * Ask a question with a simple yes/no result. This shows a yes/no dialog with
    * the specified title and question.
    *
    * @param  parent     parent for the dialog
    * @param  title      Title of the window.
    * @param  question   Text of the question.
    * @return            If the person pressed the "Yes" button true is returned.
    */
      
    public boolean askQuestion( Component parent, String title, String question ) {
      question = wrapLines( question );
      int result = JOptionPane.showConfirmDialog( 
            parent,
                                                  question, 
                                                  title, 
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE, 
                                                  getIcon( "/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png" ) );
      // A Yes answer maps to OK_OPTION, the same value as YES_OPTION.
      return( result == JOptionPane.OK_OPTION );
    }


  /**
   * Ask a question with a simple yes/no result. This shows a yes/no dialog with
   * the specified question.
   *
   * @param  question   Text of the question.
   * @return            If the person pressed the "Yes" button true is returned.
   */
    
   public boolean askQuestion( String question ) {
       return askQuestion( (JComponent) null, question );
   }
   

  /**
   * Ask a question with a simple yes/no result. This shows a yes/no dialog with
   * the specified question.
   *
   * @param  parent     parent for the dialog
   * @param  question   Text of the question.
   * @return            If the person pressed the "Yes" button true is returned.
   */
    
   public boolean askQuestion( JComponent parent, String question ) {
      question = wrapLines( question );
      int result = JOptionPane.showConfirmDialog( 
                                                  parent,
                                                  question, 
                                                  "", 
                                                  JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.QUESTION_MESSAGE, 
                                                  getIcon( "/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png" ) );
      return( result == JOptionPane.OK_OPTION );
   }

  /**
   * Set the status to the specified string in every main window.
   */

  public void setStatus( final String status, final double progress ) {
	  // Calls from other threads are re-posted to the event dispatch thread and return at once.
	  // The update itself always runs there.
	  if (!SwingUtilities.isEventDispatchThread()) {
	    SwingUtilities.invokeLater(new Runnable() {
	      public void run() { setStatus(status, progress); }
	    });
	    return;
	  }
    for (SecondaryWindow secWin : secondaryWindows) {
      if (secWin instanceof MainFrame) {
        MainFrame mf = (MainFrame)secWin;
        mf.setStatus(status, progress);
      }
    }
  }
  

  /**
   * Show an error message.
   */
   
  public void showErrorMessage( String message ) {
    showErrorMessage(null, message);
  }
  
  /**
   * Show an error message based on the type of error received
   */
  public void showErrorMessage(Throwable error) {
    showErrorMessage(getStr("error") + ": " + getStringForError(error), error);
  }
  
  public String getStringForError(Throwable error) {
     // Application exceptions use their localized description. Otherwise the localized message,
     // the plain message, then toString() are tried, skipping empty ones.
     if (error instanceof MDException) {
       return ((MDException) error).getDescription(resources);
     }
     else {
         String messageStr = error.getLocalizedMessage();
         if (StringUtils.isEmpty(messageStr)) {
           messageStr = error.getMessage();
         }
         if (StringUtils.isEmpty(messageStr)) {
           messageStr = String.valueOf(error);
         }
         return messageStr;         
     }     
  }
  
  /**
   * Show an error message. Log the error to the console if an error is provided
   */
  public void showErrorMessage(String errorMessage, Throwable error) {
      if (error != null) {
          error.printStackTrace(System.err);
      }
      // With an empty message, the error's toString() is shown after the "error" label.
      if (StringUtils.isEmpty(errorMessage)) {
          showErrorMessage(null, getStr("error") + ": " + error);
      } else {
          showErrorMessage(null, errorMessage);
      }
  }

  /**
   * Call this method when an unexpected error occurs
   * @param t the throwable to report
   */
  public void reportError(Throwable t) {
    reportError(getStr("general_error_msg"), t);
  }
  
  /**
   * Call this method when an unexpected error occurs
   * @param message custom error message
   * @param error the throwable to report. 
   */
  public void reportError(String message, Throwable error) {
      // The stack trace is printed only in debug mode. The dialog appears in every case.
      if (Main.DEBUG) {
          System.err.println("Error: "+error);
          error.printStackTrace( System.err );
      }
      if (message == null) {
          message = getStr("general_error_msg");
      }
      showErrorMessage(null, message + ": " + error);
  }

  
  /** wraps lines after every 40 chars */
  private String wrapLines( String _message ) {
    return wrapLines(_message, 40);
  }
  
  private String wrapLines(String _message, int numChars) {
    StringBuffer msg = new StringBuffer( _message );
    char ch;
    int sawChars = 0;
    // A newline is inserted after the first whitespace once more than numChars characters have
    // been seen on the current line. Existing line breaks reset the count.
    for( int idx=0;idx<msg.length();idx++ ) {
      ch = msg.charAt( idx );
      if( ch == '\n' || ch == '\r' ) {
        sawChars = 0;
      } else {
        if( sawChars > numChars && Character.isWhitespace( ch ) ) {
          msg.insert( idx + 1, '\n' );
          sawChars = 0;
        } else {
          sawChars++;
        }
      }
    }
    return msg.toString();
  }  
  

  
  /**
   * Show an error message to a specified parent frame.
   */
  
  public void showErrorMessage( Component parent, String message ) {
    JOptionPane.showMessageDialog( parent, 
                                   new JTextPanel( message ), 
                                   getStr("error"), 
                                   JOptionPane.ERROR_MESSAGE );
  }

  /**
   * Show a simple information message.
   */

  public void showInfoMessage( String message ) {
    showInfoMessage(null, message);
  }

  /**
   * Show a simple information message.
   */

  public void showInfoMessage( Component parent, String message ) {
    JOptionPane.showMessageDialog( parent, 
                                   new JTextPanel( message ), 
                                   getStr("info"), 
                                   JOptionPane.INFORMATION_MESSAGE );
  }

    //======================================================================
    // Utility Stuff
    //======================================================================

    /**
     * Open up the Field Calculator window.
     */
    
    public void showCalculator( Frame parent ) {
        FieldCalculator fc = new FieldCalculator( this, parent );
        fc.setVisible( true );
        fc.toFront();
        fc.requestFocus();

    }
  
  
    public void showLoanTools() {
        AccountBook book = getCurrentBook();
        if (book == null) return;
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
    
    
        /**
         * Present the user with a Save File dialog to get a filename, and return
         * that file to the caller.
         *
         * @param parent       the parent frame for the dialog
         * @param title        The title (or null) to use for the dialog
         * @param defaultFile  The default file name (or null)
         * @param checkExists  If true, check to see if file already exists and ask user if they want to 
         *                     overwrite.
         */
        
        public File getFileToSave( Frame parent, String title, String defaultFile, boolean checkExists ) {
            
            File f = null;
            // Non-Mac systems use a Swing chooser that confirms overwrites itself. Mac uses the
            // native dialog.
            if( !isMac ) {
              JFileChooser fwin;
              if (!StringUtils.isBlank(defaultFile)) {
                fwin = new SaveFileChooser(defaultFile);
              } else {
                fwin = new SaveFileChooser();
              }
              fwin.setFileFilter( new FileFilter() {
                public boolean accept(File f) {
                  String name = f.getName().toLowerCase();
                  return f.isDirectory() || name.endsWith(".md") || 
                  name.endsWith(".pelnovia");
                }
                public String getDescription() {
                  return getStr("md_files");
                }
              } );
              if( fwin.showSaveDialog( parent ) == JFileChooser.APPROVE_OPTION ) {
                f = fwin.getSelectedFile();
                try {
                prefs.setSetting( "gen.data_dir", 
                                  f.getParentFile().getAbsolutePath() );
                } catch( Exception e ) {}
              }
            }
            else {
              FileDialog fwin = new FileDialog( parent, title, FileDialog.SAVE );
              if( defaultFile != null && defaultFile.trim().length() > 0 ) {
                  fwin.setFile( defaultFile );
              }
              fwin.setVisible( true );
              String fileName = fwin.getFile();
              String dirName = fwin.getDirectory();
              if (fileName == null || dirName == null) return null;
              f = new File(dirName, fileName);
            }
            // Without checkExists the file is returned as is. Otherwise an existing file is
            // returned only if the user agrees to overwrite it.
            try {
              if (!checkExists) {
                // jump out if we don't need to test for existance
                return f;
              }
              else if( !f.exists() ) {
                  return f;
              }
              else if( this.askQuestion( getStr("file_exists_q") ) ) {
                  return f;
              }
              else {
                  return null;
              }
            } catch( Exception e ) {
              return null;
            }
        }
    
    /**
     * Save the current account book into a backup archive file.
     */
    
    public void saveToBackup(final SecondaryFrame attachedToFrame) {
        AccountBook currentBook = getMain().getCurrentAccountBook();
        if (currentBook == null) {
            beep(); return;
        }
        ZoneId zoneId = ZoneId.systemDefault();
        ZonedDateTime zonedDateTime = ZonedDateTime.now(zoneId);     //Current date and time in the systems default timezone
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-dd-MM-HH.mm");
        String date = formatter.format(zonedDateTime);
        // The dialog starts in the saved backup location when one is set.
        String defaultDir = prefs.getSetting( "backup.location", null );
        
            FileDialog fwin = new FileDialog( attachedToFrame, 
                                              resources.getString("select_backup_file" ), 
                                              FileDialog.SAVE );
            if( defaultDir != null ) {
                fwin.setDirectory( defaultDir );
            }
            // The suggested name is the book name, a timestamp and the archive extension.
            fwin.setFile( currentBook.getName() + "." + date + "." + "moneydancearchive" );
            fwin.setFilenameFilter(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return (name != null && name.toLowerCase().endsWith(".moneydancearchive" ));
                }
            });
            fwin.setVisible( true );

            String fileName = fwin.getFile();
            String dirName = fwin.getDirectory();
            if (fileName == null || dirName == null) return;

          File f = new File(dirName, fileName);
            
          // ensure we're not saving inside the book's own folder
          try {
            // Every folder inside the book's root folder is walked. A backup target inside the
            // book would be zipped into itself, so it is refused.
            Path sf = f.getParentFile().toPath(); 
            int match = Files.walk(Paths.get(getCurrentBook().getRootFolder().getAbsolutePath()))
                  .filter(path -> Files.isDirectory(path)).filter(s -> sf.equals(s)).collect(Collectors.toList()).size();
            if (match > 0) {
              showErrorMessage(getStr("backup_loc_in_root_err"));
              return;
            }
          } catch (Exception e) {
            e.printStackTrace(System.err);
            showErrorMessage(e);
            return;
          }

          System.err.println("saving account book "+ currentBook +" to backup file: "+ f.getAbsolutePath());

          try {
            // The whole book folder is zipped into the chosen archive.
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(f));
            IOUtils.zipRecursively(zipOut, currentBook.getRootFolder(), null);
            zipOut.close();
          }
          catch(Exception _e) {
            _e.printStackTrace(System.err);
            showErrorMessage(_e);
            return;
          }

          showInfoMessage(attachedToFrame, getStr("export_completed_message"));
        }

            // file chooser that asks before overwriting an existing file with the ".md" extension
            private class SaveFileChooser extends JFileChooser {

                SaveFileChooser() {
                    super();
                }

                SaveFileChooser(String defaultFolder) {
                    super(defaultFolder);
                }

                public void approveSelection() {
                    // The overwrite check is made against the name with ".md" appended, because
                    // that is the file actually written.
                    File file = getFileWithMDExtension(getSelectedFile());
                    if (file != null && file.exists()) {
                        if (!askQuestion(this, getStr("question"), getStr("file_exists_q"))) {
                            return;
                        }
                    }
                    super.approveSelection();
                }
            }    
    

    public File askForAccountBookNameToSave() {
        return askForAccountBookNameToSave( null );
    }

    
    public File askForAccountBookNameToSave( Frame parent ) {

        // With no parent, a hidden Frame is created to own the dialog.
        Frame dialogParent = parent == null ?
                new Frame() :
                parent;

        AccountBookSaveDialog dialog = new AccountBookSaveDialog( dialogParent, resources, getIcon(getMain().getSourceInformation().getIconResource()) );
        dialog.setVisible( true );

        File bookFile = dialog.getBookFile();
        if( bookFile != null ) {
            if( bookFile.exists()) {
                //  the file exists; confirm overwriting it
                if (!askQuestion(dialogParent, getStr("question"), getStr("file_exists_q"))) {
                    return null;
                }
            }
        }

        return bookFile;
    }    
    
    /**
     * Present the user with a FileChooser and have them select a Pelnovia
     * file to save to
     * 
     * @return the selected file
     */    
    public File askForAccountFileToSave() {
    	return askForAccountFileToSave( null );
    }
    
    /**
     * Present the user with a FileChooser and have them select a Pelnovia
     * file to save to
     * @param parent the parent frame, or null
     * 
     * @return the selected file
     */    
    public File askForAccountFileToSave( Frame parent ) {
        String defaultDir = prefs.getSetting( "gen.data_dir", null );
        File f = null;
        Frame dialogParent = parent == null ?
    	        new Frame() :
    	        parent;
        
        if( !isMac ) {
            JFileChooser fwin;
            if( defaultDir != null ) {
                fwin = new SaveFileChooser(defaultDir);
            } else {
                fwin = new SaveFileChooser();
            }
            fwin.setFileFilter( new FileFilter() {
                public boolean accept(File f) {
                    String name = f.getName().toLowerCase();
                    return f.isDirectory() || name.endsWith(".md") || 
                          name.endsWith(".pelnovia") || name.endsWith(".xml");
                }
                public String getDescription() {
                    return getStr("md_files");
                }
            } );
            if( fwin.showSaveDialog( dialogParent ) == JFileChooser.APPROVE_OPTION ) {
                f = fwin.getSelectedFile();
            } else return null;
        }
        else {
            FileDialog fwin = new FileDialog( dialogParent, resources.getString("choose_acct_file_title" ), FileDialog.SAVE );
            if( defaultDir != null ) {
                fwin.setDirectory( defaultDir );
            }
            fwin.setVisible( true );
            String fileName = fwin.getFile();
            String dirName = fwin.getDirectory();
            if (fileName == null || dirName == null) return null;
            f = new File(dirName, fileName);
            // if the file name does not have the .md extension
            File modified = getFileWithMDExtension(f);
            // The overwrite question is asked only when ".md" was appended, since the native
            // dialog already confirmed the name as typed.
            if( !f.getAbsolutePath().equalsIgnoreCase(modified.getAbsolutePath()) ) {
                //  check if the file exists
                if( modified.exists() ) {
                    if( !askQuestion( dialogParent, getStr("question"), getStr("file_exists_q") ) ) {
                        return null;
                    }
                }
            }
        }
		
        // The chosen folder is remembered before ".md" is added to the name.
        prefs.setSetting( "gen.data_dir", f.getParent() );
        f = getFileWithMDExtension( f );

        return f;
    }    
    
    public static File getFileWithMDExtension(File file) {
    	if (file == null) return null;
    	// The suffix check ignores case. "budget" becomes "budget.md", and "x.MD" is kept
    	// unchanged.
    	if (!file.getAbsolutePath().toUpperCase().endsWith("." + "md".toUpperCase())) {
    		return new File(file.getParentFile(), file.getName() + "." + "md");    			
    	}
    	return file;
    }
    
    /**
     * Populate a window to take screenshots of it.
     */
    public void setupScreenshots() {
        
        // open the account book
        
        AccountBook book = getCurrentBook();
        if (book == null) {
            System.err.println("no data set is open");
            return;
        }
        
        Account root = book.getRootAccount();
        // This expects sample accounts with these names and at least one budget. A missing budget
        // would throw on get(0).
        Account acct = root.getAccountByName("Checking");
        
        // set one pelnovia window to show the budget
        MainFrame newWin = new MainFrame( this, book );
        Budget b = (Budget) book.getBudgets().getAllBudgets().get(0);
        newWin.showEmbeddedBudget(b);
        newWin.setVisible( true );
        takeScreenshot(newWin, "/Users/devuser/tmp/screenshots/budget");
        
        // set one pelnovia window to show the overall account view
        
        newWin = new MainFrame( this, book );
        newWin.selectAccount(root);
        newWin.setVisible( true );
        takeScreenshot(newWin, "/Users/devuser/tmp/screenshots/homepage");
        
        // set up one pelnovia window to show the online transactions pane
        
        newWin = new MainFrame( this, book );
        newWin.selectAccount(acct);
        newWin.setVisible(true);
        // show the online bill pay
        newWin.mainMenu.sendOnlineBPAction.actionPerformed(new ActionEvent(newWin, ActionEvent.ACTION_PERFORMED, newWin.mainMenu.sendOnlineBPAction.getCommand()));
        takeScreenshot(newWin, "/Users/devuser/tmp/screenshots/online");
        
        // set up another pelnovia window to show the register
        
        newWin = new MainFrame( this, book );
        newWin.selectAccount(root.getAccountByName("Cash on Hand"));
        newWin.setVisible( true );
        newWin.getMainPanel().getSearchField().requestFocus();
        newWin.getMainPanel().getSearchField().setText("4 st");
        newWin.getMainPanel().getSearchField().setText("4 sta");
        takeScreenshot(newWin, "/Users/devuser/tmp/screenshots/register");
   }
    
    private void takeScreenshot(java.awt.Window windowToGrab, String filename)
    {
        try {
            java.awt.Rectangle screenRect = windowToGrab.getBounds();
            // Only the window's on-screen rectangle is captured, so the window must be visible and
            // not covered.
            java.awt.image.BufferedImage capture = new java.awt.Robot().createScreenCapture(screenRect);
            javax.imageio.ImageIO.write(capture, "png", new java.io.File(filename+".png"));
            System.err.println("captured screenshot: " + filename);
        }
        catch ( Exception e ) {
            System.err.println("Error capturing screenshot: " + e);
        }
    }
  
    /**
    * Open a FileChooser and get user to select a Pelnovia file.
    * 
    * @return the selected file
    */
    
    public File askForAccountFileToLoad( Frame parent ) {
      String defaultDir = prefs.getSetting( "gen.data_dir", null );
      
      if (isMacOSX) {
        FileDialog fwin = new FileDialog( parent, resources.getString("choose_acct_file_title"), FileDialog.LOAD );
        fwin.setFilenameFilter(new FilenameFilter() {
          public boolean accept(File dir, String name) {
            return name != null &&
              (name.toLowerCase().endsWith(".md")
              || name.toLowerCase().endsWith(".pelnovia")
              || name.toLowerCase().endsWith(".xml"));
          }
        });
        if( defaultDir != null ) {
          fwin.setDirectory( defaultDir );
        }
        fwin.setVisible( true );
        String fileName = fwin.getFile();
        String dirName = fwin.getDirectory();
        if (fileName != null && dirName != null) {
          prefs.setSetting( "gen.data_dir", dirName );
          return new File(dirName, fileName);
        }
        return null;
      }

      JFileChooser jfwin;
      if( defaultDir != null ) {
        jfwin = new JFileChooser( defaultDir );
      } else {
        jfwin = new JFileChooser();
      }
      jfwin.setFileFilter( new FileFilter() {
        public boolean accept(File f) {
          String name = f.getName().toLowerCase();
          return f.isDirectory() || name.endsWith(".md") || 
          name.endsWith(".pelnovia") || name.endsWith(".xml");
        }
        public String getDescription() {
          return getStr("md_files");
        }
      } );
      if( jfwin.showOpenDialog( parent ) == JFileChooser.APPROVE_OPTION ) {
        File f = jfwin.getSelectedFile();
        try {
          prefs.setSetting( "gen.data_dir", 
                            f.getParentFile().getAbsolutePath() );
        } catch( Exception e ) {}
        return f;
      } else {
        return null;
      }

    }

  public String getPassphrase(String filename, String hint) {
	  PasswordDialog pd = new PasswordDialog(this, null, filename, hint);
	  pd.setVisible(true);
          return pd.getPassphrase();
  }

  public String getPassphrase(String hint) {
    return getPassphrase(null, hint);
  }

  //======================================================================================
  // Online Banking Stuff
  //======================================================================================
  
  /**
   * Start the online banking signup for the account shown in the given panel,
   * or show the connection info if the account is already set up.
   * 
   * @param acctPanel the current selected registry tab from which setup has been initiated
   */
  
  public void setupOnlineBanking( AccountDetailPanel acctPanel ) {
	Account rootAccount = getCurrentAccount();
    if (rootAccount == null) return;
    Account account = acctPanel.getAccount();
    OnlineService fi = account.getBankingFI();
    // 0 = banking service
    if (fi == null) {
      new OFXSignupWizard(AwtUtil.getFrame(acctPanel), this, getCurrentBook(), account, 0).doIt();
    } else {
      new OFXFIInfoWindow(this, AwtUtil.getFrame(acctPanel), getCurrentBook(), account, 0 ).setVisible( true );
    }
  }

  /**
   * Show the scheduled payments tab for this FI, if relevant.
   */

  public void showOnlineBills( AccountDetailPanel acctPanel ) {
    Account rootAccount = getCurrentAccount();
    if (rootAccount == null) return;
    Account account = acctPanel.getAccount();
    getOnlineManager().showBillsOnline(account);
  }

  /**
   * view online mail for an account.
   * @param svc the service providing online mail
   */
  public void showOnlineMail( OnlineService svc, Account account ) {
  	if (account == null) return;
  	getOnlineManager().showOnlineMail(svc, account);
  }


  /**
   * Show the online payees for this FI, if relevant.
   */

  public void showOnlinePayees( AccountDetailPanel acctPanel ) {
    Account rootAccount = getCurrentAccount();
    if (rootAccount == null) return;
    Account account = acctPanel.getAccount();
    getOnlineManager().showPayeesOnline(account);
  }
  
  /**
   * The online manager is created lazily. dataFileOpened() clears it, so each book gets a new one.
   */
  public synchronized OnlineManager getOnlineManager() {
  	if (olMgr == null) {
  		olMgr = new OnlineManager( this );
  	}
  	return olMgr;
  }

  /**
   * Sign up for an OFX-based bill payment service.
   */
  
  public void setupOnlineBillpay( AccountDetailPanel acctPanel ) {
    AccountBook      book = getCurrentBook();
    if( book == null ) {
        return;
    }
    Account account = acctPanel.getAccount();
    OnlineService fi = account.getBillPayFI();
    // 1 = bill payment service
    if( fi == null ) {
      new OFXSignupWizard( AwtUtil.getFrame(acctPanel), this, book, account, 1 ).doIt();
    } else {
      new OFXFIInfoWindow( this, AwtUtil.getFrame(acctPanel), book, account, 1 ).setVisible( true );
    }
  }
  
  /**
   * Show the window to print checks. This gets all the transactions for this
   * account that need to be printed and passes them to the print checks
   * window.
   */
  
  public void showPrintChecksWindow( Frame parent, Account account ) {
    AccountBook book = getCurrentBook();
    if( book == null ) {
        return;
    }
    if( account == null ) {
      beep();
      return;
    }
    // check for an already open window
    for (SecondaryWindow secWin : secondaryWindows)  {
      if (secWin instanceof PrintChecksWindow) {
        PrintChecksWindow pcw = (PrintChecksWindow) secWin;
        if (pcw.getAccount() == account) {
          pcw.getWindow().toFront();
          return;
        }
      }
    }

    TxnSet toBePrinted = new TxnSet();
    TransactionSet  txns = book.getTransactionSet();
    // Only this account's own transactions that are marked to be printed are collected, while the
    // set is locked.
    synchronized (txns) {
    	for (AbstractTxn txn : txns.iterableTxns()) {
    		if( txn.getAccount() != account ) {
    			continue;
    		}
    		if( !txn.needsToBePrinted() ) {
    			continue;
    		}
    		toBePrinted.addTxn( txn );
    	}
    }
    if( toBePrinted.getSize() <= 0 ) {
      showInfoMessage( getStr("no_checks_to_print" ) );
      return;
    }
    // The transactions are sorted before printing, using sort mode 0.
    AccountUtil.sortTransactions( toBePrinted, 0 );
    PrintChecksWindow printChecksWin = new PrintChecksWindow( this, parent, account, toBePrinted );
    printChecksWin.setVisible( true );
  }
  
    /**
     * Pay the selected bills for this account online.
     */

    public void payBillsOnline( AccountDetailPanel acctPanel ) {
      Account account = acctPanel.getAccount();
    	getOnlineManager().payBillsOnline(account, acctPanel.getMainPanel().mainFrame);
    }
    

  /**
   * Actually update the online banking transactions
   */

  public void updateOnline(AccountDetailPanel acctPanel) {
    getOnlineManager().downloadTransactions(acctPanel.getAccount());
  }

  public void showDownloadedTxns(Account account)
  {
    getOnlineManager().processDownloadedTxns(account);
  }

  /**
   * Actually update all online banking transactions
   */

  public void doNetSync() {
    Account root = getCurrentAccount();
    if (root == null) return;
    getOnlineManager().downloadAllTxns( null, root );
  }
  
  
  public void showSearch() {
    TxnSearchWindow findWin = new TxnSearchWindow( this );
    findWin.setVisible( true );
  }
  
  public void showDebugOFXWindow() {
    DebugWindow dw = new DebugWindow(null, this);
    AwtUtil.setupWindow( dw, 500, 500, 4 );
    dw.setVisible( true );
  }

  /**
   * Add a window listener object to this class.
   */
   
  public void addWindowListener( MDWindowListener l ) {
    windowListeners.addElement( l );
  }

  /**
   * Remove a window listener object to this class.
   */

  public void removeWindowListener( MDWindowListener l ) {
    windowListeners.removeElement( l );
  } 

  private void windowAdded( SecondaryWindow win )
  {
    Enumeration	       en = windowListeners.elements();
    while( en.hasMoreElements() ) {
      // A failing listener is skipped, so the other listeners are still notified.
      try {
        MDWindowListener l = (MDWindowListener)en.nextElement();
        l.windowAdded( win );
        
      } catch( Exception e ) {
        if( Main.DEBUG ) {
          e.printStackTrace( System.err );
        }
      }
    }
  }
  
  private void windowRemoved( SecondaryWindow win )
  {
    Enumeration	       en = windowListeners.elements();
    while( en.hasMoreElements() ) {
      try {
        MDWindowListener l = (MDWindowListener)en.nextElement();
        l.windowRemoved( win );
        
      } catch( Exception e ) {
        if( Main.DEBUG ) {
          e.printStackTrace( System.err );
        }
      }
    }
  }

  /**
   * Set to true if we are currently switching the file that we are looking at.
   * This is used to prevent an attempt to exit the system if we get an error
   * on the file close.
   */

  private boolean switchingFiles = false;
  
  /**
   * This method returns an HTML representation of the specified transaction. This
   * HTML is suitable for displaying in minibar popups, hover tips, etc.
   */

  public String  getHTMLForTxn(AbstractTxn txn) {
    if (txn == null) return "";
    ParentTxn ptxn = txn.getParentTxn();
    Account pacct  = ptxn.getAccount();
    CurrencyType pcurr  = pacct.getCurrencyType();
    // With exactly one split, its account is shown on the main row. Otherwise each split gets its
    // own row below.
    SplitTxn singleSplit = ptxn.getSplitCount()==1 ? ptxn.getSplit(0) : null;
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
    }
    else {
      sb.append("&nbsp;</td><td>");
    }
    sb.append(ptxn.getStatusChar()).append("</td><td align=RIGHT>");
    long val = ptxn.getValue();
    String valStr = pcurr.formatFancy(Math.abs(val), prefs.getDecimalChar());
    // Zero or negative amounts go in the left (expense) column, positive ones in the right
    // (income) column. The absolute value is always shown.
    if (val <= 0) {
      // expense
      sb.append(valStr).append("</td><td>&nbsp;</td>");
    }
    else {
      // income
      sb.append("&nbsp;</td><td>").append(valStr).append("</td>");
    }

    sb.append("</tr><tr><td>");
    int taxdate = ptxn.getTaxDateInt();
    // The tax date is shown only when it differs from the transaction date.
    if (taxdate != ptxn.getDateInt()) 
      sb.append(dateFmt.format(taxdate)).append("</td><td>");
    else
      sb.append("&nbsp;").append("</td><td>");
    sb.append("&nbsp;</td><td>");
    sb.append(ptxn.getMemo()).append("</td><td>");
    sb.append(ptxn.getKeywords()).append("</td><td>");
    sb.append("&nbsp;</td><td align=RIGHT>");
    
    if (singleSplit != null) {
      // An exchange rate is shown only for a split with a rate other than 1.0, that is a
      // cross-currency split.
      if (singleSplit.getRate() != 1.0) {
        sb.append(CurrencyUtil.getUserRate(pcurr, singleSplit.getAccount().getCurrencyType(), singleSplit.getRate()));
      }
    }
    sb.append("</td></tr>");

    if (singleSplit == null) {
      for( int i=0;i<ptxn.getSplitCount();i++ ) {
        SplitTxn split = ptxn.getSplit(i);
        if (split == null) continue;
        Account    sacct = split.getAccount();
        sb.append("<td><td></td><td>&nbsp;&nbsp;&nbsp;");
        sb.append(split.getDescription()).append("</td><td>");
        sb.append(sacct.getFullAccountName()).append("</td><td>");
        sb.append(split.getKeywords()).append("</td><td align=RIGHT>");
        long sval = split.getParentAmount();
        String svalStr = pcurr.formatFancy(Math.abs(sval), prefs.getDecimalChar());
        if (sval <= 0) {
          // expense
          sb.append(svalStr).append("</td><td>&nbsp;</td>");
        }
        else {
          // income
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


  public void showTxnXML( AbstractTxn txn, Component parent ) {
    SyncRecord info = txn.getParentTxn().getSyncInfo();
    String strVal = info.toMultilineHumanReadableString();
    JTextArea xmlField = new JTextArea( 10, 70 );
    xmlField.setText( strVal+"\n" );
    // The empty anonymous subclass is needed to create an instance of the dialog class.
    SecondaryDialog d = new SecondaryDialog( this, null, "" ) {};
    JPanel p = new JPanel( new GridBagLayout() );
    p.add( new JScrollPane( xmlField ), GridC.getc( 0, 0 ).wxy( 1.0f, 1.0f ).fillboth() );
    d.getContentPane().add( p );
    d.setRememberSizeLocationKeys( "gui.txn_report_size", "gui.txn_report_location" );
    d.setVisible( true );
  }

  
  //======================================================================================
  // RESOURCES & PREFERENCE METHODS ARE GROUPED TOGETHER
  //======================================================================================  

  /**
   * Retrieve the resources that we have been initialized with.
   */

  public String getStr( String str ) {
    return resources.getString( str );
  }

  public Image getImage( String str ) { 
	  getImages();
	  return MDImages.getImage( str ); 
	}
     
  public Icon getIcon( String iconResource ) { 
        return getImages().getIcon(iconResource);
    }
    
    
  /**
   * Store the geometry of a window so we can use it next time that we
   * open. This is the position for the upper left corner of the window,
   * and for the size.
   *
   * We also remember the maximized state so we remember if the window was
   * maximized the last time we closed it.
   */
   
  public void storeWindowSettings( Window win, String prefKey ) {
    if( prefKey == null ) {
      return;
    }
    if( win == null ) {
      return;
    }
    if(win instanceof Frame)
    {
    	final Frame f = (Frame)win;
    	// The maximized flag is always saved. The size and location are saved only when the frame
    	// is neither maximized nor iconified, so the normal geometry is kept.
    	boolean isIconified = (f.getExtendedState() & Frame.ICONIFIED) != 0;
    	boolean isMax       = (f.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0;
    	if (isMax) {
    		prefs.setSetting( "gui.is_maximized-"+prefKey, "y" );    		
    	}
    	else {
    		prefs.setSetting( "gui.is_maximized-"+prefKey, "n" );    		
    	}
    	if (isMax | isIconified) {
    		return;
    	}
    }
    Dimension dim = win.getSize();
    // Sizes of 10 pixels or less in either dimension are not saved.
    if( dim.getWidth() > 10 && dim.getHeight() > 10 ) {	  
    	prefs.setSizeSetting( "gui.winsize-"+prefKey, dim );
    }
    try {
      // The location is stored only for visible windows, because the on-screen location of a
      // hidden window throws.
      if( win.isVisible() ) {
        prefs.setXYSetting( "gui.winloc-" + prefKey, 
                            win.getLocationOnScreen() );
      }
    } catch( Exception e ) {
      System.err.println( "warning: attempted to get window location for non-visible window" );
    }
  }

  /**
   * Adjust a window size and location to "natural" or preferred sizes. This does not change
   * the window layout, but just sets the window size to be the preferred size for the window.
   * If the window is too big for the screen we do the work to scrunch it so it fits nicely
   * on the screen.
   *
   * @param win          The window to adjust
   * @param parent       The parent window
   * @param prefSize     The size we prefer the window to be. If null, then we use the prefSize of the window.
   * @param prefKey      If non-null, use this key to get/set size of the window
   * @param maxSize      Constrain the size of the window to be no bigger than this (or null)
   */

  public void adjustWindow( Window win, Component parent, Dimension prefSize, String prefKey, Dimension maxSize )
  {
    win.pack();
    Dimension  prefSz = win.getPreferredSize();
    Dimension     msz = win.getMinimumSize();
    Point         prefLoc = win.getLocation();
    // Size precedence: the packed preferred size, capped by maxSize, replaced by prefSize if
    // given, replaced by the saved size if prefKey is set. Finally the screen size caps it.
    if (maxSize != null) {
      prefSz.width = Math.min(prefSz.width, maxSize.width);
      prefSz.height = Math.min(prefSz.height, maxSize.height);
    }
    if (prefSize != null) {
      prefSz.width = prefSize.width;
      prefSz.height = prefSize.height;    	
    }
    if (prefKey != null) {
      prefSz = prefs.getSizeSetting("gui.winsize-" + prefKey, prefSz.width, prefSz.height);
    }
    Dimension ssz;
    Toolkit   tk = Toolkit.getDefaultToolkit();
    Point       p = new Point( 10, 10 );
    if( tk != null ) {
      ssz = tk.getScreenSize();
      prefSz.width  = Math.min(ssz.width, prefSz.width);
      prefSz.height = Math.min(ssz.height, prefSz.height);
      // The window is centered on the screen by default, or on the parent when one is given.
      p.x   = ( ssz.width  - prefSz.width  ) / 2;
      p.y   = ( ssz.height - prefSz.height ) / 2;
      if( parent != null ) {
        try {
          Point parentLoc = parent.getLocationOnScreen();
          Dimension parentSz = parent.getSize();
          if( parentLoc != null && parentSz != null ) {
            p.x = parentLoc.x + parentSz.width/2 - prefSz.width/2;
            p.y = parentLoc.y + parentSz.height/2 - prefSz.height/2;
          }
        } catch( Exception e ) {}
      }
      // The saved location is used only for windows without a parent.
      if( prefKey != null && parent == null ) {
  	      p = prefs.getXYSetting( "gui.winloc-"+prefKey, p.x, p.y );
      }
      // Clamping keeps the right and bottom edges on screen. For example, a 1920-wide screen and
      // an 800-wide window give an x of at most 1120.
      p.x = Math.min(p.x, ssz.width - prefSz.width);
      p.y = Math.min(p.y, ssz.height - prefSz.height);
    } else {
      p = prefs.getXYSetting( "gui.winloc-"+prefKey, 10, 10 );
    }
    win.setSize( new Dimension( prefSz.width, prefSz.height ));
    win.setLocation( p );
  }
  
  // convenience method to create a toolbar button for an action
  public JButton makeToolbarButton(MDAction action) {
      JButton button = new JButton(action);
      applyToolbarButtonProperties(button);
      return button;
  }  

  public JButton makeButtonBarButton(AbstractAction action) {
      JButton button = new JButton(action);
      applyButtonBarProperties(button);
      return button;
  }  

  public void applyFilterBarProperties(AbstractButton button) {
      applyFilterBarProperties(button, FlatButtonUI.FlatButtonType.BOTH);
  }

  public void applyFilterBarProperties(AbstractButton button, FlatButtonUI.FlatButtonType buttonType) {
      // A button with no text is drawn flat with no border. A button with text gets the segment
      // style that matches its position in the bar.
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
  


}
