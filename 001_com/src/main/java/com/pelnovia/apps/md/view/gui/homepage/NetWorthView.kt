/*
 * Shows the book's net worth in a home-page widget with an options button beside it. The outer
 * class builds one ViewPanel on demand, and setActive attaches or detaches that panel as an
 * account and currency listener. Listener events and option changes call refresh, which queues a
 * calculation on a one-thread IO dispatcher. Each calculation waits half a second, reloads the
 * options from the book's local storage, totals with NetWorthCalculator, then posts the formatted
 * amount back to the Swing event thread.
 */
package com.pelnovia.apps.md.view.gui.homepage

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountListener
import com.zaltaria.pelnovia.model.CurrencyListener
import com.zaltaria.pelnovia.model.CurrencyTable
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.NetWorthCalculator
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppTimer
import com.pelnovia.apps.md.controller.CountingTaskDispatcher
import com.pelnovia.apps.md.view.HomePageView
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.awt.GridC

import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.util.Objects

import javax.swing.JButton
import javax.swing.JCheckBoxMenuItem
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NetWorthView(protected var mdGUI: PelnoviaGUI?) : HomePageView {
    private var view: ViewPanel? = null
    private var active = false
    private var dec: Char = '.'
    private var selectedBalanceType: Account.BalanceType? = null
    private var selectedIgnoreAcctNetworthFlags = false
    private var networthSettings: SyncRecord? = null

    /**
     * Prefix of the local-storage subset that holds this widget's options, under the two keys
     * below.
     */
    private val PARAM_KEY = "gui.networthview.options."
    private val PARAM_BALANCETYPE = "balancetype"
    private val PARAM_IGNOREACCTNWFLAGS = "ignoreacctnwflags"
    /**
     * Stored values for the balance type: "balance" means NORMAL and "current" means CURRENT.
     */
    private val PARAM_CURRENT_VAL = "current"
    private val PARAM_BALANCE_VAL = "balance"

    override fun getID() = ID

    override fun toString() = mdGUI!!.strings().net_worth

    /**
     * Returns the existing panel without locking; otherwise creates it under the lock, so
     * concurrent first callers share one panel.
     */
    override fun getGUIView(book: AccountBook): JComponent {
        view?.let { return it }
        return synchronized(this) { view ?: ViewPanel(book).also { view = it } }
    }

    override fun setActive(active: Boolean) {
        // The flag is stored before touching the panel because ViewPanel's init reads it and
        // attaches itself when the panel is created while already active.
        this.active = active
        view?.also { if (active) it.activate() else it.deactivate() }
    }

    override fun refresh() {
        view?.refresh()
    }

    /**
     * Detaches the panel and drops it, so the next getGUIView builds a fresh one for the book
     * passed then.
     */
    @Synchronized
    override fun reset() {
        setActive(false)
        view = null
    }

    // private View class
    private inner class ViewPanel(private val book: AccountBook) : JPanel(GridBagLayout()), AccountListener, CurrencyListener {
        /**
         * Registers before refreshing, so the recalculation picks up changes made while the panel
         * was detached.
         */
        fun activate() {
            book.addAccountListener(this)
            book.currencies.addCurrencyListener(this)
            refresh()
        }

        fun deactivate() {
            book.removeAccountListener(this)
            book.currencies.removeCurrencyListener(this)
        }

        private val netWorthRow: AccountRow
        private val optionsButton: JButton
        var baseCurr: CurrencyType? = null
        private var calculationCount = 0
        /**
         * limitedParallelism(1) lets only one calculation run at a time, so the shared fields
         * written during a calculation are never touched by two calculations at once.
         */
        private val calculationQueue = CountingTaskDispatcher(Dispatchers.IO.limitedParallelism(1))
        private val calculationScope = CoroutineScope(calculationQueue)

        init {
            border = PelnoviaLAF.homePageBorder
            isOpaque = false

            // The decimal character is read once per panel; a later preference change shows only
            // after reset builds a new panel.
            dec = mdGUI!!.getMain().preferences.decimalChar

            // create the options selector button
            optionsButton = PelnoviaLAF.makePlainButton(
                MDAction.make(mdGUI!!.images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", mdGUI!!.colors.defaultTextForeground)).callback { showOptionsPopup() })
            PelnoviaLAF.addHoverBorder(optionsButton)

            netWorthRow =
                AccountRow(
                    mdGUI,
                    mdGUI!!.strings().net_worth,
                    0,
                    "",
                    " ",
                    0,
                    REPORT_URL,
                    null,
                    object : MDAction(mdGUI, null) {
                        override fun actionPerformed(evt: ActionEvent) {
                            mdGUI.main.showURL(REPORT_URL)
                        }
                    })

            add(optionsButton, GridC.getc(0, 0).wy(1f).fillboth().insets(0, 4, 0, 0))
            add(netWorthRow, GridC.getc(1, 0).wx(1f).fillboth().insets(0, 0, 6, 14))

            // Covers the case where the panel is built after setActive(true) was already called.
            if (active) {
                activate()
            }
        }

        override fun accountBalanceChanged(account: Account?) {
            refresh()
        }

        override fun accountModified(account: Account?) {
            refresh()
        }

        override fun accountDeleted(parentAccount: Account?, deletedAccount: Account?) {
        }

        override fun accountAdded(parentAccount: Account?, newAccount: Account?) {
        }

        fun refresh() {
            // A suppressed refresh queues nothing, so a later refresh is needed to show the
            // changes.
            if (mdGUI!!.suspendRefreshes) {
                return
            }
            recalcNeeded()
        }

        /**
         * Kick off a calculation. If more than one are requested before this finishes, we only kick one more off
         *
         */
        private fun recalcNeeded() {
            // If the dispatcher already reports more than one pending task, no new one is
            // launched. A task still waiting re-reads the book and the settings when it runs, so
            // it still reflects the change that triggered the skipped request.
            if (calculationQueue.getPendingTaskCount() > 1) return
            calculationScope.launch {
                doAsyncCalculation()
            }
        }

        fun doAsyncCalculation() {
            // This only logs a warning; the calculation still runs, including the half-second
            // sleep below.
            if (SwingUtilities.isEventDispatchThread()) AppDebug.ALL.log("NetWorthView:networthCalculation::run() - warning: shouldn't run calculations on UI thread")
            // add a 1/2 second wait to buffer any rapid fire changes
            Thread.sleep(500)

            // The counter gives each run a distinct timer name such as "NWView:0", then
            // "NWView:1".
            var timer: AppTimer = AppTimer("NWView:${calculationCount++}", NetWorthCalculator.LOG)
            timer.log("Starting calculation")
            // The base currency is read fresh on each run; the !! below throws if the table has
            // none.
            baseCurr = book.currencies.baseType
            loadNetWorthSettings(book)
            val calc = NetWorthCalculator(book, baseCurr!!)
            // Non-null here because loadNetWorthSettings has just assigned it.
            calc.balanceType = selectedBalanceType!!
            calc.ignoreAccountSpecificNetWorthFlags = selectedIgnoreAcctNetworthFlags
            val netWorth = Objects.requireNonNull(calc.calculateTotal())

            // Debug only: recomputes all four combinations of balance type and flag mode, marking
            // the combination that matches the chosen options. This changes calc's settings, but
            // the displayed netWorth was already captured.
            if (NetWorthCalculator.LOG.isEnabled) {
                NetWorthCalculator.LOG.log(">>>> Summary Screen - Net Worth Widget (debugging):")
                for (bt in listOf(Account.BalanceType.CURRENT, Account.BalanceType.NORMAL)) {
                    for (ignoreAcctNetworthFlags in listOf(true, false)) {
                        val isDefault =
                            bt == selectedBalanceType && ignoreAcctNetworthFlags == selectedIgnoreAcctNetworthFlags
                        calc.balanceType = bt
                        calc.ignoreAccountSpecificNetWorthFlags = ignoreAcctNetworthFlags
                        calc.calculateTotal(isDefault)
                    }
                }
            }
            timer.log("finished calculating")
            // Swing components are updated on the event thread; a negative amount switches the row
            // to the negative-balance colour.
            SwingUtilities.invokeLater {
                netWorthRow.setRightText(baseCurr!!.formatFancy(netWorth.amount, dec))
                netWorthRow.foreground = if (netWorth.amount < 0)
                    mdGUI!!.colors.negativeBalFG
                else
                    mdGUI!!.colors.defaultTextForeground
                repaint()
            }
        }

        override fun currencyTableModified(table: CurrencyTable?) {
            refresh()
        }

        fun showOptionsPopup() {
            mdGUI?.let { gui ->
                val popupMenu = JPopupMenu()

                // The item is checked when the balance type is NORMAL, so including future
                // transactions corresponds to NORMAL.
                var action = MDAction.make(gui.strings.include_future_txns).selected(selectedBalanceType == Account.BalanceType.NORMAL)
                var jcb = JCheckBoxMenuItem(action.callback {
                    // Toggles between CURRENT and NORMAL; a null value becomes CURRENT. The choice
                    // is saved before refreshing because the calculation reloads it from storage.
                    selectedBalanceType = if (selectedBalanceType == Account.BalanceType.CURRENT) Account.BalanceType.NORMAL else Account.BalanceType.CURRENT
                    saveNetWorthSettings(book)
                    refresh()
                })
                // Keeps the popup open after a click, so both options can be toggled in one visit.
                jcb.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true)
                popupMenu.add(jcb)

                action = MDAction.make(gui.strings.ignore_acct_spec_nw_incl_setting).selected(selectedIgnoreAcctNetworthFlags)
                jcb = JCheckBoxMenuItem(action.callback {
                    // Saved and recalculated in the same order as the item above, since the
                    // calculation reads the value back from storage.
                    selectedIgnoreAcctNetworthFlags = !selectedIgnoreAcctNetworthFlags
                    saveNetWorthSettings(book)
                    refresh()
                })
                jcb.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", true)
                popupMenu.add(jcb)

                popupMenu.show(optionsButton, 0, optionsButton.height)
            }
        }

        /**
         * Any value other than "balance" maps to CURRENT, including the "<notset>" fallback used
         * when the key is absent.
         */
        private fun getAsBalanceType(value: String): Account.BalanceType {
            return if (value == PARAM_BALANCE_VAL)
                Account.BalanceType.NORMAL
            else Account.BalanceType.CURRENT
        }

        private fun getNetWorthBalanceSetting(balanceType: Account.BalanceType): String {
            return if (balanceType == Account.BalanceType.NORMAL) PARAM_BALANCE_VAL else PARAM_CURRENT_VAL
        }

        private fun loadNetWorthSettings(book: AccountBook) {
            val storage = book.localStorage!!
            networthSettings = storage.getSubset(PARAM_KEY)
            // With no stored balance type, the key yields null, which falls back to "<notset>" and
            // so to CURRENT. The ignore flag defaults to false.
            selectedBalanceType = getAsBalanceType(networthSettings!!.getString(PARAM_BALANCETYPE) ?: "<notset>")
            selectedIgnoreAcctNetworthFlags = networthSettings!!.getBoolean(
                PARAM_IGNOREACCTNWFLAGS,
                false
            )
        }

        private fun saveNetWorthSettings(book: AccountBook) {
            val storage = book.localStorage!!
            // Reuses the subset read by the last load so any other keys in it are kept; a new
            // record is created only when nothing has been loaded yet.
            networthSettings = networthSettings ?: SyncRecord()
            if (selectedBalanceType != null) {
                networthSettings!!.put(
                    PARAM_BALANCETYPE,
                    getNetWorthBalanceSetting(selectedBalanceType!!)
                )
            }
            networthSettings!!.put(
                PARAM_IGNOREACCTNWFLAGS,
                SyncRecord.stringValueFor(
                    selectedIgnoreAcctNetworthFlags
                )
            )
            // Writes the whole subset back under the prefix and saves at once, so the next
            // calculation's load sees the new choice.
            storage.put(PARAM_KEY, networthSettings)
            storage.save()
        }
    }

    companion object {
        /**
         * Value returned by getID to identify this view.
         */
        const val ID = "internal.networth"
        private const val REPORT_URL = "pelnovia:showreport:networthrpt"
    }
}
