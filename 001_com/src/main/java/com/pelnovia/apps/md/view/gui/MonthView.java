/*
 * Shows one month as a grid of day cells under a header label with previous and next buttons;
 * navigation changes monthBeginning and then calls dateWasUpdated, which refreshes the weekday
 * names and header text and repaints. The inner component paints the grid and, on each paint,
 * rebuilds dayRectangles with one bounds-and-date pair per day, which the tooltip and point lookup
 * then search. Reminders from the optional book tint cells and are listed inside them, and any
 * reminder event just triggers a refresh. setBounds recomputes fonts from the new size, and
 * printCalendar runs the same renderer with printable colors.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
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

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MonthView
             extends JPanel
             implements ReminderListener
{
  /**
   * Midnight on the first day of the shown month; navigation changes it in place, and rendering
   * works on clones.
   */
  private Calendar            monthBeginning;
  private PelnoviaGUI       mdGUI;
  private AccountBook         book;
  private JPanel              headerPanel;
  private JLabel              headerLabel;
  private CalendarComponent   calendarComponent;
  /**
   * Empty until the first paint, then cleared and refilled on every render with one entry per day
   * of the shown month.
   */
  private ArrayList<DayRect>  dayRectangles = new ArrayList<DayRect>();
  private MDAction            prevAction;
  private MDAction            nextAction;
  private Font                titleFont;
  private Font                normalFont;
  private DateFormat          longDateFormat;
  private DateFormat          dateFormat;
  private DateFormat          shortDateFormat;
  private DateFormat          superShortDateFormat;
  private CustomDateFormat    tooltipDateFormat = new CustomDateFormat("y/m/d");
  /**
   * Static, so every instance shares it; dateWasUpdated overwrites the seven entries with
   * localized short weekday names, starting at the configured first day of the week.
   */
  private static String[]     dayHeader = new String[] {"S","M","T","W","R","F","S"};

  /**
   * Set by recalcFonts: the weekday row is drawn only when the panel is at least 120 pixels tall.
   */
  private boolean             showDayHeaders = true;
  /**
   * Decimal separator used when the tooltip formats transaction amounts; reloaded in
   * preferencesUpdated.
   */
  private char                dec = '.';


  public MonthView(PelnoviaGUI mdGUI) {
    this(mdGUI, new Date());
  }


  public MonthView(PelnoviaGUI mdGUI, Date initialMonth) {
    this(mdGUI, initialMonth, null);
  }


  public MonthView(PelnoviaGUI mdGUI, AccountBook book) {
    this(mdGUI, new Date(), book);
  }


  public MonthView(PelnoviaGUI mdGUI, Date initialMonth, AccountBook book)
  {
    super(new GridBagLayout());

    this.mdGUI = mdGUI;
    this.book  = book;

    Calendar  cal = DateUtil.makeCal();
    cal.setTime(initialMonth);
    DateUtil.stripTimeFromCal(cal);
    // The minimum of DATE is 1, so an initial date of 17 March at 14:30 becomes 1 March at 00:00,
    // and later month steps never need to clamp the day.
    cal.set(Calendar.DATE, cal.getMinimum(Calendar.DATE));
    monthBeginning = cal;

    longDateFormat = new SimpleDateFormat("MMMM yyyy");
    dateFormat     = new SimpleDateFormat("MMM yyyy");
    shortDateFormat= new SimpleDateFormat("MM/yy");
    superShortDateFormat = new SimpleDateFormat("MMM");

    calendarComponent = new CalendarComponent();
    // Any non-null text registers the component with Swing's tooltip manager, so
    // getToolTipText(MouseEvent) gets called; that override supplies the real text.
    calendarComponent.setToolTipText("null");
    
    headerPanel = new JPanel(new GridBagLayout());
    // The actions must exist before preferencesUpdated runs, because it attaches their arrow
    // icons.
    prevAction = MDAction.create(mdGUI, null, e -> gotoPreviousMonth());
    nextAction = MDAction.create(mdGUI, null, e -> gotoNextMonth());

    headerLabel = new JLabel(" ");
    headerPanel.add(PelnoviaLAF.makeBackgroundsClear(headerLabel), GridC.getc(0, 0).wx(1f).fillx().leftInset(10));
    headerPanel.add(PelnoviaLAF.makePlainButton(prevAction), GridC.getc(1, 0).leftInset(8));
    headerPanel.add(PelnoviaLAF.makePlainButton(nextAction), GridC.getc(2, 0).leftInset(8).rightInset(10));

    add(headerPanel, GridC.getc(0, 0).wx(1f).fillx());
    add(calendarComponent, GridC.getc(0, 2).wxy(1f,1f).fillboth());

    // Clicking the month title jumps back to the month containing today.
    headerLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        gotoCurrentMonth();
      }
    });

    // Runs last because it touches the header label and panel and calls dateWasUpdated, which
    // needs monthBeginning and the date formats.
    preferencesUpdated();
  }


  /**
   * Also replaces monthBeginning with a fresh calendar at the same instant, reusing the calendar
   * that was built for the weekday names.
   */
  private void dateWasUpdated() {
    SimpleDateFormat dayOfWeekFormat = new SimpleDateFormat("EEE");
    Calendar cal = DateUtil.makeCal();
    // Moves within the current week to the first configured weekday, then steps forward seven days
    // to fill the header names in column order.
    cal.set(Calendar.DAY_OF_WEEK, DateUtil.getMinDayOfWeek().getJavaCalValue());
    for (int i = 0; i < 7; i++) {
      dayHeader[i] = dayOfWeekFormat.format(cal.getTime());
      cal.add(Calendar.DATE, 1);
    }
    Date monthDate = monthBeginning.getTime();
    cal.setTime(monthDate);
    monthBeginning = cal;
    headerLabel.setText(longDateFormat.format(monthDate));
    repaint();
  }


  public void preferencesUpdated() {
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    MDColors colors = mdGUI.getColors();
    MDImages images = mdGUI.getImages();
    prevAction.addIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/big_arrow_left.png",
                                               colors.defaultTextForeground));
    nextAction.addIcon(images.getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/big_arrow_right.png",
                                               colors.defaultTextForeground));
    tooltipDateFormat = prefs.getShortDateFormatter();
    dec = prefs.getDecimalChar();

    headerLabel.setForeground(colors.defaultTextForeground);
    headerPanel.setBackground(colors.homepageSectionBG);
    headerPanel.setOpaque(true);
    dateWasUpdated();
  }

  /** Calling the updateUI means we're in a different LAF */
  public void updateUI() {
    super.updateUI();
    if(mdGUI == null)
      return; // not initialized yet
    preferencesUpdated();
  }



  /**
   * Given a point in the main calendar component, find the
   * rectangle that represents the day under that point
   * and return the date it represents.
   *
   * @return The date in that rectangle as a date int, or 0 if no rects. found
   */
  public int getDateUnderPoint(Point p) {
    p = new Point(p);
    p.setLocation(p.getX(), p.getY());
    // Searches the rectangles from the last render, so the result follows what was most recently
    // painted, whether on screen or in print.
    for (DayRect dayRect : dayRectangles) {
      if (dayRect.bounds.contains(p)) {
        return DateUtil.convertCalToInt(dayRect.day);
      }
    }
    return 0;
  }


  public void gotoCurrentMonth() {
    int today = DateUtil.getStrippedDateInt();
    // The stripped date int is year*10000 + month*100 + day: 20240315 gives year 2024 and Calendar
    // MONTH 2, since Calendar months start at zero. The day field stays 1.
    monthBeginning.set(Calendar.YEAR, today/10000);
    monthBeginning.set(Calendar.MONTH, today/100%100 - 1);
    dateWasUpdated();
  }


  public void gotoPreviousMonth() {
    // Calendar.add carries across years: January minus one month becomes December of the year
    // before.
    monthBeginning.add(Calendar.MONTH, -1);
    dateWasUpdated();
  }


  public void gotoNextMonth() {
    monthBeginning.add(Calendar.MONTH, 1);
    dateWasUpdated();
  }


  public void reminderAdded(Reminder r) {
    reminderModified(r);
  }


  public void reminderRemoved(Reminder r) {
    reminderModified(r);
  }


  /**
   * Adding and removing reminders also land here; a refresh is enough because each paint queries
   * the reminder set again.
   */
  public void reminderModified(Reminder r) {
    dateWasUpdated();
  }


  /**
   * Font sizes depend on the panel size, so they are recomputed on every move or resize before
   * repainting.
   */
  public void setBounds(int nx, int ny, int nw, int nh) {
    super.setBounds(nx, ny, nw, nh);
    recalcFonts(getSize());
    repaint();
  }


  public JComponent getCalendarComponent() {
    return calendarComponent;
  }

  private class CalendarComponent extends JComponent {

    /**
     * Returns null outside every cell, and getToolTipForDay returns null for a day with no
     * reminders, so no tooltip appears in those cases.
     */
    public String getToolTipText(MouseEvent evt) {
      Point clickPoint = evt.getPoint();
      for (DayRect dayRect : dayRectangles) {
        if (dayRect.bounds.contains(clickPoint)) {
          return getToolTipForDay(dayRect);
        }
      }
      return null;
    }


    public void paintComponent(Graphics g) {
      renderCalendar(g, getSize(), false);
    }

    private void renderCalendar(Graphics g, Dimension sz, boolean printing) {
      Graphics2D g2 = null;
      if (g instanceof Graphics2D){
        g2 = (Graphics2D) g;
      }
      AwtUtil.enableAntiAliasing(g);

      MDColors colors = printing ? MDColors.getPrintableColors() : mdGUI.getColors();
      // Printing uses the print font enlarged 1.5 times for the title; on screen it uses
      // titleFont, which recalcFonts sets.
      Font f = printing ? mdGUI.getFonts().print.deriveFont(mdGUI.getFonts().print.getSize2D() * 1.5f) : titleFont;
      FontMetrics fm = g.getFontMetrics(f);

      // A. The title area background
      g.setColor(colors.homepageSectionBG);
      g.fillRect(0, 0, sz.width, fm.getMaxDescent() + fm.getMaxAscent() + 2);

      // Integer division leaves the remainder to the last column: a width of 703 gives columns of
      // 100 and a seventh column of 103.
      int dayWidth = sz.width / 7;

      // Print the title of this month
      g.setColor(colors.headerFG);
      g.setFont(f);
      String titleStr = longDateFormat.format(monthBeginning.getTime());
      int dateSpace = sz.width;
      // Falls back from the full month name to shorter forms until one fits the width; only
      // printed output draws this string, since on screen the header label shows the month.
      if (fm.stringWidth(titleStr) >= dateSpace) {
        titleStr = dateFormat.format(monthBeginning.getTime());
        if (fm.stringWidth(titleStr) >= dateSpace) {
          titleStr = shortDateFormat.format(monthBeginning.getTime());
          if (fm.stringWidth(titleStr) >= dateSpace) {
            titleStr = superShortDateFormat.format(monthBeginning.getTime());
          }
        }
      }

      int currentY = 0;
      if (printing){
        g.drawString(titleStr, sz.width/2 - fm.stringWidth(titleStr)/2, fm.getMaxAscent()+2);
        currentY += fm.getHeight();
      }

      f = printing ? mdGUI.getFonts().print : normalFont;
      g.setFont(f);
      fm = g.getFontMetrics(f);

      Calendar cal = (Calendar)monthBeginning.clone();
      int firstDOW = DateUtil.getMinDayOfWeek().getJavaCalValue();

      // Print days of week, if there is enough room
      int thisMonthNum = cal.get(Calendar.MONTH);
      if (showDayHeaders) {
        int headerHeight = fm.getMaxAscent() + fm.getMaxDescent() + 2;
        g.setColor(colors.homepageSectionBG);
        g.fillRect(0, currentY, sz.width, headerHeight);

        g.setColor(colors.headerFG);
        for (int d=0; d < 7; d++) {
          g.drawString(dayHeader[d],
                       d*sz.width/7 + dayWidth/2 - fm.stringWidth(dayHeader[d])/2,
                       currentY + headerHeight - fm.getMaxDescent()-1);
        }
        currentY += headerHeight;
      }

      // B. The main calendar
      g.setColor(colors.defaultBackground);
      g.fillRect(0, currentY, sz.width, sz.height-currentY);

      g.setColor(colors.homepageSectionBG);

      // Shades the Sunday and Saturday columns. Their slots are 1 - firstDOW and 7 - firstDOW,
      // wrapped into 0..6: with Monday first (2), Sunday lands in slot 6 and Saturday in slot 5.
      int weekEndSlot = 1 - firstDOW;
      if (weekEndSlot < 0) {
        weekEndSlot += 7;
      }
      int dw = (weekEndSlot == 6) ? sz.width - ((6)*dayWidth) : dayWidth;
      g.fillRect(weekEndSlot * dayWidth,
                 currentY, dw, sz.height - currentY);
      weekEndSlot = 7 - firstDOW;
      if (weekEndSlot < 0) {
        weekEndSlot += 7;
      }
      dw = (weekEndSlot == 6) ? sz.width - ((6)*dayWidth) : dayWidth;
      g.fillRect(weekEndSlot * dayWidth,
                 currentY, dw, sz.height - currentY);

      // Draw the vertical lines of the calendar
      g.setColor(colors.mainPanelBorderColor);
      g.drawLine(1*dayWidth, currentY, 1*dayWidth, sz.height);
      g.drawLine(2*dayWidth, currentY, 2*dayWidth, sz.height);
      g.drawLine(3*dayWidth, currentY, 3*dayWidth, sz.height);
      g.drawLine(4*dayWidth, currentY, 4*dayWidth, sz.height);
      g.drawLine(5*dayWidth, currentY, 5*dayWidth, sz.height);
      g.drawLine(6*dayWidth, currentY, 6*dayWidth, sz.height);

      // Get the weekday and number of days in this month
      cal.set(Calendar.DATE, 1);
      int dow = cal.get(Calendar.DAY_OF_WEEK);
      cal.add(Calendar.MONTH, 1);
      cal.add(Calendar.DATE, -1);
      int daysInMonth = cal.get(Calendar.DAY_OF_MONTH);
      // Counts grid rows: one row, plus one more for each day after the 1st that falls on the
      // first weekday. A 31-day month starting on Saturday, with Sunday first, gains rows on the
      // 2nd, 9th, 16th, 23rd and 30th, for 6 rows.
      int numWeeks = 1;
      for (int j = 1; j <= daysInMonth; j++) {
        if (j != 1 && dow == firstDOW) {
          numWeeks++;
        }
        if (++dow > Calendar.SATURDAY) {
          dow = Calendar.SUNDAY;
        }
      }

      // Integer height per row; the last row takes the leftover pixels through dh below.
      int weekHeight = (sz.height - currentY)/numWeeks;
      // Draw the horizontal lines of the calendar
      for (int w=0; w < numWeeks; w++) {
        g.drawLine(0, currentY + w*weekHeight,
                   sz.width, currentY + w*weekHeight);
      }

      // Shrinks the font one point at a time, down to 4, until a two-digit day fits the column
      // width and one line fits the row height; the result is then made two points smaller still.
      String testStr = "30";
      for(; f.getSize() >= 4; f = new Font(f.getName(), Font.PLAIN, f.getSize()-1)) {
        FontMetrics nfm = g.getFontMetrics(f);
        if (nfm.getMaxDescent() + nfm.getMaxAscent() < weekHeight &&
                nfm.stringWidth(testStr) < dayWidth)
        {
          break;
        }
      }

      int today = DateUtil.getStrippedDateInt();
      f = new Font(f.getName(), Font.PLAIN, f.getSize()-2);
      g.setFont(f);
      FontMetrics nfm = g.getFontMetrics(f);

      dayRectangles.clear();
      cal = (Calendar) monthBeginning.clone();
      cal.set(Calendar.HOUR_OF_DAY, 12);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      int weekNum = 0;
      boolean first = true;
      Rectangle todayRect = null;

      // remember the clip, so it can be restored after drawing each day
      Rectangle clip = g.getClipBounds();
      ReminderSet reminderSet = book == null ? null : book.getReminders();
      // for each day this month
      while(cal.get(Calendar.MONTH) == thisMonthNum) {
        int     thisDayInt = DateUtil.convertCalToInt(cal);
        // Column index of this day relative to the first weekday, wrapped into 0..6.
        int     daySlot = cal.get(Calendar.DAY_OF_WEEK)- firstDOW;
        int     dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        String  dayLabel = String.valueOf(dayOfMonth);
        if (daySlot < 0)
          daySlot+=7;

        // A new row starts whenever a day after the 1st lands in column 0.
        if (daySlot == 0 && !first)
          weekNum++;
        first = false;

        List<Reminder> daysEvents;
        if (reminderSet != null) {
          daysEvents = reminderSet.getEventsInDay(cal);
        }else{
          daysEvents = new ArrayList<Reminder>();
        }

        // the last column takes whatever width is left over from rounding
        dw = (daySlot == 6) ? sz.width - ((6)*dayWidth) : dayWidth;

        // for the last week, use all the extra height remaining...
        int dh = (weekNum == numWeeks -1) ? sz.height - ((numWeeks-1)*weekHeight) -1 - currentY : weekHeight;

        // Cells are inset by one pixel so the grid lines drawn at multiples of dayWidth and
        // weekHeight stay visible.
        Rectangle thisDaysRect = new Rectangle(dayWidth * daySlot + 1,
                                               currentY + weekNum*weekHeight + 1,
                                               dw - 1, dh - 1);
        // Cloned because cal keeps moving forward through the month.
        DayRect dayRect = new DayRect(thisDaysRect, (Calendar)cal.clone());
        dayRectangles.add(dayRect);
        // Clipping keeps long reminder text inside the cell; the saved clip is restored at the end
        // of each iteration.
        g.clipRect(thisDaysRect.x, thisDaysRect.y, thisDaysRect.width, thisDaysRect.height);
        // highlight dates of reminders if there's at least one there
        // that isn't acknowledged
        if (!printing && daysEvents.size() > 0) {
          boolean isColored = false;
          boolean isPast = thisDayInt < today;
          for (Reminder r : daysEvents) {
            // The day is tinted if any reminder has an acknowledged date before this day; days
            // before today use the past-event color.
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
        int rowHeight = nfm.getMaxAscent();

        // The first baseline uses the normal font's ascent, while the reminder lines below it
        // advance by the smaller font's ascent.
        int row = (currentY + weekHeight * weekNum) + fm.getMaxAscent() + 1;
        g.setFont(f);
        g.setColor(colors.defaultTextForeground);
        // draw the day number
        g.drawString(dayLabel, dayWidth * daySlot + 6, row);
        row += rowHeight;

        // draw the reminders
        g.setFont(f);

        int i = 0;
        // Lists reminders until the baseline passes the cell bottom; reminders that don't fit are
        // not drawn, though the tooltip lists them all.
        while (i < daysEvents.size() &&
               row < (thisDaysRect.y + thisDaysRect.height)) {
          Reminder r = daysEvents.get(i);
          if (r.hasBeenAcknowledgedInt(DateUtil.convertCalToInt(cal))) {
            g.setColor(colors.tertiaryTextFG);
          }else{
            g.setColor(colors.defaultTextForeground);
          }
          g.drawString(r.getDescription(), dayWidth*daySlot + 6, row);
          row += rowHeight;
          i++;
        }

        cal.add(Calendar.DATE, 1);

        // Today's cell is only remembered here and outlined after the loop, so neighbouring cells
        // cannot paint over its border.
        if (thisDayInt == today)
          todayRect = thisDaysRect;

        g.setClip(clip);

      }

      // Finally, if we have a todayRect to show, draw it
      if (!printing && todayRect != null) {
        g.clipRect(0, 0, sz.width, sz.height);
        g.setColor(colors.futureTxnIndicator);
        // The outline sits one pixel outside the inset cell, on top of the grid lines.
        g.drawRect(todayRect.x-1, todayRect.y-1, todayRect.width+1, todayRect.height+1);
        g.setClip(clip);
      }
    }

    public Dimension getPreferredSize() {
      return new Dimension(100, 280);   //TODO: adjust with resizing
    }


    public Dimension getMinimumSize() {
      return new Dimension(100, 280);   //TODO: adjust with resizing
    }

  } // class CalendarComponent


  /**
   * Builds an HTML table with the date as a bold heading, then one row per reminder: its escaped
   * description and, for transaction reminders, the absolute amount in the account's currency. If
   * anything throws while rows are added, "..." is appended and the table is still closed.
   */
  private String getToolTipForDay(DayRect day)
  {
    ReminderSet reminders = book == null ? null : book.getReminders();
    if (reminders == null)
      return null;
    List<Reminder> daysEvents = reminders.getEventsInDay(day.day);
    if (daysEvents.size() <= 0)
      return null;

    StringBuilder sb = new StringBuilder("<html><body><table cellpadding=0>");
    sb.append("<tr><td align=CENTER colspan=2><b>");
    sb.append(tooltipDateFormat.format(day.day.getTime()));
    sb.append("</b></td></tr>");
    try {
      for (Reminder r : daysEvents) {
        sb.append("<tr><td>&nbsp;");
        sb.append(escapeHtml(r.getDescription()));
        sb.append("</td>");
        sb.append("<td align=RIGHT>");
        sb.append("&nbsp;&nbsp;");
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


  /** Escapes text so it shows literally inside the HTML tooltip */
  private static String escapeHtml(String text) {
    if (text == null)
      return null;
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }


  /**
   * Width above 650 enlarges the default font in 2-point steps while it is under 24 points and its
   * line height is at most height/18. The title font grows the same way up to 62 points (or 34
   * when not big) while its line height is at most height/6. The test runs before each step, so a
   * 23-point font ends at 25.
   */
  private void recalcFonts(Dimension newSize) {
    showDayHeaders = newSize.height >= 120;
    
    boolean bigMode = newSize.getWidth() > 650;
    
    Font newFont = mdGUI.getFonts().defaultText;
    if (bigMode) {
      while (newFont != null && newFont.getSize2D() < 24 && getFontMetrics(newFont).getHeight() <= newSize.height/18) {
        newFont = newFont.deriveFont(newFont.getSize2D() + 2f);
      }
    }
    normalFont = newFont == null ? mdGUI.getFonts().defaultText : newFont;

    Font newTitleFont = mdGUI.getFonts().calendarTitle;
    float maxSize = bigMode ? 62f : 34f;
    while (newTitleFont != null && newTitleFont.getSize2D() < maxSize && getFontMetrics(newTitleFont).getHeight() <= newSize.height/6) {
      newTitleFont = newTitleFont.deriveFont(newTitleFont.getSize2D() + 2f);
    }
    headerLabel.setFont(newTitleFont);
    titleFont = newTitleFont;
  }


  /**
   * Draws with printable colors and the centered title, and also replaces dayRectangles with the
   * print geometry.
   */
  public final void printCalendar(Graphics g, Dimension sz) {
    calendarComponent.renderCalendar(g, sz, true);
  }

  /**
   * Pairs a cell's bounds with its own calendar copy for that day.
   */
  class DayRect {
    Rectangle  bounds;
    Calendar   day;
    DayRect(Rectangle bounds, Calendar day) {
      this.bounds = bounds;
      this.day = day;
    }
  }

}
