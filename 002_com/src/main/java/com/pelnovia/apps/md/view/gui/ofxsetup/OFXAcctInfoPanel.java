/*
 * A wizard page that collects online-banking sign-up details for a bank, credit-card or investment
 * account. The constructor builds one sub-panel of labelled fields for each kind. activated reads
 * the account and service from the OFXSignupWizard and records the kind in currentAcctType. It
 * then pre-fills and adds the matching sub-panel, or adds a message and disables Next. storeValues
 * copies that kind's fields into the wizard, picks an OFX mode and returns the next pane, so it
 * depends on activated having run first.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.SwingUtil;

import java.awt.GridBagLayout;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class OFXAcctInfoPanel extends JPanel implements WizardPane
{
   /**
    * Set on each activated call.
    */
   private Wizard       wizard;
   /**
    * Supplies the account and service in activated and receives every value in storeValues.
    */
   private OFXSignupWizard ofxWizard;
   
   private PelnoviaGUI mdGUI;

   private JTextField routingNumField;
   private JTextField acctNumField;
   /**
    * The item order matters: indices 0 to 3 are checking, savings, money market and line of
    * credit. activated and getAcctType both map these indices to and from "CHECKING", "SAVINGS",
    * "MONEYMRKT" and "CREDITLINE", so reordering the items breaks both mappings.
    */
   private JComboBox bankAcctTypeChoice;

   private JTextField bankCustomerIdField; // for bank accounts...

   private JCheckBox billpayCB;
   private JCheckBox bankingCB;
   
   /**
    * Index 0 maps to "CREDITCARD" and index 1 to "CREDITLINE" in getAcctType.
    */
   private JComboBox ccAcctTypeChoice;
   private JTextField ccNumField;
   private JTextField ccCustomerIdField;

   private JTextField invstBrokerIDField;
   private JTextField invstAcctIDField;

   /**
    * All three are built here, but activated adds only the one that matches the account type.
    */
   private JPanel  bankAcctInfoPanel;
   private JPanel  ccAcctInfoPanel;
   private JPanel invstAcctInfoPanel;

   public OFXAcctInfoPanel(PelnoviaGUI mdcGUI, OFXSignupWizard wiz)
   {
      super(new GridBagLayout());
      
      mdGUI = mdcGUI;
      ofxWizard = wiz;

      routingNumField = new JTextField("",18);
      acctNumField = new JTextField("",18);
      bankCustomerIdField = new JTextField("",18);

      billpayCB = new JCheckBox(mdGUI.getStr("ofx_billpayment"));
      bankingCB = new JCheckBox(mdGUI.getStr("ofx_olbanking"));
      
      bankAcctTypeChoice = new JComboBox();
      bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_checking"));
      bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_savings"));
      bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_moneymkt"));
      bankAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_lineofcredit"));

      ccNumField = new JTextField("",18);
      ccCustomerIdField = new JTextField("",18);
      ccAcctTypeChoice = new JComboBox();
      ccAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_cc"));
      ccAcctTypeChoice.addItem(mdGUI.getStr("ofx_acct_type_loc"));

      invstBrokerIDField = new JTextField("",22);
      invstAcctIDField = new JTextField("",22);

      bankAcctInfoPanel = new JPanel(new GridBagLayout());
      ccAcctInfoPanel = new JPanel(new GridBagLayout());
      invstAcctInfoPanel = new JPanel(new GridBagLayout());

      // y is reset before each sub-panel is filled, so each sub-panel numbers its own rows from 0.
      int y = 0;
      ResourceBundle res = mdGUI.getResources();
      SwingUtil.addField        (1,y++,res,bankAcctInfoPanel,"ofx_bank_id", routingNumField);
      SwingUtil.addField        (1,y++,res,bankAcctInfoPanel,"account_number",acctNumField);
      SwingUtil.addField        (1,y++,res,bankAcctInfoPanel,"customer_id_num",bankCustomerIdField);
      SwingUtil.addField        (1,y++,res,bankAcctInfoPanel,"account_type", bankAcctTypeChoice);
      // The checkboxes pass null where the other rows pass a resource key; each checkbox already
      // shows its own text.
      SwingUtil.addField        (1,y++,res,bankAcctInfoPanel,null, billpayCB);
      SwingUtil.addField        (1,y++,res,bankAcctInfoPanel,null, bankingCB);


      y=0;
      SwingUtil.addField        (1,y++,res,ccAcctInfoPanel, "ccard_number", ccNumField);
      SwingUtil.addField        (1,y++,res,ccAcctInfoPanel, "customer_id_num", ccCustomerIdField);
      SwingUtil.addField        (1,y++,res,ccAcctInfoPanel, "account_type", ccAcctTypeChoice);

      y=0;
      SwingUtil.addField        (1,y++,res,invstAcctInfoPanel, "ofx_broker_id", invstBrokerIDField);
      SwingUtil.addField        (1,y++,res,invstAcctInfoPanel, "account_number", invstAcctIDField);
   }
  
   /**
    * These codes record which sub-panel activated showed, and storeValues and getAcctType branch
    * on them.
    */
   private static final byte ACCT_TYPE_BANK   = (byte)0;
   private static final byte ACCT_TYPE_CC     = (byte)1;
   private static final byte ACCT_TYPE_INVST  = (byte)2;

   /**
    * Holds the bank code until activated sets it, so storeValues before activated would read the
    * bank fields.
    */
   private byte currentAcctType = ACCT_TYPE_BANK;

   public void activated(Wizard wizard)
   {
      this.wizard = wizard;
      Account acct = ofxWizard.getAccount();

      OnlineService service = ofxWizard.getCurrentService();

      // find out if the account has a defined OFX account guess
      String ofxAcctType = acct.getOFXAccountType();

      if (acct.getAccountType() == Account.AccountType.BANK)
      {
         currentAcctType = ACCT_TYPE_BANK;
         // Each checkbox is enabled and ticked exactly when the service supports that message set,
         // so an unsupported feature cannot be chosen. These ticks later decide the OFX mode in
         // storeValues.
         boolean canPayBills = service.supportsMsgSet(9); // bill payment message set
         billpayCB.setEnabled(canPayBills);         
         billpayCB.setSelected(canPayBills);

         boolean canBank = service.supportsMsgSet(4); // banking message set
         bankingCB.setEnabled(canBank);
         bankingCB.setSelected(canBank);


         // For example, an account with no OFX account number falls back to its bank account
         // number.
         String acctNum = acct.getOFXAccountNumber();
         // has an OFX account number been entered?
         if (acctNum.length()>0 || acct.getAccountType() != Account.AccountType.BANK)
            // yes...use it as the default!
            acctNumField.setText(acctNum);
         else
            // no...use the bank account number
            acctNumField.setText(acct.getBankAccountNumber());
         
         routingNumField.setText(acct.getOFXBankID());
         
         // Any other stored type, including "CHECKING", selects index 0.
         if (ofxAcctType.equals("CREDITLINE"))
            bankAcctTypeChoice.setSelectedIndex(3);
         else if (ofxAcctType.equals("MONEYMRKT"))
            bankAcctTypeChoice.setSelectedIndex(2);
         else if (ofxAcctType.equals("SAVINGS"))
            bankAcctTypeChoice.setSelectedIndex(1);
         else
            bankAcctTypeChoice.setSelectedIndex(0);
         
         // Every branch adds its content with the same constraints, so whichever content is chosen
         // takes the same place on the page.
         add(bankAcctInfoPanel, AwtUtil.getConstraints(1,1,0,0,1,1,true,true));
 
         wizard.setNextButtonEnabled(true);
      }
      else if (acct.getAccountType() == Account.AccountType.CREDIT_CARD)
      {
         currentAcctType = ACCT_TYPE_CC;
         
         ccNumField.setText(acct.getCardNumber());
         
         if (ofxAcctType.equals("CREDITLINE"))
            ccAcctTypeChoice.setSelectedIndex(1);
         else
            ccAcctTypeChoice.setSelectedIndex(0);

         add(ccAcctInfoPanel, AwtUtil.getConstraints(1,1,0,0,1,1,true,true));

         wizard.setNextButtonEnabled(true);
      }   
      else if (acct.getAccountType() == Account.AccountType.INVESTMENT)
      { 
         currentAcctType = ACCT_TYPE_INVST;

         // The broker ID field is set twice; the second setText replaces the first, so the field
         // ends up showing the service's broker ID.
         invstBrokerIDField.setText(acct.getOFXBrokerID());         
         invstAcctIDField.setText(acct.getOFXAccountNumber());  

         invstBrokerIDField.setText(service.getInvstBrokerID());

         add(invstAcctInfoPanel, AwtUtil.getConstraints(1,1,0,0,1,1,true,true));

         wizard.setNextButtonEnabled(true);
      }
      else
      {
         // For other account types the page shows only this label, Next is disabled, and
         // currentAcctType keeps its previous value.
         add(new JLabel(mdGUI.getStr("olb_acct_type_not_supported"), 
                        SwingConstants.CENTER),           
             AwtUtil.getConstraints(1,1,0,0,1,1,true,true));
            wizard.setNextButtonEnabled(false);
      }
      
      // Components are added after construction, so validate makes the container lay them out.
      this.validate();
   }
   
   /**
    * Turns the shown kind and combo selection into an OFX type string. For example, a bank account
    * with index 2 selected gives "MONEYMRKT", and a credit card with index 0 gives "CREDITCARD".
    */
   private String getAcctType()
   {
      if (currentAcctType == ACCT_TYPE_CC)
      {
         // pull the credit card account type out
         int idx = ccAcctTypeChoice.getSelectedIndex();
         if (idx == 1)
            return "CREDITLINE";
         return "CREDITCARD";
      }
      else if (currentAcctType == ACCT_TYPE_INVST)
         return "INVESTMENT";
      else
      {
         // bank account
         int idx = bankAcctTypeChoice.getSelectedIndex();
         if (idx==3)
            return "CREDITLINE";
         else if (idx==2)
            return "MONEYMRKT";
         else if (idx==1)
            return "SAVINGS";
         else
            return "CHECKING";
      }         
   }

   public void goneAway() {}

   /**
    * Another pane always follows this one.
    */
   public boolean isLastPane()
   {
      return false;
   }

   public JComponent getPanel()
   {
      return this;
   }

   // created the first time values are stored and an OFX mode is known
   private WizardPane nextPane = null;
   /**
    * Investment accounts store only the account number and broker ID, with no account type or
    * customer ID. Bank accounts also store the routing number. The return value may be null if no
    * OFX mode has ever been set.
    */
   public synchronized WizardPane storeValues() {
      // get the values we think we'll need...if we are a CC account, then
      // get the CC values.  If we're a bank account, then get the bank values.
      // if we're an investment account, then get the investment values
      if (currentAcctType == ACCT_TYPE_CC)
      {
         ofxWizard.setCustomerId(ccCustomerIdField.getText());
         ofxWizard.setAccountNum(ccNumField.getText());
         ofxWizard.setAccountType(getAcctType());
      }
      else if (currentAcctType == ACCT_TYPE_BANK)
      {
         ofxWizard.setRoutingNum(routingNumField.getText());
         ofxWizard.setAccountNum(acctNumField.getText());
         ofxWizard.setAccountType(getAcctType());
         ofxWizard.setCustomerId(bankCustomerIdField.getText());
      }
      else if (currentAcctType == ACCT_TYPE_INVST)
      {
         System.err.println("storing investment values");
         ofxWizard.setAccountNum(invstAcctIDField.getText());
         ofxWizard.setBrokerID(invstBrokerIDField.getText());
         System.err.println("stored investment values");
      }
      else {
         // if all else fails....
         return null;
      }
      
      // for credit card accounts the OFX mode is always "both" and for
      // investment accounts it is "banking".  for bank accounts, let the user pick.
      // The mode is set on every call; the next pane is built once.
      if (ofxWizard.getAccount().getAccountType() == Account.AccountType.CREDIT_CARD) {
         // Credit-card and investment modes come from the account type regardless of the
         // checkboxes.
         ofxWizard.setOFXMode("both");
      }
      else if (ofxWizard.getAccount().getAccountType() == Account.AccountType.INVESTMENT) {
         ofxWizard.setOFXMode("banking");
      }
      else if (bankingCB.isSelected() && (billpayCB.isSelected())) {
         ofxWizard.setOFXMode("both");
      }
      else if (bankingCB.isSelected()) {
         ofxWizard.setOFXMode("banking");
      }
      else if (billpayCB.isSelected()) {
         // A bank account with neither box ticked sets no mode on this call, so getOFXMode keeps
         // its earlier value, which may be null.
         ofxWizard.setOFXMode("billpay");
      }       

      // Once built, the same pane is returned on every later call, even if the mode has since
      // changed.
      if (nextPane==null && ofxWizard.getOFXMode()!=null)
         nextPane = new OFXSignupMessagePanel(mdGUI, ofxWizard);

      return nextPane;
   }
}
