/*
 * A modal dialog for viewing and editing one currency's or security's price history and, for a
 * security, its stock splits. The constructor builds a rate field, a combo for the currency that
 * prices are quoted in, and a history table with one cell editor per column; a security also gets
 * a split table. Buttons, the Delete and Insert keys and cell edits go to handlers that first call
 * finishCurrentEdits. The handlers then change the CurrencyType and the sorted copies of its
 * snapshots and splits held by the two table models, and set wereChanges. Prices are shown as the
 * reciprocal of the stored rate against viewCurr. On close, goingAway commits pending edits, and
 * goneAway re-sorts the currency's data and notifies the CurrencyTable once if anything changed.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencySplit;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.util.AppDebug;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.EditingCellEditor;
import com.pelnovia.awt.EditingTable;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * سجل العملات/الأسهم - نافذة تابعة لعرض وإدارة سجل أسعار العملة أو الأوراق المالية
 */
public class CurrHistoryWindow extends SecondaryDialog implements ActionListener {

    /**
     * Action keys shared by the MDAction constructors and the history table's InputMap and
     * ActionMap, so the buttons and the Delete and Insert keys run the same actions.
     */
    private static final String DELETE_ACTION_KEY = "delete";
    private static final String INSERT_ACTION_KEY = "insert";

    /**
     * Orders snapshots newest first: o2 minus o1 is positive when o2 has the larger date int,
     * which puts o2 ahead. The history list is re-sorted with it after each add, date edit or
     * import.
     */
    private static final Comparator<CurrencySnapshot> historySorter = new Comparator<>() {
        public int compare(CurrencySnapshot o1, CurrencySnapshot o2) {
            return ((o2).getDateInt() - (o1).getDateInt());
        }
    };

    // عناصر التحكم الأساسية
    private final boolean enableRelativeCurrency;
    /**
     * True when the shown currency is the table's base type. It makes every history cell read-only
     * and turns off the relative-currency choice.
     */
    private boolean isBaseCurrency = false;

    // عناصر نموذج السجل
    private HistTableModel histModel;
    private JTable histTable;
    private JRateField histRateField;
    private JDateField histDateField;
    private JRateField dailyHighField, dailyLowField;
    private JTextField dailyVolumeField;
    private final MDAction _delHistAction;
    private final MDAction _newHistAction;

    // عناصر العملة
    private JComboBox<CurrencyType> relativeCurrencyChoice;
    private JRateField rateField;
    private JButton newSplitButton, delSplitButton, editCurrButton;

    // محررات الجدول
    private DefaultCellEditor rateEditor = null;
    private DefaultCellEditor dateEditor = null;
    private DefaultCellEditor dlEditor = null;
    private DefaultCellEditor dhEditor = null;
    private DefaultCellEditor dvEditor = null;

    // عناصر تقسيمات الأسهم
    private JTable splitTable;
    private SplitTableModel splitModel;
    private JDateField splitDateField;
    private JRateField splitRateField;
    private DefaultCellEditor splitDateEditor = null;
    private DefaultCellEditor splitRatioEditor = null;

    // مراجع مساعدة
    private Resources resources;
    private CustomDateFormat dateFormat;
    private CurrencyType currencyType;
    private CurrencyType viewCurr;
    private CurrencyTable currencyTable;
    /**
     * Captured once when the dialog opens. Every new snapshot and split added here gets this date,
     * even if the dialog stays open past midnight.
     */
    private final int today = Util.getStrippedDateInt();
    /**
     * Decimal character from the user's preferences. It is passed to every rate field and to every
     * price formatter in the table models, so typed and shown numbers use the same separator.
     */
    private char dec;
    private PelnoviaGUI mdGUI;
    /**
     * Set by the button handlers, by finishCurrentEdits and by both models' setValueAt, and read
     * by goneAway. Nothing in this class clears it, so once it is true, each later cell edit also
     * calls syncItem.
     */
    private boolean wereChanges = false;
    private Frame _parentFrame;
    
