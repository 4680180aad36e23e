/*
 * Modal dialog asking whether a new split is a debit (payment) or a credit (deposit). Because it
 * is modal, setVisible(true) blocks the caller until either button sets isPayment and hides the
 * dialog. After that the caller reads getIsPayment. The payment button is the default button and
 * receives focus when the dialog is shown.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Prompts user to choose split type (credit or debit).
 */
 public class ChooseSplitType
   extends JDialog
   implements ActionListener
 {
   /**
    * Defaults to true, so closing the dialog without choosing reads as a payment.
    */
   private boolean isPayment = true;
   private PelnoviaGUI mdGUI;
   private JButton paymentButton;
   private JButton depositButton;


   public ChooseSplitType(PelnoviaGUI mdGUI, Component parent) {
     // The third argument makes the dialog modal, owned by the frame that contains parent.
     super(AwtUtil.getFrame(parent), mdGUI.getStr("question"), true);
     this.mdGUI = mdGUI;

     paymentButton = new JButton(mdGUI.getStr("txn_debit"));
     depositButton = new JButton(mdGUI.getStr("txn_credit"));
     
     String msg = mdGUI.getStr("pmt_or_dep_q");
     JTextArea questionArea = new JTextArea(msg);
     questionArea.setEditable(false);
     // The read-only text area takes the dialog's background and no border, so it reads as a plain
     // label.
     questionArea.setBackground(getBackground());
     questionArea.setBorder(null);
     
     int currentY = 0;
     JPanel p = new JPanel(new GridBagLayout());
     p.setBorder(new EmptyBorder(10,10,5,10));
     JPanel bp = new JPanel(new GridBagLayout());
     bp.setBorder(new EmptyBorder(10, 0, 5, 0));

     int y = 0;
    p.add(questionArea, AwtUtil.getConstraints(0, y++, 1, 1, 1, 1, false, false));

     bp.add(paymentButton, AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, false, false));
     bp.add(depositButton, AwtUtil.getConstraints(1, 0, 1, 0, 1, 1, false, false));
     // The button row spans the full width below the question.
     p.add(bp, AwtUtil.getConstraints(0, y++, 1, 0, 1, 1, true, true));

     paymentButton.addActionListener(this);
     depositButton.addActionListener(this);
     getContentPane().add(p);
     
     // Pressing Enter triggers the payment button.
     getRootPane().setDefaultButton(paymentButton);
     
     AwtUtil.setupWindow(this, parent);
   }
  
   public void setVisible(boolean v) {
      // The focus request is queued before the blocking modal show, so it runs once the dialog is
      // on screen.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() { paymentButton.requestFocus(); } 
      });
      super.setVisible(v);
   }
   
   /** true if user said yes to payment */
   public boolean getIsPayment() {
      return isPayment;
   }
   
   /**
    * Both buttons share this listener and are told apart by the event source; hiding the dialog
    * returns control to the code that showed it.
    */
   public void actionPerformed(ActionEvent evt) {
      Object src = evt.getSource();
      if(src==null) return;
      if(src==paymentButton) {
         isPayment = true;
         setVisible(false);
      }
      else if(src==depositButton) {
         isPayment = false;
         setVisible(false);
      }
   }
   
}
