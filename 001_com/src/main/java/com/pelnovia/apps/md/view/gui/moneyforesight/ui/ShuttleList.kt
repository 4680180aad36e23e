/*
 * Builds a Swing two-pane picker in which items move between a left "Available" list and a right
 * "Selected" list, each backed by a SortedObservableList. Each side wraps its data list in a
 * ShuttleListModel that also registers every list-data listener on the data list, so the JList and
 * ListListener hear about changes made to that data from anywhere. Buttons, double-clicks and
 * arrow keys all take the same path: remove items from one model, addAll them into the other, then
 * restore a selection near the old index. Selection listeners clear the other list when one list
 * gains a selection, and updateSelectionButtons enables or disables the move buttons. Callers
 * embed the result through displayableComponent.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.ui

import com.pelnovia.apps.md.view.gui.moneyforesight.util.SortedObservableList

import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.GridLayout
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.AbstractAction
import javax.swing.AbstractListModel
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ListCellRenderer
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener
import javax.swing.event.ListSelectionEvent
import javax.swing.event.ListSelectionListener

/**
 * The ShuttleList is a UI component that allows a user to select from 2 lists of items.
 * Items are shuttled from one list to another from left to right and
 * vice versa (thus the shuttle list).
 *
 * This class lays out 3 columns of buttons and shuttle list style list boxes.
 *
 * This component uses SortedObservableLists so that it can stay in sync
 * with the underlying data.  For example, if items get removed from the
 * left side of the ShuttleList, they can also be removed from the real data
 * and the UI will be updated automatically.
 */
