/*
 * Builds the header strip of a main frame, with an account selector, a dashboard and a search
 * field placed in one GridBag row. Accounts picked in the selector are passed on to the GUI. If
 * the GUI refuses the switch, the selector is set back to the frame's current account. The panel
 * registers itself with the user preferences when it is built, so goneAway must be called when the
 * panel is discarded to drop that registration.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AccountHeaderPanel extends JPanel
        implements ItemListener, PreferencesListener {

    private RootAccount rootAccount;
    private PelnoviaGUI mdGUI;
    private MainFrame myFrame;
    private AccountSelector accountSelector;
    private DefaultAcctSearch acctFilter;
    private Dashboard dashboard;

    private JTextField searchField = new JTextField();
    private UserPreferences prefs;

    public AccountHeaderPanel(MainFrame myFrame) {
        this.myFrame = myFrame;
        mdGUI = this.myFrame.getGUI();
        rootAccount = this.myFrame.getGUI().getCurrentAccount();
        dashboard = new Dashboard(this.myFrame.getGUI(), rootAccount);
        setLayout(new GridBagLayout());
        prefs = this.myFrame.getGUI().getMain().getPreferences();

        // The root account is shown by its own name, and every other account by its full name.
        acctFilter = new DefaultAcctSearch() {
            @Override
            public String format(Account acct) {
                if (acct instanceof RootAccount) {
                    return acct.getAccountName();
                }
                return acct.getFullAccountName();
            }
        };

        accountSelector =
                new AccountSelector(this.myFrame.getGUI(), rootAccount, acctFilter, rootAccount);
        accountSelector.setTypeable(false);
        
        int currentX = 0;
        // The vertical strut in column 0 sets a row height of at least 155 pixels. currentX is not
        // advanced for the next strut, so it shares column 1 with the selector, sitting in row 1
        // and keeping that column at least 285 pixels wide.
        add(Box.createVerticalStrut(155), GridC.getc(currentX++, 0));
        add(Box.createHorizontalStrut(285), GridC.getc(currentX, 1));
        add(accountSelector,  GridC.getc(currentX++, 0).insets(0, 6, 0, 0));
        add(Box.createHorizontalStrut(10), GridC.getc(currentX++, 0));
        // Only the dashboard has horizontal weight, so it takes up any extra width.
        add(dashboard, GridC.getc(currentX++, 0).wx(1).fillboth().insets(2, 40, 2, 40));
        add(Box.createHorizontalStrut(10), GridC.getc(currentX++, 0));
        add(searchField, GridC.getc(currentX++, 0).insets(0, 12, 0, 12));

        // goneAway is the only place this listener is removed.
        prefs.addListener(this);
        accountSelector.addItemListener(this);

    }

    /**
     * When fired, it hands its stored URI to the main application's showURL. The name also serves
     * as the tooltip text.
     */
    private class URIAction extends AbstractAction {
        String uri;

        URIAction(String uri, String name, Icon img) {
            super(name, img);
            this.uri = uri;
            putValue(SHORT_DESCRIPTION, name);
        }

        public void actionPerformed(ActionEvent e) {
            mdGUI.getMain().showURL(uri);
        }
    }

    public Dashboard getDashboard() {
        return dashboard;
    }
    
    public void preferencesUpdated() {
    }

    public void setSelectedAccount(Account account) {
        // The check compares by identity, so the selector is only set when a different account
        // object is passed in.
        if (account != accountSelector.getSelectedAccount()) {
            accountSelector.setSelectedAccount(account);
        }
    }

    public Account getSelectedAccount() {
        return accountSelector.getSelectedAccount();
    }

    public void selectPreviousAccount() {
        // This hands off to the selector's default-account selection.
        accountSelector.selectDefaultAccount();
    };

    public void goneAway() {
        prefs.removeListener(this);
    }

    public void itemStateChanged(ItemEvent e) {
        // revert the selector if the GUI refuses to switch accounts
        boolean changeOK = mdGUI.selectAccount(accountSelector.getSelectedAccount());
        if (!changeOK) {
            // If this reset fires another item event, this method runs again with the frame's own
            // account.
            accountSelector.setSelectedAccount(myFrame.getSelectedAccount());
        }
    }
}
