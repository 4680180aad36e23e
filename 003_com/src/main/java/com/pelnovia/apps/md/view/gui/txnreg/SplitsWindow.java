/*
 * Shows a modal dialog that edits the splits of one parent transaction in place, in a register of
 * split rows with a running debit/credit total and new, delete and done buttons. SplitRegTxnModel
 * keeps no list of its own: every read goes to parentTxn, and every add or remove changes
 * parentTxn directly, fires a list event and refreshes the total label. The constructor loads or
 * seeds the splits before building the register, so the model is never empty when the register
 * first paints. Recording a split in the register moves editing on to the next split. Closing
 * saves window and register preferences before the dialog goes.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.TxnListModel;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class SplitsWindow
  extends SecondaryDialog
  implements ActionListener
{
  private JButton deleteButton;
  private JButton newButton;
  private JButton doneButton;
  private JButton cancelButton;
  private TxnRegister register;
  private ParentTxn parentTxn;
  private ParentTxn origTxn;
  private AccountBook book;
  private Account account;
  private SplitRegTxnModel regModel;
  /**
   * Amount the splits are expected to make up. It is used to size the seeded split and the default
   * amount of each new split; zero turns that default off.
   */
  private long initialAmount = 0L;
  private JLabel totalLabel;
  private char dec;
  private char altDecimalChar;
  private boolean showRates = true;
  
  public SplitsWindow(JComponent parentComponent, ParentTxn parentTxn, AccountBook book, PelnoviaGUI mdGUI, Account account, boolean showRates, boolean askAboutPmtDep, long initialAmount, String parentDesc)
  {
    super(mdGUI, AwtUtil.getFrame(parentComponent), mdGUI.getStr("split_win_title"), true);
    this.initialAmount = initialAmount;
    this.origTxn = parentTxn;
    this.parentTxn = parentTxn;
    this.book = book;
    this.account = account;
    this.showRates = showRates;
    if (StringUtils.isBlank(parentDesc)) {
      parentDesc = parentTxn != null ? parentTxn.getDescription() : "";
    }
    this.dec = mdGUI.getMain().getPreferences().getDecimalChar();
    this.altDecimalChar = (this.dec == ',' ? '.' : ',');
    this.totalLabel = new JLabel(" ", SwingConstants.RIGHT);
    this.regModel = new SplitRegTxnModel(this.book);
    // Each existing split goes through addTxn, which hands it to parentTxn.addSplit and fires an
    // add event at the index indexOfSplit reports.
    for (int i = 0; i < parentTxn.getSplitCount(); i++) {
      this.regModel.addTxn(parentTxn.getSplit(i));
    }
    // Seeds one split for the whole amount when the parent has none, with its parent and split
    // amounts both -initialAmount and a rate of 1.0, so the register always opens with a row to
    // edit.
    if (this.regModel.getSize() <= 0) {
      this.regModel.addTxn(SplitTxn.makeSplitTxn(parentTxn, -initialAmount, -initialAmount, 1.0D, AccountUtil.getDefaultCategoryForAcct(account), parentDesc, -1L, (byte)40));
    }
    // Deletes issued from the register go through regModel.removeTxn, which beeps and keeps the
    // split when it is the last one.
    SplitRegisterType regType = new SplitRegisterType(mdGUI, this)
    {
      public void deleteTxns(AbstractTxn[] txns)
      {
        for (int i = 0; i < txns.length; i++) {
          SplitsWindow.this.regModel.removeTxn(txns[i]);
        }
      }
    };
    regType.setColumnIDsForAcct(parentTxn.getAccount());
    this.register = new TxnRegister(mdGUI, this.book, regType)
    {
      public boolean allowsAutoCreateAfterRecording()
      {
        return false;
      }
      
      // Called after a split is saved. With three splits, recording index 1 opens index 2 for
      // editing, while recording index 2 ends editing and leaves it selected. A split the model no
      // longer holds (index -1) only updates the total.
      public void txnRecorded(AbstractTxn txn)
      {
        SplitsWindow.this.setTotalLabel();
        int txnIdx = SplitsWindow.this.regModel.getTxnIndex(txn);
        if (txnIdx < 0) {
          return;
        }
        // after the last split stop editing, otherwise move on to the next split
        if (txnIdx == SplitsWindow.this.regModel.getSize() - 1)
        {
          cancelEdits();
          setSelectedTransaction(txn);
        }
        else
        {
          SplitsWindow.this.register.beginEditing(SplitsWindow.this.regModel.getTxnAt(txnIdx + 1));
        }
      }
    };
    this.register.setTxnModel(this.regModel);
    this.register.hideBatchChangeMenu(true);
    this.register.loadPreferences(account, "split");
    this.doneButton = new JButton(mdGUI.getStr("done"));
    this.deleteButton = new JButton(mdGUI.getStr("delete_split"));
    this.newButton = new JButton(mdGUI.getStr("new_split"));
    GridBagLayout gridbag = new GridBagLayout();
    JPanel buttonPanel = new JPanel(gridbag);
    JPanel contentPanel = new JPanel(new GridBagLayout());
    JLabel parentLabel = new JLabel(getParentInfo(parentTxn));
    parentLabel.setEnabled(false);
    buttonPanel.add(parentLabel, GridC.getc(0, 0).wx(1.0F).colspan(4).fillboth().insets(4, 4, 2, 10));
    buttonPanel.add(this.totalLabel, GridC.getc(0, 1).wx(1.0F).colspan(4).fillboth().insets(2, 4, 4, 10));
    buttonPanel.add(this.newButton, GridC.getc(0, 2));
    buttonPanel.add(this.deleteButton, GridC.getc(1, 2).insets(0, 10, 0, 10));
    buttonPanel.add(Box.createHorizontalStrut(60), GridC.getc(2, 2).wx(1.0F));
    buttonPanel.add(this.doneButton, GridC.getc(3, 2).insets(0, 10, 0, 0));
    
    contentPanel.add(this.register, GridC.getc(0, 0).wxy(1.0F, 1.0F).fillboth());
    contentPanel.add(Box.createHorizontalStrut(800), GridC.getc(0, 1));
    contentPanel.add(Box.createVerticalStrut(200), GridC.getc(0, 0));
    contentPanel.add(buttonPanel, GridC.getc(0, 2).wx(1.0F).fillx().insets(10, 10, 14, 10));
    
    setContentPane(contentPanel);
    this.doneButton.addActionListener(this);
    this.newButton.addActionListener(this);
    this.newButton.setMnemonic('n');
    // Ctrl/Cmd-N and Ctrl/Cmd-D work anywhere in the dialog because the strokes are bound
    // WHEN_IN_FOCUSED_WINDOW, and they arrive in actionPerformed with the button as the source.
    this.newButton.registerKeyboardAction(this, "new_split", KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    this.deleteButton.addActionListener(this);
    this.deleteButton.setMnemonic('d');
    this.deleteButton.registerKeyboardAction(this, "del_split", KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    
    this.deleteButton.registerKeyboardAction(this, "del_split", KeyStroke.getKeyStroke(KeyEvent.VK_D, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
    
    setTotalLabel();
    // Creates the native peer before sizing, so adjustWindow can restore the stored "split_editor"
    // bounds or fall back to 850x450.
    addNotify();
    setPreferredSize(new Dimension(850, 450));
    mdGUI.adjustWindow(this, null, new Dimension(850, 450), "split_editor", null);
  }
  
  /**
   * Builds the grey header line: date, check number if not blank, description, and memo if not
   * blank, with four spaces between the parts.
   */
  private String getParentInfo(ParentTxn parentTxn)
  {
    if (parentTxn == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    sb.append(UiUtil.getLabelText(this.mdGUI, "txn_date"));
    sb.append(this.prefs.getShortDateFormatter().format(parentTxn.getDateInt()));
    if (!StringUtils.isBlank(parentTxn.getCheckNumber()))
    {
      sb.append("    ");
      sb.append(UiUtil.getLabelText(this.mdGUI, "txn_checknum"));
      sb.append(parentTxn.getCheckNumber());
    }
    sb.append("    ");
    sb.append(parentTxn.getDescription());
    if (!StringUtils.isBlank(parentTxn.getMemo()))
    {
      sb.append("    ");
      sb.append(UiUtil.getLabelText(this.mdGUI, "txn_memo"));
      sb.append(parentTxn.getMemo());
    }
    return sb.toString();
  }
  
  /**
   * Opens the first split for editing once the dialog is on screen.
   */
  public void isNowVisible()
  {
    super.isNowVisible();
    if (this.regModel.getSize() > 0) {
      this.register.beginEditing(this.regModel.getTxnAt(0));
    }
    this.register.repaint();
  }
  
  /**
   * Sums getParentAmount of every split, so the total is in the parent account's currency whatever
   * the currency of each split's category.
   */
  private long getTotalValue()
  {
    long amt = 0L;
    for (int i = this.regModel.getSize() - 1; i >= 0; i--) {
      amt += ((SplitTxn)this.regModel.getTxnAt(i)).getParentAmount();
    }
    return amt;
  }
  
  /**
   * A negative total shows as the debit and a positive one as the credit, with the other side
   * zero. A total of -2500 shows debit 2500 and credit 0. Trimming each prefix-plus-amount string
   * drops the leading space when the currency has an empty prefix.
   */
  void setTotalLabel()
  {
    long total = getTotalValue();
    long debitAmt = 0L;
    long creditAmt = 0L;
    if (total < 0L) {
      debitAmt = -total;
    } else {
      creditAmt = total;
    }
    CurrencyType currency = this.account.getCurrencyType();
    String totString =
    UiUtil.getLabelText(this.mdGUI,"txn_debit") + (currency.getPrefix() + " " + currency.format(debitAmt, this.dec)).trim() + "   " +UiUtil.getLabelText(this.mdGUI, "txn_credit") + (currency.getPrefix() + " " + currency.format(creditAmt, this.dec)).trim() + " ";
    this.totalLabel.setText(totString);
  }
  
  /**
   * If the register refuses to go away, for example because its pending edits can't be recorded,
   * the dialog stays open.
   */
  private void okButtonPressed()
  {
    if (!this.register.goingAway()) {
      return;
    }
    goAwayNow();
  }
  
  /**
   * Window bounds and register column preferences are stored before okButtonPressed runs, so they
   * are kept whether or not the close goes ahead.
   */
  public boolean goingAway()
  {
    this.mdGUI.storeWindowSettings(this, "split_editor");
    this.register.savePreferences();
    okButtonPressed();
    return super.goingAway();
  }
  
  public void goneAway()
  {
    this.register.goneAway();
    super.goneAway();
  }
  
  public void actionPerformed(ActionEvent evt)
  {
    Object src = evt.getSource();
    if (src == this.doneButton)
    {
      goAway();
    }
    else if (src == this.newButton)
    {
      // Pending edits are recorded first so they are not lost when the editor moves to the new
      // split.
      if (this.register.isEditingTxn()) {
        this.register.recordEdits();
      }
      long amount = 0L;
      // The new split defaults to what is left of initialAmount. With initialAmount 10000 and a
      // total of 4000, amount is 6000 and the split's parent amount is -6000. With initialAmount
      // zero the new split is blank.
      if (this.initialAmount != 0L) {
        amount = this.initialAmount - getTotalValue();
      }
      Account category = AccountUtil.getDefaultCategoryForAcct(this.account);
      CurrencyType parentCurr = this.parentTxn.getAccount().getCurrencyType();
      // With no default category the split uses the parent currency. The converted amount and the
      // user rate both use the parent's date.
      CurrencyType splitCurr = category == null ? parentCurr : category.getCurrencyType();
      long otherAmount = CurrencyUtil.convertValue(-amount, parentCurr, splitCurr, this.parentTxn.getDateInt());
      
      SplitTxn newSplit = SplitTxn.makeSplitTxn(this.parentTxn, -amount, otherAmount, CurrencyUtil.getUserRate(parentCurr, splitCurr, this.parentTxn.getDateInt()), category, "", -1L, (byte)40);
      
      this.regModel.addTxn(newSplit);
      this.register.beginEditing(newSplit);
    }
    else if (evt.getSource() == this.deleteButton)
    {
      // With one split or fewer nothing is deleted. removeTxn also refuses the last split, so
      // deleting every row leaves one behind.
      if (this.regModel.getSize() <= 1)
      {
        this.mdGUI.beep();
        return;
      }
      AbstractTxn[] selTxns = this.register.getSelectedTxns();
      for (int i = 0; i < selTxns.length; i++)
      {
        AbstractTxn selTxn = selTxns[i];
        if (selTxn != null)
        {
          // The editor is cancelled before its split is removed, so it is not left editing a split
          // the parent no longer holds.
          if (selTxn == this.register.getEditingTxn()) {
            this.register.cancelEdits();
          }
          this.regModel.removeTxn(selTxns[i]);
        }
      }
    }
    // Runs for every source, including the done button.
    this.register.repaint();
    validate();
  }
 

  /**
   * A live list view over parentTxn's splits in the parent's own order. Sorting, balances,
   * connecting and matching are no-ops, and the sort is always reported as DATE_ENTERED ascending.
   */
  private class SplitRegTxnModel
    extends TxnListModel
  {
    SplitRegTxnModel(AccountBook book)
    {
      super(book, TxnSortOrder.DATE_ENTERED);
    }
    
    public void connect() {}
    
    public boolean doesTxnMatch(Txn txn)
    {
      return false;
    }
    
    public void disconnect() {}
    
    public void setStartBalance(long startBalance, boolean negate) {}
    
    public Iterator<AbstractTxn> iterator()
    {
      // hasNext rereads getSplitCount on each call, so the walk sees splits added or removed
      // during iteration. Each fetch holds the parentTxn lock between the bounds check and
      // getSplit.
      return new Iterator<AbstractTxn>()
      {
        int currIdx = 0;
        
        public boolean hasNext()
        {
          return this.currIdx < SplitsWindow.this.parentTxn.getSplitCount();
        }
        
        public AbstractTxn next()
        {
          synchronized (SplitsWindow.this.parentTxn)
          {
            if (!hasNext()) {
              throw new NoSuchElementException();
            }
            SplitTxn split = SplitsWindow.this.parentTxn.getSplit(this.currIdx);
            this.currIdx += 1;
            return split;
          }
        }
        
        public void remove()
        {
          throw new UnsupportedOperationException();
        }
      };
    }
    
    public Enumeration getAllTransactions()
    {
      return new Enumeration()
      {
        int currIdx = 0;
        
        public boolean hasMoreElements()
        {
          return this.currIdx < SplitsWindow.this.parentTxn.getSplitCount();
        }
        
        public Object nextElement()
        {
          synchronized (SplitsWindow.this.parentTxn)
          {
            if (!hasMoreElements()) {
              throw new NoSuchElementException();
            }
            SplitTxn split = SplitsWindow.this.parentTxn.getSplit(this.currIdx);
            this.currIdx += 1;
            return split;
          }
        }
      };
    }
    
    public Object getElementAt(int idx)
    {
      return SplitsWindow.this.parentTxn.getSplit(idx);
    }
    
    /**
     * Index and event come from indexOfSplit before the split is removed, so listeners get the row
     * position it had.
     */
    public void removeTxn(AbstractTxn txn)
    {
      if (SplitsWindow.this.parentTxn.getSplitCount() == 1)
      {
        SplitsWindow.this.mdGUI.beep();
        return;
      }
      int idx = SplitsWindow.this.parentTxn.indexOfSplit((SplitTxn)txn);
      SplitsWindow.this.parentTxn.removeSplit(idx);
      fireIntervalRemoved(this, idx, idx);
      SplitsWindow.this.setTotalLabel();
    }
    
    /**
     * The index is looked up after addSplit because the parent decides where the split lands.
     */
    public void addTxn(SplitTxn newTxn)
    {
      SplitsWindow.this.parentTxn.addSplit(newTxn);
      int idx = SplitsWindow.this.parentTxn.indexOfSplit(newTxn);
      fireIntervalAdded(this, idx, idx);
      SplitsWindow.this.setTotalLabel();
    }
    
    public void toggleAscending() {}
    
    public TxnSortOrder getSortOrder()
    {
      return TxnSortOrder.DATE_ENTERED;
    }
    
    public boolean getSortAscending()
    {
      return true;
    }
    
    public void sortTransactions(int sortBy, boolean ascending) {}
    
    public int getSize()
    {
      return SplitsWindow.this.parentTxn.getSplitCount();
    }
    
    public void recalcBalances() {}
    
    public int getTxnIndex(AbstractTxn t)
    {
      return SplitsWindow.this.parentTxn.indexOfSplit((SplitTxn)t);
    }
    
    public AbstractTxn getTxnAt(int txnNum)
    {
      return SplitsWindow.this.parentTxn.getSplit(txnNum);
    }
    
    public void getTxnAt(int txnNum, TxnWrapper txnWrapper)
    {
      txnWrapper.txn = getTxnAt(txnNum);
    }
  }
}
