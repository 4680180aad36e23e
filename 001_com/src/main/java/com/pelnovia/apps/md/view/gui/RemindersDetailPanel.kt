/*
 * Shows a book's reminders as a month calendar beside a searchable, multi-select list, with add,
 * delete, edit and print actions. The panel owns a ReminderListModel over the book's reminder set
 * and a MonthView; ReminderPanelLayout places the two side by side on every relayout. The calendar
 * gets change events from the reminder set only between activate and goneAway, so those calls must
 * stay paired. Editing, adding and deleting go through EditRemindersWindow. List rows are drawn by
 * one shared renderer whose text comes from the two Reminder extension functions at the end.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.Reminder
import com.zaltaria.util.DateUtil
import com.zaltaria.util.unellipsify
import com.pelnovia.apps.md.controller.ActionContextType
import com.pelnovia.apps.md.controller.MDActionContext
import com.pelnovia.apps.md.controller.URLUtil
import com.pelnovia.apps.md.view.PelnoviaUI
import com.pelnovia.apps.md.view.gui.print.MDPrintable
import com.pelnovia.apps.md.view.gui.print.MDPrinter
import com.pelnovia.awt.AwtUtil
import com.pelnovia.awt.GridC
import com.pelnovia.awt.leftSubrect
import com.pelnovia.awt.rightSubrect
import com.pelnovia.util.UiUtil
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.LayoutManager
import java.awt.Window
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.ListCellRenderer
import javax.swing.ListSelectionModel
import javax.swing.SwingUtilities
import kotlin.math.max
import kotlin.math.min

/**
 * Detail panel for the reminders section; as an MDPrintable it also supplies the landscape
 * calendar page used by printCalendar.
 */
class RemindersDetailPanel(mdGUI: PelnoviaGUI, mainPanel: AccountPanel) : TitledDetailPanel(mdGUI, mainPanel), MDPrintable {
  private val strings = mdGUI.strings
  private val calendar: MonthView
  private val book = mainPanel.book
  private val reminderSet = book.reminders
  /**
   * Filtering by search text happens inside this model, so list indices shift whenever the search
   * changes.
   */
  private val listModel = ReminderListModel(reminderSet)
  private val reminderList: JList<Reminder> = JList(listModel)
  private val mainDetailView: JPanel
  private val reminderListPanel: JPanel
  private val reminderScrollPane: JScrollPane
  private val addAction: MDAction
  private val delAction: MDAction
  private val addButton: JButton
  /**
   * Declared var, but it is only assigned in init.
   */
  private var printCalendarAction: MDAction

  private var addBasicReminderAction: MDAction
  private var addTxnReminderAction: MDAction

  /**
   * Key under which the superclass stores this panel's settings.
   */
  override fun getSettingsKey(): String {
    return "calendar"
  }

  /**
   * Bounds for the list column width in pixels; layoutContainer clamps one third of the panel
   * width into this range.
   */
  private val minReminderListWidth = 180.0
  private val maxReminderListWidth = 300.0

  /**
   * Splits the panel into calendar on the left and list on the right; it ignores add and remove
   * calls because it places its two known fields directly.
   */
  private inner class ReminderPanelLayout : LayoutManager {
    override fun addLayoutComponent(name: String, comp: Component) {}

    override fun removeLayoutComponent(comp: Component) {}

    /**
     * A fixed size, whatever the children want.
     */
    override fun preferredLayoutSize(parent: Container): Dimension { return Dimension(200, 50) }

    override fun minimumLayoutSize(parent: Container): Dimension { return preferredLayoutSize(parent) }

    override fun layoutContainer(parent: Container?) {
      if(parent == null) return
      val b = parent.bounds
      // Worked widths: a 900 px panel gives 300; 300 px gives 100, raised to 180; 1200 px gives
      // 400, capped at 300.
      val list_width = min(max(minReminderListWidth, b.width *1.0 / 3), maxReminderListWidth).toInt()
      // The calendar takes whatever width the list leaves.
      calendar.bounds = leftSubrect(b, b.width - list_width)
      reminderListPanel.bounds = rightSubrect(b, list_width)
    }

  }

