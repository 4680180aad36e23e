package com.pelnovia.apps.md.view.gui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;
import java.awt.Point;
import java.util.List;

/**
 * A component (or a container of components) that offers a context menu. MDActionManager asks the
 * nearest one above a clicked component for the items that the menu acts on, and tells it of double
 * clicks.
 */
public interface ContextPopupable {
  /** the items the context menu at the given point of source acts on; null or empty for no menu */
  @Nullable List<Object> getContextMenuTargets(@NotNull Component source, @NotNull Point atPoint);

  /**
   * Called on a double click on source at atPoint, with the same arguments that
   * getContextMenuTargets takes.
   */
  void doubleClicked(@NotNull Component source, @NotNull Point atPoint);
}
