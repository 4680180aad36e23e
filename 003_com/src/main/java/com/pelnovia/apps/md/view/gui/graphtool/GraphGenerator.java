/*
 * Supplies shared helpers for graph generators: turning integer dates into chart time periods,
 * bucketing each AmountObj's transactions into interval totals as chart series, and building a pie
 * model from a bar model. fillBarGraphModel sorts each AmountObj's transactions first, because the
 * min and max date helpers read only the first and last transaction of each list. All interval
 * arithmetic goes through one TimeIntervalUtil instance, reached only through synchronized
 * wrappers on this generator. AmountObj is the unit of data: a named series with its transactions,
 * a separately kept amount total and a sign flag.
 */
package com.pelnovia.apps.md.view.gui.graphtool;

import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.gui.CurrencyGraphLabeler;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.awt.graph.BarGraphDataSet;
import com.pelnovia.awt.graph.BarGraphModel;
import com.pelnovia.awt.graph.PieGraphDataSet;
import com.pelnovia.awt.graph.PieGraphModel;
import com.pelnovia.util.UiUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.jfree.data.time.Day;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;

/**
 * Superclass of the classes used to generate view panels for reports
 */
public abstract class GraphGenerator extends GraphReportGenerator
{
  /**
   * Indicates that this is a graph
   */
  public boolean isGraph() {
    return true;
  }

  /**
   * Splits the int date by division: the last two digits are the day, the two before them the
   * month, and the rest the year. Fiscal years and quarters map to the calendar Year or Quarter
   * that holds the date. Quarter and week go through a long time value, and any other interval,
   * day included, falls through to Day.
   */
  public static RegularTimePeriod getIntervalObj(TimeInterval interval, int date) {
    switch(interval) {
      case MONTH:
        return new Month((date / 100) % 100, date / 10000);
      case YEAR:
      case FISCAL_YEAR:
        return new Year(date / 10000);
      case QUARTER:
      case FISCAL_QUARTER:
        return new Quarter(Util.convertIntDateToLong(date));
      case WEEK:
        return new Week(Util.convertIntDateToLong(date));
      default:
        return new Day(date%100, (date/100) % 100, date / 10000);
    }
  }

  /**
   * Needs each txns list sorted ascending, since only element 0 is read. Objects with no
   * transactions are skipped, and 0 both marks "none found yet" and is returned when every list is
   * empty.
   */
  private int getMinDateInt(Vector<? extends AmountObj> amtObjs) {
    int minDate = 0;
    for(int i=amtObjs.size()-1; i>=0; i--) {
      AmountObj amtObj = (AmountObj)amtObjs.elementAt(i);
      if(amtObj.txns.size() > 0) {
        int firstDate = ((Txn)amtObj.txns.get(0)).getDateInt();
        if (minDate == 0 || minDate > firstDate) {
          minDate = firstDate;
        }
      }
    }
    return minDate;
  }

  /**
   * Mirror of getMinDateInt that reads the last transaction of each sorted list; it returns 0 when
   * no object has transactions.
   */
  private int getMaxDateInt(Vector<? extends AmountObj> amtObjs) {
    int maxDate = 0;
    for(int i=amtObjs.size()-1; i>=0; i--) {
      AmountObj amtObj = (AmountObj)amtObjs.elementAt(i);
      if(amtObj.txns.size() > 0) {
        int lastDate = ((Txn)amtObj.txns.get(amtObj.txns.size()-1)).getDateInt();
        if(maxDate==0 || maxDate<lastDate) {
          maxDate = lastDate;
        }
      }
    }
    return maxDate;
  }

