/*
 * Provides a date-range picker: a combo of named range options, actions that shift, scale or reset
 * the chosen period, and start/end date fields. A selection made by combo, hotkey, setter or
 * loaded settings goes through dateRangeWasSelected, which gives transformable options a
 * DateRangePeriodParameters. Assigning periodParameters runs periodWasUpdated, which recomputes
 * the range, writes it into the date fields under the ignoreDateChanges guard, and calls
 * optionWasChanged. optionWasChanged fires PROP_DATE_RANGE_CHANGED for each of range, option and
 * parameters that changed, then refreshes which actions are enabled. Typing dates that no longer
 * match a named option switches the selection to the custom option, and storeToParameters and
 * loadFromParameters save and restore the whole state in a SyncRecord.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.DateRangePeriodParameters
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.getLabelify
import com.pelnovia.apps.md.controller.UserPreferences
import com.pelnovia.apps.md.controller.time.DateRangeOption
import com.pelnovia.apps.md.view.resources.DisplayableChoice
import com.pelnovia.apps.md.view.resources.MDResourceProvider
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JDateField
import com.pelnovia.util.BasePropertyChangeReporter
import java.awt.Component
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.FocusListener
import java.awt.event.ItemEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener
import java.util.Arrays
import java.util.Comparator
import javax.swing.AbstractAction
import javax.swing.ComboBoxModel
import javax.swing.DefaultComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.KeyStroke
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import kotlin.ReplaceWith
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

/**
 * Control that lets the user choose a date range.
 */
