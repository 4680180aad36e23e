/*
 * Shows one budget's items as a read-only table whose last column holds budget bars, with a
 * clickable header label for picking the bars' date range. The constructor wires a BudgetBarModel
 * and BudgetDetailController and registers this panel as the model's listener. showBudget swaps in
 * a new BudgetInfoPanel and table, and getBudgetView feeds the new table model to the controller
 * before recalculating. A date-range pick from the header menu goes through DateRangeAction to the
 * model, whose "dateRangeOption" event returns here and drives refresh. Edits made through the
 * actions menu also end in refresh.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TitledDetailPanel;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.DateRangeAction;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class BudgetDetailPanel extends TitledDetailPanel implements PropertyChangeListener {

  private BudgetInfoPanel _budgetInfoView;
  private DetailTableModel tableModel = null;
  private JTable budgetTable = null;
  private JComponent _budgetTableView;
  /**
   * Both actions are built at field initialisation, so mdGUI must already be set by the superclass
   * constructor when these initialisers run.
   */
  private final MDAction _editBudgetAction = MDAction.make(mdGUI.strings().edit).callback(e -> editSettings());
  private final MDAction _showBudgetsAction = MDAction.make(mdGUI.strings().budgets___).callback(e -> mdGUI.showBudgetTool());
  private JLabel _dateRangeSelector;
  private final BudgetDetailController _bbController;
  private final BudgetBarSettings _budgetBarSettings;

  /**
   * The controller, its settings and the label all exist before any budget is shown, but no table
   * is built until showBudget runs.
   */
  public BudgetDetailPanel(PelnoviaGUI mdGui, AccountPanel mainPanel) {
    super(mdGui, mainPanel);
    BudgetBarModel model = new BudgetBarModel(mdGui);
    _bbController = new BudgetDetailController(model, mdGui);
    _bbController.setData(mdGui.getCurrentBook());
    _budgetBarSettings = new BudgetBarSettings(mdGui, true);
    // Settings roll categories up automatically and do not treat income as the bar maximum; the
    // budget key is filled in later by showBudget.
    _budgetBarSettings.setAutoRollUpCategories(true);
    _budgetBarSettings.setIncomeAsMaximum(false);
    _bbController.setSettings(_budgetBarSettings);    
    // The label starts with the display text of the controller's current date-range key, so it
    // shows a range even before any budget is loaded.
    String dateRange = _bbController.getStr(_bbController.getDateRangeSelection());
    _dateRangeSelector = new JLabel(dateRange);
    _dateRangeSelector.setHorizontalAlignment(SwingConstants.CENTER);
    model.addPropertyChangeListener(this);
    setActionsList(List.of(_editBudgetAction, _showBudgetsAction));
  }


  /**
   * The panel's name follows the title label, which showBudget sets to the budget's name; it is
   * null while there is no title label.
   */
  @Override
  public String getName() {
    return (titleLabel == null ? null : titleLabel.getText());
  }

  
  
  /**
   * A null budget is ignored and leaves the current view in place. Otherwise the old table view is
   * removed before the new one is added, so the main view never holds two tables, and the
   * controller's cached amounts are cleared because they belong to the previous budget.
   */
  public void showBudget(Budget budget) {
    if (budget==null)
      return;
    titleLabel.setText(budget.getName());
    if (_budgetTableView!=null)
      getMainView().remove(_budgetTableView);
    _bbController.clearViewCache();
    _budgetBarSettings.setBudgetKey(budget.getKey());
    _budgetInfoView = new BudgetInfoPanel(mdGUI, mdGUI.getCurrentBook(), budget.getItemList());
    getMainView().add(getBudgetView(), BorderLayout.CENTER);
  }

  
  
  @Override
  public void propertyChange(PropertyChangeEvent event) {
    String eventName = event.getPropertyName();
    // Only date-range changes cause work here; any other property event from the model is ignored.
    if("dateRangeOption".equals(eventName)) {
        _bbController.clearViewCache(); //clear cache of amounts
        refresh(); //recalculate and set the date range label
    }
  }

  
  
  
  /**
   * Returns null until showBudget has created a BudgetInfoPanel. When one exists, each call builds
   * a fresh table and table model through getBudgetView.
   */
  protected JComponent getMainViewComponent() {
    JComponent result = null;
    if (_budgetInfoView != null) {
      result = getBudgetView();
    }
    return result;
  }

  protected JPopupMenu buildActionsMenu() {
    JPopupMenu actionMenu = new JPopupMenu();
    actionMenu.add(_editBudgetAction);
    actionMenu.addSeparator();
    actionMenu.add(_showBudgetsAction);
    return actionMenu;
  }
  
  /**
   * Builds a new table model and JTable on every call and replaces the fields tableModel and
   * budgetTable, which refresh and the header listener then use. The controller must load from the
   * model and recalculate after setupTable, because setupTable is where the column indexes,
   * including the bar column, are assigned.
   */
  private JComponent getBudgetView() {
    BudgetItemList budget = _budgetInfoView.getBudgetItems();
    // Get the interval text
    BudgetIntervalDisplayText intervalDisplay =
        new BudgetIntervalDisplayText(mdGUI);
    // Build the table model
    tableModel = new DetailTableModel(budget, mdGUI, intervalDisplay);
    budgetTable = new JTable(tableModel); 
    setupTable(tableModel, budgetTable);
    _bbController.loadFromTable(tableModel);
    _bbController.recalculate();
    final JTableHeader tableHeader = budgetTable.getTableHeader();
    tableHeader.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent event) {
        JTableHeader header = (JTableHeader) event.getSource();
        TableColumnModel columnModel = header.getColumnModel();
        int viewColumn = header.columnAtPoint(event.getPoint());
        // The clicked position is mapped from the view column to the model column, so the check
        // still finds the bar column if the user has moved columns.
        int column = columnModel.getColumn(viewColumn).getModelIndex();
        if (column == tableModel.getBudgetBarColumnIndex()) {
          Rectangle headerRect = header.getHeaderRect(column);
          showDateRangeMenu(header, headerRect);
        }
      }
    });

    
    JScrollPane scrollPane = new JScrollPane(budgetTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);
    _budgetTableView = scrollPane;
    return _budgetTableView;
  }

  private void setupTable(DetailTableModel tableModel, JTable budgetTable) {
    budgetTable.getTableHeader().setDefaultRenderer(new com.pelnovia.apps.md.view.gui.MDHeaderRenderer(mdGUI));
    TableColumn col; 
    DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
    // Build the tableRenderers
    DefaultTableCellRenderer leftRenderer = new DetailTableRenderer(mdGUI, _bbController);
    DefaultTableCellRenderer centerRenderer = new DetailTableRenderer(mdGUI, _bbController);
    centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
    DefaultTableCellRenderer amtRenderer = new DetailTableRenderer(mdGUI, _bbController);
    amtRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

    // Added the budget-specific columns to the table
    int colIdx = 0;
    // Columns get consecutive model indexes in the order they are added here: amount 0, direction
    // 1, category 2, interval 3, start date 4, end date 5, and the budget bar column 6.
    tableModel.setAmountColumnIndex(colIdx++);
    columnModel.addColumn(col =
        new TableColumn(tableModel.getAmountColumnIndex(), 40, amtRenderer,
            null));
    col.setHeaderValue(mdGUI.getStr("amount"));
    
    tableModel.setDirectionColumnIndex(colIdx++);
    columnModel.addColumn(col =
        new TableColumn(tableModel.getDirectionColumnIndex(), 25,
            new DirectionCellRenderer(mdGUI), null));
    col.setHeaderValue("");
    
    FontMetrics fm = getFontMetrics(getFont());
    String fromDisplay = mdGUI.getStr("bdgt_from");
    String toDisplay = mdGUI.getStr("bdgt_to");
    // The direction column is fixed to the wider of the two direction words plus 8 pixels. For
    // example, if the words measure 30 and 22 pixels, the column is held at exactly 38 pixels.
    int colWidth = Math.max(fm.stringWidth(fromDisplay), fm.stringWidth(toDisplay));
    col.setMaxWidth(colWidth + 8);
    col.setMinWidth(colWidth + 8);

    tableModel.setCategoryColumnIndex(colIdx++);
    columnModel.addColumn(col =
        new TableColumn(tableModel.getCategoryColumnIndex(), 135, leftRenderer,
            null));
    col.setHeaderValue(mdGUI.getStr("category"));
    
    tableModel.setIntervalColumnIndex(colIdx++);
    columnModel.addColumn(col =
        new TableColumn(tableModel.getIntervalColumnIndex(), 50,
            centerRenderer, null));
    col.setHeaderValue(mdGUI.getStr("bdgti_interval"));
    
    tableModel.setStartDateColumnIndex(colIdx++);
    columnModel.addColumn(col =
        new TableColumn(tableModel.getStartDateColumnIndex(), 50,
            centerRenderer, null));
    col.setHeaderValue(mdGUI.getStr("graph_begindate"));
    
    tableModel.setEndDateColumnIndex(colIdx++);
    columnModel.addColumn(col =
        new TableColumn(tableModel.getEndDateColumnIndex(), 50, centerRenderer,
            null));
    col.setHeaderValue(mdGUI.getStr("graph_enddate"));
    // colIdx is not incremented here because the bar column is the last one added.
    tableModel.setBudgetBarColumnIndex(colIdx);
    columnModel.addColumn(col = new TableColumn(tableModel.getBudgetBarColumnIndex(),
        150, centerRenderer, null));
    // The bar column's header shows the date-range label instead of text, through
    // BudgetBarColumnHeaderRenderer.
    col.setHeaderRenderer(new BudgetBarColumnHeaderRenderer());
  


    // Installing the hand-built column model replaces the columns that the JTable created from the
    // table model.
    budgetTable.setColumnModel(columnModel);
    // The row height can be slightly larger.
    budgetTable.setRowHeight(budgetTable.getRowHeight() + 8);
    budgetTable.setRowSelectionAllowed(true);
    budgetTable.setColumnSelectionAllowed(false);
    budgetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    budgetTable.setShowVerticalLines(true);
    budgetTable.setShowHorizontalLines(false);
  }
  
  /**
   * Reloads the controller from the current table model and recalculates, then updates the label
   * to the newly selected range. It uses tableModel and budgetTable, so it needs a budget to have
   * been shown first.
   */
  private void refresh() {
    System.err.println("refreshing the budget tablemodel");
    _bbController.loadFromTable(tableModel);
    tableModel.fireTableDataChanged();
    budgetTable.setModel(tableModel);
    
    _bbController.recalculate();
    String key = _bbController.getDateRangeSelection();
    _dateRangeSelector.setText(_bbController.getStr(key));
    repaint();
  }
  
  /**
   * Falls back to the home URL when no budget panel or budget exists; otherwise the URL is built
   * from the budget's key.
   */
  public String getURI() {
    if (_budgetInfoView == null) {
      return URLUtil.getPelnoviaURL("gohome");
    }
    Budget b = _budgetInfoView.getBudget();
    if (b == null) {
      return URLUtil.getPelnoviaURL("gohome");
    } else {
      return URLUtil.getBudgetURL(b.getKey());
    }
  }

  /**
   * The view is refreshed only when the edit dialog reports a change.
   */
  private void editSettings() {
    if (_budgetInfoView == null) {
      return;
    }
    
    Budget budget = this._budgetInfoView.getBudget();
    if (budget == null)
      return;
    
    if(BudgetListWindow.editBudget(mdGUI, mdGUI.getCurrentBook(), getMainView(), budget)) {    
      refresh();
    }
  }
  
  
  private JLabel getDateRangeSelector() {
    return _dateRangeSelector;
  }
  
  
  public void updateUI() {
    // Returns early while mdGUI is unset, because the colours and the label styling below both
    // depend on it.
    if (mdGUI==null)
      return;
    MDColors colors = mdGUI.getColors();
    _dateRangeSelector.setOpaque(true);
    // The bottom and right matte lines of one pixel make the label look like a header cell next to
    // the neighbouring column headers.
    _dateRangeSelector.setBorder(new  MatteBorder(0,0,1,1,colors.mainPanelBorderColor));
    _dateRangeSelector.setBackground(colors.defaultBackground);
    _dateRangeSelector.setIcon(new ImageIcon(com.pelnovia.apps.md.view.gui.MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.defaultTextForeground)));
  }
  
  private void showDateRangeMenu(JComponent dateParent, Rectangle location) {
    JPopupMenu menu = new JPopupMenu();
                
    List<String> keys = _bbController.getDateRangeKeys();
    for (String key: keys) {
        JMenuItem item = new JMenuItem(new DateRangeAction(_bbController, key));
        menu.add(item);
    }

    // The menu opens just below the header cell: the x is the cell's left edge and the y is the
    // cell's height.
    menu.show(dateParent, location.x, (int) location.getHeight());
  }
  
  /**
   * Marked read-only in its constructor. It adds a budget bar column whose cells hold empty
   * strings, so the bar renderer draws the content.
   */
  class DetailTableModel extends BudgetTableModelBase{
    private int _budgetBarColumnIndex = -1;

    DetailTableModel(final BudgetItemList budget,
        final PelnoviaGUI mdGui,
        final BudgetIntervalDisplayText intervalDisplay) {
      super(budget, mdGui, intervalDisplay);
      _readOnly = true;
      
    }
    
    /**
     * Raises the inherited column count, so the extra bar column is reported by the model. Because
     * of this, calling it more than once would count the column again.
     */
    void setBudgetBarColumnIndex(final int index) {
      _budgetBarColumnIndex = index;
      _columnCount++;
    }
    
    int getBudgetBarColumnIndex() {
      return _budgetBarColumnIndex;
    }
    
    @Override
    public Object getValueAt(final int row, final int col) {
      if (col == _budgetBarColumnIndex) {
        return "";
      }
      return super.getValueAt(row, col);
    }
  }
  
  /**
   * Hands the single shared date-range label to Swing as the bar column's header. Every other
   * column gets this renderer's own default label.
   */
  private class BudgetBarColumnHeaderRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(final JTable table,
        final Object value, final boolean isSelected, final boolean hasFocus,
        final int row, final int column) {

      DetailTableModel tableModel = (DetailTableModel)table.getModel();
      if (column!=tableModel.getBudgetBarColumnIndex()) {
        return this;
      }
      
      return getDateRangeSelector(); 
    }
  }
  
}
