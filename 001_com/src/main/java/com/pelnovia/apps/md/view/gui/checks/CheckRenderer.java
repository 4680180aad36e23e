/*
 * Lays out and prints checks onto a page, and provides a small Swing panel for adjusting the page
 * margins; where each field sits on the check is left to subclasses. The static factory picks a
 * subclass from the check-type setting stored for a check index, and the constructor loads margins
 * and font from the preferences. printCheck sets the font, turns the margins into a clipped
 * printable rectangle, passes that rectangle to the subclass's printCheckOnPage, and can outline
 * it in gray. The panel's sliders write new values into the shared margin fields and notify
 * registered listeners, and saveSettings later stores those values.
 */
package com.pelnovia.apps.md.view.gui.checks;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An abstract base class for all type of checks
 */
public abstract class CheckRenderer {

  // the currently configured component (with slider, name, etc...)
  protected JPanel configComponent = null;
  
  protected PelnoviaGUI mdGUI;
  protected UserPreferences prefs;
  /**
   * dec is the decimal separator from the preferences, and altDec is the other one of '.' and ','.
   */
  protected char dec, altDec;
  protected CurrencyType currency;
  /**
   * The check index passed to every per-check preference lookup; equals also compares it.
   */
  protected int checkType;
  
  /**
   * The four margins are in thousandths of the page height (top, bottom) or page width (left,
   * right), not pixels; getPrintablePage converts them.
   */
  protected int topMargin;     // print area topmargin
  protected int bottomMargin;  // print area bottom
  protected int leftMargin;    // print area left
  protected int rightMargin;   // print area right
  
  protected String fontName;
  protected int fontSize;
  
  /**
   * valueUpdated(JComponent,int) compares against these by identity to decide which margin a new
   * value belongs to.
   */
  private JSlider topMarginSlider, bottomMarginSlider, leftMarginSlider,
                  rightMarginSlider;
  
  // listeners
  private Vector listeners;  

  /**
   * Constructs a new renderer for the check style
   */
  protected CheckRenderer(PelnoviaGUI mdGUI, CurrencyType currType, int checkType)
  {
    this.mdGUI = mdGUI;
    // get the check index
    this.checkType = checkType;

    currency = currType;

    // prefs must be assigned before the decimal character and refreshProperties read from it.
    prefs = mdGUI.getMain().getPreferences();
    
    dec = prefs.getDecimalChar();
    // A ',' preference gives altDec '.', and '.' gives ','; any other separator also gives '.'.
    altDec = (dec=='.') ? ',' : '.';
    
    listeners = new Vector();
    
    // Runs last because it needs both prefs and checkType already set.
    refreshProperties();
  }
  
  /**
   * Updates the properties of this instance with settings from the 
   * UserPreferences
   */
  protected void refreshProperties()
  {
    topMargin = prefs.getCheckIntSetting(checkType,"print.top-margin", 0);
    // Only the bottom margin defaults to a non-zero value: 50 thousandths, which is 5 percent of
    // the page height. The font settings below are global rather than per check.
    bottomMargin = prefs.getCheckIntSetting(checkType,"print.bottom-margin", 50);
    leftMargin = prefs.getCheckIntSetting(checkType,"print.left-margin", 0);
    rightMargin = prefs.getCheckIntSetting(checkType,"print.right-margin", 0);
    
    fontSize = prefs.getIntSetting("print.font_size", 11);
    fontName = prefs.getSetting("print.font_name", "Serif");    
  }
  
  /**
   * Returns the maximum number of checks printed to a single page by this 
   * renderer
   */
  public abstract int getMaxChecksPerPage();
  
  /**
   * Saves the current layout properties to the preferences object 
   */
  public void saveSettings()
  {
    // Only the four margins are written here; the font name and size are not.
    prefs.setCheckSetting(checkType,"print.top-margin", topMargin);
    prefs.setCheckSetting(checkType,"print.bottom-margin", bottomMargin);
    prefs.setCheckSetting(checkType,"print.left-margin", leftMargin);
    prefs.setCheckSetting(checkType,"print.right-margin", rightMargin);    
  }
  
