package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.CalendarMouseListener;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.MonthView;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The home page for the calendar.
 */

public class CalendarView implements HomePageView {

    public static final String ID = "internal.calendar";

    /** The main GUI object that owns this view */
    private PelnoviaGUI   mdGUI;

    /** The view which contains the calendar */
    private JPanel           view = null;

    /** The base calendar that sits in the view */
    private MonthView        calendar;

    /** The current book that we are loading data from */
    private AccountBook book = null;

    /** Whether this view is currently visible */
    private boolean          active = false;

    /**
     * Creates an instance of this component, associated with a particular GUI.
     */
    public CalendarView(PelnoviaGUI mdGUI) {
        this.mdGUI = mdGUI;
    }

    public String getID() {
        return ID;
    }

    public String toString() {
        return mdGUI.getStr("home_calendar");
    }

    /**
     * Returns the appropriate component for displaying this item in a calendar view
     * on the home page
     */
    public JComponent getGUIView(AccountBook book) {
        // if the view has already been initialized and created, then
        // simply return it
        if(this.view!=null) {
            // Unsynchronized fast path; the null check is repeated inside the lock so two callers
            // cannot both build the panel.
            return this.view;
        }
        JPanel view;
        synchronized(this) {
            if(this.view==null) {
                this.view = new JPanel(new BorderLayout());
                this.view.setOpaque(false);

                // create the calendar
                calendar = new MonthView(mdGUI, book);
                // The listener object is not kept here; the constructor is called only for its
                // side effect.
                new CalendarMouseListener(mdGUI, calendar, book);

                this.view.add(calendar, BorderLayout.CENTER);

                // set the border
                this.view.setBorder(PelnoviaLAF.homePageBorder);

                // The book is only recorded when the panel is first built; later calls with
                // another book keep showing the first one until reset.
                this.book = book;
                // Covers setActive(true) having been called before the panel was built.
                if(active) book.getReminders().addReminderListener(calendar);

            }
            view = this.view;
        }
        // return the calendar panel
        return view;
    }

    public void setActive(boolean active) {
        // if the activation state of this view changed, then we need to add or
        // remove listeners, depending on the state
        boolean oldActive = this.active;
        // Reminder listeners follow transitions only, so calling setActive twice with the same
        // value never registers the calendar twice.
        this.active = active;
        // Before getGUIView has built the calendar, activation only records the flag; getGUIView
        // adds the listener when it builds the calendar.
        if(calendar!=null && book!=null) {
            if (active && !oldActive) {
                // we just had the view activated, so add a listener
                if(calendar!=null) book.getReminders().addReminderListener(calendar);
            } else if (!active && oldActive) {
                // we just had the view deactivated, so remove the listener
                if(calendar!=null)
                    book.getReminders().removeReminderListener(calendar);
            }
        }
    }

    public void refresh() {
        // While the GUI suspends refreshes, calendar updates are skipped rather than queued.
        if(mdGUI.getSuspendRefreshes()) {
            return;
        }
        if(calendar!=null) calendar.preferencesUpdated();
    }

    public synchronized void reset() {
        // Deactivating first unregisters the calendar from reminders while the reference is still
        // available.
        setActive(false);
        view     = null;
        calendar = null;
    }

}
