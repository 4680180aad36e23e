package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.Account.AccountType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

/**
 * The home page section that lists the accounts of one type with their balances. Its title is the
 * string under titleKey; the chosen balance type and whether the section is expanded are kept in
 * the given preferences.
 */
public class GenericAccountView extends AccountView {
  private final String viewID;
  private final AccountType accountType;
  private final String titleKey;
  private final String balanceTypePref;
  private final String expandedPref;

  /**
   * All arguments are stored as given; none is checked for null.
   */
  public GenericAccountView(PelnoviaGUI mdGUI, String viewID, AccountType accountType, String titleKey,
                            String balanceTypePref, String expandedPref) {
    super(mdGUI);
    this.viewID = viewID;
    this.accountType = accountType;
    this.titleKey = titleKey;
    this.balanceTypePref = balanceTypePref;
    this.expandedPref = expandedPref;
  }

  @Override
  protected AccountType getAccountType() {
    return accountType;
  }

  @Override
  protected String getBalanceTypePref() {
    return balanceTypePref;
  }

  @Override
  protected String getSectionExpandedPref() {
    return expandedPref;
  }

  /**
   * The same viewID passed in, independent of titleKey.
   */
  public String getID() {
    return viewID;
  }

  @Override
  public String toString() {
    // Looked up on every call rather than stored, so the title follows the GUI's current strings.
    return mdGUI.getStr(titleKey);
  }
}
