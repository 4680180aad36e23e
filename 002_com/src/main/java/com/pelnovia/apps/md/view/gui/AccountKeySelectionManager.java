package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * A KeySelectionManager for Accounts that selects based on the first
 * letters of the account's names.
 */
public class AccountKeySelectionManager implements JComboBox.KeySelectionManager {
  private long lastKeyHit = 0;
  private String lastPrefix = "";
  private JComponent componentToRepaint = null;
  private boolean useBaseAccountName = false;
  
  /* Class constructor */
  public AccountKeySelectionManager() {
    ;
  }
  
  /* Class constructor
   * @param component repaint this component if a match is made
   */
  public AccountKeySelectionManager(JComponent component) {
    componentToRepaint = component;
  }
  
  public void setUseBaseAccountName(boolean useBaseAccountName) {
    this.useBaseAccountName = useBaseAccountName;
  }
  
  /**
   * Given a prefix and a list of account names, check whether each prefix
   * character matches the first letter of the corresponding name.
   *
   * @param  names  account names
   * @param  prefix  prefix for search
   * @return  0 for no match, 1 for a partial match, 2 for an exact match,
   *          3 if the prefix is longer than the list of names
   */
  private int nameMatches(String names[],String prefix) {
    /* Check to see if the prefix matches all of the acronyms. */
    for (int i=0;i<prefix.length();i++) {
      // A prefix with more letters than the account has name levels counts as an over match, not a
      // failure.
      if (i >= names.length)
        return 3;  /* Prefix is longer than the names */
      // An empty name level can never match a prefix letter.
      if (names[i].length() > 0) {
        if (prefix.charAt(i) != names[i].charAt(0))
          return 0;
      } else
        return 0;
    }
    // An exact match means each name level contributes exactly one prefix letter, e.g. "AC" for
    // "Assets:Checking".
    if (names.length == prefix.length())
      return 2;  /* Complete exact match */
    /* The prefix matches the leading names only */
    return 1;
  }
  
  /**
   * Given a key and a model, finds an item that matches and returns that
   * index. Returns -1 if no match is found.
   *
   * @param  aKey  the key that was typed
   * @param  model  the data model for the JComboBox
   * @return  the index of an item that matches the key, or -1 if none found
   */
  public int selectionForKey(char aKey,ComboBoxModel model) {
    /* See if we need to reset */
    if (System.currentTimeMillis() > (lastKeyHit+2000)) {
      // Keys typed more than 2000 ms apart start a new prefix.
      lastPrefix = "";
    }
    // Both sides of the comparison rely on upper case, so the first letters of account names must
    // also be upper case to match.
    lastPrefix = (lastPrefix+aKey).toUpperCase();
    lastKeyHit = System.currentTimeMillis();
    // A prefix made only of whitespace selects nothing, but it is kept for the next keystroke.
    if (lastPrefix.trim().length() <= 0) {
      return -1;
    }
    int lastPartialMatch = -1;  /* Complete partial matches */
    int lastOverMatch = -1; /* Over qualified matches */
    for (int i=0;i<model.getSize();i++) {
      Account item = (Account) model.getElementAt(i);
      /* Check all possible names */
      String names[] = null;
      if (useBaseAccountName)
        names = new String[] { item.getAccountName() };
      else
        names = item.getAllAccountNames();
      int result = nameMatches(names,lastPrefix);
      switch (result) {
        case 0:
          /* Not a match */
          continue;
        case 2:
          /* Exact match, go with it */
          if (componentToRepaint != null) {
            componentToRepaint.repaint();
          }
          // The first exact match wins at once; partial and over matches only mark the earliest
          // index seen.
          return i;
        case 1:
          /* Partial match, note it and keep going */
          if (lastPartialMatch < 0) lastPartialMatch = i;
          break;
        case 3:
          /* Over match, note it and keep going */
          if (lastOverMatch < 0) lastOverMatch = i;
          break;
      }
    }
    // Over matches take priority over partial matches.
    if (lastOverMatch >= 0) {
      if (componentToRepaint != null) {
        componentToRepaint.repaint();
      }
      return lastOverMatch;
    }
    if (lastPartialMatch >= 0) {
      if (componentToRepaint != null) {
        componentToRepaint.repaint();
      }
      return lastPartialMatch;
    }
    return -1;
  }
}
