/*
 * Splits each check slot into a left stub and a right check body, places transaction text in both,
 * and lets the user tune that layout. refreshProperties loads every position, the stub width, the
 * memo and address flags and the checks-per-page count from the preferences for this checkType,
 * and saveSettings writes them back. initConfigComponent builds a combo box, two check boxes and a
 * slider per position, and their listeners and valueUpdated copy each new value into the matching
 * field. printCheckOnPage reads those fields directly, so a change shows on the next render
 * without reloading preferences.
 */
package com.pelnovia.apps.md.view.gui.checks;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;

/**
 * A CheckRenderer that defines a layout with a "stub" section on the left
 * side of the page, containing a summary of the payee, date, amount, memo,
 * category and account fields.
 */
public class StubCheckRenderer extends CheckRenderer {
  
  /**
   * Number of equal-height slots the page is cut into. printCheckOnPage divides the page height by
   * it, so it must be above zero; the combo box offers 1 to 6.
   */
  private int checksPerPage; 
  private boolean printMemo;
  private boolean printAddress;

  /**
   * Positions on the check body. Each X is in two-hundredths of the check width and each Y in
   * hundredths of the check height, because printCheckOnPage divides them by 200.0 and 100.0.
   */
  private int dateLocX;
  private int dateLocY;
  private int payeeLocX;
  private int payeeLocY;
  private int memoLocX;
  private int memoLocY;
  private int addrLocX;
  private int addrLocY;
  private int amountNumLocX;
  private int amountNumLocY;
  private int amountTextLocX;
  private int amountTextLocY;      

  /**
   * Same units as the check-body positions, but scaled against the stub's width and the slot
   * height.
   */
  private int stubDateLocX;
  private int stubDateLocY;
  private int stubPayeeLocX;
  private int stubPayeeLocY;
  private int stubAmtLocX;
  private int stubAmtLocY;
  private int stubMemoLocX;
  private int stubMemoLocY;
  private int stubCatLocX;
  private int stubCatLocY;
  private int stubAcctLocX;
  private int stubAcctLocY;
  /**
   * Stub width as a percentage of the page width; the rest of the width goes to the check body.
   */
  private int stubSize;
  
    /**
     * Kept so valueUpdated can tell by reference which slider changed and which field it drives.
     */
    private JSlider dateLocXSlider;      
  private JSlider dateLocYSlider;
  private JSlider payeeLocXSlider;
  private JSlider payeeLocYSlider;
  private JSlider memoLocXSlider;
  private JSlider memoLocYSlider;
  private JSlider addrLocXSlider;
  private JSlider addrLocYSlider;
  private JSlider amountNumLocXSlider;
  private JSlider amountNumLocYSlider;
  private JSlider amountTextLocXSlider;
  private JSlider amountTextLocYSlider;   
  
  private JSlider stubDateLocXSlider;
  private JSlider stubDateLocYSlider;
  private JSlider stubPayeeLocXSlider;
  private JSlider stubPayeeLocYSlider;
  private JSlider stubAmtLocXSlider;
  private JSlider stubAmtLocYSlider;
  private JSlider stubMemoLocXSlider;
  private JSlider stubMemoLocYSlider;
  private JSlider stubCatLocXSlider;
  private JSlider stubCatLocYSlider;
  private JSlider stubAcctLocXSlider;
  private JSlider stubAcctLocYSlider;
  private JSlider stubSizeSlider;
  
  /**
   * Holds the checks-per-page choices as the strings "1" to "6".
   */
  private JComboBox numChecksChoice;
  
  public StubCheckRenderer(PelnoviaGUI mdGUI, CurrencyType currType, int checkType) {
    super(mdGUI, currType, checkType);
  }
  
  /** Returns the configured number of checks per page */
  public int getMaxChecksPerPage() { return checksPerPage; }
  
