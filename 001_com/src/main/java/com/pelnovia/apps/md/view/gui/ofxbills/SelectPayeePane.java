/*
 * A wizard step that chooses between an existing online bill payee and adding a new one. The
 * constructor reads the payee list from the account's bill-pay service, builds the panel, and
 * preselects the add option when no usable payee exists. When the wizard shows the pane, activated
 * selects the payee of the payment being edited, or the first entry. storeValues turns the choice
 * into the next pane: PayeeInfoPane for a new payee, PaymentPane for a selected one, or a beep and
 * null when nothing is selected.
 */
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

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

public class SelectPayeePane implements WizardPane, ActionListener
{
    private JPanel mainPanel;
    private Frame callingFrame;
    private PelnoviaGUI mdGUI;
    private MDAccountProxy account;
    private OnlineManager om;
    private OnlinePayeeList opl;
    private AbstractListModel payeeListModel;
    private JRadioButton selectPayeeRadioButton;
    private JRadioButton addPayeeRadioButton;
    private JList payeeList;
    private OnlineService svc;
    /**
     * Payment passed in for editing; it is null when the five-argument constructor is used, and
     * both activated and storeValues branch on it.
     */
    private OnlinePayment payment = null;
    private int selected;


    public SelectPayeePane(PelnoviaGUI mdGUI, MDAccountProxy account, OnlineManager om,
                           OnlineService svc, Frame callingFrame)
    {
        this(mdGUI, account, om, svc, callingFrame, null);
    }

    public SelectPayeePane(PelnoviaGUI mdGUI, MDAccountProxy account,
                           OnlineManager om, OnlineService svc, Frame callingFrame,
                           OnlinePayment payment)
    {
        this.payment = payment;

        selected=0;
        this.svc = svc;
        this.om=om;
        this.account=account;
        this.mdGUI=mdGUI;
        this.callingFrame=callingFrame;
        
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());

        // The svc parameter is replaced here by the account's bill-pay institution; the svc field
        // keeps the value passed in, and only opl is read from the replacement.
        svc = account.getAccount().getBillPayFI();
        // opl has to be set before setupTopPanel, because the PayeeListModel created there reads
        // it straight away.
        opl = svc.getPayees(account);