  init {
    calendar = MonthView(mdGUI, book)

    // add actions to the buttons
    addAction = MDAction.make().iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png").callback{ showAddMenu() }
    // Deletes every selected reminder, not just one.
    delAction = MDAction.make().iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png").callback{ delSelectedItem() }
    // Kept as a field because showAddMenu places its popup relative to this button.
    addButton = PelnoviaLAF.makePlainButton(addAction)

    // printing action
    printCalendarAction = MDAction.make(strings.print_cal).callback{ printCalendar() }
    addBasicReminderAction = MDAction.make(strings.r_add_basic).callback{ addBasicReminder() }
    addTxnReminderAction = MDAction.make(strings.r_add_txn).callback{ addTxnReminder() }

    // listen for mouse events on the calendar
    CalendarMouseListener(mdGUI, calendar, book)
    // A non-null tooltip registers the calendar with Swing's ToolTipManager, so it is asked for
    // tooltips as the pointer moves.
    calendar.toolTipText = "  "
    mainDetailView = JPanel(ReminderPanelLayout())

    val buttonPanel = JPanel(GridBagLayout())
    buttonPanel.isOpaque = false
    buttonPanel.add(addButton, GridC.getc(0,0).fillboth().insets(2,0,2,0))
    buttonPanel.add(PelnoviaLAF.makePlainButton(delAction), GridC.getc(1,0).fillboth().insets(2,6,2,0))
    // The weighted strut takes all spare width, keeping the two buttons packed at the left.
    buttonPanel.add(Box.createHorizontalStrut(200), GridC.getc(2,0).wx(1f))

    reminderListPanel = JPanel(BorderLayout())
    // No horizontal scrollbar, so long rows are cut at the column width set by the layout.
    reminderScrollPane = JScrollPane(reminderList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER)
    reminderListPanel.add(buttonPanel, BorderLayout.SOUTH)
    reminderListPanel.add(reminderScrollPane, BorderLayout.CENTER)
    // ReminderPanelLayout sets these bounds itself, so the GridC constraints passed here play no
    // part.
    mainDetailView.add(calendar, GridC.getc(0,0).wxy(1f,1f).fillboth())
    mainDetailView.add(reminderListPanel, GridC.getc(1,0).wxy(0f,1f).fillboth())


    // render each reminder with its schedule
    reminderList.cellRenderer = ReminderCellRenderer()

    // add context menu actions and set the section title
    titleLabel.text = mdGUI.getStr("scheduled_items")
    // Print calendar is the only entry in both this actions list and buildActionsMenu.
    setActionsList(listOf(printCalendarAction))
    setupReminderList(mdGUI)
  }

    /**
     * Icons are set again so the glyphs take the foreground colour of the new look and feel.
     */
    override fun updateUI() {
        super.updateUI()
        // called from the superclass constructor before the list exists
        if(reminderList == null) return
        reminderList.background = mdGUI.colors.defaultBackground
        addAction.iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png")
        delAction.iconWithDefaultForeground("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png")
    }

    /**
     * Stops calendar updates while the panel is not shown; undoes the listener added in activate.
     */
    override fun goneAway() {
    super.goneAway()
    reminderSet.removeReminderListener(calendar)
  }

  override fun activate() {
    super.activate()
    // Registering on each activation means a goneAway must come between two activations, or the
    // calendar is added twice.
    reminderSet.addReminderListener(calendar)
    // reset the search when you switch to the calendar view
    mainPanel.resetSearchField("", true)
  }

  /**
   * Null while the title label does not exist yet.
   */
  override fun getName(): String? {
    return if(titleLabel == null) null else titleLabel.getText()
  }


  override fun getURI(): String {
    return URLUtil.getPelnoviaURL("remindershome")
  }


  override fun getMainViewComponent(): JComponent {
    return mainDetailView
  }


  /**
   * Same single print action as the actions list set in init.
   */
  override fun buildActionsMenu(): JPopupMenu {
    val actionMenu = JPopupMenu()
    actionMenu.add(printCalendarAction)
    return actionMenu
  }


  override fun usesWholePage(): Boolean {
    return false
  }

  override fun getTitle(): String {
    return mdGUI.strings.cal
  }


  /**
   * The calendar is always printed in landscape.
   */
  override fun isLandscape(): Boolean {
    return true
  }


  /**
   * Draws the whole calendar on the page at the given size, whatever pageIndex is.
   */
  override fun printPage(g: Graphics2D, pageIndex: Int, width: Double, height: Double, resolution: Int): Boolean {
    calendar.printCalendar(g, Dimension(width.toInt(), height.toInt()))
    return false
  }

