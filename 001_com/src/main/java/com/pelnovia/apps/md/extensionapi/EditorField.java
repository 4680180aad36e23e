package com.pelnovia.apps.md.extensionapi;

import javax.swing.JComponent;

/**
 * One field that an extension adds to the account editor (see AccountEditor).
 */
public interface EditorField {
  /** The label: a String or a JComponent, or null for none. */
  Object getLabel();

  /** The editing component. */
  JComponent getField();

  /** Stores the edited value into the account; called when the account info is saved. */
  void saveEdits();
}
