/*
 * Shows a budget as a JXTable: column 0 holds category names and columns 1 to 3 hold BudgetStatus
 * cells for the previous, current and next periods. Each period column's header is a
 * BudgetPeriodSummaryView backed by its own BudgetPeriodSummaryModel, built from the table model
 * in setModel. A model listener refreshes the header of the column named in each change event,
 * while refresh() reloads statuses and all three summary models. The popup menu rewrites one
 * period's amounts through a BudgetStrategy and then calls refresh(). The model must have at least
 * four columns, since column indexes 0 to 3 are used directly.
 */
package com.pelnovia.apps.md.view.gui.budget.view;

import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetPeriodSummaryModel;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetStrategy;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetTableModel;
import com.pelnovia.apps.md.view.gui.budget.model.ExpandedEnum;
import com.pelnovia.apps.md.view.gui.budget.renderer.BudgetCategoryCellRenderer;
import com.pelnovia.apps.md.view.gui.budget.renderer.BudgetStatusCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.HighlighterFactory;

/**
 * A special table, for providing budget information for the entire budget
 */
public class BudgetTableView extends JXTable 
{
  /**
   * Background of the blank header over the category-name column.
   */
  public static final Color TABLE_BACKGROUND = new Color(246,246,246);
  
  /**
   * The three header views are created in setModel, so they are non-null once the constructor
   * returns.
   */
  BudgetPeriodSummaryView currentMonthView;
  BudgetPeriodSummaryView nextMonthView;
  BudgetPeriodSummaryView previousMonthView;

  private PelnoviaGUI mdGUI;

  public BudgetTableView(PelnoviaGUI theGUI, BudgetTableModel model) {
    this.mdGUI = theGUI;

    // This is the private overload taking a BudgetTableModel, so the header views exist before
    // createGUI styles the columns and before the listener below can look them up.
    setModel(model);
    createGUI();

    model.addTableModelListener(new TableModelListener() {
      public void tableChanged(TableModelEvent e) {
        // Whole-table events such as fireTableDataChanged carry column -1, which
        // getMonthViewAtColumn maps to null, so they refresh no header; only single-column events
        // do.
        int col = e.getColumn();
        BudgetPeriodSummaryView summaryView = getMonthViewAtColumn(col);

        if (summaryView != null) {
          summaryView.refresh();
        }
      }
    });
  }
  
  public void refresh() {
    BudgetTableModel model = (BudgetTableModel) getModel();
    // Statuses are reloaded first, then each period summary model recomputes from the same budget
    // items.
    model.reloadStatuses();

    getCurrentPeriodView().getModel().refresh();
    getNextPeriodView().getModel().refresh();
    getPreviousPeriodView().getModel().refresh();
  }

  private Budget getBudget() {
    return ((BudgetTableModel) getModel()).getBudget();
  }

  /**
   * Each action rewrites budget amounts for the clicked period from the period before it, then
   * refreshes the rows and headers.
   */
  public void showPopupMenu(Component component, Point p, final BudgetPeriod budgetPeriod){
    // New actions and a new menu are built on every call, each bound to the clicked period through
    // the final parameter.
    final MDAction [] actions = new MDAction[] {
      new MDAction(mdGUI, "budget_copy_and_rollover_prev_period") {
        @Override
        public void actionPerformed(ActionEvent evt) {
          BudgetStrategy.COPY_ROLLOVER
            .apply(getBudget(), budgetPeriod);
          refresh();
        }
      },
      new MDAction(mdGUI, "budget_copy_prev_period") {
        @Override
        public void actionPerformed(ActionEvent evt) {
          BudgetStrategy.COPY
            .apply(getBudget(), budgetPeriod);
          refresh();
        }
      },
      new MDAction(mdGUI, "budget_use_prev_actual") {
        @Override
        public void actionPerformed(ActionEvent evt) {
          BudgetStrategy.USE_ACTUAL_AMOUNT
            .apply(getBudget(), budgetPeriod);
          refresh();
        }
      }
    };

    // The menu is placed at p in the coordinate space of the given component.
    JPopupMenu popupMenu = new JPopupMenu();
    for(MDAction action : actions) {
      popupMenu.add(action);
    }
    popupMenu.show(component, p.x, p.y);
  }

  public BudgetPeriodSummaryView getCurrentPeriodView() {
    return currentMonthView;
  }

  public BudgetPeriodSummaryView getNextPeriodView() {
    return nextMonthView;
  }

  public BudgetPeriodSummaryView getPreviousPeriodView() {
    return previousMonthView;
  }

  /**
   * These fixed positions match the columns wired in setModel. They stay valid only because column
   * reordering is turned off in createGUI.
   */
  public BudgetPeriodSummaryView getMonthViewAtColumn(int column) {
    switch (column) {
      // category names
      case 0: 
        return null;
        
      // previous, current and next month views
      case 1: 
        return getPreviousPeriodView();
        
      case 2:
        return getCurrentPeriodView();
        
      case 3: 
        return getNextPeriodView();
        
      default: 
        return null;
    }
  }

