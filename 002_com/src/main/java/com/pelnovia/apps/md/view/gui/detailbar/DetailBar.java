/*
 * Tracks the selected account and transaction set for a panel laid out with GridBagLayout, and
 * reports selection changes. Changing the account clears the transactions and reports at once.
 * Setting transactions restarts a one-second Swing timer, so a burst of calls produces a single
 * report after the last one. The report stops the timer and prints a line to standard error.
 */
package com.pelnovia.apps.md.view.gui.detailbar;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.TxnSet;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Panel that shows details about the currently selected account and
 * transactions. Selection changes are reported after a short delay.
 */
public class DetailBar extends JPanel
{
    private static final int SELECTION_DELAY_MILLIS = 1000;
    private PelnoviaGUI mdGUI;
    private MDAction changeStateAction;
    private Account selectedAccount;
    private TxnSet selectedTxns;
    private Timer selectionTimer;

    private ArrayList<DetailPanelHolder> panels;

    public DetailBar( PelnoviaGUI mdGUI )
    {
        this.selectedAccount = null;
        this.selectedTxns = new TxnSet();
        this.panels = new ArrayList<DetailPanelHolder>();
        this.mdGUI = mdGUI;
        this.setLayout( new GridBagLayout() );
        reloadPanels();

        ActionListener selectionNotifier = new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent evt)
            {
                notifySelectionUpdated();
            }
        };
        this.selectionTimer = new Timer( SELECTION_DELAY_MILLIS, selectionNotifier );
    }

    public void setSelectedAccount( Account acct )
    {
        // Compared by reference, so passing the same account object again keeps the current
        // transactions and reports nothing.
        if ( acct != this.selectedAccount ) {
            this.selectedAccount = acct;
            this.selectedTxns = new TxnSet();
            notifySelectionUpdated();
        }
    }

    public void setSelectedTxns( TxnSet txns )
    {
        this.selectedTxns = txns;
        // Restart resets the delay, so three calls 300 ms apart give one report 1000 ms after the
        // third.
        this.selectionTimer.restart();
    }

    private void notifySelectionUpdated()
    {
        // A Swing Timer repeats by default, so stopping it here prevents repeated reports and
        // cancels any pending delayed one.
        this.selectionTimer.stop();
        System.err.println("detailbar selection was updated");
    }

    public void reloadPanels()
    {
    }


    private class DetailPanelHolder extends JPanel
    {
        private JLabel detailTitle; // the title shown for the section
        private Component detailComponent; // the component shown in the section
    }
}