  /**
   * Reloads every layout value for this checkType, using the literal defaults for unset keys. The
   * base settings load first, so the bottom margin read next replaces whatever value the
   * superclass set.
   */
  protected void refreshProperties() {
    super.refreshProperties();
    bottomMargin = prefs.getCheckIntSetting(checkType, "print.bottom-margin", 226);
    
    dateLocX = prefs.getCheckIntSetting(checkType, "print.dateloc.x", 159);
    dateLocY = prefs.getCheckIntSetting(checkType, "print.dateloc.y", 33);
    payeeLocX = prefs.getCheckIntSetting(checkType, "print.payeeloc.x", 17);
    payeeLocY = prefs.getCheckIntSetting(checkType, "print.payeeloc.y", 39);
    memoLocX = prefs.getCheckIntSetting(checkType, "print.memoloc.x", 11);
    memoLocY = prefs.getCheckIntSetting(checkType, "print.memoloc.y", 87);
    addrLocX = prefs.getCheckIntSetting(checkType, "print.addrloc.x", 35);
    addrLocY = prefs.getCheckIntSetting(checkType, "print.addrloc.y", 72);
    amountNumLocX = prefs.getCheckIntSetting(checkType, "print.amountnumloc.x", 155);
    amountNumLocY = prefs.getCheckIntSetting(checkType, "print.amountnumloc.y", 40);
    amountTextLocX = prefs.getCheckIntSetting(checkType, "print.amounttextloc.x", 9);
    amountTextLocY = prefs.getCheckIntSetting(checkType, "print.amounttextloc.y", 46);      
    
    // Unless the preferences say otherwise, the memo is printed and the address is not.
    printMemo = prefs.getCheckBoolSetting(checkType, "print.show_memo", true);
    printAddress = prefs.getCheckBoolSetting(checkType, "print.show_address", false);
    
    // The default of 3 gives each check a third of the page height.
    checksPerPage = prefs.getCheckIntSetting(checkType, "print.checks_per_page", 3);
    
    stubDateLocX = prefs.getCheckIntSetting(checkType, "print.stub_date_x", 24);
    stubDateLocY = prefs.getCheckIntSetting(checkType, "print.stub_date_y", 31);
    stubPayeeLocX = prefs.getCheckIntSetting(checkType, "print.stub_payee_x", 36);
    stubPayeeLocY = prefs.getCheckIntSetting(checkType, "print.stub_payee_y", 45);
    stubAmtLocX = prefs.getCheckIntSetting(checkType, "print.stub_amt_x", 60);
    stubAmtLocY = prefs.getCheckIntSetting(checkType, "print.stub_amt_y", 62);
    stubMemoLocX = prefs.getCheckIntSetting(checkType, "print.stub_memo_x", 24);
    stubMemoLocY = prefs.getCheckIntSetting(checkType, "print.stub_memo_y", 73);
    stubCatLocX = prefs.getCheckIntSetting(checkType, "print.stub_cat_x", 24);
    stubCatLocY = prefs.getCheckIntSetting(checkType, "print.stub_cat_y", 83);
    stubAcctLocX = prefs.getCheckIntSetting(checkType, "print.stub_acct_x", 24);
    stubAcctLocY = prefs.getCheckIntSetting(checkType, "print.stub_acct_y", 93);
    // The default of 30 gives the stub 30 percent of the page width.
    stubSize = prefs.getCheckIntSetting(checkType, "print.stub_size", 30);
    
  }
  
