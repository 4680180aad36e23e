package com.pelnovia.apps.md.view.gui;

import java.awt.Frame;

/** A dialog that holds an InvestTransactionEditor for entering one investment transaction. */
public class InvestTxnWindow extends SecondaryDialog {

  public InvestTxnWindow(PelnoviaGUI mdGUI, Frame parent, InvestTransactionEditor editor) {
    // The true makes the dialog modal; the editor becomes the whole content and pack() sizes the
    // dialog to it.
    super(mdGUI, parent, mdGUI.getStr("new_invest_txn_win"), true);
    setContentPane(editor);
    pack();
  }

}
