package com.pelnovia.apps.md.view.gui.quickhelper;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.HelperWindow;
import com.pelnovia.apps.md.view.gui.BackgroundImagePanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the result of the typed arithmetic formula and, when the text ends in a currency ID, that
 * amount converted into the other currencies of the current book.
 */
public class CalculatorQuickHelper implements QuickHelper {

  private PelnoviaGUI mdGUI;
  private UserPreferences prefs;

  /**
   * Upper bound on the other currencies listed; it is only checked when a row of four pairs is
   * completed.
   */
  private static final int MAX_CURRENCIES = 42;

  private String helperText;
  private String calcResult;
  private MDAction copyAction;

  private JPanel          helperPanel;
  private JPanel          currenciesPanel;
  private BackgroundImagePanel calcPanel;
  private JLabel                calcResultLabel = new JLabel(" ", JLabel.LEFT);
  private HelperWindow          helperWindow;
  
  /** Creates a new instance of CalculatorQuickHelper */
  public CalculatorQuickHelper(PelnoviaGUI mdGUI, HelperWindow helpWindow) {
    this.mdGUI = mdGUI;
    prefs = mdGUI.getPreferences();
    
    calcPanel = new BackgroundImagePanel(new GridBagLayout());
    calcPanel.setStretchableBackgroundImage(mdGUI.getImages().getBufferedImage("/com/pelnovia/apps/md/view/gui/images/lcd_background.png"), new Insets(8, 0, 4, 0));
    helperPanel = new JPanel(new GridBagLayout());
    helperPanel.add(helpWindow.getTitlePanel(mdGUI.getStr("tools_normal_calc")), GridC.getc(0,0).fillboth() );
    helperPanel.add(calcPanel, GridC.getc(0,1).wx(1f).fillx() );

    // add the panels
    calcResultLabel = new JLabel(" ", JLabel.LEFT);

    currenciesPanel = new JPanel(new GridBagLayout());
    currenciesPanel.setOpaque(false);
    
    copyAction = new MDAction(mdGUI, "edit_copy") {
      @Override
      public void actionPerformed(ActionEvent evt) {
          // copy the text to the system clipboard.
          StringSelection selection = new StringSelection(calcResult);
          Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        }
    };
    JButton button = new JButton(copyAction);
    button.putClientProperty("JButton.buttonType", "roundRect");
    
    calcPanel.add(calcResultLabel, GridC.getc(0,0).insets(8,16,8,0).fillx().wx(1f));
    calcPanel.add(button, GridC.getc(1,0).insets(8,8,8,0));
    calcPanel.add(currenciesPanel, GridC.getc(0,1).colspan(2));
  }
  
  @Override
  public boolean textWasUpdated(String text) {
    // Inputs shorter than three non-blank characters are ignored, so a single digit or operator
    // never takes over the helper.
    if (text == null || StringUtils.isEmpty(text) || (text.trim().length() < 3)) {
      return false;
    }

    CurrencyType curr = null;
    CurrencyTable ctable = null;
    // look at the last space in the text
    int lastSpace = text.lastIndexOf(' ');
    // A space at index 0 is not treated as a separator, so text beginning with a space keeps its
    // whole content as the formula.
    if (lastSpace > 0) {
      // the last token of the search term may be a currency ID that the user
      // has post-fixed after a formula, e.g.: 1.05+6.23 USD
      String lastToken = text.substring(lastSpace+1);
      AccountBook book = mdGUI.getCurrentBook();
      if (book != null) {
        // fetch the current currency table and see if the last token perhaps
        // represents a currency
        ctable = book.getCurrencies();
        curr = ctable.getCurrencyByIDString(lastToken);
        if (curr != null) {
          // if so, then the user has entered a currency, strip out
          // the token so that we can run the formula
          text = text.substring(0, lastSpace).trim();
        }
      }
    }
    
    // A recognised currency ID lets the text through even if the rest does not look like a
    // formula; a parse failure then shows "invalid".
    if (!StringUtils.looksLikeFormula(text) && !StringUtils.isNumeric(text) && curr==null) {
      return false;
    }
    this.helperText = text;

    char decimalChar = prefs.getDecimalChar();

    try {
      double d  = StringUtils.parseFormula(helperText, decimalChar);
      if (curr != null) {
        // The parsed double is turned into the currency's long amount so formatting and conversion
        // use the same value.
        long amount = curr.getLongValue(d);
        
        calcResult = curr.formatFancy(amount, decimalChar)+" "+curr.getIDString();
        
        // iterate over the remaining currencies in the table and include their values
        // in the helper info
        currenciesPanel.removeAll();
        int col = 0;
        int row = 0;
        int numCurrencies = 0;
        // The panel is cleared before the grid is rebuilt, so results from an earlier input never
        // remain.
        for (CurrencyType aCurr : ctable.getAllCurrencies()) {
          if (aCurr == curr) {
            // skip the target currency
            continue;
          }
          // if the currency is not actually a currency type, then it can't have a value, so skip
          if (aCurr.getCurrencyType() != CurrencyType.Type.CURRENCY) {
            continue;
          }
          
          long otherVal = CurrencyUtil.convertValue(amount, curr, aCurr);

          JLabel currIDLabel = new JLabel(aCurr.getIDString());
          currIDLabel.setOpaque(false);
          JLabel currValLabel = new JLabel(aCurr.format(otherVal, decimalChar));
          currValLabel.setOpaque(false);
          // add a row to the currencies panel
          currenciesPanel.add(currIDLabel, GridC.getc(col*2,row).insets(2,6,2,4).east());
          currenciesPanel.add(currValLabel, GridC.getc(col*2+1,row).insets(2,2,2,6).west());
          
          // Four ID/value pairs fill a row (columns 0 to 7). col is incremented after the test, so
          // the row wraps after the fourth pair.
          if (col++ >= 3) {
            row++;
            col = 0;
            // don't show more than the max currencies we allow
            if (numCurrencies >= MAX_CURRENCIES) {
              break;
            }
          }
          
          numCurrencies++;
        }
      } else {
        calcResult = StringUtils.formatRate(d, decimalChar);
        currenciesPanel.removeAll();
      }
      calcResultLabel.setText(calcResult);
      calcResultLabel.setForeground(Color.black);
      copyAction.setEnabled(true);
    } catch (Exception ex) {
      calcResult = "invalid";
      calcResultLabel.setText(calcResult);
      calcResultLabel.setForeground(Color.GRAY);
      copyAction.setEnabled(false);
    }
    calcResultLabel.invalidate();
    
    return true;
  }
  
  @Override
  public JComponent getHelperUI() {
    return helperPanel;
  }
  
  @Override
  public void goneAway() {
    
  }
}
