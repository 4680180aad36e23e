/*
 * Builds a net worth report that lists the chosen accounts with their balances as of a chosen
 * date, converted into one currency. getConfigPanel creates the Swing controls lazily, and
 * setParameters restores saved settings into them, so it calls getConfigPanel first. generate
 * reads the controls and records them in a SyncRecord. It then seeds a per-account table, adds
 * each qualifying transaction dated on or before the as-of date, and walks the account tree from
 * the root to emit account, security, subtotal and total rows. The table built in generate is
 * passed explicitly to every row-building method.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.InvestUtil
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.DateUtil
import com.zaltaria.util.labelify
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.view.gui.CurrencyModel
import com.pelnovia.apps.md.view.gui.MDStrings
import com.pelnovia.apps.md.view.gui.MDURLUtil
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JDateField
import com.pelnovia.util.UiUtil

import java.util.Hashtable

import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * This is a report that displays selected accounts as of a selected date.
 */
class NetWorthReport : ReportGenerator() {
    /**
     * These controls stay null until getConfigPanel builds them, and setParameters and generate
     * dereference them with !!, so the panel must be built before either of them runs.
     */
    private var asofField: JDateField? = null
    private var currencyChoice: JComboBox<CurrencyType>? = null
    private var includeSecurities: JCheckBox? = null
    private var accountList: AccountSelectList? = null
    private var ignoreExclusionsBox: JCheckBox? = null
    /**
     * The settings key under which the ignore-exclusions checkbox is stored by generate and
     * restored by setParameters.
     */
    private val PARAM_IGNORE_ACCT_NETWORTH_FLAGS = "ignore_account_networth_flags"

    @Synchronized
    override fun getConfigPanel(reset: Boolean): JPanel {
        // The panel and every control are rebuilt only on reset or on first use; otherwise the
        // existing panel is returned with its current selections intact.
        if (reset || null == configPanel) {
            setupConfigPanel(reset)
            asofField = JDateField(mdGUI)
            currencyChoice = JComboBox(CurrencyModel(book.currencies, CurrencyType.Type.CURRENCY))
            includeSecurities = JCheckBox(mdGUI.getStr("inc_sec_bal"))
            ignoreExclusionsBox = JCheckBox(mdGUI.strings.ignore_acct_spec_nw_incl_setting)
            setupAccountSelector()

            // y is the grid row, and it advances only after a row is filled, so the currency row
            // takes up space only when multi-currency is enabled. The account list goes last and
            // gets weight 1 in both directions so it absorbs the spare space.
            var y = 0
            configPanel!!.add(
                JLabel(
                    UiUtil.getLabelText(mdGUI.resources, "report_asofdate")
                ), GridC.getc(1, y).label()
            )
            configPanel!!.add(asofField, GridC.getc(2, y++).field())
            // When multi-currency is off, currencyChoice is still created but never added to the
            // panel, and generate still reads its selection.
            if (mdGUI.main.sourceInformation.multiCurrencyEnabled) {
                configPanel!!.add(
                    JLabel(
                        UiUtil.getLabelText(mdGUI.resources, "currency")
                    ), GridC.getc(1, y).label()
                )
                configPanel!!.add(currencyChoice, GridC.getc(2, y++).field())
            }
            configPanel!!.add(includeSecurities, GridC.getc(2, y++).field())
            configPanel!!.add(ignoreExclusionsBox, GridC.getc(2, y++).field())
            accountList!!.layoutComponentUI()
            configPanel!!.add(accountList!!.view, GridC.getc(2, y).field().wxy(1f, 1f).fillboth())
        }
        return configPanel!!
    }

    private fun setupAccountSelector() {
        // The list is limited to the filter's account types, and child accounts are auto-selected
        // along with their parent.
        val filter = buildAccountFilter()
        accountList = AccountSelectList(mdGUI)
        accountList!!.setAccountFilter(filter)
        accountList!!.setMode(AccountSelectListMode.MODE_ACCOUNT)
        accountList!!.setAutoSelectChildAccounts(true)
    }

