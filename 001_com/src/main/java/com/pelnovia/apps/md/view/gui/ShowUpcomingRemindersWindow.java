/*
 * Lists the reminder set's overdue items, then each reminder falling on the 180 days after today,
 * as clickable rows in a scrolling dialog. Clicking a row opens a notification window for that
 * row's reminder. refresh rebuilds the whole list from the reminder set. The constructor calls it
 * once and registers the dialog as a reminder listener, so every add, remove or modify rebuilds
 * the list again until goneAway unregisters it. Each row's labels share one ReminderLinkItem
 * holding the row's date, its reminder and whether this is the reminder's first listed row, and
 * linkActivated hands these to the window it opens.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateReminderPair;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.util.Calendar;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ShowUpcomingRemindersWindow
  extends SecondaryDialog
  implements ReminderListener, JLinkListener
{
  private AccountBook book;
  private ReminderSet reminderSet;
  private PelnoviaGUI mdGUI;
  private CustomDateFormat dateFormat;
  private UserPreferences prefs;
  private Border listItemBorder;
  private JPanel reminderList;
  private static final int upcomingdays = 180;
  /**
   * Decimal separator passed to amount formatting; refresh reloads it from the preferences on each
   * rebuild, so a changed preference shows at the next rebuild.
   */
  private char dec = '.';
  /**
   * These three hold only the labels of the most recently built row; refresh overwrites them for
   * every row, and label3 is null when that row has no amount.
   */
  public JLinkLabel label1 = null;
  public JLinkLabel label2 = null;
  public JLinkLabel label3 = null;
  
  public ShowUpcomingRemindersWindow(Frame parent, AccountBook book, PelnoviaGUI mdGUI)
  {
    super(mdGUI, parent, mdGUI.getStr("upcoming_items"), true);
    this.book = book;
    this.mdGUI = mdGUI;
    this.reminderSet = book.getReminders();
    this.prefs = mdGUI.getMain().getPreferences();
    this.dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
    this.prefs.getDecimalChar();
    this.listItemBorder = new EmptyBorder(GridC.TOP_FIELD_INSET, GridC.LEFT_FIELD_INSET, GridC.BOTTOM_FIELD_INSET, GridC.RIGHT_FIELD_INSET);
    JPanel mainPanel = new JPanel(new GridBagLayout());
    this.reminderList = new JPanel(new GridBagLayout());
    this.reminderList.setBackground(mdGUI.getColors().defaultBackground);
    // Must run after prefs, dateFormat, listItemBorder and reminderList are assigned above, since
    // refresh reads all of them.
    refresh();
    JScrollPane scrollPane = new JScrollPane(this.reminderList);
    scrollPane.getVerticalScrollBar().setUnitIncrement(25);
    mainPanel.add(scrollPane, GridC.getc(0, 0).wxy(1.0F, 1.0F).fillboth());
    getContentPane().add(mainPanel);
    // From here on, any change to the reminder set rebuilds the list through the three listener
    // methods below.
    this.reminderSet.addReminderListener(this);
    // The 450 by 600 size is the default used when nothing has been remembered under these keys.
    setRememberSizeLocationKeys("gui.upcoming_size", "gui.upcoming_location", new Dimension(450, 600));
  }
  
  private void refresh()
  {
    // Clearing first makes each rebuild replace the rows instead of appending a second copy.
    this.reminderList.removeAll();
    Calendar cal = Calendar.getInstance();
    // With the time stripped, cal is midnight today, the reference for both the overdue lookup and
    // the day-by-day scan.
    Util.stripTimeFromCal(cal);
    int upcomingCount = 0;
    int currentRow = 0;
    this.dec = this.prefs.getDecimalChar();
    // remembers which reminders have already been listed, so later occurrences are marked as repeats
    Hashtable reminderTable = new Hashtable();
    for (DateReminderPair pair : this.reminderSet.getOverdueItems(cal))
    {
      ReminderLinkItem linkItem;
      if (!reminderTable.containsKey(pair.reminder))
      {
        linkItem = new ReminderLinkItem(pair.date, pair.reminder, true);
        reminderTable.put(pair.reminder, linkItem);
      }
      else
      {
        linkItem = new ReminderLinkItem(pair.date, pair.reminder, false);
      }
      this.label1 = new JLinkLabel(this.dateFormat.format(pair.date), linkItem, 2);
      this.label1.addLinkListener(this);
      this.label1.setBorder(this.listItemBorder);
      this.label1.setDrawUnderline(false);
      this.label2 = new JLinkLabel("   " + pair.reminder.toString(), linkItem, 2);
      this.label2.addLinkListener(this);
      this.label2.setBorder(this.listItemBorder);
      this.label2.setDrawUnderline(false);
      this.label3 = null;
      // upcomingCount is shared by both passes, so the striping runs on across them: with three
      // overdue rows (counts 0, 1, 2), rows 0 and 2 are shaded and the first upcoming row (count
      // 3) is not.
      if (upcomingCount % 2 == 0)
      {
        this.label1.setOpaque(true);
        this.label1.setBackground(this.mdGUI.getColors().homePageAltBG);
        this.label2.setOpaque(true);
        this.label2.setBackground(this.mdGUI.getColors().homePageAltBG);
      }
      // Only transaction reminders get an amount column. Math.abs shows the size of the value
      // without its sign, so -2500 and 2500 format alike.
      if (pair.reminder.getReminderType() == Reminder.Type.TRANSACTION)
      {
        AbstractTxn txn = pair.reminder.getTransaction();
        CurrencyType currency = txn.getAccount().getCurrencyType();
        this.label3 = new JLinkLabel("  " + currency.formatFancy(Math.abs(txn.getValue()), this.dec), linkItem, 4);
        this.label3.addLinkListener(this);
        this.label3.setBorder(this.listItemBorder);
        this.label3.setDrawUnderline(false);
        if (upcomingCount % 2 == 0)
        {
          this.label3.setOpaque(true);
          this.label3.setBackground(this.mdGUI.getColors().homePageAltBG);
        }
      }
      this.reminderList.add(this.label1, AwtUtil.getConstraints(0, currentRow, 0.0F, 0.0F, 1, 1, true, false));
      // Without an amount label, the name spans two columns and takes the space the amount would
      // use.
      this.reminderList.add(this.label2, AwtUtil.getConstraints(1, currentRow, 1.0F, 0.0F, this.label3 == null ? 2 : 1, 1, true, false));
      if (this.label3 != null) {
        this.reminderList.add(this.label3, AwtUtil.getConstraints(2, currentRow, 1.0F, 0.0F, 1, 1, true, false));
      }
      currentRow++;
      upcomingCount++;
      // Stops the overdue pass once the counter passes 300, that is after 301 rows.
      if (upcomingCount > 300) {
        break;
      }
    }
    // Adding 1 to Calendar.DATE rolls over month and year ends. The upcoming scan
    // starts the day after the reference date.
    cal.add(Calendar.DATE, 1);
    // With cal already moved to tomorrow, this covers tomorrow through 180 days after today; for
    // example, day 0 is tomorrow and day 179 is 180 days after today.
    for (int day = 0; day < 180; day++)
    {
      for (Reminder reminder : this.reminderSet.getRemindersOnDay(cal))
      {
        ReminderLinkItem linkItem;
        // A reminder already listed in the overdue pass or on an earlier day is flagged as not the
        // first occurrence.
        if (!reminderTable.containsKey(reminder))
        {
          // The date is stored as an int, the same form the overdue pass takes from pair.date, so
          // linkActivated treats both passes' items alike.
          linkItem = new ReminderLinkItem(DateUtil.convertCalToInt(cal), reminder, true);
          reminderTable.put(reminder, linkItem);
        }
        else
        {
          linkItem = new ReminderLinkItem(DateUtil.convertCalToInt(cal), reminder, false);
        }
        this.label1 = new JLinkLabel(this.dateFormat.format(cal.getTime()), linkItem, 2);
        this.label1.addLinkListener(this);
        this.label1.setBorder(this.listItemBorder);
        this.label1.setDrawUnderline(false);
        this.label2 = new JLinkLabel("   " + reminder.toString(), linkItem, 2);
        this.label2.addLinkListener(this);
        this.label2.setBorder(this.listItemBorder);
        this.label2.setDrawUnderline(false);
        if (upcomingCount % 2 == 0)
        {
          this.label1.setOpaque(true);
          this.label1.setBackground(this.mdGUI.getColors().homePageAltBG);
          this.label2.setOpaque(true);
          this.label2.setBackground(this.mdGUI.getColors().homePageAltBG);
        }
        this.label3 = null;
        if (reminder.getReminderType() == Reminder.Type.TRANSACTION)
        {
          AbstractTxn txn = reminder.getTransaction();
          CurrencyType currency = txn.getAccount().getCurrencyType();
          this.label3 = new JLinkLabel("  " + currency.formatFancy(Math.abs(txn.getValue()), this.dec), linkItem, 4);
          this.label3.addLinkListener(this);
          this.label3.setBorder(this.listItemBorder);
          this.label3.setDrawUnderline(false);
          if (upcomingCount % 2 == 0)
          {
            this.label3.setOpaque(true);
            this.label3.setBackground(this.mdGUI.getColors().homePageAltBG);
          }
        }
        this.reminderList.add(this.label1, AwtUtil.getConstraints(0, currentRow, 0.0F, 0.0F, 1, 1, true, false));
        this.reminderList.add(this.label2, AwtUtil.getConstraints(1, currentRow, 1.0F, 0.0F, this.label3 == null ? 2 : 1, 1, true, false));
        if (this.label3 != null) {
          this.reminderList.add(this.label3, AwtUtil.getConstraints(2, currentRow, 1.0F, 0.0F, 1, 1, true, false));
        }
        currentRow++;
        upcomingCount++;
        if (upcomingCount > 300) {
          // This break leaves only the current day's inner loop; the outer loop still moves on to
          // the next day.
          break;
        }
      }
      cal.add(Calendar.DATE, 1);
    }
    // Filler row with both weights at 1.0 across all three columns soaks up leftover height, so
    // the listed rows stay packed at the top.
    this.reminderList.add(new JLabel(" "), AwtUtil.getConstraints(0, currentRow + 1, 1.0F, 1.0F, 3, 1, true, true));
    // Needed when refresh runs from a listener call on a dialog already showing, so the new rows
    // get laid out.
    this.reminderList.validate();
  }
  
  /**
   * All three callbacks ignore which reminder changed and rebuild the entire list.
   */
  public void reminderRemoved(Reminder reminder)
  {
    refresh();
  }
  
  public void reminderAdded(Reminder reminder)
  {
    refresh();
  }
  
  public void reminderModified(Reminder reminder)
  {
    refresh();
  }
  
  public void goneAway()
  {
    // Without this, the closed dialog would stay registered and keep rebuilding on every reminder
    // change.
    this.book.getReminders().removeReminderListener(this);
  }
  
  /**
   * Transaction reminders open the loan or the plain transaction window, depending on
   * isLoanReminder; note reminders open the basic window, which always gets true rather than the
   * item's first-occurrence flag. Any other reminder type is ignored.
   */
  public void linkActivated(Object link, InputEvent evt)
  {
    if ((link instanceof ReminderLinkItem))
    {
      ReminderLinkItem linkItem = (ReminderLinkItem)link;
      if (linkItem.reminder.getReminderType() == Reminder.Type.TRANSACTION)
      {
        if (linkItem.reminder.isLoanReminder())
        {
          LoanTxnReminderNotificationWindow loanWindow = new LoanTxnReminderNotificationWindow(this.mdGUI, (Frame)null, this.book, linkItem.reminder, linkItem.date, linkItem.isFirstOccurrance);
          loanWindow.setVisible(true);
        }
        else
        {
          TxnReminderNotificationWindow txnWindow = new TxnReminderNotificationWindow(this.mdGUI, (Frame)null, this.book, linkItem.reminder, linkItem.date, linkItem.isFirstOccurrance);
          txnWindow.setVisible(true);
        }
      }
      else if (linkItem.reminder.getReminderType() == Reminder.Type.NOTE)
      {
        BasicReminderNotificationWindow noteWindow = new BasicReminderNotificationWindow(this.mdGUI, this.book, linkItem.reminder, linkItem.date, true, (Frame)null);
        noteWindow.setVisible(true);
      }
    }
  }
  
  private class ReminderLinkItem
  {
    int date;
    Reminder reminder;
    boolean isFirstOccurrance;
    
    public ReminderLinkItem(int date, Reminder reminder, boolean isFirst)
    {
      this.date = date;
      this.reminder = reminder;
      this.isFirstOccurrance = isFirst;
    }
  }
}
