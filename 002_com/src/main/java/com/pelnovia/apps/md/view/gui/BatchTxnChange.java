package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
* Action that allows for the changing of the payee, the category, or the
* memo of many selected transactions. If multiple transactions are
* selected, this field is set for all of them.
*/

public class BatchTxnChange extends MDAction {

  /** 
   * Modify the payee of the selected transactions
   */   
  public static final String CHANGE_PAYEE = "table_column_description";

 /**
  * Modify the category of the selected transactions  
  */   
  public static final String CHANGE_CATEGORY = "category";  
  
 /**
  * Modify the check number of the selected transactions
  */  
  public static final String CHANGE_CHECKNUM = "table_column_checknum";

 /**
  * Modify the memo of the selected transactions  
  */   
  public static final String CHANGE_MEMO = "memo";
  
 /**
  * Modify the account of the selected transactions
  */   
  public static final String CHANGE_ACCOUNT = "account";

  /**
   * Modify the tags of the selected transactions
   */
  public static final String CHANGE_TAGS = "table_column_tags";

  private TxnRegister register;
  private String batchType;
  
  /**
   * Action that allows for the changing of the payee, the category, or the
   * memo of many selected transactions. If multiple transactions are
   * selected, this field is set for all of them.
   *
   * @param mdGUI Pelnovia UI object
   * @param register Register to make batch changes to
   * @param batchType One of BatchTxnChange.CHANGE_PAYEE,
   *                  BatchTxnChange.CHANGE_CATEGORY,
   *                  BatchTxnChange.CHANGE_MEMO,
   *                  BatchTxnChange.CHANGE_CHECKNUM,
   *                  BatchTxnChange.CHANGE_ACCOUNT, or
   *                  BatchTxnChange.CHANGE_TAGS
   */
  public BatchTxnChange(PelnoviaGUI mdGUI, TxnRegister register, String batchType) {
    super(mdGUI, batchType);
    this.register = register;
    this.batchType = batchType;
  }
  
  private boolean confirmChangeClearedTxn() {
    return mdGUI.askQuestion(
      mdGUI.getStr("question"),
      mdGUI.getStr("ask_save_cleared_txn"));
  }