    private fun buildAccountFilter(): AccountFilter {
        // SECURITY is not among the six allowed types, so security accounts reach the report only
        // through the parent check in isAccountIncluded.
        val f = AccountFilter("all_accounts")
        f.addAllowedType(Account.AccountType.BANK)
        f.addAllowedType(Account.AccountType.CREDIT_CARD)
        f.addAllowedType(Account.AccountType.INVESTMENT)
        f.addAllowedType(Account.AccountType.ASSET)
        f.addAllowedType(Account.AccountType.LIABILITY)
        f.addAllowedType(Account.AccountType.LOAN)
        // exclude inactive accounts
        f.excludeFromFilter(book, AcctFilter.INACTIVE_ACCOUNTS_FILTER)
        // The full list is built from the filter and then attached back to it, so the selector and
        // the filter share one candidate list.
        val fa = FullAccountList(book, f, true)
        f.setFullList(fa)
        return f
    }

    override fun getName(): String {
            val strings = mdGUI.strings
            return strings.net_worth
        }

    override fun setParameters(settings: SyncRecord?) {
        // The panel is built or rebuilt first, because every line below writes into its controls.
        val reset = checkForResetSignal(settings)
        getConfigPanel(reset)
        var loadedSettings = settings
        loadedSettings = checkForDefaultSettings(loadedSettings, reset)
        // A stored "today" tracks the current date each time the report runs. Any other value is
        // parsed as a date, and the field's present date is the fallback.
        val `as` = loadedSettings!!.getStr("as_of", "today")
        if ("today" == `as`) {
            val today = DateUtil.strippedDateInt
            asofField!!.dateInt = today
        } else {
            asofField!!.dateInt = MDURLUtil.getDate(loadedSettings, "as_of", asofField!!.dateInt)
        }

        // The currency is touched only when the key exists. An id that the currency table does not
        // know leaves the current selection unchanged.
        if (loadedSettings.containsKey("to_curr_id")) {
            val dflt = currencyChoice!!.selectedItem as CurrencyType
            val id = loadedSettings.getStr("to_curr_id", dflt.idString)
            val cur = ctable!!.getCurrencyByIDString(id)
            if (cur != null) currencyChoice!!.selectedItem = cur
        }

        includeSecurities!!.isSelected = loadedSettings.getBoolean("include_securities", false)

        if (loadedSettings.containsKey("accounts")) {
            // The string here is the one that GraphReportUtil.encodeAcctList produces in generate.
            GraphReportUtil.selectIndices(book, loadedSettings.getStr("accounts", ""), accountList)
        }

        val f = accountList!!.accountFilter
        var filterUpdated = false
        // Each true include flag widens the filter to every account of that type. The investment
        // flag also adds SECURITY, because securities are not allowed by default.
        if (loadedSettings.getBoolean("includebank", false)) {
            f.includeAllOfType(Account.AccountType.BANK)
            filterUpdated = true
        }
        if (loadedSettings.getBoolean("includecreditcard", false)) {
            f.includeAllOfType(Account.AccountType.CREDIT_CARD)
            filterUpdated = true
        }
        if (loadedSettings.getBoolean("includeinvestment", false)) {
            f.includeAllOfType(Account.AccountType.INVESTMENT)
            f.includeAllOfType(Account.AccountType.SECURITY)
            filterUpdated = true
        }
        if (loadedSettings.getBoolean("includeliability", false)) {
            f.includeAllOfType(Account.AccountType.LIABILITY)
            filterUpdated = true
        }
        if (loadedSettings.getBoolean("includeloan", false)) {
            f.includeAllOfType(Account.AccountType.LOAN)
            filterUpdated = true
        }

        // The filter is reassigned only when at least one include flag changed it.
        if (filterUpdated) {
            accountList!!.accountFilter = f
        }

        ignoreExclusionsBox!!.isSelected = loadedSettings.getBoolean(PARAM_IGNORE_ACCT_NETWORTH_FLAGS, false)
    }

