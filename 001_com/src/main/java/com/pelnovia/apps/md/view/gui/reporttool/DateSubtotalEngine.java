/*
 * Groups report rows into subtotals by calendar or fiscal period. The constructor builds date
 * intervals from the delegate's start and end dates, using tax or regular dates. init points at
 * the first interval. detectTransition flags a row dated after the current interval's end.
 * setupNextTransition then skips forward to the interval that holds it, so init must succeed
 * before the others are called.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.controller.time.GraphInterval;
import com.pelnovia.apps.md.controller.time.TimeInterval;
import com.pelnovia.apps.md.controller.time.TimeIntervalUtil;
import com.pelnovia.apps.md.view.resources.Resources;

import java.util.Locale;

class DateSubtotalEngine extends AbstractSubtotalEngine {

	private final boolean _useTaxDate;
	private final boolean _useDateRangeTitle;
	private final Locale _locale;
	private final GraphInterval[] _intervals;  // GraphInterval instances
	private int _intervalIndex = -1; // array index
	
	
	DateSubtotalEngine(SubtotalEngineDelegate delegate,
			Report rpt, CurrencyType curretType, char decimalChar,
			Resources res, TimeInterval timeInterval, boolean useTaxDate,
			CustomDateFormat customDateFormat, Locale locale) {
		super(delegate, rpt, curretType, decimalChar, res);
		_useTaxDate = useTaxDate;
		_useDateRangeTitle = timeInterval==TimeInterval.MONTH||
			timeInterval==TimeInterval.QUARTER||
			timeInterval==TimeInterval.YEAR||
			timeInterval==TimeInterval.FISCAL_QUARTER||
			timeInterval==TimeInterval.FISCAL_YEAR;
		_locale = locale;
		
		int startDate = delegate.getStartDate(_report, useTaxDate);
		int endDate = delegate.getEndDate(_report, useTaxDate);
		// A zero start or end date leaves no intervals, so init returns false.
		if(startDate==0 || endDate==0) {
			_intervals = null;
		} else {
			TimeIntervalUtil timeUtil = new TimeIntervalUtil();
			// Moving the start back to its interval's start makes the first interval a whole
			// period.
			startDate = timeUtil.getIntervalStart(startDate, timeInterval);
			_intervals = TimeIntervalUtil.getDateIntervalList(customDateFormat, new DateRange(startDate, endDate),timeInterval);
		}
		
	}


	boolean init() {
		if(_intervals!=null && _intervals.length!=0) {
			_intervalIndex = 0;
			return true;
		}
		return false;
	}


	private int nextIntervalDate=0;
	boolean detectTransition(TxnReportRow rowItem) {
		int date = _useTaxDate
			?rowItem.getTxn().getTaxDateInt()
			:rowItem.getTxn().getDateInt();
		boolean insideInterval = date<=_intervals[_intervalIndex].getEndDateInt();
		// The date is kept so setupNextTransition can skip past empty intervals; with interval
		// ends 10, 20 and 30, a row dated 25 moves the index from 0 to 2.
		if(!insideInterval) nextIntervalDate = date;
		return !insideInterval;
	}


	String getSubtotalDescription(String suffix) {
		// The index equals the length once setupNextTransition has run past the last interval.
		if(_intervals==null || _intervalIndex==_intervals.length) return null; // end of report
		return delegate.getDateSubtotalDescription(_intervals[_intervalIndex], _locale, _useDateRangeTitle, suffix);
	}


	boolean setupNextTransition() {
		while(_intervalIndex<_intervals.length && nextIntervalDate>_intervals[_intervalIndex].getEndDateInt()) {
			_intervalIndex++;
		}
		// False when the row falls after every interval.
		return _intervalIndex<_intervals.length;
	}


	void setupNextReportRow(TxnReportRow prevRowItem) {
	}
}