    public CurrHistoryWindow(CurrencyTable ct, CurrencyType ctype, PelnoviaGUI md, Frame parent) {
        super(md, parent, md.getStr("curr_hist_title"), /*modal=*/true);
        _parentFrame = parent;
        currencyTable = ct;
        currencyType = ctype;
        // Identity comparison: only the exact base CurrencyType object counts as the base
        // currency.
        isBaseCurrency = ctype == ct.getBaseType();
        mdGUI = md;
        resources = md.getResources();
        UserPreferences prefs = md.getMain().getPreferences();
        dec = prefs.getDecimalChar();

        editCurrButton = new JButton(resources.strings().edit___);

        // إنشاء الإجراءات
        _newHistAction = new MDAction(md, "curr_new", INSERT_ACTION_KEY,
                e -> newHistButtonPressed());
        _delHistAction = new MDAction(md, "curr_del", DELETE_ACTION_KEY,
                e -> delHistButtonPressed());
        MDAction clearHistAction = new MDAction(md, "clear_all",
                e -> clearHistButtonPressed());
        MDAction importHistAction = new MDAction(md, "import_data...",
                e -> importHistButtonPressed());

        // إنشاء الأزرار
        JButton newHistButton = new JButton(_newHistAction);
        JButton delHistButton = new JButton(_delHistAction);
        JButton clearHistButton = new JButton(clearHistAction);
        JButton importHistButton = new JButton(importHistAction);
        newSplitButton = new JButton(resources.strings().curr_new);
        delSplitButton = new JButton(resources.strings().curr_del);

        // اسم العملة
        JLabel currNameLabel = new JLabel(ctype.getName(), SwingConstants.LEFT);
        
        // A currency with no relative currency is priced against the base type. The same fallback
        // is used in finishCurrentEdits, so both agree on what counts as unchanged.
        CurrencyType relative = currencyType.getRelativeCurrency();
        if (relative == null)
            relative = ct.getBaseType();

        // تحديد قائمة العملات المتاحة
        List<CurrencyType> possibleBases = new ArrayList<>();
        // A security may be priced in any currency of type CURRENCY. A currency whose relative is
        // not the base may switch between the base and that relative. In every other case the list
        // stays empty, the combo has no items and the choice row is not shown.
        if (currencyType.getCurrencyType() == CurrencyType.Type.SECURITY) {
            possibleBases = ct.getAllCurrencies().stream()
                    .filter( curr -> curr.getCurrencyType() == CurrencyType.Type.CURRENCY)
                    .collect(Collectors.toList());
        } else if (relative != ct.getBaseType()) {
            possibleBases = Arrays.asList(ct.getBaseType(), relative);
        }
        // Sorting works on the fixed-size Arrays.asList list too, because sort only swaps elements
        // and never adds or removes them.
        possibleBases.sort(CurrencyUtil.CURRENCY_TYPENAME_COMPARATOR);
        relativeCurrencyChoice = new JComboBox<>(possibleBases.toArray(CurrencyType[]::new));
        viewCurr = relative;
        relativeCurrencyChoice.setSelectedItem(viewCurr);
        // The choice is offered only when a non-base currency has at least one option. The
        // listener below is added only in that case, so an empty or base-currency combo never
        // changes viewCurr.
        enableRelativeCurrency = !isBaseCurrency && relativeCurrencyChoice.getItemCount() > 0;
        if (enableRelativeCurrency) {
            relativeCurrencyChoice.addItemListener(i -> relativeCurrencySelected());
        }
        rateField = new JRateField(12, dec);
        // Shows the current price against viewCurr. finishCurrentEdits reads this field back and
        // compares it with the stored rate.
        rateField.setValue(CurrencyUtil.getUserRate(currencyType, viewCurr));

        // إعداد جدول السجل
        setupHistoryTable();

        // إعداد جدول تقسيمات الأسهم
        if (isSecurity()) {
            splitModel = new SplitTableModel();
            splitTable = new JTable(splitModel);
            splitTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(md));
            splitTable.setRowSelectionAllowed(true);
            splitTable.setColumnSelectionAllowed(false);
            splitTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // Split column 0 is the date and column 1 the ratio, matching the SplitTableModel
            // column order. One click starts editing.
            TableColumn tc = splitTable.getColumnModel().getColumn(0);
            splitDateField = new JDateField(dateFormat);
            splitDateField.setBorder(null);
            splitDateField.setMinimumSize(new Dimension(splitDateField.getMinimumSize().width, 30));
            splitDateEditor = new DefaultCellEditor(splitDateField);
            splitDateEditor.setClickCountToStart(1);
            tc.setCellEditor(splitDateEditor);

            tc = splitTable.getColumnModel().getColumn(1);
            splitRateField = new JRateField(dec);
            splitRateField.setBorder(null);
            splitRateField.setMinimumSize(new Dimension(splitRateField.getMinimumSize().width, 30));
            splitRatioEditor = new DefaultCellEditor(splitRateField);
            splitRatioEditor.setClickCountToStart(1);
            tc.setCellEditor(splitRatioEditor);
        }

