/*
 * Shows one OnlineMail's sender, recipient, subject and body as editable fields, and writes the
 * edited text back to that mail when asked. The constructor lays out labelled rows and fills them
 * through setMail. saveSettings checks each field's length and, only if all four pass, copies the
 * text into the mail object given to the constructor. MailWindow builds this panel around a new
 * mail and calls saveSettings after OK, showing the panel again while it returns false.
 */
package com.pelnovia.apps.md.view.gui.ofxmail;

import com.zaltaria.pelnovia.model.OnlineMail;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class MailPanel extends JPanel
{
   private PelnoviaGUI        mdGUI;
   /**
    * The object saveSettings writes into; only the constructor assigns it, because setMail fills
    * the fields without replacing it.
    */
   private OnlineMail           mail          = null;
   
   private JTextField toField;
   private JTextField fromField;
   private JTextField subjectField;
   private JTextArea  msgField;

   public MailPanel(PelnoviaGUI mdGUI, OnlineMail mail)
   {
      super(new GridBagLayout());
      this.mdGUI = mdGUI;
      this.mail = mail;
      
      // The column counts only set preferred widths and do not limit typing, which is why
      // saveSettings checks lengths (32 for from and to, 60 for subject).
      toField = new JTextField("", 32);
      fromField = new JTextField("", 32);
      subjectField = new JTextField("", 60);
      msgField = new JTextArea(10, 60);
      
      // The label's add reads y and the field's add increments it, so each label shares a row with
      // its field: from on row 0, to on row 1, subject on row 2, and the body on row 3.
      int y = 0;
      
      add(new JLabel(mdGUI.getStr("msg_from")+":", SwingConstants.RIGHT),
            AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true, 4, 4, 4, 0));
      add(fromField,
            AwtUtil.getConstraints(1, y++, 1.0f, 0, 1, 1, true, true, 4, 0, 4, 4));
      add(new JLabel(mdGUI.getStr("msg_to")+":", SwingConstants.RIGHT), 
            AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true, 4, 4, 4, 0));
      add(toField,
            AwtUtil.getConstraints(1, y++, 1.0f, 0, 1, 1, true, true, 4, 0, 4, 4));

      add(new JLabel(mdGUI.getStr("msg_subj")+":", SwingConstants.RIGHT), 
            AwtUtil.getConstraints(0, y, 0, 0, 1, 1, true, true, 4, 4, 4, 0));
      add(subjectField, 
            AwtUtil.getConstraints(1, y++, 1.0f, 0, 1, 1, true, true, 4, 0, 4, 4));

      // The scroll pane lets a body longer than the area's 10 visible rows scroll.
      add(new JScrollPane(msgField), 
            AwtUtil.getConstraints(0, y, 1.0f, 1.0f, 2, 1, true, true, 4, 4, 4, 4));

      // A null mail leaves every field empty.
      setMail(mail);
   }

   
   /**
    * Empties every field so that text from an earlier mail never remains after setMail shows
    * another mail or null.
    */
   private void clearFields()
   {
      toField.setText("");
      fromField.setText("");
      subjectField.setText("");
      msgField.setText("");
   }

   /**
    * Always clears first, so a null mail yields a blank form rather than the previous contents.
    */
   public void setMail(OnlineMail mail)
   {
      clearFields();

      if (mail == null)
         return;

      // get the from/to addresses, subject and actual message from the mail
      // object and put them in the fields.
      fromField.setText(mail.getFrom());
      toField.setText(mail.getTo());
      subjectField.setText(mail.getSubject());
      msgField.setText(mail.getMessage());
   }


   /**
    * Stops at the first field over its limit, shows an error and returns false before any setter
    * runs, so a failed save leaves the mail unchanged. For example, a 61-character subject passes
    * the from and to checks, then fails with the maximum shown as "60".
    */
   public boolean saveSettings() 
   {
      // check the lengths of the parameters against the maximums, and if they
      // are OK, set the parameters on the mail object
      if (fromField.getText().length() < 0 || fromField.getText().length() > 32)
      {
         // The message is built from five localized pieces with the field's label, the minimum "0"
         // and the maximum inserted between them.
         mdGUI.showErrorMessage(mdGUI.getStr("bad_field_0")+mdGUI.getStr("msg_from")+
                                mdGUI.getStr("bad_field_1")+mdGUI.getStr("msg_from") +
                                mdGUI.getStr("bad_field_2")+"0"+
                                mdGUI.getStr("bad_field_3")+"32"+mdGUI.getStr("bad_field_4"));
         return false;
      }

      if (toField.getText().length() < 0 || toField.getText().length() > 32)
      {
         mdGUI.showErrorMessage(mdGUI.getStr("bad_field_0")+mdGUI.getStr("msg_to")+
                                mdGUI.getStr("bad_field_1")+mdGUI.getStr("msg_to") +
                                mdGUI.getStr("bad_field_2")+"0"+
                                mdGUI.getStr("bad_field_3")+"32"+mdGUI.getStr("bad_field_4"));
         return false;
      }

      if (subjectField.getText().length() < 0 || subjectField.getText().length() > 60)
      {
         mdGUI.showErrorMessage(mdGUI.getStr("bad_field_0")+mdGUI.getStr("msg_subj")+
                                mdGUI.getStr("bad_field_1")+mdGUI.getStr("msg_subj") +
                                mdGUI.getStr("bad_field_2")+"0"+
                                mdGUI.getStr("bad_field_3")+"60"+mdGUI.getStr("bad_field_4"));
         return false;
      }

      // The 2000-character limit applies only here, because the text area accepts any length.
      if (msgField.getText().length() < 0 || msgField.getText().length() > 2000)
      {
         mdGUI.showErrorMessage(mdGUI.getStr("bad_field_0")+mdGUI.getStr("msg_body")+
                                mdGUI.getStr("bad_field_1")+mdGUI.getStr("msg_body") +
                                mdGUI.getStr("bad_field_2")+"0"+
                                mdGUI.getStr("bad_field_3")+"2000"+mdGUI.getStr("bad_field_4"));
         return false;
      }

      // Reached only when all four checks pass, so the mail receives all four values together.
      mail.setFrom(fromField.getText());
      mail.setTo(toField.getText());
      mail.setSubject(subjectField.getText());
      mail.setMessage(msgField.getText());


      return true;
   }

}