  /**
   * Prints a single check onto the page specified by the graphics object 
   * g.  The printable area is derived from the raw page size and the
   * configured margins.
   */
  public final void printCheck(Graphics g, AbstractTxn txnToPrint, Dimension rawPageSize, 
                               int checkSlot, boolean drawGrid, boolean previewMode) 
  {
    try {
      // Preview always uses 6-point SansSerif, whatever font is configured.
      if(previewMode) {
        g.setFont(new Font("SansSerif",Font.PLAIN,6));
      } else {
        g.setFont(new Font(fontName,Font.PLAIN,fontSize));
      }
    } catch(Exception e) {
      // If the font can't be set, the Graphics keeps its current font and printing continues with
      // its metrics.
      if (Main.DEBUG) {
        System.err.println("Warning:  unable to set font: "+e);
      }
    }
    FontMetrics fm=g.getFontMetrics();  
    
    // get the printable page
    Rectangle printablePage = getPrintablePage( rawPageSize );
    // Clipping to the printable rectangle cuts off anything the subclass draws inside the margins.
    g.setClip( printablePage.x, printablePage.y, printablePage.width, 
      printablePage.height );
    
    // render the check
    printCheckOnPage( g, fm, txnToPrint, printablePage, checkSlot, drawGrid, previewMode);

    // draw the printable region if desired
    if (drawGrid) {
      // The outline is drawn after the check, as lines spanning the whole raw page at each edge of
      // the printable rectangle.
      g.setColor(Color.gray);
      g.drawLine(printablePage.x, 0, printablePage.x, rawPageSize.height);
      g.drawLine(printablePage.x+printablePage.width, 0, 
        printablePage.x+printablePage.width, rawPageSize.height);
      g.drawLine(0, printablePage.y, rawPageSize.width, printablePage.y);
      g.drawLine(0, printablePage.y+printablePage.height, rawPageSize.width, 
        printablePage.y+printablePage.height);
    }
    
  }

  /**
   * A generic method to print addresses
   */
  protected void printAddress( AddressBookEntry address,
                               java.awt.Graphics g,
                               int xOffset, int yOffset, int checkWidth, int checkHeight,
                               double xPos, double yPos
                             )
  {
    // A null address prints nothing.
    if (address == null) {
      return;
    }
    printField(address.getAddressString(), g, xOffset, yOffset, checkWidth, 
               checkHeight, xPos, yPos);
  }  
  
  /**
   * A generic method to print a possibly multi-line field; the last line is
   * drawn at the given position and earlier lines are stacked above it.
   */
  protected void printField( String field,
                               java.awt.Graphics g,
                               int xOffset, int yOffset, int checkWidth, int checkHeight,
                               double xPos, double yPos
                             )
  {
    // Blank or null fields print nothing, and trimming also removes leading and trailing line
    // breaks.
    if (field==null || field.trim().length()<=0) {
      return;
    } else {
      field = field.trim();
    }
    // xPos and yPos are fractions of the check size; for example, checkWidth 600 with xPos 0.5
    // gives xOffset+300.
    int x = xOffset+(int)(checkWidth*xPos);
    int y = yOffset+(int)(checkHeight*yPos);
    
    FontMetrics fm = g.getFontMetrics();
    int lineHeight = fm.getMaxAscent()+fm.getMaxDescent();

    // Lines are taken from the end of the string, so each pass draws the current last line and
    // then moves up one line.
    do {
      // lastCR holds the index of the last '\n' and lastLF the index of the last '\r'.
      int lastCR = field.lastIndexOf('\n');
      int lastLF = field.lastIndexOf('\r');
      String line;
      if (lastCR<0 && lastLF<0) {
        line = field;
        field = "";
      } else {
        int lastNL = Math.max(lastCR,lastLF);
        line = field.substring(lastNL + 1);
        // For "A\r\nB", '\n' is at 2 and '\r' at 1, so line is "B". Because the two characters are
        // adjacent, field becomes "A", and the pair counts as a single break.
        if (lastCR>=0 && lastLF>=0 && Math.abs(lastCR-lastLF)==1) {
          field = field.substring(0,Math.min(lastCR,lastLF));
        } else {
          field = field.substring(0,lastNL);
        }
      }
      
      if (line!=null && line.length()>0) {
        g.drawString(line, x, y);
      }
      // Because y moves up after each line, the field's last line lands at the given position and
      // earlier lines stack above it.
      y -= lineHeight;
    } while (field.length()>0);
  }

  
  /**
   * Given a page representation of the page and printable area, this method
   * extracts the exact page area to present the check on.
   */
  private Rectangle getPrintablePage(Dimension rawPageSize) 
  {
    // With bottomMargin 50 and height 792: 50*792/1000 = 39 pixels. With zero top and side margins
    // on a 612-wide page, the rectangle is (0,0,612,753).
    int topMarginPixels = topMargin*rawPageSize.height/1000;
    int bottomMarginPixels = bottomMargin*rawPageSize.height/1000;
    int leftMarginPixels = leftMargin*rawPageSize.width/1000;
    int rightMarginPixels = rightMargin*rawPageSize.width/1000;
    return new Rectangle(leftMarginPixels, topMarginPixels, 
             rawPageSize.width-(leftMarginPixels+rightMarginPixels), 
             rawPageSize.height-(topMarginPixels+bottomMarginPixels));
  }

