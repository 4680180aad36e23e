/*
 * A panel, shown in a Popover, for choosing the budget period to display. It offers a year list of
 * 2000 to 2099 and, unless the budget's period type is YEAR, a second list of months, weeks or
 * two-week ranges for the chosen year. A button jumps to the current period. Every selection ends
 * in budgetPane.budgetPeriodSelected(index, year, periodType), with the period type read fresh
 * from the budget each time. Week lists depend on the year, so changing the year rebuilds them.
 * The rebuilt list's new selection then fires the period listener again.
 */
package com.pelnovia.apps.md.view.gui.budget.view;

import com.zaltaria.pelnovia.model.PeriodType;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Popover;
import com.pelnovia.apps.md.view.gui.budget.BudgetPane;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.DateUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 *
 * Lets the user pick the budget period to display.
 *
 * Summary:
 *         From the year and period type lists, find a period and select it in the budget pane.
 *
 * Children:
 *         GridBag layout - column 0 is the year list.
 *                        - column 1 is the period type list.
 *                        - row 1 spans column 0 and column 1, and is the "current period" button.
 */
@SuppressWarnings("serial")
public class DateSelectionWindow extends JPanel {

  private PelnoviaGUI mdGUI;
  private BudgetPane budgetPane;
  /**
   * Created on the first showPopoverFromComponent call and reused after that; it stays null until
   * then.
   */
  private Popover popover=null;

  private JList yearList;
  /**
   * Left null when the budget's period type is YEAR, which the button handler checks.
   */
  private JList periodTypeList;

  class DateScroller extends JScrollPane {
    DateScroller(Component v) {
      super(v);
      setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
      setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
    }
  }

  public DateSelectionWindow(BudgetPane aBudgetPane, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());

    this.mdGUI = mdGUI;
    budgetPane = aBudgetPane;

    // Transparent and non-opaque, so the panel paints no background of its own.
    setBackground(MDColors.TRANSPARENT);
    setOpaque(false);
    setOpaque(false);

    yearList = new JList();
    DateScroller yearScroller = new DateScroller(yearList);
    yearScroller.setPreferredSize(new Dimension(80,150));


