/*
 * Shows one budget as a read-only table of its items, with a last column for budget bars whose
 * header doubles as a date range selector. The constructor creates a BudgetBarModel and a
 * BudgetDetailController, gives the controller the current book and fixed settings, builds the
 * selector label, and then listens to the model. showBudget replaces the scrollable table for the
 * chosen budget. A "dateRangeOption" change or a successful edit calls refresh, which reloads the
 * controller from the table model and relabels the selector. The table model, the table and the
 * controller are the state these steps share.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.MDImages;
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
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Panel that displays the budget details.
 */
@SuppressWarnings("serial")
public class BudgetDetailPanel extends TitledDetailPanel
                               implements PropertyChangeListener
{
    /**
     * Null until showBudget runs; getMainViewComponent, getURI and editSettings check it to tell
     * whether a budget is shown.
     */
    private BudgetInfoPanel _budgetInfoView;
    /**
     * Replaced each time getBudgetView runs; the header click listener reads this field at click
     * time, so it sees the newest model.
     */
    private DetailTableModel tableModel = null;
    private JTable budgetTable = null;
    private JComponent _budgetTableView;
    private MDAction _editBudgetAction;
    private MDAction _showBudgetsAction;
    /**
     * Created once in createControls and returned as the header component of the bar column, so
     * setting its text changes what that header shows.
     */
    private JLabel _dateRangeSelector;
    
    private final BudgetDetailController _bbController;
    private final BudgetBarSettings _budgetBarSettings;

    public BudgetDetailPanel(PelnoviaGUI mdGui, AccountPanel mainPanel)
    {
        // The settings are given to the controller before createControls, which reads the current
        // date range selection from the controller, and the listener is added last.
        super(mdGui, mainPanel);
        final BudgetBarModel model = new BudgetBarModel(mdGui);
        _bbController = new BudgetDetailController(model, mdGui);
        _bbController.setData(mdGui.getCurrentBook());

        _budgetBarSettings = new BudgetBarSettings(mdGui, true);
        _budgetBarSettings.setAutoRollUpCategories(true);
        _budgetBarSettings.setIncomeAsMaximum(false);
        _bbController.setSettings(_budgetBarSettings);
    	createControls();
        
        model.addPropertyChangeListener(this);
    }

    public String getName()
    {
        return titleLabel==null ? null : titleLabel.getText();
    }
    
    /**
     * A null budget is ignored. The old table view is removed first, so only one table sits in the
     * centre of the main view.
     */
    public void showBudget(Budget budget)
    {
        if (budget==null) return;
        
        titleLabel.setText(budget.getName());
        if (_budgetTableView!=null)
        {
            getMainView().remove(_budgetTableView);
        }

        // The controller's cached bar views belong to the previous budget and are dropped before
        // the new key is set.
        _bbController.clearViewCache();

        // The key must be set before getBudgetView, which loads the controller from the new table
        // and recalculates.
        _budgetBarSettings.setBudgetKey(budget.getKey());
        _budgetInfoView = new BudgetInfoPanel(mdGUI,mdGUI.getCurrentBook(),budget.getItemList());
        getMainView().add(getBudgetView(),BorderLayout.CENTER);
    }
    
    /**
     * Only "dateRangeOption" events are handled and all others are ignored. The cache is cleared
     * first so the bars are worked out again for the new range.
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        final String eventName = event.getPropertyName();
        if ("dateRangeOption".equals(eventName)) 
        {
	        _bbController.clearViewCache();
		refresh();
        }
    }
    
    /**
     * Gives null until a budget has been shown; otherwise it builds a fresh table through
     * getBudgetView on every call.
     */
    protected JComponent getMainViewComponent()
    {
        JComponent result = null;
        if (_budgetInfoView!=null)
        {
            result = getBudgetView();
        }
        return result;
    }
    
    protected JPopupMenu buildActionsMenu()
    {
        final JPopupMenu actionMenu = new JPopupMenu();
        buildActions();
        actionMenu.add(_editBudgetAction);
        actionMenu.addSeparator();
        actionMenu.add(_showBudgetsAction);
        return actionMenu;
    }
    
    protected List<MDAction> getActionsList() 
    {
        buildActions();
        final List<MDAction> result = new ArrayList<MDAction>(2);
        result.add(_editBudgetAction);
        result.add(_showBudgetsAction);
        return result;
    }
    
    /**
     * Both actions are created together, so a null edit action alone shows that neither exists
     * yet.
     */
    private void buildActions()
    {
        if (_editBudgetAction==null)
        {
            _editBudgetAction = new MDAction(mdGUI, "edit") 
            {
                public void actionPerformed(ActionEvent evt)
                {
                    editSettings();
                }
            };
            _showBudgetsAction = new MDAction(mdGUI, "budgets...")
            {
                public void actionPerformed(ActionEvent evt)
                {
                    mdGUI.showBudgetTool();
                }
            };
        }
    }
    
    /**
     * Builds a new model and table from the info panel's items, hands the model to the controller
     * and recalculates the bars before wiring the header and wrapping the table in a scroll pane.
     */
    private JComponent getBudgetView()
    {
        BudgetItemList budget = _budgetInfoView.getBudgetItems();

        BudgetIntervalDisplayText intervalDisplay = new BudgetIntervalDisplayText(mdGUI);

        //
        // new JTable;
        //
        tableModel = new DetailTableModel(budget, mdGUI, intervalDisplay);
        budgetTable = new JTable(tableModel);
        setupTable(tableModel, budgetTable);
	_bbController.loadFromTable(tableModel);
        _bbController.recalculate();
	
	JTableHeader tableHeader = budgetTable.getTableHeader();

	// clicking the budget bar column header opens the date range menu
	tableHeader.addMouseListener(new MouseAdapter(){
		public void mouseClicked(MouseEvent event)
		{
			JTableHeader header = (JTableHeader)event.getSource();
			TableColumnModel columnModel = header.getColumnModel();
			int viewColumn = header.columnAtPoint(event.getPoint());
			// The clicked view column is mapped to its model index before being compared, so the
			// check still holds if the user drags columns into another order.
			int column = columnModel.getColumn(viewColumn).getModelIndex();
			if(column == tableModel.getBudgetBarColumnIndex())
			{
			      Rectangle headerRect = header.getHeaderRect(column);
			      showDateRangeMenu(header, headerRect);
			}

		}
	});
		
        // With horizontal scrolling turned off, the columns are fitted to the visible width
        // instead of running past it.
        final JScrollPane scrollPane = new JScrollPane(budgetTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setBorder(null);

        _budgetTableView = scrollPane;
        return _budgetTableView;
    }

    /**
     * Assigns model indices in this order: amount 0, direction 1, category 2, interval 3, start
     * date 4, end date 5, budget bar 6. Each index is stored on the model so that it and the
     * renderers agree on it.
     */
    private void setupTable(DetailTableModel tableModel, JTable budgetTable)
    {
        budgetTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
        
        final DefaultTableColumnModel columnModel = new DefaultTableColumnModel();

        final DefaultTableCellRenderer leftRenderer = new DetailTableRenderer(mdGUI, _bbController);
        // The centre renderer is one instance shared by the interval, start date, end date and bar
        // columns.
        final DefaultTableCellRenderer centerRenderer = new DetailTableRenderer(mdGUI, _bbController);
        centerRenderer.setHorizontalAlignment(JLabel.CENTER);
        final DefaultTableCellRenderer amtRenderer = new DetailTableRenderer(mdGUI, _bbController);
        amtRenderer.setHorizontalAlignment(JLabel.RIGHT);

        int colIdx = 0;
        
        tableModel.setAmountColumnIndex(colIdx++);
        TableColumn col;
        columnModel.addColumn(col = new TableColumn(tableModel.getAmountColumnIndex(), 40, amtRenderer, null));
        col.setHeaderValue(mdGUI.getStr("amount"));
        
        tableModel.setDirectionColumnIndex(colIdx++);
        columnModel.addColumn(col = new TableColumn(tableModel.getDirectionColumnIndex(), 25, new DirectionCellRenderer(mdGUI), null));
        col.setHeaderValue("");
        FontMetrics fm = getFontMetrics(getFont());
        String fromDisplay = mdGUI.getStr("bdgt_from");
        String toDisplay   = mdGUI.getStr("bdgt_to");
        // The direction column is fixed at the wider of the two labels plus 8 pixels. For example,
        // labels of 30 and 14 pixels give a width of 38.
        int colWidth = Math.max(fm.stringWidth(fromDisplay), fm.stringWidth(toDisplay));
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
        
        // colIdx is not incremented because the bar column is the last one. This setter also adds
        // the column to the model's count.
        tableModel.setBudgetBarColumnIndex(colIdx);
        columnModel.addColumn(col = new TableColumn(tableModel.getBudgetBarColumnIndex(), 150, centerRenderer, null));
        col.setHeaderRenderer(new BudgetBarColumnHeaderRenderer());
        
        budgetTable.setColumnModel(columnModel);
        
        
        // Adds 8 pixels to the default row height to give room for the bars.
        budgetTable.setRowHeight(budgetTable.getRowHeight()+8);

        budgetTable.setRowSelectionAllowed(true);
        budgetTable.setColumnSelectionAllowed(false);
        budgetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        budgetTable.setShowVerticalLines(true);
        budgetTable.setShowHorizontalLines(false);
    }

    /**
     * Refresh the budget display based on the current date range selection.
     */
    private void refresh()
    {
	System.err.println("refreshing the budget tablemodel");
	// Needs tableModel and budgetTable, which getBudgetView sets. The controller is reloaded and
	// the table is told that its data changed before the bars are recalculated.
	_bbController.loadFromTable(tableModel);
	tableModel.fireTableDataChanged();
	budgetTable.setModel(tableModel);
	_bbController.recalculate();
	// The header label shows the localized text for the selected range key.
	String key = _bbController.getDateRangeSelection();
	_dateRangeSelector.setText(_bbController.getStr(key));

	repaint();
    }

    /**
     * Gives the home URL when no info panel or budget is present; otherwise gives the budget URL
     * built from its key.
     */
    public String getURI()
    {
        if (_budgetInfoView==null) return URLUtil.getPelnoviaURL("gohome");
        Budget b = _budgetInfoView.getBudget();
        if (b==null) return URLUtil.getPelnoviaURL("gohome");
        return URLUtil.getBudgetURL(b.getKey());
    }

    private void editSettings()
    {
        if (_budgetInfoView==null) return;
        Budget budget = _budgetInfoView.getBudget();
        if(budget == null) return;
        // Refreshes only when the edit dialog returns true.
        if (BudgetListWindow.editBudget(mdGUI,mdGUI.getCurrentBook(),getMainView(),budget)) 
        {
            refresh();
        }
    }
    
    private JLabel getDateRangeSelector()
    {
	return _dateRangeSelector;
    }
    
    private void createControls()
    {
	// The label starts with the localized name of the current selection. It has a bottom and right
	// border, and an icon tinted with the default text colour.
	String dateRange = _bbController.getStr(_bbController.getDateRangeSelection());
    	_dateRangeSelector = new JLabel(dateRange);
    	_dateRangeSelector.setOpaque(true);
    	_dateRangeSelector.setBorder(new MatteBorder(0, 0, 1, 1, mdGUI.getColors().mainPanelBorderColor));
    	_dateRangeSelector.setBackground(mdGUI.getColors().defaultBackground);
    	_dateRangeSelector.setHorizontalAlignment(JLabel.CENTER);
	Image image = MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", MDColors.getSingleton().defaultTextForeground);
	ImageIcon icon = new ImageIcon(image);
	_dateRangeSelector.setIcon(icon);
    }
    
    
    /**
     * Adds one menu item per range key, each bound to a DateRangeAction on the controller. The
     * menu opens at the rectangle's left edge, at a depth equal to its height, so it appears just
     * below the header.
     */
    private void showDateRangeMenu(JComponent dateParent, Rectangle location)
    {
	JPopupMenu menu = new JPopupMenu();
	java.util.List<String> keys = _bbController.getDateRangeKeys();
	for(String key: keys)
	{
		JMenuItem item = new JMenuItem(new DateRangeAction(_bbController, key));
		menu.add(item);
	}
	menu.show(dateParent, location.x, (int)location.getHeight());
    }

    
    
    /**
     * The model is set to read-only in its constructor. The bar column gives an empty string, so
     * its cells show nothing but what the renderer draws.
     */
    class DetailTableModel extends BudgetTableModelBase 
    {
	private int _budgetBarColumnIndex = -1;

	DetailTableModel(BudgetItemList items, PelnoviaGUI mdGui, BudgetIntervalDisplayText intervalDisplay)
	{ 
		super(items, mdGui, intervalDisplay);
		
		_readOnly = true;
	}

	/**
	 * Each call adds one to the column count, so it must be called only once for each model.
	 */
	void setBudgetBarColumnIndex(int index)
	{
		_budgetBarColumnIndex = index;
		_columnCount++;
	}

	int getBudgetBarColumnIndex()
	{
		return _budgetBarColumnIndex;
	}


	public Object getValueAt(int row, int col)
	{
	    	if(col == _budgetBarColumnIndex)
			return "";
		else
			return super.getValueAt(row, col);
	}
    }
    
 
    /**
     * For the bar column it hands back the shared selector label. For any other column it returns
     * itself without setting a value.
     */
    private class BudgetBarColumnHeaderRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column)
        {
            DetailTableModel tableModel = (DetailTableModel)table.getModel();
            if(column != tableModel.getBudgetBarColumnIndex()) 
		return this;
        
            return getDateRangeSelector();
        }
    }

    
}
