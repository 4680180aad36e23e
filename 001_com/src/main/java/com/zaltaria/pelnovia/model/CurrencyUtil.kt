package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import java.io.BufferedReader
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Comparator
import java.util.Locale
import kotlin.math.pow

object CurrencyUtil {

    /**
     * Gets the conversion rate for two currencies on a given date.
     */
    @JvmStatic
    fun getRawRate(
        fromCurrency: CurrencyType,
        toCurrency: CurrencyType,
        effectiveDate: Int
    ): Double {
        // The same instance always converts at exactly 1.0, and neither table lookup is done.
        if (fromCurrency === toCurrency)
            return 1.0

        // Use the relative (rate) values from the currency type table.
        // Then use these to compute the relationship between the two.
        val toCurrRawRate = toCurrency.getRawRateByDateInt(effectiveDate)
        val fromCurrRawRate = fromCurrency.getRawRateByDateInt(effectiveDate)

        // Each raw rate is relative to the table's base currency, so dividing the "to" rate by the
        // "from" rate gives from→to; e.g. to = 2.0 and from = 0.5 give 4.0.
        val rate = toCurrRawRate / fromCurrRawRate
        return rate
    }

    /**
     * Get the conversion rate for two currencies on a given date.
     * @param fromCurrency The currency you want to convert from
     * @param toCurrency The currency you want to convert to
     * @param effectiveDate The effective date
     * @return The convert rate from the "from currency" to the "to currency"
     */
    @JvmStatic
    fun getUserRate(
        fromCurrency: CurrencyType,
        toCurrency: CurrencyType,
        effectiveDate: Int
    ): Double {
        if (fromCurrency === toCurrency)
            return 1.0

        val toCurrRate = toCurrency.getRate(null, effectiveDate)
        val fromCurrRate = fromCurrency.getRate(null, effectiveDate)
        val rate = toCurrRate / fromCurrRate
        return rate
    }


    /**
     * Get the conversion rate for two currencies using the current raw currency values
     * @param fromCurrency The currency you want to convert from
     * @param toCurrency The currency you want to convert to
     * @return The convert rate from the "from currency" to the "to currency"
     */
    @JvmStatic
    fun getRawRate(
        fromCurrency: CurrencyType?,
        toCurrency: CurrencyType?
    ): Double {
        // A null on either side also yields 1.0, so callers get the value unchanged rather than an
        // exception.
        if (fromCurrency === toCurrency || fromCurrency == null || toCurrency == null)
            return 1.0
        val toRate = toCurrency.rawRate
        val fromRate = fromCurrency.rawRate
        val rate = toRate / fromRate
        return rate
    }

    /**
     * This converts a given price into the "base" currency using the user rate on the given date
     */
    @JvmStatic
    fun convertToBasePrice(
        priceFromCurr: Double,
        curr: CurrencyType,
        date: Int
    ): Double {
        return curr.getUserRateByDateInt(date) * priceFromCurr
    }

    /**
     * Gets a raw rate given from & to currencies and a user-format rate.
     */
    @JvmStatic
    fun getRawRate(
        fromCurrency: CurrencyType,
        toCurrency: CurrencyType,
        userRate: Double
    ): Double {
        // The raw rate scales the user rate by 10^(from decimals − to decimals); e.g. from 2
        // places to 8 places gives userRate × 10^-6.
        val decimalDiff = fromCurrency.decimalPlaces - toCurrency.decimalPlaces
        return userRate * 10.0.pow(decimalDiff.toDouble())
    }

    /**
     * Gets a user-format rate given from & to currencies and a raw rate.
     */
    @JvmStatic
    fun getUserRate(
        fromCurrency: CurrencyType,
        toCurrency: CurrencyType,
        rawRate: Double
    ): Double {
        // Uses the same exponent as the raw-from-user conversion above, so the two conversions
        // apply the same factor rather than undoing each other.
        val decimalDiff = fromCurrency.decimalPlaces - toCurrency.decimalPlaces
        return rawRate * 10.0.pow(decimalDiff.toDouble())
    }

    /**
     * Get the conversion rate for two currencies using the current user-format rates
     * @param fromCurrency The currency you want to convert from
     * @param toCurrency The currency you want to convert to
     * @return The convert rate from the from currency to the to currency
     */
    @JvmStatic
    fun getUserRate(
        fromCurrency: CurrencyType?,
        toCurrency: CurrencyType?
    ): Double {
        // As with the raw-rate variant, identical or null currencies give a neutral rate of 1.0.
        if (fromCurrency === toCurrency || fromCurrency == null || toCurrency == null) {
            return 1.0
        }

        val toRate = toCurrency.getRate(null)
        val fromRate = fromCurrency.getRate(null)
        val rate = toRate / fromRate
        return rate
    }

