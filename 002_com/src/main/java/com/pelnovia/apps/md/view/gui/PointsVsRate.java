/*
 * Mortgage comparison panel in which two loan scenarios share a currency, amount and term, and
 * each has its own rate and points. Leaving any input field runs updateAdvice. It amortizes both
 * loans month by month, graphs how much of the original amount each has paid down, and writes
 * advice naming the month where the two curves cross. preferencesUpdated sets the localized
 * labels, scenario names and decimal character. The constructor calls it last, so the names are
 * set before any focus event can trigger updateAdvice.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.awt.graph.JLineGraph;
import com.pelnovia.awt.graph.LineGraphModel;
import com.pelnovia.awt.graph.XYGraphDataSet;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * A mortgage calculator comparison chart.
 */

public class PointsVsRate extends JPanel
  implements ActionListener, FocusListener
{
  
  private PelnoviaGUI mdGUI;
  private AccountBook book;
  
  private JLineGraph graph;
  private LineGraphModel graphModel;
  private CurrencyModel currModel;
  private JComboBox currencyChoice;
  private JLabel currencyLabel, loanAmtLabel, loanTermLabel, rate1Label,
    rate2Label, pts1Label, pts2Label;
  private JTextArea descArea;
  private JCurrencyField loanAmtField;
  private JTextField loanTermField;
  private JRateField rate1Field, rate2Field, pts1Field, pts2Field;
  private TitledBorder scenarioABorder, scenarioBBorder;
  private char dec, groupChar;
  
  /**
   * Localized scenario names, reused as the graph series names and inside the advice sentence.
   */
  private String scenarioATxt, scenarioBTxt;
      
  /* CONSTRUCTOR */
  
  public PointsVsRate(AccountBook book, PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.book = book;
    
    // create the various UI components
    CurrencyTable ct = book.getCurrencies();
    CurrencyType baseType = ct.getBaseType();
    currModel = new CurrencyModel(ct);
    currencyChoice = new JComboBox(currModel);
    currencyChoice.setSelectedItem(baseType);
    currencyLabel = new JLabel("", SwingConstants.RIGHT);

    loanAmtLabel = new JLabel("", SwingConstants.RIGHT);
    loanAmtField = new JCurrencyField(12, baseType, ct, dec, groupChar);
    loanAmtField.setAllowQuickDecimal(false);

    loanTermLabel = new JLabel("", SwingConstants.RIGHT);
    // Loan term in whole years, parsed as an integer by updateAdvice and defaulting to 30.
    loanTermField = new JTextField("30");

    rate1Label = new JLabel("", SwingConstants.RIGHT);
    rate2Label = new JLabel("", SwingConstants.RIGHT);
    pts1Label = new JLabel("", SwingConstants.RIGHT);
    pts2Label = new JLabel("", SwingConstants.RIGHT);

    // Rates and points are entered as percentages; updateAdvice divides each by 100.
    rate1Field = new JRateField(10, '.');
    rate2Field = new JRateField(10, '.');
    pts1Field = new JRateField(10, '.');
    pts2Field = new JRateField(10, '.');

    descArea = new JTextArea("", 4, 30);
    descArea.setLineWrap(true);
    descArea.setWrapStyleWord(true);
    descArea.setBorder(new EmptyBorder(5, 5, 5, 5));
    // Disabled so the advice text cannot be edited by the user.
    descArea.setEnabled(false);
    descArea.setForeground(Color.black);

    graph = new JLineGraph(null);

    // organize the components
    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);

    JPanel commonPanel = new JPanel(gridbag);
    commonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    commonPanel.add(currencyLabel, AwtUtil.getConstraints(0,0,.0f,.0f,1,1,true,true));
    commonPanel.add(currencyChoice, AwtUtil.getConstraints(1,0,1.0f,.0f,1,1,true,true));
    commonPanel.add(loanAmtLabel, AwtUtil.getConstraints(0,1,.0f,.0f,1,1,true,true));
    commonPanel.add(loanAmtField, AwtUtil.getConstraints(1,1,1.0f,.0f,1,1,true,true));
    commonPanel.add(loanTermLabel, AwtUtil.getConstraints(0,2,.0f,.0f,1,1,true,true));
    commonPanel.add(loanTermField, AwtUtil.getConstraints(1,2,1.0f,.0f,1,1,true,true));
    
    JPanel scenarioAPanel = new JPanel(gridbag);
    scenarioABorder = new TitledBorder(new EtchedBorder());
    scenarioAPanel.setBorder(scenarioABorder);
    scenarioAPanel.add(rate1Label, AwtUtil.getConstraints(0,0,.0f,.0f,1,1,true,true));
    scenarioAPanel.add(rate1Field, AwtUtil.getConstraints(1,0,1.0f,.0f,1,1,true,true));
    scenarioAPanel.add(pts1Label, AwtUtil.getConstraints(0,1,.0f,.0f,1,1,true,true));
    scenarioAPanel.add(pts1Field, AwtUtil.getConstraints(1,1,1.0f,.0f,1,1,true,true));

    JPanel scenarioBPanel = new JPanel(gridbag);
    scenarioBBorder = new TitledBorder(new EtchedBorder());
    scenarioBPanel.setBorder(scenarioBBorder);
    scenarioBPanel.add(rate2Label, AwtUtil.getConstraints(0,0,.0f,.0f,1,1,true,true));
    scenarioBPanel.add(rate2Field, AwtUtil.getConstraints(1,0,1.0f,.0f,1,1,true,true));
    scenarioBPanel.add(pts2Label, AwtUtil.getConstraints(0,1,.0f,.0f,1,1,true,true));
    scenarioBPanel.add(pts2Field, AwtUtil.getConstraints(1,1,1.0f,.0f,1,1,true,true));
    
    add(commonPanel, AwtUtil.getConstraints(0,0,1.0f,.0f,2,1,true,true));
    add(scenarioAPanel, AwtUtil.getConstraints(0,1,1.0f,.0f,1,1,true,true));
    add(scenarioBPanel, AwtUtil.getConstraints(1,1,1.0f,.0f,1,1,true,true));
    add(descArea, AwtUtil.getConstraints(0,2,1.0f,.0f,2,1,true,false));
    // Only the graph gets vertical weight, so it takes any extra height the panel is given.
    add(graph, AwtUtil.getConstraints(0,3,1.0f,2.0f,2,1,true,true));

    // add listeners
    loanAmtField.addFocusListener(this);
    loanTermField.addFocusListener(this);
    rate1Field.addFocusListener(this);
    rate2Field.addFocusListener(this);
    pts1Field.addFocusListener(this);
    pts2Field.addFocusListener(this);
    currencyChoice.addActionListener(this);
    
    preferencesUpdated();
  }
  
  /* FocusListener methods */
  
  public void focusLost(FocusEvent evt) {
    // Input changes are picked up on focus loss, not per keystroke, so the graph and advice
    // refresh only when the user leaves a field.
    updateAdvice();
  }
  
  public void focusGained(FocusEvent evt) {
  }
  
  /* PRIVATE METHODS */

  private void updateAdvice() {
    CurrencyType ct = (CurrencyType)currencyChoice.getSelectedItem();
    int years=-1, i, numPayments;
    long loanAmount = loanAmtField.getValue();
    double rate1, rate2, points1, points2;
    try {
      // If the term does not parse as an integer, years stays -1 and the field is rewritten to
      // show -1. The branch below then clears the graph.
      years = Integer.parseInt(loanTermField.getText().trim());
    } catch (Exception e) {
      loanTermField.setText(String.valueOf(years));
    }
    // A zero amount or a term that is not positive clears the graph and leaves the advice text as
    // it was.
    if (loanAmount != 0 && years > 0) {
      numPayments = 12 * years;
      rate1 = rate1Field.getValue() / 100;
      rate2 = rate2Field.getValue() / 100;
      points1 = pts1Field.getValue() / 100;
      points2 = pts2Field.getValue() / 100;
      double[] xvalues = new double[numPayments];
      double[] yvalues1 = new double[numPayments];
      double[] yvalues2 = new double[numPayments];
      
      double monthlyRate1 = rate1/12;
      double monthlyRate2 = rate2/12;
      // Points are added to the principal and amortized with it. With an amount of 100000 and 1
      // point, 100000 + round(100000 * 0.01) = 101000 is borrowed.
      long amountBorrowed1 = loanAmount + Math.round(loanAmount * points1);
      long amountBorrowed2 = loanAmount + Math.round(loanAmount * points2);

      // Annuity payment A * r(1+r)^n / ((1+r)^n - 1), rounded to whole units. For 101000 at 6% (r
      // = 0.005) over 360 months this is about 606. A zero rate makes the fraction 0/0, and
      // Math.round of NaN yields a payment of 0.
      long monthlyPmt1 = Math.round(amountBorrowed1 *
                   (monthlyRate1*Math.pow(1.0+monthlyRate1, numPayments)
                    / (Math.pow(1.0+monthlyRate1, numPayments)-1.0)));

      long monthlyPmt2 = Math.round(amountBorrowed2 *
                   (monthlyRate2*Math.pow(1.0+monthlyRate2, numPayments)
                    / (Math.pow(1.0+monthlyRate2, numPayments)-1.0)));

      long pmtInterest, pmtPrincipal;
      double monthlyInterest1 = amountBorrowed1 * monthlyRate1;
      Math.round(monthlyPmt1 - monthlyInterest1);
      long balance1 = amountBorrowed1;

      double monthlyInterest2 = amountBorrowed2 * monthlyRate2;
      Math.round(monthlyPmt2 - monthlyInterest2);
      long balance2 = amountBorrowed2;

      if (Main.DEBUG) {
        System.err.println("\n\n\nMonthly payment1: " + monthlyPmt1 + "  payment2: " + monthlyPmt2);
        System.err.println("totalAmt1: " + balance1 + "  totalAmt2: " + balance2);
      }

      long cumulativePayments1=0, cumulativePayments2=0;
      long principalToNotPay=0;

      for (i=0; i<numPayments; i++) {
        xvalues[i] = i+1;

        // Each month's interest is rounded on the current balance, and the rest of the fixed
        // payment reduces principal. For a balance of 101000 at r = 0.005 that is 505 interest and
        // 606 - 505 = 101 principal.
        pmtInterest = Math.round(balance1 * monthlyRate1);
        pmtPrincipal = monthlyPmt1 - pmtInterest;
        // When the remaining balance is smaller than the principal share, the principal is cut
        // down to the balance so the balance ends at exactly zero.
        if (pmtPrincipal > balance1) {  // last payment
          principalToNotPay = pmtPrincipal - balance1;
          if (principalToNotPay > 0)
            pmtPrincipal -= principalToNotPay;
        }
        balance1 -= pmtPrincipal;
        cumulativePayments1 += (pmtPrincipal + pmtInterest);
        // Plots the original amount minus what is still owed, so a loan with points starts
        // negative: 100000 - (101000 - 101) = -899 after month one.
        yvalues1[i] = loanAmount - balance1;

        pmtInterest = Math.round(balance2 * monthlyRate2);
        pmtPrincipal = monthlyPmt2 - pmtInterest;
        if (pmtPrincipal > balance2) {  // last payment
          principalToNotPay = pmtPrincipal - balance2;
          if (principalToNotPay > 0)
            pmtPrincipal -= principalToNotPay;
        }
        balance2 -= pmtPrincipal;
        cumulativePayments2 += (pmtPrincipal + pmtInterest);
        yvalues2[i] = loanAmount - balance2;
      }
      
      int inflectionPoint = -1;
      double cmp = 0, newCmp = 0;
      boolean oneHasBetterPoints = true;
      // Finds the first month where the difference between the two curves changes sign. cmp starts
      // at 0 and takes each month's difference, so month one never counts as a crossing. A
      // difference of exactly 0 also resets cmp, so a crossing that passes through an exact tie is
      // not counted.
      for (i=0; i<numPayments; i++) {
        newCmp = yvalues1[i] - yvalues2[i];
        if (Main.DEBUG) System.err.println("" + i + ": newCmp: " + newCmp + " val1: " +
                           yvalues1[i] + " val2: " + yvalues2[i]);
        if (cmp < 0 && newCmp > 0) {
          // True means scenario A moved from behind B to ahead of B in paid-down amount at this
          // month.
          oneHasBetterPoints = true;
          inflectionPoint = i;
          break;
        }
        if (cmp > 0 && newCmp < 0) {
          oneHasBetterPoints = false;
          inflectionPoint = i;
          break;
        }
        cmp = newCmp;
      }
      
      XYGraphDataSet dataSet1 = new XYGraphDataSet(scenarioATxt, null, null, xvalues, yvalues1, Color.blue);
      XYGraphDataSet dataSet2 = new XYGraphDataSet(scenarioBTxt, null, null, xvalues, yvalues2, Color.red);
      LineGraphModel lgm = new LineGraphModel(new XYGraphDataSet[] { dataSet1, dataSet2 });
      lgm.setXAxisType(-204);
      lgm.setThreeD(false);
      lgm.setValueLabeler( new CurrencyGraphLabeler(mdGUI, ct));
      graph.setModel(lgm);
      
      // When no crossing is found within the term, for example with identical scenarios, the
      // advice is cleared.
      if (inflectionPoint < 0) {
        descArea.setText("");
      } else {
        String betterPoints, worsePoints;
        if (oneHasBetterPoints) {
          betterPoints = scenarioATxt;
          worsePoints = scenarioBTxt;
        } else {
          betterPoints = scenarioBTxt;
          worsePoints = scenarioATxt;
        }
        // inflectionPoint is a zero-based month index, so index 30 is reported as 2 years and 6
        // months.
        int infYears = inflectionPoint/12;
        int infMonths = inflectionPoint%12;
        // Built from five localized fragments around the years, the months, and the two scenario
        // names, with the one that pulls ahead named first.
        StringBuffer advice = new StringBuffer(40);
        advice.append(mdGUI.getStr("pnts_vs_rate_advice0"));
        advice.append(infYears);
        advice.append(mdGUI.getStr("pnts_vs_rate_advice1"));
        advice.append(infMonths);
        advice.append(mdGUI.getStr("pnts_vs_rate_advice2"));
        advice.append(betterPoints);
        advice.append(mdGUI.getStr("pnts_vs_rate_advice3"));
        advice.append(worsePoints);
        advice.append(mdGUI.getStr("pnts_vs_rate_advice4"));
        descArea.setText( advice.toString());
      }
    } else {
      graph.setModel(null);
    }
    
  }
  
  /* ActionListener methods */
  
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == currencyChoice) currencyTypeSelected();
  }
  
  /* PRIVATE methods */
  
  private void currencyTypeSelected() {
    // Only the amount field's currency changes here. The graph keeps the labeler built for the
    // previous currency until updateAdvice runs again.
    CurrencyType ct = (CurrencyType)currencyChoice.getSelectedItem();
    if (ct != null)
      loanAmtField.setCurrencyType(ct);
  }
  
  /* OTHER METHODS */
  
  public void preferencesUpdated() {
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    char dec = prefs.getDecimalChar();
    rate1Field.setDecimalCharacter(dec);
    rate2Field.setDecimalCharacter(dec);
    pts1Field.setDecimalCharacter(dec);
    pts2Field.setDecimalCharacter(dec);
    loanAmtField.setDecimalCharacter(dec, groupChar);
    loanAmtField.updatePreferences(prefs);

    scenarioATxt = mdGUI.getStr("scenario_a");
    scenarioBTxt = mdGUI.getStr("scenario_b");

    // The titles are colored blue and red to match the series colors used in updateAdvice, tying
    // each panel to its line on the graph.
    scenarioABorder.setTitle( " " +scenarioATxt + ": ");
    scenarioBBorder.setTitle( " " +scenarioBTxt + ": ");
    scenarioABorder.setTitleColor( Color.blue);
    scenarioBBorder.setTitleColor( Color.red);
    currencyLabel.setText( mdGUI.getStr("currency") + ": ");
    loanAmtLabel.setText( mdGUI.getStr("loan_amt") + ": ");
    loanTermLabel.setText( mdGUI.getStr("loan_term_yrs") + ": ");
    rate1Label.setText( mdGUI.getStr("loan_rate") + ": ");
    rate2Label.setText( mdGUI.getStr("loan_rate") + ": ");
    pts1Label.setText( mdGUI.getStr("loan_pts") + ": ");
    pts2Label.setText( mdGUI.getStr("loan_pts") + ": ");
  }
  
  public void goneAway() {
  }
  
  class Payment {
    
    int pmtNum = 0;
    long date = 0;
    long principalPaid = 0;
    long extraPrincipalPaid = 0;
    long interestPaid = 0;
    long balance = 0;
    
  }
  
  
}