  /**
   * Override this method for each check style.  The printable page indicates
   * the region that this Renderer should draw the check on
   */
  public abstract void printCheckOnPage(Graphics g, FontMetrics fm,
                                        AbstractTxn txnToPrint, 
                                        Rectangle printablePage, 
                                        int checkSlot, 
                                        boolean drawGrid, boolean previewMode);

  /**
   * A factory method to generate the appropriate check renderer
   */
  public static final CheckRenderer getRenderer(PelnoviaGUI mdGUI, 
                                                CurrencyType currType, 
                                                int checkType) 
  {
    // A missing setting falls back to "standard".
    String checkTypeStr = mdGUI.getMain().getPreferences().getCheckSetting(
      checkType, "print.check_type", "standard");
    if (checkTypeStr.equals("voucher_checks")) {
      return new VoucherCheckRenderer(mdGUI, currType, checkType);
    } else if (checkTypeStr.equals("checks_with_stubs")) {
      return new StubCheckRenderer(mdGUI, currType, checkType);
    } else {
      // Any value other than the two recognized names gets the standard renderer.
      return new StandardCheckRenderer(mdGUI, currType, checkType);
    }
  }
  
  /**
   * Returns a fake transaction that may be used for printing purposes
   */
  public static final ParentTxn getFakeTransaction(PelnoviaGUI mdGUI) {
    
    // create the book
    AccountBook fakeBook = AccountBook.fakeAccountBook();
    
    // create the currency table
    CurrencyTable currTable = fakeBook.getCurrencies();
    
    // create the accounts
    Account rootAcct = fakeBook.getRootAccount();
    // Both sample accounts use the fake book's base currency and sit under its root account.
    Account checkingAcct = 
      Legacy.makeBankAccount(fakeBook, "Current", -1, 
                             currTable.getBaseType(), 
                             null, null, rootAcct, 0);
    Account expenseAcct = 
      Legacy.makeExpenseAccount(fakeBook, "Misc", -1, 
                                currTable.getBaseType(), 
                                null, null, rootAcct);
    
    // create the address
    AddressBookEntry fakeAddress = new AddressBookEntry(fakeBook);
    // The embedded newline makes printAddress draw this as two stacked lines.
    fakeAddress.setAddressString("123 Sample Road\nExampletown, Anystate 00000");
    fakeAddress.setEditingMode();
    fakeAddress.getUUID();
    // Registers the sample address with the fake book's address list.
    fakeBook.getAddresses().addEntry(fakeAddress);

    // create the transaction
    ParentTxn fakeTxn = ParentTxn.makeParentTxn(fakeBook, 
      Util.getStrippedDateInt(), Util.getStrippedDateInt(),
      new Date().getTime(), "", checkingAcct, 
      mdGUI.getStr("txn_payee"),
      mdGUI.getStr("txn_memo"),
      -1, (byte)40);
    
    fakeTxn.setEditingMode();
    fakeTxn.setAddress(fakeAddress);
    
    // create the split
    fakeTxn.addSplit(SplitTxn.makeSplitTxn(fakeTxn, (long)1234567, 1.0, 
      expenseAcct, mdGUI.getStr("txn_payee"), -1, (byte)40));

    // The returned transaction belongs to the throwaway book, not to the user's data.
    return fakeTxn;
  }
  
  
  /**
   * Gets the current configured component for this renderer
   */
  public synchronized JPanel getConfigComponent() {
    // The panel is built only once and then cached; synchronization stops concurrent first calls
    // from building two panels.
    if (configComponent!=null) {
      return configComponent;
    }
    configComponent = new JPanel(new GridBagLayout());
    // Must run after the panel exists, because addSlider adds its children to configComponent.
    initConfigComponent();
    PelnoviaLAF.fixForMacRecursive(configComponent);
    return configComponent;
  }
  
