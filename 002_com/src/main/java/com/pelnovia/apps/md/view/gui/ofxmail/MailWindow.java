package com.pelnovia.apps.md.view.gui.ofxmail;

import com.zaltaria.pelnovia.model.OnlineMail;
import com.zaltaria.pelnovia.model.OnlineMailList;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.util.CustomDateFormat;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.apps.md.view.gui.OnlineManager;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;

/**
 * A window that displays all mail associated with a given OnlineService.
 */
public class MailWindow extends SecondaryDialog implements ActionListener
{
   private OnlineService       svc;
   private MDAccountProxy      acct;
   private PelnoviaGUI       mdGUI;
   /**
    * The service's live mail list. Deletes go straight to it, while the table shows its own copy
    * that must be reloaded to reflect changes.
    */
   private OnlineMailList      mail;

   private JButton             refreshButton;
   private JButton             newButton;
   private JButton             delButton;
   private JButton             quitButton;
   private JTable              table;

   private MailTableModel      tableModel;

   private OnlineManager        om;
   private CustomDateFormat     dateFormat; // the date formatter we display dates with

   public MailWindow(PelnoviaGUI mdGUI, Frame parent, OnlineService svc, 
                     MDAccountProxy acct, OnlineManager om)
   {
      super(mdGUI, parent, mdGUI.getStr("outgoing_olp"), true);
      this.svc = svc;
      this.mdGUI = mdGUI;
      this.om = om;
      this.acct = acct;
      
      dateFormat = mdGUI.getMain().getPreferences().getShortDateFormatter();
      
      mail = svc.getMail();
      
      JPanel p = new JPanel(new GridBagLayout());
      p.setBorder(new EmptyBorder(10, 10, 10, 10));
      
      // Filled before the JTable is built on it, so the first paint already shows the current
      // mail.
      tableModel = new MailTableModel();
      
      // have the table model populate its list
      tableModel.refresh();
      
      table = new JTable(tableModel); // create the table

      // Single selection means delete always acts on exactly one row.
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      // create the buttons we need on this dialog and connect the actionListener
      // to them
      newButton = new JButton(mdGUI.getStr("new_msg"));
      delButton = new JButton(mdGUI.getStr("del_msg"));
      refreshButton = new JButton(mdGUI.getStr("refresh"));
      quitButton = new JButton(mdGUI.getStr("done"));

      // add the table and buttons to the panels
      p.add(new JScrollPane(table),
            AwtUtil.getConstraints(0, 0, 1, 1, 1, 1, true, true));

      p.add(Box.createVerticalStrut(5),
            AwtUtil.getConstraints(0, 1, 1, 0, 1, 1, false, false));
      JPanel bp = new JPanel(new GridBagLayout());
      int x=0;
      bp.add(refreshButton,
             AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
      bp.add(Box.createHorizontalStrut(20),
             AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, false, false));
      bp.add(newButton,
             AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
      bp.add(Box.createHorizontalStrut(8),
             AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, false, false));
      bp.add(delButton,
             AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));
      // This strut is the only cell in the button row with horizontal weight. It pushes Done to
      // the right edge and keeps the other buttons at the left.
      bp.add(Box.createHorizontalStrut(20),
             AwtUtil.getConstraints(x++, 0, 1, 0, 1, 1, false, false));
      bp.add(quitButton,
             AwtUtil.getConstraints(x++, 0, 0, 0, 1, 1, true, true));

      p.add(bp, AwtUtil.getConstraints(0, 2, 0, 0, 1, 1, true, true));

      newButton.addActionListener(this);
      delButton.addActionListener(this);
      refreshButton.addActionListener(this);
      quitButton.addActionListener(this);

