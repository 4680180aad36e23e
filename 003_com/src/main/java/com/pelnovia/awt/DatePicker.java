/*
 * Draws a one-month calendar with close, previous and next icons, a month-year title, a row of
 * weekday initials and one row per week, and lets a click pick a day. Dates travel in and out as
 * yyyymmdd ints. paintComponent both draws and records the hit rectangles and the int date of each
 * day cell. The mouse listener reads those, so a click only hits what the last paint laid out. The
 * Calendar field holds the shown month. Painting walks it through that month and puts it back on
 * day 1, and a chosen day goes to the single ChangeListener.
 */
package com.pelnovia.awt;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Popover;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DatePicker extends JComponent
{
	/**
	 * Shared by every instance; each constructor overwrites these three from its own GUI's colors.
	 */
	private static Color weekBGColor = null;
	private static Color fgColor = null;
	private static Color selectedDayColor = null;
	
	private static int SPACE_BETWEEN_WEEKS = 4;
	private static int WEEK_MARGIN = 4;
	
	private static int BORDER = 12;
	
	/**
	 * Loaded once for all instances; if anything in the loading block throws, the flag stays false
	 * and a later constructor tries again.
	 */
	private static Image closeImg = null;
	private static Image nextImg = null;
	private static Image prevImg = null;

	private static boolean loadedImages = false;

	/**
	 * Holds the month on display and is left on day 1 between paints; outside paintComponent only
	 * its year and month matter.
	 */
	private Calendar cal;
	private DateFormat mmmFormat;

	private Rectangle closeRect = new Rectangle(0,0,0,0);
	private Rectangle prevRect = new Rectangle(0,0,0,0);
	private Rectangle nextRect = new Rectangle(0,0,0,0);

	/**
	 * Hit areas of the day cells in paint order, index 0 being day 1; 32 slots cover the longest
	 * month, and slots past its last day get negative size.
	 */
	private Rectangle[] dayRects = new Rectangle[32];
	
	private int selectedDate = -1;
	
	private Shape prevButton;
	private Shape nextButton;
	private Shape nowButton;

	private ChangeListener listener = null;
	
	private PelnoviaGUI mdGUI;
	
	private Popover pickerPopover;
	
	/**
	 * Parallel to dayRects: the yyyymmdd value of each cell, filled during paint and read on
	 * click.
	 */
	private int[] dates = new int[32];
	
/**
 * Defaults in Sunday-first order; the first constructor whose loading block succeeds replaces them
 * with locale initials starting at the locale's first weekday.
 */
private static String[] dayHeader = {"S", "M", "T", "W", "R", "F", "S"};

	public DatePicker(PelnoviaGUI mdGUI, int initialDate)
	{
		this.mdGUI = mdGUI;

		weekBGColor = mdGUI.getColors().defaultBackground;
		fgColor = mdGUI.getColors().defaultTextForeground;
		selectedDayColor = mdGUI.getColors().registerSelectedBG;

		cal = Calendar.getInstance();
		// Shows the month of initialDate read as yyyymmdd: the year is the value divided by 10000,
		// and the middle two digits less one give the zero-based Calendar month.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.YEAR, initialDate / 10000);
		cal.set(Calendar.MONTH, ((initialDate / 100) % 100) - 1);
		cal.set(Calendar.HOUR_OF_DAY, 11);
		// Stored whole, so the day digits are still there for highlighting.
		selectedDate = initialDate;

		if (!loadedImages) {
			try {
								SimpleDateFormat monthFormat = new SimpleDateFormat("EEE");
				Calendar tmpcal = Calendar.getInstance();
				// Steps a scratch calendar from the locale's first weekday and takes the first
				// letter of each short weekday name, so the header order matches the column order
				// used in paint.
				tmpcal.set(Calendar.DAY_OF_WEEK, tmpcal.getFirstDayOfWeek());
				for (int i = 0; i < 7; i++) {
					dayHeader[i] = monthFormat.format(tmpcal.getTime()).substring(0,1);
					tmpcal.add(Calendar.DATE, 1);
					}

				closeImg = MDImages.getImage("/com/pelnovia/awt/images/close.png");
				prevImg = MDImages.getImage("/com/pelnovia/awt/images/left_arrow.png");
				nextImg = MDImages.getImage("/com/pelnovia/awt/images/right_arrow.png");
			
				loadedImages = true;
			} catch (Exception e) {
				System.err.println("Error loading mini-calendar images: " + e);
				e.printStackTrace(System.err);
			}
		}

		// Pre-allocated so the click loop can test every slot even before the first paint.
		for (int i = 0; i < dayRects.length; i++) {
			dayRects[i] = new Rectangle(0,0,0,0);
		}
		
		mmmFormat = new SimpleDateFormat("MMM yyyy");

		addMouseListener(new MonthMouseListener());
	}
	
	/**
	 * Each call builds a new popover with this picker as its content.
	 */
	public void showInPopoverFromComponent(JComponent comp) {
		pickerPopover = new Popover(mdGUI, AwtUtil.getWindow(comp), this);
		pickerPopover.setAllowFocusing(false);
		pickerPopover.showFromComponent(Popover.Type.WINDOW, comp, null);
	}
	
	public boolean isPopoverVisible() {
		return pickerPopover != null && pickerPopover.isVisible();
	}
	
	public void hidePopover() {
		if (pickerPopover != null)
			pickerPopover.goAway();
	}
	
	public void setListener(ChangeListener listener) { this.listener = listener; }
	
	class MonthMouseListener extends MouseAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			Point clickPoint = e.getPoint();
			// Icon areas are tested before day cells; all rectangles are zero-sized until painted,
			// so clicks before the first paint do nothing.
			if (closeRect.contains(clickPoint)) {
				hidePopover();
			} else if (prevRect.contains(clickPoint)) {
				gotoPreviousMonth();
			} else if (nextRect.contains(clickPoint)) {
				gotoNextMonth();
			} else {
				for (int i = 0; i < dayRects.length; i++) {
					if (dayRects[i].contains(clickPoint)) {
						doClickOnDay(dates[i]);
						break;
					}
				}
			}
		}
	}

	/**
	 * Moves the shown month to the new date only when it is positive; a zero or negative value
	 * just removes the highlight.
	 */
	public void setSelectedDate(int date) {
		selectedDate = date;
		if (date > 0) {
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.YEAR, date / 10000);
			cal.set(Calendar.MONTH, ((date / 100) % 100) - 1);
		}
		repaint();
		}
	public int getSelectedDate() { return selectedDate; }
	/**
	 * Records the clicked date before notifying, so the listener can read it through
	 * getSelectedDate.
	 */
	private synchronized void doClickOnDay(int date) {
		selectedDate = date;
		ChangeListener l = listener;
		if (l != null)
			l.stateChanged(new ChangeEvent(this));
		
		repaint();
		}

	private void gotoPreviousMonth()
	{
		cal.add(Calendar.MONTH, -1);
		repaint();
	}

	private void gotoNextMonth()
	{
		cal.add(Calendar.MONTH, +1);
		repaint();
	}

	@Override
	public void setBounds(int nx, int ny, int nw, int nh) {
		super.setBounds(nx, ny, nw, nh); repaint(); }
	
	private Rectangle myBounds = new Rectangle(0,0,0,0);
	
	@Override
	public void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		AwtUtil.enableAntiAliasing(g);
		// Reuses one rectangle instead of allocating on each paint; only width and height are
		// used, since drawing is in local coordinates.
		Rectangle bounds = getBounds(myBounds);
		Font f = getFont();
		FontMetrics fm = g.getFontMetrics(f);

		g2.setPaint(mdGUI.getColors().popoverBG);
		g.fillRoundRect(0, 0, bounds.width-1, bounds.height-1, BORDER, BORDER);
				
		int lineHeight = fm.getHeight();
		int tborder = BORDER;
		// Side margins add half a line height to the border.
		int lborder = BORDER + Math.round(lineHeight / 2.0f);
				int rborder = lborder;

		g.setFont(f);
		int y = lineHeight + BORDER;
		int descent = fm.getDescent();

		// Splits the inner width into seven columns; e.g. width 200 with a 16-pixel line gives
		// margins of 20, so (200-40)/7 ≈ 22.86 and a rounded cell width of 23.
		float dayWidth = (float) (bounds.width - lborder - rborder) / dayHeader.length;
		int intDayWidth = Math.round(dayWidth);
				
		int iconX = BORDER;

		// Each icon that loaded is drawn left to right along the top and its hit rectangle
		// updated; an icon that didn't load leaves its rectangle at zero size.
		g2.setPaint(fgColor);
		if (closeImg != null) {
			g.drawImage(closeImg, iconX, BORDER, null, null);
			closeRect.x = iconX;
			closeRect.y = BORDER;
			closeRect.width = closeImg.getWidth(null);
			closeRect.height = closeImg.getHeight(null);
			iconX += closeRect.width + 10;
		}

		if (prevImg != null) {
			g.drawImage(prevImg, iconX, BORDER, null);
			prevRect.x = iconX;
			prevRect.y = BORDER;
			prevRect.width = prevImg.getWidth(null);
			prevRect.height = prevImg.getHeight(null);
			iconX += prevImg.getWidth(null) + 6;
		}
		if (nextImg != null) {
			g.drawImage(nextImg, iconX, BORDER, null);
			nextRect.x = iconX;
			nextRect.y = BORDER;
			nextRect.width = nextImg.getWidth(null);
			nextRect.height = nextImg.getHeight(null);
			iconX += nextImg.getWidth(null) + 6;
		}
		
		String monthYearStr = mmmFormat.format(cal.getTime());
		int strWidth = fm.stringWidth(monthYearStr);
		g.drawString(monthYearStr, bounds.width - strWidth - BORDER, y - descent);

		int firstDOW = cal.getFirstDayOfWeek();
		// Turns the locale's first weekday into a shift from Sunday, used to map DAY_OF_WEEK to a
		// column.
		int dowDelta = firstDOW - 1; // Calendar.SUNDAY;
		
		y += lineHeight;
		
		for (int i = 0; i < dayHeader.length; i++) {
			int x = lborder + Math.round(i * dayWidth);
			x += Math.round(dayWidth/2.0f - fm.stringWidth(dayHeader[i])/2.0f);
			g.drawString(dayHeader[i], x, y - descent);
		}
		
		cal.set(Calendar.DAY_OF_MONTH, 1);
		int month = cal.get(Calendar.MONTH);
		int dayOfMonth = 1;
		
		int selectedDayOfMonth = -1;
		// Highlights a day only when the selected date lies in the shown year and month.
		if (selectedDate > 0 && cal.get(Calendar.YEAR) == (selectedDate / 10000) &&
				month + 1 == ((selectedDate / 100) % 100)) {
			selectedDayOfMonth = (selectedDate % 100);
			
			}
		
		// Offset that right-aligns every day number inside its column as if it were two digits
		// wide.
		int dayXOffset = Math.round((dayWidth - fm.stringWidth("30")) / 2.0f);
		
		int i = 0;
		do {
			int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			// A new row starts on the locale's first weekday or on day 1; y moves down one line
			// plus the gap, and the row gets a rounded background band.
			if (dayOfWeek == firstDOW || dayOfMonth == 1) {
				y+=(lineHeight+SPACE_BETWEEN_WEEKS);
				g.setColor(weekBGColor);
				g.fillRoundRect(WEEK_MARGIN, y - lineHeight, bounds.width-WEEK_MARGIN*2, lineHeight, lineHeight, lineHeight);
				}
			
			String dateStr = String.valueOf(dayOfMonth);
			strWidth = fm.stringWidth(dateStr);

			// Column number from 1 to 7; e.g. with Monday first, dowDelta is 1, and a Sunday (1)
			// gives (1-1-1+7)%7+1 = 7, the last column.
			int dayOfWeekOffset = ((dayOfWeek-dowDelta-1+7) % 7) + 1;
			
				// Left edge of that column: its rounded right edge at offset times dayWidth, less
				// one rounded cell width.
				int x = lborder + Math.round(dayOfWeekOffset * dayWidth) - intDayWidth;
				
				if (selectedDayOfMonth == dayOfMonth) {
					g.setColor(selectedDayColor);
					g.fillRect(x, y - lineHeight, intDayWidth, lineHeight);
				}
				
				g.setColor(fgColor);
				g.drawString(dateStr, x + intDayWidth - strWidth - dayXOffset, y-descent);
				dayRects[i].x = x;
				dayRects[i].y = y-lineHeight;
				dayRects[i].width = intDayWidth;
				dayRects[i].height = lineHeight;
				
				// Same yyyymmdd layout as selectedDate, so a clicked cell reports a date the rest
				// of the code can compare.
				dates[i] = (cal.get(Calendar.YEAR)*10000) + ((month+1)*100) + dayOfMonth;
				
			
			dayOfMonth++;
			cal.add(Calendar.DAY_OF_MONTH, 1);
			i++;
		} while (cal.get(Calendar.MONTH) == month);
		
		// Negative size makes contains() false for cells the month doesn't use, so a short month
		// can't report a date left over from a longer one.
		for (; i < dayRects.length; i++) dayRects[i].width = dayRects[i].height = -1;
		
		// The loop leaves cal on day 1 of the next month; stepping back two days returns it to the
		// shown month, which is then reset to day 1.
		cal.add(Calendar.DAY_OF_MONTH, -2);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		
		g.setColor(MDColors.getSingleton().hudBorderColor);
		if (g2 != null)
			g2.setStroke(new BasicStroke(2));
		g.drawRoundRect(0, 0, bounds.width-1, bounds.height-1, BORDER, BORDER);
	}

	@Override
	public Dimension getPreferredSize() {
		return getMinimumSize();
		}

	@Override
	public Dimension getMinimumSize() {
		Font f = getFont();
		if (f == null)
			return super.getMinimumSize();
		
		FontMetrics fm = getFontMetrics(f);
		// Width fits seven two-digit columns with spacing, plus both borders and one line height;
		// height allows eight rows (title, weekday header and six weeks), each with the week gap,
		// plus one border.
		return	new Dimension(fm.stringWidth("88  88  88  88  88  88  88")+BORDER*2+fm.getHeight(),
							  (fm.getHeight() + SPACE_BETWEEN_WEEKS) * 8 + BORDER);
		}
}
