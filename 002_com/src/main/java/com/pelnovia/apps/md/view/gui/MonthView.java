package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.ReminderListener;
import com.zaltaria.pelnovia.model.ReminderSet;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * A class presenting a Months worth of reminders for one month on
 * the screen.
 */
public class MonthView extends javax.swing.JComponent implements ReminderListener
{
  //~ Instance fields --------------------------------------------------------

  /** The month/year to display. */
  protected Calendar monthBeginning; // The first day of the month to display

  private PelnoviaGUI mdGUI;

  private AccountBook book;

  /** Buffered image to draw daily calendar in. */
  private Image bufferImg = null;

  private Rectangle nextMonthButton = null;

  private Rectangle prevMonthButton = null;

  /** List of DayRects for particular date. Each day on the current month */
  private Vector dayRectangles = new Vector(); // Vector of DayRects - one for each day of month we display
  // These are used to know where one day starts and stops

  /** Font used to draw the title (currently slightly larger */
  private Font titleFont;

  private Font normalFont;

  /** Long date format in the language of the country, ie May 2009 */
  private DateFormat longDateFormat;
  /** Short date format in the language of the country, ie May 09 */
  private DateFormat dateFormat;

  /** Short numerical date format in the language of the country, ie 05/09 */
  private DateFormat shortDateFormat;

  /** Super short date format in the language of the country, ie May */
  private DateFormat superShortDateFormat;

  private CustomDateFormat tooltipDateFormat = new CustomDateFormat("y/m/d");

  /*
   * Day of week headers; replaced with the short day names of the user's
   * language (ie Mon for Monday) in setDateHeaders
   */
  private static String[] dayHeader = { "S", "M", "T", "W", "R", "F", "S" };

  private boolean showDayHeaders = true;
  private DayRect selectedDay = null; // DayRect for the currently selected day
  private char dec = '.';

  //~ Constructors -----------------------------------------------------------

  /**
   * Creates a new month view showing the current month.
   */
  public MonthView(final PelnoviaGUI mdGUI)
  {
    this(mdGUI, new Date());
  }

  public MonthView(final PelnoviaGUI mdGUI, final Date initialMonth)
  {
    // No book is given here, so getToolTipForDay will fail on
    // book.getReminders() unless a book is set some other way.
    this(mdGUI, initialMonth, null);
  }

  public MonthView(final PelnoviaGUI mdGUI, final AccountBook book)
  {
    this(mdGUI, new Date(), book);
    // Redundant after the chained constructor, which already calls setDateHeaders through
    // preferencesUpdated.
    setDateHeaders();
  }

  public MonthView(final PelnoviaGUI mdGUI, final Date initialMonth, final AccountBook book)
  {
    this.mdGUI = mdGUI;
    this.book = book;

    Calendar cal = Calendar.getInstance(Locale.getDefault());
    cal.setTime(initialMonth); // Base on time passed in

    DateUtil.stripTimeFromCal(cal); // Removes the time component in this instance of cal

    // Moves to day 1 of the month (the minimum DATE), so later month arithmetic works from a fixed
    // start.
    cal.set(Calendar.DATE, cal.getMinimum(Calendar.DATE));

    monthBeginning = cal;

    longDateFormat = new SimpleDateFormat("MMMM yyyy");
    dateFormat = new SimpleDateFormat("MMM yyyy");
    shortDateFormat = new SimpleDateFormat("MM/yy");
    superShortDateFormat = new SimpleDateFormat("MMM");
    addMouseListener(new MonthMouseListener());
    // Must run last: it reads mdGUI preferences and renders, so the fields and date formats above
    // must already be set.
    preferencesUpdated();
  }

  private void setDateHeaders()
  {
    // setup our date headers
    SimpleDateFormat monthFormat = new SimpleDateFormat("EEE");
    Calendar cal = Calendar.getInstance();

    // Starts the header walk at the locale's first day of the week so dayHeader lines up with the
    // daySlot columns used in renderCalendar.
    cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

    for (int i = 0; i < 7; i++)
    {
      dayHeader[i] = monthFormat.format(cal.getTime());
      cal.add(Calendar.DATE, 1);
    }

    // Reuses the fresh default-locale calendar, set to the same instant, as the new
    // monthBeginning; the month shown does not change.
    cal.setTime(monthBeginning.getTime());
    monthBeginning = cal;
  }

