/*
 * Builds the tabbed preferences dialog, loads every control from the application preferences (and,
 * for a file with syncing enabled, from that file's local storage), and writes them all back when
 * OK is pressed. The constructor creates the controls, lays out the general, appearance, network,
 * check printing, backup and home page tabs, registers listeners and then calls populateFields, so
 * the handlers already react to the values it sets. While the dialog is open, stateChanged,
 * actionPerformed and itemStateChanged keep dependent controls in step: the proxy fields, the
 * backup retention and location controls, the check preview and the theme notice. buttonPressed
 * with OK runs saveFields, which stores each control, saves to disk, refreshes the look and feel
 * when changedUIProperty is set and then fires the preferences-updated notification.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.BackupOption;
import com.pelnovia.apps.md.controller.BalanceType;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.view.gui.checks.CheckListener;
import com.pelnovia.apps.md.view.gui.checks.CheckPreviewer;
import com.pelnovia.apps.md.view.gui.checks.CheckPrinter;
import com.pelnovia.apps.md.view.gui.checks.CheckRenderer;
import com.pelnovia.apps.md.view.gui.theme.EditThemePanel;
import com.pelnovia.apps.md.view.gui.theme.GenericThemeInfo;
import com.pelnovia.apps.md.view.gui.theme.ThemeInfo;
import com.pelnovia.apps.md.view.gui.updater.Updater;
import com.pelnovia.apps.md.view.resources.BalanceTypeChoice;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nullable;

/** The preferences window, available under the Preferences menu item. 
 */
