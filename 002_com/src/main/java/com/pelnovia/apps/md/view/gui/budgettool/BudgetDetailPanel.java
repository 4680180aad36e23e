package com.pelnovia.apps.md.view.gui.budgettool;

import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TitledDetailPanel;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.DateRangeAction;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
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
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Detail panel showing a budget's items in a read-only table with a budget bar column whose header
 * chooses the date range.
 */
public class BudgetDetailPanel extends TitledDetailPanel implements PropertyChangeListener {

  private BudgetInfoPanel _budgetInfoView;
  private JComponent _budgetTableView;
  private MDAction _editBudgetAction;
  private MDAction _showBudgetsAction;
  private JLabel _dateRangeSelector;
  
  private final BudgetDetailController _bbController;
  private final BudgetBarSettings _budgetBarSettings;
  
  /**
   * Creates a <code>BudgetDetailPanel</code> instance to represent the details
   * of a budget.
   * 
   * @param mdGui Main Application instance
   * @param mainPanel Ancestor <code>AccountPanel</code> instance
   */
  public BudgetDetailPanel(final PelnoviaGUI mdGui, final AccountPanel mainPanel) {
    super(mdGui, mainPanel);
    
    BudgetBarModel model = new BudgetBarModel(mdGui);
    _bbController = new BudgetDetailController(model, mdGui);
    _bbController.setData(mdGui.getCurrentBook()); 
    // These settings belong to this panel only; roll-up is forced on and income is treated as a
    // minimum.
    _budgetBarSettings = new BudgetBarSettings(mdGui, true); // Temporary config
    _budgetBarSettings.setAutoRollUpCategories(true);
    _budgetBarSettings.setIncomeAsMaximum(false);
    _bbController.setSettings(_budgetBarSettings);
    
    // Must follow setSettings, since the date range label text is read through the controller's
    // settings.
    createControls();
    
    // Sign on to any results change.
    model.addPropertyChangeListener(this);
  }
  
  /**
   * Obtains the name of this component.
   */
  public String getName() { return titleLabel == null ? null : titleLabel.getText(); }
  
  /**
   * Specifies the Budget instance whose details should be displayed.
   * @param budget Budget instance
   */
  public void showBudget(final Budget budget) {
      
    if (budget == null) return;
    
    titleLabel.setText(budget.getName());
    
    // The old table is removed before a new one is added, otherwise both would sit in the main
    // view.
    if (_budgetTableView != null) getMainView().remove(_budgetTableView);
    
    // The new budget's rows produce a new bar list, so views cached by index would belong to the
    // old budget.
    _bbController.clearViewCache();
    _budgetBarSettings.setBudgetKey(budget.getKey());
    _budgetInfoView = new BudgetInfoPanel(mdGUI, mdGUI.getCurrentBook(), budget.getItemList());
    getMainView().add(getBudgetView(), BorderLayout.CENTER);
  }

  @Override
  public void propertyChange(final PropertyChangeEvent event) {
    String eventName = event.getPropertyName();
    // Only a date range change invalidates the bar views here; other model events are ignored.
    if ("dateRangeOption".equals(eventName)) {
      // User changed the date range choice
      _bbController.clearViewCache();
      refresh();
    }
  }
  
  /**
   * Called by our superclass in order to obtain the main view of the
   * detail panel.
   * 
   * @return <code>JComponent</code> instance for this detail panel, or null
   * if no budget is shown
   */
  protected JComponent getMainViewComponent() {
    JComponent result = null;
    if (_budgetInfoView != null) result = getBudgetView();
    return result;
  }

  
  /**
   * @return popup menu with actions appropriate for the current selection
   */
  protected JPopupMenu buildActionsMenu() {
    final JPopupMenu actionMenu = new JPopupMenu();
    buildActions();
    actionMenu.add(_editBudgetAction);
    actionMenu.addSeparator();
    actionMenu.add(_showBudgetsAction);
    return actionMenu;
  }
  
  protected List<MDAction> getActionsList() {
    buildActions();
    List<MDAction> result = new ArrayList<MDAction>(2);
    result.add(_editBudgetAction);
    result.add(_showBudgetsAction);
    return result;
  }
  
  /**
   * Helper method factored-out specifically so that we only build actions once
   * if needed for both the local menu and one from the action parent.
   * 
   */
  private void buildActions() {
    // Both actions are created together, so checking one is enough to know both exist.
    if (_editBudgetAction == null) {
      _editBudgetAction = new MDAction(mdGUI, "edit") {
        public void actionPerformed(ActionEvent evt) {
          editSettings();
        }
      };
      
      _showBudgetsAction = new MDAction(mdGUI, "budgets...") {
        public void actionPerformed(ActionEvent evt) {
          mdGUI.showBudgetTool();
        }
      };
    }
  }
  
