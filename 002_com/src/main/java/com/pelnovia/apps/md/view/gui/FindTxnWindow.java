package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.TxnSearch;
import com.pelnovia.awt.AwtUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The Dialog we pop up when the user hits the Find button
 */

public class FindTxnWindow extends SecondaryDialog
  implements OKButtonListener 
{  
  
  // GUI components we need
  private SearchField searchField;
    
  // the criteria that we create when
  // the user hits OK, or the return value
  private TxnSearch search = null;
	  
  /**
   * The dialog is built modal (the final true), so a caller's setVisible(true) blocks until one of
   * the buttons hides it.
   */
  public FindTxnWindow(PelnoviaGUI mdGUI, Frame parent) {
    super(mdGUI, parent, mdGUI.getStr("find_txn"), true);

    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(15, 15, 15, 15));
    
    searchField = new SearchField(mdGUI, null);
    // The search field takes all spare width in row 0, and the strut in row 1 spaces it from the
    // button panel.
    p.add(searchField, AwtUtil.getConstraints(0, 0, 1, 0, 1, 1, true, false));
    p.add(Box.createVerticalStrut(16), AwtUtil.getConstraints(0, 1, 0, 0, 1, 1, false, false));

    // now the OK/Cancel button panel
    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL),
        AwtUtil.getConstraints(0, 3, 1, 0, 5, 1, true, false));
    
    getContentPane().add(p);
    AwtUtil.setupWindow(this, parent);
  }
  
  
  /**
   * Re-entry guard: super.requestFocus() or searchField.requestFocus() can call back into this
   * method, and the flag stops that recursion. It is cleared in finally so an exception cannot
   * leave focus requests blocked for good.
   */
  private boolean requestingFocus = false;
  @Override
	public void requestFocus() {
		if(requestingFocus ){
			return;
		}
		try {
			requestingFocus = true;
			super.requestFocus();
			searchField.requestFocus();
		}finally{
			requestingFocus = false;
		}
	}

	/** pops up a FindTxnWindow and returns the
    user-selected criteria (or null if cancelled) */
  public static TxnSearch getTxnSearch(PelnoviaGUI mdGUI) {
  	FindTxnWindow  win = new FindTxnWindow(mdGUI, null);
    // Blocks here because the dialog is modal; search holds its final value once this returns.
    win.setVisible(true);
    return win.getSearch();
  }
  
  
  public TxnSearch getSearch() {
    return search;
  }
   
  public void buttonPressed(int buttonNum) {
    if(buttonNum == OKButtonPanel.ANSWER_OK) {
      search = searchField.getTxnSearch();
      // if they don't actually enter any search terms,
      // beep and keep the dialog open
      if(search == null  || search.matchesAll()) {
        // A missing or match-everything criteria counts as no search. Clearing it means a later
        // close without OK still returns null.
        search = null;
        getToolkit().beep();
        return;
      }
      
      setVisible(false);
    } else if(buttonNum == OKButtonPanel.ANSWER_CANCEL) {
      search = null;
      setVisible(false);
    }
  }
}
