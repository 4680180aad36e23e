package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action for setting the date range based on the associated date range option key.
 *
 */
public class DateRangeAction
    extends
      AbstractAction {

  private final String           _dateRangeOption;
  private final IBudgetBarController _controller;

  public DateRangeAction(final IBudgetBarController controller, final String dateOptionKey) {
    // The action label is the localized string for the option key, while the raw key is what gets
    // passed on when chosen.
    super(controller.getStr(dateOptionKey));
    _dateRangeOption = dateOptionKey;
    _controller = controller;
  }

  @Override
  public void actionPerformed(final ActionEvent event) {
    _controller.setDateRangeSelection(_dateRangeOption);
  }
}