    @JvmField
    val CURRENCY_NAME_COMPARATOR =
        Comparator<CurrencyType> { currencyType, currencyType1 ->
            currencyType.name.compareTo(currencyType1.name)
        }

    /** Comparator that compares currencies by type first and then by name  */
    @JvmField
    val CURRENCY_TYPENAME_COMPARATOR =
        Comparator<CurrencyType> { currencyType, currencyType1 ->
            // First by type, then by name
            val typeCmp = currencyType.currencyType.compareTo(currencyType1.currencyType)
            if (typeCmp != 0)
                typeCmp
            else
                currencyType.name.compareTo(currencyType1.name)
        }

    /** Comparator that compares currencies by type first and then by name, case insensitive */
    @JvmField
    val CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR =
        Comparator<CurrencyType> { currencyType, currencyType1 ->
            // First by type, then by name
            val typeCmp = currencyType.currencyType.compareTo(currencyType1.currencyType)
            if (typeCmp != 0)
                typeCmp
            else {
                val c0Name = currencyType.name.lowercase(Locale.getDefault())
                val c1Name = currencyType1.name.lowercase(Locale.getDefault())
                c0Name.compareTo(c1Name)
            }
        }

    private val defaultExchangeRateFileName = "/com/pelnovia/apps/md/model/exchange_rates"

    /**
     * Converts the given value from one currency to another using a user-format rate
     *
     * @param value          the value in fromCurrency
     * @param fromCurrency   from currency
     * @param toCurrency     to currency
     * @param userRate       the user-format rate to apply
     * @return adjusted value in toCurrency
     */
    @JvmStatic
    fun convertValue(value: Long,
                     fromCurrency: CurrencyType,
                     toCurrency: CurrencyType,
                     userRate: Double): Long {

        // The long value becomes a decimal amount in fromCurrency's units and is multiplied by the
        // rate; toCurrency then turns it back into its own long form.
        val override = fromCurrency.getDoubleValue(value) * userRate
        val result = toCurrency.getLongValue(override)
        return result
    }
    /**
     * Converts the given value from one security type to another
     */
    @JvmStatic
    fun convertValue(
        value: Long,
        fromCurrency: CurrencyType,
        toCurrency: CurrencyType
    ) :Long {
        // The same instance returns the value untouched, avoiding any double rounding through
        // getDoubleValue and getLongValue.
        if (fromCurrency === toCurrency) {
            return value
        }
        // must convert to user-format rate
        val userRate = 1 / fromCurrency.getRate(toCurrency)
        return convertValue(value, fromCurrency, toCurrency, userRate)
    }

    /**
     * Converts the given value from one currency to another
     * @param value         the value of the money
     * @param fromCurrency  currency to convert from
     * @param toCurrency    currency to convert to
     * @param effectiveDate the effective date
     * @return the adjusted value as a long
     */
    @JvmStatic
    fun convertValue(
        value: Long,
        fromCurrency: CurrencyType,
        toCurrency: CurrencyType,
        effectiveDate: Int
    ): Long {

        // Skips the dated rate lookup entirely when no conversion is needed.
        if (fromCurrency === toCurrency) {
            return value
        }

        val userRate = toCurrency.getRate(fromCurrency, effectiveDate)
        return convertValue(value, fromCurrency, toCurrency, userRate)
    }

    @JvmStatic
    fun getSplitAdjustedRelativeUserPrice(
        curr1: CurrencyType,
        curr2: CurrencyType,
        date: Int
    ): Double {
        val priceFromBase = curr1.adjustRateForSplitsInt(date, curr1.getRate(null, date))
        // A zero split-adjusted price would cause division by zero below, so a fixed fallback of
        // 10000.0 is returned instead.
        if (priceFromBase == 0.0) {
            return 10000.0
        }
        // When curr2 is the base currency its own rate is not looked up; the result is just the
        // inverse of curr1's price.
        if (curr2 === curr1.table.baseType) {
            return 1 / priceFromBase
        }
        return curr2.adjustRateForSplitsInt(date, curr2.getRate(null, date)) / priceFromBase
    }

