/*
 * Shows a dialog that lists the securities of a currency table and lets the user add, edit, delete
 * and filter them through buttons, keys and a popup menu. The list reads through CurrencyModel,
 * which consults the inner SecurityViewFilter. Typing in the search field or picking a popup
 * option changes that filter and then resynchronizes the model. Selection decides whether the
 * delete action is enabled. A deletion that passes its checks, or an opened history window, sets
 * isDirty, so goneAway sends a table-modified notice only when the table may have changed.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencySearch
import com.zaltaria.pelnovia.model.CurrencyTable
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.Legacy
import com.zaltaria.util.AppDebug
import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getNullIfBlank
import com.pelnovia.apps.md.controller.Main
import com.pelnovia.apps.md.view.resources.Resources
import com.pelnovia.awt.GridC

import java.awt.Component
import java.awt.Dimension
import java.awt.Frame
import java.awt.GridBagLayout
import java.awt.Point
import java.awt.event.KeyEvent
import java.util.Locale

import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JRadioButtonMenuItem
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener

/**
 * The Security List window. This window allows the user to add,
 * edit and remove security objects.
 * @param parent must not be null
 * @param currencyTable the currency table holding the securities
 * @param resources localization resources for UI
 * @param main Main class
 * @param mdGUI PelnoviaUI object for the UI
 */
