/*
 * Connects the free-form transaction parser to its Swing panel and turns a confirmed entry into a
 * saved transaction. The delegate creates one FreeFormTransaction from the GUI and builds the
 * panel around that same object, with itself as the panel's listener. When the panel fires
 * "confirm", a new parent transaction with one split is built from the parsed date, description
 * and amount and from the account and category chosen in the panel. That transaction is recorded
 * in the book's transaction set and saved. Every action event is then relayed to the listener
 * passed to the constructor, and the panel is hidden. update looks up a category and its parent
 * account from earlier splits that match a description.
 */
package com.pelnovia.apps.md.grammar;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class QuickTransactionDelegate implements ParseDelegate, java.awt.event.ActionListener {
    private FreeFormTransaction transaction;
    private QuickTransactionDelegateUI gui;
    private PelnoviaGUI mdGUI;
    private java.awt.event.ActionListener actionListener;
    
    public final static String CATEGORY_ACCOUNT = "category_account";
    public final static String PARENT_ACCOUNT = "parent_account";
    
    public QuickTransactionDelegate(PelnoviaGUI mdGUI, java.awt.event.ActionListener relayActionListener) {
        this.mdGUI = mdGUI;
        this.actionListener = relayActionListener;
        transaction = new FreeFormTransaction(mdGUI);
        gui = new QuickTransactionDelegateUI(this.mdGUI, transaction, this);
        // Leaves the panel hidden straight after construction.
        reset();
    }
    
    @Override
    public boolean parse(String text) {
        // True when FreeFormTransaction found at least two of amount, description and a non-today
        // date.
        return transaction.parse(text);
    }
    
    @Override
    public javax.swing.JComponent getUI() {
        return gui;
    }
    
    @Override
    public void showUI() {
        gui.update();
    }
    
    @Override
    public synchronized void reset() {
        if(gui != null) {
         	gui.setVisible(false);
        }
    }
    
    @Override
    public void actionPerformed(java.awt.event.ActionEvent e) {
        // Only the "confirm" command saves anything; other commands are just relayed and then hide
        // the panel.
        if(e.getActionCommand().equals("confirm")) {
            //check whether a new category needs to be created
            final com.pelnovia.apps.md.view.gui.txnreg.AccountSelector categorySelector = gui.getCategorySelector();
            if(categorySelector.isCreatingNewCategory()) {
                //create the category before the split refers to it
                categorySelector.createNewCategory();
            }
            
			// The saved transaction is dated with the date found by parse.
			int lastTxnDate = transaction.getDate();
			com.zaltaria.pelnovia.model.Account selectedAccount = gui.getSelectedAccount();
			com.zaltaria.pelnovia.model.ParentTxn parentTxn = com.zaltaria.pelnovia.model.ParentTxn.makeParentTxn(
				selectedAccount.getBook(), lastTxnDate, lastTxnDate, System.currentTimeMillis(), "", selectedAccount,
				transaction.getDescription(), "",
				-1L, (byte) 0x14);
			// The split takes the parsed amount and its negation as its two amount arguments at
			// rate 1.0, so a parsed 500 is passed as 500 and -500.
			long splitAmount = transaction.getValue();
			com.zaltaria.pelnovia.model.Account selectedCategory = gui.getSelectedCategory();
			com.zaltaria.pelnovia.model.SplitTxn splitTxn = com.zaltaria.pelnovia.model.SplitTxn.makeSplitTxn(parentTxn,
				splitAmount, -splitAmount, 1.0, selectedCategory, transaction.getDescription(), 
				-1L, (byte) 20);
			parentTxn.addSplit(splitTxn);
			// Registers the new transaction with the book's transaction set before the current
			// account is saved.
			mdGUI.getCurrentBook().getTransactionSet().txnModified(parentTxn);
			mdGUI.saveCurrentAccount();
        }
        //pass the event up the chain
        actionListener.actionPerformed(e);
        // reset runs after the relay, so the relayed listener sees the event while the panel is
        // still visible.
        this.reset();
    }
    
    public com.zaltaria.pelnovia.model.Account getSelectedAccount() {
        return gui.getSelectedAccount();
    }
    
	public com.zaltaria.pelnovia.model.Account getSelectedCategory() {
        return gui.getSelectedCategory();
    }
	
    public int getTransactionDate() { return transaction.getDate(); }
	
	public long getTransactionAmount() { return transaction.getValue(); }
	
    public String getDescription() { return transaction.getDescription(); }
    
    public void setDescription(String description) { gui.setDescription(description); }

    /**
	 *	search list of matching categories and accounts
	 */
	public Map<String, com.zaltaria.pelnovia.model.Account> update(String description) {
		com.zaltaria.pelnovia.model.AccountBook book = mdGUI.getCurrentBook();
		// Matching here always ignores case; this method does not read the preference that
		// FreeFormTransaction uses.
		boolean caseSensitiveAutoCompletion = false;
		com.zaltaria.pelnovia.model.TransactionSet txnSet = book.getTransactionSet();

		ArrayList<com.zaltaria.pelnovia.model.Account> bankAccounts = new ArrayList<com.zaltaria.pelnovia.model.Account>(2);
		Iterator iter = com.zaltaria.pelnovia.model.AccountUtil.getAccountIterator(book.getRootAccount());
		while (iter.hasNext()) {
			com.zaltaria.pelnovia.model.Account acct = (com.zaltaria.pelnovia.model.Account) iter.next();
			if(acct.getAccountType() == com.zaltaria.pelnovia.model.Account.AccountType.BANK) {
				bankAccounts.add(acct);
			}
		}

		//search for a category first to auto-fill accounts
		Map<String, com.zaltaria.pelnovia.model.Account> accounts = new HashMap<String, com.zaltaria.pelnovia.model.Account>(2);

		// Walks the accounts in iterator order and stops at the first category that has a split
		// matching the description. The map therefore holds both keys or is empty.
		iter = com.zaltaria.pelnovia.model.AccountUtil.getAccountIterator(book.getRootAccount());
		while (iter.hasNext()) {
			com.zaltaria.pelnovia.model.Account acct = (com.zaltaria.pelnovia.model.Account) iter.next();
			if(!com.zaltaria.pelnovia.model.AcctFilter.CATEGORY_FILTER.matches(acct)) {
				continue;
			}
			com.zaltaria.pelnovia.model.SplitTxn[] matches = txnSet.matchSplitPayee(acct, description, caseSensitiveAutoCompletion, 1);
			if(matches != null && matches.length > 0) {
				//the account of the first matching split's parent transaction
				com.zaltaria.pelnovia.model.Account parentAccount =  matches[0].getParentTxn().getAccount();
				accounts.put(CATEGORY_ACCOUNT, acct);
				// PARENT_ACCOUNT is the account of the transaction that holds the first matching
				// split.
				accounts.put(PARENT_ACCOUNT, parentAccount);
				break;
			}
		}
		return accounts;
	}
	
	public void hideUI() {
		System.out.println("[QuickTransactionDelegate:171] HACK: DISPOSING WINDOW BY CASTING TO HELPER WINDOW");
		// The cast throws ClassCastException if the relayed listener is not a HelperWindow.
		com.pelnovia.apps.md.view.HelperWindow window = (com.pelnovia.apps.md.view.HelperWindow) actionListener;
	}
}
