/*
 * Provides the account cell of a register row editor: a panel holding an AccountSelector that can
 * be swapped for a single action button and back. In regular mode the selector fills the panel and
 * receives selection, filter, listener and focus calls. setButtonMode replaces it with a
 * RegisterButton for an MDAction, and setRegularMode puts the selector back. currentAction records
 * which mode is active, and both swaps pass keyboard focus along if the field had it.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class TxnAcctField
    extends JPanel
    implements TxnEditField
{
    private PelnoviaGUI mdGUI;
    private AccountSelector acctChoice;
    private MDAction currentAction;
    
    public TxnAcctField(PelnoviaGUI mdGUI, AccountBook book)
    {
        super(new GridBagLayout());
        this.mdGUI = mdGUI;
        // Accepts every account and shows each by its full name, with "null" for a missing one.
        // The selector starts from the book's root account.
        AcctFilter search = new AcctFilter()
        {
            public boolean matches(Account acct)
            {
                return true;
            }
            
            public String format(Account acct)
            {
                if (acct == null) {
                    return "null";
                }
                return acct.getFullAccountName();
            }
        };
        this.acctChoice = new AccountSelector(mdGUI, book, search, book.getRootAccount());
        this.acctChoice.setTextBgColor(mdGUI.getColors().registerBG1);
        this.acctChoice.setTextFgColor(mdGUI.getColors().registerTextFG);
        this.acctChoice.setBackground(mdGUI.getColors().registerBG1);
        add(this.acctChoice, GridC.getc(0, 0).wxy(1.0F, 1.0F).fillboth().insets(0, 10, 0, 0));
        setBackground(mdGUI.getColors().registerBG1);
    }

    public void setNullEntryLabel(String nullEntryLabel)
    {
        this.acctChoice.setNullEntryLabel(nullEntryLabel);
    }
    
    /**
     * True when the selector holds edit focus or the panel itself has focus, which covers the
     * button mode too.
     */
    public boolean hasEditFocus()
    {
        if ((this.acctChoice != null) && (this.acctChoice.hasEditFocus())) {
            return true;
        }
        return hasFocus();
    }
    
    /**
     * Only the selector is enabled or disabled. The panel and any action button keep their state.
     */
    public void setEnabled(boolean enabled)
    {
        this.acctChoice.setEnabled(enabled);
    }
    
    public void setCanCreateCategories(boolean canCreateCategories)
    {
        this.acctChoice.setCanCreateCategories(canCreateCategories);
    }
    
    public void setShowFullAccountName(boolean showFullAccountName)
    {
        this.acctChoice.setShowFullAccountName(showFullAccountName);
    }
    
    public void setAccountFilter(AcctFilter search, Account defaultAcct)
    {
        this.acctChoice.setAccountFilter(search, defaultAcct);
    }
    
    public void setExtraActions(MDAction[] actions)
    {
        this.acctChoice.setExtraActions(actions);
    }
    
    public void addItemListener(ItemListener listener)
    {
        this.acctChoice.addItemListener(listener);
    }
    
    public void removeItemListener(ItemListener listener)
    {
        this.acctChoice.removeItemListener(listener);
    }
    
    /**
     * In button mode the panel takes focus, because the selector is not showing.
     */
    public void requestFocus()
    {
        if (this.currentAction == null) {
            this.acctChoice.requestFocus();
        } else {
            super.requestFocus();
        }
    }
    
    public Account getSelectedAccount()
    {
        return this.acctChoice.getSelectedAccount();
    }
    
    public void setSelectedAccount(Account newAcct)
    {
        this.acctChoice.setSelectedAccount(newAcct);
    }
    
    /**
     * Focus is read before removeAll, since removing the focused child would lose it. Each call
     * builds a new button and discards the previous content.
     */
    public void setButtonMode(MDAction action)
    {
        boolean focused = hasEditFocus();
        this.currentAction = action;
        JButton actionButton = new RegisterButton(action);
        actionButton.setContentAreaFilled(false);
        actionButton.setBackground(null);
        actionButton.setOpaque(false);
        removeAll();
        add(actionButton, GridC.getc(0, 0).wxy(1.0F, 1.0F).fillboth());
        if (focused) {
            actionButton.requestFocus();
        }
        validate();
        repaint();
    }
    
    /**
     * When already in regular mode the selector stays in place and only its selection changes,
     * using the two-argument setSelectedAccount overload. Otherwise the selector is put back,
     * selected, laid out and focused if the field had focus.
     */
    public void setRegularMode(Account selectedAccount)
    {
        boolean focused = hasEditFocus();
        if (this.currentAction != null) {
            removeAll();
            this.acctChoice.setSelectedAccount(selectedAccount);
            add(this.acctChoice, GridC.getc(0, 0).wxy(1.0F, 1.0F).fillboth().insets(0, 10, 0, 0));
            validate();
            this.currentAction = null;
            if (focused) {
                this.acctChoice.requestFocus();
            }
        } else {
            this.acctChoice.setSelectedAccount(selectedAccount, true);
        }
        repaint();
    }
    
    /**
     * Applies the register font to the selector each time the component is fetched, so font
     * preference changes take effect.
     */
    public JComponent getComponent()
    {
        this.acctChoice.setFont(this.mdGUI.getFonts().register);
        return this;
    }
    
    public void configureForRegister(RegTxnEditor editor)
    {
        this.acctChoice.setRegisterMode(editor);
    }
    
    /**
     * Only the action of button mode is refreshed. In regular mode this does nothing.
     */
    public void preferencesUpdated(PelnoviaGUI mdGUI)
    {
        MDAction tmpAction = this.currentAction;
        if (tmpAction != null) {
            tmpAction.preferencesUpdated();
        }
    }
    
    public void setSuppressFullNamesInPopup(boolean setSuppressFullNamesInPopup)
    {
        this.acctChoice.setSuppressFullNamesInPopup(setSuppressFullNamesInPopup);
    }
}
