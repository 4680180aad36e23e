/*
 * Builds a modal dialog in which the user moves categories between an available list and a
 * selected list, both sorted by the same CategoryComparator. show() loads both lists and then
 * makes the dialog visible. Because the dialog is modal, show() blocks until the dialog closes.
 * The caller's OK and Apply actions can read getSelectedCategoryIds(). Close, Escape and the
 * window close button all dispose the dialog.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.categories

import com.zaltaria.pelnovia.model.Account
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.moneyforesight.account.CategoryComparator
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.ShuttleList
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils
import com.pelnovia.apps.md.view.gui.moneyforesight.util.SortedObservableList
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.util.stream.Collectors
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.border.EmptyBorder

class CategorySelectionDialog(
    val mdGUI: PelnoviaGUI,
    owner: JFrame,
    okAction: Action,
    applyAction: Action
) {

    private val comparator = CategoryComparator()
    /**
     * Both lists share one comparator, so an account keeps the same relative order whichever list
     * holds it.
     */
    private val availableCategories: SortedObservableList<Account> = SortedObservableList<Account>(comparator)
    private val selectedCategories: SortedObservableList<Account> = SortedObservableList<Account>(comparator)
    private val categoryShuttleList: ShuttleList<Account>
    private val dialog = JDialog(owner, true)

    init {
        // The shuttle list is given the two lists themselves, and getSelectedCategoryIds reads
        // selectedCategories directly. The result is therefore whatever that list holds when it is
        // called.
        categoryShuttleList = ShuttleList(
            "Add >",
            "Add except >>",
            "Add all >>",
            "< Remove",
            "<< Remove except",
            "<< Remove all",
            AccountTreeCellRenderer(mdGUI),
            availableCategories,
            selectedCategories
        )

        dialog.title = "Category Selector"
        // Disposing on close releases the window, and a disposed Swing window can be shown again
        // by a later show() call.
        dialog.defaultCloseOperation = JDialog.DISPOSE_ON_CLOSE
        dialog.preferredSize = Dimension(800, 800)
        dialog.isResizable = true

        // With no constraint, the panel goes to BorderLayout.CENTER, which is the default layout
        // of a JDialog content pane.
        dialog.add(createCentrePanel())
        dialog.add(createButtonPanel(okAction, applyAction), BorderLayout.SOUTH)

        // pack() sizes the dialog from the 800x800 preferred size before it is centred on the
        // owner.
        dialog.pack()
        dialog.setLocationRelativeTo(owner)
    }

    private fun createCentrePanel(): JComponent {
        val rtn = JPanel(BorderLayout())
        rtn.border = EmptyBorder(10, 10, 10, 10)
        rtn.add(categoryShuttleList.displayableComponent, BorderLayout.CENTER)
        return rtn
    }

    private fun createButtonPanel(okAction: Action, applyAction: Action): JPanel {
        val closeAction = MDAction.make("Close")
            .callback { dialog.dispose() }
        // Escape runs the same dispose callback; the Close action has no button of its own.
        UiComponentUtils.bindCloseActionToEscForPane(closeAction, dialog.layeredPane)

        // Widgets at the bottom
        val okButton = JButton(okAction)
        // Pressing Enter in the dialog fires the OK action.
        dialog.rootPane.defaultButton = okButton
        val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT))
        buttonPanel.add(okButton)
        buttonPanel.add(JButton(applyAction))
        buttonPanel.border = BorderFactory.createEmptyBorder(5, 0, 5, 5)
        return buttonPanel
    }

    fun show(
        availableCategories: List<Account?>?,
        selectedCategories: List<Account?>?
    ) {
        // Both lists are replaced rather than merged, so each call starts from the caller's
        // current lists.
        this.availableCategories.replaceAllWith(availableCategories)
        this.selectedCategories.replaceAllWith(selectedCategories)
        this.dialog.isVisible = true
    }

    fun getSelectedCategoryIds(): Set<String> {
        // Collecting to a set merges duplicate uuids; an empty selection gives an empty set.
        return selectedCategories.stream().map { a: Account -> a.uuid }
            .collect(Collectors.toSet())
    }

    fun dispose() {
        dialog.dispose()
    }
}
