/*
 * Dialog that converts an amount in one chosen currency into every currency of a CurrencyTable.
 * Ordinary currencies are listed first, then securities after two blank rows. resetAll rebuilds
 * the combo box, amount field and result labels from the table. It keeps the selected currency if
 * that currency still exists and resets the amount to one unit. computeValue fills each label
 * through CurrencyTable.convertValue, and it runs on typing, on selection changes and on table
 * changes. goneAway unregisters the table listener.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TranslateCurrencyWindow 
extends SecondaryDialog
implements ItemListener, CurrencyListener {

  private JComboBox fromCurrencyChoice;
  private JCurrencyField fromCurrencyField;
  private static final int MIN_ROW_HEIGHT = 26;
  private JPanel mainPanel, currPanel;
  private List<CurrencyType> allCurrencies;
  private JLabel[] toCurrencyLabels;
  private CurrencyTable currencyTable;
  private char dec;
  private char com;

  public TranslateCurrencyWindow(Frame parent, CurrencyTable currencyTable, PelnoviaGUI mdGUI) {
    super(mdGUI, parent, mdGUI.getStr("translate_currency_win_title"), false);
    this.currencyTable = currencyTable;
    
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();
    // The grouping character is whichever of '.' and ',' is not the decimal one, e.g. decimal ','
    // gives '.'.
    com = (dec == ',' ? '.' : ',');
    
    mainPanel = new JPanel(new GridBagLayout());
    mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10, 10,10));
    
    currPanel = new JPanel(new GridBagLayout());
    JScrollPane scrollPane = 
      new JScrollPane(currPanel, 
                      JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
                      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    JPanel p = new JPanel(new BorderLayout());
    p.add(mainPanel, BorderLayout.NORTH);
    p.add(scrollPane, BorderLayout.CENTER);
        
    scrollPane.getVerticalScrollBar().setUnitIncrement(10);
        
    getContentPane().add(p);
    
    // resetAll creates fromCurrencyField and fromCurrencyChoice, so listeners can only be attached
    // after it.
    resetAll();
    
    fromCurrencyField.getDocument().addDocumentListener(new DocumentListener() {
        public void insertUpdate(DocumentEvent e) { computeValue(); }
        public void removeUpdate(DocumentEvent e) { computeValue(); }
        public void changedUpdate(DocumentEvent e) { computeValue(); }
    });
    fromCurrencyChoice.addItemListener(this);
    
    currencyTable.addCurrencyListener(this);
    
    try {
      pack();
    } catch (Exception e) { }
    
    // The window is 50 pixels larger than preferred each way, with the height capped at 450; e.g.
    // preferred 300x900 gives 350x450, and the scroll pane handles the rest.
    Dimension prefsz = getPreferredSize();
    AwtUtil.setupWindow(this, prefsz.width+50, Math.min(450, prefsz.height+50), SwingConstants.EAST); 
  }

  /**
   * Rebuilds every row, which also replaces the combo box and field with new instances, and
   * listens to the new ones.
   */
  public void currencyTableModified(CurrencyTable table) {
    resetAll();
    // resetAll already ran computeValue, so these listeners only react to later edits on the new
    // components.
    fromCurrencyField.getDocument().addDocumentListener(new DocumentListener() {
        public void insertUpdate(DocumentEvent e) { computeValue(); }
        public void removeUpdate(DocumentEvent e) { computeValue(); }
        public void changedUpdate(DocumentEvent e) { computeValue(); }
    });
    fromCurrencyChoice.addItemListener(this);
  }

  public void goneAway() {
    currencyTable.removeCurrencyListener(this);
  }
      
  private void resetAll() {
    mainPanel.removeAll();
    currPanel.removeAll();
    
    CurrencyType currentType = null;
    long currentValue = 0;
    // On the first call both are null and the base currency is used; later, a selection removed
    // from the table falls back to it too.
    if (fromCurrencyChoice!=null && fromCurrencyField!=null) {
      currentType  = (CurrencyType)fromCurrencyChoice.getSelectedItem();
      currentValue = fromCurrencyField.getValue();
      
      if (!currencyTable.contains(currentType)) {
        currentType  = null;
        currentValue = 0;
      }
    }
    
    // The sorted copy fixes the combo indexes, which computeValue and itemStateChanged map back
    // through allCurrencies.get.
    allCurrencies = new ArrayList<>(currencyTable.getAllCurrencies());
    
    if (currentType==null) currentType = currencyTable.getBaseType();
    allCurrencies.sort(CurrencyUtil.CURRENCY_NAME_COMPARATOR);
    fromCurrencyChoice = new JComboBox(allCurrencies.toArray());
    fromCurrencyChoice.setSelectedItem(currentType);
    fromCurrencyField = new JCurrencyField(currentType, 
                                           currencyTable, 
                                           dec, com);
    // The amount always restarts at one unit of the selected currency.
    fromCurrencyField.setValue(currentType.getLongValue(1.0));
    fromCurrencyField.setAllowQuickDecimal(false);
    // One slot per currency, indexed like allCurrencies; the two loops below fill disjoint slots,
    // one for ordinary currencies and one for securities.
    toCurrencyLabels = new JLabel[allCurrencies.size()];
    
    int y = 0;
    mainPanel.add(fromCurrencyChoice, GridC.getc(0,y).wx(1.0f).filly());
    mainPanel.add(fromCurrencyField, GridC.getc(1,y++).colspan(2).fillx());
    
    MDColors colors = mdGUI.getColors();
    // Rows alternate between two register colors by the parity of y.
    Color[] col = new Color[] { colors.registerBG1, colors.registerBG2 };

    // i tracks the position in allCurrencies, including skipped entries, so toCurrencyLabels[i]
    // matches the currency that computeValue converts at that index.
    int i = -1;

    for (CurrencyType curr : allCurrencies) {
      i++;
      if (curr.getCurrencyType()==CurrencyType.Type.SECURITY) continue;
    
      JLabel amtLabel = new JLabel(curr.toString(), JLabel.RIGHT);
      currPanel.add(amtLabel, GridC.getc(0, y).wx(1.0f).fillboth());
      amtLabel.setBackground(col[y % 2]);
      amtLabel.setOpaque(true);
    
      JLabel currLabel = new JLabel("0", JLabel.RIGHT);
      currLabel.setBackground(col[y % 2]);
      currLabel.setOpaque(true);
      toCurrencyLabels[i] = currLabel;
    
      // A colored spacer cell separates the name column from the value column.
      JLabel strut = new JLabel("    ");
      strut.setBackground(col[y % 2]);
      strut.setOpaque(true);      
      currPanel.add(strut, GridC.getc(1, y).wx(0.0f).fillboth());  
      currPanel.add(toCurrencyLabels[i], GridC.getc(2, y).fillboth());  
      // The strut in column 3 holds each row at least MIN_ROW_HEIGHT pixels tall.
      currPanel.add(Box.createVerticalStrut(MIN_ROW_HEIGHT), GridC.getc(3, y));
        
      y++;
    }
    // Two blank rows separate the ordinary currencies from the securities listed below.
    JLabel jl = new JLabel(" ");
    currPanel.add(jl, GridC.getc(0,y).colspan(3).fillboth());
    currPanel.add(Box.createVerticalStrut(MIN_ROW_HEIGHT), GridC.getc(0,y));
    jl.setBackground(col[y % 2]);
    jl.setOpaque(true);

    y++;
    jl = new JLabel(" ");
    currPanel.add(jl, GridC.getc(0,y).colspan(3).fillboth());
    currPanel.add(Box.createVerticalStrut(MIN_ROW_HEIGHT), GridC.getc(0,y));
    jl.setBackground(col[y % 2]);
    jl.setOpaque(true);

    y++;
    i=-1;

    for (CurrencyType curr : allCurrencies) {
      i++;
      if (curr.getCurrencyType()!=CurrencyType.Type.SECURITY) continue;

      JLabel amtLabel = new JLabel(curr.toString(), JLabel.RIGHT);
      currPanel.add(amtLabel, GridC.getc(0, y).wx(1.0f).fillboth());
      amtLabel.setBackground(col[y % 2]);
      amtLabel.setOpaque(true);

      JLabel currLabel = new JLabel("0", JLabel.RIGHT);
      currLabel.setBackground(col[y % 2]);
      currLabel.setOpaque(true);
      toCurrencyLabels[i] = currLabel;

      JLabel strut = new JLabel("    ");
      strut.setBackground(col[y % 2]);
      strut.setOpaque(true);
      currPanel.add(strut, GridC.getc(1, y).wx(0.0f).fillboth());
      currPanel.add(toCurrencyLabels[i], GridC.getc(2, y).fillboth());
      currPanel.add(Box.createVerticalStrut(MIN_ROW_HEIGHT), GridC.getc(3, y));

      y++;
    }
    // The closing blank row always uses the first color, whatever the row parity.
    jl = new JLabel(" ");
    currPanel.add(jl, GridC.getc(0, y++).colspan(3).fillboth());
    jl.setBackground(col[0]);
    jl.setOpaque(true);

    // Fills the new labels with conversions of the starting one-unit amount.
    computeValue();
  }
      
  private void computeValue() {
    int selIdx = fromCurrencyChoice.getSelectedIndex();
    // selIdx is -1 when nothing is selected, and then nothing is recomputed.
    if (selIdx<0 || allCurrencies == null) return;
    CurrencyType fromType = allCurrencies.get(selIdx);
    long fromVal = fromCurrencyField.getValue();
    
    int i=0;
    for (CurrencyType curr : allCurrencies) {
      // Each target, including the source currency itself, gets the converted value formatted with
      // the user's decimal character; the trailing spaces pad the right edge.
      long toVal = CurrencyTable.convertValue(fromVal, fromType, curr);
      toCurrencyLabels[i].setText(curr.formatSemiFancy(toVal, dec)+"    ");
      i++;
    }
  }

  public void itemStateChanged(ItemEvent evt) {
    int selIdx = fromCurrencyChoice.getSelectedIndex();
    if (selIdx<0 || allCurrencies == null) return;
    
    CurrencyType fromType = allCurrencies.get(selIdx);
    // The field switches to the newly selected currency first, and then every label is recomputed
    // from it as the source.
    fromCurrencyField.setCurrencyType(fromType);
    computeValue();
  }
  
  /**
   * Any dialog button closes the window.
   */
  public void buttonPressed(int buttonNum) { goAwayNow(); }

}
