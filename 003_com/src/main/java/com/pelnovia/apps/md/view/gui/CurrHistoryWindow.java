/*
 * Shows and edits the price history of one currency or security and, for a security, its stock
 * splits. The constructor builds a rate field, a currency chooser and a history table backed by
 * HistTableModel. A security also gets volume, high and low columns and a split table backed by
 * SplitTableModel. Values are shown as the inverse of the stored rate against the chosen view
 * currency, and edits go straight into the CurrencyType's snapshots and splits while wereChanges
 * records that something changed. Each handler first calls finishCurrentEdits, and goneAway
 * re-sorts the model lists and fires one table-modified event if anything changed.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencySearch;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencySplit;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.util.CustomDateFormat;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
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
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Receives actions from the split buttons, the currency chooser and the edit button; the history
 * buttons run their own MDAction lambdas and never reach actionPerformed.
 */
public class CurrHistoryWindow extends SecondaryDialog implements ActionListener {

  private static final String DELETE_ACTION_KEY = "delete";
  private static final String INSERT_ACTION_KEY = "insert";

  /**
   * Orders snapshots newest first: compare with o1 at date int 3 and o2 at 5 returns 2, so o1
   * sorts after o2.
   */
  private static final Comparator<CurrencySnapshot> historySorter = new Comparator<CurrencySnapshot>() {
    public int compare(CurrencySnapshot o1, CurrencySnapshot o2)  {
      return o2.getDateInt() - o1.getDateInt();
    }
  };
  
  /**
   * When true, the currency chooser row is left out of the layout and every history cell is
   * read-only.
   */
  private boolean isBaseCurrency = false;
  
  private HistTableModel histModel;
  private JTable histTable;
  private JRateField histRateField;
  private JDateField histDateField;
  private JRateField dailyHighField;
  private JRateField dailyLowField;
  private JTextField dailyVolumeField;
  private final MDAction _delHistAction;
  private final MDAction _newHistAction;
  private CurrencyModel currModel;
  private JComboBox currencyChoice;
  private JRateField rateField;
  private JButton newSplitButton;
  private JButton delSplitButton;
  private JButton editCurrButton;
  /**
   * Each editor stays null until it is built, and the volume, high, low and split editors are
   * built only for a security, hence the null checks in finishCurrentEdits.
   */
  private DefaultCellEditor rateEditor = null;
  private DefaultCellEditor dateEditor = null;
  private DefaultCellEditor dlEditor = null;
  private DefaultCellEditor dhEditor = null;
  private DefaultCellEditor dvEditor = null;

  private JTable splitTable;
  private SplitTableModel splitModel;

  private JDateField splitDateField;
  private JRateField splitRateField;
  private DefaultCellEditor splitDateEditor = null;
  private DefaultCellEditor splitRatioEditor = null;

  private Resources resources;
  /**
   * Assigned inside setupHistoryTable and then used by the split date field and by both table
   * models to format dates.
   */
  private CustomDateFormat dateFormat;

  private CurrencyType currencyType;
  /**
   * Currency that all displayed and edited rates refer to; it starts as the relative currency and
   * is replaced when the chooser changes.
   */
  private CurrencyType viewCurr;
  private CurrencyTable currencyTable;

  /**
   * Captured once at construction; new snapshots and splits get this stripped date int even if the
   * window stays open across midnight.
   */
  private final int today = Util.getStrippedDateInt();
  /**
   * Decimal separator from the user's preferences, passed to every rate field and to the
   * formatting helpers.
   */
  private char dec;

  private PelnoviaGUI mdGUI;

  /**
   * Set by any edit in the window and never cleared, so once true, every later cell edit also
   * calls syncItem.
   */
  private boolean wereChanges = false;
  
  private Frame _parentFrame;

