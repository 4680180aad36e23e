/*
 * Builds a home-page panel that lists overdue reminders and those falling in the next fourteen
 * days; each row is clickable and opens a notification window for that reminder. ReminderView
 * lazily creates one ViewPanel and uses setActive and reset to control whether that panel listens
 * to the book's reminder collection. While the panel is active, any reminder add, remove or
 * modify, or an explicit refresh, queues a full rebuild through a CollapsibleRefresher that clears
 * and refills both lists. The outer active flag is shared: the panel reads it when it is built and
 * in each listener callback.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateReminderPair;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.BasicReminderNotificationWindow;
import com.pelnovia.apps.md.view.gui.HomePageBorder;
import com.pelnovia.apps.md.view.gui.LoanTxnReminderNotificationWindow;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDFonts;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnReminderNotificationWindow;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Home page view for overdue and upcoming reminders
 */
public class ReminderView implements HomePageView {
  private PelnoviaGUI mdGUI;
  /**
   * Created on the first getGUIView call and cleared by reset; null means no panel exists, so
   * setActive and refresh then do nothing.
   */
  private ViewPanel view = null;

  /**
   * Kept even while no panel exists, so a panel built later can start listening at once.
   */
  private boolean active = false;

  private HomePageView thisView;


  public ReminderView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.thisView = this;
    listItemBorder = new EmptyBorder(GridC.TOP_FIELD_INSET, 0, GridC.BOTTOM_FIELD_INSET, 0);
  }

  public String getID() {
    return "internal.reminders";
  }

  public String toString() {
    return mdGUI.getStr("scheduled_items");
  }

  /**
   * The book is only used when the panel is first built; later calls return that same panel
   * whatever book is passed, until reset clears it. The unsynchronized check is a fast path, and
   * the check inside the lock stops two callers from each building a panel.
   */
  public JComponent getGUIView(AccountBook book) {
    if (view != null) return view;
    ViewPanel result;
    synchronized (this) {
      if (view == null)
        view = new ViewPanel(book);
      result = view;
    }
    return result;
  }

  /**
   * Setting true registers the panel as a reminder listener and rebuilds its lists; setting false
   * unregisters it. The flag is stored before the null check so a panel built afterwards picks it
   * up.
   */
  public void setActive(boolean active) {
    this.active = active;
    if (view != null) {
      if (active)
        view.activate();
      else
        view.deactivate();
    }
  }

  public void refresh() {
    if (view != null)
      view.refresh();
  }

  /**
   * Deactivating first removes the old panel's reminder listener before the reference is dropped.
   * Because active is left false, the next panel is built inactive until setActive(true) is
   * called.
   */
  public synchronized void reset() {
    setActive(false);
    view = null;
  }

  private Border listItemBorder;

  /**
   * Holds the overdue and upcoming lists in one column, with a clickable header and a label above
   * each list; it is also the link and reminder listener for every row it creates.
   */
  private class ViewPanel
    extends JPanel
    implements JLinkListener, ReminderListener
  {
    private final static String EDIT_REMINDERS = "edit_reminders";

    private MDAction upcomingHeaderAction;
    private AccountBook book;

    private JLinkLabel headerLabel;
    private JLabel dueLabel;
    private JLinkLabel upcomingLabel;

    private JPanel dueListPanel;
    private JPanel upcomingListPanel;


    ViewPanel(AccountBook book) {
      this.book = book;
      // One GridBagLayout instance lays out this panel and both list panels.
      GridBagLayout gridbag  = new GridBagLayout();
      setLayout(gridbag);
      setOpaque(false);

      MDFonts fonts = mdGUI.getFonts();
      MDColors colors = mdGUI.getColors();

      dueListPanel = new JPanel(gridbag);
      upcomingListPanel = new JPanel(gridbag);


      headerLabel = new JLinkLabel(MDAction.create(mdGUI, "scheduled_items", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Frame f = AwtUtil.getFrame(ViewPanel.this);
          // A plain click inside the main frame shows the reminders embedded in the main panel.
          // With the accelerator modifier held, or outside a MainFrame, a separate reminders
          // window opens instead.
          if (f instanceof MainFrame && (e.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) == 0) {
            ((MainFrame)f).getMainPanel().showEmbeddedReminders();
          } else {
            mdGUI.showReminders(f);
          }
        }
      }));
      headerLabel.setFont(fonts.header);
      headerLabel.setForeground(colors.filterBarFG);

      dueLabel = new JLabel(mdGUI.getStr("overdue").toUpperCase());
      dueLabel.setFont(fonts.defaultText);
      dueLabel.setOpaque(true);
      dueLabel.setBackground(Color.white);
      dueLabel.setForeground(colors.negativeBalFG);
      dueLabel.setBorder(BorderFactory.createCompoundBorder(
              BorderFactory.createMatteBorder(0, 0, 1, 0, colors.reminderHomeInnerLine),
              BorderFactory.createEmptyBorder(4, 10, 4, 10)));

      // Kept as a field so reallyRefresh can reset the label text on each rebuild.
      upcomingHeaderAction = MDAction.create(mdGUI, null, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          mdGUI.showUpcomingReminders(AwtUtil.getFrame(ViewPanel.this));
        }
      });
      upcomingHeaderAction.setNonKeyLabel(mdGUI.getStr("upcoming").toUpperCase());

      upcomingLabel = new JLinkLabel(upcomingHeaderAction);
      upcomingLabel.setFont(fonts.defaultText);
      upcomingLabel.setOpaque(true);
      upcomingLabel.setBackground(Color.white);
      upcomingLabel.setForeground(colors.filterBarFG);
      upcomingLabel.setBorder(BorderFactory.createCompoundBorder(
              BorderFactory.createMatteBorder(0, 0, 1, 0, colors.reminderHomeInnerLine),
              BorderFactory.createEmptyBorder(4, 10, 4, 10)));


      add(headerLabel, GridC.getc(0, 0).west().insets(0, 10, 0, 10));
      add(dueLabel, GridC.getc(0, 1).wx(1.0f).fillboth().insets(8, 0, 0, 0));
      add(dueListPanel, GridC.getc(0, 2).wx(1.0f).fillboth().insets(8, 0, 0, 0));
      add(upcomingLabel, GridC.getc(0, 3).wx(1.0f).fillboth().insets(8, 0, 0, 0));
      add(upcomingListPanel, GridC.getc(0, 4).wx(1.0f).fillboth().insets(8, 0, 0, 0));
      // The strut in the last row takes all extra vertical weight, which keeps the lists at the
      // top of the panel instead of spread over its height.
      add(Box.createVerticalStrut(2), GridC.getc(0, 5).wy(1.0f));

      dueListPanel.setOpaque(false);
      upcomingListPanel.setOpaque(false);

      HomePageBorder border = new HomePageBorder();
      border.setFillColor(mdGUI.getColors().reminderHomeBorderFill);
      border.setLineColor(mdGUI.getColors().reminderHomeBorderLine);
      setBorder(border);

      // Reads the outer active flag, so a panel built after setActive(true) starts listening
      // without a further call.
      if(active) activate();
    }

    void activate() {
      book.getReminders().addReminderListener(this);
      refresh();
    }

    void deactivate() {
      book.getReminders().removeReminderListener(this);
    }

    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
      public void run() {
        reallyRefresh();
      }
    });
    /**
     * Hands the rebuild to the refresher rather than doing it directly; nothing is queued while
     * refreshes are suspended.
     */
    void refresh() {
      if(mdGUI.getSuspendRefreshes()) return;
      refresher.enqueueRefresh();
    }
    /**
     * Shared row counter for both list panels; it is not reset between them, so upcoming rows
     * continue numbering after the overdue rows and their spacer.
     */
    private int currentRow = 0;
    /**
     * Suspension is checked again here because it may have begun after the rebuild was queued.
     * Both panels are emptied and rebuilt from scratch, so each row's components and link
     * listeners are new on every pass.
     */
    void reallyRefresh() {
      if(mdGUI.getSuspendRefreshes()) return;
      dueListPanel.removeAll();
      upcomingListPanel.removeAll();
      CustomDateFormat dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
      currentRow = 0;
      upcomingHeaderAction.setNonKeyLabel(mdGUI.getStr("upcoming").toUpperCase());
      char dec = mdGUI.getMain().getPreferences().getDecimalChar();
      // Maps each reminder to its first link item, so only the first row listed for a reminder is
      // flagged as its first occurrence. Overdue rows are handled before upcoming ones, so a
      // reminder that is both overdue and upcoming gets the flag on its overdue row.
      Hashtable reminderTable = new Hashtable();
      {
        Calendar cal = Calendar.getInstance();
        // Overdue items are looked up against today with the time of day removed.
        cal.setTime(Util.stripTimeFromDate(cal.getTime()));
        boolean nothingOverdue = true;
        for(Iterator it = book.getReminders().getOverdueItems(cal).iterator(); it.hasNext();) {
          DateReminderPair dr = (DateReminderPair)it.next();
          nothingOverdue = false;
          ReminderLinkItem linkItem;
          if(!reminderTable.containsKey(dr.reminder)) {
            linkItem = new ReminderLinkItem(dr.date, dr.reminder, true);
            reminderTable.put(dr.reminder, linkItem);
          } else {
            linkItem = new ReminderLinkItem(dr.date, dr.reminder, false);
          }
          JLinkLabel odLink1 = new JLinkLabel(dateFormat.format(dr.date), linkItem, 2);
          odLink1.setFont(mdGUI.getFonts().mono);
          odLink1.setBorder(listItemBorder);
          odLink1.setDrawUnderline(false);
          JLinkLabel odLink2 = new JLinkLabel("   "+dr.reminder.toString(), linkItem, 2);
          odLink2.setBorder(listItemBorder);
          odLink2.setDrawUnderline(false);
          JLinkLabel odLink3 = null;
          if(dr.reminder.getReminderType() == Reminder.Type.TRANSACTION) {
            AbstractTxn tr = dr.reminder.getTransaction();
            CurrencyType tcr = tr.getAccount().getCurrencyType();
            long txnValue = tr.getValue();
            // Positive amounts get a " + " prefix; zero and negative amounts get two spaces and
            // the absolute value, so no sign is shown. For example, -1500 shows as two spaces
            // followed by the formatted 1500.
            odLink3 = new JLinkLabel((txnValue > 0 ? " + " : "  ") + tcr.formatFancy(Math.abs(txnValue), dec), linkItem, 4);
            odLink3.setFont(mdGUI.getFonts().mono);
            odLink3.setBorder(listItemBorder);
            odLink3.setDrawUnderline(false);
          }
          // Shading is based on the row index, so with overdue rows 0, 1, 2 the first and third
          // are shaded.
          if(currentRow % 2 == 0) {
            odLink1.setOpaque(true);
            odLink1.setBackground(mdGUI.getColors().homePageAltBG);
            odLink2.setOpaque(true);
            odLink2.setBackground(mdGUI.getColors().homePageAltBG);
            if(odLink3!=null) {
              odLink3.setOpaque(true);
              odLink3.setBackground(mdGUI.getColors().homePageAltBG);
            }
          }
          odLink1.setBorder(AccountView.nameBorder);
          odLink2.setBorder(AccountView.amountBorder);
          if(odLink3!=null) {
            odLink3.setBorder(AccountView.amountBorder);
          }
          dueListPanel.add(odLink1, GridC.getc(0, currentRow).fillx());
          odLink1.addLinkListener(this);
          // Without an amount cell the description spans columns 1 and 2, so each row still fills
          // three columns.
          dueListPanel.add(odLink2, GridC.getc(1, currentRow).wx(1.0f).colspan(odLink3 == null ? 2 : 1).fillx());
          odLink2.addLinkListener(this);
          if(odLink3!=null) {
            dueListPanel.add(odLink3, GridC.getc(2, currentRow).fillx());
            odLink3.addLinkListener(this);
          }
          currentRow++;
        }
        // The placeholder spans all three columns so it stays centered over the empty list.
        if(nothingOverdue) {
          JLabel tmpLabel = new JLabel(mdGUI.getStr("r_no_overdue"), JLabel.CENTER);
          tmpLabel.setForeground(Color.gray);
          dueListPanel.add(tmpLabel, GridC.getc(0, currentRow++).wx(1.0f).colspan(3).fillx());
        }
      }
      // space between overdue items and upcoming
      dueListPanel.add(Box.createVerticalStrut(18), GridC.getc(0, currentRow++));
      {
        Calendar cal = Calendar.getInstance();
        // Starts tomorrow and covers fourteen days: i=0 is tomorrow and i=13 is fourteen days
        // ahead.
        cal.setTime(Util.stripTimeFromDate(new Date()));
        cal.add(Calendar.DATE, 1);
        int upcomingCount = 0;
        for(int i=0; i<14; i++) {
          for(Iterator it = book.getReminders().getRemindersOnDay(cal).iterator(); it.hasNext();) {
            Reminder r = (Reminder)it.next();
            ReminderLinkItem linkItem;
            if(!reminderTable.containsKey(r)) {
              // cal.getTime() returns a new Date, so the later cal.add calls do not change the
              // date already stored in this link item.
              linkItem = new ReminderLinkItem(cal.getTime(), r, true);
              reminderTable.put(r, linkItem);
            } else {
              linkItem = new ReminderLinkItem(cal.getTime(), r, false);
            }
            JLinkLabel odLink1 = new JLinkLabel(dateFormat.format(cal.getTime()), linkItem, 2);
            odLink1.setBorder(listItemBorder);
            odLink1.setDrawUnderline(false);
            JLinkLabel odLink2 = new JLinkLabel("   "+r.toString(), linkItem, 2);
            odLink2.setBorder(listItemBorder);
            odLink2.setDrawUnderline(false);
            JLinkLabel odLink3 = null;
            if(r.getReminderType() == Reminder.Type.TRANSACTION) {
              AbstractTxn tr = r.getTransaction();
              CurrencyType tcr = tr.getAccount().getCurrencyType();
              long txnValue = tr.getValue();
              odLink3 = new JLinkLabel((txnValue > 0 ? " + " : "  ") + tcr.formatFancy(Math.abs(txnValue), dec), linkItem, 4);
              odLink3.setBorder(listItemBorder);
              odLink3.setDrawUnderline(false);
            }
            // Shading uses upcomingCount, not currentRow, so it restarts at the first upcoming
            // row. With three overdue rows and the spacer, currentRow is 4 there but upcomingCount
            // is 0, so that row is shaded.
            if(upcomingCount % 2 == 0) {
              odLink1.setOpaque(true);
              odLink1.setBackground(mdGUI.getColors().homePageAltBG);
              odLink2.setOpaque(true);
              odLink2.setBackground(mdGUI.getColors().homePageAltBG);
              if(odLink3 != null) {
                odLink3.setOpaque(true);
                odLink3.setBackground(mdGUI.getColors().homePageAltBG);
              }
            }
            odLink1.setBorder(AccountView.nameBorder);
            odLink2.setBorder(AccountView.amountBorder);
            if(odLink3 != null) {
              odLink3.setBorder(AccountView.amountBorder);
            }
            upcomingListPanel.add(odLink1, GridC.getc(0, currentRow).fillx());
            odLink1.addLinkListener(this);
            upcomingListPanel.add(odLink2, GridC.getc(1, currentRow).wx(1.0f).colspan(odLink3 == null ? 2 : 1).fillx());
            odLink2.addLinkListener(this);
            if(odLink3!=null) {
              upcomingListPanel.add(odLink3, GridC.getc(2, currentRow).fillx());
              odLink3.addLinkListener(this);
            }
            currentRow++;
            upcomingCount++;
          }
          cal.add(Calendar.DATE, 1);
        }
        if(upcomingCount<=0) {
          JLabel tmpLabel = new JLabel(mdGUI.getStr("r_no_upcoming"), JLabel.CENTER);
          tmpLabel.setForeground(Color.gray);
          upcomingListPanel.add(tmpLabel, GridC.getc(0, currentRow++).wx(1.0f).fillx());
        }
      }

      // The parent is validated too, because the rebuilt lists can change this panel's preferred
      // height.
      validate();
      Component comp = getParent();
      if(comp != null)
        comp.validate();
    }

    /**
     * Transaction reminders open a loan window or a plain transaction window; note reminders open
     * the basic window; other types do nothing. The link's date is converted to the int form each
     * window takes, along with the first-occurrence flag.
     */
    public void linkActivated(Object link, InputEvent evt) {
      if(link instanceof ReminderLinkItem) {    // must be a reminder link
        ReminderLinkItem linkItem = (ReminderLinkItem)link;
        if(linkItem.reminder.getReminderType() == Reminder.Type.TRANSACTION) {
          Reminder tr = linkItem.reminder;
          if(tr.isLoanReminder()) {
            LoanTxnReminderNotificationWindow lwin = new LoanTxnReminderNotificationWindow(mdGUI, AwtUtil.getFrame(view), book, tr, DateUtil.convertDateToInt(linkItem.date), linkItem.isFirstOccurrance);
            lwin.setVisible(true);
          } else {
            TxnReminderNotificationWindow win = new TxnReminderNotificationWindow(mdGUI, AwtUtil.getFrame(this), book, linkItem.reminder, DateUtil.convertDateToInt(linkItem.date), linkItem.isFirstOccurrance);
            win.setVisible(true);
          }
        } else if(linkItem.reminder.getReminderType() == Reminder.Type.NOTE) {
          BasicReminderNotificationWindow win = new BasicReminderNotificationWindow(mdGUI, book, linkItem.reminder, DateUtil.convertDateToInt(linkItem.date), linkItem.isFirstOccurrance, AwtUtil.getFrame(view));
          win.setVisible(true);
        }
      }

    }

    /**
     * Link payload shared by all cells of one row, so clicking any cell of the row acts on the
     * same reminder and date.
     */
    private class ReminderLinkItem {
      Date date;
      Reminder reminder;
      boolean isFirstOccurrance;
      public ReminderLinkItem(Date d, Reminder r, boolean isFirst) {
        date = d; reminder = r; isFirstOccurrance = isFirst;
      }
      /**
       * Takes an int-encoded date and converts it through DateUtil.
       */
      public ReminderLinkItem(int d, Reminder r, boolean isFirst) {
        date = DateUtil.convertIntDateToLong(d); reminder = r; isFirstOccurrance = isFirst;
      }
    }

    /**
     * Any change to a reminder triggers a full rebuild, but only while the view is active.
     */
    public void reminderRemoved(Reminder r) {
      if(!active) return;
      refresh();
    }

    public void reminderAdded(Reminder r) {
      if(!active) return;
      refresh();
    }

    public void reminderModified(Reminder r) {
      if(!active) return;
      refresh();
    }
  } // class ViewPanel

}
