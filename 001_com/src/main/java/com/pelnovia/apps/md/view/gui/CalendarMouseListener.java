/*
 * Attaches a mouse listener to a month view's calendar component. When the mouse is pressed over a
 * date, it builds and shows a popup menu for that day. The menu starts with two items that create
 * a new transaction reminder or basic reminder on the clicked day and open its editing window.
 * Then, for each reminder with an event that day, it adds a disabled title, an edit item and, when
 * a next occurrence is found, an item that opens the matching notification window. Past a size
 * threshold, items overflow into nested "more" submenus. The two inner action classes share the
 * book, GUI and calendar fields.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.util.Platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Adds a popup menu to a calendar when invoked on a particular date.
 */
public class CalendarMouseListener {
  /**
   * A menu holding more than this many components gets a new nested submenu before further items
   * are added.
   */
  private static final int MAX_ITEMS_IN_POPUP_MENU = 24;
  
  private PelnoviaGUI mdGUI;
  private AccountBook book;
  private MonthView calendar;
  /**
   * Alias of the outer instance, used inside the anonymous classes, where this refers to the
   * anonymous object.
   */
  private CalendarMouseListener thisView = this;
  
  public CalendarMouseListener(PelnoviaGUI mdGUI, final MonthView cal, final AccountBook book) {
    this.mdGUI = mdGUI;
    this.calendar = cal;
    this.book = book;
    calendar.getCalendarComponent().addMouseListener(new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent evt) {
        if (calendar == null)
          return;
        
        // A date of zero or below is treated as no date, and the press is ignored without a menu.
        final int date = calendar.getDateUnderPoint(evt.getPoint());
        if (date <=0)
          return;
        
        JPopupMenu menu = new JPopupMenu();
        JMenu subMenu = null;
        // The clicked date in short format replaces {date} in each label.
        String dateStr = mdGUI.getPreferences().getShortDateFormatter().format(date);
        menu.add(new MDAction(null, StringUtils.replaceAll(
                thisView.mdGUI.getStr("new_txn_reminder_on_date"), "{date}", dateStr), null) {
          // Bring up a txn reminder
          public void actionPerformed(ActionEvent evt) {
            // create an empty transaction with default values
            ParentTxn txn = ParentTxn.makeParentTxn(book, 
                0, // type = auto
                0, // originalID = none
                0, // timeTaken = none
                "", // description = unknown
                AccountUtil.getDefaultTransferAcct(book.getRootAccount()), // account 
                "", // currency id = unknown
                "", // checkNumber = unknown
                -1, // lastModified = unknown
                (byte) 40 // clearedStatus = uncleared
            );
            // The clicked date becomes the initial date, and the empty transaction built above
            // becomes the reminder's base transaction. Interval fields are zero.
            Reminder reminder = Legacy.makeTransactionReminder(
                book, // ReminderSet parent = book
                -1, // uuid = none
                "", // description = unknown 
                date, // initialDate = clicked date
                0, // normalInterval
                0, // daysBetweenPayments
                null, // advanceWarning
                0, // lastNotificationDate
                null, // modeString
                0, // occurrenceCount
                false, // useOnlyBusinessDays
                txn // baseTransaction
            );
            TxnReminderInfoWindow reminderWin =
              new TxnReminderInfoWindow(thisView.mdGUI,
                  AwtUtil.getFrame(calendar), 
                  reminder, book);
            reminderWin.setVisible(true);
          }
        });
        
        menu.add(new MDAction(null, StringUtils.replaceAll(
                thisView.mdGUI.strings().new_basic_reminder_on_date, "{date}", dateStr), (ActionListener) null) {
          // Bring up a basic reminder
          public void actionPerformed(ActionEvent evt) {
            ReminderSet rs = book.getReminders();
            // Built like the transaction reminder, except daysBetweenPayments is -1 and the last
            // argument is an empty string. The reminder set is passed to the window separately.
            Reminder reminder = Legacy.makeBasicReminder(book, // ReminderSet parent = book
                -1, // uuid = none
                "", // description = unknown 
                date, // initialDate = clicked date
                0, // normalInterval
                -1, // daysBetweenPayments
                null, // advanceWarning
                0, // lastNotificationDate
                null, // modeString
                0, // occurrenceCount
                false, // useOnlyBusinessDays
                ""
            );
            BasicReminderInfoWindow reminderWin = 
              new BasicReminderInfoWindow(thisView.mdGUI,
                  reminder,
                  rs,                             
                  AwtUtil.getFrame(calendar)
              );
            reminderWin.setVisible(true);
          }
        });
        
        // Overflow into submenus applies everywhere except on a Mac whose current theme class name
        // contains "Vaqua". There, every item goes into the top-level popup.
        boolean doLargeMenuHack = !Platform.isMac() || !mdGUI.getCurrentTheme().getClass().getName().contains("Vaqua");
        ReminderSet reminders = book.getReminders();
        Calendar cal = Calendar.getInstance();
        DateUtil.setCalendarDate(cal, date);
        int forwardOccurranceWindow = DateUtil.incrementDate(date, 0, 1, 3);
        for(Reminder r : reminders.getEventsInDay(cal)) {
          // Each reminder's next occurrence is looked up against a date derived from the clicked
          // day. Only a positive result adds the record item further down.
          int nextOccurance = r.getNextOccurance(forwardOccurranceWindow);
          // A separator starts each reminder's group, placed in whichever menu is currently
          // innermost.
          if (subMenu != null) {
            subMenu.addSeparator();
          }
          else {
            menu.addSeparator();
          }
          // The size check comes after the separator, so the separator stays in the filled menu
          // and the new submenu follows it. Example: with 25 components in the popup, a "more"
          // submenu is added and this reminder's items go into it. Once that submenu passes 24
          // items, another one nests inside it.
          if (doLargeMenuHack && getSubmenuSize(menu, subMenu) > MAX_ITEMS_IN_POPUP_MENU) {
            // create a "more" submenu
            JMenu newSubmenu = new JMenu(mdGUI.strings().more___);
            addSubmenuToMenu(menu, subMenu, newSubmenu);
            subMenu = newSubmenu;
          }
          
          // The disabled item serves as the group's title and cannot be clicked.
          addMenuItemToMenu(menu, subMenu, MDAction.make(r.getDescription()).enabled(false));
          addMenuItemToMenu(menu, subMenu, new EditReminderAction(r));
          if (nextOccurance > 0) {
            addMenuItemToMenu(menu, subMenu, new ShowNotificationAction(r, nextOccurance, date));
          }
        } // for loop
        evt.consume();
        menu.show(evt.getComponent(), evt.getX(), evt.getY());
      }
    });
  }
  
  /**
   * Measures the current target: the popup while no submenu exists, otherwise the innermost
   * submenu.
   */
  private static int getSubmenuSize(JPopupMenu popupMenu, JMenu submenu) {
    return (submenu == null) ? popupMenu.getComponentCount() : submenu.getItemCount();
  }
  
  /**
   * Nests the new submenu in the current submenu, or in the popup when there is none. With both
   * null, nothing is added.
   */
  private static void addSubmenuToMenu(JPopupMenu popupMenu, JMenu submenu, JMenu subsubMenu) {
    if (submenu != null) {
      submenu.add(subsubMenu);
    }
    else if (popupMenu != null) {
      popupMenu.add(subsubMenu);
    }
  }
  
  /**
   * Same routing as addSubmenuToMenu, but for a single action item.
   */
  private static void addMenuItemToMenu(JPopupMenu popupMenu, JMenu submenu, Action action) {
    if (submenu != null) {
      submenu.add(action);
    }
    else if (popupMenu != null) {
      popupMenu.add(action);
    }
  }
  
  private class ShowNotificationAction extends AbstractAction {
    private Reminder r;
    private int nextOccurrance;
    
    ShowNotificationAction(Reminder r, int nextOccurance, int date) {
      this.r = r;
      this.nextOccurrance = nextOccurance;
      // The label is indented by two spaces to sit under the group title. {date} is filled with
      // the next occurrence rather than the clicked date.
      String str = mdGUI.getStr("record_next_occurrence");
      str = StringUtils.replaceAll(str, "{date}", mdGUI.getPreferences().getShortDateFormatter().format(nextOccurrance));
      putValue(NAME, "  " + str);
    }
    public void actionPerformed(ActionEvent evt) {
      // Transaction reminders open the loan or the plain notification window, depending on
      // isLoanReminder. Note reminders open the basic window, and any other type does nothing.
      if (r.getReminderType() == Reminder.Type.TRANSACTION) {
        if (r.isLoanReminder()) {            
          LoanTxnReminderNotificationWindow lwin =
            new LoanTxnReminderNotificationWindow(
                mdGUI,
                AwtUtil.getFrame(calendar),
                book,
                r,
                nextOccurrance,
                true
            );
          lwin.setVisible(true);
        } 
        else {
          TxnReminderNotificationWindow win =
            new TxnReminderNotificationWindow(
                mdGUI,
                AwtUtil.getFrame(calendar),
                book,
                r,
                nextOccurrance,
                true
            );
          win.setVisible(true);
        }
      } else if (r.getReminderType() == Reminder.Type.NOTE) {
        BasicReminderNotificationWindow win =
          new BasicReminderNotificationWindow(
              mdGUI,
              book,
              r,
              nextOccurrance,
              true,
              AwtUtil.getFrame(calendar)
          );
        win.setVisible(true);
      }
    }
  }

  private class EditReminderAction extends AbstractAction {
    private Reminder r;
    EditReminderAction(Reminder r) {
      this.r = r;
      // Indented by two spaces like the other items in the reminder's group.
      putValue(NAME, "  " + mdGUI.getStr("edit"));
    }
    public void actionPerformed(ActionEvent evt) {
      // Opens the reminder editor for this reminder, owned by the window that contains the
      // calendar.
      EditRemindersWindow.editReminder(
          AwtUtil.getWindow(calendar),
          mdGUI,
          r
      );
    }
  }
}