open class DateRangeChooser(
    private val mdGUI: PelnoviaGUI,
    val defaultOption: DateRangeOption = DateRangeOption.DR_YEAR_TO_DATE,
    val enablePeriodParameters: Boolean = true,
    val excludeOptions: MutableList<DateRangeOption> = ArrayList()
) : BasePropertyChangeReporter() {
    var name: String? = null
    val strings = mdGUI.strings
    /**
     * Each action calls a private pressed method that re-checks the action's enabled state. The
     * icons are tinted with the default text foreground colour.
     */
    private val prevPeriodAction = MDAction.make(MDImages.getMDIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/horizontal-left.png", mdGUI.colors.defaultTextForeground)).callback { prevPeriodPressed() }
    private val nextPeriodAction = MDAction.make(MDImages.getMDIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/horizontal-right.png", mdGUI.colors.defaultTextForeground)).callback { nextPeriodPressed() }
    private val expandPeriodAction = MDAction.make(MDImages.getMDIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/horizontal-expand.png", mdGUI.colors.defaultTextForeground)).callback { expandPeriodPressed() }
    private val compressPeriodAction = MDAction.make(MDImages.getMDIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/horizontal-compress.png", mdGUI.colors.defaultTextForeground)).callback { compressPeriodPressed() }
    private val resetPeriodAction = MDAction.make(MDImages.getMDIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/reset.png", mdGUI.colors.defaultTextForeground)).callback { resetPeriodPressed() }

    /**
     * Holds the last value given to setEnabled; updateEnabledStatus reapplies it to every control
     * on each option change.
     */
    private var isEnabled = true
    /**
     * Set in createDateRangeOptions for every instance; because the init block below never lets
     * these two options be excluded, both are always set.
     */
    private var customOption: DateRangeChoice? = null
    private var allDatesOption: DateRangeChoice? = null

    /**
     * This block must run before dateRangeOptions is initialised, because Kotlin runs initialisers
     * in declaration order. It loops over a copy, so removing entries does not disturb the loop.
     * The removals change the list the caller passed in.
     */
    init {
        // Don't allow the inclusion of Custom Date or All Dates in the excludes, as they are key items
        // that need to be always presented otherwise many hiding and unhiding or skipping calls in code must be made
        for (drOption in excludeOptions.toList()) {
            if (drOption == DateRangeOption.DR_CUSTOM_DATE || drOption == DateRangeOption.DR_ALL_DATES ) {
                excludeOptions.remove(drOption)
            }
        }
    }

    /**
     * Sorted by sortKey. preferencesUpdated installs this same array as the combo model, so an
     * index in this array equals the combo index; getSelectedOption and the key manager rely on
     * that.
     */
    private val dateRangeOptions: Array<DateRangeChoice?> = createDateRangeOptions(mdGUI)
    val startDateField = JDateField(mdGUI)
    val endDateField = JDateField(mdGUI)
    /**
     * The setter runs periodWasUpdated on every assignment, including null or an unchanged value,
     * so assigning this property is how the date fields get refreshed.
     */
    var periodParameters: DateRangePeriodParameters? = null
        set(value) {
            field = value
            periodWasUpdated()
        }
    private val choice = JComboBox<DateRangeChoice>()
    val startJLabel = JLabel(" ", SwingConstants.RIGHT)
    val endJLabel = JLabel(" ", SwingConstants.RIGHT)
    val rangeChoiceLabel = JLabel(" ", SwingConstants.RIGHT)
    val paramsLabel = JLabel("     ")
    /**
     * Null until addToPanel runs; updateEnabledStatus skips it while it is null.
     */
    var choicePanel: JPanel? = null
        private set

    /**
     * Set to true while the date fields are written from code, so the date listener and
     * periodWasUpdated ignore the changes this causes.
     */
    private var ignoreDateChanges = false

    /**
     * The last values announced. optionWasChanged compares against them so that each event fires
     * only on a real change; because they start as null, the first call announces everything.
     */
    private var oldRange: DateRange? = null
    private var oldOption: DateRangeOption? = null
    private var oldParams: DateRangePeriodParameters? = null


    /**
     * The order matters here. preferencesUpdated installs the combo model, which setSelectedOption
     * at the end needs. If defaultOption has been excluded, setSelectedOption finds nothing and
     * the selection stays on the model's starting item.
     */
    init {
        val propChangeListener = DateOffsetPropertyChangeListener()
        startDateField.addPropertyChangeListener("dateChanged", propChangeListener)
        endDateField.addPropertyChangeListener("dateChanged", propChangeListener)

        val clickListener= DateClickListener()
        startDateField.addMouseListener(clickListener)
        endDateField.addMouseListener(clickListener)

        preferencesUpdated()

        // setup the accelerator key listener
        choice.keySelectionManager = object : JComboBox.KeySelectionManager {
            // Read before this manager replaces it, so it holds the combo's original manager,
            // which serves as the fallback.
            private val defaultManager = getRangeChoice().keySelectionManager
            // Returns the index of the first option whose keystroke character matches the key in
            // upper case; otherwise it defers to the original manager, or returns -1 when there is
            // none.
            override fun selectionForKey(key: Char, model: ComboBoxModel<*>?): Int {
                val keyChar = key.uppercaseChar()
                for (i in dateRangeOptions.indices) {
                    val choice = dateRangeOptions[i]
                    val ks = choice!!.keyStroke
                    if (ks != null && ks.keyChar == keyChar) {
                        return i
                    }
                }
                if (defaultManager != null) {
                    return defaultManager.selectionForKey(keyChar, model)
                }
                return -1
            }
        }

        // setup the renderer that shows the accelerator
        choice.setRenderer(DateRangeListRenderer())
        // Reacts only to SELECTED, since each change also fires a DESELECTED event for the old
        // item. Clearing periodParameters first means an option the user picks starts from default
        // parameters instead of inheriting the previous offset.
        choice.addItemListener { e: ItemEvent ->
            if (e.stateChange == ItemEvent.SELECTED) {
                periodParameters = null
                dateRangeWasSelected()
            }
        }
        setupHotKeyMap()

        setSelectedOption(defaultOption)
    }

    /**
     * Passes false for enablePeriodParameters, unlike the primary constructor, whose default is
     * true.
     */
    constructor(mdGUI: PelnoviaGUI) : this(mdGUI, DateRangeOption.DR_YEAR_TO_DATE, false, ArrayList())

    constructor(mdGUI: PelnoviaGUI, enableOffsetPeriods: Boolean) :
            this(mdGUI, DateRangeOption.DR_YEAR_TO_DATE, enableOffsetPeriods, ArrayList())

    fun getRangeChoice(): JComboBox<DateRangeChoice> = choice

    fun getPrevPeriodAction(): MDAction {
        return prevPeriodAction
    }

    fun getNextPeriodAction(): MDAction {
        return nextPeriodAction
    }

    fun getExpandPeriodAction(): MDAction {
        return expandPeriodAction
    }

    fun getCompressPeriodAction(): MDAction {
        return compressPeriodAction
    }

    fun getResetPeriodAction(): MDAction {
        return resetPeriodAction
    }

    /**
     * Does nothing when updateEnabledStatus has disabled the action or when there are no
     * parameters; otherwise the result is assigned back, so the setter refreshes the dates.
     */
    private fun prevPeriodPressed() {
        if (!prevPeriodAction.isEnabled) {
            return
        }
        periodParameters?.let { periodParameters = it.incrementing(-1) }
    }

    private fun nextPeriodPressed() {
        if (!nextPeriodAction.isEnabled) {
            return
        }
        periodParameters?.let { periodParameters = it.incrementing(1) }
    }

    /**
     * Expand and compress change the multiplier through multiplierIncrement, while previous and
     * next pass the step as the first argument.
     */
    private fun expandPeriodPressed() {
        if (!expandPeriodAction.isEnabled) {
            return
        }
        periodParameters?.let { periodParameters = it.incrementing(multiplierIncrement = 1) }
    }

    private fun compressPeriodPressed() {
        if (!compressPeriodAction.isEnabled) {
            return
        }
        periodParameters?.let { periodParameters = it.incrementing(multiplierIncrement = -1) }
    }

    private fun resetPeriodPressed() {
        // Builds new parameters with copy(0, 1); assigning them refreshes the dates. Null
        // parameters stay null.
        periodParameters = periodParameters?.copy(0, 1)
    }

    fun getActionListeners(): List<ActionListener> {
        // Always returns a new empty list; no action listeners are kept here.
        return emptyList<ActionListener>().toList()
    }

    fun getFocusListeners(): List<FocusListener> {
        return emptyList<FocusListener>().toList()
    }

    fun getPropertyChangeListeners(): List<PropertyChangeListener> {
        // toList hands callers a copy, so changing it does not affect the registered listeners.
        return _eventNotify.propertyChangeListeners.toList()
    }

    /**
     * Creates one DateRangeChoice for each DateRangeOption and keeps the custom and all-dates
     * choices for identity checks. Only options that are not excluded go into the returned array,
     * sorted by ascending sortKey.
     */
    private fun createDateRangeOptions(mdGUI: PelnoviaGUI): Array<DateRangeChoice?> {
        var choices = arrayOfNulls<DateRangeChoice>(0)
        for (drOption in DateRangeOption.entries) {
            val choice = DateRangeChoice(mdGUI, drOption, drOption.keyStroke)
            if (drOption === DateRangeOption.DR_CUSTOM_DATE) {
                customOption = choice
            } else if (drOption === DateRangeOption.DR_ALL_DATES) {
                allDatesOption = choice
            }
            if (!excludeOptions.contains(drOption)) {
                choices = choices.plus(DateRangeChoice(mdGUI, drOption, drOption.keyStroke))
            }
        }

        Arrays.sort<DateRangeChoice?>(choices, DateRangeSortComparator())

        return choices
    }

    /**
     * setup hotkeys for selecting the date range...
     *
     */
    private fun setupHotKeyMap() {
        // Uses WHEN_IN_FOCUSED_WINDOW, so an option's keystroke selects it from anywhere in the
        // window, not only while the combo has focus. actionMapKey is unique for each option
        // because it includes the resource key.
        for (choice: DateRangeChoice? in dateRangeOptions) {
            this.choice.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(choice!!.keyStroke, choice.actionMapKey)
            this.choice.actionMap.put(choice.actionMapKey, DateRangeChoiceAction(choice))
        }
    }

    val isCustomAsOfDatesSelected: Boolean
        get() = choice.selectedItem == this.customOption

    val isAllAsOfDatesSelected: Boolean
        get() = allDatesSelected

    val allDatesSelected: Boolean
        get() = choice.selectedItem == this.allDatesOption

    /**
     * The explicit call also covers the case where all dates was already selected: setSelectedItem
     * then fires no item event, so no update would happen otherwise.
     */
    fun selectAllDates() {
        choice.setSelectedItem(allDatesOption)
        dateRangeWasSelected()
    }

    /**
     * Reapplies date formats, labels, colours and tooltips, then rebuilds the combo model. A new
     * model resets the selection, so the index is saved first and restored afterwards.
     */
    fun preferencesUpdated() {
        val prefs: UserPreferences? = mdGUI.getPreferences()
        mdGUI.getResources()
        startDateField.setDateFormat(prefs!!.shortDateFormatter)
        endDateField.setDateFormat(prefs.shortDateFormatter)
        startJLabel.setText(getLabelify(strings.report_begindate).trim())
        endJLabel.setText(getLabelify(strings.report_enddate).trim())
        rangeChoiceLabel.setText(getLabelify(strings.srch_by_date).trim())
        paramsLabel.setForeground(mdGUI.getColors().secondaryTextFG)

        prevPeriodAction.tooltip(mdGUI.strings.daterange_previous_period_tooltip)
        nextPeriodAction.tooltip(mdGUI.strings.daterange_next_period_tooltip)
        expandPeriodAction.tooltip(mdGUI.strings.daterange_expand_period_tooltip)
        compressPeriodAction.tooltip(mdGUI.strings.daterange_compress_period_tooltip)
        resetPeriodAction.tooltip(mdGUI.strings.daterange_reset_period_tooltip)
        paramsLabel.setToolTipText(mdGUI.strings.daterange_params_tooltip)

        val dateRangeSel = choice.getSelectedIndex()
        choice.setModel(DefaultComboBoxModel<DateRangeChoice?>(dateRangeOptions))
        // get the longest option string, so we can prototype to get sizing right
        // all of this work is to ensure the choice is wide enough to show the longest option in any platform and font
        var prototypeText = ""
        var protoChoice: DateRangeChoice? = null
        for (choice: DateRangeChoice? in dateRangeOptions) {
            val text: String = choice!!.value.toString()
            if (text.length > prototypeText.length) {
                prototypeText = text
                protoChoice = choice
            }
        }
        if (protoChoice == null) {
            protoChoice = dateRangeOptions[0]
        }
        // to let users know there is an accelerator, we always make room for DateRangeChoice protoType
        choice.setPrototypeDisplayValue(DateRangeChoice(mdGUI, protoChoice!!.value, protoChoice.keyStroke, null, " Ctrl-m "))
        // One row per option, so the popup lists every option without scrolling.
        choice.setMaximumRowCount(dateRangeOptions.size)
        // Skipped when nothing was selected, as on the first call from init.
        if (dateRangeSel >= 0) {
            choice.setSelectedIndex(dateRangeSel)
        }
    }

    fun getChoice(): JComponent {
        return choice
    }

    fun getChoiceLabel(): JComponent {
        return rangeChoiceLabel
    }

    fun getStartField(): JComponent {
        return startDateField
    }

    fun getStartLabel(): JComponent {
        return startJLabel
    }

    fun getEndField(): JComponent {
        return endDateField
    }

    fun getEndLabel(): JComponent {
        return endJLabel
    }

    /**
     * Add the chooser to the given panel as two rows, with first row being the named selection
     * and second row being the actual date fields. This function uses the GridBagLayout GridC
     * layout manager. Adds two rows starting at startingX, startingY to the panel, also returning
     * the total number of rows it added.
     *
     * @param panel              The panel to add to
     * @param startingX          X position for the label and choice (the fields will always be on the next position)
     * @param startingY          Starting y position
     * @param includeChoiceLabel If true (the default case) places a label on the left for the named range choice
     * @return The number of rows added, which is always two.
     */
    @JvmOverloads
    fun addToPanel(
        panel: JPanel,
        startingX: Int = 0,
        startingY: Int = 0,
        includeChoiceLabel: Boolean = true
    ): Int {
        var x = startingX
        var y = startingY
        val initialY = y
        if (includeChoiceLabel) {
            panel.add(rangeChoiceLabel, GridC.getc(x, y).label())
        }

        // The first row holds the combo, then the previous, next, expand, compress and reset
        // buttons, then the parameters label. The buttons are not focusable, so Tab moves from the
        // combo straight on to the date fields.
        val choiceP = JPanel(GridBagLayout())
        var choiceX = 0
        choiceP.add(choice, GridC.getc(choiceX++, 0))

        var button = PelnoviaLAF.makePlainButton(prevPeriodAction)
        button.isFocusable = false
        choiceP.add(button, GridC.getc(choiceX++, 0).filly())

        button = PelnoviaLAF.makePlainButton(nextPeriodAction)
        button.isFocusable = false
        choiceP.add(button, GridC.getc(choiceX++, 0).filly())

        button = PelnoviaLAF.makePlainButton(expandPeriodAction)
        button.isFocusable = false
        choiceP.add(button, GridC.getc(choiceX++, 0).filly())

        button = PelnoviaLAF.makePlainButton(compressPeriodAction)
        button.isFocusable = false
        choiceP.add(button, GridC.getc(choiceX++, 0).filly())

        button = PelnoviaLAF.makePlainButton(resetPeriodAction)
        button.isFocusable = false
        choiceP.add(button, GridC.getc(choiceX++, 0).filly())

        choiceP.add(paramsLabel, GridC.getc(choiceX, 0).leftInset(10).west())
        // Always placed at x + 1, so column x stays empty when includeChoiceLabel is false.
        panel.add(choiceP, GridC.getc(x + 1, y).wx(1f).west())
        // Kept so that updateEnabledStatus can enable, disable or hide the whole row of buttons.
        choicePanel = choiceP
        y++

        val rangeP = JPanel(GridBagLayout())
        var rangeX = 0
        rangeP.add(startDateField, GridC.getc(rangeX++, 0))
        rangeP.add(JLabel(" - "), GridC.getc(rangeX++, 0))
        rangeP.add(endDateField, GridC.getc(rangeX, 0))
        // The date fields go on the next row in the same column as the combo, so they line up
        // under it.
        panel.add(rangeP, GridC.getc(x + 1, y).west())
        y++

        return y - initialY
    }

    fun setSelectedOption(dateOption: DateRangeOption): Boolean {
        // Matches on the option itself. It returns false without changing anything when the option
        // was excluded.
        val opt = dateRangeOptions.asList().firstOrNull { it?.value == dateOption }
        return if(opt == null) {
            false
        }
        else{
            choice.selectedItem = opt
            // Forces the update even when the option was already selected. When the selection did
            // change, the item listener has already set parameters, and this second pass keeps
            // them.
            dateRangeWasSelected()
            true
        }
    }

    fun setSelectedOptionKey(dateOptionKey: String?): Boolean {
        // A null or unknown key returns false and leaves the selection unchanged.
        val option = DateRangeOption.fromKey(dateOptionKey)?: return false
        return setSelectedOption(option)
    }

    @Deprecated(
        message = "Please use getSelectedOption() and the other options available that do not get by index",
        replaceWith = ReplaceWith("getSelectedOption()")
    )
    fun getOption(position: Int): String {
        // The position indexes the sorted, filtered array, so the same position can give a
        // different key when excludeOptions differs.
        return dateRangeOptions[position]!!.value.resourceKey
    }

    @Deprecated(
        message = "Please use setSelectedOption(DateRangeOption) and the other options available that do not set using resource key",
        replaceWith = ReplaceWith("setSelectedOption(DateRangeOption)")
    )
    fun setOption(dateOptionKey: String?) {
        // Unlike setSelectedOptionKey, this passes DateRangeOption.DEFAULT to fromKey and only
        // selects when the result is not null.
        val option: DateRangeOption? = DateRangeOption.fromKey(dateOptionKey, DateRangeOption.DEFAULT)
        if (option != null) {
            setSelectedOption(option)
        }
    }

    fun getSelectedOption(): DateRangeOption {
        // getSelectedIndex turns -1 into 0, so with no selection this returns the first sorted
        // option.
        return dateRangeOptions[getSelectedIndex()]!!.value
    }

    fun getSelectedIndex(): Int {
        var sel = choice.selectedIndex
        if (sel < 0) {
            sel = 0
        }
        return sel
    }

    fun setStartDate(startDate: Int) {
        // Custom is selected before the date is written, so the dateChanged listener sees custom
        // and announces the new date, instead of comparing it against a named option.
        choice.selectedItem = customOption
        startDateField.setDateInt(startDate)
        dateRangeWasSelected()
    }

    fun setEndDate(endDate: Int) {
        choice.selectedItem = customOption
        endDateField.setDateInt(endDate)
        dateRangeWasSelected()
    }

    val dateRange: DateRange
        get() {
            // Always includes the period parameters; getDateRangeFromSelectedOption(false) gives
            // the range without them.
            return getDateRangeFromSelectedOption(true)
        }

    /**
     * All three events use the same property name, PROP_DATE_RANGE_CHANGED, but carry values of
     * different types: DateRange, DateRangeOption and DateRangePeriodParameters. Listeners must
     * check the value type. The option is compared by identity, which suits enum entries.
     */
    fun optionWasChanged() {
        val newRange = getDateRangeFromSelectedOption(true)
        val newOption = getSelectedOption()
        val newParams = periodParameters
        if (newRange != oldRange) {
            _eventNotify.firePropertyChange(PROP_DATE_RANGE_CHANGED, oldRange, newRange)
        }
        if (newOption !== oldOption) {
            _eventNotify.firePropertyChange(PROP_DATE_RANGE_CHANGED, oldOption, newOption)
        }
        if (newParams != oldParams) {
            _eventNotify.firePropertyChange(
                PROP_DATE_RANGE_CHANGED,
                oldParams,
                newParams
            )
        }
        oldRange = newRange
        oldOption = newOption
        oldParams = newParams
        updateEnabledStatus()
    }

    fun loadFromParameters(settings: SyncRecord): Boolean {
        return loadFromParameters(settings, defaultOption)
    }

    fun loadFromParameters(settings: SyncRecord, defaultOption: DateRangeOption): Boolean {
        var defaultOption = defaultOption
        // A missing or unknown "daterange_option" falls back to defaultOption. foundSetting is
        // false when that option is excluded from the combo.
        val option = DateRangeOption.fromKey(settings.getString("daterange_option"))
        defaultOption = option ?: defaultOption
        var foundSetting = setSelectedOption(defaultOption)
        paramsLabel.setText(periodParameters.toLabelString())
        if (defaultOption === DateRangeOption.DR_CUSTOM_DATE) {
            // Stored dates that are missing read as 0; the custom dates are applied only when
            // isValidDateRange accepts them. In that case the result is true.
            if (isValidDateRange(settings)) {
                val startDate: Int = MDURLUtil.getDate(settings, PARAM_START_DATE, 0)
                setStartDate(startDate)
                val endDate: Int = MDURLUtil.getDate(settings, PARAM_END_DATE, 0)
                setEndDate(endDate)
                foundSetting = true
            }
        }
        if (foundSetting && defaultOption.isTransformable) {
            // The stored value is expected to be a String or null. When it is null or cannot be
            // parsed, default parameters are used, and the assignment refreshes the dates.
            val periodParams = DateRangePeriodParameters
                .fromStorageString(settings[PARAM_RANGE_PARAMS] as String?)
            this.periodParameters = periodParams
                ?: DateRangePeriodParameters()
        }
        return foundSetting
    }

    /**
     * Save the current state of this chooser to the given record so that it can be loaded back later.
     */
    fun storeToParameters(settings: SyncRecord) {
        // Only the custom option stores real dates. Every other option stores 0 for both dates, so
        // loading recomputes them from the option and its parameters. The parameters are written
        // as null when there are none.
        val dateRange = this.dateRange
        val selectedChoice = getSelectedOption()
        settings["daterange_option"] = selectedChoice.resourceKey
        settings[PARAM_RANGE_PARAMS] = periodParameters?.toStorageString()
        if (selectedChoice === DateRangeOption.DR_CUSTOM_DATE) {
            MDURLUtil.putDate(settings, PARAM_START_DATE, dateRange.startDateInt)
            MDURLUtil.putDate(settings, PARAM_END_DATE, dateRange.endDateInt)
        } else {
            MDURLUtil.putDate(settings, PARAM_START_DATE, 0)
            MDURLUtil.putDate(settings, PARAM_END_DATE, 0)
        }
    }

    /**
     * Called when a date range option was selected; transformable options get period parameters,
     * others get none, and the change is announced.
     */
    private fun dateRangeWasSelected() {
        // Keeps existing parameters when there are any, which is why the item listener clears them
        // first for selections the user makes. Options that are not transformable always end up
        // with null.
        val selectedOption = getSelectedOption()
        periodParameters =
            if (selectedOption.isTransformable) this.periodParameters ?: DateRangePeriodParameters() else null
        optionWasChanged()
    }

    @JvmOverloads
    fun setEnabled(isEnabled: Boolean, shouldHide: Boolean = false) {
        // Remembered so that later option changes, which call updateEnabledStatus without hiding,
        // keep applying the same enabled state.
        this.isEnabled = isEnabled
        updateEnabledStatus(shouldHide)
    }

    /**
     * Each period action is enabled only for a transformable option whose parameters allow that
     * step, and expand also needs allowMultiply. Reset depends only on whether the parameters
     * differ from the default. Null parameters disable all five.
     */
    private fun updateEnabledStatus(shouldHide: Boolean = false) {
        val currentDRO = getSelectedOption()
        prevPeriodAction.setEnabled(currentDRO.isTransformable && (periodParameters?.canDecreaseOffset ?: false))
        nextPeriodAction.setEnabled(currentDRO.isTransformable && (periodParameters?.canIncreaseOffset ?: false))
        expandPeriodAction.setEnabled(
            currentDRO.isTransformable && currentDRO.allowMultiply && (periodParameters?.canExpandMultiple ?: false)
        )
        compressPeriodAction.setEnabled(currentDRO.isTransformable && (periodParameters?.canCompressMultiple ?: false))
        resetPeriodAction.setEnabled(periodParameters?.isDifferentFromDefault() ?: false)
        for (comp: JComponent? in listOf<JComponent?>(
            startJLabel, endJLabel, startDateField, endDateField,
            rangeChoiceLabel, choice, choicePanel
        )) {
            comp?.setEnabled(isEnabled)
            // Visibility changes only when shouldHide is passed; the internal calls leave
            // visibility as it is.
            if (shouldHide) {
                comp?.setVisible(isEnabled)
            }
        }
    }

    /**
     * Returns true when the start and end dates in the Date Range Chooser are not in agreement with the
     * state of the currently selected Date Range Option.
     */
    private fun datesVaryFromSelectedOption(): Boolean {
        // Reads the dates shown in the fields and compares them with the option's range, period
        // parameters included.
        val startDate = startDateField.getDateInt()
        val endDate = endDateField.getDateInt()
        val range = getDateRangeFromSelectedOption()
        return startDate != range.startDateInt || endDate != range.endDateInt
    }

    fun getDateRangeFromSelectedOption(applyParameters: Boolean = true): DateRange {
        val selectedOption = getSelectedOption()
        // Custom takes the typed dates from the fields. Any other option computes its range, using
        // the period parameters only when applyParameters is true.
        return if (selectedOption === DateRangeOption.DR_CUSTOM_DATE) {
            DateRange(startDateField.parseDate(), endDateField.parseDate())
        } else {
            selectedOption.getDateRange(if (applyParameters) periodParameters else null)
        }
    }

    /**
     * Refreshes the date fields and the parameters label from the selected option and period parameters.
     */
    private fun periodWasUpdated() {
        // The guard also stops re-entry when writing the fields fires events back into this
        // method.
        if (ignoreDateChanges) {
            return
        }
        val dateRange = getDateRangeFromSelectedOption()
        // Without the flag, writing the start date alone would leave the fields out of step with
        // the option, for a moment showing a new start with the old end, and the date listener
        // would switch to custom.
        ignoreDateChanges = true
        startDateField.setDateInt(dateRange.startDateInt)
        endDateField.setDateInt(dateRange.endDateInt)
        ignoreDateChanges = false
        paramsLabel.setText(this.periodParameters.toLabelString())
        optionWasChanged()
        updateEnabledStatus()
    }

    /**
     * Draws each entry with a JMenuItem so the option's keystroke can appear as accelerator text
     * beside the label.
     */
    private inner class DateRangeListRenderer : DefaultListCellRenderer() {
        private val _renderer: JMenuItem = JMenuItem()

        override fun getListCellRendererComponent(
            list: JList<*>?,
            value: Any,
            index: Int,
            isSelected: Boolean,
            cellHasFocus: Boolean
        ): Component {
            val c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus) as JLabel
            val choice = value as DateRangeChoice
            _renderer.setText(c.getText())
            _renderer.setOpaque(isSelected)
            var showAccelerator = false
            try {
                // The accelerator is shown only inside the open popup; index -1 is the closed
                // combo's display area, which shows the label only. If the check throws, the trace
                // is printed and the accelerator stays hidden.
                showAccelerator = getRangeChoice().isPopupVisible && index >= 0
            } catch (t: Throwable) {
                t.printStackTrace(System.err)
            }
            if (showAccelerator) {
                _renderer.setAccelerator(choice.keyStroke)
            } else {
                _renderer.setAccelerator(null)
            }
            _renderer.setSelected(isSelected)
            _renderer.setForeground(c.getForeground())
            _renderer.setBackground(c.getBackground())
            _renderer.setEnabled(c.isEnabled())
            return _renderer
        }
    }

    /**
     * Pairs an option with its keystroke, optional parameters and an optional display suffix; the
     * suffix is used only for the width prototype.
     */
    class DateRangeChoice(
        resources: MDResourceProvider,
        option: DateRangeOption,
        keyStroke: KeyStroke?,
        params: DateRangePeriodParameters? = null,
        suffix: String? = null
    ) : DisplayableChoice<DateRangeOption>(resources, option) {
        val keyStroke: KeyStroke?
        val params: DateRangePeriodParameters?
        val suffix: String?

        init {
            this.keyStroke = keyStroke
            this.params = params
            this.suffix = suffix
        }

        override fun toString(): String {
            if (suffix == null) {
                return super.toString()
            }

            return super.toString() + suffix
        }

        val actionMapKey: String
            get() = "DateRangeChooser." + this.value.resourceKey
    }

    private inner class DateRangeChoiceAction(private val _choice: DateRangeChoice) : AbstractAction() {
        override fun actionPerformed(event: ActionEvent) {
            // Selecting through setSelectedItem lets the combo's item listener do the update, just
            // as a mouse selection does.
            getRangeChoice().setSelectedItem(this._choice)
        }
    }

    private inner class DateRangeSortComparator : Comparator<DateRangeChoice?> {
        override fun compare(o1: DateRangeChoice?, o2: DateRangeChoice?): Int {
            // Ascending by sortKey; for example, keys 3 and 5 give -2, so the option with key 3
            // comes first.
            return o1!!.value.sortKey - o2!!.value.sortKey
        }
    }

    private inner class DateOffsetPropertyChangeListener : PropertyChangeListener {
        override fun propertyChange(event: PropertyChangeEvent) {
            if (ignoreDateChanges) {
                return
            }
            if (event.propertyName == "dateChanged") {
                // The option is read before any switch. After a switch to custom, the second check
                // is false, and the item listener has already made the announcement.
                val selectedOption = getSelectedOption()
                if (selectedOption !== DateRangeOption.DR_CUSTOM_DATE) {
                    if (datesVaryFromSelectedOption()) {
                        getRangeChoice().setSelectedItem(customOption)
                    }
                }
                if (selectedOption === DateRangeOption.DR_CUSTOM_DATE) {
                    optionWasChanged()
                }
            }
        }
    }

    private inner class DateClickListener : MouseAdapter() {
        override fun mouseClicked(event: MouseEvent) {
            if (SwingUtilities.isLeftMouseButton(event) && event.clickCount > 1) {
                // A left double-click on either date field selects custom. periodWasUpdated then
                // rewrites the fields with their own parsed dates, so the visible dates stay the
                // same.
                getRangeChoice().setSelectedItem(customOption)
            }
        }
    }

    companion object {
        @JvmStatic
        var LOG: AppLogger = AppDebug.logger("DateRangeChooser")
            .setEnabled(false, false)
            .also {
                it.friendlyName = "Date Range Chooser"
                it.showTimestamps = false
            }


        /**
         * Key used to store the start date of the range when it is loaded or saved.<br></br>
         */
        const val PARAM_START_DATE: String = "start_date"

        /**
         * Key used to store the end date of the range when it is loaded or saved.<br></br>
         */
        const val PARAM_END_DATE: String = "end_date"

        /**
         * Key used to store the date range parameters
         */
        const val PARAM_RANGE_PARAMS: String = "range_params"

        /**
         * Property used to announce when the date range is changed.<br></br>
         *
         */
        const val PROP_DATE_RANGE_CHANGED: String = "dateRangeChanged"

        /**
         * String code for the "Year To Date" Date Range
         *
         * Use {@link DateRangeOption#DR_YEAR_TO_DATE} and {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_YEAR_TO_DATE} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_YEAR_TO_DATE: String = "year_to_date"

        /**
         * String code for the "Quarter To Date" Date Range
         *
         * Use {@link DateRangeOption#DR_QUARTER_TO_DATE} and  {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_QUARTER_TO_DATE} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_QUARTER_TO_DATE: String = "quarter_to_date"

        /**
         * String code for the "Month To Date" Date Range
         *
         * Use {@link DateRangeOption#DR_MONTH_TO_DATE} and  {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_MONTH_TO_DATE} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_MONTH_TO_DATE: String = "month_to_date"

        /**
         * String code for the "This Year" Date Range
         *
         * Use {@link DateRangeOption#DR_THIS_YEAR} and  {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_THIS_YEAR} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_THIS_YEAR: String = "this_year"

        /**
         * String code for the "This Quarter" Date Range
         *
         * Use {@link DateRangeOption#DR_THIS_QUARTER} and  {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_THIS_QUARTER} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_THIS_QUARTER: String = "this_quarter"

        /**
         * String code for the "This Month" Date Range
         *
         * Use {@link DateRangeOption#DR_THIS_MONTH} and  {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_THIS_MONTH} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_THIS_MONTH: String = "this_month"

        /**
         * String code for the "Last Year" Date Range
         *
         * Use {@link DateRangeOption#DR_LAST_YEAR} and  {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_LAST_YEAR} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_LAST_YEAR: String = "last_year"

        /**
         * String code for the "Last Quarter" Date Range
         *
         * Use {@link DateRangeOption#DR_LAST_QUARTER} and  {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_LAST_QUARTER} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_LAST_QUARTER: String = "last_quarter"

        /**
         * String code for the "Last Month" Date Range
         *
         * Use {@link DateRangeOption#DR_LAST_MONTH} and  {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_LAST_MONTH} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_LAST_MONTH: String = "last_month"

        /**
         * String code for the "Last 12 Months" Date Range
         *
         * Use {@link DateRangeOption#DR_LAST_12_MONTHS} and  {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_LAST_12_MONTHS} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_LAST_12_MONTHS: String = "last_12_months"

        /**
         * String code for the "All Dates" Date Range
         *
         * Use {@link DateRangeOption#DR_ALL_DATES} and  {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_ALL_DATES} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_ALL_DATES: String = "all_dates"

        /**
         * String code for the "Custom Date" Date Range
         *
         * Use {@link DateRangeOption#DR_CUSTOM_DATE} and  {@link DateRangeOption#getResourceKey()} instead.
         */
        @Deprecated(
            "Use {@link DateRangeOption#DR_CUSTOM_DATE} and  {@link DateRangeOption#getResourceKey()} instead. "
        )
        const val DR_CUSTOM_DATE: String = "custom_date"

        @JvmStatic
        fun isValidDateRange(drSettings: SyncRecord): Boolean {
            // A missing date reads as 0, and the result depends only on
            // DateRange.isDateRangeValid.
            val startInt: Int = MDURLUtil.getDate(drSettings, PARAM_START_DATE, 0)
            val endInt: Int = MDURLUtil.getDate(drSettings, PARAM_END_DATE, 0)
            val range = DateRange(startInt, endInt)
            return range.isDateRangeValid
        }

        @JvmStatic
        fun createDateRangeChoiceFromKey(
            mdGUI: PelnoviaGUI,
            dateKey: String
        ): DateRangeChoice? {
            // A linear search over every option; it ignores any exclusions and returns null for an
            // unknown key.
            for (drOption in DateRangeOption.entries) {
                if (drOption.resourceKey == dateKey) {
                    return DateRangeChoice(mdGUI, drOption, drOption.keyStroke)
                }
            }
            return null
        }
    }
}

/**
 * Builds the short label for the period parameters. Offset -2 with multiplier 1 gives "-2", offset
 * 3 with multiplier 2 gives "+3 x 2", and offset 0 with multiplier 3 gives "x 3" after trimming.
 * Null parameters, or offset 0 with multiplier 1, give five spaces, which keeps the label's width.
 */
fun DateRangePeriodParameters?.toLabelString() : String {
    val blankString = "     "
    if (this == null) return blankString
    val offset = if (this.periodOffset < 0) {
        this.periodOffset.toString()
    } else if (this.periodOffset > 0) {
        "+${this.periodOffset}"
    } else {
        ""
    }
    val multiple = if (this.periodMultiplier == 1) "" else "x ${this.periodMultiplier}"
    val s = "$offset $multiple".trim()
    return if (s.isNotBlank()) s else blankString
}
