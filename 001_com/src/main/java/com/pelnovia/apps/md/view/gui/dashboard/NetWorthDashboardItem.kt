/*
 * Shows net worth on the dashboard as a label with the total and a filled trend chart over a
 * chosen date range. The range, balance type, exclusion-flag and decimals settings load from the
 * book's local storage at construction, change through the popup on the label, and are saved back
 * on every toggle. Activation, account and currency-table events and setting changes all go
 * through recalcNeeded, which queues networthCalculation on a one-at-a-time IO dispatcher. That
 * calculation builds running per-account balances per interval and converts them to the base
 * currency. It then posts NetWorthState to the Swing event thread, which sets values and the
 * amount label before the meter repaints.
 */
package com.pelnovia.apps.md.view.gui.dashboard

import com.zaltaria.pelnovia.model.AbstractTxn
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountIterator
import com.zaltaria.pelnovia.model.AccountListener
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyListener
import com.zaltaria.pelnovia.model.CurrencyTable
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.DateRangePeriodParameters
import com.zaltaria.pelnovia.model.DateRangeUnit
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppTimer
import com.zaltaria.util.CustomDateFormat
import com.zaltaria.util.DateUtil
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.controller.CountingTaskDispatcher
import com.pelnovia.apps.md.controller.time.DateRangeOption
import com.pelnovia.apps.md.controller.time.DateRangeOption.*
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import java.awt.BasicStroke
import java.awt.Component
import java.awt.GradientPaint
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Comparator
import javax.swing.BorderFactory
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Acts as its own dashboard component: getComponent returns this panel, and it registers itself as
 * account and currency listener only while active.
 */
class NetWorthDashboardItem(private val mdGUI: PelnoviaGUI, private val book: AccountBook) : JPanel(), DashboardItem, AccountListener, CurrencyListener {
	private val PARAM_KEY = "gui.networthdashboarditem.options."

	private val PARAM_DATERANGE = "daterange"
	private val PARAM_BALANCETYPE = "balancetype"
	private val PARAM_SHOW_DECIMALS = "nw_dash.show_decs"
	private val PARAM_IGNOREACCTNWFLAGS = "ignoreacctnwflags"
	private val PARAM_CURRENT_VAL = "current"
	private val PARAM_BALANCE_VAL = "balance"

	/**
	 * Compared in setActive so listeners are added or removed only on a real state change.
	 */
	private var isActive = false

	private var lineColor = mdGUI.colors.secondaryTextFG
	private var graphColor = mdGUI.colors.headerFG

	private val netWorthLabel = JLabel(" ")
	private val amtLabel = JLabel(" ")

	private var baseCurrency: CurrencyType? = null
	/**
	 * Interval totals, oldest first, read by NetWorthMeterComponent; only assigned on the event
	 * thread through NetWorthState, and null until the first calculation finishes, so nothing is
	 * drawn before then.
	 */
	private var values: LongArray? = null

	private var selectedDateRangeOption: DateRangeOption? = null
	private var selectedBalanceType: Account.BalanceType? = null
	private var selectedIgnoreAcctNetworthFlags = false
	private var showDecimals: Boolean

	private var networthSettings: SyncRecord? = null
	private var dec = '.' // decimal point char
	private var shortDateFormat: CustomDateFormat? =  null

	/**
	 * Date range choices offered in the popup, in menu order.
	 */
	private val possibleOptions: List<DateRangeOption>

	/**
	 * Read separately from the other settings because it is stored under its own top-level key
	 * rather than in the PARAM_KEY subset.
	 */
	init {
		val localStorage = book.localStorage
		showDecimals = localStorage?.getBoolean(PARAM_SHOW_DECIMALS) ?: false
	}

