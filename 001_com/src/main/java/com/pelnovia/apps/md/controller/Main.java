/*
 * Runs the desktop application and acts as its central controller. main turns command-line flags
 * into static fields and shows a splash window, then initializeApp loads preferences, logging,
 * licensing and the event manager. After that, startApplication loads extension modules, shows the
 * UI, applies proxy settings, picks the starting book and starts the background thread;
 * initializeApp must come first because preferences, appEventManager and licenseInfo are created
 * there. setCurrentBook opens and closes books: it asks for passphrases, saves the previous book
 * and hands its cleanup and backup to the background thread, firing md:file events along the way.
 * Extensions register invokers, home page views and account editors in copy-on-write lists, which
 * unloadModule purges before notifying listeners.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnFilter;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.Syncer;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.AppDebug.AppDebugListener;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.controller.io.QIFDataReader;
import com.pelnovia.apps.md.controller.io.QIFDataWriter;
import com.pelnovia.apps.md.controller.io.TabDelDataWriter;
import com.pelnovia.apps.md.controller.olb.CustomURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.HttpsHelper;
import com.pelnovia.apps.md.controller.olb.HttpsHelper2;
import com.pelnovia.apps.md.controller.olb.MoneybotURLStreamHandlerFactory;
import com.pelnovia.apps.md.controller.olb.ofx.OFXConnection;
import com.pelnovia.apps.md.controller.platforms.PlatformHelper;
import com.pelnovia.apps.md.controller.sync.ICloudContainer;
import com.pelnovia.apps.md.controller.uri.Dispatcher;
import com.pelnovia.apps.md.extensionapi.AccountEditor;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.PelnoviaUI;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.awt.SplashWindow;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.pelnovia.util.Platform;

import java.awt.Image;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.NoSuchFileException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.python.util.PythonInterpreter;

public class Main implements StatusMonitor, SecretKeyCallback, FeatureModuleContext, JLinkListener {
    public static final int MINIMUM_EXTENSION_VERSION_FOR_MD2015 = 1000;
    // a handle to the UI
    private com.pelnovia.apps.md.view.PelnoviaUI ui = null;
    /**
     * Created lazily by getDispatcher(). initializeApp calls it early so that URL commands routed
     * through showURL always find a dispatcher.
     */
    private Dispatcher dispatcher = null;
    /**
     * Static so that waitForUI on other threads can poll it. main sets it in its finally block, so
     * it becomes true whether startup succeeded or threw.
     */
    private static boolean finishedStartup = false;

    private PlatformHelper platformHelper = null;
    private ModuleLoader moduleLoader = null;
    /**
     * Listeners are held weakly so that registering here does not keep them alive. Entries whose
     * referent was collected are skipped when notifying, and they can be purged by calling
     * removeModuleListener(null).
     */
    private List<WeakReference<ModuleListener>> moduleListeners = new ArrayList<>();

    /**
     * Set to true only as the last step of initializeApp. If any earlier step throws, it stays
     * false.
     */
    private boolean isInitialized = false;
    /**
     * The open book, or null when none is open. It changes only in setCurrentBook, which also
     * fires the md:file events and updates the current_accountbook preference.
     */
    private AccountBookWrapper currentBook = null;

    private UserPreferences preferences = null;

    public static final String FILE_EXTENSION = "md";

    public final static String CURRENT_VERSION = "2024.4";
    public final static int CURRENT_BUILD = 5253;
    public final static String CURRENT_STATUS = "";

    public static final String DESCRIPTIVE_NAME = "Pelnovia 2024.4 (5253)";

    public static final int EXEC_MODE_APPLET = 1;
    public static final int EXEC_MODE_APP = 2;

    /**
     * Turned on by -d and then kept in step with AppDebug's DEBUG flag by the listener installed
     * in main. While it is false, initializeApp sends System.err to errlog.txt instead of the
     * console.
     */
    public static boolean DEBUG = false;
    public static boolean BETA_FEATURES = false;

    /**
     * Set by -nobackup. The close task that setCurrentBook posts to the background thread checks
     * it and skips the automatic backup of the book being closed.
     */
    public static boolean SUPPRESS_BACKUPS = false;

    /**
     * These are static so main can fill them from the arguments before any Main exists.
     * startApplication reads them once: it sends the URIs to showURL and opens or queues the
     * initial file.
     */
    private static String invokeAndQuitURI = null;
    private static String invokeURI = null;
    private static String initialFile = null;
    private static List<File> initialScripts = new ArrayList<>();
    /**
     * The constructor sets this to whichever instance was constructed last.
     */
    public static Main mainObj = null;

    /**
     * The constructor always sets EXEC_MODE_APP, and no method shown here changes it.
     */
    private int executionMode = EXEC_MODE_APP;
    private HttpsHelper httpsHelper = null;
    private AppEventManager appEventManager = null;

    private AppSource appSource = null;

    /**
     * Copy-on-write lists let notification loops and extension event dispatch iterate safely while
     * modules register or unload. Every entry tied to a module is removed by unloadModule, matched
     * on the module's identity.
     */
    private final List<FeatureModule> featureModules = new CopyOnWriteArrayList<>();
    private final List<FeatureInvoker> featureInvokers = new CopyOnWriteArrayList<>();
    private final List<FeatureListener> featureListeners = new CopyOnWriteArrayList<>();
    private final List<ExternalViewInfo> externalViews = new CopyOnWriteArrayList<>();
    private final List<ExternalAcctEditor> externalAcctEditors = new CopyOnWriteArrayList<>();
    private final List<ViewListener> viewListeners = new CopyOnWriteArrayList<>();

    /**
     * Both counters change only inside the synchronized setters setBackupInProgress and
     * setOnlineDownloadInProgress. The getters read them without locking.
     */
    private int backupsInProgress = 0;
    private int onlineDownloadsInProgress = 0;

    // the original System.err, before it was redirected to the log file
    private PrintStream originalErr = null;

    private MDWorkerManager workerManager = new MDWorkerManager();

    /**
     * Orders invokers by their URI string. registerFeature sorts the whole list again after each
     * addition, so getFeatureInvokers always returns them in URI order.
     */
    private final Comparator<FeatureInvoker> featureComparator = Comparator.comparing(FeatureInvoker::getURI);

    /**
     * Stays null until startApplication calls startBackgroundSyncing. setCurrentBook (when a
     * previous book is open) and shutdown use it without a null check, so the thread must be
     * started before either of them runs.
     */
    private BackgroundOpsThread backgroundThread;

    /**
     * Holds paths gathered before the UI can import them. startApplication swaps this list for a
     * new one, then imports only the paths that exist and are readable.
     */
    private ArrayList<String> queuedFilePath = new ArrayList<>();
    /**
     * Kept in a field so that the preferences listener registered in startApplication stays
     * strongly referenced.
     */
    private PreferencesListener propertyUpdatePreferenceListener;

    /**
     * Empty until startApplication finishes loading extensions. After that it holds the IDs
     * rejected as outdated or too new for this version; missing files and other load errors are
     * not listed.
     */
    public List<String> getUnloadableExtensionIDs() {
        return unloadableExtensionIDs;
    }

    private List<String> unloadableExtensionIDs = new ArrayList<>();

    public UserPreferences getPreferences() {
        return preferences;
    }

    public MDWorkerManager getWorkerManager() {
        return workerManager;
    }

    /**
     * Valid only after initializeApp has loaded the preferences, because getPreferences() returns
     * null before then.
     */
    public Resources getResources() {
        return getPreferences().getResources();
    }

    // THE MAIN ENTRY POINT!
    public static void main(String[] args) {
        // These system and security properties are set before the splash window, the Main object
        // or any network code is created, so they are in place when those parts first run.
        System.setProperty("apple.awt.use-file-dialog-packages", "true");
        System.setProperty("apple.awt.application.appearance", "system");
        System.setProperty("crypto.policy", "unlimited");

        Security.setProperty("crypto.policy", "unlimited");
        Security.setProperty("com.sun.webkit.perf.Locks.level", "OFF");
        Security.setProperty("com.sun.webkit.perf.WCFontPerfLogger.level", "OFF");
        // Arguments are trimmed and blank ones skipped. Options start with '-'. Existing .py files
        // are collected as scripts, the first other argument becomes the initial file and any
        // later ones are logged and ignored. Example: "-d book x.py other" turns on debugging,
        // sets initialFile to "book", adds x.py if it exists, and logs "other".
        for (int argIndex = 0; argIndex < args.length; argIndex++) {
            String arg = args[argIndex].trim();
            if (arg.length() <= 0) {
                continue;
            }
            if (arg.startsWith("-")) {
                if (arg.equals("-d")) {
                    DEBUG = true;
                    AppDebug.DEBUG.setEnabled(true, false);
                    System.setProperty("pelnovia.debug", Boolean.toString(DEBUG));
                    AppDebug.ALL.log("debugging...");
                }
                else if (arg.equals("-v") || arg.equals("-V") || arg.equals("--version")) {
                    System.out.println("Pelnovia " + CURRENT_VERSION + " (" + CURRENT_BUILD + ")");
                    return;
                }
                else if (arg.equals("-nobeta")) {
                    BETA_FEATURES = false;
                }
                else if (arg.equals("-nobackup")) {
                    SUPPRESS_BACKUPS = true;
                    AppDebug.ALL.log("backups suppressed as '-nobackup' startup parameter supplied...");
                }
                else if (arg.equals("-invoke_and_quit") && (argIndex + 1 < args.length)) {
                    argIndex++;
                    invokeAndQuitURI = args[argIndex];
                }
                else if (arg.startsWith("-invoke_and_quit=")) {
                    // The inline form keeps everything after the '='. For example,
                    // "-invoke_and_quit=abc:run" sets invokeAndQuitURI to "abc:run".
                    invokeAndQuitURI = arg.substring("-invoke_and_quit=".length());
                }
                else if (arg.equals("-invoke") && (argIndex + 1 < args.length)) {
                    argIndex++;
                    invokeURI = args[argIndex];
                }
                else if (arg.startsWith("-invoke=")) {
                    invokeURI = arg.substring("-invoke=".length());
                }
                else {
                    AppDebug.ALL.log("ignoring invalid argument: " + arg);
                }
            }
            else if (arg.endsWith(".py")) {
                // The ".py" test comes before the initial-file test, so a script name never
                // becomes the initial file. A script path that does not exist is dropped without a
                // log entry.
                File scriptFile = new File(arg);
                if (scriptFile.exists()) {
                    initialScripts.add(scriptFile);
                }
            }
            else if (initialFile == null) {
                initialFile = arg;
            }
            else {
                AppDebug.ALL.log("ignoring argument: " + arg);
            }
        }

        // Every change to the AppDebug flags copies the DEBUG flag's state into DEBUG. The
        // immediate call applies the current state once, so the field follows AppDebug even when
        // -d was not given.
        AppDebugListener debugListener = flags -> DEBUG = AppDebug.DEBUG.isEnabled();
        AppDebug.addFlagListener(debugListener);
        debugListener.debugFlagsUpdated(AppDebug.INSTANCE);

        // first, we initialize the Main object, which will set itself in motion
        SplashWindow splashWin = null;
        // Any exception during setup is logged and swallowed. The finally block marks startup as
        // finished and closes the splash window on both paths, so waitForUI never waits its full
        // limit after a failure.
        try {
            System.setProperty("java.net.preferIPv4Stack", "true");
            Main main = new Main();

            // set up the platform-specific helper
            PlatformHelper helper = PlatformHelper.initPlatformHelper(main);
            // the splash screen is skipped if no-splash.txt exists in the root path
            boolean noSplash = new File(helper.getRootPath(), "no-splash.txt").exists();
            if (!noSplash) {
                splashWin = new SplashWindow(null, "/com/pelnovia/apps/md/view/gui/images/md_splash.png", -1);
                splashWin.setVisible(true);
            }

            // The helper created here is passed in so that initializeApp does not create a second
            // one, and its preferences file is the one loaded.
            main.initializeApp(helper, helper.getPreferencesFile());

            // startApplication needs the state that initializeApp built, and it runs only if
            // initializeApp returned without throwing.
            main.startApplication();
        } catch (Exception e) {
            AppDebug.ALL.log("Unable to start pelnovia - error: " + e, e);
        } finally {
            finishedStartup = true;
            if (splashWin != null) {
                splashWin.dispose();
            }
        }
    }

    /**
     * Every construction replaces the static mainObj with the new instance.
     */
    public Main() {
        executionMode = EXEC_MODE_APP;
        mainObj = this;
    }

    public int getExecutionMode()
    {
        return executionMode;
    }

    /**
     * Returns false until initializeApp has created licenseInfo, so before that point isLimited()
     * reports true.
     */
    public final boolean isRegistered() {
        return ((licenseInfo != null) && licenseInfo.isRegistered());
    }

    public final boolean isUpgradeable() {
        return ((licenseInfo != null) && licenseInfo.isUpgradeable());
    }

    private LicenseInfo licenseInfo;

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }

    /**
     * Must be called after initializeApp, because licenseInfo and appEventManager are created
     * there. The md:licenseupdated event fires whether or not the key was accepted.
     */
    public final boolean setRegistrationKey(final String key) {
        boolean result = licenseInfo.setRegistrationKey(key);
        appEventManager.fireEvent("md:licenseupdated");
        return result;
    }

    public final boolean isLimited() {
        return !isRegistered();
    }

    /**
     * Creates the object lazily. A quick unsynchronized check returns an existing instance, and
     * the synchronized block checks again so that racing callers all get the same object.
     */
    public AppSource getSourceInformation() {
        if (appSource != null) {
            return appSource;
        }
        synchronized (this) {
            if (appSource == null) {
                appSource = new AppSource();
            }
            return appSource;
        }
    }

    /**
     * Paths queued here are processed only by the single drain in startApplication, after the UI
     * is running.
     */
    public void queueFile(String filePath) {
        queuedFilePath.add(filePath);
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Stores the absolute path in the static field. It has an effect only if it is called before
     * startApplication reads and clears initialFile.
     */
    public void setInitialFile(File initialFile) {
        Main.initialFile = initialFile.getAbsolutePath();
    }

    public PlatformHelper getPlatformHelper() {
        return platformHelper;
    }

    /**
     * The file lives in the root directory that Common sets up in initializeApp. Calling this
     * before then depends on how Common behaves without initialization.
     */
    public File getLogFile() {
        return new File(Common.getRootDirectory(), "errlog.txt");
    }

    /**
     * The order matters here: the dispatcher, then the platform helper, then the directories, then
     * preferences, then log redirection. licenseInfo and appEventManager come after that, and
     * isInitialized is set last. preferencesFile is passed to UserPreferences.getInstance as it
     * is.
     */
    public void initializeApp(PlatformHelper platform, File preferencesFile) throws Exception {
        AppDebug.ALL.log("current directory: " + new File(".").getCanonicalPath());
        if (Platform.isMac()) {
            // extend the native library path with the framework folders of the app bundle
            String libPath = System.getProperty("java.library.path");
            if (libPath != null) {
                AppDebug.ALL.log("java.library.path at startup: " + libPath);
                File jvmLibPathFile = new File(libPath, "../PlugIns/vm.jdk/Contents/Home/lib");
                libPath += File.pathSeparator + "/System/Library/Frameworks";
                libPath += File.pathSeparator + jvmLibPathFile.getCanonicalPath();
                libPath += File.pathSeparator + new File(libPath, "../Frameworks").getCanonicalPath();
                libPath += File.pathSeparator + new File(libPath, "../../../../../Frameworks").getCanonicalPath();
                AppDebug.ALL.log("Setting new library path: " + libPath);
                System.setProperty("java.library.path", libPath);
            }
            // When the platform's cloud container is present, this blocks until its availability
            // is known and logs how long the wait took in seconds. Startup continues even if it
            // reports unavailable.
            ICloudContainer icloud = ICloudContainer.getInstance();
            if (icloud != null) {
                AppDebug.ALL.log("initial iCloud availability: " + icloud.getAvailability());

                long startTime = System.currentTimeMillis();
                if (icloud.blockUntilAvailabilityIsKnown()) {
                    AppDebug.ALL.log("iCloud is available (after " + ((System.currentTimeMillis() - startTime) / 1000.0f) + " seconds)");
                }
            }
        }

        // make sure the dispatcher exists
        getDispatcher();

        // Load the helper class
        if (platform != null) {
            // A helper supplied by the caller wins. Otherwise a new one is created, and a failure
            // is only logged, which leaves platformHelper null for every later step.
            this.platformHelper = platform;
        } else {
            try
            {
                this.platformHelper = PlatformHelper.initPlatformHelper(this);
            } catch (Throwable t)
            {
                AppDebug.ALL.log("Warning: unable to initialize platform-specific helper");
            }
        }

        // initialise root directory
        Common.initialiseDirectories(platformHelper);

        if (Platform.isUnix()) {
        }

        this.preferences = UserPreferences.getInstance(preferencesFile);

        AppDebug.DEBUG.log("loaded platform-specific helper");
        // The redirect happens only outside debug mode, and only once: originalErr is set on the
        // first redirect, so a second call leaves System.err alone. A failure to create the log
        // file is logged and startup continues.
        if (!DEBUG) {
            try {
                File logFile = getLogFile();
                logFile.getParentFile().mkdirs();
                if (originalErr == null) {
                    originalErr = System.err;
                    System.setErr(new PrintStream(new FileOutputStream(logFile)));
                }
            } catch (Throwable t) {
                AppDebug.ALL.log("Could not redirect debug output to the log file: " + getLogFile(), t);
            }
        }

        AppDebug.ALL.log("Starting " + DESCRIPTIVE_NAME);
        AppDebug.ALL.log("Settings Folder: " + Common.getRootDirectory().getPath());
        AppDebug.ALL.log("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
        AppDebug.ALL.log("Architecture: " + Platform.architecture());
        AppDebug.ALL.log("Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        AppDebug.ALL.log("Is in sandbox: " + getPlatformHelper().isSandboxed() + "; restricted file access: " + getPlatformHelper().isConstrainedToSandbox());
        AppDebug.ALL.log("Library path: " + System.getProperty("java.library.path"));

        // The override dictionary is installed before licenseInfo and the UI are created, so later
        // resource lookups can see it.
        Resources.OVERRIDE_DICTIONARY = getSourceInformation().getOverrideDictionary();

        // Both objects receive this Main. Methods such as fireAppEvent, setRegistrationKey,
        // saveCurrentAccount and setCurrentBook expect them to exist, so those methods depend on
        // initializeApp having run.
        this.licenseInfo = new LicenseInfo(this);
        this.appEventManager = new AppEventManager(this);

        System.setProperty("com.sun.webkit.useHTTP2Loader", "false");
        // Installs the application's URL stream handler factory with argument true, after HTTP/2
        // loading for the web component has been turned off.
        MoneybotURLStreamHandlerFactory.initialize(true);

        // save the current version in the preferences
        preferences.setSetting("current_version", CURRENT_VERSION);

        // Platform-specific follow-up tasks run only after preferences, licensing and events
        // exist. They are skipped when no helper could be created.
        if (this.platformHelper != null) {
            this.platformHelper.runPostInitializationTasks();
        }

        String defaultDir = preferences.getSetting("gen.data_dir", null);
        if (defaultDir == null) {
            String homeDir = System.getProperty("user.home", null);
            if (homeDir != null) {
                try {
                    // try ~/My Documents
                    File docDir = new File(homeDir, "My Documents");
                    if (docDir.exists() && docDir.isDirectory()) {
                        defaultDir = docDir.getAbsolutePath();
                    }
                } catch (Exception e) {
                    AppDebug.DEBUG.log("Error trying to locate ~/Documents directory", e);
                }
                if (defaultDir == null) {
                    try {
                        // try ~/Documents
                        File docDir = new File(homeDir, "Documents");
                        if (docDir.exists() && docDir.isDirectory()) {
                            defaultDir = docDir.getAbsolutePath();
                        }
                    } catch (Exception e) {
                        AppDebug.DEBUG.log("Error trying to locate ~/Documents directory", e);
                    }
                }
            }
        }

        // Reached only if no earlier step threw.
        isInitialized = true;
    }

    /**
     * These delegate to appEventManager, which is null until initializeApp runs.
     */
    public void addAppEventListener(AppEventListener listener) {
        appEventManager.addAppEventListener(listener);
    }

    public boolean removeAppEventListener(AppEventListener listener) {
        return appEventManager.removeAppEventListener(listener);
    }

    public void fireAppEvent(String eventID) {
        appEventManager.fireEvent(eventID);
    }

    private final void initHTTPS() {
        try {
            this.httpsHelper = new HttpsHelper2();
            httpsHelper.init(this);
        } catch (java.lang.Throwable e) {
            AppDebug.ALL.log("Warning: unable to initialize https: " + e);
            if (DEBUG)
                AppDebug.DEBUG.log("Warning: unable to initialize https: " + e, e);
            else
                AppDebug.ALL.log("Warning: unable to initialize https: " + e);
        }

        // set custom agent
        CustomURLStreamHandlerFactory.setDefaultAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_4) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/11.1 Safari/605.1.15");
        AppDebug.ALL.log("initialised custom http handler");
    }

    /**
     * Both getters only load a module; they do not add it to featureModules or call init. The
     * load... methods further down do that.
     */
    public synchronized FeatureModule getExternalFeatureModule(String moduleID, File moduleFile, boolean verifySig) throws Exception {
        return getModuleLoader().loadFeatureModule(moduleID, moduleFile, verifySig);
    }

    public synchronized FeatureModule getInternalFeatureModule(String moduleID) throws Exception {
        return getModuleLoader().loadInternalModule(moduleID);
    }

    /**
     * Creates the loader on first use under this object's lock, so concurrent callers share one
     * instance.
     */
    private synchronized ModuleLoader getModuleLoader() {
        if (moduleLoader == null) {
            moduleLoader = new ModuleLoader(this);
        }
        return moduleLoader;
    }

    /**
     * Maps an ID to a fixed file name in the modules directory. For example, "abc" becomes abc.mxt
     * in that directory.
     */
    public final File getFileForExternalModule(String moduleID) throws Exception {
        File modulesDir = Common.getFeatureModulesDirectory();
        return new File(modulesDir, moduleID + ".mxt");
    }

    /**
     * Loads the module and then registers and initializes it through addFeatureModule, all under
     * this object's lock.
     */
    public synchronized FeatureModule loadInternalFeatureModule(String moduleID) throws Exception {
        FeatureModule module = getInternalFeatureModule(moduleID);
        addFeatureModule(module);
        return module;
    }

    public synchronized FeatureModule loadExternalFeatureModule(String moduleID, File moduleFile, boolean verifySig) throws Exception {
        FeatureModule module = getExternalFeatureModule(moduleID, moduleFile, verifySig);
        addFeatureModule(module);
        return module;
    }

    /**
     * The stored "verify" flag decides whether the signature is checked, and it defaults to true
     * when the module's info has no such entry.
     */
    public synchronized FeatureModule loadInstalledExternalFeatureModule(String moduleID) throws Exception {
        StreamTable moduleInfo = preferences.getModuleInfo(moduleID);
        boolean verifySig = moduleInfo.getBoolean("verify", true);
        return loadExternalFeatureModule(moduleID, getFileForExternalModule(moduleID), verifySig);
    }

    /**
     * Scans a snapshot array of the loaded modules in list order and returns the first one whose
     * ID matches exactly, or null if none does.
     */
    public synchronized FeatureModule getModuleForID(String moduleID) {
        for (FeatureModule module : getLoadedModules()) {
            if (module != null && module.getIDStr().equals(moduleID)) {
                return module;
            }
        }
        return null;
    }

    /**
     * Any loaded module with the same ID is unloaded first, so a reload replaces the old copy. The
     * new module is then added before init runs, which lets init register features against it. If
     * init fails with an incompatible-class error, the module is uninstalled and the method
     * returns early. Any other failure leaves the module in the list and shows a message.
     */
    synchronized void addFeatureModule(FeatureModule module) {
        try {
            for (FeatureModule fm : featureModules) {
                if (module.getIDStr().equals(fm.getIDStr())) {
                    unloadModule(fm);
                }
            }
        } catch (Exception e) {
            AppDebug.DEBUG.log("Error unloading old version of extension: " + e, e);
        }

        featureModules.add(module);
        try {
            long moduleInitStart = System.currentTimeMillis();

            module.init();

            AppDebug.ALL.log("initialized " + module.toDebugString(!AppDebug.DEBUG.isEnabled()) + " in " + ((System.currentTimeMillis() - moduleInitStart) / 1000.0) + " seconds");
        } catch (java.lang.IncompatibleClassChangeError classErr) {
            AppDebug.ALL.log("Error loading extension module: " + module.getIDStr(), classErr);
            try {
                uninstallModule(module);
            } catch (Throwable t) {
                AppDebug.ALL.log("... error uninstalling extension module: " + module.getIDStr(), t);
            }
            return;
        } catch (java.lang.Throwable t) {
            AppDebug.ALL.log("Error loading extension module " + module.getIDStr() + ": ", t);
            getUI().showInfoMessage(getResources().getString("error_loading_module") + ": " + t);
        }

        // notify module listeners
        notifyModulesUpdated();
    }

    /**
     * Null is ignored, and a listener already registered (compared by identity) is not added
     * twice.
     */
    public void addModuleListener(ModuleListener l) {
        if (l == null) {
            return;
        }

        for (WeakReference<ModuleListener> refs : moduleListeners) {
            if (refs.get() == l) {
                return;
            }
        }
        moduleListeners.add(new WeakReference<>(l));
    }

    public void removeModuleListener(ModuleListener listener) {
        // Removes entries whose referent is this exact listener. Passing null therefore removes
        // every entry whose listener has been collected.
        moduleListeners.removeIf(l -> (l.get() == listener));
    }

    /**
     * A listener that throws is logged, and the loop goes on to the remaining listeners.
     */
    private void notifyModulesUpdated() {
        for (WeakReference<ModuleListener> ref : moduleListeners) {
            ModuleListener listener = ref.get();
            if (listener == null) {
                continue;
            }
            try {
                listener.moduleListUpdated();
            } catch (java.lang.Throwable t) {
                AppDebug.DEBUG.log("Error calling notifyModulesUpdated: " + t, t);
            }
        }
    }

    /**
     * Returns a copy, so callers can loop over it while modules are added or removed.
     */
    public synchronized FeatureModule[] getLoadedModules() {
        return featureModules.toArray(new FeatureModule[0]);
    }

    /**
     * Cleanup runs even if unload throws. Invokers, home page views and account editors owned by
     * the module are then dropped, every copy of the module is removed from the list, and the
     * feature, view and module listeners are notified in that order.
     */
    private synchronized void unloadModule(FeatureModule module) throws Exception {
        try {
            module.unload();
        } catch (java.lang.Throwable t) {
            AppDebug.ALL.log("Error unloading module: '" + module + "' error: " + t);
        }
        try {
            module._cleanup();
        } catch (Throwable e) {
            // do nothing
        }

        // remove module
        featureInvokers.removeIf(invoker -> (invoker.getModule() == module));
        externalViews.removeIf(viewInfo -> (viewInfo.getExtension() == module));
        externalAcctEditors.removeIf(editorInfo -> (editorInfo.getExtension() == module));

        // Each remove call drops only one occurrence, so the loop repeats until no copy of the
        // module is left.
        while (featureModules.remove(module))
            ; // do nothing

        notifyFeatureListeners();
        notifyViewListeners();

        notifyModulesUpdated();
    }

    /**
     * Unloads the module, removes its preference entry and saves preferences, ignoring save
     * errors. It then tries to delete the source file. If deletion fails, the file is renamed by
     * adding ".old", so abc.mxt becomes abc.mxt.old.
     */
    public synchronized void uninstallModule(FeatureModule module) throws Exception {
        unloadModule(module);

        // remove preference
        preferences.removeModule(module.getIDStr());
        try {
            savePreferences();
            getPreferences().firePreferencesUpdated();
        } catch (Exception e) {
            // do nothing
        }

        // make sure all extension jars are closed
        System.gc();

        try {
            File moduleFile = module.getSourceFile();
            if (moduleFile != null && !moduleFile.delete()) {
                File newPath = new File(moduleFile + ".old");
                AppDebug.ALL.log("renaming " + moduleFile + " to " + newPath);
                if (!moduleFile.renameTo(newPath)) {
                    AppDebug.ALL.log("can't rename " + moduleFile);
                }
            }
        } catch (Exception e) {
            AppDebug.DEBUG.log("Unable to clean out module file: " + e, e);
        }
    }

    /**
     * The steps run in order: unload any loaded module with this ID, clear the installed file out
     * of the way, copy the new file in, record the preference with verifySig, load it, and save
     * preferences. Errors from the copy or the load reach the caller, and by then the older
     * version is already unloaded.
     */
    public synchronized void installModule(File fromFile, String moduleID, boolean verifySig) throws Exception {
        // unload the earlier version of the module, if it was previously loaded
        Optional<FeatureModule> oldMod = featureModules.stream().filter(mod -> (mod.getIDStr().equals(moduleID))).findFirst();
        if (oldMod.isPresent()) {
            unloadModule(oldMod.get());
        }

        // check for a previous module file - we need to remove it
        File toFile = getFileForExternalModule(moduleID);
        try {
            if (toFile.exists()) {
                // uninstall the old module file first
                if (!toFile.delete()) {
                    File newPath = new File(toFile + ".old");
                    AppDebug.ALL.log("renaming " + toFile + " to " + newPath);
                    if (!toFile.renameTo(newPath)) {
                        AppDebug.ALL.log("can't rename " + toFile);
                    }
                }
                // now get a handle to the new file path
                toFile = getFileForExternalModule(moduleID);
            }
        } catch (java.lang.Throwable e) {
            // do nothing
        }

        // now copy the new module file
        IOUtils.copyFile(fromFile, toFile);

        // add a preference
        preferences.addModule(moduleID, verifySig);
        // and finally load it
        loadInstalledExternalFeatureModule(moduleID);

        // update preferences so our settings are saved
        try {
            savePreferences();
            getPreferences().firePreferencesUpdated();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Bundled modules load before the UI starts, and installed extensions load after it, in sorted
     * ID order. Proxy settings are applied next. Then the starting book is chosen, the background
     * thread started and the book opened, and finally either the invoke-and-quit path runs or the
     * UI is started and queued files are imported.
     */
    public void startApplication() {
        // load internal modules
        Set<String> internalExtensionIDs = new HashSet<>();
        // The set removes duplicate bundled IDs. "moneyforesight" is always loaded as a bundled
        // module, and it is also on the suppressed list, so it is never loaded a second time as an
        // installed extension.
        internalExtensionIDs.add("moneyforesight");
        internalExtensionIDs.addAll(getSourceInformation().getBundledExtensionIDs());

        for (String extID : internalExtensionIDs) {
            if (extID == null || extID.trim().isEmpty()) {
                continue;
            }

            try {
                loadInternalFeatureModule(extID);
            } catch (java.lang.Throwable e) {
                AppDebug.ALL.log("Error loading extension: " + e + " for supposedly bundled extension '" + extID + "'");
            }
        }

        // show the UI so user knows that MD has started...
        startUI();

        AppDebug.ALL.log("initializing extensions...");

        // now initialize extension modules
        String[] moduleIDs = preferences.getModuleIDs();
        StringUtils.sortStringArray(moduleIDs);

        List<String> suppressedExtensionIDs = getSuppressedExtensionIDs();
        ArrayList<String> unloadableExtensionIDs = new ArrayList<>();
        for (String moduleID : moduleIDs) {
            // The ID is trimmed and lowercased before the lookup, but the suppressed entries are
            // compared as they are. An excluded ID from the app source therefore matches only when
            // it is written in lowercase.
            if (suppressedExtensionIDs.contains(moduleID.trim().toLowerCase())) {
                continue;
            }

            try {
                loadInstalledExternalFeatureModule(moduleID);
            } catch (final OutdatedExtensionException e) {
                AppDebug.ALL.log("  outdated extension: " + moduleID);
                unloadableExtensionIDs.add(moduleID);
            } catch (final OutdatedAppException e) {
                AppDebug.ALL.log("  extension: " + moduleID + " is too new for this version of " + getSourceInformation().getAppName());
                unloadableExtensionIDs.add(moduleID);
            } catch (final FileNotFoundException | NoSuchFileException fnfe) {
                AppDebug.ALL.log("  file not found for " + moduleID + " extension");
            } catch (java.lang.Throwable e) {
                AppDebug.ALL.log("Error loading extension: " + e + " for module '" + moduleID + "'", e);
            }
        }
        this.unloadableExtensionIDs = new ArrayList<>(unloadableExtensionIDs);
        AppDebug.ALL.log("finished initializing all extensions");
        // here we listen to the preferences for proxy updates, and set those
        // for both http/s if updated.
        propertyUpdatePreferenceListener = new PreferencesListener() {
            @Override
            public void preferencesUpdated() {
                Properties props = System.getProperties();
                if (preferences.getBoolSetting("net.use_proxy", false)) {
                    // When proxying is on but no host or port is stored, localhost and port 80 are
                    // used.
                    String proxyHost = preferences.getSetting("net.proxy_host", "localhost");
                    String proxyPort = preferences.getSetting("net.proxy_port", "80");
                    // set the JVM properties too
                    props.setProperty("http.proxyHost", proxyHost);
                    props.setProperty("http.proxyPort", proxyPort);
                    props.setProperty("https.proxyHost", proxyHost);
                    props.setProperty("https.proxyPort", proxyPort);
                    // if we're to authenticate, use our own built in authenticator
                    if (preferences.getBoolSetting("net.auth_proxy", false)) {
                        // The authenticator reads the user and password each time it is asked, so
                        // changed credentials take effect without installing it again.
                        Authenticator.setDefault(new java.net.Authenticator() {
                            protected PasswordAuthentication getPasswordAuthentication() {
                                String proxyUser = preferences.getSetting("net.proxy_user", "");
                                String proxyPass = preferences.getSetting("net.proxy_pass", "");
                                return new PasswordAuthentication(proxyUser, proxyPass.toCharArray());
                            }
                        });
                    }
                    // otherwise clear the default authenticator
                    else {
                        Authenticator.setDefault(null);
                    }
                } else {
                    // if not using proxy, remove the properties
                    props.remove("http.proxyHost");
                    props.remove("http.proxyPort");
                    props.remove("https.proxyHost");
                    props.remove("https.proxyPort");
                    Authenticator.setDefault(null);
                }

                // update other properties
                OnlineTxn.PREFER_AMT_SIGN_TO_TXN_TYPE = preferences.getBoolSetting("prefer_amt_sign_to_txn_type", false);
                OFXConnection.DEFAULT_APP_ID = preferences.getSetting("ofx.app_id", OFXConnection.DEFAULT_APP_ID);
                OFXConnection.DEFAULT_APP_VER = preferences.getSetting("ofx.app_version", OFXConnection.DEFAULT_APP_VER);
            }
        };
        preferences.addListener(propertyUpdatePreferenceListener);
        // perform the refresh to start
        propertyUpdatePreferenceListener.preferencesUpdated();

        // work out which account book to open at startup
        String startupAction = getPreferences().getSetting("startup_action", "recent");
        AccountBookWrapper startBook = null;

        AppDebug.ALL.log("starting file opening routines...");
        try {

            // The comparison is case-insensitive because the name is uppercased first. For
            // example, "Bank.qfx" ends in ".QFX", so it is queued for import and initialFile is
            // cleared, which keeps it from being opened as a book folder below.
            if (initialFile != null && (initialFile.toUpperCase().endsWith(".OFX")
                    || initialFile.toUpperCase().endsWith(".QIF")
                    || initialFile.toUpperCase().endsWith(".QFX")
                    || initialFile.toUpperCase().endsWith(".OFC")
                    || initialFile.toUpperCase().endsWith(".CSV")
                    || initialFile.toUpperCase().endsWith(".TAB")
                    || initialFile.toUpperCase().endsWith(".TXT")
                    || initialFile.toUpperCase().endsWith(".TEXT")
                    || initialFile.toUpperCase().endsWith(".MD"))) {
                // a data file was passed, queue it for import
                queueFile(initialFile);
                initialFile = null;
            }
            // startBook is still null here. The path is opened as a book folder and thrown away if
            // the book is not valid. initialFile is cleared only when no exception was thrown.
            if (startBook == null && initialFile != null) {
                // the only possibility we have at this point
                // is if someone has opened a new file
                try {
                    startBook = AccountBookWrapper.wrapperForFolder(new File(initialFile));
                    if (startBook != null &&
                            !startBook.getBook().isValid()) {
                        startBook = null;
                    }
                    initialFile = null;
                } catch (Exception e) {
                    AppDebug.ALL.log("error opening file: " + e, e);
                }
            }
            // we should open the last file
            else if (startBook == null &&
                    startupAction.equalsIgnoreCase("recent")) {
                String accountBookStr = preferences.getSetting("current_accountbook");
                AppDebug.ALL.log("opening last file: " + accountBookStr);
                // A name ending in .pelnovia, or one with no path separator, is first looked up
                // as a known book. Only when that fails is it opened as a folder, and only if it
                // is a valid book file.
                if (accountBookStr != null && accountBookStr.endsWith(".pelnovia")) {
                    startBook = AccountBookWrapper.wrapperForName(accountBookStr);
                    if (startBook == null) {
                        if (AccountBook.isValidBookFile(accountBookStr)) {
                            startBook = AccountBookWrapper.wrapperForFolder(new File(accountBookStr));
                        }
                    }
                } else if (accountBookStr != null && accountBookStr.indexOf(File.separatorChar) < 0) {
                    startBook = AccountBookWrapper.wrapperForName(accountBookStr);
                    if (startBook == null) {
                        if (AccountBook.isValidBookFile(accountBookStr)) {
                            startBook = AccountBookWrapper.wrapperForFolder(new File(accountBookStr));
                        }
                    }
                } else {
                    // fall back to the old-style data file path: queue it for import if it still exists
                    String oldAccountPath = preferences.getSetting("current_account_file");
                    // This older setting is cleared when its file no longer exists. An existing
                    // file ending in .MD is queued for import, and files of any other type are
                    // left alone.
                    if (!StringUtils.isEmpty(oldAccountPath)) {
                        File oldAccountFile = new File(oldAccountPath);
                        if (!oldAccountFile.exists() || !oldAccountFile.isFile()) {
                            preferences.setSetting("current_account_file", (String)null);
                        } else if (oldAccountPath.toUpperCase().endsWith(".MD")) {
                            queueFile(oldAccountPath);
                        }
                    }
                }
            }
        } catch (Exception e) {
            AppDebug.ALL.log("error opening file: " + e, e);
        }

        // start the background thread, then open the book
        startBackgroundSyncing();

        // startBook may be null. setCurrentBook still passes it to the UI's prepareToOpenData,
        // which decides what opens.
        setCurrentBook(startBook);

        AppDebug.ALL.log("finished file opening routines");

        // On the invoke-and-quit path ui.go() is never called. The URI runs, the book is saved,
        // and shutdown closes the book and exits the process.
        if (invokeAndQuitURI != null) {
            // we attempt to send an arbitrary URI command to Pelnovia
            // once that command is sent, we quit
            try {
                showURL(invokeAndQuitURI);

                saveCurrentAccount();
                shutdown();
            } catch (Exception e) {
                AppDebug.DEBUG.log("Error invoking pelnovia: " + e, e);
            }
        } else {
            ui.go();
            if (invokeURI != null) {
                // we attempt to send an arbitrary URI command to Pelnovia
                showURL(invokeURI);
            }

            // process any queued files
            ArrayList<File> queuedFiles = new ArrayList<>();
            // After the swap, paths that no longer exist or cannot be read are dropped without a
            // message, and only the remaining files go to the UI in a single import call.
            ArrayList<String> localQueuedPaths = queuedFilePath;
            queuedFilePath = new ArrayList<>(); // just in case we go re-entrant
            for (String path : localQueuedPaths) {
                File f = new File(path);
                if (f.exists() && f.canRead()) {
                    queuedFiles.add(f);
                }
            }
            if (!queuedFiles.isEmpty()) {
                getUI().importFiles(queuedFiles);
            }
        }
    }

    /**
     * A new list is built on each call. It holds the app source's excluded IDs first and then four
     * fixed IDs that are never loaded as installed extensions.
     */
    public final List<String> getSuppressedExtensionIDs() {
        ArrayList<String> suppressedExtensionIDs = new ArrayList<>();

        List<String> excludeExtIDs = getSourceInformation().getExcludedExtensions();
        if (excludeExtIDs != null) {
            suppressedExtensionIDs.addAll(excludeExtIDs);
        }

        // these are never loaded as installed extensions
        suppressedExtensionIDs.add("jpython");
        suppressedExtensionIDs.add("python");
        suppressedExtensionIDs.add("moneyforesight");
        suppressedExtensionIDs.add("updater");

        return suppressedExtensionIDs;
    }

    protected synchronized Dispatcher getDispatcher() {
        if (this.dispatcher == null) {
            this.dispatcher = new Dispatcher(this);
        }
        return this.dispatcher;
    }

    public synchronized PelnoviaUI getUI() {
        return ui;
    }

    // creates the UI on the event dispatch thread
    private synchronized PelnoviaUI startUI() {
        if (ui == null) {

            Runnable uiStarterUpper = () -> {
                // The null check is repeated inside the task because the queued retry may run
                // after a UI already exists. If a book is already open, the new UI is told about
                // it.
                if (ui == null) {
                    ui = new PelnoviaGUI(Main.this);
                }
                if (currentBook != null) {
                    ui.dataFileOpened(currentBook);
                }
            };
            try {
                SwingUtilities.invokeAndWait(uiStarterUpper);
            } catch (InterruptedException e) {
                AppDebug.ALL.log(e);
            } catch (InvocationTargetException e) {
                AppDebug.ALL.log(e);
            }
            // if the UI still wasn't created, try again later on the event thread
            if (ui == null) {
                SwingUtilities.invokeLater(uiStarterUpper);
            }
        }
        return ui;
    }

    public void initializePythonInterpreter(PythonInterpreter python) {
        initializePythonPelnoviaVariables(python);
        if (this.ui != null) ui.initializePythonInterpreter(python);
    }

    /**
     * Binds this controller, the current book and the UI under three fixed names. The book
     * variable is null when no book is open, and the UI variable is null before startUI.
     */
    public void initializePythonPelnoviaVariables(PythonInterpreter python) {
        AccountBook book = getCurrentAccountBook();
        python.set("pelnovia", this);
        python.set("pelnovia_data", book);
        python.set("pelnovia_ui", this.ui);
    }

    /**
     * Clears the same three names and then lets the UI remove anything it added itself.
     */
    public void resetPythonInterpreter(PythonInterpreter python) {
        python.set("pelnovia", null);
        python.set("pelnovia_data", null);
        python.set("pelnovia_ui", null);

        if (this.ui != null) ui.resetPythonInterpreter(python); // just in case the UI adds variables
    }

    /**
     * Guards the one-time global setup of the Python runtime. The flag is static, so the setup
     * runs once per JVM no matter how many Main objects exist.
     */
    private static boolean PYTHON_INTERPRETER_INITIALISED = false;
    private static final Object PYTHON_INTERPRETER_LOCK = new Object();

    /**
     * The global setup runs under the lock: it creates the cache folder, sets the Python system
     * properties and calls PythonInterpreter.initialize. Each call then builds a new interpreter
     * outside the lock, sets UTF-8 as its default encoding and binds the application variables.
     */
    public PythonInterpreter getPythonInterpreter() {
        synchronized (PYTHON_INTERPRETER_LOCK) {
            // one-time initialisation of the python system
            if (!PYTHON_INTERPRETER_INITIALISED) {
                File pythonDir = Common.getPythonDirectory();
                File cacheDir = new File(pythonDir, "cache");
                cacheDir.mkdirs();
                System.setProperty("python.path", pythonDir.getAbsolutePath());
                System.setProperty("python.cachedir", cacheDir.getAbsolutePath());
                System.setProperty("python.cachedir.skip", "false");

                AppDebug.ALL.log("python.path: " + System.getProperty("python.path"));
                AppDebug.ALL.log("python.cachedir: " + System.getProperty("python.cachedir"));
                AppDebug.ALL.log("python.cachedir.skip: " + System.getProperty("python.cachedir.skip"));

                String pythonPath = pythonDir.getAbsolutePath();
                // Starts from a copy of the system properties with install.root added. The post
                // properties give both the prefixed and unprefixed path and cache keys that point
                // to the python folder.
                Properties preProps = new Properties(System.getProperties());
                preProps.putAll(System.getProperties());
                preProps.setProperty("install.root", pythonPath);
                Properties postProps = new Properties();
                postProps.setProperty("python.path", pythonPath);
                postProps.setProperty("python.cachedir", cacheDir.getAbsolutePath());
                postProps.setProperty("python.cachedir.skip", "false");

                postProps.setProperty("path", pythonPath);
                postProps.setProperty("cachedir", cacheDir.getAbsolutePath());
                postProps.setProperty("cachedir.skip", "false");

                PythonInterpreter.initialize(preProps, postProps, new String[]{""});
                PYTHON_INTERPRETER_INITIALISED = true;
            }
        }

        AppDebug.DEBUG.log("initialising python interpreter");
        PythonInterpreter python = new PythonInterpreter();
        python.getSystemState().setdefaultencoding("utf8");

        initializePythonInterpreter(python);
        return python;
    }

    // start the background operations thread, if it isn't already running
    private synchronized void startBackgroundSyncing() {
        if ((backgroundThread == null) || !backgroundThread.isRunning()) {
            backgroundThread = new BackgroundOpsThread(this);
            backgroundThread.start();
        }
    }

    @Nullable
    public BackgroundOpsThread getBackgroundThread() {
        return backgroundThread;
    }

    // implementation of JLinkListener interface.
    @Override
    public void linkActivated(Object target, InputEvent evt) {
        // A ReportSpec target opens that report. Any other target is converted with String.valueOf
        // and routed as a URL, so a null target becomes the string "null".
        if (target instanceof ReportSpec) {
            getUI().showReport((ReportSpec) target);
        } else {
            showURL(String.valueOf(target));
        }
    }

    // executes a URL
    @Override
    public void showURL(String url) {
        // http and https links go to the UI's browser, and only when a UI exists. Links with the
        // application's own prefix are split into a command and the rest. Any other scheme is
        // ignored without a message.
        String command = URLUtil.parseNextItem(url).toLowerCase();
        if (command.equals("http") || command.equals("https")) {
            if (ui != null) {
                getUI().showInternetURL(url);
            }
            return;
        } else if (command.equals(URLUtil.getPelnoviaURLPrefix())) {
            // trim off the 'pelnovia:' prefix to get the next command
            String restOfCommand = url.substring(command.length());
            if (restOfCommand.startsWith(":")) {
                restOfCommand = restOfCommand.substring(1);
            }
            String mdCommand = URLUtil.parseNextItem(restOfCommand).toLowerCase();
            // handle the case for pelnovia:fmodule:get
            restOfCommand = restOfCommand.substring(mdCommand.length());
            if (restOfCommand.startsWith(":")) {
                restOfCommand = restOfCommand.substring(1);
            }
            if (mdCommand.equals("fmodule"))
            {
                invokeFeatureModuleURI(restOfCommand);
            } else {
                // invoke an internal command.
                getDispatcher().invoke(mdCommand, restOfCommand);
            }
        }

    }

    /**
     * Unlike showURL, this accepts only http and https and ignores every other scheme.
     */
    public void showWebsite(String url) {
        String command = URLUtil.parseNextItem(url).toLowerCase();
        if ((command.equals("http") || command.equals("https"))) {
            if (ui != null) {
                getUI().showInternetURL(url);
            }
        }
    }

    /**
     * On the event thread it answers at once, because sleeping there would freeze the UI. Other
     * threads poll once a second for up to 20 seconds until startup finishes. For example, if
     * startup ends after 3.5 seconds, the call returns after about 4 seconds.
     */
    public boolean waitForUI() {
        // if this is called on the event dispatch thread, we can't handle it...
        // we just return the ui status.
        if (SwingUtilities.isEventDispatchThread()) {
            return (ui != null);
        }

        long waitLimit = System.currentTimeMillis() + (20 * 1000);
        while ((!finishedStartup) && waitLimit > System.currentTimeMillis()) {
            try {
                Thread.sleep(1000);
            } catch (Throwable e) {
                // do nothing
            }
        }
        return (ui != null);
    }

    @Override
    public void setVerifier(SecretKeyVerifier verifier) {
        // do nothing
    }

    // asks the UI for the passphrase
    @Override
    public String getPassphrase(String hint) {
        // Both passphrase callbacks go straight to the UI, so they require the UI to exist.
        return getUI().getPassphrase(null, hint);
    }

    // asks the UI for the passphrase of the named file
    @Override
    public String getPassphrase(String filename, String hint) {
        return getUI().getPassphrase(filename, hint);
    }

    public HttpsHelper getHttpsHelper() {
        return httpsHelper;
    }

    /**
     * This only shows an error when encryption is not available. It does not stop the export that
     * follows.
     */
    private final void checkCanSaveWithEncryption(AccountBookWrapper account) {
        if (!FileUtils.checkEncryptionOK(account)) {
            getUI().showErrorMessage(getResources().getString("encrypt_not_available"));
        }
    }

    /**
     * The source book is saved and its folder copied into the archive book's folder. The archive
     * is then loaded and trimmed to transactions dated before cutoffDate, and those may optionally
     * be removed from the current book. It returns false when loading or saving the archive fails,
     * and other exceptions during transaction processing reach the caller.
     */
    public final boolean archiveTxns(final AccountBookWrapper fromBookWrapper, final AccountBookWrapper archiveBookWrapper, int cutoffDate,
                                     boolean removeTxnsFromNew, boolean onlyRemoveUnclearedTxns,
                                     boolean keepReminders)
            throws Exception {
        AccountBook fromBook = fromBookWrapper.getBook();
        AccountBook archiveBook = archiveBookWrapper.getBook();
// open the book
        try {
            AppDebug.ALL.log("Archiving to " + archiveBook);
            saveAccountBook(fromBookWrapper);

            // copy the book's folder into the archive
            try {
                IOUtils.copyFolder(fromBook.getRootFolder(), archiveBook.getRootFolder());
            } catch (java.lang.Throwable t) {
                AppDebug.ALL.log("Warning: syncing file descriptor threw an exception: " + t);
            }
            IOUtils.copyDirectoryContents(fromBook.getRootFolder(), archiveBook.getRootFolder());

            // The archive copy is encrypted like the source, so both callback methods return the
            // source wrapper's key and loading the archive needs no prompt.
            SecretKeyCallback passwdCallback = new SecretKeyCallback() {
                @Override
                public void setVerifier(SecretKeyVerifier verifier) {
                    // no-op; archive books don't have a verification
                }

                @Override
                public String getPassphrase(String hint) {
                    return fromBookWrapper.getEncryptionKey();
                }

                @Override
                public String getPassphrase(String dataName, String hint) {
                    return fromBookWrapper.getEncryptionKey();
                }
            };
            // load local storage
            if (!archiveBookWrapper.loadLocalStorage(passwdCallback)) {
                return false;
            }
            // load the data model.
            if (!archiveBookWrapper.loadDataModel(passwdCallback)) {
                return false;
            }
        } catch (Exception e) {
            System.gc();
            AppDebug.ALL.log(getResources().getString("archive_error") + ": " + e, e);
            getUI().showErrorMessage(getResources().getString("archive_error") + ": " + e);
            return false;
        }

// remove all reminders
        if (!keepReminders) {
            ReminderSet archiveReminders = archiveBook.getReminders();
// just run through and remove them
            for (Reminder r : archiveReminders.getAllReminders()) {
                archiveReminders.removeReminder(r);
            }
        }

        System.gc();
        TransactionSet archiveTxns = archiveBook.getTransactionSet();
        TransactionSet currentTxns = fromBook.getTransactionSet();
        // The loop walks the archive's transactions and finds each one's match in the current book
        // by the parent transaction's UUID.
        TxnSet txns = archiveTxns.getAllTxns();
// run through all the transactions and delete the old ones
        boolean archiveIt = true;
        boolean removeIt = false;

        // suspend balance recalculation
        currentBook.getBook().setRecalcBalances(false);
        archiveBook.setRecalcBalances(false);
        // A hack to remove dropbox configuration from the new archive file
        archiveBook.getRootAccount().removeParameter("netsync.dropbox.fileid");
        archiveBook.getRootAccount().setParameter("netsync.dropbox_enabled", false);
        archiveBook.getLocalStorage().remove("netsync.dropbox.fileid");
        archiveBook.getLocalStorage().put("netsync.dropbox_enabled", false);
        archiveBook.getLocalStorage().save();

        AppDebug.ALL.log("Archiving transactions on or before " + cutoffDate + "  remove from current: " + removeTxnsFromNew + ";  onlyRemoveCleared: " + onlyRemoveUnclearedTxns);
        try {
            HashMap<Account, String> changedAccounts = new HashMap<>();
            for (AbstractTxn atxn : txns) {
                // Only parent transactions are processed here. Splits are handled through their
                // parent further down.
                if (atxn.getParentTxn() != atxn) {
                    continue;
                }

                // The test is strictly less than. With cutoff 20240101, a transaction dated
                // 20231231 is archived, while one dated 20240101 is removed from the archive and
                // stays only in the current book.
                archiveIt = (atxn.getDateInt() < cutoffDate);
                removeIt = removeTxnsFromNew;
                // Even when removal was requested, transactions that touch an investment are never
                // removed from the current book. When onlyRemoveUnclearedTxns is set, only
                // transactions that pass txnIsClearedForArchiving are removed.
                if (removeIt) {
                    if (TxnUtil.txnTouchesInvestment(atxn)) {
                        removeIt = false;
                    }
                }
                if (onlyRemoveUnclearedTxns) {
                    if (!TxnUtil.txnIsClearedForArchiving(atxn)) {
                        removeIt = false;
                    }
                }
                if (!archiveIt) {
                    removeIt = false;
                    archiveTxns.removeTxn(atxn);
                }
                if (archiveIt && removeIt) {
                    // A transaction with no match in the current book is skipped. A match that is
                    // not a parent transaction is logged and skipped.
                    AbstractTxn currentAtxn = currentBook.getBook().getTransactionSet().getTxnByID(atxn.getParentTxn().getUUID());
                    if (currentAtxn == null) {
                        continue;
                    }
                    if (!(currentAtxn instanceof ParentTxn)) {
                        AppDebug.ALL.log("Error: transaction with ID " + atxn.getParentTxn().getUUID() + " does not have a matching archive txn (" + atxn.getParentTxn() + ")");
                        continue;
                    }
                    ParentTxn currentPtxn = (ParentTxn) currentAtxn;
                    currentTxns.removeTxn(currentPtxn);
                    // let's not forget that we need to adjust balances on accounts that weren't contained in the txn set
                    Account acct = currentPtxn.getAccount();
                    if (!AcctFilter.CATEGORY_FILTER.matches(acct)) {
                        // Because the transaction leaves the current book, the account's start
                        // balance is adjusted by its value. For example, an unadjusted start of
                        // 500 and a value of 120 give a new start of 380. Category accounts are
                        // not adjusted.
                        acct.setStartBalance(acct.getUnadjustedStartBalance() - currentPtxn.getValue());
                        changedAccounts.put(acct, "");
                    }
                    // Each split applies the same start-balance adjustment to its own account. The
                    // splits are walked from the last index down to 0.
                    for (int sn = currentPtxn.getSplitCount() - 1; sn >= 0; sn--) {
                        SplitTxn split = currentPtxn.getSplit(sn);
                        Account splitAcct = split.getAccount();
                        if (!AcctFilter.CATEGORY_FILTER.matches(splitAcct)) {
                            splitAcct.setStartBalance(splitAcct.getUnadjustedStartBalance() - split.getValue());
                            changedAccounts.put(splitAcct, "");
                        }
                    }
                }
            }

            // The map serves as a set, so each changed account is synced once however many
            // transactions touched it.
            for (Account acct : changedAccounts.keySet()) {
                acct.syncItem();
            }
        } finally {
            fromBook.setRecalcBalances(true);
        }

        // save the archive book
        try {
            // Any failure to save the archive is shown to the user and reported as false.
            saveAccountBook(archiveBookWrapper);
            return true;
        } catch (Exception e) {
            AppDebug.ALL.log(getResources().getString("error_saving_file") + ": " + e, e);
            getUI().showErrorMessage(getResources().getString("error_saving_file") + ": " + e);
            return false;
        }
    }


    /**
     * md:file:presave fires even when no book is open, and in that case the method returns true
     * without firing postsave. With a book open, postsave fires and the book's syncer is woken
     * whether the save succeeded or not. The success status is shown only on success.
     */
    public boolean saveCurrentAccount() {
        AccountBookWrapper currentBook = this.currentBook;
        // send a pre-save event
        if (this.appEventManager != null) {
            this.appEventManager.fireEvent("md:file:presave");
        }

        boolean result = false;
        if (currentBook == null) {
            return true;
        }
        try {
            result = currentBook.getBook().save();
            if (result) {
                getUI().setStatus(getUI().getStr("did_save_data"), 0);
            }
        } catch (Exception e) {
            AppDebug.ALL.log(getResources().getString("error_saving_file") + ": " + e, e);
            getUI().showErrorMessage(getResources().getString("error_saving_file") + ": " + e);
        }
        // send a post-save event
        if (this.appEventManager != null) {
            this.appEventManager.fireEvent("md:file:postsave");
        }
        Syncer syncer = currentBook.getBook().getSyncer();
        if (syncer != null) {
            syncer.wakeUp();
        }
        return result;
    }

    /**
     * Returns false for a null wrapper. Otherwise it returns the result of the book's own save.
     */
    public boolean saveAccountBook(AccountBookWrapper wrapper) {
        if (wrapper == null) {
            AppDebug.ALL.log("Asked to save null book");
            return false;
        }
        return wrapper.getBook().save();
    }


//	this method returns whether the save was successful.
    public boolean exportFile(AccountBookWrapper rootAccount, File f, int format, TxnFilter filter) {
        try {
            checkCanSaveWithEncryption(rootAccount);
            FileUtils.writeExportFile(rootAccount, f, format, preferences, filter, ui);
            return true;
        } catch (Exception e) {
            AppDebug.ALL.log(getResources().getString("error_saving_file") + ": " + e, e);
            getUI().showErrorMessage(getResources().getString("error_saving_file") + ": " + e);
            return false;
        }

    }

    // Sets the Current Account
    public boolean setCurrentBook(AccountBookWrapper wrapper) {
        if (wrapper != null &&
                currentBook != null &&
                wrapper.getBook().equals(currentBook.getBook())) {
            // do nothing
            AppDebug.ALL.log("Was asked to re-open same account book: " + currentBook + "\n no-op'ing");
            return false;
        }
        final com.pelnovia.apps.md.controller.AccountBookWrapper previousBook = currentBook;

        // The UI may swap in a different wrapper or return null. A null wrapper skips loading and
        // only closes the previous book.
        wrapper = getUI().prepareToOpenData(wrapper);
        // now we check the key and display a status message
        if (wrapper != null) {
            boolean badPassword = true; // we don't know the real state yet
            Exception exception = null;
            SecretKeyCallback passwordCallback = getUI().getSecretKeyCallback(wrapper);
            // Loading repeats as long as the password is wrong. A false result from either load
            // step ends the open at once, leaving the current book as it was.
            while (badPassword) {
                badPassword = false;
                try {
                    if (wrapper.loadLocalStorage(passwordCallback) == false) {
                        return false;
                    }
                    if (wrapper.loadDataModel(passwordCallback) == false) {
                        return false;
                    }
                } catch (com.pelnovia.apps.md.controller.MDException mde) {
                    // BAD_PASSWORD means the passphrase is asked again through the same callback.
                    // Other MDException codes end the open.
                    if (mde.getCode() == MDException.BAD_PASSWORD) {
                        badPassword = true;
                        getUI().showErrorMessage(getResources().getString("bad_password"));
                    } else {
                        AppDebug.ALL.log("Decryption error: " + mde, mde);
                        badPassword = false;
                        exception = mde;
                    }
                } catch (Exception t) {
                    AppDebug.ALL.log("Decryption error: " + t, t);
                    badPassword = false;
                    exception = t;
                }
                // if the password is bad, we just keep going with the loop. if a message is set
                // we break at the end and show the message.
                if (exception != null) {
                    Object[] options = {MDStrings.getSingleton().ok, MDStrings.getSingleton().help_support_site};

                    String errorMessage = "<html>" +
                            getUI().getErrorMessageHTML(exception) +
                            "</html>";
                    int choice = JOptionPane.showOptionDialog(null,
                            errorMessage,
                            MDStrings.getSingleton().error_loading_title,
                            JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);

                    switch (choice) {
                        case 1:    // support
                            getUI().showInternetURL("https://zaltaria.com/help");
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            }
            // make sure we remember this account
            if (!AccountBookUtil.isWithinInternalStorage(wrapper.getBook())) {
                AccountBookUtil.registerExternalAccountBook(wrapper.getBook());
            }
        }
        // The new book is already loaded when the previous one closes. A failed save aborts here,
        // with the previous book still current. Otherwise md:file:closed fires, and the cleanup
        // and backup run on the background thread, so this call does not wait for them.
        if (previousBook != null) {
            appEventManager.fireEvent("md:file:closing");
            if (!saveCurrentAccount()) { //errors were reported in the UI
                return false;
            }
            appEventManager.fireEvent("md:file:closed");

            // Move the following processing to the background thread...
            getBackgroundThread().runOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    // clean-up old account
                    PelnoviaUI ui = Main.this.ui;
                    if (ui != null) {
                        ui.setStatus(ui.strings().closing_and_syncing_changes, -1);
                    }
                    previousBook.getBook().cleanUp();
                    // run any pertinent backups
                    if (SUPPRESS_BACKUPS) {
                        AppDebug.ALL.log("Skipping backup as SUPPRESS_BACKUPS flag is set");
                    } else {
                        try {
                            if (ui != null) {
                                ui.setStatus(ui.strings().backing_up + ": " + previousBook, -1);
                            }
                            FileUtils.backupFileIfNecessary(previousBook.getBook().getRootFolder(), preferences, true, Main.this);
                        } catch (java.lang.Throwable t) {
                            AppDebug.ALL.log("Unable to automatically backup file:" + t);
                        }
                    }
                }
            });
        }
// set the active account
        currentBook = wrapper;
        if (currentBook != null) {
            // update the saved preferences to reflect
            // the currently open book
            String lastOpenedFile;
            if (AccountBookUtil.isWithinInternalStorage(wrapper.getBook())) {
                lastOpenedFile = wrapper.getBook().getName();
            } else {
                lastOpenedFile = wrapper.getBook().getRootFolder().getAbsolutePath();
            }
            preferences.setSetting("current_accountbook", lastOpenedFile);
            // send a pre-open book event
            appEventManager.fireEvent("md:file:opening");
        }
        boolean returnVal = true;
        // if we have a UI, notify him
        if (ui != null && wrapper != null) {
            // in case our account book became duplicated, we reset this now
            wrapper.resetSyncInfoIfNecessary();

            FileUtils.performValidityChecks(wrapper);

            returnVal = getUI().dataFileOpened(wrapper);
        }
        // After a successful open, md:file:opened fires and the current build number is written
        // into the book's local storage.
        if (returnVal && wrapper != null) {
            appEventManager.fireEvent("md:file:opened");
            wrapper.getBook().getLocalStorage().put("internal.last_build_num", getBuild());
        }

        AppDebug.ALL.log(JVMStats.getJVMStats().toString());
        return returnVal;
    }

    @Override
    @Nullable
    public AccountBook getCurrentAccountBook() {
        return currentBook == null ? null : currentBook.getBook();
    }

    @Nullable
    public AccountBookWrapper getCurrentAccounts() {
        return currentBook;
    }

    // returns null if no account book is open
    @Nullable
    public Account getCurrentAccount() {
        AccountBook book = getCurrentAccountBook();
        return book == null ? null : book.getRootAccountNullable();
    }

    // closes the current book, saves the preferences and exits
    public boolean shutdown() {
        preferences.getBoolSetting("save_workspace_on_exit", true);

        AppDebug.ALL.log("Beginning shutdown process");
        if (!setCurrentBook(null)) {
            AppDebug.ALL.log("cannot save data!");
            return false;
        }

        saveWorkSpace();

        // post a message indicating we're shutting down
        if (this.appEventManager != null) {
            appEventManager.fireEvent("md:app:exiting");
        }

// finally, we clean up the current account book and set it to be null
        if (currentBook != null) {
            currentBook.getBook().cleanUp();
            currentBook = null;
        }

        try {
            savePreferences();
        } catch (Exception e) {
            AppDebug.ALL.log("Error saving preferences file: " + e, e);
        }

        AppDebug.ALL.log("waiting for background tasks to complete...");
        // Blocks until the background thread has finished its queued tasks, including the cleanup
        // and backup that setCurrentBook posted for the book just closed.
        getBackgroundThread().waitForAllTasksToFinish();
        AppDebug.ALL.log("Tasks complete.  Goodbye!");

        if (ui != null) {
            ui.shutdownCompleted();
        }
        System.exit(0);
        return true;
    }

    // writes the preferences to the settings file
    public void savePreferences() throws Exception {
        // Preferences are always written to Common's preferences file path.
        getPreferences().writeSettings(Common.getPreferencesFile());
    }

    public void saveWorkSpace() {
    }

    // implementation of StatusMonitor
    @Override
    public void setPercentComplete(float percentComplete) {
    }

    @Override
    public void setStatus(String descriptiveText) {
        if (ui != null) {
            getUI().setStatus(descriptiveText, 0);
        }
    }

    // implementation of StatusMonitor
    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    @Nullable
    public Account getRootAccount() {
        return currentBook != null ? currentBook.getBook().getRootAccount() : null;
    }

    // implementation of FeatureModuleContext
    @Override
    public String getVersion() {
        return CURRENT_VERSION;
    }

    // implementation of FeatureModuleContext
    @Override
    public int getBuild() {
        return CURRENT_BUILD;
    }

    /**
     * The list is copy-on-write, so the iterator walks a snapshot and does not support remove.
     */
    public Iterator getFeatureInvokers() {
        return featureInvokers.iterator();
    }

    private void notifyFeatureListeners() {
        for (FeatureListener listener : featureListeners) {
            listener.featureListModified();
        }
    }

    public void addFeatureListener(FeatureListener listener) {
        featureListeners.add(listener);
    }

    public void removeFeatureListener(FeatureListener listener) {
        featureListeners.removeIf(l -> l == listener);
    }

    /**
     * The invoker's URI is the module URI, a colon, and the parameters, so "x" with "y" gives
     * "x:y" and null parameters give "x:null". The list is sorted again and feature listeners are
     * notified after every registration.
     */
    public void registerFeature(@NotNull FeatureModule module, String parameters, Image buttonImage, @NotNull String buttonText) {
        featureInvokers.add(new FeatureInvoker(module, module.getURI() + ":" + parameters, buttonImage, buttonText));
        featureInvokers.sort(featureComparator);
        notifyFeatureListeners();
    }

    private void notifyViewListeners() {
        for (ViewListener l : viewListeners) {
            l.viewListModified();
        }
    }

    public void addViewListener(ViewListener listener) {
        viewListeners.add(listener);
    }

    public void removeViewListener(ViewListener listener) {
        viewListeners.removeIf(l -> l == listener);
    }

    /**
     * View listeners are notified right away. The view is removed again when its module unloads.
     */
    public void registerHomePageView(@NotNull FeatureModule module, @NotNull HomePageView view) {
        externalViews.add(new ExternalViewInfo(module, view));
        notifyViewListeners();
    }

    public void registerAccountEditor(@NotNull FeatureModule module, int accountType, @NotNull AccountEditor editor) {
        // No listener is notified here, unlike home page views.
        externalAcctEditors.add(new ExternalAcctEditor(module, editor));
    }

    public List<HomePageView> getExternalViews() {
        // Both getters return new lists built from the current entries that cannot be modified, so
        // callers cannot change the registrations through them.
        return externalViews.stream().map(ExternalViewInfo::getView).toList();
    }

    public List<AccountEditor> getExternalAccountEditors() {
        return externalAcctEditors.stream().map(extEditor -> extEditor.editor).toList();
    }

    public boolean deleteAccountBook() {
        try {
            // The folder is captured before the book is closed, because the current book is null
            // afterwards. If no book is open, this line throws, and the catch makes the method
            // return false.
            File currentRootFolder = currentBook.getBook().getRootFolder();
            setCurrentBook(null);
            IOUtils.deleteFolder(currentRootFolder);

            return true;
        } catch (Exception ex) {
            AppDebug.ALL.log("Delete account book error: " + ex, ex);
            return false;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // INNER CLASS FOR STORING EXTENSION INFO

    private static class ExternalViewInfo {
        /**
         * Pairs a view with the module that registered it, so unloadModule can drop the view by
         * module identity.
         */
        FeatureModule extension;
        HomePageView view;

        ExternalViewInfo(FeatureModule ext, HomePageView hpv) {
            extension = ext;
            view = hpv;
        }

        FeatureModule getExtension() {
            return extension;
        }

        HomePageView getView() {
            return view;
        }
    }

    private static class ExternalAcctEditor {
        /**
         * Pairs an account editor with its owning module for the same identity-based removal in
         * unloadModule.
         */
        FeatureModule extension;
        AccountEditor editor;

        ExternalAcctEditor(FeatureModule ext, AccountEditor editor) {
            extension = ext;
            this.editor = editor;
        }

        FeatureModule getExtension() {
            return extension;
        }

        AccountEditor getEditor() {
            return editor;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // need to sort internal invokers by their URI
    private static class InvokerComparator extends Util.Comparator {
        public int compare(Object o1, Object o2) {
            FeatureInvoker i1 = (FeatureInvoker) o1;
            FeatureInvoker i2 = (FeatureInvoker) o2;
            return i1.getURI().compareTo(i2.getURI());
        }
    }

    /**
     * Delivers the event to every loaded module in list order. Any call slower than 0.2 seconds is
     * logged, so 350 ms is logged as 0.35 seconds. A module that throws triggers an error message,
     * and the loop moves on to the next module.
     */
    public synchronized void sendEventToExtensions(String eventID) {

        for (FeatureModule extension : featureModules) {
            try {
                long startTime = System.currentTimeMillis();
                extension.handleEvent(eventID);
                double elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;
                if (elapsedTime > 0.2) // log extensions that are slow to respond
                {
                    AppDebug.ALL.log("extension " + extension.getIDStr() + " took a while (" + elapsedTime + " seconds) to respond to event " + eventID);
                }
            } catch (java.lang.Throwable t) {
                AppDebug.ALL.log("Exception dispatching event " + eventID + " to extension", t);
                getUI().showErrorMessage("" + t);
            }
        }
    }

    public synchronized void invokeFeatureModuleURI(String uri) {
        // Everything before the first colon is the module ID and the rest is passed to the module.
        // "abc:run:x" sends "run:x" to module abc, and "abc" alone sends an empty string. Only the
        // first matching module is invoked, and an unknown ID does nothing.
        int colIdx = uri.indexOf(':');
        String moduleID = uri;
        if (colIdx >= 0) {
            moduleID = uri.substring(0, colIdx);
            uri = uri.substring(moduleID.length() + 1);
        } else {
            uri = "";
        }

        for (FeatureModule extension : featureModules) {
            if (!moduleID.equals(extension.getIDStr())) {
                continue;
            }
            try {
                extension.invoke(uri);
            } catch (java.lang.Throwable t) {
                AppDebug.ALL.log("Error calling invokeFeatureModuleURI: " + t, t);
                getUI().showErrorMessage("" + t);
            }
            break;
        }
    }

////////////////////////////////////////////////////////////////////////
// import file methods
////////////////////////////////////////////////////////////////////////

    public void importQIFIntoAccount(final AccountBook book, File qifFile, byte dateFormat,
                                     char dec, CurrencyType currency, Account account,
                                     byte importMode, boolean acctsOnly)
            throws Exception {
        // The reader is built for the given target account. Its commission account name is the
        // book's investment commission account's full name, or the localized default when the book
        // has none.
        QIFDataReader qifReader = new QIFDataReader(book, qifFile, ui, dec, currency, account, importMode, acctsOnly, dateFormat,
                getResources());
        Account commissionAcct = book.getRootAccount().getInvstCommissionAcct();
        if (commissionAcct == null) {
            qifReader.setCommissionAcctStr(getResources().getString("sec_commission"));
        } else {
            qifReader.setCommissionAcctStr(commissionAcct.getFullAccountName());
        }
        qifReader.readTransactions(this);
    }

    public void importQIFIntoNewAccount(final AccountBook book, File qifFile, byte dateFormat,
                                        char dec, CurrencyType currency, byte importMode, boolean acctsOnly)
            throws Exception {
        // Same as the previous method, except the reader is built without a target account, using
        // the constructor for importing into a new account.
        QIFDataReader qifReader = new QIFDataReader(book, qifFile, ui, dec, currency, importMode, acctsOnly, dateFormat,
                getResources());
        Account commissionAcct = book.getRootAccount().getInvstCommissionAcct();
        if (commissionAcct == null) {
            qifReader.setCommissionAcctStr(getResources().getString("sec_commission"));
        } else {
            qifReader.setCommissionAcctStr(commissionAcct.getFullAccountName());
        }
        qifReader.readTransactions(this);
    }

////////////////////////////////////////////////////////////////////////
// export methods
////////////////////////////////////////////////////////////////////////


    public void exportAllAccountsIntoQIF(final AccountBookWrapper wrapper,
                                         File qifFile, CurrencyType currencyType, TxnFilter txnFilter)
            throws Exception {
        // A null account filter is passed to the QIF writer. The tab-delimited overload below
        // passes ALL_ACCOUNTS_FILTER instead.
        exportAllAccountsIntoQIF(wrapper, qifFile, currencyType, txnFilter, null);
    }

    public void exportAllAccountsIntoQIF(final AccountBookWrapper wrapper,
                                         File qifFile, CurrencyType currencyType, TxnFilter txnFilter,
                                         AcctFilter acctFilter)
            throws Exception {
        QIFDataWriter qifWriter = new QIFDataWriter(qifFile, currencyType);
        qifWriter.setTxnFilter(txnFilter);
        qifWriter.setAccountFilter(acctFilter);

        // Progress from the writer goes to the UI through ExportStatusMonitor. "export_done" is
        // shown only after writeAccounts returns without throwing.
        StatusMonitor statusMonitor = new ExportStatusMonitor(ui);

        qifWriter.writeAccounts(wrapper, statusMonitor);

        if (ui != null) {
            ui.setStatus(ui.getStr("export_done"), 0);
        }
    }

    public void exportAllAccountsIntoTD(final AccountBookWrapper wrapper,
                                        File file, TxnFilter filter) throws Exception {
        exportAllAccountsIntoTD(wrapper, file, filter, AcctFilter.ALL_ACCOUNTS_FILTER);
    }

    public void exportAllAccountsIntoTD(final AccountBookWrapper wrapper,
                                        File file, TxnFilter filter, AcctFilter accountFilter) throws Exception {
        TabDelDataWriter writer = new TabDelDataWriter(file);
        writer.setTxnFilter(filter);
        writer.setAccountFilter(accountFilter);

        StatusMonitor statusMonitor = new ExportStatusMonitor(ui);

        writer.writeAccounts(wrapper, statusMonitor);

        if (ui != null) {
            ui.setStatus(ui.getStr("export_done"), 0);
        }
    }

    /**
     * Events fire on every change, but the finished status is shown only when the count drops to
     * zero or below. After two starts and one finish the count is 1, so the UI still shows the
     * backing-up status.
     */
    public synchronized void setBackupInProgress(boolean backupInProgress) {
        PelnoviaUI ui = this.ui;
        if (backupInProgress) {
            fireAppEvent("md:file:backupstarted");
            backupsInProgress++;
            if (ui != null) {
                ui.setStatus(ui.strings().backing_up, 0);
            }
        } else {
            backupsInProgress--;
            fireAppEvent("md:file:backupfinished");
            if (backupsInProgress <= 0 && ui != null) {
                ui.setStatus(ui.strings().backup_finished, 0);
            }
        }
    }

    public int getBackupsInProgress() {
        return backupsInProgress;
    }

    /**
     * The count rises and falls with each call, and each change fires the matching started or
     * finished event. No UI status is set here.
     */
    public synchronized void setOnlineDownloadInProgress(boolean onlineDownloadInProgress) {
        if (onlineDownloadInProgress) {
            fireAppEvent("md:app:onlinedownloadstarted");
            onlineDownloadsInProgress++;
        } else {
            onlineDownloadsInProgress--;
            fireAppEvent("md:app:onlinedownloadfinished");
        }
    }

    public int getOnlineBankDownloadsInProgress() {
        return onlineDownloadsInProgress;
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    private static class ExportStatusMonitor implements StatusMonitor {
        /**
         * The UI may be null. In that case the text starts empty and every update does nothing.
         */
        private final PelnoviaUI _mdUI;
        private String _text;
        /**
         * Starts just above zero. The constructor's update call sends it to the UI together with
         * the exporting_file text.
         */
        private double _percent = 0.001;

        ExportStatusMonitor(PelnoviaUI mdUI) {
            _mdUI = mdUI;
            _text = mdUI != null ? mdUI.getStr("exporting_file") : "";
            update();
        }

        @Override
        public void setPercentComplete(float percentComplete) {
            _percent = percentComplete;
            update();
        }

        @Override
        public void setStatus(String descriptiveText) {
            _text = descriptiveText;
            update();
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        /**
         * Every change to the text or the percent is sent to the UI immediately, as a pair.
         */
        private void update() {
            if (_mdUI != null) {
                _mdUI.setStatus(_text, _percent);
            }
        }
    }

}