  public CurrHistoryWindow(CurrencyTable currencyTable, CurrencyType currencyType, PelnoviaGUI mdGUI, Frame parent) {
    super(mdGUI, parent, mdGUI.getStr("curr_hist_title"), true);
    _parentFrame = parent;
    this.currencyTable = currencyTable;
    this.currencyType = currencyType;
    // Identity comparison: true only when this exact CurrencyType object is the table's base type.
    isBaseCurrency = (currencyType == currencyTable.getBaseType());
    this.mdGUI = mdGUI;
    this.resources = mdGUI.getResources();

    // get the decimal char
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();

    // create panel view elements/fields etc
    editCurrButton = new JButton(resources.strings().edit___);
    // Both actions must exist before setupHistoryTable runs, because that method puts them into
    // the table's action map for the Delete and Insert keys.
    _newHistAction = new MDAction(mdGUI, "curr_new", INSERT_ACTION_KEY, (e) ->  newHistButtonPressed());
    _delHistAction = new MDAction(mdGUI, "curr_del", DELETE_ACTION_KEY, (e) ->  delHistButtonPressed());

    MDAction clearHistAction = new MDAction(mdGUI, "clear_all", (e) ->  clearHistButtonPressed());
    MDAction importHistAction = new MDAction(mdGUI, "import_data...", (e) ->  importHistButtonPressed());

    JButton newHistButton = new JButton(_newHistAction);
    JButton delHistButton = new JButton(_delHistAction);
    JButton clearHistButton = new JButton(clearHistAction);
    JButton importHistButton = new JButton(importHistAction);
    newSplitButton = new JButton(resources.strings().curr_new);
    delSplitButton = new JButton(resources.strings().curr_del);
    JLabel currNameLabel = new JLabel(currencyType.getName(), SwingConstants.LEFT);

    // create the currency chooser box to select what rates to show
    currModel = new CurrencyModel(currencyTable, new CurrencySearch() {
      public boolean matches(CurrencyType curr) {
        return (curr.getCurrencyType() == CurrencyType.Type.CURRENCY);
      }
    });
    currencyChoice = new JComboBox(currModel);
    viewCurr = currencyType.getRelativeCurrency();
    // The selection is set before the listener is added, so choosing the initial item does not
    // call currencyChoiceSelected.
    currencyChoice.setSelectedItem(viewCurr);
    currencyChoice.addActionListener(this);

    // create the rate field that shows rate for the currency
    rateField = new JRateField(12, dec);
    rateField.setShortRatesEnabled(true);
    // Shows the current rate through CurrencyUtil.getUserRate; finishCurrentEdits later inverts
    // this field's value back into a stored rate.
    rateField.setValue(CurrencyUtil.getUserRate(currencyType, viewCurr));

    // setup the table of historical values
    setupHistoryTable();

    // create the splits table
    if(isSecurity()) {
      splitModel = new SplitTableModel();
      splitTable = new JTable(splitModel);
      splitTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
      splitTable.setRowSelectionAllowed(true);
      splitTable.setColumnSelectionAllowed(false);
      splitTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // split date column
      TableColumn column0 = splitTable.getColumnModel().getColumn(0);
      // Relies on dateFormat having been assigned by setupHistoryTable above, so the history table
      // must be set up before the split table.
      splitDateField = new JDateField(dateFormat);
      splitDateField.setBorder(null);
      splitDateField.setMinimumSize(new Dimension(splitDateField.getMinimumSize().width, 30));
      splitDateEditor = new DefaultCellEditor(splitDateField);
      splitDateEditor.setClickCountToStart(1);
      column0.setCellEditor(splitDateEditor);

      // split ratio column
      TableColumn column1 = splitTable.getColumnModel().getColumn(1);
      splitRateField = new JRateField(dec);
      splitRateField.setBorder(null);
      splitRateField.setMinimumSize(new Dimension(splitRateField.getMinimumSize().width, 30));
      splitRatioEditor = new DefaultCellEditor(splitRateField);
      splitRatioEditor.setClickCountToStart(1);
      column1.setCellEditor(splitRatioEditor);
    }

    // create the window view
    GridBagLayout gridbag = new GridBagLayout();
    JPanel p = new JPanel(gridbag);
    JPanel histBtnP = new JPanel(gridbag);
    JPanel splitBtnP = new JPanel(gridbag);

    // add the fields and buttons to the view
    p.setBorder(new EmptyBorder(10, 10, 10, 5));
    String currNmKey = isSecurity() ? "sec_name" : "currency_name";
    int x = 0;
    int y = 0;
    // Each grid row uses y and then increments it, so rows that are left out (such as the chooser
    // for the base currency) shift later rows up without gaps.
    p.add(new JLabel(resources.getString(currNmKey)+":"), GridC.getc(x, y).wx(1.0f).label());
    p.add(currNameLabel, GridC.getc(x + 1, y).field());
    p.add(editCurrButton, GridC.getc(x + 2, y++));
    
    // Base-currency rates are always against themselves, so no view currency can be chosen.
    if (!isBaseCurrency) {
      p.add(new JLabel(resources.strings().currency + ":", SwingConstants.RIGHT), GridC.getc(x, y).wx(1.0f).label());
      p.add(currencyChoice, GridC.getc(x + 1, y++).field().colspan(2));
    }
    String rateLabelKey1 = isSecurity() ? "sec_current_price" : "table_column_rate";
    p.add(new JLabel(resources.getString(rateLabelKey1)+":", SwingConstants.RIGHT), GridC.getc(x, y).wx(1.0f).label());
    p.add(rateField, GridC.getc(x + 1, y++).field().colspan(2));
    p.add(new JScrollPane(histTable), GridC.getc(x, y).wxy(1.0f, 1.0f).fillboth().colspan(3).insets(10, 4, 0, 0));
    // The button column sits at x + 4, to the right of the three columns that the table spans.
    p.add(histBtnP, GridC.getc(x + 4, y++).wy(1.0f).fillboth());

    histBtnP.setBorder(new EmptyBorder(10, 10, 0, 5));
    histBtnP.add(newHistButton, GridC.getc().xy(0, 0).fillx());
    histBtnP.add(delHistButton, GridC.getc().xy(0, 1).fillx());
    histBtnP.add(clearHistButton, GridC.getc().xy(0, 2).fillx());
    histBtnP.add(importHistButton, GridC.getc().xy(0, 3).fillx());
    // The weighted strut absorbs the extra vertical space so the buttons stay packed at the top of
    // their panel.
    histBtnP.add(Box.createVerticalStrut(10), GridC.getc().xy(0, 4).wy(1.0f));
    
    if(isSecurity()) {
      p.add(new JLabel(resources.strings().curr_splits, SwingConstants.CENTER), GridC.getc(x, y++).wx(1.0f).colspan(3).fillboth().insets(10, 0, 4, 0));
      p.add(new JScrollPane(splitTable), GridC.getc(x, y).wx(1.0f).colspan(3).fillboth());
      p.add(splitBtnP, GridC.getc(x + 4, y++).fillboth());

      splitBtnP.setBorder(new EmptyBorder(0, 10, 0, 5));
      splitBtnP.add(newSplitButton, GridC.getc().xy(0, 0).fillx());
      splitBtnP.add(delSplitButton, GridC.getc().xy(0, 1).fillx());
      splitBtnP.add(Box.createVerticalStrut(15), GridC.getc().xy(0, 2).wy(1.0f));

      // register the buttons
      newSplitButton.addActionListener(this);
      delSplitButton.addActionListener(this);
    }

    // add the window to UI and get sizing data
    this.getContentPane().add(p);
    editCurrButton.addActionListener(this);
    // Size and location are stored under these preference keys, with 600 by 450 used when nothing
    // is stored yet.
    setRememberSizeLocationKeys("gui.currency_hist_size", "gui.currency_hist_location", new Dimension(600, 450));
  }

