/*
 * A dialog for one currency or security that shows its current rate against a chosen currency, a
 * newest-first history of its snapshots and, for securities only, a table of its stock splits.
 * Edits in the tables pass from the cell editor components through the models' setValueAt straight
 * onto the shared CurrencySnapshot and CurrencySplit objects, and each change sets wereChanges.
 * Every button or key action first calls finishCurrentEdits, which commits the rate field and the
 * chosen currency and closes any open cell edit. When the dialog closes, goingAway commits once
 * more, and goneAway re-sorts the currency's data and announces the change if anything was edited.
 * The field viewCurr is shared state: both how prices are shown and how typed prices are parsed
 * depend on it.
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
import com.pelnovia.awt.AwtUtil;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.ResourceBundle;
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

/** Displays historical exchange rates and allows them to be edited
*/
public class CurrHistoryWindow extends SecondaryDialog implements ActionListener {
  /**
   * Orders snapshots newest first by subtracting date ints; with o1 dated 100 and o2 dated 200 it
   * returns 100, so o2 sorts ahead of o1.
   */
  private static final Comparator<CurrencySnapshot> historySorter = new Comparator<CurrencySnapshot>() {
    public int compare(final CurrencySnapshot o1, final CurrencySnapshot o2) {
      return o2.getDateInt() - o1.getDateInt();
    }
  };
  // table view stuff

  private boolean isBaseCurrency = false; // set to true if this is a table view of the base (fixed) currency
  private HistTableModel histModel;
  private JTable histTable;
  /**
   * The history editor components are read directly by HistTableModel.setValueAt, which ignores
   * the value JTable passes in.
   */
  private JRateField histRateField;
  private JDateField histDateField;
  private JRateField dailyHighField;
  private JRateField dailyLowField;
  private JTextField dailyVolumeField;

  /**
   * These two actions serve both the buttons and the Delete and Insert key bindings, so they must
   * exist before setupHistoryTable puts them in the table's action map.
   */
  private final MDAction _delHistAction;
  private final MDAction _newHistAction;


  // model and gui stuff
  private CurrencyModel currModel;
  /**
   * Its selection sets viewCurr, the currency in which the rate field and all history prices are
   * shown.
   */
  private JComboBox currencyChoice;
  private JRateField rateField;
  private JButton newSplitButton;
  private JButton delSplitButton;
  private JButton editCurrButton;

  // cell editors for the history table
  private DefaultCellEditor rateEditor = null;
  /**
   * Editors stay null until they are built; the volume, high and low editors exist only for
   * securities, so finishCurrentEdits checks each for null.
   */
  private DefaultCellEditor dateEditor = null;
  private DefaultCellEditor dlEditor = null;
  private DefaultCellEditor dhEditor = null;
  private DefaultCellEditor dvEditor = null;

  // table view stuff
  private JTable splitTable;
  private SplitTableModel splitModel;
  private JDateField splitDateField;
  private JRateField splitRateField;

  // cell editors for the split table
  private DefaultCellEditor splitDateEditor = null;
  /**
   * Both split editors stay null for plain currencies, where no split table is built.
   */
  private DefaultCellEditor splitRatioEditor = null;

  // user data and preferences stuff
  private ResourceBundle resources;
  private CustomDateFormat dateFormat;
  private CurrencyType currencyType;
  /**
   * The currency prices are shown in: taken from the relative_to_currid parameter, or the base
   * currency when that yields nothing.
   */
  private CurrencyType viewCurr;
  private CurrencyTable currencyTable;
  /**
   * Fixed when the dialog is built; new history rows and new splits are dated with it.
   */
  private final int today = Util.getStrippedDateInt();
  private char dec;

  // other stuff
  private PelnoviaGUI mdGUI;
  /**
   * Only ever set to true, never reset, so one edit makes goneAway re-sort and fire the
   * table-modified event.
   */
  private boolean wereChanges = false;

  private static final String DELETE_ACTION_KEY = "delete";
  private static final String INSERT_ACTION_KEY = "insert";

  private Frame _parentFrame;

