/*
 * Account picker built on a JComboBox whose model is an AccountListModel, with a custom cell
 * renderer and key selection manager. When made editable, a document listener completes typed
 * names. The matched account is selected in the model and its full name written back with the
 * untyped rest highlighted. Text changes are deferred with SwingUtilities.invokeLater because the
 * document cannot be changed inside its own listener. editingAcctName stops itemStateChanged from
 * rewriting the editor during completion. lastSelection is restored when focus leaves, and the
 * filtering methods all delegate to the model.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * <p>Combo box for choosing an account, with optional completion of
 * typed account names when editable.</p>
 */

public class AccountChoice
  extends JComboBox
  implements ItemListener
{
  private AccountListModel        accountListModel  = null;
  private PelnoviaGUI           mdGUI;
  private AccountTreeCellRenderer cellRenderer;
  private JTextField              accountEditor     = null;
  private AccountKeySelectionManager keySelectionMgr  = null;
  /**
   * Last account that completion or a setter picked; focus loss reverts the editor to it, and
   * completion falls back to it when nothing matches.
   */
  private Account                 lastSelection     = null;
  /**
   * True while completion or updateEditor writes the editor, so itemStateChanged leaves the text
   * alone.
   */
  private boolean                 editingAcctName   = false;

  /** Creates a new instance of AccountChoice */
  public AccountChoice(AccountBook book, PelnoviaGUI mdGUI) {
    this(book.getRootAccount(), mdGUI);
  }


  public AccountChoice(Account rootAccount, PelnoviaGUI mdGUI)
  {
    // The model is built from the root before init(); init() reads it back with getModel().
    super(new AccountListModel(rootAccount));
    this.mdGUI = mdGUI;

    init();
  }

  public void setCompactMode(boolean compactMode)
  {
    // Compact mode stops the renderer drawing account types and makes key selection match base
    // account names.
    cellRenderer.setDrawAccountTypes(! compactMode);
    keySelectionMgr.setUseBaseAccountName(compactMode);
    repaint();
  }

  public void setContainerAccount(Account newContainer)
  {
    accountListModel.setContainerAccount(newContainer);
    repaint();
  }

  public void setEditable(boolean editable)
  {
    // Returning early on an unchanged value keeps repeated calls from registering the listeners
    // twice.
    if(isEditable() == editable) {
      return;
    }
    // Requires the combo editor's component to be a JTextField; that field is what completion and
    // the focus handling edit.
    accountEditor = (JTextField)getEditor().getEditorComponent();
    if(editable) {
      // Routed by the addItemListener override to the model's listeners, since the model exists by
      // now.
      addItemListener(this);
      accountEditor.getDocument().addDocumentListener(new AccountCompleter());
      Font f = accountEditor.getFont();
      if(f!=null) {
        accountEditor.setFont(new Font(f.getName(), Font.PLAIN, f.getSize()));
      }
      accountEditor.addFocusListener(new FocusListener() {
        public void focusGained(FocusEvent evt) {
          if(accountEditor == null) {
            return;
          }
          // Selecting all on focus means the first keystroke replaces the whole name.
          accountEditor.select(0, accountEditor.getText().length());
        }
        public void focusLost(FocusEvent evt) {
          // On focus loss, partly typed text never stays: it reverts to lastSelection, else to the
          // model's selected account, else to empty.
          if(lastSelection != null) {
            setSelectedItem(lastSelection);
          }
          else {
            Account selected = (Account) accountListModel.getSelectedItem();
            if(selected==null) {
              accountEditor.setText("");
            }
            else {
              accountEditor.setText(selected.getFullAccountName());
            }
          }
        }
      });
    }
    else {
      removeItemListener(this);
    }
    super.setEditable(editable);
  }

  private void init()
  {
    // Runs after the superclass constructor and after mdGUI is assigned, which the renderer needs.
    accountListModel = (AccountListModel)getModel();
    accountListModel.setAccountChoice(this);
    cellRenderer = new AccountTreeCellRenderer(mdGUI);
    cellRenderer.setOverrideBackground(getBackground());
    setRenderer(cellRenderer);

    keySelectionMgr = new AccountKeySelectionManager(this);
    setKeySelectionManager(keySelectionMgr);
  }

  /**
   * The setters below also call this directly with a null event, which is never read; it syncs
   * lastSelection and the editor text from the model.
   */
  public void itemStateChanged(ItemEvent evt)
  {
    if((accountEditor != null) && (! editingAcctName)) {
      lastSelection = (Account) accountListModel.getSelectedItem();
      if(lastSelection!=null) {
  accountEditor.setText(lastSelection.getFullAccountName());
      }
    }
  }

  private class AccountCompleter
    implements  DocumentListener, Runnable
  {
    /**
     * Pending completion handed from insertUpdate to run(); caretPos -1 means nothing has been set
     * yet.
     */
    private String   newText    = null;
    private int      caretPos   = -1;

    // implementation of Runnable

    public void run()
    {
      // applies the pending completion outside of the document listener
      synchronized(this) {
  if((newText==null)  ||  (caretPos < 0)  ||  (accountEditor==null)) {
          return;
  }

  // setText only on a change; the insert event it causes returns early in insertUpdate when the
  // model already selects that account.
  boolean isDifferent = ! accountEditor.getText().equals(newText);

        if(isDifferent) {
          accountEditor.setText(newText);
        }
        // Selects from caretPos to the end, so the completed suffix is highlighted: newText of 13
        // characters with caretPos 5 selects the last 8.
        accountEditor.select(caretPos, newText.length());
        if(isDifferent) {
          accountEditor.repaint();
        }
      }
    }

    /**
     * Synchronized with run() so the text and caret are always read as a pair.
     */
    private synchronized void setNewText(String newText, int caretPos)
    {
      this.newText  = newText;
      this.caretPos = caretPos;
    }

    // implements DocumentListener

    public void changedUpdate(DocumentEvent evt)
    {

    }

    /**
     * Deletions never trigger completion, so backspacing removes text without it being refilled.
     */
    public void removeUpdate(DocumentEvent evt)
    {

    }

    public void insertUpdate(DocumentEvent evt)
    {
      if(accountEditor == null) {
  return;
      }
      try {
        // Held for the whole method and cleared in finally, so item events fired by
        // setSelectedItem here cannot overwrite the editor mid-edit.
        editingAcctName = true;
        Document  doc     = evt.getDocument();
        int       offset  = evt.getOffset();
        int       len     = evt.getLength();

        try {
          // if the text already matches the selected account there is nothing to complete
          Account currentAcct = accountListModel.getSelectedAccount();
          // Also stops the echo of run()'s own setText from starting a second completion.
          if((currentAcct != null) &&
      currentAcct.getFullAccountName().equals(doc.getText(0, doc.getLength())))
          {
      return;
          }

          String stringToMatch;
          // Only a single character typed after position 0 takes this prefix branch; a first
          // character at offset 0, a paste or a setText takes the whole-text branch.
          if((offset>0) && (len==1))
          {
            // normal typing of a single character: match the text up to the insertion
            stringToMatch = doc.getText(0, offset + len);
            // After ":", the first viewable subaccount is chosen; a 13-character full name whose
            // own name has 8 characters gives caret 5, highlighting just that name. With no
            // viewable subaccount, general matching below runs.
            if ( stringToMatch.endsWith(":") ) {
              // if we've just typed ":", then select the first viewable sub-account
              Account currentMatch = accountListModel.matchAccountName(stringToMatch);
              if( currentMatch != null ) lastSelection = currentMatch;
              if ( lastSelection != null ) {
                for( int i=0; i < lastSelection.getSubAccountCount(); ++i ) {
                  Account tmpSelection = lastSelection.getSubAccount(i);
                  if ( accountListModel.isAccountViewable(tmpSelection) ) {
                    lastSelection = tmpSelection;
                    String fullAcctName = lastSelection.getFullAccountName();
                    String acctName = lastSelection.getAccountName();
                    setNewText(fullAcctName, fullAcctName.length() - acctName.length() );
                    SwingUtilities.invokeLater(this);
                    accountListModel.setSelectedItem(lastSelection);
                    return;
                  }
                }
              }
            }
          }
          else
          {
            // paste path causes this route - match the whole thing
            stringToMatch = doc.getText(0,doc.getLength());
            Account currentMatch = accountListModel.matchAccountName(stringToMatch);
            // With no match, the text reverts to lastSelection or the default account with the
            // caret at the end (nothing highlighted), or is emptied.
            if(currentMatch==null) {
              // no match, fall back to the last selection or the default account
              Account lastAcct = lastSelection;
              if(lastAcct==null) {
                lastAcct = accountListModel.getDefaultAccount();
              }
              if(lastAcct!=null) {
                String fullName = lastAcct.getFullAccountName();
                setNewText(fullName, fullName.length());
              }
              else {
                setNewText("", 0);
              }
              SwingUtilities.invokeLater(this);
              return;
            }
            // Only a different match is applied; pasted text of 3 characters matching a
            // 12-character name highlights the last 9.
            if(currentMatch != accountListModel.getSelectedAccount()) {
              lastSelection = currentMatch;
              setNewText(currentMatch.getFullAccountName(), stringToMatch.length());
              SwingUtilities.invokeLater(this);
              accountListModel.setSelectedItem(currentMatch);
            }
            return;
          }

          // we haven't yet completed - need to find the match using the account list model
          Account acctMatch = accountListModel.matchAccountName(stringToMatch);
          // Fallback order is lastSelection, then the model's selection, then the default account,
          // which is also selected in the model.
          if(acctMatch==null) {
            // if we haven't found a match, try the last match if there was one
            if ( lastSelection == null ) {
              // if we don't have a last match, use the model's selected item
              lastSelection = ( Account ) accountListModel.getSelectedItem();
            }
            if ( lastSelection == null ) {
              // we didn't have a selected item, get the default and use it
              lastSelection = accountListModel.getDefaultAccount();
              if ( lastSelection != null ) accountListModel.setSelectedItem( lastSelection );
            }
            if ( lastSelection != null ) {
              // Selection starts one before the end of the typed text: typing "Bx" with a fallback
              // of "Bank" shows "Bank" with "ank" highlighted.
              setNewText(lastSelection.getFullAccountName(), stringToMatch.length()-1 );
              SwingUtilities.invokeLater( this );
            }
            else {
              setNewText("", 0);
              SwingUtilities.invokeLater( this );
            }
            return;
          }
    
          lastSelection = acctMatch;
          // we have a match, complete the name and set the selection, both
          // "async" to avoid text listener thread conflict
          setNewText(acctMatch.getFullAccountName(), offset + len);
          SwingUtilities.invokeLater(this);
          accountListModel.setSelectedItem(acctMatch);
        } catch (Exception ex) {
          // Any failure, such as a bad offset from getText, is printed and the typed text is left
          // as it is.
          System.err.println("Exception during autocompletion: " + ex);
          ex.printStackTrace(System.err);
        }
      } finally {
        editingAcctName = false;
      }
    }
  }

  /**
   * Restores the previous flag instead of clearing it, so a call made while insertUpdate holds the
   * flag keeps it set.
   */
  private final synchronized void updateEditor() {
    if(accountEditor == null) {
      return;
    }
    Account acct = getSelectedAccount();
    boolean oldEditingFlag = editingAcctName;
    editingAcctName = true;
    if(acct==null) {
      accountEditor.setText("");
    }
    else {
      accountEditor.setText(acct.getFullAccountName());
    }
    editingAcctName = oldEditingFlag;
  }

  public void selectDefaultAccount()
  {
    // Selects through the model; unlike selectDefaultItem, it goes through the model's
    // setSelectedAccount rather than the combo's setSelectedItem.
    accountListModel.setSelectedAccount(accountListModel.getDefaultAccount());
    updateEditor();
    repaint();
  }

  public Account selectDefaultItem()
  {
    Account defaultAcct = accountListModel.getDefaultAccount();
    setSelectedItem(defaultAcct);
    updateEditor();
    return defaultAcct;
  }

  public void setBackground(Color c)
  {
    // Null colors are ignored; the renderer null check covers calls made during superclass
    // construction, before init() creates it.
    if(c==null) {
      return;
    }
    super.setBackground(c);
    if(cellRenderer!=null) {
      cellRenderer.setOverrideBackground(c);
    }
  }

  public void setForeground(Color c)
  {
    if(c==null) {
      return;
    }
    super.setForeground(c);
    if(cellRenderer!=null) {
      cellRenderer.setOverrideForeground(c);
    }
  }

  public void setSelectedAccount(Account acct)
  {
    // lastSelection is set before the model so the itemStateChanged call at the end re-reads a
    // consistent pair.
    lastSelection = acct;
    accountListModel.setSelectedAccount(acct);
    updateEditor();
    repaint();
    itemStateChanged(null);
  }

  public void hardUpdate() {
    // swap the model out and back in to force the list to refresh
    setModel(new DefaultComboBoxModel());
    setModel(accountListModel);
  }

  public void setSelectedAccountItem(Account acct)
  {
    accountListModel.setSelectedItem(acct);
    lastSelection = acct;
    updateEditor();
    repaint();
    itemStateChanged(null);
  }

  public void setSelectedAccountName(String acctName)
  {
    Account acct = accountListModel.matchAccountName(acctName);

    if(acct!=null) {
      setSelectedAccount(acct);
    }
    else {
      // An unmatched name falls back to the first entry in the model.
      setSelectedAccountIndex(0);
    }
  }

  public void setSelectedAccountIndex(int index)
  {
    accountListModel.setSelectedAccountIndex(index);
    lastSelection = getSelectedAccount();
    repaint();
    itemStateChanged(null);
  }

  public Account getSelectedAccount()
  {
    return (Account)accountListModel.getSelectedItem();
  }

  public Account getAccountAt(int index)
  {
    return accountListModel.getAccountAt(index);
  }

  public boolean isAccountViewable(Account acct)
  {
    return accountListModel.isAccountViewable(acct);
  }

  public boolean isAccountChoosable(Account acct)
  {
    return accountListModel.isAccountChoosable(acct);
  }

  public void addItemListener(ItemListener listener)
  {
    // Before init() the model field is still null, so listeners added during JComboBox
    // construction go to the combo itself; later ones go to the model.
    if ( accountListModel != null ) addAccountSelectionListener(listener);
    else super.addItemListener(listener);
  }

  public void addAccountSelectionListener(ItemListener listener)
  {
    accountListModel.addItemListener(listener);
  }

  public void removeAccountSelectionListener(ItemListener listener)
  {
    accountListModel.removeItemListener(listener);
  }

  public void clearDontShowAccounts()
  {
    accountListModel.clearDontShowAccounts();
  }

  public void setShowOnlyDescendantsOf(Account acct)
  {
    accountListModel.setShowOnlyDescendantsOf(acct);
    // Restricting to one subtree switches key selection to base names, the same setting compact
    // mode uses.
    keySelectionMgr.setUseBaseAccountName(acct != null);
  }

  public void setShowOnlyOnlineBankingCandidates(boolean val) {
    accountListModel.setShowOnlyOnlineBankingCandidates(val);
  }

  public void setShowAccount(Account account, boolean val)
  {
    accountListModel.setShowAccount(account, val);
  }

  public void setDontShowInactiveAccounts(boolean hideInactive)
  {
    accountListModel.setDontShowInactiveAccounts(hideInactive);
  }

  public void showAllAccountTypes()
  {
    accountListModel.showAllAccountTypes();
  }

  public void setShowBankAccounts(boolean val)
  {
    accountListModel.setShowBankAccounts(val);
  }

  public void setShowExpenseAccounts(boolean val)
  {
    accountListModel.setShowExpenseAccounts(val);
  }

  public void setShowIncomeAccounts(boolean val)
  {
    accountListModel.setShowIncomeAccounts(val);
  }

  public void setShowRootAccounts(boolean val)
  {
    accountListModel.setShowRootAccounts(val);
  }

  public void setShowInvestAccounts(boolean val)
  {
    accountListModel.setShowInvestAccounts(val);
  }

  public void setShowCreditCardAccounts(boolean val)
  {
    accountListModel.setShowCreditCardAccounts(val);
  }

  public void setShowLoanAccounts(boolean val)
  {
    accountListModel.setShowLoanAccounts(val);
  }

  public void setShowAssetAccounts(boolean val)
  {
    accountListModel.setShowAssetAccounts(val);
  }

  public void setShowLiabilityAccounts(boolean val)
  {
    accountListModel.setShowLiabilityAccounts(val);
  }

  public void setShowSecurityAccounts(boolean val)
  {
    accountListModel.setShowSecurityAccounts(val);
  }

  public void setShowOtherAccounts(boolean val)
  {
    accountListModel.setShowOtherAccounts(val);
  }

  /**
   * Releases the underlying account list model via accountListModel.goneAway().
   */
  public void goneAway() {
    accountListModel.goneAway();
  }
}
