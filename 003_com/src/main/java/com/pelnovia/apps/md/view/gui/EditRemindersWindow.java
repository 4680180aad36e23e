/*
 * A dialog that shows a month calendar beside a list of the book's reminders, with buttons to add
 * a note or transaction reminder, edit, delete, print the calendar and close. Every button is
 * wired to actionPerformed, which dispatches by event source, and a double-click on the list goes
 * to editReminder. The add, edit and delete steps are static helpers that take the GUI, a window
 * and the reminder set as arguments, so they don't use this dialog's fields. The constructor
 * registers the calendar as a listener on the book's ReminderSet, and goneAway removes it and
 * releases the list model, so the two must be paired. Printing hands this object to MDPrinter, and
 * printPage draws the calendar into the page size it is given.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.ResizingTextArea;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * shows a dialog that gives us a calendar page, and a list of reminders
 * we can add, remove, and edit reminders as well.
 */
public class EditRemindersWindow extends SecondaryDialog implements ActionListener, MDPrintable {

  private AccountBook book;
  private PelnoviaGUI mdGUI;
  private MonthView calendar;
  private JList reminderList;
  private JButton doneButton, printButton;
  private JButton addBasicReminderButton;
  private JButton addTxnReminderButton;
  private JButton delReminderButton;
  private JButton editReminderButton;
  private ReminderListModel reminderListModel;


