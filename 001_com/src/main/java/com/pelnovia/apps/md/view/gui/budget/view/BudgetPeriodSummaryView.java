package com.pelnovia.apps.md.view.gui.budget.view;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetPeriodSummaryModel;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetTableModel;
import com.pelnovia.apps.md.view.gui.budget.model.ExpandedEnum;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Column header of one budget period in the budget table: the period's name with a menu button,
 * and (when expanded) the actual against the budgeted totals of income and of expenses in that
 * period. The menu button offers the copy / rollover / use-actual actions of the table.
 */
public class BudgetPeriodSummaryView extends JPanel implements TableCellRenderer {
  /**
   * Side in pixels of the menu button's hit area; isPointOverButton adds 4 pixels of padding to
   * it.
   */
  private static final int BUTTON_SIZE = 16;

  private final BudgetTableView table;
  private final BudgetPeriodSummaryModel model;
  private final boolean expanded;
  private final JLabel titleLabel = new JLabel("", SwingConstants.CENTER);
  private final JLabel buttonLabel = new JLabel("\u25BE", SwingConstants.CENTER);
  private final JLabel incomeLabel = new JLabel("", SwingConstants.CENTER);
  private final JLabel expenseLabel = new JLabel("", SwingConstants.CENTER);
  private boolean highlighted = false;
  private boolean selected = false;
  /**
   * Read once at construction, so a later change of the decimal preference shows only in headers
   * built after it.
   */
  private final char decimalChar = UserPreferences.getInstance().getDecimalChar();

  public BudgetPeriodSummaryView(BudgetTableView table, BudgetPeriodSummaryModel model, ExpandedEnum expanded) {
    super(new BorderLayout());
    this.table = table;
    this.model = model;
    // Fixed for the life of this header; refresh only sets the totals' visibility from it.
    this.expanded = expanded.toBoolean();
    model.register(this);
    setBackground(BudgetTableView.TABLE_BACKGROUND);
    setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    buttonLabel.setOpaque(true);
    JPanel top = new JPanel(new BorderLayout());
    top.setOpaque(false);
    top.add(titleLabel, BorderLayout.CENTER);
    top.add(buttonLabel, BorderLayout.EAST);
    add(top, BorderLayout.NORTH);
    JPanel totals = new JPanel(new GridLayout(0, 1));
    totals.setOpaque(false);
    totals.add(incomeLabel);
    totals.add(expenseLabel);
    add(totals, BorderLayout.CENTER);
  }

  public BudgetPeriodSummaryModel getModel() {
    return model;
  }

  /** Reads the period's name and totals from the model again and repaints the header. */
  public void refresh() {
    BudgetPeriod period = model.getBudgetPeriod();
    titleLabel.setText(period == null ? "" : period.getDescription());
    // With no period the title is blanked, but the totals keep whatever text they last had.
    if (period != null) {
      incomeLabel.setText(totalText(Account.AccountType.INCOME, "Income"));
      expenseLabel.setText(totalText(Account.AccountType.EXPENSE, "Expenses"));
    }
    incomeLabel.setVisible(expanded);
    expenseLabel.setVisible(expanded);
    // The table header draws this panel as its renderer, so new label text shows only once the
    // header repaints.
    repaintHeader();
  }

  private String totalText(Account.AccountType type, String name) {
    CurrencyType curr = model.getCurrencyType();
    long actual = model.getActualAmount(type);
    long budgeted = model.getBudgetedAmount(type);
    // Actual comes before budgeted, for example "Income: 1,200.00 / 1,500.00".
    return name + ": " + curr.formatFancy(actual, decimalChar) + " / " + curr.formatFancy(budgeted, decimalChar);
  }

  /** Shows the menu button as hovered (true) or plain (false). */
  public void highlight(boolean highlight) {
    // Repaints only on a real change, since each repaint redraws the whole header row.
    if (highlighted != highlight) {
      highlighted = highlight;
      repaintHeader();
    }
  }

  /** Shows the menu button as pressed (true) or released (false). */
  public void select(boolean select) {
    if (selected != select) {
      selected = select;
      repaintHeader();
    }
  }

  /**
   * Whether the point, relative to this header cell, falls on the menu button (the top right
   * corner of the cell).
   */
  public boolean isPointOverButton(Point p) {
    // Width stays 0 if no column shows this view; the button square then lies at x -20 to -1, so
    // no point inside the cell hits it.
    int width = 0;
    // Every column is scanned; if this view heads several columns, the last one's width wins.
    for (int col = 0; col < table.getColumnCount(); col++) {
      if (table.getMonthViewAtColumn(col) == this) {
        width = table.getTableHeader().getHeaderRect(col).width;
      }
    }
    // For example, a 120 pixel wide cell gives the square x 100..119, y 0..19, which is 16 pixels
    // plus 4 of border.
    Rectangle button = new Rectangle(width - BUTTON_SIZE - 4, 0, BUTTON_SIZE + 4, BUTTON_SIZE + 4);
    return button.contains(p);
  }

  /** Shows the period's menu at the given point of the component. */
  public void showPopupMenu(PelnoviaGUI mdGUI, Budget budget, BudgetTableModel tableModel, Component component,
                            Point p, BudgetPeriod budgetPeriod) {
    table.showPopupMenu(component, p, budgetPeriod);
    // The button goes back to its unpressed look once the menu has been asked for.
    select(false);
  }

  private void repaintHeader() {
    if (table.getTableHeader() != null) {
      table.getTableHeader().repaint();
    }
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                 int row, int column) {
    // Pressed wins over hovered: pressed darkens the selection background, while hovered uses it
    // as is.
    buttonLabel.setBackground(selected ? table.getSelectionBackground().darker()
        : highlighted ? table.getSelectionBackground() : BudgetTableView.TABLE_BACKGROUND);
    buttonLabel.setForeground(highlighted || selected ? table.getSelectionForeground() : table.getForeground());
    // The same panel is returned for every cell, so it shows whatever state refresh last set.
    return this;
  }
}