  /** Creates a new instance of CurrHistoryWindow */
  public CurrHistoryWindow(final CurrencyTable currencyTable,
                    final CurrencyType currencyType,
                    final PelnoviaGUI mdGUI,
                    final Frame parent) {
    super(mdGUI, parent, mdGUI.getStr("curr_hist_title"), true);
    this._parentFrame = parent;
    this.currencyTable = currencyTable;
    this.currencyType = currencyType;
    // Compared by reference with the base type; a base currency gets a read-only history table
    // through isCellEditable.
    isBaseCurrency = (currencyType==currencyTable.getBaseType());
    this.mdGUI = mdGUI;
    resources = mdGUI.getResources();
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();

    // components
    editCurrButton = new JButton(resources.getString("edit..."));
    _newHistAction = new MDAction(mdGUI,
                                  "curr_new", INSERT_ACTION_KEY,
                                  new ActionListener() {
      public void actionPerformed(final ActionEvent evt) {
        newHistButtonPressed();
      }
    });

    _delHistAction = new MDAction(mdGUI,
                                  "curr_del", DELETE_ACTION_KEY,
                                  new ActionListener() {
      public void actionPerformed(final ActionEvent evt) {
        delHistButtonPressed();
      }
    });

    final MDAction clearHistAction = new MDAction(mdGUI, "clear_all", new ActionListener() {
      public void actionPerformed(final ActionEvent evt) {
        clearHistButtonPressed();
      }
    });

    final MDAction importHistAction = new MDAction(mdGUI, "import_data...", new ActionListener() {
      public void actionPerformed(final ActionEvent evt) {
        importHistButtonPressed();
      }
    });

    final JButton newHistButton = new JButton(_newHistAction);
    final JButton delHistButton = new JButton(_delHistAction);
    final JButton clearHistButton = new JButton(clearHistAction);
    final JButton importHistButton = new JButton(importHistAction);
    newSplitButton = new JButton(resources.getString("curr_new"));
    delSplitButton = new JButton(resources.getString("curr_del"));
    final JLabel	currNameLabel = new JLabel(currencyType.getName(), SwingConstants.LEFT);
    // The filter admits only entries of type CURRENCY, so a security can never be chosen as the
    // view currency.
    currModel = new CurrencyModel(currencyTable, new CurrencySearch() {
      @Override
      public boolean matches(final CurrencyType curr) {
        return (curr.getCurrencyType() == CurrencyType.Type.CURRENCY);
      }
    });
    currencyChoice = new JComboBox<CurrencyType>( currModel );

    String relativeCurrID = currencyType.getParameter("relative_to_currid");
    // If the parameter is missing or the ID finds no currency, the null check below falls back to
    // the base currency.
    if (relativeCurrID!=null) {
      this.viewCurr = currencyTable.getCurrencyByIDString(relativeCurrID);
    }
    if (this.viewCurr==null) {
      this.viewCurr = currencyTable.getBaseType();
    }
    currencyChoice.setSelectedItem(viewCurr);
    // The listener is added after the initial selection, because JComboBox fires an action event
    // on setSelectedItem, which would otherwise run currencyChoiceSelected and its commit during
    // construction.
    currencyChoice.addActionListener(this);

    rateField=new JRateField(12, dec);
    rateField.setShortRatesEnabled(true);
    // The field holds the price of this currency expressed in viewCurr units.
    rateField.setValue(CurrencyUtil.getUserRate(currencyType, viewCurr));

    // set up the currency history table
    setupHistoryTable();

    // create the split table
    if (isSecurity()) {
      splitModel = new SplitTableModel();
      splitTable = new JTable(splitModel);
      splitTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
      splitTable.setRowSelectionAllowed(true);
      splitTable.setColumnSelectionAllowed(false);
      splitTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // Column 0 edits the split date and column 1 the split ratio, each starting on a single
      // click.
      TableColumn column = splitTable.getColumnModel().getColumn(0);
      splitDateField = new JDateField(dateFormat);
      splitDateField.setBorder(null);
      splitDateField.setMinimumSize(new Dimension(splitDateField.getMinimumSize().width, 30));
      splitDateEditor = new DefaultCellEditor(splitDateField);
      splitDateEditor.setClickCountToStart(1);
      column.setCellEditor(splitDateEditor);

      column = splitTable.getColumnModel().getColumn(1);
      splitRateField = new JRateField(dec);
      splitRateField.setBorder(null);
      splitRateField.setMinimumSize(new Dimension(splitRateField.getMinimumSize().width, 30));
      splitRatioEditor = new DefaultCellEditor(splitRateField);
      splitRatioEditor.setClickCountToStart(1);
      column.setCellEditor(splitRatioEditor);
    }

    // layout panel
    final GridBagLayout gridbag = new GridBagLayout();
    final JPanel p = new JPanel(gridbag);
    final JPanel histBtnP = new JPanel(gridbag);
    final JPanel splitBtnP = new JPanel(gridbag);

    p.setBorder(new EmptyBorder(10,10,10,5));

    // add currency name
    final String currNmKey = isSecurity()?"sec_name":"currency_name";
    // x and y are grid positions; y++ moves to the next row after the last cell of each row is
    // placed.
    int x = 0;
    int y = 0;
    p.add(new JLabel(resources.getString(currNmKey)+":", SwingConstants.RIGHT),
          AwtUtil.getConstraints(x, y, 1, 0, 1, 1, true, true, 6, 6, 4, 6));
    p.add(currNameLabel,
          AwtUtil.getConstraints(x + 1, y, 1, 0, 1, 1, true, true, 6, 0, 4, 0));
    p.add(this.editCurrButton, AwtUtil.getConstraints(x + 2, y++, 0, 0, 1, 1, false, false, 6, 4, 4, 0));

    // add rates
    p.add(new JLabel(resources.getString("currency") + ":", SwingConstants.RIGHT),
          AwtUtil.getConstraints(x, y, 1, 0, 1, 1, true, true, 0, 6, 4, 6));
    p.add(this.currencyChoice,
          AwtUtil.getConstraints(x + 1, y++, 1, 0, 2, 1, true, false, 0, 0, 4, 0));

    final String rateLabelKey = isSecurity() ? "sec_current_price" : "table_column_rate";
    p.add(new JLabel(resources.getString(rateLabelKey) + ":", SwingConstants.RIGHT),
          AwtUtil.getConstraints(x, y, 1, 0, 1, 1, true, true, 0, 6, 4, 6));
    p.add(this.rateField,
          AwtUtil.getConstraints(x + 1, y++, 1, 0, 2, 1, true, false, 0, 0, 0, 0));

    // add history button panels
    p.add(new JScrollPane(histTable),
          AwtUtil.getConstraints(x, y, 1, 1, 3, 1, true, true, 10, 4, 0, 0));
    p.add(histBtnP,
          AwtUtil.getConstraints(x + 4, y++, 0, 1, 1, 1, true,true));
    histBtnP.setBorder(new EmptyBorder(10, 10, 0, 5));
    histBtnP.add(newHistButton, GridC.getc().xy(0, 0).fillx());
    histBtnP.add(delHistButton, GridC.getc().xy(0, 1).fillx());
    histBtnP.add(clearHistButton, GridC.getc().xy(0, 2).fillx());
    histBtnP.add(importHistButton, GridC.getc().xy(0, 3).fillx());
    // The strut carries all the vertical weight, keeping the four buttons packed at the top.
    histBtnP.add(Box.createVerticalStrut(10), GridC.getc().xy(0, 4).wy(1));

    if (isSecurity()) {
      p.add(new JLabel(resources.getString("curr_splits"), SwingConstants.CENTER),
            AwtUtil.getConstraints(x, y++, 1, 0, 3, 1, true, true, 10, 0, 4, 0));
      p.add(new JScrollPane(splitTable),
            AwtUtil.getConstraints(x, y, 1, 0, 3, 1, true, true));
      p.add(splitBtnP,
            AwtUtil.getConstraints(x + 4, y++, 0, 0, 1, 1, true, true));

      splitBtnP.setBorder(new EmptyBorder(0,10,0,5));
      splitBtnP.add(newSplitButton, GridC.getc().xy(0, 0).fillx());
      splitBtnP.add(delSplitButton, GridC.getc().xy(0, 1).fillx());
      splitBtnP.add(Box.createVerticalStrut(15), GridC.getc().xy(0, 2).wy(1));

      newSplitButton.addActionListener(this);
      delSplitButton.addActionListener(this);
    }

    getContentPane().add(p);

    // set up the actions
    editCurrButton.addActionListener(this);

    // resize the window so it fits better than default
    setRememberSizeLocationKeys("gui.currency_hist_size", "gui.currency_hist_location",
                                new Dimension(600, 450));

  }

