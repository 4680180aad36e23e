/*
 * Plugs the Foresight feature into the host application. init loads user preferences from a JSON
 * file under ~/.moneyforesight, then registers menu commands and two home page views. invoke maps
 * each command string to opening or raising one of three windows. The window controllers, account
 * helper, date formatter and repositories are built lazily on first use and cached in fields, so
 * the windows share one instance of each. handleEvent keeps that cached state in step with the
 * open account book: closing notifies live windows and drops the favourites repository and account
 * helper, while opening reloads the repositories and resets and reshows the windows. The shutdown
 * callbacks passed to each controller clear its field, so the next command builds a fresh window.
 */
package com.pelnovia.modules.features.moneyforesight;

import com.google.gson.Gson;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.AppDebug;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.accountset.AccountSetModelRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ForecastWindowController;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.FavouritesRepository;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.homepage.ForecasterHomePage;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.GsonFactory;
import com.pelnovia.apps.md.view.gui.moneyforesight.install.InstallationInfoFileHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferences;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferencesFileHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review.ReminderReviewController;
import com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review.ReminderReviewHomePage;
import com.pelnovia.apps.md.view.gui.moneyforesight.tools.DebugToolsWindow;

import java.awt.Image;
import java.io.File;

/**
 * Pelnovia feature module that registers the Forecast and Review commands and home page views,
 * and creates each window and shared helper lazily on first use.
 */
public class Main extends FeatureModule {

    /**
     * Returned as the module name and used as the prefix of each registered menu label, e.g.
     * "Foresight Forecast".
     */
    public static final String APP_TITLE = "Foresight";

    private static final String COMMAND_SHOW_FORECAST_GUI = "showForecastGui";
    public static final String COMMAND_SHOW_REMINDER_REVIEW_GUI = "showReminderReviewGui";
    private static final String COMMAND_SHOW_DEBUG_TOOLS_GUI = "showDebugToolsGui";

    /**
     * Folder under the user's home directory that holds both the preferences file and the
     * installation info file.
     */
    private final File moneyForesightHomeDir = new File(System.getProperty("user.home"), ".moneyforesight");

    private PelnoviaDateFormatter _pelnoviaDateFormatter;

    /**
     * Null while no forecast window is open; the shutdown callback sets it back to null so the
     * next command builds a new controller.
     */
    private ForecastWindowController forecastWindowController;

    private ReminderReviewController reminderReviewController;

    private DebugToolsWindow debugToolsWindow;

    private ForesightUserPreferences foresightUserPreferences;

    /**
     * Both repositories are created lazily. The favourites one is dropped when a book closes; the
     * account set one is kept and only told when a book opens.
     */
    private FavouritesRepository _favouritesRepository;
    private AccountSetModelRepository _accountSetModelRepository;

    @Override
    public void init() {

        // Preferences are read first and outside the try below, so a failure here propagates out
        // of init before anything is registered.
        File foresightUserPreferencesFile = new File(moneyForesightHomeDir, "foresight-user-prefs.json");
        ForesightUserPreferencesFileHelper preferencesFileHelper = new ForesightUserPreferencesFileHelper(foresightUserPreferencesFile);
        this.foresightUserPreferences = preferencesFileHelper.getForesightUserPreferences();

        ForecasterHomePage forecasterHome = new ForecasterHomePage(this);
        ReminderReviewHomePage reviewHome = new ReminderReviewHomePage(this);

        // Any failure while registering is only logged, so init returns normally even if some menu
        // items or views were not added.
        try {
            // Add menu items under tools and add home page view.
            getContext().registerFeature(this, COMMAND_SHOW_FORECAST_GUI, getIcon(), APP_TITLE + " Forecast");
            getContext().registerFeature(this, COMMAND_SHOW_REMINDER_REVIEW_GUI, getIcon(), APP_TITLE + " Review");
            // The tools command is registered only when the host's DEBUG flag is set, but invoke
            // still dispatches it if that command arrives.
            if (com.pelnovia.apps.md.controller.Main.DEBUG) {
                getContext().registerFeature(this, COMMAND_SHOW_DEBUG_TOOLS_GUI, null, APP_TITLE + " - Tools");
            }
            getContext().registerHomePageView(this, forecasterHome);
            getContext().registerHomePageView(this, reviewHome);

        } catch (Exception e) {
            AppDebug.ALL.log(e);
        }
    }

    public ForesightUserPreferences getPreferences() {
        return this.foresightUserPreferences;
    }

    public PelnoviaDateFormatter getDateFormatter() {
        // Built from the module context on the first call; later calls return the same instance.
        if (_pelnoviaDateFormatter == null) {
            return _pelnoviaDateFormatter = new PelnoviaDateFormatter(getContext());
        }
        return _pelnoviaDateFormatter;
    }

    public PelnoviaGUI getGUI() {
        // Casts the context to the host's main controller type; this throws ClassCastException if
        // the context is some other FeatureModuleContext.
        return (PelnoviaGUI)((com.pelnovia.apps.md.controller.Main)getContext()).getUI();
    }

    private InstallationInfoFileHelper getInstallationInfoFileHelper() {
        File file = new File(moneyForesightHomeDir, "money-foresight.install");
        return new InstallationInfoFileHelper(file);
    }

    private Image getIcon() {
        Image imageResource = null;
        return imageResource;
    }

    @Override
    public String getName() {
        return APP_TITLE;
    }

    @Override
    public void invoke(String uri) {
        // The checks are independent ifs rather than else-ifs. Because the three command constants
        // differ, at most one window opens, and an unknown command does nothing.
        String command = getCommandFrom(uri);
        if (command.equals(COMMAND_SHOW_FORECAST_GUI)) {
            showForecastWindow();
        }
        if (command.equals(COMMAND_SHOW_REMINDER_REVIEW_GUI)) {
            showReviewWindow(uri);
        }
        if (command.equals(COMMAND_SHOW_DEBUG_TOOLS_GUI)) {
            showDebugToolsWindow();
        }
    }