	/**
	 * loadNetworthSettings must run before preferencesUpdated, because updatePopupLabelText
	 * dereferences selectedDateRangeOption with !!.
	 */
	init {
		setLayout(GridBagLayout())
		setOpaque(false)
		loadNetworthSettings(book)
		val options = arrayOf(DR_LAST_30_DAYS, DR_LAST_60_DAYS, DR_LAST_90_DAYS, DR_LAST_120_DAYS, DR_LAST_180_DAYS, DR_LAST_365_DAYS, DR_LAST_TWO_YEARS,
				DR_LAST_THREE_YEARS, DR_LAST_FIVE_YEARS, DR_LAST_TEN_YEARS, DR_ALL_DATES)
		possibleOptions = java.util.List.of(*options)

		// Label, chart and amount sit in grid columns 1 to 3; only the chart takes extra space,
		// through its weights of 1.
		val meterComp = NetWorthMeterComponent()
		border = BorderFactory.createEmptyBorder(8, 0, 8, 0)
		PelnoviaLAF.addHoverBorder(netWorthLabel)
		add(netWorthLabel, GridC.getc(1, 0).center().fillboth().rightInset(8))
		add(meterComp, GridC.getc(2, 0).wxy(1f, 1f).fillboth())
		add(amtLabel, GridC.getc(3, 0).center().leftInset(8))
		preferencesUpdated()
		// Pressing the label opens the options popup right away; clicks that are popup triggers
		// are consumed so they have no further effect.
		netWorthLabel.addMouseListener(object : MouseAdapter() {
			override fun mousePressed(e: MouseEvent) {
				e.consume()
				showOptionsPopup(mdGUI, e)
			}

			override fun mouseClicked(e: MouseEvent) {
				if (AwtUtil.isPopupTrigger(e)) {
					e.consume()
				}
			}
		})
	}

