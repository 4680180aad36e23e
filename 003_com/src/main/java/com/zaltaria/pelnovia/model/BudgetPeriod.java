package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BudgetPeriod {

  private PeriodType periodType;
  /**
   * These formatters are shared by all instances and SimpleDateFormat is not thread-safe, so call
   * getDescription() from one thread at a time.
   */
  private static SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy");
  private static SimpleDateFormat weeklyFormat = new SimpleDateFormat("d MMM yy");
	/**
	 * Dates are ints in yyyyMMdd form, so dividing by 10000 leaves the year.
	 */
	private int startDate;
	private int endDate;

  public BudgetPeriod(Date startDate, PeriodType periodType) {
		this.periodType = periodType;
		// periodType must be set before setStartDate(), because the end date is computed from it.
		setStartDate(DateUtil.convertDateToInt(startDate));
  }

	public BudgetPeriod(int startDate, PeriodType periodType) {
		this.periodType = periodType;
		setStartDate(startDate);
	}

  public void setPeriodType(PeriodType periodType) {
    if (null != this.periodType && this.periodType.equals(periodType)) {
      return;
    }
    PeriodType oldPeriodType = this.periodType;
    this.periodType = periodType;
    // get closest with new target period type
	  int newDate = startDate;
    if (null != oldPeriodType) {
      if (oldPeriodType.equals(PeriodType.WEEK) || oldPeriodType.equals(PeriodType.BIWEEK)) {
  		  // weekly > monthly - if this week contains the first of the current month use the week's end date
				int periodDate = startDate;
  			if (periodType.equals(PeriodType.MONTH)) {
  				// The month is taken from today, not from this period's start date.
  				int firstDayOfMonth = periodType.getFirstDayInPeriod(DateUtil.getStrippedDateInt());
  				// endDate still belongs to the old weekly period here, so this range is the week.
  				// It must be read before setStartDate() runs.
  				if (getDateRange().contains(firstDayOfMonth)) {
  					periodDate = endDate;
  				}
  			}
  			newDate = periodType.getFirstDayInPeriod(periodDate);
      } else if (oldPeriodType.equals(PeriodType.MONTH)) {
  			if (periodType.equals(PeriodType.WEEK)) {
  				int today = DateUtil.getStrippedDateInt();
  				int currentDate = oldPeriodType.getFirstDayInPeriod(today);
  				if (currentDate == startDate) {
  					// the current month maps to the current week
  					newDate = periodType.getFirstDayInPeriod(today);
  				} else {
  					// otherwise use the first week start in the viewed month
  					Calendar cal = Calendar.getInstance();
  					// This uses the first week start on or after the 1st of the viewed month. The
  					// week start comes from the default locale's Calendar.
  					cal.setTime(DateUtil.convertIntDateToLong(PeriodType.MONTH.getFirstDayInPeriod(startDate)));
  					int firstDOW = cal.getFirstDayOfWeek();
  					while (cal.get(Calendar.DAY_OF_WEEK) != firstDOW) {
  						cal.add(Calendar.DAY_OF_MONTH, 1);
  					}
  					newDate = DateUtil.convertCalToInt(cal);
  				}
  			} else {
  				newDate = periodType.getFirstDayInPeriod(startDate);
  			}
  		} else if (oldPeriodType.equals(PeriodType.YEAR)) {
  			// get from today's date
  			newDate = periodType.getFirstDayInPeriod(DateUtil.getStrippedDateInt());
  		}

    } else {
      // no period -> no change
      newDate = startDate;
    }
    
	  setStartDate(newDate);
  }

  public PeriodType getPeriodType() {
    return this.periodType;
  }

  public int getStartDate() {
    return this.startDate;
  }

  public void setStartDate(int date) {
		this.startDate = date;
		// The end date is inclusive: start plus one period, minus one day.
		this.endDate = DateUtil.incrementDate(periodType.addPeriodToDate(startDate), 0, 0, -1);
  }

	public int getEndDate() {
		return this.endDate;
	}

  public DateRange getDateRange() {
    return new DateRange(getStartDate(), getEndDate());
  }

  public String getDescription() {
	  switch (getPeriodType()) {
	    case WEEK:
	    // BIWEEK uses the weekly format. Any other type not listed throws.
	    case BIWEEK:
				return weeklyFormat.format(DateUtil.convertIntDateToLong(getStartDate()));
			case MONTH:
				return monthFormat.format(DateUtil.convertIntDateToLong(getStartDate()));
			case YEAR:
				return String.valueOf(getStartDate() / 10000);
			default:
				throw new IllegalArgumentException("Invalid PeriodType. Allowed values: WEEK|BIWEEKLY|MONTH|YEAR");
		}
  }

	/**
	 * True if the budget item interval overlaps any part of the current budget period
	 *
	 * @param   item    budget item to evaluate
	 * @return  true if the budget item overlaps this budget period
	 */
	public boolean overlap(BudgetItem item) {
		int itemStart = item.getIntervalStartDate();
		int itemEnd = item.getIntervalEndDate();

		int myStart = startDate;
		int myEnd = endDate;

		// Both ends are inclusive, so an item ending on this period's start day counts as
		// overlapping.
		if (itemStart >= myStart && itemStart <= myEnd) {
			return true;
		}
		if (itemEnd >= myStart && itemEnd <= myEnd) {
			return true;
		}
		if (myStart >= itemStart && myStart <= itemEnd) {
			return true;
		}
		if (myEnd >= itemStart && myEnd <= itemEnd) {
			return true;
		}
		return false;
	}

	/**
	 * True if the budget item interval fully fits within the current budget period
	 *
	 * @param   item    budget item to evaluate
	 * @return  true if the budget item fits within this budget period
	 */
	public boolean contains(BudgetItem item) {
		int startInterval = item.getIntervalStartDate();
		int endInterval = item.getIntervalEndDate();
		// Both bounds are inclusive.
		return startInterval >= getStartDate() && endInterval <= getEndDate();
	}

	private int getPreviousPeriodStartDate() {
		return this.periodType.incrementDateByPeriod(startDate, -1);
	}

	private int getNextPeriodStartDate() {
		return this.periodType.incrementDateByPeriod(startDate, 1);
	}

	public BudgetPeriod getPreviousBudgetPeriod() {
		return new BudgetPeriod(getPreviousPeriodStartDate(), getPeriodType());
	}

	public BudgetPeriod getNextBudgetPeriod() {
		return new BudgetPeriod(getNextPeriodStartDate(), getPeriodType());
	}

	public String toString() {
		return startDate + "->" + endDate;
	}

	public static PeriodType getPeriodTypeForBudgetInterval(int interval) {
		PeriodType periodType = null;
		// These codes must stay the exact inverse of getBudgetIntervalForPeriodType(). Any other
		// code throws.
		switch (interval) {
			case 6:
				periodType = PeriodType.MONTH;
				break;
			case 2:
				periodType = PeriodType.WEEK;
				break;
			case 3:
				periodType = PeriodType.BIWEEK;
				break;
			case 10:
				periodType = PeriodType.YEAR;
				break;
			default:
				throw new IllegalArgumentException("Invalid budget interval");
		}
		return periodType;
	}

	public static int getBudgetIntervalForPeriodType(PeriodType periodType) {
		if (periodType.equals(PeriodType.WEEK)) {
			return 2;
		} else if (periodType.equals(PeriodType.BIWEEK)) {
			return 3;
		} else if (periodType.equals(PeriodType.MONTH)) {
			return 6;
		} else if (periodType.equals(PeriodType.YEAR)) {
			return 10;
		} else {
			throw new IllegalArgumentException("Invalid PeriodType");
		}
	}
}