public class PreferencesWindow extends SecondaryDialog
	implements ActionListener, ChangeListener, ItemListener, CheckListener, OKButtonListener
{
	/**
	 * Size in pixels of the square rigid areas used as outer margins of the tabs, and of one
	 * vertical strut in the general tab.
	 */
	private static final int PANEL_MARGIN = 12;

	private final JCheckBox   beepOnTxnChangeCheckBox;
	private final JComboBox<String> selectionDetailsChoice;
	private final JCheckBox   fullAcctPathCheckBox;
	private final JCheckBox   seekRecordedTxnCheckBox;
	private final JCheckBox   newTxnOnRecordCheckBox;
	private final JCheckBox   separateTaxDateCheckBox;
	private final JCheckBox   useVATCheckBox;
	private final JCheckBox   showIEInPopupCheckBox;
	private final JCheckBox   caseSensitiveACCheckBox;
	private final JCheckBox   insertDecCheckBox;
	private final JComboBox<BalanceTypeChoice> sideBarBalanceChoice;
	
	private final JComboBox<String> dateFormatChoice;
	private final JComboBox<Character> decimalCharChoice;
	private final JComboBox<String> localeChoice;
	private final JComboBox<String> guiSizeChoice;
	private final JCheckBox   showSplashBox;
	private final JComboBox<FYStart> fiscalYearChoice;
	private final JComboBox<DOW> firstDayOfWeekChoice;
	/**
	 * The first, system-default entry of firstDayOfWeekChoice; saveFields compares the selection
	 * with it by identity to decide when to store null instead of a day ID.
	 */
	private final DOW         defaultDOWValue;

	private final JComboBox<ThemeInfo> themeChoice;
	private final JButton     customiseThemeButton;
	private final JLabel      themeUpdateLabel;

	private final FontSelector mainFontChoice;
	private final FontSelector numericFontChoice;
	private final FontSelector printFontChoice;

	private final JComboBox<Integer> txnMatchThresholdBox;
	private final JCheckBox   preprocessDownloadsBox;
	private final JCheckBox   useProxyCheckBox;
	private final JCheckBox   autoSyncCheckBox;
	private final JCheckBox   clearOnConfirmBox;
	private final JCheckBox   useBankClearanceDatesBox;
	private final JCheckBox   preferAmtSignToTxnTypeBox;
	private final JComboBox<Updater.UpdateOption> updatesChoice;
	
	/**
	 * Not final because both sync check boxes are created only when the open file has syncing
	 * enabled; otherwise they stay null and every use is guarded by a null check.
	 */
	private JCheckBox        autocommitRemindersBox;
	private JCheckBox        syncMobileDataBox;
	
	private final JTextField  proxyHostField;
	private final JTextField  proxyPortField;
	private final JCheckBox   authProxyCheckBox;
	private final JTextField  proxyUserField;
	private final JPasswordField proxyPassField;
	private final JTextField  defaultBrowserField;
	private final JCheckBox   observeBPWindowBox;

	/**
	 * Kept in the same order as the names in localeChoice, so a combo index is also an index into
	 * this list for both populateFields and saveFields.
	 */
	private final ArrayList<Locale> locales;

	private final JButton     printTestButton;
	private final CheckPreviewer ckPreview;
	/**
	 * Renderer currently registered with this window as a check listener; showSettingsPanel
	 * unregisters it before switching to the newly selected one, so only one renderer notifies the
	 * preview.
	 */
	private CheckRenderer     renderer     = null;
	private final JScrollPane settingsPanel;
	private final JComboBox<CheckRenderer> checkTypeChoice;

	private final JComboBox<BackupChoice> backupChoice;
	private final JComboBox<String> destroyBackupChoices;
	private final JLabel destroyBackupLabel1;
	private final JLabel destroyBackupLabel2;
	private final JCheckBox   locationCheckbox;
	private final JLabel      locationField;
	private final JButton     bBrowse;
	private final JButton     bBrowseBrowser;

	private final HomeViewSettings  homeViewSettings;
	
	private final PelnoviaGUI mdGUI;
	private final MDStrings  strings;
	private final MDFonts    fonts;
	private final AccountBookWrapper dataFile;
	private final LocalStorage dataStorage;
	/**
	 * The splash screen counts as hidden while this file exists in the platform root path;
	 * showSplashBox shows the inverse of its existence and saveFields creates or deletes it.
	 */
	private final File suppressSplashMarkerFile;

	// if you mutate the UI/look and feel, we need to refresh - this boolean flags that
	private boolean changedUIProperty = false;

	public PreferencesWindow(PelnoviaGUI mdGUI) {
		super(mdGUI, (Frame) null, mdGUI.strings().pref_header, true);
		this.mdGUI = mdGUI;
		Resources res = mdGUI.getResources();
		strings = mdGUI.getStrings();
		fonts = mdGUI.getFonts();
		dataFile = mdGUI.getCurrentAccounts();
		// Null when no file is open; the sync check boxes then fall back to checked in
		// populateFields.
		dataStorage = dataFile==null ? null : dataFile.getBook().getLocalStorage();

		String rootPath = mdGUI.getMain().getPlatformHelper().getRootPath();
		suppressSplashMarkerFile = new File(rootPath, "no-splash.txt");
		
		// Font Size options
		String[] fontSizes = new String[17];
		// Builds 17 labels for offsets -8 through +8, stored at index offset+8: -8 goes to index 0
		// as "-8", 0 to index 8 as the default label, and 3 to index 11 as "+3"; the font
		// increment preference is read and written through this same +8 shift.
		for (int i=-8; i<9; i++) {
			if (i==0)
				fontSizes[i+8] = strings._default;
			else
				fontSizes[i+8] = i>0 ? "+"+Math.abs(i) : "-"+Math.abs(i);
		}
		
		// the show splash screen box
		showSplashBox = new JCheckBox(strings.show_splash_screen);
		
		// some labels and other components
		beepOnTxnChangeCheckBox = new JCheckBox(strings.beep_on_txn_change);
		
		// The order matters: populateFields and saveFields treat index 0 as the "popup" details
		// mode and any other index as "inwindow".
		selectionDetailsChoice = new JComboBox<>(new String[]{
			strings.selection_details_view_separate,
			strings.selection_details_view_inwindow
		});

		fullAcctPathCheckBox    = new JCheckBox(strings.show_full_account_path);

		newTxnOnRecordCheckBox  = new JCheckBox(strings.new_transaction_on_record);
		seekRecordedTxnCheckBox = new JCheckBox(strings.seek_to_recorded_txns);

		separateTaxDateCheckBox = new JCheckBox(strings.seprt_tax_date);
		useVATCheckBox          = new JCheckBox(strings.use_vat);

		showIEInPopupCheckBox   = new JCheckBox(strings.show_ie_in_popup);
		caseSensitiveACCheckBox = new JCheckBox(strings.casestv_ac);
		
		insertDecCheckBox       = new JCheckBox(strings.insert_dec);
		
		updatesChoice = new JComboBox<>(
			new Updater.UpdateOption[] {Updater.UpdateOption.DONT_CHECK, Updater.UpdateOption.STABLE, Updater.UpdateOption.PREVIEWS}
		);
		
		// Create the fiscal year start options: the first of each month, plus April 6
		fiscalYearChoice = new JComboBox<>();
		// Each value is a month and day packed as mmdd, so 101 is January 1 and 406 is April 6;
		// FYStart turns it into a month-and-day label and saveFields stores the number itself.
		fiscalYearChoice.addItem(new FYStart(101));
		fiscalYearChoice.addItem(new FYStart(201));
		fiscalYearChoice.addItem(new FYStart(301));
		fiscalYearChoice.addItem(new FYStart(401));	// tax
		fiscalYearChoice.addItem(new FYStart(406));	// tax
		fiscalYearChoice.addItem(new FYStart(501));
		fiscalYearChoice.addItem(new FYStart(601));
		fiscalYearChoice.addItem(new FYStart(701));
		fiscalYearChoice.addItem(new FYStart(801));
		fiscalYearChoice.addItem(new FYStart(901));
		fiscalYearChoice.addItem(new FYStart(1001));
		fiscalYearChoice.addItem(new FYStart(1101));
		fiscalYearChoice.addItem(new FYStart(1201));

		// Create the First Day of the Week, starting with the system default.
		firstDayOfWeekChoice = new JComboBox<>();
		// The entry with a null day stands for the system default and is kept in defaultDOWValue;
		// the seven named days follow it.
		firstDayOfWeekChoice.addItem(defaultDOWValue = new DOW(null));
		for (DateUtil.DayOfWeek day : List.of(DateUtil.DayOfWeek.sunday, DateUtil.DayOfWeek.monday,
				DateUtil.DayOfWeek.tuesday, DateUtil.DayOfWeek.wednesday, DateUtil.DayOfWeek.thursday,
				DateUtil.DayOfWeek.friday, DateUtil.DayOfWeek.saturday)) {
			firstDayOfWeekChoice.addItem(new DOW(day));
		}
		
		// what theme to use
		themeUpdateLabel = new JLabel(" ");
		// Filled with every theme ThemeInfo reports; when the stored theme ID matches none of them
		// populateFields falls back to index 0.
		themeChoice = new JComboBox<>(ThemeInfo.getAllThemes().toArray(new ThemeInfo[0]));
		customiseThemeButton = new JButton(MDAction.create(mdGUI, "customize_theme", e -> customizeTheme()));
			
		// the transaction match threshold box
		txnMatchThresholdBox = new JComboBox<>();
		// Day windows offered for matching downloaded transactions; -1 comes first and is also the
		// value populateFields reads when nothing is stored.
		for (int i : new int[] {-1, 1, 2, 3, 4, 5, 6, 7, 14, 21, 30, 45, 60, 75, 90}) {
			txnMatchThresholdBox.addItem(i);
		}
		// Number of days difference for a match; -1 is shown as the default
		txnMatchThresholdBox.setRenderer( new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list,
						Object value,int index, boolean isSelected,
						boolean cellHasFocus) {
				Component comp=super.getListCellRendererComponent(list,value,index,isSelected,cellHasFocus);
				if(value instanceof Integer) {
					Integer val=(Integer)value;
					// Any negative value gets the default label; non-negative values keep the
					// number text set by the superclass call above.
					if(val.intValue()<0) {
						setText(strings._default);
					}
				}
				return comp;
			}
		});
		autoSyncCheckBox       = new JCheckBox(strings.autosync_pref);
		clearOnConfirmBox      = new JCheckBox(strings.mark_confirmed_txns_cleared);
		preferAmtSignToTxnTypeBox = new JCheckBox(strings.online_amt_sign_overrides_txntype);
		useBankClearanceDatesBox  = new JCheckBox(strings.use_bank_clearance_dates);

		// Both sync options exist only for a file with syncing enabled; with no open file or no
		// syncing they stay null and are neither laid out, filled nor saved.
		if(dataFile!=null && dataFile.isSyncingEnabled()) {
			autocommitRemindersBox = new JCheckBox(strings.pref_autocommit_reminders);
			syncMobileDataBox = new JCheckBox(strings.pref_sync_mobile_data);
		}
		preprocessDownloadsBox = new JCheckBox(strings.auto_matchmerge_downloaded_txns);

		useProxyCheckBox       = new JCheckBox(strings.use_proxy);
		proxyHostField         = new JTextField("", 25);
		proxyPortField         = new JTextField("", 6);
		authProxyCheckBox      = new JCheckBox(strings.authenticated_proxy);
		proxyUserField         = new JTextField("", 25);
		proxyPassField         = new JPasswordField("", 25);
		defaultBrowserField    = new JTextField("", 25);
		observeBPWindowBox     = new JCheckBox(strings.observe_bp_window, true);
		
		// decimal character choice
		decimalCharChoice = new JComboBox<>(new Character[] { '.', ',' });
		
		// the date formats		
		Vector<String> dateFormats = new Vector<>();
		dateFormats.addElement("MM/dd/yyyy");
		dateFormats.addElement("MM.dd.yyyy");
		dateFormats.addElement("yyyy/MM/dd");
		dateFormats.addElement("yyyy.MM.dd");
		dateFormats.addElement("dd/MM/yyyy");
		dateFormats.addElement("dd.MM.yyyy");
		
		// If the stored format is not one of the six above it is appended, so populateFields can
		// still select it instead of leaving another format selected.
		String defaultDtFmt = prefs.getShortDateFormat();
		if (!dateFormats.contains(defaultDtFmt)) {
			// keep the current format selectable
			dateFormats.addElement(defaultDtFmt);
		}
		dateFormatChoice = new JComboBox<>(dateFormats);

		// the sidebar balance choice
		Vector<BalanceTypeChoice> sideBarBalanceFormats = new Vector<>();
		sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.CURRENT_BALANCE));
		sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.BALANCE));
		sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.CLEARED_BALANCE));
		sideBarBalanceChoice = new JComboBox<>(sideBarBalanceFormats);

		// the locales, sorted according to their display name
		locales = new ArrayList<>(Arrays.asList(prefs.getAvailableLocales()));
		// Sorted by display name so the combo lists the locales alphabetically as the user sees
		// them.
		locales.sort(Comparator.comparing(Locale::getDisplayName));
		// make sure we include the currently-selected locale
		Locale thisLocale = Locale.getDefault();
		// Util.isSameLocale is used rather than List.contains so that a different Locale instance
		// for the same locale still counts as present; when nothing matches, the default is
		// inserted at the front so it can be shown.
		boolean haveLocale = false;
		for(Locale l : locales) {
			if(Util.isSameLocale(thisLocale, l)) {
				haveLocale = true;
				break;
			}
		}
		if(!haveLocale) {
			// Inserting at index 0 shifts every other locale down by one; locales and localeNames
			// stay aligned because the names are built after this.
			locales.add(0, thisLocale);
		}
		// now create a list of names
		String[] localeNames = new String[locales.size()];
		for(int i=0; i<localeNames.length; i++)
			localeNames[i]=locales.get(i).getDisplayName();
		localeChoice = new JComboBox<>(localeNames);
		
		// the gui size choice
		guiSizeChoice = new JComboBox<>(fontSizes);
		
		// the print test button
		printTestButton = new JButton(strings.print_test_check);

		// the check print panel
		Account account = mdGUI.getCurrentAccount();
		CurrencyType currency;
		// Check renderers need a currency: the current account's when one is selected, otherwise
		// the base type of a default table built for USD on a throwaway fake book.
		if (account!=null) {
			currency = account.getCurrencyType();
		} else {
			AccountBook fakeBook = AccountBook.fakeAccountBook();
			currency = CurrencyUtil.createDefaultTable(fakeBook, "USD").getBaseType();
		}
		ckPreview = new CheckPreviewer(mdGUI);
		
		// check style panel
		checkTypeChoice = new JComboBox<>();
		// One renderer per stored check profile, in profile order, so the combo index is the same
		// number passed to getRenderer and saved under print.last_check_type.
		int checkTypeCount = mdGUI.getMain().getPreferences().getCheckProfileCount();
		for (int i=0; i<checkTypeCount; i++) {
			checkTypeChoice.addItem(CheckRenderer.getRenderer(mdGUI, currency, i));
		}
		// This selection happens before the item listener is registered, so it fires nothing;
		// showSettingsPanel is therefore called explicitly after the check printing panel is laid
		// out.
		checkTypeChoice.setSelectedIndex(prefs.getIntSetting("print.last_check_type", 0));

		// home view panel
		homeViewSettings = new HomeViewSettings(mdGUI);
		

		//////////////////////////////////////////////////////////
		// setup the categorized panels that will be in the window
		
		JPanel genPanel = new JPanel(new GridBagLayout());
		JPanel lookPanel = new JPanel(new GridBagLayout());
		JPanel netPanel = new JPanel(new GridBagLayout());
		JPanel ckPrintPanel = new JPanel(new GridBagLayout());
		JPanel backupPanel = new JPanel(new GridBagLayout());
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(10, 15, 15, 15));

		int y=0;
		
		// GENERAL PREFERENCES
		int margin = PANEL_MARGIN;
		genPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		// In these grids each row puts one control in column 1 and one in column 2, and y is
		// incremented on the last cell of the row; column 0 takes the spare width through its
		// weight.
		genPanel.add(Box.createVerticalStrut(12), GridC.getc(0, y++).wx(1f));
		
		genPanel.add(fullAcctPathCheckBox, GridC.getc(1, y).field());
		genPanel.add(newTxnOnRecordCheckBox, GridC.getc(2, y++).field());

		genPanel.add(seekRecordedTxnCheckBox, GridC.getc(1, y).field());
		genPanel.add(separateTaxDateCheckBox, GridC.getc(2, y++).field());

		genPanel.add(useVATCheckBox, GridC.getc(1, y).field());
		genPanel.add(showIEInPopupCheckBox, GridC.getc(2, y++).field());

		genPanel.add(caseSensitiveACCheckBox, GridC.getc(1, y).field());
		genPanel.add(beepOnTxnChangeCheckBox, GridC.getc(2, y++).field());
		
		genPanel.add(insertDecCheckBox, GridC.getc(1, y).field());
		// A 20-pixel strut with horizontal weight in column 3 on the last check box row, sharing
		// the spare width on the right.
		genPanel.add(Box.createVerticalStrut(20), GridC.getc(3, y++).wx(1f));
		
		// append a new panel to the general
		JPanel subPanel = new JPanel(new GridBagLayout());
		// The labelled combo boxes go into a nested grid that spans all four columns and is
		// centred under the check boxes; the following strut, weighted in both directions, absorbs
		// the leftover space.
		genPanel.add(subPanel, GridC.getc(0, y++).colspan(4).center().topInset(20));
		genPanel.add(Box.createVerticalStrut(margin), GridC.getc(2, y).wxy(1f, 1f));

		int subRow = 0;
		
		subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "selection_details_view")), GridC.getc(1, subRow).label());
		subPanel.add(selectionDetailsChoice, GridC.getc(2, subRow++).field().wx(0f) );

		subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "sidebar_balance")), GridC.getc(1, subRow).label());
		subPanel.add(sideBarBalanceChoice, GridC.getc(2, subRow++).field().wx(0f) );
		
		subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "date_format")), GridC.getc(1, subRow).label());
		subPanel.add(dateFormatChoice, GridC.getc(2, subRow++).field().wx(0f) );
		
		subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "decimal_char")), GridC.getc(1, subRow).label());
		subPanel.add(decimalCharChoice, GridC.getc(2, subRow++).field().wx(0f) );

		// The locale row exists only when the locale can be changed; saveFields checks the same
		// flag before storing a locale, so a hidden combo is never saved.
		if (mdGUI.getMain().getSourceInformation().getCanChangeLocale()) {
			subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "locale")), GridC.getc(1, subRow).label());
			subPanel.add(localeChoice, GridC.getc(2, subRow++).field().wx(0f) );
		}
		
		subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "fiscal_year_start")), GridC.getc(1, subRow).label());
		subPanel.add(fiscalYearChoice, GridC.getc(2, subRow++).field().wx(0f) );
		
		subPanel.add(new JLabel(StringUtilsKt.getLabelify(strings.first_day_of_week)), GridC.getc(1, subRow).label());
		subPanel.add(firstDayOfWeekChoice, GridC.getc(2, subRow++).field().wx(0f) );

		// Same pattern for update checking: the row is shown and the choice saved only when
		// updates are enabled.
		if(mdGUI.getMain().getSourceInformation().getUpdatesEnabled()) {
			subPanel.add(new JLabel(res.labelify(strings.check_for_updates)), GridC.getc(1, subRow).label());
			subPanel.add(updatesChoice, GridC.getc(2, subRow++).field().wx(0f) );
		}

		subPanel.add(Box.createVerticalStrut(10), GridC.getc(1, subRow).wy(1f));

		
		// LOOK PREFERENCES
		int lookRow = 0;
		
		lookPanel.add(Box.createRigidArea(new Dimension(margin, margin)), GridC.getc(0, lookRow++).wxy(1f, 0f));
		// The notice label starts as a single space so it keeps its row height; themeWasSelected
		// swaps in the theme change message when the selected theme differs from the stored one.
		lookPanel.add(themeUpdateLabel, GridC.getc(2, lookRow++).colspan(2).center().bottomInset(10));
		
		lookPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "theme_name")), GridC.getc(1, lookRow).label());
		lookPanel.add(themeChoice, GridC.getc(2, lookRow).field());
		lookPanel.add(customiseThemeButton, GridC.getc(3, lookRow++));

		// font options
		String[] fontFamilyList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		
		// One shared, unmodifiable list of every installed font family; makeFontSelector copies it
		// for each selector before inserting that selector's own default entry.
		List<FontOption> allFontOptions = Arrays.stream(fontFamilyList)
			.map(FontOption::new)
			.collect(Collectors.toUnmodifiableList());

		// Only the print font gets a size combo, offering 4 through 40, 37 entries; the other two
		// selectors pass null and have no size choice.
		List<Integer> printFontSizes = new ArrayList<>();
		for (int i=4; i <= 40; i++)
			printFontSizes.add(i);

		// Each selector's first entry is its own default font, so index 0 always means "use the
		// default" and is saved as null.
		mainFontChoice = makeFontSelector(allFontOptions, fonts.defaultTextDefault, null);
		numericFontChoice = makeFontSelector(allFontOptions, fonts.monoDefault, null);
		printFontChoice = makeFontSelector(allFontOptions, fonts.printDefault, printFontSizes);

		lookPanel.add(new JLabel(res.labelify(strings.font)), GridC.getc(1, lookRow).label());
		lookPanel.add(mainFontChoice, GridC.getc(2, lookRow++).field().colspan(2));

		lookPanel.add(new JLabel(res.labelify(strings.numeric_font)), GridC.getc(1, lookRow).label());
		lookPanel.add(numericFontChoice, GridC.getc(2, lookRow++).field().colspan(2));

		lookPanel.add(new JLabel(res.labelify(strings.print_font)), GridC.getc(1, lookRow).label());
		lookPanel.add(printFontChoice, GridC.getc(2, lookRow++).field().colspan(2));
		
		lookPanel.add(new JLabel(res.labelify(strings.font_size)), GridC.getc(1, lookRow).label());
		lookPanel.add(guiSizeChoice, GridC.getc(2, lookRow++).field().wx(0f) );
		
		lookPanel.add(showSplashBox, GridC.getc(2, lookRow++).field().wx(0f));

		lookPanel.add(Box.createHorizontalStrut(350), GridC.getc(1, lookRow++).colspan(2));
		// The bottom margin carries the remaining weight in both directions, so the rows above
		// stay at their preferred sizes.
		lookPanel.add(Box.createRigidArea(new Dimension(margin, margin)), GridC.getc(10, lookRow).wxy(1f, 1f)); // bottom margin
		
		
		// the network tab
		int netRow = 0;
		
		// the browse button
		bBrowseBrowser = new JButton(strings.browse_files);
		bBrowseBrowser.addActionListener(this);

		netPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
		netPanel.add(Box.createHorizontalStrut(8), GridC.getc(0, netRow++).wxy(1f, 1f));
		// The default browser row is shown only where the platform lets the user choose a browser;
		// the field is still filled and saved either way.
		if (mdGUI.getMain().getPlatformHelper().getUserCanChooseBrowser()) {
			netPanel.add(
				new JLabel(UiUtil.getLabelText(mdGUI, "default_browser"), SwingConstants.RIGHT),
				AwtUtil.getConstraints(0, netRow, 1, 0, 1, 1, true, false, 4, 0, 4, 0)
			);
			netPanel.add(defaultBrowserField,
				AwtUtil.getConstraints(1, netRow, 1, 0, 1, 1, true, false, 4, 0, 4, 0));
			netPanel.add(
				bBrowseBrowser,
				AwtUtil.getConstraints(2, netRow++, 0, 0, 1, 1, true, false, 4, 8, 4, 0)
			);
		}

		// The threshold combo sits inside a sentence: the two txn_date_match_window strings are
		// placed before and after it.
		JPanel txnMatchWinPanel = new JPanel(new GridBagLayout());
		txnMatchWinPanel.add(new JLabel(strings.txn_date_match_window_0+" "), GridC.getc(0, 0));
		txnMatchWinPanel.add(txnMatchThresholdBox, GridC.getc(1, 0));
		txnMatchWinPanel.add(new JLabel(" "+strings.txn_date_match_window_1), GridC.getc(2, 0).wx(1f).fillx());
		
		netPanel.add(autoSyncCheckBox, GridC.getc(1, netRow++).field());
		netPanel.add(preprocessDownloadsBox, GridC.getc(1, netRow++).field());
		netPanel.add(clearOnConfirmBox, GridC.getc(1, netRow++).field());
		netPanel.add(useBankClearanceDatesBox, GridC.getc(1, netRow++).field());
		netPanel.add(preferAmtSignToTxnTypeBox, GridC.getc(1, netRow++).field());
		
		if(autocommitRemindersBox!=null) netPanel.add(autocommitRemindersBox, GridC.getc(1, netRow++).field());
		if(syncMobileDataBox!=null) netPanel.add(syncMobileDataBox, GridC.getc(1, netRow++).field());

		// The proxy rows are always laid out; useProxyChanged and authProxyChanged enable the
		// host, port and credential fields only when the matching boxes allow it.
		netPanel.add(useProxyCheckBox, GridC.getc(1, netRow++).field().colspan(2).insets(10, 0, 4, 0));
		netPanel.add(
			new JLabel(UiUtil.getLabelText(mdGUI, "proxy_host"), SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, netRow, 1, 0, 1, 1, true, false, 4, 0, 4, 0)
		);
		netPanel.add(proxyHostField,
			AwtUtil.getConstraints(1, netRow++, 1, 0, 1, 1, true, false, 4, 0, 4, 0));

		netPanel.add(
			new JLabel(UiUtil.getLabelText(mdGUI, "proxy_port"), SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, netRow, 1, 0, 1, 1, true, false, 4, 0, 10, 0)
		);
		netPanel.add( proxyPortField,
			AwtUtil.getConstraints(1, netRow++, 1, 0, 1, 1, true, false, 4, 0, 10, 0)
		);

		netPanel.add(authProxyCheckBox,
			AwtUtil.getConstraints(1, netRow++, 1, 0, 2, 1, true, false, 4, 0, 4, 0));
		netPanel.add(
			new JLabel(UiUtil.getLabelText(mdGUI, "username"), SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, netRow, 1, 0, 1, 1, true, false, 4, 0, 4, 0)
		);
		netPanel.add(proxyUserField,
			AwtUtil.getConstraints(1, netRow++, 1, 0, 1, 1, true, false, 4, 0, 4, 0));
		netPanel.add(
			new JLabel(UiUtil.getLabelText(mdGUI, "password"), SwingConstants.RIGHT),
			AwtUtil.getConstraints(0, netRow, 1, 0, 1, 1, true, false, 4, 0, 18, 0)
		);
		netPanel.add(proxyPassField,
			AwtUtil.getConstraints(1, netRow++, 1, 0, 1, 1, true, false, 4, 0, 18, 0));
		
		// Shown only when direct OFX is enabled, but populateFields and saveFields handle
		// ofx.observe_bp_window regardless.
		if (mdGUI.getMain().getSourceInformation().getDirectOFXEnabled()) {
			netPanel.add(
				observeBPWindowBox,
				GridC.getc(1, netRow++).field().west().fillnone()
			);
		}
		
		netPanel.add(txnMatchWinPanel, GridC.getc(1, netRow++).field().west());
		netPanel.add(Box.createHorizontalStrut(8), GridC.getc(3, netRow).wxy(1f, 1f));

				
		// CHECK PRINTING STUFF
		int ckRow = 0;
		JPanel leftPanel = new JPanel(new GridBagLayout());

		// Scroll pane whose view showSettingsPanel replaces with the selected renderer's
		// configuration component.
		settingsPanel = new JScrollPane();
		settingsPanel.getVerticalScrollBar().setUnitIncrement(25); // scroll by larger steps

		leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, true, true));
		leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(2, 1, 0, 0, 1, 1, true, true));

		// Preview of the selected check type; checkUpdated re-renders it whenever the registered
		// renderer reports a change.
		leftPanel.add(ckPreview, AwtUtil.getConstraints(0, 2, 1, 1, 1, 1, true, true));
		leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(0, 3, 1, 0, 1, 1, false, false));
		leftPanel.add(printTestButton, AwtUtil.getConstraints(0, 4, 1, 0, 1, 1, false, false));

		ckPrintPanel.setBorder( new EmptyBorder(10, 10, 10, 10) );
		ckPrintPanel.add(leftPanel, AwtUtil.getConstraints(0, ckRow, 0, 1, 1, 20, false, false));
		ckPrintPanel.add(new JLabel(" "), AwtUtil.getConstraints(3, ckRow++, 0, 0, 1, 1, true, true));

		ckPrintPanel.add(new JLabel(strings.check_type+" ", SwingConstants.RIGHT),
			AwtUtil.getConstraints(1, ckRow, 0, 0, 1, 1, true, true));
		ckPrintPanel.add(checkTypeChoice,
			AwtUtil.getConstraints(2, ckRow++, 1, 0, 1, 1, true, true));
			
		ckPrintPanel.add( settingsPanel,
			AwtUtil.getConstraints(1, ckRow++, 1, 1, 2, 2, true, true));

		ckPrintPanel.add(new JLabel(" "), AwtUtil.getConstraints(3, ckRow++, 0, 0, 1, 1, true, true));
		
		ckPrintPanel.add(Box.createRigidArea(new Dimension(margin, margin)), GridC.getc(0, ckRow).wxy(1f, 0f));

		// show the settings for the initially selected check type
		showSettingsPanel();
		
		
		// BACKUP PREFERENCES
		int backupRow = 0;
		
		// The three options are wrapped in BackupChoice so they show localized labels; equality on
		// the wrapped option lets populateFields select one with a freshly built BackupChoice.
		backupChoice = new JComboBox<>(new BackupChoice[] {
			new BackupChoice(BackupOption.none), 
			new BackupChoice(BackupOption.daily),
			new BackupChoice(BackupOption.dailyPlus)
				});
		// Handle changing from "No backups" to either of the other options
		backupChoice.addItemListener((ItemEvent e) -> checkBackupChoices());
		
		destroyBackupChoices = new JComboBox<>();
		// Retention choices are the strings "1" to "50" at indexes 0 to 49, with the unlimited
		// label last at index 50; index 4 is "5", the preselected count before populateFields
		// applies the stored value.
		for (int i=1; i<=50; i++) {
			destroyBackupChoices.addItem(Integer.toString(i));
		}
		destroyBackupChoices.addItem(strings.p_b_destroy_u);

		destroyBackupChoices.setSelectedIndex(4);	//the default number of backups
		destroyBackupLabel1 = new JLabel("  " + strings.p_b_destroy_msg1 + " ");
		destroyBackupLabel2 = new JLabel(" " + strings.p_b_destroy_msg2);
		
		locationCheckbox = new JCheckBox(strings.p_bkup_s_l);
		// Both the location check box and the choose button route through actionPerformed, which
		// first re-runs checkBackupChoices.
		locationCheckbox.addActionListener(this);
		
		bBrowse = new JButton(strings.choose_location);
		bBrowse.addActionListener(this);
		locationField = new JLabel("");
		
		backupPanel.add(Box.createRigidArea(new Dimension(margin, margin)), GridC.getc(0, backupRow++).wxy(1f, 0f));
		
		backupPanel.add(Box.createVerticalStrut(10), GridC.getc(1, backupRow++));
		backupPanel.add(new JLabel(res.labelify(strings.backup_option_label)), GridC.getc(0, backupRow).label());
		backupPanel.add(backupChoice, GridC.getc(1, backupRow++).colspan(3).west());

		backupPanel.add(Box.createVerticalStrut(10), GridC.getc(1, backupRow++));
		JPanel tmpP = new JPanel(new GridBagLayout());
		tmpP.add(destroyBackupLabel1, GridC.getc(0, 0));
		tmpP.add(destroyBackupChoices, GridC.getc(1, 0));
		tmpP.add(destroyBackupLabel2, GridC.getc(2, 0));
		backupPanel.add(tmpP, GridC.getc(1, backupRow++).west());

		// spit out the location of the backup options
		// We don't do this on the Mac when it's running in a sandboxed
		// environment
		if (!Platform.isMac() || !mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox()) {
			// The location picker row is added except on a Mac that is constrained to a sandbox;
			// locationCheckbox and locationField are still read and saved in that case.
			backupPanel.add(Box.createVerticalStrut(20), GridC.getc(0, 4).filly());

			tmpP = new JPanel(new GridBagLayout());
			tmpP.add(locationCheckbox, GridC.getc(0, 0).fillx().rightInset(12));
			tmpP.add(bBrowse, GridC.getc(1, 0));
			tmpP.add(locationField, GridC.getc(0, 0).colspan(3).fillx().insets(50, 10, 0, 0));
			tmpP.add(Box.createHorizontalStrut(350), GridC.getc(0, 2).wx(1f).colspan(3));
			backupPanel.add(tmpP, GridC.getc(1, backupRow++).fillx());
		}
			
		backupPanel.add(Box.createRigidArea(new Dimension(margin, margin)), GridC.getc(2, backupRow++).wxy(1f, 1f)); // bottom margin

		// Fix up the components within each of the internal panels for Mac.
		PelnoviaLAF.fixForMacRecursive(genPanel);
		PelnoviaLAF.fixForMacRecursive(netPanel);
		PelnoviaLAF.fixForMacRecursive(ckPrintPanel);
		PelnoviaLAF.fixForMacRecursive(lookPanel);
		PelnoviaLAF.fixForMacRecursive(backupPanel);
		PelnoviaLAF.fixForMacRecursive(homeViewSettings);

		
		// add them all to a tabbed panel
		JTabbedPane tabbedPane = new JTabbedPane();
		// All panels are built, but the network and check printing tabs are added only when the
		// source information enables them; their values are still loaded and saved.
		tabbedPane.addTab(strings.pref_general, null, genPanel);
		tabbedPane.addTab(strings.pref_appearance, null, lookPanel);
		if (mdGUI.getMain().getSourceInformation().getNetworkPreferencesEnabled())
			tabbedPane.addTab(strings.pref_network, null, netPanel);
		if (mdGUI.getMain().getSourceInformation().getCheckPrintingEnabled())
			tabbedPane.addTab(strings.pref_checkPrint, null, ckPrintPanel);
		tabbedPane.addTab(strings.pref_backup, null, backupPanel);
		tabbedPane.addTab(strings.pref_homepage, null, homeViewSettings);
		
		if (Platform.isMac()) {
			// On Mac, make the backgrounds of all the panels' components clear
			PelnoviaLAF.makeBackgroundsClear(genPanel);
			PelnoviaLAF.makeBackgroundsClear(netPanel);
			PelnoviaLAF.makeBackgroundsClear(lookPanel);
			PelnoviaLAF.makeBackgroundsClear(ckPrintPanel);
			PelnoviaLAF.makeBackgroundsClear(backupPanel);
			PelnoviaLAF.makeBackgroundsClear(homeViewSettings);
		}
		
		// Passing this as the listener routes OK and Cancel to buttonPressed.
		OKButtonPanel okButtonPanel = new OKButtonPanel(mdGUI, this);
		
		//////////////////////////////////////////////
		// finally add the tabbed panel to the content pane of the window
		
		mainPanel.add(tabbedPane, BorderLayout.CENTER);
		mainPanel.add(okButtonPanel, BorderLayout.SOUTH);
		getContentPane().add(mainPanel);

		// Listeners are registered before populateFields, so the values it sets fire stateChanged
		// and itemStateChanged; populateFields still calls useProxyChanged itself for the case
		// where no selection changes and no event fires.
		useProxyCheckBox.addChangeListener(this);
		authProxyCheckBox.addChangeListener(this);

		// set the listener for the test button
		printTestButton.addActionListener(this);

		// also, set the listener for the check style choice - changing
		// this component has to update some others
		checkTypeChoice.addItemListener(this);
		// Registered before populateFields, so selecting the stored theme there runs
		// themeWasSelected through itemStateChanged when the selection moves away from the first
		// theme.
		themeChoice.addItemListener(this);
		
		populateFields();
		// Any exception from pack is ignored; the size below is taken from getPreferredSize either
		// way.
		try {
			pack();
		} catch(Exception ex) {}
		Dimension prefsz = getPreferredSize();
		// The preferred size plus padding is clamped to 500..750 wide and 450..550 high: a
		// preferred 800 by 300 gives 750 (840 capped) by 450 (360 raised).
		prefsz.width = Math.min(750, Math.max(500, prefsz.width+40));
		prefsz.height = Math.min(550, Math.max(450, prefsz.height+60));
		AwtUtil.setupWindow(this, prefsz.width, prefsz.height, null);
		
		// Run once the window is set up, so the customize button and theme notice match the
		// initial selection even if no item event fired; it also sets changedUIProperty.
		themeWasSelected();
		okButtonPanel.setDefaultButton(getRootPane());
	}

	/**
	 * Copies the shared list so inserting this selector's default at index 0 leaves the other
	 * selectors untouched; allFontOptions itself cannot be modified.
	 */
	private FontSelector makeFontSelector(List<FontOption> allFontOptions, Font defaultFont, List<Integer> fontSizes) {
		List<FontOption> fontOptions = new ArrayList<>(allFontOptions);
		fontOptions.add(0, new FontOption(defaultFont));
		return new FontSelector(fontOptions, fontSizes);
	}

	/** format for the fiscal year start labels */
	private DateFormat fyFormat = new SimpleDateFormat("MMMMM d");

	/** class for selecting first day of fiscal year */
	private class FYStart {
		/**
		 * Month and day packed as mmdd, for example 406 for April 6; it is also the equality and
		 * hash key, so setSelectedItem with a new FYStart finds the list entry with the same
		 * value.
		 */
		int mmdd;
		String label;
		
		FYStart(int mmdd) {
			this.mmdd=mmdd;
			// Adds the mmdd to 20110000 to form a yyyymmdd date, e.g. 406 becomes 20110406, then
			// formats only the full month name and the day with fyFormat. fyFormat is declared
			// after the constructor but, as an instance field initializer, is set before the
			// constructor body creates any FYStart.
			label = fyFormat.format(Util.convertIntDateToLong(20110000+mmdd)); 
		}
		
		@Override
		public String toString() {
			return label; 
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof FYStart) {
				return this.mmdd==((FYStart)obj).mmdd;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return this.mmdd;
		}
	}

	/** class to manage the first day of week */
	private class DOW {
		/**
		 * Null marks the system-default entry, whose label names the system's current first day.
		 */
		@Nullable
		final DateUtil.DayOfWeek dayOfWeek;

		public DOW(@Nullable DateUtil.DayOfWeek dayOfWeek) {
			this.dayOfWeek = dayOfWeek;
		}

		@Override
		public boolean equals(Object obj) {
			if(obj==null)
				return false;
			if(obj instanceof DOW) {
				DOW dow = (DOW)obj;
				// Enum values are compared by identity and two null days are equal, so a new
				// DOW(null) would also match defaultDOWValue.
				return dow.dayOfWeek == this.dayOfWeek;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return dayOfWeek == null ? 0 : dayOfWeek.hashCode();
		}
		
		@Override
		public String toString() {
			if (dayOfWeek == null) {
				// The default label appends the system's first day in parentheses, looked up from
				// DateUtil each time the label is built.
				return strings._default + " (" + mdGUI.getResources().getString(DateUtil.getDefaultSystemDayOfWeek()) + ")";
			} else {
				return mdGUI.getResources().getString(dayOfWeek);
			}
		}
	}

	private void populateFields() {
		boolean isSynced = dataFile==null ? false : dataFile.isSyncingEnabled();
		
		// the insert decimal checkbox
		insertDecCheckBox.setSelected(prefs.getBoolSetting("gui.quickdecimal", false));

		// general tab
		seekRecordedTxnCheckBox.setSelected(prefs.getBoolSetting("gui.register_follows_txns", true));
		fullAcctPathCheckBox.setSelected(prefs.getBoolSetting("show_full_account_path", true));
		beepOnTxnChangeCheckBox.setSelected(prefs.getBoolSetting("beep_on_transaction_change", true));
		// Only an exact stored "popup" selects index 0; the default "inwindow" and any other value
		// select index 1.
		if (prefs.getSetting("details_view_mode", "inwindow").equals("popup")) {
			selectionDetailsChoice.setSelectedIndex(0);
		} else {
			selectionDetailsChoice.setSelectedIndex(1);
		}
		
		newTxnOnRecordCheckBox.setSelected(prefs.getBoolSetting("gui.new_txn_on_record", true));
		separateTaxDateCheckBox.setSelected(prefs.getBoolSetting("gen.separate_tax_date", false));
		useVATCheckBox.setSelected(prefs.getBoolSetting("gen.use_vat", false));
		showIEInPopupCheckBox.setSelected(prefs.getBoolSetting("gui.show_all_accts_in_popup", false));
		caseSensitiveACCheckBox.setSelected(prefs.getBoolSetting("gen.case_sensitive_ac", false));
		
		// network category
		defaultBrowserField.setText( prefs.getSetting("net.default_browser", "") );
		autoSyncCheckBox.setSelected(prefs.getBoolSetting("net.auto_download", false));
		clearOnConfirmBox.setSelected(prefs.getBoolSetting("net.clear_confirmed_txns", false));
		preferAmtSignToTxnTypeBox.setSelected(prefs.getBoolSetting("prefer_amt_sign_to_txn_type", false));
		useBankClearanceDatesBox.setSelected(prefs.getBoolSetting("olb.prefer_bank_dates", false));
		
		if(autocommitRemindersBox!=null) {
			// Without local storage the box shows checked; otherwise the stored do_autocommits
			// value is used, defaulting to whether this file is the master sync node.
			boolean autocommit = dataStorage==null ? 
				true :
				dataStorage.getBoolean("do_autocommits", dataFile.isMasterSyncNode());
			autocommitRemindersBox.setSelected(autocommit);
		}
		if(syncMobileDataBox!=null) {
			syncMobileDataBox.setSelected(dataStorage==null ? true : dataStorage.getBoolean("sync_mobile_data", true));
		}

		preprocessDownloadsBox.setSelected(prefs.getBoolSetting("gen.preprocess_dwnlds", false));
		
		// proxy info
		useProxyCheckBox.setSelected(prefs.getBoolSetting("net.use_proxy", false));
		proxyHostField.setText(prefs.getSetting("net.proxy_host", ""));
		// The port is read as an integer with 80 as the default and shown as text; saveFields
		// writes back the trimmed text.
		proxyPortField.setText(""+prefs.getIntSetting("net.proxy_port", 80));
		authProxyCheckBox.setSelected(prefs.getBoolSetting("net.auth_proxy", false));
		proxyUserField.setText(prefs.getSetting("net.proxy_user", ""));
		proxyPassField.setText(prefs.getSetting("net.proxy_pass", ""));
		observeBPWindowBox.setSelected(prefs.getBoolSetting("ofx.observe_bp_window", true));
		
		// A stored window not among the listed values matches nothing, and setSelectedItem then
		// keeps the current selection.
		int txnMatchWindow = prefs.getIntSetting("net.downloaded_txn_date_window", -1);
		txnMatchThresholdBox.setSelectedItem(txnMatchWindow);
		
		// backup location and retention
		locationCheckbox.setSelected(prefs.getBoolSetting("backup.location_selected", true));
		locationField.setText(prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath()));

		// Read the total number of days to keep
		int numBackups = prefs.getNumUniqueBackupDaysToKeep();
		// A non-negative count selects its string, e.g. 7 selects "7"; a negative count means
		// unlimited and selects the last entry. A count above 50 matches no entry and leaves the
		// selection unchanged.
		if (numBackups >= 0)
			destroyBackupChoices.setSelectedItem(String.valueOf(numBackups));
		else
			destroyBackupChoices.setSelectedIndex(destroyBackupChoices.getItemCount()-1); // unlimited backups
		
		// Read the backup setting and put the GUI in sync
		backupChoice.setSelectedItem(new BackupChoice(prefs.getBackupOption()));
		// Called directly because setSelectedItem fires the backup listener only when the
		// selection actually changes.
		checkBackupChoices();
		
		// the sidebar balance choice
		BalanceTypeChoice currentType = new BalanceTypeChoice(mdGUI, prefs.getSideBarBalanceType());
		// A fresh BalanceTypeChoice is passed, so the selection moves only if it equals one of the
		// three list entries.
		sideBarBalanceChoice.setSelectedItem(currentType);

		// decimal character
		decimalCharChoice.setSelectedItem(prefs.getDecimalChar());

		// other UI settings
		dateFormatChoice.setSelectedItem(prefs.getShortDateFormat());
		
		// figure out which locale is currently selected, and then choose it
		// we can't rely on equal() since it could be a different instance of the same locale
		Locale locale = prefs.getLocale();
		// Starts at 0, so a stored locale not in the list selects the first entry.
		int localeIdx=0;
		for(int i=0; i<locales.size(); i++) {
			if(Util.isSameLocale(locale, locales.get(i))) {
				localeIdx = i;
				break;
			}
		}
		localeChoice.setSelectedIndex(localeIdx);
		
		// The default 101 selects January 1; a stored mmdd not among the thirteen options matches
		// nothing and leaves the first entry, which addItem selected, in place.
		fiscalYearChoice.setSelectedItem(new FYStart(prefs.getIntSetting("gen.fiscal_year_start_mmdd", 101)));
		String dowString = prefs.getSetting("gen.first_dow", null);
		// When fromStringID returns null the default entry is selected; otherwise a new DOW
		// matches the list entry for that day through equals.
		DateUtil.DayOfWeek dowValue = DateUtil.DayOfWeek.fromStringID(dowString);
		firstDayOfWeekChoice.setSelectedItem(dowValue!=null ? new DOW(dowValue) : defaultDOWValue);

		updatesChoice.setSelectedItem(Updater.UpdateOption.optionFromPreferences(prefs));
		
		// When themeForID returns null the first theme is selected.
		ThemeInfo currentTheme = ThemeInfo.themeForID(mdGUI, prefs.getSetting("gui.current_theme", ThemeInfo.DEFAULT_THEME_ID));
		if (currentTheme==null)
			themeChoice.setSelectedIndex(0);
		else
			themeChoice.setSelectedItem(currentTheme);
		
		int fontDiff = prefs.getIntSetting("gui.font_increment", 0);
		// Adds 8 to map the stored increment onto the size labels, so -8 to 8 cover all 17 entries
		// and 0 selects the default.
		guiSizeChoice.setSelectedIndex(fontDiff+8);
		showSplashBox.setSelected(!suppressSplashMarkerFile.exists());

		// Each font selector matches the stored family name ignoring case and falls back to its
		// default entry; the print size defaults to 12.
		printFontChoice.selectFontWithPreferenceValue(prefs.getSetting("print.font_name"));
		printFontChoice.selectFontSize(prefs.getIntSetting("print.font_size", 12));
		mainFontChoice.selectFontWithPreferenceValue(prefs.getSetting("main_font"));
		numericFontChoice.selectFontWithPreferenceValue(prefs.getSetting("mono_font"));

		homeViewSettings.setFields(prefs);
		
		// Called directly so the proxy fields' enabled state is right even when setSelected above
		// did not change the box and fired no event.
		useProxyChanged();
	}
	
	
	/**
	 * Writes every control back, then persists to disk, refreshes the look and feel if needed and
	 * notifies listeners; a failure while saving to disk is reported but does not stop the steps
	 * after it.
	 */
	private void saveFields() {
		// save the fields in the ui into the preferences
		
		// handle the seek transaction that was recorded
		prefs.setSetting("gui.register_follows_txns", seekRecordedTxnCheckBox.isSelected());
		prefs.setSetting("show_full_account_path", fullAcctPathCheckBox.isSelected());
		prefs.setSetting("beep_on_transaction_change", beepOnTxnChangeCheckBox.isSelected());

		// Inverse of the mapping in populateFields: index 0 is "popup", anything else "inwindow".
		prefs.setSetting("details_view_mode", (selectionDetailsChoice.getSelectedIndex() == 0) ? "popup" : "inwindow");

		prefs.setSetting("gui.new_txn_on_record", newTxnOnRecordCheckBox.isSelected());
		prefs.setSetting("gen.separate_tax_date", separateTaxDateCheckBox.isSelected());
		prefs.setSetting("gen.use_vat", useVATCheckBox.isSelected());
		prefs.setSetting("gui.show_all_accts_in_popup", showIEInPopupCheckBox.isSelected());
		prefs.setSetting("gen.case_sensitive_ac", caseSensitiveACCheckBox.isSelected());
		prefs.setSetting("gui.quickdecimal", insertDecCheckBox.isSelected());

		// save the settings for all the check renderers
		for (int i=0; i<checkTypeChoice.getItemCount(); i++) {
			// Every renderer saves its settings, not only the selected one, so edits made to
			// several check types before OK are all kept.
			CheckRenderer renderer = checkTypeChoice.getItemAt(i);
			renderer.saveSettings();
		}
		prefs.setSetting("print.last_check_type", checkTypeChoice.getSelectedIndex());

		// The null checks cover a combo with no selection, in which case the stored value is left
		// as it was.
		BalanceTypeChoice balanceType = (BalanceTypeChoice) sideBarBalanceChoice.getSelectedItem();
		if (balanceType!=null)
			prefs.setSideBarBalanceType(balanceType.getValue());

		String dateFormat = (String) dateFormatChoice.getSelectedItem();
		if (dateFormat!=null)
			prefs.setShortDateFormat(dateFormat);
		
		Character decimalChar = (Character) decimalCharChoice.getSelectedItem();
		if (decimalChar!=null)
			prefs.setSetting("decimal_character", decimalChar.toString());
		
		if (mdGUI.getMain().getSourceInformation().getCanChangeLocale()) {
			// A negative index means nothing is selected and the locale is left as it was;
			// otherwise the index maps straight into locales.
			int localeIdx = localeChoice.getSelectedIndex();
			if(localeIdx>=0)
				prefs.setLocale( locales.get(localeIdx) );
		}
		
		int fiscalYearStart = ((FYStart)fiscalYearChoice.getSelectedItem()).mmdd;
		prefs.setSetting("gen.fiscal_year_start_mmdd", fiscalYearStart);
		// Besides storing it, the fiscal year start is pushed into DateUtil right away, so
		// DateUtil uses the new value from now on.
		DateUtil.setFiscalYearStartMMDD(fiscalYearStart);
		DOW dowValue = (DOW)firstDayOfWeekChoice.getSelectedItem();
		// The default entry is recognised by identity and stored as null; any other entry stores
		// its day's string ID, which fromStringID reads back in populateFields.
		prefs.setSetting("gen.first_dow", (dowValue == defaultDOWValue ? null : dowValue.dayOfWeek.getStringIDValue()));
		
		if (mdGUI.getMain().getSourceInformation().getUpdatesEnabled()) {
			Object updateSelection = updatesChoice.getSelectedItem();
			if(updateSelection instanceof Updater.UpdateOption)
				((Updater.UpdateOption)updateSelection).saveToPreferences(prefs);	
		}
		
		// Only the theme ID is stored here; the look and feel refresh happens later in this
		// method, driven by changedUIProperty.
		prefs.setSetting("gui.current_theme", ((ThemeInfo)themeChoice.getSelectedItem()).getThemeID());
		
		prefs.setSetting("net.default_browser", defaultBrowserField.getText().trim());
		prefs.setSetting("net.use_proxy", useProxyCheckBox.isSelected());
		prefs.setSetting("net.auto_download", autoSyncCheckBox.isSelected());
		prefs.setSetting("net.clear_confirmed_txns", clearOnConfirmBox.isSelected());		
		prefs.setSetting("prefer_amt_sign_to_txn_type", preferAmtSignToTxnTypeBox.isSelected());
		prefs.setSetting("olb.prefer_bank_dates", useBankClearanceDatesBox.isSelected());
		// These two values go to the file's local storage, not the application preferences, and
		// are written to disk by dataStorage.save below.
		if(autocommitRemindersBox!=null) {
			dataStorage.put("do_autocommits", autocommitRemindersBox.isSelected());
		}
		if(syncMobileDataBox!=null) {
			dataStorage.put("sync_mobile_data", syncMobileDataBox.isSelected());
		}
		prefs.setSetting("gen.preprocess_dwnlds", preprocessDownloadsBox.isSelected());		
		prefs.setSetting("net.proxy_host", proxyHostField.getText().trim());		
		prefs.setSetting("net.proxy_port", proxyPortField.getText().trim());
		// Authentication is stored as on only when the proxy itself is also on, whatever the
		// authentication box shows.
		prefs.setSetting("net.auth_proxy", useProxyCheckBox.isSelected()&&authProxyCheckBox.isSelected());
		prefs.setSetting("net.proxy_user", proxyUserField.getText().trim());
		prefs.setSetting("net.proxy_pass", proxyPassField.getText().trim());
		prefs.setSetting("ofx.observe_bp_window", observeBPWindowBox.isSelected());
		prefs.setSetting("net.downloaded_txn_date_window", ((Integer)txnMatchThresholdBox.getSelectedItem()).intValue());
		
		prefs.setSetting("print.api", 2L);
		prefs.setSetting("print.font_name", printFontChoice.getSelectedFontPreferenceValue());
		prefs.setSetting("print.font_size", printFontChoice.getFontSize());

		prefs.setSetting("main_font", mainFontChoice.getSelectedFontPreferenceValue());
		prefs.setSetting("mono_font", numericFontChoice.getSelectedFontPreferenceValue());

		// backup location and retention
		prefs.setSetting("backup.location_selected", locationCheckbox.isSelected());

		// Entries that StringUtils.isInteger accepts are saved as their count; anything else
		// becomes -1, the unlimited value that populateFields maps back to the last entry.
		String selectedBackupStr = String.valueOf(destroyBackupChoices.getSelectedItem());
		int selectedBackupNum = StringUtils.isInteger(selectedBackupStr) ? Integer.parseInt(selectedBackupStr) : -1;
		// unlimited backups is handled as -1
		prefs.setNumUniqueBackupDaysToKeep(selectedBackupNum);
		if (backupChoice.getSelectedItem() instanceof BackupChoice choice) {
			prefs.setBackupOption(choice.option);
		}
		// The location text is stored only when the custom location box is ticked; otherwise the
		// previously stored location is left untouched.
		if (locationCheckbox.isSelected()) {
			prefs.setSetting("backup.location", locationField.getText());
		}

		homeViewSettings.saveFields(prefs);
		
		// Reverses the +8 shift used when loading: index 11 ("+3") is stored as 3.
		prefs.setSetting("gui.font_increment", guiSizeChoice.getSelectedIndex()-8);
		try {
			// A ticked box deletes the marker file and an unticked one creates it; createNewFile
			// does nothing when the file already exists.
			if (showSplashBox.isSelected()) {
				suppressSplashMarkerFile.delete();
			} else {
				suppressSplashMarkerFile.createNewFile();
			}
		} catch (IOException e) {
			AppDebug.ALL.log("Unable to update splash marker file", e);
		}
		
		// Application preferences are written first, then the file's local storage when there is
		// one; an exception from either is printed and shown to the user, and the rest of the
		// method still runs.
		try {
			// save the preferences to disk
			mdGUI.getMain().savePreferences();
			if (dataStorage!=null)
				dataStorage.save();
		} catch(Exception e) {
			e.printStackTrace(System.err);
			mdGUI.showErrorMessage("Error saving preferences: "+e.getMessage());
		}
		
		// if an attribute of the UI changed, refresh the look and feel
		if (changedUIProperty) {
			// changedUIProperty is set by themeWasSelected and by any font combo change, so those
			// edits lead to a look and feel update here.
			mdGUI.updateLookAndFeel(false);
		}
		// Reset after each save so a later save with no UI changes skips the refresh.
		changedUIProperty = false;
		// Fired last, after everything has been stored and saved.
		prefs.firePreferencesUpdated();
	}
	
	
	/**
	 * Enables the host, port and authentication box from the proxy box, then lets authProxyChanged
	 * settle the credential fields, which depend on the authentication box being enabled.
	 */
	private void useProxyChanged() {
		boolean useProxy = useProxyCheckBox.isSelected();
		proxyHostField.setEnabled(useProxy);
		proxyPortField.setEnabled(useProxy);	
		authProxyCheckBox.setEnabled(useProxy);
		authProxyChanged();
	}

	private void authProxyChanged() {
		// Requiring isEnabled means turning the proxy off also disables username and password even
		// when the authentication box stays ticked.
		boolean authProxy = authProxyCheckBox.isEnabled() && authProxyCheckBox.isSelected();
		proxyUserField.setEnabled(authProxy);
		proxyPassField.setEnabled(authProxy);	
	}
	
	// change the proxy settings.. listen for change events
	@Override
	public void stateChanged(ChangeEvent evt) {
		// A ChangeListener on a check box is called for rollover and press changes as well as
		// selection, so both handlers recompute enabled states from scratch each time.
		Object src = evt.getSource();
		if (src == useProxyCheckBox) {
			useProxyChanged();
		} else if (src == authProxyCheckBox) {
			authProxyChanged();
		}
	}

	@Override
	public void buttonPressed(int answerNum) {
		// ANSWER_OK saves and closes and ANSWER_CANCEL closes without saving; any other code leaves the
		// window open.
		if (answerNum==OKButtonPanel.ANSWER_OK) {
			saveFields();
			goAway();
		} else if (answerNum==OKButtonPanel.ANSWER_CANCEL) {
			goAway();
		}
	}
	
	/**
	 * Brings the backup controls in line with the location box and the selected backup option; it
	 * runs from the backup combo's listener, from populateFields and at the start of every
	 * actionPerformed.
	 */
	private void checkBackupChoices() {
		// toggle the visibility of the directory stuff
		if (locationCheckbox.isSelected()) {
			// When the custom location is ticked but the label is empty or blank, it is filled
			// from the stored location or the default backup directory.
			if (locationField.getText() == null || locationField.getText().trim().isEmpty()) {
				locationField.setText(prefs.getSetting("backup.location",
						FileUtils.getDefaultBackupDir().getAbsolutePath()));
			}
		} else {
			// Unticked, the label is blanked to a single space; the emptiness check above and
			// chooseBackupLocation trim it, so it counts as empty.
			locationField.setText(" ");
		}

		// Disable the retention options if there is to be no backup
		 if (getSelectedBackupOption() != BackupOption.none) {
			 // With any option other than none the retention count and the location box are
			 // enabled; in both branches the browse button and location label follow whether the
			 // location box is ticked.
			 destroyBackupChoices.setEnabled(true);
			 destroyBackupLabel1.setEnabled(true);
			 destroyBackupLabel2.setEnabled(true);
			 locationCheckbox.setEnabled(true);
			 bBrowse.setEnabled(locationCheckbox.isSelected());
			 locationField.setEnabled(locationCheckbox.isSelected());
		 } else {
			 destroyBackupChoices.setEnabled(false);
			 destroyBackupLabel1.setEnabled(false);
			 destroyBackupLabel2.setEnabled(false);
			 locationCheckbox.setEnabled(false);
			 bBrowse.setEnabled(locationCheckbox.isSelected());
			 locationField.setEnabled(locationCheckbox.isSelected());
		 }

	}

	/**
	 * Falls back to BackupOption.getDefaultOption when the combo has no BackupChoice selected.
	 */
	private BackupOption getSelectedBackupOption() {
		if (backupChoice.getSelectedItem() instanceof BackupChoice choice) {
			return choice.option;
		}
		return BackupOption.getDefaultOption();
	}

	
	// handle printing the test, the backup location options and choosing the browser
	@Override
	public void actionPerformed(ActionEvent evt) {
		// Runs first for every source, including the print test and browser buttons, so the backup
		// controls are refreshed on each action.
		checkBackupChoices();
		Object src = evt.getSource();
		if (src == printTestButton) {
			CheckRenderer checkRenderer = ckPreview.getCheckRenderer();
			// Prints a test page with the renderer the preview currently shows, at that renderer's
			// maximum checks per page.
			CheckPrinter checkPrinter = new CheckPrinter(mdGUI, checkRenderer, checkRenderer.getMaxChecksPerPage());
			checkPrinter.printTestPage();
		} else if (src == locationCheckbox) {
			if (locationCheckbox.isSelected()) {
				locationField.setEnabled(true);
				bBrowse.setEnabled(true);
				String backupDir = prefs.getSetting("backup.location",
						FileUtils.getDefaultBackupDir().getAbsolutePath());
				// With a stored or default location the field is simply filled; only an empty
				// result opens the folder chooser.
				if (backupDir != null && !backupDir.isEmpty()) {
					locationField.setText(backupDir);
				} else {
					chooseBackupLocation();
				}
			} else {
				locationField.setText(" ");
				locationField.setEnabled(false);
				bBrowse.setEnabled(false);
			}
		} else if (src == bBrowse) {
			// The browse button acts only while the custom location is ticked.
			if (locationCheckbox.isSelected()) {
				chooseBackupLocation();
			}
		} else if (src == bBrowseBrowser) {
			getBrowserPath();
		}
	}

	/**
	 * Lets the user pick a backup folder, with the native dialog on macOS and a JFileChooser
	 * elsewhere, then validates it before writing its absolute path into locationField; when a
	 * check fails an error is shown and the field keeps its old text.
	 */
	private void chooseBackupLocation() {
		File selectedFolder = null;
		if (Platform.isOSX()) {
			// This system property makes the native AWT file dialog choose folders instead of
			// files on macOS; it is set back to false once the dialog closes.
			System.setProperty("apple.awt.fileDialogForDirectories", "true");
			FileDialog fwin = new MDFileDialog(this, strings.fc_location,
					FileDialog.LOAD);
			String currentLocation;
			// Starts the dialog in the folder currently shown, trimmed; the stored or default
			// location is used only when the label text is null.
			if (locationField.getText() != null) {
				currentLocation = locationField.getText().trim();
			} else {
				currentLocation = prefs.getSetting("backup.location",
						FileUtils.getDefaultBackupDir().getAbsolutePath());
			}
			if (currentLocation != null) {
				fwin.setDirectory(currentLocation);
			}
			fwin.setVisible(true);
			if (Platform.isOSX()) {
				System.setProperty("apple.awt.fileDialogForDirectories", "false");
			}
			// A cancelled dialog returns a null file and leaves the location as it is.
			if (fwin.getFile() == null) return;
			// The chosen folder is rebuilt from the directory the dialog reports plus the selected
			// entry's name.
			selectedFolder = new File(fwin.getDirectory(), fwin.getFile());
		} else {
			JFileChooser fc = new JFileChooser();
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setDialogTitle(strings.fc_location);

			// Preselects the current folder when the field has text; an exception while doing so
			// is ignored and the chooser opens at its own default.
			String currentFileStr = locationField.getText().trim();
			try {
				if (currentFileStr.length() > 0) {
					fc.setSelectedFile(new File(currentFileStr));
				}
			} catch (Exception ex) {
			}

			int returnVal = fc.showOpenDialog(this);
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				selectedFolder = fc.getSelectedFile();
			} else {
				// Cancelling falls back to the current field text, so the checks below re-validate
				// the existing location.
				selectedFolder = new File(currentFileStr);
			}
		}
		// Check if the selected folder is not within the Pelnovia folder,
		// if so, show an error saying we can't use that.
		// If the folder doesn't exist, also issue an error.
		try {
			if (selectedFolder == null) {
				System.err.println("Null folder when selecting backup location");
				return;
			}
			Path selectedPath = selectedFolder.toPath();
			// Walks the whole tree under the open book's root folder and counts directories equal
			// to the chosen path; any match, the root itself included, means the backup folder
			// lies inside the book's own folder and is rejected.
			int match = Files.walk(Paths.get(mdGUI.getCurrentBook().getRootFolder().getAbsolutePath()))
						.filter(Files::isDirectory)
						.filter(path -> selectedPath.equals(path))
				.collect(Collectors.toList()).size();
			if (match > 0) {
				mdGUI.showErrorMessage(strings.backup_loc_in_root_err);
				return;
			}
			// The checks run in order: not inside the book folder, exists, is a directory,
			// writable; the first failure shows its message and returns.
			if (!selectedFolder.exists()) {
				mdGUI.showErrorMessage(strings.backup_loc_not_folder_err);
				return;
			}
			if (!selectedFolder.isDirectory()) {
				mdGUI.showErrorMessage(strings.backup_loc_not_folder_err);
				return;
			}
			if (!selectedFolder.canWrite()) {
				mdGUI.showErrorMessage(strings.backup_loc_not_writable_err);
				return;
			}
			locationField.setText(selectedFolder.getAbsolutePath());
		} catch (Exception ex) {
			// Any exception, for example from walking the book folder, is shown with the localized
			// error label in front of it.
			mdGUI.showErrorMessage(UiUtil.getLabelText(mdGUI, "error")+ex);
		}
	}

	/**
	 * Opens a file dialog, parented on this window's frame, for picking the browser executable.
	 */
	private void getBrowserPath() {
		FileDialog fd = new MDFileDialog(AwtUtil.getFrame(this), strings.select_browser_executable,
				FileDialog.LOAD);
		fd.setVisible(true);
		// A chosen file is stored as directory plus file; a cancelled dialog leaves the field as is.
		if (fd.getFile() != null)
			defaultBrowserField.setText(fd.getDirectory()+fd.getFile());
	}
	
	/**
	 * Switches the check printing tab to the selected renderer: unregisters the old listener,
	 * points the preview at the new renderer, refreshes it and shows the renderer's configuration
	 * component.
	 */
	private void showSettingsPanel() {
		if(renderer!=null)
			renderer.removeCheckListener(this);
  	 	// If nothing is selected the field becomes null after the old listener was removed, so no
  	 	// renderer notifies this window until a check type is chosen.
  	 	renderer = (CheckRenderer)checkTypeChoice.getSelectedItem();
  	 	if (renderer == null) {
  	 		return; // not set up yet
		}
  	 	ckPreview.setCheckRenderer(renderer);
		
  	 	// we should do this every time we change the panel, just to be safe
  	 	checkUpdated(renderer);
  	 	
  	 	// Registering the listener last means configuration edits reach checkUpdated only once the
  	 	// preview already shows this renderer.
  	 	settingsPanel.setViewportView( renderer.getConfigComponent() );
  	 	renderer.addCheckListener(this);
  	}
	
	/**
	 * Updates the customize button and the theme notice for the selected theme and marks the look
	 * and feel as needing a refresh on save.
	 */
	private void themeWasSelected() {
		ThemeInfo theme = (ThemeInfo)themeChoice.getSelectedItem();
		
		// Set on every call, including the one at the end of the constructor, so saving after
		// opening the dialog always refreshes the look and feel.
		changedUIProperty = true;
		customiseThemeButton.setEnabled(theme != null && theme.isCustomizable());
		
		// The notice stays blank when the selection matches the stored theme ID, compared ignoring
		// case, and shows the theme change message otherwise.
		String originalThemeID = prefs.getSetting("gui.current_theme", ThemeInfo.DEFAULT_THEME_ID);
		if (theme != null && originalThemeID.equalsIgnoreCase(theme.getThemeID()))
			themeUpdateLabel.setText(" ");
		else
			themeUpdateLabel.setText(strings.theme_change_msg);
	}
	
	// if the selected check type or theme changes, update the preferences panel
	@Override
	public void itemStateChanged(ItemEvent evt) {
		// A selection change delivers both a deselection and a selection item event, so these
		// handlers may run twice; each rebuilds its state from the current selection, so repeating
		// them gives the same result.
		Object src = evt.getSource();
		if (src == checkTypeChoice) {
			showSettingsPanel();
		} else if(src == themeChoice) {
			themeWasSelected();
		}
	}
	
	private void customizeTheme() {
		ThemeInfo selectedTheme = (ThemeInfo)themeChoice.getSelectedItem();
		// Edits a copy of the selected theme as a custom theme; on OK, a successful saveTheme
		// selects ThemeInfo.getCustomTheme, which fires itemStateChanged and so themeWasSelected.
		// Cancel leaves the selection untouched.
		GenericThemeInfo newCustomTheme = selectedTheme.copyIntoCustomTheme();
		
		// create a window to modify the selected theme
		EditThemePanel editPanel = new EditThemePanel(mdGUI, newCustomTheme);
		OKButtonWindow editWindow = new OKButtonWindow(mdGUI, this, strings.edit_theme, new OKButtonListener() {
			@Override
			public void buttonPressed(int answerCode) {
				switch(answerCode) {
					case OKButtonPanel.ANSWER_OK: {
						if(editPanel.saveTheme()) {
							themeChoice.setSelectedItem(ThemeInfo.getCustomTheme());
						}
					}
				}
			}
		}, OKButtonPanel.QUESTION_OK_CANCEL);
		editWindow.showDialog(editPanel);
	}

	/**
	 * Re-renders and repaints the preview whenever the registered renderer reports a change;
	 * showSettingsPanel also calls it directly when switching renderers.
	 */
	@Override
	public void checkUpdated(CheckRenderer renderer) {
		ckPreview.render();
		ckPreview.repaint();
	}
	
	/** combo box of fonts with an optional size choice and a label showing the selected font */
	private class FontSelector extends JPanel {
		/**
		 * Index 0 of fontChoice is always the default entry inserted by makeFontSelector; the
		 * other entries follow the installed family order.
		 */
		private JComboBox<FontOption> fontChoice;
		private JLabel demoLabel;
		private List<FontOption> allFonts;
		/**
		 * Null when the selector was built without sizes; selectFontSize and getFontSize check for
		 * that.
		 */
		JComboBox<Integer> sizeChoice;

		FontSelector(List<FontOption> allFonts, List<Integer> fontSizes) {
			super(new GridBagLayout());
			this.allFonts = allFonts;

			fontChoice = new JComboBox<>(allFonts.toArray(new FontOption[0]));
			demoLabel = new JLabel(" ");
			sizeChoice = fontSizes == null ? null : new JComboBox<>(fontSizes.toArray(new Integer[fontSizes.size()]));

			int x = 0;
			add(fontChoice, GridC.getc(x++, 0));
			if (sizeChoice != null) {
				add(sizeChoice, GridC.getc(x++, 0).fillx().leftInset(8));
			}
			add(demoLabel, GridC.getc(x++, 0).wx(1f).fillx().leftInset(8));

			// Any font change marks the UI as changed, so saveFields refreshes the look and feel,
			// and redraws the sample label.
			fontChoice.addItemListener(e -> {
				changedUIProperty = true;
				updateFontLabel();
			});

			// Called once so the sample shows the initially selected entry.
			updateFontLabel();
		}

		void updateFontLabel() {
			// Shows the selected option's name in that option's own font; a failure while building
			// or applying the font is printed and the label is left as it was.
			int selectionIndex = fontChoice.getSelectedIndex();
			if (selectionIndex >= 0) {
				try {
					FontOption selection = fontChoice.getItemAt(selectionIndex);
					Font f = selection.getFont();
					demoLabel.setFont(f);
					demoLabel.setText(selection.toString());
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		}

		/** returns the preference value of the selected font, or null for the default */
		public String getSelectedFontPreferenceValue() {
			int selectedIdx = fontChoice.getSelectedIndex();
			// Index 0 is the default entry and -1 means no selection; both store null.
			if (selectedIdx <= 0) {
				return null;
			}
			FontOption option = fontChoice.getItemAt(selectedIdx);
			if (option == null) {
				return null;
			}
			return option.getFontPreferenceValue();
		}

		/** select the given font size, if this selector has sizes */
		public void selectFontSize(int fontSize) {
			if (sizeChoice != null) {
				sizeChoice.setSelectedItem(fontSize);
			}
		}

		public int getFontSize() {
			// Falls back to 12 when there is no size combo or nothing is selected, the same value
			// populateFields uses when no size is stored.
			Integer size = sizeChoice == null ? null : (Integer) sizeChoice.getSelectedItem();
			return (size == null) ? 12 : size;
		}

		/** set the selected font based on the value in the preferences */
		public void selectFontWithPreferenceValue(String setting) {
			if (!StringUtils.isEmpty(setting)) {
				// Starts at 1 to skip the default entry and matches family names ignoring case; an
				// empty setting or a name that matches no listed family selects the default.
				for (int i = 1; i < fontChoice.getItemCount(); i++) { // skip 0 -> default
					FontOption option = fontChoice.getItemAt(i);
					if(option.fontName.equalsIgnoreCase(setting)) {
						fontChoice.setSelectedIndex(i);
						return;
					}
				}
			}
			// not found, choose the default
			fontChoice.setSelectedIndex(0);
		}
	}

	/**
	 * One entry in a font combo: either a named family, whose Font is built lazily at the default
	 * text size, or the default entry wrapping a given Font.
	 */
	private class FontOption {
		private final boolean isDefault;
		private String fontName;
		private Font cachedFont = null;

		FontOption(String fontName) {
			this(fontName, false);
		}

		FontOption(Font defaultFont) {
			// The default entry keeps the given Font as its cached font, so it is shown at that
			// font's own size and style.
			this(defaultFont.getName(), true);
			cachedFont = defaultFont;
		}

		private FontOption(String fontName, boolean isDefault) {
			this.fontName = fontName;
			this.isDefault = isDefault;
		}

		synchronized Font getFont() {
			if (cachedFont != null) {
				return cachedFont;
			}
			// Named families are created plain at the size of fonts.defaultText on first use and
			// cached; synchronized keeps the null check and the assignment together.
			cachedFont = new Font(fontName, Font.PLAIN, fonts.defaultText.getSize());
			return cachedFont;
		}

		/** returns null for default or the font value */
		String getFontPreferenceValue() {
			// Null marks the default, so saveFields stores no font name for it.
			return isDefault ? null : fontName;
		}

		@Override
		public String toString() {
			return isDefault ? strings._default : fontName;
		}
	}

	// class to facilitate choosing the backup option
	private class BackupChoice {
		/**
		 * The wrapped option is the only state; equals and hashCode delegate to it so a new
		 * BackupChoice selects the matching combo entry.
		 */
		private final BackupOption option;

		public BackupChoice(BackupOption option) {
			this.option = option;
		}

		@Override
		public boolean equals(Object other) {
			return other instanceof BackupChoice && this.option.equals(((BackupChoice)other).option);
		}

		@Override
		public int hashCode() {
			return this.option.hashCode();
		}

		@Override
		public String toString() {
			return switch (option) {
				case none -> strings.p_bkup_no;
				case daily -> strings.backup_option_daily;
				case dailyPlus -> strings.backup_option_every_save;
				// Any other option value shows "--".
				default -> "--";
			};
		}
	}
}
