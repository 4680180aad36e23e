/*
 * Wizard pane in the OFX signup flow that shows and collects the identifying details of an account
 * already chosen. activated reads the account and online service from the shared OFXSignupWizard,
 * then pre-fills and attaches the bank or the credit-card sub-panel; for any other account it
 * shows an unsupported-type label and disables Next. storeValues copies the visible fields back
 * into the wizard, derives the OFX mode and returns the message pane that follows. Combo box
 * indices are mapped to OFX account type strings in both directions, so the item order in the
 * constructor must match those mappings.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.BankAccount;
import com.pelnovia.apps.md.model.CreditCardAccount;
import com.pelnovia.apps.md.model.OnlineService;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.SwingUtil;

import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class OFXAcctInfoPanel extends JPanel implements WizardPane {
  /**
   * Values of currentAcctType, which decides whose fields storeValues reads and how getAcctType
   * maps the selection.
   */
  private static final byte ACCT_TYPE_BANK = 0;
  private static final byte ACCT_TYPE_CC   = 1;


  private Wizard            wizard;
  private OFXSignupWizard   ofxWizard;
  private PelnoviaGUI     mdGUI;

  private JTextField        routingNumField;
  private JTextField        acctNumField;
  private JComboBox         bankAcctTypeChoice;
  private JTextField        bankCustomerIdField;

  private JCheckBox         billpayCB;
  private JCheckBox         bankingCB;

  private JComboBox         ccAcctTypeChoice;
  private JTextField        ccNumField;
  private JTextField        ccCustomerIdField;

  private JPanel            bankAcctInfoPanel;
  private JPanel            ccAcctInfoPanel;

  /**
   * Starts as bank from initState and is changed only by activated, for bank or credit-card
   * accounts.
   */
  private byte              currentAcctType;

  /**
   * Built on the first storeValues call that finds an OFX mode, then reused.
   */
  private WizardPane        nextPane;

  /**
   * Adds one component to this pane per call; validate at the end lays out the newly added
   * component.
   */
  public void activated(Wizard w) {
    wizard                     = w;
    Account     acct           = ofxWizard.getAccount();
    OnlineService  service     = ofxWizard.getCurrentService();
    String      ofxAcctType    = acct.getOFXAccountType();


    boolean     isBillpaySupported, isOLBankingSupported;

    if (acct instanceof BankAccount) {
      currentAcctType   = ACCT_TYPE_BANK;

      // Each checkbox is enabled and ticked only when the service reports support for the message
      // set checked here; otherwise it is disabled and unticked.
      isBillpaySupported = service.supportsMsgSet(9);
      billpayCB.setEnabled(isBillpaySupported);
      billpayCB.setSelected(isBillpaySupported);

      isOLBankingSupported = service.supportsMsgSet(4);
      bankingCB.setEnabled(isOLBankingSupported);
      bankingCB.setSelected(isOLBankingSupported);

      // An empty OFX account number falls back to the account's bank account number.
      String ofxAcctNum = acct.getOFXAccountNumber();
      if (ofxAcctNum.length() <= 0 && acct instanceof BankAccount)
	acctNumField.setText(((BankAccount)acct).getBankAccountNumber());
      else
	acctNumField.setText(ofxAcctNum);
      routingNumField.setText(acct.getOFXBankID());
      // CREDITLINE, MONEYMRKT and SAVINGS map to indices 3, 2 and 1; any other string, including
      // CHECKING, selects 0, and getAcctType reverses this mapping.
      if (ofxAcctType.equals("CREDITLINE"))
	bankAcctTypeChoice.setSelectedIndex(3);
      else if (ofxAcctType.equals("MONEYMRKT"))
	bankAcctTypeChoice.setSelectedIndex(2);
      else if (ofxAcctType.equals("SAVINGS"))
	bankAcctTypeChoice.setSelectedIndex(1);
      else
	bankAcctTypeChoice.setSelectedIndex(0);
      add(bankAcctInfoPanel, com.pelnovia.awt.AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
      wizard.setNextButtonEnabled(true);
    } else if (acct instanceof CreditCardAccount) {
      currentAcctType   = ACCT_TYPE_CC;
      CreditCardAccount  ccardAcct = (CreditCardAccount) acct;
      ccNumField.setText(ccardAcct.getCardNumber());
      // For cards only CREDITLINE selects the line-of-credit entry; any other type shows the
      // credit card entry.
      if (ofxAcctType.equals("CREDITLINE"))
	ccAcctTypeChoice.setSelectedIndex(1);
      else
	ccAcctTypeChoice.setSelectedIndex(0);
      add(ccAcctInfoPanel, com.pelnovia.awt.AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
      wizard.setNextButtonEnabled(true);
    } else {
      add(new JLabel(mdGUI.getStr("olb_acct_type_not_supported"),
                     JLabel.CENTER),
          com.pelnovia.awt.AwtUtil.getConstraints(1, 1, 0, 0, 1, 1, true, true));
      wizard.setNextButtonEnabled(false);
    }

    validate();
  }

  /**
   * Example: bank index 2 returns MONEYMRKT, bank index 0 or -1 returns CHECKING, card index 1
   * returns CREDITLINE and card index 0 returns CREDITCARD.
   */
  private final String getAcctType() {
    if (currentAcctType == ACCT_TYPE_CC) {
      if (ccAcctTypeChoice.getSelectedIndex() == 1)
	return "CREDITLINE";
      else
	return "CREDITCARD";
    } else {
      int  idx = bankAcctTypeChoice.getSelectedIndex();
      if (idx == 3)
	return "CREDITLINE";
      else if (idx == 2)
	return "MONEYMRKT";
      else if (idx == 1)
	return "SAVINGS";
      else
	return "CHECKING";
    }
  }

  public void goneAway() {}

  public boolean isLastPane() { return false; }

  public JComponent getPanel() { return this; }

  /**
   * Only the fields of the current sub-panel are stored, so the routing number is sent for banks
   * only.
   */
  public synchronized WizardPane storeValues() {
    if (currentAcctType == ACCT_TYPE_CC) {
      ofxWizard.setCustomerId(ccCustomerIdField.getText());
      ofxWizard.setAccountNum(ccNumField.getText());
      ofxWizard.setAccountType(getAcctType());
    } else if (currentAcctType == ACCT_TYPE_BANK) {
      ofxWizard.setRoutingNum(routingNumField.getText());
      ofxWizard.setAccountNum(acctNumField.getText());
      ofxWizard.setAccountType(getAcctType());
      ofxWizard.setCustomerId(bankCustomerIdField.getText());
    } else
      return null;

    // The OFX mode is recomputed on every call; the next pane is built once.
    // Credit cards always use "both". For banks with neither box ticked no mode is set, so
    // unless a mode was set earlier this returns null and the wizard cannot advance.
    if (ofxWizard.getAccount() instanceof CreditCardAccount)
      ofxWizard.setOFXMode("both");
    else if (bankingCB.isSelected() && billpayCB.isSelected())
      ofxWizard.setOFXMode("both");
    else if (bankingCB.isSelected())
      ofxWizard.setOFXMode("banking");
    else if (billpayCB.isSelected())
      ofxWizard.setOFXMode("billpay");
    // Because the pane is built once, going back and advancing again reuses the same message pane.
    if (nextPane == null && ofxWizard.getOFXMode() != null)
	nextPane = new OFXSignupMessagePanel(mdGUI, ofxWizard);

    return nextPane;
  }

  private final void initState() {
    currentAcctType = ACCT_TYPE_BANK;
    nextPane        = null;
  }

  /**
   * Both sub-panels are built here once, and activated later attaches one of them. The card panel
   * has no billpay or banking boxes, which is why storeValues always uses mode both for cards.
   */
  public OFXAcctInfoPanel(PelnoviaGUI theApp, OFXSignupWizard theOFXWizard) {
    super(new GridBagLayout());

    initState();

    mdGUI	= theApp;
    ofxWizard   = theOFXWizard;

    routingNumField    = new JTextField("", 18);
    acctNumField       = new JTextField("", 18);
    bankCustomerIdField= new JTextField("", 18);

    billpayCB          = new JCheckBox(mdGUI.getStr("ofx_billpayment"));
    bankingCB          = new JCheckBox(mdGUI.getStr("ofx_olbanking"));

    // Item order must stay checking, savings, money market, line of credit to match the indices
    // used in activated and getAcctType.
    bankAcctTypeChoice = new JComboBox();
    bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_checking"));
    bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_savings"));
    bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_moneymkt"));
    bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_lineofcredit"));

    ccNumField         = new JTextField("", 18);
    ccCustomerIdField  = new JTextField("", 18);

    // Index 0 is credit card and index 1 line of credit, matching activated and getAcctType.
    ccAcctTypeChoice   = new JComboBox();
    ccAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_cc"));
    ccAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_loc"));

    int            row           = 0;
    Resources      localeRes     = mdGUI.getResources();

    // Bank Account Setup
    // ==================
    bankAcctInfoPanel  = new JPanel(new GridBagLayout());
    // row restarts at 0 for each sub-panel because each has its own grid.
    row          = 0;
    SwingUtil.addField(1, row++, localeRes, bankAcctInfoPanel,
	               "ofx_bank_id", routingNumField);
    SwingUtil.addField(1, row++, localeRes, bankAcctInfoPanel,
                       "account_number", acctNumField);
    SwingUtil.addField(1, row++, localeRes, bankAcctInfoPanel,
                       "customer_id_num", bankCustomerIdField);
    SwingUtil.addField(1, row++, localeRes, bankAcctInfoPanel,
                       "account_type", bankAcctTypeChoice);
    SwingUtil.addField(1, row++, localeRes, bankAcctInfoPanel,
                       null, billpayCB);
    SwingUtil.addField(1, row++, localeRes, bankAcctInfoPanel,
                       null, bankingCB);

    // Credit Card Setup
    // =================
    ccAcctInfoPanel  = new JPanel(new GridBagLayout());
    row          = 0;
    SwingUtil.addField(1, row++, localeRes, ccAcctInfoPanel,
                       "ccard_number", ccNumField);
    SwingUtil.addField(1, row++, localeRes, ccAcctInfoPanel,
                       "customer_id_num", ccCustomerIdField);
    SwingUtil.addField(1, row++, localeRes, ccAcctInfoPanel,
                       "account_type", ccAcctTypeChoice);
  }
}