  /**
   * Stores each position, flag, count and stub size under the same key refreshProperties reads it
   * from, so a later refresh restores this layout. If printCheckOnPage has already raised a zero
   * stub size, the value saved here is 1.
   */
  public void saveSettings() {
    super.saveSettings();
    prefs.setCheckSetting(checkType, "print.dateloc.x", dateLocX);
    prefs.setCheckSetting(checkType, "print.dateloc.y", dateLocY);
    prefs.setCheckSetting(checkType, "print.memoloc.x", memoLocX);
    prefs.setCheckSetting(checkType, "print.memoloc.y", memoLocY);
    prefs.setCheckSetting(checkType, "print.addrloc.x", addrLocX);
    prefs.setCheckSetting(checkType, "print.addrloc.y", addrLocY);
    prefs.setCheckSetting(checkType, "print.payeeloc.x", payeeLocX);
    prefs.setCheckSetting(checkType, "print.payeeloc.y", payeeLocY);
    prefs.setCheckSetting(checkType, "print.amountnumloc.x", amountNumLocX);
    prefs.setCheckSetting(checkType, "print.amountnumloc.y", amountNumLocY);
    prefs.setCheckSetting(checkType, "print.amounttextloc.x", amountTextLocX);
    prefs.setCheckSetting(checkType, "print.amounttextloc.y", amountTextLocY);  

    prefs.setCheckSetting(checkType, "print.show_memo", printMemo);
    prefs.setCheckSetting(checkType, "print.show_address", printAddress);
    
    prefs.setCheckSetting(checkType, "print.checks_per_page", checksPerPage);
    
    prefs.setCheckSetting(checkType, "print.stub_date_x", stubDateLocX);
    prefs.setCheckSetting(checkType, "print.stub_date_y", stubDateLocY);
    prefs.setCheckSetting(checkType, "print.stub_payee_x", stubPayeeLocX);
    prefs.setCheckSetting(checkType, "print.stub_payee_y", stubPayeeLocY);
    prefs.setCheckSetting(checkType, "print.stub_amt_x", stubAmtLocX);
    prefs.setCheckSetting(checkType, "print.stub_amt_y", stubAmtLocY);
    prefs.setCheckSetting(checkType, "print.stub_memo_x", stubMemoLocX);
    prefs.setCheckSetting(checkType, "print.stub_memo_y", stubMemoLocY);
    prefs.setCheckSetting(checkType, "print.stub_cat_x", stubCatLocX);
    prefs.setCheckSetting(checkType, "print.stub_cat_y", stubCatLocY);
    prefs.setCheckSetting(checkType, "print.stub_acct_x", stubAcctLocX);
    prefs.setCheckSetting(checkType, "print.stub_acct_y", stubAcctLocY);
    prefs.setCheckSetting(checkType, "print.stub_size", stubSize);
  }
  