    override fun generate(): Any? {
        // config collects the current choices so storeReportSettings can save them with the
        // report. Its keys match the ones that setParameters reads.
        val config = SyncRecord()
        val rpt = Report2()

        rpt.title(name)
        val asofStr = strings.as_of
        rpt.subTitle(asofStr.labelify + asofField!!.text)

        rpt.addColumn(ColumnType.account.getID())
            .title(ColumnType.account.getTitle(strings))
            .defaultAlignment(CellStyle.Alignment.LEFT)
        rpt.addColumn(ColumnType.amount.getID())
            .title(ColumnType.amount.getTitle(strings))
            .defaultAlignment(CellStyle.Alignment.RIGHT)

        loadSettingsFromPreferences()

        val today = DateUtil.strippedDateInt
        val asofDate = asofField!!.dateInt
        // An as-of date equal to today is saved as "today" rather than as a fixed date, which
        // mirrors the check in setParameters.
        if (asofDate == today) {
            config.put("as_of", "today")
        } else {
            MDURLUtil.putDate(config, "as_of", asofDate)
        }

        var baseCurrency = currencyChoice?.selectedItem
        // The book's base currency is used whenever the combo's selection is not a CurrencyType,
        // for example when nothing is selected.
        if (baseCurrency !is CurrencyType) {
            baseCurrency = book.currencies.baseType
        }
        config.put("to_curr_id", baseCurrency.getIDString())

        val showSecurityBalance = includeSecurities!!.isSelected
        config.put("include_securities", showSecurityBalance)

        val accountFilter = accountList!!.accountFilter
        config.put("accounts", GraphReportUtil.encodeAcctList(accountList))

        val ignoreAcctNetWorthFlags = ignoreExclusionsBox!!.isSelected
        config.put(PARAM_IGNORE_ACCT_NETWORTH_FLAGS, ignoreAcctNetWorthFlags)


        // A future as-of date uses the NORMAL balance type; today or any past date uses CURRENT.
        val netWorthBalanceType = if (asofDate > today) Account.BalanceType.NORMAL else Account.BalanceType.CURRENT
        val nwCalculator = NetWorthCalculator(book, baseCurrency)
        nwCalculator.balanceType = netWorthBalanceType
        nwCalculator.ignoreAccountSpecificNetWorthFlags = ignoreAcctNetWorthFlags
        // The net worth filter is read only after the calculator's balance type and ignore flag
        // have been set.
        val nwAcctFilter = nwCalculator.accountFilter

        /* Use a table to avoid duplicating accounts.  This is possible when we
         * use the net worth filter and the user has explicitly selected account or
         * it's sub-accounts in the account selection filter. */
        val accountTable = buildAccountData(
            accountFilter!!,
            asofDate,
            ignoreAcctNetWorthFlags,
            netWorthBalanceType,
            nwAcctFilter
        )

        // The transaction set is locked while it is iterated. Each transaction dated on or before
        // the as-of date adds its split-adjusted value to its account's entry. An account without
        // an entry first gets one seeded with its start balance. For example, a start balance of
        // 1000, a +200 transaction before the as-of date and a +50 one after it give 1200.
        val txnSet = book.transactionSet
        synchronized(txnSet) {
            for (txn in txnSet.iterableTxns()) {
                val txnDate = txn.dateInt
                if (txnDate <= asofDate) {
                    val acct = txn.account
                    if (nwAcctFilter.matches(acct) && isAccountIncluded(accountFilter, acct)) {
                        val acctData = getAccountData(acct, accountTable)
                        acctData.amount += acct.currencyType.adjustValueForSplitsInt(
                            txnDate,
                            txn.value,
                            asofDate
                        )
                    }
                }
            }
        }

        // The walk starts from the root with a running amount of 0, and the root's label becomes
        // the grand total row.
        addSubAccounts(rpt, book.rootAccount!!, 0, accountTable, baseCurrency, asofDate, showSecurityBalance)

        storeReportSettings(config, rpt)
        // A report with no rows yields null instead of an empty report.
        return if (rpt.rowCount > 0) rpt else null
    }