  /**
   * The returned grand total sums each object's amount field with its sign applied, not the
   * transaction values. Each object gets its own series, and its transactions are summed into
   * buckets that start at intervalStartPoints.
   */
  protected long fillBarGraphModel(GraphSet graphData, Vector<? extends AmountObj> accts, TimeInterval interval, CurrencyType currency, boolean stacked, boolean cumulative) {
    char dec = mdGUI.getPreferences().getDecimalChar();

    int i;

    // Must run before the min and max date lookups and the interval walk below, which assume date
    // order.
    for(i=accts.size()-1; i>=0; i--) {
      ((AmountObj)accts.get(i)).sortTxns();
    }

    int minDate = getMinDateInt(accts);
    int maxDate = getMaxDateInt(accts);
    int startInterval = getIntervalStart(minDate, interval);
    int lastInterval = getIntervalStart(maxDate, interval); // the last interval is the 'start' of the last interval so that it includes all values within the date range
    int numIntervals = getNumIntervals(startInterval, lastInterval, interval);

    long grandTotal = 0L;
    AmountObj amtObj;

    for(i=accts.size()-1; i>=0; i--) {
      amtObj = (AmountObj) accts.elementAt(i);
      int multiplier = amtObj.shouldNegate ?-1:1;
      grandTotal += (amtObj.amount*multiplier);
      // Every slot is set to NaN here; nothing else in this method writes yvalues.
      amtObj.yvalues = new double[numIntervals];
      for (int v=amtObj.yvalues.length-1; v>=0; --v) {
        amtObj.yvalues[v] = Double.NaN;
      }
    }
    int[] intervalStartPoints = getIntervalPoints(numIntervals, startInterval, interval);
    for(int acctIndex=accts.size()-1; acctIndex>=0; --acctIndex) {
      amtObj = (AmountObj) accts.elementAt(acctIndex);

      // For 0 is max, 1 is min, 2 is average, and 3 is total.
      String[] details = new String[] {"","","",""};

      long min = 0L;
      long max = 0L;

      long total = 0L;
      int intervalCount = 0;
      int multiplier = amtObj.shouldNegate?-1:1;
      if (stacked) {
        graphData.addStackedTimeSeries(amtObj.name, details, currency, null);
      } else {
        graphData.addTimeSeries(amtObj.name, details, currency, null);
      }

      long txnTotal;
      Txn txn;
      int numTxns = amtObj.txns.size();
      int intervalIdx = 0;
      txnTotal = 0L;
      for(int txnIdx=0; txnIdx<numTxns; ++txnIdx) {
        txn = (Txn)amtObj.txns.get(txnIdx);
        // the date int!
        int txnDate = txn.getDateInt();

        // the amount
        long amt = currency.adjustValueForSplitsInt(txnDate, CurrencyUtil.convertValue(txn.getValue(), txn.getAccount().getCurrencyType(), currency, txnDate));
        amt*=multiplier;

        // Closes every interval whose successor starts on or before this transaction. For example,
        // with intervalIdx 0 and a transaction in the third interval, interval 0 is emitted with
        // its sum and interval 1 with 0. Stopping at numIntervals-1 keeps intervalIdx+1 in range,
        // so later transactions all land in the last interval.
        while(intervalIdx != numIntervals-1 && txnDate >= intervalStartPoints[intervalIdx+1]) {
          // We also need to wrap up this interval and switch
          if(intervalCount == 0) {
            min = txnTotal;
            max = txnTotal;
          }
          min = Math.min(min, txnTotal);
          max = Math.max(max, txnTotal);

          total += txnTotal;
          intervalCount++;

          RegularTimePeriod timePeriod = getIntervalObj(interval, intervalStartPoints[intervalIdx]);
          if(stacked) {
            // In cumulative mode the running total across intervals is plotted instead of this
            // interval's own sum.
            graphData.addStackedTimeData(timePeriod, cumulative ? (double)total:txnTotal);
          } else {
            graphData.addTimeData(timePeriod, cumulative ? (double)total:txnTotal);
          }

          intervalIdx++;
          txnTotal = 0L;
        }

        // OK, finally add to the amount
        txnTotal += amt;
      }

      // The open interval is emitted only if its sum is nonzero, or in cumulative mode with a
      // nonzero running total. Otherwise it is not counted, but the index still moves past it.
      if(txnTotal != 0 || (cumulative && total != 0)) {
        // We have a partial interval left over and we have to add it in
        // First, possibly update the max and min (for those cases where
        // this is the only data to be added
          if(intervalCount == 0) {
            max = txnTotal;
            min = txnTotal;
          }
          min = Math.min(min, txnTotal);
          max = Math.max(max, txnTotal);

          total += txnTotal;
          intervalCount++;

          RegularTimePeriod timePeriod = getIntervalObj(interval, intervalStartPoints[intervalIdx]);
          if(stacked) {
            graphData.addStackedTimeData(timePeriod, cumulative ? (double)total:txnTotal);
          } else {
            graphData.addTimeData(timePeriod, cumulative ? (double)total:txnTotal);
          }
          intervalIdx++;
      } else {
        intervalIdx++;
      }

      // Now, we should close out any cumulative intervals
      while(cumulative && intervalIdx<numIntervals) {
        RegularTimePeriod timePeriod = getIntervalObj(interval, intervalStartPoints[intervalIdx]);
        if(stacked) {
          graphData.addStackedTimeData(timePeriod, total);
        } else {
          graphData.addTimeData(timePeriod, total);
        }
        intervalIdx++;
      }

      details[0] = mdGUI.getStr("graph_max") + currency.formatFancy(max, dec);
      details[1] = mdGUI.getStr("graph_min") + currency.formatFancy(min, dec);
      if(intervalCount != 0) {
        // Long integer division truncates toward zero: a total of 1000 over 3 intervals shows 333.
        // The guard avoids dividing by zero when no interval was counted.
        details[2] = mdGUI.getStr("graph_avg") + currency.formatFancy(total / intervalCount, dec);
      }

      // This is the object's transaction total as a share of the absolute grand total, rounded to
      // two decimals: 1234 of 5000 gives 24.68. When the grand total is 0 the percentage is not
      // appended.
      double percent = 100.0D * total / Math.abs(grandTotal);
      percent = Math.round(percent*100D)/100D;
      StringBuilder sb = new StringBuilder(UiUtil.getLabelText(mdGUI, "report_total"));
      sb.append(currency.formatFancy(total, dec));
      if (grandTotal != 0L) {
        sb.append("  (");
        sb.append(Double.toString(percent));
        sb.append("%)");
      }
      details[3] = sb.toString();
    }
    return grandTotal;
  }