  /**
   * Renders a single check on the graphics provided. This method can be used to render
   * one or more checks on a single page.
   * @param g The graphics object
   * @param fm The font metrics to use with the above graphics
   * @param txnToPrint The transaction that is being rendered as a check
   * @param page The bounds of the "paper" on which this check will be rendered
   * @param checkSlot The number of the check representing the vertical slot on which the check will be rendered
   * (0-based, 0 - n-1)
   * @param drawGrid True iff the outline of the check and a grid should be drawn
   * @param previewMode True iff the check is being printed on screen; the
   * stub and check areas then get a white background
   */
  public void printCheckOnPage(Graphics g,
                                FontMetrics fm,
                                AbstractTxn txnToPrint,
                                Rectangle page,
                                int checkSlot,
                                boolean drawGrid, boolean previewMode) {
    // The account supplies the currency used for both the stub and the check-body amounts.
    Account acct = txnToPrint.getAccount();
    CurrencyType      currency = acct.getCurrencyType();
    
    // Example: a page 792 high with 3 checks per page gives slots 264 high, so slot 1 starts at
    // page.y + 264. Integer division leaves any remainder unused at the page bottom.
    int checkHeight = page.height / checksPerPage;
    int totalWidth = page.width;
    // The slider allows 0, so a zero stub size is raised to 1 in the field itself. The stub
    // therefore keeps about one percent of the width, and the raised value persists.
    if (stubSize == 0)
      stubSize = 1;
    
    // Example: a width of 600 with stubSize 30 gives a 180-wide stub and a 420-wide check body,
    // both as high as the slot.
    int stubWidth = (int) Math.round( (stubSize/100.0) * totalWidth);
    int checkWidth = totalWidth - stubWidth;
    int xOffset = page.x;
    int yOffset = page.y + checkHeight * checkSlot;

    // ************************************************************************
    // we always print the stub.
    // ************************************************************************
    g.setClip(page.x, yOffset, totalWidth, checkHeight);
    // Both areas are filled white before any grid or text is drawn, so in preview everything later
    // sits on white.
    if (previewMode) {
      // white backgrounds
      g.setColor(Color.white);
      g.fillRect(xOffset, yOffset, stubWidth, checkHeight);
      g.setColor(Color.white);
      g.fillRect(xOffset + stubWidth, yOffset, checkWidth, checkHeight);
    }


    // ************************************************************************
    // draw and/or fill in left stub
    // ************************************************************************
    g.setClip(xOffset, yOffset, stubWidth, checkHeight);
    
    // The stub is clipped, so grid lines and text running past its edge cannot reach the check
    // body. Example: a stub 180 wide gets a vertical line every 9 pixels, one per 10 units of the
    // 0 to 200 X scale. A slot 264 high gets a horizontal line every 26 pixels. The lines at 0 are
    // skipped because the frame draws that edge.
    if (drawGrid) {
      g.setColor(Color.lightGray);
      // Math.max keeps the step at least 1, so in a stub narrower than 20 pixels the loop still
      // advances and ends.
      for (int xCoord=0; xCoord<stubWidth; xCoord+=Math.max(1,((10*stubWidth)/200))) {
        if (xCoord>0)
          g.drawLine(xOffset+xCoord, yOffset, xOffset+xCoord, yOffset+checkHeight);
      }
      for (int yCoord=0; yCoord<checkHeight; yCoord+=Math.max(1,((10*checkHeight)/100))) {
        if (yCoord>0)
          g.drawLine(xOffset, yOffset+yCoord, xOffset+stubWidth, yOffset+yCoord);
      }
      g.setColor(Color.black);
      
      // frame
      g.drawRect(xOffset,yOffset,stubWidth,checkHeight);
    }

    // now draw text
    g.setColor(Color.black);
        
    // stub payee
    printField(String.valueOf(txnToPrint.getDescription()), g, xOffset, yOffset, stubWidth, checkHeight,
               stubPayeeLocX/200.0, stubPayeeLocY/100.0);
    
    // stub date    
    printField(prefs.getShortDateFormatter().format(txnToPrint.getDateInt()), g, xOffset, yOffset, stubWidth, checkHeight,
               stubDateLocX/200.0, stubDateLocY/100.0);
    
    // stub amount
    if (txnToPrint.getValue() != 0) {
      // Only a nonzero amount is printed, using its absolute value, so a negative transaction
      // shows the same text as a positive one.
      String tmp;
      // Euro amounts get a "euro " prefix, with a comma passed to formatSemiFancy as the
      // separator. Every other currency gets "**" and the inherited dec character.
      if ("EUR".equals(currency.getIDString())) {
        tmp = "euro " + currency.formatSemiFancy(Math.abs(txnToPrint.getValue()), ',');
      } else {      
        tmp = "**" + currency.formatSemiFancy(Math.abs(txnToPrint.getValue()), dec);
      }
      printField(tmp, g, xOffset, yOffset, stubWidth, checkHeight,
                 stubAmtLocX/200.0, stubAmtLocY/100.0);
    }
    
    // stub memo
    if (printMemo) {
      // The memo comes from getParentTxn() and is printed only for ParentTxn instances. For any
      // other transaction type the stub memo stays blank even when printMemo is on.
      if ((txnToPrint instanceof ParentTxn)) {
        printField(txnToPrint.getParentTxn().getMemo(), g, xOffset, yOffset, stubWidth, checkHeight,
                   stubMemoLocX/200.0, stubMemoLocY/100.0);
      }
    }
    
    // stub category    
    String catStr;
    // With an account, the category is the full name of the account of getOtherTxn(0), or blank
    // when there is no other transaction. Without an account it is the localized "category" label.
    if (acct==null) {
      catStr = mdGUI.getStr("category");
    } else {
      Account othrAcct = null;
      // Only index 0 is read, so when there are several other transactions only the first one's
      // account is shown.
      if (txnToPrint.getOtherTxnCount()>0) {
        othrAcct = txnToPrint.getOtherTxn(0).getAccount();
      }
      if (othrAcct==null) {
        catStr = "";
      } else {
        catStr = othrAcct.getFullAccountName();
      }
    }
    printField(catStr, g, xOffset, yOffset, stubWidth, checkHeight,
               stubCatLocX/200.0, stubCatLocY/100.0);
    
    // stub account    
    String acctStr;
    // The account text follows the same pattern: the check's own full account name, or the
    // localized "account" label when there is no account.
    if (acct==null) {
      acctStr = mdGUI.getStr("account");
    } else {
      acctStr = acct.getFullAccountName();
    }
    printField(acctStr, g, xOffset, yOffset, stubWidth, checkHeight,
               stubAcctLocX/200.0, stubAcctLocY/100.0);    
    
    // ************************************************************************
    // draw and/or fill in right side
    // ************************************************************************    
    xOffset += stubWidth;
    // xOffset has just moved right by stubWidth, so this clip and all drawing below work inside
    // the check body. Positions here are scaled against checkWidth, not the stub width.
    g.setClip(xOffset, yOffset, checkWidth, checkHeight);
    
    if (drawGrid) {
      g.setColor(Color.lightGray);
      // Same grid rule as on the stub, scaled to the check body: a body 420 wide and 264 high gets
      // steps of 21 and 26.
      for (int xCoord=0; xCoord<checkWidth; xCoord+=Math.max(1,((10*checkWidth)/200))) {
        if (xCoord>0)
          g.drawLine(xOffset+xCoord, yOffset, xOffset+xCoord, yOffset+checkHeight);
      }
      for (int yCoord=0; yCoord<checkHeight; yCoord+=Math.max(1,((10*checkHeight)/100))) {
        if (yCoord>0)
          g.drawLine(xOffset, yOffset+yCoord, xOffset+checkWidth, yOffset+yCoord);
      }
      g.setColor(Color.black);
      
      // frame
      g.drawRect(xOffset,yOffset,checkWidth,checkHeight);
    }
    

    // ************************************************************************
    // populate the check
    // ************************************************************************
    g.setColor(Color.black);
    
    // payee
    printField(String.valueOf(txnToPrint.getDescription()), g, xOffset, yOffset, checkWidth, checkHeight,
               payeeLocX/200.0, payeeLocY/100.0);
    
    // date    
    printField(prefs.getShortDateFormatter().format(txnToPrint.getDateInt()), g, xOffset, yOffset, checkWidth, checkHeight,
               dateLocX/200.0, dateLocY/100.0);
    
    // amount in words and in numbers
    if (txnToPrint.getValue() != 0) {
      // On the check body the amount is printed twice: in words via convertNumberToText, and in
      // figures with the same prefix rule as on the stub.
      printField(mdGUI.getResources().convertNumberToText(Math.abs(txnToPrint.getValue()), currency), g, xOffset, yOffset, checkWidth, checkHeight,
                 amountTextLocX/200.0, amountTextLocY/100.0);
      String tmp;
      if ("EUR".equals(currency.getIDString())) {
        tmp = "euro " + currency.formatSemiFancy(Math.abs(txnToPrint.getValue()), ',');
      } else {      
        tmp = "**" + currency.formatSemiFancy(Math.abs(txnToPrint.getValue()), dec);
      }
      printField(tmp, g, xOffset, yOffset, checkWidth, checkHeight,
                 amountNumLocX/200.0, amountNumLocY/100.0);
    }
    
    // memo
    if (printMemo) {
      // Same memo rule as on the stub, but placed with the check-body memo position.
      if ((txnToPrint instanceof ParentTxn)) {
        printField(txnToPrint.getParentTxn().getMemo(), g, xOffset, yOffset, checkWidth, checkHeight,
                   memoLocX/200.0, memoLocY/100.0);
      }
    }

    // address
    if (printAddress) {
      // The address also needs a ParentTxn and its own flag, and it is drawn with printAddress
      // instead of printField.
      if ((txnToPrint instanceof ParentTxn)) {
        printAddress(txnToPrint.getParentTxn().getAddress(), g, xOffset, yOffset, checkWidth, checkHeight,
                     addrLocX/200.0, addrLocY/100.0);
      }
    }
    
  }