  private void setModel(BudgetTableModel tableModel) {
    // Drag is turned off before the model, and therefore its columns, are installed.
    setDragEnabled(false);
    super.setModel(tableModel);

    // The three summary models share the same items and base currency and differ only in their
    // period.
    BudgetPeriodSummaryModel previousMonthModel = new BudgetPeriodSummaryModel(
      tableModel.getBudgetItems(),
      tableModel.getBaseCurrency(),
      tableModel.getPreviousBudgetPeriod());
      
    BudgetPeriodSummaryModel currentMonthModel = new BudgetPeriodSummaryModel(
      tableModel.getBudgetItems(),
      tableModel.getBaseCurrency(),
      tableModel.getCurrentBudgetPeriod());
      
    BudgetPeriodSummaryModel nextMonthModel = new BudgetPeriodSummaryModel(
      tableModel.getBudgetItems(),
      tableModel.getBaseCurrency(),
      tableModel.getNextBudgetPeriod());

    // The columns must already exist; JTable creates them from the model in super.setModel.
    TableColumn previousMonthCol = columnModel.getColumn(1);
    TableColumn currentMonthCol = columnModel.getColumn(2);
    TableColumn nextMonthCol = columnModel.getColumn(3);

    // Only the current period's header starts expanded.
    previousMonthView = new BudgetPeriodSummaryView(this, previousMonthModel, ExpandedEnum.DO_NOT_EXPAND);
    currentMonthView = new BudgetPeriodSummaryView(this, currentMonthModel, ExpandedEnum.EXPAND);
    nextMonthView = new BudgetPeriodSummaryView(this, nextMonthModel, ExpandedEnum.DO_NOT_EXPAND);

    previousMonthCol.setHeaderRenderer(previousMonthView);
    currentMonthCol.setHeaderRenderer(currentMonthView);
    nextMonthCol.setHeaderRenderer(nextMonthView);

    // Each header computes its summary once before the table is first painted.
    previousMonthView.refresh();
    currentMonthView.refresh();
    nextMonthView.refresh();

    // Tells the table to re-read all rows. The constructor's listener is not attached yet, and
    // this event has column -1 anyway.
    tableModel.fireTableDataChanged();
  }

  /**
   * Configures the table's appearance, renderers and editors.
   */
  private final void createGUI() {
    JTableHeader header = getTableHeader();
    header.setResizingAllowed(false);
    // Fixed column order keeps view indexes equal to the model indexes that getMonthViewAtColumn
    // and the event column rely on.
    header.setReorderingAllowed(false);

    setFillsViewportHeight(true);
    setSelectionBackground(mdGUI.getColors().registerSelectedBG);
    setSelectionForeground(mdGUI.getColors().registerSelectedFG);
    setColumnSelectionAllowed(false);

    // Rows alternate between the two register background colours instead of drawing grid lines.
    setHighlighters(HighlighterFactory.createAlternateStriping(mdGUI.getColors().registerBG1, mdGUI.getColors().registerBG2));
    setIntercellSpacing(new Dimension(0,0));
    setShowGrid(false);
    setShowHorizontalLines(false);
    setDragEnabled(false);
    setColumnMargin(0);
    // Rows are 35 pixels high.
    setRowHeight(35);
    setRowMargin(0);
    setAutoResizeMode(AUTO_RESIZE_ALL_COLUMNS);

    // Name column
    TableColumn nameColumn = columnModel.getColumn(0);

    // Empty header for categories name column
    nameColumn.setHeaderRenderer(new EmptyHeaderRenderer());
    nameColumn.setCellRenderer(new BudgetCategoryCellRenderer(mdGUI));
    nameColumn.setMaxWidth(180);
    // The category column stays between 150 and 180 pixels; autoresize spreads the remaining width
    // over the other columns.
    nameColumn.setMinWidth(150);

    // Renderer and editor for budget status cells
    BudgetStatusCellRenderer renderer = new BudgetStatusCellRenderer(mdGUI);
    // The renderer applies to every column whose model class is BudgetStatus, and the same object
    // provides the matching editor.
    setDefaultRenderer(BudgetStatus.class, renderer);
    setDefaultEditor(BudgetStatus.class, renderer.getTableCellEditor());
  }

  /**
   * Returns one shared blank panel for every header request, ignoring all arguments.
   */
  private static class EmptyHeaderRenderer implements TableCellRenderer
  {
    private JPanel panel = new JPanel();
    
    EmptyHeaderRenderer() {
      panel.setBackground(TABLE_BACKGROUND);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      return panel;
    }
  }
}