  /**
   * Right click selects the row under the pointer and opens its context menu; a left double click
   * edits the selected reminder.
   */
  private fun setupReminderList(mdGui: PelnoviaGUI) {
    val source: Window = mainPanel.mainFrame
    reminderList.selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
    reminderList.addMouseListener(object : MouseAdapter() {
      override fun mousePressed(e: MouseEvent) {
        if (AwtUtil.isPopupTrigger(e)) {
          e.consume()
          val reminder = reminderList.model.getElementAt(reminderList.locationToIndex(e.point)) as Reminder
          // Selecting the clicked row first lets showPopup read it back from the selection.
          reminderList.setSelectedValue(reminder, false)
          showPopup(e)
        }
      }

      override fun mouseClicked(e: MouseEvent) {
        // on double click, edit a reminder entry
        if (AwtUtil.isPopupTrigger(e)) {
          e.consume()
        } else if (SwingUtilities.isLeftMouseButton(e) && e.clickCount > 1) {
          val reminder = reminderList.selectedValue ?: return
          EditRemindersWindow.editReminder(source, mdGui, reminder)
          // Runs after editReminder returns, so the list and calendar redraw with the edited data.
          refresh()
        }
      }
    })
  }

  private fun showPopup(evt: MouseEvent) {
    // Builds the context menu for the single selected reminder only, even when several are
    // selected.
    val rem = reminderList.selectedValue ?: return
    val context =
      MDActionContext(mdGUI as PelnoviaUI, ActionContextType.reminders, listOf(rem), evt.source as Component)
    val actionMenu = mdGUI.actions.buildContextMenu(context)
    actionMenu.show(evt.source as Component, evt.x, evt.y)
  }

  private fun showAddMenu() {
    // build the add menu
    val actionMenu = JPopupMenu()
    actionMenu.add(addBasicReminderAction)
    actionMenu.add(addTxnReminderAction)
    // show it next to the add button
    val xLoc = addButton.x
    // Raises the menu by its own preferred height, measured from the button's bottom edge.
    val yLoc = addButton.y + addButton.height - actionMenu.preferredSize.height
    actionMenu.show(addButton, xLoc, yLoc)
    // Focus lets the menu take keyboard input at once.
    actionMenu.requestFocus()
  }

  private fun delSelectedItem() {
    EditRemindersWindow.delReminder(mainPanel.mainFrame, mdGUI, reminderList.selectedValuesList, reminderSet)
  }

  private fun addBasicReminder() {
    EditRemindersWindow.addBasicReminder(mdGUI, mainPanel.mainFrame, reminderSet)
  }

  private fun addTxnReminder() {
    EditRemindersWindow.addTxnReminder(mdGUI, mainPanel.mainFrame)
  }

  private  fun refresh() {
    // Validation and painting must happen on the Swing event thread, whichever thread calls
    // refresh.
    UiUtil.runOnUIThread {
      validate()
      repaint()
    }
  }

  private fun printCalendar() {
    val pi = MDPrinter.createPrinter(mdGUI)
    pi.print(this, mainPanel.mainFrame)
  }

  /**
   * Filters the list and keeps as much of the old selection as is still visible.
   */
  fun searchUpdated(searchString: String) {
    // Copied before filtering, because the model's indices change once the search string is set.
    val selection: List<Reminder> = reminderList.selectedValuesList
    listModel.setSearchString(searchString)

    // restore the previous selection where those reminders are still listed
    val m = reminderList.selectionModel
    m.clearSelection()
    // Reminders that the filter removed give no index and are dropped; each remaining one is
    // reselected as a one-row interval.
    selection.mapNotNull { listModel.indexOf(it) }.forEach { i -> m.addSelectionInterval(i, i) }
  }

  /**
   * One component is reused for every row, so every colour, text and font is set again on each
   * call, or values from the last row drawn would show.
   */
  private inner class ReminderCellRenderer : JPanel(GridBagLayout()), ListCellRenderer<Reminder> {
    val label = JLabel("--")
    val scheduleLabel = JLabel("")
    val colors = mdGUI.colors

    init {
      add(label, GridC.getc(0, 0).wx(1.0f).fillboth())
      add(scheduleLabel, GridC.getc(0, 1).wx(1.0f).fillboth().leftInset(10))
      border = BorderFactory.createEmptyBorder(4, 6, 4, 4)
    }

    override fun getListCellRendererComponent(list: JList<out Reminder>,
                                              value: Reminder,
                                              index: Int,
                                              isSelected: Boolean,
                                              cellHasFocus: Boolean): Component {
      isOpaque = true
      // Opaque with an explicit background, so selection colouring shows through the panel.
      background = if(isSelected) colors.sidebarSelectedBG else colors.listBackground

      val title = value.getListTitle()
      val subtitle = value.getScheduleDescription()

      label.isEnabled = isEnabled
      label.text = title
      label.foreground = if(isSelected) colors.sidebarSelectedFG else colors.defaultTextForeground

      scheduleLabel.text = subtitle
      scheduleLabel.foreground = if(isSelected) colors.sidebarSelectedFG else colors.secondaryTextFG
      scheduleLabel.font = mdGUI.fonts.mini

      isEnabled = isEnabled
      // The HTML tooltip shows the title in bold over the schedule line.
      toolTipText = "<html><b>${title}</b><br/>${subtitle}</html>".trim()

      // Lays out the two labels again for the new text before the list paints this component.
      validate()
      return this
    }
  }

