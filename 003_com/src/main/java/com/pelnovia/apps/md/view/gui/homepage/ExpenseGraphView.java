/*
 * Builds a home page panel that totals expense or income categories over a chosen date range and
 * draws them as nested thermometer graphs, with a list of transactions or segment links below. On
 * each refresh, ViewPanel scans the book's transactions into AcctSum nodes keyed by account, links
 * each node up its parent chain to the root, and then totals the tree. The top GraphLevel graphs
 * the first tree level that holds more than one item, and selecting a segment that can be broken
 * down adds a child GraphLevel beneath it. The deepest level's selection decides what the detail
 * panel lists. Refreshes and redraws go through collapsing refreshers, and the panel listens to
 * the book only while it is active.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDLabel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.awt.ThermometerGraph;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Home Page module that can display categorized expense graph information
 */
public class ExpenseGraphView implements HomePageView {
  /**
   * The preset types of graphs that we may display
   */
  enum GraphPresetType {
    /**
     * Each constant's resource key does three jobs: it is the label's string key, the popup action
     * command, and the value stored under the "gui.quick_graph_type" preference.
     */
    EXP_THIS_MONTH("graph_expthismonth"),
    EXP_LAST_MONTH("graph_explastmonth"),
    EXP_THIS_YEAR("graph_expthisyear"),
    EXP_LAST_30_DAYS("graph_explast30days"),
    EXP_LAST_365_DAYS("graph_explast365days"),
    EXP_NEXT_MONTH("graph_expnextmonth"),
    EXP_NEXT_30_DAYS("graph_expnext30days"),
    INC_THIS_MONTH("graph_incthismonth"),
    INC_LAST_MONTH("graph_inclastmonth"),
    INC_THIS_YEAR("graph_incthisyear"),
    INC_LAST_30_DAYS("graph_inclast30days"),
    INC_LAST_365_DAYS("graph_inclast365days");

    private String resourceKey = null;

    private GraphPresetType(String resourceKey) {
      this.resourceKey = resourceKey;
    }

    public String getResourceKey() {
      return resourceKey;
    }

    /**
     * Matches the stored setting against each preset's resource key with equals, so a missing or
     * unknown setting falls back to EXP_THIS_MONTH and the method never returns null.
     */
    public static GraphPresetType presetTypeFromPreferenceValue(String setting) {
      for (GraphPresetType preset : values()) {
        if (preset.getResourceKey().equals(setting))
          return preset;
      }
      return EXP_THIS_MONTH;
    }
  }

  /**
   * Each shared GridBag constraint is copied once and reused; graphConstraints puts a level's
   * graph in row 0 and subgraphConstraints puts the nested level in row 2, with a vertical weight
   * twice that of row 1.
   */
  private static GridC graphConstraints = GridC.getc(0, 0).wx(1.0f).fillx().copy();
  private static GridC detailConstraints = GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth().copy();
  private static GridC subgraphConstraints = GridC.getc(0, 2).wxy(1.0f, 2.0f).fillboth().copy();

  // if we have a thermometer segment that is smaller than this fraction, we group it with "Other"
  private static final double SIZE_THRESHOLD = 0.02;

  // maximum number of transactions listed in the detail panel
  private static final int NUM_CONTEXT_TXNS = 100;

  private PelnoviaGUI mdGUI = null;
  private ViewPanel view = null;
  private boolean active = false;
  /**
   * Orders AcctSum objects from the largest totalValue to the smallest; refreshGraph depends on
   * this order to stop at the first negative amount and to lump the small tail into "Other".
   */
  private Comparator sorter = null;
  /**
   * Refreshed from the preferences at the start of each reallyRefresh, and read by
   * AcctSum.toString and the "Other" segment label when they format amounts.
   */
  private char dec = '.'; // used for formatting numbers as currencies

  /**
   * Simple constructor that takes the top-level gui object
   */
  public ExpenseGraphView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;