  private void setupHistoryTable() {
    histModel = new HistTableModel();
    histTable = new EditingTable(histModel);
    histTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
    histTable.setRowSelectionAllowed(true);
    histTable.setColumnSelectionAllowed(false); // allow selecting rows only
    histTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Extra height gives the editing fields room inside the cells.
    histTable.setRowHeight(histTable.getRowHeight() + 8);

    histTable.setShowHorizontalLines(false);
    histTable.setShowVerticalLines(true);

    // assign keyboard shortcuts to the table for delete and insert
    histTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(127, 0), DELETE_ACTION_KEY);
    histTable.getActionMap().put(DELETE_ACTION_KEY, _delHistAction);
    histTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(155, 0), INSERT_ACTION_KEY);
    histTable.getActionMap().put(INSERT_ACTION_KEY, _newHistAction);

    // date field
    TableColumn column0 = histTable.getColumnModel().getColumn(0);
    // Short date format from the preferences, shared by the date editor and by getValueAt in both
    // models.
    dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
    histDateField = new JDateField(dateFormat);
    histDateField.setBorder(null);
    // EditingCellEditor, starting after one click; setValueAt reads the new value from
    // histDateField itself rather than from the passed value.
    dateEditor = new EditingCellEditor(histDateField);
    dateEditor.setClickCountToStart(1);
    column0.setCellEditor(dateEditor);
    column0.setCellRenderer(new AlternateBackgroundCellRenderer());

    // rate column
    TableColumn column1 = histTable.getColumnModel().getColumn(1);
    histRateField = new JRateField(dec);
    histRateField.setBorder(null);
    rateEditor = new EditingCellEditor(histRateField);
    rateEditor.setClickCountToStart(1);
    column1.setCellEditor(rateEditor);
    column1.setCellRenderer(new AlternateBackgroundCellRenderer());

    // if the currency is a security then add the volume, high and low columns
    if (isSecurity()) {
      // Columns 2 to 4 exist only for a security, because HistTableModel builds five column names
      // in that case and two otherwise.
      TableColumn column2 = histTable.getColumnModel().getColumn(2);
      dailyVolumeField = new JTextField("");
      dailyVolumeField.setBorder(null);
      dvEditor = new EditingCellEditor(dailyVolumeField);
      dvEditor.setClickCountToStart(1);
      column2.setCellEditor(dvEditor);
      column2.setCellRenderer(new AlternateBackgroundCellRenderer());

      TableColumn column3 = histTable.getColumnModel().getColumn(3);
      dailyHighField = new JRateField(dec);
      dailyHighField.setBorder(null);
      dailyHighField.setMinimumSize(new Dimension(dailyHighField.getMinimumSize().width, 30));
      dhEditor = new EditingCellEditor(dailyHighField);
      dhEditor.setClickCountToStart(1);
      column3.setCellEditor(dhEditor);
      column3.setCellRenderer(new AlternateBackgroundCellRenderer());

      TableColumn column4 = histTable.getColumnModel().getColumn(4);
      dailyLowField = new JRateField(dec);
      dailyLowField.setMinimumSize(new Dimension(dailyLowField.getMinimumSize().width, 30));
      dlEditor = new EditingCellEditor(dailyLowField);
      dlEditor.setClickCountToStart(1);
      column4.setCellEditor(dlEditor);
      column4.setCellRenderer(new AlternateBackgroundCellRenderer());
    }
  }

  /**
   * Stripes unselected rows with the two home-page colors; selected rows keep the selection colors
   * set by the default renderer.
   */
  private class AlternateBackgroundCellRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
        int row, int column) {
      JComponent result = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
          column);
      // The renderer component is reused for every cell, so the background must be set on each
      // call or a previous row's color would carry over.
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

  /**
   * Commits the top rate field, the chosen view currency and any cell being edited into the model;
   * every handler calls it first so pending input is not lost or applied to the wrong currency.
   */
  private void finishCurrentEdits() {
    // set the rate for the current currency and global
    double oldRate = currencyType.getRate(viewCurr);
    // The field shows the inverse of the stored rate, so a displayed 4 becomes a stored 0.25;
    // Util.safeRate is applied to the field value before dividing.
    double newRate = 1.0d / Util.safeRate(rateField.getValue());
    // Compares the displayed values: old stored 0.25 shows 4; typing 4.0000001 differs by less
    // than 0.000001, so nothing is written and the price date is not touched.
    if (Math.abs(1.0d / newRate - 1.0d / oldRate) > 0.000001) {
      currencyType.setRate(newRate, viewCurr);
      currencyType.setParameter("price_date", System.currentTimeMillis());
      wereChanges = true;
    }
    // handle base currency
    CurrencyType relativeCurr = currencyType.getCurrencyParameter(null, null, "relative_to_currid", currencyTable.getBaseType());
    if (!relativeCurr.equals(viewCurr)) {
      currencyType.setCurrencyParameter(null, null, "relative_to_currid", viewCurr);
      wereChanges = true;
    }
    // stop editing current cells in tables
    if (dateEditor != null) {
      dateEditor.stopCellEditing();
    }
    if (rateEditor != null) {
      rateEditor.stopCellEditing();
    }
    if (dlEditor != null) {
      dlEditor.stopCellEditing();
    }
    if (dhEditor != null) {
      dhEditor.stopCellEditing();
    }
    if (dvEditor != null) {
      dvEditor.stopCellEditing();
    }
    if (splitDateEditor != null) {
      splitDateEditor.stopCellEditing();
    }
    if (splitRatioEditor != null) {
      splitRatioEditor.stopCellEditing();
    }
  }

  // create a new currency snapshot
  private void newHistButtonPressed() {
    // Committing first means a rate just typed in the top field is the rate copied into the new
    // snapshot.
    finishCurrentEdits();
    // The new snapshot is dated today and takes the current rate against viewCurr; it is added to
    // the model and then to the table list.
    CurrencySnapshot newSnap = currencyType.addSnapshotInt(today, currencyType.getRate(viewCurr), viewCurr);
    newSnap.syncItem();
    histModel.snaps.add(newSnap);
    wereChanges = true;
    // Re-sorting puts the new row where its date belongs among the existing rows, newest first.
    Collections.sort(histModel.snaps, historySorter);
    histModel.fireTableDataChanged();
  }

  // delete the currently selected snapshot
  private void delHistButtonPressed() {
    finishCurrentEdits();
    // Only a row inside the list is deleted; otherwise the window just beeps.
    int selRow = histTable.getSelectedRow();
    if (selRow >= 0 && selRow < histModel.snaps.size()) {
      CurrencySnapshot snap = histModel.snaps.get(selRow);
      snap.deleteItem();
      wereChanges = true;
      histModel.snaps.remove(snap);
      histModel.fireTableRowsDeleted(selRow, selRow);
      // Keeps a selection near the deleted row: with 3 rows, deleting row 1 reselects row 1 (the
      // old row 2); deleting row 2 leaves 2 rows, so row 1 is selected.
      if (histModel.getRowCount() > selRow) {
        histTable.addRowSelectionInterval(selRow, selRow);
      } else {
        int rows = histModel.getRowCount();
        if (rows > 0) {
          histTable.addRowSelectionInterval(rows - 1, rows - 1);
        }
      }
    } else {
      getToolkit().beep();
    }
  }

  private void clearHistButtonPressed() {
    // Nothing is deleted unless the user confirms.
    if (!mdGUI.askQuestion(mdGUI.getStr("please_confirm"), mdGUI.getStr("confirm_clear_snapshots"))) {
      return;
    }
    finishCurrentEdits();
    // Iterates over a copy, so removing from histModel.snaps inside the loop does not disturb the
    // iteration.
    for (CurrencySnapshot snap : new CopyOnWriteArrayList<CurrencySnapshot>(histModel.snaps)) {
      snap.deleteItem();
      histModel.snaps.remove(snap);
    }
    wereChanges = true;
    histModel.fireTableDataChanged();
  }

  // import snapshot history
  private void importHistButtonPressed() {
    finishCurrentEdits();
    // The import dialog writes into currencyType directly; its result is read right after
    // setVisible returns.
    ImportCurrHistoryWindow histDlg = new ImportCurrHistoryWindow(currencyType, _parentFrame, mdGUI.getCurrentAccount(), mdGUI);
    histDlg.setVisible(true);
    // The snapshot list is rebuilt from the model and re-sorted, and the current rate is refreshed.
    if (histDlg.getImportSuccess()) {
      wereChanges = true;
      histModel.snaps = new ArrayList<CurrencySnapshot>(currencyType.getSnapshots());
      Collections.sort(histModel.snaps, historySorter);
      histModel.fireTableDataChanged();
      // update the rateField value in the view
      rateField.setValue(CurrencyUtil.getUserRate(currencyType, viewCurr));
    }
  }

  // handle the user's switching to a different currency from drop list
  private void currencyChoiceSelected() {
    // Runs before viewCurr changes, so pending edits are converted and stored against the previous
    // currency.
    finishCurrentEdits();
    // The new choice is written to relative_to_currid on the next finishCurrentEdits, for example
    // when the window closes.
    viewCurr = (CurrencyType) currencyChoice.getSelectedItem();
    rateField.setValue(CurrencyUtil.getUserRate(currencyType, viewCurr));
    histModel.fireTableDataChanged();
  }

  private void newSplitButtonPressed() {
    finishCurrentEdits();
    // The split is dated today with a ratio of 1.0 and is appended to the end of the list without
    // re-sorting.
    splitModel.splits.add(currencyType.addStockSplitInt(today, 1.0d, 1, 1));
    wereChanges = true;
    splitModel.fireTableDataChanged();
  }

  /**
   * Same selection handling as delHistButtonPressed, applied to the split table.
   */
  private void delSplitButtonPressed() {
    finishCurrentEdits();
    int selRow = splitTable.getSelectedRow();
    if (selRow >= 0 && selRow < splitModel.splits.size()) {
      CurrencySplit split = splitModel.splits.get(selRow);
      split.deleteItem();
      splitModel.splits.remove(split);
      wereChanges = true;
      splitModel.fireTableRowsDeleted(selRow, selRow);
      if (splitModel.getRowCount() > selRow) {
        splitTable.addRowSelectionInterval(selRow, selRow);
      } else {
        int rows = splitModel.getRowCount();
        if (rows > 0) {
          splitTable.addRowSelectionInterval(rows - 1, rows - 1);
        }
      }
    } else {
      getToolkit().beep();
    }
  }

  /**
   * Opens the currency or security editor for this currency in a dialog titled for its kind.
   */
  private void editCurrencyButtonPressed() {
    CurrInfoPanel cip = new CurrInfoPanel(mdGUI.getMain(), currencyType);
    String editTitleKey = isSecurity() ? "sec_edit_security" : "edit_currency_win_title";
    // a result of 2 means the dialog was cancelled
    if (GenericDialog.showDialog(resources.getString(editTitleKey), cip, 3, this, resources)
        == 2) {
      return;
    }
    // Saved only when the dialog result is not the cancel value.
    cip.saveCurrency();
  }

  private boolean isSecurity() {
    return currencyType.getCurrencyType() == CurrencyType.Type.SECURITY;
  }

  /**
   * Commits pending input before the parent dialog's closing logic runs.
   */
  public boolean goingAway() {
    finishCurrentEdits();
    return super.goingAway();
  }

  /**
   * Model lists are re-sorted and listeners notified once, and only when something changed; the
   * currency model is released in either case.
   */
  public void goneAway() {
    if (wereChanges) {
      currencyType.sortStockSplits();
      currencyType.sortSnapshots();
      currencyTable.fireCurrencyTableModified();
    }
    currModel.goneAway();
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == newSplitButton) {
      newSplitButtonPressed();
    } else if (src == delSplitButton) {
      delSplitButtonPressed();
    } else if (src == currencyChoice) {
      currencyChoiceSelected();
    } else if (src == editCurrButton) {
      editCurrencyButtonPressed();
    } else {
      // Any other source is reported to the user as an info message.
      mdGUI.showInfoMessage("unknown action from: " + src);
    }
  }

  /**
   * Presents a date-sorted copy of the currency's snapshots; rows map to snapshots by index into
   * snaps, so every change to snaps is followed by a table event.
   */
  class HistTableModel extends AbstractTableModel {
    String[] colNames;
    ArrayList<CurrencySnapshot> snaps;

    public HistTableModel() {
      if (isSecurity()) {
        colNames = new String[] { resources.strings().table_column_date, resources.strings().sec_price,
            resources.strings().sec_vol, resources.strings().sec_dayhigh, resources.strings().sec_daylow };
      } else {
        colNames = new String[] { resources.strings().table_column_date, resources.strings().table_column_rate };
      }
      // A separate list: adding to or removing from it does not touch the currency's own
      // snapshots, which change only through addSnapshotInt and deleteItem.
      snaps = new ArrayList<CurrencySnapshot>(currencyType.getSnapshots());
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

    // the base currency does not allow editing
    public boolean isCellEditable(int row, int col) {
      // Every cell is read-only for the base currency and editable for any other.
      return (!isBaseCurrency);
    }

    public Object getValueAt(int row, int column) {
      CurrencySnapshot snapshot = snaps.get(row);
      // A null entry shows as an empty cell.
      if (snapshot == null) {
        return "";
      } // necessary at times
      switch (column) {
      case 0:
        return dateFormat.format(snapshot.getDateInt());

      case 1:
        // Price columns go through displayPriceToUser, so they show inverted rates against
        // viewCurr; volume is shown unconverted.
        return displayPriceToUser(snapshot.getRate(viewCurr));

      case 2:
        return String.valueOf(snapshot.getDailyVolume());

      case 3:
        return displayPriceToUser(snapshot.getDailyHigh(viewCurr));

      case 4:
        return displayPriceToUser(snapshot.getDailyLow(viewCurr));
      }
      return "";
    }
    
    /**
     * Inverts the stored rate before formatting: a stored 0.25 shows as 4, with the digits
     * adjusted to viewCurr's decimal places.
     */
    private String displayPriceToUser(double rate) {
      // format the inverted rate with full precision first,
      // then round it to the currency's decimal places for display
      double price = 1.0d / rate;
      String withExtraDecimals = StringUtils.formatRate(price, dec);
      return StringUtils.formatMinDecimals(withExtraDecimals, dec, viewCurr.getDecimalPlaces());
    }

    /**
     * Reads the new value from the column's editor field rather than from aValue, then writes it
     * to the snapshot only when it differs.
     */
    public void setValueAt(Object aValue, int row, int column) {
      boolean shouldResort;
      CurrencySnapshot snapshot = snaps.get(row);
      shouldResort = false;
      switch (column) {
      case 0:
        int oldDate = snapshot.getDateInt();
        // Time of day is stripped before conversion, so only the day is compared and stored; a
        // changed date requires re-sorting.
        int newDate = Util.convertLongDateToInt(Util.stripTimeFromDate(histDateField.getDate()).getTime());
        if (newDate != oldDate) {
          snapshot.setDateInt(newDate);
          wereChanges = true;
          shouldResort = true;
        }
        break;

      case 1:
        double oldRate = snapshot.getRate(viewCurr);
        // Stored as the inverse: entering 4 stores 0.25, written only if it differs from the old
        // stored rate by more than 0.000001.
        double newRate = 1d / Util.safeRate(histRateField.getValue());
        if (Math.abs(newRate - oldRate) > 0.000001) {
          snapshot.setRate(newRate, viewCurr);
          wereChanges = true;
        }
        break;

      case 2:
        try {
          long oldVol = snapshot.getDailyVolume();
          // Non-number characters are stripped before parsing; if parsing fails the window beeps
          // and the old volume stays.
          long newVol = Long.parseLong(StringUtils.stripNonNumbers(dailyVolumeField.getText(), dec));
          if (newVol != oldVol) {
            snapshot.setDailyVolume(newVol);
            wereChanges = true;
          }
        } catch (Exception e) {
          getToolkit().beep();
        }
        break;

      case 3:
        double oldHigh = snapshot.getDailyHigh(viewCurr);
        double newHigh = 1d / Util.safeRate(dailyHighField.getValue());
        // High and low are compared exactly, so any difference after inversion is written.
        if (newHigh != oldHigh) {
          snapshot.setDailyHigh(newHigh, viewCurr);
          wereChanges = true;
        }
        break;

      case 4:
        double oldLow = snapshot.getDailyLow(viewCurr);
        double newLow = 1d / Util.safeRate(dailyLowField.getValue());
        if (newLow != oldLow) {
          snapshot.setDailyLow(newLow, viewCurr);
          wereChanges = true;
        }
        break;
      }
      // Pushes the snapshot's changes to the model whenever the window-wide flag is set.
      if (wereChanges) {
        snapshot.syncItem();
      }
      histModel.fireTableCellUpdated(row, column);
      // A date change can move the row, so the whole table is refreshed after sorting.
      if (shouldResort) {
        Collections.sort(snaps, historySorter);
        histModel.fireTableDataChanged();
      }
    }
  }

  /**
   * Presents a newest-first copy of the security's splits; rows map to splits by index into
   * splits.
   */
  class SplitTableModel extends AbstractTableModel {
    ArrayList<CurrencySplit> splits = new ArrayList<CurrencySplit>();
    String[] colNames;

    public SplitTableModel() {
      colNames = new String[] { resources.strings().table_column_date, resources.strings().table_column_splitratio };
      // Replaces the empty list created by the field initializer with a copy of the currency's
      // splits, sorted by the same newest-first rule as history.
      splits = new ArrayList<CurrencySplit>(currencyType.getSplits());
      Collections.sort(splits, new Comparator<CurrencySplit>() {
        public int compare(CurrencySplit o1, CurrencySplit o2) {
          return o2.getDateInt() - o1.getDateInt();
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
      return true; // all cells are editable
    }

    public Object getValueAt(int row, int column) {
      CurrencySplit split = splits.get(row);
      if (split == null) {
        return "";
      } // necessary at times
      switch (column) {
      case 0:
        // Display uses the split's getDate converted to a Date, while edits compare and store the
        // date int.
        return dateFormat.format(new Date(split.getDate()));
      case 1:
        return StringUtils.formatRate(split.getSplitRatio(), dec);
      default:
        return "";
      }
    }

    /**
     * Like the history model, reads from splitDateField and splitRateField and writes only changed
     * values; the list is not re-sorted after a date change.
     */
    public void setValueAt(Object aValue, int row, int column) {
      CurrencySplit split = splits.get(row);
      switch (column) {
      case 0:
        int oldDate = split.getDateInt();
        int newDate = splitDateField.getDateInt();
        if (newDate != oldDate) {
          split.setDateInt(newDate);
          wereChanges = true;
        }
        break;
      case 1:
        double oldRatio = split.getSplitRatio();
        double newRatio = splitRateField.getValue();
        if (newRatio != oldRatio) {
          split.setSplitRatio(newRatio);
          wereChanges = true;
        }
        break;
      }
      // The cell is refreshed before the split is synced, and syncing follows the window-wide
      // flag.
      splitModel.fireTableCellUpdated(row, column);
      if (wereChanges) {
        split.syncItem();
      }
    }
  }
}
