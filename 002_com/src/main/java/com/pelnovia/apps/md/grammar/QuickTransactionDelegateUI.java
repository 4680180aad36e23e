/*
 * Swing panel that shows a parsed free-form transaction for the user to confirm, and keeps it in
 * step with the controller. The date, description and amount are read-only labels, while the
 * account and category are account selectors the user can change. Both buttons and the Escape key
 * report to the controller: the buttons through their action commands, and Escape by calling
 * hideUI(). update() shows the description and amount at once, then asks the controller, off the
 * event thread, which accounts match the description. It applies the answer and the date when that
 * work finishes, and makes the panel visible if it was hidden.
 */
package com.pelnovia.apps.md.grammar;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.Border;

public class QuickTransactionDelegateUI
    extends JPanel
{
    /**
     * The controller is the action listener for both buttons, so these command strings are what
     * tell a confirm from an edit.
     */
    public static final String CONFIRM_COMMAND = "confirm";
    public static final String EDIT_COMMAND = "edit";

    public PelnoviaGUI mdGUI;
    private JLabel descriptionLabel;
    private JLabel dateLabel;
    private FreeFormTransaction transaction;
    private AccountSelector categorySelector;
    private AccountSelector accountSelector;
    private JLabel amountLabel;
    private JButton confirmButton;
    private QuickTransactionDelegate controller;


    
    /**
     * Three spaces are appended to every caption to pad it away from the value column.
     */
    private static final String SPACE = "   ";

	/**
	 * Everything sits in one GridBagLayout grid. Column 0 holds right-aligned captions and column
	 * 1 holds left-aligned values that fill the width. y counts rows: 0 is the title, 1 a spacer,
	 * 2 the date, 3 the account, 4 the description, 5 the category, 6 the amount and 7 the
	 * buttons.
	 */
	QuickTransactionDelegateUI(PelnoviaGUI mdGUI,
                               FreeFormTransaction transaction,
                               QuickTransactionDelegate controller)
	{
		super(new GridBagLayout()); 
        this.transaction = transaction;
		this.mdGUI = mdGUI;
        this.controller = controller;
		Border insideBorder = 
            BorderFactory.createEmptyBorder(20, 4, 20, 4);


        setBorder(insideBorder);
        setOpaque(false);
		Resources res = mdGUI.getResources();
        descriptionLabel = new JLabel("");
        amountLabel = new JLabel("");

        dateLabel = new JLabel("");
        confirmButton = new JButton(res.getString("record_txn"));
        confirmButton.addActionListener(controller);
        confirmButton.setActionCommand(CONFIRM_COMMAND);

        final JButton editButton = new JButton(res.getString("edit_txn"));
        editButton.addActionListener(controller);
        editButton.setActionCommand(EDIT_COMMAND);

        // Both selectors start from the GUI's current account. Their filters split the choices so
        // that categories go in one selector and all other accounts in the other.
        categorySelector = new AccountSelector(
            mdGUI, 
            mdGUI.getCurrentAccount(), 
            AcctFilter.CATEGORY_FILTER);
        categorySelector.selectDefaultAccount();
        categorySelector.setFocusable(true);
        categorySelector.setShowSuggestionsOnFocus(false);
        accountSelector = new AccountSelector(
                mdGUI,
                mdGUI.getCurrentAccount(),
                AcctFilter.NON_CATEGORY_FILTER);
        accountSelector.selectDefaultAccount();
        accountSelector.setFocusable(true);
        // Only the account selector is made typeable here.
        accountSelector.setTypeable(true);
        accountSelector.setShowSuggestionsOnFocus(false);
        // One listener is shared by both selectors. Escape pressed while either has focus asks the
        // controller to hide the panel, and every other key is ignored.
        KeyListener keyAdapter = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    QuickTransactionDelegateUI.this.controller.hideUI();
                }
            }
        };
	
        categorySelector.addKeyListener(keyAdapter);
        accountSelector.addKeyListener(keyAdapter);
        int y=0;
        // The title spans both columns. It, the spacer row and the buttons row are centred, while
        // the rows between them split into the two columns.
        add(new JLabel("<html><b>Create new Transaction</b></html>",SwingConstants.CENTER), GridC.getc(0, y).center().colspan(2).fillboth());

        JLabel spacerLabel = new JLabel(" ");
        y++;
        add(spacerLabel, GridC.getc(0, y).center().fillboth());
        JLabel dateCaptionLabel = new JLabel (res.getString("txn_date") + SPACE);
        y++;
        // Each caption gets vertical weight 1, so extra height is shared evenly among the caption
        // rows and the buttons row, which has the same weight.
        add(dateCaptionLabel,GridC.getc(0,y).east().wy(1));
        add(dateLabel,GridC.getc(1,y).west().fillx());
        JLabel accountCaptionLabel = new JLabel(res.getString("account") + SPACE);
        y++;
        add(accountCaptionLabel,GridC.getc(0,y).east().wy(1));
        add(accountSelector,GridC.getc(1,y).west().fillx());
        
        JLabel descriptionCaptionLabel = new JLabel (res.getString("desc") + SPACE);
        y++;
        add(descriptionCaptionLabel,GridC.getc(0,y).east().wy(1));
        add(descriptionLabel,GridC.getc(1,y).west().fillx());

        JLabel categoryCaptionLabel = new JLabel(res.getString("txn_account") + SPACE);
        y++;
        add(categoryCaptionLabel,GridC.getc(0,y).east().wy(1));
        add(categorySelector,GridC.getc(1,y).west().fillx());

        JLabel amountCaptionLabel = new JLabel(res.getString("txn_amount") + SPACE);
        y++;
        add(amountCaptionLabel,GridC.getc(0,y).east().wy(1));
        add(amountLabel,GridC.getc(1,y).west().fillx());
        
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setOpaque(false);
        buttonsPanel.add(confirmButton);
        buttonsPanel.add(editButton);
        y++;
        add(buttonsPanel, GridC.getc(0, y).center().colspan(2).wy(1));


    }
  
    public Account getSelectedCategory() {
        return this.categorySelector.getSelectedAccount();
    }

    public Account getSelectedAccount() {
        return this.accountSelector.getSelectedAccount();
    }

    public AccountSelector getCategorySelector() {
        return categorySelector;
    }

    public AccountSelector getAccountSelector() {
        return this.accountSelector;
    }
    
    public void setDescription(String desc) {
        descriptionLabel.setText(desc);
    }
    /**
     * The description is trimmed once, and that same value is both displayed and handed to the
     * background lookup.
     */
    public void update() {
        final String description = transaction.getDescription().trim();
        descriptionLabel.setText(description);
        amountLabel.setText(transaction.getAmountString());
        (new SwingWorker<Map<String,Account>, Map<String,Account>>() {

            @Override
            protected Map<String, Account> doInBackground() throws Exception {
                // This runs on a SwingWorker thread, so the controller's lookup happens off the
                // event dispatch thread and must not touch Swing components.
                return QuickTransactionDelegateUI.this.controller.update(description);
                
            }
            
          // Can safely update the GUI from this method.
          protected void done() {
              // get() rethrows any failure from doInBackground. The catch also covers a null map,
              // so the selectors keep their current values. If setting the category throws, the
              // account is not set either.
              Map<String,Account> accounts = null;
              try {
                  accounts = get();
                  setSelectedCategory(accounts.get("category_account"));
                  setSelectedAccount(accounts.get("parent_account"));
              } catch (Exception e) {
                  // keep the current selections if the lookup failed
              }
              
              // A date of -1 gets a single space rather than empty text, so the date row keeps its
              // height.
              int date = QuickTransactionDelegateUI.this.transaction.getDate();
              if (date == -1) {
                  dateLabel.setText(" ");
              } else {

                  // The int date is formatted with the user's short date format from the
                  // preferences.
                  String dateStr = mdGUI.getPreferences()
                    .getShortDateFormatter().format(date);
                  dateLabel.setText(dateStr);
              }
              // The account text is selected only on the first showing, while the panel is still
              // hidden. Later updates made while it is visible leave the user's selection alone.
              if (!isVisible()) {
                  accountSelector.selectText();
                  setVisible(true);
              }
          }
        }).execute();
        
        
    }
    /**
     * done() uses these setters to apply the looked-up accounts, and any caller can use them the
     * same way.
     */
    public void setSelectedCategory(Account category) {
        categorySelector.setSelectedAccount(category);
    }

    public void setSelectedAccount(Account account) {
        accountSelector.setSelectedAccount(account);
    }
}
