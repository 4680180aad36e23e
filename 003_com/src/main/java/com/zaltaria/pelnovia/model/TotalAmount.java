package com.zaltaria.pelnovia.model;

/**
 * <p>A simple class that allows one to sum amounts over the course of different
 * currencies and then convert the value back to one currency for reporting.</p>
 * 
 */
public class TotalAmount {
	
	/**
	 * The currency used for this total. All subtotals that are added in using
	 * the {@link #incrementBy(TotalAmount)} will be converted into this
	 * currency.
	 */
	CurrencyType currency;
	
	/**
	 * The amount accumulated thus far in {@link #currency}.
	 */	
	long amount;

	/**
	 * Creates a new TotalAmount of 0 in the specified currency.
	 */	
	public TotalAmount(CurrencyType currency) {
		this(currency, 0);
	}
	
	/**
	 * Creates a new TotalAmount of the specified value in the 
	 * specified currency.
	 */	
	public TotalAmount( CurrencyType currency, long initialAmount ) {
		// Both constructors end here, so a TotalAmount can't be built without a currency; every
		// later conversion depends on one.
		if (currency == null) {
			throw new NullPointerException("null currency used in TotalAmount");
		}
		this.currency = currency;
		this.amount = initialAmount;
	}

	/**
	 * Creates a copy of this total, with the same currency and amount
	 */	
    public TotalAmount duplicate() {
    	// Only the amount is copied by value, so incrementing the copy leaves this total
    	// unchanged.
    	return new TotalAmount(currency, amount);
    }
	
	/**
	 * Converts and returns this TotalAmount to the new currency. If the newCurrency
	 * is the same currency as our current currency then a new object will be returned.
	 * 
	 * @return			a TotalAmount in the new Currency
	 */
	public TotalAmount convertToCurrency(CurrencyType newCurrency) {
		// This always builds a new object, even when newCurrency is the current one, and this
		// total's amount is left as it is.
		return new TotalAmount(newCurrency, 
				CurrencyUtil.convertValue(amount, currency, newCurrency));
	}
	
	/**
	 * The amount accumulated for this total, in the currency for this total.
	 */
	public long getAmount() {
		return amount;
	}
	
	/**
	 * Increment the current total by the specified amount, then convert
	 * it from the given currency into the currency of this object.
	 */
	public void incrementBy(long amount, CurrencyType ofCurrency) {
		if (currency == null) {
			throw new NullPointerException("amount with null currency passed to TotalAmount.incrementBy");
		}
		// The amount is converted before it is added, so the total stays in this.currency. The sum
		// is plain long addition and wraps on overflow.
		this.amount += CurrencyUtil.convertValue(amount, ofCurrency, this.currency);
	}

	/**
	 * Increment the current total by the specified amount and specific currency rate for given date
	 * then convert it from the given currency into the currency of this object.
	 */
	public void incrementBy(long amount, CurrencyType ofCurrency, int rateOfDate) {
		if (currency == null) {
			throw new NullPointerException("amount with null currency passed to TotalAmount.incrementBy");
		}
		// Same as above, but rateOfDate is passed to the conversion so that date's rate is used.
		this.amount += CurrencyUtil.convertValue(amount, ofCurrency, this.currency, rateOfDate);
	}

	/**
	 * Adds the passed in subtotal, properly converting it to our currency
	 * if necessary.
	 */
	public void incrementBy(TotalAmount subtotal) {
		incrementBy( subtotal.amount, subtotal.currency );
	}
	
	/**
	 * Adds the passed in subtotal, properly converting it to our currency
	 * if necessary at given date rate.
	 */
	public void incrementBy(TotalAmount subtotal, int rateOfDate) {
		incrementBy( subtotal.amount, subtotal.currency, rateOfDate );
	}
	
}