    /**
     * Parses a currency value or formula, optionally followed by a currency ID,
     * and converts it to the destination currency.
     *
     * @param str             the text to parse
     * @param dec             the decimal character
     * @param toCurr          the destination currency
     * @param currTable       the currency table used to look up a trailing currency ID
     * @param insertDecimal   whether to insert a decimal point when parsing
     * @param asOfDate        the conversion date, or 0 for today
     * @return the resulting value in toCurr
     */
    @JvmStatic
    @JvmOverloads
    @Throws(Exception::class)
    fun parseCurrencyExpression(
        str: String,
        dec: Char,
        toCurr: CurrencyType,
        currTable: CurrencyTable?,
        insertDecimal: Boolean = false,
        asOfDate: Int = 0
    ): Long {
        // A date of 0 means today's stripped date, which is used for every conversion below.
        val realAsOfDate = if (asOfDate == 0) DateUtil.strippedDateInt else asOfDate

        var str = str
        var fromCurr: CurrencyType? = null

        str = str.trim()

        // see if there's a currency specified and look it up.
        val lastSpcIdx = str.lastIndexOf(' ')
        // The last space-separated token is treated as a currency ID only when a table is given
        // and the space is not the first character.
        if (currTable != null && lastSpcIdx > 0) {
            val currId = str.substring(lastSpcIdx + 1)
            fromCurr = currTable.getCurrencyByIDString(currId)
            // Only a known ID is removed from the text; an unknown trailing token stays and is
            // parsed as part of the value.
            if (fromCurr != null) {
                str = str.substring(0, lastSpcIdx)
                str = str.trim()
            }
        }

        var currValue: Long = 0

        if (StringUtils.looksLikeFormula(str)) {
            val value = StringUtils.parseFormula(str, dec)
            currValue = if (fromCurr != null) {
                // The formula result is a decimal amount, so it is scaled to fromCurr's decimal
                // places before conversion; e.g. 1.5 with 2 places becomes 150.
                val fv = Math.round(value * 10.0.pow(fromCurr.decimalPlaces.toDouble()))
                CurrencyTable.convertValue(fv, fromCurr, toCurr, realAsOfDate)
            } else {
                // Without a trailing currency the formula result is taken as already in toCurr and
                // only scaled to its decimal places.
                Math.round(value * 10.0.pow(toCurr.decimalPlaces.toDouble()))
            }
        } else {
            if (fromCurr != null) {
                // the user specified a currency in this value
                val fv = fromCurr.parse(str, dec, insertDecimal)
                currValue =
                    CurrencyTable.convertValue(fv, fromCurr, toCurr, realAsOfDate)

            } else {
                currValue = toCurr.parse(str, dec, insertDecimal)
            }
        }
        return currValue
    }

    /**
     * Create a default table of currencies for a new file
     *
     * @param book
     * @param primaryCurrency the ID of the currency to use as the base currency
     * */
    @JvmStatic
    fun createDefaultTable(book: AccountBook,
        primaryCurrency: String
    ): CurrencyTable {
        // The resource file's rates are read relative to this ID; its line becomes the first base
        // currency.
        val baseCurrID = "USD"
        val primaryCurrency =
            if ((StringUtils.isBlank(primaryCurrency))) baseCurrID else primaryCurrency
        val currencyTable = book.currencies
        try {
            val inStream = currencyTable.javaClass.getResourceAsStream(
                defaultExchangeRateFileName
            )!!
            val ratesReader = BufferedReader(InputStreamReader(inStream, StandardCharsets.UTF_8))
            var s: String?
            var baseLine: RateInfoLine? = null
            val lines = ArrayList<RateInfoLine>()
            while ((ratesReader.readLine().also { s = it }) != null) {
                var line = s
                // Comment lines are skipped before trimming, so only a '#' in the first column
                // marks a comment.
                if (line!!.startsWith("#")) {
                    continue
                }
                line = line.trim { it <= ' ' }
                // Lines shorter than three characters after trimming are ignored as blank or
                // stray.
                if (line.length < 3) {
                    continue
                }
                try {
                    val info = RateInfoLine(line)
                    // Rates of zero or below are dropped, which keeps later rate divisions away
                    // from zero and negative values.
                    if (info.rate <= 0.0) {
                        // skip rate values <= 0
                        continue
                    }

                    if (info.currencyID.equals(baseCurrID, ignoreCase = true)) {
                        baseLine = info
                    } else {
                        lines.add(info)
                    }
                } catch (e: Exception) {
                    // A line that fails to parse is skipped and reading goes on with the next
                    // line.
                    System.err.println("Could not find default exchange rate file")
                }
            }

            // If the resource has no USD line, a built-in USD line at rate 1.0 with 2 decimal
            // places is used.
            if (baseLine == null) {
                // this is a weird case where the default file does not contain a base rate line.
                // we will improvise one
                baseLine = RateInfoLine("US Dollar,USD,,1.0,2,$,")
            }
            // The base currency is always shown, whatever its line said.
            baseLine.hideInUI = false

            // The base currency is created and set before the rest, so they are added to a table
            // that already has a base.
            val baseCurrency = baseLine.makeCurrency(currencyTable)
            currencyTable.setBaseType(baseCurrency)
            for (info in lines) {
                info.makeCurrency(currencyTable)
            }
            currencyTable.sortEntries()

            // change the base currency if the primary currency is not USD
            val newBaseCurrency = currencyTable.getCurrencyByIDString(primaryCurrency)
            // The primary currency becomes the base only if it exists in the loaded table;
            // otherwise USD stays.
            if (newBaseCurrency != null && newBaseCurrency !== baseCurrency) {
                currencyTable.setBaseType(newBaseCurrency)
                newBaseCurrency.syncItem()
            }

            // Every currency is synced after the base may have changed.
            for (curr in currencyTable) {
                curr.syncItem()
            }
        } catch (ex: Exception) {
            System.err.println("Error reading default currency table: $ex")
        }
        return currencyTable
    }