  public void preferencesUpdated()
  {
    UserPreferences prefs = mdGUI.getMain().getPreferences();

    // Replaces the "y/m/d" default, so tooltip dates follow the user's short date preference.
    tooltipDateFormat = prefs.getShortDateFormatter();
    dec = prefs.getDecimalChar();
    setDateHeaders();
    render();
    repaint();
  }

  public int getDateUnderPoint(final Point p)
  {
    Enumeration dayEnum = dayRectangles.elements();
    DayRect dayRect;

    while (dayEnum.hasMoreElements())
    {
      dayRect = (DayRect)dayEnum.nextElement();

      if (dayRect.bounds.contains(p))
      {
        return Util.convertCalToInt(dayRect.day);
      }
    }

    // Returns 0 when the point falls in no day cell, such as the title row, headers or a gap
    // between cells.
    return 0;
  }

  //~ Methods ----------------------------------------------------------------

  /**
   * Handles clicks on the previous/next month buttons
   */
  class MonthMouseListener extends MouseAdapter
  {
    public void mousePressed(final MouseEvent e)
    {
      Point clickPoint = e.getPoint();

      if ((prevMonthButton != null) && prevMonthButton.contains(clickPoint))
      {
        gotoPreviousMonth();
      }
      else if ((nextMonthButton != null) && nextMonthButton.contains(clickPoint))
      {
        gotoNextMonth();
      }
    }
  }

  /**
   * Display the previous month, and re-draw
   */
  private void gotoPreviousMonth()
  {
    // Calendar.add also rolls the year, so January goes back to December of the year before.
    monthBeginning.add(Calendar.MONTH, -1);
    render();
    repaint();
  }

  /**
   * User asked to goto next month
   */
  private void gotoNextMonth()
  {
    monthBeginning.add(Calendar.MONTH, 1);
    render();
    repaint();
  }

  public void reminderAdded(Reminder r)
  {
    // Adding, removing and modifying a reminder all cause the same full redraw.
    this.reminderModified(r);
  }

  public void reminderRemoved(Reminder r)
  {
    this.reminderModified(r);
  }

  public void reminderModified(Reminder r)
  {
    render();
    repaint();
  }

  /**
   * Show tooltip when mouse is over date that has events
   */
  public String getToolTipText(MouseEvent evt)
  {
    Point clickPoint = evt.getPoint();
    Enumeration dayEnum = dayRectangles.elements();
    DayRect dayRect;

    // Look through day rectangles and see if we contain, the point we clicked
    while (dayEnum.hasMoreElements())
    {
      dayRect = (DayRect)dayEnum.nextElement();

      if (dayRect.bounds.contains(clickPoint))
      {
        return getToolTipForDay(dayRect);
      }
    }

    return null; // Click outside of an day, don't do anything
  }

  private String getToolTipForDay(DayRect day)
  {
    List<Reminder> daysEvents = book.getReminders().getEventsInDay(day.day);
    // Returning null shows no tooltip over days that have no events.
    if (daysEvents.size() <= 0)
      return null;
    StringBuffer sb = new StringBuffer("<html><body><table cellpadding=0>");
    sb.append("<tr><th align=CENTER colspan=2 >");
    sb.append(tooltipDateFormat.format(day.day.getTime()));
    sb.append("</th></tr>");

    // Any failure while formatting a reminder, such as a transaction with no account, stops the
    // list and adds "..." instead of dropping the whole tooltip.
    try
    {
      for (Reminder r : daysEvents)
      {
        sb.append("<tr><td>&nbsp;").append(r.getDescription()).append("</td><td align=RIGHT>&nbsp;&nbsp;");
        if (r.getReminderType() == Reminder.Type.TRANSACTION)
          sb.append(r.getTransaction().getAccount().getCurrencyType().format(
              Math.abs(r.getTransaction().getValue()), dec));
        sb.append("&nbsp;</td></tr>");
      }
    }
    catch (Exception e)
    {
      sb.append("...");
    }

    sb.append("</table></body></html>");

    return sb.toString();
  }