        {
          JPanel topPanel = new JPanel();
          // This call creates the list model and both radio buttons, so the size check below must
          // come after it.
          setupTopPanel(topPanel);
          
          // With no usable payees the only possible choice is to add one, so the select option is
          // switched off.
          if(payeeListModel.getSize()<1)
          {
              addPayeeRadioButton.setSelected(true);
              selectPayeeRadioButton.setEnabled(false);
          }
          else
            selectPayeeRadioButton.setSelected(true);

          mainPanel.add(topPanel, AwtUtil.getConstraints(0,0,1,1,1,1,true,true));
        }
    }

    private void setupTopPanel(JPanel panel)
    {
        panel.setLayout(new GridBagLayout());
        ButtonGroup choiceGroup = new ButtonGroup();
        selectPayeeRadioButton = new JRadioButton(mdGUI.getStr("select_payee"));
        addPayeeRadioButton = new JRadioButton(mdGUI.getStr("add_payee"));
        choiceGroup.add(selectPayeeRadioButton);
        choiceGroup.add(addPayeeRadioButton);
        payeeListModel = new PayeeListModel();

        payeeList = new JList(payeeListModel);
        // A fixed cell width keeps the list from resizing to fit the longest payee name.
        payeeList.setFixedCellWidth(275);
        payeeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        payeeList.setCellRenderer(new PayeeRenderer());
        JScrollPane payeeListScrollPane = new JScrollPane(payeeList);

        panel.add(new JLabel(mdGUI.getStr("onlbp_instr")), AwtUtil.getConstraints(0,0,0,0,3,1,false,false));

        panel.add(Box.createHorizontalStrut(1),AwtUtil.getConstraints(0,1,0,1,1,1,true,true));
        panel.add(selectPayeeRadioButton, AwtUtil.getConstraints(0,2,0,0,2,1,true,true));
        panel.add(payeeListScrollPane, AwtUtil.getConstraints(1,3,0,1,2,1,false,true));

        panel.add(Box.createHorizontalStrut(1),AwtUtil.getConstraints(0,4,1,1,2,1,true,true));
        panel.add(addPayeeRadioButton, AwtUtil.getConstraints(0,5,0,0,2,1,true,true));
        panel.add(Box.createHorizontalStrut(1),AwtUtil.getConstraints(0,6,0,1,1,1,true,true));
    }

    public void actionPerformed(ActionEvent ae) {}

    public void activated(Wizard wiz) 
    {
        if(payment != null)
        {            
            // If the payment's payee cannot be found, the method returns and leaves the selection
            // unchanged.
            OnlinePayee selPayee = svc.getPayeeForPayment(account, payment);
            if(null == selPayee)
                return;

            payeeList.setSelectedValue(svc.getPayeeForPayment(account, payment), true);
            ListModel lm = payeeList.getModel();
            
            int numPayees = lm.getSize();

            OnlinePayee[] payees = new OnlinePayee[numPayees];

            for(int i=0;i<numPayees;i++)
                payees[i]=(OnlinePayee)lm.getElementAt(i);
        
            // A second pass matches with isSameAs, which finds the entry even when the
            // setSelectedValue call above found no equal element.
            for(int i=0; i<numPayees; i++)
            {
                OnlinePayee listPayee = (OnlinePayee)lm.getElementAt(i);
                if(listPayee.isSameAs(selPayee))
                {
                    payeeList.setSelectedValue(listPayee, true);
                    break;
                }
            }

            payeeList.repaint();
        }
        else
          payeeList.setSelectedIndex(0);
    }

    public WizardPane storeValues() 
    {
        // The add choice wins even when a list entry is selected.
        if(addPayeeRadioButton.isSelected())
          return new PayeeInfoPane(mdGUI, account, om, svc, opl, callingFrame, payment);

        OnlinePayee payee = (OnlinePayee)payeeList.getSelectedValue();

        if( payee == null )
        {
          mdGUI.beep();

          // Returning null after the beep gives the wizard no next pane.
          return null;
        }

        return new PaymentPane(mdGUI, account, om, svc,
                                payee, payment, null);
    }

    public void goneAway() {    }

    public JComponent getPanel()
    {
        return mainPanel;
    }

    public boolean isLastPane() 
    {
        // Always false, because storeValues hands on to PayeeInfoPane or PaymentPane.
        return false;
    }

    /**
     * Read-only snapshot of the usable payees, sorted by name; the array is filled once, when the
     * model is built.
     */
    private class PayeeListModel extends AbstractListModel
    {
        private OnlinePayee[] payees = null;

        PayeeListModel()
        {
            recompute();
        }

        /**
         * Synchronized with the getters so they never see the array while it is being replaced.
         */
        synchronized void recompute()
        {
            Vector tmpPayees = new Vector();
            for(int i=0; i<opl.getPayeeCount(); i++)
            {
                OnlinePayee payee = opl.getPayee(i);
                if(payee.isPayeeUsable())
                    tmpPayees.addElement(payee);
            }
            payees = new OnlinePayee[tmpPayees.size()];
            tmpPayees.copyInto(payees);
            // sort payee names
            for(int i=0; i<payees.length; i++)
            {
              // Exchange sort on String.compareTo, which is case-sensitive: bank, Acme and Zeta
              // come out as Acme, Zeta, bank.
              for(int j=i+1; j<payees.length; j++)
                  if(payees[i].getPayeeName().compareTo(payees[j].getPayeeName()) > 0)
                  {
                      OnlinePayee tmp = payees[i];

                      payees[i]=payees[j];
                      payees[j]=tmp;
                  }
            }
        }
        public synchronized int getSize()
        {
            return payees.length;
        }
        public synchronized Object getElementAt(int which)
        {
            // An out-of-range index gives null rather than an exception.
            if(which < 0 || which >= payees.length)
                return null;
            return payees[which];
        }
    }
    /**
     * Shows each payee by name and tells apart payees whose names are the same.
     */
    private class PayeeRenderer extends DefaultListCellRenderer
    {
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if(value instanceof OnlinePayee)
            {
                OnlinePayee payee = (OnlinePayee)value;
                String displayname = payee.getPayeeName();
                java.util.List payees = opl.getPayeesByName(displayname);

                // When several payees share a name, the last four characters of the account
                // numbers are appended, so Power Co with 12345678 shows as Power Co - ...5678; a
                // shorter string is shown whole.
                if(payees.size() > 1)
                {
                    String payeeNum = payee.getAccountNumbersAsString();
                    displayname += " - ..." + payeeNum.substring(java.lang.Math.max(0, payeeNum.length()-4));
                }
                setText(displayname);
            }
            else
            {
                // Returning here keeps the colours the superclass set for values that are not
                // payees.
                setText("??"+value);
                return this;
            }

            if(isSelected)
            {
                // The colours come from the payeeList field rather than the list argument, which
                // is the same list only because this renderer is installed on payeeList.
                setForeground(payeeList.getSelectionForeground());
                setBackground(payeeList.getSelectionBackground());
            }
            else
            {
                setForeground(payeeList.getForeground());
                setBackground(payeeList.getBackground());
            }
            
            return this;
        }
    }
}
