/*
 * Runs one of seven batch edits on the transactions selected in a register, picked by comparing
 * the batch type string to the constants below. Each branch first scans the selection for a shared
 * current value to prefill an input field, then shows that field in a modal OK/Cancel dialog
 * through showField and showComponent. Cancelling returns before anything is modified. On OK, each
 * eligible transaction is bracketed by beginModification/finishModification on one UndoableChange,
 * and the whole batch is recorded with the book's undo manager so a single undo reverts it.
 * Category and account changes first ask for confirmation when a transaction that is not
 * unreconciled would be affected.
 */
package com.pelnovia.apps.md.view.gui.batch;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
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

public class BatchChangeAction
  extends MDAction
{
	
	/**
	 * These values are resource keys: actionPerformed matches batchType against them, and
	 * showField passes batchType to getStr for the field label, so any other string makes
	 * actionPerformed do nothing once the selection check passes.
	 */
	public static final String CHANGE_PAYEE = "table_column_description";
	public static final String CHANGE_CATEGORY = "category";
	public static final String CHANGE_CHECKNUM = "table_column_checknum";
	public static final String CHANGE_MEMO = "memo";
	public static final String CHANGE_ACCOUNT = "account";
	public static final String CHANGE_TAGS = "table_column_tags";
	public static final String CHANGE_DATE = "table_column_date";
	
  protected TxnRegister register;
  private String       batchType;
  /**
   * Supplies the undo manager that every branch records its change with.
   */
  protected AccountBook book;
  protected String batchChangeTitle;
  /**
   * Constructor.
   *
   * @param   register
   * @param   batchType  Type of batch change to perform. The language-specific
   *			identifier is used to determine what will be changed.
   */
  public BatchChangeAction(PelnoviaGUI mdGUI, AccountBook book, TxnRegister register, String batchType)
  {
    super(mdGUI, batchType);

    this.book         = book;
    this.register     = register;
    this.batchType    = batchType;
    this.batchChangeTitle = mdGUI.strings().batch_change;
  }


  public String getBatchType() { return batchType; }

  // Always ask about changing cleared transactions, to be on the safe side.
  private boolean confirmChangeClearedTxn()
  {
    // Callers abort the whole batch when this returns false, so nothing is modified unless the
    // user agrees.
    return mdGUI.askQuestion(mdGUI.getStr("question"), mdGUI.getStr("ask_save_cleared_txn"));
  }
  
  protected boolean showComponent(JComponent batchUI) {
      // Blocks until the dialog is dismissed and centres it over the register; closing the window
      // or pressing Cancel yields false, so only OK proceeds.
      int result = JOptionPane.showConfirmDialog(register, batchUI,
              batchChangeTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
              mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
      return result == JOptionPane.OK_OPTION;

  }
  
  /** 
   * shows a dialog box with the specified JComponent field that that is needed to perform a batch change
   * @return true if the dialog was dismissed with the OK button
   */
  protected boolean showField(JComponent field) {
	  // show the field and wait for response
	  JPanel p = new JPanel(new GridBagLayout());
	  String msg = mdGUI.strings().batch_msg;
	  String fieldName = mdGUI.getStr(batchType);
	  // The localized message carries a {field} placeholder that is replaced by the localized name
	  // of the batch type, for example the payee column name.
	  msg = StringUtils.replaceAll(msg, "{field}", fieldName);
	  p.add(new JLabel(UiUtil.addLabelSuffix(mdGUI, msg)),   GridC.getc(0, 0));
	  p.add(field,             GridC.getc(1,0).wx(1).fillx());
	  // The strut shares the field's grid cell, so that column is at least 200 pixels wide even
	  // when the field's preferred size is small.
	  p.add(Box.createHorizontalStrut(200), GridC.getc(1,0));
	  // since we're not showing this dialog from the main Frame/Dialog,
	  // we need to attach an extra hack in order to make sure it shows the proper focus,
	  // and handle any other unforeseen anomalies
	  field.addHierarchyListener(new HierarchyListener(){
		  // Acts only when this event reports SHOWING_CHANGED and the field is now showing, i.e.
		  // once the dialog has displayed it, because the window ancestor is needed to attach the
		  // focus listener.
		  public void hierarchyChanged(HierarchyEvent e) {
			  final Component c = e.getComponent();
			  if (c.isShowing()
					  && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
				  
				  Window toplevel = SwingUtilities.getWindowAncestor(c);
				  toplevel.addWindowFocusListener(new WindowAdapter() {
					  public void windowGainedFocus(WindowEvent e) {
						  // Runs on every focus gain of the dialog window; selecting all text
						  // means typing replaces the prefilled common value instead of appending
						  // to it.
						  c.requestFocusInWindow();
						  // auto-select text if present
						  if (c instanceof JTextComponent){
							  ((JTextComponent) c).selectAll();								
						  }
					  }
				  });
			  }
		  }
	  });
	  return this.showComponent(p);

  }
  
  /**
   * Implementation of the <tt>ActionListener</tt> interface.
   *
   * @param   evt
   */
  @Override
	public void actionPerformed(ActionEvent evt)
  {
    // A null or empty selection shows an error and stops, which also protects every branch below
    // that reads txns.get(0).
    List<AbstractTxn> txns = register.getSelectedTxnList();
    if (txns == null || txns.isEmpty())
    {
      mdGUI.showErrorMessage(register, mdGUI.strings().no_txns_selected);
      return;
    }
    // Only the check-number branch uses this, to choose which account's check number list to
    // offer.
    Account defaultAccount = txns.get(0).getAccount();
    String payee;
    int date;

    // The field is prefilled with the first description when every selected entry shares it,
    // otherwise with an empty string; descriptions are compared with equals, so they must be
    // non-null.
    if (batchType.equals(CHANGE_PAYEE))
    {
      payee = txns.get(0).getDescription();
      for (int i = 1; i < txns.size(); ++i)
      {
        if (!txns.get(i).getDescription().equals(payee))
        {
          payee = "";
          break;
        }
      }

      JTextField payeeField = new JTextField(payee, 20);
      if (!showField(payeeField)) {
    	  return;
      }

      payee = payeeField.getText();

      UndoableChange change = new UndoableChange();
      for (AbstractTxn txn : txns)
      {
    	change.beginModification(txn);
    	ParentTxn ptxn = txn.getParentTxn();
    	// With exactly one split, the parent and its only split both get the new description so
    	// they stay in step; with several splits only the selected entry itself changes.
    	if (ptxn.getSplitCount() == 1) {
    	    ptxn.setDescription(payee);
    		ptxn.getSplit(0).setDescription(payee);	    		 					
		}
    	
    	else {
    		txn.setDescription(payee);
    	}
    	change.finishModification(txn);
      }
      // One UndoableChange holds the whole batch, so a single undo restores every transaction.
      book.getUndoManager().recordChange(change);
    }
    else if (batchType.equals(CHANGE_DATE))
    {
      date = txns.get(0).getDateInt();
      for (int i = 1; i < txns.size(); ++i)
      {
        if (txns.get(i).getDateInt() != date)
        {
          // When the selected dates differ, the field starts at DateUtil.getStrippedDateInt()
          // instead of any one transaction's date.
          date = DateUtil.getStrippedDateInt();
          break;
        }
      }

      JDateField dateField = new JDateField(mdGUI);
      dateField.setDateInt(date);
      if (!showField(dateField)) {
    	  return;
      }

      date = dateField.getDateInt();

      UndoableChange change = new UndoableChange();
      for (AbstractTxn txn : txns)
      {
    	// make a copy of the transaction
    	ParentTxn ptxn = txn.getParentTxn().duplicate();	
    	
    	change.beginModification(ptxn);
        			
		// because check date and tax date are tracked separately, grab the current dates for use later
		int origDate = ptxn.getDateInt();
		int origTaxDate = ptxn.getTaxDateInt();
		
		// set the new date, then adjust the tax date as needed
		ptxn.setDateInt(date);
		// The tax date follows the new date only when it was set (non-zero) and equal to the old
		// date; a zero tax date or one that differed from the date is left untouched.
		if (origTaxDate != 0 && origTaxDate == origDate) {
			ptxn.setTaxDateInt(date);
		}
		
		change.finishModification(ptxn);        				
      }
      book.getUndoManager().recordChange(change);      
    }
    else if (batchType.equals(CHANGE_MEMO))
    {
      // Only ParentTxn entries are scanned; the first one seeds the memo and any later difference
      // resets it to empty. If no parent is selected the memo stays null and the text field starts
      // empty.
      String memo = null;
      for (AbstractTxn txn : txns) {
    	  ParentTxn ptxn;
    	  if (txn instanceof ParentTxn) {
    		  ptxn = (ParentTxn) txn;
    	  }
    	  else {
    		  continue;
    	  }
    	  if (memo == null) {
    		  memo = ptxn.getMemo();
    		  continue;
    	  }
    	  
    	  if (!ptxn.getMemo().equals(memo)) {
    		  memo = "";
    		  break;
    	  }    	  
      }

      JTextField memoField = new JTextField(memo, 20);
      if (!showField(memoField)) {
    	  return;
      }

      memo = memoField.getText();
      UndoableChange change = new UndoableChange();
      // Split entries are skipped here as in the scan, so only selected parents receive the memo.
      for (AbstractTxn txn : txns) {
    	   ParentTxn ptxn;
    	   if (txn instanceof ParentTxn) {
    		   ptxn = (ParentTxn) txn;
    	   }
    	   else {
    		   continue;
    	   }
    	   change.beginModification(txn);
    	   ptxn.getParentTxn().setMemo(memo);
    	   change.finishModification(txn);
      }
      book.getUndoManager().recordChange(change);
    }
    else if (batchType.equals(CHANGE_CHECKNUM))
    {
      String checknum = null;
      
      for (AbstractTxn txn : txns) {
    	ParentTxn ptxn = txn.getParentTxn();
    	// The identity test keeps only entries that are their own parent, so selected splits
    	// neither seed the prefill nor get a check number.
    	if (ptxn != txn) {
    		continue;
    	}
    	if (checknum == null) {
    		checknum = txn.getCheckNumber();
    		continue;
    	}
    	if (!txn.getCheckNumber().equals(checknum)) {
    		checknum = "";
    		break;
    	}
      }
      
      // The combo offers the check number list for the first transaction's account and is
      // editable, so a value outside the list can be typed.
      List<String> checkNumTags = mdGUI.getResources().getCheckNumberList(defaultAccount);
      JComboBox<String> checkNumField = new JComboBox<>(checkNumTags.toArray(new String[]{}));
      checkNumField.setEditable(true);
      checkNumField.setSelectedItem(checknum);
      if (!showField(checkNumField)) {
    	  return;
      }
      // Reading the editor's item captures typed text even when it was never committed as the
      // selected item.
      checknum = String.valueOf(checkNumField.getEditor().getItem());
      UndoableChange change = new UndoableChange();
      for (AbstractTxn txn : txns) {
    	  ParentTxn ptxn = txn.getParentTxn();
    	  if (ptxn != txn) {
    		  continue;
    	  }
    	  change.beginModification(ptxn);
    	  ptxn.getParentTxn().setCheckNumber(checknum);
    	  change.finishModification(ptxn);
      }
      book.getUndoManager().recordChange(change);
      
    }
    else if (batchType.equals(CHANGE_CATEGORY))
    {
      // The prefill is the account on the other side of the first transaction, and it assumes that
      // transaction has at least one other side.
      Account cat = txns.get(0).getOtherTxn(0).getAccount();

      AccountSelector acctChoice = new AccountSelector(
              mdGUI, 
              cat.getBook(), 
              new AcctFilter() {
            	  public String format(Account acct) {
            		  return acct.getFullAccountName();
            	  }
            	  
            	  // Accepts only active accounts whose parents are also active and whose type is
            	  // one of the eight listed; all other types are excluded from the picker.
            	  public boolean matches(Account acct) {
            		  if (acct == null) {
            			  return false;
            		  }
                      if(acct.getAccountOrParentIsInactive()) {
                          return false;
                      }
                      switch (acct.getAccountType()) {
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
              },
              cat);
      acctChoice.setTypeable(true);
      acctChoice.setShowFullAccountName(true);
      acctChoice.setSelectedAccount(cat);
      if (!showField(acctChoice)) {
    	  return;
      }
      cat = acctChoice.getSelectedAccount();

      // A null selection from the picker aborts without changes.
      if (cat == null)
      {
        return;
      }
      boolean hasClearedTxns = false;
      InvestFields fields = new InvestFields();
      // Stops at the first BANK-type transaction that has an other side not already in the chosen
      // category and a status other than unreconciled; other transaction types are not checked.
      for (int i = 0; !hasClearedTxns && i < txns.size(); ++i)
      {
    	AbstractTxn txn = txns.get(i);
        fields.setFieldStatus(txn);
        if (fields.txnType == InvestTxnType.BANK)
        {
          for (int splitIdx = 0; !hasClearedTxns && splitIdx < txn.getOtherTxnCount(); ++splitIdx)
          {
            if (txn.getOtherTxn(splitIdx).getAccount() != cat
                && txn.getStatus() != AbstractTxn.STATUS_UNRECONCILED)
            {
              hasClearedTxns = true;
            }
          }
        }
      }
      if (hasClearedTxns && !confirmChangeClearedTxn())
      {
        return;
      }

      UndoableChange change = new UndoableChange();
      for (AbstractTxn txn : txns)
      {
        fields.setFieldStatus(txn);
        if (fields.txnType == InvestTxnType.BANK)
        {
          change.beginModification(txn);
          // Every other side of a BANK-type transaction is moved to the new category; amounts are
          // adjusted only when the old and new category currencies differ.
          for (int j = 0; j < txn.getOtherTxnCount(); ++j)
          {
            Account oldCat = txn.getOtherTxn(j).getAccount();
            txn.getOtherTxn(j).setAccount(cat);
            if (!oldCat.getCurrencyType().equals(cat.getCurrencyType())) {
            	AbstractTxn otherTxn = txn.getOtherTxn(j);
            	// When the other side is a split, its amount is recomputed from the negated
            	// parent-side amount, converted from the register account's currency into the new
            	// category's currency at the transaction date.
            	if (otherTxn instanceof SplitTxn) {
            		SplitTxn split = (SplitTxn) otherTxn;
            		split.setAmount(CurrencyUtil.convertValue(
            						-split.getParentAmount(), 
            						txn.getAccount().getCurrencyType(), 
            						cat.getCurrencyType(), 
            						txn.getDateInt()), 
            					-split.getParentAmount());  
            	}
            	// it's not a split transaction amend all the splits in the parent
            	else {
                	// When the other side is the parent, each of its splits keeps its value and
                	// gets its parent-side amount reconverted from the split account's currency
                	// into the parent account's currency.
                	ParentTxn parentTxn = txn.getParentTxn();
            		for (int si=0; si<parentTxn.getSplitCount(); si++) {
            			SplitTxn split = parentTxn.getSplit(si);
			    		split.setAmount(split.getValue(), CurrencyUtil.convertValue(split.getValue(),
			    				split.getAccount().getCurrencyType(),
			    				parentTxn.getAccount().getCurrencyType(),
			    				txn.getDateInt()));
            		}
            	}
            }
          }
          change.finishModification(txn);
        }
        else if (txn.getAccount().getAccountType() == Account.AccountType.INVESTMENT && txn instanceof ParentTxn)
        {
          // Investment parents are changed only when their InvestFields report a category and it
          // differs from the chosen one; storeFields writes the new category back into the
          // transaction.
          if (fields.hasCategory && fields.category != cat)
          {
            change.beginModification(txn);
            fields.category = cat;
            fields.storeFields((ParentTxn) txn);
            change.finishModification(txn);
          }
        }
      }
      book.getUndoManager().recordChange(change);
    }
    else if (batchType.equals(CHANGE_ACCOUNT))
    {
      Account acct = txns.get(0).getAccount();
      CurrencyType origCurr = acct.getCurrencyType();
      // choose the new account among those with the same currency
      AccountSelector acctChoice = new AccountSelector(mdGUI, acct.getBook(), new CurrAcctSearch(origCurr), acct);
      acctChoice.setShowFullAccountName(true);
      acctChoice.setSelectedAccount(acct);
      acctChoice.setTypeable(true);

      if (!showField(acctChoice)) {
    	  return;
      }
      acct = acctChoice.getSelectedAccount();

      if (acct == null)
      {
        return;
      }

      // the account selector above ensures we only have matching accounts

      boolean hasClearedTxns = false;
      InvestFields fields = new InvestFields();
      for (AbstractTxn txn : txns)
      {
        // Transactions whose account currency differs from the first one's are skipped both in
        // this check and when applying the change.
        if (txn.getAccount().getCurrencyType() != origCurr)
        {
          continue;
        }
        fields.setFieldStatus(txn);
        // Transactions already in the target account do not trigger the question, since they would
        // not change.
        if (fields.txnType == InvestTxnType.BANK && txn.getAccount() != acct
            && txn.getStatus() != AbstractTxn.STATUS_UNRECONCILED)
        {
          hasClearedTxns = true;
          break;
        }
      }
      if (hasClearedTxns && !confirmChangeClearedTxn())
      {
        return;
      }

      UndoableChange change = new UndoableChange();
      for (AbstractTxn txn : txns)
      {
        if (txn.getAccount().getCurrencyType() != origCurr)
        {
          continue;
        }
        fields.setFieldStatus(txn);
        // Only BANK-type transactions are moved; other types are left in their accounts.
        if (fields.txnType == InvestTxnType.BANK)
        {
          change.beginModification(txn);
          txn.setAccount(acct);
          change.finishModification(txn);
        }
      }
      book.getUndoManager().recordChange(change);
    }
    else if (batchType.equals(CHANGE_TAGS))
    {
      List<String> tags = null;
      boolean allSplitsHaveSameTags=true;
      
      // Walks every split of each selected parent; the first split seeds the list and each later
      // split must contain all of those tags. For example, a first split with [a] and a second
      // with [a, b] still prefills [a], while a second with [b] clears the prefill and ends both
      // loops.
      for (int ii=0; ii<txns.size() && allSplitsHaveSameTags; ii++) {
    	  AbstractTxn txn = txns.get(ii);
          ParentTxn ptxn;
          if (txn instanceof ParentTxn) {
        	  ptxn = (ParentTxn) txn;
          }
          else {
        	  continue;
          }
          for (int split=0; split<ptxn.getSplitCount(); split++) {
        	  SplitTxn splitTxn = ptxn.getSplit(split);
        	  if(tags == null) {
        		  tags = splitTxn.getKeywords();
        		  continue;
        	  }
        	  if (!splitHasSameTags(splitTxn, tags)) {
        		  tags = null;
        		  allSplitsHaveSameTags=false;
        		  break;
        	  }   	  
          }
      }
      
      TxnTagsField tagField = new TxnTagsField(mdGUI, mdGUI.getCurrentBook());
      // Null is passed when the splits share no common tag set, leaving the field empty.
      tagField.setSelectedTags(tags==null?null:tags.toArray(new String[tags.size()]));
      if (!showField(tagField)) {
    	  return;
      }

      // The chosen tags are copied into a new list, which then replaces the keywords of every
      // split of each selected parent; selected split entries are skipped.
      tags = new ArrayList<>(tagField.getSelectedTags());
      UndoableChange change = new UndoableChange();
      for (AbstractTxn txn : txns) {
    	  ParentTxn ptxn;
    	  if (txn instanceof ParentTxn) {
    		  ptxn = (ParentTxn) txn;
    	  }
    	  else {
    		  continue;
    	  }
    	  change.beginModification(txn);
    	  for (int split=0; split<ptxn.getSplitCount(); split++) {
    		  ptxn.getSplit(split).setKeywords(tags);
		  }
    	  change.finishModification(txn);
      }
      book.getUndoManager().recordChange(change);
    }
  }

  
  // returns true if the provided split has at least all the tags in the tag list
  private boolean splitHasSameTags(SplitTxn splitTxn, List<String> tags) {
	  // The check is one-way: extra keywords on the split are ignored, and an empty tag list
	  // always passes.
	  List<String> keywords = splitTxn.getKeywords();
	  for (String tag : tags) {
		  if (!keywords.contains(tag)) {
			  return false;
		  }
	  }
	  return true;
  }
  
	/**
	 * Applies the same active-account and type rules as the category picker, and additionally
	 * requires the account's currency to be the same CurrencyType instance by reference.
	 */
	private static class CurrAcctSearch implements AcctFilter {
		private CurrencyType curr;

		CurrAcctSearch(CurrencyType curr) {
			this.curr = curr;
		}

		public String format(Account acct) {
			return acct.getFullAccountName();
		}

		public boolean matches(Account acct) {
			if (acct == null) {
				return false;
			}
			if (acct.getAccountOrParentIsInactive()) {
				return false;
			}
			switch (acct.getAccountType()) {
				case BANK:
				case INVESTMENT:
				case CREDIT_CARD:
				case ASSET:
				case LIABILITY:
				case LOAN:
				case EXPENSE:
				case INCOME:
					return (acct.getCurrencyType() == curr);
				default:
					return false;
			}
		}
	}



}
