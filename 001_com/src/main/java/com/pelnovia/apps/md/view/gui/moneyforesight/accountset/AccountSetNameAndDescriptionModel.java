/*
 * Backs the add and edit dialog for an account set's name and description as a JGoodies bean that
 * fires a change event from each setter. Every property change except the save-enabled flag reruns
 * the injected validator on the whole model and stores the result in a ValidationResultModel. An
 * errors event from that result model then recomputes saveActionEnabled, which fires its own
 * event. The mode field starts unset, and one of the two reset methods assigns it before anything
 * else, since the validator asks isEditMode and isAddMode.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.jgoodies.binding.beans.Model;
import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.ValidationResultModel;
import com.jgoodies.validation.Validator;
import com.jgoodies.validation.util.DefaultValidationResultModel;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;

import java.beans.PropertyChangeEvent;
import java.util.Optional;
import java.util.UUID;

public final class AccountSetNameAndDescriptionModel extends Model {

    public static final String PROPERTYNAME_WINDOW_TITLE = "windowTitle";
    public static final String PROPERTYNAME_NAME = "name";
    public static final String PROPERTYNAME_DESCRIPTION = "description";
    public static final String PROPERTYNAME_SAVE_ENABLED = "saveActionEnabled";

    private final ValidationResultModel validationResultModel = new DefaultValidationResultModel();
    private final Validator<AccountSetNameAndDescriptionModel> validator;
    /**
     * Unset until resetInAddMode or resetInEditMode runs; isEditMode and isAddMode both read it.
     */
    private Optional<Mode> mode;
    private String windowTitle;
    private String name;
    private String description;
    private Optional<UUID> accountSetId = Optional.empty();
    private boolean saveActionEnabled;

    public AccountSetNameAndDescriptionModel(Validator<AccountSetNameAndDescriptionModel> validator, String windowTitle) {
        this.validator = validator;
        this.windowTitle = windowTitle;
        // The model listens to its own events, so every setter that fires a change also triggers
        // revalidation.
        this.addPropertyChangeListener(this::updateValidationResult);
        // Save-enabled follows errors events of the result model, not this bean's property changes
        // directly.
        this.validationResultModel.addPropertyChangeListener(ValidationResultModel.PROPERTY_ERRORS, evt -> updateSaveActionEnabled());
    }

    public void setWindowTitle(String windowTitle) {
        String oldValue = this.windowTitle;
        this.windowTitle = windowTitle;
        firePropertyChange(PROPERTYNAME_WINDOW_TITLE, oldValue, this.windowTitle);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        String oldValue = this.name;
        // Input is trimmed before storing, so the validator and listeners see the trimmed value,
        // not the raw text.
        this.name = StringUtil.trim(name);
        firePropertyChange(PROPERTYNAME_NAME, oldValue, this.name);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        String oldValue = this.description;
        this.description = StringUtil.trim(description);
        firePropertyChange(PROPERTYNAME_DESCRIPTION, oldValue, this.description);
    }

    public String getWindowTitle() {
        return windowTitle;
    }

    public boolean isSaveActionEnabled() {
        return saveActionEnabled;
    }

    private void updateSaveActionEnabled() {
        setSaveActionEnabled(!validationResultModel.hasErrors());
    }

    private void setSaveActionEnabled(boolean saveActionEnabled) {
        boolean oldValue = this.saveActionEnabled;
        this.saveActionEnabled = saveActionEnabled;
        firePropertyChange(PROPERTYNAME_SAVE_ENABLED, oldValue, this.saveActionEnabled);
    }

    public void setAccountSetId(UUID accountSetId) {
        // Null means no stored set, as in add mode; this setter fires no event, so it triggers no
        // validation by itself.
        this.accountSetId = Optional.ofNullable(accountSetId);
    }

    public Optional<UUID> getAccountSetId() {
        return accountSetId;
    }

    private void updateValidationResult(PropertyChangeEvent evt) {
        // Skipping the flag's own event breaks a cycle: validation changes the errors, the errors
        // change the flag, and the flag's event would otherwise start validation again.
        if(PROPERTYNAME_SAVE_ENABLED.equals(evt.getPropertyName())) {
            return;
        }

        ValidationResult validationResult = validator.validate(this);
        validationResultModel.setResult(validationResult);
    }

    public ValidationResultModel getValidationResultModel() {
        return this.validationResultModel;
    }

    public void resetInAddMode() {
        // Mode is set first because setWindowTitle below already fires an event, which runs the
        // validator, which reads the mode.
        mode = Optional.of(Mode.ADD);
        setWindowTitle("Add Account Set");
        setAccountSetId(null);
        // The name is cleared here, so this setter's revalidation reports "Name is mandatory" and
        // save stays disabled until a name is typed.
        setName(null);
        setDescription(null);
    }

    public void resetInEditMode(AccountSetModel accountSetModel) {
        mode = Optional.of(Mode.EDIT);
        setWindowTitle("Edit Account Set");
        // The id goes in before the name, so the duplicate-name check that setName triggers
        // already excludes this set itself.
        setAccountSetId(accountSetModel.getId());
        setName(accountSetModel.getName());
        setDescription(accountSetModel.getDescription().orElse(null));
    }

    public boolean isEditMode() {
        return mode.equals(Optional.of(Mode.EDIT));
    }

    public boolean isAddMode() {
        return mode.equals(Optional.of(Mode.ADD));
    }

    public enum Mode {ADD, EDIT}
}