  /**
   * Called when the component is resized, move things around accordingly
   */
  public void setBounds(int nx, int ny, int nw, int nh)
  {
    // Fonts and buttons depend on the new size, and renderCalendar reads prevMonthButton and
    // nextMonthButton, so painting before the first setBounds would fail.
    super.setBounds(nx, ny, nw, nh);

    // Our size has changed, drop the buffer image
    bufferImg = null;

    Dimension newSize = getSize();
    recalcFonts(newSize);
    recalcButtons(newSize);
    repaint();
  }

  /** Redraw the calendar */
  public void paintComponent(Graphics g)
  {
    renderCalendar(g, getSize(), false);
  }

  private void recalcFonts(Dimension newSize)
  {
    // Now we have pretty much all the space available - so figure out the biggest
    // title font we can use, judged by height
    normalFont = mdGUI.getFonts().defaultText;
    // Day-of-week headers are hidden below 120 pixels of height to leave room for the grid.
    showDayHeaders = newSize.height >= 120;

    String testStr = "30";

    titleFont = mdGUI.getFonts().calendarTitle;

    // Keep increasing the font size until it gets too large
    while (titleFont.getSize() < 42)
    {
      FontMetrics nfm = getFontMetrics(titleFont);

      // Up the font by 1 each time through
      if ((nfm.getMaxDescent() + nfm.getMaxAscent()) >= (newSize.height / 10))
      {
        break;
      }

      titleFont = new Font(titleFont.getName(), Font.PLAIN, titleFont.getSize() + 1);
    }
  }

  private void recalcButtons(Dimension newSize)
  {
    FontMetrics fm = getFontMetrics(titleFont);

    // Square buttons sized to the title font
    int buttonHeight;
    // Buttons are square, one title line high, so they stay in line with the month title.
    int buttonWidth = buttonHeight = fm.getMaxAscent() + fm.getMaxDescent();
    int currentX = 0;

    // Show 'go back' button to the left
    prevMonthButton = new Rectangle((currentX + 1), 1, buttonWidth - 1, buttonHeight -
        1);

    // Put next button from edge
    currentX = (getSize().width - buttonWidth);
    nextMonthButton = new Rectangle((currentX + 1), 1, buttonWidth - 1, buttonHeight -
        1);
  }

  /**
   * Draw the buffered image of the calendar
   */
  private final void render()
  {
    // Nothing is drawn until a buffer image exists; setBounds clears it, and this class never
    // creates one, so normal drawing is left to paintComponent.
    if (bufferImg == null)
    {
      return;
    }

    renderCalendar(bufferImg.getGraphics(), getSize(), false);
  }

  public final void printCalendar(Graphics g, Dimension sz)
  {
    renderCalendar(g, sz, true);
  }

  private final int[] xpts = { 0, 0, 0 };
  private final int[] ypts = { 0, 0, 0 };

