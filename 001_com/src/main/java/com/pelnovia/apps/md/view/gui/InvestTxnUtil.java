/*
 * Chooses the editor for an investment transaction type. It reuses the passed editor when that
 * editor is exactly the right class and otherwise builds a new one for investAccount. Types that
 * share an editor set a mode flag on every call, even when the editor is reused. When a new editor
 * replaces a non-null old one, the old editor's edits are merged into a fresh StreamTable and
 * handed to the new editor, and then goneAway is called on the old editor.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.util.StreamTable;

/**
 * <p>Description: Utility methods for working with InvestTxnType.</p>
 *
 */
public final class InvestTxnUtil {

  /**
   * Given an InvestTxnType, it returns the instance of InvestTxnEditor that is
   * appropriate for it.
   */
  public static InvestTxnEditInterface getTxnEditor(final PelnoviaGUI mdGUI, final Account investAccount,
      final InvestTxnType txnType, InvestTxnEditInterface txnEditor) {

    // Kept so the code can tell whether the editor was replaced.
    InvestTxnEditInterface oldTxnEditor = txnEditor;
    switch (txnType) {
      case BUY:
      case SELL:
        // Exact class comparison, so a subclass of InvestBuySellEditor is replaced rather than
        // reused.
        if (txnEditor==null || txnEditor.getClass()!=InvestBuySellEditor.class) {
          txnEditor = new InvestBuySellEditor(mdGUI, investAccount);
        }
        ((InvestBuySellEditor)txnEditor).setBuying(InvestTxnType.BUY.equals(txnType));
        break;

      case BUY_XFER:
      case SELL_XFER:
        if (txnEditor==null || txnEditor.getClass()!=InvestXfrEditor.class) {
            txnEditor = new InvestXfrEditor(mdGUI, investAccount);
        }
        ((InvestXfrEditor)txnEditor).setBuying(InvestTxnType.BUY_XFER.equals(txnType));
        break;

      case SHORT:
      case COVER:
        if (txnEditor==null || txnEditor.getClass()!=InvestShortCoverEditor.class) {
            txnEditor = new InvestShortCoverEditor(mdGUI, investAccount);
        }
        ((InvestShortCoverEditor)txnEditor).setCovering(InvestTxnType.COVER.equals(txnType));
        break;

      case DIVIDEND:
        if (txnEditor==null || txnEditor.getClass()!=InvestDividendEditor.class) {
            txnEditor = new InvestDividendEditor(mdGUI, investAccount);
        }
        break;

      case DIVIDENDXFR:
        if (txnEditor==null || txnEditor.getClass()!=InvestDividendXfrEditor.class) {
            txnEditor = new InvestDividendXfrEditor(mdGUI, investAccount);
        }
        break;

      case MISCINC:
      case MISCEXP:
        if (txnEditor==null || txnEditor.getClass()!=InvestMiscTxnEditor.class) {
            txnEditor = new InvestMiscTxnEditor(mdGUI, investAccount);
        }
        ((InvestMiscTxnEditor)txnEditor).setIncome(InvestTxnType.MISCINC.equals(txnType));
        break;

      // Unlisted types fall through to BANK and get the bank editor.
      default:
      case BANK:
        if (txnEditor==null || txnEditor.getClass()!=InvestBankTxnEditor.class) {
            txnEditor = new InvestBankTxnEditor(mdGUI, investAccount, null);
        }
        break;
    }
    // Edits are copied before goneAway. Nothing is moved when the editor is reused or when there
    // was no previous editor.
    if (oldTxnEditor!=null && txnEditor!=oldTxnEditor) {
      // move edit info between editors
      StreamTable st = new StreamTable();
      st.merge(oldTxnEditor.getEdits());
      txnEditor.setEdits(st);
      oldTxnEditor.goneAway();
    }
    return txnEditor;
  }

}
