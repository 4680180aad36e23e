/*
 * Shows and edits one budget as a table of items, with name and date fields above it and
 * add/remove buttons and income/expense totals below it. The constructor builds the actions,
 * choosers, cell editors and layout, then calls setupTable to assign the model's column indexes
 * and editors. Edits reach the items through BudgetTableModel.setValueAt, which refreshes the
 * totals and the selected item's description. The item list is shared by the panel and its table
 * model, so any method that changes the list fires the matching table event itself. stopEditing
 * commits a pending cell edit before an item is deleted or the budget is saved.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.view.gui.DateRangeChooser;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PlainButton;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class BudgetInfoPanel
  extends JPanel
{
  private static final int NUM_CLICKS_TO_EDIT = 2;
  private PelnoviaGUI mdGUI;
  private UserPreferences prefs;
  /**
   * Decimal separator from the preferences, used to format amounts and to parse amounts the user
   * types.
   */
  private char dec;
  /**
   * Short date formatter that turns typed start and end date cells into date ints.
   */
  private CustomDateFormat dateFmt;
  private AccountBook book;
  /**
   * Item list shared with budgetTableModel; the model reads rows from it and the panel adds,
   * removes, sorts and saves through it.
   */
  private BudgetItemList budget;
  private JTextField nameField;
  private DateRangeChooser dateRanger;
  private JButton addItemButton;
  private JButton delItemButton;
  private MDAction calcBudgetAction;
  private MDAction _applyDateAction;
  private BudgetTableModel budgetTableModel;
  private JTable budgetTable;
  private JComboBox intervalChoice;
  private JDateField startDateField;
  private JDateField endDateField;
  private JCurrencyField amtField;
  private JLabel itemDescLabel;
  private JComboBox totalTypeChoice;
  private JLabel totalExpLabel;
  private JLabel totalIncLabel;
  private AccountSelector acctChoice;
  private AccountSelector catChoice;
  /**
   * Maps interval codes to display text and back. The interval combo, the table model and the item
   * description all use this one instance.
   */
  private final BudgetIntervalDisplayText _intervalDisplay;

  /**
   * Builds every control before laying any of them out. The listeners and the first updateSort and
   * updateTotals come last, so they only fire once the table and labels exist.
   */
  public BudgetInfoPanel(PelnoviaGUI pelnoviaGUI, AccountBook book, BudgetItemList budget)
  {
    this.mdGUI = pelnoviaGUI;
    this.prefs = this.mdGUI.getPreferences();
    this.dec = this.prefs.getDecimalChar();
    this.dateFmt = this.prefs.getShortDateFormatter();
    this.book = book;
    this.budget = budget;
    _intervalDisplay = new BudgetIntervalDisplayText(mdGUI);
    this.calcBudgetAction = new MDAction(pelnoviaGUI, "calc_budget", "calc_budget", new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        BudgetInfoPanel.this.calculateBudget();
      }
    });
    this._applyDateAction = new MDAction(pelnoviaGUI, "apply_dates", "apply", new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        BudgetInfoPanel.this.applySelectedDates();
      }
    });
    // The order of these four entries is the selected index that updateTotals switches on: 0 this
    // month, 1 this year, 2 last 30 days, 3 last 365 days.
    this.totalTypeChoice = new JComboBox(new String[] { pelnoviaGUI.getStr("this_month"), pelnoviaGUI.getStr("this_year"), pelnoviaGUI.getStr("last_30_days"), pelnoviaGUI.getStr("last_365_days") });
    this.totalExpLabel = new JLabel(" ", SwingConstants.RIGHT);
    this.totalIncLabel = new JLabel(" ", SwingConstants.RIGHT);
    this.itemDescLabel = new JLabel("");
    this.nameField = new JTextField(budget.getBudget().getName(), 20);
    this.dateRanger = new DateRangeChooser(pelnoviaGUI);
    this.dateRanger.setOption(DateRangeOption.DR_THIS_YEAR.getResourceKey());
    // The option is set to this year and then to custom, so the chooser starts in custom mode.
    this.dateRanger.setOption(DateRangeOption.DR_CUSTOM_DATE.getResourceKey());
    Icon plusIcon = pelnoviaGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png");
    MDAction addItemAction = MDAction.makeIconAction(pelnoviaGUI, plusIcon, new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        BudgetInfoPanel.this.addItem();
      }
    });
    this.addItemButton = new PlainButton(plusIcon, addItemAction);
    Dimension d = this.addItemButton.getPreferredSize();
    // Makes the button square by using the larger of its preferred width and height for both
    // sides; a 20x14 preference becomes 20x20.
    this.addItemButton.setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));
    Icon minusIcon = pelnoviaGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png");
    MDAction delItemAction = MDAction.makeIconAction(pelnoviaGUI, minusIcon, new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        BudgetInfoPanel.this.delItem();
      }
    });
    this.delItemButton = new PlainButton(minusIcon, delItemAction);
    d = this.delItemButton.getPreferredSize();
    this.delItemButton.setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));
    this.budgetTableModel = new BudgetTableModel(budget, pelnoviaGUI, _intervalDisplay);
    this.budgetTable = new JTable(this.budgetTableModel);
    this.budgetTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(pelnoviaGUI));
    String[] displayStrings = _intervalDisplay.getDisplayStrings();
    this.intervalChoice = new JComboBox(displayStrings);
    this.intervalChoice.setMaximumRowCount(displayStrings.length);
    this.startDateField = new JDateField(pelnoviaGUI);
    this.endDateField = new JDateField(pelnoviaGUI);
    this.endDateField.setReformatOnFocusLost(false);
    // The grouping separator is the other of '.' and ',': a '.' decimal gets ',' for grouping, and
    // anything else gets '.'.
    this.amtField = new JCurrencyField(book.getCurrencies().getBaseType(), book.getCurrencies(), this.dec, this.dec == '.' ? ',' : '.');
    // The account chooser lists only active accounts that are not income, expense or root, so
    // categories never appear in it. A null selection shows as the any-account text.
    this.acctChoice = new AccountSelector(pelnoviaGUI, book, new AcctFilter()
    {
      public boolean matches(Account acct)
      {
        if (acct.getAccountOrParentIsInactive()) {
          return false;
        }
        switch (acct.getAccountType())
        {
        case EXPENSE: 
        case INCOME: 
        case ROOT: 
          return false;
        }
        return true;
      }
      
      public String format(Account acct)
      {
        if (acct == null) {
          return BudgetInfoPanel.this.mdGUI.getStr("any_acct");
        }
        return acct.getFullAccountName();
      }
    }, null);
    this.acctChoice.setStyle(AccountSelector.Style.DEFAULT);
    this.acctChoice.setTypeable(false);
    this.acctChoice.setNullSelectionAllowed(true);
    this.acctChoice.setNullEntryLabel(pelnoviaGUI.getStr("any_acct"));
    this.acctChoice.setShowIconInLabel(false);
    this.acctChoice.setSelectorButtonPosition(4);
    // Category chooser used as the category column's cell editor. It starts on the book's default
    // category and allows a null (any category) selection.
    this.catChoice = new AccountSelector(pelnoviaGUI, book, new AcctFilter()
    {
      public boolean matches(Account acct)
      {
        if (acct.getAccountOrParentIsInactive()) {
          return false;
        }
        return (acct == null) || (acct.getAccountType() != Account.AccountType.ROOT);
      }
      
      public String format(Account acct)
      {
        if (acct == null) {
          return BudgetInfoPanel.this.mdGUI.getStr("any_category");
        }
        return acct.getFullAccountName();
      }
    }, AccountUtil.getDefaultCategoryForAcct(book.getRootAccount()));
    this.catChoice.setStyle(AccountSelector.Style.DEFAULT);
    this.catChoice.setTypeable(false);
    this.catChoice.setNullSelectionAllowed(true);
    this.catChoice.setNullEntryLabel(pelnoviaGUI.getStr("any_category"));
    this.catChoice.setShowIconInLabel(false);
    this.catChoice.setSelectorButtonPosition(4);
    MDAction allAccountsAction = new MDAction(pelnoviaGUI, "any_acct", "any_acct", new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        BudgetInfoPanel.this.acctChoice.setSelectedAccount(null);
      }
    });
    new MDAction(pelnoviaGUI, "any_category", "any_category", new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        BudgetInfoPanel.this.catChoice.setSelectedAccount(null);
      }
    });
    // Gives the account chooser an extra action that clears its selection back to any account.
    this.acctChoice.setExtraActions(new MDAction[] { allAccountsAction });
    setLayout(new GridBagLayout());
    // y counts grid rows: 0 name and calculate button, 1 start date and apply button, 2 end date,
    // 3 item description, 4 table, 5 buttons and totals.
    int y = 0;
    add(new JLabel(UiUtil.getLabelText(pelnoviaGUI, "bdgt_name"), SwingConstants.RIGHT), GridC.getc().xy(0, y).fillx().insets(4, 4, 4, 4));
    add(this.nameField, GridC.getc(1, y).field());
    add(new JButton(this.calcBudgetAction), GridC.getc().xy(2, y++).fillx().insets(4, 10, 4, 4));
    add(this.dateRanger.getStartLabel(), GridC.getc(0, y).label());
    add(this.dateRanger.getStartField(), GridC.getc(2 - 1, y).field());
    add(new JButton(this._applyDateAction), GridC.getc().xy(2, y++).fillx().insets(0, 10, 0, 4));
    add(this.dateRanger.getEndLabel(), GridC.getc(2 - 2, y).label());
    add(this.dateRanger.getEndField(), GridC.getc(2 - 1, y++).field());
    add(this.itemDescLabel, GridC.getc().xy(0, y).wx(1.0F).fillboth().insets(6, 10, 6, 10).colspan(2 + 1));
    // A 600x50 rigid area shares the description label's cell, so that row keeps its room even
    // when the label holds a single space.
    add(Box.createRigidArea(new Dimension(600, 50)), GridC.getc().xy(0, y++).wx(1.0F).colspan(2 + 1).fillboth());
    add(new JScrollPane(this.budgetTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), GridC.getc().xy(0, y).wxy(1.0F, 1.0F).colspan(2 + 1).fillboth().insets(4, 4, 4, 4));
    add(Box.createVerticalStrut(300), GridC.getc().xy(5, y++));
    JPanel summaryP = new JPanel(new GridBagLayout());
    summaryP.add(this.totalTypeChoice, GridC.getc().xy(0, 0).rowspan(2).northWest().insets(0, 0, 0, 8));
    summaryP.add(new JLabel(pelnoviaGUI.getStr("total_income") + ": ", SwingConstants.RIGHT), GridC.getc().xy(1, 0).fillx());
    summaryP.add(this.totalIncLabel, GridC.getc().xy(2, 0).fillx());
    summaryP.add(new JLabel(pelnoviaGUI.getStr("total_expenses") + ": ", SwingConstants.RIGHT), GridC.getc().xy(1, 1).fillx());
    summaryP.add(this.totalExpLabel, GridC.getc().xy(2, 1).fillx());
    summaryP.add(Box.createHorizontalStrut(60), GridC.getc().xy(2, 2));
    summaryP.add(Box.createHorizontalStrut(1), GridC.getc().xy(2 + 1, 2).wx(1.0F));
    JPanel bp = new JPanel(new GridBagLayout());
    bp.add(this.addItemButton, GridC.getc().xy(0, 0).north().fillboth());
    bp.add(this.delItemButton, GridC.getc().xy(1, 0).north().fillboth());
    bp.add(Box.createHorizontalStrut(10), GridC.getc().xy(2, 0).wx(1.0F));
    bp.add(summaryP, GridC.getc().xy(2 + 1, 0).rowspan(2));
    add(bp, GridC.getc().xy(0, y).wx(1.0F).colspan(2 + 1).fillboth().insets(4, 4, 4, 4));
    // Must run after budgetTable exists: it replaces the table's column model and sets the model's
    // column indexes that setValueAt compares against.
    setupTable(this.budgetTableModel);
    this.budgetTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent evt)
      {
        BudgetInfoPanel.this.updateItemDescription();
      }
    });
    this.totalTypeChoice.addItemListener(new ItemListener()
    {
      public void itemStateChanged(ItemEvent evt)
      {
        BudgetInfoPanel.this.updateTotals();
      }
    });
    // Sorts the items once at startup and shows the first totals for the default this-month range.
    updateSort();
    updateTotals();
  }

  /**
   * Builds the columns in this order, numbered by colIdx: amount 0, direction 1, category 2,
   * interval 3, start date 4, end date 5. Each index is stored on the model before its TableColumn
   * is made, so the column and setValueAt agree on it. Editors need two clicks to start, and the
   * table allows only single-row selection.
   */
  private void setupTable(BudgetTableModelBase tableModel)
  {
    DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
    DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
    DefaultTableCellRenderer amtRenderer = new DefaultTableCellRenderer();
    amtRenderer.setHorizontalAlignment(SwingConstants.RIGHT);
    int colIdx = 0;
    DefaultCellEditor amtEditor = new DefaultCellEditor(this.amtField);
    amtEditor.setClickCountToStart(2);
    tableModel.setAmountColumnIndex(colIdx++);
    TableColumn col;
    columnModel.addColumn(col = new TableColumn(tableModel.getAmountColumnIndex(), 50, amtRenderer, amtEditor));
    col.setHeaderValue(this.mdGUI.getStr("amount"));
    tableModel.setDirectionColumnIndex(colIdx++);
    columnModel.addColumn(col = new TableColumn(tableModel.getDirectionColumnIndex(), 30, new DirectionCellRenderer(), null));
    col.setHeaderValue("");
    FontMetrics fm = getFontMetrics(getFont());
    String fromDisplay = this.mdGUI.getStr("bdgt_from");
    String toDisplay = this.mdGUI.getStr("bdgt_to");
    // The direction column is held to the wider of the two direction strings plus 8 pixels, so it
    // neither grows nor shrinks with the table.
    int colWidth = Math.max(fm.stringWidth(fromDisplay), fm.stringWidth(toDisplay));
    col.setMaxWidth(colWidth + 8);
    col.setMinWidth(colWidth + 8);
    AccountSelector.AccountCellEditor catEditor = this.catChoice.toCellEditor();
    catEditor.setClickCountToStart(2);
    tableModel.setCategoryColumnIndex(colIdx++);
    columnModel.addColumn(col = new TableColumn(tableModel.getCategoryColumnIndex(), 100, defaultRenderer, catEditor));
    col.setHeaderValue(this.mdGUI.getStr("category"));
    DefaultCellEditor intervalEditor = new DefaultCellEditor(this.intervalChoice);
    intervalEditor.setClickCountToStart(2);
    tableModel.setIntervalColumnIndex(colIdx++);
    columnModel.addColumn(col = new TableColumn(tableModel.getIntervalColumnIndex(), 60, defaultRenderer, intervalEditor));
    col.setHeaderValue(this.mdGUI.getStr("bdgti_interval"));
    DefaultCellEditor startEditor = new DefaultCellEditor(this.startDateField);
    startEditor.setClickCountToStart(2);
    tableModel.setStartDateColumnIndex(colIdx++);
    columnModel.addColumn(col = new TableColumn(tableModel.getStartDateColumnIndex(), 60, defaultRenderer, startEditor));
    col.setHeaderValue(this.mdGUI.getStr("graph_begindate"));
    DefaultCellEditor endEditor = new DefaultCellEditor(this.endDateField);
    endEditor.setClickCountToStart(2);
    tableModel.setEndDateColumnIndex(colIdx++);
    columnModel.addColumn(col = new TableColumn(tableModel.getEndDateColumnIndex(), 60, defaultRenderer, endEditor));
    col.setHeaderValue(this.mdGUI.getStr("graph_enddate"));
    this.budgetTable.setColumnModel(columnModel);
    this.budgetTable.setRowHeight(this.budgetTable.getRowHeight() + 8);
    this.budgetTable.setRowSelectionAllowed(true);
    this.budgetTable.setColumnSelectionAllowed(false);
    this.budgetTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
  }

  public JTable getBudgetTable()
  {
    return this.budgetTable;
  }

  /**
   * Writes an HTML sentence about the selected row into itemDescLabel, or a single space when no
   * row or item is selected. The space keeps the label's height.
   */
  private void updateItemDescription()
  {
    int index = this.budgetTable.getSelectedRow();
    if (index < 0)
    {
      this.itemDescLabel.setText(" ");
      return;
    }
    BudgetItem item = this.budgetTableModel.getItemAtRow(index);
    if (item == null)
    {
      this.itemDescLabel.setText(" ");
      return;
    }
    boolean hasSubCats = false;
    StringBuffer sb = new StringBuffer();
    Account cat = item.getTransferAccount();
    CurrencyType curr = cat == null ? this.book.getCurrencies().getBaseType() : cat.getCurrencyType();
    BudgetItem anItem;
    Account aCat;
    // collect the other items whose categories are subcategories of this item's category
    for (int i = this.budgetTableModel.getRowCount() - 1; (cat != null) && (i >= 0); i--)
    {
      anItem = this.budgetTableModel.getItemAtRow(i);
      if (item != anItem)
      {
        aCat = anItem.getTransferAccount();
        if ((aCat != null) && (aCat != cat))
        {
          if (!aCat.isDescendantOf(cat)) {
            continue;
          }
          if (sb.length() > 0) {
            sb.append(", ");
          }
          sb.append(aCat);
        }
      }
    }
    int interval = item.getInterval();
    String uiKey = "bdgt_item_desc";
    // The template depends on the category. A non-null category that is neither income nor expense
    // gets the account template. Otherwise, if subcategory items were found, it gets the
    // with-subcategories template, and if not, the plain one.
    if ((cat != null) && (cat.getAccountType() != Account.AccountType.INCOME) && (cat.getAccountType() != Account.AccountType.EXPENSE))
    {
      uiKey = "bdgt_acct_item_desc";
    }
    else
    {
      if (sb.length() > 0) {
        uiKey = "bdgt_item_desc_wsubcats";
      }
    }
    String str = this.mdGUI.getStr(uiKey);
    // Each placeholder is filled in italics; the amount is formatted in the category's currency,
    // or in the base currency when there is no category.
    str = StringUtils.replaceAll(str, "{amt}", "<i>" + curr.formatFancy(item.getAmount(), this.dec) + "</i>");
    str = StringUtils.replaceAll(str, "{cat}", "<i>" + cat + "</i>");
    // INTERVAL_NO_REPEAT gives an empty interval phrase instead of a looked-up name.
    str = StringUtils.replaceAll(str, "{interval}", interval == BudgetItem.INTERVAL_NO_REPEAT ? "" : _intervalDisplay.stringForInterval(interval).toLowerCase());
    str = StringUtils.replaceAll(str, "{exc_cat_list}", "<i>" + sb.toString() + "</i>");
    // The html wrapper makes the JLabel render the italic tags.
    this.itemDescLabel.setText("<html>" + str + "</html>");
  }

  /**
   * Adds an item to the shared list and, if the list now holds it, fires a row insert at its index
   * and selects that row. The totals are then recomputed.
   */
  private void addItem()
  {
    BudgetItem newItem = this.budget.createItem();
    newItem.setAccount(null);
    newItem.setIntervalStartDate(Util.firstDayInMonth(Util.getStrippedDateInt()));
    newItem.setTransferAccount(AccountUtil.getDefaultCategoryForAcct(this.book.getRootAccount()));
    // New items start with INTERVAL_MONTHLY, dated from the first day of the current month, with
    // the book's default category and no account.
    newItem.setInterval(BudgetItem.INTERVAL_MONTHLY);
    int index = this.budget.indexOf(newItem);
    if (index >= 0)
    {
      this.budgetTableModel.fireTableRowsInserted(index, index);
      this.budgetTable.getSelectionModel().setSelectionInterval(index, index);
    }
    updateTotals();
  }

  /**
   * Sorts the items while keeping the same item selected. The selected item is found by its row
   * before sorting, and the row is looked up again by identity after the table is refreshed.
   */
  private void updateSort()
  {
    int selIdx = this.budgetTable.getSelectedRow();
    BudgetItem selItem = selIdx < 0 ? null : this.budget.getItem(selIdx);
    this.budget.sortItems();
    this.budgetTableModel.fireTableDataChanged();
    if (selItem != null)
    {
      selIdx = this.budget.indexOf(selItem);
      if (selIdx >= 0) {
        this.budgetTable.getSelectionModel().setSelectionInterval(selIdx, selIdx);
      }
    }
  }

  /**
   * Totals every item over the range chosen in totalTypeChoice. Each amount is scaled by the
   * item's proration for that range, rounded, made positive and converted to the base currency,
   * then added to income or expenses by isIncome.
   */
  private void updateTotals()
  {
    int startDate = 0;
    int endDate = 0;
    int today = Util.getStrippedDateInt();
    switch (this.totalTypeChoice.getSelectedIndex())
    {
    case 1: 
      startDate = Util.firstDayInYear(today);
      endDate = Util.lastDayInYear(today);
      break;
    case 2: 
      startDate = Util.incrementDate(today, 0, 0, -30);
      endDate = today;
      break;
    case 3: 
      startDate = Util.incrementDate(today, 0, 0, -365);
      endDate = today;
      break;
    default: 
      startDate = Util.firstDayInMonth(today);
      endDate = Util.lastDayInMonth(today);
    }
    CurrencyType baseType = this.book.getCurrencies().getBaseType();
    long totalExp = 0L;
    long totalInc = 0L;
    for (int i = 0; i < this.budget.getItemCount(); i++)
    {
      BudgetItem item = this.budget.getItem(i);
      double prorate = item.getIntervalProration(startDate, endDate);
      // For example, an amount of 5000 with a proration of 0.5 adds 2500. Taking the absolute
      // value means the sign of the stored amount doesn't affect the totals.
      long amt = Math.abs(Math.round(item.getAmount() * prorate));
      CurrencyType curr = item.getCurrency();
      // An item with no currency adds zero.
      amt = curr == null ? 0L : CurrencyUtil.convertValue(amt, curr, baseType);
      if (item.isIncome()) {
        totalInc += amt;
      } else {
        totalExp += amt;
      }
    }
    this.totalIncLabel.setText(baseType.formatFancy(totalInc, this.dec));
    this.totalExpLabel.setText(baseType.formatFancy(totalExp, this.dec));
  }

  /**
   * Commits any open cell edit first, so the editor does not write into a row that no longer
   * exists. Then it removes the selected item.
   */
  private void delItem()
  {
    stopEditing();
    int index = this.budgetTable.getSelectedRow();
    if (index < 0) {
      return;
    }
    BudgetItem item = this.budgetTableModel.getItemAtRow(index);
    this.budget.removeItem(item);
    this.budgetTableModel.fireTableRowsDeleted(index, index);
    // Keeps a nearby row selected. Deleting row 2 of 3 leaves 2 rows, so the new last row 1 is
    // selected. Deleting the only row leaves nothing selected.
    if (index < this.budgetTableModel.getRowCount()) {
      this.budgetTable.getSelectionModel().setSelectionInterval(index, index);
    } else if (index > 0) {
      this.budgetTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
    }
    updateTotals();
  }

  /**
   * Opens the calculate window on the same book and item list. Only when showWindow returns true
   * does it re-sort, refresh the whole table and recompute the totals.
   */
  public void calculateBudget()
  {
    CalcBudgetWindow cbw = new CalcBudgetWindow(this.mdGUI, AwtUtil.getFrame(this), this.book, this.budget);
    if (cbw.showWindow())
    {
      this.budget.sortItems();
      this.budgetTableModel.fireTableDataChanged();
      updateTotals();
    }
  }

  /**
   * Overwrites the start and end dates of every item with the chooser's range, then refreshes the
   * whole table.
   */
  private void applySelectedDates()
  {
    DateRange dateRange = this.dateRanger.getDateRange();
    for (int index = 0; index < this.budget.getItemCount(); index++)
    {
      BudgetItem item = this.budget.getItem(index);
      item.setIntervalStartDate(dateRange.getStartDateInt());
      item.setIntervalEndDate(dateRange.getEndDateInt());
    }
    this.budgetTableModel.fireTableDataChanged();
  }

  public BudgetItem getSelectedBudgetItem()
  {
    return this.budgetTableModel.getItemAtRow(this.budgetTable.getSelectedRow());
  }

  /**
   * Commits the cell being edited, if any, through its editor. Any error is printed to standard
   * error and swallowed, so the caller still goes on.
   */
  private void stopEditing()
  {
    if (this.budgetTable.isEditing()) {
      try
      {
        TableCellEditor editor = this.budgetTable.getCellEditor(this.budgetTable.getEditingRow(), this.budgetTable.getEditingColumn());
        editor.stopCellEditing();
      }
      catch (Throwable t)
      {
        System.err.println("Error making sure budget editing was completed: " + t);
      }
    }
  }

  /**
   * A pending cell edit is committed first, so it is included in the saved edits along with the
   * name field's text.
   */
  public void saveBudget()
  {
    stopEditing();
    this.budget.getBudget().setName(this.nameField.getText());
    this.budget.saveEdits();
  }

  public Budget getBudget()
  {
    return this.budget.getBudget();
  }

  public BudgetItemList getBudgetItems()
  {
    return this.budget;
  }

  /**
   * Adds editing to the base model. Every cell follows one read-only flag, and each edited value
   * is written into the item at that row according to which stored column index it matches.
   */
  class BudgetTableModel
    extends BudgetTableModelBase
  {
    private boolean _readOnly = false;

    public BudgetTableModel(BudgetItemList budget, PelnoviaGUI mdGui, BudgetIntervalDisplayText intervalDisplay)
    {
      super(budget, mdGui, intervalDisplay);
    }

    public void setEditable(boolean isEditable)
    {
      this._readOnly = (!isEditable);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      return !this._readOnly;
    }

    /**
     * Does nothing while read-only. After any column is handled, the totals and the item
     * description are refreshed.
     */
    public void setValueAt(Object value, int row, int col)
    {
      if (this._readOnly) {
        return;
      }
      BudgetItem item = BudgetInfoPanel.this.budget.getItem(row);
      String strVal = String.valueOf(value);
      if (col == getCategoryColumnIndex())
      {
        item.setTransferAccount((Account)value);
        // The re-sort is queued on the event thread, so rows are reordered only after this
        // setValueAt call returns to the table.
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            BudgetInfoPanel.this.updateSort();
          }
        });
      }
      else if (col == getAmountColumnIndex())
      {
        // The currency used for parsing comes from the category, then from the item's account,
        // then from the book's root account.
        Account cat = item.getTransferAccount();
        if (cat == null) {
          cat = item.getAccount();
        }
        if (cat == null) {
          cat = BudgetInfoPanel.this.book.getRootAccount();
        }
        CurrencyType curr = cat.getCurrencyType();
        boolean insertDec = BudgetInfoPanel.this.prefs.getBoolSetting("gui.quickdecimal", false);
        long amt;
        try
        {
          // Tries a currency expression first. If that throws, the text is parsed as a plain
          // amount; both honour the quick-decimal preference.
          amt = CurrencyUtil.parseCurrencyExpression(String.valueOf(value), BudgetInfoPanel.this.dec, curr, BudgetInfoPanel.this.book.getCurrencies(), insertDec);
        }
        catch (Exception e)
        {
          amt = curr.parse(String.valueOf(value), BudgetInfoPanel.this.dec, BudgetInfoPanel.this.prefs.getBoolSetting("gui.quickdecimal", false));
        }
        item.setAmount(amt);
      }
      else if (col == getIntervalColumnIndex())
      {
        // getIntervalForText returns a negative value for unknown text, and the item's interval is
        // then left unchanged.
        int interval = BudgetInfoPanel.this._intervalDisplay.getIntervalForText(strVal);
        if (interval >= 0) {
          item.setInterval(interval);
        }
      }
      else if (col == getStartDateColumnIndex())
      {
        item.setIntervalStartDate(BudgetInfoPanel.this.dateFmt.parseInt(strVal));
      }
      else if (col == getEndDateColumnIndex())
      {
        if (strVal.trim().length() <= 0) {
          // An empty end date is stored as INDEFINITE_END_DATE, a date int past any real yyyymmdd value, so
          // the item runs with no end date.
          item.setIntervalEndDate(BudgetItem.INDEFINITE_END_DATE);
        } else {
          item.setIntervalEndDate(BudgetInfoPanel.this.dateFmt.parseInt(strVal));
        }
      }
      BudgetInfoPanel.this.updateTotals();
      BudgetInfoPanel.this.updateItemDescription();
    }
  }
}
