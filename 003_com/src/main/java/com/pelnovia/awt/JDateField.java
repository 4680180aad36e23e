/*
 * Edits a date as text and keeps it as a yyyymmdd int in _selectedDate, formatted and parsed
 * through the CustomDateFormat. Each store goes through internalSetDateInt, which fires a
 * PROP_DATE_CHANGED property change, and text that won't parse falls back to the last stored
 * value. A DatePicker popover is created lazily on mouse release or a typed space. Its selections
 * come back through setDateInt, and setText keeps the picker's shown month in step with the text.
 * Typed keys step the date by day, month or year, and most other letters and symbols are
 * swallowed.
 */
package com.pelnovia.awt;

import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Date Colleciton Textbox.
 */
public class JDateField extends JTextField
implements KeyListener
{
    public final static String PROP_DATE_CHANGED = "dateChanged";

    private CustomDateFormat dateFormat = null;
    /**
     * Scratch calendar reused by every parse; getDateIntFromString overwrites it each time.
     */
    private Calendar cal = Calendar.getInstance();
    /**
     * Cached for getMinimumSize and cleared by updateUI.
     */
    private FontMetrics fm = null;
    /**
     * Checked in internalGetDateInt, so it applies to every getDateInt and getDate call, not only
     * on focus loss.
     */
    private boolean reformatOnFocusLost = true;
	private DatePicker picker = null;
	
	private PelnoviaGUI mdGUI;


    /**
     * Last stored date, starting at the same value gotoToday uses; it is the fallback whenever the
     * text doesn't parse.
     */
    private int _selectedDate = Util.getStrippedDateInt();

	public JDateField(PelnoviaGUI mdGUI) {
		// The GUI is assigned only after the chained constructor has run, so that constructor's
		// setup sees mdGUI as null.
		this(mdGUI.getMain().getPreferences().getShortDateFormatter());
		this.mdGUI = mdGUI;
		}
    public JDateField(CustomDateFormat format) {
        // Column count is the length of today's date in this format.
        this(format, format.format(new Date()).length());
    }

    /**
     * Standard date field constructor
     * @param format   Your Date Formatter
     * @param cols     How many characters to allot for the date field
     */
    public JDateField(CustomDateFormat format, int cols)
    {
        super(cols);
        this.dateFormat = format;
        initHotKeys();
	    // Gaining focus selects all text; losing focus closes the picker and stores the date read
	    // from the text.
	    addFocusListener(new FocusAdapter() {
	        public void focusGained(FocusEvent evt) {
	        	JDateField.this.selectAll();
	        	}
			public void focusLost(FocusEvent evt) {
		    	hidePicker();
                // getDateInt runs before the store, so when reformatting is on, text that doesn't
                // parse is replaced by the previous date.
                internalSetDateInt(getDateInt());
			    }
		    });
	    // Any mouse release opens the picker, subject to the checks in showPicker.
	    addMouseListener(new MouseAdapter() {
	    	public void mouseReleased(MouseEvent evt) {
	    		showPicker();
	    		}
	    	});
        // Old and new values are equal here, and firePropertyChange sends nothing in that case, so
        // construction raises no event.
        setDateInt(_selectedDate);
    }

    public void setVisible(boolean vis) {
    	super.setVisible(vis);
    	if (!vis)
    		hidePicker();
    	}

	private void hidePicker() {
		if (picker == null)
			return;
		
		picker.hidePopover();
		}
	
	private void showPicker() {
		// No picker for hidden, read-only or disabled fields.
		if (!isVisible() || !isEditable() || !isEnabled())
			return;
		
		if (picker == null) {
			// Falls back to the application's UI when built through a format-only constructor;
			// with no main object, no picker is shown.
			if (mdGUI == null) {
				if (Main.mainObj == null)
					return;
				
				mdGUI = (PelnoviaGUI) Main.mainObj.getUI();
				}
			
			// Built once from the parsed text; after that, setText keeps it in step.
			picker = new DatePicker(mdGUI, parseDateInt());
			picker.setListener(new ChangeListener() {
				public void stateChanged(ChangeEvent evt) {
					int newDate = picker.getSelectedDate();
					// Ignores non-positive selections; a valid one updates the field and closes
					// the popover.
					if (newDate > 0) {
						setDateInt(newDate);
						hidePicker();
						}
				}
			});
		}
		// Each call opens a fresh popover around the same picker.
		picker.showInPopoverFromComponent(this);
	}
	
	public void setReformatOnFocusLost(boolean reformat) {
		reformatOnFocusLost = reformat;
		}
	
	public Dimension getPreferredSize() { return getMinimumSize(); }
	
	public Dimension getMinimumSize() {
		Dimension dim = super.getMinimumSize();
		if (fm == null) {
			Font f = getFont();
			if (f != null)
				fm = getFontMetrics(f);
			}
		// Widens to a sample numeric date with a long year, or to 35 pixels while no font is set.
		int strWidth = fm == null ? 35 : fm.stringWidth("88/88/888888");
		dim.width = Math.max(dim.width, strWidth);
		return dim;
		}

	public void updateUI() {
		// Drops cached metrics so the next size request measures with the new look and feel's
		// font.
		fm = null;
		super.updateUI();
		}

    public CustomDateFormat getDateFormat() {
        return dateFormat;
    }

    private void initHotKeys() {
        this.addKeyListener(this);
    }

    /**
     * Change the type of date format to be used
     */
    public void setDateFormat(CustomDateFormat newFormat)
    {
        // Reads the date under the old format before switching, then renders it in the new one.
        int tmp = getDateInt();
        dateFormat = newFormat;
        setDateInt(tmp);
    }

    public void setDate(long date) { setDate(new Date(date)); }
    public void setDate(Date date) {
        // Text is set first, so setText passes the parsed date to the picker; then the int is
        // stored and the change fired.
        this.setText(dateFormat.format(date));
        internalSetDateInt(Util.convertDateToInt(date));
    }
    public void setDateInt(int date) {
    	this.setText(dateFormat.format(date));
    	internalSetDateInt(date);
    }
    private void internalSetDateInt(int newDate) {
    	int oldDate = _selectedDate;
    	_selectedDate = newDate;
    	// Listeners get boxed ints; no event fires when old and new are equal.
    	firePropertyChange(PROP_DATE_CHANGED, oldDate, _selectedDate);
        
    }
    public void setText(String text) {
    	super.setText(text);
    	// Keeps the picker on the month of the new text; text that doesn't parse yields the stored
    	// date.
    	if (picker != null)
    		picker.setSelectedDate(parseDateInt());
    }
    
    public final String getStringFromDate(Date date) {
        return dateFormat.format(date);
    }
    public final String getStringFromDateInt(int date) {
        return dateFormat.format(date);
    }
    public final int getDateIntFromString(String dateStr) {
    	try {
    		// Two-digit years are widened: 0 to 50 become 2000 to 2050 and 51 to 99 become 1951 to
    		// 1999, e.g. 30 gives 2030 and 75 gives 1975. Any failure in parsing or converting
    		// returns the last stored date instead.
    		Util.setCalendarDate(cal, dateFormat.parseInt( dateStr ) );
            // expand two-digit years
            int year = cal.get(Calendar.YEAR);
            if(year <= 50) {
              year += 2000;              
              cal.set(Calendar.YEAR, year);
            } else
            if(year < 100) {
              year += 1900;
              cal.set(Calendar.YEAR, year);
            }
    		return Util.convertCalToInt(cal);
    	} catch (Exception ignore) {
    		return _selectedDate;
    	}
    }
    public final Date getDateFromString(String dateStr) {
    	return Util.convertIntDateToLong(getDateIntFromString(dateStr));
    }

    /**
     * Convert the text string to a date, falling back to the last set date
     * if the text can't be parsed
     */
    public Date parseDate() {
        return getDateFromString(this.getText().trim());
    }

    /**
     * Convert the text string to a date int, falling back to the last set date
     * if the text can't be parsed
     */
    public int parseDateInt() {
        return getDateIntFromString(this.getText().trim());
    }

    /**
     * Convert the text string to a date, reformatting the text if enabled
     */
    public synchronized Date getDate()
    {
    	int date = internalGetDateInt();
    	return Util.convertIntDateToLong(date);
    }

    public synchronized int getDateInt()
    {
        return internalGetDateInt();
    }
    
    /**
     * Returns the parsed date without storing it; only the setters and focus loss update
     * _selectedDate.
     */
    private synchronized int internalGetDateInt() {
    	String text = getText().trim();
        int date = getDateIntFromString(text);
        // When reformatting is on, writes the canonical text back only if it differs, which also
        // resyncs the picker through setText.
        if (reformatOnFocusLost) {
        	String newText = getStringFromDateInt(date);
        	if (!newText.equals(text))
        		setText(newText);
        }
        return date;
        }

    /**
     * Go to today's date
     */
    public void gotoToday() { this.setDateInt(Util.getStrippedDateInt()); }

    /**
     * Decrement date by one day
     */
    public void decrementDate() {
        try
        {
            // Steps one day back through the last delta argument; a failure is printed only in
            // debug mode and leaves the date unchanged.
            this.setDateInt(Util.incrementDate(getDateInt(),0,0,-1));
        } catch (Exception e) {
			if (Main.DEBUG) e.printStackTrace(System.err);
        }
     }

    /**
     * Increment date by one day
     */
    public void incrementDate() {
        try {
            this.setDateInt(Util.incrementDate(getDateInt(),0,0,1));
        } catch (Exception e) {
			if (Main.DEBUG) e.printStackTrace(System.err);
        }
    }

    public void gotoFirstDayInMonth() {
        int curDate = this.parseDateInt();
        // On the first of a month it steps back one month, so repeated presses walk through
        // earlier month starts; otherwise it jumps to the current month's first day.
        if ((curDate % 100)==1) {
            this.setDateInt(Util.incrementDate(curDate, 0, -1, 0));
        }
        else {
            this.setDateInt(Util.firstDayInMonth(curDate));
        }
    }

    public void gotoLastDayInMonth() {
        int curDate = this.parseDateInt();
        // Already on the last day: two days ahead lands in the next month, whose last day is then
        // taken, so repeated presses walk forward month by month.
        if (curDate==Util.lastDayInMonth(curDate)) {
            this.setDateInt(Util.lastDayInMonth(Util.incrementDate(curDate, 0, 0, 2)));
        }
        else {
            this.setDateInt(Util.lastDayInMonth(curDate));
        }
    }
    
    public void gotoFirstDayInYear() {
        int curDate = this.parseDateInt();
        // A remainder of 101 means month 01, day 01 in yyyymmdd; from there it steps back one
        // year.
        if ((curDate % 10000)==101) {
        	this.setDateInt(Util.incrementDate(curDate, -1, 0, 0));
        }
        else {
            this.setDateInt(Util.firstDayInYear(curDate));
        }
    }
    
    public void gotoLastDayInYear() {
        int curDate = this.parseDateInt();
        // On the year's last day, two days ahead falls in the next year, whose last day is then
        // taken.
        if (curDate==Util.lastDayInYear(curDate)) {
            this.setDateInt(Util.lastDayInYear(Util.incrementDate(curDate, 0, 0, 2)));
        }
        else {
            this.setDateInt(Util.lastDayInYear(getDateInt()));
        }
    }
    
    public void keyPressed(KeyEvent evt) {
    }

    private void moveCursorRight() {
    	System.err.println("move cursor right...");
    	// Scans only the first 10 characters: the first loop moves just past the first space or
    	// digit at or after the caret, the second just past the next one, and that span is
    	// selected.
    	int pl = 10;
    	int cp1 = getCaretPosition();
    	int cp2 = cp1;
    	
    	String text = getText();
    	
    	for (; cp1 < pl; cp1++) {
    		char ch = text.charAt(cp1);
			if (ch == ' ' || (ch >= '0' && ch <= '9')) {
    			cp1++;
    			break;
    		}
    	}
    	
    	for (cp2 = cp1; cp2 < pl; cp2++) {
    		char ch = text.charAt(cp2);
			if (ch == ' ' || (ch >= '0' && ch <= '9')) {
				cp2++;
				break;
			}
    	}
    	
		cp1 = Math.min(cp1, pl);
		cp2 = Math.min(cp2, pl);
		
    	select(cp1, cp2);
    }
    
    private void moveCursorLeft() {
    	
    }

    public void keyReleased(KeyEvent evt) {
    	}

    /**
     * Handled on key-typed events; shortcut keys are consumed so they don't reach the text.
     */
    public void keyTyped(KeyEvent evt) {
        char ch = evt.getKeyChar();
        int keyCode = evt.getKeyCode();
        // A space opens the picker but is not consumed, so the field still receives it.
        if (ch == ' ')
        	showPicker();
        else if (ch == '+' || ch == '=' || keyCode == KeyEvent.VK_UP) {
            evt.consume();
            incrementDate();
        } else if (ch == '-' || ch == '_' || keyCode == KeyEvent.VK_DOWN) {
        	evt.consume();
            decrementDate();
        } else if (ch == 't' || ch == 'T') {
            evt.consume();
            gotoToday();
        } else if (ch == 'm' || ch == 'M') {
            evt.consume();
            gotoFirstDayInMonth();
        } else if (ch == 'h' || ch == 'H') {
        	evt.consume();
        	gotoLastDayInMonth();
        } else if (ch == 'y' || ch == 'Y') {
        	evt.consume();
        	gotoFirstDayInYear();
        } else if (ch == 'r' || ch == 'R') {
        	evt.consume();
        	gotoLastDayInYear();
        } else if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
        		|| ch == '!' || ch == '@' || ch == '#' || ch == '$' || ch == '%'
        		|| ch == '^' || ch == '&' || ch == '*' || ch == '(' || ch == ')'
        		|| ch == '{' || ch == '}' || ch == '[' || ch == ']' || ch == ';'
        		|| ch == '\'' || ch == '"' || ch == '<' || ch == '>' || ch == '?'
        		|| ch == '~' || ch == '`') {
        	evt.consume();
        } else if (keyCode == KeyEvent.VK_RIGHT && (evt.isAltDown() || evt.isMetaDown())) {
        	evt.consume();
        	moveCursorRight();
        } else if (keyCode == KeyEvent.VK_LEFT && (evt.isAltDown() || evt.isMetaDown())) {
        	evt.consume();
        	moveCursorLeft();
        }
    }
}
