/*
 * Shows one budget as a table of category accounts, under a header bar for moving between budget
 * periods and filtering rows. activate builds the header through createGUI, and setBudget must
 * come after it, because it fills the title label and adds the table to the main panel built
 * there. populateView builds the table model from the book's category accounts and replaces the
 * table header's default mouse handling with BudgetTableMouseHandler. Every period change goes
 * through the table model and then updateModels, which copies the previous, current and next
 * periods into the three header summary views and into the date button's label.
 */
package com.pelnovia.apps.md.view.gui.budget;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetPeriod;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.PeriodType;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.gui.DisposablePanel;
import com.pelnovia.apps.md.view.gui.FlatButtonUI;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetPeriodSummaryModel;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetTableModel;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetPeriodSummaryView;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetTableView;
import com.pelnovia.apps.md.view.gui.budget.view.DateSelectionWindow;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.JTableHeader;

/**
 * Panel used to display and edit budgets.
 */
public class BudgetPane extends DisposablePanel {

  /* Private members */
  private BudgetTableView budgetView;
  /**
   * Set only by setBudget and null until then, which getURI and goneAway check for.
   */
  private Budget budget;
  /**
   * Captured once at construction, so populateView searches the categories of the account that was
   * current then, not of a later one.
   */
  private final Account rootAccount;
  private final PelnoviaGUI mdGUI;
  private JLabel titleLabel;
  private JPanel mainPanel;
  /**
   * Row filter toggles, kept in one ButtonGroup so that only one is selected at a time.
   */
  private JToggleButton all, budgeted, active;
  private JButton currentDateButton;
  private BudgetTableModel tableModel;
  /**
   * Always the same object as this; it is handed to the period selection window.
   */
  private BudgetPane thisBudgetPane;
  private MDAction currentDateAction;
  /**
   * Kept so that goneAway can remove this same listener from the book.
   */
  private AccountListener accountListener;
  /**
   * Created on first use by showPeriodSelection and reused afterwards.
   */
  private DateSelectionWindow periodSelector;

  /** Creates a new budget pane. */
  public BudgetPane(final PelnoviaGUI mdGUI) {
    this.rootAccount = mdGUI.getCurrentAccount();
    this.mdGUI = mdGUI;
    this.thisBudgetPane = this;
  }

  /** Sets the budget to use for this pane. */
  public void setBudget(final Budget budget) {
    if (budget == null) {
      throw new IllegalArgumentException("Budget can't be null");
    }

    this.budget = budget;
    // titleLabel exists only after createGUI, so activate has to run before setBudget or this line
    // throws a NullPointerException.
    this.titleLabel.setText("  " + this.budget.getName());

    // On an IOException the stack trace is printed and the account listener below is never
    // registered.
    try {
      this.populateView();
    } catch (final IOException e) {
      e.printStackTrace();
      return;
    }

    // Only balance changes matter to the table: a balance change on any account of the book
    // triggers a full model refresh, while modify, add and delete events are ignored.
    this.budget.getBook().addAccountListener(this.accountListener = new AccountListener() {
      @Override
      public void accountModified(final Account acct) {
        // do nothing
      }

      @Override
      public void accountBalanceChanged(final Account acct) {
        BudgetPane.this.tableModel.refresh();
      }

      @Override
      public void accountDeleted(final Account parentAccount, final Account oldAccount) {
        // do nothing
      }

      @Override
      public void accountAdded(final Account parentAccount, final Account newAccount) {
        // do nothing
      }
    });
  }

  /** Gets the budget to use for this pane. */
  public Budget getBudget() {
    return this.budget;
  }

  @Override
  public String getName() {
    // Returns the title text with its two leading spaces, or null before createGUI has built the
    // label.
    return this.titleLabel == null ? null : this.titleLabel.getText();
  }

  @Override
  public String getURI() {
    // With no budget yet, the pane points to the home URL instead of a budget URL built from the
    // budget key.
    if (this.budget == null) {
      return URLUtil.getPelnoviaURL("gohome");
    } else {
      return URLUtil.getBudgetURL(this.budget.getKey());
    }
  }

  @Override
  public void activate() {
    // Just refresh the panel if it's already been created
    if (this.mainPanel == null) {
      // The first activation builds the header and an empty main panel; setBudget adds the table
      // itself later.
      this.createGUI();
    } else {
      this.budgetView.refresh();
    }
  }

  @Override
  public boolean goingAway() {
    // We don't let anything stop us from leaving
    return true;
  }

  @Override
  public void goneAway() {
    // The listener lives on the budget's book, so removal is only possible once a budget has been
    // set.
    if (this.budget != null) {
      this.budget.getBook().removeAccountListener(this.accountListener);
    }
  }

