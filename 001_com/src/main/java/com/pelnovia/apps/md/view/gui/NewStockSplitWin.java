/*
 * Modal dialog that collects a stock split's date, its ratio as shares out for shares in, and the
 * new price. On OK the entered values are copied into the result fields and both share counts must
 * be positive; only then is cancelled cleared and the dialog closed. Callers check wasCancelled
 * and read the getters after the dialog returns.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class NewStockSplitWin
  extends SecondaryDialog
  implements OKButtonListener
{
  private JDateField        dateField;
  private JRateField        priceField;
  private JRateField        outField;
  private JRateField        inField;

  /**
   * Results keep these defaults (price and ratio 0, date today) until storeValues runs.
   */
  private double            priceResult = 0.0;
  private int               dateResult = DateUtil.getStrippedDateInt();
  private double            outResult = 0.0;
  private double            inResult = 0.0;
  /**
   * Starts true and is set false only after a successful OK.
   */
  private boolean           cancelled = true;
  private PelnoviaGUI     mdGUI;

  private char              dec;


  public NewStockSplitWin(PelnoviaGUI mdGUI, Component parent) {
    super(mdGUI, AwtUtil.getFrame(parent), mdGUI.getStr("sec_split"), true);
    this.mdGUI = mdGUI;

    UserPreferences prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();

    dateField = new JDateField(mdGUI.getMain().getPreferences().getShortDateFormatter());
    priceField = new JRateField(10, dec);
    outField = new JRateField(10, dec);
    // Both ratio fields start at 1, a 1-for-1 split.
    outField.setValue(1.0);
    inField = new JRateField(10, dec);
    inField.setValue(1.0);

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(15,15,15,15));

    p.add(new JLabel(mdGUI.getStr("txn_date")+":"),
          GridC.getc(0,0).label());
    p.add(dateField,
          GridC.getc(1,0).field().colspan(3));
    p.add(new JLabel(mdGUI.getStr("table_column_splitratio")+":"),
          GridC.getc(0,1).label());
    p.add(outField,
          GridC.getc(1,1).field());
    p.add(new JLabel(mdGUI.getStr("sec_split_for")),
          GridC.getc(2,1));
    p.add(inField,
          GridC.getc(3,1).field());
    p.add(new JLabel(mdGUI.getStr("sec_new_price")+":"),
          GridC.getc(0,2).label());
    p.add(priceField,
          GridC.getc(1,2).field().colspan(3));

    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
          GridC.getc(0,4).wx(1.0f).colspan(4).fillx().south());

    getContentPane().add(p);
    AwtUtil.setupWindow(this, parent);
    setEscapeKeyCancels(true);
  }


  public boolean wasCancelled() {
    return cancelled;
  }


  public int getDate() {
    return dateResult;
  }


  public double getPrice() {
    return priceResult;
  }


  public double getSharesIn() {
    return inResult;
  }


  public double getSharesOut() {
    return outResult;
  }


  /**
   * Copies all four values before validating, so after a rejection the results hold the rejected
   * input while the dialog stays open. The price is taken as entered.
   */
  private boolean storeValues() {
    dateResult = dateField.getDateInt();
    priceResult= priceField.getValue();
    outResult = outField.getValue();
    inResult = inField.getValue();

    if (inResult <= 0.0) {
      mdGUI.showErrorMessage(mdGUI.getStr("invalid_value")+": "+inResult);
      return false;
    }
    if (outResult <= 0.0) {
      mdGUI.showErrorMessage(mdGUI.getStr("invalid_value")+": "+outResult);
      return false;
    }
    return true;
  }


  public void buttonPressed(int buttonNum) {
    // ANSWER_OK is OK and ANSWER_CANCEL is Cancel; any other index is ignored.
    if (buttonNum == OKButtonPanel.ANSWER_OK) {
      // A failed validation leaves the dialog open so the user can correct the values.
      if (storeValues()) {
        cancelled = false;
        goAway();
      }
    } else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
      cancelled = true;
      goAway();
    }
  }

}
