package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *  Appears on the home page
 */

public class MonthView
extends JPanel
implements ReminderListener
 {
   /**
    * Invariant after construction: the 1st of the displayed month with the time stripped; the
    * month navigation methods only move MONTH, so the day stays at 1.
    */
   private Calendar monthBeginning;  // (1st of month at 12:00:00 AM)
   private PelnoviaGUI mdGUI;
   private AccountBook book;

   private JPanel headerPanel;
   private JLabel headerLabel;
   private CalendarComponent calendarComponent;
   /**
    * Rebuilt on every render, one entry per day of the month; tooltips and getDateUnderPoint read
    * it, so they reflect the last painted layout and are empty before the first paint.
    */
   private ArrayList<DayRect> dayRectangles = new ArrayList<DayRect>();

   private MDAction prevAction;
   private MDAction nextAction;

   private Font titleFont;
   private Font normalFont;

   // Available formats for displaying the date of the current calendar
   // It uses the most appropriate format depending on how much room there is
   // to display the date at the current font sizes
   private DateFormat longDateFormat;
   private DateFormat dateFormat;
   private DateFormat shortDateFormat;
   private DateFormat superShortDateFormat;
   private CustomDateFormat tooltipDateFormat = new CustomDateFormat("y/m/d");
   /**
    * Static and overwritten by dateWasUpdated with locale day names, so every MonthView shares the
    * same headers; the single letters only show until the first update.
    */
   private static String[] dayHeader = {"S", "M", "T", "W", "R", "F", "S"};
   private boolean showDayHeaders=true;
   private char dec = '.';

   /** Create a MonthView with the current month, but not attached to an account book */
   public MonthView(PelnoviaGUI mdGUI) {
      this(mdGUI, new Date());
   }

   /** Create a MonthView for a specific month, but no attached account book */
   public MonthView(PelnoviaGUI mdGUI, Date initialMonth) {
      this(mdGUI, initialMonth, null);
   }

   /** Create a MonthView with the current month, attached to an account book */
   public MonthView(PelnoviaGUI mdGUI, AccountBook book) {
      this(mdGUI, new Date(), book);
   }

   /** Create a MonthView for a specific month, and attached to an account book */
   public MonthView(PelnoviaGUI mdGUI, Date initialMonth, AccountBook book) {
      super(new GridBagLayout());
      this.mdGUI = mdGUI;
      this.book = book;

      // Uses the default locale so getFirstDayOfWeek, which orders the grid columns, follows the
      // user's locale.
      Calendar cal = Calendar.getInstance(Locale.getDefault());
      cal.setTime(initialMonth);
      DateUtil.stripTimeFromCal(cal); // remove the time
      // Day 1 is the minimum of DATE, so this pins the calendar to the start of the month while
      // time-stripping keeps it at midnight.
      cal.set(Calendar.DATE, cal.getMinimum(Calendar.DATE)); // set to 1st of month
      monthBeginning = cal;

      longDateFormat = new SimpleDateFormat("MMMM yyyy");
      dateFormat = new SimpleDateFormat("MMM yyyy");
      shortDateFormat = new SimpleDateFormat("MM/yy");
      superShortDateFormat = new SimpleDateFormat("MMM");

      calendarComponent = new CalendarComponent();
      // A non-null tooltip text registers the component with the tooltip manager; the text shown
      // comes from getToolTipText(MouseEvent).
      calendarComponent.setToolTipText("null");

      headerPanel = new JPanel(new GridBagLayout());
      headerPanel.setOpaque(false);

      prevAction = MDAction.create(mdGUI, null, (e)-> gotoPreviousMonth());
      nextAction = MDAction.create(mdGUI, null, (e)-> gotoNextMonth());

      headerLabel = new JLabel(" ");

      headerPanel.add(headerLabel, GridC.getc(0, 0).wx(1).fillx().leftInset(10));
      headerPanel.add(
         PelnoviaLAF.makePlainButton(prevAction), GridC.getc(1,0).leftInset(8)
      );
      headerPanel.add(
         PelnoviaLAF.makePlainButton(nextAction), GridC.getc(2,0).leftInset(8).rightInset(10)
      );

      add(headerPanel,        GridC.getc(0,0).wx(1).fillx().bottomInset(6));
      add(calendarComponent,  GridC.getc(0,2).wxy(1,1).fillboth());

      headerLabel.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseReleased(MouseEvent e) {
            gotoCurrentMonth();
         }
      });

      // Must run after headerLabel and the actions exist, since it sets their icons, colours and
      // title.
      preferencesUpdated();
   }

   /**
   * Refreshes the day headers and the title after the displayed month
   * or the date settings have changed, and repaints the calendar.
   */
   private void dateWasUpdated() {
      SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE");


      // calculate which way the week starts, and what letters to place at the top of the calendar
      Calendar cal = Calendar.getInstance();
      // Starts the header row on the locale's first weekday, e.g. Monday gives "Mon" to "Sun"
      // across the seven columns.
      cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
      for (int i = 0; i < 7; i++) {
         dayHeader[i] = dayOfWeekFormat.format(cal.getTime());
         cal.add(Calendar.DATE, 1);
      }

      // Moves the displayed month into a fresh Calendar, which also replaces the field that the
      // navigation methods mutate.
      Date monthDate = monthBeginning.getTime();
      cal.setTime(monthDate);
      monthBeginning = cal;

      headerLabel.setText(longDateFormat.format(monthDate));
      repaint();
   }

   /**
    * Tells the MonthView that some preferences have been updated
    * Used to get the desired date format
    */
   public void preferencesUpdated() {
      UserPreferences prefs = mdGUI.getMain().getPreferences();
      MDColors colors = mdGUI.getColors();
      MDImages images = mdGUI.getImages();

      prevAction.addIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/big_arrow_left.png", colors.defaultTextForeground));
      nextAction.addIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/big_arrow_right.png", colors.defaultTextForeground));

      tooltipDateFormat = prefs.getShortDateFormatter();

      // get the decimal character used for the amounts shown in the tooltips
      dec = prefs.getDecimalChar();

      setBackground(MDColors.getSingleton().defaultBackground);
      headerLabel.setForeground(MDColors.getSingleton().defaultTextForeground);

      dateWasUpdated(); // take care of the day headers, etc.
   }


   /** Gets the date of the day shown at the position of the point */
   public int getDateUnderPoint(Point p) {
      // Copy so the caller's point is left unchanged.
      p = new Point(p); // copy so the caller's point is left unchanged
      p.setLocation(p.getX(), p.getY());
      Rectangle dayRect;

      for (DayRect dayRectI : this.dayRectangles) {
         dayRect = dayRectI.bounds;
         if (dayRect.contains(p)) {
            return Util.convertCalToInt(dayRectI.day);
         }
      }
      // 0 means no day cell lies under the point, including before the first paint.
      return 0;
   }

   /**
    * Shows the month containing the current date from the System's clock
   */
   public void gotoCurrentMonth() {
      // Today is encoded as yyyymmdd, e.g. 20240315 gives year 2024 and month 3, which is 2 as a
      // zero-based Calendar month.
      int today = Util.getStrippedDateInt();
      monthBeginning.set(Calendar.YEAR, today / 10000);
      monthBeginning.set(Calendar.MONTH, (today / 100 % 100)-1);
      dateWasUpdated();
   }

   /**
    * Displays the calendar for the previous month
   */
   public void gotoPreviousMonth() {
      // Calendar.add rolls the year, so going back from January gives December of the previous
      // year.
      monthBeginning.add(Calendar.MONTH, -1);
      dateWasUpdated();
   }

   /**
    * Displays the calendar for the next month
   */
   public void gotoNextMonth() {
      monthBeginning.add(Calendar.MONTH, 1);
      dateWasUpdated();
   }

   /* Implementation of ReminderListener: */
   public void reminderAdded(Reminder r) { reminderModified(r); }

   public void reminderRemoved(Reminder r) { reminderModified(r); }

    /**
     * When the reminder changes, the calendar needs to be repainted.
     */
   public void reminderModified(Reminder r) {
      // Any reminder change refreshes headers and repaints, since the day cells and colours come
      // from the reminder set.
      dateWasUpdated();
   }


   /** Overridden to keep track of dimension changes, that may merit rearranging the fonts */
   public void setBounds(int nx, int ny, int nw, int nh) {
      super.setBounds(nx, ny, nw, nh);
      // Fonts depend on the new size, so they are recomputed before the next paint.
      recalcFonts(getSize());
      repaint();
   }

   public JComponent getCalendarComponent() { return calendarComponent; }

   /**
    * A component which draws a month on a calendar
    */
   private class CalendarComponent extends JComponent {

      public CalendarComponent() {
      }

      /** Creates the tooltip that will be shown for the date under the current mouse location */
      @Override
      public String getToolTipText(MouseEvent evt) {
         Point clickPoint = evt.getPoint();

         for (DayRect dayRect : dayRectangles) {
            if (dayRect.bounds.contains(clickPoint)) {
               return getToolTipForDay(dayRect);
            }
         }
         return null;
      }

      /* Implementation of paintComponent: */
      public void paintComponent(Graphics g) {
         renderCalendar(g, getSize(), false);
      }

      private void renderCalendar(Graphics g, Dimension sz, boolean printing) {
         Graphics2D g2 = null;
         if (g instanceof Graphics2D) {
            g2 = (Graphics2D) g;
         }
         AwtUtil.enableAntiAliasing(g);
         MDColors colors = mdGUI.getColors();
         int current_y = 0;

         // Printing uses fixed sizes so output does not depend on the on-screen window size.
         Font f = printing ? new Font(titleFont.getName(), Font.BOLD, 14) : titleFont;
         FontMetrics fm = g.getFontMetrics(f);

         g.setColor(colors.defaultBackground);
         g.fillRect(0, 0, sz.width, fm.getMaxDescent()+fm.getMaxAscent() + 2);

         int dayWidth = sz.width / 7;

         g.setColor(colors.headerFG);
         g.setFont(f);

         String titleStr = longDateFormat.format(monthBeginning.getTime());
         int dateSpace = sz.width;

         // Each fallback is tried only if the longer format does not fit the full width, ending
         // with just the month name.
         if (fm.stringWidth(titleStr) >= dateSpace) {
            titleStr = dateFormat.format(monthBeginning.getTime());
            if (fm.stringWidth(titleStr) >= dateSpace) {
               titleStr = shortDateFormat.format(monthBeginning.getTime());
               if (fm.stringWidth(titleStr) >= dateSpace) {
                  titleStr = superShortDateFormat.format(monthBeginning.getTime());
               }
            }
         }
         // On screen the title is shown by headerLabel, so it is drawn here only when printing.
         if (printing) {
            g.drawString(
               titleStr,
               sz.width/2 - fm.stringWidth(titleStr)/2, fm.getMaxAscent()+2
            );
            current_y += fm.getHeight();
         }

         f = printing ? (new Font(normalFont.getName(), Font.BOLD, 8)) : normalFont;
         g.setFont(f);
         fm = g.getFontMetrics(f);

         Calendar cal = (Calendar) monthBeginning.clone();
         int firstDOW = cal.getFirstDayOfWeek();
         cal.get(Calendar.MONTH);

         if (showDayHeaders) {
            int headerHeight = fm.getMaxAscent() + fm.getMaxDescent() + 2;

               g.setColor(colors.headerFG);
            for (int d = 0; d < 7; d++) {
               g.drawString(dayHeader[d],
                     d * sz.width / 7 +
                     ((dayWidth / 2) - fm.stringWidth(dayHeader[d]) / 2),
                     (current_y) + headerHeight - fm.getMaxDescent() - 1);
            }
            current_y += headerHeight;
         }

         g.setColor(colors.defaultBackground);
         g.fillRect(0, current_y, sz.width, sz.height - current_y);
         g.setColor(colors.homePageAltBG);
         // Column of Sunday (DAY_OF_WEEK 1) relative to the first day of week, e.g. with Monday
         // first (2) this is -1, wrapped to 6.
         int weekEndSlot = (1 - firstDOW);
         if (weekEndSlot < 0) {
            weekEndSlot += 7;
         }
         // The last column takes the leftover pixels, e.g. width 703 gives dayWidth 100 and a last
         // column of 103.
         int dw = (weekEndSlot == 6) ? (sz.width - 6 * dayWidth) : dayWidth;
         g.fillRect(dayWidth * weekEndSlot, current_y, dw, sz.height - current_y);
         // Same for Saturday (DAY_OF_WEEK 7), so both weekend columns get the alternate
         // background.
         weekEndSlot = (7 - firstDOW);
         if (weekEndSlot < 0) {
            weekEndSlot += 7;
         }
         dw = (weekEndSlot == 6) ? (sz.width - 6 * dayWidth) : dayWidth;
         g.fillRect(dayWidth * weekEndSlot, current_y, dw, sz.height - current_y);

         g.setColor(colors.headerBorder);
         g.drawLine(1 * dayWidth, current_y, 1 * dayWidth, sz.height);
         g.drawLine(2 * dayWidth, current_y, 2 * dayWidth, sz.height);
         g.drawLine(3 * dayWidth, current_y, 3 * dayWidth, sz.height);
         g.drawLine(4 * dayWidth, current_y, 4 * dayWidth, sz.height);
         g.drawLine(5 * dayWidth, current_y, 5 * dayWidth, sz.height);
         g.drawLine(6 * dayWidth, current_y, 6 * dayWidth, sz.height);

         // --------- Count the weeks shown for this month ---------------------------------

         cal.set(Calendar.DATE, 1);
         // Weekday of the 1st; stepping back one day from the next month's 1st gives the month
         // length.
         int dow = cal.get(Calendar.DAY_OF_WEEK);

         cal.add(Calendar.MONTH, 1);
         cal.add(Calendar.DATE, -1);
         int daysInMonth = cal.get(Calendar.DATE);
         int numWeeks = 1;     // number of weeks to be displayed

         // A new row starts whenever a day other than the 1st falls on the first day of week, e.g.
         // 31 days starting Saturday with Sunday first gives 6 rows.
         for (int dayOfMonth = 1; dayOfMonth <= daysInMonth; dayOfMonth++) {
            if (dayOfMonth != 1 && dow == firstDOW) {
               numWeeks++;
            }
            if (++dow > 7) {
               dow = 1;
            }
         }
         int weekHeight = (sz.height - current_y) / numWeeks;      // Calculate the size of each box

         for (int w = 0; w < numWeeks; w++) {
            g.drawLine(
               0,        current_y + weekHeight * w,
               sz.width, current_y + weekHeight * w
            );
         }

         /*
          * -------------------------------------------------------------------------
          * The following tests will make sure we use a font no larger than
          * necessary:
          */

         String testStr = "30";

         // Shrinks the font until a two-digit day fits the cell height and width, stopping below
         // size 4.
         while (f.getSize() >= 4) {
            FontMetrics nfm = g.getFontMetrics(f);
            if (
               nfm.getMaxDescent() + nfm.getMaxAscent() < weekHeight &&
               nfm.stringWidth(testStr) < dayWidth
            ) {
               break;
            }
            f = (new Font(f.getName(), Font.PLAIN, f.getSize() - 1));
         }
         int today = Util.getStrippedDateInt();

         // Two points smaller again to leave room for reminder descriptions under the day number.
         f = (new Font(f.getName(), Font.PLAIN, f.getSize() - 2));
         g.setFont(f);

         FontMetrics nfm = g.getFontMetrics(f);
         dayRectangles.clear();

         cal = (Calendar) monthBeginning.clone();
         // Noon keeps the day arithmetic away from midnight, where a daylight-saving change could
         // shift the date.
         cal.set(Calendar.HOUR_OF_DAY, 12);
         cal.set(Calendar.MINUTE, 0);
         cal.set(Calendar.SECOND, 0);

         int thisMonthNum = monthBeginning.get(Calendar.MONTH);
         Rectangle todayRect = null;
         int weekNum = 0;
         boolean first = true;
         Rectangle clip = g.getClipBounds();
         ReminderSet reminderSet = (book == null) ? null : book.getReminders();
         List<Reminder> daysEvents;

         // Walks each day of the displayed month; stops once adding a day crosses into the next
         // month.
         while (cal.get(Calendar.MONTH) == thisMonthNum) {
            int thisDayInt = Util.convertCalToInt(cal);
            int daySlot = cal.get(Calendar.DAY_OF_WEEK) - firstDOW;
            int dayOfMonth = cal.get(Calendar.DATE);
            String dayLabel = String.valueOf(dayOfMonth);

            if (daySlot < 0) {
               daySlot += 7;
            }
            if (daySlot == 0) {
               if (!first) {
                  weekNum++;
               }
            }
            first = false;

            if (reminderSet != null) {
               daysEvents = reminderSet.getEventsInDay(cal);
            } else {
               daysEvents = new java.util.ArrayList<Reminder>();
            }

            dw = (daySlot == 6) ? (sz.width - 6 * dayWidth) : dayWidth;
            // The last row absorbs the rounding remainder so the grid reaches the bottom edge.
            int dh = (weekNum == numWeeks - 1) ? ((sz.height - (numWeeks - 1) * weekHeight) - 1 - current_y) : weekHeight;
            Rectangle thisDaysRect = new Rectangle(
               dayWidth * daySlot + 1,
               current_y + (weekNum) * weekHeight + 1,
               dw - 1,
               dh - 1
            );

            DayRect dayRect = new DayRect(thisDaysRect, (Calendar) cal.clone());
            dayRectangles.add(dayRect);
            // Clips to the cell so long descriptions do not spill into neighbours; restored with
            // setClip after each day.
            g.clipRect(thisDaysRect.x, thisDaysRect.y, thisDaysRect.width, thisDaysRect.height);
            {
               if (!printing) {
                  if (daysEvents.size() > 0) {   // If there are any appointments on this day, draw it in a different color
                     boolean isColored = false;
                     Reminder r;
                     boolean isPast = thisDayInt < today;
                     for (Reminder ri : daysEvents) {
                        r = ri;
                        // A day is highlighted when any of its reminders was acknowledged before
                        // this day, so acknowledged ones draw grey below.
                        if (r.getDateAcknowledgedInt() < thisDayInt) {
                           isColored = true;
                           break;
                        }
                     }

                     if (isColored) {
                        g.setColor(isPast ? colors.calPastEventBG : colors.calEventBG);
                        g.fillRect(thisDaysRect.x, thisDaysRect.y, thisDaysRect.width, thisDaysRect.height);
                     }
                  }
               }
               int rowHeight = nfm.getMaxAscent();
               int row = current_y + weekHeight * weekNum + fm.getMaxAscent() + 1;
               g.setFont(f);
               g.setColor(colors.defaultTextForeground);
               g.drawString(dayLabel, dayWidth * daySlot + 6, row);

               row += rowHeight;
               g.setFont(f);
               Reminder r;
               // Descriptions stop at the cell bottom; extra reminders for that day are not drawn.
               for (int i = 0; i < daysEvents.size() && row < thisDaysRect.y + thisDaysRect.height; row += rowHeight, i++) {
                  r = (Reminder) daysEvents.get(i);
                  if(r.hasBeenAcknowledgedInt(Util.convertCalToInt(cal))) {
                     g.setColor(colors.tertiaryTextFG);
                  } else {
                     g.setColor(colors.defaultTextForeground);
                  }
                  g.drawString(r.getDescription(), dayWidth * daySlot + 6, row);
               }
            }

            cal.add(Calendar.DATE, 1);
            // Remembered so the outline around today is drawn after all cells, clear of per-cell
            // clipping.
            if (thisDayInt == today) {
               todayRect = thisDaysRect;
            }

            g.setClip(clip);
         }

         if (!printing && todayRect != null) { // Draw the rectangle around today
             g.clipRect(0, 0, sz.width, sz.height);
             g.setColor(colors.futureTxnIndicator);
             g.drawRect(todayRect.x - 1, todayRect.y - 1, todayRect.width + 1, todayRect.height + 1);
             g.setClip(clip);
         }
      }

      /**
       * Get the size of the object
       */
      public Dimension getPreferredSize() {
         return new Dimension(100, 280);
      }

      /**
       * Get the minimum size of the object
       */
      public Dimension getMinimumSize() {
         return new Dimension(100, 280);
      }

   } // class CalendarComponent


   /**
    * Returns null, which shows no tooltip, when there is no book or no reminders on that day.
    */
   private String getToolTipForDay(DayRect day) {
      if (book == null) {
         return null;
      }
      List<Reminder> daysEvents = book.getReminders().getEventsInDay(day.day);
      if (daysEvents.size() <= 0) {
         return null;
      }
      StringBuilder sb = new StringBuilder("<html><body><table cellpadding=0>");
      sb.append("<tr><td align=CENTER colspan=2><b>");
      sb.append(tooltipDateFormat.format(day.day.getTime()));
      sb.append("</b></td></tr>");
      try {
         for (Reminder r : daysEvents) {
            sb.append("<tr><td>&nbsp;");
            sb.append(r.getDescription());
            sb.append("</td><td align=RIGHT>&nbsp;&nbsp;");
            if (r.getReminderType() == Reminder.Type.TRANSACTION) {
               sb.append(r.getTransaction().getAccount().getCurrencyType().format(Math.abs(r.getTransaction().getValue()), dec));
            }
            sb.append("&nbsp;</td></tr>");
         }
      } catch (Exception e) {
         sb.append("...");
      }
      sb.append("</table></body></html>");

      return sb.toString();
   }

   /**
    * Resets the title font based on what the window's current size is
    * newSize is the proposed new size of the component
    */
   private void recalcFonts(Dimension newSize) {
      int maxHeight;

      // only show day headers if there's enough room for them
      showDayHeaders = newSize.height >= 120;

      // if we're in "big" mode, make the font much bigger for the day text
      boolean bigMode = newSize.getWidth() > 650;

      // first we do the day grid font
      Font newFont = mdGUI.getFonts().defaultText;

      if (bigMode) {
         // keep expanding the font until it won't allow it any more
         maxHeight = newSize.height / 18;
         // In wide mode the day font grows in steps of 2 up to 24 while its height fits in 1/18 of
         // the panel.
         while (
            newFont != null &&
            newFont.getSize2D() < 24 &&
            getFontMetrics(newFont).getHeight() <= maxHeight
         ) {
            newFont = newFont.deriveFont(newFont.getSize2D() + 2f);
         }
      }

      // Falls back to the default font if none was set.
      normalFont = (newFont == null) ? mdGUI.getFonts().defaultText : newFont;

      // now for the date title
      newFont = mdGUI.getFonts().calendarTitle;

      // largest size the title font may grow to
      float maxSize = bigMode ? 62f : 34f;

      // keep expanding the font until it reaches it max size or we don't have room
      // to expand it any more
      maxHeight = newSize.height / 6;
      while (
         newFont != null &&
         newFont.getSize2D() < maxSize &&
         getFontMetrics(newFont).getHeight() <= maxHeight
      ) {
         newFont = newFont.deriveFont(newFont.getSize2D() + 2f);
      }

      headerLabel.setFont(newFont);
      titleFont = newFont;
   }

   /**
    *  Draws the calendar for printing at the given size.
    */
   public final void printCalendar(Graphics g, Dimension sz) {
      // Renders with the printing layout: title drawn into the graphics, fixed fonts, no event
      // colouring or today outline.
      calendarComponent.renderCalendar(g, sz, true);
   }

  /**
   * A simple convenience class used to identify which rectangle
   * a particular tool tip is associated with
   */
   class DayRect {
      Rectangle bounds;
      Calendar day;

      DayRect(Rectangle bounds, Calendar day) {
         this.bounds = bounds;
         this.day = day;
      }
   }
}