  protected PieGraphModel getPieGraphModel(BarGraphModel barGraphModel, CurrencyType currency) {
    return getPieGraphModel(barGraphModel, currency, true);
  }

  /**
   * Each bar data set becomes one slice whose value is the sum of its bar values. Its label shows
   * its share of the sum over all sets and its rounded amount, or only the amount when
   * includePercentage is false.
   */
  protected PieGraphModel getPieGraphModel(BarGraphModel barGraphModel, CurrencyType currency, boolean includePercentage) {
    PieGraphDataSet[] dataSets = new PieGraphDataSet[barGraphModel.getDataSetCount()];

    // Get the total value
    double totalValues = 0;
    for (int i=0; i<dataSets.length; i++) {
      totalValues += ((BarGraphDataSet)barGraphModel.getDataSet(i)).getSumOfValues();
    }
    // Replacing a zero total with a tiny value avoids dividing by zero; when every set sums to 0,
    // each share then comes out as 0.
    if(totalValues == 0) {
      totalValues = 1e-11;
    }

    char dec;
    dec = mdGUI.getMain().getPreferences().getDecimalChar();

    // Set the content
    int i;
    BarGraphDataSet bgDataSet;
    for(i=0; i<dataSets.length; ++i) {
      bgDataSet = (BarGraphDataSet)barGraphModel.getDataSet(i);

      double values = bgDataSet.getSumOfValues();

      String[] details = null;
      if (includePercentage) {
        details = new String[] {StringUtils.formatPercentage(values / totalValues, dec) + " %",
                currency.formatFancy(Math.round(values), dec)};
      } else {
        details = new String[] {currency.formatFancy(Math.round(values), dec)};
      }

      dataSets[i] = new PieGraphDataSet(bgDataSet.getName(), details, bgDataSet.getReference(), bgDataSet.getSumOfValues(), bgDataSet.getColor());
    }

    // Finally, create the model
    PieGraphModel pieModel = new PieGraphModel(dataSets);
    pieModel.setThreeD(false);
    pieModel.setValueLabeler(new CurrencyGraphLabeler(mdGUI, currency));
    return pieModel;
  }


  /**
   * This wrapper and the interval helpers below are synchronized on this generator because they
   * all share the single _intervalUtil.
   */
  protected synchronized int[] getIntervalPoints(int numIntervals, int startInterval, TimeInterval interval) {
    return _intervalUtil.getIntervalPoints(numIntervals, startInterval, interval);
  }

  protected synchronized String[] getIntervalLabels(int numIntervals, int startInterval, TimeInterval interval) {
    CustomDateFormat fmt = mdGUI.getMain().getPreferences().getShortDateFormatter();
    return _intervalUtil.getIntervalLabels(fmt, numIntervals, startInterval, interval);
  }

  protected synchronized int getNumIntervals(int startInterval, int lastInterval, TimeInterval interval) {
    return _intervalUtil.getNumIntervals(startInterval, lastInterval, interval);
  }

  private TimeIntervalUtil _intervalUtil = new TimeIntervalUtil();

  protected synchronized int getIntervalStart(int date, TimeInterval interval) {
    return _intervalUtil.getIntervalStart(date, interval);
  }

  protected synchronized int getIntervalEnd(int date, TimeInterval interval) {
    return _intervalUtil.getIntervalEnd(date, interval);
  }

  /**
   * An inner class, so each instance belongs to a GraphGenerator. The amount field is kept apart
   * from txns: addSubTxns updates both, while addTxn adds only the transaction. So amount need not
   * equal the sum of the transaction values.
   */
  class AmountObj<T> {
    String name;
    T reference;
    long amount = 0L;
    ArrayList<Txn> txns;
    boolean shouldNegate = false;

    double[] yvalues = null;
    double[] xvalues = null;

    int intervalIndex = 0;

    AmountObj(String name, T reference) {
      this.name = name;
      this.reference = reference;
      this.txns = new ArrayList<Txn>();
    }

    /**
     * The endsWith check makes this idempotent, so repeated calls append ":*" only once.
     */
    void setIncludesSubAccounts() {
      if(!this.name.endsWith(":*")) { this.name += ":*"; }
    }

    void addSubTxns(ArrayList<Txn> subTxns, long subAmount) {
      this.txns.addAll(subTxns);
      this.amount += subAmount;
    }

    void addTxn(Txn txn) {
      this.txns.add(txn);
    }

    /**
     * Sorts with AccountUtil's comparator. fillBarGraphModel calls this for every object before it
     * reads the first and last transaction dates.
     */
    public void sortTxns() {
      Collections.sort(this.txns, AccountUtil.DATE_THEN_AMOUNT_COMPARATOR);
    }

    public String toString() {
      return name + " " + String.valueOf(amount);
    }
  }

}
