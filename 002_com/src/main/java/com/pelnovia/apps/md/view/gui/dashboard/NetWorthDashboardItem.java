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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Net worth strip with a period menu, a filled graph of monthly or daily totals and the latest
 * total. It listens for account changes only while it is active.
 */
public class NetWorthDashboardItem extends JPanel implements DashboardItem, AccountListener {

	private PelnoviaGUI mdGUI;
	private AccountBook book;

	private boolean isActive = false;
    /**
     * Held by the background calculation, so only one calculation runs at
     * a time.
     */
    private Object calculationLock = new Object();
    private Color lineColor;
    private Color graphColor;
    private MDAction thisMonthAction;
    private MDAction thisYearAction;
    private MDAction allTimeAction;
    
    private NetWorthMeterComponent meterComp;
    private JLabel netWorthLabel;
    private JLabel amtLabel;
    private CurrencyType baseCurrency;
    
    /**
     * Per-interval totals in base currency, oldest first. It is replaced on the event thread by
     * NetWorthState and stays null until the first calculation finishes.
     */
    private long[] values;
    
    // the different time periods
    private static final int LAST_TWELVE_MONTHS = 0;
    private static final int THIS_MONTH = 1;
    private static final int ALL_DATES = 2;
    
    private Thread backgroundCalcThread = new Thread();
    private int timePeriod = LAST_TWELVE_MONTHS;
    private char dec = '.';