  /**
   * Use this method to create any child components and set out their
   * layout.
   */
  protected void initConfigComponent() {
    // The 0–800 range allows each margin up to 80 percent of its page dimension, and each slider
    // starts at the current margin.
    topMarginSlider = addSlider(0, 800, 10, "printadj_topmarg", topMargin);
    bottomMarginSlider = addSlider(0, 800, 10, "printadj_botmarg", bottomMargin);
    leftMarginSlider = addSlider(0, 800, 10, "printadj_leftmarg", leftMargin);
    rightMarginSlider = addSlider(0, 800, 10, "printadj_rightmarg", rightMargin);
  }

  /**
   * Returns the same check index used for preference lookups and equals.
   */
  protected int getCheckIndex() {
    return checkType;
  }

  /**
   * The next free GridBagLayout row; each addSlider call uses one row and advances it.
   */
  protected int currentY = 0;
  
  protected JSlider addSlider(int min, int max, int increment, String resourceName, int initialValue) {
    JSlider s = new JSlider(min, max);
    s.setValue(initialValue);
    JTextField t = new JTextField("", 3);
    s.setPaintTicks(false);
    configComponent.add(new JLabel(mdGUI.getStr(resourceName)+" ", JLabel.RIGHT), 
                        AwtUtil.getConstraints(1, currentY, 0, 0, 1, 1, true, false));
    configComponent.add(s, AwtUtil.getConstraints(2, currentY, 0, 0, 1, 1, true, false));
    // The text field is placed in column 3, and the post-increment moves the next slider to a new
    // row.
    configComponent.add(t, AwtUtil.getConstraints(3, currentY++, 0, 0, 1, 1, true, false, 0,0,0,4));
    // The link registers itself on both components, so no reference to it is kept.
    new SliderFieldLink(s,t);
    return s;
  }

  public void addCheckListener(CheckListener l) {
    listeners.addElement(l);
  }

  public void removeCheckListener(CheckListener l) {
    listeners.removeElement(l);
  }
  
  protected void valueUpdated() {
    // Walking backwards keeps the loop valid if a listener removes itself during notification.
    for (int i=listeners.size()-1; i>=0; i--) {
      ((CheckListener)listeners.elementAt(i)).checkUpdated(this);
    }
  }

  protected void valueUpdated(JComponent comp, int value) {
    // Components that aren't one of the four margin sliders leave every margin unchanged here.
    if (comp==topMarginSlider) {
      topMargin = value;
    } else if (comp==bottomMarginSlider) {
      bottomMargin = value;
    } else if (comp==leftMarginSlider) {
      leftMargin = value;
    } else if (comp==rightMarginSlider) {
      rightMargin = value;
    }
  }
  
  /**
   * Keeps a slider and its text field in step in both directions and forwards each change to the
   * renderer.
   */
  private class SliderFieldLink extends KeyAdapter implements ChangeListener, FocusListener {
    private JSlider slider;
    private JTextField textField;
    SliderFieldLink(JSlider slider, JTextField textField) {
      this.slider = slider;
      this.textField = textField;
      this.slider.addChangeListener(this);
      this.textField.addKeyListener(this);
      this.textField.addFocusListener(this);
      // Shows the slider's initial value so both controls start out matching.
      this.textField.setText(String.valueOf(slider.getValue()));
    }
    public void stateChanged(ChangeEvent evt) {
      int value = slider.getValue();
      textField.setText(String.valueOf(value));
      // The margin field is updated before listeners are told, so they read the new value.
      valueUpdated(slider, value);
      valueUpdated();
    }
    public void keyReleased(KeyEvent evt) {
      int value = 0;
      try {
        // Text that doesn't parse as an integer is ignored, and the slider and margins keep their
        // previous values.
        value = Integer.parseInt(textField.getText().trim());
        slider.setValue(value);
        valueUpdated(slider, value);
        valueUpdated();
      } catch (Exception e) {}
    }
    public void focusGained(FocusEvent evt) { }
    /**
     * Commits typed text when focus leaves; the null event is fine because keyReleased never reads
     * it.
     */
    public void focusLost(FocusEvent evt) { keyReleased(null); }
  }
  
  
  /**
   * Returns a string representation of this Renderer
   */
  public String toString() {
    // Shows the check's configured name, or "???" if none is set.
    return prefs.getCheckSetting(checkType,"print.config_name", "???");
  }

  public boolean equals(Object o) {
    if (o==null) {
      return false;
    }
    // Only an object of exactly the same concrete class can be equal.
    if (!o.getClass().equals(getClass())) {
      return false;
    }
    // Renderers of the same class are equal when they share a check index.
    return ((CheckRenderer)o).getCheckIndex()==checkType;
  }

}
