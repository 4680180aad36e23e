package com.pelnovia.awt.graph;

import com.zaltaria.pelnovia.model.CurrencyType;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * xvalues[i] pairs with yvalues[i]. The sorts swap both arrays together, so yvalues must be at
 * least as long as xvalues.
 */
public class DataSet{

	// constants
	public static final int DATE_TYPE = 1;
	public static final int CURRENCY_TYPE = 2;
	public static final int FLOAT_TYPE = 3;
	public static final int INT_TYPE = 4;
	public static final int TIME_TYPE = 5;
	public static final int OTHER_TYPE = 6;
	public static final int DATE_TIME_TYPE = 7; // date+time, month/day hour:min

	// bar graph intervals
	public static final int DAY_INTERVAL = -1;
	public static final int WEEK_INTERVAL = -2;
	public static final int MONTH_INTERVAL = -3;
	public static final int YEAR_INTERVAL = -4;

	public Number[] yvalues;

	public Number[] xvalues;
	
	private char decimalChar = '.';
	
	private char commaChar = ',';
		
	private CurrencyType currencyType;

	/** The name of this data set */
	private String setName;
	
	private String[] description = new String[0];
	
	/** The types of the values in this data set */
	private int xType;
	private int yType;
	
	/** The order the x values were last sorted in, -1 if unsorted */
	private int sorted = -1;
	private static final int ASCENDING = 1;
	private static final int DESCENDING = 2;

	public static DateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
	public static DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	public static DateFormat dateTimeFormat = new SimpleDateFormat("MM/dd HH:mm");

	/**
	 * A positive intervalType is a fixed width, e.g. min 0, max 100, width 25 gives 4. Calendar
	 * types estimate from whole days plus 2 for partial bars at both ends. For example, 10 days
	 * with WEEK_INTERVAL gives 10/7 + 2 = 3.
	 */
	public static int getNumIntervals(int intervalType, Number minX, Number maxX){
		if(intervalType > 0){
			// then it is a fixed interval, any positive number
			return (int) ((maxX.doubleValue() - minX.doubleValue()) / intervalType);
		} else {
			// then it is a different type of interval
			long ms = maxX.longValue() - minX.longValue();
			// This product is 86,400,000, which still fits in int.
			long days = ms / (1000 * 60 * 60 * 24);
			if(intervalType == DAY_INTERVAL){
				return (int) days + 2;
			} else if(intervalType == WEEK_INTERVAL){
				return (int) days / 7 + 2;
			} else if(intervalType == MONTH_INTERVAL){
				return (int) days / 30 + 2;
			} else if(intervalType == YEAR_INTERVAL){
				return (int) days / 365 + 2;
			} else {
				// Zero and unknown negative types give a single interval.
				return 1;
			}				
		}
	}
	
	public String formatValue(Number value, int valueType) {
		if(valueType == CURRENCY_TYPE) {
			// currencyType must have been set through setCurrency before currency values are
			// formatted.
			return currencyType.format(value.longValue(), decimalChar);
		} else if(valueType == DATE_TYPE) {
			Date dt = new Date(value.longValue());
			return dateFormat.format(dt);
		} else if(valueType == TIME_TYPE) {
			Date dt = new Date(value.longValue());
			return timeFormat.format(dt);
		} else if(valueType == DATE_TIME_TYPE) {
			Date dt = new Date(value.longValue());
			return dateTimeFormat.format(dt);
		} else {
			return String.valueOf(value.longValue());
		}
	}

