/*
 * Builds the Swing editor for a single budget: a name field, a date-range chooser with an apply
 * button, a table of budget items, add and remove buttons, and a summary of income and expense
 * totals for a chosen period. The constructor creates the widgets and lays them out. setupTable
 * then installs the table columns, and the constructor wires the selection and period listeners
 * and runs a first sort and total. Cell edits go through the inner model's setValueAt straight
 * into the shared Budget, then totals and the description of the selected item are recomputed. The
 * add, delete, apply-dates and calculate actions also change that same Budget in place. saveBudget
 * commits any open cell edit and copies the name back.
 */
package com.pelnovia.apps.md.view.gui.budget;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.AccountUtil;
import com.pelnovia.apps.md.model.AcctFilter;
import com.pelnovia.apps.md.model.Budget;
import com.pelnovia.apps.md.model.BudgetItem;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.CurrencyUtil;
import com.pelnovia.apps.md.model.ExpenseAccount;
import com.pelnovia.apps.md.model.IncomeAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.DateRangeChooser;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PlainButton;
import com.pelnovia.apps.md.view.gui.budget.deprecated.DirectionCellRenderer;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetTableModelBase;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Every edit writes directly into the budget passed to the constructor; only calculateBudget works
 * on the object returned by cloneBudget and copies it back when the window is accepted.
 */
public class BudgetInfoPanel extends JPanel {

  /**
   * Shared by every editable column so that a single click only moves the row selection, which
   * drives the description label, and a double click opens the editor.
   */
  private static final int NUM_CLICKS_TO_EDIT = 2;

  private PelnoviaGUI mdGUI;
  private UserPreferences prefs;
  /**
   * Decimal character from preferences, used both to format amounts for display and to parse typed
   * amounts; the currency field also receives the other of '.' and ','.
   */
  private char dec;
  private CustomDateFormat dateFmt;
  private RootAccount root;
  private Budget budget;

  private JTextField nameField;
  private DateRangeChooser dateRanger;

  private JButton addItemButton;
  private JButton delItemButton;

  private MDAction calcBudgetAction;
  private MDAction _applyDateAction;

  private BudgetTableModel budgetTableModel;
  private JTable budgetTable;

  /**
   * The interval combo, the two date fields and amtField each serve as the editor widget of one
   * table column, wrapped in setupTable.
   */
  private JComboBox intervalChoice;
  private JDateField startDateField;
  private JDateField endDateField;
  private JCurrencyField amtField;
  private JLabel itemDescLabel;

  private JComboBox totalTypeChoice;
  private JLabel totalExpLabel;
  private JLabel totalIncLabel;

  private AccountSelector acctChoice; // account this budget tracks
  private AccountSelector catChoice;  // category this budget tracks

  /**
   * Converts between interval codes and their display strings; the same instance is shared with
   * the table model, the interval combo and the description text.
   */
  private final BudgetIntervalDisplayText _intervalDisplay;