    yearList.setModel(getYearStringsModel());
    yearList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // The elements are Integers, so the autoboxed year matches by equals. A year outside 2000 to
    // 2099 leaves nothing selected.
    yearList.setSelectedValue(DateUtils.getCurrentYear(), true);
    yearList.addListSelectionListener(new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        // Only the final event of a selection gesture is handled, so each pick selects a period
        // once.
        if (e.getValueIsAdjusting()) {
          return;
        }



        int year = (Integer)yearList.getSelectedValue();
        PeriodType currentPeriodType = budgetPane.getBudget().getPeriodType();

        // Week and bi-week labels differ per year, so the list is rebuilt. JList.setModel clears
        // the selection, so the reselection inside setupPeriodTypeListModel fires the period
        // listener, which reports the current week's index for the new year.
        if (currentPeriodType.equals(PeriodType.WEEK) || currentPeriodType.equals(PeriodType.BIWEEK)) {
          setupPeriodTypeListModel(currentPeriodType, year);
        } else { // other period types: select the first period of the year
          // For months and other types, changing the year selects the first period of that year.
          int periodIdx = 0;
          budgetPane.budgetPeriodSelected(periodIdx, year, currentPeriodType);
        }

      }
    });
    this.add(yearScroller, GridC.getc(0, 0).wxy(1, 1).fillboth());

    PeriodType periodType = budgetPane.getBudget().getPeriodType();
    // A yearly budget needs only the year list.
    if (!periodType.equals(PeriodType.YEAR)) {
      periodTypeList = new JList<>();
      DateScroller periodTypeListScroller = new DateScroller(periodTypeList);
      periodTypeListScroller.setPreferredSize(new Dimension(150,150));

      periodTypeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Built for the current year, matching the year preselected above.
      setupPeriodTypeListModel(periodType, DateUtils.getCurrentYear());

      periodTypeList.addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
          if (e.getValueIsAdjusting()) {
            return;
          }

          int year = (Integer)yearList.getSelectedValue();
          PeriodType newPeriodType = null;
          newPeriodType = budgetPane.getBudget().getPeriodType();

          // The list index is passed directly as the period index within the selected year.
          budgetPane.budgetPeriodSelected(periodTypeList.getSelectedIndex(), year, newPeriodType);

        }
      });
      this.add(periodTypeListScroller,GridC.getc(1, 0).wxy(1, 1).fillboth());
    }


    JButton todayButton = new JButton(mdGUI.getStr("current_period"));
    todayButton.putClientProperty("JButton.buttonType", "roundRect");
    todayButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        
        int year = DateUtils.getCurrentYear();
        // Selecting the year can itself fire the year listener and report a period. The call below
        // then reports the current period last.
        yearList.setSelectedValue(year, true);
        int newPeriodIdx = 0;
        if(periodTypeList!=null) {
          newPeriodIdx = selectCurrentPeriodWithinYear();
        }
        budgetPane.budgetPeriodSelected(newPeriodIdx, year, budgetPane.getBudget().getPeriodType());
        // The popover is dismissed after pending events from the selection have been processed.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if(popover!=null) popover.goAway();
          }
        });      
      }
    });

    // Row 1 spans both columns, so the button sits centred under the two lists.
    this.add(todayButton, GridC.getc(0, 1).insets(8,16,8,16).center().colspan(2));    
  }

  /**
   * MONTH gets the twelve month names. YEAR builds nothing and leaves the list as it is. WEEK gets
   * one-week ranges, and BIWEEK or any other type gets two-week ranges. Whenever a model is set,
   * the current period is reselected.
   */
  private void setupPeriodTypeListModel(PeriodType periodType, int year) {
    DefaultListModel model = null;
    if (periodType.equals(PeriodType.MONTH)) {
      model = getMonthStringsModel();
    } else if (periodType.equals(PeriodType.YEAR)) {
    } else if (periodType.equals(PeriodType.WEEK)) {
      model = getWeekStringsModel(year);
    } else if (periodType.equals(PeriodType.BIWEEK)) {
      model = getBiWeekStringsModel(year);
    } else {
      model = getBiWeekStringsModel(year);
    }

    if (model != null) {
      periodTypeList.setModel(model);
      
      selectCurrentPeriodWithinYear();
    }
  }

  /**
   * Returns and selects the current period's index. For MONTH it is whatever
   * DateUtils.getCurrentMonth returns; for WEEK it is the one-based week minus 1. For BIWEEK, week
   * 5 gives (5-1)/2 = 2, the third entry. Other types use 0. It needs periodTypeList to be
   * non-null.
   */
  private int selectCurrentPeriodWithinYear() {
    PeriodType periodType = budgetPane.getBudget().getPeriodType();
    int idx = 0;
    if (periodType.equals(PeriodType.MONTH)) {
      idx = DateUtils.getCurrentMonth();
    } else if (periodType.equals(PeriodType.WEEK)) {
      idx = DateUtils.getCurrentWeek()-1;
    } else if (periodType.equals(PeriodType.BIWEEK)) {
      idx = (DateUtils.getCurrentWeek()-1)/2;
    }
    
    periodTypeList.setSelectedIndex(idx);
    periodTypeList.ensureIndexIsVisible(idx);
    return idx;
  }

  /**
   * Twelve localized names in calendar order, so the list index is the month index passed on.
   */
  private DefaultListModel getMonthStringsModel() {
    Resources resources = mdGUI.getResources();
    DefaultListModel model = new DefaultListModel();
    model.addElement(resources.getString("january"));
    model.addElement(resources.getString("february"));
    model.addElement(resources.getString("march"));
    model.addElement(resources.getString("april"));
    model.addElement(resources.getString("may"));
    model.addElement(resources.getString("june"));
    model.addElement(resources.getString("july"));
    model.addElement(resources.getString("august"));
    model.addElement(resources.getString("september"));
    model.addElement(resources.getString("october"));
    model.addElement(resources.getString("november"));
    model.addElement(resources.getString("december"));

    return model;
  }

  /**
   * Builds labels such as "Jan 1 - Jan 7", each covering weekIncrement weeks. It starts at the
   * beginning of the week containing the year's first day, which can fall in the prior December.
   * Each entry starts just after the previous one's last date, and the loop stops once the next
   * start date falls in the following year.
   */
  private DefaultListModel getWeekBasedStringsModel(int weekIncrement, int currentYear) {
    Calendar cal = Calendar.getInstance();
    // Only the year is set here; getFirstDayInPeriod then moves the date to that year's first day.
    cal.set(Calendar.YEAR, currentYear);

    int endYear = currentYear + 1;


    Date date = DateUtils.getFirstDayInPeriod(cal.getTime(), PeriodType.YEAR);

    date = DateUtils.getBeginningOfWeek(date);

    cal.setTime(date);

    // Month abbreviation and day-of-month in the default locale.
    DateFormat  monthFormatter = new SimpleDateFormat("MMM");
    DateFormat  dayFormatter = new SimpleDateFormat("d");

    DefaultListModel model = new DefaultListModel();
    do {

      // the first day
      String firstDayMonth = monthFormatter.format(date);
      String firstDayInWeek = dayFormatter.format(date);

      // the last day
      for(int i = 0; i < weekIncrement; i++) {
        date = DateUtils.incrementWeek(date);
        date = DateUtils.decrement(date, 13, 1); // step back to just before the start of the next week
      }

      cal.setTime(date);
      String lastDayMonth = monthFormatter.format(date);
      String lastDayInWeek = dayFormatter.format(date);


      String element = firstDayMonth + " " + firstDayInWeek + " - " + lastDayMonth + " " + lastDayInWeek;
      model.addElement(element);
      date = DateUtils.increment(date, 13, 1);

      cal.setTime(date);
      // The parameter is reused as the loop's "year of the next start date" test.
      currentYear = cal.get(Calendar.YEAR);

    } while (currentYear != endYear);

    return model;
  }

  private DefaultListModel getWeekStringsModel(int year) {
    return getWeekBasedStringsModel(1, year);
  }

  private DefaultListModel getBiWeekStringsModel(int year) {
    return getWeekBasedStringsModel(2, year);
  }

  private DefaultListModel getYearStringsModel() {
    DefaultListModel model = new DefaultListModel();

    // 100 Integer entries, 2000 through 2099, the only years the list can select.
    for (int i=0;i<100;i++) {
      model.addElement(2000+i);    
    }

    return model;
  }

  public void showPopoverFromComponent(JComponent fromComponent){
    if(popover==null) {
      // The popover is bound to the window of the first component; later calls only re-anchor it
      // to the given component.
      popover = new Popover(mdGUI, AwtUtil.getWindow(fromComponent), this);
    }
    popover.showFromComponent(Popover.Type.WINDOW, fromComponent, null);
  }
}
