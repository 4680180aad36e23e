/*
 * Builds a dashboard strip that shows the book's net worth over time as a filled area chart, with
 * the current total beside it. Clicking the "net worth" label opens a popup whose three actions
 * set the time period and ask for a recalculation. While the item is active it listens to the
 * book, and each balance change also asks for a recalculation. The work runs on the application's
 * background thread, which sums transactions and starting balances into cumulative per-interval
 * totals. Those totals reach the Swing thread through a NetWorthState, which stores them in values
 * and repaints the meter.
 */
package com.pelnovia.apps.md.view.gui.dashboard;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountIterator;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.ToolbarLabel;
import com.pelnovia.awt.GridC;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class NetWorthDashboardItem extends JPanel implements DashboardItem, AccountListener {

  private PelnoviaGUI mdGUI;
  private AccountBook   book;
  private boolean       isActive = false;
  private Object        calculationLock = new Object();

  private Color         lineColor;
  private Color         graphColor;

  private MDAction      thisMonthAction;
  private MDAction      thisYearAction;
  private MDAction      allTimeAction;

  private NetWorthMeterComponent meterComp;
  private JLabel                 popupLabel;
  private JLabel                 netWorthLabel;
  private JLabel                 amtLabel;
  private CurrencyType           baseCurrency;
  /**
   * Net worth per interval, ordered oldest first; it is replaced only on the Swing thread and read
   * by the meter when it paints.
   */
  private long[]                 values;
  /**
   * Period selectors stored in timePeriod; LAST_TWELVE_MONTHS is the default and is chosen by the
   * "this_year" action.
   */
  private static final int       LAST_TWELVE_MONTHS = 0, THIS_MONTH = 1, ALL_DATES = 2;

  /**
   * Decimal separator used to format the total; it is reread from preferences on every setActive
   * call.
   */
  private char                   dec = '.';


  /**
   * The labels and meter must exist before preferencesUpdated runs at the end, because that method
   * sets their text, colours and icon.
   */
  public NetWorthDashboardItem(PelnoviaGUI mdGUI, AccountBook book) {
    super();
    this.mdGUI = mdGUI;
    this.book  = book;

    setLayout(new GridBagLayout());
    setOpaque(false);
    netWorthLabel = new ToolbarLabel(mdGUI, " ");
    meterComp     = new NetWorthMeterComponent();
    setBorder(BorderFactory.createEmptyBorder(8, 0, 8, 0));

    amtLabel   = new ToolbarLabel(mdGUI, "");

    thisMonthAction = new MDAction(mdGUI, "this_month", "last_30_days", new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        timePeriod = THIS_MONTH;
        recalcNeeded();
      }
    });

    thisYearAction = new MDAction(mdGUI, "this_year", "this_year", new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        timePeriod = LAST_TWELVE_MONTHS;
        recalcNeeded();
      }
    });

    allTimeAction = new MDAction(mdGUI, "all_dates", "all_dates", new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        timePeriod = ALL_DATES;
        recalcNeeded();
      } });

    add(popupLabel    = new JLabel(),   GridC.getc(0,0).center().insets(0, 0, 0, 2));
    add(netWorthLabel, GridC.getc(1,0).center().fillboth());
    add(meterComp,     GridC.getc(2,0).wxy(1.0f, 1.0f).fillboth());
    add(amtLabel,      GridC.getc(3,0).center());
    preferencesUpdated();
    netWorthLabel.addMouseListener(new MouseAdapter() {

      public void mousePressed(MouseEvent evt) {
        showPopup();
      }
    });
  }


  private void showPopup() {
    JPopupMenu popup = new JPopupMenu();
    popup.add(thisMonthAction);
    popup.add(thisYearAction);
    popup.add(allTimeAction);
    popup.show(netWorthLabel, 0, netWorthLabel.getHeight());
  }


  /**
   * The decimal character is refreshed before the early return, so it also updates when the active
   * state is unchanged. Activating registers the listener and starts a calculation at once.
   * Deactivating only unregisters, so the last chart stays in place.
   */
  public void setActive(boolean isActive) {
    dec = mdGUI.getPreferences().getDecimalChar();
    if (isActive == this.isActive) return;
    if (isActive) {
      book.addAccountListener(this);
      recalcNeeded();
    }
    else
      book.removeAccountListener(this);
    this.isActive = isActive;
  }

  public void updateUI() {
    super.updateUI();
    // the super.updateUI() method is called in the super's constructors,
    // and in those cases netWorthLabel is null
    // so we can't simply call preferencesUpdated() here without checking for null first
    if (netWorthLabel != null) {
      preferencesUpdated();
    }
  }
  
  /**
   * Rereads theme colours and strings. lineColor draws the meter's axes and graphColor drives its
   * fill gradient.
   */
  public void preferencesUpdated() {
    lineColor  = mdGUI.getColors().headerBG.darker();
    graphColor = mdGUI.getColors().headerFG;

    netWorthLabel.setText(mdGUI.getStr("net_worth")+": ");
    netWorthLabel.setForeground(mdGUI.getColors().headerFG);
    amtLabel.setForeground(mdGUI.getColors().headerFG);
    popupLabel.setIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", mdGUI.getColors().defaultTextForeground));
  }


  public void accountModified(Account acct) {
  }
  
  public void accountBalanceChanged(Account acct) {
    recalcNeeded();
  }

  public void accountDeleted(Account parentAcct, Account acct) {
  }
  public void accountAdded(Account parentAcct, Account acct) {
  }

  private boolean recalcNeeded = false;

  /**
   * The flag lets queued runs coalesce. The first run to start clears it, so later queued runs
   * return at once unless another change set it again in the meantime.
   */
  private void recalcNeeded() {
    recalcNeeded = true;
    mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(networthCalculation);
  }


  private Thread backgroundCalcThread = new Thread();
  private int timePeriod = LAST_TWELVE_MONTHS;

  private Runnable networthCalculation = new Runnable() {
    
    @Override
    public void run() {
      // The lock makes runs execute one at a time. Clearing the flag before computing means a
      // change that arrives mid-run sets it again and forces one more pass.
      if (!recalcNeeded) return;
      synchronized (calculationLock) {
        recalcNeeded = false;
        baseCurrency = book.getCurrencies().getBaseType();
        int intervalUnit = Calendar.MONTH;
        int today = Util.getStrippedDateInt();
        int lastDate = today;
        int firstDate = today;
        Calendar cal = Calendar.getInstance();
        TransactionSet tset = book.getTransactionSet();
        // Finds the earliest and latest transaction dates, each widened to include today. Only
        // ALL_DATES keeps this range; the other periods overwrite it below.
        synchronized(tset) {
          for (AbstractTxn txn : tset.iterableTxns()) {
            int txnDate = txn.getDateInt();
            if (txnDate < firstDate)
              firstDate = txnDate;
            if (txnDate > lastDate)
              lastDate = txnDate;
          }
        }
        switch(timePeriod) {
        case LAST_TWELVE_MONTHS:
          lastDate  = today;
          // From the month step used later with (0, 1, 0), the arguments appear to be years,
          // months and days, so this is one year before today.
          firstDate = Util.incrementDate(today, -1, 0, 0);
          intervalUnit = Calendar.MONTH;
          break;

        case THIS_MONTH:
          lastDate  = today;
          // cal still holds the current time, so this moves it back one month. Daily intervals
          // then cover roughly the last month, matching the "last_30_days" label.
          cal.add(Calendar.MONTH, -1);
          firstDate = Util.convertCalToInt(cal);
          intervalUnit = Calendar.DATE;
          break;

        case ALL_DATES:
          intervalUnit = Calendar.MONTH;
          break;
        }

        Util.setCalendarDate(cal, firstDate);
        Map<Account, Long> balances = new HashMap<Account, Long>();
        TxnSet allTxns = book.getTransactionSet().getAllTxns();
        AccountUtil.sortTransactions(allTxns, 0);
        int numTxns = allTxns.getSize();
        IntervalAmount currInterval = intervalForDate(lastDate, intervalUnit, null);
        ArrayList<IntervalAmount> intervals = new ArrayList<IntervalAmount>();
        intervals.add(currInterval);
        // The walk runs from the last index down, relying on the sort to leave transactions in
        // ascending date order. currInterval therefore always holds the oldest interval made so
        // far.
        for (int i=numTxns-1; i>=0; i--) {
          AbstractTxn txn = allTxns.getTxn(i);
          int txnDate = txn.getDateInt();
          // Transactions dated after the period end are excluded. Under ALL_DATES, lastDate
          // already includes future-dated transactions.
          if (txnDate > lastDate) continue;
          if (!txn.getAccount().shouldBeIncludedInNetWorth()) continue;
          // A new, older interval is opened only for dates inside the period. Earlier transactions
          // fall into the oldest interval and, through its chain, into every later one, which
          // makes them part of each opening total. In daily mode, days without transactions get no
          // interval of their own.
          if (txnDate >= firstDate && txnDate < currInterval.firstIntervalDate)
            intervals.add(currInterval = intervalForDate(txnDate, intervalUnit, currInterval));
          currInterval.applyTxn(txn);
        }
        int numIntervals = intervals.size();
        // The list runs newest first, so its last element is the oldest interval. Starting
        // balances applied there spread to every newer interval.
        IntervalAmount firstInterval = (numIntervals>0) ? intervals.get(numIntervals-1) : null;
        if (firstInterval != null) {
          firstInterval.applyStartingBalanceOfAllAccounts(book.getRootAccount());
        }

        // Reverses the order for the chart. Example: intervals [B=80, A=30] become totals {30,
        // 80}, and the label shows the last entry, 80.
        long[] intervalTotals = new long[intervals.size()];
        for (int i=0; i<intervalTotals.length; i++) {
          intervalTotals[i] = intervals.get(numIntervals-i-1).baseAmount;
        }
        // The meter and label are Swing components, so the result is handed to the event thread
        // instead of being set here.
        SwingUtilities.invokeLater(new NetWorthState((firstInterval==null) ? "" : baseCurrency.formatFancy(intervalTotals[numIntervals-1], dec),
                                                             intervalTotals));
      }
    }
  };

  
  
  /**
   * Carries one finished calculation to the event thread. Both fields are set once, before the
   * object is posted.
   */
  class NetWorthState implements Runnable {
    
    String totalLabel = "";
    long[] netWorthValues;
    
    NetWorthState(String totalLabel, long[] values) {
      this.totalLabel = totalLabel;
      this.netWorthValues = values;
    }
    
    @Override
    public void run() {
      amtLabel.setText(totalLabel);
      NetWorthDashboardItem.this.values = netWorthValues;
      repaint();
    }
    
    
  }

  /**
   * The calculation passes only Calendar.DATE or Calendar.MONTH. A DATE interval is a single day,
   * valued on that day. A MONTH interval starts on the first of the month and is valued on the
   * first day of the next month.
   */
  private IntervalAmount intervalForDate(int txnDate, int intervalUnit, IntervalAmount previousInterval) {
    int firstIntDate = 0;
    int intDate = 0;
    switch(intervalUnit) {
      case Calendar.YEAR:
        firstIntDate = Util.firstDayInYear(txnDate);
        Util.incrementDate(firstIntDate, 1, 0, 0);


      case Calendar.DATE:
        firstIntDate = txnDate;
        intDate      = txnDate;
        break;
      default:
        // monthly intervals span one calendar month
        firstIntDate = Util.firstDayInMonth(txnDate);
        intDate      = Util.incrementDate(firstIntDate, 0, 1, 0);
        break;
    }
    return new IntervalAmount(firstIntDate, intDate, previousInterval);
  }




  /**
   * One chart point. It is linked to the next newer interval, so every amount added here also
   * reaches all later intervals, which makes baseAmount a running total as of intDate.
   */
  private class IntervalAmount {
	  /**
	   * Milliseconds value of intDate, computed in the constructor.
	   */
	  long    dateTime;
    int       intDate;
    int       firstIntervalDate;
    long      baseAmount;

    private IntervalAmount previousInterval;

    IntervalAmount(int firstDate, int intDate, IntervalAmount prevInterval) {
      this.firstIntervalDate = firstDate;
      this.previousInterval  = prevInterval;
      this.intDate           = intDate;
      dateTime               = Util.convertIntDateToLong(intDate).getTime();
      baseAmount = 0;
    }

    /**
     * The amount is adjusted for splits from the transaction date to this interval's valuation
     * date, then converted to the base currency at that date. Each interval in the chain repeats
     * this with its own date. For example, 50 in month B and 30 in an older month A give B a total
     * of 80 and A a total of 30.
     */
    public void applyTxn(AbstractTxn txn) {
      if (!txn.getAccount().shouldBeIncludedInNetWorth()) return;
      CurrencyType txnCurr = txn.getAccount().getCurrencyType();
      long amt = txn.getValue();
      amt = txnCurr.adjustValueForSplitsInt(txn.getDateInt(), amt, intDate);
      amt = CurrencyUtil.convertValue(amt, txnCurr, baseCurrency, intDate);
      baseAmount+=amt;
      if (previousInterval != null)
        previousInterval.applyTxn(txn);
    }

    /**
     * Walks every account the AccountIterator returns for the book.
     */
    public void applyStartingBalanceOfAllAccounts(Account acct) {
      AccountIterator accts = new AccountIterator(book);
      while (accts.hasNext()) {
        applyStartingBalanceOfAccount(accts.next());
      }
    }

    public void applyStartingBalanceOfAccount(Account acct) {
      // An account counts only in intervals valued on or after its creation date, so an account
      // created midway raises later points but not earlier ones.
      if (acct.getCreationDateInt() <= intDate && acct.shouldBeIncludedInNetWorth()) {
        CurrencyType acctCurr = acct.getCurrencyType();
        long amt = acct.getStartBalance();
        if (amt!=0)
          amt = acctCurr.adjustValueForSplitsInt(acct.getCreationDateInt(), amt, intDate);
        baseAmount += CurrencyUtil.convertValue(amt, acctCurr, baseCurrency, intDate);
      }
      if (previousInterval != null)
        previousInterval.applyStartingBalanceOfAccount(acct);
    }

    public String toString() {
      return "interval(dt:"+intDate+", amt: "+baseCurrency.formatFancy(baseAmount, '.')+")";
    }
  }


  public JComponent getComponent() {
    return this;
  }


  private class NetWorthMeterComponent extends JComponent {

    public NetWorthMeterComponent() {
    }

    public void paintComponent(Graphics g) {

            // Gradient fill and stroke settings need a Graphics2D. The plain-colour branches below
            // serve other Graphics objects.
            Graphics2D g2 = (g instanceof Graphics2D) ? (Graphics2D)g : null;

      int width  = getWidth();
      int height = getHeight();
      int halfHeight = height/2;

      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

      // Leaves a 5-pixel right margin. The vertical axis sits at x = 4 and the horizontal axis on
      // the bottom row.
      width-=5;
      int strWidth  = 4;
      g.setColor(lineColor);
      g.drawLine(strWidth, 0, strWidth, height);
      g.drawLine(strWidth, height-1, width, height-1);

      // The clip keeps the filled area inside the axes.
      g.clipRect(strWidth+1, 0, width-strWidth-1, height-1);

      if (values == null) return;
      {
        long min = 0;
        long max = 0;
        for (int i=0; i<values.length; i++) {
          if (i==0 || values[i]>max) max = values[i];
          if (i==0 || values[i]<min) min = values[i];
        }
        // A flat series, a single value included, would divide by zero when scaling, so only the
        // axes are drawn.
        if (min==max) {
          return;
        }

        int graphWidth  = width-strWidth-2;
        int graphHeight = height-1;
        // Maps the value range onto graphHeight - 3 pixels. Example: values {100, 300} with height
        // 51 give yRatio 47/200 = 0.235. The y values are then 50 for 100 and 50 - 47 = 3 for 300.
        float yRatio = (float)(graphHeight-3)/(float)(max-min);
        float yShift = min*yRatio;
        // Points are spaced graphWidth/length apart starting at the axis, so the last sample sits
        // one step short of the right edge.
        float xRatio = ((float)graphWidth)/(float)values.length;
        int numPoints = values.length+2;
        int[] xPoints = new int[numPoints];
        int[] yPoints = new int[numPoints];
        for (int i=0; i<values.length; i++) {
          xPoints[i+1] = strWidth+Math.round(((float)i)*xRatio);
          yPoints[i+1] = graphHeight-Math.round(((float)(values[i]-min))*yRatio);
        }
        int zeroYRaw = Math.round((0-min)*yRatio);
        // The first and last polygon points sit on the bottom edge, below the first and last
        // samples. This closes the fill down to the axis.
        xPoints[0] = strWidth;
        yPoints[0] = height;
        xPoints[numPoints-1] = xPoints[numPoints-2];
        yPoints[numPoints-1] = height;
        // The gradient runs from top to bottom, from a brighter to a darker shade of graphColor.
        if (g2 != null)
          g2.setPaint(new GradientPaint(0, 0, graphColor.brighter(), 0, height, graphColor.darker()));
        else
          g.setColor(graphColor);
        g.fillPolygon(xPoints, yPoints, numPoints);
        g.setColor(graphColor.darker());
        if (g2 != null)
          g2.setStroke(new BasicStroke(1.0f));
        // The outline reuses the polygon points, so it also traces the two vertical edges down to
        // the bottom.
        g.drawPolyline(xPoints, yPoints, numPoints);

      }
    }
  }






}
