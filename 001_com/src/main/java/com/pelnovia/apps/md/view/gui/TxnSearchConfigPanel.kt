/*
 * Builds a Swing form where each transaction search criterion (account, amount range, date range,
 * cleared status, description, check number, memo, investment action, tags and categories) pairs
 * an enabling checkbox with its input controls. Document, item, action and property listeners tick
 * a criterion's checkbox as soon as its input is edited, so callers only read the has…Criterion
 * flags and the getters, which return neutral sentinels when a criterion is off. The date
 * criterion is tracked against lastDateRange, and programmatic date changes are bracketed by the
 * _suppressDateChanges flag so they do not count as user edits. Callers can restore state through
 * the setters and through loadFromParameters or loadDateRangeFromParameters, and can write it back
 * to a SyncRecord through addDescriptionCriterion and storeDateRangeToParameters.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.AggregateTxnSearch
import com.zaltaria.pelnovia.model.DateRange
import com.zaltaria.pelnovia.model.InvestTxnType
import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.StringUtils
import com.zaltaria.util.getNullIfBlank
import com.pelnovia.apps.md.controller.AccountFilter
import com.pelnovia.apps.md.controller.FullAccountList
import com.pelnovia.apps.md.controller.time.DateRangeOption
import com.pelnovia.apps.md.view.gui.reporttool.GraphReportUtil
import com.pelnovia.apps.md.view.gui.select.AccountSelectList
import com.pelnovia.apps.md.view.gui.select.ClickLabelListPanel
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField
import com.pelnovia.apps.md.view.resources.MDResourceProvider
import com.pelnovia.awt.GridC
import com.pelnovia.awt.JDateField

import java.awt.GridBagLayout
import java.awt.GridLayout
import java.beans.PropertyChangeEvent
import java.beans.PropertyChangeListener

import javax.swing.Box
import javax.swing.ButtonGroup
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JTextField
import javax.swing.SwingConstants
import javax.swing.UIManager
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.Document

import kotlin.math.max

/** Transaction search configuration panel */
class TxnSearchConfigPanel(mdGUI: PelnoviaGUI, root: Account, horizontalLayout: Boolean,
                           showTagCtrls: Boolean, showCategories: Boolean, showActionCtrls: Boolean)
                          : MDFieldPanel(mdGUI), DocumentListener, PropertyChangeListener {

    /**
     * Book whose base currency formats amounts in setAmounts and whose accounts feed the account
     * selector and the category list.
     */
    private val book: AccountBook
    /**
     * Decimal separator from the user's preferences, used both to parse the amount fields and to
     * format amounts written back into them.
     */
    private val dec: Char
 
    /* Combination logic */
    private val unionRadio: JRadioButton
    /**
     * Both radios share one ButtonGroup, so getGroupingType only needs to test unionRadio.
     */
    private val intersectRadio: JRadioButton

    /* Criterion checkboxes */
    private val acctSrchBox: JCheckBox
    private val amtBox: JCheckBox
    private val descBox: JCheckBox
    private val dateBox: JCheckBox
    private val checkNumBox: JCheckBox
    private val memoBox: JCheckBox
    private val actionBox: JCheckBox
    private val clearedBox: JCheckBox
    private val tagsBox: JCheckBox
    private val categoryBox: JCheckBox
  
    /* Controls that affect search */
    private val acctChoice: AccountSelector
    private val amt1Field: JTextField
    private val amt2Field: JTextField
    private val descField: JTextField
    private val includeMemoBox = JCheckBox(mdGUI.strings.include_memo)
    private val dateRanger: DateRangeChooser
    /**
     * Baseline range against which propertyChange compares user date changes; it is refreshed
     * after every programmatic date update so that such updates never count as a change.
     */
    private var lastDateRange: DateRange? = null
    private var _suppressDateChanges: Boolean = false         // hack

    private val taxDateCheck: JCheckBox
    private val checkNumField: JTextField
    private val memoField: JTextField

    /* Action controls */
    private val actionField: SearchTxnActionsField

    /* Cleared status */
    private var clearedCheck: JCheckBox? = null
    /**
     * These three are nullable only because buildClearedPanel assigns them during init; since that
     * builder runs unconditionally, the !! uses elsewhere rely on it having run.
     */
    private var reconcilingCheck: JCheckBox? = null
    private var unclearedCheck: JCheckBox? = null

    /* Tag controls */
    private val tagField: SearchTxnTagsField
    /**
     * Assigned by buildTagsPanel, which init calls even when showTagCtrls is false, so reset and
     * setTags can dereference them whether or not the tag row is shown.
     */
    private var tagsAnd: JRadioButton? = null
    private var tagsExact: JRadioButton? = null
    private var tagsOr: JRadioButton? = null

    /* Category selector */
    private val categorySelector: AccountSelectList
   
    /**
     * Every control is created and laid out before any listener is attached at the end, so
     * building the form and applying its initial values do not tick any criterion checkbox.
     */
    init {
        actionField = SearchTxnActionsField(mdGUI)
        book = root.book
        val prefs = mdGUI.preferences
        dec = prefs.decimalChar
        val res = mdGUI.resources
        val strings = res.strings()

        // create checkboxes
        acctSrchBox = JCheckBox(res.labelify(strings.srch_by_acct))
        // Each criterion checkbox is right-aligned with its text left of the box, so the boxes
        // line up as a label column beside their controls.
        acctSrchBox.horizontalAlignment = SwingConstants.RIGHT
        acctSrchBox.horizontalTextPosition = SwingConstants.LEFT
        amtBox = JCheckBox(res.labelify(strings.srch_by_amt))
        amtBox.horizontalAlignment = SwingConstants.RIGHT
        amtBox.horizontalTextPosition = SwingConstants.LEFT
        descBox = JCheckBox(res.labelify(strings.table_column_description))
        descBox.horizontalAlignment = SwingConstants.RIGHT
        descBox.horizontalTextPosition = SwingConstants.LEFT
        dateBox = JCheckBox(res.labelify(strings.srch_by_date))
        dateBox.horizontalAlignment = SwingConstants.RIGHT
        dateBox.horizontalTextPosition = SwingConstants.LEFT
        checkNumBox = JCheckBox(res.labelify(strings.srch_by_checknum))
        checkNumBox.horizontalAlignment = SwingConstants.RIGHT
        checkNumBox.horizontalTextPosition = SwingConstants.LEFT
        memoBox = JCheckBox(res.labelify(strings.srch_by_memo))
        memoBox.horizontalAlignment = SwingConstants.RIGHT
        memoBox.horizontalTextPosition = SwingConstants.LEFT
        actionBox = JCheckBox(res.labelify(strings.srch_by_action))
        actionBox.horizontalAlignment = SwingConstants.RIGHT
        actionBox.horizontalTextPosition = SwingConstants.LEFT
        // Only the unticking direction is handled here; ticking comes from SearchTxnActionsField
        // when its selector button is pressed.
        actionBox.addActionListener {
            if (!actionBox.isSelected) {
                // when de-selecting the action box, clear the action selections
                actionField.selectNone()
            }
        }
        clearedBox = JCheckBox(res.labelify(strings.srch_by_cleared))
        clearedBox.horizontalAlignment = SwingConstants.RIGHT
        clearedBox.horizontalTextPosition = SwingConstants.LEFT

        tagsBox = JCheckBox(res.labelify(strings.srch_by_tag))
        tagsBox.horizontalAlignment = SwingConstants.RIGHT
        tagsBox.horizontalTextPosition = SwingConstants.LEFT
        categoryBox = JCheckBox(res.labelify(strings.table_column_category))
        categoryBox.horizontalAlignment = SwingConstants.RIGHT
        categoryBox.horizontalTextPosition = SwingConstants.LEFT

        // create controls that affect search
        amt1Field = JTextField("", 10)
        amt2Field = JTextField("", 10)
        descField = JTextField("", 25)
        dateRanger = DateRangeChooser(mdGUI, true)
        taxDateCheck = JCheckBox(strings.srch_use_tax_date)
        checkNumField = JTextField("", 10)
        memoField = JTextField("", 25)

        tagField = SearchTxnTagsField(mdGUI)

        // create combination logic controls
        intersectRadio = JRadioButton(strings.srch_op_intersect, true)
        unionRadio = JRadioButton(strings.srch_op_union, false)
        val opGroup = ButtonGroup()
        opGroup.add(intersectRadio)
        opGroup.add(unionRadio)

        // create acct selector
        val search = TxnSearchConfigPanelSearchClosure()
        // The account selector receives the search closure built just above.
        acctChoice = AccountSelector(mdGUI, book, search)
        // This runs before the item listener that ticks acctSrchBox is added at the end of init,
        // so the initial selection does not switch the account criterion on.
        acctChoice.selectFirstAccount()

        // display panel
        var tmpPanel = JPanel(GridBagLayout())
        tmpPanel.add(intersectRadio, GridC.getc(0, 0).fillboth().insets(0, 0, 0, 10))
        tmpPanel.add(unionRadio, GridC.getc(1, 0).fillboth())
        // The horizontal strut takes all extra width (wx 1), which keeps the two radios packed at
        // the left.
        tmpPanel.add(Box.createHorizontalStrut(10), GridC.getc(2, 0).wx(1f))
        addRow(strings.combine_criteria, tmpPanel, false)

        addRow(acctSrchBox, acctChoice)

        tmpPanel = JPanel(GridBagLayout())
        tmpPanel.add(JLabel(strings.srch_range0 + " "), GridC.getc(0, 0))
        tmpPanel.add(amt1Field, GridC.getc(1, 0).wx(1f).fillx())
        tmpPanel.add(JLabel(" " + strings.srch_range1 + " "), GridC.getc(2, 0))
        tmpPanel.add(amt2Field, GridC.getc(3,0).wx(1f).fillx())
        tmpPanel.add(JLabel(" " + strings.srch_range2), GridC.getc(4,0))
        addRow(amtBox, tmpPanel)

        // date
        tmpPanel = JPanel(GridBagLayout())
        dateRanger.addToPanel(tmpPanel, 0, 0, false)
        // The separate tax-date checkbox gets its own unlabeled row only when the
        // separate_tax_date preference is on; the date row is added the same way in both branches.
        if (prefs.getBoolSetting("gen.separate_tax_date", false)) { /* tax dates are enabled */
            addRow(dateBox, tmpPanel, 2)
            addRow(null as? String, taxDateCheck)
        } else { /* tax dates are not enabled */
            addRow(dateBox, tmpPanel, 2)
        }

        // cleared controls
        tmpPanel = buildClearedPanel(mdGUI)
        addRow(clearedBox, tmpPanel)

        // open box for description controls
        tmpPanel = JPanel(GridBagLayout())
        tmpPanel.add(descField, GridC.getc(0, 0).field())
        tmpPanel.add(includeMemoBox, GridC.getc(1, 0))
        addRow(descBox, tmpPanel)
 
        // check number box
        addRow(checkNumBox, checkNumField)

        // memo box
        addRow(memoBox, memoField)

        if (showActionCtrls)
            addRow(actionBox, actionField)  // action box

        // tag controls
        tmpPanel = buildTagsPanel(mdGUI)
        if (showTagCtrls) {
            addRow(tagsBox, tagField)       // tags box
            addRow(null as? String, tmpPanel)    // tag logic radio buttons
        }

        // In horizontal layout the category list starts a new column and spans 20 rows, so it sits
        // beside the other criteria; in vertical layout an 8-pixel gap separates it from the rows
        // above.
        if (horizontalLayout) {
            incrementColumn()
        } else {
            addRow(null as? String, Box.createVerticalStrut(8))
        }

        // Built before categorySelector exists; at this point acctSrchBox has not been ticked yet,
        // so hasAccountCriterion is false.
        val categoryFilter = buildCategoryFilter()
        categorySelector = AccountSelectList(mdGUI)
        categorySelector.accountFilter = categoryFilter
        if (showCategories) {
            addRow(categoryBox, categorySelector.view, GridC.getc().wxy(1f, 1f).fillboth().rowspan(if (horizontalLayout) 20 else 1))
            categorySelector.layoutComponentUI()
        }

        // add listeners
        amt1Field.document.addDocumentListener(this)
        amt2Field.document.addDocumentListener(this)
        descField.document.addDocumentListener(this)
        dateRanger.addPropertyChangeListener(this)
        checkNumField.document.addDocumentListener(this)
        memoField.document.addDocumentListener(this)

        // add account listener
        acctChoice.addItemListener { acctSrchBox.setSelected(true) }
    }

    /**
     * The account criterion state is saved first and restored last, so any item event raised while
     * the selector is refiltered cannot leave acctSrchBox switched on, because the item listener
     * from init ticks it on every event.
     */
    fun setAccountFilter(search: AcctFilter, defaultAcct: Account?, isNullAllowed: Boolean) {
        val isSelected = acctSrchBox.isSelected
        acctChoice.setNullSelectionAllowed(isNullAllowed)
        acctChoice.setAccountFilter(search, defaultAcct)
        acctSrchBox.setSelected(isSelected)
    }

    /** Tells the account selector that this panel is no longer in use. */
    fun goneAway() {
        acctChoice.goneAway()
    }

    /**
     * Makes a text criterion's checkbox follow whether its field holds non-blank text; the amount
     * box checks both fields, so with amt1 "5" and amt2 "" it stays ticked, and clearing amt1 as
     * well unticks it.
     */
    private fun updateSearchBoxes(doc: Document) {
        if ((doc === amt1Field.document) || (doc === amt2Field.document)) {
            amtBox.setSelected(!StringUtils.isBlank(amt1Field.text) || !StringUtils.isBlank(amt2Field.text))
        } else if (doc === descField.document) {
            descBox.setSelected(!StringUtils.isBlank(descField.text))
        } else if (doc === checkNumField.document) {
            checkNumBox.setSelected(!StringUtils.isBlank(checkNumField.text))
        } else if (doc === memoField.document) {
            memoBox.setSelected(!StringUtils.isBlank(memoField.text))
        }
    }

    /**
     * Order matters here: clearing the text fields, selecting the default account and changing the
     * date can all tick criterion boxes through the listeners, so every criterion box is unticked
     * only at the end.
     */
    fun reset() {
        intersectRadio.setSelected(true)
        acctChoice.selectDefaultAccount()
        amt1Field.text = ""
        amt2Field.text = ""
        descField.text = ""
        // The switch to this year is made with date handling suppressed, and lastDateRange is then
        // set to that range, so only a later user change away from this year ticks dateBox.
        _suppressDateChanges = true
        dateRanger.setSelectedOption(DateRangeOption.DR_THIS_YEAR)
        _suppressDateChanges = false
        lastDateRange = dateRanger.dateRange
        taxDateCheck.setSelected(false)
        checkNumField.text = ""
        memoField.text = ""
        clearedCheck!!.setSelected(true)
        reconcilingCheck!!.setSelected(true)
        unclearedCheck!!.setSelected(true)
        actionField.selectNone()
        tagField.selectNone()
        tagsOr!!.setSelected(true)
        acctSrchBox.setSelected(false)
        amtBox.setSelected(false)
        descBox.setSelected(false)
        dateBox.setSelected(false)
        checkNumBox.setSelected(false)
        memoBox.setSelected(false)
        actionBox.setSelected(false)
        clearedBox.setSelected(false)
        tagsBox.setSelected(false)
    }
   
    /**
     * Intersection is the result whenever the union radio is not selected.
     */
    fun getGroupingType(): AggregateTxnSearch.GroupingType {
        if (unionRadio.isSelected)
            return AggregateTxnSearch.GroupingType.UNION
        return AggregateTxnSearch.GroupingType.INTERSECTION
    }

    fun setGroupingType(combineType: AggregateTxnSearch.GroupingType) {
        if (combineType == AggregateTxnSearch.GroupingType.UNION) {
            unionRadio.setSelected(true)
        } else {
            intersectRadio.setSelected(true)
        }
    }

    /* Account criterion getters and setters */
    
    fun hasAccountCriterion(): Boolean {
        // A ticked box alone is not enough; a selected account must also exist, which can be
        // missing when the selector allows a null selection.
        return (acctSrchBox.isSelected && (acctChoice.getSelectedAccount() != null))
    }
   
    fun getAccount(): Account? {
        return if (!hasAccountCriterion()) { null } else { acctChoice.getSelectedAccount() }
    }

    /**
     * A null account or one the selector does not offer leaves both the selection and the checkbox
     * unchanged.
     */
    fun setAccount(newValue: Account?) {
        if (newValue == null) {
            return
        }
        if (!acctChoice.containsAccount(newValue)) {
            return          // account unavailable as search criterion
        }
        // The checkbox is ticked explicitly after the selection is made.
        acctChoice.setSelectedAccount(newValue)
        acctSrchBox.setSelected(true)
    }

    /* Category selection criteria setters and getters */
    fun hasCategoriesCriterion(): Boolean {
        // The category criterion counts only when the box is ticked and at least one category is
        // selected.
        return categoryBox.isSelected && (categorySelector.selectedCount > 0)
    }
   
    /**
     * Returns the selector's live filter object rather than a list of accounts.
     */
    fun getCategories(): AccountFilter? {
        return if (!hasCategoriesCriterion()) { null } else { categorySelector.accountFilter }
    }

    fun setCategories(categoriesFilter: AccountFilter?) {
        categorySelector.setAccountFilter(categoriesFilter)
        categoryBox.setSelected(categoriesFilter != null)
    }

    /**
     * The box is ticked when the encoded string is non-empty, and GraphReportUtil then selects the
     * matching entries in categorySelector.
     */
    fun setCategories(categoriesStr: String?) {
        categoryBox.setSelected(!StringUtils.isEmpty(categoriesStr))
        GraphReportUtil.selectIndices(book, categoriesStr, categorySelector, true)
    }

    fun getCategoriesString(): String? {
        // Encodes the current category filter through GraphReportUtil, or returns null when no
        // category criterion applies.
        return if (hasCategoriesCriterion()) GraphReportUtil.encodeAcctList(getCategories()) else null
    }

    /* Amount criterion getters and setters */

    fun hasAmountCriterion(): Boolean {
        return amtBox.isSelected
    }
   
    /**
     * Returns the sentinel Double.MIN_VALUE when the criterion is off; if the text will not parse,
     * the field is cleared, which through the document listener unticks amtBox when amt2Field is
     * blank too, and the same sentinel is returned.
     */
    fun getMinimumAmount(): Double {
        if (!hasAmountCriterion())
            return java.lang.Double.MIN_VALUE
        return try {
            StringUtils.parseDouble(amt1Field.text, dec)
        } catch (ignore: NumberFormatException) {
            amt1Field.text = ""
            java.lang.Double.MIN_VALUE
        }
    }
   
    /**
     * Mirrors getMinimumAmount with Double.MAX_VALUE as the sentinel for no upper bound or
     * unparseable text.
     */
    fun getMaximumAmount(): Double {
        if (!hasAmountCriterion())
            return java.lang.Double.MAX_VALUE
        return try {
            StringUtils.parseDouble(amt2Field.text, dec)
        } catch (ignore: NumberFormatException) {
            amt2Field.text = ""
            java.lang.Double.MAX_VALUE
        }
    }
   
    /**
     * A bound equal to its sentinel leaves its field untouched, so setAmounts(10.0,
     * Double.MAX_VALUE) fills only amt1Field; the value goes through the base currency's long form
     * before it is formatted with dec.
     */
    fun setAmounts(minimum: Double, maximum: Double) {
        val curr = book.currencies.baseType
        if (minimum != java.lang.Double.MIN_VALUE) {
            // Writing non-blank text here ticks amtBox through the document listener, so this
            // method never ticks it itself.
            amt1Field.text = curr.formatSemiFancy(curr.getLongValue(minimum),dec)
        }
        if (maximum != java.lang.Double.MAX_VALUE) {
            amt2Field.text = curr.formatSemiFancy(curr.getLongValue(maximum),dec)
        }
    }
   
    /* Description criterion getters and setters */

    fun hasDescriptionCriterion(): Boolean {
        return descBox.isSelected
    }

    /** Gets the description criterion */
    private fun getDescription(): String? {
        return if (!hasDescriptionCriterion()) { null } else { descField.text }
    }

    /**
     * Sets the description criterion
     *
     * @param description The description to search for */
    private fun setDescription(description: String?) {
        // Setting the text ticks or unticks descBox through the document listener, depending on
        // whether the text is blank.
        descField.text = description
    }
   
    /* Date criterions and setters */

    fun hasDateCriterion(): Boolean {
        return dateBox.isSelected
    }
   
    fun getMinimumDate(): Int {
        // Integer.MIN_VALUE and Integer.MAX_VALUE (in getMaximumDate) act as open bounds when no
        // date criterion is set; otherwise the int date value of the chooser's start or end field
        // is read.
        return if (!hasDateCriterion()) { java.lang.Integer.MIN_VALUE } else { (dateRanger.getStartField() as JDateField).dateInt }
    }
   
    fun getMaximumDate(): Int {
        return if (!hasDateCriterion()) { java.lang.Integer.MAX_VALUE } else { (dateRanger.getEndField() as JDateField).dateInt }
    }
   
    fun setCustomDates(minDate: Int, maxDate: Int) {
        // if min and max both specified, then treat it as if there is a date criterion
        val isDateCriterionSet = (minDate != java.lang.Integer.MIN_VALUE && maxDate != java.lang.Integer.MAX_VALUE)
        setCustomDates(minDate, maxDate, isDateCriterionSet)
    }

    fun setDatesToThisYear() {
        // This change is not suppressed and lastDateRange is not updated, so propertyChange may
        // tick dateBox as well; the explicit call below ticks it in any case.
        dateRanger.setSelectedOption(DateRangeOption.DR_THIS_YEAR)
        setDateCriterionSelected()
    }

    /** Pass in true for the boolean to have the setCustomDates method treat it as if there is a "Date" criterion */
    fun setCustomDates(minDate: Int, maxDate: Int, isDateCriterionSet: Boolean) {
        // Suppression covers both setStartDate and setEndDate, so the intermediate range between
        // the two calls never reaches propertyChange.
        _suppressDateChanges = true
        if (isDateCriterionSet) {
            dateRanger.setStartDate(minDate)
            dateRanger.setEndDate(maxDate)
        } else {
            dateRanger.selectAllDates()
        }
        _suppressDateChanges = false
        // The new range becomes the baseline, so a later user edit that returns to it unticks
        // dateBox.
        lastDateRange = dateRanger.dateRange

        if (isDateCriterionSet) {
            setDateCriterionSelected()
        }
    }

    fun setDateCriterionSelected() {
        dateBox.setSelected(true)
    }

    fun getTaxDateOnly(): Boolean {
        // The tax-date option counts only while the date criterion is on, even if taxDateCheck
        // itself is ticked.
        return if (!hasDateCriterion()) { false } else { taxDateCheck.isSelected }
    }

    fun setTaxDateOnly(useTaxDate: Boolean) {
        taxDateCheck.setSelected(useTaxDate)
    }

    fun loadDateRangeFromParameters(settings: SyncRecord): Boolean {
        // suppress date-change handling while loading, then restore the previous state
        var hack = _suppressDateChanges
        _suppressDateChanges = true
        // DR_ALL_DATES is passed as the default option; lastDateRange is not refreshed here, so
        // the next user date change is compared against the previous baseline.
        val result = dateRanger.loadFromParameters(settings, DateRangeOption.DR_ALL_DATES)
        _suppressDateChanges = hack
        return result
    }

    fun storeDateRangeToParameters(settings: SyncRecord) {
        dateRanger.storeToParameters(settings)
    }

    /* Check number criterion getters and setters */
    
    fun hasCheckNumCriterion(): Boolean {
        return checkNumBox.isSelected
    }
   
    fun getCheckNum(): String? {
        // The getters for check number and memo return the raw field text, which may be blank,
        // whenever the box is ticked.
        return if (!hasCheckNumCriterion()) { null } else { checkNumField.text }
    }

    fun setCheckNum(checkNum: String?) {
        // Like setDescription, this relies on the document listener to tick or untick checkNumBox.
        checkNumField.text = checkNum
    }

    /* Memo criterion getters and setters */
 
    fun hasMemoCriterion(): Boolean {
        return memoBox.isSelected
    }

    fun getMemo(): String? {
        return if (!hasMemoCriterion()) { null } else { memoField.text }
    }

    fun setMemo(memo: String?) {
        memoField.text = memo
    }

    /* Cleared status getters and setters */

    fun hasClearedCriterion(): Boolean {
        return clearedBox.isSelected
    }

    fun getClearedCleared(): Boolean {
        // With the cleared criterion off, these three getters all return true, so every cleared
        // status passes.
        return if (!hasClearedCriterion()) { true } else { clearedCheck!!.isSelected }
    }

    fun getClearedReconciling(): Boolean {
        return if (!hasClearedCriterion()) { true } else { reconcilingCheck!!.isSelected }
    }

    fun getClearedUncleared(): Boolean {
        return if (!hasClearedCriterion()) { true } else { unclearedCheck!!.isSelected }
    }

    /**
     * Setting isSelected from code fires no action event, so the per-status listeners from
     * buildClearedPanel do not run, and clearedBox is ticked explicitly here instead.
     */
    fun setClearedFlags(cleared: Boolean, reconciling: Boolean, uncleared: Boolean) {
        clearedCheck!!.isSelected = cleared
        reconcilingCheck!!.isSelected = reconciling
        unclearedCheck!!.isSelected = uncleared
        clearedBox.setSelected(true)
    }

    /* Tag criterion getters and setters */

    fun hasTagsCriterion(): Boolean {
        return tagsBox.isSelected
    }

    fun getTags(): List<String> {
        // An empty list stands for no tag criterion.
        return if (!hasTagsCriterion()) { mutableListOf() } else { tagField.selectedTags }
    }

    /**
     * EXACT is tested before AND, and OR is the fallback both when tags are off and when neither
     * of the other radios is selected.
     */
    fun getTagLogic(): TagLogic {
        if (!hasTagsCriterion()) {
            return TagLogic.OR
        }
        if (tagsExact!!.isSelected) {
            return TagLogic.EXACT
        }
        return if (tagsAnd!!.isSelected) TagLogic.AND else TagLogic.OR
    }

    /**
     * A null list returns at once, leaving the tag logic and tagsBox unchanged; any other list,
     * even an empty one, ticks tagsBox.
     */
    fun setTags(tagList: List<String>?, tagLogic: TagLogic) {
        if (tagList == null) {
            return
        }
        tagField.setSelectedTags(tagList)
        if (TagLogic.AND == tagLogic) {
            tagsAnd!!.isSelected = true
        } else if (TagLogic.EXACT == tagLogic) {
            tagsExact!!.isSelected = true
        } else {
            tagsOr!!.isSelected = true
        }
        tagsBox.setSelected(true)
    }

    /* Action cirteria getters and setters */

    fun hasActionsCriterion(): Boolean {
        return actionBox.isSelected
    }

    fun getActions(): List<InvestTxnType>? {
        // When the action criterion is off, an empty list is returned, not null.
        return if (!hasActionsCriterion()) { mutableListOf() } else { actionField.selectedActions }
    }

    /**
     * A null list changes nothing; otherwise the actions are selected and actionBox is ticked.
     */
    fun setActions(actionList: List<InvestTxnType>?) {
        if (actionList == null) {
            return
        }
        actionField.setSelectedActions(actionList)
        actionBox.setSelected(true)
    }

    /* DocumentListener methods - these update the search checkboxes */

    override fun insertUpdate(e: DocumentEvent) {
        // All three DocumentListener callbacks route to updateSearchBoxes, so inserts, removals
        // and attribute changes all resync the matching checkbox.
        val doc = e.document
        updateSearchBoxes(doc)
    }

    override fun removeUpdate(e: DocumentEvent) {
        val doc = e.document
        updateSearchBoxes(doc)
    }

    override fun changedUpdate(e: DocumentEvent) {
        val doc = e.document
        updateSearchBoxes(doc)
    }

    /**
     * Takes the widest preferred width among the criterion checkboxes (categoryBox is not
     * included) and adds the look-and-feel checkbox icon width when one is installed; for example,
     * widths 80, 95 and 110 with a 13-pixel icon give 123.
     */
    fun getLabelWidth(): Int {
        var maxWidth = 0
        maxWidth = acctSrchBox.preferredSize.width
        maxWidth = max(maxWidth.toDouble(), amtBox.preferredSize.width.toDouble()).toInt()
        maxWidth = max(maxWidth.toDouble(), descBox.preferredSize.width.toDouble()).toInt()
        maxWidth = max(maxWidth.toDouble(), dateBox.preferredSize.width.toDouble()).toInt()
        maxWidth = max(maxWidth.toDouble(), checkNumBox.preferredSize.width.toDouble()).toInt()
        maxWidth = max(maxWidth.toDouble(), memoBox.preferredSize.width.toDouble()).toInt()
        maxWidth = max(maxWidth.toDouble(), actionBox.preferredSize.width.toDouble()).toInt()
        maxWidth = max(maxWidth.toDouble(), clearedBox.preferredSize.width.toDouble()).toInt()
        maxWidth = max(maxWidth.toDouble(), tagsBox.preferredSize.width.toDouble()).toInt()
        // UIManager may hold no Icon under this key, in which case the safe cast yields null and
        // no icon width is added.
        var o: Any? = UIManager.get("CheckBox.icon")
        val icon: Icon? = o as? Icon
        if (icon != null) {
            maxWidth += icon.iconWidth
        }
       return maxWidth
    }

    override fun propertyChange(event: PropertyChangeEvent) {
        val name = event.propertyName
        // Because the box is set to the result of the comparison, a user change back to the
        // baseline range unticks it.
        if ("dateRangeChanged" == name && !_suppressDateChanges) {
            // a range change we didn't make ourselves selects the date criterion if it differs from the last range set
            dateBox.setSelected(!dateRanger.dateRange.equals(lastDateRange))
        }
    }

    /**
     * Pressing the action selector's button ticks actionBox after the inherited popup handling
     * runs.
     */
    private inner class SearchTxnActionsField(mdGUI: PelnoviaGUI) : TxnActionPopupSelector(mdGUI) {
        @Synchronized
        override fun selectorButtonPressed() {
            super.selectorButtonPressed()
            actionBox.setSelected(true)
        }
    }

    /**
     * Tag field bound to mdGUI.currentBook whose selector button ticks tagsBox.
     */
    private inner class SearchTxnTagsField(mdGUI: PelnoviaGUI) : TxnTagsField(mdGUI, mdGUI.currentBook) {
        @Synchronized
        override fun selectorButtonPressed() {
            super.selectorButtonPressed()
            tagsBox.setSelected(true)
        }

        /**
         * Clears the selection by setting an empty tag array and repaints so the field shows the
         * empty state at once.
         */
        fun selectNone() {
            setSelectedTags(arrayOf<String>())
            repaint()
        }
    }

    /**
     * The post-incremented x puts the "none" label, AND, OR, EXACT and a stretching strut in
     * columns 0 through 4.
     */
    private fun buildTagsPanel(resources: MDResourceProvider): JPanel {
        val supportPanel = JPanel(GridBagLayout())

        // add a clickable label that clears the tag selection
        val clickPanel = ClickLabelListPanel()
        // Clicking "none" clears the tags but still ticks tagsBox, so the tag criterion becomes
        // active with an empty selection.
        val selectNone = MDAction.makeKeyedAction(mdGUI, "none", "accountfilter.none") {
            tagField.selectNone()
            tagsBox.setSelected(true)
        }
        clickPanel.addLabel(selectNone)
        clickPanel.layoutUI()
        var x = 0
        supportPanel.add(clickPanel, GridC.getc(x++,0))

        // add radio buttons for tag boolean logic
        tagsAnd = JRadioButton(resources.strings().findAnd_text)
        supportPanel.add(tagsAnd, GridC.getc(x++, 0).rightInset(10))
        tagsOr = JRadioButton(resources.strings().findOr_text)
        supportPanel.add(tagsOr, GridC.getc(x++, 0).rightInset(10))
        tagsExact = JRadioButton(resources.strings().findExact_text)
        supportPanel.add(tagsExact, GridC.getc(x++, 0).rightInset(10))
        supportPanel.add(Box.createHorizontalStrut(10), GridC.getc(x++, 0).wx(1f))

        // add radio buttons to button group
        val tagBoolean = ButtonGroup()
        tagBoolean.add(tagsAnd)
        tagBoolean.add(tagsOr)
        tagBoolean.add(tagsExact)
        // OR is the initial tag logic, which matches the value reset restores and getTagLogic's
        // fallback.
        tagBoolean.setSelected(tagsOr!!.model, true)
        return supportPanel
    }

    /**
     * Clicking any status checkbox ticks clearedBox; the three share one row with 8-pixel gaps.
     */
    private fun buildClearedPanel(resources: MDResourceProvider): JPanel {
        clearedCheck = JCheckBox(resources.strings().cleared)
        clearedCheck!!.addActionListener { clearedBox.setSelected(true) }
        reconcilingCheck = JCheckBox(resources.strings().reconciling)
        reconcilingCheck!!.addActionListener { clearedBox.setSelected(true) }
        unclearedCheck = JCheckBox(resources.strings().uncleared)
        unclearedCheck!!.addActionListener { clearedBox.setSelected(true) }
        val clearedPanel = JPanel(GridLayout(1, 3, 8, 0))
        clearedPanel.add(clearedCheck!!)
        clearedPanel.add(reconcilingCheck!!)
        clearedPanel.add(unclearedCheck!!)
        return clearedPanel
    }

    /**
     * Starts from a filter that allows income, expense, loan and liability accounts over the
     * book's full list; when existing is given, accounts of a type that existing allowed but that
     * existing's filter rejects are excluded.
     */
    private fun buildCategoryFilter(existing: AccountFilter? = null): AccountFilter {
        val categoryFilter = AccountFilter("all_categories")
        categoryFilter.addAllowedType(Account.AccountType.INCOME)
        categoryFilter.addAllowedType(Account.AccountType.EXPENSE)
        categoryFilter.addAllowedType(Account.AccountType.LOAN)
        categoryFilter.addAllowedType(Account.AccountType.LIABILITY)
        val fullCategoryList = FullAccountList(book, categoryFilter, true)
        categoryFilter.setFullList(fullCategoryList)
        if (existing != null) {
            val previouslyAllowedTypes = existing.getAllowedTypes()
            for (acct in categoryFilter.buildIncludedAccountList(book)) {
                if (previouslyAllowedTypes.contains(acct.accountType)) {
                    if (!existing.filter(acct)) {
                        categoryFilter.exclude(acct)
                    }
                }
            }
        }
        // if there is an account criterion, include every category again
        if (hasAccountCriterion()) {
            for (acct in fullCategoryList.fullAccountList) {
                if (acct.accountType.isCategory) {
                    categoryFilter.include(acct)
                }
            }
        }
        return categoryFilter
    }

    /** @param search The search to add criteria to; may be null if this is simply meant to store parameters
     * @param config The config object where parameters will be stored; may be null if the parameters aren't desired
     */
    fun addDescriptionCriterion(search: AggregateTxnSearch?, config: SyncRecord?) {
        // Blank description text is turned into null through getNullIfBlank, so no description
        // criterion is added for it.
        val descText = if (hasDescriptionCriterion()) { getNullIfBlank(getDescription()) } else { null }
        if (descText != null) {
            val text = descText
            // includeMemoBox decides whether the text is matched against the description alone or
            // against the description and the memo.
            val fields = if (includeMemoBox.isSelected) { TxnDescriptionSearch.SearchTarget.descriptionAndMemo } else { TxnDescriptionSearch.SearchTarget.description }
            search?.addCriteria(TxnDescriptionSearch(text, fields, false))
        }
        // The config keys are written even when search is null, and desc is stored as null when
        // there is no usable description.
        config?.put("desc", descText)
        config?.put("srch_memo_for_desc", includeMemoBox.isSelected)
    }

    /**
     * Reads the same keys addDescriptionCriterion writes; a missing desc becomes an empty string,
     * which through the document listener leaves descBox unticked, and a missing memo flag becomes
     * false.
     */
    fun loadFromParameters(settings: SyncRecord) {
        var s = settings["desc"] as String?
        if (s == null) s = ""
        this.setDescription(s)
        val b = settings.getBoolean("srch_memo_for_desc")
        includeMemoBox.isSelected = b ?: false
    }
}
