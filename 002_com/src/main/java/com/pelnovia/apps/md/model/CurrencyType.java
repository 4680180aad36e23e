package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StringUtils;

import java.util.UUID;
import java.util.Vector;

/**
 * <p>
 * Contains all of the configuration information for a particular currency,
 * and affords various services involving that currency.</p>
 */
public final class CurrencyType {

    // ========================================================
    // Currency Types
    public static final int CURRTYPE_CURRENCY = 0;
    public static final int CURRTYPE_SECURITY = 1;

    private static final String TAG_SECURITY_VAL_CHANGE = "sec_chg";
    private static final String TAG_SECURITY_VOLUME = "sec_vol";
    private static final String TAG_HIDE_IN_UI = "hide_in_ui";

    /**
     * This tag records the ID for the currency to which this currency
     * (when it is a security) is relative.
     */
    public static final String TAG_RELATIVE_TO_CURR = "relative_to_currid";
    private int id = -1; //id for this currency
    private String idString; //the ISO string representation, or whatever unique string is desired
    private double rawRate; //the value of this currency relative to the base type
    private int decimalPlaces; //number of decimal places to be displayed for this currency type
    private int centMult;
    private String name; //name of this currency
    private String prefix; //prefix to prepend when displaying this currency
    private String suffix; //suffix to append when displaying this currency
    private String tickerSymbol; //trading symbol for currency or security
    private int effectiveDate; //date for which this currency is valid
    private int currencyType; //what kind of currency it is
    private CurrencyTable table;
    private boolean dirty = false;

    private TagSet tags = null;

    /** the history of this currency relative to the base type - list of Snapshot objects */
    private Vector history;

    /** stock splits for this currency - list of StockSplit objects */
    private Vector splits;

    /**
     * Creates a new CurrencyType belonging to the given currency table.
     *
     * @param id The unique id assigned to this currency
     * @param idString The ISO id string identifying this currency
     * @param name The human-readable name for this currency
     * @param rate the exchange rate for this currency, relative to the base type
     * @param decimalPlaces the number of decimal places to use for this currency
     * @param prefix the string to prepend when formatting a value for this currency
     * @param suffix the string to append when formatting a value for this currency
     * @param tickerSymbol The symbol used for trading the currency or security
     * @param effectiveDate the date that this currency type was created
     * @param currencyType one of the currency type constants
     * @param table the currency table this type belongs to
     */
    public CurrencyType(int id, String idString, String name, double rate,
            int decimalPlaces, String prefix, String suffix, String tickerSymbol,
            long effectiveDate, int currencyType, CurrencyTable table) {

        // The long date is reduced to the int date form before storing.
        this(id, idString, name, rate, decimalPlaces, prefix, suffix, tickerSymbol,
                Util.convertLongDateToInt(effectiveDate), currencyType, table);
    }

    /**
     * Creates a new CurrencyType belonging to the given currency table.
     *
     * @param id The unique id assigned to this currency
     * @param idString The ISO id string identifying this currency
     * @param name The human-readable name for this currency
     * @param rate the exchange rate for this currency, relative to the base type
     * @param decimalPlaces the number of decimal places to use for this currency
     * @param prefix the string to prepend when formatting a value for this currency
     * @param suffix the string to append when formatting a value for this currency
     * @param tickerSymbol The symbol used for trading the currency or security
     * @param effectiveDate the date that this currency type was created
     * @param currencyType one of the currency type constants
     * @param table the currency table this type belongs to
     */
    public CurrencyType(int id, String idString, String name, double rate,
            int decimalPlaces, String prefix, String suffix, String tickerSymbol,
            int effectiveDate, int currencyType, CurrencyTable table) {

        this.id = id;
        this.idString = idString;
        this.name = name;
        this.rawRate = rate;
        this.decimalPlaces = decimalPlaces;
        this.prefix = prefix;
        this.suffix = suffix;
        this.tickerSymbol = tickerSymbol;
        this.effectiveDate = effectiveDate;
        this.currencyType = currencyType;
        this.history = new Vector();
        this.splits = new Vector();
        this.table = table;

        // init the mult for rounding
        centMult = (int)Math.round(Math.pow(10.0, decimalPlaces));

    }

    /**
     * Set the ID of this CurrencyType. This method should NOT be called
     * under normal circumstances.
     */
    final void setID(int newID) {

        // Changing the id after the type is in a table alters how it compares and how it prints
        // when it has no name.
        id = newID;

    }

    /**
     * Get the effective date for this CurrencyType. This is NOT the effective date to
     * use on a transaction, but is the date that the original creator of this CurrencyType
     * has defined for it.
     */
    public final long getEffectiveDate() {

        // The long form is rebuilt from the stored int date, so any time of day in the original
        // long value is not kept.
        return Util.convertIntDateToLong(getEffectiveDateInt()).getTime();
    }

    /**
     * Get the effective date for this CurrencyType in int format. This is NOT the effective date to
     * use on a transaction, but is the date that the original creator of this CurrencyType
     * has defined for it.
     */
    public final int getEffectiveDateInt() {

        return effectiveDate;
    }

    /**
     * Get the type of this CurrencyType. Defined types are:<br>
     *  - CURRTYPE_CURRENCY<br>
     *  - CURRTYPE_SECURITY<br>
     */
    public final int getCurrencyType() {

        return currencyType;
    }

    /**
     * Get the ID for this CurrencyType.
     */
    public final int getID() {

        return id;
    }

    /**
     * Get the ISO 4217 letter abbreviation for this CurrencyType.
     */
    public final String getIDString() {

        return idString;
    }

    /**
     * Get the display name for the CurrencyType.
     */
    public final String getName() {

        return name;
    }

    /**
     * Get the prefix code this CurrencyType uses.
     */
    public final String getPrefix() {

        return prefix;
    }

    /**
     * Get the suffix code this CurrencyType uses.
     */
    public final String getSuffix() {

        return suffix;
    }

    /**
     * Get the number of decimal places in this CurrencyType.
     */
    public final int getDecimalPlaces() {
        return decimalPlaces;
    }

    /**
     * Get the ticker symbol for this CurrencyType if it is a security.
     */
    public final String getTickerSymbol() {

        return tickerSymbol;
    }

    /**
     * Set the number of decimal places. The change is ignored once this
     * CurrencyType has been assigned an ID.
     */
    public final void setDecimalPlaces(int newDecimalPlaces) {

        // A type with a non-negative id keeps its decimal places, because stored long amounts are
        // scaled by them. In that case only a message is printed.
        if (id < 0) {
            decimalPlaces = newDecimalPlaces;
        } else {
            System.err.println("Decimal places can not be changed after currency has been added");
        }

        // adjust the mult for rounding
        centMult = (int)Math.round(Math.pow(10.0, decimalPlaces));

    }
    
    /** @return the currency table this belongs to */
    public CurrencyTable getTable() {
    	return table;
    }

    /**
     * Convert the given long value for this security to a double (float) value.
     * <BR>Double values should be avoided in most situations so that roundoff
     * errors do not build up.
     * @param longVal The value as a long in the currency's smallest unit
     * @return The value as a double (float) in whole units of the currency
     */
    public final double getDoubleValue(long longVal) {

        // Stored amounts are whole numbers of the smallest unit. For example, 12345 with 2 places
        // gives 123.45.
        return longVal / (double) centMult;
    }

    /**
     * Convert the given double value for a CurrencyType to a long value.
     * @param doubleVal The value as a double (float) in whole units of the currency
     * @return The value as a long in the currency's smallest unit
     */
    public final long getLongValue(double doubleVal) {

        // This rounds to the nearest smallest unit, so 1.005 with 2 places may give 100 or 101
        // depending on how the double is represented.
        return Math.round(doubleVal * centMult);
    }

