package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ListCellRenderer;

/** Describes what will be shown in the drop-down window for an auto-complete function */
public abstract class PopupEntrySpec {
    /**
     * Construct a new popup entry spec
     * @param mdGUI   a reference to the Pelnovia GUI
     */
    public PopupEntrySpec(PelnoviaGUI mdGUI) {
        // The address icon and image are static and are loaded only by the first instance that
        // finds them null.
        this.mdGUI = mdGUI;
        this.prefs = mdGUI.getPreferences();
        if(addressIcon==null) {
            // load the icon used for address book entries
            addressIcon = mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png"); //$NON-NLS-1$
        }
        if(addressImg==null) {
            // load the image used for address book entries
            addressImg = mdGUI.getImage("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png"); //$NON-NLS-1$
        }
                
        // Called from the constructor, so an override runs before the subclass's own fields are
        // set.
        preferencesUpdated();
    }

    public static Image addressImg = null;
    public static Icon addressIcon = null;

    /**
     * Returns the renderer to use for the pop-up entries.  If
     * the child class wishes to handle rendering the objects it
     * contains it can do so here.  This implementation returns null.
     * @return a ListCellRenderer, or null
     */
    public ListCellRenderer getPopupEntryRenderer() {
        return null;
    }

    /**
     * Reloads the preferences cached in this object.  Override this
     * if you cache any further preferences in a subclass.
     */
    public void preferencesUpdated() {
        // The decimal char is cached here and is used only when formatting transaction amounts.
        decChar = prefs.getDecimalChar();
    }

    /** 
     * Construct an iterator of objects that will show up in the pop-up list for this
     * auto-complete widget
     * @param field   a reference to the field widget being programmed, which might have text
     * currently typed into it, for which the pop-up list is being generated
     * @return the iterator object to use as the list of pop-up entries
     */
    public abstract Iterator getPopupElements(TxnTextField field);    
    
    protected PelnoviaGUI mdGUI=null;
    protected UserPreferences prefs=null;
    protected char decChar;
        
  /**
   * Determine the icon to display for a particular object in the pop-up list.
   * Children can override if they wish to associate icons to entities in the list.
   * @param field     a reference to the field widget
   * @param listItem  the element of the pop-up list
   */
    public Icon getIconForObject(TxnTextField field, Object listItem) {
        // Only address book entries get an icon; null, strings and other objects get none.
        if(listItem==null)
            return null;
        else if(listItem instanceof String)
            return null;
        else if(listItem instanceof AddressBookEntry)
            return addressIcon;
        else
            return null;
    }

    /**
     * Given one of the elements displayed in the pop-up list represented
     * by this class, determine the text value that will appear in the list for that object.
     * @param field   a reference to the field widget being programmed, which might have text
     * currently typed into it, for which the pop-up list is being generated
     * @param obj     the element of the pop-up list
     * @return String    the text to display for this object
     */
    public String getTextForObject(TxnTextField field, Object obj) {
        // Transactions show the description and the amount in the account currency, separated by a
        // semicolon.
        if(obj==null) {
            return "<null>";
        } else if(obj instanceof String) {
            return (String)obj;
        } else if(obj instanceof MDAction) {
            return ((MDAction)obj).getName();
        } else if(obj instanceof AbstractTxn) {
            AbstractTxn txn = (AbstractTxn)obj;
            return txn.getDescription() 
                            + ";   "  //$NON-NLS-1$
                                + txn.getAccount().getCurrencyType().format(txn.getValue(), decChar);
        } else if(obj instanceof AddressBookEntry) {
            return ((AddressBookEntry)obj).getName();
        } else {
            return String.valueOf(obj);
        }
    }

    /**
     * Called when an item in the pop-up list is selected; initializes the data in 
     * this field widget with the data represented by that object.
     * @param field   a reference to the field widget being programmed, which might have text
     *                currently typed into it, for which the pop-up list is being generated
     * @param entry   the object that was selected in the pop-up list
     */
    public void entryWasSelected(TxnTextField field, Object entry) {
        // Actions are run rather than copied into the text; every non-null entry, including
        // actions, then becomes the selected item and the popup is hidden.
        if(entry==null)
            return;
        if(entry instanceof AbstractTxn) {
            field.setText(((AbstractTxn)entry).getDescription());
            field.setIcon(null);
        } else if(entry instanceof AddressBookEntry) {
            field.setText(((AddressBookEntry)entry).getName());
            field.setIcon(addressIcon);
        } else if(entry instanceof Action) {
            ((Action)entry).actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, null));
        } else {
            field.setText(String.valueOf(entry));
            field.setIcon(null);
        }
        field.setSelectedItem(entry);
        field.hidePopup();
    }
}
