/*
 * Draws a budget's spending progress, taking the bar value from a BudgetStatus scaled to the bar's
 * maximum and picking the colour scheme from the status and account type. A healthy status gives
 * green, an OK status gives yellow, and anything else gives red on yellow. The outline colour is
 * held by the BudgetBarUI delegate, so each colour change goes to both the component and that
 * delegate.
 */
package com.pelnovia.apps.md.view.gui.budget.view;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetBarUI;

import java.awt.Color;

import javax.swing.JProgressBar;

public class BudgetProgressBar extends JProgressBar {

  /**
   * The same delegate installed by setUI, kept so the colour setters can change its outline
   * colour.
   */
  private BudgetBarUI bbUI;

  private static final Color HEALTH_COLOR  = Color.green.darker();
  private static final Color WARNING_COLOR = Color.yellow.darker();
  private static final Color DANGER_COLOR  = Color.red.darker();

  public BudgetProgressBar() {
    this(0, 100);
  }

  public BudgetProgressBar(int min, int max) {
    super(min, max);

    bbUI = new BudgetBarUI();
    setUI(bbUI);
  }

  @Override
  public void setValue(int n) {
    // The plain int setter is blocked, so the value and colours can only change together through
    // the status-based overload.
    throw new UnsupportedOperationException("Use setValue(BudgetStatus)");
  }

  public void setValue(BudgetStatus status, Account.AccountType type) {
    // The status scales its ratio into this bar's range, using the current maximum (100 with the
    // no-argument constructor).
    int value = status.getNormalizedBudgetRatio(getMaximum());
    super.setValue(value);

    // The order matters: a status that is both healthy and OK is drawn green.
    if(status.isHealthy(type)) setHealthy();
    else if(status.isOK(type)) setNormal();
    else                       setDanger();

    repaint();
  }

  /**
   * Healthy is green text and stroke on a white background.
   */
  private void setHealthy() {
    setBackground(Color.white);
    setForeground(HEALTH_COLOR);
    bbUI.setOutlineColor(HEALTH_COLOR);
  }

  /**
   * Normal is yellow text and stroke on a white background.
   */
  private void setNormal() {
    setBackground(Color.white);
    setForeground(WARNING_COLOR);
    bbUI.setOutlineColor(WARNING_COLOR);
  }

  /**
   * Danger is red text and stroke on a warning-yellow background.
   */
  private void setDanger() {
    setBackground(WARNING_COLOR);
    setForeground(DANGER_COLOR);
    bbUI.setOutlineColor(DANGER_COLOR);
  }
}