  /**
   * Common method for the rendering of the calendar. Can be either to the screen
   * or to the printer (last parameter).
   */
  private final void renderCalendar(Graphics g, Dimension sz, boolean printing)
  {
    if (g instanceof Graphics2D)
    {
      Graphics2D g2 = (Graphics2D)g;
      Toolkit tk = Toolkit.getDefaultToolkit();
      // Uses the desktop's own text rendering hints when the platform provides them, and otherwise
      // just turns on text antialiasing.
      Map map = (Map)tk.getDesktopProperty("awt.font.desktophints");
      if (map != null)
      {
        g2.addRenderingHints(map);
      }
      else
      {
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      }
    }
    MDColors colors = mdGUI.getColors();
    // Printing uses a fixed 14 pt bold title, not the size fitted to the screen.
    Font f = printing ? new Font(titleFont.getName(), Font.BOLD, 14) : titleFont;
    FontMetrics fm = g.getFontMetrics(f);
    int dayWidth = sz.width / 7;

    g.setColor(Color.black);
    g.setFont(f);

    // Render the month
    String titleStr = longDateFormat.format(monthBeginning.getTime());
    // The title must fit between the two month buttons; each try below uses a shorter format,
    // ending at the month name alone.
    int dateSpace = nextMonthButton.x - (prevMonthButton.x + prevMonthButton.width);

    if (fm.stringWidth(titleStr) >= dateSpace)
    {
      titleStr = dateFormat.format(monthBeginning.getTime());

      if (fm.stringWidth(titleStr) >= dateSpace)
      {
        titleStr = shortDateFormat.format(monthBeginning.getTime());

        if (fm.stringWidth(titleStr) >= dateSpace)
        {
          titleStr = superShortDateFormat.format(monthBeginning.getTime());
        }
      }
    }

    g.drawString(titleStr, (sz.width / 2) - (fm.stringWidth(titleStr) / 2),
        fm.getMaxAscent() + 2);

    if (!printing)
    { // Filled trianlges for back & forward buttons
      g.setColor(Color.black);
      xpts[0] = prevMonthButton.x + 2;
      xpts[1] = prevMonthButton.x + prevMonthButton.width;
      xpts[2] = prevMonthButton.x + prevMonthButton.width;
      ypts[0] = prevMonthButton.y + (prevMonthButton.height / 2);
      ypts[1] = (prevMonthButton.y + 2);
      ypts[2] = (prevMonthButton.y + prevMonthButton.height - 2);
      g.fillPolygon(xpts, ypts, 3);
      g.setColor(Color.black);
      xpts[0] = nextMonthButton.x + nextMonthButton.width - 2;
      xpts[1] = nextMonthButton.x;
      xpts[2] = nextMonthButton.x;
      ypts[0] = nextMonthButton.y + (nextMonthButton.height / 2);
      ypts[1] = (nextMonthButton.y + 2);
      ypts[2] = (nextMonthButton.y + nextMonthButton.height - 2);
      g.fillPolygon(xpts, ypts, 3);
    }

    int currentY = nextMonthButton.y + nextMonthButton.height + 1;

    // Now do the day headers if indicated
    f = printing ? new Font(normalFont.getName(), Font.BOLD, 8) : normalFont;
    g.setFont(f);
    fm = g.getFontMetrics(f);

    Calendar cal = (Calendar)monthBeginning.clone();
    int firstDOW = cal.getFirstDayOfWeek();
    int thisMonthNum = cal.get(Calendar.MONTH);

    if (showDayHeaders)
    {
      // Draw the day of week labels
      int headerHeight = fm.getMaxAscent() + fm.getMaxDescent() + 2;

      g.setColor(Color.black);

      for (int d = 0; d < 7; d++)
      {
        g.drawString(dayHeader[d],
            ((d * sz.width) / 7) + (dayWidth / 2) - (fm.stringWidth(dayHeader[d]) / 2),
            currentY + headerHeight - fm.getMaxDescent() - 1);
      }

      currentY += headerHeight; // Move down the header row
    }

    g.setColor(Color.white);
    g.fillRect(0, currentY, sz.width, sz.height - currentY);

    g.setColor(colors.homePageAltBG);

    // Finds the column of Sunday relative to the locale's first weekday, wrapping negatives. With
    // a Monday start (2), Sunday (1) gives -1, so it lands in slot 6.
    int weekEndSlot = Calendar.SUNDAY - firstDOW;
    if (weekEndSlot < 0) weekEndSlot += 7;
    // The last column takes the spare pixels left by the integer division sz.width / 7. At a width
    // of 100, dayWidth is 14 and slot 6 is 16 wide.
    int dw = (weekEndSlot == 6) ? (sz.width - (6 * dayWidth)) : dayWidth;
    g.fillRect(dayWidth * weekEndSlot, currentY, dw, sz.height - currentY);
    weekEndSlot = Calendar.SATURDAY - firstDOW;
    if (weekEndSlot < 0) weekEndSlot += 7;
    dw = (weekEndSlot == 6) ? (sz.width - (6 * dayWidth)) : dayWidth;
    g.fillRect(dayWidth * weekEndSlot, currentY, dw, sz.height - currentY);

    g.setColor(Color.lightGray);
    g.drawLine(1 * dayWidth, currentY, 1 * dayWidth, sz.height);
    g.drawLine(2 * dayWidth, currentY, 2 * dayWidth, sz.height);
    g.drawLine(3 * dayWidth, currentY, 3 * dayWidth, sz.height
    );
    g.drawLine(4 * dayWidth, currentY, 4 * dayWidth, sz.height
    );
    g.drawLine(5 * dayWidth, currentY, 5 * dayWidth, sz.height);
    g.drawLine(6 * dayWidth, currentY, 6 * dayWidth, sz.height
    );

    // Figure out how many weeks we have based on the first day of the week
    // and the last day of the month
    cal.set(Calendar.DATE, 1);

    int dow = cal.get(Calendar.DAY_OF_WEEK);

    cal.add(Calendar.MONTH, 1);
    cal.add(Calendar.DATE, -1);

    int daysInMonth = cal.get(Calendar.DATE);
    // Counts the week rows: a new row starts each time a day after the 1st falls on the first
    // weekday. A 31-day month starting on Saturday, with a Sunday start, needs 6 rows.
    int numWeeks = 1;

    for (int dayOfMonth = 1; dayOfMonth <= daysInMonth; dayOfMonth++)
    {
      if ((dayOfMonth != 1) && (dow == firstDOW))
      {
        numWeeks++;
      }

      // Calendar.DAY_OF_WEEK runs from 1 to 7, so 8 wraps back to 1.
      dow++;

      if (dow > 7)
      {
        dow = 1;
      }
    }

    // For each day, figure out it's point to draw and height based on number of
    // weeks
    int weekHeight = ((sz.height - currentY) / numWeeks);

    // Draw a line across all weeks
    for (int w = 0; w < numWeeks; w++)
      g.drawLine(0, currentY + (weekHeight * w), sz.width, currentY + (weekHeight * w));

    // Now do the days themselves
    String testStr = "30";

    // Shrink the font until "30" fits into a day cell
    while (f.getSize() >= 4)
    {
      FontMetrics nfm = g.getFontMetrics(f);

      if (((nfm.getMaxDescent() + nfm.getMaxAscent()) < weekHeight) &&
          (nfm.stringWidth(testStr) < dayWidth))
        break;
      f = new Font(f.getName(), Font.PLAIN, f.getSize() - 1);
    }

    int today = Util.getStrippedDateInt();
    // Made two points smaller again, which leaves room for the reminder lines under the day
    // number.
    f = new Font(f.getName(), Font.PLAIN, f.getSize() - 2);
    g.setFont(f);

    FontMetrics nfm = g.getFontMetrics(f);

    // Clear out a vector of recangles we use for hit testing
    dayRectangles.removeAllElements();

    cal = (Calendar)monthBeginning.clone();

    // Noon keeps each day's date steady when cal.add(DATE, 1) crosses a daylight-saving change.
    cal.set(Calendar.HOUR_OF_DAY, 12);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    thisMonthNum = monthBeginning.get(Calendar.MONTH);

    cal.get(Calendar.MONTH);
    cal.get(Calendar.YEAR);
    Rectangle todayRect = null; // Rectangle to use if current date is today
    int weekNum = 0;
    boolean first = true; // We are on the first week
    Rectangle clip = g.getClipBounds();

    ReminderSet reminderSet = (book != null) ? book.getReminders() : null;

    // Walks day by day until the month changes, so every date of the displayed month gets one
    // DayRect.
    for (; cal.get(Calendar.MONTH) == thisMonthNum; )
    {
      int thisDayInt = Util.convertCalToInt(cal);
      int daySlot = cal.get(Calendar.DAY_OF_WEEK) - firstDOW; // Which column to draw in
      int dayOfMonth = cal.get(Calendar.DATE);
      String dayLabel = String.valueOf(dayOfMonth);

      if (daySlot < 0)
      {
        daySlot += 7; // Wrap days before the first day of the week
      }

      // A new row starts whenever a day lands in the first column, except for the month's very
      // first day.
      if ((daySlot == 0) && !first)
      {
        weekNum += 1;
      }

      first = false; // We are no longer in first week
      // See if there are any events for this date
      List<Reminder> daysEvents;

      if (reminderSet != null)
      {
        daysEvents = reminderSet.getEventsInDay(cal);
      }
      else
      {
        // No reminder set - should not happen
        daysEvents = new ArrayList<Reminder>();
      }

      dw = (daySlot == 6) ? (sz.width - (6 * dayWidth)) : dayWidth;
      // The last week row takes the height left over from the integer division, so the grid
      // reaches the bottom edge.
      int dh = (weekNum == (numWeeks - 1)) ? ((sz.height - ((numWeeks - 1) * weekHeight)) -
          1 - currentY) : weekHeight;
      Rectangle thisDaysRect = new Rectangle((dayWidth * daySlot) + 1, currentY +
          (weekNum * weekHeight) + 1, dw - 1, dh - 1);
      DayRect dayRect = new DayRect(thisDaysRect, (Calendar)cal.clone());
      dayRectangles.addElement(dayRect);

      // Clips drawing to this cell so long reminder descriptions do not spill into nearby days;
      // the clip is restored after each day.
      g.clipRect(thisDaysRect.x, thisDaysRect.y, thisDaysRect.width, thisDaysRect.height);

      {
        if (!printing)
        {
          // Shade the current day background to show that there is a reminder
          // Show reminder if any events that have NOT been acknowledged yet
          if (daysEvents.size() > 0)
          {
            // Background colored until all have been acknowledged
            boolean isColored = false;

            for (Reminder r : daysEvents) // For events on this day
            {
              // The cell is shaded if any reminder's acknowledged date is before this date,
              // meaning it has not been handled for this occurrence.
              if (r.getDateAcknowledgedInt() < thisDayInt)
              {
                isColored = true;
                break;
              }
            }

            if (isColored)
            {
              g.setColor(colors.calEventBG);
              g.fillRect(thisDaysRect.x, thisDaysRect.y, thisDaysRect.width, thisDaysRect.height);
            }
          }
        }

        int rowHeight = nfm.getMaxAscent();

        int row = (currentY + (weekHeight * weekNum)) + fm.getMaxAscent() + 1;

        // Render the day of month number on the left
        g.setFont(f);
        g.setColor(Color.black);
        g.drawString(dayLabel, (dayWidth * daySlot) + 2, row);
        row += rowHeight;

        g.setFont(f);

        // Paint any events today
        for (int i = 0;
                 (i < daysEvents.size()) && (row < (thisDaysRect.y + thisDaysRect.height));
                 row += rowHeight, i++)
        {
          Reminder r = (Reminder)daysEvents.get(i);

          if (r.hasBeenAcknowledgedInt(Util.convertCalToInt(cal)))
          {
            g.setColor(Color.gray); // Already acknowledged - display gray
          }
          else
          {
            g.setColor(Color.black); // Not yet acknowledged
          }

          g.drawString(r.getDescription(), (dayWidth * daySlot) + 2, row);
        }
      }

      cal.add(Calendar.DATE, 1); // Go to next day in loop

      // Matches today through the integer date form used by Util.getStrippedDateInt and
      // convertCalToInt.
      if (thisDayInt == today)
        todayRect = thisDaysRect;
      g.setClip(clip);
    }

    if (!printing && (todayRect != null))
    {
      // The red border sits one pixel outside the cell, so it is drawn after the loop with the
      // wider clip.
      g.clipRect(0, 0, sz.width, sz.height);
      g.setColor(Color.red);
      g.drawRect(todayRect.x - 1, todayRect.y - 1, todayRect.width + 1, todayRect.height +
          1);
      g.setClip(clip);
    }
  }

  /**
   * Return the 'Preferred' size we would like the calendar to be when laying
   * out things
   */
  public Dimension getPreferredSize()
  {
    return new Dimension(100, 280);
  }

  /**
   * Return the minimum size the calendar can be at
   */
  public Dimension getMinimumSize()
  {
    return new Dimension(100, 280);
  }

  //~ Inner Classes ----------------------------------------------------------

  /** Holds a rectangle and calendar of a particular date */
  class DayRect
  {
    Rectangle bounds;
    Calendar day;

    DayRect(Rectangle bounds, Calendar day)
    {
      this.bounds = bounds;
      this.day = day;
    }
  }
}
