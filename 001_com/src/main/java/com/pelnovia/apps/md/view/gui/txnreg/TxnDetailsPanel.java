/*
 * Shows one selected transaction as wrapped, read-only text above an attachments panel.
 * selectionWasUpdated fills both, and its return value says whether the panel wants to be shown.
 * describe builds the text from the transaction, its account's currency and its parent's splits.
 * deleteAttachment changes the transaction, syncs it and refreshes the attachments panel.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.pelnovia.apps.md.view.gui.AttachmentHolder;
import com.pelnovia.apps.md.view.gui.AttachmentsPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JTextArea;

/**
 * The details of the one selected transaction: date, number, payee, category or splits, amount,
 * memo and status, with the transaction's attachments below. It asks to be shown when the
 * selected transaction has attachments.
 */
public class TxnDetailsPanel extends TxnInfoPanel implements AttachmentHolder {

  private final JTextArea detailsText = new JTextArea();
  private final AttachmentsPanel attachmentsPanel;

  public TxnDetailsPanel(PelnoviaGUI mdGUI, TxnRegister reg) {
    super(mdGUI, reg);
    setLayout(new BorderLayout());
    // The text area is read-only, transparent and word-wrapped, so the text reads like a label
    // over the panel background.
    detailsText.setEditable(false);
    detailsText.setOpaque(false);
    detailsText.setLineWrap(true);
    detailsText.setWrapStyleWord(true);
    // The attachments panel receives this panel as its AttachmentHolder.
    attachmentsPanel = new AttachmentsPanel(mdGUI, this);
    add(detailsText, BorderLayout.NORTH);
    add(attachmentsPanel, BorderLayout.CENTER);
  }

  @Override
  public String getTitle() {
    return mdGUI.getStr("attachments");
  }

  @Override
  public boolean selectionWasUpdated(List<AbstractTxn> txns) {
    // With no selection, or more than one transaction, the text is cleared and false is returned;
    // the attachments panel keeps the transaction it last had.
    if (txns == null || txns.size() != 1) {
      detailsText.setText("");
      return false;
    }
    AbstractTxn txn = txns.get(0);
    detailsText.setText(describe(txn));
    attachmentsPanel.setTransaction(txn);
    // Only a transaction with attachments asks for the panel to be shown.
    return txn.hasAttachments();
  }

  private String describe(AbstractTxn txn) {
    char dec = mdGUI.getPreferences().getDecimalChar();
    CurrencyType curr = txn.getAccount().getCurrencyType();
    StringBuilder sb = new StringBuilder();
    sb.append(mdGUI.getPreferences().getShortDateFormatter().format(txn.getDateInt()));
    // The check number is added on the date line only when it is non-empty, for example "  #104".
    if (txn.getCheckNumber().length() > 0) sb.append("  #").append(txn.getCheckNumber());
    sb.append('\n').append(txn.getDescription());
    sb.append('\n').append(curr.formatFancy(txn.getValue(), dec));
    ParentTxn ptxn = txn.getParentTxn();
    // Each split gets its own indented line with its category; split amounts appear only when
    // there are two or more splits.
    for (int i = 0; i < ptxn.getSplitCount(); i++) {
      Account cat = ptxn.getSplit(i).getAccount();
      // A split with no account gives an empty indented line.
      sb.append("\n  ").append(cat == null ? "" : cat.getFullAccountName());
      if (ptxn.getSplitCount() > 1) {
        // Each split's amount is formatted in its category's currency, which need not be the
        // account's currency.
        sb.append("  ").append(cat == null ? "" : cat.getCurrencyType().formatFancy(ptxn.getSplit(i).getValue(), dec));
      }
    }
    // The memo is read from the parent transaction, not from the selected transaction.
    if (ptxn.getMemo().length() > 0) sb.append('\n').append(ptxn.getMemo());
    return sb.toString();
  }

  @Override
  public void attachmentPressed() {}

  @Override
  public void deleteAttachment(AbstractTxn txn, String attachmentID) {
    // The tag is removed, the item is synced, and then the panel refreshes so the attachment
    // disappears from the list.
    txn.removeAttachmentTag(attachmentID);
    txn.syncItem();
    attachmentsPanel.refresh();
  }

}