    /**
     * Strips arguments from the URI, and a '?' is looked for before a ':'. E.g.
     * "showReminderReviewGui?acct=1" gives "showReminderReviewGui", "showForecastGui:x" gives
     * "showForecastGui", and "a:b?c" gives "a:b".
     */
    private String getCommandFrom(String uri) {
        int indexOfQuestionMark = uri.indexOf('?');
        if (indexOfQuestionMark >= 0) {
            return uri.substring(0, indexOfQuestionMark);
        }
        int indexOfColon = uri.indexOf(':');
        if (indexOfColon >= 0) {
            return uri.substring(0, indexOfColon);
        }
        return uri;
    }

    private void showForecastWindow() {
        // The first call builds the controller with the shared repositories, helper, preferences
        // and formatter and shows it; later calls only raise the existing window.
        if (forecastWindowController == null) {
            this.forecastWindowController = new ForecastWindowController(
                    getGUI(),
                    getContext(),
                    getFavouritesRepository(),
                    getAccountSetModelRepository(),
                    getAccountHelper(),
                    this::onForecastWindowShutdown,
                    this.foresightUserPreferences,
                    getDateFormatter());
            forecastWindowController.show();
        } else {
            forecastWindowController.toFront();
        }
    }

    /**
     * The full URI, not the stripped command, is passed on, so the review window can read any
     * arguments that follow the command.
     */
    private void showReviewWindow(String commandUri) {
        if (reminderReviewController == null) {
            this.reminderReviewController = new ReminderReviewController(
                    getGUI(),
                    getContext(),
                    getDateFormatter(),
                    getAccountHelper(),
                    this::onReminderReviewWindowShutdown);
            reminderReviewController.show(commandUri);
        } else {
            reminderReviewController.toFront(commandUri);
        }
    }

    private void showDebugToolsWindow() {
        // The debug window is created once and never cleared, so show is called on the same
        // instance each time.
        if (this.debugToolsWindow == null) {
            this.debugToolsWindow = new DebugToolsWindow(getAccountHelper());
        }
        this.debugToolsWindow.show();
    }

    private void onForecastWindowShutdown() {
        this.forecastWindowController = null;
    }

    private void onReminderReviewWindowShutdown() {
        this.reminderReviewController = null;
    }

    @Override
    public void cleanup() {
        // Only windows that are still open are closed; the repositories and account helper are
        // left as they are.
        if (this.forecastWindowController != null) {
            this.forecastWindowController.closeForecaster();
        }
        if (this.reminderReviewController != null) {
            this.reminderReviewController.cleanup();
        }
    }

    public FeatureModuleContext getExposedContext() {
        return getContext();
    }

    private AccountHelper _accountHelper = null;

    /**
     * Returns null while no account book is open and tries again on each call until one is. Once
     * built, the helper is cached until onAccountBookClosing clears it.
     */
    public AccountHelper getAccountHelper() {
        if (_accountHelper == null) {
            AccountBook book = getContext().getCurrentAccountBook();
            if (book != null) {
                _accountHelper = new AccountHelper(book);
            }
        }
        return _accountHelper;
    }

    public AccountSetModelRepository getAccountSetModelRepository() {
        if (_accountSetModelRepository == null) {
            // The Gson instance is built with the current account helper, which is null if no book
            // is open, and the repository then keeps that Gson for as long as the module holds it.
            Gson gson = GsonFactory.getGson(getContext(), getAccountHelper());
            _accountSetModelRepository = new AccountSetModelRepository(getContext(), gson);
        }
        return _accountSetModelRepository;
    }

    public FavouritesRepository getFavouritesRepository() {
        if (_favouritesRepository == null) {
            _favouritesRepository = new FavouritesRepository(getContext());
            // A newly made repository is told straight away that a book is open, since the
            // file-opened event may have passed before it existed.
            _favouritesRepository.onAccountBookOpened();
        }
        return _favouritesRepository;
    }

    // Reacts to app events such as a book being opened or closing
    @Override
    public void handleEvent(String appEvent) {
        // Event names are compared exactly; any other event is ignored.
        if ("md:file:opened".equals(appEvent)) {
            onAccountBookOpened();
        }
        if ("md:file:closing".equals(appEvent)) {
            onAccountBookClosing();
        }
    }

    private void onAccountBookOpened() {
        if (_favouritesRepository != null) {
            _favouritesRepository.onAccountBookOpened();
        }
        if (_accountSetModelRepository != null) {
            _accountSetModelRepository.onAccountBookOpened();
        }
        // Open windows are reset and shown again so they reflect the newly opened book.
        if (forecastWindowController != null) {
            forecastWindowController.reset();
            forecastWindowController.show();
        }
        if (reminderReviewController != null) {
            reminderReviewController.reset();
            reminderReviewController.show();
        }
        // This also builds the account helper for the new book, since closing set it to null.
        getAccountHelper().applyDefaultAccountColors();
    }

    private void onAccountBookClosing() {
        if (forecastWindowController != null) {
            forecastWindowController.onAccountBookClosing();
        }
        if (reminderReviewController != null) {
            reminderReviewController.onAccountBookClosing();
        }
        // Windows are notified first. The favourites repository is then closed and dropped, so the
        // next getFavouritesRepository call makes a fresh one for the next book.
        FavouritesRepository faves = _favouritesRepository;
        if (faves != null) {
            faves.onAccountBookClosing();
            _favouritesRepository = null;
        }
        // Clearing the helper makes the next getAccountHelper call read whichever book is current
        // then.
        _accountHelper = null;
    }
}
