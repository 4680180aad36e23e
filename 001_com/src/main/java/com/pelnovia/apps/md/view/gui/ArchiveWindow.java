/*
 * Shows a dialog for choosing a cutoff date and archive options, then runs the archive on a
 * background thread. Pressing OK leads to doArchive, which creates a new archive book, closes any
 * open account details, hides the dialog and passes the cutoff and checkbox states to the main
 * controller's archiveTxns. Screen refresh is suspended while that runs. Afterwards, on the Swing
 * event thread, refresh is turned back on, the root account is selected and the open-files menu is
 * updated. If archiving fails, the error is shown and the dialog is made visible again so the user
 * can retry.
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

/** Window that allows user to choose parameters for archiving the current AccountBook. */
public class ArchiveWindow
        extends SecondaryDialog
        implements OKButtonListener
{
  private JDateField   cutoffDateField;
  private JCheckBox    removeTxnsCheckbox;
  private JCheckBox onlyClearedTxnsCheckbox;
  private JCheckBox    keepRemindersInArchive;

  private AccountBookWrapper wrapper;

  private boolean wasCancelled = true;

  @Deprecated
  public ArchiveWindow(PelnoviaGUI mdGUI, AccountBookWrapper wrapper, Frame parent)
  {
    super(mdGUI, parent, mdGUI.getStr("archive_txns"), true);
    this.wrapper = wrapper;

    this.cutoffDateField = new JDateField(mdGUI);
    // The default cutoff comes from today's date: the year is decremented, the first day of that
    // year is taken, and the time of day is stripped.
    Date dt = Util.firstDayInYear(Util.decrementYear(new Date()));
    this.cutoffDateField.setDate(Util.stripTimeFromDate(dt));
    this.keepRemindersInArchive = new JCheckBox(mdGUI.getStr("keep_reminders_in_archive"), false);
    this.removeTxnsCheckbox = new JCheckBox(mdGUI.getStr("remove_archived_txns"), false);
    this.onlyClearedTxnsCheckbox = new JCheckBox(mdGUI.getStr("archive_only_remove_cleared"));

    // Whenever the removal checkbox changes, the only-cleared option is re-evaluated, so it can be
    // used only while removal is selected.
    this.removeTxnsCheckbox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent itemEvent) {
        updateEnabledItems();
      }
    });

    JPanel p = new JPanel(new GridBagLayout());
    int y = 0;
    p.add(new JLabel(mdGUI.getStr("cutoff_date") + ": "), GridC.getc(0, y).label());
    p.add(cutoffDateField, GridC.getc(1, y++).field());
    p.add(keepRemindersInArchive, GridC.getc(1, y++).field());
    p.add(removeTxnsCheckbox, GridC.getc(1, y++).field());
    // The extra 16 pixels of left inset indent this checkbox under the removal checkbox, marking
    // it as that option's sub-setting.
    p.add(onlyClearedTxnsCheckbox, GridC.getc(1, y++).insets(GridC.TOP_FIELD_INSET, GridC.LEFT_FIELD_INSET + 16, GridC.BOTTOM_FIELD_INSET, GridC.RIGHT_FIELD_INSET));
    p.add(new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL), GridC.getc(0, y++).wx(1.0F).colspan(2).fillboth().insets(16, 0, 0, 0));
    p.setBorder(new EmptyBorder(15, 15, 15, 15));
    PelnoviaLAF.fixForMacRecursive(p);

    getContentPane().add(p);

    // Called once here so the only-cleared box starts disabled, matching the unchecked default of
    // the removal box.
    updateEnabledItems();
    AwtUtil.setupWindow(this, parent);
  }

  /** Enables or disables items as necessary, given the current check-box states. */
  private void updateEnabledItems()
  {
    boolean removeTxns = removeTxnsCheckbox.isSelected();
    onlyClearedTxnsCheckbox.setEnabled(removeTxns);
  }

  public String getWindowName() { return mdGUI.getStr("archive_txns"); }

  private void doArchive() {
    // The cutoff is read once, on the event thread, and kept final so the background runnable can
    // capture it.
    final int cutoffDate = this.cutoffDateField.getDateInt();

    // The archive's base name is the book name plus " Archive " plus the integer cutoff date, and
    // the file is placed in the default folder container.
    File archiveBookFile = AccountBook.getUnusedFileNameWithBase(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, wrapper.getBook().getName() + " Archive " + cutoffDate);
    AccountBookWrapper archiveWrapper = null;
    try {
      // If the archive book can't be created, the error is shown and the method returns with the
      // dialog still open, so nothing has been changed yet.
      archiveWrapper = AccountBookWrapper.createWrapperForNewFolder(archiveBookFile);
    } catch (Exception e) {
      mdGUI.showErrorMessage(mdGUI.getStr("error_archiving_data"), e);
      return;
    }

    // make sure to close any account window that's lying open
    if (!mdGUI.closeAccountDetails()) return; // if close was cancelled, abort

    final AccountBookWrapper finalArchiveWrapper = archiveWrapper;
    archiveWrapper.getBook();
    goAway();					// make sure we're gone before we continue
    // Both popup delays are zero, so the monitor appears at once instead of waiting to judge how
    // long the work will take.
    final ProgressMonitor pm = new ProgressMonitor(getParent(), mdGUI.getStr("archiving_data"), mdGUI.getStr("archiving_data"), 0, 5);
    pm.setMillisToDecideToPopup(0);
    pm.setMillisToPopup(0);
    // Refresh stays suspended for the whole background job and is restored only in the finally
    // block below.
    mdGUI.setSuspendRefresh(true);
    mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new Runnable() {
      public void run() {
        try {
          boolean removeTxns = ArchiveWindow.this.removeTxnsCheckbox.isSelected();
          // Removing only cleared transactions is forced off when removal itself is off, so a
          // checked but disabled only-cleared box is ignored.
          boolean onlyRemoveCleared = removeTxns && ArchiveWindow.this.onlyClearedTxnsCheckbox.isSelected();
          boolean keepReminders = ArchiveWindow.this.keepRemindersInArchive.isSelected();
          mdGUI.getMain().archiveTxns(wrapper, finalArchiveWrapper, cutoffDate, removeTxns, onlyRemoveCleared, keepReminders);
        }
        catch (Throwable e) {
          e.printStackTrace(System.err);
          final Throwable err = e;
          // Error display and re-showing the dialog are posted to the event thread because this
          // code runs on the background thread. The return below still lets the finally block run.
          SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
              mdGUI.showErrorMessage(mdGUI.getStr("archive_error") + ": " + err);
              setVisible(true);
            }
          });
          return;
        }
        finally {
          // This block runs after success and after failure alike, so the monitor always closes
          // and refresh is always turned back on.
          pm.close();
          SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
              mdGUI.setSuspendRefresh(false);
              // boot the user to the root account in the file - the account window needs the root to be correctly selected
              mdGUI.selectAccount(wrapper.getBook().getRootAccount());
              MainFrame mf = mdGUI.getFirstMainFrame();
              if (mf != null) {
                MainMenu mm = mf.mainMenu;
                if (mm != null) {
                  mm.updateOpenFilesMenu(); // update the files being worked on
                }
              }
            }
          });
        }
      }
    });
  }

  /**
   * Only the OK and Cancel answers are handled; any other answer number leaves the dialog as it
   * is.
   */
  public void buttonPressed(int answerNum) {
    if (answerNum == OKButtonPanel.ANSWER_OK) {
      doArchive();
    }
    else if (answerNum == OKButtonPanel.ANSWER_CANCEL) {
      goAway();
    }
  }
}
