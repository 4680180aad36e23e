/*
 * Builds a modal Swing dialog with two tables. The upper table lists forecastable accounts; the
 * lower table lists the markers of the selected account, with Add and Remove buttons beside it.
 * Selecting an account loads its markers from AccountHelper into the marker model. The marker
 * model hands its row list back through a callback, and the dialog writes that list to the
 * selected account through updateAccountMarkers. Button enablement is recomputed from both tables'
 * selections whenever a selection changes and after each removal.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker

import com.zaltaria.pelnovia.model.Account
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridLayout
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTable

/**
 * The constructor builds the whole window, so a caller only needs show and close.
 */
class AccountOptionsDialog(val owner: JFrame, val accountHelper: AccountHelper) {

    private val accountsTable: JTable
    private val accountMarkerTable: JTable
    private val accountOptionsTableModel: AccountOptionsTableModel
    private val accountMarkerTableModel: AccountMarkerTableModel
    private val dialog: JDialog
    private val addMarkerButton: JButton
    private val removeMarkerButton: JButton

    init {
        accountsTable = JTable()
        accountMarkerTable = JTable()
        accountOptionsTableModel = AccountOptionsTableModel()
        // The model calls this lambda with its full row list. onMarkersChanged writes that list to
        // whichever account is selected at the moment of the call.
        accountMarkerTableModel = AccountMarkerTableModel { rows ->
            onMarkersChanged(rows)
        }
        // The second argument makes the dialog modal, blocking input to the owner frame while the
        // dialog is open.
        dialog = JDialog(owner, true)
        addMarkerButton = initAddMarkerButton()
        removeMarkerButton = initRemoveMarkerButton()

        dialog.title = "Foresight - Account Options"
        dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        dialog.isResizable = true
        // Rows are loaded into the model before initAccountsTable attaches the model to the table
        // and configures its columns.
        accountOptionsTableModel.setRows(accountHelper.getForecastableAccounts())
        // Nothing is selected yet at this point, so both Add and Remove start disabled.
        updateButtons()
        initAccountsTable()

        dialog.add(createCentrePanel(), BorderLayout.CENTER)
        dialog.add(createBottomPanel(), BorderLayout.SOUTH)
        dialog.pack()
        dialog.setLocationRelativeTo(owner)
    }

    private fun initAddMarkerButton(): JButton {
        val button = JButton()
        button.action = object : AbstractAction("Add") {
            private val serialVersionUID = 6955252273449330072L

            override fun actionPerformed(e: ActionEvent) {
                onAddMarkerActionPerformed()
            }
        }
        return button
    }

    private fun onAddMarkerActionPerformed() {
        // With no account row selected there is no account to attach the marker to, so the click
        // does nothing.
        val account = getSelectedAccount() ?: return
        val markerInfo = AccountMarkerInfo()
        markerInfo.name = "New marker"
        markerInfo.accountUUID = account.uuid
        // The marker is registered with the helper first, then appended to the visible model so
        // the table shows it.
        accountHelper.addMarkerToAccount(markerInfo, account)
        accountMarkerTableModel.addMarker(markerInfo)
    }

    private fun initRemoveMarkerButton(): JButton {
        val button = JButton()
        button.action = object : AbstractAction("Remove") {
            private val serialVersionUID = 6955252273449330072L

            override fun actionPerformed(e: ActionEvent) {
                onRemoveMarkerActionPerformed()
            }
        }
        return button
    }

    private fun onRemoveMarkerActionPerformed() {
        // Get selected rows
        val selectedRows = accountMarkerTable.selectedRows
        // Tell the model to remove them
        accountMarkerTableModel.removeRows(selectedRows)
        // Removing rows can leave the marker table with no selection, so Remove is re-enabled only
        // if something is still selected.
        updateButtons()
    }

    private fun initAccountsTable() {
        accountsTable.preferredScrollableViewportSize = Dimension(600, 400)
        accountsTable.model = accountOptionsTableModel
        accountOptionsTableModel.configureColumns(accountsTable)
        // Events with valueIsAdjusting set are skipped, so dragging across rows reloads the
        // markers once, when the selection settles, rather than for every intermediate row.
        accountsTable.selectionModel.addListSelectionListener { event ->
            if (!event.valueIsAdjusting) {
                onAccountSelected()
            }
        }
    }

