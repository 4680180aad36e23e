/*
 * Holds the editable state of one savings goal (date, amount text, currency, window title) as
 * bound properties, and keeps a validation result and a save-enabled flag current. Every property
 * change except the save flag's own reruns SavingsGoalValidator over the whole model. When the
 * result model reports a change in its errors property, the save flag is recomputed.
 * resetInAddMode and resetInEditMode fill the fields and record the mode; getAmount and
 * getCurrencyAmount turn the current text and currency into values.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.util.DateUtil;
import com.jgoodies.binding.beans.Model;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.Validator;
import com.jgoodies.validation.util.DefaultValidationResultModel;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.currency.CurrencyTypeComparator;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

/**
 * The model/viewmodel for the {@link SavingsGoal} editing dialog.
 */
public final class EditSavingsGoalViewModel extends Model {
    /**
     * Each constant is the name sent with that property's change events and the name the dialog
     * binds by, so it must match the getter and setter, e.g. pelnoviaDateInt for
     * getPelnoviaDateInt.
     */
    public static final String PROPERTYNAME_SAVE_ACTION_ENABLED = "saveActionEnabled";
    public static final String PROPERTYNAME_WINDOW_TITLE = "windowTitle";
    public static final String PROPERTYNAME_CURRENCY_TYPE_CHOICES = "currencyTypeChoices";
    public static final String PROPERTYNAME_SELECTED_CURRENCY = "selectedCurrency";
    public static final String PROPERTYNAME_DATE = "pelnoviaDateInt";
    public static final String PROPERTYNAME_AMOUNT_STRING = "amountString";
    private final ValidationResultModel validationResultModel = new DefaultValidationResultModel();
    private final Validator<EditSavingsGoalViewModel> validator = new SavingsGoalValidator();
    private final FeatureModuleContext featureModuleContext;
    private String windowTitle;
    private boolean saveActionEnabled;
    private CurrencyType selectedCurrency;
    private int pelnoviaDateInt;
    private String amountString;
    /**
     * Stays empty until a reset method runs, so isAddMode reports false for a model that was never
     * reset.
     */
    private Optional<Mode> mode = Optional.empty();

    public enum Mode {
        ADD,
        EDIT
    }

    public EditSavingsGoalViewModel(FeatureModuleContext featureModuleContext) {
        this.featureModuleContext = featureModuleContext;
        // Set before the listener below is added, so this first value triggers no validation.
        setSelectedCurrency(baseCurrency());
        addPropertyChangeListener(this::updateValidationResult);
        validationResultModel.addPropertyChangeListener("errors", evt -> updateSaveActionEnabled());
    }

    private CurrencyType baseCurrency() {
        AccountBook currentAccountBook = featureModuleContext.getCurrentAccountBook();
        // Without an open account book there is no base currency; the null selection then fails
        // the validator's currency check.
        if (currentAccountBook != null) {
            return currentAccountBook.getCurrencies().getBaseType();
        }
        return null;
    }

    public CurrencyType getSelectedCurrency() {
        return selectedCurrency;
    }

    public void setSelectedCurrency(CurrencyType currencyType) {
        CurrencyType oldValue = this.selectedCurrency;
        this.selectedCurrency = currencyType;
        firePropertyChange(PROPERTYNAME_SELECTED_CURRENCY, oldValue, selectedCurrency);
    }

    public List<CurrencyType> getCurrencyTypeChoices() {
        List<CurrencyType> result = new LinkedList<>();
        AccountBook currentAccountBook = featureModuleContext.getCurrentAccountBook();
        if (currentAccountBook != null) {
            CurrencyTable currencyTable = currentAccountBook.getCurrencies();
            result.addAll(currencyTable.getAllCurrencies());
        }
        // A new list is built and sorted on every call, so callers get an empty list, not null,
        // when no book is open.
        Collections.sort(result, CurrencyTypeComparator.INSTANCE);
        return result;
    }

    public ValidationResultModel getValidationResultModel() {
        return validationResultModel;
    }

    private void updateValidationResult(PropertyChangeEvent evt) {
        // The save flag's own change event is skipped, so recomputing the flag doesn't start
        // another validation pass.
        if (PROPERTYNAME_SAVE_ACTION_ENABLED.equals(evt.getPropertyName())) {
            return;
        }
        ValidationResult validationResult = validator.validate(this);
        validationResultModel.setResult(validationResult);
    }

    public boolean isSaveActionEnabled() {
        return saveActionEnabled;
    }

    private void updateSaveActionEnabled() {
        boolean oldValue = saveActionEnabled;
        // Example: with a valid date and currency, a blank amount adds an error, hasErrors turns
        // true and Save is disabled; entering 12.5 clears the error and Save is enabled again.
        saveActionEnabled = !validationResultModel.hasErrors();
        firePropertyChange(PROPERTYNAME_SAVE_ACTION_ENABLED, oldValue, saveActionEnabled);
    }

    public String getWindowTitle() {
        return windowTitle;
    }

    public void setWindowTitle(String windowTitle) {
        String oldValue = this.windowTitle;
        this.windowTitle = windowTitle;
        firePropertyChange(PROPERTYNAME_WINDOW_TITLE, oldValue, this.windowTitle);
    }

    public int getPelnoviaDateInt() {
        return pelnoviaDateInt;
    }

    /**
     * Alias for {@link #setPelnoviaDateInt(int)}.
     */
    public void setDate(int dateInt){
        setPelnoviaDateInt(dateInt);
    }

    /**
     * Alias for {@link #getPelnoviaDateInt()}.
     */
    public int getDate(){
        return pelnoviaDateInt;
    }

    public void setPelnoviaDateInt(int dateInt) {
        int oldValue = this.pelnoviaDateInt;
        this.pelnoviaDateInt = dateInt;
        firePropertyChange(PROPERTYNAME_DATE, oldValue, this.pelnoviaDateInt);
    }

    public String getAmountString() {
        return amountString;
    }

    public void setAmountString(String amountString) {
        String oldValue = this.amountString;
        this.amountString = amountString;
        firePropertyChange(PROPERTYNAME_AMOUNT_STRING, oldValue, this.amountString);
    }

    public void resetInAddMode() {
        mode = Optional.of(Mode.ADD);
        setWindowTitle("Add Savings Goal");
        // Each setter fires its own change and each change reruns the validator, so the result
        // matches the new values once the last setter returns.
        setPelnoviaDateInt(DateUtil.getStrippedDateInt());
        // A null amount makes the validator report the amount as mandatory until one is entered.
        setAmountString(null);
        setSelectedCurrency(baseCurrency());
    }

    public void resetInEditMode(SavingsGoal selectedSavingsGoal) {
        mode = Optional.of(Mode.EDIT);
        setWindowTitle("Edit Savings Goal");
        setDate(selectedSavingsGoal.getDate());
        setAmountString(String.valueOf(selectedSavingsGoal.getCurrencyAmount().getAmount()));
        setSelectedCurrency(selectedSavingsGoal.getCurrencyAmount().getCurrencyType());
    }

    /**
     * Text that doesn't parse as a double, such as "12,5", gives 0 here instead of an error; the
     * validator is what flags it.
     */
    public double getAmount() {
        try {
            return Double.parseDouble(amountString);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public CurrencyAmount getCurrencyAmount() {
        // A new CurrencyAmount is built on each call from the current currency and parsed amount;
        // the currency is null when none is selected.
        return new CurrencyAmount(getSelectedCurrency(), getAmount());
    }

    public boolean isAddMode() {
        return mode.map(m -> m == Mode.ADD).orElse(false);
    }

    public Optional<Mode> getMode() {
        return mode;
    }
}
