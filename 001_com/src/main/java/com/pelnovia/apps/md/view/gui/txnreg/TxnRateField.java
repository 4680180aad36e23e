package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.JRateField;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * The register field for an exchange rate or a price between two currencies. The field shows the
 * user-format rate; getRawRate converts it to the raw rate between the two currencies.
 * In inverse mode the rate is shown from the second currency to the first, so the raw rate that
 * goes in through setRawRate (first to second) comes back inverted from getRawRate.
 */
public class TxnRateField implements TxnEditField {

  private PelnoviaGUI mdGUI;
  private JRateField rateField;
  private CurrencyType curr1 = null;
  private CurrencyType curr2 = null;
  /**
   * Changing the mode leaves the shown text as it is; it affects only later reads and writes of
   * the raw rate.
   */
  private boolean inverseMode = false;
  private String nullEntryLabel = null;

  public TxnRateField(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    rateField = new JRateField(mdGUI.getPreferences().getDecimalChar()) {
      public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The hint is drawn only while the field is empty and unfocused, with its baseline at the
        // bottom minus the descent.
        if (nullEntryLabel != null && !hasFocus() && getText().trim().length() <= 0) {
          g.setColor(TxnRateField.this.mdGUI.getColors().tertiaryTextFG);
          g.drawString(nullEntryLabel, 2, getHeight() - g.getFontMetrics().getDescent());
        }
      }
    };
    rateField.setDefaultValue(1.0);
  }

  public void setInverseMode(boolean inverse) {
    this.inverseMode = inverse;
  }

  public void setNullEntryLabel(String label) {
    this.nullEntryLabel = label;
    // Repainted so the hint shows at once.
    rateField.repaint();
  }

  public JRateField getRateField() {
    return rateField;
  }

  public boolean hasCurrencies(CurrencyType c1, CurrencyType c2) {
    // Compared by identity.
    return curr1 == c1 && curr2 == c2;
  }

  public void setCurrencies(CurrencyType c1, CurrencyType c2) {
    curr1 = c1;
    curr2 = c2;
  }

  /** The rate as shown, read from the text. */
  public double getUserRate() {
    return rateField.getValue();
  }

  public double parseUserRate() {
    return rateField.parseValue(rateField.getText());
  }

  public void setUserRate(double userRate) {
    rateField.setValue(userRate);
  }

  public void setUserRate(double userRate, CurrencyType c1, CurrencyType c2) {
    // The currencies are set before the value, so document listeners that call getRawRate see the
    // new pair.
    setCurrencies(c1, c2);
    setUserRate(userRate);
  }

  /** The raw rate for the rate shown (second to first currency in inverse mode). */
  public double getRawRate() {
    double userRate = getUserRate();
    // Without currencies the shown rate is returned as it is; RegPSplitTxnEditor relies on this
    // for its rate of 1.0 between equal currencies.
    if (curr1 == null || curr2 == null) return userRate;
    // CurrencyUtil.getRawRate(a, b, rate) takes and gives an a-per-b rate (getUserRate the other way round)
    return inverseMode ? CurrencyUtil.getRawRate(curr1, curr2, userRate)
                       : CurrencyUtil.getRawRate(curr2, curr1, userRate);
  }

  /** Shows the given raw rate from the first to the second currency. */
  public void setRawRate(double rawRate, CurrencyType c1, CurrencyType c2) {
    setCurrencies(c1, c2);
    // Example: 0.8 is shown as 1.25 in inverse mode.
    if (inverseMode) rawRate = 1.0 / rawRate;
    if (c1 == null || c2 == null) {
      setUserRate(rawRate);
    } else {
      setUserRate(inverseMode ? CurrencyUtil.getUserRate(c2, c1, rawRate)
                              : CurrencyUtil.getUserRate(c1, c2, rawRate));
    }
  }

  @Override
  public boolean hasEditFocus() {
    return rateField.hasFocus();
  }

  @Override
  public void setEnabled(boolean newVal) {
    rateField.setEnabled(newVal);
  }

  @Override
  public JComponent getComponent() {
    return rateField;
  }

  @Override
  public void configureForRegister(RegTxnEditor editor) {
    editor.applyEditorUI(rateField);
    rateField.setBackground(mdGUI.getColors().registerBG1);
    rateField.setForeground(mdGUI.getColors().registerTextFG);
  }

  @Override
  public void preferencesUpdated(PelnoviaGUI mdGUI) {
    // Uses the preferences passed in.
    rateField.setDecimalCharacter(mdGUI.getPreferences().getDecimalChar());
  }

}