  /**
   * Description, plus the formatted amount when the reminder is a transaction with a non-zero
   * value; a zero amount gives the description alone.
   */
  private fun Reminder.getListTitle(): String {
    var valueStr = description
    if(reminderType == Reminder.Type.TRANSACTION) {
      val txn = transaction
      if(txn.value != 0L) {
        valueStr += " " + transaction.account.currencyType.formatFancy(txn.value, mdGUI.preferences.decimalChar)
      }
    }
    return valueStr
  }

  /**
   * Builds one line: next date status, then each repeat rule in the order yearly, monthly, weekly,
   * daily, joined with ", ".
   */
  private fun Reminder.getScheduleDescription(): String {
    var s = ""
    // Date ints compare in order, so nested max picks the latest of today, the start date and the
    // last acknowledged date.
    val maxDate = max(max(DateUtil.getStrippedDateInt(), this.getInitialDateInt()), this.dateAcknowledgedInt)
    // look for the next occurrence after the latest of today, the start date and the last acknowledged date
    val nextDate = getNextOccurrences(DateUtil.incrementDate(maxDate, 1, 0, 0)).firstOrNull()

    // No future occurrence means the schedule has ended.
    if (nextDate == null) {
      s += strings.no_more_dates
    } else {
      val nextDateStr = mdGUI.preferences.shortDateFormatter.format(nextDate)

      if (nextDate < DateUtil.getStrippedDateInt()) {
        s += strings.overdue + ": " + nextDateStr
      } else {
        s += strings.upcoming + ": " + nextDateStr
      }
    }

    // add the annual setting
    if (repeatYearly) {
      s += ", " + strings.r_annually
    }
    // add the monthly setting
    val monthlyCount = repeatMonthly?.count { it > 0 } ?: 0
    if (monthlyCount > 0) {
      // Modifier values outside 0 to 4 add nothing; for example 2 gives "monthly (every third)".
      when (repeatMonthlyModifier) {
        0 -> s += ", " + strings.r_monthly
        1 -> s += ", " + strings.r_monthly + " (" + strings.r_m_every_other + ")"
        2 -> s += ", " + strings.r_monthly + " (" + strings.r_m_every_third + ")"
        3 -> s += ", " + strings.r_monthly + " (" + strings.r_m_every_fourth + ")"
        4 -> s += ", " + strings.r_monthly + " (" + strings.r_m_every_sixth + ")"
      }
    }
    // add the weekly setting
    val weeklyCount = repeatWeeklyDays?.count { it > 0 } ?: 0
    if (weeklyCount > 0) {
      // Modifier 0 is plain weekly; 1 to 6 name which week of the month, and any other value adds
      // nothing.
      when (repeatWeeklyModifier) {
        0 -> s += ", " + strings.r_weekly
        1 -> s += ", " + strings.r_weekly + " (" + strings.r_w_first.unellipsify + ")"
        2 -> s += ", " + strings.r_weekly + " (" + strings.r_w_second.unellipsify + ")"
        3 -> s += ", " + strings.r_weekly + " (" + strings.r_w_third.unellipsify + ")"
        4 -> s += ", " + strings.r_weekly + " (" + strings.r_w_fourth.unellipsify + ")"
        5 -> s += ", " + strings.r_weekly + " (" + strings.r_w_fifth.unellipsify + ")"
        6 -> s += ", " + strings.r_weekly + " (" + strings.r_w_last.unellipsify + ")"
      }
    }
    // A value of 1 gives plain daily; 3 gives daily followed by "(3" and the r_e_2 string.
    if (repeatDaily > 0) {
      s += ", " + strings.r_daily
      if (repeatDaily > 1) {
        s += " (" + repeatDaily + " " + strings.r_e_2 + ")"
      }
    }
    // Lowercases the whole line, including the formatted date.
    return s.removePrefix(", ").lowercase()
  }
}