    /**
     * A security account passes when its parent passes. Without this check securities would always
     * fail, because buildAccountFilter never allows their type.
     */
    private fun isAccountIncluded(accountFilter: AccountFilter, account: Account): Boolean {
        if (accountFilter.filter(account)) {
            return true

        } else if (account.accountType == Account.AccountType.SECURITY && accountFilter.filter(account.parentAccount)) {
            // investment subaccounts
            return true
        }
        return false
    }

    /**
     * Holds one account's raw amount in that account's own currency: the start balance plus
     * matching transaction values. Conversion happens only when rows are written.
     */
    class AccountData {
        var account: Account? = null
        var amount: Long = 0

        override fun toString(): String {
            return "AccountData{account=$account, amount=$amount}"
        }
    }

    /**
     * Returns parentAmt plus the subtotal of every child. For each child it reserves a separator
     * and a placeholder row before recursing, so the child's own line appears above its
     * descendants' rows, and it removes those rows afterwards if they are not needed.
     */
    private fun addSubAccounts(
        rpt: Report2,
        parentAccount: Account,
        parentAmt: Long,
        accountTable: Hashtable<Account, AccountData>,
        currencyType: CurrencyType,
        asofDate: Int,
        includeSecurities: Boolean
    ): Long {
        synchronized(this) {
            var amt = parentAmt
            val initialRow = rpt.rowCount
            for (acct in parentAccount.subAccounts) {
                val ad = accountTable[acct]
                // An account with no entry had no nonzero start balance, no matching transaction
                // and is not a security, so its own amount counts as 0.
                val ignoreAccount = ad == null
                var dollarAmount: Long = 0

                if (ignoreAccount) {
                    dollarAmount = 0
                } else {
                    dollarAmount = CurrencyUtil.convertValue(ad!!.amount, acct.currencyType, currencyType, asofDate)
                }

                val space = rpt.addSeparatorRow()
                val placeholder = rpt.addRow()
                // Any rows added by the recursion below make rowCount differ from firstLineRow,
                // which is how emitted children are detected.
                val firstLineRow = rpt.rowCount
                val boldLabel = hasVisibleChildren(acct, accountTable, includeSecurities)

                val isInvestmentAcct = acct.accountType == Account.AccountType.INVESTMENT
                // Children's subtotals start from this account's own converted amount, so subtotal
                // already includes dollarAmount.
                val subtotal = if (isInvestmentAcct)
                    addInvestmentAccount(
                        rpt,
                        acct,
                        dollarAmount,
                        accountTable,
                        currencyType,
                        asofDate,
                        includeSecurities
                    )
                else
                    addSubAccounts(rpt, acct, dollarAmount, accountTable, currencyType, asofDate, includeSecurities)

                // hide rows for zero amount, but for non-investment accounts still output the line if one of the subaccounts
                // had a transaction show up for the date range
                val parentIgnored = ignoreAccount && subtotal != 0L
                // Investment accounts never use the placeholder, because addInvestmentAccount
                // writes its own rows. Any other account keeps its line if its own amount is
                // nonzero, if it has no entry but its children sum to nonzero, or if its children
                // emitted rows.
                val parentExists = !ignoreAccount && dollarAmount != 0L
                val accountLineNeeded = !isInvestmentAcct && (parentIgnored || parentExists || rpt.rowCount != firstLineRow)
                if (!accountLineNeeded) {
                    rpt.removeRow(space)
                    rpt.removeRow(placeholder)
                } else {
                    // The separator survives only for a bold account of depth 1 or less that is
                    // not at the very start of the report.
                    if (!boldLabel || acct.getDepth() > 1 || rpt.rowCount <= 1 || firstLineRow <= 0) {
                        rpt.removeRow(space)
                    }
                    // The placeholder shows the account's own converted amount, not its subtotal;
                    // the subtotal row comes from the recursive call.
                    getAccountRow(
                        rpt,
                        placeholder,
                        acct,
                        dollarAmount,
                        0,
                        asofDate,
                        currencyType,
                        false,
                        boldLabel
                    )
                }
                // For example, an account of 100 whose children hold 30 and 20 returns a subtotal
                // of 150, and 150 is added here.
                amt += subtotal
            }

            // A subtotal row is written only if this level added rows. The root's row is labelled
            // as the report total, and a blank row follows levels of depth 1 or less.
            if (rpt.rowCount != initialRow) {
                val label: String
                label = if (parentAccount.accountType == Account.AccountType.ROOT) {
                    strings.report_total
                } else {
                    strings.report_subtotal_for.labelify + parentAccount.fullAccountName
                }

                getSubtotalRow(rpt, label, parentAccount, amt, currencyType)
                if (parentAccount.getDepth() <= 1) {
                    rpt.addRow()
                }
            }
            return amt
        }
    }