class EditSecuritiesWindow(
    parent: Frame,
    currencyTable: CurrencyTable,
    resources:Resources,
    main: Main,
    mdGUI: PelnoviaGUI
) : SecondaryDialog(mdGUI, parent, resources.strings().edit_securities_win_title, false), ContextPopupable {
    /**
     * Single-selection list whose contents come from currencyModel, so it shows only securities
     * that securityFilter accepts.
     */
    private val currencyList: JList<CurrencyType>
    private val currencyModel: CurrencyModel
    private val main: Main
    private val contextMenuButton: JButton
    private val delAction: MDAction
    private val newAction: MDAction
    private val currencyTable: CurrencyTable
    private val resources: Resources
    private val searchField : JTextField
    /**
     * The same instance is handed to currencyModel as its CurrencySearch and changed by the popup
     * menu and search field. Its changes appear in the list only after refreshList calls
     * resynchronize.
     */
    private val securityFilter  = SecurityViewFilter()
    private val _parent: Frame
    /**
     * Set by edits and deletions and read once in goneAway, so listeners of the table are told at
     * most once per dialog rather than once per change.
     */
    private var isDirty: Boolean

    init {
        _parent = parent
        this.currencyTable = currencyTable
        this.resources = resources
        this.main = main
        this.mdGUI = mdGUI

        var initialWidth = 0
        searchField = PelnoviaLAF.makeSearchField(mdGUI, strings.sec_quick_search_placeholder)
        // All three document callbacks refresh the list, so inserting text, deleting text and
        // attribute changes each reapply the search.
        searchField.getDocument().addDocumentListener(object: DocumentListener {
            override fun insertUpdate(e: DocumentEvent?) {
                refreshList()
            }
            override fun removeUpdate(e: DocumentEvent?) {
                refreshList()
            }
            override fun changedUpdate(e: DocumentEvent?) {
                refreshList()
            }
        })

        isDirty = false

        val p = JPanel(GridBagLayout())
        val colors = mdGUI.colors

        val contextMenuAction = MDAction.make()
            .icon("/com/pelnovia/apps/md/view/gui/glyphs/context_menu_icon.png",colors.defaultTextForeground)
            .callback { showPopupMenu() }
        val action = MDAction.make().icon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png", colors.defaultTextForeground).callback { delButtonPressed() }
        delAction = action
        newAction = MDAction.make().icon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png", colors.defaultTextForeground).callback { newButtonPressed() }
        // Registered under the same key that the Enter binding below uses, so Enter and this
        // action run the same edit path.
        val editAction: MDAction = MDAction.makeKeyedAction(mdGUI,null,"edit_security") { editButtonPressed() }

        val currencySearch: CurrencySearch = securityFilter
        currencyModel = CurrencyModel(currencyTable, currencySearch)
        val currencyList = JList<CurrencyType>(currencyModel)
        this.currencyList = currencyList
        currencyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        // The renderer gets the table's book, since the cells draw per-security data beyond the
        // currency object itself.
        currencyList.setCellRenderer(SecurityRenderer(mdGUI, currencyTable.book))
        contextMenuButton = PelnoviaLAF.makeButtonBarButton(contextMenuAction as AbstractAction)
        p.add(JScrollPane(currencyList), GridC.getc(0, 1).wxy(1f, 1f).fillboth())
        run {
            // set the size of the JFrame
            initialWidth = 300
            val window_height = 250
            // The rigid area shares grid cell (0,1) with the scroll pane, so that cell is at least
            // 300 by 250 pixels when the dialog is packed.
            p.add(Box.createRigidArea(Dimension(initialWidth, window_height)), GridC.getc(0, 1))
        }
        run {
            val buttonPanel = JPanel(GridBagLayout())
            buttonPanel.setOpaque(false)
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 6, 6))
            buttonPanel.add(contextMenuButton, GridC.getc(0, 0).fillboth())
            buttonPanel.add(PelnoviaLAF.makeButtonBarButton(newAction as AbstractAction), GridC.getc(1, 0).fillboth())
            buttonPanel.add(PelnoviaLAF.makeButtonBarButton(delAction as AbstractAction), GridC.getc(2, 0).fillboth())
            // Column 3 is left empty. The search field takes all spare width (wx 1) and sits 20
            // pixels to the right of the buttons.
            buttonPanel.add(searchField, GridC.getc(4, 0).wx(1.0f).leftInset(20).fillboth())
            p.add(buttonPanel, GridC.getc(0, 2).wx(1f).fillboth())
        }

        getContentPane().add(p)
        mdGUI.getActions().listenForPopupClicks(currencyList)
        // Every selection change re-evaluates whether delete is allowed.
        currencyList.addListSelectionListener(ListSelectionListener { e: ListSelectionEvent? -> selectionUpdated() })
        // Bindings go on the root pane with WHEN_IN_FOCUSED_WINDOW, so the shortcuts work wherever
        // focus is inside this dialog.
        val inputMap = this.rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        val actionMap = this.rootPane.getActionMap()

        // handle the BACKSPACE and DELETE keys being pressed in the window
        run {
            val DELETE_CMD = "delete_security"
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), DELETE_CMD)
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), DELETE_CMD)
            // Backspace and Delete both go to delAction, and Swing skips a disabled action, so the
            // keys do nothing while selectionUpdated keeps it disabled.
            actionMap.put(DELETE_CMD, delAction)
        }
        // handle COMMAND+N
        run {
            val NEW_CMD = "new_security"
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK), NEW_CMD)
            actionMap.put(NEW_CMD, newAction)
        }
        // handle the RETURN key being pressed in the window
        run {
            val EDIT_CMD = "edit_security"
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), EDIT_CMD)
            actionMap.put(EDIT_CMD, editAction)
        }
        // handle the Command+F keystroke
        run {
            val FIND_CMD = "begin_find"
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, PelnoviaGUI.ACCELERATOR_MASK), FIND_CMD)
            // Command+F moves focus to the search field without changing its text.
            actionMap.put(FIND_CMD, MDAction.make().callback { searchField.requestFocusInWindow() })
        }
        try {
            this.pack()
        } catch (e: Exception) {
        }

        this.setEscapeKeyCancels(false)

        // initialize the size
        setRememberSizeLocationKeys("security_list_size", "security_list_loc", getPreferredSize())
    }

    /**
     * The row under the click is selected before it is returned, so the menu acts on what the user
     * sees highlighted. The result is a one-item list when a security is under the point, or null
     * for any other source component or an empty spot.
     */
    override fun getContextMenuTargets(source: Component, atPoint: Point): List<Any>? {
        var targets: List<Any>? = null
        if (source===currencyList) {
            val security = currencyList.getModel().getElementAt(currencyList.locationToIndex(atPoint))
            currencyList.setSelectedValue(security, false)
            if (security != null) {
                targets = listOf(security)
            }
        }
        return targets
    }

    /**
     * The clicked row is selected first because editButtonPressed works on the current selection,
     * not on the point.
     */
    override fun doubleClicked(source: Component, atPoint: Point) {
        val item = currencyList.getModel().getElementAt(currencyList.locationToIndex(atPoint))
        currencyList.setSelectedValue(item, false)
        editButtonPressed()
    }

    /**
     * Delete is enabled only for a real selection that is not the table's base type. For example,
     * an empty selection or the base currency disables it.
     */
    private fun selectionUpdated() {
        val curr = getSelectedCurrency()
        delAction.setEnabled(curr != null && currencyTable.baseType !== curr)
    }

    /**
     * disposal method; notifies listeners if the currency table was modified
     * and releases the list model
     */
    override fun goneAway() {
        // isDirty is true only if a history window was opened or a deletion got past its checks.
        if (this.isDirty) {
            currencyTable.fireCurrencyTableModified()
        }
        currencyModel.goneAway()
    }

    /**
     * Beeps and returns when nothing is selected. The base type gets the info dialog, and every
     * other security gets its history window.
     */
    private fun editButtonPressed() {
        val curr = getSelectedCurrency()
        if (curr == null) {
            this.toolkit.beep()
            return
        }
        // The info-panel path is taken when mdGUI is null or the selection is its table's base
        // type. Every other security opens CurrHistoryWindow instead.
        if (this.mdGUI == null || curr === curr.table.baseType) {
            // open an edit window for the current currency type
            val cip = CurrInfoPanel(this.main, curr)
            if (GenericDialog.ANSWER_CANCEL == GenericDialog.showDialog(
                    resources.strings().sec_edit_security, cip as JComponent, GenericDialog.QUESTION_OK_CANCEL, this as Component, this.resources)
            ) {
                return;  // bail out
            }
            // Changes in the panel reach the currency only after OK. Cancel leaves it untouched.
            cip.saveCurrency()
        } else {
            val chw = CurrHistoryWindow(this.currencyTable, curr, this.mdGUI, _parent)
            // Marked dirty before the window is shown, because changes made in that non-modal
            // window are not tracked here.
            this.isDirty = true
            chw.setVisible(true)
        }
    }

    /**
     * Builds a SECURITY-type currency in this table, stamped with today's stripped date int, and
     * shows it in the info dialog. Only after OK is it saved and selected.
     */
    private fun newButtonPressed() {
        // create a new currency object that we intend to edit
        var curr = Legacy.makeCurrencyType(
            -1,
            "",
            "",
            1.0,
            5,
            "",
            "",
            "",
            DateUtil.getStrippedDateInt(),
            CurrencyType.Type.SECURITY,
            this.currencyTable
        )

        // display the window
        val cip = CurrInfoPanel(this.main, curr)
        if (GenericDialog.ANSWER_CANCEL == GenericDialog.showDialog(
                resources.strings().new_sec_win, cip as JComponent, GenericDialog.QUESTION_OK_CANCEL, this as Component, resources)
        ) {
            return;  // bail out
        }
        // save changes
        cip.saveCurrency()
        // The second argument scrolls the list so the newly saved security is visible. If the
        // filter hides it, nothing becomes selected.
        currencyList.setSelectedValue(curr, true)
    }

    fun getSelectedCurrency(): CurrencyType? {
        return currencyList.getSelectedValue()
    }

    /**
     * Builds a fresh menu on each press with two radio groups, one for active state and one for
     * balance. Each item is pre-checked from the current filter, so the menu always reflects the
     * filter's present state.
     */
    private fun showPopupMenu() {
        val popupMenu = JPopupMenu()
        val activeGroup = ButtonGroup()
        for (option in ActiveOption.entries) {
            val listener = MDAction.make(option.getMenuString(strings))
                .selected(option===securityFilter.getActiveFilter())
                .callback {
                    // The filter changes first and the list refreshes after it, because the model
                    // reads the filter while resynchronizing.
                    securityFilter.setActiveFilter(option)
                    refreshList()
                }
            val radioMenuItem = JRadioButtonMenuItem(listener)
            // Keeps the menu open after a click, so both groups can be changed in one visit.
            radioMenuItem.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick",true)
            activeGroup.add(radioMenuItem)
            popupMenu.add(radioMenuItem)
        }
        popupMenu.addSeparator()
        val zeroGroup = ButtonGroup()
        for (option in BalanceOption.entries) {
            val listener = MDAction.make(option.getMenuString(strings))
                .selected(option===securityFilter.getBalanceFilter())
                .callback {
                    securityFilter.setBalanceFilter(option)
                    refreshList()
                }
            val radioMenuItem = JRadioButtonMenuItem(listener)
            radioMenuItem.putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick",true)
            zeroGroup.add(radioMenuItem)
            popupMenu.add(radioMenuItem)
        }
        // Anchored at the button's bottom-left corner, so the menu drops down below it.
        popupMenu.show(contextMenuButton, 0, contextMenuButton.getSize().height)
    }

    /**
     * Asks for confirmation once, then checks each selected security on its own. Securities that
     * fail a check are reported and skipped rather than ending the loop.
     */
    private fun delButtonPressed() {
        // get the currency object
        val selected = currencyList.getSelectedValuesList()
        if (selected == null || selected.isEmpty()) {
            this.toolkit.beep()
            return
        }
        // prompt the user
        var confirmStr: String =
            if (selected.size == 1) strings.confirm_del_security else strings.confirm_del_securities
        // Only the first selected name fills the {security} slot. For example, a single selection
        // named "Sample Fund" puts that name into the singular prompt.
        confirmStr = StringUtils.replaceAll(confirmStr, "{security}", selected[0].getName())
        if (!mdGUI.askQuestion(this as Component, strings.confirm, confirmStr)) {
            // nope, but thanks for asking
            return
        }

        try {
            for (curr in selected) {
                // sanity check
                if (curr === currencyTable.baseType) {
                    JOptionPane.showMessageDialog(
                        null,
                        strings.cannot_remove_currency2,
                        strings.error,
                        JOptionPane.ERROR_MESSAGE
                    )
                    continue
                }
                // make sure this currency is not in use
                val currentAcct: Account? = main.getCurrentAccount()
                // The search starts from main's current account, so only accounts below it are
                // checked for use of this security.
                val whichAcct = whichAccountHasSecurity(currentAcct, curr)
                if (whichAcct != null) {
                    val pAcct = whichAcct.getParentAccount()
                    val pAcctName = pAcct?.getAccountName() ?: strings.unknown
                    JOptionPane.showMessageDialog(
                        null,
                        strings.cannot_remove_security + ":\n  " + curr.getName() + ":\n  " + resources.labelify(
                            strings.from_txn_primacct
                        ) + "'" + pAcctName + "'",
                        strings.error,
                        JOptionPane.ERROR_MESSAGE
                    )
                    continue
                }
                // go ahead and remove it
                this.isDirty = true
                if (curr.deleteItem()) {
                    AppDebug.ALL.log(String.format("Deleted Security: '%s'", curr))
                } else {
                    AppDebug.ALL.log(String.format("ERROR - could not delete Security: '%s'", curr))
                    this.toolkit.beep()
                }
            }
        } finally {
            // Runs even if a dialog or delete throws, so the list is redrawn to match the model.
            currencyList.validate()
            currencyList.repaint()
        }
    }

    /**
     * Depth-first, preorder search of acct's sub-accounts that returns the first one whose
     * currency is sec, or null. The starting account itself is not compared, and null children are
     * skipped. For example, if child A has no match but A's child A1 does, A1 is returned before
     * A's later siblings are looked at.
     */
    private fun whichAccountHasSecurity(acct: Account?, sec: CurrencyType): Account? {
        if (acct == null) return null
        val num = acct.getSubAccountCount()
        for (i in 0..<num) {
            val subAcct = acct.getSubAccount(i) ?: continue
            if (subAcct.getCurrencyType() === sec) {
                // Logs only the first account found, which is why the message warns there may be
                // more.
                logUsedSecurity(subAcct, sec)
                return subAcct
            } else {
                val found = whichAccountHasSecurity(subAcct, sec)
                if (found != null) return found
                else continue
            }
        }
        return null
    }

    private fun logUsedSecurity(acct: Account, sec: CurrencyType) {
        AppDebug.ALL.log(String.format("ALERT: Security: '%s' cannot be deleted as being used by Account: '%s' (there may be more)", sec, acct))
    }

    /**
     * Apply the current search text to the filter and reload the list.
     */
    private fun refreshList() {
        // The text is trimmed, so "  abc " searches for "abc". Resynchronizing makes the model run
        // matches again with the new filter.
        securityFilter.setSearchString(searchField.getText().trim())
        currencyModel.resynchronize()
    }

    /**
     * Active-state choices. matches treats a security with getHideInUI true as inactive.
     */
    enum class ActiveOption {
        onlyActive,
        onlyInactive,
        all;
        fun getMenuString(strings: MDStrings): String {
            return when(this) {
                onlyActive -> strings.filter_show_active
                onlyInactive -> strings.filter_show_inactive
                all -> strings.filter_show_all
            }
        }
    }

    /**
     * Balance choices, compared against the value that CurrencyUtil.getSecurityBalance computes
     * from the table's book.
     */
    enum class BalanceOption {
        onlyZero,
        onlyNonzero,
        all;
        fun getMenuString(strings: MDStrings) : String{
            return when (this) {
                onlyNonzero -> strings.filter_show_nonzero_bal
                onlyZero -> strings.filter_show_zero_bal
                all -> strings.filter_show_all
            }
        }
    }

    /**
     * Filters the security list by active state, balance and search text.
     */
    inner class SecurityViewFilter: CurrencySearch() {
        private var searchString:String = ""
        private var activeFilter = ActiveOption.all
        private var balanceFilter = BalanceOption.all

        fun getActiveFilter(): ActiveOption {
            return activeFilter
        }

        fun setActiveFilter(activeFilter: ActiveOption) {
            this.activeFilter = activeFilter
        }

        fun getBalanceFilter(): BalanceOption  {
            return balanceFilter
        }

        fun setBalanceFilter(balanceFilter: BalanceOption)  {
            this.balanceFilter = balanceFilter
        }

        fun getSearchString(): String {
            return searchString
        }

        fun setSearchString(s:String) {
            this.searchString = s
        }

        /**
         * Checks are run in order and the first failing one rejects. The order is null, then type
         * SECURITY, then active state, then balance, then search text.
         */
        override fun matches(curr: CurrencyType?): Boolean {
            if (curr == null) return false
            if (curr.getCurrencyType() != CurrencyType.Type.SECURITY) {
                return false
            }
            when(activeFilter) {
                ActiveOption.onlyActive -> {
                    if (curr.getHideInUI()) return false
                }
                ActiveOption.onlyInactive -> {
                    if (!curr.getHideInUI()) return false
                }
                ActiveOption.all -> {
                }
            }
            when(balanceFilter) {
                BalanceOption.onlyNonzero -> {
                    // The balance is computed again on every match while a balance filter is set.
                    // With "all", no balance is computed.
                    if (CurrencyUtil.getSecurityBalance(currencyTable.book, curr) == 0L) {
                        return false
                    }
                }
                BalanceOption.onlyZero -> {
                    if (CurrencyUtil.getSecurityBalance(currencyTable.book, curr) != 0L) {
                        return false
                    }
                }
                BalanceOption.all -> {
                }
            }
            // Matching is case-insensitive and uses substrings under Locale.ROOT. A security is
            // kept if its name or its ticker contains the text. For example, searching "smp"
            // rejects the name "Sample Fund" but keeps it through the ticker "SMPF".
            val search = searchString.getNullIfBlank()
            if (search!=null) {
                val lowercase = search.lowercase(Locale.ROOT)
                if (!curr.getName().lowercase(Locale.ROOT).contains(lowercase)) {
                    if (!curr.getTickerSymbol().lowercase(Locale.ROOT).contains(lowercase)) {
                        return false
                    }
                }
            }
            return true
        }

    }
}
