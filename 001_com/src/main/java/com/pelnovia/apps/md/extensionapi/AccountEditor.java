package com.pelnovia.apps.md.extensionapi;

import com.zaltaria.pelnovia.model.Account;

import java.util.List;

/**
 * Extra fields that an extension adds to the account info editor
 * (FeatureModuleContext.registerAccountEditor).
 */
public interface AccountEditor {
  /** Whether this editor's fields are shown for the given account. */
  boolean applyToAccount(Account account);

  /** The fields to show for the account last given to applyToAccount. */
  List<EditorField> getEditorFields();
}