  /**
   * Builds the history table, binds Delete and Insert to the same actions as the buttons, and
   * installs one editor and an alternating renderer per column; columns 2 to 4 exist only for
   * securities, matching HistTableModel's column names.
   */
  private void setupHistoryTable() {
    histModel = new HistTableModel();
    histTable = new EditingTable(histModel);
    histTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
    histTable.setRowSelectionAllowed(true);
    histTable.setColumnSelectionAllowed(false);
    histTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    histTable.setRowHeight(histTable.getRowHeight() + 8);
    histTable.setShowHorizontalLines(false);
    histTable.setShowVerticalLines(true);

    // WHEN_IN_FOCUSED_WINDOW lets these keys work while any component in the dialog has focus, not
    // just the table.
    histTable.getInputMap(JTable.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), DELETE_ACTION_KEY);
    histTable.getActionMap().put(DELETE_ACTION_KEY, _delHistAction);

    histTable.getInputMap(JTable.WHEN_IN_FOCUSED_WINDOW)
            .put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), INSERT_ACTION_KEY);
    histTable.getActionMap().put(INSERT_ACTION_KEY, _newHistAction);

    // set up date cell editor
    TableColumn column = histTable.getColumnModel().getColumn(0);
    // Also used by HistTableModel.getValueAt and by the split date editor, so it must be set
    // before either is used.
    dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
    histDateField = new JDateField(dateFormat);
    histDateField.setBorder(null);
    this.dateEditor = new EditingCellEditor(histDateField);
    this.dateEditor.setClickCountToStart(1);
    column.setCellEditor(this.dateEditor);
    column.setCellRenderer(new AlternateBackgroundCellRenderer());

    // set up rate cell editor
    column = histTable.getColumnModel().getColumn(1);
    histRateField = new JRateField(dec);
    histRateField.setBorder(null);
    this.rateEditor = new EditingCellEditor(histRateField);
    this.rateEditor.setClickCountToStart(1);
    column.setCellEditor(this.rateEditor);
    column.setCellRenderer(new AlternateBackgroundCellRenderer());

    if (isSecurity()) {
      // set up volume cell editor
      column = histTable.getColumnModel().getColumn(2);
      dailyVolumeField=new JTextField("");
      dailyVolumeField.setBorder(null);
      this.dvEditor = new EditingCellEditor(dailyVolumeField);
      this.dvEditor.setClickCountToStart(1);
      column.setCellEditor(this.dvEditor);
      column.setCellRenderer(new AlternateBackgroundCellRenderer());

      //set up daily high editor
      column = histTable.getColumnModel().getColumn(3);
      dailyHighField = new JRateField(dec);
      dailyHighField.setBorder(null);
      dailyHighField.setMinimumSize(new Dimension(dailyHighField.getMinimumSize().width, 30));
      this.dhEditor = new EditingCellEditor(dailyHighField);
      this.dhEditor.setClickCountToStart(1);
      column.setCellEditor(this.dhEditor);
      column.setCellRenderer(new AlternateBackgroundCellRenderer());

      //set up daily low editor
      column = histTable.getColumnModel().getColumn(4);
      dailyLowField = new JRateField(dec);
      dailyLowField.setMinimumSize(new Dimension(dailyLowField.getMinimumSize().width, 30));
      this.dlEditor = new EditingCellEditor(dailyLowField);
      this.dlEditor.setClickCountToStart(1);
      column.setCellEditor(this.dlEditor);
      column.setCellRenderer(new AlternateBackgroundCellRenderer());
    }

  }

  /**
   * Commits the current rate and relative currency, then stops any
   * cell editing that is in progress.
   */
  private void finishCurrentEdits() {
    // first commit the current values
    double oldRate = currencyType.getUserRate();
    // The field shows a price in viewCurr units; a zero is bumped to 0.0001 so the reciprocal
    // below cannot divide by zero.
    double currRate = this.rateField.getValue();
    if (currRate == 0.0D) {
      currRate = 0.0001D;
    }
    // For a non-base view currency the price is scaled by viewCurr's rate to the base, putting it
    // in base terms before it is inverted.
    if (!viewCurr.equals(currencyTable.getBaseType())) {
      double viewRateMult = CurrencyUtil.getUserRate(viewCurr, currencyTable.getBaseType());
      currRate *= viewRateMult;
    }
    double newRate = (1.0D / currRate);
    // The stored user rate is the reciprocal of the price, and the check compares prices with a
    // 0.000001 tolerance: with the field at 2.0 against a base view, newRate is 0.5 and nothing is
    // written if oldRate was already 0.5.
    if (Math.abs(1.0D / newRate - 1.0D / oldRate) > 0.000001D) {
      currencyType.setUserRate(1.0D / currRate);
      wereChanges = true;
    }
    // Storing the view currency's ID lets the constructor reopen the dialog in the same currency.
    String oldCurrencyID = currencyType.getParameter("relative_to_currid");
    String newCurrencyID = viewCurr.getIDString();
    if (!newCurrencyID.equals(oldCurrencyID)) {
      currencyType.setParameter("relative_to_currid", newCurrencyID);
      wereChanges = true;
    }

    // Stopping an open editor makes JTable write its value through setValueAt now, before the
    // callers add, remove or reorder rows, which would otherwise shift the row the pending edit is
    // written to.
    if (this.dateEditor != null) {
      this.dateEditor.stopCellEditing();
    }
    if (this.rateEditor != null) {
      this.rateEditor.stopCellEditing();
    }
    if (this.dlEditor != null) {
      this.dlEditor.stopCellEditing();
    }
    if (this.dhEditor != null) {
      this.dhEditor.stopCellEditing();
    }
    if (this.dvEditor != null) {
      this.dvEditor.stopCellEditing();
    }
    if (this.splitDateEditor != null) {
      this.splitDateEditor.stopCellEditing();
    }
    if (this.splitRatioEditor != null) {
      this.splitRatioEditor.stopCellEditing();
    }
  }

  /**
   * The new snapshot is dated today at the user rate just committed by finishCurrentEdits, then
   * the list is re-sorted so it lands in date order, at the top unless later-dated rows exist.
   */
  private void newHistButtonPressed() {
    finishCurrentEdits();
    histModel.snaps.add(currencyType.addSnapshotInt(today, currencyType.getUserRate()));
    wereChanges = true;
    Collections.sort(histModel.snaps, historySorter);
    histModel.fireTableDataChanged();
  }

  /**
   * Removes the selected snapshot from the currency and from the model's list, beeping when
   * nothing is selected; the selection then moves to the row that took its place, or to the new
   * last row: deleting row 4 of 5 selects row 3.
   */
  private void delHistButtonPressed() {
    finishCurrentEdits();
    int selRow = histTable.getSelectedRow();
    if (selRow < 0 || selRow >= histModel.snaps.size()) {
      this.getToolkit().beep();
      return;
    }
    CurrencySnapshot snap = histModel.snaps.get(selRow);
    snap.deleteItem();
    wereChanges = true;
    histModel.snaps.remove(snap);
    histModel.fireTableRowsDeleted(selRow, selRow);

    // select the next row (if possible)
    if (histModel.getRowCount() > selRow) {
      histTable.addRowSelectionInterval(selRow, selRow);
    } else {
      int rows = histModel.getRowCount();
      if (rows > 0) {
        histTable.addRowSelectionInterval(rows -1 , rows - 1);
      }
    }
  }

  private void clearHistButtonPressed() {
    if (mdGUI.askQuestion(mdGUI.getStr("please_confirm"), mdGUI.getStr("confirm_clear_snapshots"))) {
      finishCurrentEdits();
      // The loop iterates over a copy because removing from snaps while iterating snaps itself
      // would throw ConcurrentModificationException.
      for(CurrencySnapshot snap : new CopyOnWriteArrayList<CurrencySnapshot>(histModel.snaps)) {
        snap.deleteItem();
        histModel.snaps.remove(snap);
      }
      wereChanges = true;
      histModel.fireTableDataChanged();
    }
  }

  /**
   * Commits first so the import dialog sees the current rate, then reads the import outcome once
   * setVisible returns.
   */
  private void importHistButtonPressed() {
    finishCurrentEdits();
    ImportCurrHistoryWindow histDlg = new ImportCurrHistoryWindow(currencyType, _parentFrame, mdGUI.getCurrentAccount(), mdGUI);
    histDlg.setVisible(true);
    // The table is refreshed only on a successful import. It reloads snaps from the currency so
    // the imported snapshots are shown.
    if (histDlg.getImportSuccess()) {
      wereChanges = true;
      // The list is rebuilt from the currency's snapshots rather than merged, so it matches the
      // currency exactly.
      histModel.snaps = new ArrayList<CurrencySnapshot>(currencyType.getSnapshots());
      Collections.sort(histModel.snaps, historySorter);
      histModel.fireTableDataChanged();
    }
  }

  /**
   * Commits before switching, so the typed price is converted with the currency it was entered in;
   * then the rate field and every history price are redrawn in the new view currency.
   */
  private void currencyChoiceSelected() {
    finishCurrentEdits();
    this.viewCurr = (CurrencyType)currencyChoice.getSelectedItem();
    this.rateField.setValue(CurrencyUtil.getUserRate(currencyType, viewCurr));
    histModel.fireTableDataChanged();
  }

  /**
   * Adds a split dated today with ratio 1.0; the split list is not re-sorted here, so the new row
   * appears last until goneAway sorts the currency's splits.
   */
  private void newSplitButtonPressed() {
    finishCurrentEdits();
    splitModel.splits.add(currencyType.addStockSplitInt(today, 1.0D, 1, 1));
    wereChanges = true;
    splitModel.fireTableDataChanged();
  }

  /**
   * Same pattern as delHistButtonPressed: beep on no selection, delete from both the currency and
   * the list, then select the following row or the new last one.
   */
  private void delSplitButtonPressed() {
    finishCurrentEdits();
    int selRow = splitTable.getSelectedRow();
    if (selRow < 0 || selRow >= splitModel.splits.size()) {
      this.getToolkit().beep();
      return;
    }
    CurrencySplit split = splitModel.splits.get(selRow);
    split.deleteItem();
    splitModel.splits.remove(split);
    wereChanges = true;
    splitModel.fireTableRowsDeleted(selRow, selRow);

    // select the next row (if possible)
    if (splitModel.getRowCount() > selRow) {
      splitTable.addRowSelectionInterval(selRow, selRow);
    } else {
      int rows = splitModel.getRowCount();
      if (rows > 0) {
        splitTable.addRowSelectionInterval(rows -1, rows - 1);
      }
    }
  }

  /**
   * Every dialog result except 2 calls saveCurrency; result 2 does nothing, so deletion is not
   * offered from here.
   */
  private void editCurrencyButtonPressed() {
    final CurrInfoPanel cip = new CurrInfoPanel(mdGUI.getMain(), currencyType);
    final String editTitleKey = (isSecurity() ? "sec_edit_security" : "edit_currency_win_title");
    int selOption = GenericDialog.showDialog(resources.getString(editTitleKey), cip,
                                             3, this,
                                             resources);
    if (selOption == 2) {
      // no deletion allowed!
    } else {
      cip.saveCurrency();
    }
  }

  private boolean isSecurity() {
    return currencyType.getCurrencyType() == CurrencyType.Type.SECURITY;
  }

  /**
   * Commits the rate field and any open cell edit before the dialog closes, then defers to the
   * superclass's decision.
   */
  public boolean goingAway() {
    finishCurrentEdits();
    return super.goingAway();
  }

  /**
   * Dates can be edited and splits are appended unsorted, so the currency's splits and snapshots
   * are sorted once here before one table-modified event; currModel.goneAway runs whether or not
   * anything changed.
   */
  public void goneAway() {
    if (wereChanges) {
      currencyType.sortStockSplits();
      currencyType.sortSnapshots();
      currencyTable.fireCurrencyTableModified();
    }
    currModel.goneAway();
  }

  /**
   * Routes the combo box and the button events; the split buttons are registered only for
   * securities, and any other source shows an info message.
   */
  public void actionPerformed(final ActionEvent evt) {
    final Object src = evt.getSource();
    if (src==newSplitButton) {
      newSplitButtonPressed();
    } else if (src==delSplitButton) {
      delSplitButtonPressed();
    } else if (src==currencyChoice) {
      currencyChoiceSelected();
    } else if (src==editCurrButton) {
      editCurrencyButtonPressed();
    } else {
      mdGUI.showInfoMessage("unknown action from: " + src);
    }
  }

  /** Table model for the price/rate history snapshots */
  class HistTableModel extends AbstractTableModel {
    String colNames[];
    ArrayList<CurrencySnapshot> snaps;

    public HistTableModel() {
      // Securities get five columns (date, price, volume, high, low); currencies get only date and
      // rate.
      if (isSecurity())	colNames = new String[] {
              resources.getString("table_column_date"),
              resources.getString("sec_price"),
              resources.getString("sec_vol"),
              resources.getString("sec_dayhigh"),
              resources.getString("sec_daylow")
      };
      else colNames = new String[] {
              resources.getString("table_column_date"),
              resources.getString("table_column_rate")
      };
      snaps =  new ArrayList<CurrencySnapshot>(currencyType.getSnapshots());
      Collections.sort(snaps, historySorter);
    }

    public String getColumnName(final int col) {
      return colNames[col];
    }

    public int getRowCount() {
      return snaps.size();
    }

    public int getColumnCount() {
      return colNames.length;
    }

    public boolean isCellEditable(final int row, final int col) {
      return !isBaseCurrency; // editing is ok as long as this is not the base currency
    }

    public Object getValueAt(final int row, final int column) {
      CurrencySnapshot snapshot = snaps.get(row);
      // A null entry shows as an empty string in every column.
      if (snapshot == null) return "";

      switch (column) {
        case 0: return dateFormat.format(snapshot.getDateInt());
        case 1: return displayPriceToUser(snapshot.getUserRate(), snapshot.getDateInt());
        case 2: return String.valueOf(snapshot.getDailyVolume());
        case 3: return displayPriceToUser(snapshot.getUserDailyHigh(), snapshot.getDateInt());
        case 4: return displayPriceToUser(snapshot.getUserDailyLow(), snapshot.getDateInt());
      }
      return "";
    }

    /**
     * Converts a stored rate to a displayed price: scale by viewCurr's rate to the base on the
     * snapshot's own date, then take the reciprocal, formatted using viewCurr's decimal places; a
     * stored 0.5 under a base view shows a price of 2.
     */
    private String displayPriceToUser(double rawRate, final int dateInt) {
      rawRate = Util.safeRate(rawRate);
      if (!viewCurr.equals( currencyTable.getBaseType() )) {
        double currRate = CurrencyUtil.getUserRate(viewCurr, currencyTable.getBaseType(), dateInt);
        rawRate *= currRate;
      }
      return StringUtils.formatMinDecimals(StringUtils.formatRate((1.0D / rawRate), dec), dec, viewCurr.getDecimalPlaces());
    }

    /**
     * Inverse of displayPriceToUser, again using the rate on the snapshot's date: a price of 2.0
     * under a base view gives a stored rate of 0.5.
     */
    private double getRateFromPrice(double userPrice, final int dateInt) {
      double rawRate = Util.safeRate(userPrice);
      if (!viewCurr.equals( currencyTable.getBaseType() )) {
        double currRate = CurrencyUtil.getUserRate(viewCurr, currencyTable.getBaseType(), dateInt);
        rawRate *= currRate;
      }
      return 1.0D / Util.safeRate(rawRate);
    }

    /**
     * Reads the new value from the editor component for the column, compares it with the
     * snapshot's value and writes only on a difference; the rate column uses a 0.000001 tolerance
     * while high and low use exact comparison.
     */
    public void setValueAt(final Object aValue, final int row, final int column) {
      final CurrencySnapshot snapshot = snaps.get(row);
      boolean shouldResort = false;
      switch (column) {
        case 0: {
          int oldDate = snapshot.getDateInt();
          // The editor's date is stripped of its time before conversion, so only the day is
          // stored; a changed date triggers the re-sort below.
          int newDate = Util.convertLongDateToInt(Util.stripTimeFromDate(histDateField.getDate()).getTime());
          if (newDate != oldDate) {
            snapshot.setDateInt(newDate);
            wereChanges = true;
            shouldResort = true;
          }
          break;
        }

        case 1: {
          final double oldRate = snapshot.getUserRate();
          final double newRate = getRateFromPrice(histRateField.getValue(), snapshot.getDateInt());
          if (Math.abs(newRate - oldRate) > 0.000001D) {
            snapshot.setUserRate(newRate);
            wereChanges = true;
          }
          if (row == getRowCount() - 1) {
          }
          break;
        }

        case 2: {
          try {
            final long oldVol = snapshot.getDailyVolume();
            // Non-numeric characters are stripped before parsing; if parsing still fails the
            // dialog beeps and the old volume is kept.
            final long newVol = Long.parseLong(StringUtils.stripNonNumbers(dailyVolumeField.getText(), dec));
            if (newVol != oldVol) {
              snapshot.setDailyVolume(newVol);
              wereChanges = true;
            }
          } catch (Exception ex) {
            getToolkit().beep();
          }
          break;
        }

        case 3: {
          final double oldHigh = snapshot.getUserDailyHigh();
          final double newHigh = getRateFromPrice(dailyHighField.getValue(), snapshot.getDateInt());
          if (newHigh != oldHigh) {
            snapshot.setUserDailyHigh(newHigh);
            wereChanges = true;
          }
          break;
        }

        case 4: {
          final double oldLow = snapshot.getUserDailyLow();
          final double newLow = getRateFromPrice(dailyLowField.getValue(), snapshot.getDateInt());
          if (newLow != oldLow) {
            snapshot.setUserDailyLow(newLow);
            wereChanges = true;
          }
          break;
        }
      }
      // wereChanges is dialog-wide, so once any edit has happened every later edit syncs its
      // snapshot even when its own value did not change.
      if (wereChanges) {
        snapshot.syncItem();
      }
      histModel.fireTableCellUpdated(row, column);

      // A date change can move the row, so the whole table is refreshed after sorting rather than
      // only the edited cell.
      if (shouldResort) {
        Collections.sort(this.snaps, historySorter); // this ensures that the table stays sorted by date
        histModel.fireTableDataChanged();
      }
    }

  }

  /** Table model for the stock splits */
  class SplitTableModel extends AbstractTableModel {
    String[] colNames;
    /**
     * This empty list is replaced in the constructor by the currency's splits.
     */
    ArrayList<CurrencySplit> splits = new ArrayList<CurrencySplit>();

    public SplitTableModel() {
      colNames = new String[] {
              resources.getString("table_column_date"),
              resources.getString("table_column_splitratio")
      };
      splits = new ArrayList<CurrencySplit>(currencyType.getSplits());
      Collections.sort(splits, new Comparator<CurrencySplit>() {
        public int compare(final CurrencySplit o1, final CurrencySplit o2) {
          return o2.getDateInt() - o1.getDateInt();
        }
      });
    }

    @Override
    public String getColumnName(int col) {
      return colNames[col];
    }

    @Override
    public int getRowCount() {
      return splits.size();
    }

    @Override
    public int getColumnCount() {
      return colNames.length;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
      // Every split cell is editable; no base-currency check is made here.
      return true;
    }

    @Override
    public Object getValueAt(int row, int column) {
      final CurrencySplit split = splits.get(row);
      if (split == null) return "";
      switch (column) {
        // The date column is formatted from split.getDate(), a long passed to java.util.Date.
        case 0: return dateFormat.format(new Date(split.getDate()));
        case 1: return StringUtils.formatRate(split.getSplitRatio(), dec);
      }
      return "";
    }

    @Override
    public void setValueAt(final Object aValue, final int row, final int column) {
      final CurrencySplit split = splits.get(row);
      switch (column) {
        case 0: {
          int oldDate = split.getDateInt();
          // Unlike the history table, a changed split date does not re-sort the list.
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
          // Ratios are compared exactly, so any difference at all is written.
          if (newRatio != oldRatio) {
            split.setSplitRatio(newRatio);
            wereChanges = true;
          }
          break;
        }
      }
      // The edited cell is redrawn first, then the split is synced if any change has happened in
      // the dialog.
      splitModel.fireTableCellUpdated(row, column);
      if (wereChanges) {
        split.syncItem();
      }
    }

  }
  
  // alternates the background color of unselected rows
  private class AlternateBackgroundCellRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table,
                                                   Object value,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int row, int column) {
      JComponent result = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if(!isSelected) {
        if(row % 2 == 0) {
          setBackground(mdGUI.getColors().homePageBG);
        } else {
          setBackground(mdGUI.getColors().homePageAltBG);
        }
      }
      return result;
    }
  }

}
