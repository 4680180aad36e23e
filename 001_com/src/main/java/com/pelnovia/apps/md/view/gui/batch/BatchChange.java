package com.pelnovia.apps.md.view.gui.batch;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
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

/**
 * Holds the state for one batch edit of syncable items of type T: a copy of each item as it was, a
 * second copy to be edited, and the list actually handed to the changer.
 */
public abstract class BatchChange<T extends PelnoviaSyncableItem> {
	
	protected PelnoviaGUI mdGUI;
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
	
	/**
	 * Returns null for null input. A transaction is widened to its ParentTxn before duplicating,
	 * so the copy always holds the whole transaction with every split, not a single split.
	 */
	private T copySyncableItem(T item) {
		if (item==null) return null;
		// if we are a transaction, make sure to copy the ParentTxn
		if (item instanceof AbstractTxn) {
			item = (T) ((AbstractTxn)item).getParentTxn();
		}
		// duplicate the item
		return (T) item.duplicate();
	}
	
	/**
	 * Records copies of the given items and initializes the batch changer with the items to change
	 * @param txns - the objects to potentially change
	 */
	public final void setObjectsToChange(List<T> txns) {
		// The returned undo manager is discarded; the call has no visible effect on this object's
		// state.
		mdGUI.getUndoManager();
		// All three lists are cleared together so their indexes stay aligned, one entry per input
		// item, when this is called again.
		oldItems.clear();
		newItems.clear();
		itemsToChange.clear();
		
		for (T item : txns) {
			// The "old" and "new" copies are made separately, so editing the new copy cannot alter
			// the recorded old state.
			oldItems.add(copySyncableItem(item));

			T newItem = copySyncableItem(item);
			newItems.add(newItem);
			// A split can't be edited on its own, so the changer gets the matching split inside
			// the duplicated parent. Any other item is passed through as the live object, not as a
			// copy.
			if(item instanceof SplitTxn) {					
				itemsToChange.add((T) TxnUtil.getCorrespondingDuplicate((ParentTxn)newItem, (AbstractTxn)item));
			} else {
				itemsToChange.add(item);
			}
		}
		
		changer.initializeWithItems(itemsToChange);
	}
	
	/**
	 * Method to display the changer configuration option field (account picker, text field, date picker, etc)
	 * @return true if the dialog was dismissed with a confirmation, false if otherwise
	 */
	public boolean showChangerSettings() {
		JComponent field = changer.getConfigComponent();
		// show the field and wait for response
		JPanel p = new JPanel(new GridBagLayout());
		String msg = mdGUI.getStr("batch_change_txns_msg");
		// Fills the {field} placeholder in the localized message with the changer's field name.
		msg = StringUtils.replaceAll(msg, "{field}", changer.getFieldName());
		p.add(new JLabel(msg),   GridC.getc(0,0).west());
		p.add(field,             GridC.getc(0,1).wx(1).fillx().leftInset(12));
		// The strut shares the field's grid cell to give the field a minimum width of 200 pixels.
		p.add(Box.createHorizontalStrut(200), GridC.getc(0,1));
		setDefaultFocusableComponent(field);
		int result = JOptionPane.showConfirmDialog(parentComponent, p,
				mdGUI.getStr("batch_change"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
				mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
		// Closing the dialog or pressing Cancel both count as not confirmed.
		return (result == JOptionPane.OK_OPTION);
	}
	
	/**
	 * since we're not showing these dialogs from the main Frame/Dialog,
	 * we need to attach an extra listener in order to make sure the field
	 * gets the focus when its window does, and has its text selected
	 * if it is a text component
	 *
	 * @param field the component that should receive the focus
	 */
	public static void setDefaultFocusableComponent(final JComponent field){
		field.addHierarchyListener(new HierarchyListener(){
			public void hierarchyChanged(HierarchyEvent e) {
				final Component c = e.getComponent();
				// Only acts on the showing transition, so other hierarchy events do not add
				// listeners. Each time the field is shown again, one more focus listener is added
				// to its window.
				if (c.isShowing()
						&& (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
					
					final Window toplevel = SwingUtilities.getWindowAncestor(c);
					toplevel.addWindowFocusListener(new WindowAdapter() {
						public void windowGainedFocus(WindowEvent e) {
							c.requestFocusInWindow();
							// auto-select text if present
							if (c instanceof JTextComponent){
								((JTextComponent) c).selectAll();								
							}
						}
					});
				}
			}
		});
	}

}
