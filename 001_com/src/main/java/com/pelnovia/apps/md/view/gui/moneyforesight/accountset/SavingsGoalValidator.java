/*
 * Checks a savings goal view model by running the date, amount and currency checks in turn and
 * collecting all their errors in one result. Each error is keyed by the view model's property name
 * for the field it concerns.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;

public final class SavingsGoalValidator implements Validator<EditSavingsGoalViewModel> {
    @Override
    public ValidationResult validate(EditSavingsGoalViewModel editSavingsGoalViewModel) {
        ValidationResult result = new ValidationResult();
        validateDate(editSavingsGoalViewModel, result);
        validateAmount(editSavingsGoalViewModel, result);
        validateCurrency(editSavingsGoalViewModel, result);
        return result;
    }

    private void validateDate(EditSavingsGoalViewModel editSavingsGoalViewModel, ValidationResult result) {
        // Zero stands for no date, which is also the value an unset int date field starts with.
        if (editSavingsGoalViewModel.getPelnoviaDateInt() == 0) {
            result.addError("Date is mandatory", EditSavingsGoalViewModel.PROPERTYNAME_DATE);
        }
    }

    private void validateAmount(EditSavingsGoalViewModel editSavingsGoalViewModel, ValidationResult result) {
        String amountString = editSavingsGoalViewModel.getAmountString();
        // A blank or null amount gets only the mandatory error; returning here keeps it from also
        // being reported as not a number.
        if (StringUtil.isNullOrBlank(amountString)) {
            result.addError("Amount is mandatory", EditSavingsGoalViewModel.PROPERTYNAME_AMOUNT_STRING);
            return;
        }

        try {
            // Double.parseDouble trims surrounding whitespace, so " 3.5 " passes, while "12,5" or
            // "3.5 EUR" fails.
            Double.parseDouble(amountString);
        } catch (NumberFormatException e) {
            result.addError("Amount must be a number", EditSavingsGoalViewModel.PROPERTYNAME_AMOUNT_STRING);
        }
    }

    private void validateCurrency(EditSavingsGoalViewModel editSavingsGoalViewModel, ValidationResult result) {
        if (editSavingsGoalViewModel.getSelectedCurrency() == null) {
            result.addError("Currency is mandatory", EditSavingsGoalViewModel.PROPERTYNAME_SELECTED_CURRENCY);
        }
    }
}
