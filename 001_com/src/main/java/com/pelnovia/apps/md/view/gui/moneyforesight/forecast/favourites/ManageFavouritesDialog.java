/*
 * Shows a modal dialog listing saved forecast favourites in sorted order, with Load and Remove
 * buttons that run actions supplied by the caller. The list model keeps its own list filled from
 * the collection passed to show, and selection changes enable or disable both buttons together.
 * Because show blocks while the modal dialog is open, getSelectedFavourite, removeFavourite and
 * close are the calls that act on it during that time, for example from the supplied actions.
 * removeFavourite changes only the visible list.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.view.gui.moneyforesight.SavedForecastInfo;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.AbstractListCellRenderer;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ManageFavouritesDialog {

	private final JDialog dialog;
	private final FavouritesListModel listModel = new FavouritesListModel();
	private final JList<SavedForecastInfo> jList = new JList<>(listModel);

	private final JButton loadButton;
	private final JButton removeButton;

	/**
	 * Builds the dialog without showing it; show fills the list and opens it.
	 */
	public ManageFavouritesDialog(JFrame owner, Action loadAction, Action removeAction) {

		NullArgumentException.throwIfNull(owner, "owner");
		NullArgumentException.throwIfNull(loadAction, "loadAction");
		NullArgumentException.throwIfNull(removeAction, "removeAction");

		this.dialog = new JDialog(owner, true);

		dialog.setTitle("Manage Favourites");
		// Closing by the window frame, the Close action or Esc disposes the dialog, which also
		// lets a blocked show call return.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setResizable(true);
		dialog.setLocationRelativeTo(owner);

		// The buttons take their text and click behaviour from the supplied actions.
		this.loadButton = new JButton(loadAction);
		this.removeButton = new JButton(removeAction);

		// Must run after both buttons are assigned, since it sets their enabled state; jList
		// already exists as a field, so with nothing selected both buttons start disabled.
		updateButtons();
		
		initJList();

		dialog.add(this.createCentrePanel(), BorderLayout.CENTER);
		dialog.add(this.createButtonPanel(), BorderLayout.EAST);

		dialog.pack();
	}

	private void initJList() {

		jList.setCellRenderer(new AbstractListCellRenderer<SavedForecastInfo>() {

			private static final long serialVersionUID = -1122531426587478956L;

			@Override
			protected String getLabelText(SavedForecastInfo listItem) {
				return listItem.getName();
			}

			@Override
			protected String getLabelTooltipText(SavedForecastInfo listItem) {

				StringBuilder sbuf = new StringBuilder();
				// Swing treats tooltip text that begins with <html> as HTML, so the breaks put the
				// period and each account name on their own lines.
				sbuf.append("<html><b>Future Period:</b><br/>")
						.append(listItem.getFuturePeriod().getQuantity())
						.append(" ")
						.append(listItem.getFuturePeriod().getUnit())
						.append("<br/>")
						.append("<b>Account Names:</b><br/>");
				
				Iterator<Account> itr = listItem.getAccounts().iterator();
				while (itr.hasNext()) {
					
					Account accountName = itr.next();
					sbuf.append(accountName.getFullAccountName());
					// The break goes only between names, so two accounts A and B give A<br/>B with
					// no trailing break.
					if (itr.hasNext()) {
						sbuf.append("<br/>");
					}
				}
				sbuf.append("</html>");
				return sbuf.toString();
			}

		});

		jList.addListSelectionListener(e -> {
			// Skips the intermediate events of a mouse drag, so the buttons are updated once per
			// settled selection.
			if (!e.getValueIsAdjusting()) {
				updateButtons();
			}
		});

	}

	private JComponent createCentrePanel() {

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel("Favourites"), BorderLayout.PAGE_START);

		JScrollPane scrollPane = new JScrollPane(jList);
		scrollPane.setPreferredSize(new Dimension(200, 300));
		panel.add(scrollPane, BorderLayout.CENTER);

		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		return panel;
	}

	private JPanel createButtonPanel() {

		Action closeAction = new AbstractAction("Close") {

			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		};
		// Esc on the dialog runs the same dispose as the Close action.
		UiComponentUtils.bindCloseActionToEscForPane(closeAction, dialog.getLayeredPane());

		// Giving Load the Remove button's preferred size as its minimum, preferred and maximum
		// size keeps both buttons the same width in the vertical BoxLayout, which respects maximum
		// sizes; removeButton must already be built for this size to be read.
		Dimension preferredSize = removeButton.getPreferredSize();
		loadButton.setMinimumSize(preferredSize);
		loadButton.setPreferredSize(preferredSize);
		loadButton.setMaximumSize(preferredSize);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		panel.add(Box.createRigidArea(new Dimension(0, 30)));
		panel.add(loadButton);
		panel.add(Box.createRigidArea(new Dimension(0, 5)));
		panel.add(removeButton);
		panel.add(Box.createRigidArea(new Dimension(0, 20)));

		panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
		return panel;
	}

	private void updateButtons() {
		
		// getSelectedIndex returns -1 when nothing is selected; any single selection enables both
		// buttons at once.
		boolean hasSelection = (jList.getSelectedIndex() != -1);
		loadButton.setEnabled(hasSelection);
		removeButton.setEnabled(hasSelection);

	}

	public void show(Collection<SavedForecastInfo> savedFavourites) {

		NullArgumentException.throwIfNull(savedFavourites, "savedFavourites");

		// Replaces the list contents before the dialog opens, and clearing the selection means
		// nothing picked during an earlier showing stays selected.
		listModel.setData(savedFavourites);
		jList.clearSelection();
		// The dialog is modal, so this call returns only after the dialog is disposed.
		dialog.setVisible(true);
	}

	public SavedForecastInfo getSelectedFavourite() {
		// Null when nothing is selected.
		return jList.getSelectedValue();
	}

	public void removeFavourite(SavedForecastInfo savedForecastInfo) {
		// Changes only the dialog's list; the collection given to show is not touched, since the
		// model copied its entries into its own list.
		listModel.removeItem(savedForecastInfo);
	}

	public void close() {
		dialog.dispose();
	}

	/**
	 * Keeps its own sorted list of favourites, so the dialog can drop entries without changing the
	 * caller's collection.
	 */
	private static class FavouritesListModel extends AbstractListModel<SavedForecastInfo> {

		private static final long serialVersionUID = 4666128311777208842L;

		private final List<SavedForecastInfo> data = new LinkedList<>();

		@Override
		public SavedForecastInfo getElementAt(int index) {
			return data.get(index);
		}

		@Override
		public int getSize() {
			return data.size();
		}

		/**
		 * A null collection leaves the list empty. Sorting uses the natural order of
		 * SavedForecastInfo, so entries appear in that order whatever order the caller gives.
		 */
		private void setData(Collection<SavedForecastInfo> savedForecastInfos) {

			data.clear();
			if (savedForecastInfos != null) {
				data.addAll(savedForecastInfos);
			}

			Collections.sort(data);
			fireContentsChanged(this, 0, data.size() - 1);
		}

		void removeItem(SavedForecastInfo savedForecastInfo) {
			// Removes the first equal entry only; a missing item leaves the list as it was, yet
			// the change event is still sent. A removal is also reported as such, so the list drops
			// the removed item's selection instead of leaving its index on another item.
			int index = data.indexOf(savedForecastInfo);
			data.remove(savedForecastInfo);
			fireContentsChanged(this, 0, data.size() - 1);
			if (index != -1) {
				fireIntervalRemoved(this, index, index);
			}
		}

	}
}
