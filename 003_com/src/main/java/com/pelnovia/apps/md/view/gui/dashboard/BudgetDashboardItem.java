/*
 * Shows how actual income and expenses compare with a chosen budget over a chosen interval, as two
 * horizontal bars, with a popup table of per-category detail. The constructor builds the labels,
 * the meter, the interval menu items and the table model. It restores the chosen budget and
 * interval from the book's local storage and root account preferences, then selects the budget.
 * Menu actions, activation and the account and budget listener callbacks all call recalculate,
 * which only enqueues work on a CollapsibleRefresher. The refresh, reallyRefresh, computes the
 * date range and stores the results in _budgetResults under calculationLock; the meter, the table
 * model and the renderers all read that shared field.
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
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Popover;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.SwingUtil;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.util.Collections;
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
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * A dashboard item that displays actual income and expenses against the selected budget
 */
public class BudgetDashboardItem extends JPanel implements DashboardItem, AccountListener, BudgetListener {
  /**
   * Source of localized strings, colors, images and preferences; it is also the guard in updateUI
   * that tells whether construction has finished.
   */
  private PelnoviaGUI mdGUI;
  /**
   * Cached for the table model's formatting and refreshed on every reallyRefresh, together with
   * dec.
   */
  private CurrencyType baseCurr;
  private AccountBook book;
  private BudgetList budgets;
  private Budget selectedBudget;
  /**
   * True only while this item is registered as an account and budget listener; setActive compares
   * against it.
   */
  private boolean isActive = false;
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

  /**
   * Built lazily on the first paint and then reused for later paints.
   */
  private Font font = null;
  private Color lineColor = MDColors.getSingleton().defaultTextForeground;

  /**
   * Guards _budgetResults so that painting never reads it halfway through a refresh.
   */
  private final Object calculationLock = new Object();
  /**
   * Null before the first calculation, while a refresh is running, and whenever no budget is
   * selected.
   */
  private Budget.CalculationResults _budgetResults = null;

  private Color expenseColor;
  private Color incomeColor;

  private final DefaultTableCellRenderer amtRenderer = new DefaultTableCellRenderer();
  private final DefaultTableCellRenderer diffRenderer = new DiffRenderer();
  private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

  private final DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
  private AbstractTableModel budgetTableModel;
  private JTable detailTable;
  /**
   * These start at -1 and get 0 to 3 when the columns are added in the constructor; until then
   * getColumnName matches no column and returns an empty string.
   */
  private int NAME_COLUMN = -1;
  private int BDGT_AMT_COLUMN = -1;
  private int BDGT_ACTUAL_COLUMN = -1;
  private int BDGT_DIFF_COLUMN = -1;
  /**
   * A value of -1 means the header titles are not measured yet; preferencesUpdated resets it so
   * new fonts are measured again.
   */
  private int headerTitleWidth = -1;

