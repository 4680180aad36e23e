/*
 * Shows the home-page panel of scheduled reminders: an overdue section, an upcoming section whose
 * reach the user picks, payment and deposit subtotals for each section, and a click on any row
 * opens a notification window for that occurrence. ReminderView is the home-page entry point; it
 * creates one ViewPanel on demand, and setActive attaches that panel to the book's reminders as a
 * listener or detaches it. Refresh requests pass through a CollapsibleRefresher to reallyRefresh,
 * which rebuilds both lists from scratch. The "upcoming_setting" preference picks a
 * ShowUpcomingSetting, and the popup menu writes that preference back. A table shared by both
 * lists flags only the first row seen for each reminder as its first occurrence.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.DateReminderPair;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.TotalAmount;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.BasicReminderNotificationWindow;
import com.pelnovia.apps.md.view.gui.LoanTxnReminderNotificationWindow;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDFonts;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.TxnReminderNotificationWindow;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.SortedSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/**
 * Holds the active flag that the panel's constructor and its listener callbacks read, so a panel
 * built while the view is active starts listening at once.
 */
public class ReminderView implements HomePageView {
  
  private PelnoviaGUI mdGUI;
  
  /**
   * Choices for how far ahead the upcoming list reaches; each pairs a resource key for the menu
   * text with the string stored in preferences.
   */
  public enum ShowUpcomingSetting {
    TWO_WEEKS("show_upcoming_two_weeks", "14"),
    ONE_MONTH("show_upcoming_one_month", "one_month"),
    THIS_MONTH("show_upcoming_this_month", "this_month");
    
    private String resourceKey;
    private String settingValue;
    /**
     * Starts as the raw resource key and stays that way until updateUserLabel swaps in the
     * localized text, which toString then returns.
     */
    private String userLabel;
    
    private ShowUpcomingSetting(String resourceKey, String settingValue) {
      this.resourceKey = resourceKey;
      this.userLabel = resourceKey;
      this.settingValue = settingValue;
    }
    
    /**
     * reallyRefresh calls this on every rebuild, so the period link shows text in the current
     * language and the enum's toString matches it.
     */
    public String updateUserLabel(PelnoviaGUI mdGUI) {
      this.userLabel = mdGUI.getStr(this.resourceKey);
      return this.userLabel;
    }
    
