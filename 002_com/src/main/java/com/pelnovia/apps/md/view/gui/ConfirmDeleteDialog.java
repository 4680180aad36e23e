package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A dialog which prompts the user that they are about to do something destructive
 * (like delete an object) and asks them to confirm by typing a confirmation word
 */
 public class ConfirmDeleteDialog
   extends JDialog
   implements OKButtonListener
 {
   private boolean userConfirmed = false;
   private JTextField confirmField;
   private String confirmString;
   private PelnoviaGUI mdGUI;

   /**
    * Constructor
    * @param parent the parent frame
    * @param name the name of the thing you are about to delete
    * @param question the message to display to explain what is about to happen
    */
   public ConfirmDeleteDialog(PelnoviaGUI mdGUI,
                              Frame parent,
                              String name,
                              String question) {
     // Modal, so the constructor's caller stays blocked until okPressed or cancelPressed hides it.
     super(parent, mdGUI.getStr("delete")+": "+name, true);
     this.mdGUI = mdGUI;

     confirmString = mdGUI.getStr("confirm_yes");

     // Six columns wider than the confirmation word, with room to spare.
     confirmField = new JTextField("", confirmString.length()+6);
     confirmField.setHorizontalAlignment(JTextField.CENTER);

     JTextPanel questionArea = new JTextPanel(question);

     JPanel p = new JPanel(new GridBagLayout());
     p.setBorder(new EmptyBorder(10, 10, 5, 10));

     int y = 0;
     p.add(questionArea, GridC.getc(0,y++).wxy(1.0f, 1.0f).insets(0,0,16,0));
     p.add(confirmField, GridC.getc(0,y++).wxy(1.0f, 1.0f).center().insets(0,0,16,0));
     p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL), GridC.getc(0,y++).wx(1.0f).fillboth());

     getContentPane().add(p);

     AwtUtil.setupWindow(this, 4);
   }

   public boolean didUserConfirm() { return userConfirmed; }
   private void cancelPressed() {
     userConfirmed = false;
     setVisible(false);
   }

   private void okPressed() {
     // The typed text must match the localized confirmation word exactly after trimming, case
     // included; otherwise the dialog stays open.
     if(confirmField.getText().trim().equals(confirmString.trim())) {
       userConfirmed = true;
       setVisible(false);
     } else {
       mdGUI.showErrorMessage(mdGUI.getStr("confirm_no_match"));
     }

   }

   /**
    * Button 0 is OK and 2 is cancel; any other index is ignored.
    */
   public void buttonPressed(int buttonNum) {
     if(buttonNum == OKButtonPanel.ANSWER_OK) {
       okPressed();
     } else if(buttonNum == OKButtonPanel.ANSWER_CANCEL) {
       cancelPressed();
     }
   }

}
