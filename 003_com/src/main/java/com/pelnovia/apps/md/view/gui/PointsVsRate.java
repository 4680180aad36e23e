/*
 * Lays out a form with one loan amount and term, plus two scenarios that each have their own rate
 * and points, above an advice text and a line graph. When an entry field loses focus, both
 * amortization schedules are recomputed month by month. For each scenario the graph plots the loan
 * amount minus the remaining balance. The code then finds the first month where the two curves
 * swap order and names the scenario that comes out ahead from then on. preferencesUpdated supplies
 * the labels and the scenario names that the graph and advice use, so the constructor calls it
 * last.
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

public class PointsVsRate extends JPanel
  implements ActionListener, FocusListener {
  private PelnoviaGUI mdGUI;
  private AccountBook    book;

  // ================================
  // Charting data
  // ================================
  private JLineGraph     graph;
  private LineGraphModel graphModel;

  // ================================
  // Form components
  // ================================
  private CurrencyModel currModel;
  /**
   * Lists the book's currencies through CurrencyModel; a selection change only retargets the loan
   * amount field.
   */
  private JComboBox     currencyChoice;

  private JLabel         currencyLabel;
  private JLabel         loanAmtLabel;
  private JLabel         loanTermLabel;
  private JLabel         rate1Label;
  private JLabel         rate2Label;
  private JLabel         pts1Label;
  private JLabel         pts2Label;
  private JTextArea      descArea;

  private JCurrencyField loanAmtField;
  private JTextField     loanTermField;
  private JRateField     rate1Field;
  private JRateField     rate2Field;
  private JRateField     pts1Field;
  private JRateField     pts2Field;

  private TitledBorder   scenarioABorder;
  private TitledBorder   scenarioBBorder;


  private char           dec;
  private char           groupingChar;
  
  /**
   * Scenario names come from the string table in preferencesUpdated; they title the borders, name
   * the graph series and fill the advice text.
   */
  private String         scenarioATxt;
  private String         scenarioBTxt;

  public PointsVsRate(AccountBook book, PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.book  = book;

    // ================================
    // Configure components
    // ================================
    CurrencyTable ct       = book.getCurrencies();
    CurrencyType  baseType = ct.getBaseType();

    currModel = new CurrencyModel(ct);
    currencyChoice = new JComboBox(currModel);
    // Preselects the base currency, so the combo agrees with the amount field, which is created
    // with the same base type.
    currencyChoice.setSelectedItem(baseType);
    currencyLabel = new JLabel("", SwingConstants.RIGHT);
    
    loanAmtLabel = new JLabel("", SwingConstants.RIGHT);
    loanAmtField = new JCurrencyField(12, baseType, ct, dec, groupingChar);
    loanAmtField.setAllowQuickDecimal(false);

    loanTermLabel = new JLabel("", SwingConstants.RIGHT);
    // Term in whole years, default 30; updateAdvice multiplies it by 12 to get the number of
    // monthly payments.
    loanTermField = new JTextField("30");


    rate1Label = new JLabel("", SwingConstants.RIGHT);
    rate2Label = new JLabel("", SwingConstants.RIGHT);

    pts1Label = new JLabel("", SwingConstants.RIGHT);
    pts2Label = new JLabel("", SwingConstants.RIGHT);

    // Rate and points are both entered as percentages and divided by 100 when read back in
    // updateAdvice.
    rate1Field = new JRateField(10, '.');
    rate2Field = new JRateField(10, '.');
    pts1Field  = new JRateField(10, '.');
    pts2Field  = new JRateField(10, '.');
    descArea   = new JTextArea("", 4, 30);
    descArea.setLineWrap(true);
    descArea.setWrapStyleWord(true);
    descArea.setBorder(new EmptyBorder(5, 5, 5, 5));
    // Disabled so it takes no input; word wrapping lets the advice sentence fit within its 30
    // columns.
    descArea.setEnabled(false);
    descArea.setForeground(mdGUI.getColors().defaultTextForeground);

    // Starts with no model, so nothing is plotted until the first recompute with a nonzero amount
    // and a positive term.
    graph      = new JLineGraph(null);

    // ================================
    // Layout components
    // ================================
    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);

      JPanel commonPanel = new JPanel(gridbag);
      commonPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
      commonPanel.add(currencyLabel, AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true, true));
      commonPanel.add(currencyChoice, AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, true, true));
      commonPanel.add(loanAmtLabel, AwtUtil.getConstraints(0, 1, 0.0f, 0.0f, 1, 1, true, true));
      commonPanel.add(loanAmtField, AwtUtil.getConstraints(1, 1, 1.0f, 0.0f, 1, 1, true, true));
      commonPanel.add(loanTermLabel, AwtUtil.getConstraints(0, 2, 0.0f, 0.0f, 1, 1, true, true));
      commonPanel.add(loanTermField, AwtUtil.getConstraints(1, 2, 1.0f, 0.0f, 1, 1, true, true));

      JPanel scenarioAPanel = new JPanel(gridbag);
      scenarioABorder = new TitledBorder(new EtchedBorder());
      scenarioAPanel.setBorder(scenarioABorder);
      scenarioAPanel.add(rate1Label, AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true, true));
      scenarioAPanel.add(rate1Field, AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, true, true));
      scenarioAPanel.add(pts1Label, AwtUtil.getConstraints(0, 1, 0.0f, 0.0f, 1, 1, true, true));
      scenarioAPanel.add(pts1Field, AwtUtil.getConstraints(1, 1, 1.0f, 0.0f, 1, 1, true, true));
      
      JPanel scenarioBPanel = new JPanel(gridbag);
      scenarioBBorder = new TitledBorder(new EtchedBorder());
      scenarioBPanel.setBorder(scenarioBBorder);
      scenarioBPanel.add(rate2Label, AwtUtil.getConstraints(0, 0, 0.0f, 0.0f, 1, 1, true, true));
      scenarioBPanel.add(rate2Field, AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, true, true));
      scenarioBPanel.add(pts2Label, AwtUtil.getConstraints(0, 1, 0.0f, 0.0f, 1, 1, true, true));
      scenarioBPanel.add(pts2Field, AwtUtil.getConstraints(1, 1, 1.0f, 0.0f, 1, 1, true, true));

    // Common inputs span both columns. The scenarios sit side by side in row 1, and the advice and
    // graph span both columns below. The graph's vertical weight of 2 gives it the spare height.
    add(commonPanel, AwtUtil.getConstraints(0, 0, 1.0f, 0.0f, 2, 1, true, true));

    add(scenarioAPanel, AwtUtil.getConstraints(0, 1, 1.0f, 0.0f, 1, 1, true, true));
    add(scenarioBPanel, AwtUtil.getConstraints(1, 1, 1.0f, 0.0f, 1, 1, true, true));

    add(descArea, AwtUtil.getConstraints(0, 2, 1.0f, 0.0f, 2, 1, true, false));
    add(graph, AwtUtil.getConstraints(0, 3, 1.0f, 2.0f, 2, 1, true, true));

    // ================================
    // Wire up listeners
    // ================================
    loanAmtField.addFocusListener(this);
    loanTermField.addFocusListener(this);

    rate1Field.addFocusListener(this);
    rate2Field.addFocusListener(this);

    pts1Field.addFocusListener(this);
    pts2Field.addFocusListener(this);

    currencyChoice.addActionListener(this);

    // Must come after every component exists, because it sets label texts, border titles and the
    // scenario names that updateAdvice reads.
    preferencesUpdated();
  }

  public void focusLost(FocusEvent evt) {
    updateAdvice();
  }

  public void focusGained(FocusEvent evt) { }

  /**
   * Rebuilds both series, the graph model and the advice text from whatever the fields hold now.
   */
  private void updateAdvice() {
    CurrencyType ct         = (CurrencyType)currencyChoice.getSelectedItem();

    int          years      = -1;
    long  loanAmount        = loanAmtField.getValue();
    // A blank or non-numeric term leaves years at -1 and writes that back into the field, so the
    // check below clears the graph.
    try {
      years = Integer.parseInt(loanTermField.getText().trim());
    } catch (Exception e) {
      loanTermField.setText(String.valueOf(years));
    }

    // With no amount or no positive term, there is nothing to plot; the advice text is left as it
    // was.
    if ((loanAmount == 0L) || (years <= 0)) {
      graph.setModel(null);

      return;
    }

    // Example: 30 years gives 360 monthly payments, so each array below holds 360 points.
    int numPayments = years * 12;

    // A rate entered as 6.5 becomes 0.065, and 1 point becomes 0.01.
    double rate1    = rate1Field.getValue() / 100.0D;
    double rate2    = rate2Field.getValue() / 100.0D;

    double points1  = pts1Field.getValue() / 100.0D;
    double points2  = pts2Field.getValue() / 100.0D;

    double[] xvalues = new double[numPayments];
    double[] yvalues1 = new double[numPayments];
    double[] yvalues2 = new double[numPayments];

    // Given P = amount of loan
    //       N = number of payments
    //       r = interest rate per month
    //
    //   the monthly payment for fully repaid in the specified time frame is given by
    //
    //   M = P [r(1+r)^N]  /  [(1+r)^N - 1]
    //
    double monthlyRate1   = rate1 / 12.0;
    // The annual rate is spread evenly over 12 months, so 6% a year is 0.005 a month.
    double monthlyRate2   = rate2 / 12.0;

    // Points are added to the amount borrowed rather than paid up front. For example, 200000 with
    // 1 point borrows 202000, rounded to a whole unit.
    long   amountBorrowed1 = loanAmount + Math.round(loanAmount * points1);
    long   amountBorrowed2 = loanAmount + Math.round(loanAmount * points2);
    
    // Level payment from the formula above, rounded to a whole unit; both scenarios use the same
    // number of payments.
    long   monthlyPmt1 = Math.round(amountBorrowed1 * ((monthlyRate1 * Math.pow(1 + monthlyRate1, numPayments)) / 
                                              (Math.pow(1 + monthlyRate1, numPayments) - 1)));
    long   monthlyPmt2 = Math.round(amountBorrowed2 * ((monthlyRate2 * Math.pow(1 + monthlyRate2, numPayments)) / 
                                              (Math.pow(1 + monthlyRate2, numPayments) - 1)));

    double monthlyInterest1 = (amountBorrowed1 * monthlyRate1);
    long   evenPrincipal1 = Math.round(monthlyPmt1 - monthlyInterest1);
    long   balance1       = amountBorrowed1;

    double monthlyInterest2 = (amountBorrowed2 * monthlyRate2);
    long   evenPrincipal2 = Math.round(monthlyPmt2 - monthlyInterest2);
    long   balance2       = amountBorrowed2;

    if (Main.DEBUG) {
      System.err.println("\n\n\nMonthly payment1: " + monthlyPmt1 + "  payment2: " + monthlyPmt2);
      System.err.println("totalAmt1: " + balance1 + "  totalAmt2: " + balance2);
    }

    long cumulativePayments1 = 0L;
    long cumulativePayments2 = 0L;

    // Steps both schedules through the same months, so index i in every array refers to payment
    // number i+1.
    for (int i = 0; i < numPayments; i++) {
      xvalues[i] = i + 1;

      // Interest for this month on what is still owed, rounded. The rest of the fixed payment goes
      // to principal, so the principal share grows as the balance falls.
      long pmtInterest  = Math.round(balance1 * monthlyRate1);
      long pmtPrincipal = monthlyPmt1 - pmtInterest;

      // never pay more principal than the remaining balance
      if (pmtPrincipal > balance1) {
        // Cuts the principal down to the balance, so the final payment leaves zero instead of a
        // negative balance from accumulated rounding.
        long principalToNotPay = pmtPrincipal - balance1;
        if (principalToNotPay > 0) {
          pmtPrincipal -= principalToNotPay;
        }
      }

      balance1 -= pmtPrincipal;
      cumulativePayments1 += (pmtPrincipal + pmtInterest);
      // Plots the loan amount minus the balance, which starts below zero by the points added in
      // and reaches the full loan amount when paid off. For example, with 202000 borrowed on
      // 200000, a balance of 201500 plots as -1500.
      yvalues1[i] = (loanAmount - balance1);

      // Scenario B follows the same steps with its own rate, payment and balance.
      pmtInterest  = Math.round(balance2 * monthlyRate2);
      pmtPrincipal = monthlyPmt2 - pmtInterest;

      // never pay more principal than the remaining balance
      if (pmtPrincipal > balance2) {
        long principalToNotPay = pmtPrincipal - balance2;
        if (principalToNotPay > 0) {
          pmtPrincipal -= principalToNotPay;
        }
      }

      balance2 -= pmtPrincipal;
      cumulativePayments2 += (pmtPrincipal + pmtInterest);
      yvalues2[i] = (loanAmount - balance2);
    }

    // Looks for the first month where the gap between the curves changes sign. cmp holds the
    // previous month's gap and starts at 0, so month 0 can never count as a crossing.
    int    inflectionPoint=-1;
    double cmp         = 0.0D;
    double newCmp      = 0.0D;
    boolean oneHasBetterPoints=true;

    for (int i = 0; i < numPayments; i++) {
      newCmp = yvalues1[i] - yvalues2[i];
      if (Main.DEBUG) {
        System.err.println(i + ": newCmp: " + newCmp + " val1: " + yvalues1[i] + " val2: " + yvalues2[i]);
      }

      // A was behind and is now ahead, so A is reported as the better choice from this month on.
      if ((cmp < 0.0D) && (newCmp > 0.0D)) {
        oneHasBetterPoints  = true;
        inflectionPoint = i;
        break;
      }

      // The reverse crossing: B overtakes A, so B is reported as the better choice.
      if ((cmp > 0.0D) && (newCmp < 0.0D)) {
        oneHasBetterPoints  = false;
        inflectionPoint = i;
        break;
      }

      cmp = newCmp;
    }

    // Series colours match the border title colours set in preferencesUpdated: blue for A and red
    // for B.
    XYGraphDataSet dataSet1 = new XYGraphDataSet(scenarioATxt, null, null, xvalues, yvalues1,
                                               mdGUI.getColors().reportBlueFG);
    XYGraphDataSet dataSet2 = new XYGraphDataSet(scenarioBTxt, null, null, xvalues, yvalues2,
                                               mdGUI.getColors().reportRedFG);

    LineGraphModel lgm = new LineGraphModel(new XYGraphDataSet[] { dataSet1, dataSet2 });
    lgm.setXAxisType(-204);
    lgm.setThreeD(false);
    // Values on the graph are labelled in the currency selected in the combo at this recompute.
    lgm.setValueLabeler(new CurrencyGraphLabeler(mdGUI, ct));
    graph.setModel(lgm);
    
    // update the advice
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
      // The crossing index is split into years and months; for example, index 40 gives 3 years and
      // 4 months.
      int infYears  = inflectionPoint / 12;
      int infMonths = inflectionPoint % 12;
      // The advice is assembled from five localised fragments placed around the period and the two
      // scenario names, in this fixed order.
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
      descArea.setText(advice.toString());
    }

  }

  /**
   * The currency combo is the only component that registers this panel as an action listener.
   */
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == currencyChoice) {
      currencyTypeSelected();
    }
  }

  /**
   * Only the amount field's currency changes here; the graph is not redrawn until a field next
   * loses focus.
   */
  private void currencyTypeSelected() {
    CurrencyType ct = (CurrencyType) currencyChoice.getSelectedItem();
    if (ct != null) {
      loanAmtField.setCurrencyType(ct);
    }
  }

  /**
   * Reapplies the user's decimal character to the rate, points and amount fields, and reloads
   * every label, title and scenario name from the string table. A later recompute picks up the new
   * names.
   */
  public void preferencesUpdated() {
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    char dec  = prefs.getDecimalChar();

    rate1Field.setDecimalCharacter(dec);
    rate2Field.setDecimalCharacter(dec);
    
    pts1Field.setDecimalCharacter(dec);
    pts2Field.setDecimalCharacter(dec);
    
    loanAmtField.setDecimalCharacter(dec, groupingChar);
    loanAmtField.updatePreferences(prefs);
    
    scenarioATxt = mdGUI.getStr("scenario_a");
    scenarioBTxt = mdGUI.getStr("scenario_b");
    // Titles show the scenario names padded with spaces and ending in a colon, with colours
    // matching the graph series.
    scenarioABorder.setTitle(" " + scenarioATxt + ": ");
    scenarioBBorder.setTitle(" " + scenarioBTxt + ": ");

    scenarioABorder.setTitleColor(mdGUI.getColors().reportBlueFG);
    scenarioBBorder.setTitleColor(mdGUI.getColors().reportRedFG);

    currencyLabel.setText(mdGUI.getStr("currency")+": ");
    loanAmtLabel.setText(mdGUI.getStr("loan_amt")+": ");
    loanTermLabel.setText(mdGUI.getStr("loan_term_yrs")+": ");
    rate1Label.setText(mdGUI.getStr("loan_rate")+": ");
    rate2Label.setText(mdGUI.getStr("loan_rate")+": ");
    pts1Label.setText(mdGUI.getStr("loan_pts")+": ");
    pts2Label.setText(mdGUI.getStr("loan_pts")+": ");
  }

  public void goneAway() {

  }


  class Payment {
    int pmtNum = 0;
    long date = 0L;
    long principalPaid = 0L;
    long extraPrincipalPaid = 0L;
    long interestPaid = 0L;
    long balance      = 0L;
  }

}
