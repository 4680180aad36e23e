/*
 * A modal dialog asks for a cutoff date and archive options, then moves older transactions into a
 * newly created account book. buttonPressed sends the OK choice to doArchive. doArchive creates
 * the archive book, hides the dialog and runs the copy on the background thread while a progress
 * monitor shows. The checkbox states are read on that thread when the work starts. Afterwards the
 * UI is restored on the event thread, whether the work succeeded or not.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ArchiveWindow extends SecondaryDialog 
  implements OKButtonListener {

	private JDateField cutoffDateField;
	private JCheckBox removeTxnsCheckbox;
  private JCheckBox onlyClearedTxnsCheckbox;
  private JCheckBox keepRemindersInArchive;
	private AccountBookWrapper wrapper;
  private boolean wasCancelled = true;

  public ArchiveWindow(PelnoviaGUI mdGUI, AccountBookWrapper wrapper, Frame parent) {
    super(mdGUI, parent, mdGUI.getStr("archive_txns"), true);

    this.wrapper = wrapper;
    cutoffDateField = new JDateField(mdGUI);
    // The default cutoff is the first day of the previous year, with the time of day stripped.
    Date dt = Util.firstDayInYear(Util.decrementYear((new Date())));
    cutoffDateField.setDate(Util.stripTimeFromDate(dt));

    keepRemindersInArchive = new JCheckBox(mdGUI.getStr("keep_reminders_in_archive"), false);

    removeTxnsCheckbox = new JCheckBox(mdGUI.getStr("remove_archived_txns"), false);

    onlyClearedTxnsCheckbox = new JCheckBox(mdGUI.getStr("archive_only_remove_cleared"));

    removeTxnsCheckbox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				updateEnabledItems();
			}
		});

		JPanel p = new JPanel(new GridBagLayout());
    int y=0;
		p.add(new JLabel(mdGUI.getStr("cutoff_date")+": "), GridC.getc(0, y).label());
		p.add(cutoffDateField, GridC.getc(1,y++).field());
    p.add(keepRemindersInArchive, GridC.getc(1,y++).field());
    p.add(removeTxnsCheckbox, GridC.getc(1,y++).field());
    // The extra 16 pixels of left inset indent this box under the remove checkbox as its
    // sub-option.
    p.add(onlyClearedTxnsCheckbox, GridC.getc(1,y++).insets(GridC.TOP_FIELD_INSET, GridC.LEFT_FIELD_INSET+16, GridC.BOTTOM_FIELD_INSET, GridC.RIGHT_FIELD_INSET) );
		p.add(new OKButtonPanel(mdGUI, this, 3), GridC.getc(0, y++).wx(1.0f).colspan(2).fillboth().insets(16,0,0,0));

    p.setBorder(new EmptyBorder(15,15,15,15));
		PelnoviaLAF.fixForMacRecursive(p);
		getContentPane().add(p);
		// Runs once after the layout is built, so the cleared-only box starts disabled to match
		// the unticked remove box.
		updateEnabledItems();

    AwtUtil.setupWindow(this, parent);
  }

	/**
	 * Cleared-only can be ticked only while removal is on; the background task also ignores it
	 * when removal is off.
	 */
	private void updateEnabledItems() {
		boolean removeTxns = removeTxnsCheckbox.isSelected();
		onlyClearedTxnsCheckbox.setEnabled(removeTxns);
	}

  public String getWindowName() {
    return mdGUI.getStr("archive_txns");
  }


  /**
   * Create a new archive data file and, on a background thread, archive
   * the transactions prior to the cutoff date into it.
   */
  private void doArchive() {
		// The same integer date goes into the archive file name and to archiveTxns.
		final int cutoffDate = cutoffDateField.getDateInt();

		// The name is the book name, " Archive " and the cutoff integer; the helper returns a file
		// under that base that is not already in use.
		File archiveBookFile = AccountBook.getUnusedFileNameWithBase(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, wrapper.getBook().getName() + " Archive " + cutoffDate);
		AccountBookWrapper archiveWrapper= null;
		try {
			archiveWrapper = AccountBookWrapper.createWrapperForNewFolder(archiveBookFile);
		} catch (Exception e) {
			// If the archive book can't be created, the error is shown and the dialog stays open
			// with nothing changed.
			mdGUI.showErrorMessage(mdGUI.getStr("error_archiving_data"), e);
			return;
		}

		// If the account details can't be closed, archiving stops here and the dialog stays up.
		if (!mdGUI.closeAccountDetails()) return;

		final AccountBookWrapper finalArchiveWrapper = archiveWrapper;

    archiveWrapper.getBook();

    // The dialog is hidden before the long work starts; the error path makes it visible again.
    goAway();

		// The range is 0 to 5, and the zero delays make the monitor pop up at once.
		ProgressMonitor pm = new ProgressMonitor(getParent(), mdGUI.getStr("archiving_data"), mdGUI.getStr("archiving_data"), 0, 5);
		pm.setMillisToDecideToPopup(0);
		pm.setMillisToPopup(0);

		// Refresh stays suspended until the finally block turns it back on from the event thread.
		mdGUI.setSuspendRefresh(true);

		mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new Runnable() {
			public void run() {
				try {
					boolean removeTxns = removeTxnsCheckbox.isSelected();
          boolean onlyRemoveCleared = removeTxns && onlyClearedTxnsCheckbox.isSelected();
          boolean keepReminders = keepRemindersInArchive.isSelected();

					// now copy the stuff in new acct book
					mdGUI.getMain().archiveTxns(wrapper, finalArchiveWrapper, cutoffDate, removeTxns, onlyRemoveCleared, keepReminders);
				} catch (Throwable e) {
					e.printStackTrace(System.err);
					// This code runs on the background thread, so the error dialog and the
					// redisplay are posted to the event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							mdGUI.showErrorMessage(mdGUI.getStr("archive_error")+": "+e);
							ArchiveWindow.this.setVisible(true);
						}
					});
				} finally {
					// Runs on success and on failure alike, so the monitor always closes and the
					// UI is always restored.
					pm.close();
					// return the UI to a usable state
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							mdGUI.setSuspendRefresh(false);
							mdGUI.selectAccount(wrapper.getBook().getRootAccount());
							MainFrame mf = mdGUI.getFirstMainFrame();
							if (mf != null) {
								MainMenu mm = mf.mainMenu;
								if (mm != null) {
									mm.updateOpenFilesMenu();
								}
							}
						}
					});
				}
			}
		});
	}

  /**
   * Called by the OK Button Panel when a button has been pressed.
   * Button 0 starts the archive, button 2 closes the window.
   */
  public void buttonPressed(int answerNum) {
    // Any answer other than 0 or 2 is ignored and leaves the dialog open.
    if(answerNum==0) {
      doArchive();
    } else if (answerNum == 2) {
      goAway();
    }
  }


}
