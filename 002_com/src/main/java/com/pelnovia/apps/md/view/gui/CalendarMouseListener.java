/*
 * Shows a popup menu when the user presses on a day in a MonthView. The menu offers to create a
 * transaction reminder or a basic reminder on that date. For each reminder occurring that day it
 * then adds a disabled description header and an edit action. When a next occurrence is found, it
 * also adds an action that opens the matching notification window. The listener attaches itself to
 * the calendar in its constructor, so constructing it is enough to enable the menu.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.StringUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Mouse listener on the Month View calendar which handles when the user clicks
 * on a date
 */
public class CalendarMouseListener
  extends MouseAdapter
{
  private PelnoviaGUI mdGUI;
  private AccountBook book;
  private MonthView calendar;
  /**
   * Same object as this, used inside the anonymous actions to reach the outer mdGUI.
   */
  private CalendarMouseListener thisView = this;

  public CalendarMouseListener(PelnoviaGUI mdGUI, MonthView cal, AccountBook book) {
    this.mdGUI = mdGUI;
    calendar = cal;
    this.book = book;
    calendar.addMouseListener(this);
  }

  public void mousePressed (MouseEvent evt) {
    if(calendar == null) {
      return;
    }

    // Presses outside any date cell yield a value of zero or below and open no menu.
    int date = calendar.getDateUnderPoint(evt.getPoint());
    if(date<=0)
      return;

    JPopupMenu menu = new JPopupMenu();
    String dateStr = mdGUI.getPreferences().getShortDateFormatter().format(date);
    // The action overrides actionPerformed itself, so no GUI or listener is passed to MDAction;
    // the label fills "{date}" with the short date format.
    menu.add(new MDAction((PelnoviaGUI) null,
      StringUtils.replaceAll(thisView.mdGUI.getStr("new_txn_reminder_on_date"), "{date}",
        dateStr),
        (ActionListener) null) {
      public void actionPerformed(ActionEvent evt) {
        // A transaction using the root account's default transfer account is built and wrapped in
        // a reminder for the clicked date, and then shown in an info window.
        ParentTxn txn = ParentTxn.makeParentTxn(
            book,
            0, 0, 0, "",
            AccountUtil.getDefaultTransferAcct(book.getRootAccount()),
            "", "", -1, (byte) 40);

        Reminder reminder = Legacy.makeTransactionReminder(
            book,
            -1,
            "",
            date,
            0,
            0,
            null,
            0,
            null,
            0,
            false,
            txn);

        TxnReminderInfoWindow reminderWin = new TxnReminderInfoWindow(thisView.mdGUI,
          AwtUtil.getFrame(calendar), reminder, book);
        reminderWin.setVisible(true);
      }
    });


      menu.add(new MDAction((PelnoviaGUI) null,
        StringUtils.replaceAll(thisView.mdGUI.getStr("new_basic_reminder_on_date"), "{date}",
          dateStr),
          (ActionListener) null) {
        public void actionPerformed(ActionEvent evt) {
          ReminderSet rs = book.getReminders();
          // A basic reminder for the clicked date is shown in an info window together with the
          // book's reminder set.
          Reminder reminder = Legacy.makeBasicReminder(
              book,
              -1,
              "",
              date,
              0,
              -1,
              null,
              0,
              null,
              0,
              false,
              "");
          BasicReminderInfoWindow reminderWin = new BasicReminderInfoWindow(thisView.mdGUI,
            reminder, rs, AwtUtil.getFrame(calendar));
          reminderWin.setVisible(true);
        }
      });



          ReminderSet reminders = book.getReminders();
          Calendar cal = Calendar.getInstance();
          Util.setCalendarDate(cal, date);

          // The limit given to getNextOccurance is derived from the clicked date with
          // Util.incrementDate.
          int forwardOccurranceWindow = Util.incrementDate(date, 0, 1, 3);

          reminders.getEventsInDay(cal);
          Iterable<Reminder> iterableEvents = reminders.getEventsInDay(cal);
          // Each reminder on that day gets its own separated block: a disabled header with its
          // description, then the actions indented under it.
          for (Reminder r : iterableEvents) {
            int nextOccurance = r.getNextOccurance(forwardOccurranceWindow);
            menu.addSeparator();

            JMenuItem reminderHeader = new JMenuItem(r.getDescription());
            reminderHeader.setEnabled(false);
            menu.add(reminderHeader);
            menu.add(new EditReminderAction(r));
            // The notification action is added only when a next occurrence above zero is found.
            if (nextOccurance > 0)
              menu.add(new ShowNotificationAction(r, nextOccurance, date));
          }

          // The press is consumed so other listeners see it as handled before the menu is shown at
          // the press point.
          evt.consume();
      menu.show(calendar, evt.getX(), evt.getY());
  }

  private class ShowNotificationAction
    extends AbstractAction
  {
    private Reminder r;
    private int nextOccurrance;
    private int dateOfOccurance;

    ShowNotificationAction(Reminder r, int nextOccurance, int date) {
      this.r = r;
      this.nextOccurrance = nextOccurance;
      this.dateOfOccurance = date;
      String str = thisView.mdGUI.getStr("record_next_occurrence");
      // The label shows the next occurrence date in the short date format, indented with two
      // spaces like the edit item.
      str = StringUtils.replaceAll(str, "{date}",
        mdGUI.getPreferences().getShortDateFormatter().format(nextOccurance));
      str = "  " + str;
      putValue(Action.NAME, str);
    }

    public void actionPerformed(ActionEvent evt) {
      // Transaction reminders open the loan or the plain transaction notification window, note
      // reminders open the basic one, and any other type does nothing.
      if (r.getReminderType() == Reminder.Type.TRANSACTION) {
        if (r.isLoanReminder()) {
          LoanTxnReminderNotificationWindow lwin = new LoanTxnReminderNotificationWindow(mdGUI, AwtUtil.getFrame(calendar), book, r, nextOccurrance, true);
          lwin.setVisible(true);
        } else {
          TxnReminderNotificationWindow win = new TxnReminderNotificationWindow(mdGUI, AwtUtil.getFrame(calendar), book, r, nextOccurrance, true);
          win.setVisible(true);
        }
        return;
      } else if (r.getReminderType() == Reminder.Type.NOTE) {
        BasicReminderNotificationWindow win = new BasicReminderNotificationWindow(mdGUI, book, r, nextOccurrance, true, AwtUtil.getFrame(calendar));
        win.setVisible(true);
        return;
      }

    }
  }

  private class EditReminderAction
    extends AbstractAction
  {
    private Reminder r;

    EditReminderAction(Reminder r) {
      this.r = r;
      putValue(Action.NAME, "  " + thisView.mdGUI.getStr("edit"));
    }

    public void actionPerformed(ActionEvent evt) {
      EditRemindersWindow.editReminder(AwtUtil.getWindow(calendar), mdGUI, r);
    }
  }
}
