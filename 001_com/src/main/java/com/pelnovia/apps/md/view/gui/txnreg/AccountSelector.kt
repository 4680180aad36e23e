/*
 * A Swing panel for choosing one account from an AccountBook, limited to accounts that pass an
 * AcctFilter. In typeable mode the user types into a text field. Each edit is matched through
 * CategorySuggestion, and the matches appear in a lazily built CategorySuggestionsPanel. In
 * non-typeable mode a label and a selector button open the same popup. Every path stores its
 * choice in selectedAccount. updateEditor copies that choice into the field and label, and
 * ItemListeners receive an event when the account changes. When nothing matches, a
 * CreateAccountWizard can create a category, and AccountCellEditor lets a JTable use the panel as
 * its editor.
 */
package com.pelnovia.apps.md.view.gui.txnreg

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.zaltaria.pelnovia.model.AccountUtil
import com.zaltaria.pelnovia.model.AcctFilter
import com.pelnovia.apps.md.controller.suggestion.CategorySuggestion
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer
import com.pelnovia.apps.md.view.gui.CreateAccountWizard
import com.pelnovia.apps.md.view.gui.MDAction
import com.pelnovia.apps.md.view.gui.MDColors
import com.pelnovia.apps.md.view.gui.MDImages
import com.pelnovia.apps.md.view.gui.PelnoviaGUI
import com.pelnovia.apps.md.view.gui.PelnoviaLAF
import com.pelnovia.awt.GridC
import com.pelnovia.util.Platform

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.GridBagLayout
import java.awt.ItemSelectable
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.EventListener
import java.util.EventObject

import javax.swing.AbstractCellEditor
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.table.TableCellEditor

import kotlin.math.max

/**
 * The default account is the first account found under the book's root that passes the filter, or
 * null if none does; the companion helper computes it before the panel is built.
 */