  /**
   * Dialog asking whether the user truly wants to change some settings. 
   * Each field is prefixed with a message and, since this class is used
   * for a variety of fields, a suffix for what field they are changing.
   * This allows us to have only one multi-use dialog.
   */
  private boolean showField(JComponent field) {
    JPanel p = new JPanel(new GridBagLayout());
    String msg = mdGUI.getStr("batch_msg");
    
    String fieldName = mdGUI.getStr(batchType);
    msg = StringUtils.replaceAll(msg, "{field}", fieldName);
    
    p.add(new JLabel(UiUtil.addLabelSuffix(mdGUI, msg)),
      GridC.getc(0, 0));
    p.add(field,
      GridC.getc(1, 0).wx(1.0f).fillx());
    p.add(Box.createHorizontalStrut(200),
      GridC.getc(1, 0));
    
    // request focus, if supported
    field.addHierarchyListener(new HierarchyListener() {
      public void hierarchyChanged(HierarchyEvent e) {
        Component c = e.getComponent();
        if (c.isShowing() && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
          Window toplevel = SwingUtilities.getWindowAncestor(c);
          toplevel.addWindowFocusListener(new WindowAdapter() {
            public void windowGainedFocus(WindowEvent e) {
              c.requestFocusInWindow();
              if (c instanceof JTextComponent) {
                ((JTextComponent)c).selectAll();
              }
            }
          });
        }
      }
    });

    int result = JOptionPane.showConfirmDialog(register, p,
      mdGUI.getStr("batch_change"), JOptionPane.OK_CANCEL_OPTION,
      JOptionPane.QUESTION_MESSAGE,
      mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
    return result == JOptionPane.OK_OPTION;
  }

  public void actionPerformed(ActionEvent evt) {
    AbstractTxn[] txns = register.getSelectedTxns();
    // A null or empty selection is reported and nothing else runs, so every branch below may read
    // txns[0] without a check.
    if (txns == null || txns.length < 1) {
      mdGUI.showErrorMessage(register, mdGUI.getStr("no_txns_selected"));
      return;
    }

    // batchType holds the constructor's key; a value matching none of the CHANGE_ constants falls
    // through every branch and the action does nothing.
    if (batchType.equals(CHANGE_PAYEE)) {
      // The field starts with the shared payee, or blank when any two selected transactions
      // differ.
      String payee = txns[0].getDescription();
      for (int i = 1; i < txns.length; i++) {
        if (!txns[i].getDescription().equals(payee)) {
          payee = "";
          break;
        }
      }
      
      JTextField payeeField = new JTextField(payee, 20);
      if (!showField(payeeField))
        return;
      
      payee = payeeField.getText();
      
      // Snapshots are taken only after the user confirms, so cancelling leaves nothing to undo;
      // the edits below then apply to the duplicates that buildTransactionCopies puts into txns.
      ParentTxn[] oldTxns = new ParentTxn[txns.length];
      ParentTxn[] newTxns = new ParentTxn[txns.length];
      buildTransactionCopies(txns, oldTxns, newTxns);
      
      for (int i = 0; i < txns.length; i++) {
        ParentTxn ptxn = txns[i].getParentTxn();
        // With a single split the parent and split descriptions are kept equal; otherwise only the
        // selected entry changes, e.g. one line of a split transaction.
        if (txns[i].getParentTxn().getSplitCount() == 1) {
          ptxn.setDescription(payee);
          ptxn.getSplit(0).setDescription(payee);
        }
        else {
          txns[i].setDescription(payee);
        }
      }
      mdGUI.getUndoManager().modifyItems(oldTxns, newTxns);
    }
    else if (batchType.equals(CHANGE_MEMO)) {
      // Only parent entries take part; if none are selected the memo stays null and the text field
      // starts empty.
      String memo = null;
      for (int i = 0; i < txns.length; i++) {
        AbstractTxn txn = txns[i];
        if (txn instanceof ParentTxn) {
          ParentTxn ptxn = (ParentTxn)txn;
          if (memo == null) {
            memo = ptxn.getMemo();
          }
          else if (!ptxn.getMemo().equals(memo)) {
            memo = "";
            break;
          }
        }
      }
      JTextField memoField = new JTextField(memo, 20);
      
      if (!showField(memoField))
        return;
      memo = memoField.getText();
      
      ParentTxn[] oldTxns = new ParentTxn[txns.length];
      ParentTxn[] newTxns = new ParentTxn[txns.length];
      buildTransactionCopies(txns, oldTxns, newTxns);
      
      for (int i = 0; i < txns.length; i++) {
        AbstractTxn txn = txns[i];
        if (txn instanceof ParentTxn) {
          ((ParentTxn)txn).setMemo(memo);
        }
      }
      mdGUI.getUndoManager().modifyItems(oldTxns, newTxns);
    }
    else if (batchType.equals(CHANGE_CHECKNUM)) {
      String checknum = null;
      for (int i = 0; i < txns.length; i++) {
        AbstractTxn txn = txns[i];
        if (txn instanceof ParentTxn) {
          ParentTxn ptxn = (ParentTxn)txn;
          if (checknum == null) {
            checknum = ptxn.getCheckNumber();
          }
          else if (!ptxn.getCheckNumber().equals(checknum)) {
            checknum = "";
            break;
          }
        }
      }

      Account root = txns[0].getAccount().getRootAccount();
      String[] checkNumTags = root.getCheckNumTags(mdGUI.getStr("deflt_chknum_list"));

      JComboBox checkNumField = new JComboBox(checkNumTags);
      checkNumField.setEditable(true);
      if (checknum != null) {
        checkNumField.setSelectedItem(checknum);
      }
      if (!showField(checkNumField))
        return;
      // The combo box is editable, so the typed text is used as well as a listed tag;
      // String.valueOf turns a null selection into "null".
      checknum = String.valueOf(checkNumField.getSelectedItem());

      ParentTxn[] oldTxns = new ParentTxn[txns.length];
      ParentTxn[] newTxns = new ParentTxn[txns.length];
      buildTransactionCopies(txns, oldTxns, newTxns);
      
      for (int i = 0; i < txns.length; i++) {
        if (txns[i] instanceof ParentTxn) {
          ((ParentTxn)txns[i]).setCheckNumber(checknum);
        }
      }
      mdGUI.getUndoManager().modifyItems(oldTxns, newTxns);
    }
    else if (batchType.equals(CHANGE_CATEGORY)) {
      // The category field starts at the first transaction's first counterpart account.
      Account cat = txns[0].getOtherTxn(0).getAccount();
      Account root = txns[0].getAccount().getRootAccount();
      AccountSelector acctChoice = new AccountSelector(mdGUI, 
          root, // account list to choose from
          new AcctFilter() { // accounts to include in selector
            public boolean matches(Account acct) {
              if (acct == null) { return false; }
              switch (acct.getAccountType()) {
                // categories can only exist in certain account types
                case BANK:
                case INVESTMENT:
                case CREDIT_CARD:
                case ASSET:
                case LIABILITY:
                case LOAN:
                case EXPENSE:
                case INCOME:
                  return true;
                default:
                  return false;      
              }
            }
        
            public String format(Account acct) {
              return acct.getIndentedName();
            }
          },
          cat);
      acctChoice.setTypeable(true);
      if (!showField(acctChoice))
        return;
      cat = acctChoice.getSelectedAccount();

      // first check if we are going to changed any cleared txns
      boolean hasClearedTxns = false;
      InvestFields fields = new InvestFields();
      // Status 40 is the one status that skips the confirmation; a bank-style transaction with any
      // other status, moving to a different category, asks first.
      for (int i = 0; !hasClearedTxns && i < txns.length; i++) {
        AbstractTxn txn = txns[i];
        fields.setFieldStatus(txn);
        if (fields.txnType == InvestTxnType.BANK) {
          for (int splitIdx = 0; !hasClearedTxns && splitIdx < txn.getOtherTxnCount(); splitIdx++) {
            // An entry whose category already equals the chosen one does not trigger the question.
            if (txn.getOtherTxn(splitIdx).getAccount() != cat &&
                txn.getStatus() != 40) {
              hasClearedTxns = true;
            }
          }
        }
      }
      if (hasClearedTxns && !confirmChangeClearedTxn()) {
        return;
      }

      // now do the actual update
      ParentTxn[] oldTxns = new ParentTxn[txns.length];
      ParentTxn[] newTxns = new ParentTxn[txns.length];
      buildTransactionCopies(txns, oldTxns, newTxns);
      
      for (int i = 0; i < txns.length; i++) {
        AbstractTxn txn = txns[i];
        fields.setFieldStatus(txn);
        if (fields.txnType == InvestTxnType.BANK) {
          for (int j = 0; j < txn.getOtherTxnCount(); j++) {
            Account oldCat = txn.getOtherTxn(j).getAccount();
            txn.getOtherTxn(j).setAccount(cat);
            
            // since we changed the category for multiple currency txns,
            // now the amounts need to be converted as well
            if (!oldCat.getCurrencyType().equals(cat.getCurrencyType())) {
              AbstractTxn otherTxn = txn.getOtherTxn(j);
              if (otherTxn instanceof SplitTxn) {
                SplitTxn split = (SplitTxn)otherTxn;
                split.setAmount(
                    CurrencyUtil.convertValue(
                        -split.getParentAmount(),
                        txn.getAccount().getCurrencyType(),
                        cat.getCurrencyType(),
                        txn.getDateInt()),
                    -split.getParentAmount());
              } else {
                ParentTxn parentTxn = txn.getParentTxn();
                for (int si=0; si<parentTxn.getSplitCount(); si++) {
                  SplitTxn split = parentTxn.getSplit(si);
                  split.setAmount(
                      split.getValue(),
                      CurrencyUtil.convertValue(
                          split.getValue(),
                          split.getAccount().getCurrencyType(),
                          parentTxn.getAccount().getCurrencyType(),
                          txn.getDateInt()));
                }
              }
            }
          }
        }
        else if (txn.getAccount().getAccountType() ==
                 Account.AccountType.INVESTMENT) {
          // Investment transactions store their category through InvestFields and are written back
          // only if they have one and it differs from the chosen category.
          if (txn instanceof ParentTxn && fields.hasCategory &&
              fields.category != cat) {
            fields.category = cat;
            fields.storeFields((ParentTxn)txn);
          }
        }
      }
      mdGUI.getUndoManager().modifyItems(oldTxns, newTxns);      
    }
    else if (batchType.equals(CHANGE_ACCOUNT)) {
      Account acct = txns[0].getAccount();
      // Only accounts in the first transaction's currency can be chosen, and transactions in any
      // other currency are left unchanged, so amounts never need converting here.
      final CurrencyType origCurr = acct.getCurrencyType();
      Account root = txns[0].getAccount().getRootAccount();
      AccountSelector acctChoice = new AccountSelector(mdGUI, 
          root, // account list to choose from
          new CurrAcctSearch(origCurr), // accounts to include in selector
          acct);
      acctChoice.setSelectedAccount(acct);
      acctChoice.setTypeable(false);
      if (!showField(acctChoice))
        return;
      acct = acctChoice.getSelectedAccount();
      
      // check whether any cleared txns would be changed
      boolean hasClearedTxns = false;
      InvestFields fields = new InvestFields();
      for (AbstractTxn txn : txns) {
        // Reference comparison of currency types, matching the selector filter.
        if (txn.getAccount().getCurrencyType() == origCurr) {
          fields.setFieldStatus(txn);
          if (fields.txnType == InvestTxnType.BANK &&
              txn.getAccount() != acct  &&
              txn.getStatus() != 40) {
            hasClearedTxns = true;
            break;
          }
        }
      }
      if (hasClearedTxns && !confirmChangeClearedTxn()) {
        return;
      }
    
      ParentTxn[] oldTxns = new ParentTxn[txns.length];
      ParentTxn[] newTxns = new ParentTxn[txns.length];
      buildTransactionCopies(txns, oldTxns, newTxns);
      
      for (AbstractTxn txn : txns) {
        if (txn.getAccount().getCurrencyType() == origCurr) {
          fields.setFieldStatus(txn);
          if (fields.txnType == InvestTxnType.BANK) {
            txn.setAccount(acct);
          }
        }
      }
      mdGUI.getUndoManager().modifyItems(oldTxns, newTxns);
    }
    else if (batchType.equals(CHANGE_TAGS)) {
      List<String> tags = null;
      // The tags field is prefilled only when every split of every selected parent contains the
      // first split's tags; otherwise it starts empty.
      boolean allSplitsHaveSameTags = true;
      for (int ii = 0; ii < txns.length && allSplitsHaveSameTags; ii++) {
        AbstractTxn txn = txns[ii];
        if (txn instanceof ParentTxn) {
          ParentTxn ptxn = (ParentTxn)txn;
          for (int split = 0; split < ptxn.getSplitCount(); split++) {
            SplitTxn splitTxn = ptxn.getSplit(split);
            if (tags == null) {
              tags = splitTxn.getKeywords();
            } else if (!splitHasSameTags(splitTxn, tags)) {
              tags = null;
              allSplitsHaveSameTags = false;
              break;
            }
          }
        }
      }

      final TxnTagsField tagField = new TxnTagsField(mdGUI, mdGUI.getCurrentBook());
      tagField.setSelectedTags(tags == null ? null : tags.toArray(new String[tags.size()]));
      if (!showField(tagField))
        return;

      // The chosen tags are copied into a new list, and every split of each selected parent gets
      // that same list.
      tags = new ArrayList<String>();
      for (String tag : tagField.getSelectedTags()) {
        tags.add(tag);
      }

      // now do the actual update
      ParentTxn[] oldTxns = new ParentTxn[txns.length];
      ParentTxn[] newTxns = new ParentTxn[txns.length];
      buildTransactionCopies(txns, oldTxns, newTxns);

      for (AbstractTxn txn : txns) {
        if (txn instanceof ParentTxn) {
          ParentTxn ptxn = (ParentTxn)txn;
          for (int split = 0; split < ptxn.getSplitCount(); split++) {
            SplitTxn splitTxn = ptxn.getSplit(split);
            splitTxn.setKeywords(tags);
          }
        }
      }
      mdGUI.getUndoManager().modifyItems(oldTxns, newTxns);
    }
  }

  /**
   * Clone all of the given transactions into oldTxns and newTxns and replace
   * each element in the txns array with the corresponding cloned transaction
   * in the new duplicated parent transaction.
   * @param txns An array of AbstractTxns that are going to be changed. Changes
   *             made to these transactions are undoable because clones are
   *             returned.
   * @param oldTxns An array to hold the old version of the parent transactions
   * @param newTxns An array to hold the new version of the parent transactions
   */
  private static void buildTransactionCopies(
      AbstractTxn[] txns, ParentTxn[] oldTxns, ParentTxn[] newTxns) {
    // Two independent duplicates per parent give the undo manager the before and after states.
    // Each txns entry is replaced by its counterpart inside the "new" duplicate, so later edits
    // land there. A transaction selected twice, or two splits of one parent, give separate
    // duplicates.
    for (int index = 0; index < txns.length; index++) {
      oldTxns[index] = txns[index].getParentTxn().duplicate();
      newTxns[index] = txns[index].getParentTxn().duplicate();
      txns[index] = TxnUtil.getCorrespondingDuplicate(newTxns[index], txns[index]);
    }
  }

  /**
   * Checks only that keywords contains all of tags; extra keywords on the split still count as a
   * match, so this is not full equality.
   */
  private boolean splitHasSameTags(SplitTxn splitTxn, List<String> tags) {
    List<String> keywords = splitTxn.getKeywords();
    for (String tag : tags) {
      if (!keywords.contains(tag)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Special AcctFilter for the account changing dialog.
   * We only want accounts in the current currency.
   */
  private class CurrAcctSearch implements AcctFilter {
    private CurrencyType curr;
  
    CurrAcctSearch(CurrencyType curr) {
      this.curr = curr;
    }
  
    public String format(Account acct) {
      return acct.getIndentedName();
    }
  
    /**
     * Only the listed account types are offered, and only those whose currency object is the same
     * reference as curr.
     */
    public boolean matches(Account acct) {
      if (acct == null) { return false; }
      switch (acct.getAccountType()) {
        // accounts can only exist in certain account types
        case BANK:
        case INVESTMENT:
        case CREDIT_CARD:
        case ASSET:
        case LIABILITY:
        case LOAN:
        case EXPENSE:
        case INCOME:
          return acct.getCurrencyType() == curr;
        default:
          return false;      
      }
    }
  }

}
