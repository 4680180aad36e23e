/*
 * Builds the Swing form for creating or editing one security sub-account of an investment account.
 * The constructor lays out the shared fields (security, broker, phone, comments) above a type
 * selector and five type-specific cards in a CardLayout, and the selector's index decides which
 * card shows. setSecurityAccount copies an account into the widgets, and saveSecurity copies them
 * back. The combo index order differs from the stored security-type codes, so getSecurityType and
 * the switches in both methods translate between the two. The card-building methods assign the
 * widget fields those two methods read, so the constructor must finish before either is called.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.model.CurrencyTable;
import com.pelnovia.apps.md.model.CurrencyType;
import com.pelnovia.apps.md.model.InvestmentAccount;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SecurityAccount;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JRateField;

import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Listens for actions from exactly three sources, typeChoice, bondType and newSecurityButton, and
 * actionPerformed tells them apart by event source.
 */
public class SecurityInfoPanel
    extends JPanel
    implements ActionListener {

  /**
   * Holds CurrencyType objects rather than strings, so saveSecurity can cast the selection
   * straight back to a CurrencyType.
   */
  private JComboBox securityChoice;
  private JButton newSecurityButton;
  private JTextField brokerField;
  private JTextField phoneField;
  private JTextArea commentsField;

  /**
   * Index order is stock, mutual, cd, bond, option; getSecurityType turns that index into the
   * stored type code.
   */
  private JComboBox typeChoice;
  private JPanel cardPanel;

  /**
   * Supplies the sub-accounts that rebuildSecurityList filters against, and the currency type
   * every currency field on the cards is built with.
   */
  private InvestmentAccount parentAcct;
  private RootAccount rootAccount;
  private CurrencyTable currTable;
  private PelnoviaGUI mdGUI;
  private ResourceBundle res = null;

  // stock
  private JComboBox exchangeChoice = null;
  /**
   * Assigned by newStockCard; the initial nulls are replaced during construction.
   */
  private JCurrencyField dividendField = null;
  private JRadioButton avgCostButton;
  private JRadioButton lotMatchButton;
  private ButtonGroup costBasisButtons;

  // bond
  private JComboBox bondType = null;
  /**
   * Assigned by newBondCard, which also adds the listener that drives handleBond.
   */
  private JCurrencyField faceValue = null;
  private JDateField maturityDate = null;
  private JRateField couponRate = null;

  private JPanel panel;

  // cd
  private JRateField aprField = null;
  /**
   * Index 0 stands for half a year and index n for n years; the index itself is what gets stored
   * as the number of years.
   */
  private JComboBox numYearsChoice = null;
  private JComboBox compoundingFrequencyChoice = null;

  // option
  private JCurrencyField strikePriceField = null;
  /**
   * Uses a rate field, not a currency field like strikePriceField, so the option price is not tied
   * to the account currency.
   */
  private JRateField optionPriceField;
  private ButtonGroup optionButtons = null;
  private JRadioButton callButton = null;
  private JRadioButton putButton = null;
  /**
   * Index 0 to 11 follows January to December and is stored directly as the month.
   */
  private JComboBox monthChoice = null;

  private UserPreferences prefs;
  private CardLayout cardLayout;
  /**
   * altDecimalChar is whichever of '.' and ',' the preference did not choose, and the currency
   * fields accept either character.
   */
  private char decimalChar, altDecimalChar;

  public SecurityInfoPanel(PelnoviaGUI mdGUI, InvestmentAccount parentAcct) {
    this.mdGUI = mdGUI;
    this.parentAcct = parentAcct;
    rootAccount = parentAcct.getRootAccount();
    currTable = rootAccount.getCurrencyTable();
    prefs = mdGUI.getMain().getPreferences();
    res = mdGUI.getResources();
    decimalChar = prefs.getDecimalChar();
    // For example, a preference of ',' gives '.', and any other preference, including '.', gives
    // ','.
    altDecimalChar = (decimalChar == ',') ? '.' : ',';

    securityChoice = new JComboBox();
    // A null current security means no sub-account's security is exempt, so every security already
    // held is left out.
    rebuildSecurityList(null);
    newSecurityButton = new JButton(mdGUI.getStr("new_sec_win"));

    brokerField = new JTextField("", 20);
    phoneField = new JTextField("", 20);
    commentsField = new JTextArea(3, 20);

    typeChoice = new JComboBox();
    typeChoice.addItem(res.getString("sec_stock"));
    typeChoice.addItem(res.getString("sec_mutual"));
    typeChoice.addItem(res.getString("sec_cd"));
    typeChoice.addItem(res.getString("sec_bond"));
    typeChoice.addItem(res.getString("sec_option"));
    // The listener is attached only after the items are added, so filling the list cannot call
    // shuffleCards before cardLayout exists.
    typeChoice.addActionListener(this);

    setLayout(new GridBagLayout());

    cardLayout = new CardLayout();
    cardPanel = new JPanel(cardLayout);

    JPanel typePanel = new JPanel(new GridBagLayout());

    // These builders assign the per-type widget fields as a side effect, and later calls
    // dereference them without null checks.
    JPanel stockCard = newStockCard();
    JPanel bondCard = newBondCard();
    JPanel mutualCard = newMutualCard();
    JPanel cdCard = newCdCard();
    JPanel stockOptionCard = newStockOptionCard();
    // The card names must match the strings used in shuffleCards and setSecurityAccount, because
    // CardLayout looks cards up by name.
    cardPanel.add(stockCard, "stock_card");
    cardPanel.add(bondCard, "bond_card");
    cardPanel.add(mutualCard, "mutual_card");
    cardPanel.add(cdCard, "cd_card");
    cardPanel.add(stockOptionCard, "stock_option_card");
    cardPanel.setBorder(new EmptyBorder(4, 0, 4, 0));
    // The stock card matches index 0, which typeChoice selects once its first item is added.
    cardLayout.show(cardPanel, "stock_card");
    cardPanel.setVisible(true);
    typePanel.add(new JLabel(res.getString("sec_type") + ": ", SwingConstants.RIGHT),
                  AwtUtil.getConstraints(0, 0, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    typePanel.add(typeChoice,
                  AwtUtil.getConstraints(1, 0, 1f, 0f, 1, 1, true, true, 2, 0, 2, 2));
    typePanel.add(cardPanel,
                  AwtUtil.getConstraints(0, 1, 1f, 1f, 2, 1, true, true, 2, 2, 2, 2));
    typePanel.setBorder(new CompoundBorder(LineBorder.createGrayLineBorder(),
                                           new EmptyBorder(8, 8, 8, 8)));

    // y advances after the last component of each row, giving rows 0 to 5: security, broker,
    // phone, comments, a spacer and the type panel.
    int x = 0, y = 0;
    add(new JLabel(res.getString("sec") + ": ", SwingConstants.RIGHT),
        AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    add(securityChoice,
        AwtUtil.getConstraints(x + 1, y, 1f, 0f, 1, 1, true, true, 2, 0, 2, 2));
    add(newSecurityButton,
        AwtUtil.getConstraints(x + 2, y++, 0f, 0f, 1, 1, true, true, 2, 0, 2, 2));
    add(new JLabel(res.getString("sec_broker") + ": ", SwingConstants.RIGHT),
        AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    add(brokerField,
        AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));
    add(new JLabel(res.getString("sec_phone") + ": ", SwingConstants.RIGHT),
        AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    add(phoneField,
        AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));
    add(new JLabel(res.getString("sec_comments") + ": ", SwingConstants.RIGHT),
        AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    add(new JScrollPane(commentsField),
        AwtUtil.getConstraints(x + 1, y++, 1f, 1f, 2, 1, true, true, 2, 0, 2, 2));
    add(Box.createVerticalStrut(6),
        AwtUtil.getConstraints(x + 1, y++, 0f, 0f, 1, 1, false, false, 2, 2, 2, 2));
    // The type panel spans four columns so it is at least as wide as the three-column rows above
    // it.
    add(typePanel,
        AwtUtil.getConstraints(x, y++, 1f, 1f, 4, 1, true, true));
    setBorder(new EmptyBorder(13, 13, 13, 13));

    newSecurityButton.addActionListener(this);
  }

  /**
   * Collects every security held by a sub-account into a Hashtable used as a set, with
   * empty-string values. It skips currentCurr so the account being edited keeps its own security
   * in the list. It then lists only type-1 currencies that are not in that set. For example, if
   * sub-accounts hold A and B and the account holding A is edited, the set is {B} and A stays
   * selectable.
   */
  private void rebuildSecurityList(CurrencyType currentCurr) {
    securityChoice.removeAllItems();
    Hashtable existingCurrs = new Hashtable();
    for (int i = parentAcct.getSubAccountCount() - 1; i >= 0; i--) {
      CurrencyType c = parentAcct.getSubAccount(i).getCurrencyType();
      if (c != currentCurr) {
        existingCurrs.put(c, "");
      }
    }

    // list only securities not already held by another sub-account
    CurrencyType[] currs = currTable.getAllCurrencies();
    for (int i = 0; i < currs.length; i++)
      if (currs[i].getCurrencyType() == 1 &&
          !existingCurrs.containsKey(currs[i])) {
        securityChoice.addItem(currs[i]);
      }
  }

  /**
   * A negative account number marks an account that has not been saved yet. Only such accounts may
   * change their security or create a new one; existing accounts show their security locked. A
   * null security leaves the list as it was.
   */
  public void setSecurityAccount(SecurityAccount secAcct) {
    CurrencyType security = secAcct.getCurrencyType();
    if (security != null) {
      rebuildSecurityList(security);
      securityChoice.setSelectedItem(security);
    }
    boolean isNewAcct = secAcct.getAccountNum() < 0;
    securityChoice.setEnabled(isNewAcct);
    newSecurityButton.setVisible(isNewAcct);
    // Switches on the stored type code: 0 is cd, 1 bond, 2 mutual, 4 option, and 3 or any unknown
    // code falls through to stock. Each case selects the card and the matching typeChoice index
    // itself.
    switch (secAcct.getSecurityType()) {
        case 0:
          cardLayout.show(cardPanel, "cd_card");
          typeChoice.setSelectedIndex(2);
          aprField.setValue(secAcct.getAPR());
          int numYears = secAcct.getNumYears();
          // Clamps out-of-range values to the last entry. For example, a stored 60 with 51 entries
          // selects index 50, the "50" entry.
          if (numYears < numYearsChoice.getItemCount()) {
            numYearsChoice.setSelectedIndex(secAcct.getNumYears());
          }
          else {
            numYearsChoice.setSelectedIndex(numYearsChoice.getItemCount() - 1);
          }
          // Converts the stored compounding value to a list position, since the last two list
          // entries are in a different order from the values.
          compoundingFrequencyChoice.setSelectedIndex(getCompoundingIndex(secAcct.
              getCompounding()));
          break;

        case 1:
          cardLayout.show(cardPanel, "bond_card");
          typeChoice.setSelectedIndex(3);
          faceValue.setValue(secAcct.getFaceValue());
          // The coupon is set before bondType, so if the bond-type selection reaches handleBond,
          // its zeroing for zero-coupon bonds is not overwritten afterwards.
          couponRate.setValue(secAcct.getAPR());
          maturityDate.setDate(secAcct.getMaturity());
          bondType.setSelectedIndex(secAcct.getBondType());
          break;

        case 2:
          cardLayout.show(cardPanel, "mutual_card");
          typeChoice.setSelectedIndex(1);
          break;

        case 4:
          cardLayout.show(cardPanel, "stock_option_card");
          typeChoice.setSelectedIndex(4);
          // Both buttons are set explicitly, because setting only one to false would not select
          // its partner in the group.
          putButton.setSelected(secAcct.getPut());
          callButton.setSelected(!secAcct.getPut());
          optionPriceField.setValue(secAcct.getOptionPrice());
          strikePriceField.setValue(secAcct.getStrikePrice());
          monthChoice.setSelectedIndex(secAcct.getMonth());
          break;

        default:
        case 3:
          cardLayout.show(cardPanel, "stock_card");
          typeChoice.setSelectedIndex(0);
          // The combo is editable, so an exchange string that is not among the four built-in
          // entries can still be shown.
          exchangeChoice.setSelectedItem(secAcct.getExchange());
          dividendField.setValue(secAcct.getDividend());
          avgCostButton.setSelected(secAcct.getUsesAverageCost());
          lotMatchButton.setSelected(!secAcct.getUsesAverageCost());
          break;
    }
    // The shared fields are copied for every security type, after the card-specific values.
    brokerField.setText(secAcct.getBroker());
    phoneField.setText(secAcct.getBrokerPhone());
    commentsField.setText(secAcct.getComment());
  }

  /**
   * Returns false after showing an error, without changing acct, when no security is selected,
   * which includes an empty list. Otherwise the account takes its name from the chosen security.
   */
  public boolean saveSecurity(SecurityAccount acct) {
    CurrencyType sec = (CurrencyType)securityChoice.getSelectedItem();
    if(null == sec) {
      mdGUI.showErrorMessage(AwtUtil.getFrame(this), mdGUI.getStr("select_or_add_security"));
      return false;
    }
    acct.setAccountName(sec.getName());
    acct.setCurrencyType(sec);
    acct.setBroker(brokerField.getText());
    acct.setBrokerPhone(phoneField.getText());
    acct.setComment(commentsField.getText());

    // Every save marks the account hidden on the home page, whatever its previous setting was.
    acct.setHideOnHomePage(true);

    // Switches on the stored code, not the combo index. The default branch therefore handles
    // options (4), and fields of the other types are left as they were on acct.
    int secType = getSecurityType();
    switch (secType) {

        case 0:
          acct.setAPR(aprField.getValue());
          acct.setNumYears(numYearsChoice.getSelectedIndex());
          acct.setCompounding(getCompoundingValue(compoundingFrequencyChoice.
                                                  getSelectedIndex()));
          break;

        case 1:
          acct.setFaceValue(faceValue.getValue());
          acct.setAPR(couponRate.getValue());
          acct.setMaturity(maturityDate.getDate().getTime());
          acct.setBondType(bondType.getSelectedIndex());
          break;

        case 2:
          break;

        case 3:
          acct.setDividend(dividendField.getValue());
          acct.setExchange((String)exchangeChoice.getSelectedItem());
          acct.setUsesAverageCost(avgCostButton.isSelected());
          break;

        default:
          acct.setPut(putButton.isSelected());
          acct.setOptionPrice(optionPriceField.getValue());
          acct.setStrikePrice(strikePriceField.getValue());
          acct.setMonth(monthChoice.getSelectedIndex());
      }
    // The type code is written last, after the values that belong to that type.
    acct.setSecurityType(secType);
    return true;
  }

  /**
   * An index outside 0 to 4 leaves the current card showing. The revalidate call makes the panel
   * lay out the newly shown card again.
   */
  private void shuffleCards() {
    int type = typeChoice.getSelectedIndex();
    switch (type) {
        case 0:
          cardLayout.show(cardPanel, "stock_card");
          break;
        case 1:
          cardLayout.show(cardPanel, "mutual_card");
          break;
        case 2:
          cardLayout.show(cardPanel, "cd_card");
          break;
        case 3:
          cardLayout.show(cardPanel, "bond_card");
          break;
        case 4:
          cardLayout.show(cardPanel, "stock_option_card");
          break;
    }
    cardPanel.revalidate();
  }

  /**
   * Index 3 is the fourth bond-type entry, the zero-coupon one. Choosing another type makes the
   * rate editable again but leaves it at zero.
   */
  private void handleBond() {
    int i = bondType.getSelectedIndex();
    // zero-coupon bonds have no coupon rate
    if (i == 3) {
      couponRate.setValue(0.0);
      couponRate.setEditable(false);
    }
    else {
      couponRate.setEditable(true);
    }
  }

  /**
   * Events from any other source are ignored.
   */
  public void actionPerformed(ActionEvent e) {
    Object obj = e.getSource();
    if (obj == typeChoice) {
      shuffleCards();
    }
    else if (obj == bondType) {
      handleBond();
    }
    else if (obj == newSecurityButton) {
      createNewSecurity();
    }
  }

  /**
   * Builds a blank security with id -1 and today's stripped date int, and edits it in a
   * CurrInfoPanel dialog. A dialog result of 2 returns without saving. Otherwise the currency is
   * saved, and the list is rebuilt with the new security as the exempt current one so it is
   * listed, then selected.
   */
  private void createNewSecurity() {
    CurrencyType curr = new CurrencyType(-1, "", "", 1.0, 4, "", "", "",
                                         Util.getStrippedDateInt(),
                                         1,
                                         currTable);
    CurrInfoPanel cip = new CurrInfoPanel(mdGUI.getMain(), curr);
    if (2 == GenericDialog.showDialog(mdGUI.getStr("new_sec_win"), cip,
                                      3, this,
                                      mdGUI.getResources())) {
      return;
    }
    cip.saveCurrency();
    rebuildSecurityList(curr);
    securityChoice.setSelectedItem(curr);
  }

  /**
   * Maps the combo index to the stored type code; the switch in setSecurityAccount is its inverse.
   * For example, choosing the bond entry at index 3 returns 1, so saveSecurity takes its bond
   * branch. Any index above 3 returns 4, the option code.
   */
  public int getSecurityType() {
    int type = typeChoice.getSelectedIndex();
    switch (type) {
        case 0:
          return 3;
        case 1:
          return 2;
        case 2:
          return 0;
        case 3:
          return 1;
        default:
          return 4;
    }

  }

  /**
   * Average cost starts selected, so a new stock account defaults to average cost unless
   * setSecurityAccount or the user changes it.
   */
  private JPanel newStockCard() {

    JPanel stockPanel = new JPanel(new GridBagLayout());
    dividendField = new JCurrencyField(parentAcct.getCurrencyType(), currTable,
                                       decimalChar, altDecimalChar);
    dividendField.setAllowQuickDecimal(true);
    dividendField.updatePreferences(prefs);
    exchangeChoice = new JComboBox();
    exchangeChoice.addItem(res.getString("nyse"));
    exchangeChoice.addItem(res.getString("nasdaq"));
    exchangeChoice.addItem(res.getString("amex"));
    exchangeChoice.addItem(res.getString("otc"));
    // Being editable allows exchanges outside the list. saveSecurity casts the selected item to
    // String, which holds for both the built-in entries and typed text.
    exchangeChoice.setEditable(true);

    // The button group makes average cost and lot matching mutually exclusive.
    costBasisButtons = new ButtonGroup();
    avgCostButton = new JRadioButton(res.getString("avg_cost"), true);
    costBasisButtons.add(avgCostButton);
    lotMatchButton = new JRadioButton(res.getString("lot_match"));
    costBasisButtons.add(lotMatchButton);
    JPanel costBasisPanel = new JPanel();
    costBasisPanel.add(avgCostButton);
    costBasisPanel.add(lotMatchButton);

    int x = 0, y = 0;
    stockPanel.add(new JLabel(res.getString("sec_exchange") + ": ", SwingConstants.RIGHT),
                   AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    stockPanel.add(exchangeChoice,
                   AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));
    stockPanel.add(new JLabel(res.getString("dividend") + ": ", SwingConstants.RIGHT),
                   AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    stockPanel.add(dividendField,
                   AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));
    stockPanel.add(new JLabel(res.getString("cost_basis") + ": ", SwingConstants.RIGHT),
                   AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    stockPanel.add(costBasisPanel,
                   AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));

    stockPanel.setVisible(true);
    return stockPanel;
  }

  private JPanel newBondCard() {

    JPanel bondPanel = new JPanel(new GridBagLayout());
    faceValue = new JCurrencyField(parentAcct.getCurrencyType(), currTable,
                                   decimalChar, altDecimalChar);
    faceValue.setAllowQuickDecimal(true);
    faceValue.updatePreferences(prefs);
    couponRate = new JRateField(decimalChar);
    maturityDate = new JDateField(prefs.getShortDateFormatter());

    bondType = new JComboBox();
    bondType.addItem(res.getString("gov_bond"));
    bondType.addItem(res.getString("mun_bond"));
    bondType.addItem(res.getString("corp_bond"));
    bondType.addItem(res.getString("zero_bond"));

    int x = 0, y = 0;
    bondPanel.add(new JLabel(res.getString("bond_type") + ": ", SwingConstants.RIGHT),
                  AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    bondPanel.add(bondType,
                  AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));
    bondPanel.add(new JLabel(res.getString("face_value") + ": ", SwingConstants.RIGHT),
                  AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    bondPanel.add(faceValue,
                  AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));
    bondPanel.add(new JLabel(res.getString("bond_coupon") + ": ", SwingConstants.RIGHT),
                  AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    bondPanel.add(couponRate,
                  AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));
    bondPanel.add(new JLabel(res.getString("maturity_date") + ": ", SwingConstants.RIGHT),
                  AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    bondPanel.add(maturityDate,
                  AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));

    // Added after the four items are in place, so filling the combo does not trigger handleBond.
    bondType.addActionListener(this);
    bondPanel.setVisible(true);
    return bondPanel;
  }

  /**
   * Mutual funds have no type-specific fields, which is why saveSecurity's case 2 writes nothing
   * beyond the shared fields.
   */
  private JPanel newMutualCard() {
    JPanel mutualPanel = new JPanel(new GridBagLayout());
    mutualPanel.setVisible(true);
    return mutualPanel;
  }

  private JPanel newCdCard() {
    JPanel cdPanel = new JPanel(new GridBagLayout());
    aprField = new JRateField(decimalChar);

    // Produces 51 entries, "0.5" followed by "1" to "50", which the clamp in setSecurityAccount
    // relies on.
    numYearsChoice = new JComboBox();
    numYearsChoice.addItem("0.5");
    for (int i = 1; i <= 50; i++) {
      numYearsChoice.addItem(String.valueOf(i));
    }

    // Positions 0 to 4; getCompoundingIndex and getCompoundingValue translate between these
    // positions and stored values.
    compoundingFrequencyChoice = new JComboBox();
    compoundingFrequencyChoice.addItem(res.getString("r_daily"));
    compoundingFrequencyChoice.addItem(res.getString("r_weekly"));
    compoundingFrequencyChoice.addItem(res.getString("r_monthly"));
    compoundingFrequencyChoice.addItem(res.getString("bdgt_int_q"));
    compoundingFrequencyChoice.addItem(res.getString("r_annually"));

    int x = 0, y = 0;
    cdPanel.add(new JLabel(res.getString("cd_apr") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    cdPanel.add(aprField,
                AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));
    cdPanel.add(new JLabel(res.getString("compounding") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    cdPanel.add(compoundingFrequencyChoice,
                AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));
    cdPanel.add(new JLabel(res.getString("num_years") + ": ", SwingConstants.RIGHT),
                AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    cdPanel.add(numYearsChoice,
                AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));

    cdPanel.setVisible(true);

    return cdPanel;
  }

  /**
   * Call starts selected, the same default rule that the stock card applies to average cost.
   */
  private JPanel newStockOptionCard() {
    JPanel stockOptionPanel = new JPanel(new GridBagLayout());

    optionButtons = new ButtonGroup();
    callButton = new JRadioButton(res.getString("call"), true);
    optionButtons.add(callButton);
    putButton = new JRadioButton(res.getString("put"));
    optionButtons.add(putButton);
    JPanel optionPanel = new JPanel();
    optionPanel.add(callButton);
    optionPanel.add(putButton);

    optionPriceField = new JRateField(decimalChar);
    strikePriceField = new JCurrencyField(parentAcct.getCurrencyType(), currTable,
                                          decimalChar, altDecimalChar);
    strikePriceField.setAllowQuickDecimal(true);
    strikePriceField.updatePreferences(prefs);
    monthChoice = new JComboBox();
    monthChoice.addItem(res.getString("january"));
    monthChoice.addItem(res.getString("february"));
    monthChoice.addItem(res.getString("march"));
    monthChoice.addItem(res.getString("april"));
    monthChoice.addItem(res.getString("may"));
    monthChoice.addItem(res.getString("june"));
    monthChoice.addItem(res.getString("july"));
    monthChoice.addItem(res.getString("august"));
    monthChoice.addItem(res.getString("september"));
    monthChoice.addItem(res.getString("october"));
    monthChoice.addItem(res.getString("november"));
    monthChoice.addItem(res.getString("december"));

    int x = 0, y = 0;
    stockOptionPanel.add(optionPanel,
                         AwtUtil.getConstraints(x, y++, 1f, 0f, 3, 1, true, true));
    stockOptionPanel.add(new JLabel(res.getString("option_price") + ": ",
                                    SwingConstants.RIGHT),
                         AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    stockOptionPanel.add(optionPriceField,
                         AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));
    stockOptionPanel.add(new JLabel(res.getString("strike_price") + ": ", SwingConstants.RIGHT),
                         AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    stockOptionPanel.add(strikePriceField,
                         AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));
    stockOptionPanel.add(new JLabel(res.getString("ex_month") + ": ", SwingConstants.RIGHT),
                         AwtUtil.getConstraints(x, y, 0f, 0f, 1, 1, true, true, 2, 2, 2, 0));
    stockOptionPanel.add(monthChoice,
                         AwtUtil.getConstraints(x + 1, y++, 1f, 0f, 2, 1, true, true, 2, 0, 2, 2));

    stockOptionPanel.setVisible(true);
    return stockOptionPanel;
  }

  // maps a stored compounding value to its position in the frequency list
  private static final int getCompoundingIndex(int compoundingValue) {
    // Stored values 1 and 2 keep their position, 3 goes to position 4 and 4 to position 3. Any
    // other value, 0 included, goes to position 0. For example, a stored 3 selects the fifth
    // entry.
    switch (compoundingValue) {
        case 1:
          return 1;
        case 2:
          return 2;
        case 3:
          return 4;
        case 4:
          return 3;
        default:
          return 0;
    }
  }

  // maps a position in the frequency list to the stored compounding value
  private static final int getCompoundingValue(int compoundingIdx) {
    // This is the exact inverse of getCompoundingIndex for positions 0 to 4, so loading and then
    // saving keeps the value. A stored value outside the known set comes back as 0 on the next
    // save.
    switch (compoundingIdx) {
        case 1:
          return 1;
        case 2:
          return 2;
        case 3:
          return 4;
        case 4:
          return 3;
        default:
          return 0;
    }
  }

}
