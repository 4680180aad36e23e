/*
 * Attaches a listener to a month view's calendar component that, on any mouse press over a date,
 * builds a new popup menu and shows it. The menu offers a new transaction reminder and a new basic
 * reminder on that date. It then lists every reminder with an event that day, each with a disabled
 * header and an edit action, plus a record action when a next occurrence is found. The inner
 * action classes open the matching windows with the GUI, the book and the window that contains the
 * calendar.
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;

public class CalendarMouseListener {
  
  private PelnoviaGUI mdGUI;
	private AccountBook book;
  private MonthView calendar;
  /**
   * Refers to this instance from inside the anonymous classes, where this means the listener or
   * the action.
   */
  private CalendarMouseListener thisView = this;
  
  public CalendarMouseListener(PelnoviaGUI mdGUI, MonthView cal, AccountBook book) {
    this.mdGUI = mdGUI;
    calendar = cal;
    this.book = book;
    calendar.getCalendarComponent().addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent evt) {
        if (calendar == null) return;
        // context menu for creating new reminders on the clicked date
        int date = calendar.getDateUnderPoint(evt.getPoint());
        // A press where getDateUnderPoint gives zero or less shows no menu. Any mouse button
        // reaches this point, because the popup-trigger flag is not checked.
        if (date <= 0) 
					return;
        javax.swing.JPopupMenu menu = new javax.swing.JPopupMenu();
        String dateStr = mdGUI.getPreferences().getShortDateFormatter().format(date);
        menu.add(new MDAction(null, StringUtils.replaceAll(thisView.mdGUI.getStr("new_txn_reminder_on_date"),
                                                           "{date}", dateStr), null) {
          public void actionPerformed(ActionEvent evt) {
            // Builds an empty transaction in the book's default transfer account for the new
            // reminder to carry. The reminder is dated on the clicked date and opened in
            // TxnReminderInfoWindow.
            ParentTxn txn = ParentTxn.makeParentTxn(book, 0,0, 0, "", AccountUtil.getDefaultTransferAcct(book.getRootAccount()), "", "", -1L, (byte) 40);
            Reminder reminder = Legacy.makeTransactionReminder(book, -1L, "", date, 0, 0, null, 0, null, 0, false, txn);
            TxnReminderInfoWindow reminderWin = new TxnReminderInfoWindow(thisView.mdGUI, AwtUtil.getFrame(calendar), reminder, book);
            reminderWin.setVisible(true);
          }
        });
        menu.add(new MDAction(null, StringUtils.replaceAll(thisView.mdGUI.getStr("new_basic_reminder_on_date"), "{date}", dateStr), null) {
          public void actionPerformed(ActionEvent evt) {
            ReminderSet rs = book.getReminders();
            Reminder reminder = Legacy.makeBasicReminder(book, -1L, "", date, 0, -1, null, 0, null, 0, false, "");
            BasicReminderInfoWindow reminderWin = new BasicReminderInfoWindow(thisView.mdGUI, reminder, rs, AwtUtil.getFrame(calendar));
            reminderWin.setVisible(true);
          }
        });

        ReminderSet reminders = book.getReminders();
        Calendar cal = Calendar.getInstance();
        Util.setCalendarDate(cal, date);
        
        // edit and notification actions for the reminders on this day
        int forwardOccurranceWindow = Util.incrementDate(date, 0, 1, 3);
        for (Reminder r : reminders.getEventsInDay(cal)) {
          int nextOccurance = r.getNextOccurance(forwardOccurranceWindow);
          menu.addSeparator();
          JMenuItem reminderHeader = new JMenuItem(r.getDescription());
          reminderHeader.setEnabled(false);
          menu.add(reminderHeader);
          menu.add(new EditReminderAction(r));
          if (nextOccurance > 0)
            menu.add(new ShowNotificationAction(r, nextOccurance, date));
        }
        // Consumes the press so it is not handled further, then shows the menu at the press
        // coordinates.
        evt.consume();
        menu.show(calendar, evt.getX(), evt.getY());
      }
    });
  }
  
  /**
   * Menu entry labelled with the next occurrence's date. Transaction reminders open the loan or
   * the plain transaction notification window, note reminders open the basic one, and other types
   * do nothing.
   */
  private class ShowNotificationAction extends AbstractAction {
    private Reminder r;
    private int nextOccurrance;
    private int dateOfOccurance;
    
    ShowNotificationAction(Reminder r, int nextOccurrance, int date) {
      this.r = r;
      this.nextOccurrance = nextOccurrance;
      this.dateOfOccurance = date;
      String str = mdGUI.getStr("record_next_occurrence");
      str = StringUtils.replaceAll(str, "{date}",mdGUI.getPreferences().getShortDateFormatter().format(nextOccurrance));
      // The two leading spaces indent the entry under the reminder's disabled header; the edit
      // entry uses the same indent.
      putValue(AbstractAction.NAME, "  "+str);
    }
    
    public void actionPerformed(ActionEvent evt) {
      if (r.getReminderType() == Reminder.Type.TRANSACTION) {
        if (r.isLoanReminder()) {
          LoanTxnReminderNotificationWindow lwin = new LoanTxnReminderNotificationWindow(
            mdGUI, AwtUtil.getFrame(calendar), book, r, nextOccurrance, true);
          lwin.setVisible(true);
        } else {
          TxnReminderNotificationWindow win = new TxnReminderNotificationWindow(
            mdGUI, AwtUtil.getFrame(calendar), book, r, nextOccurrance, true);
          win.setVisible(true);
        }
      } else if (r.getReminderType() == Reminder.Type.NOTE) {
	BasicReminderNotificationWindow win = new BasicReminderNotificationWindow(
          mdGUI, book, r, nextOccurrance, true, AwtUtil.getFrame(calendar));
        win.setVisible(true);
      }
    }
  }
  
  private class EditReminderAction extends AbstractAction {
    private Reminder r;
    EditReminderAction(Reminder r) { 
      this.r = r;
      putValue(AbstractAction.NAME, "  "+mdGUI.getStr("edit"));
    }
    public void actionPerformed(ActionEvent evt) {
      // Opens the reminder editor, owned by the window that contains the calendar.
      EditRemindersWindow.editReminder(AwtUtil.getWindow(calendar), mdGUI, r);
    }
  }
  
}