    /**
     * Returns the total balance of the given security over all accounts holding it,
     * optionally as of a date (null or 0 for the current balance)
     */
    @JvmStatic
    @JvmOverloads
    fun getSecurityBalance(
        book: AccountBook,
        security: CurrencyType,
        excludeInactiveAccounts: Boolean = false,
        asOfDate: Int? = null
    ): Long {
        // Only securities have holdings; any other currency type gives 0.
        if (security.currencyType !== CurrencyType.Type.SECURITY) {
            return 0L
        }
        val securityAccts = AccountUtil.allMatchesForSearch(book, object : AcctFilter {
            override fun matches(acct: Account?): Boolean {
                return if (acct == null || acct.currencyType !== security) {
                    false
                } else {
                    !excludeInactiveAccounts || !acct.accountIsInactive
                }
            }

            override fun format(acct: Account): String {
                return acct.fullAccountName
            }
        })
        var securityHolding: Long = 0
        for (secAcct in securityAccts) {
            securityHolding +=
                if (asOfDate == null || asOfDate == 0)
                    secAcct.balance
                else
                    AccountUtil.getBalanceAsOfDate(book, secAcct, asOfDate)
        }
        return securityHolding
    }

    /**
     * Returns all currencies for the specified accountBook
     *
     * @param book        The accountBook containing the currencies
     * @param search      filter currency
     * @param sortComparator How to sort the results, if at all.  Null to leave unsorted
     * @return A mutable list of currencies
     */
    @JvmStatic
    @JvmOverloads
    fun allMatchesForSearch(
        book: AccountBook,
        search: CurrencySearch,
        excludeHidden: Boolean = false,
        sortComparator: Comparator<CurrencyType>? = null
    ): List<CurrencyType> {
        val acctBook = book
        val allCurrencies = acctBook.currencies
        val currencies = ArrayList<CurrencyType>()
        for (curr in allCurrencies) {
            // Hidden currencies are skipped before the search filter is asked.
            if (excludeHidden && curr.getHideInUI()) {
                continue
            }
            if (search.matches(curr)) {
                currencies.add(curr)
            }
        }
        // Without a comparator the list keeps the table's iteration order.
        if (sortComparator != null) {
            currencies.sortWith(sortComparator)
        }
        return currencies
    }

    // Private class defined here for use with `createDefaultTable`.
    private class RateInfoLine(line: String) {
        var name: String = StringUtils.fieldIndex(line, ',', 0)
        var currencyID: String = StringUtils.fieldIndex(line, ',', 1)
        var columnTwo: String? = null
        var rate: Double = 0.0
        var decimalPlaces: Int
        var prefix: String
        var suffix: String
        var hideInUI: Boolean

        init {
            // A non-numeric decimal-places field throws here, and the caller skips that line.
            decimalPlaces = StringUtils.fieldIndex(line, ',', 4).toInt()
            prefix = StringUtils.fieldIndex(line, ',', 5)
            suffix = StringUtils.fieldIndex(line, ',', 6)
            hideInUI = StringUtils.fieldIndex(line, ',', 7).equals("hidden")
            // A rate that cannot be parsed falls back to 1.0, always using '.' as the decimal
            // character.
            rate = StringUtils.parseDouble(StringUtils.fieldIndex(line, ',', 3), 1.0, '.' as Char)
        }

        fun makeCurrency(currencyTable: CurrencyTable): CurrencyType {
            val ct = CurrencyType(currencyTable)
            ct.setIDString(currencyID)
            ct.setName(name)
            ct.setDecimalPlaces(decimalPlaces)
            ct.setPrefix(prefix)
            ct.setSuffix(suffix)
            ct.hideInUI = hideInUI
            // The rate is set without a reference currency before the type is added to the table.
            ct.setRate(rate, null)
            currencyTable.addCurrencyType(ct)
            return ct
        }
    }

}
