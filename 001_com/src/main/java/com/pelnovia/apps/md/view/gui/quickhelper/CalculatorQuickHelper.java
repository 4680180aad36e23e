package com.pelnovia.apps.md.view.gui.quickhelper;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.HelperWindow;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * QuickHelper to display the results of a calculator formula.
 */
public class CalculatorQuickHelper implements QuickHelper {

  private PelnoviaGUI mdGUI;
  private UserPreferences prefs;

  /**
   * Upper bound on converted values listed, checked only at row ends, so up to 44 may be shown.
   */
  private static final int MAX_CURRENCIES = 42;

  private String helperText;
  private String calcResult;
  private MDAction copyAction;

  private JPanel helperPanel;
  private JPanel currenciesPanel;
  private JPanel calcPanel;
  private JLabel calcResultLabel = new JLabel(" ", SwingConstants.LEFT);

  private HelperWindow helperWindow;

  public CalculatorQuickHelper(PelnoviaGUI mdGUI, HelperWindow _helperWindow) {
    this.mdGUI = mdGUI;
    this.prefs = mdGUI.getPreferences();
    this.calcPanel = new JPanel(new GridBagLayout());

    helperPanel = new JPanel(new GridBagLayout());
    helperPanel.add(_helperWindow.getTitlePanel(mdGUI.getStr("tools_normal_calc")), GridC.getc(0, 0).fillboth());
    helperPanel.add(calcPanel, GridC.getc(0, 1).wx(1).fillx());

    // set up gui
    calcResultLabel = new JLabel(" ", SwingConstants.LEFT);

    currenciesPanel = new JPanel(new GridBagLayout());
    currenciesPanel.setOpaque(false);

    copyAction = new MDAction(mdGUI, "edit_copy") {
      public void actionPerformed(ActionEvent evt) {
        StringSelection ss = new StringSelection(calcResult);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ss, ss);
      }
    };

    JButton copyButton = PelnoviaLAF.makePlainButton(copyAction);
    copyButton.putClientProperty("JButton.buttonType", "roundRect");
    calcPanel.add(calcResultLabel, GridC.getc(0, 0).insets(8, 16, 8, 0).fillx().wx(1));
    calcPanel.add(copyButton, GridC.getc(1, 0).insets(8, 8, 8, 0));
    calcPanel.add(currenciesPanel, GridC.getc(0, 1).colspan(2));
  }

  /**
   * Takes a string of text, possibly a calculator expression, in the form of:
   * <p>[formula] <optional currency idstring>
   * <p>If a currency is given, the result is also shown converted to the other currencies.
   * Will evaluate the result of the expression and display the
   * text ONLY if: the input string is at least three characters long excluding surrounding spaces
   * and the string is either:
   * <p>1) a number like "33.99"
   * <p>2) a string clearly not intended to be a description like "= 2 + 2"
   * <p>3) a valid currency string like "1.99 usd" or [currency value] [currency idstring]
   * <p>
   * Sets the text label in the helper UI if successful, marks the result as invalid otherwise.
   */
  public boolean textWasUpdated(String text) {
    // examples:
    // = 12 / 17, 5 * 6
    if (text == null || StringUtils.isEmpty(text) || text.trim().length() < 3)
      return false;
    // The last space-separated token is tried as a currency ID; a leading space (index 0) is not
    // treated as a separator.
    int lastSpace = text.lastIndexOf(' ');
    CurrencyTable ctable = null;
    CurrencyType curr = null;
    // check for a currency like "USD"
    if (lastSpace > 0) {
      String lastToken = text.substring(lastSpace + 1);
      AccountBook book = mdGUI.getCurrentBook();
      if (book != null) {
        ctable = book.getCurrencies();
        curr = ctable.getCurrencyByIDString(lastToken);
        // strip the currency ID from the formula
        if (curr != null) {
          // Only a recognised currency is removed, so "5 * 6" keeps its last token as part of the
          // formula.
          text = text.substring(0, lastSpace).trim();
        }
      }
    }

    // see if the string looks like a formula
    if ((StringUtils.looksLikeFormula(text)) || StringUtils.isNumeric(text) || curr != null) {
      helperText = text;
    } else {
      // do not show this helper for strings that aren't non-trivial formulas or currency strings
      return false;
    }

    char decimalChar = prefs.getDecimalChar();
    try {
      double d = StringUtils.parseFormula(helperText, decimalChar);
      // if we have a currency, then show the value in all other currencies
      // and don't show the "formatRate" version
      if (curr != null) {
        // The parsed double is turned into the currency's own long amount, so conversions and
        // formatting use its decimal places.
        long amount = curr.getLongValue(d);
        calcResult = curr.formatFancy(amount, decimalChar) + " " + curr.getIDString();
        currenciesPanel.removeAll();
        int col = 0;
        int row = 0;
        int numCurrencies = 0;
        for (CurrencyType aCurr : ctable.getAllCurrencies()) {
          // we don't want to list our currency again
          if (aCurr == curr)
            continue;
          // only show actual currencies, not securities
          if (aCurr.getCurrencyType() != CurrencyType.Type.CURRENCY)
            continue;
          long otherVal = CurrencyUtil.convertValue(amount, curr, aCurr);
          JLabel currIDLabel = new JLabel(aCurr.getIDString());
          currIDLabel.setOpaque(false);
          JLabel currValLabel = new JLabel(aCurr.format(otherVal, decimalChar));
          currValLabel.setOpaque(false);
          // Each currency takes two grid columns, ID right-aligned and value left-aligned, four
          // currencies per row.
          currenciesPanel.add(currIDLabel, GridC.getc(col * 2, row).insets(2, 6, 2, 4).east());
          currenciesPanel.add(currValLabel, GridC.getc(col * 2 + 1, row).insets(2, 2, 2, 6).west());
          // col is tested before incrementing, so a new row starts after the fourth entry (col 0
          // through 3).
          if (col++ >= 3) {
            row++;
            col = 0;
            if (numCurrencies >= MAX_CURRENCIES)
              break;
          }
          numCurrencies++;
        }
        if (numCurrencies > 0) {
          // Adds bottom padding beneath the last row only when something was listed.
          currenciesPanel.add(Box.createVerticalStrut(8), GridC.getc(0, ++row));
        }
      } else {
        calcResult = StringUtils.formatRate(d, decimalChar);
        currenciesPanel.removeAll();
      }
      calcResultLabel.setText(calcResult);
      calcResultLabel.setForeground(MDColors.getSingleton().defaultTextForeground);
      copyAction.setEnabled(true);
    } catch (Exception e) {
      // Any parse or conversion failure still returns true, so the helper stays visible showing
      // "invalid" and the copy action is disabled.
      calcResult = "invalid";
      calcResultLabel.setText(calcResult);
      calcResultLabel.setForeground(MDColors.getSingleton().tertiaryTextFG);
      copyAction.setEnabled(false);
    }
    calcResultLabel.invalidate();
    return true;
  }

  /**
   * Gets the UI component for this helper.
   */
  public JComponent getHelperUI() {
    return helperPanel;
  }
  /**
   * Notifies this object that it will no longer be used: time to clean
   * up any listeners that you might have open.
   */
  public void goneAway() {

  }
}
