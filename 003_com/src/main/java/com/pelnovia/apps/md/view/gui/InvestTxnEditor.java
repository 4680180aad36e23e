package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JDateField;
import com.zaltaria.util.StreamTable;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;

/**
 * Base class for panels that edit an investment transaction.
 *
 */
abstract public class InvestTxnEditor 
        extends JPanel
        implements PreferencesListener, InvestTxnEditInterface {

    protected UserPreferences prefs;
    protected PelnoviaGUI mdGUI;
    protected Account investAccount;
    protected Account selectedAccount;
    /**
     * Fields are loaded from this duplicate, while commitEdits() writes to origTxn.
     */
    protected ParentTxn workingTxn = null;  // my working copy of the transaction
    protected ParentTxn origTxn = null;

    private boolean onlineMode = false;
    
    private JPanel fieldPanel;
    private JLabel dateLabel;
    private JLabel taxDateLabel;
    private JLabel securityLabel;
    
    protected JDateField dateField;
    protected JDateField taxDateField;
    
    protected AccountChoice securityChoice;
    
    protected AccountBook book;
    
    private int x = 0;
    private int y = 1;

    public InvestTxnEditor(PelnoviaGUI mdGUI, Account investAccount) 
    {
        super(new GridBagLayout());
        this.mdGUI = mdGUI;
        book = investAccount.getBook();
        this.investAccount = investAccount;
	    prefs = mdGUI.getMain().getPreferences();
        char dec = prefs.getDecimalChar();
        // Not used after this point.
        char com = (dec == ',') ? '.' : ',';


        dateField = new JDateField(mdGUI);
        taxDateField = new JDateField(mdGUI);

        // Lists only the security accounts under this investment account.
        securityChoice = new AccountChoice(investAccount.getRootAccount(), mdGUI);
        securityChoice.setCompactMode(true);
        securityChoice.setShowOnlyDescendantsOf(investAccount);
        securityChoice.setShowSecurityAccounts(true);
        securityChoice.selectDefaultItem();
        
        securityChoice.setOpaque(false);
        securityLabel = new JLabel(" ", SwingConstants.RIGHT);

        fieldPanel = new JPanel(new GridBagLayout());
        fieldPanel.setOpaque(false);
        dateLabel = addField("txn_date", dateField);
        
        // The tax date field exists only if the preference was on when the editor was built.
        // Turning it on later cannot show it, because taxDateLabel stays null.
        if( prefs.getBoolSetting("gen.separate_tax_date", false) ) {
			taxDateLabel = addField("txn_tax_date", taxDateField);
        }
        addField("sec", securityChoice);
        // Subclasses add their fields to the right of this first column.
        newColumn();
        
        add(fieldPanel, AwtUtil.getConstraints(0,0,1,1,1,1,true,true));
        
        setBorder(new EmptyBorder(0,10,0,10));
        
	    prefs.addListener(this);

        securityChoice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                securitySelected();
            }
        });

        preferencesUpdated();
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.JComponent#setUI(javax.swing.plaf.ComponentUI)
	 */
	public void setUI(ComponentUI ui) {
		super.setUI(ui);
		// Reapplies the application look and feel to every child after a change of look and feel.
		PelnoviaLAF.installUIRecursive(this);
	}
    
    protected void newColumn() {
    	// x moves past the label and field columns, a 10px gap goes in, then x is left at the next
    	// label column. For example, x=0 becomes 3.
    	x += 2;
        y = 1;
        fieldPanel.add(Box.createHorizontalStrut(10), AwtUtil.getConstraints(x,y,0,0,1,1,true,true));
    	x += 1;
    }

    protected void newSeparatedColumn(String titleKey) {
        Component titleLabel;
        x += 2;
        y = 1;
        if (titleKey == null) {
            titleLabel = Box.createVerticalStrut(1);
        } else {
            titleLabel = new JLabel(mdGUI.getStr(titleKey));
            Font f = titleLabel.getFont();
            titleLabel.setFont(new Font(f.getName(), Font.BOLD, f.getSize()));
        }
        fieldPanel.add(Box.createHorizontalStrut(6), AwtUtil.getConstraints(x++,y,0,0,1,1,false,false));
        JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
        // The separator spans 21 rows from row 0, to the height of the bottom strut placed at row
        // 20.
        fieldPanel.add(sep, AwtUtil.getConstraints(x++,0,0,1,1,21,true,true));
        fieldPanel.add(Box.createHorizontalStrut(6), AwtUtil.getConstraints(x++,y,0,0,1,1,false,false));
        // The title sits in row 0; the fields start at row 1.
        fieldPanel.add(titleLabel, AwtUtil.getConstraints(x,0,0,1,1,1,true,true));
        fieldPanel.add(Box.createVerticalStrut(1), AwtUtil.getConstraints(x,20,0,1,1,1,true,true));        
    }

    protected JLabel addField(String labelKey, JComponent field) {
    	JLabel label = null;
    	if (labelKey != null) {
	        label = new JLabel(mdGUI.getStr(labelKey) + ": ", SwingConstants.RIGHT);
	        fieldPanel.add(label, AwtUtil.getConstraints(x,y,0,0,1,1,true,true));
    	}
        // The field goes in the column after its label and takes up all the spare horizontal
        // weight. The row moves on whether or not a label was given.
        fieldPanel.add(field, AwtUtil.getConstraints(x+1,y++,1,0,1,1,true,false));
        return label;
    }

    protected void securitySelected() {    	
    }

    /**
     * Check that the input is valid before recording
     *
     * @return true if ok to record, false if not
     */
    public boolean inputCheck() {
        return true;
    }


    /**
     * Get the current editor state.
     * 
     * @return A StreamTable containing the current state.
     */
    public StreamTable getEdits() 
    {
        return saveEdits();
    }
	
	public abstract StreamTable saveEdits();

	public abstract void setEdits(StreamTable edits);

    public void setOnlineMode(boolean onlineMode)
    {
        this.onlineMode = onlineMode;
    }
    public boolean getOnlineMode()
    {
        return onlineMode;
    }


    /**
     * Begin editing the given transaction.
     * 
     * @param aTxn The transaction to be edited.
     */
	public void beginEditing(AbstractTxn aTxn) {
		ParentTxn txn = aTxn.getParentTxn();
		origTxn = txn;
		// The duplicate keeps edits in the fields from changing the stored transaction until
		// commitEdits().
		workingTxn = txn.duplicate(); // ensure these two objects are separate
        // getSplitCount() is never negative, so this branch does not run.
        if( workingTxn.getSplitCount() < 0 ) {
            workingTxn.addSplit(SplitTxn.makeSplitTxn(
                    workingTxn,
                    0,
                    1.0, // price
                    securityChoice.getSelectedAccount(), // the stock account
                    "", // memo
                    -1, // category ID
                    (byte) 40));
        }
        else {
        	Account pAcct = workingTxn.getAccount();
        	SplitTxn stockTxn = TxnUtil.getSecurityPart( workingTxn );
        	// A split in a security that can be chosen here decides the selection.
        	if( stockTxn!=null && securityChoice.isAccountChoosable(stockTxn.getAccount()) ) {
        		securityChoice.setSelectedAccountItem(stockTxn.getAccount());
        	}
        	else if( pAcct==investAccount || !securityChoice.isAccountViewable(pAcct) ) {
	            // in this case, we don't have a split for the security, so we try and choose one
	            for( int i = 0; i<workingTxn.getSplitCount(); i++ ) {
	                Account acct = workingTxn.getSplit(i).getAccount();
	                if( securityChoice.isAccountViewable(acct) ) {
                		securityChoice.setSelectedAccountItem(acct);
	                    dateField.setDateInt(workingTxn.getDateInt());
	                    taxDateField.setDateInt(workingTxn.getTaxDateInt());
	                    populateFields();
	                    return;
	                }
	            }
        	}
        	else {
        		securityChoice.setSelectedAccountItem(pAcct);
        	}
        }
        dateField.setDateInt(workingTxn.getDateInt());
        taxDateField.setDateInt(workingTxn.getTaxDateInt());
		populateFields();
	}

    /**
     * Set the selected security for this editor.
     *
     * @param securityAccount The security account.
     */
    public void setSecurity( Account securityAccount ) {
		securityChoice.setSelectedAccountItem(securityAccount);
    }

    /**
     * Get the selected security for this editor.
     *
     * @return The selected security account.
     */
	public Account getSelectedSecurity() {
	    return securityChoice.getSelectedAccount();
	}

    /**
     * Tell this field editor that user preferences have been updated.
     *
     */
    public void preferencesUpdated() {
    	boolean showTaxDate = prefs.getBoolSetting("gen.separate_tax_date", false);
    	if (taxDateLabel != null) {
	    	taxDateField.setVisible(showTaxDate);
	    	taxDateLabel.setVisible(showTaxDate);
    	}
        setLabels();
    }

    protected void setLabels() {
        dateLabel.setText(mdGUI.getStr("txn_date") + ": ");
        if( taxDateLabel!=null ) {
        	taxDateLabel.setText(mdGUI.getStr("txn_tax_date") + ": ");
        }
        securityLabel.setText(mdGUI.getStr("sec") + ": ");
        
    }
	
	protected abstract void populateFields();

    /**
     * Commit the current edits - copy the edits to the actual transaction object.
     */
    public void commitEdits() {
		origTxn.setDateInt(dateField.getDateInt());
        TxnEditor.lastDate = origTxn.getDateInt();
		// With the tax date hidden, the tax date is kept equal to the transaction date.
		if( taxDateLabel!=null && taxDateField.isVisible() ) {
			origTxn.setTaxDateInt(taxDateField.getDateInt());
		}
		else {
			origTxn.setTaxDateInt(dateField.getDateInt());
		}

	    // Notifies the transaction set so that listeners see the change.
	    book.getTransactionSet().txnModified(origTxn);
    }

    /**
     * Requests focus for me.
     */
    @Override
    public void requestFocus() {
        dateField.requestFocus();
    }

    /**
     * Grabs focus for me
     */
    public void grabFocus() {
        dateField.grabFocus();
    }
    
    public int getTxnDateInt() {
    	return dateField.getDateInt();
    }

    /**
     * Get the JPanel component that implements this editor.
     *
     * @return The component.
     */
    public JComponent getPanel() {
        return this;
    }
    
    /**
	 * Is it ok to dismiss or edit a different transaction?
	 *
	 * @return yes or no
	 */
	public boolean goingAway() {
		return true;
	}
	
	/**
	 * Get a description for a particular transaction type.
	 *
	 * @param txnType The transaction type.
	 *
	 * @return A String describing the transaction type.
	 */
	public final String getDescriptionForTxn(InvestTxnType txnType) {
        return mdGUI.getResources().getString(txnType);
    }
	
	/**
	 * Clean up any resources tied up by this editor.
	 *
	 */
	public void goneAway() {
        // The listener added in the constructor is removed, so a discarded editor stops receiving
        // preference updates.
        prefs.removeListener(this);
        securityChoice.goneAway();
	}
	
}
