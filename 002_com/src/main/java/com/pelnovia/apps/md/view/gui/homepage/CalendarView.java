package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.CalendarMouseListener;
import com.pelnovia.apps.md.view.gui.HomePageBorder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.MonthView;

import java.awt.BorderLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/** Displays a monthly calendar view on the home page. */

public class CalendarView implements HomePageView {
    
  /** Unique identifier for this view */
  public static final String ID = "internal.calendar";
  
  private PelnoviaGUI mdGUI;
  private JPanel view = null;
  private MonthView calendar;
  private AccountBook book = null;
  private boolean active = false;
  private CalendarView thisView;
  
  /** Creates new CalendarView */
  public CalendarView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    thisView = this;
  }

  public String getID() {return ID;}

  /** Returns the name of this view */
  public String toString() {
    return mdGUI.getStr("home_calendar");
  }
  
  /** Returns the GUI component of this view */
  public JComponent getGUIView(AccountBook book) {
    // The unsynchronized check is a fast path; the check inside the lock keeps two callers from
    // each building a panel.
    if (view!=null)
      return view;

    synchronized(this) {
      if (view==null) {
        view = new JPanel(new BorderLayout());
        view.setOpaque(false);
        
        calendar = new MonthView(mdGUI, book);
        // A non-null tooltip string registers the calendar with Swing's tooltip manager so the
        // month view can supply its own tips.
        calendar.setToolTipText("null");
        // The listener is created for the side effect of attaching itself to the calendar, so no
        // reference is kept.
        new CalendarMouseListener(mdGUI,calendar,book) ;
        view.add(calendar, BorderLayout.CENTER);
        
        // make the ui fill up all the available space
        HomePageBorder border = new HomePageBorder();
        Insets borderInsets = border.getBorderInsets(view);
        // Keeps the standard top and bottom insets but narrows the sides to 1 so the calendar
        // spans the available width.
        border.setBorderInsets(new Insets(borderInsets.top, 1, borderInsets.bottom, 1));
        view.setBorder(border);
        
      
        // The book is only recorded once the calendar exists, so setActive can register reminder
        // listeners from here on.
        this.book = book;
        // Covers setActive(true) having been called before the panel was built.
        if (active) book.getReminders().addReminderListener(calendar);
      }
      return view;
    }
  }
  
  /** This view can override this method to do something useful
      when it is made active */
  public void setActive(boolean active) {
    boolean oldActive = this.active;
    this.active = active;
    // Activation before the GUI has been built only records the flag; getGUIView registers the
    // listener on first build.
    if (calendar==null || book==null)
      return;
    
    // Registers only on a change of state, so repeated calls never add the calendar as a reminder
    // listener twice.
    if (active && !oldActive) {
      if(calendar != null){
        book.getReminders().addReminderListener(calendar);
      }
    } else if (!active && oldActive) {
      if(calendar != null){
        book.getReminders().removeReminderListener(calendar);
      }
    }
  }
  
  /** This method can be overridden to do something useful when the view
      is refreshed */
  public void refresh() {
    if(mdGUI.getSuspendRefreshes()) {
        return;
    }
    if(calendar != null) {
      calendar.preferencesUpdated();
    }
  }
  
  /** This method ensures that everything is drawn fresh if the gui needs to
      be reset for some reason */
  public synchronized void reset() {
    // Detaches the reminder listener before the calendar reference is discarded.
    setActive(false);
    view = null;
    calendar = null;
  }
}
