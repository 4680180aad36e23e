/*
 * Builds and runs a modal preferences dialog with tabs for general display options, network and
 * proxy settings, check printing, print font, backups and the home page. The constructor creates
 * the controls, lays out each tab panel and registers this window as listener. It then calls
 * populateFields, which copies stored values from prefs, and from the open data file's local
 * storage, into the controls. While the dialog is open, listener callbacks keep dependent controls
 * in step: proxy fields follow their check boxes, backup controls follow the backup options, the
 * preview follows the chosen check type, and theme and font choices update their labels. Answer
 * code 0 runs saveFields, which writes each control back, saves preferences and local storage and
 * fires an update notice; answer 2 closes without writing.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.BalanceType;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.view.gui.checks.CheckListener;
import com.pelnovia.apps.md.view.gui.checks.CheckPreviewer;
import com.pelnovia.apps.md.view.gui.checks.CheckPrinter;
import com.pelnovia.apps.md.view.gui.checks.CheckRenderer;
import com.pelnovia.apps.md.view.gui.theme.EditThemePanel;
import com.pelnovia.apps.md.view.gui.theme.GenericTheme;
import com.pelnovia.apps.md.view.gui.theme.Theme;
import com.pelnovia.apps.md.view.resources.BalanceTypeChoice;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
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
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PreferencesWindow
  extends SecondaryDialog
  implements ActionListener, ChangeListener, ItemListener, CheckListener, OKButtonListener
{
  private JCheckBox beepOnTxnChangeCheckBox;
  private JComboBox selectionDetailsChoice;
  private JCheckBox fullAcctPathCheckBox;
  private JCheckBox seekRecordedTxnCheckBox;
  private JCheckBox newTxnOnRecordCheckBox;
  private JCheckBox separateTaxDateCheckBox;
  private JCheckBox useVATCheckBox;
  private JCheckBox showIEInPopupCheckBox;
  private JCheckBox caseSensitiveACCheckBox;
  private JCheckBox insertDecCheckBox;
  private JComboBox sideBarBalanceChoice;
  private JComboBox dateFormatChoice;
  private JComboBox decimalCharChoice;
  private JComboBox localeChoice;
  private JComboBox guiSizeChoice;
  private JComboBox<FYStart> fiscalYearChoice;
  private JComboBox<Theme> themeChoice;
  private JButton customiseThemeButton;
  private JLabel themeUpdateLabel;
  private JComboBox<Integer> txnMatchThresholdBox;
  private JCheckBox preprocessDownloadsBox;
  private JCheckBox useProxyCheckBox;
  private JCheckBox autoSyncCheckBox;
  private JCheckBox clearOnConfirmBox;
  private JCheckBox useBankClearanceDatesBox;
  private JCheckBox preferAmtSignToTxnTypeBox;
  private JCheckBox autocommitRemindersBox;
  private JTextField proxyHostField;
  private JTextField proxyPortField;
  private JCheckBox authProxyCheckBox;
  private JTextField proxyUserField;
  private JPasswordField proxyPassField;
  private JTextField defaultBrowserField;
  private JCheckBox observeBPWindowBox;
  /**
   * Locales offered in localeChoice, in the same order as its display names, so a selected index
   * maps straight back to a Locale here.
   */
  private ArrayList<Locale> locales = null;
  /**
   * Labels for the 17 interface font increments from -8 to +8; index 8 is the default entry, so an
   * index minus 8 gives the stored increment.
   */
  private String[] fontSizes;
  private JButton printTestButton;
  private CheckPreviewer ckPreview;
  /**
   * Check renderer whose settings panel is shown and which currently has this window registered as
   * its check listener; showSettingsPanel swaps it.
   */
  private CheckRenderer renderer = null;
  private JScrollPane settingsPanel;
  private JComboBox checkTypeChoice;
  /**
   * Currency passed to each check renderer; it comes from the current account or from a default
   * table built on a placeholder book.
   */
  private CurrencyType currency;
  private JComboBox fontNameChoice;
  private JComboBox fontSizeChoice;
  private JLabel fontDemoLabel;
  /**
   * Initial print font selection, applied to fontNameChoice before populateFields replaces it with
   * any stored font.
   */
  protected String fontName = "Helvetica";
  protected int fontSize;
  private JCheckBox dailyBackupCheckbox;
  /**
   * Holds "1" to "50" followed by the unlimited label, so selecting an item by its string, as
   * populateFields does, finds the matching count.
   */
  private JComboBox destroyBackupChoices;
  private JLabel destroyBackupLabel1;
  private JLabel destroyBackupLabel2;
  private JCheckBox locationCheckbox;
  private JLabel locationField;
  private JButton bBrowse;
  private JButton bBrowse1;
  private HomeViewSettings homeViewSettings;
  private PelnoviaGUI mdGUI;
  private Resources resources;
  private AccountBookWrapper dataFile;
  /**
   * Local storage of the open book; it holds the per-file autocommit setting and is saved
   * separately from prefs. It is null when there is no open data file.
   */
  private LocalStorage dataStorage;
  
  /**
   * The constructor must build every control before populateFields runs, and listeners are added
   * before that call, so selections made while populating already fire the item handlers.
   */
  public PreferencesWindow(PelnoviaGUI mdGUI)
  {
    super(mdGUI, null, mdGUI.getStr("pref_header"), true);
    
    this.mdGUI = mdGUI;
    this.resources = mdGUI.getResources();
    this.dataFile = (mdGUI == null ? null : mdGUI.getCurrentAccounts());
    this.dataStorage = (this.dataFile == null ? null : this.dataFile.getBook().getLocalStorage());
    this.fontSizes = new String[17];
    // Fills fontSizes so that i maps to index i + 8: for example, i = -3 gives index 5 with label
    // "-3", i = 2 gives index 10 with label "+2", and i = 0 gives index 8 with the localized
    // default label.
    for (int i = -8; i < 9; i++) {
      if (i == 0) {
        this.fontSizes[(i + 8)] = mdGUI.getStr("default");
      } else {
        this.fontSizes[(i + 8)] = (i > 0 ? "+" + String.valueOf(Math.abs(i)) : 
          new StringBuilder().append("-").append(String.valueOf(Math.abs(i))).toString());
      }
    }
    this.beepOnTxnChangeCheckBox = new JCheckBox(this.resources.strings().beep_on_txn_change);
    this.selectionDetailsChoice = new JComboBox(new String[] { this.resources.strings().selection_details_view_separate, this.resources.strings().selection_details_view_inwindow });
    

    this.fullAcctPathCheckBox = new JCheckBox(this.resources.strings().show_full_account_path);
    this.newTxnOnRecordCheckBox = new JCheckBox(this.resources.strings().new_transaction_on_record);
    this.seekRecordedTxnCheckBox = new JCheckBox(this.resources.strings().seek_to_recorded_txns);
    this.separateTaxDateCheckBox = new JCheckBox(this.resources.strings().seprt_tax_date);
    this.useVATCheckBox = new JCheckBox(this.resources.strings().use_vat);
    this.showIEInPopupCheckBox = new JCheckBox(this.resources.strings().show_ie_in_popup);
    this.caseSensitiveACCheckBox = new JCheckBox(this.resources.strings().casestv_ac);
    this.insertDecCheckBox = new JCheckBox(this.resources.strings().insert_dec);
    
    // Each entry holds a month-and-day number; equal numbers make equal FYStart objects, so a
    // stored value can be selected by building a new FYStart.
    this.fiscalYearChoice = new JComboBox();
    this.fiscalYearChoice.addItem(new FYStart(101));
    this.fiscalYearChoice.addItem(new FYStart(201));
    this.fiscalYearChoice.addItem(new FYStart(301));
    this.fiscalYearChoice.addItem(new FYStart(401));
    this.fiscalYearChoice.addItem(new FYStart(406));
    this.fiscalYearChoice.addItem(new FYStart(501));
    this.fiscalYearChoice.addItem(new FYStart(601));
    this.fiscalYearChoice.addItem(new FYStart(701));
    this.fiscalYearChoice.addItem(new FYStart(801));
    this.fiscalYearChoice.addItem(new FYStart(901));
    this.fiscalYearChoice.addItem(new FYStart(1001));
    this.fiscalYearChoice.addItem(new FYStart(1101));
    this.fiscalYearChoice.addItem(new FYStart(1201));
    

    this.themeUpdateLabel = new JLabel(" ");
    // Offers every theme known to Theme; populateFields selects the stored one or falls back to
    // the first entry.
    this.themeChoice = new JComboBox((Theme[])Theme.getAllThemes().toArray(new Theme[0]));
    // Opens the theme editor on a copy of the selected theme; it is enabled only for themes that
    // report themselves customizable.
    this.customiseThemeButton = new JButton(MDAction.create(mdGUI, "customize_theme", e -> customizeTheme()));
    

    this.txnMatchThresholdBox = new JComboBox();
    // Day windows offered for matching downloaded transactions; -1 is the value stored when no
    // window was set, and the renderer below shows it as the default label.
    int[] vals = { -1, 1, 2, 3, 4, 5, 6, 7, 14, 21, 30, 45, 60, 75, 90 };
    for (int i : vals) {
      this.txnMatchThresholdBox.addItem(Integer.valueOf(i));
    }
    // Shows the localized default text in place of any negative number; positive values keep the
    // usual text from the superclass renderer.
    this.txnMatchThresholdBox.setRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if ((value instanceof Integer))
        {
          int val = ((Integer)value).intValue();
          if (val < 0) { setText(mdGUI.getStr("default"));
          }
        }
        return comp;
      }
      
    });
    this.autoSyncCheckBox = new JCheckBox(this.resources.strings().autosync_pref);
    this.clearOnConfirmBox = new JCheckBox(this.resources.strings().mark_confirmed_txns_cleared);
    this.preferAmtSignToTxnTypeBox = new JCheckBox(this.resources.strings().online_amt_sign_overrides_txntype);
    this.useBankClearanceDatesBox = new JCheckBox(this.resources.strings().use_bank_clearance_dates);
    // The autocommit box exists only when the open file has syncing enabled; elsewhere it stays
    // null, and later code tests for null before placing, reading or saving it.
    if (this.dataFile != null) {
      if (this.dataFile.isSyncingEnabled()) { this.autocommitRemindersBox = new JCheckBox(this.resources.strings().pref_autocommit_reminders);
      }
    }
    this.preprocessDownloadsBox = new JCheckBox(this.resources.strings().auto_matchmerge_downloaded_txns);
    
    this.useProxyCheckBox = new JCheckBox(this.resources.strings().use_proxy);
    this.proxyHostField = new JTextField("", 25);
    this.proxyPortField = new JTextField("", 6);
    this.authProxyCheckBox = new JCheckBox(this.resources.strings().authenticated_proxy);
    this.proxyUserField = new JTextField("", 25);
    this.proxyPassField = new JPasswordField("", 25);
    
    this.defaultBrowserField = new JTextField("", 25);
    this.observeBPWindowBox = new JCheckBox(this.resources.strings().observe_bp_window, true);
    
    // Decimal separators offered; populateFields selects the stored character and saveFields
    // stores the choice as a one-character string.
    this.decimalCharChoice = new JComboBox(new Character[] {
      new Character('.'), 
      new Character(',') });
    

    Vector<String> dateFormats = new Vector();
    dateFormats.addElement("MM/dd/yyyy");
    dateFormats.addElement("MM.dd.yyyy");
    dateFormats.addElement("yyyy/MM/dd");
    dateFormats.addElement("yyyy.MM.dd");
    dateFormats.addElement("dd/MM/yyyy");
    dateFormats.addElement("dd.MM.yyyy");
    // If the stored short date format is not one of the six listed, it is appended so that
    // populateFields can still select it; otherwise the choice would stay on the first entry.
    String defaultDtFmt = prefs.getShortDateFormat();
    if (!dateFormats.contains(defaultDtFmt)) dateFormats.addElement(defaultDtFmt);
    this.dateFormatChoice = new JComboBox(dateFormats);
    

    // The three sidebar balance kinds wrapped for display; populateFields selects by building an
    // equal BalanceTypeChoice for the stored type.
    Vector<BalanceTypeChoice> sideBarBalanceFormats = new Vector();
    sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.CURRENT_BALANCE));
    sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.BALANCE));
    sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.CLEARED_BALANCE));
    this.sideBarBalanceChoice = new JComboBox(sideBarBalanceFormats);
    

    this.locales = new ArrayList(Arrays.asList(prefs.getAvailableLocales()));
    // Sorts available locales by display name so the list reads alphabetically.
    Collections.sort(this.locales, new Comparator<Locale>()
    {
      public int compare(Locale o1, Locale o2) {
        return o1.getDisplayName().compareTo(o2.getDisplayName()); }
    });
    // If the JVM default locale matches none of the available locales by Util.isSameLocale, it is
    // inserted at index 0 so it can still be shown and chosen.
    Locale thisLocale = Locale.getDefault();
    boolean haveLocale = false;
    for (Locale locale : locales) {
      if (Util.isSameLocale(thisLocale, locale)) {
        haveLocale = true;
        break;
      }
    }
    if (!haveLocale) { locales.add(0, thisLocale);
    }
    // Builds display names in the same order as locales, keeping list index and locale index in
    // step.
    String[] localeNames = new String[locales.size()];
    for (int i = 0; i < localeNames.length; i++) {
      localeNames[i] = ((Locale)locales.get(i)).getDisplayName();
    }
    this.localeChoice = new JComboBox(localeNames);
    
    this.guiSizeChoice = new JComboBox(this.fontSizes);
    
    this.printTestButton = new JButton(mdGUI.getStr("print_test_check"));
    // Check renderers need a currency; without a current account a placeholder book supplies a
    // default table whose base type is built from "USD".
    Account account = mdGUI.getCurrentAccount();
    if (account != null) {
      this.currency = account.getCurrencyType();
    }
    else {
      AccountBook fakeBook = AccountBook.fakeAccountBook();
      this.currency = 
        CurrencyUtil.createDefaultTable(fakeBook, "USD").getBaseType();
    }
    this.ckPreview = new CheckPreviewer(mdGUI);
    this.checkTypeChoice = new JComboBox();
    // Adds one renderer per stored check profile, so item index i is the renderer for profile i.
    int checkTypeCount = mdGUI.getMain().getPreferences().getCheckProfileCount();
    for (int i = 0; i < checkTypeCount; i++) {
      this.checkTypeChoice.addItem(CheckRenderer.getRenderer(mdGUI, this.currency, i));
    }
    

    // Restores the last check type used; the default 0 selects the first profile.
    this.checkTypeChoice.setSelectedIndex(prefs.getIntSetting("print.last_check_type", 0));
    this.homeViewSettings = new HomeViewSettings(mdGUI);
    
    JPanel genPanel = new JPanel(new GridBagLayout());
    JPanel netPanel = new JPanel(new GridBagLayout());
    JPanel ckPrintPanel = new JPanel(new GridBagLayout());
    JPanel printingPanel = new JPanel(new GridBagLayout());
    JPanel backupPanel = new JPanel(new GridBagLayout());
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder(new EmptyBorder(10, 15, 15, 15));
    

    // Row counter for the grid panels; each y++ moves the next component to a new row, and it is
    // reset to 0 for each new panel.
    int y = 0;
    
    genPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    genPanel.add(Box.createVerticalStrut(12), GridC.getc(0, y++).wx(1.0F));
    
    // Check boxes are placed two per row, column 1 then column 2, and the row counter only
    // advances after the column-2 item.
    genPanel.add(this.fullAcctPathCheckBox, GridC.getc(1, y).field());
    genPanel.add(this.newTxnOnRecordCheckBox, GridC.getc(2, y++).field());
    genPanel.add(this.seekRecordedTxnCheckBox, GridC.getc(1, y).field());
    genPanel.add(this.separateTaxDateCheckBox, GridC.getc(2, y++).field());
    genPanel.add(this.useVATCheckBox, GridC.getc(1, y).field());
    genPanel.add(this.showIEInPopupCheckBox, GridC.getc(2, y++).field());
    genPanel.add(this.caseSensitiveACCheckBox, GridC.getc(1, y).field());
    genPanel.add(this.beepOnTxnChangeCheckBox, GridC.getc(2, y++).field());
    genPanel.add(this.insertDecCheckBox, GridC.getc(1, y).field());
    genPanel.add(Box.createVerticalStrut(20), GridC.getc(3, y++).wx(1.0F));
    
    JPanel subPanel = new JPanel(new GridBagLayout());
    // The sub-panel spans all four columns and holds the label-and-choice rows filled below.
    genPanel.add(subPanel, GridC.getc(0, y++).colspan(4).center().topInset(20));
    genPanel.add(Box.createVerticalStrut(12), GridC.getc(2, y++).wxy(1.0F, 1.0F));

    y = 0;
    
    subPanel.add(this.themeUpdateLabel, GridC.getc(1, y++).colspan(3).center().bottomInset(10));
    subPanel.add(new JLabel(
      UiUtil.getLabelText(mdGUI, "theme_name")), GridC.getc(1, y).label());
    subPanel.add(this.themeChoice, GridC.getc(2, y).field());
    subPanel.add(this.customiseThemeButton, GridC.getc(3, y++));

    subPanel.add(
      new JLabel(
      UiUtil.getLabelText(mdGUI, "selection_details_view")), 
      GridC.getc(1, y).label());
    subPanel.add(this.selectionDetailsChoice, 
      GridC.getc(2, y++).field().wx(0.0F));

    subPanel.add(
      new JLabel(UiUtil.getLabelText(mdGUI, "sidebar_balance")), 
      GridC.getc(1, y).label());
    subPanel.add(this.sideBarBalanceChoice, 
      GridC.getc(2, y++).field().wx(0.0F));
    
    subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "date_format")), 
      GridC.getc(1, y).label());
    subPanel.add(this.dateFormatChoice, GridC.getc(2, y++).field().wx(0.0F));
    
    subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "decimal_char")), 
      GridC.getc(1, y).label());
    subPanel.add(this.decimalCharChoice, 
      GridC.getc(2, y++).field().wx(0.0F));
    
    // The locale row is added only when the source information allows locale changes; saveFields
    // tests the same flag before storing a locale.
    if (mdGUI.getMain().getSourceInformation().getCanChangeLocale()) {
      subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "locale")), 
        GridC.getc(1, y).label());
      subPanel.add(this.localeChoice, 
        GridC.getc(2, y++).field().wx(0.0F));
    }
    
    subPanel.add(
      new JLabel(UiUtil.getLabelText(mdGUI, "fiscal_year_start")), 
      GridC.getc(1, y).label());
    subPanel.add(this.fiscalYearChoice, 
      GridC.getc(2, y++).field().wx(0.0F));
    
    subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "font_size")), 
      GridC.getc(1, y).label());
    subPanel.add(this.guiSizeChoice, GridC.getc(2, y++).field().wx(0.0F));
    
    subPanel.add(
      Box.createVerticalStrut(10), GridC.getc(1, y++).wy(1.0F));
    
    y = 0;
    
    this.bBrowse1 = new JButton(mdGUI.getStr("browse_files"));
    this.bBrowse1.addActionListener(this);
    
    netPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
    netPanel.add(Box.createHorizontalStrut(8), GridC.getc(0, y++).wxy(1.0F, 1.0F));
    // The default browser row, with its browse button, appears only when the platform helper lets
    // the user choose a browser.
    if (mdGUI.getMain().getPlatformHelper().getUserCanChooseBrowser())
    {
      netPanel.add(
        new JLabel(UiUtil.getLabelText(mdGUI, "default_browser"), 4), 
        AwtUtil.getConstraints(
        0, y, 
        1.0F, 0.0F, 
        1, 1, 
        true, false, 
        4, 0, 
        4, 0));
      netPanel.add(
        this.defaultBrowserField, 
        AwtUtil.getConstraints(
        1, y, 
        1.0F, 0.0F, 
        1, 1, 
        true, false, 
        4, 0, 
        4, 0));
      
      netPanel.add(this.bBrowse1, 
        AwtUtil.getConstraints(
        2, y++, 
        0.0F, 0.0F, 
        1, 1, 
        true, false, 
        4, 8, 
        4, 0));
    }
    
    // Wraps the match-window choice between two text labels so it reads as one sentence in a
    // single grid row.
    JPanel txnMatchWinPanel = new JPanel(new GridBagLayout());
    txnMatchWinPanel.add(new JLabel(this.mdGUI.getStr("txn_date_match_window_0") + " "), 
      GridC.getc(0, 0));
    txnMatchWinPanel.add(this.txnMatchThresholdBox, GridC.getc(1, 0));
    txnMatchWinPanel.add(new JLabel(" " + this.mdGUI.getStr("txn_date_match_window_1")), 
      GridC.getc(2, 0).wx(1.0F).fillx());
    

    netPanel.add(this.autoSyncCheckBox, GridC.getc(1, y++).field());
    netPanel.add(this.preprocessDownloadsBox, GridC.getc(1, y++).field());
    netPanel.add(this.clearOnConfirmBox, GridC.getc(1, y++).field());
    
    netPanel.add(this.useBankClearanceDatesBox, GridC.getc(1, y++).field());
    netPanel.add(this.preferAmtSignToTxnTypeBox, 
      GridC.getc(1, y++).field());
    // Placed only when the autocommit box was created, that is when the open file has syncing
    // enabled.
    if (this.autocommitRemindersBox != null)
      netPanel.add(this.autocommitRemindersBox, 
        GridC.getc(1, y++).field());
    // The proxy section starts with extra top inset and spans two columns; the host, port, user
    // and password rows below use column 0 for labels and column 1 for fields.
    netPanel.add(this.useProxyCheckBox, 
      GridC.getc(1, y++).field().colspan(2).insets(10, 0, 4, 0));
    netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "proxy_host"), 4), 
      AwtUtil.getConstraints(
      0, y, 
      1.0F, 0.0F, 
      1, 1, 
      true, false, 
      4, 0, 
      4, 0));
    netPanel.add(this.proxyHostField, 
      AwtUtil.getConstraints(
      1, y++, 
      1.0F, 0.0F, 
      1, 1, 
      true, false, 
      4, 0, 
      4, 0));
    netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "proxy_port"), 4), 
      AwtUtil.getConstraints(
      0, y, 
      1.0F, 0.0F, 
      1, 1, 
      true, false, 
      4, 0, 
      10, 0));
    netPanel.add(this.proxyPortField, 
      AwtUtil.getConstraints(
      1, y++, 
      1.0F, 0.0F, 
      1, 1, 
      true, false, 
      4, 0, 
      10, 0));
    netPanel.add(this.authProxyCheckBox, 
      AwtUtil.getConstraints(
      1, y++, 
      1.0F, 0.0F, 
      2, 1, 
      true, false, 
      4, 0, 
      4, 0));
    netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "username"), 4), 
      AwtUtil.getConstraints(
      0, y, 
      1.0F, 0.0F, 
      1, 1, 
      true, false, 
      4, 0, 
      4, 0));
    netPanel.add(this.proxyUserField, 
      AwtUtil.getConstraints(
      1, y++, 
      1.0F, 0.0F, 
      1, 1, 
      true, false, 
      4, 0, 
      4, 0));
    netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "password"), 4), 
      AwtUtil.getConstraints(
      0, y, 
      1.0F, 0.0F, 
      1, 1, 
      true, false, 
      4, 0, 
      18, 0));
    netPanel.add(this.proxyPassField, 
      AwtUtil.getConstraints(
      1, y++, 
      1.0F, 0.0F, 
      1, 1, 
      true, false, 
      4, 0, 
      18, 0));
    
    // The bill-pay window option appears only when direct OFX is enabled in the source
    // information.
    if (mdGUI.getMain().getSourceInformation().getDirectOFXEnabled()) {
      netPanel.add(this.observeBPWindowBox, GridC.getc(1, y++).field().west().fillnone());
    }
    
    netPanel.add(txnMatchWinPanel, GridC.getc(1, y++).field().west());
    netPanel.add(Box.createHorizontalStrut(8), GridC.getc(3, y++).wxy(1.0F, 1.0F));
    
    // Left column of the check tab: the check preview with spacers and the test-print button under
    // it.
    JPanel leftPanel = new JPanel(new GridBagLayout());
    this.settingsPanel = new JScrollPane();
    this.settingsPanel.getVerticalScrollBar().setUnitIncrement(25);
    
    leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(
      0, 1, 
      0.0F, 0.0F, 
      1, 1, 
      true, true));
    leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(
      2, 1, 
      0.0F, 0.0F, 
      1, 1, 
      true, true));
    leftPanel.add(this.ckPreview, AwtUtil.getConstraints(
      0, 2, 
      1.0F, 1.0F, 
      1, 1, 
      true, true));
    leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(
      0, 3, 
      1.0F, 0.0F, 
      1, 1, 
      false, false));
    leftPanel.add(this.printTestButton, AwtUtil.getConstraints(
      0, 4, 
      1.0F, 0.0F, 
      1, 1, 
      false, false));
    
    ckPrintPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    
    // The left panel spans 20 grid rows so that the check-type row and settings scroll pane can
    // sit beside it in columns 1 and 2.
    ckPrintPanel.add(leftPanel, AwtUtil.getConstraints(
      0, y, 
      0.0F, 1.0F, 
      1, 20, 
      false, false));
    ckPrintPanel.add(new JLabel(" "), AwtUtil.getConstraints(
      3, y++, 
      0.0F, 0.0F, 
      1, 1, 
      true, true));
    
    ckPrintPanel.add(new JLabel(mdGUI.getStr("check_type") + " ", 4), 
      AwtUtil.getConstraints(
      1, y, 
      0.0F, 0.0F, 
      1, 1, 
      true, true));
    
    ckPrintPanel.add(this.checkTypeChoice, 
      AwtUtil.getConstraints(
      2, y++, 
      1.0F, 0.0F, 
      1, 1, 
      true, true));
    
    // Scroll pane that shows the configuration component of the selected check renderer;
    // showSettingsPanel replaces its viewport view.
    ckPrintPanel.add(this.settingsPanel, 
      AwtUtil.getConstraints(
      1, y++, 
      1.0F, 1.0F, 
      2, 2, 
      true, true));
    
    ckPrintPanel.add(new JLabel(" "), AwtUtil.getConstraints(
      3, y++, 
      0.0F, 0.0F, 
      1, 1, 
      true, true));
    // Called directly here because the item listener on checkTypeChoice is only added later, so
    // the first renderer's settings and preview are shown at once.
    showSettingsPanel();
    
    String[] fontFamilyList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    
    this.fontNameChoice = new JComboBox(fontFamilyList);
    this.fontSizeChoice = new JComboBox();
    this.fontDemoLabel = new JLabel(" ", 0);
    
    // Print font sizes from 4 to 40 as strings; "12" is selected by default and also used when no
    // size is stored.
    for (int i = 4; i <= 40; i++) {
      this.fontSizeChoice.addItem(String.valueOf(i));
    }
    this.fontSizeChoice.setSelectedItem("12");
    this.fontNameChoice.setSelectedItem(String.valueOf(this.fontName));
    
    new JPanel();
    
    printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(
      0, 0, 
      1.0F, 1.0F, 
      1, 1, 
      false, false));
    printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(
      1, 2, 
      0.0F, 0.0F, 
      3, 1, 
      true, true));
    printingPanel.add(new JTextPanel(mdGUI.getStr("print_font_desc") + "\n"), 
      AwtUtil.getConstraints(
      1, 3, 
      0.0F, 0.0F, 
      3, 1, 
      true, true));
    printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(
      1, 4, 
      0.0F, 0.0F, 
      3, 1, 
      true, true));
    printingPanel.add(
      new JLabel(UiUtil.getLabelText(mdGUI, "font"), 4), 
      AwtUtil.getConstraints(
      1, 5, 
      0.0F, 0.0F, 
      1, 1, 
      true, false));
    printingPanel.add(this.fontNameChoice,AwtUtil.getConstraints(
      2, 5, 
      0.0F, 0.0F, 
      1, 1, 
      false, false));
    printingPanel.add(this.fontSizeChoice,AwtUtil.getConstraints(
      3, 5, 
      0.0F, 0.0F, 
      1, 1, 
      false, false));
    printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(
      1, 6, 
      0.0F, 0.0F, 
      3, 1, 
      true, true));
    printingPanel.add(this.fontDemoLabel, AwtUtil.getConstraints(
      1, 7, 
      0.0F, 0.0F, 
      3, 1, 
      true, false));
    
    printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(
      4, 8, 
      1.0F, 1.0F, 
      1, 1, 
      false, false));
    
    // Toggling this box reaches actionPerformed, which first calls checkBackupChoices to enable or
    // disable the dependent backup controls.
    this.dailyBackupCheckbox = new JCheckBox(mdGUI.getStr("p_bkup_daily"));
    this.dailyBackupCheckbox.addActionListener(this);
    
    this.destroyBackupChoices = new JComboBox();
    // Fills counts 1 to 50, then the unlimited label, and selects index 4, which is the entry "5".
    for (int count = 1; count <= 50; count++) {
      this.destroyBackupChoices.addItem(Integer.toString(count));
    }
    this.destroyBackupChoices.addItem(this.resources.strings().p_b_destroy_u);
    this.destroyBackupChoices.setSelectedIndex(4);
    
    this.destroyBackupLabel1 = new JLabel("  " + this.resources.strings().p_b_destroy_msg1 + " ");
    this.destroyBackupLabel2 = new JLabel(" " + this.resources.strings().p_b_destroy_msg2);
    

    String[] dChoices = {
      "2", 
      "5", 
      "10", 
      "15", 
      "20", 
      "25", 
      "30" };
    
    this.locationCheckbox = new JCheckBox(this.resources.strings().p_bkup_s_l + " ");
    this.locationCheckbox.addActionListener(this);
    this.bBrowse = new JButton(mdGUI.getStr("choose_location"));
    this.bBrowse.addActionListener(this);
    this.locationField = new JLabel("");
    
    backupPanel.setBorder(new EmptyBorder(10, 15, 15, 15));
    backupPanel.add(this.dailyBackupCheckbox, GridC.getc(0, 2).colspan(3).fillx().insets(30, 0, 0, 0));
    
    JPanel tmpP = new JPanel(new GridBagLayout());
    tmpP.add(this.destroyBackupLabel1, AwtUtil.getConstraints(
      0, 0, 
      0.0F, 0.0F, 
      1, 1, 
      false, true));
    tmpP.add(this.destroyBackupChoices, AwtUtil.getConstraints(
      1, 0, 
      0.0F, 0.0F, 
      1, 1, 
      false, true));
    tmpP.add(this.destroyBackupLabel2, AwtUtil.getConstraints(
      2, 0, 
      1.0F, 0.0F, 
      1, 1, 
      true, true));
    backupPanel.add(tmpP, AwtUtil.getConstraints(
      0, 3, 
      0.0F, 0.0F, 
      3, 1, 
      true, true));
    // The custom backup location row is left out only on macOS when the app is confined to a
    // sandbox.
    if ((!Platform.isOSX()) || (!mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox())) {
      backupPanel.add(Box.createVerticalStrut(20), AwtUtil.getConstraints(
        0, 4, 
        0.0F, 0.0F, 
        1, 1, 
        false, true));
      

      tmpP = new JPanel(new GridBagLayout());
      tmpP.add(this.locationCheckbox, AwtUtil.getConstraints(
        0, 0, 
        0.0F, 0.0F, 
        1, 1, 
        true, false));
      tmpP.add(this.bBrowse, AwtUtil.getConstraints(
        1, 0, 
        0.0F, 0.0F, 
        1, 1, 
        false, false));
      // The path label shares grid row 0 with the check box and button, and is offset by a
      // 50-pixel top inset so it shows below them.
      tmpP.add(this.locationField, 
        GridC.getc(0, 0).colspan(3).fillx().insets(50, 10, 0, 0));
      tmpP.add(Box.createHorizontalStrut(350), 
        AwtUtil.getConstraints(
        0, 2, 
        1.0F, 0.0F, 
        2, 1, 
        true, true));
      backupPanel.add(tmpP, AwtUtil.getConstraints(
        0, 5, 
        0.0F, 0.0F, 
        3, 1, 
        false, false));
    }
    
    backupPanel.add(Box.createVerticalStrut(50), GridC.getc(0, 6));
    
    // Applies the look-and-feel adjustments recursively to each tab's component tree before the
    // tabs are added.
    PelnoviaLAF.fixForMacRecursive(genPanel);
    PelnoviaLAF.fixForMacRecursive(netPanel);
    PelnoviaLAF.fixForMacRecursive(ckPrintPanel);
    PelnoviaLAF.fixForMacRecursive(printingPanel);
    PelnoviaLAF.fixForMacRecursive(backupPanel);
    PelnoviaLAF.fixForMacRecursive(this.homeViewSettings);
    
    JTabbedPane tabbedPane = new JTabbedPane();
    tabbedPane.addTab(this.resources.strings().pref_general, null, genPanel);
    // The network and check-printing tabs are added only when their features are enabled; the
    // other tabs are always present.
    if (mdGUI.getMain().getSourceInformation().getNetworkPreferencesEnabled())
      tabbedPane.addTab(this.resources.strings().pref_network, null, netPanel);
    if (mdGUI.getMain().getSourceInformation().getCheckPrintingEnabled())
      tabbedPane.addTab(this.resources.strings().pref_checkPrint, null, ckPrintPanel);
    tabbedPane.addTab(this.resources.strings().pref_print, null, printingPanel);
    tabbedPane.addTab(this.resources.strings().pref_backup, null, backupPanel);
    tabbedPane.addTab(this.resources.strings().pref_homepage, null, this.homeViewSettings);
    
    // The OK button panel reports presses to buttonPressed on this window.
    OKButtonPanel okButtonPanel = new OKButtonPanel(mdGUI, this);
    mainPanel.add(tabbedPane, "Center");
    mainPanel.add(okButtonPanel, "South");
    
    getContentPane().add(mainPanel);
    
    // Change listeners keep the proxy fields' enabled state in step with the two proxy check
    // boxes.
    this.useProxyCheckBox.addChangeListener(this);
    this.authProxyCheckBox.addChangeListener(this);
    
    this.printTestButton.addActionListener(this);
    this.checkTypeChoice.addItemListener(this);
    this.themeChoice.addItemListener(this);
    this.fontNameChoice.addItemListener(this);
    this.fontSizeChoice.addItemListener(this);
    
    // Fills controls only after all listeners are registered, so the font label, theme label and
    // check settings react to the stored values.
    populateFields();
    try {
      pack();
    }
    catch (Exception localException) {}
    Dimension prefsz = getPreferredSize();
    // Pads the packed size and clamps it: width becomes min(750, max(500, w + 40)), so 420 gives
    // 500 and 800 gives 750; height becomes min(550, max(450, h + 60)), so 300 gives 450.
    prefsz.width = Math.min(750, Math.max(500, prefsz.width + 40));
    prefsz.height = Math.min(550, Math.max(450, prefsz.height + 60));
    AwtUtil.setupWindow(this, prefsz.width, prefsz.height, null);
    // Called explicitly because setSelectedItem fires no item event when the stored font equals
    // the current selection, which would leave the demo label blank.
    updateFontLabel();
    
    // Likewise run once explicitly, so the customize button and change message match the selected
    // theme even without an item event.
    themeWasSelected();
    okButtonPanel.setDefaultButton(getRootPane());
  }
  
  /**
   * Instance field initialisers run before the constructor body, so this format is ready when the
   * constructor builds FYStart entries.
   */
  private DateFormat fyFormat = new SimpleDateFormat("MMMMM d");
  /**
   * Fiscal-year start option: mmdd is the number stored in prefs, and label is its formatted month
   * and day shown in the combo box.
   */
  private class FYStart {
    int mmdd;
    String label;
    
    FYStart(int mmdd) { this.mmdd = mmdd;
      // Adds mmdd to 20110000 to build a full date in a fixed year; for 406 this gives 20110406,
      // which the "MMMMM d" pattern shows as the full month name and day.
      this.label = PreferencesWindow.this.fyFormat.format(Util.convertIntDateToLong(20110000 + mmdd));
    }
    
    public String toString() {
      return this.label;
    }
    
    /**
     * Equality and hash use mmdd alone, so a fresh FYStart for a stored value selects the matching
     * list entry; a value not in the list leaves the selection unchanged.
     */
    public boolean equals(Object obj) {
      if ((obj instanceof FYStart)) {
        return this.mmdd == ((FYStart)obj).mmdd;
      }
      return false;
    }
    
    public int hashCode() {
      return this.mmdd;
    }
  }
  
  /**
   * Copies stored settings into the controls; each lookup passes the default used when no value is
   * stored, and the method ends by syncing the proxy field states.
   */
  private void populateFields()
  {
    boolean isSynced = this.dataFile == null ? false : this.dataFile.isSyncingEnabled();
    this.insertDecCheckBox.setSelected(prefs.getBoolSetting("gui.quickdecimal", false));
    this.seekRecordedTxnCheckBox.setSelected(prefs.getBoolSetting("gui.register_follows_txns", true));
    this.fullAcctPathCheckBox.setSelected(prefs.getBoolSetting("show_full_account_path", true));
    this.beepOnTxnChangeCheckBox.setSelected(prefs.getBoolSetting("beep_on_transaction_change", true));
    // Only the stored value "popup" selects the first view mode; any other value, including the
    // default, selects the second.
    if (prefs.getSetting("details_view_mode", "inwindow").equals("popup")) { this.selectionDetailsChoice.setSelectedIndex(0);
    } else {
      this.selectionDetailsChoice.setSelectedIndex(1);
    }
    this.newTxnOnRecordCheckBox.setSelected(prefs.getBoolSetting("gui.new_txn_on_record", true));
    this.separateTaxDateCheckBox.setSelected(prefs.getBoolSetting("gen.separate_tax_date", false));
    this.useVATCheckBox.setSelected(prefs.getBoolSetting("gen.use_vat", false));
    this.showIEInPopupCheckBox.setSelected(prefs.getBoolSetting("gui.show_all_accts_in_popup", false));
    this.caseSensitiveACCheckBox.setSelected(prefs.getBoolSetting("gen.case_sensitive_ac", false));
    this.defaultBrowserField.setText(prefs.getSetting("net.default_browser", ""));
    this.autoSyncCheckBox.setSelected(prefs.getBoolSetting("net.auto_download", false));
    this.clearOnConfirmBox.setSelected(prefs.getBoolSetting("net.clear_confirmed_txns", false));
    this.preferAmtSignToTxnTypeBox.setSelected(prefs.getBoolSetting("prefer_amt_sign_to_txn_type", false));
    this.useBankClearanceDatesBox.setSelected(prefs.getBoolSetting("olb.prefer_bank_dates", false));
    if (this.autocommitRemindersBox != null) {
      // Checked when there is no local storage; otherwise uses the stored "do_autocommits" value,
      // which defaults to whether this file is the master sync node.
      boolean autocommit = (this.dataStorage == null) || (this.dataStorage.getBoolean("do_autocommits", this.dataFile.isMasterSyncNode()));
      this.autocommitRemindersBox.setSelected(autocommit);
    }
    this.preprocessDownloadsBox.setSelected(prefs.getBoolSetting("gen.preprocess_dwnlds", false));
    
    this.useProxyCheckBox.setSelected(prefs.getBoolSetting("net.use_proxy", false));
    this.proxyHostField.setText(prefs.getSetting("net.proxy_host", ""));
    // The port is shown as text built from the stored number, default 80; saveFields writes back
    // whatever text the field holds.
    this.proxyPortField.setText("" + prefs.getIntSetting("net.proxy_port", 80));
    this.authProxyCheckBox.setSelected(prefs.getBoolSetting("net.auth_proxy", false));
    this.proxyUserField.setText(prefs.getSetting("net.proxy_user", ""));
    this.proxyPassField.setText(prefs.getSetting("net.proxy_pass", ""));
    
    this.observeBPWindowBox.setSelected(prefs.getBoolSetting("ofx.observe_bp_window", true));
    // Selects by Integer value; the default -1 picks the entry shown as the default label.
    int txnMatchWindow = prefs.getIntSetting("net.downloaded_txn_date_window", -1);
    this.txnMatchThresholdBox.setSelectedItem(Integer.valueOf(txnMatchWindow));
    
    this.locationCheckbox.setSelected(prefs.getBoolSetting("backup.location_selected", true));
    // Shows the stored backup path, or the absolute default backup directory when none is stored.
    this.locationField.setText(prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath()));
    this.destroyBackupChoices.setSelectedItem(prefs.getSetting("backup.destroy_number", "5"));
    
    // "every_time" checks daily backup and forces the keep count to "1", "every_x_days" only
    // checks it, and any other value unchecks it; saveFields writes back only "every_x_days" or
    // "no_backup".
    String returnedBackupType = prefs.getSetting("backup.backup_type", "every_x_days");
    if (returnedBackupType.equals("every_time")) {
      this.dailyBackupCheckbox.setSelected(true);
      this.destroyBackupChoices.setSelectedItem("1");
    } else if (returnedBackupType.equals("every_x_days")) {
      this.dailyBackupCheckbox.setSelected(true);
    } else {
      this.dailyBackupCheckbox.setSelected(false);
    }
    // Runs after the backup values are set so the dependent controls' enabled state and location
    // text match them.
    checkBackupChoices();
    
    BalanceTypeChoice currentType = new BalanceTypeChoice(this.mdGUI, prefs.getSideBarBalanceType());
    this.sideBarBalanceChoice.setSelectedItem(currentType);
    
    this.decimalCharChoice.setSelectedItem(new Character(prefs.getDecimalChar()));
    
    this.dateFormatChoice.setSelectedItem(prefs.getShortDateFormat());
    
    // Picks the first list entry matching the stored locale; with no match it stays at index 0.
    Locale locale = prefs.getLocale();
    int localeIdx = 0;
    for (int i = 0; i < this.locales.size(); i++)
      if (Util.isSameLocale(locale, (Locale)this.locales.get(i))) {
        localeIdx = i;
        break;
      }
    this.localeChoice.setSelectedIndex(localeIdx);
    
    this.fiscalYearChoice.setSelectedItem(new FYStart(prefs.getIntSetting("gen.fiscal_year_start_mmdd", 101)));
    
    // An unknown theme ID yields null here, and the first theme in the list is selected instead.
    Theme currentTheme = Theme.themeForID(this.mdGUI, prefs.getSetting("gui.current_theme", Theme.DEFAULT_THEME_ID));
    if (currentTheme == null) {
      this.themeChoice.setSelectedIndex(0);
    } else {
      this.themeChoice.setSelectedItem(currentTheme);
    }
    int fontDiff = prefs.getIntSetting("gui.font_increment", 0);
    // Maps the stored increment to an index by adding 8; for example an increment of -2 selects
    // index 6, labelled "-2".
    this.guiSizeChoice.setSelectedIndex(fontDiff + 8);
    

    // The print font name has no default, so the current selection is kept when none is stored.
    String tmp = prefs.getSetting("print.font_name");
    if (tmp != null) {
      this.fontNameChoice.setSelectedItem(tmp);
    }
    this.fontSizeChoice.setSelectedItem(prefs.getSetting("print.font_size", "12"));
    

    this.homeViewSettings.setFields(prefs);
    
    useProxyChanged();
  }
  
  /**
   * Writes each control back to prefs or local storage, then saves both stores and fires the
   * update notice even when saving failed.
   */
  private void saveFields()
  {
    prefs.setSetting("gui.register_follows_txns", this.seekRecordedTxnCheckBox.isSelected());
    prefs.setSetting("show_full_account_path", this.fullAcctPathCheckBox.isSelected());
    prefs.setSetting("beep_on_transaction_change", this.beepOnTxnChangeCheckBox.isSelected());
    prefs.setSetting("details_view_mode", this.selectionDetailsChoice.getSelectedIndex() == 0 ? "popup" : "inwindow");
    prefs.setSetting("gui.new_txn_on_record", this.newTxnOnRecordCheckBox.isSelected());
    prefs.setSetting("gen.separate_tax_date", this.separateTaxDateCheckBox.isSelected());
    prefs.setSetting("gen.use_vat", this.useVATCheckBox.isSelected());
    prefs.setSetting("gui.show_all_accts_in_popup", this.showIEInPopupCheckBox.isSelected());
    prefs.setSetting("gen.case_sensitive_ac", this.caseSensitiveACCheckBox.isSelected());
    prefs.setSetting("gui.quickdecimal", this.insertDecCheckBox.isSelected());
    
    // Each check profile's renderer saves its own settings, not just the one selected, so edits
    // made under another check type are kept.
    for (int i = 0; i < this.checkTypeChoice.getItemCount(); i++) {
      ((CheckRenderer)this.checkTypeChoice.getItemAt(i)).saveSettings();
    }
    
    prefs.setSetting("print.last_check_type", this.checkTypeChoice.getSelectedIndex());
    
    BalanceTypeChoice balanceType = (BalanceTypeChoice)this.sideBarBalanceChoice.getSelectedItem();
    if (balanceType != null) {
      prefs.setSideBarBalanceType(balanceType.getValue());
    }
    

    String dateFormat = (String)this.dateFormatChoice.getSelectedItem();
    if (dateFormat != null) {
      prefs.setShortDateFormat(dateFormat);
    }
    

    Character decimalChar = (Character)this.decimalCharChoice.getSelectedItem();
    if (decimalChar != null) {
      prefs.setSetting("decimal_character", decimalChar.toString());
    }
    
    if (this.mdGUI.getMain().getSourceInformation().getCanChangeLocale()) {
      int localeIdx = this.localeChoice.getSelectedIndex();
      if (localeIdx >= 0) {
        // The selected index indexes locales directly because localeNames was built in the same
        // order; a negative index means no selection and stores nothing.
        prefs.setLocale((Locale)this.locales.get(localeIdx));
      }
    }
    
    int fiscalYearStart = ((FYStart)this.fiscalYearChoice.getSelectedItem()).mmdd;
    prefs.setSetting("gen.fiscal_year_start_mmdd", fiscalYearStart);
    // Also updates the static fiscal year start in DateUtil so the new value takes effect in this
    // session, not only after reload.
    DateUtil.fiscalYearStartMMDD = fiscalYearStart;
    
    prefs.setSetting("gui.current_theme", ((Theme)this.themeChoice.getSelectedItem()).getThemeID());
    

    prefs.setSetting("net.default_browser", this.defaultBrowserField.getText().trim());
    
    prefs.setSetting("net.use_proxy", this.useProxyCheckBox.isSelected());
    prefs.setSetting("net.auto_download", this.autoSyncCheckBox.isSelected());
    prefs.setSetting("net.clear_confirmed_txns", this.clearOnConfirmBox.isSelected());
    prefs.setSetting("prefer_amt_sign_to_txn_type", this.preferAmtSignToTxnTypeBox.isSelected());
    prefs.setSetting("olb.prefer_bank_dates", this.useBankClearanceDatesBox.isSelected());
    // The autocommit choice goes to the file's local storage rather than prefs, so it applies per
    // data file.
    if (this.autocommitRemindersBox != null)
      this.dataStorage.put("do_autocommits", this.autocommitRemindersBox.isSelected());
    prefs.setSetting("gen.preprocess_dwnlds", this.preprocessDownloadsBox.isSelected());
    
    prefs.setSetting("net.proxy_host", this.proxyHostField.getText().trim());
    prefs.setSetting("net.proxy_port", this.proxyPortField.getText().trim());
    // Authentication is stored as on only when the proxy is also used; for example, checking auth
    // with the proxy off stores false.
    prefs.setSetting("net.auth_proxy", (this.useProxyCheckBox.isSelected()) && (this.authProxyCheckBox.isSelected()));
    prefs.setSetting("net.proxy_user", this.proxyUserField.getText().trim());
    prefs.setSetting("net.proxy_pass", this.proxyPassField.getText().trim());
    
    prefs.setSetting("ofx.observe_bp_window", this.observeBPWindowBox.isSelected());
    // Stores the selected Integer as an int; the entry -1 is stored as -1.
    prefs.setSetting("net.downloaded_txn_date_window", ((Integer)this.txnMatchThresholdBox.getSelectedItem()).intValue());
    
    prefs.setSetting("print.api", 2L);
    prefs.setSetting("print.font_name", String.valueOf(this.fontNameChoice.getSelectedItem()));
    prefs.setSetting("print.font_size", String.valueOf(this.fontSizeChoice.getSelectedItem()));
    
    prefs.setSetting("backup.location_selected", this.locationCheckbox.isSelected());
    prefs.setSetting("backup.destroy_number", String.valueOf(this.destroyBackupChoices.getSelectedItem()));
    prefs.setSetting("backup.backup_type", this.dailyBackupCheckbox.isSelected() ? "every_x_days" : "no_backup");
    // The backup path is written only when a custom location is chosen; otherwise the previously
    // stored path is left untouched.
    if (this.locationCheckbox.isSelected()) {
      prefs.setSetting("backup.location", this.locationField.getText());
    }
    
    this.homeViewSettings.saveFields(prefs);
    
    // Converts the size index back to an increment by subtracting 8; index 10 stores +2.
    prefs.setSetting("gui.font_increment", this.guiSizeChoice.getSelectedIndex() - 8);
    

    // Preferences are saved before local storage; an exception in either is shown to the user
    // instead of being thrown.
    try
    {
      this.mdGUI.getMain().savePreferences();
      if (this.dataStorage != null) {
        this.dataStorage.save();
      }
    } catch (Exception e) {
      this.mdGUI.showErrorMessage("Error saving preferences: " + e.getMessage());
    }
    prefs.firePreferencesUpdated();
  }
  
  /**
   * Host, port and the auth check box follow the proxy check box; the chained call then updates
   * the user and password fields.
   */
  private void useProxyChanged() {
    boolean useProxy = this.useProxyCheckBox.isSelected();
    this.proxyHostField.setEnabled(useProxy);
    this.proxyPortField.setEnabled(useProxy);
    this.authProxyCheckBox.setEnabled(useProxy);
    authProxyChanged();
  }
  
  private void authProxyChanged() {
    // Requires the auth box to be both enabled and selected, so turning the proxy off also
    // disables user and password even if auth stays checked.
    boolean authProxy = (this.authProxyCheckBox.isEnabled()) && (this.authProxyCheckBox.isSelected());
    this.proxyUserField.setEnabled(authProxy);
    this.proxyPassField.setEnabled(authProxy);
  }
  
  /**
   * Fires for the two proxy check boxes registered in the constructor; other sources are ignored.
   */
  public void stateChanged(ChangeEvent evt) {
    Object src = evt.getSource();
    if (src == this.useProxyCheckBox) { useProxyChanged();
    } else if (src == this.authProxyCheckBox) authProxyChanged();
  }
  
  /**
   * Answer code 0 saves and closes, code 2 closes without saving, and any other code leaves the
   * dialog open.
   */
  public void buttonPressed(int answerNum) {
    if (answerNum == 0) {
      saveFields();
      goAway();
    } else if (answerNum == 2) {
      goAway();
    }
  }
  
  /**
   * Syncs the backup controls: the location text keeps the chosen path, falls back to the stored
   * path when empty, or shows a blank, and the count
   * and location controls are enabled only with daily backup on.
   */
  private void checkBackupChoices()
  {
    if (this.locationCheckbox.isSelected()) {
      if (this.locationField.getText() == null || this.locationField.getText().trim().isEmpty()) {
        this.locationField.setText(prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath()));
      }
    } else
      this.locationField.setText(" ");
    if (this.dailyBackupCheckbox.isSelected()) {
      this.destroyBackupChoices.setEnabled(true);
      this.destroyBackupLabel1.setEnabled(true);
      this.destroyBackupLabel2.setEnabled(true);
      this.locationCheckbox.setEnabled(true);
      this.bBrowse.setEnabled(this.locationCheckbox.isSelected());
      this.locationField.setEnabled(this.locationCheckbox.isSelected());
    } else {
      this.destroyBackupChoices.setEnabled(false);
      this.destroyBackupLabel1.setEnabled(false);
      this.destroyBackupLabel2.setEnabled(false);
      this.locationCheckbox.setEnabled(false);
      this.bBrowse.setEnabled(this.locationCheckbox.isSelected());
      this.locationField.setEnabled(this.locationCheckbox.isSelected());
    }
  }
  
  public void actionPerformed(ActionEvent evt) {
    // Runs for every action before dispatch, so the daily backup box, which has no branch below,
    // still updates the enabled state of the backup controls.
    checkBackupChoices();
    Object src = evt.getSource();
    if (src == this.printTestButton) {
      CheckRenderer checkRenderer = this.ckPreview.getCheckRenderer();
      CheckPrinter checkPrinter = new CheckPrinter(this.mdGUI, checkRenderer, checkRenderer.getMaxChecksPerPage());
      checkPrinter.printTestPage();
    } else if (src == this.locationCheckbox) {
      if (this.locationCheckbox.isSelected()) {
        this.locationField.setEnabled(true);
        this.bBrowse.setEnabled(true);
        String backupDir = prefs.getSetting("backup.location", 
          FileUtils.getDefaultBackupDir().getAbsolutePath());
        if ((backupDir != null) && (!backupDir.equals(""))) {
          this.locationField.setText(backupDir);
        } else {
          chooseBackupLocation();
        }
      } else {
        this.locationField.setText(" ");
        this.locationField.setEnabled(false);
        this.bBrowse.setEnabled(false);
      }
    } else if (src == this.bBrowse) {
      // Browsing does nothing while the custom location is off, so the chooser cannot set a path
      // that would not be saved.
      if (this.locationCheckbox.isSelected()) {
        chooseBackupLocation();
      }
    } else if (src == this.bBrowse1) {
      getBrowserPath();
    }
  }
  
  /**
   * Lets the user pick a folder, then shows its absolute path only if it passes the checks below;
   * every rejection shows an error and keeps the old text.
   */
  private void chooseBackupLocation() {
    File selectedFolder = null;
    if (Platform.isOSX()) {
      // On macOS this system property makes the native file dialog choose folders instead of
      // files; it is set back to false once the dialog closes.
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
      MDFileDialog fwin = new MDFileDialog(this, this.resources.strings().fc_location, 0);
      String currentLocation;
      if (this.locationField.getText() != null) {
        currentLocation = this.locationField.getText().trim();
      } else {
        currentLocation = prefs.getSetting("backup.location", 
          FileUtils.getDefaultBackupDir().getAbsolutePath());
      }
      if (currentLocation != null) {
        fwin.setDirectory(currentLocation);
      }
      fwin.setVisible(true);
      if (Platform.isOSX())
        System.setProperty("apple.awt.fileDialogForDirectories", "false");
      // A cancelled macOS dialog returns a null file, and the method returns without checking or
      // changing anything.
      if (fwin.getFile() == null) return;
      selectedFolder = new File(fwin.getDirectory(), fwin.getFile());
    } else {
      JFileChooser fc = new JFileChooser();
      // Mode 1 limits the Swing chooser to directories, and a return value of 0 means the user
      // approved a selection.
      fc.setFileSelectionMode(1);
      fc.setDialogTitle(this.resources.strings().fc_location);
      String currentFileStr = this.locationField.getText().trim();
      try {
        if (currentFileStr.length() > 0) {
          fc.setSelectedFile(new File(currentFileStr));
        }
      }
      catch (Exception localException1) {}
      int returnVal = fc.showOpenDialog(this);
      if (returnVal == 0) {
        selectedFolder = fc.getSelectedFile();
      } else {
        // On cancel the current path text is used again, so it is rechecked and rewritten
        // unchanged if it still passes.
        selectedFolder = new File(currentFileStr);
      }
    }
    try {
      if (selectedFolder == null) {
        System.err.println("Null folder when selecting backup location");
      }
      else {
        // the backup folder must not lie inside the data folder
        Path sf = selectedFolder.toPath();
        // Walks the data file's root folder and all folders below it and counts those equal to the
        // chosen path, so choosing the root or any folder inside it is rejected.
        int match = Files.walk(Paths.get(this.mdGUI.getCurrentBook().getRootFolder().getAbsolutePath(), new String[0]), new java.nio.file.FileVisitOption[0])
          .filter(dir -> Files.isDirectory(dir, new java.nio.file.LinkOption[0]))
          .filter(candidate -> sf.equals(candidate))
          .collect(Collectors.toList())
          .size();
        if (match > 0) {
          this.mdGUI.showErrorMessage(this.mdGUI.getStr("backup_loc_in_root_err"));
          return;
        }
        // A missing path and a path that is not a folder show the same message.
        if (!selectedFolder.exists()) {
          this.mdGUI.showErrorMessage(this.mdGUI.getStr("backup_loc_not_folder_err"));
          return;
        }
        
        if (!selectedFolder.isDirectory()) {
          this.mdGUI.showErrorMessage(this.mdGUI.getStr("backup_loc_not_folder_err"));
          return;
        }
        
        if (!selectedFolder.canWrite()) {
          this.mdGUI.showErrorMessage(this.mdGUI.getStr("backup_loc_not_writable_err"));
          return;
        }
        
        this.locationField.setText(selectedFolder.getAbsolutePath());
      }
    } catch (Exception e) {
      this.mdGUI.showErrorMessage(UiUtil.getLabelText(this.mdGUI, "error") + e);
    }
  }
  
  /**
   * Opens a file dialog for the browser executable.
   */
  private void getBrowserPath() {
    FileDialog fd = new MDFileDialog(AwtUtil.getFrame(this), this.resources.strings().select_browser_executable, 0);
    fd.setVisible(true);
    // A chosen file is stored as directory plus file; a cancelled dialog leaves the field as is.
    if (fd.getFile() != null)
      this.defaultBrowserField.setText(fd.getDirectory() + fd.getFile());
  }
  
  /**
   * Detaches this window from the old renderer first so only the selected renderer's changes
   * refresh the preview, then shows the new renderer's preview and settings panel.
   */
  private void showSettingsPanel() {
    if (this.renderer != null) {
      this.renderer.removeCheckListener(this);
    }
    this.renderer = ((CheckRenderer)this.checkTypeChoice.getSelectedItem());
    // The selection is null when there are no check profiles; the preview and settings panel are
    // then left unchanged.
    if (this.renderer == null) {
      return;
    }
    this.ckPreview.setCheckRenderer(this.renderer);
    checkUpdated(this.renderer);
    

    // Shows the renderer's own configuration component in the scroll pane, replacing the previous
    // renderer's panel.
    this.settingsPanel.setViewportView(this.renderer.getConfigComponent());
    this.renderer.addCheckListener(this);
  }
  
  /**
   * Updates the customize button and the change message for the selected theme.
   */
  private void themeWasSelected()
  {
    Theme theme = (Theme)this.themeChoice.getSelectedItem();
    

    this.customiseThemeButton.setEnabled((theme != null) && (theme.isCustomizable()));
    
    String originalThemeID = prefs.getSetting("gui.current_theme", Theme.DEFAULT_THEME_ID);
    // Compares with the stored theme ID ignoring case; the message shows as long as the selection
    // differs, since the stored ID changes only when saveFields runs.
    if (!originalThemeID.equalsIgnoreCase(theme.getThemeID())) {
      this.themeUpdateLabel.setText(this.mdGUI.getStr("theme_change_msg"));
    } else
      this.themeUpdateLabel.setText(" ");
  }
  


  /**
   * Shows the chosen print font name and size in that font; if the size text does not parse or the
   * font cannot be built, the label keeps its previous look.
   */
  private void updateFontLabel()
  {
    try
    {
      String fontName = String.valueOf(this.fontNameChoice.getSelectedItem());
      int fontSize = Integer.parseInt(String.valueOf(this.fontSizeChoice.getSelectedItem()));
      Font f = new Font(fontName, 0, fontSize);
      this.fontDemoLabel.setFont(f);
      this.fontDemoLabel.setText(fontName + " " + fontSize);
    } catch (Exception localException) {}
  }
  
  /**
   * A JComboBox fires an item event for the deselected and for the selected item on each change,
   * so these handlers may run twice; each only redraws state from the current selection.
   */
  public void itemStateChanged(ItemEvent evt) {
    Object src = evt.getSource();
    if (src == this.checkTypeChoice) showSettingsPanel(); else if ((src == this.fontNameChoice) || (src == this.fontSizeChoice)) { updateFontLabel();
    } else if (src == this.themeChoice) { themeWasSelected();
    }
  }
  
  private void customizeTheme()
  {
    Theme selectedTheme = (Theme)this.themeChoice.getSelectedItem();
    // Editing works on a copy, so the selected theme stays as it was unless the editor's save
    // succeeds.
    GenericTheme newCustomTheme = selectedTheme.copyIntoCustomTheme();
    final EditThemePanel editPanel = new EditThemePanel(this.mdGUI, newCustomTheme);
    OKButtonWindow editWindow = new OKButtonWindow(this.mdGUI, this, this.mdGUI.getStr("edit_theme"), new OKButtonListener()
    {
      public void buttonPressed(int answerCode)
      {
        switch (answerCode) {
        // Answer code 0 with a successful save selects the custom theme, which fires
        // themeWasSelected through the item listener; other codes do nothing.
        case 0: if (editPanel.saveTheme())
            PreferencesWindow.this.themeChoice.setSelectedItem(Theme.customTheme);
          break;
        }
      }
    }, 3);
    editWindow.showDialog(editPanel);
  }
  
  /**
   * Called by the renderer registered in showSettingsPanel whenever its settings change, and once
   * directly when a renderer is shown; it redraws the preview.
   */
  public void checkUpdated(CheckRenderer renderer)
  {
    this.ckPreview.render();
    this.ckPreview.repaint();
  }
  
  /**
   * Adds one label per space-separated word, each with a trailing space; for "Save now" it adds
   * "Save " and "now ".
   */
  private static final void splitAndAddTextToPanel(JPanel panel, String textToAdd)
  {
    String[] str = StringUtils.split(textToAdd, ' ');
    for (int i = 0; i < str.length; i++) {
      panel.add(new JLabel(new StringBuilder().append(str[i]).append(" ").toString()));
    }
  }
}