  /**
   * Gets the actual view component for the budget.
   * @return table view JComponent
   */
  private JComponent getBudgetView() {
    BudgetItemList budget = _budgetInfoView.getBudgetItems();
    BudgetIntervalDisplayText intervalDisplay = new BudgetIntervalDisplayText(mdGUI);
    final DetailTableModel tableModel = new DetailTableModel(budget, mdGUI, intervalDisplay);
    final JTable budgetTable = new JTable(tableModel);
    setupTable(tableModel, budgetTable);
    
    // Load from table to config and do initial calculation
    _bbController.loadFromTable(tableModel);
    _bbController.recalculate();

    // Capture clicks on the date range selection.
    JTableHeader tableHeader = budgetTable.getTableHeader();
    tableHeader.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent event) {
        JTableHeader header = (JTableHeader)event.getSource();
        TableColumnModel columnModel = header.getColumnModel();
        int viewColumn = header.columnAtPoint(event.getPoint());
        // Converts the clicked view column to the model index so the check still works if columns
        // are reordered.
        int column = columnModel.getColumn(viewColumn).getModelIndex();
        if  (column == tableModel.getBudgetBarColumnIndex()) {
          // User clicked on the budget bar range, show a menu with choices of date range selection
          Rectangle headerRect = header.getHeaderRect(column);
          showDateRangeMenu(header, headerRect);
        }
      }
    });

    JScrollPane scrollPane = new JScrollPane(budgetTable, 
                                             JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
                                             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(null);
    _budgetTableView = scrollPane;
    return _budgetTableView;
  }
  
  private void setupTable(final DetailTableModel tableModel, final JTable budgetTable) {
    
    // Configure header renderer
    budgetTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));

    // Hook up columns
    DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
    DefaultTableCellRenderer leftRenderer = new DetailTableRenderer(mdGUI, _bbController);
    DefaultTableCellRenderer centerRenderer = new DetailTableRenderer(mdGUI, _bbController);
    centerRenderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
    DefaultTableCellRenderer amtRenderer = new DetailTableRenderer(mdGUI, _bbController);
    amtRenderer.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
    // Column indices are assigned in the order columns are added, so model indices and display
    // order stay the same.
    int colIdx = 0;
    tableModel.setAmountColumnIndex(colIdx++);
    TableColumn col;
    columnModel.addColumn(col = new TableColumn(tableModel.getAmountColumnIndex(), 40, amtRenderer, null));
    col.setHeaderValue(mdGUI.getStr("amount"));
    tableModel.setDirectionColumnIndex(colIdx++);
    columnModel.addColumn(col = new TableColumn(tableModel.getDirectionColumnIndex(), 25, new DirectionCellRenderer(mdGUI), null));
    col.setHeaderValue("");
    
    // Force the width of this column to fit the "from" and "to" text.
    FontMetrics fm = this.getFontMetrics(this.getFont());
    String fromDisplay = mdGUI.getStr("bdgt_from");
    String toDisplay = mdGUI.getStr("bdgt_to");
    int colWidth = Math.max(fm.stringWidth(fromDisplay), fm.stringWidth(toDisplay));
    // Min and max are set equal to pin the width; 8 pixels leave padding around the wider of the
    // two words.
    col.setMaxWidth(colWidth+8);
    col.setMinWidth(colWidth+8);
    tableModel.setCategoryColumnIndex(colIdx++);
    columnModel.addColumn(col = new TableColumn(tableModel.getCategoryColumnIndex(), 135, leftRenderer, null));
    col.setHeaderValue(mdGUI.getStr("category"));
    tableModel.setIntervalColumnIndex(colIdx++);
    columnModel.addColumn(col = new TableColumn(tableModel.getIntervalColumnIndex(), 50, centerRenderer, null));
    col.setHeaderValue(mdGUI.getStr("bdgti_interval"));
    tableModel.setStartDateColumnIndex(colIdx++);
    columnModel.addColumn(col = new TableColumn(tableModel.getStartDateColumnIndex(), 50, centerRenderer, null));
    col.setHeaderValue(mdGUI.getStr("graph_begindate"));
    tableModel.setEndDateColumnIndex(colIdx++);
    columnModel.addColumn(col = new TableColumn(tableModel.getEndDateColumnIndex(), 50, centerRenderer, null));
    col.setHeaderValue(mdGUI.getStr("graph_enddate"));
    
    // Budget bar column will have our own visuals.
    tableModel.setBudgetBarColumnIndex(colIdx);
    columnModel.addColumn(col = new TableColumn(tableModel.getBudgetBarColumnIndex(), 150, centerRenderer, null));
    col.setHeaderRenderer(new BudgetBarColumnHeaderRenderer());
    
    // Set the column model into the table
    budgetTable.setColumnModel(columnModel);
    
    // Configure selection behavior for the table
    budgetTable.setRowHeight(budgetTable.getRowHeight()+8);
    budgetTable.setRowSelectionAllowed(true);
    budgetTable.setColumnSelectionAllowed(false);
    budgetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    
    budgetTable.setShowVerticalLines(true);
    budgetTable.setShowHorizontalLines(false);
  }
  
  /**
   * Refresh the view
   */
  private void refresh() {
    // Recalc...
    _bbController.recalculate();
    
    // Set title in dropdown selector
    String key = _bbController.getDateRangeSelection();
    _dateRangeSelector.setText(_bbController.getStr(key));
    
    // Force total refresh.
    repaint();
  }
  
  
  @Override
  public String getURI() {
    // Without a shown budget the panel links to the home page.
    if (_budgetInfoView == null) return URLUtil.getPelnoviaURL("gohome");
    Budget b = _budgetInfoView.getBudget();
    if (b == null) return URLUtil.getPelnoviaURL("gohome");
    return URLUtil.getBudgetURL(b.getKey());
  }
  
  
  private void editSettings() {
    if (_budgetInfoView == null) return;
    Budget budget = _budgetInfoView.getBudget();
    if (budget == null) return;
    
    if (BudgetListWindow.editBudget(mdGUI, mdGUI.getCurrentBook(), getMainView(), budget)) {
      // Refresh what we see...
      refresh();
    }
  }
  
  private JLabel getDateRangeSelector() {
    return _dateRangeSelector;
  }
  
  /**
   * Create the various controls
   */
  private void createControls() {
    
    // Format the date range selector label.
    String dateRange = _bbController.getStr(_bbController.getDateRangeSelection());
    _dateRangeSelector = new JLabel(dateRange);
    _dateRangeSelector.setOpaque(false);
    _dateRangeSelector.setHorizontalAlignment(SwingConstants.CENTER);
    // getImage returns null when the controller has no resource provider.
    Image image = _bbController.getImage("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png");
    ImageIcon icon = new ImageIcon(image);
    _dateRangeSelector.setIcon(icon);
    
    
  }
  
  /** 
   * Show a menu with a list of ranges to choose
   * @param dateParent parent to show menu against
   * @param location rectangle on the parent to align menu to
   */
  private void showDateRangeMenu(final JComponent dateParent, final Rectangle location) {
    JPopupMenu menu = new JPopupMenu();
    List<String> keys = _bbController.getDateRangeKeys();
    for(String key : keys) {
      JMenuItem item = new JMenuItem(new DateRangeAction(_bbController, key));
      menu.add(item);
    }
    // The menu opens directly below the header cell, at its left edge.
    menu.show(dateParent, location.x, (int)location.getHeight());
  }
  
  /**
   * Version of <code>BudgetTableModelBase</code> that drives the detail panel
   */
  class DetailTableModel extends BudgetTableModelBase {
    
    /**
     * -1 until setupTable assigns the column, so no real column matches before then.
     */
    private int _budgetBarColumnIndex = -1;
    
    /**
     * Creates a read-only <code>DetailTableModel</code> instance based on the
     * specified <code>BudgetItemList</code>.
     * 
     * @param budget <code>BudgetItemList</code> to base the model on
     * @param mdGui Main program instance
     * @param intervalDisplay interval to string display helper
     */
    DetailTableModel(final BudgetItemList budget, final PelnoviaGUI mdGui, final BudgetIntervalDisplayText intervalDisplay) {
      super(budget, mdGui, intervalDisplay);
      _readOnly = true;
    }

    void setBudgetBarColumnIndex(int index) {
      _budgetBarColumnIndex = index; _columnCount++; 
    }

    int getBudgetBarColumnIndex() { return _budgetBarColumnIndex; }
    
    public Object getValueAt(int row, int col) {
      // The bar is drawn by the renderer, so the model returns an empty value instead of asking
      // the base class for a column it does not know.
      if (col == _budgetBarColumnIndex) return ""; // The budget bar column does not have values.
      return super.getValueAt(row, col);
    }
    
  }
  
  /**
   * Renders the budget bar column header as a text label that pops up the date range menu.
   */
  private class BudgetBarColumnHeaderRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // If not the budget column, return the renderer itself.
      DetailTableModel tableModel = (DetailTableModel)table.getModel();
      // Any other header column gets this renderer unchanged.
      if (column != tableModel.getBudgetBarColumnIndex()) return this;
      
      // If for budget bar column.
      JLabel result = getDateRangeSelector();

      // Match the fonts from regular table headers
      JTableHeader header = table.getTableHeader();
      if (header != null) {
        result.setForeground(header.getForeground());
        result.setBackground(header.getBackground());
        result.setFont(header.getFont());
      }

      return result;
    }

  }

}
