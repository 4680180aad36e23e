package com.pelnovia.apps.md.model;

import com.pelnovia.util.StringUtils;

/** Utility methods for a CurrencyTable */

public abstract class CurrencyUtil {
	/**
	 * Classpath resource read by createDefaultTable. Its rows have the same layout that main
	 * writes.
	 */
	private static String defaultExchangeRateFileName = "/com/pelnovia/apps/md/model/exchange_rates";


	/** get the raw exchange rate by date from one currency to the other.  The directionality
      is from the from to the to currency. */
	public static double getRawRate( CurrencyType fromCurrency, CurrencyType toCurrency, int effectiveDate) {
		if (fromCurrency == toCurrency) return 1.0;
		// Same as the CurrencyTable version, but takes an int date.
		return toCurrency.getRawRateByDateInt(effectiveDate) /
				fromCurrency.getRawRateByDateInt(effectiveDate);
	}


	public static double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency, int effectiveDate) {
		if (fromCurrency == toCurrency) return 1.0;
		return toCurrency.getUserRateByDateInt(effectiveDate) /
				fromCurrency.getUserRateByDateInt(effectiveDate);
	}

	public static double getRawRate(CurrencyType fromCurrency, CurrencyType toCurrency) {
		if (fromCurrency == toCurrency) return 1.0;
		return toCurrency.getRawRate() /
				fromCurrency.getRawRate();
	}

	public static double convertToBasePrice(double priceFromCurr, CurrencyType curr, int date) {
		return curr.getUserRateByDateInt(date)*priceFromCurr;
	}


	/** get the raw rate, based on the provided user rate.  This raw rate conversion factor
      converts from the fromCurrency to the to toCurrency. */

	public static double getRawRate(CurrencyType fromCurrency, CurrencyType toCurrency, double userRate) {
		return userRate * Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
	}

	public static double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency, double rawRate) {
		return rawRate * Math.pow(10.0, fromCurrency.getDecimalPlaces() - toCurrency.getDecimalPlaces());
	}

	public static double getUserRate(CurrencyType fromCurrency, CurrencyType toCurrency) {
		return getUserRate(fromCurrency, toCurrency, getRawRate( fromCurrency, toCurrency ));
	}


	public static long convertValue (long value, CurrencyType fromCurrency, CurrencyType toCurrency) {
		return fromCurrency == toCurrency ? value : Math.round(value * getRawRate( fromCurrency, toCurrency ));
	}

	public static long convertValue (long value, CurrencyType fromCurrency, CurrencyType toCurrency, double userRate) {
		int fromDec = fromCurrency.getDecimalPlaces();
		int toDec = toCurrency.getDecimalPlaces();
		return Math.round(value * userRate * Math.pow( 10.0D, toDec-fromDec ));
	}

	public static long convertValue (long value, CurrencyType fromCurrency, CurrencyType toCurrency, int effectiveDate) {
		return Math.round(value * getRawRate( fromCurrency, toCurrency, effectiveDate ));
	}

	/** get the split-adjusted price of the specified currency. */
	public static double getSplitAdjustedRelativeUserPrice( CurrencyType curr1, CurrencyType curr2, int date ) {
		double priceFromBase = curr1.adjustRateForSplitsInt(date, curr1.getUserRateByDateInt(date));
		if( priceFromBase == 0.0 ) return 10000;
		// The base is taken from curr1's own table and compared by reference.
		if( curr2 == curr1.getTable().getBaseType() )
			return 1/priceFromBase;    
		return curr2.adjustRateForSplitsInt(date, curr2.getUserRateByDateInt(date)) / priceFromBase;
	}

	/** utility method that downloads current rates for the default currencies
	 * and prints them in the default exchange rate file format */
	public static void main(String []argv) throws Exception {
		String baseURL = "http://finance.yahoo.com/d/quotes.csv?s=";
		String urlSuffix = "=X&f=sl1d1t1c1ohgv&e=.csv";

		CurrencyTable ctable = CurrencyUtil.createDefaultTable("USD");
		CurrencyType[] currs = ctable.getAllCurrencies();
		String baseID = ctable.getBaseType().getIDString();
		java.io.Writer out = new java.io.OutputStreamWriter( System.out, "UTF8" );

		for(int i=0;i<currs.length;i++) {
			CurrencyType curr = currs[i];
			java.net.URL url = new java.net.URL(baseURL+java.net.URLEncoder.encode(baseID+curr.getIDString())+urlSuffix);
			java.io.BufferedReader in = new java.io.BufferedReader( new java.io.InputStreamReader( url.openStream(), "ASCII" ));
			String line;
			while((line=in.readLine())!=null) {
				line = line.trim();
				if(line.length()<=0)
					continue;

				// Field 1 of each returned CSV row holds the rate.
				String rateStr = StringUtils.fieldIndex( line, ',', 1 ).trim();
				if(rateStr.length()>0) {
					double rate = StringUtils.parseRate( rateStr, '.' );
					System.err.println(curr.getIDString()+": "+rateStr+" -> "+rate);
					// A zero rate leaves the currency's existing user rate in place.
					if(rate!=0.0)
						curr.setUserRate( rate );
				}
			}

			// The column layout is name, ID string, an empty field, user rate, decimal places,
			// prefix, suffix, and "hidden" or blank. createDefaultTable reads the same layout.
			out.write(curr.getName()+','+
					curr.getIDString()+","+
					","+
					curr.getUserRate()+','+
					curr.getDecimalPlaces()+','+
					curr.getPrefix()+','+
					curr.getSuffix()+','+
					(curr.getHideInUI()?"hidden":"")+
					"\n");
			out.flush();  
		}
		out.close();
	}

	/** create a default currency table to use with this file. The user
      will still need to set the base, get the current rates, and edit
      it as necessary. 
      
      If the primary currency is specified we'll make it the base currency for
      the new table*/

	public static CurrencyTable createDefaultTable(String primaryCurrency) { 
		CurrencyTable currencyTable = new CurrencyTable();
		try{
			// If the resource is missing, the reader below throws. The outer catch logs it, and an
			// empty table is returned.
			java.io.InputStream inStream = currencyTable.getClass().getResourceAsStream( defaultExchangeRateFileName );
			java.io.BufferedReader in = new java.io.BufferedReader( new java.io.InputStreamReader( inStream, "UTF8" ));
			String line;
			CurrencyType baseType = null;
			while((line=in.readLine())!=null) {
				// The '#' test runs before trimming, so an indented '#' line is not treated as a
				// comment.
				if(line.startsWith("#")) continue;
				line = line.trim();
				if(line.length()<3)
					continue;
				try {
					String nameStr = StringUtils.fieldIndex( line, ',', 0 );
					String currencyCode = StringUtils.fieldIndex( line, ',', 1 );
					// Field 2 is not read.
					double rate = Double.valueOf(StringUtils.fieldIndex( line, ',', 3) ).doubleValue();
					int numDecPlaces = Integer.parseInt( StringUtils.fieldIndex( line, ',', 4) );
					String prefix = StringUtils.fieldIndex( line, ',', 5 );
					String suffix = StringUtils.fieldIndex( line, ',', 6 );
					String hideInUI = StringUtils.fieldIndex( line, ',', 7 );
					CurrencyType ct = new CurrencyType( -1, currencyCode, 
							nameStr, rate, numDecPlaces, prefix, suffix, "", com.pelnovia.apps.md.controller.Util.stripTimeFromDate( System.currentTimeMillis() ), 0, currencyTable );
					ct.setHideInUI(hideInUI.equals("hidden"));
					// The first row that parses becomes the initial base. setBaseType also adds
					// it, so the addCurrencyType call below finds it already present.
					if (baseType == null) {
						currencyTable.setBaseType(ct);
						baseType = ct;
					}
					// This runs after setBaseType, so the file's rate replaces the 1.0 that
					// setBaseType set.
					ct.setUserRate(rate);
					currencyTable.addCurrencyType(ct);
				}catch(Exception e) {
					System.err.println("Could not find default exchange rate file");          
				}
			}
			//If the user has a primary currency we make that currency the base here
			if(primaryCurrency!=null)
			{
				// Matched exactly first, then ignoring case. An unknown code keeps the first row
				// as the base.
				CurrencyType primaryType = currencyTable.getCurrencyByIDString(primaryCurrency);
				if(primaryType != null) {
					currencyTable.setBaseType(primaryType);
					primaryType.setHideInUI(false);
				}
			}
			// Sorts the table entries by name, ignoring case.
			currencyTable.sortEntries();
		}catch(Exception e)
		{
			System.err.println("Error reading default currency table: "+e );
		}

		return currencyTable; 
	}



	/** sort a currency array using quick sort. This can be used for reports,
      setup panes, etc. Leaves the array in place, so call getAllCurrencies()
      first to make a shallow copy. */

	public static void sortCurrencyList( CurrencyType[] list ) { 
		// An empty list gives last = -1, so nothing happens.
		quicksortAscending( list, 0, list.length-1 );
	}

	/** sort a currency array by name using the quick sort algorithm. */
	static void quicksortAscending( CurrencyType[] list, int first, int last ) {
		if (first < last) {
			int piv_index = partitionAscending( list, first, last );
			quicksortAscending( list, first, piv_index-1 );
			// The right part starts at piv_index because partition returns the first index of the
			// upper part. Everything before it is not greater than the pivot.
			quicksortAscending( list, piv_index, last );
		}
	}

	/** partition the list into two sub-lists for the quick sort */
	private static int partitionAscending( CurrencyType[] list, int first, int last ) {
		// The pivot is the middle element's name, compared ignoring case.
		String pivotIDStr = list[(first+last)/2].getName();
		// Equal names are swapped too, which keeps both scans moving so the loop ends.
		while (first <= last) {
			while (list[first].getName().compareToIgnoreCase( pivotIDStr ) < 0)
				++first;
			while (list[last].getName().compareToIgnoreCase( pivotIDStr ) > 0)
				--last;
			if (first <= last) {
				CurrencyType temp = list[first];
				list[first++] = list[last];
				list[last--] = temp;
			}
		}
		return first;
	}

}