    /**
     * Returns the inclusive last int date of the upcoming range, counted from today with the time
     * stripped; if today is day 10 of a 30-day month, THIS_MONTH ends at day 30 and TWO_WEEKS ends
     * at day 24.
     */
    public int getLastDateToShow() {
      switch (this) {
      case ONE_MONTH:
        // get the same day in the next month
        return DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 1, 0);
      case THIS_MONTH:
        // get the last day of the current month
        return DateUtil.lastDayInMonth(DateUtil.getStrippedDateInt());
      case TWO_WEEKS:
      default: {
        // the date two weeks in the future
        return DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, 14);
      }
      }
    }
    
    /**
     * Matches the stored string exactly; a null or unknown value falls back to TWO_WEEKS, whose
     * "14" is also the default that reallyRefresh reads.
     */
    public static ShowUpcomingSetting getSettingForValue(String settingValue) {
      if (settingValue != null) {
        for (ShowUpcomingSetting aSetting : values()) {
          if (aSetting.settingValue.equals(settingValue)) {
            return aSetting;
          }
        }
      }
      return TWO_WEEKS;
    }
    
    public String toString() {
      return this.userLabel;
    }
  }
  
  /**
   * Stays null until getGUIView builds the panel and again after reset; while it is null,
   * setActive and refresh only record state.
   */
  private ViewPanel view = null;
  private boolean active = false;
  private HomePageView thisView;
  private Border listItemBorder;
  
  
  public ReminderView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    thisView = this;
    listItemBorder = new EmptyBorder(GridC.TOP_FIELD_INSET, 0, GridC.BOTTOM_FIELD_INSET, 0);
  }
  
  
  /**
   * Fixed identifier for this home-page view, separate from the localized title that toString
   * returns.
   */
  public String getID() {
    return "internal.reminders"; //NOT loc
  }
  
  public String toString() {
    return mdGUI.getStr("scheduled_items");
  }
  
  /**
   * Only the first call's book is used; later calls return the same panel whatever book they pass,
   * until reset clears it.
   */
  public JComponent getGUIView(AccountBook book) {
    if (this.view != null) return this.view;
    synchronized (this) {
      if (this.view == null) {
        this.view = new ViewPanel(book);
      }
      return this.view;
    }
  }
  
  /**
   * The flag is stored even when no panel exists yet, so the ViewPanel constructor can activate
   * itself; activating registers the listener and refreshes, while deactivating only unregisters.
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
   * Deactivates first so the old panel stops listening to its book before the reference is
   * dropped; the next getGUIView builds a fresh panel.
   */
  public synchronized void reset() {
    setActive(false);
    view = null;
  }
  
  /**
   * The actual view. This keeps it separate from the 'model' part of the view in
   * the containing class.
   */
  private class ViewPanel extends JPanel implements JLinkListener, ReminderListener {
    
    private final static String EDIT_REMINDERS = "edit_reminders";
    
    /**
     * Drives the period selector link; reallyRefresh replaces its "-" placeholder with the current
     * setting's label.
     */
    private MDAction setPeriodAction;
    private MDAction upcomingHeaderAction;
    
    private AccountBook book;
    private JLinkLabel headerLabel;
    private JLabel dueLabel;
    private JLabel totalDueLabel;
    private JPanel duePanel;
    private JLabel totalUpcomingLabel;
    private JPanel upcomingPanel;
    private JLinkLabel upcomingLabel;
    private JLinkLabel upcomingPeriodLabel;
    private JPanel dueListPanel, upcomingListPanel;
    
    /**
     * Grid rows are fixed: header 0, overdue header 1, overdue list 2, upcoming header 3, upcoming
     * list 4, and a strut in row 5 with weight y 1 takes any extra height so the content stays at
     * the top.
     */
    ViewPanel(AccountBook book) {
      this.book = book;
      
      GridBagLayout gridbag = new GridBagLayout();
      this.setLayout(gridbag);
      this.setOpaque(false);
      
      MDFonts fonts = mdGUI.getFonts();
      MDColors colors = mdGUI.getColors();
      
      // set up the AWT/Swing stuff
      this.setPeriodAction = new MDAction(null, "-") {
        public void actionPerformed(ActionEvent evt) {
          showUpcomingOptions();
        }
      };
      
      this.setPeriodAction.putValue(
          MDAction.SMALL_ICON,
          mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png",
              colors.secondaryTextFG));
      
      // Both list panels start empty, and reallyRefresh clears and refills them on each rebuild.
      dueListPanel = new JPanel(gridbag);
      upcomingListPanel = new JPanel(gridbag);
      
      headerLabel = new JLinkLabel(MDAction.create(
        mdGUI,
        "scheduled_items",
        new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            Frame f = AwtUtil.getFrame(ViewPanel.this);
            // A plain click inside the main frame shows reminders embedded in its main panel;
            // holding the accelerator modifier, or any other frame, opens the separate reminders
            // window.
            if (f instanceof MainFrame && (e.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) == 0) {
              ((MainFrame) f).getMainPanel().showEmbeddedReminders();
            }
            else {
              mdGUI.showReminders(f);
            }
          }
        }
      ));
      
      headerLabel.setFont(fonts.header);
      headerLabel.setForeground(colors.homePageFG);
      
      dueLabel = new JLabel(mdGUI.getStr("overdue").toUpperCase());
      dueLabel.setFont(fonts.defaultText);
      // A single space keeps the label's height before any total text is set.
      totalDueLabel = new JLabel(" ", SwingConstants.RIGHT);
      
      duePanel = new JPanel(new GridBagLayout());
      duePanel.add(dueLabel, GridC.getc(0, 0).fillboth());
      duePanel.add(totalDueLabel, GridC.getc(1, 0).wx(1).fillboth());
      
      // The upcoming caption is a link that opens the upcoming-reminders window; reallyRefresh
      // sets its text again on each rebuild.
      upcomingHeaderAction = MDAction.create(mdGUI, null, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          mdGUI.showUpcomingReminders(AwtUtil.getFrame(ViewPanel.this));
        }
      });
      upcomingHeaderAction.setNonKeyLabel(mdGUI.getStr("upcoming").toUpperCase());
      upcomingLabel = new JLinkLabel(upcomingHeaderAction);
      upcomingLabel.setFont(fonts.defaultText);
      
      // Shows the current period with a selector glyph; clicking it runs setPeriodAction, which
      // opens showUpcomingOptions.
      upcomingPeriodLabel = new JLinkLabel(setPeriodAction);
      upcomingPeriodLabel.setForeground(colors.secondaryTextFG);
      upcomingPeriodLabel.setIcon(mdGUI.getImages().getIconWithColor(
          "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", colors.secondaryTextFG));
      upcomingPeriodLabel.setDrawUnderline(false);
      upcomingPeriodLabel.setHorizontalTextPosition(SwingConstants.LEFT);
      upcomingPeriodLabel.setFont(mdGUI.getFonts().defaultText);
      upcomingPeriodLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
      
      totalUpcomingLabel = new JLabel(" ", SwingConstants.RIGHT);
      
      upcomingPanel = new JPanel(new GridBagLayout());
      upcomingPanel.add(upcomingLabel, GridC.getc(0, 0).filly());
      upcomingPanel.add(upcomingPeriodLabel, GridC.getc(1, 0).filly().leftInset(12));
      upcomingPanel.add(totalUpcomingLabel, GridC.getc(2, 0).wx(1).fillboth());
      
      // add the elements into this panel
      this.add(headerLabel, GridC.getc(0, 0).west().insets(0, 10, 0, 10));
      this.add(duePanel, GridC.getc(0, 1).wx(1).fillboth().insets(8, 0, 0, 0));
      this.add(dueListPanel, GridC.getc(0, 2).wx(1).fillboth().insets(8, 0, 0, 0));
      this.add(upcomingPanel, GridC.getc(0, 3).wx(1).fillboth().insets(8, 0, 0, 0));
      this.add(upcomingListPanel, GridC.getc(0, 4).wx(1).fillboth().insets(8, 0, 0, 0));
      this.add(Box.createVerticalStrut(2), GridC.getc(0, 5).wy(1));
      
      // The overdue section stays hidden until reallyRefresh finds at least one overdue item.
      duePanel.setVisible(false);
      dueListPanel.setVisible(false);
      dueListPanel.setOpaque(false);
      upcomingListPanel.setOpaque(false);
      
      setBorder(PelnoviaLAF.homePageBorder);
      
      // Applies the header colors now that the fields exist; the earlier call made during JPanel
      // construction found them null.
      updateUI();
      
      // This is ReminderView's flag: if the view was already active when the panel was built,
      // start listening and fill the lists now.
      if (active) activate();
    }
    
    /**
     * Builds one menu item per setting; picking one stores its settingValue under
     * "upcoming_setting" and refreshes, and reallyRefresh reads that value back. The menu opens
     * just below the period label.
     */
    public void showUpcomingOptions() {
      JPopupMenu popup = new JPopupMenu();
      JMenuItem item;
      for (final ShowUpcomingSetting setting : ShowUpcomingSetting.values()) {
        item = new JMenuItem(new MDAction(mdGUI, setting.resourceKey) {
          public void actionPerformed(ActionEvent evt) {
            mdGUI.getPreferences().setSetting("upcoming_setting", setting.settingValue);
            ReminderView.this.refresh();
          }
        });
        
        popup.add(item);
      }
      
      Dimension labelSize = upcomingPeriodLabel.getSize();
      popup.show(upcomingPeriodLabel, 0, labelSize.height);
    }
    
    /**
     * Also runs when Swing's look and feel is updated, so both section headers pick up the current
     * color scheme again.
     */
    public void updateUI() {
      //NOTE: the .updateUI() method is called very early in the object construction
      //so many of the elements have not yet been initialized.
      MDColors colors = MDColors.getSingleton();
      if (dueLabel!=null) dueLabel.setForeground(colors.negativeBalFG);
      if (duePanel!=null) {
        duePanel.setOpaque(true);
        duePanel.setBackground(colors.homePageBG);
        duePanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, colors.reminderHomeInnerLine),
            BorderFactory.createEmptyBorder(4, 10, 4, 10)));
        totalDueLabel.setForeground(colors.secondaryTextFG);
      }
      if (upcomingPanel!=null) {
        upcomingPanel.setOpaque(true);
        upcomingPanel.setBackground(colors.homePageBG);
        upcomingPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, colors.reminderHomeInnerLine),
            BorderFactory.createEmptyBorder(4, 10, 4, 10)));
        totalUpcomingLabel.setForeground(colors.secondaryTextFG);
      }
    }
    
    void activate() {
      book.getReminders().addReminderListener(this);
      refresh();
    }
    
    /**
     * Only stops listening; the lists keep whatever was last drawn until the next refresh.
     */
    void deactivate() {
      book.getReminders().removeReminderListener(this);
    }
    
    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
      public void run() {
        reallyRefresh();
      }
    });
    
    /**
     * A refresh requested while refreshes are suspended is dropped, not queued, so someone must
     * call refresh again later.
     */
    void refresh() {
      if (mdGUI.getSuspendRefreshes()) return;
      refresher.enqueueRefresh();
    }
    
    /**
     * Redraw the contents of our view with the current contents
     */
    private int currentRow = 0;
    
    void reallyRefresh() {
      if (mdGUI.getSuspendRefreshes()) return;
      
      // Every row is recreated below, so the old labels and their link listeners are discarded
      // here.
      dueListPanel.removeAll();
      upcomingListPanel.removeAll();

      // All four totals are kept in the book's base currency, and each amount is passed in
      // together with its account's currency.
      CurrencyType myCurr = book.getCurrencies().getBaseType();
      
      TotalAmount totalDuePayments = new TotalAmount(myCurr);
      TotalAmount totalDueDeposits = new TotalAmount(myCurr);
      TotalAmount totalUpcomingPayments = new TotalAmount(myCurr);
      TotalAmount totalUpcomingDeposits = new TotalAmount(myCurr);
      
      CustomDateFormat shortDateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
      
      currentRow = 0;
      upcomingHeaderAction.setNonKeyLabel(mdGUI.getStr("upcoming").toUpperCase());

      char dec = mdGUI.getMain().getPreferences().getDecimalChar();
      // Maps each reminder to its first link item across both lists: the first row processed for a
      // reminder is flagged as first occurrence, later rows are not. For example, a weekly
      // reminder that is overdue twice and also upcoming gets the flag only on the first overdue
      // row.
      Hashtable reminderTable = new Hashtable();
      Calendar cal = Calendar.getInstance();
      // Today with the time stripped is the reference point for overdue items.
      cal.setTime(Util.stripTimeFromDate(cal.getTime()));
      java.util.List<DateReminderPair> overdues = book.getReminders().getOverdueItems(cal);
      boolean nothingOverdue = true; 
      
      for (DateReminderPair dr : overdues) {
        nothingOverdue = false;
        ReminderLinkItem linkItem;
        if (!reminderTable.containsKey(dr.reminder)) {
          linkItem = new ReminderLinkItem(dr.date, dr.reminder, true);
          reminderTable.put(dr.reminder, linkItem);
        } else {
          linkItem = new ReminderLinkItem(dr.date, dr.reminder, false);
        }
        
        JLinkLabel odLink1 = new JLinkLabel(shortDateFormat.format(dr.date), linkItem, SwingConstants.LEFT);
        odLink1.setFont(mdGUI.getFonts().mono);
        odLink1.setBorder(listItemBorder);
        odLink1.setDrawUnderline(false);

        JLinkLabel odLink2 = new JLinkLabel("   " + dr.reminder.toString(), linkItem, SwingConstants.LEFT);
        odLink2.setBorder(listItemBorder);
        odLink2.setDrawUnderline(false);
        
        JLinkLabel odLink3 = null;
        // Only transaction reminders get an amount column and count toward the totals.
        if (dr.reminder.getReminderType() == Reminder.Type.TRANSACTION) {
          AbstractTxn tr = dr.reminder.getTransaction();
          CurrencyType tcr = tr.getAccount().getCurrencyType();
          long txnValue = tr.getValue();
          
          // Negative values count as payments and positive ones as deposits; a zero value goes
          // into neither total.
          if (txnValue < 0)
            totalDuePayments.incrementBy(txnValue, tcr);
          else if (txnValue > 0)
            totalDueDeposits.incrementBy(txnValue, tcr);
          
          // Shows the absolute value, with " + " before deposits and two spaces before payments
          // and zero so the amounts line up; a value of -2500 is shown as "  " plus the formatted
          // 2500.
          odLink3 = new JLinkLabel((txnValue > 0 ? " + " : "  ") + tcr.formatFancy(Math.abs(txnValue), dec), linkItem,
              SwingConstants.RIGHT);
          odLink3.setFont(mdGUI.getFonts().mono);
          odLink3.setBorder(listItemBorder);
          odLink3.setDrawUnderline(false);
        }
        
        // Even rows get the alternate background, giving striped rows.
        if ((currentRow % 2) == 0) {
          odLink1.setOpaque(true);
          odLink1.setBackground(mdGUI.getColors().homePageAltBG);
          odLink2.setOpaque(true);
          odLink2.setBackground(mdGUI.getColors().homePageAltBG);
          if (odLink3 != null) {
            odLink3.setOpaque(true);
            odLink3.setBackground(mdGUI.getColors().homePageAltBG);
          }
        }
        
        // These final borders replace the listItemBorder set earlier on each label.
        odLink1.setBorder(AccountView.nameBorder);
        odLink2.setBorder(AccountView.amountBorder);
        if (odLink3 != null) {
          odLink3.setBorder(AccountView.amountBorder);
        }
        
        dueListPanel.add(odLink1, GridC.getc(0, currentRow).fillboth());
        odLink1.addLinkListener(this);
        
        // Without an amount, the description spans both columns 1 and 2.
        dueListPanel.add(odLink2, GridC.getc(1, currentRow).wx(1).colspan(odLink3 == null ? 2 : 1).fillboth());
        odLink2.addLinkListener(this);
        
        if (odLink3 != null) {
          dueListPanel.add(odLink3, GridC.getc(2, currentRow).fillx());
          odLink3.addLinkListener(this);
        }
        
        currentRow++;
      }      
      
      duePanel.setVisible(!nothingOverdue);
      dueListPanel.setVisible(!nothingOverdue);
      if (!nothingOverdue) {

        // Builds the overdue total, for example deposits of 100 and payments of -40 give the
        // localized "total" word, then ": +100 -40"; payments are negated to show their size after
        // the minus. If both totals are zero, the label is set to an empty string.
        StringBuffer sb = new StringBuffer();
        
        if (totalDueDeposits.getAmount() != 0) {
          sb.append(" +").append(myCurr.formatFancy(totalDueDeposits.getAmount(), dec));
        }
        
        if (totalDuePayments.getAmount() != 0) {
          sb.append(" -").append(myCurr.formatFancy(-totalDuePayments.getAmount(), dec));
        }
        
        if (sb.length() > 0) {
          sb.insert(0, ": ");
          sb.insert(0, mdGUI.getStr("total"));
        }
        
        totalDueLabel.setText(sb.toString());

        // An 18-pixel strut separates the overdue list from the upcoming section below.
        dueListPanel.add(Box.createVerticalStrut(18), GridC.getc(0, currentRow++));
      }
      
      cal = Calendar.getInstance();
      
      // Determine how far from today's date to show upcoming reminders for
      String upcomingSettingStr = mdGUI.getPreferences().getSetting("upcoming_setting", "14").trim();
      ShowUpcomingSetting upcomingSetting = ShowUpcomingSetting.getSettingForValue(upcomingSettingStr);
      setPeriodAction.setLabelString(upcomingSetting.updateUserLabel(mdGUI));

      int lastDayToShow = upcomingSetting.getLastDateToShow();
      
      // add the upcoming reminders, starting with tomorrow
      int currentDate = DateUtil.incrementDate(DateUtil.getStrippedDateInt());
      int upcomingCount = 0;
      Reminder r;
      // Each day is queried on its own, so a repeating reminder can add a row for every day it
      // falls on within the range.
      while (currentDate <= lastDayToShow) {
        cal.setTime(DateUtil.convertIntDateToLong(currentDate));
        java.util.List<Reminder> ss = book.getReminders().getRemindersOnDay(cal);
        for (Iterator<Reminder> it = ss.iterator(); it.hasNext();) {  
          r = it.next();  
          ReminderLinkItem linkItem;
          if (!reminderTable.containsKey(r)) {
            // The row's date is the scanned day, not a date stored on the reminder.
            linkItem = new ReminderLinkItem(cal.getTime(), r, true);
            reminderTable.put(r, linkItem);
          } else {
            linkItem = new ReminderLinkItem(cal.getTime(), r, false);
          }
          
          JLinkLabel odLink1 = new JLinkLabel(shortDateFormat.format(cal.getTime()), linkItem, SwingConstants.LEFT);
          odLink1.setBorder(listItemBorder);
          odLink1.setDrawUnderline(false);
          
          JLinkLabel odLink2 = new JLinkLabel("   " + r.toString(), linkItem, SwingConstants.LEFT);
          odLink2.setBorder(listItemBorder);
          odLink2.setDrawUnderline(false);
          
          JLinkLabel odLink3 = null;
          if (r.getReminderType() == Reminder.Type.TRANSACTION) {
            AbstractTxn tr = r.getTransaction();
            CurrencyType tcr = tr.getAccount().getCurrencyType();
            long txnValue = tr.getValue();
            
            if (txnValue < 0)
              totalUpcomingPayments.incrementBy(txnValue, tcr);
            else if (txnValue > 0)
              totalUpcomingDeposits.incrementBy(txnValue, tcr);
            
            odLink3 = new JLinkLabel((txnValue > 0 ? " + " : "  ") + tcr.formatFancy(Math.abs(txnValue), dec),
                linkItem, SwingConstants.RIGHT);
            odLink3.setBorder(listItemBorder);
            odLink3.setDrawUnderline(false);
          }
          
          // Stripes are counted from the first upcoming row, apart from the overdue rows.
          if ((upcomingCount % 2) == 0) {
            odLink1.setOpaque(true);
            odLink1.setBackground(mdGUI.getColors().homePageAltBG);
            odLink2.setOpaque(true);
            odLink2.setBackground(mdGUI.getColors().homePageAltBG);
            if (odLink3 != null) {
              odLink3.setOpaque(true);
              odLink3.setBackground(mdGUI.getColors().homePageAltBG);
            }
          }
          
          odLink1.setBorder(AccountView.nameBorder);
          odLink2.setBorder(AccountView.amountBorder);
          if (odLink3 != null) {
            odLink3.setBorder(AccountView.amountBorder);
          }
          
          upcomingListPanel.add(odLink1, GridC.getc(0, currentRow).fillx());
          odLink1.addLinkListener(this);
          
          upcomingListPanel.add(odLink2, GridC.getc(1, currentRow).wx(1).colspan(odLink3 == null ? 2 : 1).fillx());
          odLink2.addLinkListener(this);
          
          if (odLink3 != null) {
            upcomingListPanel.add(odLink3, GridC.getc(2, currentRow).fillx());
            odLink3.addLinkListener(this);
          }
          
          currentRow++;
          upcomingCount++;
        }  
        currentDate = DateUtil.incrementDate(currentDate);
      }
      
      // With nothing upcoming, a centered message fills the list and the total shows just a space.
      if (upcomingCount <= 0) {
        JLabel tmpLabel = new JLabel(mdGUI.getStr("r_no_upcoming"), SwingConstants.CENTER);
        tmpLabel.setForeground(mdGUI.getColors().tertiaryTextFG);
        upcomingListPanel.add(tmpLabel, GridC.getc(0, currentRow++).wx(1).fillx());
        totalUpcomingLabel.setText(" ");
      } else {
        StringBuffer sb = new StringBuffer();
        if (totalUpcomingDeposits.getAmount() != 0) {
          sb.append(" +").append(myCurr.formatFancy(totalUpcomingDeposits.getAmount(), dec));
        }
        
        if (totalUpcomingPayments.getAmount() != 0) {
          sb.append(" -").append(myCurr.formatFancy(-totalUpcomingPayments.getAmount(), dec));
        }
        
        if (sb.length() > 0) {
          sb.insert(0, ": ");
          sb.insert(0, mdGUI.getStr("total"));
        }
        
        totalUpcomingLabel.setText(sb.toString());
      }
      
      // The rows just rebuilt can change this panel's preferred size, so the parent is laid out
      // again as well.
      validate();
      
      // validate our parent component
      Component comp = getParent();
      if (comp != null) {
        comp.validate();
      }
    }
    
    /**
     * JLinkListener link activation when the user clicks on a link in some part of this
     * panel
     */
    public void linkActivated(Object link, InputEvent evt) {
      if (link instanceof ReminderLinkItem) {
  
        ReminderLinkItem linkItem = (ReminderLinkItem) link;
        
        if (linkItem.reminder.getReminderType() == Reminder.Type.TRANSACTION) {
          Reminder tr = linkItem.reminder;
          // Loan transaction reminders get the loan window, other transaction reminders get the
          // general transaction window, notes get the basic window, and any other type does
          // nothing.
          if (tr.isLoanReminder()) {
            LoanTxnReminderNotificationWindow lwin = new LoanTxnReminderNotificationWindow(mdGUI, AwtUtil
                .getFrame(view), book, tr, DateUtil.convertDateToInt(linkItem.date), linkItem.isFirstOccurrance);
            lwin.setVisible(true);            
          } else {
            TxnReminderNotificationWindow win = new TxnReminderNotificationWindow(mdGUI, AwtUtil
                .getFrame(this), book, linkItem.reminder, DateUtil.convertDateToInt(linkItem.date),
                linkItem.isFirstOccurrance);
            win.setVisible(true);
          }
        } else if (linkItem.reminder.getReminderType() == Reminder.Type.NOTE) {
          BasicReminderNotificationWindow win = new BasicReminderNotificationWindow(mdGUI, book,
              linkItem.reminder, DateUtil.convertDateToInt(linkItem.date), linkItem.isFirstOccurrance,
              AwtUtil.getFrame(view));
          win.setVisible(true);
        }
      }
    }
    
    
    /** A helper inner class for linking reminders */
    private class ReminderLinkItem {
      Date date;
      Reminder reminder;
      boolean isFirstOccurrance;
      
      public ReminderLinkItem(Date d, Reminder r, boolean isFirst) {
        this.date = d;
        this.reminder = r;
        this.isFirstOccurrance = isFirst;
      }
      
      /**
       * Takes an int date and converts it to a Date; the lists above use the Date constructor.
       */
      public ReminderLinkItem(int d, Reminder r, boolean isFirst) {
        this.date = DateUtil.convertIntDateToLong(d);
        this.reminder = r;
        this.isFirstOccurrance = isFirst;
      }
    }
    
    /***************** ReminderListener methods *************************/
    
    public void reminderRemoved(Reminder r) {
      // These callbacks check ReminderView's active flag and ignore changes while inactive; the
      // changed reminder is not used, because every refresh rebuilds both lists.
      if (!active) return;
      refresh();
    }
    
    public void reminderAdded(Reminder r) {
      if (!active) return;
      refresh();
    }
    
    
    public void reminderModified(Reminder r) {
      if (!active) return;
      refresh();
    }
  }
}