	public NetWorthDashboardItem(PelnoviaGUI mdGUI, AccountBook book) {
		this.mdGUI = mdGUI;
		this.book = book;
		
	    // put together the displays
	    setLayout(new GridBagLayout());
	    setOpaque( false );
	    
	    netWorthLabel = new ToolbarLabel(mdGUI, " ");

	    meterComp = new NetWorthMeterComponent();

	    setBorder( BorderFactory.createEmptyBorder(8,0,8,0) );
	    amtLabel = new ToolbarLabel(mdGUI, "" );
	    
	    // setup the actions
	    thisMonthAction = new MDAction( mdGUI,
	                                    "this_month",
	                                    "last_30_days",
	                                    new ActionListener() {
	      public void actionPerformed(ActionEvent evt) {
	        timePeriod = THIS_MONTH;
	        recalcNeeded();
	      }
	    });
	    
	    thisYearAction = new MDAction( mdGUI,
	                                   "this_year",
	                                   "this_year",
	                                   new ActionListener() {
	      public void actionPerformed(ActionEvent evt) {
	        timePeriod = LAST_TWELVE_MONTHS;
	        recalcNeeded();
	      }
	    });
	    
	    allTimeAction = new MDAction( mdGUI,
	                                  "all_dates",
	                                  "all_dates",
	                                  new ActionListener() {
	      public void actionPerformed(ActionEvent evt) {
	        timePeriod = ALL_DATES;
	        recalcNeeded();
	      }
	    });

	    // add the components
	    add( new JLabel(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png")), GridC.getc(0,0).center().insets(0,0,0,2) );
	    add( netWorthLabel, GridC.getc(1,0).center().fillboth() );
	    add( meterComp, GridC.getc(2,0).wxy(1.0f, 1.0f).fillboth() );
	    add( amtLabel, GridC.getc(3, 0).center() );

	    preferencesUpdated();

	    netWorthLabel.addMouseListener(new MouseAdapter() {
	      public void mousePressed(MouseEvent evt) {
	        showPopup();
	      }
	    });
	}
	
	private void showPopup() {
		JPopupMenu popup = new JPopupMenu();
		popup.add( thisMonthAction );
		popup.add( thisYearAction );
		popup.add( allTimeAction );
		popup.show( netWorthLabel, 0, netWorthLabel.getHeight() );
	}
	
	/**
	 * The decimal character is re-read on every call, even when the active state does not change.
	 * Activation registers the listener and starts a recalculation.
	 */
	public void setActive( boolean isActive ) {
		// cache the decimal character
		dec = mdGUI.getPreferences().getDecimalChar();
		// only do something if there's a change...
		if( isActive == this.isActive) return;
		// cool - let's set the value then...
		if (isActive) {
		  book.addAccountListener(this);
		  // force a recalc
		  recalcNeeded();
		} else {
		  book.removeAccountListener(this);
		}
		this.isActive = isActive;
	}
	
	public void preferencesUpdated() {
		lineColor = mdGUI.getColors().headerBG.darker();
	    graphColor = Color.gray;
	    netWorthLabel.setText(mdGUI.getStr("net_worth") + ": " );
	}
	
	  public void accountModified(final Account accnt) {}
	  public void accountBalanceChanged(final Account accnt) { 
	    recalcNeeded();
	  }
	  public void accountDeleted( Account par, final Account tobeDeleted ) {}
	  public void accountAdded( Account par, final Account added ) {}


	  private boolean recalcNeeded = false;
	  /**
	   * The flag lets queued runs that find no pending change return at once, so several requests
	   * can merge into one calculation.
	   */
	  private void recalcNeeded() {
	    recalcNeeded = true;
	    mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(networthCalculation);
	  }

	  private Runnable networthCalculation = new Runnable() {
	    public void run() {
	      // if we don't need to recalc, then skip it...
	      if (!recalcNeeded) return;
	      
	      // only one calculation at a time
	      synchronized(calculationLock) {
	        // The flag is cleared before the work starts, so a change that arrives during the
	        // calculation sets it again and triggers another pass.
	        recalcNeeded = false;
	      
	        baseCurrency = book.getCurrencies().getBaseType();
	        // 2 = monthly intervals, 5 = daily intervals
	        int intervalUnit = 2;
	        
	        // build the date range
	        int today = Util.getStrippedDateInt();
	        int endDate = today, startDate = today;
	        Calendar cal = Calendar.getInstance();
	        
	        // find the first date in our transaction list
	        TransactionSet tset = book.getTransactionSet();
	        // Finds the earliest and latest transaction dates. For ALL_DATES these bounds are kept
	        // as the range.
	        synchronized(tset) {
	          for(AbstractTxn txn : tset.iterableTxns()) {
	            final int txnDate = txn.getDateInt();
	            if (txnDate < startDate) startDate = txnDate;
	            // and the last date
	            if (txnDate > endDate) endDate = txnDate;
	          }
	        }
	        
	        // now set the ranges based on the timePeriod selection
	        switch(timePeriod) {
	          case LAST_TWELVE_MONTHS:
	            // last 12 months
	            endDate = today;
	            // This steps back one unit in the first field, which the case label treats as
	            // twelve months.
	            startDate = Util.incrementDate(endDate, -1, 0, 0);
	            intervalUnit = 2;
	            break;
	          case THIS_MONTH:
	            // last 30 days
	            endDate = today;
	            // The calendar still holds today here, so this gives the same day one month
	            // earlier.
	            cal.add(Calendar.MONTH, -1);
	            startDate = Util.convertCalToInt(cal);
	            intervalUnit = 5;
	            break;
	          default:
	            intervalUnit = 2;
	            break;
	        }
	        // back the calendar up to our starting date
	        Util.setCalendarDate(cal, startDate);
	        // start date is now set

	        // get all of the transactions now
	        new HashMap<Long, AbstractTxn>();
	        TxnSet allTxns = book.getTransactionSet().getAllTxns();
	        AccountUtil.sortTransactions(allTxns, 0);
	        
	        // now we have all of the transactions...
	        int numTxns = allTxns.getSize();
	        // now create the date ranges
	        IntervalAmount currInterval = intervalForDate(endDate, intervalUnit, null);
	        ArrayList<IntervalAmount> intervals = new ArrayList<IntervalAmount>();
	        intervals.add(currInterval);
	        
	        // walk through the transactions, starting at the end...
	        for (int i=numTxns-1;i>=0;i--) {
	          int pos = i;
	          
	          AbstractTxn txn = allTxns.getTxn(pos);
	          int txnDate = txn.getDateInt();
	          
	          // skip if this date is greater than the end date or the account should not
	          // be included on the report
	          if (txnDate > endDate || 
	              !txn.getAccount().shouldBeIncludedInNetWorth()) continue;
	          
	          // do we need to create a new interval? (transactions before the
	          // start date still count toward the earliest interval)
	          if (txnDate>=startDate && txnDate<currInterval.firstIntervalDate) {
	            // Every new interval comes from intervalForDate, so each spans one interval unit.
	            // Its previousInterval is the interval created before it, which covers a later
	            // period.
	            intervals.add(currInterval = intervalForDate(txnDate, intervalUnit, currInterval));
	          }
	          
	          currInterval.applyTxn(txn);
	        }
	        
	        int numIntervals = intervals.size();
	        // The last interval added is the oldest, and its chain reaches every interval.
	        IntervalAmount firstInterval = numIntervals>0 ? intervals.get(numIntervals-1) : null;
	        if (firstInterval != null) {
	          // Adds every account's starting balance to all intervals whose end date is on or
	          // after the account's creation date.
	          firstInterval.applyStartingBalanceOfAllAccounts(book.getRootAccount());
	        }
	        long[] intervalTotals = new long[intervals.size()];
	        for (int i = 0; i < intervalTotals.length; i++) {
	          // Reverses the order so that index 0 is the oldest interval and the last index is
	          // the current one.
	          intervalTotals[i] = intervals.get(numIntervals - i - 1).baseAmount;
	        }
	        // Results are handed over through invokeLater so that the labels and values are only
	        // changed on the Swing thread.
	        SwingUtilities.invokeLater(new NetWorthState(firstInterval == null? "" : baseCurrency.formatFancy(intervalTotals[numIntervals - 1], dec), intervalTotals));
	      }
	    }
	  };

	  class NetWorthState implements Runnable {
	    String totalLabel = "";
	    long[] netWorthValues;
	    NetWorthState(String totalLabel, long[] values) {
	      this.totalLabel = totalLabel;
	      this.netWorthValues = values;
	    }
	    public void run() {
	      amtLabel.setText(totalLabel);
	      values = this.netWorthValues;
	      repaint();
	    }
	  }
	  
	  /**
	   * For monthly units the result spans the calendar month that contains txnDate, from
	   * its first day up to the first day of the next month. For example, a date of 15 March gives
	   * 1 March to 1 April. For daily units it spans the single day txnDate.
	   */
	  private IntervalAmount intervalForDate(final int txnDate, final int intervalUnit, final IntervalAmount previousInterval) {
	    int firstIntDate;
	    int intDate;
	    switch (intervalUnit) {
	      case 1:
	        firstIntDate = Util.firstDayInYear(txnDate);
	        firstIntDate = Util.incrementDate(firstIntDate, 1, 0, 0);
	      case 5:
	        firstIntDate = intDate = txnDate;
	        break;
	      default:
	        // monthly intervals span a calendar month
	        firstIntDate = Util.firstDayInMonth(txnDate);
	        intDate = Util.incrementDate(firstIntDate, 0, 1, 0);
	        break;
	    }
	    return new IntervalAmount(firstIntDate, intDate, previousInterval);
	  }
	  
	  private class IntervalAmount {
	    long dateTime;
	    int intDate;
	    int firstIntervalDate;
	    long baseAmount;
	    private IntervalAmount previousInterval;
	    
	    /**
	     * dateTime is the end date converted to epoch milliseconds.
	     */
	    IntervalAmount(int firstDate, int intDate, IntervalAmount prevInterval) {
	      this.firstIntervalDate = firstDate;
	      this.previousInterval = prevInterval;
	      this.intDate = intDate;
	      this.dateTime = Util.convertIntDateToLong(intDate).getTime();
	      this.baseAmount = 0;
	    }
	    
	    /**
	     * Splits and currency conversion are taken at this interval's end date, so the same
	     * transaction can have a different base value in each interval.
	     */
	    public void applyTxn(AbstractTxn txn) {
	      // should this transaction be included?
	      if (!txn.getAccount().shouldBeIncludedInNetWorth()) return;
	      CurrencyType txnCurr = txn.getAccount().getCurrencyType();
	      long amt = txn.getValue();
	      // adjust for splits
	      amt = txnCurr.adjustValueForSplitsInt(txn.getDateInt(), amt, this.intDate);
	      // adjust for the base currency
	      amt = CurrencyUtil.convertValue(amt, txnCurr, baseCurrency, this.intDate);
	      // add the amount
	      baseAmount += amt;
	      // do we apply this to the previous interval
	      if (previousInterval!=null) previousInterval.applyTxn(txn);
	    }
	    
	    /**
	     * The acct parameter is not used. Every account returned by AccountIterator for the book
	     * is processed.
	     */
	    public void applyStartingBalanceOfAllAccounts(Account acct) {
	      AccountIterator accts = new AccountIterator(book);
	      while (accts.hasNext()) {
	        applyStartingBalanceOfAccount(accts.next());
	      }
	    }
	    
	    public void applyStartingBalanceOfAccount(Account acct) {
	      // should this account be included?
	      if (acct.getCreationDateInt()<=intDate && acct.shouldBeIncludedInNetWorth()) {
	        CurrencyType acctCurr = acct.getCurrencyType();
	        long amt = acct.getStartBalance();
	        // adjust for splits
	        if (amt != 0) {
	          amt = acctCurr.adjustValueForSplitsInt(acct.getCreationDateInt(), amt, this.intDate);
	        }
	        // adjust for the base currency
	        baseAmount += CurrencyUtil.convertValue(amt, acctCurr, baseCurrency, this.intDate);
	      }
	      // do we apply this to the previous interval
	      if (previousInterval!=null) previousInterval.applyStartingBalanceOfAccount(acct);
	    }
	    
	    public String toString() {
	      return "interval(dt:"+intDate+", amt: " + baseCurrency.formatFancy(baseAmount, '.') + ")";
	    }
	  }
	  
	  @Override
	  public JComponent getComponent() {
		return this;
	  }

	  private class NetWorthMeterComponent extends JComponent {

	    @Override
	    public void paintComponent(Graphics g) {
	      Graphics2D g2 = g instanceof Graphics2D ? (Graphics2D) g : null;
      int width = getWidth();
      int height = getHeight();
      int halfHeight = height / 2;
      width -= 5;
      int strWidth = 4;
      
      g.setColor(lineColor);
      g.drawLine(strWidth,0,strWidth,height);
      g.drawLine(strWidth,height-1,width,height-1);
      
      g.clipRect(strWidth+1,0,width-strWidth-1,height-1);
      
      // Only the axes are drawn until the first result arrives.
      if( values == null ) return;
      
      {
        // set up for the calculation
        long min = 0, max = 0;
        for (int i = 0; i < values.length; i++) {
          if (i==0 || values[i]>max) max=values[i];
          if (i==0 || values[i]<min) min=values[i];
        }
        
        // can't do anything - no transactions...
        if (min==max) return;
        
        int graphWidth = width-strWidth-2;
        int graphHeight = height-1;
        // Maps the value range onto the graph height minus 3 pixels. For example, with a height of
        // 43 and values from 0 to 400, yRatio is 0.1, so 400 is drawn at y = 2.
        float yRatio = (graphHeight-3.0f) / (float)(max-min);
        float yShift = min * yRatio;
        float xRatio = graphWidth/(float)(values.length);
        
        // There are two extra points at the bottom edge on the left and right, so fillPolygon
        // closes the area down to the baseline.
        int numPoints = values.length+2;
        int[] xPoints = new int[numPoints];
        int[] yPoints = new int[numPoints];
        
        // calculate the points
        for (int i=0;i<values.length;i++) {
          xPoints[i+1] = strWidth+Math.round(i*xRatio);
          yPoints[i+1] = (graphHeight)-Math.round((values[i]-min)*yRatio);
        }
        int zeroY = Math.round((0-min)*yRatio);
        xPoints[0] = strWidth;
        yPoints[0] = (height);
        xPoints[numPoints-1] = xPoints[numPoints-2];
        yPoints[numPoints-1] = (height);
        if (g2!=null) {
          g2.setPaint(new GradientPaint(0,0,graphColor.brighter(),0,(height),graphColor.darker()));
        } else {
          g.setColor(graphColor);
        }
        g.fillPolygon(xPoints,yPoints,numPoints);
        g.setColor(graphColor.darker());
        if (g2!=null) {
          g2.setStroke(new BasicStroke(1.0f));
        }
        g.drawPolyline(xPoints,yPoints,numPoints);
	    }
	  }
	}
}