  /**
   * Lays out the header left to right in one GridBag row, with x as the next free column: title, a
   * stretching strut, the previous button, the date button, the next button, the three filter
   * toggles and the budgets button, with fixed struts between the groups.
   */
  private void createGUI() {
    this.setLayout(new BorderLayout());
    this.titleLabel = new JLabel("");
    this.titleLabel.setFont(this.mdGUI.getFonts().detailTitle);
    this.titleLabel.setForeground(this.mdGUI.getColors().filterBarFG);
    this.titleLabel.setOpaque(false);
    int x = 0;
    final JPanel headerContainer = new JPanel(new GridBagLayout());

    headerContainer.setOpaque(true);
    headerContainer.setBackground(this.mdGUI.getColors().filterBarBG);

    headerContainer.add(this.titleLabel, GridC.getc(x++, 0));
    // Only this strut has a horizontal weight, so it takes all spare width and pushes the controls
    // to the right edge.
    headerContainer.add(Box.createHorizontalStrut(30), GridC.getc(x++, 0).wx(1));

    final JButton previousDateButton = new JButton(new MDAction(this.mdGUI, null) {
      @Override
      public void actionPerformed(final ActionEvent evt) {
        BudgetPane.this.advanceRecedePeriod(ChangePeriod.RECEDE);
      }
    }.addIcon(this.mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_left.png")));
    previousDateButton.setBorderPainted(false);

    final JButton nextDateButton = new JButton(new MDAction(this.mdGUI, null) {
      @Override
      public void actionPerformed(final ActionEvent evt) {
        BudgetPane.this.advanceRecedePeriod(ChangePeriod.ADVANCE);
      }
    }.addIcon(this.mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png")));
    nextDateButton.setBorderPainted(false);

    // Kept as a field because updateModels changes its label to the current period's description.
    this.currentDateAction = new MDAction(this.mdGUI, null) {
      @Override
      public void actionPerformed(final ActionEvent evt) {
        BudgetPane.this.showPeriodSelection();
      }
    };

    this.currentDateButton = new JButton(this.currentDateAction);
    this.mdGUI.applyToolbarButtonProperties(this.currentDateButton);

    headerContainer.add(previousDateButton, GridC.getc(x++, 0));
    // x is not incremented here, so the 120 pixel strut shares a column with the date button and
    // sets that column's minimum width; fillx then stretches the button across it.
    headerContainer.add(Box.createHorizontalStrut(120), GridC.getc(x, 0));
    headerContainer.add(this.currentDateButton, GridC.getc(x++, 0).fillx());
    headerContainer.add(nextDateButton, GridC.getc(x++, 0));
    headerContainer.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0));

    // Create and add the button filter panel.
    this.all = new JToggleButton(new MDAction(this.mdGUI, "bdgt_all") {
      @Override
      public void actionPerformed(final ActionEvent evt) {
        BudgetPane.this.budgetView.setRowFilter(
            BudgetFilters.ALL_CATEGORIES);
      }
    });

    this.budgeted = new JToggleButton(new MDAction(this.mdGUI, "bdgt_amt_s") {
      @Override
      public void actionPerformed(final ActionEvent evt) {
        BudgetPane.this.budgetView.setRowFilter(
            BudgetFilters.BUDGETED_CATEGORIES);
      }
    });

    this.active = new JToggleButton(new MDAction(this.mdGUI, "bdgt_active") {
      @Override
      public void actionPerformed(final ActionEvent evt) {
        BudgetPane.this.budgetView.setRowFilter(
            BudgetFilters.ACTIVE_CATEGORIES);
      }
    });

    // Add the three segmented toggle buttons and place them
    // all in the same button group.
    this.all.setSelected(true);

    // The LEFT, MIDDLE and RIGHT types draw the three toggles as one segmented control.
    this.mdGUI.applyFilterBarProperties(this.all, FlatButtonUI.FlatButtonType.LEFT);
    this.mdGUI.applyFilterBarProperties(this.budgeted, FlatButtonUI.FlatButtonType.MIDDLE);
    this.mdGUI.applyFilterBarProperties(this.active, FlatButtonUI.FlatButtonType.RIGHT);

    final ButtonGroup tabButtonGroup = new ButtonGroup();
    tabButtonGroup.add(this.all);
    tabButtonGroup.add(this.budgeted);
    tabButtonGroup.add(this.active);

    headerContainer.add(this.all, GridC.getc(x++, 0));
    headerContainer.add(this.budgeted, GridC.getc(x++, 0));
    headerContainer.add(this.active, GridC.getc(x++, 0));
    headerContainer.add(Box.createHorizontalStrut(20), GridC.getc(x++, 0));

    final JButton openBudgetsButton = new JButton(new MDAction(this.mdGUI, "budgets...") {
      @Override
      public void actionPerformed(final ActionEvent e) {
        BudgetPane.this.mdGUI.showBudgetTool();
      }
    });
    this.mdGUI.applyToolbarButtonProperties(openBudgetsButton);

    headerContainer.add(openBudgetsButton, GridC.getc(x++, 0));
    headerContainer.add(Box.createHorizontalStrut(10), GridC.getc(x++, 0));
    this.add(headerContainer, BorderLayout.PAGE_START);
    this.mainPanel = new JPanel(new BorderLayout());
    this.add(this.mainPanel, BorderLayout.CENTER);
  }

  /**
   * Takes today's date and the book's base currency, collects every category account under
   * rootAccount sorted by CATEGORY_SORT_COMPARATOR, and builds the table model from them and the
   * budget's items.
   */
  private void populateView() throws IOException {
    final Date now = Calendar.getInstance().getTime();
    final CurrencyType base = this.mdGUI.getCurrentBook().getCurrencies().getBaseType();
    final List<Account> accounts = AccountUtil.allMatchesForSearch(this.rootAccount,
        AcctFilter.CATEGORY_FILTER);
    Collections.sort(accounts, CATEGORY_SORT_COMPARATOR);
    this.tableModel = new BudgetTableModel(accounts, this.budget.getItemList(), now, base);
    this.budgetView = new BudgetTableView(this.mdGUI, this.tableModel);
    // Matches the all toggle, which createGUI selects at the start.
    this.budgetView.setRowFilter(BudgetFilters.ALL_CATEGORIES);
    // The model gets the view only after the view exists; from here on the two refer to each
    // other.
    this.tableModel.setTableView(this.budgetView);
    // updateModels reads the three summary views from budgetView, so it has to follow the view's
    // creation.
    this.updateModels();
    this.budgetView.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    final JTableHeader header = this.budgetView.getTableHeader();

    // All default header mouse and motion listeners are dropped, so the header's built-in click
    // and drag handling no longer applies; afterwards only BudgetTableMouseHandler reacts to the
    // header.
    for (final MouseListener mouseListener : header.getMouseListeners()) {
      header.removeMouseListener(mouseListener);
    }
    for (final MouseMotionListener mmListener : header.getMouseMotionListeners()) {
      header.removeMouseMotionListener(mmListener);
    }
    final BudgetTableMouseHandler mouser = new BudgetTableMouseHandler();
    header.addMouseListener(mouser);
    header.addMouseMotionListener(mouser);

    final JScrollPane scrollPane = new JScrollPane(this.budgetView);
    scrollPane.setColumnHeaderView(this.budgetView.getTableHeader());
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    this.mainPanel.add(scrollPane, BorderLayout.CENTER);
    this.mainPanel.setOpaque(false);
  }

  private enum ChangePeriod {
    ADVANCE,
    RECEDE,
  }

  private void showPeriodSelection() {
    // Creates a single selection window on first use and shows it as a popover anchored at the
    // date button.
    if (this.periodSelector == null) {
      this.periodSelector = new DateSelectionWindow(this.thisBudgetPane, this.mdGUI);
    }

    this.periodSelector.showPopoverFromComponent(this.currentDateButton);
  }

  /**
   * Switches the period type in the model, then refreshes the summary views and repaints the
   * header, which draws those views.
   */
  private void setPeriodType(final PeriodType newPeriodType) {
    this.tableModel.setPeriodType(newPeriodType);
    this.updateModels();
    this.budgetView.getTableHeader().repaint();
  }

  public void deselectPeriodSummaryViews() {
  }

  /**
   * Turns off the hover highlight on all three period summary views.
   */
  public void unfocusPeriodSummaryViews() {

    this.budgetView.getCurrentPeriodView().highlight(false);
    this.budgetView.getPreviousPeriodView().highlight(false);
    this.budgetView.getNextPeriodView().highlight(false);
  }

  /**
   * Moves the model one period forward or back, then refreshes the summary views, the table rows
   * and the header, in that order.
   */
  private void advanceRecedePeriod(final ChangePeriod changePeriod) {
    if (changePeriod.equals(ChangePeriod.ADVANCE)) {
      this.tableModel.advancePeriod();
    } else if (changePeriod.equals(ChangePeriod.RECEDE)) {
      this.tableModel.recedePeriod();
    } else {
      return;
    }

    this.updateModels();
    // Rows show amounts for the displayed periods, so the whole table must redraw after the period
    // moves.
    this.tableModel.fireTableDataChanged();

    this.tableModel.getCurrentBudgetPeriod().getDescription();

    this.budgetView.getTableHeader().repaint();
  }

  /**
   * value is a zero-based index within year for the chosen period type, and the start date built
   * from it becomes the model's current period; types not handled below leave startDate at 0.
   */
  public void budgetPeriodSelected(final int value, final int year,
                                   final PeriodType selectionPeriodType) {
    this.tableModel.getCurrentDate();
    int startDate = 0;

    if (selectionPeriodType.equals(PeriodType.MONTH)) {
      final Calendar cal = Calendar.getInstance();
      cal.clear(); // zero hours, minutes seconds
      cal.set(Calendar.YEAR, year);
      cal.set(Calendar.DATE, 1);
      // Calendar.MONTH is zero-based, so value 0 means January and value 2 means March; the period
      // starts on day 1.
      cal.set(Calendar.MONTH, value);
      startDate = DateUtil.convertCalToInt(cal);
    } else if (selectionPeriodType.equals(PeriodType.WEEK)) {
      final Calendar cal = Calendar.getInstance();
      cal.clear(); // zero hours, minutes seconds
      cal.set(Calendar.YEAR, year);
      // WEEK_OF_YEAR is one-based, so value 0 selects week 1 and value 9 selects week 10.
      cal.set(Calendar.WEEK_OF_YEAR, value + 1);
      startDate = DateUtil.convertCalToInt(cal);
    } else if (selectionPeriodType.equals(PeriodType.BIWEEK)) {
      final Calendar cal = Calendar.getInstance();
      cal.clear(); // zero hours, minutes seconds
      cal.set(Calendar.YEAR, year);
      // Each biweek covers two weeks and WEEK_OF_YEAR is one-based; for example value 3 sets week 7.
      cal.set(Calendar.WEEK_OF_YEAR, value * 2 + 1);
      startDate = DateUtil.convertCalToInt(cal);

    } else if (selectionPeriodType.equals(PeriodType.YEAR)) {
      // A year period starts on the first of January of the given year.
      startDate = DateUtil.getDate(year, 1, 1);
    }

    final BudgetPeriod budgetPeriod = new BudgetPeriod(startDate, selectionPeriodType);
    this.tableModel.setCurrentBudgetPeriod(budgetPeriod);

    this.updateModels();

    this.budgetView.getTableHeader().repaint();

  }

  /**
   * Pushes the model's previous, current and next periods into the header summary models and
   * labels the date button with the current period's description; call it after every period
   * change.
   */
  private void updateModels() {
    final BudgetPeriodSummaryModel prevModel = this.budgetView.getPreviousPeriodView().getModel();
    final BudgetPeriodSummaryModel currModel = this.budgetView.getCurrentPeriodView().getModel();
    final BudgetPeriodSummaryModel nextModel = this.budgetView.getNextPeriodView().getModel();

    prevModel.setBudgetPeriod(this.tableModel.getPreviousBudgetPeriod());
    currModel.setBudgetPeriod(this.tableModel.getCurrentBudgetPeriod());
    nextModel.setBudgetPeriod(this.tableModel.getNextBudgetPeriod());

    this.currentDateAction.setLabelString(this.tableModel.getCurrentBudgetPeriod().getDescription());
  }

  private BudgetPeriodSummaryView getViewAtPoint(final Point p) {
    // Maps the header column under p to the period summary view shown in that column.
    final int column = this.budgetView.getTableHeader().columnAtPoint(p);
    return this.budgetView.getMonthViewAtColumn(column);
  }

  /**
   * Replaces the header's default mouse handling: a press on a period's button selects it, a click
   * on it opens that period's popup menu, moving highlights the button under the cursor, and
   * leaving the header clears highlights. Periods whose end date is before today are not
   * highlighted, and clicks on them are ignored.
   */
  class BudgetTableMouseHandler implements MouseListener, MouseMotionListener {

    @Override
    public void mouseClicked(final MouseEvent e) {
      final Point point = e.getPoint();
      final int column = BudgetPane.this.budgetView.getTableHeader().columnAtPoint(point);
      // Clicks on the first header column are ignored.
      if (column == 0) {
        return;
      }
      BudgetPeriodSummaryView view = BudgetPane.this.getViewAtPoint(point);
      // Get the rectangle describing the month view, to adjust
      // the mouse point for calculating overlap with the button.
      final Rectangle periodRect = BudgetPane.this.budgetView.getTableHeader().getHeaderRect(column);
      // Shifts the point into the header cell's own coordinates; for example, a click at x 350 in
      // a column starting at x 300 gives x 50.
      final Point periodPoint = new Point(point.x - periodRect.x, point.y - periodRect.y);
      if (view != null && view.isPointOverButton(periodPoint)) {
        // If it's in the past, just ignore the click.
        final BudgetPeriod budgetPeriod = BudgetPane.this.tableModel.getBudgetPeriodForColumn(column);
        final int now = DateUtil.getStrippedDateInt();
        // Today's stripped date and the period's end date are compared as date ints, so a period
        // that ends today still accepts the click.
        if (budgetPeriod.getEndDate() >= now) {
          // The popup is anchored at the top left corner of the clicked header cell.
          view.showPopupMenu(BudgetPane.this.mdGUI, BudgetPane.this.getBudget(), BudgetPane.this.tableModel, e.getComponent(),
              new Point(periodRect.x, periodRect.y), budgetPeriod); // Get the view again. A new one may have been created.
          BudgetPane.this.deselectPeriodSummaryViews();
          view = BudgetPane.this.getViewAtPoint(point);
        }

      }
    }

    @Override
    public void mousePressed(final MouseEvent e) {
      // Selects the summary view when the press lands on its button, using the same
      // header-cell-relative point as mouseClicked.
      final BudgetPeriodSummaryView view = BudgetPane.this.getViewAtPoint(e.getPoint());
      final Point point = e.getPoint();
      final int column = BudgetPane.this.budgetView.getTableHeader().columnAtPoint(point);
      // Get the rectangle describing the month view, to adjust
      // the mouse point for calculating overlap with the button.
      final Rectangle periodRect = BudgetPane.this.budgetView.getTableHeader().getHeaderRect(column);
      final Point periodPoint = new Point(point.x - periodRect.x, point.y - periodRect.y);
      if (view != null && view.isPointOverButton(periodPoint)) {
        view.select(true);
      }
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
    }

    @Override
    public void mouseEntered(final MouseEvent e) {
    }

    @Override
    public void mouseExited(final MouseEvent e) {
      // Leaving the header clears all hover highlights.
      BudgetPane.this.unfocusPeriodSummaryViews();
      BudgetPane.this.deselectPeriodSummaryViews();
    }

    @Override
    public void mouseDragged(final MouseEvent e) {
    }

    /**
     * Highlights at most one of the three summary views, the one identical to highlightView; null
     * turns all three off.
     */
    private void highlightPeriodHeaderButton(final BudgetPeriodSummaryView highlightView) {
      final BudgetPeriodSummaryView current = BudgetPane.this.budgetView.getCurrentPeriodView();
      final BudgetPeriodSummaryView previous = BudgetPane.this.budgetView.getPreviousPeriodView();
      final BudgetPeriodSummaryView next = BudgetPane.this.budgetView.getNextPeriodView();
      current.highlight(highlightView == current);
      previous.highlight(highlightView == previous);
      next.highlight(highlightView == next);
    }

    @Override
    public void mouseMoved(final MouseEvent e) {
      // Clears every highlight first, so only the view under the cursor can end up highlighted.
      BudgetPane.this.unfocusPeriodSummaryViews();

      final Point point = e.getPoint();
      final BudgetPeriodSummaryView view = BudgetPane.this.getViewAtPoint(point);
      BudgetPeriodSummaryView highlightView = null;
      if (view != null) {
        // Disable the buttons in the past.
        final BudgetPeriod bp = view.getModel().getBudgetPeriod();
        final int viewDate = bp.getEndDate();
        // A period that ended before today stays unhighlighted; one ending today or later is
        // highlighted.
        if (viewDate >= DateUtil.getStrippedDateInt()) {
          highlightView = view;
        }
      }
      this.highlightPeriodHeaderButton(highlightView);
    }
  }

  /**
   * Orders null accounts first, then by account type with the higher type code first, since rhs is
   * compared against lhs, then by full account name ascending; two categories of the same type
   * therefore sort alphabetically by full name.
   */
  private static final Comparator<Account> CATEGORY_SORT_COMPARATOR = new Comparator<Account>() {
    @Override
    public int compare(final Account lhs, final Account rhs) {
      if (lhs == null) {
        return rhs == null ? 0 : -1;
      }
      if (rhs == null) {
        return 1;
      }
      final int typeComp = rhs.getAccountType().compareCodeTo(lhs.getAccountType());
      if (typeComp != 0) {
        return typeComp;
      }

      return lhs.getFullAccountName().compareTo(rhs.getFullAccountName());
    }
  };
}
