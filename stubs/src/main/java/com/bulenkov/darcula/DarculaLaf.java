/*
 * Stand-in for the Darcula look and feel com.bulenkov.darcula.DarculaLaf (not served on Maven
 * Central), used by the 2020 MacDarkModeTheme: it hands on to FlatLaf's dark look and feel.
 */
package com.bulenkov.darcula;

import com.formdev.flatlaf.FlatDarkLaf;

public class DarculaLaf extends FlatDarkLaf {
  @Override
  public String getName() {
    return "Darcula";
  }
}