        // بناء التخطيط
        GridBagLayout gridbag = new GridBagLayout();
        JPanel p = new JPanel(gridbag);
        JPanel histBtnP = new JPanel(gridbag);
        JPanel splitBtnP = new JPanel(gridbag);


        p.setBorder(new EmptyBorder(10, 10, 10, 5));
        String currNmKey = isSecurity() ? "sec_name" : "currency_name";
        // x stays at 0 while y++ moves to the next grid row after each full row is added.
        int x = 0; int y = 0;
        
        // صفوف معلومات العملة
        p.add(new JLabel(resources.getString(currNmKey) + ": "), GridC.getc(x, y).wx(1.0f).label());
        p.add(currNameLabel, GridC.getc(x + 1, y).field());
        p.add(editCurrButton, GridC.getc(x+2,y++));

        if (enableRelativeCurrency) {
            p.add(new JLabel(resources.strings().currency + ": "), GridC.getc(x, y).wx(1.0f).label());
            p.add(relativeCurrencyChoice, GridC.getc(x + 1, y++).field().colspan(2));
        }
        String rateLabelKey = isSecurity() ? "sec_current_price" : "table_column_rate";
        p.add(new JLabel(resources.getString(rateLabelKey) + ": ", SwingConstants.RIGHT), GridC.getc(x, y).wx(1.0f).label());
        p.add(rateField, GridC.getc(x + 1, y++).field().colspan(2));

        if (AppDebug.DEBUG.isEnabled()) {

            // price_date is stored as a long time in milliseconds, and 0 means it was never set.
            // It is then turned into the date int form that the short date formatter takes.
            long updatedLong = currencyType.getLongParameter("price_date", 0L);
            int priceDate = updatedLong == 0L ? 0 : DateUtil.convertLongDateToInt(updatedLong);
            JLabel priceDateLabel = new JLabel("price_date:", SwingConstants.RIGHT);
            JTextField priceDateJTextField = new JTextField( priceDate > 0 ? prefs.getShortDateFormatter().format(priceDate) : "???" );
            priceDateJTextField.setEditable(false);
            priceDateJTextField.setEnabled(false);

            // The last update is the later of price_date and the date of the last element in the
            // currency's snapshot list. If neither is set it stays 0 and is shown as "???".
            int lastUpdate = priceDate;
            List<CurrencySnapshot> history = currencyType.getSnapshots();
            if (!history.isEmpty()) {
                lastUpdate = Math.max(lastUpdate, history.get(history.size() - 1).getDateInt());
            }
            JLabel lastUpdateLabel = new JLabel(mdGUI.strings().latest_update + ":", SwingConstants.RIGHT);
            JTextField lastUpdateJTextField = new JTextField( lastUpdate > 0 ? prefs.getShortDateFormatter().format(lastUpdate): "???" );
            lastUpdateJTextField.setEditable(false);
            lastUpdateJTextField.setEnabled(false);

            p.add(lastUpdateLabel, GridC.getc(x, y).wx(1.0f).label());
            p.add(lastUpdateJTextField, GridC.getc(x + 1, y++).field().colspan(2));

            p.add(priceDateLabel, GridC.getc(x, y).wx(1.0f).label());
            p.add(priceDateJTextField, GridC.getc(x + 1, y++).field().colspan(2));
        }

        // جدول السجل
        p.add(new JScrollPane(histTable), GridC.getc(x, y).wxy(1.0f, 1.0f).fillboth().colspan(3).insets(10, 4, 0, 0));
        p.add(histBtnP, GridC.getc(x+4, y++).wy(1.0f).fillboth());
        histBtnP.setBorder(new EmptyBorder(10, 10, 0, 5));
        histBtnP.add(newHistButton, GridC.getc().xy(0, 0).fillx());
        histBtnP.add(delHistButton, GridC.getc().xy(0, 1).fillx());
        histBtnP.add(clearHistButton, GridC.getc().xy(0, 2).fillx());
        histBtnP.add(importHistButton, GridC.getc().xy(0, 3).fillx());
        histBtnP.add(Box.createVerticalStrut(10), GridC.getc().xy(0, 4).wy(1.0f));

