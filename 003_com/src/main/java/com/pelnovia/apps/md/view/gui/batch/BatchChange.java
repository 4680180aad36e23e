/*
 * Gathers a list of syncable items for a batch edit, keeps paired before and after copies of them,
 * and hands the editable copies to a BatchChanger. It then shows that changer's configuration
 * field in an OK/Cancel dialog. setObjectsToChange must run before the changer is used, because it
 * fills the three lists and calls initializeWithItems. showChangerSettings only reports whether OK
 * was pressed and applies nothing itself. Transactions are copied at the parent level, so a
 * selected split yields copies of its whole parent. The static setDefaultFocusableComponent gives
 * focus and a full text selection to a field once its dialog window gains focus.
 */
package com.pelnovia.apps.md.view.gui.batch;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public abstract class BatchChange<T extends PelnoviaSyncableItem> {

    protected PelnoviaGUI mdGUI;
    /**
     * oldItems and newItems are filled in step, one entry per input item, so index i of each
     * refers to the same source; itemsToChange holds what the changer actually edits.
     */
    private List<T> oldItems = new ArrayList<>();
    private List<T> newItems = new ArrayList<>();
    private List<T> itemsToChange = new ArrayList<>();
    private BatchChanger<T> changer;
    private JComponent parentComponent = null;

    protected BatchChange(PelnoviaGUI mdGUI, BatchChanger<T> changer, JComponent parentComponent) {
        this.mdGUI = mdGUI;
        this.changer = changer;
        this.parentComponent = parentComponent;
    }

    @SuppressWarnings("unchecked")
    private T copySyncableItem(T item) {
        // A null entry stays null in both copy lists, keeping the lists aligned with the input.
        if (item == null) {
            return null;
        } if (item instanceof AbstractTxn) {
            item = (T) ((AbstractTxn) item).getParentTxn();
        }
        return (T) item.duplicate();
    }

    @SuppressWarnings("unchecked")
    public final void setObjectsToChange(List<T> txns) {
        mdGUI.getUndoManager();
        // Clearing first means each call replaces the previous selection instead of appending to
        // it.
        oldItems.clear();
        newItems.clear();
        itemsToChange.clear();
        for (T item : txns) {
            oldItems.add(copySyncableItem(item));
            T newItem = copySyncableItem(item);
            newItems.add(newItem);
            // A split is mapped to its twin inside the edited parent copy. Anything else is passed
            // on as its edited copy.
            if (item instanceof SplitTxn) {
                itemsToChange.add((T) TxnUtil.getCorrespondingDuplicate((ParentTxn) newItem, (AbstractTxn) item));
            } else {
                itemsToChange.add(newItem);
            }
        }
        // The changer receives only edited copies, so any change it makes stays out of the live
        // items until the copies are applied.
        changer.initializeWithItems(itemsToChange);
    }

    public boolean showChangerSettings() {
        final JComponent field = changer.getConfigComponent();
        final JPanel p = new JPanel(new GridBagLayout());
        // The {field} placeholder in the localized message is filled with the changer's field
        // name.
        String msg = StringUtils.replaceAll(mdGUI.getStr("batch_change_txns_msg"), "{field}", changer.getFieldName());
        p.add(new JLabel(msg), GridC.getc(0, 0).west());
        p.add(field, GridC.getc(0, 1).wx(1f).fillx().leftInset(12));
        // The strut shares cell (0,1) with the field, so that column is at least 200 pixels wide
        // even for a narrow field.
        p.add(Box.createHorizontalStrut(200), GridC.getc(0, 1));
        setDefaultFocusableComponent(field);
        // The dialog is modal, so this call blocks until OK, Cancel or close, and any result but
        // OK counts as a refusal.
        int result = JOptionPane.showConfirmDialog(parentComponent, p, mdGUI.getStr("batch_change"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
        return result == JOptionPane.OK_OPTION;
    }

    public static void setDefaultFocusableComponent(final JComponent field) {
        field.addHierarchyListener(e -> {
            final Component c = e.getComponent();
            // Reacts only when the showing state changed and the field is now on screen, not to
            // other hierarchy changes.
            if (c.isShowing() && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
                Window toplevel = SwingUtilities.getWindowAncestor(c);
                toplevel.addWindowFocusListener(new WindowAdapter() {
                    public void windowGainedFocus(WindowEvent e) {
                        // Focus is requested when the window gains focus because a request made
                        // before the dialog is active may not take effect; selecting all text lets
                        // typing replace the prefilled value.
                        c.requestFocusInWindow();
                        if (c instanceof JTextComponent) {
                            ((JTextComponent) c).selectAll();
                        }
                    }
                });
            }
        });
    }
}
