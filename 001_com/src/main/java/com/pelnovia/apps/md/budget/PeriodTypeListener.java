package com.pelnovia.apps.md.budget;

import com.pelnovia.apps.md.view.gui.budget.model.PeriodTypeModel;

/**
 * Something whose budget periods follow a period type (week, month, year...) that can be changed;
 * the budget table model is one.
 */
public interface PeriodTypeListener extends PeriodTypeModel {
}