        // جدول تقسيمات الأسهم
        if (isSecurity()) {
            // Split rows are added only for securities. The split buttons are wired to
            // actionPerformed only here, so a currency never receives their events.
            p.add(new JLabel(resources.strings().curr_splits, SwingConstants.CENTER), GridC.getc(x, y++).wx(1.0f).colspan(3).fillboth().insets(10, 0, 4, 0));
            p.add(new JScrollPane(splitTable), GridC.getc(x, y).wx(1.0f).colspan(3).fillboth());
            p.add(splitBtnP, GridC.getc(x+4, y++).fillboth());
            splitBtnP.setBorder(new EmptyBorder(0, 10, 0, 5));
            splitBtnP.add(newSplitButton, GridC.getc().xy(0, 0).fillx());
            splitBtnP.add(delSplitButton, GridC.getc().xy(0, 1).fillx());
            splitBtnP.add(Box.createVerticalStrut(15), GridC.getc().xy(0, 2).wy(1.0f));
            newSplitButton.addActionListener(this);
            delSplitButton.addActionListener(this);
        }

        getContentPane().add(p);
        editCurrButton.addActionListener(this);

        // The dialog's size and location are remembered under these keys, with 600 by 450 as the
        // starting size.
        setRememberSizeLocationKeys("gui.currency_hist_size", "gui.currency_hist_location", new Dimension(600, 450));

    }

    /**
     * Builds the history table: column 0 is the date and column 1 the rate. A security also gets
     * columns 2 to 4 for volume, daily high and daily low, matching the HistTableModel column
     * names. Each editor commits through HistTableModel.setValueAt, which reads the editor's field
     * rather than the passed value.
     */
    private void setupHistoryTable() {
        UserPreferences prefs = mdGUI.getMain().getPreferences();
        histModel = new HistTableModel();
        histTable = new EditingTable(histModel);
        histTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
        histTable.setRowSelectionAllowed(true);
        histTable.setColumnSelectionAllowed(false);
        histTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        histTable.setRowHeight(histTable.getRowHeight() + 8);
        histTable.setShowHorizontalLines(false);
        histTable.setShowVerticalLines(true);

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets Delete and Insert reach the table's actions even
        // while a cell editor inside the table has focus.
        InputMap inputMap = histTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), DELETE_ACTION_KEY);
        histTable.getActionMap().put(DELETE_ACTION_KEY, _delHistAction);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), INSERT_ACTION_KEY);
        histTable.getActionMap().put(INSERT_ACTION_KEY, _newHistAction);

        TableColumn tc = histTable.getColumnModel().getColumn(0);
        dateFormat = prefs.getShortDateFormatter();
        histDateField = new JDateField(dateFormat);
        dateEditor = new EditingCellEditor(histDateField);
        dateEditor.setClickCountToStart(1);
        tc.setCellEditor(dateEditor);
        tc.setCellRenderer(new AlternateBackgroundCellRenderer());

        tc = histTable.getColumnModel().getColumn(1);
        histRateField = new JRateField(dec);
        rateEditor = new EditingCellEditor(histRateField);
        rateEditor.setClickCountToStart(1);
        tc.setCellEditor(rateEditor);
        tc.setCellRenderer(new AlternateBackgroundCellRenderer());

        if (isSecurity()) {
            tc = histTable.getColumnModel().getColumn(2);
            dailyVolumeField = new JTextField("");
            dvEditor = new EditingCellEditor(dailyVolumeField);
            dvEditor.setClickCountToStart(1);
            tc.setCellEditor(dvEditor);
            tc.setCellRenderer(new AlternateBackgroundCellRenderer());

            tc = histTable.getColumnModel().getColumn(3);
            dailyHighField = new JRateField(dec);
            dhEditor = new EditingCellEditor(dailyHighField);
            dhEditor.setClickCountToStart(1);
            tc.setCellEditor(dhEditor);
            tc.setCellRenderer(new AlternateBackgroundCellRenderer());

            tc = histTable.getColumnModel().getColumn(4);
            dailyLowField = new JRateField(dec);
            dlEditor = new EditingCellEditor(dailyLowField);
            dlEditor.setClickCountToStart(1);
            tc.setCellEditor(dlEditor);
            tc.setCellRenderer(new AlternateBackgroundCellRenderer());
        }

        Border editorBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
        // The volume, high and low fields are null for a plain currency, so nulls are filtered out
        // before borders and minimum heights are applied to the editors that exist.
        List<JTextField> editorFields = Stream.of(histDateField, histRateField, dailyVolumeField, dailyHighField, dailyLowField)
                .filter(Objects::nonNull).toList();
        for (JTextField editorField : editorFields) {
            editorField.setBorder(editorBorder);
            editorField.setMinimumSize(new Dimension(editorField.getMinimumSize().width, 30));
        }
        new TableFocusHelper(histTable, editorFields);
    }

    /**
     * Commits everything the user may have typed but not applied: first the price field, then the
     * relative currency, then every open cell editor. Each handler calls it first so that its own
     * change builds on the latest values.
     */
    private void finishCurrentEdits() {
        double oldRate = currencyType.getRate(viewCurr);
        // The field holds the user-facing price, and the stored rate is its reciprocal. For
        // example, a typed 25 gives newRate 0.04. If the stored rate is already 0.04, both sides
        // of the check below are 25 and nothing is written.
        double newRate = 1/Util.safeRate(rateField.getValue());
        // Prices within 1e-6 count as unchanged, so an untouched field that reads back a little
        // off does not mark the currency changed or stamp price_date with the current time.
        if (Math.abs(1/newRate - 1/oldRate) > 1e-6) {
            currencyType.setRate(newRate, viewCurr);
            currencyType.setParameter("price_date", System.currentTimeMillis());
            wereChanges = true;
        }
        // A null relative currency means the base type. For example, if the combo switched
        // viewCurr to another currency, the two differ here and the new relative is stored.
        CurrencyType oldRelCurr = currencyType.getRelativeCurrency();
        if (oldRelCurr == null)
            oldRelCurr = currencyTable.getBaseType();
        if (!oldRelCurr.equals(viewCurr)) {
            currencyType.setRelativeCurrency(viewCurr);
            wereChanges = true;
        }
        // stopCellEditing commits each open editor through the model's setValueAt. The split
        // editors are null for plain currencies, hence the null checks.
        if (dateEditor != null)
            dateEditor.stopCellEditing();
        if (rateEditor != null)
            rateEditor.stopCellEditing();
        if (dlEditor != null)
            dlEditor.stopCellEditing();
        if (dhEditor != null)
            dhEditor.stopCellEditing();
        if (dvEditor != null)
            dvEditor.stopCellEditing();
        if (splitDateEditor != null)
            splitDateEditor.stopCellEditing();
        if (splitRatioEditor != null)
            splitRatioEditor.stopCellEditing();
    }

    /**
     * Runs finishCurrentEdits first, so a price just typed into the rate field is already stored
     * and becomes the new snapshot's rate.
     */
    private void newHistButtonPressed() {
        finishCurrentEdits();

        // The new snapshot is dated today and takes the current rate against viewCurr.
        CurrencySnapshot newSnap = currencyType.addSnapshotInt(today, currencyType.getRate(viewCurr), viewCurr);
        newSnap.syncItem();

        // The snapshot is added to the model's cached copy as well as to the currency. Re-sorting
        // newest first usually puts it at the top.
        histModel.snaps.add(newSnap);
        wereChanges = true;
        histModel.snaps.sort(historySorter);
        histModel.fireTableDataChanged();
    }

    private void delHistButtonPressed() {
        finishCurrentEdits();

        // A missing or out-of-range selection beeps and changes nothing.
        int selRow = histTable.getSelectedRow();
        if (selRow < 0 || selRow >= histModel.snaps.size()) {
            getToolkit().beep();
            return;
        }

        // The snapshot is deleted from the currency data and from the cached list. Only that row
        // is reported as removed.
        CurrencySnapshot snap = histModel.snaps.get(selRow);
        snap.deleteItem();
        wereChanges = true;
        histModel.snaps.remove(snap);
        histModel.fireTableRowsDeleted(selRow, selRow);
        // Keeps a row selected for repeated deletes. For example, deleting row 2 of 3 leaves 2
        // rows, so the check fails and row 1, now the last, is selected.
        if (histModel.getRowCount() > selRow)
            histTable.addRowSelectionInterval(selRow, selRow);
        else {
            int rows = histModel.getRowCount();
            if (rows > 0)
                histTable.addRowSelectionInterval(rows - 1, rows - 1);
        }
    }

    private void clearHistButtonPressed() {
        boolean deleteIt = mdGUI.askQuestion(mdGUI.getStr("please_confirm"), mdGUI.getStr("confirm_clear_snapshots"));
        if (deleteIt) {
            finishCurrentEdits();
            // Iterates over a CopyOnWriteArrayList copy, so removing from histModel.snaps inside
            // the loop does not disturb the iteration.
            for (CurrencySnapshot snap : new CopyOnWriteArrayList<>(histModel.snaps)) {
                snap.deleteItem();
                histModel.snaps.remove(snap);
            }
            wereChanges = true;
            histModel.fireTableDataChanged();
        }
    }

    private void importHistButtonPressed() {
        finishCurrentEdits();
        
        ImportCurrHistoryWindow h =
                new ImportCurrHistoryWindow(currencyType, _parentFrame, mdGUI.getCurrentAccount(), mdGUI);
        h.setVisible(true);
        // The import adds to the currency, not to histModel.snaps, so the cached list is rebuilt
        // from the currency before the table is refreshed.
        if (h.getImportSuccess()) {
            wereChanges = true;
            histModel.snaps = new ArrayList<>(currencyType.getSnapshots());
            histModel.snaps.sort(historySorter);
            histModel.fireTableDataChanged();
            // Reloads the price field from the currency after the import, so that the next
            // finishCurrentEdits compares against current data.
            rateField.setValue(CurrencyUtil.getUserRate(currencyType, viewCurr));
        }
    }

    private void relativeCurrencySelected() {
        // Commits pending edits while viewCurr is still the old currency, so a typed price is
        // stored against the currency it was entered for. The next finishCurrentEdits then records
        // the new choice as the relative currency.
        finishCurrentEdits();
        viewCurr = (CurrencyType) relativeCurrencyChoice.getSelectedItem();
        rateField.setValue(CurrencyUtil.getUserRate(currencyType, viewCurr));
        // Every price column is recomputed against the new viewCurr, so the whole table is
        // redrawn.
        histModel.fireTableDataChanged();
    }

    private void newSplitButtonPressed() {
        finishCurrentEdits();
        // The split is dated today and appended to the end of the cached list without re-sorting.
        // goneAway sorts the currency's own splits when the dialog closes.
        splitModel.splits.add(currencyType.addStockSplitInt(today, 1, 1, 1));
        wereChanges = true;
        splitModel.fireTableDataChanged();
    }

    private void delSplitButtonPressed() {
        finishCurrentEdits();
        // Same selection handling as delHistButtonPressed: beep when nothing valid is selected,
        // then select the same index or the new last row.
        int selRow = splitTable.getSelectedRow();
        if (selRow < 0 || selRow >= splitModel.splits.size()) {
            getToolkit().beep();
            return;
        }
        CurrencySplit split = splitModel.splits.get(selRow);
        split.deleteItem();
        splitModel.splits.remove(split);
        wereChanges = true;
        splitModel.fireTableRowsDeleted(selRow, selRow);
        if (splitModel.getRowCount() > selRow)
            splitTable.addRowSelectionInterval(selRow, selRow);
        else {
            int rows = splitModel.getRowCount();
            if (rows > 0)
                splitTable.addRowSelectionInterval(rows - 1, rows - 1);
        }
    }

    /**
     * Opens the currency details in an OK and Cancel dialog. Any answer other than ANSWER_CANCEL
     * saves through the panel. This path does not set wereChanges.
     */
    private void editCurrencyButtonPressed() {
        CurrInfoPanel cip = new CurrInfoPanel(mdGUI.getMain(), currencyType);
        String editTitleKey = isSecurity() ? "sec_edit_security" : "edit_currency_win_title";
        // ANSWER_CANCEL is treated as cancel, in which case nothing is saved.
        int code = GenericDialog.showDialog(resources.getString(editTitleKey), cip, GenericDialog.QUESTION_OK_CANCEL, this, resources);
        if (code == GenericDialog.ANSWER_CANCEL) return;
        cip.saveCurrency();
    }

    private boolean isSecurity() {
        return currencyType.getCurrencyType() == CurrencyType.Type.SECURITY;
    }


    /**
     * Commits pending edits before the close goes ahead, so a value still in an editor or in the
     * rate field is not lost.
     */
    public boolean goingAway() {
        finishCurrentEdits();
        return super.goingAway();
    }

    /**
     * Sorting is done once here instead of after each edit, and listeners are notified only when
     * something was changed.
     */
    public void goneAway() {
        if (wereChanges) {
            currencyType.sortStockSplits();
            currencyType.sortSnapshots();
            currencyTable.fireCurrencyTableModified();
        }
    }

    /**
     * Only the split buttons and the edit button are registered with this listener. The history
     * buttons use their own MDAction lambdas.
     */
    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();
        if (src == newSplitButton) {
            newSplitButtonPressed();
        } else if (src == delSplitButton) {
            delSplitButtonPressed();
        } else if (src == editCurrButton) {
            editCurrencyButtonPressed();
        } else {
            mdGUI.showInfoMessage("unknown action from: " + src);
        }
    }

    /**
     * نموذج جدول سجل العملة
     */
    class HistTableModel extends AbstractTableModel {
        String[] colNames;
        ArrayList<CurrencySnapshot> snaps;

        public HistTableModel() {
            if (isSecurity()) {
                colNames = new String[]{resources.strings().table_column_date,
                        resources.strings().sec_price,
                        resources.strings().sec_vol,
                        resources.strings().sec_dayhigh,
                        resources.strings().sec_daylow,
                };
            } else {
                colNames = new String[]{resources.strings().table_column_date,
                        resources.strings().table_column_rate};
            }

            snaps = new ArrayList<>(currencyType.getSnapshots());
            Collections.sort(snaps, historySorter);
        }

        public String getColumnName(int col) {
            return colNames[col];
        }

        public int getRowCount() {
            return snaps.size();
        }

        public int getColumnCount() {
            return colNames.length;
        }

        /**
         * Every cell is read-only for the base currency and editable otherwise.
         */
        public boolean isCellEditable(int row, int col) {
            return !isBaseCurrency;
        }

        public Object getValueAt(int row, int column) {
            CurrencySnapshot snapshot = snaps.get(row);
            // A null entry is shown as an empty cell in every column.
            if (snapshot == null)
                return "";
            switch (column) {
                case 0: {
                    return dateFormat.format(snapshot.getDateInt());
                }
                case 1: {
                    return displayPriceToUser(snapshot.getRate(viewCurr));

                }
                case 2: {
                        return String.valueOf(snapshot.getDailyVolume());
                }
                case 3: {
                    return displayPriceToUser(snapshot.getDailyHigh(viewCurr));

                }
                case 4: {
                    return displayPriceToUser(snapshot.getDailyLow(viewCurr));
                }
            }
            return "";
        }

        /**
         * Turns a stored rate into the user-facing price against viewCurr. For example, 0.04
         * becomes 25, which is then formatted with dec and viewCurr's decimal places.
         */
        private String displayPriceToUser(double rate) {
            rate = 1 / rate;
            return StringUtils.formatMinDecimals(StringUtils.formatRate(rate, dec), dec, viewCurr.getDecimalPlaces());
        }

        /**
         * Ignores aValue and reads the column's editor field directly. The stored value is
         * replaced only when it differs from the new one.
         */
        public void setValueAt(Object aValue, int row, int column) {
            CurrencySnapshot snapshot = snaps.get(row);

            boolean shouldResort = false;
            switch (column) {
                case 0: {
                    // التاريخ
                    int oldDate = snapshot.getDateInt();
                    // The time of day is stripped before converting, so two entries on the same
                    // day compare equal and do not trigger a re-sort.
                    int newDate = Util.convertLongDateToInt(Util.stripTimeFromDate(histDateField.getDate()).getTime());
                    if (newDate != oldDate) {
                        snapshot.setDateInt(newDate);
                        wereChanges = true;
                        shouldResort = true;
                    }
                    break;
                }
                case 1: {
                    // سعر الصرف
                    double oldRate = 1 / snapshot.getRate(viewCurr);
                    double newRate = Util.safeRate(histRateField.getValue());
                    if (Math.abs(newRate - oldRate) > 1e-6) {
                        snapshot.setRate(1 / newRate, viewCurr);
                        wereChanges = true;
                    }
                    if (row == getRowCount() - 1) {
                    }
                    break;
                }
                case 2: {
                    // الحجم اليومي
                    try {
                        long oldVol = snapshot.getDailyVolume();
                        // Non-number characters are stripped before parsing. If parsing still
                        // fails, the exception is caught, the toolkit beeps and the old volume
                        // stays.
                        long newVol = Long.parseLong(StringUtils.stripNonNumbers(dailyVolumeField.getText(), dec));
                        if (newVol != oldVol) {
                            snapshot.setDailyVolume(newVol);
                            wereChanges = true;
                        }
                    } catch (Exception ignored) {
                        getToolkit().beep();
                    }
                    break;
                }
                case 3: {
                    // أعلى سعر يومي
                    double oldHigh = 1 / snapshot.getDailyHigh(viewCurr);
                    double newHigh = Util.safeRate(dailyHighField.getValue());
                    // High and low use an exact comparison of the reciprocal values instead of the
                    // 1e-6 tolerance used for the rate.
                    if (newHigh != oldHigh) {
                        snapshot.setDailyHigh(1 / newHigh, viewCurr);
                        wereChanges = true;
                    }
                    break;
                }
                case 4: {
                    // أدنى سعر يومي
                    double oldLow = 1 / snapshot.getDailyLow(viewCurr);
                    double newLow = Util.safeRate(dailyLowField.getValue());
                    if (newLow != oldLow) {
                        snapshot.setDailyLow(1 / newLow, viewCurr);
                        wereChanges = true;
                    }
                    break;
                }
            }
            if (wereChanges)
                snapshot.syncItem();
            histModel.fireTableCellUpdated(row, column);

            // After a date change the row may belong elsewhere, so the list is re-sorted and the
            // whole table refreshed to move it.
            if (shouldResort) {
                Collections.sort(snaps, historySorter);
                histModel.fireTableDataChanged();
            }
        }
    }

    /**
     * نموذج جدول تقسيمات الأسهم
     */
    class SplitTableModel extends AbstractTableModel {
        ArrayList<CurrencySplit> splits = new ArrayList<>();
        String[] colNames;

        public SplitTableModel() {
            colNames = new String[]{resources.strings().table_column_date,
                    resources.strings().table_column_splitratio};

            splits = new ArrayList<>(currencyType.getSplits());
            Collections.sort(splits, new Comparator<>() {
                public int compare(CurrencySplit o1, CurrencySplit o2) {
                    return ((o2).getDateInt() - (o1).getDateInt());
                }
            });
        }

        public String getColumnName(int col) {
            return colNames[col];
        }

        public int getRowCount() {
            return splits.size();
        }

        public int getColumnCount() {
            return colNames.length;
        }

        public boolean isCellEditable(int row, int col) {
            return true;
        }

        public Object getValueAt(int row, int column) {
            CurrencySplit split = splits.get(row);
            if (split == null)
                return "";
            switch (column) {
                case 0: {
                    // The date is built from getDate() as a millisecond time, while setValueAt
                    // writes through setDateInt.
                    return dateFormat.format(new Date(split.getDate()));
                }
                case 1: {
                    // The ratio is shown and stored as entered, with no reciprocal, unlike the
                    // prices in the history table.
                    return StringUtils.formatRate(split.getSplitRatio(), dec);
                }
            }
            return "";
        }

        /**
         * Like the history model, it reads the split editor fields rather than aValue and writes
         * only values that changed. The list is not re-sorted after a date change.
         */
        public void setValueAt(Object aValue, int row, int column) {
            CurrencySplit split = splits.get(row);

            switch (column) {
                case 0: {
                    int oldDate = split.getDateInt();
                    int newDate = splitDateField.getDateInt();
                    if (newDate != oldDate) {
                        split.setDateInt(newDate);
                        wereChanges = true;
                    }
                    break;
                }
                case 1: {
                    double oldRatio = split.getSplitRatio();
                    double newRatio = splitRateField.getValue();
                    if (newRatio != oldRatio) {
                        split.setSplitRatio(newRatio);
                        wereChanges = true;
                    }
                    break;
                }
            }
            splitModel.fireTableCellUpdated(row, column);
            if (wereChanges)
                split.syncItem();
        }

    }


    /**
     * Renderer for every history column that paints even rows in homePageBG and odd rows in
     * homePageAltBG. Selected rows keep the selection colors set by the superclass.
     */
    private class AlternateBackgroundCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JComponent result = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Without opaque, the default renderer may not paint its background, and the
            // alternating colors would not show.
            setOpaque(true);
            if (!isSelected) {
                if (row % 2 == 0) {
                    setBackground(mdGUI.getColors().homePageBG);
                } else {
                    setBackground(mdGUI.getColors().homePageAltBG);
                }
            }
            return result;
        }
    }

}
