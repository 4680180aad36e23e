package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.TxnSet;
import com.pelnovia.awt.AwtUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * <p>Brings up a window that lists all the possible checks to print
 * and allows the user to select or deselect them<p>
 *
 */
public class SelectChecksWindow extends SecondaryDialog implements OKButtonListener {
  private JList checkList;
  private TxnSet allChecks;
  private Object[] selectedValues = null;
  private PelnoviaGUI mdGUI;

  public SelectChecksWindow(PelnoviaGUI mdGUI, Frame parent, Account account, TxnSet allChecks, TxnSet selectedChecks) {
    super(mdGUI, parent, mdGUI.getStr("printchk_select_checks"), true);
    this.allChecks = allChecks;
    this.mdGUI = mdGUI;
    // Closing from the window frame does nothing; the dialog closes only through the OK button
    // panel.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    
    GridBagLayout gridbag = new GridBagLayout();
    JPanel p = new JPanel(gridbag);
    p.setBorder(new EmptyBorder(10,10,0,10));
    getContentPane().add(p);

    // for the transaction rendering so the look is consistant
    // (make a list of the checks)
    checkList = new JList(allChecks.toArray());
    RecTxnRenderer txnRenderer = new RecTxnRenderer(mdGUI, account.getBook(), false, null);
    
    checkList.setCellRenderer(txnRenderer);
    checkList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    JScrollPane checkScroll = new JScrollPane(checkList);
    // get the header for the check list
    checkScroll.setColumnHeaderView(txnRenderer.getHeaderRenderer(checkList));
    

    // determine which checks are selected so they can be selected in the check list
    Vector selectedIndexesVect = new Vector();
    // Checks no longer in the full set are removed from the caller's selectedChecks in place, and
    // i is stepped back so the element shifted into this slot is not skipped.
    for (int i = 0; i < selectedChecks.getSize(); i++) {
      AbstractTxn txn = selectedChecks.getTxnAt(i);
      int index = allChecks.indexOf(txn);
      if (index < 0) {
        // the check doesn't exist anymore so remove it from the list!
        selectedChecks.removeTxnAt(i);
        i--;
      } else if (!selectedIndexesVect.contains(index)) {
        selectedIndexesVect.addElement(index);
      }
    }
    // make a array from the vector that was created
    int[] selectedIndices = new int[selectedIndexesVect.size()];
    for (int i = 0; i < selectedIndices.length; i++) {
      selectedIndices[i] = ((Integer) selectedIndexesVect.elementAt(i)).intValue();
    }
    checkList.setSelectedIndices(selectedIndices);
  
    // create a label and add it
    p.add(new JLabel(mdGUI.getStr("printchk_select_checks")),
          AwtUtil.getConstraints(0,    1, 1, 0, 2, 1, true, false));
    p.add(checkScroll,  AwtUtil.getConstraints(0, 2, 1, 1, 2, 1, true, true));
    p.add(new OKButtonPanel(mdGUI, this), AwtUtil.getConstraints(0,3,0,0,2,1,true,true));

    try {
      pack(); // errors while packing are ignored
    } catch (Exception e) {}

    Dimension sz = getPreferredSize();
    AwtUtil.setupWindow(this, 400, sz.height+40, 4);
  }
  
  /**
   * Returns null when the dialog was cancelled or never confirmed, and a new set of the chosen
   * checks otherwise.
   */
  public TxnSet getSelectedChecks() {
    if (selectedValues==null) return null;

    // return just the checks that the user had selected
    TxnSet returnVect = new TxnSet();
    for (int i=0; i<selectedValues.length; i++) {
      returnVect.addTxn((AbstractTxn)selectedValues[i]);
    }
    return returnVect;
  }
  
  @Override
  public void buttonPressed(int buttonNum) {
    // ANSWER_OK confirms and records the selection; ANSWER_CANCEL cancels and clears it. Other button
    // numbers leave the dialog open.
    if (buttonNum==OKButtonPanel.ANSWER_OK) {
      selectedValues = checkList.getSelectedValues();
      goAway();
    } else if (buttonNum==OKButtonPanel.ANSWER_CANCEL) {
      selectedValues = null;
      goAway();
    }
  }
  

}
