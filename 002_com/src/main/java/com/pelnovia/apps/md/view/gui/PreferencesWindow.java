/*
 * Builds a tabbed dialog that shows stored preferences, lets the user edit them and writes them
 * back when OK is pressed. The constructor creates every control and lays them out on up to six
 * tabs. It then attaches listeners and calls populateFields, which copies the stored settings into
 * the controls. saveFields reverses that mapping key by key, asks the main object to save and
 * fires an update notice. Listener methods keep dependent controls in step: the proxy fields
 * follow their checkboxes, the backup controls follow theirs, and the check type box swaps the
 * renderer used by the preview and the settings pane.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.controller.BalanceType;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.view.gui.checks.CheckListener;
import com.pelnovia.apps.md.view.gui.checks.CheckPreviewer;
import com.pelnovia.apps.md.view.gui.checks.CheckPrinter;
import com.pelnovia.apps.md.view.gui.checks.CheckRenderer;
import com.pelnovia.apps.md.view.resources.BalanceTypeChoice;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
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

public class PreferencesWindow extends SecondaryDialog implements ActionListener, ChangeListener, ItemListener, CheckListener, OKButtonListener {


    private JCheckBox beepOnTxnChangeCheckBox;
    private JComboBox<String> selectionDetailsChoice;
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
    private JComboBox fiscalYearChoice;
    private JComboBox themeChoice;
    private JComboBox txnMatchThresholdBox;
    private JCheckBox preprocessDownloadsBox;

    private JCheckBox useProxyCheckBox;
    private JCheckBox autoSyncCheckBox;
    private JCheckBox clearOnConfirmBox;
    private JCheckBox useBankClearanceDatesBox;

    private JTextField proxyHostField;
    private JTextField proxyPortField;
    private JCheckBox authProxyCheckBox;
    private JTextField proxyUserField;
    private JPasswordField proxyPassField;
    private JTextField defaultBrowserField;

    private JCheckBox observeBPWindowBox;

    /**
     * Sorted list of the locales offered in localeChoice. Positions match the combo box entries
     * one to one, so populateFields and saveFields convert between a Locale and a selection index
     * through this list.
     */
    private ArrayList<Locale> locales = null;
    /**
     * Labels for the GUI size steps -8 to +8. Index i+8 holds step i, so index 8 is the default
     * entry.
     */
    private String fontSizes [];

    private JButton printTestButton;
    private CheckPreviewer ckPreview;
    /**
     * Renderer whose settings are currently shown. This window is registered as its check
     * listener, so it is remembered in order to detach that listener when another check type is
     * chosen.
     */
    private CheckRenderer renderer = null;

    private JScrollPane settingsPanel;
    private JComboBox checkTypeChoice;

    /**
     * Currency handed to every check renderer when the check type list is built.
     */
    private CurrencyType currency;

    private JComboBox fontNameChoice;
    private JComboBox fontSizeChoice;
    private JLabel fontDemoLabel;
    /**
     * Name preselected in the print font list before stored settings are applied. If the name is
     * not among the installed families, the first family stays selected.
     */
    protected String fontName = "Helvetica";
    protected int fontSize;

    private JCheckBox dailyBackupCheckbox;
    private JComboBox destroyBackupChoices;
    private JLabel destroyBackupLabel1, destroyBackupLabel2;

    private JCheckBox locationCheckbox;
    private JLabel locationField;

    private JButton bBrowse;
    private JButton bBrowse1;
    private HomeViewSettings homeViewSettings;

    private PelnoviaGUI mdGUI;

    private ResourceBundle resources;

    /** Creates new PreferencesWindow */
    public PreferencesWindow(PelnoviaGUI mdGUI) {
        super(mdGUI, null, mdGUI.getStr("pref_header"), true);
        this.mdGUI = mdGUI;
        resources = mdGUI.getResources();

        // Fills the 17 size labels. For i = -3 the label "-3" goes to index 5, for i = 2 the label
        // "+2" goes to index 10, and i = 0 puts the localized default text at index 8.
        fontSizes = new String [17];
        for(int i = -8; i < 9; i++) {
            if(i==0)
                fontSizes[i+8] = mdGUI.getStr("default");
            else
                fontSizes[i+8] = (i>0 ? "+" : "-") +String.valueOf(Math.abs(i));
        }
        // The checkboxes
        this.beepOnTxnChangeCheckBox = new JCheckBox(resources.getString("beep_on_txn_change"));
        this.selectionDetailsChoice = new JComboBox<String>(new String [] {resources.getString("selection_details_view_separate"),
                resources.getString("selection_details_view_inwindow") });
        this.fullAcctPathCheckBox = new JCheckBox(resources.getString("show_full_account_path"));
        this.newTxnOnRecordCheckBox = new JCheckBox(resources.getString("new_transaction_on_record"));
        this.seekRecordedTxnCheckBox = new JCheckBox(resources.getString("seek_to_recorded_txns"));
        this.separateTaxDateCheckBox = new JCheckBox(resources.getString("seprt_tax_date"));
        this.useVATCheckBox = new JCheckBox(resources.getString("use_vat"));
        this.showIEInPopupCheckBox = new JCheckBox(resources.getString("show_ie_in_popup"));
        this.caseSensitiveACCheckBox = new JCheckBox(resources.getString("casestv_ac"));
        this.insertDecCheckBox = new JCheckBox(resources.getString("insert_dec"));

        // Fiscal year start choices, each holding a packed month-day value. Selection by value
        // works because FYStart compares equal on that value.
        fiscalYearChoice = new JComboBox<FYStart>();
        fiscalYearChoice.addItem(new FYStart(101));
        fiscalYearChoice.addItem(new FYStart(201));
        fiscalYearChoice.addItem(new FYStart(301));
        fiscalYearChoice.addItem(new FYStart(401));
        fiscalYearChoice.addItem(new FYStart(406));
        fiscalYearChoice.addItem(new FYStart(501));
        fiscalYearChoice.addItem(new FYStart(601));
        fiscalYearChoice.addItem(new FYStart(701));
        fiscalYearChoice.addItem(new FYStart(801));
        fiscalYearChoice.addItem(new FYStart(901));
        fiscalYearChoice.addItem(new FYStart(1001));
        fiscalYearChoice.addItem(new FYStart(1101));
        fiscalYearChoice.addItem(new FYStart(1201));

        themeChoice = new JComboBox<String>();
        themeChoice.addItem(mdGUI.getStr("default"));
        themeChoice.addItem(mdGUI.getStr("high_contrast"));
        // The third theme entry is offered only when a custom theme file exists in the root
        // directory.
        File themeFile = new File(Common.getRootDirectory(), "custom_theme.json");
        if(themeFile.exists()) {
            themeChoice.addItem(mdGUI.getStr("custom"));
        }
        int themeIdx = prefs.getIntSetting("gui.current_theme", 0);
        // The stored index is clamped. For example, if 2 was saved but the custom theme file has
        // since been removed, only two entries exist and index 0 is used instead.
        themeChoice.setSelectedIndex(themeIdx >= 0 && themeIdx < themeChoice.getItemCount() ? themeIdx : 0);

        // Date window choices for matching downloaded transactions. The -1 entry stands for the
        // default setting and is shown with the default label rather than as a number.
        txnMatchThresholdBox = new JComboBox<Integer>();
        txnMatchThresholdBox.addItem(new Integer(-1));
        txnMatchThresholdBox.addItem(new Integer(0));
        txnMatchThresholdBox.addItem(new Integer(1));
        txnMatchThresholdBox.addItem(new Integer(2));
        txnMatchThresholdBox.addItem(new Integer(3));
        txnMatchThresholdBox.addItem(new Integer(4));
        txnMatchThresholdBox.addItem(new Integer(5));
        txnMatchThresholdBox.addItem(new Integer(6));
        txnMatchThresholdBox.addItem(new Integer(7));
        txnMatchThresholdBox.addItem(new Integer(14));
        txnMatchThresholdBox.addItem(new Integer(21));
        txnMatchThresholdBox.addItem(new Integer(30));
        txnMatchThresholdBox.addItem(new Integer(45));
        txnMatchThresholdBox.addItem(new Integer(60));
        txnMatchThresholdBox.addItem(new Integer(75));
        txnMatchThresholdBox.addItem(new Integer(90));
        txnMatchThresholdBox.setRenderer(new DefaultListCellRenderer() {
            @Override public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Component comp =  super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if(value instanceof Integer) {
                    // Only negative values get the default label; all other values keep the number
                    // text set by the superclass.
                    if(((Integer)value).intValue()<0) {
                        setText(mdGUI.getStr("default"));
                    }
                }
                return comp;
            }
        });
        autoSyncCheckBox = new JCheckBox(resources.getString("autosync_pref"));
        clearOnConfirmBox = new JCheckBox(resources.getString("mark_confirmed_txns_cleared"));
        useBankClearanceDatesBox = new JCheckBox(resources.getString("use_bank_clearance_dates"));
        preprocessDownloadsBox = new JCheckBox(resources.getString("auto_matchmerge_downloaded_txns"));
        useProxyCheckBox = new JCheckBox(resources.getString("use_proxy"));
        proxyHostField = new JTextField("", 25);
        proxyPortField = new JTextField("", 6);
        authProxyCheckBox = new JCheckBox(resources.getString("authenticated_proxy"));
        proxyUserField = new JTextField("", 25);
        proxyPassField = new JPasswordField("", 25);
        defaultBrowserField = new JTextField("", 25);

        this.observeBPWindowBox = new JCheckBox(resources.getString("observe_bp_window"),
                true);

        decimalCharChoice = new JComboBox<Character>(new Character[] {new Character('.') , new Character(',')});

        // Creates the list of date format choices
        Vector<String> dateFormats = new Vector<String>();
        dateFormats.addElement("MM/dd/yyyy");
        dateFormats.addElement("MM.dd.yyyy");
        dateFormats.addElement("yyyy/MM/dd");
        dateFormats.addElement("yyyy.MM.dd");
        dateFormats.addElement("dd/MM/yyyy");
        dateFormats.addElement("dd.MM.yyyy");
        // The currently stored format is appended when it is not one of the six fixed patterns, so
        // populateFields can still select it.
        String defaultDtFmt = prefs.getShortDateFormat();
        if (!dateFormats.contains(defaultDtFmt)) {
            dateFormats.addElement(defaultDtFmt);
        }
        dateFormatChoice = new JComboBox<String>(dateFormats);

        Vector<BalanceTypeChoice> sideBarBalanceFormats = new Vector<BalanceTypeChoice>();
        sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.CURRENT_BALANCE));
        sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.BALANCE));
        sideBarBalanceFormats.addElement(new BalanceTypeChoice(mdGUI, BalanceType.CLEARED_BALANCE));
        sideBarBalanceChoice = new JComboBox<BalanceTypeChoice>(sideBarBalanceFormats);

        locales = new ArrayList<Locale>(Arrays.asList(prefs.getAvailableLocales()));
        // Sorts by display name in the current default locale, so the list order matches the text
        // the user sees.
        Collections.sort(locales, new Comparator<Locale>() {
            public int compare(Locale o1, Locale o2) {
                return o1.getDisplayName().compareTo(o2.getDisplayName());
            }
        });
        Locale thisLocale = Locale.getDefault();
        boolean haveLocale = false;
        for(Locale locale : locales) {
            if(Util.isSameLocale(thisLocale, locale)) {
                haveLocale = true;
                break;
            }
        }
        // When the running default locale is missing from the available list, it is put first
        // rather than sorted in. Every later index lookup goes through the same list, so the index
        // mapping stays consistent.
        if(!haveLocale) {
            locales.add(0, thisLocale);
        }

        String localeNames[] = new String[locales.size()];
        for(int i=0; i<localeNames.length; i++)
            localeNames[i] = (locales.get(i)).getDisplayName();

        localeChoice = new JComboBox<String>(localeNames);

        guiSizeChoice = new JComboBox<String>(fontSizes);

        // test check printing button
        printTestButton = new JButton(mdGUI.getStr("print_test_check"));


        // ============== Check Printing ===============
        Account account = mdGUI.getCurrentAccount();
        // Uses the current account's currency when an account is open. Otherwise it builds a
        // default currency table on a throwaway account book with a USD base, so the check
        // previews always have a currency.
        if (account != null) {
            currency = account.getCurrencyType();
        } else {
            AccountBook fakeBook = AccountBook.fakeAccountBook();
            currency = CurrencyUtil.createDefaultTable(fakeBook, "USD").getBaseType();
        }

        ckPreview = new CheckPreviewer(mdGUI);
        checkTypeChoice = new JComboBox<CheckRenderer>();

        // One renderer is created per stored check profile. The combo box index therefore equals
        // the profile index saved under print.last_check_type.
        int checkTypeCount = mdGUI.getMain().getPreferences().getCheckProfileCount();
        for( int i=0; i<checkTypeCount; i++) {
            checkTypeChoice.addItem(CheckRenderer.getRenderer(mdGUI, currency, i));
        }
        // This selection happens before the item listener is added, so the settings pane is filled
        // by the explicit showSettingsPanel call further down.
        checkTypeChoice.setSelectedIndex(prefs.getIntSetting("print.last_check_type", 0));


        // ============= Home View settings
        homeViewSettings = new HomeViewSettings(mdGUI);


        // ============== Layout Management ==========================
        JPanel genPanel = new JPanel(new GridBagLayout());
        JPanel netPanel = new JPanel(new GridBagLayout());
        JPanel ckPrintPanel = new JPanel(new GridBagLayout());
        JPanel printingPanel = new JPanel(new GridBagLayout());
        JPanel backupPanel = new JPanel(new GridBagLayout());


        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(new EmptyBorder(10, 15, 15, 15));

        // General panel

        int y = 0;

        genPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        // Row counter y advances after each right-hand cell, so the checkboxes form two columns:
        // column 1 holds one box and column 2 holds its partner on the same row.
        genPanel.add(Box.createVerticalStrut(12),GridC.getc(0, y++).wx(1));
        genPanel.add(this.fullAcctPathCheckBox, GridC.getc(1,y).field());
        genPanel.add(this.newTxnOnRecordCheckBox, GridC.getc(2,y++).field());
        genPanel.add(this.seekRecordedTxnCheckBox, GridC.getc(1,y).field());
        genPanel.add(this.separateTaxDateCheckBox, GridC.getc(2,y++).field());
        genPanel.add(this.useVATCheckBox, GridC.getc(1,y).field());
        genPanel.add(this.showIEInPopupCheckBox, GridC.getc(2,y++).field());
        genPanel.add(this.caseSensitiveACCheckBox, GridC.getc(1,y).field());
        genPanel.add(this.beepOnTxnChangeCheckBox, GridC.getc(2,y++).field());
        genPanel.add(this.insertDecCheckBox, GridC.getc(1,y).field());
        genPanel.add(Box.createVerticalStrut(20), GridC.getc(3,y++).wx(1));
        JPanel subPanel = new JPanel(new GridBagLayout());
        genPanel.add(subPanel, GridC.getc(0,y++).colspan(4).center());
        // The final strut takes the extra vertical space, which keeps the rows pushed to the top.
        genPanel.add(Box.createVerticalStrut(12),GridC.getc(2, y++).wxy(1,1));

        // The row counter is reused for the sub panel, which has its own grid starting again at
        // row 0.
        y = 0;
        subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "selection_details_view")),GridC.getc(1,y).label());
        subPanel.add(this.selectionDetailsChoice,GridC.getc(2,y++).field().wx(0f));

        subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "sidebar_balance")),GridC.getc(1,y).label());
        subPanel.add(this.sideBarBalanceChoice,GridC.getc(2,y++).field().wx(0f));

        subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "date_format")),GridC.getc(1,y).label());
        subPanel.add(this.dateFormatChoice,GridC.getc(2,y++).field().wx(0f));

        subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "decimal_char")),GridC.getc(1,y).label());
        subPanel.add(this.decimalCharChoice,GridC.getc(2,y++).field().wx(0f));

        // The locale row is added only when locale changes are allowed. saveFields checks the same
        // condition before writing the locale.
        if(mdGUI.getMain().getSourceInformation().getCanChangeLocale()) {
            subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "locale")),GridC.getc(1,y).label());
            subPanel.add(this.localeChoice,GridC.getc(2,y++).field().wx(0f));
        }

        subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "fiscal_year_start")), GridC.getc(1,y).label());
        subPanel.add(this.fiscalYearChoice,GridC.getc(2,y++).field().wx(0f));

        subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "theme_name")), GridC.getc(1,y).label());
        subPanel.add(this.themeChoice,GridC.getc(2,y++).field().wx(0f));

        subPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "font_size")),GridC.getc(1,y).label());
        subPanel.add(this.guiSizeChoice,GridC.getc(2,y++).field().wx(0f));

        subPanel.add(Box.createVerticalStrut(10),GridC.getc(1,y++).wy(1));


        y = 0;
        this.bBrowse1 = new JButton(mdGUI.getStr("browse_files"));
        bBrowse1.addActionListener(this);
        netPanel.setBorder(new EmptyBorder(20, 20, 20, 20));
        netPanel.add(Box.createHorizontalStrut(8), GridC.getc(0,y++).wxy(1,1));
        // The browser row and its browse button appear only on platforms where the user may choose
        // a browser.
        if(mdGUI.getMain().getPlatformHelper().getUserCanChooseBrowser()) {
            netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "default_browser"), JLabel.RIGHT),
                    AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, false, 4, 0, 4, 0));
            netPanel.add(defaultBrowserField,
                    AwtUtil.getConstraints(1, y, 1, 0, 1, 1, true, false, 4, 0, 4, 0));
            netPanel.add(bBrowse1,
                    AwtUtil.getConstraints(2, y++, 0, 0, 1, 1, true, false, 4, 8, 4, 0));
        }

        // Places the date window box between two sentence halves, so the choice reads inline as
        // part of a sentence.
        JPanel txnMatchWinPanel = new JPanel(new GridBagLayout());
        txnMatchWinPanel.add(new JLabel(mdGUI.getStr("txn_date_match_window_0") + " "), GridC.getc(0,0));
        txnMatchWinPanel.add(txnMatchThresholdBox, GridC.getc(1,0));
        txnMatchWinPanel.add(new JLabel(" "+mdGUI.getStr("txn_date_match_window_1")), GridC.getc(2,0).wx(1).fillx());

        netPanel.add(this.autoSyncCheckBox, GridC.getc(1,y++).field());
        netPanel.add(this.preprocessDownloadsBox, GridC.getc(1,y++).field());
        netPanel.add(this.clearOnConfirmBox, GridC.getc(1,y++).field());
        netPanel.add(this.useBankClearanceDatesBox, GridC.getc(1,y++).field());
        netPanel.add(this.useProxyCheckBox, GridC.getc(1,y++).field().colspan(2).insets(10, 0, 4, 0));
        netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "proxy_host"), JLabel.RIGHT),
                AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, false, 4, 0, 4, 0));
        netPanel.add(proxyHostField,
                AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, false, 4, 0, 4, 0));
        netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "proxy_port"), JLabel.RIGHT),
                AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, false, 4, 0, 10, 0));
        netPanel.add(proxyPortField,
                AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, false, 4, 0, 10, 0));
        netPanel.add(authProxyCheckBox,
                AwtUtil.getConstraints(1, y++, 1, 0, 2, 1, true, false, 4, 0, 4, 0));
        netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "username"), JLabel.RIGHT),
                AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, false, 4, 0, 4, 0));
        netPanel.add(proxyUserField,
                AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, false, 4, 0, 4, 0));
        netPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "password"), JLabel.RIGHT),
                AwtUtil.getConstraints(0, y, 1, 0, 1, 1, true, false, 4, 0, 18, 0));
        netPanel.add(proxyPassField,
                AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, false, 4, 0, 18, 0));

        // The checkbox is shown only when direct OFX is enabled, but saveFields writes its value
        // in every case.
        if (mdGUI.getMain().getSourceInformation().getDirectOFXEnabled()) {
            netPanel.add(this.observeBPWindowBox, GridC.getc(1,y++).field().west().fillnone());
        }
        netPanel.add(txnMatchWinPanel, GridC.getc(1,y++).field().west());

        netPanel.add(Box.createHorizontalStrut(8), GridC.getc(3,y++).wxy(1, 1));

        JPanel leftPanel = new JPanel(new GridBagLayout());
        settingsPanel = new JScrollPane();
        // A unit increment of 25 pixels makes mouse wheel scrolling through the renderer settings
        // pane move at a usable speed.
        settingsPanel.getVerticalScrollBar().setUnitIncrement(25);
        leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(0,1, 0,0, 1, 1, true, true));
        leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(2,1, 0,0, 1, 1, true, true));


        leftPanel.add(this.ckPreview, AwtUtil.getConstraints(0,2, 1,1, 1, 1, true, true));
        leftPanel.add(new JLabel("   "), AwtUtil.getConstraints(0,3, 1,0, 1, 1, false, false));
        leftPanel.add(this.printTestButton, AwtUtil.getConstraints(0,4, 1,0, 1, 1, false, false));

        ckPrintPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        ckPrintPanel.add(leftPanel, AwtUtil.getConstraints(0,y, 0,1, 1, 20, false, false));

        ckPrintPanel.add(new JLabel(" "), AwtUtil.getConstraints(3,y++, 0,0, 1, 1, true, true));
        ckPrintPanel.add(new JLabel(mdGUI.getStr("check_type")+" ", JTextField.RIGHT), AwtUtil.getConstraints(1,y, 0,0, 1, 1, true, true));
        ckPrintPanel.add(this.checkTypeChoice, AwtUtil.getConstraints(2,y++, 1,0, 1, 1, true, true));

        ckPrintPanel.add(this.settingsPanel, AwtUtil.getConstraints(1,y++,1,1,2,2,true,true));

        ckPrintPanel.add(new JLabel(" "), AwtUtil.getConstraints(3,y++, 0,0, 1, 1, true, true));

        // Shows the initially selected renderer in the preview and the settings pane before the
        // dialog is first laid out.
        showSettingsPanel();


        // Printing Panel
        String[] fontFamilyList = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        this.fontNameChoice = new JComboBox<String>(fontFamilyList);
        this.fontSizeChoice = new JComboBox<String>();
        this.fontDemoLabel = new JLabel(" ", JLabel.CENTER);
        // Print font sizes 4 through 40 are stored as strings. populateFields and saveFields read
        // and write them as text under print.font_size.
        for( int i=4; i <= 40; i++ ) {
            fontSizeChoice.addItem(String.valueOf(i));
        }
        this.fontSizeChoice.setSelectedItem("12");
        this.fontNameChoice.setSelectedItem(String.valueOf(this.fontName));

        JPanel fontPanel = new JPanel();

        printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(0,0, 1,1, 1, 1, false, false));
        printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(1,2, 0,0, 3, 1, true, true));
        printingPanel.add(new JTextPanel(mdGUI.getStr("print_font_desc")+"\n"), AwtUtil.getConstraints(1,3, 0,0, 3, 1, true, true));
        printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(1,4, 0,0, 3, 1, true, true));
        printingPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "font"), JLabel.RIGHT), AwtUtil.getConstraints(1,5, 0,0, 1, 1, true, false));
        printingPanel.add(fontNameChoice, AwtUtil.getConstraints(2,5 ,0,0, 1, 1,false, false));
        printingPanel.add(fontSizeChoice, AwtUtil.getConstraints(3,5 ,0,0, 1, 1, false, false));
        printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(1,6, 0,0, 3, 1, true, true));
        printingPanel.add(fontDemoLabel, AwtUtil.getConstraints(1,7, 0,0, 3, 1, true, false));

        printingPanel.add(new JLabel(" "), AwtUtil.getConstraints(4,8, 1,1, 1, 1, false, false));


        // BACKUP PANEL
        this.dailyBackupCheckbox = new JCheckBox(mdGUI.getStr("p_bkup_daily"));
        this.dailyBackupCheckbox.addActionListener(this);
        destroyBackupChoices = new JComboBox<String>();

        // Entries "1" to "50" sit at indices 0 to 49, and a final resource text entry follows at
        // index 50. Index 4 is therefore "5", which matches the default used when reading
        // backup.destroy_number.
        for (int count = 1; count <= 50; count++) {
            destroyBackupChoices.addItem(Integer.toString(count));
        }
        destroyBackupChoices.addItem(this.resources.getString("p_b_destroy_u"));
        destroyBackupChoices.setSelectedIndex(4); // set selected index to "5"

        destroyBackupLabel1 = new JLabel("  " +this.resources.getString("p_b_destroy_msg1")+" ");
        destroyBackupLabel2 = new JLabel(" " +this.resources.getString("p_b_destroy_msg2"));

        String[] dChoices = {"2","5","10","15","20","25","30"};

        locationCheckbox = new JCheckBox(this.resources.getString("p_bkup_s_l") + " ");
        locationCheckbox.addActionListener(this);
        bBrowse = new JButton(mdGUI.getStr("choose_location"));
        bBrowse.addActionListener(this);
        locationField = new JLabel("");


        backupPanel.setBorder(new EmptyBorder(10, 15, 15, 15));
        backupPanel.add(this.dailyBackupCheckbox, GridC.getc(0,2).colspan(3).fillx().insets(30,0,0,0));



        JPanel tmpP = new JPanel(new GridBagLayout());
        tmpP.add(destroyBackupLabel1, AwtUtil.getConstraints(0,0, 0,0, 1, 1,false, true));
        tmpP.add(destroyBackupChoices, AwtUtil.getConstraints(1,0, 0,0, 1, 1, false, true));
        tmpP.add(destroyBackupLabel2, AwtUtil.getConstraints(2,0, 1,0, 1, 1, true, true));
        backupPanel.add(tmpP, AwtUtil.getConstraints(0,3, 0,0, 3, 1, true, true));

        // The custom location row is left out when running sandboxed on macOS. The location
        // checkbox and label are still created and still read by saveFields.
        if(!(Platform.isOSX() && mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox()))
        {
            backupPanel.add(Box.createVerticalStrut(20), AwtUtil.getConstraints(0,4,0,0,1,1,false,true));
            tmpP = new JPanel(new GridBagLayout());
            tmpP.add(locationCheckbox, AwtUtil.getConstraints(0,0, 0,0, 1, 1,true, false));
            tmpP.add(bBrowse, AwtUtil.getConstraints(1,0, 0,0, 1, 1,false, false));
            tmpP.add(locationField, GridC.getc(0,0).colspan(3).fillx().insets(50,10,0,0));
            tmpP.add(Box.createHorizontalStrut(350), AwtUtil.getConstraints(0,2, 1,0, 2, 1, true, true));

            backupPanel.add(tmpP, AwtUtil.getConstraints(0,5, 0,0, 3, 1, false, false));
        }


        backupPanel.add(Box.createVerticalStrut(50), GridC.getc(0,6));





        // Fix any component in the Preferences window for Mac
        PelnoviaLAF.fixForMacRecursive(genPanel); // 1
        PelnoviaLAF.fixForMacRecursive(netPanel); // 2
        PelnoviaLAF.fixForMacRecursive(ckPrintPanel); // 3
        PelnoviaLAF.fixForMacRecursive(printingPanel); // 4
        PelnoviaLAF.fixForMacRecursive(backupPanel); // 5
        PelnoviaLAF.fixForMacRecursive(homeViewSettings); // 6

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.addTab(resources.getString("pref_general"), null, genPanel);
        // The network and check printing tabs are added only when the source information enables
        // them. The other four tabs are always present.
        if(mdGUI.getMain().getSourceInformation().getNetworkPreferencesEnabled())
            tabbedPane.addTab(resources.getString("pref_network"), null, netPanel);
        if(mdGUI.getMain().getSourceInformation().getCheckPrintingEnabled())
            tabbedPane.addTab(resources.getString("pref_checkPrint"), null, ckPrintPanel);
        tabbedPane.addTab(resources.getString("pref_print"), null, printingPanel);
        tabbedPane.addTab(resources.getString("pref_backup"), null, backupPanel);
        tabbedPane.addTab(resources.getString("pref_homepage"), null, homeViewSettings);

        mainPanel.add(tabbedPane, BorderLayout.CENTER);
        mainPanel.add(new OKButtonPanel(mdGUI, this), BorderLayout.SOUTH);

        getContentPane().add(mainPanel);

        // Listeners are attached only after all controls exist and just before populateFields.
        // Setting stored values therefore already triggers the proxy enabling logic and the font
        // label refresh.
        useProxyCheckBox.addChangeListener(this);
        authProxyCheckBox.addChangeListener(this);

        this.printTestButton.addActionListener(this);
        this.checkTypeChoice.addItemListener(this);
        this.fontNameChoice.addItemListener(this);
        this.fontSizeChoice.addItemListener(this);

        // Must run after the listeners are registered and after localeChoice and the other combo
        // boxes are filled, because it selects entries by value or index.
        populateFields();

        // A failure while packing is ignored; the size computed next still falls within fixed
        // bounds.
        try {
            pack();
        } catch(Exception ex) {
            // NOOP
        }
        Dimension prefsz = getPreferredSize();
        // Clamps the padded preferred size. A preferred width of 420 becomes 460 and then 500. A
        // width of 800 becomes 840 and then 750. The height is likewise kept between 450 and 550
        // after adding 60.
        prefsz.width = Math.min(750, Math.max(500, prefsz.width + 40));
        prefsz.height = Math.min(550, Math.max(450, prefsz.height + 60));
        AwtUtil.setupWindow(this, prefsz.width, prefsz.height,null);
        // Refreshes the demo label with whichever font name and size ended up selected after
        // populateFields.
        updateFontLabel();
    }

    /**
     * The full month name followed by the day, used only for the fiscal year labels. A
     * SimpleDateFormat is not thread safe, so it is used here only while building FYStart labels.
     */
    private DateFormat fyFormat = new SimpleDateFormat("MMMMM d");
    /**
     * Combo box item for a fiscal year start. It holds the packed month-day value that is stored
     * in preferences, plus its display text.
     */
    private class FYStart {

        int mmdd;
        String label;

        FYStart(int mmdd) {
            this.mmdd = mmdd;
            // Adds the month-day value to a fixed year to form a complete date integer. For
            // example, 406 becomes 20110406, which is converted to a time and formatted as a month
            // name and day. The year never appears in the label.
            label = fyFormat.format(Util.convertIntDateToLong(20110000+mmdd));
        }

        @Override
        public String toString() {
            return label;
        }
        @Override
        public boolean equals(Object obj) {
            // Equality by the packed value alone lets populateFields select an item by building a
            // fresh FYStart from the stored setting.
            if(obj instanceof FYStart) {
                return mmdd==((FYStart)obj).mmdd;
            }
            return false;
        }
        @Override
        public int hashCode() {
            return mmdd;
        }
    }


    /**
     * Copies every stored setting into its control, applying the same defaults that saveFields
     * relies on. A stored value that matches no combo box entry leaves the previous selection in
     * place, since setSelectedItem ignores items that are not in the list.
     */
    private void populateFields() {
        insertDecCheckBox.setSelected(prefs.getBoolSetting("gui.quickdecimal", false));
        this.seekRecordedTxnCheckBox.setSelected(prefs.getBoolSetting("gui.register_follows_txns", true));
        this.fullAcctPathCheckBox.setSelected(prefs.getBoolSetting("show_full_account_path", true));
        this.beepOnTxnChangeCheckBox.setSelected(prefs.getBoolSetting("beep_on_transaction_change", true));
        // Only the exact value "popup" picks the first entry; any other stored value, including
        // the default, selects the in-window entry.
        if(prefs.getSetting("details_view_mode", "inwindow").equals("popup")) {
            this.selectionDetailsChoice.setSelectedIndex(0);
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
        this.useBankClearanceDatesBox.setSelected(prefs.getBoolSetting("olb.prefer_bank_dates", false));
        this.preprocessDownloadsBox.setSelected(prefs.getBoolSetting("gen.preprocess_dwnlds", false));
        this.useProxyCheckBox.setSelected(prefs.getBoolSetting("net.use_proxy", false));
        this.proxyHostField.setText(prefs.getSetting("net.proxy_host", ""));
        // The port is read as an integer with a default of 80, although saveFields writes the
        // trimmed text of the field.
        this.proxyPortField.setText("" + prefs.getIntSetting("net.proxy_port", 80));
        this.authProxyCheckBox.setSelected(prefs.getBoolSetting("net.auth_proxy", false));
        this.proxyUserField.setText(prefs.getSetting("net.proxy_user", ""));
        this.proxyPassField.setText(prefs.getSetting("net.proxy_pass", ""));
        observeBPWindowBox.setSelected(prefs.getBoolSetting("ofx.observe_bp_window", true));
        int txnMatchWindow = prefs.getIntSetting("net.downloaded_txn_date_window", -1);
        // Selects by Integer value. Values such as 3 or 30 match listed entries; an unlisted
        // number leaves the current selection unchanged.
        txnMatchThresholdBox.setSelectedItem(new Integer(txnMatchWindow));

        this.locationCheckbox.setSelected(prefs.getBoolSetting("backup.location_selected", true));
        this.locationField.setText(prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath()));
        // Selects by string because the entries are strings such as "5".
        this.destroyBackupChoices.setSelectedItem(prefs.getSetting("backup.destroy_number", "5"));

        String returnedBackupType = prefs.getSetting("backup.backup_type", "every_x_days");
        // "every_time" checks the daily box and forces the keep count to "1". saveFields only ever
        // writes "every_x_days" or "no_backup", so saving turns this mode into "every_x_days".
        if (returnedBackupType.equals("every_time")){
            dailyBackupCheckbox.setSelected(true);
            destroyBackupChoices.setSelectedItem("1");
        }
        else if(returnedBackupType.equals("every_x_days")) {
            dailyBackupCheckbox.setSelected(true);
        }
        else {
            dailyBackupCheckbox.setSelected(false);
        }
        // Brings the enabled state of the backup controls and the location text in line with the
        // checkboxes that were just set.
        checkBackupChoices();

        BalanceTypeChoice currentType = new BalanceTypeChoice(mdGUI, prefs.getSideBarBalanceType());
        // The selection takes effect only if BalanceTypeChoice objects compare equal for the same
        // balance type.
        this.sideBarBalanceChoice.setSelectedItem(currentType);

        this.decimalCharChoice.setSelectedItem(new Character(prefs.getDecimalChar()));

        this.dateFormatChoice.setSelectedItem(prefs.getShortDateFormat());

        Locale locale = prefs.getLocale();
        int localeIdx = 0;
        // Finds the stored locale in the list by Util.isSameLocale rather than by equals. When
        // nothing matches, index 0 is selected.
        for(int i=0; i<locales.size(); i++) {
            if(Util.isSameLocale(locale, locales.get(i))) {
                localeIdx = i;
                break;
            }
        }
        this.localeChoice.setSelectedIndex(localeIdx);

        this.fiscalYearChoice.setSelectedItem(new FYStart(prefs.getIntSetting("gen.fiscal_year_start_mmdd", 101)));

        int themeIdx = this.prefs.getIntSetting("gui.current_theme", 0);
        this.themeChoice.setSelectedIndex(themeIdx >= 0 && themeIdx < this.themeChoice.getItemCount() ? themeIdx : 0);

        int fontDiff = this.prefs.getIntSetting("gui.font_increment", 0);
        // Maps the stored increment to a list index. An increment of -2 selects index 6, and 0
        // selects index 8, the default entry. saveFields subtracts 8 again.
        this.guiSizeChoice.setSelectedIndex(fontDiff+8);

        String tmp = prefs.getSetting("print.font_name");
        if (tmp != null) {
            this.fontNameChoice.setSelectedItem(tmp);
        }
        tmp = prefs.getSetting("print.font_size", "12");
        if (tmp != null) {
            this.fontSizeChoice.setSelectedItem(tmp);
        }

        this.homeViewSettings.setFields(this.prefs);

        // Called explicitly because the change listener fires only when the proxy checkbox
        // actually changes state. If the stored value equals the initial unchecked state, the
        // proxy fields would otherwise keep their enabled state.
        useProxyChanged();
    }

    /**
     * Writes every control back under the same keys populateFields reads. It then persists the
     * preferences and notifies listeners. The notification is sent even when saving reported an
     * error.
     */
    private void saveFields() {
        prefs.setSetting("gui.register_follows_txns", this.seekRecordedTxnCheckBox.isSelected());
        prefs.setSetting("show_full_account_path", this.fullAcctPathCheckBox.isSelected());
        prefs.setSetting("beep_on_transaction_change", this.beepOnTxnChangeCheckBox.isSelected());
        prefs.setSetting("details_view_mode", selectionDetailsChoice.getSelectedIndex()==0 ? "popup" : "inwindow");
        prefs.setSetting("gui.new_txn_on_record", this.newTxnOnRecordCheckBox.isSelected());
        prefs.setSetting("gen.separate_tax_date", this.separateTaxDateCheckBox.isSelected());
        prefs.setSetting("gen.use_vat", this.useVATCheckBox.isSelected());
        prefs.setSetting("gui.show_all_accts_in_popup", this.showIEInPopupCheckBox.isSelected());
        prefs.setSetting("gen.case_sensitive_ac", this.caseSensitiveACCheckBox.isSelected());
        prefs.setSetting("gui.quickdecimal", this.insertDecCheckBox.isSelected());

        // Every renderer saves its settings, not only the selected one, so edits made to several
        // check types in one session are all kept.
        for( int i = 0 ; i < this.checkTypeChoice.getItemCount() ; i++ ) {
            ((CheckRenderer)this.checkTypeChoice.getItemAt(i)).saveSettings();
        }
        prefs.setSetting("print.last_check_type", this.checkTypeChoice.getSelectedIndex());
        BalanceTypeChoice balanceType = (BalanceTypeChoice)this.sideBarBalanceChoice.getSelectedItem();
        if (balanceType != null) {
            prefs.setSideBarBalanceType(balanceType.getValue());
        }

        String dateFormat = (String)this.dateFormatChoice.getSelectedItem();
        if(dateFormat!=null)
            prefs.setShortDateFormat(dateFormat);

        Character decimalChar = (Character)this.decimalCharChoice.getSelectedItem();
        if(decimalChar!=null)
            prefs.setSetting("decimal_character", decimalChar.toString());

        if(mdGUI.getMain().getSourceInformation().getCanChangeLocale()) {
            int localeIdx = this.localeChoice.getSelectedIndex();
            if(localeIdx>=0)
                prefs.setLocale(locales.get(localeIdx));
        }

        // Assumes an FYStart is always selected. The list is never empty, and its first entry is
        // selected from the start.
        prefs.setSetting("gen.fiscal_year_start_mmdd", ((FYStart)this.fiscalYearChoice.getSelectedItem()).mmdd);

        prefs.setSetting("gui.current_theme", this.themeChoice.getSelectedIndex());

        // network and proxy settings
        prefs.setSetting("net.default_browser", this.defaultBrowserField.getText().trim());
        prefs.setSetting("net.use_proxy", this.useProxyCheckBox.isSelected());
        prefs.setSetting("net.auto_download", this.autoSyncCheckBox.isSelected());
        prefs.setSetting("net.clear_confirmed_txns", this.clearOnConfirmBox.isSelected());
        prefs.setSetting("olb.prefer_bank_dates", this.useBankClearanceDatesBox.isSelected());
        prefs.setSetting("gen.preprocess_dwnlds", this.preprocessDownloadsBox.isSelected());
        prefs.setSetting("net.proxy_host", this.proxyHostField.getText().trim());
        prefs.setSetting("net.proxy_port", this.proxyPortField.getText().trim());
        // Authentication is stored as on only when the proxy is also in use, so a checked auth box
        // under a disabled proxy is saved as off.
        prefs.setSetting("net.auth_proxy", this.useProxyCheckBox.isSelected() && this.authProxyCheckBox.isSelected());
        prefs.setSetting("net.proxy_user", this.proxyUserField.getText().trim());
        prefs.setSetting("net.proxy_pass", this.proxyPassField.getText().trim());

        prefs.setSetting("ofx.observe_bp_window", observeBPWindowBox.isSelected());
        prefs.setSetting("net.downloaded_txn_date_window", ((Integer)txnMatchThresholdBox.getSelectedItem()).intValue());


        // Printing
        prefs.setSetting("print.api", 2L);
        prefs.setSetting("print.font_name", String.valueOf(this.fontNameChoice.getSelectedItem()));
        prefs.setSetting("print.font_size", String.valueOf(this.fontSizeChoice.getSelectedItem()));

        // backup
        prefs.setSetting("backup.location_selected", locationCheckbox.isSelected());
        prefs.setSetting("backup.destroy_number", String.valueOf(this.destroyBackupChoices.getSelectedItem()));
        // Only two backup types are written: checked means "every_x_days" and unchecked means
        // "no_backup".
        prefs.setSetting("backup.backup_type", dailyBackupCheckbox.isSelected() ? "every_x_days" : "no_backup");
        // The location is written only while its checkbox is selected. Otherwise the previously
        // stored location is kept, and the label's placeholder space is never stored.
        if (locationCheckbox.isSelected()) {
            prefs.setSetting("backup.location", this.locationField.getText());
        }

        // home page
        this.homeViewSettings.saveFields(this.prefs);

        // gui font
        prefs.setSetting("gui.font_increment", this.guiSizeChoice.getSelectedIndex()-8);

        try {
            mdGUI.getMain().savePreferences();
        } catch(Exception e) {
            mdGUI.showErrorMessage("Error saving preferences: "+e.getMessage());
        }
        prefs.firePreferencesUpdated();
    }

    /**
     * The host, port and auth box are enabled only with the proxy. authProxyChanged is called
     * afterwards so that turning the proxy off also disables the user and password fields.
     */
    private void useProxyChanged() {
        boolean useProxy = useProxyCheckBox.isSelected();
        proxyHostField.setEnabled(useProxy);
        proxyPortField.setEnabled(useProxy);
        authProxyCheckBox.setEnabled(useProxy);
        authProxyChanged();
    }

    private void authProxyChanged() {
        // Requires the auth box to be both enabled and checked, so the credentials stay disabled
        // whenever the proxy itself is off.
        boolean authProxy = authProxyCheckBox.isEnabled() && authProxyCheckBox.isSelected();
        proxyUserField.setEnabled(authProxy);
        proxyPassField.setEnabled(authProxy);
    }


    /**
     * called when the proxy check boxes are updated.
     */
    public void stateChanged(ChangeEvent evt) {
        Object src = evt.getSource();
        if(src==this.useProxyCheckBox) {
            useProxyChanged();
        } else if(src==this.authProxyCheckBox) {
            authProxyChanged();
        }
    }

    /** * called when either button is pressed */
    public void buttonPressed( int answerNum ) {
        // Answer 0 saves and then closes, and answer 2 closes without saving. Any other answer is
        // ignored.
        if( answerNum == 0 ) { // ok

            this.saveFields();
            this.goAway();

        } else if ( answerNum == 2 ) { // cancel

            this.goAway();
        }
    }

    /** Checks which boxes are checked on the backup panel and adjusts the view of the panel accordingly*/
    private void checkBackupChoices() {
        // With a custom location, an empty label is refilled from the stored location or the
        // default backup directory. Without one, the label shows a single space.
        if(locationCheckbox.isSelected()) {
            if(locationField.getText() == null || locationField.getText().trim().isEmpty()) {
                locationField.setText(prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath()));
            }
        } else {
            locationField.setText(" ");
        }
        // The daily checkbox controls the keep count controls and the location checkbox. In both
        // branches, the browse button and the location label follow the location checkbox.
        if (dailyBackupCheckbox.isSelected()) {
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


    public void actionPerformed(ActionEvent evt) {
        // Runs on every action event, including the print test and browser buttons, before the
        // source is examined, so the backup controls are always resynchronized first.
        checkBackupChoices();
        Object src = evt.getSource();
        if(src==this.printTestButton) {
            CheckRenderer checkRenderer = this.ckPreview.getCheckRenderer();
            // Builds a printer from the renderer currently shown in the preview, using that
            // renderer's maximum number of checks per page.
            CheckPrinter checkPrinter = new CheckPrinter(this.mdGUI, checkRenderer, checkRenderer.getMaxChecksPerPage());
            checkPrinter.printTestPage();

        } else if (src == locationCheckbox) {
            if (locationCheckbox.isSelected()) {
                locationField.setEnabled(true);
                bBrowse.setEnabled(true);
                String backupDir = prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath());
                // When no location is stored, the directory chooser opens at once. Otherwise the
                // stored location is shown.
                if (backupDir == null || backupDir.isEmpty()) {
                    this.chooseBackupLocation();
                } else {
                    this.locationField.setText(backupDir);
                }
            } else {
                locationField.setText(" ");
                locationField.setEnabled(false);
                bBrowse.setEnabled(false);
            }

        } else if (src == bBrowse) {
            if (locationCheckbox.isSelected()) {
                this.chooseBackupLocation();
            }

        } else if (src == bBrowse1) {
            this.getBrowserPath();
        }
    }

    /**
     * Asks the user for a backup directory and shows it only after it passes all checks. On macOS
     * a native FileDialog is used, switched into directory mode through a system property.
     * Elsewhere a directories-only JFileChooser is used.
     */
    private void chooseBackupLocation() {
        File selectedFolder = null;

        if (Platform.isOSX()) {
            //OPEN NATIVE FILE DIALOG BOX FOR DIRECTORY SELECTION

            System.setProperty("apple.awt.fileDialogForDirectories", "true");
            FileDialog fwin = new FileDialog(this, this.resources.getString("fc_location"), FileDialog.LOAD);

            String currentLocation;
            if (locationField.getText() != null) {
                currentLocation = locationField.getText().trim();
            } else {
                currentLocation = prefs.getSetting("backup.location", FileUtils.getDefaultBackupDir().getAbsolutePath());
            }
            if (currentLocation != null) {
                fwin.setDirectory(currentLocation);
            }
            fwin.setVisible(true);

            if (Platform.isOSX()) {
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
            }
            // a cancelled dialog leaves no file selected
            if (fwin.getFile() != null) {
                selectedFolder = new File(fwin.getDirectory(), fwin.getFile());
            }

        } else {
            JFileChooser fc = new JFileChooser();
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc.setDialogTitle(resources.getString("fc_location"));

            String currentFileStr = locationField.getText().trim();

            // A path that cannot be preselected is ignored, and the chooser opens with no
            // selection.
            try {
                if (currentFileStr.length() > 0) {
                    fc.setSelectedFile(new File(currentFileStr));
                }
            } catch (Exception e) {
                // don't specify so no selection
            }

            int returnVal = fc.showOpenDialog(this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                selectedFolder = fc.getSelectedFile();
            } else {
                // On cancel, the text already shown is validated again as the selection. A blank
                // text produces a File with an empty path.
                selectedFolder = new File(currentFileStr);
            }
        }

        try {
            if (selectedFolder == null) {
                System.err.println("Null folder when selecting backup location");
                return;
            }
            Path sf = selectedFolder.toPath();
            /**
             * Check that backup location is not inside current Pelnovia file structure
             */
            int match = Files.walk(Paths.get(mdGUI.getCurrentBook().getRootFolder().getAbsolutePath()))
                    .filter(Files::isDirectory)
                    .filter(candidate -> sf.equals(candidate))
                    .collect(Collectors.toList()).size();
            if (match > 0) {
                mdGUI.showErrorMessage(this.mdGUI.getStr("backup_loc_in_root_err"));
                return;
            } else if (!selectedFolder.exists()) {
                mdGUI.showErrorMessage(this.mdGUI.getStr("backup_loc_not_folder_err"));
                return;
            } else if (!selectedFolder.isDirectory()) {
                mdGUI.showErrorMessage(this.mdGUI.getStr("backup_loc_not_folder_err"));
                return;
            } else if (!selectedFolder.canWrite()) {
                mdGUI.showErrorMessage(this.mdGUI.getStr("backup_loc_not_writable_err"));
                return;
            }
            this.locationField.setText(selectedFolder.getAbsolutePath());
        } catch (Exception e) {
            mdGUI.showErrorMessage(UiUtil.getLabelText(this.mdGUI,"error") + e);
        }
    }

    private void getBrowserPath() {
        FileDialog fd = new FileDialog(AwtUtil.getFrame(this),
                this.resources.getString("select_browser_executable"),
                FileDialog.LOAD);
        fd.setVisible(true);
        // a cancelled dialog leaves no file selected
        if (fd.getFile() != null) {
            // Joins the reported directory and file name into a single path for the browser field.
            this.defaultBrowserField.setText(fd.getDirectory()+fd.getFile());
        }
    }

    /**
     * Opens a color chooser preset to the label's current background. On cancel, the chooser
     * returns null and nothing changes. Otherwise the background and foreground are both set to
     * the chosen color, so the label shows as a solid swatch.
     */
    private void editColor(final JLabel colorButton, final String colorText) {
        Color color = JColorChooser.showDialog(this, UiUtil.getLabelText(this.mdGUI, "pref_col_chooser")+
                colorText, colorButton.getBackground() );
        if( color == null ) {
            return;
        }
        colorButton.setBackground(color);
        colorButton.setForeground(color);
        colorButton.repaint();
    }

    /**
     * Detaching from the previous renderer first ensures that only the renderer on display sends
     * updates to this window. This matters because the method runs again on each item event from
     * the check type box.
     */
    private void showSettingsPanel() {
        if(this.renderer!=null)
            this.renderer.removeCheckListener(this);
        this.renderer = (CheckRenderer)this.checkTypeChoice.getSelectedItem();
        if( this.renderer == null ) {
            return;
        }
        this.ckPreview.setCheckRenderer(this.renderer);
        // Renders the preview once right away, so it reflects the new renderer before any change
        // notice arrives.
        this.checkUpdated(this.renderer);
        // Swaps the chosen renderer's own configuration component into the scroll pane.
        this.settingsPanel.setViewportView(this.renderer.getConfigComponent());
        this.renderer.addCheckListener(this);
    }

    private void updateFontLabel() {
        try {
            String fontName = String.valueOf(this.fontNameChoice.getSelectedItem());
            // Any parse or font creation failure is ignored, leaving the demo label as it was. The
            // local name hides the fontName field.
            int fontSize = Integer.parseInt(String.valueOf(this.fontSizeChoice.getSelectedItem()));
            Font f = new Font(fontName, Font.PLAIN, fontSize);
            this.fontDemoLabel.setFont(f);
            this.fontDemoLabel.setText(fontName+" "+fontSize);
        } catch(Exception e) {
            // NOOP
        }
    }

    public void itemStateChanged(ItemEvent evt) {
        Object src = evt.getSource();
        // JComboBox sends an item event both when an entry is deselected and when one is selected.
        // Both handlers below give the same result when run again, so a second run causes no harm.
        if(src==this.checkTypeChoice) {
            this.showSettingsPanel();
        } else if(src==this.fontNameChoice || src==this.fontSizeChoice) {
            this.updateFontLabel();
        }
    }

    /**
     * notified by the renderer any time the previewed check changes. This passes
     * it on to the preview panel so it can redraw itself.
     */
    public void checkUpdated(CheckRenderer renderer) {
        this.ckPreview.render();
        this.ckPreview.repaint();
    }

    /**
     * Reports the preferred size as the minimum, so layout code that asks for the minimum gets the
     * full preferred size.
     */
    public Dimension getMinimumSize() {
        return this.getPreferredSize();
    }


    /**
     * Splits the text on spaces and adds one label per word, each followed by a space. With a
     * wrapping layout such as FlowLayout, lines then break only between words.
     */
    private static final void splitAndAddTextToPanel(final JPanel panel, final String textToAdd) {
        String[] parts = StringUtils.split(textToAdd, ' ');
        for(int i=0; i<parts.length; i++) {
            panel.add(new JLabel(parts[i] + " "));
        }
    }


}
