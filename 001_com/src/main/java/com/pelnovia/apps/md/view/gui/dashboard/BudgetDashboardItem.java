/*
 * Shows a dashboard panel that sums up the selected budget's actual expenses and income over a
 * chosen period as two stacked bars, with a popup table of per-category details. The constructor
 * restores the selected budget and period from stored settings, builds the labels, the period menu
 * items and the detail table, then calls budgetSelected and preferencesUpdated. Budget or period
 * choices and account or budget events all go through recalculate, which queues reallyRefresh on a
 * CollapsibleRefresher. reallyRefresh rebuilds the shared results under calculationLock, and the
 * meter's paint reads them under the same lock. Listeners are registered only while
 * setActive(true) is in effect.
 */
package com.pelnovia.apps.md.view.gui.dashboard;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItemDetail;
import com.zaltaria.pelnovia.model.BudgetList;
import com.zaltaria.pelnovia.model.BudgetListener;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDFonts;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Popover;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.SwingUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Budget progress bar for the Dashboard view.
 */
public class BudgetDashboardItem extends JPanel
  implements DashboardItem, AccountListener, BudgetListener {

  /**
   * Root-account preference key holding the chosen period as 0 to 4, in the order this month, this
   * year, last 30 days, last 365 days, year to date.
   */
  private String BUDGET_DATE_SELECTED_PARAM = "sel_iyf_bdgt_int";

  private PelnoviaGUI mdGUI;
  private CurrencyType baseCurr;
  private AccountBook book;
  private BudgetList budgets;
  /**
   * Null when no budget is chosen or when a stored ID or key matched no budget; the label then
   * shows the "no budget" text and no results are calculated.
   */
  private Budget selectedBudget;
  private boolean isActive = false;
  /**
   * Decimal separator passed to every formatFancy call; reread from preferences on each refresh.
   */
  private char dec = '.';
  private JPanel graphPanel;

  private JLabel budgetLabel;
  private JLabel incAmtLabel;
  private JLabel expAmtLabel;
  private JLabel incLabel;
  private JLabel expLabel;

  private BudgetMeterComponent meterComp;

  private JRadioButtonMenuItem thisMonthMenuItem;
  private JRadioButtonMenuItem thisYearMenuItem;
  private JRadioButtonMenuItem last30DaysMenuItem;
  private JRadioButtonMenuItem last365DaysMenuItem;
  private JRadioButtonMenuItem ytdMenuItem;

  /**
   * Meter font, created on the first paint from the graphics' font and reused for every paint
   * after that.
   */
  private Font font = null;

  /**
   * Guards _budgetResults so the meter paint never reads it while reallyRefresh is replacing it.
   */
  private final Object calculationLock = new Object();

  /**
   * Latest results for selectedBudget over the chosen period. Each refresh sets this to null
   * first, and it stays null while no budget is selected. The table model, the meter and
   * DiffRenderer all read it.
   */
  private Budget.CalculationResults _budgetResults = null;

  private final DefaultTableCellRenderer amtRenderer = new DefaultTableCellRenderer();

  private final DefaultTableCellRenderer diffRenderer = new DiffRenderer();

  private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

  private final DefaultTableColumnModel columnModel = new DefaultTableColumnModel();

  private AbstractTableModel budgetTableModel;

  private JTable detailTable;

  /**
   * Column indexes assigned in the constructor in the order the TableColumns are added (0 to 3).
   * They stay -1 until then, so getColumnName matches none of them before.
   */
  private int NAME_COLUMN = -1;
  private int BDGT_AMT_COLUMN = -1;
  private int BDGT_ACTUAL_COLUMN = -1;
  private int BDGT_DIFF_COLUMN = -1;

  /**
   * Cached widest column title plus padding, measured on demand in setDetailTableColumnSizes; -1
   * forces a new measurement, and preferencesUpdated resets it.
   */
  private int headerTitleWidth = -1;


  public BudgetDashboardItem(PelnoviaGUI theGUI, AccountBook book) {
    super(new BorderLayout());

    this.mdGUI = theGUI;
    this.book = book;

    baseCurr = this.book.getCurrencies().getBaseType();
    dec = mdGUI.getPreferences().getDecimalChar();

    graphPanel = new JPanel(new GridBagLayout());
    graphPanel.setOpaque(false);
    graphPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
    setOpaque(false);

    budgetLabel = new JLabel(" ");

    budgetLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector.png", mdGUI.getColors().defaultTextForeground));

    budgetLabel.setHorizontalTextPosition(SwingConstants.RIGHT);

    meterComp = new BudgetMeterComponent();

    incAmtLabel = new JLabel(" ", SwingConstants.RIGHT);
    expAmtLabel = new JLabel(" ", SwingConstants.RIGHT);
    incLabel = new JLabel(mdGUI.getStr("graph_income"), SwingConstants.RIGHT);
    expLabel = new JLabel(mdGUI.getStr("graph_expenses"), SwingConstants.RIGHT);

    amtRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
    diffRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

    ButtonGroup intervalGroup = new ButtonGroup();
    // All five period items share this listener. It queues a recalculation, then stores the index
    // of the item now selected so that the switch below can restore it at the next construction.
    final ActionListener intervalActionListener = new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        recalculate();

        if (thisMonthMenuItem.isSelected())
          book.getRootAccount().setPreference(BUDGET_DATE_SELECTED_PARAM, 0);
        else if (thisYearMenuItem.isSelected())
          book.getRootAccount().setPreference(BUDGET_DATE_SELECTED_PARAM, 1);
        else if (last30DaysMenuItem.isSelected())
          book.getRootAccount().setPreference(BUDGET_DATE_SELECTED_PARAM, 2);
        else if (last365DaysMenuItem.isSelected())
          book.getRootAccount().setPreference(BUDGET_DATE_SELECTED_PARAM, 3);
        else if (ytdMenuItem.isSelected())
          book.getRootAccount().setPreference(BUDGET_DATE_SELECTED_PARAM, 4);
      }
    };

    thisMonthMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "this_month", "this_month", intervalActionListener));
    thisYearMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "this_year", "this_year", intervalActionListener));
    last30DaysMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "last_30_days", "last_30_days", intervalActionListener));
    last365DaysMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "last_365_days", "last_365_days", intervalActionListener));
    ytdMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "year_to_date", "year_to_date", intervalActionListener));

    intervalGroup.add(thisMonthMenuItem);
    intervalGroup.add(thisYearMenuItem);
    intervalGroup.add(last30DaysMenuItem);
    intervalGroup.add(last365DaysMenuItem);
    intervalGroup.add(ytdMenuItem);

    // Without a root account the stored period can't be read, so "this month" is the default.
    Account root = this.book.getRootAccount();

    if (root == null) {
      thisMonthMenuItem.setSelected(true);
    } else {
      int savedPeriod = root.getPreferenceInt(BUDGET_DATE_SELECTED_PARAM, 0);

      // Any stored value outside 0 to 4, for example 7, falls back to "this month".
      switch (savedPeriod) {
        case 0: thisMonthMenuItem.setSelected(true); break;
        case 1: thisYearMenuItem.setSelected(true); break;
        case 2: last30DaysMenuItem.setSelected(true); break;
        case 3: last365DaysMenuItem.setSelected(true); break;
        case 4: ytdMenuItem.setSelected(true); break;
        default:
          thisMonthMenuItem.setSelected(true); break;
      }
    }

    Font labelFont = MDFonts.getSingleton().mini;

    incAmtLabel.setFont(labelFont);
    expAmtLabel.setFont(labelFont);
    incLabel.setFont(labelFont);
    expLabel.setFont(labelFont);

    budgets = this.book.getBudgets();

    // A budget UUID kept in local storage takes precedence; the root account's key parameter is
    // consulted only when no ID was stored.
    String budgetID = this.book.getLocalStorage().getString("sel_iyf_bdgt_id", null);

    if (budgetID != null)
      selectedBudget = budgets.getBudgetWithID(budgetID);
    else {
      String budgetKey = (root == null ? null : root.getParameter("sel_iyf_bdgt", null));

      if (budgetKey != null)
        selectedBudget = budgets.getBudgetWithKey(budgetKey);
    }

    add(budgetLabel, BorderLayout.WEST);
    add(graphPanel, BorderLayout.CENTER);

    // Grid layout: column 0 is a strut, column 1 holds the titles, column 2 the meter spanning
    // both rows, and column 3 the amounts. Row 0 is expenses and row 1 is income, matching the
    // meter's top and bottom bars.
    graphPanel.add(Box.createHorizontalStrut(16),     GridC.getc(0, 0));

    graphPanel.add(expLabel,      GridC.getc(1, 0).wy(1).east());
    graphPanel.add(incLabel,      GridC.getc(1, 1).wy(1).east());

    graphPanel.add(meterComp,      GridC.getc(2, 0).rowspan(2).wxy(1, 1).fillboth());

    graphPanel.add(expAmtLabel,      GridC.getc(3, 0).wy(1).east());
    graphPanel.add(incAmtLabel,      GridC.getc(3, 1).wy(1).east());

    MouseAdapter optionPopper = new MouseAdapter() {
      public void mouseReleased(MouseEvent evt) {
        togglePopup();
      }
    };
    // Each release on the budget label builds a new selection popup.
    budgetLabel.addMouseListener(optionPopper);

    budgetTableModel = new AbstractTableModel() {

      @Override
      public int getRowCount() {
        // One row per budget item detail; an empty table while no results exist.
        return (_budgetResults == null ? 0 : _budgetResults.getItemList().size());
      }

      @Override
      public int getColumnCount() {
        return 4;
      }

      @Override
      public String getColumnName(int col) {
        if (col == NAME_COLUMN) {
          return mdGUI.getStr("category");
        } else if (col == BDGT_AMT_COLUMN) {
          return mdGUI.getStr("bdgt_amt");
        } else if (col == BDGT_ACTUAL_COLUMN) {
          return mdGUI.getStr("bdgt_actual");
        } else if (col == BDGT_DIFF_COLUMN) {
          return mdGUI.getStr("bdgt_diff");
        } else {
          return "";
        }
      }

      @Override
      public Object getValueAt(int row, int col) {
        try {
          if (_budgetResults == null || _budgetResults.getItemList().isEmpty())
            return "";

          BudgetItemDetail detail = _budgetResults.getItemList().get(row);

          if (col == NAME_COLUMN) {
            return getBudgetItemName(detail);
          } else if (col == BDGT_AMT_COLUMN) {
            // Every amount column uses index 0 of the detail's values and is formatted in the base
            // currency.
            return baseCurr.formatFancy(detail.getBudgeted(0), dec);
          } else if (col == BDGT_ACTUAL_COLUMN) {
            return baseCurr.formatFancy(detail.getActual(0), dec);
          } else if (col == BDGT_DIFF_COLUMN) {
            return baseCurr.formatFancy(detail.getDiff(0), dec);
          } else {
            return "?";
          }

        } catch (Exception e) {
          // Any exception while reading a cell is logged and the cell shows "?" rather than
          // letting the exception reach table painting.
          System.err.println("Error in budget detail table model: " + e);
          return "?";
        }
      }
    };

    int colIdx = 0;
    TableColumn col;

    // Each TableColumn's model index is the index assigned inline here. The widths 50 and 10 are
    // only starting values; setDetailTableColumnSizes replaces them before every popup.
    columnModel.addColumn(col = new TableColumn((NAME_COLUMN = colIdx++), 50, defaultRenderer, null));
    col.setHeaderValue(mdGUI.getStr("category"));

    columnModel.addColumn(col = new TableColumn((BDGT_AMT_COLUMN = colIdx++), 10, amtRenderer, null));
    col.setHeaderValue(mdGUI.getStr("bdgt_amt"));

    columnModel.addColumn(col = new TableColumn((BDGT_ACTUAL_COLUMN = colIdx++), 10, amtRenderer, null));
    col.setHeaderValue(mdGUI.getStr("bdgt_actual"));

    columnModel.addColumn(col = new TableColumn((BDGT_DIFF_COLUMN = colIdx++), 10, diffRenderer, null));
    col.setHeaderValue(mdGUI.getStr("bdgt_diff"));

    detailTable = new JTable(budgetTableModel);
    // Setting this column model after construction swaps the table's auto-created columns for
    // these four with their custom renderers.
    detailTable.setColumnModel(columnModel);
    detailTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
    detailTable.setRowHeight(30);

    detailTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));

    MouseAdapter detailPopper = new MouseAdapter() {
      public void mouseReleased(MouseEvent evt) {
        showDetailPopup();
      }
    };

    // A release anywhere on the meter area opens the detail popup.
    graphPanel.addMouseListener(detailPopper);

    // Sets the label text and queues the first calculation; preferencesUpdated then applies the
    // theme colors.
    budgetSelected();
    preferencesUpdated();
  }

  /**
   * A detail with no category is shown with the localized "any category" text.
   */
  private String getBudgetItemName(BudgetItemDetail detail) {
    if (detail.getCategory() == null)
      return mdGUI.getStr("any_category");

    return detail.getCategory().getFullAccountName();
  }

  /**
   * Builds a new popup each time. It lists the budgets sorted by name, adds a separator only if at
   * least one budget exists, then adds the five shared period items and an entry that opens the
   * budget tool. The popup opens just below the label.
   */
  private void togglePopup() {
    JPopupMenu popup = new JPopupMenu();
    boolean hasBudgets = false;

    ArrayList<Budget> allBudgets = new ArrayList<Budget>(budgets.getAllBudgets());
    allBudgets.sort(Comparator.comparing(Budget::getName));

    for (Budget b : allBudgets) {
      popup.add(new JMenuItem(new SelectBudgetAction(b)));
      hasBudgets = true;
    }

    if (hasBudgets)
      popup.addSeparator();

    thisMonthMenuItem.updateUI();

    popup.add(thisMonthMenuItem);
    popup.add(thisYearMenuItem);
    popup.add(last30DaysMenuItem);
    popup.add(last365DaysMenuItem);
    popup.add(ytdMenuItem);

    popup.addSeparator();

    popup.add(new MDAction(mdGUI, "budgets...", "budgets...", null) {

      public void actionPerformed(ActionEvent evt) {
        mdGUI.showBudgetTool();
      }
    });

    popup.show(budgetLabel, 0, budgetLabel.getHeight());
  }

  private void showDetailPopup() {
    // With no results yet, a refresh is requested; the popup opens only when results with at least
    // one item are present at the next check.
    if (_budgetResults == null)
      recalculate();

    if (_budgetResults == null || _budgetResults.getItemList().isEmpty())
      return;

    budgetTableModel.fireTableDataChanged();

    setDetailTableColumnSizes();

    JScrollPane detailScrollPane = new JScrollPane(detailTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
      ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

    detailScrollPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4,  4));

    // The table's own height does not include its header, so the header height is added to size
    // the scroll pane.
    Dimension dim = detailTable.getPreferredSize();

    dim.height += detailTable.getTableHeader().getPreferredSize().height;

    int maxWidth = graphPanel.getWidth();
    JRootPane topLevel = SwingUtil.getRootPane(this);
    int rootHeight = (topLevel != null ? (topLevel.getHeight() / 2) : 500);
    // Height is capped at the larger of 500 and half the root pane's height, then 8 is added.
    // Example: root 1200 gives a cap of 600, so a table of 700 becomes 608.
    int maxHeight = Math.max(500, rootHeight);

    dim.height = Math.min(maxHeight, dim.height) + 8;

    int scrollWidth = UIManager.getInt("ScrollBar.width");
    // Width is the table width plus the scroll bar width, capped at the panel width, plus 20, and
    // never less than the panel width. Example: panel 300 and table 250 with a 15-pixel bar give
    // min(300, 265) + 20 = 285, then max(300, 285) = 300.
    dim.width = Math.min(maxWidth, dim.width + scrollWidth) + 20;
    dim.width = Math.max(graphPanel.getWidth(), dim.width);

    detailScrollPane.setPreferredSize(dim);

    Popover popover = new Popover(mdGUI, AwtUtil.getWindow(this), detailScrollPane);
    popover.showFromComponent(Popover.Type.WINDOW, graphPanel, null);
  }

  /**
   * Fits the name column to the widest category name or column title. The three amount columns
   * share one width, set by the largest absolute actual or budgeted amount. Nothing changes if the
   * font, the metrics or this panel's graphics are unavailable.
   */
  private void setDetailTableColumnSizes() {
    if (_budgetResults == null)
      return;

    Font font = defaultRenderer.getFont();
    if (font == null)
      return;

    FontMetrics fm = defaultRenderer.getFontMetrics(font);
    if (fm == null)
      return;

    Graphics graphics = getGraphics();
    if (graphics == null)
      return;

    if (headerTitleWidth < 0)
      headerTitleWidth = getHeaderTitleWidth(fm, graphics);

    int maxWidth = headerTitleWidth;
    long maxAmount = 0;

    for (BudgetItemDetail detail : _budgetResults.getItemList()) {
      String name = getBudgetItemName(detail);

      // Items with a blank name are skipped entirely, so their amounts are not measured either.
      if (StringUtils.isBlank(name))
        continue;

      maxWidth = Math.max(getColumnStringWidth(fm, graphics, name), maxWidth);

      maxAmount = Math.max(Math.abs(detail.getActual(0)), maxAmount);
      maxAmount = Math.max(Math.abs(detail.getBudgeted(0)), maxAmount);
    }

    columnModel.getColumn(NAME_COLUMN).setPreferredWidth(maxWidth);

    // The negative of the largest magnitude is formatted so that the measured width leaves room
    // for a minus sign. The diff column is not scanned and reuses this width.
    String largestAmount = baseCurr.formatFancy(-maxAmount, dec);
    int amountWidth = Math.max(headerTitleWidth,
      getColumnStringWidth(fm,graphics,largestAmount));

    columnModel.getColumn(BDGT_AMT_COLUMN).setPreferredWidth(amountWidth);
    columnModel.getColumn(BDGT_ACTUAL_COLUMN).setPreferredWidth(amountWidth);
    columnModel.getColumn(BDGT_DIFF_COLUMN).setPreferredWidth(amountWidth);
  }

  /**
   * Widest of the four localized column titles, each with padding added.
   */
  private int getHeaderTitleWidth(FontMetrics fm, Graphics graphics) {
    int maxWidth = getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(BDGT_AMT_COLUMN));

    maxWidth = Math.max(maxWidth, getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(BDGT_ACTUAL_COLUMN)));
    maxWidth = Math.max(maxWidth, getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(BDGT_DIFF_COLUMN)));
    maxWidth = Math.max(maxWidth, getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(NAME_COLUMN)));

    return maxWidth;
  }

  private static int getColumnStringWidth(FontMetrics fm, Graphics graphics,
                                          String text) {
    double width = fm.getStringBounds(text, graphics).getWidth();

    // Rounds up and adds 8 pixels of padding; for example, 41.2 becomes 50.
    return ((int)Math.ceil(width) + 8);
  }

  /**
   * A chosen budget's UUID is put in local storage and saved at once, so that the constructor
   * restores it. With no budget, the stored ID is left as it was.
   */
  private void budgetSelected() {
    Budget b = selectedBudget;

    budgetLabel.setText(b == null ? mdGUI.getStr("no_bdgt_selected") : b.getName());

    if (b != null) {
      book.getLocalStorage().put("sel_iyf_bdgt_id", b.getUUID());
      book.getLocalStorage().save();
    }

    recalculate();
  }

  /**
   * One action per budget in the popup, labeled with the budget's name.
   */
  public class SelectBudgetAction extends AbstractAction {
    Budget budget;

    SelectBudgetAction(Budget b) {
      budget = b;
      putValue(AbstractAction.NAME, b.getName());
    }

    public void actionPerformed(ActionEvent evt) {
      selectedBudget = budget;
      budgetSelected();
    }
  }

  /**
   * Calls that repeat the current state do nothing. Activating registers both listeners and
   * refreshes, so changes made while inactive show up. Deactivating removes the listeners, so
   * events no longer trigger refreshes.
   */
  public void setActive(boolean isActive) {
    if (isActive == this.isActive)
      return;

    if (isActive) {
      book.addAccountListener(this);
      budgets.addListener(this);
      recalculate();
    } else {
      book.removeAccountListener(this);
      budgets.removeListener(this);
    }

    this.isActive = isActive;
  }

  /**
   * The JPanel constructor calls updateUI before mdGUI is set, so the null check skips that call.
   * Later look-and-feel changes reapply the colors on the event thread after the UI update.
   */
  public void updateUI() {
    super.updateUI();

    if (mdGUI != null) {
      SwingUtilities.invokeLater(this::preferencesUpdated);
    }
  }

  /**
   * Reapplies the theme's foreground colors and the icon tint, and clears the cached title width
   * so that it is measured again before the next popup.
   */
  public void preferencesUpdated() {
    MDColors colors = MDColors.getSingleton();

    budgetLabel.setForeground(colors.defaultTextForeground);

    budgetLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector.png", colors.defaultTextForeground));

    incAmtLabel.setForeground(colors.defaultTextForeground);
    expAmtLabel.setForeground(colors.defaultTextForeground);

    incLabel.setForeground(colors.defaultTextForeground);
    expLabel.setForeground(colors.defaultTextForeground);

    headerTitleWidth = -1;
  }
    
  //
  // AccountListener
  //

  public void accountModified(Account acct) { }

  /**
   * Any balance change triggers a recalculation; the other account events are ignored.
   */
  public void accountBalanceChanged(Account acct) {
    recalculate();
  }

  public void accountDeleted(Account parent, Account acct) { }

  public void accountAdded(Account parent, Account acct) { }
    
  //
  // BudgetListener stuff
  //

  public void budgetListModified(BudgetList list) {
    // Every budget-list event recalculates, even one about a budget other than the selected one.
    recalculate();
  }

  public void budgetAdded(Budget bdgt) {
    recalculate();
  }

  public void budgetRemoved(Budget bdgt) {
    recalculate();
  }

  public void budgetModified(Budget bdgt) {
    recalculate();
  }

  /**
   * recalculate only queues a refresh on this refresher; reallyRefresh does the work.
   */
  private CollapsibleRefresher refresher = new CollapsibleRefresher(this::reallyRefresh);

  void recalculate() {
    refresher.enqueueRefresh();
  }

  /**
   * Works out the period from today's date. This month and this year span their first to last day;
   * the last 30 or 365 days end today, with incrementDate moving back that many days; year to date
   * runs from January's first day to today. If no item is selected, both dates stay today.
   */
  void reallyRefresh() {
    synchronized (calculationLock) {
      _budgetResults = null;
      Budget b = selectedBudget;

      if (b != null) {
        int today = Util.getStrippedDateInt();

        int startDate = today;
        int endDate = today;

        if (thisMonthMenuItem.isSelected()) {
          startDate = Util.firstDayInMonth(today);
          endDate = Util.lastDayInMonth(today);
        } else if (thisYearMenuItem.isSelected()) {
          startDate = Util.firstDayInYear(today);
          endDate = Util.lastDayInYear(today);
        } else if (last30DaysMenuItem.isSelected()) {
          startDate = Util.incrementDate(today, 0, 0, -30);
          endDate = today;
        } else if (last365DaysMenuItem.isSelected()) {
          startDate = Util.incrementDate(today, 0, 0, -365);
          endDate = today;
        } else if (ytdMenuItem.isSelected()) {
          startDate = Util.firstDayInYear(today);
          endDate = today;
        }

        // Both flags passed to calculate are false.
        _budgetResults = b.calculate(startDate, endDate, false, false);

        // The base currency and decimal character are reread on each refresh, so setting changes
        // appear without rebuilding the panel.
        baseCurr = book.getCurrencies().getBaseType();

        dec = mdGUI.getPreferences().getDecimalChar();

        // The top label shows expenses and the bottom label income, matching the two bars.
        expAmtLabel.setText(baseCurr.formatFancy(_budgetResults.getActualExpenses(0), dec));
        incAmtLabel.setText(baseCurr.formatFancy(_budgetResults.getActualIncome(0), dec));
      }
    }

    // Repaint is requested outside the lock; paint takes the lock again to read the results.
    repaint();
  }

  /**
   * Draws an expense bar above an income bar, both scaled to the results' shared maximum, and
   * marks each against its budgeted amount.
   */
  class BudgetMeterComponent extends JComponent {
    
    public void paint(Graphics g) {
      Graphics2D g2 = (g instanceof Graphics2D ? (Graphics2D) g : null);

      int width = getWidth();
      int height = getHeight();
      int halfHeight = height / 2;
      // Each bar is one pixel shorter than half the height. The expense bar fills the top half
      // down to the midline, and the income bar starts at the midline.
      int barHeight = halfHeight - 1;

      if (g2 != null) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      }

      if (font == null) {
        Font oldFont = g.getFont();
        // Size is the smaller of 12 and halfHeight - 1; a height of 20 gives 9.
        font = new Font(oldFont.getName(), Font.PLAIN,
                        Math.min(12, halfHeight - 1));
      }

      g.setFont(font);

      int strWidth = 4;

      // Bars start 4 pixels in from the left edge, and 7 pixels are kept free on the right.
      width -= 7;

      MDColors colors = MDColors.getSingleton();

      synchronized (calculationLock) {
        long maxValue = (_budgetResults != null ? _budgetResults.getMaxValue(0) : 0);

        int graphWidth = width - strWidth;

        // Too narrow a meter, under 10 pixels of graph width, draws nothing.
        if (graphWidth < 10)
          return;

        // Pixels per unit of amount. Example: graphWidth 200 and a maximum of 10000 give 0.02, so
        // 5000 of expenses draws 100 pixels.
        float graphRatio = ((float) graphWidth) / maxValue;

        // real data
        int actualExpX = (_budgetResults != null ? Math.round(_budgetResults.getActualExpenses(0) * graphRatio) : 0);
        // The income width is clamped at 0, so negative income draws no bar.
        int actualIncX = (_budgetResults != null ? Math.max(0, Math.round(_budgetResults.getActualIncome(0) * graphRatio)) : 0);

        // budgeted data
        int budExpX = (_budgetResults != null ? Math.round(_budgetResults.getBudgetedExpenses(0) * graphRatio) : 0);
        int budIncX = (_budgetResults != null ? Math.round(_budgetResults.getBudgetedIncome(0) * graphRatio) : 0);

        // draw bars
        g.setColor(colors.expenseIconTint);
        g.fillRect(strWidth, halfHeight - barHeight, actualExpX, barHeight);

        g.setColor(colors.incomeIconTint);
        g.fillRect(strWidth, halfHeight, actualIncX, barHeight);

        // draw lines of original budget values
        int overExpX = actualExpX - budExpX;

        if (_budgetResults != null && _budgetResults.getBudgetedExpenses(0) != 0L) {
          if (overExpX > 0) {
            g2.setPaint(mdGUI.getColors().budgetGraphWarning);
            drawHashOverArea(g2, strWidth+budExpX, halfHeight - barHeight, overExpX, barHeight);
          } else if (overExpX < 0) {
            g.setColor(colors.secondaryTextFG);
            g.drawLine(strWidth + budExpX, halfHeight - barHeight, strWidth + budExpX, halfHeight);
          }
        }

        // For income the shortfall is hatched, from the bar's end up to the budget mark; income
        // above the budget draws a marker at the budgeted spot instead.
        int underIncX = budIncX - actualIncX;

        if (_budgetResults != null && _budgetResults.getBudgetedIncome(0) != 0L) {
          if (underIncX > 0) {
            g2.setPaint(mdGUI.getColors().budgetGraphWarning);
            drawHashOverArea(g2, strWidth+actualIncX, halfHeight, underIncX, barHeight);
          } else if (underIncX < 0) {
            g.setColor(colors.secondaryTextFG);
            g.drawLine(strWidth + budIncX, halfHeight, strWidth + budIncX, halfHeight + barHeight);
          }
        }
      }
    }
  }

  /**
   * Outlines the area and fills it with slanted stripes, clipped to the area; the caller's clip is
   * restored afterward.
   */
  private static void drawHashOverArea(Graphics2D g, int x, int y, int width,
                                       int height) {
    int slashW = 4;
    // Each stripe is a parallelogram 4 pixels wide that leans right by two thirds of the height;
    // stripes repeat every 8 pixels.
    int slashShift = height * 2 / 3;

    int xpoints[] = {x, x+slashW, x+slashShift+slashW, x+slashShift, x };
    int ypoints[] = {y, y,        y+height,            y+height,     y+0 };

    Shape prevClip = g.getClip();

    g.clipRect(x, y, width, height);

    double slashIncrement = slashW * 2;

    g.draw(new Rectangle2D.Double(x - 2, y, width + 1.5, height-.5));

    for (int i = 0; i < xpoints.length; i++) {
      // Starting one full height to the left makes the leaning stripes reach the area's left edge.
      // The loop ends once a stripe's top-left corner passes the right edge.
      xpoints[i] -= height;
    }

    while (xpoints[0] <= x + width) {
      g.fillPolygon(xpoints, ypoints, 4);

      for (int i = 0; i < xpoints.length; i++)
        xpoints[i] += slashIncrement;
    }

    g.setClip(prevClip);
  }

  /**
   * Colors diff values below zero with the negative-balance color on unselected rows, reading the
   * row's detail straight from the current results.
   */
  private class DiffRenderer extends DefaultTableCellRenderer {
    public Component getTableCellRendererComponent(JTable table, Object value,
                                                   boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel result = (JLabel)super.getTableCellRendererComponent(table, value,
        isSelected, hasFocus, row, column);

      if (!isSelected && column == BDGT_DIFF_COLUMN) {
        MDColors colors = MDColors.getSingleton();
        BudgetItemDetail detail = _budgetResults.getItemList().get(row);

        result.setForeground(detail.getDiff(0) < 0 ? colors.negativeBalFG : colors.defaultTextForeground);
      }

      return result;
    }
  }

  /**
   * The dashboard shows this panel itself.
   */
  public JComponent getComponent() {
    return this;
  }
}