  /**
   * This class's own rows go in first, then the base controls via super.initConfigComponent, then
   * one slider per position. Each row added here uses currentY and post-increments it, so the
   * controls stack in grid rows in that order.
   */
  public void initConfigComponent() {
    // add own components
    numChecksChoice = new JComboBox();
    // Only 1 to 6 are offered, so a stored count outside that range matches no item and
    // setSelectedItem on the next line has nothing to select.
    for(int i = 1; i <= 6; i++) {
      numChecksChoice.addItem(String.valueOf(i));
    }
    numChecksChoice.setSelectedItem(String.valueOf(checksPerPage));
    numChecksChoice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        try {
          // The selected item is one of the strings added above and is parsed back to an int.
          // valueUpdated() is then called, as it is for the other controls.
          checksPerPage = Integer.parseInt(String.valueOf(numChecksChoice.getSelectedItem()));
          valueUpdated();
        } catch (Exception e) {
          
        }
      }
      
    });
    configComponent.add(new JLabel(mdGUI.getStr("printadj_num_checks") + " ", SwingConstants.RIGHT),
                        AwtUtil.getConstraints(1, currentY, 0f, 0f, 1, 1, true, true));
    configComponent.add(numChecksChoice,
                        AwtUtil.getConstraints(2, currentY++, 1f, 0f, 1, 1, true, true, GridBagConstraints.WEST));


    String tmp = mdGUI.getStr("printadj_showmemo");
    JCheckBox showMemoCheckBox = new JCheckBox(tmp, printMemo);
    configComponent.add(showMemoCheckBox,
                        AwtUtil.getConstraints(2, currentY++, 1f, 0f, 2, 1, true, true));
    showMemoCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        System.err.println(" print memo updated: " + printMemo);
        // The new state is read from the event source; the line before prints the previous value
        // to standard error.
        printMemo = ((JCheckBox)evt.getSource()).isSelected();
        valueUpdated();
      }
    });

    tmp = mdGUI.getStr("printadj_showaddress");
    JCheckBox showAddrCheckBox = new JCheckBox(tmp, printAddress);
    configComponent.add(showAddrCheckBox,
                        AwtUtil.getConstraints(2, currentY++, 1f, 0f, 2, 1, true, true));
    
    // add the base sliders and then ours
    super.initConfigComponent();
      
    // Each slider starts at its field's current value, and its changes arrive in
    // valueUpdated(JComponent, int), matched by reference. The 0 to 200 range spans the full X
    // scale; for Y fields, 100 is the bottom edge of the area.
    dateLocXSlider = addSlider(0, 200, 10, "printadj_datelocX", dateLocX);
    dateLocYSlider = addSlider(0, 200, 10, "printadj_datelocY", dateLocY);
    payeeLocXSlider = addSlider(0, 200, 10, "printadj_payeelocX", payeeLocX);
    payeeLocYSlider = addSlider(0, 200, 10, "printadj_payeelocY", payeeLocY);
    memoLocXSlider = addSlider(0, 200, 10, "printadj_memolocX", memoLocX);
    memoLocYSlider = addSlider(0, 200, 10, "printadj_memolocY", memoLocY);
    addrLocXSlider = addSlider(0, 200, 10, "printadj_v_p_a_X", addrLocX);
    addrLocYSlider = addSlider(0, 200, 10, "printadj_v_p_a_Y", addrLocY);
    amountNumLocXSlider = addSlider(0, 200, 10, "printadj_amtnumlocX", amountNumLocX);
    amountNumLocYSlider = addSlider(0, 200, 10, "printadj_amtnumlocY", amountNumLocY);
    amountTextLocXSlider = addSlider(0, 200, 10, "printadj_amttextlocX", amountTextLocX);
    amountTextLocYSlider = addSlider(0, 200, 10, "printadj_amttextlocY", amountTextLocY);  
    
    stubDateLocXSlider = addSlider(0, 200, 10, "printadj_stub_date_x", stubDateLocX);
    stubDateLocYSlider = addSlider(0, 200, 10, "printadj_stub_date_y", stubDateLocY);
    stubPayeeLocXSlider = addSlider(0, 200, 10, "printadj_stub_payee_x", stubPayeeLocX);
    stubPayeeLocYSlider = addSlider(0, 200, 10, "printadj_stub_payee_y", stubPayeeLocY);
    stubAmtLocXSlider = addSlider(0, 200, 10, "printadj_stub_amt_x", stubAmtLocX);
    stubAmtLocYSlider = addSlider(0, 200, 10, "printadj_stub_amt_y", stubAmtLocY);
    stubMemoLocXSlider = addSlider(0, 200, 10, "printadj_stub_memo_x", stubMemoLocX);
    stubMemoLocYSlider = addSlider(0, 200, 10, "printadj_stub_memo_y", stubMemoLocY);
    stubCatLocXSlider = addSlider(0, 200, 10, "printadj_stub_cat_x", stubCatLocX);
    stubCatLocYSlider = addSlider(0, 200, 10, "printadj_stub_cat_y", stubCatLocY);
    stubAcctLocXSlider = addSlider(0, 200, 10, "printadj_stub_acct_x", stubAcctLocX);
    stubAcctLocYSlider = addSlider(0, 200, 10, "printadj_stub_acct_y", stubAcctLocY);
    // The stub-size slider runs 0 to 100, a percentage of page width. Its 0 end is why
    // printCheckOnPage raises a zero size to 1.
    stubSizeSlider = addSlider(0, 100, 10, "printadj_stub_size", stubSize);  
    
    // The address box is attached last but works like the memo box: it stores its new state in
    // printAddress and calls valueUpdated().
    showAddrCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        printAddress = ((JCheckBox)evt.getSource()).isSelected();
        valueUpdated();
      }
      
    });
    
  }
  
  /**
   * Compares comp with each stored slider reference and copies value into the matching field. Any
   * other component goes to the superclass, so the base sliders keep working. A new value takes
   * effect on the next printCheckOnPage call.
   */
  protected void valueUpdated(JComponent comp, int value) {
    if (comp==dateLocXSlider) dateLocX = value;
    else if (comp==dateLocYSlider) dateLocY = value;
    else if (comp==payeeLocXSlider) payeeLocX = value;
    else if (comp==payeeLocYSlider) payeeLocY = value;
    else if (comp==memoLocXSlider) memoLocX = value;
    else if (comp==memoLocYSlider) memoLocY = value;
    else if (comp==addrLocXSlider) addrLocX = value;
    else if (comp==addrLocYSlider) addrLocY = value;
    else if (comp==amountNumLocXSlider) amountNumLocX = value;
    else if (comp==amountNumLocYSlider) amountNumLocY = value;
    else if (comp==amountTextLocXSlider) amountTextLocX = value;
    else if (comp==amountTextLocYSlider) amountTextLocY = value;
    
    else if (comp==stubDateLocXSlider) stubDateLocX = value;
    else if (comp==stubDateLocYSlider) stubDateLocY = value;
    else if (comp==stubPayeeLocXSlider) stubPayeeLocX = value;
    else if (comp==stubPayeeLocYSlider) stubPayeeLocY = value;
    else if (comp==stubAmtLocXSlider) stubAmtLocX = value;
    else if (comp==stubAmtLocYSlider) stubAmtLocY = value;
    else if (comp==stubMemoLocXSlider) stubMemoLocX = value;
    else if (comp==stubMemoLocYSlider) stubMemoLocY = value;
    else if (comp==stubCatLocXSlider) stubCatLocX = value;
    else if (comp==stubCatLocYSlider) stubCatLocY = value;
    else if (comp==stubAcctLocXSlider) stubAcctLocX = value;
    else if (comp==stubAcctLocYSlider) stubAcctLocY = value;
    else if (comp==stubSizeSlider) stubSize = value;
    
    else super.valueUpdated(comp, value);
  }  
  
}