	/**
	 * Builds a fresh menu on each open, so the check marks reflect the current settings. Each
	 * toggle saves the settings and schedules a recalculation at once.
	 */
	private fun showOptionsPopup(mdGUI: PelnoviaGUI?, evt: MouseEvent?) {
		if (mdGUI == null || evt == null) {
			return
		}
		val source = evt.source as Component
		val popupMenu = JPopupMenu()
		for (drOption in possibleOptions) {
			val action = MDAction.make(mdGUI.getStr(drOption.resourceKey))
			action.setCallback {
				selectedDateRangeOption = drOption
				saveNetworthSettings(book)
				updatePopupLabelText()
				recalcNeeded()
			}
			val jcb = JCheckBoxMenuItem(action)
			// Only the option equal to the current selection is checked; picking one also rewrites
			// the label's second line.
			jcb.isSelected = (drOption == selectedDateRangeOption)
			popupMenu.add(jcb)
		}
		popupMenu.addSeparator()
		// Checked whenever the balance type is not CURRENT; the callback flips between CURRENT and
		// NORMAL, so a stored non-CURRENT value becomes CURRENT on the first toggle.
		val futureTxnsItem = JCheckBoxMenuItem(MDAction.make(mdGUI.strings.include_future_txns).selected(this.selectedBalanceType != Account.BalanceType.CURRENT).callback {
			val current: Account.BalanceType = Account.BalanceType.CURRENT
			val balance: Account.BalanceType = Account.BalanceType.NORMAL
			selectedBalanceType = if (selectedBalanceType == current) balance else current
			saveNetworthSettings(book)
			recalcNeeded()
		})
		// Client property asking the look and feel to keep the menu open after a click, so several
		// toggles can be changed in one visit; the date range items carry no such property.
		futureTxnsItem.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true)
		popupMenu.add(futureTxnsItem)
		val ignoreAcctItem = JCheckBoxMenuItem(MDAction.make(mdGUI.strings.ignore_acct_spec_nw_incl_setting).selected(this.selectedIgnoreAcctNetworthFlags).callback {
			selectedIgnoreAcctNetworthFlags = !selectedIgnoreAcctNetworthFlags
			saveNetworthSettings(book)
			recalcNeeded()
		})
		ignoreAcctItem.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true)
		popupMenu.add(ignoreAcctItem)
		val showDecimalsItem = JCheckBoxMenuItem(MDAction.make(mdGUI.strings.show_decimals).selected(this.showDecimals).callback {
			showDecimals = !showDecimals
			saveNetworthSettings(book)
			recalcNeeded()
		})
		showDecimalsItem.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true)
		popupMenu.add(showDecimalsItem)
		popupMenu.show(source, 0, source.height)
	}

	/**
	 * The decimal character and short date format are refreshed on every call, even when the
	 * active state does not change.
	 */
	override fun setActive(isActive: Boolean) {
		dec = mdGUI.preferences.decimalChar
		shortDateFormat = mdGUI.preferences.shortDateFormatter
		if (isActive == this.isActive) {
			return
		}
		if (isActive) {
			book.addAccountListener(this)
			book.currencies.addCurrencyListener(this)
			// Recalculates on activation, because changes made while inactive were not heard.
			recalcNeeded()
		} else {
			book.removeAccountListener(this)
			book.currencies.removeCurrencyListener(this)
		}
		this.isActive = isActive
	}

	public override fun updateUI() {
		super.updateUI()
		if (netWorthLabel != null) {
			this.preferencesUpdated()
		}
	}

	/**
	 * Re-reads the colours for both the labels and the chart, then re-renders the label text; also
	 * called from updateUI when the look and feel changes.
	 */
	fun preferencesUpdated() {
		lineColor = mdGUI.colors.secondaryTextFG
		graphColor = mdGUI.colors.headerFG
		netWorthLabel.foreground = mdGUI.colors.headerFG
		amtLabel.foreground = mdGUI.colors.headerFG
		netWorthLabel.icon = mdGUI.images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector.png", mdGUI.colors.headerFG)
		updatePopupLabelText()
	}

	private fun updatePopupLabelText() {
		val net_worth = mdGUI.strings().net_worth
		val label = htmlify(getLabelify(net_worth))
		// Relies on loadNetworthSettings having always set a non-null option.
		val rangeLabel = mdGUI.getStr(selectedDateRangeOption!!.resourceKey)
		// Two-line label: the net worth caption above the chosen range name, each escaped by
		// htmlify.
		netWorthLabel.text = "<html>$label<br>${htmlify(rangeLabel)}</html>"
		netWorthLabel.repaint()
	}

	override fun accountBalanceChanged(account: Account?) { recalcNeeded() }
	override fun accountModified(account: Account?) { recalcNeeded() }
	override fun accountDeleted(parentAccount: Account?, deletedAccount: Account?) {}
	override fun accountAdded(parentAccount: Account?, newAccount: Account?) {}

	override fun currencyTableModified(table: CurrencyTable?) { recalcNeeded() }

	/**
	 * Reset at the start of each calculation; getTransformedDateRange checks derived ranges
	 * against it.
	 */
	private var today: Int = DateUtil.getStrippedDateInt()

	/**
	 * limitedParallelism(1) runs the queued calculations one at a time on IO threads, so the
	 * shared fields written during a calculation are not written by two runs at once.
	 */
	private val calculationQueue = CountingTaskDispatcher(Dispatchers.IO.limitedParallelism(1))
	private val calculationScope = CoroutineScope(calculationQueue)
	private fun recalcNeeded() {
		// Requests are dropped while more than one task is pending, so a burst of listener events
		// queues at most a couple of runs rather than one per event.
		if (calculationQueue.getPendingTaskCount() > 1) {
			return
		}
		calculationScope.launch { networthCalculation() }
	}

	private var calculationCount = 0
	private fun networthCalculation() {
		if (SwingUtilities.isEventDispatchThread()) {
			AppDebug.ALL.log("NetWorthDashboardItem:networthCalculation::run() - warning: shouldn't run calculations on UI thread")
		}
		// Waits half a second before reading the book.
		Thread.sleep(500L)
		val timer = AppTimer("NWGraph:${calculationCount++}", LOG)
		timer.log("Starting calculation")
		today = DateUtil.getStrippedDateInt()
		baseCurrency = book.currencies.baseType
		// baseCurrency is kept in a field so IntervalAmount.toString can format with it.
		val nwCalculator = NetWorthCalculator(book, this.baseCurrency!!)
		nwCalculator.balanceType = selectedBalanceType!!
		nwCalculator.ignoreAccountSpecificNetWorthFlags = selectedIgnoreAcctNetworthFlags
		val nwFilter = nwCalculator.accountFilter
		val allTxns = book.transactionSet.allTxns
		// The forward and reverse scans below and the interval walk all depend on this ordering.
		AccountUtil.sortTransactions(allTxns, 0)

		var derivedDateRange = getTransformedDateRange(selectedDateRangeOption!!)
		var firstDate = derivedDateRange.startDateInt
		var lastDate = today
		val isAllDates = selectedDateRangeOption == DR_ALL_DATES
		val isFutureBalance = selectedBalanceType == Account.BalanceType.NORMAL
		// stretch the range to the first and/or last transaction of a net worth account
		if (isAllDates || isFutureBalance) {
			// For all dates the range starts at the first matching transaction, but never after
			// today; if no transaction matches, firstDate stays today.
			if (isAllDates) {
				firstDate = today
				for (txn in allTxns.forwardIterator()) {
					val txnAcct = txn.account
					if (nwFilter.matches(txnAcct)) {
						firstDate = min(txn.dateInt, today)
						break
					}
				}
			}
			// Only a future-inclusive (NORMAL) balance can push the end past today, to the latest
			// matching transaction; otherwise the end stays today.
			for (txn in allTxns.reverseIterator()) {
				val txnAcct = txn.account
				if (nwFilter.matches(txnAcct)) {
					lastDate = if (isFutureBalance) max(txn.dateInt, today) else today
					break
				}
			}
		}
		derivedDateRange = DateRange(firstDate, lastDate)
		// Ranges up to 365 days are plotted per day and longer presets per month. All dates
		// switches to years once the span exceeds 10.5 years, e.g. 12 years gives about 13 yearly
		// points instead of about 145 monthly ones.
		val intervalUnit = when (selectedDateRangeOption) {
			DR_LAST_30_DAYS, DR_LAST_60_DAYS, DR_LAST_90_DAYS, DR_LAST_120_DAYS, DR_LAST_180_DAYS, DR_LAST_365_DAYS ->
				DateRangeUnit.day
			DR_ALL_DATES ->
				if (DateUtil.yearsInPeriod(derivedDateRange.startDateInt, DateUtil.incrementDate(derivedDateRange.endDateInt, 0, 0, 1)) > 10.5) DateRangeUnit.year else DateRangeUnit.month
			else ->
				DateRangeUnit.month
		}
		// With month or year units the first point is the interval before the range start (see
		// getIntervalPoints), so earlier history collects there.
		val intervalPoints = getIntervalPoints(derivedDateRange.startDateInt, derivedDateRange.endDateInt, intervalUnit)
		val numIntervals = intervalPoints.size

		// Intervals are linked both ways so applyTxn and the starting-balance pass can walk
		// forward from any interval to the newest.
		val intervals = mutableListOf<IntervalAmount>()
		var previousInterval: IntervalAmount? = null
		for (point in intervalPoints) {
			val newInterval = this.intervalForDate(point, intervalUnit, null)
			newInterval.previousEarlierInterval = previousInterval
			previousInterval?.nextFutureInterval = newInterval
			intervals.add(newInterval)
			previousInterval = newInterval
		}
		intervals.sortWith(Comparator.reverseOrder()) // now layed out newest first

		// After the descending sort, the last element is the oldest and element 0 is the newest.
		val oldestInterval = intervals[intervals.size - 1] // earliest date
		val mostFutureInterval = intervals[0]
		assert(oldestInterval.firstIntervalDate <= derivedDateRange.startDateInt && oldestInterval.lastIntervalDate <= derivedDateRange.startDateInt && mostFutureInterval.lastIntervalDate >= derivedDateRange.endDateInt)
		var currInterval = oldestInterval
		// Transactions after the range end are skipped; transactions in accounts rejected by the
		// net worth filter are skipped.
		for (txn in allTxns) {
			val txnDate = txn.dateInt
			if (txnDate > derivedDateRange.endDateInt) {
				continue
			}
			val txnAcct = txn.account
			if (!nwFilter.matches(txnAcct)) {
				continue
			}
			// Transactions arrive in date order, so the cursor only ever walks toward newer
			// intervals; a transaction dated before the oldest interval stays in the oldest one.
			while (currInterval.nextFutureInterval != null && txnDate > currInterval.lastIntervalDate) {
				currInterval = currInterval.nextFutureInterval!!
			}
			currInterval.applyTxn(txn, derivedDateRange.endDateInt, nwFilter)
		}
		// Start balances are added after all transactions; running from the oldest interval lets
		// each account's balance reach every interval ending on or after its creation date.
		oldestInterval.applyStartingBalanceOfAllAccounts(derivedDateRange.endDateInt, nwFilter)

		val _tmpEndDate = derivedDateRange.endDateInt
		// Each interval holds cumulative balances up to its end, so its converted total is the net
		// worth at that point.
		intervals.forEach { i: IntervalAmount -> i.computeTotal(this.baseCurrency!!, _tmpEndDate)}
		// Reversed back to oldest-first for drawing, so the last element is the newest total and
		// becomes the displayed amount.
		val intervalTotals = LongArray(numIntervals)
		for (i in 0 until numIntervals) {
			intervalTotals[i] = intervals[numIntervals - i - 1].total
		}
		val netWorthByInterval = intervalTotals[numIntervals-1]
		val amountString = this.baseCurrency!!.formatFancy(netWorthByInterval, dec, showDecimals)
		timer.log("finished calculating")
		// The diagnostic report is built only when the shared net worth log is enabled.
		if (LOG.isEnabled) {
			val sb = StringBuilder()
			val requestedDays = DateUtil.calculateDaysBetween(derivedDateRange.startDateInt, derivedDateRange.endDateInt) + 1
			val requestedMonths = DateUtil.monthsInPeriod(derivedDateRange.startDateInt, DateUtil.incrementDate(derivedDateRange.endDateInt,0,0,1))
			val requestedYears = DateUtil.yearsInPeriod(derivedDateRange.startDateInt, DateUtil.incrementDate(derivedDateRange.endDateInt,0,0,1))
			val intervalDays = DateUtil.calculateDaysBetween(oldestInterval.firstIntervalDate, mostFutureInterval.lastIntervalDate) + 1
			val intervalMonths = DateUtil.monthsInPeriod(oldestInterval.firstIntervalDate, DateUtil.incrementDate(mostFutureInterval.lastIntervalDate, 0,0,1))
			val intervalYears = DateUtil.yearsInPeriod(oldestInterval.firstIntervalDate, DateUtil.incrementDate(mostFutureInterval.lastIntervalDate, 0,0,1))
			sb.append("------------------------------------------------\n")
			sb.append("Menubar Dashboard - Networth Widget (debugging):\n")
			val rangeStart = shortDateFormat!!.format(derivedDateRange.startDateInt)
			sb.append("Option: ${selectedDateRangeOption} (date range: ${rangeStart} - ${shortDateFormat!!.format(derivedDateRange.endDateInt)} days: ${requestedDays}, avg months: ${requestedMonths}, avg years: ${requestedYears}\n")
			sb.append("Parameters: Balance Type: '${if (isFutureBalance) PARAM_BALANCE_VAL else PARAM_CURRENT_VAL}'${if (isFutureBalance) " (may include future transactions)" else ""} ignore account specific Net Worth flags: ${this.selectedIgnoreAcctNetworthFlags}\n")
			val oldestLabel = shortDateFormat!!.format(oldestInterval.firstIntervalDate)
			sb.append("Interval data: interval range: ${oldestLabel} - ${shortDateFormat!!.format(mostFutureInterval.lastIntervalDate)} days: ${intervalDays}, avg months: ${intervalMonths}, avg years: ${intervalYears}) - Using interval: '${intervalUnit}'\n")
			sb.append("Interval based NetWorth: ${this.baseCurrency!!.format(netWorthByInterval, dec)}\n")
			sb.append(" ---- calculated interval data:\n")
			for (intervalAmount in intervals.reversed()) {
				val intervalStart = shortDateFormat!!.format(intervalAmount.firstIntervalDate)
				val intervalEnd = shortDateFormat!!.format(intervalAmount.lastIntervalDate)
				sb.append(" interval start date: ${intervalStart} interval end date: ${intervalEnd} calculation: ${this.baseCurrency!!.format(intervalAmount.total, dec)}\n")
			}
			// Lists accounts that are eligible for net worth but rejected by the filter, which is
			// possible only when per-account flags are honoured.
			if (!this.selectedIgnoreAcctNetworthFlags) {
				var countExcluded = 0
				sb.append("   --- accounts with specific Net Worth exclusion flag set:\n")
				for (acct in AccountUtil.allMatchesForSearch(book, AcctFilter.ALL_ACCOUNTS_FILTER)) { // see what accounts aren't counted here because of a manually excluded flag
					if (acct.isAccountNetWorthEligible && !nwFilter.matches(acct)) {
						countExcluded++
						sb.append("      type: ${acct.accountType} name: '${acct.fullAccountName}'\n")
					}
				}
				if (countExcluded < 1) { sb.append("      <none>\n") }
			}
			sb.append("------------------------------------------------\n")
			LOG.log(sb.toString())
		}
		// Results are handed to the event thread as one object, so the amount label and chart
		// values update together.
		SwingUtilities.invokeLater(NetWorthState(amountString, intervalTotals))
	}

	/**
	 * Two-, three-, five- and ten-year options reuse the 365-day option's range, with the option's
	 * numUnits passed as the second period parameter; all other options supply their own range.
	 */
	private fun getTransformedDateRange(selectedOption: DateRangeOption): DateRange {
		var dateRange = when (selectedOption) {
			DR_LAST_TWO_YEARS, DR_LAST_THREE_YEARS, DR_LAST_FIVE_YEARS, DR_LAST_TEN_YEARS ->
				DR_LAST_365_DAYS.getDateRange(DateRangePeriodParameters(0, selectedOption.numUnits))
			else -> selectedOption.getDateRange()
		}
		val derivedDateRange = dateRange
		assert(derivedDateRange.allDates || derivedDateRange.endDateInt == today) { "LOGIC ERROR: derived date for original option: ${selectedOption} does not end in today's date!?" }
		return derivedDateRange
	}

	private val LOG = NetWorthCalculator.LOG

	/**
	 * Escapes for the HTML label: spaces become &nbsp; so text does not wrap, and < and > are
	 * escaped. For example, "a <b" becomes "a&nbsp;&lt;b". A blank or all-space string becomes one
	 * &nbsp; so the label keeps its line.
	 */
	private fun htmlify(str: String): String {
		if (str.trim().isEmpty()) {
			return "&nbsp;"
		}
		val sb = StringBuilder(str)
		var i = 0
		while (i < sb.length) {
			val ch = sb[i]
			if (ch == ' ') {
				sb.setCharAt(i, '&')
				sb.insert(i + 1, "nbsp;")
				// Skips the inserted entity text so the loop does not re-examine it.
				i += 5
			} else if (ch == '<') {
				sb.setCharAt(i, '&')
				sb.insert(i + 1, "lt;")
				i += 3
			} else if (ch == '>') {
				sb.setCharAt(i, '&')
				sb.insert(i + 1, "gt;")
				i += 3
			}
			i++
		}
		return sb.toString()
	}

	/**
	 * Runs on the event thread; it only swaps in the computed results and repaints, with no
	 * calculation.
	 */
	inner class NetWorthState(var totalLabel: String, var netWorthValues: LongArray) : Runnable {
		override fun run() {
			amtLabel.text = totalLabel
			values = netWorthValues
			this@NetWorthDashboardItem.repaint()
		}
	}

	/**
	 * Collects the start date of each interval touching the range. Each step jumps to the day
	 * after the current interval ends. For days this is one point per day from startDate through
	 * endDate.
	 */
	private fun getIntervalPoints(startDate: Int, endDate: Int, interval: DateRangeUnit): IntArray {
		val points = mutableListOf<Int>()
		// For month and year units the walk starts one day before the start date's interval, so
		// the first point is the preceding interval, which then holds all earlier history.
		var onDate = if (interval == DateRangeUnit.day) startDate else DateUtil.incrementDate(getIntervalStart(startDate, interval), 0, 0, -1)
		while (onDate <= endDate) {
			points.add(getIntervalStart(onDate, interval))
			onDate = DateUtil.incrementDate(getIntervalEnd(onDate, interval), 0, 0, 1)
		}
		return points.toIntArray()
	}
	/**
	 * Non-day units are shifted back a day, snapped to the period start, then moved forward a day.
	 * So a date on the 15th or the 2nd maps to the 2nd of its month, while a date on the 1st maps
	 * to the 2nd of the previous month.
	 */
	private fun getIntervalStart(date: Int, interval: DateRangeUnit): Int {
		var retVal = date
		if (interval != DateRangeUnit.day) {
			retVal = DateUtil.incrementDate(retVal, 0, 0, -1)
		}
		retVal = when (interval) {
			DateRangeUnit.year -> DateUtil.firstDayInYear(retVal)
			DateRangeUnit.month -> DateUtil.firstDayInMonth(retVal)
			else -> retVal
		}
		if (interval != DateRangeUnit.day) {
			retVal = DateUtil.incrementDate(retVal, 0,0,1)
		}
		return retVal
	}
	/**
	 * Mirrors getIntervalStart with the period end. A date on the 15th ends on the day after its
	 * month's last day, and a date on the 1st ends on that same 1st, so consecutive intervals meet
	 * without gap or overlap.
	 */
	private fun getIntervalEnd(date: Int, interval: DateRangeUnit): Int {
		var retVal = date
		if (interval != DateRangeUnit.day) {
			retVal = DateUtil.incrementDate(retVal, 0,0,-1)
		}
		retVal = when (interval) {
			DateRangeUnit.year -> DateUtil.lastDayInYear(retVal)
			DateRangeUnit.month -> DateUtil.lastDayInMonth(retVal)
			else -> retVal
		}
		if (interval != DateRangeUnit.day) {
			retVal = DateUtil.incrementDate(retVal, 0, 0, 1)
		}
		return retVal
	}
	private fun intervalForDate(date: Int, interval: DateRangeUnit, nextFutureInterval: IntervalAmount?): IntervalAmount {
		return IntervalAmount(getIntervalStart(date, interval), getIntervalEnd(date, interval), nextFutureInterval)
	}
	/**
	 * Holds the cumulative balance per account as of lastIntervalDate, linked to its older and
	 * newer neighbours.
	 */
	inner class IntervalAmount(var firstIntervalDate: Int, var lastIntervalDate: Int, var nextFutureInterval: IntervalAmount?)
		: Comparable<IntervalAmount> {
		var total: Long = 0
		var accountBalances = HashMap<Account, Long>()
		var previousEarlierInterval: IntervalAmount? = null

		/**
		 * Repeats the assignment the constructor property already made; intervalForDate always
		 * passes null, and the links are set afterwards.
		 */
		init {
			this.nextFutureInterval = nextFutureInterval
		}

		/**
		 * Sums amounts per account; the first amount for an account creates its entry.
		 */
		fun addAmount(toAccount: Account, amount: Long) {
			accountBalances.merge(toAccount, amount, Long::plus)
		}

		/**
		 * Converts each account balance to the target currency as of this interval's end, capped
		 * at maxDate. Intervals reaching past the range end therefore use the range end date.
		 */
		fun computeTotal(toCurrency: CurrencyType, maxDate: Int): Long {
			var total: Long = 0
			for ((acct, acctAmt) in accountBalances) {
				val fromCurr = acct.currencyType
				total += CurrencyUtil.convertValue(acctAmt, fromCurr, toCurrency, min(lastIntervalDate, maxDate))
			}
			this.total = total
			return this.total
		}

		/**
		 * Adds the transaction to this interval and every newer one, which is what makes balances
		 * cumulative. Each copy is adjusted for splits up to that interval's (capped) end date, so
		 * the same transaction can contribute different amounts to different intervals.
		 */
		fun applyTxn(txn: AbstractTxn, maxDate: Int, nwFilter: AcctFilter) {
			val txnAcct = txn.account
			if (!nwFilter.matches(txnAcct)) {
				return
			}
			val txnCurr = txnAcct.currencyType
			val txnAmt = txn.value
			val txnDate = txn.dateInt
			val txnAccount = txn.account
			var interval: IntervalAmount? = this
			while (interval != null) {
				val amt = txnCurr.adjustValueForSplitsInt(txnDate, txnAmt, min(interval.lastIntervalDate, maxDate))
				interval.addAmount(txnAccount, amt)
				interval = interval.nextFutureInterval
			}
		}

		fun applyStartingBalanceOfAllAccounts(maxDate: Int, nwFilter: AcctFilter) {
			val accts = AccountIterator(book)
			while (accts.hasNext()) {
				val acct = accts.next()
				applyStartingBalanceOfAccount(acct, maxDate, nwFilter)
			}
		}
		/**
		 * Accounts with a zero start balance add nothing and are skipped. Otherwise the
		 * split-adjusted start balance is added to every interval from this one forward that ends
		 * on or after the account's creation date.
		 */
		fun applyStartingBalanceOfAccount(acct: Account, maxDate: Int, nwFilter: AcctFilter) {
			if (!nwFilter.matches(acct)) {
				return
			}
			val creationDate = acct.creationDateInt
			val acctCurr = acct.currencyType
			val startAmt = acct.startBalance
			if (startAmt != 0L) {
				var interval: IntervalAmount? = this
				while (interval != null) {
					if (creationDate <= interval.lastIntervalDate) {
						val amt = acctCurr.adjustValueForSplitsInt(creationDate, startAmt,
								min(interval.lastIntervalDate, maxDate))
						interval.addAmount(acct, amt)
					}
					interval = interval.nextFutureInterval
				}
			}
		}

		override fun toString(): String {
			return "interval(firstIntervalDate:${this.firstIntervalDate} lastIntervalDate: ${this.lastIntervalDate}, baseAmount: (may not be calculated yet)${baseCurrency!!.formatFancy(total, '.')})\n"
		}

		/**
		 * Orders by start date only; since intervals do not overlap, that is enough for the
		 * descending sort.
		 */
		override fun compareTo(other: IntervalAmount): Int {
			return this.firstIntervalDate - other.firstIntervalDate
		}
	}

	override fun getComponent(): JComponent { return this }

	/**
	 * Draws axes and a filled area of values, scaled so the smallest total touches the bottom and
	 * the largest sits 3 pixels below the top.
	 */
	private inner class NetWorthMeterComponent : JComponent() {
		override fun paintComponent(g: Graphics) {
			val g2 = g as? Graphics2D ?: return

			var width = width
			val height = height
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

			// Keeps a 5-pixel right margin; the vertical axis is drawn at x = 4.
			width -= 5
			val strWidth = 4
			g2.color = lineColor
			g.drawLine(strWidth, 0, strWidth, height) // the vertical line
			g.drawLine(strWidth, height - 1, width, height - 1) // the bottom line
			// Clips to the plot area inside the axes so the filled polygon cannot draw over them.
			g.clipRect(strWidth + 1, 0, width - strWidth - 1, height - 1)
			val values = values ?: return
			val graphColor = graphColor ?: return
			val min = values.minOrNull() ?: return
			val max = values.maxOrNull() ?: return
			// With fewer than two distinct totals, including a single value, nothing is plotted;
			// this also avoids dividing by zero in yRatio and xRatio.
			if (min == max) {
				return
			}
			val graphWidth = width - strWidth - 2
			val graphHeight = height - 1
			// For example, a height of 40 gives graphHeight 39 and yRatio 36/(max-min), so the
			// minimum plots at y 39 and the maximum at y 3.
			val yRatio = (graphHeight - 3).toFloat() / (max - min)
			val xRatio = graphWidth.toFloat() / (values.size - 1)

			// Two extra points close the shape: slot 0 at the bottom-left axis and the last slot
			// straight below the final value, so fillPolygon fills the area under the curve.
			val numPoints = values.size + 2
			val xPoints = IntArray(numPoints)
			val yPoints = IntArray(numPoints)
			for (i in values.indices) {
				xPoints[i + 1] = strWidth + Math.round(i * xRatio)
				yPoints[i + 1] = graphHeight - Math.round((values[i] - min) * yRatio)
			}
			xPoints[0] = strWidth
			yPoints[0] = height
			xPoints[numPoints - 1] = xPoints[numPoints - 2]
			yPoints[numPoints - 1] = height
			g2.paint = GradientPaint(0f, 0f, graphColor.brighter(), 0f, height.toFloat(), graphColor.darker())
			g.fillPolygon(xPoints, yPoints, numPoints)
			g2.color = graphColor.darker()
			g2.stroke = BasicStroke(1f)
			g.drawPolyline(xPoints, yPoints, numPoints)
		}
	}

	/**
	 * Only the stored "balance" value maps to NORMAL; anything else, including a missing value,
	 * means CURRENT.
	 */
	private val String.asBalanceType: Account.BalanceType
		get() = if (this == PARAM_BALANCE_VAL) Account.BalanceType.NORMAL else Account.BalanceType.CURRENT

	private val Account.BalanceType.netWorthBalanceSetting: String
		get() = when (this) {
			Account.BalanceType.NORMAL -> PARAM_BALANCE_VAL
			else -> PARAM_CURRENT_VAL
		}

	/**
	 * Defaults (last 365 days, CURRENT) are set before reading, so they remain when the book has
	 * no local storage or a stored key no longer matches an option.
	 */
	private fun loadNetworthSettings(book: AccountBook) {
		val defaultDateRange = DateRangeOption.DR_LAST_365_DAYS
		selectedDateRangeOption = defaultDateRange
		selectedBalanceType = Account.BalanceType.CURRENT
		val storage = book.localStorage ?: return
		// The subset record is cached so saveNetworthSettings updates the same record instead of
		// building a new one.
		val subset = storage.getSubset(PARAM_KEY).also { networthSettings = it }
		selectedDateRangeOption = DateRangeOption.fromKey(subset.getString(PARAM_DATERANGE)) ?: defaultDateRange
		val balanceType = subset.getString(PARAM_BALANCETYPE) ?: "<notset>"
		selectedBalanceType = balanceType.asBalanceType
		selectedIgnoreAcctNetworthFlags = subset.getBoolean(PARAM_IGNOREACCTNWFLAGS, false)
	}

	/**
	 * Without local storage nothing is saved, and the settings last only as long as this item.
	 */
	private fun saveNetworthSettings(book: AccountBook) {
		val storage = book.localStorage ?: return
		val networthSettings = this.networthSettings ?: SyncRecord().also { this.networthSettings = it }
		this.selectedDateRangeOption?.let { networthSettings.put(PARAM_DATERANGE, it.resourceKey) }
		this.selectedBalanceType?.let { networthSettings.put(PARAM_BALANCETYPE, it.netWorthBalanceSetting) }
		networthSettings.put(PARAM_IGNOREACCTNWFLAGS, SyncRecord.stringValueFor(selectedIgnoreAcctNetworthFlags))
		storage.put(PARAM_KEY, networthSettings)
		// Show decimals is stored at the top level, beside the PARAM_KEY record, matching where
		// the init block reads it.
		storage.put(PARAM_SHOW_DECIMALS, showDecimals)
		storage.save()

	}
}
