package com.pelnovia.apps.md.view.gui.ofxbills;

import com.zaltaria.pelnovia.model.OnlinePayee;
import com.zaltaria.pelnovia.model.OnlinePayeeList;
import com.zaltaria.pelnovia.model.OnlinePayment;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The panel that shows information related to the Payee in the wizard 
 */
public class PayeeInfoPane implements WizardPane, ActionListener {
  /** The main panel for this pane */
  private JPanel mainPanel;

  /** The calling window */
  private Frame callingFrame;

  /** The main Pelnovia object */
  private PelnoviaGUI mdGUI;

  /** The Pelnovia account proxy object */
  private MDAccountProxy account;

  /** The Online management object */
  private OnlineManager om;

  /** The Online Payee list */
  private OnlinePayeeList payeeList;

  /** The stored Payee */
  private OnlinePayee payee;
  
  /** The field for including a Payee ID */
  private JTextField payeeIDField;

  /** The panel that displays the Payee's information */
  private PayeePanel payeePanel;

  /** Radio button to indicate full info should be used */
  private JRadioButton fullInfoRadioButton;

  /** Radio button to indicate payee ID should be used */
  private JRadioButton payeeIDRadioButton;

  /** The Online Service selected */
  private OnlineService svc;

  /** Does this pane come with a payment? */
  private boolean comesWithPayment = false;

  /** Store the payment for passing off to the Payment pane */
  private OnlinePayment payment;

  /**
   * A fresh payee is created from the list up front; this pane edits it and hands it on to the
   * payment pane.
   */
  public PayeeInfoPane(PelnoviaGUI mdGUI, MDAccountProxy account, OnlineManager om, OnlineService svc, OnlinePayeeList payeeList, Frame callingFrame) {
    this.payeeList = payeeList;
    this.payee = payeeList.newPayee();
    this.svc = svc;
    this.om = om;
    this.account = account;
    this.mdGUI = mdGUI;
    this.callingFrame = callingFrame;

    mainPanel = new JPanel();
    mainPanel.setLayout(new GridBagLayout());

    payeeIDRadioButton = new JRadioButton(mdGUI.getStr("olb_by_id"));
    payeeIDField = new JTextField();

    fullInfoRadioButton = new JRadioButton(mdGUI.getStr("olb_by_addr"));

    // Grouping makes the two choices mutually exclusive, which refreshEnabledStatus relies on.
    ButtonGroup choiceGroup = new ButtonGroup();
    choiceGroup.add(fullInfoRadioButton);
    choiceGroup.add(payeeIDRadioButton);

    int y=0;
    // Payment by address wins when the service supports both, so only one input style is ever laid
    // out. If neither is supported, no fields are added and no radio button is selected.
    if (svc.getBillPaySupportsPmtByAddr()) {
      fullInfoRadioButton.setSelected(true);

      mainPanel.add(new JLabel(mdGUI.getStr("add_payee_header"), SwingConstants.CENTER),
                    AwtUtil.getConstraints(0, y++, 1, 0, 1, 1, true, true));

      mainPanel.add(Box.createVerticalStrut(8),
                    AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, true, true));

      payeePanel = new PayeePanel(mdGUI, om, svc, payee);
      mainPanel.add(payeePanel,
                    AwtUtil.getConstraints(0, y++, 1, 1, 1, 1, true, true));

    } else if (svc.getBillPaySupportsPmtByPayeeId()) {
      // The header spans two columns here because the ID label and field sit side by side beneath
      // it.
      payeeIDRadioButton.setSelected(true);

      mainPanel.add(new JLabel(mdGUI.getStr("add_payee_header"), SwingConstants.CENTER),
                    AwtUtil.getConstraints(0, y++, 1, 0, 2, 1, true, true));

      mainPanel.add(Box.createVerticalStrut(8),
                    AwtUtil.getConstraints(0, y++, 0, 0, 1, 1, true, true));

      mainPanel.add(new JLabel(mdGUI.getStr("payee_id")+":", SwingConstants.RIGHT),
                    AwtUtil.getConstraints(0, y, 0, 0, 1, 1, false, true));
      mainPanel.add(payeeIDField,
                    AwtUtil.getConstraints(1, y++, 1, 0, 1, 1, true, false, 4, 4, 4, 4));                            
    }

    payeeIDRadioButton.addActionListener(this);
    fullInfoRadioButton.addActionListener(this);
    // Applies the initial selection to the enabled state; with neither button selected, the ID
    // field is enabled.
    refreshEnabledStatus();
  }

  /**
   * Variant used when a payment already exists, so the next pane edits that payment instead of
   * starting a new one.
   */
  public PayeeInfoPane(PelnoviaGUI mdGUI, MDAccountProxy account, OnlineManager om, OnlineService svc, OnlinePayeeList payeeList, Frame callingFrame, OnlinePayment payment) {
    this(mdGUI, account, om, svc, payeeList, callingFrame);
    comesWithPayment = true;
    this.payment = payment;
  }
  
  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if ((src == payeeIDRadioButton) || (src == fullInfoRadioButton))
      refreshEnabledStatus();
  }

  private void refreshEnabledStatus() {
    boolean fullInfo = fullInfoRadioButton.isSelected();
    // payeePanel exists only when payment by address is supported.
    if (payeePanel != null) payeePanel.setEnabled(fullInfo);
    payeeIDField.setEnabled(!fullInfo);
  }

  public void activated(Wizard wiz) {
    wiz.setNextButtonEnabled(true);
  }

  /**
   * Returns null to keep the wizard on this pane when validation fails; otherwise returns the
   * payment pane for the next step.
   */
  public WizardPane storeValues() {
    if (payeeIDRadioButton.isSelected()) {
      // doing w/ payee ID
      // make sure the rules are followed
      String payeeID = payeeIDField.getText().trim();
      // IDs longer than 12 characters are rejected; an empty ID passes this check.
      if (payeeID.length() > 12) {
        mdGUI.showErrorMessage(mdGUI.getStr("bad_payeeID"));
        return null;
      }

      payee.setPayeeID(payeeID);
    } else {
      // Reached when the address button is selected or when neither is; payeePanel is null if the
      // address layout was never built.
      if (payeePanel == null || !payeePanel.saveSettings()) return null;
    }

    // The trailing null is passed through to PaymentPane as given.
    if (comesWithPayment) return new PaymentPane(mdGUI, account, om, svc, payee, payment, null);
    else return new PaymentPane(mdGUI, account, om, svc, payee); 
  }

  public void goneAway() {
  }

  public JComponent getPanel() {
    return mainPanel;
  }

  public boolean isLastPane() {
    return false;
  }

} // class PayeeInfoPane