  public BudgetDashboardItem(PelnoviaGUI theGUI, AccountBook book) {
    super(new BorderLayout());
    mdGUI = theGUI;
    this.book = book;
    baseCurr = this.book.getCurrencies().getBaseType();
    this.dec = mdGUI.getPreferences().getDecimalChar();

    graphPanel = new JPanel(new GridBagLayout());
    graphPanel.setOpaque(false);
    // Vertical padding of 8 pixels above and below the meter; there is none at the sides.
    graphPanel.setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));
    setOpaque(false);
    budgetLabel = new JLabel(" ");

    // The selector glyph is tinted with the default text color, so the label itself works as the
    // menu button.
    budgetLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector.png",
                                                           mdGUI.getColors().defaultTextForeground));
    budgetLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
    meterComp = new BudgetMeterComponent();
    incAmtLabel = fixLabel(new JLabel(" ", SwingConstants.RIGHT));
    expAmtLabel = fixLabel(new JLabel(" ", SwingConstants.RIGHT));
    incLabel = fixLabel(new JLabel(mdGUI.getStr("graph_income"), SwingConstants.RIGHT));
    expLabel = fixLabel(new JLabel(mdGUI.getStr("graph_expenses"), SwingConstants.RIGHT));
    amtRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
    diffRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

    ButtonGroup intervalGroup = new ButtonGroup();
    // Shared by all four interval items; it stores the index of the selected item (0 to 3) in the
    // root account preference that the switch below reads back.
    ActionListener intervalActionListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        // This only enqueues a refresh, so it is fine to call it before the preference is written.
        recalculate();
        if(thisMonthMenuItem.isSelected()) {
          book.getRootAccount().setPreference("sel_iyf_bdgt_int", 0);
        }
        else if(thisYearMenuItem.isSelected()) {
          book.getRootAccount().setPreference("sel_iyf_bdgt_int", 1);
        }
        else if(last30DaysMenuItem.isSelected()) {
          book.getRootAccount().setPreference("sel_iyf_bdgt_int", 2);
        }
        else if(last365DaysMenuItem.isSelected()) {
          book.getRootAccount().setPreference("sel_iyf_bdgt_int", 3);
        }
      }
    };
    thisMonthMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "this_month", "this_month", intervalActionListener));
    thisYearMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "this_year", "this_year", intervalActionListener));
    last30DaysMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "last_30_days", "last_30_days", intervalActionListener));
    last365DaysMenuItem = new JRadioButtonMenuItem(new MDAction(mdGUI, "last_365_days", "last_365_days", intervalActionListener));
    // The ButtonGroup keeps exactly one interval selected, and reallyRefresh relies on this when
    // it tests the items in order.
    intervalGroup.add(thisMonthMenuItem);
    intervalGroup.add(thisYearMenuItem);
    intervalGroup.add(last30DaysMenuItem);
    intervalGroup.add(last365DaysMenuItem);

    Account root = this.book.getRootAccount();
    // With no root account there is nowhere to read the preference from, so this month is the
    // default.
    if(root == null) {
      thisMonthMenuItem.setSelected(true);
    }
    else {
      // Any stored value other than 1, 2 or 3, including the default 0, selects this month.
      switch(root.getPreferenceInt("sel_iyf_bdgt_int", 0)) {

        case 1:
          thisYearMenuItem.setSelected(true);
          break;

        case 2:
          last30DaysMenuItem.setSelected(true);
          break;

        case 3:
          last365DaysMenuItem.setSelected(true);
          break;

        default:
          thisMonthMenuItem.setSelected(true);
          break;
      }
    }

    // All four text labels get the same font, 2 points smaller than the default label font.
    Font labelFont = incAmtLabel.getFont();
    labelFont = new Font(labelFont.getName(), labelFont.getStyle(),
                         labelFont.getSize() - 2);
    incAmtLabel.setFont(labelFont);
    expAmtLabel.setFont(labelFont);
    incLabel.setFont(labelFont);
    expLabel.setFont(labelFont);

    budgets = this.book.getBudgets();
    // A budget ID saved in local storage takes priority over the older key parameter on the root
    // account; if neither resolves, selectedBudget stays null and the label shows the no-budget
    // text.
    String budgetID = this.book.getLocalStorage().getString("sel_iyf_bdgt_id", null);
    if(budgetID != null) {
      selectedBudget = budgets.getBudgetWithID(budgetID);
    }
    else {
      String budgetKey = root == null ? null : root.getParameter("sel_iyf_bdgt", null);
      if(budgetKey != null) {
        selectedBudget = budgets.getBudgetWithKey(budgetKey);
      }
    }

    add(budgetLabel, BorderLayout.WEST);
    add(graphPanel, BorderLayout.CENTER);
    // Grid: column 0 holds a 16 px strut, column 1 the titles (expenses in row 0, income in row
    // 1), column 2 the meter spanning both rows and taking all extra space, and column 3 the
    // amounts.
    graphPanel.add(Box.createHorizontalStrut(16), GridC.getc(0, 0));
    graphPanel.add(expLabel, GridC.getc(1, 0).wy(1).east());
    graphPanel.add(incLabel, GridC.getc(1, 1).wy(1).east());
    graphPanel.add(meterComp, GridC.getc(2, 0).rowspan(2).wxy(1,1).fillboth());
    graphPanel.add(expAmtLabel, GridC.getc(3, 0).wy(1).east());
    graphPanel.add(incAmtLabel, GridC.getc(3, 1).wy(1).east());
    // menu stuff
    MouseAdapter optionPopper = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent evt) {
        togglePopup();
      }
    };
    budgetLabel.addMouseListener(optionPopper);

    // Rows come straight from _budgetResults, so the table is empty until a calculation exists and
    // shows new data only after fireTableDataChanged.
    budgetTableModel = new AbstractTableModel() {
      @Override
      public int getRowCount() {
        return _budgetResults != null ? _budgetResults.getItemList().size() : 0;
      }

      @Override
      public int getColumnCount() {
        return 4;
      }

      public String getColumnName(int col) {
        if(col == NAME_COLUMN) {
          return mdGUI.getStr("category");
        }
        if(col == BDGT_AMT_COLUMN) {
          return mdGUI.getStr("bdgt_amt");
        }
        if(col == BDGT_ACTUAL_COLUMN) {
          return mdGUI.getStr("bdgt_actual");
        }
        if(col == BDGT_DIFF_COLUMN) {
          return mdGUI.getStr("bdgt_diff");
        }
        return "";
      }

      @Override
      public Object getValueAt(int row, int col) {
        try {
          if(_budgetResults == null || _budgetResults.getItemList().isEmpty()) {
            return "";
          }
          // Rows map one to one onto the result's item list in its own order; there is no sorting.
          BudgetItemDetail detail = (BudgetItemDetail) _budgetResults.getItemList().get(row);
          if(col == NAME_COLUMN) {
            return getBudgetItemName(detail);
          }
          if(col == BDGT_AMT_COLUMN) {
            // The same index 0 is passed to every amount accessor here, in the meter and in the
            // renderers.
            return baseCurr.formatFancy(detail.getBudgeted(0), dec);
          }
          if(col == BDGT_ACTUAL_COLUMN) {
            return baseCurr.formatFancy(detail.getActual(0), dec);
          }
          if(col == BDGT_DIFF_COLUMN) {
            return baseCurr.formatFancy(detail.getDiff(0), dec);
          }
          return "?";
        }
        catch(Exception e) {
          // Any failure only logs and shows "?" in the cell, so one bad row cannot stop the table
          // from painting.
          System.err.println("Error in budget detail table model: " + e);
          return "?";
        }
      }
    };
    TableColumn col;

    // colIdx gives 0, 1, 2 and 3 to the name, budget, actual and diff columns in that order; the
    // widths 50 and 10 are placeholders that setDetailTableColumnSizes replaces.
    int colIdx = 0;
    columnModel.addColumn(col = new TableColumn(NAME_COLUMN = colIdx++, 50, defaultRenderer, null));
    col.setHeaderValue(mdGUI.getStr("category"));
    columnModel.addColumn(col = new TableColumn(BDGT_AMT_COLUMN = colIdx++, 10, amtRenderer, null));
    col.setHeaderValue(mdGUI.getStr("bdgt_amt"));
    columnModel.addColumn(col = new TableColumn(BDGT_ACTUAL_COLUMN = colIdx++, 10, amtRenderer, null));
    col.setHeaderValue(mdGUI.getStr("bdgt_actual"));
    columnModel.addColumn(col = new TableColumn(BDGT_DIFF_COLUMN = colIdx, 10, diffRenderer, null));
    col.setHeaderValue(mdGUI.getStr("bdgt_diff"));

    detailTable = new JTable(budgetTableModel);
    // Swapping in the prebuilt column model means the custom renderers and header values are used
    // instead of auto-created columns.
    detailTable.setColumnModel(columnModel);
    detailTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
    detailTable.setRowHeight(30);
    detailTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
    // A click anywhere on the meter area opens the detail popover.
    MouseAdapter detailPopper = new MouseAdapter() {
      public void mouseClicked(MouseEvent evt) {
        showDetailPopup();
      }
    };
    graphPanel.addMouseListener(detailPopper);

    // preferencesUpdated sets detailTable's border, so it must run after the table exists;
    // budgetSelected sets the label and enqueues the first calculation.
    budgetSelected();
    preferencesUpdated();
  }

  /**
   * A detail with no category is shown under the localized any-category text.
   */
  private String getBudgetItemName(BudgetItemDetail detail) {
    if(detail.getCategory() == null) {
      return mdGUI.getStr("any_category");
    }
    return detail.getCategory().getFullAccountName();
  }

  private JLabel fixLabel(JLabel label) {
    label.setBorder(null);
    return label;
  }

  /**
   * One popup is reused; each time it opens it is emptied and rebuilt, so newly added or renamed
   * budgets always appear.
   */
  JPopupMenu optionPopup = null;
  private void togglePopup() {
    if(optionPopup == null) {
      optionPopup = new JPopupMenu();
    }
    else {
      optionPopup.removeAll();
    }
    JPopupMenu popup = optionPopup;
    boolean hasBudgets = false;
    // Budgets are copied into a new list and sorted by name with String.compareTo, which is
    // case-sensitive, so the menu order never changes the budget list itself.
    ArrayList<Budget> allBudgets = new ArrayList<>(budgets.getAllBudgets());
    Collections.sort(allBudgets, new Comparator<Budget>() {
      @Override
      public int compare(Budget o1, Budget o2) {
        return o1.getName().compareTo(o2.getName());
      }
    });
    for(Budget b : allBudgets) {
      popup.add(new JMenuItem(new SelectBudgetAction(b)));
      hasBudgets = true;
    }
    // The separator is added only when at least one budget item sits above it.
    if(hasBudgets) {
      popup.addSeparator();
    }
    // The same radio item instances are added each time, so the current interval selection carries
    // over between openings.
    popup.add(thisMonthMenuItem);
    popup.add(thisYearMenuItem);
    popup.add(last30DaysMenuItem);
    popup.add(last365DaysMenuItem);
    popup.addSeparator();
    popup.add(new MDAction(mdGUI, "budgets...", "budgets...", null) {
      @Override
      public void actionPerformed(ActionEvent evt) {
        mdGUI.showBudgetTool();
      }
    });
    // The menu opens directly below the budget label.
    popup.show(budgetLabel, 0, budgetLabel.getHeight());
  }

  /**
   * The popover is shown only when a calculation exists and has at least one item.
   */
  private void showDetailPopup() {
    if(_budgetResults == null) {
      recalculate();
    }
    if(_budgetResults == null || _budgetResults.getItemList().isEmpty()) {
      return;
    }
    // The table is reloaded from the current results before measuring, so the column widths and
    // preferred size match what will be shown.
    budgetTableModel.fireTableDataChanged();
    setDetailTableColumnSizes();
    JScrollPane detailScrollPane = new JScrollPane(detailTable, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    detailScrollPane.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

    // Example: a table of 400x200, a 25 px header, a 900 px root pane (so 450), a 300 px graph
    // panel and a 15 px scroll bar give a height of min(500, 225) + 8 = 233 and a width of
    // max(300, min(300, 415) + 20) = 320.
    Dimension dim = detailTable.getPreferredSize();
    dim.height += detailTable.getTableHeader().getPreferredSize().height;
    int maxWidth = graphPanel.getWidth();
    JRootPane topLevel = SwingUtil.getRootPane(this);
    // Without a root pane, 500 is used; the height cap is never below 500.
    int rootHeight = topLevel != null ? topLevel.getHeight() / 2 : 500;
    int maxHeight = Math.max(500, rootHeight);
    dim.height = Math.min(maxHeight, dim.height) + 8;
    int scrollWidth = UIManager.getInt("ScrollBar.width");
    dim.width = Math.min(maxWidth, dim.width + scrollWidth) + 20;
    dim.width = Math.max(graphPanel.getWidth(), dim.width);
    detailScrollPane.setPreferredSize(dim);

    Popover popover = new Popover(mdGUI, AwtUtil.getWindow(this), detailScrollPane);
    popover.showFromComponent(Popover.Type.WINDOW, graphPanel, null);
  }

  /**
   * This leaves the previous widths in place when there are no results or no font, metrics or
   * graphics yet, for example before the component is displayed.
   */
  private void setDetailTableColumnSizes() {
    if(_budgetResults == null) {
      return;
    }
    Font font = defaultRenderer.getFont();
    if(font == null) {
      return;
    }
    FontMetrics fm = defaultRenderer.getFontMetrics(font);
    if(fm == null) {
      return;
    }
    Graphics graphics = getGraphics();
    if(graphics == null) {
      return;
    }

    if(headerTitleWidth < 0) {
      headerTitleWidth = getHeaderTitleWidth(fm, graphics);
    }
    int maxWidth = headerTitleWidth;

    // Blank names are skipped for both the name width and the largest amount; diff amounts are not
    // measured.
    long maxAmount = 0;
    for(BudgetItemDetail detail : _budgetResults.getItemList()) {
      String name = getBudgetItemName(detail);
      if(StringUtils.isBlank(name)) {
        continue;
      }
      maxWidth = Math.max(getColumnStringWidth(fm, graphics, name), maxWidth);
      maxAmount = Math.max(Math.abs(detail.getActual(0)), maxAmount);
      maxAmount = Math.max(Math.abs(detail.getBudgeted(0)), maxAmount);
    }
    columnModel.getColumn(NAME_COLUMN).setPreferredWidth(maxWidth);

    // The largest magnitude is formatted as a negative number so the minus sign is counted in the
    // amount width; all three amount columns share that width.
    String largestAmount = baseCurr.formatFancy(-maxAmount, dec);
    int amountWidth = Math.max(headerTitleWidth, getColumnStringWidth(fm, graphics, largestAmount));
    columnModel.getColumn(BDGT_AMT_COLUMN).setPreferredWidth(amountWidth);
    columnModel.getColumn(BDGT_ACTUAL_COLUMN).setPreferredWidth(amountWidth);
    columnModel.getColumn(BDGT_DIFF_COLUMN).setPreferredWidth(amountWidth);
  }

  /**
   * This returns the widest of the four header titles, which is the floor for both the name and
   * the amount widths.
   */
  private int getHeaderTitleWidth(FontMetrics fm, Graphics graphics) {
    int maxWidth = getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(BDGT_AMT_COLUMN));
    maxWidth = Math.max(maxWidth, getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(BDGT_ACTUAL_COLUMN)));
    maxWidth = Math.max(maxWidth, getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(BDGT_DIFF_COLUMN)));
    maxWidth = Math.max(maxWidth, getColumnStringWidth(fm, graphics, budgetTableModel.getColumnName(NAME_COLUMN)));
    return maxWidth;
  }

  /**
   * Example: string bounds of 41.2 px give ceil 42 plus 6 px of padding, which is 48.
   */
  private static int getColumnStringWidth(FontMetrics fm, Graphics graphics, String text) {
    double width = fm.getStringBounds(text, graphics).getWidth();
    return (int) Math.ceil(width) + 6;
  }

  /**
   * Choosing a budget saves its UUID to local storage straight away; with no budget, the stored ID
   * is left as it was.
   */
  private void budgetSelected() {
    Budget b = selectedBudget;
    budgetLabel.setText(b == null ? mdGUI.getStr("no_bdgt_selected") : b.getName());
    if(b != null) {
      book.getLocalStorage().put("sel_iyf_bdgt_id", b.getUUID());
      book.getLocalStorage().save();
    }
    recalculate();
  }

  /**
   * Selects a budget
   */
  public class SelectBudgetAction extends AbstractAction {
    /**
     * The budget that this menu item selects when it fires.
     */
    Budget budget;

    SelectBudgetAction(Budget b) {
      budget = b;
      // The menu item's text is the budget name captured when the popup is built.
      this.putValue(NAME, b.getName());
    }

    public void actionPerformed(ActionEvent evt) {
      selectedBudget = budget;
      budgetSelected();
    }
  }

  /**
   * Listeners are held only while the item is active; calls that repeat the current state return
   * early, so listeners are never added twice.
   */
  @Override
  public void setActive(boolean isActive) {
    if(isActive == this.isActive) {
      return;
    }
    if(isActive) {
      book.addAccountListener(this);
      budgets.addListener(this);
      // Changes made while the item was inactive were not heard, so a refresh is forced on
      // activation.
      recalculate();
    }
    else {
      book.removeAccountListener(this);
      budgets.removeListener(this);
    }
    this.isActive = isActive;
  }

  @Override
  public void updateUI() {
    // JPanel's constructor calls updateUI before mdGUI is assigned, so this guard skips the
    // preference refresh during construction.
    if(mdGUI != null) {
      preferencesUpdated();
    }
    super.updateUI();
  }

  /**
   * This reloads the colors used by the meter and forces the column headers to be measured again.
   */
  public void preferencesUpdated() {
    detailTable.setBorder(BorderFactory.createEmptyBorder());
    lineColor = mdGUI.getColors().secondaryTextFG;

    expenseColor = mdGUI.getColors().expenseIconTint;
    incomeColor = mdGUI.getColors().incomeIconTint;

    headerTitleWidth = -1;
  }

  // ============================================================
  // AccountListener interface
  // ============================================================
  @Override
  public void accountModified(Account account) {
  }

  /**
   * Only balance changes trigger a refresh; account modification, deletion and addition are
   * ignored.
   */
  @Override
  public void accountBalanceChanged(Account account) {
    recalculate();
  }

  @Override
  public void accountDeleted(Account parentAccount, Account deletedAccount) {
  }

  @Override
  public void accountAdded(Account parentAccount, Account newAccount) {
  }

  /**
   * Any change to the budget list or to a budget refreshes the results, even when it is not the
   * selected budget.
   */
  public void budgetListModified(BudgetList blist) {
    recalculate();
  }

  public void budgetAdded(Budget b) {
    recalculate();
  }

  public void budgetRemoved(Budget b) {
    recalculate();
  }

  public void budgetModified(Budget b) {
    recalculate();
  }

  /**
   * Several enqueued refreshes can be collapsed by the refresher into a single call of
   * reallyRefresh.
   */
  private CollapsibleRefresher refresher = new CollapsibleRefresher(this::reallyRefresh);

  void recalculate() {
    refresher.enqueueRefresh();
  }

  /**
   * The results are cleared first, so with no selected budget the meter repaints with nothing to
   * show.
   */
  void reallyRefresh() {
    synchronized(calculationLock) {
      _budgetResults = null;
      Budget b = selectedBudget;
      if(b == null) {
        repaint();
        return;
      }
      // what date range are we interested in?
      int today = Util.getStrippedDateInt();
      // If no interval item were selected, the range would be just today.
      int startDate = today;
      int endDate = today;
      if(thisMonthMenuItem.isSelected()) {
        startDate = Util.firstDayInMonth(today);
        endDate = Util.lastDayInMonth(today);
      }
      else if(thisYearMenuItem.isSelected()) {
        startDate = Util.firstDayInYear(today);
        endDate = Util.lastDayInYear(today);
      }
      else if(last30DaysMenuItem.isSelected()) {
        startDate = Util.incrementDate(today, 0, 0, -30);
        endDate = today;
      }
      else if(last365DaysMenuItem.isSelected()) {
        startDate = Util.incrementDate(today, 0, 0, -365);
        endDate = today;
      }

      // The labels are refreshed inside the lock, after the base currency and decimal character
      // are read again, so later preference changes take effect.
      _budgetResults = b.calculate(startDate, endDate, false, false);
      //save decimal character and base currency
      baseCurr = book.getCurrencies().getBaseType();
      dec = mdGUI.getPreferences().getDecimalChar();
      expAmtLabel.setText(baseCurr.formatFancy(_budgetResults.getActualExpenses(0), dec));
      incAmtLabel.setText(baseCurr.formatFancy(_budgetResults.getActualIncome(0), dec));
    }
    // The repaint happens outside the lock; paint takes the lock itself when it reads the results.
    repaint();
  }


  /**
   * Draws actual expenses in the top half and actual income in the bottom half, scaled so the
   * result's max value fills the graph width, with hatching or a marker line at each budgeted
   * amount.
   */
  class BudgetMeterComponent extends JComponent {
    @Override
    public void paint(Graphics g) {
      Graphics2D g2 = (g instanceof Graphics2D) ? ((Graphics2D) g) : null;
      int width = getWidth();
      int height = getHeight();

      // Example: a height of 41 gives halfHeight 20 and barHeight 19, so the expense bar spans y 1
      // to 20 and the income bar y 20 to 39.
      int halfHeight = height / 2;
      int barHeight = halfHeight - 1;

      if(g2 != null) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      }

      if(font == null) {
        Font oldFont = g.getFont();
        // The size is capped at 12 and shrinks for short components; it is fixed by the first
        // paint.
        font = new Font(oldFont.getName(), Font.PLAIN, Math.min(12, halfHeight-1));
      }
      g.setFont(font);
      // Example: a component 200 wide leaves width 193 and graphWidth 189, bars start at x 4, and
      // under 10 px nothing is drawn.
      int strWidth = 4;
      width = width - strWidth - 3;

      synchronized(calculationLock) {
        long maxValue = _budgetResults != null ? _budgetResults.getMaxValue(0) : 0;
        int graphWidth = width - strWidth;
        if(graphWidth < 10) {
          return;
        }

        // make the graph
        float graphRatio = graphWidth / (float) maxValue;
        // Example: a max value of 1000 and graphWidth 189 give a ratio of 0.189, so expenses of
        // 500 become round(94.5) = 95 px; the income length is clamped at zero or more.
        int actualExpX = _budgetResults != null ? Math.round(_budgetResults.getActualExpenses(0) * graphRatio) : 0;
        int actualIncX = _budgetResults != null ? Math.max(0, Math.round(_budgetResults.getActualIncome(0) * graphRatio)) : 0;
        int budExpX = _budgetResults != null ? Math.round(_budgetResults.getBudgetedExpenses(0) * graphRatio) : 0;
        int budIncX = _budgetResults != null ? Math.round(_budgetResults.getBudgetedIncome(0) * graphRatio) : 0;

        g.setColor(expenseColor);
        g.fillRect(strWidth, halfHeight - barHeight, actualExpX, barHeight);

        g.setColor(incomeColor);
        g.fillRect(strWidth, halfHeight, actualIncX, barHeight);

        // Overspending hatches from the budget mark to the end of the actual bar; underspending
        // draws a line at the budget mark; nothing is drawn when no expenses are budgeted.
        int overExpX = actualExpX - budExpX;
        if(_budgetResults != null && _budgetResults.getBudgetedExpenses(0) != 0) {
          if(overExpX > 0) {
            g2.setPaint(mdGUI.getColors().budgetGraphWarning);
            drawHashOverArea(g2, strWidth+budExpX, halfHeight - barHeight, overExpX, barHeight);
          }
          else if(overExpX < 0) {
            g.setColor(lineColor);
            g.drawLine(strWidth+budExpX, halfHeight - barHeight, strWidth+budExpX, halfHeight);
          }
        }

        // An income shortfall hatches from the end of the actual bar to the budget mark; exceeding
        // the budget draws a line at the budget mark.
        int underIncX = budIncX - actualIncX;
        if(_budgetResults != null && _budgetResults.getBudgetedIncome(0) != 0) {
          if(underIncX > 0) {
            g2.setPaint(mdGUI.getColors().budgetGraphWarning);
            drawHashOverArea(g2, strWidth+actualIncX, halfHeight, underIncX, barHeight);
          }
          else if(underIncX < 0) {
            g.setColor(lineColor);
            g.drawLine(strWidth+budIncX, halfHeight, strWidth+budIncX, halfHeight + barHeight);
          }
        }
      }
    }
  }

  // fills the given area with diagonal slashes, clipped to the area
  private static void drawHashOverArea(Graphics2D g, int x, int y, int width, int height) {
    // Each slash is a parallelogram 4 px wide, leaning by two thirds of the height; only the first
    // four of the five points are filled.
    int slashW = 4;
    int slashShift = height*2/3;
    int[] xpoints = { x, x+slashW, x+slashShift+slashW, x+slashShift, x};
    int[] ypoints = { y, y, y+height, y+height, y+0 };

    Shape prevClip = g.getClip();
    // The clip is intersected with the area so that slashes and the outline stop at its edges, and
    // the previous clip is restored afterward.
    g.clipRect(x, y, width, height);

    double slashIncrement = slashW*2;
    g.draw(new Rectangle2D.Double(x-2, y, width+1.5, height-0.5));
    for(int i=0; i<xpoints.length; i++) {
      // The start moves left by the height so the first slash covers the left edge; example: x
      // 100, width 20, height 19 fills at 81, 89, 97, 105 and 113, then stops at 121.
      xpoints[i] -= height;
    }
    while(xpoints[0]<=x+width) {
      g.fillPolygon(xpoints,ypoints,4);
      for(int i=0; i<xpoints.length; i++) {
        xpoints[i] += slashIncrement;
      }
    }

    g.setClip(prevClip);
  }

  // ============================================================
  // DashboardItem interface
  // ============================================================
  @Override
  public JComponent getComponent() {
    // The panel itself is the dashboard component.
    return this;
  }

  /**
   * Colors negative diff values in the diff column with the negative balance color when the row is
   * not selected, and resets other diff cells to the default label color because the renderer is
   * reused.
   */
  private class DiffRenderer extends DefaultTableCellRenderer {
    private final Color _defaultForeground = UIManager.getColor("Label.foreground");
    DiffRenderer() {
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      JLabel result = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      if(!isSelected) {
        if(column == BDGT_DIFF_COLUMN) {
          BudgetItemDetail detail = (BudgetItemDetail) _budgetResults.getItemList().get(row);
          result.setForeground(detail.getDiff(0) < 0 ? mdGUI.getColors().negativeBalFG : _defaultForeground);
        }
      }
      return result;
    }
  }
}