	/** Given an interval type and number of intervals, returns an array of Number,
	 *  numIntervals + 1, each starting at an interval point */
	public static Number[] getBarTicks(Number min, int numIntervals, int intervalType){
		// Returns numIntervals + 1 ticks, so the last bar has a tick at both ends.
		numIntervals++;
		Number[] ticks = new Number[numIntervals];
		if(intervalType > 0){
			// fixed length intervals
			for(int i = 0; i < numIntervals; i++){
				if(min instanceof Integer){
					ticks[i] = new Integer((min.intValue()) + (intervalType * i));
				} else if(min instanceof Long){
					ticks[i] = new Long((min.longValue()) + (intervalType * i));
				} else if(min instanceof Float){
					ticks[i] = new Float((min.floatValue()) + (intervalType * i));
				} else if(min instanceof Byte){
					// The cast narrows Byte and Short results, so large ranges wrap around.
					ticks[i] = new Byte((byte) ((min.byteValue()) + (intervalType * i)));
				} else if(min instanceof Short){
					ticks[i] = new Short((short) ((min.shortValue()) + (intervalType * i)));
				} else {
					ticks[i] = new Double(min.doubleValue() + (intervalType * i));
				}
			}			
		}else{
			// Calendar.add follows real month and year lengths, unlike the 30- and 365-day
			// estimates in getNumIntervals. Unknown negative types fall through as daily steps.
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(min.longValue()));			
			// figure out what time of interval need be
			int rollInterval = Calendar.DAY_OF_MONTH;
			int rollAmount = 1;
			
			if(intervalType == DAY_INTERVAL){
				rollInterval = Calendar.DAY_OF_MONTH;
			}else if(intervalType == WEEK_INTERVAL){
				rollInterval = Calendar.DAY_OF_MONTH;
				rollAmount = 7;
			}else if(intervalType == MONTH_INTERVAL){
				rollInterval = Calendar.MONTH;
			}else if(intervalType == YEAR_INTERVAL){
				rollInterval = Calendar.YEAR;
			}
			// advance by one interval for each tick
			for(int i = 0; i < numIntervals; i++){
				ticks[i] = new Long(cal.getTime().getTime());
				cal.add(rollInterval, rollAmount);
			}
		}
		return ticks;
	}
	
	/** Returns an array of tick values spaced for a graph, with the spacing
	 *  depending on the text size. */
	public static Number[] getTicks(Number minimum, Number maximum,
										int axesLength, int format, int textSize){
		Number[] result;
		// FLOAT_TYPE, OTHER_TYPE and unknown formats all use getOtherTicks.
		if(format == CURRENCY_TYPE){
			result = getCurrencyTicks(minimum, maximum, axesLength, textSize);
		} else if (format == DATE_TYPE){
			result = getDateTicks(minimum, maximum, axesLength, textSize);
		} else if (format == TIME_TYPE || format == DATE_TIME_TYPE){  // same formats
			result = getTimeTicks(minimum, maximum, axesLength, textSize);
		} else if (format == INT_TYPE){
			result = getIntTicks(minimum, maximum, axesLength, textSize);
		} else{
			result = getOtherTicks(minimum, maximum, axesLength, textSize);
		}
		return result;
	}

	private static Number[] getDateTicks(Number minimum, Number maximum, int axesLength, int textSize) {
		
		// maximum number of ticks that fit on the axis
		int maxNumTicks = axesLength / (textSize + 13);
		
		// if there is no room for more ticks, only use the end points
		if(maxNumTicks <= 1){
			// Too little room for labels, so only the two end points are returned.
			Number[] ticks = { minimum, maximum };
			return ticks;
		}

		long difference = maximum.longValue() - minimum.longValue();
		// s,S,m,h,d,M,y for millis, seconds, minutes, hours, days, months, year
		long increment = 1;
		char incrementType = 's';
		int numToIncrement = 1;
		// Widens the step until the tick count fits. The order is 1 ms, 100 ms, 1, 10, 30 s, 1,
		// 10, 30 min, 1, 2, 3, 4, 6, 12 h, 1, 2, 4, 10, 15 days, 1 to 6 months, then whole years.
		// Month and year sizes are day-count estimates used only for sizing; the ticks themselves
		// step by calendar fields.
		while((double) difference / increment > maxNumTicks){
			if(incrementType == 's'){
				// either go to 100 ms intervals or 1 second intervals
				if(numToIncrement == 1){
					numToIncrement = 100;
					increment = 100;
				} else {
					incrementType = 'S';
					increment = 1000;
					numToIncrement = 1;
				}
			} else if(incrementType == 'S'){
				// then intervals of 1, 10, 30 seconds
				if(numToIncrement == 1){
					numToIncrement = 10;
					increment = 1000 * 10;
				} else if(numToIncrement == 10){
					numToIncrement = 30;
					increment = 1000 * 30;
				} else {
					incrementType = 'm';
					increment = 1000 * 60;
					numToIncrement = 1;
				}
			} else if(incrementType == 'm'){
				// then intervals of 1, 10, 30 mins
				if(numToIncrement == 1){
					numToIncrement = 10;
					increment = 1000 * 60 * 10;
				} else if(numToIncrement == 10){
					numToIncrement = 30;
					increment = 1000 * 60 * 30;
				} else {
					incrementType = 'h';
					increment = 1000 * 60 * 60;
					numToIncrement = 1;
				}				
			} else if(incrementType == 'h'){
				// then spaced 1,2,3,4,6,12 hours apart
				if(numToIncrement == 1){
					numToIncrement = 2;
					increment = 1000 * 60 * 60 * 2;
				} else if(numToIncrement == 2){
					numToIncrement = 3;
					increment = 1000 * 60 * 60 * 3;
				} else if(numToIncrement == 3){
					numToIncrement = 4;
					increment = 1000 * 60 * 60 * 4;
				} else if(numToIncrement == 4){
					numToIncrement = 6;
					increment = 1000 * 60 * 60 * 6;
				} else if(numToIncrement == 6){
					numToIncrement = 12;
					increment = 1000 * 60 * 60 * 12;
				} else {
					incrementType = 'd';
					increment = 1000 * 60 * 60 * 24;
					numToIncrement = 1;
				}
			} else if(incrementType == 'd'){
				// then 1,2,4,10,15 days apart
				if(numToIncrement == 1){
					numToIncrement = 2;
					increment = 1000 * 60 * 60 * 24 * 2;
				} else if(numToIncrement == 2){
					numToIncrement = 4;
					increment = 1000 * 60 * 60 * 24 * 4;
				} else if(numToIncrement == 4){
					numToIncrement = 10;
					increment = 1000 * 60 * 60 * 24 * 10;
				} else if(numToIncrement == 10){
					numToIncrement = 15;
					increment = 1000 * 60 * 60 * 24 * 15;
				} else {
					incrementType = 'M';
					// From here the long literal is required, since 31 days is 2,678,400,000 ms,
					// which is past the int maximum.
					increment = 1000L * 60 * 60 * 24 * 31;
					numToIncrement = 1;
				}
			} else if(incrementType == 'M'){
				// then 1,2,3,4,6 months
				if(numToIncrement == 1){
					numToIncrement = 2;
					increment = 1000L * 60 * 60 * 24 * 62;
				} else if(numToIncrement == 2){
					numToIncrement = 3;
					increment = 1000L * 60 * 60 * 24 * 93;
				} else if(numToIncrement == 3){
					numToIncrement = 4;
					increment = 1000L * 60 * 60 * 24 * 124;
				} else if(numToIncrement == 4){
					numToIncrement = 6;
					increment = 1000L * 60 * 60 * 24 * 186;
				} else {
					incrementType = 'y';
					increment = 1000L * 60 * 60 * 24 * 365;
					numToIncrement = 1;
				}				
			} else if(incrementType == 'y'){
				numToIncrement++;
				increment = 1000L * 60 * 60 * 24 * 365 * numToIncrement;
			}
		}
		
		// the + 2 is because we need to add the beginning and end tick. The + 1 is to
		// account for remainder of results being truncated
		Number[] ticks = new Number[(int) ((double) difference / increment) + 3];

		Calendar tick = Calendar.getInstance();
		tick.setTime(new Date(minimum.longValue()));

		long temp = 0;
		for(int i = 0; i < ticks.length; i++){
			ticks[i] = new Long(tick.getTime().getTime());
			// Each tick advances one unit numToIncrement times, e.g. four single-day steps for a
			// 4-day spacing.
			for(int j = 0; j < numToIncrement; j++){
				if(incrementType == 's'){
					tick.setTime(new Date(tick.getTime().getTime() + 1));
				} else if(incrementType == 'S'){
					tick.setTime(new Date(tick.getTime().getTime() + 1000));
				} else if(incrementType == 'm'){
					tick.setTime(new Date(tick.getTime().getTime() + 1000 * 60));
				} else if(incrementType == 'h'){
					tick.setTime(new Date(tick.getTime().getTime() + 1000 * 60 * 60));
				} else if(incrementType == 'd'){
					// This adds a fixed 86,400,000 ms per day, so across a daylight-saving change
					// the local clock time of later ticks shifts by the offset.
					tick.setTime(new Date(tick.getTime().getTime() + 1000 * 60 * 60 * 24));
				} else if(incrementType == 'M'){
					// since months have different numbers of days, roll the month field,
					// and roll the year too if the month wrapped around
					temp = tick.getTime().getTime();
					// roll leaves larger fields alone, so a wrap is detected by the time going
					// backwards. roll also clamps the day of month: Jan 31 becomes Feb 28 or 29,
					// and later ticks keep that smaller day.
					tick.roll(Calendar.MONTH, true);					
					if(temp > tick.getTime().getTime()){
						tick.roll(Calendar.YEAR, true);	 // dec goes to jan
					}
				} else{
					tick.roll(Calendar.YEAR, true);
				}
			}
		}
					
		return ticks;
	}

	private static Number[] getIntTicks(Number minimum, Number maximum, int axesLength, int textSize) {
		// startValue stays 1, so steps are plain powers of ten.
		long startValue = 1;
		// maximum number of ticks that fit on the axis
		int maxNumTicks = axesLength / (textSize + 5);
		int power = 1;
		long difference = maximum.longValue() - minimum.longValue();
		// A zero range still gets a nonzero span of three ticks, min-1, min and min+1.
		if(difference == 0){
			Number[] result = { new Double(minimum.longValue()-1), new Double(minimum.longValue()), new Double(minimum.longValue() + 1) };
			return result;
		}
		// For example, range 250 with room for 10 ticks tries steps 1, 10 and 100. 250/100 = 2.5
		// fits, so 2 + 3 = 5 ticks are made.
		while((difference / (startValue * Math.pow(10, power - 1))) > maxNumTicks){
			power++;
		}
		// the + 2 is because we need to add the beginning and end tick. The + 1 is to
		// account for remainder of results being truncated
		Number[] ticks = new Number[(int) (difference / (startValue * Math.pow(10, power - 1))) + 3];
		// Floors the start to a multiple of the step. A negative minimum is rounded down as well,
		// so -250 with step 100 starts at -300.
		double tick = Math.floor(minimum.doubleValue() / (startValue * Math.pow(10, power - 1))) * (startValue * Math.pow(10, power - 1));
		for(int i = 0; i < ticks.length; i++){
			ticks[i] = new Double(tick);
			tick += (startValue * Math.pow(10, power - 1));
		}
		return ticks;
	}

	private static Number[] getOtherTicks(Number minimum, Number maximum,
			int axesLength, int textSize) {
		long startValue = 1;
		// maximum number of ticks that fit on the axis
		int maxNumTicks = axesLength / (textSize + 5);
		int power = 1;
		// Uses a double range, but power starts at 1, so the step never goes below 1. A 0.5 range
		// gives step 1 and 3 ticks.
		double difference = maximum.doubleValue() - minimum.doubleValue();
		if(difference == 0){
			Number[] result = { new Double(minimum.doubleValue()-1), new Double(minimum.doubleValue()), new Double(minimum.doubleValue() + 1) };
			return result;
		}
		
		while((difference / (startValue * Math.pow(10, power - 1))) > maxNumTicks){
			power++;
		}
		// the + 2 is because we need to add the beginning and end tick. The + 1 is to
		// account for remainder of results being truncated
		Number[] ticks = new Number[(int) (difference / (startValue * Math.pow(10, power - 1))) + 3];
		double tick = Math.floor(minimum.doubleValue() / (startValue * Math.pow(10, power - 1))) * (startValue * Math.pow(10, power - 1));
		for(int i = 0; i < ticks.length; i++){
			ticks[i] = new Double(tick);
			tick += (startValue * Math.pow(10, power - 1));
		}
		return ticks;
	}

	private static Number[] getTimeTicks(Number minimum, Number maximum, int axesLength, int textSize) {
		long startValue = 1; // tick spacing in seconds
		// maximum number of ticks that fit on the axis
		int maxNumTicks = axesLength / (textSize + 5);
		int power = 1;
		// The range is in whole seconds, so anything under one second is treated as zero. That
		// case returns min ±1 ms as Long values.
		long difference = (maximum.longValue() - minimum.longValue()) / 1000;
		if(difference == 0){
			Number[] result = { new Long(minimum.longValue()-1), new Long(minimum.longValue()), new Long(minimum.longValue() + 1) };
			return result;
		}
		// For example, 600 s with room for 20 ticks tries 1 s (600) and 15 s (40), then settles on
		// 30 s, giving 20 + 3 = 23 ticks.
		while((double) difference / (startValue) > maxNumTicks){
			// step through 1, 15, 30 seconds, then 1, 2, 3, 4, 6, 12 minutes,
			// use dates if greater than this
			if(startValue == 1){
				startValue = 15;
			} else if(startValue == 15){
				startValue = 30;
			} else if(startValue == 30){
				startValue = 60;
			} else if(startValue == 60){
				startValue = 120;
			} else if(startValue == 120){
				startValue = 180;
			} else if(startValue == 180){
				startValue = 240;
			} else if(startValue == 240){
				startValue = 360;
			} else if(startValue == 360){
				startValue = 720;
			} else { // so long, just go to dates
				// Ranges needing steps over 12 minutes use date ticks instead.
				return getDateTicks(minimum, maximum, axesLength, textSize);
			}
		}
		// the + 2 is because we need to add the beginning and end tick. The + 1 is to
		// account for remainder of results being truncated
		Number[] ticks = new Number[(int) (difference / (startValue)) + 3];
		// The tick array was sized in seconds, so the step is converted to ms only now.
		startValue *= 1000; // correct for milliseconds, using seconds to this point
		long tick = minimum.longValue() - (minimum.longValue() % (startValue));
		for(int i = 0; i < ticks.length; i++){
			ticks[i] = new Long(tick);
			tick += (startValue);
		}
		return ticks;
	}

	private static Number[] getCurrencyTicks(Number minimum, Number maximum,
			int axesLength, int textSize) {
		long increment = 10;
		// maximum number of ticks that fit on the axis
		int maxNumTicks = axesLength / (textSize + 5);
		long difference = maximum.longValue() - minimum.longValue();
		// 0 = 2.5x, 1 = 2x, 2 = 1.5x, 3 = 1.333..x
		int incType = 0;
		// The step cycles ×2.5, ×2, ×1.5, ×4/3, giving 10, 25, 50, 75, 100, 250, and so on. For
		// example, range 1200 with room for 10 ticks stops at 250, which gives 4 + 3 = 7 ticks.
		// Growth stops at 10,000,000,000, so larger ranges can exceed maxNumTicks.
		while(difference / increment > maxNumTicks && increment < 10000000000L){
			switch(incType){
				case 0:
					increment = Math.round(increment * 2.5);
					break;
				case 1:
					increment = increment * 2;
					break;
				case 2:
					increment = Math.round(increment * 1.5);
					break;
				default:
					increment = Math.round(increment * 4.0 / 3.0);
					break;
			}
			incType++;
			if(incType == 4){
				incType = 0;
			}
		}
		// the + 2 is because we need to add the beginning and end tick. The + 1 is to
		// account for remainder of results being truncated
		Number[] ticks = new Number[(int) (difference / increment) + 3];

		long tick; // start at a multiple of the increment below the minimum
		if(minimum.longValue() >= 0){
			tick = minimum.longValue() - (minimum.longValue() % increment);
		} else {
			// For a negative minimum this steps one extra increment down so the first tick is
			// below it. For example, -250 with step 100 starts at -300, and -200 also starts at
			// -300.
			tick = minimum.longValue() - (minimum.longValue() % increment) - increment;
		}
		for(int i = 0; i < ticks.length; i++){
			ticks[i] = new Long(tick);
			tick += increment;
		}
		return ticks;
	
	}
	/**
	 * Both arrays start full of nulls. Every slot must be filled before min/max or sorting, which
	 * call doubleValue on each entry.
	 */
	public DataSet(String name, int numValues, int theXType, int theYType){
		setName = name;
		yvalues = new Number[numValues];
		xvalues = new Number[numValues];
		xType = theXType;
		yType = theYType;
	}
	
	public void setDecimalChar(char ch) {
		decimalChar = ch;
	}
	
	public void setCommaChar(char ch) {
		commaChar = ch;
	}
		
	public void setCurrency(CurrencyType newCurrencyType) {
		currencyType = newCurrencyType;
	}
	
	/** Gets the type of y values this contains */
	public int getYType(){
		return yType;
	}

	/** Gets the type of x values this contains */
	public int getXType(){
		return xType;
	}

	/** Sets the type of y values this contains */
	public void setYType(int newYType){
		yType = newYType;
	}

	/** Sets the type of x values this contains */
	public void setXType(int newXType){
		xType = newXType;
	}

	/** Gets the name of this data set */
	public String getName(){
		return setName;
	}
	
	public void setDescription(String[] desc) {
		description = desc;
	}
	
	public String[] getDescription() {
		return description;
	}
	
	/**
	 * setDescription accepts null, and this then returns the empty string.
	 */
	public String getShortDescription() {
		if(description != null && description.length > 0) {
			return description[0];
		}
		return "";
	}
	
	/**
	 * Relies on the sort flag to skip the scan. Only the sort methods set it, so writing to
	 * xvalues after sorting leaves it stale.
	 */
	public synchronized Number getMaxXValue(){
		// An empty set reports Integer 0 for min and max.
		if(xvalues.length <= 0){
			return new Integer(0);
		}
		if(sorted == ASCENDING){
			return xvalues[xvalues.length - 1];
		}else if(sorted == DESCENDING){
			return xvalues[0];
		}
		Number value = xvalues[0];
		for(int i = 1; i < xvalues.length; i++){
			if(value.doubleValue() < xvalues[i].doubleValue()){
				value = xvalues[i];
			}
		}
		return value;
	}

	public synchronized Number getMinXValue(){
		if(xvalues.length <= 0){
			return new Integer(0);
		}
		if(sorted == ASCENDING){
			return xvalues[0];
		}else if(sorted == DESCENDING){
			return xvalues[xvalues.length - 1];
		}
		Number value = xvalues[0];
		for(int i = 1; i < xvalues.length; i++){
			if(value.doubleValue() > xvalues[i].doubleValue()){
				value = xvalues[i];
			}
		}
		return value;
	}

	public synchronized Number getMaxYValue(){
		if(yvalues.length <= 0){
			return new Integer(0);
		}
		Number value = yvalues[0];
		for(int i = 1; i < yvalues.length; i++){
			if(value.doubleValue() < yvalues[i].doubleValue()){
				value = yvalues[i];
			}
		}
		return value;
	}

	public synchronized Number getMinYValue(){
		if(yvalues.length <= 0){
			return new Integer(0);
		}
		Number value = yvalues[0];
		for(int i = 1; i < yvalues.length; i++){
			if(value.doubleValue() > yvalues[i].doubleValue()){
				value = yvalues[i];
			}
		}
		return value;
	}

	public int getNumValues(){
		return xvalues.length;
	}
    
    public synchronized void sortAscending(){
        // With no values, last is -1 and nothing is sorted.
        quicksortAscending(0, xvalues.length -1);
		sorted = ASCENDING;
	}
    
    public synchronized void sortDescending(){
    	quicksortDescending(0, xvalues.length -1);
		sorted = DESCENDING;
    }
    
    /** Quick sort algorithm */
    private void quicksortAscending(int first, int last)
    {
          if(first < last)
          {
                int piv_index = partitionAscending(first, last);
                quicksortAscending(first, piv_index - 1);
                // The partition returns the first index of the right part, so the two halves are
                // [first, piv_index-1] and [piv_index, last].
                quicksortAscending(piv_index, last);
          }
    }
    
    /** Partitions arrays for quicksort */
    private int partitionAscending(int first, int last)
    {
          //Value on which the array will be split
          Number pivot = xvalues[(first + last)/2]; 

          while(first <= last)
          {
                // Both scans stop at the pivot value itself, which keeps first and last inside the
                // range. Comparison is by doubleValue.
                while(xvalues[first].doubleValue() < pivot.doubleValue())
                {
                      first++;
                }
                while(xvalues[last].doubleValue() > pivot.doubleValue())
                {
                      last--;
                }
                if(first <= last)
                {
                      // swap the position of x and y values
                      Number temp = xvalues[first];
                      Number temp2 = yvalues[first];
                      
                      // The y value moves with its x, keeping each pair aligned.
                      xvalues[first] = xvalues[last];
                      yvalues[first] = yvalues[last];

                      xvalues[last] = temp;
                      yvalues[last] = temp2;
                      first++;
                      last--;
                }
          }
          return first;
    }

    /** Quick sort algorithm */
    private void quicksortDescending(int first, int last)
    {
          if(first < last)
          {
                int piv_index = partitionDescending(first, last);
                quicksortDescending(first, piv_index - 1);
                quicksortDescending(piv_index, last);
          }
    }
    
    /** Partitions arrays for quicksort */
    private int partitionDescending(int first, int last)
    {
          //Value on which the array will be split
          Number pivot = xvalues[(first + last)/2]; 

          while(first <= last)
          {
                // This mirrors partitionAscending with the comparisons reversed.
                while(xvalues[first].doubleValue() > pivot.doubleValue())
                {
                      first++;
                }
                while(xvalues[last].doubleValue() < pivot.doubleValue())
                {
                      last--;
                }
                if(first <= last)
                {
                      // swap the position of x and y values
                      Number temp = xvalues[first];
                      Number temp2 = yvalues[first];
                      
                      xvalues[first] = xvalues[last];
                      yvalues[first] = yvalues[last];

                      xvalues[last] = temp;
                      yvalues[last] = temp2;
                      first++;
                      last--;
                }
          }
          return first;
    }

}