  public EditRemindersWindow(Frame parent, AccountBook book, PelnoviaGUI mdGUI) {
    super(mdGUI,parent, mdGUI.getStr("edit_reminders_win_title"), false);

    this.book = book;
    this.mdGUI = mdGUI;

    JPanel mainPanel = new JPanel(new GridBagLayout());
    getContentPane().add(mainPanel);


    setBackground(mdGUI.getColors().homePageBG);
    setForeground(mdGUI.getColors().homePageFG);


    calendar = new MonthView(mdGUI, this.book);
    new CalendarMouseListener(mdGUI, calendar, this.book);

    // A non-null tooltip text registers the calendar with Swing's tooltip manager, so tooltips can
    // be shown for it at all.
    calendar.setToolTipText(" ");

    reminderListModel = new ReminderListModel(this.book.getReminders());
    reminderList = new JList(reminderListModel);
    
    addBasicReminderButton = new JButton(mdGUI.getStr("r_add_basic"));
    addTxnReminderButton = new JButton(mdGUI.getStr("r_add_txn"));
    delReminderButton = new JButton(mdGUI.getStr("r_remove"));
    editReminderButton = new JButton(mdGUI.getStr("r_edit"));
    doneButton = new JButton(mdGUI.getStr("done"));
    printButton = new JButton(mdGUI.getStr("print_cal"));
    
    
    // Each button takes the next row, and the blank labels add empty rows that split the buttons
    // into add, edit/remove and print/done groups.
    int currentY = 0;
    JPanel buttonPanel = new JPanel(new GridBagLayout());
    buttonPanel.setBorder(new EmptyBorder(0,10,10,10));
    buttonPanel.add(addBasicReminderButton, AwtUtil.getConstraints(
        0, currentY++, 0f, 0f, 1, 1,true,true));
    buttonPanel.add(addTxnReminderButton, AwtUtil.getConstraints(
        0, currentY++, 0f, 0f, 1, 1,true,true));
    buttonPanel.add(new JLabel(" "), AwtUtil.getConstraints(
        0, currentY++, 0f, 0f, 1, 1,false,false));
    buttonPanel.add(editReminderButton, AwtUtil.getConstraints(
        0, currentY++, 0f, 0f, 1, 1,true,false));
    buttonPanel.add(delReminderButton, AwtUtil.getConstraints(
        0, currentY++, 0f, 0f, 1, 1,true,false));
    buttonPanel.add(new JLabel(" "), AwtUtil.getConstraints(
        0, currentY++, 0f, 0f, 1, 1,false,false));
    buttonPanel.add(printButton, AwtUtil.getConstraints(
        0, currentY++, 0f, 0f, 1, 1,true,false));
    buttonPanel.add(doneButton, AwtUtil.getConstraints(
        0, currentY++, 0f, 0f, 1, 1,true,false));

    JPanel p = new JPanel(new GridBagLayout());
    JPanel cp = new JPanel(new BorderLayout());
    cp.setBorder(BorderFactory.createEmptyBorder(10,10,10,0));
    cp.add(calendar);
    JScrollPane rlist = new JScrollPane(reminderList);
    
    JPanel rlistPanel = new JPanel(new GridBagLayout());
    rlistPanel.add(rlist, AwtUtil.getConstraints(0,0,1.0f,1.0f,1,1,true,true));
    rlistPanel.setBorder(new EmptyBorder(10,10,10,10));
    // The calendar spans 10 rows of column 0 and takes all extra width. The list column has zero x
    // weight, with the list in row 0 and the buttons in row 1.
    p.add(cp,              AwtUtil.getConstraints(0, 0, 1f, 1f, 1,10,true,true));
    p.add(rlistPanel,       AwtUtil.getConstraints(1, 0, 0f, 1f, 1, 1,true,true));
    p.add(buttonPanel,     AwtUtil.getConstraints(1, 1, 0f, 0f, 1, 1,true,true));
    

    getContentPane().add(p, BorderLayout.CENTER);

    doneButton.addActionListener(this);
    addBasicReminderButton.addActionListener(this);
    addTxnReminderButton.addActionListener(this);
    delReminderButton.addActionListener(this);
    editReminderButton.addActionListener(this);
    printButton.addActionListener(this);
    
    MouseListener mouseListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        if(e.getClickCount() == 2)
          editReminder();}
    };
    reminderList.addMouseListener(mouseListener);

    // The listener is removed in goneAway. Without that call, the reminder set would keep a
    // reference to the calendar after this window is gone.
    this.book.getReminders().addReminderListener(calendar);
    
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    enableEvents(AWTEvent.WINDOW_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK
                 | AWTEvent.KEY_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK);
    
    // The window's size and location are kept under these two keys, with 700 by 500 as the default
    // size.
    setRememberSizeLocationKeys("gui.reminder_win_size","gui.reminder_win_loc",new Dimension(700,500));

  }


  public void goneAway() {
    reminderListModel.goneAway();
    book.getReminders().removeReminderListener(calendar);
  }

  /**
   * Builds an unsaved note reminder whose start date is today at noon, from hour 12 and minute 0
   * before convertCalToInt. BasicReminderInfoWindow then receives the reminder together with the
   * target set.
   */
  public static void addBasicReminder(PelnoviaGUI mdGui, Frame parent, ReminderSet set) {
    Calendar cal=Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 12); // set it to noon, then convert to an int
    cal.set(Calendar.MINUTE, 0);
    com.zaltaria.pelnovia.model.Reminder newReminder =
      Legacy.makeBasicReminder(set.getAccountBook(),
                               -1L,
                               "",                                       // description
                               com.zaltaria.util.DateUtil.convertCalToInt(cal),       // start date
                               0,                                        // last day in month only
                               -1,                                       // no end date
                               null,                                     // recurrence (set after dialog)
                               0,                                        // auto create days
                               null,                                     // tag
                               0,                                        // notify days
                               false,                                    // instant update txn
                               "");                                      // memo

    // install this as a new reminder
    BasicReminderInfoWindow riw = new BasicReminderInfoWindow(mdGui,
                                  newReminder, set, parent);

    riw.setVisible(true);
  }


  /**
   * Takes the book from mdGui rather than from a caller. The transaction's account is the first
   * account under the root that matches VIEWABLE_ACCOUNTS_FILTER, and both the transaction and the
   * reminder use key -1 or 0 until the info window handles them.
   */
  public static void addTxnReminder(PelnoviaGUI mdGui, Frame parent) {

    AccountBook book=mdGui.getCurrentBook();

    // we need to create a transaction for the reminder,
    // so we pick a valid account
    ParentTxn txn = ParentTxn.makeParentTxn(
        book,
        0,                              // asOfDate
        0,                              // modifyDate
        0l,                             // key
        "",                             // description
        AccountUtil.firstMatchForSearch(book.getRootAccount(), AcctFilter.VIEWABLE_ACCOUNTS_FILTER),
        "",                             // CheckNo
        "",                             // sourceKey
        -1L,                            // templateID
        (byte) 40);                     // Txn type

    // install this as a new reminder
    com.zaltaria.pelnovia.model.Reminder newReminder = Legacy.makeTransactionReminder(
        mdGui.getCurrentBook(),
        -1L,
        "",                 // description
        Util.getStrippedDate(),  // start date
        0L,                 // last day in month only
        -1L,                // no end date
        null,               // recurrence
        0,                  // auto create days
        null,               // tag
        0,                  // notify days
        false,              // instant update txn
        txn);               // the transaction itself

    TxnReminderInfoWindow riw = new TxnReminderInfoWindow(mdGui, 
        parent, newReminder, book);

    riw.setVisible(true);
  }

  /**
   * Set for the length of one editReminder call, so that a second call while the first is still
   * running only beeps.
   */
  private boolean editing = false;

  /**
   * when our edit button is hit or the list is double-clicked, bring up
   * the edit window for the selected reminder.
   */
  private void editReminder() {
    if (editing) {
      mdGUI.beep();
      return;
    }
    editing=true;
    try {
      Reminder r = (Reminder) (reminderList.getSelectedValue());
      // The helper returns true only when nothing was selected, and in that case the repaint is
      // skipped. The finally block clears the flag even on early return or exception.
      if (editReminder(this, mdGUI, r)) {
        return;
      }
      reminderList.repaint();
    } finally {
      editing=false;
    }
  }

  /**
   * Returns true only for a null reminder, after a beep whose failures are ignored. Loan
   * transaction reminders open the loan window on the account of the transaction's first split,
   * other transaction reminders open TxnReminderInfoWindow, and NOTE reminders open
   * BasicReminderInfoWindow. Any other type just beeps and returns false.
   */
  public static boolean editReminder(Window source, PelnoviaGUI mdGui, Reminder r) {
    // do nothing if nothing selected
    if (r == null) {
      System.err.println("No reminder selected");
      try {
        source.getToolkit().beep();
      } catch (Exception e) {
        ;
      }
      return true;
    }

    AccountBook book = mdGui.getCurrentBook();
    ReminderSet reminderSet=mdGui.getCurrentBook().getReminders();
    if (r.getReminderType() == com.zaltaria.pelnovia.model.Reminder.Type.TRANSACTION) {
      if (r.isLoanReminder()) {
        LoanTxnReminderInfoWindow lwin = new LoanTxnReminderInfoWindow(
            mdGui,
            AwtUtil.getFrame(source),
            r,
            book,
            r.getTransaction().getSplit(0).getAccount());
        lwin.setVisible(true);
      } else {
        TxnReminderInfoWindow win = new TxnReminderInfoWindow(
            mdGui,
            AwtUtil.getFrame(source),
            r,
            reminderSet.getAccountBook());
        win.setVisible(true);
      }
    }
    else if(r.getReminderType() == com.zaltaria.pelnovia.model.Reminder.Type.NOTE) {
      BasicReminderInfoWindow win = new BasicReminderInfoWindow(mdGui,
                                    r, reminderSet, AwtUtil.getFrame(source));
      win.setVisible(true);
    }
    else {
      System.err.println("Unknown reminder class: "+r.getClass());
      try {
        // do nothing if we don't know what it is
        source.getToolkit().beep();
      } catch (Exception e) {;}
    }
    return false;
  }

  private void delReminder() {
    // Only the single selected value is passed, so this dialog always deletes at most one
    // reminder.
    Reminder r = (Reminder) (reminderList.getSelectedValue());
    delReminder(this, mdGUI, r, book.getReminders());
  }

  /** Deletes the given reminders after one question listing them all. */
  public static void delReminder(Window source, PelnoviaGUI mdGui, java.util.List<Reminder> reminders, ReminderSet set) {
    // A null or empty list only beeps. Otherwise the question text is followed by one indented
    // description per reminder, and nothing is removed unless the user answers yes.
    if (reminders == null || reminders.isEmpty()) {
      try {
        source.getToolkit().beep();
      } catch (Exception e) {;}
      return;
    }
    StringBuffer message = new StringBuffer(mdGui.getStr("del_reminder_ques"));
    message.append(ResizingTextArea.NEWLINE);
    for (Reminder r : reminders) {
      message.append(ResizingTextArea.NEWLINE);
      message.append("     ");
      message.append(r.getDescription());
    }
    message.append(ResizingTextArea.NEWLINE);
    message.append(ResizingTextArea.NEWLINE);
    if (mdGui.askQuestion(message.toString())) {
      for (Reminder r : reminders) {
        set.removeReminder(r);
        // A removed loan reminder clears the reminder mark on the account of its transaction's
        // first split.
        if (r.getReminderType() == com.zaltaria.pelnovia.model.Reminder.Type.TRANSACTION && r.isLoanReminder()) {
          r.getTransaction().getSplit(0).getAccount().setReminder(false);
        }
      }
    }
  }

  /**
   * Same flow as the list version for one reminder. A null reminder beeps and returns, and the set
   * is changed only after a yes answer.
   */
  public static void delReminder(Window source, PelnoviaGUI mdGui, Reminder r, ReminderSet set) {
    // do nothing if nothing selected
    if (r == null) {
      try {
        source.getToolkit().beep();
      } catch (Exception e) {;}
      return;
    }

    // ask the user if they really want to delete the reminder
    StringBuffer message = new StringBuffer(mdGui.getStr("del_reminder_ques"));
    message.append(ResizingTextArea.NEWLINE);
    message.append(ResizingTextArea.NEWLINE);
    message.append("     ");
    message.append(r.getDescription());
    message.append(ResizingTextArea.NEWLINE);
    message.append(ResizingTextArea.NEWLINE);
    if (mdGui.askQuestion(message.toString())) {
      set.removeReminder(r);
      // if this is a loan reminder, the account needs to be marked
      // as not belonging to having a loan reminder
      if(r.getReminderType() == com.zaltaria.pelnovia.model.Reminder.Type.TRANSACTION
         && r.isLoanReminder()) {
        Account lac = r.getTransaction().getSplit(0).getAccount();
        lac.setReminder(false);
      }
    }
  }

  public boolean usesWholePage(){
    return false;
    
  }
  
  /**
   * Calendar pages are always requested in landscape and never claim the whole page.
   */
  public boolean isLandscape() {
    return true;
  }
  
  public String getTitle() {
    return mdGUI.getStr("cal");
  }
  
  public boolean printPage(Graphics2D g, int pageNum, double width,
      double height, int resolution) {
    

    // The page width and height are truncated to ints and used as the size the calendar is drawn
    // into.
    calendar.printCalendar(g,new Dimension((int)width,(int)height));
    
    return false;
  }

  /**
   * The key under which the printer stores this printable's settings.
   */
  public String getSettingsKey() {
    return "calendar";
  }

  private void printCalendar(){
    MDPrinter printer=MDPrinter.createPrinter(mdGUI);
    printer.print(this,AwtUtil.getFrame(this));    
  }
  
  
  /**
   * Identity checks against each button decide the handler. Done closes through goAway, and the
   * add helpers get this dialog's frame as parent.
   */
  public void actionPerformed(ActionEvent evt) {

    if (evt.getSource() == doneButton) {
      goAway();
    } 
    else if (evt.getSource() == printButton) {
      printCalendar();
    }
    else if (evt.getSource() == addBasicReminderButton) {
      addBasicReminder(mdGUI, AwtUtil.getFrame(this), book.getReminders());
    } 
    else if (evt.getSource() == addTxnReminderButton) {
      addTxnReminder(mdGUI, AwtUtil.getFrame(this));
    }
    else if (evt.getSource() == delReminderButton) {
      delReminder();
    }
    else if (evt.getSource() == editReminderButton) {
      editReminder();
    } 
    else if (evt.getSource() == reminderList) {
      editReminder();
    } 
  }


}