      getContentPane().add(p);
      // Opens at 630 by 400, placed relative to the parent frame.
      AwtUtil.setupWindow(this, 630, 400, parent);

   }

   /**
    * Reloads the table's copy of the list.
    */
   public void onlineMailModified(OnlineMailList mailList)
   {
      tableModel.refresh();
   }

   /**
    * Asks the online manager to fetch mail for this service and account, then reloads the table
    * from the list.
    */
   private void refresh()
   {
      om.refreshMail(svc, acct.getAccount());
      tableModel.refresh();
   }

   // /////////////////////////////////////////////////////////////////
   // ActionListener Method

   public void actionPerformed(ActionEvent ae)
   {
      Object src = ae.getSource();
      if (src==quitButton)
      {
         // the user is closing...get out
         goAway();
      }
      else if (src==delButton)
      {
         // the user wants to delete a message
         int selectedRow = table.getSelectedRow(); 
         
         // getSelectedRow returns -1 when nothing is selected, which leads to a beep.
         if (selectedRow >= 0)
         {
            // No sorter is installed on the table, so the view row index is also the model index.
            OnlineMail msg = tableModel.getMessageAtRow(selectedRow);
            
            if (msg != null)
            {
               mail.removeMessage(msg);
               tableModel.refresh();
            }
         }
         else
         {
            // no row is selected
            mdGUI.beep();
         }
      }
      else if (src==refreshButton) 
         // the user clicked the refresh button...refresh immediately
         refresh(); 
      else if (src == newButton) 
         // the user is sending a new message -- show the composition dialog
         newMessage();
   }
   
   // The user has clicked the add message button.  show the message composition
   // dialog and wait for the user to finish and press OK
   private void newMessage()
   {
      // get a new email object from the service
      OnlineMail msg = mail.newMail();
      
      // create the mail composition UI that uses this email object
      MailPanel mailPanel = new MailPanel(mdGUI, msg);
   
      // The new mail object came from mail.newMail() before the dialog opened. It is submitted
      // only when OK is pressed and every field passes saveSettings; until then the dialog is
      // shown again with the text as typed.
      boolean success = false;
      while (!success) 
      {
         // encapsulate the UI in a window and show it; a closed window is disposed, so each
         // showing gets a new one
         OKButtonWindow okWin = new OKButtonWindow(mdGUI, null,
                 mdGUI.getStr("new_msg"), null, OKButtonPanel.QUESTION_OK_CANCEL);
         if (okWin.showDialog(mailPanel)!=OKButtonPanel.ANSWER_OK)
            break;

         // the user clicked OK...so save the values in the UI back to the
         // underlying email object
         success = mailPanel.saveSettings();

         // inform the OnlineManager that a new message has been created
         if (success)
            om.submitNewMail(svc, acct.getAccount(), msg);
      }
      // The reload runs whether or not the message was submitted.
      tableModel.refresh(); // refresh the mail list
   }

   /**
    * Table model over a snapshot of the service's mail, with three columns: from, to and subject.
    */
   private class MailTableModel extends AbstractTableModel
   {
      private ArrayList<OnlineMail>  mailArray = new ArrayList<OnlineMail>();

      /**
       * Holds the model lock and then the mail list's lock while copying, so the copy is not taken
       * while another holder of the list lock is changing it.
       */
      public synchronized void refresh()
      {
         // refresh the set of mail we display
         synchronized(mail) {
            mailArray.clear();
   
            for (OnlineMail msg : mail.getAllMessages())
               mailArray.add(msg);
         }
         // Fired after the list lock is released, so table listeners never run while holding it.
         fireTableDataChanged();
      }

      public int getRowCount()
      {
         return mailArray.size();
      }

      public int getColumnCount()
      {
         // we have three columns in our table model
         return 3;
      }

      /**
       * row must lie between 0 and size-1, or ArrayList.get throws. A null entry shows as "?".
       */
      public synchronized Object getValueAt(int row, int column)
      {
         OnlineMail msg = mailArray.get(row);

         if (msg==null)
            return "?";

         // we have three columns:  from, to, subject
         switch(column)
         {
            case 0:  return msg.getFrom();
            case 1:  return msg.getTo();
            case 2:  return msg.getSubject();
            default: return "";
         }
      }

      public String getColumnName(int columnIndex)
      {
         switch(columnIndex)
         {
         case 0: return mdGUI.getStr("msg_from");
         case 1: return mdGUI.getStr("msg_to");
         case 2: return mdGUI.getStr("msg_subj");
         default: return "?";
         }
      }

      /**
       * Same bounds as getValueAt. The caller passes only a row index of 0 or above.
       */
      public OnlineMail getMessageAtRow(int selectedRow)
      {
         return mailArray.get(selectedRow);
      }
   }
}
