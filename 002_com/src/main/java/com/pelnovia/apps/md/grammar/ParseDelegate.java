/*
 * Contract for a text parser that also owns a Swing component and can show it.
 */
package com.pelnovia.apps.md.grammar;

import javax.swing.JComponent;

public interface ParseDelegate {
    public boolean parse(String text);
    public JComponent getUI();
    public void showUI();
    public void reset();
}
