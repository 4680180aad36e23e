/*
 * Builds and runs a Swing form for editing a security holding that sits under an investment
 * account. The form covers the security picker, broker details, cost basis method, security type
 * and subtype, and the extra fields for stocks, CDs, bonds and options. The constructor creates
 * every widget, adds each one as a LabeledField row to the inherited fields list, and then calls
 * setSecurity to copy the account's stored values into the widgets. Picking a type runs
 * securityTypeSelected, which shows only the rows for that type and rebuilds the subtype combo
 * from SecuritySubtypeManager. saveEdits writes every widget back to the account, including values
 * on hidden rows.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CompoundingType;
import com.zaltaria.pelnovia.model.CurrencySearch;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.SecurityType;
import com.pelnovia.apps.md.controller.EditSecuritySubtypes;
import com.pelnovia.apps.md.controller.SecuritySubtypeManager;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListDialog;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListResult;
import com.pelnovia.apps.md.view.resources.DisplayableChoice;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class SecurityAccountInfoPanel extends AccountInfoPanel implements ActionListener {
  /**
   * The account being edited, its parent investment account and its book; the constructor sets
   * them and setSecurity sets them again.
   */
  private Account account;
  private Account invAcct;
  private AccountBook book;

  /**
   * Decimal separator taken from preferences; otherChar holds the other of comma and period, and
   * both are passed to the amount fields.
   */
  private char dec;
  private char otherChar;

  /**
   * Loads and saves the subtype lists for each security type; shared by the subtype combo and the
   * subtype editor.
   */
  private SecuritySubtypeManager subtypeManager;

  private JRateField optionPriceField;
  private JCurrencyField dividendField;

  /**
   * Lists the book's securities through the filter built in the constructor; goneAway passes its
   * release on to this model.
   */
  private CurrencyModel securityListModel;
  private JComboBox securityChoice;
  private JButton newSecurityButton;
  private JComboBox typeChoice;
  /**
   * Index 0 always holds the "none" entry, and real subtypes follow from index 1.
   */
  private JComboBox _subTypeChoice;
  private JComboBox exchangeChoice;
  private JComboBox bondType;
  private JCurrencyField faceValue;
  private JDateField maturityDate;
  private JRateField aprField;
  private JComboBox numYearsChoice;
  private JComboBox compoundingFrequencyChoice;
  private JCurrencyField strikePriceField;
  private JRadioButton callButton;
  private JRadioButton putButton;
  private JComboBox monthChoice;
  private JRadioButton avgCostButton;
  private JRadioButton lotMatchButton;
  private JTextField brokerField;
  private JTextField phoneField;
  private JTextArea commentsField;

  /**
   * Rows are kept as fields so securityTypeSelected can show or hide them as a group.
   */
  private LabeledField divEntry;
  private LabeledField aprEntry;
  private LabeledField numYearEntry;
  private LabeledField compFreqEntry;
  private LabeledField faceValEntry;
  private LabeledField maturityDateEntry;
  private LabeledField bondTypeEntry;
  private LabeledField optionEntry;
  private LabeledField optionPriceEntry;
  private LabeledField strikePriceEntry;
  private LabeledField optionMonthEntry;

  /**
   * Built from an MDAction with this panel as listener, so actionPerformed tells it apart by
   * comparing the event source.
   */
  private JLinkLabel _editSubTypeButton;

  /**
   * Creates an account info panel for a security account. The panel
   * allows the user to edit the security, broker details, cost basis and the settings particular to security types.
   * @param accountToEdit   the Account to edit
   * @param mdGUI  parent PelnoviaGUI object
   * @param isCreating true if account is new (not saved yet); false if existing account
   */

  public SecurityAccountInfoPanel(Account accountToEdit, PelnoviaGUI mdGUI, boolean isCreating) {
    super(mdGUI, accountToEdit, isCreating);
    // Example: a preference of ',' makes otherChar '.'; any other decimal character, such as '.',
    // makes otherChar ','.
    this.dec = this.mdGUI.getMain().getPreferences().getDecimalChar();
    this.otherChar = (dec==',') ? '.' : ',';
    UserPreferences prefs = mdGUI.getPreferences();
    account = accountToEdit;
    invAcct = account.getParentAccount();
    book = accountToEdit.getBook();
    subtypeManager  = new SecuritySubtypeManager(book, prefs, mdGUI);
    // The account counts as new when the book has no item with its UUID yet, whatever isCreating
    // says.
    final boolean isNewAcct = accountToEdit.getBook().getItemForID (accountToEdit.getUUID())==null;
    // Only SECURITY currencies pass. With no parent account, or when editing a saved account,
    // every security passes. For a new account, any security already held by a sibling sub-account
    // is dropped so it cannot be picked twice. Example: if the parent already holds securities A
    // and B, the combo offers all the others.
    CurrencySearch currFilter = new CurrencySearch() {
      public boolean matches(CurrencyType curr) {
        if (curr.getCurrencyType () != CurrencyType.Type.SECURITY) return false;
        Account iacct = invAcct;
        if (iacct==null) return true;
        if (!isNewAcct) return true;
        // filter out existing securities
        for (int i=iacct.getSubAccountCount()-1; i>=0; i--) {
          Account subAcct = iacct.getSubAccount(i);
          if (subAcct.getCurrencyType().equals(curr)) return false;
        }
        return true;
      }
    };
    securityListModel = new CurrencyModel (book.getCurrencies(), currFilter);
    securityChoice = new JComboBox(securityListModel);
    newSecurityButton = new JButton(mdGUI.getStr("new_sec_win"));
    brokerField = new JTextField("", 20);
    phoneField = new JTextField("", 20);
    commentsField = new JTextArea(3, 20);
    commentsField.setWrapStyleWord(true);
    commentsField.setLineWrap(true);
    typeChoice = new JComboBox();
    typeChoice.addItem(new SecTypeChoice(this.mdGUI, SecurityType.STOCK));
    typeChoice.addItem(new SecTypeChoice(this.mdGUI, SecurityType.MUTUAL));
    typeChoice.addItem(new SecTypeChoice(this.mdGUI, SecurityType.CD));
    typeChoice.addItem(new SecTypeChoice(this.mdGUI, SecurityType.BOND));
    typeChoice.addItem(new SecTypeChoice(this.mdGUI, SecurityType.OPTION));
    typeChoice.addItem(new SecTypeChoice(this.mdGUI, SecurityType.OTHER));
    // The listener is attached before setSecurity runs, so the type selection made there can also
    // reach actionPerformed.
    typeChoice.addActionListener(this);
    _subTypeChoice = new JComboBox();
    _editSubTypeButton = new JLinkLabel(MDAction.create(this.mdGUI, "edit", this));

    this.setLayout(new GridBagLayout());

    this.avgCostButton = PelnoviaLAF.fixForMac(new JRadioButton(mdGUI.getStr("avg_cost"), true));
    this.lotMatchButton = PelnoviaLAF.fixForMac(new JRadioButton(mdGUI.getStr("lot_match")));
    ButtonGroup costBasisButtons = new ButtonGroup();
    costBasisButtons.add(this.avgCostButton);
    costBasisButtons.add(this.lotMatchButton);

    JPanel costBasisPanel = new JPanel(new GridBagLayout());
    costBasisPanel.add(this.avgCostButton, GridC.getc(0, 0));
    costBasisPanel.add(this.lotMatchButton, GridC.getc(1, 0));
    costBasisPanel.add(Box.createHorizontalStrut(1), GridC.getc(2, 0).wx(1));

    // Dividend, face value and strike price fields all use the parent investment account's
    // currency.
    this.dividendField = new JCurrencyField(invAcct.getCurrencyType(), book.getCurrencies(), dec, otherChar);
    this.dividendField.setAllowQuickDecimal(true);
    this.dividendField.updatePreferences(prefs);

    this.exchangeChoice = new JComboBox(new String[] {mdGUI.getStr("nyse"), mdGUI.getStr("nasdaq"), mdGUI.getStr("amex"), mdGUI.getStr("otc")});

    this.faceValue = new JCurrencyField(invAcct.getCurrencyType(), book.getCurrencies(), dec, otherChar);
    this.faceValue.setAllowQuickDecimal(true);
    this.faceValue.updatePreferences(prefs);
    this.maturityDate = new JDateField(prefs.getShortDateFormatter());
    this.bondType = new JComboBox(new String[] {mdGUI.getStr("gov_bond"), mdGUI.getStr("mun_bond"), mdGUI.getStr("corp_bond"), mdGUI.getStr("zero_bond")});
    this.aprField = new JRateField(dec);
    this.numYearsChoice = new JComboBox();
    // Index 0 means half a year and index i means i years, which gives 51 entries. setSecurity and
    // saveEdits store the index, not the text.
    this.numYearsChoice.addItem("0.5");
    for (int i = 1; i <= 50; i++) this.numYearsChoice.addItem(String.valueOf(i));
    
    // The order here is only for display; setSecurity selects by CompTypeChoice.equals, which
    // compares compounding types.
    Vector<CompTypeChoice> compChoiceList = new Vector<CompTypeChoice>();
    compChoiceList.add(new CompTypeChoice(mdGUI, CompoundingType.DAILY));
    compChoiceList.add(new CompTypeChoice(mdGUI, CompoundingType.WEEKLY));
    compChoiceList.add(new CompTypeChoice(mdGUI, CompoundingType.MONTHLY));
    compChoiceList.add(new CompTypeChoice(mdGUI, CompoundingType.QUARTERLY));
    compChoiceList.add(new CompTypeChoice(mdGUI, CompoundingType.ANNUALLY));
    this.compoundingFrequencyChoice = new JComboBox(compChoiceList);

    JPanel optionPanel = new JPanel(new GridBagLayout());
    optionPanel.add(this.callButton = new JRadioButton(mdGUI.getStr("call"), true), GridC.getc(0,0));
    optionPanel.add(this.putButton = new JRadioButton(mdGUI.getStr("put")), GridC.getc(1,0));
    optionPanel.add(Box.createHorizontalStrut(1), GridC.getc(2,0).wx(1));

    ButtonGroup optionButtons = new ButtonGroup();
    optionButtons.add(this.callButton);
    optionButtons.add(this.putButton);
    this.optionPriceField = new JRateField(dec);
    this.strikePriceField = new JCurrencyField(invAcct.getCurrencyType(), book.getCurrencies(), dec, otherChar);
    this.strikePriceField.setAllowQuickDecimal(true);
    this.strikePriceField.updatePreferences(prefs);
    this.monthChoice = new JComboBox(new String[] {mdGUI.getStr("january"), mdGUI.getStr("february"),
      mdGUI.getStr("march"), mdGUI.getStr("april"), mdGUI.getStr("may"), mdGUI.getStr("june"),
      mdGUI.getStr("july"), mdGUI.getStr("august"), mdGUI.getStr("september"), mdGUI.getStr("october"),
      mdGUI.getStr("november"), mdGUI.getStr("december")});
    
    // The security picker row exists only for new accounts. For saved accounts securityChoice is
    // still filled by setSecurity and read by saveEdits.
    if (isNewAcct) {
      JPanel secP = new JPanel(new GridBagLayout());
      secP.add(securityChoice, GridC.getc(0,0).wx(1).fillx().insets(0,0,0,4));
      secP.add(newSecurityButton, GridC.getc(1,0));
      fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "sec"), secP));
    }

    this.fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "sec_broker"), brokerField));
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "sec_phone"), phoneField));

    this.fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "cost_basis"), costBasisPanel));

    this.fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "sec_type"), typeChoice));
    JPanel subTypePanel = new JPanel(new GridBagLayout());
    subTypePanel.add(_subTypeChoice, GridC.getc(0,0).wx(1).fillboth());
    subTypePanel.add(_editSubTypeButton, GridC.getc(1, 0).fillnone().leftInset(8).east());
    this.fields.add(new LabeledField(UiUtil.getLabelText(mdGUI, "sec_subtype"), subTypePanel));

    this.fields.add(this.divEntry = new LabeledField(UiUtil.getLabelText(mdGUI, "dividend"), this.dividendField));
    this.fields.add(this.bondTypeEntry = new LabeledField(UiUtil.getLabelText(mdGUI, "bond_type"), this.bondType));
    this.fields.add(this.faceValEntry = new LabeledField(UiUtil.getLabelText(mdGUI, "face_value"), this.faceValue));
    this.fields.add(this.maturityDateEntry = new LabeledField(UiUtil.getLabelText(mdGUI, "maturity_date"), this.maturityDate));

    this.fields.add(this.aprEntry = new LabeledField(UiUtil.getLabelText(mdGUI, "cd_apr"), this.aprField));
    this.fields.add(this.compFreqEntry = new LabeledField(UiUtil.getLabelText(mdGUI, "compounding"), this.compoundingFrequencyChoice));
    this.fields.add(this.numYearEntry = new LabeledField(UiUtil.getLabelText(mdGUI, "num_years"), this.numYearsChoice));

    // The call/put row has no label text.
    this.fields.add(this.optionEntry = new LabeledField(null, optionPanel));
    this.fields.add(this.optionPriceEntry = new LabeledField(UiUtil.getLabelText(mdGUI, "option_price"), this.optionPriceField));
    this.fields.add(this.strikePriceEntry = new LabeledField(UiUtil.getLabelText(mdGUI, "strike_price"), this.strikePriceField));
    this.fields.add(this.optionMonthEntry = new LabeledField(UiUtil.getLabelText(mdGUI, "ex_month"), this.monthChoice));

    LabeledField commentslf = new LabeledField(UiUtil.getLabelText(mdGUI, "sec_comments"), new JScrollPane(commentsField));
    fields.add(commentslf);
    commentslf.fillHeight = true;

    // Lays out the rows collected in fields, so every row must be added before this call.
    this.reloadFields();
    newSecurityButton.addActionListener(this);
    // This listener is attached before setSecurity, so loading a bond whose stored type is the
    // fourth entry runs the handler, which clears and locks the APR field.
    bondType.addActionListener(this);

    setSecurity(accountToEdit);
  }

  /**
   * Copies one security account's stored values into every widget. It can be called again to point
   * the panel at another account, because it resets account, invAcct and book first.
   */
  public void setSecurity(Account secAcct) {
    this.account = secAcct;
    this.invAcct = secAcct.getParentAccount();
    this.book = secAcct.getBook();

    CurrencyType security = secAcct.getCurrencyType();
    if (security != null) {
      System.err.println("Setting selected securitycurr: " + security);
      // Selection works only if the filtered model holds this security.
      securityChoice.setSelectedItem(security);
    }

    // Saved accounts cannot change their security, so the picker is disabled and the new-security
    // button is hidden.
    final boolean isNewAcct = secAcct.getBook().getItemForID (secAcct.getUUID())==null;
    securityChoice.setEnabled(isNewAcct);
    this.newSecurityButton.setVisible(isNewAcct);
    this.aprField.setValue(secAcct.getAPR());

    // Clamps out-of-range values to the last entry. Example: a stored 10 selects "10", while a
    // stored 60 (not below 51) selects index 50, shown as "50".
    int numYears = secAcct.getNumYears();
    if (numYears < numYearsChoice.getItemCount()) {
      numYearsChoice.setSelectedIndex(secAcct.getNumYears());
    }
    else {
      numYearsChoice.setSelectedIndex(numYearsChoice.getItemCount() - 1);
    }

    compoundingFrequencyChoice.setSelectedItem(new CompTypeChoice(mdGUI, secAcct.getCompounding()));
    boolean usesAvgCost = secAcct.getUsesAverageCost();
    // For a new account, the last cost basis choice saved under "default_avg_cost" wins, and the
    // account's own flag is only the fallback.
    if (isNewAcct) usesAvgCost = book.getLocalStorage().getBoolean("default_avg_cost", usesAvgCost);

    this.faceValue.setValue(secAcct.getFaceValue());
    this.maturityDate.setDate(secAcct.getMaturity());
    // Bond type and expiry month are stored as combo indexes, so the order of those string lists
    // must not change.
    this.bondType.setSelectedIndex(secAcct.getBondType());
    this.putButton.setSelected(secAcct.getPut());
    this.callButton.setSelected(!secAcct.getPut());
    this.optionPriceField.setValue(secAcct.getOptionPrice());
    this.strikePriceField.setValue(secAcct.getStrikePrice());
    this.monthChoice.setSelectedIndex(secAcct.getMonth());
    // The exchange is stored as the text shown in the combo, as written by saveEdits.
    this.exchangeChoice.setSelectedItem(secAcct.getExchange());
    this.dividendField.setValue(secAcct.getDividend());
    this.avgCostButton.setSelected(usesAvgCost);
    this.lotMatchButton.setSelected(!usesAvgCost);
    this.brokerField.setText(secAcct.getBroker());
    this.phoneField.setText(secAcct.getBrokerPhone());
    this.commentsField.setText(secAcct.getComment());

    // Selecting the type and then calling securityTypeSelected directly makes sure row visibility
    // and subtypes follow the loaded type.
    SecTypeChoice initialChoice = new SecTypeChoice(this.mdGUI, secAcct.getSecurityType());
    this.typeChoice.setSelectedItem(initialChoice);
    securityTypeSelected();
  }

  /**
   * Returns false and changes nothing when no security is selected. Otherwise it writes every
   * widget to the account, whatever the type, and returns true.
   */
  public boolean saveEdits() {
    CurrencyType sec = (CurrencyType)securityChoice.getSelectedItem();
    if (sec == null) {
      mdGUI.showErrorMessage (AwtUtil.getFrame(this), mdGUI.getStr("select_or_add_security"));
      return false;
    }
    // The account is named after its security.
    account.setAccountName(sec.getName());
    account.setCurrencyType (sec);
    account.setBroker(this.brokerField.getText());
    account.setBrokerPhone(this.phoneField.getText());
    account.setComment(commentsField.getText());
    account.setHideOnHomePage(true);

    SecTypeChoice secTypeChoice = (SecTypeChoice)typeChoice.getSelectedItem();
    account.setSecurityType(secTypeChoice.getValue());

    String subType;
    // Both index 0 ("none") and -1 (no selection) are stored as an empty subtype.
    if(_subTypeChoice.getSelectedIndex() <= 0) {
      subType = "";
    } else {
      subType = (String)_subTypeChoice.getSelectedItem();
    }
    account.setSecuritySubType(subType);
    account.setDividend(dividendField.getValue());
    account.setExchange((String)exchangeChoice.getSelectedItem());
    account.setUsesAverageCost(avgCostButton.isSelected());
    account.setAPR(this.aprField.getValue());
    // Stores the index, so 0 means half a year.
    account.setNumYears(this.numYearsChoice.getSelectedIndex());
    account.setCompounding(((CompTypeChoice)this.compoundingFrequencyChoice.getSelectedItem()).compoundingType);
    account.setFaceValue(this.faceValue.getValue());
    account.setMaturity(this.maturityDate.getDate().getTime());
    account.setBondType(this.bondType.getSelectedIndex());
    account.setPut(this.putButton.isSelected());
    account.setOptionPrice(this.optionPriceField.getValue());
    account.setStrikePrice(this.strikePriceField.getValue());
    account.setMonth(this.monthChoice.getSelectedIndex());

    // Remembers this cost basis choice as the default for the next new security account in this
    // book.
    book.getLocalStorage().put("default_avg_cost", avgCostButton.isSelected());
    return true;
  }

  public void goneAway() {
    securityListModel.goneAway();
  }

  /**
   * Dispatches on the event source: the type combo, the bond type combo, the new-security button
   * or the subtype edit link.
   */
  public void actionPerformed(ActionEvent e) {
    Object obj = e.getSource();
    if (obj == typeChoice) {
      securityTypeSelected();
      // Rows have just been shown or hidden, so the window is repacked. Its minimum becomes the
      // new preferred size and its height never shrinks. Example: current 500 with preferred 420
      // stays at 500, and preferred 560 grows it to 560. Width always takes the preferred width.
      Window win = SwingUtilities.getWindowAncestor(this);
      if(win != null) {
        int currentHeight = win.getSize().height;
        win.pack();
        Dimension prefSz = win.getPreferredSize();
        win.setMinimumSize(prefSz);
        win.setSize(new Dimension(prefSz.width, Math.max(prefSz.height, currentHeight)));
      }
    } else if (obj == bondType) {
      // The fourth bond type (the "zero_bond" entry) forces APR to 0 and makes it read-only. Other
      // types make it editable again, but the zeroed value is not restored.
      if (bondType.getSelectedIndex() == 3) {
        aprField.setValue(0.0);
        aprField.setEditable(false);
      }
      else {
        aprField.setEditable(true);
      }
    } else if (obj == newSecurityButton) {
      createNewSecurity();
    } else if (obj == _editSubTypeButton) {
      editSecuritySubtype();
    }
  }

  /**
   * Row visibility by type: STOCK shows dividend; CD shows APR, years and compounding; BOND shows
   * APR, face value, maturity and bond type; OPTION shows call/put, option price, strike and
   * month. MUTUAL and OTHER show no extra rows.
   */
  private void securityTypeSelected() {
    SecurityType secType = ((SecTypeChoice)typeChoice.getSelectedItem()).getValue();
    this.divEntry.setVisible(SecurityType.STOCK.equals(secType));
    this.aprEntry.setVisible(SecurityType.CD.equals(secType) ||
                             SecurityType.BOND.equals(secType));
    this.numYearEntry.setVisible(SecurityType.CD.equals(secType));
    this.compFreqEntry.setVisible(SecurityType.CD.equals(secType));
    this.faceValEntry.setVisible(SecurityType.BOND.equals(secType));
    this.maturityDateEntry.setVisible(SecurityType.BOND.equals(secType));
    this.bondTypeEntry.setVisible(SecurityType.BOND.equals(secType));
    this.optionEntry.setVisible(SecurityType.OPTION.equals(secType));
    this.optionPriceEntry.setVisible(SecurityType.OPTION.equals(secType));
    this.strikePriceEntry.setVisible(SecurityType.OPTION.equals(secType));
    this.optionMonthEntry.setVisible(SecurityType.OPTION.equals(secType));

    setupSubtypeChoiceFromType(secType);
    // Makes the edit link square, as tall as the type combo's minimum height.
    Dimension minSize = typeChoice.getMinimumSize();
    _editSubTypeButton.setPreferredSize(new Dimension(minSize.height, minSize.height));

    // Lays the panel out again after the visibility changes.
    validate();
  }

  /**
   * Builds a new, unsaved security currency with placeholder values and shows it in a
   * CurrInfoPanel dialog.
   */
  private void createNewSecurity() {
    CurrencyType curr = Legacy.makeCurrencyType(-1, "", mdGUI.getStr("new_sec_win"), 1.00D, 4, "", "",
                                          "", Util.getStrippedDateInt(),
                                          CurrencyType.Type.SECURITY, book.getCurrencies());
    CurrInfoPanel cip = new CurrInfoPanel(mdGUI.getMain(), curr);
    // ANSWER_CANCEL means the dialog was cancelled
    if (GenericDialog.ANSWER_CANCEL !=
        GenericDialog.showDialog(mdGUI.getStr("new_sec_win"), cip, GenericDialog.QUESTION_OK_CANCEL, this, mdGUI.getResources())) {
      cip.saveCurrency();
      // The new security is selected only if the book's currency table now returns a currency for
      // its UUID.
      CurrencyType savedCurr = book.getCurrencies().getCurrencyByUUID(curr.getUUID());
      if (savedCurr != null) {
        securityChoice.setSelectedItem(curr);
        securityChoice.repaint();
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Code for editing security subtypes (for example stock and mutual fund subtypes).

  private void setupSubtypeChoiceFromType(SecurityType secType) {

    // find the current subtype string
    String currentSubType = account.getSecuritySubType();

    // fill the subtype combo with the subtype list from the new security type
    List<String> subTypeList = subtypeManager.getSubTypeList(secType);
    // One slot longer than the list so "none" can lead. Example: list [Growth, Income] with stored
    // "Income" gives [none, Growth, Income] and selects index 2. An empty or unmatched stored
    // subtype selects 0.
    String[] subTypeChoices = new String[subTypeList.size()+1];
    subTypeChoices[0] = mdGUI.getStr("none");
    int index = 1;
    int selectedIndex = 0;
    for (String choice : subTypeList) {
      // Compares against the account's saved subtype, not the combo's current pick, so switching
      // types discards an unsaved subtype choice.
      if(currentSubType != null && currentSubType.length() > 0) {
        if(currentSubType.equals(choice)) {
          selectedIndex = index;
        }
      }
      subTypeChoices[index] = choice;
      index++;
    }
    // Replaces the whole model so the combo holds only the subtypes of the given type.
    _subTypeChoice.setModel(new DefaultComboBoxModel<String>(subTypeChoices));
    _subTypeChoice.setSelectedIndex(selectedIndex);
  }

  /**
   * Opens the subtype list editor for the selected type. setVisible blocks until it closes, and a
   * result of 0 is treated as accepted.
   */
  private void editSecuritySubtype() {
    SecurityType secType = ((SecTypeChoice)typeChoice.getSelectedItem()).getValue();
    EditStringListDialog dialog = EditSecuritySubtypes.buildSubtypeEditor(mdGUI, null, subtypeManager, secType);
    dialog.setVisible(true);
    if(dialog.getResult() == 0) {
      List<EditStringListResult> editedList = dialog.getEditedList();
      // Turns the edits into the new subtype list, with the book's root account passed in.
      List<String> newList = EditSecuritySubtypes.processSubtypeEdits(secType, editedList, book.getRootAccount());
      subtypeManager.setSubTypeList(secType, newList);
      // Saves the new list before the combo is rebuilt from it.
      subtypeManager.save();
      setupSubtypeChoiceFromType(secType);  // Refresh subtype choice combo to reflect changes
    }
    // Runs whether the edits were accepted or not.
    dialog.cleanUp();
  }


  /**
   * Type entry for the type combo; its label is the resource string for the wrapped SecurityType.
   */
  private class SecTypeChoice extends DisplayableChoice<SecurityType> {
    public SecTypeChoice(MDResourceProvider resources, SecurityType type)
    {
      super(resources, type);
    }

    public String toString()
    {
      return mdGUI.getResources().getString(getValue());
    }
  }

  /**
   * Pairs a compounding type with its label so the combo shows text while the account stores the
   * type.
   */
  private class CompTypeChoice {
    CompoundingType compoundingType;
    String label;

    public CompTypeChoice(MDResourceProvider resources, CompoundingType type) {
      this.compoundingType = type;
      this.label = resources.getStr(type.getResourceKey());
    }

    public int hashcode() {
      return this.compoundingType.hashCode();
    }

    /**
     * Two entries are equal when their compounding types match, which lets a fresh instance select
     * the existing combo entry.
     */
    public boolean equals(Object obj) {
      return (obj instanceof CompTypeChoice &&
              this.compoundingType.equals(((CompTypeChoice)obj).compoundingType)); 
    }

    public String toString() {
      return this.label;
    }

  }

}