  /**
   * Widget creation comes first, then layout, then setupTable; the listeners and the initial
   * updateSort/updateTotals come last because they read the table and the labels.
   */
  public BudgetInfoPanel(PelnoviaGUI mdGUI, RootAccount root, Budget budget) {
    this.mdGUI = mdGUI;
    this.prefs = mdGUI.getPreferences();
    this.dec = prefs.getDecimalChar();
    this.dateFmt = prefs.getShortDateFormatter();

    this.root = root;
    this.budget = budget;

    _intervalDisplay = new BudgetIntervalDisplayText(mdGUI);

    calcBudgetAction = new MDAction(mdGUI, "calc_budget", "calc_budget", new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        calculateBudget();
      }
    });

    // Applying the dates overwrites the start and end date of every item with the chooser's
    // current range.
    this._applyDateAction = new MDAction( mdGUI, "apply_dates", "apply",
                                          new ActionListener() {
      public void actionPerformed( ActionEvent evt ) {
        applySelectedDates();
      }
    } );

    // The order of these four entries matters: updateTotals switches on the selected index, 0 this
    // month, 1 this year, 2 last 30 days, 3 last 365 days.
    this.totalTypeChoice = new JComboBox( new String[] {mdGUI.getStr("this_month"),
                                                        mdGUI.getStr("this_year"),
                                                        mdGUI.getStr("last_30_days"),
                                                        mdGUI.getStr("last_365_days")});

    // A single space rather than empty text keeps the labels at one line of height until
    // updateTotals fills them in.
    this.totalExpLabel = new JLabel( " ", SwingConstants.RIGHT );
    this.totalIncLabel = new JLabel( " ", SwingConstants.RIGHT );

    this.itemDescLabel = new JLabel("");

    nameField = new JTextField( budget.getName(), 20 );
    dateRanger = new DateRangeChooser( mdGUI );
    dateRanger.setOption( DateRangeOption.DR_THIS_YEAR.getResourceKey() );
    dateRanger.setOption( DateRangeOption.DR_CUSTOM_DATE.getResourceKey() );

    Icon plusIcon = mdGUI.getImages().getIcon( "/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_button_add.png" );
    MDAction addItemAction = MDAction.makeIconAction(mdGUI, plusIcon, new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        addItem();
      }
    });
    addItemButton = new PlainButton( plusIcon, addItemAction );

    Icon minusIcon = mdGUI.getImages().getIcon( "/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_button_remove.png" );
    MDAction delItemAction = MDAction.makeIconAction(mdGUI, minusIcon, new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        delItem();
      }
    });
    delItemButton = new PlainButton( minusIcon, delItemAction );

    budgetTableModel = new BudgetTableModel( budget, mdGUI, _intervalDisplay );
    budgetTable = new JTable( budgetTableModel );

    String[] displayStrings = _intervalDisplay.getDisplayStrings();
    intervalChoice = new JComboBox( displayStrings );
    // Showing as many rows as there are interval strings lets the whole list open without a
    // scrollbar.
    intervalChoice.setMaximumRowCount(displayStrings.length);
    startDateField = new JDateField( mdGUI );
    endDateField = new JDateField( mdGUI );
    // The typed end date is not rewritten when focus leaves, so its text reaches setValueAt as
    // entered; there, blank text means the interval has no end.
    endDateField.setReformatOnFocusLost( false );

                      // home currency type to start
    amtField = new JCurrencyField(root.getCurrencyTable().getBaseType(),
                      root.getCurrencyTable(), dec, dec=='.' ? ',' : '.');

    // Offers only accounts that are active with active parents and whose type code is not 0, 6000
    // or 7000; a null selection is formatted as the any-account label.
    acctChoice = new AccountSelector( mdGUI, root,
        new AcctFilter () {
          public boolean matches(Account acct) {
             if (acct.getAccountOrParentIsInactive()) {
               return false;
             }
            switch ( acct.getAccountType() ) {
              case 0:
              case 6000:
              case 7000:
                return false;
            }
            return true;
          }
          public String format(Account acct) {
            if (acct == null) {
              // no account selected means any account
              return BudgetInfoPanel.this.mdGUI.getStr("any_acct");
            }
            return acct.getFullAccountName();
          }
        }, null);
    // Embedded, non-typeable, with null allowed and labelled as any account, so clearing the
    // choice is a normal user action.
    acctChoice.setEmbeddedMode();
    acctChoice.setTypeable( false );
    acctChoice.setNullSelectionAllowed( true );
    acctChoice.setNullEntryLabel( mdGUI.getStr("any_acct") );
    acctChoice.setShowIconInLabel( false );
    acctChoice.setSelectorButtonPosition( SwingConstants.RIGHT );

    // Starts on the default category for the root and excludes inactive accounts and those of type
    // code 0.
    catChoice = new AccountSelector( mdGUI, root,
        new AcctFilter () {
          public boolean matches(Account acct) {
            if (acct.getAccountOrParentIsInactive()) {
              return false;
            }
            return (acct == null || acct.getAccountType() != 0);
          }
          public String format(Account acct) {
            if (acct == null) {
              // no category selected means the budget item will match any category
              return BudgetInfoPanel.this.mdGUI.getStr("any_category");
            }
            return acct.getFullAccountName();
          }
        }, AccountUtil.getDefaultCategoryForAcct(root));
    // setupTable builds the category column's cell editor from this selector, so these settings
    // shape the in-table category editor.
    catChoice.setEmbeddedMode();
    catChoice.setTypeable( false );
    catChoice.setNullSelectionAllowed( true );
    catChoice.setNullEntryLabel( mdGUI.getStr("any_category") );
    catChoice.setShowIconInLabel( false );
    catChoice.setSelectorButtonPosition( SwingConstants.RIGHT );

    // Resets the account selector to null, which its filter shows as the any-account entry; it is
    // attached to that selector as an extra action.
    MDAction allAccountsAction = new MDAction( mdGUI, "any_acct", "any_acct", new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        acctChoice.setSelectedAccount( null );
      }
    } );
    MDAction allCategoriesAction = new MDAction( mdGUI, "any_category", "any_category", new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        catChoice.setSelectedAccount( null );
      }
    } );
    acctChoice.setExtraActions( new MDAction[] { allAccountsAction } );

    setLayout( new GridBagLayout() );

    // Row counter for the main grid; it advances only through the y++ on the last cell of each
    // row, so each row's cells share one y.
    int y = 0;

    add( new JLabel( UiUtil.getLabelText( mdGUI, "bdgt_name"), SwingConstants.RIGHT ),
        GridC.getc().xy( 0, y ).fillx().insets( 4, 4, 4, 4 ) );
    add( nameField, GridC.getc().xy( 1, y ).wx(1).fillx().insets( 4, 4, 4, 4 ) );
    add( new JButton( calcBudgetAction ),
                         GridC.getc().xy( 2, y++ ).fillx().insets( 4, 10, 4, 4 ) );

    add( dateRanger.getStartLabel(), GridC.getc( 0, y ).label() );
    add( dateRanger.getStartField(), GridC.getc( 1, y ).field() );
    add( new JButton( _applyDateAction ),
                         GridC.getc().xy( 2, y++ ).fillx().insets(0, 10, 0, 4 ) );
    add( dateRanger.getEndLabel(), GridC.getc( 0, y ).label() );
    add( dateRanger.getEndField(), GridC.getc( 1, y++ ).field() );

    // The description label and a 600x50 rigid area occupy the same three-column cell, so the row
    // keeps a fixed minimum size however long or short the description becomes.
    add( itemDescLabel, GridC.getc().xy( 0, y ).wx(1).fillboth().insets( 6, 10, 6, 10 ).colspan( 3 ) );
    add( Box.createRigidArea( new Dimension ( 600, 50 ) ),
                         GridC.getc().xy( 0, y++ ).wx(1).colspan( 3 ).fillboth() );

    // With weights (1,1) the table takes all spare space; the 300-pixel vertical strut in column 5
    // gives the same row a minimum height.
    add( new JScrollPane( budgetTable,
                          ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER ),
                         GridC.getc().xy( 0, y ).wxy(1, 1).colspan( 3 ).fillboth().insets( 4, 4, 4, 4 ) );
    add( Box.createVerticalStrut( 300 ), GridC.getc().xy( 5, y++ ) );

    // The period combo spans the income and expense rows. In row 2, a 60-pixel strut gives the
    // amount column a minimum width and a weighted 1-pixel strut takes the spare width, keeping
    // the figures packed to the left.
    JPanel summaryP = new JPanel( new GridBagLayout() );
    summaryP.add( totalTypeChoice, GridC.getc().xy( 0, 0 ).rowspan( 2 ).northWest().insets( 0, 0, 0, 8 ) );
    summaryP.add( new JLabel( mdGUI.getStr("total_income") + ": ", SwingConstants.RIGHT ),
                         GridC.getc().xy( 1, 0 ).fillx() );
    summaryP.add( totalIncLabel, GridC.getc().xy( 2, 0 ).fillx() );
    summaryP.add( new JLabel( mdGUI.getStr("total_expenses") + ": ", SwingConstants.RIGHT ),
                         GridC.getc().xy( 1, 1 ).fillx() );
    summaryP.add( totalExpLabel, GridC.getc().xy( 2, 1 ).fillx() );
    summaryP.add( Box.createHorizontalStrut(60), GridC.getc().xy( 2, 2 ) );
    summaryP.add( Box.createHorizontalStrut(1), GridC.getc().xy( 3, 2 ).wx(1) );

    // Bottom bar: add and remove on the left, a weighted 10-pixel gap, then the summary panel on
    // the right.
    JPanel bp = new JPanel( new GridBagLayout() );
    bp.add( addItemButton, GridC.getc().xy( 0, 0 ).north() );
    bp.add( delItemButton, GridC.getc().xy( 1, 0 ).north() );
    bp.add( Box.createHorizontalStrut( 10 ), GridC.getc().xy( 2, 0 ).wx(1) );
    bp.add( summaryP, GridC.getc().xy( 3, 0 ).rowspan(2) );

    add( bp, GridC.getc().xy( 0, y ).wx(1).colspan( 3 ).fillboth().insets( 4, 4, 4, 4 ) );

    // Must run after budgetTableModel exists, because it writes each column index into the model
    // that setValueAt later compares against.
    setupTable(budgetTableModel);

    // Any change of row selection rebuilds the description of the selected item.
    budgetTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent evt) {
        updateItemDescription();
      }
    });

    // Picking another period recomputes both totals for that period.
    totalTypeChoice.addItemListener( new ItemListener() {
      public void itemStateChanged( ItemEvent evt ) {
        updateTotals();
      }
    } );

    // Sorting and totalling once here makes the first display match the budget's contents.
    updateSort();
    updateTotals();
  } // ctor

  /**
   * Builds an explicit column model instead of the auto-created one. colIdx++ assigns model
   * indices 0 to 5 in order: amount, direction, category, interval, start date, end date. Each
   * index is stored on the table model before the column that reads it back is created, so the
   * view and setValueAt agree.
   */
  private void setupTable(BudgetTableModelBase tableModel) {
    DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
    DefaultTableColumnModel columnModel = new DefaultTableColumnModel();

    DefaultTableCellRenderer amtRenderer = new DefaultTableCellRenderer();
    amtRenderer.setHorizontalAlignment( SwingConstants.RIGHT );

    TableColumn col;
    DefaultCellEditor amtEditor;
    int colIdx = 0;

    // amount column: right aligned w/currency entry edit field
    amtEditor = new DefaultCellEditor( amtField );
    amtEditor.setClickCountToStart( NUM_CLICKS_TO_EDIT );
    tableModel.setAmountColumnIndex(colIdx++);
    columnModel.addColumn( col = new TableColumn( tableModel.getAmountColumnIndex(),
                                                  50,
                                                  amtRenderer,
                                                  amtEditor ) );
    col.setHeaderValue( mdGUI.getStr("amount") );

    // direction column: narrow, not editable
    tableModel.setDirectionColumnIndex(colIdx++);
    // The direction column is given only a renderer; no editor is passed to its TableColumn.
    columnModel.addColumn( col = new TableColumn( tableModel.getDirectionColumnIndex(),
                                                  30,
                                                  new DirectionCellRenderer(),
                                                  null ) );
    col.setHeaderValue( "" );
    // The column is pinned to the wider of the two direction labels in the panel's font; for
    // example, labels measuring 28 and 12 pixels give min and max widths of 36.
    FontMetrics fm = getFontMetrics( getFont() );
    // width of "to" and "from" determine width of direction column
    String fromDisplay = mdGUI.getStr("bdgt_from");
    String toDisplay   = mdGUI.getStr("bdgt_to");
    int colWidth = Math.max( fm.stringWidth( fromDisplay ), fm.stringWidth( toDisplay ) );
    col.setMaxWidth( colWidth + 8 ); // 8 pixels wider than the widest label
    col.setMinWidth( colWidth + 8 );

    // category column: standard cell renderer w/cat choice combo box
    AccountSelector.AccountCellEditor catEditor = catChoice.toCellEditor();
    catEditor.setClickCountToStart( NUM_CLICKS_TO_EDIT );
    tableModel.setCategoryColumnIndex(colIdx++);
    columnModel.addColumn( col = new TableColumn(tableModel.getCategoryColumnIndex(),
                                                 100,
                                                 defaultRenderer,
                                                 catEditor) );
    col.setHeaderValue( mdGUI.getStr("category") );

    // interval column: standard cell renderer w/interval choice combo box
    DefaultCellEditor intervalEditor = new DefaultCellEditor( intervalChoice );
    intervalEditor.setClickCountToStart( NUM_CLICKS_TO_EDIT );
    tableModel.setIntervalColumnIndex(colIdx++);
    columnModel.addColumn( col = new TableColumn(tableModel.getIntervalColumnIndex(),
                                                 60,
                                                 defaultRenderer,
                                                 intervalEditor) );
    col.setHeaderValue( mdGUI.getStr("bdgti_interval") );

    // start date column: standard cell renderer w/date field
    DefaultCellEditor startEditor = new DefaultCellEditor( startDateField );
    startEditor.setClickCountToStart( NUM_CLICKS_TO_EDIT );
    tableModel.setStartDateColumnIndex(colIdx++);
    columnModel.addColumn( col = new TableColumn(tableModel.getStartDateColumnIndex(),
                                                 60,
                                                 defaultRenderer,
                                                 startEditor) );
    col.setHeaderValue( mdGUI.getStr("graph_begindate") );

    // end date column: standard cell renderer w/date field
    DefaultCellEditor endEditor = new DefaultCellEditor( endDateField );
    endEditor.setClickCountToStart( NUM_CLICKS_TO_EDIT );
    tableModel.setEndDateColumnIndex(colIdx++);
    columnModel.addColumn( col = new TableColumn(tableModel.getEndDateColumnIndex(),
                                                 60,
                                                 defaultRenderer,
                                                 endEditor) );
    col.setHeaderValue( mdGUI.getStr("graph_enddate") );

    // Finally, assign the column model and set some rules for the table
    budgetTable.setColumnModel( columnModel );
    budgetTable.setRowHeight( budgetTable.getRowHeight() + 8 );
    budgetTable.setRowSelectionAllowed( true );
    budgetTable.setColumnSelectionAllowed( false );
    budgetTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
  }

  public JTable getBudgetTable() {
    return budgetTable;
  }

  /**
   * Fills the description label from a localized template by replacing {amt}, {cat}, {interval}
   * and {exc_cat_list}. No selection, or no item at the selected row, shows a single space. The
   * amount is formatted in the category's currency, or in the base currency when the item has no
   * category.
   */
  private void updateItemDescription() {
    int index = budgetTable.getSelectedRow();
    if (index < 0) {
      itemDescLabel.setText(" ");
      return;
    }
    BudgetItem item = budgetTableModel.getItemAtRow(index);
    if (item == null) {
      itemDescLabel.setText(" ");
      return;
    }
    boolean hasSubCats = false;
    StringBuffer sb = new StringBuffer();
    Account cat = item.getTransferAccount();
    CurrencyType curr = (cat == null)
                                   ? root.getCurrencyTable().getBaseType()
                                   : cat.getCurrencyType();
    // Runs only when the item has a category. It collects the categories of other rows that
    // descend from it, walking rows backwards, so names appear in reverse row order. Two such rows
    // give two names joined by ", ".
    for (int i = budgetTableModel.getRowCount() - 1; cat != null && i >= 0; i--) {
      BudgetItem anItem = budgetTableModel.getItemAtRow(i);
      if ( item != anItem ) {
        Account aCat = anItem.getTransferAccount();
        if ( aCat != null && aCat != cat && aCat.isDescendantOf(cat)) {
          if (sb.length() > 0) {
            sb.append(", ");
          }
          sb.append(aCat);
        }
      }
    }

    int interval = item.getInterval();

    String uiKey = "bdgt_item_desc";
    // The template is chosen in order: a category that is neither income nor expense uses the
    // account wording; otherwise, finding any descendant categories uses the sub-category wording;
    // otherwise the plain one.
    if (cat != null && !(cat instanceof IncomeAccount) && !(cat instanceof ExpenseAccount)) {
      uiKey = "bdgt_acct_item_desc";
    } else if (sb.length() > 0) {
      uiKey = "bdgt_item_desc_wsubcats";
    }
    String str = mdGUI.getStr(uiKey);
    str = StringUtils.replaceAll( str, "{amt}", "<i>"+curr.formatFancy( item.getAmount(), dec )+"</i>");
    str = StringUtils.replaceAll( str, "{cat}", "<i>"+String.valueOf(cat)+"</i>" );
    // Interval code 0 contributes empty text; any other code uses its display string in lower
    // case.
    str = StringUtils.replaceAll( str, "{interval}", (interval == 0
                                                      ? ""
                                                      : _intervalDisplay.stringForInterval(interval).toLowerCase()) );
    str = StringUtils.replaceAll( str, "{exc_cat_list}", "<i>"+sb.toString()+"</i>" );

    // The html wrapper is what makes the <i> tags render in the JLabel.
    itemDescLabel.setText("<html>"+str+"</html>");
  }

  /**
   * A new item starts with no account (any account), the first day of the current month as start,
   * the root's default category and interval code 6. The row is announced and selected only if the
   * budget reports an index for it, and selecting it refreshes the description.
   */
  private void addItem() {
    BudgetItem newItem = budget.createItem();
    newItem.setAccount(null);
    newItem.setIntervalStartDate( Util.firstDayInMonth( Util.getStrippedDateInt() ) );
    newItem.setTransferAccount(AccountUtil.getDefaultCategoryForAcct(root));
    newItem.setInterval(6);
    int index = budget.indexOf(newItem);
    if (index >= 0) {
      budgetTableModel.fireTableRowsInserted(index, index);
      budgetTable.getSelectionModel().setSelectionInterval(index, index);
    }
    updateTotals();
  }

  /**
   * Remembers the selected item by identity, using the row index as the budget index. It then
   * sorts and fires a full data change, which clears the JTable selection, and reselects the item
   * at its new position.
   */
  private void updateSort() {
    int selIdx = budgetTable.getSelectedRow();
    BudgetItem selItem = (selIdx >= 0) ? budget.getItem( selIdx ) : null;
    budget.sortItems();
    budgetTableModel.fireTableDataChanged();
    if (selItem != null) {
      selIdx = budget.indexOf( selItem );
      if (selIdx >= 0) {
        budgetTable.getSelectionModel().setSelectionInterval(selIdx, selIdx);
      }
    }
  }

  /**
   * The period comes from the combo; index 0 and no selection both fall to the current month. Each
   * item's amount is scaled by its proration over the period, rounded and made positive, then
   * converted to the base currency. isIncome alone decides the side. For example, an amount of
   * -12000 with proration 0.25 adds 3000 to one total. An item with no currency adds 0.
   */
  private void updateTotals() {
    int startDate = 0;
    int endDate   = 0;
    int today = Util.getStrippedDateInt();

    switch ( totalTypeChoice.getSelectedIndex() ) {
      case 1:
        startDate = Util.firstDayInYear( today );
        endDate = Util.lastDayInYear( today );
        break;
      case 2:
        startDate = Util.incrementDate( today, 0, 0, -30 );
        endDate = today;
        break;
      case 3:
        startDate = Util.incrementDate( today, 0, 0, -365 );
        endDate = today;
        break;
      default:
        startDate = Util.firstDayInMonth( today );
        endDate = Util.lastDayInMonth( today );
    }

    CurrencyType baseType = root.getCurrencyTable().getBaseType();

    long totalExp = 0;
    long totalInc = 0;
    for ( int i = 0 ; i < budget.getItemCount() ; i++ ) {
      BudgetItem item = budget.getItem( i );
      double prorate = item.getIntervalProration( startDate, endDate );
      long amt = Math.abs( Math.round( item.getAmount() * prorate ) );
      CurrencyType curr = item.getCurrency();
      amt = ( curr == null )
            ? 0
            : CurrencyUtil.convertValue( amt, curr, baseType );
      if ( item.isIncome() ) {
        totalInc += amt;
      } else {
        totalExp += amt;
      }
    }

    totalIncLabel.setText( baseType.formatFancy( totalInc, dec ) );
    totalExpLabel.setText( baseType.formatFancy( totalExp, dec ) );
  }

  /**
   * An open edit is committed before the row is removed, so the editor does not write into a row
   * whose index has shifted. Afterwards the same index is selected, now holding the next item; if
   * the last row was deleted, the previous one is selected. For example, deleting index 4 of 5
   * rows selects index 3. An emptied table selects nothing.
   */
  private void delItem() {
    stopEditing();
    int index = budgetTable.getSelectedRow();
    if (index < 0) {
      return;
    }
    BudgetItem item = budgetTableModel.getItemAtRow(index);
    budget.removeItem(item);
    budgetTableModel.fireTableRowsDeleted(index, index);
    if (index < budgetTableModel.getRowCount()) {
      budgetTable.getSelectionModel().setSelectionInterval(index, index);
    } else if (index > 0) {
      budgetTable.getSelectionModel().setSelectionInterval(index - 1, index - 1);
    }
    updateTotals();
  }

  /**
   * The calculation window gets the clone. Only when showWindow returns true is the result copied
   * in, re-sorted and shown; otherwise this method writes nothing to the budget.
   */
  public void calculateBudget() {
    Budget tmpBudget = budget.cloneBudget();
    CalcBudgetWindow cbw = new CalcBudgetWindow(mdGUI, AwtUtil.getFrame(this), root, tmpBudget);
    if (cbw.showWindow()) {
      budget.setBudgetInfo(tmpBudget);
      budget.sortItems();
      budgetTableModel.fireTableDataChanged();
      updateTotals();
    }
  }

  /**
   * The same start and end dates from the chooser are written to every item, replacing their
   * individual dates.
   */
  private void applySelectedDates() {
    DateRange dateRange = dateRanger.getDateRange();

    for ( int index = 0; index < budget.getItemCount(); index++ ) {
      BudgetItem item = budget.getItem( index );
      item.setIntervalStartDate( dateRange.getStartDateInt() );
      item.setIntervalEndDate( dateRange.getEndDateInt() );
    }
    budgetTableModel.fireTableDataChanged();
  }

  /**
   * Uses the table row as the model row; with no selection the row passed is -1.
   */
  public BudgetItem getSelectedBudgetItem() {
    return budgetTableModel.getItemAtRow(budgetTable.getSelectedRow());
  }

  /**
   * Stopping the active editor pushes its value through setValueAt. Any throwable is printed and
   * swallowed so that delete and save still continue.
   */
  private void stopEditing() {
    if (budgetTable.isEditing()) {
      try {
        TableCellEditor editor = budgetTable.getCellEditor(budgetTable.getEditingRow(), budgetTable.getEditingColumn());
        editor.stopCellEditing();
      } catch (Throwable t) {
        System.err.println("Error making sure budget editing was completed: " + t);
      }
    }
  }

  /**
   * The name is copied from the field only here, not on each keystroke, after committing any open
   * cell edit.
   */
  public void saveBudget() {
    stopEditing();
    budget.setName( nameField.getText() );
  }

  public Budget getBudget() {
    return budget;
  }

  /**
   * An inner class so that setValueAt can reach the panel's budget, preferences, date format, root
   * and refresh methods.
   */
  class BudgetTableModel extends BudgetTableModelBase {
    /**
     * Defaults to true, and isCellEditable returns it for every cell, the direction column
     * included.
     */
    private boolean editable = true;

    public BudgetTableModel( Budget budget, PelnoviaGUI mdGui, BudgetIntervalDisplayText intervalDisplay ) {
      super(budget, mdGui, intervalDisplay);
    }

    public void setEditable(boolean isEditable) {
      editable = isEditable;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
      return editable;
    }

    /**
     * The row is used directly as the budget item index, which holds because the table shows the
     * budget's items in budget order. Every column branch ends in a refresh of totals and
     * description.
     */
    public void setValueAt(Object value, int row, int col) {
      BudgetItem item = BudgetInfoPanel.this.budget.getItem(row);
      String strVal = String.valueOf(value);
      if (col == getCategoryColumnIndex()) {
        // The category editor yields an Account or null. The re-sort is queued with invokeLater so
        // it runs after JTable finishes the current edit, not while rows are being edited.
        item.setTransferAccount((Account) value);
        SwingUtilities.invokeLater( new Runnable() {
          public void run() {
            updateSort();
          }
        } );
      } else if (col == getAmountColumnIndex()) {
        // Currency for parsing falls back in order: the item's category, then its account, then
        // the root.
        Account cat = item.getTransferAccount();
        if (cat == null) {
          cat = item.getAccount();
        }
        if (cat == null) {
          cat = root;
        }
        CurrencyType curr = cat.getCurrencyType();
        boolean insertDec = prefs.getBoolSetting("gui.quickdecimal", false);
        long amt;
        try {
          // The value is first parsed as an expression; if that throws any exception, it falls
          // back to the currency's plain parse with the same quick-decimal setting.
          amt = StringUtils.parseCurrencyExpression( String.valueOf( value ), dec, curr, root.getCurrencyTable(), insertDec );
        } catch ( Exception e ) {
          amt = curr.parse( String.valueOf( value ),
                            dec,
                            prefs.getBoolSetting( "gui.quickdecimal", false ) );
        }
        item.setAmount(amt);
      } else if (col == getIntervalColumnIndex()) {
        // Text that maps to a negative code is ignored, and the item keeps its previous interval.
        int interval = _intervalDisplay.getIntervalForText(strVal);
        if (interval >= 0) {
          item.setInterval(interval);
        }
      } else if (col == getStartDateColumnIndex()) {
        item.setIntervalStartDate( dateFmt.parseInt(strVal) );
      } else if (col == getEndDateColumnIndex()) {
        // Blank or whitespace-only text stores the fixed no-end value instead of parsing a date.
        if ( strVal.trim().length() <= 0 ) {
          // empty end date means the interval has no end
          item.setIntervalEndDate( 30000000 );
        } else {
          item.setIntervalEndDate( dateFmt.parseInt(strVal) );
        }
      }
      // These run even after a category change, before the queued re-sort, so the description
      // reflects the pre-sort selection until updateSort reselects.
      updateTotals();
      updateItemDescription();
    }
  }
}