    /**
     * This method allows you to change the ISO 4217 ID for this CurrencyType.
     * This will have a major impact on any currency conversions that are performed
     * internally.
     */
    public final void setIDString(String newIDString) {

        // This compares against the current id string, which must not be null.
        if (!idString.equals(newIDString)) {
            dirty = true;
        }

        idString = newIDString;
    }

    /**
     * Set the daily volume for this CurrencyType.
     * NOTE: If the input volume is NOT equal to the current value, this object
     * is marked as dirty.
     * @param vol the volume
     */
    public final void setDailyVolume(long vol) {
        // The volume is stored as a decimal string tag. dirty is only computed while it is still
        // false, so an earlier change is never cleared here.
        String volStr = String.valueOf(vol);

        if (!dirty) {
            dirty = !volStr.equals(getTag(TAG_SECURITY_VOLUME));
        }

        this.setTag(TAG_SECURITY_VOLUME, volStr);
    }

    /** Return the daily volume */
    public final long getDailyVolume() {
        try {
            // A missing or unparsable tag reads as 0.
            return Long.parseLong(getTag(TAG_SECURITY_VOLUME));
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Set the daily change for this CurrencyType.
     * NOTE: If the input change is NOT equal to the current value, this object
     * is marked as dirty.
     * @param change the daily change
     */
    public final void setDailyChange(double change) {
        // The rate is formatted with '.' so the stored tag reads back with parseRate using the
        // same character.
        String chgStr = StringUtils.formatRate(change, '.');

        if (!dirty) {
            dirty = !chgStr.equals(getTag(TAG_SECURITY_VAL_CHANGE));
        }

        this.setTag(TAG_SECURITY_VAL_CHANGE, chgStr);
    }

    /** Return the daily change */
    public final double getDailyChange() {
        try {
            // A missing or unparsable tag reads as 0.0.
            return StringUtils.parseRate(getTag(TAG_SECURITY_VAL_CHANGE), '.');
        } catch (Exception e) {
            return 0.0D;
        }
    }

    /**
     * Set the type of this CurrencyType
     * If the new currency type differs, it marks this object as dirty.
     */
    public final void setCurrencyType(int newCurrType) {

        if (currencyType != newCurrType) {
            currencyType = newCurrType;
            dirty = true;
        }
    }

    /**
     * Set the ticker symbol (if this currency is a security) for this CurrencyType.
     * If the symbol differs, it marks this object as dirty.
     */
    public final void setTickerSymbol(String newTickerSymbol) {

        // The current symbol must not be null. A null newTickerSymbol counts as a change.
        if (!tickerSymbol.equals(newTickerSymbol)) {
            tickerSymbol = newTickerSymbol;
            dirty = true;
        }
    }

    /**
     * Set the display name for this CurrencyType.
     * If the name differs, it marks this object as dirty.
     */
    public final void setName(String newName) {

        // newName must not be null. The current name may be.
        if (!newName.equals(name)) {
            name = newName;
            dirty = true;
        }
    }

    /**
     * Return the exchange rate for this currency relative to the base type. The value returned
     * will be a raw rate, used to convert currency values internally.
     */
    public final double getRawRate() {

        return rawRate;
    }

    /**
     * Set the exchange rate for this currency relative to the base type. The value set should
     * be a raw rate, used to convert currency values internally.
     * This works by marking this object as dirty if the new value is different from the old value.
     */
    private final void setRawRate(double newRate) {

        if (newRate != rawRate) {

            // when changing the exchange rate on a currency, we must change the stored
            // value for each security that is relative to this currency
            if (table != null && currencyType == CURRTYPE_CURRENCY) {
            	// Securities quoted relative to this currency keep their raw rate in base terms.
            	// They must move by the same factor so that their price in this currency stays
            	// unchanged. For example, a rate going from 1.0 to 1.1 turns a security raw rate
            	// of 50 into 55.
            	for (CurrencyType otherCurr : table.getAllCurrencies()) {
            		if (otherCurr.currencyType == CURRTYPE_SECURITY) {
            			String relativeCurrID = otherCurr.getTag(TAG_RELATIVE_TO_CURR);
            			if (relativeCurrID != null && relativeCurrID.equals(idString)) {
            				// this is a security relative to this currency
            				// change the raw rate by the same proportion by which this currency has changed;
            				// the historical rates are changed too when this currency has no history of its own
            				otherCurr.setRawRate(otherCurr.getRawRate() * newRate / rawRate);
            				// When this currency has history, its own snapshot updates carry the
            				// proportional change to the security snapshots through
            				// Snapshot.setUserRate. Only a currency with no snapshots rescales
            				// every security snapshot here.
            				if (history.size() <= 0) {
            					// The loop walks backwards over the security's snapshots. The
            					// values are rewritten in place and the list is never resized
            					// here.
            					for (int i = otherCurr.getSnapshotCount()-1; i >= 0; i--) {
            						Snapshot otherSnap = otherCurr.getSnapshot(i);
            						otherSnap.setUserRate(otherSnap.getUserRate() * newRate / rawRate);
            					}
            				}
            			}
            		}
            	}
            }
            
            // Assigned last, after dependents were scaled with the old value. Calling with an
            // unchanged rate does nothing and leaves the dirty flag alone.
            rawRate = newRate;
            dirty = true;
        }
    }

    /**
     * This method will set the raw rate on this CurrencyType so that it will calculate the
     * same exchange rate that is displayed in the UI.
     * @param newRate the UI user rate
     */
    public final void setUserRate(double newRate) {
        // The raw rate is the user rate shifted by the gap in decimal places from the base
        // currency. For example, with a base of 2 places and this type at 4, a user rate of 1.5
        // gives 1.5 × 10^2 = 150.
        setRawRate(newRate * Math.pow(10.0, this.decimalPlaces - table.getBaseType().getDecimalPlaces()));
    }

    /**
     * This method will set the raw rate on this CurrencyType so that it will calculate the
     * same exchange rate that is displayed in the UI, relative to another CurrencyType.
     * @param newRate
     */
    public final void setUserRate(double newRate, CurrencyType relativeCurr) {
        setUserRate(CurrencyUtil.convertToBasePrice(newRate, relativeCurr, 21080804));
    }

    /**
     * Return the exchange rate for this currency as displayed in the UI.
     */
    public final double getUserRate() {
        // This is the inverse of setUserRate: raw 150 with a base of 2 places and this type at 4
        // gives 150 × 10^-2 = 1.5. It needs table and a base type to be present.
        return rawRate * Math.pow(10.0, table.getBaseType().getDecimalPlaces() - this.decimalPlaces);
    }

    /**
     * Set the prefix code this CurrencyType should use.
     * If the new prefix is different from the old, it marks this object as dirty.
     */
    public final void setPrefix(String newPrefix) {

        // The current prefix must not be null.
        if (!prefix.equals(newPrefix)) {
            prefix = newPrefix;
            dirty = true;
        }
    }

    /**
     * Set the suffix code this CurrencyType should use.<br>
     * If the new suffix is different from the old, it marks this object as dirty.
     */
    public final void setSuffix(String newSuffix) {

        // newSuffix must not be null.
        if (!newSuffix.equals(suffix)) {
            suffix = newSuffix;
            dirty = true;
        }
    }

    /**
     * Convert a base type value to this CurrencyType given a certain
     * conversion rate. The base value must have the same number of decimal places
     * as the base type, and the value calculated will have the decimal places
     * indicated for this CurrencyType.
     * @return Currency value of the input in a long.
     */
    public final long convertValue(long baseCurrencyAmount) {

        // baseCurrencyAmount times the raw rate, rounded. For example, 1000 at rate 1.5 gives
        // 1500.
        return Math.round(baseCurrencyAmount * rawRate);
    }

    /**
     * convert a value from a different currency to the base currency type.
     * The input will have the same number of decimal places, and the
     * output will have the same number of decimal places as the base type.
     * @return the input currencyAmount converted to the base type
     */
    public final long invertValue(long currencyAmount) {

        //by dividing and rounding directly, we don't lose any precision in the conversion
        return Math.round(currencyAmount / rawRate);
    }

    /**
     * Returns whether or not data for this CurrencyType has been modified since
     * it was loaded or since the method resetDirtyFlags() was called.
     * @return true if modified, false otherwise
     */
    public final boolean isDirty() {

        return dirty;
    }

    /**
     * Resets all of the dirty or modified flags that are maintained to FALSE.
     * This should not be called under normal circumstances.
     */
    public final void resetDirtyFlags() {

        dirty = false;
    }

    /**
     * This method will convert the rates of this CurrencyType, including its
     * snapshots, to the new base currency type. The new base currency type
     * rate will be 1.
     * <BR>This method is used internally by the CurrencyTable.
     */
    synchronized final void convertToNewBase(CurrencyType newBaseType) {

        // Making this type the base sets its raw rate to 1.0. Each historical rate is pushed onto
        // the old base as its reciprocal, so the old base keeps the same relationship in history.
        // For example, a snapshot at 0.8 gives the old base 1.25 on that date.
        if (newBaseType == this) {
            //it's easy to convert if we're making ourself the base
            setRawRate(1.0);
            //it's exactly the same code to convert ourselves as any other base type
            //but we can do it a little easier for the snapshots
            CurrencyType oldBase = table.getBaseType();

            for (int i = 0; i < getSnapshotCount(); i++) {

                Snapshot snap = getSnapshot(i);

                // A zero rate has no reciprocal, so that date gets no entry on the old base.
                if (snap.getUserRate() != 0.0 && oldBase != null) {
                    // setSnapshotInt overwrites a snapshot with the same date or inserts one in
                    // date order.
                    oldBase.setSnapshotInt(snap.getDateInt(), 1.0 / snap.getUserRate());
                }

                //we divide by itself, so snapshots are 1
                snap.setUserRate(1.0);
                snap.setUserDailyLow(1.0);
                snap.setUserDailyHigh(1.0);
            }

        } else {
            //the raw rates can all be basically handled by dividing
            setRawRate(this.rawRate / newBaseType.getRawRate());

            //we then need to adjust all historical snapshots
            for (int i = 0; i < getSnapshotCount(); i++) {

                Snapshot snap = getSnapshot(i);
                // The historical divisor comes from the new base's rate on the snapshot's own
                // date, not its current rate.
                double snapRate = newBaseType.getUserRateByDateInt(snap.getDateInt());

                if (snapRate == 0.0) {
                    // A tiny divisor stands in for a zero rate so the division below never
                    // produces infinity or NaN.
                    snapRate = 0.00000001;
                }

                //we divide by the new base type rate - so new base becomes 1
                snap.setUserRate(snap.getUserRate() / snapRate);
                snap.setUserDailyLow(snap.getUserDailyLow() / snapRate);
                snap.setUserDailyHigh(snap.getUserDailyHigh() / snapRate);
            }
        }
    }

    /**
     * Adds a stock split to this CurrencyType's collection. If the date is equal to another
     * split in the collection, this one is inserted before that one.<BR>
     * Note: This is useful for adding a bunch of splits at a time, but the CurrencyType
     * should be resorted afterwards. If splits are not in order, they may not work properly!
     * @param date Date the split occurred, in Pelnovia date format
     * @param splitRatio the numerical split ratio (newShares/oldShares)
     * @param oldShares number of shares previous to the split
     * @param newShares number of shares after the split
     * @see #sortStockSplits
     */
    public final StockSplit addStockSplit(long date, double splitRatio, int oldShares, int newShares) {
        return addStockSplitInt(Util.convertLongDateToInt(date), splitRatio, oldShares, newShares);
    }

    /**
     * Adds a stock split to this CurrencyType's collection. If the date is equal to another
     * split in the collection, this one is inserted before that one.<BR>
     * Note: This is useful for adding a bunch of splits at a time, but the CurrencyType
     * should be resorted afterwards. If splits are not in order, they may not work properly!
     * @param date Date the split occurred, in Pelnovia int date format
     * @param splitRatio the numerical split ratio (newShares/oldShares)
     * @param oldShares number of shares previous to the split
     * @param newShares number of shares after the split
     * @see #sortStockSplits
     */
    public final synchronized StockSplit addStockSplitInt(int date, double splitRatio, int oldShares, int newShares) {

        StockSplit ss = new StockSplit();
        ss.setDateInt(date);
        ss.setSplitRatio(splitRatio);
        ss.setOldShares(oldShares);
        ss.setNewShares(newShares);

        int sz = splits.size();

        for (int i = 0; i < sz; i++) {

            StockSplit split = (StockSplit) splits.elementAt(i);

            // A new split goes before the first split with an equal or later date, so equal dates
            // end up newest first. The order only holds if the list was already sorted.
            if (date <= split.getDateInt()) {
                splits.insertElementAt(ss, i);
                return ss;
            }
        }

        splits.addElement(ss);
        return ss;
    }

    /**
     * Calculates a value based on the number of stock splits for this CurrencyType
     * between the given transaction date and the current date.<BR>
     * A stock split record from the same date as the transaction date is not included.
     * @param txnDate Date the split occurred
     * @param val Value to split-adjust
     * @return Adjusted value
     */
    public final synchronized long adjustValueForSplits(long txnDate, long val) {
        return adjustValueForSplitsInt(Util.convertLongDateToInt(txnDate), val);
    }

    /**
     * Calculates a value based on the number of stock splits for this CurrencyType
     * between the given transaction date and the current date.<BR>
     * A stock split record from the same date as the transaction date is not included.
     * @param txnDate Date the split occurred
     * @param val Value to split-adjust
     * @return Adjusted value
     */
    public final synchronized long adjustValueForSplitsInt(int txnDate, long val) {

        int sz = splits.size();

        for (int i = 0; i < sz; i++) {

            StockSplit split = (StockSplit) splits.elementAt(i);

            // This pass does not break early, so every split after txnDate applies. For example, a
            // 2:1 split followed by a 3:1 split turns 100 into 600, rounded after each step.
            if ((split.getDateInt() > txnDate) && (split.splitRatio != 1.0)) {
                val = java.lang.Math.round(val * split.splitRatio);
            }
        }

        return val;
    }

    /**
     * Calculates a value based on the number of stock splits on this CurrencyType
     * between the given transaction date and the ending date.<BR>
     * A stock split record from the same date as the transaction date is not included.
     * A stock split on the same date as the end date IS included in the calculation.
     * @param txnDate Date the split occurred
     * @param val Value to split-adjust
     * @param endDate Date to adjust to. This should normally be the ending date
     *                        for the period under review, or the current date
     * @return Adjusted value
     */
    public final synchronized long adjustValueForSplits(long txnDate, long val, long endDate) {
        return adjustValueForSplitsInt(Util.convertLongDateToInt(txnDate), val, Util.convertLongDateToInt(endDate));
    }

    /**
     * Calculates a value based on the number of stock splits on this CurrencyType
     * between the given transaction date and the ending date.<BR>
     * A stock split record from the same date as the transaction date is not included.
     * A stock split on the same date as the end date IS included in the calculation.
     * @param txnDate Date the split occurred
     * @param val Value to split-adjust
     * @param endDate Date to adjust to. This should normally be the ending date
     *                        for the period under review, or the current date
     * @return Adjusted value
     */
    public final synchronized long adjustValueForSplitsInt(int txnDate, long val, int endDate) {

        int sz = splits.size();

        // An end date on or before the transaction date means no split can lie in the range
        // (txnDate, endDate], so the value is returned unchanged.
        if (endDate <= txnDate) {
            return val;
        }

        for (int i = 0; i < sz; i++) {

            StockSplit split = (StockSplit) splits.elementAt(i);
            int dt = split.getDateInt();

            // The break relies on splits being in ascending date order. An unsorted list can skip
            // later splits that fall within range.
            if (dt > endDate) {
                break;
            }

            // A split on txnDate itself is excluded, while one on endDate is included.
            if ((dt > txnDate) && (split.splitRatio != 1.0)) {
                val = java.lang.Math.round(val * split.splitRatio);
            }
        }

        return val;
    }

    /**
     * This reverses adjustValueForSplitsInt over the range (asofDate, today] by dividing by each
     * ratio. For example, 600 after 2:1 and 3:1 splits goes back to 100. Rounding at each step can
     * leave results off by one unit compared with the original value.
     */
    public final synchronized long unadjustValueForSplitsInt(int asofDate, long todayVal, int today) {
        // reverses the splits adjustment due to stock splits between the asofDate and the given today date.
        int sz = splits.size();
        long result = todayVal;

        // An empty range, where today is not after asofDate, leaves the value unchanged.
        if (today <= asofDate) {
            return result;
        }

        for (int i = 0; i < sz; i++) {

            StockSplit split = (StockSplit) splits.elementAt(i);
            int dt = split.getDateInt();

            if (dt > today) {
                break;
            }

            if ((dt > asofDate) && (split.splitRatio != 1.0)) {
                result = java.lang.Math.round(result / split.splitRatio);
            }
        }

        return result;
    }

    /**
     * Adjusts a share price rate to account for possible stock splits. Calculates a new price
     * based on the number of stock splits occurred between the given date and the current date.
     * @param date Date to start adjusting at. A split on this date will not be included
     * @param rate Rate to adjust
     * @return Split-adjusted share price rate
     */
    public final synchronized double adjustRateForSplits(long date, double rate) {
        return adjustRateForSplitsInt(Util.convertLongDateToInt(date), rate);
    }

    /**
     * Adjusts a share price rate to account for possible stock splits. Calculates a new price
     * based on the number of stock splits occurred between the given date and the current date.
     * @param date Date to start adjusting at. A split on this date will not be included
     * @param rate Rate to adjust
     * @return Split-adjusted share price rate
     */
    public final synchronized double adjustRateForSplitsInt(int date, double rate) {

        int sz = splits.size();

        for (int i = 0; i < sz; i++) {

            StockSplit split = (StockSplit) splits.elementAt(i);

            if (split.getDateInt() > date) {
                double splitRatio = split.splitRatio;

                if (splitRatio != 1.0) {

                    // A zero ratio is replaced by 0.0001 so that a price is never multiplied to
                    // zero. The end-dated variant below has no such guard.
                    if (splitRatio == 0.0) {
                        splitRatio = 0.0001;
                    }

                    rate *= splitRatio;
                }
            }
        }

        return rate;
    }

    /**
     * Adjusts a share price rate to account for possible stock splits. Calculates a new price
     * based on the number of stock splits occurred between the given date and the ending date.
     * @param date Date to start adjusting at. A split on this date will not be included
     * @param rate Rate to adjust
     * @param endDate Date to adjust to. This should normally be the ending date
     *                      for the period under review, or the current date.
     *                      A split on this date WILL be included
     * @return Split-adjusted share price rate
     */
    public final synchronized double adjustRateForSplits(long date, double rate, long endDate) {
        return adjustRateForSplitsInt(Util.convertLongDateToInt(date), rate, Util.convertLongDateToInt(endDate));
    }

    /**
     * Adjusts a share price rate to account for possible stock splits. Calculates a new price
     * based on the number of stock splits occurred between the given date and the ending date.
     * @param date Date to start adjusting at. A split on this date will not be included
     * @param rate Rate to adjust
     * @param endDate Date to adjust to. This should normally be the ending date
     *                      for the period under review, or the current date.
     *                      A split on this date WILL be included
     * @return Split-adjusted share price rate
     */
    public final synchronized double adjustRateForSplitsInt(int date, double rate, int endDate) {

        int sz = splits.size();

        // This is the same half-open range rule as the value adjustment: splits after date and up
        // to endDate apply. The early break again needs splits in ascending date order.
        if (endDate <= date) {
            return rate;
        }

        for (int i = 0; i < sz; i++) {

            StockSplit split = (StockSplit) splits.elementAt(i);

            if (split.getDateInt() > endDate) {
                break;
            }

            if (split.getDateInt() > date && split.splitRatio != 1.0) {
                rate *= split.splitRatio;
            }
        }

        return rate;
    }

    /**
     * Removes the stock split record at the given index
     */
    public final synchronized void removeStockSplit(int i) {
        // This throws if the index is out of range, unlike getStockSplit, which returns null.
        splits.removeElementAt(i);
    }

    /**
     * Gets the stock split record at the given index
     */
    public synchronized StockSplit getStockSplit(int i) {

        // An index out of range gives null instead of throwing.
        if (i >= 0 && i < splits.size()) {
            return (StockSplit) splits.elementAt(i);
        }

        return null;
    }

    /**
     * Gets total number of stock split records on this CurrencyType
     */
    public final synchronized int getStockSplitCount() {
        return splits.size();
    }

    /**
     * Sorts the stock splits of this CurrencyType in ascending date order
     * and notifies the currency table of the change.
     */
    public final synchronized void sortStockSplits() {

        // With zero or one split, last is no greater than first and nothing is sorted, but
        // listeners are still notified.
        quicksortSplitsAscending(0, getStockSplitCount() - 1);

        if (table != null) {
            table.fireCurrencyTableModified();
        }
    }

    /**
     * If there is a snapshot at the specified date, the rate on that
     * snapshot will be updated to the supplied rate. If there is no snapshot at the
     * specified date, one will be added at that date with the specified rate.
     * @param date The date of the snapshot to set
     * @param userRate the rate to record as a user rate
     * @return The snapshot that was either added or set
     */
    public final synchronized Snapshot setSnapshot(long date, double userRate) {
        return setSnapshotInt(Util.convertLongDateToInt(date), userRate);
    }

    /**
     * If there is a snapshot at the specified date, the rate on that
     * snapshot will be updated to the supplied rate. If there is no snapshot at the
     * specified date, one will be added at that date with the specified rate.
     * @param date The date of the snapshot to set
     * @param userRate the rate to record as a user rate
     * @return The snapshot that was either added or set
     */
    public final synchronized Snapshot setSnapshotInt(int date, double userRate) {
        return setSnapshotInt(date, userRate, null);
    }

    /**
     * If there is a snapshot at the specified date, the rate on that snapshot
     * will be updated to the supplied rate. If there is no snapshot at the
     * specified date, one will be added at that date with the specified rate.
     *
     * @param date    The date of the snapshot to set
     * @param userRate the rate to record as a user rate
     * @return The snapshot that was either added or set
     */
    public final synchronized Snapshot setSnapshotInt(int date,
                                                      double userRate,
                                                      CurrencyType relativeCurr) {
        // first, convert the user rate to base before comparing
        if (relativeCurr != null) {
            // The rate is converted to base terms using the relative currency's rate on the
            // snapshot date, before any match is looked up.
            userRate = CurrencyUtil.convertToBasePrice(userRate, relativeCurr, date);
        }

        // The size is read once. This loop only updates snapshots and never resizes history.
        int sz = history.size();

        for (int i = 0; i < sz; i++) {

            Snapshot snap = (Snapshot) history.elementAt(i);

            // Only the first snapshot with a matching date is updated. Any duplicates added
            // through addSnapshotInt keep their old rate.
            if (date == snap.date) {
                snap.setUserRate(userRate);
                return snap;
            }
        }

        return addSnapshotInt(date, userRate);
    }

    /**
     * Add a new snapshot of this CurrencyType to the collection. If there already
     * exists a snapshot at that date, they will both be added when this
     * method is called, meaning that there may be duplicates of snapshot dates.
     * @param date Date of the snapshot
     * @param userRate the rate to record as a user rate
     * @return The snapshot that was added
     */
    public final synchronized Snapshot addSnapshot(long date, double userRate) {
        return addSnapshotInt(Util.convertLongDateToInt(date), userRate);
    }

    /**
     * Add a new snapshot of this CurrencyType to the collection. If there already
     * exists a snapshot at that date, they will both be added when this
     * method is called, meaning that there may be duplicates of snapshot dates.
     * @param date Date of the snapshot
     * @param userRate the rate to record as a user rate
     * @return The snapshot that was added
     */
    public final synchronized Snapshot addSnapshotInt(int date, double userRate) {

        int sz = history.size();

        Snapshot s = new Snapshot();
        s.setDateInt(date);
        // The field is written directly, which bypasses setUserRate. A new snapshot never rescales
        // dependent securities and never marks this type dirty.
        s.userRate = userRate;

        for (int i = 0; i < sz; i++) {

            Snapshot snap = (Snapshot) history.elementAt(i);

            // Inserting before the first snapshot with an equal or later date keeps history
            // ascending when it was ascending. A duplicate date is placed ahead of the existing
            // one.
            if (date <= snap.date) {
                history.insertElementAt(s, i);
                return s;
            }
        }

        history.addElement(s);
        return s;
    }

    /**
     * Remove a snapshot record from this CurrencyType
     * @param i the index of the snapshot to remove
     */
    public final synchronized void removeSnapshot(int i) {
        // This throws if the index is out of range, unlike getSnapshot, which returns null.
        history.removeElementAt(i);
    }

    /**
     * Get the snapshot at a given index
     * @return the snapshot at the specified index, or null if it doesn't exist
     */
    public final synchronized Snapshot getSnapshot(int i) {

        // An index out of range gives null instead of throwing.
        if (i >= 0 && i < history.size()) {
            return (Snapshot) history.elementAt(i);
        }

        return null;
    }

    /**
     * Sorts the snapshots of this CurrencyType in ascending date order
     * and notifies the currency table of the change.
     */
    public final synchronized void sortSnapshots() {

        // With zero or one snapshot nothing is sorted, and the table is still notified.
        quicksortHistAscending(0, getSnapshotCount() - 1);

        if (table != null) {
            table.fireCurrencyTableModified();
        }
    }

    /**
     * Quicksort algorithm for snapshot array
     */
    private final void quicksortHistAscending(int first, int last) {

        if (first < last) {

            // Elements before the returned index have dates no later than the pivot's, and those
            // from it onward have dates no earlier. Equal dates can end up in any order.
            int piv_index = partitionHistAscending(first, last);

            quicksortHistAscending(first, piv_index - 1);
            quicksortHistAscending(piv_index, last);
        }
    }

    /**
     * Partition loop for quicksort algorithm of snapshot array
     */
    private final int partitionHistAscending(int first, int last) {

        int i = first;
        int j = last;
        // The middle element is used as the pivot, which avoids the worst case on already sorted
        // input.
        Snapshot pivot = (Snapshot) history.elementAt((first + last) / 2);

        while (i <= j) {

            while (((Snapshot) history.elementAt(i)).getDateInt() < pivot.getDateInt()) {
                i++;
            }

            while (((Snapshot) history.elementAt(j)).getDateInt() > pivot.getDateInt()) {
                j--;
            }

            if (i <= j) {

                Snapshot temp = (Snapshot) history.elementAt(i);
                history.setElementAt(history.elementAt(j), i);
                history.setElementAt(temp, j);

                i++;
                j--;
            }
        }

        return i;
    }

    /**
     * Quicksort algorithm for stock split array
     */
    private final void quicksortSplitsAscending(int first, int last) {

        if (first < last) {

            int piv_index = partitionSplitsAscending(first, last);

            quicksortSplitsAscending(first, piv_index - 1);
            quicksortSplitsAscending(piv_index, last);
        }
    }

    /**
     * Partition loop for quicksort algorithm of stock split array
     */
    private final int partitionSplitsAscending(int first, int last) {

        int i = first;
        int j = last;
        // This is the same middle pivot and partition scheme as the snapshot sort.
        StockSplit pivot = (StockSplit) splits.elementAt((first + last) / 2);

        while (i <= j) {

            while (((StockSplit) splits.elementAt(i)).getDateInt() < pivot.getDateInt()) {
                i++;
            }

            while (((StockSplit) splits.elementAt(j)).getDateInt() > pivot.getDateInt()) {
                j--;
            }

            if (i <= j) {

                StockSplit temp = (StockSplit) splits.elementAt(i);
                splits.setElementAt(splits.elementAt(j), i);
                splits.setElementAt(temp, j);

                i++;
                j--;
            }
        }

        return i;
    }

    /**
     * Get the exchange rate for this CurrencyType relative to the base type
     * for a given day.
     * Note, if there is no historical rate information recorded it will return the current rate.
     * If the date is beyond the last recorded snapshot date but before today it will return
     * the last recorded rate.
     * @param dt the day for which the rate is needed
     * @return the rate for that day (or the closest earlier snapshot's rate)
     */
    public final synchronized double getRawRateByDate(long dt) {
        return getRawRateByDateInt(Util.convertLongDateToInt(dt));
    }

    /**
     * Get the exchange rate for this CurrencyType relative to the base type
     * for a given day, in int format.
     * Note, if there is no historical rate information recorded it will return the current rate.
     * If the date is beyond the last recorded snapshot date but before today it will return
     * the last recorded rate.
     * @param dt the day for which the rate is needed
     * @return the rate for that day (or the closest earlier snapshot's rate)
     */
    public final synchronized double getRawRateByDateInt(int dt) {

        Snapshot snapshot = null;

        int sz = history.size();

        // The scan starts at 1 and returns the previous snapshot's rate as soon as dt falls before
        // snapshot i. So a date before the first snapshot still gets the first snapshot's rate.
        // For example, with snapshots on days 10 and 20, day 15 returns day 10's rate and day 5
        // also returns day 10's rate.
        for (int i = 1; i < sz; i++) {

            snapshot = (Snapshot) history.elementAt(i);

            if (dt < snapshot.date) {
                //return the rate that comes before this one (the last one it successfully beat)
                return ((Snapshot) history.elementAt(i - 1)).getRawRate();
            }
        }


        // A past date after the last snapshot uses the last snapshot. Today and later dates, or an
        // empty history, use the current raw rate. The result depends on history being in
        // ascending date order.
        if (sz > 0 && dt < Util.getStrippedDateInt()) {
            //a past date after the last snapshot - use the last entry we have
            return ((Snapshot) history.elementAt(sz - 1)).getRawRate();
        }

        //no snapshots, or the date is today or later
        return rawRate;
    }

    /**
     * Get the UI exchange rate for this CurrencyType relative to the base type
     * for a given day.
     * Note, if there is no historical rate information recorded it will return the current rate.
     * If the date is beyond the last recorded snapshot date but before today it will return
     * the last recorded rate.
     * @param dt the day for which the rate is needed
     * @return the rate for that day (or the closest earlier snapshot's rate)
     */
    public final double getUserRateByDate(long dt) {
        return getUserRateByDateInt(Util.convertLongDateToInt(dt));
    }

    /**
     * Get the UI exchange rate for this CurrencyType relative to the base type
     * for a given day, in int format.
     * Note, if there is no historical rate information recorded it will return the current rate.
     * If the date is beyond the last recorded snapshot date but before today it will return
     * the last recorded rate.
     * @param dt the day for which the rate is needed
     * @return the rate for that day (or the closest earlier snapshot's rate)
     */
    public final double getUserRateByDateInt(int dt) {
        // The same decimal shift as getUserRate, applied to the rate picked for the date.
        return getRawRateByDateInt(dt) * Math.pow(10.0, table.getBaseType().getDecimalPlaces() - decimalPlaces);
    }

    /**
     * Return the number of snapshots for this CurrencyType.
     */
    public final synchronized int getSnapshotCount() {

        return history.size();
    }

    /**
     * Get all tags for this CurrencyType.
     * @return TagSet all of the tags for this CurrencyType
     */
    public final TagSet getTags() {
        return tags;
    }

    public final synchronized void setHideInUI(boolean hideInUI) {
        setTag(TAG_HIDE_IN_UI, hideInUI ? "y" : "n");

    }

    /**
     * This is synchronized with setHideInUI through the tag access.
     */
    public final synchronized boolean getHideInUI() {

        // An absent tag means the type is shown. Only "y" hides it.
        String val = getTag(TAG_HIDE_IN_UI);

        if (val == null) {
            return false;
        }

        final boolean result = val.equals("y");

        return result;
    }

    /**
     * This method will return the ID for this CurrencyType that corresponds to the given
     * formatting standard. For instance, if the scheme is "ISO_4217", then an ID
     * for the given CurrencyType for that scheme is returned. NULL is returned if
     * no ID for that scheme exists.
     */
    public String getIDForScheme(String idScheme) {
        // Surrounding spaces in the scheme name are ignored, so " ISO_4217 " and "ISO_4217" map to
        // the same tag key.
        idScheme = idScheme.trim();
        return getTag("curr_id." + idScheme);
    }

    /**
     * Set an ID for this CurrencyType for a given formatting scheme.
     * @see #getIDForScheme(String)
     */
    public void setIDForScheme(String idScheme, String newID) {
        idScheme = idScheme.trim();
        setTag("curr_id." + idScheme, newID);
    }

    /**
     * Get a tag with the given key. A null will be returned if the tag does not exist.
     * @param key The name of the tag to be returned
     * @return The value for the given tag key. Returns null if that tag does not exist.
     */
    public final synchronized String getTag(String key) {
        // A type whose tag set was never created reports every tag as absent.
        return (tags != null) ? tags.getTag(key) : null;
    }

    /**
     * Adds the given tag key/value pair to this CurrencyType. If it exists, the old value will
     * be replaced with this value.
     */
    public final synchronized void setTag(String key, String value) {
        // The tag set is created lazily on the first write.
        if (tags == null) {
            tags = new TagSet();
        }
        tags.setTag(key, value);
    }

    /**
     * Replaces the whole tag set of this CurrencyType.
     */
    public final synchronized void setTags(TagSet newTags) {

        // The given set replaces the current one, and null is allowed because getTag handles it.
        tags = newTags;
    }

    public final String toString() {

        // A blank name falls back to "idString:id", for example "USD:3".
        if (name != null && name.trim().length() > 0) {
            return name;
        }

        // Used only when there is no readable name.
        return idString + ':' + id;
    }

    /**
     * Format a value with this CurrencyType's formatting properties, placing local-
     * specific separator and decimal point characters.
     * @param amt the amount to format
     * @param decimalChar the decimal character
     * @return the formatted currency value properly formatted with the amt+suffix code
     */
    public final String formatFancy(long amt, char decimalChar) {

        // The group separator is whichever of '.' or ',' is not the decimal character.
        char comma = decimalChar == '.' ? ',' : '.';
        String decStr = decimalChar == '.' ? "." : ",";
        StringBuilder sb = formatBasic(amt, decimalChar, true);

        // now add sep chars (this depends on whether their are decimal places)
        int decPlace = sb.lastIndexOf(decStr);

        if (decPlace < 0) {
            decPlace = sb.length();
        }

        // For a negative amount the leading '-' is at index 0, so no separator is placed right
        // after it.
        int minPlace = (amt < 0) ? 1 : 0;

        // now insert separator chars
        while (decPlace - 3 > minPlace) {
            decPlace -= 3;
            sb.insert(decPlace, comma);
        }

        // add the prefix and suffix codes
        sb.insert(0, ' ');
        sb.insert(0, getPrefix());

        sb.append(' ');
        sb.append(getSuffix());

        // trim removes the padding spaces when the prefix or suffix is empty, so "$" with an empty
        // suffix yields "$ 1.00".
        return sb.toString().trim();
    }

    /**
     * Format a value with this CurrencyType's formatting properties, placing homebrew
     * separator and decimal point characters.
     * @param amt the amount to format
     * @param decimalChar the decimal character
     * @return the formatted currency value properly formatted with a comma separator, suitable for display
     */
    public final String formatSemiFancy(long amt, char decimalChar) {

        StringBuilder sb = formatBasic(amt, decimalChar, true);
        String decStr = decimalChar == '.' ? "." : ",";

        // now add sep chars (this depends on whether their are decimal places)
        int decPlace = sb.lastIndexOf(decStr);

        if (decPlace < 0) {
            decPlace = sb.length();
        }

        char comma = decimalChar == '.' ? ',' : '.';
        int minPlace = (amt < 0) ? 1 : 0;

        // now insert separator chars
        while (decPlace - 3 > minPlace) {
            decPlace -= 3;
            sb.insert(decPlace, comma);
        }

        return sb.toString();
    }

    /**
     * Format a value with this CurrencyType's formatting properties, skipping any decimal components.
     * @param amt the amount to format
     * @return the formatted currency value without separators or decimals
     */
    public final String formatNoDecimals(long amt) {
        // format the amount
        return formatBasic(amt, ' ', false).toString();
    }

    /**
     * Format a value with this CurrencyType's formatting properties.
     * @param amt the amount to format
     * @return the formatted currency value without separators
     */
    public final String format(long amt, char decimalChar) {

        // format the amount
        return formatBasic(amt, decimalChar, true).toString();
    }

    /**
     * Format a value with this CurrencyType's decimal places, without
     * separator characters. No prefix or suffix codes are added.
     * @param amt the amount to format
     * @param decimalChar the decimal character
     * @return the formatted currency value
     */
    private final StringBuilder formatBasic(long amt, char decimalChar, boolean showDecimals) {

        StringBuilder sb = new StringBuilder(12);

        // check if negative
        if (amt < 0) {
            // Negating Long.MIN_VALUE leaves it negative, so the digits below assume amt is above
            // that value.
            amt *= -1;
            sb.append('-');
        }

        // Integer division gives the whole units. For example, 12345 with centMult 100 gives 123.
        sb.append(amt / centMult); // add whole units

        if (showDecimals && decimalPlaces > 0) { // add decimal part, if any

            // The remainder is zero-padded on the left to the full number of decimal places. For
            // example, 5 with 2 places prints as "05", so 105 formats as "1.05".
            String centStr = String.valueOf(amt % centMult);
            int centStrLen = centStr.length();

            sb.append(decimalChar);

            // account for leading zeroes when converting long to String
            for (int i = decimalPlaces - centStrLen; i > 0; i--) {
                sb.append('0');
            }

            // remove dangling decimals on formatted strings for security prices;
            // only trailing zeros for securities are removed
            sb.append(centStr);

            // Only securities lose trailing zeros, along with a decimal point left with nothing
            // after it. For example, 44400 with 4 places gives "4.44", and 40000 gives "4".
            if (currencyType == CURRTYPE_SECURITY) {
                int idx = sb.length();
                // The idx - 1 > 0 bound keeps at least the first character, and the decimal
                // character always precedes these digits.
                while (idx - 1 > 0 && sb.charAt(idx - 1) == '0') {
                    idx--;
                }
                if (sb.charAt(idx - 1) == decimalChar)
                    idx--;
                // remove the trailing zeros
                sb.setLength(idx);
            }
        }

        return sb;
    }

    /**
     * This routine is the main generic parser for this CurrencyType. It will take a String
     * and properly parse it into a long value in the given currency type. It assumes that the
     * quick decimal indicator is off.
     * @param str the string to parse
     * @param decimalChar the decimal symbol used in decimals
     * @return the successfully parsed value.
     */
    public final long parse(String str, char decimalChar) {
        return parse(str, decimalChar, false);
    }

    /**
     * This routine is the main generic parser for this CurrencyType. It will take a String
     * and properly parse it into a long value in the given currency type. It allows the
     * quickDecimal indicator to be set when there are two decimal places, meaning that values
     * can be simply keyed with numbers only.
     * @param str the string to parse
     * @param decimalChar the decimal symbol used in decimals
     * @param quickDecimal if there are two decimal places, a value set here to true means that decimal
     * places in the value parsed do not need to be explicitly entered. The system will just put the
     * last two digits as decimal places. For instance 1234 would parse as 12.34
     * @return the successfully parsed value.
     */
    public final long parse(String str, char decimalChar, boolean quickDecimal) {

        // Parse unit part
        long cents = 0;
        // Everything except digits, the decimal character and presumably a sign is stripped first,
        // so "$1,234.50" with '.' parses as 1234.50.
        str = StringUtils.stripNonNumbers(str, decimalChar);

        // only use quick decimal if there are two decimal places in this currency
        quickDecimal = quickDecimal && (decimalPlaces == 2);

        boolean negative = false;

        // An empty string, or a lone "-", parses to 0 rather than throwing.
        if (str.length() <= 0) {
            return 0L;
        }

        // A single leading minus sign is honoured. Anything after it is read as unsigned.
        if (str.charAt(0) == '-') {
            negative = true;
            str = str.substring(1);
        }

        if (str.length() <= 0) {
            return 0L;
        }

        int dec = str.indexOf(decimalChar);

        if (dec < 0) { // No decimal places

            // Without a decimal point the digits are scaled to the smallest unit, unless quick
            // decimal has already placed them there.
            if (quickDecimal) {
                cents = Long.parseLong(str);
            } else {
                // Long.parseLong throws NumberFormatException on input it cannot read, and
                // overflow of the multiply is not checked.
                cents = Long.parseLong(str) * centMult;
            }

        } else if (dec > 0) {

            // assume there is at least one digit before decimal point
            cents = Long.parseLong(str.substring(0, dec)) * centMult;

            // Extra fraction digits are cut off, not rounded. For example, "1.239" with 2 places
            // gives 123.
            if ((decimalPlaces > 0) && ((str.length() - dec) > (decimalPlaces + 1))) { // more decimals than needed - truncate to the currency's decimal places
                cents += Integer.parseInt(str.substring(dec + 1, dec + decimalPlaces + 1));
            } else if (decimalPlaces > 0) {

                String centString = str.substring(dec + 1);

                if (centString.length() > 0) { // disallow case where empty string after decimal point
                    // Short fractions are padded on the right, so "1.5" with 2 places reads "50"
                    // and gives 150.
                    cents += Integer.parseInt(StringUtils.fillRight(centString, decimalPlaces, '0'));
                }
            }

        } else if (decimalPlaces > 0) {

            // snarf all decimal places
            str = str.substring(1, Math.min(decimalPlaces + 1, str.length()));

            if (str.length() > 0) {
                cents = Integer.parseInt(StringUtils.fillRight(str, decimalPlaces, '0'));
            }
        }

        // The sign is applied last, so "-0.50" gives -50.
        if (negative) {
            return (cents * -1);
        } else {
            return cents;
        }
    }

    /**
     * Compare one CurrencyType with another, and return the standard comparison integer
     * based on it's identity.
     * @param curr the currency to be compared against this one
     * @return an int indicating the comparison of the given currency against this one (0 means equal, negative less than, positive greater than)
     */
    public int compareToCurrency(CurrencyType curr) {

        if (curr == null) {
            return -1;
        }

        if (curr == this) {
            return 0;
        }

        // Ordering is by type first, then name, then id, with identity hash as the last
        // tie-breaker. A null argument sorts after this one. getName must not be null.
        int cmp = this.getCurrencyType() - curr.getCurrencyType();

        if (cmp != 0) {
            return cmp;
        }

        cmp = this.getName().compareTo(curr.getName());

        if (cmp != 0) {
            return cmp;
        }

        // ids are usually small, so this subtraction stays within int range.
        cmp = this.getID() - curr.getID();

        if (cmp != 0) {
            return cmp;
        }

        // A difference of hash codes can overflow and flip sign for far-apart values.
        return this.hashCode() - curr.hashCode();
    }

    /** @return the UUID of this security for netsync or another external identifier */
    public String getUUID() {
    	// A random UUID is created on first request and stored as a tag. Later calls return the
    	// same value for as long as the tag set is kept.
    	String uuid = getTag("netsync.guid");
    	if (uuid == null) {
    		uuid = UUID.randomUUID().toString();
    		setTag("netsync.guid", uuid);
    	}
    	return uuid; 
    }
    
    /**
     * This inner class is a stock split record. It keeps the date and ratio
     * for a particular stock split occurrence.
     */
    public final class StockSplit {

        int date = 0; // date split occurred
        double splitRatio = 1.0; // ratio that shares increased by
        private int oldShares = 1; // number of old shares
        private int newShares = 1; // number of new shares

        /**
         * Returns the split ratio for this stock split record.
         * The split ratio is defined as the number of new shares per old share.
         */
        public final double getSplitRatio() {
            return splitRatio;
        }

        /** Returns the date of this stock split record */
        public final long getDate() {
            return Util.convertIntDateToLong(date).getTime();
        }

        /** Returns the date of this StockSplit record, in int format */
        public final int getDateInt() {
            return date;
        }

        /** Returns the number of old shares for this stock split record */
        public final int getOldShares() {
            return oldShares;
        }

        /** Returns the number of new shares for this stock split record */
        public final int getNewShares() {
            return newShares;
        }

        /** Sets the date of this stock split record */
        public final void setDate(long date) {
            setDateInt(Util.convertLongDateToInt(date));
        }

        /** Sets the date of this stock split record, date given in integer format */
        public final void setDateInt(int date) {

            // The dirty flag of the enclosing CurrencyType is set, since split records are saved
            // with it.
            if (date != this.date) {
                dirty = true;
            }

            this.date = date;
        }

        /** Sets the split ratio for this stock split record */
        public final void setSplitRatio(double newRatio) {

            this.splitRatio = newRatio;
            dirty = true;
        }

        /**
         * Sets the split ratio for this stock split record, by calculating
         * the ratio of new shares to old shares
         */
        public final void setSplitRatio(int oldShares, int newShares) {

            if (oldShares == 0) {
                // A zero old share count is treated as 0.0001 to avoid dividing by zero. For
                // example, 2 new shares gives a ratio of 20000.
                setSplitRatio(newShares / 0.0001);
            } else {
                setSplitRatio((double) newShares / oldShares);
            }

            // The ratio setter above always sets dirty. This check only matters for the share
            // counts.
            if (oldShares != this.oldShares || newShares != this.newShares) {
                dirty = true;
            }

            this.oldShares = oldShares;
            this.newShares = newShares;
        }

        /** Sets the number of old shares for this stock split record */
        public final void setOldShares(int oldShares) {

            if (oldShares != this.oldShares) {
                dirty = true;
            }

            this.oldShares = oldShares;
        }

        /** Sets the number of new shares for this stock split record */
        public final void setNewShares(int newShares) {

            if (newShares != this.newShares) {
                dirty = true;
            }

            this.newShares = newShares;
        }

        public final String toString() {
            return "Stock split: date=" + date + "; ratio=" + splitRatio;
        }
    }

    /**
     * A snapshot for this CurrencyType
     */
    public final class Snapshot {

        int date = 0;
        private double userRate = 1.0; //price in base currency per unit in this currency
        private long dvolume = 0L; //daily volume
        private double dhighUser = 0.0D; // daily high price
        private double dlowUser = 0.0D; // daily low price

        public final long getDate() {
            return Util.convertIntDateToLong(date).getTime();
        }

        public final int getDateInt() {
            return date;
        }

        public final double getUserRate() {
            return userRate;
        }

        public final double getRawRate() {
            // This is the inverse of the user to raw shift, so Snapshot.setRawRate(getRawRate())
            // leaves the user rate unchanged.
            return userRate / Math.pow(10.0, table.getBaseType().getDecimalPlaces() - CurrencyType.this.decimalPlaces);
        }

        public final long getDailyVolume() {
            return dvolume;
        }

        public final double getUserDailyHigh() {
            // A zero high or low means none was recorded, so the day's rate is reported instead.
            return (dhighUser == 0.0) ? userRate : dhighUser;
        }

        public final double getUserDailyLow() {
            return (dlowUser == 0.0) ? userRate : dlowUser;
        }

        public final void setDate(long newDate) {
            setDateInt(Util.convertLongDateToInt(newDate));
        }

        public final void setDateInt(int date) {

            // Changing a snapshot date sets the owning type's dirty flag but does not re-sort
            // history.
            if (date != this.date) {
                dirty = true;
            }

            this.date = date;
        }

        public final void setUserRate(double rate) {
            // see setRawRate of the CurrencyType
            if (userRate != rate) {
            	if (table != null && currencyType == CURRTYPE_CURRENCY) {
                	for (CurrencyType otherCurr : table.getAllCurrencies()) {
                		if (otherCurr.currencyType == CURRTYPE_SECURITY) {
                			String relativeCurrID = otherCurr.getTag(TAG_RELATIVE_TO_CURR);
                			if (relativeCurrID != null && relativeCurrID.equals(CurrencyType.this.idString)) {
                				// this is a security relative to this currency
                				// change the raw rate by the same proportion by which this currency has changed
                				// we need to do this for this particular historical rate
                	            // first, get the next snapshot - we need to do each security separately,
                				// applying the changes to the corresponding securities historical rates
                				int nextStepIdx = CurrencyType.this.history.indexOf(this);
                				// The next snapshot of this currency bounds the span of security
                				// snapshots that were priced against this rate. It stays null when
                				// this snapshot is the last one or is not in the history list.
                				Snapshot nextSnapshot = (nextStepIdx >= 0 && ((nextStepIdx + 1) < CurrencyType.this.history.size()))
                						? (Snapshot) CurrencyType.this.history.get(nextStepIdx + 1)
                                        : null;
                				// For the first snapshot of this currency the span starts at date
                				// 0, so security snapshots older than any currency snapshot are
                				// rescaled along with it.
                				int firstDate = (nextStepIdx == 0 ? 0 : this.date);
                				// With no later snapshot the span runs through today, because the
                				// stripped date plus one is used as an exclusive upper bound.
                				int lastDate = nextSnapshot == null ? Util.getStrippedDateInt()+1 : nextSnapshot.getDateInt();
                				// The ratio is taken from the old userRate, so userRate must not
                				// be updated until every dependent security has been rescaled. For
                				// example, moving from 2.0 to 2.5 gives a ratio of 1.25, and a
                				// security snapshot at 40 becomes 50.
                				double ratio = rate / userRate;
		        				for (int i = otherCurr.getSnapshotCount()-1; i >= 0; i--) {
		    						Snapshot otherSnap = otherCurr.getSnapshot(i);
		    						// The range is half-open, [firstDate, lastDate), so a security
		    						// snapshot dated on the next currency snapshot falls under
		    						// that next snapshot and is never scaled twice.
		    						if (otherSnap.date >= firstDate && otherSnap.date < lastDate) {
		    							otherSnap.setUserRate(otherSnap.getUserRate() * ratio);
		    							// The getters fall back to userRate when high or low is 0,
		    							// so this stores an explicit high and low scaled by the
		    							// same ratio even when none was recorded.
		    							otherSnap.setUserDailyHigh(otherSnap.getUserDailyHigh() * ratio);
		    							otherSnap.setUserDailyLow(otherSnap.getUserDailyLow() * ratio);
		    						}
		        				}
                			}
                		}
                	}
                }

                // The field is assigned after the loop because the loop above reads the old
                // userRate through the ratio.
                dirty = true;
                userRate = rate;
            }
        }

        public final void setRawRate(double rt) {
            // This goes through setUserRate, so dependent securities are rescaled and the dirty
            // flag is set here as well.
            setUserRate(rt * Math.pow(10.0, table.getBaseType().getDecimalPlaces() - CurrencyType.this.decimalPlaces));
        }

        public final void setDailyVolume(long newVolume) {
            // The volume and the high and low setters always mark the owning type dirty, even when
            // the value is unchanged.
            dvolume = newVolume;
            dirty = true;
        }

        public final void setUserDailyLow(double newUserLow) {
            dlowUser = newUserLow;
            dirty = true;
        }

        public final void setUserDailyHigh(double newUserHigh) {
            dhighUser = newUserHigh;
            dirty = true;
        }
    }


    /**
     * Test application for CurrencyType
     */
    public static void main(String[] argv) {
        // Argument 1 is CURRTYPE_SECURITY with 4 places, so trailing zeros are trimmed. 44400
        // prints as "PREF 4.44 SUFF".
        CurrencyType sec = new CurrencyType(-1, "TEST", "Test Currency", 1.0, 4, "PREF", "SUFF", "TEST", 20081001, 1, null);
        System.out.println(sec.formatFancy(44400, '.'));
        System.out.println(sec.formatFancy(44444444400L, '.'));
        System.out.println(sec.formatSemiFancy(44400, '.'));
        System.out.println(sec.formatSemiFancy(44444444400L, '.'));

        // Argument 0 is a currency with 2 places and no trimming. 44400 prints as "$ 444.00".
        CurrencyType curr = new CurrencyType(-1, "USD", "Test Currency", 1.0, 2, "$", "", "USD", 20081001, 0, null);
        System.out.println(curr.formatFancy(44400, '.'));
        System.out.println(curr.formatFancy(44444444400L, '.'));
        System.out.println(curr.formatSemiFancy(44400, '.'));
        System.out.println(curr.formatSemiFancy(44444444400L, '.'));

    }

}