open class AccountSelector @JvmOverloads constructor(
    private val mdGUI: PelnoviaGUI,
    val book: AccountBook,
    private var acctSearch: AcctFilter,
    private var defaultAccount: Account? = getFirstMatchUnderAccount(book.getRootAccount(), acctSearch)
) : JPanel(GridBagLayout()), ItemSelectable, ActionListener {

    private val strings = mdGUI.strings;
    /**
     * Holds the current choice. setSelectedAccount writes it, and so does the completer's
     * selectAcct. Null means no account.
     */
    private var selectedAccount: Account? = null
    private val listeners = ArrayList<ItemListener>()
    /**
     * Backing value for isTypeable. It picks the text field or the label layout, and it also
     * selects the small selector glyph.
     */
    private var typeableAccount: Boolean = true
    /**
     * Placeholder text. Both the field and the label draw it when they are empty and unfocused.
     * updateEditor also writes it into them when no account is selected.
     */
    private var nullEntryLabel: String? = null
    /**
     * When true, setSelectedAccount ignores null and containsAccount rejects null.
     * setSelectedAccountByName also falls back to the default account for unknown names.
     */
    private var disallowNullSelection: Boolean = true
    /**
     * Passed to showSuggestedAccounts in negated form, together with typeableAccount.
     */
    private var suppressFullNamesInPopup = false
    private var showIconInLabel: Boolean = true
    /**
     * Starts at NONE, which applies no styling; the first setVisible(true) switches it to DEFAULT.
     */
    private var style = Style.NONE
    /**
     * When true and the typed text matches no account, insertUpdate offers an action that creates
     * a category.
     */
    private var canCreateCategories: Boolean = false

    // display support
    private val renderer: AccountTreeCellRenderer
    private val rightSpacer: Component = Box.createHorizontalStrut(12)
    /**
     * updateUI restyles the field for each Style. REGISTER delegates to PelnoviaLAF. CONFIRMATION
     * and DEFAULT clear the background, drop the border except on Mac, and choose the foreground
     * by editability; DEFAULT also makes the field opaque. NONE keeps the look-and-feel defaults.
     */
    private val textField: JTextField = object : JTextField() {
        override fun updateUI() {
            super.updateUI()
            val colors = MDColors.getSingleton()
            when (style) {
                Style.REGISTER -> PelnoviaLAF.applyRegisterUI(this)
                Style.CONFIRMATION -> {
                    background = null
                    if (!Platform.isMac) border = PelnoviaLAF.zeroBorder
                    foreground = if (isEditable) colors.registerTextFG else colors.secondaryTextFG
                }
                Style.DEFAULT -> {
                    isOpaque = true
                    background = null
                    if (!Platform.isMac) border = PelnoviaLAF.zeroBorder
                    foreground = if (isEditable) colors.registerTextFG else colors.secondaryTextFG
                }
                Style.NONE -> {
                }
            }
        }

        override fun toString(): String {
            return "acct sel text field"
        }

        // Draws the placeholder in the tertiary color at the text baseline, but only when the
        // field is unfocused and blank and a placeholder is set.
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            val oldColor = g.color
            if (isFocusOwner) return
            if (text.isNullOrBlank()) {
                val placeholder = nullEntryLabel
                if (placeholder.isNullOrBlank()) return
                g.color = mdGUI.colors.tertiaryTextFG
                g.drawString(placeholder, margin.left + insets.left, getBaseline(width, height))
            }
            g.color = oldColor
        }

        // repaint so the placeholder label is shown or hidden
        override fun processFocusEvent(evt: FocusEvent) {
            // Focus changes only alter the drawing when a placeholder exists, so a repaint is
            // requested only then.
            if (nullEntryLabel != null) {
                when (evt.id) {
                    FocusEvent.FOCUS_GAINED, FocusEvent.FOCUS_LOST -> repaint()
                }
            }
            // call super method
            super.processFocusEvent(evt)
        }
    }

    private val accountLabel: JLabel

    // selectorButton, if visible
    private val selectorButton: JButton

    /**
     * Set to true while updateEditor or insertUpdate is rewriting text. updateEditor restores the
     * earlier value, so nested calls keep the outer state.
     */
    private var editingAcctName: Boolean = false

    // extra action to perform if necessary
    private var extraActions: List<MDAction>? = null

    /** enabled when a new category should be created  */
    private val autoCreateCategoryAction: MDAction = MDAction.make(strings.create_cat + " \"...\"").enabled(false)
    /**
     * Lets AccountCellEditor return the selector itself, because inside that inner class this
     * refers to the editor.
     */
    private val thisObj = this
    /**
     * Foreground that updateEditor applies when an account is selected; null falls back to the
     * default text color.
     */
    private var textFg: Color? = null
    /**
     * Matcher for typed text. setAccountFilter keeps its filter in step with acctSearch.
     */
    private val categorySuggestions: CategorySuggestion = CategorySuggestion(book, acctSearch)
    /**
     * Built on demand by getCategorySuggestionsPanel. setExtraActions clears it so the next popup
     * is rebuilt with the new actions.
     */
    private var categorySuggestionsPanel: CategorySuggestionsPanel? = null

    /**
     * Kept so that focusLost can leave the popup alone while the wizard is on screen.
     */
    private var createAccountDialog: CreateAccountWizard? = null

    /** if true show matching dropdown when field gains focus  */
    private var showSuggestionsOnFocus: Boolean = false

    private var editor: AccountCellEditor? = null

    /** returns whether or not the selector is in "Create New Category" mode  */
    val isCreatingNewCategory: Boolean
        get() = autoCreateCategoryAction.isEnabled()

    /**
     * Runs after the property initializers, so textField already exists here. The button and label
     * must be built before the isTypeable setter lays them out, and listeners are wired last.
     */
    init {
        // The button's updateUI rebuilds its icon from the current foreground after each
        // look-and-feel change, with a secondary-color pressed icon. It is kept out of the focus
        // cycle, so Tab skips it.
        selectorButton = object : JButton(selectorImage) {
            override fun updateUI() {
                super.updateUI()
                val colors = MDColors.getSingleton()
                val images = MDImages.getSingletonImages()
                var fg = foreground
                if (fg == null) fg = colors.defaultTextForeground
                icon = images.getIconWithColor(selectorImageName(), fg)
                pressedIcon = images.getIconWithColor(
                    selectorImageName(),
                    colors.secondaryTextFG
                )
                if (style == Style.REGISTER) {
                    PelnoviaLAF.applyRegisterUI(this)
                } else {
                    isContentAreaFilled = false
                    isBorderPainted = false
                }
                isFocusable = false
            }
        }

        renderer = AccountTreeCellRenderer(mdGUI)

        accountLabel = object : JLabel(" ") {
            override fun updateUI() {
                super.updateUI()
                val bg = textField.background
                val fg = textField.foreground
                isOpaque = false
            }

            override fun toString(): String {
                return "acct sel label"
            }

            // Draws the placeholder when the label is empty and unfocused. x is the left inset,
            // and the baseline sits above the descent and bottom inset: with height 24, descent 4
            // and bottom inset 2, the text is drawn at y = 18.
            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)
                val oldColor = g.color
                val placeholder = nullEntryLabel
                if (placeholder.isNullOrBlank()) return
                val text = text
                if (!text.isNullOrBlank()) return
                // we're not painting the place holder if we're focused
                if (isFocusOwner) return

                g.color = MDColors.getSingleton().secondaryTextFG
                var xshift = 0
                var yshift = 0
                val margins = insets
                if (margins != null) {
                    xshift += margins.left
                    yshift += margins.bottom
                }
                val fm = g.fontMetrics
                g.drawString(placeholder, xshift, height - fm.descent - yshift)
                g.color = oldColor
            }
        }

        accountLabel.isOpaque = false
        isOpaque = false

        // Calls the setter to build the first layout. With the default of true, this adds the text
        // field at column 1 and the button at column 2.
        run { isTypeable = typeableAccount }

        // The completer registers itself as the field's focus listener in its own init, so one
        // instance handles both edits and focus.
        textField.document.addDocumentListener(AccountCompleter())

        // Up or Down with no modifiers scrolls an active popup, or opens the popup if none is
        // active. Escape dismisses the popup only in create mode, then leaves that mode.
        textField.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(evt: KeyEvent) {
                var selectedAccountName: String?
                when (evt.keyCode) {
                    KeyEvent.VK_UP -> if (evt.modifiersEx == 0) {
                        if (categorySuggestionsPanel?.isActive == true) {
                            categorySuggestionsPanel?.scroll(evt)

                        } else {
                            showPopup()
                        }
                    }

                    KeyEvent.VK_DOWN -> if (evt.modifiersEx == 0) {
                        if (categorySuggestionsPanel?.isActive == true) {
                            categorySuggestionsPanel?.scroll(evt)
                        } else {
                            showPopup()
                        }
                    }

                    KeyEvent.VK_ESCAPE -> {
                        if (isCreatingNewCategory) categorySuggestionsPanel?.dismiss()
                        resetNewCategory()
                    }

                    // Enter acts only while the popup is active. In create mode it opens the
                    // wizard on the typed text; otherwise it selects the highlighted name. It then
                    // leaves create mode, closes the popup, moves focus on and consumes the event
                    // so nothing else handles it.
                    KeyEvent.VK_ENTER -> {
                        if ((categorySuggestionsPanel?.isActive == true) && categorySuggestionsPanel != null) {
                            selectedAccountName = categorySuggestionsPanel?.highlightedCategory
                            if (isCreatingNewCategory) {
                                createNewCategory()
                            } else setSelectedAccountByName(selectedAccountName)
                            resetNewCategory()
                            categorySuggestionsPanel?.dismiss()
                            textField.transferFocus()
                            evt.consume()
                        }
                    }
                }
            }
        })

        // Clicking the label opens the popup, while the button reaches it through actionPerformed.
        accountLabel.addMouseListener(AccountMouseListener())
        selectorButton.addActionListener(this)
    }

    /**
     * Takes a root account and uses that account's book. The default is the first match under the
     * given root, not the book's root.
     */
    @JvmOverloads
    constructor(
        mdGUI: PelnoviaGUI,
        root: Account,
        search: AcctFilter,
        defaultAccount: Account? = getFirstMatchUnderAccount(root, search)
    ) : this(
        mdGUI,
        root.book,
        search,
        defaultAccount
    )

    /**
     * The setter removes all four children first, so repeated calls never add duplicates. Typeable
     * puts the field at column 1, filling both ways, with the button at column 2. Otherwise the
     * label goes at column 1 with a right inset of 12 and the button at column 0.
     */
    var isTypeable: Boolean
        get() = typeableAccount
        @Synchronized set(typeable) {
            typeableAccount = typeable
            remove(textField)
            remove(accountLabel)
            remove(selectorButton)
            remove(rightSpacer)
            if (typeable) {
                add(textField, GridC.getc(1, 0).wxy(1.0f, 1.0f).fillboth())
                setSelectorButtonPosition(4)
            } else {
                add(accountLabel, GridC.getc(1, 0).wx(1.0f).rightInset(12).fillboth())
                setSelectorButtonPosition(2)
            }
        }

    /**
     * The first time the panel is shown with no style, it is promoted to DEFAULT, which moves the
     * button and reapplies the UI.
     */
    override fun setVisible(vis: Boolean) {
        if (vis && style == Style.NONE) {
            setStyle(Style.DEFAULT)
        }
        super.setVisible(vis)
    }

    /** allows user to create new category if no category matches  */
    fun setCanCreateCategories(canCreateCategories: Boolean) {
        this.canCreateCategories = canCreateCategories
    }

    val rootAccount: Account get() = book.getRootAccount()


    fun setShowSuggestionsOnFocus(show: Boolean) {
        this.showSuggestionsOnFocus = show
    }

    fun setShowFullAccountName(showFullAccountName: Boolean) {
        renderer.setShowFullAccountName(showFullAccountName)
    }

    /** whether to leave full account names out of the popup  */
    fun setSuppressFullNamesInPopup(suppressFullNamesInPopup: Boolean) {
        this.suppressFullNamesInPopup = suppressFullNamesInPopup
    }

    override fun addKeyListener(listener: KeyListener) {
        textField.addKeyListener(listener)
    }

    /**
     * Null passes only when null selection is allowed; any other account must match the current
     * filter.
     */
    fun containsAccount(acct: Account?): Boolean {
        if (acct == null) {
            return !disallowNullSelection
        }
        return acctSearch.matches(acct)
    }

    /**
     * Also hands the text to the renderer and repaints, but the stored text is not rewritten until
     * updateEditor next runs.
     */
    fun setNullEntryLabel(nullEntryLabel: String?) {
        this.nullEntryLabel = nullEntryLabel
        renderer.setNullEntryLabel(nullEntryLabel)
        repaint()
    }

    /**
     * One editor is created lazily and reused, so every table using this selector shares its
     * state.
     */
    fun toCellEditor(): AccountCellEditor? {
        if (editor == null) editor = AccountCellEditor()
        return editor
    }

    fun setNullSelectionAllowed(allowed: Boolean) {
        disallowNullSelection = !allowed
    }

    /** whether or not to show an icon in the account label  */
    fun setShowIconInLabel(showIconInLabel: Boolean) {
        this.showIconInLabel = showIconInLabel
    }

    /**
     * Leaves create mode and removes the create action from the popup, if a popup exists.
     */
    private fun resetNewCategory() {
        autoCreateCategoryAction.enabled(false)
        if (categorySuggestionsPanel != null) categorySuggestionsPanel?.setDefaultAction(null)
    }

    /**
     * Creates a category from whatever is currently typed, then leaves create mode.
     */
    fun createNewCategory() {
        val catName = textField.text
        createNewCategory(catName)
        resetNewCategory()
    }

    /**
     * Create a category, if the category starts with parent category accept that as well.
     */

    private fun createNewCategory(catName: String) {
        var cName = catName
        var parentCategory = selectedAccount!!.getRootAccount()

        // if we have a parent account
        if (cName.contains(":")) {
            val names = cName.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val currCat = parentCategory.getAccountByName(names[0])
            if (currCat != null) {
                parentCategory = currCat
                cName = names.getOrElse(1) { "" }
            }
        }
        // The wizard offers only the EXPENSE and INCOME types. It is modal, so setting it visible
        // blocks until it closes; the result is selected only if the wizard produced an account.
        createAccountDialog = CreateAccountWizard(null, parentCategory, mdGUI, cName,
            arrayOf<Account.AccountType>(Account.AccountType.EXPENSE, Account.AccountType.INCOME))

        createAccountDialog!!.setModal(true)
        createAccountDialog!!.isVisible = true
        val newAccount = createAccountDialog!!.newAccount
        if (newAccount != null) setSelectedAccount(newAccount, true)
    }

    /**
     * JPanel's constructor calls updateUI before this class's properties are set, which is why
     * textField is checked for null here.
     */
    override fun updateUI() {
        super.updateUI()
        if (style == Style.REGISTER) {
            PelnoviaLAF.applyRegisterUI(this as JComponent)
        } else {
            background = if (textField == null) MDColors.getSingleton()
                .defaultBackground else textField.background
            if (! this.isTypeable) PelnoviaLAF.addHoverBorder(this)
        }
    }

    /**
     * Forwards the state only to the child components; the panel's own enabled flag is not
     * changed.
     */
    override fun setEnabled(enable: Boolean) {
        textField?.isEnabled = enable
        accountLabel?.isEnabled = enable
        selectorButton?.isEnabled = enable
    }

    /**
     * Position 2 puts the button in the leading column 0, and position 4 puts it in the trailing
     * column 2. Any other value only reruns updateUI.
     */
    fun setSelectorButtonPosition(pos: Int) {
        when (pos) {
            2 -> {
                remove(selectorButton)
                add(selectorButton, GridC.getc(0, 0).fillboth())
            }

            4 -> {
                remove(selectorButton)
                add(selectorButton, GridC.getc(2, 0).fillboth())
            }
        }
        updateUI()
    }

    override fun setForeground(c: Color) {
        super.setForeground(c)
        if (textField != null) textField.foreground = c
        if (accountLabel != null) accountLabel.foreground = c
    }

    /**
     * A null color also makes the field non-opaque, so the panel shows through.
     */
    fun setTextBgColor(c: Color?) {
        if (textField == null) return
        textField.background = c
        textField.isOpaque = c != null
    }

    /**
     * Only stores the color; it takes effect the next time updateEditor runs with an account
     * selected.
     */
    fun setTextFgColor(c: Color?) {
        if (textField != null) textFg = c
    }

    fun setTextFont(f: Font?) {
        textField.font = f
    }

    fun setTextBorder(b: javax.swing.border.Border?) {
        textField.border = b
    }

    /** add editing listeners  */
    fun addEditingListener(e: EventListener?) {
        if (e is KeyListener) {
            textField?.addKeyListener(e)
            selectorButton?.addKeyListener(e)
        }
    }

    /**
     * Non-typeable selectors take no focus here, and requestFocusInWindow reports false for them.
     */
    override fun requestFocus() {
        if (typeableAccount) textField.requestFocus()
    }

    override fun requestFocusInWindow(): Boolean {
        if (typeableAccount) {
            return textField.requestFocusInWindow()
        }
        return false
    }

    fun hasEditFocus(): Boolean {
        if (textField?.isFocusOwner == true) return true
        if (accountLabel?.isFocusOwner == true) return true
        if (selectorButton?.isFocusOwner == true) return true
        return isFocusOwner
    }

    /**
     * Copies the actions into a new list and drops the current popup so it is rebuilt with them.
     */
    fun setExtraActions(actions: Array<MDAction>?) {
        val newActions = ArrayList<MDAction>()
        if (actions != null) newActions.addAll(actions)
        extraActions = newActions
        categorySuggestionsPanel = null
    }

    fun setRegisterMode(editor: RegTxnEditor?) {
        setStyle(Style.REGISTER)
    }

    /**
     * Does nothing when the style is unchanged. REGISTER moves the button to the trailing column,
     * and any other style moves it to the leading column, even after the typeable layout put it
     * trailing.
     */
    fun setStyle(newStyle: Style) {
        if (newStyle == style) return
        style = newStyle
        styleWasChanged()
    }

    private fun styleWasChanged() {
        if (style == Style.REGISTER) {
            setSelectorButtonPosition(4)
        } else {
            setSelectorButtonPosition(2)
        }
        updateUI()
    }

    /**
     * Replaces the filter and the default, updates the suggestion matcher and selects the new
     * default. A null default is ignored while null selection is disallowed.
     */
    fun setAccountFilter(search: AcctFilter, defaultAcct: Account?) {
        acctSearch = search
        defaultAccount = defaultAcct
        categorySuggestions.setFilter(search)
        setSelectedAccount(defaultAcct, true)
    }

    fun selectorButtonPressed() {
        showPopup()
    }

    /** called when we need to show the suggestions    */
    fun showPopup() {
        val panel = getCategorySuggestionsPanel()
        val accounts = AccountUtil.allMatchesForSearch(book, acctSearch).sortedWith(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR)
        panel.showSuggestedAccounts(accounts, typeableAccount && !suppressFullNamesInPopup)
        panel.setHighlightedCategory(getSelectedAccount())
    }

    fun getCategorySuggestionsPanel(): CategorySuggestionsPanel {
        if (categorySuggestionsPanel == null) {
            categorySuggestionsPanel = CategorySuggestionsPanel(this, extraActions, mdGUI, 6)
        }
        return categorySuggestionsPanel!!
    }

    /**
     * Supplies only the button's first icon; its updateUI replaces it with a recolored one.
     */
    private val selectorImage: Icon
        get() {
            val images = mdGUI.images
            val colors = mdGUI.colors
            return images.getIconWithColor(selectorImageName(), colors.defaultTextForeground)
        }

    /**
     * Uses the small glyph for typeable selectors or REGISTER style, and the large glyph
     * otherwise.
     */
    private fun selectorImageName(): String {
        return if (typeableAccount) { // typeable, so always use the small image
            "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png"
        } else if (style == Style.REGISTER) {
            "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png"
        } else { // Static, so always use the large image
            "/com/pelnovia/apps/md/view/gui/glyphs/selector.png"
        }
    }

    /**
     * Copies the selection into both the field and the label. With no account, the text uses the
     * tertiary color and is empty while the field has focus, so typing starts clean; otherwise it
     * shows the placeholder. With an account, the text is the full name or the filter's format,
     * except that the field shows the home string for the root. The caret goes to 0 so the start
     * of a long name stays visible.
     */
    @Synchronized
    private fun updateEditor() {
        if (this.textField == null || this.accountLabel == null) return
        val acct = selectedAccount
        val oldFlag = editingAcctName
        editingAcctName = true
        if (acct == null) {
            textField.foreground = mdGUI.colors.tertiaryTextFG
            accountLabel.foreground = mdGUI.colors.tertiaryTextFG
            var label = if (this.textField.isFocusOwner) {
                ""
            } else {
                nullEntryLabel
            }
            if (label == null) label = ""
            textField.text = label
            accountLabel.icon = null
            accountLabel.text = label
        } else {
            val fg = textFg ?: mdGUI.colors.defaultTextForeground
            textField.foreground = fg
            accountLabel.foreground = fg
            val label = if (renderer.showFullAccountName) acct.fullAccountName else acctSearch.format(acct)!!
            if (acct.accountType == Account.AccountType.ROOT) {
                textField.text = mdGUI.strings().home
            } else {
                textField.text = label
            }
            textField.caretPosition = 0
            accountLabel.text = label
            accountLabel.setIcon(if (this.showIconInLabel) MDImages.getSingletonImages().getIconForAccount(acct) else null)
        }
        editingAcctName = oldFlag
        this.repaint()
    }

    /**
     * Returns defaultAccount even when setSelectedAccount ignored it because it is null.
     */
    fun selectDefaultAccount(): Account? {
        setSelectedAccount(defaultAccount, true)
        return defaultAccount
    }

    /**
     * Walks the accounts from the book root in iterator order and selects the first match. If none
     * matches, the current selection is kept and returned; defaultAccount is not touched.
     */
    fun selectFirstAccount(): Account? { // set it to be the first account, if we can find one
        val iter = AccountUtil.getAccountIterator(book.rootAccount)
        while (iter.hasNext()) {
            val acct = iter.next() as Account
            if (acctSearch.matches(acct)) {
                setSelectedAccount(acct)
                return acct
            }
        }
        // otherwise keep the current selection
        return selectedAccount
    }

    /**
     * Null is dropped when disallowed. The change test uses identity, so choosing the same account
     * again refreshes the text but fires no event. The editor is refreshed when asked, or whenever
     * the field is empty.
     */
    fun setSelectedAccount(acct: Account?, updateEditor: Boolean) {
        if (acct == null && disallowNullSelection) return
        val wasChanged = acct !== selectedAccount
        selectedAccount = acct
        if (updateEditor || textField!!.getText().length == 0) updateEditor()
        if (wasChanged) itemStateChanged() // inform listeners
    }

    /**
     * ItemSelectable result: a one-element array, or an empty array when nothing is selected.
     */
    override fun getSelectedObjects(): Array<Account> {
        val acct = selectedAccount
        if (acct != null) {
            return arrayOf(acct)
        }
        return emptyArray()
    }

    override fun actionPerformed(evt: ActionEvent) {
        if (evt.source === selectorButton) selectorButtonPressed()
    }

    override fun addItemListener(listener: ItemListener) {
        listeners.add(listener)
    }

    override fun removeItemListener(listener: ItemListener) {
        listeners.remove(listener)
    }

    /**
     * Sends a SELECTED event carrying the new account, possibly null, to listeners in the order
     * they were added; no DESELECTED event is sent.
     */
    fun itemStateChanged() {
        val evt = ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, selectedAccount, ItemEvent.SELECTED)
        listeners.forEach { l -> l.itemStateChanged(evt) }
    }

    /**
     * Leaves create mode.
     */
    fun goneAway() {
        resetNewCategory()
    }

    /**
     * The name must not be null. An unknown name falls back to the default when null is
     * disallowed; otherwise it clears the selection.
     */
    fun setSelectedAccountByName(acctName: String?) {
        val rootAcct = rootAccount
        val acct = rootAcct.getAccountByName(acctName!!)
        if (acct == null && disallowNullSelection) {
            selectDefaultAccount()
        } else {
            setSelectedAccount(acct, true)
        }
    }

    fun selectText() {
        textField.requestFocus()
        textField.selectAll()
    }

    fun setSelectedAccount(acct: Account?) {
        setSelectedAccount(acct, true)
    }

    fun getSelectedAccount(): Account? {
        return selectedAccount;
    }

    enum class Style {
        DEFAULT, REGISTER, CONFIRMATION, NONE
    }

    /**
     * Watches the field's document and focus. Text the completer wants to show is stored under a
     * lock and applied later in run through invokeLater, because Swing forbids changing a document
     * from inside its own listener.
     */
    private inner class AccountCompleter : DocumentListener, Runnable, FocusListener {
        private var newAccount: Account? = null
        private var newText: String? = null
        /**
         * Starts at -1, so run does nothing until selectAcct has supplied text and a caret
         * position.
         */
        private var caretPos = -1

        init {
            textField!!.addFocusListener(this)
        }

        @Synchronized
        private fun setNewText(newText: String?, caretPos: Int) {
            this.newText = newText
            this.caretPos = caretPos
            runOnEventThread()
        }

        /**
         * Attribute-only changes have no effect on matching.
         */
        override fun changedUpdate(evt: DocumentEvent) {} // we get these for every attribute change

        /** change selection on document.remove, but only if it's a single char  */
        override fun removeUpdate(evt: DocumentEvent) {
            // Backspace-sized deletions redo the matching. Larger removals, such as the clearing
            // step of setText, are skipped, and the insert that follows does the work.
            if (evt.length == 1) insertUpdate(evt)
        }

        /**
         * If the text equals the formatted current selection, ignoring case, the method leaves
         * create mode and stops. Otherwise it matches the text with newlines removed. With no
         * matches and creation allowed, an existing popup shows an empty list plus a create action
         * named after the text, but only while the field has focus. With matches, it shows them
         * and leaves create mode.
         */
        override fun insertUpdate(evt: DocumentEvent) {
            if (textField == null) return
            editingAcctName = true

            // See if we can auto complete for the text
            val stringToMatch = textField.text
            if (selectedAccount != null && acctSearch.format(selectedAccount!!).equals(stringToMatch, ignoreCase = true)) {
                resetNewCategory()
                editingAcctName = false
                return
            }

            val accounts = categorySuggestions.findMatches(stringToMatch.replace("\n", ""))

            if (canCreateCategories && accounts.isEmpty()) {
                val panel = categorySuggestionsPanel
                if (panel != null) {
                    if (textField!!.hasFocus()) {
                        panel.showSuggestedAccounts(emptyList(), true)
                        // The callback captures the text as typed at this moment; for example,
                        // typing "Grocx" creates "Grocx" even if the field changes later.
                        val createCategoryAction = autoCreateCategoryAction.name(strings.create_cat + " \"$stringToMatch\"").enabled(true)
                        panel.setDefaultAction(
                            createCategoryAction.callback {
                                createNewCategory(stringToMatch)
                            })
                    } else {
                        resetNewCategory()
                    }
                }
            } else if (textField.hasFocus()) {
                val panel = getCategorySuggestionsPanel()
                panel.showSuggestedAccounts(accounts, typeableAccount && !suppressFullNamesInPopup)
                resetNewCategory()
            }
        }

        /**
         * invokeLater queues run even when already on the event thread, so it always runs after
         * the current event finishes.
         */
        private fun runOnEventThread() {
            SwingUtilities.invokeLater(this)
        }

        /**
         * Sets the pending text if it differs from the field. Unless the selector is in create
         * mode or the popup is active, it then selects from caretPos to the end. For "Groceries"
         * with caretPos 4, "eries" is highlighted.
         */
        @Synchronized
        override fun run() {
            if (newText == null) return
            if (caretPos < 0) return
            // first set the text in the editor, if different
            val isDifferent = textField!!.getText() != newText
            if (isDifferent) textField!!.setText(newText)
            if (!isCreatingNewCategory) if (categorySuggestionsPanel != null && categorySuggestionsPanel!!.isActive) {
                // do nothing, the textField should not be highlighted
            } else {
                textField!!.select(caretPos, newText!!.length)
            }
            if (isDifferent) textField!!.repaint()
            // clear the pending account before returning
            newAccount = null
        }

        /**
         * Selects all the text so that typing replaces it, and opens the popup if that was
         * requested.
         */
        override fun focusGained(evt: FocusEvent) {
            textField!!.select(0, textField.getText().length)
            if (showSuggestionsOnFocus) {
                showPopup()
            }
        }

        /**
         * In create mode, an open wizard means focus went to it, so nothing is done; otherwise the
         * popup closes and creation runs later from the trimmed text. Outside create mode, an
         * active popup either keeps a selection that matches the text or selects the highlighted
         * name. selectAcct with 0 then rewrites the text with the caret at its end.
         */
        override fun focusLost(evt: FocusEvent) {
            if (isCreatingNewCategory) {
                if (createAccountDialog != null && createAccountDialog!!.isVisible) return
                val panel = categorySuggestionsPanel
                if (panel != null) {
                    panel.dismiss()
                }
                if (autoCreateCategoryAction.isEnabled) {
                    SwingUtilities.invokeLater {
                        var catName = textField.text
                        catName = catName.trim()
                        createNewCategory(catName)
                        resetNewCategory()
                    }
                }
            } else {
                val panel = categorySuggestionsPanel
                if (panel != null && panel.isActive) {
                    val selectedAccountName = panel.highlightedCategory
                    if (this@AccountSelector.selectedAccount != null && acctSearch.format(selectedAccount!!).equals(textField.text,  ignoreCase =  true)) {
                        resetNewCategory()
                        categorySuggestionsPanel!!.dismiss()
                    } else {
                        setSelectedAccountByName(selectedAccountName)
                        categorySuggestionsPanel!!.dismiss()
                    }
                }
                selectAcct(this@AccountSelector.selectedAccount, 0)
            }
        }

        @Synchronized
        private fun selectAcct(acct: Account) {
            val len = acctSearch.format(acct)!!.length
            selectAcct(acct, len)
        }

        /**
         * Sets the selection directly, without checking disallowNullSelection. caretPos is the
         * text length minus selChars, but never below 0: "Groceries" with selChars 5 gives 4, and
         * with selChars 12 gives 0. Listeners are told only when the account's identity changes.
         */
        @Synchronized
        private fun selectAcct(
            acct: Account?,
            selChars: Int
        ) {
            newAccount = acct
            val wasChanged = newAccount !== this@AccountSelector.selectedAccount
            this@AccountSelector.selectedAccount = acct
            newText = if (acct == null) "" else if (renderer.showFullAccountName) acct.fullAccountName else acctSearch.format(
                acct
            )
            caretPos = max((newText!!.length - selChars).toDouble(), 0.0).toInt()
            runOnEventThread()
            if (wasChanged) itemStateChanged() // old account changed
        }
    }

    /** support for table cell editing  */
    inner class AccountCellEditor : AbstractCellEditor(), TableCellEditor {
        // cell editor stuff
        var clickCountToStart = 2

        override fun getTableCellEditorComponent(
            table: JTable,
            value: Any,
            isSelected: Boolean,
            row: Int,
            column: Int): Component {
            // A String is looked up by name and an Account is selected directly. Anything else
            // logs a warning and clears the selection without a refresh, which is ignored when
            // null is disallowed.
            if (value is String) setSelectedAccountByName(value)
            else if (value is Account) setSelectedAccount(value)
            else {
                System.err.println("Warning: unknown value for acct=$value; class=" + value.javaClass)
                setSelectedAccount(null as Account?, false)
            }
            return thisObj
        }

        override fun isCellEditable(e: EventObject): Boolean {
            return if (e is MouseEvent) e.clickCount >= clickCountToStart else super.isCellEditable(e)
        }

        /**
         * Requires a selection to exist when editing stops.
         */
        override fun getCellEditorValue(): Any {
            return getSelectedAccount()!!
        }

    }

    /** opens the popup when the label is clicked  */
    private inner class AccountMouseListener : MouseAdapter() {
        override fun toString(): String {
            return "acct sel mouse listener"
        }

        /**
         * A disabled button also blocks label clicks, so setEnabled(false) stops both ways of
         * opening the popup.
         */
        override fun mouseReleased(evt: MouseEvent) {
            if (!selectorButton.isEnabled) return
            selectorButtonPressed()
        }
    }

    companion object {
        /**
         * Returns the first account, in iterator order from acct, that passes the filter, or null
         * if none does.
         */
        private fun getFirstMatchUnderAccount(acct: Account, search: AcctFilter): Account? {
            val iter = AccountUtil.getAccountIterator(acct)
            while (iter.hasNext()) {
                val subacct = iter.next() as Account
                if (search.matches(subacct)) {
                    return subacct
                }
            }
            return null
        }
    }
}
