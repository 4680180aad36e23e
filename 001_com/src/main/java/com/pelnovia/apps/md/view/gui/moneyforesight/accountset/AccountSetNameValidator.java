/*
 * Checks only the name of the account set dialog model and reports each error against the name
 * property. A blank or missing name is an error, and so is a name already held by a set in the
 * repository. In edit mode the set carrying the model's own id is skipped, so a set can keep its
 * current name.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.jgoodies.validation.ValidationResult;
import com.jgoodies.validation.Validator;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil;

import java.util.function.Predicate;

public final class AccountSetNameValidator implements Validator<AccountSetNameAndDescriptionModel> {

    final AccountSetModelRepository accountSetModelRepository;

    public AccountSetNameValidator(AccountSetModelRepository accountSetModelRepository) {
        this.accountSetModelRepository = accountSetModelRepository;
    }

    @Override
    public ValidationResult validate(AccountSetNameAndDescriptionModel model) {
        ValidationResult result = new ValidationResult();
        validateName(model, result);
        return result;
    }

    private void validateName(AccountSetNameAndDescriptionModel model, ValidationResult result) {
        if(StringUtil.isNullOrBlank(model.getName())) {
            result.addError("Name is mandatory", AccountSetNameAndDescriptionModel.PROPERTYNAME_NAME);
        }
        // && binds tighter than ||, so this reads as (edit mode and a clash with another set) or
        // (add mode and a clash with any set).
        if(model.isEditMode() && nameExistsInEditMode(model) || model.isAddMode() && nameExistsInAddMode(model)) {
            result.addError("Name is already in use", AccountSetNameAndDescriptionModel.PROPERTYNAME_NAME);
        }
    }

    private boolean nameExistsInEditMode(AccountSetNameAndDescriptionModel model) {
        return accountSetModelRepository.accountSetModelStream()
                .anyMatch(notSameId(model).and(nameIsEqual(model)));
    }

    private Predicate<AccountSetModel> notSameId(AccountSetNameAndDescriptionModel nameAndDescriptionModel) {
        // When the model holds no id, orElse(null) gives null, which no stored id equals, so every
        // set counts as different.
        return accountSetModel -> !accountSetModel.getId().equals(nameAndDescriptionModel.getAccountSetId().orElse(null));
    }

    private Predicate<AccountSetModel> nameIsEqual(AccountSetNameAndDescriptionModel nameAndDescriptionModel) {
        // Exact, case-sensitive match against the trimmed model name: "Savings" clashes with
        // "Savings" but not with "savings".
        return accountSetModel -> accountSetModel.getName().equals(nameAndDescriptionModel.getName());
    }

    private boolean nameExistsInAddMode(AccountSetNameAndDescriptionModel model) {
        return accountSetModelRepository.accountSetModelStream()
                .anyMatch(nameIsEqual(model));
    }
}