    // Swapping the arguments in Long.compare gives the descending order; for example, totals 500
    // and 1200 sort as 1200, then 500.
    sorter = new Comparator() {
      public boolean equals(Object o1, Object o2) {
        return (compare(o1, o2) == 0);
      }

      public int compare(Object o1, Object o2) {
        AcctSum cat1 = (AcctSum) o1;
        AcctSum cat2 = (AcctSum) o2;
        return Long.compare(cat2.totalValue(), cat1.totalValue());
      }
    };
  }

  /**
   * @return the ID of this object, for view selection purposes
   */
  public String getID() {
    return "internal.expensegraph";
  }

  /**
   * @return returns the standard title for thsi view
   */
  public String toString() {
    return mdGUI.getStr("expenses_graph");
  }

  /**
   * @return the GUI component to draw for this view
   */
  public JComponent getGUIView(AccountBook book) {
    // The panel is built lazily, once until the next reset, so the book passed on the first call
    // is the one it keeps; later calls ignore their argument.
    if (view != null)
      return view;

    // Re-checks under the lock so that two callers racing past the first null test cannot build
    // two panels.
    synchronized (this) {
      if (view == null) {
        view = new ViewPanel(book);
      }
      return view;
    }
  }


  /**
   * Call back from the parent to tell us if this object is currently active or not
   */
  public void setActive(boolean active) {
    // The flag is stored even when there is no panel yet, so the ViewPanel constructor can
    // activate itself if it is created after setActive(true).
    this.active = active;
    if (view != null) {
      if (active)
        view.activate();
      else
        view.deactivate();
    }
  }

  /**
   * redraw upon request
   */
  public void refresh() {
    if (view != null) {
      view.refresh();
    }
  }

  /**
   * allows resetting this object, particularly after a book close and open.
   * Causes, for instance, drawing assets to be disposed
   */
  public synchronized void reset() {
    // Deactivating first removes the old panel's account listener, so the dropped panel stops
    // reacting to book changes; the next getGUIView builds a fresh one.
    setActive(false);
    view = null;
  }

  /**
   * cause certain actions in the graph to result in slightly different things
   */
  private JLinkListener linkListener = new JLinkListener() {
    public void linkActivated(Object target, InputEvent evt) {
      // Holding the platform accelerator modifier opens the target in a new window instead of the
      // current one.
      boolean newWindow = (evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) != 0;
      // Transactions are shown through their parent transaction, both here and in rowForTxn, so a
      // split line opens its whole transaction.
      if (target instanceof AbstractTxn) {
        if (newWindow)
          mdGUI.showTxnInNewWindow(((AbstractTxn) target).getParentTxn());
        else
          mdGUI.showTxn(((AbstractTxn) target).getParentTxn());
      } else if (target instanceof Account) {
        if (newWindow)
          mdGUI.selectAccountNewWindow((Account) target);
        else
          mdGUI.selectAccount((Account) target);
      } else if (target instanceof ThermometerGraph.Segment) {
        // A segment link selects that segment in the deepest graph level, the same level whose
        // selection refreshDetails reads.
        view.topGraphLevel.getBottomGraph().graph.setSelectedSegment((ThermometerGraph.Segment) target);
      } else {
        System.err.println("Unknown link target: " + target);
      }
    }
  };

  /**
   * internal GUI class
   */
  private class ViewPanel extends JPanel implements AccountListener, MouseListener, ActionListener {
    private AccountBook book = null;
    private static final String EDIT_REMINDERS = "edit_reminders";
    private JLabel graphTypeLabel = null;
    private JPanel detailPanel = null;
    /**
     * Maps Account to AcctSum; during a scan it holds only accounts with transactions in range,
     * and afterwards it is replaced by the full tree map that includes every ancestor.
     */
    private HashMap acctData = new HashMap();
    private boolean updating = false;
    private GraphPresetType selGraphType = GraphPresetType.EXP_THIS_MONTH;
    private GraphLevel topGraphLevel = null;

    /**
     * These three fields keep the range and category type of the last scan, so that refreshDetails
     * filters transactions the same way reallyRefresh totaled them.
     */
    private int firstDate = 0;
    private int lastDate = 0;
    private Account.AccountType catType;

    ViewPanel(AccountBook book) {
      this.book = book;

      // Restores the last chosen preset from preferences, using the same key that actionPerformed
      // writes.
      this.selGraphType = GraphPresetType.presetTypeFromPreferenceValue(mdGUI.getPreferences().getSetting("gui.quick_graph_type", GraphPresetType.EXP_THIS_MONTH.getResourceKey()));

      topGraphLevel = new GraphLevel();

      setLayout(new GridBagLayout());
      setOpaque(false);

      detailPanel = new JPanel(new GridBagLayout());
      detailPanel.setOpaque(false);

      // text label at top for quick selecting of graph type
      graphTypeLabel = new JLabel(mdGUI.getStr(selGraphType.getResourceKey()), JLabel.LEFT);
      graphTypeLabel.setHorizontalTextPosition(JLabel.RIGHT);
      graphTypeLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", mdGUI.getColors().secondaryTextFG));

      // Rows are 0 for the selector label, 1 for the top graph level (which takes the spare
      // space), and 3 for the detail list.
      add(graphTypeLabel, GridC.getc(0, 0).west());
      add(topGraphLevel, GridC.getc(0, 1).wxy(1.0f, 1.0f).fillboth().insets(6, 0, 0, 0));
      add(detailPanel, GridC.getc(0, 3).wx(1.0f).fillboth());

      setBorder(PelnoviaLAF.homePageInsetBorder);

      graphTypeLabel.addMouseListener(this);

      // if "active" was called before "getGUIView", then we haven't been
      // active yet. check if that's true, and activate ourselves.
      if (active) {
        activate();
      }
    }

    /**
     * called when user mouses down on choose action
     */
    public void mousePressed(MouseEvent evt) {
      // Builds a fresh popup on each press, with one action per preset; the action command is the
      // preset's resource key, which actionPerformed maps back to a preset.
      JPopupMenu popup = new JPopupMenu();
      for (GraphPresetType preset : GraphPresetType.values()) {
        popup.add(new MDAction(mdGUI, preset.getResourceKey(), preset.getResourceKey(), this));
      }
      popup.show(graphTypeLabel, 0, graphTypeLabel.getHeight());
    }

    /**
     * mouse listener
     */
    public void mouseReleased(MouseEvent evt) {
    }

    /**
     * mouse listener
     */
    public void mouseClicked(MouseEvent evt) {
    }

    /**
     * mouse listener
     */
    public void mouseEntered(MouseEvent evt) {
    }

    /**
     * mouse listener
     */
    public void mouseExited(MouseEvent evt) {
    }

    /**
     * called from where we set up our graph type map, to update the display when the graph type is changed
     */
    public void actionPerformed(ActionEvent evt) {
      GraphPresetType newGraphType = GraphPresetType.presetTypeFromPreferenceValue(evt.getActionCommand());
      if (newGraphType == null)
        return;
      // Choosing the preset that is already shown does nothing, so no preference write or rescan
      // happens.
      if (selGraphType.equals(newGraphType))
        return;
      selGraphType = newGraphType;
      mdGUI.getPreferences().setSetting("gui.quick_graph_type", newGraphType.getResourceKey());
      graphTypeLabel.setText(mdGUI.getStr(newGraphType.getResourceKey()));
      refresh();
    }

    /**
     * called when we become active
     */
    void activate() {
      // Registering as a listener and refreshing at once makes a newly active panel show current
      // data; deactivate undoes only the registration.
      book.addAccountListener(this);
      refresh();
    }

    /**
     * called when we become inactive
     */
    void deactivate() {
      book.removeAccountListener(this);
    }

    // refreshes the GUI in short order. Multiple calls will be collapsed
    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
      public void run() {
        reallyRefresh();
      }
    });

    void refresh() {
      refresher.enqueueRefresh();
    }

    void reallyRefresh() {
      // While refreshes are suspended the request is simply dropped; the display stays stale until
      // a later refresh request arrives.
      if (mdGUI.getSuspendRefreshes())
        return; // don't refresh now
      dec = mdGUI.getMain().getPreferences().getDecimalChar();
      int today = Util.getStrippedDateInt();
      // Both ends start at today and each switch case replaces them; the range is inclusive,
      // because the scan skips only dates strictly before firstDate or strictly after lastDate.
      int firstDate = today;
      int lastDate = today;
      Account.AccountType catType = Account.AccountType.EXPENSE;
      switch (selGraphType) {
        case EXP_LAST_MONTH:
          // The last-month cases step back a month from the first day of the current month, then
          // take the last day of that month, so the range covers one whole calendar month.
          firstDate = Util.incrementDate(Util.firstDayInMonth(today), 0, -1, 0);
          lastDate = Util.lastDayInMonth(firstDate);
          catType = Account.AccountType.EXPENSE;
          break;
        case EXP_THIS_YEAR:
          firstDate = Util.firstDayInYear(today);
          lastDate = Util.lastDayInYear(today);
          catType = Account.AccountType.EXPENSE;
          break;
        case EXP_LAST_30_DAYS:
          firstDate = Util.incrementDate(today, 0, 0, -30);
          lastDate = today;
          catType = Account.AccountType.EXPENSE;
          break;
        case EXP_LAST_365_DAYS:
          firstDate = Util.incrementDate(today, -1, 0, 0);
          lastDate = today;
          catType = Account.AccountType.EXPENSE;
          break;
        case INC_THIS_MONTH:
          firstDate = Util.firstDayInMonth(today);
          lastDate = Util.lastDayInMonth(today);
          catType = Account.AccountType.INCOME;
          break;
        case INC_LAST_MONTH:
          firstDate = Util.incrementDate(Util.firstDayInMonth(today), 0, -1, 0);
          lastDate = Util.lastDayInMonth(firstDate);
          catType = Account.AccountType.INCOME;
          break;
        case INC_THIS_YEAR:
          firstDate = Util.firstDayInYear(today);
          lastDate = Util.lastDayInYear(today);
          catType = Account.AccountType.INCOME;
          break;
        case INC_LAST_30_DAYS:
          firstDate = Util.incrementDate(today, 0, 0, -30);
          lastDate = today;
          catType = Account.AccountType.INCOME;
          break;
        case INC_LAST_365_DAYS:
          firstDate = Util.incrementDate(today, -1, 0, 0);
          lastDate = today;
          catType = Account.AccountType.INCOME;
          break;
        case EXP_THIS_MONTH:
          firstDate = Util.firstDayInMonth(today);
          lastDate = Util.lastDayInMonth(today);
          catType = Account.AccountType.EXPENSE;
          break;
        case EXP_NEXT_30_DAYS:
          firstDate = today;
          lastDate = Util.incrementDate(today, 0, 0, 30);
          catType = Account.AccountType.EXPENSE;
          break;
        case EXP_NEXT_MONTH:
          firstDate = Util.incrementDate(Util.firstDayInMonth(today), 0, 1, 0);
          lastDate = Util.lastDayInMonth(firstDate);
          catType = Account.AccountType.EXPENSE;
          break;
      }
      this.firstDate = firstDate;
      this.lastDate = lastDate;
      this.catType = catType;
      acctData.clear();
      // The sign flip matters because refreshGraph drops negative totals; without it, income
      // categories whose totals are negative would not be graphed.
      long mult = (catType == Account.AccountType.INCOME) ? -1 : 1; // make income positive!
      TransactionSet tset = book.getTransactionSet();
      // The scan holds the transaction set's monitor so the set is not iterated while other code
      // that locks it changes it.
      synchronized (tset) {
        for (AbstractTxn txn : tset.iterableTxns()) {
          Account acct = txn.getAccount();
          // Only transactions posted directly to an account of the chosen category type are
          // summed; parent sums are built afterwards from these leaves.
          if (acct.getAccountType() != catType)
            continue;
          int date = txn.getDateInt();
          if ((date < firstDate) ||
                  (date > lastDate))
            continue;
          // Each account gets one AcctSum, created on first use; value collects the signed raw
          // transaction amounts for that account alone.
          AcctSum sum = (AcctSum) acctData.get(acct);
          if (sum == null)
            acctData.put(acct, (sum = new AcctSum(acct)));
          sum.value += mult * txn.getValue();
        }
      }
      // do the full category sum
      HashMap newData = new HashMap();
      Iterator subaccts = acctData.values().iterator();
      while (subaccts.hasNext()) {
        AcctSum sum = (AcctSum) subaccts.next();
        newData.put(sum.acct, sum);
        Account parent = sum.acct.getParentAccount();
        while (parent != null) {
          // An ancestor that also has its own transactions reuses its acctData sum, so its own
          // value and its children live in one node; otherwise one empty sum per ancestor is
          // created in newData.
          AcctSum parentSum = (AcctSum) acctData.get(parent);
          if (parentSum == null) {
            parentSum = (AcctSum) newData.get(parent);
            if (parentSum == null)
              newData.put(parent, parentSum = new AcctSum(parent));
          }
          // addChild ignores duplicates, so when two siblings climb through the same parent, the
          // parent still lists each child only once. For example, Food:Groceries and Food:Dining
          // both add to one Food node, and Food is added once to the root.
          parentSum.addChild(sum);
          sum = parentSum;
          parent = parent.getParentAccount();
        }
      }

      // recursively calculate all the totals!
      AcctSum rootSum = (AcctSum) newData.get(book.getRootAccount());
      if (rootSum != null)
        rootSum.calculateTotals();
      acctData = newData;

      // With no data, the top level gets an empty constraint array, and refreshGraph then falls
      // back to a bare root sum with no children, which yields an empty graph.
      topGraphLevel.setConstraints(rootSum == null ? new AcctSum[0] : new AcctSum[]{rootSum});
      topGraphLevel.refreshGraph();

      refreshDetails();
    }

    /**
     * Width of the date column in the detail rows; it is reset for each list and measured from the
     * first row.
     */
    int dateWidth = 0;

    private void refreshDetails() {
      detailPanel.removeAll();
      GraphLevel graph = topGraphLevel.getBottomGraph();
      // The selection of the deepest level decides what is listed; with nothing selected, the
      // panel shows one link per segment of that level instead.
      AcctSum[] selected = (AcctSum[]) graph.graph.getSelectedTarget();
      int y = 0;

      if ((selected != null) && (selected.length > 0)) {
        int numTxns = 0;
        TxnSet txns = new TxnSet();
        TransactionSet tset = book.getTransactionSet();
        synchronized (tset) {
          for (AbstractTxn txn : tset.iterableTxns()) {
            int date = txn.getDateInt();
            if ((date < firstDate) ||
                    (date > lastDate))
              continue;
            Account acct = txn.getAccount();
            if (acct.getAccountType() != catType)
              continue;
            boolean isRelevant = false;
            // Tries the selected sums from last to first and stops at the first one that accepts
            // the transaction, so a transaction is added at most once.
            for (int i = selected.length - 1; i >= 0; i--) {
              if (selected[i].verifyAndAddTxn(txn, txns))
                break;
            }
          }
        }
        // sort the transactions now before we display them
        AccountUtil.sortTransactions(txns, 7);

        // add them to the window
        dateWidth = 0;
        for (AbstractTxn txn : txns) {
          AccountRow txnRow = rowForTxn(txn);
          if (dateWidth <= 0) {
            CustomDateFormat fmt = mdGUI.getPreferences().getShortDateFormatter();
            fmt.format(txn.getDateInt());
            // Measured once per list from a fixed sample value passed through the short date
            // formatter, plus 12 pixels of padding, so the middle column lines up in every row.
            dateWidth = mdGUI.getFonts().defaultMetrics.stringWidth(fmt.format(88888888)) + 12;
          }
          txnRow.setMiddleColumnX(dateWidth, AccountRow.ColumnAlignment.LEFT);
          detailPanel.add(txnRow, GridC.getc(0, y++).fillx().wx(1.0f));
        }
      } else {
        // when they choose top-level segments, we show those as labels for easy weblinking
        for (int i = 0; i < graph.graph.getNumSegments(); i++) {
          ThermometerGraph.Segment segment = graph.graph.getSegment(i);
          detailPanel.add(labelForObject(segment), GridC.getc(0, y++).west().fillx().wx(1.0f));
        }
      }
      redrawGUI();
    }

    private AccountRow rowForTxn(final AbstractTxn txn) {
      CurrencyType curr = txn.getAccount().getCurrencyType();
      String amtStr = curr.formatFancy(txn.getValue(),
              mdGUI.getPreferences().getDecimalChar());
      // The row's action opens the parent transaction; the accelerator modifier sends it to a new
      // window, as the shared link listener does.
      AccountRow label = new AccountRow(mdGUI, mdGUI.getPreferences().getShortDateFormatter().format(txn.getDateInt()), 0, txn.getDescription(), amtStr, txn.getValue(), txn, null, new MDAction(mdGUI, null) {
        public void actionPerformed(ActionEvent evt) {
          boolean newWindow = (evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) != 0;
          if (newWindow)
            mdGUI.showTxnInNewWindow(txn.getParentTxn());
          else
            mdGUI.showTxn(txn.getParentTxn());
        }
      });
      return label;
    }

    /**
     * The label links to the segment, so clicking it goes through linkListener and selects the
     * segment in the deepest graph level.
     */
    private JComponent labelForObject(ThermometerGraph.Segment target) {
      MDLabel label = new MDLabel(mdGUI);
      label.setTarget(target);
      label.setLinkListener(linkListener);
      return label;
    }

    // ========== BEGIN REDRAW CODE ==========

    private CollapsibleRefresher redrawer = new CollapsibleRefresher(new Runnable() {
      public void run() {
        reallyRedrawGUI();
      }
    });

    void redrawGUI() {
      redrawer.enqueueRefresh();
    }

    void reallyRedrawGUI() {
      Container parent = this;
      // Validates every ancestor up to the top container, so that size changes from adding or
      // removing rows and nested levels are laid out before the repaint.
      while (parent != null) {
        parent = parent.getParent();
        if (parent != null)
          parent.validate();
      }
      repaint();
    }

    // ========== BEGIN ACCOUNT LISTENER INTERFACE ==========

    public void accountModified(Account account) {
    }

    /**
     * Only expense and income balance changes can change the graphed totals, so other account
     * types do not trigger a rescan.
     */
    public void accountBalanceChanged(Account account) {
      if ((account.getAccountType() ==
              Account.AccountType.EXPENSE) ||
              (account.getAccountType() == Account.AccountType.INCOME))
        refresh();
    }

    public void accountDeleted(Account parentAccount, Account deletedAccount) {
    }

    public void accountAdded(Account parentAccount, Account newAccount) {
    }


    // ---------- MEMBER (SUBCLASS) - GraphLevel ------------
    class GraphLevel extends JPanel implements ItemListener {

      /**
       * Each level owns one graph and at most one nested level below it, so the levels form a
       * chain that getBottomGraph follows to its end.
       */
      ThermometerGraph graph = new ThermometerGraph();
      GraphLevel nextLevelDown = null;
      /**
       * The sums whose children this level graphs: the root for the top level, and the selected
       * segment's target for a nested level.
       */
      AcctSum[] constraints = null;
      int accountDepth = 0;

      /**
       * Constructor
       */
      GraphLevel() {
        setOpaque(false);
        setBackground(mdGUI.getColors().homePageBG);

        graph.setBackground(mdGUI.getColors().homePageBG);

        graph.addItemListener(this);

        setLayout(new GridBagLayout());
        add(graph, graphConstraints);
      }

      public String toString() {
        StringBuffer sb = new StringBuffer("Graph:");
        AcctSum[] accts = constraints;
        if ((accts != null) && (accts.length > 0)) {
          for (int i = 0; i < accts.length; i++) {
            if (i != 0)
              sb.append(", ");
            sb.append(accts[i]);
          }
        } else
          sb.append("<null>");
        if (graph != null) {
          sb.append("; graph items: ");
          sb.append(graph.getNumSegments());
          sb.append("; selected: ");
          sb.append(graph.getSelectedSegment());
        }
        return sb.toString();
      }

      /**
       * Follows nextLevelDown recursively, returning this level when nothing is nested below it.
       */
      public GraphLevel getBottomGraph() {
        GraphLevel nld = nextLevelDown;
        return ((nld != null) ? nld.getBottomGraph() : this);
      }

      public void setConstraints(AcctSum[] newConstraints) {
        constraints = newConstraints;
        refreshGraph();
      }

      public AcctSum[] getConstraints() {
        return constraints;
      }

      /**
       * Removing the direct child level drops the whole chain below it, because each deeper level
       * is a component inside that child.
       */
      private synchronized void removeSubgraphs() {
        if (nextLevelDown != null) {
          remove(nextLevelDown);
          nextLevelDown = null;
        }
      }

      public void refreshGraph() {
        AcctSum[] parents = constraints;
        if ((parents == null) || (parents.length <= 0))
          parents = new AcctSum[]{new AcctSum(book.getRootAccount())};
        // progress down from the root account until we find somewhere with more than
        // one node
        ArrayList accts = new ArrayList();
        while (true) {
          int numAccts = accts.size();
          for (int i = 0; i < parents.length; i++) {
            if (parents[i] == null)
              continue;
            ArrayList kids = parents[i].kids;
            if (kids != null)
              accts.addAll(parents[i].kids);
          }
          // The loop stops when a pass adds no children, when it finds zero or several, or when
          // the single child has its own value. Otherwise, for example, a root whose only child
          // Food has no own value, it moves down to Food's children.
          if ((numAccts == accts.size()) ||
                  (accts.size() != 1) ||
                  (((AcctSum) accts.get(0)).hasOwnValue())) {
            // we have enough to display! stop recursing
            // this includes discovery that there are no children
            break;
          }
          // we don't display in-between columns with only one data point.
          // we recurse and find somewhere with several!
          // get the children and jump to them
          parents = (AcctSum[]) accts.toArray(new AcctSum[1]);
          accts.remove(0);
        }

        // sort and take the sum of the totals
        Collections.sort(accts, sorter);
        CurrencyType baseCurr = book.getCurrencies().getBaseType();
        double total = 0;
        int usableCount = accts.size();
        for (int acctIdx = 0; acctIdx < usableCount; acctIdx++) {
          AcctSum acctSum = (AcctSum) accts.get(acctIdx);
          long baseAmt = acctSum.convertTo(baseCurr);
          // A negative base amount sets usableCount, so both this total and the drawing loop below
          // stop at that index.
          if (baseAmt < 0) {
            // the list is sorted, so only negative amounts follow; they are left out
            usableCount = acctIdx;
            break;
          }
          total += baseAmt;
        }

        // find what we're actually constraining to, if anything
        ThermometerGraph.Segment segment = graph.getSelectedSegment();
        AcctSum[] selAccts =
                ((segment == null)
                        ? null
                        : ((AcctSum[]) segment.getTarget()));

        // we now know how much we have to add. now add
        graph.reset();
        ThermometerGraph.Segment newSelSegment = null;

        for (int acctIdx = 0; acctIdx < usableCount; acctIdx++) {
          AcctSum acctSum = (AcctSum) accts.get(acctIdx);
          long baseAmt = acctSum.convertTo(baseCurr);
          if (baseAmt < 0)
            break; // negative amounts are not graphed
          double portion = (double) baseAmt / total; // baseAmt >= 0
          // Lumping starts only after indexes 0 through 10 are drawn on their own, and never for
          // the last usable item. For example, with a total of 10000, an item worth 150 has a
          // portion of 0.015, below 0.02, so it and every later usable item become one "Other"
          // segment.
          if ((acctIdx != (usableCount - 1)) &&
                  (acctIdx > 10) &&
                  (portion < SIZE_THRESHOLD)) {
            // lump the remainder all together
            AcctSum otherAccts = new AcctSum(acctSum.acct);
            long baseTotal = 0;
            for (int kidIdx = acctIdx; kidIdx < usableCount; kidIdx++) {
              AcctSum otherAcct = (AcctSum) accts.get(kidIdx);
              otherAccts.addChild(otherAcct);
              otherAccts.kidsValue += otherAcct.convertTo(otherAccts.curr);
            }
            baseTotal = otherAccts.convertTo(baseCurr);
            portion = (double) baseTotal / total;
            ThermometerGraph.Segment newSeg = graph.addSegment(mdGUI.getStr("other") + ": " + baseCurr.formatFancy(baseTotal, dec),
                    portion,
                    graph.nextColor(),
                    new AcctSum[]{otherAccts});
            if ((selAccts != null) && (selAccts.length > 1))
              newSelSegment = newSeg;
            break;
          } else {
            ThermometerGraph.Segment newSeg = graph.addSegment(acctSum.toString(),
                    portion,
                    graph.nextColor(),
                    new AcctSum[]{acctSum});
            // The previous single-account selection is matched by account identity, because each
            // refresh builds new AcctSum objects.
            if ((selAccts != null) &&
                    (selAccts.length == 1) &&
                    (selAccts[0].acct == acctSum.acct))
              newSelSegment = newSeg;
          }
        }
        if (newSelSegment != null)
          graph.setSelectedSegment(newSelSegment);
        GraphLevel nld = nextLevelDown;
        // Nested levels are refreshed after this one, so they read constraints that were set from
        // this level's current selection.
        if (nld != null)
          nld.refreshGraph();
        updateDisplay();
      }

      /**
       * @return true if the target array is a valid target for traversal
       */
      private boolean subgraphableTarget(AcctSum[] target) {
        if ((target == null) || (target.length <= 0))
          return false;
        int numChildren = 0;
        // Counts the sum's own value as one item plus each child, and a target can be split only
        // when there is more than one item. For example, Food with its own value and the kids
        // Groceries and a standalone Food counts 3.
        for (int i = 0; i < target.length; i++) {
          numChildren += target[i].hasOwnValue() ? 1 : 0;
          numChildren += target[i].numChildren();
        }
        return (numChildren > 1);
      }

      void updateDisplay() {
        ThermometerGraph.Segment segment = graph.getSelectedSegment();
        AcctSum[] target =
                ((segment == null)
                        ? null
                        : ((AcctSum[]) segment.getTarget()));
        // A selection that can be broken down reuses or creates the nested level and points it at
        // the segment's sums; any other selection removes the levels below.
        if (subgraphableTarget(target)) {
          if (target != null) {
            if (nextLevelDown == null) {
              nextLevelDown = new GraphLevel();
              add(nextLevelDown, subgraphConstraints);
            }
            nextLevelDown.setConstraints(target);
            nextLevelDown.refreshGraph();
          }
        } else {
          removeSubgraphs();
        }
        redrawGUI();
      }

      /**
       * called when someone clicks in this object's thermometer graph
       * <p/>
       * Implementation of ItemListener interface
       */
      public void itemStateChanged(ItemEvent evt) {
        // A click changes which level is deepest, so the subgraph chain is rebuilt before the
        // details are refreshed from the new bottom selection.
        updateDisplay();
        refreshDetails();
      }
    }
  }

  // ---------- MEMBER (SUBCLASS) - AcctSum ------------

  class AcctSum {
    /**
     * value holds the signed total of transactions posted directly to acct, in that account's
     * currency; kidsValue holds the children's totals converted into curr.
     */
    Account acct = null;
    CurrencyType curr = null;
    long value = 0, kidsValue = 0;
    ArrayList kids = null;

    AcctSum(Account acct) {
      this(acct, 0);
    }

    AcctSum(Account acct, long value) {
      this.acct = acct;
      this.curr = acct.getCurrencyType();
      // Root sums are kept in the book's base currency, so the root's total is comparable across
      // child currencies.
      if (acct.getAccountType() == Account.AccountType.ROOT)
        this.curr = acct.getBook().getCurrencies().getBaseType();
      this.value = value;
    }

    public long convertTo(CurrencyType curr) {
      // Converts this sum's total, which is its own value plus its children, from this sum's
      // currency into the given one.
      return CurrencyUtil.convertValue(totalValue(), this.curr, curr);
    }

    public boolean hasOwnValue() {
      // Because totalValue is value plus kidsValue, this is true exactly when value is nonzero.
      return kidsValue != totalValue();
    }

    /**
     * Adds the transaction if it's got an account that is descendent of accounts in the current list, or
     * if the list isn't full
     *
     * @return true if txn is descended from this AcctSum
     */
    public boolean verifyAndAddTxn(AbstractTxn txn, TxnSet txns) {
      // if it isn't us, ask our children.
      Account txnAcct = txn.getAccount();
      // Transactions whose account is not a descendant of this sum's account are refused, so the
      // caller can try another selected sum.
      if (!txnAcct.isDescendantOf(acct))
        return false;

      // if it us: is there room? if so add it immediately
      if (txns.getSize() < NUM_CONTEXT_TXNS) {
        txns.addTxn(txn);
        return true;
      }

      // no room! must replace a transaction, which should be the latest it's sorted
      int replaceIdx = -1;
      AbstractTxn minTxn = null;
      // Finds the listed transaction with the earliest date. On a date tie, the one with the highest
      // index wins, because only a strictly earlier date moves the pick.
      for (int i = txns.getSize() - 1; i >= 0; i--) {
        AbstractTxn testTxn = txns.getTxnAt(i);
        if (minTxn == null) {
          minTxn = testTxn;
          replaceIdx = i;
        } else if (testTxn.getDateInt() < minTxn.getDateInt()) {
          minTxn = testTxn;
          replaceIdx = i;
        }
      }
      // Once the list holds NUM_CONTEXT_TXNS entries, a new transaction gets in only if it is
      // dated after the earliest listed one, and it takes that one's slot. It still counts as
      // handled, so the caller stops trying other selected sums.
      if ((minTxn == null) || (minTxn.getDateInt() >= txn.getDateInt()))
        return true; // no replacement necessary
      // implied else
      txns.setTxnAt(txn, replaceIdx);
      return true;
    }

    public synchronized int numChildren() {
      // Zero both before any child is added and for the standalone copies made by
      // getStandaloneSum.
      return (kids == null) ? 0 : kids.size();
    }

    public synchronized void addChild(AcctSum kid) {
      if (kids == null)
        kids = new ArrayList();
      // Duplicates and self-links are skipped; since equals is not overridden here, both checks
      // compare object identity.
      if (kids.contains(kid) ||
              kid.equals(this))
        return;
      kids.add(kid);
    }

    /**
     * True when some child carries this sum's own account, which is the standalone copy that
     * calculateTotals appends.
     */
    private boolean hasStandaloneSum() {
      if (kids == null)
        return false; // there are no kids!
      for (int i = kids.size() - 1; i >= 0; i--)
        if (((AcctSum) kids.get(i)).acct == acct)
          return true;
      return false;
    }

    synchronized AcctSum getStandaloneSum() {
      // The copy has only the own value and no children, so it graphs as a leaf for the money
      // posted directly to a parent category.
      return new AcctSum(acct, value);
    }

    public long totalValue() {
      return value + kidsValue;
    }

    public String toString() {
      StringBuffer sb = new StringBuffer();
      if (acct.getAccountType() == Account.AccountType.ROOT)
        sb.append("<root>");
      // Root sums get a "<root>" prefix before the full name; the amount is formatted with the
      // decimal character from the last refresh.
      sb.append(acct.getFullAccountName());
      sb.append(": ");
      sb.append(curr.formatFancy(totalValue(), dec));
      return sb.toString();
    }

    public String toDetailedString() {
      return toDetailedString("");
    }

    /**
     * Debug dump of the tree, one line per sum, with two more spaces of indent for each level.
     */
    public String toDetailedString(String indent) {
      StringBuffer sb = new StringBuffer(indent);
      sb.append(this.toString());
      sb.append(" (value: ").append(curr.formatFancy(value, dec));
      sb.append("   kids value: ").append(curr.formatFancy(kidsValue, dec));
      sb.append(")\n");
      if (kids != null) {
        indent = indent + "  ";
        Iterator it = kids.iterator();
        while (it.hasNext())
          sb.append(((AcctSum) it.next()).toDetailedString(indent));
      }
      return sb.toString();
    }

    public void calculateTotals() {
      calculateTotals(0);
    }

    public void calculateTotals(int depth) {
      // Past depth 20 it only prints a warning and keeps recursing.
      if (depth++ > 20)
        System.err.println("going too deep when calculating totals for acctsum: " + this);
      long kidsTotal = 0;
      boolean hasKids = false;
      for (int i = 0; (kids != null) && (i < kids.size()); i++) {
        hasKids = true;
        AcctSum kid = (AcctSum) kids.get(i);
        if (kid.equals(this))
          continue;
        // Children are totaled first (post-order), so each kid's convertTo sees its final total.
        kid.calculateTotals(depth);
        kidsTotal += kid.convertTo(curr);
      }
      // The standalone copy is appended after the children are summed, so it is not counted into
      // kidsValue. For example, Food with value 200 and the child Groceries at 5000 ends with a
      // kidsValue of 5000, a total of 5200, and kids Groceries and Food at 200.
      if ((value != 0) &&
              hasKids &&
              !hasStandaloneSum()) {
        kids.add(getStandaloneSum());
      }
      kidsValue = kidsTotal;
    }

    /**
     * @return true if our account is somewhere beneath any of the provided
     * parent accounts
     */
    public boolean isUnder(AcctSum[] parents) {
      // Compares only the account's direct parent against each given sum's account, by identity.
      Account myParent = acct.getParentAccount();
      for (int i = parents.length - 1; i >= 0; i--) {
        if (myParent == parents[i].acct)
          return true;
      }
      return false;
    }

    public boolean isIn(AcctSum[] parents) {
      Account myParent = acct.getParentAccount();
      for (int i = parents.length - 1; i >= 0; i--) {
        // True when this sum's own account is the account of one of the given sums, compared by
        // identity.
        if (acct == parents[i].acct)
          return true;
      }
      return false;
    }

  }

  public static Color borderColor = Color.black;
}
