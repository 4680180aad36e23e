/*
 * Shows the securities of a currency table in a single-selection list and lets the user add, edit
 * and delete them through a button bar, key bindings and double-click. The list reads from a
 * CurrencyModel filtered to the SECURITY type, and each selection change enables or disables the
 * delete action. Opening a history window or attempting a deletion sets a dirty flag. goneAway
 * turns that flag into one table-modified notification before releasing the model, so it has to
 * run when the dialog closes.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EditSecuritiesWindow extends SecondaryDialog {
    private JList<CurrencyType> currencyList;
    private CurrencyModel currencyModel;
    private CurrencyTable currencyTable;

    private MDAction newAction;
    private MDAction delAction;
    private MDAction editAction;

    private Resources resources;
    private Main main;
    private PelnoviaGUI mdGUI;
    /**
     * Owner frame handed on to CurrHistoryWindow, kept apart from the mdGUI owner given to the
     * superclass.
     */
    private final Frame _parent;

    /**
     * Set when a history window is opened or a deletion is attempted; goneAway reads it to decide
     * whether fireCurrencyTableModified runs.
     */
    private boolean dirty;

    public EditSecuritiesWindow(Frame parent, CurrencyTable currencyTable, Resources resources, Main main, PelnoviaGUI mdGUI) {
      super(mdGUI, parent, resources.strings().edit_securities_win_title, true);
      this.currencyTable = currencyTable;
      this.resources = resources;
      this.mdGUI = mdGUI;
      this.main = main;
      _parent = parent;
      setDirty( false );

      JPanel panel = new JPanel(new GridBagLayout());
      // The same delete action object is bound below to Backspace and Delete, so disabling it in
      // selectionUpdated also disables those keys.
      delAction = MDAction.makeIconAction(mdGUI, mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png"), new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {delButtonPressed();}
      });

      newAction = MDAction.makeIconAction(mdGUI, mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png"), new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {newButtonPressed();}
      });

      // Edit has no button here; it is bound to Enter below, while a double-click on the list
      // calls editButtonPressed directly.
      editAction = MDAction.makeKeyedAction(mdGUI, null, "edit_security",new ActionListener() {
          @Override
		public void	actionPerformed(ActionEvent evt) {editButtonPressed();}
      });

      currencyModel = new CurrencyModel(currencyTable, CurrencyType.Type.SECURITY);
      currencyList = new JList<CurrencyType>(currencyModel);
      currencyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

      panel.add(new JScrollPane(currencyList), GridC.getc(0, 1).wxy(1,1).fillboth());
      // The rigid area shares cell (0,1) with the scroll pane, holding that cell at least 200 by
      // 250 pixels even when the list is short.
      panel.add(Box.createRigidArea(new Dimension(200, 250)), GridC.getc(0, 1));

      JPanel buttonPanel = new JPanel(new GridBagLayout());
      buttonPanel.setOpaque(false);
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(4,6,6,6));
      buttonPanel.add(mdGUI.makeButtonBarButton(newAction), GridC.getc(0, 0));
      buttonPanel.add(mdGUI.makeButtonBarButton(delAction), GridC.getc(1, 0));
      buttonPanel.add(Box.createHorizontalStrut(20), GridC.getc(2, 0).wx(1));
      
      panel.add(buttonPanel, GridC.getc(0,2).wx(1).fillboth());

      getContentPane().add(panel);
      currencyList.addMouseListener(new MouseAdapter() {
        @Override
        public void	mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2)
                editButtonPressed();
        }
      });

      currencyList.addListSelectionListener(new ListSelectionListener() {
        @Override public void	valueChanged(ListSelectionEvent e) {selectionUpdated();}
      });

      // WHEN_IN_FOCUSED_WINDOW makes these keys work whichever child of the dialog has focus;
      // Backspace and Delete both map to the delete action.
      panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0),
        "delete_security"
      );
      panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0),
        "delete_security"
      );
      panel.getActionMap().put("delete_security", delAction);
      panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK),
        "new_security"
      );
      panel.getActionMap().put("new_security", newAction);

      panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
        "edit_security"
      );
      panel.getActionMap().put("edit_security", editAction);
      // Any exception from pack is dropped so that setup continues with the preferred size and
      // padding below.
      try {
        pack();
      } catch(Exception e) {
        // for some reason may throw exception
      }
      Dimension prefsz = getPreferredSize();
      // The window gets the preferred size plus 20 pixels of width and 40 of height; for example
      // 220 by 300 becomes 240 by 340.
      AwtUtil.setupWindow(this, prefsz.width + 20, prefsz.height + 40,
				   4);
    }
    
    /**
     * Delete stays disabled with no selection and for the table's base type, which
     * delButtonPressed would refuse anyway.
     */
    private void selectionUpdated() {
        CurrencyType curr = getSelectedCurrency();
        delAction.setEnabled(curr != null && currencyTable.getBaseType() != curr);
    }

    @Override
    public void goneAway() {
        // One notification covers every edit and deletion made while the dialog was open.
        if (isDirty()) {
  		this.currencyTable.fireCurrencyTableModified();
        }
        currencyModel.goneAway();
    }

    private void editButtonPressed() {
        CurrencyType curr = getSelectedCurrency();
        if (curr == null) {
            getToolkit().beep();
            return;
        }

        // Non-base securities open their history window when a GUI is present; the base type, or
        // any security when mdGUI is null, goes through CurrInfoPanel instead. Dirty is set before
        // showing the history window because its changes are not tracked here.
        if(this.mdGUI != null && curr != curr.getTable().getBaseType()) {
		    CurrHistoryWindow chw = new CurrHistoryWindow(currencyTable, curr, mdGUI, _parent);
			setDirty( true );
			chw.setVisible(true);
        } else {
            CurrInfoPanel cip = new CurrInfoPanel(main, curr);
			// A result of 2 from showDialog leaves without calling saveCurrency; any other result
			// saves the panel's edits into curr.
			if(2 == GenericDialog.showDialog(resources.strings().sec_edit_security, cip, 3, this, resources))
				return;
			cip.saveCurrency();
        }
    }

    private void newButtonPressed() {
        // gotta create a new currency
        CurrencyType curr = Legacy.makeCurrencyType(-1, "", "", 1.0, 4, "", "", "",
               Util.getStrippedDateInt(), CurrencyType.Type.SECURITY, currencyTable);
        CurrInfoPanel cip = new CurrInfoPanel(main, curr);
		if(2 == GenericDialog.showDialog(resources.strings().new_sec_win, cip, 3, this, resources))
			return;
		cip.saveCurrency();
      	// After saving, the new security is selected and scrolled into view.
      	currencyList.setSelectedValue(curr, true);
    }

    public CurrencyType getSelectedCurrency() {
        return currencyList.getSelectedValue();
    }

    private void delButtonPressed() {
        Object selectedObjs[] = currencyList.getSelectedValues();
        int index = currencyList.getSelectedIndex();
        // An empty selection beeps and returns before any confirmation is shown.
        if(selectedObjs == null || selectedObjs.length == 0) {
            getToolkit().beep();
            return;
        } else {
            // The singular or plural prompt is chosen by selection count, and {security} is filled
            // with the name of the first selected item only.
            String confirmStr = mdGUI.getStr(selectedObjs.length == 1 ? "confirm_del_security" : "confirm_del_securities");
            confirmStr = StringUtils.replaceAll(confirmStr, "{security}", ((CurrencyType) selectedObjs[0]).getName());
              if(!mdGUI.askQuestion(this, mdGUI.getStr("confirm"),confirmStr))
                  return;
        }

        try {
            for(Object selectedObj : selectedObjs) {
                CurrencyType curr = (CurrencyType) selectedObj;
                // Each item is checked separately: the base type, and any security used by an
                // account below the current account, get an error and are kept; others are
                // deleted, with a beep when deleteItem returns false.
                if (curr == currencyTable.getBaseType()) {
                    JOptionPane.showMessageDialog(null,
                        resources.strings().cannot_remove_currency2,
                        resources.strings().error,
                        JOptionPane.ERROR_MESSAGE);
                } else if (accountHasCurrency(main.getCurrentAccount(), curr)) {
                    JOptionPane.showMessageDialog(null,
                        resources.strings().cannot_remove_currency1,
                        resources.strings().error,
                        JOptionPane.ERROR_MESSAGE);
                } else {
                    // Dirty is set before deleteItem, so even a failed delete leads to a table
                    // notification in goneAway.
                    setDirty( true );
                    if (!curr.deleteItem())
                        getToolkit().beep();
                }
            }
        } finally {
            // Runs whether or not the loop finishes, so the list shows whatever deletions
            // succeeded.
            currencyList.validate();
            currencyList.repaint();
        }
    }

    /**
     * Depth-first search of acct's descendants for one that uses curr. acct's own currency is not
     * checked, and a null acct gives false. Example: if child A has a sub-account B that uses
     * curr, the recursion from A reaches B and returns true.
     */
    private boolean accountHasCurrency( Account acct, CurrencyType curr ) {
        if( acct == null )
        	return false;

        for( int i=0; i<acct.getSubAccountCount(); i++ ) {
            Account subAcct = acct.getSubAccount( i );
            if( subAcct.getCurrencyType() == curr )
                return true;

            boolean val = accountHasCurrency( subAcct, curr );
            if( val )
            	return true;
        }

        return false;
    }

    private void setDirty( boolean b ) {
		this.dirty = b;
    }

    private boolean isDirty() {
		return this.dirty;
    }
}
