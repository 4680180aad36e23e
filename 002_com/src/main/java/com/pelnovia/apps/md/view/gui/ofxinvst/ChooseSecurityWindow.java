/*
 * Asks the user, in a modal dialog, to match a named security to one of a list of candidates, with
 * a "none of the above" entry added at the end and selected first. A button press on the OK panel
 * stores the chosen CurrencyType, or null for the added entry, records whether answer code 2 was
 * used, and hides the dialog. The caller then reads wasCanceled and getSelectedSecurity.
 */
package com.pelnovia.apps.md.view.gui.ofxinvst;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class ChooseSecurityWindow 
  extends SecondaryDialog 
  implements OKButtonListener
{
  private JComboBox secChoice;
  private OKButtonPanel btnPanel;
  /**
   * Starts as true, so closing the dialog without pressing a button reads as canceled.
   */
  private boolean canceled = true;
  private CurrencyType selectedCurr = null;
  
  public ChooseSecurityWindow(PelnoviaGUI mdGUI, Component parent, 
      String securityName, Vector choices) 
  {
    super(mdGUI, AwtUtil.getFrame(parent), mdGUI.getStr("question"), true);
    // Adds to the caller's Vector itself, and size()-1 then selects this added entry: with 3
    // candidates the Vector grows to 4 and index 3 is selected.
    choices.addElement(mdGUI.getStr("none_of_the_above"));
    secChoice = new JComboBox(choices);
    secChoice.setSelectedIndex(choices.size()-1);
    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JTextPanel(mdGUI.getStr("choose_security")),
        AwtUtil.getConstraints(0, 0, 1, 0, 2, 1, true, true));
    p.add(new JLabel(mdGUI.getStr("sec_name")+": ", SwingConstants.RIGHT),
        AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, true, false));
    p.add(new JLabel(securityName, SwingConstants.LEFT),
        AwtUtil.getConstraints(1, 1, 1, 0, 1, 1, true, false));
    p.add(secChoice,
        AwtUtil.getConstraints(0, 2, 1, 1, 2, 1, false, false));
    p.add(new OKButtonPanel(mdGUI, this, 0),
        AwtUtil.getConstraints(0, 10, 1, 0, 2, 1, true, false));
    p.setBorder(new EmptyBorder(14, 14, 14, 14));
    getContentPane().add(p, BorderLayout.CENTER);
    
    AwtUtil.setupWindow(this, parent);
  }
  
  public CurrencyType getSelectedSecurity() {
    return selectedCurr;
  }
  
  public boolean wasCanceled() {
    return canceled;
  }

  public void buttonPressed(int answerCode) {
    // The selection is stored even when the dialog is cancelled; only items that are CurrencyType
    // count as a security.
    Object selObj = secChoice.getSelectedItem();
    if (selObj instanceof CurrencyType) {
      selectedCurr = (CurrencyType) selObj;
    } else {
      // user chose "None of the above"
      selectedCurr = null;
    }
    // answer code 2 is the cancel button
    if(answerCode == 2){
      canceled = true;
    } else {
      canceled = false;
    }
    setVisible(false);
  }
  
}