class ShuttleList<LIST_ITEM>(
    leftToRightText: String,
    allExceptLeftToRightText: String?,
    allLeftToRightText:String,
    rightToLeftText:String,
    allExceptRightToLeftText: String?,
    allRightToLeftText: String,
    listCellRenderer: ListCellRenderer<LIST_ITEM>?,
    leftList: SortedObservableList<LIST_ITEM>,
    rightList: SortedObservableList<LIST_ITEM>)
{
    /**
     * Every change to the left side goes through this model, so the data list and the JList stay
     * in step.
     */
    private val leftListModel: ShuttleListModel<LIST_ITEM>
    private val leftJList: JList<*>

    private val rightListModel: ShuttleListModel<LIST_ITEM>
    private val rightJList: JList<*>

    /**
     * These button instances live for the whole component; createSelectionButtonPanel binds
     * actions to them and updateSelectionButtons toggles them.
     */
    private val allLeftToRightBtn: JButton
    private val selectedLeftToRightBtn: JButton
    private val selectedRightToLeftBtn: JButton
    private val allRightToLeftBtn: JButton

    private val allExceptRightToLeftBtn: JButton
    private val allExceptLeftToRightBtn: JButton

    private val mainPanel: JPanel

    /**
     * @param leftList       the list to initialize the left side with.
     * @param rightList      the list to initialize the right side with.
     *
     * (If you need to set the button text, use the other constructor.)
     */
    constructor(leftList: SortedObservableList<LIST_ITEM>,
                rightList: SortedObservableList<LIST_ITEM>)
           : this (">",
        null,
        ">>",
        "<",
        null,
        "<<",
        null,
        leftList,
        rightList)

    /**
     * Order matters here: the models must exist before the JLists are built on them, and all
     * buttons must exist before any listener can call updateSelectionButtons or
     * createSelectionButtonPanel assigns their actions.
     */
    init {
        this.leftListModel = ShuttleListModel(leftList)
        this.rightListModel = ShuttleListModel(rightList)

        this.allLeftToRightBtn = JButton()
        this.selectedLeftToRightBtn = JButton()
        this.selectedRightToLeftBtn = JButton()
        this.allRightToLeftBtn = JButton()
        this.allExceptRightToLeftBtn = JButton()
        this.allExceptLeftToRightBtn = JButton()
        this.mainPanel = JPanel(GridBagLayout())

        // Each side gets its own ListListener; through ShuttleListModel it is also registered on
        // the data list, so any change to either side recomputes button state.
        leftListModel.addListDataListener(ListListener())
        rightListModel.addListDataListener(ListListener())

        leftJList = initLeftList(listCellRenderer)
        rightJList = initRightList(listCellRenderer)

        val leftScrollPane = JScrollPane(leftJList)
        val rightScrollPane = JScrollPane(rightJList)

        // Both scroll panes share one 200x200 preferred size, and horizontal scrolling is turned
        // off, so wide cells cannot be scrolled sideways.
        val dim = Dimension(200, 200)
        leftScrollPane.preferredSize = dim
        leftScrollPane.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        rightScrollPane.preferredSize = dim
        rightScrollPane.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER

        val selectedLeftToRightAction: Action = SelectedLeftToRightAction(leftToRightText)
        val selectedRightToLeftAction: Action = SelectedRightToLeftAction(rightToLeftText)

        // An all-except action exists only when its text is supplied; a null text leaves the
        // action null, so createSelectionButtonPanel skips that button and uses one fewer grid
        // row.
        val allExceptLeftToRightAction: Action? =
            if (allExceptLeftToRightText != null) {
                AllExceptLeftToRightAction(allExceptLeftToRightText)
            }
            else {
               null
            }

        val allExceptRightToLeftAction: Action? =
            if (allExceptRightToLeftText != null) {
                AllExceptRightToLeftAction(allExceptRightToLeftText)
            }
            else {
               null
            }

        initKeyBindings(selectedLeftToRightAction, selectedRightToLeftAction)

        initSelectionListeners()

        val selectionButtonPanel = createSelectionButtonPanel(
            selectedLeftToRightAction,
            selectedRightToLeftAction,
            AllLeftToRightAction(allLeftToRightText),
            AllRightToLeftAction(allRightToLeftText),
            allExceptLeftToRightAction,
            allExceptRightToLeftAction)

        // One constraints object is reused for every add, so each setting carries over to later
        // adds until it is changed; that is why fill and the weights are reset before the button
        // panel is added.
        val gp = GridBagConstraints()

        gp.gridx = 1
        gp.gridy = 1
        mainPanel.add(JLabel("Available"), gp)

        gp.gridx = 3
        mainPanel.add(JLabel("Selected"), gp)

        // The two lists use fill BOTH and weight 1.0, so they split any extra space equally, while
        // the label row keeps the default weight of zero.
        gp.gridx = 1
        gp.gridy = 2
        gp.fill = GridBagConstraints.BOTH
        gp.weightx = 1.0
        gp.weighty = 1.0

        mainPanel.add(leftScrollPane, gp)

        gp.gridx = 2
        gp.gridy = 2
        // The button column has zero weight and no fill, so it keeps its preferred size between
        // the growing lists.
        gp.fill = GridBagConstraints.NONE
        gp.weightx = 0.0
        gp.weighty = 0.0

        mainPanel.add(selectionButtonPanel, gp)

        gp.gridx = 3
        gp.gridy = 2
        gp.fill = GridBagConstraints.BOTH
        gp.weightx = 1.0
        gp.weighty = 1.0

        mainPanel.add(rightScrollPane, gp)
    }

    /**
     * A double-click (clickCount == 2) moves the current left selection to the right, just like
     * the selected left-to-right button.
     */
    private fun initLeftList(listCellRenderer: ListCellRenderer<in LIST_ITEM>?): JList<LIST_ITEM> {
        val jList = JList(leftListModel)
        jList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(evt: MouseEvent) {
                if (evt.clickCount == 2) {
                    onSelectedLeftToRightActionPerformed()
                }
            }
        })
        // A null renderer keeps JList's default renderer.
        if (listCellRenderer != null) {
            jList.cellRenderer = listCellRenderer
        }
        return jList
    }

    private fun initRightList(listCellRenderer: ListCellRenderer<in LIST_ITEM>?): JList<*> {
        val jList = JList(rightListModel)
        jList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(evt: MouseEvent) {
                if (evt.clickCount == 2) {
                    onSelectedRightToLeftActionPerformed()
                }
            }
        })
        if (listCellRenderer != null) {
            jList.cellRenderer = listCellRenderer
        }
        return jList
    }

    /**
     * The bindings use WHEN_FOCUSED, so an arrow key moves items only from the list that has
     * focus; ctrl plus an arrow moves focus to the other list instead.
     */
    private fun initKeyBindings(selectedLeftToRightAction: Action, selectedRightToLeftAction: Action) {
        this.setKeyBinding(leftJList, KeyStroke.getKeyStroke("RIGHT"), "leftToRightAction", selectedLeftToRightAction)
        this.setKeyBinding(rightJList, KeyStroke.getKeyStroke("LEFT"), "rightToLeftAction", selectedRightToLeftAction)
        this.setKeyBinding(leftJList, KeyStroke.getKeyStroke("ctrl RIGHT"), "switchFocusRightAction", SwitchFocusRightAction())
        this.setKeyBinding(rightJList, KeyStroke.getKeyStroke("ctrl LEFT"), "switchFocusleftAction", SwitchFocusLeftAction())
    }

    /**
     * Selecting row 0 in the right list makes its selection listener clear the left selection; on
     * an empty list, JList ignores an index at or past the size.
     */
    private fun onSwitchFocusRightActionPerformed() {
        rightJList.requestFocus()
        rightJList.selectedIndex = 0
    }

    private fun onSwitchFocusLeftActionPerformed() {
        leftJList.requestFocus()
        leftJList.selectedIndex = 0
    }

    val displayableComponent: JComponent get() {
        return mainPanel
    }

    /**
     * The left list is emptied first and its snapshot then added to the right; where those items
     * appear depends on the right data list's sort order.
     */
    protected fun onAllLeftToRightActionPerformed() {
        val leftItems = removeAllLeftItems()
        rightListModel.addAll(leftItems)
    }

    /**
     * Nothing moves when nothing is selected (-1). selectedIndex is the smallest selected row;
     * after the move it is clamped to the new last row. Example: rows 2, 3 and 4 of six are moved,
     * so three rows remain and row 2 (formerly row 5) is selected.
     */
    protected fun onSelectedLeftToRightActionPerformed() {
        val idx = leftJList.selectedIndex
        if (idx == -1) {
            return
        }

        val selectedLeftItems = removeSelectedLeftItems()
        rightListModel.addAll(selectedLeftItems)

        // Keep a selection in the left list near the old position.
        setSelectedIndexOrLast(leftJList, idx)
    }

    protected fun onAllRightToLeftActionPerformed() {
        val leftItems = removeAllRightItems()
        leftListModel.addAll(leftItems)
    }

    protected fun onSelectedRightToLeftActionPerformed() {
        val idx = rightJList.selectedIndex
        if (idx == -1) {
            return
        }

        val selectedRightItems = removeSelectedRightItems()
        leftListModel.addAll(selectedRightItems)

        // Keep a selection in the right list near the old position.
        setSelectedIndexOrLast(rightJList, idx)
    }

    /**
     * Moves every unselected item and leaves the selected ones in place. Example: rows 3 and 5 of
     * six are selected, so two items stay; idx 3 exceeds the last row, 1, and row 1 is selected.
     * Unlike the four plain move actions, the all-except actions do not call
     * updateSelectionButtons themselves.
     */
    protected fun onAllExceptLeftToRightActionPerformed() {
        val idx = leftJList.selectedIndex
        if (idx == -1) {
            return
        }

        val unselectedItems = removeUnselectedLeftItems()
        rightListModel.addAll(unselectedItems)

        // Keep a selection in the left list near the old position.
        setSelectedIndexOrLast(leftJList, idx)
    }

    protected fun onAllExceptRightToLeftActionPerformed() {
        val idx = rightJList.selectedIndex
        if (idx == -1) {
            return
        }

        val unselectedRightItems = removeUnselectedRightItems()
        leftListModel.addAll(unselectedRightItems)

        // Keep a selection in the right list near the old position.
        setSelectedIndexOrLast(rightJList, idx)
    }

    protected val leftSelectedIndex get() = leftJList.selectedIndex

    protected fun setLeftSelectedIndex(selectedIndex: Int) {
     leftJList.selectedIndex = selectedIndex
    }

    protected val rightSelectedIndex get() = rightJList.selectedIndex

    protected fun setRightSelectedIndex(selectedIndex: Int) {
        rightJList.selectedIndex = selectedIndex
    }

    protected val leftSelectedIndices: IntArray get() = leftJList.selectedIndices

    protected val rightSelectedIndices: IntArray get() = rightJList.selectedIndices

    /**
     * JList returns selectedIndices in ascending order, and each removal shifts the later rows up
     * by one, so offset subtracts the count removed so far. Example: indices [1, 3, 4] become
     * removals at 1, 2 and 2. Items are returned in their old list order.
     */
    protected fun removeSelectedLeftItems(): List<LIST_ITEM> {
        val indices = leftJList.selectedIndices
        val selectedItems: MutableList<LIST_ITEM> = java.util.ArrayList(indices.size)

        var offset = 0

        // Iterate through the selected indices adding the corresponding items
        var selectedIdx = 0
        while (selectedIdx < indices.size) {
            val idx = indices[selectedIdx] - offset
            selectedItems.add(leftListModel.remove(idx))
            offset += 1
            selectedIdx += 1
        }

        return selectedItems
    }

    /**
     * Returns the removed items as a copy, taken before the data list is cleared.
     */
    protected fun removeAllLeftItems(): List<LIST_ITEM> {
        return leftListModel.removeAll()
    }

    protected fun removeAllRightItems(): List<LIST_ITEM> {
        return rightListModel.removeAll()
    }

    protected fun removeSelectedRightItems(): List<LIST_ITEM> {
        val indices = rightJList.selectedIndices
        val selectedItems: MutableList<LIST_ITEM> = java.util.ArrayList(indices.size)

        // Iterate through the selected indices adding the corresponding items
        var offset = 0

        var selectedIdx = 0
        while (selectedIdx < indices.size) {
            val idx = indices[selectedIdx] - offset
            selectedItems.add(rightListModel.remove(idx))
            offset += 1
            selectedIdx += 1
        }

        return selectedItems
    }

    /**
     * The kept selected indices are handed to the data list, which removes and returns every other
     * item.
     */
    protected fun removeUnselectedLeftItems(): List<LIST_ITEM> {
        val indices = leftJList.selectedIndices
        return leftListModel.removeExceptIndices(indices)
    }

    protected fun removeUnselectedRightItems(): List<LIST_ITEM> {
        val indices = rightJList.selectedIndices
        return rightListModel.removeExceptIndices(indices)
    }

    /**
     * valueIsAdjusting events are skipped, so work happens once a drag selection settles. Clearing
     * the other list fires that list's own listener, which finds no selection and only refreshes
     * the buttons. Each inside flag stops its listener from re-entering itself while its own
     * handler runs.
     */
    private fun initSelectionListeners() {
        leftJList.addListSelectionListener(object : ListSelectionListener {
            private var inside = false
            override fun valueChanged(e: ListSelectionEvent) {
                if (e.valueIsAdjusting) {
                    return
                }
                if (inside) {
                    return
                }
                inside = true
                try {
                    if (leftJList.selectedIndex != -1) {
                        rightJList.clearSelection()
                    }
                    updateSelectionButtons()
                }
                finally {
                    inside = false
                }
            }
        })
        rightJList.addListSelectionListener(object : ListSelectionListener {
            private var inside = false
            override fun valueChanged(e: ListSelectionEvent) {
                if (e.valueIsAdjusting) {
                    return
                }
                if (inside) {
                    return
                }
                inside = true
                try {
                    if (rightJList.selectedIndex != -1) {
                        leftJList.clearSelection()
                    }
                    updateSelectionButtons()
                }
                finally {
                    inside = false
                }
            }
        })
    }

    /**
     * Top to bottom, the buttons are: selected right, optional all-except right, all right,
     * selected left, optional all-except left, all left. Setting a button's action also takes its
     * text from the action name.
     */
    private fun createSelectionButtonPanel(
        leftToRightSelectedAction: Action,
        rightToLeftSelectedAction: Action,
        allLeftToRightAction: Action,
        allRightToLeftAction: Action,
        allExceptLeftToRightAction: Action?,
        allExceptRightToLeftAction: Action?): JPanel {

        allLeftToRightBtn.action = allLeftToRightAction

        selectedLeftToRightBtn.action = leftToRightSelectedAction

        selectedRightToLeftBtn.action = rightToLeftSelectedAction
        allRightToLeftBtn.action = allRightToLeftAction

        var actionCount = 0

        actionCount = 4

        // The grid has four rows plus one for each all-except action supplied: four with the
        // two-list constructor, and six when both texts are given.
        if (allExceptLeftToRightAction != null) {
            actionCount++
            allExceptLeftToRightBtn.action = allExceptLeftToRightAction
        }

        if (allExceptRightToLeftAction != null) {
            actionCount++
            allExceptRightToLeftBtn.action = allExceptRightToLeftAction
        }

        // One column, and 5 pixels of vertical gap between buttons.
        val selectionButtonPanel = JPanel(GridLayout(actionCount, 1, 0, 5))

        selectionButtonPanel.add(selectedLeftToRightBtn)

        if (allExceptLeftToRightAction != null) {
            selectionButtonPanel.add(allExceptLeftToRightBtn)
        }

        selectionButtonPanel.add(allLeftToRightBtn)

        selectionButtonPanel.add(selectedRightToLeftBtn)

        if (allExceptRightToLeftAction != null) {
            selectionButtonPanel.add(allExceptRightToLeftBtn)
        }

        selectionButtonPanel.add(allRightToLeftBtn)

        selectionButtonPanel.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)

        return selectionButtonPanel
    }

    /**
     * On each side, the selected-move and all-except buttons need a selection in that list, and
     * the move-all button needs a non-empty list; an empty list disables all three of its buttons,
     * even if a stale selected index remains.
     */
    private fun updateSelectionButtons() {
        val leftListHasAtLeastOneSelection = hasAtLeastOneSelectedItem(leftJList)
        selectedLeftToRightBtn.isEnabled = leftListHasAtLeastOneSelection
        allExceptLeftToRightBtn.isEnabled = leftListHasAtLeastOneSelection

        if (leftListModel.size == 0) {
            allLeftToRightBtn.isEnabled = false
            selectedLeftToRightBtn.isEnabled = false
            allExceptLeftToRightBtn.isEnabled = false
        }
        else {
            allLeftToRightBtn.isEnabled = true
        }

        val rightListHasAtLeastOneSelection = hasAtLeastOneSelectedItem(rightJList)
        selectedRightToLeftBtn.isEnabled = rightListHasAtLeastOneSelection
        allExceptRightToLeftBtn.isEnabled = rightListHasAtLeastOneSelection

        if (rightListModel.size == 0) {
            allRightToLeftBtn.isEnabled = false
            selectedRightToLeftBtn.isEnabled = false
            allExceptRightToLeftBtn.isEnabled = false
        }
        else {
            allRightToLeftBtn.isEnabled = true
        }
    }

    /**
     * Public wrappers that select an index, clamped to the last row, for callers outside the
     * component.
     */
    fun setLeftSelectedIndexOrLast(index: Int) {
        setSelectedIndexOrLast(leftJList, index)
    }

    fun setRightSelectedIndexOrLast(index: Int) {
        setSelectedIndexOrLast(rightJList, index)
    }

    /**
     * Returns true only when neither list had a selection and row 0 of the left list was
     * requested.
     */
    fun selectFirstLeftIfNoSelection(): Boolean {
        if (!hasAtLeastOneSelectedItem(leftJList) && !hasAtLeastOneSelectedItem(rightJList)) {
            leftJList.selectedIndex = 0
            return true
        }

        return false
    }

    /**
     * Focus goes to whichever list holds a selection, trying the left list first; when neither has
     * one, focus is left unchanged.
     */
    fun requestFocusForSelectedList() {
        if (hasAtLeastOneSelectedItem(leftJList)) {
            leftJList.requestFocus()
        }
        else if (hasAtLeastOneSelectedItem(rightJList)) {
            rightJList.requestFocus()
        }
    }

    /**
     * The four plain move actions refresh the buttons right after the move, so enablement matches
     * the new selection and sizes.
     */
    private inner class SelectedLeftToRightAction(leftToRightText: String) : AbstractAction(leftToRightText) {
        override fun actionPerformed(e: ActionEvent) {
            onSelectedLeftToRightActionPerformed()
            updateSelectionButtons()
        }
    }

    private inner class SelectedRightToLeftAction(rightToLeftText: String) : AbstractAction(rightToLeftText) {

        override fun actionPerformed(e: ActionEvent) {
            onSelectedRightToLeftActionPerformed()
            updateSelectionButtons()
        }
    }

    private inner class AllLeftToRightAction(allLeftToRightText: String) : AbstractAction(allLeftToRightText) {
        override fun actionPerformed(e: ActionEvent) {
            onAllLeftToRightActionPerformed()
            updateSelectionButtons()
        }
    }

    private inner class AllRightToLeftAction(allRightToLeftText: String) : AbstractAction(allRightToLeftText) {

        override fun actionPerformed(e: ActionEvent) {
            onAllRightToLeftActionPerformed()
            updateSelectionButtons()
        }
    }

    private inner class AllExceptLeftToRightAction(text: String) : AbstractAction(text) {
        override fun actionPerformed(e: ActionEvent) {
            onAllExceptLeftToRightActionPerformed()
        }
    }

    private inner class AllExceptRightToLeftAction(text: String) : AbstractAction(text) {

        override fun actionPerformed(e: ActionEvent) {
            onAllExceptRightToLeftActionPerformed()
        }
    }

    /**
     * These focus actions have no name because they are reached only through the ctrl-arrow key
     * bindings.
     */
    private inner class SwitchFocusRightAction() : AbstractAction() {

        override fun actionPerformed(e: ActionEvent) {
            onSwitchFocusRightActionPerformed()
        }
    }

    private inner class SwitchFocusLeftAction() : AbstractAction() {

        override fun actionPerformed(e: ActionEvent) {
            onSwitchFocusLeftActionPerformed()
        }
    }

    /**
     * The keystroke maps to actionMapKey in the focused input map, and that key maps to the
     * action; reusing a key replaces the earlier binding.
     */
    private fun setKeyBinding(component: JComponent, keyStroke: KeyStroke, actionMapKey: String, action: Action) {
        val im = component.getInputMap(JComponent.WHEN_FOCUSED)
        im.put(keyStroke, actionMapKey)
        val am = component.actionMap
        am.put(actionMapKey, action)
    }

    /**
     * Clamps only from above. Example: a model of three rows with index 5 selects row 2. An index
     * at or below the last row is passed through unchanged.
     */
    private fun setSelectedIndexOrLast(list: JList<*>, index: Int) {
        val model = list.model
        val lastIdx = model.size - 1
        if (index > lastIdx) {
            // Select the last item.
            list.selectedIndex = lastIdx
        }
        else {
            list.selectedIndex = index
        }
    }

    /**
     * selectedIndex is the smallest selected row or -1, so this is also true when several rows are
     * selected.
     */
    private fun hasAtLeastOneSelectedItem(list: JList<*>): Boolean {
        return list.selectedIndex != -1
    }

    /**
     * Every kind of data event, whether added, removed or changed, just recomputes button
     * enablement.
     */
    private inner class ListListener : ListDataListener {

        override fun intervalAdded(e: ListDataEvent) {
            updateSelectionButtons()
        }

        override fun intervalRemoved(e: ListDataEvent) {
            updateSelectionButtons()
        }

        override fun contentsChanged(e: ListDataEvent) {
            updateSelectionButtons()
        }
    }

    /**
     * A thin adapter that never fires its own events. By forwarding each listener to the data
     * list, it lets the JList and ListListener receive the data list's notifications, while the
     * super registration keeps AbstractListModel's own listener list consistent.
     */
    private class ShuttleListModel<LIST_ITEM>
        (private val dataList: SortedObservableList<LIST_ITEM>) : AbstractListModel<LIST_ITEM>() {

        override fun addListDataListener(l: ListDataListener) {
            super.addListDataListener(l)
            dataList.addListDataListener(l)
        }

        override fun removeListDataListener(l: ListDataListener) {
            super.removeListDataListener(l)
            dataList.removeListDataListener(l)
        }

        fun addAll(items: List<LIST_ITEM>) {
            dataList.addAll(items)
        }

        private fun isEmpty(): Boolean {
            return dataList.isEmpty()
        }

        fun remove(i: Int): LIST_ITEM {
            return dataList.removeAt(i)
        }

        /**
         * The copy is made before clear so the returned items survive it.
         */
        fun removeAll(): List<LIST_ITEM> {
            val returnList: List<LIST_ITEM> = java.util.ArrayList<LIST_ITEM>(dataList)
            dataList.clear()
            return returnList
        }

        override fun getElementAt(index: Int): LIST_ITEM {
            return dataList[index]
        }

        override fun getSize(): Int {
            return dataList.size
        }

        /**
         * The indices, possibly null, are passed straight to the data list, which decides which
         * items to remove and return.
         */
        fun removeExceptIndices(indices: IntArray?): List<LIST_ITEM> {
            val list = dataList.removeExceptIndices(indices)
            return list
        }
    }
}
