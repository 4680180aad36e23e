package com.pelnovia.apps.md.view.gui.budget.model;

import com.zaltaria.pelnovia.model.PeriodType;

/**
 * Interface for models whose data is displayed in terms of a PeriodType.
 *
 */
public interface PeriodTypeModel {

    /**
      * Returns the PeriodType that the table data is being viewed in.
      */
    public PeriodType getPeriodType();

    /**
     * Implementers must re-express their displayed data in the new period type.
     */
    public void setPeriodType(PeriodType periodType);

}
