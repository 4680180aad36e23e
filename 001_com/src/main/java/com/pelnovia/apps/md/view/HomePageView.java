package com.pelnovia.apps.md.view;

import com.zaltaria.pelnovia.model.AccountBook;

import javax.swing.JComponent;

/**
 * A section of the home page. Built-in views and views that extensions register
 * (Main.registerHomePageView) implement it; toString() gives the name shown to the user.
 */
public interface HomePageView {
  /** A unique ID used to store the view's place on the home page. */
  String getID();

  /** The component that shows this view for the given book. */
  JComponent getGUIView(AccountBook book);

  /** Called with false when the view is hidden or its book is closed. */
  void setActive(boolean active);

  /** Updates the shown values. */
  void refresh();

  /** Drops what the view holds for the current book. */
  void reset();
}