    private fun createCentrePanel(): JSplitPane {
        val splitPane = JSplitPane(
            JSplitPane.VERTICAL_SPLIT,
            createAccountsTable(),
            createMarkersPanel()
        )
        // A weight of 1.0 gives all extra height to the accounts panel on resize; the markers
        // panel keeps its preferred size.
        splitPane.resizeWeight = 1.0
        return splitPane
    }

    private fun createMarkersPanel(): JPanel {
        val outerPanel = JPanel(BorderLayout())
        outerPanel.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        outerPanel.add(JLabel("Markers"), BorderLayout.NORTH)

        val innerPanel = JPanel(BorderLayout())
        innerPanel.add(createAccountMarkersTable(), BorderLayout.CENTER)
        // The grid has three rows but holds only two buttons. Each button therefore takes a third
        // of the column height instead of stretching to half.
        val buttonPanel = JPanel(GridLayout(3, 1, 0, 5))
        buttonPanel.add(addMarkerButton)
        buttonPanel.add(removeMarkerButton)
        innerPanel.add(buttonPanel, BorderLayout.EAST)
        outerPanel.add(innerPanel, BorderLayout.CENTER)
        return outerPanel
    }

    private fun createAccountsTable(): JPanel {
        val panel = JPanel(BorderLayout())
        panel.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)
        val accountsTableScroll = JScrollPane(accountsTable)
        panel.add(JLabel("Accounts"), BorderLayout.NORTH)
        panel.add(accountsTableScroll, BorderLayout.CENTER)
        return panel
    }

    private fun createAccountMarkersTable(): JScrollPane {
        accountMarkerTable.preferredScrollableViewportSize = Dimension(350, 80)
        accountMarkerTable.model = accountMarkerTableModel
        accountMarkerTableModel.configureColumns(accountMarkerTable)
        // This listener has no valueIsAdjusting filter, because recomputing button state on every
        // event is cheap.
        accountMarkerTable.selectionModel.addListSelectionListener { updateButtons() }
        return JScrollPane(accountMarkerTable)
    }

    private fun createBottomPanel(): JPanel {
        return createButtonPanel()
    }

    private fun createButtonPanel(): JPanel {
        val closeAction = object : AbstractAction("Close") {
            private val serialVersionUID = -2105700358399101940L

            override fun actionPerformed(e: ActionEvent) {
                dialog.dispose()
            }
        }
        // Escape closes the dialog
        UiComponentUtils.bindCloseActionToEscForPane(closeAction, dialog.layeredPane)
        val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT))
        buttonPanel.border = BorderFactory.createEmptyBorder(5, 0, 5, 5)
        return buttonPanel
    }

    private fun onAccountSelected() {
        val selectedRow = accountsTable.selectedRow
        // A selectedRow of -1 means no account is selected. The marker table is then emptied
        // instead of showing a stale list.
        if (selectedRow != -1) {
            val account = accountOptionsTableModel.getAccountAtRow(selectedRow)
            // getAccountAtRow returns a nullable Account. The non-null assertion throws if the
            // model has no account for a valid row index.
            val markers = accountHelper.getMarkersForAccount(account!!)
            accountMarkerTableModel.setRows(markers)
        } else {
            accountMarkerTableModel.clear()
        }
        updateButtons()
    }

    fun close() { dialog.dispose() }

    fun show() {
        dialog.isVisible = true
        val accounts = accountHelper.getForecastableAccounts()
        accountOptionsTableModel.setRows(accounts)
    }

    private fun updateButtons() {
        // Add needs exactly the account table's lead selection, and selectedRow is -1 when nothing
        // is chosen.
        val isRowSelected = accountsTable.selectedRow != -1
        addMarkerButton.isEnabled = isRowSelected

        // Remove is enabled for one or more selected markers, since removeRows accepts every
        // selected index at once.
        val isMarkerRowSelected = accountMarkerTable.selectedRowCount != 0
        removeMarkerButton.isEnabled = isMarkerRowSelected
    }

    private fun onMarkersChanged(rows: List<AccountMarkerInfo>) {
        val account = getSelectedAccount()
        // When no account is selected, the changed rows are not written anywhere.
        if (account != null) {
            accountHelper.updateAccountMarkers(account, rows)
        }
    }

    private fun getSelectedAccount(): Account? {
        val selectedRow = accountsTable.selectedRow
        // Any negative index, not only -1, is treated as no selection and yields null.
        return if (selectedRow < 0) null else accountOptionsTableModel.getAccountAtRow(selectedRow)
    }
}
