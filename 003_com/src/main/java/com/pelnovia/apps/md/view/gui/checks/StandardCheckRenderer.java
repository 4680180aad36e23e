/*
 * Draws a check as one horizontal band of a page, placing the payee, date, amounts, memo and
 * address at positions that can be adjusted. refreshProperties loads the positions, flags and
 * checks-per-page count from the preferences for this check type, and saveSettings writes the same
 * keys back. initConfigComponent builds the controls; the combo box and check boxes update their
 * fields directly, while each slider change reaches valueUpdated, which stores the value in the
 * matching field. printCheckOnPage splits the page height by checksPerPage and converts each
 * stored position to a fraction of the band.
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

public class StandardCheckRenderer extends CheckRenderer
{
  // number of checks on a page
  private int checksPerPage;

  /**
   * Set from the preferences and from the config check boxes; printCheckOnPage reads them only for
   * ParentTxn transactions.
   */
  private boolean printMemo;
  private boolean printAddress;

  // locations of items on check (x in 1/200ths of the check width, y in 1/100ths of the check height)
  private int dateLocX, dateLocY;
  private int payeeLocX, payeeLocY;
  private int memoLocX, memoLocY;
  private int addrLocX, addrLocY;
  private int amountNumLocX, amountNumLocY;
  private int amountTextLocX, amountTextLocY;

  // widgets which are used to reposition things
  private JSlider dateLocXSlider, dateLocYSlider;
  private JSlider payeeLocXSlider, payeeLocYSlider;
  private JSlider memoLocXSlider, memoLocYSlider;
  private JSlider addrLocXSlider, addrLocYSlider;
  private JSlider amountNumLocXSlider, amountNumLocYSlider;
  private JSlider amountTextLocXSlider, amountTextLocYSlider;

  /**
   * Offers 1 to 6 checks per page.
   */
  private JComboBox numChecksChoice;

  public StandardCheckRenderer(PelnoviaGUI mdGUI, CurrencyType currType, int checkType)
  {
    super(mdGUI, currType, checkType);
  }

  public int getMaxChecksPerPage()
  {
    // Returns the count that refreshProperties last loaded (default 3) or that the combo box last
    // set.
    return checksPerPage;
  }

  protected void refreshProperties()
  {
    super.refreshProperties();

    // Defaults apply when no setting is stored; e.g. date x 165 becomes 165/200 = 0.825 of the
    // check width and y 28 becomes 0.28 of its height.
    dateLocX = prefs.getCheckIntSetting(checkType, "print.dateloc.x", 165);
    dateLocY = prefs.getCheckIntSetting(checkType, "print.dateloc.y", 28);
    payeeLocX = prefs.getCheckIntSetting(checkType, "print.payeeloc.x", 25);
    payeeLocY = prefs.getCheckIntSetting(checkType, "print.payeeloc.y", 42);
    memoLocX = prefs.getCheckIntSetting(checkType, "print.memoloc.x", 25);
    memoLocY = prefs.getCheckIntSetting(checkType, "print.memoloc.y", 83);
    addrLocX = prefs.getCheckIntSetting(checkType, "print.addrloc.x", 35);
    addrLocY = prefs.getCheckIntSetting(checkType, "print.addrloc.y", 72);
    amountNumLocX = prefs.getCheckIntSetting(checkType, "print.amountnumloc.x", 165);
    amountNumLocY = prefs.getCheckIntSetting(checkType, "print.amountnumloc.y", 42);
    amountTextLocX = prefs.getCheckIntSetting(checkType, "print.amounttextloc.x", 10);
    amountTextLocY = prefs.getCheckIntSetting(checkType, "print.amounttextloc.y", 51);

    printMemo = prefs.getCheckBoolSetting(checkType, "print.show_memo", true);
    printAddress = prefs.getCheckBoolSetting(checkType, "print.show_address", true);
    checksPerPage = prefs.getCheckIntSetting(checkType, "print.checks_per_page", 3);
  }

  public void saveSettings()
  {
    super.saveSettings();

    // Uses the same keys as refreshProperties, so a save followed by a refresh restores the
    // values.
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
  }

  public void printCheckOnPage(Graphics g, FontMetrics fm, AbstractTxn txnToPrint, Rectangle page, int checkSlot, boolean drawGrid, boolean previewMode)
  {
    // Get the currency from the account
    Account acct = txnToPrint.getAccount();
    CurrencyType currency = acct.getCurrencyType();
    
    // Get the check's overall bounds
    int checkHeight = page.height / checksPerPage;
    int checkWidth = page.width;
    int xOffset = page.x;
    int yOffset = page.y + checkHeight * checkSlot;

    // Bound the printing to that area
    g.setClip(page.x, yOffset, checkWidth, checkHeight);
        
    // In preview mode the band is filled white first so the check shows on a white background.
    if (previewMode) {
      g.setColor(Color.white);
      g.fillRect(xOffset, yOffset, checkWidth, checkHeight);
    }
        
   // draw grid lines if desired, so you can see where you're at
    if (drawGrid) {
      g.setColor(Color.lightGray);
      // The x step is a twentieth of the width and the y step a tenth of the height, 10 units in
      // each scale; Math.max keeps the step at least 1 so very small bands do not loop forever.
      for (int xCoord = 0; xCoord < checkWidth; xCoord += Math.max(1, (10*checkWidth/200))) {
        // The line at 0 is skipped because the border rectangle drawn below covers that edge.
        if (xCoord > 0)
          g.drawLine(xOffset+xCoord, yOffset, xOffset+xCoord, yOffset+checkHeight);
      }
      for (int yCoord = 0; yCoord < checkHeight; yCoord += Math.max(1, (10*checkHeight/100))) {
        if (yCoord > 0)
          g.drawLine(xOffset, yOffset+yCoord, xOffset+checkWidth, yOffset+yCoord);
      }
      g.setColor(Color.black);
      g.drawRect(xOffset, yOffset, checkWidth, checkHeight);
    }
        
    // print the payee line
    g.setColor(Color.black);
    // String.valueOf turns a null description into the text "null".
    printField(String.valueOf (txnToPrint.getDescription()), g, xOffset, yOffset, checkWidth, checkHeight, payeeLocX / 200.0, payeeLocY / 100.0);

    // print the date line
    printField(prefs.getShortDateFormatter().format(txnToPrint.getDateInt()), g, xOffset, yOffset, checkWidth, checkHeight, dateLocX / 200.0, dateLocY / 100.0);

    // print the amount as text
    if (txnToPrint.getValue() != 0) {
      // The absolute value is used, so a negative amount prints the same as a positive one; a zero
      // amount prints no amount text.
      String tmpNumTxt = mdGUI.getResources().convertNumberToText(Math.abs(txnToPrint.getValue()), currency);
      if (tmpNumTxt != null && tmpNumTxt.trim().length() != 0) {
        // Only non-blank text gets the asterisks, e.g. "Ten" becomes "****  Ten  ****"; null or
        // blank text is passed on unchanged.
        tmpNumTxt = "****  " + tmpNumTxt + "  ****";
      }
      printField(tmpNumTxt, g, xOffset,  yOffset, checkWidth, checkHeight, amountTextLocX / 200.0, amountTextLocY / 100.0);
    }

    // print the amount in numbers
    if (txnToPrint.getValue() != 0) {
      String tmp;
      // Euro amounts get a "euro " prefix and a comma as decimal separator; other currencies get a
      // "**" prefix and the inherited dec separator.
      if ("EUR".equals(currency.getIDString())) {
        tmp = "euro " + currency.formatSemiFancy(Math.abs(txnToPrint.getValue()), ',');
      } else {
        tmp = "**" + currency.formatSemiFancy(Math.abs(txnToPrint.getValue()), dec);
      }
      printField(tmp, g, xOffset, yOffset, checkWidth, checkHeight, amountNumLocX / 200.0, amountNumLocY / 100.0);
    }

    // Memo and address come from the parent transaction and are drawn only when the item is a
    // ParentTxn.
    if (printMemo && txnToPrint instanceof ParentTxn)
      printField(txnToPrint.getParentTxn().getMemo(), g, xOffset, yOffset, checkWidth, checkHeight, memoLocX / 200.0, memoLocY / 100.0);

    if (printAddress && txnToPrint instanceof ParentTxn)
      printAddress(txnToPrint.getParentTxn().getAddress(), g, xOffset, yOffset, checkWidth, checkHeight, addrLocX / 200.0, addrLocY / 100.0);
  }

	/** initialize my own set of components */
  public void initConfigComponent()
  {
		// create and initialize myself
    numChecksChoice = new JComboBox();
    for (int i=1; i<=6; i++) {
      numChecksChoice.addItem(String.valueOf(i));
    }
		// Selects the current count so the combo box matches the loaded setting.
		numChecksChoice.setSelectedItem(String.valueOf(checksPerPage));
    numChecksChoice.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
      	try {
					// If parsing fails, the exception is ignored and checksPerPage keeps its old
					// value.
					checksPerPage = Integer.parseInt(String.valueOf(numChecksChoice.getSelectedItem()));
					valueUpdated();
      	} catch (Exception e) { }
      }
    });

    // checks per page // printmemo option
		configComponent.add(new JLabel(mdGUI.getStr("printadj_num_checks") + " ", JLabel.RIGHT),
			AwtUtil.getConstraints(1, currentY, 0, 0, 1, 1, true, true));
		// The label did not advance currentY, so the combo box shares its row; each later add
		// moves down one row.
		configComponent.add(numChecksChoice, 
			AwtUtil.getConstraints(2, currentY++, 1, 0, 1, 1, true, true, GridBagConstraints.WEST));
			
		JCheckBox showMemoCheckBox = new JCheckBox(mdGUI.getStr("printadj_showmemo"), printMemo);
		configComponent.add(showMemoCheckBox, 
			AwtUtil.getConstraints(2, currentY++, 1, 0, 2, 1, true, true));
    showMemoCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        // The flag follows the check box state and takes effect on the next render.
        printMemo = ((JCheckBox)evt.getSource()).isSelected();
        valueUpdated();
      }
    });
			
		JCheckBox showAddrCheckBox = new JCheckBox(mdGUI.getStr("printadj_showaddress"), printAddress);
		configComponent.add(showAddrCheckBox, 
			AwtUtil.getConstraints(2, currentY++, 1, 0,  2, 1, true, true));
    showAddrCheckBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        printAddress = ((JCheckBox)evt.getSource()).isSelected();
        valueUpdated();
      }
    });

		// let the superclass add its components
		super.initConfigComponent();

    // now add the entry elements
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
  }

  /**
   * Components are matched by identity; any slider not created here goes to the superclass.
   */
  protected void valueUpdated(JComponent comp, int value)
  {
    // store the value
    if (comp == dateLocXSlider) {
      dateLocX = value;
    } else if (comp == dateLocYSlider) {
      dateLocY = value;
    } else if (comp == payeeLocXSlider) {
      payeeLocX = value;
    } else if (comp == payeeLocYSlider) {
      payeeLocY = value;
    } else if (comp == memoLocXSlider) {
      memoLocX = value;
    } else if (comp == memoLocYSlider) {
      memoLocY = value;
    } else if (comp == addrLocXSlider) {
      addrLocX = value;
    } else if (comp == addrLocYSlider) {
      addrLocY = value;
    } else if (comp == amountNumLocXSlider) {
      amountNumLocX = value;
    } else if (comp == amountNumLocYSlider) {
      amountNumLocY = value;
    } else if (comp == amountTextLocXSlider) {
      amountTextLocX = value;
    } else if (comp == amountTextLocYSlider) {
      amountTextLocY = value;
    } else {
      super.valueUpdated(comp, value);
    }
  }
}
