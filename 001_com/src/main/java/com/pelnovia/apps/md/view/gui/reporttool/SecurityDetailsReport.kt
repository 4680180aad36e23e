/*
 * Builds a landscape report of security holdings as of a chosen date, with values converted into
 * one chosen currency. getConfigPanel creates the Swing controls, and rebuilds them only on reset.
 * setParameters fills those controls from a saved SyncRecord, and generate reads them back into a
 * fresh SyncRecord under the same keys. generate then has generateSecurityDetailsReport fill a
 * Report2 with per-security summary rows, optional per-account rows, optional investment cash rows
 * and a grand total, all built through addReportRow. The control fields are shared nullable state
 * that setParameters and generate force non-null, so the panel must be built before either runs;
 * setParameters does this itself by calling getConfigPanel first.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestUtil
import com.zaltaria.pelnovia.model.SecurityType
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.select.CurrencySelectList
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JDateField

import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

open class SecurityDetailsReport : ReportGenerator() {

    /**
     * Settings key under which generate stores the show-all-columns checkbox and setParameters
     * reads it back; the other keys shared by those two methods, such as as_of, currencies and
     * to_curr_id, are written as literals.
     */
    val PARAM_SHOW_ALL_COLUMNS = "show_all_columns"

    override fun getName(): String = strings.security_details
    override fun isDefaultLandscape(): Boolean = true

    /**
     * These keys must match between setParameters and generate, or a saved report would reopen
     * with defaults instead of its stored choices.
     */
    val PARAM_SHOW_SEC_ACCT_ROWS = "show_sec_acct_rows"
    val PARAM_EXCLUDE_INACTIVE_ACCOUNTS = "exclude_inactive"
    val PARAM_DEFAULT_ROUNDING = "default_rounding"

    /**
     * Each control stays null until getConfigPanel creates it, and a reset rebuild replaces every
     * control with a new instance.
     */
    private var asOfDateField: JDateField? = null
    private var securityList: CurrencySelectList? = null
    private var currencyChoice: JComboBox<CurrencyType>? = null
    private var showSecAcctRowsCheckBox: JCheckBox? = null
    private var excludeInactiveAccountsCheckBox: JCheckBox? = null
    private var includeZeroBalSecuritiesCheckBox: JCheckBox? = null
    private var displayDecimalsChoice: JComboBox<IntDisplayChoice>? = null
    private var includeCashBalancesCheckBox: JCheckBox? = null
    private var showAllColumnsCheckBox: JCheckBox? = null

    /**
     * Declaration order is the column order: generate adds one column per entry in entries order,
     * and addReportRow adds its cells positionally in the same order. Adding, removing or moving
     * an entry therefore needs the matching cell change in addReportRow. canHide marks columns
     * that generate hides unless show-all-columns is ticked, and align becomes each column's
     * default alignment; the defaults are LEFT and not hideable.
     */
    private enum class ColumnType constructor(val align: CellStyle.Alignment = CellStyle.Alignment.LEFT, val canHide: Boolean = false) {
        sec_name(align = CellStyle.Alignment.LEFT),
        security_account(),
        security_type(),
        security_subtype(),
        sec_id(canHide = true),
        sec_ticker(),
        curr_dec(canHide = true, align = CellStyle.Alignment.RIGHT),
        price_dec(canHide = true, align = CellStyle.Alignment.RIGHT),
        currency(align = CellStyle.Alignment.CENTER),
        num_accts(canHide = true, align = CellStyle.Alignment.RIGHT),
        basis_type(canHide = true),
        num_splits(canHide = true, align = CellStyle.Alignment.RIGHT),
        price_now(align = CellStyle.Alignment.RIGHT),
        shares_held(align = CellStyle.Alignment.RIGHT),
        price_on_date(align = CellStyle.Alignment.RIGHT),
        basis(align = CellStyle.Alignment.RIGHT),
        balance(align = CellStyle.Alignment.RIGHT),
        unrealised(align = CellStyle.Alignment.RIGHT),
        ;

        /**
         * The when covers every entry with no else branch, so a new entry will not compile until
         * it is given a heading here.
         */
        fun title(strings: MDStrings): String {
            return when (this) {
                ColumnType.sec_name -> strings.sec_name
                ColumnType.security_account -> strings.sec_account
                ColumnType.security_type -> strings.sec_type
                ColumnType.security_subtype -> strings.sec_subtype
                ColumnType.sec_id -> strings.security_id
                ColumnType.sec_ticker -> strings.table_column_ticker
                ColumnType.curr_dec -> strings.currency_qty_dec_places
                ColumnType.price_dec -> strings.currency_price_dec_places
                ColumnType.currency -> strings.currency
                ColumnType.num_accts -> strings.number_accounts
                ColumnType.basis_type -> strings.lot_average_flag
                ColumnType.num_splits -> strings.number_splits
                ColumnType.price_now -> strings.sec_current_price
                ColumnType.shares_held -> strings.sec_num_shares
                ColumnType.price_on_date -> strings.sec_price_share
                ColumnType.basis -> strings.cost_basis
                ColumnType.balance -> strings.balance
                ColumnType.unrealised -> strings.invst_unrealised_gains
            }
        }

        /**
         * The constant's own name, such as "sec_name", serves as the column key both when generate
         * adds the column and when it later looks the column up to hide it.
         */
        val id get() = toString()
    }

    /**
     * Order matters: getConfigPanel(reset) guarantees the controls exist, rebuilding them when a
     * reset was signalled, before any of the loaded values are pushed into them below.
     */
    override fun setParameters(settings: SyncRecord?) {
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset)
        val loadedSettings = checkForDefaultSettings(settings, reset)

        val currencyChoice = currencyChoice!!
        val asOfDateField = asOfDateField!!
        val securityList = securityList!!
        val includeZeroBalanceSecuritiesCheckBox = includeZeroBalSecuritiesCheckBox!!
        val showSecurityAcctRowsCheckBox = showSecAcctRowsCheckBox!!
        val excludeInactiveAccountsCheckBox = excludeInactiveAccountsCheckBox!!
        val displayDecimalsChoice = displayDecimalsChoice!!
        val includeCashBalancesCheckBox = includeCashBalancesCheckBox!!
        val showAllColumnsCheckBox = showAllColumnsCheckBox!!

        // "today" is stored literally so a saved report follows the calendar and shows the current
        // stripped date each time it loads. Any other value is read as a stored date, with today
        // as the fallback.
        val dateStr = loadedSettings.getStr("as_of", "today")
        if (dateStr == "today") {
            asOfDateField.dateInt = DateUtil.getStrippedDateInt()
        } else {
            asOfDateField.dateInt = MDURLUtil.getDate(loadedSettings, "as_of", DateUtil.getStrippedDateInt())
        }
        securityList.restoreSelection(loadedSettings.getString("currencies"))
        includeZeroBalanceSecuritiesCheckBox.isSelected = loadedSettings.getBoolean("inc_zero_balances", false)
        showSecurityAcctRowsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_SEC_ACCT_ROWS, false)
        excludeInactiveAccountsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_EXCLUDE_INACTIVE_ACCOUNTS, false)
        // Without a to_curr_id key the combo keeps its current selection. An id that the currency
        // table cannot resolve falls back to the base currency.
        if(loadedSettings.containsKey("to_curr_id")) {
            val ct = currencyChoice.selectedItem as CurrencyType
            val currIdString = loadedSettings.getString("to_curr_id", ct.getIDString())
            var type = ctable.getCurrencyByIDString(currIdString)
            if(type ==null)
                type = ctable.baseType
            currencyChoice.setSelectedItem(type);
        }
        includeCashBalancesCheckBox.isSelected = loadedSettings.getBoolean("inc_investment_cash_balances", false)
        showAllColumnsCheckBox.isSelected = loadedSettings.getBoolean(PARAM_SHOW_ALL_COLUMNS, false)
        // The existing combo is passed in, so only its selection changes. A value with no matching
        // item, for example 25, leaves "automatic" at index 0 selected.
        val defaultRounding = loadedSettings.getInt(PARAM_DEFAULT_ROUNDING)
        getDecimalsPlacesChoice(defaultRounding, strings.automatic, displayDecimalsChoice)
    }

    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        if (!reset && this.configPanel != null) {
            return this.configPanel
        }
        setupConfigPanel(reset)
        // y is the grid row. Each label/field pair shares one row, and y++ on the field moves the
        // next control down.
        var y = 0

        asOfDateField = JDateField(_dateFormat)
        securityList = CurrencySelectList(mdGUI, book, CurrencySearch.ALL_SECURITIES_FILTER)
        includeZeroBalSecuritiesCheckBox = JCheckBox(mdGUI.strings.show_zero_bal_securities)
        currencyChoice = JComboBox(CurrencyModel(book.currencies, CurrencyType.Type.CURRENCY))
        showSecAcctRowsCheckBox = JCheckBox(mdGUI.strings.show_security_acct_rows)
        excludeInactiveAccountsCheckBox = JCheckBox(mdGUI.strings.exclude_inactive_accounts)
        includeCashBalancesCheckBox = JCheckBox(strings.show_investment_cash_balances)
        showAllColumnsCheckBox = JCheckBox(strings.show_all_columns)

        // No combo is passed, so a new one is built holding "automatic" plus 0 through 20, with
        // "automatic" selected.
        displayDecimalsChoice = getDecimalsPlacesChoice(null, strings.automatic)

        val panel = configPanel
        val currencyChoice = currencyChoice!!
        val asOfDateField = asOfDateField!!
        val securityList = securityList!!
        val includeZeroBalanceSecuritiesCheckBox = includeZeroBalSecuritiesCheckBox!!
        val showSecurityAcctRowsCheckBox = showSecAcctRowsCheckBox!!
        val excludeInactiveAccountsCheckBox = excludeInactiveAccountsCheckBox!!
        val includeCashBalancesCheckBox = includeCashBalancesCheckBox!!
        val showAllColumnsCheckBox = showAllColumnsCheckBox!!
        val displayDecimalsChoice = displayDecimalsChoice!!

        panel.add(JLabel(strings.report_asofdate.labelify), GridC.getc(1, y).label())
        panel.add(asOfDateField, GridC.getc(2, y++).field())

        // The currency combo is always created and always read by generate. When multi-currency is
        // off it is simply not shown, and its default selection becomes the target currency.
        if (mdGUI.main.sourceInformation.multiCurrencyEnabled) {
            panel.add(JLabel(mdGUI.strings.currency.labelify), GridC.getc(1, y).label())
            panel.add(currencyChoice, GridC.getc(2, y++).field())
        }

        // The security list is the only component given weight 1,1 with fill in both directions,
        // so it takes up any extra space when the panel grows.
        securityList.layoutComponentUI()
        panel.add(securityList.view, GridC.getc(2, y++).field().wxy(1f, 1f).fillboth())
        panel.add(includeCashBalancesCheckBox, GridC.getc(2, y++).field())
        panel.add(showSecurityAcctRowsCheckBox, GridC.getc(2, y++).field())
        panel.add(includeZeroBalanceSecuritiesCheckBox, GridC.getc(2, y++).field())
        panel.add(excludeInactiveAccountsCheckBox, GridC.getc(2, y++).field())
        panel.add(showAllColumnsCheckBox, GridC.getc(2, y++).field())

        panel.add(JLabel(mdGUI.strings.default_price_rounding.labelify), GridC.getc(1, y).label())
        panel.add(displayDecimalsChoice, GridC.getc(2, y++).field())

        return panel
    }

    /**
     * Each control is captured into config under the keys setParameters reads, and
     * storeReportSettings saves that record with the report, so a stored report reopens with these
     * choices. Null means there is nothing to show.
     */
    protected override fun generate(): Any? {
        loadSettingsFromPreferences()
        val config = SyncRecord()

        val asOfDateField = asOfDateField!!
        val securityList = securityList!!
        val currencyChoice = currencyChoice!!
        val includeZeroBalanceSecuritiesCheckBox = includeZeroBalSecuritiesCheckBox!!
        val showSecurityAcctRowsCheckBox = showSecAcctRowsCheckBox!!
        val excludeInactiveAccountsCheckBox = excludeInactiveAccountsCheckBox!!
        val includeCashBalancesCheckBox = includeCashBalancesCheckBox!!
        val showAllColumnsCheckBox = showAllColumnsCheckBox!!
        val displayDecimalsChoice = displayDecimalsChoice!!

        val asOfDateInt = asOfDateField.dateInt
        // When the date equals today it is saved as "today" rather than as a fixed date. A report
        // run today and reopened tomorrow therefore shows tomorrow's holdings.
        if (asOfDateInt == DateUtil.getStrippedDateInt()) {
            config.put("as_of", "today")
        } else {
            MDURLUtil.putDate(config, "as_of", asOfDateInt)
        }
        config.put("currencies", securityList.encodeSelection())

        val selectedCurrency = currencyChoice.selectedItem as CurrencyType
        config.put("to_curr_id", selectedCurrency.getIDString())
        config.put("inc_zero_balances", includeZeroBalanceSecuritiesCheckBox.isSelected)
        config.put(PARAM_SHOW_SEC_ACCT_ROWS, showSecurityAcctRowsCheckBox.isSelected)
        config.put(PARAM_EXCLUDE_INACTIVE_ACCOUNTS, excludeInactiveAccountsCheckBox.isSelected)
        val includeInvestmentCashBals = includeCashBalancesCheckBox.isSelected
        config.put("inc_investment_cash_balances", includeInvestmentCashBals)
        val showAllColumns = showAllColumnsCheckBox.isSelected
        config.put(PARAM_SHOW_ALL_COLUMNS, showAllColumns)
        // A null value is the "automatic" choice; formatPrice then relies only on each security's
        // own price display decimals.
        val defaultRounding = (displayDecimalsChoice.selectedItem as IntDisplayChoice).value
        config.put(PARAM_DEFAULT_ROUNDING, defaultRounding)

        // Fill-zeros is fixed at false and is passed through unchanged to every formatPrice call.
        val defaultFillZeros = false

        val report = Report2()
        report.title(getName())
        // Both placeholders are replaced case-sensitively, because ignoreCase is false.
        report.subTitle(strings.security_details_subtitle
                .replace("{date}",mdGUI.preferences.shortDateFormatter.format(asOfDateInt), false)
                .replace("{currency}",selectedCurrency.idString, false))
        // Every column is added before any row, including columns that are hidden later, so the
        // cells added positionally in addReportRow always line up with a column.
        for (columnType in ColumnType.entries) {
            report.addColumn(columnType.id).title(columnType.title(strings)).defaultAlignment(columnType.align)
        }
        val showSecAcctRows = showSecurityAcctRowsCheckBox.isSelected
        val success = generateSecurityDetailsReport(report, asOfDateInt, selectedCurrency,
                securityList.selectedCurrencies, includeZeroBalanceSecuritiesCheckBox.isSelected, showSecAcctRows,
                excludeInactiveAccountsCheckBox.isSelected, includeInvestmentCashBals, defaultRounding, defaultFillZeros)
        // generateSecurityDetailsReport returns false before adding rows when no securities are
        // selected and cash is excluded; it also returns false when nothing qualified.
        if (!success && report.rowCount <= 0) {
            return null
        }
        // Account, type and subtype cells are filled only on account and cash-account rows, so
        // these columns are hidden when such rows are off.
        if (!showSecAcctRows) {
            report.getColumn(ColumnType.security_account.id)?.hidden(true)
            report.getColumn(ColumnType.security_type.id)?.hidden(true)
            report.getColumn(ColumnType.security_subtype.id)?.hidden(true)
        }
        // Only canHide columns are affected, and a column that getColumn cannot find is skipped
        // rather than failing.
        if (!showAllColumns) {
            for (columnType in ColumnType.entries) {
                if (!columnType.canHide) {
                    continue
                }
                val column = report.getColumn(columnType.id) ?: continue
                column.hidden(true)
            }
        }
        storeReportSettings(config, report)
        return report
    }

    /**
     * Works only on the selected entries whose type is SECURITY, sorted case-insensitively by
     * name. For each security it walks the accounts holding it and adds up the as-of share
     * balance, the value converted to the target currency, and the cost basis converted from the
     * parent account's currency. It then adds one summary row per security, optional cash rows and
     * a grand total. It returns true only if at least one row was added.
     */
    private fun generateSecurityDetailsReport(report: Report2, asOfDateInt: Int, selectedCurrency: CurrencyType,
                                              securityList: List<CurrencyType>, includeZeroBalanceSecurities: Boolean, showSecAcctRows: Boolean,
                                              excludeInactiveAccounts: Boolean, includeInvestmentCashBals: Boolean, defaultRounding: Int?, defaultFillZeros: Boolean): Boolean {

        val securities = securityList.filter { it.currencyType == CurrencyType.Type.SECURITY }.toMutableList()
        // Plain currencies in the selection are dropped by the filter above, so a selection of
        // only currencies with cash excluded yields no report.
        if (securities.isEmpty() && !includeInvestmentCashBals) {
            return false
        }

        securities.sortWith(CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR)

        // Grand totals are kept in the selected currency. lastSecurity remembers which security's
        // heading row was last printed, so each heading appears once.
        var grandTotalSharesValue: Long = 0
        var grandTotalCostBasis: Long = 0
        var lastSecurity: CurrencyType? = null
        var grandTotalCash: Long = 0

        for (security in securities) {

            // The split count fills the num_splits column on the summary row, and is left blank
            // when it is zero.
            val splitCount = security.getSplits().size

            // Starts blank, takes the first counted account's flag, and becomes the mixed label
            // once a later account differs; after that it stays mixed. For example, average,
            // average, lot gives mixed.
            var costControlFlag = ""
            // security accounts that hold this security
            val securityAccts = AccountUtil.allMatchesForSearch(book, SecurityDetailsReportGenerateSecurityDetailsReportSecurityAcctsClosure(security))
            // Per-security accumulators, reset for each security; only accounts that pass the
            // filters below count toward them.
            var secAcctCount = 0
            var securityTotShares: Long = 0
            var securityTotCostBasis: Long = 0
            var securityTotSharesValue: Long = 0
            var printedSecAcctRows = false
            for (secAcct in securityAccts) {
                // With the inactive filter on, an account is skipped if it or its parent is
                // inactive.
                if (excludeInactiveAccounts && secAcct.getAccountOrParentIsInactive()) {
                    continue
                }
                // An account with no parent is skipped entirely, because its cost basis is
                // converted from the parent's currency.
                val parentAccount = secAcct.parentAccount ?: continue
                val secAcctShares = AccountUtil.getBalanceAsOfDate(book, secAcct, asOfDateInt)
                // Zero-balance accounts are counted and shown only when zero balances are
                // included. Otherwise they add nothing to secAcctCount or the totals.
                if (includeZeroBalanceSecurities || secAcctShares != 0L) {
                    securityTotShares += secAcctShares
                    secAcctCount++
                    val secAcctSharesValue = CurrencyUtil.convertValue(secAcctShares, security, selectedCurrency, asOfDateInt)
                    securityTotSharesValue += secAcctSharesValue
                    // Cost basis is computed in the parent account's currency and then converted
                    // to the selected currency at the as-of date, like the value.
                    val secAcctCostBasis = CurrencyUtil.convertValue(InvestUtil.getCostBasis(
                            secAcct, asOfDateInt), parentAccount.currencyType, selectedCurrency, asOfDateInt)
                    securityTotCostBasis += secAcctCostBasis
                    val secAcctUnrealizedGains = secAcctSharesValue - secAcctCostBasis
                    var asOfPrice = 0.0
                    // Price per share is value over shares, both as doubles; for example, a value
                    // of 1500.0 over 10.0 shares gives 150.0. The guard avoids dividing by zero
                    // shares and leaves the price at 0.0 when there is no value.
                    if (secAcctShares != 0L && secAcctSharesValue != 0L) {
                        asOfPrice = selectedCurrency.getDoubleValue(secAcctSharesValue) / security.getDoubleValue(secAcctShares)
                    }
                    val secAcctCostBasisFlag = if (secAcct.usesAverageCost) strings.avg_cost else strings.lot_match
                    // Once the flag is mixed, later accounts can no longer change it.
                    if (costControlFlag != strings.mixed_cost_basis) {
                        costControlFlag = if (costControlFlag.isNotBlank() && costControlFlag != secAcctCostBasisFlag) strings.mixed_cost_basis else secAcctCostBasisFlag
                    }

                    if (showSecAcctRows) {
                        // before printing the first security account for the security, add a separator row and a "Security xxx" line
                        if (security != lastSecurity) {
                            report.addSeparatorRow()
                            addReportRow(report, showSecAcctRows, CellStyle.Style.BOLD, null, selectedCurrency,
                                    security, null, null,
                                    security.hideInUI, security, (strings.curr_type_sec).labelify + ' ' + security.name,
                                    null, null, null, null, null, null, null,
                                    null, null, null, null, null, null,
                                    null, false)
                        }

                        // Current price uses the rate at date argument 0, unlike the as-of
                        // figures, and is inverted into a price; a zero rate gives 0.0.
                        val currentPrice = safeInvertRate(security.getRate(selectedCurrency, 0))
                        // A NaN or zero price prints as blank rather than as 0.
                        val asOfPriceStr = if (asOfPrice.isNaN() || asOfPrice == 0.0) "" else formatPrice(security, asOfPrice, dec, defaultRounding, defaultFillZeros)
                        // The account's own inactive state is passed as hidden, so its cells are
                        // coloured inactive. The account count and split count are left null on
                        // account rows.
                        addReportRow(report, showSecAcctRows, null, null, selectedCurrency,
                                security, parentAccount, secAcct,
                                secAcct.getAccountOrParentIsInactive(), secAcct, security.name,
                                security.getIDString(), security.getTickerSymbol(), security.decimalPlaces.toString(),
                                security.priceDisplayDecimalPlaces?.toString(), security.getRelativeCurrency().getIDString(),
                                null, secAcctCostBasisFlag, null,
                                formatPrice(security, currentPrice, dec, defaultRounding, defaultFillZeros),
                                secAcctShares, asOfPriceStr, secAcctCostBasis, secAcctSharesValue, secAcctUnrealizedGains,
                                false)
                        // Marks that this security has a heading, so the summary row becomes a
                        // subtotal and the placeholder below is skipped.
                        printedSecAcctRows = true
                    }
                    lastSecurity = security
                }
            }
            // A security is dropped entirely when zero balances are excluded, it holds no shares,
            // and none of its account rows was printed.
            if (!includeZeroBalanceSecurities && securityTotShares == 0L && !printedSecAcctRows) {
                continue
            }
            // This point is reached only when zero balances are included, for example when every
            // account was inactive or had no parent. A heading and a "no accounts" placeholder row
            // with zero amounts are then printed, and the placeholder is marked hidden so it is
            // coloured inactive.
            if (showSecAcctRows && !printedSecAcctRows) {
                // before printing the first security account for the security, add a separator row and a "Security xxx" line
                report.addSeparatorRow()
                addReportRow(report, showSecAcctRows, CellStyle.Style.BOLD, null, selectedCurrency, security,
                        null, null,
                        security.hideInUI, security, (strings.curr_type_sec).labelify + ' ' + security.name,
                        null, null, null, null, null, null, null,
                        null, null, null, null, null, null,
                        null, false)
                addReportRow(report, showSecAcctRows, null, null, selectedCurrency,
                        security, null, null,
                        true, null, "    " + strings.no_security_accounts_found,
                        null, null, null, null, null, null, null,
                        null, null, 0, null, 0, 0, 0, false)
                printedSecAcctRows = true
            }
            // The as-of price is the weighted average across accounts. For example, 10 shares
            // worth 1500 and 30 worth 4800 give 6300 / 40 = 157.5. With no shares or no value, the
            // inverted as-of-date rate is used instead.
            val asOfPrice: Double = if (securityTotShares == 0L || securityTotSharesValue == 0L) {
                safeInvertRate(security.getRate(selectedCurrency, asOfDateInt))
            } else {
                selectedCurrency.getDoubleValue(securityTotSharesValue) / security.getDoubleValue(securityTotShares)
            }
            val currentPrice = safeInvertRate(security.getRate(selectedCurrency, 0))
            // Unrealised gain is converted value minus converted cost basis, both already in the
            // selected currency.
            val securityTotUnrealizedGains = securityTotSharesValue - securityTotCostBasis

            // Grand totals take the per-security totals; the grand unrealised gain is derived from
            // them at the end.
            grandTotalSharesValue += securityTotSharesValue
            grandTotalCostBasis += securityTotCostBasis

            // The price is blank when there are no shares and account rows are off, and also when
            // it is NaN or zero.
            val asOfPriceStr = if (securityTotShares == 0L && !showSecAcctRows) "" else if (asOfPrice.isNaN() || asOfPrice == 0.0) "" else formatPrice(security, asOfPrice, dec, defaultRounding, defaultFillZeros)
            // With account rows on, the summary row is bold and, once rows were printed, styled as
            // a subtotal. With account rows off it is a plain row.
            addReportRow(report, showSecAcctRows,
                    if (showSecAcctRows) CellStyle.Style.BOLD else null,
                    if (printedSecAcctRows) CellStyle.Total.SUBTOTAL else null, selectedCurrency,
                    security, null, null,
                    security.hideInUI, security,
                    security.name, security.getIDString(), security.getTickerSymbol(), security.decimalPlaces.toString(),
                    security.priceDisplayDecimalPlaces?.toString() ?: "",
                    security.getRelativeCurrency().getIDString(), if (secAcctCount <= 0) "" else secAcctCount.toString(),
                    costControlFlag, if (splitCount <= 0) "" else splitCount.toString(),
                    formatPrice(security, currentPrice, dec, defaultRounding, defaultFillZeros),
                    securityTotShares, asOfPriceStr, securityTotCostBasis, securityTotSharesValue, securityTotUnrealizedGains,
                    false)
        }

        // Each investment account's own balance is converted and added to the cash total and to
        // both the grand cost basis and grand value. Cash therefore adds nothing to unrealised
        // gains: 200 of cash raises both figures by 200.
        if (includeInvestmentCashBals) {
            val investmentAccts = AccountUtil.allMatchesForSearch(book,
                    Account.AccountType.INVESTMENT.filter())
            var investAcctCount = 0
            var printedInvestAcctCashRows = false
            for (investAcct in investmentAccts) {
                if (excludeInactiveAccounts && investAcct.getAccountOrParentIsInactive()) {
                    continue
                }
                val investCashBal = AccountUtil.getBalanceAsOfDate(book, investAcct, asOfDateInt)
                if (includeZeroBalanceSecurities || investCashBal != 0L) {
                    investAcctCount++
                    val investCashBalBase = CurrencyUtil.convertValue(investCashBal, investAcct.currencyType,
                            selectedCurrency, asOfDateInt)
                    grandTotalCash += investCashBalBase
                    grandTotalCostBasis += investCashBalBase
                    grandTotalSharesValue += investCashBalBase
                    // With no rows yet, a separator is added first. With account rows on, the
                    // heading step below adds another separator.
                    if (report.rowCount == 0) {
                        report.addSeparatorRow()
                    }
                    if (showSecAcctRows) {
                        // The cash heading is printed once, before the first cash account row, and
                        // reuses the security label prefix.
                        if (!printedInvestAcctCashRows) {
                            // before printing the first cash acct line, add a separator row and a "Cash" line
                            report.addSeparatorRow()
                            addReportRow(report, showSecAcctRows, CellStyle.Style.BOLD, null, selectedCurrency, null,
                                    null, null,
                                    false, null, (strings.curr_type_sec).labelify + ' ' + strings.table_column_cashbal,
                                    null, null, null, null, null, null, null,
                                    null, null, null, null, null, null,
                                    null, false)
                        }
                        // isCashBalance is true, so addReportRow fills the type and subtype
                        // columns with OTHER and the cash label. Share and price cells stay null,
                        // while cost basis and balance both get the converted balance.
                        addReportRow(report, showSecAcctRows, null, null, selectedCurrency,
                                null, investAcct, null,
                                investAcct.getAccountOrParentIsInactive(), investAcct, strings.table_column_cashbal,
                                null, null, selectedCurrency.decimalPlaces.toString(), selectedCurrency.priceDisplayDecimalPlaces?.toString(),
                                selectedCurrency.getIDString(), null, null, null, null, null, null,
                                investCashBalBase, investCashBalBase, null, true)
                        printedInvestAcctCashRows = true
                    }
                }
            }
            // The cash summary appears when the total is nonzero, when zero balances are included,
            // or when cash account rows were printed.
            if (grandTotalCash != 0L || includeZeroBalanceSecurities || printedInvestAcctCashRows) {
                // With account rows on but no cash account printed, a heading and a "no investment
                // cash" placeholder are added, so the subtotal has something above it.
                if (showSecAcctRows && !printedInvestAcctCashRows) {
                    // before printing the first cash acct line, add a separator row and a "Cash" line
                    report.addSeparatorRow()
                    addReportRow(report, showSecAcctRows, CellStyle.Style.BOLD, null, selectedCurrency, null,
                            null, null,
                            false, null, (strings.curr_type_sec).labelify + ' ' + strings.table_column_cashbal,
                            null, null, null, null, null, null, null,
                            null, null, null, null, null, null,
                            null, false)
                    addReportRow(report, showSecAcctRows, null, null, selectedCurrency,
                            null, null, null,
                            false, null, "    " + strings.no_investment_cash_found,
                            null, null, null, null, null, null, null,
                            null, null, null, null, 0, 0, null, false)
                    printedInvestAcctCashRows = true
                }
                // Cash is priced at 1.0 in the selected currency for both the current and the
                // as-of price, and its cost basis equals its value, so its gain cell stays null.
                addReportRow(report, showSecAcctRows,
                        if (showSecAcctRows) CellStyle.Style.BOLD else null,
                        if (printedInvestAcctCashRows) CellStyle.Total.SUBTOTAL else null, selectedCurrency,
                        null, null, null,
                        false, null,
                        strings.table_column_cashbal, null, null, selectedCurrency.decimalPlaces.toString(),
                        selectedCurrency.priceDisplayDecimalPlaces?.toString(), selectedCurrency.getIDString(),
                        if (investAcctCount <= 0) "" else investAcctCount.toString(), null, null, formatPrice(selectedCurrency, 1.0, dec, defaultRounding, defaultFillZeros),
                        null, formatPrice(selectedCurrency, 1.0, dec, defaultRounding, defaultFillZeros),
                        grandTotalCash, grandTotalCash, null, true)
            }
        }

        // The grand total is added only when some row exists; the cash heading and placeholder
        // rows count toward this.
        if (report.rowCount > 0) {
            // print grand total at the end
            val grandTotalUnrealizedGains = grandTotalSharesValue - grandTotalCostBasis

            // add a separator row before the total when account rows are shown
            if (showSecAcctRows) {
                report.addSeparatorRow()
            }
            // The shares cell is null on the total row, because share counts of different
            // securities cannot be added together.
            addReportRow(report, showSecAcctRows, CellStyle.Style.BOLD, CellStyle.Total.GRAND, selectedCurrency,
                    null, null, null,
                    false, null, strings.report_total,
                    null, null, null, null, selectedCurrency.getIDString(), null,
                    null, null, null, null, null,
                    grandTotalCostBasis, grandTotalSharesValue, grandTotalUnrealizedGains, false)
        }


        // True only when at least one row was added.
        return report.rowCount > 0
    }

    /**
     * Adds one row whose cells follow ColumnType order exactly; a null argument leaves its cell
     * null. Shares are blank when they are zero and account rows are off, or when there is no
     * security. Cost, value and gain cells turn blank when shares are zero and account rows are
     * off, so a zero-holding summary shows empty amounts rather than zeros. colorForAmount always
     * receives the raw Long.
     */
    private fun addReportRow(report: Report2, showSecurityAcctRows: Boolean, boldType: CellStyle.Style?, totalType: CellStyle.Total?, currency: CurrencyType,
                             security: CurrencyType?, investAccount: Account?, securityAccount: Account?, hidden: Boolean, referenceObject: Any?, name: String?,
                             id: String?, ticker: String?, qtyDecimalPlaces: String?, priceDecimalPlaces: String?, relCurr: String?, acctCount: String?,
                             controlFlag: String?, splitCount: String?, currentPrice: String?, shares: Long?, asOfPrice: String?, costBasis: Long?,
                             value: Long?, gains: Long?, isCashBalance: Boolean) {
        // Non-null only for a grand total, so defaultTotal ends up as the given totalType for both
        // subtotal and grand rows, and null for plain rows.
        val grandType = if (totalType === CellStyle.Total.GRAND) totalType else null
        val newRow = report.addRow()
        newRow.addCell(name, null, null, boldType).reference(referenceObject)
        newRow.addCell(if(investAccount!= null) investAccount.accountName else null).reference(investAccount)
        // Type and subtype come from the security account. Cash rows have no security account, so
        // they show OTHER and the cash label instead.
        newRow.addCell(securityAccount?.getSecurityType()?.toString() ?: if(isCashBalance) SecurityType.OTHER.toString() else null).reference(securityAccount)
        newRow.addCell(securityAccount?.getSecuritySubType() ?: if(isCashBalance) strings.cash else null).reference(securityAccount)
        newRow.addCell(id).reference(referenceObject)
        newRow.addCell(ticker).reference(referenceObject)
        newRow.addCell(qtyDecimalPlaces).reference(referenceObject)
        newRow.addCell(priceDecimalPlaces).reference(referenceObject)
        newRow.addCell(relCurr).reference(referenceObject)
        newRow.addCell(acctCount)
        newRow.addCell(controlFlag)
        newRow.addCell(splitCount)
        newRow.addCell(currentPrice, null, null, boldType).reference(referenceObject)
        // Shares are formatted by the security's own formatter, so the decimal places follow the
        // security rather than the target currency.
        newRow.addCell(if (shares == null) null else if (shares == 0L && !showSecurityAcctRows || security == null) "" else security.formatSemiFancy(shares, dec), null, null, boldType).colorForAmount(shares)
        newRow.addCell(asOfPrice, null, null, boldType).reference(referenceObject)
        // Amounts use the target currency's formatter, because every amount was converted to it
        // before being passed in.
        newRow.addCell(if (costBasis == null) null else if (shares == null || shares != 0L || showSecurityAcctRows) currency.formatFancy(costBasis, dec) else "", null, null, boldType).colorForAmount(costBasis)
        newRow.addCell(if (value == null) null else if (shares == null || shares != 0L || showSecurityAcctRows) currency.formatFancy(value, dec) else "", null, null, boldType).colorForAmount(value)
        newRow.addCell(if (gains == null) null else if (shares == null || shares != 0L || showSecurityAcctRows) currency.formatFancy(gains, dec) else "", null, null, boldType).colorForAmount(gains)
        newRow.defaultTotal = totalType ?: grandType
        // Marking a row hidden colours every visible cell inactive instead of removing the row.
        for (cell in newRow.visibleCells) {
            cell.colorInactive(hidden)
        }
    }


    /**
     * Turns a rate into a price, e.g. 0.5 becomes 2.0, and maps a zero rate to 0.0 instead of
     * infinity.
     */
    private fun safeInvertRate(rate: Double): Double {
        return if (rate == 0.0) 0.0 else 1.0 / rate
    }

    /**
     * The safe call covers the case where the panel, and so the security list, was never built.
     */
    override fun goneAway() {
        securityList?.cleanUp()
        super.goneAway()
    }

    /**
     * A null value is the "automatic" entry; toString supplies the combo's display text.
     */
    private data class IntDisplayChoice constructor(val value: Int?, val stringValue: String) {
        override fun toString(): String {
            return stringValue
        }
    }

    /**
     * When no combo is given, a new one is built with 22 items: "automatic", then 0 through 20, so
     * item i+1 holds value i. The selection is always reset to index 0 and then moved to a
     * matching value, e.g. 4 selects index 5. A null or unmatched value keeps "automatic"
     * selected.
     */
    private fun getDecimalsPlacesChoice(initialSelection: Int?, defaultLabel: String, comboChoice: JComboBox<IntDisplayChoice>? = null)
            : JComboBox<IntDisplayChoice> {
        val decimalChoice =  comboChoice ?: JComboBox<IntDisplayChoice>().apply {
            listOf<Int?>(null, *(0..20).toList().toTypedArray()).forEach { i ->
                addItem(IntDisplayChoice(i, i?.toString() ?: defaultLabel))
            }
        }
        decimalChoice.selectedIndex = 0
        initialSelection?.let {
            val itemCount = decimalChoice.itemCount
            for(i in 0 until itemCount) {
                if(decimalChoice.getItemAt(i).value == initialSelection) {
                    decimalChoice.selectedIndex = i
                    break
                }
            }
        }
        return decimalChoice
    }

    /**
     * fills in the max decimal places if not defined
     */
    private fun formatPrice(security: CurrencyType, rate: Double, decimalChar: Char, defaultMaxDecPlaces: Int?, fillZeroes: Boolean): String {
        // The security's own price display decimals win over the report default; for example, 2
        // set on the security with a default of 6 gives 2. When both are null, null is passed on
        // to formatRate.
        val maxDecimals = security.priceDisplayDecimalPlaces ?: defaultMaxDecPlaces
        return StringUtils.formatRate(rate, decimalChar, maxDecimals, fillZeroes)
    }

}