    /**
     * Returns the cash balance plus the converted value of the securities, or 0 without writing
     * rows when both are zero. For example, with cash 500 and securities worth 1200 and 300,
     * turning securities on gives an account line of 500, two security rows and a subtotal of
     * 2000. With securities off, a single line of 2000 is written.
     */
    private fun addInvestmentAccount(
        rpt: Report2,
        parentAccount: Account,
        cashBalance: Long,
        accountTable: Hashtable<Account, AccountData>,
        currencyType: CurrencyType,
        asofDate: Int,
        includeSecurities: Boolean
    ): Long {
        synchronized(this) {
            var amt = cashBalance
            var secTotal: Long = 0
            // The first pass only totals the securities to decide between the itemized layout and
            // the single-line layout.
            for (acct in parentAccount.subAccounts) {
                if (acct.accountType == Account.AccountType.SECURITY) {
                    val subAcctData = accountTable[acct]
                    if (subAcctData != null) {
                        secTotal += CurrencyUtil.convertValue(
                            subAcctData.amount, acct
                            .currencyType, currencyType, asofDate
                        )
                    }
                }
            }

            // this hides accounts that have both zero cash and security amounts
            val hideAccount = cashBalance == 0L && secTotal == 0L
            if (hideAccount) {
                return 0
            }

            // The itemized layout needs a positive security total. A zero or negative total falls
            // through to the single combined line.
            if (includeSecurities && secTotal > 0) {
                rpt.addSeparatorRow()
                getAccountRow(
                    rpt,
                    null,
                    parentAccount,
                    cashBalance,
                    0,
                    asofDate,
                    currencyType,
                    includeSecurities,
                    true
                )
                for (acct in parentAccount.subAccounts) {
                    if (acct.accountType == Account.AccountType.SECURITY) {
                        val acctData = accountTable[acct]
                        // Securities with a zero amount get no row. Their converted value would be
                        // zero anyway, so amt matches the first pass.
                        if (acctData != null && acctData.amount != 0L) {
                            val dollarAmount = CurrencyUtil
                                .convertValue(acctData.amount, acct.currencyType, currencyType, asofDate)
                            getAccountRow(
                                rpt,
                                null,
                                acct,
                                dollarAmount,
                                acctData.amount,
                                asofDate,
                                currencyType,
                                includeSecurities,
                                false
                            )
                            amt += dollarAmount
                        }
                    }
                }

                getSubtotalRow(rpt, strings.report_subtotal_for.labelify + parentAccount.fullAccountName,
                    parentAccount, amt, currencyType
                )
                rpt.addRow()
            } else {
                amt += secTotal
                getAccountRow(
                    rpt,
                    null,
                    parentAccount,
                    amt,
                    0,
                    asofDate,
                    currencyType,
                    includeSecurities,
                    false
                )
            }
            return amt
        }
    }

    /**
     * Decides whether an account's label is bold. Investment accounts depend only on the
     * securities option. Other accounts look only at their direct children for a nonzero table
     * amount, and grandchildren are not examined.
     */
    private fun hasVisibleChildren(
        acct: Account,
        accountTable: Hashtable<Account, AccountData>,
        includeSecurities: Boolean
    ): Boolean {
        if (acct.getSubAccountCount() == 0) {
            return false
        }
        // investment accounts display security totals as child accounts, so be sure to account for that here
        if (acct.accountType == Account.AccountType.INVESTMENT) {
            return includeSecurities
        }
        for (i in 0 until acct.getSubAccountCount()) {
            val subAcct = acct.getSubAccount(i)
            val subAcctData = accountTable[subAcct]
            if (subAcctData != null && subAcctData.amount != 0L) {
                return true
            }
        }
        return false
    }

    /**
     *
     * Output a row for a particular account.  A row includes information on the
     * account name, amount and share balance (where applicable).
     *
     * @param rpt the report
     * @param existingRow if != null, reuse this row (don't add a new row)
     * @param account which account to show
     * @param amount transaction amount to show
     * @param shares number of shares (to show share balance information for security accounts)
     * @param asofDate date to show the share balance information based on
     * @param currency the currency we're transforming to
     * @param showSecurityBal true if security balance information should be included
     * @param bold true if the line should be bolded
     * @return the row we added
     */
    private fun getAccountRow(
        rpt: Report2,
        existingRow: ReportRow?,
        account: Account,
        amount: Long,
        shares: Long,
        asofDate: Int,
        currency: CurrencyType,
        showSecurityBal: Boolean,
        bold: Boolean
    ): ReportRow {
        // addSubAccounts passes its placeholder row here so the account line lands above its
        // children; the other callers append a new row.
        val useRow = existingRow ?: rpt.addRow()

        // The sign is flipped only for display when the account's balance is negated. The amount
        // callers add to their totals stays unflipped.
        val totalAmt = if (account.balanceIsNegated())
            -amount
        else
            amount
        // Share balance details are appended only for security accounts, and only when
        // showSecurityBal is set.
        val acctName = if (showSecurityBal && account.accountType == Account.AccountType.SECURITY)
            "${account.indentedName} ${InvestUtil.getSecurityBalanceInfo(
                account,
                shares,
                asofDate,
                currency,
                dec
            )}"
        else
            account.indentedName

        val acctNameCell = useRow.addCell(acctName)
        acctNameCell.colorInactive(account.getAccountOrParentIsInactive())
        val amtCell = useRow.addCell(currency.formatFancy(totalAmt, dec))
        amtCell.colorForAmount(totalAmt)

        if (bold) {
            acctNameCell.styleBold()
            amtCell.styleBold()
        }

        // Make the whole row clickable for a drill-down!
        useRow.defaultReference = account
        return useRow
    }

    /**
     * Writes a labelled total row, indented three spaces for each depth level above 1. For
     * example, depth 3 gives six leading spaces. Rows are bold unless told otherwise.
     */
    private fun getSubtotalRow(
        rpt: Report2,
        labelIn: String,
        parentAcct: Account?,
        amount: Long,
        currency: CurrencyType,
        bold: Boolean = true
    ): ReportRow {
        var label = labelIn
        // The sign is flipped for display in the same way as in getAccountRow.
        val totalAmt = if (parentAcct != null && parentAcct.balanceIsNegated())
            -amount
        else
            amount

        var initialIndent = if (parentAcct != null) parentAcct.getDepth() - 1 else 0
        val labelBuilder = StringBuilder(label)
        while (initialIndent >= 1) {
            labelBuilder.insert(0, "   ")
            initialIndent -= 1
        }
        label = labelBuilder.toString()

        val row = rpt.addRow()
        val accountCell = row.addCell(label)
        accountCell.colorInactive(parentAcct != null && parentAcct.accountIsInactive)

        val amountCell = row.addCell(currency.formatFancy(totalAmt, dec))
        amountCell.colorForAmount(totalAmt)

        amountCell.totalSubtotal()

        if (bold) {
            accountCell.styleBold()
            amountCell.styleBold()
        }

        // Clicking the subtotal row refers to the parent account, just as the account rows refer
        // to their own accounts.
        row.defaultReference = parentAcct
        return row
    }

    override fun goneAway() {
        super.goneAway()
        // The safe call covers a report whose panel was never built.
        accountList?.cleanUp()
    }

    companion object {
        private fun getAccountData(
            account: Account,
            accountTable: Hashtable<Account, AccountData>
        ): AccountData {
            // The start balance is added only when an entry is first created, so it is counted
            // once however many transactions the account has.
            var acctData: AccountData? = accountTable[account]
            if (acctData == null) {
                acctData = AccountData()
                acctData.amount = account.startBalance
                acctData.account = account
                accountTable[account] = acctData
            }
            return acctData
        }

        /**
         * Pre-seeds the table so that accounts with a start balance but no transactions still
         * appear. An account gets an entry if it matches the net worth filter and either passes
         * the account filter with a nonzero start balance and a creation date on or before the
         * as-of date, or is a security. Children are visited even when the parent was skipped.
         */
        private fun recurseBuildAccountData(
            parent: Account,
            accountFilter: AccountFilter,
            asofDate: Int,
            accountTable: Hashtable<Account, AccountData>,
            ignoreAcctNetWorthFlags: Boolean,
            netWorthBalanceType: Account.BalanceType?,
            nwAcctFilter: AcctFilter
        ) {
            val netWorthIncluded = nwAcctFilter.matches(parent)
            if (netWorthIncluded) {
                if ((accountFilter.filter(parent)
                        && parent.startBalance != 0L
                        && parent.creationDateInt <= asofDate)
                ) {
                    getAccountData(parent, accountTable)
                }
                // always add security accounts
                if (parent.accountType == Account.AccountType.SECURITY) {
                    getAccountData(parent, accountTable)
                }
            }
            for (i in 0 until parent.getSubAccountCount()) {
                val subAcct = parent.getSubAccount(i)
                recurseBuildAccountData(
                    subAcct!!,
                    accountFilter,
                    asofDate,
                    accountTable,
                    ignoreAcctNetWorthFlags,
                    netWorthBalanceType,
                    nwAcctFilter
                )
            }
        }
    }

    private fun buildAccountData(
        accountFilter: AccountFilter,
        asofDate: Int,
        ignoreAcctNetWorthFlags: Boolean,
        netWorthBalanceType: Account.BalanceType?,
        nwAcctFilter: AcctFilter
    ): Hashtable<Account, AccountData> {

        // Only the root's descendants are examined; the root itself never gets an entry.
        val accountTable = Hashtable<Account, AccountData>()
        val rootAcct = book.rootAccount

        for (subAcct in rootAcct!!.subAccounts) {
            recurseBuildAccountData(
                subAcct,
                accountFilter,
                asofDate,
                accountTable,
                ignoreAcctNetWorthFlags,
                netWorthBalanceType,
                nwAcctFilter
            )
        }
        return accountTable
    }


    /**
     * Each constant's name serves as its column id, and its title comes from the report strings.
     */
    enum class ColumnType {
        account, amount;

        fun getID(): String {
            return toString()
        }

        fun getTitle(strings: MDStrings): String {
            return when (this) {
                account -> strings.table_column_account
                amount -> strings.table_column_amount
            }
        }

    }
}
